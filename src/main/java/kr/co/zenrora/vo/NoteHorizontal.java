/*
 * Drives the falling notes of the horizontal game layout: it builds fixed sprite pools for bar
 * lines, notes, long-note bodies and hold effects, then each frame MoveTune and MoveNote take due
 * entries from a ZNoteReader and animate pooled sprites from a point at screen centre down to the
 * goal line. Every launched note is also kept in m_vND in launch order, where the judging methods
 * find it by time and key and remove it. InitTempo must run after construction to set the shared
 * static travel time and reset the pools. RestartGame clears state between runs; Release drops the
 * atlases and sets both lists to null, so list-using methods cannot follow it.
 */
package kr.co.zenrora.vo;

import com.stickycoding.rokon.Callback;
import com.stickycoding.rokon.RokonActivity;
import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;
import com.stickycoding.rokon.Texture;
import com.stickycoding.rokon.TextureAtlas;
import com.stickycoding.rokon.Time;
import com.stickycoding.rokon.device.Vibrator;

import java.util.Iterator;
import java.util.Vector;

import kr.co.zenrora.activity.ActivityMainGame;
import kr.co.zenrora.activity.ActivitySkinStore;
import kr.co.zenrora.scene.SceneHorizontal;
import kr.co.zenrora.util.DataSaveFile;

import ndk.NoteReader.ZNoteReader;
import ndk.NoteReader.ZNoteReader.NoteData;

public class NoteHorizontal {
	
	/**
	 * Tempo inputs kept by InitTempo; only their product, via m_fMoveTime, affects motion.
	 */
	private float m_fBeatTime;
	private float m_fBaseBeat;
	private float m_fBaseTempo;
	
	/**
	 * Travel time in milliseconds from the start line to the goal line. It is static, so every
	 * instance and other classes share the last value InitTempo computed.
	 */
	public static float	m_fMoveTime;
	
	private final int	MOVEMENT_TYPE	= 2;
	private final int	INIT_POS_Y	= -100;
	
	/**
	 * Pool sizes. Pools are reused round-robin, so more notes, long bodies or bar lines on screen
	 * than these counts would take over a sprite that is still moving.
	 */
	private final int	MAX_NOTE_POOL_COUNT = 70;				// 최대 풀 수
	private final int	MAX_LONG_POOL_COUNT = 15;
	private final int	MAX_TUNE_POOL_COUNT = 5;
	
	private final byte	TEXTURE_TYPE_NOTE = 0;
	private final byte	TEXTURE_TYPE_TUNE = 1;
	private final byte	TEXTURE_TYPE_LONG_NORMAL = 2;
	private final byte	TEXTURE_TYPE_EFFECT = 3;
	private final byte	TEXTURE_TYPE_LONG_TOUCH = 4;
	
	private final byte	TEXTURE_NOTE_COL = 5;
	private final byte	TEXTURE_NOTE_ROW = 4;
	
	private final float	FADE_OUT_RATE[] = {1.1f, 1.1f, 1.12f, 1.13f, 1.17f};
	/**
	 * Indexed by ActivityMainGame.SELECT_NOTE_SPEED to shorten or lengthen the fade-in of a
	 * long-note body relative to its travel time.
	 */
	private final float	FADE_IN_RATE[] = {1f, 1f, 0.9f, 0.87f, 0.83f};
	
	/**
	 * Horizontal offsets of each lane centre from the screen centre, indexed by note key.
	 */
	private final int	NOTE_5KEY_POS[] = {-235, -119, 0, 119, 235};
	private final int	NOTE_3KEY_POS[] = {-195, 0, 195};
	
	/**
	 * Tilt of each lane's long-note body, mirrored around the middle lane so bars lean toward the
	 * centre start point.
	 */
	private final float	ROTATE_LONG_NOTE_5KEY[] = {28f, 15f, 0f, -15f, -28f};		// 5키 일때 롱노트 회전각
	private final float	ROTATE_LONG_NOTE_3KEY[] = {24f, 0f, -24f}; 					// 3키 일때 롱노트 회전각
	private float	ROTATE_LONG_NOTE[]	= null;
		
	/**
	 * The long note currently held in each lane, or null; set by LongNoteTouch and cleared by
	 * LongNoteTouchStop and RestartGame.
	 */
	private ZNoteReader.NoteData	IS_TOUCH_LONG_NOTE[] = new ZNoteReader.NoteData[5];
	
	/**
	 * Fraction of the travel time by which crazy-time notes and bar lines are held back, indexed
	 * by multiplier 0 to 3.
	 */
	private final float	KRAZY_TIME_ADD_SPEED[] = {0f, 0.15f, 0.25f, 0.35f}; 
	
	private int		KEY_TYPE = 0;
	
	private Texture	m_texNoteTune[] = new Texture[5];
	
	/**
	 * Next slot to hand out in each sprite pool; each wraps to 0 when it reaches its pool size.
	 */
	private int	m_nNoteQueueIDX = 0;
	private int	m_nTuneQueueIDX = 0;
	private int	m_nLongQueueIDX = 0;
	
	/**
	 * Notes already on screen, in launch order, waiting to be judged; all access is synchronized
	 * on the vector.
	 */
	Vector<ZNoteReader.NoteData>	m_vND = new Vector<NoteData>(80, 5);
	/**
	 * Crazy-time notes whose sprite launch is delayed until fHorizontalKrazyTime, in the order
	 * they were read.
	 */
	Vector<ZNoteReader.NoteData>	m_vKrazyTimeND = new Vector<NoteData>();
	/**
	 * Tick of the last hold tick reported per lane, used to space LongNoteTouchCheck results 120
	 * ms apart.
	 */
	long[]							m_lLongTouchCheck = new long[5];
	
	private int	m_nSpeedMode = 0;
	private int	m_nFade = 0;
	
	private TextureAtlas	m_taNote;
	private TextureAtlas	m_taEffect;
	
	/**
	 * Size of one note tile; the atlas grid is 5 columns by 4 rows, and 3-key mode widens it by
	 * half.
	 */
	private int					NOTE_WIDTH;
	private int					NOTE_HEIGHT;
	/**
	 * Y where notes and bar lines appear, 328 units above the vertical centre of the game area;
	 * static and rewritten by each construction.
	 */
	public static float			LINE_START_POS_Y = 0f;
	private Sprite				m_sprTune[];
	private Sprite				m_sprLong[];
	private Sprite				m_sprNote[];
	
	private Sprite				m_sprEffect[];
	
	private float				m_fHalfX;
	private float				m_fHalfY;
	
	/**
	 * Lane offsets and long-note angles for the active key count; left null if the key type is
	 * neither 3 nor 5.
	 */
	private int					NOTE_KEY_POS[];
	
	/**
	 * Loads the note skin (index 2 uses the bundled horizontal texture, any other index a
	 * purchased skin) plus bar, long-note and effect textures, then creates every pooled sprite
	 * and adds it to the given scene layer. Note, tune and long-note textures share one 2048 by
	 * 2048 atlas; the effect uses its own atlas.
	 */
	public NoteHorizontal(Scene scene, int nLayer, int nKeyType, int nSpeedMode, int nFade) {
		
		KEY_TYPE = nKeyType;
		m_nSpeedMode = nSpeedMode;
		m_nFade = nFade;
		
		LINE_START_POS_Y = (RokonActivity.getGameHeight() / 2.0f) - 328;
				
		m_taNote = new TextureAtlas(5, 2048, 2048);
		
		// 현재 선택된 노트타입을 불러온다.
		int	nNoteSkinIDX = DataSaveFile.getInstance().getSkinInformation().m_nHorizontalNoteSkinIDX;
		if(2 == nNoteSkinIDX) {	// 가로일 경우 현재 기본 스키너다.
			m_taNote.insert(m_texNoteTune[TEXTURE_TYPE_NOTE] = new Texture("horizontal_basic/NS_01_2.png", TEXTURE_NOTE_COL, TEXTURE_NOTE_ROW));
		} else {
			m_taNote.insert(m_texNoteTune[TEXTURE_TYPE_NOTE] = new Texture(nNoteSkinIDX, ActivitySkinStore.CHANGE_NOTE_SKIN_NAME_HORIZONTAL, TEXTURE_NOTE_COL, TEXTURE_NOTE_ROW)); // 가로 일 경우 무조건 변경된 노트 타입이다.
		}
		
		m_taNote.insert(m_texNoteTune[TEXTURE_TYPE_TUNE]	= new Texture("horizontal_basic/bar.png"));
		m_taNote.insert(m_texNoteTune[TEXTURE_TYPE_LONG_NORMAL]	= new Texture("horizontal_basic/longnote_normal.png", 6, 1));
		m_taNote.insert(m_texNoteTune[TEXTURE_TYPE_LONG_TOUCH]	= new Texture("horizontal_basic/longnote_light.png", 3, 1));
		m_taNote.complete();
						
		m_taEffect = new TextureAtlas(1);
		m_taEffect.insert(m_texNoteTune[TEXTURE_TYPE_EFFECT] = new Texture("long_click_effect/long_effect_click.png", 4, 1));
		m_taEffect.complete();
		
		// Tile size is the skin texture divided by its grid, for example a 1000 by 800 image gives
		// 200 by 200 tiles, and 300 wide in 3-key mode.
		NOTE_WIDTH = m_texNoteTune[TEXTURE_TYPE_NOTE].getWidth() / TEXTURE_NOTE_COL;
		NOTE_HEIGHT = m_texNoteTune[TEXTURE_TYPE_NOTE].getHeight() / TEXTURE_NOTE_ROW;
		
		// 3키 일때 노트의 크기를 길게 변경한다.
		if(3 == KEY_TYPE)	{
			NOTE_WIDTH += NOTE_WIDTH * 0.5f;
		}
		
		// 노트 악보선 - 풀링 시킬제 크기는 동일함
			m_sprTune = new Sprite[MAX_TUNE_POOL_COUNT];
			// Bar-line sprites start off screen at y -100 with the full bar size; MoveTune shrinks
			// them to zero before each run.
			for(int i = 0; i < m_sprTune.length; i++) {
				m_sprTune[i] =	new Sprite(0, INIT_POS_Y,
											m_texNoteTune[TEXTURE_TYPE_TUNE].getWidth(),
											m_texNoteTune[TEXTURE_TYPE_TUNE].getHeight());
				m_sprTune[i].setName("tune_key_" + i);
				m_sprTune[i].setTexture(m_texNoteTune[TEXTURE_TYPE_TUNE]);
				scene.add(nLayer, m_sprTune[i]);
			}
		
		// 롱노트 - 풀링 시킬체 크기 이후 변동
			m_sprLong = new Sprite[MAX_LONG_POOL_COUNT];
			
			// Long bodies start with zero size; even slots get the normal texture and odd slots
			// the touch texture, though LongNoteNormal sets the normal texture again on each use.
			for(int i = 0; i < m_sprLong.length; i++) {
				m_sprLong[i] = new Sprite(0, RokonActivity.getGameWidth(), 0, 0);
				m_sprLong[i].setName("long_" + i);
				m_sprLong[i].setBlendFunction(ActivityMainGame.BLEND_FUNCTION);
				if(0 == i % 2)	m_sprLong[i].setTextureTile(m_texNoteTune[TEXTURE_TYPE_LONG_NORMAL], 0);
				else			m_sprLong[i].setTextureTile(m_texNoteTune[TEXTURE_TYPE_LONG_TOUCH], 0);
				scene.add(nLayer, m_sprLong[i]);
			}
		
		// 일반노트
			m_sprNote = new Sprite[MAX_NOTE_POOL_COUNT];
			// Note sprites start with zero size so nothing is drawn until Moving grows them.
			for(int i = 0; i < m_sprNote.length; i++) {
				m_sprNote[i] =	new Sprite(0, INIT_POS_Y, 0, 0);
				m_sprNote[i].setName("note_key_" + i);
				m_sprNote[i].setTextureTile(m_texNoteTune[TEXTURE_TYPE_NOTE], 0);
				scene.add(nLayer, m_sprNote[i]);
			}
		
		// 이팩트
			m_sprEffect = new Sprite[MAX_NOTE_POOL_COUNT];
			
			// Effect sprites are fetched by lane key, so only the first slots are shown by this
			// code.
			for(int i = 0; i < m_sprEffect.length; i++) {
				m_sprEffect[i] = new Sprite(RokonActivity.getGameWidth(), 0, 10, 10);
				m_sprEffect[i].setName("long_effect_" + i);
				m_sprEffect[i].setBlendFunction(ActivityMainGame.BLEND_FUNCTION);
				m_sprEffect[i].setTextureTile(m_texNoteTune[TEXTURE_TYPE_EFFECT], 0);
				scene.add(nLayer, m_sprEffect[i]);
			}
		
		// 가로 모드이니 가로로 스왑함.
		m_fHalfX = RokonActivity.getGameWidth() / 2f;
		m_fHalfY = RokonActivity.getGameHeight() / 2f;
		
		switch(nKeyType)
		{
			case 3:
				NOTE_KEY_POS = NOTE_3KEY_POS;
				ROTATE_LONG_NOTE = ROTATE_LONG_NOTE_3KEY;
				break;
			case 5:
				NOTE_KEY_POS = NOTE_5KEY_POS;
				ROTATE_LONG_NOTE = ROTATE_LONG_NOTE_5KEY;
				break;
		}
	}	

	/**
	 * Builds m_fMoveTime in milliseconds. Example: beat 0.5 s and base beat 0.25 give 125 ms, plus
	 * half gives 187.5; fMaxSpeed is 140.625, so speed mode 2 subtracts 70.3125 and leaves
	 * 117.1875 ms. Modes outside 1 to 4 keep 187.5. It ends by resetting all pools and lists.
	 */
	public void InitTempo(float fBeatTime, float fBaseBeat, float fBaseTempo) {
		m_fBeatTime = fBeatTime;
		m_fBaseBeat = fBaseBeat;
		m_fBaseTempo = fBaseTempo;
		// 노트이동 시간 연산
		// 박자비트 * 4분음표 비트 값 * 1000(ms) * 1.5(노트가 벽에부터 이어폰까지 이동하는 거리비율)
		// ex) 120bpm = 0.5sec * 0.25(base beat) * 1000(milli sec) = 125ms
		//     60bpm  = 1sec * 0.25(base beat) * 1000(milli sec) = 250ms
		m_fMoveTime = m_fBeatTime * m_fBaseBeat * 1000.0f;
		
		// 싱크 딜레이가 적정 스피드를 넘지 않게 하기 위해 스피드를 미리 빠르게 올림.
		m_fMoveTime += m_fMoveTime * 0.5f;
		// 위너블 속도 변경 퍼센트 조정
		float fMaxSpeed = m_fMoveTime - (m_fMoveTime / 4);
		switch(m_nSpeedMode) {
		case 1:
			m_fMoveTime -= fMaxSpeed * 0.25f;
			break;
		case 2:
			m_fMoveTime -= fMaxSpeed * 0.50f;
			break;
		case 3:
			m_fMoveTime -= fMaxSpeed * 0.65f;
			break;
		case 4:
			m_fMoveTime -= fMaxSpeed * 0.85f;
			break;
		}
		RestartGame();
	}
	
	/**
	 * Marks both atlases unloaded and empties and nulls the note lists; safe to call twice for the
	 * atlases, but the lists must be non-null.
	 */
	public void Release() {
		if(null != m_taNote) {
			m_taNote.setUnloaded();
			m_taNote = null;
		}
		if(null != m_taEffect) {
			m_taEffect.setUnloaded();
			m_taEffect = null;
		}
		
		m_vND.clear();
		m_vKrazyTimeND.clear();
		
		m_vND = null;
		m_vKrazyTimeND = null;
	}
	
	/**
	 * Stops every tween, fade and pending arrival callback so a sprite from the last run cannot
	 * report a hit, parks sprites off screen, forgets held long notes and empties both lists.
	 */
	public void RestartGame() {
		m_nNoteQueueIDX = 0;
		m_nTuneQueueIDX = 0;
		
		for(int i = 0; i < m_sprTune.length; i++) {
			m_sprTune[i].stop();
			m_sprTune[i].stopFade();
			m_sprTune[i].clearCallback();
			m_sprTune[i].setXY(0, INIT_POS_Y);
			m_sprTune[i].setXY(RokonActivity.getGameWidth(), INIT_POS_Y);
		}
		
		for(int i = 0; i < m_sprNote.length; i++) {
			m_sprNote[i].stop();
			m_sprNote[i].stopFade();
			m_sprNote[i].clearCallback();
			m_sprNote[i].setXY(RokonActivity.getGameWidth(), INIT_POS_Y);
		}
		
		for(int i = 0; i < m_sprLong.length; i++) {
			m_sprLong[i].stop();
			m_sprLong[i].stopFade();
			m_sprLong[i].clearCallback();
			m_sprLong[i].setSize(0, 0);
			m_sprLong[i].rotate( 0);
			m_sprLong[i].setXY(RokonActivity.getGameWidth(), 0);
		}
		
		for(int i = 0; i < IS_TOUCH_LONG_NOTE.length; i++) {
			IS_TOUCH_LONG_NOTE[i] = null;
		}
		
		m_vND.clear();
		m_vKrazyTimeND.clear();
	}
	
	/**
	 * Round-robin pool accessors; they never return null and never check whether the handed-out
	 * sprite is still in use.
	 */
	public Sprite getTunePool() {
		if(MAX_TUNE_POOL_COUNT <= m_nTuneQueueIDX) {
			m_nTuneQueueIDX = 0;
		}
		return m_sprTune[m_nTuneQueueIDX++];
	}
	
	public Sprite getNotePool() {
		if(MAX_NOTE_POOL_COUNT <= m_nNoteQueueIDX) {
			m_nNoteQueueIDX = 0;
		}
		// Size is zeroed here so a reused note does not flash at its old size before Moving
		// resizes it.
		Sprite	sprNote = m_sprNote[m_nNoteQueueIDX++];
		sprNote.setSize(0f, 0f);
		return sprNote;
	}
	
	public Sprite getLongPool() {
		if(MAX_LONG_POOL_COUNT <= m_nLongQueueIDX) {
			m_nLongQueueIDX = 0;
		}
		return m_sprLong[m_nLongQueueIDX++];
	}
	
	/**
	 * Launches at most one bar line per call, once the song time passes its play time plus the
	 * crazy-time delay. The travel time is shortened by the same fraction, for example multiplier
	 * 1 gives 85 percent of m_fMoveTime, so the bar still reaches the goal line about on beat.
	 */
	public void MoveTune(ZNoteReader zr, final float fIsTime, int nKrazyTimeX) {
			// 롱노트는 악보선 빨리나오고
			// 악보선은 +0.5에서 나옴
			NoteData	nd = zr.getNoteData_Tune();
			if(null != nd) {
				if(fIsTime >= nd.fPlayTime + KRAZY_TIME_ADD_SPEED[nKrazyTimeX]) {
					zr.popNoteData_Tune();
					// The bar grows from zero to full size over the same time it moves, giving a
					// perspective effect toward the goal line.
					float	fTime = m_fMoveTime - m_fMoveTime * KRAZY_TIME_ADD_SPEED[nKrazyTimeX];
					Sprite	sprTune = getTunePool();
					if(null != sprTune) {
						float	w = m_texNoteTune[TEXTURE_TYPE_TUNE].getWidth();
						float	h = m_texNoteTune[TEXTURE_TYPE_TUNE].getHeight();
						float	fGoalY = SceneHorizontal.GOAL_LINE_POS_Y - h / 2;
						sprTune.show();
						sprTune.setSize(0f, 0f);
						sprTune.resize(w, h, (int) (fTime), MOVEMENT_TYPE);
						sprTune.setXY(m_fHalfX, LINE_START_POS_Y);
						sprTune.moveTo(m_fHalfX - w / 2, fGoalY,
								(int) (fTime), MOVEMENT_TYPE,
								new Callback("callbackTuneGoalLineArrived", sprTune));
					}
				}
			}
	}
	
	/**
	 * Launches every note due within one travel time of now, in reader order, so several notes can
	 * start in the same frame. Multipliers outside 0 to 4 launch nothing and leave notes in the
	 * reader.
	 */
	public void MoveNote(ZNoteReader zr, final float fIsTime, int nKrazyTimeX) {
		if(0 <= nKrazyTimeX && 5 > nKrazyTimeX) {
			float	fTime = m_fMoveTime;
			NoteData	nd;
			while(true) {
				nd = zr.getNoteData_Note();
				if(null != nd &&
						// 곡시작 시간이후이고 현재 시간이 
						fIsTime + (fTime / 1000.0f) >= nd.fPlayTime) {
					zr.popNoteData_Note();
					
					// Registered for judging before the sprite exists, so a delayed crazy-time
					// note can already be hit or missed.
					ArrayNoteDataPush(nd);
					nd.byKrazyTimeX = (byte) nKrazyTimeX;
					
					// 크레이지 타임이면
					if(0 < nKrazyTimeX && 3 >= nKrazyTimeX) {
						// The launch is delayed by a fraction of travel time. Example: now 10.0 s,
						// travel 200 ms, multiplier 2 gives launch at 10.05 s.
						nd.fHorizontalKrazyTime = (fIsTime + (fTime / 1000.0f) * KRAZY_TIME_ADD_SPEED[nKrazyTimeX]);
						m_vKrazyTimeND.add(nd);
					} else {
						Moving(nd, fTime);
					}
					continue;
				}
				break;
			}
		}
	}
	
	/**
	 * Launches every delayed note whose time has come and stops at the first one that is not, so
	 * it relies on m_vKrazyTimeND being in launch-time order.
	 */
	public void MovingKrazyTimeNote(float fIsTime) {
		// 동기화 오류... 그리고 꽤나 필요없는 주기(매 프렘)로 실행되는 아깝다..
		try {
			synchronized (m_vKrazyTimeND) {
				NoteData	nd;
				Iterator<NoteData>	iter = m_vKrazyTimeND.iterator();
				while(iter.hasNext()) {
					nd = iter.next();
					if(fIsTime >= nd.fHorizontalKrazyTime) {
						iter.remove();
						// Travel time is what is left until the play time; in the example above a
						// note due at 10.2 s launched at 10.05 s moves for 150 ms and arrives on
						// time.
						Moving(nd, (nd.fPlayTime - nd.fHorizontalKrazyTime) * 1000);
						continue;
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes a pooled sprite, links it to the note and tweens it from the centre start point,
	 * growing from zero, to the lane position on the goal line over fTick milliseconds. Notes with
	 * a positive end time that are not type 1 also get a long body.
	 */
	private void Moving(NoteData nd, float fTick) {
		final Sprite	sprNote = getNotePool();
		if(null != sprNote) {
			nd.sprNote = sprNote;
			
			float	fsx = m_fHalfX;
			float	fsy = LINE_START_POS_Y;
			float	fx = 0f;
			float	fy = 0f;
			
			switch(KEY_TYPE) {
			case 3:
				fx = m_fHalfX + NOTE_KEY_POS[nd.iKey] - NOTE_WIDTH / 2;
				break;
			case 5:
				fx = m_fHalfX + NOTE_KEY_POS[nd.iKey] - NOTE_WIDTH / 2;
				break;
			}
			
			// Sprites are positioned by their top-left corner, so half the tile height and width
			// are subtracted to centre the note on the goal line and lane.
			float 	fMiddleY = SceneHorizontal.GOAL_LINE_POS_Y - NOTE_HEIGHT / 2;
			
			sprNote.show();
			
			sprNote.stop();
			sprNote.stopFade();
			sprNote.stopAnimation();
			sprNote.setSize(0f, 0f);
			
			sprNote.setAlpha(1f);
			// 중점인 대로 회전할 수 있게 한다.
			sprNote.setRotation(0f, sprNote.getWidth() / 2, sprNote.getHeight() / 2);
			sprNote.resize(NOTE_WIDTH, NOTE_HEIGHT, ((int) fTick), MOVEMENT_TYPE);
			sprNote.setXY(fsx, fsy);
			
			switch(KEY_TYPE) {
			case 3:
				// 3키 일 경우 (3키 노트 - 키번호 + 1 + (KrazyTimeX * 인덱스 키숫자))
				sprNote.setTextureTile(nd.iKey + 1, nd.byKrazyTimeX);
				break;
			case 5:
				// 5키 일 경우
				sprNote.setTextureTile(nd.iKey, nd.byKrazyTimeX);
				break;
			}
			
			// Fade mode 1 fades the note out over 90 percent of its trip and registers no arrival
			// callback; modes 0 and 2 get the callback with the note data.
			switch(m_nFade)	{
				case 0:
					sprNote.setAlpha(1f);
					sprNote.moveTo(fx, fMiddleY,
									(int) (fTick), MOVEMENT_TYPE,
									new Callback("callbackNoteGoalLineArrived", nd));
					break;
				case 1:
					// 나타나면서 바로 아래로 이동
					sprNote.fade(1f, 0f, (int) (fTick * 0.9), 4);
					sprNote.moveTo(		fx, fMiddleY, (int) (fTick), MOVEMENT_TYPE, null);
					break;
				case 2:
					// Moving 노트가 투명하게 있다가 보이면서 나타난다.
					sprNote.fade(0f, 1f, (int) (fTick), 4);
					sprNote.moveTo(fx, fMiddleY, ((int) (fTick)), MOVEMENT_TYPE, new Callback("callbackNoteGoalLineArrived", nd));
					break;

			}
			if(1 != nd.iType
				&&
				0 < nd.fDataTime) {
				// 콜백일때문에 오선본다 와야된다. 
				final Sprite	sprLong = getLongPool();
				LongNoteNormal(nd, sprLong, fTick);
			}
		}
	}
	
	/**
	 * Places the long-note body as a bar from the goal line up toward the start line, tilted to
	 * its lane angle and pivoted at its bottom centre so its lower end stays on the lane at the
	 * goal line. It plays frames 0 to 5 of the normal texture every 80 ms.
	 */
	void LongNoteNormal(NoteData nd, final Sprite sprLong, final float fTick) {
		final float fLongTime = (nd.fDataTime - nd.fPlayTime) * 1000;
		sprLong.stop();
		sprLong.stopAnimation();
		sprLong.show();
		sprLong.setAlpha(1f);
		
		sprLong.setTextureTile(m_texNoteTune[TEXTURE_TYPE_LONG_NORMAL], 0);
		sprLong.animate(0, 5, 80);
		
		int		nKey = nd.iKey;
		double	rad;
		
		float fOrgHeight = SceneHorizontal.GOAL_LINE_POS_Y - LINE_START_POS_Y;
		float fHeight = fOrgHeight;
		
		switch(KEY_TYPE) {
		case 3:
			switch(nKey) {
			case 0:
				rad = Math.toRadians(ROTATE_LONG_NOTE[0]);
				// Dividing by cos of the tilt keeps the tilted bar's vertical reach equal to the
				// straight distance; for the 28 degree outer 5-key lanes cos is about 0.883, so
				// the bar is about 13 percent longer. Cosine is symmetric, so one angle entry
				// serves both mirrored lanes.
				fHeight = fOrgHeight / (float) Math.cos(rad);
				break;
			case 2:
				rad = Math.toRadians(ROTATE_LONG_NOTE[0]);
				fHeight = fOrgHeight / (float) Math.cos(rad);
				break;
			}
			break;
		case 5:
			switch(nKey) {
			case 0:
			case 4:
				rad = Math.toRadians(ROTATE_LONG_NOTE[0]);
				fHeight = fOrgHeight / (float) Math.cos(rad);
				break;
			case 1:
			case 3:
				rad = Math.toRadians(ROTATE_LONG_NOTE[1]);
				fHeight = fOrgHeight / (float) Math.cos(rad);
				break;
			}
			break;
		}
		
		nd.sprLongNote = sprLong;
		
		switch(m_nFade) {
			case 0:
				// 바로 나오기 + 끝쪽 회전
				sprLong.setAlpha(1f);
				break;
			case 1:
				// 나타나면서 바로 아래로 이동
				sprLong.fade(1f, 0f, (int) (fTick * 0.9), 4);
				break;
			case 2:
				// Moving
				sprLong.fade(0f, 1f, (int) (FADE_IN_RATE[ActivityMainGame.SELECT_NOTE_SPEED] * fTick), 2);
				break;
		}
		// 끝쪽 회전 각도를 이때 적용한다. 회전 센터는 달라져서 안됨
		sprLong.setSize(m_texNoteTune[TEXTURE_TYPE_LONG_NORMAL].getWidth() / 6, fHeight);
		sprLong.setXY(m_fHalfX + NOTE_KEY_POS[nd.iKey] - sprLong.getWidth() / 2f,
					  SceneHorizontal.GOAL_LINE_POS_Y - sprLong.getHeight());
		
		sprLong.setRotation(ROTATE_LONG_NOTE[nd.iKey], 
			    			sprLong.getWidth() / 2f,
			    			sprLong.getHeight());
		
		// Length kept on the note for later use by other code.
		sprLong.SetClippingEnable(nd);
		
		nd.fLongNoteMove = fHeight;
	}
	
	/**
	 * Called when a long note is pressed: switches its body to the touch texture, cancels any
	 * fade, shows the lane's hit effect on the goal line and records the note as held with the
	 * current tick.
	 */
	public void LongNoteTouch(NoteData nd) {
		Sprite	sprLong		 = nd.sprLongNote;
		Sprite	sprEffect	 = m_sprEffect[nd.iKey];

		if(null != sprLong) {
			sprLong.stopFade();
			sprLong.setAlpha(1f);
			sprLong.animate(0, 2, 80);
			
			final Texture tex = m_texNoteTune[TEXTURE_TYPE_EFFECT];
			
			sprEffect.show();
			sprEffect.stop();
			sprEffect.stopFade();
			sprEffect.setAlpha(1f);
			sprEffect.clearCallback();
			sprEffect.setTextureTile(tex, 0);
			sprEffect.setSize(tex.getWidth() / 4, tex.getHeight());
			float	fx = RokonActivity.getGameWidth() / 2f + NOTE_KEY_POS[nd.iKey] - sprEffect.getWidth() / 2f;
			float	fy = SceneHorizontal.GOAL_LINE_POS_Y - sprEffect.getHeight() / 2f;
			sprEffect.setXY(fx, fy);

			sprLong.setTextureTile(m_texNoteTune[TEXTURE_TYPE_LONG_TOUCH], 0);
			sprEffect.animate(0, 2, 240);
			IS_TOUCH_LONG_NOTE[nd.iKey] = nd;
			m_lLongTouchCheck[nd.iKey] = Time.getTicks();
		}
	}
	
	/**
	 * Releases the lane's held long note, hides its effect, fades the body out over 100 ms and
	 * stops long vibration. Returns true only if released early: song time is ticks since play
	 * start plus audio sync, in seconds, and 0.165 s of grace is allowed. Example: release at 4.0
	 * s with the end at 4.3 s gives 4.165 < 4.3, so true.
	 */
	public boolean LongNoteTouchStop(int iKey) {
		NoteData nd = IS_TOUCH_LONG_NOTE[iKey];
		if(null == nd) {
			return false;
		}
		IS_TOUCH_LONG_NOTE[iKey] = null;
		
		LongNoteEffectStop(iKey);
		Sprite	sprLong = nd.sprLongNote;

		if(null == sprLong) {
			return false;
		}
		
		switch(m_nFade)
		{
			case 0:
			case 2:
				sprLong.fade(1f, 0f, 100, 0);
				break;
			
			case 1:
				sprLong.fade(1f, 0f, 100, 0);
				break;
		}
		
		if(DataSaveFile.VIBRATION_TYPE_LONG == DataSaveFile.getInstance().getOptionData().m_byVibration) {
			Vibrator.cancel();
		}
		
		float	fTime;
		fTime = (Time.getTicks() - ((SceneHorizontal) sprLong.getParentScene()).m_ZNote.m_lPlayTick + DataSaveFile.getInstance().getOptionData().m_nAudioSync) / 1000.0f;
		// 롱노트 끝에 도달하기 전에 뗐으면 true
		boolean bResult;
		if(fTime + 0.165f >= nd.fDataTime) {
			bResult = false;
		} else {
			bResult = true;
		}
		return bResult;
	}
	
	private void LongNoteEffectStop(int iKey) {
		if(0 > iKey || m_sprEffect.length <= iKey) {
			return;
		}
		
		Sprite	sprEffect = m_sprEffect[iKey];
		if(null == sprEffect) {
			return;
		}
		sprEffect.stop();
		sprEffect.stopAnimation();
		sprEffect.hide();
	}
	
	/**
	 * While a lane is held, returns true at most once per 120 ms of ticks, each time restarting
	 * the interval; once the play time reaches the note's end it releases the hold and returns
	 * false.
	 */
	public boolean LongNoteTouchCheck(int iKey, float fPlayTime) {

		boolean	bResult = false;
		if(null == IS_TOUCH_LONG_NOTE[iKey]) {
			return false;
		} else if(IS_TOUCH_LONG_NOTE[iKey].fDataTime <= fPlayTime) {
			LongNoteTouchStop(iKey);
			return false;
			
		} else {
			long	lTick = Time.getTicks();
			
			if(lTick >= m_lLongTouchCheck[iKey] + 120) {
				m_lLongTouchCheck[iKey] = lTick;
				return true;
			}
		}
		
		return bResult;
	}
	
	// 검색을 위해 배열에 저장시킨다.
	private void ArrayNoteDataPush(NoteData nd) {
		try {
			synchronized (m_vND) {
				m_vND.add(nd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops notes already judged, then returns the first note more than JUDGE_BAD past its time,
	 * removed from the list, fading its body in modes 0 and 2. It stops at the first note more
	 * than JUDGE_BAD ahead, returns one note per call so callers loop, and returns null when none
	 * is late.
	 */
	public NoteData ArrayNoteDataPop(final float fTime) {
		try {
			synchronized (m_vND) {
				NoteData	nd;
				Iterator<NoteData>	iter = m_vND.iterator();
				while(iter.hasNext()) {
					nd = iter.next();
					if(nd.bFinish) {
						iter.remove();
						continue;
					}
					if(fTime - ActivityMainGame.JUDGE_BAD > nd.fPlayTime) {	// 성공한 0.125에서 +-4 즉 +0.5 후까지 성공에서 실패하나 0.135초이니....
						iter.remove();
						if(null != nd.sprLongNote) {
							switch(m_nFade) {
								case 0:
								case 2:
									nd.sprLongNote.fade(1f, 0f, 100, 0);
									break;
								case 1:
									break;
							}
						}
						return nd;
					} else if(fTime + ActivityMainGame.JUDGE_BAD < nd.fPlayTime) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Judges a tap: scans in launch order, skips judged notes and stops once notes are more than
	 * JUDGE_BAD ahead; the first unjudged note in the tapped lane is marked, hidden or taken off
	 * the delay list, graded by its distance from the play time, removed and returned. Returns
	 * null if the lane has no note in range.
	 */
	public NoteData ArrayNoteDataCheck(int nKey, final float fTime) {
		try {
			synchronized (m_vND) {
				NoteData			nd;
				Iterator<NoteData>	iter = m_vND.iterator();
				while(iter.hasNext()) {
					nd = iter.next();
					if(nd.bFinish) { continue; }
					
					if(fTime + ActivityMainGame.JUDGE_BAD < nd.fPlayTime) {
						break;
					} else if(nd.iKey == nKey) {
						nd.bFinish = true;
						
						// 노트가 맞았으니 더이상 작동안하게 처리한다.
						// A crazy-time note still waiting for its delayed launch has no sprite yet
						// and is taken off the launch list.
						if(null != nd.sprNote) {
							nd.sprNote.clearCallback();
							nd.sprNote.hide();
						} else {
							m_vKrazyTimeND.remove(nd);
						}
						
						float	fDist = Math.abs(fTime - nd.fPlayTime);
						// 성공
						if(ActivityMainGame.JUDGE_KRAZY > fDist) {
							nd.byJudge = GameData.IDX_NOTE_KRAZY;
						// 굿
						} else if(ActivityMainGame.JUDGE_GOOD > fDist) {
							nd.byJudge = GameData.IDX_NOTE_GOOD;
						// 미스
						} else {
							nd.byJudge = GameData.IDX_NOTE_BAD;
						}
						iter.remove();
						return nd;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Picks the first note whose time has passed and randomly grades it by shifting its play time:
	 * values 0 to 80 (81 percent) stay, 81 to 97 (17 percent) add 0.1 s and 98 to 99 (2 percent)
	 * add 0.15 s, so a distance-based judge later yields a worse grade. The note stays in the
	 * list.
	 */
	public NoteData ArrayNoteDataPopCheat(final float fTime) {
		try {
			synchronized (m_vND) {
				NoteData	nd;
				int			nJudge = 0;
				
				Iterator<NoteData>	iter = m_vND.iterator();
				while(iter.hasNext()) {
					nd = iter.next();
					
					if(fTime > nd.fPlayTime) {
						// 콸콸 타임의 성공, 굿 미스 확률
						nJudge = (int) (Math.random() * 100);		// 0~99 나옴
						if(80 >= nJudge) {
							// 성공 - 기존의 시간 그대로 사용
						} else if(80 < nJudge && 97 >= nJudge) {
							// 굿
							nd.fPlayTime += 0.1f;				// 굿으로 올려준다. 판정시간은 0.1sec 즉 0.1초 미리 친다음에 성공체크에서 굿으로 만들어준다
							// 콸콸타임이라 확률을 높였음
						} else if(97 < nJudge) {
							// 미스
							nd.fPlayTime += 0.15f;				// 미스로 올려준다. 0.15초 미리 친다음에 성공체크에서 미스로 만들어준다
							// 콸콸타임이라 확률을 높였음
						}
						return nd;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Freezes every note, long body and bar line in place and removes pending callbacks, without
	 * hiding or moving them.
	 */
	public void AllStop() {
		for(int i = 0; i < m_sprNote.length; i++) {
			m_sprNote[i].stop();
			m_sprNote[i].stopFade();
			m_sprNote[i].clearCallback();
		}
		for(int i = 0; i < m_sprLong.length; i++) {
			m_sprLong[i].stop();
			m_sprLong[i].stopFade();
			m_sprLong[i].clearCallback();
			m_sprLong[i].stopAnimation();
		}
		for(int i = 0; i < m_sprTune.length; i++) {
			m_sprTune[i].stop();
			m_sprTune[i].stopFade();
			m_sprTune[i].clearCallback();
		}
	}
	
	/** 현재 움직이고 있는 일반 노트의 텍스쳐를 크레이지 타임 배수에 맞게 변경한다.
	 * @param nKrazyTimeX 크레이지 타임 배수
	 */
	public void changeNote(int nKrazyTimeX) {
		try {
			synchronized (m_vND) {
				NoteData			nd;
				Iterator<NoteData>	iter = m_vND.iterator();
				while(iter.hasNext()) {
					nd = iter.next();
					if(nd.byKrazyTimeX == 0) {
						// This is a linear tile index with 5 tiles per row. For example, key 2
						// with multiplier 3 gives tile 17. 3-key notes use column key + 1, as in Moving.
						int	nIDX = nd.iKey + (3 == KEY_TYPE ? 1 : 0) + nKrazyTimeX * TEXTURE_NOTE_COL;
						if(null != nd.sprNote) {
							nd.sprNote.setTextureTile(nIDX);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
