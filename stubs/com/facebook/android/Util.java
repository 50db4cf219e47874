// Stand-in for the Facebook Android SDK (com.facebook.android.Util): parses a Graph API answer.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/** the answer as JSON; an {"error":{"message":..}} answer throws FacebookError */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Unlike the SDK, a plain true or false answer is not handled before parsing, and answers
		// that give error_code or error_msg without an error object are returned as they are
		// rather than thrown.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
