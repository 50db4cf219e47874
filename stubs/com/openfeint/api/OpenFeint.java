// Stand-in for the OpenFeint SDK (com.openfeint.api.OpenFeint): the local player is always signed in.
package com.openfeint.api;

public class OpenFeint {
	public static boolean isUserLoggedIn() {
		return true;
	}
}
