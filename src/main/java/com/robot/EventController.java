/*
 * Builds event payloads for round results, member hp changes, diamond refunds and replay records,
 * and pushes each one as JSON onto Redis lists in the "group1_db8" store. Group events go to one
 * of ten lists chosen by group id mod 10, and player events by user id mod 10, so all events of
 * one group or user land in the same list. redisFag is the only method that changes stored data
 * before reporting: it adjusts the member's "hp" hash field in "group1_db10". The class keeps no
 * instance state, so its methods can be called independently.
 */
package com.robot;

import com.data.bean.GameBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.robot.data.Player;
import com.robot.data.Room;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

public class EventController {
	/**
	 * The list name is the prefix plus id mod 10, e.g. group 137 pushes to evt_group_7 and user 52
	 * to event_2.
	 */
	private static final String GROUP_EVT_KEY = "evt_group_"; 
	private static final String EVT_KEY = "event_"; 
	private static final String CHACHE_KEY = "group1_db8";
	
	/**
	 * Field names written into every payload: "E" carries the numeric event type, and gid or uid
	 * carries the routing id.
	 */
	private static final String EVT_TYPE = "E";
	private static final String EVT_GID = "gid";
	private static final String EVT_UID = "uid";
	
	
	/**
	 * 发送群组事件到redis，按群id分为10个队列
	 * @param type 事件类型
	 * @param gid 群id
	 * @param data 事件数据
	 */
	private static void sendGroupEvt(int type, int gid, ITObject data){
		int id = gid % 10;
		// The caller's own ITObject is changed in place, gaining the gid and E fields before
		// serialisation.
		data.putInt(EVT_GID, gid);
		data.putInt(EVT_TYPE, type);
		Redis.use(CHACHE_KEY).lpush(GROUP_EVT_KEY + id, data.toJson());
	
	}

	private static void sendEvt(int type, int uid, ITObject data){
		int id = uid % 10;
		data.putInt(EVT_UID, uid);
		data.putInt(EVT_TYPE, type);
		Redis.use(CHACHE_KEY).lpush(EVT_KEY + id, data.toJson());
	}
	
	
	/**
	 * 群对局结束事件 6
	 * 
	 * player_list:有效玩家列表
	 * perfect_round:是否正常结束
	 * valid_count:有效时为 100/有效人数，否则为0
	 * all_count:100/有效人数
	 * valid_diamo:玩法消耗钻石数*100/有效人数
	 */
	public void redisGroupRound(Room room,int gid,int pid,int valid){
		ITObject data = TObject.newInstance();
		data.putInt("pid",pid);
		data.putInt("valid",valid);
		data.putTArray("player_list",room.getValidPlayerList());
		data.putInt("perfect_round",room.endType == Constant.END_TYPE_NORMAL ? 1 : 0);
		
		// valid_count splits 100 evenly over valid players with integer division, e.g. 3 players
		// give 33; it is 0 unless valid is 1.
		int  maxPlayer = room.getValidPlayer();
		if(valid == 1 && maxPlayer > 0){
			data.putInt("valid_count",100/maxPlayer);
		}else{
			data.putInt("valid_count",0);
		}
		
		// With no valid players all_count is omitted from the payload rather than set to 0.
		if(maxPlayer > 0){
			data.putInt("all_count",100/maxPlayer);
		}
		
		// Lookup failures are only logged, so the event is still sent, just without valid_diamo.
		try {
			GroupPlayBean gpb = GroupCache.getPlay(gid, pid);
			if(gpb!=null){
				int maxPlayers = gpb.maxPlayers;
				ITObject configData = TObject.newFromJsonData(gpb.config);
				int opt = configData.getInt("opt");
				int gameId = gpb.gameId;
				GameBean gb = GameCache.getGame(gameId);
				if(gb!=null){
					// The pay key uses the play's configured seat count, not the valid player
					// count, e.g. opt 2 with 4 seats reads "pay2_4".
					Integer pay = gb.pay.get("pay"+opt+"_"+maxPlayers);
					if(pay!=null && pay > 0 && maxPlayer > 0){
						// E.g. pay 12 with 3 valid players gives 1200/3 = 400.
						data.putInt("valid_diamo",pay*100/maxPlayer);
					}
				}
			}
			
		} catch (Exception e) {
			Global.logger.error(e);
		}
		
		sendGroupEvt(6,gid,data);
		
	}

	/**
	 * 群成员对局结束事件 7
	 */
	public void  redisGroupMemberRound(Player owner,int pid,boolean win,boolean hpPump,int cur_hp){
		Room room = owner.room;
		ITObject data = TObject.newInstance();
		data.putInt("pid", pid);
		data.putInt("uid",owner.playerid);
		// Score reports the hp total when the player has an hp object, otherwise the plain score
		// total.
		if(owner.hp!=null){
			data.putInt("score",owner.hp.total_hp);
		}else{
			data.putInt("score",owner.score.total_score);
		}
		
		data.putInt("time",(int)(System.currentTimeMillis()/1000));
		data.putInt("pump",owner.practicalHpPump);
		data.putInt("xi_pai_total",owner.xi_pai_total);
		data.putInt("an_chou_total",owner.an_chou_total);
		data.putInt("win",win?1:0);
		data.putInt("perfect_round",owner.room.endType == Constant.END_TYPE_NORMAL ? 1 : 0);
		data.putInt("cur_hp",cur_hp);
		data.putUtfString("room", room.roomid);
		int maxPlayer = owner.room.getValidPlayer();
		// Unlike redisGroupRound, the share here depends on the hpPump flag.
		if(hpPump && maxPlayer > 0){
			data.putInt("valid_count",100/maxPlayer);
		}else{
			data.putInt("valid_count",0);
		}
		sendGroupEvt(7,owner.room.groupId,data);
	}

	/**
	 * 更新成员hp（抽水/洗牌/暗抽扣除，或直接增减hp），并发送事件 8
	 * @return 更新后的hp
	 */
	public long redisFag(Player owner,int hp,boolean hpPump,boolean mengzhu_reward,int xipai_score,boolean xipai,boolean anchou,String desc) {
		Room room = owner.room;
		String gm_key = GroupMemberCache.genKey(room.groupId, owner.playerid);
		// The flags are checked in order hpPump, xipai, anchou, so only the first true one
		// deducts; with none set, hp is added as a signed delta.
		long cur_hp = 0;
		if(hpPump){
			String strCurHp = Redis.use("group1_db10").hget(gm_key,"hp");
			if(StringUtil.isNotEmpty(strCurHp)){
				cur_hp = Long.parseLong(strCurHp);
				// The deduction is capped at the stored hp: hp 30 with pump 50 takes 30 and leaves
				// 0, and a negative stored hp makes it 0. The capped amount is written back to
				// owner.practicalHpPump, so the payload and later readers see what was actually
				// taken.
				if(cur_hp < owner.practicalHpPump){
					owner.practicalHpPump = (int)cur_hp;
					if(owner.practicalHpPump < 0){
						owner.practicalHpPump = 0;
					}
				}
			}
			// hincrBy returns the field's new value, which becomes the reported cur_hp.
			cur_hp =  Redis.use("group1_db10").hincrBy(gm_key,"hp",- owner.practicalHpPump);
		}else if(xipai){
			// Same cap as above, but applied only to the local xipai_score.
			String strCurHp = Redis.use("group1_db10").hget(gm_key,"hp");
			if(StringUtil.isNotEmpty(strCurHp)){
				cur_hp = Long.parseLong(strCurHp);
				if(cur_hp < xipai_score){
					xipai_score = (int)cur_hp;
					if(xipai_score < 0){
						xipai_score = 0;
					}
				}
			}
			cur_hp =  Redis.use("group1_db10").hincrBy(gm_key,"hp",- xipai_score);
		}else if(anchou){
			// The anchou branch also takes its amount from xipai_score.
			String strCurHp = Redis.use("group1_db10").hget(gm_key,"hp");
			if(StringUtil.isNotEmpty(strCurHp)){
				cur_hp = Long.parseLong(strCurHp);
				if(cur_hp < xipai_score){
					xipai_score = (int)cur_hp;
					if(xipai_score < 0){
						xipai_score = 0;
					}
				}
			}
			cur_hp =  Redis.use("group1_db10").hincrBy(gm_key,"hp",- xipai_score);
		}else{
			cur_hp =  Redis.use("group1_db10").hincrBy(gm_key,"hp",hp);
		}
		
		
		ITObject data = TObject.newInstance();
		// Hp above Integer.MAX_VALUE is moved into bank_hp so cur_hp fits the int field, e.g. a
		// result of MAX_VALUE+500 moves 500 and reports hp_than_max_value 500.
		if(cur_hp > Integer.MAX_VALUE){
			long del_value = cur_hp - Integer.MAX_VALUE;
			cur_hp =  Redis.use("group1_db10").hincrBy(gm_key,"hp",- del_value);
			Redis.use("group1_db10").hincrBy(gm_key,"bank_hp",del_value);
			data.putInt("hp_than_max_value", (int)del_value);
		}
		
		// hp is the requested delta as passed in, not the amount deducted.
		data.putInt("hp", hp);
		data.putInt("cur_hp", (int)cur_hp);
		data.putInt("pid", room.groupPid);
		data.putInt("uid",owner.playerid);
		data.putInt("time",(int)(System.currentTimeMillis()/1000));
		data.putUtfString("room", room.roomid);
		
		// Without a desc, the game name and room id are used.
		data.putUtfString("desc", StringUtil.isNotEmpty(desc)?desc:(Global.gameName + " " + room.roomid));
		
		//赠送规则
		data.putInt("rewardType", room.rewardType);//1与牌局人数有关 0 与牌分多少有关
		data.putInt("rewardValueType",room.rewardValueType);//1用抽水  0用位置
		data.putInt("xipai_rewardType", room.xipai_rewardType);//1与牌局人数有关 0 与牌分多少有关
		data.putInt("xipai_rewardValueType",room.xipai_rewardValueType);//1用抽水  0用位置
		
		data.putInt("anchou_rewardType", room.anchou_rewardType);//1与牌局人数有关 0 与牌分多少有关
		data.putInt("anchou_rewardValueType",room.anchou_rewardValueType);//1用抽水  0用位置
		
		if(xipai){
			data.putInt("xipai",xipai_score);
			
			int xipai_reward_value = 0;
			// The reward value equals the deducted amount only for value type 1; otherwise it is
			// sent as 0.
			if(room.xipai_rewardValueType == 1){
				xipai_reward_value = xipai_score;
			}
			
			data.putInt("max_player",room.maxPlayers);
			data.putInt("xipai_reward_type",room.xipai_rewardType);
			data.putInt("xipai_reward_value",xipai_reward_value);
			// prs is attached only when mengzhu_reward is false.
			if(StringUtil.isNotEmpty(owner.prs) && !mengzhu_reward){
				data.putUtfString("prs",owner.prs);
			}
		}
		
		if(anchou){
			data.putInt("anchou",xipai_score);
			
			int anchou_reward_value = 0;
			if(room.anchou_rewardValueType == 1){
				anchou_reward_value = xipai_score;
			}
			
			// max_player here is the room's seat count; the hpPump block below writes the valid
			// player count instead.
			data.putInt("max_player",room.maxPlayers);
			data.putInt("anchou_reward_type",room.anchou_rewardType);
			data.putInt("anchou_reward_value",anchou_reward_value);
			if(StringUtil.isNotEmpty(owner.prs) && !mengzhu_reward){
				data.putUtfString("prs",owner.prs);
			}
		}
		
		if(hpPump){
			data.putInt("pump",owner.practicalHpPump);
			int reward_value = 0;
			int max_player = room.getValidPlayer();
			// If rewardValueType is not 1, reward_value stays 0.
			if(room.rewardValueType == 1){ //用抽水
				if(room.rewardType == 1){ //与牌局人数有关
					if(room.totalPump + room.basePump != 0){
						// E.g. pump 20, totalPump 90, basePump 10: 20 - 200/100 = 18.
						reward_value = owner.practicalHpPump - (room.basePump * owner.practicalHpPump)/(room.totalPump + room.basePump) ; //减去玩家分摊的底抽
					}else{
						reward_value = owner.practicalHpPump;
					}
					
				}else{ //与牌分多少有关
					// E.g. totalPump 90, basePump 10, 3 valid players, pump 25: 30 + 10/3 = 33
					// exceeds 25, so reward is 25 - 3 = 22, floored at 0.
					reward_value = room.totalPump/max_player;  //求人均赠送的分值
					if(room.basePump > 0){
						if(reward_value + room.basePump/max_player > owner.practicalHpPump){
							reward_value = owner.practicalHpPump - room.basePump/max_player;
							if(reward_value < 0){
								reward_value = 0;
							}
						}
					}else{
						if(reward_value > owner.practicalHpPump){
							reward_value = owner.practicalHpPump;
						}
					}
					
				} 
			}
			
			data.putInt("max_player",room.getValidPlayer());
			data.putInt("reward_type",room.rewardType);
			data.putInt("reward_value",reward_value);
			if(StringUtil.isNotEmpty(owner.prs) && !mengzhu_reward){
				data.putUtfString("prs",owner.prs);
			}
		}
		
		sendGroupEvt(8,room.groupId,data);
		return cur_hp;
	}

	/**
	 * 退还钻石
	 */
	public void refundDiamo(int uid,int pay,int groupId,int pid) {
		ITObject data = TObject.newInstance();
		// The amount is sent negated, e.g. pay 5 is reported as -5, as user event type 4.
		data.putInt("pay",-pay);
		data.putInt("game", Global.gameId);
		// Group and pid fields are added only for a positive group id.
		if(groupId > 0){
			data.putInt("group", groupId);
			data.putInt("pid", pid);
		}
		sendEvt(4,uid,data);
	}

	/**
	 * 玩家事件：type 事件类型，num 数量
	 */
	public void redisEvent(int uid, int type, int num) {
		// type is passed straight through as the event code.
		ITObject data = TObject.newInstance();
		data.putInt("num", num);
		sendEvt(type, uid, data);
	}

	/**
	 * @param rec_key   回放key
	 */
	public void redisOver(Player owner,int time,String rec_key){
		Room room = owner.room;
		ITObject data = TObject.newInstance();
		// Replay details are sent only with a non-empty rec_key; otherwise the type 5 event
		// carries is_rec 0 alone.
		if(StringUtil.isNotEmpty(rec_key)){
			data.putInt("is_rec", 1);
			data.putUtfString("roomid",room.roomid);
			data.putInt("gid",room.groupId);
			data.putUtfString("rec_key",rec_key);
			data.putInt("time",time);
		}else{
			data.putInt("is_rec", 0);
		}
		
		sendEvt(5,owner.playerid,data);
	}

}
