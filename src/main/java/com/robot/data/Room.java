/*
 * Runs one game room. The constructor builds its state from the room's Redis hash, start()
 * launches a dedicated thread, and run() then loops every few milliseconds, reading the room
 * status from Redis about once a second and firing timers and queued tasks while holding the
 * shared lock. Players move between four maps (everyone connected, seated, playing the current
 * game, spectators), and seating changes are mirrored to Redis through redis_room_map and
 * updateRedisMap. A game goes startGame then endGame, and endGame settles hp (CheckModifyHp before
 * redisUpdateHp), saves the round record and either destroys the room or returns it to the end
 * state. roomResult is empty here and protected, like the settlement methods, so a subclass can
 * override them.
 */
package com.robot.data;

import com.data.bean.AccountBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupMemberCache;
import com.robot.GPSUtil;
import com.robot.Global;
import com.robot.GroupPublisherService;
import com.robot.MainServer;
import com.robot.Util;
import com.robot.player.state.PlayerPopupState;
import com.robot.room.state.RoomDestoryGameState;
import com.robot.room.state.RoomEndState;
import com.robot.room.state.RoomInitState;
import com.robot.state.StateMachine;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;
import com.taurus.permanent.data.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import redis.clients.jedis.Jedis;

/**
 * Implements Runnable so that start() can run run() on the room's own thread; enqueueRunnable and
 * addTimer hand work to that thread.
 */
public class Room implements Runnable {
    /**
     * roomid is the bare id; room_key is "room:" plus that id, names the room's Redis hash and
     * prefixes the thread name and log lines.
     */
    public String roomid = "";
    public String room_key = "";

    public StateMachine stateMachine;

    /**
     * playerMapBySeat is keyed by seat number (1 to maxPlayers), the other three by player id. A
     * seated player sits in playerMapBySeat and playerMapById, a spectator in playerMapBySpectator
     * and playerMapById.
     */
    public final Map<Integer, Player> playerMapById = new HashMap<>(); //所有连接到房间的玩家,包括未入座及观战玩家
    public final Map<Integer, Player> playerMapBySeat = new HashMap<>(); //所有入座的玩家,正在进行游戏也包括当前未准备玩家
    /**
     * Filled in startGame from seated players not in the popup state, and cleared in endGame
     * unless the room is being destroyed; broadCastToServer only reaches players here.
     */
    public final Map<Integer, Player> playerMapByPlaying = new HashMap<>(); // 玩家数据,一局游戏中玩家进出需要记录数据
    public final Map<Integer, Player> playerMapBySpectator = new HashMap<>(); //没有座位的玩家

    public ITObject config;

    public int maxPlayers;
    public int startGameNum;

    private Thread roomUpdateThread;
    private volatile boolean isActive = false;
    public volatile boolean isDestroy = false;

    /**
     * Both are filled from other threads and consumed by the room thread in run(); producers and
     * consumer synchronize on the collection itself.
     */
    final BlockingQueue<Runnable> updateHandleList = new LinkedBlockingQueue<>();
    final List<Timer> timerList = new ArrayList<>();

    public int activeSeat = 0; //轮到的位置
    public int bankerSeat = 0; //庄家位置

    public int owner_id = 0;
    /**
     * Number of games started; startGame increments it before play, so it is 1 during the first
     * game and 0 means no game has started yet.
     */
    public Integer round = 0;
    public int maxRound=0; //总局数

    public boolean serverRload = false;
    public boolean isplaying=false;
    public boolean isBanDismiss = false;   //是否禁止解散

    public RoomDismiss dismissRunable; //房间解散

    /**
     * Held by run() while it processes timers and tasks, so other code synchronizing on this
     * object doesn't interleave with the room thread's work.
     */
    public Object lock = new Object();

    /**
     * In-memory copy of the room's Redis hash; updateRedisMap and saveSocre write the whole map
     * back with hmset, so anything put here is persisted on the next such call.
     */
    public Map<String, String> redis_room_map;

    /**
     * Key of the room's game record hash in group1_db5, built in the constructor from roomid and
     * create_time; saveRecRound and saveMilitaryTotal write into it.
     */
    public String military_key;

    public int pay = 0;         //支付方式
    public int pay_playerid = 0; //支付id
    public boolean pay_AA = false; //是否AA支付

    public boolean agent = false; //是否代开房间

    /**
     * 0 until the first game starts (removePlayer refunds only then), 1 once it has, 3 after
     * destroy; run() dismisses the room when it reads 2 from Redis.
     */
    public int status = 0; //房间状态

    public int groupId = 0;
    public int groupPid = 0;
    public int rewardType = 1;
    public int rewardValueType = 1;
    public int basePump = 0;
    public int totalPump = 0;

    public int xipai_rewardType = 1;
    public int anchou_rewardType = 1;
    public int xipai_rewardValueType = 1;
    public int anchou_rewardValueType = 1;

    public boolean aHeadReward = true;  //是否超过排名奖励

    /**
     * The hpData object from the options, set only for group rooms that have it; while null there
     * is no pump, no reward check and no hp multiplier.
     */
    public ITObject hpData; //盈利领取

    public boolean openEntrust; //托管开关
    /**
     * In milliseconds; the constructor derives it from tuoguan_active_time in seconds, and
     * openEntrust is true only when the result is positive.
     */
    public int entrustTime = 60000;
    public int entrusResultType = 1; 

    public int default_entrust_time = 2000; //默认托管时间
    public int def_actionTimer_time = 1000; //出牌时间

    public int kickTime = 0;

    public BasePlayBack playBackData;

    public boolean isEntrust = false; //是否托管状态

    public int endType = 1; // 1 正常结束 2 托管 3 禁止游戏人数  4 解散
    public List<Player> win; //大赢家
    public List<Player> loss; //输家

    public boolean roundSave = false; //是否回放数据保存

    public Player join_player;

    /**
     * Set in startGame when any seated player is in the gods set, with white_value derived there;
     * clear() and each startGame reset the flag.
     */
    public boolean while_list = false;
    public double white_value = 20;

    /**
     * Per-player fees charged by redisUpdateXiPaiPlayer and redisUpdateAnchouPlayer; both are also
     * reported by getRoomInfo.
     */
    public int xi_pai_score = 0;
    public int an_chou_score = 0;

    public int fengdingScore = 0;

    /**
     * Builds the room from its Redis hash fields; parseInt expects owner, maxPlayers, times, pay,
     * payer, AA, agent and status to hold integers, and gpid and rewardType too when group is
     * above 0, otherwise a NumberFormatException ends construction.
     */
    public Room(String roomid, Map<String, String> redis_room_map) {
        this.roomid = roomid;
        this.room_key = "room:" + roomid;
        if(owner_id == 0){
            // The owner field holds another Redis key, whose hash field id is the owner's player
            // id.
            String owner_key = redis_room_map.get("owner");
            String ownerid = Redis.use().hget(owner_key, "id");
            owner_id = Integer.parseInt(ownerid);
            // Appending create_time separates records of rooms with the same id, e.g. roomid
            // 100200 with create_time 55 gives military_10020055.
            military_key = "military_" + roomid + redis_room_map.get("create_time");
        }
        stateMachine = new StateMachine(this);
        stateMachine.changeState(Global.getState(RoomInitState.class));

        // Dropped so the hmset of the whole map in updateRedisMap and saveSocre can't overwrite
        // the cache_ver counter that roomUpdateEvent and destroy increment in Redis.
        redis_room_map.remove("cache_ver");
        this.redis_room_map = redis_room_map;

        win = new ArrayList<>();
        loss = new ArrayList<>();

        config = TObject.newFromJsonData(redis_room_map.get("options"));

        maxPlayers = Integer.parseInt(redis_room_map.get("maxPlayers"));
        maxRound = Integer.parseInt(redis_room_map.get("times"));
        // Copied into config so clients see the seat count, game count and AA flag through
        // getRoomInfo.
        config.putInt("maxPlayers", maxPlayers);
        config.putInt("times", maxRound);

        pay = Integer.parseInt(redis_room_map.get("pay"));
        pay_playerid = Integer.parseInt(redis_room_map.get("payer"));
        pay_AA = Integer.parseInt(redis_room_map.get("AA")) == 1;
        config.putInt("AA", (pay_AA?1:0));

        agent = Integer.parseInt(redis_room_map.get("agent")) > 0;
        status = Integer.parseInt(redis_room_map.get("status"));

        // Without start_num, startGameNum falls back to the seat count.
        if (config.containsKey("start_num")) {
            startGameNum = config.getInt("start_num");
        } else {
            startGameNum = maxPlayers;
        }

        // The null check covers an absent value; only exactly 1 bans dismissal.
        Integer banDismiss = config.getInt("isBanDismiss");
        if (banDismiss != null && banDismiss == 1) {
            isBanDismiss = true;
        } else {
            isBanDismiss = false;
        }

        dismissRunable = new RoomDismiss(this);

        this.xi_pai_score = 0;
        this.an_chou_score = 0;

        // Group settings are read only when group is above 0; other rooms keep the field defaults,
        // including no hpData and entrust off.
        if(redis_room_map.containsKey("group")){
            groupId = Integer.parseInt(redis_room_map.get("group"));
            if(groupId > 0){
                if(redis_room_map.containsKey("dismiss_time"))
                    dismissRunable.maxTime = Integer.parseInt(redis_room_map.get("dismiss_time"));
                if(redis_room_map.containsKey("kick_time"))
                    this.kickTime = Integer.parseInt(redis_room_map.get("kick_time"));
                groupPid = Integer.parseInt(redis_room_map.get("gpid"));
                groupPid = Integer.parseInt(redis_room_map.get("gpid"));
                rewardType = Integer.parseInt(redis_room_map.get("rewardType"));
                if(redis_room_map.get("rewardValueType")!=null)rewardValueType = Integer.parseInt(redis_room_map.get("rewardValueType"));
                if(redis_room_map.get("xipai_rewardType")!=null)xipai_rewardType = Integer.parseInt(redis_room_map.get("xipai_rewardType"));
                if(redis_room_map.get("xipai_rewardValueType")!=null)xipai_rewardValueType = Integer.parseInt(redis_room_map.get("xipai_rewardValueType"));
                if(redis_room_map.get("anchou_rewardType")!=null)anchou_rewardType = Integer.parseInt(redis_room_map.get("anchou_rewardType"));
                if(redis_room_map.get("anchou_rewardValueType")!=null)anchou_rewardValueType = Integer.parseInt(redis_room_map.get("anchou_rewardValueType"));
                if(config.containsKey("hpData")){
                    hpData = config.getTObject("hpData");
                    if(hpData.containsKey("basePump")){
                        basePump = hpData.getInt("basePump");
                    }
                }
                if (config.containsKey("tuoguan_active_time")) {
                    // Seconds to milliseconds, e.g. 30 gives 30000 and turns entrust on, while 0
                    // gives 0 and leaves it off.
                    entrustTime = config.getInt("tuoguan_active_time") * 1000;
                    openEntrust = entrustTime > 0;
                    entrusResultType = config.getInt("tuoguan_result_type");
                }
            }
        }
    }

    /**
     * True once the game count reaches maxRound, e.g. with maxRound 8 it turns true in the endGame
     * after the eighth startGame.
     */
    protected boolean totalType(){
        return round >= maxRound;
    }

    /**
     * A second call while active is ignored. Resetting last_read_status_time to 0 makes the first
     * loop pass read the Redis status at once.
     */
    public void start() {
        if (isActive) {
            return;
        }
        Global.logger.info(room_key + " thread start");
        last_read_status_time = 0;
        roomUpdateThread = new Thread(this, this.room_key + "_" + this.round);
        // Active before the thread runs, or its loop could see false and end at once.
        isActive = true;
        roomUpdateThread.start();
    }

    /**
     * Walks timerList from index onward by recursion: a running timer fires and the walk moves to
     * the next index, a stopped one is removed and the same index is tried again, since removal
     * shifts the rest down. E.g. [A running, B stopped, C running] runs A, removes B, then runs C
     * at index 1.
     */
    private void handleTimer(int index) {
        if (isDestroy) {
            return;
        }
        if (timerList.size() > index) {
            Timer timer = timerList.get(index);
            if (timer.isRuning()) {
                timer.executeTask();
                handleTimer(index + 1);
            } else {
                synchronized (timerList) {
                    timerList.remove(index);
                }
                handleTimer(index);
            }
        }
    }

    /**
     * Drains the queue one task per recursion until it is empty, so a task queued by another task
     * still runs in the same pass; a destroy during a task stops the drain.
     */
    private void handleTask() {
        if (isDestroy) {
            return;
        }
        if (updateHandleList.size() > 0) {
            Runnable tem = null;
            synchronized (updateHandleList) {
                tem = updateHandleList.poll();
            }
            if (tem == null) {
                return;
            }
            tem.run();
            handleTask();
        }
    }

    /**
     * Time of the last Redis status read; run() reads again once more than 1000 ms have passed.
     */
    private long last_read_status_time = 0;
    /**
     * Loops until deactivated or destroyed, each pass holding lock, and sleeps 5 ms between passes
     * outside the lock so other threads can take it.
     */
    @Override
    public void run() {
        Global.logger.info(this.room_key + " thread run");
        while (isActive && !isDestroy) {
            try {
                synchronized (lock) {
                    if(System.currentTimeMillis() - last_read_status_time > 1000){
                        last_read_status_time = System.currentTimeMillis();
                        // An empty status field or status 2 is treated as dismissal; continue then
                        // goes straight back to the loop test.
                        String status = Redis.use().hget(this.room_key, "status");
                        if(!StringUtil.isNotEmpty(status)){
                            Global.roomMgr.dismissRoom(this.roomid, false);
                            continue;
                        }
                        int tem = Integer.parseInt(status);
                        if(tem==2 || tem==2) { //房间解散
                            Global.roomMgr.dismissRoom(this.roomid, false);
                            continue;
                        }
                    }
                    handleTimer(0);
                    // Timers and tasks can destroy the room, so the pass stops there when they do.
                    if (isDestroy) {
                        continue;
                    }
                    handleTask();
                    if (isDestroy) {
                        continue;
                    }
                }
                Thread.sleep(5);
            } catch (InterruptedException e) {
                this.isActive = false;
                Global.logger.error("["+this.room_key+"] room thread interrupted!");
            } catch (Throwable t) {
                Global.logger.error("[" + this.room_key + "] exception!", t);
            }
        }
        Global.logger.info(this.room_key + " thread stop");
    }

    /**
     * Queues work for the room thread; it is dropped silently when the room isn't active (before
     * start() or after destroy) or when null.
     */
    public void enqueueRunnable(Runnable runnable) {
        if (!this.isActive) {
            return;
        }
        if (runnable == null) {
            return;
        }
        synchronized (updateHandleList) {
            this.updateHandleList.add(runnable);
        }
    }

    /**
     * Starts the timer and registers it for handleTimer in one locked step; like enqueueRunnable
     * it ignores null and inactive rooms.
     */
    public void addTimer(Timer timer) {
        if (!this.isActive) {
            return;
        }
        if (timer == null) {
            return;
        }
        synchronized (timerList) {
            this.timerList.add(timer);
            timer.start();
        }
    }

    /**
     * Begins a game: each seated player has per-game data reset, their black/white status read and
     * is added to playerMapByPlaying, then round is bumped and synced. start() must have run
     * first, because updateRound renames the room thread.
     */
    public void startGame(){
        this.while_list = false;
        for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()){
            Player player = entry.getValue();
            player.clear();
            // A player in the popup state is cleared but gets no round count, status reads or seat
            // setup, and is not added to playerMapByPlaying.
            if(player.stateMachine.curState instanceof PlayerPopupState){
                continue;
            }
            player.already_round ++;
            player.ready = false;

            player.is_white = false;
            player.black_white_status = 0;
            
            // The member hash may point at a shared group_black_key hash; without one the member's
            // own hash is read.
            final String gm_key = GroupMemberCache.genKey(this.groupId, player.playerid);
            String black_key = Redis.use("group1_db10").hget(gm_key, "group_black_key");
            if (StringUtil.isEmpty(black_key)) {
                black_key = gm_key;
            }

            final String black = Redis.use("group1_db10").hget(black_key, "black");
            final String black_rate = Redis.use("group1_db10").hget(black_key, "group_black_rate");
            // black 0 or any other value gives status 0 with rate 0; 1 and 2 set the status and
            // read the rate as an integer, using 10 when it doesn't parse and leaving
            // black_white_rate unassigned here when the field is empty.
            if(StringUtil.isNotEmpty(black)&&black.equals("0"))
            {
                player.black_white_status = 0;
                player.black_white_rate = 0.0d;
            }
            else if(StringUtil.isNotEmpty(black)&&black.equals("1"))
            {
                player.black_white_status = 1;
                if (StringUtil.isNotEmpty(black_rate)) { //0.1的概率就是 10
                    try {
                        player.black_white_rate = Integer.parseInt(black_rate);
                    }
                    catch (NumberFormatException e) {
                        player.black_white_rate = 10.0d;
                    }
                }
            }
            else if(StringUtil.isNotEmpty(black)&&black.equals("2"))
            {
                player.black_white_status = 2;
                if (StringUtil.isNotEmpty(black_rate)) { // 0.1的概率就是 90 (实际就是100-白名单概率)
                    try {
                        player.black_white_rate = Integer.parseInt(black_rate);
                    }
                    catch (NumberFormatException e) {
                        player.black_white_rate = 10.0d;
                    }
                }
            }else
            {
                player.black_white_status = 0;
                player.black_white_rate = 0.0d;
            }
            
            // Membership in the gods set marks this player as white and flags the whole room
            // through while_list.
            if(Redis.use("group1_db1").sismember("gods", Integer.toString(player.playerid))) // 是否是白名单玩家
            {
                player.is_white = true;
                
                while_list = true;

                // A value for this game id takes precedence over the player's own gods_value;
                // either is inverted into white_value, e.g. 30 gives 70, above 100 gives 0, and 0
                // or less gives 100, and with neither it is 100. As a room field, the last white
                // player in iteration order sets it.
                final String StrGameWhiteValue = Redis.use("group1_db1").hget("gods_game_value", Integer.toString(Global.gameId));
                if (StringUtil.isNotEmpty(StrGameWhiteValue)) {
                    Global.logger.info("tester gods_game_value:"+Global.gameId+" rate:" + StrGameWhiteValue);
                    white_value = Integer.parseInt(StrGameWhiteValue);
                    // 如果是大于100的时候，概率为0, 因为对于所有玩家都是赢的局
                    // 如果是小于0的时候，概率为100, 因为对于赢的局都是要加的
                    if (white_value > 100 ) {
                        white_value = 0;
                    }
                    else if(white_value <= 0) { 
                        white_value = 100;
                    }
                    else {
                        white_value =  100 - white_value; // 这里概率要取反
                    }

                } else {
                    final String StrWhiteValue = Redis.use("group1_db1").hget("gods_value", Integer.toString(player.playerid));
                    if (StringUtil.isNotEmpty(StrWhiteValue)) {
                        white_value = Integer.parseInt(StrWhiteValue);
                        // 如果是大于100的时候，概率为0, 因为对于所有玩家都是赢的局
                        // 如果是小于0的时候，概率为100, 因为对于赢的局都是要加的
                        if (white_value > 100 ) {
                            white_value = 0;
                        }
                        else if(white_value <= 0) { 
                            white_value = 100;
                        }
                        else {
                            white_value =  100 - white_value; // 这里概率要取反
                        }
                    } else { // 不在里面那就是一般白名单他任然有赢的机会所以概率要设为100
                        white_value = 100;
                    } 
                }
            }
            player.initSeat();
            this.playerMapByPlaying.put(player.playerid, player);
        }
        // Only the first game of a fresh room moves status 0 to 1 and sets open to 0, in memory
        // and in Redis; from then on removePlayer no longer refunds.
        if(this.round == 0 && status == 0){
            status = 1;
            this.redis_room_map.put("status", status + "");
            Redis.use().hset(this.room_key, "status", status + "");
            this.redis_room_map.put("open", "0");
            Redis.use().hset(this.room_key, "open", "0");
        }
        // roundSave is reset so saveRecRound records this new round; updateRound pushes round to
        // Redis and the thread name, and clearHp resets each seated player's per-game hp data.
        this.round ++;
        this.isplaying = true;
        this.roundSave = false;
        this.updateRound();
        clearHp();
    }

    /**
     * Empty hook called by endGame when the room continues to another game.
     */
    protected void roomResult(){ }

    /**
     * Clears the shuffle flag of seated players; endGame calls it before hp settlement.
     */
    public void CountXiPai() { // 清除当局洗牌的玩家标记
        for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()){
            Player player = entry.getValue();
            if (player.xi_pai) {
                player.xi_pai = false;
            }
        }
    }
    /**
     * Ends a game. total becomes true when games run out, an entrust rule ends the room, or
     * redisUpdateHp finds a player under an hp limit. CheckModifyHp must run before redisUpdateHp,
     * as it sets the d_real_score and negative_score values that redisUpdateHpPlayer reads.
     */
    public void endGame(){
        boolean total = totalType();
        if(!total){
            total = entrustTotal();
        }
        
        CountXiPai();
       
        this.CheckModifyHp();

        boolean settlement = this.redisUpdateHp();

        total = total || settlement;

        // The round is recorded before the final totals so the last game is in the record;
        // roundSave then stops a later dismissal save from writing it twice.
        saveRecRound();
        if(total){
            saveMilitaryTotal(false);
        }else{ roomResult(); }

        // Manual auto-play lasts one game: it is switched off for every player, and in entrust
        // mode the player's entrust flag is cleared and the client updated.
        for(Map.Entry<Integer, Player> entry: playerMapById.entrySet()) {
            final Player entrustPlayer = entry.getValue();
            if(entrustPlayer.manualAutoCard){
                entrustPlayer.manualAutoCard = false;
                if(entrustPlayer.room.isEntrust()){
                    entrustPlayer.entrust = false;
                    Global.gameCtr.updatePlayerEntrust(entrustPlayer);
                }
            } 
        }

        // A final game hands over to the destroy state with playerMapByPlaying intact; otherwise
        // the playing map and the in-game flags are reset for the next game.
        if(total){
            stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
        }else{
            stateMachine.changeState(Global.getState(RoomEndState.class));
            this.playerMapByPlaying.clear();
            this.clear();
        }
    }

    /**
     * Copies each seated player's total score into the map under their score_key, then writes the
     * whole map to the room hash.
     */
    public void saveSocre(){
        for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()) {
            Player p = entry.getValue();
            this.redis_room_map.put(p.score_key, p.score.total_score+"");
        }
        Redis.use().hmset(this.room_key,this.redis_room_map);
    }

    /**
     * Rebuilds a seated player after a server reload from the account cache and the room hash:
     * total score from score_key (0 if absent), hp from Util.readRedisHp, already_round set to the
     * current round. The player starts offline, with no sender and net_key set to now.
     */
    protected Player loadReloadPlayer(int player_id, int seat){
        AccountBean acc = AccountCache.getAccount(player_id);
        Player player = MainServer.instance.newPlayer(player_id, this, acc.redis_key);
        player.seat = seat;
        player.nick = acc.nick;
        player.sex = acc.sex;
        player.portrait = acc.portrait;
        String score_str = this.redis_room_map.get(player.score_key);
        int num = StringUtil.isNotEmpty(score_str) ? Integer.parseInt(score_str) : 0;
        player.score.total_score = num;
        player.setSender(null);
        player.offlineTime = System.currentTimeMillis();
        this.redis_room_map.put(player.net_key, player.offlineTime+"");
        player.already_round = round;
        player.hp.cur_hp = Util.readRedisHp(this.groupId, player.playerid);
        if(groupId > 0) player.prs = this.redis_room_map.get("prs_"+player.playerid);
        // reload true skips the Redis writes and score reset in addPlayer.
        this.addPlayer(player, true, true);
        return player;
    }

    /**
     * Reload path, doing nothing unless the hash has players. players and seats are the parallel
     * arrays written by updateRedisMap, so entry i of each belong together.
     */
    public void loadRedisPlayer() {
        if (this.redis_room_map != null && this.redis_room_map.containsKey("players")) {
            serverRload = true;
            status = Integer.parseInt(redis_room_map.get("status"));
            if(redis_room_map.containsKey("round")){
                // The stored round is lowered by one, floored at 0, so the next startGame numbers
                // the interrupted game again, e.g. stored 3 becomes 2 and startGame makes it 3.
                round = Math.max(Integer.parseInt(redis_room_map.get("round"))-1,0);
            }
            ITArray players = TArray.newFromJsonData(redis_room_map.get("players"));
            ITArray seats = TArray.newFromJsonData(redis_room_map.get("seats"));
            for (int i = 0; i < players.size(); i++) {
                int player_id = players.getInt(i);
                loadReloadPlayer(player_id, seats.getInt(i));
            }
        }
    }

    /**
     * Registers a player. On a fresh join (reload false) a seated player gets the lowest free
     * seat, the seat is written to the player's session hash, the offline mark is dropped and the
     * score starts at "0". Only fresh seated joins sync the seat list to Redis.
     */
    public void addPlayer(Player player, boolean reload, boolean onseat){
        if(!reload){
            if(onseat){
                player.seat = this.getSeat();
            }
            Redis.use().hset(player.session_id, "seat", player.seat+"");
            // prs is read from the room hash in Redis, not from the in-memory map.
            if(groupId > 0) player.prs = Redis.use().hget(this.room_key, "prs_"+player.playerid);
            this.redis_room_map.remove(player.net_key);
            this.redis_room_map.put(player.score_key, "0");
        }
        if(onseat){
            this.playerMapBySeat.put(player.seat, player);
        }else{
            this.playerMapBySpectator.put(player.playerid, player);
        }
        this.playerMapById.put(player.playerid, player);
        if(!reload && onseat){
            this.updateRedisMap();
        }
    }

    /**
     * Seats a spectator at the lowest free seat and marks them ready. When every seat is taken
     * getSeat returns 1, which is occupied, so the containsKey test makes this return false.
     */
    public boolean joinSeat(Player owner) {
        if (owner.spectator) {
            int seat = getSeat();
            if(seat == 0){
                return false;
            }
            if(!this.playerMapBySeat.containsKey(seat)) {
                owner.ready = true;
                owner.seat = seat;
                this.playerMapBySeat.put(owner.seat, owner);
                this.playerMapBySpectator.remove(owner.playerid);
                this.updateRedisMap();
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a seated player back to spectators. If the banker leaves between games, every seated
     * player's links are rebuilt with initSeat and the banker passes to the leaver's nextSeat; if
     * the banker is the only one seated, banker resets to 0.
     */
    public boolean exitSeat(Player player) {
        if(this.playerMapBySeat.containsKey(player.seat)){
            if(!this.isplaying && player.seat == this.bankerSeat){
                if(this.playerMapBySeat.size() > 1){
                    for(Player tem:this.playerMapBySeat.values()) {
                        tem.initSeat();
                    }
                    this.bankerSeat = player.nextSeat;
                }else{
                    this.bankerSeat = 0;
                }
            }
            this.playerMapBySeat.remove(player.seat);
            this.playerMapBySpectator.put(player.playerid, player);
            this.updateRedisMap();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Takes the player out of all four maps. Refunds apply only before the first game (status 0)
     * with a positive pay: in AA rooms every leaver is refunded, otherwise only the payer, and
     * only in rooms not opened by an agent.
     */
    public void removePlayer(Player player, boolean sysredis) {
        this.playerMapBySeat.remove(player.seat);
        this.playerMapById.remove(player.playerid);
        this.playerMapByPlaying.remove(player.playerid);
        this.playerMapBySpectator.remove(player.playerid);
        if(status == 0 && pay>0){
            if(pay_AA){
                Global.eventCtr.refundDiamo(player.playerid, pay, groupId, groupPid);
            }else if(pay_playerid == player.playerid && !agent){
                Global.eventCtr.refundDiamo(player.playerid, pay, groupId, groupPid);
            }
        }
        Global.gameCtr.delRoomSeat(player.session_id, this.room_key);
        
        // With sysredis the score entry is dropped and the seat list rewritten; otherwise Redis
        // keeps the old players and seats until the next sync.
        if(sysredis){
            this.redis_room_map.remove(player.score_key);
            this.updateRedisMap();
        }
    }

    /**
     * Builds players and seats from one pass over playerMapBySeat so the two JSON arrays stay
     * index-aligned, e.g. seats [1,3] with players [101,205], then writes the whole map and
     * publishes an update.
     */
    public void updateRedisMap() {
        Iterator<Map.Entry<Integer, Player>> it = this.playerMapBySeat.entrySet().iterator();
        List<Integer> seat_list = new ArrayList<>();
        List<Integer> player_list = new ArrayList<>();
        while(it.hasNext()){
            Map.Entry<Integer, Player> entry = it.next();
            seat_list.add(entry.getKey());
            player_list.add(entry.getValue().playerid);
        }
        this.redis_room_map.put("players", Util.toTArray(player_list).toJson());
        this.redis_room_map.put("seats", Util.toTArray(seat_list).toJson());
        Redis.use().hmset(this.room_key,this.redis_room_map);
        roomUpdateEvent();
    }

    /**
     * Public room snapshot: config, round, getInfo of each seated player and the two fee amounts;
     * spectators are not listed.
     */
    public ITObject getRoomInfo() {
        ITObject data = new TObject();
        data.putTObject("config", config);
        data.putInt("round", round);

        TArray playerData = new TArray();
        for(Map.Entry<Integer, Player> entry: this.playerMapBySeat.entrySet()) {
            Player player = entry.getValue();
            playerData.addTObject(player.getInfo());
        }
        data.putTArray("playerData", playerData);
        
        data.putInt("xipai_score", xi_pai_score);
        data.putInt("anchou_score", an_chou_score);
        return data;
    }

    /**
     * Snapshot for a reconnect: turn seat, banker seat, whether a game is in progress and each
     * seated player's reload info.
     */
    public ITObject getReloadInfo(Player player) {
        ITObject data = new TObject();
        data.putInt("active_seat", this.activeSeat);
        data.putInt("banker_seat", this.bankerSeat);
        data.putBoolean("playing", this.isplaying);

        ITArray info_list = TArray.newInstance();
        for(Map.Entry<Integer, Player> entry: this.playerMapBySeat.entrySet()) {
            info_list.addTObject(entry.getValue().getReloadInfo());
        }
        data.putTArray("info_list", info_list);
        return data;
    }

    /**
     * Sends to every connected player in playerMapById, spectators included, except
     * withOutPlayerid; destroy and notifyXiPai pass 0 there. Nothing is sent once the room is
     * inactive, so destroy broadcasts before clearing isActive.
     */
    public void broadCastToClient(int withOutPlayerid, String cmd, ITObject param) {
        if (!isActive) {
            return;
        }
        List<Session> list = new ArrayList<>();
        for (Map.Entry<Integer, Player> entry : this.playerMapById.entrySet()) {
            Player player = entry.getValue();
            if (player.playerid == withOutPlayerid) {
                continue;
            }
            if (!player.isConnect) {
                continue;
            }
            list.add(player.sender);
        }
        MainServer.instance.sendEvent(cmd, param, list);
    }

    /**
     * Unlike broadCastToClient this reaches only playerMapByPlaying and runs each player's state
     * machine on the caller's thread.
     */
    public void broadCastToServer(int withOutPlayerid, String cmd, Object param) {
        if (!isActive) {
            return;
        }
        for (java.util.Map.Entry<Integer, Player> entry : this.playerMapByPlaying.entrySet()) {
            Player player = entry.getValue();
            if (player.playerid == withOutPlayerid) {
                continue;
            }
            player.stateMachine.execute(cmd, 0, param);
        }
    }

    /**
     * Returns the lowest seat from 1 to maxPlayers not in playerMapBySeat, e.g. 3 when seats 1 and
     * 2 are taken with maxPlayers 4. A full or inactive room yields 1, so the result is not proof
     * of a free seat.
     */
    public int getSeat() {
        if (!isActive) {
            return 1;
        }
        for(int seat = 1; seat <= maxPlayers; seat ++){
            if(!this.playerMapBySeat.containsKey(seat)){
                return seat;
            }
        }
        return 1;
    }

    /**
     * Mirrors round into the map, Redis and the thread name, whose suffix start() also sets.
     */
    private void updateRound () {
        this.redis_room_map.put("round", round.toString());
        this.roomUpdateThread.setName(this.room_key + "_" + this.round);
        Redis.use().hset(this.room_key,"round", round.toString());
        roomUpdateEvent();
    }

    /**
     * Seatless players are skipped. A connected player's net_key is removed; a disconnected one
     * gets the current time stored there.
     */
    public void updatePlayerOffline(Player player){
        if(player.seat == 0)return;
        if(player.isConnect){
            this.redis_room_map.remove(player.net_key);
            Redis.use().hdel(this.room_key,player.net_key);
        }else{
            player.offlineTime = System.currentTimeMillis();
            this.redis_room_map.put(player.net_key, player.offlineTime+"");
            Redis.use().hset(this.room_key,player.net_key,this.redis_room_map.get(player.net_key));
        }
        roomUpdateEvent();
    }

    /**
     * Writes this round's record into the group1_db5 hash: header fields the first time the key
     * appears, then round, round_N with each seated player's nick, round score and round hp, and
     * rec_N with the playback JSON, e.g. round_2 and rec_2 for round 2. No playback data, or
     * roundSave already set, makes it a no-op.
     */
    public void saveRecRound(){
        if(playBackData == null || roundSave)
            return;
        ITArray plist = TArray.newInstance();
        Jedis jedis5 = Redis.use("group1_db5").getJedis();
        try{
            if(!jedis5.exists(this.military_key)){
                Map<String, String> militart_map = new HashMap<>();
                militart_map.put("game_id", Global.gameId+"");
                militart_map.put("room_id", this.roomid);
                militart_map.put("groupId", this.groupId+"");
                militart_map.put("create_time", this.redis_room_map.get("create_time"));
                int hp_times = hpData != null ? hpData.getInt("times"):0;
                militart_map.put("hp_times",hp_times+"");
                militart_map.put("groupPid", this.groupPid+"");
                jedis5.hmset(this.military_key, militart_map);
            }
            jedis5.hset(this.military_key, "round", round.toString());
            for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()){
                Player player = entry.getValue();
                ITObject pdata = TObject.newInstance();
                pdata.putUtfString("nick", player.nick);
                pdata.putInt("score", player.score.round_score);
                if(player.hp != null){
                    pdata.putInt("hp", player.hp.round_actual_hp);
                }
                plist.addTObject(pdata);
            }
            jedis5.hset(this.military_key, "round_" + round, plist.toJson());
            String json = playBackData.getData().toJson();
            jedis5.hset(this.military_key, "rec_" + round, json);
            Global.logger.info("json: "+json);
            this.roundSave = true;
        } finally {
            // The pooled connection goes back to the pool even if a write fails.
            jedis5.close();
        }
    }

    /**
     * Final settlement. dissmiss true records the current round first and sets endType 4.
     * roomPlayerHpPump runs before the per-player loop because the stored hp subtracts the
     * practicalHpPump it fills.
     */
    public void saveMilitaryTotal(boolean dissmiss) { // 解散
        if(dissmiss){
            saveRecRound(); //保存当前解散回放
        }
        endType = dissmiss ? 4 : endType;
        int scoreWin = 0, roomMoney=0;
        boolean hpPump = false;
        Jedis jedis5 = Redis.use("group1_db5").getJedis();
        int totalPumpHp = 0;
        try{
            ITArray plist = TArray.newInstance();
            boolean isMilitary = jedis5.exists(military_key);
            int time = (int)(System.currentTimeMillis()/1000);

            totalPumpHp = roomPlayerHpPump();

            for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()){
                Player player = entry.getValue();
                // Seated players who never played a game are left out of the record and of all
                // settlement.
                if(player.already_round==0)continue;
                Global.eventCtr.redisOver(player, time, isMilitary?military_key:null);
                // Only agent-opened group rooms track the top total_hp and whether anyone was
                // pumped, for the group events below.
                if(agent && groupId > 0){
                    if(player.hp.total_hp > scoreWin){
                        scoreWin = player.hp.total_hp;
                    }
                    if(player.practicalHpPump > 0){
                        hpPump = true;
                    }
                }
                ITObject pdata = TObject.newInstance();
                pdata = TObject.newInstance();
                pdata.putUtfString("nick", player.nick);
                pdata.putUtfString("portrait", player.portrait);
                pdata.putInt("score", player.score.total_score);
                if(player.hp != null){
                    // Taken before the roomMoney surcharge added further down, so the record
                    // doesn't include it.
                    pdata.putInt("hp", player.hp.total_hp-player.practicalHpPump);
                }
                pdata.putInt("accId", player.playerid);


                plist.addTObject(pdata);
            }
            //判断玩家分数，如果不满足点，则取消奖励
            if(hpData != null){
                // For type 1 a surcharge applies when even the top player misses the threshold:
                // with UpperLimit 50 and UpperLimitReward 5, a top value of 30 sets aHeadReward
                // false and keeps roomMoney 5, while 60 sets roomMoney to 0. The threshold comes
                // from the top-level keys when UpperLimitReward is positive, else from the first
                // rewards_list entry.
                int type = hpData.containsKey("type") ? hpData.getInt("type") : 2;
                if(type==1){
                    int lowerThanValue=0;
                    if(hpData.containsKey("UpperLimitReward") && hpData.getInt("UpperLimitReward")>0 ){
                        if(hpData.containsKey("UpperLimit")){
                            lowerThanValue =  hpData.getInt("UpperLimit");
                            roomMoney = hpData.getInt("UpperLimitReward");
                        }
                    }else if(hpData.containsKey("rewards_list")){
                        ITArray rewards_list = hpData.getTArray("rewards_list");
                        if(rewards_list.size()>0){
                            lowerThanValue =  rewards_list.getTObject(0).getInt("UpperLimit");
                            if(rewards_list.getTObject(0).containsKey("UpperLimitReward")){
                                roomMoney =  rewards_list.getTObject(0).getInt("UpperLimitReward");
                            }
                        }
                    }
                    if(scoreDesc().size() >0 && scoreDesc().get(0).hpPumpValue() < lowerThanValue && roomMoney >0 ){
                        aHeadReward = false;
                    }else{
                        roomMoney = 0;
                    }
                }
            }
            // Totals, hpData and end time go into the record only if it already exists, and the
            // key then expires after 259200 seconds, three days.
            if(isMilitary){
                Map<String, String> map = new HashMap<>();
                map.put("totalScore", plist.toJson());
                if(hpData != null){
                    map.put("hpData", hpData.toJson());
                }
                map.put("create_time", time+"");
                jedis5.hmset(military_key, map);
                jedis5.expire(military_key, 259200);
            }
        } finally {
            jedis5.close();
        }

        // basePump is taken off the summed pump, floored at 0, e.g. 12 with basePump 5 gives 7;
        // with no pump totalPump keeps its value.
        if(totalPumpHp > 0 ){
            if(totalPumpHp >= basePump){
                totalPump = totalPumpHp-basePump;
            }else{
                totalPump = 0;
            }
        }

        // For agent-opened group rooms: the group round is reported, the surcharge is added to
        // each counted player and to totalPump, then each player's hp goes through redisFag, whose
        // result is their new current hp, and their group round is recorded, flagged as top winner
        // when total_hp equals the positive top value, so ties all count.
        if(agent && groupId > 0){
            Global.eventCtr.redisGroupRound(this, groupId, groupPid, hpPump?1:0);

            for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()) {
                Player player = entry.getValue();
                if (player.already_round == 0) continue;
                if(aHeadReward == false && roomMoney > 0){
                    player.practicalHpPump += roomMoney;
                    totalPump += roomMoney;
                }
            }

            for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()){
                Player player = entry.getValue();
                if(player.already_round == 0)continue;
                long curHp = 0;
                if(aHeadReward == false && roomMoney > 0){
                    curHp = Global.eventCtr.redisFag(player, 0, hpPump||player.practicalHpPump>0, true, 0, false, false, null);
                }else{
                    curHp = Global.eventCtr.redisFag(player, 0, hpPump||player.practicalHpPump>0, false, 0, false, false, null);
                }
                Global.eventCtr.redisGroupMemberRound(player, groupPid, scoreWin > 0 && player.hp.total_hp == scoreWin, hpPump, (int)curHp);
            }
        }

    }

    /**
     * Counts seated players with at least one game played; getValidPlayerList returns their ids.
     */
    public int getValidPlayer(){
        int count=0;
        for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()){
            Player player = entry.getValue();
            if(player.already_round==0)continue;
            count++;
        }
        return count;
    }

    public ITArray getValidPlayerList(){
        ITArray array = TArray.newInstance();
        for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()){
            Player player = entry.getValue();
            if(player.already_round==0)continue;
            array.addInt(player.playerid);
        }
        return array;
    }

    /**
     * Resets only the in-game flags; seats, scores and round stay.
     */
    public void clear(){
        isplaying = false;
        this.while_list = false;
    }

    /**
     * Repeat calls return at once through isDestroy. Clients are told while the room is still
     * active, and players are destroyed by iterating a copy of playerMapById rather than the live
     * map. Redis status becomes 3, cache_ver is bumped, the hash expires in 20 seconds, and
     * interrupting the thread ends run().
     */
    public void destroy(boolean sendEvt) {
        if(isDestroy){
            return;
        }
        broadCastToClient(0, "2008", null);
        List<Player> playerlist = new ArrayList<>(this.playerMapById.values());
        for(Player player:playerlist) {
            player.destroy(false);
        }
        status = 3;
        Redis.use().hset(this.room_key,"status", status+"");
        Redis.use().hincrBy(this.room_key, "cache_ver", 1);

        Redis.use().expire(this.room_key, 20);

        if(sendEvt && groupId > 0){
            GroupPublisherService.delRoomEvt(groupId, this.roomid);
        }

        this.isDestroy = true;
        this.isActive = false;
        this.timerList.clear();
        this.playerMapById.clear();
        this.playerMapBySeat.clear();
        this.playerMapByPlaying.clear();
        this.playerMapBySpectator.clear();
        roomUpdateThread.interrupt();
    }

    @Override
    public String toString() {
        return this.room_key;
    }

    /**
     * Sums practicalHpPump over the players chosen by limitPump: 0 takes the top value plus ties,
     * 4 takes every player who played with the top value as criterion, 1 takes everyone with a
     * value of 0 or more, and 2 or 3 take players down to that rank, ties sharing a rank. Without
     * hpData, or with a top value of 0 or less in modes 0 and 4, it returns 0.
     */
    private int roomPlayerHpPump() {
        int totalPump = 0;
        if (hpData != null) {
            List<Player> pumpPlay = new ArrayList<>();
            int limitPump = hpData.containsKey("limitPump")
                               // 0 无限制, 1 达到人数, 2 第二名 ,3 第三名, 4 所有赢家
                               ? hpData.getInt("limitPump") : 0;
            int criterion = 0;
            if (limitPump == 0 || limitPump == 4) {
                List<Player> list = scoreDesc();
                if (list.size() == 0) return 0;
                Player winner = list.get(0);
                if (winner.hpPumpValue() <= 0) return 0;
                if (limitPump == 0) {
                    pumpPlay.add(winner);
                    pumpPlay.addAll(scoreEq(winner));
                }else {
                    pumpPlay.addAll(alreadyRoundPlayer());
                    criterion = winner.hpPumpValue();
                }

            } else if (1 <= limitPump && limitPump <= 3) {
                if (limitPump == 1) {
                    alreadyRoundPlayer().forEach(player -> {
                        if (player.hpPumpValue() >= 0) pumpPlay.add(player);
                    });
                } else if (limitPump > 1) { // 同分玩家算作同一名次
                    int num = 0, temp_hp = 0;
                    List<Player> l = scoreDesc();
                    for(Player player:l){
                        if (player.hpPumpValue() >= 0) {
                            pumpPlay.add(player);
                            if (temp_hp != player.hpPumpValue()) num ++;
                            if (!(num < limitPump)) {
                                pumpPlay.addAll(scoreEq(player));
                                break;
                            }
                            temp_hp = player.hpPumpValue();
                        }
                    }
                }
            }
            for(Player play:pumpPlay){
                totalPump += hpPump(play, limitPump, criterion);
            }
        }
        return totalPump;
    }

    /**
     * Computes one player's pump and stores it in practicalHpPump only when positive; the return
     * is that field, so a zero result returns whatever it already held. An exception is logged and
     * the field still returned.
     */
    private int hpPump(Player player, int limitPump, int criterion) {
        try {
            int type = this.hpData.containsKey("type") ? this.hpData.getInt("type") : 2;
            int _upperLimit = 0;
            int _pumpProportion = 0;
            int practicalHpPump = 0;
            // Type 1 is a flat amount once a threshold is met. With rewards_list, tiers are
            // scanned last to first and the first met wins, e.g. tiers {UpperLimit 10,
            // pumpProportion 1} and {50, 3} give 3 for a value of 60 and 1 for 20. In mode 4 the
            // amount is split by integer division over players who played, e.g. 10 over 3 gives 3.
            if (type ==1) {
                if (hpData.containsKey("pumpProportion") && hpData.containsKey("UpperLimit")) {
                    _upperLimit = hpData.getInt("UpperLimit");
                    _pumpProportion = hpData.getInt("pumpProportion");
                    if (limitPump == 4) { // 所有参与玩家均分
                        practicalHpPump = (criterion >= _upperLimit) ? (int)Math.ceil(_pumpProportion /alreadyRoundPlayer().size()) : 0; //实际倍率
                    }else{
                        practicalHpPump = player.hpPumpValue() >= _upperLimit ? _pumpProportion : 0; //实际倍率
                    }
                } else if (hpData.containsKey("rewards_list")) {
                    ITArray rewards_list = hpData.getTArray("rewards_list");
                    for(int i = rewards_list.size()-1; i >= 0; i--){
                        ITObject object = rewards_list.getTObject(i);
                        _upperLimit = object.getInt("UpperLimit");
                        _pumpProportion = object.getInt("pumpProportion");
                        if (limitPump == 4) {
                            if (criterion >= _upperLimit) {
                                practicalHpPump = (int)Math.ceil(_pumpProportion  / alreadyRoundPlayer().size()); //实际倍率
                                break;
                            }
                        } else {
                            if (player.hpPumpValue() >= _upperLimit) {
                                practicalHpPump =  _pumpProportion; //实际倍率
                                break;
                            }
                        }
                    }
                }

            }else if(type == 2 && limitPump != 4){
                if (hpData.containsKey("pumpProportion") && hpData.containsKey("UpperLimit")) {
                    _upperLimit = hpData.getInt("UpperLimit");
                    _pumpProportion = hpData.getInt("pumpProportion");
                }else if (hpData.containsKey("rewards_list")) {
                    ITArray rewards_list = hpData.getTArray("rewards_list");
                    if(rewards_list.size() > 0 ){
                        _upperLimit =  rewards_list.getTObject(0).getInt("UpperLimit");
                        _pumpProportion = rewards_list.getTObject(0).getInt("pumpProportion");
                    }
                }
                // 按比例计算，_upperLimit 不为 0 时封顶
                int hpPump =(int) Math.ceil(player.hpPumpValue() * (_pumpProportion/100.0));
                practicalHpPump = _upperLimit == 0 ? hpPump : hpPump >= _upperLimit ? _upperLimit : hpPump;
            }
            if (practicalHpPump > 0) {
            	player.practicalHpPump = practicalHpPump;
            }
            String pumpDesc = String.format("room id: %s, player id: %d, type: %d, _upperLimit: %d, _pumpProportion: %d  practicalHpPump:%d",
                    this.roomid, player.playerid, type, _upperLimit, _pumpProportion, practicalHpPump);
            Global.logger.error(pumpDesc);
        } catch (Exception e) {
            Global.logger.error(e);
        }
        return player.practicalHpPump;
    }

    /**
     * Players who played, highest hpPumpValue first, in a fresh list on each call.
     */
    private List<Player> scoreDesc() {
        List<Player> list = alreadyRoundPlayer();
        list.sort((Player p1, Player p2) ->  p2.hpPumpValue() - p1.hpPumpValue());
        return list;
    }

    private List<Player> alreadyRoundPlayer() {
        List<Player> list = new ArrayList<>();
        this.playerMapBySeat.values().forEach(player -> {
            if (player.already_round > 0) list.add(player);
        });
        return list;
    }

    /**
     * Other players who played with exactly the same non-negative value as play; play itself is
     * excluded.
     */
    private List<Player> scoreEq(Player play) {
        List<Player> list = new ArrayList<>();
        int referToHp = play.hpPumpValue();
        alreadyRoundPlayer().forEach(player -> {
            if (play != player) {
                int hp = player.hpPumpValue();
                if (hp >= 0 && hp == referToHp) list.add(player);
            }
        });
        return list;
    }

    /**
     * 按 hpData 中的倍数换算分数.
     * @param score 当前得分
     * @return 换算后的分数
     */
    public int multipleScore(int score) {
        // Without hpData or its times key the score is returned unchanged; e.g. 3 with times 10
        // gives 30.
        if(this.hpData != null){
            if (this.hpData.containsKey("times")) {
                return Math.round(score * this.hpData.getInt("times"));
            } 
        } 
        return score;
    }
    
    /**
     * Bumps the room's cache_ver in Redis and publishes a room update for the group; called after
     * each Redis sync of room data.
     */
    public void roomUpdateEvent(){
        Redis.use("group1_db0").hincrBy(this.room_key, "cache_ver", 1);
        GroupPublisherService.updateRoomEvt(groupId, this.roomid);
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * GPSDetection above 0 turns the check on and doubles as the distance passed to GPSUtil in
     * checkGps.
     */
    public boolean isOpenGPSCheck(){
        boolean isOpen = false;
        if(this.config.containsKey("GPSDetection")){
            isOpen = this.config.getInt("GPSDetection") > 0;
        }
        return isOpen;
    }

    public boolean isOpenIPCheck(){
        boolean isOpen = false;
        if(this.config.containsKey("IPDetection")){
            isOpen = this.config.getInt("IPDetection") == 1;
        }
        return isOpen;
    }

    /**
     * True on the first player in the room, spectators included, within the GPSDetection distance
     * of gps; a failure in the warning log is swallowed and doesn't change the result.
     */
    public boolean checkGps(String gps){
        int measure = this.config.getInt("GPSDetection");
        for(Player player: playerMapById.values()){
            if(GPSUtil.isDistanceNear(gps, player.gps_pos, measure)){
                try{
                    Global.warn("{} Near location,gps:{},toGps:{}|player:{},Distance:{}m", this.room_key, gps, player.gps_pos, player.playerid ,GPSUtil.getDistance(gps, player.gps_pos));
                } catch (Exception ignored) {}
                return true;
            }
        }
        return false;
    }

    /**
     * True when any player's session address equals ip; players without a sender are skipped.
     */
    public boolean checkIp(String ip){
        for(Player player: playerMapById.values()){
            if(player.sender != null && player.sender.getAddress().equals(ip)){
                return true;
            }
        }
        return false;
    }

    /**
     * Charges the an_chou_score fee only while the player's room has round 0, before the first
     * game starts. A player short of the fee pays the hp they have, e.g. 3 of a fee of 5, and
     * nothing at 0 or below; an_chou_total counts what was taken.
     */
    public void redisUpdateAnchouPlayer(Player player){
        Global.logger.info(player.playerid + " jefe redisUpdateAnchouPlayer");
        int anchou_score = 0;
        
        Room room = player.room;
        anchou_score = an_chou_score;
        if(anchou_score > 0 && room.round == 0){   // 第一局扣暗抽
            int hp = anchou_score;
            if(player.hp.cur_hp - hp < 0){
                if(player.hp.cur_hp > 0){
                    player.an_chou_total += (int)player.hp.cur_hp;
                    player.hp.cur_hp = Global.eventCtr.redisFag(player, 0, false, false, (int)player.hp.cur_hp, false, true, "按抽");
                }
            }else{
                player.hp.cur_hp = Global.eventCtr.redisFag(player, 0, false, false, hp, false, true, "按抽");
                player.an_chou_total += hp;
            }
        }
        Global.logger.info(player.playerid + " jefe redisUpdateAnchouPlayer" + player.an_chou_total);
    }

    /**
     * Charges the xi_pai_score fee only to players flagged to shuffle, with the same partial
     * charge when hp is short; xi_pai_total counts what was taken.
     */
    public void redisUpdateXiPaiPlayer(Player player) {
        Global.logger.info(player.playerid + " jefe redisUpdateXiPaiPlayer");
        int xipai_score = 0;
        if (player.xi_pai) {
            xipai_score = xi_pai_score;
        }
        if(xipai_score > 0){
            int hp = xipai_score;
            if(player.hp.cur_hp - hp < 0){
                if(player.hp.cur_hp > 0){
                    player.xi_pai_total += (int)player.hp.cur_hp;
                    player.hp.cur_hp = Global.eventCtr.redisFag(player, 0, false, false, (int)player.hp.cur_hp, true, false, "洗牌");
                }
            }else{
                player.hp.cur_hp = Global.eventCtr.redisFag(player, 0, false, false, hp, true, false, "洗牌");
                player.xi_pai_total += hp;
            }
        }
    }

    /**
     * Turns the round score into hp. A player flagged negative_score by CheckModifyHp loses all
     * remaining hp, or nothing if already below 0; others get multipleScore of the round score
     * plus the truncated d_real_score. A result of 0 stops here, leaving total_hp, Redis and the
     * black bucket alone.
     */
    protected void redisUpdateHpPlayer(Player player){
        if (player.score.negative_score) {
            if (player.hp.cur_hp >= 0) { // 扣完奖池不再扣玩家
                player.hp.round_actual_hp = -(int)player.hp.cur_hp;
                player.hp.round_answer_hp = player.hp.round_actual_hp;
            }else { // 玩家已经是负数的时候
                player.hp.round_actual_hp = 0;
                player.hp.round_answer_hp = player.hp.round_actual_hp;
            }
        }else {
            player.hp.round_actual_hp = multipleScore(player.score.round_score) + (int) player.score.d_real_score;
            player.hp.round_answer_hp = player.hp.round_actual_hp;
        }

        int hp = player.hp.round_actual_hp;

        if(hp == 0)return;
        //设置是否是赢分上限
        if(player.hp.upper_limit){
            player.hp.upper_limit = (Math.abs(hp) == Math.abs(player.hp.round_answer_hp));
        }

        player.hp.total_hp += hp;
        // The redisFag result becomes the player's current hp.
        player.hp.cur_hp = Global.eventCtr.redisFag(player, hp, false, false, 0, false, false, null);

        redisCountBlack(player, hp);
    }

    /**
     * Moves the player's black bucket by the hp change in thousands, e.g. 2500 gives 2 and 999
     * gives 0. White players and members without a group_black_key are skipped, unlike startGame,
     * which falls back to the member hash.
     */
    public void redisCountBlack(Player player, int hp) {
        if(Redis.use("group1_db1").sismember("gods", Integer.toString(player.playerid))){
            return;
        }

        hp /= 1000;
        final String gm_key = GroupMemberCache.genKey(this.groupId, player.playerid);
        String black_key = Redis.use("group1_db10").hget(gm_key, "group_black_key");
        if (StringUtil.isEmpty(black_key)) {
            return;
        }

        final String strblack = Redis.use("group1_db10").hget(black_key, "black");
        int black = 0;
        if(StringUtil.isNotEmpty(strblack))
        {
            try {
                black = Integer.parseInt(strblack);
            }
            catch (NumberFormatException e) {
                black = 0;
            }
        }

        if(black == 0)
        {
            return ;
        }

        // Status 1 counts losses up: a win lowers group_black_now_value and a loss raises it;
        // status 2 below does the opposite. Once the value reaches group_black_max_value all five
        // fields are set to 0, clearing the status, e.g. with status 1, max 100 and value 95, a
        // loss of 6000 makes it 101 and clears it.
        if(black == 1)
        {
            final String str_black_max_value = Redis.use("group1_db10").hget(black_key, "group_black_max_value");
            int black_max_value = 0;
            if(StringUtil.isEmpty(str_black_max_value))
            {
                return ;
            }
            try {
                black_max_value = Integer.parseInt(str_black_max_value);
            }
            catch (NumberFormatException e) {
                return;
            }

            if (hp > 0) { // 减少桶中的值
                Redis.use("group1_db10").hincrBy(black_key, "group_black_now_value", -Math.abs(hp));
            } else { // 增加桶中的值
                Redis.use("group1_db10").hincrBy(black_key, "group_black_now_value", Math.abs(hp));
            }
            final String str_black_value = Redis.use("group1_db10").hget(black_key, "group_black_now_value");
            if(StringUtil.isEmpty(str_black_value))
            {
                return ;
            }
            try {
                int black_value = Integer.parseInt(str_black_value);
                if (black_value >= black_max_value) { // 桶中的值大于或等于，那么黑名单设置为 0
                    Redis.use("group1_db10").hset(black_key, "black", "0");
                    Redis.use("group1_db10").hset(black_key, "group_black", "0");
                    Redis.use("group1_db10").hset(black_key, "group_black_rate", "0");
                    Redis.use("group1_db10").hset(black_key, "group_black_max_value", "0");
                    Redis.use("group1_db10").hset(black_key, "group_black_now_value", "0");
                }
            } catch (NumberFormatException e) {
                return;
            }
        }
        else if(black == 2)
        {
            final String str_black_max_value = Redis.use("group1_db10").hget(black_key, "group_black_max_value");
            int black_max_value = 0;
            if(StringUtil.isEmpty(str_black_max_value))
            {
                return ;
            }
            try {
                black_max_value = Integer.parseInt(str_black_max_value);
            }
            catch (NumberFormatException e) {
                return;
            }

            if (hp > 0) { // 增加桶中的值
                Redis.use("group1_db10").hincrBy(black_key, "group_black_now_value", Math.abs(hp));
            } else { // 减少桶中的值
                Redis.use("group1_db10").hincrBy(black_key, "group_black_now_value", -Math.abs(hp));
            }
            final String str_black_value = Redis.use("group1_db10").hget(black_key, "group_black_now_value");
            if(StringUtil.isEmpty(str_black_value))
            {
                return ;
            }
            try {
                int black_value = Integer.parseInt(str_black_value);
                if (black_value >= black_max_value) {
                    Redis.use("group1_db10").hset(black_key, "black", "0");
                    Redis.use("group1_db10").hset(black_key, "group_black", "0");
                    Redis.use("group1_db10").hset(black_key, "group_black_rate", "0");
                    Redis.use("group1_db10").hset(black_key, "group_black_max_value", "0");
                    Redis.use("group1_db10").hset(black_key, "group_black_now_value", "0");
                }
            } catch (NumberFormatException e) {
                return;
            }
        }
    }

    /**
     * Settles hp for every seated player. It returns true, with endType 3, when any player falls
     * below limitPlay (if they check it) or below times. Without hpData both limits are 0.
     */
    protected boolean redisUpdateHp(){
        int limitInRoom = hpData != null && hpData.containsKey("limitPlay") ? hpData.getInt("limitPlay") : 0;
        int minOneScore = hpData != null && hpData.containsKey("times") ? hpData.getInt("times") : 0;
        int count = this.playerMapBySeat.size();
        for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()){
            Player player = entry.getValue();
            redisUpdateHpPlayer(player);


            // A player who checks limitPlay but meets it is still tested against times; each
            // player lowers count at most once.
            if(player.check_exit_limit && player.hp.cur_hp < limitInRoom){
                count --;
            }else if(player.hp.cur_hp < minOneScore){
                count --;
            }
        }

        boolean total = count < this.playerMapBySeat.size() ;
        if(total){
           endType = 3;
        }
        return total;
    }

    /**
     * When a loser can't cover the loss, winners are scaled to share only what losers can pay.
     * E.g. times 1, A with hp 30 scoring -40, B +30, C +10: A can pay 30 and wins total 40, so B
     * gets 30*30/40 = 22.5 (d_real_score -7.5), C 7.5 (-2.5), and A is flagged negative_score;
     * redisUpdateHpPlayer then gives A -30, B 23, C 8.
     */
    protected void CheckModifyHp() { // 玩家输分的时候去计算是不是大劣
        int times = 1;
        if (this.hpData != null) {
            if (this.hpData.containsKey("times")) {
                times = this.hpData.getInt("times");
            }
        }
        int limitInRoom = hpData != null && hpData.containsKey("limitPlay") ? hpData.getInt("limitPlay") : 0;
        int count = this.playerMapBySeat.size();
        boolean flag = false;
        for (Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()) { // 去判断当前输钱是否会大劣，也就是玩家不足当前底注
            Player player = entry.getValue();
            int actual_hp = player.score.round_score * times;

            if(player.hp.cur_hp + actual_hp < 0){
                flag = true;
                break;
            }
        }

        if(!flag) // 首先要判断有人真的要大劣
        {
            return ;
        }

        int lostAllJetton = 0;
        int allWinJetton = 0;
        // A loser who can't cover pays the remaining hp, or nothing at 0 or below; other losers
        // pay in full.
        for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()){
            Player player = entry.getValue();
            if (player.score.round_score * times < 0 ) { // 扣完也是负数，那么只用付积分
                if(player.hp.cur_hp + player.score.round_score * times < 0){
                    if(player.hp.cur_hp > 0){
                        lostAllJetton += Math.abs(player.hp.cur_hp);
                    }
                }else {
                    lostAllJetton += Math.abs(player.score.round_score * times);
                }
               
            }else if (player.score.round_score * times > 0 ) {
                allWinJetton += Math.abs(player.score.round_score * times);
            }
        }

        // With no winner there is nothing to scale and no one is flagged.
        if (allWinJetton <= 0){
            return ;
        }
        for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()){
            Player player = entry.getValue();
            if (player.score.round_score * times > 0) {
                double real_score = (double)lostAllJetton * player.score.round_score * times / allWinJetton;
                player.score.d_real_score = real_score - (double)player.score.round_score * times;
            } else if (player.score.round_score * times < 0) {
                if(player.hp.cur_hp + player.score.round_score * times < 0){
                    player.score.negative_score = true;
                }
            }
        }
    }

    /**
     * Resets the per-game hp data of every seated player; startGame calls it after the round
     * update.
     */
    public void clearHp() {
        for(Map.Entry<Integer, Player> entry: playerMapBySeat.entrySet()) {
            Player player = entry.getValue();
            player.clearHp();
        }
    }

    /**
     * Room-level entrust needs both the entrust option and the room's entrust state.
     */
    public boolean isEntrust(){
        return openEntrust && isEntrust;
    }

    /**
     * Applies entrusResultType to each auto-played player who didn't choose it manually: 1 ends at
     * once, 2 and 3 when their entrust_round reaches that count, 4 when it reaches maxRound. The
     * first player to trigger sets endType 2 and returns, so later players' entrust_round isn't
     * counted on that call.
     */
    public boolean entrustTotal(){
        // 按托管结算类型判断是否提前结束
        boolean entrustTotal = false;
        if(isEntrust()){
            for(Map.Entry<Integer, Player> entry: playerMapById.entrySet()){
                Player player = entry.getValue();
                if(player.isEntrust() && !player.manualAutoCard){
                    if (entrusResultType == 1) {
                        entrustTotal = true;
                    }else if (entrusResultType == 2) {
                        player.entrust_round ++;
                        if (player.entrust_round == 2) {
                            entrustTotal = true;
                        } 
                    } else if (entrusResultType == 3) {
                        player.entrust_round ++;
                        if (player.entrust_round == 3) {
                            entrustTotal = true;
                        } 
                    } else if (entrusResultType == 4) { 
                        player.entrust_round ++;
                        if (player.entrust_round == maxRound) { 
                            entrustTotal = true;
                        } 
                    }
                    if(entrustTotal){
                        endType = 2;
                        return entrustTotal;
                    }
                }
            }
        }
        return entrustTotal;
    }
    
    /**
     * Broadcasts to everyone the ids of players in the room flagged to shuffle.
     */
    public void notifyXiPai(){
        ITObject param = new TObject();
        ITArray list = TArray.newInstance();
        for(Map.Entry<Integer, Player> entry: playerMapById.entrySet()){
            Player player = entry.getValue();
            if(player.xi_pai){
                list.addInt(player.playerid);
            }
        }
        param.putTArray("list", list);
        this.broadCastToClient(0, "20838", param);             
    }

}
