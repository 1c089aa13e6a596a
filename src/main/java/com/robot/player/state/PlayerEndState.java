/*
 * Handles a player between rounds. Entering clears the player and starts the action timer.
 * "ready", a timer expiry or entrusting all count as readying up, and a player may ask for one
 * shuffle.
 */
package com.robot.player.state;

import com.robot.Global;
import com.robot.data.Player;
import com.robot.state.StateBase;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

public class PlayerEndState extends StateBase<Player> {

    @Override
    public void enter(Player owner) {
        owner.clear();
        owner.startActionTimer();  //开启倒计时
    }

    @Override
    public void exit(Player owner) {
        owner.stopActionTimer();
    }

    @Override
    public void execute(Player owner, String cmd, int gid, Object param) {
        switch (cmd) {
            case "ready":
            case "timer_auto":
            case "entrust": //托管
                // These three commands share one path, so an idle player whose timer runs out is
                // readied the same way as one who clicks ready.
                Global.gameCtr.ready(owner);
                break;
            case "ready_and_xipai":
                Global.gameCtr.readyAndXipai(owner);
                break;
            case "xi_pai":
                //每一名玩家只能洗牌1次
                if (!owner.xi_pai) {
                    owner.xi_pai = true;
                    ITObject param1 = new TObject();
                    param1.putInt("result", 0);
                    owner.sendEvent("20837", param1);
                    //保存洗牌玩家到redis
                    owner.room.redisUpdateXiPaiPlayer(owner);
                } else {
                    ITObject param1 = new TObject();
                    param1.putInt("result", 1);
                    owner.sendEvent("20837", param1);
                }
                break;
        }
    }
}
