/*
 * Draws a number as digit sprites taken from a frame of an image resource. For each layer it
 * remembers which sprites it placed, so the next call on that layer can remove them first.
 * displayNumber measures the total width of the digits, picks the start x from the alignment and
 * places the digits from left to right. Reset only drops that memory and leaves the scene alone.
 */
package kr.co.zenrora.util;

import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;

import java.util.HashMap;
import java.util.Vector;

import kr.co.zenrora.vo.KR_ImgFrame;
import kr.co.zenrora.vo.KR_ImgResParser;

/**
 * Draws the digits of a number on a scene layer. Each frame of the image resource holds ten
 * parts, part i being the digit i.
 */
public class KR_Display
{
	/**
	 * Any other nAlign value means left alignment.
	 */
	private static final int ALIGN_RIGHT = 2;
	
	private Scene				m_Scene;
	private KR_ImgResParser		m_ipNumber;
	// 레이어별로 마지막에 그린 숫자 스프라이트
	private HashMap<Integer, Vector<Sprite>>	m_mapDigit = new HashMap<Integer, Vector<Sprite>>();
	
	public KR_Display(Scene scene, String strImgResName)
	{
		m_Scene = scene;
		m_ipNumber = new KR_ImgResParser(strImgResName);
	}
	
	/**
	 * Replaces the digits last drawn on nLayer with those of nNumber. y is the top edge; x is the
	 * right edge when nAlign is ALIGN_RIGHT, otherwise the left edge. bClearLayer clears the
	 * whole layer first, for a layer that holds only this number.
	 */
	public void displayNumber(float x, float y, int nNumber, int nLayer, String strFrameName, boolean bClearLayer, int nAlign)
	{
		Vector<Sprite> vDigit = m_mapDigit.get(nLayer);
		if(vDigit == null)
		{
			vDigit = new Vector<Sprite>();
			m_mapDigit.put(nLayer, vDigit);
		}
		if(bClearLayer)
			m_Scene.clearLayer(nLayer);
		else
		{
			for(Sprite spr : vDigit)
				spr.remove();
		}
		// The list is emptied in both branches, so it only ever holds the digits of the latest
		// call.
		vDigit.clear();
		
		// The decimal text gives the part indexes; for example, 305 becomes the characters '3',
		// '0', '5', which are parts 3, 0 and 5.
		String strNumber = Integer.toString(nNumber);
		KR_ImgFrame.KR_Element[] elemDigit = new KR_ImgFrame.KR_Element[strNumber.length()];
		float fTotalWidth = 0.f;
		for(int i = 0; i < elemDigit.length; i++)
		{
			elemDigit[i] = m_ipNumber.GetFrame(strFrameName, 0, 0).GetElement(strNumber.charAt(i) - '0');
			fTotalWidth += elemDigit[i].m_fWidth;
		}
		// For example, with a right edge of 300 and three digits 20 px wide, the start is 240 and
		// the digits go at 240, 260 and 280.
		float fX = (nAlign == ALIGN_RIGHT) ? x - fTotalWidth : x;
		for(int i = 0; i < elemDigit.length; i++)
		{
			elemDigit[i].m_Sprite.setXY(fX, y);
			m_Scene.add(nLayer, elemDigit[i].m_Sprite);
			vDigit.add(elemDigit[i].m_Sprite);
			fX += elemDigit[i].m_fWidth;
		}
	}
	
	/**
	 * Forgets the drawn digits; the scene clears its layers itself.
	 */
	public void Reset()
	{
		m_mapDigit.clear();
	}
}
