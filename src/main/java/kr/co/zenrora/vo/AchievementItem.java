/*
 * Holds one achievement entry as public fields, including whether it is unlocked.
 */
package kr.co.zenrora.vo;

public class AchievementItem {
	public int		m_nIDX;
	public String	m_strText;
	public String	m_strDescription;
	public int		m_nType;
	public int		m_nSubValue;
	public int		m_nValue;
	public boolean	m_bUnlock;
}
