// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing.
package com.stickycoding.rokon;

public class TextureManager {

	public static void removeTextures(TextureAtlas atlas) {
		if(atlas != null)
			atlas.setUnloaded();
	}
}
