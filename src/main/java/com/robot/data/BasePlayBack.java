package com.robot.data;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

/**
 * A round's replay, which Room.saveRecRound stores as JSON.
 */
public class BasePlayBack {
    /**
     * getData hands out this same object, so callers fill the replay in place.
     */
    protected ITObject data = TObject.newInstance();

    public ITObject getData() {
        return data;
    }
}
