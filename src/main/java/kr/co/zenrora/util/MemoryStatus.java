/*
 * Reports the free bytes on external storage or on the data partition through StatFs. The single
 * instance is created eagerly and holds no state.
 */
package kr.co.zenrora.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * 저장 공간의 남은 용량 (byte)
 */
public class MemoryStatus
{
	private static MemoryStatus _Instance = new MemoryStatus();
	
	public static MemoryStatus getInstance()
	{
		return _Instance;
	}
	
	/**
	 * -1 when no SD card is mounted, so any needed size is more than is free.
	 */
	public long getAvailableExternalMemorySize()
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return -1;
		return getAvailableSize(Environment.getExternalStorageDirectory().getPath());
	}
	
	public long getAvailableInternalMemorySize()
	{
		return getAvailableSize(Environment.getDataDirectory().getPath());
	}
	
	long getAvailableSize(String strPath)
	{
		StatFs stat = new StatFs(strPath);
		// Free blocks for apps times the block size, computed in long. For example, 1000 blocks of
		// 4096 bytes give 4,096,000.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
