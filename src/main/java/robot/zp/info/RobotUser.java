/*
 * Mutable per-robot record holding identity, connection, login and room placement state, plus the
 * TaurusClient used for that robot's traffic. It has no behaviour beyond plain getters and
 * setters. Several fields are public, so callers can read or write them directly as well as
 * through the accessors, and both paths see the same value. Nothing here synchronizes access, so
 * sharing one instance across threads depends on the callers.
 */
package robot.zp.info;

import taurus.client.TaurusClient;

public class RobotUser {
	private String connecId;
	private int userId;
	private String robotId;
	private int seat;
	public int status;
	/**
	 * Defaults to false, so a new record reads as not connected until setIsconnect or a direct
	 * write changes it.
	 */
	public boolean isconnect=false;
	public int intoRoomTime;
	public String password;
	public String gameHost;
	/**
	 * The port is kept as a String, matching setGamePort, so any numeric parsing is left to
	 * callers.
	 */
	public String gamePort;
	public String robotGroupid;
	public String robotPid;
	/**
	 * Defaults to false, so getIsLogin reports not logged in until setIsLogin(true) or a direct
	 * write.
	 */
	public boolean isLogin=false;
	private String token;
	private String loginsession;
	public int currentRoomId;
	/**
	 * Null until setClient is called, so getClient returns null before then and callers must check
	 * for it.
	 */
	public TaurusClient client = null;







	public TaurusClient getClient() {
		return client;
	}

	public void setClient(TaurusClient client) {
		this.client = client;
	}

	public int getCurrentRoomId() {
		return currentRoomId;
	}

	public void setCurrentRoomId(int currentRoomId) {
		this.currentRoomId = currentRoomId;
	}




	public String getLoginsession() {
		return loginsession;
	}

	public void setLoginsession(String loginsession) {
		this.loginsession = loginsession;
	}



	public boolean getIsLogin() {
		return isLogin;
	}
	public void setIsLogin(boolean login) {
		this.isLogin = login;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
	


	public String getGameHost() {
		return gameHost;
	}

	public void setGameHost(String gameHost) {
		this.gameHost = gameHost;
	}

	public String getGamePort() {
		return gamePort;
	}

	public void setGamePort(String gamePort) {
		this.gamePort = gamePort;
	}

	public String getRobotGroupid() {
		return robotGroupid;
	}

	public void setRobotGroupid(String robotGroupid) {
		this.robotGroupid = robotGroupid;
	}

	public String getRobotPid() {
		return robotPid;
	}

	public void setRobotPid(String robotPid) {
		this.robotPid = robotPid;
	}


	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getIntoRoomTime() {
		return intoRoomTime;
	}

	public void setIntoRoomTime(int intoRoomTime) {
		this.intoRoomTime = intoRoomTime;
	}

	public boolean getIsconnect() {
		return isconnect;
	}

	public void setIsconnect(boolean isconnect) {
		this.isconnect = isconnect;
	}

	public int getSeat() {
		return seat;
	}

	public void setSeat(int seat) {
		this.seat = seat;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}



	public String getConnecId() {
		return connecId;
	}

	public void setConnecId(String connecId) {
		this.connecId = connecId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getRobotId() {
		return robotId;
	}

	public void setRobotId(String robotId) {
		this.robotId = robotId;
	}
	

}
