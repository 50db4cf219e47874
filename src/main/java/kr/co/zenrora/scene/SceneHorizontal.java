/*
 * Runs one play session of a horizontal 3- or 5-key rhythm chart. The constructor builds the
 * board, note pool, judgement text, Krazy Time effects and, in arcade mode, an HP gauge.
 * gameInitialize resets per-run state and schedules a countdown: a chain of sprite-move callbacks
 * into callbackCountdown that ends by setting m_bReady. After that, onGameLoop starts the
 * MediaPlayer at the chart's sound start time, moves notes through NoteHorizontal, counts expired
 * notes as misses and updates HP. Touch handlers map screen points to buttons through a
 * colour-coded bitmap and pass each hit to checkJudgment, which scores through GameData and drives
 * the effects.
 */
package kr.co.zenrora.scene;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import com.stickycoding.rokon.Callback;
import com.stickycoding.rokon.Rokon;
import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;
import com.stickycoding.rokon.Texture;
import com.stickycoding.rokon.TextureAtlas;
import com.stickycoding.rokon.Time;
import com.stickycoding.rokon.background.FixedBackground;
import com.stickycoding.rokon.device.Vibrator;

import java.io.IOException;

import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.util.EffectParticle;
import kr.co.zenrora.util.KR_ScoreNumber;
import kr.co.zenrora.vo.GameData;
import kr.co.zenrora.vo.KR_ImgFrame;
import kr.co.zenrora.vo.KR_ImgResParser;
import kr.co.zenrora.vo.NoteHorizontal;

import ndk.Network.KR_AudioFile;
import ndk.NoteReader.ZNoteReader;

public class SceneHorizontal extends Scene {

	/**
	 * One entry per layer, passed to the Scene constructor together with the count of entries (3),
	 * indexed by the LAYER_INDEX_ constants below.
	 */
	final private static int[] LAYER_ARRAY_INFORMATION = { 50, 170, 60 };

	final private byte LAYER_INDEX_BACKGROUND = 0;
	final private byte LAYER_INDEX_NOTE = 1;
	final private byte LAYER_INDEX_OTHER = 2;

	/**
	 * Holds GameData's button count (3 or 5); it picks the board resources, the particle positions
	 * and the touch-test bitmap.
	 */
	private byte KEY_TYPE = 0;

	final private int MAX_HP = 10000;

	// 노트 연주 관련
	private boolean m_bPause; // 일시 정지
	/**
	 * Tick at which onGameLoop posts eEH_PLAY_END; 0 means nothing is pending, and onGameLoop
	 * resets it to 0 once the event has been posted.
	 */
	private long m_lGameOver;
	/**
	 * Tick at which the countdown begins, set 3000 ms ahead by gameInitialize; -1 means already
	 * started or cancelled by endPopup.
	 */
	private long m_lGameStart;

	// 악곡
	public ZNoteReader m_ZNote;
	/**
	 * Tick read once per frame in onGameLoop and reused for the loop time, the Krazy Time checks
	 * and the touch hint.
	 */
	long m_checkTime;
	/**
	 * Seconds since m_ZNote.m_lPlayTick, without the audio sync offset; compared against the
	 * chart's sound start and end times.
	 */
	float m_fLoopTime;
	/**
	 * Seconds since the play tick plus the option's audio sync offset in milliseconds; for example
	 * 2500 ms elapsed with a sync of 50 gives 2.55 s.
	 */
	float m_fPlayTime;

	// 노트 정렬 기준
	public static float GOAL_LINE_POS_Y;

	// 크레이지 타임
	private float m_fKrazyPastTime = 0;
	/**
	 * Tick at which the current Krazy Time began; onGameLoop ends the mode once 10 s have passed
	 * since this tick.
	 */
	private long m_lKrazyStartTime; // 크레이지 타임이 발동 된 시간
	/**
	 * Cool-down gate: setKrazyTime refuses to fire again until the tick passes this value, which
	 * it sets 1500 ms ahead.
	 */
	private long m_lKrazyTimeReady; // 크레이지 타임 발동이 가능한 시간

	/**
	 * Six tiles in one row; tiles 0-2 are used by the left edge sprite and tiles 3-5 by the right
	 * one.
	 */
	private Texture m_texKrazyTimeEdge; // 크레이지 타임을 알리는 테두리 텍스쳐
	private Sprite[] m_sprKrazyTimeEdge = new Sprite[2]; // 크레이지 타임을 알리는
															// 테두리 스프라이트

	// 얹기..
	TextureAtlas m_ta123 = new TextureAtlas(); // 카운트다운
	/**
	 * Holds the single goal-line texture, which has one column and four rows of tiles.
	 */
	TextureAtlas m_taGoalLine;
	TextureAtlas m_taBackground;

	/**
	 * Set only at the end of the countdown; while false, onGameLoop skips all play logic and
	 * setKrazyTime refuses to run.
	 */
	private boolean m_bReady;
	/**
	 * Created per run by gameInitialize and released by resetData or the next gameInitialize; it
	 * may stay null, and every use checks for that.
	 */
	private MediaPlayer m_mp;

	private EffectParticle m_epTouchEffect;

	Sprite m_sprBackground; // 배경 이미지
	Sprite m_sprJudgeText; // 판정 텍스트 스프라이트
	/**
	 * Flash shown over the goal line on each non-miss judgement; it is parked off-screen at the
	 * game width when a run starts.
	 */
	Sprite m_sprGoalLine = new Sprite(0, 0, 0, 0); // 목표 라인 스프라이트
	Sprite m_spr123 = new Sprite(0, 0, 0, 0); // 카운트다운 표시 스프라이트

	private KR_ImgFrame m_ifBgBasic; // 배경 일러스트
	private KR_ImgFrame m_ifBgFront; // 건반 + 판정선

	/**
	 * Draws score and combo; checkJudgment may show a score larger than GameData's by the slide
	 * bonus.
	 */
	private KR_ScoreNumber m_scoreNumber; // 스코어

	// 카운트 다운 텍스쳐
	final int MAX_START_COUNT_DOWN = 3;

	/**
	 * Indexed by countdown step: step 0 shows text_start_3, step 1 shows text_start_2 and step 2
	 * shows text_start_1.
	 */
	Texture[] m_tex123 = new Texture[MAX_START_COUNT_DOWN]; // 카운트 다운 텍스쳐

	// HP 게이지
	private int m_nHP; // HP 량
	/**
	 * Last HP value HPProcess drew; the gauge is redrawn only when m_nHP differs from it.
	 */
	private int m_nHPOld; // HP 량 변경 체크
	/**
	 * Last frame tick in which setHP applied a change, so at most one HP change is applied per
	 * frame tick.
	 */
	long HP_TICK_CHECK;

	private KR_ImgFrame m_ifHPGauge;

	private KR_ImgFrame.KR_Element m_elemHPCurtain;
	private KR_ImgFrame.KR_Element m_elemHPBar;

	// 노트 조정
	NoteHorizontal m_NotePool = null;

	// 키이펙트
	Sprite[][] m_sprButton = new Sprite[5][2];

	// 크레이지 터치 이펙트
	Texture m_texTouch;
	/**
	 * "Touch" hint sprite that pulses to invite a Krazy Time activation.
	 */
	Sprite m_spTouch = new Sprite(0, 0, 0, 0);
	/**
	 * Tick after which the next touch hint may pulse; each pulse pushes it 5000 ms ahead.
	 */
	private long m_lEffectKrazyTimebutton = 0;
	/**
	 * Toggled on each pulse when shaking is enabled, so the hint alternates between its two tiles.
	 */
	private boolean m_bTouchDescription = false;

	// GoalLine animation
	int[] ANIMATION_GOAL_LINE = { 0, 1, 2, 3, 4 };

	// 눈부심
	private Sprite m_sprBlink;

	// 멀티터치 버튼
	int[] PARTICLE_POS_X = new int[5];
	/**
	 * Count of consecutive judged hits that moved to an adjacent button; each unit adds 10 to the
	 * displayed score only.
	 */
	private int m_nSlideCount = 0;
	/**
	 * Fade time in milliseconds for the pressed-button highlight sprites.
	 */
	final private int BUTTON_FADE = 200;

	// 리소스 파일
	private KR_ImgResParser m_ipBg; // 건반 + 판정선
	private KR_ImgResParser m_ipBgBasic; // 배경 일러스트
	private KR_ImgResParser m_ipStrEffect; // 판정 텍스트 파일들
	private KR_ImgResParser m_ipKrazyTimeEffect;
	private KR_ImgResParser m_ipHPGauge;

	// MUSIC BAR
	Sprite m_sprMusicBar;
	Sprite m_sprMusicRing;
	/**
	 * Left start of the music progress ring, captured from the layout so the ring can be placed
	 * relative to it each frame.
	 */
	float m_fMusicBar_PosX;

	private KR_ImgFrame m_ifCombo;

	private KR_ImgFrame m_ifTextPause;

	private KR_ImgFrame m_ifKrazyTimeGage;
	private KR_ImgFrame m_ifKrazyTimeX;
	/**
	 * One frame per multiplier level, indexed by GameData's Krazy multiplier minus one.
	 */
	private KR_ImgFrame[] m_ifKrazyTime;

	// 멀티터치
	private int m_nTouchBtn = -1;

	// 터치 버튼
	private Bitmap m_BmpCheckButton;

	/**
	 * Only pointer indexes below this bound are tracked in m_byBT, which holds one record per
	 * index.
	 */
	final private int MAX_ACTION_POINTER = 5;
	/**
	 * Per-pointer state, so a finger sliding onto another button can end the long note it was
	 * holding.
	 */
	clsButtonTouch[] m_byBT = new clsButtonTouch[5];

	/**
	 * Loads every texture and layout the session needs, positions button-dependent parts for 3 or
	 * 5 keys, and registers each sprite on its layer. Nothing here starts play; gameInitialize
	 * must run next.
	 */
	public SceneHorizontal() {
		super(LAYER_ARRAY_INFORMATION.length, LAYER_ARRAY_INFORMATION);

		for (int i = 0; i < m_byBT.length; i++) {
			m_byBT[i] = new clsButtonTouch();
		}

		// Atlas with room for the background and the Krazy Time edge texture; complete() must run
		// after both inserts and before the sprites use them.
		m_taBackground = new TextureAtlas(2);

		// 배경 리소스 불러오기
		Texture texBG = new Texture("horizontal_basic/bg.png");
		m_taBackground.insert(texBG);

		// 크레이지 타임
		m_texKrazyTimeEdge = new Texture("horizontal_basic/krazy_effect.png", 6, 1);
		m_taBackground.insert(m_texKrazyTimeEdge);

		m_taBackground.complete();

		// Centres the background in the game area, for example a 1024 wide screen and an 800 wide
		// texture give x = 512 - 400 = 112.
		float x = (Rokon.getActivity().getGameWidth() / 2.0f - texBG.getWidth() / 2);
		float y = (Rokon.getActivity().getGameHeight() / 2.0f - texBG.getHeight() / 2);
		float width = texBG.getWidth();
		float height = texBG.getHeight();

		// 배경 스프라이트 생성
		m_sprBackground = new Sprite(x, y, width, height);
		// 배경 텍스쳐 설정
		setBackground(new FixedBackground(texBG));

		/**************************************************************************/
		// 배경
		m_ipBgBasic = new KR_ImgResParser("horizontal_basic");
		// Frame placed at the game centre; its elements include the play-time bar, the ring and
		// the KT_ON indicators used later.
		m_ifBgBasic = m_ipBgBasic.GetFrame("FRM_FIX", GameData.getM_nGameCenterX(),
				GameData.getM_nGameCenterY());

		// MUSIC BAR
		m_sprMusicBar = m_ifBgBasic.GetElement("PLAY_TIME_BAR").m_Sprite;
		m_sprMusicRing = m_ifBgBasic.GetElement("PLAY_TIME_RING").m_Sprite;
		// Saved once because the ring is moved every frame and must be reset to this start on each
		// new run.
		m_fMusicBar_PosX = m_sprMusicRing.getX();

		// 키 종류
		KEY_TYPE = (byte) GameData.getM_nBtnCount();

		// 키 수에 따른 배경 로드
		switch (KEY_TYPE) {
			// Three keys are spaced 200 px apart around the screen centre, for example at a width
			// of 800 the x positions are 200, 400 and 600.
			case 3:
				// 버튼 위치 설정
				PARTICLE_POS_X[1] = (int) Rokon.getActivity().getGameWidth() / 2;
				PARTICLE_POS_X[0] = (PARTICLE_POS_X[1]) - 200;
				PARTICLE_POS_X[2] = (PARTICLE_POS_X[1]) + 200;

				// Element 0 of this frame is not used as a button; elements 1-3 are the first
				// highlight set and 4-6 the second.
				m_ipBg = new KR_ImgResParser("horizontal_3key", 32, 2048, 2048);
				m_ifBgFront = m_ipBg.GetFrame("FRM_3KEY", GameData.getM_nGameCenterX(),
						GameData.getM_nGameCenterY());

				// Each button gets two highlight sprites, which are faded together when it is
				// pressed.
				for (int i = 0; i < 3; i++) {
					m_sprButton[i][0] = m_ifBgFront.GetElement(i + 1).m_Sprite;
					m_sprButton[i][1] = m_ifBgFront.GetElement((i + 3) + 1).m_Sprite;
				}
				break;
			// Five keys use the offsets -235, -119, 0, +119 and +235 from the centre.
			case 5:
				// 버튼 위치 설정
				PARTICLE_POS_X[2] = (int) Rokon.getActivity().getGameWidth() / 2;
				PARTICLE_POS_X[0] = (PARTICLE_POS_X[2]) - 235;
				PARTICLE_POS_X[1] = (PARTICLE_POS_X[2]) - 119;
				PARTICLE_POS_X[3] = (PARTICLE_POS_X[2]) + 119;
				PARTICLE_POS_X[4] = (PARTICLE_POS_X[2]) + 235;

				// Elements 1-5 and 6-10 are the two highlight sets for the five buttons.
				m_ipBg = new KR_ImgResParser("horizontal_5key", 32, 2048, 2048);
				m_ifBgFront = m_ipBg.GetFrame("FRM_5KEY", GameData.getM_nGameCenterX(),
						GameData.getM_nGameCenterY());

				for (int i = 0; i < 5; i++) {
					m_sprButton[i][0] = m_ifBgFront.GetElement(i + 1).m_Sprite;
					m_sprButton[i][1] = m_ifBgFront.GetElement((i + 5) + 1).m_Sprite;
				}
				break;
		}

		// 판정선 Y 위치 취득
		GOAL_LINE_POS_Y = m_ifBgFront.GetElement("SPR_GOAL_LINE").m_nY
				+ (m_ifBgFront.GetElement("SPR_GOAL_LINE").m_Sprite.getHeight() / 2.0f);

		// 배경 등록
		m_ifBgFront.SceneAddAll(this, LAYER_INDEX_BACKGROUND);
		// The front frame is added first, so within the background layer it comes before the basic
		// illustration frame.
		m_ifBgBasic.SceneAddAll(this, LAYER_INDEX_BACKGROUND);

		// 크레이지 타임
		InitKrazyTimeEdge();

		// 판정 텍스트
		m_ipStrEffect = new KR_ImgResParser("string_effect");

		// Only element 0 of the combo frame is added; its sprite is also handed to KR_ScoreNumber
		// below.
		m_ifCombo = m_ipStrEffect.GetFrame("FRAME_COMBO", GameData.getM_nGameCenterX(), 150);
		m_ifCombo.SceneAddElement(this, LAYER_INDEX_OTHER, 0);

		// 점수
		m_scoreNumber = new KR_ScoreNumber(this, LAYER_INDEX_OTHER, LAYER_INDEX_OTHER, m_ifCombo.GetElement(0).m_Sprite);

		// Sizes the judgement sprite from image 1 of the string effects; setJudgmentEffect later
		// resizes it for each judgement.
		float fJudgeWidth = m_ipStrEffect.getImageInfo(1).m_Texture.getWidth();
		float fJudgeHeight = m_ipStrEffect.getImageInfo(1).m_Texture.getHeight();

		// 판정 텍스트 스프라이트를 생성한다.
		m_sprJudgeText = new Sprite(0, 0, fJudgeWidth, fJudgeHeight);
		// Parks the sprite just left of the screen so it is invisible until the first judgement.
		m_sprJudgeText.setX(-m_sprJudgeText.getWidth());
		m_sprJudgeText.setName("judgetext");
		this.add(LAYER_INDEX_OTHER, m_sprJudgeText);

		// 일시 중지
		m_ifTextPause = m_ipStrEffect.GetFrame("FRAME_PAUSE",
				GameData.getM_nGameCenterX(), 200);

		// Registered now but hidden at once; endPopup shows it.
		m_ifTextPause.SceneAddAll(this, LAYER_INDEX_OTHER); // 장면에 등록
		m_ifTextPause.GetElement(0).m_Sprite.hide();

		// 크레이지 타임
		m_ipKrazyTimeEffect = new KR_ImgResParser("krazytime_effect");

		m_ifKrazyTimeGage = m_ipKrazyTimeEffect.GetFrame("FRAME_KRAZY_TIME_GAGE",
				GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		// Parks the Krazy Time gauge off-screen to the left until setKrazyTime moves its elements
		// into place.
		m_ifKrazyTimeGage.setX(-200);
		m_ifKrazyTimeGage.SceneAddAll(this, LAYER_INDEX_OTHER);

		m_ifKrazyTimeX = m_ipKrazyTimeEffect.GetFrame("FRAME_TEXT_X",
				GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
		// Both elements start transparent; setKrazyTime raises element 1 and setBounceEffect
		// animates element 0.
		m_ifKrazyTimeX.GetElement(0).m_Sprite.setAlpha(0.0f);
		m_ifKrazyTimeX.GetElement(1).m_Sprite.setAlpha(0.0f);
		m_ifKrazyTimeX.SceneAddAll(this, LAYER_INDEX_OTHER);

		// Three multiplier text frames, one per Krazy level.
		m_ifKrazyTime = new KR_ImgFrame[3];

		for (int i = 0; i < m_ifKrazyTime.length; i++) {
			// The frame names use 1 << (i + 1), so i = 0, 1, 2 load FRAME_TEXT_2, FRAME_TEXT_4 and
			// FRAME_TEXT_8.
			m_ifKrazyTime[i] = m_ipKrazyTimeEffect.GetFrame("FRAME_TEXT_" + (1 << (i + 1)),
					GameData.getM_nGameCenterX(), GameData.getM_nGameCenterY());
			m_ifKrazyTime[i].GetElement(0).m_Sprite.setAlpha(0.0f);
			m_ifKrazyTime[i].GetElement(1).m_Sprite.setAlpha(0.0f);
			m_ifKrazyTime[i].SceneAddAll(this, LAYER_INDEX_OTHER);
		}

		// 노트지정 할당
		m_NotePool = new NoteHorizontal(this, LAYER_INDEX_NOTE,
				GameData.getM_nBtnCount(),
				ActivityMainGame.SELECT_NOTE_SPEED,
				ActivityMainGame.SELECT_NOTE_FADE);

		/**************************************************************************/
		// GAMESTART EFFECT
		EffectGameStartInit();

		// 눈부심 스프라이트
		m_sprBlink = new Sprite(0, 0, 0, 0);
		// White and opaque but zero-sized, so nothing shows until setKrazyTime or a game over
		// gives it the screen size.
		m_sprBlink.setRGBA(1.0f, 1.0f, 1.0f, 1.0f);
		this.add(LAYER_INDEX_OTHER, m_sprBlink);

		// 목표 라인
		m_taGoalLine = new TextureAtlas(1);
		// One column and four rows; the sprite height is a quarter of the texture so one row is
		// shown, selected by the Krazy multiplier.
		Texture texGoalLine = new Texture("horizontal_basic/line_goal_krazy.png", 1, 4);
		m_taGoalLine.insert(texGoalLine);
		m_taGoalLine.complete();

		m_sprGoalLine.setTexture(texGoalLine);
		m_sprGoalLine.setWidth(texGoalLine.getWidth());
		m_sprGoalLine.setHeight(texGoalLine.getHeight() / 4);
		m_sprGoalLine.setBlendFunction(ActivityMainGame.BLEND_FUNCTION);

		// 목표 라인 스프라이트 등록
		this.add(LAYER_INDEX_BACKGROUND, m_sprGoalLine);

		// Particle burst played at a button's x on the goal line for good, bad and Krazy
		// judgements.
		m_epTouchEffect = new EffectParticle(this, LAYER_INDEX_OTHER);

		/**************************************************************************/
		// 터치 버튼 불러오기
		try {
			// The touch-test bitmap is a colour map of the button areas, read pixel by pixel in
			// getTouchBtn. A failed asset open only prints the stack trace and leaves the bitmap
			// null.
			switch (KEY_TYPE) {
				case 3:
					m_BmpCheckButton = BitmapFactory.decodeStream(Rokon.getActivity()
							.getAssets()
							.open("textures/horizontal_basic/check_3key.png"),
							new Rect(), null);
					break;
				case 5:
					m_BmpCheckButton = BitmapFactory.decodeStream(Rokon.getActivity()
							.getAssets()
							.open("textures/horizontal_basic/check_5key.png"),
							new Rect(), null);
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		/**************************************************************************/
		if (ActivityMainGame.SELECT_ARCADE) {
			// The HP gauge exists only in arcade mode; the other HP methods check SELECT_ARCADE or
			// a null frame before using it.
			m_ipHPGauge = new KR_ImgResParser("gauge");

			// Placed 160 px right of and 50 px above the game centre.
			m_ifHPGauge = m_ipHPGauge.GetFrame("FRAME_KR_GAUGE",
					GameData.getM_nGameCenterX() + 160, GameData.getM_nGameCenterY() - 50);
			m_elemHPCurtain = m_ifHPGauge.GetElement("SPRITE_GAUGE_CURTAIN");
			m_elemHPBar = m_ifHPGauge.GetElement("SPRITE_GAUGE_BAR");

			m_ifHPGauge.SceneAddAll(this, LAYER_INDEX_OTHER);
		}
		/**************************************************************************/
	}

	@Override
	public void onPause() {
		// Losing focus pauses the game the same way the on-screen pause corner does.
		endPopup(false);
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onGameLoop() {
		// Starts the countdown once its scheduled tick passes. Setting -1 first stops it from
		// being started again.
		if (0 <= m_lGameStart) {
			if (Time.getTicks() > m_lGameStart) {
				m_lGameStart = -1;
				EffectGameStart(-1);
			}
		}

		// Posts the end event once, after the delay set by GameStop.
		if (0 < m_lGameOver) {
			if (Time.getTicks() > m_lGameOver) {
				((ActivityMainGame) Rokon.getActivity()).PostEventHandler(ActivityMainGame.eEH_PLAY_END, null);
				m_lGameOver = 0;
			}
		}

		// 정지 중 여부를 확인한다.
		if ((m_bReady) && (m_bPause == false)) {
			// 곡 재생 체크
			if (m_ZNote.m_lPlayTick == 0) {
				// 플레이 시간 체크
				m_ZNote.m_lPlayTick = Time.getTicks();

				// The touch-hint timer starts at the play tick, so the first hint pulses as soon
				// as the hint conditions hold.
				m_lEffectKrazyTimebutton = m_ZNote.m_lPlayTick;
			}

			// A single tick reading for the frame, so the loop time and the Krazy checks agree.
			m_checkTime = Time.getTicks();

			// 플레이 타임 ( 음악 시작한 시간 - 재생 시간 )
			m_fLoopTime = (float) (m_checkTime - m_ZNote.m_lPlayTick) / 1000;

			// 재생 시작과 종료를 체크한다.
			if (m_ZNote.getM_vSound(false).fPlayTime <= m_fLoopTime
					&& m_ZNote.getM_vSound(true).fPlayTime > m_fLoopTime
					&& KR_AudioFile.m_bReady) {
				if (m_mp != null)
					m_mp.start();

				// Clearing the shared ready flag means start() is called only once per run.
				KR_AudioFile.m_bReady = false;
			} else if (m_ZNote.getM_vSound(true).fPlayTime <= m_fLoopTime) {
				// Reaching the chart's end time stops play logic and asks the activity for the
				// result scene; the rest of this frame still runs.
				m_bReady = false;
				((ActivityMainGame) Rokon.getActivity()).PostEventHandler(ActivityMainGame.eEH_SCENE_CHANGE_RESULT, null);
			} else {
				// The touch hint is considered only in frames that neither start the music nor end
				// the chart.
				effectKrazyTimeTouch(m_checkTime);
			}

			// 크레이지 타임 모드
			if (GameData.isM_bKrazyMode()) {
				// 타임 체크
				if ((m_checkTime - m_lKrazyStartTime) / 1000.0f > 10.0f) {
					// Ending Krazy Time resets the gauge bar to full width minus 10 and moves it
					// back off-screen.
					if (GameData.getM_nKrazyTimeCount() <= 3) {
						m_ifKrazyTimeGage.GetElement(1).m_Sprite.setWidth(
								m_ifKrazyTimeGage.GetElement(0).m_Sprite
										.getWidth() - 10);
						m_ifKrazyTimeGage.setX(-200);
						m_ifKrazyTimeGage.GetElement(1).m_Sprite.hide();
					}

					m_ifKrazyTimeX.GetElement(0).m_Sprite.setAlpha(0.0f);
					m_ifKrazyTimeX.GetElement(1).m_Sprite.setAlpha(0.0f);
					m_ifKrazyTimeX.Hide();

					// Hides the text for the current level before the multiplier is cleared,
					// because the index depends on it.
					m_ifKrazyTime[GameData.getM_nKrazyX() - 1].GetElement(0).m_Sprite
							.setAlpha(0.0f);
					m_ifKrazyTime[GameData.getM_nKrazyX() - 1].GetElement(1).m_Sprite
							.setAlpha(0.0f);
					m_ifKrazyTime[GameData.getM_nKrazyX() - 1].Hide();

					GameData.setM_nKrazyX(0);

					GameData.setM_bKrazyMode(false);

					ResetKrazyTimeEdge();

					// Switches the note pool back to the multiplier now stored, which is 0.
					m_NotePool.changeNote(GameData.getM_nKrazyX());
				} else {
					// Counts beat units since activation, where one unit is 1000 / multiplier ms;
					// at x2, 1250 ms gives 2.5 units.
					float fLineBitTime = (float) (m_checkTime - m_lKrazyStartTime)
							/ (1000.0f / GameData.getM_nKrazyX());
					// Fires the bounce only when the whole unit count changes, so at x2 it pulses
					// every 500 ms.
					if (m_fKrazyPastTime != (int) fLineBitTime) {
						m_fKrazyPastTime = (int) fLineBitTime;

						// The bounce lasts one unit plus 200 ms, for example 1000 / 2 + 200 = 700
						// ms at x2.
						int nLineAddTime = ((1000 / GameData.getM_nKrazyX())) + 200;

						setBounceEffect(m_ifKrazyTimeX, 1.15f, nLineAddTime,
								m_ifKrazyTimeX.GetElement(0).m_nX,
								m_ifKrazyTimeX.GetElement(0).m_nY, 0);

						setBounceEffect(
								m_ifKrazyTime[GameData.getM_nKrazyX() - 1],
								1.15f,
								nLineAddTime,
								m_ifKrazyTime[GameData.getM_nKrazyX() - 1]
										.GetElement(0).m_nX,
								m_ifKrazyTime[GameData.getM_nKrazyX() - 1]
										.GetElement(0).m_nY, 1);
					}
				}
			}

			/*****
			 * FOR PLAY
			 * ******/

			m_fPlayTime = (float) (Time.getTicks() - m_ZNote.m_lPlayTick
					+ (DataSaveFile.getInstance().getOptionData().m_nAudioSync)) / 1000;

			// Checks all five lanes even on a 3-key board; each held long note that reports
			// progress adds a long-note combo and score.
			for (int i = 0; i < 5; i++) {
				if (m_NotePool.LongNoteTouchCheck(i, m_fPlayTime)) {
					GameData.addM_nCombo(GameData.IDX_NOTE_LONG);
					m_scoreNumber.DrawCombo(GameData.getM_nCombo());
					GameData.addM_nScore(GameData.IDX_NOTE_LONG);
					m_scoreNumber.DrawScore(GameData.getM_nScore());
				}
			}

			// Notes and the ring move only while the loop time has not passed the chart's end.
			if (m_ZNote.getM_vSound(true).fPlayTime >= m_fLoopTime) {
				// 노트 연출
				NoteView(m_fPlayTime);

				// The ring moves in proportion to elapsed time; a 400 px bar, a 100 s chart and 25
				// s played give base x + 100.
				m_sprMusicRing.setX(m_fMusicBar_PosX
						+ (m_sprMusicBar.getWidth() / m_ZNote.getM_vSound(true).fPlayTime)
						* m_fLoopTime);
			}

			/*****
			 * END PLAY
			 * ******/
			m_ZNote.playAutoSound(m_fPlayTime);
			// Notes whose judgement window has passed are turned into misses before HP is updated
			// in the same frame.
			CheckNoteRelease();

			// Redraws the gauge from HP changes made by this frame's judgements.
			HPProcess();
		}
	}

	@Override
	public void onReady() {

	}

	@Override
	public void onTouchDown(float x, float y, MotionEvent event, int nPointer, int nIndex) {
		// Touches are ignored while paused, including after a game over.
		if (m_bPause) {
			return;
		}
		// 터치 좌표 버튼을 계산한다.
		int nBtn = getTouchBtn(x, y);

		// The button test uses GameData's button count, so a bitmap colour beyond the board's keys
		// is not treated as a press.
		if ((0 <= nBtn) && (GameData.getM_nBtnCount() > nBtn)) {
			// Recorded before checkJudgment, so a tap never counts as a slide; only onTouchMove,
			// which updates it afterwards, does.
			m_nTouchBtn = nBtn; // 표면 밀기용

			// Pointers past the tracked count still judge but cannot end a long note on a button
			// change.
			if (MAX_ACTION_POINTER > nIndex) {
				m_byBT[nIndex].set(nBtn);
			}

			m_sprButton[nBtn][0].fade(1.0f, 0.0f, BUTTON_FADE, 0);
			m_sprButton[nBtn][1].fade(1.0f, 0.0f, BUTTON_FADE, 0);

			checkJudgment(nBtn);
		} else if (x >= Rokon.getActivity().getGameWidth() - 100 && y <= 100) {
			endPopup(true);
		} else if (GOAL_LINE_POS_Y - 60 > y) {
			setKrazyTime();
		}
	}

	@Override
	public void onTouchMove(float x, float y, MotionEvent event, int nPointer, int nIndex) {
		// Moves above the goal-line band are ignored, so they neither judge nor end held notes.
		if (m_bPause) {
			return;
		} else if (GOAL_LINE_POS_Y - 60 > y) {
			return;
		}

		// 계산 대상 버튼 번호
		int nBtn = getTouchBtn(x, y);

		if ((0 <= nBtn) && (GameData.getM_nBtnCount() > nBtn)) {
			if (MAX_ACTION_POINTER > nIndex) {
				// Staying on the same button does nothing, so a finger resting on a key does not
				// judge again on every move.
				if (nBtn == m_byBT[nIndex].getButton()) {
					return;
				} else if (m_byBT[nIndex].m_bActive) {
					if (nBtn != m_byBT[nIndex].getButton()) {
						// Moving a held pointer onto another button ends the long note on the old
						// one; if the pool reports it was being held, the hold counts as a miss.
						if (m_NotePool.LongNoteTouchStop(m_byBT[nIndex].getButton())) {
							GameData.addM_nCombo(GameData.IDX_NOTE_MISS);
							m_scoreNumber.HideCombo();
							setJudgmentEffect(GameData.IDX_NOTE_MISS, null);
						}
						m_byBT[nIndex].set(nBtn);
					}
				} else {
					m_byBT[nIndex].set(nBtn);
				}
			}

			m_sprButton[nBtn][0].fade(1.0f, 0.0f, BUTTON_FADE, 0);
			m_sprButton[nBtn][1].fade(1.0f, 0.0f, BUTTON_FADE, 0);
			// Called before m_nTouchBtn is updated, so checkJudgment compares the new button with
			// the previous one to count slides.
			checkJudgment(nBtn);
			m_nTouchBtn = nBtn; // 표면 밀기용

		} else {
			// Leaving all buttons ends any long note on the last touched button and may count a
			// miss.
			if (m_nTouchBtn != -1) {
				if (m_NotePool.LongNoteTouchStop(m_nTouchBtn)) {
					GameData.addM_nCombo(GameData.IDX_NOTE_MISS);
					m_scoreNumber.HideCombo();

					setJudgmentEffect(GameData.IDX_NOTE_MISS, null);
				}
			}

			m_nTouchBtn = -1;
		}
	}

	@Override
	public void onTouchUp(float x, float y, MotionEvent event, int nPointer, int nIndex) {
		if (m_bPause) {
			return;
		} else {
			// Any release breaks the slide chain.
			m_nSlideCount = 0;

			// 다중 릴리스 체크용 현지 값을 취득한다.
			int nBtn = getTouchBtn(x, y);

			// Only releases over a button end a long note, and only on the button under the
			// release point.
			if (0 <= nBtn) {
				if (MAX_ACTION_POINTER > nIndex) {
					m_byBT[nIndex].reset();
				}
				if (m_NotePool.LongNoteTouchStop(nBtn)) {
					GameData.addM_nCombo(GameData.IDX_NOTE_MISS);
					m_scoreNumber.HideCombo();
					setJudgmentEffect(GameData.IDX_NOTE_MISS, null);
				}
			} else {
				m_nTouchBtn = -1;
			}
		}
	}

	@Override
	public void gameInitialize() {
		// Prepares one run: it clears touch state, loads the chart and music, resets the effects,
		// score display and HP, then schedules the countdown 3000 ms ahead.
		m_nSlideCount = 0;
		for (int i = 0; i < m_byBT.length; i++) {
			m_byBT[i].reset();
		}

		m_ZNote = GameData.getM_ZNoteReader();
		// The note pool needs the chart's beat time, base beat and tempo before any note is moved.
		m_NotePool.InitTempo(m_ZNote.m_NotePlayInfo.m_fBeatTime,
				m_ZNote.m_NotePlayInfo.m_nBaseBeat,
				m_ZNote.m_NotePlayInfo.m_fBaseTempo);

		// A zero play tick tells onGameLoop to stamp the real start on its first ready frame.
		m_ZNote.m_lPlayTick = 0;
		m_bPause = false;
		m_bReady = false;
		m_lGameOver = 0;
		// 악곡 생성
		try {

			if (m_mp != null) {
				m_mp.release();
				m_mp = null;
			}

			// start, pause and seekTo(0) leave the player at the beginning; onGameLoop later calls
			// start() again when the chart's sound time is reached.
			m_mp = KR_AudioFile.PlayDownloadAudio(GameData.getM_szMusicPath());

			if (m_mp != null) {
				m_mp.start();
				m_mp.pause();
				m_mp.seekTo(0);
			}

			// Set even when no player was created, so onGameLoop still clears it at the sound
			// start time.
			KR_AudioFile.m_bReady = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 버튼 그림을 비표시
		for (int i = 0; i < 5; i++) {
			// On a 3-key board only three button rows are filled; the others stay null.
			if (null != m_sprButton[i][0]) {
				m_sprButton[i][0].setAlpha(0.0f);
			}
			if (null != m_sprButton[i][1]) {
				m_sprButton[i][1].setAlpha(0.0f);
			}
		}

		/* Reset Krazy Time ***********/

		ResetKrazyTimeEdge();

		m_lKrazyTimeReady = 0;
		// Restores the Krazy Time gauge bar to its full width minus 10 and parks the gauge
		// off-screen.
		m_ifKrazyTimeGage.GetElement(1).m_Sprite.setWidth(m_ifKrazyTimeGage
				.GetElement(0).m_Sprite.getWidth() - 10);
		m_ifKrazyTimeGage.setX(-200);
		m_ifKrazyTimeGage.GetElement(1).m_Sprite.hide();
		m_ifKrazyTimeX.GetElement(0).m_Sprite.setAlpha(0.0f);
		m_ifKrazyTimeX.GetElement(1).m_Sprite.setAlpha(0.0f);
		m_ifKrazyTimeX.Hide();

		for (int i = 0; i < m_ifKrazyTime.length; i++) {
			m_ifKrazyTime[i].GetElement(0).m_Sprite.setAlpha(0.0f);
			m_ifKrazyTime[i].GetElement(1).m_Sprite.setAlpha(0.0f);
			m_ifKrazyTime[i].Hide();

			// Shows all three KT_ON indicators again; setKrazyTime hides one per use.
			m_ifBgBasic.GetElement("KT_ON", i).m_Sprite.show();
		}

		m_sprMusicRing.setX(m_fMusicBar_PosX);

		// 스코어 초기화
		m_scoreNumber.DrawScore(GameData.getM_nScore());
		m_scoreNumber.ComboInitialize();

		// 일시 중지 텍스트 숨기기
		m_ifTextPause.GetElement(0).m_Sprite.hide();

		// 판정선 플래시 초기화
		m_sprGoalLine.setX(Rokon.getActivity().getGameWidth());

		// Stops any judgement animation and its callback before parking the text off-screen, so an
		// old callback cannot move it back.
		m_sprJudgeText.stop();
		m_sprJudgeText.clearCallback();
		m_sprJudgeText.setX(-m_sprJudgeText.getWidth());

		// HP 초기화
		setHPInit();

		// Three seconds before the countdown text begins.
		m_lGameStart = Time.getTicks() + 3000;
	}

	@Override
	public void resetData() {
		// Stops play logic and frees the player; gameInitialize recreates it.
		m_bReady = false;
		if (m_mp != null) {
			m_mp.release();
			m_mp = null;
		}
	}

	@Override
	public void SceneRelease() {
		// Each resource is freed once and its field set to null, so a second call skips it.
		if (null != m_ta123) {
			m_ta123.setUnloaded();
			m_ta123 = null;
		}

		if (null != m_BmpCheckButton) {
			m_BmpCheckButton.recycle();
			m_BmpCheckButton = null;
		}

		if (null != m_taBackground) {
			m_taBackground.setUnloaded();
			m_taBackground = null;
		}

		if (null != m_taGoalLine) {
			m_taGoalLine.setUnloaded();
			m_taGoalLine = null;
		}
	}

	/**
	 * Builds the countdown atlas with three number textures and the two-tile touch hint;
	 * complete() must follow the inserts before tiles are set.
	 */
	void EffectGameStartInit() {
		m_tex123[0] = new Texture("gameeffect/text_start_3.png");
		m_ta123.insert(m_tex123[0]);
		m_tex123[1] = new Texture("gameeffect/text_start_2.png");
		m_ta123.insert(m_tex123[1]);
		m_tex123[2] = new Texture("gameeffect/text_start_1.png");
		m_ta123.insert(m_tex123[2]);
		m_texTouch = new Texture("string_effect/Text_touch.png", 2, 1);
		m_ta123.insert(m_texTouch);
		m_ta123.complete();

		m_spr123.setName("count_down_123");
		m_spr123.setTextureTile(m_ta123, 0);
		m_spTouch.setTextureTile(m_texTouch, 0);

		this.add(LAYER_INDEX_BACKGROUND, m_spr123);
		this.add(LAYER_INDEX_BACKGROUND, m_spTouch);
	}

	/**
	 * With a negative step it only runs a 1000 ms move just past the right edge, whose callback
	 * starts step 0. Steps 0-2 each zoom a number from four times size to normal at the screen
	 * centre over 1000 ms.
	 */
	void EffectGameStart(int nStart) {
		if (nStart < 0) {
			m_spr123.setXY(Rokon.getActivity().getGameWidth(), 0);
			m_spr123
					.moveTo(Rokon.getActivity().getGameWidth() + 100, 0, 1000L,
							0, new Callback("callbackCountdown", Integer.valueOf(-1)));
		} else {
			Texture tex = m_tex123[nStart];
			Sprite spr = m_spr123;

			spr.setTexture(tex);
			spr.show();

			// A 100 px texture starts 400 px wide centred on the screen and ends 100 px wide
			// centred.
			int nTime = 1000;
			int nRate = 4;

			float w = tex.getWidth();
			float h = tex.getHeight();
			float ws = w * nRate;
			float hs = h * nRate;
			float we = w;
			float he = h;

			float xs = (Rokon.getActivity().getGameWidth() / 2.0f) - (ws / 2.0f);
			float ys = (Rokon.getActivity().getGameHeight() / 2.0f) - (hs / 2.0f);
			float xe = (Rokon.getActivity().getGameWidth() / 2.0f) - (we / 2.0f);
			float ye = (Rokon.getActivity().getGameHeight() / 2.0f) - (he / 2.0f);

			spr.setXY(xs, ys);
			spr.setSize(ws, hs);
			spr.resize(we, he, nTime, 0);
			spr.fade(0.01f, 1, nTime, 0);

			// The callback passes this step index, and callbackCountdown starts the next step.
			spr.moveTo(xe, ye, nTime, 0, new Callback("callbackCountdown", Integer.valueOf(nStart)));

			switch (nStart) {
				case 0:
					((ActivityMainGame) Rokon.getActivity())
							.PlaySoundPool(ActivityMainGame.eSP_GAMESTART_0);
					break;
				case 1:
					((ActivityMainGame) Rokon.getActivity())
							.PlaySoundPool(ActivityMainGame.eSP_GAMESTART_1);
					break;
				case 2:
					((ActivityMainGame) Rokon.getActivity())
							.PlaySoundPool(ActivityMainGame.eSP_GAMESTART_2);
					break;
			}
		}
	}

	/**
	 * Advances the countdown chain: index -1 starts step 0, and finishing step 2 sets m_bReady.
	 * After step 0 in arcade mode it also shrinks the HP curtain and moves the bar up by its
	 * height over 2000 ms.
	 */
	public void callbackCountdown(int nIDX) {
		if (0 == nIDX && ActivityMainGame.SELECT_ARCADE) {
			int nHeight = (int) m_elemHPCurtain.m_fHeight;

			m_elemHPCurtain.m_Sprite.resize(m_elemHPCurtain.m_fWidth, 0, 2000, 0);
			m_elemHPBar.m_Sprite.moveTo(m_elemHPBar.m_Sprite.getX(),
					m_elemHPBar.m_Sprite.getY() - nHeight, 2000L, 0);
		}

		int i = nIDX + 1;

		// Three steps complete play start, hide the number sprite and let onGameLoop begin.
		if (MAX_START_COUNT_DOWN <= i) {
			((ActivityMainGame) Rokon.getActivity())
					.PlaySoundPool(ActivityMainGame.eSP_GAMESTART);

			m_spr123.hide();
			m_bReady = true;
		} else {
			EffectGameStart(i);
		}
	}

	/**
	 * 판정선 플래시를 동작시킨다.
	 * 
	 * @param nJudgeIDX
	 *            판정 번호
	 */
	public void EffectGoalLine(int nJudgeIDX) {
		// Misses do not flash the goal line.
		if (GameData.IDX_NOTE_MISS != nJudgeIDX) {
			// 판정선 이미지 변경
			this.m_sprGoalLine.setTextureTile(GameData.getM_nKrazyX());

			// 판정 이미지 해제 -> 위치를 리셋한다.
			this.m_sprGoalLine.setXY((Rokon.getActivity().getGameWidth() / 2.0f)
					- (this.m_sprGoalLine.getWidth() / 2.0f),
					GOAL_LINE_POS_Y - (this.m_sprGoalLine.getHeight() / 2.0f));

			this.m_sprGoalLine.fade(1.0f, 0.0f, 160, 0);
		}
	}

	// 크레이지 타임 터치 유도
	public void effectKrazyTimeTouch(long checkTime) {
		// Pulses the touch hint at most every 5000 ms while music plays, fewer than three Krazy
		// uses exist and the mode is off; otherwise the hint is made transparent.
		if (m_mp != null) {
			if (m_mp != null) {
				if ((GameData.getM_nKrazyTimeCount() < 3)
						&& (m_mp.isPlaying() && (GameData.isM_bKrazyMode() == false))) {
					if (m_lEffectKrazyTimebutton < checkTime) {
						m_lEffectKrazyTimebutton = checkTime + 5000;

						float fScale = 2.0f;
						int nTime = 1000;
						// The hint starts at 30% of the texture width and 60% of its height, then
						// doubles in size about the game centre while fading from 0.5 to 0 over
						// 1000 ms.
						float w = m_texTouch.getWidth() * 0.3f;
						float h = m_texTouch.getHeight() * 0.6f;

						float eX = GameData.getM_nGameCenterX() - w / 2;
						float eY = GameData.getM_nGameCenterY() - h / 2;

						float fX = GameData.getM_nGameCenterX() - ((w * fScale) / 2);
						float fY = GameData.getM_nGameCenterY() - ((h * fScale) / 2);

						if (ActivityMainGame.SELECT_SHAKE > 0) {
							m_bTouchDescription = !m_bTouchDescription;
							m_spTouch.setTextureTile(m_bTouchDescription ? 1 : 0);
						} else {
							m_spTouch.setTextureTile(0);
						}

						m_spTouch.setSize(w, h);
						m_spTouch.setXY(eX, eY);
						m_spTouch.resize(w * fScale, h * fScale, nTime, 5);
						m_spTouch.moveTo(fX, fY, nTime, 5);
						m_spTouch.fade(0.50f, 0.0f, nTime, 0);
					}
				} else {
					m_spTouch.setAlpha(0.0f);
				}
			}
		}
	}

	/**
	 * Vibrates only when the vibration option is not NONE.
	 */
	public void setVibrate(int nTime) {
		if (DataSaveFile.getInstance().getOptionData().m_byVibration != DataSaveFile.VIBRATION_TYPE_NONE) {
			Vibrator.vibrate(nTime);
		}
	}

	/**
	 * Pauses once: repeated calls while already paused do nothing. It pauses the music, shows the
	 * pause text, cancels a pending countdown and schedules eEH_PLAY_END 300 ms later through
	 * GameStop.
	 */
	public void endPopup(boolean bDialog) {
		if (m_bPause == false) {
			setVibrate(100);

			if (m_mp != null && m_mp.isPlaying()) {
				m_mp.pause();
			}

			m_ifTextPause.GetElement(0).m_Sprite.show();

			GameStop(300);

			m_bPause = true;
			m_lGameStart = -1;
		}
	}

	/**
	 * Stops notes and judgement text, then sets the delay after which onGameLoop posts the
	 * play-end event.
	 */
	void GameStop(int nTickViewDialog) {
		m_NotePool.AllStop();

		m_sprJudgeText.stop();
		m_sprJudgeText.clearCallback();
		m_sprJudgeText.setX(-m_sprJudgeText.getWidth());

		m_lGameOver = Time.getTicks() + nTickViewDialog;

		EffectGameStartRestore();
	}

	/**
	 * Halts every animation and callback on the countdown sprite, so no further countdown step can
	 * start.
	 */
	void EffectGameStartRestore() {
		Sprite spr = m_spr123;
		if (null != spr) {
			spr.stop();
			spr.stopFade();
			spr.stopAnimation();
			spr.clearCallback();
			spr.hide();
		}
	}

	/**
	 * HP게이지 초기화
	 */
	void setHPInit() {
		// The gauge frame is created only in arcade mode, so outside it HP is not reset here.
		if (null != m_ifHPGauge) {
			if (ActivityMainGame.SELECT_ARCADE) {
				m_ifHPGauge.Show();

				int nHeight = (int) m_elemHPCurtain.m_fHeight;

				m_ifHPGauge.GetElement("SPRITE_GAUGE_GAMEOVER").m_Sprite.hide();
				m_elemHPCurtain.m_Sprite.stop();
				// The curtain is restored to full height and the bar pushed down by the same
				// height; callbackCountdown later animates both open.
				m_elemHPCurtain.m_Sprite.setHeight(nHeight);
				m_elemHPBar.m_Sprite.stop();
				m_elemHPBar.m_Sprite.setY(m_elemHPBar.m_nY + nHeight);
			}

			m_nHP = MAX_HP;
			m_nHPOld = MAX_HP;
			m_lGameOver = 0;
		}
	}

	/**
	 * Activates one Krazy Time level. It needs the countdown finished, music playing, the 1500 ms
	 * cool-down passed and fewer than three uses so far. It flashes the screen, raises GameData's
	 * multiplier and use count, and starts a 10 s gauge drain that matches the duration checked in
	 * onGameLoop.
	 */
	public void setKrazyTime() {
		if (!m_bReady || (m_mp == null) || !m_mp.isPlaying()) {
			return;
		} else if (Time.getTicks() < m_lKrazyTimeReady) {
			return;
		} else if (GameData.getM_nKrazyTimeCount() >= 3) {
			return;
		}

		m_sprBlink.show();

		m_sprBlink.setSize(Rokon.getActivity().getGameWidth(), Rokon.getActivity()
				.getGameHeight());
		m_sprBlink.fade(1.0f, 0.0f, 300, 5);
		m_sprBlink.moveTo(0, 0, 300L, 5, new Callback("callbackKrazyTimeBlinkEnd"));

		GameData.addM_nKrazyTimeCount();

		// 리소스 표시 감소
		m_ifBgBasic.GetElement("KT_ON", GameData.getM_nKrazyTimeCount() - 1).m_Sprite
				.hide();
		m_lKrazyStartTime = Time.getTicks();

		GameData.addM_nKrazyX();
		// Records a use at the new level's zero-based index.
		GameData.addM_nKrazyModeCount(GameData.getM_nKrazyX() - 1);

		switch (GameData.getM_nKrazyX()) {
			case 1:
				((ActivityMainGame) Rokon.getActivity())
						.PlaySoundPool(ActivityMainGame.eSP_KRAZY_TIME_1);
				break;
			case 2:
				((ActivityMainGame) Rokon.getActivity())
						.PlaySoundPool(ActivityMainGame.eSP_KRAZY_TIME_2);
				break;
			case 3:
				((ActivityMainGame) Rokon.getActivity())
						.PlaySoundPool(ActivityMainGame.eSP_KRAZY_TIME_3);
				break;
		}

		setVibrate(100);
		GameData.setM_bKrazyMode(true);

		m_ifKrazyTimeX.GetElement(1).m_Sprite.setAlpha(0.2f);
		m_ifKrazyTimeX.Show();

		m_ifKrazyTime[GameData.getM_nKrazyX() - 1].GetElement(1).m_Sprite
				.setAlpha(0.2f);
		m_ifKrazyTime[GameData.getM_nKrazyX() - 1].Show();

		// From level 2 on, the previous level's text is made transparent so only the current one
		// shows.
		if (GameData.getM_nKrazyX() > 1) {
			m_ifKrazyTime[GameData.getM_nKrazyX() - 2].GetElement(0).m_Sprite
					.setAlpha(0.0f);
			m_ifKrazyTime[GameData.getM_nKrazyX() - 2].GetElement(1).m_Sprite
					.setAlpha(0.0f);
		}

		// Moves every gauge element to its layout position 85 px higher, bringing the gauge
		// on-screen.
		for (int i = 0; i < m_ifKrazyTimeGage.GetElementCount(); i++) {
			m_ifKrazyTimeGage.GetElement(i).m_Sprite.setX(m_ifKrazyTimeGage
					.GetElement(i).m_nX);
			m_ifKrazyTimeGage.GetElement(i).m_Sprite
					.setY(m_ifKrazyTimeGage.GetElement(i).m_nY - 85);
		}

		m_ifKrazyTimeGage.GetElement(1).m_Sprite.show();
		m_ifKrazyTimeGage.GetElement(1).m_Sprite.setSize(
				m_ifKrazyTimeGage.GetElement(1).m_fWidth,
				m_ifKrazyTimeGage.GetElement(1).m_fHeight);
		// Drains the bar to zero width over 10000 ms, matching the 10 s duration onGameLoop
		// enforces.
		m_ifKrazyTimeGage.GetElement(1).m_Sprite.resize(0,
				m_ifKrazyTimeGage.GetElement(1).m_fHeight, 10000, 0);

		m_fKrazyPastTime = 0;

		m_lKrazyTimeReady = Time.getTicks() + 1500;
		m_NotePool.changeNote(GameData.getM_nKrazyX());
	}

	/**
	 * Blink callback: collapses and hides the flash sprite after its 300 ms fade.
	 */
	private void callbackKrazyTimeBlinkEnd() {
		m_sprBlink.setSize(0, 0);
		m_sprBlink.hide();
	}

	/**
	 * Zooms element 0 of a frame from fScale times its size back to its size while fading, and
	 * pulses both edge sprites on the current level's tiles. Kind 0 keeps the right edge fixed,
	 * kind 1 the left edge. The vertical centre stays put: w = h = 100 at 1.15 gives eX = fX - 15
	 * (kind 0) or fX (kind 1) and eY = fY - 7.5.
	 */
	public void setBounceEffect(KR_ImgFrame ifEffect, float fScale, int nTime, float fX,
			float fY, int nKind) {
		float w = ifEffect.GetElement(0).m_fWidth;
		float h = ifEffect.GetElement(0).m_fHeight;

		float eX = 0.0f;

		float eY = fY - ((h * fScale) - h) / 2;

		if (nKind == 0) {
			eX = fX - ((w * fScale) - w);
		} else if (nKind == 1) {
			eX = fX;
		}

		ifEffect.GetElement(0).m_Sprite.setSize(w * fScale, h * fScale);
		ifEffect.GetElement(0).m_Sprite.setXY(eX, eY);
		ifEffect.GetElement(0).m_Sprite.resize(w, h, nTime, 5);
		ifEffect.GetElement(0).m_Sprite.moveTo(fX, fY, nTime, 5);
		ifEffect.GetElement(0).m_Sprite.fade(0.2f, 0.01f, nTime, 5);

		for (int i = 0; i < m_sprKrazyTimeEdge.length; i++) {
			// The left edge uses tiles 0-2 and the right edge tiles 3-5, one per multiplier level
			// 1-3.
			m_sprKrazyTimeEdge[i].setTextureTile((GameData.getM_nKrazyX() - 1) + (i * 3));

			m_sprKrazyTimeEdge[i].fade(1.0f, 0.1f, nTime, 5);
		}
	}

	public void InitKrazyTimeEdge() {

		for (int i = 0; i < m_sprKrazyTimeEdge.length; i++) {
			// Each edge sprite is one sixth of the texture wide and 650 px tall; it is then
			// centred 306 px left or right of the screen centre and tilted by 34 degrees.
			m_sprKrazyTimeEdge[i] = new Sprite(0, m_texKrazyTimeEdge.getHeight(),
					m_texKrazyTimeEdge.getWidth() / 6, 650);
			m_sprKrazyTimeEdge[i].setTextureTile(m_texKrazyTimeEdge, i * 3);

			switch (i) {
				case 0:
					m_sprKrazyTimeEdge[i].setXY(
							(Rokon.getActivity().getGameWidth() / 2.0f)
									- (m_sprKrazyTimeEdge[i].getWidth() / 2.0f) - 306,
							(Rokon.getActivity().getGameHeight() / 2.0f)
									- (m_sprKrazyTimeEdge[i].getHeight() / 2.0f));
					m_sprKrazyTimeEdge[i]
							.setBlendFunction(ActivityMainGame.BLEND_FUNCTION);
					m_sprKrazyTimeEdge[i].setRotation(34);
					break;
				case 1:
					m_sprKrazyTimeEdge[i].setXY(
							(Rokon.getActivity().getGameWidth() / 2.0f)
									- (m_sprKrazyTimeEdge[i].getWidth() / 2.0f) + 306,
							(Rokon.getActivity().getGameHeight() / 2.0f)
									- (m_sprKrazyTimeEdge[i].getHeight() / 2.0f));
					m_sprKrazyTimeEdge[i]
							.setBlendFunction(ActivityMainGame.BLEND_FUNCTION);
					m_sprKrazyTimeEdge[i].setRotation(-34);
					break;
			}
			add(LAYER_INDEX_BACKGROUND, m_sprKrazyTimeEdge[i]);
		}
	}

	/**
	 * Returns both edges to their first tile at alpha 0.45, the resting look outside Krazy Time.
	 */
	public void ResetKrazyTimeEdge() {
		for (int i = 0; i < m_sprKrazyTimeEdge.length; i++) {
			m_sprKrazyTimeEdge[i].stopFade();
			m_sprKrazyTimeEdge[i].setTextureTile((i * 3) + 0);
			m_sprKrazyTimeEdge[i].setAlpha(0.45f);
		}
	}

	/**
	 * 악보를 그린다.
	 * 
	 * @param fMusicTime
	 *            연주한 시간(초)
	 */
	private void NoteView(float fMusicTime) {
		// Moves tune markers and notes for the current multiplier, then the Krazy Time notes, but
		// only once the chart reports it is ready.
		if ((m_ZNote != null) && (m_ZNote.getReady())) {
			if (m_ZNote.getReady()) {
				m_NotePool.MoveTune(m_ZNote, fMusicTime, GameData.getM_nKrazyX());
				m_NotePool.MoveNote(m_ZNote, fMusicTime, GameData.getM_nKrazyX());
				m_NotePool.MovingKrazyTimeNote(fMusicTime);
			}
		}
	}

	/**
	 * 멀티터치 대응을 위한 터치된 좌표 계산 함수
	 * 
	 * @param fX
	 *            X좌표
	 * @param fY
	 *            Y좌표
	 * @return 대상 번호(0~4), 대상 외일 시 -1이 반환된다.
	 */
	public int getTouchBtn(float fX, float fY) {
		// The colour bitmap is aligned to the bottom of the screen, so any point above its top
		// edge is no button.
		int iBtn = -1;
		int nCheckY = (int) ActivityMainGame.getGameHeight()
				- m_BmpCheckButton.getHeight();

		// 현지좌표의 Y값을 확인한다.
		if (nCheckY > fY) {
			return iBtn;
		}

		// Y값으로 좌표 변환
		float f = fY - nCheckY;

		// On a wider game area the x is shifted by half the extra width; for example a width of
		// 900 against 800 subtracts 50.
		if (ActivityMainGame.GAME_WIDTH_PIXEL != ActivityMainGame.getGameWidth()) {
			fX -= (ActivityMainGame.getGameWidth() - ActivityMainGame.GAME_WIDTH_PIXEL) / 2.0f;
		}

		// 화면 바깥 영역을 확인한다.
		if ((m_BmpCheckButton.getWidth() <= fX) || (m_BmpCheckButton.getHeight() <= f)
				|| (0f > fX) || (0f > f)) {
			return iBtn;
		}

		// 픽셀 색으로 버튼을 판정
		int nColor = m_BmpCheckButton.getPixel((int) fX, (int) f);

		// Maps the exact pixel colour to a button; any colour not listed, like white, gives -1.
		switch (nColor) {
			case Color.RED:
				// 0
				iBtn = 0;
				break;
			case Color.MAGENTA:
				// 1
				iBtn = 1;
				break;
			case Color.BLACK:
				// 2
				iBtn = 2;
				break;
			case Color.CYAN:
				// 3
				iBtn = 3;
				break;
			case Color.YELLOW:
				// 4
				iBtn = 4;
				break;
			case Color.WHITE:
				// -1
				iBtn = -1;
				break;
		}

		return iBtn;
	}

	/**
	 * 노트와의 판정을 계산하고 판정에 따른 이펙트를 실행한다.
	 * 
	 * @param iBtn
	 *            판정 번호
	 */
	public void checkJudgment(int iBtn) {
		// 판정을 한다.
		float fIs = (float) (Time.getTicks() - m_ZNote.m_lPlayTick + (DataSaveFile
				.getInstance().getOptionData().m_nAudioSync)) / 1000;
		ZNoteReader.NoteData nd = m_NotePool.ArrayNoteDataCheck(iBtn, fIs);

		if (nd != null) {
			switch (nd.byJudge) {
				case GameData.IDX_NOTE_KRAZY: // great
					setJudgmentEffect(GameData.IDX_NOTE_KRAZY, nd);
					m_epTouchEffect.play(0, PARTICLE_POS_X[iBtn], (int) GOAL_LINE_POS_Y,
							iBtn);
					break;
				case GameData.IDX_NOTE_GOOD: // good
					setJudgmentEffect(GameData.IDX_NOTE_GOOD, nd);
					m_epTouchEffect.play(1, PARTICLE_POS_X[iBtn], (int) GOAL_LINE_POS_Y,
							iBtn);
					break;
				case GameData.IDX_NOTE_BAD: // bad
					setJudgmentEffect(GameData.IDX_NOTE_BAD, nd);
					m_epTouchEffect.play(1, PARTICLE_POS_X[iBtn], (int) GOAL_LINE_POS_Y,
							iBtn);
					break;
				// Any other judgement, including a miss, breaks the slide chain and shows no text
				// here.
				default: // miss
					m_nSlideCount = 0;
					break;
			}

			if (GameData.IDX_NOTE_MISS != nd.byJudge) {
				m_ZNote.playEffectSound(nd.iData);
			}

			// 점수 증가, 콤보 증가
			GameData.addM_nScore(nd.byJudge);
			GameData.addM_nCombo(nd.byJudge);
			GameData.addM_nSuccessNote(nd.byJudge);
			GameData.addM_nJudgementCount(nd.byJudge);

			// A hit on the button next to the last touched one extends the slide chain; a jump to
			// a farther button resets it.
			if ((iBtn != m_nTouchBtn) && (m_nTouchBtn != -1)) {
				if ((iBtn == (m_nTouchBtn - 1)) || (iBtn == (m_nTouchBtn + 1))) {
					++m_nSlideCount;
				} else {
					m_nSlideCount = 0;
				}
			}

			// The slide bonus changes only the drawn score, for example score 5000 with three
			// slides shows 5030.
			m_scoreNumber.DrawScore(GameData.getM_nScore() + (m_nSlideCount * 10));
			m_scoreNumber.DrawCombo(GameData.getM_nCombo());

			try {
				// 감긴 판인 경우, 쥐고 있는지 아니면 떼었는지 조사한다.
				if (nd.fDataTime > 0f) {
					m_NotePool.LongNoteTouch(nd);
				}
			} catch (NullPointerException npe) {
			}
		}
	}

	/**
	 * 판정에 따른 이펙트 재생
	 * 
	 * @param nIdx
	 *            판정 번호
	 * @param nd
	 *            노트 데이터
	 */
	public void setJudgmentEffect(int nIdx, ZNoteReader.NoteData nd) {
		if ((nIdx == GameData.IDX_NOTE_KRAZY) && (nd != null)) {
			if (0f < nd.fDataTime) {
				if (DataSaveFile.VIBRATION_TYPE_LONG == DataSaveFile.getInstance().getOptionData().m_byVibration) {
					setVibrate((int) ((nd.fDataTime - nd.fPlayTime) * 1000));
				} else {
					setVibrate(60);
				}
			} else {
				setVibrate(60);
			}
		}

		// The text image for a judgement is image nIdx + 1 of the string effects.
		float ws = m_ipStrEffect.getImageInfo(nIdx + 1).m_Texture.getWidth();
		float hs = m_ipStrEffect.getImageInfo(nIdx + 1).m_Texture.getHeight();
		// The text starts at 70% of its texture size and grows by 80% over 60 ms; a 200 px wide
		// texture goes from 140 to 252. It stays centred 70 px above the goal line, and
		// callbackJudgeText shrinks it back.
		ws -= ws * 0.3f;
		hs -= hs * 0.3f;

		float xs = (Rokon.getActivity().getGameWidth() - ws) / 2;
		float ys = GOAL_LINE_POS_Y - 70 - hs / 2;

		float we = ws + ws * 0.8f;
		float he = hs + hs * 0.8f;

		float xe = (Rokon.getActivity().getGameWidth() - we) / 2;
		float ye = GOAL_LINE_POS_Y - 70 - he / 2;

		m_sprJudgeText.stop();
		m_sprJudgeText.clearCallback();

		m_sprJudgeText.setTexture(m_ipStrEffect.getImageInfo(nIdx + 1).m_Texture);

		m_sprJudgeText.setSize(ws, hs);
		m_sprJudgeText.setXY(xs, ys);
		m_sprJudgeText.resize(we, he, 60, 0);
		m_sprJudgeText.moveTo(xe, ye, 60L, 0, new Callback("callbackJudgeText", Integer.valueOf(nIdx)));

		EffectGoalLine(nIdx);
		setHP(nIdx);
	}

	/**
	 * Adds the level's miss penalty or the judgement's bonus from SceneGame's tables, scaled by
	 * 1.1, 1.2 or 1.3 during Krazy Time levels 1-3. The result is truncated to an int and HP is
	 * clamped to 0..MAX_HP.
	 */
	void setHP(int nType) {
		if ((ActivityMainGame.SELECT_ARCADE)
				&& (HP_TICK_CHECK != Time.getLastTicks())) {
			HP_TICK_CHECK = Time.getLastTicks();

			int nPlusHP;

			switch (nType) {
				case GameData.IDX_NOTE_MISS:
					nPlusHP = SceneGame.HP_CUT[ActivityMainGame.SELECT_LEVEL];
					break;
				default:
					nPlusHP = SceneGame.HP_ADD[nType];
					break;
			}

			switch (GameData.getM_nKrazyX()) {
				case 1:
					nPlusHP *= 1.1f;
					break;
				case 2:
					nPlusHP *= 1.2f;
					break;
				case 3:
					nPlusHP *= 1.3f;
					break;
			}

			m_nHP += nPlusHP;

			if (MAX_HP < m_nHP) {
				m_nHP = MAX_HP;
			}

			if (m_nHP < 0) {
				m_nHP = 0;
			}
		}
	}

	/**
	 * B. HP 게이지
	 */
	void HPProcess() {
		// Redraws the gauge only when HP changed. The curtain covers the lost fraction and the bar
		// drops by the same amount: with a 300 px curtain and HP 7500, nCut = 225, so the curtain
		// is 75 px and the bar sits 75 px below its layout y.
		if (ActivityMainGame.SELECT_ARCADE) {
			if (m_nHPOld != m_nHP) {
				if (m_nHP < 0) {
					m_nHP = 0;
				}

				int nHeight = (int) m_elemHPCurtain.m_fHeight;
				int nCut = (m_nHP * nHeight) / MAX_HP;

				// Losses animate the bar over 500 ms; gains snap it into place.
				if (m_nHPOld > m_nHP) {
					m_elemHPCurtain.m_Sprite.setSize(m_elemHPCurtain.m_fWidth, nHeight
							- nCut);
					m_elemHPBar.m_Sprite.stop();
					m_elemHPBar.m_Sprite.moveTo(m_elemHPBar.m_Sprite.getX(),
							m_elemHPBar.m_nY + (nHeight - nCut), 500L);
				} else {
					m_elemHPCurtain.m_Sprite.setSize(m_elemHPCurtain.m_fWidth, nHeight
							- nCut);
					m_elemHPBar.m_Sprite.stop();
					m_elemHPBar.m_Sprite.setY(m_elemHPBar.m_nY + (nHeight - nCut));
				}

				m_nHPOld = m_nHP;

				// HP at zero ends the run: play and music stop, the screen flashes, GAME OVER
				// zooms in and eEH_PLAY_END is posted 3000 ms later.
				if (m_nHP <= 0) {
					m_bPause = true;
					m_bReady = false;

					if ((m_mp != null) && m_mp.isPlaying()) {
						m_mp.pause();
					}

					m_sprBlink.show();
					m_sprBlink.fade(1.0f, 0.0f, 1000, 0);

					Sprite sprGameover = m_ifHPGauge.GetElement("SPRITE_GAUGE_GAMEOVER").m_Sprite;
					int nTime = 1200;
					sprGameover.show();

					// GAME OVER starts at 4.5 times its size, centred, and shrinks to normal size
					// over 1500 ms while fading in.
					float ws = m_ifHPGauge.GetElement("SPRITE_GAUGE_GAMEOVER").m_fWidth * 4.5f;
					float hs = m_ifHPGauge.GetElement("SPRITE_GAUGE_GAMEOVER").m_fHeight * 4.5f;
					float we = m_ifHPGauge.GetElement("SPRITE_GAUGE_GAMEOVER").m_fWidth;
					float he = m_ifHPGauge.GetElement("SPRITE_GAUGE_GAMEOVER").m_fHeight;

					float xs = (Rokon.getActivity().getGameWidth() / 2.0f) - (ws / 2.0f);
					float ys = (Rokon.getActivity().getGameHeight() / 2.0f) - (hs / 2.0f);
					float xe = (Rokon.getActivity().getGameWidth() / 2.0f) - (we / 2.0f);
					float ye = (Rokon.getActivity().getGameHeight() / 2.0f) - (he / 2.0f);

					sprGameover.setSize(ws, hs);
					sprGameover.resize(we, he, 1500, 0);
					sprGameover.setXY(xs, ys);
					sprGameover.moveTo(xe, ye, 1500L, 0, null);
					sprGameover.fade(0.0f, 1.0f, nTime, 1);

					try {
						// A separate one-shot player for the game-over sound, so the music player
						// is left as it is.
						MediaPlayer mp = new MediaPlayer();
						AssetFileDescriptor afd = Rokon.getActivity()
								.getAssets()
								.openFd("sound/game_over.ogg");
						mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
								afd.getLength());
						afd.close();
						// The player is released once the sound has played.
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mpEnd) {
								mpEnd.release();
							}
						});
						mp.prepare();
						mp.start();
					} catch (IOException e) {
						e.printStackTrace();
					}

					GameStop(3000);
				}
			}
		}
	}

	/**
	 * Fades a note that reached the goal line unless it is already finished.
	 */
	public void callbackNoteGoalLineArrived(ZNoteReader.NoteData nd) {
		if (nd.bFinish == false) {
			nd.sprNote.fade(1.0f, 0.0f, 165, 0);
		}
	}

	/**
	 * Hides a tune marker once it reaches the goal line.
	 */
	public void callbackTuneGoalLineArrived(Sprite sprTune) {
		sprTune.hide();
	}

	/**
	 * 판정 텍스트의 콜백(위치 이동)
	 * 
	 * @param nIdx
	 *            판정 번호
	 */
	public void callbackJudgeText(int nIdx) {
		int nComboAniTick = 35;
		float we = m_ipStrEffect.getImageInfo(nIdx + 1).m_Texture.getWidth();
		float he = m_ipStrEffect.getImageInfo(nIdx + 1).m_Texture.getHeight();
		we -= we * 0.3f;
		he -= he * 0.3f;

		float xe = (Rokon.getActivity().getGameWidth() - we) / 2;
		float ye = GOAL_LINE_POS_Y - 70 - he / 2;

		m_sprJudgeText.resize(we, he, nComboAniTick, 0);
		m_sprJudgeText.moveTo(xe, ye, nComboAniTick, 0);
	}

	/**
	 * 노트의 쥐기/떼기 후 종료 체크
	 */
	public void CheckNoteRelease() {
		// 판정을 한다.
		float fIs = (float) (Time.getTicks() - m_ZNote.m_lPlayTick + (DataSaveFile
				.getInstance().getOptionData().m_nAudioSync)) / 1000;
		ZNoteReader.NoteData nd;

		while (null != (nd = m_NotePool.ArrayNoteDataPop(fIs))) {
			// 실패 관련 처리
			setJudgmentEffect(GameData.IDX_NOTE_MISS, null);
			// 콤보 끊김(중단)
			GameData.addM_nCombo(GameData.IDX_NOTE_MISS);
			GameData.addM_nJudgementCount(GameData.IDX_NOTE_MISS);
			m_scoreNumber.HideCombo();
		}
	}

	/**
	 * 멀티터치용 보존 데이터
	 */
	class clsButtonTouch {
		boolean m_bActive;
		int m_nButton;

		public void reset() {
			this.m_bActive = false;
			this.m_nButton = -1;
		}

		public void set(int nButton) {
			this.m_bActive = true;
			this.m_nButton = nButton;
		}

		public int getButton() {
			return this.m_nButton;
		}
	}
}
