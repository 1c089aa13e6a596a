/*
 * Ends a round. It saves the scores, then moves every seated player into PlayerEndState. On
 * "ready" it starts the next game once no seated player is in any state other than ready or popup.
 */
package com.robot.room.state;

import com.robot.Global;
import com.robot.data.Player;
import com.robot.data.Room;
import com.robot.player.state.PlayerEndState;
import com.robot.player.state.PlayerPopupState;
import com.robot.player.state.PlayerReadyState;
import com.robot.state.StateBase;

import java.util.Map;

public class RoomEndState extends StateBase<Room> {

    @Override
    public void enter(Room owner) {
        // The scores are saved before players enter PlayerEndState, whose enter clears each
        // player.
        owner.saveSocre();
        for (Map.Entry<Integer, Player> entry : owner.playerMapBySeat.entrySet()) {
            Player player = entry.getValue();
            player.stateMachine.changeState(Global.getState(PlayerEndState.class));
        }
    }

    @Override
    public void execute(Room owner, String cmd, int gid, Object param) {
        switch (cmd) {
            case "ready": {
                // Any seated player who is not ready or popup stops the check. With no seated
                // players the loop passes, and the game starts.
                for (Map.Entry<Integer, Player> entry : owner.playerMapBySeat.entrySet()) {
                    Player player = entry.getValue();
                    if (!(player.stateMachine.curState instanceof PlayerPopupState)
                            && !(player.stateMachine.curState instanceof PlayerReadyState)) {
                        return;
                    }
                }

                owner.stateMachine.changeState(Global.getState(RoomStartGameState.class));

                break;
            }
            default:
                break;
        }
    }

}
