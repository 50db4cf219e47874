/*
 * Runs the main title screen: a cover image fades out, then two circle images start spinning, the
 * menu buttons get their listeners, looping lobby music starts and touch is enabled. A tap plays a
 * click through the SoundPool and pulses the button. When the pulse ends, GoMenu opens the chosen
 * screen or posts a message to m_Handler. m_Handler works through its messages in order on the UI
 * thread: the memory-policy notice, sound playback, and Facebook login and logout, whose authorize
 * result returns through onActivityResult. m_bTouchEnable is the shared gate that ButtonEffect
 * clears and onResume, the fade end, the OpenFeint fallback and the Facebook handler set again,
 * while a background thread resolves the server host into KR_SERVER_IP.
 */
package kr.co.zenrora.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.facebook.stream.Session;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.internal.OpenFeintInternal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.List;

import kr.co.zenrora.util.DataSaveFile;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends Activity
{
	// 전역.
    public static String KR_APPLICATION_ID		= ""; 		// Application ID
    /**
     * Marked volatile because the lookup thread started in onCreate writes it while other threads
     * may read it. It keeps its previous value until a lookup succeeds, and a failed lookup leaves
     * it unchanged.
     */
    public static volatile String KR_SERVER_IP		= ""; 		// KR 서버 IP
    public static String KR_USERID				= "";		// 사용자 ID
    public static String KR_MY_PHONENUMBER		= "";		// 단말기 전화번호.
    public static final byte KR_PLATFORM_ID		= 71;		// KrazyRain Platform ID ('G')	
    public static final byte KR_CARRIER_ID			= 12;		// KT(11), LGT(12), SKT(10)
    
    // Application 버전 입니다.
    public static final String KR_VERSION_APPLICATION  = "v1.0.5";
    
    // Network 버전 입니다.
    public static final String KR_VERSION_NETWORK  = "n1.0.4";

	// 게임 인덱스
    public static final int KRAZY_RAIN_GAME_INDEX		= 220;	
    
	// 기타 상수
	public static final byte	MAX_APPLICATIONID_LENGTH	= 20;	
	public static final byte	MAX_VERSION_LENGTH			= 20;	
	public static final byte	MAX_USERID_LENGTH			= 50;	
	public static final byte	MAX_HANDSET_LENGTH			= 20;	

    // SD 메모리 / 통신사 ID.
	public static final String PATH_SD_MEMORY_ROOT	= "KrazyRain";	// SD Memory ROOT Path.
	public static final byte CARRIER_ID_SKT			= 10;
	public static final byte CARRIER_ID_KT				= 11;
	public static final byte CARRIER_ID_LGT			= 12;

	public static final byte EV_SDCARD_DESCRIPTION		= 98;		// Activity 메세지
	public static final byte EV_PLAY_SOUND				= 97;		// Activity 메세지
	public static final byte EV_FACEBOOK				= 100;		// Activity 메세지
	public static final byte EV_FACEBOOK_LOGOUT		= 101;		// Activity 메세지
	public static final byte EV_APPLICATION_UPDATE		= 99;		// Activity 메세지

	/**
	 * Screen positions. In the code shown, only ePLAYERPOS_MAINTITLE changes behaviour, in the
	 * BACK handling of dispatchKeyEvent, and the button targets choose the branch taken in GoMenu.
	 */
	public enum ePLAYER_POSITION
	{
		ePLAYERPOS_LOGO_SNPE,				// Logo. S&P entertainment
		ePLAYERPOS_LOGO_ZENRORA,			// Logo. ZenroRa
		ePLAYERPOS_GAME_TITLE,				// Game Title
		ePLAYERPOS_START,					// Game Start
		ePLAYERPOS_INITIALIZE,				// Initialize.
		ePLAYERPOS_CREATE_NICKNAME,			// Create Nic
		ePLAYERPOS_MUSIC_CONFIRM,			// Music Check.
		ePLAYERPOS_MAINTITLE,				// MainTitle.
		ePLAYERPOS_STORE,					// 스토어
		ePLAYERPOS_ACHIVEMENT,				// 업적
		ePLAYERPOS_RANK,					// 순위
		ePLAYERPOS_OPTION,					// 설정
		ePLAYERPOS_OPENFEINT,				// 오픈피닛
		ePLAYERPOS_FACEBOOK,				// 페이스북
		ePLAYERPOS_GAMEPLAY,				// 게임중..		
		ePLAYERPOS_GAMELOADING,				// 게임 로딩.
		ePLAYERPOS_GAMERESULT,				// 게임 결과 보기.
		ePLAYERPOS_CREDIT,					// 크레딧.
		ePLAYERPOS_AUDIO_SELECT,			// Audio Select
		ePLAYERPOS_SKIN_STORE,				// 스킨 스토어
	}

	// 서버 도메인.
	final String KR_DOMAIN_NAME	= new String("game-server.example");
	
	/**
	 * Reset to ePLAYERPOS_MAINTITLE on every onResume and read by dispatchKeyEvent to decide
	 * whether BACK opens the exit dialog.
	 */
	private ePLAYER_POSITION m_ePlayerPos;
	/**
	 * Stored by ButtonEffect and read when the pulse animation ends. A second tap cannot overwrite
	 * it in between, because touch is disabled for the whole pulse.
	 */
	private ePLAYER_POSITION m_posGoMenu;

	public void setPlayerPosition(ePLAYER_POSITION e) 
	{
		m_ePlayerPos = e;
	}
	public ePLAYER_POSITION getPlayerPosition() 
	{
		return m_ePlayerPos;
	}
	
	// control
	private ImageView m_imgGamePlay;			// 게임하기
	private ImageView m_imgMusicStore;			// 음악스토어
	private ImageView m_imgSkinStore;			// 스킨스토어
	private ImageView m_imgAchievement;		// 업적
	private ImageView m_imgRank;				// 순위
	private ImageView m_imgOption;				// 옵션
	private ImageView m_imgCredit;				// 크레딧
	private ImageView m_imgOpenfeint;			// 오픈피닛
	private ImageView m_imgFacebook;			// 페이스북
	private ImageView m_imgCover;				// Animation Image
	private TextView  m_tvVersion;				// Version.
	/**
	 * Gate checked by every click listener. False until the cover fade ends or onResume runs, and
	 * cleared again by each button tap.
	 */
	private boolean   m_bTouchEnable;			// Touch Enable.
	
	// 샤운드. ---------------------------------
	private MediaPlayer m_mpBGM;
	private SoundPool m_SP;
	/**
	 * Holds -1 until SoundPoolInit replaces it with the id returned by SoundPool.load. Being
	 * public static, the id can be read without an instance, for example to pass as arg1 of
	 * EV_PLAY_SOUND.
	 */
	public static int SP_CLICK		= -1;
	public static int SP_CHECK		= -1;

	// 버튼 클릭에 사용되는 EventHandler
	private final int 	TICK_FADE							= 2000;	
	private final String	KRAZYRAIN_FACEBOOK_ID				= "YOUR_FACEBOOK_APP_ID";
	/**
	 * Each listener ignores taps while m_bTouchEnable is false, so repeated taps during the 200 ms
	 * pulse open only one screen.
	 */
	View.OnClickListener m_ClickListenerGamePlay 			= new View.OnClickListener()
	{
		public void onClick(View arg0) 
		{
			if(m_bTouchEnable)
				ButtonEffect(m_imgGamePlay, ePLAYER_POSITION.ePLAYERPOS_AUDIO_SELECT);
		}
	};
	View.OnClickListener m_ClickListenerMusicStore 		= new View.OnClickListener()
	{
		public void onClick(View arg0) 
		{
			if(m_bTouchEnable)
				ButtonEffect(m_imgMusicStore, ePLAYER_POSITION.ePLAYERPOS_STORE);
		}
	};
	View.OnClickListener m_ClickListenerSkinStore	 		= new View.OnClickListener()
	{
		public void onClick(View arg0) 
		{
			if(m_bTouchEnable)
				ButtonEffect(m_imgSkinStore, ePLAYER_POSITION.ePLAYERPOS_SKIN_STORE);
		}
	};
	View.OnClickListener m_ClickListenerAchievements		= new View.OnClickListener()
	{
		public void onClick(View arg0) 
		{
			if(m_bTouchEnable)
				ButtonEffect(m_imgAchievement, ePLAYER_POSITION.ePLAYERPOS_ACHIVEMENT);
		}
	};
	View.OnClickListener m_ClickListenerRank			 	= new View.OnClickListener()
	{
		public void onClick(View arg0) 
		{
			if(m_bTouchEnable)
				ButtonEffect(m_imgRank, ePLAYER_POSITION.ePLAYERPOS_RANK);
		}
	};
	View.OnClickListener m_ClickListenerOption			 	= new View.OnClickListener()
	{
		public void onClick(View arg0) 
		{
			if(m_bTouchEnable)
				ButtonEffect(m_imgOption, ePLAYER_POSITION.ePLAYERPOS_OPTION);
		}
	};
	View.OnClickListener m_ClickListenerCredit				= new View.OnClickListener()
	{
		public void onClick(View arg0) 
		{
			if(m_bTouchEnable)
				ButtonEffect(m_imgCredit, ePLAYER_POSITION.ePLAYERPOS_CREDIT);
		}
	};
	View.OnClickListener m_ClickListenerOpenfeint			= new View.OnClickListener()
	{
		public void onClick(View arg0) 
		{
			if(m_bTouchEnable)
				ButtonEffect(m_imgOpenfeint, ePLAYER_POSITION.ePLAYERPOS_OPENFEINT);
		}
	};
	View.OnClickListener m_ClickListenerFacebook			= new View.OnClickListener()
	{
		public void onClick(View arg0) 
		{
			if(m_bTouchEnable)
				ButtonEffect(m_imgFacebook, ePLAYER_POSITION.ePLAYERPOS_FACEBOOK);
		}
	};
	/**
	 * Milliseconds for one full turn of each circle, so 30000 gives 12 degrees per second.
	 */
	final int 	TICK_CIRCLE_ROTATE					= 30000; 

	// static
	static ActivityMain	m_This;
	/**
	 * Returns null until onCreate reaches its last statement.
	 */
	public static ActivityMain getActivity() {return m_This;}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintitle);
        
        // 메인타이틀 GUI를 초기화 합니다.
        m_imgGamePlay 		= (ImageView)findViewById(R.id.img_gameplay);
        m_imgMusicStore 	= (ImageView)findViewById(R.id.img_musicstore);
        m_imgSkinStore 		= (ImageView)findViewById(R.id.img_skinstore);
        m_imgAchievement 	= (ImageView)findViewById(R.id.img_achievements);
        m_imgRank			= (ImageView)findViewById(R.id.img_rank);
        m_imgOption 		= (ImageView)findViewById(R.id.img_option);
        m_imgCredit 		= (ImageView)findViewById(R.id.img_credit);
        m_imgOpenfeint		= (ImageView)findViewById(R.id.img_openfeint);
        m_imgFacebook		= (ImageView)findViewById(R.id.img_facebook);
        m_imgCover 			= (ImageView)findViewById(R.id.img_cover);
        m_tvVersion			= (TextView)findViewById(R.id.tv_version);
        
        // 이미지 반투명 설정.
        ImageView iv = (ImageView)findViewById(R.id.img_bg);
		// Alpha runs from 0 to 255, so 200 leaves the background about 78% opaque and 128 leaves
		// the circles about half opaque.
		iv.setAlpha(200);
		iv = (ImageView)findViewById(R.id.img_circle_in);
		iv.setAlpha(128);
		iv = (ImageView)findViewById(R.id.img_circle_out);
		iv.setAlpha(128);

        // Version Update.
		try
		{
			// The label shows "v" plus the package versionName, so "1.0.5" appears as "v1.0.5". If
			// the lookup throws NameNotFoundException, onCreate returns here and skips the fade,
			// the server lookup, SoundPoolInit and the m_This assignment.
			String strVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			m_tvVersion.setVisibility(View.VISIBLE);
			m_tvVersion.setText("v" + strVersion);
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			return;
		}

		// Cover Image Fade 애니메이션
		AlphaAnimation ani = new AlphaAnimation(1.0f, 0.0f);
		ani.setDuration(TICK_FADE);
		// Fill-after keeps the cover at alpha 0 once the fade finishes. onAnimationEnd then also
		// makes it invisible.
		ani.setFillAfter(true);
		ani.setAnimationListener(new Animation.AnimationListener(){
			// The button listeners are attached only here, so taps during the 2000 ms fade do
			// nothing.
			@Override public void onAnimationEnd(Animation arg0) 
			{
				// 코버 이미지를 숨깁니다.
				m_imgCover.setVisibility(View.INVISIBLE);

				// 아이콘 회전 애니메이션 시작.
				RotateAnimation rotate1 = new RotateAnimation(0, 360, 
																	Animation.RELATIVE_TO_SELF, 0.5f, 
																	Animation.RELATIVE_TO_SELF, 0.5f); 
				rotate1.setFillAfter(true); 
				rotate1.setDuration(TICK_CIRCLE_ROTATE); 
				rotate1.setRepeatMode(RotateAnimation.RESTART);
				rotate1.setRepeatCount(RotateAnimation.INFINITE);
				rotate1.setInterpolator(new LinearInterpolator());
				ImageView iv = (ImageView)findViewById(R.id.img_circle_in);
				iv.setAlpha(128);
				iv.startAnimation(rotate1);

				// The outer circle turns from 0 to -360, opposite to the inner one, at the same
				// speed.
				RotateAnimation rotate2 = new RotateAnimation(0, -360, 
																	  Animation.RELATIVE_TO_SELF, 0.5f, 
																	  Animation.RELATIVE_TO_SELF, 0.5f); 
				rotate2.setFillAfter(true); 
				rotate2.setDuration(TICK_CIRCLE_ROTATE); 
				rotate2.setRepeatMode(RotateAnimation.RESTART);
				rotate2.setRepeatCount(RotateAnimation.INFINITE);
				rotate2.setInterpolator(new LinearInterpolator());
				iv = (ImageView)findViewById(R.id.img_circle_out);
				iv.setAlpha(128);
				iv.startAnimation(rotate2);

				// Click Listener.
				m_imgGamePlay.setOnClickListener(m_ClickListenerGamePlay);
				m_imgMusicStore.setOnClickListener(m_ClickListenerMusicStore);
				m_imgSkinStore.setOnClickListener(m_ClickListenerSkinStore);
				m_imgAchievement.setOnClickListener(m_ClickListenerAchievements);
				m_imgRank.setOnClickListener(m_ClickListenerRank);
				m_imgOption.setOnClickListener(m_ClickListenerOption);
				m_imgCredit.setOnClickListener(m_ClickListenerCredit);
				m_imgOpenfeint.setOnClickListener(m_ClickListenerOpenfeint);
				m_imgFacebook.setOnClickListener(m_ClickListenerFacebook);

				// Play BGM.
				BGM_Play();

				// Touch Enable.
				m_bTouchEnable = true;
			}
			@Override public void onAnimationRepeat(Animation arg0) 
			{
			}
			@Override public void onAnimationStart(Animation arg0) 
			{
			}
		});
		// setAnimation schedules the fade to begin when the view is next drawn, not immediately.
		m_imgCover.setAnimation(ani);

		// Check Facebook ID
		 if (KRAZYRAIN_FACEBOOK_ID == null)
		 {
			 AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			 alertBuilder.setTitle("Warning");
			 alertBuilder.setMessage("A Facebook Applicaton ID must be specified before running this example: see App.java");
			 alertBuilder.create().show();
		 }
		 
        // 서버 ip 와 sdcard 정보를 설정합니다.
        // The lookup runs on its own thread, so a slow network does not hold the title screen.
        new Thread() { public void run() { ServerIP(); } }.start();
        // Posting through the Handler means the memory dialog is built on the UI thread after
        // onCreate has returned.
        PostEventHandler(EV_SDCARD_DESCRIPTION, 0, 0, null);
     // Sound-Pool을 초기화 한다.
        SoundPoolInit();

        // this=instance.
        m_This = this;
    }

    @Override 
    public void onDestroy()
    {
    	super.onDestroy();
    	super.finish();
    	
    	// Both fields are set to null after release, so BGM_Play would build a new player instead
    	// of using a released one.
    	if(m_mpBGM != null) {m_mpBGM.release(); m_mpBGM = null;}
    	if(m_SP != null) {m_SP.release(); m_SP = null;}
    	
    }

    @Override 
    public void onPause()
    {
    	super.onPause();
    	// pause keeps the player and its position, so the next BGM_Play resumes where it stopped.
    	BGM_Stop();
    }
    
    @Override 
    public void onResume()
    {
    	// Runs after onCreate and again each time a screen opened by GoMenu returns. Resetting the
    	// position and the touch flag here is what re-enables the buttons after a sub-screen
    	// closes.
    	super.onResume();

    	// GC 수행.
    	System.gc();

    	// Player Position.
    	setPlayerPosition(ePLAYER_POSITION.ePLAYERPOS_MAINTITLE);
    	
    	DataSaveFile.getInstance().OpenfeintUnlockItem(0);
    	
    	// BGM Play
    	BGM_Play();
    	
    	// Touch Enable.
    	m_bTouchEnable = true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Passes the login activity's result to the SDK, which then calls the AppLoginListener
    	// given to authorize. m_FB is assigned only in m_Handler's Facebook branches.
    	m_FB.authorizeCallback(requestCode, resultCode, data);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	boolean bHook = false;
    	
    	// Acts on key-down only. MENU and SEARCH are always consumed, and BACK only on the main
    	// title; every other key goes on to the views and onKeyDown.
    	if(event.getAction() == KeyEvent.ACTION_DOWN) 
    	{
	        switch(event.getKeyCode()) 
	        {
	        	case KeyEvent.KEYCODE_BACK:
					// Outside the main title BACK is not consumed and gets the default handling.
					switch(m_ePlayerPos)
					{
						case ePLAYERPOS_MAINTITLE:
						{
							// 종료 경고 메세지.
    						AlertDialog.Builder dlg = new AlertDialog.Builder(ActivityMain.this);	// create 후엔 edit 할 수 없다
    						dlg.setTitle(getResources().getString(R.string.gameend_title))	// 제목 string
    						   .setPositiveButton(getResources().getString(R.string.gameend_ok), new DialogInterface.OnClickListener() {
    							   public void onClick(DialogInterface dialog, int id)
    							   {
    								   	// Ends the whole process immediately.
    								   	System.exit(0);
    									finish();
    							   }
    						    })
    							.setNegativeButton(getResources().getString(R.string.gameend_cancel), null)
    							.setCancelable(false)
    							.show();
							// Consuming this BACK press keeps the default handling from finishing
							// the activity while the dialog is shown.
							bHook = true;
						}
						break;
					
						default: break;
					}
	        		break;
	        		
	        	case KeyEvent.KEYCODE_MENU:
	        		bHook = true;
	        		break;
	        	case KeyEvent.KEYCODE_SEARCH:
	        		bHook = true;
	        		break;
	        }
    	}
    	
        // A consumed key returns true without reaching the views. Anything else goes through the
        // normal dispatch.
        return bHook || super.dispatchKeyEvent(event);
   }
    
    /**
     * Plays the click, disables touch, records the target and pulses the tapped image. Navigation
     * happens only in onAnimationEnd, so the visible pulse finishes before the next screen opens.
     */
    private void ButtonEffect(ImageView imgView, ePLAYER_POSITION ePos)
    {
    	// 사운드 재생.
    	SoundPoolPlay(SP_CLICK);	

    	// Touch Disable
    	m_bTouchEnable = false;
    	
    	// 이동 할 위치를 저장 합니다.
    	m_posGoMenu = ePos;
    	
    	// 애니메이션 수행.
		Animation ani = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, 
    									Animation.RELATIVE_TO_SELF, 0.5f, 
    									Animation.RELATIVE_TO_SELF, 0.5f);
		// The image scales 1.0 to 1.3 in 100 ms, then one reversed repeat brings it back to 1.0.
		// The total is 200 ms before onAnimationEnd fires.
		ani.setDuration(100);
		ani.setRepeatMode(Animation.REVERSE);
		ani.setInterpolator(new LinearInterpolator());
		ani.setRepeatCount(1);
		ani.setAnimationListener(new Animation.AnimationListener()
		{
			@Override public void onAnimationEnd(Animation arg0) 
			{
				GoMenu(m_posGoMenu);
			}
			@Override public void onAnimationRepeat(Animation arg0) 
			{
			}
			@Override public void onAnimationStart(Animation arg0) 
			{
			}
    	});
    	imgView.startAnimation(ani);
    }
    
    /**
     * Most branches start an activity and leave touch disabled until onResume runs on return. The
     * OpenFeint fallback re-enables touch at once because nothing opens, and the Facebook path
     * re-enables it in m_Handler.
     */
    private void GoMenu(ePLAYER_POSITION ePos)
    {
    	switch(ePos)
    	{
	    	case ePLAYERPOS_STORE:
	    	{
	    		// 음악스토어.
	    		Intent intent = new Intent(this, ActivityStoreTab.class);
	    		intent.putExtra("SELECT_TAB", "TOP");
				startActivity(intent);
	    	}
	    	break;

	    	case ePLAYERPOS_ACHIVEMENT:
	    	{
	    		// 업적환경.
	    		Intent intent = new Intent(this, ActivityAchievement.class);
				startActivity(intent);
	    	}
	    	break;

	    	case ePLAYERPOS_RANK:
	    	{
	    		// 순위
	    		Intent intent = new Intent(this, ActivityRank.class);
				startActivity(intent);
	    	}
	    	break;

	    	case ePLAYERPOS_OPTION:
	    	{
	    		// 옵션
	    		Intent intent = new Intent(this, ActivityOption.class);
				startActivity(intent);
	    	}
	    	break;

	    	case ePLAYERPOS_OPENFEINT:
	    	{
	    	    // OpenFeint 앱이 등록되었는지 여부를 파악하게 됩니다.
	    	    if (OpenFeintInternal.getInstance() != null)
	    	    {
	    	    	// OpenFeint DashBoard를 출력하게 됩니다.
	    	    	Dashboard.open();
	    	    }
	    	    else
	    	    	m_bTouchEnable = true;
	    	}
	    	break;

	    	case ePLAYERPOS_FACEBOOK:
	    	{
	    		// 페이스북 처리.
	    		PostEventHandler(EV_FACEBOOK, 0, 0, null);
	    	}
	    	break;

	    	case ePLAYERPOS_CREDIT:
	    	{
	    		// 크레딧.
	    		Intent intent = new Intent(this, ActivityCredit.class);
				startActivity(intent);
	    	}
	    	break;

	    	case ePLAYERPOS_AUDIO_SELECT:
	    	{
	    		// 오디오 선택.
	    		Intent intent = new Intent(this, ActivityAudioSelect.class);
				startActivity(intent);
	    	}
	    	break;

	    	case ePLAYERPOS_SKIN_STORE:
	    	{
	    		// 스킨 스토어.
	    		Intent intent = new Intent(this, ActivitySkinStore.class);
				startActivity(intent);
	    	}
	    	break;
	    	
	    	default: break;
    	}

    }

	/**
	 * The byte id becomes the message's what, and arg1, arg2 and obj pass through unchanged.
	 * sendMessage appends the message to the queue, so it is handled after the current UI work, in
	 * posting order, and it can be called from any thread.
	 */
	public void PostEventHandler(byte byEventMsg, int nArg1, int nArg2, Object obj)
	{
		// Handler로 이벤트를 전달 합니다.
		Message msg = Message.obtain(m_Handler, byEventMsg, nArg1, nArg2, obj);
		m_Handler.sendMessage(msg);
	}

	/**
	 * Created with no Looper argument while the activity is being constructed, so it binds to that
	 * thread's looper, the UI thread. Message ids not listed below are ignored.
	 */
	private Handler m_Handler = new Handler()
	{
	    public void handleMessage(Message msg)
	    {
			switch(msg.what)
			{
				case EV_SDCARD_DESCRIPTION:
				{
					// 메모리 정책 Option Data를 가져 옵니다.
					DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
					// The notice returns on every launch until the user presses the negative
					// button; closing it leaves the flag false.
					if(od.m_bInitUseMemory == false)
					{
						new AlertDialog.Builder(ActivityMain.this)
						.setIcon(R.drawable.icon)	// 아이콘설정
						.setTitle(getResources().getString(R.string.init_memory_title))	// 제목 string
						.setMessage(getResources().getString(R.string.init_memory_msg))
						.setPositiveButton(getResources().getString(R.string.btn_close), null)
						.setNegativeButton(getResources().getString(R.string.init_memory_end), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id)
							{
							 	// Setting and saving the flag persists the choice, so later
							 	// launches skip the notice.
							 	DataSaveFile.getInstance().getOptionData().m_bInitUseMemory = true;
							 	DataSaveFile.getInstance().saveOptionData();
							}
						})
						.show();
					}
				}
				break;
				
				case EV_PLAY_SOUND:
				{
					// 사운드 재생
					SoundPoolPlay(msg.arg1);
				}
				break;
				
				case EV_FACEBOOK:
				{
					// A non-null result means saved login data exists, so no new authorization is
					// started.
					Session session = Session.restore(ActivityMain.this);
					
					if(session != null)
					{
						m_FB = session.getFb();
						
						new AlertDialog.Builder(ActivityMain.this)
						.setMessage(getResources().getString(R.string.fb_login_already))
						.setPositiveButton(getResources().getString(R.string.btn_close), null)
						.show();
					}
					else
					{
						// Not save data.
				        if(m_FB == null) 
				        {
				            m_FB = new Facebook(KRAZYRAIN_FACEBOOK_ID);
				        }
						
						Session.waitForAuthCallback(m_FB);
						
						// The permissions list is requested here. The outcome arrives through
						// onActivityResult and then AppLoginListener.
						m_FB.authorize(ActivityMain.this, FB_PERMISSIONS, new AppLoginListener(m_FB));
					}
					
					// Re-enabled right away because this branch starts no activity of its own that
					// would lead to onResume.
					m_bTouchEnable = true;
				}
				break;

				case EV_FACEBOOK_LOGOUT:
				{
					Session session = Session.restore(ActivityMain.this);
					if(session != null)
					{
						m_FB = session.getFb();
						
						try 
			    		{
			    			m_FB.logout(ActivityMain.this);
			    		} 
			    		catch (MalformedURLException e) {e.printStackTrace();} 
			    		catch (IOException e) {e.printStackTrace();}
					}
					
					// The saved session is cleared whether or not one existed and whether or not
					// logout threw.
					Session.clearSavedSession(ActivityMain.this);
				}
				break;				
			}
	    }
	};

	// 페이스북을 위한 global 데이터.
	private static final String[]	FB_PERMISSIONS	= new String[] {"offline_access", "read_stream", "publish_stream",};
	private Facebook				m_FB;
	
	/**
	 * On successful login, fetches the user's "/me" record and saves a Session holding the id and
	 * name, then unlocks OpenFeint item 28. Cancel and error callbacks do nothing.
	 */
	private class AppLoginListener implements Facebook.DialogListener
	{
        private Facebook fb;
        public AppLoginListener(Facebook fb)
        {
            this.fb = fb;
        }

        public void onCancel() 
        {
        }

        public void onComplete(Bundle values) 	
        {
            new AsyncFacebookRunner(fb).request("/me", new AsyncRequestListener() 
            {
                public void onComplete(JSONObject obj) 
                {
                    // optString does not throw when a key is missing, so the session is saved even
                    // from a partial response.
                    String uid      = obj.optString("id");
                    String name     = obj.optString("name");
                    
                    new Session(fb, uid, name).save(ActivityMain.this);
                    
                    // OpenFeint Achievement
                    DataSaveFile.getInstance().OpenfeintUnlockItem(28);
                }
            });
        }

        public void onError(DialogError e) 
        {
        }

        public void onFacebookError(FacebookError e) 
        {
        }
	}

	/**
	 * Adapts the string callback into a JSON callback. Subclasses implement only
	 * onComplete(JSONObject), and the other failure callbacks are no-ops.
	 */
	abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener 
	{
	    public void onComplete(String response)  
	    {
	        try 
	        {
	            // 응답을 JSON으로 변환합니다.
	            JSONObject obj = Util.parseJson(response);
	            // If parsing throws JSONException or FacebookError, the JSON onComplete is never
	            // called and no session is saved.
	            onComplete(obj);
	        } 
	        catch (JSONException e) {e.printStackTrace();}
	        catch (FacebookError e) {}
	    }
	
	    public abstract void onComplete(JSONObject response);
	
	    public void onMalformedURLException(MalformedURLException e) 
	    {
	    }
	
	    public void onFileNotFoundException(FileNotFoundException e) 
	    {
	    }
	
	    public void onIOException(IOException e) 
	    {
	    }
	
	    public void onFacebookError(FacebookError e) 
	    {
	    }
	}

	// Sound
	void SoundPoolInit()
	{
		// Allows at most 2 sounds at once on the music stream; 0 is the sample-rate-converter
		// quality argument.
		m_SP = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		// load returns the id immediately while decoding continues in the background.
		SP_CLICK = m_SP.load(this, R.raw.button_click, 1);
		SP_CHECK = m_SP.load(this, R.raw.button_check, 1);
	}
	
	void SoundPoolPlay(int nType)
	{
		// Plays at full left and right volume, priority 0, with a loop count of 0 (play once) at
		// normal rate 1.0.
		m_SP.play(nType, 1, 1, 0, 0, 1.0f);
	}
	
	// Background 사운드
	public void BGM_Stop() 
	{
		if(m_mpBGM != null)
			m_mpBGM.pause(); 
	}

	public void BGM_Play()
	{
		DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
		// The option is checked on every call, so with BGM off no player is created and nothing
		// resumes.
		if(od.m_bBGM == false) return;

		AssetFileDescriptor afd = null;
		try
		{
			if(m_mpBGM == null)
			{
				m_mpBGM = new MediaPlayer();
				afd = getAssets().openFd("sound/lobbyloop.ogg");
				// The offset and length select the asset's bytes inside the package file that the
				// descriptor points into.
				m_mpBGM.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				m_mpBGM.setLooping(true);
				// prepare is synchronous, so start can follow directly.
				m_mpBGM.prepare();
				m_mpBGM.start();
			}
			else m_mpBGM.start();
		}
		catch (IllegalArgumentException e) 	{e.printStackTrace();} 
		catch (IllegalStateException e) 	{e.printStackTrace();} 
		catch (IOException e) 				{e.printStackTrace();}
		// The descriptor is closed after setDataSource, and the player keeps working from its own
		// reference.
		if(afd!=null){try {afd.close();} catch (IOException e) { e.printStackTrace();}}
	}
	
	// Krazy-Rain Server Ip Address.
    void ServerIP()
    {
		try
		{
			// getByName blocks on DNS resolution, which is why ServerIP runs on a separate thread.
			InetAddress addr = InetAddress.getByName(KR_DOMAIN_NAME);
	    	byte buff[] = addr.getAddress();
	    	
	    	// byte[] to String
	    	String s = "";
	    	for (int i = 0; i < buff.length; i++)
	    	{
	    	  // Masking with 0xff makes a negative Java byte unsigned, so -64 becomes 192.
	    	  int iTmp = buff[i] & 0xff;
	    	  s += iTmp;
	    	  if(i+1 < buff.length) s += ".";
	    	}
	
	    	System.out.println("IP : " + s);
	    	KR_SERVER_IP = s;
		}
		catch (UnknownHostException e) {System.out.println("Unknown Host");}	
    }

    // TStore
    boolean TStore_CheckInstall()
    {
    	boolean bInstall = false;
    	PackageManager pm = getPackageManager();
    	List<ApplicationInfo> l = pm.getInstalledApplications(0);
    	int nSize = l.size();
    	for(int i=0; i<nSize; ++i)
    	{
    		ApplicationInfo app = l.get(i);
    		if(app.packageName.indexOf("com.skt.skaf.A000Z00040") != -1)
    		{
    			bInstall = true;
    			break;
    		}
    	}
    	
    	return bInstall;
    }
    
    void TStore_CheckUpdate()
    {
		// TStore_CheckUpdate
		if(TStore_CheckInstall())
		{
			// com.skt.skaf.A000Z00040 이 설치되어 있다면? 업데이트를 요청합니다.

			// 어플리케이션 ID의 앞 두 글자를 "00"으로 바꿔 상품 ID를 만든다.
			String strAID = KR_APPLICATION_ID;
			// Swaps the first two characters of the application id for "00", so "AB12345" becomes
			// "0012345". KR_APPLICATION_ID must have at least two characters or substring throws.
			String strPID = String.format("00%s", strAID.substring(2, strAID.length()));
			// Continuing the example, this gives "PRODUCT_VIEW/0012345/0".
			String strView = String.format("PRODUCT_VIEW/%s/0", strPID);
			
			Intent intent = new Intent();
			// FLAG_ACTIVITY_SINGLE_TOP reuses the target activity if it is already on top instead
			// of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
			intent.setAction("COLLAB_ACTION");
			// The view string is sent as bytes in the platform default charset.
			intent.putExtra("com.skt.skaf.COL.URI", strView.getBytes());
			intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
			startActivity(intent);
			// After launching the target, this screen finishes and the process exits.
			finish();
			System.exit(0);
		}
    }
}
