/*
 * Data object that CommSkinList fills field by field in the reply's wire order and passes, as an
 * array, to the skin store screen; bitmap is not set from the packet.
 */
package kr.co.zenrora.vo;

import android.graphics.Bitmap;

import kr.co.zenrora.util.DataSaveFile;

/**
 * Plain holder for one skin store entry; fields are public and set by the caller.
 * Free when nPrice and nStamp are both 0 or less.
 */
public class SkinItem
{
	public int nSkinIDX;
	public String strSkinName;
	public String strDescription;
	public int nPrice;
	public int nStamp;
	public String strImageURL;
	public Bitmap bitmap;
	public DataSaveFile.eORIENTATION_TYPE eOrientation;
	/** Ten properties, indexed by DataSaveFile.SKIN_PROPERTY_*. */
	public int[] nProperties = new int[10];
}
