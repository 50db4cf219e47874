/*
 * Holds one music entry as public fields, such as names, stamp and price values, image address and
 * description.
 */
package kr.co.zenrora.vo;

public class MusicItem
{
	public int nMusicIDX;
	public String strMusicName;
	public String strArtist;
	public int nStamp;
	public int nPrice;
	public int nOrgPrice;
	public int nOrgStamp;
	public int nRewardStamp;
	public String strImgURL;
	public String strDesc;
	public byte byPriceType;
}
