/*
 * A paused player hands any request to move on to the state kept as lastState in its state
 * machine.
 */
package com.robot.player.state;

import com.robot.data.Player;
import com.robot.state.StateBase;

public class PlayerPauseState extends StateBase<Player> {

    @Override
    public void toNextState(Player owner) {
        owner.stateMachine.lastState.toNextState(owner);
    }

}
