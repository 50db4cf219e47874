/*
 * Shared helpers that start the title activity with fresh saved data, start the local game server,
 * and advance Robolectric's paused main looper in steps of simulated time. The waiting helpers mix
 * looper time with real sleeps so that background threads, such as the loader or server replies,
 * can make progress and post back. Each waiting helper gives up after a fixed number of rounds and
 * then asserts, so a stuck state fails instead of hanging. playTo turns song seconds into a looper
 * target, using the note reader's play tick and the saved audio sync.
 */
package kr.co.zenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.GameData;
import ndk.NoteReader.ZNoteReader;
import krserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the title screen as the launcher does. DataSaveFile is a static singleton that reads
 * its files once, through the first ActivityMain; each test gets its own files, so the singleton
 * is built again for the test's ActivityMain.
 */
public final class TestSupport
{
	public static ActivityController<ActivityMain> startTitle() throws Exception
	{
		// Robolectric's MediaPlayer plays any file as one minute of sound.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// DataSaveFile is replaced between create and start, so the instance used from start
		// onwards is built for this ActivityMain and not left over from an earlier test.
		ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).create();
		renewDataSaveFile();
		return c.start().resume().visible();
	}

	public static void renewDataSaveFile() throws Exception
	{
		// A new instance comes from the private no-argument constructor and is written into the
		// static field _Instance, replacing whatever an earlier test left there.
		Constructor<DataSaveFile> k = DataSaveFile.class.getDeclaredConstructor();
		k.setAccessible(true);
		Field f = DataSaveFile.class.getDeclaredField("_Instance");
		f.setAccessible(true);
		f.set(null, k.newInstance());
	}

	/** Starts the game server stand-in where the client looks for it. */
	public static GameServer startServer() throws Exception
	{
		// This static field is set before the server starts, so clients built afterwards connect
		// over loopback; the two numbers are the ports given to GameServer.
		ActivityMain.KR_SERVER_IP = "127.0.0.1";
		GameServer server = new GameServer(36006, 36080);
		server.start();
		return server;
	}

	/** Runs the main looper until the condition holds (other threads post their answers there). */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// At most 500 rounds of 20 ms looper time plus a 20 ms sleep, about 10 s of real time; the
		// final assert then reports a condition that never held.
		for (int i = 0; i < 500 && !condition.call(); i++)
		{
			idle(20);
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** Runs frames (and lets the loader thread work) until the game is at ePos. */
	public static void waitFor( ActivityMainGame game, ActivityMainGame.eROKON_PLAYER_POSITION ePos ) throws Exception
	{
		// At most 1200 rounds of a 25 ms sleep and one 16 ms frame; the sleep gives the loader
		// thread time between frames.
		for( int i = 0; i < 1200 && game.getPlayerPosition() != ePos; i++ )
		{
			Thread.sleep( 25 );
			TestSupport.idle( 16 );
		}
		assertEquals( ePos, game.getPlayerPosition() );
	}

	/** Runs frames through the count-down until play has started. */
	public static ZNoteReader start()
	{
		ZNoteReader zr = GameData.getM_ZNoteReader();
		// m_lPlayTick stays 0 until play begins; at most 1000 frames of 16 ms, which is 16 s of
		// looper time.
		for( int i = 0; i < 1000 && zr.m_lPlayTick == 0; i++ )
			TestSupport.idle( 16 );
		assertTrue( zr.m_lPlayTick != 0 );
		return zr;
	}

	/** Runs frames up to song time fTime (s). */
	public static void playTo( float fTime )
	{
		// Example: a play tick of 10000, fTime 1.5 and an audio sync of 0 give a target of 11500,
		// so with uptime at 11200 the looper runs 300 ms. A target already passed runs nothing,
		// because of the max.
		long lTarget = GameData.getM_ZNoteReader().m_lPlayTick + (long)( fTime * 1000 ) - DataSaveFile.getInstance().getOptionData().m_nAudioSync;
		TestSupport.idle( Math.max( 0, lTarget - SystemClock.uptimeMillis() ) );
	}

	/** Runs the main looper's work for the given time (animations, posted messages). */
	public static void idle(long lMillis)
	{
		// idleFor moves the paused looper's clock forward and runs everything due within that
		// time, so SystemClock.uptimeMillis advances with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMillis));
	}
}
