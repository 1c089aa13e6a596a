/*
 * A new room waits here until every player is ready and every seat is taken. It then closes the
 * room in Redis and moves to RoomWaitState.
 */
package com.robot.room.state;

import com.robot.Global;
import com.robot.data.Player;
import com.robot.data.Room;
import com.robot.player.state.PlayerReadyState;
import com.robot.state.StateBase;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;

public class RoomInitState extends StateBase<Room> {

    @Override
    public void execute(Room owner, String cmd, int gid, Object param) {
        switch (cmd) {
            case "ready": {
                // Players are checked by id here, while RoomEndState and RoomReloadState check by
                // seat.
                for (Map.Entry<Integer, Player> entry : owner.playerMapById.entrySet()) {
                    if (!(entry.getValue().stateMachine.curState instanceof PlayerReadyState)) return;
                }
                // Everyone ready is not enough: with maxPlayers 4 and 3 players who are ready, the
                // room stays in this state.
                if (owner.maxPlayers == owner.playerMapById.size()) {
                    // Sets the in-memory hash's "open" field to "0", then writes the whole hash
                    // back to the room key.
                    owner.redis_room_map.put("open", "0");
                    Redis.use().hmset(owner.room_key, owner.redis_room_map);
                    owner.stateMachine.changeState(Global.getState(RoomWaitState.class));
                }
                break;
            }
            default:
                break;
        }
    }

}
