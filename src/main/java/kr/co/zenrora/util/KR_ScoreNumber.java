/*
 * Shows a seven-digit score as sprites, each cut from a ten-tile number texture, and optionally a
 * combo readout made of a text sprite plus up to four combo digit sprites. The constructor taking
 * fX and fY builds score digits and matching effect sprites; the constructor taking a combo layer
 * builds score digits at the top and combo sprites parked off-screen, shrunk in forced landscape.
 * DrawScore and setEffectScore turn a value into seven zero-padded tiles, dimming leading zeros.
 * DrawCombo grows the combo text and lifts its digits, and DrawComboBack reverses it, so the combo
 * methods need the second constructor.
 */
package kr.co.zenrora.util;

import com.stickycoding.rokon.Callback;
import com.stickycoding.rokon.Rokon;
import com.stickycoding.rokon.RokonActivity;
import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;
import com.stickycoding.rokon.Texture;
import com.stickycoding.rokon.TextureAtlas;

import kr.co.zenrora.activity.ActivityMainGame;

public class KR_ScoreNumber
{
	/**
	 * Digit slot count; it matches the "%07d" width used by DrawScore and setEffectScore.
	 */
	final int MAX_SCORE_COUNT = 7;
	final int MAX_COMBO_COUNT = 4;
	final int MAX_SCORE_MARGIN = 6;
	final int MAX_COMBO_MARGIN = 10;
	final int COMBO_TEXT_POS_Y = 80;
	final int COMBO_TEXT_MOVE = 30;
	
	TextureAtlas m_taScore = new TextureAtlas();
	TextureAtlas m_taCombo = new TextureAtlas();
	Sprite[] m_sprScore = new Sprite[MAX_SCORE_COUNT];
	Sprite[] m_sprCombo = new Sprite[MAX_COMBO_COUNT];
	/**
	 * Only the fX/fY constructor fills these; each sits exactly on top of the score digit with the
	 * same index.
	 */
	public Sprite[] m_sprScoreEffect = new Sprite[MAX_SCORE_COUNT];
	
	final float m_fAlpha = 0.7f;
	Texture m_texScore;
	Texture m_texCombo;
	
	float m_fW_ComboNum, m_fH_ComboNum;
	float m_fW_Combo, m_fH_Combo, m_fY_ComboText;
	Sprite m_sprTextCombo;
	float m_fW_ComboScore, m_fH_ComboScore, m_fY_ComboScore;
	
	public KR_ScoreNumber(Scene scene, int nScoreLayer, float fX, float fY)
	{
		m_texScore = new Texture("number/score_number.png", 10, 1);
		
		m_taScore.insert(m_texScore);
		
		m_taScore.complete();
		
		int nRowWidth = 0;
		// The texture holds ten tiles in one row, so a tile is a tenth of its width and tile index
		// equals digit value.
		float fW_ScoreNum = m_texScore.getWidth()/10;
		float fH_ScoreNum = m_texScore.getHeight();
		
		for(int i=0;i<MAX_SCORE_COUNT;i++)
		{
			m_sprScore[i] = new Sprite(-fW_ScoreNum, 0, fW_ScoreNum, fH_ScoreNum);
			m_sprScore[i].setTexture(m_texScore);
			scene.add(nScoreLayer, m_sprScore[i]);
			
			m_sprScoreEffect[i] = new Sprite(-fW_ScoreNum, 0, fW_ScoreNum, fH_ScoreNum);
			m_sprScoreEffect[i].setTexture(m_texScore);
			scene.add(nScoreLayer, m_sprScoreEffect[i]);
			
			m_sprScore[i].setXY(nRowWidth+fX,fY);
			m_sprScoreEffect[i].setXY(nRowWidth+fX,fY);
			
			// Each digit steps by its width minus MAX_SCORE_MARGIN so neighbours overlap. nRowWidth is
			// an int, so each step is truncated.
			nRowWidth += (m_sprScore[i].getWidth()-MAX_SCORE_MARGIN);
			
			m_sprScore[i].setAlpha(0.3f);
			m_sprScoreEffect[i].setAlpha(0.0f);
			m_sprScoreEffect[i].setName("SCORE_EFFECT");
		}
		
		// The last digit starts at full alpha so an initial score reads as a bright single 0.
		m_sprScore[MAX_SCORE_COUNT-1].setAlpha(1.0f);
		
		// Centres the row: with game width 480 and 40-wide digits, each step is 34, nRowWidth is
		// 238 and nHotSpot is 121; fX then offsets the row from that centre.
		int nHotSpot = (int) ((RokonActivity.getGameWidth() - nRowWidth)/2.0f);
		
		for(int i=0;i<MAX_SCORE_COUNT;i++)
		{
			m_sprScore[i].setX(m_sprScore[i].getX()+nHotSpot);
			m_sprScoreEffect[i].setX(m_sprScoreEffect[i].getX()+nHotSpot);
		}
	}
	
	public KR_ScoreNumber(Scene scene, int nScoreLayer, int nComboLayer, Sprite sprTextCombo)
	{
		m_texScore = new Texture("number/score_number.png", 10, 1);
		m_texCombo = new Texture("number/text_combo_number.png", 10, 1);
		m_taScore.insert(m_texScore);
		m_taCombo.insert(m_texCombo);
		
		m_taScore.complete();
		m_taCombo.complete();
		
		// Derived from the score texture, not the combo texture.
		m_fW_ComboNum = m_texScore.getWidth()/10;
		m_fH_ComboNum = m_texScore.getHeight();
		
		int nRowWidth = 0;
		float fW_ScoreNum = m_texScore.getWidth()/10;
		float fH_ScoreNum = m_texScore.getHeight();
		
		for(int i=0;i<MAX_SCORE_COUNT;i++)
		{
			m_sprScore[i] = new Sprite(-fW_ScoreNum, 0, fW_ScoreNum, fH_ScoreNum);
			m_sprScore[i].setTexture(m_texScore);
			scene.add(nScoreLayer, m_sprScore[i]);
			m_sprScore[i].setXY(nRowWidth,0);
			
			nRowWidth += (m_sprScore[i].getWidth()-MAX_SCORE_MARGIN);
		}
		
		float fHotSpot = (RokonActivity.getGameWidth() - nRowWidth)/2.0f;
		
		// In forced landscape the row moves left (0.4 of the centred offset), shrinks to 70% and
		// overlaps by 3 per digit at y 12; the offset still comes from the full-size row width.
		if(Rokon.getActivity().isForceLandscape())
		{
			fHotSpot = fHotSpot*0.4f;
			
			nRowWidth = 0;
			for(int i=0;i<MAX_SCORE_COUNT;i++)
			{
				m_sprScore[i].setWidth(m_sprScore[i].getWidth()*0.7f);
				m_sprScore[i].setHeight(m_sprScore[i].getHeight()*0.7f);
				m_sprScore[i].setXY(nRowWidth,12);
				nRowWidth += (m_sprScore[i].getWidth()-3);
			}
		}
		
		for(int i=0;i<MAX_SCORE_COUNT;i++)
		{
			m_sprScore[i].setX(m_sprScore[i].getX()+fHotSpot);
		}
		
		// Landscape
		if(Rokon.getActivity().isForceLandscape())
		{
			// Shrunk before its size is stored, so DrawCombo uses the landscape size as its base
			// size.
			sprTextCombo.setWidth(sprTextCombo.getWidth()*0.43f);
			sprTextCombo.setHeight(sprTextCombo.getHeight()*0.43f);
		}
		
		m_fW_Combo = sprTextCombo.getWidth();
		m_fH_Combo = sprTextCombo.getHeight();
		
		// Places the combo text below the score row, 1.8 digit heights down.
		m_fY_ComboText = m_texScore.getHeight()*1.8f;
		
		m_sprTextCombo = sprTextCombo;
		m_sprTextCombo.setName("combotext_1");
		
		// Parked past the left edge until DrawCombo shows it.
		m_sprTextCombo.setXY(-m_fW_Combo, m_fY_ComboText);
		
		m_fW_ComboScore = m_texCombo.getWidth()/10;
		m_fH_ComboScore = m_texCombo.getHeight();
		
		// Combo digits sit directly under the combo text.
		m_fY_ComboScore = m_fY_ComboText + m_sprTextCombo.getHeight();
		
		if(Rokon.getActivity().isForceLandscape())
		{
			m_fW_ComboScore = m_fW_ComboScore*0.5f;
			m_fH_ComboScore = m_fH_ComboScore*0.5f;
		}
		
		for(int i=0; i < MAX_COMBO_COUNT; i++)
		{
			// Created at x equal to game width, just past the right edge, so they start out of
			// view.
			m_sprCombo[i] = new Sprite(RokonActivity.getGameWidth(),
								   	   m_fY_ComboScore,
										m_fW_ComboScore,
										m_fH_ComboScore);
			m_sprCombo[i].setTexture(m_texCombo);
			scene.add(nComboLayer, m_sprCombo[i]);
		}
	}
	
	/**
	 * Relays the score digits at full tile size with no overlap and centres them; combo sprites
	 * are left as they are.
	 */
	public void SetOrientation()
	{
		int nRowWidth = 0;
		float fW_ScoreNum = m_texScore.getWidth()/10;
		float fH_ScoreNum = m_texScore.getHeight();
		for(int i=0;i<MAX_SCORE_COUNT;i++)
		{
			m_sprScore[i].setSize(fW_ScoreNum, fH_ScoreNum);
			m_sprScore[i].setXY(nRowWidth, 0);
			
			nRowWidth += m_sprScore[i].getWidth();
		}
		
		int nHotSpot = (int) ((RokonActivity.getGameWidth() - nRowWidth)/2.0f);
		
		for(int i=0;i<MAX_SCORE_COUNT;i++)
		{
			m_sprScore[i].setX(m_sprScore[i].getX()+nHotSpot);
		}
	}
	
	public void DrawScore(int nScore)
	{
		boolean bBegin = false;
		String strScore = String.format("%07d", nScore);
		// Keep only the last digits that fit
		if(MAX_SCORE_COUNT < strScore.length()){
			strScore = strScore.substring(strScore.length()-MAX_SCORE_COUNT);
		}
		for (int i = 0; i < MAX_SCORE_COUNT; i++)
		{
			int nIndex = strScore.charAt(i) - '0';
			m_sprScore[i].setTextureTile(nIndex);
			
			// Once a nonzero digit is seen bBegin stays set, so inner zeros stay bright: 1034
			// gives 000 dim then 1034 bright. A score of 0 leaves all seven digits dim.
			if((nIndex > 0) || bBegin)
			{
				bBegin = true;			
			}
			
			if(!bBegin)
			{
				m_sprScore[i].setAlpha(0.3f);
			}
			else
			{
				m_sprScore[i].setAlpha(1.0f);
			}
		}
	}
	
	/**
	 * Same digit selection as DrawScore, but it forces each effect sprite visible and dims leading
	 * zeros further, to 0.1.
	 */
	public void setEffectScore(int nScore)
	{
		boolean bBegin = false;
		String strScore = String.format("%07d", nScore);
		if(MAX_SCORE_COUNT < strScore.length()){
			strScore = strScore.substring(strScore.length()-MAX_SCORE_COUNT);
		}
		
		for (int i = 0; i < MAX_SCORE_COUNT; i++)
		{
			int nIndex = strScore.charAt(i) - '0';
			m_sprScoreEffect[i].setTextureTile(nIndex);
			
			if(nIndex > 0)
			{
				bBegin = true;
			}
			
			m_sprScoreEffect[i].show();
			
			if(!bBegin)
			{
				m_sprScoreEffect[i].setAlpha(0.1f);
			}
			else
			{
				m_sprScoreEffect[i].setAlpha(1.0f);
			}
		}				
	}
	
	/**
	 * nIdx runs 0 to 6, left to right.
	 */
	public float getScoreWidth(int nIdx)
	{
		return	m_sprScore[nIdx].getWidth();
	}
	
	public float getScoreHeight(int nIdx)
	{
		return m_sprScore[nIdx].getHeight();
	}
	
	public float getScoreX(int nIdx)
	{
		return m_sprScore[nIdx].getX();
	}
	
	public float getScoreY(int nIdx)
	{
		return m_sprScore[nIdx].getY();
	}
	
	/**
	 * Stops motion, fades and callbacks, then parks the text and every digit at the right edge.
	 */
	public void ComboInitialize()
	{
		for(int i=0;i<MAX_COMBO_COUNT;i++)
		{
			m_sprCombo[i].stop();
			m_sprCombo[i].stopFade();
			m_sprCombo[i].clearCallback();
			m_sprCombo[i].setX(RokonActivity.getGameWidth());
		}
		
		m_sprTextCombo.stop();
		m_sprTextCombo.stopFade();
		m_sprTextCombo.clearCallback();
		m_sprTextCombo.setX(RokonActivity.getGameWidth());
	}
	
	/**
	 * Parks each sprite one own width past the left edge.
	 */
	public void HideCombo() {
		m_sprTextCombo.setX(-m_sprTextCombo.getWidth());
		for(int i = 0; i < MAX_COMBO_COUNT; i ++) {
			m_sprCombo[i].setX(-m_sprCombo[i].getWidth());
		}
	}
	
	public void DrawCombo(int nMaxCombo)
	{
		int nComboAniTick = 60;
		
		// A combo of zero or less changes nothing.
		if(nMaxCombo>0)
		{
			String strMaxCombo = String.format("%d", nMaxCombo);
			// Only the last four digits fit, e.g. 12345 shows 2345.
			if(MAX_COMBO_COUNT < strMaxCombo.length()){
				strMaxCombo = strMaxCombo.substring(strMaxCombo.length()-MAX_COMBO_COUNT);
		    }
		
			float ws, hs;
			float xs, ys;
			float we, he;
			float xe, ye;
			// Combo Text
			ws = m_fW_Combo;
			hs = m_fH_Combo;
			m_sprTextCombo.stop();
			m_sprTextCombo.stopFade();
			m_sprTextCombo.clearCallback();
			
			ys = m_fY_ComboText;
			xs = (RokonActivity.getGameWidth()-ws)/2;
			
			if(Rokon.getActivity().isForceLandscape())
			{
				xs = xs + (xs*0.6f);
				ys = 12;
			}
			
			// The text grows to 1.8 times its width and 1.5 times its height while moving so its
			// centre stays put: ws 100, hs 40 gives we 180, he 60, xe = xs-40, ye = ys-10.
			we = ws*1.8f;
			he = hs*1.5f;
			
			xe = xs-(we-ws)/2;
			ye = ys-(he-hs)/2;
		
			m_sprTextCombo.show();
			m_sprTextCombo.setSize(ws, hs);
			m_sprTextCombo.setXY(xs, ys);
			m_sprTextCombo.resize(we, he, nComboAniTick, 0);
			
			// The move and resize share nComboAniTick, so both finish together, after which the
			// named callback fires.
			m_sprTextCombo.moveTo(xe, ye, nComboAniTick, 0, new Callback("callbackComboText"));
			// Combo Score
			ws = m_fW_ComboScore;
			hs = m_fH_ComboScore;
			
			// All four digits are reset and parked off the right edge first, so digits left over
			// from a longer earlier combo disappear.
			for(int nCount=0; nCount<MAX_COMBO_COUNT; nCount++)
			{
				m_sprCombo[nCount].stop();
				m_sprCombo[nCount].stopFade();
				m_sprCombo[nCount].clearCallback();
				m_sprCombo[nCount].setSize(ws, hs);
				m_sprCombo[nCount].setX(RokonActivity.getGameWidth());
			}
			
			// Width of n digits minus two margins each: ws 40 and "123" give 120-60 = 60, and fPos
			// = (480-60)/2-10 = 200.
			float fTotWidth = strMaxCombo.length()*ws-(strMaxCombo.length()*2*MAX_COMBO_MARGIN);
			
			float fPos = (RokonActivity.getGameWidth()-fTotWidth)/2-MAX_COMBO_MARGIN;
			
			if(Rokon.getActivity().isForceLandscape())
			{
				// Overwrites the stored digit y, which DrawComboBack later returns the digits to.
				m_fY_ComboScore = 50;
				fPos = RokonActivity.getGameWidth()/2.0f + RokonActivity.getGameWidth()/4.0f - fTotWidth/2;
			}
			
			for(int nCount=0;nCount<strMaxCombo.length();nCount++)
			{
				int nIndex = strMaxCombo.charAt(nCount) - '0';
				m_sprCombo[nCount].setTextureTile(nIndex);
				m_sprCombo[nCount].setRGB(0.85f, 0.85f, 0.85f);
				// Each digit sits one margin left of fPos and fPos steps by ws minus the margin:
				// with the numbers above, x is 190, 220, 250.
				m_sprCombo[nCount].setXY(fPos-MAX_COMBO_MARGIN, m_fY_ComboScore);
				// Digits drift by ys-ye, the distance the text grows upward, so they track its top
				// edge.
				m_sprCombo[nCount].moveTo(m_sprCombo[nCount].getX(), m_sprCombo[nCount].getY()+(ys-ye), nComboAniTick, 0);
				fPos += (ws-MAX_COMBO_MARGIN);
			}
			
			// Sound plays only at these exact full combo values, not for the four-digit string,
			// and needs the activity to be an ActivityMainGame.
			switch(nMaxCombo){
			case 50:
				((ActivityMainGame)Rokon.getActivity()).PlaySoundPool(ActivityMainGame.eSP_COMBO_50);
				break;
			case 100:
				((ActivityMainGame)Rokon.getActivity()).PlaySoundPool(ActivityMainGame.eSP_COMBO_100);
				break;
			case 200:
				((ActivityMainGame)Rokon.getActivity()).PlaySoundPool(ActivityMainGame.eSP_COMBO_200);
				break;
			case 300:
				((ActivityMainGame)Rokon.getActivity()).PlaySoundPool(ActivityMainGame.eSP_COMBO_300);
				break;
			case 400:
				((ActivityMainGame)Rokon.getActivity()).PlaySoundPool(ActivityMainGame.eSP_COMBO_400);
				break;
			case 500:
				((ActivityMainGame)Rokon.getActivity()).PlaySoundPool(ActivityMainGame.eSP_COMBO_500);
				break;
			case 600:
				((ActivityMainGame)Rokon.getActivity()).PlaySoundPool(ActivityMainGame.eSP_COMBO_600);
				break;
			case 700:
				((ActivityMainGame)Rokon.getActivity()).PlaySoundPool(ActivityMainGame.eSP_COMBO_700);
				break;
			case 800:
				((ActivityMainGame)Rokon.getActivity()).PlaySoundPool(ActivityMainGame.eSP_COMBO_800);
				break;
			case 900:
				((ActivityMainGame)Rokon.getActivity()).PlaySoundPool(ActivityMainGame.eSP_COMBO_900);
				break;
			case 1000:
				((ActivityMainGame)Rokon.getActivity()).PlaySoundPool(ActivityMainGame.eSP_COMBO_1000);
				break;
			}
		}
	}
	
	/**
	 * Shrinks the combo text back to its base size around its current centre, faster than
	 * DrawCombo, and sends the digits back to m_fY_ComboScore.
	 */
	public void DrawComboBack()
	{
		int nComboAniTick = 35;
		
		float ws, hs;
		float xs, ys;
		float we, he;
		float xe, ye;
		// Combo Text
		ws = m_fW_Combo;
		hs = m_fH_Combo;
		
		// Offsetting by half the size difference keeps the centre fixed: width 180 back to 100
		// moves x right by 40.
		xs = m_sprTextCombo.getX()+(m_sprTextCombo.getWidth()-ws)/2;
		ys = m_sprTextCombo.getY()+(m_sprTextCombo.getHeight()-hs)/2;
		
		we = ws;
		he = hs;
		
		xe = xs;
		ye = ys;

		m_sprTextCombo.resize(we, he, nComboAniTick, 0);
		m_sprTextCombo.moveTo(xe, ye, nComboAniTick, 0);
		for(int nCount=0; nCount<MAX_COMBO_COUNT; nCount++) {
			// Stops at the first sprite that reports not visible, so the sprites after it are not
			// moved.
			if(!m_sprCombo[nCount].isVisible()) break;
			m_sprCombo[nCount].moveTo(
						m_sprCombo[nCount].getX(), 
						m_fY_ComboScore,
						nComboAniTick, 0);
		}
	}
}
