/*
 * Exercises the option screen under Robolectric. It checks that toggles and the audio-sync bar are
 * saved through DataSaveFile and read back after a reload, and that downloaded songs move between
 * app storage and the card's KrazyRain folder. It also covers deleting all songs and the refusals
 * when the card is missing or full. Card state and free space come from ShadowEnvironment and
 * ShadowStatFs, set at the start of each test that needs them. Song moves run on a thread, so
 * tests wait for the SD option to flip or for the progress dialog to close before they check any
 * files.
 */
package kr.co.zenrora.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.activity.ActivityAudioSelect;
import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityOption;
import kr.co.zenrora.activity.R;
import kr.co.zenrora.songs.SongFixture;
import kr.co.zenrora.util.DataManager;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.GameData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionTest
{
	/**
	 * The title activity; songs are added through it, and its getDir folders hold the local song
	 * files.
	 */
	ActivityMain m_Main;
	
	@Before
	public void setUp() throws Exception
	{
		m_Main = TestSupport.startTitle().get();
	}
	
	ToggleButton toggle(ActivityOption act, int nID)
	{
		return (ToggleButton)act.findViewById(nID);
	}
	
	String text(ActivityOption act, int nID)
	{
		return ((TextView)act.findViewById(nID)).getText().toString();
	}
	
	/**
	 * setProgress alone does not call onStopTrackingTouch, so the listener's stop callback is
	 * called by hand, as a finished drag would call it.
	 */
	void dragSync(SeekBar sb, int nProgress)
	{
		sb.setProgress(nProgress);
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
	}
	
	@Test
	public void choicesAreSavedAndReadBack() throws Exception
	{
		ActivityController<ActivityOption> ctl = Robolectric.buildActivity(ActivityOption.class).setup();
		ActivityOption act = ctl.get();
		String strVibration = act.getString(R.string.option_vibration);
		toggle(act, R.id.tgb_bgm).performClick();
		toggle(act, R.id.tgb_gamevoice).performClick();
		toggle(act, R.id.tgb_facebook).performClick();
		// closing the vibration choice turns it off, picking long notes turns it on
		toggle(act, R.id.tgb_vibration).performClick();
		SongFixture.pressPositive();
		assertFalse(toggle(act, R.id.tgb_vibration).isChecked());
		toggle(act, R.id.tgb_vibration).performClick();
		// Choosing item 1 of the choice list puts vibration_long_note in the label and brings up a
		// warning alert.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(act.getString(R.string.option_vibration_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(strVibration + " : " + act.getString(R.string.vibration_long_note), text(act, R.id.TextView02));
		// audio sync: only with auto sync off; 20 ms a step around the centre
		SeekBar sb = (SeekBar)act.findViewById(R.id.seek_audio_sync);
		// Auto sync starts on here, so the bar stays disabled until the auto sync toggle is
		// clicked.
		assertFalse(sb.isEnabled());
		toggle(act, R.id.tgb_autosync).performClick();
		assertTrue(sb.isEnabled());
		assertEquals(R.drawable.option_btn_default, shadowOf(act.findViewById(R.id.btn_seek_default).getBackground()).getCreatedFromResId());
		// Progress 20 is 0 ms, so 17 gives (17 - 20) x 20 = -60 ms.
		dragSync(sb, 17);
		assertEquals("-60 ms", text(act, R.id.sync_value));
		// The default button sets the bar back to 20 and stores 0 in m_nAudioSync at once, without
		// a drag.
		act.findViewById(R.id.btn_seek_default).performClick();
		assertEquals(20, sb.getProgress());
		assertEquals(0, DataSaveFile.getInstance().getOptionData().m_nAudioSync);
		// 23 is +60 ms, the value expected after the reload.
		dragSync(sb, 23);
		toggle(act, R.id.tgb_nonelongnote).performClick();
		assertEquals(act.getString(R.string.option_longnote_description), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Takes the screen through its full lifecycle before the saved files are read again.
		ctl.pause().stop().destroy();
		
		// Reloads DataSaveFile, so the checks below see what was written to disk, not what is held
		// in memory.
		TestSupport.renewDataSaveFile();
		act = Robolectric.buildActivity(ActivityOption.class).setup().get();
		// Each toggle clicked once above now reads unchecked; vibration keeps the long-note
		// choice, and the bar keeps 23 and stays enabled because auto sync is off.
		assertFalse(toggle(act, R.id.tgb_bgm).isChecked());
		assertFalse(toggle(act, R.id.tgb_gamevoice).isChecked());
		assertFalse(toggle(act, R.id.tgb_facebook).isChecked());
		assertTrue(toggle(act, R.id.tgb_vibration).isChecked());
		assertEquals(strVibration + " : " + act.getString(R.string.vibration_long_note), text(act, R.id.TextView02));
		assertFalse(toggle(act, R.id.tgb_autosync).isChecked());
		sb = (SeekBar)act.findViewById(R.id.seek_audio_sync);
		assertEquals(23, sb.getProgress());
		assertTrue(sb.isEnabled());
		assertEquals("60 ms", text(act, R.id.sync_value));
		assertFalse(toggle(act, R.id.tgb_nonelongnote).isChecked());
	}
	
	/**
	 * Waits for a move thread to finish, which sets the SD option as its last step.
	 */
	void waitForMove(boolean bUseSD) throws Exception
	{
		TestSupport.waitFor(() -> DataSaveFile.getInstance().getOptionData().m_bUseSD == bUseSD);
	}
	
	/**
	 * Taps the first song in the list and returns the note file the game is started with.
	 */
	File playedNotes()
	{
		ActivityAudioSelect as = Robolectric.buildActivity(ActivityAudioSelect.class).setup().get();
		ListView list = (ListView)as.findViewById(R.id.audioselect_list);
		// GameData is read after the click, so the path reflects where the song's files are now,
		// on the card or in local storage.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return new File(GameData.getM_szSelectXnt());
	}
	
	@Test
	public void songsMoveToSdCardAndBack() throws Exception
	{
		// A mounted card with 100000 free blocks on both the card and data storage, enough for a
		// move in either direction.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		// Each added song leaves 14 files in its folder, the count checked after every move.
		SongFixture.addSong(m_Main, 1, "One", "one");
		SongFixture.addSong(m_Main, 2, "Two", "two");
		File local = m_Main.getDir("two", Context.MODE_PRIVATE);
		// Where song two's folder is expected on the card, under KrazyRain.
		File sd = new File(Environment.getExternalStorageDirectory(), "KrazyRain/two");
		ActivityOption act = Robolectric.buildActivity(ActivityOption.class).setup().get();
		
		toggle(act, R.id.tgb_sdmemory).performClick();
		// The click does not check the toggle yet; it turns on only after the confirmed move ends.
		assertFalse(toggle(act, R.id.tgb_sdmemory).isChecked());
		SongFixture.pressPositive();
		waitForMove(true);
		assertTrue(toggle(act, R.id.tgb_sdmemory).isChecked());
		// The move removes the local folder and leaves all 14 files on the card.
		assertFalse(local.exists());
		assertEquals(14, sd.list().length);
		File notes = playedNotes();
		// The game now reads song one's notes from the card, as KrazyRain/one/one_3E.xnt.
		assertEquals(new File(new File(sd.getParentFile(), "one"), "one_3E.xnt"), notes);
		assertTrue(notes.exists());
		
		toggle(act, R.id.tgb_sdmemory).performClick();
		SongFixture.pressPositive();
		waitForMove(false);
		assertFalse(toggle(act, R.id.tgb_sdmemory).isChecked());
		// Moving back deletes the card folder and restores the 14 files locally, where the game
		// then finds its notes.
		assertFalse(sd.exists());
		assertEquals(14, local.list().length);
		assertTrue(playedNotes().exists());
	}
	
	/**
	 * Moves the songs the other way and waits for the move thread to close its progress dialog.
	 */
	void moveAndWait(ActivityOption act) throws Exception
	{
		// Clicks the SD toggle in whatever state it is in, so each call moves the songs the
		// opposite way from the last one.
		toggle(act, R.id.tgb_sdmemory).performClick();
		SongFixture.pressPositive();
		// Read right after the confirmation, so it is the move's progress dialog.
		Dialog dlg = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !dlg.isShowing());
	}
	
	@Test
	public void failedMovesKeepSongsWhereTheyAre() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		SongFixture.addSong(m_Main, 1, "One", "one");
		File local = m_Main.getDir("one", Context.MODE_PRIVATE);
		File root = new File(Environment.getExternalStorageDirectory(), "KrazyRain");
		File sd = new File(root, "one");
		ActivityOption act = Robolectric.buildActivity(ActivityOption.class).setup().get();
		
		// a file named KrazyRain on the card: nothing can be copied, the songs stay in local memory
		SongFixture.writeFile(root, "other");
		// The copy fails because a plain file already holds the KrazyRain name, so the option
		// stays local and the 14 files stay where they were.
		moveAndWait(act);
		assertEquals(14, local.list().length);
		assertFalse(DataSaveFile.getInstance().getOptionData().m_bUseSD);
		assertFalse(toggle(act, R.id.tgb_sdmemory).isChecked());
		// With the blocking file gone, the same move succeeds.
		root.delete();
		moveAndWait(act);
		assertTrue(DataSaveFile.getInstance().getOptionData().m_bUseSD);
		
		// the card removed: switching to local memory is refused
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		toggle(act, R.id.tgb_sdmemory).performClick();
		SongFixture.pressPositive();
		// The refusal is only a toast; neither the option nor the toggle changes.
		assertEquals("Unmounted SD Card!!!!", ShadowToast.getTextOfLatestToast());
		assertTrue(DataSaveFile.getInstance().getOptionData().m_bUseSD);
		assertTrue(toggle(act, R.id.tgb_sdmemory).isChecked());
		
		// a folder in the way of one local copy: the songs stay on the card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A directory with the name of one note file stops that file from being copied back.
		new File(local, "one_3E.xnt").mkdirs();
		// The failed move leaves all 14 files on the card and the option on SD.
		moveAndWait(act);
		assertEquals(14, sd.list().length);
		assertTrue(DataSaveFile.getInstance().getOptionData().m_bUseSD);
		assertTrue(toggle(act, R.id.tgb_sdmemory).isChecked());
	}
	
	@Test
	public void deleteAllRemovesFilesRowsAndPurchases() throws Exception
	{
		SongFixture.addSong(m_Main, 1, "One", "one");
		File local = m_Main.getDir("one", Context.MODE_PRIVATE);
		// A purchase record for item 10, which deleting all must also clear.
		DataSaveFile.getInstance().setPurchaseList(10, 1);
		ActivityOption act = Robolectric.buildActivity(ActivityOption.class).setup().get();
		// Confirmed delete-all removes the song's folder, makes selectAudioData(0) return null and
		// clears purchase 10.
		act.findViewById(R.id.btn_audio_delete).performClick();
		SongFixture.pressPositive();
		assertFalse(local.exists());
		assertNull(new DataManager(act).selectAudioData(0));
		assertFalse(DataSaveFile.getInstance().getPurchaseList(10));
	}
	
	@Test
	public void sdCardRefusedWhenUnmountedOrFull() throws Exception
	{
		SongFixture.addSong(m_Main, 1, "One", "one");
		File local = m_Main.getDir("one", Context.MODE_PRIVATE);
		ActivityOption act = Robolectric.buildActivity(ActivityOption.class).setup().get();
		// No mounted state has been set yet, so the toggle brings up the not-mounted alert and
		// stays off.
		toggle(act, R.id.tgb_sdmemory).performClick();
		assertEquals(act.getString(R.string.option_sd_not_mount), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(toggle(act, R.id.tgb_sdmemory).isChecked());
		
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The card reports 100 blocks with only 1 free, too little for the song.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		toggle(act, R.id.tgb_sdmemory).performClick();
		SongFixture.pressPositive();
		// The message shows 500000 bytes plus the song's files, in thousands; for example 500000 +
		// 14000 gives 514 Kbyte.
		long lNeed = 500000;
		for (File f : local.listFiles())
			lNeed += f.length();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.option_sd_memory_error_title), shadowOf(dlg).getTitle().toString());
		assertEquals(act.getString(R.string.option_sd_memory_to_sd_error_msg) + (lNeed / 1000) + "Kbyte", shadowOf(dlg).getMessage().toString());
		// Nothing is copied: the 14 local files remain and the option stays off.
		assertEquals(14, local.list().length);
		assertFalse(toggle(act, R.id.tgb_sdmemory).isChecked());
		assertFalse(DataSaveFile.getInstance().getOptionData().m_bUseSD);
	}
}
