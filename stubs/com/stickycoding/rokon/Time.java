// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing.
package com.stickycoding.rokon;

import android.os.SystemClock;

public class Time {

	static long m_lLastTicks = SystemClock.uptimeMillis();

	/** monotonic real-time milliseconds, never 0 */
	public static long getTicks() {
		return SystemClock.uptimeMillis();
	}

	/** ticks latched once per engine frame */
	public static long getLastTicks() {
		return m_lLastTicks;
	}
}
