// Stand-in for the UC game SDK (not the real SDK): the game's parameters given to initSdk.
package cn.uc.gamesdk.open;

public class GameParamInfo {
	private int cpId;
	private int gameId;
	private int serverId;
	private UCOrientation orientation;

	public void setCpId(int cpId) {
		this.cpId = cpId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setOrientation(UCOrientation orientation) {
		this.orientation = orientation;
	}

	@Override
	public String toString() {
		return "cpId=" + cpId + " gameId=" + gameId + " serverId=" + serverId + " orientation=" + orientation;
	}
}
