/*
 * Holds a player's score: round_log, round_score, d_real_score and negative_score are cleared by
 * resetRound after each round, while total_score is kept. initLog is a hook that runs on
 * construction and after each reset.
 */
package com.robot.data;

import java.util.HashMap;
import java.util.Map;

public class Score {
	public Map<Integer,Integer> round_log;
	public int round_score;
	public double d_real_score;
	public int total_score;
	public boolean negative_score;//   负分 为true  非负分 为false
	protected Player owner;

	public Score(Player owner) {
		this.owner = owner;
		round_log = new HashMap<Integer, Integer>();
		this.negative_score = false;
		d_real_score = 0;
		initLog();
	}

	/**
	 * Empty here; subclasses can pre-fill round_log.
	 */
	protected void initLog() {
	}

	public void resetRound() {
		round_log.clear();
		initLog();
		round_score = 0;
		d_real_score = 0;
		this.negative_score = false;
	}
}
