/*
 * Confirms a paid item with the user and charges it through LGUPlusBilling. The result is set to
 * RESULT_CANCELED first, so backing out, the cancel button and a failed charge all report a
 * cancel. Only a true return from Purchase replaces it with RESULT_OK before finishing. After a
 * failure, a dialog that can be left only through its close button finishes the screen.
 */
package kr.co.zenrora.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import billing.LGUPlusBilling;

//------------------------------------------------------------------------------
// LG 유플러스 결제 화면 : extras Name(이름), Price(원), MusicIDX(아이템 인덱스)
// 결제되면 RESULT_OK, 아니면 RESULT_CANCELED 를 돌려준다.
public class ActivityLGUPlusParchase extends Activity
{
	String m_strName;
	int m_nPrice;
	int m_nMusicIDX;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lgupluspurchase);
		// Set before anything else, so every exit that does not reach the success path reports a
		// cancel to the caller.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		m_strName = intent.getStringExtra("Name");
		// A missing Price or MusicIDX extra reads as 0.
		m_nPrice = intent.getIntExtra("Price", 0);
		m_nMusicIDX = intent.getIntExtra("MusicIDX", 0);

		((TextView)findViewById(R.id.TV_ItemName)).setText(m_strName);
		((TextView)findViewById(R.id.TV_ItemPrice)).setText(String.format("%d %s", m_nPrice, getResources().getString(R.string.money_view)));

		findViewById(R.id.BTN_OK).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Purchase is called directly on the UI thread, and its boolean alone decides the
				// result.
				if(LGUPlusBilling.Purchase(ActivityLGUPlusParchase.this, m_strName, m_nPrice, m_nMusicIDX))
				{
					setResult(RESULT_OK);
					finish();
					return;
				}

				//-- 결제되지 않음
				new AlertDialog.Builder(ActivityLGUPlusParchase.this)
					.setMessage(getResources().getString(R.string.lgtpurchase_desc_4))
					.setNegativeButton(getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setCancelable(false)
					.show();
			}
		});

		findViewById(R.id.BTN_CANCEL).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
