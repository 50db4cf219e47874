// Stand-in for the Facebook Android SDK (com.facebook.android.FacebookError): an error answer of the Graph API.
package com.facebook.android;

public class FacebookError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the message is kept, unlike the SDK's FacebookError, which also carries an error type
	 * and an error code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
