/*
 * Announces a group room's deletion or update as a small JSON message on a Redis pub/sub channel.
 * Both public methods build the same message through one private publisher, differing only in the
 * event type.
 */
package com.robot;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import redis.clients.jedis.Jedis;

/**
 * Publishes a group room's changes on the Redis channel "group_room_evt" so that the group's
 * room lists refresh.
 */
public class GroupPublisherService {
    public static final String CHANNEL = "group_room_evt";

    public static void delRoomEvt(int groupId, String roomid) {
        publish("del", groupId, roomid);
    }

    public static void updateRoomEvt(int groupId, String roomid) {
        publish("update", groupId, roomid);
    }

    /**
     * The message carries three keys: E holds the event type, gid the group and roomid the room,
     * and toJson serializes them.
     */
    private static void publish(String type, int groupId, String roomid) {
        ITObject data = TObject.newInstance();
        data.putUtfString("E", type);
        data.putInt("gid", groupId);
        data.putUtfString("roomid", roomid);
        // The database alias only picks the connection pool, since Redis channels are not scoped
        // to a database; try-with-resources returns the connection after each publish.
        try (Jedis jedis = Redis.use("group1_db11").getJedis()) {
            jedis.publish(CHANNEL, data.toJson());
        }
    }
}
