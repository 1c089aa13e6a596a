/*
 * Pins the results of the discard choice, the claim decision, card removal and the GPS nearness
 * check on fixed inputs, so that any change to those rules fails an assert.
 */
package taurus.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.robot.GPSUtil;
import com.taurus.core.entity.TArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The card rules that the robot's play rests on, and the GPS distance rule of joins. */
class CardRulesTest {

    /**
     * The asserted values are positions in the hand. List.of is immutable, so the hand is copied
     * into an ArrayList that the code under test may change.
     */
    static int discard(Integer... hand) {
        return FangPaoFaSuanFa.selectBestCard(new ArrayList<>(List.of(hand)), null, null, null, null, null);
    }

    @Test
    void selectBestCardKeepsKanAndSequenceAndThrowsTheLoneCard() {
        // An empty hand gives -1, and a one-card hand gives position 0.
        assertEquals(-1, discard());
        assertEquals(0, discard(105));
        // The three 101s and the run 104-105-106 stay, so the lone 209 at position 6 goes. Moved
        // to the front, the lone card gives position 0.
        assertEquals(6, discard(101, 101, 101, 104, 105, 106, 209));
        assertEquals(0, discard(203, 101, 101, 101, 104, 105, 106));
        // The ten that ends 8-9-10 stays; the lone big ten goes.
        assertEquals(5, discard(108, 108, 109, 109, 110, 210));
    }

    /**
     * Tips is the JSON list of offered claims, and the chosen claim comes back as its id.
     */
    static ChiPengDecisionV2.DecisionResult decide(List<Integer> hand, String tips) {
        return ChiPengDecisionV2.decide(new ArrayList<>(hand), TArray.newFromJsonData(tips));
    }

    @Test
    void decideTakesPongsAndSpecialChisAndKeepsPairs() {
        List<Integer> hand = List.of(102, 107, 101, 104, 106, 109, 203, 205, 208, 201, 206, 209, 105, 105);
        // A pong of 105 on the hand's pair of 105s is taken and answers with id 6.
        ChiPengDecisionV2.DecisionResult pong = decide(hand, "[{\"type\":2,\"id\":6,\"card\":105,\"opcard\":[105,105]}]");
        assertTrue(pong.shouldAct);
        assertEquals(6, pong.actionId);
        // 2-7-10 counts as special.
        ChiPengDecisionV2.DecisionResult erQiShi = decide(hand, "[{\"type\":1,\"id\":5,\"card\":110,\"opcard\":[102,107]}]");
        assertTrue(erQiShi.shouldAct);
        assertEquals(5, erQiShi.actionId);
        List<Integer> pairOf2 = List.of(102, 102, 107, 101, 104, 106, 109, 203, 205, 208, 201, 206, 209, 108);
        // With 102 already paired, the chi 101-102-103 is declined.
        assertFalse(decide(pairOf2, "[{\"type\":1,\"id\":5,\"card\":103,\"opcard\":[101,102]}]").shouldAct);
    }

    @Test
    void removeCardRemovesAtMostTheNumberAsked() {
        List<Integer> hand = new ArrayList<>(List.of(101, 102, 101, 101));
        // Only the first two 101s are removed, so the later one stays.
        CardUtilFangpaofa.removeCard(hand, 101, 2);
        assertEquals(List.of(102, 101), hand);
    }

    @Test
    void gpsNearnessCountsDistanceAndTreatsNoPositionAsNear() {
        // Points about nine degrees of longitude apart are not near at 50, points 0.0001 apart
        // are, and an empty position is asserted near.
        assertFalse(GPSUtil.isDistanceNear("109.19300079346,27.710248947144", "100.23030090332,25.59494972229", 50));
        assertTrue(GPSUtil.isDistanceNear("109.193,27.710", "109.1931,27.7101", 50));
        assertTrue(GPSUtil.isDistanceNear("", "109.193,27.710", 50));
    }
}
