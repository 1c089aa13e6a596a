// Stand-in for the taurus framework (com.taurus.core.plugin.redis): a lock on a key, held in Redis
// as "lock:<key>" so that other holders of the same key, in any process, wait for it.
package com.taurus.core.plugin.redis;

import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class RedisLock {
    private static final int HOLD_MILLIS = 30000;

    private final String lockKey;
    private final Jedis jedis;
    private final String owner = UUID.randomUUID().toString();

    public RedisLock(String key, Jedis jedis) {
        this.lockKey = "lock:" + key;
        this.jedis = jedis;
    }

    /** Waits until the lock is free, then takes it. */
    public void lock() {
        while (!"OK".equals(jedis.set(lockKey, owner, SetParams.setParams().nx().px(HOLD_MILLIS)))) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Releases the lock and closes the connection. */
    public void unlock() {
        unlock(true);
    }

    /** Releases the lock; the connection is closed only when close is true. */
    public void unlock(boolean close) {
        if (owner.equals(jedis.get(lockKey))) {
            jedis.del(lockKey);
        }
        if (close) {
            jedis.close();
        }
    }
}
