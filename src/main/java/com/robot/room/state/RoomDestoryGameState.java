/*
 * Entering this state dismisses the room, which destroys it and removes it from RoomManager's
 * tableMap.
 */
package com.robot.room.state;

import com.robot.Global;
import com.robot.data.Room;
import com.robot.state.StateBase;

public class RoomDestoryGameState extends StateBase<Room> {

    @Override
    public void enter(Room owner) {
        Global.roomMgr.dismissRoom(owner.roomid, true);
    }
}
