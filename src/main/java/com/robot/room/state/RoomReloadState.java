/*
 * A room rebuilt from Redis stays here until every seated player is ready or popup. It then goes
 * back to waiting or starts a game, based on the round, startGameNum and the number of seated
 * players.
 */
package com.robot.room.state;

import com.robot.Global;
import com.robot.data.Player;
import com.robot.data.Room;
import com.robot.player.state.PlayerPopupState;
import com.robot.player.state.PlayerReadyState;
import com.robot.state.StateBase;

import java.util.Map;

public class RoomReloadState extends StateBase<Room> {
	@Override
	public void execute(Room owner, String cmd, int gid, Object param) {
		switch (cmd) {
		case "ready": {
			for (Map.Entry<Integer, Player> entry : owner.playerMapBySeat.entrySet()) {
				Player p = entry.getValue();
				if (!(p.stateMachine.curState instanceof PlayerReadyState)
					&& !(p.stateMachine.curState instanceof PlayerPopupState)) {
					return;
				}
			}
			// Only a room before its first round with startGameNum 0 and at least two seated
			// players goes back to waiting.
			if (owner.round.intValue() == 0 && owner.startGameNum == 0 && owner.playerMapBySeat.size() > 1) {
				owner.stateMachine.changeState(Global.getState(RoomWaitState.class));
			} else {
				// A startGameNum of 0 means a minimum of 2 players. For example, round 2,
				// startGameNum 0 and 3 seated players starts the game, but round 0, startGameNum 3
				// and 2 players stays here.
				int num = owner.startGameNum == 0 ? 2 : owner.startGameNum;
				if (owner.playerMapBySeat.size() >= num)
					owner.stateMachine.changeState(Global.getState(RoomStartGameState.class));
			}
			break;
		}
		default:
			break;
		}
	}
}
