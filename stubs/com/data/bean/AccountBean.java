// Stand-in for the platform's data-cache library (com.data.bean): an account, read from its hash
// "{user}:<uid>" in group1_db0.
package com.data.bean;

public class AccountBean {
    public int id;
    public String nick;
    public String portrait;
    public int sex;
    public String ip;
    /** The account's hash key, which is also its session key. */
    public String redis_key;
}
