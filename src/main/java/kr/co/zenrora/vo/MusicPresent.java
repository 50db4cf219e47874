package kr.co.zenrora.vo;

/**
 * Holds the outcome of a gift send; fields are public and set by the caller.
 */
public class MusicPresent {
	
	public int nResult;		// 전송 성공 여부 ( 1 = 성공, 0 = 실패 )
	public String strDestUser;	// 수신자
	public int nPurchaseType;	// 구매 종류( 0 = 스탬프 구매, 1 = 플러스 코인 구매)
	public int nIDX_Sales;	// 판매 일련번호
	public String strErrorMsg;	// 에러 시 에러 메세지
	public int nTextType; 	// 0 = 플레이카드 선물, 1 = 스탬프 선물, 2 = Closed Case 플러스 코인 선물
}
