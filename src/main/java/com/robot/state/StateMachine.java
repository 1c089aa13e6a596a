/*
 * Switches an owner between states, calling exit on the old state before enter on the new one, and
 * forwards commands to the current state.
 */
package com.robot.state;

import com.robot.Global;

public class StateMachine {

	private Object owner = null;
	public StateBase curState = null;
	public StateBase lastState = null;
	
	
	public StateMachine(Object owner) {
		this.owner = owner;
	}

	// 切换到新状态
	public void changeState(StateBase state) {
		if (curState != null) {
			curState.exit(owner);
		}
		if (lastState != curState) {
			lastState = curState;
		}
		if(Global.loggerDebug) {
			String old_log = "null";
			if(curState != null) {
				old_log = curState.getClass().getSimpleName();
			}
			Global.logger.info(owner + " [" + old_log + "]to[" + state.getClass().getSimpleName() + "]");
		}
		curState = state;
		curState.enter(owner);
	}

	public void toLastState() {
		if (lastState == null) {
			return;
		}
		// Swaps current and last, so two calls toggle between the same two states.
		changeState(lastState);
	}

	public void toNextState() {
		// Requires changeState to have run first.
		curState.toNextState(owner);
	}

	public void execute(String cmd, int gid, Object param) {
		curState.execute(owner, cmd, gid, param);
	}
}
