/*
 * Plays charts in landscape through LandscapeGame and checks three things: judgements made through
 * the lane hit maps, how krazy time changes a note's tile and its launch, and where a store
 * chart's first note sits on the goal line. Native graphics mode is needed because the hit maps
 * are decoded pixel by pixel. Each test loads a chart, runs the count-down with TestSupport.start,
 * and then taps at song times.
 */
package kr.co.zenrora.landscape;

import static kr.co.zenrora.landscape.LandscapeGame.LANE_3;
import static kr.co.zenrora.landscape.LandscapeGame.LANE_5;
import static kr.co.zenrora.landscape.LandscapeGame.LANE_Y;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.stickycoding.rokon.RokonActivity;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.scene.SceneHorizontal;
import kr.co.zenrora.vo.GameData;

import krserver.StoreService;

import ndk.NoteReader.ZNoteReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Songs played in landscape, touches judged through the lane hit maps (decoded pixel by pixel). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapePlayTest
{
	ActivityMain		m_Main;
	ActivityMainGame	m_Game;

	@Before
	public void setUp() throws Exception
	{
		m_Main = TestSupport.startTitle().get();
	}

	/**
	 * Runs the looper to song time fTime, then taps at game coordinates (x, y).
	 */
	void tap( float fTime, float x, float y )
	{
		TestSupport.playTo( fTime );
		LandscapeGame.tap( m_Game, x, y );
	}

	@Test
	public void fiveKeySongIsJudgedInTheHitMapLanesAndEndsOnTheResultScreen() throws Exception
	{
		m_Game = LandscapeGame.load( m_Main, 5, "INFO 0.5 4 120\nTUNE 0.0\nNOTE 1.0 0 0 0 -1\nNOTE 1.3 1 0 0 -1\nNOTE 1.6 2 0 0 -1\nNOTE 1.9 3 0 0 -1\nNOTE 2.2 4 0 0 -1\n" );
		TestSupport.start();

		// a neighbouring lane judges nothing, then each lane its own note
		tap( 1.0f, LANE_5[1], LANE_Y );
		tap( 1.02f, LANE_5[0], LANE_Y );
		tap( 1.3f, LANE_5[1], LANE_Y );
		// y 330 and the later 470 lie near the top and the bottom of the hit maps' 160-pixel band
		// from y 320 to 480, so the whole band counts.
		tap( 1.6f, LANE_5[2], 330 );
		// 0.1 s late: GOOD
		tap( 2.0f, LANE_5[3], 470 );
		// The last lane, exactly on time.
		tap( 2.2f, LANE_5[4], LANE_Y );

		assertEquals( 4, GameData.getM_nKrazyCount() );
		assertEquals( 1, GameData.getM_nGoodCount() );
		assertEquals( 5, GameData.getM_nMaxCombo() );
		// Four KRAZY at 100 and one GOOD at 50 make 450; with no note missed, the combo reaches 5.
		assertEquals( 4 * 100 + 50, GameData.getM_nScore() );

		// the song's end opens the result screen, in portrait
		TestSupport.playTo( 3.2f );
		TestSupport.waitFor( m_Game, ActivityMainGame.eROKON_PLAYER_POSITION.ePLAYERPOS_GAMERESULT );
		// A game width of 480 shows that the result screen is back in portrait.
		assertEquals( 480f, RokonActivity.getGameWidth(), 0 );
	}

	@Test
	public void threeKeyKrazyTimeRetilesNotesInTheirOwnColumn() throws Exception
	{
		m_Game = LandscapeGame.load( m_Main, 3, "INFO 0.5 4 120\nNOTE 2.0 0 0 0 -1\n" );
		// The first note is taken before play starts, so the test keeps hold of its sprite.
		ZNoteReader.NoteData nd = GameData.getM_ZNoteReader().getNoteData_Note();
		TestSupport.start();
		TestSupport.idle( 50 );
		// lane 0 of 3 keys is column 1 of the skin, the row is the krazy multiplier
		assertEquals( 1, nd.sprNote.getTextureTile() );

		// a touch above the goal line starts krazy time: the note on screen takes row 1
		tap( 0.5f, 400, 200 );
		assertEquals( 1, GameData.getM_nKrazyX() );
		// Rows hold five tiles, so krazy row 1 and column 1 give tile 5 + 1.
		assertEquals( 5 + 1, nd.sprNote.getTextureTile() );

		tap( 2.0f, LANE_3[0], LANE_Y );
		assertEquals( 1, GameData.getM_nKrazyCount() );
		// KRAZY's 100 points are doubled by krazy time.
		assertEquals( 200, GameData.getM_nScore() );
	}

	@Test
	public void krazyTimeNoteIsJudgedBeforeItsDelayedLaunch() throws Exception
	{
		// 165 ms of travel; at krazy x2 the note waits a quarter of it before it moves
		m_Game = LandscapeGame.load( m_Main, 3, "INFO 0.11 1 120\nNOTE 3.0 0 0 0 -1\n", 4 );
		ZNoteReader.NoteData nd = GameData.getM_ZNoteReader().getNoteData_Note();
		TestSupport.start();
		// Two touches above the goal line raise the krazy multiplier to 2.
		tap( 0.5f, 400, 200 );
		tap( 2.1f, 400, 200 );
		assertEquals( 2, GameData.getM_nKrazyX() );

		// 0.14 s early: BAD, and the note never sets off
		tap( 2.86f, LANE_3[0], LANE_Y );
		// A BAD still counts toward the combo, which is now 1.
		assertEquals( 1, GameData.getM_nBadCount() );
		assertEquals( 1, GameData.getM_nCombo() );
		TestSupport.playTo( 3.5f );
		// The sprite was never created, and the judged note is not later counted as a miss.
		assertEquals( null, nd.sprNote );
		assertEquals( 0, GameData.getM_nMissCount() );
	}

	@Test
	public void storeChartsFirstNoteReachesTheGoalLineAtItsOwnTime() throws Exception
	{
		// The store's chart for five keys, in a song 12 s long.
		m_Game = LandscapeGame.load( m_Main, 5, StoreService.Chart( 5, 0 ), 12 );
		ZNoteReader.NoteData nd = GameData.getM_ZNoteReader().getNoteData_Note();
		TestSupport.start();

		// still on its way 0.2 s before, on the goal line at its time
		TestSupport.playTo( nd.fPlayTime - 0.2f );
		// The sprite's y 0.2 s before the note's time is read here and compared with the goal
		// position below.
		float fEarlyY = nd.sprNote.getY();
		TestSupport.playTo( nd.fPlayTime );
		// The goal y is the line minus half the sprite height, which puts the sprite's centre on
		// the line.
		float fGoalY = SceneHorizontal.GOAL_LINE_POS_Y - nd.sprNote.getHeight() / 2;
		assertTrue( fEarlyY < fGoalY - 10 );
		// Within 2 pixels of the goal at the note's own time.
		assertEquals( fGoalY, nd.sprNote.getY(), 2 );
	}
}
