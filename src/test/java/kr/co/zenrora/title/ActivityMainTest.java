/*
 * Robolectric tests of the title screen: the version label, the SD-card notice and the save flag
 * its end button sets, the option button opening ActivityOption once the cover fade and button
 * effect are over, and the Back key asking before the app quits. Idle periods stand in for the
 * posted messages and timed effects the screen waits on.
 */
package kr.co.zenrora.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityOption;
import kr.co.zenrora.activity.R;
import kr.co.zenrora.util.DataSaveFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest
{
	@Test
	public void titleShowsVersionNoticeAndOpensAMenu() throws Exception
	{
		ActivityMain act = TestSupport.startTitle().get();
		assertEquals("v1.0.5", ((TextView)act.findViewById(R.id.tv_version)).getText().toString());

		// The SD-card notice stays until its end button is chosen.
		TestSupport.idle(100);
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(100);
		// Choosing the end button records in the save data's options that the memory choice was
		// made.
		assertTrue(DataSaveFile.getInstance().getOptionData().m_bInitUseMemory);

		// After the 2-second cover fade, the button effect opens the screen.
		TestSupport.idle(2500);
		act.findViewById(R.id.img_option).performClick();
		// The button effect runs before the screen opens, so the next activity only exists after
		// this idle.
		TestSupport.idle(500);
		assertEquals(ActivityOption.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backOnTheTitleAsksBeforeQuitting() throws Exception
	{
		ActivityMain act = TestSupport.startTitle().get();
		TestSupport.idle(100);
		// Back on the title shows a dialog whose positive button is the quit choice.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertEquals(act.getString(R.string.gameend_ok), dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
