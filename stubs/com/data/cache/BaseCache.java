// Stand-in for the platform's data-cache library (com.data.cache): shared reads of the cached
// hashes.
package com.data.cache;

import com.taurus.core.plugin.redis.Redis;

import java.util.Map;

import redis.clients.jedis.Jedis;

public class BaseCache {
    /** Bumps the key's cache_ver so that readers reload it. */
    public static void updateCacheVer(Jedis jedis, String key) {
        jedis.hincrBy(key, "cache_ver", 1);
    }

    static Map<String, String> hash(String db, String key) {
        try (Jedis jedis = Redis.use(db).getJedis()) {
            return jedis.hgetAll(key);
        }
    }

    static int intOf(Map<String, String> hash, String field) {
        String value = hash.get(field);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
