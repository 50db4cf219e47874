/*
 * Loads a song's two charts into time-sorted queues and feeds them to the game loop. ReadNote
 * parses both files into fresh local queues and swaps them in only when everything succeeded, so a
 * failed read leaves empty queues and getReady false. During play the loop polls the getNoteData_
 * methods and playAutoSound with the current time; each queue hands out entries by advancing an
 * index, never by removing them. Key sounds live in a SoundPool that is kept across retries and
 * freed only by ReleaseAll or the next load.
 */
package ndk.NoteReader;

import android.media.AudioManager;
import android.media.SoundPool;

import com.stickycoding.rokon.Sprite;
import com.stickycoding.rokon.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.GameData;

/**
 * @file ZNoteReader.java
 * @brief 노트 악보(xnt)와 이펙트 악보(xne) 읽기
 * @remark
 * Both files are plain UTF-8 text, one record per line, fields separated by spaces. A line that
 * starts with '#' is a comment and empty lines are skipped. Times are seconds as decimals, counted
 * from the start of play.
 *
 * .xnt (notes)
 *   INFO <beatTime> <baseBeat> <baseTempo>              seconds per beat, beats per bar, BPM
 *   NOTE <time> <lane> <endTime> <type> <soundId>       lane 0..btnCount-1; endTime 0 = plain note,
 *                                                        > time = long note held until endTime;
 *                                                        type 0 = normal; soundId -1 = no key sound
 *   TUNE <time>                                          a bar line
 * .xne (effects)
 *   SOUND <soundId> <file>                               key sound, file relative to the .xne's folder
 *   START <time>                                         the music starts
 *   AUTO <time> <soundId>                                a background sound played at its time
 *   END <time>                                           the song ends
 *
 * Example (.xnt):  INFO 0.5 4 120 / NOTE 1.0 0 0 0 -1 / NOTE 2.0 2 3.0 0 1 / TUNE 0.0 / TUNE 2.0
 * Example (.xne):  SOUND 1 kick.ogg / START 0.0 / AUTO 4.0 1 / END 6.0
 *
 * ReadNote returns 0 on success, 100 when the .xnt cannot be read (missing file, unknown record,
 * bad number, lane outside the buttons, no INFO) and 110 when the .xne cannot (also a missing
 * key sound file, or no START or END). Every read builds new NoteData, in time order, with the
 * note position option (mirror / random) and the long note option applied.
 */
public class ZNoteReader
{
	private static final int	READ_OK			= 0;
	private static final int	READ_ERROR_XNT	= 100;
	private static final int	READ_ERROR_XNE	= 110;

	// Random 모드: 노말/미러 구간의 최대 마디 수
	private final int	RANDOM_MAX_BAR	= 4;

	public static class NoteData
	{
		public float	fPlayTime;				// 판정 시간 (s)
		public float	fDataTime;				// 롱노트 끝 시간 (s), 0 = 일반 노트
		public byte		byJudge;
		public int		iKey;					// 라인
		public int		iType;
		public int		iData;					// 키사운드 번호
		public boolean	bFinish;
		public Sprite	sprNote;
		public Sprite	sprLongNote;
		public Sprite	sprLongNoteEnd;
		public float	fLongNoteMove;
		public byte		byKrazyTimeX;
		public float	fHorizontalKrazyTime;
	}

	public static class NotePlayInfo
	{
		public float	m_fBeatTime;			// 한 박자 시간 (s)
		public int		m_nBaseBeat;			// 한 마디 박자 수
		public float	m_fBaseTempo;			// BPM
	}

	/**
	 * Not set in this class; getPlayTime measures the song time from it.
	 */
	public long			m_lPlayTick;
	public NotePlayInfo	m_NotePlayInfo = new NotePlayInfo();

	/**
	 * Set only after every queue has been swapped in, so a true value means the whole chart is in
	 * place.
	 */
	private volatile boolean	m_bReady = false;

	// 시간 순 큐: 노트, 악보선, 배경 사운드
	private static class NoteQueue
	{
		ArrayList<NoteData>	m_vData = new ArrayList<NoteData>();
		/**
		 * Entries are consumed by moving this index, and m_vData never shrinks, so peek and pop
		 * take constant time.
		 */
		int					m_nIDX = 0;

		NoteData peek()
		{
			return m_nIDX < m_vData.size() ? m_vData.get( m_nIDX ) : null;
		}

		void pop()
		{
			if( m_nIDX < m_vData.size() )
				m_nIDX++;
		}

		// 첫 데이터의 시간이 fTime 이하면 꺼낸다.
		NoteData popDue( float fTime )
		{
			NoteData nd = peek();
			// The comparison is inclusive: an entry at 2.0 is returned when fTime is exactly 2.0.
			// Only the first entry is checked, which is enough because the queues are sorted.
			if( nd == null || fTime < nd.fPlayTime )
				return null;
			m_nIDX++;
			return nd;
		}
	}

	private NoteQueue	m_qNote = new NoteQueue();
	private NoteQueue	m_qTune = new NoteQueue();
	private NoteQueue	m_qAuto = new NoteQueue();
	private NoteData	m_ndSoundStart, m_ndSoundEnd;

	private SoundPool					m_SoundPool = null;
	private HashMap<Integer, Integer>	m_mapSound = new HashMap<Integer, Integer>();	// 키사운드 번호 -> SoundPool id

	public ZNoteReader()
	{
	}

	/**
	 * @param b3 always true from the caller; not read.
	 * @param bLoadSounds true on a song's first load: the key sounds are loaded into a new
	 * SoundPool. A retry passes false and keeps the sounds already loaded.
	 */
	public int ReadNote( String strXnt, String strXne, boolean b3, boolean bLoadSounds )
	{
		// Cleared first, so any early return leaves the reader not ready with empty queues rather
		// than the previous song's chart.
		ReleaseNoteData();

		// Parsed into locals and assigned to the fields only at the end, so a half-read chart is
		// never visible.
		NotePlayInfo info = new NotePlayInfo();
		NoteQueue qNote = new NoteQueue();
		NoteQueue qTune = new NoteQueue();
		try
		{
			for( String[] arrField : ReadRecords( strXnt ) )
			{
				if( arrField[0].equals( "INFO" ) )
				{
					// A later INFO line overrides an earlier one.
					info.m_fBeatTime = Float.parseFloat( arrField[1] );
					info.m_nBaseBeat = Integer.parseInt( arrField[2] );
					info.m_fBaseTempo = Float.parseFloat( arrField[3] );
				}
				else if( arrField[0].equals( "NOTE" ) )
				{
					NoteData nd = NewNoteData( arrField[1] );
					nd.iKey = Integer.parseInt( arrField[2] );
					nd.fDataTime = Float.parseFloat( arrField[3] );
					nd.iType = Integer.parseInt( arrField[4] );
					nd.iData = Integer.parseInt( arrField[5] );
					// Checked after parsing, so with 4 buttons a lane of 4 or -1 rejects the whole
					// chart.
					if( nd.iKey < 0 || nd.iKey >= GameData.getM_nBtnCount() )
						return READ_ERROR_XNT;
					qNote.m_vData.add( nd );
				}
				else if( arrField[0].equals( "TUNE" ) )
				{
					qTune.m_vData.add( NewNoteData( arrField[1] ) );
				}
				else
				{
					return READ_ERROR_XNT;
				}
			}
		}
		catch( Exception e )
		{
			// Any parse failure, such as a line with too few fields, a bad number or an unreadable
			// file, becomes the .xnt error code.
			e.printStackTrace();
			return READ_ERROR_XNT;
		}
		// A missing INFO leaves both values at 0; rejecting them keeps the bar length used by
		// getMoveTime and SetNotePosition positive.
		if( info.m_fBeatTime <= 0 || info.m_nBaseBeat <= 0 )
			return READ_ERROR_XNT;

		NoteQueue qAuto = new NoteQueue();
		HashMap<Integer, File> mapSoundFile = new HashMap<Integer, File>();
		NoteData ndStart = null, ndEnd = null;
		try
		{
			File fFolder = new File( strXne ).getParentFile();
			for( String[] arrField : ReadRecords( strXne ) )
			{
				if( arrField[0].equals( "SOUND" ) )
				{
					File fSound = new File( fFolder, arrField[2] );
					if( !fSound.isFile() )
						return READ_ERROR_XNE;
					// A repeated sound id keeps the last file.
					mapSoundFile.put( Integer.parseInt( arrField[1] ), fSound );
				}
				else if( arrField[0].equals( "START" ) )
				{
					// A second START or END line replaces the first.
					ndStart = NewNoteData( arrField[1] );
				}
				else if( arrField[0].equals( "AUTO" ) )
				{
					NoteData nd = NewNoteData( arrField[1] );
					nd.iData = Integer.parseInt( arrField[2] );
					qAuto.m_vData.add( nd );
				}
				else if( arrField[0].equals( "END" ) )
				{
					ndEnd = NewNoteData( arrField[1] );
				}
				else
				{
					return READ_ERROR_XNE;
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return READ_ERROR_XNE;
		}
		if( ndStart == null || ndEnd == null )
			return READ_ERROR_XNE;

		Comparator<NoteData> cmpTime = new Comparator<NoteData>()
		{
			@Override
			public int compare( NoteData nd1, NoteData nd2 )
			{
				return Float.compare( nd1.fPlayTime, nd2.fPlayTime );
			}
		};
		// Collections.sort is stable, so notes with equal times keep their file order.
		Collections.sort( qNote.m_vData, cmpTime );
		Collections.sort( qTune.m_vData, cmpTime );
		Collections.sort( qAuto.m_vData, cmpTime );

		// Applied after sorting, because Random mode relies on the notes coming in time order.
		// With 0.5 s beats and 4 beats per bar, a bar lasts 2.0 s, so a note at 5.0 s is in bar 2.
		SetNotePosition( qNote.m_vData, info.m_fBeatTime * info.m_nBaseBeat );

		// 롱노트 출현 옵션이 꺼져 있으면 롱노트는 일반 노트로 나온다.
		if( !DataSaveFile.getInstance().getOptionData().m_bLongNote )
		{
			// Only the end time is cleared, so a long note becomes a plain note at its start time.
			for( NoteData nd : qNote.m_vData )
				nd.fDataTime = 0;
		}

		// On a retry the old SoundPool and id map stay, so the key sounds from the earlier load
		// still play.
		if( bLoadSounds )
			LoadSounds( mapSoundFile );

		m_NotePlayInfo = info;
		m_qNote = qNote;
		m_qTune = qTune;
		m_qAuto = qAuto;
		m_ndSoundStart = ndStart;
		m_ndSoundEnd = ndEnd;
		// Set last, after every field has been assigned.
		m_bReady = true;

		return READ_OK;
	}

	/**
	 * Mirror (1) swaps the lanes left to right. Random (2) cuts the song into ranges of 1 to
	 * RANDOM_MAX_BAR bars and mirrors each range or not at random; a note takes the range of its
	 * start time.
	 */
	private void SetNotePosition( ArrayList<NoteData> vNote, float fBarTime )
	{
		// With 4 buttons nLast is 3, and mirroring maps lane 0 to 3 and lane 1 to 2.
		int nLast = GameData.getM_nBtnCount() - 1;
		Random rand = new Random();
		// In mode 1 the flag stays fixed for the whole song; in mode 2 it is redrawn for each
		// range; any other value leaves the lanes as read.
		boolean bMirror = ( 1 == ActivityMainGame.SELECT_NOTE_POSITION );
		int nRangeEnd = -1;

		for( NoteData nd : vNote )
		{
			if( 2 == ActivityMainGame.SELECT_NOTE_POSITION )
			{
				// nRangeEnd is the last bar of the current range. Ranges are drawn until one
				// covers the note's bar: starting at -1, a draw of 3 covers bars 0 to 2; a note in
				// bar 4 then draws 2 more, giving bars 3 to 4, with a fresh random mirror flag.
				int nBar = (int)( nd.fPlayTime / fBarTime );
				while( nRangeEnd < nBar )
				{
					nRangeEnd += 1 + rand.nextInt( RANDOM_MAX_BAR );
					bMirror = rand.nextBoolean();
				}
			}
			if( bMirror )
				nd.iKey = nLast - nd.iKey;
		}
	}

	private NoteData NewNoteData( String strTime )
	{
		NoteData nd = new NoteData();
		nd.fPlayTime = Float.parseFloat( strTime );
		// -1 marks no key sound; TUNE, START and END entries keep this value.
		nd.iData = -1;
		return nd;
	}

	/**
	 * The records of a file split into fields, comment and empty lines left out.
	 */
	private ArrayList<String[]> ReadRecords( String strPath ) throws Exception
	{
		ArrayList<String[]> vRecord = new ArrayList<String[]>();
		// The charset is given explicitly, so reading does not depend on the platform default.
		BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( strPath ), "UTF-8" ) );
		try
		{
			String strLine;
			while( ( strLine = br.readLine() ) != null )
			{
				strLine = strLine.trim();
				if( strLine.length() == 0 || strLine.startsWith( "#" ) )
					continue;
				// Split on runs of whitespace after trimming, so extra spaces or tabs between
				// fields never produce empty fields.
				vRecord.add( strLine.split( "\\s+" ) );
			}
		}
		finally
		{
			br.close();
		}
		return vRecord;
	}

	private void LoadSounds( HashMap<Integer, File> mapSoundFile )
	{
		// The old pool is released before a new one is made. A chart without SOUND records ends
		// with no pool, and playEffectSound then does nothing.
		ReleaseSounds();
		if( mapSoundFile.isEmpty() )
			return;

		// Plays up to 16 streams at once on the music stream; load returns the pool's id, which is
		// stored under the chart's sound id.
		m_SoundPool = new SoundPool( 16, AudioManager.STREAM_MUSIC, 0 );
		for( Integer nSound : mapSoundFile.keySet() )
			m_mapSound.put( nSound, m_SoundPool.load( mapSoundFile.get( nSound ).getAbsolutePath(), 1 ) );
	}

	private void ReleaseSounds()
	{
		if( m_SoundPool != null )
		{
			m_SoundPool.release();
			m_SoundPool = null;
		}
		m_mapSound.clear();
	}

	public boolean getReady()
	{
		return m_bReady;
	}

	/**
	 * The next note, taken off the queue, once fTime has reached its launch time: one bar
	 * (beatTime x baseBeat) before it reaches the touch line. null when none is due.
	 */
	public NoteData getNoteData_Note( float fTime )
	{
		// Notes are handed out a bar early: with 0.5 s beats and 4 beats per bar, a note at 10.0 s
		// is returned once fTime reaches 8.0 s.
		return m_qNote.popDue( fTime + getMoveTime() );
	}

	// 다음 악보선, getNoteData_Note(float)와 같이
	public NoteData getNoteData_Tune( float fTime )
	{
		return m_qTune.popDue( fTime + getMoveTime() );
	}

	// 큐의 첫 노트 (꺼내지 않음), 끝이면 null
	public NoteData getNoteData_Note()
	{
		return m_qNote.peek();
	}

	public NoteData getNoteData_Tune()
	{
		return m_qTune.peek();
	}

	public void popNoteData_Note()
	{
		m_qNote.pop();
	}

	public void popNoteData_Tune()
	{
		m_qTune.pop();
	}

	// 곡 시간 (s): 플레이 시작부터, 싱크 옵션 포함 (SceneGame과 같은 계산)
	public float getPlayTime()
	{
		// Ticks are in ms, and the sync option shifts them before the conversion: 5000 ms elapsed
		// with a sync of 50 gives 5.05 s.
		return ( Time.getTicks() - m_lPlayTick + DataSaveFile.getInstance().getOptionData().m_nAudioSync ) / 1000.0f;
	}

	private float getMoveTime()
	{
		return m_NotePlayInfo.m_fBeatTime * m_NotePlayInfo.m_nBaseBeat;
	}

	/**
	 * @param bLast false: the music start (START), true: the song end (END).
	 */
	public NoteData getM_vSound( boolean bLast )
	{
		return bLast ? m_ndSoundEnd : m_ndSoundStart;
	}

	// 시간이 된 배경 사운드(AUTO)를 재생한다.
	public void playAutoSound( float fTime )
	{
		NoteData nd;
		// Loops so that every sound due by fTime plays in one call, even when several fall within
		// one frame.
		while( ( nd = m_qAuto.popDue( fTime ) ) != null )
			playEffectSound( nd.iData );
	}

	// 키사운드 재생 (키사운드가 없는 곡은 아무것도 안 함)
	public void playEffectSound( int iData )
	{
		Integer nID = m_mapSound.get( iData );
		// Read once into a local, so the null check and the play use the same pool.
		SoundPool sp = m_SoundPool;
		if( sp != null && nID != null )
			sp.play( nID, 1, 1, 0, 0, 1 );
	}

	// 노트 데이터만 해제 (사운드는 유지)
	public void ReleaseNoteData()
	{
		// The ready flag is dropped before the queues are replaced; the pool and sound map are
		// kept for a retry.
		m_bReady = false;
		m_qNote = new NoteQueue();
		m_qTune = new NoteQueue();
		m_qAuto = new NoteQueue();
	}

	// 전체 해제
	public void ReleaseAll()
	{
		ReleaseNoteData();
		ReleaseSounds();
	}
}
