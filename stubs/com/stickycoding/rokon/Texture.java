// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing: an image's size and tile grid.
package com.stickycoding.rokon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import android.graphics.BitmapFactory;

public class Texture {

	int m_nWidth;
	int m_nHeight;
	final int m_nColumns;
	final int m_nRows;
	boolean m_bIsFile;

	/** an asset under the graphics path */
	public Texture(String strName) {
		this(strName, 1, 1);
	}

	/** an asset under the graphics path, a grid of columns x rows tiles */
	public Texture(String strName, int nColumns, int nRows) {
		m_nColumns = nColumns;
		m_nRows = nRows;
		try (InputStream is = Rokon.getActivity().getAssets().open(RokonActivity.m_strGraphicsPath + strName)) {
			readSize(is);
		} catch (IOException e) {
		}
	}

	/** a file at an absolute path */
	public Texture(boolean bIsFile, String strAbsolutePath) {
		this(new File(strAbsolutePath), 1, 1);
	}

	/** a downloaded skin file in the application's files folder */
	public Texture(int nSkinIdx, String strFileName, int nColumns, int nRows) {
		this(new File(Rokon.getActivity().getFilesDir(), strFileName), nColumns, nRows);
	}

	private Texture(File file, int nColumns, int nRows) {
		m_nColumns = nColumns;
		m_nRows = nRows;
		try (InputStream is = new FileInputStream(file)) {
			readSize(is);
		} catch (IOException e) {
		}
	}

	/** a texture made by Font.createTexture */
	Texture(int nWidth, int nHeight) {
		m_nColumns = 1;
		m_nRows = 1;
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		m_bIsFile = true;
	}

	/** reads only the image bounds */
	private void readSize(InputStream is) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options);
		m_bIsFile = options.outWidth > 0 && options.outHeight > 0;
		if(m_bIsFile) {
			m_nWidth = options.outWidth;
			m_nHeight = options.outHeight;
		}
	}

	public int getWidth() {
		return m_nWidth;
	}

	public int getHeight() {
		return m_nHeight;
	}

	public boolean getIsFile() {
		return m_bIsFile;
	}
}
