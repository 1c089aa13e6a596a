/*
 * Holds the process-wide managers, controllers and logger as static fields, plus one shared
 * instance per room and player state class. init creates the session and room managers and the
 * event controller, and registers the fourteen states that getState hands to the state machines.
 * gameCtr and logger are not set by init, so they must be assigned before any code uses them.
 */
package com.robot;

import com.robot.manager.RoomManager;
import com.robot.manager.SessionManager;
import com.robot.player.state.PlayerEndState;
import com.robot.player.state.PlayerInitState;
import com.robot.player.state.PlayerPauseState;
import com.robot.player.state.PlayerPopupState;
import com.robot.player.state.PlayerReadyState;
import com.robot.player.state.PlayerReloadState;
import com.robot.player.state.PlayerSpectatorState;
import com.robot.player.state.PlayerWaitState;
import com.robot.room.state.RoomDestoryGameState;
import com.robot.room.state.RoomEndState;
import com.robot.room.state.RoomInitState;
import com.robot.room.state.RoomReloadState;
import com.robot.room.state.RoomStartGameState;
import com.robot.room.state.RoomWaitState;
import com.robot.state.StateBase;
import com.taurus.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class Global {
    /**
     * When false, info, warn and error below log nothing; code that must always log calls logger
     * directly.
     */
    public static boolean loggerDebug = false;    // 打印debug日志

    public static Logger logger;    //日志

    public static SessionManager sessionMgr;

    public static RoomManager roomMgr;

    public static GameController gameCtr;

    public static EventController eventCtr;

    public static int gameId = 1;

    public static String gameName = "";

    public static void init() {
        sessionMgr = new SessionManager();
        roomMgr = new RoomManager();
        eventCtr = new EventController();

        registerState(RoomInitState.class, new RoomInitState());
        registerState(RoomEndState.class, new RoomEndState());
        registerState(RoomDestoryGameState.class, new RoomDestoryGameState());
        registerState(RoomWaitState.class, new RoomWaitState());
        registerState(RoomReloadState.class, new RoomReloadState());
        registerState(RoomStartGameState.class, new RoomStartGameState());
        registerState(PlayerInitState.class, new PlayerInitState());
        registerState(PlayerPauseState.class, new PlayerPauseState());
        registerState(PlayerReadyState.class, new PlayerReadyState());
        registerState(PlayerReloadState.class, new PlayerReloadState());
        registerState(PlayerWaitState.class, new PlayerWaitState());
        registerState(PlayerSpectatorState.class, new PlayerSpectatorState());
        registerState(PlayerPopupState.class, new PlayerPopupState());
        registerState(PlayerEndState.class, new PlayerEndState());
    }

    /**
     * Each class maps to a single instance that every room or player machine shares, so any field
     * on a state object is shared by all of them.
     */
    private static Map<Class<?>, StateBase<?>> state_map = new HashMap<Class<?>, StateBase<?>>();

    public static void registerState(Class<?> cls, StateBase<?> state) {
        state_map.put(cls, state);
    }

    /**
     * Returns null for a class that was never registered.
     */
    public static StateBase<?> getState(Class<?> cls) {
        StateBase<?> state = state_map.get(cls);
        return state;
    }

    /**
     * The message is formatted through Util.stringFormat only when debug logging is on, so
     * disabled calls skip the formatting cost.
     */
    public static void info(String msg, Object... params) {
        if (loggerDebug) {
            logger.info(Util.stringFormat(msg, params));
        }
    }

    public static void warn(String msg, Object... params) {
        if (loggerDebug) {
            logger.warn(Util.stringFormat(msg, params));
        }
    }

    public static void error(String msg, Object... params) {
        if (loggerDebug) {
            logger.error(Util.stringFormat(msg, params));
        }
    }
}
