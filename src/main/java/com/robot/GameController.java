/*
 * Routes room commands from clients to the player and room state machines. It also holds the
 * shared helpers that build and broadcast room messages; other code reaches these through
 * Global.gameCtr. Both join commands check a "session,token" pair against Redis and then hand off
 * to Global.roomMgr.joinRoom. joinRoom either reattaches a returning player or seats a new one
 * after capacity, GPS/IP and hp checks, replies, and replays room state if the game is running.
 * The ready helpers re-read hp from Redis. In round 0, a shortfall can destroy the room and ban
 * the member. Otherwise they report start=1 only when the room is full and every other player is
 * already in PlayerReadyState. GameInterceptor calls handlers that take a Player on the room's
 * runnable queue, and only while that player is still in the room.
 */
package com.robot;

import com.data.bean.AccountBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupMemberCache;
import com.robot.data.JoinRoomData;
import com.robot.data.Player;
import com.robot.data.Room;
import com.robot.player.state.PlayerInitState;
import com.robot.player.state.PlayerReadyState;
import com.robot.room.state.RoomDestoryGameState;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.routes.ActionKey;
import com.taurus.core.routes.IController;
import com.taurus.core.util.StringUtil;
import com.taurus.permanent.data.Session;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * @ClassName GameController.java
 * @Description 房间相关的操作
 **/
public class GameController implements IController {


    /**
     * The chat parameters are relayed to the room unchanged under the same event the chat helper
     * uses.
     */
    @ActionKey("1006")
    public void routerChat(Session sender, ITObject params, int gid, Player owner) {
        owner.room.broadCastToClient(0, "2017", params);
    }

    /**
     * The player's current state decides what "ready" does, so this method cannot accept or reject
     * the request itself.
     */
    @ActionKey("1003")
    public void routerReady(Session sender, ITObject params, int gid, Player owner) {
        //发送准备 执行玩家准备 等待状态
        owner.stateMachine.execute("ready", gid, params);
    }

    /**
     * This goes through the player state machine like plain ready, but under the "ready_and_xipai"
     * event.
     */
    @ActionKey("201004")
    public void routerReadyAndXiPai(Session sender, ITObject params, int gid, Player owner) {
        owner.stateMachine.execute("ready_and_xipai", gid, params);//准备游戏并洗牌
    }

    @ActionKey("1004")
    public void routerStartGame(Session sender, ITObject params, int gid, Player owner) {
        //开始游戏事件
        owner.room.stateMachine.execute("start_game", gid, params);
    }

    /**
     * The player's machine gets "xi_pai" before the room's machine, and both get gid 0 instead of
     * the request's gid.
     */
    @ActionKey("20836")
    public void RouterXiPai(Session sender, ITObject params, int gid, Player owner) {

        owner.stateMachine.execute("xi_pai", 0, params);//洗牌完成后发送玩家洗牌结束
        owner.room.stateMachine.execute("xi_pai", 0, params);//洗牌事件

    }

    /**
     * Manual entrust is ignored unless the room status is 1 and the room allows entrust.
     */
    @ActionKey("1301")
    public void routerEntrust(Session sender, ITObject params, int gid, Player owner) {
        if (owner.room.status != 1
                || !owner.room.isEntrust()) {
            return;
        }
        // The new flag is stored and broadcast before any state change, so clients learn it even
        // if the current state does nothing with the event.
        owner.entrust = params.getBoolean("ok");

        Global.gameCtr.updatePlayerEntrust(owner);

        Global.logger.info(
                owner + " manual " + (owner.entrust ? "entrust" : "quitEntrust"));
        // When turning entrust on, the request parameters are kept via setEntrustData and the
        // event goes straight to the current state object rather than through
        // stateMachine.execute.
        if (owner.entrust) {
            owner.setEntrustData(params);
            owner.stateMachine.curState.execute(owner, "entrust", gid, params);

        } else {
            owner.exitEntrust();
        }
    }

    // 机器人 加入房间接口
    @ActionKey(value = "71002", validate = 1)
    public void routerRobotJoinRoom(Session sender, ITObject params, int gid) {
        // validate = 1 sets GameInterceptor.NOT_PLAYER, so this runs without a Player. The
        // "session" value must be "id,token". For example, "abc,t1" gives session "abc" and token
        // "t1". Any other number of commas leaves token null, and the reply is code 2.
        String session_id = params.getUtfString("session");

        System.out.println("robot 加人房间 ");
        String token = null;
        if (StringUtil.isEmpty(session_id)) {
            Global.logger.info("---------------参数session为null，参数params：{}", params);
            MainServer.instance.sendResponse(gid, 2, null, sender);
            return;
        } else {
            String sourceStrArray[] = session_id.split(",");
            if (sourceStrArray.length == 2) {
                session_id = sourceStrArray[0];
                token = sourceStrArray[1];
            }
            if (!StringUtil.isNotEmpty(token) || !StringUtil.isNotEmpty(session_id)) {
                MainServer.instance.sendResponse(gid, 2, null, sender);
                return;
            }

            // The token's hash in Redis db group1_db0 must have a "user" field equal to the
            // session id. If it is missing or different, the reply is code 2.
            String token_session = Redis.use("group1_db0").hget(token, "user");

            if (StringUtil.isEmpty(token_session)) {
                MainServer.instance.sendResponse(gid, 2, null, sender);
                return;
            }

            if (!token_session.equals(session_id)) {
                MainServer.instance.sendResponse(gid, 2, null, sender);
                return;
            }
        }


        // The session is tagged with the id only after every check passes; "pos" may be absent and
        // is passed through as is.
        sender.setHashId(session_id);
        String pos = params.getUtfString("pos");
        Global.roomMgr.joinRoom(sender, session_id, gid, pos);
    }

    /**
     * This applies the same session/token validation as routerRobotJoinRoom, without the console
     * print.
     */
    @ActionKey(value = "1002", validate = 1)
    public void routerJoinRoom(Session sender, ITObject params, int gid) {
        String session_id = params.getUtfString("session");
        String token = null;
        if (StringUtil.isEmpty(session_id)) {
            Global.logger.info("---------------参数session为null，参数params：{}", params);
            MainServer.instance.sendResponse(gid, 2, null, sender);
            return;
        } else {

            String sourceStrArray[] = session_id.split(",");

            if (sourceStrArray.length == 2) {
                session_id = sourceStrArray[0];
                token = sourceStrArray[1];
            }


            if (!StringUtil.isNotEmpty(token) || !StringUtil.isNotEmpty(session_id)) {
                MainServer.instance.sendResponse(gid, 2, null, sender);
                return;
            }

            String token_session = Redis.use("group1_db0").hget(token, "user");

            if (StringUtil.isEmpty(token_session)) {
                MainServer.instance.sendResponse(gid, 2, null, sender);
                return;
            }

            if (!token_session.equals(session_id)) {
                MainServer.instance.sendResponse(gid, 2, null, sender);
                return;
            }

        }


        sender.setHashId(session_id);
        String pos = params.getUtfString("pos");
        Global.roomMgr.joinRoom(sender, session_id, gid, pos);
    }

    /**
     * Turning auto-card on needs room.openEntrust; otherwise the flag is reset and nothing is
     * broadcast. Unlike routerEntrust, there is no room status check and setEntrustData is not
     * called.
     */
    @ActionKey("1303")
    public void routerAutoCard(Session sender, ITObject params, int gid, Player owner) {
        owner.manualAutoCard = params.getBoolean("autoCard");
        if (owner.manualAutoCard && !owner.room.openEntrust) {
            owner.manualAutoCard = false;
            return;
        }
        owner.entrust = owner.manualAutoCard;

        Global.gameCtr.updatePlayerEntrust(owner);

        Global.logger.info(
                owner + " manualAutoCard " + (owner.entrust ? "entrust" : "quitEntrust"));
        if (owner.manualAutoCard) {
            owner.stateMachine.curState.execute(owner, "entrust", gid, params);
        } else {
            owner.exitEntrust();
        }
    }

    /**
     * This only logs the room id and replies 0, or replies 1 if reading the params throws; no room
     * object is touched here.
     */
    @ActionKey(value = "1000", validate = 1)
    public void routerRemoveRoom(final Session sender, final ITObject params, final int gid) {
        try {
            String roomid = params.getUtfString("room");
            Global.logger.info(roomid + " is destroy!");
            MainServer.instance.sendResponse(gid, 0, null, sender);
        } catch (Exception e) {
            Global.logger.error(e);
            MainServer.instance.sendResponse(gid, 1, null, sender);
        }
    }

    @ActionKey("1005")
    public void routerExitRoom(Session sender, ITObject params, int gid, Player owner) {
        owner.stateMachine.execute("exit_room", gid, params);
    }

    /**
     * Starting a dismiss vote is left entirely to the room's dismissRunable.
     */
    @ActionKey("1007")
    public void routerAskDismiss(Session sender, ITObject params, int gid, Player owner) {
        owner.room.dismissRunable.askDismiss(owner, gid);
    }

    /**
     * The "result" boolean is this player's vote, passed straight to dismissRunable.
     */
    @ActionKey("1008")
    public void routerDismissRoomVote(Session sender, ITObject params, int gid, Player owner) {
        boolean agree = params.getBoolean("result");
        owner.room.dismissRunable.responseDismiss(owner, agree);
    }

    /**
     * The new position is stored before being broadcast, so later joins and reloads see it.
     */
    @ActionKey("1001")
    public void routerUpdatePos(Session sender, ITObject params, int gid, Player owner) {
        owner.gps_pos = params.getUtfString("pos");
        updatePlayerPos(owner);
    }

    @ActionKey("1302")
    public void routerJoinSeat(Session sender, ITObject params, int gid, Player owner) {
        Global.gameCtr.joinSeat(owner, gid);
    }

    /**
     * Returns 0 on success, or a code when a new player is refused. The codes are 10 when seats
     * are full, 55 when the GPS value fails GPSUtil.isOpenGPS, 54 when room.checkGps flags it, 53
     * when room.checkIp flags it, and 1026 when hp is below limitInRoom. A player already in
     * playerMapById skips all of these checks.
     */
    public int joinRoom(JoinRoomData parm, int gid) {
        Room room = parm.room;
        String session_key = parm.session_key;
        Session sender = parm.sender;
        String gps_pos = parm.gps_pos;
        AccountBean acc = AccountCache.getAccount(session_key);

        int playerid = acc.id;
        // Fullness counts only seated players (playerMapBySeat), and room status 1 marks a running
        // game that needs reload data.
        boolean full = room.playerMapBySeat.size() >= room.maxPlayers;
        boolean reload = room.status == 1;
        String ip = acc.ip;
        // If the account has no stored IP, the socket address is used for the IP check.
        if (StringUtil.isEmpty(ip)) {
            ip = sender.getAddress();
        }
        Player player = null;
        boolean new_player = false;
        if (room.playerMapById.containsKey(playerid)) {
            player = room.playerMapById.get(playerid);
            // A player flagged isReload is put back into PlayerInitState once, and the flag is
            // cleared.
            if (player.isReload) {
                player.isReload = false;
                player.stateMachine.changeState(Global.getState(PlayerInitState.class));
            }
            // The returning player gets the new session, and the room is told of the online state
            // and position.
            player.setSender(sender);
            Global.gameCtr.playerNetState(player);
            Global.gameCtr.updatePlayerPos(player);
        } else {
            // When the room is full, the session's hash id is cleared and the account's Redis
            // room/seat entry is removed, so it no longer points here.
            if (full) {
                sender.setHashId(null);
                delRoomSeat(session_key, room.room_key);
                return 10;
            }

            boolean openGps = room.isOpenGPSCheck();
            boolean openIP = room.isOpenIPCheck();
            if (openGps || openIP) {
                int errResult = 0;
                // At most one error code comes out, with precedence 55, then 54, then 53. Each
                // later check runs only while errResult is still 0. For example, GPS switched off
                // plus a matching IP gives 55.
                if (openGps) {
                    Global.warn("room:{},playid:{},gps:{}", room.room_key, playerid, gps_pos);
                    if (!GPSUtil.isOpenGPS(gps_pos)) {
                        errResult = 55;
                    }
                    if (errResult == 0
                            && room.checkGps(gps_pos)) {
                        errResult = 54;
                    }
                }
                if (openIP) {
                    if (errResult != 0) {

                    } else if (room.checkIp(ip)) {
                        errResult = 53;
                    }
                }

                if (errResult != 0) {
                    delRoomSeat(session_key, room.room_key);
                    return errResult;
                }
            }
            // onseat is the literal true, so the hp check depends only on whether the room has
            // hpData.
            boolean onseat = true;
            long cur_hp = 0l;
            if (onseat && room.hpData != null) {
                // The hp is read fresh from Redis for this group. For example, with limitInRoom
                // 100 and hp 80, the join returns 1026.
                cur_hp = Util.readRedisHp(room.groupId, playerid);

                if (!checkHplimitInRoom(room, cur_hp)) {
                    return 1026;
                }
            }
            // The new player is created with the hp just read and added to the room. Only then are
            // the sender and PlayerInitState attached.
            player = MainServer.instance.newPlayer(playerid, room, session_key);
            player.hp.cur_hp = cur_hp;
            room.addPlayer(player, false, onseat);
            player.setSender(sender);
            player.stateMachine.changeState(Global.getState(PlayerInitState.class));
            new_player = true;
        }
        // Profile fields are refreshed on every join, reconnects included. The GPS position is
        // overwritten only by a non-empty value, so a reconnect without "pos" keeps the old one.
        player.nick = acc.nick;
        player.portrait = acc.portrait;
        player.sex = acc.sex;
        player.ip = ip;
        if (StringUtil.isNotEmpty(gps_pos)) {
            player.gps_pos = gps_pos;
        }
        ITObject data = new TObject();
        // reloadInfo is added only for a running game (status 1).
        if (reload) {
            //如果房间已经开始了，就把重连的数据发出去
            data.putTObject("reloadInfo", room.getReloadInfo(player));
        }
        data.putBoolean("reload", reload);
        data.putInt("owner", room.owner_id);
        data.putInt("agent", room.agent ? 1 : 0);
        // redis_room_map must hold create_time as a decimal integer string, or Integer.parseInt
        // throws.
        data.putInt("createTime", Integer.parseInt(room.redis_room_map.get("create_time")));
        data.putTObject("tableInfo", room.getRoomInfo());

        // The joiner gets its reply first. The 2001 join broadcast follows only for a new player
        // with a nonzero seat.
        player.response(data, gid, 0);
        if (new_player && player.seat != 0) {
            //广播一个加入的消息
            room.broadCastToClient(player.playerid, "2001", player.getInfo());
        }

        // join_player is set only while the dismiss, room-state and player-state reloads run, in
        // that order, and is reset to null afterwards.
        if (reload) {
            //这里给客户端发送重连的数据
            room.join_player = player;
            room.dismissRunable.reload(player);
            room.stateMachine.curState.reload(room);
            player.stateMachine.curState.reload(player);
            room.join_player = null;
        }
        return 0;
    }

    /**
     * Under a Redis lock keyed by the session key, the room and seat fields are deleted only if
     * the stored room still equals room_key, so a different room assignment is left intact.
     */
    public void delRoomSeat(String session_key, String room_key) {
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        RedisLock lock = new RedisLock(session_key, jedis0);
        try {
            lock.lock();

            String cur_room = jedis0.hget(session_key, "room");
            if (StringUtil.isNotEmpty(cur_room) && cur_room.equals(room_key)) {
                jedis0.hdel(session_key, "room", "seat");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true when the room has no hpData. Otherwise hp must be at least limitInRoom: with a
     * limit of 50, an hp of 50 passes and 49 fails.
     */
    public boolean checkHplimitInRoom(Room room, long cur_hp) {
        if (room.hpData != null) {
            int limitInRoom = room.hpData.getInt("limitInRoom");
            if (cur_hp < limitInRoom) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is the same limitInRoom test as checkHplimitInRoom, taking an int hp.
     */
    public boolean checkHplimitPlay(Room room, int cur_hp) {
        if (room.hpData != null) {
            int limitInRoom = room.hpData.getInt("limitInRoom");
            if (cur_hp < limitInRoom) {
                return false;
            }
        }
        return true;
    }

    public void joinSeat(Player owner, int gid) {
    }

    public void chat(Player owner, ITObject params) {
        owner.room.broadCastToClient(0, "2017", params);
    }

    /**
     * The entrust countdown is broadcast with the player id and remaining time; the log line
     * appears only in debug mode.
     */
    public void entrust(Player owner, int time) {
        ITObject broadParam = new TObject();
        broadParam.putInt("aid", owner.playerid);
        broadParam.putInt("time", time);
        owner.room.broadCastToClient(0, "22010", broadParam);
        Global.info("{} Ready Entrust, left time:{}", owner.playerid, time);
    }

    public void cancelEntrust(Player owner) {
        // 玩家退出托管
        ITObject broadParam = new TObject();
        broadParam.putInt("aid", owner.playerid);
        owner.room.broadCastToClient(0, "22011", broadParam);
    }

    /**
     * hp is re-read from Redis on each ready. If it dropped below the cached value in round 0 and
     * is below limitInRoom or zero, the method does four things and returns. It saves military
     * totals, switches the room to RoomDestoryGameState, sets "ban" and "group_ban" in db10, and
     * skips both the broadcast and the state change.
     */
    public void ready(Player owner) {
        ITObject broadParam = new TObject();
        broadParam.putInt("aid", owner.playerid);
        long cur_hp = Util.readRedisHp(owner.room.groupId, owner.playerid);
        Global.logger.info(owner.playerid + " jefe ready");

        // For example, cached 200, fresh 150, limit 100 in round 0 passes and the cache becomes
        // 150. In later rounds any drop is only logged.
        if (cur_hp < owner.hp.cur_hp) {
            Global.logger.error("cur hp:" + cur_hp + " < hp.cur_hp:" + owner.hp.cur_hp + " playerId:" + owner.playerid);

            if (owner.room.round == 0) {
                if (!checkHplimitInRoom(owner.room, cur_hp) || cur_hp == 0l) {
                    owner.room.saveMilitaryTotal(true);
                    owner.room.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
                    //如果少于就是不足，禁止该成员
                    String gm_key = GroupMemberCache.genKey(owner.room.groupId, owner.playerid);
                    Redis.use("group1_db10").hset(gm_key, "ban", "1");
                    Redis.use("group1_db10").hset(gm_key, "group_ban", "1");

                    return;
                }
            }
        }

        owner.hp.cur_hp = cur_hp;
        // 房间满员且其他玩家都已准备时才开始
        boolean flag = true;
        // start is 1 only if playerMapById holds maxPlayers players and every other player is in
        // PlayerReadyState. The caller is skipped because it becomes ready at the end of this
        // method.
        if (owner.room.maxPlayers == owner.room.playerMapById.size()) {
            for (Map.Entry<Integer, Player> entry : owner.room.playerMapById.entrySet()) {
                if (entry.getValue().playerid == owner.playerid) {

                } else if (entry.getValue().stateMachine.curState instanceof PlayerReadyState) {

                } else {
                    flag = false;
                    break;
                }

            }

        } else {
            flag = false;
        }

        if (flag) {

            // When the game can start, every player in the room is written through
            // redisUpdateAnchouPlayer before the broadcast.
            for (Map.Entry<Integer, Player> entry : owner.room.playerMapById.entrySet()) {
                Player player = entry.getValue();
                Global.logger.info(" player.playerid :" + player.playerid);
                owner.room.redisUpdateAnchouPlayer(player);

            }

            broadParam.putInt("start", 1);
        } else {
            broadParam.putInt("start", 0);
        }
        // The broadcast goes out before the caller switches to PlayerReadyState.
        owner.room.broadCastToClient(0, "2009", broadParam);


        owner.stateMachine.changeState(Global.getState(PlayerReadyState.class));
    }

    /**
     * The player is marked as having shuffled and persisted once; repeat calls skip the Redis
     * write.
     */
    public void readyAndXipai(Player owner) {
        Global.logger.info(owner.playerid + " jefe readyAndXipai");
        if (!owner.xi_pai) {//存入redis
            owner.xi_pai = true;
            owner.room.redisUpdateXiPaiPlayer(owner);
        }

        long cur_hp = Util.readRedisHp(owner.room.groupId, owner.playerid);
        // Unlike ready, a fresh hp of 0 enters this branch even if the cached value is also 0. In
        // round 0 that always destroys the room and bans the member, because of the cur_hp == 0
        // test.
        if (cur_hp < owner.hp.cur_hp || cur_hp == 0l) {
            Global.logger.error("cur hp:" + cur_hp + " < hp.cur_hp:" + owner.hp.cur_hp + " playerId:" + owner.playerid);

            if (owner.room.round == 0) {
                if (!checkHplimitInRoom(owner.room, cur_hp) || cur_hp == 0l) {
                    owner.room.saveMilitaryTotal(true);
                    owner.room.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
                    //如果少于就是不足，禁止该成员
                    String gm_key = GroupMemberCache.genKey(owner.room.groupId, owner.playerid);
                    Redis.use("group1_db10").hset(gm_key, "ban", "1");
                    Redis.use("group1_db10").hset(gm_key, "group_ban", "1");
                    return;
                }
            }
        }
        ITObject broadParam = new TObject();

        owner.hp.cur_hp = cur_hp;
        broadParam.putInt("aid", owner.playerid);

        boolean flag = true;
        if (owner.room.maxPlayers == owner.room.playerMapById.size()) {
            for (Map.Entry<Integer, Player> entry : owner.room.playerMapById.entrySet()) {
                if (entry.getValue().playerid == owner.playerid) {

                } else if (entry.getValue().stateMachine.curState instanceof PlayerReadyState) {

                } else {
                    flag = false;
                    break;
                }

            }

        } else {
            flag = false;
        }

        if (flag) {
            for (Map.Entry<Integer, Player> entry : owner.room.playerMapById.entrySet()) {
                Player player = entry.getValue();
                Global.logger.info(" player.playerid :" + player.playerid);
                owner.room.redisUpdateAnchouPlayer(player);

            }

            broadParam.putInt("start", 1);
        } else {
            broadParam.putInt("start", 0);
        }
        // The start rule matches ready, but the result goes out under 202009 instead of 2009.
        owner.room.broadCastToClient(0, "202009", broadParam);
        owner.stateMachine.changeState(Global.getState(PlayerReadyState.class));
    }

    /**
     * Each entry carries a player's id and dismissState. A non-null sender receives the list
     * alone; otherwise it is broadcast to the room.
     */
    public void dismissRoom(Player askPlayer, Player sender, List<Player> playerList, int time) {
        ITObject parm = TObject.newInstance();
        parm.putInt("req_aid", askPlayer.playerid);
        parm.putInt("time", time);
        ITArray list = TArray.newInstance();
        parm.putTArray("list", list);
        for (Player player : playerList) {
            ITObject tem = TObject.newInstance();
            tem.putInt("aid", player.playerid);
            tem.putInt("result", player.dismissState);
            list.addTObject(tem);

        }
        if (sender != null) {
            sender.sendEvent("2005", parm);
        } else {
            askPlayer.room.broadCastToClient(0, "2005", parm);
        }

    }

    /**
     * Nothing happens unless room.exitSeat succeeds. Then seat is reset to 0, the room is told,
     * and the room machine gets "ready" with null params.
     */
    public void joinSpectator(Player owner) {
        if (owner.room.exitSeat(owner)) {
            if (Global.loggerDebug) {
                Global.logger.info(owner + " exit seat!");
            }
            owner.seat = 0;
            ITObject data = new TObject();
            data.putInt("aid", owner.playerid);
            owner.room.broadCastToClient(0, "3002", data);
            owner.room.stateMachine.execute("ready", 0, null);
        }
    }

    public void dismisRoomFail(Room room) {
        room.broadCastToClient(0, "2027", null);
    }

    /**
     * A kick sends event 3001 instead of replying to gid.
     */
    public void exitRoom(Player owner, int gid, boolean kick) {
        if (kick) {
            owner.sendEvent("3001", null);
        } else {
            owner.response(null, gid, 0);
        }

        // Beyond the reply, exiting acts only before the game starts (status 0) or for spectators.
        // For a room that is not an agent room, the owner leaving destroys it. Anyone else is
        // announced if their seat key is in playerMapBySeat and is then destroyed.
        if (owner.room.status == 0 || owner.spectator) {
            int owner_id = owner.room.owner_id;
            if (!owner.room.agent && owner.playerid == owner_id) {
                //如果是房主退出，解散房间
                owner.room.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
            } else {
                if (owner.room.playerMapBySeat.containsKey(owner.seat)) {
                    ITObject data = new TObject();
                    data.putInt("aid", owner.playerid);
                    owner.room.broadCastToClient(owner.playerid, "2002", data);
                }
                owner.destroy(true);
            }

        }

    }

    /**
     * online is 1 or 0 from isConnect. The room records it before the 2003 broadcast.
     */
    public void playerNetState(Player owner) {
        ITObject param = new TObject();
        param.putInt("aid", owner.playerid);
        param.putInt("online", owner.isConnect ? 1 : 0);
        owner.room.updatePlayerOffline(owner);
        owner.room.broadCastToClient(owner.playerid, "2003", param);
    }

    public void updatePlayerPos(Player owner) {
        // 位置更新
        ITObject param = new TObject();
        param.putInt("seat", owner.seat);
        param.putUtfString("pos", owner.gps_pos);
        owner.room.broadCastToClient(owner.playerid, "2000", param);

    }

    /**
     * Entrust changes go out as event 3003 with type fixed at 5.
     */
    public void updatePlayerEntrust(Player owner) {
        // 广播玩家托管状态
        ITObject param = new TObject();
        param.putInt("aid", owner.playerid);
        param.putInt("type", 5);
        param.putBoolean("entrust", owner.entrust);
        owner.room.broadCastToClient(0, "3003", param);

    }

}
