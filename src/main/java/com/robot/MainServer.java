package com.robot;

import com.robot.data.Player;
import com.robot.data.Room;
import com.taurus.core.entity.ITObject;
import com.taurus.core.util.Logger;
import com.taurus.permanent.TPServer;
import com.taurus.permanent.data.Session;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The extension that the server host starts: it wires Global, hands the controller's action keys
 * to the host through GameInterceptor, and sends responses and events to sessions.
 */
public abstract class MainServer {
    public static MainServer instance;

    public final GameSetting gameSetting = new GameSetting();

    public static class GameSetting {
        /** robot_mgr protocol port, the setting server.port. */
        public int port = Integer.parseInt(System.getProperty("server.port", "9918"));
    }

    public void onStart() {
        // Set first, so anything Global.init, newController or the host start reaches through
        // MainServer.instance already sees this extension.
        instance = this;
        Global.logger = Logger.getLogger(MainServer.class);
        Global.init();
        // The controller is built after Global.init, and the host starts only after that, because
        // start is handed Global.gameCtr.
        Global.gameCtr = newController();
        try {
            // A dropped connection marks its player offline.
            TPServer.me().start(gameSetting.port, Global.gameCtr, new GameInterceptor(),
                    session -> Global.sessionMgr.disconnect(session));
        } catch (IOException e) {
            // A port that cannot be bound fails onStart, with the IOException kept as the cause.
            throw new IllegalStateException("cannot listen on port " + gameSetting.port, e);
        }
    }

    public void onStop() {
        TPServer.me().stop();
    }

    public abstract Room newRoom(String roomid, Map<String, String> redis_room_map);

    public abstract Player newPlayer(int playerId, Room room, String sessionId);

    protected abstract GameController newController();

    public void sendResponse(int gid, int code, ITObject params, Session session) {
        TPServer.me().sendResponse(gid, code, params, session);
    }

    public void sendEvent(String cmd, ITObject params, Session session) {
        TPServer.me().sendEvent(cmd, params, session);
    }

    public void sendEvent(String cmd, ITObject params, List<Session> sessions) {
        // Sessions get the event one by one in list order; if one send throws, the rest get
        // nothing.
        for (Session session : sessions) {
            sendEvent(cmd, params, session);
        }
    }
}
