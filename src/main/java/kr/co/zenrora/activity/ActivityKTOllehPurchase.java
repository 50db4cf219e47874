package kr.co.zenrora.activity;

/**
 * KT 올레 결제 화면 : LG 유플러스 결제 화면과 같은 일을 한다 (같은 extras Name/Price/MusicIDX, 같은 결과).
 */
public class ActivityKTOllehPurchase extends ActivityLGUPlusParchase
{
}
