/*
 * Base state for an owner of type T; each hook does nothing until a subclass overrides it.
 */
package com.robot.state;

public abstract class StateBase<T> {
	// 进入状态
	public void enter(T owner) {
	};
	// 退出状态
	public void exit(T owner) {
	};
	// 进入下个状态
	public void toNextState(T owner) {
	};
	// 执行状态
	public void execute(T owner, String cmd, int gid, Object param) {
	};

	public void reload(T owner) {
	};
}
