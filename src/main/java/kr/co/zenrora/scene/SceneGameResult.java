/*
 * Shows the end-of-song result screen: it slides the menu panels in, counts up the max combo, the
 * four hit-grade percentages and the score, then animates the earned star icons and offers retry
 * or leave buttons. onReady builds the per-play sprites, textures and percentages and stores the
 * play result, and onGameLoop then runs two phases in turn. The m_bReady phase starts an
 * overshooting slide whose retry-button callback, callbackResult, settles everything and switches
 * to the m_bTextReady phase, where one result row is revealed about every 600 ms. Chained
 * animation callbacks keep the circles rotating, the logo flickering and the score pulsing until
 * onEndScene stops them.
 */
package kr.co.zenrora.scene;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;

import com.stickycoding.rokon.Callback;
import com.stickycoding.rokon.Drawable;
import com.stickycoding.rokon.Font;
import com.stickycoding.rokon.Rokon;
import com.stickycoding.rokon.RokonActivity;
import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;
import com.stickycoding.rokon.Texture;
import com.stickycoding.rokon.TextureAtlas;
import com.stickycoding.rokon.TextureManager;
import com.stickycoding.rokon.Time;
import com.stickycoding.rokon.background.FixedBackground;
import com.stickycoding.rokon.device.Vibrator;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.util.DataManager;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.util.KR_Display;
import kr.co.zenrora.util.KR_ScoreNumber;
import kr.co.zenrora.vo.AudioInfo;
import kr.co.zenrora.vo.GameData;
import kr.co.zenrora.vo.KR_ImgFrame;
import kr.co.zenrora.vo.KR_ImgResParser;

public class SceneGameResult extends Scene
{
	/**
	 * Order of the reveal steps in the text phase; m_nCurrentIdx walks these values upward from
	 * -1, one step per interval.
	 */
	private static final int IDX_MAX_COMBO	= 0;
	private static final int IDX_KRAZY		= 1;
	private static final int IDX_GOOD		= 2;
	private static final int IDX_BAD		= 3;
	private static final int IDX_MISS		= 4;
	private static final int IDX_SCORE		= 5;
	private static final int IDX_STAR		= 6;
	private static final int IDX_MAX		= 7;
	/**
	 * Pixel distance that the menu panels, level and title sprites are pushed off their rest
	 * positions in onReady and slid back by.
	 */
	private static final int MOVE_RANGE		= 175;
	// 레이어 컨테이너
	private static int[] m_nLayerCont	= 
	{
		50,
		5,
		4,
		4,
		4,
		4,
		10,
		13,
	};
	
	private KR_Display				m_dp;
	private KR_ImgResParser			m_ipResult;
	private KR_ImgResParser			m_ipLogoEffect;
	private KR_ImgFrame				m_ifCircleIn;
	private KR_ImgFrame				m_ifCircleOut;
	private KR_ImgFrame				m_ifBgPanel;
	private KR_ImgFrame				m_ifBgGoal;
	private KR_ImgFrame[]			m_ifGoalIconStar;
	private KR_ScoreNumber			m_scoreNumber;
	private KR_ImgFrame				m_ifListLine;
	private KR_ImgFrame 			m_ifText;
	private KR_ImgFrame				m_ifLogo;
	private KR_ImgFrame				m_ifLogoEffect;
	private KR_ImgFrame				m_ifBgMenu;
	private KR_ImgFrame             m_ifRetryClick;
	private KR_ImgFrame             m_ifPlaymoreClick;
	/**
	 * Full-screen sprite that onReady tints black and parks just right of the screen; moving it to
	 * x = 0 blacks out the screen while the retry load starts.
	 */
	private Sprite					m_spCover;
	private Sprite					m_spTitle;
	private Sprite					m_spMessage;
	private Sprite					m_spLevel;
	private Sprite					m_spSongCover;
	private KR_ImgFrame				m_ifSongNameCover;
	private Font					m_BasicFont;
	private DataManager				m_Dm;
	private AudioInfo				m_ai;
	private TextureAtlas			m_taCover = null;
	private TextureAtlas			m_taBackGround = null;
	private String					m_strMessage = "★ Welcome to krazy Rain!!"; 
	/**
	 * The two phase flags: m_bReady means the slide-in has not started yet, and m_bTextReady means
	 * the rows are counting and touches are accepted; both false means idle.
	 */
	private boolean					m_bReady;
	private boolean					m_bTextReady;
	private long					m_lReadyTime;
	private long					m_lTextTime;
	/**
	 * m_nCurrentIdx is the current reveal step compared against the IDX_ constants; m_nCurrentNum
	 * is the running count that step displays, reset to 0 on each step.
	 */
	private int						m_nCurrentIdx;
	private int						m_nCurrentNum;
	private DataSaveFile			m_dsf;
	/**
	 * Best score stored before this play's result is saved, so the screen shows the previous
	 * record.
	 */
	private int						m_nHighScore;
	/**
	 * Number of star icons to animate, as returned by setAudioResult; effectImage stops chaining
	 * once its index reaches this.
	 */
	private int 					m_nGoalCont;
    private int 					m_nKrazyPercent; 		
    private int 					m_nGoodPercent;
    private int 					m_nBadPercent;
    private int 					m_nMissPercent;
    /**
     * Looping result music; null whenever it is stopped, so BGMResult_Play knows to build a new
     * player.
     */
    MediaPlayer						m_mpBGM;
	
	public SceneGameResult() 
	{
		// Eight layers, each with the capacity at the same index in m_nLayerCont.
		super(8, m_nLayerCont);
		Texture texLogoEffect = new Texture("result_effect/logo_effect01.png");
		Texture texBG = new Texture("result/result_bg.png");
		m_taBackGround = new TextureAtlas();
		m_taBackGround.insert(texBG);
		m_taBackGround.insert(texLogoEffect);
		m_taBackGround.complete();
		// The background texture goes into the same atlas as the logo effect, and the atlas is
		// completed before being used as the fixed background.
		setBackground(new FixedBackground(texBG));
		m_dp = new KR_Display(this, "result_number");
		m_ipResult = new KR_ImgResParser("result");
		m_ipLogoEffect = new KR_ImgResParser("result_effect");
		m_ifCircleIn = m_ipResult.GetFrame("FRAME_CIRCLE_IN", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		m_ifCircleIn.GetElement("SPRITE_CIRCLE_IN").m_Sprite.setAlpha(0.5f);
		m_ifCircleIn.SceneAddElement(this, 0, 0);
		m_ifCircleOut = m_ipResult.GetFrame("FRAME_CIRCLE_OUT", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		m_ifCircleOut.SceneAddElement(this, 0, 0);
		m_ifBgPanel = m_ipResult.GetFrame("FRAME_BG_PANEL", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		m_ifBgPanel.SceneAddElement(this, 0, 0);
		m_ifBgGoal = m_ipResult.GetFrame("FRAME_BG_GOAL", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		m_ifBgGoal.SceneAddAll(this, 0);
		m_scoreNumber = new KR_ScoreNumber(this, 0, 0f, m_ifBgGoal.GetElement(0).m_nY + 40);
		m_ifListLine = m_ipResult.GetFrame("FRAME_LIST_LINE", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		m_ifListLine.SceneAddAll(this, 0);
		for(int i = 0; i < m_ifListLine.GetElementCount(); i++)
			m_ifListLine.GetElement(i).m_Sprite.setAlpha(0.5f);
		m_ifText = m_ipResult.GetFrame("FRAME_TEXT", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		m_ifText.SceneAddAll(this, 0);
		// Result row labels start hidden; onGameLoop shows them one at a time.
		m_ifText.Hide();
		m_ifLogo = m_ipResult.GetFrame("FRAME_LOGO", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		m_ifLogo.SceneAddAll(this, 0);
		m_ifLogoEffect = m_ipLogoEffect.GetFrame("FRAME_LOGO_EFFECT", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		// Only logo effect element 0 starts visible; callbackLogoEffect then picks which one shows
		// each round.
		m_ifLogoEffect.GetElement(1).m_Sprite.setAlpha(0.f);
		m_ifLogoEffect.GetElement(2).m_Sprite.setAlpha(0.f);
		m_ifLogoEffect.SceneAddAll(this, 0);
		// Starts the self-repeating logo flicker for the lifetime of this scene.
		this.callbackLogoEffect();
		m_ifBgMenu = m_ipResult.GetFrame("FRAME_BG_MENU", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		m_ifBgMenu.SceneAddAll(this, 0);   
		m_ifRetryClick = m_ipResult.GetFrame("FRAME_BUTTON_RETRY_CLICK", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		m_ifRetryClick.SceneAddAll(this, 0);
		// Pressed-state overlays for the two buttons, shown on touch down and hidden on touch up.
		m_ifRetryClick.Hide();
		m_ifPlaymoreClick = m_ipResult.GetFrame("FRAME_BUTTON_PLAYMORE_CLICK", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		m_ifPlaymoreClick.SceneAddAll(this, 0);
		m_ifPlaymoreClick.Hide();
		m_Dm = new DataManager((ActivityMainGame)Rokon.getActivity());
		Typeface typeFace = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		m_BasicFont = new Font(typeFace);
		m_BasicFont.paint.setAntiAlias(true);
		m_ifGoalIconStar = new KR_ImgFrame[5];
		for(int i = 0; i < m_ifGoalIconStar.length; i++){
			// Five star frames start left of the screen by the goal background's width;
			// effectImage later places each one over its goal slot.
			m_ifGoalIconStar[i] = m_ipResult.GetFrame("FRAME_GOAL_ICON_STAR", -(int)m_ifBgGoal.GetElement(0).m_fWidth, GameData.getM_nGameCenterY());
			m_ifGoalIconStar[i].SceneAddElement(this, 0, 0);
			m_ifGoalIconStar[i].GetElement(0).m_Sprite.setName("STARICON");
		}
		// Created once and reused; onReady recolours it and adds it to layer 7 on each showing.
		m_spCover = new Sprite(0.f, 0.f, RokonActivity.getGameWidth(), RokonActivity.getGameHeight());
	}
	
	@Override
	public void onGameLoop()
	{
		// Nothing happens until one second after onReady stamped m_lReadyTime; in the text phase
		// this check has long passed.
		long lCurTime = Time.getTicks();
		float fTime = (lCurTime - m_lReadyTime) / 1000.0f;
		if(fTime < 1.f)
			return;
		if(m_bReady)
		{
			// Each piece moves 20 px past its rest position over 700 ms; callbackResult later
			// pulls them back the 20 px.
			int nMoveTime = 700;
			int nMoveOver = 20;
			// When the top panel arrives, its callback starts the inner circle's endless clockwise
			// rotation.
			m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_Sprite.moveTo(
				m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nX,
				m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nY - nMoveOver, 
				nMoveTime, 5,
				new Callback("callbackRotateClock", m_ifCircleIn));
			// When the bottom panel arrives, the outer circle starts its endless anticlockwise
			// rotation.
			m_ifBgMenu.GetElement("SPRITE_BG_BOTTOM").m_Sprite.moveTo(
				m_ifBgMenu.GetElement("SPRITE_BG_BOTTOM").m_nX, 
				m_ifBgMenu.GetElement("SPRITE_BG_BOTTOM").m_nY + nMoveOver, 
				nMoveTime, 5,
				new Callback("callbackRotateAntiClock", m_ifCircleOut));
			// The retry button's arrival is what ends the slide phase: callbackResult settles the
			// layout and enables the text phase.
			m_ifBgMenu.GetElement("SPRITE_BUTTON_RETRY").m_Sprite.moveTo(
				m_ifBgMenu.GetElement("SPRITE_BUTTON_RETRY").m_nX, 
				m_ifBgMenu.GetElement("SPRITE_BUTTON_RETRY").m_nY + nMoveOver, 
				nMoveTime, 5,
				new Callback("callbackResult", m_dp));
			m_ifBgMenu.GetElement("SPRITE_BUTTON_PLAYMORE").m_Sprite.moveTo(
				m_ifBgMenu.GetElement("SPRITE_BUTTON_PLAYMORE").m_nX, 
				m_ifBgMenu.GetElement("SPRITE_BUTTON_PLAYMORE").m_nY + nMoveOver, 
				nMoveTime, 5);
			m_ifSongNameCover.GetElement("SPRITE_SONG_NAME_COVER").m_Sprite.moveTo(
					m_ifSongNameCover.GetElement("SPRITE_SONG_NAME_COVER").m_nX, 
					m_ifSongNameCover.GetElement("SPRITE_SONG_NAME_COVER").m_nY - nMoveOver, 
					nMoveTime, 5);
			m_spSongCover.moveTo(
				m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nX + 19, 
				(m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nY + 21) - nMoveOver, 
				nMoveTime, 5);
			// The level sprite was placed MOVE_RANGE above rest, so it moves down that far plus
			// the overshoot; the title does the reverse.
			m_spLevel.moveTo(
				m_spLevel.getX(),  
				m_spLevel.getY() + MOVE_RANGE + nMoveOver , 
				nMoveTime, 5);
			m_spTitle.moveTo(
				m_spTitle.getX(), 
				m_spTitle.getY() - MOVE_RANGE - nMoveOver , 
				nMoveTime, 5);
			// Cleared so the slide is started only once per showing.
			m_bReady = false;
		}
		else if(m_bTextReady)
		{
			// Elapsed time in 300 ms units, truncated; nTime > 1 needs at least 600 ms, so a new
			// step begins roughly every 600 ms.
			fTime = (lCurTime - m_lTextTime) / 300.f;
			int nTime = (int) fTime;
			if(nTime > 1)
			{
				// The first advance takes the index from -1 to IDX_MAX_COMBO (0).
				m_nCurrentIdx++;
				m_lTextTime = Time.getTicks();
				m_nCurrentNum = 0;
				// The outer circle alternates fading out and in on each step, and keeps doing so
				// after the last step because the index keeps rising.
				if(m_nCurrentIdx % 2 == 0)
					m_ifCircleOut.GetElement(0).m_Sprite.fade(1.0f, 0.3f, 900, 1);
				else
					m_ifCircleOut.GetElement(0).m_Sprite.fade(0.3f, 1.0f, 900, 1);
				// Each new step shows its own label and writes the exact final value of the
				// previous row, since the per-frame count may have stopped short of it when time
				// ran out.
				if(m_nCurrentIdx == IDX_MAX_COMBO)
					m_ifText.GetElement("SPRITE_TEXT_MAXCOMBO").m_Sprite.show();
				else if(m_nCurrentIdx ==  IDX_KRAZY)
				{
					m_ifText.GetElement("SPRITE_TEXT_KRAZY").m_Sprite.show();
					// Final max combo, written with the same position, fourth argument and frame
					// as the counting call for that row below.
					m_dp.displayNumber(GameData.getM_nGameCenterX() + 140, 
							m_ifText.GetElement("SPRITE_TEXT_MAXCOMBO").m_nY - (m_ifText.GetElement("SPRITE_TEXT_MAXCOMBO").m_fHeight / 2.f), 
							GameData.getM_nMaxCombo(), 1, "FRAME_MAX_COMBO_NUMBER", true, 2);
				}
				else if(m_nCurrentIdx == IDX_GOOD)
				{
					m_ifText.GetElement("SPRITE_TEXT_GOOD").m_Sprite.show();
					m_dp.displayNumber(GameData.getM_nGameCenterX() + 120, 
							m_ifText.GetElement("SPRITE_TEXT_KRAZY").m_nY, m_nKrazyPercent, 2, "FRAME_KRAZY_NUMBER", true, 2);
				}
				else if(m_nCurrentIdx == IDX_BAD)
				{
					m_ifText.GetElement("SPRITE_TEXT_BAD").m_Sprite.show();
					m_dp.displayNumber(GameData.getM_nGameCenterX() + 120, 
							m_ifText.GetElement("SPRITE_TEXT_GOOD").m_nY, m_nGoodPercent, 3, "FRAME_KRAZY_NUMBER", true, 2);
				}
				else if(m_nCurrentIdx == IDX_MISS)
				{
					m_ifText.GetElement("SPRITE_TEXT_MISS").m_Sprite.show();
					m_dp.displayNumber(GameData.getM_nGameCenterX() + 120, 
							m_ifText.GetElement("SPRITE_TEXT_BAD").m_nY, m_nBadPercent, 4, "FRAME_KRAZY_NUMBER", true, 2);
				}
				else if(m_nCurrentIdx == IDX_SCORE)
				{
					// The score row has no label; this step only finalizes the miss percentage.
					m_dp.displayNumber(GameData.getM_nGameCenterX() + 120, 
							m_ifText.GetElement("SPRITE_TEXT_MISS").m_nY, m_nMissPercent, 5, "FRAME_KRAZY_NUMBER", true, 2);
				}
				else if(m_nCurrentIdx == IDX_STAR)
				{
					// Star step: the score is drawn exactly, then the stars and the score pulse
					// start.
					m_scoreNumber.DrawScore(GameData.getM_nScore());
					if(m_ifGoalIconStar != null)
						this.effectImage(m_ifGoalIconStar, m_ifBgGoal, 0);
					m_scoreNumber.setEffectScore(GameData.getM_nScore());
					this.callbackScoreEffect();
				}
			}
			// Counts up by one per frame; each row redraws only while the count has not passed its
			// target, so for a target of 37 the number stops at 37.
			m_nCurrentNum++;
			if(m_nCurrentIdx == IDX_MAX_COMBO)
			{
				if(GameData.getM_nMaxCombo() >= m_nCurrentNum)
					m_dp.displayNumber(GameData.getM_nGameCenterX() + 140, 
							m_ifText.GetElement("SPRITE_TEXT_MAXCOMBO").m_nY - (m_ifText.GetElement("SPRITE_TEXT_MAXCOMBO").m_fHeight / 2.f), 
							m_nCurrentNum, 1, "FRAME_MAX_COMBO_NUMBER", true, 2);
			}
			else if(m_nCurrentIdx == IDX_KRAZY)
			{
				if(m_nKrazyPercent >= m_nCurrentNum)
					m_dp.displayNumber(GameData.getM_nGameCenterX() + 120, 
						m_ifText.GetElement("SPRITE_TEXT_KRAZY").m_nY, m_nCurrentNum, 2, "FRAME_KRAZY_NUMBER", true, 2);
			}
			else if(m_nCurrentIdx == IDX_GOOD)
			{
				if(m_nGoodPercent >= m_nCurrentNum)
				m_dp.displayNumber(GameData.getM_nGameCenterX() + 120, 
						m_ifText.GetElement("SPRITE_TEXT_GOOD").m_nY, m_nCurrentNum, 3, "FRAME_KRAZY_NUMBER", true, 2);
			}
			else if(m_nCurrentIdx == IDX_BAD)
			{
				if(m_nBadPercent >= m_nCurrentNum)
					m_dp.displayNumber(GameData.getM_nGameCenterX() + 120, 
						m_ifText.GetElement("SPRITE_TEXT_BAD").m_nY, m_nCurrentNum, 4, "FRAME_KRAZY_NUMBER", true, 2);
			}
			else if(m_nCurrentIdx == IDX_MISS)
			{
				if(m_nMissPercent >= m_nCurrentNum)
					m_dp.displayNumber(GameData.getM_nGameCenterX() + 120, 
						m_ifText.GetElement("SPRITE_TEXT_MISS").m_nY, m_nCurrentNum, 5, "FRAME_KRAZY_NUMBER", true, 2);
			}
			else if(m_nCurrentIdx == IDX_SCORE)
			{
				// The score counts in steps of 512 per frame; the m_nCurrentNum > -1 test skips
				// drawing if the int has wrapped negative.
				m_nCurrentNum += 512;
				if(GameData.getM_nScore() >= m_nCurrentNum && m_nCurrentNum > -1)
					m_scoreNumber.DrawScore(m_nCurrentNum);
			}
		}
	}
	
	@Override
	public void onTouchUp(float x, float y,
			MotionEvent event, int pointerCount, int pointerId) 
	{
		// Releasing anywhere clears the pressed-state overlays, but only after the rows are
		// counting.
		if(m_bTextReady){
		    m_ifRetryClick.Hide();
		    m_ifPlaymoreClick.Hide();
		}
	}

	@Override
	public void onTouchUp(Drawable object, float x, float y,
			MotionEvent event, int pointerCount, int pointerId) 
	{
		// Touches are ignored until callbackResult has enabled the text phase.
		if(m_bTextReady)
		{
			ActivityMainGame act = (ActivityMainGame)Rokon.getActivity();
			if(m_dsf.getOptionData().m_byVibration != DataSaveFile.VIBRATION_TYPE_NONE)
				Vibrator.vibrate(100);
			// Per-play sprites and the song name frame are discarded here; onReady creates fresh
			// ones on the next showing.
			m_spMessage.remove();
			m_spMessage = null;
			m_spLevel.remove();
			m_spLevel = null;
			m_spTitle.remove();
			m_spTitle = null;
			m_ifSongNameCover.Release();
			m_dp.Reset();
			BGMResult_Stop();
			// Any release on a drawable ends the screen; only the two button names post an event
			// afterwards.
			if(object.getName().equals("SPRITE_BUTTON_RETRY"))
			{
				// Slides the black cover over the whole screen before the loading event is posted.
				m_spCover.setX(0.f);
				act.PostEventHandler(ActivityMainGame.eEH_SHOW_LOADING_START, null);
			}
			else if(object.getName().equals("SPRITE_BUTTON_PLAYMORE"))
				act.PostEventHandler(ActivityMainGame.eEH_ACTIVITY_END, null);
			// Both flags off, so further touches and the game loop do nothing until the next
			// onReady.
			m_bTextReady = m_bReady = false;
		}
	}
	@Override
	public void onTouchDown(Drawable object, float x, float y,
			MotionEvent event, int pointerCount, int pointerId) {
	    // Like the release, a press only counts once the results are shown.
	    if(!m_bTextReady)
	        return;
	    if(object.getName().equals("SPRITE_BUTTON_RETRY"))
	        m_ifRetryClick.Show();
	    else if(object.getName().equals("SPRITE_BUTTON_PLAYMORE"))
	        m_ifPlaymoreClick.Show();
	}

	@Override
	public void gameInitialize() 
	{
	}

	@Override
	public void onEndScene() 
	{
		// Layers 0 and 6 are kept: they hold the sprites the constructor added and reuses on every
		// showing.
		clearLayer(1);
		clearLayer(2);
		clearLayer(3);
		clearLayer(4);
		clearLayer(5);
		clearLayer(7);
		// The per-play cover atlas built in onReady is dropped.
		TextureManager.removeTextures(m_taCover);
		m_taCover = null;
		m_dp.Reset();
		KR_ImgFrame.KR_Element elemInit;
		// Walks elements until GetElement returns null past the last one, stopping moves,
		// animations, fades and callbacks so no chained callback re-arms after the scene ends.
		for(int i = 0; (elemInit = m_ifBgMenu.GetElement(i)) != null; i++)
		{
			if(elemInit.m_Sprite != null){
				elemInit.m_Sprite.stop();
				elemInit.m_Sprite.stopAnimation();
				elemInit.m_Sprite.stopFade();
				elemInit.m_Sprite.clearCallback();
			}
		}
		for(int i = 0; (elemInit = m_ifText.GetElement(i)) != null; i++)
		{
			if(elemInit.m_Sprite != null)
			{
				elemInit.m_Sprite.stop();
				elemInit.m_Sprite.stopAnimation();
				elemInit.m_Sprite.stopFade();
				elemInit.m_Sprite.clearCallback();
				elemInit.m_Sprite.hide();
			}			
		}
		// Stopping the score sprites' callbacks breaks the repeating callbackScoreEffect loop.
		for(int i = 0; i < m_scoreNumber.m_sprScoreEffect.length; i++)
		{
			m_scoreNumber.m_sprScoreEffect[i].stop();
			m_scoreNumber.m_sprScoreEffect[i].stopAnimation();
			m_scoreNumber.m_sprScoreEffect[i].stopFade();
			m_scoreNumber.m_sprScoreEffect[i].clearCallback();
		}
		// Stopping these callbacks breaks the callbackLogoEffect loop.
		for(int i = 0; i < m_ifLogoEffect.GetElementCount(); i++)
		{
			m_ifLogoEffect.GetElement(i).m_Sprite.stop();
			m_ifLogoEffect.GetElement(i).m_Sprite.stopAnimation();
			m_ifLogoEffect.GetElement(i).m_Sprite.stopFade();
			m_ifLogoEffect.GetElement(i).m_Sprite.clearCallback();
		}
		// Stopping the stars' callbacks ends any unfinished effectImage chain.
		for(int i = 0; i < m_ifGoalIconStar.length; i++)
			for(int j = 0; j < m_ifGoalIconStar[i].GetElementCount(); j++)
			{
				m_ifGoalIconStar[i].GetElement(j).m_Sprite.stop();
				m_ifGoalIconStar[i].GetElement(j).m_Sprite.stopAnimation();
				m_ifGoalIconStar[i].GetElement(j).m_Sprite.stopFade();
				m_ifGoalIconStar[i].GetElement(j).m_Sprite.clearCallback();
			}
	}

	@Override
	public void resetData() 
	{
		m_dp.Reset();
		// Flags the background atlas as unloaded; nothing else is touched.
		if(m_taBackGround != null)
			m_taBackGround.setUnloaded();
	}

	@Override
	public void onReady() 
	{
	    ActivityMainGame am = ((ActivityMainGame)Rokon.getActivity());
	    // The result screen is forced to portrait.
	    am.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		m_bReady = false;
		clearLayer(1);
		clearLayer(2);
		clearLayer(3);
		clearLayer(4);
		clearLayer(5);
		clearLayer(7);
		m_ifText.GetElement("SPRITE_TEXT_MAXCOMBO").m_Sprite.hide();
		m_ifText.GetElement("SPRITE_TEXT_KRAZY").m_Sprite.hide();
		m_ifText.GetElement("SPRITE_TEXT_GOOD").m_Sprite.hide();
		m_ifText.GetElement("SPRITE_TEXT_BAD").m_Sprite.hide();
		m_ifText.GetElement("SPRITE_TEXT_MISS").m_Sprite.hide();
		// Level text is the difficulty letter E, N or H spelled out, plus the button count when it
		// is 3 or 5, giving "NORMAL 5" for example.
		String strLevel = null;
		if(GameData.getM_cDifficulty() == 'E')
			strLevel = "EASY";
		else if(GameData.getM_cDifficulty() == 'N')
			strLevel = "NORMAL";
		else if(GameData.getM_cDifficulty() == 'H')
			strLevel = "HARD";
		if(GameData.getM_nBtnCount() == 3)
			strLevel += " 3";
		else if(GameData.getM_nBtnCount() == 5)
			strLevel += " 5";
		m_ai = m_Dm.getAudioInfo(GameData.getM_nAudioIDX());
		// White 15 px for the message and 20 px for the level, then yellow 25 px for the song
		// name; each texture takes the paint settings current when it is created.
		m_BasicFont.paint.setARGB(255, 255, 255, 255);
		m_BasicFont.setFontSize(15.f);
		Texture texMessage = m_BasicFont.createTexture(m_strMessage);
		m_BasicFont.setFontSize(20.f);
		Texture texLevel = m_BasicFont.createTexture(strLevel);
		m_BasicFont.paint.setARGB(255, 0xFF, 0xE2, 0x6F);
		m_BasicFont.setFontSize(25.f);
		Texture texAudioName = m_BasicFont.createTexture(m_ai.m_strAudioName);
		// Pushes each menu piece MOVE_RANGE away from rest (buttons and bottom panel up, top panel
		// down) so onGameLoop can slide them in.
		m_ifBgMenu.GetElement("SPRITE_BUTTON_RETRY").m_Sprite.setY(m_ifBgMenu.GetElement("SPRITE_BUTTON_RETRY").m_nY - MOVE_RANGE);
		m_ifBgMenu.GetElement("SPRITE_BUTTON_PLAYMORE").m_Sprite.setY(m_ifBgMenu.GetElement("SPRITE_BUTTON_PLAYMORE").m_nY - MOVE_RANGE);
		m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_Sprite.setY(m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nY + MOVE_RANGE);
		m_ifBgMenu.GetElement("SPRITE_BG_BOTTOM").m_Sprite.setY(m_ifBgMenu.GetElement("SPRITE_BG_BOTTOM").m_nY - MOVE_RANGE);
		String strImgAlbum;
		DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
		// Album art comes from the KrazyRain folder on external storage or from the app's private
		// directory named after the audio file, depending on the SD option.
		if (od.m_bUseSD) {
			strImgAlbum = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
					+ "KrazyRain" + "/" + m_ai.m_strFileName + "/" + m_ai.m_strFileName
					+ ".png";
		} else {
			File targetDir = Rokon.getActivity().getDir(m_ai.m_strFileName,
					Context.MODE_PRIVATE);
			strImgAlbum = targetDir.getPath() + "/" + m_ai.m_strFileName
					+ ".png";
		}		
		// Any atlas from the previous showing is flagged unloaded before a new one replaces it.
		if(m_taCover != null)
			m_taCover.setUnloaded();
		Texture texCover;
		texCover = new Texture(true, strImgAlbum);
		m_taCover = new TextureAtlas(4, 512, 128);
		m_taCover.setUnloaded();
		// The cover texture joins the atlas only if the image file exists; otherwise the cover
		// sprite gets no texture.
		if(texCover.getIsFile())
			m_taCover.insert(texCover);
		m_taCover.insert(texMessage);
		m_taCover.insert(texLevel);
		m_taCover.insert(texAudioName);
		m_taCover.complete();
		
		// Starts MOVE_RANGE below its rest spot in the top panel, matching the panel's offset.
		m_spSongCover = new Sprite(m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nX + 19, (m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nY + 22) + MOVE_RANGE, 80, 80);
		if(texCover.getIsFile())
			m_spSongCover.setTexture(texCover);
		add(7, m_spSongCover);
		
		m_ifSongNameCover = m_ipResult.GetFrame("FRAME_SONG_NAME_COVER", GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		m_ifSongNameCover.GetElement("SPRITE_SONG_NAME_COVER").m_Sprite.setY(m_ifSongNameCover.GetElement("SPRITE_SONG_NAME_COVER").m_nY + MOVE_RANGE);
		m_ifSongNameCover.GetElement("SPRITE_SONG_NAME_COVER").m_Sprite.setAlpha(0.5f);
		m_ifSongNameCover.SceneAddAll(this, 7);
		
		// Each grade's share of all judged notes, rounded; if every count is zero, each division
		// is NaN, Math.round gives 0, and the loop below raises Krazy to 100.
		int nTotalNote = GameData.getM_nKrazyCount() + GameData.getM_nGoodCount() + GameData.getM_nBadCount() + GameData.getM_nMissCount();
		m_nKrazyPercent = Math.round(GameData.getM_nKrazyCount() * 100.f / nTotalNote); 		
		m_nGoodPercent = Math.round(GameData.getM_nGoodCount() * 100.f / nTotalNote);
		m_nBadPercent = Math.round(GameData.getM_nBadCount() * 100.f / nTotalNote);
		m_nMissPercent = Math.round(GameData.getM_nMissCount() * 100.f / nTotalNote);
		// 반올림 오차를 보정해 합계를 100으로 맞춤
		int nTotalPercent = m_nKrazyPercent + m_nGoodPercent + m_nBadPercent + m_nMissPercent;
		// Rounding can leave the sum off by a few points; each pass moves one point on the first
		// grade that can take it, Krazy first. Counts 1,1,1,0 give 33+33+33+0 = 99, so Krazy
		// becomes 34; counts 1,1,1,3 give 17+17+17+50 = 101, so Krazy becomes 16.
		while(nTotalPercent != 100)
		{
			if(nTotalPercent > 100)
			{
				if(m_nKrazyPercent > 0)
					m_nKrazyPercent--;
				else if(m_nGoodPercent > 0)
					m_nGoodPercent--;
				else if(m_nBadPercent > 0)
					m_nBadPercent--;
				else
					m_nMissPercent--;
			}
			else
			{
				if(m_nKrazyPercent < 100)
					m_nKrazyPercent++;
				else if(m_nGoodPercent < 100)
					m_nGoodPercent++;
				else if(m_nBadPercent < 100)
					m_nBadPercent++;
				else
					m_nMissPercent++;
			}
			nTotalPercent = m_nKrazyPercent + m_nGoodPercent + m_nBadPercent + m_nMissPercent;
		}
		// Message is centred 280 px below screen centre and starts invisible; callbackResult fades
		// it in.
		m_spMessage = new Sprite(GameData.getM_nGameCenterX() - texMessage.getWidth() / 2, GameData.getM_nGameCenterY() + 230 + 50, texMessage.getWidth(), texMessage.getHeight());
		m_spMessage.setTexture(texMessage);
		m_spMessage.setAlpha(0.f);
		add(7, m_spMessage);
		// Level and title also start MOVE_RANGE off rest, on the opposite sides to their slide
		// directions in onGameLoop.
		m_spLevel = new Sprite(GameData.getM_nGameCenterX() + 137 - texLevel.getWidth() / 2, m_ifBgMenu.GetElement("SPRITE_BG_BOTTOM").m_nY + 16 - MOVE_RANGE, texLevel.getWidth(), texLevel.getHeight());
		m_spLevel.setTexture(texLevel);
		add(7, m_spLevel);
		m_spTitle = new Sprite(GameData.getM_nGameCenterX() + 60 - texAudioName.getWidth() / 2, m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nY + 37 + MOVE_RANGE, texAudioName.getWidth(), texAudioName.getHeight());
		m_spTitle.setTexture(texAudioName);
		add(7, m_spTitle);
		m_dsf = DataSaveFile.getInstance();
		DataSaveFile.GameProperties gp = DataSaveFile.getInstance().getGameProperties();
		DataSaveFile.eBUTTON_TYPE[] btn = DataSaveFile.eBUTTON_TYPE.values();
		DataSaveFile.eLEVEL_TYPE[] lvl = DataSaveFile.eLEVEL_TYPE.values();
		// The old high score is read before setAudioResult saves this play, so the display shows
		// the previous best; with no stored result it is 0.
		if(m_dsf.getAudioResult(m_ai.m_nAudioIDX) == null)
			m_nHighScore = 0;
		else
			m_nHighScore = m_dsf.getAudioResult(m_ai.m_nAudioIDX).m_nHighScore[gp.m_nButtonType][gp.m_nLevelType];
		// Saves this play's score, combo and grade counts under the current button and level type,
		// and keeps the returned count as the number of stars to animate.
		m_nGoalCont = m_dsf.setAudioResult(m_ai.m_nAudioIDX, btn[gp.m_nButtonType], lvl[gp.m_nLevelType],
				GameData.getM_nScore(), GameData.getM_nMaxCombo(),
				GameData.getM_nKrazyCount(), GameData.getM_nGoodCount(), GameData.getM_nBadCount(), GameData.getM_nMissCount(), GameData.getM_nKrazyModeCount());
		// Star icons are stopped and made invisible so the star step can reveal them afresh.
		for(int i = 0; i < m_ifGoalIconStar.length; i++){
			m_ifGoalIconStar[i].GetElement(0).m_Sprite.stop();
			m_ifGoalIconStar[i].GetElement(0).m_Sprite.stopFade();
			m_ifGoalIconStar[i].GetElement(0).m_Sprite.clearCallback();
			m_ifGoalIconStar[i].GetElement(0).m_Sprite.stopAnimation();
			m_ifGoalIconStar[i].GetElement(0).m_Sprite.setAlpha(0.f);
		}
		// Score shows 0 and its pulse sprites are hidden until the star step.
		m_scoreNumber.DrawScore(0);
		int nLen = m_scoreNumber.m_sprScoreEffect.length;
		for(int i = 0; i < nLen; i++)
		{
			m_scoreNumber.m_sprScoreEffect[i].setAlpha(0.f);
			m_scoreNumber.m_sprScoreEffect[i].setTextureTile(0);
			m_scoreNumber.m_sprScoreEffect[i].hide();
		}
		// Starts the one-second wait and the slide phase; m_nCurrentIdx = -1 makes the first text
		// step land on IDX_MAX_COMBO.
		m_lReadyTime = Time.getTicks();
		m_bReady = true;
		m_bTextReady = false;
        m_ifRetryClick.Hide();
        m_ifPlaymoreClick.Hide();
		BGMResult_Play();
		m_nCurrentIdx = -1;
		m_spCover.setRGB(0.f, 0.f, 0.f);
		// Cover sits just right of the screen, out of view, until retry moves it to x = 0.
		m_spCover.setX(RokonActivity.getGameWidth());
		add(7, m_spCover);
	}

	@Override
	public void SceneRelease() 
	{
	}
	@Override
	public void onPause() 
	{
		// Music is released on pause and rebuilt from the asset on resume.
		BGMResult_Stop();

	}
	@Override
	public void onResume() 
	{
		BGMResult_Play();
	}

	// 이미지 이펙트 (star)
	public void effectImage(KR_ImgFrame[] img, KR_ImgFrame bgImg,  int nPos)
	{
		// Animates star nPos and, through its move callback, each following star up to m_nGoalCont
		// - 1. The star starts three times its size, centred on goal slot nPos, then shrinks back
		// into the slot over 300 ms while fading from 0.3 to 1: with w = 40 it starts 120 wide at
		// s_X - 40.
		if(nPos > -1 && m_nGoalCont > nPos){
			int nTime = 300;
			float fScale = 3.f;
			float w = img[nPos].GetElement(0).m_fWidth;
			float h = img[nPos].GetElement(0).m_fHeight;
			float bgX = bgImg.GetElement(nPos).m_nX;
			float s_X = bgX + (bgImg.GetElement(nPos).m_fWidth - w) / 2.f;
			float bgY = bgImg.GetElement(nPos).m_nY;
			float s_Y = bgY + (bgImg.GetElement(nPos).m_fHeight - h) / 2.f;
			float e_X = s_X - (((w * fScale) - w) / 2.f);
			float e_Y = s_Y - (((h * fScale) - h) / 2.f);
			img[nPos].GetElement(0).m_Sprite.setSize(w * fScale, h * fScale);
			img[nPos].GetElement(0).m_Sprite.setXY(e_X, e_Y);
			img[nPos].GetElement(0).m_Sprite.resize(w, h, nTime, 2);
			img[nPos].GetElement(0).m_Sprite.moveTo(s_X, s_Y, nTime, 2,
					new Callback("callbackEffect", nPos));
			img[nPos].GetElement(0).m_Sprite.fade(0.3f, 1.0f, nTime, 2);
		}
	}
	/**
	 * Resets to 0 degrees and turns a full circle over 10 s, then re-arms itself, so the rotation
	 * never ends on its own.
	 */
	public void callbackRotateClock(KR_ImgFrame frame)
	{
		frame.GetElement(0).m_Sprite.setRotation(0.0f);
		frame.GetElement(0).m_Sprite.rotateTo(360.f, 1, 10000, 0,
				new Callback("callbackRotateClock", frame));
	}
	public void callbackRotateAntiClock(KR_ImgFrame frame)
	{
		frame.GetElement(0).m_Sprite.setRotation(0.0f);
		frame.GetElement(0).m_Sprite.rotateTo(-360.f, 2, 10000, 0,
				new Callback("callbackRotateAntiClock", frame));
	}
	/**
	 * Runs when the retry button ends its overshoot: moves every piece the last 20 px back to rest
	 * over 350 ms, fades in the message, shows the stored high score, makes the buttons touchable
	 * and starts the text phase with the step index back at -1.
	 */
	public void callbackResult(KR_Display dp)
	{
		int nMoveTime = 350;
		m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_Sprite.moveTo(
				m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nX, 
				m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nY, 
				nMoveTime, 5);
		m_ifBgMenu.GetElement("SPRITE_BG_BOTTOM").m_Sprite.moveTo(
				m_ifBgMenu.GetElement("SPRITE_BG_BOTTOM").m_nX, 
				m_ifBgMenu.GetElement("SPRITE_BG_BOTTOM").m_nY, 
				nMoveTime, 5);
		m_ifBgMenu.GetElement("SPRITE_BUTTON_RETRY").m_Sprite.moveTo(
				m_ifBgMenu.GetElement("SPRITE_BUTTON_RETRY").m_nX, 
				m_ifBgMenu.GetElement("SPRITE_BUTTON_RETRY").m_nY, 
				nMoveTime, 5);
		m_ifBgMenu.GetElement("SPRITE_BUTTON_PLAYMORE").m_Sprite.moveTo(
				m_ifBgMenu.GetElement("SPRITE_BUTTON_PLAYMORE").m_nX, 
				m_ifBgMenu.GetElement("SPRITE_BUTTON_PLAYMORE").m_nY, 
				nMoveTime, 5);
		m_ifSongNameCover.GetElement("SPRITE_SONG_NAME_COVER").m_Sprite.moveTo(
				m_ifSongNameCover.GetElement("SPRITE_SONG_NAME_COVER").m_nX, 
				m_ifSongNameCover.GetElement("SPRITE_SONG_NAME_COVER").m_nY, 
				nMoveTime, 5);
		m_spSongCover.moveTo(
			m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nX + 19, 
			m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nY + 21, 
			nMoveTime, 5);
		m_spLevel.moveTo(
			m_spLevel.getX(),  
			m_ifBgMenu.GetElement("SPRITE_BG_BOTTOM").m_nY + 16, 
			nMoveTime, 5);
		m_spTitle.moveTo(
			m_spTitle.getX(), 
			m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nY + 37 , 
			nMoveTime, 5);
		m_spMessage.fade(0.f, 1.f, nMoveTime / 2, 5);
		dp.displayNumber(m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nX + m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_fWidth - 30.f,
				m_ifBgMenu.GetElement("SPRITE_BG_TOP").m_nY + 106, m_nHighScore, 7,
				"FRAME_HIGH_SCORE_NO", false, 2);
		m_ifBgMenu.GetElement("SPRITE_BUTTON_RETRY").m_Sprite.setTouchable();
		m_ifBgMenu.GetElement("SPRITE_BUTTON_PLAYMORE").m_Sprite.setTouchable();
		m_bTextReady = true;
		m_lTextTime = Time.getTicks();
		m_nCurrentIdx = -1;
		m_nCurrentNum = 0;
	}
	/**
	 * Advances the star chain to the next slot.
	 */
	public void callbackEffect(int nPos)
	{
		this.effectImage(m_ifGoalIconStar, m_ifBgGoal, ++nPos);
	}
	/**
	 * Pulses the score digits from the first one whose tile is non-zero; if all tiles are 0
	 * nothing animates. Each digit grows 1.5x about its centre over 500 ms while fading 0.3 to 1:
	 * with w = 20 it grows to 30 and moves left 5 px. Each completed move calls this method again,
	 * restarting the pulse from base size.
	 */
	public void callbackScoreEffect()
	{
		float fScale = 1.5f;
		int nTime = 500;
		int nLen = m_scoreNumber.m_sprScoreEffect.length;
		// 첫 유효 자리(타일이 0이 아닌 곳)부터 끝까지 효과 적용
		int nStart = 0;
		while(nStart < nLen && m_scoreNumber.m_sprScoreEffect[nStart].getTextureTile() == 0)
			nStart++;
		for(int i = nStart; i < nLen; i++)
		{
			float w = this.m_scoreNumber.getScoreWidth(i);
			float h = this.m_scoreNumber.getScoreHeight(i);
			float sX = this.m_scoreNumber.getScoreX(i);
			float sY = this.m_scoreNumber.getScoreY(i);
			float eX = sX - (((w * fScale) - w) / 2.f);
			float eY = sY - (((h * fScale) - h) / 2.f);
			m_scoreNumber.m_sprScoreEffect[i].setSize(w, h);
			m_scoreNumber.m_sprScoreEffect[i].setXY(sX, sY);
			
			m_scoreNumber.m_sprScoreEffect[i].resize(w * fScale, h * fScale, nTime, 5);
			m_scoreNumber.m_sprScoreEffect[i].moveTo(eX, eY, nTime, 5, 
					new Callback("callbackScoreEffect"));
			m_scoreNumber.m_sprScoreEffect[i].fade(0.3f, 1.0f, nTime, 5);
		}
	}
	/**
	 * Picks one logo effect element, index 0 to 2 via nextInt(10) % 3 (0 slightly more often), for
	 * a 500 to 900 ms round. That element resets to its rest spot at full alpha and slides down by
	 * element 0's height minus 10, also 20 px left if it is index 1; the others fade out over half
	 * the time. Its arrival starts the next round.
	 */
	public void callbackLogoEffect()
	{
		Random rand = new Random();
		int randIdx = rand.nextInt(10) % 3;
		int moveX = 0;
		int time = (rand.nextInt(10) % 5 + 5 ) * 100;
		for(int i = 0; i < m_ifLogoEffect.GetElementCount(); i++)
		{
			if(i == randIdx){
				if(randIdx == 1)
					moveX = 20;
				m_ifLogoEffect.GetElement(i).m_Sprite.setAlpha(1.f);
				m_ifLogoEffect.GetElement(i).m_Sprite.setXY(m_ifLogoEffect.GetElement(i).m_nX, m_ifLogoEffect.GetElement(i).m_nY);
				m_ifLogoEffect.GetElement(i).m_Sprite.moveTo(m_ifLogoEffect.GetElement(i).m_nX - moveX, m_ifLogoEffect.GetElement(i).m_nY + m_ifLogoEffect.GetElement(0).m_fHeight - 10, 
						time, 1, new Callback("callbackLogoEffect"));
				continue;
			}
			m_ifLogoEffect.GetElement(i).m_Sprite.fade(m_ifLogoEffect.GetElement(i).m_Sprite.getAlpha(),
					0.f, time / 2, 1);
		}
	}
	void BGMResult_Play()
    {
        DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
        // Only plays when the BGM option is on.
        if(od.m_bBGM)
        {
            AssetFileDescriptor afd = null;
            try 
            {
                if(m_mpBGM != null) 
                {
                    // An already playing player is left alone, so onResume during play does not
                    // restart the track.
                    if(m_mpBGM.isPlaying())
                        return;
                    m_mpBGM.reset();
                    m_mpBGM.release();
                    m_mpBGM = null;
                }
                m_mpBGM = new MediaPlayer();
                afd = Rokon.getActivity().getAssets().openFd("sound/result.ogg");
                m_mpBGM.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Loops until BGMResult_Stop; load or start failures are only printed and leave
                // the screen silent.
                m_mpBGM.setLooping(true);
                m_mpBGM.prepare();
                m_mpBGM.start();
            }
            catch (IllegalArgumentException e) 
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e) 
            {
                e.printStackTrace();
            }
            catch (IOException e) 
            {
                e.printStackTrace();
            }
            // The asset descriptor is closed after the player is set up, whether or not setup
            // succeeded.
            if( afd !=null )
            {
                try 
                {
                    afd.close();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
    }
    public void BGMResult_Stop() 
    {
        // Releasing and nulling forces BGMResult_Play to build a fresh player next time.
        if(m_mpBGM != null) 
        {
            m_mpBGM.reset();
            m_mpBGM.release();
            m_mpBGM = null;
        }
    }
}
