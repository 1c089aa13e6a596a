/*
 * Entering marks the player ready and passes "ready" to the room's state machine with gid 0, so
 * the room's current state can check whether everyone is ready.
 */
package com.robot.player.state;

import com.robot.Global;
import com.robot.data.Player;
import com.robot.state.StateBase;

public class PlayerReadyState extends StateBase<Player> {
    @Override
    public void enter(Player owner) {
        owner.ready = true;
        owner.room.stateMachine.execute("ready", 0, null);
    }

    @Override
    public void execute(Player owner, String cmd, int gid, Object param) {
        // Once a round has been played, every command here is ignored, including leaving.
        if (owner.room.round.intValue() > 0) return;
        if (cmd.equals("exit_room")) {
            Global.gameCtr.exitRoom(owner, gid, false);
        }
    }
}
