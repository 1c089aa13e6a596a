/*
 * Drives the room routes end to end. Each Client opens a TCP connection to the robot_mgr port and
 * sends requests, waiting up to five seconds for each reply, while every "onevent" push is queued
 * so a test can wait for one command. Tests seed Redis through TestServer before joining. They
 * then check the replies, the events the other players see and the room hash left in Redis.
 */
package com.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robot.zp.TestServer;
import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.TaurusClient;

/** The room routes, through the host with players connected as clients. */
public class RoomRoutesTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /** A player's connection to the robot_mgr port, keeping the events it gets. */
    public static class Client {
        public final TaurusClient client = new TaurusClient("127.0.0.1:" + System.getProperty("server.port"), "player",
                TaurusClient.ConnectionProtocol.Tcp);
        /**
         * A blocking queue lets the listener add events while the test thread polls for them.
         */
        final BlockingQueue<Message> events = new LinkedBlockingQueue<>();

        public Client() {
            // Registered before connect, so events pushed right after the connection opens are
            // already queued.
            client.addEventListener("onevent", e -> events.add((Message) e.getParameter("msg")));
            client.connect();
        }

        MessageResponse request(String cmd, ITObject params) throws InterruptedException {
            BlockingQueue<MessageResponse> reply = new LinkedBlockingQueue<>();
            // Each request gets its own reply queue, so replies to different requests never mix.
            client.send(cmd, params, reply::add);
            // Gives null after five seconds with no reply, which callers then hit as a
            // NullPointerException when reading returnCode.
            return reply.poll(5, TimeUnit.SECONDS);
        }

        /** The next event with this cmd, skipping others; null when none comes within ms. */
        public ITObject event(String cmd, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            Message m;
            // The wait shrinks to what is left of the deadline, clamped at zero so a late pass
            // polls without blocking. Events with other commands are consumed here, so a later
            // call cannot see them.
            while ((m = events.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
                if (cmd.equals(m.command)) {
                    return m.param;
                }
            }
            return null;
        }

        /** Joins room as account uid, seeded with token tok<uid> and its seat claim. */
        public MessageResponse join(int uid, int room, String token) throws InterruptedException {
            TestServer.robot(uid, true);
            // Gives the account a seat claim on the room before it joins; the token rides after a
            // comma in the session string, as in "{user}:301,tok301".
            TestServer.redis(0, "HSET", "{user}:" + uid, "room", "room:" + room);
            ITObject params = TObject.newInstance();
            params.putUtfString("session", "{user}:" + uid + "," + token);
            return request("1002", params);
        }
    }

    @Test
    void joinRepliesWithTheTableAndAnnouncesNewcomersAndDrops() throws Exception {
        TestServer.room(600001, 0, 3);
        Client p1 = new Client();
        Client p2 = new Client();
        MessageResponse joined = p1.join(301, 600001, "tok301");
        assertEquals(0, joined.returnCode);
        // Only p1 is seated at this point, so the table it receives lists one player.
        assertEquals(1, joined.messageData.param.getTObject("tableInfo").getTArray("playerData").size());
        assertEquals(0, p2.join(302, 600001, "tok302").returnCode);
        assertEquals(302, p1.event("2001", 3000).getInt("aid"));
        // A third account presenting 302's token gets return code 2 instead of 0.
        assertEquals(2, new Client().join(303, 600001, "tok302").returnCode);

        // Dropping the connection runs the disconnect callback MainServer registers, so p1
        // receives 2003 for 302 with online 0.
        p2.client.killConnection();
        ITObject offline = p1.event("2003", 3000);
        assertEquals(302, offline.getInt("aid"));
        assertEquals(0, offline.getInt("online"));
    }

    @Test
    void playersChatMoveReadyLeaveAndDismiss() throws Exception {
        TestServer.room(600002, 0, 2);
        Client p1 = new Client();
        Client p2 = new Client();
        p1.join(311, 600002, "tok311");
        p2.join(312, 600002, "tok312");

        ITObject chat = TObject.newInstance();
        chat.putUtfString("msg", "hi");
        // Sent without a reply callback; the chat comes back as a 2017 event to both players,
        // sender included.
        p1.client.send("1006", chat, null);
        assertEquals("hi", p1.event("2017", 3000).getUtfString("msg"));
        assertEquals("hi", p2.event("2017", 3000).getUtfString("msg"));

        ITObject pos = TObject.newInstance();
        pos.putUtfString("pos", "109.2,27.7");
        p1.client.send("1001", pos, null);
        assertEquals("109.2,27.7", p2.event("2000", 3000).getUtfString("pos"));
        // The position goes only to the other player: p1 gets no 2000 within 300 ms.
        assertNull(p1.event("2000", 300));

        p1.client.send("1003", TObject.newInstance(), null);
        assertEquals(311, p2.event("2009", 3000).getInt("aid"));

        // Leaving through 1005 answers code 0, tells p1 through 2002 and cuts the room hash's
        // players down to [311].
        assertEquals(0, p2.request("1005", TObject.newInstance()).returnCode);
        assertEquals(312, p1.event("2002", 3000).getInt("aid"));
        assertEquals("[311]", Redis.use().hget("room:600002", "players"));

        // Here, unlike the vote in RoomRulesTest where already_round is first set to 1, one 1007
        // from p1 ends the room. The 2008 event arrives, the table leaves the manager's map and
        // Redis status becomes 3.
        p1.client.send("1007", TObject.newInstance(), null);
        assertNotNull(p1.event("2008", 3000));
        assertTrue(TestServer.waitFor(() -> !Global.roomMgr.tableMap.containsKey("600002"), 3000));
        assertEquals("3", Redis.use().hget("room:600002", "status"));

        ITObject remove = TObject.newInstance();
        remove.putUtfString("room", "600002");
        // Removing the already dissolved room by id through 1000 still answers code 0.
        assertEquals(0, p1.request("1000", remove).returnCode);
    }
}
