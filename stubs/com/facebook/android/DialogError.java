// Stand-in for the Facebook Android SDK (com.facebook.android.DialogError): an error of the login dialog.
package com.facebook.android;

/**
 * Has no error code or failing URL, unlike the SDK's DialogError.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
