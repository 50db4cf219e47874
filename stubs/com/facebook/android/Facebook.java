// Stand-in for the Facebook Android SDK (com.facebook.android.Facebook, late 2010) and its Graph API:
// authorize signs in a local player at once; "/me" answers that player; POSTs are recorded.
package com.facebook.android;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Facebook {
	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public static final String LOCAL_PLAYER_ID = "100000000000001";
	public static final String LOCAL_PLAYER_NAME = "Local Player";
	/** the POST requests answered, each its parameters plus "graph_path" */
	public static final ArrayList<Bundle> m_arrPosts = new ArrayList<Bundle>();

	private final String m_strAppID;
	private String m_strAccessToken = null;

	public Facebook(String appId) {
		m_strAppID = appId;
	}

	/** signs the local player in; the listener is answered on the main thread, as the login dialog did */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		// No dialog and no network: the token is made locally, whereas the SDK shows its login
		// dialog.
		m_strAccessToken = "local-" + LOCAL_PLAYER_ID;
		final Bundle values = new Bundle();
		values.putString("access_token", m_strAccessToken);
		values.putString("expires_in", "0");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** no login activity is started, so no result is waited for */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

	public String logout(Context context) throws MalformedURLException, IOException {
		// Only clears the token; the SDK's logout also clears cookies and asks the server to
		// expire the session.
		m_strAccessToken = null;
		return "true";
	}

	/**
	 * Checks only the token, unlike the SDK, which also checks the expiry time.
	 */
	public boolean isSessionValid() {
		return m_strAccessToken != null;
	}

	public String getAccessToken() {
		return m_strAccessToken;
	}

	public void setAccessToken(String token) {
		m_strAccessToken = token;
	}

	public String getAppId() {
		return m_strAppID;
	}

	/** the Graph API's answer to one request */
	String request(String graphPath, Bundle parameters, String httpMethod) {
		try {
			if (!isSessionValid()) return error("An active access token must be used");
			if ("POST".equals(httpMethod)) {
				Bundle post = new Bundle(parameters);
				post.putString("graph_path", graphPath);
				synchronized (m_arrPosts) {
					m_arrPosts.add(post);
					return new JSONObject().put("id", LOCAL_PLAYER_ID + "_" + m_arrPosts.size()).toString();
				}
			}
			if ("/me".equals(graphPath) || "me".equals(graphPath)) {
				return new JSONObject().put("id", LOCAL_PLAYER_ID).put("name", LOCAL_PLAYER_NAME).toString();
			}
			return error("Unknown path components: " + graphPath);
		} catch (JSONException e) {
			return "false";
		}
	}

	private static String error(String strMessage) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", "OAuthException").put("message", strMessage)).toString();
	}
}
