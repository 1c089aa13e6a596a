/*
 * A room state that adds no behaviour of its own beyond StateBase.
 */
package com.robot.room.state;

import com.robot.data.Room;
import com.robot.state.StateBase;

public class RoomStartGameState extends StateBase<Room> {
}
