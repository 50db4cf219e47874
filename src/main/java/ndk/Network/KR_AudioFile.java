/*
 * Finds a downloaded song's folder, either internal storage or external storage depending on the
 * saved SD option, and opens its .ogg file in a MediaPlayer that is ready to start.
 */
package ndk.Network;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;

import com.stickycoding.rokon.Rokon;

import java.io.File;

import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.util.DataSaveFile;

/**
 * @file KR_AudioFile.java
 * @brief 다운로드한 곡의 오디오 파일
 */
public class KR_AudioFile
{
	// gameInitialize sets it; the game loop clears it when it starts the music.
	public static boolean	m_bReady = false;

	/**
	 * A prepared player for "<name>.ogg" in the song's folder (getAudioFolder). null when the file
	 * is missing or cannot be played.
	 */
	public static MediaPlayer PlayDownloadAudio( String strName )
	{
		// The folder and the file share strName, so a song named X is read from X/X.ogg inside the
		// folder getAudioFolder picks.
		File fAudio = new File( getAudioFolder( Rokon.getActivity(), strName ), strName + ".ogg" );
		if( !fAudio.isFile() )
			return null;

		MediaPlayer mp = new MediaPlayer();
		try
		{
			mp.setDataSource( fAudio.getAbsolutePath() );
			// prepare() runs synchronously, so the returned player can be started at once; on
			// failure the player is released before returning null.
			mp.prepare();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			mp.release();
			return null;
		}
		return mp;
	}

	/** The song's folder: getDir(name), or "<external storage>/KrazyRain/<name>/" with the SD option. */
	public static File getAudioFolder( Context ctx, String strName )
	{
		// The option is read on every call, so changing it between download and play makes the
		// lookup use the other location.
		if( DataSaveFile.getInstance().getOptionData().m_bUseSD )
			return new File( Environment.getExternalStorageDirectory(), ActivityMain.PATH_SD_MEMORY_ROOT + "/" + strName );
		return ctx.getDir( strName, Context.MODE_PRIVATE );
	}
}
