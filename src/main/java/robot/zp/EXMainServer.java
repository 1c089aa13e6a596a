/*
 * Starts the robot server. After the base startup it launches a separate HTTP server, registers a
 * shutdown hook, and starts a network-event thread and a cleanup thread. It then loads robot ids
 * from Redis into EXGameController.robotRoomMapping and logs in each one not yet logged in. The
 * factory overrides make the base server build EXRoom, EXPlayer and EXGameController objects.
 */
package robot.zp;

import com.robot.GameController;
import com.robot.MainServer;
import com.robot.data.Player;
import com.robot.data.Room;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import robot.zp.info.RobotUser;
import robot.zp.thread.ResourceCleanupUtil;
import robot.zp.thread.ThreadPoolConfig;

import taurus.client.NetManager;

public class EXMainServer extends MainServer {
    private static final Logger log = LoggerFactory.getLogger(EXMainServer.class);
    
    // 使用独立的机器人连接管理器
    private static final RobotConnectionManager robotConnectionManager = new RobotConnectionManager();
    
    private RobotHttpServer robotHttpServer;

    @Override
    public void onStart() {
        super.onStart();

        // 初始化并启动独立的Robot HTTP服务器
        try {
            robotHttpServer = new RobotHttpServer();
            // A failure to start the HTTP server is only logged, and startup carries on without
            // it.
            robotHttpServer.start(Config.HTTP_SERVER_PORT); // 使用单独的端口
        } catch (Exception e) {
            log.error("启动 RobotHttpServer 失败，端口：{}", Config.HTTP_SERVER_PORT, e);
        }

        //添加服务器关闭时的清理逻辑
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("收到JVM关闭信号，开始优雅关闭...");
            try {
                // 断开所有机器人连接
                for (Map.Entry<String, RobotUser> entry : EXGameController.robotRoomMapping.entrySet()) {
                    RobotUser robotUser = entry.getValue();
                    if (robotUser.getClient() != null && robotUser.getClient().isConnected()) {
                        robotConnectionManager.disconnectFromGameServer(robotUser.getConnecId());
                    }
                }

                // 关闭线程池
                ThreadPoolConfig.shutdown();

                log.info("优雅关闭完成");
            } catch (Exception e) {
                log.error("关闭过程中发生异常", e);
            }
        }));


        // 启动独立的NetManager事件处理线程
        startNetEventThread();

        // 启动资源清理定时任务
        startResourceCleanupScheduler();

        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        //链接redis加载号码
        String robotskey = "g{" + Config.DEFAULT_GROUP_ID + "}:play:" + Config.DEFAULT_PID;
        // Each field of this db2 hash is a robot id; each becomes a fresh RobotUser stored under
        // that bare id, replacing any entry already held for it.
        Map<String, String> maprobot = jedis2.hgetAll(robotskey);
        for (Map.Entry<String, String> entry : maprobot.entrySet()){
            log.info("{}:{}", entry.getKey(), entry.getValue());
            RobotUser robotUser = new RobotUser();
            robotUser.setRobotId(entry.getKey());
            robotUser.setPassword("<robot-password>");
            robotUser.setGameHost(Config.GAME_SERVER_HOST);
            robotUser.setGamePort(Config.GAME_SERVER_PORT);
            robotUser.setRobotGroupid(Config.DEFAULT_GROUP_ID);
            robotUser.setRobotPid(Config.DEFAULT_PID);
            EXGameController.robotRoomMapping.put(entry.getKey(), robotUser);
        }

        //全部登录
        for (Map.Entry<String, RobotUser> entry : EXGameController.robotRoomMapping.entrySet()) {
            RobotUser robotUser = entry.getValue();
            if (!robotUser.isLogin) {
                robotConnectionManager.login(robotUser);
            }
        }

        log.info("放炮罚机器人服务器已启动");
        log.info("服务器将监听端口 {} 用于接收robot_mgr管理协议", gameSetting.port);
        log.info("当前线程池配置: {}", ThreadPoolConfig.getThreadPoolStatus());
        // The db2 connection is returned only after both the load loop and the login loop have
        // run.
        jedis2.close();
    }

    
    /**
     * 启动独立的NetManager事件处理线程
     */
    private void startNetEventThread() {
        Thread eventThread = new Thread(() -> {
            while (true) {
                try {
                    // Pumps client network events about every 2 ms; exceptions other than an
                    // interrupt are swallowed so the loop keeps going, and the daemon flag keeps
                    // the thread from holding the JVM open.
                    NetManager.processEvents();
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // 继续处理下一个事件
                }
            }
        }, "NetEventThread");
        eventThread.setDaemon(true);
        eventThread.start();
    }
    
    /**
     * 启动资源清理定时任务
     */
    private void startResourceCleanupScheduler() {
        Thread cleanupThread = new Thread(() -> {
            while (true) {
                try {
                    // Runs performCleanup every 30 seconds; a failed pass is retried once at once
                    // before the next wait, and an interrupt ends the loop.
                    Thread.sleep(30000); // 每30秒清理一次
                    
                    // 使用统一的资源清理工具
                    ResourceCleanupUtil.performCleanup();
                    
                    // 记录线程池状态
                    log.info("线程池状态: {}", ThreadPoolConfig.getThreadPoolStatus());
                    
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    log.error("资源清理任务异常: {}", e.getMessage(), e);
                    // 即使有异常也要继续运行
                    try {
                        ResourceCleanupUtil.performCleanup();
                    } catch (Exception cleanupEx) {
                        log.error("异常清理也失败: {}", cleanupEx.getMessage(), cleanupEx);
                    }
                }
            }
        }, "ResourceCleanupThread");
        cleanupThread.setDaemon(true);
        cleanupThread.start();
        log.info("资源清理定时任务已启动");
    }

    @Override
    public Room newRoom(String roomid, Map<String, String> redis_room_map) {
        // Lets the base server create rooms of this game's type; newPlayer and newController below
        // do the same for players and the controller.
        return new EXRoom(roomid, redis_room_map);
    }

    @Override
    public Player newPlayer(int playerId, Room room, String sessionId) {
        return new EXPlayer(playerId, room, sessionId);
    }

    @Override
    protected GameController newController() {
        return new EXGameController();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Clearing the field after stopping makes a repeated onStop skip the HTTP server.
        if (robotHttpServer != null) {
            robotHttpServer.stop();
            robotHttpServer = null;
        }
        log.info("放炮罚机器人服务器已停止");
    }
}
