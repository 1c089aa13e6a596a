// Stand-in for the platform's data-cache library (com.data.util): the account's room link, its
// diamonds (field diamo of "{user}:<uid>") and a member's parents in the group.
package com.data.util;

import com.data.cache.GroupMemberCache;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;

public class Utility {
    /** Code for an account without the diamonds to pay. */
    private static final int NO_DIAMO = 7;

    /**
     * The room the session still names when it is live (status neither missing, 2 nor 3) and, for
     * a gameId above 0, of that game; otherwise null.
     */
    public static String getOldRoomV2(Jedis jedis0, int gameId, String session, int uid) {
        String room = jedis0.hget(session, "room");
        if (StringUtil.isEmpty(room)) {
            return null;
        }
        List<String> fields = jedis0.hmget(room, "status", "game");
        String status = fields.get(0);
        if (StringUtil.isEmpty(status) || status.equals("2") || status.equals("3")) {
            return null;
        }
        if (gameId > 0 && !String.valueOf(gameId).equals(fields.get(1))) {
            return null;
        }
        return room;
    }

    /** Drops the session's room and seat when they still name this room. */
    public static void delRoomBySession(Jedis jedis0, String session, String room_key) {
        if (room_key.equals(jedis0.hget(session, "room"))) {
            jedis0.hdel(session, "room", "seat");
        }
    }

    /** 0 when the account has the diamonds to pay, else an error code. */
    public static int checkRoomDiamo(Jedis jedis0, String session, int pay) {
        String diamo = jedis0.hget(session, "diamo");
        return StringUtil.isNotEmpty(diamo) && Long.parseLong(diamo) >= pay ? 0 : NO_DIAMO;
    }

    /** Takes pay diamonds: [0, balance after], [code, balance] when short, null without an account. */
    public static ArrayList<Long> payDiamo(Jedis jedis0, String session, int pay) {
        if (!jedis0.exists(session)) {
            return null;
        }
        ArrayList<Long> result = new ArrayList<>();
        if (checkRoomDiamo(jedis0, session, pay) != 0) {
            String diamo = jedis0.hget(session, "diamo");
            result.add((long) NO_DIAMO);
            result.add(StringUtil.isEmpty(diamo) ? 0L : Long.parseLong(diamo));
            return result;
        }
        result.add(0L);
        result.add(jedis0.hincrBy(session, "diamo", -pay));
        return result;
    }

    /** Records a payment of type on the account's event queue. */
    public static void payDiamo(int type, int uid, int gameId, int pay, int cur_diamo, int groupId, int pid) {
        ITObject data = payRecord(type, uid, gameId, pay, groupId, pid);
        data.putInt("cur_diamo", cur_diamo);
        Redis.use("group1_db8").lpush("event_" + uid % 10, data.toJson());
    }

    /** Records a payment or refund of type on the account's event queue. */
    public static void payDiamo(int type, int uid, int gameId, int pay, int groupId, int pid) {
        Redis.use("group1_db8").lpush("event_" + uid % 10, payRecord(type, uid, gameId, pay, groupId, pid).toJson());
    }

    private static ITObject payRecord(int type, int uid, int gameId, int pay, int groupId, int pid) {
        ITObject data = TObject.newInstance();
        data.putInt("E", type);
        data.putInt("uid", uid);
        data.putInt("game", gameId);
        data.putInt("pay", pay);
        data.putInt("group", groupId);
        data.putInt("pid", pid);
        return data;
    }

    /**
     * The member's parents in the group, nearest first, following parentId; null when it has none.
     * withParents is passed as true by every caller.
     */
    public static List<Integer> getMemberParents(Jedis jedis10, int groupId, int uid, boolean withParents) {
        List<Integer> parents = new ArrayList<>();
        String parent = jedis10.hget(GroupMemberCache.genKey(groupId, uid), "parentId");
        while (StringUtil.isNotEmpty(parent) && !parent.equals("0") && !parents.contains(Integer.parseInt(parent))) {
            parents.add(Integer.parseInt(parent));
            parent = jedis10.hget(GroupMemberCache.genKey(groupId, Integer.parseInt(parent)), "parentId");
        }
        return parents.isEmpty() ? null : parents;
    }
}
