package com.robot.data;

/**
 * A player's hp: cur_hp is the group balance, the round fields this round's change and
 * total_hp the change over the match.
 */
public class Hp {
    /**
     * A long, like Util.readRedisHp's result; the change fields are ints.
     */
    public long cur_hp = 0;
    public int round_actual_hp = 0;
    public int round_answer_hp = 0;
    public int total_hp = 0;
    public boolean upper_limit = false;
}
