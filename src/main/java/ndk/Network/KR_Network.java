/*
 * Keeps one TCP connection to the game server on port 36006 and moves binary packets between it
 * and the app's screens. Connect can show a progress dialog and opens the socket on a
 * ConnectThread. The result comes back through m_Handler: ConnectSuccess starts a RecvThread and
 * sends a COMM_CONNECT login packet, while ConnectFailed closes the socket and reports the error.
 * Outgoing packets are built in m_SendBuf, where ResetSendBuffer reserves an 8-byte header, the
 * Set methods append big-endian fields, and SendPacket fills in the header and writes the bytes.
 * RecvThread reads length-prefixed packets and posts each one to m_Handler, whose thread runs
 * ProcessPacket to read the header and pass the body to KR_NetworkMessage or an activity; when the
 * stream ends, Release notifies the current screen, closes the socket and detaches the activity.
 */
package ndk.Network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.openfeint.api.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityRank;
import kr.co.zenrora.activity.ActivitySkinStore;
import kr.co.zenrora.activity.ActivityStoreTab;

public class KR_Network {
	
	public KR_NetworkMessage 	m_NetMsg;
	
	/*
	 * 서버와의 데이터 패킷 처리 관련
	 */
	private final static int 	MAX_SEND_BUFFER					= 4096;
	private final static int 	MAX_RECV_BUFFER					= 4096;
	/**
	 * Write cursor into m_SendBuf. ResetSendBuffer sets it to 8, each Set method advances it by
	 * the bytes it wrote, and ad_Send uses its final value as the packet length.
	 */
	private int 				m_nSendSize;
	/**
	 * Read cursor into m_RecvBuf. ProcessPacket sets it to 0 for each packet, and each Get method
	 * advances it, apart from GetStream.
	 */
	private int					m_nProcSize;
	private byte		 		m_SendBuf[];
	private byte		 		m_RecvBuf[];
	
	/**
	 * The top bit of the message number marks a packet sent by this client, and
	 * BIT_SECTION_MESSAGE clears the top two bits so incoming numbers can be compared with enum
	 * ordinals.
	 */
	public final static int 	BIT_SECTION_SERVER				= (0x40000000);
	public final static int 	BIT_SECTION_MESSAGE				= (0x3FFFFFFF);
	
	/* 제어패킷 */
	public final static int 	COMM_BP_RESERVED_PING			= 32768;
	/**
	 * These are compared with the masked message number in ProcessPacket. Only ping (ignored) and
	 * error have branches there, so a disconnect code reaches no handler.
	 */
	public final static int 	COMM_BP_RESERVED_DISCONNECT		= 32769;
	public final static int 	COMM_BP_RESERVED_ERROR			= 32770;
	
	// 네트워크 이벤트 관련
	public final static int  	NETWORK_EVENT_CONNECT       	= 0;	/* 네트워크 연결 요청이 성공했을때 */
	/**
	 * These are Message.what codes. ConnectThread and RecvThread send them to m_Handler, and the
	 * switch in the constructor runs the matching method on the handler's thread.
	 */
	public final static int		NETWORK_EVENT_PACKET	        = 1;	/* 네트워크 패킷을 수신하였을 때 */
	public final static int		NETWORK_EVENT_DISCONNECT      	= 2;	/* 네트워크가 사라졌을때 */
    public final static int		NETWORK_EVENT_CONNECT_ERROR	    = 3;	/* 네트워크 연결 요청이 실패했을때 */
	
	// CheckSum 진행 여부
	private boolean m_bCheckSum;
	
	// ErrorStep
	private boolean m_bErrorType = false;

	/* 네트워크 사용 관련 */
	final public static char 	m_cAddrType 					= '\0';
	/**
	 * Used by both ConnectThread and ad_Connect together with ActivityMain.KR_SERVER_IP.
	 */
	final public static int 	m_nPort		 					= 36006;
	
	public static final byte	NET_INFO_MAX_AUDIO_NAME			= 64;
	public static final byte	NET_INFO_MAX_MUSIC_NAME			= 64;
	public static final byte	NET_INFO_MAX_ARTIST				= 64;
	public static final byte	NET_INFO_MAX_REQUEST_MUSIC_LIST	= 8;
	public static final byte	NET_INFO_MAX_SEARCH_WORD_LENGTH	= 30;
	public static final byte	NET_INFO_MAX_SKIN_NAME			= 64;
	
	public static final int		MAX_NICKNAME_LENGTH				= 50;
	
	public enum eADDR_TYPE 
	{ 
		eAT_IP, 
		eAT_DNS 
	};
	
	/**
	 * The ordinal of each entry is the message number on the wire, in both directions. Inserting
	 * or reordering entries shifts every later number, so COMM_CONNECT is 0 and
	 * COMM_MUSIC_INFORMATION is 5 only while this order holds.
	 */
	public enum eCOMM_MESSAGE 
	{ 		
		COMM_CONNECT					,
		COMM_NICKNAME_CREATE			,
		COMM_CHECK_MUSIC_CONFIRM		,	// 음원 판매 여부 confirm
		COMM_NOTICE						,	// 공지사항
		COMM_MUSIC_LIST					,	// 음원 리스트 가져오기
		COMM_MUSIC_INFORMATION			,	// 음원 상세정보
		COMM_MUSIC_PURCHASE				,	// 음원 구매
		COMM_AUDIO_DOWNLOAD				,	// 구매한 곡
		COMM_AUDIO_DOWNLOAD_BIN			,	// 구매한 곡(data)
		COMM_AUDIO_DOWNLOAD_CONTINUE	,	// 추가 waveData 요청
		COMM_AUDIO_DOWNLOAD_COMPLETE	,	// 구매한 곡 확인
		COMM_AUDIO_PURCHASE				,	// 빌려주기/선물하기
		COMM_RANK_AUDIO_LIST			,	// 랭킹 리스트
		COMM_RANK_AUDIO					,	// 곡에 대한 랭킹 가져오기
		COMM_RANK_REGISTRY				,	// 랭킹 등록
		COMM_SAVE_CHALLENGE				,	// 도전곡 기록 저장
		COMM_AUTO_SYNC					,	// 보유 곡 Sync 맞추기
		COMM_APPLICATION_UPDATE			,	// 업데이트 되었는지 확인
		COMM_SKIN_LIST					,	// 스킨 리스트 가져오기
		COMM_SKIN_PURCHASE				,	// 스킨 구매
		COMM_SKIN_DOWNLOAD				,	// 스킨 다운로드
		COMM_SKIN_DOWNLOAD_BIN			,	// 스킨 다운로드(data)
		COMM_SKIN_DOWNLOAD_CONTINUE		,	// 추가 bmp 요청
		COMM_SKIN_DOWNLOAD_COMPLETE		,	// 구매한 bmp 확인
		
		COMM_AUDIO_FILE_CHECKSUM		,   // 음원 파일 체크섬 받기
		COMM_RANK_REGISTRY_DETAIL		,	// 랭킹 등록 상세
		
		COMM_MUSIC_PRESENT				,	// 선물하기
		COMM_MUSIC_PRESENT_COMPLETE		,	// 선물 완료
		
		COMM_MAX
	};
	
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs this object. All callbacks from the worker threads run there.
	 */
	private  Handler 	m_Handler;
	private RecvThread 	m_RecvThread;
	private ConnectThread	 		m_ConnectThread;
	
	/**
	 * Assigned by ConnectThread on its own thread and read or cleared on the handler thread by
	 * ad_Send and Close. Once it is null, sends write nothing.
	 */
	Socket 				m_Sock; 
	/**
	 * This is the byte stream RecvThread reads from. ad_Recv uses m_SocketReader instead, which
	 * only ad_Connect creates.
	 */
	DataInputStream  	m_SocketDataReader;
	BufferedReader 	 	m_SocketReader;
	
	private Activity 	m_Activity;
	/**
	 * This is the progress dialog from Connect. COMM_CONNECT, ConnectFailed and Destroy each
	 * dismiss it and then set it to null, so it is dismissed at most once.
	 */
	private Dialog		m_Dlg;
	

	public boolean getStatusCheckSum()	{ return m_bCheckSum; }
	/*
	 * 생성자
	 */
	
	public KR_Network(Activity act, boolean bCheckSum) {
		super();
		
		// In checksum mode Connect shows no progress dialog, and a failed connection shows a short
		// Toast instead of a dialog that closes the activity.
		m_bCheckSum 			= bCheckSum;
		// 사이즈 초기화
		m_nSendSize				= 0;
		m_nProcSize				= 0;
		// Send/Recv 버퍼 생성
		m_SendBuf 		= new byte[MAX_SEND_BUFFER];
		m_RecvBuf 		= new byte[MAX_RECV_BUFFER];
	
		// 액티비티 설정
		m_Activity 		= act;	
		// 서버로부터받은 메시지 처리
		m_NetMsg 		= new KR_NetworkMessage();
	
		// Routes worker-thread events to this object. Packets go to ProcessPacket, a dropped
		// stream goes to Release, and the connect result goes to ConnectSuccess or ConnectFailed.
		m_Handler = new Handler(){
   	    
			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
				case NETWORK_EVENT_CONNECT:
					ConnectSuccess();
					break;
				case NETWORK_EVENT_PACKET:
					ProcessPacket((byte[])msg.obj);
					break;
				case NETWORK_EVENT_DISCONNECT:
					Release();	
					break;
                case NETWORK_EVENT_CONNECT_ERROR:
					ConnectFailed();
                    break;
				default :
					break;
				}
			}
    	};
	}
	
	public Activity getCurrentActivity() { 
		return m_Activity;
	}
	
	/*
	 * 네트워크 인스턴스의 설정을 초기화 하는 함수
	 */
	public void Release(){
		
		// 현재 화면에 연결 종료를 알린다.
		switch (ActivityMain.getActivity().getPlayerPosition()) {
		// The screen is chosen from ActivityMain's player position, and the cast assumes the
		// current activity is that screen's class. In any other position, no screen is told about
		// the disconnect.
		case ePLAYERPOS_STORE:
			if (getCurrentActivity() != null) {
				((ActivityStoreTab) getCurrentActivity()).PostMessage(ActivityStoreTab.eEV_SERVER_DISCONNECT, 0, 0, null);
			}
			break;
		case ePLAYERPOS_RANK:
			if (getCurrentActivity() != null) {
				((ActivityRank) getCurrentActivity()).PostMessage(ActivityRank.eEV_RANK_SERVER_DISCONNECT, 0, 0, null);
			}
			break;
		case ePLAYERPOS_SKIN_STORE:
			if (getCurrentActivity() != null) {
				((ActivitySkinStore) getCurrentActivity()).PostMessage(ActivitySkinStore.eEV_SERVER_DISCONNECT, 0, 0, null);
			}
			break;
		default:
			break;
		}
		
		// The connection is gone, so its socket is closed as well.
		Close();
		
		// m_Activity is assigned only in the constructor. After this line, ProcessPacket ignores
		// packets and Connect returns false for this instance.
		m_Activity = null;
		
	}
	
	/*
	 * 네트워크 연결 함수
	 */
	public boolean Connect(){
		// Only starts the attempt and returns true. The real result arrives later as a CONNECT or
		// CONNECT_ERROR event.
		if(m_Activity == null)
			return false;
		
		// 연결 하기전에 송신 버퍼의 크기를 재설정한다.
		m_SendBuf = new byte[MAX_SEND_BUFFER];
	
		// 연결 중이라는 프로그래스 다이얼로그
		String strTitle = m_Activity.getResources().getString(R.string.netcon_title);
		String strMsg = m_Activity.getResources().getString(R.string.netcon_msg);
	
		// The dialog can be cancelled, and cancelling runs ConnectFailed, which closes any socket
		// the thread has opened so far.
		if (m_Activity != null && false == m_bCheckSum) {
			m_Dlg = ProgressDialog.show(m_Activity, strTitle, strMsg, true, true, new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					ConnectFailed();
				}
			});
		}
		
		// Socket creation blocks, so it runs on a daemon thread, which does not keep the process
		// alive.
		m_ConnectThread = new ConnectThread();
		m_ConnectThread.setDaemon(true);
        m_ConnectThread.start();
		
		return true;
	}
	
	/**
	 * Opens m_Sock and the data stream on its own thread. It posts exactly one event, success or
	 * error, depending on whether both steps finished without an exception.
	 */
	class ConnectThread extends Thread
	{
		public void run()  {
			boolean bConnect = false;
				
			try { 
				m_Sock = new Socket(ActivityMain.KR_SERVER_IP, m_nPort); 
				m_SocketDataReader =  new DataInputStream (m_Sock.getInputStream()); 
				bConnect = true;
			}
			catch(UnknownHostException uhe) { 
				uhe.printStackTrace();
				bConnect = false;
			}
			catch(IOException ioe) { 
				ioe.printStackTrace(); 
				bConnect = false;
			}
			
			if(bConnect)
			{
				Message 	msg 	= Message.obtain(m_Handler, NETWORK_EVENT_CONNECT);
				m_Handler.sendMessage(msg);
			}
			else
			{
				Message 	msg 	= Message.obtain(m_Handler, NETWORK_EVENT_CONNECT_ERROR);
				m_Handler.sendMessage(msg);
			}
		}
	}

	 /** 서버와 연결된 소켓을 닫는다 */
	public void Close() {      
		// 소켓 연결이 되었을 경우 소켓을 종료한다.
		if (m_Sock != null) {
			// Each shutdown and close failure is only logged, so close is still attempted after a
			// failed shutdown, and m_Sock is cleared in every case.
			try { 
				m_Sock.shutdownInput();
				m_Sock.shutdownOutput();
			}
			catch(IOException ie) { ie.printStackTrace(); }
			try { m_Sock.close(); }
			catch(IOException ie) { ie.printStackTrace(); }
			m_Sock = null;
		}	
    }
	
	/**
	 * Must be called before the first Set call of each packet. Bytes 0 to 7 stay free for ad_Send
	 * to fill in.
	 */
	public void ResetSendBuffer () {
		m_nSendSize = 8; // 헤더 8byte: 패킷 길이(2) + 메시지(4) + 예약(2)
	}
	/**
	 * Each Set method writes at the cursor with no size check. A packet that grows past 4096
	 * bytes, header included, throws ArrayIndexOutOfBoundsException.
	 */
	public void SetByte (byte byVal) {
		m_SendBuf[m_nSendSize++] = (byte) (byVal & 0xff);
	}
	/**
	 * Keeps only the low 8 bits of the char, so a value of 300 is sent as 44.
	 */
	public void SetUByte (char cVal) {
		m_SendBuf[m_nSendSize++] = (byte) (cVal & 0xff);
	}
	/**
	 * The high byte goes first (big-endian), so 0x1234 is written as 12 34.
	 */
	public void SetShort (short shVal) {
		m_SendBuf[m_nSendSize++] = (byte) (shVal >> 8 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (shVal & 0xff);
	}
	public void SetUShort (char cVal) {
		m_SendBuf[m_nSendSize++] = (byte) (cVal >> 8 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (cVal & 0xff);
	}
	public void SetInt (int nVal) {
		m_SendBuf[m_nSendSize++] = (byte) (nVal >> 24 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (nVal >> 16 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (nVal >> 8 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (nVal & 0xff);
	}
	/**
	 * Takes a long so that unsigned 32-bit values up to 0xFFFFFFFF fit. Any bits above 32 are
	 * dropped.
	 */
	public void SetUInt (long lVal) {
		m_SendBuf[m_nSendSize++] = (byte) (lVal >> 24 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (lVal >> 16 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (lVal >> 8 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (lVal & 0xff);
	}
	/**
	 * Writes all eight bytes, most significant first.
	 */
	public void SetLong (long lVal) {
		m_SendBuf[m_nSendSize++] = (byte) (lVal >> 56 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (lVal >> 48 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (lVal >> 40 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (lVal >> 32 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (lVal >> 24 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (lVal >> 16 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (lVal >> 8 & 0xff);
		m_SendBuf[m_nSendSize++] = (byte) (lVal & 0xff);
	}
	
	/**
	 * This writes a fixed-width field that always advances the cursor by nLen. The field is
	 * zero-filled first, so "v1.0.5" in a 20-byte field becomes 6 bytes followed by 14 zero bytes,
	 * and longer encoded text is cut to nLen bytes.
	 */
	public void SetString (String str, int nLen) {
		// The text is encoded with the platform's default charset, while GetString always decodes
		// UTF-8.
		byte byStr[] = str.getBytes();
		int nCopyLen = nLen;
		if (nLen > byStr.length) {
			nCopyLen = byStr.length;
		}
		for (int i=0; i < nLen; i++)
			m_SendBuf[m_nSendSize+i] = 0;
		System.arraycopy(byStr, 0, m_SendBuf, m_nSendSize, nCopyLen );
		m_nSendSize += nLen;
	}
	
	/** 송신 버퍼의 데이터를 eMsg 메시지로 전송 */
    public boolean SendPacket(eCOMM_MESSAGE eMsg) {
		return ad_Send(eMsg);
    }
    
    // 읽기 전용 버퍼 처리
    public byte GetByte () {
    	byte byVal;
    	byVal = m_RecvBuf[m_nProcSize];
    	m_nProcSize++;
    	return byVal;
    }
    /**
     * Reads the same two bytes as GetShort but without sign. FF FE gives 65534 here and -2 from
     * GetShort.
     */
    public char GetChar () {
    	char cVal;
    	cVal = (char) (m_RecvBuf[m_nProcSize] << 8 & 0xff00 | m_RecvBuf[m_nProcSize+1] & 0xff);
    	m_nProcSize += 2;
    	return cVal;
    }
    public short GetShort () {
    	short shVal;
    	shVal = (short) (m_RecvBuf[m_nProcSize] << 8 & 0xff00 | m_RecvBuf[m_nProcSize+1] & 0xff);
    	m_nProcSize += 2;
    	return shVal;
    }
    /**
     * Each byte is masked after shifting because Java bytes are signed. Without the mask, a byte
     * like 0x80 would sign-extend and overwrite the higher bytes.
     */
    public int GetInt () {
    	int nVal;
    	nVal = m_RecvBuf[m_nProcSize] << 24 & 0xff000000 | m_RecvBuf[m_nProcSize + 1] << 16 & 0xff0000 | m_RecvBuf[m_nProcSize + 2] << 8 & 0xff00 | m_RecvBuf[m_nProcSize + 3] & 0xff;
    	m_nProcSize += 4;
    	return nVal;
    }
    /**
     * Each byte is widened to long with 0xffL before shifting, so shifts of 32 and more keep their
     * bits.
     */
    public long GetLong () {
    	long lVal;
    	lVal = (m_RecvBuf[m_nProcSize] & 0xffL) << 56 | (m_RecvBuf[m_nProcSize+1] & 0xffL) << 48 | (m_RecvBuf[m_nProcSize+2] & 0xffL) << 40 | (m_RecvBuf[m_nProcSize+3] & 0xffL) << 32;
    	lVal |= (m_RecvBuf[m_nProcSize+4] & 0xffL) << 24 | (m_RecvBuf[m_nProcSize+5] & 0xffL) << 16 | (m_RecvBuf[m_nProcSize+6] & 0xffL) << 8 | m_RecvBuf[m_nProcSize+7] & 0xffL;
    	m_nProcSize += 8;
    	return lVal;
    }
    /**
     * Unlike the integer readers, this reverses the four bytes before the big-endian ByteBuffer
     * read, so the float is taken as little-endian. The wire bytes 00 00 80 3F give 1.0f.
     */
    public float GetFloat () {
		byte byBuf[] = new byte[4];
		ByteBuffer Buf;
		float fVal;
		byBuf[3] = m_RecvBuf[m_nProcSize];
		byBuf[2] = m_RecvBuf[m_nProcSize+1];
		byBuf[1] = m_RecvBuf[m_nProcSize+2];
		byBuf[0] = m_RecvBuf[m_nProcSize+3];
		Buf = ByteBuffer.wrap(byBuf);
		fVal = Buf.getFloat();
    	m_nProcSize += 4;
    	return fVal;
    } 
    
    /**
     * Copies only when the length fits both pBuf and the receive buffer; otherwise it does
     * nothing. In both cases m_nProcSize is left unchanged.
     */
    public void GetStream(byte[] pBuf, int nReadSize) {
    	if ( nReadSize >= 0 && nReadSize <= pBuf.length
    			&& MAX_RECV_BUFFER >= m_nProcSize + nReadSize
    			&& m_RecvBuf.length >= m_nProcSize + nReadSize ) 
    		System.arraycopy(m_RecvBuf, m_nProcSize, pBuf, 0, nReadSize);
    }
    /**
     * Decodes nReadSize bytes as UTF-8 and trims them, so zero padding from a fixed-width field is
     * removed. An out-of-range request returns "" without moving the cursor, and a decoding
     * failure returns "" but still moves it.
     */
    public String GetString (int nReadSize) {
    	String strReturn;
    	if (nReadSize < 0 || m_nProcSize < 0 || m_nProcSize + nReadSize > m_RecvBuf.length) {
    		return "";
    	}
    	try{
    		strReturn = new String(m_RecvBuf, m_nProcSize, nReadSize, "UTF-8").trim();
    	}catch (Exception e) {
    		strReturn = new String("");
    	}
    	
    	m_nProcSize += nReadSize;
    	return strReturn;
    }
    
    /**
     * Runs on the handler thread for each packet from RecvThread, and ignores packets once the
     * activity has been detached.
     */
    public void ProcessPacket(byte[] byPacket) {
    	
    	if(m_Activity == null)
    		return;
    	    		
    	// 수신된 패킷을 m_RecvBuf로 사용한다.
    	m_RecvBuf = byPacket;
    	m_nProcSize = 0;
    	    	
		// short nPacketSize 일단 사용하지 않을것이다.
		GetShort();
		// The header is a 2-byte size, a 4-byte message and 2 reserved bytes. Only the message is
		// kept, then masked so that, for example, 0x40000005 becomes 5 (COMM_MUSIC_INFORMATION).
		// Ping needs nothing more, and other messages have their bodies read from byte 8 on.
		int 	nPacketMsg	= GetInt();
		GetByte();
		GetByte();
		
		/* 서버 구분 비트를 제거한다 */
		nPacketMsg &= BIT_SECTION_MESSAGE;
		
    	// 제어 패킷
		/* Ping은 처리하지 않는다 */
		if (COMM_BP_RESERVED_PING == nPacketMsg) {

		}
		/* 서버 에러 메시지를 다이얼로그로 표시(연결 종료 요청이면 확인 시 소켓을 닫는다) */
		else if (COMM_BP_RESERVED_ERROR == nPacketMsg) {			
			// The error body is a type byte, a 2-byte code, a 2-byte text length and that many
			// bytes of text. The flag is reset first so that an earlier error's type does not
			// carry over.
			m_bErrorType = false;
			
			byte 	byErrorType 		= GetByte();
			short 	nErrorCode			= GetShort();
			short 	nStringLength 		= GetShort();
			String 	strErrorMessage 		= GetString(nStringLength);
			String 	strErrorTitle		= m_Activity.getResources().getString(R.string.neterror_title);
			String 	strBtnOK			= m_Activity.getResources().getString(R.string.btn_close);
			
			// A positive type makes the OK button close the socket. The flag is a field because
			// the click listener reads it later, after this method has returned.
			if(byErrorType > 0)		m_bErrorType = true;
			
			// Error code 130 also posts an update event. The cast assumes the store tab is the
			// current activity when the server sends that code.
			if(getCurrentActivity() != null) {
				new AlertDialog.Builder(getCurrentActivity())
							.setTitle(strErrorTitle)
							.setMessage(strErrorMessage)
							.setNegativeButton(strBtnOK, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														if( m_bErrorType ) 	Close();
													}										
							}).setCancelable(false)
							.show();
				
				// 마켓 최신버전 넘겨서 업데이트 하라하기
				if( 130 == nErrorCode ) { 
					((ActivityStoreTab)getCurrentActivity()).PostMessage(ActivityStoreTab.eEV_APPLICATION_UPDATE, nErrorCode, 0, null);
				}
			}			
		}
    	// 일반 패킷 
    	else{
    		
				// The login reply is the first point at which the progress dialog from Connect is
				// closed, so the dialog stays up until the server answers.
				if( nPacketMsg == eCOMM_MESSAGE.COMM_CONNECT.ordinal() ) {
					if (m_Dlg != null) {
						m_Dlg.hide();
						m_Dlg.dismiss();
						
						m_Dlg = null;
					}
						m_NetMsg.CommConnect( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_NICKNAME_CREATE.ordinal() ) {
						m_NetMsg.CommNickNameCreate( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_CHECK_MUSIC_CONFIRM.ordinal() ) {
						m_NetMsg.CommCheckMusicConfirm( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_NOTICE.ordinal() ) {
						m_NetMsg.CommNotice( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_MUSIC_LIST.ordinal() ) {
						m_NetMsg.CommMusicList( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_MUSIC_INFORMATION.ordinal() ) {
						m_NetMsg.CommMusicInformation( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_MUSIC_PURCHASE.ordinal() ) {
						m_NetMsg.CommMusicPurchase( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD.ordinal() ) {
						m_NetMsg.CommAudioDownload( this );
				}
				else if(nPacketMsg == eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD_BIN.ordinal()) {
						m_NetMsg.CommAudioDownloadBin( this );
				}
				else if(nPacketMsg == eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD_CONTINUE.ordinal()) {
						m_NetMsg.CommAudioDownloadContinue( this );
				} 				
				else if(nPacketMsg == eCOMM_MESSAGE.COMM_AUDIO_DOWNLOAD_COMPLETE.ordinal()) {
						m_NetMsg.CommAudioDownloadComplete( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_RANK_AUDIO_LIST.ordinal() ) {
						// Rank replies are not decoded here. ActivityRank only gets the event, and
						// the packet stays in m_RecvBuf for its handler to read.
						if (getCurrentActivity() != null)
						{
							((ActivityRank)getCurrentActivity()).PostMessage(ActivityRank.eEV_RANK_AUDIO_LIST, 0, 0, null);
						}
				}
				else if(nPacketMsg == eCOMM_MESSAGE.COMM_RANK_AUDIO.ordinal() ) {
						if (getCurrentActivity() != null)
						{
							((ActivityRank)getCurrentActivity()).PostMessage(ActivityRank.eEV_RANK_AUDIO, 0, 0, null);
						}
				}
				
				else if(nPacketMsg == eCOMM_MESSAGE.COMM_SAVE_CHALLENGE.ordinal()) {
						m_NetMsg.CommSaveChallenge( this );
				}					
				else if(nPacketMsg == eCOMM_MESSAGE.COMM_AUTO_SYNC.ordinal()) {
						m_NetMsg.CommAutoSync( this );
				}
				else if(nPacketMsg == eCOMM_MESSAGE.COMM_APPLICATION_UPDATE.ordinal()) {
						m_NetMsg.CommApplicationUpdate( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_SKIN_LIST.ordinal() ) {
						m_NetMsg.CommSkinList( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_SKIN_PURCHASE.ordinal() ) {
						m_NetMsg.CommSkinPurchase( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD.ordinal() ) {
						m_NetMsg.CommSkinDownload( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD_BIN.ordinal() ) {
						m_NetMsg.CommSkinDownloadBin( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD_CONTINUE.ordinal() ) {
						m_NetMsg.CommSkinDownloadContinue( this );
				}
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD_COMPLETE.ordinal() ) {
						m_NetMsg.CommSkinDownloadComplete( this );
				}
				else if(nPacketMsg == eCOMM_MESSAGE.COMM_AUDIO_FILE_CHECKSUM.ordinal()) {
						m_NetMsg.CommAudioFileCheckSum( this );
				}				
				// 선물 관련 처리
				else if(nPacketMsg == eCOMM_MESSAGE.COMM_MUSIC_PRESENT.ordinal()) {
						m_NetMsg.CommMusicPresent( this );
				}				
				else if( nPacketMsg == eCOMM_MESSAGE.COMM_MUSIC_PRESENT_COMPLETE.ordinal() ) {
						m_NetMsg.CommMusicPresentComplete( this );
				}
    		}
    }
   
	void ConnectSuccess() {
		// Only the first successful connect creates the receive thread, because m_RecvThread is
		// never cleared.
		if(m_Sock != null)
		{
			if(m_RecvThread == null)
			{
				m_RecvThread = new RecvThread();
				m_RecvThread.setDaemon(true);
				m_RecvThread.start();
			}
			
				// 버퍼 크기 초기화
				ResetSendBuffer();
				
				/* CPacketInfo */
				SetInt(ActivityMain.KRAZY_RAIN_GAME_INDEX);	
				SetByte((byte)12);			// 버전
				SetByte(ActivityMain.KR_PLATFORM_ID);			// Client OS

				// The login body is the game index int, the version byte 12 and the platform byte,
				// then fixed-width zero-padded strings and finally an int 0. The server reads
				// these by position, so the order and widths must not change.
				SetString(ActivityMain.KR_USERID, ActivityMain.MAX_USERID_LENGTH);			// User ID
				
				SetString(ActivityMain.KR_VERSION_APPLICATION, ActivityMain.MAX_VERSION_LENGTH);		// App Version				
				SetString(ActivityMain.KR_VERSION_NETWORK, ActivityMain.MAX_VERSION_LENGTH);		// App CheckSum Version		
				
				SetString(ActivityMain.KR_APPLICATION_ID, ActivityMain.MAX_APPLICATIONID_LENGTH);			// App ID				
				SetString(android.os.Build.MODEL, ActivityMain.MAX_HANDSET_LENGTH);	// Model Name				
				SetString(ActivityMain.KR_MY_PHONENUMBER, MAX_NICKNAME_LENGTH);	// Phone Number				
				SetInt(0);					// Sync Time
				
				// 패킷 전송
				SendPacket(eCOMM_MESSAGE.COMM_CONNECT);
		}
	}
	
	/**
	 * This is reached both from a CONNECT_ERROR event and from cancelling the progress dialog, and
	 * Close ignores a socket that was never opened.
	 */
	void ConnectFailed(){
		Close(); 
	
		if (m_Dlg != null) {
			m_Dlg.hide();
			m_Dlg.dismiss();
			m_Dlg = null;
		}

		if(m_bCheckSum){
			if(m_Activity != null){
				Toast.makeText(m_Activity, m_Activity.getResources().getString(R.string.audio_checksum_failed), Toast.LENGTH_SHORT).show();			
			}			
		}else{
			if(m_Activity != null){ 
				new AlertDialog.Builder(m_Activity)
					.setTitle(m_Activity.getResources().getString(R.string.neterror_title))
					.setMessage(m_Activity.getResources().getString(R.string.errnetconnect))
					.setNegativeButton(m_Activity.getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Closing the button ends the activity that started the connection.
							m_Activity.finish();
						}
					}).setCancelable(false).show();				
			}			
		}
		
	}
			
	
	protected Dialog onCreateDialog(int id) {
        return null;
    }
	
	/*
	 * 서버에 소켓을 연결하고 문자 스트림 리더를 만든다.
	 * @return : 연결에 성공하면 true 실패하면 false
	 */
	boolean ad_Connect() {
		// This is a separate connect path that runs on the caller's thread and sets up a character
		// reader for ad_Recv instead of the data stream.
		boolean bRet = false;
		try {
			m_Sock = new Socket(ActivityMain.KR_SERVER_IP, m_nPort);
			m_SocketReader = new BufferedReader(new InputStreamReader(m_Sock.getInputStream()));
			bRet = true;
		}
		catch(UnknownHostException uhe) {
			uhe.printStackTrace();
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
		return bRet;
	}
	
   /*
    * 버퍼에 들어있는 byte형식의 데이터를 Socket을 통해 전송한다.
    * @param eMsg : 전송할 네트워크 메시지
    * @return : sock을 통한 byte전송을 성공 하면 true 실패하면 false
    */
	boolean ad_Send( eCOMM_MESSAGE eMsg) {
		boolean bRet = false;
		// COMM_CONNECT (ordinal 0) is sent as 0x40000000, which is the bytes 40 00 00 00.
		int nPacketMsg = eMsg.ordinal() + BIT_SECTION_SERVER;
		short shPacketLen;
		try {
			// The length includes the 8-byte header, so a login packet holding only a 4-byte int
			// would be 12 bytes, written as 00 0C.
			shPacketLen = (short) m_nSendSize;
			// 8byte 헤더를 송신버퍼에 복사한다
			m_SendBuf[0] = (byte) (shPacketLen >> 8 & 0xff);
			m_SendBuf[1] = (byte) (shPacketLen & 0xff);
			m_SendBuf[2] = (byte) (nPacketMsg >> 24 & 0xff);
			m_SendBuf[3] = (byte) (nPacketMsg >> 16 & 0xff);
			m_SendBuf[4] = (byte) (nPacketMsg >> 8 & 0xff);
			m_SendBuf[5] = (byte) (nPacketMsg & 0xff);
			m_SendBuf[6] = 0;
			m_SendBuf[7] = 0;
			// 패킷 전송
			if (m_Sock!=null) {
				// Writes the header plus the body that the Set methods built. With no socket,
				// nothing is sent and the method returns false.
				m_Sock.getOutputStream().write(m_SendBuf, 0, shPacketLen);
				bRet = true;
			}
		} catch (IOException ie) {	
		}
		return bRet;
	}


    /**
	 * 소켓을 통한 정보를 받음
	 *  
	 */
	boolean ad_Recv(byte[] byRecv) {
		boolean bRet = false;
		char cBuf[] = new char[2048];

		try {
			int nReadCount;
			// Packet Header Read
			nReadCount = m_SocketReader.read(cBuf, 0, 2);
			if (nReadCount <= 0) {
				bRet = false;
			}
			else {
				System.arraycopy(cBuf, 0, byRecv, 0, 2);
				short shPacketSize = (short) (byRecv[0] << 8 & 0xff00 | byRecv[1] & 0xff);
				// Rejects a length below the size of the 2-byte length field, or one larger than
				// either buffer, before reading the rest of the packet.
				if (shPacketSize < 2 || shPacketSize - 2 > cBuf.length || shPacketSize > byRecv.length) {
					return false;
				}
				// 나머지 Packet Data Read
				nReadCount = m_SocketReader.read(cBuf, 0, shPacketSize-2);
				if (nReadCount <= 0) {
					bRet = false;
				}
				else {
					System.arraycopy(cBuf, 0, byRecv, 2, shPacketSize-2);
				}
			}
		} catch (IOException ie) { }
		
		return bRet;
	}
    
	/**
	 * 수신데이터 처리를 담당할 스레드이다. 수신된 패킷은
	 * Handler를 통해 이벤트로 전달되고, 연결이 끊기면 종료 이벤트를 보낸다.
	 * 
	 */
	class RecvThread extends Thread {
		/**
		 * The number of receive buffers used in rotation. A packet's array is reused only after 19
		 * more packets have arrived, which gives the handler time to process it.
		 */
		final static int m_nMaxProcPacket = 20;
		
		public void run()  {
			int nProcStep = 0;
			byte byRecvBuf[][] = new byte[m_nMaxProcPacket][MAX_RECV_BUFFER];
			byte    byPacket[];  
			boolean bRet = true;

			try { 
				while(bRet) { 
					int nRecv=0; 
					short nRecvTotal=0;
					byPacket = byRecvBuf[nProcStep];
					short shPacketSize = 2; //short only packet len size
					// read may return fewer bytes than asked for, so the loop keeps going until
					// all requested bytes have arrived. A result of zero or less means the stream
					// ended.
					while(shPacketSize > 0) {
						nRecv = m_SocketDataReader.read(byPacket, nRecvTotal, shPacketSize);
						if(nRecv <= 0) {  
							bRet = false;
							break;
						}
						nRecvTotal += nRecv;
						shPacketSize -= nRecv;
					}

					if( !bRet ) break;
					
					// 패킷 타입과 데이터를 읽어들임(패킷앞에 2byte 사이즈를 뺀 나머지 사이즈) 
					shPacketSize = (short) ((byPacket[0] << 8 & 0xff00 | byPacket[1] & 0xff)-2);
					
					// Stops receiving rather than reading past the end of the 4096-byte slot.
					if (shPacketSize > 0 && nRecvTotal + shPacketSize > byPacket.length) {
						bRet = false;
						break;
					}
						
					while(shPacketSize > 0) { 
						nRecv = m_SocketDataReader.read(byPacket, nRecvTotal, shPacketSize);
						if(nRecv <= 0) {  
							bRet = false;
							break;
						}
						nRecvTotal += nRecv;
						shPacketSize -= nRecv;
					}
					if( !bRet ) break;
						
	                // The array itself is posted and not a copy, which is why the next read moves
	                // on to another slot.
	                Message 	msg 	= Message.obtain(m_Handler, NETWORK_EVENT_PACKET, byPacket);
					m_Handler.sendMessage(msg);
					
					if( m_nMaxProcPacket <= ++nProcStep ) nProcStep = 0;
				}
			}
			catch(IOException is) { }

		    // Sent after the stream ends, after a read error, or after an oversized length, and
		    // the handler then runs Release.
		    Message 	msg 	= Message.obtain(m_Handler, NETWORK_EVENT_DISCONNECT);
			m_Handler.sendMessage(msg);
		}
	}

	/**
	 * 생성될때 셋팅해 놓은 인스턴스 멤버변수를 초기화 한다.
	 * 
	 */
	public void Destroy() {			     
		// 다이얼로그가 살아 있다면 닫거나 삭제한다.
		if (m_Dlg != null) {
			// Detaches the dialog and the activity but leaves the socket for Close or Release to
			// shut.
			m_Dlg.hide();
			m_Dlg.dismiss();
			
			m_Dlg = null;
		}
		
		m_Activity = null;
	}	    
}
