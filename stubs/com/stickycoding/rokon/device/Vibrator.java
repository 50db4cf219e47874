// Stand-in for the Rokon 2D engine (com.stickycoding.rokon): vibration through android.os.Vibrator.
package com.stickycoding.rokon.device;

import android.content.Context;

import com.stickycoding.rokon.Rokon;

public class Vibrator {

	private static android.os.Vibrator getVibrator() {
		if(Rokon.getActivity() == null)
			return null;
		return (android.os.Vibrator)Rokon.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static void vibrate(long lMs) {
		android.os.Vibrator vibrator = getVibrator();
		if(vibrator != null)
			vibrator.vibrate(lMs);
	}

	public static void cancel() {
		android.os.Vibrator vibrator = getVibrator();
		if(vibrator != null)
			vibrator.cancel();
	}
}
