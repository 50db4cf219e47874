// Stand-in for the Rokon 2D engine (com.stickycoding.rokon): sound effects in a SoundPool.
package com.stickycoding.rokon.audio;

import java.io.IOException;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.stickycoding.rokon.Rokon;

/**
 * Loads asset sounds into one SoundPool; failed loads log and return id 0.
 */
public class RokonAudio {

	public static RokonAudio singleton;

	private final SoundPool m_SoundPool;

	public RokonAudio() {
		m_SoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		singleton = this;
	}

	public SoundFile createSoundFile(String strAssetPath) {
		try {
			return new SoundFile(m_SoundPool.load(Rokon.getActivity().getAssets().openFd(strAssetPath), 1));
		} catch (IOException e) {
			Log.e("RokonAudio", "createSoundFile " + strAssetPath, e);
			return new SoundFile(0);
		}
	}

	public SoundPool getSoundPool() {
		return m_SoundPool;
	}
}
