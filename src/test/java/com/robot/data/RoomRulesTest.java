/*
 * Checks Room's scoring, charging, IP and entrust rules on Room objects built from a seeded room
 * hash, with Player objects seated by hand. The dismiss vote runs through live clients instead.
 * Each helper writes Redis through TestServer and reads the hash back, so the Room constructor
 * sees the options under test exactly as stored.
 */
package com.robot.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.robot.Global;
import com.robot.RoomRoutesTest;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import robot.zp.TestServer;

/** Room rules, on rooms built from seeded Redis hashes. */
class RoomRulesTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    static Room room(int id, String options) {
        TestServer.room(id, TestServer.GROUP, 3);
        TestServer.redis(0, "HSET", "room:" + id, "options", options);
        try (Jedis jedis = Redis.use().getJedis()) {
            // The hash is read after options are set, so the Room is built with the JSON given to
            // the helper.
            return new Room("" + id, jedis.hgetAll("room:" + id));
        }
    }

    static Player seat(Room room, int id, int seat, int roundScore, long hp) {
        Player player = new Player(id, room, "{user}:" + id);
        player.seat = seat;
        player.score.round_score = roundScore;
        player.hp.cur_hp = hp;
        // The player goes into both the seat and the id maps, as the room rules look players up
        // through these maps.
        room.playerMapBySeat.put(seat, player);
        room.playerMapById.put(id, player);
        return player;
    }

    @Test
    void checkModifyHpSharesWhatTheLosersCanPay() {
        // times 1 in hpData; the winners hold 40 and 80, and the loser owes 120 but has only 60
        // hp.
        Room room = room(600101, "{\"hpData\":{\"times\":1}}");
        Player small = seat(room, 1, 1, 40, 100);
        Player big = seat(room, 2, 2, 80, 100);
        Player loser = seat(room, 3, 3, -120, 60);
        room.CheckModifyHp();
        // The 60 the loser cannot pay is taken back from the winners in proportion 40:80, giving
        // -20 and -40. Only the loser is flagged negative_score.
        assertEquals(-20, small.score.d_real_score, 0.001);
        assertEquals(-40, big.score.d_real_score, 0.001);
        assertTrue(loser.score.negative_score);
        assertFalse(small.score.negative_score);
    }

    @Test
    void roundSettlesInARoomWithoutHpData() {
        // Options without hpData: the loser owing 120 with 60 hp is still flagged, and
        // redisUpdateHp settles round_actual_hp at -60, the hp it had.
        Room room = room(600104, "{}");
        seat(room, 331, 1, 40, 100);
        Player loser = seat(room, 332, 2, -120, 60);
        room.CheckModifyHp();
        assertTrue(loser.score.negative_score);
        room.redisUpdateHp();
        assertEquals(-60, loser.hp.round_actual_hp);
    }

    @Test
    void pumpAndShuffleRecordWhatAShortPlayerPaid() {
        Room room = room(600105, "{}");
        Player player = seat(room, 333, 1, 0, 30);
        // The member hash in db 10 is seeded to the same 30 as cur_hp, as both values feed the
        // charge.
        TestServer.redis(10, "HSET", "g{" + TestServer.GROUP + "}:m333", "hp", "30");
        room.an_chou_score = 50;
        // an_chou_score 50 against 30 hp charges only 30, so an_chou_total is 30 and cur_hp ends
        // at 0.
        room.redisUpdateAnchouPlayer(player);
        assertEquals(30, player.an_chou_total);
        assertEquals(0, player.hp.cur_hp);
        TestServer.redis(10, "HSET", "g{" + TestServer.GROUP + "}:m333", "hp", "20");
        player.hp.cur_hp = 20;
        player.xi_pai = true;
        room.xi_pai_score = 50;
        // With xi_pai set and xi_pai_score 50 against 20 hp, only 20 is recorded in xi_pai_total.
        room.redisUpdateXiPaiPlayer(player);
        assertEquals(20, player.xi_pai_total);
    }

    @Test
    void ipCheckPassesOverAPlayerNotYetReconnected() {
        Room room = room(600106, "{\"IPDetection\":1}");
        seat(room, 334, 1, 0, 0);
        assertFalse(room.checkIp("127.0.0.1"));
    }

    @Test
    void entrustTotalEndsTheMatchByResultType() {
        Room room = room(600102, "{\"hpData\":{\"times\":1},\"tuoguan_active_time\":30,\"tuoguan_result_type\":2}");
        room.isEntrust = true;
        seat(room, 1, 1, 0, 0).entrust = true;
        // With one entrusted player, the first call returns false and the second returns true,
        // setting endType 2.
        assertFalse(room.entrustTotal());
        assertTrue(room.entrustTotal());
        assertEquals(2, room.endType);
        room.entrusResultType = 1;
        room.endType = 1;
        seat(room, 2, 2, 0, 0).entrust = true;
        // After entrusResultType and endType are reset to 1 and a second entrusted player is
        // seated, a single call returns true and endType is 2 again.
        assertTrue(room.entrustTotal());
        assertEquals(2, room.endType);
    }

    @Test
    void dismissVoteEndsOnOneRefusalAndDissolvesWhenAllAgree() throws Exception {
        TestServer.room(600103, 0, 2);
        RoomRoutesTest.Client p1 = new RoomRoutesTest.Client();
        RoomRoutesTest.Client p2 = new RoomRoutesTest.Client();
        p1.join(321, 600103, "tok321");
        p2.join(322, 600103, "tok322");
        // already_round is set to 1 on both players before the vote, unlike the unplayed room in
        // RoomRoutesTest, which dissolves on one request.
        Global.roomMgr.tableMap.get("600103").playerMapById.values().forEach(p -> p.already_round = 1);

        ITObject refuse = TObject.newInstance();
        refuse.putBoolean("result", false);
        p1.client.send("1007", TObject.newInstance(), null);
        assertNotNull(p2.event("2005", 3000));
        // One refusal ends the vote: both players receive 2027 and the room stays in tableMap for
        // the second request.
        p2.client.send("1008", refuse, null);
        assertNotNull(p1.event("2027", 3000));
        assertNotNull(p2.event("2027", 3000));

        ITObject agree = TObject.newInstance();
        agree.putBoolean("result", true);
        p1.client.send("1007", TObject.newInstance(), null);
        assertNotNull(p2.event("2005", 3000));
        // This time p2 agrees, so 2008 reaches p1 and the room leaves tableMap within three
        // seconds.
        p2.client.send("1008", agree, null);
        assertNotNull(p1.event("2008", 3000));
        assertTrue(TestServer.waitFor(() -> !Global.roomMgr.tableMap.containsKey("600103"), 3000));
    }
}
