package kr.co.zenrora.vo;

import android.graphics.Bitmap;

/**
 * Holds one song's listing, score, file and purchase state; every field is public and set by the
 * caller.
 */
public class AudioInfo {
	public int			m_nAudioIDX;		//스테이지 인덱스
	public String		m_strAudioName;		//스테이지 이름
	public String		m_strArtist;		//아티스트 명
	public int			m_nPlayTime;		//플레이 타임(한 곡의 재생시간 sec)
	public String		m_strImgURL;		//이미지 주소 (얘는 UrlImage)
	
	public int			m_nHighScore;		//유저의 최고점수
	public String		m_strFileName;		//파일 이름
	public int			m_nFileSize;		//파일 크기
	public int			m_nCheckSum;
	public int			m_nPrice;			//결제 금액(0=무료)	
	public String		m_strDescription;	//설명
	
	public boolean		m_bPurchase;		//구매. 
	public boolean		m_bDownload;		//다운로드 여부.
	public boolean		m_bDeleteBTN;		
	
	public Bitmap		m_Bitmap;			
}
