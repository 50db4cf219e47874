/*
 * Keeps the one list of challenges in memory. The constructor first reads the challenges from the
 * raw resource, then lays the saved unlock flags over them. Callers get filtered views through
 * getAchievements, set m_bUnlock on the returned items and call writeChallenge to save every flag.
 * Both the resource and the saved file are reached through ActivityMain.getActivity(), so that
 * activity must exist before the first getInstance call.
 */
package kr.co.zenrora.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import java.util.ArrayList;

import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.R;
import kr.co.zenrora.vo.AchievementItem;

/**
 * 업적 (Challenge) 목록.
 * The challenges come from res/raw/achievements; their unlock flags are kept in kr_achievement.dat
 * beside the other kr_*.dat files.
 */
public class DataAchievement
{
	/**
	 * Filters for getAchievements. SPECIAL selects by type, not by unlock state, so a special
	 * challenge also appears under UNLOCK or LOCK.
	 */
	public enum eACHIEVEMENT_SELECT
	{
		eACHIEVEMENT_SELECT_ALL,
		eACHIEVEMENT_SELECT_UNLOCK,
		eACHIEVEMENT_SELECT_LOCK,
		eACHIEVEMENT_SELECT_SPECIAL,
	}

	public static final String m_AchievementFile = "kr_achievement.dat";
	/**
	 * Types from here on (Admob clicks 70, Krazy time counts 80/90/100) are the special challenges
	 * with a trophy; types 1-13 are the play records.
	 */
	static final int SPECIAL_TYPE_MIN = 70;

	/**
	 * Created by the first getInstance call and kept for the life of the process, so the resource
	 * is parsed only once.
	 */
	private static DataAchievement _Instance = null;
	/**
	 * Kept in resource order. The saved file matches entries by m_nIDX, not by position, so
	 * reordering the resource keeps the saved flags.
	 */
	ArrayList<AchievementItem> m_arItems = new ArrayList<AchievementItem>();

	/**
	 * Synchronized so that two threads calling at the same time cannot both build an instance and
	 * parse the files twice.
	 */
	public static synchronized DataAchievement getInstance()
	{
		if (_Instance == null) _Instance = new DataAchievement();
		return _Instance;
	}

	private DataAchievement()
	{
		// The order matters: readChallenge can only set flags on items that are already in the
		// list, so in the other order every saved flag would be lost.
		ReadAchievements();
		readChallenge();
	}

	public static boolean isSpecial(AchievementItem item)
	{
		// For example, type 70 or 100 is special and type 13 is not.
		return SPECIAL_TYPE_MIN <= item.m_nType;
	}

	/**
	 * The live items in file order, so a caller that sets m_bUnlock changes the list itself;
	 * writeChallenge then stores it.
	 */
	public ArrayList<AchievementItem> getAchievements(eACHIEVEMENT_SELECT eSelect)
	{
		ArrayList<AchievementItem> al = new ArrayList<AchievementItem>();
		for (AchievementItem item : m_arItems)
		{
			boolean bAdd;
			// The default branch handles SELECT_ALL, which returns every item.
			switch (eSelect)
			{
			case eACHIEVEMENT_SELECT_UNLOCK:	bAdd = item.m_bUnlock; break;
			case eACHIEVEMENT_SELECT_LOCK:		bAdd = !item.m_bUnlock; break;
			case eACHIEVEMENT_SELECT_SPECIAL:	bAdd = isSpecial(item); break;
			default:							bAdd = true; break;
			}
			if (bAdd) al.add(item);
		}
		return al;
	}

	/**
	 * One line per challenge: index|type|value|sub-value|text (HTML)|description. '#' starts a comment.
	 */
	private void ReadAchievements()
	{
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(
					ActivityMain.getActivity().getResources().openRawResource(R.raw.achievements), "UTF-8"));
			String strLine;
			while ((strLine = br.readLine()) != null)
			{
				strLine = strLine.trim();
				// The line is trimmed first, so an indented '#' line is also skipped.
				if (strLine.length() == 0 || strLine.startsWith("#")) continue;
				// The limit of 6 keeps any '|' inside the description as part of the last field
				// instead of splitting it further.
				String[] fields = strLine.split("\\|", 6);
				AchievementItem item = new AchievementItem();
				item.m_nIDX				= Integer.parseInt(fields[0].trim());
				item.m_nType			= Integer.parseInt(fields[1].trim());
				item.m_nValue			= Integer.parseInt(fields[2].trim());
				item.m_nSubValue		= Integer.parseInt(fields[3].trim());
				item.m_strText			= fields[4].trim();
				item.m_strDescription	= fields[5].trim();
				m_arItems.add(item);
			}
			br.close();
		}
		catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * Layout: an int count, then the index and unlock flag of each challenge.
	 */
	public void writeChallenge()
	{
		try
		{
			// FileOutputStream truncates the old file, so the whole list is rewritten on every
			// call.
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_AchievementFile);
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(fFile));
			// The count comes first so that readChallenge knows how many index/flag pairs follow.
			dos.writeInt(m_arItems.size());
			for (AchievementItem item : m_arItems)
			{
				dos.writeInt(item.m_nIDX);
				// Each entry is a 4-byte int and a 1-byte boolean, so 30 challenges make 4 + 30 ×
				// 5 = 154 bytes.
				dos.writeBoolean(item.m_bUnlock);
			}
			dos.close();
		}
		catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * A missing file leaves every challenge locked. Indexes no longer in the data file are skipped.
	 */
	private void readChallenge()
	{
		File fFile = ActivityMain.getActivity().getFileStreamPath(m_AchievementFile);
		// On the first run there is no file yet, and every challenge keeps the default m_bUnlock.
		if (fFile.exists() == false) return;
		try
		{
			DataInputStream dis = new DataInputStream(new FileInputStream(fFile));
			// If the file ends before nCount entries, readInt throws EOFException, which is an
			// IOException. It is caught below, and the flags applied so far are kept.
			int nCount = dis.readInt();
			for (int i = 0; i < nCount; i++)
			{
				int nIDX = dis.readInt();
				boolean bUnlock = dis.readBoolean();
				// This is a linear search for each saved entry. An index that matches no item
				// changes nothing; one that matches several items sets them all.
				for (AchievementItem item : m_arItems)
				{
					if (item.m_nIDX == nIDX) item.m_bUnlock = bUnlock;
				}
			}
			dis.close();
		}
		catch (IOException e) {e.printStackTrace();}
	}
}
