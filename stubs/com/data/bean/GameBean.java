// Stand-in for the platform's data-cache library (com.data.bean): a game, read from its hash
// "game:<id>" in group1_db1.
package com.data.bean;

import com.taurus.core.entity.ITObject;

import java.util.Map;

public class GameBean {
    public int id;
    /** Rounds per option, from the JSON field opt, e.g. {"1":8}. */
    public Map<Integer, Integer> opt;
    /** Prices "pay<opt>_<players>", from the JSON field pay, e.g. {"pay1_2":0}. */
    public Map<String, Integer> pay;
    public ITObject info;

    public ITObject getTObject() {
        return info;
    }
}
