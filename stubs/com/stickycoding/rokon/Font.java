// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing: text textures sized by a Paint.
package com.stickycoding.rokon;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class Font {

	public Paint paint = new Paint();

	public Font(Typeface typeface) {
		paint.setTypeface(typeface);
	}

	public void setFontSize(float fSize) {
		paint.setTextSize(fSize);
	}

	/** a texture the size of the text's bounds */
	public Texture createTexture(String strText) {
		Rect rcBounds = new Rect();
		paint.getTextBounds(strText, 0, strText.length(), rcBounds);
		return new Texture(rcBounds.width(), rcBounds.height());
	}
}
