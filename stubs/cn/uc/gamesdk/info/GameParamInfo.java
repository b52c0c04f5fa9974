// Stand-in for the UC game SDK (a sign-in and billing service, not rebuilt here): the game's ids,
// written out by toString for the SDK stand-in's log.
package cn.uc.gamesdk.info;

public class GameParamInfo
{
	private int cpId;
	private int gameId;
	private int serverId;
	
	public void setCpId(int cpId)
	{
		this.cpId = cpId;
	}
	
	public void setGameId(int gameId)
	{
		this.gameId = gameId;
	}
	
	public void setServerId(int serverId)
	{
		this.serverId = serverId;
	}
	
	public void setFeatureSwitch(FeatureSwitch featureSwitch)
	{
	}
	
	@Override
	public String toString()
	{
		return "cpId=" + cpId + " gameId=" + gameId + " serverId=" + serverId;
	}
}
