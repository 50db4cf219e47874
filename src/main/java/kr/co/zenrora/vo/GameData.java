package kr.co.zenrora.vo;

import com.stickycoding.rokon.RokonActivity;

import kr.co.zenrora.activity.ActivityMainGame;

import ndk.NoteReader.ZNoteReader;

/**
 * @file GameData.java
 * @brief 게임 데이터
 * @remark
 * 게임에서 사용되는 데이터
 */
public class GameData 
{
	private GameData()	{}	//생성자 x
	
	//텍스쳐의 스케일 
	private static float 		m_fHeightScale;
	private static float 		m_fWidthScale;
	
	
	//Note reader
	private static ZNoteReader	m_ZNoteReader = null;
	private static int 			m_nAudioIDX;			//앱 실행하여 초기화 한번만 하고 초기화 안함
	
	private static int 			m_nKrazyCount;
	private static int 			m_nGoodCount;
	private static int 			m_nBadCount;
	
	private static int 			m_nMissCount;
	
	/**
	 * These initializers read the game size once, when the class first loads; initialize and
	 * setRokonActivityGameCenter recompute it if the size is set later.
	 */
	private static int 			m_nGameCenterX = (int)RokonActivity.getGameWidth()/2;
	private static int 			m_nGameCenterY = (int)RokonActivity.getGameHeight()/2;
	
	//난이도 
	private static char 		m_cDifficulty = 'E'; //	e, E, n, N, h, H 
	
	//엔젤 크레이지 카운팅
	private static int[] 		m_nKrazyModeCount = new int[3];
	
	//서버 요청시 필요한 값
	private static int 			m_nKrazyX;
	/**
	 * Only addM_nKrazyTimeCount or the setter turns this on; only initialize or the setter turns
	 * it off.
	 */
	private static boolean			m_bKrazyMode;
	private static int 			m_nMaxCombo;
	private static int	 		m_nCombo;			//콤보		
	private static int 			m_nTotalNote;		//전체 노트 수
	private static int 			m_nSuccessNote;		//성공한 노트 수
	private static int 			m_nScore;			//점수 
	
	//파일명과 난이도를 알때 사용한다.
	private static String 		m_szMusicPath;		//경로명과 파일명의 앞부분 확장자제외 => 사용자 로그 이미지 ( _tl.img)  => # 값이 존재할 경우 사용자로그에 추가 : ###.
	
	private static int 			m_nKrazyTimeCount; 	//한곡을 3번카라탕 할수 있으므로.
	private static String 		m_szSelectMusic; 	//선택한 곡 경로+파일명 (ogg)
	
	private static String 		m_szSelectXnt; 		//선택한 곡 비교식 노트 악보명( xnt)
	private static String 		m_szSelectXne; 		//선택한 곡 이펙트 악보명( xne)
	
	//현재 노트의 버튼의 크기. (굳이 기억 안해도 되지만. 편의 상)
	private static int		m_nBtnCount = 5;	
	private static float 		m_fTouchLine;		//노트 생성 평면의 위치(노트를 생성 하는 Display창 상 y 위치)
	
	
	//노트들의 점수 
	public final static byte 	m_nNoteScore[] = { 100, 50, 10, 0};
	
	//노트의 타입
	public final static byte 	IDX_NOTE_KRAZY	= 0;
	public final static byte 	IDX_NOTE_GOOD	= 1;
	public final static byte 	IDX_NOTE_BAD	= 2;
	public final static byte 	IDX_NOTE_MISS	= 3;
	/**
	 * IDX_NOTE_MAX and IDX_NOTE_LONG lie past the end of m_nNoteScore, which holds scores for
	 * types 0 to 3 only.
	 */
	public final static byte 	IDX_NOTE_MAX	= 4;
	public final static byte 	IDX_NOTE_LONG	= 5;
	
	//카라탕 모드 진입시 추가시 킬수 있는 노드.
	public final static byte 	MAX_NOTE_COUNT	= 5;
	
	//카라탕 모드 진입시 사용가능한 카라탕 횟수.
	public final static byte 	MAX_KRAZYTIME	= 3;
	
	
	
	/**
	 * The fade bonus is the base score divided by this, so 10 gives 10%: a 400 base adds 40.
	 */
	private final static byte 	ADD_SCORE_RATE_WITH_FADE=10;
	
	
	/**
	 * 
	 * @remark 필요한 만큼 인자값(enum) 만들어서 추가. 초기화 > 해제.
	 */
	public static void initialize(int type)
	{
		// Type 0 clears the song paths and audio index and frees the note reader. Type 1 frees
		// only the note data and keeps the reader. Any other type skips both.
		switch(type)
		{
		case 0:		//전체 해제
			m_szMusicPath = null;
			m_szSelectMusic = null;
			m_szSelectXnt = null;
			m_szSelectXne = null;
			m_nAudioIDX = 0;
			
			if( m_ZNoteReader != null)
			{
				m_ZNoteReader.ReleaseAll();
				m_ZNoteReader = null;
			}
			break;
		case 1:
			if( m_ZNoteReader != null)
			{
				m_ZNoteReader.ReleaseNoteData();
			}
			break;
		}
		
		// Per-play counters are reset for every type; difficulty, button count, touch line and
		// texture scales are kept.
		m_nCombo = 0;
		m_nScore = 0;
		
		m_nKrazyTimeCount =0;	
		
		m_nKrazyX = 0;
		m_nTotalNote = 0;		//전체 노트 수
		m_nSuccessNote = 0;		//성공한 노트 수
		m_nMaxCombo = 0;
		m_nKrazyCount = 0;
		m_nGoodCount = 0;
		m_nBadCount = 0;
		m_nMissCount = 0;
		
		m_nGameCenterX = (int)RokonActivity.getGameWidth()/2;
		m_nGameCenterY = (int)RokonActivity.getGameHeight()/2;
		m_bKrazyMode = false;
		
		// Zeroes the existing array in place, so a caller still holding it from
		// getM_nKrazyModeCount sees the reset.
		for( int i = 0; i < m_nKrazyModeCount.length ; i++)
		{
			m_nKrazyModeCount[i] = 0;
		}
	}
	
	public static void setRokonActivityGameCenter()
	{
		m_nGameCenterX = (int)RokonActivity.getGameWidth()/2;
		m_nGameCenterY = (int)RokonActivity.getGameHeight()/2;
		
	}
	
	public static  float getM_fHeightScale() 
	{
		return m_fHeightScale;
	}
	public static  void setM_fHeightScale( float mFHeightScale) 
	{
		m_fHeightScale = mFHeightScale;
	}
	public static  float getM_fWidthScale() 
	{
		return m_fWidthScale;
	}
	public static  void setM_fWidthScale( float mFWidthScale) 
	{
		m_fWidthScale = mFWidthScale;
	}

	public static ZNoteReader getM_ZNoteReader() 
	{
		return m_ZNoteReader;
	}

	public static void setM_ZNoteReader( ZNoteReader mZNoteReader) 
	{
		m_ZNoteReader = mZNoteReader;
	}

	public static int getM_nAudioIDX() 
	{
		return m_nAudioIDX;
	}

	public static void setM_nAudioIDX( int mNAudioIDX) 
	{
		m_nAudioIDX = mNAudioIDX;
	}

	public static int getM_nKrazyCount() 
	{
		return m_nKrazyCount;
	}

	public static int getM_nGoodCount() 
	{
		return m_nGoodCount;
	}

	public static int getM_nBadCount() 
	{
		return m_nBadCount;
	}

	public static int getM_nMissCount() 
	{
		return m_nMissCount;
	}

	/**
	 * @remark 게임의 센터좌표 X
	 */	
	public static int getM_nGameCenterX() 
	{
		return m_nGameCenterX;
		
	}

	public static int getM_nGameCenterY() 
	{
		return m_nGameCenterY;
	}

	public static char getM_cDifficulty() 
	{
		return m_cDifficulty;
	}

	public static void setM_cDifficulty( char mCDifficulty) 
	{
		m_cDifficulty = mCDifficulty;
	}

	/**
	 * Returns the stored array itself, so writes through it change the kept counts.
	 */
	public static int[] getM_nKrazyModeCount() 
	{
		return m_nKrazyModeCount;
	}

	public static void setM_nKrazyModeCount( int[] mNKrazyModeCount) 
	{
		m_nKrazyModeCount = mNKrazyModeCount;
	}
	
	/**
	 * 
	 * @param mNKrazyMode 카라탕 모드
	 */
	public static void addM_nKrazyModeCount( int mNKrazyMode) 
	{
		// mNKrazyMode must be a valid index of the current array, 0 to 2 with the default size;
		// any other value throws.
		m_nKrazyModeCount[ mNKrazyMode] += 1;
	}

	public static int getM_nKrazyX() 
	{
		return m_nKrazyX;
	}

	public static void setM_nKrazyX( int mNKrazyX) 
	{
		m_nKrazyX = mNKrazyX;
	}
	public static void addM_nKrazyX() 
	{
		m_nKrazyX += 1;
	}

	public static boolean isM_bKrazyMode() 
	{
		return m_bKrazyMode;
	}

	public static void setM_bKrazyMode( boolean mBKrazyMode) 
	{
		m_bKrazyMode = mBKrazyMode;
	}

	public static int getM_nMaxCombo() 
	{
		return m_nMaxCombo;
	}

	public static void setM_nMaxCombo( int mNMaxCombo) 
	{
		m_nMaxCombo = mNMaxCombo;
	}

	public static int getM_nCombo() 
	{
		return m_nCombo;
	}

	public static void setM_nCombo( int mNCombo) 
	{
		m_nCombo = mNCombo;
	}
	
	public static int getM_nTotalNote() 
	{
		return m_nTotalNote;
	}

	public static void setM_nTotalNote( int mNTotalNote) 
	{
		m_nTotalNote = mNTotalNote;
	}

	public static int getM_nSuccessNote() 
	{
		return m_nSuccessNote;
	}

	public static void setM_nSuccessNote( int mNSuccessNote) 
	{
		m_nSuccessNote = mNSuccessNote;
	}

	public static int getM_nScore() 
	{
		return m_nScore;
	}

	public static int getM_nKrazyTimeCount() 
	{
		return m_nKrazyTimeCount;
	}

	public static void setM_nKrazyTimeCount( int mNKrazyTime) 
	{
		m_nKrazyTimeCount = mNKrazyTime;
	}
	public static void subM_nKrazyTimeCount() 
	{
		// Only the count drops; m_bKrazyMode stays as it was.
		m_nKrazyTimeCount -= 1;
	}
	public static void addM_nKrazyTimeCount() 
	{
		m_nKrazyTimeCount += 1;
		// Starting a krazy time also turns krazy mode on.
		m_bKrazyMode = true;
	}

	public static String getM_szMusicPath() 
	{
		return m_szMusicPath;
	}

	public static void setM_szMusicPath( String mSzMusicPath) 
	{
		m_szMusicPath = mSzMusicPath;
	}

	public static String getM_szSelectMusic() 
	{
		return m_szSelectMusic;
	}

	public static void setM_szSelectMusic( String mSzSelectMusic) 
	{
		m_szSelectMusic = mSzSelectMusic;
	}

	public static String getM_szSelectXnt() 
	{
		return m_szSelectXnt;
	}

	public static void setM_szSelectXnt( String mSzSelectXnt) 
	{
		m_szSelectXnt = mSzSelectXnt;
	}

	public static String getM_szSelectXne() 
	{
		return m_szSelectXne;
	}

	public static void setM_szSelectXne( String mSzSelectXne) 
	{
		m_szSelectXne = mSzSelectXne;
	}

	public static int getM_nBtnCount() 
	{
		return m_nBtnCount;
	}

	public static void setM_nBtnCount( int mNBtnCount ) 
	{
		m_nBtnCount = mNBtnCount;
	}
	
	public static float getM_nTouchLine() 
	{
		return m_fTouchLine;
	}
	public static void setM_nTouchLine( float mFTouchLine) 
	{
		m_fTouchLine = mFTouchLine;
	}
	
	
	
	//추가 스코어 를 버튼 판정별 합계
	public static void addM_nJudgementCount( int nType)
	{
			
		// Types outside 0 to 3, IDX_NOTE_LONG included, are not counted.
		switch( nType)
		{
		case IDX_NOTE_KRAZY:
			GameData.m_nKrazyCount++;
			break;
		case IDX_NOTE_GOOD: 
			GameData.m_nGoodCount++;
			break;
		case IDX_NOTE_BAD: 
			GameData.m_nBadCount++;
			break;
		case IDX_NOTE_MISS: 
			GameData.m_nMissCount++;
			break;
		}
	}
	
	public static void addM_nSuccessNote( int nType)
	{
			
		switch( nType)
		{
		// Only KRAZY and GOOD count as successes; BAD does not.
		case IDX_NOTE_KRAZY:
		case IDX_NOTE_GOOD: 
			
			GameData.m_nSuccessNote++;
			break;
		}
	}
	
	/**
	 * 
	 * @param nType 노트의 타입
	 * @remark 여기에 fade check 추가 합니다. 
	 */
	public static void addM_nScore( int nType)
	{
		int nAddScore = 0 ;
		 int nBonusScore = 0 ;
		
		// IDX_NOTE_LONG has no entry in m_nNoteScore, so a long note uses a base of 1 before the
		// shift.
		if( nType == IDX_NOTE_LONG)
		{
			//long note 는 한개만 있어서 처리필요.
			nAddScore = ( 1 << GameData.m_nKrazyX);
		}
		else	//else 노트 
		{
			// nType must be 0 to 3. The base doubles per m_nKrazyX step: KRAZY at m_nKrazyX 2
			// gives 100 << 2 = 400.
			nAddScore = ( GameData.m_nNoteScore[nType] << GameData.m_nKrazyX);
		}
		//옵션 선택시 FADE 모드 동작 검사.
		if( 0 != ActivityMainGame.SELECT_NOTE_FADE)
		{
			//보너스 score 계산( 인위적인 스코어 가중치 계산 ) : ADD_SCORE_RATE_WITH_FADE=10; =>10%로 일단 책정
			nBonusScore =  nAddScore / ADD_SCORE_RATE_WITH_FADE ;
		}
		
		//MODE에 따른 플레이 난이도 조절에 따라 스코어 가중치 적용.
		if( ActivityMainGame.SELECT_ARCADE )
		{
			// Each bonus uses integer division on the base only. For a 400 base, fade adds 40 and
			// arcade adds 80, for 520 in total.
			nBonusScore += nAddScore / 5 ;
		}
		//			 FIX
		if( 1 == ActivityMainGame.SELECT_NOTE_POSITION)
		{
			nBonusScore += nAddScore/5;
		}
		//			 RANDOM
		else if( 2 == ActivityMainGame.SELECT_NOTE_POSITION)
		{
			nBonusScore += nAddScore/2;
		}
		GameData.m_nScore += (nAddScore + nBonusScore);
	}
	
	public static void addM_nCombo( int nType)
	{
		
		//카라탕 or 굿 or 배드 시 콤보 증가
		switch( nType)
		{
		// KRAZY, GOOD and BAD raise the combo c, then add (c*c + 4c) / 1000 points. Nothing is
		// added until combo 30, which gives 1020 / 1000 = 1.
		case IDX_NOTE_KRAZY:
		case IDX_NOTE_GOOD: 
		case IDX_NOTE_BAD: 
			
			GameData.m_nCombo ++;
			
			int nAddScore = (GameData.m_nCombo*3+(GameData.m_nCombo*GameData.m_nCombo+GameData.m_nCombo))/1000;
			GameData.m_nScore += nAddScore;
			
			break;
		// A miss resets the combo; m_nMaxCombo keeps its peak.
		case IDX_NOTE_MISS:
			
			GameData.m_nCombo = 0;	//COMBO resrt
			break;
		// Long notes raise the combo but earn no combo score.
		case  IDX_NOTE_LONG: 
			
			GameData.m_nCombo++;
			break;
		}
		
		//combo값 보정
		if( GameData.m_nCombo > GameData.m_nMaxCombo )
		{
			GameData.m_nMaxCombo = GameData.m_nCombo ;
		}
	}
}
