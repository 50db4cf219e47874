package krserver;

/**
 * A player of the stand-in game server, found by the user id of the connect request. Handlers
 * change m_nStamp while holding the Player's lock (synchronized (player) { ... }).
 */
public class Player {
	public final String m_strUserID;
	public String m_strNickName = "";
	public int m_nStamp = GameServer.START_STAMP;

	Player(String strUserID) {
		m_strUserID = strUserID;
	}
}
