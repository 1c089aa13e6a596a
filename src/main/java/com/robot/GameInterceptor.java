/*
 * Runs each routed command one of two ways, chosen by a bit in its ActionKey validate value.
 * Commands with NOT_PLAYER set run immediately with (session, params, gid). All others are
 * resolved to the session's Player and queued on that player's room, then run with the Player
 * appended as a fifth argument.
 */
package com.robot;

import com.robot.data.Player;
import com.robot.data.Room;
import com.taurus.core.entity.TObject;
import com.taurus.core.routes.Action;
import com.taurus.core.routes.IController;
import com.taurus.core.routes.Interceptor;
import com.taurus.permanent.data.Session;

import java.lang.reflect.Method;

public class GameInterceptor implements Interceptor
{
    // 不需要进房间 就能执行的cmd
    public static final int NOT_PLAYER = 1;

    @Override
    public void intercept(Action action, IController controller, Object... args)
            throws Exception
    {
        int validate = action.getActionKeyObj().validate();

        // Arguments must arrive as Session, TObject and Integer, in that order, or the casts
        // throw.
        final Session sender = (Session) args[0];
        final TObject params = (TObject) args[1];
        final int gid = (Integer) args[2];

        final Method method = action.getMethod();

        if ((validate & NOT_PLAYER) != 0) {
            method.invoke(controller, sender, params, gid);

        } else {
            // If the session has no player, the player has no room, or the room is destroyed, the
            // command is dropped without a reply.
            Player player = Global.sessionMgr.getPlayer(sender);
            if (player != null) {

                final Room room = player.room;
                if (room == null) {
                    return;
                }
                if (room.isDestroy) {
                    return;
                }

                room.enqueueRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // These are checked again at run time because the player may be destroyed
                        // or leave the room between queueing and execution.
                        if (player.isDestroy) {
                            return;
                        }

                        if (player.room.playerMapById
                                .containsKey(player.playerid)) {
                            try {
                                method.invoke(controller, sender, params, gid,
                                        player);
                            } catch (Exception e) {
                                // Reflection errors are rethrown unchecked because Runnable.run
                                // cannot throw checked exceptions.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });

            }
        }
    }
}
