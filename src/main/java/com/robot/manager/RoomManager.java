/*
 * Turns a client's session key into a live room through Redis and passes the actual seat join to
 * that room's own task queue. tableMap holds the in-memory Room for each room id and is shared by
 * joinRoom, which adds rooms, and dismissRoom, which removes them. joinRoom reads the session
 * hash, then locks the room key while it checks the room hash and finds or builds the Room. The
 * lock is released once the join is queued, so the join itself runs later on the room's thread.
 */
package com.robot.manager;

import com.robot.Global;
import com.robot.MainServer;
import com.robot.data.JoinRoomData;
import com.robot.data.Room;
import com.robot.room.state.RoomReloadState;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.StringUtil;
import com.taurus.permanent.data.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

public class RoomManager {

    /**
     * Rooms keyed by the "id" field of their Redis hash; a room stays here until dismissRoom
     * removes it.
     */
    public ConcurrentHashMap<String, Room> tableMap = new ConcurrentHashMap<String, Room>();

    /**
     * Every early exit answers the client with a numeric code through sendResponse; a failed join
     * inside the room task answers with the code returned by gameCtr.joinRoom.
     */
    public void joinRoom(Session sender, String session_key, int gid, String gps_pos) {
        Jedis jedis = Redis.use().getJedis();
        try {
            //redis中没有该会话
            if (!jedis.exists(session_key)) {
                MainServer.instance.sendResponse(gid, 2, null, sender);
                return;
            }
            // The session hash holds the key of the room's own Redis hash in its "room" field.
            String room_key = jedis.hget(session_key, "room");
            //房间号为空
            if (StringUtil.isEmpty(room_key)) {
                MainServer.instance.sendResponse(gid, 11, null, sender);
                return;
            }
            Map<String, String> room_map = null;
            //对房间的redis信息加锁
            RedisLock lock = new RedisLock(room_key, jedis);
            try {
                lock.lock();
                room_map = jedis.hgetAll(room_key);
                String status = room_map.get("status");//从redis中获取房间的状态
                //房间状态为空
                if (StringUtil.isEmpty(status)) {
                    // A room hash with no status, or with status "2" or "3", makes the session's
                    // seat in that room be deleted before the client gets its answer.
                    Global.gameCtr.delRoomSeat(session_key, room_key);//删除房间座位
                    MainServer.instance.sendResponse(gid, 11, null, sender);
                    return;
                }
                if (status.equals("3") || status.equals("2")) {
                    Global.gameCtr.delRoomSeat(session_key, room_key);
                    MainServer.instance.sendResponse(gid, 1005, null, sender);
                    return;
                }
                // A room of another game id is refused with code 6 and logged.
                if (Global.gameId != Integer.parseInt(room_map.get("game"))) {
                    Global.logger.error("joinRoom gameId:" + Global.gameId + " != gameId:" + Integer.parseInt(room_map.get("game")));
                    MainServer.instance.sendResponse(gid, 6, null, sender);
                    return;
                }
                String room_id = room_map.get("id");
                Room room = null;
                // An existing Room that is already marked destroyed is refused with code 1 rather
                // than being rebuilt.
                if (tableMap.containsKey(room_id)) {
                    room = tableMap.get(room_id);
                    if (room.isDestroy) {
                        MainServer.instance.sendResponse(gid, 1, null, sender);
                        return;
                    }
                } else {
                    // A Room not yet in memory is built from the Redis hash, and its players are
                    // loaded from Redis. It is registered and started, then put into
                    // RoomReloadState, where it waits for the players' "ready" commands.
                    room = MainServer.instance.newRoom(room_id, room_map);
                    room.loadRedisPlayer();
                    tableMap.put(room_id, room);
                    room.start();
                    room.stateMachine.changeState(Global.getState(RoomReloadState.class));//进入RoomReloadState状态
                }
                // A cached room that has stopped is started again so that its queue will run the
                // join task.
                if (!room.isActive()) {
                    room.start();
                }
                // Binds the network session to the session key; SessionManager.deleteSession
                // clears this binding again.
                sender.setHashId(session_key);
                //创建进入房间数据
                final JoinRoomData jrd = new JoinRoomData();
                jrd.room = room;
                jrd.session_key = session_key;
                jrd.sender = sender;
                jrd.gps_pos = gps_pos;
                //放入房间线程队列执行
                room.enqueueRunnable(new Runnable() {
                    public void run() {
                        try {
                            int result = Global.gameCtr.joinRoom(jrd, gid);//加入房间
                            if (result != 0) {
                                MainServer.instance.sendResponse(gid, result, null, sender); //返回前端对应的协议
                            }
                            Global.logger.info(session_key + " join [" + jrd.room.room_key + "]!");
                        } catch (Exception e) {
                            Global.logger.error(e);
                            MainServer.instance.sendResponse(gid, 500, null, sender);
                        }
                    }
                });
            } finally {
                // This runs before the queued task, so the lock does not cover the join itself.
                lock.unlock(false);//解锁
            }
        } catch (Exception e) {
            Global.logger.error(e);
            MainServer.instance.sendResponse(gid, 500, null, sender);
        } finally {
            // The outer finally also returns the connection on each early return above.
            jedis.close();//最后关闭连接
        }
    }

    /**
     * Locks the room's Redis key, destroys the room and drops it from tableMap;
     * RoomDestoryGameState calls this with sendEvt true.
     */
    public void dismissRoom(String roomid, boolean sendEvt) {
        Room room = tableMap.get(roomid);
        Jedis jedis = Redis.use("group1_db0").getJedis();
        RedisLock lock = new RedisLock(room.room_key, jedis);
        try {
            lock.lock();
            room.destroy(sendEvt);
            tableMap.remove(roomid);
        } finally {
            lock.unlock();
        }
    }
}
