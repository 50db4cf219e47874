// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing: the game's activity,
// its settings, the current scene and a frame loop on the main looper.
package com.stickycoding.rokon;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

public class RokonActivity extends Activity {

	private static final long FRAME_MS = 16;

	static String m_strGraphicsPath = "";
	static float m_fGameWidth;
	static float m_fGameHeight;
	private volatile boolean m_bForceLandscape;

	volatile Scene m_Scene;
	private boolean m_bResumed;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private final Runnable m_runFrame = new Runnable() {
		@Override
		public void run() {
			frame();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Rokon.m_Activity = this;
		onCreate();
	}

	/** the game's start hook */
	public void onCreate() {
	}

	/** called once after createEngine */
	public void onLoadComplete() {
	}

	public void normalMode() {
	}

	public void forceFullscreen() {
	}

	/** only the flag isForceLandscape returns; the game sets the orientation itself */
	public void forceLandscape() {
		m_bForceLandscape = true;
	}

	public void forcePortrait() {
		m_bForceLandscape = false;
	}

	public boolean isForceLandscape() {
		return m_bForceLandscape;
	}

	public void setGameSize(float fWidth, float fHeight) {
		m_fGameWidth = fWidth;
		m_fGameHeight = fHeight;
	}

	public void setDrawPriority(int nPriority) {
	}

	public void setGraphicsPath(String strPath) {
		m_strGraphicsPath = strPath;
	}

	public void createEngine() {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				onLoadComplete();
			}
		});
	}

	/** the old scene ends, the new one (may be null) gets ready and the loop runs it */
	public void setScene(Scene scene) {
		Scene sceneOld = m_Scene;
		m_Scene = scene;
		if(sceneOld != null)
			sceneOld.onEndScene();
		if(scene != null)
			scene.onReady();
		scheduleFrame();
	}

	public static float getGameWidth() {
		return m_fGameWidth;
	}

	public static float getGameHeight() {
		return m_fGameHeight;
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_bResumed = false;
		scheduleFrame();
		Scene scene = m_Scene;
		if(scene != null)
			scene.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_bResumed = true;
		Scene scene = m_Scene;
		if(scene != null)
			scene.onResume();
		scheduleFrame();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_bResumed = false;
		scheduleFrame();
	}

	/** touches go to the current scene in game units */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Scene scene = m_Scene;
		if(scene == null)
			return super.onTouchEvent(event);
		View view = getWindow().getDecorView();
		float fScaleX = view.getWidth() > 0 ? m_fGameWidth / view.getWidth() : 1;
		float fScaleY = view.getHeight() > 0 ? m_fGameHeight / view.getHeight() : 1;
		scene.touch(event, fScaleX, fScaleY);
		return true;
	}

	/** the next frame comes in FRAME_MS while resumed with a scene */
	private void scheduleFrame() {
		m_Handler.removeCallbacks(m_runFrame);
		if(m_bResumed && m_Scene != null)
			m_Handler.postDelayed(m_runFrame, FRAME_MS);
	}

	/** latches the ticks, advances the sprites and calls onGameLoop of the current scene */
	private void frame() {
		Scene scene = m_Scene;
		if(scene == null)
			return;
		Time.m_lLastTicks = Time.getTicks();
		scene.update(Time.m_lLastTicks);
		if(scene == m_Scene)
			scene.onGameLoop();
		scheduleFrame();
	}
}
