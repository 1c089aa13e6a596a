package robot.zp.business;

import com.data.cache.AccountCache;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.Map;
import java.util.UUID;

import redis.clients.jedis.Jedis;

/**
 * Robot login. A token is a hash "<token>" in group1_db0 whose field user names the account's
 * session "{user}:<uid>"; the account's live tokens are listed in the set "{user}:<uid>_token".
 * A result holds token and account (id, nick, and roomid while the session still names a room).
 */
public class AccountBusiness {

    /**
     * Logs in with a token the account still holds, or returns null when it holds none.
     */
    public ITObject fastLogin(int uid) {
        String session = AccountCache.genKey(uid);
        try (Jedis jedis0 = Redis.use("group1_db0").getJedis()) {
            // Members whose token hash no longer exists are skipped; the first one that still
            // exists wins, in whatever order SMEMBERS returns.
            for (String token : jedis0.smembers(session + "_token")) {
                if (jedis0.exists(token)) {
                    return loginResult(jedis0, session, token);
                }
            }
        }
        return null;
    }

    /**
     * Checks the account's password and issues a new token; null when the account is missing or
     * the password is wrong.
     */
    public ITObject idPasswordLogin(int uid, String password) {
        String session = AccountCache.genKey(uid);
        try (Jedis jedis0 = Redis.use("group1_db0").getJedis()) {
            String stored = jedis0.hget(session, "password");
            // A missing password field is refused the same way as a wrong one.
            if (stored == null || !stored.equals(password)) {
                return null;
            }
            // 32 hex characters: a random UUID with its dashes removed.
            String token = UUID.randomUUID().toString().replace("-", "");
            // No expiry is set here, so the token outlives this login.
            jedis0.hset(token, "user", session);
            jedis0.sadd(session + "_token", token);
            return loginResult(jedis0, session, token);
        }
    }

    private ITObject loginResult(Jedis jedis0, String session, String token) {
        Map<String, String> hash = jedis0.hgetAll(session);
        // The new token is already stored when this returns null for an account hash without id.
        if (!hash.containsKey("id")) {
            return null;
        }
        ITObject account = TObject.newInstance();
        // A non-numeric id throws NumberFormatException.
        account.putInt("id", Integer.parseInt(hash.get("id")));
        account.putUtfString("nick", hash.getOrDefault("nick", ""));
        String room = hash.get("room");
        if (StringUtil.isNotEmpty(room)) {
            // "room:600001" becomes "600001"; replace drops every occurrence, not only the prefix.
            account.putUtfString("roomid", room.replace("room:", ""));
        }
        ITObject result = TObject.newInstance();
        result.putString("token", token);
        result.putTObject("account", account);
        return result;
    }
}
