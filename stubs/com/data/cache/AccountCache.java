// Stand-in for the platform's data-cache library (com.data.cache): accounts, from the hash
// "{user}:<uid>" in group1_db0 (fields id, nick, portrait, sex, ip).
package com.data.cache;

import com.data.bean.AccountBean;

import java.util.Map;

public class AccountCache extends BaseCache {
    public static String genKey(int uid) {
        return "{user}:" + uid;
    }

    /** The account whose hash is the session key, or null when there is none. */
    public static AccountBean getAccount(String session) {
        Map<String, String> hash = hash("group1_db0", session);
        if (!hash.containsKey("id")) {
            return null;
        }
        AccountBean acc = new AccountBean();
        acc.id = intOf(hash, "id");
        acc.nick = hash.getOrDefault("nick", "");
        acc.portrait = hash.getOrDefault("portrait", "");
        acc.sex = intOf(hash, "sex");
        acc.ip = hash.get("ip");
        acc.redis_key = session;
        return acc;
    }

    public static AccountBean getAccount(int uid) {
        return getAccount(genKey(uid));
    }
}
