/*
 * A spectator has its flag set while in this state. It may leave the room at any time, because
 * unlike PlayerReadyState there is no round check here.
 */
package com.robot.player.state;

import com.robot.Global;
import com.robot.data.Player;
import com.robot.state.StateBase;

public class PlayerSpectatorState extends StateBase<Player> {
    @Override
    public void enter(Player owner) {
        owner.spectator = true;
    }

    @Override
    public void exit(Player owner) {
        owner.spectator = false;
    }

    @Override
    public void execute(Player owner, String cmd, int gid, Object param) {
        switch (cmd) {
            case "exit_room": {
                Global.gameCtr.exitRoom(owner, gid, false);
                break;
            }
        }
    }
}
