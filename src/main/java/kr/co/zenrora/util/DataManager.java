/*
 * Stores the downloaded songs in one SQLite table through SQLiteOpenHelper. Each public method
 * opens the database, runs one query or change and closes it again, so no connection is kept
 * between calls. Rows are turned back into AudioInfo by readAudioInfo, which reads columns by
 * position. That works only because every query asks for COLUMNS in the declared order. Booleans
 * are stored as 1 or 0.
 */
package kr.co.zenrora.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import kr.co.zenrora.vo.AudioInfo;

/**
 * 다운로드한 음악 목록 (SQLite)
 * Table audio: one row per downloaded song, keyed by the audio index. Values are always bound as
 * parameters. m_nHighScore, m_bDeleteBTN and m_Bitmap are not stored: the screens fill them in.
 */
public class DataManager extends SQLiteOpenHelper
{
	/**
	 * The database file name in the app's database directory.
	 */
	static final String DB_NAME = "kr_audio.db";
	static final int DB_VERSION = 1;
	static final String TABLE_AUDIO = "audio";
	/**
	 * The order must match the positions 0 to 11 in readAudioInfo; adding or moving a column means
	 * changing both.
	 */
	static final String[] COLUMNS = { "idx", "name", "artist", "playtime", "imgurl", "filename", "filesize", "checksum", "price", "description", "purchase", "download" };
	
	public DataManager(Context ctx)
	{
		super(ctx, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// idx as INTEGER PRIMARY KEY is unique, which is what the CONFLICT_REPLACE insert uses to
		// find the old row of the same song.
		db.execSQL("CREATE TABLE " + TABLE_AUDIO + " (idx INTEGER PRIMARY KEY, name TEXT, artist TEXT, playtime INTEGER, imgurl TEXT, "
				+ "filename TEXT, filesize INTEGER, checksum INTEGER, price INTEGER, description TEXT, purchase INTEGER, download INTEGER)");
	}
	
	/**
	 * SQLiteOpenHelper calls this only when DB_VERSION is higher than the version stored in the
	 * file. With this empty body, the existing table and its rows stay as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int nOldVersion, int nNewVersion)
	{
	}
	
	/**
	 * 0 = every song, in audio index order (the only value callers pass). null when there is none.
	 */
	public AudioInfo[] selectAudioData(int nOrder)
	{
		ArrayList<AudioInfo> list = new ArrayList<AudioInfo>();
		SQLiteDatabase db = getReadableDatabase();
		// There is no selection, so every row is returned, sorted by the idx column in ascending
		// order.
		Cursor c = db.query(TABLE_AUDIO, COLUMNS, null, null, null, null, "idx");
		while (c.moveToNext())
		{
			list.add(readAudioInfo(c));
		}
		c.close();
		db.close();
		// An empty table gives null, not an empty array, so callers must check for null before
		// iterating.
		if (list.isEmpty())
			return null;
		return list.toArray(new AudioInfo[list.size()]);
	}
	
	/**
	 * null when the song is not in the table.
	 */
	public AudioInfo getAudioInfo(int nAudioIDX)
	{
		AudioInfo ai = null;
		SQLiteDatabase db = getReadableDatabase();
		// The index is bound as a string, and the INTEGER affinity of idx lets it match the stored
		// number.
		Cursor c = db.query(TABLE_AUDIO, COLUMNS, "idx = ?", new String[] { String.valueOf(nAudioIDX) }, null, null, null);
		// The primary key allows at most one row. When there is none, moveToFirst is false and ai
		// stays null.
		if (c.moveToFirst())
		{
			ai = readAudioInfo(c);
		}
		c.close();
		db.close();
		return ai;
	}
	
	/**
	 * 다운로드 완료 : a row with the same audio index is replaced.
	 */
	public void insertAudioData(AudioInfo info)
	{
		ContentValues cv = new ContentValues();
		cv.put("idx", info.m_nAudioIDX);
		cv.put("name", info.m_strAudioName);
		cv.put("artist", info.m_strArtist);
		cv.put("playtime", info.m_nPlayTime);
		cv.put("imgurl", info.m_strImgURL);
		cv.put("filename", info.m_strFileName);
		cv.put("filesize", info.m_nFileSize);
		cv.put("checksum", info.m_nCheckSum);
		cv.put("price", info.m_nPrice);
		cv.put("description", info.m_strDescription);
		// Stored as 1/0 and read back in readAudioInfo as != 0.
		cv.put("purchase", info.m_bPurchase ? 1 : 0);
		cv.put("download", info.m_bDownload ? 1 : 0);
		SQLiteDatabase db = getWritableDatabase();
		// REPLACE deletes the old row with the same idx and inserts this one. Every column,
		// including purchase, is overwritten with the values in info.
		db.insertWithOnConflict(TABLE_AUDIO, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}
	
	public void deleteAudioData(int nAudioIDX)
	{
		SQLiteDatabase db = getWritableDatabase();
		// An index that is not in the table deletes nothing.
		db.delete(TABLE_AUDIO, "idx = ?", new String[] { String.valueOf(nAudioIDX) });
		db.close();
	}
	
	/**
	 * 모든 음악 데이터 삭제
	 */
	public void deleteAudioData()
	{
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause deletes every row but keeps the table.
		db.delete(TABLE_AUDIO, null, null);
		db.close();
	}
	
	/**
	 * The positions 0 to 11 follow the COLUMNS order used by both queries.
	 */
	AudioInfo readAudioInfo(Cursor c)
	{
		AudioInfo ai = new AudioInfo();
		ai.m_nAudioIDX = c.getInt(0);
		ai.m_strAudioName = c.getString(1);
		ai.m_strArtist = c.getString(2);
		ai.m_nPlayTime = c.getInt(3);
		ai.m_strImgURL = c.getString(4);
		ai.m_strFileName = c.getString(5);
		ai.m_nFileSize = c.getInt(6);
		ai.m_nCheckSum = c.getInt(7);
		ai.m_nPrice = c.getInt(8);
		ai.m_strDescription = c.getString(9);
		ai.m_bPurchase = c.getInt(10) != 0;
		ai.m_bDownload = c.getInt(11) != 0;
		return ai;
	}
}
