package com.robot.data;

import com.taurus.permanent.data.Session;

/**
 * What RoomManager hands to GameController.joinRoom on the room's thread.
 */
public class JoinRoomData {
    /**
     * A plain mutable holder: fields start null, and nothing here checks them.
     */
    public Room room;
    public String session_key;
    public Session sender;
    public String gps_pos;
}
