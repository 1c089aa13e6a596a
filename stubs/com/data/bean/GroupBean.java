// Stand-in for the platform's data-cache library (com.data.bean): a group, read from its hash
// "group:<gid>" in group1_db11.
package com.data.bean;

public class GroupBean {
    public int owner;
    public int ban;
    public boolean ban_chat1;
    public boolean ban_chat2;
    public int dissolve_opt;
    public int kick_opt;
}
