// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing: only bookkeeping.
package com.stickycoding.rokon;

public class TextureAtlas {

	public TextureAtlas() {
	}

	public TextureAtlas(int nTextureCount) {
	}

	public TextureAtlas(int nTextureCount, int nWidth, int nHeight) {
	}

	public void insert(Texture texture) {
	}

	public void complete() {
	}

	public void setUnloaded() {
	}
}
