// Stand-in for the OpenFeint SDK (com.openfeint.internal.APICallback): base of the request callbacks.
package com.openfeint.internal;

public abstract class APICallback {
	public void onFailure(String exceptionMessage) {}
}
