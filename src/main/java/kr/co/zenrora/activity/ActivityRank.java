/*
 * Shows the rhythm-game audio tracks for which rankings exist and opens the per-track ranking
 * screen when one is tapped. There are two lists: a server catalogue loaded page by page over
 * KR_Network, and the player's local tracks read once from DataManager. The network layer reports
 * back through PostMessage into m_Handler, so every reply is handled on the UI thread. The handler
 * first checks the player has a nickname and then drives the paging requests. Track icons come
 * either from local PNG files or from a background MusicIconThread, whose progress messages
 * refresh the adapter.
 */
package kr.co.zenrora.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.zenrora.util.DataManager;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.AudioInfo;

import ndk.Network.KR_Network;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds the ranking screen's list state; m_Net and m_ActRankList are static so other screens can
 * reach the live connection and forward replies.
 */
public class ActivityRank extends Activity
{
	/**
	 * Event codes for m_Handler; they arrive as Message.what through PostMessage.
	 */
	final static public int eEV_RANK_CONNECT = 0;
	final static public int eEV_RANK_AUDIO_LIST = 1;
	final static public int eEV_RANK_AUDIO = 2;
	final static public int eEV_RANK_NICKNAME_CREATE_COMPLETE = 3;
	final static public int eEV_RANK_SERVER_DISCONNECT = 4;
	final static public int eEV_RANK_ICON_IMAGE_UPDATE = 100;
	
	ProgressDialog m_dlgProgress;
	
	/**
	 * One connection per screen, created in onCreate and closed and nulled in onDestroy.
	 */
	static public KR_Network m_Net = null;
	static public ActivityRankList m_ActRankList = null;
	
	ListAdapter m_Adapter;
	
	RankListAdapter m_RankAdapter;
	ArrayList<RankData> m_arRankData = new ArrayList<RankData>();
	
	ArrayList<AudioList> m_arAudioData = new ArrayList<AudioList>();
	ArrayList<AudioList> m_arMyAudio = new ArrayList<AudioList>();
	/**
	 * Points at either m_arAudioData or m_arMyAudio, and ListAdapter always reads through it, so
	 * swapping it and calling notifyDataSetChanged switches the visible list.
	 */
	ArrayList<AudioList> m_arAudioList;
	/**
	 * Next catalogue page to request; set to the server's page number plus one after each reply,
	 * so a reply for page 1 makes the next request ask for page 2.
	 */
	int m_nAudioPage = 1;
	int m_nRankPage = 1;
	/**
	 * Cleared once the server reports no further page, which stops the scroll listener from
	 * requesting more.
	 */
	boolean m_bRequest = true;
	/**
	 * Item count at which the last page request was sent, so reaching the same list end again does
	 * not send a duplicate request.
	 */
	int m_nItemEnd = 0;
	int m_nSelAudioIDX;
	/**
	 * Set from outside this file's visible logic; the rank dialog's next button only pages forward
	 * while it is true.
	 */
	boolean m_bRankNext = false;
	
	private final byte LIST_STORE_AUDIO = 0;
	private final byte LIST_MY_AUDIO = 1;
	/**
	 * Chooses between the store list and the local list; only the store list is paged from the
	 * server.
	 */
	private byte SELECT_LIST_TYPE = 0;
	
	String m_MyNickName = "";
	AlertDialog.Builder m_dlgRank;
	private Dialog m_dlgNickName = null;
	
    /**
     * Builds both lists and their listeners before connecting, because the connect reply arrives
     * later through m_Handler and expects the adapter and nickname view to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.rank);
        
        ActivityMain.getActivity().setPlayerPosition(ActivityMain.ePLAYER_POSITION.ePLAYERPOS_RANK);
        
        m_Adapter = new ListAdapter(this, R.layout.rankaudiolist, R.drawable.icon);
        ListView lv = (ListView)findViewById(R.id.rank_list);
        m_arAudioList = m_arAudioData;
        lv.setAdapter(m_Adapter);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position indexes whichever list is currently selected, so the tapped track comes
				// from that list.
				AudioList al = m_arAudioList.get(position);
				
    			DataSaveFile dsf = DataSaveFile.getInstance();
    			DataSaveFile.CAudioResult ar = dsf.getAudioResult(al.m_nAudioIDX);
    			// A score is registered only when a local result exists for the track; the ranking
    			// screen opens either way.
    			if (null != ar)
    			{
    				int i, k;
    				int nHighScore = 0, nMaxCombo = 0;
    				int nKrazy = 0, nGood = 0, nBad = 0, nMiss = 0;
    				
    				// Adds up every button-count and difficulty cell into one total per statistic;
    				// for example, high scores of 1000 and 500 in two cells are sent as 1500.
    				for (i = 0; i < DataSaveFile.BUTTON_MAX; i++)
    				{
    					for (k = 0; k < DataSaveFile.LEVEL_MAX; k++)
    					{
    						nHighScore += ar.m_nHighScore[i][k];
    						nMaxCombo += ar.m_nMaxCombo[i][k];
    						nKrazy += ar.m_nKrazy[i][k];
    						nGood += ar.m_nGood[i][k];
    						nBad += ar.m_nBad[i][k];
    						nMiss += ar.m_nMiss[i][k];
    					}
    				}
    				
    				// Send Game Data.
    				m_Net.ResetSendBuffer();
    				m_Net.SetInt(al.m_nAudioIDX);
    				
    				m_Net.SetInt(nHighScore);
    				m_Net.SetInt(nMaxCombo);
    				m_Net.SetInt(nKrazy);
    				m_Net.SetInt(nGood);
    				m_Net.SetInt(nBad);
    				m_Net.SetInt(nMiss);
    				m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_RANK_REGISTRY);
    			}
    			
    			Intent intent = new Intent(ActivityRank.this, ActivityRankList.class);
    			intent.putExtra("audioidx", al.m_nAudioIDX);
    			intent.putExtra("audioname", al.m_strAudioName);
    			intent.putExtra("nickname", m_MyNickName);
    			startActivity(intent);
			}
        });
        
        lv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (m_bRequest)
				{
					// For example, with 20 items, firstVisibleItem 15 and 5 visible, the sum is 20
					// and one request is sent; m_nItemEnd becomes 20, so nothing more is sent
					// until the list grows.
					if (m_nItemEnd < totalItemCount)
					{
						// The local list is complete already, so reaching its end never requests a
						// page.
						if (SELECT_LIST_TYPE == LIST_MY_AUDIO)
							return;
						
						if (totalItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount)
						{
							m_nItemEnd = totalItemCount;
							
							if (m_Net != null)
							{
								m_Net.ResetSendBuffer();
								m_Net.SetInt(m_nAudioPage);
								m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_RANK_AUDIO_LIST);
								
								viewWaitProgress(true);
							}
						}
					}
				}
			}
        });
        
        DataManager dm = new DataManager(this);
        // Local tracks have no URL, so their icons come only from files on disk; a missing or
        // unreadable file leaves the bitmap null, and the adapter then shows the default icon.
        AudioInfo[] ai = dm.selectAudioData(0);
        
        if (ai != null)
        {
        	int i;
        	
        	for (i = 0; i < ai.length; i++)
        	{
        		AudioList al;
    			String strFileName;
    			
    			al = new AudioList(ai[i].m_nAudioIDX, ai[i].m_strAudioName, null);
    			
    			File targetDir;
    			
    			targetDir = getDir(ai[i].m_strFileName, Context.MODE_PRIVATE);
    			strFileName = ai[i].m_strFileName + ".png";
    			try {
	    			File targetFile;
	    			
	    			// The user's storage option decides whether the icon is read from external
	    			// storage or from the app's private directory named after the track file.
	    			if (DataSaveFile.getInstance().getOptionData().m_bUseSD)
	    			{
	    				String strIconPath;
	    				
	    				strIconPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ActivityMain.PATH_SD_MEMORY_ROOT + "/" + ai[i].m_strFileName + "/" + strFileName;
	    				targetFile = new File(strIconPath);
	    			}
	    			else
	    				targetFile = new File(targetDir, strFileName);
	    			
	    			if (true == targetFile.isFile())
	    			{
	    				FileInputStream fis = new FileInputStream(targetFile);
	    				al.m_Bitmap = BitmapFactory.decodeStream(fis, null, null);
	    				fis.close();
	    			}
	    		} catch (Exception e) {}
    			
    			m_arMyAudio.add(al);
        	}
        }
        
        final ImageButton btnAll = (ImageButton)findViewById(R.id.rank_audio_all);
        final ImageButton btnGet = (ImageButton)findViewById(R.id.rank_audio_mine);
        btnAll.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				SELECT_LIST_TYPE = LIST_STORE_AUDIO;
				btnAll.setBackgroundResource(R.drawable.rank_button_all_click);
				btnGet.setBackgroundResource(R.drawable.rank_button_get_);
				
				// Audio List적용.
				m_arAudioList = m_arAudioData;
				
				// Adapter 적용.
				m_Adapter.notifyDataSetChanged();
			}
        });
        
        btnGet.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				SELECT_LIST_TYPE = LIST_MY_AUDIO;
				btnAll.setBackgroundResource(R.drawable.rank_button_all_);
				btnGet.setBackgroundResource(R.drawable.rank_button_get_click);
				
				// Audio List적용.
				m_arAudioList = m_arMyAudio;
				
				// Adapter 적용.
				m_Adapter.notifyDataSetChanged();
			}
		});
        
        // The spinner stays up until the connect reply; cancelling it closes the screen.
        viewWaitProgress(true);
        m_Net = new KR_Network(this, false);
        m_Net.Connect();
    }
    
    public void onPause()
    {
    	super.onPause();
    	ActivityMain.getActivity().BGM_Stop();
    }
    
    public void onResume()
    {
    	super.onResume();
    	ActivityMain.getActivity().BGM_Play();
    }
    
    /**
     * Shuts the connection and clears the static reference so other screens stop sending through a
     * closed connection.
     */
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	super.finish();
    	if (m_Net != null)
    	{
	    	m_Net.Destroy();
	    	m_Net.Close();
    	}
    	m_Net = null;
    	System.gc();
    }
    
	/**
	 * The key is always passed to the superclass first; the return value then reports true only
	 * for Search and Menu key-down events.
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		super.dispatchKeyEvent(event);
		boolean bHook = false;

		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Search key
			if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
				bHook = true;

			// Menu key
			else if(event.getKeyCode() == KeyEvent.KEYCODE_MENU)
				bHook = true;
		}
		return (bHook);
	} 
	
    // Post message to Handler
    public void PostMessage(int what, int arg1, int arg2, Object obj)
    {
    	Message msg = Message.obtain(m_Handler, what, arg1, arg2, obj);
		m_Handler.sendMessage(msg);
    }
    
	/**
	 * Handles network replies in order; for the list case, the values must be read in exactly the
	 * order the server wrote them.
	 */
	public Handler m_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case eEV_RANK_CONNECT:
				String strNickName = (String)msg.obj;
				
				// An empty nickname means the account has none yet, so a non-cancellable dialog
				// asks for one before any list is requested.
				if (0 < strNickName.length())
				{
					m_MyNickName = strNickName;
					TextView tv = (TextView)findViewById(R.id.tv_mynickname);
					tv.setText(m_MyNickName);
					
					viewWaitProgress(true);
					
					m_Net.ResetSendBuffer();
					m_Net.SetInt(m_nAudioPage);
					m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_RANK_AUDIO_LIST);
				}
				else
				{
					viewWaitProgress(false);
					
					LinearLayout linear = (LinearLayout)View.inflate(ActivityRank.this, R.layout.inputnickname, null);
					
					String strTitle = getResources().getString(R.string.nickname_title);
					
					m_dlgNickName = new AlertDialog.Builder(ActivityRank.this)
						.setView(linear).setTitle(strTitle).setCancelable(false).show();
					
					m_dlgNickName.findViewById(R.id.nickname_btn_ok).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							EditText etNickName = (EditText)m_dlgNickName.findViewById(R.id.nickname_eb);
							
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etNickName.getWindowToken(), 0);
							
							// The pattern is anchored at both ends, so any character other than an
							// ASCII letter or digit, or an empty entry, fails the check.
							String regEx = "^[a-zA-Z0-9]+$";	// 영문, 숫자만
							String strNickName = etNickName.getText().toString();
							Pattern pat = Pattern.compile(regEx);
							Matcher match = pat.matcher(strNickName);
							
							if (!match.find())		// 영문,숫자가 아닌게 있다면 에러메시지.
							{
								Toast.makeText(ActivityRank.this, getResources().getString(R.string.nickname_create_error_1), Toast.LENGTH_LONG).show();
							}
							else if (4 > strNickName.length())	// 닉네임이 너무짧을경우
							{
								Toast.makeText(ActivityRank.this, getResources().getString(R.string.nickname_create_error_2), Toast.LENGTH_LONG).show();
							}
							else
							{
								// 서버에 전송.
								m_Net.ResetSendBuffer();
								m_Net.SetString(strNickName, KR_Network.MAX_NICKNAME_LENGTH);
								m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_NICKNAME_CREATE);
							}
						}
					});
				}
				break;
				
			case eEV_RANK_AUDIO_LIST:
				// Reply layout is page number, a more-pages byte, a count, then for each track an
				// index, a fixed-length name, a URL length and the URL.
				int nPage = m_Net.GetInt();
				byte byNext = m_Net.GetByte();
				
				int nCount = m_Net.GetInt();
				
				if (nCount > 0)
				{
					AudioList al;
					// Only the new page's entries are passed to the icon thread, so icons already
					// loaded are not downloaded again.
					AudioList alThrow[] = new AudioList[nCount];
					int i;
					
					for (i = 0; i < nCount; i++)
					{
						int nIDX = m_Net.GetInt();
						String strAudioName = m_Net.GetString(KR_Network.NET_INFO_MAX_AUDIO_NAME);
						int nLen = m_Net.GetInt();
						String strUrl = m_Net.GetString(nLen);
						
						al = new AudioList(nIDX, strAudioName, strUrl);
						alThrow[i] = al;
						// Pages are appended, so the store list grows with each reply and is never
						// cleared here.
						m_arAudioData.add(al);
					}
					
					m_nAudioPage = nPage + 1;
					
					// Switches back to the store list even if the local list was showing.
					m_arAudioList = m_arAudioData;
					m_Adapter.notifyDataSetChanged();
					
					// Load the icons in the background.
					MusicIconThread thread = new MusicIconThread(m_Handler, alThrow);
					thread.setDaemon(true);
					thread.start();
				}
				else
				{
					// With items, the spinner stays until the first icon update; with none, it is
					// dismissed here because no icon thread will run.
					viewWaitProgress(false);
				}
				
				if (byNext == 0)
					m_bRequest = false;
				
				break;
				
			case eEV_RANK_AUDIO:
				// Rank replies for one track are handled by the ranking screen if it is open;
				// otherwise the event is dropped.
				if (m_ActRankList != null)
				{
					m_ActRankList.PostMessage(ActivityRankList.eEV_RANKLIST_AUDIO, 0, 0, null);
				}
				
				break;
				
			case eEV_RANK_NICKNAME_CREATE_COMPLETE:
				Toast.makeText(ActivityRank.this, "Create NickName : " + msg.obj, Toast.LENGTH_LONG).show();
				if (m_dlgNickName != null)
				{
					m_dlgNickName.dismiss();
					m_dlgNickName = null;
				}
				
				// The server's confirmed nickname replaces the typed one; the first page is then
				// requested, as after a normal connect.
				m_MyNickName = (String)msg.obj;
				TextView tv = (TextView)findViewById(R.id.tv_mynickname);
				tv.setText(m_MyNickName);
				
				viewWaitProgress(true);
				
				m_Net.ResetSendBuffer();
				m_Net.SetInt(m_nAudioPage);
				m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_RANK_AUDIO_LIST);
				
				break;
				
			case eEV_RANK_SERVER_DISCONNECT:
				Toast.makeText(ActivityRank.this, getResources().getString(R.string.network_disconnected), Toast.LENGTH_SHORT).show();
				
				// The close dialog is shown only while the connection object still exists;
				// pressing its button finishes the screen.
				if (m_Net != null)
				{
					new AlertDialog.Builder(ActivityRank.this)
					.setTitle(getResources().getString(R.string.neterror_title))
					.setMessage(getResources().getString(R.string.network_disconnected))
					.setNegativeButton(getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					}).setCancelable(false).show();
				}
				
				break;
				
			case eEV_RANK_ICON_IMAGE_UPDATE:
				// Each downloaded icon triggers this, so the first one dismisses the spinner and
				// each one redraws the list with the bitmaps set so far.
				viewWaitProgress(false);
				
				m_Adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * Builds a paged rank dialog for m_nSelAudioIDX; the buttons change m_nRankPage before
	 * sending, so the new page number goes in the request.
	 */
	void CreateRankDialog()
	{
		LinearLayout linear = (LinearLayout)View.inflate(ActivityRank.this, R.layout.rankdialog, null);
		
		ListView lv = (ListView)linear.findViewById(R.id.rankdlg_list);
		
		Button prev = (Button)linear.findViewById(R.id.rankdlg_prev);
		prev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Page 1 is the floor; from page 3, prev asks for page 2.
				if (1 != m_nRankPage)
				{
					m_Net.ResetSendBuffer();
					m_Net.SetInt(m_nSelAudioIDX);
					m_Net.SetInt(--m_nRankPage);
					m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_RANK_AUDIO);
				}
			}
        });
		
		Button next = (Button)linear.findViewById(R.id.rankdlg_next);
		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (m_bRankNext)
				{
					m_Net.ResetSendBuffer();
					m_Net.SetInt(m_nSelAudioIDX);
					m_Net.SetInt(++m_nRankPage);
					m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_RANK_AUDIO);
				}
			}
        });
		
		Button back = (Button)linear.findViewById(R.id.rankdlg_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				
			}
        });
		
		// The adapter reads m_arRankData, so a refresh shows whatever that list holds at the time.
		m_RankAdapter = new RankListAdapter(linear.getContext(), R.layout.rankdatalist);
		lv.setAdapter(m_RankAdapter);
		
		m_dlgRank = new AlertDialog.Builder(this);
		m_dlgRank.setTitle("RANK").setView(linear);
		m_dlgRank.show();
	}
	
	// Wait Progress for Loading.
	public void viewWaitProgress(boolean bView)
	{
		// Any existing dialog is dismissed first, so at most one spinner is on screen and passing
		// false only hides it.
		if (m_dlgProgress != null)
		{
			m_dlgProgress.dismiss();
			m_dlgProgress = null;
		}
		
		if (bView)
		{
			// Indeterminate and cancellable; cancelling leaves the screen instead of waiting for
			// the server.
			m_dlgProgress = ProgressDialog.show(ActivityRank.this, "", getResources().getString(R.string.progress_loading), true, true,
					new DialogInterface.OnCancelListener()
					{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
				}
			});
		}
	}
	
	/**
	 * One row of either list; m_strUrl is null for local tracks, and m_Bitmap stays null until an
	 * icon has been loaded.
	 */
	class AudioList
	{
		int m_nAudioIDX = 0;
		String m_strUrl;
		Bitmap m_Bitmap = null;
		String m_strAudioName;
		
		AudioList(int nAudioIDX, String strAudioName, String strAudioImageUrl)
		{
			m_nAudioIDX = nAudioIDX;
			m_strUrl = strAudioImageUrl;
			m_strAudioName = strAudioName;
		}
	}
	
	/**
	 * One ranking row shown by RankListAdapter; nation and the count fields are stored but only
	 * rank, nickname, score and combo are displayed.
	 */
	class RankData
	{
		int m_nRank;
		int m_nNation;
		int m_nMaxCombo;
		int m_nKrazy;
		int m_nGood;
		int m_nHighScore;
		String m_strNickName;
		
		RankData(int nRank, int nNation, int nMaxCombo, int nKrazy, int nGood, int nHighScore, String strNickName)
		{
			m_nRank = nRank;
			m_nNation = nNation;
			m_nMaxCombo = nMaxCombo;
			m_nKrazy = nKrazy;
			m_nGood = nGood;
			m_nHighScore = nHighScore;
			m_strNickName = strNickName;
		}
	}
	
	/**
	 * Reads m_arAudioList on every call, so count and rows always follow the list most recently
	 * selected.
	 */
	class ListAdapter extends BaseAdapter
	{
		LayoutInflater m_Inflater;
		int m_nLayout;
		int m_nDefaultIcon;
		
		public ListAdapter(Context context, int alayout, int nDefaultIcon)
		{
			m_Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_nLayout = alayout;
			m_nDefaultIcon = nDefaultIcon;
		}
		
		@Override
		public int getCount()
		{
			return m_arAudioList.size();
		}
		
		@Override
		public AudioList getItem(int nPos)
		{
			return m_arAudioList.get(nPos);
		}
		
		@Override
		public long getItemId(int nPos)
		{
			return nPos;
		}
		
		@Override
		public View getView(int nPos, View convertView, ViewGroup parent)
		{
			AudioList al = m_arAudioList.get(nPos);
			
			if (convertView == null)
				convertView = m_Inflater.inflate(m_nLayout, parent, false);
			
			// Rows alternate between transparent and a translucent tint, based on position,
			// because recycled views keep the colour set for their last row.
			if (nPos % 2 == 0)
				convertView.setBackgroundColor(0);
			else
				convertView.setBackgroundColor(0xAA385E13);
			
			ImageView img = (ImageView)convertView.findViewById(R.id.rank_audioimage);
            
            // Recycled views keep their previous image, so the default icon must be set explicitly
            // when no bitmap exists.
            if (al.m_Bitmap != null)
	        	img.setImageBitmap(al.m_Bitmap);
	        else
	        	img.setImageResource(m_nDefaultIcon);
            
            TextView audioName = (TextView)convertView.findViewById(R.id.rank_audioname);
            audioName.setText(al.m_strAudioName);
			
            return convertView;
        }
	}
	
	class RankListAdapter extends BaseAdapter
	{
		LayoutInflater m_Inflater;
		int m_nLayout;
		
		public RankListAdapter(Context context, int alayout)
		{
			m_Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_nLayout = alayout;
		}
		
		@Override
		public int getCount()
		{
			return m_arRankData.size();
		}
		
		@Override
		public RankData getItem(int nPos)
		{
			return m_arRankData.get(nPos);
		}
		
		@Override
		public long getItemId(int nPos)
		{
			return nPos;
		}
		
		@Override
		public View getView(int nPos, View convertView, ViewGroup parent)
		{
			// Same alternating-row and recycling rules as ListAdapter, applied to m_arRankData.
			RankData rd = m_arRankData.get(nPos);
			
			if (convertView == null)
				convertView = m_Inflater.inflate(m_nLayout, parent, false);
			
			if (nPos % 2 == 0)
				convertView.setBackgroundColor(0);
			else
				convertView.setBackgroundColor(0xAA385E13);
			
			ImageView img = (ImageView)convertView.findViewById(R.id.rankdata_img_nation);
			TextView tvNickname = (TextView)convertView.findViewById(R.id.rankdata_nickname);
			TextView tvHighscore = (TextView)convertView.findViewById(R.id.rankdata_highscore);
            
			tvNickname.setText(String.format("[ %d ] %s", rd.m_nRank, rd.m_strNickName));
			tvHighscore.setText(String.format("Score : %d, Combo : %d", rd.m_nHighScore, rd.m_nMaxCombo));
			
            return convertView;
        }
	}
	
	/**
	 * Downloads missing icons one after another off the UI thread and writes each bitmap into the
	 * shared AudioList, which the adapter also holds.
	 */
	class MusicIconThread extends Thread
	{
		Handler m_Handler;
		AudioList[] m_AL;
		Lock lock = new ReentrantLock();
		
		public MusicIconThread(Handler h, AudioList[] alThrow)
		{
			m_Handler = h;
			m_AL = alThrow;
		}
		
		public void run()
		{
			int i;
			
			for (i = 0; i < m_AL.length; i++)
			{
				AudioList al = m_AL[i];
				
				// Entries that already have a bitmap are skipped and post no update.
				if (al.m_Bitmap == null)
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					
					try {
						InputStream inputStream = null;
						URL url = new URL(al.m_strUrl);
						
						try {
							HttpGet httpRequest = new HttpGet(url.toURI());
							HttpClient httpclient = new DefaultHttpClient();
							HttpResponse response = httpclient.execute(httpRequest);
							HttpEntity entity = response.getEntity();
							
							// Buffering reads the whole response before decoding, so the decoder
							// works on the full image data.
							BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
							inputStream = bufHttpEntity.getContent();
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
						
						if (inputStream != null)
						{
							Bitmap src = BitmapFactory.decodeStream(inputStream, null, options);
							if (src != null)
							{
								// Icons are scaled to 80×80, and the full-size source is recycled
								// at once to free its memory.
								al.m_Bitmap = Bitmap.createScaledBitmap(src, 80, 80, true);
								src.recycle();
							}
							
							inputStream.close();
						}
					} catch (IOException e) {
						al.m_Bitmap = null;
					}
					
					// Calls the enclosing activity's PostMessage, which uses the activity's
					// m_Handler, not the thread's own field of the same name.
					PostMessage(eEV_RANK_ICON_IMAGE_UPDATE, 0, 0, null);
				}
			}
		}
	}
}
