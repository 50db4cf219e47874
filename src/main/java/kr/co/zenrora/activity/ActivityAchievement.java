/*
 * Shows the achievement list under one of four filters and marks the chosen filter. onCreate gives
 * each filter button a click listener that stores its choice in m_eSelect and calls UpdateList.
 * onResume also calls UpdateList, so the list is first filled, and later refilled, whenever the
 * screen comes to the front rather than once in onCreate. UpdateList replaces m_arItems with a
 * fresh list from DataAchievement and notifies the inner adapter, which reads m_arItems directly
 * on every call. Background music is stopped on pause and started on resume through ActivityMain.
 */
package kr.co.zenrora.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.zenrora.util.DataAchievement;
import kr.co.zenrora.util.DataAchievement.eACHIEVEMENT_SELECT;
import kr.co.zenrora.vo.AchievementItem;

/**
 * 업적 (Challenge) 화면.
 * The filter buttons (all, unlocked, locked, special) switch the list; the selected one shows its
 * _click image and the title shows the filter.
 */
public class ActivityAchievement extends Activity
{
	// Per filter, in eACHIEVEMENT_SELECT order: button, its image, its selected image, title image.
	private static final int[] FILTER_BUTTON	= { R.id.achievement_btn_all, R.id.achievement_btn_unlock, R.id.achievement_btn_lock, R.id.achievement_btn_special };
	/**
	 * All four arrays must keep the same length and the same order as eACHIEVEMENT_SELECT.
	 * onCreate pairs button i with the enum value of ordinal i, and UpdateList indexes every array
	 * by the selected ordinal.
	 */
	private static final int[] FILTER_IMG		= { R.drawable.img_achive_all, R.drawable.img_achive_clear, R.drawable.img_achive_unclear, R.drawable.img_achive_trophy };
	private static final int[] FILTER_IMG_CLICK	= { R.drawable.img_achive_all_click, R.drawable.img_achive_clear_click, R.drawable.img_achive_unclear_click, R.drawable.img_achive_trophy_click };
	private static final int[] FILTER_TITLE	= { R.drawable.achievement_challenge_all, R.drawable.achievement_challenge_unlock, R.drawable.achievement_challenge_lock, R.drawable.achievement_trophy };

	/**
	 * Starts at the all filter, so the first UpdateList from onResume shows every achievement.
	 */
	private eACHIEVEMENT_SELECT m_eSelect = eACHIEVEMENT_SELECT.eACHIEVEMENT_SELECT_ALL;
	/**
	 * UpdateList replaces this list rather than filling it. Because the adapter reads the field on
	 * each call, it sees the new list after notifyDataSetChanged. It starts empty, so the adapter
	 * reports zero rows until the first onResume.
	 */
	private ArrayList<AchievementItem> m_arItems = new ArrayList<AchievementItem>();
	private AchievementAdapter m_Adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.achievements);

		// Tells ActivityMain which screen is now current.
		ActivityMain.getActivity().setPlayerPosition(ActivityMain.ePLAYER_POSITION.ePLAYERPOS_ACHIVEMENT);

		m_Adapter = new AchievementAdapter(this);
		ListView lv = (ListView)findViewById(R.id.achievement_list);
		lv.setAdapter(m_Adapter);

		for (int i = 0; i < FILTER_BUTTON.length; i++)
		{
			// eSelect is final, so each listener keeps its own value. For example, the third
			// button (i = 2) selects the enum value whose ordinal is 2.
			final eACHIEVEMENT_SELECT eSelect = eACHIEVEMENT_SELECT.values()[i];
			findViewById(FILTER_BUTTON[i]).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					m_eSelect = eSelect;
					UpdateList();
				}
			});
		}
	}

	/**
	 * Reloads the list of the selected filter and marks its button and title.
	 */
	void UpdateList()
	{
		// For ordinal 1, button 1 gets FILTER_IMG_CLICK[1], every other button gets its plain
		// FILTER_IMG image, and the title shows FILTER_TITLE[1].
		int nSelect = m_eSelect.ordinal();
		for (int i = 0; i < FILTER_BUTTON.length; i++)
		{
			Button btn = (Button)findViewById(FILTER_BUTTON[i]);
			btn.setBackgroundResource(i == nSelect ? FILTER_IMG_CLICK[i] : FILTER_IMG[i]);
		}
		ImageView title = (ImageView)findViewById(R.id.achievement_img_title);
		title.setImageResource(FILTER_TITLE[nSelect]);

		// The new list must be assigned before notifyDataSetChanged, because the adapter's
		// getCount and getView read m_arItems when the list redraws.
		m_arItems = DataAchievement.getInstance().getAchievements(m_eSelect);
		m_Adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		ActivityMain.getActivity().BGM_Stop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ActivityMain.getActivity().BGM_Play();
		// Refreshing here picks up achievements unlocked while another screen was in front.
		UpdateList();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Returning true consumes the search and menu keys so they do nothing here; every other
		// key gets the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_MENU)
			return true;
		return super.dispatchKeyEvent(event);
	}

	class AchievementAdapter extends BaseAdapter
	{
		LayoutInflater m_Inflater;

		public AchievementAdapter(Context context)
		{
			m_Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return m_arItems.size();
		}

		@Override
		public AchievementItem getItem(int nPos)
		{
			return m_arItems.get(nPos);
		}

		@Override
		public long getItemId(int nPos)
		{
			return nPos;
		}

		/**
		 * Unlocked: clear (or trophy) icon, white text and the unlock label. Locked: unclear (or
		 * untrophy) icon and grey text.
		 */
		@Override
		public View getView(int nPos, View convertView, ViewGroup parent)
		{
			AchievementItem item = m_arItems.get(nPos);
			// Recycled rows are reused as they are. Every field below is set on each call, so
			// nothing from the previous item stays on the row.
			if (convertView == null)
				convertView = m_Inflater.inflate(R.layout.achievementsitem, parent, false);

			// The icon comes from two flags: unlocked and special gives the trophy, unlocked alone
			// gives clear, locked and special gives untrophy, and locked alone gives unclear.
			boolean bSpecial = DataAchievement.isSpecial(item);
			ImageView img = (ImageView)convertView.findViewById(R.id.achievementitem_img);
			if (item.m_bUnlock)
				img.setImageResource(bSpecial ? R.drawable.achieve_icon_trophy : R.drawable.achieve_icon_clear);
			else
				img.setImageResource(bSpecial ? R.drawable.achieve_icon_untrophy : R.drawable.achieve_icon_unclear);

			TextView tv = (TextView)convertView.findViewById(R.id.achievementitem_tv);
			// The title is parsed as HTML, so markup inside m_strText is shown as styling rather
			// than as raw tags.
			tv.setText(Html.fromHtml(item.m_strText));
			TextView tvDescription = (TextView)convertView.findViewById(R.id.achievementitem_tv_description);
			// Unlocked rows prefix the description with the achievement_unlock label in brackets,
			// in the form "[label] description"; locked rows show the description alone.
			if (item.m_bUnlock)
				tvDescription.setText(String.format("[%s] %s", getString(R.string.achievement_unlock), item.m_strDescription));
			else
				tvDescription.setText(item.m_strDescription);

			int nColor = item.m_bUnlock ? Color.WHITE : Color.GRAY;
			tv.setTextColor(nColor);
			tvDescription.setTextColor(nColor);
			return convertView;
		}
	}
}
