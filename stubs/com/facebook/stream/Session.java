// Stand-in for the Facebook SDK's stream example (com.facebook.stream.Session): the signed-in
// player kept in the app's preferences.
package com.facebook.stream;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

public class Session {
	private static final String PREFERENCES = "facebook-session";
	private static final String KEY_APP_ID = "app_id";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_UID = "uid";
	private static final String KEY_NAME = "name";

	private final Facebook m_fb;
	private final String m_strUid;
	private final String m_strName;

	public Session(Facebook fb, String uid, String name) {
		m_fb = fb;
		m_strUid = uid;
		m_strName = name;
	}

	public Facebook getFb() {
		return m_fb;
	}

	public boolean save(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
			.putString(KEY_APP_ID, m_fb.getAppId())
			.putString(KEY_TOKEN, m_fb.getAccessToken())
			.putString(KEY_UID, m_strUid)
			.putString(KEY_NAME, m_strName)
			.commit();
	}

	/** the saved session, or null when none is saved or its token is gone */
	public static Session restore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String strAppID = prefs.getString(KEY_APP_ID, null);
		if (strAppID == null) return null;
		Facebook fb = new Facebook(strAppID);
		fb.setAccessToken(prefs.getString(KEY_TOKEN, null));
		if (!fb.isSessionValid()) return null;
		return new Session(fb, prefs.getString(KEY_UID, null), prefs.getString(KEY_NAME, null));
	}

	public static void clearSavedSession(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** the stand-in's authorize answers by itself, so there is no login result to wait for */
	public static void waitForAuthCallback(Facebook fb) {}
}
