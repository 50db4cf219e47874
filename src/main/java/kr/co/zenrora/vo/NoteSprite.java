/*
 * Owns the pooled sprites of the vertical game: notes per lane, long-note bars with their end
 * caps, and bar lines. Initialize must run before every game, because it reads the reader, the
 * beat timing and the lane layout and puts the pooled sprites on the layer. NoteMove and TuneMove
 * launch sprites that slide to the touch line and then hand over to SceneGame callbacks. Launched
 * notes also enter m_vND, where ArrayNoteDataCheck judges touches and ArrayNoteDataPop collects
 * misses. m_vND is locked on every access.
 */
package kr.co.zenrora.vo;

import com.stickycoding.rokon.Callback;
import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;
import com.stickycoding.rokon.Texture;
import com.stickycoding.rokon.TextureAtlas;

import java.util.Iterator;
import java.util.Vector;

import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.activity.ActivitySkinStore;
import kr.co.zenrora.util.DataSaveFile;

import ndk.NoteReader.ZNoteReader;
import ndk.NoteReader.ZNoteReader.NoteData;

/**
 * @file NoteSprite.java
 * @brief 세로 모드 노트 (SceneGame)
 * @remark
 * A note starts NOTE_START_SPACE px (plus the speed and krazy time height) above the screen and
 * reaches the touch line at its time, one bar (beatTime x baseBeat) after the reader hands it out.
 * Lanes are the FRAME_BG_LINE parts of krazyrain_bg_3 / krazyrain_bg_5, as SceneGame lays them.
 */
public class NoteSprite
{
	private final int	MAX_LANE = 5;
	private final int	MAX_NOTE_POOL_COUNT = 16;		// 라인별 노트 풀 수 (SceneGame.CheckNoteRelease)
	/**
	 * Bars are shared by all lanes and taken in turn, so a ninth long note on screen reuses the
	 * first bar.
	 */
	private final int	MAX_LONG_POOL_COUNT = 8;
	private final int	MAX_TUNE_POOL_COUNT = 6;
	private final int	NOTE_START_SPACE = 225;			// 화면 위 노트 시작 거리 (SceneGame.callbackEndNote)
	/**
	 * Off the top of the screen, where the sprites wait until they are launched.
	 */
	private final int	INIT_POS_Y = -100;

	private final byte	TEXTURE_NOTE_COL = 5;			// 노트 스킨: 열 = 라인, 행 = 크레이지 배수
	private final byte	TEXTURE_NOTE_ROW = 4;

	/**
	 * m_ndPool[lane][slot] is the note currently using m_sprNote[lane][slot]; a null entry means
	 * the slot is free.
	 */
	public NoteData[][]	m_ndPool = new NoteData[MAX_LANE][MAX_NOTE_POOL_COUNT];
	public Sprite[][]	m_sprNote = new Sprite[MAX_LANE][MAX_NOTE_POOL_COUNT];

	private Sprite[]		m_sprLong = new Sprite[MAX_LONG_POOL_COUNT];
	private Sprite[]		m_sprLongEnd = new Sprite[MAX_LONG_POOL_COUNT];
	private KR_ImgFrame[]	m_ifTune = new KR_ImgFrame[MAX_TUNE_POOL_COUNT];

	private Texture		m_texNote, m_texTune, m_texLong, m_texLongEnd;

	/**
	 * The list stays in time order only because NoteMove is called in play-time order. Both scans
	 * below depend on that order to stop early.
	 */
	private Vector<NoteData>	m_vND = new Vector<NoteData>();	// 나온 노트, 시간 순

	private ZNoteReader	m_ZNote;
	private int			m_nBtnCount;
	/**
	 * The left x of each lane, from the FRAME_BG_LINE parts.
	 */
	private float[]		m_fLaneX = new float[MAX_LANE];
	private float		m_fLaneWidth;
	private float		m_fMoveTime;					// 시작 위치에서 터치 라인까지 (s)
	/**
	 * The slot where the next search for a free note sprite starts, per lane.
	 */
	private int[]		m_nNoteQueueIDX = new int[MAX_LANE];
	private int			m_nLongQueueIDX, m_nTuneQueueIDX;

	public NoteSprite()
	{
		TextureAtlas taNote = new TextureAtlas();

		// 선택된 세로 노트 스킨: 1 = 기본, 그 외 = 스킨 스토어에서 받은 파일
		int	nNoteSkinIDX = DataSaveFile.getInstance().getSkinInformation().m_nVerticalNoteSkinIDX;
		if( 1 == nNoteSkinIDX )
			m_texNote = new Texture( "note_vertical/note.png", TEXTURE_NOTE_COL, TEXTURE_NOTE_ROW );
		else
			m_texNote = new Texture( nNoteSkinIDX, ActivitySkinStore.CHANGE_NOTE_SKIN_NAME_VERTICAL, TEXTURE_NOTE_COL, TEXTURE_NOTE_ROW );

		taNote.insert( m_texNote );
		taNote.insert( m_texTune = new Texture( "note_vertical/bar.png" ) );
		taNote.insert( m_texLong = new Texture( "note_vertical/longnote.png", 3, 1 ) );
		taNote.insert( m_texLongEnd = new Texture( "note_vertical/longnote_end.png" ) );
		taNote.complete();

		for( int i = 0; i < MAX_TUNE_POOL_COUNT; i++ )
		{
			// The width is 0 until Initialize stretches the sprite across all lanes.
			Sprite spr = new Sprite( 0, INIT_POS_Y, 0, m_texTune.getHeight() );
			spr.setTexture( m_texTune );
			m_ifTune[i] = new KR_ImgFrame( 1 );
			m_ifTune[i].AddElement( 0, spr, 0, INIT_POS_Y, 0, 100, 10 );
		}
		for( int i = 0; i < MAX_LONG_POOL_COUNT; i++ )
		{
			// The size is set for each note in NoteMove from the length of the long note.
			m_sprLong[i] = new Sprite( 0, INIT_POS_Y, 0, 0 );
			m_sprLong[i].setTextureTile( m_texLong, 0 );
			m_sprLongEnd[i] = new Sprite( 0, INIT_POS_Y, 0, m_texLongEnd.getHeight() );
			m_sprLongEnd[i].setTexture( m_texLongEnd );
		}
		for( int i = 0; i < MAX_LANE; i++ )
		{
			for( int j = 0; j < MAX_NOTE_POOL_COUNT; j++ )
			{
				// One row of the 4-row note texture.
				m_sprNote[i][j] = new Sprite( 0, INIT_POS_Y, 0, m_texNote.getHeight() / TEXTURE_NOTE_ROW );
				m_sprNote[i][j].setTextureTile( m_texNote, 0 );
			}
		}
	}

	/**
	 * Every game: lays the lanes out, resets every sprite and adds them to the layer, which the
	 * scene has just cleared.
	 */
	public void Initialize( Scene scene, int nLayer, float fBeatTime, int nBaseBeat, float fBaseTempo )
	{
		m_ZNote = GameData.getM_ZNoteReader();
		// For example, a beat time of 0.5 s and a base beat of 4 give 2 s from the start position
		// to the touch line.
		m_fMoveTime = fBeatTime * nBaseBeat;
		m_nBtnCount = GameData.getM_nBtnCount();

		// SceneGame과 같은 라인 배치 (3키가 아니면 5키)
		KR_ImgResParser ipLine = new KR_ImgResParser( 3 == m_nBtnCount ? "krazyrain_bg_3" : "krazyrain_bg_5" );
		KR_ImgFrame ifLine = ipLine.GetFrame( "FRAME_BG_LINE", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		// Every lane takes the width of lane 0.
		m_fLaneWidth = ifLine.GetElement( 0 ).m_fWidth;
		for( int i = 0; i < m_nBtnCount; i++ )
			m_fLaneX[i] = ifLine.GetElement( i ).m_nX;
		ipLine.Release();

		// Stops the motion, fades and callbacks left from the last game before the sprites are
		// reused.
		AllStop();
		synchronized( m_vND )
		{
			m_vND.clear();
		}
		m_nLongQueueIDX = 0;
		m_nTuneQueueIDX = 0;
		// A new array puts every lane back to slot 0.
		m_nNoteQueueIDX = new int[MAX_LANE];

		for( int i = 0; i < MAX_TUNE_POOL_COUNT; i++ )
		{
			Sprite spr = m_ifTune[i].GetElement( 0 ).m_Sprite;
			// The bar line spans all lanes; for example, 5 lanes of 80 px make it 400 px wide.
			spr.setWidth( m_fLaneWidth * m_nBtnCount );
			spr.hide();
			scene.add( nLayer, spr );
		}
		for( int i = 0; i < MAX_LONG_POOL_COUNT; i++ )
		{
			m_sprLong[i].stopAnimation();
			m_sprLong[i].hide();
			m_sprLongEnd[i].setWidth( m_fLaneWidth );
			m_sprLongEnd[i].hide();
			scene.add( nLayer, m_sprLong[i] );
			scene.add( nLayer, m_sprLongEnd[i] );
		}
		for( int i = 0; i < MAX_LANE; i++ )
		{
			for( int j = 0; j < MAX_NOTE_POOL_COUNT; j++ )
			{
				m_ndPool[i][j] = null;
				m_sprNote[i][j].setWidth( m_fLaneWidth );
				m_sprNote[i][j].hide();
				// Only the lanes in use go on the layer, so the sprites of unused lanes never
				// draw.
				if( i < m_nBtnCount )
					scene.add( nLayer, m_sprNote[i][j] );
			}
		}
	}

	/**
	 * Launches nd in its lane so that its centre is on the touch line at nd.fPlayTime, then
	 * SceneGame.callbackEndNote takes it off the screen. A long note gets its bar and end cap, and
	 * SceneGame.callLongNoteNormal when the head arrives.
	 * @param nAddHeight extra start height (px) of the speed option and krazy time
	 * @param nFade 0 none, 1 fade out, 2 fade in
	 */
	public void NoteMove( int nAddHeight, NoteData nd, int nFade )
	{
		float	fTouchLine = GameData.getM_nTouchLine();
		// The note covers the distance from its start above the screen down to the touch line in
		// one bar. For example, a touch line at 700 with 225 + 75 px above gives 1000 px over 2 s,
		// which is 500 px/s.
		float	fSpeed = ( fTouchLine + NOTE_START_SPACE + nAddHeight ) / m_fMoveTime;		// px/s
		// A note launched late starts right at the touch line and has a move time of 0.
		float	fRemain = Math.max( 0, nd.fPlayTime - m_ZNote.getPlayTime() );
		long	lMoveTime = (long)( fRemain * 1000 );
		int		nKey = nd.iKey;

		// 라인의 빈 풀을 쓰고, 없으면 차례대로 다시 쓴다.
		int nSlot = m_nNoteQueueIDX[nKey];
		for( int j = 0; j < MAX_NOTE_POOL_COUNT && m_ndPool[nKey][nSlot] != null; j++ )
			nSlot = ( nSlot + 1 ) % MAX_NOTE_POOL_COUNT;
		// The queue moves past the slot just taken, so the next search starts after it.
		m_nNoteQueueIDX[nKey] = ( nSlot + 1 ) % MAX_NOTE_POOL_COUNT;
		// The old note loses its sprite, so judging it later cannot hide the sprite that nd now
		// uses.
		if( m_ndPool[nKey][nSlot] != null )
			m_ndPool[nKey][nSlot].sprNote = null;

		Sprite	spr = m_sprNote[nKey][nSlot];
		m_ndPool[nKey][nSlot] = nd;
		nd.sprNote = spr;
		// The krazy multiplier at launch time chooses the note's tile.
		nd.byKrazyTimeX = (byte)GameData.getM_nKrazyX();

		float	fHalfH = spr.getHeight() / 2;
		spr.stop();
		spr.clearCallback();
		spr.setTextureTile( getNoteTile( nKey, nd.byKrazyTimeX ) );
		// The note starts where it would be if it had been moving since its bar began. For
		// example, at 500 px/s with 1.5 s left and the line at 700, the centre is at -50. setXY
		// takes the top edge, so half the height is subtracted.
		spr.setXY( m_fLaneX[nKey], fTouchLine - fSpeed * fRemain - fHalfH );
		spr.show();
		// callbackEndNote gets the sprite when the note's centre reaches the touch line.
		spr.moveTo( m_fLaneX[nKey], fTouchLine - fHalfH, lMoveTime, 0, new Callback( "callbackEndNote", spr ) );
		setFade( spr, nFade, lMoveTime );

		synchronized( m_vND )
		{
			m_vND.add( nd );
		}

		// A positive fDataTime marks a long note and is its end time.
		if( 0 < nd.fDataTime )
		{
			// 롱노트 바: 머리(노트 중심)에서 꼬리까지, 머리와 같이 내려온다.
			float	fLength = fSpeed * ( nd.fDataTime - nd.fPlayTime );
			float	fHeadY = fTouchLine - fSpeed * fRemain;
			float	fEndHalfH = m_texLongEnd.getHeight() / 2;
			float	fLongW = m_fLaneWidth / 2;
			// The bar is half the lane width and centred in the lane; an 80 px lane gives a 40 px
			// bar offset by 20.
			float	fLongX = m_fLaneX[nKey] + ( m_fLaneWidth - fLongW ) / 2;

			Sprite	sprLong = m_sprLong[m_nLongQueueIDX];
			Sprite	sprEnd = m_sprLongEnd[m_nLongQueueIDX];
			m_nLongQueueIDX = ( m_nLongQueueIDX + 1 ) % MAX_LONG_POOL_COUNT;

			sprLong.stop();
			sprLong.clearCallback();
			sprLong.stopAnimation();
			sprLong.setTextureTile( m_texLong, 0 );
			sprLong.setSize( fLongW, fLength );
			// The bottom of the bar sits at the head and the bar reaches upward to the tail.
			sprLong.setXY( fLongX, fHeadY - fLength );
			sprLong.show();
			// The callback fires when the bar's bottom, the head, reaches the touch line, in step
			// with the note sprite.
			sprLong.moveTo( fLongX, fTouchLine - fLength, lMoveTime, 0, new Callback( "callLongNoteNormal", nd ) );
			sprLong.SetClippingEnable( nd );
			setFade( sprLong, nFade, lMoveTime );

			sprEnd.stop();
			// The end cap is centred on the tail.
			sprEnd.setXY( m_fLaneX[nKey], fHeadY - fLength - fEndHalfH );
			sprEnd.show();
			sprEnd.moveTo( m_fLaneX[nKey], fTouchLine - fLength - fEndHalfH, lMoveTime, 0 );
			setFade( sprEnd, nFade, lMoveTime );

			nd.sprLongNote = sprLong;
			nd.sprLongNoteEnd = sprEnd;
			// Keeps the bar length on the note for later use.
			nd.fLongNoteMove = fLength;
		}
	}

	/**
	 * Launches one bar line across the lanes. It reaches the touch line one bar later, where
	 * SceneGame.callbackEndLine hides it.
	 */
	public void TuneMove( int nAddHeight )
	{
		float	fTouchLine = GameData.getM_nTouchLine();
		KR_ImgFrame	ifTune = m_ifTune[m_nTuneQueueIDX];
		m_nTuneQueueIDX = ( m_nTuneQueueIDX + 1 ) % MAX_TUNE_POOL_COUNT;

		Sprite	spr = ifTune.GetElement( 0 ).m_Sprite;
		float	fHalfH = spr.getHeight() / 2;
		spr.stop();
		spr.clearCallback();
		// Starts at the same height above the screen as the notes, so it moves at their speed.
		spr.setXY( m_fLaneX[0], -NOTE_START_SPACE - nAddHeight - fHalfH );
		ifTune.Show();
		// A bar line always gets the full bar time, because it is launched at the start of its
		// bar.
		spr.moveTo( m_fLaneX[0], fTouchLine - fHalfH, (long)( m_fMoveTime * 1000 ), 0, new Callback( "callbackEndLine", ifTune ) );
	}

	/**
	 * Judges a touch of lane nKey: the earliest unjudged note of the lane up to JUDGE_BAD ahead.
	 * The note is marked finished, hidden and returned with byJudge 0 (KRAZY), 1 (GOOD) or 2
	 * (BAD); null when none.
	 */
	public NoteData ArrayNoteDataCheck( int nKey, float fTime )
	{
		synchronized( m_vND )
		{
			Iterator<NoteData>	iter = m_vND.iterator();
			while( iter.hasNext() )
			{
				NoteData nd = iter.next();
				// Notes that were already judged stay in the list until ArrayNoteDataPop removes
				// them, so they are skipped here.
				if( nd.bFinish )
					continue;
				// In time order, once one note is more than JUDGE_BAD ahead, every later note is
				// too, so the scan stops.
				if( fTime + ActivityMainGame.JUDGE_BAD < nd.fPlayTime )
					break;
				// A note in another lane does not block the scan, so a touch judges the first
				// pending note in its own lane.
				if( nd.iKey != nKey )
					continue;

				// A distance below JUDGE_KRAZY is KRAZY and below JUDGE_GOOD is GOOD. Anything
				// else is BAD: up to JUDGE_BAD early, or any amount late while the note is still
				// listed.
				float	fDist = Math.abs( fTime - nd.fPlayTime );
				if( ActivityMainGame.JUDGE_KRAZY > fDist )
					nd.byJudge = GameData.IDX_NOTE_KRAZY;
				else if( ActivityMainGame.JUDGE_GOOD > fDist )
					nd.byJudge = GameData.IDX_NOTE_GOOD;
				else
					nd.byJudge = GameData.IDX_NOTE_BAD;
				nd.bFinish = true;

				if( nd.sprNote != null )
				{
					// The callback is cleared so that callbackEndNote does not also handle a note
					// that was hit.
					nd.sprNote.clearCallback();
					nd.sprNote.hide();
				}
				// Removed from the list so that ArrayNoteDataPop and changeNote no longer see it.
				iter.remove();
				return nd;
			}
		}
		return null;
	}

	/**
	 * One note more than JUDGE_BAD late and unjudged per call, or null. Its sprite is hidden so
	 * that SceneGame.callbackDestroyNote does not count it again; a note whose sprite has already
	 * left the screen was counted there and is dropped.
	 */
	public NoteData ArrayNoteDataPop( float fTime )
	{
		synchronized( m_vND )
		{
			Iterator<NoteData>	iter = m_vND.iterator();
			while( iter.hasNext() )
			{
				NoteData nd = iter.next();
				// The first note that is not yet JUDGE_BAD late ends the scan, because every later
				// one is later still.
				if( fTime - ActivityMainGame.JUDGE_BAD <= nd.fPlayTime )
					break;

				// Each late note is removed whether or not it is returned.
				iter.remove();
				// Judged notes and notes whose sprite was taken by a newer note are dropped. A
				// sprite that has stopped moving has already reached its callback.
				if( nd.bFinish || nd.sprNote == null || !nd.sprNote.isMoving() )
					continue;

				nd.sprNote.hide();
				return nd;
			}
		}
		return null;
	}

	/**
	 * Notes on the screen take the art of the krazy multiplier nKrazyX (0..3).
	 */
	public void changeNote( int nKrazyX )
	{
		synchronized( m_vND )
		{
			for( NoteData nd : m_vND )
			{
				if( nd.sprNote != null )
					nd.sprNote.setTextureTile( getNoteTile( nd.iKey, nKrazyX ) );
			}
		}
	}

	/**
	 * Stops every pooled sprite, including those of unused lanes, so no old callback fires into a
	 * new game.
	 */
	public void AllStop()
	{
		for( int i = 0; i < MAX_LANE; i++ )
		{
			for( int j = 0; j < MAX_NOTE_POOL_COUNT; j++ )
				StopSprite( m_sprNote[i][j] );
		}
		for( int i = 0; i < MAX_LONG_POOL_COUNT; i++ )
		{
			StopSprite( m_sprLong[i] );
			m_sprLong[i].stopAnimation();
			StopSprite( m_sprLongEnd[i] );
		}
		for( int i = 0; i < MAX_TUNE_POOL_COUNT; i++ )
			StopSprite( m_ifTune[i].GetElement( 0 ).m_Sprite );
	}

	private void StopSprite( Sprite spr )
	{
		spr.stop();
		spr.stopFade();
		spr.clearCallback();
	}

	// 3키는 5열 스킨의 가운데 3열을 쓴다.
	private int getNoteTile( int nKey, int nKrazyX )
	{
		// For example, in 3-key mode lane 0 at multiplier 2 uses tile 1 + 2 × 5 = 11; in 5-key
		// mode lane 4 at multiplier 0 uses tile 4.
		return ( 3 == m_nBtnCount ? nKey + 1 : nKey ) + nKrazyX * TEXTURE_NOTE_COL;
	}

	private void setFade( Sprite spr, int nFade, long lMoveTime )
	{
		// The fade lasts the move time divided by the option's rate; 1 fades out and 2 fades in.
		switch( nFade )
		{
			case 1:
				// 내려오면서 사라진다.
				spr.fade( 1, 0, (long)( lMoveTime / ActivityMainGame.SELECT_NOTE_FADE_OUT_RATE ), 0 );
				break;
			case 2:
				// 안 보이다가 내려오면서 나타난다.
				spr.fade( 0, 1, (long)( lMoveTime / ActivityMainGame.SELECT_NOTE_FADE_IN_RATE ), 0 );
				break;
			default:
				// Pooled sprites may still carry a fade from their last use, so alpha is reset to
				// fully visible.
				spr.stopFade();
				spr.setAlpha( 1 );
				break;
		}
	}
}
