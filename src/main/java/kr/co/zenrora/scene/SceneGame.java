/*
 * Runs one play of a lane-based falling-note rhythm game on the Rokon engine. The constructor
 * builds every lane-independent sprite once, and gameInitialize resets state, loads the song and
 * builds the 3- or 5-lane frames for each play. onGameLoop then drives a start countdown, starts
 * the audio, scrolls notes, counts misses, runs a timed score multiplier ("krazy time") and
 * updates an HP gauge in arcade mode. Touch handlers map x to a lane with getTouchBtn and judge
 * hits through NoteSprite, writing score, combo and counters into GameData. m_bReady gates play
 * and becomes true only when the last countdown callback fires; m_bPause stops both input and the
 * loop body.
 */
package kr.co.zenrora.scene;

import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import com.stickycoding.rokon.Callback;
import com.stickycoding.rokon.Rokon;
import com.stickycoding.rokon.RokonActivity;
import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;
import com.stickycoding.rokon.Texture;
import com.stickycoding.rokon.TextureAtlas;
import com.stickycoding.rokon.Time;
import com.stickycoding.rokon.background.FixedBackground;
import com.stickycoding.rokon.device.Vibrator;

import java.io.IOException;
import java.util.Random;

import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.util.EffectLongNote;
import kr.co.zenrora.util.EffectParticle;
import kr.co.zenrora.util.KR_ScoreNumber;
import kr.co.zenrora.vo.GameData;
import kr.co.zenrora.vo.KR_ImgFrame;
import kr.co.zenrora.vo.KR_ImgResParser;
import kr.co.zenrora.vo.NoteSprite;

import ndk.Network.KR_AudioFile;
import ndk.NoteReader.ZNoteReader;

public class SceneGame extends Scene
{
	public static int NOTE_START_POSITION_Y = 100;

	/**
	 * The array's length (four) is the first argument to the Scene constructor and the array
	 * itself the second; this class adds sprites to layers 0 to 3.
	 */
	private static int[] m_nLayerCont =
	{ 12, 23, 138, 80, };

	/**
	 * HP_ADD is indexed by a non-miss judge value in setHP, and HP_CUT by the selected difficulty
	 * level. For example, a miss at level 0 subtracts 1000 from the 10000 maximum before any
	 * multiplier is applied.
	 */
	public static final int[] HP_ADD = { 40, 20, 10 };
	public static final int[] HP_CUT = { -1000, -1300, -1600 };

	/**
	 * This is the y threshold between the lane area and the upper screen. Touches with a larger y
	 * hit lanes; smaller y opens pause or krazy time. InitOrientation sets it for the current
	 * orientation.
	 */
	float m_fChangeNoteTouchRange;

	private KR_ImgFrame m_ifBgLine;
	private KR_ImgFrame m_ifEffectEmpty;
	private KR_ImgFrame m_ifNoteButton;
	private KR_ImgFrame m_ifNoteButtonTouch;
	private KR_ImgFrame m_ifNoteButtonTouch2;

	/**
	 * This counts consecutive hits on adjacent lanes. Each step adds 10 to the score shown by
	 * DrawScore, but it is never added to GameData's score.
	 */
	private int m_nSlideCount;

	private KR_ImgResParser m_ipNoteBtn;
	private KR_ImgResParser m_ipBgBtn;

	/**
	 * This is the top layer, used for HUD elements such as the combo, judge text, pause overlay
	 * and countdown.
	 */
	private int ADD_LAYER_INDEX = 3;
	/**
	 * This is the duration in ms of the lane flash and button-press fades.
	 */
	private int TOUCH_EFFECT_TICK = 200;

	/**
	 * This is the tick when krazy mode was last activated. onGameLoop ends the mode once more than
	 * 10 seconds have passed since it.
	 */
	private long m_lKrazyStartTime;
	private ZNoteReader m_ZNote = null;

	final byte MP_AUDIO_MAIN = 0;
	final byte MP_AUDIO_EFFECT = 1;

	private boolean m_bVolumeEffect = true;

	private long m_lVolumeMute = 0;

	private MediaPlayer m_mp = null;

	/**
	 * This is true only between the end of the countdown and the end of play, a game over or a
	 * reset. Note scrolling, audio sync and krazy activation all require it.
	 */
	private boolean m_bReady = false;

	private boolean m_bPause = false;

	/**
	 * This is the lane most recently touched, or -1 for none. checkJudgment uses it for slide
	 * detection, and onTouchMove uses it to stop a long note when the finger leaves all lanes.
	 */
	private int m_nTouchBtn = -1;
	/**
	 * This stores the whole number of multiplier beats elapsed in krazy mode, so the pulse effect
	 * fires once per beat.
	 */
	private float m_fKrazyPastTime = 0;
	/**
	 * This is the tick after which the touch-hint animation may play again. It is seeded with the
	 * play start tick.
	 */
	private long m_lEffectKrazyTimebutton = 0;

	/**
	 * m_nHP is the live HP. m_nHPOld is the value the gauge last showed, so HPProcess redraws only
	 * on change.
	 */
	private int m_nHP, m_nHPOld;
	/**
	 * This is the earliest tick at which setKrazyTime accepts another activation, 1500 ms after
	 * the previous one.
	 */
	private long m_lKrazyTimeReady;

	public final int PAUSE_DEFAULT = 0;
	public final int PAUSE_BUTTON = 1;
	public final int PAUSE_HOME = 2;
	/**
	 * onPause sets this to PAUSE_HOME only if no pause button press came first. endPopup itself
	 * does not change it.
	 */
	private int m_nPauseAction = PAUSE_DEFAULT;
	final int MAX_TOUCH_LINE_TYPE = 4;
	/**
	 * These are touch-line flash sprites indexed by the current multiplier, 0 to 3.
	 */
	private Sprite[] m_sprTouchLine = new Sprite[MAX_TOUCH_LINE_TYPE];
	private Random m_Rand = new Random();
	final int MAX_HP = 10000;
	/**
	 * This is the tick at which onGameLoop posts eEH_PLAY_END, or 0 when none is scheduled. It is
	 * checked even while paused.
	 */
	private long m_lGameOver;
	final int NOT_SELECT = -1;
	final int MAX_ACTION_POINTER = 5;

	/**
	 * This tracks the lane held by each pointer id. Pointer ids of 5 or more are judged but not
	 * tracked.
	 */
	clsButtonTouch[] m_byBT = new clsButtonTouch[MAX_ACTION_POINTER];

	/**
	 * m_lStart is the tick when the countdown animation starts, and 0 means it is not scheduled
	 * yet. m_nDelay is 3000 ms for the first wait and is set to 1000 ms for every later one.
	 */
	long m_lStart = 0;
	int m_nDelay = 3000;
	boolean m_bScreenReady = false;
	boolean m_bTouchDescription = false;
	final int MAX_START_COUNT_DOWN = 3;
	int m_countdownidx = 0;
	/**
	 * This is the frame tick of the last HP change, so setHP applies at most one change per frame.
	 */
	long HP_TICK_CHECK = 0;
	/**
	 * Builds the sprites and frames that do not depend on the lane count and adds them to layers 1
	 * and 3. Lane graphics are built per play in gameInitialize.
	 */
	public SceneGame()
	{
		super( m_nLayerCont.length, m_nLayerCont );
		setObjectTouchable( false );

		// Fresh instances hold lane 0 until reset() runs in gameInitialize. Until then,
		// onTouchMove on lane 0 would return early.
		for( int i = 0; i < m_byBT.length; i++ )
			m_byBT[i] = new clsButtonTouch();

		m_ipBg = new KR_ImgResParser( "krazyrain_bg" );
		m_ipStrEffect = new KR_ImgResParser( "string_effect" );
		m_ipKrazyTimeEffect = new KR_ImgResParser( "krazytime_effect" );
		m_ipHPGauge = new KR_ImgResParser( "gauge" );

		m_ifCombo = m_ipStrEffect.GetFrame( "FRAME_COMBO", GameData.getM_nGameCenterX(), 150 );
		m_ifCombo.SceneAddElement( this, ADD_LAYER_INDEX, 0 );

		// The score digits are added to the HUD layer and anchored to the combo label sprite.
		m_scoreNumber = new KR_ScoreNumber( this, ADD_LAYER_INDEX, ADD_LAYER_INDEX, m_ifCombo.GetElement( 0 ).m_Sprite );

		// Both textures go into one atlas, and complete() must run after all inserts. m_texTouch
		// is cut into 2 tiles across and 1 down, so its tile width is half the texture width.
		TextureAtlas textureBgAtlas = new TextureAtlas();
		Texture textureBg;

		textureBg = new Texture( "krazyrain_bg/bg.png" );

		m_texTouch = new Texture( "string_effect/Text_touch.png", 2, 1 );
		textureBgAtlas.insert( textureBg );
		textureBgAtlas.insert( m_texTouch );
		textureBgAtlas.complete();

		setBackground( new FixedBackground( textureBg ) );

		m_ifKrazyTimeSide = m_ipKrazyTimeEffect.GetFrame( "FRAME_SIDE_LINE", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		m_ifKrazyTimeSide.GetElement( 0 ).m_Sprite.setAlpha( 0 );
		m_ifKrazyTimeSide.GetElement( 1 ).m_Sprite.setAlpha( 0 );

		m_ifKrazyTimeSide.SceneAddAll( this, ADD_LAYER_INDEX );

		m_ifBgFront = m_ipBg.GetFrame( "FRAME_BG_FRONT", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		m_ifBgFront.SceneAddAll( this, ADD_LAYER_INDEX );

		m_ifKrazyTimeBtn = m_ipBg.GetFrame( "FRAME_KR_BTN_BG", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		m_ifKrazyTimeBtn.SceneAddAll( this, ADD_LAYER_INDEX );

		m_ifKrazyTimeOk = m_ipBg.GetFrame( "FRAME_KR_BTN_OK", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		m_ifKrazyTimeOk.SceneAddAll( this, ADD_LAYER_INDEX );

		m_ifHPGauge	= m_ipHPGauge.GetFrame( "FRAME_KR_GAUGE", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		m_elemHPCurtain = m_ifHPGauge.GetElement( "SPRITE_GAUGE_CURTAIN" );
		m_elemHPBar = m_ifHPGauge.GetElement( "SPRITE_GAUGE_BAR" );

		m_ifKrazyTimeGage = m_ipKrazyTimeEffect.GetFrame( "FRAME_KRAZY_TIME_GAGE", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		// The multiplier gauge starts 200 px off the left edge and is slid in only while krazy
		// mode runs.
		m_ifKrazyTimeGage.setX( -200 );
		m_ifKrazyTimeGage.SceneAddAll( this, 1 );

		m_ifEndLine	= m_ipBg.GetFrame( "FRAME_BG_GOAL", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		m_ifEndLine.GetElement( "SPRITE_LINE_BIT" ).m_Sprite.setAlpha( 0 );
		
		m_ifEndLine.SceneAddAll( this, 1 );
		// Slot 0 is the touch-line flash for multiplier 0. The frame read below supplies the
		// flashes for multipliers 1 to 3.
		m_sprTouchLine[0] = m_ifEndLine.GetElement( "SPRITE_LINE_BIT" ).m_Sprite;
		
		KR_ImgFrame frameLineBitX = m_ipKrazyTimeEffect.GetFrame( "FRAME_LINE_BIT_X", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		frameLineBitX.SceneAddAll( this, 1 );
		m_sprTouchLine[1] = frameLineBitX.GetElement( 0 ).m_Sprite;
		m_sprTouchLine[2] = frameLineBitX.GetElement( 1 ).m_Sprite;
		m_sprTouchLine[3] = frameLineBitX.GetElement( 2 ).m_Sprite;
		for( int i = 0; i < MAX_TOUCH_LINE_TYPE; i++ )
			m_sprTouchLine[i].setAlpha( 0 );
		
		m_ifKrazyTimeX = m_ipKrazyTimeEffect.GetFrame( "FRAME_TEXT_X", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		m_ifKrazyTimeX.GetElement( 0 ).m_Sprite.setAlpha( 0 );
		m_ifKrazyTimeX.GetElement( 1 ).m_Sprite.setAlpha( 0 );
		m_ifKrazyTimeX.SceneAddAll( this, 1 );
		
		m_ifKrazyTime = new KR_ImgFrame[3];
		int nTemp = 0;
		// nTemp accumulates 0, 1 and then 3, so the frame names are FRAME_TEXT_2, FRAME_TEXT_4 and
		// FRAME_TEXT_8 for multipliers 1, 2 and 3.
		for( int i = 0; i < 3; i++ )
		{
			nTemp += i;
			m_ifKrazyTime[i] = m_ipKrazyTimeEffect.GetFrame( String.format( "FRAME_TEXT_%d", (nTemp + 1) * 2 ), GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
			m_ifKrazyTime[i].GetElement( 0 ).m_Sprite.setAlpha( 0 );
			m_ifKrazyTime[i].GetElement( 1 ).m_Sprite.setAlpha( 0 );
			m_ifKrazyTime[i].SceneAddAll( this, 1 );
		}
			
		// The judgment line sits 5 px above the bottom of the goal sprite: its top y plus half its
		// height, minus 5.
		GameData.setM_nTouchLine( m_ifEndLine.GetElement( "SPRITE_BG_GOAL" ).m_nY + m_ifEndLine.GetElement( "SPRITE_BG_GOAL" ).m_fHeight / 2 - 5 );
		EffectGameStartInit();

		// The judge text is sized from the first judgment image and parked just off the left edge
		// until setJudgmentEffect places it.
		m_sprJudgeText = new Sprite( 0, 0, m_ipStrEffect.getImageInfo( 1 ).m_Texture.getWidth(), m_ipStrEffect.getImageInfo( 1 ).m_Texture.getHeight() );
		m_sprJudgeText.setX( -m_sprJudgeText.getWidth() );
		m_sprJudgeText.setName( "judgetext" );
		
		add( ADD_LAYER_INDEX, m_sprJudgeText );

		m_epTouchEffect = new EffectParticle( this, ADD_LAYER_INDEX );

		// This is a full-screen white flash shown on krazy activation and on game over.
		m_sprBlink = new Sprite( 0, 0, RokonActivity.getGameWidth(), RokonActivity.getGameHeight() );
		m_sprBlink.setRGBA( 1, 1, 1, 1 );
		add( 1, m_sprBlink );
		m_sprBlink.hide();

		// This is a faint overlay covering the screen from the top down to the judgment line.
		m_spTouchPanel = new Sprite( 0, 0, RokonActivity.getGameWidth(), GameData.getM_nTouchLine() );
		m_spTouchPanel.setRGBA( 255, 255, 255, 0.1f );
		add( ADD_LAYER_INDEX, m_spTouchPanel );

		int nDescTextWidth = m_texTouch.getWidth() / 2;
		m_spTouch = new Sprite( GameData.getM_nGameCenterX() - nDescTextWidth / 2, GameData.getM_nGameCenterY() - m_texTouch.getHeight() / 2, nDescTextWidth, m_texTouch.getHeight() );
		m_spTouch.setTextureTile( m_texTouch, 0 );
		add( ADD_LAYER_INDEX, m_spTouch );

		// The pause dim and pause text are shown and hidden by moving them on and off screen (see
		// setShowPause), not by hide().
		m_spPauseBg = new Sprite( 0, 0, RokonActivity.getGameWidth(), RokonActivity.getGameHeight() );
		m_spPauseBg.setRGBA( 0, 0, 0, .4f );
		add( ADD_LAYER_INDEX, m_spPauseBg );

		m_ifTextPause = m_ipStrEffect.GetFrame( "FRAME_PAUSE", GameData.getM_nGameCenterX(), 200 );
		m_ifTextPause.SceneAddElement( this, ADD_LAYER_INDEX, 0 );
		m_ifHPGauge.SceneAddAll( this, ADD_LAYER_INDEX );
		
		m_ipBgBtn3 = new KR_ImgResParser( "krazyrain_bg_3" );
		m_ipBgBtn5 = new KR_ImgResParser( "krazyrain_bg_5" );

		// Long-note hold effects are drawn on layer 1.
		m_ELN = new EffectLongNote( this, 1, ActivityMainGame.BLEND_FUNCTION );
		m_nsNote = new NoteSprite();
	}

	/**
	 * Resets the scene for a new play. The order matters: m_ifBgLine is rebuilt before
	 * krazyTimeEffect, which reads it, and m_ZNote must be non-null because its play info is read
	 * when NoteSprite is initialized.
	 */
	@Override
	public void gameInitialize()
	{		
		InitOrientation();

		int i;

		for( i = 0; i < m_byBT.length; i++ )
			m_byBT[i].reset();

		m_ZNote = GameData.getM_ZNoteReader();

		try
		{
			m_bVolumeEffect = true;
			m_lVolumeMute = 0;

			// Any player left from the previous play is released before a new one is created.
			if( m_mp != null )
			{
				m_mp.release();
				m_mp = null;
			}

			m_mp = KR_AudioFile.PlayDownloadAudio( GameData.getM_szMusicPath() );

			// Starting, pausing and seeking to 0 leaves the player ready at the start. onGameLoop
			// calls start() when play time reaches the first sound.
			if( m_mp != null )
			{
				m_mp.start();
				m_mp.pause();
				m_mp.seekTo( 0 );
			}

			// This flag arms the one-time audio start in onGameLoop, which clears it after the
			// first start.
			KR_AudioFile.m_bReady = true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		m_ELN.Init( GameData.getM_nBtnCount() );

		m_bReady = false;

		// Layers 0 and 2 hold the lane frames and per-lane effects. Clearing them stops a replay,
		// possibly with a different lane count, from stacking old sprites.
		if( m_ifBgLine != null )
		{
			m_ifBgLine.Release();
			m_ifBgLine = null;
		}
		if( m_ifNoteButton != null )
		{
			m_ifNoteButton.Release();
			m_ifNoteButton = null;
		}
		m_ipBgBtn = null;
		clearLayer( 0 );
		clearLayer( 2 );

		setShowPause( false );
		m_bPause = false;
		m_nPauseAction = PAUSE_DEFAULT;

		m_scoreNumber.DrawScore( GameData.getM_nScore() );
		m_scoreNumber.ComboInitialize();

		// A lane count of 3 selects the 3-lane art set; any other count uses the 5-lane set.
		if( GameData.getM_nBtnCount() == 3 )
		{
			m_ipBgBtn = m_ipBgBtn3;
		}
		else
		{
			m_ipBgBtn = m_ipBgBtn5;
		}

		// Note sprites live on layer 2, and the beat time, base beat and tempo feed their move
		// timing.
		m_nsNote.Initialize( this, 2, m_ZNote.m_NotePlayInfo.m_fBeatTime, m_ZNote.m_NotePlayInfo.m_nBaseBeat, m_ZNote.m_NotePlayInfo.m_fBaseTempo );

		m_spPauseBg.setX( -m_spPauseBg.getWidth() );
		m_ifTextPause.GetElement( "TEXT_PAUSE" ).m_Sprite.setY( -m_ifTextPause.GetElement( "TEXT_PAUSE" ).m_fHeight );
		
		m_ifBgLine = m_ipBgBtn.GetFrame( "FRAME_BG_LINE", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		m_ifBgLine.SceneAddAll( this, 0 ); 
		
		m_ifNoteButton = m_ipBgBtn.GetFrame( "FRAME_NOTE_BUTTON", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );
		m_ifNoteButton.SceneAddAll( this, 0 );

		m_ifEffectEmpty = m_ipBgBtn.GetFrame( "FRAME_EFFECT_EMPTY", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() - 100 );
		m_ifNoteButtonTouch = m_ipBgBtn.GetFrame( "FRAME_NOTE_BUTTON_TOUCH", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY() );

		for( i = 0; i < GameData.getM_nBtnCount(); i++ )
		{
			m_ifEffectEmpty.GetElement( i ).m_Sprite.setAlpha( 0 );
			// Each lane's flash column is stretched to the full screen height.
			m_ifEffectEmpty.GetElement( i ).m_Sprite.setSize( m_ifEffectEmpty.GetElement( i ).m_fWidth, RokonActivity.getGameHeight() );
			m_ifEffectEmpty.SceneAddElement( this, 2, i );
			
			m_ifNoteButtonTouch.GetElement( i ).m_Sprite.setAlpha( 0 );				
			m_ifNoteButtonTouch.SceneAddElement( this, 2, i );
			
			m_ifNoteButton.GetElement( i ).m_Sprite.setAlpha( 0.8f );
		}

		// A play tick of 0 tells onGameLoop to stamp the start tick on its first ready frame.
		m_ZNote.m_lPlayTick = 0;
		m_bReady = false;

		m_nSlideCount = 0;

		m_spTouch.setAlpha( 0 );

		// The progress bar is reset to 5 px left of its layout position. onGameLoop then moves it
		// right as the song advances.
		m_ifBgFront.GetElement( "SPRITE_PLAY_TIME_BAR" ).m_Sprite.setX( m_ifBgFront.GetElement( "SPRITE_PLAY_TIME_BAR" ).m_nX - 5 );
		m_ifKrazyTimeGage.GetElement( 1 ).m_Sprite.setWidth( m_ifKrazyTimeGage.GetElement( 0 ).m_Sprite.getWidth() - 10 );
		m_ifKrazyTimeGage.setX( -200 );
		// This moves the lane lines to y 0. Lane i takes 400 + 200·i ms.
		krazyTimeEffect( 0, 400 );
		m_ifKrazyTimeGage.GetElement( 1 ).m_Sprite.hide();
		
		m_ifKrazyTimeX.GetElement( 0 ).m_Sprite.setAlpha( 0 );
		m_ifKrazyTimeX.GetElement( 1 ).m_Sprite.setAlpha( 0 );
		m_ifKrazyTimeX.Hide();
		m_ifKrazyTimeBtn.Hide();
		m_ifKrazyTimeOk.Show();
		for( i = 0; i < 3; i++ )
		{
			m_ifKrazyTime[i].GetElement( 0 ).m_Sprite.setAlpha( 0 );
			m_ifKrazyTime[i].GetElement( 1 ).m_Sprite.setAlpha( 0 );
			m_ifKrazyTime[i].Hide();
		}
		
		m_sprJudgeText.show();
		m_sprJudgeText.stop();
		m_sprJudgeText.clearCallback();
		// The judge text is parked at the bottom of the screen until the first judgment.
		m_sprJudgeText.setY( RokonActivity.getGameHeight() );
		m_sprJudgeText.moveTo( 0, RokonActivity.getGameHeight(), 0 );
		EffectGameStartRestore();
		
		setHPInit();
		
		m_sprBlink.hide();
		m_lKrazyTimeReady = 0;
	}

	/**
	 * Sizes and places HUD buttons for the current orientation. In forced landscape each image
	 * becomes 0.6 of its width and 1.6 of its height; for example, 100×50 becomes 60×80.
	 */
	public void InitOrientation()
	{
		if (Rokon.getActivity().isForceLandscape())
		{
			(( ActivityMainGame )Rokon.getActivity()).setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}
		m_scoreNumber.SetOrientation();
		
		float	w = m_ipBg.getImageInfo( 3 ).m_Texture.getWidth();
		float	h = m_ipBg.getImageInfo( 3 ).m_Texture.getHeight();
		float	fMoveY = 0;
		// In portrait the lane area starts 90 px above the end line's first sprite. The landscape
		// branch replaces this value.
		m_fChangeNoteTouchRange = m_ifEndLine.GetElement( 0 ).m_Sprite.getY() - 90;
		
		KR_ImgFrame.KR_Element	elem = m_ifBgFront.GetElement( "SPRITE_PAUSE" );
		if(  Rokon.getActivity().isForceLandscape() )
		{
			w -= ( w * 0.4f );
			h += ( h * 0.6f );
			
			fMoveY = 35;
			elem.m_Sprite.setX( RokonActivity.getGameWidth() - w );
			
			// In landscape the threshold is two thirds of the game width; for example, width 800
			// gives about 533.3.
			m_fChangeNoteTouchRange = RokonActivity.getGameWidth() - (RokonActivity.getGameWidth() / 3);
		}
		else
		{
			elem.m_Sprite.setX( elem.m_nX );
		}
		elem.m_Sprite.setSize( w, h );
		
		w = m_ipBg.getImageInfo( 1 ).m_Texture.getWidth();
		h = m_ipBg.getImageInfo( 1 ).m_Texture.getHeight();
		if (Rokon.getActivity().isForceLandscape())
		{
			w -= w * 0.4f;
			h += h * 0.6f;
		}
		// The buttons stack vertically, with element i offset by i·35 px in landscape and not
		// offset in portrait.
		for( int i=0 ; i < m_ifKrazyTimeOk.GetElementCount() ; i++ )
		{
			m_ifKrazyTimeOk.GetElement( i ).m_Sprite.setSize( w, h );
			m_ifKrazyTimeOk.GetElement( i ).m_Sprite.setY( m_ifKrazyTimeOk.GetElement( i ).m_nY + i * fMoveY );
		}
		for( int i=0 ; i < m_ifKrazyTimeBtn.GetElementCount() ; i++ )
		{
			m_ifKrazyTimeBtn.GetElement( i ).m_Sprite.setSize( w, h );
			m_ifKrazyTimeBtn.GetElement( i ).m_Sprite.setY( m_ifKrazyTimeBtn.GetElement( i ).m_nY + i * fMoveY );
		}
		
		w = m_ipBg.getImageInfo( 4 ).m_Texture.getWidth();
		h = m_ipBg.getImageInfo( 4 ).m_Texture.getHeight();
		elem = m_ifBgFront.GetElement( "SPRITE_KRAZY_TIME_RB" );
		if (Rokon.getActivity().isForceLandscape())
		{
			w -= w * 0.4f;
			h += h * 0.6f;
			// In landscape the sprite is pinned to the right edge and raised by 0.3 of its already
			// enlarged height.
			elem.m_Sprite.setXY( RokonActivity.getGameWidth() - ( w ), elem.m_nY - ( h * 0.6f / 2.0f ));
		}
		else
		{
			elem.m_Sprite.setXY( elem.m_nX, elem.m_nY);
		}
		elem.m_Sprite.setSize( w, h );
		
		w = m_ipBg.getImageInfo( 5 ).m_Texture.getWidth();
		h = m_ipBg.getImageInfo( 5 ).m_Texture.getHeight();
		elem = m_ifBgFront.GetElement( "SPRITE_KRAZY_TIME_LB" );
		if (Rokon.getActivity().isForceLandscape())
		{
			w -= w * 0.4f;
			h += h * 0.6f;
			elem.m_Sprite.setY( elem.m_nY - ( h * 0.6f / 2.0f ));
		}
		else
		{
			elem.m_Sprite.setY( elem.m_nY);
		}
		elem.m_Sprite.setSize( w, h );
	}
	
	/**
	 * Runs every frame. It covers the start delay, the scheduled end event and, while ready and
	 * not paused, long-note scoring, multiplier expiry and pulses, audio start, song end, note
	 * spawning, the progress bar, auto sounds, miss detection and HP.
	 */
	@Override
	public void onGameLoop()
	{
		// 카운팅 다운 체크 및 게임 시작 플래그 설정
		if( !m_bScreenReady )
		{
			// On the first frame the countdown is scheduled m_nDelay ms ahead. When that tick
			// passes, callbackGameStartDelay starts the 3-2-1 animation chain that ends by setting
			// m_bReady.
			if( 0 == m_lStart )
			{
				m_lStart = Time.getTicks() + m_nDelay;
				m_nDelay = 1000;
			}
			else if( m_lStart < Time.getTicks() )
			{
				m_bScreenReady = true;
				callbackGameStartDelay();
			}
		}

		// This fires once at the scheduled tick and then clears, so the end event is posted only
		// once per scheduling.
		if( 0 < m_lGameOver )
		{
			if( Time.getTicks() > m_lGameOver )
			{
				( (ActivityMainGame)Rokon.getActivity() ).PostEventHandler( ActivityMainGame.eEH_PLAY_END, null );
				
				m_lGameOver = 0;
			}
		}

		if( m_bReady && !m_bPause )
		{
			if( m_ZNote.m_lPlayTick == 0 )
			{
				m_ZNote.m_lPlayTick = Time.getTicks();
				m_lEffectKrazyTimebutton = m_ZNote.m_lPlayTick; 
			}
			
			// Each lane whose held long note reports a scoring position this frame adds long-note
			// combo and score.
			for( int i=0 ; i < GameData.getM_nBtnCount() ; i++ )
			{				
				if( m_ELN.getCheckPosition( i ) )
				{
					GameData.addM_nCombo( GameData.IDX_NOTE_LONG );
					m_scoreNumber.DrawCombo( GameData.getM_nCombo() );
					
					GameData.addM_nScore( GameData.IDX_NOTE_LONG );
					m_scoreNumber.DrawScore( GameData.getM_nScore() );
				}
			}

			long checkTime = Time.getTicks();
			
			if( GameData.isM_bKrazyMode() )
			{
				// The multiplier expires after 10 s. The lane lines return to the top, the
				// multiplier labels are hidden, and the note speed is reset through changeNote(0).
				if( ( checkTime - m_lKrazyStartTime ) / 1000.0f > 10 )
				{
					if( GameData.getM_nKrazyTimeCount() <= 3 )
					{
						m_ifKrazyTimeGage.GetElement( 1 ).m_Sprite.setWidth( m_ifKrazyTimeGage.GetElement( 0 ).m_Sprite.getWidth() - 10 );
						m_ifKrazyTimeGage.setX( -200 );
						krazyTimeEffect( 0, 400 );
						m_ifKrazyTimeGage.GetElement( 1 ).m_Sprite.hide();
					}
					
					m_ifKrazyTimeX.GetElement( 0 ).m_Sprite.setAlpha( 0 );
					m_ifKrazyTimeX.GetElement( 1 ).m_Sprite.setAlpha( 0 );
					m_ifKrazyTimeX.Hide();
					// The label index must be read before the multiplier is set to 0 below;
					// otherwise it would be -1.
					m_ifKrazyTime[GameData.getM_nKrazyX() - 1].GetElement( 0 ).m_Sprite.setAlpha( 0 );
					m_ifKrazyTime[GameData.getM_nKrazyX() - 1].GetElement( 1 ).m_Sprite.setAlpha( 0 );
					m_ifKrazyTime[GameData.getM_nKrazyX() - 1].Hide();

					GameData.setM_nKrazyX( 0 );
					GameData.setM_bKrazyMode( false );
					m_nsNote.changeNote( GameData.getM_nKrazyX() );
				}
				else
				{
					// This counts beats at 1000/X ms each. For X=2, 1250 ms elapsed gives 2.5,
					// truncated to 2. Each time that whole number changes, the side lines fade
					// over 500 ms and the labels bounce.
					float fLineBitTime = ( checkTime - m_lKrazyStartTime ) / ( 1000.0f / GameData.getM_nKrazyX() );
					if( m_fKrazyPastTime != (int)fLineBitTime )
					{
						m_fKrazyPastTime = (int)fLineBitTime;
						
						m_ifKrazyTimeSide.GetElement( 0 ).m_Sprite.fade( 1, 0, 1000 / GameData.getM_nKrazyX(), 0 );
						m_ifKrazyTimeSide.GetElement( 1 ).m_Sprite.fade( 1, 0, 1000 / GameData.getM_nKrazyX(), 0 );
						
						setBounceEffect( m_ifKrazyTimeX, 1.15f, 1000 / GameData.getM_nKrazyX() + 200, m_ifKrazyTimeX.GetElement( 0 ).m_nX, m_ifKrazyTimeX.GetElement( 0 ).m_nY, 0 );
						setBounceEffect( m_ifKrazyTime[GameData.getM_nKrazyX() - 1], 1.15f, 1000 / GameData.getM_nKrazyX() + 200, m_ifKrazyTime[GameData.getM_nKrazyX() - 1].GetElement( 0 ).m_nX, m_ifKrazyTime[GameData.getM_nKrazyX() - 1].GetElement( 0 ).m_nY, 1 );
					}
				}
			}

			// 오디오 sync
			float fLoopTime = ( checkTime - m_ZNote.m_lPlayTick ) / 1000.0f;
			// fLoopTime has no sync offset. The music starts once, when it first falls between the
			// first and last sound times. Past the last sound time, play ends and the result scene
			// is requested. Only in the remaining case does the touch hint run.
			if( m_ZNote.getM_vSound( false ).fPlayTime <= fLoopTime && m_ZNote.getM_vSound( true ).fPlayTime > fLoopTime && KR_AudioFile.m_bReady )
			{
				if( m_mp != null ) 																				
					m_mp.start();

				KR_AudioFile.m_bReady = false;
			}
			else if( m_ZNote.getM_vSound( true ).fPlayTime <= fLoopTime )
			{
				m_bReady = false;
				( (ActivityMainGame)Rokon.getActivity() ).PostEventHandler( ActivityMainGame.eEH_SCENE_CHANGE_RESULT, null );
			}
			else
			{
				effectKrazyTimeTouch( checkTime );
			}
			
			// Note timing adds the user's audio-sync offset in ms. For example, 2000 ms elapsed
			// with sync 50 gives 2.05 s.
			float fPlayTime = ( Time.getTicks() - m_ZNote.m_lPlayTick + DataSaveFile.getInstance().getOptionData().m_nAudioSync ) / 1000.0f;

			if( m_ZNote.getM_vSound( true ).fPlayTime >= fLoopTime )
			{
				NoteView( fPlayTime );

				// 플레이 시간 바.
				m_ifBgFront.GetElement( "SPRITE_PLAY_TIME_BAR" ).m_Sprite.setX( m_ifBgFront.GetElement( "SPRITE_PLAY_TIME_BAR" ).m_nX + ( m_ifBgFront.GetElement( "SPRITE_PLAY_TIME_LINE" ).m_fWidth / m_ZNote.getM_vSound( true ).fPlayTime * fLoopTime ) );
			}
			m_ZNote.playAutoSound( fPlayTime );
			m_ELN.CheckEnd();
			CheckNoteRelease();
			
			HPProcess();
		}
	}

	/**
	 * Touches below the threshold on a valid lane flash it, record it for the pointer and judge
	 * it. Above the threshold, a top-right 100×100 corner opens the pause, and anything else tries
	 * krazy time. The two orientation branches differ only in whether the corner edge is
	 * inclusive.
	 */
	@Override
	public void onTouchDown( float x, float y, MotionEvent event, int pointerCount, int pointerId )
	{
		int iBtn;

		if( !m_bPause )
		{
			iBtn = getTouchBtn( x );

			if (Rokon.getActivity().isForceLandscape())
			{
				if( m_fChangeNoteTouchRange < y )
				{
					if( iBtn >= 0 && iBtn < GameData.getM_nBtnCount() )
					{
						if( MAX_ACTION_POINTER > pointerId )
							m_byBT[pointerId].set( iBtn );

						// Because m_nTouchBtn is set before checkJudgment, the slide test there
						// sees the same lane, so a tap never counts as a slide.
						m_nTouchBtn = iBtn;							
						m_ifEffectEmpty.GetElement( iBtn ).m_Sprite.fade( 1, 0, TOUCH_EFFECT_TICK, 5 );
						m_ifNoteButtonTouch.GetElement( iBtn ).m_Sprite.fade( 1, 0, TOUCH_EFFECT_TICK, 5 );
						
						checkJudgment( iBtn );
					}
				}
				else
				{
					if( RokonActivity.getGameWidth() - 100 < x && y < 100 )
					{
						endPopup( true );
						m_nPauseAction = PAUSE_BUTTON;
					}
					else
					{
						setKrazyTime();
					}
				}
			}
			else
			{
				if( m_fChangeNoteTouchRange < y )
				{
					if( iBtn >= 0 && iBtn < GameData.getM_nBtnCount() )
					{
						if( MAX_ACTION_POINTER > pointerId )
							m_byBT[pointerId].set( iBtn );

						m_nTouchBtn = iBtn;	
						m_ifEffectEmpty.GetElement( iBtn ).m_Sprite.fade( 1, 0, TOUCH_EFFECT_TICK, 5 );
						m_ifNoteButtonTouch.GetElement( iBtn ).m_Sprite.fade( 1, 0, TOUCH_EFFECT_TICK, 5 );
						
						checkJudgment( iBtn );
					}
				}
				else
				{
					if( x >= RokonActivity.getGameWidth() - 100 && y <= 100 )
					{
						endPopup( true );
						m_nPauseAction = PAUSE_BUTTON;
					}
					else
					{
						setKrazyTime();
					}
				}
			}
		}
	}

	/**
	 * Releasing over a lane clears that pointer's tracking and stops any long note on that lane.
	 * If EffectLongNoteStop reports it stopped one, the release counts as a miss. Releasing off
	 * the lanes only clears m_nTouchBtn.
	 */
	@Override
	public void onTouchUp( float x, float y, MotionEvent event, int pointerCount, int pointerId )
	{
		int iBtn;

		if( !m_bPause )
		{
			if( event.getAction() == MotionEvent.ACTION_OUTSIDE )
			{
				m_nTouchBtn = -1;
			}

			iBtn = getTouchBtn( x );

			m_nSlideCount = 0;

			if( iBtn >= 0 && iBtn < GameData.getM_nBtnCount() )
			{
				if( MAX_ACTION_POINTER > pointerId )
					m_byBT[pointerId].reset();

				if( m_ELN.EffectLongNoteStop( iBtn ) )
				{
					GameData.addM_nCombo( GameData.IDX_NOTE_MISS );

					m_scoreNumber.HideCombo();

					setJudgmentEffect( GameData.IDX_NOTE_MISS, null );
				}
			}
			else
			{
				m_nTouchBtn = -1;									
			}
		}
	}

	/**
	 * Handles sliding between lanes. A pointer still on its tracked lane returns at once, so
	 * holding does not re-judge. Moving to a new lane stops the old lane's long note, counting a
	 * miss if one was active, then judges the new lane.
	 */
	@Override
	public void onTouchMove( float x, float y, MotionEvent event, int pointerCount, int pointerId )
	{
		int iBtn;

		if( !m_bPause )
		{
			boolean	bBreak = false;
			if (Rokon.getActivity().isForceLandscape())
				bBreak = m_fChangeNoteTouchRange > y;
			else
				bBreak = m_fChangeNoteTouchRange > y;
			
			if( bBreak )
				return;

			iBtn = getTouchBtn( x );

			if( iBtn >= 0 && iBtn < GameData.getM_nBtnCount() )
			{
				if( MAX_ACTION_POINTER > pointerId )
				{
					// This early return also skips the lane flash and judgment for repeated moves
					// inside one lane.
					if( iBtn == m_byBT[pointerId].getButton() ) return;
					
					if( m_byBT[pointerId].m_bActive )
					{
						if( iBtn != m_byBT[pointerId].getButton() )
						{
							if( m_ELN.EffectLongNoteStop( m_byBT[pointerId].getButton() ) )
							{
								GameData.addM_nCombo( GameData.IDX_NOTE_MISS );

								m_scoreNumber.HideCombo();

								setJudgmentEffect( GameData.IDX_NOTE_MISS, null );
							}
							
							m_byBT[pointerId].set( iBtn );
						}
					}
					else
					{
						m_byBT[pointerId].set( iBtn );
					}
				}
				
				m_ifEffectEmpty.GetElement( iBtn ).m_Sprite.fade( 1, 0, TOUCH_EFFECT_TICK, 5 );
				m_ifNoteButtonTouch.GetElement( iBtn ).m_Sprite.fade( 1, 0, TOUCH_EFFECT_TICK, 5 );
				checkJudgment( iBtn );

				// Setting m_nTouchBtn after checkJudgment lets a move onto an adjacent lane count
				// as a slide.
				m_nTouchBtn = iBtn;								
			}
			else
			{
				// Leaving every lane ends a long note held on the last lane and counts a miss.
				if( m_nTouchBtn != -1 && m_ELN.EffectLongNoteStop( m_nTouchBtn ) )
				{
					GameData.addM_nCombo( GameData.IDX_NOTE_MISS );

					m_scoreNumber.HideCombo();

					setJudgmentEffect( GameData.IDX_NOTE_MISS, null );
				}

				m_nTouchBtn = -1;
			}
		}
	}

	/**
	 * Judges a hit on lane iBtn at the synced play time. A null result from ArrayNoteDataCheck
	 * means nothing is judged. Otherwise score, combo, success and judgment counters all receive
	 * the note's judge value, and a long note (fDataTime > 0) starts its hold effect.
	 */
	public void checkJudgment( int iBtn )
	{
		float fIs = (Time.getTicks() - m_ZNote.m_lPlayTick + DataSaveFile.getInstance().getOptionData().m_nAudioSync) / 1000.0f;

		// 정상 판정
		ZNoteReader.NoteData nd = m_nsNote.ArrayNoteDataCheck( iBtn, fIs );
		if( nd != null )
		{
			// The effect x is the horizontal centre of the lane's background line.
			int		nShowX = (int)( m_ifBgLine.GetElement( iBtn ).m_nX + m_ifBgLine.GetElement( iBtn ).m_fWidth / 2 );
			switch( nd.byJudge )
			{
				case GameData.IDX_NOTE_KRAZY:
					setJudgmentEffect( GameData.IDX_NOTE_KRAZY, nd );
					m_epTouchEffect.play( 0, nShowX, (int)GameData.getM_nTouchLine(), iBtn );

					break;
				case GameData.IDX_NOTE_GOOD:
					setJudgmentEffect( GameData.IDX_NOTE_GOOD, nd );
					m_epTouchEffect.play( 1, nShowX, (int)GameData.getM_nTouchLine(), iBtn );
					break;
				case GameData.IDX_NOTE_BAD:
					setJudgmentEffect( GameData.IDX_NOTE_BAD, nd );
					m_epTouchEffect.play( 1, nShowX, (int)GameData.getM_nTouchLine(), iBtn );
					break;
				default:
					m_nSlideCount = 0;
					break;
			}
			
			// 효과음
			if( GameData.IDX_NOTE_MISS != nd.byJudge )
			{
				m_ZNote.playEffectSound( nd.iData );
			}
		
			GameData.addM_nScore( nd.byJudge );
			GameData.addM_nCombo( nd.byJudge );
			GameData.addM_nSuccessNote( nd.byJudge );

			GameData.addM_nJudgementCount( nd.byJudge );

			// A hit on the lane next to the previous one extends the slide run; any other lane
			// resets it. For example, lanes 1→2→3 gives a count of 2, and the score shown is 20
			// above the stored score.
			if( iBtn != m_nTouchBtn && m_nTouchBtn != -1 )
			{
				// 슬라이드 판단 : 연속btn or 이전 눌렀던 btn에서 왼쪽 or 오른쪽 버튼을 연속으로 누름.
				if( iBtn == m_nTouchBtn - 1 || iBtn == m_nTouchBtn + 1 )
				{
					m_nSlideCount++;
				}
				else
				{
					m_nSlideCount = 0;
				}
			}

			m_scoreNumber.DrawScore( GameData.getM_nScore() + m_nSlideCount * 10 );
			m_scoreNumber.DrawCombo( GameData.getM_nCombo() );

			try
			{
				if( nd.fDataTime > 0 )
				{
					m_ELN.EffectLongNoteAction( iBtn, m_ZNote, nd, m_nsNote, nShowX, (int)GameData.getM_nTouchLine() );
				}
			}
			catch( NullPointerException e )
			{
			}
		}
	}

	/**
	 * Pauses at most once until m_bPause is cleared. It also calls GameStop(300), so onGameLoop
	 * posts eEH_PLAY_END 300 ms later.
	 */
	public void endPopup( boolean bDialog )
	{
		if( !m_bPause )
		{
			setVibrate( 100 );

			if( m_mp != null && m_mp.isPlaying() )
				m_mp.pause();

			setShowPause( true );

			GameStop( 300 );

			m_bPause = true;
		}
	}

	@Override
	public void resetData()
	{
		if( m_mp != null )
		{
			m_mp.release();
			m_mp = null;
		}

		m_bReady = false;
	}

	@Override
	public void SceneRelease()
	{
	
	}

	/**
	 * The overlay and text are moved on screen or just past the left and top edges.
	 */
	public void setShowPause( boolean isShow )
	{
		if( isShow )
		{
			m_spPauseBg.setX( 0 );
			m_ifTextPause.GetElement( "TEXT_PAUSE" ).m_Sprite.setY( m_ifTextPause.GetElement( "TEXT_PAUSE" ).m_nY );
		}
		else
		{
			m_spPauseBg.setX( -m_spPauseBg.getWidth() );
			m_ifTextPause.GetElement( "TEXT_PAUSE" ).m_Sprite.setY( -m_ifTextPause.GetElement( "TEXT_PAUSE" ).m_fHeight );
		}
	}

	/**
	 * Maps x to a lane using the first lane line's x and width. Lanes are equal width, so x left
	 * of the first lane gives 0 and x past the last lane gives the last index. It returns -1 only
	 * before lanes exist or for a lane count other than 3 or 5. For example, with sx 40 and width
	 * 100 on 3 lanes, x 150 gives lane 1.
	 */
	public int getTouchBtn( float fX )
	{
		int iBtn = -1;

		float fWidth;
		
		int nLen = GameData.getM_nBtnCount();
		int		sx;

		if( m_ifBgLine != null )
		{
			if (Rokon.getActivity().isForceLandscape())
			{
				// In landscape the lane width and origin are scaled by 1.66 before testing.
				fWidth = m_ifBgLine.GetElement( 0 ).m_Sprite.getWidth() * 1.66f;
				sx = (int)(m_ifBgLine.GetElement( 0 ).m_nX * 1.66f);
			}
			else
			{
				fWidth = m_ifBgLine.GetElement( 0 ).m_fWidth;
				sx = m_ifBgLine.GetElement( 0 ).m_nX;
			}
			switch( nLen )
			{
				case 3:
					if( fX < sx + fWidth )
						iBtn = 0;
					else if( fX < sx + fWidth * 2 && fX >= sx + fWidth )
						iBtn = 1;
					else
						iBtn = 2;
					break;
				case 5:
					if( fX < sx + fWidth )
						iBtn = 0;
					else if( fX < sx + fWidth * 2 && fX >= sx + fWidth )
						iBtn = 1;
					else if( fX < sx + fWidth * 3 && fX >= sx + fWidth * 2 )
						iBtn = 2;
					else if( fX < sx + fWidth * 4 && fX >= sx + fWidth * 3 )
						iBtn = 3;
					else
						iBtn = 4;
					break;
			}
		}

		return iBtn;
	}

	/**
	 * Pauses the game when the activity pauses. If the pause button was not already used, it marks
	 * a home-key pause and hides any running countdown sprites before play is ready.
	 */
	@Override
	public void onPause()
	{
		endPopup( false );
		if( m_nPauseAction == PAUSE_DEFAULT )
		{
			if( !m_bReady )
			{
				EffectGameStartRestore();
			}

			m_nPauseAction = PAUSE_HOME;
		}
	}

	/**
	 * Re-arms the start delay. After the first play m_nDelay is 1000, so the countdown restarts 1
	 * s after resuming.
	 */
	@Override
	public void onReady()
	{
		m_lStart = 0;
		m_bScreenReady = false;
	}

	@Override
	public void onResume()
	{

	}

	/**
	 * Spawns every note due by fMusicTime. nAddHeight is game height × the selected speed factor,
	 * plus (game height + that amount) × the rate for the current multiplier. For example, height
	 * 480 and factor 0.5 give 240, and the multiplier term uses 720.
	 */
	private void NoteView( float fMusicTime )
	{
		if( m_ZNote == null || !m_ZNote.getReady() ) return;
		if( !m_ZNote.getReady() ) return;

		int nAddHeight = 0;

		int		nKrazyAddHeight = (int)RokonActivity.getGameHeight();
		if( 0 <= ActivityMainGame.SELECT_NOTE_SPEED && ActivityMainGame.NOTE_SPEED_DATA.length > ActivityMainGame.SELECT_NOTE_SPEED )
			nAddHeight += (int)(RokonActivity.getGameHeight() * ActivityMainGame.NOTE_SPEED_DATA[ActivityMainGame.SELECT_NOTE_SPEED]);

		nKrazyAddHeight += nAddHeight;
		
		switch( GameData.getM_nKrazyX() )
		{
			case 1:
				nAddHeight += (int)(nKrazyAddHeight * ActivityMainGame.KRAZYTIME_ADD_RATE[1]);
				break;
			case 2:
				nAddHeight += (int)(nKrazyAddHeight * ActivityMainGame.KRAZYTIME_ADD_RATE[2]);
				break;
			case 3:
				nAddHeight += (int)(nKrazyAddHeight * ActivityMainGame.KRAZYTIME_ADD_RATE[3]);
				break;
		}

		// 롱 노트등을 처리하기 위한 Tuner 처리.
		ZNoteReader.NoteData noteData = m_ZNote.getNoteData_Tune( fMusicTime );
		if( noteData != null )
		{
			m_nsNote.TuneMove( nAddHeight );
		}

		// Each call to getNoteData_Note returns the next due note until it returns null, so
		// several notes can spawn in one frame.
		while( true )
		{
			noteData = m_ZNote.getNoteData_Note( fMusicTime );
			
			if( noteData == null ) break;

			m_nsNote.NoteMove( nAddHeight, noteData, ActivityMainGame.SELECT_NOTE_FADE );
		}
	}
	
	public void setVibrate( int nTime )
	{
		if( DataSaveFile.getInstance().getOptionData().m_byVibration != DataSaveFile.VIBRATION_TYPE_NONE )
		{
			Vibrator.vibrate( nTime );
		}
	}

	/**
	 * Activates or stacks krazy time. This needs play ready, music playing, the 1500 ms cooldown
	 * passed and fewer than 3 uses. Each use raises the multiplier by one, so a second use within
	 * 10 s gives ×2. The timer, the gauge (which shrinks to 0 width over the 10000 ms of the mode)
	 * and the lane lines, which slide to the bottom, all restart.
	 */
	public void setKrazyTime()
	{
		if( m_bReady && m_mp != null && m_mp.isPlaying() && Time.getTicks() >= m_lKrazyTimeReady && GameData.getM_nKrazyTimeCount() < 3 )
		{
			m_sprBlink.show();
			m_sprBlink.fade( 1, 0, 300, 5 );

			GameData.addM_nKrazyTimeCount();

			// Uses consume button slots from last to first: the first use marks element 2, then 1,
			// then 0.
			m_ifKrazyTimeBtn.GetElement( 3 - GameData.getM_nKrazyTimeCount() ).m_Sprite.show();
			m_ifKrazyTimeOk.GetElement( 3 - GameData.getM_nKrazyTimeCount() ).m_Sprite.hide();

			m_lKrazyStartTime = Time.getTicks();

			GameData.addM_nKrazyX();

			GameData.addM_nKrazyModeCount( GameData.getM_nKrazyX() - 1 );

			switch( GameData.getM_nKrazyX() )
			{
				case 1:
					(( ActivityMainGame )Rokon.getActivity()).PlaySoundPool( ActivityMainGame.eSP_KRAZY_TIME_1 );
					break;
				case 2:
					(( ActivityMainGame )Rokon.getActivity()).PlaySoundPool( ActivityMainGame.eSP_KRAZY_TIME_2 );
					break;
				case 3:
					(( ActivityMainGame )Rokon.getActivity()).PlaySoundPool( ActivityMainGame.eSP_KRAZY_TIME_3 );
					break;
			}

			setVibrate( 100 );

			GameData.setM_bKrazyMode( true );
			
			m_ifKrazyTimeX.GetElement( 1 ).m_Sprite.setAlpha( 0.2f );
			m_ifKrazyTimeX.Show();
			m_ifKrazyTime[GameData.getM_nKrazyX() - 1].GetElement( 1 ).m_Sprite.setAlpha( 0.2f );
			m_ifKrazyTime[GameData.getM_nKrazyX() - 1].Show();
			// The previous multiplier's label is faded out so that only the current one shows.
			if( GameData.getM_nKrazyX() > 1 )
			{
				m_ifKrazyTime[GameData.getM_nKrazyX() - 2].GetElement( 0 ).m_Sprite.setAlpha( 0 );
				m_ifKrazyTime[GameData.getM_nKrazyX() - 2].GetElement( 1 ).m_Sprite.setAlpha( 0 );
			}

			m_ifKrazyTimeGage.GetElement( 1 ).m_Sprite.show();
			m_ifKrazyTimeGage.GetElement( 0 ).m_Sprite.setX( m_ifKrazyTimeGage.GetElement( 0 ).m_nX );
			m_ifKrazyTimeGage.GetElement( 1 ).m_Sprite.setX( m_ifKrazyTimeGage.GetElement( 1 ).m_nX );
			m_ifKrazyTimeGage.GetElement( 1 ).m_Sprite.setSize( m_ifKrazyTimeGage.GetElement( 1 ).m_fWidth, m_ifKrazyTimeGage.GetElement( 1 ).m_fHeight );
			m_ifKrazyTimeGage.GetElement( 1 ).m_Sprite.resize( 0, m_ifKrazyTimeGage.GetElement( 1 ).m_fHeight, 10000, 0 );
			krazyTimeEffect( RokonActivity.getGameHeight(), 400 );
			m_fKrazyPastTime = 0;

			m_nsNote.changeNote( GameData.getM_nKrazyX() );
			m_lKrazyTimeReady = Time.getTicks() + 1500;
		}
	}

	public void callbackEndNote( Sprite note )
	{
		int nMoveTime = (int)(( m_ZNote.m_NotePlayInfo.m_fBeatTime * m_ZNote.m_NotePlayInfo.m_nBaseBeat * 1000.0f ) / ( GameData.getM_nTouchLine() - -225 ) * ( RokonActivity.getGameHeight() - GameData.getM_nTouchLine() + 100 ));
		if( 0 <= ActivityMainGame.SELECT_NOTE_SPEED && ActivityMainGame.NOTE_SPEED_DATA.length > ActivityMainGame.SELECT_NOTE_SPEED )
			nMoveTime -= (int)((float)nMoveTime / ActivityMainGame.NOTE_SPEED_DATA.length * ActivityMainGame.SELECT_NOTE_SPEED);

		note.moveTo( note.getX(), RokonActivity.getGameHeight() - (note.getHeight() / 2) + 100, nMoveTime, 0, new Callback( "callbackDestroyNote", note ) );
	}

	/**
	 * A note still visible when its exit move ends counts as a miss. The combo display is hidden.
	 */
	public void callbackDestroyNote( Sprite note )
	{
		if( note.isVisible() )
		{
			setJudgmentEffect( GameData.IDX_NOTE_MISS, null );
			GameData.addM_nCombo( GameData.IDX_NOTE_MISS );
			GameData.addM_nJudgementCount( GameData.IDX_NOTE_MISS );

			m_scoreNumber.HideCombo();
		}
	}

	/**
	 * Clears each lane's 16 pool slots whose sprite has stopped moving. It then pops every note
	 * whose time has passed at the synced play time and counts each one as a miss.
	 */
	public void CheckNoteRelease()
	{
		for( int i = 0; i < GameData.getM_nBtnCount(); i++ )
		{
			for( int j = 0; j < 16; j++ )
			{
				if( m_nsNote.m_ndPool[i][j] != null && !m_nsNote.m_sprNote[i][j].isMoving() )
				{
					m_nsNote.m_ndPool[i][j] = null;
				}
			}
		}

		float fIs = (Time.getTicks() - m_ZNote.m_lPlayTick + DataSaveFile.getInstance().getOptionData().m_nAudioSync) / 1000.0f;
		while( true )
		{
			ZNoteReader.NoteData nd = m_nsNote.ArrayNoteDataPop( fIs );

			if( nd == null ) break;

			setJudgmentEffect( GameData.IDX_NOTE_MISS, null );
			GameData.addM_nCombo( GameData.IDX_NOTE_MISS );
			GameData.addM_nJudgementCount( GameData.IDX_NOTE_MISS );

			m_scoreNumber.HideCombo();
		}
	}

	public void callbackEndLine( KR_ImgFrame bar )
	{
		bar.Hide();
	}

	/**
	 * Shows the judgment text and touch-line flash and applies HP. Only the top judge vibrates: a
	 * long note with the long-vibration option vibrates for its hold length (1.5 s gives 1500 ms),
	 * and otherwise it vibrates for 60 ms.
	 */
	public void setJudgmentEffect( int nIdx, ZNoteReader.NoteData nd )
	{
		// Vibrate 설정
		if( nIdx == GameData.IDX_NOTE_KRAZY &&  nd != null )
		{
			// Perfect 일 경우 진동 (퍼펙트일 경우에만 진동)
			if( 0 < nd.fDataTime )
			{
				if( DataSaveFile.VIBRATION_TYPE_LONG == DataSaveFile.getInstance().getOptionData().m_byVibration ) // 떼기 타이밍
					setVibrate( (int)(( nd.fDataTime - nd.fPlayTime ) * 1000) );
				else
					setVibrate( 60 );
			}
			else
			{
				setVibrate( 60 );
			}
		}
		
		// Judgment images are indexed by judge value + 1.
		float ws = m_ipStrEffect.getImageInfo( nIdx + 1 ).m_Texture.getWidth();
		float hs = m_ipStrEffect.getImageInfo( nIdx + 1 ).m_Texture.getHeight();
		if( Rokon.getActivity().isForceLandscape() )
		{
			ws -= (ws * 0.4f);
			hs += (hs * 0.6f);
		}
		
		float xs = (RokonActivity.getGameWidth() - ws) / 2;
		float ys = GameData.getM_nTouchLine() - 70 - hs / 2;
		
		// The text pops to 1.8× its width and 1.3× its height in 60 ms, centred 70 px above the
		// touch line. callbackJudgeText then shrinks it back in 35 ms.
		float we = ws * 1.8f;
		float he = hs * 1.3f;
		float xe = (RokonActivity.getGameWidth() - we) / 2;
		float ye = GameData.getM_nTouchLine() - 70 - he / 2;
		
		m_sprJudgeText.stop();
		m_sprJudgeText.clearCallback();
		m_sprJudgeText.setTexture( m_ipStrEffect.getImageInfo( nIdx + 1 ).m_Texture );
		m_sprJudgeText.setSize( ws, hs );
		m_sprJudgeText.setXY(xs, ys );	

		m_sprJudgeText.resize( we, he, 60, 0 );
		m_sprJudgeText.moveTo( xe, ye, 60, 0, new Callback( "callbackJudgeText", nIdx ) );

		// 판정 이펙트
		DrawTouchLine( nIdx );

		setHP( nIdx );
	}

	/**
	 * Starts the first element at fScale of its size and eases it back to (fX, fY) while fading
	 * from 0.2. Kind 0 keeps the right edge fixed, kind 1 keeps the left edge, and any other kind
	 * starts at x 0. For example, width 100 at 1.15 starts 115 px wide at fX − 15.
	 */
	public void setBounceEffect( KR_ImgFrame ifEffect, float fScale, int nTime, float fX, float fY, int nKind )
	{
		float w = ifEffect.GetElement( 0 ).m_fWidth;
		float h = ifEffect.GetElement( 0 ).m_fHeight;

		float eX = 0;
		float eY = fY - ( h * fScale - h ) / 2;

		if( nKind == 0 )
		{
			eX = fX - ( w * fScale - w );
		}
		else if( nKind == 1 )
		{
			eX = fX;
		}

		ifEffect.GetElement( 0 ).m_Sprite.setSize( w * fScale, h * fScale );
		ifEffect.GetElement( 0 ).m_Sprite.setXY(eX, eY );
		
		ifEffect.GetElement( 0 ).m_Sprite.resize( w, h, nTime, 5 );
		ifEffect.GetElement( 0 ).m_Sprite.moveTo( fX, fY, nTime, 5 );
		ifEffect.GetElement( 0 ).m_Sprite.fade( 0.2f, .01f, nTime, 5 );
	}

	/**
	 * Moves every lane line to fTargetPosY with a staggered delay: lane i takes lMoveTime + 200·i
	 * ms, so 5 lanes at 400 take 400 to 1200 ms. m_ifBgLine must already exist.
	 */
	public void krazyTimeEffect( float fTargetPosY, long lMoveTime )
	{
		int nLen = m_ifBgLine.GetElementCount();
		for( int i = 0; i < nLen; i++ )
		{
			m_ifBgLine.GetElement( i ).m_Sprite.setSize( m_ifBgLine.GetElement( i ).m_fWidth, m_ifBgLine.GetElement( i ).m_fHeight );
			m_ifBgLine.GetElement( i ).m_Sprite.moveTo( m_ifBgLine.GetElement( i ).m_nX, fTargetPosY, lMoveTime + i * 200, 5 );
		}
			
	}

	/**
	 * Replays the touch hint at random intervals of 5000 to 5999 ms while music plays, fewer than
	 * 3 uses remain and the mode is off. The hint grows to 2× from the centre and fades from 0.5
	 * over 1 s. Outside those conditions it is hidden.
	 */
	public void effectKrazyTimeTouch( long checkTime )
	{
		if( m_mp == null ) return;
		if( m_mp == null ) return;

		if( GameData.getM_nKrazyTimeCount() < 3 && m_mp.isPlaying() && !GameData.isM_bKrazyMode() )
		{
			if( m_lEffectKrazyTimebutton < checkTime )
			{
				m_lEffectKrazyTimebutton = m_Rand.nextInt( 1000 ) + checkTime + 5000;

				int nTime = 1000;
				float fScale = 2;
				
				float w = m_texTouch.getWidth() / 2;
				float h = m_texTouch.getHeight();
				
				float eX = GameData.getM_nGameCenterX() - w / 2;
				float eY = GameData.getM_nGameCenterY() - h / 2;

				// 시작
				float fX = GameData.getM_nGameCenterX() - w * fScale / 2;
				float fY = GameData.getM_nGameCenterY() - h * fScale / 2;

				// When the shake option is on, the hint alternates between the two texture tiles
				// on each replay.
				if( 0 < ActivityMainGame.SELECT_SHAKE )
				{
					m_bTouchDescription = !m_bTouchDescription;	
					m_spTouch.setTextureTile( m_bTouchDescription ? 1 : 0 );
				}
				else
					m_spTouch.setTextureTile( 0 );
				
				m_spTouch.setSize( w, h );
				m_spTouch.setXY(eX, eY );

				m_spTouch.resize( w * fScale, h * fScale, nTime, 5 );
				m_spTouch.moveTo( fX, fY, nTime, 5 );
				m_spTouch.fade( .5f, 0, nTime, 0 );
			}
		}
		else
			m_spTouch.setAlpha( 0 );
	}

	// countdown
	void EffectGameStartInit()
	{
		// Loads the 3, 2 and 1 images in that order. The sprites are named countdown_text_3 down
		// to countdown_text_1 and parked off-screen up and to the left.
		TextureAtlas texAtlas = new TextureAtlas();
		
		m_startTex = new Texture[3];
	
		m_startTex[0] = new Texture("gameeffect/text_start_3.png");
		m_startTex[1] = new Texture("gameeffect/text_start_2.png");
		m_startTex[2] = new Texture("gameeffect/text_start_1.png");	
		
		
		m_start = new Sprite[3];
		
		int nStep = 3;
		for(int i = 0; i < 3; i++)
		{
			texAtlas.insert(m_startTex[i]);
			
			m_start[i] = new Sprite(m_startTex[i].getWidth() * -1, m_startTex[i].getHeight() * -1, m_startTex[i].getWidth(), m_startTex[i].getHeight()  );
			m_start[i].setTexture(m_startTex[i]);
			m_start[i].setName( String.format( "countdown_text_%d", nStep--) );
			
			add( ADD_LAYER_INDEX, m_start[i] );
		}
		
		texAtlas.complete();
	}
	
	/**
	 * Stops every countdown animation and callback and hides the sprites, which breaks the
	 * callbackCountdown chain before m_bReady is set.
	 */
	void EffectGameStartRestore()
	{	
		if( null == m_start )
			return;
		
		for(int i = 0; i < m_start.length; i++)
		{
			m_start[i].stop();
			m_start[i].stopFade();
			m_start[i].stopAnimation();
			m_start[i].clearCallback();
			m_start[i].hide();
		}
	}
	
	/**
	 * Applies the orientation sizing to the three countdown sprites, then starts step 0.
	 */
	public void callbackGameStartDelay()
	{
		for(int i = 0; i < 3; i++)
		{
			float w = m_startTex[i].getWidth();
			float h = m_startTex[i].getHeight();
			if (Rokon.getActivity().isForceLandscape())
			{
				w -= (w * 0.4f);
				h += (h * 0.6f);
			}
			m_start[i].setSize(w, h);
		}
		EffectGameStart( 0 );
	}

	/**
	 * Shows countdown step nStart starting at 4× size and shrinks it to normal size at the screen
	 * centre while fading in over 1 s. A step sound plays, and the move's end calls
	 * callbackCountdown with the same index.
	 */
	void EffectGameStart( int nStart )
	{	
		Sprite spr = m_start[nStart];
		Texture tex = m_startTex[nStart];

		int nTime = 1000;
		int nRate = 4;
		float	w = tex.getWidth();
		float	h = tex.getHeight();
		float	ws, hs;
		if( Rokon.getActivity().isForceLandscape() )
		{
			w -= (w * 0.4f);
			h += (h * 0.6f);
			
			ws = w * nRate;
			hs = h * nRate;
		}
		else
		{
			ws = w * nRate;
			hs = h * nRate;
		}
		spr.show();
		
		float we = w;
		float he = h;

		// 시작
		float xs = RokonActivity.getGameWidth() / 2 - (ws) / 2;
		float ys = RokonActivity.getGameHeight() / 2 - (hs) / 2;
		
		float xe =  RokonActivity.getGameWidth() / 2 - (we) / 2;
		float ye =  RokonActivity.getGameHeight() / 2 - (he) / 2; 

		spr.setXY( xs, ys );
		spr.setSize( ws, hs);	
		
		spr.resize( we, he, nTime, 0 );
		spr.fade( .01f, 1.f, nTime, 0 );
		spr.moveTo( (xe), (ye), nTime, 0, new Callback( "callbackCountdown", nStart ) );
		switch( nStart )
		{
			case 0:
				(( ActivityMainGame )Rokon.getActivity()).PlaySoundPool( ActivityMainGame.eSP_GAMESTART_0 );
				break;
			case 1:
				(( ActivityMainGame )Rokon.getActivity()).PlaySoundPool( ActivityMainGame.eSP_GAMESTART_1 );
				break;
			case 2:
				(( ActivityMainGame )Rokon.getActivity()).PlaySoundPool( ActivityMainGame.eSP_GAMESTART_2 );
				break;
		}
	}
	
	
	/**
	 * Advances the countdown: steps 0, 1 and 2 each chain to the next. After step 2, m_bReady
	 * turns true and play begins. After step 0 in arcade mode, the HP curtain opens over 2 s and
	 * the bar rises by the curtain's height.
	 */
	public void callbackCountdown( int nIDX )
	{
		if( nIDX == 0 && ActivityMainGame.SELECT_ARCADE )
		{
			int	nHeight = (int)m_elemHPCurtain.m_fHeight;
			m_elemHPCurtain.m_Sprite.resize( m_elemHPCurtain.m_fWidth, 0, 2000, 0 );
			m_elemHPBar.m_Sprite.moveTo( m_elemHPBar.m_Sprite.getX(), m_elemHPBar.m_Sprite.getY() - nHeight, 2000, 0 );
		}
		
		m_start[nIDX].hide();
		nIDX++;
		
		if( MAX_START_COUNT_DOWN <= nIDX )
		{	
			(( ActivityMainGame )Rokon.getActivity()).PlaySoundPool( ActivityMainGame.eSP_GAMESTART );
			m_bReady = true;
			m_ELN.TempRelease( this );
		}
		else
		{
			EffectGameStart( nIDX );
		}
	}
	
	/**
	 * Locks a long note at the judgment line. Fade options 0 and 2 fade the body and end cap over
	 * 250 ms if they are not animating. Both sprites then move down by fLongNoteMove over the hold
	 * length, (fDataTime − fPlayTime) × 1000 ms.
	 */
	public void callLongNoteNormal( ZNoteReader.NoteData note )
	{
		Sprite sprNote = note.sprLongNote;
		Sprite sprNoteEnd = note.sprLongNoteEnd;

		if( !sprNote.isAnimation() )
		{
			switch( ActivityMainGame.SELECT_NOTE_FADE )
			{
				case 0:
				case 2:
					sprNote.stopFade();
					sprNote.fade( 1, 0, 250, 0 );
					sprNoteEnd.stopFade();
					sprNoteEnd.fade( 1, 0, 250, 0 );
					break;
			}
		}
		
		sprNote.stop();
		sprNoteEnd.stop();

		float fHotSpotY = sprNoteEnd.getHeight() / 2;
		long lTuneTime = (long)( (note.fDataTime - note.fPlayTime) * 1000 );
		
		sprNote.setXY( sprNote.getX(), sprNote.getY() );
		sprNote.moveTo( sprNote.getX(), sprNote.getY() + note.fLongNoteMove, lTuneTime, 0 );

		// The end cap is centred on the body's top edge before both move.
		sprNoteEnd.setXY( sprNoteEnd.getX(), sprNote.getY() - fHotSpotY );
		sprNoteEnd.moveTo( sprNoteEnd.getX(), sprNote.getY() + note.fLongNoteMove, lTuneTime, 0 );
	}

	public void callbackComboText()
	{
		m_scoreNumber.DrawComboBack(); 
	}

	/**
	 * Second half of the judgment pop: shrinks the text back to its base size over 35 ms at the
	 * same centre.
	 */
	public void callbackJudgeText( int nIdx )
	{
		int nComboAniTick = 35;
		float we = m_ipStrEffect.getImageInfo( nIdx + 1 ).m_Texture.getWidth();
		float he = m_ipStrEffect.getImageInfo( nIdx + 1 ).m_Texture.getHeight();
		if( Rokon.getActivity().isForceLandscape() )
		{
			we -= (we * 0.4f);
			he += (he * 0.6f);
		}
		
		float xe = (RokonActivity.getGameWidth() - we) / 2;
		float ye = GameData.getM_nTouchLine() - 70 - he / 2;
		
		m_sprJudgeText.resize( we, he, nComboAniTick, 0 );
		m_sprJudgeText.moveTo( xe, ye, nComboAniTick, 0 );
	}

	// 미스가 아니면 현재 크레이지 배수에 맞는 터치 라인을 깜박임
	private void DrawTouchLine( int nType )
	{
		if( GameData.IDX_NOTE_MISS != nType )
		{
			int nX = GameData.getM_nKrazyX();
			// Only multipliers 0 to 3 have a flash sprite; other values draw nothing.
			if( nX >= 0 && MAX_TOUCH_LINE_TYPE > nX )
				m_sprTouchLine[nX].fade( 1, 0, 160, 0 );
		}
	}

	Texture m_startTex[];
	Sprite m_start[];

	private KR_ImgResParser m_ipBg;
	private KR_ImgResParser m_ipStrEffect;
	private KR_ImgResParser m_ipKrazyTimeEffect;
	private KR_ImgResParser m_ipHPGauge;

	private KR_ImgFrame m_ifCombo;
	private KR_ScoreNumber m_scoreNumber;

	Texture m_texTouch;
	
	private KR_ImgFrame m_ifKrazyTimeSide; 
	private KR_ImgFrame m_ifBgFront;
	private KR_ImgFrame m_ifKrazyTimeBtn;
	private KR_ImgFrame m_ifKrazyTimeOk;
	private KR_ImgFrame m_ifHPGauge; 
	private KR_ImgFrame.KR_Element	m_elemHPCurtain, m_elemHPBar;
	private KR_ImgFrame m_ifKrazyTimeGage; 
	private KR_ImgFrame m_ifEndLine; 
	private KR_ImgFrame m_ifKrazyTimeX; 
	private KR_ImgFrame [] m_ifKrazyTime; 

	private Sprite m_sprJudgeText;
	private EffectParticle m_epTouchEffect;
	private Sprite m_sprBlink;
	private Sprite m_spTouchPanel;

	private Sprite m_spTouch;
	private Sprite m_spPauseBg;
	private KR_ImgFrame m_ifTextPause;

	private KR_ImgResParser m_ipBgBtn3;
	private KR_ImgResParser m_ipBgBtn5;

	private EffectLongNote m_ELN;
	private NoteSprite m_nsNote;

	/**
	 * Holds a pointer's lane: active with a lane index after set, inactive with -1 after reset.
	 */
	class clsButtonTouch
	{
		boolean	m_bActive;
		int		m_nButton;
		
		public void reset()
		{
			m_bActive = false;
			m_nButton = -1;
		}
		
		public void set( int nButton )
		{
			m_bActive = true;
			m_nButton = nButton;
		}
		
		public int getButton()
		{
			return m_nButton;
		}
	}
	
	/**
	 * Hides the HP gauge unless arcade mode is selected. In arcade mode the curtain is set to full
	 * height and the bar shifted down by that height. HP is set to full and any scheduled end is
	 * cleared.
	 */
	void setHPInit()
	{
		m_ifHPGauge.Hide();
		
		if( ActivityMainGame.SELECT_ARCADE )
		{
			m_ifHPGauge.Show();
			
			int	nHeight = (int)m_elemHPCurtain.m_fHeight;				
			m_ifHPGauge.GetElement( "SPRITE_GAUGE_GAMEOVER" ).m_Sprite.hide();
			
			m_elemHPCurtain.m_Sprite.stop();
			m_elemHPCurtain.m_Sprite.setHeight( nHeight );
				
			m_elemHPBar.m_Sprite.stop();
			m_elemHPBar.m_Sprite.setY( m_elemHPBar.m_nY + nHeight );
		}
		
		m_nHP = MAX_HP;
		m_nHPOld = MAX_HP;
		
		m_lGameOver = 0;
	}
	
	void setHP( int nType )
	{
		// 아케이드 모드가 아니면 HP를 건드리지 않습니다. 
		if( !ActivityMainGame.SELECT_ARCADE )
			return;
		
		// Time.getLastTicks changes once per frame, so several judgments in one frame change HP
		// only once.
		if( HP_TICK_CHECK != Time.getLastTicks() )
		{
			HP_TICK_CHECK = Time.getLastTicks();
		
			int nPlusHP;

			// PERFECT,GREAT,GOOD,MISS
			switch( nType )
			{
				case GameData.IDX_NOTE_MISS:
					nPlusHP = HP_CUT[ActivityMainGame.SELECT_LEVEL];
					break;
				default:
					nPlusHP = HP_ADD[nType]; 					
					break;
			}
			
			// 크레이지 타임 배수에 따라 HP 변화량 증가.
			switch( GameData.getM_nKrazyX() )
			{
				case 1:
					nPlusHP = (int)( nPlusHP * 1.1f );
					break;
				case 2:
					nPlusHP = (int)( nPlusHP * 1.2f );
					break;
				case 3:
					nPlusHP = (int)( nPlusHP * 1.3f );
					break;
			}
			
			// HP is clamped to 0 through 10000.
			m_nHP += nPlusHP;
			if( MAX_HP < m_nHP  ) 
				m_nHP = MAX_HP;
			if( m_nHP < 0 )
				m_nHP = 0;
		}
	}
	
	/**
	 * Redraws the gauge when HP changed. The curtain height is gaugeHeight − HP × gaugeHeight /
	 * 10000; for example, height 200 and HP 7500 give 50. Losses slide the bar down over 500 ms,
	 * while gains snap it. At 0 HP play stops, and the game-over graphic and sound play.
	 */
	void HPProcess()
	{
		// 아케이드 모드가 아니면 HP를 건드리지 않습니다. 
		if( !ActivityMainGame.SELECT_ARCADE )
			return;
		
		if( m_nHPOld != m_nHP )
		{
			if( m_nHP < 0 ) m_nHP = 0;
			int	nHeight = (int)m_elemHPCurtain.m_fHeight;
			int	nCut = m_nHP * nHeight / MAX_HP;
  			
			if( m_nHPOld > m_nHP ) // 암막 내려감.
			{
				m_elemHPCurtain.m_Sprite.setSize( m_elemHPCurtain.m_fWidth, nHeight - nCut );
				
				m_elemHPBar.m_Sprite.stop();
				m_elemHPBar.m_Sprite.moveTo( m_elemHPBar.m_Sprite.getX(), m_elemHPBar.m_nY + (nHeight - nCut), 500 );
			}
			else // 암막 올라감.
			{
				m_elemHPCurtain.m_Sprite.setSize( m_elemHPCurtain.m_fWidth, nHeight - nCut );
				
				m_elemHPBar.m_Sprite.stop();					
				m_elemHPBar.m_Sprite.setY( m_elemHPBar.m_nY + (nHeight - nCut) );
			}
					
			m_nHPOld = m_nHP;
			if( m_nHP <= 0 )
			{
				m_bPause = true;
				m_bReady = false;
				
				if( m_mp != null && m_mp.isPlaying() )
					m_mp.pause();
					
				m_sprBlink.show();
				m_sprBlink.fade( 1, 0, 1000, 0 );

				// 게임 종료 애니메이션
				Sprite		sprGameover = m_ifHPGauge.GetElement( "SPRITE_GAUGE_GAMEOVER" ).m_Sprite;
				sprGameover.show();
				
				float		ws, hs;
				float		xs, ys;
				float		we, he;
				float		xe, ye;
				
				int nRate = 4;
				// The game-over graphic starts at 4.5× size at the centre, shrinks to normal over
				// 1500 ms and fades in over 1200 ms.
				ws = m_ifHPGauge.GetElement( "SPRITE_GAUGE_GAMEOVER" ).m_fWidth * ( nRate * 1.125f );
				hs = m_ifHPGauge.GetElement( "SPRITE_GAUGE_GAMEOVER" ).m_fHeight * ( nRate * 1.125f );
				
				we = m_ifHPGauge.GetElement( "SPRITE_GAUGE_GAMEOVER" ).m_fWidth;
				he = m_ifHPGauge.GetElement( "SPRITE_GAUGE_GAMEOVER" ).m_fHeight;	
				
				// 시작
				xs = RokonActivity.getGameWidth() / 2 - (ws) / 2;
				ys = RokonActivity.getGameHeight() / 2 - (hs) / 2;
				
				// 끝
				xe =  RokonActivity.getGameWidth() / 2 - (we) / 2;
				ye =  RokonActivity.getGameHeight() / 2 - (he) / 2; 
			
				sprGameover.setSize( ws, hs );
				sprGameover.resize( we, he, 1500, 0 );
				sprGameover.setXY(xs, ys );
			
				sprGameover.moveTo( xe, ye, 1500, 0, null );
				sprGameover.fade( 0, 1, 1200, 1 );
				
				try
				{
					// This uses a separate one-shot player so the game-over sound does not disturb
					// m_mp. If the asset cannot be opened, no sound plays.
					MediaPlayer mp = new MediaPlayer();
					AssetFileDescriptor afd = Rokon.getActivity().getAssets().openFd( "sound/game_over.ogg" ); // 오디오 파일 네임
					mp.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
					afd.close();
					// The player is released once the sound has played.
					mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
					{
						public void onCompletion( MediaPlayer mpEnd )
						{
							mpEnd.release();
						}
					} );
					mp.prepare();
					mp.start();
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
				
				// The end event is posted 3 s later, after the game-over animation.
				GameStop( 3000 );
			}
		}
	}
		
	/**
	 * Freezes notes, the judgment text and the gauge, hides the countdown, and schedules
	 * eEH_PLAY_END nTickViewDialog ms from now through m_lGameOver.
	 */
	void GameStop( int nTickViewDialog )
	{
		m_nsNote.AllStop();
		m_sprJudgeText.hide();
		m_elemHPCurtain.m_Sprite.stop();
		m_elemHPBar.m_Sprite.stop();

		m_lGameOver = Time.getTicks() + nTickViewDialog;
		
		EffectGameStartRestore();
	}
}
