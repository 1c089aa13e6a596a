// Stand-in for the platform's data-cache library (com.data.cache): the key of a group member's
// hash in group1_db10 (fields hp, ban, lev, parentId, ...).
package com.data.cache;

public class GroupMemberCache {
    public static String genKey(int groupId, int uid) {
        return "g{" + groupId + "}:m" + uid;
    }
}
