/*
 * Decodes each server reply from KR_Network's receive buffer into game objects and posts them as
 * events to the screen that asked for them. Every Get call advances the shared read cursor, so
 * fields must be read in exactly the wire order; reading one field too few or too many shifts
 * every field after it. The connect and nickname replies check the activity's type before posting,
 * while the store and download replies cast it directly. The skin download is driven from here:
 * each received piece at once requests the next, until the server sends the complete message.
 */
package ndk.Network;

import android.app.Activity;

import kr.co.zenrora.activity.ActivityMain;
import kr.co.zenrora.activity.ActivityRank;
import kr.co.zenrora.activity.ActivitySkinStore;
import kr.co.zenrora.activity.ActivityStoreTab;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.vo.AudioInfo;
import kr.co.zenrora.vo.MusicItem;
import kr.co.zenrora.vo.MusicPresent;
import kr.co.zenrora.vo.SkinItem;

/**
 * 서버로부터 받은 메시지 처리. KR_Network.ProcessPacket calls each CommXxx on the UI thread with
 * the read cursor just after the 8 byte header, and the method hands the reply to the current
 * screen (chosen by the player position, as KR_Network.Release does).
 */
public class KR_NetworkMessage {
	
	public KR_NetworkMessage() {
		super();
	}
	
	/**
	 * Reply: nickname[50] ("" = none), return code byte, extension length int, then the extension.
	 * The extension holds the stamp balance (int); replies to DataSaveFile's connect carry none.
	 */
	void CommConnect(KR_Network net) {
		// Read even when the nickname is not used, so the cursor moves past the fixed nickname
		// field to the return code.
		String 	strNickName 	= net.GetString(KR_Network.MAX_NICKNAME_LENGTH);
		net.GetByte();										// return code
		int 	nExtLength 		= net.GetInt();
		int 	nStamp 			= 0;
		// The balance is read only when the extension is at least 4 bytes; with nExtLength 0,
		// nStamp stays 0 and nothing more is read.
		if (nExtLength >= 4)
			nStamp = net.GetInt();
		
		Activity act = net.getCurrentActivity();
		// The target is chosen by player position, and the instanceof check then drops the reply
		// when the current activity is not the screen for that position; the rank screen gets the
		// nickname, the stores get the stamp balance.
		switch (ActivityMain.getActivity().getPlayerPosition()) {
		case ePLAYERPOS_RANK:
			if (act instanceof ActivityRank) {
				((ActivityRank) act).PostMessage(ActivityRank.eEV_RANK_CONNECT, 0, 0, strNickName);
			}
			break;
		case ePLAYERPOS_SKIN_STORE:
			if (act instanceof ActivitySkinStore) {
				((ActivitySkinStore) act).PostMessage(ActivitySkinStore.eEV_SERVER_CONNECT, nStamp, 0, null);
			}
			break;
		case ePLAYERPOS_STORE:
			if (act instanceof ActivityStoreTab) {
				((ActivityStoreTab) act).PostMessage(ActivityStoreTab.eEV_SERVER_CONNECT, nStamp, 0, null);
			}
			break;
		default:
			break;
		}
	}
	
	/** Reply: the new nickname[50]. A nickname in use is refused with the error packet instead. */
	void CommNickNameCreate(KR_Network net) {
		String strNickName = net.GetString(KR_Network.MAX_NICKNAME_LENGTH);
		
		// The rank screen is the only receiver; on any other screen the nickname is read and
		// dropped.
		if (net.getCurrentActivity() instanceof ActivityRank) {
			((ActivityRank) net.getCurrentActivity()).PostMessage(ActivityRank.eEV_RANK_NICKNAME_CREATE_COMPLETE, 0, 0, strNickName);
		}
	}
	
	// CommCheckMusicConfirm, CommNotice, CommSaveChallenge, CommAutoSync, CommApplicationUpdate and
	// CommAudioFileCheckSum: no code of the game sends these requests.
	void CommCheckMusicConfirm(KR_Network net) {
	}
	
	void CommNotice(KR_Network net) {
	}
	
	/**
	 * Reply: int page, byte next (1 = another page follows), int count (at most
	 * NET_INFO_MAX_REQUEST_MUSIC_LIST), count x { int musicIDX, name[64], artist[64], int stamp,
	 * int price, int reward stamp, int urlLen, url, int descLen, desc }. Only the music store
	 * sends the music requests, so its network's activity is it.
	 */
	void CommMusicList(KR_Network net) {
		int 		nPage 		= net.GetInt();
		// nNext goes to the screen as arg2 and the page as arg1, so the screen can tell whether to
		// request another page.
		int 		nNext 		= net.GetByte();
		MusicItem[] arMusic 	= new MusicItem[net.GetInt()];
		for (int i = 0; i < arMusic.length; i++) {
			MusicItem mi = new MusicItem();
			mi.nMusicIDX = net.GetInt();
			mi.strMusicName = net.GetString(KR_Network.NET_INFO_MAX_MUSIC_NAME);
			mi.strArtist = net.GetString(KR_Network.NET_INFO_MAX_ARTIST);
			mi.nStamp = net.GetInt();
			mi.nPrice = net.GetInt();
			mi.nRewardStamp = net.GetInt();
			// Length-prefixed field: the argument GetInt() is evaluated first, then GetString
			// reads that many bytes, e.g. a length of 20 reads a 20 byte URL.
			mi.strImgURL = net.GetString(net.GetInt());
			mi.strDesc = net.GetString(net.GetInt());
			arMusic[i] = mi;
		}
		((ActivityStoreTab) net.getCurrentActivity()).PostMessage(ActivityStoreTab.eEV_MUSIC_LIST, nPage, nNext, arMusic);
	}
	
	/**
	 * Reply: the item's songs: int count, count x { int audioIDX, name[64], artist[64],
	 * file name[64], int playTime (s), int fileSize, int price, int urlLen, url, int descLen, desc }.
	 */
	void CommMusicInformation(KR_Network net) {
		// The count sizes the array directly, so a count of 0 posts an empty array, unlike
		// CommSkinList, which posts null.
		AudioInfo[] arAudio = new AudioInfo[net.GetInt()];
		for (int i = 0; i < arAudio.length; i++) {
			AudioInfo ai = new AudioInfo();
			ai.m_nAudioIDX = net.GetInt();
			ai.m_strAudioName = net.GetString(KR_Network.NET_INFO_MAX_AUDIO_NAME);
			ai.m_strArtist = net.GetString(KR_Network.NET_INFO_MAX_ARTIST);
			// The file name uses the same field width as the audio name.
			ai.m_strFileName = net.GetString(KR_Network.NET_INFO_MAX_AUDIO_NAME);
			ai.m_nPlayTime = net.GetInt();
			ai.m_nFileSize = net.GetInt();
			ai.m_nPrice = net.GetInt();
			ai.m_strImgURL = net.GetString(net.GetInt());
			ai.m_strDescription = net.GetString(net.GetInt());
			arAudio[i] = ai;
		}
		((ActivityStoreTab) net.getCurrentActivity()).PostMessage(ActivityStoreTab.eEV_MUSIC_INFORMATION, 0, 0, arAudio);
	}
	
	/** Reply: int result (0 = bought, 1 = not enough stamps, 2 = not for sale), int stamp balance. */
	void CommMusicPurchase(KR_Network net) {
		// The result must be read into a local first, because the GetInt inside the PostMessage
		// call reads the next int; inlining both would still work only if Java's left-to-right
		// order is kept, and swapping them swaps result and balance.
		int nResult = net.GetInt();
		((ActivityStoreTab) net.getCurrentActivity()).PostMessage(ActivityStoreTab.eEV_MUSIC_PURCHASE, nResult, net.GetInt(), null);
	}
	
	/** Reply: int result (0 = the song's files follow, else the player has not bought it), int total size of the files. */
	void CommAudioDownload(KR_Network net) {
		// Same two-int order as the purchase reply; the total size reaches the screen as arg2.
		int nResult = net.GetInt();
		((ActivityStoreTab) net.getCurrentActivity()).PostMessage(ActivityStoreTab.eEV_AUDIO_DOWNLOAD, nResult, net.GetInt(), null);
	}
	
	/** Reply: the start of a file: file name[64], int size, size bytes. */
	void CommAudioDownloadBin(KR_Network net) {
		// The file-name event is posted before the first piece, so the screen receives them in
		// that order; the rest of the packet has the continue layout and is parsed by
		// CommAudioDownloadContinue.
		ActivityStoreTab act = (ActivityStoreTab) net.getCurrentActivity();
		act.PostMessage(ActivityStoreTab.eEV_AUDIO_DOWNLOAD_FILE, 0, 0, net.GetString(KR_Network.NET_INFO_MAX_AUDIO_NAME));
		CommAudioDownloadContinue(net);
	}
	
	/** Reply: the next piece of the same file: int size, size bytes. */
	void CommAudioDownloadContinue(KR_Network net) {
		// Each piece gets its own array sized by the packet's length field, so the posted bytes
		// are exactly that piece, e.g. a size of 1024 posts a 1024 byte array.
		byte[] byPiece = new byte[net.GetInt()];
		net.GetStream(byPiece, byPiece.length);
		((ActivityStoreTab) net.getCurrentActivity()).PostMessage(ActivityStoreTab.eEV_AUDIO_DOWNLOAD_BIN, 0, 0, byPiece);
	}
	
	/** Reply: empty, after the song's last file. */
	void CommAudioDownloadComplete(KR_Network net) {
		((ActivityStoreTab) net.getCurrentActivity()).PostMessage(ActivityStoreTab.eEV_AUDIO_DOWNLOAD_COMPLETE, 0, 0, null);
	}
	
	void CommSaveChallenge(KR_Network net) {
	}
	
	void CommAutoSync(KR_Network net) {
	}
	
	void CommApplicationUpdate(KR_Network net) {
	}
	
	/**
	 * Reply: int page, byte next (1 = another page follows), int count, count x { int skinIDX,
	 * name[64], int descLen, desc, int price, int stamp, int urlLen, url, int orientation,
	 * 10 x int property }. Only the skin store sends the request, so its network's activity is it.
	 */
	void CommSkinList(KR_Network net) {
		int 		nPage 		= net.GetInt();
		int 		nNext 		= net.GetByte();
		int 		nCount 		= net.GetInt();
		// arSkin stays null when the count is 0 or less, so an empty page reaches the screen as
		// null rather than an empty array.
		SkinItem[] 	arSkin 		= null;
		if (nCount > 0) {
			arSkin = new SkinItem[nCount];
			for (int i = 0; i < nCount; i++) {
				SkinItem si = new SkinItem();
				si.nSkinIDX = net.GetInt();
				si.strSkinName = net.GetString(KR_Network.NET_INFO_MAX_SKIN_NAME);
				si.strDescription = net.GetString(net.GetInt());
				si.nPrice = net.GetInt();
				si.nStamp = net.GetInt();
				si.strImageURL = net.GetString(net.GetInt());
				// The orientation int is used as the enum's ordinal: 0 maps to the first
				// eORIENTATION_TYPE constant.
				si.eOrientation = DataSaveFile.eORIENTATION_TYPE.values()[net.GetInt()];
				// Exactly nProperties.length (10) ints are read, one per property field of the
				// reply.
				for (int q = 0; q < si.nProperties.length; q++)
					si.nProperties[q] = net.GetInt();
				arSkin[i] = si;
			}
		}
		((ActivitySkinStore) net.getCurrentActivity()).PostMessage(ActivitySkinStore.eEV_SKIN_LIST, nPage, nNext, arSkin);
	}
	
	/** Reply: int result (0 = bought), int stamp balance. */
	void CommSkinPurchase(KR_Network net) {
		// As with the music purchase, the result is read before the balance that PostMessage
		// reads.
		int nResult = net.GetInt();
		((ActivitySkinStore) net.getCurrentActivity()).PostMessage(ActivitySkinStore.eEV_SKIN_PURCHASE, nResult, net.GetInt(), null);
	}
	
	/** Reply: empty. The screen then opens its file and asks for the first piece. */
	void CommSkinDownload(KR_Network net) {
		((ActivitySkinStore) net.getCurrentActivity()).PostMessage(ActivitySkinStore.eEV_SKIN_DOWNLOAD, 0, 0, null);
	}
	
	/** Reply: int size, size bytes of the skin image; then the next piece is asked for. */
	void CommSkinDownloadBin(KR_Network net) {
		byte[] byPiece = new byte[net.GetInt()];
		net.GetStream(byPiece, byPiece.length);
		((ActivitySkinStore) net.getCurrentActivity()).PostMessage(ActivitySkinStore.eEV_SKIN_DOWNLOAD_BIN, 0, 0, byPiece);
		// The next piece is requested right after this one is posted, so the download goes one
		// piece per round trip until the server answers with the complete message instead of
		// another piece.
		net.ResetSendBuffer();
		net.SendPacket(KR_Network.eCOMM_MESSAGE.COMM_SKIN_DOWNLOAD_CONTINUE);
	}
	
	// COMM_SKIN_DOWNLOAD_CONTINUE is the request for the next piece; the server never sends it.
	void CommSkinDownloadContinue(KR_Network net) {
	}
	
	/** Reply: empty, after the last piece. */
	void CommSkinDownloadComplete(KR_Network net) {
		((ActivitySkinStore) net.getCurrentActivity()).PostMessage(ActivitySkinStore.eEV_SKIN_DOWNLOAD_COMPLETE, 0, 0, null);
	}
	
	void CommAudioFileCheckSum(KR_Network net) {
	}
	
	/**
	 * Reply: int result (1 = the receiver can get it), receiver nickname[50], int purchase type
	 * (0 = stamps, 1 = price), int sales number, int text type, int errLen, error message.
	 */
	void CommMusicPresent(KR_Network net) {
		MusicPresent mp = new MusicPresent();
		mp.nResult = net.GetInt();
		mp.strDestUser = net.GetString(KR_Network.MAX_NICKNAME_LENGTH);
		mp.nPurchaseType = net.GetInt();
		mp.nIDX_Sales = net.GetInt();
		mp.nTextType = net.GetInt();
		// The error message is length-prefixed like the URLs, with the int length read first.
		mp.strErrorMsg = net.GetString(net.GetInt());
		((ActivityStoreTab) net.getCurrentActivity()).PostMessage(ActivityStoreTab.eEV_MUSIC_PRESENT, 0, 0, mp);
	}
	
	/** Reply: int result (0 = sent, 1 = not enough stamps), int stamp balance. */
	void CommMusicPresentComplete(KR_Network net) {
		int nResult = net.GetInt();
		((ActivityStoreTab) net.getCurrentActivity()).PostMessage(ActivityStoreTab.eEV_MUSIC_PRESENT_COMPLETE, nResult, net.GetInt(), null);
	}
}
