/*
 * Keeps a ring of pre-built spark sprites. Each play call takes the next SPARK_COUNT slots and
 * sends one spark toward each diagonal corner while it fades. Five bursts fit in the ring. A sixth
 * burst within SPARK_TIME takes sprites that are still moving, and stop() cuts them short.
 */
package kr.co.zenrora.util;

import com.stickycoding.rokon.Scene;
import com.stickycoding.rokon.Sprite;
import com.stickycoding.rokon.Texture;
import com.stickycoding.rokon.TextureAtlas;

/**
 * @file EffectParticle.java
 * @brief 노트 터치 이펙트
 * @remark
 * Each play bursts SPARK_COUNT sparks from the touch point outwards while they fade; the sprites
 * move and fade by themselves and are reused in turn.
 */
public class EffectParticle
{
	private final int	SPARK_COUNT = 4;
	/**
	 * Room for five bursts of four sparks.
	 */
	private final int	MAX_PARTICLE_COUNT = SPARK_COUNT * 5;
	private final int	SPARK_TIME = 300;			// ms
	private final int	SPARK_DISTANCE = 50;		// px

	/**
	 * The pairs give up-left, up-right, down-left and down-right, with y growing downward.
	 */
	private final int[]	SPARK_DIR_X = { -1, 1, -1, 1 };
	private final int[]	SPARK_DIR_Y = { -1, -1, 1, 1 };

	private Sprite[]	m_sprParticle = new Sprite[MAX_PARTICLE_COUNT];
	private int			m_nQueueIDX = 0;

	public EffectParticle( Scene scene, int nLayer )
	{
		TextureAtlas ta = new TextureAtlas();
		Texture tex = new Texture( "gameeffect/particle.png", 2, 1 );
		ta.insert( tex );
		ta.complete();

		for( int i = 0; i < MAX_PARTICLE_COUNT; i++ )
		{
			m_sprParticle[i] = new Sprite( 0, 0, tex.getWidth() / 2, tex.getHeight() );
			m_sprParticle[i].setTextureTile( tex, 0 );
			// Alpha 0 instead of hide, so the fade in play is all that is needed to make a spark
			// visible.
			m_sprParticle[i].setAlpha( 0 );
			scene.add( nLayer, m_sprParticle[i] );
		}
	}

	/**
	 * @param nKind 0 KRAZY, 1 GOOD or BAD (the spark's tile)
	 * @param nX, nY the centre: the lane's centre on the touch line
	 * @param nKey the lane
	 */
	public void play( int nKind, int nX, int nY, int nKey )
	{
		for( int i = 0; i < SPARK_COUNT; i++ )
		{
			Sprite spr = m_sprParticle[m_nQueueIDX];
			// The index wraps around, so slot 19 is followed by slot 0.
			m_nQueueIDX = ( m_nQueueIDX + 1 ) % MAX_PARTICLE_COUNT;

			float x = nX - spr.getWidth() / 2;
			float y = nY - spr.getHeight() / 2;
			spr.stop();
			spr.setTextureTile( nKind );
			spr.setXY( x, y );
			// Each spark moves 50 px in both x and y, about 71 px along the diagonal, over 300 ms.
			spr.moveTo( x + SPARK_DIR_X[i] * SPARK_DISTANCE, y + SPARK_DIR_Y[i] * SPARK_DISTANCE, SPARK_TIME, 0 );
			spr.fade( 1, 0, SPARK_TIME, 0 );
		}
	}
}
