/*
 * Fixture that gives each test songs laid out as a finished download: a DataManager row plus a
 * private directory named after the song's file name, holding the audio, a cover and a note pair
 * for every key count and level. It also presses dialog buttons and then runs the posted listener.
 */
package kr.co.zenrora.songs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.zenrora.TestSupport;
import kr.co.zenrora.util.DataManager;
import kr.co.zenrora.vo.AudioInfo;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Songs as the music store's download leaves them (shared by the song list and option tests).
 */
public class SongFixture
{
	/**
	 * Key count (3 or 5) followed by level letter (E, N, H); the song list builds its file names
	 * from the same pair, such as 5H.
	 */
	static final String[] NOTE_TYPES = { "3E", "3N", "3H", "5E", "5N", "5H" };
	
	/**
	 * A downloaded song: its row in DataManager, and audio, cover and every note file in
	 * getDir(file name).
	 */
	public static AudioInfo addSong(Context ctx, int nAudioIDX, String strName, String strFileName) throws Exception
	{
		AudioInfo ai = new AudioInfo();
		ai.m_nAudioIDX = nAudioIDX;
		ai.m_strAudioName = strName;
		ai.m_strFileName = strFileName;
		// 125 seconds is the "2min 05sec" the song list shows.
		ai.m_nPlayTime = 125;
		ai.m_nPrice = 0;
		ai.m_bPurchase = true;
		ai.m_bDownload = true;
		File dir = ctx.getDir(strFileName, Context.MODE_PRIVATE);
		FileOutputStream fos = new FileOutputStream(new File(dir, strFileName + ".png"));
		// A real 8x8 PNG, so the cover decodes into a bitmap.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		writeFile(new File(dir, strFileName + ".ogg"), "ogg");
		for (String strType : NOTE_TYPES)
		{
			// The smallest note content; every type gets both files, so any key and level can be
			// opened.
			writeFile(new File(dir, strFileName + "_" + strType + ".xnt"), "TUNE 0.0\n");
			writeFile(new File(dir, strFileName + "_" + strType + ".xne"), "END 1.0\n");
		}
		new DataManager(ctx).insertAudioData(ai);
		return ai;
	}
	
	public static void writeFile(File f, String strText) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(strText.getBytes("UTF-8"));
		fos.close();
	}
	
	/**
	 * Presses the positive button of the latest dialog; the dialog runs its listener from a
	 * posted message.
	 */
	public static void pressPositive()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the posted message that calls the button's listener; without it the dialog's
		// action would not have happened yet.
		TestSupport.idle(0);
	}
}
