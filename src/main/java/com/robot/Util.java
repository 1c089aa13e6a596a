package com.robot;

import com.data.cache.GroupMemberCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.List;

public class Util {
    /**
     * The member's hp in the group, from its hash in group1_db10; 0 when it has none.
     */
    public static long readRedisHp(int groupId, int playerId) {
        String hp = Redis.use("group1_db10").hget(GroupMemberCache.genKey(groupId, playerId), "hp");
        // A missing or empty field gives 0; any other non-numeric value throws
        // NumberFormatException.
        return StringUtil.isNotEmpty(hp) ? Long.parseLong(hp) : 0L;
    }

    /**
     * Fills each "{}" with the next parameter, so ("{} of {}", 1, 2) gives "1 of 2"; extra "{}"
     * stay as they are.
     */
    public static String stringFormat(String msg, Object... params) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object param : params) {
            int at = msg.indexOf("{}", from);
            // With fewer "{}" than parameters, the leftover parameters are dropped.
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(param);
            // Skips the two characters of "{}": for "{} of {}", the first match is at 0, and the
            // search resumes at 2.
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    public static ITArray toTArray(List<Integer> list) {
        ITArray array = TArray.newInstance();
        for (Integer value : list) {
            array.addInt(value);
        }
        return array;
    }
}
