package kr.co.zenrora.vo;

import android.graphics.Bitmap;

import com.openfeint.api.R;

/**
 * Pairs a MusicItem with a default icon resource and an optional bitmap, and setting a new item
 * resets the icon to that same default.
 */
public class MusicListItem {
	public MusicItem	m_MI;
	public int			m_nDefaultIcon;
	public Bitmap		m_Bitmap;
	
	public MusicListItem(MusicItem mi) {
		m_MI = mi;
		m_nDefaultIcon = R.drawable.icon;
	}

	public void setMusicItem(MusicItem mi) {
		m_MI = mi;
		m_nDefaultIcon = R.drawable.icon;
	}
}
