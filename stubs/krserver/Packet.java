package krserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ndk.Network.KR_Network;

/**
 * One packet of the game's wire format (stand-in server side, see GameServer): u16 length of the
 * whole packet including the 8 header bytes, s32 message id, two zero bytes, then big-endian
 * fields. Strings are fixed-width byte fields, zero-padded, as KR_Network.SetString writes them.
 */
public class Packet {
	public final static int HEADER_SIZE = 8;
	public final static int MAX_PACKET_SIZE = 4096;

	private final ByteBuffer m_Buf;
	private final int m_nMessage;

	/** A received packet: buf holds the whole packet, the cursor is put after the header. */
	Packet(byte[] buf) {
		m_Buf = ByteBuffer.wrap(buf);
		m_Buf.getShort();
		m_nMessage = m_Buf.getInt() & KR_Network.BIT_SECTION_MESSAGE;
		m_Buf.position(HEADER_SIZE);
	}

	/** A packet to send with the raw message id nMessageID (the reply bit already in it). */
	public Packet(int nMessageID) {
		m_Buf = ByteBuffer.allocate(MAX_PACKET_SIZE);
		m_Buf.putShort((short) 0).putInt(nMessageID).put((byte) 0).put((byte) 0);
		m_nMessage = nMessageID & KR_Network.BIT_SECTION_MESSAGE;
	}

	/** The reply to a message: its id carries BIT_SECTION_SERVER as the client's requests do. */
	public static Packet reply(KR_Network.eCOMM_MESSAGE eMsg) {
		return new Packet(eMsg.ordinal() + KR_Network.BIT_SECTION_SERVER);
	}

	/** Message id without BIT_SECTION_SERVER (the eCOMM_MESSAGE ordinal for game messages). */
	public int getMessage()		{ return m_nMessage; }

	public byte getByte()		{ return m_Buf.get(); }
	public short getShort()		{ return m_Buf.getShort(); }
	public int getInt()			{ return m_Buf.getInt(); }

	/** A fixed-width string field of nLen bytes, cut at its first zero byte. */
	public String getString(int nLen) {
		byte[] byField = new byte[nLen];
		m_Buf.get(byField);
		int nEnd = 0;
		while (nEnd < nLen && byField[nEnd] != 0)
			nEnd++;
		return new String(byField, 0, nEnd, StandardCharsets.UTF_8);
	}

	public Packet putByte(int nVal)		{ m_Buf.put((byte) nVal); return this; }
	public Packet putShort(int nVal)	{ m_Buf.putShort((short) nVal); return this; }
	public Packet putInt(int nVal)		{ m_Buf.putInt(nVal); return this; }
	public Packet putBytes(byte[] byVal)	{ m_Buf.put(byVal); return this; }

	/** A fixed-width field of nLen bytes: the UTF-8 bytes of str cut to nLen, zero-padded. */
	public Packet putString(String str, int nLen) {
		byte[] byStr = str.getBytes(StandardCharsets.UTF_8);
		int nCopy = Math.min(nLen, byStr.length);
		m_Buf.put(byStr, 0, nCopy);
		m_Buf.put(new byte[nLen - nCopy]);
		return this;
	}

	/** A text of any length: int length, then its UTF-8 bytes. */
	public Packet putText(String str) {
		byte[] byStr = str.getBytes(StandardCharsets.UTF_8);
		return putInt(byStr.length).putBytes(byStr);
	}

	/** Puts the page head (page, next, count) of page nPage (from 1) of ar and returns its rows. */
	public <T> List<T> putPage(int nPage, List<T> ar, int nPageSize) {
		int nStart = Math.min(ar.size(), Math.max(0, (nPage - 1) * nPageSize));
		int nEnd = Math.min(ar.size(), nStart + nPageSize);
		putInt(nPage).putByte(nEnd < ar.size() ? 1 : 0).putInt(nEnd - nStart);
		return ar.subList(nStart, nEnd);
	}

	/** The packet as sent: exactly header + payload, with the length field filled in. */
	byte[] toBytes() {
		int nSize = m_Buf.position();
		m_Buf.putShort(0, (short) nSize);
		byte[] byPacket = new byte[nSize];
		System.arraycopy(m_Buf.array(), 0, byPacket, 0, nSize);
		return byPacket;
	}
}
