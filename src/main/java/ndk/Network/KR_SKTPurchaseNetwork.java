/*
 * Builds one outgoing packet in a fixed 4096 byte buffer, without a socket. Callers reset the
 * buffer with InitSendBuf, append fields with the Set methods, then call MakePacket, which writes
 * the header in front and returns a copy to send.
 */
package ndk.Network;

import java.util.Arrays;

/**
 * 소켓 없이 패킷만 만드는 송신 버퍼: 호출한 쪽이 MakePacket의 결과를 직접 보낸다.
 * The layout is KR_Network's: an 8 byte header (length including the header, message id, two
 * zero bytes), then the big-endian fields.
 */
public class KR_SKTPurchaseNetwork {
	private final static int 	MAX_SEND_BUFFER		= 4096;
	private final static int 	HEADER_SIZE			= 8;
	private byte				m_SendBuf[]			= new byte[MAX_SEND_BUFFER];
	/**
	 * Write cursor; it starts past the 8 header bytes so appended fields never overwrite the
	 * header.
	 */
	private int					m_nSendSize			= HEADER_SIZE;

	public KR_SKTPurchaseNetwork() {
		super();
	}

	public void InitSendBuf() {
		m_nSendSize = HEADER_SIZE;
	}

	public void SetByte(byte byVal) {
		m_SendBuf[m_nSendSize++] = byVal;
	}

	public void SetInt(int nVal) {
		// Big-endian: 0x01020304 is stored as 01 02 03 04.
		m_SendBuf[m_nSendSize++] = (byte) (nVal >> 24 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (nVal >> 16 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (nVal >> 8 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (nVal & 0xff);
	}

	/** nLen 바이트 고정 필드: 0으로 채우고 str의 바이트를 최대 nLen까지 복사한다. */
	public void SetString(String str, int nLen) {
		// getBytes() uses the platform default charset, so nLen counts bytes, not characters.
		byte[] byStr = str.getBytes();
		// Zeroing first pads short strings, e.g. "ab" in a 10 byte field gives a, b and eight zero
		// bytes; a longer string is cut at nLen.
		for (int i = 0; i < nLen; i++)
			m_SendBuf[m_nSendSize + i] = 0;
		System.arraycopy(byStr, 0, m_SendBuf, m_nSendSize, Math.min(nLen, byStr.length));
		m_nSendSize += nLen;
	}

	/**
	 * nPacketMsg already carries KR_Network.BIT_SECTION_SERVER. Returns a new array of exactly
	 * header + payload, which the callers write whole.
	 */
	public byte[] MakePacket(int nPacketMsg) {
		// 헤더를 버퍼 앞 8바이트에 쓴다.
		int nSize = m_nSendSize;
		// The cursor is moved to 0 so the Set methods write the header, then restored afterwards.
		m_nSendSize = 0;
		// The length takes two bytes, high byte first, and counts the header: a 12 byte payload
		// gives nSize 20, written as 0x00 0x14.
		SetByte((byte) (nSize >> 8 & 0xff));
		SetByte((byte) (nSize & 0xff));
		SetInt(nPacketMsg);
		SetByte((byte) 0);
		SetByte((byte) 0);
		m_nSendSize = nSize;
		// copyOf returns exactly nSize bytes, so nothing past the payload is sent.
		return Arrays.copyOf(m_SendBuf, nSize);
	}
}
