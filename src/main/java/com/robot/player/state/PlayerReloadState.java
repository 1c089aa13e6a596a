/*
 * After a room is rebuilt from Redis, a player here can only ready up. Both "ready" and
 * "ready_and_xipai" go to the game controller, and other commands are ignored.
 */
package com.robot.player.state;

import com.robot.Global;
import com.robot.data.Player;
import com.robot.state.StateBase;

public class PlayerReloadState extends StateBase<Player> {

    @Override
    public void execute(Player owner, String cmd, int gid, Object param) {
        switch (cmd) {
            case "ready": {
                Global.gameCtr.ready(owner);
                break;
            }
            case "ready_and_xipai": {
                Global.gameCtr.readyAndXipai(owner);
                break;
            }
            default:
                break;
        }
    }
}
