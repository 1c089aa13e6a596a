/*
 * Shared constants: message code strings, the game server address, a default password, pid and
 * group id, and an HTTP server port and path.
 */
package robot.zp;

public class Config {
	public static final String JOIN_ROOM_FPF = "1002";
	public static final String GAME_READY_FPF = "1003";
	public static final String WEB_GROUP_JOIN_ROOM = "225";
	public static final String WEB_GROUP_ACTIVE_RECONNECT = "226";
	/**
	 * Host and port can be overridden with the game.host and game.port system properties.
	 */
	public static final String GAME_SERVER_HOST = System.getProperty("game.host", "203.0.113.10"); // 游戏服务器地址
	public static final String GAME_SERVER_PORT = System.getProperty("game.port", "28017"); // 游戏服务器端口
	public static final String DEFAULT_PASSWORD = "<PASSWORD>";
	public static final String DEFAULT_PID = "17";
	public static final String DEFAULT_GROUP_ID = "383709";
	public static final int HTTP_SERVER_PORT = 9917;
	public static final String HTTP_PATH_JOIN_ROOM = "/robot/joinRoom";

}
