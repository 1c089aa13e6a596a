/*
 * Integer codes for a robot's state with respect to entering a room.
 */
package taurus.util;

public class ROBOTEventType {
	/*
	 * 事件类型
	 */
	public static final int ROBOT_UNUSE = 0;
	public static final int ROBOT_INTOROOM_READY= 1;//机器人准备进入房间
	public static final int ROBOT_INTOROOM_WORKING = 2;//机器人打牌进入房间
}
