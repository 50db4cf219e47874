/*
 * Plays a three-note chart in landscape through the real game activity, then checks the result
 * screen, the record that DataSaveFile stores, and the two result buttons. play() moves the clock
 * with TestSupport and taps each note on time. number() uses reflection to read the digits drawn
 * on one layer of the result scene, which the tests compare with the expected combo, rates and
 * previous high score. The stored record is read back through DataSaveFile, once after a reload,
 * to prove that the files were written.
 */
package kr.co.zenrora.result;

import static kr.co.zenrora.landscape.LandscapeGame.LANE_3;
import static kr.co.zenrora.landscape.LandscapeGame.LANE_Y;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.stickycoding.rokon.RokonActivity;
import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;

import java.lang.reflect.Field;
import java.util.List;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.activity.ActivityAudioSelect;
import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.activity.R;
import kr.co.zenrora.landscape.LandscapeGame;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.GameData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The result screen after a song played in landscape: its figures (KR_Display digits from imgres
 * result_number, sprites named NUMBER_<digit>), the record DataSaveFile.setAudioResult keeps in
 * its files, Retry and Play More. Buttons: RETRY at (30..210, 710..770), PLAY MORE at
 * (270..450, 710..770) of the 480x800 screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultTest
{
	/**
	 * Three NOTE lines at 1.0, 1.5 and 2.0, the same times at which play() taps.
	 */
	static final String	CHART = "INFO 0.5 4 120\nNOTE 1.0 0 0 0 -1\nNOTE 1.5 1 0 0 -1\nNOTE 2.0 2 0 0 -1\n";

	ActivityMain		m_Main;
	/**
	 * Set by each test from LandscapeGame.load; play() and number() both use it.
	 */
	ActivityMainGame	m_Game;

	@Before
	public void setUp() throws Exception
	{
		m_Main = TestSupport.startTitle().get();
	}

	/** Plays the chart from its start, hitting the first nHits notes on time, up to the end of the result screen's count-up. */
	void play( int nHits ) throws Exception
	{
		TestSupport.start();
		for( int i = 0; i < nHits; i++ )
		{
			// Note i is due at 1.0 + 0.5 * i, so the clock moves there and lane LANE_3[i] is
			// tapped.
			TestSupport.playTo( 1.0f + i * 0.5f );
			LandscapeGame.tap( m_Game, LANE_3[i], LANE_Y );
		}
		// 3.2 is past the last note at 2.0, so the song ends and the game moves to the result
		// position.
		TestSupport.playTo( 3.2f );
		TestSupport.waitFor( m_Game, ActivityMainGame.eROKON_PLAYER_POSITION.ePLAYERPOS_GAMERESULT );
		// 8000 ms lets the result figures finish counting up before any digit is read.
		TestSupport.idle( 8000 );
		// Confirms the game area is 480 wide, the width the button coordinates assume.
		assertEquals( 480f, RokonActivity.getGameWidth(), 0 );
	}

	/** The number KR_Display drew on a layer of the result scene. */
	String number( int nLayer ) throws Exception
	{
		// The result scene and its layer list are private, so reflection reaches them.
		Field f = ActivityMainGame.class.getDeclaredField( "m_SceneResult" );
		f.setAccessible( true );
		Field fLayer = Scene.class.getDeclaredField( "m_listLayer" );
		fLayer.setAccessible( true );
		StringBuilder sb = new StringBuilder();
		// Only sprites whose names start with NUMBER_ count; substring(7) drops that prefix and
		// the digits join in layer order, so NUMBER_6 then NUMBER_7 give 67, and a layer with none
		// gives an empty string.
		for( Sprite spr : ( (List<List<Sprite>>)fLayer.get( f.get( m_Game ) ) ).get( nLayer ) )
			if( spr.getName() != null && spr.getName().startsWith( "NUMBER_" ) )
				sb.append( spr.getName().substring( 7 ) );
		return sb.toString();
	}

	@Test
	public void resultShowsTheGameStoresTheRecordAndTheSongListShowsIt() throws Exception
	{
		m_Game = LandscapeGame.load( m_Main, 3, CHART );
		// Two of the three notes are hit.
		play( 2 );

		// max combo, KRAZY / GOOD / BAD / MISS %, the previous high score
		assertEquals( "2", number( 1 ) );
		// 2 of 3 notes KRAZY is 67%, the missed note is 33%, and the previous high score is 0 on a
		// first play.
		assertEquals( "67", number( 2 ) );
		assertEquals( "0", number( 3 ) );
		assertEquals( "0", number( 4 ) );
		assertEquals( "33", number( 5 ) );
		assertEquals( "0", number( 7 ) );

		// kr_audio_result.dat and kr_history.dat, read back
		TestSupport.renewDataSaveFile();
		DataSaveFile.CAudioResult ar = DataSaveFile.getInstance().getAudioResult( 1 );
		// Slot [0][0] is the one this play fills: 200 for two hits, max combo 2 and one miss.
		assertEquals( 200, ar.m_nHighScore[0][0] );
		assertEquals( 2, ar.m_nMaxCombo[0][0] );
		assertEquals( 1, ar.m_nMiss[0][0] );
		// KrazyRate 3 is what the song list later shows as a rating of 3.
		assertEquals( 3, ar.m_nKrazyRate[0][0] );
		assertEquals( 1, DataSaveFile.getInstance().getHistory().m_lPlayCount[0][0] );

		// Play More: the song list, with the record
		LandscapeGame.tap( m_Game, 360, 740 );
		TestSupport.idle( 100 );
		// The tap at (360, 740) falls inside PLAY MORE; the started intent is then built into the
		// song list.
		Intent intent = shadowOf( m_Game ).getNextStartedActivity();
		assertEquals( ActivityAudioSelect.class.getName(), intent.getComponent().getClassName() );
		ActivityAudioSelect list = Robolectric.buildActivity( ActivityAudioSelect.class, intent ).setup().get();
		ListView lv = (ListView)list.findViewById( R.id.audioselect_list );
		View row = lv.getAdapter().getView( 0, null, lv );
		// The row shows the record just stored.
		assertTrue( ( (TextView)row.findViewById( R.id.audioselect_tv_highscore ) ).getText().toString().startsWith( "Score[ 200 ]    Combo[ 2 ]" ) );
		assertEquals( 3f, ( (RatingBar)row.findViewById( R.id.audioselect_ratebar ) ).getRating(), 0 );
	}

	@Test
	public void retryWithALowerScoreKeepsTheHighScoreAndStars() throws Exception
	{
		m_Game = LandscapeGame.load( m_Main, 3, CHART );
		play( 3 );
		// All three notes hit gives 300.
		assertEquals( 300, GameData.getM_nScore() );

		// Retry: the same song again, in landscape
		LandscapeGame.tap( m_Game, 120, 740 );
		// The tap at (120, 740) falls inside RETRY; the same song must return to play.
		TestSupport.waitFor( m_Game, ActivityMainGame.eROKON_PLAYER_POSITION.ePLAYERPOS_GAMEPLAY );
		assertTrue( m_Game.isForceLandscape() );
		play( 1 );
		// A one-hit retry shows combo 1, with the earlier 300 as the previous high score.
		assertEquals( "1", number( 1 ) );
		assertEquals( "300", number( 7 ) );

		DataSaveFile.CAudioResult ar = DataSaveFile.getInstance().getAudioResult( 1 );
		// The weaker run does not lower the record, so high score 300, max combo 3 and KrazyRate 5
		// remain, while play count becomes 2 and total KRAZY becomes 3 + 1 = 4.
		assertEquals( 300, ar.m_nHighScore[0][0] );
		assertEquals( 3, ar.m_nMaxCombo[0][0] );
		assertEquals( 5, ar.m_nKrazyRate[0][0] );
		assertEquals( 2, ar.m_nPlayCount[0][0] );
		assertEquals( 4, DataSaveFile.getInstance().getHistory().m_lTotalKrazy[0][0] );
	}
}
