/*
 * Builds a landscape game the way a player reaches it. It stores song 1 with its chart files and
 * sets the saved button count, easy level and horizontal orientation. It then opens the song list,
 * clicks its first row, starts ActivityMainGame with the intent the list sent, and waits until
 * play. tap scales game coordinates by the current Rokon game size, which lets the same helper
 * work in 800x480 play and in the screens that follow.
 */
package kr.co.zenrora.landscape;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.stickycoding.rokon.RokonActivity;

import java.io.File;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.activity.ActivityAudioSelect;
import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.activity.R;
import kr.co.zenrora.songs.SongFixture;
import kr.co.zenrora.util.DataSaveFile;


import org.robolectric.Robolectric;

/**
 * A downloaded song played in landscape (800x480) from the song list, as a player starts it
 * (shared by the landscape and result tests). The lane hit maps check_3key.png / check_5key.png
 * are 800x160 at the screen bottom, split between the note columns (400 + NoteHorizontal's
 * NOTE_3KEY_POS / NOTE_5KEY_POS); the goal line is at y 400.
 */
public class LandscapeGame
{
	/**
	 * Name of the app directory and the base of the chart file names.
	 */
	public static final String	SONG = "landsong";
	public static final float	LANE_Y = 440;
	/**
	 * Lane centres are spread around the screen centre x 400, matching the note columns in the
	 * class comment.
	 */
	public static final float[]	LANE_3 = { 205, 400, 595 };
	public static final float[]	LANE_5 = { 165, 281, 400, 519, 635 };

	/** Song 1 with this chart for nBtn keys (easy, 3 s long), chosen in the song list in landscape; returns the game once loaded. */
	public static ActivityMainGame load( ActivityMain main, int nBtn, String strXnt ) throws Exception
	{
		// A song 3 s long.
		return load( main, nBtn, strXnt, 3 );
	}

	/** The same, for a song nEnd seconds long. */
	public static ActivityMainGame load( ActivityMain main, int nBtn, String strXnt, int nEnd ) throws Exception
	{
		SongFixture.addSong( main, 1, "Land Song", SONG );
		File fDir = main.getDir( SONG, Context.MODE_PRIVATE );
		// Files are named after the key count and E for easy, for example landsong_5E.xnt.
		SongFixture.writeFile( new File( fDir, SONG + "_" + nBtn + "E.xnt" ), strXnt );
		SongFixture.writeFile( new File( fDir, SONG + "_" + nBtn + "E.xne" ), "START 0.0\nEND " + nEnd + ".0\n" );
		DataSaveFile.GameProperties gp = DataSaveFile.getInstance().getGameProperties();
		// The saved properties hold ordinals, so each enum is stored as its ordinal.
		gp.m_nButtonType = ( nBtn == 3 ? DataSaveFile.eBUTTON_TYPE.BUTTON_3 : DataSaveFile.eBUTTON_TYPE.BUTTON_5 ).ordinal();
		gp.m_nLevelType = DataSaveFile.eLEVEL_TYPE.LEVEL_EASY.ordinal();
		// Horizontal orientation is what makes the game force landscape, which is asserted once it
		// has loaded.
		gp.m_nOrientationType = DataSaveFile.eORIENTATION_TYPE.BUTTON_HORIZONTAL.ordinal();

		ActivityAudioSelect list = Robolectric.buildActivity( ActivityAudioSelect.class ).setup().get();
		ListView lv = (ListView)list.findViewById( R.id.audioselect_list );
		// Clicks row 0 with a freshly built row view, as a touch on the song would; the list then
		// starts the game.
		lv.performItemClick( lv.getAdapter().getView( 0, null, lv ), 0, 0 );
		// The game is built from the intent the list started, so it receives whatever extras the
		// list puts there.
		ActivityMainGame game = Robolectric.buildActivity( ActivityMainGame.class, shadowOf( list ).getNextStartedActivity() ).setup().get();
		TestSupport.waitFor( game, ActivityMainGame.eROKON_PLAYER_POSITION.ePLAYERPOS_GAMEPLAY );
		assertTrue( game.isForceLandscape() );
		return game;
	}

	/** A tap at game coordinates of the current game size, given to the activity in screen coordinates. */
	public static void tap( ActivityMainGame game, float x, float y )
	{
		View v = game.getWindow().getDecorView();
		// Example: a decor view 1600 wide with a game width of 800 gives a scale of 2.
		float fScaleX = v.getWidth() > 0 ? v.getWidth() / RokonActivity.getGameWidth() : 1;
		float fScaleY = v.getHeight() > 0 ? v.getHeight() / RokonActivity.getGameHeight() : 1;
		for( int nAction : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP } )
		{
			// Down and up are sent at the same point and with the same event time, so the game
			// sees a single tap.
			MotionEvent ev = MotionEvent.obtain( 0, SystemClock.uptimeMillis(), nAction, x * fScaleX, y * fScaleY, 0 );
			game.dispatchTouchEvent( ev );
			ev.recycle();
		}
	}
}
