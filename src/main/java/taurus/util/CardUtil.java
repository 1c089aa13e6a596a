package taurus.util;

import com.robot.Util;
import com.taurus.core.entity.ITArray;

import java.util.List;

public class CardUtil {
    /**
     * The cards in the same order, as the protocol's array.
     */
    public static ITArray maJiangToTArray(List<Integer> cards) {
        // Delegates to Util.toTArray, so both give identical arrays.
        return Util.toTArray(cards);
    }
}
