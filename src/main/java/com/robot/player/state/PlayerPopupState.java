/*
 * Marks a player as a spectator and tells every client which seat it is in with event "3004".
 * Leaving the state clears the flag. RoomEndState and RoomReloadState count a player in this state
 * as ready.
 */
package com.robot.player.state;

import com.robot.data.Player;
import com.robot.state.StateBase;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

public class PlayerPopupState extends StateBase<Player> {

    @Override
    public void enter(Player owner) {
        owner.spectator = true;
        ITObject msg = TObject.newInstance();
        msg.putInt("seat", owner.seat);
        owner.room.broadCastToClient(0, "3004", msg);
    }

    @Override
    public void exit(Player owner) {
        owner.spectator = false;
    }

}
