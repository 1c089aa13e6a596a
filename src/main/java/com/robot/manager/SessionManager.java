/*
 * Keeps the map from each network session to its Player and handles disconnects. disconnect
 * removes the mapping at once. Marking the player offline happens later on the room's thread, and
 * only if the player still uses the session that dropped.
 */
package com.robot.manager;

import com.robot.Global;
import com.robot.data.Player;
import com.taurus.permanent.data.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 玩家会话管理<br>
 */
public class SessionManager {

    private ConcurrentMap<Session, Player> sessionMap = null;

    public SessionManager() {
        sessionMap = new ConcurrentHashMap<>();
    }

    public Player getPlayer(Session sessionid) {
        return sessionMap.get(sessionid);
    }

    public void putPlayer(Session sessionid, Player player) {
        sessionMap.put(sessionid, player);
    }

    /**
     * A null session gives null. Otherwise the session's hash id is cleared first, then the player
     * found for it is returned after the entry is removed, or null if none.
     */
    public Player deleteSession(Session sessionid) {
        if (sessionid == null) return null;
        sessionid.setHashId(null); //先解绑sessionid
        Player player = getPlayer(sessionid);
        sessionMap.remove(sessionid);
        return player;
    }

    public int size() {
        return sessionMap.size();
    }

    /**
     * Returns a new list filled from the map's values, so callers may change it without touching
     * the map.
     */
    public List<Player> getPlayerList() {
        List<Player> list = new ArrayList<Player>();
        list.addAll(sessionMap.values());
        return list;
    }

    public synchronized void disconnect(final Session sender) {
        final Player player = deleteSession(sender);
        if (player == null) return;
        player.room.enqueueRunnable(new Runnable() { //放入房间线程处理
            public void run() {
                if (player.isDestroy) return;//玩家已经销毁，就不处理了
                // A player who has since reconnected has a different sender, so a late disconnect
                // of the old session does not mark them offline.
                if (player.sender == sender) {//只处理玩家当前的会话
                    player.isConnect = false;//玩家设置为断开连接
                    Global.gameCtr.playerNetState(player);//通知玩家掉线信息
                }
            }
        });
    }

}
