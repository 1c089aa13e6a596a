/*
 * Shared integer codes for entrust results, room status, game end types and the HP-exhausted
 * marker; EventController compares room.endType against END_TYPE_NORMAL.
 */
package com.robot;

public interface Constant {

	int ENTRUST_CURREN_RESULT = 1;
	int ENTRUST_TWO_RESULT = 2;
	int ENTRUST_THREE_RESULT = 3;
	int ENTRUST_TOTAL_RESULT1 = 4;
	
	int ROOM_STATUS_NOBEGIN = 0;
	int ROOM_STATUS_PLAYING = 1;
	int ROOM_STATUS_DEL_FALG = 2;
	int ROOM_STATUS_DEL = 3;
	
	/** 正常结束 */
	int END_TYPE_NORMAL = 1;
	/** 委托结束 */
	int END_TYPE_ENTRUST = 2;
	/** HP耗光结束 */
	int END_TYPE_HP = 3;
	/** 解散结束 */
	int END_TYPE_DISSMISS = 4;
	
	/** HP耗光 */
	int HP_NOT_ENOUGH = -1;
}
