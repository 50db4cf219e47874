// Stand-in for the Rokon 2D engine (com.stickycoding.rokon): a sound loaded into RokonAudio's SoundPool.
package com.stickycoding.rokon.audio;

public class SoundFile {

	private final int m_nId;

	SoundFile(int nId) {
		m_nId = nId;
	}

	/** SoundPool sound id */
	public int getId() {
		return m_nId;
	}
}
