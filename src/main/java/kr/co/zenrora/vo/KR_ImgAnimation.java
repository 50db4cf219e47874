/*
 * Plays a sequence of KR_ImgFrame sprite groups one after another, each visible for its own
 * duration in ticks. Callers fill the slots with AddElement, put the sprites into a scene through
 * SetInitialize or StartAnimation, then call Check on every update to advance frames. The current
 * index, pause tick and flags are shared by all these calls, so Pause, Resume and Hide act on
 * whatever Check last reached. Without looping, playback stops paused at index 0 with every frame
 * hidden once the last element has run.
 */
package kr.co.zenrora.vo;

import com.stickycoding.rokon.RokonActivity;
import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Time;

import kr.co.zenrora.activity.ActivityMainGame;

public class KR_ImgAnimation
{
	public class KR_Element
	{
		public KR_ImgFrame	m_Frame;
		/**
		 * Tick at which this element became visible; Check measures elapsed time from it.
		 */
		private long		m_lStartTick;
		public int			m_nDuration;
	}
	
	private KR_Element[] 	m_Elemn;
	private int				m_nElementCount;
	
	private Time 			m_Time;
	/**
	 * Index of the element currently on screen.
	 */
	private int				m_nIs;
	private long			m_lPauseTick;
	
	/**
	 * Set once the sprites are in the scene, so later starts do not add them a second time.
	 */
	private boolean			m_bSceneAdd;
	private boolean			m_bPause;
	private boolean			m_bLoop;
	
	public KR_ImgAnimation(int nElemnCount)
	{
		m_Elemn = new KR_Element[nElemnCount];
		m_nElementCount = nElemnCount;
		m_nIs = 0;
		m_bSceneAdd = false;
		m_bPause = true;
		m_bLoop = false;
	}
	
	public void Release()
	{
		for( int i = 0 ; i < m_nElementCount; i++)
		{
			m_Elemn[i] = null;
		}
		m_Elemn = null;
	}
	
	/**
	 * Returns false when the index is past the slot count; slots never filled stay null.
	 */
	public boolean AddElement( int nElemnIDX, KR_ImgFrame frame, int nDuration)
	{
		if( nElemnIDX < m_nElementCount )
		{
			m_Elemn[nElemnIDX] = new KR_Element();
			m_Elemn[nElemnIDX].m_Frame = frame;
			m_Elemn[nElemnIDX].m_nDuration = nDuration;
			return true;
		}
		
		return false;
	}
	
	//최초 생성시만 호출.
	public void SetInitialize( Scene s, int nLayer)
	{
		for( int i = 0 ; i < m_nElementCount ; i++ )
		{
			if( m_Elemn[i] != null )
			{
				if( m_bSceneAdd == false )
				{
					// The blend function is set only on the first sprite of each frame.
					m_Elemn[i].m_Frame.GetElement(0).m_Sprite.setBlendFunction (  ActivityMainGame.BLEND_FUNCTION );
					m_Elemn[i].m_Frame.SceneAddAll( s, nLayer );
				}
				
				// Moves every sprite of each frame to x equal to the game width, the right edge of
				// the game area.
				m_Elemn[i].m_Frame.setX( RokonActivity.getGameWidth() );
			}
		}
		m_bSceneAdd = true;
	}
	
	public void StartAnimation( Scene s, int nLayer)
	{
		if( m_Elemn == null )
			return;
		
		m_nIs = 0;
		
		for( int i = 0 ; i < m_nElementCount ; i++ )
		{
			int nLen = m_Elemn[i].m_Frame.GetElementCount();	
			
			for( int j = 0 ; j < nLen ; j++ )
			{
				// Restores each sprite to its stored m_nX, undoing the x that SetInitialize
				// applied.
				m_Elemn[i].m_Frame.GetElement( j ).m_Sprite.setX( m_Elemn[i].m_Frame.GetElement( j ).m_nX );
			}
			
			if( m_Elemn[i] != null )
			{
				if( m_bSceneAdd == false )
				{
					m_Elemn[i].m_Frame.GetElement(0).m_Sprite.setBlendFunction (  ActivityMainGame.BLEND_FUNCTION );
					m_Elemn[i].m_Frame.SceneAddAll( s, nLayer );
				}
				
				m_Elemn[i].m_Frame.Hide();
			}
		}
		
		// Only the first element is shown, and its start tick is stamped here.
		if( m_Elemn[m_nIs] != null )
		{
			m_Elemn[m_nIs].m_Frame.Show();
			m_Elemn[m_nIs].m_lStartTick = Time.getTicks();
		}
		
		m_bSceneAdd = true;
		m_bPause = false;
	}
	
	public void StartAnimation( Scene s, int nLayer, boolean bLoop)
	{
		StartAnimation( s, nLayer);
		// Loop is set after starting because the two-argument start leaves m_bLoop as it was.
		m_bLoop = bLoop;
	}
	
	public void Check()
	{
		if( m_Elemn[m_nIs] != null )
		{
			long lLastTick = Time.getTicks();
			
			if( m_bPause == false )
			{
				long lflowTime = lLastTick - m_Elemn[m_nIs].m_lStartTick;
				
				// Example with durations of 100, start tick 1000 and a Check at 1250: 250 drops to
				// 150, so element 1 shows from 1250; 150 drops to 50, so element 2 also starts at
				// 1250; 50 drops to -50 and the loop ends. A late Check can skip elements, and the
				// leftover time is dropped.
				while( 0 < lflowTime )
				{
					lflowTime -= m_Elemn[m_nIs].m_nDuration;
					
					if( 0 <= lflowTime )
					{
						m_Elemn[m_nIs].m_Frame.Hide();
						m_nIs++;
						
						if( m_nIs >= m_nElementCount )
						{
							m_nIs = 0;
							
							if( m_bLoop )
							{
								// Looping restarts element 0 from the current tick.
								m_Elemn[m_nIs].m_lStartTick = Time.getTicks();
								m_Elemn[m_nIs].m_Frame.Show();
								
								break;
							}
							else
							{
								m_bPause = true;
								break;
							}
						}
						else
						{
							m_Elemn[m_nIs].m_Frame.Show();
							m_Elemn[m_nIs].m_lStartTick = lLastTick;
						}
						
					}
				}
			}
			else
			{
				// While paused the start tick moves with the clock, so the element keeps the time
				// it had left when paused.
				m_Elemn[m_nIs].m_lStartTick += lLastTick - m_lPauseTick;
				// Moving the pause tick forward makes the next paused Check add only the time
				// since this one.
				m_lPauseTick = lLastTick;
			}
		}
		
	}
	
	public void Pause()
	{
		m_bPause = true;
		// Check later uses this tick to push the start tick forward while paused.
		m_lPauseTick = Time.getTicks();
	}
	
	public void Resume()
	{
		// The start tick is not adjusted here, so time between Pause and Resume counts as elapsed
		// unless Check ran while paused.
		m_bPause = false;
	}
	
	public void Hide()
	{
		// Only the current frame is hidden, and looping is turned off.
		m_Elemn[m_nIs].m_Frame.Hide();
		m_bPause = true;
		m_bLoop = false;
	}
	
	public void setSize( float fWidth, float fHeight, int nFrameIdx )
	{
		for( int i = 0 ; i < m_nElementCount ; i++ )
		{
			// Applies to the sprite at nFrameIdx in every element.
			m_Elemn[i].m_Frame.GetElement( nFrameIdx ).m_Sprite.setSize( fWidth, fHeight );
		}
	}
	
	public void setXY( float fX, float fY, int nFrameIdx )
	{
		for( int i = 0 ; i < m_nElementCount ; i++ )
		{
			m_Elemn[i].m_Frame.GetElement( nFrameIdx ).m_Sprite.setXY( fX, fY );
		}
	}
	
	public void setY( float fY, int nFrameIdx )
	{
		for( int i = 0 ; i < m_nElementCount ; i++ )
		{
			m_Elemn[i].m_Frame.GetElement( nFrameIdx ).m_Sprite.setY( fY );
		}
	}
	
	public float getAnimationHeight( int nElemnIdx, int nFrameIdx )
	{
		// The height is the one captured when the sprite was added to the frame, not its size
		// after setSize.
		return m_Elemn[nElemnIdx].m_Frame.GetElement( nFrameIdx).m_fHeight;
	}
}
