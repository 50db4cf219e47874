/*
 * Runs the skin store activity against a GameServer started for each test and checks three cases:
 * equipping a free skin, refusing a stamp skin, and buying a paid skin through the purchase
 * activity. openStore waits for the first page, preview taps a row and waits for its dialog, and
 * pay drives the purchase screen and returns its result to the store. Downloaded sheets are saved
 * in the store's files folder under fixed names, and the equipped skin index is read from
 * DataSaveFile. LGUPlusBilling's paid flag is static, so tearDown resets it along with the server.
 */
package kr.co.zenrora.skin;

import static kr.co.zenrora.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.activity.ActivityLGUPlusParchase;
import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivitySkinStore;
import kr.co.zenrora.activity.R;
import kr.co.zenrora.util.DataSaveFile;

import billing.LGUPlusBilling;

import krserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The skin store against the server stand-in: page 1 of each orientation is default, free, stamps. */
@RunWith(RobolectricTestRunner.class)
public class SkinStoreTest
{
	/**
	 * Set by openStore; the helpers below use all three.
	 */
	GameServer m_Server;
	ActivitySkinStore m_Store;
	ListView m_List;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.startTitle();
		// Started before the store opens, because the store fills its list from the server.
		m_Server = TestSupport.startServer();
	}

	@After
	public void tearDown()
	{
		m_Server.stop();
		LGUPlusBilling.setPaid(false);
	}

	void openStore() throws Exception
	{
		m_Store = Robolectric.buildActivity(ActivitySkinStore.class).setup().get();
		m_List = (ListView)m_Store.findViewById(R.id.item_list);
		// At least three rows: the first page's default, free and stamp skins.
		waitFor(() -> m_List.getAdapter().getCount() >= 3);
	}

	/** Taps a row and waits for its preview dialog. */
	AlertDialog preview(int nPos) throws Exception
	{
		m_List.performItemClick(null, nPos, nPos);
		// Waits until the latest dialog is no longer a ProgressDialog, then takes that dialog as
		// the preview.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	void click(AlertDialog dlg, int nButton)
	{
		dlg.getButton(nButton).performClick();
		// Lets work posted by the button run before the next step.
		TestSupport.idle(100);
	}

	File skinFile(String strName)
	{
		return new File(m_Store.getFilesDir(), strName);
	}

	@Test
	public void equippingAFreeSkinDownloadsItsSheetAndRecordsIt() throws Exception
	{
		openStore();
		// Row 1 is the free skin; the preview's positive button, then the positive button of the
		// dialog that follows, equip it.
		click(preview(1), DialogInterface.BUTTON_POSITIVE);
		click((AlertDialog)ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> skinFile(ActivitySkinStore.CHANGE_NOTE_SKIN_NAME_VERTICAL).isFile());

		// The saved sheet matches the server's image 3 byte for byte, and index 3 is recorded as
		// the vertical note skin.
		assertArrayEquals(m_Server.m_Skin.getImage(3), Files.readAllBytes(skinFile(ActivitySkinStore.CHANGE_NOTE_SKIN_NAME_VERTICAL).toPath()));
		assertEquals(3, DataSaveFile.getInstance().getSkinInformation().m_nVerticalNoteSkinIDX);
		// skin_temporary.png does not remain after the sheet is saved.
		assertFalse(skinFile("skin_temporary.png").exists());
	}

	@Test
	public void aStampSkinNeedsEnoughStamps() throws Exception
	{
		// One stamp, not enough for the stamp skin at row 2.
		m_Server.getPlayer(ActivityMain.KR_USERID).m_nStamp = 1;
		openStore();
		click(preview(2), DialogInterface.BUTTON_NEUTRAL);

		assertEquals(m_Store.getString(R.string.skin_purchase_not_enough_skin), ShadowToast.getTextOfLatestToast());
		// The refusal spends no stamps.
		assertEquals(1, m_Server.getPlayer(ActivityMain.KR_USERID).m_nStamp);
	}

	/** The purchase screen as the store starts it: its OK button pays (or not) and sets the result. */
	int pay(Intent intent)
	{
		// Builds the purchase screen from the intent the store started, presses OK, and passes the
		// result code to the store through receiveResult.
		ActivityLGUPlusParchase act = Robolectric.buildActivity(ActivityLGUPlusParchase.class, intent).setup().get();
		act.findViewById(R.id.BTN_OK).performClick();
		int nResult = shadowOf(act).getResultCode();
		shadowOf(m_Store).receiveResult(intent, nResult, null);
		return nResult;
	}

	@Test
	public void aPaidSkinIsBoughtOnlyWhenThePaymentAnswersPaid() throws Exception
	{
		openStore();
		// Horizontal: page 2 holds the paid skin.
		m_Store.findViewById(R.id.skin_horizontal).performClick();
		// The horizontal list's second page brings the count to 4, and row 3 is the paid skin.
		waitFor(() -> m_List.getAdapter().getCount() == 4);
		click(preview(3), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(m_Store).getNextStartedActivityForResult().intent;
		assertEquals("Violet", intent.getStringExtra("Name"));

		// Unpaid, the purchase screen answers RESULT_CANCELED, and no horizontal sheet appears
		// within 500 ms.
		assertEquals(Activity.RESULT_CANCELED, pay(intent));
		TestSupport.idle(500);
		assertFalse(skinFile(ActivitySkinStore.CHANGE_NOTE_SKIN_NAME_HORIZONTAL).exists());

		// Paid, the same intent leads to a download and index 8 as the horizontal skin.
		LGUPlusBilling.setPaid(true);
		pay(intent);
		waitFor(() -> skinFile(ActivitySkinStore.CHANGE_NOTE_SKIN_NAME_HORIZONTAL).isFile());
		assertEquals(8, DataSaveFile.getInstance().getSkinInformation().m_nHorizontalNoteSkinIDX);
	}
}
