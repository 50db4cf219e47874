// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing.
package com.stickycoding.rokon;

public class BlendFunction {

	public BlendFunction(int nSrcFactor, int nDstFactor) {
	}
}
