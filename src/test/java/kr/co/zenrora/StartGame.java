/*
 * Launches the manifest's launcher activity under Robolectric with native graphics and lets the
 * title's cover fade finish on the main looper. It then draws the title screen, and any dialog
 * still showing over it, into one 480x800 bitmap and writes that bitmap out as a PNG. start drives
 * the lifecycle and the clock. draw measures, lays out and draws one view tree centred vertically,
 * so it is called once for the activity window and once more for the dialog window painted on top.
 */
package kr.co.zenrora;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import kr.co.zenrora.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start command: launches the manifest's launcher activity in Robolectric and saves
 * a screenshot of the title screen as target/title.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame
{
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception
	{
		// Every media file reports one minute of sound, so the title music can be prepared and
		// played without real decoding.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		String strPackage = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(strPackage);
		// The cast is unchecked because Class.forName gives a Class<?>; the component comes from
		// the manifest, so the screenshot follows whichever activity it names.
		Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		Activity act = Robolectric.buildActivity(cls, intent).create().start().resume().visible().get();
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// The first drawing starts the 2-second cover fade.
		draw(act.getWindow().getDecorView(), canvas, 800);
		// 2500 ms of looper time covers the 2-second fade and leaves room for its end callbacks.
		TestSupport.idle(2500);

		// The title, then the SD-card notice's window over it. The faded cover keeps its finished
		// animation, which Robolectric's drawing would still apply.
		act.findViewById(R.id.img_cover).clearAnimation();
		draw(act.getWindow().getDecorView(), canvas, 800);
		Dialog dlg = ShadowDialog.getLatestDialog();
		// For the dialog, UNSPECIFIED lets the window take its own height, and draw centres it: a
		// 300-pixel window is drawn from y (800 - 300) / 2 = 250.
		if(dlg != null && dlg.isShowing())
			draw(dlg.getWindow().getDecorView(), canvas, View.MeasureSpec.UNSPECIFIED);
		// The output path can be changed with the system property screenshot.
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/title.png")))
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void draw(View v, Canvas canvas, int nHeight)
	{
		// Width is always exactly 480. MeasureSpec.UNSPECIFIED is passed through as a spec of its
		// own; any other value becomes an exact height.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				nHeight == View.MeasureSpec.UNSPECIFIED ? nHeight : View.MeasureSpec.makeMeasureSpec(nHeight, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, v.getMeasuredHeight());
		// Saving and restoring the canvas undoes the translation, so the next call draws from the
		// top again.
		int nSave = canvas.save();
		canvas.translate(0, (800 - v.getMeasuredHeight()) / 2);
		v.draw(canvas);
		canvas.restoreToCount(nSave);
	}
}
