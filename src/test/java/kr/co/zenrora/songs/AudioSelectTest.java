/*
 * Robolectric tests of the song list screen, using songs that SongFixture writes to disk and
 * registers in DataManager, with results placed in the DataSaveFile singleton. Each test starts
 * the title activity first and uses it as the Context for the fixture. It then builds
 * ActivityAudioSelect and reads its rows straight from the list adapter. The tests check how rows
 * are shown and that play options are saved to ActivityMainGame and the save file and read back on
 * the next start. They also check that tapping a row fills GameData before the game starts, that a
 * long press deletes a song, and that an empty library leads to the store.
 */
package kr.co.zenrora.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.activity.ActivityAudioSelect;
import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.activity.ActivityStoreTab;
import kr.co.zenrora.activity.R;
import kr.co.zenrora.util.DataManager;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.AudioInfo;
import kr.co.zenrora.vo.GameData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioSelectTest
{
	/**
	 * Title activity that every test starts; it is only used as the Context handed to
	 * SongFixture.addSong.
	 */
	ActivityMain m_Main;
	
	@Before
	public void setUp() throws Exception
	{
		m_Main = TestSupport.startTitle().get();
	}
	
	/**
	 * setup() runs create, start and resume, so the list, its rows and any dialog shown on opening
	 * already exist when this returns.
	 */
	ActivityAudioSelect openSongList()
	{
		return Robolectric.buildActivity(ActivityAudioSelect.class).setup().get();
	}
	
	/**
	 * Builds a fresh row from the adapter with no view to reuse, so it always reflects the data as
	 * it is now, even after options change, rather than a laid-out child.
	 */
	View row(ActivityAudioSelect act, int nPos)
	{
		ListView list = (ListView)act.findViewById(R.id.audioselect_list);
		return list.getAdapter().getView(nPos, null, list);
	}
	
	String text(View v, int nID)
	{
		return ((TextView)v.findViewById(nID)).getText().toString();
	}
	
	/**
	 * Clicks happen in the order given, which matters where a later choice depends on an earlier
	 * one.
	 */
	void click(View root, int... nIDs)
	{
		for (int nID : nIDs)
			root.findViewById(nID).performClick();
	}
	
	@Test
	public void listsSongsAndSavesPlayOptions() throws Exception
	{
		// Song 2 is added before song 1, yet row 0 turns out to be the second song added, so the
		// list is not in insertion order.
		SongFixture.addSong(m_Main, 2, "Beta", "beta");
		SongFixture.addSong(m_Main, 1, "Rock'n Roll", "rock");
		DataSaveFile.CAudioResult ar = DataSaveFile.getInstance().new CAudioResult();
		// The row shows this score only after 5 keys and hard are chosen, so [1][2] is the slot
		// read for that pair; with the default choice the same entry shows 0.
		ar.m_nHighScore[1][2] = 98765;
		ar.m_nKrazyRate[1][2] = 4;
		DataSaveFile.getInstance().getAudioResultAll().put(1, ar);
		
		ActivityAudioSelect act = openSongList();
		ListView list = (ListView)act.findViewById(R.id.audioselect_list);
		// The adapter count includes footer views, so they are subtracted to get the number of
		// songs.
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		View v = row(act, 0);
		assertEquals("Rock'n Roll", text(v, R.id.audioselect_tv_name));
		// The fixture's 125 seconds split into 2 minutes and 5 seconds; the seconds are padded to
		// two digits after leading spaces.
		assertEquals("   2min 05sec", text(v, R.id.audioselect_tv_playtime));
		// The cover is the fixture's 8x8 PNG, decoded into a bitmap.
		assertTrue(((ImageView)v.findViewById(R.id.audioselect_img_audio)).getDrawable() instanceof BitmapDrawable);
		assertTrue(text(v, R.id.audioselect_tv_highscore).startsWith("Score[ 0 ]"));
		// Song 2 has no result entry at all, which shows "No Play" instead of a zero score.
		assertEquals("No Play", text(row(act, 1), R.id.audioselect_tv_highscore));
		
		// options: 5 keys, hard, x3.0, horizontal, fade in, mirror, arcade, shake on
		act.findViewById(R.id.sel_background).performClick();
		// The options dialog opened by the background button is the latest dialog; its decor view
		// holds all the option buttons.
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		View gp = dlg.getWindow().getDecorView();
		click(gp, R.id.gp_5key, R.id.gp_hard, R.id.gp_speed_30, R.id.gp_horizontal, R.id.gp_fadein, R.id.gp_note_mirror, R.id.gp_arcade);
		// The visible marker shows which choice is selected: key2 after 5 keys, while key1 is
		// hidden.
		assertEquals(View.VISIBLE, gp.findViewById(R.id.gp_sel_key2).getVisibility());
		assertEquals(View.INVISIBLE, gp.findViewById(R.id.gp_sel_key1).getVisibility());
		// shake: on by default; off, on again at 300, then dragged below the floor of 100
		SeekBar sb = (SeekBar)gp.findViewById(R.id.gp_shake_sb);
		// Shake starts on: the first press turns it off (seek bar disabled, value 0), and the
		// second turns it back on at 300.
		click(gp, R.id.gp_shake_btn);
		assertFalse(sb.isEnabled());
		assertEquals("(0)", text(gp, R.id.gp_shake_tv_value));
		click(gp, R.id.gp_shake_btn);
		assertEquals(300, sb.getProgress());
		// setProgress alone does not apply the floor; calling the listener's stop-tracking by hand
		// behaves like the end of a drag, which raises 95 to the minimum of 100.
		sb.setProgress(95);
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
		assertEquals(100, sb.getProgress());
		click(gp, R.id.gp_back);
		assertFalse(dlg.isShowing());
		// getCreatedFromResId shows which drawable the button's background was loaded from,
		// confirming that the screen's buttons follow the dialog's choices.
		assertEquals(R.drawable.as_select_key_5, shadowOf(act.findViewById(R.id.sel_key).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.as_select_level_hard, shadowOf(act.findViewById(R.id.sel_level).getBackground()).getCreatedFromResId());
		// The x3.0 speed choice is stored as 4.
		assertEquals(4, ActivityMainGame.SELECT_NOTE_SPEED);
		assertTrue(ActivityMainGame.SELECT_ARCADE);
		assertEquals(100, ActivityMainGame.SELECT_SHAKE);
		// Rebuilt after the options change, the row now reads the 5-key, hard slot set up at the
		// start.
		v = row(act, 0);
		assertTrue(text(v, R.id.audioselect_tv_highscore).startsWith("Score[ 98765 ]"));
		assertEquals(4.0f, ((RatingBar)v.findViewById(R.id.audioselect_ratebar)).getRating(), 0.0f);
		
		// read back on the next start
		act.finish();
		// Finishing the screen and renewing the save data checks that the options come back on a
		// fresh screen and are not just left in memory.
		TestSupport.renewDataSaveFile();
		act = openSongList();
		assertEquals(R.drawable.as_select_horizontal, shadowOf(act.findViewById(R.id.sel_orientation).getBackground()).getCreatedFromResId());
		act.findViewById(R.id.sel_background).performClick();
		gp = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// One selection marker for each option chosen in the first dialog: arcade, 5 keys, hard,
		// x3.0, horizontal, fade in and mirror.
		for (int nID : new int[] { R.id.gp_sel_mode2, R.id.gp_sel_key2, R.id.gp_sel_level3, R.id.gp_sel_speed5, R.id.gp_sel_orientation2, R.id.gp_sel_fade3, R.id.gp_sel_note2 })
			assertEquals(View.VISIBLE, gp.findViewById(nID).getVisibility());
		click(gp, R.id.gp_back);
		
		// tapping a song starts the game with its notes for 5 keys, hard
		list = (ListView)act.findViewById(R.id.audioselect_list);
		// Position 0 is Rock'n Roll, song 1, stored under the file name "rock".
		list.performItemClick(row(act, 0), 0, 0);
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(ActivityMainGame.class.getName(), intent.getComponent().getClassName());
		File dir = act.getDir("rock", Context.MODE_PRIVATE);
		assertEquals(1, GameData.getM_nAudioIDX());
		// The note file is the file name, then "_", then the key count and level letter, so 5 keys
		// and hard give rock_5H.xnt in the song's directory.
		assertEquals(new File(dir, "rock_5H.xnt").getPath(), GameData.getM_szSelectXnt());
		// The matching .xne path is also set and points to a file the fixture wrote.
		assertTrue(new File(GameData.getM_szSelectXne()).exists());
	}
	
	@Test
	public void deletingSongRemovesFilesRowAndPurchase() throws Exception
	{
		AudioInfo ai = SongFixture.addSong(m_Main, 7, "Gone", "gone");
		SongFixture.addSong(m_Main, 8, "Kept", "kept");
		// Purchase entry 70 is recorded alongside song 7; deleting the song must clear it.
		DataSaveFile.getInstance().setPurchaseList(70, 7);
		ActivityAudioSelect act = openSongList();
		ListView list = (ListView)act.findViewById(R.id.audioselect_list);
		File dir = act.getDir(ai.m_strFileName, Context.MODE_PRIVATE);
		
		// The delete button stays hidden until a long press.
		assertEquals(View.INVISIBLE, row(act, 0).findViewById(R.id.audioselect_btn_delete).getVisibility());
		// a long press on the row, held and released: the delete button, and no game
		View first = list.getChildAt(0);
		float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
		long lDown = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown, MotionEvent.ACTION_DOWN, x, y, 0));
		// The hold lasts past the tap and long-press timeouts plus a margin, so the long press
		// fires before the up event arrives.
		TestSupport.idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		list.dispatchTouchEvent(MotionEvent.obtain(lDown, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		TestSupport.idle(100);
		// No started activity shows that the long press used up the touch and no tap reached the
		// game.
		assertNull(shadowOf(act).getNextStartedActivity());
		assertFalse(act.isFinishing());
		View btn = row(act, 0).findViewById(R.id.audioselect_btn_delete);
		assertEquals(View.VISIBLE, btn.getVisibility());
		btn.performClick();
		// The delete button asks for confirmation; the positive button runs the deletion.
		SongFixture.pressPositive();
		
		// Deletion removes the song's directory, its DataManager row and its purchase entry, and
		// leaves the other song and the list in step.
		assertFalse(dir.exists());
		assertNull(new DataManager(act).getAudioInfo(7));
		assertNotNull(new DataManager(act).getAudioInfo(8));
		assertFalse(DataSaveFile.getInstance().getPurchaseList(70));
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("Kept", text(row(act, 0), R.id.audioselect_tv_name));
	}
	
	@Test
	public void emptyLibraryLeadsToFreeSongs() throws Exception
	{
		// With no songs, opening the screen at once shows the need-audio dialog.
		ActivityAudioSelect act = openSongList();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.audioselect_need_audio), shadowOf(dlg).getMessage().toString());
		SongFixture.pressPositive();
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(ActivityStoreTab.class.getName(), intent.getComponent().getClassName());
		// Its positive button opens the store on the free tab through the SELECT_TAB extra.
		assertEquals("TAB_FREE", intent.getStringExtra("SELECT_TAB"));
	}
}
