/*
 * A one-shot countdown that is checked by polling. It is created stopped, and start or restart
 * arms it. Each executeTask call fires the handler once, after _time milliseconds from _lastTime,
 * then disarms. parameters lets callers attach data to the timer.
 */
package com.robot.data;

import java.util.HashMap;
import java.util.Map;

public class Timer {
	private volatile boolean _start;
	private int _time;
	/**
	 * Set at construction, so start without restart measures from creation.
	 */
	private long _lastTime = System.currentTimeMillis();
	private ITaskHandler _task;
	public Map<Object, Object> parameters;

	public Timer(int time, ITaskHandler task) {
		_time = time;
		_task = task;
		parameters = new HashMap<Object, Object>();
	}

	void start() {
		if (_start) {
			return;
		}
		_start = true;
	}

	public void restart(){
		_lastTime = System.currentTimeMillis();
		start();
	}
	
	void executeTask() {
		if (!_start)
			return;
		// _start is cleared before the handler runs, so the task fires once per arming even if
		// polled again.
		if((System.currentTimeMillis() - _lastTime) >= _time) {
			_start = false;
			if(_task != null)_task.doTask(this);
		}
	}

	public int getCountdownTime() {
		return (int)(_time - (System.currentTimeMillis() - _lastTime));
	}

	public void stop() {
		if (!_start)
			return;
		_start = false;
	}

	public boolean isRuning() {
		return _start;
	}

	public interface ITaskHandler {
		void doTask(Timer timer);
	}
}
