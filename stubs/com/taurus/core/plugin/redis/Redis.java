// Stand-in for the taurus framework (com.taurus.core.plugin.redis): pooled Jedis connections on
// the logical database that a name "group1_db<N>" gives, at the settings redis.host and redis.port.
package com.taurus.core.plugin.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class Redis {
    private static final Map<String, Redis> USES = new ConcurrentHashMap<>();

    private final JedisPool pool;

    private Redis(int db) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(256);
        pool = new JedisPool(config, System.getProperty("redis.host", "127.0.0.1"),
                Integer.parseInt(System.getProperty("redis.port", "6379")), 5000, null, db);
    }

    public static Redis use() {
        return use("group1_db0");
    }

    public static Redis use(String name) {
        return USES.computeIfAbsent(name, n -> new Redis(Integer.parseInt(n.substring(n.lastIndexOf("db") + 2))));
    }

    /** The caller closes the connection, which gives it back to the pool. */
    public Jedis getJedis() {
        return pool.getResource();
    }

    public String hget(String key, String field) {
        try (Jedis jedis = getJedis()) {
            return jedis.hget(key, field);
        }
    }

    public Long hset(String key, String field, String value) {
        try (Jedis jedis = getJedis()) {
            return jedis.hset(key, field, value);
        }
    }

    public String hmset(String key, Map<String, String> hash) {
        try (Jedis jedis = getJedis()) {
            return jedis.hmset(key, hash);
        }
    }

    public List<String> hmget(String key, String... fields) {
        try (Jedis jedis = getJedis()) {
            return jedis.hmget(key, fields);
        }
    }

    public Long hincrBy(String key, String field, long value) {
        try (Jedis jedis = getJedis()) {
            return jedis.hincrBy(key, field, value);
        }
    }

    public Long hdel(String key, String... fields) {
        try (Jedis jedis = getJedis()) {
            return jedis.hdel(key, fields);
        }
    }

    public Long expire(String key, int seconds) {
        try (Jedis jedis = getJedis()) {
            return jedis.expire(key, seconds);
        }
    }

    public Long lpush(String key, String... values) {
        try (Jedis jedis = getJedis()) {
            return jedis.lpush(key, values);
        }
    }

    public String rpop(String key) {
        try (Jedis jedis = getJedis()) {
            return jedis.rpop(key);
        }
    }

    public Set<String> smembers(String key) {
        try (Jedis jedis = getJedis()) {
            return jedis.smembers(key);
        }
    }

    public Boolean sismember(String key, String member) {
        try (Jedis jedis = getJedis()) {
            return jedis.sismember(key, member);
        }
    }

    public Long srem(String key, String... members) {
        try (Jedis jedis = getJedis()) {
            return jedis.srem(key, members);
        }
    }

    public Long zadd(String key, double score, String member) {
        try (Jedis jedis = getJedis()) {
            return jedis.zadd(key, score, member);
        }
    }

    public Long zrank(String key, String member) {
        try (Jedis jedis = getJedis()) {
            return jedis.zrank(key, member);
        }
    }

    public Long zrem(String key, String... members) {
        try (Jedis jedis = getJedis()) {
            return jedis.zrem(key, members);
        }
    }
}
