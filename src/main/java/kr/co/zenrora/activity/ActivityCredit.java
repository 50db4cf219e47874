/*
 * Shows the credits as a list read from a raw text resource. onCreate calls ReadCredit before
 * attaching the adapter, so m_arItems is complete by the time the list first asks for rows.
 * CreditAdapter then picks one of two row layouts for each entry from its m_bCustomer flag. Music
 * stops on pause and starts again on resume.
 */
package kr.co.zenrora.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 크레딧 화면.
 * res/raw/credit holds one entry per line, "kind|text": STAFF rows use layout credititem, CUSTOMER
 * rows credititemcustomer. "\n" in the text starts a new line.
 */
public class ActivityCredit extends Activity
{
	/**
	 * Only a kind field equal to this after trimming makes a customer row; any other kind, STAFF
	 * included, uses the staff layout.
	 */
	static final String KIND_CUSTOMER = "CUSTOMER";

	class CreditItem
	{
		boolean m_bCustomer;
		String m_strText;
	}

	private ArrayList<CreditItem> m_arItems = new ArrayList<CreditItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit);

		ActivityMain.getActivity().setPlayerPosition(ActivityMain.ePLAYER_POSITION.ePLAYERPOS_CREDIT);

		ReadCredit();
		ListView lv = (ListView)findViewById(R.id.credit_list);
		lv.setAdapter(new CreditAdapter(this));
	}

	void ReadCredit()
	{
		// On a read error the stack trace is printed and the entries read so far are kept, so the
		// list shows just those.
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.credit), "UTF-8"));
			String strLine;
			while ((strLine = br.readLine()) != null)
			{
				// Blank lines and lines starting with # are skipped, so the resource can hold
				// spacing and notes.
				if (strLine.trim().length() == 0 || strLine.startsWith("#")) continue;
				// The limit of 2 splits only on the first bar, so the text itself may contain '|':
				// "STAFF|a|b" gives kind "STAFF" and text "a|b".
				String[] fields = strLine.split("\\|", 2);
				CreditItem item = new CreditItem();
				item.m_bCustomer = KIND_CUSTOMER.equals(fields[0].trim());
				// Turns the two-character sequence backslash-n into a real line break.
				item.m_strText = fields[1].trim().replace("\\n", "\n");
				m_arItems.add(item);
			}
			br.close();
		}
		catch (IOException e) {e.printStackTrace();}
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
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_MENU)
			return true;
		return super.dispatchKeyEvent(event);
	}

	class CreditAdapter extends BaseAdapter
	{
		LayoutInflater m_Inflater;

		public CreditAdapter(Context context)
		{
			m_Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return m_arItems.size();
		}

		@Override
		public CreditItem getItem(int nPos)
		{
			return m_arItems.get(nPos);
		}

		@Override
		public long getItemId(int nPos)
		{
			return nPos;
		}

		@Override
		public int getViewTypeCount()
		{
			// Two view types make the ListView recycle customer rows only into customer rows.
			// getItemViewType returns 0 for staff and 1 for customer, and both values must stay
			// below this count.
			return 2;
		}

		@Override
		public int getItemViewType(int nPos)
		{
			return m_arItems.get(nPos).m_bCustomer ? 1 : 0;
		}

		@Override
		public View getView(int nPos, View convertView, ViewGroup parent)
		{
			CreditItem item = m_arItems.get(nPos);
			// The layout is chosen only when a row is inflated. Reusing a row is still correct
			// because the recycler hands back a view of the same type. Both layouts must contain
			// credit_item_text.
			if (convertView == null)
				convertView = m_Inflater.inflate(item.m_bCustomer ? R.layout.credititemcustomer : R.layout.credititem, parent, false);
			TextView tv = (TextView)convertView.findViewById(R.id.credit_item_text);
			tv.setText(item.m_strText);
			return convertView;
		}
	}
}
