/*
 * Keeps robot players connected to a game server over TCP. It logs them in, sends each incoming
 * command to a per-connection FangPaoFaHandler, and tears the connections down again. All state is
 * keyed by a connection id of the form roomId + "_" + robotId: static maps hold handler instances,
 * active ids and last-touch times, and per-manager maps hold each other player's discards and
 * melds, which command 812 rewrites and command 813 and the reconnect path pass to the handler.
 * The intended order is login, then connectGame, which stores the RobotUser in
 * EXGameController.robotRoomMapping, and then incoming messages; handleProtocol ignores messages
 * for ids with no mapping. Teardown always goes through disconnectFromGameServer, and
 * updateLeftoverRobot marks the robot idle in Redis.
 */
package robot.zp;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

import robot.zp.business.AccountBusiness;
import robot.zp.handler.FangPaoFaHandler;
import robot.zp.info.RobotUser;
import robot.zp.thread.ThreadPoolConfig;

import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.SocketCode;
import taurus.client.TaurusClient;
import taurus.util.ROBOTEventType;

/**
 * 机器人TCP长连接管理器
 */
public class RobotConnectionManager {
    
    /**
     * Instance logger, used by every method including the listener callbacks and the scheduled
     * tasks created here.
     */
    private final Logger log = Logger.getLogger(RobotConnectionManager.class);
    
    // 每个connecId维护独立的FangPaoFaHandler实例
    private static final Map<String, FangPaoFaHandler> fangpaofaHandlerInstances = new ConcurrentHashMap<>();
    
    // 添加连接管理相关的集合
    private static final Set<String> activeConnections = ConcurrentHashMap.newKeySet();
    /**
     * Last-touch time in milliseconds per connection id; cleanupExpiredInstances compares it with
     * MAX_CONNECTION_LIFETIME to choose which connections to disconnect.
     */
    private static final Map<String, Long> connectionCreationTime = new ConcurrentHashMap<>();
    /**
     * Lifetime is measured from the last call to getFangPaoFaHandlerInstance, not from the first
     * connect, because that call re-puts the current time each time. A connection that keeps
     * receiving protocol messages therefore never reaches the 5 minute limit (300000 ms).
     */
    private static final long MAX_CONNECTION_LIFETIME = 5 * 60 * 1000; // 5分钟超时
    
    /**
     * Created by the constructor and used only by login, to join the room an account is still in.
     */
    private final EXGameController exGameController;
    
    /**
     * 游戏服务器地址
     */
    private final String host = Config.GAME_SERVER_HOST;
    /**
     * Parsed once per manager instance, so a non-numeric Config.GAME_SERVER_PORT makes the
     * constructor throw.
     */
    private final int port = Integer.parseInt(Config.GAME_SERVER_PORT);
    
    // 每个connecId的playerOutcardsMap管理
    private final Map<String, Map<Integer, List<Integer>>> playerOutcardsMapByConn = new ConcurrentHashMap<>();
    /**
     * Like the discard map above, each of these maps connection id to (player id to card list).
     * The 812 branch rewrites them and outCard or makeDiscardDecision reads them.
     */
    private final Map<String, Map<Integer, List<Integer>>> playerchisMapByConn = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, List<Integer>>> playerpengsMapByConn = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, List<Integer>>> playermingsMapByConn = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, List<Integer>>> playerzisMapByConn = new ConcurrentHashMap<>();
    
    /**
     * 获取指定connecId的playerOutcardsMap
     */
    private Map<Integer, List<Integer>> getPlayerOutcardsMap(String connecId) {
        // computeIfAbsent makes sure every caller for the same id gets the same inner map, so 812
        // writes into the map that later 813 reads see. The other four getters work the same way
        // for their own maps.
        return playerOutcardsMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());
    }
    
    /**
     * 获取指定connecId的playerchisMap
     */
    private Map<Integer, List<Integer>> getPlayerchisMap(String connecId) {
        return playerchisMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());
    }
    
    /**
     * 获取指定connecId的playerpengsMap
     */
    private Map<Integer, List<Integer>> getPlayerpengsMap(String connecId) {
        return playerpengsMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());
    }
    
    /**
     * 获取指定connecId的playermingsMap
     */
    private Map<Integer, List<Integer>> getPlayermingsMap(String connecId) {
        return playermingsMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());
    }
    
    /**
     * 获取指定connecId的playerzisMap
     */
    private Map<Integer, List<Integer>> getPlayerzisMap(String connecId) {
        return playerzisMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());
    }
    
    /**
     * Used as the key into count in the 817 branch.
     */
    private int pid = 0;
    /**
     * Per-manager counters keyed by an integer id; the 2009 and 817 branches only lower an
     * existing positive entry by one.
     */
    private Map<Integer, Integer> count = new HashMap<>();
    
    /**
     * Host, port and the empty per-connection maps are set by field initializers, so only the
     * controller needs creating here.
     */
    public RobotConnectionManager() {
        this.exGameController = new EXGameController();
    }
    
    /**
     * 获取指定connecId的 FangPaoFaHandler 实例
     * 每个connecId维护独立的实例，确保数据隔离
     */
    private FangPaoFaHandler getFangPaoFaHandlerInstance(String connecId) {
        // 添加到活跃连接集合
        activeConnections.add(connecId);
        // Each call re-stamps the current time, so any connection that keeps getting handler
        // lookups stays younger than the limit. The id is stamped before the cleanup below, so it
        // can never expire in the same pass.
        connectionCreationTime.put(connecId, System.currentTimeMillis());
        
        // 清理过期的连接实例
        cleanupExpiredInstances();
        
        // 每个connecId维护独立的实例
        FangPaoFaHandler existingInstance = fangpaofaHandlerInstances.get(connecId);
        // Returning the cached handler keeps hand and discard state across messages; a new handler
        // starts empty until a command fills it.
        if (existingInstance != null) {
            return existingInstance;
        }
        
        // Reached on first use of an id, or after disconnectFromGameServer removed the old
        // handler. In that case any later message for the same id starts over with a fresh
        // handler.
        FangPaoFaHandler newInstance = new FangPaoFaHandler();
        log.info("创建新的 FangPaoFaHandler 实例：{}", connecId);
        
        // 保存新实例到集合中
        fangpaofaHandlerInstances.put(connecId, newInstance);
        log.info("当前 FangPaoFaHandler 实例总数：{}", fangpaofaHandlerInstances.size());
        
        return newInstance;
    }
    
    /**
     * 公共方法：设置指定connecId的 FangPaoFaHandler 的 session 和 token
     */
    public void setSessionAndToken(String session, String token, String connecId) {
        // Going through the lookup also registers the id as active and refreshes its timestamp,
        // and it may trigger expiry of other connections.
        FangPaoFaHandler handler = getFangPaoFaHandlerInstance(connecId);
        handler.session = session;
        handler.token = token;
    }
    
    /**
     * 连接到游戏服务器
     */
    public TaurusClient connectToGameServer(String connecId) {
        try {
            // 连接
            TaurusClient client = new TaurusClient(host + ":" + port, "game", TaurusClient.ConnectionProtocol.Tcp);
            // Listeners are attached before connect so that messages sent right after the
            // connection opens reach handleProtocol. Any failure returns null instead of throwing.
            setupEventListeners(client, connecId);
            client.connect();
            return client;
        } catch (Exception e) {
            log.error("连接到游戏服务器时发生异常", e);
            return null;
        }
    }
    
    /**
     * 断开游戏服务器连接
     */
    public void disconnectFromGameServer(String connecId) {
        // Tear-down order: drop the room mapping first so handleProtocol ignores further messages
        // for this id, then the tracking entries, then the handler and card maps, and finally the
        // socket.
        log.info("开始主动断开连接：{}", connecId);
        
        // 移除房间映射，并从活跃连接集合中移除connecId
        RobotUser robotUser = EXGameController.robotRoomMapping.remove(connecId);
        
        // Removing the timestamp keeps cleanupExpiredInstances from choosing this id again after
        // it has been torn down.
        activeConnections.remove(connecId);
        connectionCreationTime.remove(connecId);
        
        // Handler and card-map cleanup runs only for a non-null id; the socket close below depends
        // only on whether a RobotUser was mapped.
        if (connecId != null) {
            // 清空集合中的所有数据
            FangPaoFaHandler handler = fangpaofaHandlerInstances.get(connecId);
            // clearAllData runs before removal, so a caller that still holds this handler, such as
            // a delayed task, sees empty state.
            if (handler != null) {
                handler.clearAllData();
                log.info("清空 FangPaoFaHandler 集合数据：{}", connecId);
            }
            
            // 从实例集合中移除
            fangpaofaHandlerInstances.remove(connecId);
            
            // 清空该connecId对应的playerOutcardsMap相关数据
            playerOutcardsMapByConn.remove(connecId);
            // Removing the outer entries, not just clearing them, means a later getter call for
            // this id builds new empty maps.
            playerchisMapByConn.remove(connecId);
            playerpengsMapByConn.remove(connecId);
            playermingsMapByConn.remove(connecId);
            playerzisMapByConn.remove(connecId);
            
            log.info("清理完成，当前活跃连接数：{}, 实例数：{}", 
                activeConnections.size(), fangpaofaHandlerInstances.size());
        }
        
        // 处理客户端主动断开
        if (robotUser != null) {
            TaurusClient client = robotUser.getClient();
            // The client comes from the RobotUser that was just removed from the mapping, so a
            // second call for the same id finds no user and skips this block.
            if (client != null) {
                try {
                    // 如果连接还连着，主动断开
                    if (client.isConnected()) {
                        // killConnection is called only while still connected, and any exception
                        // is logged so the room-info removal below still runs.
                        client.killConnection();
                    }
                    log.info("客户端主动断开连接完成：{}", connecId);
                } catch (Exception e) {
                    log.error("断开客户端连接时发生异常：{}, 错误：{}", connecId, e.getMessage(), e);
                }
            } else {
                log.warn("客户端连接不存在：{}", connecId);
            }
            // Runs whenever a RobotUser was mapped, even if its client was null or closing it
            // failed.
            EXGameController.removeRobotRoomInfo(robotUser.getRobotId());
        }
    }
    
    /**
     * 清理过期的连接实例
     */
    private void cleanupExpiredInstances() {
        // Runs on every handler lookup, which means on every protocol message of any connection,
        // so traffic on one connection can disconnect others that have been idle.
        long currentTime = System.currentTimeMillis();
        List<String> expiredConnections = new ArrayList<>();
        
        // Expired ids are collected first and disconnected afterwards, so
        // disconnectFromGameServer's removals from connectionCreationTime do not happen during
        // this iteration.
        for (Map.Entry<String, Long> entry : connectionCreationTime.entrySet()) {
            // Strictly greater: an entry exactly 300000 ms old survives. With a stamp at t = 1000
            // and a current time of 301001 the age is 300001, so that id is disconnected.
            if (currentTime - entry.getValue() > MAX_CONNECTION_LIFETIME) {
                expiredConnections.add(entry.getKey());
            }
        }
        
        // Each expired id goes through the full disconnect, including closing its socket if a
        // RobotUser is still mapped.
        for (String connecId : expiredConnections) {
            log.info("清理过期连接实例：{}", connecId);
            // Only ids whose timestamp was older than the limit when the scan ran are torn down
            // here.
            disconnectFromGameServer(connecId);
        }
        
        if (!expiredConnections.isEmpty()) {
            log.info("本次清理了 {} 个过期连接实例", expiredConnections.size());
        }
    }
    
    /**
     * 设置事件监听器
     */
    public void setupEventListeners(TaurusClient client, String connecId) {
        // 消息监听器
        IEventListener messageListener = new IEventListener() {
            // Each message arriving on the "onevent" channel carries a Message in the "msg"
            // parameter.
            @Override
            public void handleEvent(Event event) {
                // The cast assumes the event's "msg" parameter is a Message; anything else throws
                // inside the listener.
                Message message = (Message) event.getParameter("msg");
                ITObject param = message.param;
                String command = message.command;
                log.debug("fls OnEvent msg： {}", command);
                // The command is printed to stdout as well as written to the debug log.
                System.out.println("协议号" + command);
                // 处理不同协议
                if (StringUtil.isNotEmpty(command)) {
                    // Messages with an empty or missing command are dropped without a log entry.
                    handleProtocol(command, message, client, connecId);
                }
            }
        };
        
        // 连接状态监听器
        IEventListener connectListener = new IEventListener() {
            // Reads the message and socket code of each connect event but takes no action on them.
            @Override
            public void handleEvent(Event event) {
                // Both values stay local, so connection status is only seen by callers that query
                // isConnected.
                Message message = (Message) event.getParameter("msg");
                SocketCode code = (SocketCode) event.getParameter("code");
            }
        };
        
        // 注册事件监听器
        client.addEventListener("onevent", messageListener);
        // Both listeners are bound to the connection id given here, so a client created for one id
        // always dispatches under that id.
        client.addEventListener("connect", connectListener);
    }
    
    /**
     * 断线重连
     */
    public void reconnectToGameServer(MessageResponse response, RobotUser robotUser, TaurusClient client) {
        // Built the same way as the key in connectGame, so it finds the handler and card maps that
        // the live connection uses.
        String connecId = robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId();
        // 已连接时根据重连数据恢复座位和牌数据，否则重新连接
        if (client.isConnected()) {
            // Any failure while reading the reconnect payload is caught below and logged, and no
            // discard is scheduled.
            try {
                // Both objects come from the response's param; tableInfo is required for anything
                // below to run.
                ITObject obj = response.messageData.param.getTObject("tableInfo");
                ITObject reloadInfo = response.messageData.param.getTObject("reloadInfo");
                if (obj != null) {
                    ITArray playerData = obj.getTArray("playerData");
                    // Finds the robot's seat by matching each player's "aid" against the robot id.
                    // A missing "aid" fails on unboxing and aborts the whole restore.
                    for (int i = 0; i < playerData.size(); i++) {
                        ITObject tms = playerData.getTObject(i);
                        Integer tmuserid = tms.getInt("aid");
                        // If several entries match, the last one wins; if none match, the seat set
                        // earlier is kept.
                        if (tmuserid == Integer.parseInt(robotUser.getRobotId())) {
                            Integer seat = tms.getInt("seat");
                            robotUser.setSeat(seat);
                        }
                    }
                    log.info("playerData: {}", playerData);
                    log.info("obj: {}", obj);
                    log.info("reloadInfo: {}", reloadInfo);
                    // Without reloadInfo only the seat is restored and no discard is attempted.
                    if (reloadInfo != null) {
                        // The discard is scheduled only when this seat equals the robot's seat
                        // found above.
                        int curren_outcard_seat = reloadInfo.getInt("curren_outcard_seat");
                        // 轮到机器人出牌时，重连后发送出牌请求
                        if (curren_outcard_seat == robotUser.getSeat()) {
                            // Hand cards and per-player discard lists are copied out of the reload
                            // payload.
                            ITArray hand_card = reloadInfo.getTArray("hand_card");
                            ITArray info_list = reloadInfo.getTArray("info_list");
                            List<Integer> hcard = new ArrayList<>();
                            if (hand_card != null) {
                                for (int i = 0; i < hand_card.size(); i++) {
                                    hcard.add(hand_card.getInt(i));
                                }
                            }
                            // Starts as an empty array so the size check below skips the discard
                            // sync when the robot has no entry in info_list.
                            ITArray outcard_list = new TArray();
                            if (info_list != null) {
                                for (int i = 0; i < info_list.size(); i++) {
                                    ITObject tms = info_list.getTObject(i);
                                    Integer playerid = tms.getInt("playerid");
                                    // Matches by "playerid" against the robot id; the last
                                    // matching entry supplies the discard list.
                                    if (playerid == Integer.parseInt(robotUser.getRobotId())) {
                                        outcard_list = tms.getTArray("outcard_list");
                                    }
                                }
                            }
                            log.info("hcard>0{}", hcard);
                            // An empty server hand skips both the sync and the scheduled discard;
                            // only a warning is logged.
                            if (hcard.size() > 0) {
                                // 获取当前实例（已经包含从Redis恢复的数据）
                                FangPaoFaHandler currentInstance = getFangPaoFaHandlerInstance(connecId);
                                
                                // 验证从Redis恢复的手牌数据是否正确
                                List<Integer> currentHand = currentInstance.getHandCards();
                                // The server hand replaces the cached one only when the cache is
                                // empty or shorter. For example, 5 cached cards and 7 from the
                                // server means the server list is used, while 7 cached and 5 from
                                // the server keeps the cache.
                                if (currentHand.isEmpty() || hcard.size() > currentHand.size()) {
                                    // 如果从Redis恢复的数据无效，则使用服务器数据
                                    currentInstance.updateHandCard(hcard);
                                    log.info("断线重连：同步手牌数据，服务器手牌:{}", hcard);
                                } else {
                                    log.info("断线重连：使用Redis恢复的手牌数据，数量:{}", currentHand.size());
                                }
                                
                                // Discards are synced only when the server sent at least one for
                                // this robot.
                                if (outcard_list.size() > 0) {
                                    List<Integer> outcards = new ArrayList<>();
                                    for (int i = 0; i < outcard_list.size(); i++) {
                                        outcards.add(outcard_list.getInt(i));
                                    }
                                    
                                    // 同样处理出牌数据
                                    List<Integer> currentOutCards = currentInstance.getOutCards();
                                    // Uses the same rule as the hand: the server list wins when
                                    // the cache is empty or holds fewer entries.
                                    if (currentOutCards.isEmpty() || outcards.size() > currentOutCards.size()) {
                                        currentInstance.updateOutCard(outcards);
                                        log.info("断线重连：同步出牌数据，服务器出牌:{}", outcards);
                                    } else {
                                        log.info("断线重连：使用Redis恢复的出牌数据，数量:{}", currentOutCards.size());
                                    }
                                }
                                // 延迟2秒后执行出牌
                                ThreadPoolConfig.scheduleDelay(() -> {
                                    // Runs 2 seconds later on the thread pool and looks everything
                                    // up again by id. If the connection was torn down in the
                                    // meantime, the lookup creates a fresh, empty handler.
                                    try {
                                        // This lookup also refreshes the connection's timestamp,
                                        // the same as any protocol message.
                                        FangPaoFaHandler reconnectedInstance = getFangPaoFaHandlerInstance(connecId);
                                        // 获取当前连接的playerOutcardsMap
                                        Map<Integer, List<Integer>> currentPlayerOutcardsMap = getPlayerOutcardsMap(connecId);
                                        Map<Integer, List<Integer>> currentPlayerchisMap = getPlayerchisMap(connecId);
                                        Map<Integer, List<Integer>> currentPlayerpengsMap = getPlayerpengsMap(connecId);
                                        Map<Integer, List<Integer>> currentPlayermingsMap = getPlayermingsMap(connecId);
                                        Map<Integer, List<Integer>> currentPlayerzisMap = getPlayerzisMap(connecId);
                                        reconnectedInstance.outCard(client, currentPlayerOutcardsMap, currentPlayerchisMap, currentPlayerpengsMap, currentPlayermingsMap, currentPlayerzisMap);
                                        log.info("断线重连后成功执行出牌操作");
                                    } catch (Exception e) {
                                        log.error("断线重连后执行出牌操作时发生异常", e);
                                        // 发生异常时，确保机器人状态正确设置
                                        try {
                                            if (robotUser != null) {
                                                // On failure the robot is put back into the ready
                                                // status rather than left in a playing state.
                                                robotUser.setStatus(ROBOTEventType.ROBOT_INTOROOM_READY);
                                            }
                                        } catch (Exception statusEx) {
                                            log.error("更新机器人状态时发生异常", statusEx);
                                        }
                                    }
                                }, 2, TimeUnit.SECONDS);
                            } else {
                                log.warn("警告：重连时未获取到手牌数据");
                            }
                        }
                    }
                }

            } catch (Exception e) {
                log.error("机器人断线重连异常", e);
            }
        } else {
            // With the socket down, the payload is ignored and the existing client is simply
            // reconnected.
            renconnect(robotUser);

        }

    }
    
    /**
     * 处理不同协议
     */
    private void handleProtocol(String command, Message message, TaurusClient client, String connecId) {
        // The mapping entry is written by connectGame, so messages that arrive before it is
        // written end here with an error log.
        RobotUser robotUser = EXGameController.robotRoomMapping.get(connecId);
        // 更新最后访问时间，防止连接被清理
        EXGameController.updateLastAccessTime(connecId);
        if (robotUser == null) {
            log.error("未找到机器人用户信息，连接ID: {}", connecId);
            return;
        }
        // Parsing here means a non-numeric robot id throws before any Redis connection is
        // borrowed.
        int robotId = Integer.parseInt(robotUser.getRobotId());
        ITObject param = message.param;
        // Also stamps this id and may disconnect other expired connections before the command is
        // handled.
        FangPaoFaHandler handler = getFangPaoFaHandlerInstance(connecId);
        
        // 获取Redis连接，在finally中关闭
        Jedis jedis0 = Redis.use().getJedis();
        // Both pooled connections are borrowed for every message and returned in the finally
        // block, including when a branch returns early inside the try.
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        
        // Commands are compared case-insensitively. Any command not listed falls through with no
        // action apart from the refreshes above.
        try {
            // On this command the robot status is set to working, and, if the robot's Redis hash
            // holds both a circleId and a non-"0" pid, the field for this robot in the hash
            // "g{circleId}:play:pid" is set to "2".
            if ("811".equalsIgnoreCase(command)) {
                // 游戏开始，重置机器人状态为出牌状态
                robotUser.setStatus(ROBOTEventType.ROBOT_INTOROOM_WORKING);
                String key = robotId + "";
                // Each field is read twice, once for the null check and again for its value, so
                // four reads reach Redis in total.
                if (jedis2.hget("{robortInfo}:" + key, "circleId") != null && jedis2.hget("{robortInfo}:" + key, "pid") != null) {
                    String circleId = jedis2.hget("{robortInfo}:" + key, "circleId");
                    String pid = jedis2.hget("{robortInfo}:" + key, "pid");
                    String getStart = "g{" + circleId + "}:play:" + pid;
                    // A pid of "0" skips the write, while the hand is still initialised below.
                    if (!pid.equals("0")){
                        jedis2.hset(getStart, key, "2");
                    }
                }
                // 初始化手牌
                handler.initHandCards(message);
                // 将玩家详细信息保存到Redis
                FangPaoFaHandler currentInstance = fangpaofaHandlerInstances.get(connecId);
                // Fetched from the static map, which holds the same instance as handler because
                // the lookup above stored it.
                currentInstance.saveToRedis(connecId);
            } else if ("812".equalsIgnoreCase(command)) {
                // 其它玩家出牌广播
                // 获取当前连接的playerOutcardsMap
                ITArray outcard_map = param.getTArray("outcard_map");
                ITArray opchicards = param.getTArray("opchicards");
                ITArray oppengcards = param.getTArray("oppengcards");
                ITArray opmingcards = param.getTArray("opmingcards");
                ITArray opzicards = param.getTArray("opzicards");
                Map<Integer, List<Integer>> currentPlayerOutcardsMap = getPlayerOutcardsMap(connecId);
                Map<Integer, List<Integer>> currentPlayerchisMap = getPlayerchisMap(connecId);
                Map<Integer, List<Integer>> currentPlayerpengsMap = getPlayerpengsMap(connecId);
                Map<Integer, List<Integer>> currentPlayermingsMap = getPlayermingsMap(connecId);
                Map<Integer, List<Integer>> currentPlayerzisMap = getPlayerzisMap(connecId);
                // 清空旧的数据
                currentPlayerOutcardsMap.clear();
                currentPlayerchisMap.clear();
                currentPlayerpengsMap.clear();
                currentPlayermingsMap.clear();
                currentPlayerzisMap.clear();
                // A missing array leaves its map empty. A missing inner card array throws and
                // stops the loop, leaving the maps partly filled.
                if (outcard_map != null) {
                    for (int i = 0; i < outcard_map.size(); i++) {
                        ITObject playerData = outcard_map.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray outcardsArray = playerData.getTArray("outcards");
                        List<Integer> outcardsList = new ArrayList<>();
                        // Copies the card ids in wire order; a repeated playerId replaces the
                        // earlier list.
                        for (int j = 0; j < outcardsArray.size(); j++) {
                            outcardsList.add(outcardsArray.getInt(j));
                        }
                        // The map is keyed by the playerId carried in the payload, not by seat.
                        currentPlayerOutcardsMap.put(playerId, outcardsList);
                    }
                }
                if (opchicards != null) {
                    for (int i = 0; i < opchicards.size(); i++) {
                        ITObject playerData = opchicards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray outchiArray = playerData.getTArray("opchicards");
                        List<Integer> outchiList = new ArrayList<>();
                        for (int j = 0; j < outchiArray.size(); j++) {
                            outchiList.add(outchiArray.getInt(j));
                        }
                        currentPlayerchisMap.put(playerId, outchiList);
                    }
                }
                if (oppengcards != null) {
                    for (int i = 0; i < oppengcards.size(); i++) {
                        ITObject playerData = oppengcards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray outpengArray = playerData.getTArray("oppengcards");
                        List<Integer> outpengList = new ArrayList<>();
                        for (int j = 0; j < outpengArray.size(); j++) {
                            outpengList.add(outpengArray.getInt(j));
                        }
                        currentPlayerpengsMap.put(playerId, outpengList);
                    }
                }
                if (opmingcards != null) {
                    for (int i = 0; i < opmingcards.size(); i++) {
                        ITObject playerData = opmingcards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray outmingArray = playerData.getTArray("opmingcards");
                        List<Integer> outmingList = new ArrayList<>();
                        for (int j = 0; j < outmingArray.size(); j++) {
                            outmingList.add(outmingArray.getInt(j));
                        }
                        currentPlayermingsMap.put(playerId, outmingList);
                    }
                }
                if (opzicards != null) {
                    for (int i = 0; i < opzicards.size(); i++) {
                        ITObject playerData = opzicards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray outziArray = playerData.getTArray("opzicards");
                        List<Integer> outziList = new ArrayList<>();
                        for (int j = 0; j < outziArray.size(); j++) {
                            outziList.add(outziArray.getInt(j));
                        }
                        currentPlayerzisMap.put(playerId, outziList);
                    }
                }
                // The handler sees the broadcast only after the maps are rebuilt, although they
                // are not passed to this call.
                handler.onDiscardBroadcast(message);
            } else if ("819".equalsIgnoreCase(command)) {
                // 接收到抓牌协议
                handler.drawCard(message, robotUser);
                // 将玩家详细信息保存到Redis
                FangPaoFaHandler currentInstance = fangpaofaHandlerInstances.get(connecId);
                // Saved under the connection id after each draw, which gives the reconnect path
                // cached data to compare against.
                currentInstance.saveToRedis(connecId);
            } else if ("813".equalsIgnoreCase(command)) {
                // 出牌阶段
                // 获取当前连接的playerOutcardsMap
                Map<Integer, List<Integer>> currentPlayerOutcardsMap = getPlayerOutcardsMap(connecId);
                Map<Integer, List<Integer>> currentPlayerchisMap = getPlayerchisMap(connecId);
                Map<Integer, List<Integer>> currentPlayerpengsMap = getPlayerpengsMap(connecId);
                Map<Integer, List<Integer>> currentPlayermingsMap = getPlayermingsMap(connecId);
                // These are the maps last filled by command 812, or empty maps if no 812 has
                // arrived on this connection.
                Map<Integer, List<Integer>> currentPlayerzisMap = getPlayerzisMap(connecId);
                // 使用makeDiscardDecision进行出牌决策
                handler.makeDiscardDecision(client, currentPlayerOutcardsMap, currentPlayerchisMap, currentPlayerpengsMap, currentPlayermingsMap, currentPlayerzisMap, robotId);
                // 将玩家详细信息保存到Redis
                FangPaoFaHandler currentInstance = fangpaofaHandlerInstances.get(connecId);
                // Saved after the decision so that the stored state reflects the discard that was
                // just chosen.
                currentInstance.saveToRedis(connecId);
            } else if ("814".equalsIgnoreCase(command)) {
                // Handled entirely by the handler, with the message param, the client and the
                // robot user passed through.
                handler.actionTip(param, client, robotUser);
            } else if ("822".equalsIgnoreCase(command)) {
                // 放炮判断,可以胡牌后的放炮选择
                FangPaoFaHandler.fangPaoTipEvent(message, client);
            } else if ("832".equalsIgnoreCase(command)) {
                // Only the param and the client are passed on for this command.
                handler.daniao(param, client);
            } else if ("1015".equalsIgnoreCase(command)) {
                // Logged only; no state changes.
                log.info("收到飘操作协议：{}", param);
            } else if ("2001".equalsIgnoreCase(command)) {
                // 玩家加入房间广播
                ThreadPoolConfig.scheduleDelay(() -> {
                    // The delayed task borrows its own Redis connection, because the ones borrowed
                    // by handleProtocol are closed long before the 6 seconds pass.
                    Jedis jedis = Redis.use().getJedis();
                    try {
                        String roomKey = String.valueOf(robotUser.getCurrentRoomId());
                        String playersStr = jedis.hget("room:" + roomKey, "players");
                        // An absent players field or an empty list "[]" means there is nothing to
                        // check.
                        if (playersStr == null || playersStr.equals("[]")) {
                            return;
                        }
                        // Strips the first and last characters, assuming a bracketed list. For
                        // example, "[1234]" becomes "1234" and gives one id, while "[1234, 5678]"
                        // gives two ids and no action.
                        String players = playersStr.substring(1, playersStr.length() - 1);
                        String[] playerIds = players.split(",");
                        // The robot asks to leave only when it is the sole player left in the
                        // room.
                        if (playerIds.length == 1 && Integer.parseInt(playerIds[0].trim()) == robotId) {
                            ITObject params = TObject.newInstance();
                            // Cleanup waits for the server's reply to 1005: room info is removed,
                            // the robot is marked idle, and then the connection is torn down.
                            client.send("1005", params, response -> {
                                EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                                updateLeftoverRobot(robotId);
                                disconnectFromGameServer(connecId);
                                log.info("2001发送退出房间协议1005，robotId: {}", robotId);
                            });
                        } else {
                            // More than one player, or a sole player who is not this robot, leaves
                            // the robot in the room.
                            return;
                        }
                    } catch (Exception e) {
                        log.error("处理玩家加入房间检查时发生异常", e);
                    } finally {
                        if (jedis != null) {
                            jedis.close();
                        }
                    }
                }, 6, TimeUnit.SECONDS);
                // Logged right away, before the delayed check runs.
                log.info("玩家{}加入房间:{}", robotUser.getCurrentRoomId(), param);
            } else if ("2002".equalsIgnoreCase(command)) {
                // 退出房间 广播
                ThreadPoolConfig.scheduleDelay(() -> {
                    // Runs the same 6-second sole-player check as the join broadcast, with its own
                    // pooled connection.
                    Jedis jedis = Redis.use().getJedis();
                    try {
                        String roomKey = String.valueOf(robotUser.getCurrentRoomId());
                        String playersStr = jedis.hget("room:" + roomKey, "players");
                        if (playersStr == null || playersStr.equals("[]")) {
                            return;
                        }
                        String players = playersStr.substring(1, playersStr.length() - 1);
                        String[] playerIds = players.split(",");
                        // The parse throws on a non-numeric entry, and the catch below logs it.
                        if (playerIds.length == 1 && Integer.parseInt(playerIds[0].trim()) == robotId) {
                            ITObject params = TObject.newInstance();
                            client.send("1005", params, response -> {
                                EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                                updateLeftoverRobot(robotId);
                                disconnectFromGameServer(connecId);
                                log.info("2002发送退出房间协议1005，robotId: {}", robotId);
                            });
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        log.error("处理玩家退出房间检查时发生异常", e);
                    } finally {
                        if (jedis != null) {
                            jedis.close();
                        }
                    }
                }, 6, TimeUnit.SECONDS);
            } else if ("2005".equalsIgnoreCase(command)) {
                // 玩家主动解散房间
                EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                // Marks the robot idle and then tears the connection down right away, with no
                // delay and no 1005 sent.
                updateLeftoverRobot(robotId);
                disconnectFromGameServer(connecId);
                log.info("2005玩家发送解散房间协议，robotId: {}", robotId);
            } else if ("2008".equalsIgnoreCase(command)) {
                // Same teardown as 2005 without removing room info first; disconnectFromGameServer
                // still removes it when a user is mapped.
                updateLeftoverRobot(Integer.parseInt(robotUser.getRobotId()));
                disconnectFromGameServer(connecId);
            } else if ("2009".equalsIgnoreCase(command)) {
                // 有玩家准备
                ThreadPoolConfig.scheduleDelay(() -> {
                    // Declared outside the try so the finally block can return the connection even
                    // if borrowing it fails.
                    Jedis jedis = null;
                    try {
                        jedis = Redis.use().getJedis();
                        // 参数校验
                        Integer paramRobotId = param.getInt("aid");
                        // robotUser was already checked in handleProtocol, so this mainly guards
                        // against a missing "aid".
                        if (robotUser == null || paramRobotId == null) {
                            return;
                        }
                        // Key of the room's Redis hash, e.g. "room:1001" for room 1001.
                        String roomKey = "room:" + robotUser.getCurrentRoomId();
                        // Like 2001 and 2002, this reads the room hash "room:" + id, and gpid from
                        // that same hash.
                        String playersStr = jedis.hget(roomKey, "players");
                        // An absent or "[]" player list stops the task without sending anything.
                        if (playersStr == null || playersStr.equals("[]")) {
                            return;
                        }
                        // 解析房间玩家列表
                        String players = playersStr.substring(1, playersStr.length() - 1);
                        String[] playerIds = players.split(",");
                        // The int comparison unboxes paramRobotId, which was checked for null
                        // above.
                        if (playerIds.length == 1 && Integer.parseInt(playerIds[0].trim()) == paramRobotId) {
                            // The room's gpid picks which counter to lower. A non-numeric gpid
                            // throws and is handled by the NumberFormatException branch.
                            String gpid = jedis.hget(roomKey, "gpid");
                            // Only an existing positive entry is lowered, so a counter never goes
                            // below zero here.
                            if (gpid != null && count != null && count.containsKey(Integer.parseInt(gpid))) {
                                Integer currentValue = count.get(Integer.parseInt(gpid));
                                if (currentValue != null && currentValue > 0) {
                                    count.put(Integer.parseInt(gpid), currentValue - 1);
                                }
                            }
                            ITObject params = TObject.newInstance();
                            // On the reply the robot is torn down and marked idle in Redis under
                            // the id from the broadcast.
                            client.send("1005", params, response -> {
                                EXGameController.removeRobotRoomInfo(String.valueOf(paramRobotId));
                                disconnectFromGameServer(connecId);
                                updateLeftoverRobot(paramRobotId);
                                log.info("2009发送退出房间协议1005，robotId: {}", paramRobotId);
                            });
                        } else {
                            return;
                        }
                    } catch (NumberFormatException e) {
                        // Each exception type gets its own log line; the finally block still
                        // returns the Redis connection.
                        log.error("2009协议数字格式异常，robotId: {}, connecId: {}", param.get("aid"), connecId);
                    } catch (NullPointerException e) {
                        log.error("2009协议空指针异常，connecId: {}", connecId);
                    } catch (Exception e) {
                        log.error("2009协议处理异常: {}, connecId: {}", e.getMessage(), connecId, e);
                    } finally {
                        if (jedis != null) {
                            jedis.close();
                        }
                    }
                }, 6, TimeUnit.SECONDS);
            } else if ("817".equalsIgnoreCase(command)) {
                // Handler data is cleared before the type is checked, so both paths below start
                // the next stage with an empty handler.
                handler.clearAllData();
                // A missing "type" throws on unboxing in the check below; the outer catch logs it
                // and no ready request is sent.
                Integer type = param.getInt("type");
                // Types 1 and 2 end the robot's stay: the connection is torn down and no 1003
                // is sent.
                if (type == 1 || type == 2) {
                    // Lowers the counter keyed by the pid field, only while it is above zero.
                    if (count != null && count.containsKey(pid)) {
                        Integer currentValue = count.get(pid);
                        if (currentValue > 0) {
                            count.put(pid, currentValue - 1);
                        }
                    }
                    updateLeftoverRobot(Integer.parseInt(robotUser.getRobotId()));
                    disconnectFromGameServer(connecId);
                    return;
                }
                // Any other type sends the ready request with the client's session and ignores the
                // reply.
                ITObject params = TObject.newInstance();
                params.putString("session", client.getSession());
                // The callback does nothing, so a failed ready request is not detected here.
                client.send(Config.GAME_READY_FPF, params, new ICallback<MessageResponse>() {
                    @Override
                    public void action(MessageResponse messageResponse) {}
                });
            } else if ("815".equalsIgnoreCase(command)) {
                // 碰杠的其它玩家选择操作广播
                handler.onPlayerAction(param, robotUser);
            } else if ("821".equalsIgnoreCase(command)) {
                // Param and robot user go to the handler.
                handler.bupai(param, robotUser);
            } else if ("818".equalsIgnoreCase(command)) {
                // Param, client and robot user go to the handler.
                handler.guopai(param, client, robotUser);
            } else if ("833".equalsIgnoreCase(command)) {
                // Called with no arguments; the handler relies on its own state.
                handler.piaoNiaoTip();
            } else if ("2031".equalsIgnoreCase(command)) {
                log.info("收到飘鸟提示 reload: {}", param);
            } else if ("2032".equalsIgnoreCase(command)) {
                log.info("收到飘鸟事件：{}", param);
            }
        } catch (Exception e) {
            // Only the exception message and command are logged, without the stack trace; the
            // finally block below still runs.
            log.error("处理接收到的游戏协议异常：{}, command: {}", e.getMessage(), command);
        } finally {
            // 确保Redis连接被关闭
            if (jedis0 != null) {
                // Both connections are closed here whichever branch ran.
                jedis0.close();
            }
            if (jedis2 != null) {
                jedis2.close();
            }
        }
    }
    
    
    
    /**
     * 机器人退出房间后，将其标记为空闲
     */
    private void updateLeftoverRobot(int robotId) {
        // Writes to the same Redis group as the 811 branch of handleProtocol.
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        try {
            // Sets the robot's field in the "gallrobot" hash to "0".
            jedis2.hset("gallrobot", String.valueOf(robotId), "0");
            // Also resets the "start" field of the robot's own hash to "0"; the finally block
            // returns the connection even if a write fails.
            jedis2.hset("{grobot}:" + robotId, "start", "0");
            log.info("机器人 {} 退出房间，修改gallrobot为0", robotId);
        } finally {
            jedis2.close();
        }
    }
    
    /**
     * 登录
     */
    public void login(RobotUser robotUser) {
        // Logs only the robot id; the login result is logged only as a boolean.
        log.info("login:{}", robotUser.getRobotId());
        ITObject object = null;
        AccountBusiness ab = null;
        
        // Created for each login call.
        ab = new AccountBusiness();
        
        try {
            // Fast login is tried first; password login runs only when it returns null.
            object = ab.fastLogin(Integer.parseInt(robotUser.getRobotId()));
            // 登录结果含token，不直接写入日志
            log.info("object:{}", object != null);
            // A null result from fast login falls back to id and password.
            if (object == null) {
                // If this returns null too, the async task below does nothing.
                object = ab.idPasswordLogin(Integer.parseInt(robotUser.getRobotId()), robotUser.getPassword());
            }
            // Copied into an effectively final local so the lambda can capture it.
            ITObject finalObject = object;
            // The rest runs on the business thread pool, so login returns before the token is set
            // or any reconnect starts.
            CompletableFuture.runAsync(() -> {
                // Needs both a result and an "account" object; otherwise the robot stays logged
                // out.
                if (finalObject != null && finalObject.getTObject("account") != null) {
                    ITObject validate = TObject.newInstance();
                    validate.putString("token", finalObject.getString("token"));
                    
                    // The token is read from the top-level result object, not from "account".
                    robotUser.setToken(finalObject.getString("token"));
                    // The session key is "{user}:" followed by the robot id, and connectGame
                    // passes it to the client.
                    robotUser.setLoginsession("{user}:" + robotUser.getRobotId());
                    // isLogin is set to true only when this non-null check passes, and connectGame
                    // depends on it.
                    if (robotUser.getLoginsession() != null) {
                        robotUser.setIsLogin(true);
                    }
                    // 登录后若账号仍在房间中，重新连接并加入该房间
                    if (finalObject.getTObject("account").get("roomid") != null) {
                        // The room id is read as text and must parse as an integer, or the async
                        // task fails.
                        String roomid = finalObject.getTObject("account").get("roomid").toString();
                        // The room is set before connectGame, because the connection id and
                        // mapping key are built from it.
                        robotUser.setCurrentRoomId(Integer.parseInt(roomid));
                        // 重连
                        this.connectGame(robotUser);
                        // 获取connecId
                        robotUser.setConnecId(robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId());
                        log.info("重启获取的机器人还有当前房间，准备加入: {}", robotUser.getConnecId());
                        // 加入房间
                        exGameController.webGroupJoinRoom(robotUser);
                    }
                }
            }, ThreadPoolConfig.getBusinessThreadPool());
            
        } catch (Exception e) {
            log.error("机器人登录异常", e);
        }
    }
    
    /**
     * 连接游戏服
     */
    @SuppressWarnings("static-access")
    public void connectGame(RobotUser robotUser) {

        // 登录成功后连接游戏服
        if (robotUser.isLogin) {
            // Builds a new client only when the robot has none yet; otherwise the existing one is
            // checked below.
            if (robotUser.getClient() == null) {
                // The address comes from the robot's own gameHost and gamePort, and the name is
                // "cm" plus the robot id, unlike connectToGameServer.
                TaurusClient client = new TaurusClient(
                        robotUser.getGameHost() + ":" + robotUser.getGamePort(), "cm" + robotUser.getRobotId(),
                        TaurusClient.ConnectionProtocol.Tcp);
                // The session key set at login is attached before connecting.
                client.setSession(robotUser.getLoginsession());
                // Listeners are registered after connect here, so messages that arrive in between
                // are not dispatched.
                client.connect();
                // Bound to roomId_robotId, the key under which the mapping is stored below.
                setupEventListeners(client, robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId());
                // Records the connect result right away; the one-second pause comes afterwards.
                robotUser.setIsconnect(client.isConnected());
                try {
                    // Waits one second before publishing the client and the mapping; any exception
                    // from the sleep is only logged.
                    Thread.currentThread().sleep(1000);
                } catch (Exception e) {
                    log.error("连接游戏服务器时发生异常", e);
                }
                
                // The mapping is written last, so handleProtocol ignores messages for this id
                // until then.
                robotUser.setClient(client);
                // 记录连接与机器人的映射
                EXGameController.robotRoomMapping.put(
                        robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId(), robotUser);
            } else {
                // An existing client that is still connected is kept as it is.
                log.info("reconnect");
                log.info("client.isConnected(){}", robotUser.getClient().isConnected());
                // Only the flag is refreshed; the mapping is not rewritten.
                if (robotUser.getClient().isConnected()) {
                    robotUser.setIsconnect(true);
                } else {
                    // A dropped client is replaced by a new one built the same way as on first
                    // connect.
                    log.info("reconnect{}", robotUser.getClient().getGameID());
                    // The replacement client gets the same event listeners as a first-time one.
                    TaurusClient client = new TaurusClient(
                            robotUser.getGameHost() + ":" + robotUser.getGamePort(), "cm" + robotUser.getRobotId(),
                            TaurusClient.ConnectionProtocol.Tcp);
                    // The replacement uses the same login session key.
                    client.setSession(robotUser.getLoginsession());
                    client.connect();
                    setupEventListeners(client, robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId());
                    robotUser.setIsconnect(client.isConnected());
                    try {
                        Thread.currentThread().sleep(1000);
                    } catch (Exception e) {
                        log.error("重新连接游戏服务器时发生异常", e);
                    }
                    
                    // The replacement client overwrites the old one on the robot user and in the
                    // mapping.
                    robotUser.setClient(client);
                    // 记录连接与机器人的映射
                    EXGameController.robotRoomMapping.put(
                            robotUser.getCurrentRoomId() + "_" + robotUser.getRobotId(), robotUser);
                }
            }

        }
    }
    
    /**
     * 重连
     */
    public void renconnect(RobotUser robotUser) {
        // Reuses the robot's existing client; with no client, nothing happens.
        TaurusClient client = robotUser.getClient();
        if (client != null) {
            // 如果是重新连接同一个client，直接使用connect()
            if (!client.isConnected()) {
                // Reconnects the same client object, so the listeners registered on it earlier
                // stay attached.
                client.connect();
                robotUser.setIsconnect(client.isConnected());
            }

        }
    }
    
    /**
     * 获取客户端连接
     */
    public TaurusClient getGameClient(String connecId) {
        // Looks up the connection id in the controller's mapping; returns null when the id is not
        // mapped.
        RobotUser robotUser = EXGameController.robotRoomMapping.get(connecId);
        return robotUser != null
                ? robotUser.getClient()
                : null;
    }
    
    /**
     * Current time in whole seconds, taken from the first ten digits of the millisecond count. For
     * example, 1234567890123 becomes 1234567890.
     */
    public int getTime() {
        // The cut depends on the millisecond count having 13 digits.
        String ms = System.currentTimeMillis() + "";
        return Integer.parseInt(ms.substring(0, 10));
    }
    
    /**
     * Static helper that blocks the calling thread for the given number of milliseconds.
     */
    public static void sleepTime(int time) {
        try {
            // An interrupt ends the sleep early and is ignored.
            Thread.currentThread().sleep(time);
        } catch (InterruptedException e) {
            
        }
    }
    
}
