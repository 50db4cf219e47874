/*
 * Plays short charts in portrait through ActivityMainGame and checks the judgements, score, combo
 * and scene changes that GameData records; it also tests the chart reader and a paused animation
 * on their own. A play test starts the title in setUp, writes a chart with startSong and waits in
 * waitPlay for the count-down to end. It then sends touches at song times with tap or touchAt,
 * both of which first run the looper to that time. Touches are given in 480x800 game coordinates
 * and scaled to the window. The SELECT_ options are static and shared by every test, so setUp sets
 * them and tearDown resets the note position.
 */
package kr.co.zenrora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.songs.SongFixture;
import kr.co.zenrora.activity.ActivityAudioSelect;
import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.activity.R;
import kr.co.zenrora.util.DataManager;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.AudioInfo;
import kr.co.zenrora.vo.GameData;
import kr.co.zenrora.vo.KR_ImgAnimation;
import kr.co.zenrora.vo.KR_ImgFrame;

import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;

import ndk.NoteReader.ZNoteReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Songs played in portrait through ActivityMainGame as the song list starts it. Lane centres and
 * the touch line come from imgres krazyrain_bg (touch line y 675, lanes below y 570) and
 * krazyrain_bg_3 / _5.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaySongTest
{
	/**
	 * Name of the app directory and the base of every file name the song uses.
	 */
	static final String	SONG = "testsong";
	/**
	 * Every lane touch is sent at this y, inside the lane area below y 570.
	 */
	static final float	LANE_Y = 700;
	static final float[]	LANE_3 = { 120, 240, 360 };
	static final float[]	LANE_5 = { 80, 160, 240, 320, 400 };

	ActivityMain		m_Main;
	ActivityMainGame	m_Game;
	/**
	 * Set by startSong; the controller lets a test drive the game's lifecycle after setup.
	 */
	ActivityController<ActivityMainGame>	m_GameCtl;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets fresh saved data, because startTitle builds DataSaveFile again.
		m_Main = TestSupport.startTitle().get();
		// the play options as the song list sets them from the default saved options
		ActivityMainGame.SELECT_NOTE_SPEED = 0;
		ActivityMainGame.SELECT_NOTE_FADE = 0;
		ActivityMainGame.SELECT_SHAKE = 0;
		ActivityMainGame.SELECT_ARCADE = false;
		ActivityMainGame.SELECT_LEVEL = 0;
		ActivityMainGame.SELECT_NOTE_POSITION = 0;
		// isDialog is static, like the SELECT_ values, so a value left by an earlier test would
		// otherwise carry over.
		ActivityMainGame.isDialog = false;
	}

	@After
	public void tearDown()
	{
		// Two tests change the note position after setUp, so it is reset here as well.
		ActivityMainGame.SELECT_NOTE_POSITION = 0;
	}

	/** A downloaded song (its row and its files in getDir(SONG)), its paths in GameData as the song list sets them, and the game started. */
	void startSong( int nBtn, String strXnt, String strXne ) throws Exception
	{
		// With nBtn 3 the files are testsong.ogg, testsong_3E.xnt and testsong_3E.xne in the app
		// directory testsong.
		File fDir = m_Main.getDir( SONG, Context.MODE_PRIVATE );
		String strBase = new File( fDir, SONG + "_" + nBtn + "E" ).getPath();
		SongFixture.writeFile( new File( fDir, SONG + ".ogg" ), "ogg" );
		// A null chart leaves the .xnt file absent; missingNoteFileShowsLoadError relies on this.
		if( strXnt != null )
			SongFixture.writeFile( new File( strBase + ".xnt" ), strXnt );
		SongFixture.writeFile( new File( strBase + ".xne" ), strXne );
		AudioInfo ai = new AudioInfo();
		ai.m_nAudioIDX = 1;
		ai.m_strAudioName = "Test Song";
		ai.m_strFileName = SONG;
		ai.m_bPurchase = true;
		ai.m_bDownload = true;
		// The song row is stored as purchased and downloaded, as the song list would find it.
		new DataManager( m_Main ).insertAudioData( ai );

		// as the song list does: its onCreate clears the last game, a tap sets the song
		GameData.initialize( 0 );
		GameData.setM_nBtnCount( nBtn );
		GameData.setM_cDifficulty( 'E' );
		GameData.setM_nAudioIDX( 1 );
		GameData.setM_szMusicPath( SONG );
		GameData.setM_szSelectXnt( strBase + ".xnt" );
		GameData.setM_szSelectXne( strBase + ".xne" );

		// setup runs create, start, resume and visible; the loader then works on its own thread,
		// which waitLoaded waits for.
		m_GameCtl = Robolectric.buildActivity( ActivityMainGame.class ).setup();
		m_Game = m_GameCtl.get();
	}

	/** Runs frames until the loader has finished (it keeps the loading tip up 6 s of real time). */
	void waitLoaded() throws Exception
	{
		TestSupport.waitFor( m_Game, ActivityMainGame.eROKON_PLAYER_POSITION.ePLAYERPOS_GAMEPLAY );
	}

	/** Runs frames through the count-down until play has started. */
	ZNoteReader waitPlay() throws Exception
	{
		waitLoaded();
		return TestSupport.start();
	}

	/** A touch at game coordinates (480x800), given to the activity in screen coordinates. */
	void touch( int nAction, float x, float y )
	{
		View v = m_Game.getWindow().getDecorView();
		// A window not yet laid out has width 0, so a scale of 1 is used. Example: a 720-wide
		// window gives 1.5, so lane x 240 is sent as 360.
		float fScaleX = v.getWidth() > 0 ? v.getWidth() / 480f : 1;
		float fScaleY = v.getHeight() > 0 ? v.getHeight() / 800f : 1;
		long lNow = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, which moves with the looper clock.
		MotionEvent ev = MotionEvent.obtain( lNow, lNow, nAction, x * fScaleX, y * fScaleY, 0 );
		m_Game.dispatchTouchEvent( ev );
		ev.recycle();
	}

	/** At song time fTime, a touch of the lane centred at x. */
	void touchAt( float fTime, int nAction, float x )
	{
		TestSupport.playTo( fTime );
		touch( nAction, x, LANE_Y );
	}

	/**
	 * Runs the looper to fTime, then sends down and up at the same point in the same instant.
	 */
	void tap( float fTime, float x, float y )
	{
		TestSupport.playTo( fTime );
		touch( MotionEvent.ACTION_DOWN, x, y );
		touch( MotionEvent.ACTION_UP, x, y );
	}

	/**
	 * The song runs from 0 to 3 s; the END time is what opens the result scene and what the reader
	 * reports as the sound's play time.
	 */
	static final String XNE_3S = "START 0.0\nEND 3.0\n";
	/**
	 * One note at each of 1.0, 1.5 and 2.0 s, in lanes 0, 1 and 2; a third field of 0 means no
	 * long-note end, and -1 means no key sound.
	 */
	static final String XNT_3 = "# three notes\nINFO 0.5 4 120\nTUNE 0.0\nTUNE 2.0\nNOTE 1.0 0 0 0 -1\nNOTE 1.5 1 0 0 -1\nNOTE 2.0 2 0 0 -1\n";

	@Test
	public void playsSongWithKrazyTimeJudgesTouchesAndShowsResult() throws Exception
	{
		startSong( 3, XNT_3, XNE_3S );
		waitPlay();

		// Exactly on time: KRAZY for 100 points, before krazy time starts.
		tap( 1.0f, LANE_3[0], LANE_Y );
		// above the lanes: krazy time (the song's music is playing), scores doubled
		tap( 1.2f, 240, 300 );
		// A touch above the lanes starts krazy time, so the multiplier becomes 1.
		assertEquals( 1, GameData.getM_nKrazyX() );
		// 0.1 s late: GOOD.
		tap( 1.6f, LANE_3[1], LANE_Y );
		// 0.02 s early: KRAZY.
		tap( 1.98f, LANE_3[2], LANE_Y );

		assertEquals( 2, GameData.getM_nKrazyCount() );
		assertEquals( 1, GameData.getM_nGoodCount() );
		assertEquals( 3, GameData.getM_nCombo() );
		// 100 for the first KRAZY, then under krazy time the GOOD's 50 and the KRAZY's 100 are
		// each doubled: 100 + 100 + 200 = 400.
		assertEquals( 100 + 2 * 50 + 2 * 100, GameData.getM_nScore() );

		// the song's end opens the result scene
		TestSupport.playTo( 3.2f );
		// 3.2 s is past END 3.0, and 100 ms more gives the scene change time to happen.
		TestSupport.idle( 100 );
		assertEquals( ActivityMainGame.eROKON_PLAYER_POSITION.ePLAYERPOS_GAMERESULT, m_Game.getPlayerPosition() );
		assertEquals( 0, GameData.getM_nMissCount() );
	}

	@Test
	public void missIsCountedOnceAndLateTouchesJudgeBad() throws Exception
	{
		startSong( 3, XNT_3, XNE_3S );
		waitPlay();

		// the wrong lane judges nothing
		tap( 1.0f, LANE_3[2], LANE_Y );
		// 0.15 s late: BAD
		tap( 1.65f, LANE_3[1], LANE_Y );
		// 0.2 s late: already a miss, the touch judges nothing
		tap( 2.2f, LANE_3[2], LANE_Y );
		// Stops before END 3.0, so the game is still in play when the counts are read.
		TestSupport.playTo( 2.9f );

		assertEquals( 1, GameData.getM_nBadCount() );
		assertEquals( 2, GameData.getM_nMissCount() );
		assertEquals( 0, GameData.getM_nKrazyCount() + GameData.getM_nGoodCount() );
		assertEquals( 0, GameData.getM_nCombo() );
		// The wrong-lane tap and the late tap leave the first and third notes as misses, so the
		// BAD alone scores 10, and the last miss leaves the combo at 0.
		assertEquals( 10, GameData.getM_nScore() );
	}

	@Test
	public void longNoteGivesTicksWhileHeldAndEarlyReleaseBreaksCombo() throws Exception
	{
		// Five lanes, with long notes in lane 1 from 1.0 to 2.0 s and in lane 3 from 2.4 to 2.8 s.
		startSong( 5, "INFO 0.5 4 120\nNOTE 1.0 1 2.0 0 -1\nNOTE 2.4 3 2.8 0 -1\n", XNE_3S );
		waitPlay();

		touchAt( 1.0f, MotionEvent.ACTION_DOWN, LANE_5[1] );
		TestSupport.playTo( 1.5f );
		// While the note is held, the combo rises with each tick.
		int nHeld = GameData.getM_nCombo();
		assertTrue( "combo " + nHeld, nHeld >= 3 );
		// The head is judged KRAZY for 100, and each later tick adds one point, so a combo of 5
		// gives 104.
		assertEquals( 100 + ( nHeld - 1 ), GameData.getM_nScore() );

		// released half a second before the end: MISS, combo broken, no judgement counted
		touch( MotionEvent.ACTION_UP, LANE_5[1], LANE_Y );
		assertEquals( 0, GameData.getM_nCombo() );
		assertEquals( 0, GameData.getM_nMissCount() );

		// held to the end: the combo stays
		touchAt( 2.4f, MotionEvent.ACTION_DOWN, LANE_5[3] );
		TestSupport.playTo( 2.9f );
		int nCombo = GameData.getM_nCombo();
		touch( MotionEvent.ACTION_UP, LANE_5[3], LANE_Y );
		// The second note was held past its 2.8 s end before the release, so releasing it does not
		// reset the combo.
		assertTrue( nCombo >= 3 );
		assertEquals( nCombo, GameData.getM_nCombo() );
		// The early release reset the combo between the two runs, so the maximum is the larger
		// run.
		assertEquals( Math.max( nHeld, nCombo ), GameData.getM_nMaxCombo() );
	}

	@Test
	public void randomNotePositionAddsHalfTheNoteScore() throws Exception
	{
		// the middle lane of 3 stays the middle lane, mirrored or not
		ActivityMainGame.SELECT_NOTE_POSITION = 2;
		// With position 2, only the middle lane of the three is certain, so the test can tap it
		// without knowing the choice.
		startSong( 3, "INFO 0.5 4 120\nNOTE 1.0 1 0 0 -1\n", XNE_3S );
		waitPlay();
		tap( 1.0f, LANE_3[1], LANE_Y );
		assertEquals( 1, GameData.getM_nKrazyCount() );
		// The random option adds half of the note's 100 points.
		assertEquals( 100 + 50, GameData.getM_nScore() );
	}

	@Test
	public void retryFromPauseDialogPlaysTheSongAgain() throws Exception
	{
		startSong( 3, XNT_3, XNE_3S );
		waitPlay();
		tap( 1.0f, LANE_3[0], LANE_Y );
		assertEquals( 100, GameData.getM_nScore() );

		// the pause corner
		tap( 1.1f, 450, 40 );
		// The tap at (450, 40) is in the top-right corner of 480x800; 400 ms of looper time lets
		// the pause dialog open.
		TestSupport.idle( 400 );
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue( dlg.isShowing() );
		// The negative button is the retry, which reloads the song.
		dlg.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		TestSupport.idle( 16 );

		// a fresh game with fresh notes
		ZNoteReader zr = waitPlay();
		// The retry loads the song again and runs a new count-down, so waitPlay is needed a second
		// time and the score starts at 0.
		assertEquals( 0, GameData.getM_nScore() );
		tap( 1.0f, LANE_3[0], LANE_Y );
		tap( 1.5f, LANE_3[1], LANE_Y );
		assertEquals( 2, GameData.getM_nKrazyCount() );
		assertEquals( 200, GameData.getM_nScore() );
		// The reader that started the second play is still the one GameData holds after both taps.
		assertEquals( zr, GameData.getM_ZNoteReader() );
	}

	@Test
	public void shakeListenerEndsWithTheGame() throws Exception
	{
		SensorManager sm = (SensorManager)m_Main.getSystemService( Context.SENSOR_SERVICE );
		// Adds an accelerometer to the shadow sensor manager so the game has one to register with.
		shadowOf( sm ).addSensor( ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER ) );
		// A non-zero shake value turns the shake option on for this game.
		ActivityMainGame.SELECT_SHAKE = 300;
		startSong( 3, XNT_3, XNE_3S );
		waitLoaded();
		assertTrue( shadowOf( sm ).hasListener( m_Game ) );
		// The game goes through pause, stop and destroy, and the listener must be gone by the end.
		m_GameCtl.pause().stop().destroy();
		assertFalse( shadowOf( sm ).hasListener( m_Game ) );
	}

	@Test
	public void missingNoteFileShowsLoadError() throws Exception
	{
		// The title's own dialog is kept so that the loop below can tell a new dialog from it.
		Dialog dlgTitle = ShadowDialog.getLatestDialog();
		startSong( 3, null, XNE_3S );
		// the loading dialog (a ProgressDialog) comes first, then the error
		for( int i = 0; i < 200 && ( ShadowDialog.getLatestDialog() == dlgTitle || ShadowDialog.getLatestDialog() instanceof ProgressDialog ); i++ )
		{
			// At most 200 rounds of a 25 ms sleep and a 16 ms frame, which lets the loader thread
			// fail and post its error.
			Thread.sleep( 25 );
			TestSupport.idle( 16 );
		}
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals( m_Game.getString( R.string.game_load_error_msg_1 ), shadowOf( dlg ).getMessage().toString() );

		// The positive button ends the game and starts the song list, as the next two asserts
		// check.
		dlg.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		TestSupport.idle( 100 );
		assertTrue( m_Game.isFinishing() );
		assertEquals( ActivityAudioSelect.class.getName(), shadowOf( m_Game ).getNextStartedActivity().getComponent().getClassName() );
	}

	@Test
	public void pausedAnimationResumesWithTheTimeItsElementHadLeft()
	{
		// two elements of 100 ms each
		KR_ImgAnimation ani = new KR_ImgAnimation( 2 );
		// Each frame holds one 10x10 sprite, so which sprite is visible shows which element is
		// playing.
		Sprite[] arrSpr = new Sprite[2];
		for( int i = 0; i < 2; i++ )
		{
			KR_ImgFrame frame = new KR_ImgFrame( 1 );
			frame.AddElement( 0, arrSpr[i] = new Sprite( 0, 0, 10, 10 ), 0, 0, 0, 100, 10 );
			ani.AddElement( i, frame, 100 );
		}
		ani.StartAnimation( new Scene( 1, new int[] { 2 } ), 0 );
		// 40 ms into the first element, which leaves 60 ms.
		TestSupport.idle( 40 );
		ani.Check();

		// paused for 160 ms, checked each frame
		ani.Pause();
		// Ten 16 ms frames while paused: 160 ms that must not count against the element.
		for( int i = 0; i < 10; i++ )
		{
			TestSupport.idle( 16 );
			ani.Check();
		}
		ani.Resume();
		TestSupport.idle( 50 );
		ani.Check();
		// 50 ms after resume, 10 of the 60 ms that were left remain; had the pause time counted,
		// the first element would already be gone.
		assertTrue( arrSpr[0].isVisible() );
		TestSupport.idle( 20 );
		ani.Check();
		// 70 ms after resume, past the 60 ms that were left, the second element shows and the
		// first is hidden.
		assertTrue( !arrSpr[0].isVisible() && arrSpr[1].isVisible() );
	}

	/** Reads a chart with the note position and long note options, as the loader does. */
	ZNoteReader read( int nPosition, String strXnt, String strXne ) throws Exception
	{
		// Writes the chart to r.xnt and r.xne, sets five buttons and the note position, then reads
		// with both options passed as true.
		File fDir = m_Main.getDir( SONG, Context.MODE_PRIVATE );
		SongFixture.writeFile( new File( fDir, "r.xnt" ), strXnt );
		SongFixture.writeFile( new File( fDir, "r.xne" ), strXne );
		GameData.setM_nBtnCount( 5 );
		ActivityMainGame.SELECT_NOTE_POSITION = nPosition;
		ZNoteReader zr = new ZNoteReader();
		// 0 means both files were read without error.
		assertEquals( 0, zr.ReadNote( new File( fDir, "r.xnt" ).getPath(), new File( fDir, "r.xne" ).getPath(), true, true ) );
		return zr;
	}

	@Test
	public void readerSortsNotesAndAppliesMirrorRandomAndLongNoteOptions() throws Exception
	{
		// two notes per bar (2 s), lanes 0 and 1, written last bar first; one long note
		StringBuilder sb = new StringBuilder( "INFO 0.5 4 120\n" );
		// Each bar has a note in lane 0 at time 2 * nBar and one in lane 1 at 2 * nBar + 1,
		// written from bar 99 down to 0. Only bar 0's lane-0 note has a long-note field, 0.5.
		for( int nBar = 99; nBar >= 0; nBar-- )
			sb.append( "NOTE " ).append( nBar * 2 + 1 ).append( " 1 0 0 -1\nNOTE " ).append( nBar * 2 ).append( " 0 " ).append( nBar == 0 ? "0.5" : "0" ).append( " 0 -1\n" );
		String strXnt = sb.toString();

		// Position 1 mirrors five lanes, so lane 0 becomes key 4 and lane 1 becomes key 3.
		ZNoteReader zr = read( 1, strXnt, XNE_3S );
		assertEquals( 3.0f, zr.getM_vSound( true ).fPlayTime, 0 );
		assertEquals( 0.5f, zr.getNoteData_Note().fDataTime, 0 );
		// Popping after each check walks the queue in time order 0, 1, ... 199, even though the
		// chart was written in reverse; even times are lane 0, read as key 4.
		for( int i = 0; i < 200; i++, zr.popNoteData_Note() )
		{
			assertEquals( i, zr.getNoteData_Note().fPlayTime, 0 );
			assertEquals( 4 - i % 2, zr.getNoteData_Note().iKey );
		}

		// random: each bar is all normal or all mirrored, and both kinds occur
		zr = read( 2, strXnt, XNE_3S );
		int nMirrorBars = 0;
		for( int nBar = 0; nBar < 100; nBar++ )
		{
			// The two calls give one bar's pair of notes, which the assert below checks as either
			// both normal or both mirrored.
			ZNoteReader.NoteData nd0 = zr.getNoteData_Note( 1000 );
			ZNoteReader.NoteData nd1 = zr.getNoteData_Note( 1000 );
			assertTrue( nd0.iKey == 0 && nd1.iKey == 1 || nd0.iKey == 4 && nd1.iKey == 3 );
			nMirrorBars += nd0.iKey == 4 ? 1 : 0;
		}
		// Across 100 bars, random must choose each kind at least once.
		assertTrue( nMirrorBars > 0 && nMirrorBars < 100 );

		// With long notes switched off, the long note at time 0 comes back with fDataTime 0.
		DataSaveFile.getInstance().getOptionData().m_bLongNote = false;
		assertEquals( 0, read( 0, strXnt, XNE_3S ).getNoteData_Note().fDataTime, 0 );
		DataSaveFile.getInstance().getOptionData().m_bLongNote = true;
	}

	@Test
	public void readerReportsWhichFileFailed() throws Exception
	{
		File fDir = m_Main.getDir( SONG, Context.MODE_PRIVATE );
		String strXnt = new File( fDir, "e.xnt" ).getPath(), strXne = new File( fDir, "e.xne" ).getPath();
		GameData.setM_nBtnCount( 3 );
		ZNoteReader zr = new ZNoteReader();

		// a lane past the buttons
		SongFixture.writeFile( new File( strXnt ), "INFO 0.5 4 120\nNOTE 1.0 3 0 0 -1\n" );
		SongFixture.writeFile( new File( strXne ), XNE_3S );
		// 100 reports a fault in the note file: lane 3 does not exist with three buttons, whose
		// lanes are 0 to 2.
		assertEquals( 100, zr.ReadNote( strXnt, strXne, true, true ) );

		// a key sound file that is not there, then no END
		SongFixture.writeFile( new File( strXnt ), "INFO 0.5 4 120\nNOTE 1.0 2 0 0 7\n" );
		SongFixture.writeFile( new File( strXne ), "SOUND 7 kick.ogg\n" + XNE_3S );
		// 110 reports a fault in the .xne file; here kick.ogg, named by SOUND 7 and used by the
		// note's key sound, is missing.
		assertEquals( 110, zr.ReadNote( strXnt, strXne, true, true ) );
		SongFixture.writeFile( new File( fDir, "kick.ogg" ), "ogg" );
		// With kick.ogg present, the same pair reads without error.
		assertEquals( 0, zr.ReadNote( strXnt, strXne, true, true ) );
		SongFixture.writeFile( new File( strXne ), "START 0.0\n" );
		// An .xne file without an END line also gives 110.
		assertEquals( 110, zr.ReadNote( strXnt, strXne, true, true ) );
		// A failed read leaves the reader not ready, even after the earlier successful read.
		assertTrue( !zr.getReady() );
	}
}
