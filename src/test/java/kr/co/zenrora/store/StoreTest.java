/*
 * Robolectric tests of the music store against a local GameServer that TestSupport starts for each
 * test. Each test opens ActivityStoreTab on a tab, waits for the list to fill from the server,
 * then taps rows and presses buttons on the dialogs that follow. It checks the server's Player,
 * the DataSaveFile purchase list and the DataManager rows the downloads leave. Because dialogs and
 * replies come asynchronously, the helpers wait for conditions instead of asserting at once.
 * tearDown resets the static billing flag and stops the server, unless a test already stopped it.
 */
package kr.co.zenrora.store;

import static kr.co.zenrora.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import billing.LGUPlusBilling;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.activity.ActivityAudioSelect;
import kr.co.zenrora.activity.ActivityLGUPlusParchase;
import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.activity.ActivityStoreTab;
import kr.co.zenrora.activity.R;
import kr.co.zenrora.util.DataManager;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.GameData;

import krserver.GameServer;
import krserver.Player;

import ndk.Network.KR_Network;
import ndk.NoteReader.ZNoteReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The music store against the server stand-in: Free Rain (free), Stamp Step (3 stamps), Paid Beat (1000 won), Double Pack. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	/**
	 * Set back to null by a test that stops the server itself, so tearDown does not stop it twice.
	 */
	GameServer m_Server;
	ActivityStoreTab m_Store;
	ListView m_List;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.startTitle();
		m_Server = TestSupport.startServer();
	}

	@After
	public void tearDown()
	{
		// The paid flag is static, so it would carry into later tests if it were not reset.
		LGUPlusBilling.setPaid(false);
		if (m_Server != null)
			m_Server.stop();
	}

	void openStore(String strTab, int nCount) throws Exception
	{
		Intent intent = new Intent(ActivityMain.getActivity(), ActivityStoreTab.class).putExtra("SELECT_TAB", strTab);
		m_Store = Robolectric.buildActivity(ActivityStoreTab.class, intent).setup().get();
		m_List = (ListView)m_Store.findViewById(R.id.storelist);
		// The list is filled from server replies, so the test waits for the expected row count;
		// the error test expects 0.
		waitFor(() -> count() == nCount);
	}

	int count()
	{
		// The adapter count includes footer views, which are not items.
		return m_List.getAdapter().getCount() - m_List.getFooterViewsCount();
	}

	String name(int nPos)
	{
		View v = m_List.getAdapter().getView(nPos, null, m_List);
		return ((TextView)v.findViewById(R.id.store_text1)).getText().toString();
	}

	Player player()
	{
		// The store's own account on the server, keyed by the title's user id.
		return m_Server.getPlayer(ActivityMain.KR_USERID);
	}

	/** Waits for a new dialog other than a progress one, showing. */
	static AlertDialog nextDialog(Dialog old) throws Exception
	{
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog is itself an AlertDialog, so it is excluded by name; comparing with
			// the old dialog skips the one that was already on top.
			return d != old && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	static String message(AlertDialog dlg)
	{
		return shadowOf(dlg).getMessage().toString();
	}

	/** Taps a row and waits for its purchase dialog. */
	AlertDialog purchaseDialog(int nPos) throws Exception
	{
		Dialog old = ShadowDialog.getLatestDialog();
		// Taps by adapter position alone; no row view is needed here.
		m_List.performItemClick(null, nPos, nPos);
		return nextDialog(old);
	}

	static void click(AlertDialog dlg, int nButton)
	{
		dlg.getButton(nButton).performClick();
		// Lets the listener posted by the button run.
		TestSupport.idle(100);
	}

	@Test
	public void aFreeSongIsBoughtDownloadedAndPlayedFromTheSongList() throws Exception
	{
		openStore("TAB_FREE", 1);
		assertEquals("Free Rain", name(0));
		click(purchaseDialog(0), DialogInterface.BUTTON_POSITIVE);
		// The download is done once the song's row, with index 101, appears in DataManager.
		waitFor(() -> new DataManager(m_Store).getAudioInfo(101) != null);

		File dir = m_Store.getDir("free_rain", Context.MODE_PRIVATE);
		// 14 files: the audio, the cover, and an .xnt and .xne for each of the six note types (1 +
		// 1 + 12).
		assertEquals(14, dir.list().length);
		// Read relative to the project directory, so the test depends on being run from there.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/sound/0.ogg")), Files.readAllBytes(new File(dir, "free_rain.ogg").toPath()));
		assertTrue(DataSaveFile.getInstance().getPurchaseList(1));

		ActivityAudioSelect act = Robolectric.buildActivity(ActivityAudioSelect.class).setup().get();
		ListView list = (ListView)act.findViewById(R.id.audioselect_list);
		View v = list.getAdapter().getView(0, null, list);
		assertEquals("Free Rain", ((TextView)v.findViewById(R.id.audioselect_tv_name)).getText().toString());
		list.performItemClick(v, 0, 0);
		assertEquals(ActivityMainGame.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// The selected note pair must read back with a result of 0.
		assertEquals(0, new ZNoteReader().ReadNote(GameData.getM_szSelectXnt(), GameData.getM_szSelectXne(), true, false));
	}

	@Test
	public void tabsAndSearchListTheirItems() throws Exception
	{
		openStore("TAB_FREE", 1);
		TabHost tabHost = (TabHost)m_Store.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTabByTag("TAB_PACKAGE");
		// Switching tabs reloads the list; the package tab holds only Double Pack.
		waitFor(() -> count() == 1 && name(0).equals("Double Pack"));

		search("ZEN");
		// A search for "ZEN" lists one song and the pack.
		waitFor(() -> count() == 2 && name(0).equals("Free Rain") && name(1).equals("Double Pack"));
		search("nothing");
		// A search with no results shows the search_error toast and leaves the list empty.
		waitFor(() -> m_Store.getString(R.string.search_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count());
	}

	void search(String strWord)
	{
		m_Store.findViewById(R.id.store_tab_search).performClick();
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)dlg.findViewById(R.id.search_editview)).setText(strWord);
		click(dlg, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aStampPurchaseNeedsEnoughStamps() throws Exception
	{
		// The TOP tab lists all 4 items; row 1 is bought with stamps.
		openStore("TOP", 4);
		// The server's balance dropped after the store showed 10: the server refuses, then the store itself.
		player().m_nStamp = 1;
		// First pass: the store still shows 10 stamps and the server refuses. Second pass: the
		// store now knows about the balance of 1 and refuses without buying. Each pass adds one
		// toast.
		for (int i = 1; i <= 2; i++)
		{
			// The neutral button is the stamp purchase.
			click(purchaseDialog(1), DialogInterface.BUTTON_NEUTRAL);
			// An effectively final copy of i, so the lambda can use it.
			int nToasts = i;
			waitFor(() -> ShadowToast.shownToastCount() == nToasts);
			assertEquals(m_Store.getString(R.string.skin_purchase_not_enough_skin), ShadowToast.getTextOfLatestToast());
		}
		assertEquals("1", ((TextView)m_Store.findViewById(R.id.store_tv_stamp)).getText().toString());
		assertEquals(1, player().m_nStamp);
		assertFalse(DataSaveFile.getInstance().getPurchaseList(2));
	}

	@Test
	public void aPaidSongIsBoughtOnlyWhenThePaymentAnswersPaid() throws Exception
	{
		openStore("TOP", 4);
		// The positive button on the paid row opens the payment screen for a result.
		click(purchaseDialog(2), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(m_Store).getNextStartedActivityForResult().intent;
		assertEquals(ActivityLGUPlusParchase.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList("Paid Beat", 1000, 3), Arrays.asList(intent.getStringExtra("Name"), intent.getIntExtra("Price", 0), intent.getIntExtra("MusicIDX", 0)));

		// The payment screen is built from the same intent, so it gets the name, price and index
		// checked above.
		ActivityLGUPlusParchase pay = Robolectric.buildActivity(ActivityLGUPlusParchase.class, intent).setup().get();
		pay.findViewById(R.id.BTN_OK).performClick();
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		// An unpaid answer shows this dialog; its negative button finishes the screen with
		// RESULT_CANCELED.
		assertEquals(pay.getString(R.string.lgtpurchase_desc_4), message(dlg));
		click(dlg, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(pay.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
		// Robolectric does not pass the result back on its own, so the store receives it by hand.
		shadowOf(m_Store).receiveResult(intent, Activity.RESULT_CANCELED, null);
		TestSupport.idle(500);
		assertFalse(DataSaveFile.getInstance().getPurchaseList(3));

		// Only a payment answering paid buys it (with its reward stamps) and downloads it.
		LGUPlusBilling.setPaid(true);
		pay = Robolectric.buildActivity(ActivityLGUPlusParchase.class, intent).setup().get();
		pay.findViewById(R.id.BTN_OK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		shadowOf(m_Store).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor(() -> new DataManager(m_Store).getAudioInfo(301) != null);
		// 12 is the starting 10 plus 2 reward stamps.
		assertEquals(12, player().m_nStamp);
	}

	@Test
	public void aGiftReportsItsResult() throws Exception
	{
		m_Server.getPlayer("friend").m_strNickName = "Friend1";
		openStore("TOP", 4);
		// Each pair is a nickname and the error expected for it; null marks the one friend that
		// exists and receives the gift.
		String[][] arGift = { { "Nobody", "No player has the nickname \"Nobody\"." }, { "홍길동", "No player has the nickname \"홍길동\"." }, { "Friend1", null } };
		for (String[] gift : arGift)
		{
			AlertDialog dlg = purchaseDialog(1);
			dlg.findViewById(R.id.btn_present).performClick();
			AlertDialog present = nextDialog(dlg);
			((EditText)present.findViewById(R.id.et_text)).setText(gift[0]);
			click(present, DialogInterface.BUTTON_POSITIVE);
			dlg = nextDialog(present);
			if (gift[1] != null)
			{
				assertEquals(gift[1], message(dlg));
				// A failed gift costs no stamps.
				assertEquals(10, player().m_nStamp);
				click(dlg, DialogInterface.BUTTON_NEGATIVE);
				continue;
			}
			// The confirmation names the friend; pressing positive sends the gift and shows the
			// notice.
			assertTrue(message(dlg).contains("Friend1"));
			click(dlg, DialogInterface.BUTTON_POSITIVE);
			assertEquals(m_Store.getString(R.string.present_notice), message(nextDialog(dlg)));
		}
		// 7 is the starting 10 minus the 3 stamps for the one gift that was sent.
		assertEquals(7, player().m_nStamp);
		// The friend's gift list on the server holds item 2.
		assertEquals(Arrays.asList(2), m_Server.m_Store.getGiftList("friend"));
	}

	@Test
	public void anOutdatedAppOrAServerGoneClosesTheStore() throws Exception
	{
		// Answers the music list request with error code 130, which the store treats as an
		// outdated app.
		m_Server.register(KR_Network.eCOMM_MESSAGE.COMM_MUSIC_LIST, (client, request) -> client.sendError(0, 130, "Old version"));
		openStore("TOP", 0);
		AlertDialog dlg = dialogSaying(m_Store.getString(R.string.applicationupdate_msg_tstore));
		m_Server.stop();
		// The server is already stopped, so tearDown must skip it.
		m_Server = null;
		dialogSaying(m_Store.getString(R.string.network_disconnected));
		// The disconnect dialog comes on top, but pressing negative on the earlier update dialog
		// is what finishes the store.
		click(dlg, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(m_Store.isFinishing());
	}

	static AlertDialog dialogSaying(String strMessage) throws Exception
	{
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && strMessage.equals(shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage()));
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}
}
