/*
 * Tracks the long note held in each lane and drives how it looks. EffectLongNoteAction starts a
 * hold. getCheckPosition is polled per lane for ticks. CheckEnd ends holds whose end time has
 * passed, and EffectLongNoteStop ends one on release. All of them read the play time from the
 * reader stored by EffectLongNoteAction, so a lane only has a hold after that call. Init sets the
 * number of lanes that CheckEnd scans and clears every hold before a game.
 */
package kr.co.zenrora.util;

import com.stickycoding.rokon.BlendFunction;
import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;
import com.stickycoding.rokon.Texture;
import com.stickycoding.rokon.TextureAtlas;
import com.stickycoding.rokon.Time;
import com.stickycoding.rokon.device.Vibrator;

import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.vo.NoteSprite;

import ndk.NoteReader.ZNoteReader;
import ndk.NoteReader.ZNoteReader.NoteData;

/**
 * @file EffectLongNote.java
 * @brief 세로 모드 롱노트 누르기
 * @remark
 * One held long note per lane: its bar lights, an effect plays on the touch line and every
 * LONG_TICK ms of holding gives a tick (getCheckPosition) until the note's end time.
 */
public class EffectLongNote
{
	/**
	 * The arrays are sized for 5 lanes; CheckEnd uses only the first m_nBtnCount of them.
	 */
	private final int	MAX_LANE = 5;
	/**
	 * For example, a hold of 600 ms can give at most five ticks, at about 120, 240, 360, 480 and
	 * 600 ms.
	 */
	private final int	LONG_TICK = 120;			// ms

	private Sprite[]	m_sprEffect = new Sprite[MAX_LANE];
	private Texture		m_texEffect;

	private NoteData[]	m_ndHold = new NoteData[MAX_LANE];		// 라인별 누르고 있는 롱노트
	/**
	 * The Time.getTicks value in ms of the hold start or the last tick.
	 */
	private long[]		m_lTickCheck = new long[MAX_LANE];
	private ZNoteReader	m_ZNote;
	private int			m_nBtnCount;

	public EffectLongNote( Scene scene, int nLayer, BlendFunction bf )
	{
		TextureAtlas ta = new TextureAtlas();
		// The effect texture is 4 tiles across, so each sprite is a quarter of the texture width.
		ta.insert( m_texEffect = new Texture( "gameeffect/long_effect.png", 4, 1 ) );
		ta.complete();

		for( int i = 0; i < MAX_LANE; i++ )
		{
			m_sprEffect[i] = new Sprite( 0, 0, m_texEffect.getWidth() / 4, m_texEffect.getHeight() );
			m_sprEffect[i].setTextureTile( m_texEffect, 0 );
			m_sprEffect[i].setBlendFunction( bf );
			m_sprEffect[i].hide();
			scene.add( nLayer, m_sprEffect[i] );
		}
	}

	public void Init( int nBtnCount )
	{
		m_nBtnCount = nBtnCount;
		TempRelease( null );
	}

	// 누르고 있던 롱노트와 이펙트를 모두 정리한다.
	public void TempRelease( Scene scene )
	{
		for( int i = 0; i < MAX_LANE; i++ )
		{
			// This covers all MAX_LANE lanes, not just m_nBtnCount, so a lane left over from a
			// 5-key game is cleared too.
			m_ndHold[i] = null;
			StopEffect( i );
		}
	}

	/**
	 * A long note's head was hit in lane nKey: the hold starts, with the effect centred at
	 * (nX, nY).
	 */
	public void EffectLongNoteAction( int nKey, ZNoteReader zr, NoteData nd, NoteSprite ns, int nX, int nY )
	{
		m_ZNote = zr;
		m_ndHold[nKey] = nd;
		// The tick baseline, so the first tick comes LONG_TICK ms after the head is hit.
		m_lTickCheck[nKey] = Time.getTicks();

		// 누르는 동안 바는 빛나고 사라지지 않는다 (SceneGame.callLongNoteNormal).
		nd.sprLongNote.stopFade();
		nd.sprLongNote.setAlpha( 1 );
		// The bar cycles tiles 1 to 2 every 80 ms while held; tile 0 is the idle look that
		// NoteSprite.NoteMove sets.
		nd.sprLongNote.animate( 1, 2, 80 );
		nd.sprLongNoteEnd.stopFade();
		nd.sprLongNoteEnd.setAlpha( 1 );

		Sprite	spr = m_sprEffect[nKey];
		// Moves the sprite so that its centre is at (nX, nY).
		spr.setXY( nX - spr.getWidth() / 2, nY - spr.getHeight() / 2 );
		spr.show();
		spr.animate( 0, 3, 80 );
	}

	// 누르고 있으면 LONG_TICK ms 마다 true (콤보와 점수)
	public boolean getCheckPosition( int nKey )
	{
		// Once the play time reaches the note's end time, no more ticks are given; CheckEnd then
		// ends the hold.
		if( m_ndHold[nKey] == null || m_ndHold[nKey].fDataTime <= m_ZNote.getPlayTime() )
			return false;

		long lTick = Time.getTicks();
		// For example, with the last tick at 1000 ms, a poll at 1100 gives false and a poll at
		// 1125 gives true. The next tick then needs 1245, because the actual poll time is stored
		// rather than a fixed grid.
		if( lTick < m_lTickCheck[nKey] + LONG_TICK )
			return false;
		m_lTickCheck[nKey] = lTick;
		return true;
	}

	// 끝 시간까지 누른 롱노트를 끝낸다.
	public void CheckEnd()
	{
		// Only the lanes in use are checked.
		for( int i = 0; i < m_nBtnCount; i++ )
		{
			if( m_ndHold[i] != null && m_ndHold[i].fDataTime <= m_ZNote.getPlayTime() )
				EndHold( i );
		}
	}

	/**
	 * The touch of lane nKey was released: true when a long note was held there and let go more
	 * than JUDGE_BAD before its end.
	 */
	public boolean EffectLongNoteStop( int nKey )
	{
		NoteData nd = m_ndHold[nKey];
		if( nd == null )
			return false;

		// EndHold empties the lane first, so a second release of the same lane returns false.
		EndHold( nKey );
		// The vibration is cancelled only when the option is set to the long-note vibration type.
		if( DataSaveFile.VIBRATION_TYPE_LONG == DataSaveFile.getInstance().getOptionData().m_byVibration )
			Vibrator.cancel();

		// True means the note was let go early. A release within JUDGE_BAD of fDataTime, or after
		// it, counts as held to the end.
		return m_ZNote.getPlayTime() + ActivityMainGame.JUDGE_BAD < nd.fDataTime;
	}

	private void EndHold( int nKey )
	{
		NoteData nd = m_ndHold[nKey];
		// The slot is cleared before the sprites are changed, so getCheckPosition and CheckEnd
		// skip this lane from now on.
		m_ndHold[nKey] = null;
		StopEffect( nKey );

		nd.sprLongNote.stopAnimation();
		// The bar and its end cap fade from 1 to 0 over 100 ms.
		nd.sprLongNote.fade( 1, 0, 100, 0 );
		nd.sprLongNoteEnd.fade( 1, 0, 100, 0 );
	}

	private void StopEffect( int nKey )
	{
		m_sprEffect[nKey].stopAnimation();
		m_sprEffect[nKey].hide();
	}
}
