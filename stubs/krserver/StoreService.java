package krserver;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ndk.Network.KR_Network;
import ndk.Network.KR_Network.eCOMM_MESSAGE;

/**
 * Stand-in for the game server's music store (see GameServer): a small catalogue of items (one or
 * more songs sold together), purchases and gifts per player in memory, the songs' files sent in
 * pieces. Each song has a placeholder audio (the app's own src/main/assets/sound/0.ogg, read from
 * the working directory: the repository root), a cover PNG and short charts for 3 and 5 keys at
 * E/N/H made here. Requests and replies:
 * - COMM_MUSIC_LIST (int tab 0 TOP, 1 FREE, 2 SINGLE, 3 PACKAGE; int page from 1; search word[30],
 *   "" = the tab's items, else items whose name or artist holds it) -> int page, byte next,
 *   int count (at most 8), count x { int musicIDX, name[64], artist[64], int stamp, int price,
 *   int reward stamp, int urlLen, url, int descLen, desc }.
 * - COMM_MUSIC_INFORMATION (int musicIDX) -> int count, count x { int audioIDX, name[64],
 *   artist[64], file name[64], int playTime, int fileSize, int price, int urlLen, url, int descLen, desc }.
 * - COMM_MUSIC_PURCHASE (int musicIDX, int type 0 free, 1 price (paid through the client's
 *   billing), 2 stamps) -> int result (0 bought, 1 not enough stamps, 2 not for sale that way),
 *   int stamp balance.
 * - COMM_AUDIO_DOWNLOAD (int audioIDX) -> int result (0, or 1 when the player has not bought it),
 *   int total size. Then each COMM_AUDIO_DOWNLOAD_BIN or _CONTINUE request gets the next piece:
 *   a file's first piece as _BIN (file name[64], int size, bytes), its next ones as _CONTINUE
 *   (int size, bytes), and after the last file _COMPLETE (empty).
 * - COMM_MUSIC_PRESENT (int musicIDX, byte by 0 phone number / 1 nickname, receiver[50], byte pay
 *   0 stamps / 1 price) -> int result (1 ok), receiver[50], int pay, int sales number, int text
 *   type (0), int errLen, error. A nickname must be a player's; a phone number is kept as given.
 * - COMM_MUSIC_PRESENT_COMPLETE (int sales number) -> int result (0 sent, 1 not enough stamps),
 *   int stamp balance. The gift is then recorded for the receiver.
 */
public class StoreService {
	final static int TAB_FREE = 1;
	final static int TAB_SINGLE = 2;
	final static int TAB_PACKAGE = 3;
	final static int PURCHASE_TYPE_FREE = 0;
	final static int PURCHASE_TYPE_PRICE = 1;
	final static int PURCHASE_TYPE_STAMP = 2;
	final static int PIECE_SIZE = 4000;
	final static int PLAY_TIME = 12;

	/** A song of the catalogue and its files (file name -> bytes). */
	static class Audio {
		int m_nAudioIDX;
		String m_strName;
		String m_strFileName;
		String m_strImgURL;
		final Map<String, byte[]> m_mapFile = new LinkedHashMap<String, byte[]>();
	}

	/** A store item: one or more songs sold together. */
	static class Item {
		int m_nMusicIDX;
		String m_strName;
		String m_strArtist;
		String m_strDesc;
		int m_nPrice;
		int m_nStamp;
		int m_nRewardStamp;
		int m_nSales;
		final List<Audio> m_arAudio = new ArrayList<Audio>();

		boolean isFree() { return m_nPrice <= 0 && m_nStamp <= 0; }
	}

	/** A gift waiting for COMM_MUSIC_PRESENT_COMPLETE. */
	static class Present {
		Player m_Sender;
		String m_strReceiver;
		Item m_Item;
		int m_nPay;
	}

	private final GameServer m_Server;
	private final List<Item> m_arItem = new ArrayList<Item>();
	private final Map<String, Set<Integer>> m_mapPurchase = new HashMap<String, Set<Integer>>();
	private final Map<String, List<Integer>> m_mapGift = new HashMap<String, List<Integer>>();
	private final Map<Integer, Present> m_mapSales = new HashMap<Integer, Present>();
	private final Map<Client, ArrayDeque<Packet>> m_mapDownload = Collections.synchronizedMap(new HashMap<Client, ArrayDeque<Packet>>());
	private int m_nSalesIDX = 0;

	public StoreService(GameServer server) {
		m_Server = server;
		byte[] byAudio;
		try {
			byAudio = Files.readAllBytes(Paths.get("src/main/assets/sound/0.ogg"));
		} catch (IOException e) {
			byAudio = new byte[0];
		}
		AddItem(1, "Free Rain", "Zen Band", "A free song to start with.", 0, 0, 0, byAudio, "free_rain");
		AddItem(2, "Stamp Step", "Stamp Crew", "A song for stamps.", 0, 3, 0, byAudio, "stamp_step");
		AddItem(3, "Paid Beat", "Beat Maker", "A song paid by phone bill.", 1000, 0, 2, byAudio, "paid_beat");
		AddItem(4, "Double Pack", "Zen Band", "Two songs in one item.", 2000, 5, 3, byAudio, "pack_one", "pack_two");

		server.register(eCOMM_MESSAGE.COMM_MUSIC_LIST, this::MusicList);
		server.register(eCOMM_MESSAGE.COMM_MUSIC_INFORMATION, this::MusicInformation);
		server.register(eCOMM_MESSAGE.COMM_MUSIC_PURCHASE, this::MusicPurchase);
		server.register(eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD, this::AudioDownload);
		server.register(eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD_BIN, this::AudioDownloadNext);
		server.register(eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD_CONTINUE, this::AudioDownloadNext);
		server.register(eCOMM_MESSAGE.COMM_MUSIC_PRESENT, this::MusicPresent);
		server.register(eCOMM_MESSAGE.COMM_MUSIC_PRESENT_COMPLETE, this::MusicPresentComplete);
	}

	/** The catalogue's songs in list order, as RankService pages them. */
	public List<RankService.RankAudio> getRankAudioList() {
		List<RankService.RankAudio> arAudio = new ArrayList<RankService.RankAudio>();
		for (Item item : m_arItem) {
			for (Audio audio : item.m_arAudio)
				arAudio.add(new RankService.RankAudio(audio.m_nAudioIDX, audio.m_strName, audio.m_strImgURL));
		}
		return arAudio;
	}

	/** The items (music indexes) given to a receiver: a player's user id or a phone number. */
	public synchronized List<Integer> getGiftList(String strReceiver) {
		return new ArrayList<Integer>(m_mapGift.getOrDefault(strReceiver, new ArrayList<Integer>()));
	}

	// 아이템 : its songs by file name; song i (from 1) of item n has the audio index n * 100 + i.
	private void AddItem(int nMusicIDX, String strName, String strArtist, String strDesc, int nPrice, int nStamp, int nRewardStamp, byte[] byAudio, String... arFileName) {
		Item item = new Item();
		item.m_nMusicIDX = nMusicIDX;
		item.m_strName = strName;
		item.m_strArtist = strArtist;
		item.m_strDesc = strDesc;
		item.m_nPrice = nPrice;
		item.m_nStamp = nStamp;
		item.m_nRewardStamp = nRewardStamp;
		for (int i = 0; i < arFileName.length; i++) {
			Audio audio = new Audio();
			audio.m_nAudioIDX = nMusicIDX * 100 + i + 1;
			audio.m_strFileName = arFileName[i];
			audio.m_strName = strName + (arFileName.length > 1 ? " " + (i + 1) : "");
			byte[] byCover = SkinService.NoteSheet(new int[] { 16, 16 }, new Color(0x204080 + audio.m_nAudioIDX * 0x1f3050));
			audio.m_strImgURL = m_Server.putImage("/store/" + audio.m_strFileName + ".png", byCover);
			audio.m_mapFile.put(audio.m_strFileName + ".ogg", byAudio);
			audio.m_mapFile.put(audio.m_strFileName + ".png", byCover);
			for (int nKey = 3; nKey <= 5; nKey += 2) {
				for (int nLevel = 0; nLevel < 3; nLevel++) {
					String strChart = audio.m_strFileName + "_" + nKey + "ENH".charAt(nLevel);
					audio.m_mapFile.put(strChart + ".xnt", Chart(nKey, nLevel).getBytes(StandardCharsets.UTF_8));
					audio.m_mapFile.put(strChart + ".xne", String.format(Locale.US, "START 0.000\nEND %d.000\n", PLAY_TIME).getBytes(StandardCharsets.UTF_8));
				}
			}
			item.m_arAudio.add(audio);
		}
		m_arItem.add(item);
	}

	/**
	 * A short chart: a bar line every 2 s, notes over the lanes from 3 s on, more and faster by level, the last one long.
	 * Landscape notes travel 3 s at 120 BPM and x1.0 (NoteHorizontal), so none is due before that.
	 */
	public static String Chart(int nKey, int nLevel) {
		StringBuilder sb = new StringBuilder("# stand-in chart\nINFO 0.500 4 120\n");
		for (int nBar = 0; nBar < PLAY_TIME; nBar += 2)
			sb.append(String.format(Locale.US, "TUNE %d.000\n", nBar));
		int nNotes = 4 * (nLevel + 1);
		double fStep = 6.0 / nNotes;
		for (int i = 0; i < nNotes; i++) {
			double fTime = 3.0 + i * fStep;
			double fEnd = (i == nNotes - 1) ? fTime + 1.0 : 0;
			sb.append(String.format(Locale.US, "NOTE %.3f %d %.3f 0 -1\n", fTime, i % nKey, fEnd));
		}
		return sb.toString();
	}

	private Item FindItem(int nMusicIDX) {
		for (Item item : m_arItem) {
			if (item.m_nMusicIDX == nMusicIDX)
				return item;
		}
		return null;
	}

	private void MusicList(Client client, Packet request) throws IOException {
		int nTab = request.getInt();
		int nPage = request.getInt();
		String strWord = request.getString(KR_Network.NET_INFO_MAX_SEARCH_WORD_LENGTH).trim().toLowerCase();

		List<Item> arItem = new ArrayList<Item>();
		synchronized (this) {
			for (Item item : m_arItem) {
				boolean bShow;
				if (strWord.length() > 0)
					bShow = (item.m_strName + " " + item.m_strArtist).toLowerCase().contains(strWord);
				else if (nTab == TAB_FREE)
					bShow = item.isFree();
				else if (nTab == TAB_SINGLE)
					bShow = !item.isFree() && item.m_arAudio.size() == 1;
				else if (nTab == TAB_PACKAGE)
					bShow = item.m_arAudio.size() > 1;
				else
					bShow = true;
				if (bShow)
					arItem.add(item);
			}
			// TOP : 많이 팔린 순
			arItem.sort((a, b) -> b.m_nSales - a.m_nSales);
		}

		Packet reply = Packet.reply(eCOMM_MESSAGE.COMM_MUSIC_LIST);
		for (Item item : reply.putPage(nPage, arItem, KR_Network.NET_INFO_MAX_REQUEST_MUSIC_LIST)) {
			reply.putInt(item.m_nMusicIDX).putString(item.m_strName, KR_Network.NET_INFO_MAX_MUSIC_NAME);
			reply.putString(item.m_strArtist, KR_Network.NET_INFO_MAX_ARTIST);
			reply.putInt(item.m_nStamp).putInt(item.m_nPrice).putInt(item.m_nRewardStamp);
			reply.putText(item.m_arAudio.get(0).m_strImgURL);
			reply.putText(item.m_strDesc);
		}
		client.send(reply);
	}

	private void MusicInformation(Client client, Packet request) throws IOException {
		Item item = FindItem(request.getInt());
		Packet reply = Packet.reply(eCOMM_MESSAGE.COMM_MUSIC_INFORMATION);
		reply.putInt(item == null ? 0 : item.m_arAudio.size());
		if (item != null) {
			for (Audio audio : item.m_arAudio) {
				int nFileSize = 0;
				for (byte[] byFile : audio.m_mapFile.values())
					nFileSize += byFile.length;
				reply.putInt(audio.m_nAudioIDX).putString(audio.m_strName, KR_Network.NET_INFO_MAX_AUDIO_NAME);
				reply.putString(item.m_strArtist, KR_Network.NET_INFO_MAX_ARTIST);
				reply.putString(audio.m_strFileName, KR_Network.NET_INFO_MAX_AUDIO_NAME);
				reply.putInt(PLAY_TIME).putInt(nFileSize).putInt(item.m_nPrice);
				reply.putText(audio.m_strImgURL);
				reply.putText(item.m_strDesc);
			}
		}
		client.send(reply);
	}

	private void MusicPurchase(Client client, Packet request) throws IOException {
		Item item = FindItem(request.getInt());
		int nType = request.getInt();
		Player player = client.m_Player;
		int nResult = 2;
		int nStamp;
		synchronized (player) {
			if (item == null) {
				nResult = 2;
			} else if (nType == PURCHASE_TYPE_FREE) {
				nResult = item.isFree() ? 0 : 2;
			} else if (nType == PURCHASE_TYPE_PRICE && item.m_nPrice > 0) {
				// 결제는 단말의 빌링이 끝낸 뒤에 온다.
				player.m_nStamp += item.m_nRewardStamp;
				nResult = 0;
			} else if (nType == PURCHASE_TYPE_STAMP && item.m_nStamp > 0) {
				nResult = (player.m_nStamp < item.m_nStamp) ? 1 : 0;
				if (nResult == 0)
					player.m_nStamp -= item.m_nStamp;
			}
			nStamp = player.m_nStamp;
		}
		if (nResult == 0) {
			synchronized (this) {
				m_mapPurchase.computeIfAbsent(player.m_strUserID, k -> new HashSet<Integer>()).add(item.m_nMusicIDX);
				item.m_nSales++;
			}
		}
		client.send(Packet.reply(eCOMM_MESSAGE.COMM_MUSIC_PURCHASE).putInt(nResult).putInt(nStamp));
	}

	private void AudioDownload(Client client, Packet request) throws IOException {
		int nAudioIDX = request.getInt();
		Audio found = null;
		synchronized (this) {
			Set<Integer> setBought = m_mapPurchase.getOrDefault(client.m_Player.m_strUserID, new HashSet<Integer>());
			for (Item item : m_arItem) {
				for (Audio audio : item.m_arAudio) {
					if (audio.m_nAudioIDX == nAudioIDX && setBought.contains(item.m_nMusicIDX))
						found = audio;
				}
			}
		}
		if (found == null) {
			client.send(Packet.reply(eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD).putInt(1).putInt(0));
			return;
		}

		// 파일마다 첫 조각은 _BIN, 나머지는 _CONTINUE, 끝으로 _COMPLETE
		ArrayDeque<Packet> arPiece = new ArrayDeque<Packet>();
		int nTotal = 0;
		for (Map.Entry<String, byte[]> file : found.m_mapFile.entrySet()) {
			byte[] byFile = file.getValue();
			int nOffset = 0;
			do {
				int nSize = Math.min(PIECE_SIZE, byFile.length - nOffset);
				Packet piece;
				if (nOffset == 0)
					piece = Packet.reply(eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD_BIN).putString(file.getKey(), KR_Network.NET_INFO_MAX_AUDIO_NAME);
				else
					piece = Packet.reply(eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD_CONTINUE);
				piece.putInt(nSize).putBytes(Arrays.copyOfRange(byFile, nOffset, nOffset + nSize));
				arPiece.add(piece);
				nOffset += nSize;
			} while (nOffset < byFile.length);
			nTotal += byFile.length;
		}
		arPiece.add(Packet.reply(eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD_COMPLETE));
		m_mapDownload.put(client, arPiece);
		client.send(Packet.reply(eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD).putInt(0).putInt(nTotal));
	}

	private void AudioDownloadNext(Client client, Packet request) throws IOException {
		ArrayDeque<Packet> arPiece = m_mapDownload.get(client);
		if (arPiece == null)
			return;
		Packet piece = arPiece.poll();
		if (arPiece.isEmpty())
			m_mapDownload.remove(client);
		client.send(piece);
	}

	private void MusicPresent(Client client, Packet request) throws IOException {
		Item item = FindItem(request.getInt());
		byte byReceiverType = request.getByte();
		String strReceiver = request.getString(KR_Network.MAX_NICKNAME_LENGTH).trim();
		int nPay = request.getByte();

		String strError = "";
		String strDest = strReceiver;
		if (item == null || item.isFree()) {
			strError = "This item cannot be given.";
		} else if (byReceiverType == 1) {
			Player receiver = m_Server.findNickName(strReceiver);
			if (receiver == null)
				strError = "No player has the nickname \"" + strReceiver + "\".";
			else
				strReceiver = receiver.m_strUserID;
		}

		int nSales = 0;
		if (strError.length() == 0) {
			Present present = new Present();
			present.m_Sender = client.m_Player;
			present.m_strReceiver = strReceiver;
			present.m_Item = item;
			present.m_nPay = nPay;
			synchronized (this) {
				nSales = ++m_nSalesIDX;
				m_mapSales.put(nSales, present);
			}
		}
		Packet reply = Packet.reply(eCOMM_MESSAGE.COMM_MUSIC_PRESENT);
		reply.putInt(strError.length() == 0 ? 1 : 0).putString(strDest, KR_Network.MAX_NICKNAME_LENGTH);
		reply.putInt(nPay).putInt(nSales).putInt(0);
		reply.putText(strError);
		client.send(reply);
	}

	private void MusicPresentComplete(Client client, Packet request) throws IOException {
		Present present;
		synchronized (this) {
			present = m_mapSales.remove(request.getInt());
		}
		Player player = client.m_Player;
		int nResult = 1;
		int nStamp;
		synchronized (player) {
			if (present != null && present.m_Sender == player) {
				nResult = (present.m_nPay == 0 && player.m_nStamp < present.m_Item.m_nStamp) ? 1 : 0;
				if (nResult == 0 && present.m_nPay == 0)
					player.m_nStamp -= present.m_Item.m_nStamp;
			}
			nStamp = player.m_nStamp;
		}
		if (nResult == 0) {
			synchronized (this) {
				m_mapGift.computeIfAbsent(present.m_strReceiver, k -> new ArrayList<Integer>()).add(present.m_Item.m_nMusicIDX);
			}
		}
		client.send(Packet.reply(eCOMM_MESSAGE.COMM_MUSIC_PRESENT_COMPLETE).putInt(nResult).putInt(nStamp));
	}
}
