package krserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import ndk.Network.KR_Network;

/**
 * One connection to the stand-in game server (see GameServer), served by its own thread.
 */
public class Client extends Thread {
	/** The connection's player, set by its connect request (null before it). */
	public Player m_Player;
	/** The version byte of the connect request: 12 from KR_Network, 10 from the score upload. */
	public byte m_byVersion;

	private final GameServer m_Server;
	private final Socket m_Sock;

	Client(GameServer server, Socket sock) {
		m_Server = server;
		m_Sock = sock;
		setDaemon(true);
	}

	public synchronized void send(Packet packet) throws IOException {
		OutputStream out = m_Sock.getOutputStream();
		out.write(packet.toBytes());
		out.flush();
	}

	/**
	 * The error packet KR_Network shows in a dialog: nType > 0 makes the dialog's button close the
	 * connection. Code 130 means "application outdated" to the music store; use other codes.
	 */
	public void sendError(int nType, int nCode, String strMessage) throws IOException {
		byte[] byMessage = strMessage.getBytes("UTF-8");
		send(new Packet(KR_Network.COMM_BP_RESERVED_ERROR).putByte(nType).putShort(nCode)
				.putShort(byMessage.length).putBytes(byMessage));
	}

	void close() {
		try { m_Sock.close(); } catch (IOException e) { }
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(m_Sock.getInputStream());
			while (true) {
				int nSize = in.readUnsignedShort();
				byte[] byPacket = new byte[Math.max(nSize, Packet.HEADER_SIZE)];
				in.readFully(byPacket, 2, byPacket.length - 2);
				m_Server.dispatch(this, new Packet(byPacket));
			}
		} catch (IOException e) {
			// 연결 종료
		} finally {
			close();
			m_Server.remove(this);
		}
	}
}
