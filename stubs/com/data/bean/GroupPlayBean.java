// Stand-in for the platform's data-cache library (com.data.bean): a group's play, read from its
// hash "g{<gid>}:play:<pid>" in group1_db11.
package com.data.bean;

public class GroupPlayBean {
    public int gameId;
    public int maxPlayers;
    /** JSON options, with opt. */
    public String config;
    public int hpOnOff;
    /** JSON hp settings, read when hpOnOff is 1. */
    public String hpConfig;
    public int hp_times;
    public int ban;
    public int rewardType;
    public int rewardValueType;
    public int xipai_rewardType;
    public int xipai_rewardValueType;
}
