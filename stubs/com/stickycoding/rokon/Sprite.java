// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing: a sprite's position,
// size, alpha, angle and tile, and the move, resize, fade, rotate and animate channels the frame
// loop advances.
package com.stickycoding.rokon;

public class Sprite extends Drawable {

	/** one animation channel: goes from m_arrFrom to m_arrTo over m_lMs (linear for every type) */
	private static class Channel {
		boolean m_bActive;
		long m_lStart;
		long m_lMs;
		float[] m_arrFrom;
		float[] m_arrTo;
		Callback m_Callback;

		void start(float[] arrFrom, float[] arrTo, long lMs, Callback callback) {
			m_arrFrom = arrFrom;
			m_arrTo = arrTo;
			m_lMs = lMs;
			m_lStart = Time.getTicks();
			m_Callback = callback;
			m_bActive = true;
		}

		void stop() {
			m_bActive = false;
			m_Callback = null;
		}

		/** the values at lNow, or null when not running; the last step gives m_arrTo exactly */
		float[] step(long lNow) {
			if(!m_bActive)
				return null;
			float fRate = m_lMs <= 0 ? 1 : Math.max(0, (float)(lNow - m_lStart) / m_lMs);
			if(fRate >= 1) {
				m_bActive = false;
				return m_arrTo;
			}
			float[] arrValue = new float[m_arrTo.length];
			for(int i = 0; i < arrValue.length; i++)
				arrValue[i] = m_arrFrom[i] + (m_arrTo[i] - m_arrFrom[i]) * fRate;
			return arrValue;
		}

		/** a finished channel's callback, cleared before it is returned */
		Callback takeFinishedCallback() {
			if(m_bActive || m_Callback == null)
				return null;
			Callback callback = m_Callback;
			m_Callback = null;
			return callback;
		}
	}

	private float m_fX;
	private float m_fY;
	private float m_fWidth;
	private float m_fHeight;
	private float m_fAlpha = 1;
	private float m_fRotation;
	private boolean m_bVisible = true;
	private boolean m_bTouchable;
	private Texture m_Texture;
	private int m_nTile;
	Scene m_ParentScene;

	private final Channel m_chMove = new Channel();
	private final Channel m_chResize = new Channel();
	private final Channel m_chFade = new Channel();
	private final Channel m_chRotate = new Channel();
	private boolean m_bAnimation;
	private int m_nAnimationStart;
	private int m_nAnimationEnd;
	private long m_lAnimationTileMs;
	private long m_lAnimationStart;

	public Sprite(float x, float y, float fWidth, float fHeight) {
		m_fX = x;
		m_fY = y;
		m_fWidth = fWidth;
		m_fHeight = fHeight;
	}

	public float getX() {
		return m_fX;
	}

	public float getY() {
		return m_fY;
	}

	public float getWidth() {
		return m_fWidth;
	}

	public float getHeight() {
		return m_fHeight;
	}

	public void setX(float x) {
		m_fX = x;
	}

	public void setY(float y) {
		m_fY = y;
	}

	public void setXY(float x, float y) {
		m_fX = x;
		m_fY = y;
	}

	public void setWidth(float fWidth) {
		m_fWidth = fWidth;
	}

	public void setHeight(float fHeight) {
		m_fHeight = fHeight;
	}

	public void setSize(float fWidth, float fHeight) {
		m_fWidth = fWidth;
		m_fHeight = fHeight;
	}

	public void setAlpha(float fAlpha) {
		m_fAlpha = Math.min(1, fAlpha);
	}

	public float getAlpha() {
		return m_fAlpha;
	}

	/** colour is not drawn: only the alpha is kept */
	public void setRGBA(float r, float g, float b, float a) {
		setAlpha(a);
	}

	public void setRGB(float r, float g, float b) {
	}

	public void show() {
		m_bVisible = true;
	}

	public void hide() {
		m_bVisible = false;
	}

	public boolean isVisible() {
		return m_bVisible;
	}

	public void setTexture(Texture texture) {
		m_Texture = texture;
		m_nTile = 0;
	}

	public void setTextureTile(Texture texture, int nTile) {
		m_Texture = texture;
		m_nTile = nTile;
	}

	public void setTextureTile(TextureAtlas atlas, int nTile) {
	}

	public void setTextureTile(int nTile) {
		m_nTile = nTile;
	}

	/** tiles are numbered row by row */
	public void setTextureTile(int nColumn, int nRow) {
		m_nTile = nRow * (m_Texture == null ? 1 : m_Texture.m_nColumns) + nColumn;
	}

	public int getTextureTile() {
		return m_nTile;
	}

	public void setBlendFunction(BlendFunction blendFunction) {
	}

	/** degrees, clockwise */
	public void setRotation(float fDegrees) {
		m_fRotation = fDegrees;
	}

	public void setRotation(float fDegrees, float fPivotX, float fPivotY) {
		m_fRotation = fDegrees;
	}

	public void rotate(float fDegrees) {
		m_fRotation = fDegrees;
	}

	/** nDirection is implied by the sign of fDegrees */
	public void rotateTo(float fDegrees, int nDirection, long lMs, int nType, Callback callback) {
		m_chRotate.start(new float[] { m_fRotation }, new float[] { fDegrees }, lMs, callback);
	}

	public void moveTo(float x, float y, long lMs) {
		moveTo(x, y, lMs, 0, null);
	}

	public void moveTo(float x, float y, long lMs, int nType) {
		moveTo(x, y, lMs, nType, null);
	}

	public void moveTo(float x, float y, long lMs, int nType, Callback callback) {
		// a move without time and callback applies at once
		if(lMs <= 0 && callback == null) {
			m_chMove.stop();
			setXY(x, y);
			return;
		}
		m_chMove.start(new float[] { m_fX, m_fY }, new float[] { x, y }, lMs, callback);
	}

	/** x and y stay where they are */
	public void resize(float fWidth, float fHeight, long lMs, int nType) {
		m_chResize.start(new float[] { m_fWidth, m_fHeight }, new float[] { fWidth, fHeight }, lMs, null);
	}

	public void fade(float fFromAlpha, float fToAlpha, long lMs, int nType) {
		setAlpha(fFromAlpha);
		m_chFade.start(new float[] { m_fAlpha }, new float[] { Math.min(1, fToAlpha) }, lMs, null);
	}

	/** cycles the tiles nStartTile..nEndTile, each shown lMsPerTile, until stopAnimation */
	public void animate(int nStartTile, int nEndTile, long lMsPerTile) {
		m_nAnimationStart = nStartTile;
		m_nAnimationEnd = nEndTile;
		m_lAnimationTileMs = Math.max(1, lMsPerTile);
		m_lAnimationStart = Time.getTicks();
		m_nTile = nStartTile;
		m_bAnimation = true;
	}

	/** stops moveTo and resize, without callback; fades go on */
	public void stop() {
		m_chMove.stop();
		m_chResize.stop();
	}

	public void stopFade() {
		m_chFade.stop();
	}

	public void stopAnimation() {
		m_bAnimation = false;
	}

	/** drops pending callbacks; the motion goes on */
	public void clearCallback() {
		m_chMove.m_Callback = null;
		m_chRotate.m_Callback = null;
	}

	public boolean isMoving() {
		return m_chMove.m_bActive;
	}

	public boolean isAnimation() {
		return m_bAnimation;
	}

	public void remove() {
		if(m_ParentScene != null)
			m_ParentScene.remove(this);
	}

	public void removeColourBuffer() {
	}

	public void setTouchable() {
		m_bTouchable = true;
	}

	public Scene getParentScene() {
		return m_ParentScene;
	}

	public void SetClippingEnable(Object noteData) {
	}

	/** a visible touchable sprite whose bounds hold x, y */
	boolean isTouchHit(float x, float y) {
		return m_bVisible && m_bTouchable && x >= m_fX && x <= m_fX + m_fWidth && y >= m_fY && y <= m_fY + m_fHeight;
	}

	/** advances every channel to lNow, then fires the callbacks of finished moves and rotations */
	void update(long lNow) {
		float[] arrValue;
		if((arrValue = m_chMove.step(lNow)) != null)
			setXY(arrValue[0], arrValue[1]);
		if((arrValue = m_chResize.step(lNow)) != null)
			setSize(arrValue[0], arrValue[1]);
		if((arrValue = m_chFade.step(lNow)) != null)
			m_fAlpha = arrValue[0];
		if((arrValue = m_chRotate.step(lNow)) != null)
			m_fRotation = arrValue[0];
		if(m_bAnimation)
			m_nTile = m_nAnimationStart + (int)(Math.max(0, lNow - m_lAnimationStart) / m_lAnimationTileMs % (m_nAnimationEnd - m_nAnimationStart + 1));
		invoke(m_chMove.takeFinishedCallback());
		invoke(m_chRotate.takeFinishedCallback());
	}

	/** calls the callback's method on the sprite's scene (or the current scene) */
	private void invoke(Callback callback) {
		if(callback != null)
			callback.invoke(m_ParentScene != null ? m_ParentScene : Rokon.getActivity().m_Scene);
	}
}
