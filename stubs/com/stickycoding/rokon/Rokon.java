// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing.
package com.stickycoding.rokon;

public class Rokon {

	static RokonActivity m_Activity;

	public static RokonActivity getActivity() {
		return m_Activity;
	}
}
