/*
 * Handles a player waiting in a room before the first round: ready commands go to the game
 * controller, and leaving is allowed only while the round is 0.
 */
package com.robot.player.state;

import com.robot.Global;
import com.robot.data.Player;
import com.robot.state.StateBase;

public class PlayerInitState extends StateBase<Player> {

    @Override
    public void enter(Player owner) {
        // The kick timer runs only before the first round and only when kickTime is positive; it
        // is scaled by 1000, so kickTime 30 gives 30000.
        if (owner.room.round.intValue() == 0 && owner.room.kickTime > 0) {
            owner.startActionTimer(owner.room.kickTime * 1000);
        }
    }

    @Override
    public void exit(Player owner) {
        owner.stopActionTimer();
    }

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
            case "exit_room": {
                if (owner.room.round.intValue() > 0) return; //进入游戏就不执行
                Global.gameCtr.exitRoom(owner, gid, false);
                break;
            }
            // The timer's expiry leaves the room with the flag true, while a player's own
            // "exit_room" passes false.
            case "timer_auto": { //倒计时结束，自动退出房间
                if (owner.room.round.intValue() > 0) return; //进入游戏就不执行
                Global.gameCtr.exitRoom(owner, gid, true);
                break;
            }
            default:
                break;
        }
    }
}
