/*
 * Covers title-menu features: Facebook login and logout, OpenFeint unlocks written to the item
 * file, an achievement earned by play count, the achievement filters and the credits list. Each
 * test starts from the title with the achievements reloaded, clicks menu images through click(),
 * and follows the started intents into the screens. Results are checked in the files the app
 * writes, in the Facebook session and in its posts. OpenFeint flags are read back byte by byte,
 * and achievements through a fresh DataAchievement.
 */
package kr.co.zenrora.social;

import static kr.co.zenrora.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.android.Facebook;
import com.facebook.stream.Session;
import com.openfeint.api.ui.Dashboard;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.activity.ActivityAchievement;
import kr.co.zenrora.activity.ActivityCredit;
import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityOption;
import kr.co.zenrora.activity.R;
import kr.co.zenrora.util.DataAchievement;
import kr.co.zenrora.util.DataAchievement.eACHIEVEMENT_SELECT;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.AchievementItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Achievements, credits, OpenFeint and Facebook, from the title screen. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	/**
	 * Title activity shared by every test; its menu images and started intents lead to the other
	 * screens.
	 */
	private ActivityMain m_Main;

	@Before
	public void startTitle() throws Exception {
		m_Main = TestSupport.startTitle().get();
		TestSupport.idle(2100);	// cover fade, then the menu takes clicks
		// Rebuilds DataAchievement so each test sees the flags in this run's files, not an
		// instance kept from an earlier test.
		reloadAchievements();
	}

	@Test
	public void facebookLoginFromTitleAndOptionsLogout() throws Exception {
		click(R.id.img_facebook);
		// Login finishes on another thread; it is done once a Session can be restored and
		// OpenFeint item 28 is set.
		waitFor(() -> Session.restore(m_Main) != null && openFeintFlags()[28]);

		// A second click while logged in shows the already-logged-in alert.
		click(R.id.img_facebook);
		assertEquals(m_Main.getString(R.string.fb_login_already),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ActivityOption option = Robolectric.buildActivity(ActivityOption.class).setup().get();
		ToggleButton tgb = (ToggleButton) option.findViewById(R.id.tgb_facebook);
		// Checked first so the click below turns the toggle off, which logs out and clears the
		// stored session.
		tgb.setChecked(true);
		tgb.performClick();
		TestSupport.idle(0);
		assertNull(Session.restore(m_Main));
	}

	@Test
	public void openFeintUnlocksReachTheFileWithTheMetaAchievement() throws Exception {
		// 0 is unlocked by the title; 16-27 bring the count past 10, which unlocks meta item 1
		for (int i = 16; i <= 27; i++) DataSaveFile.getInstance().OpenfeintUnlockItem(i);
		// Lets posted work write the item file before it is read.
		TestSupport.idle(0);
		boolean[] flags = openFeintFlags();
		assertTrue(flags[0] && flags[16] && flags[27]);
		// Item 1 comes from the unlock count, not from a direct unlock.
		assertTrue(flags[1]);

		click(R.id.img_openfeint);
		// The dashboard is started through the application, so its intent is read from the
		// application's shadow.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void playCountChallengeUnlocksOnceAndStaysUnlocked() throws Exception {
		Facebook fb = new Facebook("app");
		fb.setAccessToken("token");
		// Saves a session so the unlock below is also posted to the feed checked later.
		new Session(fb, Facebook.LOCAL_PLAYER_ID, Facebook.LOCAL_PLAYER_NAME).save(m_Main);

		// Picks the type-1 challenge with the smallest m_nValue, the one that the fewest plays
		// unlock.
		AchievementItem target = null;
		for (AchievementItem item : DataAchievement.getInstance().getAchievements(eACHIEVEMENT_SELECT.eACHIEVEMENT_SELECT_ALL))
			if (item.m_nType == 1 && (target == null || item.m_nValue < target.m_nValue)) target = item;
		assertFalse(target.m_bUnlock);
		// The toast text is the challenge text with its HTML removed.
		String strToast = "Challenge Success : " + Html.fromHtml(target.m_strText);
		// Plays up to m_nValue games, stopping as soon as the item unlocks.
		for (int i = 0; i < target.m_nValue && !target.m_bUnlock; i++) playGame();
		assertTrue(target.m_bUnlock);
		assertTrue(ShadowToast.showedToast(strToast));
		// Cleared so the next play can be checked for a repeated toast.
		ShadowToast.reset();
		playGame();	// announced once only
		assertFalse(ShadowToast.showedToast(strToast));
		TestSupport.idle(0);
		assertTrue(openFeintFlags()[11]);	// OpenFeint: the first challenge held
		final String strPost = Html.fromHtml(target.m_strText).toString();
		// Posts are added to Facebook.m_arrPosts from another thread, so the list is scanned under
		// its own lock until a me/feed message starts with the challenge text.
		waitFor(() -> {
			synchronized (Facebook.m_arrPosts) {
				for (Bundle post : Facebook.m_arrPosts)
					if ("me/feed".equals(post.getString("graph_path")) && post.getString("message").startsWith(strPost)) return true;
			}
			return false;
		});

		ActivityAchievement screen = openAchievements();
		screen.findViewById(R.id.achievement_btn_unlock).performClick();
		// The unlocked filter lists the target.
		assertTrue(listed(screen).contains(target));

		reloadAchievements();	// a restart reads the flags back from kr_achievement.dat
		// After the reload the unlocked set must hold the same IDX; the test returns at the first
		// match and fails otherwise.
		for (AchievementItem item : DataAchievement.getInstance().getAchievements(eACHIEVEMENT_SELECT.eACHIEVEMENT_SELECT_UNLOCK))
			if (item.m_nIDX == target.m_nIDX) return;
		throw new AssertionError("not unlocked after a restart");
	}

	@Test
	public void filterButtonsSwitchTheList() throws Exception {
		ArrayList<AchievementItem> all = DataAchievement.getInstance().getAchievements(eACHIEVEMENT_SELECT.eACHIEVEMENT_SELECT_ALL);
		// Only the first item is unlocked, so the unlock and lock filters split the list at index
		// 1.
		all.get(0).m_bUnlock = true;
		ActivityAchievement screen = openAchievements();
		assertEquals(all, listed(screen));

		screen.findViewById(R.id.achievement_btn_unlock).performClick();
		assertEquals(all.subList(0, 1), listed(screen));

		screen.findViewById(R.id.achievement_btn_lock).performClick();
		assertEquals(all.subList(1, all.size()), listed(screen));

		screen.findViewById(R.id.achievement_btn_special).performClick();
		ArrayList<AchievementItem> special = listed(screen);
		assertFalse(special.isEmpty());
		// Special holds exactly the items whose m_nType is 70 or more.
		for (AchievementItem item : all) assertEquals(item.m_nType >= 70, special.contains(item));

		screen.findViewById(R.id.achievement_btn_all).performClick();
		// Choosing All again brings back the full count.
		assertEquals(all.size(), listed(screen).size());
	}

	@Test
	public void creditsFromTitleListTheCreditFile() throws Exception {
		ActivityCredit credit = (ActivityCredit) openFromTitle(R.id.img_credit, ActivityCredit.class);
		ListView lv = (ListView) credit.findViewById(R.id.credit_list);
		// Reads the same raw credit resource the screen uses, as UTF-8.
		BufferedReader br = new BufferedReader(new InputStreamReader(credit.getResources().openRawResource(R.raw.credit), "UTF-8"));
		int nRow = 0;
		for (String strLine; (strLine = br.readLine()) != null; ) {
			// Lines starting with # and blank lines produce no row.
			if (strLine.startsWith("#") || strLine.trim().isEmpty()) continue;
			// A row's text is whatever follows the first |, with each two-character backslash-n
			// turned into a line break; a line without | keeps its whole text, since indexOf
			// returns -1.
			String strText = strLine.substring(strLine.indexOf('|') + 1).replace("\\n", "\n");
			TextView tv = (TextView) lv.getAdapter().getView(nRow++, null, lv).findViewById(R.id.credit_item_text);
			assertEquals(strText, tv.getText().toString());
		}
		// The list has no rows beyond the file's lines.
		assertEquals(nRow, lv.getAdapter().getCount());
		// The title records that it moved to the credits.
		assertEquals(ActivityMain.ePLAYER_POSITION.ePLAYERPOS_CREDIT, m_Main.getPlayerPosition());
	}

	private ActivityAchievement openAchievements() throws Exception {
		return (ActivityAchievement) openFromTitle(R.id.img_achievements, ActivityAchievement.class);
	}

	/** clicks a title menu image and starts the screen it asked for */
	private Activity openFromTitle(int nID, Class<? extends Activity> cls) throws Exception {
		click(nID);
		// Robolectric records started activities instead of running them, so the intent is checked
		// and then built into the screen.
		Intent intent = shadowOf(m_Main).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<AchievementItem> listed(ActivityAchievement screen) {
		ListView lv = (ListView) screen.findViewById(R.id.achievement_list);
		ArrayList<AchievementItem> al = new ArrayList<AchievementItem>();
		// Collects every adapter item in order, so comparisons also check the order.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) al.add((AchievementItem) lv.getAdapter().getItem(i));
		return al;
	}

	private static void playGame() {
		// Each call stores one more result for song 1 on BUTTON_3 / LEVEL_EASY.
		DataSaveFile.getInstance().setAudioResult(1, DataSaveFile.eBUTTON_TYPE.BUTTON_3, DataSaveFile.eLEVEL_TYPE.LEVEL_EASY, 0, 0, 0, 0, 0, 1, new int[3]);
	}

	private void click(int nID) {
		m_Main.findViewById(nID).performClick();
		TestSupport.idle(300);	// the button effect runs before the menu moves
	}

	private boolean[] openFeintFlags() throws Exception {
		// Reads the first 30 booleans of the OpenFeint item file, one per item in file order; a
		// shorter file makes readBoolean throw EOFException.
		boolean[] flags = new boolean[30];
		DataInputStream dis = new DataInputStream(new FileInputStream(m_Main.getFileStreamPath(DataSaveFile.m_OpenFeintItemFile)));
		for (int i = 0; i < flags.length; i++) flags[i] = dis.readBoolean();
		dis.close();
		return flags;
	}

	/** as after a restart: the challenges are read again, with the flags of this run's files */
	private static void reloadAchievements() throws Exception {
		Field f = DataAchievement.class.getDeclaredField("_Instance");
		f.setAccessible(true);
		// Clearing the static _Instance makes the next getInstance build a new instance from the
		// saved files.
		f.set(null, null);
		assertNotNull(DataAchievement.getInstance());
	}
}
