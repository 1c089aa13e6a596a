// Stand-in for the platform's data-cache library (com.data.cache): groups ("group:<gid>") and
// their plays ("g{<gid>}:play:<pid>") in group1_db11, members in group1_db10, and the key names of
// a group's room list and reward sets.
package com.data.cache;

import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;

import java.util.Map;

public class GroupCache extends BaseCache {
    /** Sorted set of a group's room keys, in group1_db11. */
    public static String genRoomsKey(int groupId) {
        return "g{" + groupId + "}:rooms";
    }

    /** Sorted set of each parent's reward share of a play, in group1_db10. */
    public static String genRewardKey(int groupId, int pid) {
        return "g{" + groupId + "}:reward:" + pid;
    }

    public static String genXiPaiRewardKey(int groupId, int pid) {
        return "g{" + groupId + "}:xipai_reward:" + pid;
    }

    public static GroupBean getGroup(int groupId) {
        Map<String, String> hash = hash("group1_db11", "group:" + groupId);
        if (hash.isEmpty()) {
            return null;
        }
        GroupBean gb = new GroupBean();
        gb.owner = intOf(hash, "owner");
        gb.ban = intOf(hash, "ban");
        gb.ban_chat1 = intOf(hash, "ban_chat1") == 1;
        gb.ban_chat2 = intOf(hash, "ban_chat2") == 1;
        gb.dissolve_opt = intOf(hash, "dissolve_opt");
        gb.kick_opt = intOf(hash, "kick_opt");
        return gb;
    }

    public static GroupPlayBean getPlay(int groupId, int pid) {
        Map<String, String> hash = hash("group1_db11", "g{" + groupId + "}:play:" + pid);
        if (hash.isEmpty()) {
            return null;
        }
        GroupPlayBean gpb = new GroupPlayBean();
        gpb.gameId = intOf(hash, "gameId");
        gpb.maxPlayers = intOf(hash, "maxPlayers");
        gpb.config = hash.getOrDefault("config", "{}");
        gpb.hpOnOff = intOf(hash, "hpOnOff");
        gpb.hpConfig = hash.getOrDefault("hpConfig", "{}");
        gpb.hp_times = intOf(hash, "hp_times");
        gpb.ban = intOf(hash, "ban");
        gpb.rewardType = intOf(hash, "rewardType");
        gpb.rewardValueType = intOf(hash, "rewardValueType");
        gpb.xipai_rewardType = intOf(hash, "xipai_rewardType");
        gpb.xipai_rewardValueType = intOf(hash, "xipai_rewardValueType");
        return gpb;
    }

    public static GroupMemberBean getMember(int groupId, int uid) {
        Map<String, String> hash = hash("group1_db10", GroupMemberCache.genKey(groupId, uid));
        if (hash.isEmpty()) {
            return null;
        }
        GroupMemberBean gmb = new GroupMemberBean();
        gmb.groupId = groupId;
        gmb.uid = uid;
        gmb.hp = hash.containsKey("hp") ? Long.parseLong(hash.get("hp")) : 0;
        return gmb;
    }
}
