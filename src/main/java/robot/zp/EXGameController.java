/*
 * Handles web requests that send a robot into a game room, and keeps the in-memory record of which
 * robot sits in which room. A join request first compares the room's player list in Redis with the
 * local mapping. joinRoomCommon then finds the robot's live session token, opens or reuses one
 * game-server client per "roomId_robotId" connection id, sends the join and, after a one-second
 * pause, the ready message. The join reply stores the robot under its connection id, and a
 * 15-second check disconnects any join that never got that reply. cleanupExpiredConnections drops
 * connection ids whose lastAccessTime entry is older than CONNECTION_TIMEOUT.
 */
package robot.zp;

import com.robot.GameController;
import com.robot.MainServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.ActionKey;
import com.taurus.permanent.data.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import robot.zp.info.RobotUser;
import robot.zp.thread.ThreadPoolConfig;

import taurus.client.TaurusClient;
import taurus.client.business.GroupRoomBusiness;
import taurus.util.ROBOTEventType;

public class EXGameController extends GameController {
    private static final Logger log = LoggerFactory.getLogger(EXGameController.class);
    
    // 使用独立的机器人连接管理器
    private static final RobotConnectionManager robotConnectionManager = new RobotConnectionManager();
    
    /**
     * Shared with EXMainServer and holds two kinds of keys: the bare robot id, put at startup, and
     * the connection id "roomId_robotId", put when a join reply arrives; robot 1001 in room 12 is
     * stored under "12_1001".
     */
    protected final static Map<String, RobotUser> robotRoomMapping = new ConcurrentHashMap<>();
    
    // 添加连接超时管理
    private static final Map<String, Long> lastAccessTime = new ConcurrentHashMap<>();
    /**
     * Age in milliseconds after which cleanupExpiredConnections drops a connection id; 300000 ms
     * is five minutes.
     */
    private static final long CONNECTION_TIMEOUT = 300000; // 5分钟超时
    
    public EXGameController() {
        log.info("放炮罚游戏控制器已初始化");
    }

    // params key: robotid roomid groupid
    @ActionKey(value = Config.WEB_GROUP_JOIN_ROOM, validate = 1)
    public void webGroup(Session session, ITObject params,int gid) {
        int robotId = params.getInt("robotid");
        String roomId = params.getString("roomid");
        int groupId = params.getInt("groupid");

        ITObject result = processWebGroupJoin(robotId, roomId, groupId, params);

        // A result without a code counts as 0; only code 1 sends a reply, so code 2 (another robot
        // already held for the room) and success send nothing back.
        int code = result.containsKey("code") ? result.getInt("code") : 0;

        // 如果处理失败，发送错误响应
        if (code == 1) {
            ITObject errorResponse = TObject.newInstance();
            errorResponse.putString("status", "failed");
            errorResponse.putString("message", result.containsKey("message") ? result.getString("message") : "处理失败");
            MainServer.instance.sendResponse(gid, 1, errorResponse, session);
        }
    }

    /**
     * 处理webGroup的核心逻辑
     * @param robotId 机器人ID
     * @param roomId 房间ID
     * @param groupId 群组ID
     * @param params 原始参数
     */
    public ITObject processWebGroupJoin(int robotId, String roomId, int groupId, ITObject params) {
        ITObject result = TObject.newInstance();

        // The Redis check is true only when this robot's own id is already in the room's player
        // list; then a different robot held locally for the same room stops the join with code 2,
        // while the same robot goes on to join again.
        if (checkRobotInRoomRedis(roomId, String.valueOf(robotId))) {
            List<RobotUser> robotUsers = getRobotUsersByRoomId(Integer.parseInt(roomId));
            if (!robotUsers.isEmpty()) {
                //redis 已经存在 另一个用户 不执行加入逻辑
                synchronized (robotUsers) {
                    // Only the first local entry found for the room is compared.
                    RobotUser robotUser = robotUsers.get(0);
                    int existingRobotId = Integer.parseInt(robotUser.getRobotId());
                    if (robotId != existingRobotId) {
                        log.warn("房间{}中Redis已存在机器人{}，当前机器人{}不执行加入逻辑", roomId, existingRobotId, robotId);
                        // 不执行加入逻辑，直接返回
                        result.putInt("code", 2);
                        result.putString("message", "Redis已存在其他机器人，不执行加入逻辑");
                        return result;
                    }
                }
            }
        } else {
            // Redis中没有机器人，但本地映射可能存在过期数据，需要清理
            List<RobotUser> robotUsers = getRobotUsersByRoomId(Integer.parseInt(roomId));
            if (!robotUsers.isEmpty()) {
                synchronized (robotUsers) {
                    RobotUser robotUser = robotUsers.get(0);
                    log.warn("房间{}中Redis未找到机器人{}，但本地映射存在{}，清理本地映射", roomId, robotId, robotUser.getRobotId());
                    // 清理本地映射
                    robotRoomMapping.remove(robotUser.getConnecId());
                    robotRoomMapping.remove(robotUser.getRobotId());
                }
            }
        }

        log.info("225开始进房间: room:{} robot:{}",roomId,robotId);
        
        // joinRoomCommon returns false only when it throws; a client that never connects still
        // counts as success here.
        if (!joinRoomCommon(robotId, roomId, groupId, params)) {
            result.putInt("code", 1);
            result.putString("message", "加入房间失败");
            return result;
        }

        log.info("225已进入房间准备成功: room:{} robot:{}",roomId,robotId);

        result.putInt("code", 0);
        result.putString("message", "success");
        return result;
    }

    @ActionKey(value = Config.WEB_GROUP_ACTIVE_RECONNECT, validate = 1)
    public void webGroupActive(Session session, ITObject params,int gid){
        int robotId = params.getInt("robotid");
        String roomId = params.getString("roomid");
        log.info("226开始进房间: room:{} robot:{}",roomId,robotId);
        // The join result is not checked, so the second log line is written whether or not
        // joinRoomCommon succeeded.
        joinRoomCommon(params.getInt("robotid"), params.getString("roomid"), params.getInt("groupid"), params);
        log.info("226已进入房间准备成功: room:{} robot:{}",roomId,robotId);
    }

    /**
     * 重启后webGroup专用方法
     * @param robotUser 机器人用户信息
     */
    public void webGroupJoinRoom(RobotUser robotUser) {
        String connecId = robotUser.getConnecId();
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        try {
            // The Redis set "{user}:<id>_token" lists token keys; the first one still present as a
            // key in db0 is taken as the live session, and robotSession stays null when none
            // exists.
            Set<String> robotTokens = jedis0.smembers("{user}:" + robotUser.getRobotId() + "_token");
            String robotSession = null;
            for (String token : robotTokens) {
                String match = token;
                if (jedis0.exists(match)) {
                    robotSession = match;
                    break;
                }
            }

            // 检查机器人是否已活动
            String gallrobot =jedis2.hget("gallrobot", robotUser.getRobotId());
            // A gallrobot value of "0" marks the robot offline, so its connection-id entry is
            // dropped and no join is sent; a missing value lets the join go ahead.
            if("0".equals(gallrobot)){//已离线
                //不予执行指令
                robotRoomMapping.remove(connecId);
                return;
            }
            log.info("重启后开始进房间: room:{} robot:{}", robotUser.getCurrentRoomId(), robotUser.getRobotId());
            ITObject params = new TObject();
            params.putString("session", "{user}:" + robotUser.getRobotId()+ "," + robotSession);
            // The session put above is written again under the same key inside joinRoomCommon.
            joinRoomCommon(Integer.parseInt(robotUser.getRobotId()), String.valueOf(robotUser.getCurrentRoomId()), Integer.parseInt(robotUser.getRobotGroupid()), params);
            log.info("重启后已进入房间准备成功: room:{} robot:{}", robotUser.getCurrentRoomId(), robotUser.getRobotId());
        } catch (Exception e) {
            log.error("重启服务断线重连时发生错误", e);
        } finally {
            // Both pooled connections are returned in finally, also on the early offline return.
            jedis0.close();
            jedis2.close();
        }
    }

    /**
     * 通用的加入房间逻辑
     * @return false when the join failed; the error is logged
     */
    private boolean joinRoomCommon(int robotId, String roomId, int groupId, ITObject params) {

        // db0 supplies the session tokens and db2 the gallrobot flag; both connections are
        // returned in finally.
        Jedis jedis0 = Redis.use("group1_db0").getJedis();
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        try {
            Set<String> robotTokens = jedis0.smembers("{user}:" + robotId + "_token");
            String robotSession = null;
            for (String token : robotTokens) {
                String match = token;
                if (jedis0.exists(match)) {
                    robotSession = match;
                    break;
                }
            }
            log.info( "开始进房间: room:{}", roomId);
            log.info( "开始进房间: {user}:{}", robotId);
            //进房间
            ITObject joinParams = GroupRoomBusiness.joinRoom(groupId,"room:" + roomId, "{user}:" + robotId, null);

            // 使用自定义连接获取方法
            TaurusClient client = getFpfGameServerConnection(roomId + "_" + robotId);

            System.out.println("GroupRoomBusiness.joinRoom 结果："+"robotId:{"+robotId+"}, roomId:{"+roomId+"}, result:{"+joinParams+"}");
            
            // 使用自定义映射存储机器人房间信息
            RobotUser robotUser = getRobotRoomInfo(String.valueOf(robotId));
            String connecId = roomId + "_" + robotId;
            
            // Room, client and connection id are set only for a robot with no current room; a
            // robot that already has one keeps its earlier client and connection id, and those are
            // the values the reply handler and ready step below use.
            if (robotUser.getCurrentRoomId() == 0) {
                // 初始化会话
                robotUser.setCurrentRoomId(Integer.parseInt(roomId));
                robotUser.setClient(client);
                robotUser.setConnecId(connecId);

            }

            // Drops the bare-robot-id entry so that, once the join reply arrives, the robot is
            // mapped only under its connection id.
            robotRoomMapping.remove(robotUser.getRobotId());

            // 设置回调
            ThreadPoolConfig.scheduleDelay(() -> {}, 2, TimeUnit.SECONDS);

            // Overwrites any session value the caller put in params with the token found above,
            // which is the text "null" when no token key exists.
            params.putString("session", "{user}:" + robotId + "," + robotSession);
            client.send(Config.JOIN_ROOM_FPF, params, (response) -> {
                // 记录映射并交由连接管理器处理重连
                robotRoomMapping.put(robotUser.getConnecId(), robotUser);
                robotConnectionManager.reconnectToGameServer(response, robotUser, client);
            });


            log.info( "已进入房间成功: {}", robotUser.getConnecId());
            // Gives the join one second; the ready message, gallrobot set to "1", the ready status
            // and the session registration happen only if the client is still connected then.
            Thread.sleep(1000);
            if(client.isConnected()){
                client.send(Config.GAME_READY_FPF, params, (response) -> {
                    log.info( "1003:{}", response);
                    // 处理1003响应
                });
                jedis2.hset("gallrobot",String.valueOf(robotUser.getRobotId()),"1");
                // 标记已登录状态
                robotUser.setStatus(ROBOTEventType.ROBOT_INTOROOM_READY);
                robotConnectionManager.setSessionAndToken("{user}:" + robotId,robotSession, robotUser.getConnecId());
            }
            // 使用CompletableFuture异步处理可能的超时情况
            CompletableFuture.runAsync(() -> {
                try {
                    // 等待一段时间看是否会成功
                    ThreadPoolConfig.scheduleDelay(() -> {
                        if(robotRoomMapping.get(robotUser.getConnecId())==null){
                            log.warn( "机器人{}加入房间{}超时，清理临时状态", robotId, roomId);
                            robotConnectionManager.disconnectFromGameServer(connecId);
                        }
                    }, 15, TimeUnit.SECONDS);
                    
                    // Only a join whose connection has already dropped is cleaned up at once; a
                    // 1002 reply not yet received is left to the 15 s check above.
                    if(!client.isConnected() && robotRoomMapping.get(robotUser.getConnecId())==null){
                        // 超时，清理资源
                        log.warn( "机器人{}加入房间{}超时，清理临时状态", robotId, roomId);
                        robotConnectionManager.disconnectFromGameServer(connecId);
                    }

                } catch (Exception e) {
                    log.error("机器人加入房间超时", e);
                }
                
            }, ThreadPoolConfig.getBusinessThreadPool());

            // The entry time is set even when the ready step was skipped; every path that does not
            // throw returns true.
            robotUser.setIntoRoomTime(robotConnectionManager.getTime());
            log.info( "已进入房间准备成功: {}", robotUser.getConnecId());
            return true;

        } catch (Exception e) {
            log.error("加入房间时发生错误", e);
            return false;
        } finally {
            jedis0.close();
            jedis2.close();
        }
    }

    public static RobotUser getRobotRoomInfo(String robotId) {
        // 1. 查找已有的机器人信息
        RobotUser robotUser = robotRoomMapping.get(robotId);
        if (robotUser == null) {
            // 2. 复制模板RobotUser内容到新对象
            RobotUser robotUserCopy = new RobotUser();
            robotUserCopy.setRobotId(robotId);
            robotUserCopy.setPassword("<robot-password>");
            robotUserCopy.setGameHost(Config.GAME_SERVER_HOST);
            robotUserCopy.setGamePort(Config.GAME_SERVER_PORT);
            robotUserCopy.setRobotGroupid(Config.DEFAULT_GROUP_ID);
            robotUserCopy.setRobotPid(Config.DEFAULT_PID);

            return robotUserCopy;
        }
        return robotUser;
    }

    public List<RobotUser> getRobotUsersByRoomId(int roomId) {
        // The trailing underscore keeps room 1 ("1_") from matching keys of room 12 such as
        // "12_1001".
        String prefix = roomId + "_";
        List<RobotUser> result = new ArrayList<>();
        for (Map.Entry<String, RobotUser> entry : robotRoomMapping.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    public static void removeRobotRoomInfo(String robotId) {
        // Removes entries under both the robot id and the user's connection id, in both maps.
        RobotUser removedUser = robotRoomMapping.remove(robotId);
        lastAccessTime.remove(robotId);
        
        // 如果找到了对应的用户，也清理其连接记录
        if (removedUser != null && removedUser.getConnecId() != null) {
            robotRoomMapping.remove(removedUser.getConnecId());
            lastAccessTime.remove(removedUser.getConnecId());
        }
        
        log.info("清理机器人房间信息: {}", robotId);
    }
    
    // 更新最后访问时间
    public static void updateLastAccessTime(String connecId) {
        // Keyed by connection id; only ids recorded here are candidates for
        // cleanupExpiredConnections.
        lastAccessTime.put(connecId, System.currentTimeMillis());
    }
    
    // 清理超时连接
    public static void cleanupExpiredConnections() {
        long currentTime = System.currentTimeMillis();
        List<String> expiredConnections = new ArrayList<>();
        
        for (Map.Entry<String, Long> entry : lastAccessTime.entrySet()) {
            // Strict comparison: an entry last touched at 0 ms expires at 300001 ms, not at
            // 300000.
            if (currentTime - entry.getValue() > CONNECTION_TIMEOUT) {
                expiredConnections.add(entry.getKey());
            }
        }
        
        // Expired ids are gathered first and removed in a second pass; the client is disconnected
        // only when a RobotUser is still mapped, but both map entries are removed either way.
        for (String connecId : expiredConnections) {
            RobotUser robotUser = robotRoomMapping.get(connecId);
            if (robotUser != null) {
                log.info("清理超时连接: {}, 机器人ID: {}", connecId, robotUser.getRobotId());
                robotConnectionManager.disconnectFromGameServer(connecId);
            }
            robotRoomMapping.remove(connecId);
            lastAccessTime.remove(connecId);
        }
        
        if (!expiredConnections.isEmpty()) {
            log.info("本次清理了 {} 个超时连接", expiredConnections.size());
        }
    }

    private boolean checkRobotInRoomRedis(String roomId, String robotId) {
        Jedis jedis = Redis.use().getJedis(); // 使用默认数据库
        try {
            // The "players" field of hash "room:<roomId>" in the default database holds ids as
            // "[101, 202]"; the brackets are cut, the rest is split on commas and each piece is
            // trimmed before parsing, so robot "202" matches.
            String playersStr = jedis.hget("room:" + roomId, "players");
            if (playersStr == null || playersStr.equals("[]")) return false;
            // 格式如 "[id1, id2]"
            playersStr = playersStr.substring(1, playersStr.length() - 1);
            String[] playerIds = playersStr.split(",");
            int targetRobotId = Integer.parseInt(robotId);
            for (String playerIdStr : playerIds) {
                int playerId = Integer.parseInt(playerIdStr.trim());
                if (playerId == targetRobotId) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log.error("检查Redis房间玩家信息时发生错误，roomId: {}, robotId: {}", roomId, robotId, e);
            // Any failure, such as a non-numeric id, counts as the robot not being in the room.
            return false;
        } finally {
            jedis.close();
        }
    }

    /**
     * 获取放炮罚专用的游戏服务器连接
     * 复用现有的RobotConnectionManager实现
     *
     * @param connecId 连接ID，格式为 roomId_robotId
     * @return TaurusClient连接，如果获取失败返回null
     */
    public static TaurusClient getFpfGameServerConnection(String connecId) {
        // An existing client is reused; a new connection is opened only when none is registered
        // for this id.
        TaurusClient taurusClient = robotConnectionManager.getGameClient(connecId);
        log.info("根据机器人ID和连接ID获取放炮罚游戏服务器连接 client: {}", taurusClient);
        if (taurusClient != null) {
            log.debug("成功获取游戏服务器连接，connecId: {}", connecId);
            return taurusClient;
        }
        taurusClient = robotConnectionManager.connectToGameServer(connecId);
        return taurusClient;

    }

}
