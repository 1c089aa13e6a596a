/*
 * A player state that adds no behaviour of its own beyond StateBase.
 */
package com.robot.player.state;

import com.robot.data.Player;
import com.robot.state.StateBase;

public class PlayerWaitState extends StateBase<Player> {
}
