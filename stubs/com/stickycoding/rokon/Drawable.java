// Stand-in for the Rokon 2D engine (com.stickycoding.rokon), without drawing.
package com.stickycoding.rokon;

public class Drawable {

	String m_strName;

	public void setName(String strName) {
		m_strName = strName;
	}

	public String getName() {
		return m_strName;
	}
}
