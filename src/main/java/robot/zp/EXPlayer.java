/*
 * A player for this game whose getRoom returns its room cast to EXRoom, the room type that
 * EXMainServer.newRoom creates.
 */
package robot.zp;

import com.robot.data.Player;
import com.robot.data.Room;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EXPlayer extends Player {
    private static final Logger log = LoggerFactory.getLogger(EXPlayer.class);

    public EXPlayer(int playerid, Room table, String session_id) {
        super(playerid, table, session_id);
        log.info("new robot");
    }

    public EXRoom getRoom() {
        return (EXRoom) room;
    }

}
