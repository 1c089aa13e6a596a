/*
 * A full room waits here for "start_game". It then clears every player and moves to
 * RoomStartGameState. Any other command is ignored.
 */
package com.robot.room.state;

import com.robot.Global;
import com.robot.data.Player;
import com.robot.data.Room;
import com.robot.state.StateBase;

import java.util.Map;

public class RoomWaitState extends StateBase<Room> {

    @Override
    public void execute(Room owner, String cmd, int gid, Object param) {
        switch (cmd) {
            case "start_game": {
                for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()) {
                    Player player = entry.getValue();
                    // Players are cleared before the state change, so the new game starts from a
                    // reset state for each player.
                    player.clear(); //清除状态
                }
                owner.stateMachine.changeState(Global.getState(RoomStartGameState.class));
                break;
            }
            default:
                break;
        }
    }

}
