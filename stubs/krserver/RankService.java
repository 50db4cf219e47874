package krserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ndk.Network.KR_Network;
import ndk.Network.KR_Network.eCOMM_MESSAGE;

/**
 * Stand-in for the game server's rankings (see GameServer). Replies:
 * - COMM_RANK_AUDIO_LIST (int page) -> int page, byte next, int count,
 *   count x { int audioIDX, name[64], int urlLen, url } (the store catalogue's songs).
 * - COMM_RANK_AUDIO (int audioIDX, int page) -> int page, byte next, int count,
 *   count x { int rank, int nation (0: none), int maxCombo, int krazy, int good, int highScore, nickname[50] }.
 * - COMM_RANK_REGISTRY (int audioIDX, highScore, maxCombo, krazy, good, bad, miss: totals over all
 *   slots) -> int extension length (0), int rank of the player for the song.
 * - COMM_RANK_REGISTRY_DETAIL (int audioIDX, orientation, button, level, score, combo, krazy,
 *   good, bad, miss) -> stored, no reply.
 */
public class RankService {
	/** A song of the rank screen's list. */
	public static class RankAudio {
		public final int m_nAudioIDX;
		public final String m_strAudioName;
		public final String m_strIconURL;

		public RankAudio(int nAudioIDX, String strAudioName, String strIconURL) {
			m_nAudioIDX = nAudioIDX;
			m_strAudioName = strAudioName;
			m_strIconURL = strIconURL;
		}
	}

	/** A registered result: the totals of COMM_RANK_REGISTRY (slot fields -1) or one slot of _DETAIL. */
	public static class Score {
		public String m_strUserID;
		public int m_nOrientation = -1;
		public int m_nButton = -1;
		public int m_nLevel = -1;
		public int m_nHighScore;
		public int m_nMaxCombo;
		public int m_nKrazy;
		public int m_nGood;
		public int m_nBad;
		public int m_nMiss;

		void readResult(Packet request) {
			m_nHighScore = request.getInt();
			m_nMaxCombo = request.getInt();
			m_nKrazy = request.getInt();
			m_nGood = request.getInt();
			m_nBad = request.getInt();
			m_nMiss = request.getInt();
		}
	}

	final static int AUDIO_PAGE_SIZE = 10;
	final static int RANK_PAGE_SIZE = 10;

	private final GameServer m_Server;
	/** Per song, the latest totals of each player, best first. */
	private final Map<Integer, List<Score>> m_mapRanking = new HashMap<Integer, List<Score>>();
	private final Map<Integer, List<Score>> m_mapDetail = new HashMap<Integer, List<Score>>();

	public RankService(GameServer server) {
		m_Server = server;
		server.register(eCOMM_MESSAGE.COMM_RANK_AUDIO_LIST, this::RankAudioList);
		server.register(eCOMM_MESSAGE.COMM_RANK_AUDIO, this::RankAudio);
		server.register(eCOMM_MESSAGE.COMM_RANK_REGISTRY, this::RankRegistry);
		server.register(eCOMM_MESSAGE.COMM_RANK_REGISTRY_DETAIL, this::RankRegistryDetail);
	}

	/** The song's ranking, best first. */
	public synchronized List<Score> getRanking(int nAudioIDX) {
		return new ArrayList<Score>(m_mapRanking.getOrDefault(nAudioIDX, new ArrayList<Score>()));
	}

	/** The song's registered slot results, in arrival order. */
	public synchronized List<Score> getDetail(int nAudioIDX) {
		return new ArrayList<Score>(m_mapDetail.getOrDefault(nAudioIDX, new ArrayList<Score>()));
	}


	private void RankAudioList(Client client, Packet request) throws IOException {
		Packet reply = Packet.reply(eCOMM_MESSAGE.COMM_RANK_AUDIO_LIST);
		for (RankAudio audio : reply.putPage(request.getInt(), m_Server.m_Store.getRankAudioList(), AUDIO_PAGE_SIZE)) {
			reply.putInt(audio.m_nAudioIDX).putString(audio.m_strAudioName, KR_Network.NET_INFO_MAX_AUDIO_NAME);
			reply.putText(audio.m_strIconURL);
		}
		client.send(reply);
	}

	private void RankAudio(Client client, Packet request) throws IOException {
		List<Score> arRanking = getRanking(request.getInt());
		Packet reply = Packet.reply(eCOMM_MESSAGE.COMM_RANK_AUDIO);
		for (Score score : reply.putPage(request.getInt(), arRanking, RANK_PAGE_SIZE)) {
			reply.putInt(arRanking.indexOf(score) + 1).putInt(0);
			reply.putInt(score.m_nMaxCombo).putInt(score.m_nKrazy).putInt(score.m_nGood).putInt(score.m_nHighScore);
			reply.putString(m_Server.getPlayer(score.m_strUserID).m_strNickName, KR_Network.MAX_NICKNAME_LENGTH);
		}
		client.send(reply);
	}

	private void RankRegistry(Client client, Packet request) throws IOException {
		int nAudioIDX = request.getInt();
		Score score = new Score();
		score.m_strUserID = client.m_Player.m_strUserID;
		score.readResult(request);

		int nRank;
		synchronized (this) {
			List<Score> arRanking = m_mapRanking.computeIfAbsent(nAudioIDX, k -> new ArrayList<Score>());
			arRanking.removeIf(old -> old.m_strUserID.equals(score.m_strUserID));
			nRank = 0;
			while (nRank < arRanking.size() && arRanking.get(nRank).m_nHighScore >= score.m_nHighScore)
				nRank++;
			arRanking.add(nRank, score);
		}
		client.send(Packet.reply(eCOMM_MESSAGE.COMM_RANK_REGISTRY).putInt(0).putInt(nRank + 1));
	}

	private void RankRegistryDetail(Client client, Packet request) {
		int nAudioIDX = request.getInt();
		Score score = new Score();
		score.m_strUserID = client.m_Player.m_strUserID;
		score.m_nOrientation = request.getInt();
		score.m_nButton = request.getInt();
		score.m_nLevel = request.getInt();
		score.readResult(request);
		synchronized (this) {
			m_mapDetail.computeIfAbsent(nAudioIDX, k -> new ArrayList<Score>()).add(score);
		}
	}
}
