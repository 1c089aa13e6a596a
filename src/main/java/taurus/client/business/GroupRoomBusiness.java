/*
 * Admits players into group rooms, matches them to a room or creates one, and deletes rooms; all
 * state lives in Redis. Room hashes are in group1_db0, member hashes in group1_db10, each group's
 * scored room set and the ban sets in group1_db11, and the game_svr sets, "gods" sets and
 * "free_room" list in group1_db1. joinRoom and matchRoom screen the player and candidate rooms,
 * then call publicJoinRoom. publicJoinRoom locks the session, runs the admission checks, binds the
 * session to the room and records parent reward data. When matchRoom finds nothing joinable,
 * createGroupRooms charges the group owner and registers a new room; delRoom sets a room to status
 * 2 and publishes its removal.
 */
package taurus.client.business;

import com.data.bean.AccountBean;
import com.data.bean.GameBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.robot.GroupPublisherService;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupRoomBusiness {
	private static final Logger log = Logger.getLogger(GroupRoomBusiness.class);
	/**
	 * Indexed by a group's dissolve_opt minus one when a room is created, so dissolve_opt must be
	 * 1 to 4; dissolve_opt 3 gives "90".
	 */
	private static final String[] DISMISS_TIME = { "30", "60", "90", "180" };
	/**
	 * Indexed by kick_opt minus one in the same way; kick_opt 3 gives "120", where DISMISS_TIME
	 * would give "90".
	 */
	private static final String[] KICK_TIME = { "30", "60", "120", "180" };
	/**
	 * Picks a server key from the game's "game_svr:<id>" set in group1_db1, or null when the set
	 * is empty, which callers turn into code 6. Redis set iteration order is unspecified, so which
	 * member comes last can differ between calls.
	 */
	private static final String _getSvr(Jedis jedis0, GameBean gb){
		String svr = null;
		Set<String> gamesvrs = Redis.use("group1_db1").smembers("game_svr:"+gb.id);
		// 取集合遍历到的最后一个服务器
		for(String svrItem:gamesvrs){
			log.info("strList:"+svrItem);
			svr = svrItem;
		}
		return svr;
	}
	
	/**
	 * True when Utility.getOldRoomV2 finds a non-empty room for the session key built from uid;
	 * opens its own db0 connection and closes it in finally.
	 */
	public static final boolean checkRoom(int groupId, int uid){
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
			String session = AccountCache.genKey(uid);
			String oldRoom = Utility.getOldRoomV2(jedis0, 0, session, uid);
			if(!StringUtil.isNotEmpty(oldRoom)){
				return false;
			}
			return true;
		} finally {
			jedis0.close();
		}
	}
	
	/**
	 * Under a lock on the room key, reports the room as live unless its status is missing or "2";
	 * status "3" still returns true. The caller supplies jedis0 and this method does not close it.
	 */
	public static final boolean checkRoom(String room_key, Jedis jedis0){
		RedisLock lock = new RedisLock(room_key, jedis0);
		lock.lock();
		try {
			String status = jedis0.hget(room_key, "status");
			if(StringUtil.isEmpty(status) || status.equals("2")){
				return false;
			}
			return true;
		} finally {
			lock.unlock(false);
		}
	}
	
	/**
	 * Same locking and connection ownership as checkRoom(String, Jedis), but true whenever the
	 * room hash has a non-empty "fake" field.
	 */
	public static final boolean checkFakeRoom(String room_key, Jedis jedis0){
		RedisLock lock = new RedisLock(room_key, jedis0);
		lock.lock();
		try {
			String fake = jedis0.hget(room_key, "fake");
			if(StringUtil.isEmpty(fake)){
				return false;
			}
			return true;
		} finally {
			lock.unlock(false);
		}
	}
	
	/**
	 * Shared admission step for joinRoom and matchRoom. It returns connection data for the client
	 * or throws WebException; matchRoom reads the code to decide whether to drop the room, stop,
	 * or try the next one. Fake rooms are refused before any lock is taken. A player already bound
	 * to a room in the same group is sent back to that room and skips every admission check. A
	 * player bound to a room in another group, or one with no group field, gets 1030.
	 */
	@SuppressWarnings("resource")
	private static final ITObject publicJoinRoom(int groupId, String session, String room_key, String platform) throws Exception{
		List<String> x_room_list = Redis.use("group1_db0").hmget(room_key, "fake");
		String fake_json = x_room_list.get(0);
		if(fake_json!=null){
			log.error("session:"+session+" public join room:"+room_key+" fail, fake != null");
			throw new WebException(10);
		}
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		RedisLock lock = null;
		try {
			String finalRoom = room_key;
			boolean enter_old = false; 
			int uid = AccountCache.getAccount(session).id;
			String oldRoom = Utility.getOldRoomV2(jedis0, 0, session, uid);
			if(StringUtil.isNotEmpty(oldRoom)){
				String group = jedis0.hget(oldRoom, "group");
				if(StringUtil.isEmpty(group) || Integer.parseInt(group)!=groupId){
					throw new WebException(1030);
				} else {
					finalRoom = oldRoom;
					enter_old = true;
				}
			}
			// The lock is on the session key, so concurrent joins by one player run one at a time;
			// the room hash itself is read and updated without a room lock.
			lock = new RedisLock(session, jedis0);
			lock.lock();
			log.info("finalRoom:"+finalRoom);
			// Index map used below: 0 hpOnOff, 1 hp_times, 2 limitInRoom, 3 status, 4 open, 5 svr,
			// 6 game, 7 gpid, 8 group, 9 maxPlayers, 10 AA, 11 opt, 12 players.
			List<String> room_list = jedis0.hmget(finalRoom, "hpOnOff", "hp_times", "limitInRoom", "status", "open", "svr", "game", "gpid", "group", "maxPlayers", "AA", "opt", "players");
			log.info("room_list:"+room_list);
			String status = room_list.get(3);
			if(StringUtil.isEmpty(status)){
				throw new WebException(1005);
			}
			int _status = Integer.parseInt(status);
			// Statuses 2 and 3 both call Utility.delRoomBySession for this session and room, then
			// reject with 1005; joinRoom and matchRoom react to 1005 by removing the room from the
			// group's sorted set.
			if(_status==2 || _status==3){
				Utility.delRoomBySession(jedis0, session, finalRoom);
				throw new WebException(1005);
			}
			String gm_key = GroupMemberCache.genKey(groupId, uid);
			int hp_times = 1;
			String group = room_list.get(8);
			// hp_times comes from the room only when its group field parses above 0; a room with
			// group "0" reports 1, and one with no group field keeps the default 1.
			if(StringUtil.isNotEmpty(group)){
				String hp_times_str = room_list.get(1);
				hp_times = Integer.parseInt(group)>0?Integer.parseInt(hp_times_str):1;
			}
			int gameId = Integer.parseInt(room_list.get(6));
			int hpOnOff = Integer.parseInt(room_list.get(0));
			GameBean gb = GameCache.getGame(gameId);
			String svr = room_list.get(5);
			// A missing svr field, or one whose server key no longer exists in db0, is replaced by
			// a fresh pick from _getSvr, and the result is written back to the room at once.
			if(svr==null || !jedis0.exists(svr)){
				svr = _getSvr(jedis0, gb);
			}
			if(svr==null){
				log.error("publicJoinRoom room_key:"+room_key+" gm_key:"+gm_key+" svr:"+svr);
				throw new WebException(6);
			}
			jedis0.hset(finalRoom, "svr", svr);
			log.info("step1:"+room_list);
			int gpid = Integer.parseInt(room_list.get(7));
			GroupBean group_bean = GroupCache.getGroup(groupId);
			log.info("step2:"+enter_old);
			// Everything inside this block applies only to new entrants; returning players go
			// straight to building the response.
			if(!enter_old){//旧玩家支持重新进入房间
				int _maxPlayers = Integer.parseInt(room_list.get(9));
				String _players = room_list.get(12);
				log.info("step3:"+enter_old);
				if(StringUtil.isNotEmpty(_players)){
					ITArray arr = TArray.newFromJsonData(_players);
					// The room counts as full when the players list has at least maxPlayers ids
					// and uid is not among them; with maxPlayers 4 and players [7,8,9,10], uid 11
					// gets code 10 but uid 8 passes.
					if(arr.size()>=_maxPlayers){
						boolean flag = true;
						for(int i=0;i<arr.size();i++){
							int player_id = arr.getInt(i);
							if(player_id==uid){
								flag = false;
							}
						}
						if(flag){
							log.info("publicJoinRoom enter group fail, room full:"+gm_key+" room_key:"+room_key);
							throw new WebException(10);
						}
					}
				}
				String open = room_list.get(4);
				// A missing "open" field is treated the same as "0" and rejected with 10.
				if(StringUtil.isEmpty(open) || open.equals("0")){
					log.info("publicJoinRoom enter group fail, room open close:"+gm_key+" room_key:"+room_key);
					throw new WebException(10);
				}
				int AA = Integer.parseInt(room_list.get(10));
				// For AA rooms each entrant is checked for a share of the game's price rounded up:
				// price 10 with maxPlayers 3 gives ceil(3.33) = 4. A missing price key gives code
				// 1, and a nonzero result from Utility.checkRoomDiamo is thrown as the error code.
				if(AA==1){
					int maxPlayers = Integer.parseInt(room_list.get(9));
					int opt = Integer.parseInt(room_list.get(11));
					Integer pay = gb.pay.get("pay"+opt+"_"+maxPlayers);
					if(pay==null){
						log.warn("pay no set!");
						throw new WebException(1);
					}
					pay = (int)Math.ceil((double)pay/maxPlayers);
					int result = Utility.checkRoomDiamo(jedis0, session, pay);
					if(result!=0){
						log.error("publicJoinRoom groupId:"+groupId+" no diamo");
						throw new WebException(result);
					}
				}
				log.info("step4:"+enter_old);
				// Codes 1021 and 1038 from here, and 1025 and 1026 below, make matchRoom stop
				// searching instead of moving to another room.
				if(group_bean.ban==1){
					throw new WebException(1021);
				}
				GroupPlayBean gpb = GroupCache.getPlay(groupId, gpid);
				if(gpb==null || gpb.ban==1){
					throw new WebException(1038);
				}
				Jedis jedis10 = Redis.use("group1_db10").getJedis();
				// lock2 guards the member hash in group1_db10 while ban, hp and the parent rewards
				// are read, and it is released in the inner finally before the response is built.
				RedisLock lock2 = new RedisLock(gm_key, jedis10);
				try{
					lock2.lock();
					List<String> list = jedis10.hmget(gm_key, "ban", "hp");
					String ban = list.get(0);
					if (StringUtil.isNotEmpty(ban) && ban.equals("1")) {
						throw new WebException(1025);
					}
					log.info("step5:"+enter_old);
					// Per-player set in group1_db11 named "ban{<groupId>}:<uid>"; if any id
					// already seated in the room is in it, the join fails with 1037.
					String ban_key = "ban{"+groupId+"}:"+ uid;
					Set<String> ban_set = Redis.use("group1_db11").smembers(ban_key);
					if(ban_set.size()>0){
						String players = room_list.get(12);
						if(StringUtil.isNotEmpty(players)){
							ITArray arr = TArray.newFromJsonData(players);
							for(int i=0;i<arr.size();i++){
								String tem = arr.getInt(i)+"";
								if(ban_set.contains(tem)){
									throw new WebException(1037);
								}
							}
						}
					}
					log.info("step6:"+enter_old);
					
					// Re-reads hp from the member hash; a missing or blank value becomes 1. Only
					// the upper-bound check below uses this value.
					long uid_hp = Optional.ofNullable(jedis10.hget(gm_key, "hp"))
							.map(String::trim)
							.filter(s -> !s.isEmpty())
							.map(Long::valueOf)
							.orElse(1L);

					System.out.println("uid_hp:----值"+uid_hp);
					log.info("step6-1:"+enter_old);
					log.info("uid_hp:"+uid_hp);
					// 2147483647 is Integer.MAX_VALUE; this cap, and the one on hp below, keep
					// Integer.parseInt(hp) from overflowing on large values.
					if(uid_hp>2147483647){
						throw new WebException(1047);
					}
					// The hp check uses the hp value read under lock2, defaulting to "1". A member
					// below the room's limitInRoom gets 1026 unless the game id is in the
					// "pass_games" set in group1_db1, or the room has no limit.
					if(hpOnOff==1){
						log.info("step6-2:"+enter_old);
						String hp = list.get(1);
						String limitInRoom = room_list.get(2);
						log.info("step6-3:"+enter_old);
						if(hp==null){
							hp = "1";
						}
						if(Long.parseLong(hp)>2147483647){
							throw new WebException(1047);
						}
						boolean pass = Redis.use("group1_db1").sismember("pass_games", gameId+"");
						if(!pass && StringUtil.isNotEmpty(limitInRoom) && Integer.parseInt(hp)<Integer.parseInt(limitInRoom)){
							throw new WebException(1026);
						}
					}
					// The session is bound to the room only after every admission check has
					// passed, so a rejected join leaves the session's room field unchanged.
					jedis0.hset(session, "room", finalRoom);
					log.info("step7:"+enter_old);
					
					GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
					log.error("gmb:"+gmb);
					// For each parent id from Utility.getMemberParents, reads its reward score and
					// xipai reward score for this play and truncates each to int.
					List<Integer> t_list = Utility.getMemberParents(jedis10, groupId, uid, true);
					log.error("publicJoinRoom t_list:"+t_list);
					if(t_list!=null){
						ITArray list1 = TArray.newInstance();
						String p_reward_key = GroupCache.genRewardKey(groupId, gpid);
						String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, gpid);
						for(Integer par:t_list){
							log.error("p_reward_key:"+p_reward_key);
							log.error("par.toString():"+par.toString());
							Double val = jedis10.zscore(p_reward_key, par.toString());
							log.info("val:"+val);
							int r = 0;
							if(val!=null){
								r = val.intValue();
							}
							int x = 0;
							Double xipai_val = jedis10.zscore(p_xipai_reward_key, par.toString());
							if(xipai_val!=null){
								x = xipai_val.intValue();
							}
							// Parents with neither score above 0 are left out; parent 12 with
							// reward 5.0 and no xipai score becomes {"p":12,"r":5}.
							if(r>0 || x>0){
								ITObject obj = TObject.newInstance();
								obj.putInt("p", par);
								if(r>0){
									obj.putInt("r", r);
								}
								if(x>0){
									obj.putInt("x", x);
								}
								list1.addTObject(obj);
							}
						}
						log.info("list1.toJson():"+list1.toJson());
						// Written to the room hash under "prs_<uid>" as a JSON array, overwriting
						// any earlier list for this player.
						jedis0.hset(finalRoom, "prs_"+uid, list1.toJson());							
					}
				} finally {
					lock2.unlock();
				}
			}
			ITObject resData = TObject.newInstance();
			// The client gets the room id without the "room:" prefix, so "room:123" is returned as
			// "123".
			resData.putString("room_id", finalRoom.replace("room:", ""));
			resData.putInt("hp_times", hp_times);
			ITObject gameObj = gb.getTObject();
			resData.putTObject("game_info", gameObj);
			resData.putInt("status", _status);
			// server_ip in the response is taken from the server hash's "intranet" field, not its
			// "ip" field; port comes from "port".
			List<String> server_ip = jedis0.hmget(svr, "ip", "port", "intranet");
			log.info("server_ip:"+server_ip);
			resData.putString("server_ip", server_ip.get(2));
			resData.putString("server_port", server_ip.get(1));
			resData.putInt("groupId", groupId);
			resData.putInt("pid", gpid);
			resData.putInt("hpOnOff", hpOnOff);
			resData.putBoolean("ban_chat1", group_bean.ban_chat1);
			resData.putBoolean("ban_chat2", group_bean.ban_chat2);
			// Member level is read outside lock2 and defaults to 3 when the member hash has no
			// "lev".
			String lev_str = Redis.use("group1_db10").hget(gm_key, "lev");
			int lev = 3;
			if(StringUtil.isNotEmpty(lev_str)){
				lev = Integer.parseInt(lev_str);
			}
			resData.putInt("lev", lev);
			return resData;
		} finally {
			if(lock!=null){
				lock.unlock(false);
			}
			jedis0.close();
		}
	}
	
	/**
	 * Joins one named room. The room must be a member of the group's sorted set, else 11. It must
	 * not be fake, else 10, and the session's regTime must not be "9999", which the log labels a
	 * robot, else 10. A "gods" player passes only if every other "gods" player already seated has
	 * a "gods_special" entry. On success, rooms scored 0 are purged from the group set.
	 */
	public static ITObject joinRoom(int groupId, String roomid, String session, String platform) throws Exception {
		log.error("玩家进入房间-begin");

		String grooms_key = GroupCache.genRoomsKey(groupId);		
		String room_key = roomid;

		// zrank returns null when roomid is not a member of the group's sorted room set.
		Long tem = Redis.use("group1_db11").zrank(grooms_key, room_key);
		if (tem==null) throw new WebException(11);
		
		List<String> room_list;
		String fake_json;
		
		room_list = Redis.use("group1_db0").hmget (room_key, "fake");
		fake_json = room_list.get (0);
		if (fake_json != null) {
			log.error("fake_json:" + fake_json + " is null");
			throw new WebException (10);
		}

		final AccountBean acc =AccountCache.getAccount(session);
		log.error("玩家进入房间:"+acc.id);
		List<String> s_list =  Redis.use("group1_db0").hmget(session, "regTime");
		final String robotInfo = s_list.get(0);
		if (StringUtil.isNotEmpty(robotInfo)&&robotInfo.equals("9999")) {
			log.error("robot:"+acc.id+" match room error");
			throw new WebException(10);
		}
		int uid = AccountCache.getAccount(session).id;
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		final List<Integer> t_list = Utility.getMemberParents(jedis10, groupId, uid, true);
		jedis10.close();
		if(t_list!=null){
			for(Integer par:t_list){
				String gm_par_key = GroupMemberCache.genKey(groupId, par);
				String autoscore1 = Redis.use("group1_db10").hget(gm_par_key, "autoscore");
				Integer autoscore=0;
				if(StringUtil.isEmpty(autoscore1)){

				}else{
					autoscore = Integer.parseInt(autoscore1);
				}	
			}
		}
		
		boolean xingyuhao = false;
		if(Redis.use("group1_db1").sismember("gods", Integer.toString(uid))){
			xingyuhao = true;
		}
		if(xingyuhao){
			boolean isSpecialGods = false;
			String specail = Redis.use("group1_db1").hget("gods_special", Integer.toString(uid));
			if(StringUtil.isNotEmpty(specail)){
				isSpecialGods = true;
			}
			List<String> player_list =  Redis.use("group1_db0").hmget(room_key, "players");
			String players_json = player_list.get(0);
			if(StringUtil.isNotEmpty(players_json)){
				ITArray players = TArray.newFromJsonData(players_json);
				for(int i=0;i<players.size();i++){
					int player_id = players.getInt(i);
					if(player_id!=uid && Redis.use("group1_db1").sismember("gods", Integer.toString(player_id))){
						boolean isPlayerSpecialGods = false;
						String specail1 = Redis.use("group1_db1").hget("gods_special", Integer.toString(player_id));
						if(StringUtil.isNotEmpty(specail1)){
							isPlayerSpecialGods = true;
						}
						// Both sides of this test need isPlayerSpecialGods, so the joining
						// player's own special flag does not change the outcome; a seated "gods"
						// player without a special entry always blocks the join.
						if((!isSpecialGods&&isPlayerSpecialGods) || (isSpecialGods&&isPlayerSpecialGods)){
							
						} else {
							log.error("xingyun:"+acc.id+" can't join rooms:"+room_key+" xingyun playerId:"+player_id);
							throw new WebException(1037);
						}
					}
				}
			}
		}
		
		try {
			final ITObject resData = publicJoinRoom(groupId, session, room_key, platform);

		    /* 把分数为 0 的房间从 group 房间列表中删除 */
		    Jedis jedis11 = Redis.use("group1_db11").getJedis();
		    // Removes every room scored exactly 0 from the group's sorted set; this runs only
		    // after a successful join.
		    jedis11.zremrangeByScore(grooms_key, 0, 0);
			jedis11.close();

			return resData;
		}catch (WebException e) {
			// On 1005 or 11 the room is dropped from the group's sorted set before the error is
			// rethrown, so later matches do not offer it again.
			if (e.getCode() == 1005 || e.getCode()==11){
				Redis.use("group1_db11").zrem(grooms_key, room_key);
			}
			throw e;
		}
	}

	/**
	 * Finds a room for play pid and joins it. It returns publicJoinRoom's object on success, or
	 * the new room key String from createGroupRooms when no candidate accepts the player, which is
	 * why the return type is Object. Candidates are sorted by the players' "black" member field
	 * and the "gods" set, and the player's own mark decides which group is tried first.
	 */
	public static Object matchRoom(int groupId, int pid, String session, String platform, boolean is_null) throws Exception {
		// Score window for this play: pid 3 gives 31101 to 39999, or exactly 31101 when is_null is
		// true, the score new rooms are registered with.
		int min_value = pid*10000+1101;
		int max_value = pid*10000+(is_null?1101:9999);
		
		Set<String> rooms;
		ITObject resData = null;

		String grooms_key = GroupCache.genRoomsKey(groupId);
		List<String> room_list;
		String fake_json;
		rooms = null;
		Jedis jedis = Redis.use("group1_db11").getJedis();
		try {
			// Rooms come highest score first, and rooms with a "fake" field are dropped from the
			// candidates.
			rooms = jedis.zrevrangeByScore(grooms_key, max_value, min_value);
			Set<String> delRooms = new HashSet<String>();
			for (String room:rooms){
				room_list = Redis.use("group1_db0").hmget (room, "fake");
				fake_json = room_list.get (0);
				if (fake_json == null) continue;
				delRooms.add(room);
			}
			rooms.removeAll(delRooms);
		} finally {
			jedis.close();
		}
		
		boolean isWhite = false;
		boolean isBlack = false;
		boolean xingyuhao = false;
		final AccountBean acc =AccountCache.getAccount(session);
		List<String> s_list =  Redis.use("group1_db0").hmget(session, "regTime");
		final String robotInfo = s_list.get(0);
		if (StringUtil.isNotEmpty(robotInfo)&&robotInfo.equals("9999")) {
			log.error("robot:"+acc.id+" match room error");
			throw new WebException(10);
		}
		int uid = acc.id;
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		List<Integer> t_list = Utility.getMemberParents(jedis10, groupId, uid, true);
		String gm_keyx = GroupMemberCache.genKey(groupId, uid);
		// "black" value "2" marks the player white and "1" marks them black; a "gods" member is
		// handled by the separate branch below whatever this field holds.
		String blackx = jedis10.hget(gm_keyx, "black");
		if(StringUtil.isNotEmpty(blackx) && blackx.equals("2")){
			isWhite = true;
		}
		if(StringUtil.isNotEmpty(blackx) && blackx.equals("1")){
			isBlack = true;
		}
		jedis10.close();
		if(t_list!=null){
			for(Integer par:t_list){
				String gm_par_key = GroupMemberCache.genKey(groupId, par);
				String autoscore1 = Redis.use("group1_db10").hget(gm_par_key, "autoscore");
				Integer autoscore=0;
				if(StringUtil.isEmpty(autoscore1)){

				}else{
					autoscore = Integer.parseInt(autoscore1);
				}	
			}
		}
		if(Redis.use("group1_db1").sismember("gods", Integer.toString(uid))){
			xingyuhao = true;
		}
		if(!xingyuhao){
			if (isWhite) {
				List<String> blackRooms = new ArrayList<>();
				List<String> whiteRooms = new ArrayList<>();
				List<String> genralRooms = new ArrayList<>();
				// Rooms whose players field is missing go into none of the three lists. A room
				// counts as white if any player is in "gods" or has black "2", and as black if any
				// player has black "1"; one room can land in both lists.
				for(String room:rooms){
					List<String> room_list0 =  Redis.use("group1_db0").hmget(room, "players");
					String players_json = room_list0.get(0);
					if(players_json==null) continue;
					ITArray players = TArray.newFromJsonData(players_json);
					boolean hasblack = false;
					boolean haswhite = false;
					for(int i=0;i<players.size();i++){
						final int player_id = players.getInt(i);
						if(Redis.use("group1_db1").sismember("gods", Integer.toString(player_id))){
							haswhite = true;
						}
						String gm_key = GroupMemberCache.genKey(groupId, player_id);
						String black = Redis.use("group1_db10").hget(gm_key, "black");
						if(StringUtil.isNotEmpty(black) && black.equals("2")){
							haswhite = true;
						}
						if(StringUtil.isNotEmpty(black) && black.equals("1")){
							hasblack = true;
						}
					}
					if(haswhite){
						whiteRooms.add(room);
					}
					if(hasblack){
						blackRooms.add(room);
					}
					if(!hasblack && !haswhite){
						genralRooms.add(room);
					}
				}
				// A white player is tried in black rooms first, then general rooms if there are
				// none, then white rooms if still empty; each chosen list is shuffled.
				if(blackRooms.size()==0){
					blackRooms.addAll(genralRooms);
					if(blackRooms.size()==0){
						blackRooms.addAll(whiteRooms);
					}
				}
				if (blackRooms.size() > 0) {
		        	Collections.shuffle(blackRooms);
				    for (final String room : blackRooms) {
				    	try {
							resData = publicJoinRoom(groupId,session,room,platform);
				        	break;
				        }catch (WebException e) {
				        	int code = e.getCode();
			        		if (code == 1005 || code==11) {
			        			Redis.use("group1_db11").zrem(grooms_key, room);
			        		} else if (code == 6||code==1021||code==1026||code==1025||code==1038){
			        			throw e;
			        		}
				        }
				    }
				} else {
					// Reached only when all three lists are empty, meaning no candidate had a
					// players field; rooms are then tried in score order without shuffling.
					for (final String room : rooms) {
				        try {
				        	resData = publicJoinRoom(groupId,session,room,platform);
				        	break;				            
				        }catch (WebException e) {
				        	int code = e.getCode();
			        		if (code == 1005 || code==11) {
			        			Redis.use("group1_db11").zrem(grooms_key, room);
			        		} else if (code == 6||code==1021||code==1026||code==1025||code==1038){
			        			throw e;
			        		}
				        }
				    }
				}
			} else if (isBlack) {
				List<String> blackRooms = new ArrayList<>();
				List<String> whiteRooms = new ArrayList<>();
				List<String> genralRooms = new ArrayList<>();
				for(String room:rooms){
					List<String> room_list0 =  Redis.use("group1_db0").hmget(room, "players");
					String players_json = room_list0.get(0);
					if(players_json==null) continue;
					ITArray players = TArray.newFromJsonData(players_json);
					boolean hasblack = false;
					boolean haswhite = false;
					for(int i=0;i<players.size();i++){
						final int player_id = players.getInt(i);
						if(Redis.use("group1_db1").sismember("gods", Integer.toString(player_id))){
							haswhite = true;
						}
						String gm_key = GroupMemberCache.genKey(groupId, player_id);
						String black = Redis.use("group1_db10").hget(gm_key, "black");
						if(StringUtil.isNotEmpty(black) && black.equals("1")){
							hasblack = true;
						}
						if(StringUtil.isNotEmpty(black) && black.equals("2")){
							haswhite = true;
						}
					}
					if(haswhite){
						whiteRooms.add(room);
					}
					if(hasblack){
						blackRooms.add(room);
					}
					if(!haswhite && !hasblack){
						genralRooms.add(room);
					}
				}
				// A black player is tried in white rooms first, then general, then black,
				// mirroring the white-player branch.
				if(whiteRooms.size()==0){
					whiteRooms.addAll(genralRooms);
					if(whiteRooms.size()==0){
						whiteRooms.addAll(blackRooms);
					}
				}
				if (whiteRooms.size() > 0) {
		        	Collections.shuffle(whiteRooms);
				    for (final String room : whiteRooms) {
				    	try {
							resData = publicJoinRoom(groupId,session,room,platform);
				        	break;
				        }catch (WebException e) {
				        	int code = e.getCode();
			        		if (code == 1005 || code==11) {
			        			Redis.use("group1_db11").zrem(grooms_key, room);
			        		} else if (code == 6||code==1021||code==1026||code==1025||code==1038){
			        			throw e;
			        		}
				        }
				    }
				} else {
					for (final String room : rooms) {
				        try {
				        	resData = publicJoinRoom(groupId,session,room,platform);
				        	break;				            
				        }catch (WebException e) {
				        	int code = e.getCode();
			        		if (code == 1005 || code==11) {
			        			Redis.use("group1_db11").zrem(grooms_key, room);
			        		} else if (code == 6||code==1021||code==1026||code==1025||code==1038){
			        			throw e;
			        		}
				        }
				    }
				}
			} else {
				List<String> blackRooms = new ArrayList<>();
				List<String> whiteRooms = new ArrayList<>();
				List<String> genralRooms = new ArrayList<>();
				for(String room:rooms){
					List<String> room_list0 =  Redis.use("group1_db0").hmget(room, "players");
					String players_json = room_list0.get(0);
					if(players_json==null) continue;
					ITArray players = TArray.newFromJsonData(players_json);
					boolean hasblack = false;
					boolean haswhite = false;
					for(int i=0;i<players.size();i++){
						final int player_id = players.getInt(i);
						if(Redis.use("group1_db1").sismember("gods", Integer.toString(player_id))){
							haswhite = true;
						}
						String gm_key = GroupMemberCache.genKey(groupId, player_id);
						String black = Redis.use("group1_db10").hget(gm_key, "black");
						if(StringUtil.isNotEmpty(black) && black.equals("1")){
							hasblack = true;
						}
						if(StringUtil.isNotEmpty(black) && black.equals("2")){
							haswhite = true;
						}
					}
					if(haswhite){
						whiteRooms.add(room);
					}
					if(hasblack){
						blackRooms.add(room);
					}
					if(!hasblack && !haswhite){
						genralRooms.add(room);
					}
				}
				// A player with no mark is tried in general rooms first, then black, then white.
				if(genralRooms.size()==0){
					genralRooms.addAll(blackRooms);
					if(genralRooms.size()==0){
						genralRooms.addAll(whiteRooms);
					}
				}
				if (genralRooms.size() > 0) {
		        	Collections.shuffle(genralRooms);
				    for (final String room : genralRooms) {
				    	try {
							resData = publicJoinRoom(groupId,session,room,platform);
				        	break;
				        }catch (WebException e) {
			        		int code = e.getCode();
			        		if (code == 1005 || code==11) {
			        			Redis.use("group1_db11").zrem(grooms_key, room);
			        		} else if (code == 6||code==1021||code==1026||code==1025||code==1038){
			        			throw e;
			        		}
				        }
				    }
				} else {
					for (final String room : rooms) {
				        try {
				        	resData = publicJoinRoom(groupId,session,room,platform);
				        	break;				            
				        }catch (WebException e) {
			        		int code = e.getCode();
			        		if (code == 1005 || code==11) {
			        			Redis.use("group1_db11").zrem(grooms_key, room);
			        		} else if (code == 6||code==1021||code==1026||code==1025||code==1038){
			        			throw e;
			        		}
				        }
				    }
				}
			}
		} else {
			// A "gods" player ignores their own id when classifying. Rooms holding any white or
			// "gods" player are never tried, and a room with both marks counts only as white.
			List<String> blackRooms = new ArrayList<>();
			List<String> whiteRooms = new ArrayList<>();
			List<String> genralRooms = new ArrayList<>();
			for(String room:rooms){
				List<String> room_list0 =  Redis.use("group1_db0").hmget(room, "players");
				String players_json = room_list0.get(0);
				if(players_json==null) continue;
				ITArray players = TArray.newFromJsonData(players_json);
				boolean hasblack = false;
				boolean haswhite = false;
				for(int i=0;i<players.size();i++){
					final int player_id = players.getInt(i);
					if(player_id==uid){
						continue;
					}
					if(Redis.use("group1_db1").sismember("gods", Integer.toString(player_id))){
						haswhite = true;
					}
					String gm_key = GroupMemberCache.genKey(groupId, player_id);
					String black = Redis.use("group1_db10").hget(gm_key, "black");
					if(StringUtil.isNotEmpty(black) && black.equals("2")){
						haswhite = true;
					}
					if(StringUtil.isNotEmpty(black) && black.equals("1")){
						hasblack = true;
					}
				}
				if(haswhite){
					whiteRooms.add(room);
				}
				if(hasblack && !haswhite){
					blackRooms.add(room);
				}
				if(!haswhite && !hasblack){
					genralRooms.add(room);
				}
			}
			// General rooms are the fallback. This branch has no loop over the raw candidates, so
			// if both lists are empty nothing is joined and a room is created below.
			if(blackRooms.size()==0){
				blackRooms.addAll(genralRooms);
			}
			if (blackRooms.size() > 0) {
	        	Collections.shuffle(blackRooms);
			    for (final String room : blackRooms) {
			    	try {
						resData = publicJoinRoom(groupId,session,room,platform);
			        	break;
			        }catch (WebException e) {
			        	int code = e.getCode();
		        		if (code == 1005 || code==11) {
		        			Redis.use("group1_db11").zrem(grooms_key, room);
		        		} else if (code == 6||code==1021||code==1026||code==1025||code==1038){
		        			throw e;
		        		}
			        }
			    }
			}
		}
		if(resData!=null){
			return resData;
		}
		// Every candidate failed or none existed, so a new room is created and its key, not a
		// response object, is returned.
		String key=createGroupRooms(session,groupId,pid);
		System.out.println("key +++++++++++++++++"+key);
		return key;
    }

	/**
	 * Creates a room for play pid paid by the group owner and returns its game id and room id. It
	 * repeats createGroupRooms' steps and also decrements the play's "leftover_robot" count in
	 * group1_db11. The owner is charged before the room hash is written, so a later failure in
	 * this method leaves the charge in place.
	 */
	public final static ITObject createGroupRoom(String session, int groupId, int pid) throws Exception{
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		String playKey = "g{"+groupId+"}:play:"+pid;
		try {
			GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
			if(gpb==null){
				throw new WebException(1007);
			}
			int gameId = gpb.gameId;
			GameBean gb = GameCache.getGame(gameId);
			String svr = _getSvr(jedis0, gb);
			if(svr==null){
				log.error("createGroupRoom gameId:"+gameId+" svr:"+svr);
				throw new WebException(6);
			}
			String grooms_key = GroupCache.genRoomsKey(groupId);
			GroupBean group = GroupCache.getGroup(groupId);
			ITObject configData = TObject.newFromJsonData(gpb.config);
			int maxPlayers = gpb.maxPlayers;
			// The price key is built from config "opt" and the play's maxPlayers: opt 2 with 4
			// players looks up "pay2_4"; a missing key gives code 1.
			int opt = configData.getInt("opt");
			String owner_session = AccountCache.genKey(group.owner);
			Integer pay = gb.pay.get("pay" + opt + "_" + maxPlayers);
			if(pay==null){
				log.warn("pay no set!");
				throw new WebException(1);
			}
			if(pay>0){
				// Utility.payDiamo returns [result, balance]; a null list gives 1 and a nonzero
				// result gives 7. The charge is then recorded through the seven-argument payDiamo
				// with the balance narrowed to int.
				ArrayList<Long> result_list = Utility.payDiamo(jedis0, owner_session, pay);
				if(result_list==null){
					throw new WebException(1);
				}
				long result = result_list.get(0);
				if(result!=0){
					log.error("createGroupRoom groupId:"+groupId+" pid:"+pid+" group.owner:"+group.owner+" no diamo");
					throw new WebException(7);
				}
				long cur_diamo = result_list.get(1);
				Utility.payDiamo(97, group.owner, gameId, pay, (int)cur_diamo, groupId, pid);
			}
			int dissolve_opt = group.dissolve_opt;
			int kick_opt = group.kick_opt;
			// Takes the id at the tail of "free_room" and pushes it back at the head, so the list
			// rotates and the id stays in it.
			String newRoomId = Redis.use("group1_db1").rpop("free_room");
			Redis.use("group1_db1").lpush("free_room", newRoomId);
			String room_key = "room:"+newRoomId;
			long time = System.currentTimeMillis()/1000;
			final Map<String,String> roomMap = new HashMap<String, String>();
			roomMap.put("id", newRoomId);
			roomMap.put("owner", owner_session);
			roomMap.put("svr", svr);
			roomMap.put("AA", "0");
			roomMap.put("pay", pay+"");
			roomMap.put("agent", "1");
			roomMap.put("group", groupId+"");
			roomMap.put("gpid", pid+"");
			roomMap.put("payer", group.owner+"");
			roomMap.put("maxPlayers", maxPlayers+"");
			roomMap.put("times", gb.opt.get(opt)+"");
			roomMap.put("opt", opt+"");
			roomMap.put("status", "0");
			roomMap.put("hpOnOff", gpb.hpOnOff+"");
			roomMap.put("rewardType", gpb.rewardType+"");
			roomMap.put("rewardValueType", gpb.rewardValueType+"");
			roomMap.put("xipai_rewardType", gpb.xipai_rewardType+"");
			roomMap.put("xipai_rewardValueType", gpb.xipai_rewardValueType+"");
			// dissolve_opt or kick_opt outside 1 to 4 throws ArrayIndexOutOfBoundsException here,
			// after the owner has been charged.
			roomMap.put("dismiss_time", DISMISS_TIME[dissolve_opt-1]);
			roomMap.put("kick_time", KICK_TIME[kick_opt-1]);
			roomMap.put("hp_times", gpb.hp_times+"");
			
			// For hp plays, the hp config is embedded in options as "hpData", and its limitInRoom
			// is copied to the room field that publicJoinRoom compares hp against.
			if(gpb.hpOnOff==1){
				ITObject hpObj = TObject.newFromJsonData(gpb.hpConfig);
				if(hpObj.getInt("limitInRoom")!=null){
					roomMap.put("limitInRoom", hpObj.getInt("limitInRoom")+"");
				}
				configData.putTObject("hpData", hpObj);
			}
			// "opt" and "AA" are stripped from options because they are stored as their own room
			// fields.
			configData.del("opt");
			configData.del("AA");
			roomMap.put("options", configData.toJson());
			roomMap.put("game", gameId+"");
			roomMap.put("open", "1");
			roomMap.put("round", "0");
			roomMap.put("create_time", time+"");
			roomMap.put("cache_ver", "1");
			// HMSET only sets the listed fields, so any other field already stored under a reused
			// room key, such as "fake", survives and is checked just below.
			jedis0.hmset(room_key, roomMap);
			String leftover_robot = jedis11.hget(playKey,"leftover_robot");
			// "leftover_robot" must hold a number here, or parsing fails after the room has
			// already been written and paid for. The decremented value is written back to it.
			int count = Integer.parseInt(leftover_robot) - 1;
			jedis11.hset(playKey, "leftover_robot", String.valueOf((count)));
			ITObject resData = TObject.newInstance();
			resData.putInt("gameId", gameId);
			resData.putString("roomId", newRoomId);
			String fake = jedis0.hget(room_key, "fake");
			// A room that ends up with a "fake" field is set to status 3, gets its cache_ver
			// bumped, expires in 20 seconds, and is not added to the group's room set.
			if(StringUtil.isNotEmpty(fake)){
				log.info("create room:"+newRoomId+" session:"+session+" fake:"+fake+" pay:"+pay+" players:"+jedis0.hget(room_key, "players"));
				Redis.use().hset(room_key,"status","3");
				Redis.use().hincrBy(room_key, "cache_ver", 1);
				Redis.use().expire(room_key, 20);
			} else {
				// Registered at score pid*10000+1101, such as 31101 for pid 3, the lowest score in
				// matchRoom's window for that play.
				Redis.use("group1_db11").zadd(grooms_key, pid*10000+1101, room_key);
			}
			return resData;
		} finally{
			jedis0.close();
			jedis11.close();
		}
	}
	
	/**
	 * Same creation steps as createGroupRoom without the "leftover_robot" update; returns the full
	 * "room:<id>" key, which matchRoom passes back to its caller.
	 */
	private final static String createGroupRooms(String session, int groupId, int pid) throws Exception{
		Jedis jedis0 = Redis.use("group1_db0").getJedis();

		try {
			GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
			System.out.println("gph+++++++++++++++++++++++++++"+gpb);
			if(gpb==null){
				throw new WebException(1007);
			}
			int gameId = gpb.gameId;
			GameBean gb = GameCache.getGame(gameId);
			String svr = _getSvr(jedis0, gb);
			System.out.println("gameId +++++"+gameId);
			System.out.println("svr +++++"+gameId);
			if(svr==null){
				log.error("createGroupRoom gameId:"+gameId+" svr:"+svr);
				throw new WebException(6);
			}
			String grooms_key = GroupCache.genRoomsKey(groupId);
			// group.owner and the dissolve and kick options come from the group record, so the
			// owner pays even when another member's session triggered the match.
			GroupBean group = GroupCache.getGroup(groupId);
			ITObject configData = TObject.newFromJsonData(gpb.config);
			int maxPlayers = gpb.maxPlayers;
			int opt = configData.getInt("opt");
			String owner_session = AccountCache.genKey(group.owner);
			Integer pay = gb.pay.get("pay" + opt + "_" + maxPlayers);
			if(pay==null){
				log.warn("pay no set!");
				throw new WebException(1);
			}
			if(pay>0){
				ArrayList<Long> result_list = Utility.payDiamo(jedis0, owner_session, pay);
				if(result_list==null){
					throw new WebException(1);
				}
				long result = result_list.get(0);
				if(result!=0){
					log.error("createGroupRoom groupId:"+groupId+" pid:"+pid+" group.owner:"+group.owner+" no diamo");
					throw new WebException(7);
				}
				long cur_diamo = result_list.get(1);
				Utility.payDiamo(97, group.owner, gameId, pay, (int)cur_diamo, groupId, pid);
			}
			int dissolve_opt = group.dissolve_opt;
			int kick_opt = group.kick_opt;
			// Same rotation of "free_room" as in createGroupRoom: the popped id is pushed back,
			// not consumed.
			String newRoomId = Redis.use("group1_db1").rpop("free_room");
			Redis.use("group1_db1").lpush("free_room", newRoomId);
			String room_key = "room:"+newRoomId;
			long time = System.currentTimeMillis()/1000;
			final Map<String,String> roomMap = new HashMap<String, String>();
			roomMap.put("id", newRoomId);
			roomMap.put("owner", owner_session);
			roomMap.put("svr", svr);
			roomMap.put("AA", "0");
			roomMap.put("pay", pay+"");
			roomMap.put("agent", "1");
			roomMap.put("group", groupId+"");
			roomMap.put("gpid", pid+"");
			roomMap.put("payer", group.owner+"");
			roomMap.put("maxPlayers", maxPlayers+"");
			roomMap.put("times", gb.opt.get(opt)+"");
			roomMap.put("opt", opt+"");
			roomMap.put("status", "0");
			roomMap.put("hpOnOff", gpb.hpOnOff+"");
			roomMap.put("rewardType", gpb.rewardType+"");
			roomMap.put("rewardValueType", gpb.rewardValueType+"");
			roomMap.put("xipai_rewardType", gpb.xipai_rewardType+"");
			roomMap.put("xipai_rewardValueType", gpb.xipai_rewardValueType+"");
			roomMap.put("dismiss_time", DISMISS_TIME[dissolve_opt-1]);
			roomMap.put("kick_time", KICK_TIME[kick_opt-1]);
			roomMap.put("hp_times", gpb.hp_times+"");
			
			if(gpb.hpOnOff==1){
				ITObject hpObj = TObject.newFromJsonData(gpb.hpConfig);
				if(hpObj.getInt("limitInRoom")!=null){
					roomMap.put("limitInRoom", hpObj.getInt("limitInRoom")+"");
				}
				configData.putTObject("hpData", hpObj);
			}
			configData.del("opt");
			configData.del("AA");
			roomMap.put("options", configData.toJson());
			roomMap.put("game", gameId+"");
			roomMap.put("open", "1");
			roomMap.put("round", "0");
			roomMap.put("create_time", time+"");
			roomMap.put("cache_ver", "1");
			jedis0.hmset(room_key, roomMap);

			String fake = jedis0.hget(room_key, "fake");
			// A fake room is expired and never scored into the group set, so matchRoom and
			// joinRoom will not offer it.
			if(StringUtil.isNotEmpty(fake)){
				log.info("create room:"+newRoomId+" session:"+session+" fake:"+fake+" pay:"+pay+" players:"+jedis0.hget(room_key, "players"));
				Redis.use().hset(room_key,"status","3");
				Redis.use().hincrBy(room_key, "cache_ver", 1);
				Redis.use().expire(room_key, 20);
			} else {
				Redis.use("group1_db11").zadd(grooms_key, pid*10000+1101, room_key);
			}
			return room_key;
		} finally{
			jedis0.close();
		}
	}
	
	/**
	 * Marks a group room deleted under a lock on its key and publishes the removal. A missing
	 * status gives 11, status 2 or 3 gives 1005, and a room from another group gives 1030; a room
	 * with no group field counts as group 0. Returns an empty object.
	 */
	public final static ITObject delRoom(int groupId, final String roomId) throws Exception{
		final String tag_key = "room:"+roomId;
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		final RedisLock lock =  new RedisLock(tag_key, jedis0);
		try {
			lock.lock();
			List<String> list = jedis0.hmget(tag_key, "AA", "payer", "pay", "group", "game", "status", "gpid", "fake", "players");
			String status = list.get(5);
			if(StringUtil.isEmpty(status)){
				throw new WebException(11);
			}
			int _status = Integer.parseInt(status);
			if(_status==2||_status==3){
				throw new WebException(1005);
			}
			String group = list.get(3);
			int _gid = 0;
			if(StringUtil.isNotEmpty(group)){
				_gid = Integer.parseInt(group);
			}
			String strGpid = list.get(6);
			int _gpid = 0;
			if(StringUtil.isNotEmpty(strGpid)){
				_gpid = Integer.parseInt(strGpid);
			}
			if(_gid!=groupId){
				throw new WebException(1030);
			}
			String strFake = list.get(7);
			// The payer is refunded only when the room is still at status 0, is not fake, and was
			// not an AA room.
			if(_status==0&&strFake==null){
				int gameId = Integer.parseInt(list.get(4));
				boolean pay_AA = Integer.parseInt(list.get(0))==1;
				if(!pay_AA){
					int payer = Integer.parseInt(list.get(1));
					int pay = Integer.parseInt(list.get(2));
					// 退钻
					Utility.payDiamo(4, payer, gameId, pay, groupId, _gpid);
				}
			}
			// For a fake room, each seated id is removed from "used_robot" in group1_db1; any
			// failure, such as a missing players field, is swallowed so the deletion still goes
			// ahead.
			if (strFake != null){
				try{
					ITArray players = TArray.newFromJsonData(list.get(8));
					for(int i=0;i<players.size();i++){
						final int player_id = players.getInt(i);
						Redis.use("group1_db1").srem("used_robot", Integer.toString(player_id));
						
					}

				}catch (Exception e) {
				   
				}
			
			}
			// 修改群房间信息
		    jedis0.hset(tag_key, "status", "2");
		    // The cache version is bumped after status is set to 2, and
		    // GroupPublisherService.delRoomEvt then publishes the removal for this group and room.
		    BaseCache.updateCacheVer(jedis0, tag_key);
		    GroupPublisherService.delRoomEvt(groupId, roomId);
			ITObject obj = TObject.newInstance();
			return obj;
		} finally {
			lock.unlock();
		}
	}
}
