package robot.zp;

import com.taurus.core.plugin.redis.Redis;
import com.taurus.permanent.TPServer;

import gameserver.GameServer;

import java.util.function.BooleanSupplier;

import redis.clients.jedis.Jedis;

/**
 * Starts, once per test JVM, the game-server stand-in on game.port and the robot server as its
 * host starts it, on Redis seeded with a group, its play, a game and two robots: 201 logs in with
 * its password, 202 holds token tok202 and still sits in room 700202.
 */
public class TestServer {
    /**
     * The key of the play list in group1_db2 spells this number out, so both change together.
     */
    public static final int GROUP = 383709;
    public static GameServer game;

    public static synchronized void start() throws Exception {
        // game marks that setup ran. It is set before the robot server starts, so a failure in
        // that start is not retried by a later call.
        if (game != null) {
            return;
        }
        // Empties every database that the tests and stubs read, so no data from an earlier run is
        // left behind.
        for (int db : new int[] {0, 1, 2, 5, 8, 10, 11}) {
            try (Jedis jedis = Redis.use("group1_db" + db).getJedis()) {
                jedis.flushDB();
            }
        }
        redis(0, "HSET", "{user}:900", "id", "900", "nick", "owner");
        redis(0, "HSET", "svr:1", "ip", "127.0.0.1", "port", "28117", "intranet", "127.0.0.1");
        redis(1, "HSET", "game:1", "name", "fangpaofa", "pay", "{\"pay1_2\":0,\"pay1_3\":0}", "opt", "{\"1\":8}");
        redis(11, "HSET", "group:" + GROUP, "owner", "900", "ban", "0", "dissolve_opt", "1", "kick_opt", "1");
        redis(11, "HSET", "g{" + GROUP + "}:play:17", "gameId", "1", "maxPlayers", "2", "config", "{\"opt\":1}");
        robot(201, false);
        robot(202, true);
        // Robot 202's account points at this room. Its status "0" and game "1" make getOldRoomV2
        // return it for game 1.
        room(700202, GROUP, 2);
        redis(0, "HSET", "{user}:202", "room", "room:700202");
        redis(2, "HSET", "g{383709}:play:17", "201", "1", "202", "1");
        redis(2, "HSET", "gallrobot", "202", "1");
        // Fails with NumberFormatException when game.port is not set.
        game = new GameServer(Integer.parseInt(System.getProperty("game.port")));
        TPServer.main(new String[] {"robot.zp.EXMainServer"});
    }

    /** An account with password "<robot-password>", and token tok<id> when withToken. */
    public static void robot(int id, boolean withToken) {
        redis(0, "HSET", "{user}:" + id, "id", "" + id, "nick", "robot" + id, "password", "<robot-password>");
        if (withToken) {
            redis(0, "HSET", "tok" + id, "user", "{user}:" + id);
            redis(0, "SADD", "{user}:" + id + "_token", "tok" + id);
        }
    }

    /** An open room of game 1, listed in its group when group is above 0. */
    public static void room(int id, int group, int maxPlayers) {
        redis(0, "HSET", "room:" + id, "id", "" + id, "owner", "{user}:900", "status", "0", "open", "1",
                "game", "1", "group", "" + group, "gpid", "17", "maxPlayers", "" + maxPlayers, "times", "8",
                "pay", "0", "payer", "900", "AA", "0", "agent", "1", "opt", "1", "hpOnOff", "0", "hp_times", "1",
                "rewardType", "1", "svr", "svr:1", "options", "{}", "create_time", "1765500000");
        if (group > 0) {
            // The room key is added to the group's sorted room list in group1_db11.
            redis(11, "ZADD", "g{" + group + "}:rooms", "171101", "room:" + id);
        }
    }

    /** Runs one Redis command on database db and returns its reply as text. */
    public static String redis(int db, String cmd, String... args) {
        try (Jedis jedis = Redis.use("group1_db" + db).getJedis()) {
            // cmd must be a Protocol.Command name in upper case; any other name throws
            // IllegalArgumentException.
            Object reply = jedis.sendCommand(redis.clients.jedis.Protocol.Command.valueOf(cmd), args);
            // Bulk replies arrive as bytes. Integer replies give their digits, and a nil reply
            // gives "null".
            return reply instanceof byte[] ? new String((byte[]) reply) : String.valueOf(reply);
        }
    }

    /**
     * Polls every 50 ms. The condition is checked at least once even when ms is 0, and false comes
     * only after the deadline.
     */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
