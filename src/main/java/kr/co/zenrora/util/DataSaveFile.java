/*
 * Holds the player's saved game state in memory and mirrors it into small binary files in the
 * app's private storage: play history, per-song results, options, chosen game settings, bought
 * songs, online achievement flags and note skins. The single instance is built when the class
 * loads, and its constructor loads or creates each file. Setters such as setAudioResult and
 * setPurchaseList update the in-memory copy and then rewrite the matching file, while
 * setGameProperties leaves saving to WriteGameProperties. Recording a result also runs
 * CheckChallenge, which unlocks local challenges and, through OpenfeintUnlockItem, online
 * achievements. A new high score starts a resultThread that reports it to the ranking server over
 * a socket, and skin data is stored XOR-masked with a trailing checksum byte.
 */
package kr.co.zenrora.util;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.stream.Session;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.R;
import com.openfeint.api.resource.Achievement;
import com.openfeint.internal.OpenFeintInternal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.vo.AchievementItem;

import ndk.Network.KR_Network;
import ndk.Network.KR_SKTPurchaseNetwork;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Single shared store: every reader and writer below works on the instance fields declared further
 * down, and each save method truncates and rewrites its whole file from those fields rather than
 * appending.
 */
public class DataSaveFile {
	/**
	 * Size of m_bOpenFeintAchievements and of the saved achievement-flag file, one boolean byte
	 * per slot, so 30 bytes; OpenfeintUnlockItem ignores any index at or above it.
	 */
	final int MAX_OPENFEINT_ITEM = 30;
	/**
	 * Current play settings chosen by the player, saved as eight ints by WriteGameProperties in an
	 * order that differs from the field order here; setGameProperties picks a field through
	 * eGAME_PROPERTIES.
	 */
	public class GameProperties {
		public int m_nNotePosition = 0;
		public int m_nArcade = 0;
		public int m_nFade = 0;
		public int m_nSpeed = 0;
		public int m_nOrientationType = 0;
		public int m_nLevelType = 0;
		public int m_nButtonType = 0;
		/**
		 * Default of 300 holds until ReadGameProperties overwrites it from a saved file.
		 */
		public int m_nShake = 300;
		GameProperties() {}
	}
	/**
	 * Callback for the asynchronous Graph API requests below; every outcome, success or error, is
	 * ignored, so a failed post leaves no trace.
	 */
	public class UploadListener implements AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response) {}
		@Override
		public void onIOException(IOException e) {}
		@Override
		public void onFileNotFoundException(FileNotFoundException e) {}
		@Override
		public void onMalformedURLException(MalformedURLException e) {}
		@Override
		public void onFacebookError(FacebookError e) {}
	}
	/**
	 * Per-song statistics, one slot per [button][level] pair indexed by eBUTTON_TYPE and
	 * eLEVEL_TYPE ordinals. High score, max combo and the krazy/good/bad/miss ints hold the counts
	 * of the best-scoring play, m_nKrazyRate holds the best star rating, and the m_lTotal arrays
	 * and m_nPlayCount accumulate over every play.
	 */
	public class CAudioResult {
		public int m_nIDX;
		public int[][] m_nPlayCount = new int[BUTTON_MAX][LEVEL_MAX];
		public int[][] m_nHighScore = new int[BUTTON_MAX][LEVEL_MAX];
		public int[][] m_nMaxCombo = new int[BUTTON_MAX][LEVEL_MAX];
		public int[][] m_nKrazy = new int[BUTTON_MAX][LEVEL_MAX];
		public int[][] m_nBad = new int[BUTTON_MAX][LEVEL_MAX];
		public int[][] m_nGood = new int[BUTTON_MAX][LEVEL_MAX];
		public int[][] m_nMiss = new int[BUTTON_MAX][LEVEL_MAX];
		public int[][] m_nKrazyRate = new int[BUTTON_MAX][LEVEL_MAX];
		public long[][] m_lTotalKrazy = new long[BUTTON_MAX][LEVEL_MAX];
		public long[][] m_lTotalGood = new long[BUTTON_MAX][LEVEL_MAX];
		public long[][] m_lTotalBad = new long[BUTTON_MAX][LEVEL_MAX];
		public long[][] m_lTotalMiss = new long[BUTTON_MAX][LEVEL_MAX];
		public CAudioResult() {
			m_nMaxCombo = new int[BUTTON_MAX][LEVEL_MAX];
		}
	}
	/**
	 * Totals across all songs, saved to m_HistoryFile; m_bFacebook is not set in the constructor
	 * and starts false.
	 */
	public class CHistory {
		public long[][] m_lPlayCount = new long[BUTTON_MAX][LEVEL_MAX];
		/**
		 * The second dimension is a krazy-time level, not a play level: setAudioResult adds
		 * nKrazyTimeActive[i] into slot i for the button played, whatever level was played.
		 */
		public long[][] m_lKrazyTimeCount = new long[BUTTON_MAX][KRAZYTIME_LEVEL_MAX];
		public long[][] m_lTotalKrazy = new long[BUTTON_MAX][LEVEL_MAX];
		public long[][] m_lTotalGood = new long[BUTTON_MAX][LEVEL_MAX];
		public long[][] m_lTotalBad = new long[BUTTON_MAX][LEVEL_MAX];
		public long[][] m_lTotalMiss = new long[BUTTON_MAX][LEVEL_MAX];
		public int m_nPurchaseCount;
		public int m_nAdmobClickCount;
		public boolean m_bAdmobActive;
		public boolean m_bFacebook;
		public CHistory() {
			m_nPurchaseCount = 0;
			m_nAdmobClickCount = 0;
			m_bAdmobActive = false;
			for (int i = 0; i < BUTTON_MAX; i++) {
				Arrays.fill(m_lPlayCount[i], 0);
				Arrays.fill(m_lKrazyTimeCount[i], 0);
				Arrays.fill(m_lTotalKrazy[i], 0);
				Arrays.fill(m_lTotalGood[i], 0);
				Arrays.fill(m_lTotalBad[i], 0);
				Arrays.fill(m_lTotalMiss[i], 0);
			}
		}
	}
	/**
	 * Player options with their first-run defaults; initOptionData writes these defaults when no
	 * option file exists and otherwise overwrites them from the file.
	 */
	public class COptionData {
		public boolean m_bBGM = true;
		public byte m_byVibration = VIBRATION_TYPE_NONE;
		public boolean m_bFacebook = true;
		public boolean m_bAutoSync = true;
		public int m_nAudioSync = 0;
		public boolean m_bUseSD = false;
		public boolean m_bInitUseMemory = false;
		public boolean m_bGameVoice = true;
		public boolean m_bLongNote = true;
	}
	/**
	 * One online achievement read from the raw XML resource; m_nIDX is the item's position in that
	 * file, which is also the index used by OpenfeintUnlockItem and m_bOpenFeintAchievements.
	 */
	public class COpenFeintItem {
		public int m_nIDX;
		public String m_strName;
		public String m_strID;
		COpenFeintItem(int nIDX, String strName, String strID) { m_nIDX = nIDX; m_strName = strName; m_strID = strID; }
	}
	/**
	 * Selected note skin per orientation plus every owned skin; the selections default to skin 1
	 * for vertical and 2 for horizontal until ReadSkinInformation finds a valid file.
	 */
	public class SkinInformation {
		public int m_nVerticalNoteSkinIDX;
		public int m_nHorizontalNoteSkinIDX;
		/**
		 * Stays null until a valid skin file is read or WriteAddSkinInformation adds a skin; a
		 * stored count of zero also leaves it null rather than an empty array.
		 */
		SkinData[] m_SkinData;
		public SkinInformation() { m_nVerticalNoteSkinIDX = 1; m_nHorizontalNoteSkinIDX = 2; }
	}
	/**
	 * Ordinals are used directly as the first index of the result and history tables, so the
	 * number of constants has to match BUTTON_MAX.
	 */
	static public enum eBUTTON_TYPE {
		BUTTON_3,
		BUTTON_5,
	}
	/**
	 * Ordinals index the level dimension of every table, so the number of constants has to match
	 * LEVEL_MAX.
	 */
	static public enum eLEVEL_TYPE {
		LEVEL_EASY,
		LEVEL_NORMAL,
		LEVEL_HARD,
	}
	/**
	 * Chooses which selected-skin field WriteAddSkinInformation updates.
	 */
	static public enum eORIENTATION_TYPE {
		BUTTON_VERTICAL,
		BUTTON_HORIZONTAL,
	}
	/**
	 * Selects the GameProperties field that setGameProperties overwrites.
	 */
	static public enum eGAME_PROPERTIES {
		GP_BUTTON,
		GP_LEVEL,
		GP_ORIENTATION,
		GP_SPEED,
		GP_FADE,
		GP_ARCADE,
		GP_NOTEPOSITION,
		GP_SHAKE,
	}
	/**
	 * Values held in COptionData.m_byVibration and saved as a single byte.
	 */
	public static final byte VIBRATION_TYPE_NONE   = 0x00;
	public static final byte VIBRATION_TYPE_NORMAL = 0x01;
	public static final byte VIBRATION_TYPE_LONG   = 0x02;
	/**
	 * LEVEL_MAX and BUTTON_MAX size every [button][level] table, and the save files hold
	 * BUTTON_MAX*LEVEL_MAX = 6 entries per table, so changing either constant makes files written
	 * with the old values decode misaligned.
	 */
	public static final int LEVEL_MAX = 3;
	/**
	 * Highest star rating returned by setAudioResult and the number of star buckets per slot in
	 * CheckChallenge.
	 */
	static final int STAR_RATE_MAX = 5;
	/**
	 * Size of the krazy-time dimension in CHistory; the history save and load loops walk that
	 * dimension with LEVEL_MAX, so the two constants need to stay equal.
	 */
	static final int KRAZYTIME_LEVEL_MAX = 3;
	public static final int BUTTON_MAX = 2;
	/**
	 * XOR mask applied to every byte of the skin file, including the checksum byte; applying it
	 * twice restores the original byte.
	 */
	final byte SKIN_DATA_MASK = 90;
	/**
	 * SKIN_PROPERTY_ values are indices into SkinData.m_nSkinProperties (10 entries);
	 * WriteAddSkinInformation reads index 0 and adds into index 1.
	 */
	public static final byte SKIN_PROPERTY_INFINITE         = 0;
	public static final byte SKIN_PROPERTY_ENABLE_USE       = 1;
	public static final byte SKIN_PROPERTY_BIT              = 2;
	/**
	 * SKIN_BIT_ values are distinct single bits (1, 2, 4, 8, 16), so any set of them can be OR-ed
	 * into one int without overlap.
	 */
	public static final byte SKIN_BIT_AUTOKRAZYTIME         = 1;
	public static final byte SKIN_BIT_MISS_TO_KRAZY         = 2;
	public static final byte SKIN_BIT_HP_RELEASE            = 4;
	public static final byte SKIN_PROPERTY_HP_RELEASE       = 4;
	public static final byte SKIN_BIT_BONUS_SCORE            = 8;
	public static final byte SKIN_PROPERTY_BONUS_SCORE      = 5;
	public static final byte SKIN_BIT_BONUS_KRAZYTIME       = 16;
	public static final byte SKIN_PROPERTY_MISS_TO_KRAZY    = 3;
	public static final byte SKIN_PROPERTY_BONUS_KRAZYTIME  = 6;
	/**
	 * Names are resolved with getFileStreamPath, so every one of these files lives in the app's
	 * private files directory.
	 */
	public static final String m_HistoryFile = "kr_history.dat";
	public static final String m_AudioResultFile = "kr_audio_result.dat";
	public static final String m_OpenFeintItemFile = "kr_openfeintitem.dat";
	public static final String m_OptionFile = "kr_option.dat";
	public static final String m_SelectGameTypeFile = "kr_selectgametype.dat";
	public static final String m_strPurchaseList = "kr_purchaselist.dat";
	public static final String m_strSkinData = "kr_skin.dat";
	CHistory m_History = null;
	/**
	 * Song results keyed by audio index; the key equals the record's m_nIDX both when loaded from
	 * file and when added by setAudioResult.
	 */
	HashMap<Integer, CAudioResult> m_AudioResult = null;
	/**
	 * One unlock flag per achievement slot, saved as 30 booleans; set to true only in the unlock
	 * success callback or when loaded from file.
	 */
	boolean[] m_bOpenFeintAchievements = null;
	/**
	 * Filled from the XML resource at startup; a list position equals the achievement index.
	 */
	ArrayList<COpenFeintItem> m_OpenFeintItems = null;
	/**
	 * Bought songs as (music, audio) index pairs, each saved as two ints by writePurchaseList.
	 */
	ArrayList<PurchaseItem> m_PurchaseList = null;
	GameProperties m_GameProperties = new GameProperties();
	COptionData m_OptionData = new COptionData();
	SkinInformation m_SkinInformation = new SkinInformation();
	/**
	 * One owned skin: its index and ten int properties addressed by the SKIN_PROPERTY_ constants.
	 */
	class SkinData {
		public int m_nSkinIDX;
		public int[] m_nSkinProperties = new int[10];
	}
	class PurchaseItem {
		public int m_nMusicIDX;
		public int m_nAudioIDX;
		PurchaseItem(int nMusicIDX, int nAudioIDX) {
			m_nMusicIDX = nMusicIDX;
			m_nAudioIDX = nAudioIDX;
		}
	}
	private static DataSaveFile _Instance = null;
	/**
	 * Returns the instance made by the static block below; it is non-null once the class has
	 * loaded.
	 */
	public static DataSaveFile getInstance() {
		return _Instance;
	}
	static {
		// Built eagerly at class load, and construction reads and writes files through
		// ActivityMain.getActivity(), so that activity has to be available before anything first
		// touches this class.
		_Instance = new DataSaveFile();		
	}
	/**
	 * Allocates every container before Initialize runs, so the loaders always have objects to
	 * fill.
	 */
	private DataSaveFile() {
		m_History = new CHistory();
		m_AudioResult = new HashMap<Integer, DataSaveFile.CAudioResult>();
		m_bOpenFeintAchievements = new boolean[MAX_OPENFEINT_ITEM];
		m_OpenFeintItems = new ArrayList<DataSaveFile.COpenFeintItem>();
		m_PurchaseList = new ArrayList<DataSaveFile.PurchaseItem>();
		Initialize();
	}
	/**
	 * ReadOpenFeintItems fills the index-to-ID list that OpenfeintUnlockItem looks up. For
	 * history, results and achievement flags a missing file is created from the freshly
	 * constructed defaults, so the next launch reads it back instead of writing again; options,
	 * purchases and game properties check for their files inside their own methods.
	 */
	private void Initialize() {
		File fFile = ActivityMain.getActivity().getFileStreamPath(m_HistoryFile);
		if (fFile.exists() == false) {
			WriteHistory();
		} else {
			ReadHistory();
		}
		fFile = ActivityMain.getActivity().getFileStreamPath(m_AudioResultFile);				
		if (fFile.exists() == false) {
			WriteAudioResult();
		} else {
			ReadAudioResult();
		}
		ReadOpenFeintItems();
		fFile = ActivityMain.getActivity().getFileStreamPath(m_OpenFeintItemFile);
		if (fFile.exists() == false) {
			OpenFeintWriteItem();
		} else {
			OpenFeintReadItem();
		}
		initOptionData();
		ReadPurchaseList();
		ReadGameProperties();
	}
	/**
	 * Parses the raw XML resource and appends one COpenFeintItem per item element, taking its name
	 * and id attributes; an absent attribute leaves an empty string. Any exception is printed and
	 * leaves the list with whatever items were added before it.
	 */
	private void ReadOpenFeintItems() {
		ActivityMain.getActivity().getResources().getAssets();
		try {
			InputStream fis = ActivityMain.getActivity().getResources().openRawResource(R.raw.openfeintachievements);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = null;
			Document doc = null;
			String strName = "", strID = "";			
			builder = factory.newDocumentBuilder();
			doc = builder.parse(fis);
			fis.close();
			Element order = doc.getDocumentElement();
			// getElementsByTagName searches all descendants in document order, so item elements at
			// any depth are counted and that order sets the indices.
			NodeList nodeList = order.getElementsByTagName("item");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node item = nodeList.item(i);
				NamedNodeMap Attrs = item.getAttributes();
				strName = "";
				strID = "";
				for (int k = 0; k < Attrs.getLength(); k++) {
					Node attr = Attrs.item(k);
					if (attr.getNodeName().equals("name")) strName = attr.getNodeValue();
					else if (attr.getNodeName().equals("id")) strID = attr.getNodeValue();
				}
				m_OpenFeintItems.add(new COpenFeintItem(i, strName, strID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Saves m_History as big-endian values: six tables of 2x3 longs in the order play count, krazy
	 * time, krazy, good, bad, miss, then two ints and two booleans, 6*6*8 + 4 + 4 + 1 + 1 = 298
	 * bytes. ReadHistory reads in exactly this order, so both must change together; an I/O error
	 * is printed and the method returns.
	 */
	private void WriteHistory() {
		try {
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_HistoryFile);
			OutputStream os = new FileOutputStream(fFile);
			DataOutputStream dos = new DataOutputStream(os);
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lPlayCount[k][i]);
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lKrazyTimeCount[k][i]);
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lTotalKrazy[k][i]);
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lTotalGood[k][i]);
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lTotalBad[k][i]);
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lTotalMiss[k][i]);
				}
			}
			dos.writeInt(m_History.m_nPurchaseCount);
			dos.writeInt(m_History.m_nAdmobClickCount);
			dos.writeBoolean(m_History.m_bAdmobActive);
			dos.writeBoolean(m_History.m_bFacebook);
			dos.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads m_History field by field in the WriteHistory order. A short or damaged file stops at
	 * the first EOFException, which is printed, keeping the values read before it and the current
	 * values for the rest.
	 */
	private void ReadHistory() {
		try {
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_HistoryFile);
			InputStream is = new FileInputStream(fFile);
			DataInputStream dis = new DataInputStream(is);
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					m_History.m_lPlayCount[k][i] = dis.readLong();
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					m_History.m_lKrazyTimeCount[k][i] = dis.readLong();
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					m_History.m_lTotalKrazy[k][i] = dis.readLong();
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					m_History.m_lTotalGood[k][i] = dis.readLong();
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					m_History.m_lTotalBad[k][i] = dis.readLong();
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					m_History.m_lTotalMiss[k][i] = dis.readLong();
				}
			}
			m_History.m_nPurchaseCount = dis.readInt();
			m_History.m_nAdmobClickCount= dis.readInt();
			m_History.m_bAdmobActive = dis.readBoolean();
			m_History.m_bFacebook = dis.readBoolean();
			dis.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Writes a count followed by one 388-byte record per song: the index int, eight tables of six
	 * ints (play count, high score, max combo, krazy, good, bad, miss, star rate) and four tables
	 * of six longs (krazy, good, bad, miss totals). Example: three songs give 4 + 3*388 = 1168
	 * bytes. Records follow the HashMap's iteration order, which ReadAudioResult does not depend
	 * on because it keys each by its stored index.
	 */
	private void WriteAudioResult() {
		try {
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_AudioResultFile);
			OutputStream os = new FileOutputStream(fFile);
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeInt(m_AudioResult.size());
			CAudioResult ar;
			Set<Integer> s = m_AudioResult.keySet();
			Object[] key = s.toArray();			
			for (int i = 0; i < key.length; i++) {
				ar = m_AudioResult.get(key[i]);
				dos.writeInt(ar.m_nIDX);
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeInt(ar.m_nPlayCount[q][k]);
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeInt(ar.m_nHighScore[q][k]);
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeInt(ar.m_nMaxCombo[q][k]);
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeInt(ar.m_nKrazy[q][k]);
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeInt(ar.m_nGood[q][k]);
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeInt(ar.m_nBad[q][k]);
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeInt(ar.m_nMiss[q][k]);
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeInt(ar.m_nKrazyRate[q][k]);
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeLong(ar.m_lTotalKrazy[q][k]);
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeLong(ar.m_lTotalGood[q][k]);
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeLong(ar.m_lTotalBad[q][k]);
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						dos.writeLong(ar.m_lTotalMiss[q][k]);
					}
				}
			}
			dos.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads the count, then rebuilds each record in the WriteAudioResult order and files it under
	 * its stored index; two records with the same index leave only the later one, and a truncated
	 * file keeps the records completed before the error.
	 */
	private void ReadAudioResult() {
		try {
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_AudioResultFile);
			InputStream is = new FileInputStream(fFile);
			DataInputStream dis = new DataInputStream(is);
			int nCount = dis.readInt();
			CAudioResult ar;
			for (int i = 0; i < nCount; i++) {
				ar = new CAudioResult();
				ar.m_nIDX = dis.readInt();
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_nPlayCount[q][k] = dis.readInt();
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_nHighScore[q][k] = dis.readInt();
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_nMaxCombo[q][k] = dis.readInt();
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_nKrazy[q][k] = dis.readInt();
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_nGood[q][k] = dis.readInt();
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_nBad[q][k] = dis.readInt();
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_nMiss[q][k] = dis.readInt();
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_nKrazyRate[q][k] = dis.readInt();
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_lTotalKrazy[q][k] = dis.readLong();
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_lTotalGood[q][k] = dis.readLong();
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_lTotalBad[q][k] = dis.readLong();
					}
				}
				for (int q = 0; q < BUTTON_MAX; q++) {
					for (int k = 0; k < LEVEL_MAX; k++) {
						ar.m_lTotalMiss[q][k] = dis.readLong();
					}
				}
				m_AudioResult.put(ar.m_nIDX, ar);
			}
			dis.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public CHistory getHistory() { return m_History; }
	public HashMap<Integer, CAudioResult> getAudioResultAll() { return m_AudioResult; }
	/**
	 * Returns null for a song that has never been recorded.
	 */
	public CAudioResult getAudioResult(int nAudioIDX) {
		return m_AudioResult.get(nAudioIDX);
	}
	/**
	 * Records one finished play and returns its star rating from 1 to 5. It updates the song's
	 * record and the global history, raises the best star rating and, on a strictly higher score,
	 * replaces the stored best-play counts and starts a resultThread; it then saves both files and
	 * runs CheckChallenge. nKrazyTimeActive needs at least KRAZYTIME_LEVEL_MAX entries.
	 */
	public int setAudioResult(int nAudioIDX, eBUTTON_TYPE eButton, eLEVEL_TYPE eLevel, int nScore, int nMaxCombo, int nKrazy, int nGood, int nBad, int nMiss, int[] nKrazyTimeActive) {
		int nLevel = eLevel.ordinal();
		int nButton = eButton.ordinal();
		int nRateSum;
		// Number of songs that already have a registered high score.
		int nRankRegCount = 0;
		// Counted over the map before this play is added, so a song getting its first score now is
		// not included; a song counts when the sum of its six high scores is positive.
		Set<Integer> s = m_AudioResult.keySet();
		Object[] key = s.toArray();
		for (int i = 0; i < key.length; i++) {
			CAudioResult ar = m_AudioResult.get(key[i]);
			nRateSum = 0;
			for (int q = 0; q < BUTTON_MAX; q++) {
				for (int k = 0; k < LEVEL_MAX; k++) {
					nRateSum += ar.m_nHighScore[q][k];
				}
			}
			if (nRateSum > 0) nRankRegCount++;
		}
		// A song seen for the first time gets a zeroed record, so its first positive score always
		// counts as a new high score.
		CAudioResult ar = m_AudioResult.get(nAudioIDX);
		if (ar == null) {
			ar = new CAudioResult();
			m_AudioResult.put(nAudioIDX, ar);
		}
		ar.m_nIDX = nAudioIDX;
		// Play count and the running judgement totals grow on every play, regardless of the
		// high-score test below.
		ar.m_nPlayCount[nButton][nLevel]++;
		ar.m_lTotalKrazy[nButton][nLevel] += nKrazy;
		ar.m_lTotalGood[nButton][nLevel] += nGood;
		ar.m_lTotalBad[nButton][nLevel] += nBad;
		ar.m_lTotalMiss[nButton][nLevel] += nMiss;		
		int nRate = 0;
		// Rate is the integer percentage of krazy judgements. Example: 70 krazy, 20 good, 5 bad
		// and 5 miss give 7000 / 100 = 70, which falls in the 60 to 79 band and yields 3 stars;
		// with no judgements at all the rate stays 0 and the play still gets 1 star.
		int nMother = nKrazy+nGood+nBad+nMiss;
		if (nMother > 0) {
			nRate = nKrazy * 100 / nMother;
		}		
		int nStarRate = 0;
		if (nRate < 30) nStarRate = 1;
		else if ((30 <= nRate) && (nRate < 60)) nStarRate = 2;
		else if ((60 <= nRate) && (nRate < 80)) nStarRate = 3;
		else if ((80 <= nRate) && (nRate < 95)) nStarRate = 4;
		else if (95 <= nRate) nStarRate = 5;
		// Only the best star rating is kept per slot, while the returned value is this play's
		// rating even when it is lower.
		if (ar.m_nKrazyRate[nButton][nLevel] < nStarRate) ar.m_nKrazyRate[nButton][nLevel] = nStarRate;
		// A tie with the stored score changes nothing and sends nothing; the whole best-play row
		// is replaced together so its counts all come from one play.
		if (nScore > ar.m_nHighScore[nButton][nLevel]) {
			ar.m_nHighScore[nButton][nLevel] = nScore;
			ar.m_nMaxCombo[nButton][nLevel] = nMaxCombo;
			ar.m_nKrazy[nButton][nLevel] = nKrazy;
			ar.m_nGood[nButton][nLevel] = nGood;
			ar.m_nBad[nButton][nLevel] = nBad;
			ar.m_nMiss[nButton][nLevel] = nMiss;
			// The thread's constructor runs here on the caller's thread and copies ints from ar,
			// so later changes to the record do not alter the upload; as a daemon it does not keep
			// the process alive.
			resultThread r = new resultThread(ar, nRankRegCount, nButton, nLevel, getGameProperties().m_nOrientationType);
			r.setDaemon(true);
			r.start();
		}
		// History counters grow on every play, whatever the score.
		m_History.m_lPlayCount[nButton][nLevel]++;
		for (int i = 0; i < KRAZYTIME_LEVEL_MAX; i++)
			m_History.m_lKrazyTimeCount[nButton][i] += nKrazyTimeActive[i];
		m_History.m_lTotalKrazy[nButton][nLevel] += nKrazy;
		m_History.m_lTotalGood[nButton][nLevel] += nGood;
		m_History.m_lTotalBad[nButton][nLevel] += nBad;
		m_History.m_lTotalMiss[nButton][nLevel] += nMiss;
		// Saved before CheckChallenge, which works from the in-memory counts just updated.
		WriteAudioResult();
		WriteHistory();
		CheckChallenge();
		return nStarRate;
	}
	/**
	 * Increments m_nAdmobClickCount, saves the history and re-checks challenges, since challenge
	 * type 70 compares this counter.
	 */
	public void setAdmobClick() {
		m_History.m_nAdmobClickCount++;
		WriteHistory();
		CheckChallenge();
	}
	/**
	 * Writes only when the flag actually changes, so repeated calls with the same value cost no
	 * file write.
	 */
	public void setAdmobActive(boolean bActive) {
		if (m_History.m_bAdmobActive != bActive) {
			m_History.m_bAdmobActive = bActive;
			WriteHistory();
		}
	}
	public void setPurchase() {
		// The switch sees the count before it is incremented: the call that raises the count from
		// 1 to 2 matches case 1, and likewise for 5, 10, 15 and 20.
		switch (m_History.m_nPurchaseCount++) {
		case 1: OpenfeintUnlockItem(21); break;
		case 5: OpenfeintUnlockItem(22); break;
		case 10: OpenfeintUnlockItem(23); break;
		case 15: OpenfeintUnlockItem(24); break;
		case 20: OpenfeintUnlockItem(25); break;
		default: break;
		}
		WriteHistory();
		CheckChallenge();
	}
	/**
	 * Changes only memory; WriteGameProperties has to be called to persist, and an unknown
	 * selector is ignored.
	 */
	public void setGameProperties(eGAME_PROPERTIES eGP, int nType) {
		switch (eGP) {
		case GP_BUTTON: m_GameProperties.m_nButtonType = nType; break;
		case GP_LEVEL: m_GameProperties.m_nLevelType = nType; break;
		case GP_ORIENTATION: m_GameProperties.m_nOrientationType = nType; break;
		case GP_SPEED: m_GameProperties.m_nSpeed = nType; break;
		case GP_FADE: m_GameProperties.m_nFade = nType; break;
		case GP_ARCADE: m_GameProperties.m_nArcade = nType; break;
		case GP_NOTEPOSITION: m_GameProperties.m_nNotePosition = nType; break;
		case GP_SHAKE: m_GameProperties.m_nShake = nType; break;
		default: break;
		}
	}
	/**
	 * Saves the eight settings as big-endian ints, 32 bytes, in button, level, orientation, speed,
	 * fade, arcade, note position, shake order, which ReadGameProperties mirrors.
	 */
	public void WriteGameProperties() {
		File fFile = ActivityMain.getActivity().getFileStreamPath(m_SelectGameTypeFile);
		try {
			OutputStream os = new FileOutputStream(fFile);
			DataOutputStream dos = new DataOutputStream(os);			
			dos.writeInt(m_GameProperties.m_nButtonType);
			dos.writeInt(m_GameProperties.m_nLevelType);
			dos.writeInt(m_GameProperties.m_nOrientationType);
			dos.writeInt(m_GameProperties.m_nSpeed);
			dos.writeInt(m_GameProperties.m_nFade);
			dos.writeInt(m_GameProperties.m_nArcade);
			dos.writeInt(m_GameProperties.m_nNotePosition);
			dos.writeInt(m_GameProperties.m_nShake);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public GameProperties getGameProperties() {
		return m_GameProperties;
	}
	/**
	 * If the file is missing it is created from the current in-memory values, which at startup are
	 * the GameProperties defaults; otherwise the fields are overwritten in the saved order.
	 */
	public void ReadGameProperties() {
		File fFile = ActivityMain.getActivity().getFileStreamPath(m_SelectGameTypeFile);
		if (fFile.exists()) {
			try {
				InputStream is = new FileInputStream(fFile);
				DataInputStream dis = new DataInputStream(is);
				m_GameProperties.m_nButtonType = dis.readInt();
				m_GameProperties.m_nLevelType = dis.readInt();
				m_GameProperties.m_nOrientationType = dis.readInt();
				m_GameProperties.m_nSpeed = dis.readInt();
				m_GameProperties.m_nFade = dis.readInt();
				m_GameProperties.m_nArcade = dis.readInt();
				m_GameProperties.m_nNotePosition = dis.readInt();
				m_GameProperties.m_nShake = dis.readInt();
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			WriteGameProperties();
		}
	}
	/**
	 * Saved with the history, separate from COptionData.m_bFacebook, which goes to the option
	 * file.
	 */
	public void setFacebook(boolean bActive) {
		m_History.m_bFacebook = bActive;
		WriteHistory();
	}
	/**
	 * Writes one boolean byte per achievement slot, 30 bytes, in index order.
	 */
	private void OpenFeintWriteItem() {
		try {
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_OpenFeintItemFile);
			OutputStream os = new FileOutputStream(fFile);
			DataOutputStream dos = new DataOutputStream(os);
			for (int i = 0; i < MAX_OPENFEINT_ITEM; i++) {
				dos.writeBoolean(m_bOpenFeintAchievements[i]);
			}
			dos.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads the 30 flags back in index order; a shorter file leaves the remaining slots as they
	 * were, false at startup.
	 */
	private void OpenFeintReadItem() {
		try {
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_OpenFeintItemFile);
			InputStream is = new FileInputStream(fFile);
			DataInputStream dis = new DataInputStream(is);
			for (int i = 0; i < MAX_OPENFEINT_ITEM; i++) {
				m_bOpenFeintAchievements[i] = dis.readBoolean();
			}
			dis.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unlocks online achievement nItemIDX once. It does nothing while no user is logged in, for an
	 * index of MAX_OPENFEINT_ITEM or more, or when the local flag already says unlocked; otherwise
	 * it looks up the ID from the XML list and asks the service asynchronously. The flag is set
	 * and saved only when the service reports success, so a later call for the same index tries
	 * again after a failure.
	 */
	public void OpenfeintUnlockItem(int nItemIDX) {
		if (OpenFeintInternal.getInstance() == null || !OpenFeint.isUserLoggedIn()) {
			return;
		}
		if (MAX_OPENFEINT_ITEM <= nItemIDX || m_bOpenFeintAchievements[nItemIDX]) return;
		COpenFeintItem ofItem = m_OpenFeintItems.get(nItemIDX);
		Achievement ofAchievement = new Achievement(ofItem.m_strID);
		final int nIDX = nItemIDX;
		// nIDX is copied into a final local because the anonymous callback can only capture final
		// locals.
		ofAchievement.unlock(new Achievement.UnlockCB() {
			@Override
			public void onSuccess(boolean newUnlock) {
				m_bOpenFeintAchievements[nIDX] = true;
				OpenFeintWriteItem();
				int nCount = 0;
				// Counts set flags in index order; when the running count reaches 10, 15, 20 or
				// 29, achievement 1, 2, 3 or 4 is requested. Example: with 15 flags set the loop
				// passes counts 10 and 15 and requests 1 and 2, and ones already unlocked return
				// at once in OpenfeintUnlockItem.
				for (int i = 0; i < MAX_OPENFEINT_ITEM; i++) {
					if (m_bOpenFeintAchievements[i]) {
						switch (++nCount) {
						case 10: OpenfeintUnlockItem(1); break;
						case 15: OpenfeintUnlockItem(2); break;
						case 20: OpenfeintUnlockItem(3); break;
						case 29: OpenfeintUnlockItem(4); break;
						}
					}
				}
			}
			@Override
			public void onFailure(String exceptionMessage) {}
		});
	}
	/**
	 * Re-derives progress from the in-memory history and results, tests every local challenge from
	 * DataAchievement against it, announces each newly met one with a toast and, when a saved
	 * session exists, a feed post, then saves challenge state through writeChallenge. Unlocks only
	 * turn on here; nothing clears m_bUnlock.
	 */
	void CheckChallenge() {
		long lTotalButton3_Play = 0;
		long lTotalButton5_Play = 0;
		for (int i = 0; i < LEVEL_MAX; i++)
			lTotalButton3_Play += m_History.m_lPlayCount[eBUTTON_TYPE.BUTTON_3.ordinal()][i];
		for (int i = 0; i < LEVEL_MAX; i++)
			lTotalButton5_Play += m_History.m_lPlayCount[eBUTTON_TYPE.BUTTON_5.ordinal()][i];
		CAudioResult ar;
		Collection<CAudioResult> col = m_AudioResult.values();
		Iterator<CAudioResult> arIter = col.iterator();
		// arKrazyRate[button][level][q] ends up counting songs whose best star rating on that slot
		// is at least q+1.
		int[][][] arKrazyRate = new int[BUTTON_MAX][LEVEL_MAX][STAR_RATE_MAX];
		// Per level: songs whose best combo reached 100, 150, 200, 250.
		int[][] arMaxCombo = new int[LEVEL_MAX][4];
		while (arIter.hasNext()) {
			ar = arIter.next();
			for (int i = 0; i < LEVEL_MAX; i++) {
				// nMax is the best combo for this level over both button types, so a song counts
				// once per level however many button types reached a threshold.
				int nMax = 0;
				for (int k = 0; k < BUTTON_MAX; k++) {
					if (nMax < ar.m_nMaxCombo[k][i]) nMax = ar.m_nMaxCombo[k][i];
					if (ar.m_nKrazyRate[k][i] > 0) {
						// A rating of r increments buckets 0 to r-1. Example: 3 stars adds one to
						// buckets 0, 1 and 2, so bucket 2 counts songs with 3 or more stars; the
						// STAR_RATE_MAX check keeps a stored rating above 5 from overrunning the
						// array.
						for (int q = 0; q < ar.m_nKrazyRate[k][i]; q++) if (STAR_RATE_MAX > q) arKrazyRate[k][i][q]++;					
					}
				}
				// Thresholds are cumulative: a best combo of 210 adds to columns 0, 1 and 2 (100,
				// 150, 200) but not 3 (250), and anything under 100 adds nothing.
				if (250 <= nMax)
				{
					arMaxCombo[i][3]++;
					arMaxCombo[i][2]++;
					arMaxCombo[i][1]++;
					arMaxCombo[i][0]++;
				}
				else if (200 <= nMax)
				{
					arMaxCombo[i][2]++;
					arMaxCombo[i][1]++;
					arMaxCombo[i][0]++;
				}
				else if (150 <= nMax)
				{
					arMaxCombo[i][1]++;
					arMaxCombo[i][0]++;
				}
				else if (100 <= nMax)
				{
					arMaxCombo[i][0]++;
				}
			}
		}

		DataAchievement da = DataAchievement.getInstance();
		AchievementItem item;
		// Challenges are walked in the list's order, which also decides on which item the running
		// nUnlockCount reaches 1, 10, 15, 20 or 30.
		ArrayList<AchievementItem> al = da.getAchievements(DataAchievement.eACHIEVEMENT_SELECT.eACHIEVEMENT_SELECT_ALL);
		Iterator<AchievementItem> iter = al.iterator();
		int nUnlockCount = 0;
		while (iter.hasNext()) {
			item = iter.next();
			// Unlock state before this pass, compared below so the notice fires only on a
			// false-to-true change.
			boolean bUnlock = item.m_bUnlock;
			switch (item.m_nType) {
			// m_nType picks the test and m_nValue the threshold; an unknown type matches no case
			// and leaves the item as it was. Types 1 and 2 compare total plays on button type 0 or
			// 1, and type 3 requires both.
			case 1: if (lTotalButton3_Play >= item.m_nValue) item.m_bUnlock = true; break;
			case 2: if (lTotalButton5_Play >= item.m_nValue) item.m_bUnlock = true; break;
			case 3: if (lTotalButton3_Play >= item.m_nValue && lTotalButton5_Play >= item.m_nValue) item.m_bUnlock = true; break;
			case 4: if (m_History.m_nPurchaseCount >= item.m_nValue) item.m_bUnlock = true; break;
			// nSubValue is a star count from 1 to STAR_RATE_MAX. It is read as bucket nSubValue-1
			// for this button/level, which must hold at least nValue songs.
			case 5: if ((item.m_nValue            <= m_AudioResult.size()) &&
					    (item.m_nValue            <= arKrazyRate[0][0][item.m_nSubValue - 1]))
						    item.m_bUnlock = true; break;
			// Types 5 to 10 cover the six button/level slots: 5 and 6 level 0, 7 and 8 level 1, 9
			// and 10 level 2, odd types on button 0 and even ones on button 1. Example: type 7
			// with m_nValue 4 and m_nSubValue 3 unlocks once at least 4 songs have 3 or more stars
			// on button 0, level 1.
			case 6: if ((item.m_nValue            <= m_AudioResult.size()) &&
					    (item.m_nValue            <= arKrazyRate[1][0][item.m_nSubValue - 1]))
						    item.m_bUnlock = true; break;
			case 7: if ((item.m_nValue            <= m_AudioResult.size()) &&
					    (item.m_nValue            <= arKrazyRate[0][1][item.m_nSubValue - 1]))
						    item.m_bUnlock = true; break;
			case 8: if ((item.m_nValue            <= m_AudioResult.size()) &&
					    (item.m_nValue            <= arKrazyRate[1][1][item.m_nSubValue - 1]))
						    item.m_bUnlock = true; break;
			case 9: if ((item.m_nValue            <= m_AudioResult.size()) &&
					    (item.m_nValue            <= arKrazyRate[0][2][item.m_nSubValue - 1]))
						    item.m_bUnlock = true; break;
			case 10: if ((item.m_nValue            <= m_AudioResult.size()) &&
					     (item.m_nValue            <= arKrazyRate[1][2][item.m_nSubValue - 1]))
						     item.m_bUnlock = true; break;
			// Types 11 to 13 are levels 0 to 2, and here m_nSubValue is the combo column itself, 0
			// to 3 for 100, 150, 200 and 250, with no minus one.
			case 11: if ((item.m_nValue <= m_AudioResult.size()) &&
				         (item.m_nValue <= arMaxCombo[0][item.m_nSubValue]))
				            item.m_bUnlock = true; break;
			case 12: if ((item.m_nValue <= m_AudioResult.size()) &&
		                 (item.m_nValue <= arMaxCombo[1][item.m_nSubValue]))
		                    item.m_bUnlock = true; break;
			case 13: if ((item.m_nValue <= m_AudioResult.size()) &&
		                 (item.m_nValue <= arMaxCombo[2][item.m_nSubValue]))
		                    item.m_bUnlock = true; break;
			// Type 70 compares m_nAdmobClickCount; types 80, 90 and 100 compare the krazy-time
			// counts for levels 0, 1 and 2 summed over both button types.
			case 70: if (m_History.m_nAdmobClickCount >= item.m_nValue) item.m_bUnlock = true; break;
			case 80: if ((m_History.m_lKrazyTimeCount[0][0] +
						  m_History.m_lKrazyTimeCount[1][0]) >= item.m_nValue) item.m_bUnlock = true; break;
			case 90: if ((m_History.m_lKrazyTimeCount[0][1] +
						  m_History.m_lKrazyTimeCount[1][1]) >= item.m_nValue) item.m_bUnlock = true; break;
			case 100: if ((m_History.m_lKrazyTimeCount[0][2] +
						   m_History.m_lKrazyTimeCount[1][2]) >= item.m_nValue) item.m_bUnlock = true; break;
			}
			// Fires only in the pass that first meets the challenge; the post needs a restored
			// session with a Facebook object, while the toast shows either way, with HTML tags
			// stripped from the challenge text.
			if ((bUnlock == false) && item.m_bUnlock) {
				Session ses = Session.restore(ActivityMain.getActivity());
				if (ses != null) {
					Facebook fb = ses.getFb();
					if (fb != null) FacebookPost(item.m_strText);
				}
				Spanned s = Html.fromHtml(item.m_strText);
				Toast toast = Toast.makeText(ActivityMain.getActivity(),
						String.format("Challenge Success : %s", s.toString()), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
			// nUnlockCount counts only challenges already unlocked before this pass, and the
			// switch runs after each item, so an online achievement is requested every time the
			// count sits at 1, 10, 15, 20 or 30; repeats are dropped by OpenfeintUnlockItem once
			// its flag is set.
			if (bUnlock) nUnlockCount++;
			switch (nUnlockCount) {
			case 1: OpenfeintUnlockItem(11); break;
			case 10: OpenfeintUnlockItem(12); break;
			case 15: OpenfeintUnlockItem(13); break;
			case 20: OpenfeintUnlockItem(14); break;
			case 30: OpenfeintUnlockItem(15); break;
			}
		}
		// Saved once after the loop, covering every item changed in this pass.
		da.writeChallenge();
	}
	/**
	 * Reads one bundled image asset and posts it to the user's photos through the Graph API;
	 * nothing is sent when no saved session can be restored, and any exception is printed.
	 */
	public void FacebookUploadImage() {
		try {
			String strFilePath = "textures/string_effect/text_krazy.png";
			Bundle params = new Bundle();
			AssetFileDescriptor afd 
				= ActivityMain.getActivity().getAssets().openFd(strFilePath);
			AssetManager assets = ActivityMain.getActivity().getAssets();
			InputStream is = assets.open(strFilePath, AssetManager.ACCESS_BUFFER);
			// The byte length comes from the asset's file descriptor, and the buffer is filled by
			// a single read call on a separately opened stream.
			int nsize = (int) afd.getLength();
			afd.close();
			byte[] imgData = new byte[nsize];			
			is.read(imgData);
			is.close();
			params.putString("source", strFilePath);
			params.putByteArray(strFilePath, imgData);
			params.putString("message", "upload test image");
			String graphPath = "me/photos";
			Session ses = Session.restore(ActivityMain.getActivity());
			if (ses != null) {
				Facebook fb = ses.getFb();
				AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
				mAsyncRunner.request(graphPath, 
									 params, 
									 "POST", 
									 new UploadListener());			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Posts a note with subject and message to the user's notes when a saved session exists; the
	 * outcome is ignored by UploadListener.
	 */
	public void FacebookUploadMessage(String strSubject, String strMessage) {
		try {
			Bundle params = new Bundle();
			params.putString("subject", strSubject);
			params.putString("message", strMessage);
			String graphPath = "me/notes";
			Session ses = Session.restore(ActivityMain.getActivity());
			if (ses != null) {
				Facebook fb = ses.getFb();
				AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
				mAsyncRunner.request(graphPath, 
									 params, 
									 "POST", 
									 new UploadListener());			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds a feed post whose message is the HTML-stripped challenge text followed by a resource
	 * string, adds picture, name, link and caption, and sends it asynchronously when a session can
	 * be restored; errors are printed, not rethrown.
	 */
	public void FacebookPost(String strMessage) {
		try {
			Bundle params = new Bundle();
			Spanned s = Html.fromHtml(strMessage);
			params.putString("message", String.format("%s\n%s", s.toString(), ActivityMain.getActivity().getResources().getString(R.string.fb_message)));
			params.putString("picture", "http://www.game-studio.example/krazyrainicon.png");
			params.putString("name", ActivityMain.getActivity().getResources().getString(R.string.fb_name));
			params.putString("link", ActivityMain.getActivity().getResources().getString(R.string.fb_link));			
			params.putString("caption", String.format("[%s]", ActivityMain.getActivity().getResources().getString(R.string.fb_caption)));
			String graphPath = "me/feed";
			Session ses = Session.restore(ActivityMain.getActivity());
			if (ses != null) {
				Facebook fb = ses.getFb();				
				AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
				mAsyncRunner.request(graphPath, 
									 params, 
									 "POST", 
									 new UploadListener());			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * First run writes the COptionData defaults to the option file; later runs read it back in the
	 * same 12-byte order as saveOptionData: BGM, vibration byte, Facebook, audio sync int, auto
	 * sync, use SD, init-use-memory, voice, long note. A short file leaves the later options at
	 * their defaults.
	 */
	void initOptionData() {
		File fFile = ActivityMain.getActivity().getFileStreamPath(m_OptionFile);
		if (fFile.exists() == false) {	
			try {
				OutputStream os = new FileOutputStream(fFile);
				DataOutputStream dos = new DataOutputStream(os);
				dos.writeBoolean(m_OptionData.m_bBGM);
				dos.writeByte(m_OptionData.m_byVibration);
				dos.writeBoolean(m_OptionData.m_bFacebook);
				dos.writeInt(m_OptionData.m_nAudioSync);
				dos.writeBoolean(m_OptionData.m_bAutoSync);
				dos.writeBoolean(m_OptionData.m_bUseSD);
				dos.writeBoolean(m_OptionData.m_bInitUseMemory);
				dos.writeBoolean(m_OptionData.m_bGameVoice);
				dos.writeBoolean(m_OptionData.m_bLongNote);
				dos.close();
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				InputStream is = new FileInputStream(fFile);
				DataInputStream dis = new DataInputStream(is);
				m_OptionData.m_bBGM = dis.readBoolean();
				m_OptionData.m_byVibration = dis.readByte();
				m_OptionData.m_bFacebook = dis.readBoolean();
				m_OptionData.m_nAudioSync = dis.readInt();
				m_OptionData.m_bAutoSync = dis.readBoolean();
				m_OptionData.m_bUseSD = dis.readBoolean();
				m_OptionData.m_bInitUseMemory = dis.readBoolean();
				m_OptionData.m_bGameVoice = dis.readBoolean();
				m_OptionData.m_bLongNote = dis.readBoolean();
				dis.close();
				is.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
	}
	/**
	 * Rewrites the whole option file from memory; the field order has to match the reader in
	 * initOptionData.
	 */
	public void saveOptionData() {
		try {
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_OptionFile);
			OutputStream os = new FileOutputStream(fFile);
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeBoolean(m_OptionData.m_bBGM);
			dos.writeByte(m_OptionData.m_byVibration);
			dos.writeBoolean(m_OptionData.m_bFacebook);
			dos.writeInt(m_OptionData.m_nAudioSync);
			dos.writeBoolean(m_OptionData.m_bAutoSync);
			dos.writeBoolean(m_OptionData.m_bUseSD);
			dos.writeBoolean(m_OptionData.m_bInitUseMemory);
			dos.writeBoolean(m_OptionData.m_bGameVoice);
			dos.writeBoolean(m_OptionData.m_bLongNote);
			dos.close();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public COptionData getOptionData() {
		return m_OptionData;
	}	
	/**
	 * Writes the same 298-byte history layout, to the same file, as WriteHistory.
	 */
	private void WriteDownlodIDX() {
		try {
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_HistoryFile);
			OutputStream os = new FileOutputStream(fFile);
			DataOutputStream dos = new DataOutputStream(os);
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lPlayCount[k][i]);
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lKrazyTimeCount[k][i]);
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lTotalKrazy[k][i]);
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lTotalGood[k][i]);
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lTotalBad[k][i]);
				}
			}
			for (int k = 0; k < BUTTON_MAX; k++) {
				for (int i = 0; i < LEVEL_MAX; i++) {
					dos.writeLong(m_History.m_lTotalMiss[k][i]);
				}
			}
			dos.writeInt(m_History.m_nPurchaseCount);
			dos.writeInt(m_History.m_nAdmobClickCount);
			dos.writeBoolean(m_History.m_bAdmobActive);
			dos.writeBoolean(m_History.m_bFacebook);
			dos.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Appends the saved (music, audio) pairs to the list; a missing file means nothing was bought
	 * and returns without creating one. It does not clear the list first, and Initialize calls it
	 * once.
	 */
	void ReadPurchaseList() {
		try {
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_strPurchaseList);
			if (fFile.exists() == false) return;
			InputStream is = new FileInputStream(fFile);
			DataInputStream dis = new DataInputStream(is);
			int nCount = dis.readInt();
			for (int i = 0; i < nCount; i++) {
				int nMusicIDX = dis.readInt();
				int nAudioIDX = dis.readInt();
				m_PurchaseList.add(new PurchaseItem(nMusicIDX, nAudioIDX));
			}			
			dis.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Saves a count int followed by two ints per pair; with 3 purchases that is 4 + 3*8 = 28
	 * bytes.
	 */
	void writePurchaseList() {
		try {
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_strPurchaseList);
			OutputStream os = new FileOutputStream(fFile);
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeInt(m_PurchaseList.size());
			Iterator<PurchaseItem> iter = m_PurchaseList.iterator();
			while (iter.hasNext()) {
				PurchaseItem pi = iter.next();
				dos.writeInt(pi.m_nMusicIDX);
				dos.writeInt(pi.m_nAudioIDX);
			}
			dos.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * True when any saved pair has this music index, whatever its audio index.
	 */
	public boolean getPurchaseList(int nMusicIDX) {
		boolean bFind = false;
		Iterator<PurchaseItem> iter = m_PurchaseList.iterator();
		PurchaseItem pi;
		while (iter.hasNext()) {
			pi = iter.next();
			if (nMusicIDX == pi.m_nMusicIDX) {
				bFind = true;
				break;
			}
		}
		return bFind;
	}
	/**
	 * Adds the pair and saves only if the exact (music, audio) pair is not yet listed; the same
	 * music index with a different audio index is stored as a separate entry.
	 */
	public void setPurchaseList(int nMusicIDX, int nAudioIDX) {
		Iterator<PurchaseItem> iter = m_PurchaseList.iterator();
		PurchaseItem pi;
		while (iter.hasNext()) {
			pi = iter.next();
			if (nMusicIDX == pi.m_nMusicIDX &&
				nAudioIDX == pi.m_nAudioIDX) return;
		}
		m_PurchaseList.add(new PurchaseItem(nMusicIDX, nAudioIDX));
		writePurchaseList();
	}
	/**
	 * An index of zero or below clears the whole list; otherwise every pair with this audio index
	 * is removed through the iterator, which avoids a ConcurrentModificationException. The file is
	 * rewritten either way, even when nothing matched.
	 */
	public void deletePurchaseList(int nAudioIDX) {
		if (nAudioIDX <= 0) {
			m_PurchaseList.clear();
		} else {
			Iterator<PurchaseItem> iter = m_PurchaseList.iterator();
			PurchaseItem pi;
			while (iter.hasNext()) {
				pi = iter.next();
				if (nAudioIDX == pi.m_nAudioIDX) iter.remove();
			}
		}
		writePurchaseList();
	}
	/**
	 * Re-reads the skin file on every call before returning the shared object; if the file is
	 * missing or fails its checksum the object keeps whatever it held before.
	 */
	public SkinInformation getSkinInformation() {
		ReadSkinInformation();
		return m_SkinInformation;
	}
	/**
	 * Layout after un-masking: vertical skin int, horizontal skin int, skin count int, then per
	 * skin its index and ten property ints, and finally one checksum byte equal to the wrapped
	 * byte sum of everything before it. Example: two skins make 12 + 2*44 + 1 = 101 bytes.
	 */
	public void ReadSkinInformation() {
		try {
			byte byCheckSum;
			int nFileSize;
			File fFile = ActivityMain.getActivity().getFileStreamPath(m_strSkinData);
			if (fFile.exists() == false) return;
			FileInputStream stream = new FileInputStream(fFile);
			nFileSize = (int)stream.getChannel().size();
			// An empty file is treated like a missing one.
			if (nFileSize <= 0) { stream.close(); return; }
			byte[] buf = new byte[nFileSize];
			stream.read(buf);
			stream.close();
			// Un-masks in place, including the checksum byte, which WriteAddSkinInformation masked
			// after summing.
			for (int i = 0; i < nFileSize; i++) buf[i] ^= SKIN_DATA_MASK;
			byCheckSum = 0;
			// Byte addition wraps modulo 256, matching the sum built on the write side from
			// outputInt's byte return values.
			for (int i = 0; i < nFileSize - 1; i++)
				byCheckSum += buf[i];
			// 파일체크섬이 맞지 않으면... 다음요~.
			if (buf[nFileSize - 1] != byCheckSum) return;
			InputStream is = new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(is);
			m_SkinInformation.m_nVerticalNoteSkinIDX = dis.readInt();
			m_SkinInformation.m_nHorizontalNoteSkinIDX = dis.readInt();
			int nSkinCount = dis.readInt();
			m_SkinInformation.m_SkinData = null;
			if (nSkinCount > 0) {
				m_SkinInformation.m_SkinData = new SkinData[nSkinCount];
				for (int i = 0; i < nSkinCount; i++) {
					m_SkinInformation.m_SkinData[i] = new SkinData();
					m_SkinInformation.m_SkinData[i].m_nSkinIDX =
							dis.readInt();
					for (int q = 0; q < 10; q++) {
						m_SkinInformation.m_SkinData[i]
								.m_nSkinProperties[q] = dis.readInt();
					}
				}
			}
			is.close();
			dis.close();
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Adds skin nSkinIDX or updates the one already owned, makes it the selected skin for eType,
	 * and rewrites the whole masked skin file. The file is rebuilt only from the in-memory list,
	 * so anything on disk that was not loaded into it is dropped.
	 */
	public void WriteAddSkinInformation(eORIENTATION_TYPE eType,
										int nSkinIDX,
										int[] anSkinProperties) {
		boolean bFind = false;
		int nSkinCount = 0;
		if (m_SkinInformation.m_SkinData != null) {
			nSkinCount = m_SkinInformation.m_SkinData.length;
			int i, q;
			SkinData sd;
			for (i = 0; i < nSkinCount; i++) {
				sd = m_SkinInformation.m_SkinData[i];
				if (sd.m_nSkinIDX == nSkinIDX) {
					// For a known skin, incoming property 0 decides the use count: when it is 0
					// the incoming property 1 is added to the stored one, otherwise property 1 is
					// left alone. Properties 2 to 9 are overwritten and the stored property 0 is
					// kept; example: stored 3 uses plus incoming {0, 2, ...} gives 5.
					if (anSkinProperties[SKIN_PROPERTY_INFINITE] == 0) {
						sd.m_nSkinProperties[SKIN_PROPERTY_ENABLE_USE] +=
								anSkinProperties[SKIN_PROPERTY_ENABLE_USE];
					}	
					for (q = 2; q < 10; q++) {
						sd.m_nSkinProperties[q] = anSkinProperties[q];
					}					
					bFind = true;
					break;
				}
			}
		}
		// A new skin is appended by copying the list into an array one longer; anSkinProperties
		// needs at least 10 entries, all of which are copied.
		if (!bFind) {
			SkinData[] sd = new SkinData[nSkinCount + 1];
			int i;
			for (i = 0; i < sd.length; i++) sd[i] = new SkinData();
			for (i = 0; i < nSkinCount; i++) {
				sd[i] = new SkinData();
				sd[i].m_nSkinIDX = m_SkinInformation.m_SkinData[i].m_nSkinIDX;
				System.arraycopy(
						m_SkinInformation.m_SkinData[i].m_nSkinProperties,
						0,
						sd[i].m_nSkinProperties,
						0,
						10);
			}
			sd[nSkinCount].m_nSkinIDX = nSkinIDX;
			System.arraycopy(
					anSkinProperties,
					0,
					sd[nSkinCount].m_nSkinProperties,
					0,
					10);
			m_SkinInformation.m_SkinData = sd;
			nSkinCount++;
		}
		// The selection changes even when the skin was already owned.
		switch (eType) {
		case BUTTON_VERTICAL:
			m_SkinInformation.m_nVerticalNoteSkinIDX = nSkinIDX;
			break;
		case BUTTON_HORIZONTAL:
			m_SkinInformation.m_nHorizontalNoteSkinIDX = nSkinIDX;
			break;
		}
		// Checksum.
		byte byCheckSum = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byCheckSum += outputInt(baos, m_SkinInformation.m_nVerticalNoteSkinIDX);
		byCheckSum +=
				outputInt(baos, m_SkinInformation.m_nHorizontalNoteSkinIDX);
		// nSkinCount already includes any skin appended above, so the count written matches the
		// records that follow.
		byCheckSum += outputInt(baos, nSkinCount);
		int i, q;
		for (i = 0; i < nSkinCount; i++) {
			byCheckSum +=
					outputInt(baos, m_SkinInformation.m_SkinData[i].m_nSkinIDX);
			for (q = 0; q < 10; q++) {
				byCheckSum += outputInt(baos,
						m_SkinInformation.m_SkinData[i].m_nSkinProperties[q]);
			}
		}
		// The checksum is masked like the data, so the reader, which un-masks every byte, sees the
		// plain sum.
		baos.write(byCheckSum ^ SKIN_DATA_MASK);
		// Write file.
		File fFile = ActivityMain.getActivity().getFileStreamPath(m_strSkinData);
		FileOutputStream fos;
		try {
			// If opening or writing fails the file is deleted, so ReadSkinInformation later
			// returns early and leaves memory unchanged instead of parsing half-written data.
			fos = new FileOutputStream(fFile);
			try {
				fos.write(baos.toByteArray());
				fos.close();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
				fFile.delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fFile.delete();
		}
	}
	// Writes nVal big-endian, each byte masked, and returns the sum of the unmasked bytes.
	byte outputInt(ByteArrayOutputStream baos, int nVal) {
		// Example: 258 splits into bytes 0, 0, 1, 2 and returns 3; negative values give negative
		// bytes and the byte sum wraps.
		byte byCheckSum = 0;
		byte[] buf = new byte[] {
			(byte)(nVal >> 24 & 0xFF),
			(byte)(nVal >> 16 & 0xFF),
			(byte)(nVal >>  8 & 0xFF),
			(byte)(nVal >>  0 & 0xFF),
		};
		for (int i = 0; i < 4; i++) {
			byCheckSum += buf[i];
			buf[i] ^= SKIN_DATA_MASK;
		}
		try { baos.write(buf); } catch (IOException e) { e.printStackTrace(); }
		return byCheckSum;
	}
	/**
	 * Background upload of one new high score to the ranking server: run connects, sends the
	 * connect handshake, then the song's totals, then the played slot's detail, stopping at the
	 * first step that fails, and closes the socket if one was opened.
	 */
	class resultThread extends Thread {
		Socket m_Sock;
		BufferedReader m_netReader;
		BufferedWriter m_netWriter;
		int m_nRankRegCount;
		int m_nAudioIDX = 0;
		int m_nAudioScore;
		int m_nAudioCombo;
		int m_nAudioKrazy;
		int m_nAudioGood;
		int m_nAudioBad;
		int m_nAudioMiss;
		int m_nHighScore = 0;
		int m_nMaxCombo = 0;
		int m_nKrazy = 0;
		int m_nGood = 0;
		int m_nBad = 0;
		int m_nMiss = 0;
		int m_nButton;
		int m_nLevel;
		int m_nOrientation;
		/**
		 * Runs on the caller's thread, so values are copied from the record while it holds this
		 * play's result; the bounds check keeps an out-of-range button or level from throwing here
		 * and leaves the per-slot fields 0.
		 */
		resultThread(CAudioResult ar, int nRankRegCount, int nButton, int nLevel, int nOrientation) {
			m_nRankRegCount = nRankRegCount;
			m_nAudioIDX = ar.m_nIDX;
			m_nButton = nButton;
			m_nLevel = nLevel;
			m_nOrientation = nOrientation;
			// 클리어 레벨 업데이트.
			if (m_nButton >= 0 && BUTTON_MAX - 1 >= m_nButton &&
				m_nLevel >= 0 && LEVEL_MAX - 1 >= m_nLevel) {
				m_nAudioScore = ar.m_nHighScore[m_nButton][m_nLevel];
				m_nAudioCombo = ar.m_nMaxCombo[m_nButton][m_nLevel];
				m_nAudioKrazy = ar.m_nKrazy[m_nButton][m_nLevel];
				m_nAudioGood = ar.m_nGood[m_nButton][m_nLevel];
				m_nAudioBad = ar.m_nBad[m_nButton][m_nLevel];
				m_nAudioMiss = ar.m_nMiss[m_nButton][m_nLevel];
			}
			// These totals over all 6 button/level slots are what sendRankRegistry reports.
			// sendRankRegistryDetail reports only the slot just played.
			for (int i = 0; i < BUTTON_MAX; i++) {
				for (int k = 0; k < LEVEL_MAX; k++) {
					m_nHighScore += ar.m_nHighScore[i][k];
					m_nMaxCombo += ar.m_nMaxCombo[i][k];
					m_nKrazy += ar.m_nKrazy[i][k];
					m_nGood += ar.m_nGood[i][k];
					m_nBad += ar.m_nBad[i][k];
					m_nMiss += ar.m_nMiss[i][k];
				}
			}
		}
		@Override
		public void run() {			
	    	// do/while(false) gives a block that break can leave early, so later steps are skipped
	    	// once one fails.
	    	do {
	    		if (connect() == false) break;
	    		if (sendConnect() == false) break;
	    		if (sendRankRegistry() == false) break;
	    		if (sendRankRegistryDetail() == false) break;
	    	} while (false);
	    	// The connection is closed whether the upload went through or not.
	    	if (m_Sock != null) {
	    		try { m_Sock.close(); } catch (IOException e) { e.printStackTrace(); }
	    	}
	    }
		/**
		 * Opens the socket to the configured server address and port and wraps its streams; any
		 * failure is printed and returns false.
		 */
		boolean connect() {
			boolean bRet = false;
			try {				
				m_Sock = new Socket(ActivityMain.KR_SERVER_IP, KR_Network.m_nPort);
				m_netWriter = new BufferedWriter(new OutputStreamWriter(m_Sock.getOutputStream()));
				m_netReader = new BufferedReader(new InputStreamReader(m_Sock.getInputStream()));				
				bRet = true;
			} catch (UnknownHostException e) {				
				e.printStackTrace();				
			} catch (IOException e) {				
				e.printStackTrace();				
			}
			return bRet;
		}
	    /**
	     * Sends the connect packet with game index, version byte, platform byte, fixed-length
	     * strings and a zero extension length, then reads the reply header. Only the echoed
	     * message type is checked; the other reply fields are read into unused locals. Any
	     * exception, including a closed connection, returns false.
	     */
	    boolean sendConnect() {
	    	boolean bRes = false;
	    	KR_SKTPurchaseNetwork netSKT = new KR_SKTPurchaseNetwork();
	    	netSKT.InitSendBuf();
	    	netSKT.SetInt(ActivityMain.KRAZY_RAIN_GAME_INDEX);
	    	netSKT.SetByte((byte) 10); /* 버전 */ 
	    	netSKT.SetByte(ActivityMain.KR_PLATFORM_ID); /* 데이타 식별자 */
	    	netSKT.SetString(ActivityMain.KR_USERID, ActivityMain.MAX_USERID_LENGTH); /* 유저 아이디 */
	    	netSKT.SetString(ActivityMain.KR_VERSION_APPLICATION, ActivityMain.MAX_VERSION_LENGTH); /* 음원파일 버전 */
	    	netSKT.SetString(ActivityMain.KR_VERSION_NETWORK, ActivityMain.MAX_VERSION_LENGTH); /* 노트데이타 버전 */
	    	netSKT.SetString(ActivityMain.KR_APPLICATION_ID, ActivityMain.MAX_APPLICATIONID_LENGTH); /* 애플리케이션 식별자 */
	    	netSKT.SetString(Build.MODEL, ActivityMain.MAX_HANDSET_LENGTH); /* 기기명 */
	    	netSKT.SetString(ActivityMain.KR_MY_PHONENUMBER, KR_Network.MAX_NICKNAME_LENGTH); /* 전화번호 */
	    	netSKT.SetInt(0); /* 메시지 확장필드 길이 */
	    	// The message id is the enum ordinal plus the server section bit; the reply has to
	    	// carry the same id to count as success.
	    	int nPacketMessage = KR_Network.eCOMM_MESSAGE.COMM_CONNECT.ordinal() + KR_Network.BIT_SECTION_SERVER;
	    	byte[] sendBuf = netSKT.MakePacket(nPacketMessage);
	    	byte[] szNick = new byte[KR_Network.MAX_NICKNAME_LENGTH];
	    	try {
	    		m_Sock.getOutputStream().write(sendBuf);
	    		DataInputStream dis = new DataInputStream(m_Sock.getInputStream());
	    		// PacketSize.
				short nSize = dis.readShort();
				// 메시지 타입
				int nMsg = dis.readInt();
				if (nMsg != nPacketMessage) {
					//...error...
				} else {
					// 패킷 버전.
					byte byPacketVer = dis.readByte();
					// 명령 코드.
					byte byCommandID = dis.readByte();
					// NickName.
					dis.read(szNick, 0, szNick.length);
					// 서버 응답코드.
					byte byReturnCode = dis.readByte();
					// 메시지 확장필드 길이
					int nExtern = dis.readInt();
					bRes = true;
				}
	    	} catch (Exception e) { }
	    	return bRes;
	    }
	    /**
	     * Reports the song index and its totals summed over all six slots, then reads the reply
	     * header and a four-byte rank; on a matching reply it requests achievement 5 and each one
	     * whose registered-song or rank threshold is met.
	     */
	    boolean sendRankRegistry() {
	    	boolean bRes = false;
	    	KR_SKTPurchaseNetwork netSKT = new KR_SKTPurchaseNetwork();
	    	netSKT.InitSendBuf();
	    	netSKT.SetInt(m_nAudioIDX);
	    	netSKT.SetInt(m_nHighScore);
	    	netSKT.SetInt(m_nMaxCombo);
	    	netSKT.SetInt(m_nKrazy);
	    	netSKT.SetInt(m_nGood);
	    	netSKT.SetInt(m_nBad);
	    	netSKT.SetInt(m_nMiss);
	    	int nPacketMessage = KR_Network.eCOMM_MESSAGE.COMM_RANK_REGISTRY.ordinal() + KR_Network.BIT_SECTION_SERVER;	    	
	    	byte[] sendBuf = netSKT.MakePacket(nPacketMessage);	    	
	    	try {
	    		m_Sock.getOutputStream().write(sendBuf);	    		
	    		DataInputStream dis = new DataInputStream(m_Sock.getInputStream());
	    		// PacketSize.
				short nSize = dis.readShort();
				// 메시지 타입.
				int nMsg = dis.readInt();
				// 패킷 버전
				byte byPacketVer = dis.readByte();
				// 명령 코드.
				byte byCommandID = dis.readByte();
				// 메시지 확장필드 길이
				int nExtern = dis.readInt();
				// My rank, big-endian.
				byte[] byBuf = new byte[] {dis.readByte(), dis.readByte(), dis.readByte(), dis.readByte()};
				// Masks stop sign extension of negative bytes. Example: bytes 0, 0, 1 and 0xF4
				// (-12 as a byte) give 256 + 244 = 500.
				int nMyRank = (byBuf[0] << 24 & 0xFF000000)
							+ (byBuf[1] << 16 & 0x00FF0000)
							+ (byBuf[2] <<  8 & 0x0000FF00)
							+ (byBuf[3]       & 0x000000FF);
				if (nMsg != nPacketMessage) {
					//...error...
				} else {
					// Registered-song thresholds are strict, so 12 songs request 6 and 7; rank
					// thresholds include the bound, so rank 500 requests 16, 17 and 18 but not 19
					// or 20.
					OpenfeintUnlockItem(5);
					if (5 < m_nRankRegCount) OpenfeintUnlockItem(6);
					if (10 < m_nRankRegCount) OpenfeintUnlockItem(7);
					if (15 < m_nRankRegCount) OpenfeintUnlockItem(8);
					if (20 < m_nRankRegCount) OpenfeintUnlockItem(9);
					if (30 < m_nRankRegCount) OpenfeintUnlockItem(10);
					if (10000 >= nMyRank) OpenfeintUnlockItem(16);
					if (1000 >= nMyRank) OpenfeintUnlockItem(17);
					if (500 >= nMyRank) OpenfeintUnlockItem(18);
					if (100 >= nMyRank) OpenfeintUnlockItem(19);
					if (50 >= nMyRank) OpenfeintUnlockItem(20);
					bRes = true;					
				}
	    	} catch (Exception e) { }
	    	return bRes;
	    }
	    /**
	     * Sends the played slot's orientation, button, level and best-play counts; success means
	     * only that the write did not throw, since no reply is read.
	     */
	    boolean sendRankRegistryDetail() {
	    	boolean bRes = false;
	    	KR_SKTPurchaseNetwork netSKT = new KR_SKTPurchaseNetwork();
	    	netSKT.InitSendBuf();
	    	netSKT.SetInt(m_nAudioIDX);
	    	netSKT.SetInt(m_nOrientation);
	    	netSKT.SetInt(m_nButton);
	    	netSKT.SetInt(m_nLevel);
	    	netSKT.SetInt(m_nAudioScore);
	    	netSKT.SetInt(m_nAudioCombo);
	    	netSKT.SetInt(m_nAudioKrazy);
	    	netSKT.SetInt(m_nAudioGood);
	    	netSKT.SetInt(m_nAudioBad);
	    	netSKT.SetInt(m_nAudioMiss);
	    	int nPacketMessage = KR_Network.eCOMM_MESSAGE.COMM_RANK_REGISTRY_DETAIL.ordinal() + KR_Network.BIT_SECTION_SERVER;	    	
	    	byte[] sendBuf = netSKT.MakePacket(nPacketMessage);	    	
	    	try {
	    		m_Sock.getOutputStream().write(sendBuf);	    		
	    		bRes = true;
	    	} catch (Exception e) { }
	    	return bRes;
	    }
	}
}
