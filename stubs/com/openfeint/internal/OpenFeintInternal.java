// Stand-in for the OpenFeint SDK (com.openfeint.internal.OpenFeintInternal): the SDK as set up by
// OpenFeint.initialize, with a local player signed in. Unlocked achievements are kept in memory.
package com.openfeint.internal;

import java.util.HashSet;

import android.app.ActivityThread;
import android.content.Context;

public class OpenFeintInternal {
	public static final String LOCAL_PLAYER_NAME = "Local Player";

	private static final OpenFeintInternal m_Instance = new OpenFeintInternal();
	private final HashSet<String> m_setUnlocked = new HashSet<String>();

	public static OpenFeintInternal getInstance() {
		return m_Instance;
	}

	/** the application the SDK was set up with */
	public Context getContext() {
		return ActivityThread.currentApplication();
	}

	/** records an unlock; true when the achievement was locked until now */
	public synchronized boolean unlockAchievement(String strResourceID) {
		return m_setUnlocked.add(strResourceID);
	}

	public synchronized int getUnlockedCount() {
		return m_setUnlocked.size();
	}
}
