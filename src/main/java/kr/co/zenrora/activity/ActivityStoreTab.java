/*
 * Runs the music store: a tabbed and paged item list with search, item details, free, paid or
 * stamp purchase, download of each song, and gifts. Every request is a packet on m_Net
 * (ResetSendBuffer, then the fields, then SendPacket). Every answer arrives as a message on
 * m_Handler, which updates state and often sends the next request, for example item click, item
 * information, purchase dialog, purchase, then one download per song. m_PurchaseItem,
 * m_PurchaseAudio and m_nDownloadIDX carry an item through that chain. Paid steps open a billing
 * screen for a result. One ProgressDialog field serves both the wait spinner and the download bar.
 */
package kr.co.zenrora.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import kr.co.zenrora.util.DataManager;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.AudioInfo;
import kr.co.zenrora.vo.MusicItem;
import kr.co.zenrora.vo.MusicListItem;
import kr.co.zenrora.vo.MusicPresent;

import ndk.Network.KR_AudioFile;
import ndk.Network.KR_Network;

//------------------------------------------------------------------------------
// 음악 스토어 : 탭(TOP, 무료, 싱글, 패키지)별 목록, 검색, 구매, 다운로드, 선물
public class ActivityStoreTab extends Activity
{
	//-- 구매 타입
	final static int PURCHASE_TYPE_FREE		= 0;
	/**
	 * Sent as the purchase type in COMM_MUSIC_PURCHASE. PRICE is sent only after the billing
	 * screen returns RESULT_OK.
	 */
	final static int PURCHASE_TYPE_PRICE	= 1;
	final static int PURCHASE_TYPE_STAMP	= 2;

	//-- 선물 받는 사람 구분
	final static byte PRESENT_BY_HANDSET	= 0;
	/**
	 * Sent right after the item index in COMM_MUSIC_PRESENT, to say whether the destination text
	 * is a phone number or a nickname.
	 */
	final static byte PRESENT_BY_NICKNAME	= 1;

	/**
	 * Request codes that let onActivityResult tell an item payment from a gift payment.
	 */
	final int ACT_MUSIC_PURCHASE			= 200;
	final int ACT_PRESENT_PURCHASE			= 201;

	// 서버로 부터 받는 이벤트 (21, 22 는 KR_Network 가 보낸다)
	public final static int eEV_SERVER_CONNECT				= 0;
	/**
	 * These values are the what of messages passed to PostMessage; m_Handler switches on them and
	 * ignores any other value.
	 */
	public final static int eEV_MUSIC_LIST					= 1;
	public final static int eEV_MUSIC_ICON					= 2;
	public final static int eEV_MUSIC_INFORMATION			= 3;
	public final static int eEV_MUSIC_PURCHASE				= 4;
	public final static int eEV_AUDIO_DOWNLOAD				= 5;
	public final static int eEV_AUDIO_DOWNLOAD_FILE			= 6;
	public final static int eEV_AUDIO_DOWNLOAD_BIN			= 7;
	public final static int eEV_AUDIO_DOWNLOAD_COMPLETE		= 8;
	public final static int eEV_MUSIC_PRESENT				= 9;
	public final static int eEV_MUSIC_PRESENT_COMPLETE		= 10;
	public final static int eEV_SERVER_DISCONNECT			= 21;
	public final static int eEV_APPLICATION_UPDATE			= 22;

	// 탭 : 순서가 곧 서버에 보내는 탭 번호
	final static String[] TAB_NAME		= { "TOP", "TAB_FREE", "TAB_SINGLE", "TAB_PACKAGE" };
	/**
	 * Must line up with TAB_NAME index by index. The same index becomes m_nTab, which is sent as
	 * the tab number.
	 */
	final static int[] TAB_IMAGE		= { R.drawable.store_tab_toprecord, R.drawable.store_tab_free, R.drawable.store_tab_single, R.drawable.store_tab_package };

	KR_Network m_Net;
	DataManager m_DB;

	/**
	 * Index into TAB_NAME; it is the first field of every COMM_MUSIC_LIST request.
	 */
	int m_nTab								= 0;
	/**
	 * The last page received; 0 means none yet, so RequestNextList asks for page 1.
	 */
	int m_nPage								= 0;
	/**
	 * Starts true so that the first request after connecting goes out. A reply whose arg2 is 0
	 * stops further page requests.
	 */
	boolean m_bNextPage						= true;
	/**
	 * Sent with every list request. Only ReloadList changes it: a search sets the word and a tab
	 * change resets it to empty.
	 */
	String m_strSearchWord					= "";

	ArrayList<MusicListItem> m_MusicArrayList	= new ArrayList<MusicListItem>();
	MusicListAdapter m_MusicAdapter;

	private int m_nStamp					= 0;
	/**
	 * Set by the connect event. Before that, ReloadList only resets the state, and the connect
	 * event sends the first list request.
	 */
	private boolean m_bConnect				= false;

	//-- 구매하려는 아이템과 그 곡들, 다운로드 중인 곡
	private MusicItem m_PurchaseItem;
	private AudioInfo[] m_PurchaseAudio;
	/**
	 * Which entry of m_PurchaseAudio is downloading; every download event refers to this entry.
	 */
	private int m_nDownloadIDX;
	private MusicPresent m_Present;
	private boolean m_bPresentHandset;		// the last gift went to a phone number

	private TextView m_tvStamp;
	private Button m_btnNextItems;
	private ProgressDialog m_dlgProgress	= null;
	/**
	 * Output for the file now downloading. It is null when no file is open, and then received
	 * blocks only move the progress bar.
	 */
	private FileOutputStream m_fos			= null;

	public Handler m_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// onDestroy sets m_Net to null, so messages arriving after that are dropped here.
			if(m_Net == null)	return;
			switch(msg.what)
			{
			case eEV_SERVER_CONNECT:
				{
					m_bConnect = true;
					// arg1 of the connect event carries the player's stamp count.
					setStamp(msg.arg1);
					// m_nPage is still 0 and m_bNextPage true here, so this asks for page 1 of the
					// current tab.
					RequestNextList();
				}
				break;
			case eEV_MUSIC_LIST:
				{
					// Hides the cancelable wait dialog that RequestNextList opened.
					viewWaitProgress(false, true);
					// arg1 is the page just received and arg2 the next-page flag, non-zero meaning
					// more pages follow.
					m_nPage = msg.arg1;
					m_bNextPage = (msg.arg2 != 0);
					m_btnNextItems.setVisibility(m_bNextPage ? View.VISIBLE : View.GONE);

					MusicItem[] mi = (MusicItem[]) msg.obj;
					// A toast appears only when the first page of a search is empty. An empty tab
					// list, or an empty later page, shows nothing.
					if(mi.length == 0 && m_nPage == 1 && m_strSearchWord.length() > 0)
					{
						Toast.makeText(ActivityStoreTab.this, getResources().getString(R.string.search_error), Toast.LENGTH_SHORT).show();
					}

					MusicListItem[] mli = new MusicListItem[mi.length];
					for(int i=0;i<mi.length;i++)
					{
						// Items are appended, so pages accumulate as next is pressed; only
						// ReloadList clears the list.
						mli[i] = new MusicListItem(mi[i]);
						m_MusicArrayList.add(mli[i]);
					}
					m_MusicAdapter.notifyDataSetChanged();

					// Icons are fetched off the UI thread, and setDaemon(true) keeps the thread
					// from holding the process open. The thread writes bitmaps into these same
					// MusicListItem objects, and each eEV_MUSIC_ICON only redraws the list.
					ThreadMusicIcon thread = new ThreadMusicIcon(mli);
					thread.setDaemon(true);
					thread.start();
				}
				break;
			case eEV_MUSIC_ICON:
				{
					m_MusicAdapter.notifyDataSetChanged();
				}
				break;
			case eEV_MUSIC_INFORMATION:
				{
					viewWaitProgress(false, false);
					// The songs of m_PurchaseItem. The purchase dialog and every later download
					// step read this array.
					m_PurchaseAudio = (AudioInfo[]) msg.obj;
					viewPurchaseDialog();
				}
				break;
			case eEV_MUSIC_PURCHASE:
				{
					viewWaitProgress(false, false);
					// arg2 is the updated stamp count, shown whether or not the purchase
					// succeeded.
					setStamp(msg.arg2);

					//-- 구매 성공
					if(msg.arg1 == 0)
					{
						// Records the purchase and each of the item's songs locally. The list then
						// shows the item as bought, and the purchase dialog offers a reinstall
						// instead of a purchase.
						DataSaveFile.getInstance().setPurchase();
						for(int i=0;i<m_PurchaseAudio.length;i++)
						{
							DataSaveFile.getInstance().setPurchaseList(m_PurchaseItem.nMusicIDX, m_PurchaseAudio[i].m_nAudioIDX);
						}
						m_MusicAdapter.notifyDataSetChanged();

						// Downloads start at the first song; each completion event moves on to the
						// next.
						m_nDownloadIDX = 0;
						RequestAudioDownload();
					}
					else
					{
						//-- 1 : 스탬프 부족, 그 외 : 살 수 없는 아이템
						Toast.makeText(ActivityStoreTab.this, getResources().getString(msg.arg1 == 1
							? R.string.skin_purchase_not_enough_skin : R.string.store_purchase_audio_none), Toast.LENGTH_LONG).show();
					}
				}
				break;
			case eEV_AUDIO_DOWNLOAD:
				{
					viewWaitProgress(false, false);
					// A non-zero arg1 ends the chain here, and the item's remaining songs are not
					// requested.
					if(msg.arg1 != 0)
					{
						Toast.makeText(ActivityStoreTab.this, getResources().getString(R.string.store_purchase_audio_none), Toast.LENGTH_SHORT).show();
						break;
					}

					AudioInfo ai = m_PurchaseAudio[m_nDownloadIDX];
					// The wait dialog was just dismissed, and a horizontal bar takes its place in
					// m_dlgProgress. Its maximum is arg2, and each received block adds its byte
					// count.
					m_dlgProgress = new ProgressDialog(ActivityStoreTab.this);
					m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					m_dlgProgress.setTitle(getResources().getString(R.string.file_download));
					m_dlgProgress.setMessage(String.format("[ %s ] %s", ai.m_strAudioName, getResources().getString(R.string.file_submsg)));
					m_dlgProgress.setCancelable(false);
					m_dlgProgress.setMax(msg.arg2);
					m_dlgProgress.show();

					// Asks for the first block of the song's data.
					m_Net.ResetSendBuffer();
					m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD_BIN);
				}
				break;
			case eEV_AUDIO_DOWNLOAD_FILE:
				try
				{
					// Any file still open is closed before the next is created. The folder comes
					// from the song's file name and the file name from msg.obj, so each
					// eEV_AUDIO_DOWNLOAD_FILE starts a new file.
					closeDownloadFile();
					File fFolder = KR_AudioFile.getAudioFolder(ActivityStoreTab.this, m_PurchaseAudio[m_nDownloadIDX].m_strFileName);
					fFolder.mkdirs();
					// If this throws, m_fos stays null, and the blocks for this file are dropped
					// while the transfer goes on.
					m_fos = new FileOutputStream(new File(fFolder, (String) msg.obj));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				break;
			case eEV_AUDIO_DOWNLOAD_BIN:
				{
					byte[] byData = (byte[]) msg.obj;
					try
					{
						if(m_fos != null)
						{
							m_fos.write(byData);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					if(m_dlgProgress != null)
					{
						m_dlgProgress.incrementProgressBy(byData.length);
					}

					//-- 다음 데이터 요청
					m_Net.ResetSendBuffer();
					// Each block is answered with a continue request, so the transfer moves one
					// block per round trip, driven from this handler.
					m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD_CONTINUE);
				}
				break;
			case eEV_AUDIO_DOWNLOAD_COMPLETE:
				{
					// Also dismisses the download bar, since it is held in m_dlgProgress.
					viewWaitProgress(false, false);
					closeDownloadFile();

					AudioInfo ai = m_PurchaseAudio[m_nDownloadIDX];
					ai.m_bPurchase = true;
					ai.m_bDownload = true;
					// Saving the song in the local database is what lets getAudioInfo find it, so
					// the purchase dialog marks it as downloaded.
					m_DB.insertAudioData(ai);

					//-- 아이템의 다음 곡
					if(++m_nDownloadIDX < m_PurchaseAudio.length)
					{
						// For an item with three songs, downloads run for index 0, 1 and 2. After
						// the third completion the index is 3, which equals the length, so the
						// completion dialog shows.
						RequestAudioDownload();
					}
					else
					{
						new AlertDialog.Builder(ActivityStoreTab.this)
							.setTitle(getResources().getString(R.string.file_download))
							.setMessage(String.format("[ %s ] %s", m_PurchaseItem.strMusicName, getResources().getString(R.string.file_download_complete)))
							.setNegativeButton(getResources().getString(R.string.btn_close), null)
							.show();
					}
				}
				break;
			case eEV_MUSIC_PRESENT:
				{
					viewWaitProgress(false, false);
					// Kept for the confirmation dialog and for RequestPresentComplete, which sends
					// its nIDX_Sales.
					m_Present = (MusicPresent) msg.obj;
					viewPresentResult();
				}
				break;
			case eEV_MUSIC_PRESENT_COMPLETE:
				{
					viewWaitProgress(false, false);
					// arg2 carries the new stamp count; a non-zero arg1 switches the message to
					// the not-enough-stamps text.
					setStamp(msg.arg2);

					String strMsg = getResources().getString(R.string.present_notice);
					if(msg.arg1 != 0)
					{
						strMsg = getResources().getString(R.string.skin_purchase_not_enough_skin);
					}
					new AlertDialog.Builder(ActivityStoreTab.this)
						.setTitle(getResources().getString(R.string.button_present))
						.setMessage(strMsg)
						.setNegativeButton(getResources().getString(R.string.btn_close), null)
						.show();
				}
				break;
			case eEV_SERVER_DISCONNECT:
				{
					// Not cancelable, and closing it finishes the store.
					viewCloseDialog(R.string.neterror_title, R.string.network_disconnected, false);
				}
				break;
			case eEV_APPLICATION_UPDATE:
				{
					// 최신 버전이 아니다 : 알리고 마켓(T store)의 업데이트로 넘긴다.
					viewCloseDialog(R.string.applicationupdate_title, R.string.applicationupdate_msg_tstore, true);
				}
				break;
			}
		}
	};
	//------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.store);

		m_DB = new DataManager(this);

		//-- 탭
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		// setup must run before addTab when the TabHost is not hosted by a TabActivity.
		tabHost.setup();
		for(int i=0;i<TAB_NAME.length;i++)
		{
			ImageView iv = new ImageView(this);
			iv.setImageResource(TAB_IMAGE[i]);
			// Each tab's content is an empty View. The single list below serves all tabs and is
			// refilled when the tab changes.
			tabHost.addTab(tabHost.newTabSpec(TAB_NAME[i]).setIndicator(iv).setContent(new TabHost.TabContentFactory()
			{
				public View createTabContent(String tag)
				{
					return new View(ActivityStoreTab.this);
				}
			}));
		}
		// m_nTab is read after selecting, so the first list request uses the tab passed in
		// SELECT_TAB.
		tabHost.setCurrentTabByTag(getIntent().getStringExtra("SELECT_TAB"));
		m_nTab = tabHost.getCurrentTab();
		// The listener is added after the starting tab is chosen, so that choice does not trigger
		// ReloadList.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			public void onTabChanged(String tabId)
			{
				for(int i=0;i<TAB_NAME.length;i++)
				{
					// Maps the tab tag back to its index in TAB_NAME.
					if(TAB_NAME[i].equals(tabId))	m_nTab = i;
				}
				ReloadList("");
			}
		});

		//-- 목록
		m_MusicAdapter = new MusicListAdapter();
		ListView list = (ListView)findViewById(R.id.storelist);
		View footer = View.inflate(this, R.layout.musiclistbottombutton, null);
		m_btnNextItems = (Button)footer.findViewById(R.id.btn_storenextitems);
		m_btnNextItems.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				RequestNextList();
			}
		});
		// The footer is added before setAdapter, as older ListView versions require.
		list.addFooterView(footer);
		list.setAdapter(m_MusicAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				// The footer is also a list position, one past the last item, so clicks on it are
				// ignored here.
				if(position >= m_MusicArrayList.size())	return;
				// Stored here, it is read by the information reply and by every later purchase,
				// download and gift step.
				m_PurchaseItem = m_MusicArrayList.get(position).m_MI;

				m_Net.ResetSendBuffer();
				m_Net.SetInt(m_PurchaseItem.nMusicIDX);
				m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_MUSIC_INFORMATION);
				viewWaitProgress(true, false);
			}
		});

		m_tvStamp = (TextView)findViewById(R.id.store_tv_stamp);
		// Shows 0 until the connect event brings the real count.
		setStamp(m_nStamp);

		findViewById(R.id.store_tab_search).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				viewSearchDialog();
			}
		});

		ActivityMain.getActivity().setPlayerPosition(ActivityMain.ePLAYER_POSITION.ePLAYERPOS_STORE);

		// Nothing is requested until eEV_SERVER_CONNECT arrives.
		m_Net = new KR_Network(this, false);
		m_Net.Connect();
	}
	//------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(m_Net != null)
		{
			// m_Net is then set to null, so m_Handler and onActivityResult ignore anything that
			// comes later.
			m_Net.Destroy();
			m_Net.Close();
			m_Net = null;
		}
		// Dismisses any dialog, closes a half-written download file and recycles the icon bitmaps.
		viewWaitProgress(false, false);
		closeDownloadFile();
		ReleaseMusicList();
	}
	//------------------------------------------------------------------------------
	@Override
	public void onPause()
	{
		super.onPause();

		//-- 배경 음악
		ActivityMain.getActivity().BGM_Stop();
	}
	//------------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();

		//-- 배경 음악
		ActivityMain.getActivity().BGM_Play();
	}
	//------------------------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// 검색 or 메뉴 버튼일때만 예외처리하고, 나머지는 통과
		if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	//------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		//-- 결제가 끝나지 않았으면 아무것도 사지 않는다.
		if(resultCode != RESULT_OK || m_Net == null)	return;

		// The request code tells a finished item payment from a finished gift payment.
		if(requestCode == ACT_MUSIC_PURCHASE)
		{
			// Billing has succeeded, so the server is told that this is a paid purchase.
			RequestPurchase(PURCHASE_TYPE_PRICE);
		}
		else if(requestCode == ACT_PRESENT_PURCHASE)
		{
			RequestPresentComplete();
		}
	}
	//------------------------------------------------------------------------------
	public void PostMessage(int what, int arg1, int arg2, Object obj)
	{
		// Goes through m_Handler, so the handling runs on the main thread whichever thread posts.
		Message msg = Message.obtain(m_Handler, what, arg1, arg2, obj);
		m_Handler.sendMessage(msg);
	}
	//------------------------------------------------------------------------------
	void setStamp(int nStamp)
	{
		m_nStamp = nStamp;
		m_tvStamp.setText(String.format("%d", m_nStamp));
	}
	//------------------------------------------------------------------------------
	void ReleaseMusicList()
	{
		// Bitmaps are recycled before the items are dropped. Each was made by createScaledBitmap
		// for its own item only.
		for(int i=0;i<m_MusicArrayList.size();i++)
		{
			if(m_MusicArrayList.get(i).m_Bitmap != null)
			{
				m_MusicArrayList.get(i).m_Bitmap.recycle();
				m_MusicArrayList.get(i).m_Bitmap = null;
			}
		}
		m_MusicArrayList.clear();
	}
	//------------------------------------------------------------------------------
	// 탭이나 검색어가 바뀌면 첫 페이지부터 다시 받는다.
	void ReloadList(String strSearchWord)
	{
		ReleaseMusicList();
		m_MusicAdapter.notifyDataSetChanged();
		m_strSearchWord = strSearchWord;
		m_nPage = 0;
		m_bNextPage = true;
		// Before the connection is up, only the state is reset; the connect event then sends the
		// first request using it.
		if(m_bConnect)	RequestNextList();
	}
	//------------------------------------------------------------------------------
	void RequestNextList()
	{
		// Stops once a reply has said no next page exists.
		if(m_bNextPage == false)	return;

		m_Net.ResetSendBuffer();
		m_Net.SetInt(m_nTab);
		// Asks for the page after the last one received: after page 2 it asks for page 3.
		m_Net.SetInt(m_nPage + 1);
		// The word is sent in a field limited to NET_INFO_MAX_SEARCH_WORD_LENGTH; viewSearchDialog
		// rejects words longer than that in bytes.
		m_Net.SetString(m_strSearchWord, KR_Network.NET_INFO_MAX_SEARCH_WORD_LENGTH);
		m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_MUSIC_LIST);

		// Unlike the other requests, the wait dialog for a list page can be cancelled.
		viewWaitProgress(true, true);
	}
	//------------------------------------------------------------------------------
	void RequestPurchase(int nPurchaseType)
	{
		m_Net.ResetSendBuffer();
		m_Net.SetInt(m_PurchaseItem.nMusicIDX);
		m_Net.SetInt(nPurchaseType);
		m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_MUSIC_PURCHASE);
		viewWaitProgress(true, false);
	}
	//------------------------------------------------------------------------------
	void RequestAudioDownload()
	{
		m_Net.ResetSendBuffer();
		// Requests the song at m_nDownloadIDX; the reply then opens the download bar.
		m_Net.SetInt(m_PurchaseAudio[m_nDownloadIDX].m_nAudioIDX);
		m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD);
		viewWaitProgress(true, false);
	}
	//------------------------------------------------------------------------------
	void RequestPresentComplete()
	{
		m_Net.ResetSendBuffer();
		// nIDX_Sales comes from the gift reply stored in m_Present.
		m_Net.SetInt(m_Present.nIDX_Sales);
		m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_MUSIC_PRESENT_COMPLETE);
		viewWaitProgress(true, false);
	}
	//------------------------------------------------------------------------------
	void closeDownloadFile()
	{
		try
		{
			if(m_fos != null)
			{
				m_fos.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Cleared even if close failed, so the next file always starts from a fresh stream.
		m_fos = null;
	}
	//------------------------------------------------------------------------------
	public void viewWaitProgress(boolean bView, boolean bCancel)
	{
		// Whatever dialog is in the field, the wait spinner or the download bar, is dismissed
		// first, so at most one exists.
		if(m_dlgProgress != null)
		{
			m_dlgProgress.dismiss();
			m_dlgProgress = null;
		}

		if(bView)
		{
			m_dlgProgress = new ProgressDialog(this);
			m_dlgProgress.setMessage(getResources().getString(R.string.progress_loading));
			m_dlgProgress.setCancelable(bCancel);
			m_dlgProgress.show();
		}
	}
	//------------------------------------------------------------------------------
	// 닫기를 누르면 스토어를 닫는다 (bUpdate : 먼저 T store 업데이트로 넘긴다).
	void viewCloseDialog(int nTitleID, int nMessageID, final boolean bUpdate)
	{
		viewWaitProgress(false, false);
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(nTitleID))
			.setMessage(getResources().getString(nMessageID))
			.setNegativeButton(getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The update step runs before the store closes.
					if(bUpdate)	ActivityMain.getActivity().TStore_CheckUpdate();
					finish();
				}
			})
			.setCancelable(false)		// 취소 불가.
			.show();
	}
	//------------------------------------------------------------------------------
	void viewSearchDialog()
	{
		final LinearLayout linear = (LinearLayout)View.inflate(this, R.layout.searchdialog, null);
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.search_title))
			.setMessage(getResources().getString(R.string.search_msg))
			.setView(linear)
			.setPositiveButton(getResources().getString(R.string.search_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The word is trimmed. Its length is checked in bytes of the default charset,
					// since the packet limit counts bytes, so a multi-byte character counts for
					// more than one.
					String strWord = ((EditText)linear.findViewById(R.id.search_editview)).getText().toString().trim();
					if(strWord.length() == 0)
					{
						Toast.makeText(ActivityStoreTab.this, getResources().getString(R.string.search_error_1), Toast.LENGTH_SHORT).show();
					}
					else if(strWord.getBytes().length > KR_Network.NET_INFO_MAX_SEARCH_WORD_LENGTH)
					{
						Toast.makeText(ActivityStoreTab.this, getResources().getString(R.string.search_error_2), Toast.LENGTH_SHORT).show();
					}
					else
					{
						ReloadList(strWord);
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.search_cancel), null)
			.show();
	}
	//------------------------------------------------------------------------------
	// 구매 창 : 설명, 가격, 스탬프, 아이템에 든 곡들 (이미 받은 곡 표시)
	void viewPurchaseDialog()
	{
		final MusicItem mi = m_PurchaseItem;
		LinearLayout linear = (LinearLayout)View.inflate(this, R.layout.musicpurchase, null);

		((TextView)linear.findViewById(R.id.purchase_tv_description)).setText(mi.strDesc);

		TextView tvPrice = (TextView)linear.findViewById(R.id.purchase_tv_price);
		TextView tvStamp = (TextView)linear.findViewById(R.id.purchase_tv_stamp);
		// A paid item shows its price, plus the reward stamps when there are any. A stamp-only
		// item shows the purchase description string. Everything else shows the free text.
		String strPrice = getResources().getString(R.string.store_purchase_description_free);
		if(mi.nPrice > 0)
		{
			strPrice = String.format("%s : %d %s", getResources().getString(R.string.store_purchase_pricename), mi.nPrice, getResources().getString(R.string.money_view));
			if(mi.nRewardStamp > 0)
			{
				strPrice += String.format("\n%s %d %s", getResources().getString(R.string.store_purchase_reward_stamp), mi.nRewardStamp, getResources().getString(R.string.store_purchase_reward_stamp_1));
			}
		}
		else if(mi.nStamp > 0)
		{
			strPrice = getResources().getString(R.string.store_purchase_description);
		}
		tvPrice.setText(strPrice);
		tvStamp.setText(String.format("%s : %d", getResources().getString(R.string.store_purchase_stamp_purchase), mi.nStamp));
		tvStamp.setVisibility(mi.nStamp > 0 ? View.VISIBLE : View.GONE);

		LinearLayout list = (LinearLayout)linear.findViewById(R.id.purchase_list);
		boolean bAllDownload = true;
		for(int i=0;i<m_PurchaseAudio.length;i++)
		{
			AudioInfo ai = m_PurchaseAudio[i];
			// File size is rounded up to whole KB (1 byte shows 1 KB, 2048 shows 2, 2049 shows 3),
			// and play time is shown as m:ss from seconds (125 shows 2:05).
			View row = View.inflate(this, R.layout.musicpurchaseitem, null);
			((TextView)row.findViewById(R.id.store_purchase_tv_audioname)).setText(ai.m_strAudioName);
			((TextView)row.findViewById(R.id.store_purchase_tv_artist)).setText(ai.m_strArtist);
			((TextView)row.findViewById(R.id.store_purchase_tv_filesize)).setText(String.format("%d KB", (ai.m_nFileSize + 1023) / 1024));
			((TextView)row.findViewById(R.id.store_purchase_tv_playtime)).setText(String.format("%d:%02d", ai.m_nPlayTime / 60, ai.m_nPlayTime % 60));
			((TextView)row.findViewById(R.id.store_purchase_tv_description)).setText(ai.m_strDescription);
			((TextView)row.findViewById(R.id.store_purchase_tv_price)).setText(ai.m_nPrice > 0
					? String.format("%d %s", ai.m_nPrice, getResources().getString(R.string.money_view))
					: getResources().getString(R.string.store_purchase_free));

			// A song counts as downloaded when the local database has it; any missing song makes
			// bAllDownload false.
			boolean bDownload = (m_DB.getAudioInfo(ai.m_nAudioIDX) != null);
			row.findViewById(R.id.store_purchase_tv_download).setVisibility(bDownload ? View.VISIBLE : View.INVISIBLE);
			bAllDownload &= bDownload;
			list.addView(row);
		}

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(mi.strMusicName)
			.setView(linear)
			.setNegativeButton(getResources().getString(R.string.store_purchase_cancel), null);

		// Buttons are chosen in priority order. With every song present there is no action button.
		// A previously bought item only reinstalls. A free item gets the free purchase. Otherwise
		// there are price and stamp buttons.
		if(bAllDownload)
		{
			// 이미 모두 받은 아이템
			dlg.setMessage(getResources().getString(R.string.file_download_complete_aready));
		}
		else if(DataSaveFile.getInstance().getPurchaseList(mi.nMusicIDX))
		{
			// 구매한 아이템은 다시 받기만 한다.
			dlg.setPositiveButton(getResources().getString(R.string.file_install), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Starts from the first song, so a reinstall downloads every song of the item
					// again.
					m_nDownloadIDX = 0;
					RequestAudioDownload();
				}
			});
		}
		else if(mi.nPrice <= 0 && mi.nStamp <= 0)
		{
			dlg.setPositiveButton(getResources().getString(R.string.store_purchase_free), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					RequestPurchase(PURCHASE_TYPE_FREE);
				}
			});
		}
		else
		{
			if(mi.nPrice > 0)
			{
				dlg.setPositiveButton(getResources().getString(R.string.store_purchase_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						startPricePurchase(ACT_MUSIC_PURCHASE, mi.nPrice);
					}
				});
			}
			if(mi.nStamp > 0)
			{
				dlg.setNeutralButton(getResources().getString(R.string.store_purchase_coupon), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The stamp count is checked here before any request is sent; the server
						// can still report a shortage through arg1 equal to 1.
						if(mi.nStamp > m_nStamp)
						{
							Toast.makeText(ActivityStoreTab.this, 
								getResources().getString(R.string.skin_purchase_not_enough_skin), Toast.LENGTH_LONG).show();
						}
						else
						{
							RequestPurchase(PURCHASE_TYPE_STAMP);
						}
					}
				});
			}
		}

		// The dialog is kept because the gift button dismisses it before opening the gift dialog.
		final AlertDialog dlgPurchase = dlg.show();

		//-- 선물 (무료 아이템은 선물하지 않는다)
		Button btnPresent = (Button)linear.findViewById(R.id.btn_present);
		// Free items cannot be gifted, so the button shows only for a price or a stamp cost.
		btnPresent.setVisibility(mi.nPrice > 0 || mi.nStamp > 0 ? View.VISIBLE : View.GONE);
		btnPresent.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dlgPurchase.dismiss();
				viewPresentDialog();
			}
		});
	}
	//------------------------------------------------------------------------------
	void startPricePurchase(int nRequestCode, int nPrice)
	{
		//-- 결제 통신사는 빌드 시 고정 (12 : LG 유플러스)
		Intent intent = new Intent(this, ActivityMain.KR_CARRIER_ID == ActivityMain.CARRIER_ID_KT ? ActivityKTOllehPurchase.class : ActivityLGUPlusParchase.class);
		// These extra names must match the ones the billing screen reads: Name, Price and
		// MusicIDX.
		intent.putExtra("Name", m_PurchaseItem.strMusicName);
		intent.putExtra("Price", nPrice);
		intent.putExtra("MusicIDX", m_PurchaseItem.nMusicIDX);
		startActivityForResult(intent, nRequestCode);
	}
	//------------------------------------------------------------------------------
	// 선물하기 : 전화번호 또는 닉네임으로 받는 사람을 정한다.
	void viewPresentDialog()
	{
		final MusicItem mi = m_PurchaseItem;
		final LinearLayout linear = (LinearLayout)View.inflate(this, R.layout.present_dialog, null);
		((TextView)linear.findViewById(R.id.tv_title)).setText(mi.strMusicName);
		// A stamp cost takes precedence, so an item with both a stamp cost and a price is gifted
		// with stamps.
		final boolean bStamp = (mi.nStamp > 0);
		((TextView)linear.findViewById(R.id.tv_present_purchase_info)).setText(bStamp
				? String.format("%s : %d", getResources().getString(R.string.present_by_stamp), mi.nStamp)
				: String.format("%s : %d %s", getResources().getString(R.string.present_by_price), mi.nPrice, getResources().getString(R.string.money_view)));

		new AlertDialog.Builder(this)
			.setView(linear)
			.setPositiveButton(getResources().getString(R.string.button_present), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String strDest = ((EditText)linear.findViewById(R.id.et_text)).getText().toString().trim();
					boolean bHandset = ((RadioButton)linear.findViewById(R.id.rb_phonenumber)).isChecked();
					if(strDest.length() == 0)
					{
						Toast.makeText(ActivityStoreTab.this, getResources().getString(R.string.present_error_1), Toast.LENGTH_SHORT).show();
					}
					else if(bHandset && !strDest.matches("^[0-9]{10,11}$"))
					{
						// A phone number must be exactly 10 or 11 digits: "0123456789" passes,
						// while "012-345-6789" is rejected.
						Toast.makeText(ActivityStoreTab.this, getResources().getString(R.string.present_error_2), Toast.LENGTH_SHORT).show();
					}
					else if(bStamp && mi.nStamp > m_nStamp)
					{
						Toast.makeText(ActivityStoreTab.this, getResources().getString(R.string.skin_purchase_not_enough_skin), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Remembered for the confirmation dialog, which labels the receiver as a
						// phone number or a nickname.
						m_bPresentHandset = bHandset;
						m_Net.ResetSendBuffer();
						m_Net.SetInt(mi.nMusicIDX);
						m_Net.SetByte(bHandset ? PRESENT_BY_HANDSET : PRESENT_BY_NICKNAME);
						// Phone numbers and nicknames are both sent in a field of
						// MAX_NICKNAME_LENGTH.
						m_Net.SetString(strDest, KR_Network.MAX_NICKNAME_LENGTH);
						// The last byte is 0 for a stamp gift and 1 for a paid gift.
						m_Net.SetByte((byte)(bStamp ? 0 : 1));
						m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_MUSIC_PRESENT);
						viewWaitProgress(true, false);
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), null)
			.show();
	}
	//------------------------------------------------------------------------------
	// 선물 확인 : 실패면 서버의 메시지, 성공이면 받는 사람을 보이고 결제 후 완료를 보낸다.
	void viewPresentResult()
	{
		final MusicPresent mp = m_Present;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getResources().getString(R.string.button_present));
		// Only nResult 1 counts as success; any other value shows the server's own message.
		if(mp.nResult != 1)
		{
			dlg.setMessage(mp.strErrorMsg)
				.setNegativeButton(getResources().getString(R.string.btn_close), null)
				.show();
			return;
		}

		dlg.setMessage(String.format("%s : %s\n%s", getResources().getString(m_bPresentHandset ? R.string.present_by_handset : R.string.present_by_nickname), mp.strDestUser, m_PurchaseItem.strMusicName))
			.setPositiveButton(getResources().getString(R.string.store_purchase_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Purchase type 0 completes the gift at once. Otherwise the billing screen
					// runs first, and onActivityResult sends the completion only on RESULT_OK.
					if(mp.nPurchaseType == 0)
					{
						RequestPresentComplete();
					}
					else
					{
						startPricePurchase(ACT_PRESENT_PURCHASE, m_PurchaseItem.nPrice);
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.store_purchase_cancel), null)
			.show();
	}
	//------------------------------------------------------------------------------
	class ThreadMusicIcon extends Thread
	{
		MusicListItem[] m_MLI;

		public ThreadMusicIcon(MusicListItem[] mli)
		{
			m_MLI = mli;
		}

		public void run()
		{
			for(int i=0;i<m_MLI.length;i++)
			{
				try
				{
					// Each item's icon is downloaded from its URL and decoded; an image that
					// cannot be decoded leaves the item without a bitmap.
					InputStream inputStream = new URL(m_MLI[i].m_MI.strImgURL).openStream();
					Bitmap src = BitmapFactory.decodeStream(inputStream, null, null);
					if(src != null)
					{
						// Scaled to 80 by 80 pixels with filtering, and the full-size source is
						// recycled right away.
						m_MLI[i].m_Bitmap = Bitmap.createScaledBitmap(src, 80, 80, true);
						src.recycle();
					}
					inputStream.close();
				}
				catch (IOException e)
				{
					// A failed download leaves m_Bitmap null, so the row keeps its default icon.
					m_MLI[i].m_Bitmap = null;
				}

				// Posted after each icon, so the list redraws as icons arrive rather than once at
				// the end.
				PostMessage(eEV_MUSIC_ICON, 0, 0, null);
			}
		}
	}
	//------------------------------------------------------------------------------
	class MusicListAdapter extends ArrayAdapter<MusicListItem>
	{
		public MusicListAdapter()
		{
			// The adapter wraps m_MusicArrayList itself, so additions and clears show up after
			// notifyDataSetChanged.
			super(ActivityStoreTab.this, R.layout.musicitem, m_MusicArrayList);
		}

		public View getView(int nPos, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.musicitem, parent, false);
			}

			MusicListItem mli = m_MusicArrayList.get(nPos);
			// Price column: a paid item shows its price, a stamp-only item shows nothing because
			// the stamp column covers it, and a free item shows the free label.
			MusicItem mi = mli.m_MI;

			((TextView)convertView.findViewById(R.id.store_text1)).setText(mi.strMusicName);
			((TextView)convertView.findViewById(R.id.store_text2)).setText(mi.strArtist);
			((TextView)convertView.findViewById(R.id.store_text3)).setText(mi.nPrice > 0
					? String.format("%d %s", mi.nPrice, getResources().getString(R.string.money_view))
					: (mi.nStamp > 0 ? "" : getResources().getString(R.string.store_purchase_free)));

			TextView tvStamp = (TextView)convertView.findViewById(R.id.store_text4);
			tvStamp.setText(String.format("%d", mi.nStamp));
			tvStamp.setVisibility(mi.nStamp > 0 ? View.VISIBLE : View.INVISIBLE);
			convertView.findViewById(R.id.store_img_stamp_icon).setVisibility(mi.nStamp > 0 ? View.VISIBLE : View.INVISIBLE);

			//-- 구매한 아이템 표시
			convertView.findViewById(R.id.store_text5).setVisibility(DataSaveFile.getInstance().getPurchaseList(mi.nMusicIDX) ? View.VISIBLE : View.INVISIBLE);

			ImageView iv = (ImageView)convertView.findViewById(R.id.store_img);
			// Until the icon thread has filled m_Bitmap, or when it fails, the item's default icon
			// resource is shown.
			if(mli.m_Bitmap != null)
			{
				iv.setImageBitmap(mli.m_Bitmap);
			}
			else
			{
				iv.setImageResource(mli.m_nDefaultIcon);
			}

			return convertView;
		}
	}
}
