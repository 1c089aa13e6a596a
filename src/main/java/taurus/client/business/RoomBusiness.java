/*
 * Handles a session's request to re-enter its room. It checks the session and room hashes in Redis
 * under a lock on the room key, reuses or loads the Room into tableMap, and hands a JoinRoomData
 * to Global.gameCtr. Failures reply through MainServer with a code: 2 for an unknown session, 11
 * for no room or an empty status, 1005 for status 2 or 3, 1 for a destroyed cached room and 500
 * for any exception. dismissRoom destroys a cached room under the same kind of lock.
 */
package taurus.client.business;

import com.google.gson.Gson;
import com.robot.Global;
import com.robot.MainServer;
import com.robot.data.JoinRoomData;
import com.robot.data.Room;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.StringUtil;
import com.taurus.permanent.data.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

/**
 *@Description: 房间业务逻辑
 */
public class RoomBusiness {
	//房间列表  String roomId=包房id，table=房间
	public ConcurrentHashMap<String, Room> tableMap = new ConcurrentHashMap<String, Room>();
	
	/**
	 * @param sender
	 * @Description:加入房间
	 */
	public void joinRoom(Session sender, String session_key, int gid, String gps_pos) {
		Jedis jedis = Redis.use().getJedis();
		try
		{
			// The session hash must exist; its room field names the room hash that the lock below
			// guards.
			if (!jedis.exists(session_key))
			{
				MainServer.instance.sendResponse(gid, 2, null, sender);
				return;
			}

			//自己的房间
			String room_key = jedis.hget(session_key, "room");
			if (StringUtil.isEmpty(room_key)) // 断线的自己房间信息删除了
			{
				MainServer.instance.sendResponse(gid, 11, null, sender);
				return;
			}

			Map<String, String> room_map = null;
			RedisLock lock = new RedisLock(room_key,jedis);
			try
			{
				lock.lock();

				//自己房间信息
				room_map = jedis.hgetAll(room_key);

				String status = room_map.get("status");

				if (StringUtil.isEmpty(status)) // 为空房还没删除
				{
					Global.gameCtr.delRoomSeat(session_key, room_key);
					MainServer.instance.sendResponse(gid, 11, null, sender);
					return;
				}
				
				// 是否解散
				if (status.equals("3") || status.equals("2"))
				{
					Global.gameCtr.delRoomSeat(session_key, room_key);
					MainServer.instance
							.sendResponse(gid, 1005, null, sender);
					return;
				}
				
				String room_id = room_map.get("id");
				Room room = null;
				if (tableMap.containsKey(room_id))
				{
					room = tableMap.get(room_id);
					if(room.isDestroy)
					{
						MainServer.instance.sendResponse(gid, 1, null, sender);
						return;
					}
				} 
				else 
				{
					// On a cache miss, the room is read as JSON from the key robot_ plus the id in
					// group1_db0. If that key is absent, fromJson yields null, and the next call
					// fails into the 500 reply.
					Jedis jedis0 = Redis.use("group1_db0").getJedis();
					Gson gson = new Gson();
					String json;
					try {
						json = jedis0.get("robot_"+room_id);
					} finally {
						jedis0.close();
					}
					System.out.println("json:"+json);
					room = gson.fromJson(json, Room.class);
					System.out.println("room:"+room);
					room.loadRedisPlayer();
					tableMap.put(room_id, room);
					room.start();
				}

				if(!room.isActive()) {
					room.start();
				}
				
				sender.setHashId(session_key);
				JoinRoomData jrd = new JoinRoomData();
				jrd.room = room;
				jrd.session_key = session_key;
				jrd.sender = sender;
				jrd.gps_pos = gps_pos;
				Global.gameCtr.joinRoom(jrd, gid);
			} finally {
				// The lock is released before the outer finally closes jedis, because the lock was
				// built on that connection.
				lock.unlock(false);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			MainServer.instance.sendResponse(gid, 500, null, sender);
		}
		finally
		{
			jedis.close();
		}
	}
	
	/**
	 * @Description: 解散房间
	 * @param roomid
	 */
	public void dismissRoom(String roomid,boolean sendEvt) {
		// The room must already be in tableMap. Its room_key is locked on a separate group1_db0
		// connection while the room is destroyed and removed.
		Room room = tableMap.get(roomid);
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		RedisLock lock = new RedisLock(room.room_key,jedis0);
		try {
			lock.lock();
			room.destroy(sendEvt);
			tableMap.remove(roomid);		
		}finally {
			lock.unlock();
		}	
	}
}
