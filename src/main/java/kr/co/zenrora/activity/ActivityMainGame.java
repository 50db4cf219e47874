/*
 * Runs the rhythm-game play session on the Rokon engine: it sets the screen orientation and
 * logical size, loads note data and the game scene on a worker thread, then moves to gameplay and
 * later to a portrait result screen. Control passes through m_Handler messages. onLoadComplete
 * posts the loading start, the handler starts GameLoad, and GameLoad posts the loading end, which
 * switches the scene or shows a load-error dialog. The handler, the key handling, the shake
 * listener and the dialogs all share the static selection fields, the sound IDs, m_SceneGame and
 * the player position. Scene changes are made on the handler's thread.
 */
package kr.co.zenrora.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.opengl.GLES10;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.stickycoding.rokon.BlendFunction;
import com.stickycoding.rokon.Rokon;
import com.stickycoding.rokon.RokonActivity;
import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Time;
import com.stickycoding.rokon.audio.RokonAudio;

import dalvik.system.VMRuntime;

import java.io.File;

import kr.co.zenrora.scene.SceneGame;
import kr.co.zenrora.scene.SceneGameResult;
import kr.co.zenrora.scene.SceneHorizontal;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.GameData;

import ndk.NoteReader.ZNoteReader;

/**
 * Activity that owns one play session and its result screen. It also receives accelerometer
 * events, which start the shake-triggered Krazy time during gameplay.
 */
public class ActivityMainGame extends RokonActivity implements SensorEventListener {

	
	/**********************************************************
	************************************************************
	**
	** 변수 선언.
	**
	************************************************************
	***********************************************************/
	public static final float SELECT_NOTE_FADE_IN_RATE 		= 1.3f;
	public static final float SELECT_NOTE_FADE_OUT_RATE 	= 1.3f;
	public static final byte SELECT_NOTE_FADE_TYPE_MAX		= 3;

	
	/**
	 * Static, so every instance shares it. ShowGamePauseDialog sets it before showing the dialog
	 * and does nothing while it is true. Either dialog button clears it, and so does the Back key
	 * on the result screen.
	 */
	public static boolean isDialog = false;		// Dialog 종료 버튼의 중복 방지.
	
	public static final float JUDGE_BAD						= 0.165F;
	public static final float JUDGE_GOOD					= 0.135F;
	public static final float JUDGE_KRAZY					= 0.085F;
	/**
	 * With GL_SRC_ALPHA and GL_DST_ALPHA, each drawn pixel becomes source times source alpha plus
	 * destination times destination alpha.
	 */
	public static BlendFunction BLEND_FUNCTION			= new BlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_DST_ALPHA);
	// 노트 속도 배율
	public static final float[] NOTE_SPEED_DATA			= new float[]{0.0F, 0.3F, 0.6F, 0.9F, 1.2F};
	// KRAZY 틱발동시 증가율
	public static final float[] KRAZYTIME_ADD_RATE		= new float[]{0.0F, 0.2F, 0.4F, 0.7F};
	// 선택한 등급
	public static int SELECT_NOTE_SPEED				= 0;
	public static int SELECT_NOTE_FADE					= 0;
	public static int SELECT_NOTE_POSITION_MAX		= 3;
	public static boolean SELECT_ARCADE				= false;
	public static int SELECT_LEVEL						= 0;
	public static int SELECT_NOTE_POSITION			= 0;
	/**
	 * Zero turns shake off. A positive value both enables the accelerometer on entering gameplay
	 * and acts as the speed threshold in onSensorChanged.
	 */
	public static int SELECT_SHAKE						= 0;
	/**
	 * Logical game size in pixels: 800x480 for the horizontal button layout and 480x800 otherwise.
	 * onCreate, GameLoad and the result transition rewrite it, and each time the screen-to-game
	 * scale in GameData is recomputed from it.
	 */
	public static float GAME_WIDTH_PIXEL				= 0.0F;
	public static float GAME_HEIGHT_PIXEL				= 0.0F;
	
	// 사운드풀 인덱스 (게임 관련)
	public static int eSP_GAMESTART_0					= -1;
	/**
	 * SoundPool IDs stay -1 until InitSoundPool assigns them. PlaySoundPool returns at once for a
	 * negative ID, so playing a sound that was never loaded does nothing.
	 */
	public static int eSP_GAMESTART_1					= -1;
	public static int eSP_GAMESTART_2					= -1;
	public static int eSP_COMBO_50						= -1;
	public static int eSP_COMBO_100					= -1;
	public static int eSP_COMBO_200					= -1;
	public static int eSP_COMBO_300					= -1;
	public static int eSP_COMBO_400					= -1;
	public static int eSP_COMBO_500					= -1;
	public static int eSP_COMBO_600					= -1;
	public static int eSP_COMBO_700					= -1;
	public static int eSP_COMBO_800					= -1;
	public static int eSP_COMBO_900					= -1;
	public static int eSP_COMBO_1000					= -1;
	public static int eSP_KRAZY_TIME_1				= -1;
	public static int eSP_KRAZY_TIME_2				= -1;
	public static int eSP_KRAZY_TIME_3				= -1;
	public static int eSP_GAMESTART					= -1;
	public static int eSP_NOTE_MISS_1					= -1;
	public static int eSP_NOTE_MISS_2					= -1;
	public static int eSP_NOTE_MISS_3					= -1;
	
	
	/**
	 * Screen the activity is showing. Within this class only START (the initial value),
	 * GAMELOADING, GAMEPLAY and GAMERESULT are assigned. MAINTITLE and GAMERESULT change what the
	 * Back key does.
	 */
	public enum eROKON_PLAYER_POSITION 
	{
		ePLAYERPOS_LOGO_SNPE,
		ePLAYERPOS_LOGO_ZENRORA,
		ePLAYERPOS_GAME_TITLE,
		ePLAYERPOS_START,
		ePLAYERPOS_INITIALIZE,
		ePLAYERPOS_CREATE_NICKNAME,
		ePLAYERPOS_MUSIC_CONFIRM,
		ePLAYERPOS_MAINTITLE,
		ePLAYERPOS_STORE,
		ePLAYERPOS_ACHIVEMENT,
		ePLAYERPOS_RANK,
		ePLAYERPOS_OPTION,
		ePLAYERPOS_OPENFEINT,
		ePLAYERPOS_FACEBOOK,
		ePLAYERPOS_GAMEPLAY,
		ePLAYERPOS_GAMELOADING,
		ePLAYERPOS_GAMERESULT,
		ePLAYERPOS_CREDIT,
		ePLAYERPOS_AUDIO_SELECT,
		ePLAYERPOS_SKIN_STORE,
	};
	
	/**
	 * Message codes ("what") handled by m_Handler and posted through PostEventHandler. GameLoad
	 * also sends LOADING_END directly with a result code in arg1.
	 */
	public final static byte	eEH_SHOW_LOADING_START		= 1;
	public final static byte	eEH_SHOW_LOADING_END		= 2;
	public final static byte	eEH_PLAY_END				= 3;
	public final static byte	eEH_SCENE_CHANGE_RESULT		= 4;
	public final static byte	eEH_ACTIVITY_END			= 5;
	
	
	/**
	 * Volatile because onPause and onResume write it while the GameLoad thread polls it.
	 */
	private volatile boolean m_bPause						= false;
	/**
	 * Holds a SceneGame or a SceneHorizontal, chosen by the orientation when the first GameLoad
	 * runs. Later loads reuse it after resetData, and onDestroy releases it.
	 */
	private Scene m_SceneGame							= null;
	private SceneGameResult m_SceneResult				= null;
	private int m_nNetworkStatusBit						= 0;
	private eROKON_PLAYER_POSITION m_ePlayerPosition 	= eROKON_PLAYER_POSITION.ePLAYERPOS_START;
	private ProgressDialog m_dlgProgress					= null;
	/**
	 * True only until the first load succeeds. While it is true, the loading dialog shows a random
	 * tip and the load is stretched to at least six seconds.
	 */
	private boolean m_bTipView								= true;
	
	/**
	 * Created on the thread that builds the activity, so every case below runs there. Dialogs,
	 * scene switches and finish() are therefore kept out of GameLoad.
	 */
	private Handler m_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			// Clears the scene first, so nothing is drawn while GameLoad rebuilds or resets the
			// game scene. The retry button of the pause dialog takes this same path.
			case eEH_SHOW_LOADING_START:
				setScene(null);
				setPlayerPosition(eROKON_PLAYER_POSITION.ePLAYERPOS_GAMELOADING);
				String strMsg = null;
				if( m_bTipView ==true)
				{
					strMsg = getTips();
				}
				else
				{
					strMsg = getResources().getString(R.string.game_data_loading);
				}
				m_dlgProgress = ProgressDialog.show(ActivityMainGame.this, "", strMsg);
				// Marked as a daemon so a load in progress does not keep the process alive on its
				// own.
				GameLoad thread = new GameLoad();
				thread.setDaemon(true);
				thread.start();
				break;
			// arg1 comes from GameLoad: 1 after a successful read, otherwise the nonzero ReadNote
			// result. Codes other than 1, 100 and 110 only dismiss the progress dialog.
			case eEH_SHOW_LOADING_END:
				if( m_dlgProgress!= null)
				{
					m_dlgProgress.dismiss();
					m_dlgProgress = null;
				}
				// arg1 : 1 = 성공, 그 외 = 로딩 오류 코드
				switch(msg.arg1)
				{
				// The scene is switched only after the position is set to GAMEPLAY, because
				// setPlayerPosition is where the shake sensor is registered.
				case 1:
					setPlayerPosition(eROKON_PLAYER_POSITION.ePLAYERPOS_GAMEPLAY);
					setScene(m_SceneGame);
					break;
				// Both known error codes lead to a dialog whose OK button, through m_ErrorLoading,
				// ends the activity and opens ActivityAudioSelect.
				case 100:
					new AlertDialog.Builder(ActivityMainGame.this)
					.setTitle(ActivityMainGame.this.getResources().getString(R.string.game_load_error_title))
					.setMessage(ActivityMainGame.this.getResources().getString(R.string.game_load_error_msg_1))
					.setPositiveButton(ActivityMainGame.this.getResources().getString(R.string.game_load_error_ok), m_ErrorLoading)
					.show();
					break;
				case 110:
					new AlertDialog.Builder(ActivityMainGame.this)
					.setTitle(ActivityMainGame.this.getResources().getString(R.string.game_load_error_title))
					.setMessage(ActivityMainGame.this.getResources().getString(R.string.game_load_error_msg_2))
					.setPositiveButton(ActivityMainGame.this.getResources().getString(R.string.game_load_error_ok), m_ErrorLoading)
					.show();
					break;
				}
				break;
			case eEH_PLAY_END		:
				ShowGamePauseDialog();
				break;
			// The result screen is always portrait, whatever the play orientation was, so the game
			// size and scales are reset to 480x800 before the result scene is shown. The result
			// scene is created once and then reused.
			case eEH_SCENE_CHANGE_RESULT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				forcePortrait();
		    	GAME_WIDTH_PIXEL		= 480.0F;
		    	GAME_HEIGHT_PIXEL		= 800.0F;
				setGameSize(GAME_WIDTH_PIXEL, GAME_HEIGHT_PIXEL);
				DisplayMetrics outMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
				// For example, a 720x1280 display reported here gives a width scale of 720/480 =
				// 1.5 and a height scale of 1280/800 = 1.6.
				GameData.setM_fWidthScale(outMetrics.widthPixels / GAME_WIDTH_PIXEL);
				GameData.setM_fHeightScale(outMetrics.heightPixels / GAME_HEIGHT_PIXEL);
				GameData.setRokonActivityGameCenter();
				if( m_SceneResult == null )
				{
					m_SceneResult = new SceneGameResult();
				}
				setScene(m_SceneResult);
				setPlayerPosition(eROKON_PLAYER_POSITION.ePLAYERPOS_GAMERESULT);
				break;
			// Leaves the session and returns to ActivityAudioSelect.
			case eEH_ACTIVITY_END:
				finish();
				Intent intent = new Intent(ActivityMainGame.this, ActivityAudioSelect.class);
				startActivity(intent);
				break;
			}
		}
	};
    
	/**
	 * Shared by both load-error dialogs. It posts ACTIVITY_END instead of finishing directly, so
	 * the exit runs through the handler like the other transitions.
	 */
	DialogInterface.OnClickListener m_ErrorLoading = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PostEventHandler(eEH_ACTIVITY_END, null);
		}
	};
    /**
     * Sets up the engine before any scene exists. The orientation, game size and texture path are
     * set before createEngine, and the scales are read afterwards. The scene and note data are
     * loaded later, after onLoadComplete.
     */
    @Override
    public void onCreate() {
    	VMRuntime.getRuntime().setTargetHeapUtilization(0.7F);
    	normalMode();
    	forceFullscreen();
		// The same orientation test is repeated in GameLoad, so each reload applies the currently
		// saved orientation setting.
		if( DataSaveFile.eORIENTATION_TYPE.BUTTON_HORIZONTAL.ordinal() == DataSaveFile.getInstance().getGameProperties().m_nOrientationType )
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	forceLandscape();
	    	GAME_WIDTH_PIXEL		= 800.0F;
	    	GAME_HEIGHT_PIXEL		= 480.0F;
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			forcePortrait();
			GAME_WIDTH_PIXEL		= 480.0F;
	    	GAME_HEIGHT_PIXEL		= 800.0F;
		}
		setGameSize(GAME_WIDTH_PIXEL, GAME_HEIGHT_PIXEL);
	   	setDrawPriority(1);
			
	   	setGraphicsPath("textures/");
			
		createEngine();
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		GameData.setM_fWidthScale(outMetrics.widthPixels / GAME_WIDTH_PIXEL);
		GameData.setM_fHeightScale(outMetrics.heightPixels / GAME_HEIGHT_PIXEL);
		// 데이터를 읽는다.
		USIM();
		
		GameData.setRokonActivityGameCenter();
    }
    
    /**
     * Stops the shake listener, then releases the game scene and resets GameData, so the next
     * session starts from an empty state.
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	super.finish();
    	// The shake listener ends with the game.
    	if( sensorManager != null ) sensorManager.unregisterListener(this);
    	// 게임 씬 삭제
        if(m_SceneGame != null)
        {
        	// Resets, releases and clears the scene in that order before dropping the reference.
        	m_SceneGame.resetData();
        	m_SceneGame.SceneRelease();
        	m_SceneGame.clear();
        	m_SceneGame = null;
        }
        GameData.initialize(0);
        System.gc();
        VMRuntime.getRuntime().runFinalizationSync();

    }
    
    private void clearApplicationCache(File dir){
        if(dir==null)
            dir = getCacheDir();
        if(dir==null)
            return;
        
        File[] children = dir.listFiles();
        try{
            for(int i=0;i<children.length;i++)
                if(children[i].isDirectory())
                    clearApplicationCache(children[i]);
                else children[i].delete();
        }
        catch(Exception e){}
    }
      
    /**
     * Entry point of the loading chain: handler START, then GameLoad, then handler END.
     */
    @Override
    public void onLoadComplete() {
    	
    	PostEventHandler(eEH_SHOW_LOADING_START, null);
    }
    
    /**
     * Setting the flag makes a running GameLoad hold back its success message until onResume
     * clears it.
     */
    @Override
    public void onPause() {
        super.onPause();     
        m_bPause = true;
    }

    @Override
    public void onRestart() {
        super.onRestart();    
    }

    @Override
    public void onResume() {
        super.onResume();
        switch(getPlayerPosition())
        {
        case ePLAYERPOS_GAMEPLAY: 
		case ePLAYERPOS_MAINTITLE:
		case ePLAYERPOS_OPTION:
		case ePLAYERPOS_GAMERESULT:
        	break;
        }
        m_bPause = false;
    }
    
    @Override
    public boolean onSearchRequested() {
      // Search key : 검색.
      return false;
    }

    /**
     * Super is never called, so the returned value alone reports whether the key was consumed. The
     * Search key is always swallowed, on both down and up. Menu is swallowed on key down. Back is
     * acted on only at the main title and the result screen, and anywhere else it returns false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        boolean bHook = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            	switch(getPlayerPosition())
            	{
            	// The confirmation ends the whole process with System.exit rather than just
            	// finishing the activity.
            	case ePLAYERPOS_MAINTITLE:
	                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
	                dlg.setTitle(getResources().getString(R.string.gameend_title))
	                .setPositiveButton(getResources().getString(R.string.gameend_ok), new DialogInterface.OnClickListener() { //OK버튼 이벤트 처리
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    	System.exit(0);
	                }
	                })
	                .setNegativeButton(getResources().getString(R.string.gameend_cancel), null) //CANCEL버튼
	                .setCancelable(false)    //백그라운드 터치로 DIALOG 종료 방지
	                .show();
	                bHook = true;
	                break;
            	// Back on the result screen leaves directly for song selection. GameData is reset
            	// and isDialog is cleared, so a later session can show the pause dialog again.
            	case ePLAYERPOS_GAMERESULT:
        			finish();
        			GameData.initialize(0);
    				Intent intent = new Intent(this, ActivityAudioSelect.class);
    				startActivity(intent);                    
            		isDialog = false;
            		bHook = true;
            		break;
            	}
            	
            } 
            else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU){
                    // Don't do anything here.
            	bHook = true;
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH){
                    // Do your stuff and prevent normal behavior.
            	bHook = true;
            }
        }
		return (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) || bHook;
    }
    
    /**
     * The accelerometer is handled only when entering gameplay. It is registered once while
     * SELECT_SHAKE > 0 and unregistered when shake is off or the game is destroyed.
     */
    public void setPlayerPosition(eROKON_PLAYER_POSITION e)
    {
    	m_ePlayerPosition = e;
    	if( eROKON_PLAYER_POSITION.ePLAYERPOS_GAMEPLAY == e )
    	{
    		if( SELECT_SHAKE > 0 )
    		{
    			// The sensor manager is fetched lazily. A null accelerometerSensor means no
    			// listener is registered. On a device without an accelerometer it stays null, so
    			// the lookup is repeated on every entry to gameplay.
    			if( accelerometerSensor ==null )
    			{
    				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    				accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    				if( accelerometerSensor != null )
    				{
    					sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
    				}
    			}
    		}
    		else
    		{
    			// With shake off, a listener left from an earlier play is removed on entering
    			// gameplay.
    			if( accelerometerSensor != null )
    			{
    				sensorManager.unregisterListener(this);
    				accelerometerSensor = null;
    			}
    		}
    	}
    	// 메모리 제거
    	CheckMemory();
    }
    
    public eROKON_PLAYER_POSITION getPlayerPosition()
    {
    	return m_ePlayerPosition;
    }
    /**
     * Can be called from any thread. The message is queued to m_Handler and handled on that
     * handler's thread, in posting order.
     */
    public void PostEventHandler(byte byMsgType, Object obj)
    {
    	Message msg = Message.obtain(m_Handler, byMsgType, obj);
		m_Handler.sendMessage(msg);
    }
    
    void InitializeAdView()
    {

    }
    /**
     * Called only by GameLoad, the first time the scene is built. Reloads keep the IDs already
     * stored in the static fields.
     */
    void InitSoundPool()
    {
    	RokonAudio Audio = new RokonAudio();
    	eSP_GAMESTART_0	= Audio.singleton.createSoundFile("sound/0.ogg").getId();
    	eSP_GAMESTART_1	= Audio.singleton.createSoundFile("sound/1.ogg").getId();
    	eSP_GAMESTART_2				= Audio.singleton.createSoundFile("sound/2.ogg").getId();
    	eSP_GAMESTART				= Audio.singleton.createSoundFile("sound/game_start.ogg").getId();
    	eSP_COMBO_50					= Audio.singleton.createSoundFile("sound/combo50.ogg").getId();
    	eSP_COMBO_100					= Audio.singleton.createSoundFile("sound/combo100.ogg").getId();
    	eSP_COMBO_200				= Audio.singleton.createSoundFile("sound/combo200.ogg").getId();
    	eSP_COMBO_300				= Audio.singleton.createSoundFile("sound/combo300.ogg").getId();
    	eSP_COMBO_400				= Audio.singleton.createSoundFile("sound/combo400.ogg").getId();
    	eSP_COMBO_500				= Audio.singleton.createSoundFile("sound/combo500.ogg").getId();
    	eSP_COMBO_600				= Audio.singleton.createSoundFile("sound/combo600.ogg").getId();
    	eSP_COMBO_700				= Audio.singleton.createSoundFile("sound/combo700.ogg").getId();
    	eSP_COMBO_800				= Audio.singleton.createSoundFile("sound/combo800.ogg").getId();
    	eSP_COMBO_900				= Audio.singleton.createSoundFile("sound/combo900.ogg").getId();
    	eSP_COMBO_1000				= Audio.singleton.createSoundFile("sound/combo1000.ogg").getId();
    	eSP_KRAZY_TIME_1				= Audio.singleton.createSoundFile("sound/krazy_time1.ogg").getId();
    	eSP_KRAZY_TIME_2				= Audio.singleton.createSoundFile("sound/krazy_time2.ogg").getId();
    	eSP_KRAZY_TIME_3				= Audio.singleton.createSoundFile("sound/krazy_time3.ogg").getId();
    }
    /**
     * Plays a loaded sound once at full volume on both channels, at normal rate and with no loop.
     * Calls with a negative ID, or made before the sound pool exists, do nothing.
     */
    public void PlaySoundPool(int nID)
    {

    	if( nID < 0 )
    	{
    		return;
    	}
    	// 게임 보이스가 꺼져 있으면 보이스 이전에 로드된 사운드만 재생
    	if( DataSaveFile.getInstance().getOptionData().m_bGameVoice == false )
    	{
    		// With game voice off, any ID at or above eSP_GAMESTART_0 is skipped, so only IDs
    		// below it can still play.
    		if( eSP_GAMESTART_0 <= nID )
    		{
    			return;
    		}
    	}
    	SoundPool sp = RokonAudio.singleton.getSoundPool();
    	if (sp != null)
		{
			sp.play(nID, 1, 1, 0, 0, 1);
		}
        return;
    }
    
    
	/**********************************************************
	************************************************************
	**
	** Accerorimeter Sensor Methods
	**
	************************************************************
	***********************************************************/
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    
	/**
	 * The current and previous accepted accelerometer readings, and the change speed computed from
	 * them.
	 */
	private float m_Accel_x, m_Accel_y, m_Accel_z;
	private float m_Accel_lastX, m_Accel_lastY, m_Accel_lastZ;
	private float m_Accel_Speed;
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Shake events are ignored until the first GameLoad has created the game scene.
		if( m_SceneGame == null )	return;
        if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {

           // 무시 시간
           long currentTime = System.currentTimeMillis();
           long gapOfTime = currentTime - m_AccelLastTime;
           // Readings closer than 100 ms to the last accepted one are dropped. The first reading
           // always passes, because m_AccelLastTime starts at 0.
           if (gapOfTime > 100) {
              m_AccelLastTime = currentTime;
              m_Accel_x = event.values[0];
              m_Accel_y = event.values[1];
              m_Accel_z = event.values[2];
              // Speed is the absolute change in the summed x+y+z values, per millisecond, times
              // 10000. For example, if the sum rises from 9.8 to 12.3 over 120 ms, the speed is
              // 2.5/120*10000 ≈ 208. That exceeds a SELECT_SHAKE of 150 but not one of 300.
              m_Accel_Speed = Math.abs(m_Accel_x + m_Accel_y + m_Accel_z - m_Accel_lastX - m_Accel_lastY - m_Accel_lastZ) / gapOfTime * 10000;
          
              if( m_Accel_Speed > SELECT_SHAKE )
              {
            	  // After a trigger, further shakes are ignored until Time.getTicks() passes the
            	  // stored value, which is set 2000 ticks ahead.
            	  if( m_lDelayShake < Time.getTicks())
            	  {
            		  // The cast depends on the scene type chosen in GameLoad: SceneHorizontal
            		  // when landscape was forced, SceneGame otherwise.
            		  if (isForceLandscape())
            		  {
            			  ((SceneHorizontal)m_SceneGame).setKrazyTime();
            		  }
            		  else
            		  {
    					((SceneGame)m_SceneGame).setKrazyTime();
            		  }
               	  	m_lDelayShake = Time.getTicks() + 2000;
            	  }
              }
              // The previous values are updated only for accepted readings, so each delta spans at
              // least 100 ms.
              m_Accel_lastX = event.values[0];
              m_Accel_lastY = event.values[1];
              m_Accel_lastZ = event.values[2];
           }
        }
	}
	
    private long m_AccelLastTime						= 0;
    private long m_lDelayShake						= 0;

	/**
	 * Shown when the handler receives PLAY_END. OK leaves for song selection. Retry posts
	 * LOADING_START again, which reloads into the existing scene.
	 */
	public void ShowGamePauseDialog() {

		if ( isDialog == false )
		{
			isDialog = true;
		    AlertDialog.Builder dlgPlayEnd = new AlertDialog.Builder(this);
		    dlgPlayEnd.setTitle(getResources().getString(R.string.playend_title))
		    .setMessage(getResources().getString(R.string.playend_msg))
		    .setPositiveButton(getResources().getString(R.string.playend_ok), new DialogInterface.OnClickListener() { //OK버튼 이벤트 처리
		    	@Override
		        public void onClick(DialogInterface dialog, int which) {
		    		        		
		    		dialog.cancel();
		    		finish();
		    		Intent intent = new Intent(ActivityMainGame.this, ActivityAudioSelect.class);
		    		startActivity(intent);
		    		isDialog = false;
		    	}
		    })
		    .setNegativeButton(getResources().getString(R.string.playend_retry), new DialogInterface.OnClickListener() { //재시작 버튼 이벤트 처리
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		            // A retry goes through the normal loading chain, so GameLoad takes its reuse
		            // branch, because m_SceneGame is no longer null.
		            PostEventHandler(eEH_SHOW_LOADING_START, null);
		            isDialog = false;
		    		}
		    }) 
		    .setCancelable(false)    //백그라운드 터치로 DIALOG 종료 방지
		    .setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		      public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
		        // Swallows the Search key so it cannot close or cover the dialog. Any other key,
		        // Back included, is passed on.
		        if (arg2.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
		              return true;
		        }
		        return false;
		      }
		    }).show();
		}
	}
    
    
	/**********************************************************
	************************************************************
	**
	** Menory Manager
	**
	************************************************************
	***********************************************************/
	void CheckMemory()
	{
	}

	void USIM()
	{
		TelephonyManager mTelephonyMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

		mTelephonyMgr.getSubscriberId();		//IMSI
		mTelephonyMgr.getDeviceId();		//IMEI		
		mTelephonyMgr.getLine1Number();	//전화번호
		mTelephonyMgr.getSimOperatorName();		//유심통신사
		mTelephonyMgr.getSimOperator();		//유심통신사
		mTelephonyMgr.getSimCountryIso();		//국가코드
		
		mTelephonyMgr.getSubscriberId();		//IMSI
		mTelephonyMgr.getNetworkOperatorName();
		mTelephonyMgr.getNetworkOperator();
		mTelephonyMgr.getNetworkCountryIso();
	}
	/**
	 * Picks one of 14 tips at random. The "로딩 중..." default is returned only if the switch matches
	 * no case.
	 */
	String getTips()
	{
		String strTip = "로딩 중...";
		
		// Math.random() lies in [0,1), so nTip is always between 0 and 13 inclusive.
		int nTip		= (int)(Math.random() * 14);
		
		switch(nTip)
		{
		case 0:
			strTip = "[Shake모드] Shake 모드가 자동으로 발동되지 않기를 원하시는 경우 게임 플레이 속성 창의 Shake 설정을 끄기로 바꾸시면 됩니다.";
			break;
		case 1:
			strTip = "[싱크조절] 게임 내 싱크가 맞지 않을 경우 Option 메뉴 하단에서 싱크값을 수동으로 변경할 수 있습니다.";
			break;
		case 2:
			strTip = "[음원개별삭제] 음원 개별 삭제를 원하실 경우 GAME PLAY -> 곡 리스트에서 삭제할 곡을 길게 누르고 있으면 우측에 Delete 버튼이 생성되며 해당 버튼을 클릭하면 개별 삭제가 가능합니다.";
			break;
		case 3:
			strTip = "[음원선물] 친구 또는 연인에게 음원을 선물하실 수 있습니다. 스토어에서 친구에게 음원을 선물해보세요. 전화번호 또는 닉네임으로 선물이 가능합니다.";
			break;
		case 4:
			strTip = "[롱노트 스킵] 멀티 터치 버그가 존재하는 단말기의 경우 Option 에서 <롱노트 출현>을 끄기로 바꾸면 보다 원할한 플레이가 가능합니다.";
			break;
		case 5:
			strTip = "[노트 스킨 변경] Skin Store 메뉴를 이용하시면 게임에 사용 되는 노트 이미지를 변경할 수 있습니다. 노트 스킨은 세로 및 가로 별로 준비가 되어 있습니다.";
			break;
		case 6:
			strTip = "[보너스 점수 획득] 게임 플레이 속성 창의 아이콘 중 <BONUS>가 붙은 아이콘을 선택하여 게임을 플레이하면 기본 획득 점수와 함께 BONUS 점수를 추가적으로 획득하실 수 있습니다. 상위 랭킹에 도전한다면 BONUS 아이콘을 적극 활용해 보시기 바랍니다.";
			break;
		case 7:
			strTip = "[음원 로딩 시간] 노트 터치 효과음이 존재하는 음원의 경우 로딩 속도가 다소 오래 걸릴 수 있습니다. Pause 또는 Result 화면에서 게임을 재시작하는 경우는 로딩 시간을 단축 시킬 수 있으니 참고하시기 바랍니다.";
			break;
		case 8:
			strTip = "[Arcade Mode] 체력 게이지가 존재하는 모드로서 MISS 발생시 일정 체력이 소모되게 됩니다. 노트 터치 판정에 따라 조금씩 체력이 회복되나 체력을 모두 소모하게 되면 GameOver 가 되니 주의하십시오. BONUS 점수를 획득하고자 하는 상급자에게 추천하는 모드입니다.";
			break;
		case 9:
			strTip = "[Fade In/Out] 노트가 떨어지는 도중에 노트가 사라지거나 나타나게 되는 모드입니다. 평범한 모드에 실증이 난 상급자에게 적합한 모드이며, 추가 점수를 획득할 수 있어 랭킹 상승에 도움이 됩니다.";
			break;
		case 10:
			strTip = "[통신망] 게임 플레이 중 3G/WIFI 변동이 잦은 지역에서는 게임 프레임이 급격히 떨어지는 경우가 발생할 수 있습니다. 가능한 네트워크 변경이 적은 환경에서 게임을 즐기시면 더욱 쾌적한 게임을 즐기 실 수 있습니다.";
			break;
		case 11:
			strTip = "[Key Sound] Music Store 에 존재하는 음원중 [KS]가 붙은 음원은 Key Sound 를 지원하는 음원으로서 노트 터치시 효과음이 재생되어 더욱 다이나믹한 플레이를 즐기실 수 있습니다.";
			break;
		case 12:
			strTip = "[Mirror Mode] 노트의 좌우가 반전되어 플레이 됩니다. BONUS 점수가 존재하여 Normal 모드 보다 조금 더 높은 점수를 획득할 수 있습니다.";
			break;
		case 13:
			strTip = "[Random Mode] 임의의 시간 구간을 정한 후  Normal과 Mirror의 노트 패턴을 선택적으로  출력합니다. 매 플레이마다 다른  노트 패턴을 경험할 수 있으며, BONUS 점수가 존재하여 더 높은 점수를 획득 할 수 있습니다.";
			break;
		}

		
		return strTip;
	}
	/**
	 * Background loader started by the LOADING_START message. It sets the display size, builds or
	 * resets the game scene, reads the note files, and reports the outcome through a LOADING_END
	 * message.
	 */
	class GameLoad extends Thread
	{
		public GameLoad()
		{
		}
		@Override
		public void run() {
			
			long runningtime = System.currentTimeMillis();
			
			if( DataSaveFile.eORIENTATION_TYPE.BUTTON_HORIZONTAL.ordinal() == DataSaveFile.getInstance().getGameProperties().m_nOrientationType )
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    	forceLandscape();
		    	GAME_WIDTH_PIXEL		= 800.0F;
		    	GAME_HEIGHT_PIXEL		= 480.0F;
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				forcePortrait();
				GAME_WIDTH_PIXEL		= 480.0F;
		    	GAME_HEIGHT_PIXEL		= 800.0F;
			}
			setGameSize(GAME_WIDTH_PIXEL, GAME_HEIGHT_PIXEL);
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			GameData.setM_fWidthScale(outMetrics.widthPixels / GAME_WIDTH_PIXEL);
			GameData.setM_fHeightScale(outMetrics.heightPixels / GAME_HEIGHT_PIXEL);
			GameData.setRokonActivityGameCenter();
			
			ZNoteReader ZNote			= null;
			
			boolean bCreateSoundPool 	= false;
        	// 데이터 읽기
			if (m_SceneGame == null)
			{
				// Chosen once per scene lifetime. Later loads reuse this object even if the
				// orientation setting has since changed.
				if( Rokon.getActivity().isForceLandscape())
				{
					m_SceneGame = new SceneHorizontal();
				}
				else
				{
					m_SceneGame = new SceneGame();
				}
				// On the first load the sounds are loaded and ReadNote is told, through
				// bCreateSoundPool, that the sound pool is new.
				InitSoundPool();
				bCreateSoundPool = true;
				
				ZNote = new ZNoteReader();
			}
			else
			{
				// Reload path: reset the scene and GameData, then reuse the note reader kept from
				// the previous successful read.
				m_SceneGame.resetData();
				GameData.initialize(1);
				ZNote = GameData.getM_ZNoteReader();
			}

			// ReadNote receives the selected files from GameData. A result of 0 means success, and
			// anything else is passed on to the handler as the error code.
			int nResult = ZNote.ReadNote(GameData.getM_szSelectXnt(), GameData.getM_szSelectXne(), true, bCreateSoundPool);
			
			// The reader is stored in GameData before gameInitialize, so a later reload can fetch
			// it back.
			if (nResult == 0)
			{
				GameData.setM_ZNoteReader(ZNote);
				m_SceneGame.gameInitialize();
				if( m_bTipView ==true )
				{
					long flowtime = System.currentTimeMillis() - runningtime;
					// Keeps the tip on screen for at least 6000 ms. A load that took 2500 ms
					// sleeps another 3500 ms, and one that took 7000 ms does not sleep.
					long delaytime = 6000 - flowtime;
					
					if( 0 < delaytime )
					{
						try {
							sleep(delaytime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					m_bTipView = false;
				}

				// While the activity is paused, the success message is held back in one-second
				// polls. The scene therefore switches to gameplay only after onResume clears the
				// flag.
				while(m_bPause)
				{
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
		        // Success is reported as arg1 = 1, the value the handler's first case expects.
		        Message msg = Message.obtain(m_Handler, eEH_SHOW_LOADING_END, 1, 0,null);
				m_Handler.sendMessage(msg);
			}
			else
			{
		        Message msg = Message.obtain(m_Handler, eEH_SHOW_LOADING_END, nResult, 0,null);
				m_Handler.sendMessage(msg);
			}
		}
	}
}
