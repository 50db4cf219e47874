package krserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import ndk.Network.KR_Network;
import ndk.Network.KR_Network.eCOMM_MESSAGE;

/**
 * Stand-in for the game server's skin store (see GameServer). Per orientation (0 vertical,
 * 1 horizontal): the default skin (1, 2), a free one, one for stamps, one paid. A skin's image is
 * its note sheet (one colour, the tile grid the game cuts), served over HTTP as icon and preview
 * and sent by the download. Replies:
 * - COMM_SKIN_LIST (int orientation, int page) -> int page, byte next, int count,
 *   count x { int skinIDX, name[64], int descLen, desc, int price, int stamp, int urlLen, url,
 *   int orientation, 10 x int property }.
 * - COMM_SKIN_PURCHASE (int skinIDX, int type: 0 free, 1 price, 2 stamp) -> int result (0 ok,
 *   1 refused), int stamp balance. A stamp purchase takes the stamps from the connection's Player.
 * - COMM_SKIN_DOWNLOAD (int option, int skinIDX) -> empty, or the error packet if the player has
 *   not bought the skin; then COMM_SKIN_DOWNLOAD_BIN and each COMM_SKIN_DOWNLOAD_CONTINUE (empty)
 *   -> COMM_SKIN_DOWNLOAD_BIN (int size, size bytes of the image), or COMM_SKIN_DOWNLOAD_COMPLETE
 *   (empty) after the last piece.
 */
public class SkinService {
	/** A skin of the store. */
	static class Skin {
		final int m_nSkinIDX;
		final int m_nOrientation;
		final String m_strName;
		final String m_strDescription;
		final int m_nPrice;
		final int m_nStamp;
		final byte[] m_byImage;
		final String m_strImageURL;

		Skin(GameServer server, int nSkinIDX, int nOrientation, String strName, String strDescription, int nPrice, int nStamp, Color color) {
			m_nSkinIDX = nSkinIDX;
			m_nOrientation = nOrientation;
			m_strName = strName;
			m_strDescription = strDescription;
			m_nPrice = nPrice;
			m_nStamp = nStamp;
			m_byImage = NoteSheet(TILE_SIZE[nOrientation], color);
			m_strImageURL = server.putImage("/skin/" + nSkinIDX + ".png", m_byImage);
		}
	}

	final static int PAGE_SIZE = 3;
	final static int PURCHASE_TYPE_FREE = 0;
	final static int PURCHASE_TYPE_PRICE = 1;
	final static int PURCHASE_TYPE_STAMP = 2;
	final static int RESULT_REFUSED = 1;
	final static int ERROR_NOT_PURCHASED = 110;
	final static int PROPERTY_COUNT = 10;
	/** Bytes of image per COMM_SKIN_DOWNLOAD_BIN (the client's slot is 4096 bytes). */
	final static int DOWNLOAD_PIECE_SIZE = 4000;
	/** Tile grid of the note sheets NoteSprite and NoteHorizontal cut (5 x 4). */
	final static int SHEET_COLUMNS = 5;
	final static int SHEET_ROWS = 4;
	/** Tile width and height per orientation, as the game's default sheets. */
	final static int[][] TILE_SIZE = { { 80, 24 }, { 100, 40 } };

	private final List<Skin> m_arSkin = new ArrayList<Skin>();
	private final Map<Player, Set<Integer>> m_mapPurchase = new HashMap<Player, Set<Integer>>();
	/** Per connection, the rest of the image being downloaded. */
	private final Map<Client, ByteArrayInputStream> m_mapDownload = new HashMap<Client, ByteArrayInputStream>();

	public SkinService(GameServer server) {
		m_arSkin.add(new Skin(server, 1, 0, "Basic", "The default vertical notes.", 0, 0, new Color(0x4080ff)));
		m_arSkin.add(new Skin(server, 3, 0, "Mint", "Free mint green notes.", 0, 0, new Color(0x30d0a0)));
		m_arSkin.add(new Skin(server, 4, 0, "Gold", "Golden notes for stamps.", 0, 5, new Color(0xffc020)));
		m_arSkin.add(new Skin(server, 5, 0, "Ruby", "Red notes.", 1000, 0, new Color(0xe02040)));
		m_arSkin.add(new Skin(server, 2, 1, "Basic", "The default horizontal notes.", 0, 0, new Color(0x4080ff)));
		m_arSkin.add(new Skin(server, 6, 1, "Lime", "Free lime notes.", 0, 0, new Color(0x90e030)));
		m_arSkin.add(new Skin(server, 7, 1, "Silver", "Silver notes for stamps.", 0, 8, new Color(0xc0c0c8)));
		m_arSkin.add(new Skin(server, 8, 1, "Violet", "Violet notes.", 2000, 0, new Color(0xa040e0)));
		server.register(eCOMM_MESSAGE.COMM_SKIN_LIST, this::SkinList);
		server.register(eCOMM_MESSAGE.COMM_SKIN_PURCHASE, this::SkinPurchase);
		server.register(eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD, this::SkinDownload);
		server.register(eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD_BIN, this::SkinDownloadBin);
		server.register(eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD_CONTINUE, this::SkinDownloadBin);
	}

	/** The skin's note sheet as PNG bytes. */
	public byte[] getImage(int nSkinIDX) {
		return findSkin(nSkinIDX).m_byImage;
	}

	// 한 색의 노트 시트
	static byte[] NoteSheet(int[] nTileSize, Color color) {
		BufferedImage image = new BufferedImage(SHEET_COLUMNS * nTileSize[0], SHEET_ROWS * nTileSize[1], BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private Skin findSkin(int nSkinIDX) {
		for (Skin skin : m_arSkin) {
			if (skin.m_nSkinIDX == nSkinIDX)
				return skin;
		}
		return null;
	}

	private void SkinList(Client client, Packet request) throws IOException {
		int nOrientation = request.getInt();
		int nPage = request.getInt();
		List<Skin> arSkin = new ArrayList<Skin>();
		for (Skin skin : m_arSkin) {
			if (skin.m_nOrientation == nOrientation)
				arSkin.add(skin);
		}
		Packet reply = Packet.reply(eCOMM_MESSAGE.COMM_SKIN_LIST);
		for (Skin skin : reply.putPage(nPage, arSkin, PAGE_SIZE)) {
			reply.putInt(skin.m_nSkinIDX).putString(skin.m_strName, KR_Network.NET_INFO_MAX_SKIN_NAME);
			reply.putText(skin.m_strDescription);
			reply.putInt(skin.m_nPrice).putInt(skin.m_nStamp);
			reply.putText(skin.m_strImageURL);
			reply.putInt(skin.m_nOrientation);
			// 무제한 사용, 나머지 속성 없음
			reply.putInt(1);
			for (int i = 1; i < PROPERTY_COUNT; i++)
				reply.putInt(0);
		}
		client.send(reply);
	}

	private synchronized void SkinPurchase(Client client, Packet request) throws IOException {
		Skin skin = findSkin(request.getInt());
		int nType = request.getInt();
		Player player = client.m_Player;
		int nResult = RESULT_REFUSED;
		int nStamp;
		synchronized (player) {
			if (skin != null) {
				if (nType == PURCHASE_TYPE_FREE && skin.m_nPrice <= 0 && skin.m_nStamp <= 0
						|| nType == PURCHASE_TYPE_PRICE && skin.m_nPrice > 0) {
					nResult = 0;
				} else if (nType == PURCHASE_TYPE_STAMP && skin.m_nStamp > 0 && player.m_nStamp >= skin.m_nStamp) {
					player.m_nStamp -= skin.m_nStamp;
					nResult = 0;
				}
			}
			nStamp = player.m_nStamp;
		}
		if (nResult == 0)
			m_mapPurchase.computeIfAbsent(player, p -> new HashSet<Integer>()).add(skin.m_nSkinIDX);
		client.send(Packet.reply(eCOMM_MESSAGE.COMM_SKIN_PURCHASE).putInt(nResult).putInt(nStamp));
	}

	private synchronized void SkinDownload(Client client, Packet request) throws IOException {
		request.getInt();									// option
		Skin skin = findSkin(request.getInt());
		if (skin == null || !m_mapPurchase.getOrDefault(client.m_Player, new HashSet<Integer>()).contains(skin.m_nSkinIDX)) {
			client.sendError(0, ERROR_NOT_PURCHASED, "This skin has not been purchased.");
			return;
		}
		m_mapDownload.put(client, new ByteArrayInputStream(skin.m_byImage));
		client.send(Packet.reply(eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD));
	}

	// 다음 조각, 다 보냈으면 완료
	private synchronized void SkinDownloadBin(Client client, Packet request) throws IOException {
		ByteArrayInputStream in = m_mapDownload.get(client);
		if (in == null)
			return;
		byte[] byPiece = in.readNBytes(DOWNLOAD_PIECE_SIZE);
		if (byPiece.length > 0) {
			client.send(Packet.reply(eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD_BIN).putInt(byPiece.length).putBytes(byPiece));
		} else {
			m_mapDownload.remove(client);
			client.send(Packet.reply(eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD_COMPLETE));
		}
	}
}
