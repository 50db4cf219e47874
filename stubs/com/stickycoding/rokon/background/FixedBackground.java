// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing.
package com.stickycoding.rokon.background;

import com.stickycoding.rokon.Texture;

public class FixedBackground {

	public FixedBackground(Texture texture) {
	}
}
