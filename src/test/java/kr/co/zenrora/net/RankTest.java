/*
 * Drives the rank screens under Robolectric against a GameServer that TestSupport.startServer
 * returns, and checks three things: creating a nickname, the song list with its icons, and the
 * ranking that a tapped song opens. It also checks the score upload that DataSaveFile sends when a
 * result is stored. Each test starts its own server and tearDown stops it, so the server's
 * players, store and rank tables are the shared state the assertions read. Server replies arrive
 * on other threads, so each step that depends on the server polls with waitFor instead of
 * asserting at once.
 */
package kr.co.zenrora.net;

import static kr.co.zenrora.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.BindException;
import java.util.function.BooleanSupplier;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityRank;
import kr.co.zenrora.activity.ActivityRankList;
import kr.co.zenrora.activity.R;
import kr.co.zenrora.util.DataSaveFile;

import krserver.GameServer;
import krserver.RankService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rank screens and the score upload against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RankTest
{
	/**
	 * Set by each test rather than by setUp, because scoresReachTheSongsRanking must store a
	 * result before any server is running.
	 */
	GameServer m_Server;

	@Before
	public void setUp() throws Exception
	{
		// Brings the title up first; the rank activities are then built directly from their
		// classes or from the intents they start.
		TestSupport.startTitle();
	}

	@After
	public void tearDown()
	{
		// Ends the server that each test started, so no server from an earlier test answers the
		// next test's requests.
		m_Server.stop();
	}

	/** Opens the rank screen and waits for the first song page and its icons. */
	ActivityRank openRank() throws Exception
	{
		ActivityRank rank = Robolectric.buildActivity(ActivityRank.class).setup().get();
		ListView lv = (ListView)rank.findViewById(R.id.rank_list);
		// Waits until the adapter holds at least one song and the latest dialog is not a showing
		// ProgressDialog, so callers start from a loaded page with its loading dialog gone.
		waitFor(() -> lv.getAdapter().getCount() > 0 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		return rank;
	}

	static String text(Object view)
	{
		// Reads the text of a view found by id; throws ClassCastException if the view is not a
		// TextView.
		return ((TextView)view).getText().toString();
	}

	@Test
	public void aNewPlayerChoosesANicknameAndSeesTheSongs() throws Exception
	{
		m_Server = TestSupport.startServer();
		// Another player already holds taken1, which gives the server a clash to report when this
		// player asks for that name.
		m_Server.getPlayer("other").m_strNickName = "taken1";
		ActivityRank rank = Robolectric.buildActivity(ActivityRank.class).setup().get();
		// A first visit with no nickname on the server opens the nickname dialog; the wait ends
		// once that dialog's edit box exists.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.nickname_eb) != null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		EditText et = (EditText)dlg.findViewById(R.id.nickname_eb);

		// ab_c and ab1 are refused with toasts error_1 and error_2 straight after the click, with
		// no wait, and the same dialog stays open for the next try.
		et.setText("ab_c");
		dlg.findViewById(R.id.nickname_btn_ok).performClick();
		assertEquals(rank.getString(R.string.nickname_create_error_1), ShadowToast.getTextOfLatestToast());
		et.setText("ab1");
		dlg.findViewById(R.id.nickname_btn_ok).performClick();
		assertEquals(rank.getString(R.string.nickname_create_error_2), ShadowToast.getTextOfLatestToast());

		// The server refuses a taken nickname with its error packet; the nickname dialog stays.
		et.setText("taken1");
		dlg.findViewById(R.id.nickname_btn_ok).performClick();
		// The refusal comes back on another thread, so the test waits for any alert other than the
		// nickname dialog, then checks that it names the refused nickname under the network-error
		// title.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dlg);
		AlertDialog err = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(err).getMessage().toString().contains("taken1"));
		assertEquals(rank.getString(R.string.neterror_title), shadowOf(err).getTitle().toString());
		// Dismissing the error must leave the nickname dialog open so the player can choose again.
		err.dismiss();
		assertTrue(dlg.isShowing());

		et.setText("player1");
		dlg.findViewById(R.id.nickname_btn_ok).performClick();
		// On success the dialog closes, the name shows on screen, and the server stores it for
		// KR_USERID.
		waitFor(() -> !dlg.isShowing());
		assertEquals("player1", text(rank.findViewById(R.id.tv_mynickname)));
		assertEquals("player1", m_Server.getPlayer(ActivityMain.KR_USERID).m_strNickName);
		rank.finish();

		// A second visit is greeted with the stored nickname, and the songs page in with icons.
		rank = openRank();
		// The rebuilt screen shows the nickname now stored on the server.
		assertEquals("player1", text(rank.findViewById(R.id.tv_mynickname)));
		ListView lv = (ListView)rank.findViewById(R.id.rank_list);
		// One row for every song in the server's store.
		assertEquals(m_Server.m_Store.getRankAudioList().size(), lv.getAdapter().getCount());
		RankService.RankAudio audio = m_Server.m_Store.getRankAudioList().get(0);
		// Icons load asynchronously, so getView rebuilds the first row on each poll until its
		// image holds a BitmapDrawable 80 pixels wide.
		waitFor(() -> ((ImageView)lv.getAdapter().getView(0, null, lv).findViewById(R.id.rank_audioimage)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable)((ImageView)lv.getAdapter().getView(0, null, lv).findViewById(R.id.rank_audioimage)).getDrawable()).getBitmap().getWidth() == 80);
		assertEquals(audio.m_strAudioName, text(lv.getAdapter().getView(0, null, lv).findViewById(R.id.rank_audioname)));
	}

	@Test
	public void scoresReachTheSongsRanking() throws Exception
	{
		// A result saved while the server is away reaches it when the song is tapped in the rank
		// screen (COMM_RANK_REGISTRY with the player's totals).
		DataSaveFile dsf = DataSaveFile.getInstance();
		// 12345 with combo 67 on BUTTON_5 / LEVEL_HARD is the figure the ranking row must show
		// later.
		dsf.setAudioResult(101, DataSaveFile.eBUTTON_TYPE.BUTTON_5, DataSaveFile.eLEVEL_TYPE.LEVEL_HARD, 12345, 67, 50, 10, 5, 2, new int[3]);
		Thread.sleep(500);		// its upload finds no server
		m_Server = TestSupport.startServer();
		// The ranking row will then read player1.
		m_Server.getPlayer(ActivityMain.KR_USERID).m_strNickName = "player1";
		RankService.RankAudio audio = m_Server.m_Store.getRankAudioList().get(0);
		// The test relies on song 101 being the first row, which the item click at position 0
		// selects.
		assertEquals(101, audio.m_nAudioIDX);

		ActivityRank rank = openRank();
		// Still empty after the screen has loaded, so the row found later must come from the tap.
		assertTrue(m_Server.m_Rank.getRanking(101).isEmpty());
		ListView lv = (ListView)rank.findViewById(R.id.rank_list);
		lv.performItemClick(null, 0, 0);
		// Robolectric only records the started intent, so the test builds ActivityRankList from
		// it.
		Intent intent = shadowOf(rank).getNextStartedActivity();
		ActivityRankList list = Robolectric.buildActivity(ActivityRankList.class, intent).setup().get();
		ListView rows = (ListView)list.findViewById(R.id.ranklistview);
		// One row: the only player with a result for song 101.
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals(audio.m_strAudioName, text(list.findViewById(R.id.rank_tv_audioname)));
		// Rank prefix [ 1 ] and the nickname, then the stored score and combo.
		assertEquals("[ 1 ] player1", text(rows.getAdapter().getView(0, null, rows).findViewById(R.id.rankdata_nickname)));
		assertEquals("Score : 12345, Combo : 67", text(rows.getAdapter().getView(0, null, rows).findViewById(R.id.rankdata_highscore)));

		// A new high score is uploaded at once by DataSaveFile's thread: the totals, then the slot.
		dsf.setAudioResult(101, DataSaveFile.eBUTTON_TYPE.BUTTON_3, DataSaveFile.eLEVEL_TYPE.LEVEL_EASY, 500, 10, 8, 2, 0, 0, new int[3]);
		// Waits until the BUTTON_3 / LEVEL_EASY slot, which the server lists as button 0 and level
		// 0, holds 500.
		waitFor(() -> m_Server.m_Rank.getDetail(101).stream().anyMatch(d -> d.m_nButton == 0 && d.m_nLevel == 0 && d.m_nHighScore == 500));
		// The ranking total is the sum of the player's slots: 12345 + 500 = 12845.
		assertEquals(12845, m_Server.m_Rank.getRanking(101).get(0).m_nHighScore);
	}

	@Test
	public void aScoreUploadClosesItsConnection() throws Exception
	{
		// Started before the result is stored, so the upload can connect at once.
		m_Server = TestSupport.startServer();
		DataSaveFile.getInstance().setAudioResult(101, DataSaveFile.eBUTTON_TYPE.BUTTON_3, DataSaveFile.eLEVEL_TYPE.LEVEL_EASY, 500, 10, 8, 2, 0, 0, new int[3]);
		// The upload must land first; until then there was no connection, so a missing Client
		// thread would prove nothing.
		waitFor(() -> !m_Server.m_Rank.getDetail(101).isEmpty());
		// The server's thread for the connection ends when the client closes it.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof krserver.Client));
	}
}
