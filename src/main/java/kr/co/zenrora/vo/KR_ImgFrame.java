/*
 * Groups a fixed number of sprites so they can be added to a scene, shown, hidden and moved
 * together. Each slot keeps its sprite with placement values, and width and height are read from
 * the sprite when it is added. Elements are found by slot index or by sprite name. Release
 * detaches the sprites and clears the slots.
 */
package kr.co.zenrora.vo;

import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;

public class KR_ImgFrame
{
	
	public class KR_Element
	{
		
		public Sprite	m_Sprite;
		public int		m_nX;
		public int		m_nY;
		public int		m_nRotate;
		public float	m_fWidth;
		public float	m_fHeight;
		public int		m_nScale;			// ( 100 = 1.0f )
		public float	m_fAlpha;	// 0.0 ~ m_nAlpha ~ 1.0
	}
	
	private KR_Element[] 	m_Elemn;
	
	public KR_ImgFrame(int nElemnCount)
	{
		m_Elemn = new KR_Element[nElemnCount];
	}
	
	public boolean AddElement(int nElemnIDX, Sprite spr, int nX, int nY, int nRotate, int nAlpha, int nScale)
	{
		if( nElemnIDX < m_Elemn.length )
		{
			m_Elemn[nElemnIDX] = new KR_Element();
			m_Elemn[nElemnIDX].m_Sprite = spr;
			m_Elemn[nElemnIDX].m_nX = nX;
			m_Elemn[nElemnIDX].m_nY = nY;
			m_Elemn[nElemnIDX].m_nRotate = nRotate;
			// Alpha arrives as a percentage, so 50 becomes 0.5f.
			m_Elemn[nElemnIDX].m_fAlpha = nAlpha / 100.0f;
			m_Elemn[nElemnIDX].m_nScale = nScale;
			// Later changes to the sprite's size are not reflected here.
			m_Elemn[nElemnIDX].m_fWidth = spr.getWidth();
			m_Elemn[nElemnIDX].m_fHeight = spr.getHeight();
			
			return true;
		}
		return false;
	}
	
	public void Release()
	{
		if( m_Elemn != null )
		{
			for( int i = 0 ; i < m_Elemn.length ; i++ )
			{
				// Each sprite is taken out of the scene and loses its colour buffer and texture
				// before the slot is cleared.
				m_Elemn[i].m_Sprite.remove();
				m_Elemn[i].m_Sprite.removeColourBuffer();
				m_Elemn[i].m_Sprite.setTexture( null );
				m_Elemn[i].m_Sprite = null;
				m_Elemn[i] = null;
			}
		}
		
		m_Elemn = null;
	}
	
	public int GetElementCount()
	{
		// Gives 0 after Release.
		return m_Elemn == null ? 0 : m_Elemn.length;
	}
	
	public KR_Element GetElement(int nIDX)
	{
		if( m_Elemn == null )
			return null;
		
		// An index past the end returns null instead of throwing.
		if( nIDX >= m_Elemn.length )
			return null;
		
		
		return m_Elemn[nIDX];
	}
	
	public KR_Element GetElement(String strElementName)
	{
		// Returns the first sprite whose name matches, or null when none does.
		for( int i = 0 ; i < m_Elemn.length ; i++ )
		{
			if( m_Elemn[i].m_Sprite.getName().equals( strElementName ) )
				return m_Elemn[i];
		}
		
		return null;
	}
	
	/**
	 * nStep picks the nth match counting from 0; with names A, B, A, step 1 returns slot 2.
	 */
	public KR_Element GetElement(String strElementName, int nStep )
	{
		int nMatch = 0;
		for( int i = 0 ; i < m_Elemn.length ; i++ )
		{
			if( m_Elemn[i].m_Sprite.getName().equals( strElementName ) )
			{
				if( nMatch == nStep )
					return m_Elemn[i];
				else
					nMatch++;
			}
		}
		
		return null;
	}
	
	public void SceneAddAll( Scene s, int nLayer )
	{
		for( int i = 0 ; i < m_Elemn.length ; i++ )
		{
			// Empty slots are skipped.
			if( m_Elemn[i] != null )
				s.add( nLayer, m_Elemn[i].m_Sprite );
		}
	}
	
	public void SceneAddElement( Scene s, int nLayer, int nIDX )
	{
		if( nIDX < m_Elemn.length)
		{
			if( m_Elemn[nIDX] != null )
				s.add( nLayer, m_Elemn[nIDX].m_Sprite );
		}
	}
	
	public void Hide()
	{
		for( int i = 0 ; i < m_Elemn.length ; i++ )
		{
			if( m_Elemn[i] != null )
				m_Elemn[i].m_Sprite.hide();
		}
	}
	
	public void Show()
	{
		for( int i = 0 ; i < m_Elemn.length ; i++ )
		{
			if( m_Elemn[i] != null )
				m_Elemn[i].m_Sprite.show();
		}
	}
	
	public void setXY( float x, float y )
	{
		for( int i = 0 ; i < m_Elemn.length ; i++ )
		{
			// Every sprite gets the same position, ignoring the stored m_nX and m_nY.
			m_Elemn[i].m_Sprite.setXY(x, y);
		}
	}
	
	public void setX( float x )
	{
		for( int i = 0 ; i < m_Elemn.length ; i++ )
		{
			m_Elemn[i].m_Sprite.setX(x);
		}
	}
	
	public void setY( float y )
	{
		for( int i = 0 ; i < m_Elemn.length ; i++ )
		{
			m_Elemn[i].m_Sprite.setY(y);
		}
	}
	
}
