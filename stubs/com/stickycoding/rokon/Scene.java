// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing: layers of sprites,
// the hooks the frame loop and touches call, and touch dispatch to touchable sprites.
package com.stickycoding.rokon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.view.MotionEvent;

import com.stickycoding.rokon.background.FixedBackground;

public class Scene {

	/** sprites by layer, in add order; scenes are built on other threads, the loop reads snapshots */
	private final List<List<Sprite>> m_listLayer = new ArrayList<List<Sprite>>();
	private boolean m_bObjectTouchable = true;

	/** layer capacities are not enforced */
	public Scene(int nLayerCount, int[] arrLayerCapacity) {
		for(int i = 0; i < nLayerCount; i++)
			m_listLayer.add(new CopyOnWriteArrayList<Sprite>());
	}

	public void add(int nLayer, Sprite sprite) {
		sprite.m_ParentScene = this;
		m_listLayer.get(nLayer).add(sprite);
	}

	void remove(Sprite sprite) {
		for(List<Sprite> listSprite : m_listLayer)
			listSprite.remove(sprite);
	}

	public void clearLayer(int nLayer) {
		m_listLayer.get(nLayer).clear();
	}

	public void clear() {
		for(List<Sprite> listSprite : m_listLayer)
			listSprite.clear();
	}

	public void setBackground(FixedBackground background) {
	}

	public void setObjectTouchable(boolean bTouchable) {
		m_bObjectTouchable = bTouchable;
	}

	public void onGameLoop() {
	}

	public void onReady() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onEndScene() {
	}

	public void onTouchDown(float x, float y, MotionEvent event, int nPointerCount, int nPointerId) {
	}

	public void onTouchMove(float x, float y, MotionEvent event, int nPointerCount, int nPointerId) {
	}

	public void onTouchUp(float x, float y, MotionEvent event, int nPointerCount, int nPointerId) {
	}

	public void onTouchDown(Drawable obj, float x, float y, MotionEvent event, int nPointerCount, int nPointerId) {
	}

	public void onTouchUp(Drawable obj, float x, float y, MotionEvent event, int nPointerCount, int nPointerId) {
	}

	public void gameInitialize() {
	}

	public void resetData() {
	}

	public void SceneRelease() {
	}

	/** every sprite, layer by layer */
	private List<Sprite> getSprites() {
		List<Sprite> listSprite = new ArrayList<Sprite>();
		for(List<Sprite> listLayer : m_listLayer)
			listSprite.addAll(listLayer);
		return listSprite;
	}

	/** one frame: every sprite, hidden ones too, advances to lNow */
	void update(long lNow) {
		for(Sprite sprite : getSprites())
			sprite.update(lNow);
	}

	/**
	 * Passes a touch in game units (view px times fScaleX, fScaleY) to the touch hooks: down for
	 * DOWN and POINTER_DOWN, move for each pointer, up for any other action. Downs and ups also go
	 * to each touchable sprite hit, after the plain hook.
	 */
	void touch(MotionEvent event, float fScaleX, float fScaleY) {
		int nAction = event.getActionMasked();
		int nPointerCount = event.getPointerCount();
		if(nAction == MotionEvent.ACTION_MOVE) {
			for(int i = 0; i < nPointerCount; i++)
				onTouchMove(event.getX(i) * fScaleX, event.getY(i) * fScaleY, event, nPointerCount, event.getPointerId(i));
			return;
		}
		int nIndex = event.getActionIndex();
		float x = event.getX(nIndex) * fScaleX;
		float y = event.getY(nIndex) * fScaleY;
		int nPointerId = event.getPointerId(nIndex);
		boolean bDown = nAction == MotionEvent.ACTION_DOWN || nAction == MotionEvent.ACTION_POINTER_DOWN;
		if(bDown)
			onTouchDown(x, y, event, nPointerCount, nPointerId);
		else
			onTouchUp(x, y, event, nPointerCount, nPointerId);
		if(!m_bObjectTouchable)
			return;
		for(Sprite sprite : getSprites()) {
			if(!sprite.isTouchHit(x, y))
				continue;
			if(bDown)
				onTouchDown(sprite, x, y, event, nPointerCount, nPointerId);
			else
				onTouchUp(sprite, x, y, event, nPointerCount, nPointerId);
		}
	}
}
