/*
 * Runs the note-skin store screen. It connects through KR_Network, pages in skin lists for the
 * selected orientation, fetches icons and previews on daemon threads, and lets the user take a
 * skin for free, for stamps or for a price. Every server reply and thread result arrives as a
 * Message on m_Handler, so list, preview, purchase and download state is changed on the main
 * thread. A purchase runs in a fixed order: an item click stores m_nPurchaseIDX and shows a
 * preview dialog, and a purchase button leads to COMM_SKIN_PURCHASE. The reply either records the
 * skin directly or requests a download, whose streamed bytes go to a temporary file that is
 * renamed over the orientation's skin file on completion.
 */
package kr.co.zenrora.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.SkinItem;

import ndk.Network.KR_Network;
import ndk.Network.KR_SKTPurchaseNetwork;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

//------------------------------------------------------------------------------
public class ActivitySkinStore extends IAPActivity
{
	//-- 구매 타입
	final byte PURCHASE_TYPE_FREE		= 0;
	/**
	 * The purchase types are sent as the second int of COMM_SKIN_PURCHASE. FREE and STAMP are sent
	 * from the confirm dialogs, and PRICE only after the payment activity returns RESULT_OK.
	 */
	final byte PURCHASE_TYPE_PRICE		= 1;
	final byte PURCHASE_TYPE_STAMP		= 2;

	/**
	 * This is the request code for the payment activities; onActivityResult acts only when this
	 * code comes back with RESULT_OK.
	 */
	final int ACT_SKIN_PURCHASE			= 200;
		
	// 서버로 부터 받는 이벤트
	public final static int eEV_SERVER_CONNECT					= 0;
	/**
	 * These codes are the what values posted through PostMessage. The handler switch relies on
	 * each code being distinct, including eEV_SERVER_DISCONNECT at 20.
	 */
	public final static int eEV_SKIN_LIST						= 1;
	public final static int eEV_SKIN_ICON						= 2;
	public final static int eEV_SKIN_DOWNLOAD					= 3;
	public final static int eEV_SKIN_DOWNLOAD_BIN				= 4;
	public final static int eEV_SKIN_DOWNLOAD_COMPLETE			= 5;
	public final static int eEV_SKIN_PURCHASE					= 6;
	public final static int eEV_SKIN_PREVIEW					= 7;
	public final static int eEV_SERVER_DISCONNECT				= 20;

	/**
	 * These app-private file names hold the installed skin for each orientation. A completed
	 * download deletes the one for the current orientation and renames the temporary file onto it.
	 */
	public static final String CHANGE_NOTE_SKIN_NAME_HORIZONTAL	= "skin_change_horizontal.png";
	public static final String CHANGE_NOTE_SKIN_NAME_VERTICAL	= "skin_change_vertical.png";
	/**
	 * The download is written here first, so the installed skin file is only replaced after the
	 * stream has been closed without error.
	 */
	final String m_strTempSkinFile								= "skin_temporary.png";


	/**
	 * The selected tab. Its ordinal is the first int of each list request, and it decides which
	 * equipped index the adapter and the purchase checks compare against and which skin file a
	 * download replaces.
	 */
	DataSaveFile.eORIENTATION_TYPE m_eOrientation				= DataSaveFile.eORIENTATION_TYPE.BUTTON_VERTICAL;

	/**
	 * These fields control paging: m_nIsPage is the last page requested and m_nNextPage the
	 * highest page that may be requested. Starting at 0 and 1, the first RequestNextList sends
	 * page 1, and only a list reply with nonzero arg2 allows page 2.
	 */
	int m_nIsPage												= 0;
	int m_nNextPage												= 1;

	ListView m_SkinList;
	
	/**
	 * The adapter reads this list directly, and m_nPurchaseIDX indexes into it. Any change to it
	 * must be followed by notifyDataSetChanged.
	 */
	ArrayList<SkinItem> m_SkinArrayList							= new ArrayList<SkinItem>();
	SkinListAdapter m_SkinAdapter								= null;		

	KR_Network m_Net;
	
	/**
	 * This is the full-size preview decoded by ThreadNoteSkin for the purchase dialog. It is
	 * recycled before each new preview is fetched and again in onDestroy.
	 */
	Bitmap m_SampleSkin											= null;

	boolean m_bSendPacket										= true;
	
	/**
	 * The stamp balance as reported by the server, set on connect and after a successful purchase.
	 * The stamp purchase compares it against si.nStamp.
	 */
	private int										m_nStamp 			= 0;
	
	//-- 최종 구매하려는 인덱스 저장용
	private int										m_nPurchaseIDX;
	/**
	 * At most one wait dialog exists, because viewWaitProgress always dismisses the previous one
	 * before creating another.
	 */
	private ProgressDialog 							m_dlgProgress 		= null;
	/**
	 * This stream is open only between eEV_SKIN_DOWNLOAD and eEV_SKIN_DOWNLOAD_COMPLETE. When it
	 * is null at completion, the download is reported as failed.
	 */
	private FileOutputStream						m_fos			= null;

	private TextView								m_tvStamp;
	
	/**
	 * The handler is created in a field initializer on the main thread, so all events are applied
	 * there in posting order. Messages that arrive after onDestroy has cleared m_Net are dropped
	 * by the first check.
	 */
	public Handler m_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(m_Net == null)	return;
			switch(msg.what)
			{
			case eEV_SERVER_CONNECT:
				{
					// arg1 carries the stamp balance. The first list page is requested only once
					// the connection has reported in.
					m_nStamp = msg.arg1;
					m_tvStamp.setText(String.format("%d", m_nStamp));

					RequestNextList();
				}
				break;
			case eEV_SKIN_LIST:
				{
					viewWaitProgress(false, true);
					int nLastPage = msg.arg1;
					// A nonzero arg2 means more pages follow. Raising m_nNextPage lets the next
					// scroll to the bottom request one more page.
					if (msg.arg2 != 0)
					{
						m_nNextPage++;
					}

					// Items are appended, so pages accumulate in order. Icons for just this page
					// are then fetched on a daemon thread that posts eEV_SKIN_ICON as it goes.
					SkinItem[] si = (SkinItem[]) msg.obj;
					if (si != null)
					{
						for(int i=0;i<si.length;i++)
						{
							m_SkinArrayList.add(si[i]);
						}
						m_SkinAdapter.notifyDataSetChanged();

						ThreadSkinIcon thread = new ThreadSkinIcon(m_Handler, si);
						thread.setDaemon(true);
						thread.start();
					}
					else
					{
						m_bSendPacket = false;
					}
				}
				break;
			case eEV_SKIN_ICON:
				{
					// The icon thread writes si.bitmap directly, so this refresh is what makes the
					// rows show the new images.
					m_SkinAdapter.notifyDataSetChanged();
				}
				break;
			case eEV_SKIN_DOWNLOAD:
			{
				try
				{
					// The server has accepted the download. Any stream left from an earlier
					// download is closed, and a new FileOutputStream truncates the temporary file
					// before the binary is requested.
					if(m_fos != null)
					{
						m_fos.close();
					}

					File fFile = getFileStreamPath(m_strTempSkinFile);
					m_fos = new FileOutputStream(fFile);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				m_Net.ResetSendBuffer();
				m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD_BIN);
			}
				break;
			case eEV_SKIN_DOWNLOAD_BIN:
				try
				{
					// Chunks are appended in arrival order. When no stream is open, the chunk is
					// dropped.
					if(m_fos!=null)
					{
						m_fos.write((byte[]) msg.obj);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// A chunk that could not be written drops the stream, so the skin is not installed.
					try { m_fos.close(); } catch (IOException e2) { e2.printStackTrace(); }
					m_fos = null;
				}
				break;
			case eEV_SKIN_DOWNLOAD_COMPLETE:
				{
					SkinItem si = m_SkinArrayList.get(m_nPurchaseIDX);
					String strMsg = getResources().getString(R.string.skin_equip_failed);

					try
					{
						viewWaitProgress(false, false);

						// No stream means the file was not opened or a chunk was not written.
						if(m_fos == null) throw new IOException("skin download failed");
						// The stream is closed before the move so that all bytes are in the
						// temporary file. The target name follows the orientation tab selected at
						// this moment.
						m_fos.close();
						File fFile = getFileStreamPath(m_strTempSkinFile);

						File fSkinFile = null;
						switch(m_eOrientation)
						{
							case BUTTON_VERTICAL:
							{
								fSkinFile = getFileStreamPath(CHANGE_NOTE_SKIN_NAME_VERTICAL);
							} break;

							case BUTTON_HORIZONTAL:
							{
								fSkinFile = getFileStreamPath(CHANGE_NOTE_SKIN_NAME_HORIZONTAL);
							} break;
						}

						if(fSkinFile.isFile() == true)
						{
							fSkinFile.delete();
						}
						fFile.renameTo(fSkinFile);
						if(si != null)
						{
							// The item's own orientation, index and properties are recorded
							// through DataSaveFile. The adapter reads them back to mark the
							// equipped skin.
							DataSaveFile.getInstance().WriteAddSkinInformation(si.eOrientation, si.nSkinIDX, si.nProperties);
						}

						strMsg = getResources().getString(R.string.skin_equip_success);
						SuccessSkinEquip(si, true);
					}
					catch (IOException e)
					{
						// Any IOException here, including the one thrown for a missing stream,
						// happens before the old skin file is deleted and is reported as a
						// failure.
						e.printStackTrace();

						SuccessSkinEquip(si, false);
					}
				}
				break;
			case eEV_SKIN_PURCHASE:
			{
				//-- 구매 성공
				if(msg.arg1 == 0)
				{
					m_nStamp = msg.arg2;
					m_tvStamp.setText(String.format("%d", m_nStamp));

					//-- 데이터를 저장한다.
					SkinItem si = m_SkinArrayList.get(m_nPurchaseIDX);
					// Skin indices 1 and 2 are recorded without a download, as vertical and
					// horizontal respectively. Every other index starts the download behind a
					// non-cancelable wait dialog.
					switch(si.nSkinIDX)
					{
						case 1:
						{
							DataSaveFile.getInstance().WriteAddSkinInformation(DataSaveFile.eORIENTATION_TYPE.BUTTON_VERTICAL, si.nSkinIDX, si.nProperties);
							SuccessSkinEquip(si, true);
						} break;

						case 2:
						{
							DataSaveFile.getInstance().WriteAddSkinInformation(DataSaveFile.eORIENTATION_TYPE.BUTTON_HORIZONTAL, si.nSkinIDX, si.nProperties);
							SuccessSkinEquip(si, true);
						} break;

						default:
						{
							RequestSkinData();
							viewWaitProgress(true, false);
						} break;
					}

				}
			} break;
				
			case eEV_SKIN_PREVIEW:
				{
					// m_SampleSkin is whatever ThreadNoteSkin decoded and may be null if the fetch
					// failed.
					SkinItem si = (SkinItem)msg.obj;
					LinearLayout linear = (LinearLayout)View.inflate(ActivitySkinStore.this, R.layout.skinpurchase, null);			              

					ImageView iv = (ImageView)linear.findViewById(R.id.skin_img);
					iv.setImageBitmap(m_SampleSkin);

					TextView tv = (TextView)linear.findViewById(R.id.skin_purchase_info);

					AlertDialog.Builder dlg = new AlertDialog.Builder(ActivitySkinStore.this);
					dlg.setTitle(getResources().getString(R.string.skin_purchase))
						.setNegativeButton(getResources().getString(R.string.cancel),null)
						.setCancelable(false);

					// Free items get only an equip button. Otherwise a price adds the positive
					// button and stamps add the neutral button, so an item with nPrice 300 and
					// nStamp 5 offers both choices and shows two lines.
					if(si.nPrice <= 0 && si.nStamp <= 0)
					{
						tv.setText(getResources().getString(R.string.skin_purchase_free));
						dlg.setPositiveButton(getResources().getString(R.string.skin_equip), m_SkinPurchaseFree);
					}
					else
					{
						String strPrice = "";
						String strStamp = "";

						if(si.nPrice > 0)
						{
							dlg.setPositiveButton(getResources().getString(R.string.store_purchase_ok), m_SkinPurchasePrice);
							strPrice = String.format("%s : [ %d ]원  ", 
								getResources().getString(R.string.skin_purchase_price), si.nPrice);
						}

						if(si.nStamp > 0)
						{
							dlg.setNeutralButton(getResources().getString(R.string.store_purchase_coupon), m_SkinPurchaseStamp);
							strStamp = String.format("%s : [ %d ]개", 
								getResources().getString(R.string.skin_purchase_stamp), si.nStamp);
						}

						String strText = strStamp;
						if("" != strPrice)	strText = strPrice + "\n" +strStamp;
						tv.setText(strText);
					}

					dlg.setView(linear);
					dlg.show();

					// This closes the non-cancelable wait dialog that the item click opened.
					viewWaitProgress(false, false);
				}
				break;
			case eEV_SERVER_DISCONNECT:
				{
					if(m_Net != null)
					{
						new AlertDialog.Builder(ActivitySkinStore.this)
						.setTitle(getResources().getString(R.string.neterror_title))
						.setMessage(getResources().getString(R.string.network_disconnected))
						.setNegativeButton(getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setCancelable(false)		// 취소 불가.
						.show();
					}
				}
				break;
			}
		}
	};
	//------------------------------------------------------------------------------
	AdapterView.OnItemClickListener m_ListClick = new AdapterView.OnItemClickListener()
	{
		// The clicked position becomes m_nPurchaseIDX, which every later purchase step reads back.
		// The preview is fetched off the main thread, and the wait dialog stays up until
		// eEV_SKIN_PREVIEW arrives.
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
		{
			viewWaitProgress(true, false);

			SkinItem si = m_SkinArrayList.get(position);
			m_nPurchaseIDX = position;

			ThreadNoteSkin thread = new ThreadNoteSkin(m_Handler, si);
			thread.setDaemon(true);
			thread.start();
		}
	};
	//------------------------------------------------------------------------------
	DialogInterface.OnClickListener m_SkinPurchasePrice = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			// This refuses to buy the skin already equipped in the current orientation. It then
			// maps the price to a product ID and starts payment, and the payment's success is
			// handled in onActivityResult.
			SkinItem si = m_SkinArrayList.get(m_nPurchaseIDX);

			// 이미 장착한 아이템 중복 구매 방지.
			switch(m_eOrientation)
			{
				case BUTTON_VERTICAL:
				{
					if(si.nSkinIDX == DataSaveFile.getInstance().getSkinInformation().m_nVerticalNoteSkinIDX)
					{
						viewDialogAlreadyEquipment();
						return;
					}
				} break;

				case BUTTON_HORIZONTAL:
				{
					if(si.nSkinIDX == DataSaveFile.getInstance().getSkinInformation().m_nHorizontalNoteSkinIDX)
					{
						viewDialogAlreadyEquipment();
						return;
					}
				} break;
			}

			String strPID = "";
			// Only the listed prices have a product ID; any other price leaves strPID empty.
			switch (si.nPrice)
			{
			case 100:
			{
				strPID = "0900080902";
			} break;
			case 200:
			{
				strPID = "0900080903";
			} break;
			case 300:
			{
				strPID = "0900080904";
			} break;
			case 400:
			{
				strPID = "0900080905";
			} break;
			case 500:
			{
				strPID = "0900080906";
			} break;
			case 600:
			{
				strPID = "0900080907";
			} break;
			case 700:
			{
				strPID = "0900080908";
			} break;
			case 800:
			{
				strPID = "0900080909";
			} break;
			case 900:
			{
				strPID = "0900080910";
			} break;
			case 1000:
			{
				strPID = "0900085923";
			} break;
			case 1200:
			{
				strPID = "0900085924";
			} break;
			case 1500:
			{
				strPID = "0900085925";
			} break;
			case 2000:
			{
				strPID = "0900085926";
			} break;
			case 2500:
			{
				strPID = "0900085927";
			} break;
			case 3000:
			{
				strPID = "0900085928";
			} break;
			}

			// 결제 통신사는 빌드 시 고정 (12 : LG 유플러스)
			switch(12)
			{
				// SKT
				case 10:
				{
					// This branch passes the product ID and skin name to popPurchaseDlg. Its
					// listener callbacks then call RequestSkinData.
					popPurchaseDlg(strPID, si.strSkinName);
				} break;

				// KTOLLEH
				case 11:
				{

					// This branch hands the name, price and skin index to a payment activity, with
					// the skin index under the key MusicIDX.
					Intent intent = new Intent(ActivitySkinStore.this, ActivityKTOllehPurchase.class);
					intent.putExtra("Name", si.strSkinName);
					intent.putExtra("Price", si.nPrice);
					intent.putExtra("MusicIDX", si.nSkinIDX);
					startActivityForResult(intent, ACT_SKIN_PURCHASE );

				} break;
				
				//LG 유플러스
				case 12:
				{
					// The constant switch value selects this branch. It starts
					// ActivityLGUPlusParchase with the same extras and request code, so the result
					// reaches onActivityResult.
					Intent intent = new Intent(ActivitySkinStore.this, ActivityLGUPlusParchase.class);
					intent.putExtra("Name", si.strSkinName);
					intent.putExtra("Price", si.nPrice);
					intent.putExtra("MusicIDX", si.nSkinIDX);
					startActivityForResult(intent, ACT_SKIN_PURCHASE );

				}break;
				
				default:break;
			}
		}
	};
	//------------------------------------------------------------------------------
	DialogInterface.OnClickListener m_SkinPurchaseStamp = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			// The same equipped check applies. Then the local balance must cover the cost, so with
			// m_nStamp 3 a 5-stamp skin only shows a toast and nothing is sent.
			SkinItem si = m_SkinArrayList.get(m_nPurchaseIDX);
			
			// 이미 장착한 아이템 중복 구매 방지.
			switch(m_eOrientation)
			{
				case BUTTON_VERTICAL:
				{
					if(si.nSkinIDX == DataSaveFile.getInstance().getSkinInformation().m_nVerticalNoteSkinIDX)
					{
						viewDialogAlreadyEquipment();
						return;
					}
				} break;

				case BUTTON_HORIZONTAL:
				{
					if(si.nSkinIDX == DataSaveFile.getInstance().getSkinInformation().m_nHorizontalNoteSkinIDX)
					{
						viewDialogAlreadyEquipment();
						return;
					}
				} break;
			}

			if(si.nStamp > m_nStamp)
			{
				Toast.makeText(ActivitySkinStore.this, 
					getResources().getString(R.string.skin_purchase_not_enough_skin), Toast.LENGTH_LONG).show();
			}
			else
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(ActivitySkinStore.this);
				dlg.setMessage(getResources().getString(R.string.skin_purchase_warning))
					.setPositiveButton(getResources().getString(R.string.skin_equip), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The item is read again from m_nPurchaseIDX when the confirm button
							// is pressed. The reply arrives as eEV_SKIN_PURCHASE with the new
							// balance.
							SkinItem si = m_SkinArrayList.get(m_nPurchaseIDX);
							m_Net.ResetSendBuffer();
							m_Net.SetInt(si.nSkinIDX);
							m_Net.SetInt(PURCHASE_TYPE_STAMP);
							m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_SKIN_PURCHASE);
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel),null)
					.setCancelable(false)
					.show();
			}
		}
	};
	//------------------------------------------------------------------------------
	DialogInterface.OnClickListener m_SkinPurchaseFree = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			// Free items pass the same equipped check and confirm dialog. They are then registered
			// with PURCHASE_TYPE_FREE.
			SkinItem si = m_SkinArrayList.get(m_nPurchaseIDX);
			
			// 이미 장착한 아이템 중복 구매 방지.
			switch(m_eOrientation)
			{
				case BUTTON_VERTICAL:
				{
					if(si.nSkinIDX == DataSaveFile.getInstance().getSkinInformation().m_nVerticalNoteSkinIDX)
					{
						viewDialogAlreadyEquipment();
						return;
					}
				} break;

				case BUTTON_HORIZONTAL:
				{
					if(si.nSkinIDX == DataSaveFile.getInstance().getSkinInformation().m_nHorizontalNoteSkinIDX)
					{
						viewDialogAlreadyEquipment();
						return;
					}
				} break;
			}
			
			AlertDialog.Builder dlg = new AlertDialog.Builder(ActivitySkinStore.this);
			dlg.setMessage(getResources().getString(R.string.skin_purchase_warning))
			.setPositiveButton(getResources().getString(R.string.skin_equip), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						SkinItem si = m_SkinArrayList.get(m_nPurchaseIDX);
						m_Net.ResetSendBuffer();
						m_Net.SetInt(si.nSkinIDX);
						m_Net.SetInt(PURCHASE_TYPE_FREE);
						m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_SKIN_PURCHASE);
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel),null)
				.setCancelable(false)
				.show();
		}
	};
	//------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.skinstore);

		// The adapter has no copy of its own and reads m_SkinArrayList, so every list change must
		// be followed by notifyDataSetChanged.
		m_SkinAdapter = new SkinListAdapter(this, R.layout.skinitem);

		m_SkinList = (ListView)findViewById(R.id.item_list);
		m_SkinList.setAdapter(m_SkinAdapter);
		m_SkinList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// This fires when the last row is visible, and a list with no rows never requests
				// from here. onScroll keeps firing at the bottom, but RequestNextList sends only
				// once per allowed page, because m_nIsPage equals m_nNextPage until a reply raises
				// it.
				if( totalItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount )
				{
					if(RequestNextList() == true)
					{
						viewWaitProgress(true, true);
					}
				}
			}
		});
		m_SkinList.setOnItemClickListener(m_ListClick);

		m_tvStamp = (TextView)findViewById(R.id.tv_stamp);
		m_tvStamp.setText(String.format("%d", m_nStamp));

		final ImageButton img_btn_vertical	= (ImageButton)findViewById(R.id.skin_vertical);
		final ImageButton img_btn_horizontal	= (ImageButton)findViewById(R.id.skin_horizontal);
		

		img_btn_vertical.setOnClickListener(new View.OnClickListener()
		{ 
			@Override
			public void onClick(View v)
			{
				
				// Switching the tab resets the list and the paging. It then redraws the empty list
				// and requests page 1 for the new orientation behind a non-cancelable wait dialog.
				m_eOrientation	= DataSaveFile.eORIENTATION_TYPE.BUTTON_VERTICAL;
				img_btn_vertical.setBackgroundResource(R.drawable.button_vertical_toutch);
				img_btn_horizontal.setBackgroundResource(R.drawable.button_horizontal);
				

				ReleaseSkinList();
				m_SkinAdapter.notifyDataSetChanged();
				RequestNextList();
				
				viewWaitProgress(true, false);
			}
		});
		
		img_btn_horizontal.setOnClickListener(new View.OnClickListener() 
		{ 
			@Override
			public void onClick(View v)
			{
				m_eOrientation	= DataSaveFile.eORIENTATION_TYPE.BUTTON_HORIZONTAL;
				img_btn_vertical.setBackgroundResource(R.drawable.button_vertical);
				img_btn_horizontal.setBackgroundResource(R.drawable.button_horizontal_touch);
				
				
				ReleaseSkinList();
				m_SkinAdapter.notifyDataSetChanged();
				RequestNextList();
				viewWaitProgress(true, false);
			}
		});
		
		ActivityMain.getActivity().setPlayerPosition(ActivityMain.ePLAYER_POSITION.ePLAYERPOS_SKIN_STORE);


		// The connection reply is expected as eEV_SERVER_CONNECT, which sends the first list
		// request. The cancelable wait dialog covers the time until then.
		m_Net = new KR_Network(this, false);
		m_Net.Connect();
		
		// The purchase library is set up during onCreate, so its listener is registered before any
		// purchase dialog can open.
		InitSKTPurchaseLibrary();

		viewWaitProgress(true, true);
	}
	//------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		super.finish();

		// m_Net is cleared so that later handler messages are dropped. After that, the preview,
		// the icons, the list and any open download stream are released.
		if(m_Net != null)
		{
			m_Net.Destroy();
			m_Net.Close();
			m_Net = null;
		}

		if(m_SampleSkin != null)
		{
			m_SampleSkin.recycle();
			m_SampleSkin = null;
		}

		ReleaseSkinList();
		
		try
		{
			if(m_fos!=null)
			{
				m_fos.close();
			}
			m_fos = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		m_SkinArrayList.clear();

		System.gc();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A paid activity that returns RESULT_OK registers the purchase with type PRICE, and the
		// eEV_SKIN_PURCHASE reply then records or downloads the skin. A cancel sends nothing.
		super.onActivityResult(requestCode, resultCode, data);

		//-- 결제 완료 : 구매를 등록하면 eEV_SKIN_PURCHASE 에서 스킨을 받는다.
		if(requestCode == ACT_SKIN_PURCHASE && resultCode == RESULT_OK)
		{
			m_Net.ResetSendBuffer();
			m_Net.SetInt(m_SkinArrayList.get(m_nPurchaseIDX).nSkinIDX);
			m_Net.SetInt(PURCHASE_TYPE_PRICE);
			m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_SKIN_PURCHASE);
		}
	}
	//------------------------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
   		// Every key is passed to super first. The returned value reports search and menu key-downs
   		// as consumed, and all other keys as not consumed.
   		super.dispatchKeyEvent(event);
   		
   		boolean bHook = false;
	
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// 검색 or 메뉴 버튼일때만 예외처리하고, 나머지는 통과
			if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
			{
				bHook = true;
			}
			else if(event.getKeyCode() == KeyEvent.KEYCODE_MENU)
			{
				bHook = true;
			}
		}

		return bHook;
	}
	//------------------------------------------------------------------------------
	public void ReleaseSkinList()
	{
		// Item icons are recycled before the list is cleared. Paging returns to 0 and 1 so that
		// the next RequestNextList sends page 1; callers still have to call notifyDataSetChanged.
		for(int i=0;i<m_SkinArrayList.size();i++)
		{
			if(m_SkinArrayList.get(i).bitmap != null)
			{
				m_SkinArrayList.get(i).bitmap.recycle();
				m_SkinArrayList.get(i).bitmap = null;
			}
		}

		m_SkinArrayList.clear();

		m_nIsPage = 0;
		m_nNextPage = 1;
	}
	//------------------------------------------------------------------------------
	public void PostMessage(int what, int arg1, int arg2, Object obj)
	{
		// Worker threads hand their results to m_Handler through this method. The Message is taken
		// from the pool and handled in order on the main thread.
		Message msg = Message.obtain(m_Handler, what, arg1, arg2, obj);
		m_Handler.sendMessage(msg);
	}
	//------------------------------------------------------------------------------
	boolean RequestNextList()
	{
		// The packet holds the orientation ordinal and then the page number. Example: with
		// m_nIsPage 1 and m_nNextPage 2, this sends page 2 and leaves both at 2, so further calls
		// return false until a reply raises m_nNextPage.
		if( m_nIsPage >= m_nNextPage )	return false;

		m_Net.ResetSendBuffer();
		m_Net.SetInt(m_eOrientation.ordinal());
		m_Net.SetInt(++m_nIsPage);

		m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_SKIN_LIST);

		return true;
	}
	//------------------------------------------------------------------------------
	void RequestSkinData()
	{
		// The packet holds option 0 and then the chosen skin index. The server's eEV_SKIN_DOWNLOAD
		// reply opens the temporary file and asks for the binary.
		if(m_nPurchaseIDX >= 0)
		{
			//-- 정보를 쓴다.
			m_Net.ResetSendBuffer();
			m_Net.SetInt(0);															//-- 스킨 데이터 옵션 : 0
			m_Net.SetInt(m_SkinArrayList.get(m_nPurchaseIDX).nSkinIDX);		//-- 스킨 인덱스
			m_Net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD);
		}
	}

	public void viewWaitProgress(boolean bView, boolean bCancel)
	{
		// Any existing dialog is dismissed first, so calling with bView false just closes it.
		if(m_dlgProgress != null)
		{
			m_dlgProgress.dismiss();
			m_dlgProgress = null;
		}

		if(bView)
		{
			String strTitle = getResources().getString(R.string.progress_loading);
	
			m_dlgProgress = new ProgressDialog(this);
			m_dlgProgress.setMessage(strTitle);
	
			// Non-cancelable dialogs also swallow the search key, so it cannot close them either.
			if(!bCancel)
			{
				m_dlgProgress.setCancelable(false);
				m_dlgProgress.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						return (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH);	// search 키의 처리를 막음.
					}
				});
			}

			m_dlgProgress.show();
		}
	}
	
	void setSkin(int nListIDX)
	{
		SkinItem si = m_SkinArrayList.get(nListIDX);
		if(si != null)
		{
			int nSkinIDX = si.nSkinIDX;
		}
	}
	
	void viewDialogAlreadyEquipment()
	{
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.netnotice_title))
				.setMessage(getResources().getString(R.string.skin_already_equipment))
				.setNegativeButton(getResources().getString(R.string.btn_close), null)
				.setCancelable(false)
				.show();
	}

	/**
	 * The list is refreshed first so the equipped marker follows the newly recorded index. The
	 * result dialog then names the skin.
	 */
	void SuccessSkinEquip(SkinItem si, boolean bSuccess)
	{
		m_SkinAdapter.notifyDataSetChanged();
		String strMsg;
		if(bSuccess)
		{
			strMsg = String.format("[ %s ] %s", si.strSkinName, getResources().getString(R.string.skin_equip_success));
		}
		else
		{
			strMsg = String.format("[ %s ] %s", si.strSkinName, getResources().getString(R.string.skin_equip_failed));
		}

		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.skin_purchase))
			.setMessage(strMsg)
			.setNegativeButton(getResources().getString(R.string.game_load_error_ok),null)
			.setCancelable(false)
			.show();

	}

	//------------------------------------------------------------------------------
	class ThreadSkinIcon extends Thread
	{
		Handler m_Handler;
		Lock lock = new ReentrantLock();

		SkinItem[] m_SI;

		
		public ThreadSkinIcon(Handler h, SkinItem[] si)
		{
			m_Handler = h;
			m_SI = si;
		}
		
		/**
		 * Each item's image is fetched over HTTP, scaled to 80 by 80 for the row, and its source
		 * bitmap is recycled. Items that already have a bitmap are skipped, and any failure leaves
		 * the row on the default icon.
		 */
		public void run()
		{
			for(int i=0;i<m_SI.length;i++)
			{
				SkinItem si = m_SI[i];
				if(si.bitmap != null)	continue;

				try
				{
					InputStream inputStream = null;
				
					URL url = new URL( si.strImageURL );
					try
					{
						HttpGet httpRequest = new HttpGet(url.toURI());
						HttpClient httpclient = new DefaultHttpClient();
						HttpResponse response = httpclient.execute(httpRequest);
						HttpEntity entity = response.getEntity();
						// BufferedHttpEntity reads the whole response body into memory before it
						// is decoded.
						BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
						inputStream = bufHttpEntity.getContent();
					}
					catch (URISyntaxException e)
					{
						e.printStackTrace();
					}

					if(inputStream != null)
					{
						Bitmap src = BitmapFactory.decodeStream(inputStream, null, null);
						if(src != null)
						{
							si.bitmap = Bitmap.createScaledBitmap(src, 80, 80, true);
							src.recycle();
						}

						inputStream.close();
					}
				}
				catch (IOException e)
				{
					si.bitmap = null;
				}

				// This is posted for each item that was attempted, whether it succeeded or not, so
				// the rows fill in one by one.
				PostMessage(eEV_SKIN_ICON, 0, 0, null);
			}
		}
	}
	//------------------------------------------------------------------------------
	class ThreadNoteSkin extends Thread
	{
		Handler m_Handler;
		Lock lock = new ReentrantLock();

		SkinItem m_SI;

		/**
		 * The thread is constructed on the main thread from onItemClick, so the previous preview
		 * is recycled before the new fetch begins.
		 */
		public ThreadNoteSkin(Handler h, SkinItem si)
		{
			m_Handler = h;
			m_SI = si;

			if(m_SampleSkin != null)
			{
				m_SampleSkin.recycle();
				m_SampleSkin = null;
			}
		}

		public void run()
		{
			try
			{
				InputStream inputStream = null;

				URL url = new URL(m_SI.strImageURL);

				try
				{
					HttpGet httpRequest = new HttpGet(url.toURI());
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					inputStream = bufHttpEntity.getContent();
				}
				catch (URISyntaxException e)
				{
					e.printStackTrace();
				}

				if(inputStream != null)
				{
					// The preview is decoded at full size, with no scaling. It is cleared again
					// when an IOException occurs.
					m_SampleSkin = BitmapFactory.decodeStream(inputStream, null, null);
					inputStream.close();
				}
			}
			catch (IOException e)
			{
				if(m_SampleSkin != null)
				{
					m_SampleSkin.recycle();
					m_SampleSkin = null;
				}
			}

			// This is posted after both success and IOException, so the handler always gets to
			// dismiss the wait dialog.
			PostMessage(eEV_SKIN_PREVIEW, 0, 0, m_SI);
		}
	}
	
	class SkinListAdapter extends BaseAdapter
	{
		int m_nLayout;
		LayoutInflater m_Inflater;

		public SkinListAdapter(Context context, int alayout)
		{
			m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_nLayout = alayout;
		}

		public int getCount()
		{
			return m_SkinArrayList.size();
		}

		public SkinItem getItem(int nPos)
		{
			return m_SkinArrayList.get(nPos);
		}

		public long getItemId(int nPos)
		{
			return nPos;
		}

		public View getView(int nPos, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				convertView = m_Inflater.inflate(m_nLayout, parent, false);
			}

			// Rows alternate between a transparent background at even positions and a translucent
			// dark color at odd positions.
			if(nPos%2 == 0)
			{
				convertView.setBackgroundColor(0);
			}
			else
			{
				convertView.setBackgroundColor(0xAA0A0D13);
			}

			SkinItem si = m_SkinArrayList.get(nPos);

			TextView skinname = (TextView)convertView.findViewById(R.id.skin_tv_name);
			TextView skindesc = (TextView)convertView.findViewById(R.id.skin_tv_description);
			TextView skinprice = (TextView)convertView.findViewById(R.id.skin_tv_price);
			TextView skinstamp = (TextView)convertView.findViewById(R.id.skin_tv_stamp);
			ImageView stampicon = (ImageView)convertView.findViewById(R.id.skin_img_stamp);
			ImageView skinimg = (ImageView)convertView.findViewById(R.id.skin_img);
			TextView status = (TextView)convertView.findViewById(R.id.skin_img_status);
			

			skinname.setText(si.strSkinName);
			skindesc.setText(si.strDescription);

			// Views are reused, so each branch sets every visibility explicitly instead of relying
			// on the values left from an earlier row.
			if(si.nPrice <= 0 && si.nStamp <= 0)
			{
				skinprice.setVisibility(View.INVISIBLE);
				skinstamp.setVisibility(View.INVISIBLE);
				stampicon.setVisibility(View.INVISIBLE);

				status.setBackgroundResource(R.drawable.icon_free);
				status.setVisibility(View.VISIBLE);
			}
			else
			{
				if(si.nPrice <= 0)
				{
					skinprice.setVisibility(View.INVISIBLE);
				}
				else
				{
					skinprice.setVisibility(View.VISIBLE);
					skinprice.setText(String.format("%d %s", si.nPrice, getResources().getString(R.string.money_view)));
				}

				if(si.nStamp <= 0)
				{
					skinstamp.setVisibility(View.INVISIBLE);
					stampicon.setVisibility(View.INVISIBLE);
				}
				else
				{
					skinstamp.setVisibility(View.VISIBLE);
					skinstamp.setText(String.format("%d", si.nStamp));
					stampicon.setVisibility(View.VISIBLE);
				}

				status.setVisibility(View.INVISIBLE);
			}

			// The equipped check runs last, so its marker replaces the free badge on a free skin
			// that is already equipped.
			switch(m_eOrientation)
			{
				case BUTTON_VERTICAL:
					{
						if(si.nSkinIDX == DataSaveFile.getInstance().getSkinInformation().m_nVerticalNoteSkinIDX)
						{
							status.setBackgroundResource(R.drawable.skin_equip);
							status.setVisibility(View.VISIBLE);
						}
					} break;

				case BUTTON_HORIZONTAL:
					{
						if(si.nSkinIDX == DataSaveFile.getInstance().getSkinInformation().m_nHorizontalNoteSkinIDX)
						{
							status.setBackgroundResource(R.drawable.skin_equip);
							status.setVisibility(View.VISIBLE);
						}
					} break;
			}

			// The app icon is shown until ThreadSkinIcon has filled in si.bitmap.
			if(si.bitmap != null)
			{
				skinimg.setImageBitmap(si.bitmap);
			}
			else
			{
				skinimg.setImageResource(R.drawable.icon);
			}

			return convertView;
		}
	}
	//------------------------------------------------------------------------------
	// @@ SKT Purchase Part
	//------------------------------------------------------------------------------
	IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener()
	{
		public void onTokenReceive(byte[] token)
		{

		}
		public void onItemAuthInfo(ItemAuthInfo info)
		{
			// Confirmed item authorisation starts the skin download for m_nPurchaseIDX.
			RequestSkinData();
		}
		
		public void onItemUseQuery(ItemUse info)
		{
          
		}

		public void onError(int errorCode, int errorDetail) 
		{
			// Library errors appear only as a toast with the error code, and the purchase state is
			// left as it was.
			Toast.makeText(ActivitySkinStore.this, 
					String.format("SKT 과금 에러 [ %d ]", errorCode), Toast.LENGTH_LONG).show();
		}
		
		
		public void onDlgError() 
		{
		}
		
		public void onDlgPurchaseCancel() 
		{
		}
		
		// The purchase is registered over a separate KR_SKTPurchaseNetwork in two round trips
		// through sendBPData: a connect packet with the user, version, application, model and
		// phone fields, then a purchase packet with the skin index and type 1. It returns true
		// only when both replies echo the code that was sent.
		public Boolean onItemQueryComplete() 
		{
			SkinItem si = m_SkinArrayList.get(m_nPurchaseIDX);

			if (si == null)
			{
				Toast.makeText(getParent(), getResources().getString(R.string.store_purchase_audio_none), Toast.LENGTH_SHORT).show();
				return false;
			}

			//////////////////////////////////////////////////
			// 구매된 서버 연동
			//////////////////////////////////////////////////
			KR_SKTPurchaseNetwork netSKT = new KR_SKTPurchaseNetwork();

			boolean Result = false;
			netSKT.InitSendBuf();
			netSKT.SetInt(220);
			netSKT.SetByte((byte)10);
			netSKT.SetByte((byte)0x47);
			netSKT.SetString(ActivityMain.KR_USERID, 50);
			netSKT.SetString("v1.0.5", 20);
			netSKT.SetString("n1.0.4", 20);
			netSKT.SetString(ActivityMain.KR_APPLICATION_ID, 20);
			netSKT.SetString(Build.MODEL, 20);
			netSKT.SetString(ActivityMain.KR_MY_PHONENUMBER, 50);
			netSKT.SetInt(0);

			// 특수 메시지 플래그 (0x40000000)
			int nPacketMessage = KR_Network.eCOMM_MESSAGE.COMM_CONNECT.ordinal() + 0x40000000;
			byte[] sendBuf = netSKT.MakePacket(nPacketMessage);
			byte[] recvBuf = sendBPData(sendBuf);

			// Bytes 2 to 5 are put together with the high byte first. Masking each shifted byte
			// stops sign extension, so recvBuf[5] of (byte)0x80 adds 0x80 and not 0xFFFFFF80.
			int nVal =	(((recvBuf[2] << 24) & 0xff000000) |
							((recvBuf[3] << 16) & 0x00ff0000) |
							((recvBuf[4] << 8) & 0x0000ff00) |
							(recvBuf[5] & 0x000000ff));

			if(nPacketMessage == nVal)
			{
				netSKT.InitSendBuf();

				netSKT.SetInt(si.nSkinIDX);					//-- 스킨 인덱스
				netSKT.SetInt(1);								//-- 구매 타입
				nPacketMessage = KR_Network.eCOMM_MESSAGE.COMM_SKIN_PURCHASE.ordinal() + 0x40000000;
				sendBuf = netSKT.MakePacket(nPacketMessage);
				recvBuf = sendBPData(sendBuf);

				nVal =	(((recvBuf[2] << 24) & 0xff000000) |
					((recvBuf[3] << 16) & 0x00ff0000) |
					((recvBuf[4] << 8) & 0x0000ff00) |
					(recvBuf[5] & 0x000000ff));

				Result = (nPacketMessage == nVal);

		
			}

			return Result;

		}

		@Override
		public void onWholeQuery(ItemAuth[] itemAuth) 
		{
		}
		
		public void onItemPurchaseComplete() 
		{
			// A completed purchase also starts the download for the skin at m_nPurchaseIDX.
			RequestSkinData();
		}
		
		public void onJuminNumberDlgCancel() 
		{
                
		}
	};
	//------------------------------------------------------------------------------
	void InitSKTPurchaseLibrary()
	{
		// mClientListener is bound here, so the library's results come back to this Activity's
		// callbacks.
		IAPLibSetting setting = new IAPLibSetting();
		
	    setting.AppID = ActivityMain.KR_APPLICATION_ID;
	    setting.BP_IP = ActivityMain.KR_SERVER_IP;
	    setting.BP_Port = 20050;
	    setting.ClientListener = mClientListener;
			
	    IAPLibInit(setting);
	}
	//------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
