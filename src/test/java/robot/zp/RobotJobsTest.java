/*
 * Exercises the robot side. Robots are sent into rooms over HTTP on port 9917 or over the
 * robot_mgr TCP port, and the tests read what they send to the GameServer held in game (next waits
 * for a command's params, push sends one to the robots) and what they write to Redis. Methods run
 * in @Order order, so the startup test, which checks the logins made when TestServer starts, runs
 * before any other. After each test a pushed 2008 must drop every robot connection before game is
 * cleared and its 1002 reply reset.
 */
package robot.zp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static robot.zp.TestServer.GROUP;
import static robot.zp.TestServer.waitFor;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.web.WebException;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import robot.zp.info.RobotUser;

import taurus.client.MessageResponse;
import taurus.client.TaurusClient;
import taurus.client.business.GroupRoomBusiness;

/** The robot's jobs, against the game-server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RobotJobsTest {
    static GameServer game;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // The GameServer started by TestServer.start; every test reads robot requests from it and
        // pushes events through it.
        game = TestServer.game;
    }

    /** A dismissed room (2008) leaves every robot idle and disconnected. */
    @AfterEach
    void dismissAll() throws Exception {
        // Every connected robot gets 2008, and the test waits up to 5 s for the connection count
        // to reach zero.
        game.push("2008", "{}");
        assertTrue(waitFor(() -> game.connections() == 0, 5000));
        // Recorded commands are cleared and the 1002 reply reset only after the robots are gone,
        // so no late message leaks into the next test. joinReplyNamingTheRobotsTurnMakesItDiscard
        // changes that reply.
        game.clear();
        game.setReply("1002", "{}");
    }

    static HttpResponse<String> post(String body) throws Exception {
        // A fresh HttpClient per call; the body is posted exactly as given, so a test can leave
        // fields out.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9917/robot/joinRoom"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static void joinViaHttp(int robot, int room) throws Exception {
        // Seeds the robot account and a room in GROUP. Any reply other than the exact success body
        // fails here, including the body starting {"code":1, seen for a room with status 3.
        TestServer.robot(robot, true);
        TestServer.room(room, GROUP, 2);
        HttpResponse<String> response = post("{\"robotid\":" + robot + ",\"roomid\":\"" + room + "\",\"groupid\":" + GROUP + "}");
        assertEquals("{\"code\":0,\"message\":\"success\"}", response.body());
    }

    static String gallrobot(int robot) {
        // gallrobot in db 2 maps a robot id to a state string; these tests read "1" after a join
        // and "0" once the robot is marked idle.
        return Redis.use("group1_db2").hget("gallrobot", "" + robot);
    }

    @Test
    @Order(1)
    void startLogsRobotsInAndRejoinsTheRoomStillNamed() throws Exception {
        // Robot 202 already names a room at start, so it logs in with its seeded token and sends
        // join (1002) then ready (1003).
        assertEquals("{user}:202,tok202", game.next("1002", 10000).getString("session"));
        assertEquals("{user}:202,tok202", game.next("1003", 3000).getString("session"));
        // Robot 201 only gets a fresh token, whose hash points back at {user}:201, the same pair
        // of writes idPasswordLogin makes.
        assertTrue(waitFor(() -> !Redis.use().smembers("{user}:201_token").isEmpty(), 5000));
        String token = Redis.use().smembers("{user}:201_token").iterator().next();
        assertEquals("{user}:201", Redis.use().hget(token, "user"));
    }

    @Test
    void httpJoinSendsJoinAndReady() throws Exception {
        joinViaHttp(211, 700211);
        assertEquals("{user}:211,tok211", game.next("1002", 3000).getString("session"));
        assertEquals("{user}:211,tok211", game.next("1003", 3000).getString("session"));
        // The join marks the robot in gallrobot and writes the room into the account's session
        // hash.
        assertEquals("1", gallrobot(211));
        assertEquals("room:700211", Redis.use().hget("{user}:211", "room"));
        // A body without groupid is answered with HTTP status 400.
        assertEquals(400, post("{\"robotid\":211,\"roomid\":\"700211\"}").statusCode());
    }

    static int groupJoinCode(int room) throws Exception {
        // Turns a WebException into its code, and a normal return into 0, so each refusal is
        // compared by number.
        try {
            GroupRoomBusiness.joinRoom(GROUP, "room:" + room, "{user}:271", null);
            return 0;
        } catch (WebException e) {
            return e.getCode();
        }
    }

    @Test
    void groupJoinRefusesUnlistedFullClosedAndFinishedRooms() throws Exception {
        TestServer.robot(271, true);
        TestServer.room(700271, 0, 2);
        // A room made in group 0 is refused with code 11 for GROUP.
        assertEquals(11, groupJoinCode(700271));
        TestServer.room(700272, GROUP, 2);
        TestServer.redis(0, "HSET", "room:700272", "players", "[1,2]");
        // players [1,2] and open 0 each give code 10; status 3 gives 1005.
        assertEquals(10, groupJoinCode(700272));
        TestServer.room(700273, GROUP, 2);
        TestServer.redis(0, "HSET", "room:700273", "open", "0");
        assertEquals(10, groupJoinCode(700273));
        TestServer.room(700274, GROUP, 2);
        TestServer.redis(0, "HSET", "room:700274", "status", "3");
        assertEquals(1005, groupJoinCode(700274));
        // None of the refusals wrote a room into the member's session hash.
        assertNull(Redis.use().hget("{user}:271", "room"));
        // A member still seated in a live room of the group is sent back to it.
        TestServer.room(700278, GROUP, 2);
        TestServer.redis(0, "HSET", "{user}:271", "room", "room:700278");
        // Once the session names live room 700278 in the group, asking for 700273 returns 700278
        // instead.
        assertEquals("700278", GroupRoomBusiness.joinRoom(GROUP, "room:700273", "{user}:271", null).getString("room_id"));
    }

    @Test
    void matchRoomJoinsAnOpenRoomAndKeepsGodsApart() throws Exception {
        TestServer.robot(273, true);
        TestServer.room(700275, GROUP, 3);
        // The room is listed in the group's rooms sorted set in db 11 under a seeded score, and
        // play 18 matches it.
        TestServer.redis(11, "ZADD", "g{" + GROUP + "}:rooms", "181101", "room:700275");
        assertEquals("700275", ((ITObject) GroupRoomBusiness.matchRoom(GROUP, 18, "{user}:273", null, false)).getString("room_id"));
        // A god is not matched into a room holding another god, so a new room is made for it.
        TestServer.robot(274, true);
        // 274 and 276 are both in the gods set, and 276 already sits in 700276 with 275, whose
        // member hash carries black 1.
        TestServer.redis(1, "SADD", "gods", "274", "276");
        TestServer.redis(10, "HSET", "g{" + GROUP + "}:m275", "black", "1");
        TestServer.room(700276, GROUP, 3);
        TestServer.redis(0, "HSET", "room:700276", "players", "[275,276]");
        TestServer.redis(11, "ZADD", "g{" + GROUP + "}:rooms", "191101", "room:700276");
        TestServer.redis(11, "HSET", "g{" + GROUP + "}:play:19", "gameId", "1", "maxPlayers", "2", "config", "{\"opt\":1}");
        TestServer.redis(1, "LPUSH", "free_room", "700277");
        TestServer.redis(1, "SADD", "game_svr:1", "svr:1");
        // matchRoom passes over 700276 and builds a room from play 19's config, taking id 700277
        // from free_room and a server from game_svr:1; it returns the key string here, not an
        // ITObject.
        assertEquals("room:700277", GroupRoomBusiness.matchRoom(GROUP, 19, "{user}:274", null, false));
    }

    static ITObject joinParams(int robot, int room) {
        ITObject params = TObject.newInstance();
        params.putInt("robotid", robot);
        // roomid goes as a string, while robotid and groupid go as ints.
        params.putString("roomid", "" + room);
        params.putInt("groupid", GROUP);
        return params;
    }

    @Test
    void route225JoinsSilentlyAnd226JoinsPastTheRedisCheck() throws Exception {
        TestServer.robot(221, true);
        TestServer.robot(222, true);
        TestServer.room(700221, GROUP, 2);
        // A TCP connection on the robot_mgr port sends routes 225 and 226 directly, with the
        // manager's protocol name.
        TaurusClient mgr = new TaurusClient("127.0.0.1:" + System.getProperty("server.port"), "mgr",
                TaurusClient.ConnectionProtocol.Tcp);
        mgr.connect();
        List<MessageResponse> replies = new CopyOnWriteArrayList<>();
        mgr.send("225", joinParams(221, 700221), replies::add);
        assertEquals("{user}:221,tok221", game.next("1002", 5000).getString("session"));
        assertNotNull(game.next("1003", 3000));
        // Redis lists 222 in the room where robot 221 sits: 225 leaves it out, 226 does not look.
        TestServer.redis(0, "HSET", "room:700221", "players", "[222]");
        mgr.send("225", joinParams(222, 700221), replies::add);
        mgr.send("226", joinParams(222, 700221), replies::add);
        // Only 226 produces traffic for 222: its ready arrives within 8 s, its join is read with a
        // zero wait, and no second 1002 follows, so the 225 request was left out.
        assertEquals("{user}:222,tok222", game.next("1003", 8000).getString("session"));
        assertEquals("{user}:222,tok222", game.next("1002", 0).getString("session"));
        assertNull(game.next("1002", 0));
        Thread.sleep(300);
        // After 300 ms neither route has sent any reply back to the caller.
        assertTrue(replies.isEmpty());
        mgr.killConnection();
    }

    @Test
    void httpJoinThatFailsReportsItAndOpensNoConnection() throws Exception {
        TestServer.robot(282, true);
        TestServer.room(700282, GROUP, 2);
        TestServer.redis(0, "HSET", "room:700282", "status", "3");
        // With status 3 on the room, the HTTP join answers a body starting {"code":1, and no
        // connection reaches game within 500 ms.
        assertTrue(post("{\"robotid\":282,\"roomid\":\"700282\",\"groupid\":" + GROUP + "}").body().startsWith("{\"code\":1,"));
        assertFalse(waitFor(() -> game.connections() > 0, 500));
    }

    @Test
    void aJoinWhoseReplyIsSlowKeepsItsSession() throws Exception {
        // Replies run one at a time on the server's event thread; this one holds it for 2.5 s.
        TaurusClient other = new TaurusClient("127.0.0.1:" + System.getProperty("game.port"), "slow",
                TaurusClient.ConnectionProtocol.Tcp);
        other.connect();
        CountDownLatch busy = new CountDownLatch(1);
        // The reply handler counts down before it sleeps, so the join below starts while the
        // shared event thread is held.
        other.send("1", null, reply -> {
            busy.countDown();
            RobotConnectionManager.sleepTime(2500);
        });
        assertTrue(busy.await(3, TimeUnit.SECONDS));
        joinViaHttp(283, 700283);
        game.push("811", "{\"card_list\":[101,102,103,104]}");
        game.push("813", "{}");
        // Even with the thread held, the robot answers 811 and 813 with a 611 under its own
        // session.
        assertEquals("{user}:283,tok283", game.next("611", 8000).getString("session"));
        other.killConnection();
    }

    @Test
    void reconnectsConnectAndKeepListening() throws Exception {
        RobotConnectionManager manager = new RobotConnectionManager();
        RobotUser robot = new RobotUser();
        robot.setRobotId("291");
        robot.setCurrentRoomId(700291);
        robot.setGameHost("127.0.0.1");
        robot.setGamePort(System.getProperty("game.port"));
        robot.setIsLogin(true);
        robot.setClient(new TaurusClient("127.0.0.1:" + System.getProperty("game.port"), "cm291",
                TaurusClient.ConnectionProtocol.Tcp));
        // renconnect must leave the robot's client connected.
        manager.renconnect(robot);
        assertTrue(robot.getClient().isConnected());
        robot.getClient().killConnection();
        // After the connection is killed, connectGame must restore listening: a pushed 811 still
        // writes the hand to {fpf}:700291_291.
        manager.connectGame(robot);
        game.push("811", "{\"card_list\":[101,102,103]}");
        assertTrue(waitFor(() -> Redis.use("group1_db2").hget("{fpf}:700291_291", "fangpaofaCardInhand") != null, 3000));
    }

    @Test
    void robotDiscardsFromItsHandAndAnswersTips() throws Exception {
        joinViaHttp(231, 700231);
        // Fourteen dealt cards, including three 101s.
        List<Integer> dealt = List.of(101, 101, 101, 104, 105, 106, 203, 208, 210, 102, 107, 202, 207, 109);
        game.push("811", "{\"card_list\":" + dealt + "}");
        assertTrue(waitFor(() -> Redis.use("group1_db2").hget("{fpf}:700231_231", "fangpaofaCardInhand") != null, 3000));
        game.push("813", "{}");
        ITObject discard = game.next("611", 6000);
        int card = discard.getInt("card");
        assertTrue(dealt.contains(card));
        // The 611 names one dealt card and echoes the full dealt list as card_list. Redis then
        // keeps the other 13 sorted.
        assertEquals(dealt.toString().replace(" ", ""), discard.getTArray("card_list").toJson());
        List<Integer> rest = new ArrayList<>(dealt);
        rest.remove(Integer.valueOf(card));
        Collections.sort(rest);
        assertEquals(rest.toString().replace(" ", ""), Redis.use("group1_db2").hget("{fpf}:700231_231", "fangpaofaCardInhand"));

        // The tip list's id 77 comes back in 612, card 105 from 822 is echoed in 823, and 832 is
        // answered by 831 with niaoflag 0.
        game.push("814", "{\"uid\":1,\"tip_list\":[{\"type\":8,\"id\":77,\"card\":104}]}");
        assertEquals(77, game.next("612", 5000).getInt("id"));
        game.push("822", "{\"card\":105}");
        assertEquals(105, game.next("823", 3000).getInt("card"));
        game.push("832", "{\"niao\":1}");
        assertEquals(0, game.next("831", 5000).getInt("niaoflag"));
    }

    @Test
    void robotLeftAloneLeavesAndIsMarkedIdle() throws Exception {
        joinViaHttp(241, 700241);
        joinViaHttp(242, 700242);
        // Each robot is the only listed player of its room. The clear drops the earlier traffic,
        // so the next 1005 is a fresh one.
        TestServer.redis(0, "HSET", "room:700241", "players", "[241]");
        TestServer.redis(0, "HSET", "room:700242", "players", "[242]");
        game.clear();
        // 2009 for aid 242 with start 0 makes a robot leave, and only 242's gallrobot entry drops
        // to 0 while 241 stays 1.
        game.push("2009", "{\"aid\":242,\"start\":0}");
        assertNotNull(game.next("1005", 9000));
        assertTrue(waitFor(() -> "0".equals(gallrobot(242)), 3000));
        assertEquals("1", gallrobot(241));
        // A 2001 for aid 5 then makes 241 leave too; its gallrobot entry goes to 0 and start in
        // {grobot}:241 becomes 0.
        game.push("2001", "{\"aid\":5}");
        assertNotNull(game.next("1005", 9000));
        assertTrue(waitFor(() -> "0".equals(gallrobot(241)), 3000));
        assertEquals("0", Redis.use("group1_db2").hget("{grobot}:241", "start"));
    }

    @Test
    void joinReplyNamingTheRobotsTurnMakesItDiscard() throws Exception {
        // The reply seats robot 251 at seat 2 with curren_outcard_seat 2, so right after joining
        // it discards from the reloaded hand without any 813.
        game.setReply("1002", "{\"tableInfo\":{\"playerData\":[{\"aid\":251,\"seat\":2}]},\"reloadInfo\":"
                + "{\"curren_outcard_seat\":2,\"hand_card\":[102,103,104,207],"
                + "\"info_list\":[{\"playerid\":251,\"outcard_list\":[105]}]}}");
        joinViaHttp(251, 700251);
        ITObject discard = game.next("611", 8000);
        assertTrue(List.of(102, 103, 104, 207).contains(discard.getInt("card")));
        // outcard_list [105] in the 611 comes from the robot's own entry in info_list.
        assertEquals("[105]", discard.getTArray("outcard_list").toJson());
    }

    @Test
    @SuppressWarnings("unchecked")
    void cleanupDropsAConnectionIdlePastTheTimeout() throws Exception {
        joinViaHttp(261, 700261);
        TaurusClient client = EXGameController.robotRoomMapping.get("700261_261").getClient();
        // lastAccessTime is private, so reflection reaches the live map keyed room_robot.
        Field field = EXGameController.class.getDeclaredField("lastAccessTime");
        field.setAccessible(true);
        Map<String, Long> lastAccess = (Map<String, Long>) field.get(null);
        // A pushed 1015 makes the robot record its access. The entry is then backdated 301 s, and
        // cleanupExpiredConnections must disconnect the client and drop its robotRoomMapping
        // entry.
        game.push("1015", "{}");
        assertTrue(waitFor(() -> lastAccess.containsKey("700261_261"), 3000));
        lastAccess.put("700261_261", System.currentTimeMillis() - 301000);
        EXGameController.cleanupExpiredConnections();
        assertFalse(client.isConnected());
        assertNull(EXGameController.robotRoomMapping.get("700261_261"));
    }
}
