package krserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ndk.Network.KR_Network;
import ndk.Network.KR_Network.eCOMM_MESSAGE;

/**
 * Stand-in for the game's server (not the real one): a small server on 127.0.0.1 speaking
 * KR_Network's framing, a thread per connection, all state in memory, images over HTTP.
 * Start from the repository root (the store reads the app's assets from there), after a compile:
 *   java -cp target/classes krserver.GameServer   (ports 36006 and 36080)
 *
 * API for the services (RankService, StoreService, SkinService; each is built with the server in
 * the constructor and registers its handlers from its own constructor):
 * - register(eCOMM_MESSAGE, Handler): handler of a client message; runs on the connection's thread.
 *   Messages without a handler are ignored.
 * - Packet: request.getByte/getShort/getInt/getString(nLen) read the request's fields in order;
 *   Packet.reply(eMsg).putByte/putShort/putInt/putString(str, nLen)/putBytes build a reply
 *   (header as KR_Network's, id = ordinal + BIT_SECTION_SERVER, at most 4096 bytes in all).
 * - Client: send(Packet); sendError(nType, nCode, strMessage) sends the error packet KR_Network
 *   shows in a dialog; m_Player is the connection's player (set by COMM_CONNECT).
 * - Player: m_strUserID, m_strNickName ("" = none yet), m_nStamp (change it under the Player's
 *   lock). getPlayer(strUserID) finds or makes one, findNickName(strNickName) finds one or null.
 * - putImage(strPath, png): serves the bytes at http://127.0.0.1:<httpPort><strPath> and returns
 *   that URL.
 * COMM_CONNECT reply: nickname[50], return code byte (0), extension length int, extension. A
 * connect of version 12 (KR_Network) gets the extension: the stamp balance (int). Version 10
 * (DataSaveFile's score upload) gets none, since it reads its next reply right after the length.
 * COMM_NICKNAME_CREATE: nickname[50] -> nickname[50], or the error packet if another player has it.
 */
public class GameServer {
	public interface Handler {
		void handle(Client client, Packet request) throws IOException;
	}

	public final static int HTTP_PORT = 36080;
	/** Stamp balance of a new player. */
	public final static int START_STAMP = 10;
	/** The connect request's version byte from which the reply carries the extension. */
	final static byte CONNECT_VERSION_EXTENSION = 12;
	final static int ERROR_NICKNAME_USED = 101;

	public final RankService m_Rank;
	public final StoreService m_Store;
	public final SkinService m_Skin;

	private final int m_nPort;
	private final int m_nHttpPort;
	private final Handler[] m_Handler = new Handler[eCOMM_MESSAGE.COMM_MAX.ordinal()];
	private final Map<String, Player> m_mapPlayer = new HashMap<String, Player>();
	private final Map<String, byte[]> m_mapImage = new HashMap<String, byte[]>();
	private final List<Client> m_arClient = new ArrayList<Client>();
	private ServerSocket m_ServerSock;
	private HttpServer m_HttpServer;

	public GameServer(int nPort, int nHttpPort) {
		m_nPort = nPort;
		m_nHttpPort = nHttpPort;
		register(eCOMM_MESSAGE.COMM_CONNECT, this::Connect);
		register(eCOMM_MESSAGE.COMM_NICKNAME_CREATE, this::NickNameCreate);
		m_Rank = new RankService(this);
		m_Store = new StoreService(this);
		m_Skin = new SkinService(this);
	}

	public static void main(String[] args) throws IOException {
		new GameServer(KR_Network.m_nPort, HTTP_PORT).start();
		System.out.println("Game server stand-in on 127.0.0.1:" + KR_Network.m_nPort + ", images on port " + HTTP_PORT);
	}

	public void register(eCOMM_MESSAGE eMsg, Handler handler) {
		m_Handler[eMsg.ordinal()] = handler;
	}

	public void start() throws IOException {
		InetAddress addr = InetAddress.getByName("127.0.0.1");
		m_ServerSock = new ServerSocket(m_nPort, 50, addr);
		try {
			m_HttpServer = HttpServer.create(new InetSocketAddress(addr, m_nHttpPort), 0);
		} catch (IOException e) {
			m_ServerSock.close();
			throw e;
		}
		m_HttpServer.createContext("/", this::ServeImage);
		m_HttpServer.start();
		Thread accept = new Thread(this::Accept, "GameServer");
		accept.start();
	}

	public void stop() {
		try { m_ServerSock.close(); } catch (IOException e) { }
		m_HttpServer.stop(0);
		synchronized (m_arClient) {
			for (Client client : m_arClient)
				client.close();
		}
	}

	public synchronized Player getPlayer(String strUserID) {
		Player player = m_mapPlayer.get(strUserID);
		if (player == null) {
			player = new Player(strUserID);
			m_mapPlayer.put(strUserID, player);
		}
		return player;
	}

	public synchronized Player findNickName(String strNickName) {
		for (Player player : m_mapPlayer.values()) {
			if (player.m_strNickName.equals(strNickName))
				return player;
		}
		return null;
	}

	public String putImage(String strPath, byte[] png) {
		synchronized (m_mapImage) {
			m_mapImage.put(strPath, png);
		}
		return "http://127.0.0.1:" + m_nHttpPort + strPath;
	}

	void dispatch(Client client, Packet request) throws IOException {
		int nMessage = request.getMessage();
		if (nMessage < m_Handler.length && m_Handler[nMessage] != null)
			m_Handler[nMessage].handle(client, request);
	}

	void remove(Client client) {
		synchronized (m_arClient) {
			m_arClient.remove(client);
		}
	}

	private void Accept() {
		try {
			while (true) {
				Socket sock = m_ServerSock.accept();
				Client client = new Client(this, sock);
				synchronized (m_arClient) {
					m_arClient.add(client);
				}
				client.start();
			}
		} catch (IOException e) {
			// stop() closed the socket.
		}
	}

	private void ServeImage(HttpExchange exchange) throws IOException {
		byte[] png;
		synchronized (m_mapImage) {
			png = m_mapImage.get(exchange.getRequestURI().getPath());
		}
		if (png == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			OutputStream out = exchange.getResponseBody();
			out.write(png);
			out.close();
		}
		exchange.close();
	}

	// 접속: 유저 아이디(offset 14)로 플레이어를 찾는다.
	private void Connect(Client client, Packet request) throws IOException {
		request.getInt();									// game index
		client.m_byVersion = request.getByte();
		request.getByte();									// platform
		client.m_Player = getPlayer(request.getString(KR_Network.MAX_NICKNAME_LENGTH));

		Packet reply = Packet.reply(eCOMM_MESSAGE.COMM_CONNECT);
		reply.putString(client.m_Player.m_strNickName, KR_Network.MAX_NICKNAME_LENGTH);
		reply.putByte(0);
		if (client.m_byVersion >= CONNECT_VERSION_EXTENSION) {
			synchronized (client.m_Player) {
				reply.putInt(4).putInt(client.m_Player.m_nStamp);
			}
		} else {
			reply.putInt(0);
		}
		client.send(reply);
	}

	private void NickNameCreate(Client client, Packet request) throws IOException {
		String strNickName = request.getString(KR_Network.MAX_NICKNAME_LENGTH);
		synchronized (this) {
			Player owner = findNickName(strNickName);
			if (owner != null && owner != client.m_Player) {
				client.sendError(0, ERROR_NICKNAME_USED, "The nickname \"" + strNickName + "\" is already in use.");
				return;
			}
			client.m_Player.m_strNickName = strNickName;
		}
		client.send(Packet.reply(eCOMM_MESSAGE.COMM_NICKNAME_CREATE).putString(strNickName, KR_Network.MAX_NICKNAME_LENGTH));
	}
}
