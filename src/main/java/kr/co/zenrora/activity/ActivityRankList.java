/*
 * Shows one song's ranking a page at a time, using ActivityRank's static connection m_Net rather
 * than a connection of its own. onCreate registers this screen in ActivityRank.m_ActRankList and
 * then asks for page 1. The reply comes in through PostMessage, and m_Handler reads the body from
 * the same connection and rebuilds the rows. The prev and next buttons only send requests;
 * m_nRankPage and m_bRankNext change only when a reply arrives. onDestroy clears the registration
 * only if it still points here, so a newer instance's registration is left alone.
 */
package kr.co.zenrora.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ndk.Network.KR_Network;

/**
 * One song's ranking, a page at a time, asked through ActivityRank's connection (COMM_RANK_AUDIO).
 * The reply reaches ActivityRank, which forwards it here (what 0) while m_ActRankList is set; the
 * body is then read from ActivityRank.m_Net. The player's own row is marked by nickname.
 */
public class ActivityRankList extends Activity
{
	/**
	 * The only message what that m_Handler acts on; every other value is ignored.
	 */
	final static public int eEV_RANKLIST_AUDIO = 0;
	
	final static int MY_ROW_COLOR = 0xAAB07818;
	
	int m_nAudioIDX;
	String m_strMyNickName;
	/**
	 * Updated from each reply; the prev and next buttons work out the page they request from it.
	 */
	int m_nRankPage = 1;
	/**
	 * Stays false until a reply says another page follows, so next does nothing before the first
	 * reply.
	 */
	boolean m_bRankNext = false;
	ArrayList<RankRow> m_arRankRow = new ArrayList<RankRow>();
	RankRowAdapter m_Adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ranklist);
		
		m_nAudioIDX = getIntent().getIntExtra("audioidx", 0);
		m_strMyNickName = getIntent().getStringExtra("nickname");
		((TextView)findViewById(R.id.rank_tv_audioname)).setText(getIntent().getStringExtra("audioname"));
		
		m_Adapter = new RankRowAdapter(this);
		((ListView)findViewById(R.id.ranklistview)).setAdapter(m_Adapter);
		
		findViewById(R.id.rankdlg_prev).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Page 1 is the lowest, so prev does nothing there; on page 3 it asks for page 2.
				if (1 < m_nRankPage)
					RequestRank(m_nRankPage - 1);
			}
		});
		findViewById(R.id.rankdlg_next).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_bRankNext)
					RequestRank(m_nRankPage + 1);
			}
		});
		
		// Registration comes before the first request so that the reply can be forwarded to this
		// screen.
		ActivityRank.m_ActRankList = this;
		RequestRank(1);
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
	
	public void onDestroy()
	{
		super.onDestroy();
		
		if (ActivityRank.m_ActRankList == this)
			ActivityRank.m_ActRankList = null;
	}
	
	void RequestRank(int nPage)
	{
		// With no connection nothing is sent and the list stays as it is.
		if (ActivityRank.m_Net != null)
		{
			// The request packet holds the audio index, then the page, and is sent as
			// COMM_RANK_AUDIO.
			ActivityRank.m_Net.ResetSendBuffer();
			ActivityRank.m_Net.SetInt(m_nAudioIDX);
			ActivityRank.m_Net.SetInt(nPage);
			ActivityRank.m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_RANK_AUDIO);
		}
	}
	
	// Post message to Handler
	public void PostMessage(int what, int arg1, int arg2, Object obj)
	{
		// Callers on other threads hand replies over through this method. m_Handler is created
		// with the activity on the main thread, so the parsing and the list update run there.
		m_Handler.sendMessage(Message.obtain(m_Handler, what, arg1, arg2, obj));
	}
	
	public Handler m_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			KR_Network net = ActivityRank.m_Net;
			
			// Without the connection the body cannot be read, so the message is dropped.
			if (msg.what != eEV_RANKLIST_AUDIO || net == null)
				return;
			
			// Reply: page, next flag, count, then for each row: rank, nation, max combo, krazy,
			// good, high score, nickname[50].
			m_nRankPage = net.GetInt();
			// The next-page flag is a single byte; any non-zero value means another page follows.
			m_bRankNext = (net.GetByte() != 0);
			int nCount = net.GetInt();
			
			// The rows are replaced, not appended, because each reply carries one whole page.
			m_arRankRow.clear();
			for (int i = 0; i < nCount; i++)
			{
				RankRow row = new RankRow();
				row.m_nRank = net.GetInt();
				// Unused values are still read so that the following reads stay aligned with the
				// row layout.
				net.GetInt();					// nation
				row.m_nMaxCombo = net.GetInt();
				net.GetInt();					// krazy
				net.GetInt();					// good
				row.m_nHighScore = net.GetInt();
				row.m_strNickName = net.GetString(KR_Network.MAX_NICKNAME_LENGTH);
				m_arRankRow.add(row);
			}
			m_Adapter.notifyDataSetChanged();
		}
	};
	
	class RankRow
	{
		int m_nRank;
		int m_nMaxCombo;
		int m_nHighScore;
		String m_strNickName;
	}
	
	class RankRowAdapter extends BaseAdapter
	{
		LayoutInflater m_Inflater;
		
		public RankRowAdapter(Context context)
		{
			m_Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount()
		{
			return m_arRankRow.size();
		}
		
		@Override
		public RankRow getItem(int nPos)
		{
			return m_arRankRow.get(nPos);
		}
		
		@Override
		public long getItemId(int nPos)
		{
			return nPos;
		}
		
		@Override
		public View getView(int nPos, View convertView, ViewGroup parent)
		{
			// If the nickname extra was missing, m_strMyNickName is null and no row is marked as
			// the player's. Every branch sets a background, so a recycled row never keeps the
			// previous row's colour.
			RankRow row = m_arRankRow.get(nPos);
			
			if (convertView == null)
				convertView = m_Inflater.inflate(R.layout.rankdatalist, parent, false);
			
			// The player's own row stands out; the others alternate as in ActivityRank.
			if (row.m_strNickName.equals(m_strMyNickName))
				convertView.setBackgroundColor(MY_ROW_COLOR);
			else if (nPos % 2 == 0)
				convertView.setBackgroundColor(0);
			else
				convertView.setBackgroundColor(0xAA385E13);
			
			TextView tvNickname = (TextView)convertView.findViewById(R.id.rankdata_nickname);
			TextView tvHighscore = (TextView)convertView.findViewById(R.id.rankdata_highscore);
			
			// Rank 5 for a player named "abc" shows as "[ 5 ] abc".
			tvNickname.setText(String.format("[ %d ] %s", row.m_nRank, row.m_strNickName));
			tvHighscore.setText(String.format("Score : %d, Combo : %d", row.m_nHighScore, row.m_nMaxCombo));
			
			return convertView;
		}
	}
}
