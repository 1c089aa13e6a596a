/*
 * Holds one player's state at a room table: the connection, the seat, the profile shown to others,
 * ready and entrust (auto-play) flags, score, HP and dismiss votes. Outgoing messages go through
 * response and sendEvent, which drop output while disconnected; setSender switches the player
 * between connected and reload states. The player owns two timers, both handed to the room with
 * addTimer: a general timer and an action timer for the current turn. Starting either one first
 * stops its predecessor. The action timer also drives the entrust countdown, which is marked by a
 * Redis key named after the player id.
 */
package com.robot.data;

import com.robot.Global;
import com.robot.MainServer;
import com.robot.player.state.PlayerPopupState;
import com.robot.player.state.PlayerReloadState;
import com.robot.state.StateMachine;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;
import com.taurus.permanent.TPServer;
import com.taurus.permanent.data.Session;

import redis.clients.jedis.Jedis;

public class Player {
	public Room room = null;
	public int playerid = 0;
	public String ip = null;
	public String session_id = "";
	public String score_key = "";
	/**
	 * Player-specific key names built from the id, e.g. id 1001 gives "score_1001" and "net_1001".
	 */
	public String net_key = "";
	public StateMachine stateMachine = null;
	
	public volatile Session sender = null;
	public volatile boolean isConnect = false;
	/**
	 * True while the player is disconnected and waiting to reconnect; setSender sets and clears
	 * it.
	 */
	public boolean isReload = false;
	public volatile boolean isDestroy = false;
	public int seat = 0;
	/**
	 * Neighbouring active seats, computed by initSeat.
	 */
	public int nextSeat = 0;
	public int lastSeat = 0;
	public String nick = "";
	public int sex = 1;
	public String portrait = "";
	public String gps_pos = "";
	public int winer = 0;
	public int winCount = 0;
	public boolean ready = false;
	
	public boolean is_white = false;
	public int black_white_status =0;
	public double  black_white_rate = 10.00;
	
	/**
	 * Dismiss vote: 0 means undecided, 1 agreed, 2 refused; RoomDismiss sets and reads it.
	 */
	public int dismissState = 0;
	/**
	 * Number of dismiss requests this player has made; RoomDismiss refuses a request once it
	 * reaches 3.
	 */
	public int dismissCount = 0;
	public Score score;
	public Timer actionTimer;
	public Timer timer;
	public volatile long offlineTime;
	public int practicalHpPump = 0;
	
	public String prs = "";
	public volatile boolean entrust = false;
	public volatile boolean manualAutoCard = false;
	public volatile boolean spectator = false;
	
	/**
	 * RoomDismiss gives a vote only to players whose count here is above zero.
	 */
	public int already_round = 0;
	public Hp hp;

	public int entrust_round = 0;
	
	public boolean check_exit_limit = true;
	
	
	public boolean xi_pai=false;
	
	public int xi_pai_total =0;
	public int an_chou_total = 0;
	
	/**
	 * The score comes from the overridable newScore, so a subclass can supply its own Score type.
	 */
	public Player(int playerid, Room table, String session_id) {
		this.room = table;
		this.playerid = playerid;
		this.session_id = session_id;
		score_key = "score_" + playerid;
		net_key = "net_" + playerid;
		score = newScore();
		stateMachine = new StateMachine(this);
		isReload = false;
		hp= new Hp();
		xi_pai=false;
	}

	protected Score newScore() {
		return new Score(this);
	}

	/**
	 * 主要是通讯时使用
	 * 
	 * @param sender
	 */
	public void setSender(Session sender) {
		// A null session means the connection was lost. The old sender field is kept, and the
		// player is moved into PlayerReloadState until a new session arrives.
		if (sender == null) {
			isReload = true;
			isConnect = false;
			stateMachine.changeState(Global.getState(PlayerReloadState.class));
			return;
		}
		// 如果此时已经链接 则有其他重复登录号入 则打回原出
		if (isConnect && this.sender != null && this.sender != sender) {
			Global.sessionMgr.deleteSession(this.sender);
			TPServer.me().getController().disconnect(this.sender);
		}
		this.sender = sender;
		Global.sessionMgr.putPlayer(sender, this);
		isConnect = true;
		isReload = false;
	}

	/**
	 * 定时在当前状态上执行事件
	 * 
	 * @param time
	 *            时间间隔
	 * @param cmd
	 *            消息内容
	 * @param param
	 *            消息参数
	 */
	public void startTimer(int time, final String cmd, final Object param) {
		stopTimer();
		timer = new Timer(time, new Timer.ITaskHandler() {
			@Override
			public void doTask(Timer timer) {
				// The command runs on whatever state is current when the timer fires, not the
				// state at scheduling time, and always with gid 0.
				Global.info("{} [{}] Timer Excute ActionEvent [{}] param :{}",
						Player.this.toString(), Player.this.stateMachine.curState.getClass().getSimpleName(), cmd,
						param == null ? "null" : param.toString());
				Player.this.stateMachine.curState.execute(Player.this, cmd, 0, param);
			}
		});
		room.addTimer(timer);
	}
	
	public void startTimer(int time) {
		startTimer(time, "timer_auto", null);
	}
	
	public void startTimer() {
		startTimer(room.def_actionTimer_time, "timer_auto", null);
	}

	public void stopTimer() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

	public void stopAllTimer() {
		stopTimer();
		stopActionTimer();
	}

	public void startActionTimer(int time, final Object param) {
		stopActionTimer();
		actionTimer = new Timer(time, new Timer.ITaskHandler() {
			@Override
			public void doTask(Timer timer) {
				// When an entrust timer expires for a player not yet entrusted, the entrust flag
				// is set and the change is announced before the state runs "timer_auto". A turn
				// timeout therefore moves the player into auto-play.
				String type = "";
				if (param != null){
					ITObject netParam = (ITObject) param;
					if (netParam.containsKey("type")){
						type = netParam.getUtfString("type");
					}
				}
				if ("entrust".equals(type) && !entrust){
					entrust = true;
					Global.gameCtr.updatePlayerEntrust(Player.this);
				}
				Global.info("{} [{}] Entrust Auto Execute ActionEvent"
						, Player.this.toString(), Player.this.stateMachine.curState.getClass().getSimpleName());
				Player.this.stateMachine.curState.execute(Player.this, "timer_auto", 0, param);
			}
		});
		String type = "";
		int broad = 0;
		if (param != null){
			ITObject netParam = (ITObject) param;
			if (netParam.containsKey("type")){
				type = netParam.getUtfString("type");
			}
			if (netParam.containsKey("broad")){
				broad = netParam.getInt("broad");
			}
		}
		// Only an entrust timer with broad 1 stores its param on the timer. stopActionTimer and
		// getEntrustActionLeftTime look only at that stored param. So a broad 0 timer, used for
		// players already entrusted, never triggers Redis cleanup or cancelEntrust, and it reports
		// an entrust time of 0.
		if ("entrust".equals(type) && broad==1){
			actionTimer.parameters.put("param", param);
		}
		room.addTimer(actionTimer);
	}
	
	public void startActionTimer(int time) {
		startActionTimer(time, null);
	}
	
	public boolean isEntrust(){
		return room.isEntrust() && entrust;
	}
	
	/**
	 * Does nothing unless the room allows entrust. An already-entrusted player gets the short
	 * default_entrust_time. Otherwise a countdown starts only if the Redis key for the player id
	 * is absent: the client is told the seconds, and the key is set to expire at the same time.
	 * For example, an entrustTime of 15000 gives a 15-second countdown and key. If the key exists,
	 * no action timer is left running.
	 */
	public void startActionTimer() {
		stopActionTimer();
		if (room.isEntrust()){
			ITObject param = TObject.newInstance();
			param.putUtfString("type", "entrust");
			if (isEntrust()){
				param.putInt("broad", 0);
				startActionTimer(room.default_entrust_time, param);
			}else{
				Jedis jedis1 =  Redis.use("group1_db1").getJedis();
				String hava = jedis1.get(String.valueOf(playerid));
				if (hava == null){
					param.putInt("broad", 1);
					startActionTimer(room.entrustTime, param);
					Global.gameCtr.entrust(this, room.entrustTime/1000);
					jedis1.set(String.valueOf(playerid), "ok");
					jedis1.expire(String.valueOf(playerid), room.entrustTime/1000);
				}
			}
		}
	}

	/**
	 * Stopping an entrust countdown also deletes its Redis key and cancels the entrust notice, so
	 * a new countdown can start later.
	 */
	public void stopActionTimer() {
		if (actionTimer != null) {
			if (actionTimer.parameters.containsKey("param") == true){
				ITObject param = (ITObject)actionTimer.parameters.get("param");
				String type = "";
				if (param != null){
					if (param.containsKey("type")){
						type = param.getUtfString("type");
					}
				}
				if ("entrust".equals(type)){
					Jedis jedis1 =  Redis.use("group1_db1").getJedis();
					String hava = jedis1.get(String.valueOf(playerid));
					if (hava != null){
						jedis1.del(String.valueOf(playerid));
					}
					Global.gameCtr.cancelEntrust(this);
				}
			}
			actionTimer.stop();
			actionTimer = null;
		}
	}

	public int getActionLeftTime() {
		if (actionTimer != null) {
			// getCountdownTime is in milliseconds and turns negative once overdue. Integer
			// division truncates toward zero and abs makes the result positive, e.g. -2500 gives
			// 2.
			return Math.abs(actionTimer.getCountdownTime() / 1000);
		}
		return 0;
	}
	
	//取托管的动作时间
	public int getEntrustActionLeftTime() {
		if (actionTimer != null && actionTimer.parameters.containsKey("param")) {
			ITObject param = (ITObject)actionTimer.parameters.get("param");
			String type = "";
			if (param != null){
				if (param.containsKey("type")){
					type = param.getUtfString("type");
				}
			}
			if ("entrust".equals(type)){
				return Math.abs(actionTimer.getCountdownTime() / 1000);
			}
		}
		return 0;
	}

	/**
	 * Any nonzero error is sent without its payload.
	 */
	public void response(ITObject params, int gid, int error) {
		if (isConnect == false)
			return;

		if (error == 0) {
			MainServer.instance.sendResponse(gid, error, params, sender);
		} else {
			MainServer.instance.sendResponse(gid, error, null, sender);
		}
	}

	public void sendEvent(String cmd, ITObject param) {
		if (isConnect == false)
			return;
		MainServer.instance.sendEvent(cmd, param, sender);
	}

	public ITObject getInfo() {
		ITObject playerData = new TObject();
		playerData.putInt("aid", playerid);
		playerData.putUtfString("nick", nick);
		playerData.putInt("sex", sex);
		playerData.putUtfString("portrait", portrait);
		if (StringUtil.isNotEmpty(gps_pos))
			playerData.putUtfString("pos", gps_pos);
		// An explicitly set ip wins; otherwise the session's address is used.
		String ip = this.ip;
		if (this.ip == null && sender != null) {
			ip = sender.getAddress();
		}
		playerData.putInt("ready", ready ? 1 : 0);
		playerData.putUtfString("ip", ip);
		playerData.putInt("seat", seat);
		
		playerData.putInt("online", isConnect ? 1 : 0);
		playerData.putBoolean("spectator", spectator);
		// Entrust fields are included only when the room has entrust enabled.
		if (room.openEntrust){
			playerData.putBoolean("entrust", entrust);
			playerData.putInt("entrust_time",  this.getEntrustActionLeftTime());
		}
		hp_info(playerData);
		return playerData;
	}

	public ITObject getReloadInfo() {
		ITObject playerData = new TObject();
		playerData.putInt("playerid", playerid);
		
		if (room.openEntrust && room.isEntrust){
			playerData.putBoolean("entrust", entrust);
			playerData.putInt("entrust_time",  this.getEntrustActionLeftTime());
			Global.logger.info("entrust_time getEntrustActionLeftTime() : "+this.getEntrustActionLeftTime());
		}
		// Tells a reconnecting client whether the player was sitting in a popup state.
		playerData.putBoolean("popup", stateMachine.curState instanceof PlayerPopupState);
		hp_info(playerData);
		return playerData;
	}

	public void destroy(boolean sysredis) {
		// Guarded so that repeated calls remove the player from the room only once.
		if (isDestroy)
			return;
		isDestroy = true;
		stopActionTimer();
		room.removePlayer(this, sysredis);
		if (sender != null)
			Global.sessionMgr.deleteSession(sender);
	}

	/**
	 * Moves seat numbers in a circle from 1 to maxPlayers until it finds an occupied,
	 * non-spectator seat. It gives up after maxPlayers probes and returns the current seat.
	 * Example: with maxPlayers 4, seat 4 and seats 1 to 3 empty, the probes run 1, 2, 3, 4 and
	 * return 4, the player's own seat.
	 */
	private int __checkSeat(int seat, int count, boolean add) {
		if (seat > room.maxPlayers) {
			seat = 1;
		} else if (seat <= 0) {
			seat = room.maxPlayers;
		}
		if (count == room.maxPlayers)
			return seat;
		Player player = room.playerMapBySeat.get(seat);
		if (player != null && !player.spectator)
			return seat;
		if (add) {
			seat++;
		} else {
			seat--;
		}
		count++;
		return __checkSeat(seat, count, add);
	}

	/**
	 * Call only after the seat is assigned and room.playerMapBySeat is filled; otherwise the
	 * neighbours are computed from incomplete data.
	 */
	public void initSeat() {
		this.nextSeat = __checkSeat(seat + 1, 1, true);
		this.lastSeat = __checkSeat(seat - 1, 1, false);
	}
	
	/**
	 * Per-round reset; also stops the action timer, which ends any entrust countdown.
	 */
	public void clear() {
		this.winer = 0;
		this.check_exit_limit = true;
		this.is_white = false;
		this.manualAutoCard = false;
		stopActionTimer();
	}

	public void redisEvent(int type, int num) {
		Global.eventCtr.redisEvent(this.playerid,type,num);
	}
	
	@Override
	public String toString() {
		// The session id is what appears in log lines such as the timer messages.
		return this.session_id;
	}
	
	public void hp_info(ITObject param){
		ITObject hp_info = TObject.newInstance();
		hp_info.putLong("cur_hp", hp.cur_hp);
		hp_info.putInt("round_actual_hp", hp.round_actual_hp);
		hp_info.putBoolean("upper_limit", hp.upper_limit);
		hp_info.putInt("total_hp", hp.total_hp);
		param.putTObject("hp_info", hp_info);
	}
	
	/**
	 * The current total plus what this round has added so far.
	 */
	public Long getHp(){
		return hp.cur_hp+hp.round_actual_hp;
	}
	
	/**
	 * Clears only the per-round HP fields; cur_hp and total_hp are kept.
	 */
	public void clearHp() {
		hp.round_actual_hp = 0;
		hp.round_answer_hp = 0;
		hp.upper_limit = false;
	}
	
	public int totalHp(){
		return hp.total_hp;
	}
	
	public int hpPumpValue(){
		return hp.total_hp;
	}
	public void setEntrustData(ITObject data){
		
	}
	
	/**
	 * With the entrust flag cleared, startActionTimer takes the non-entrust Redis branch. It
	 * restarts only if it is this player's turn.
	 */
	public void exitEntrust() {
		if (room.isEntrust()){
			this.entrust_round = 0;
			this.stopActionTimer();
			this.entrust = false;
			if(room.activeSeat == this.seat)
				this.startActionTimer();
		}
	}
}
