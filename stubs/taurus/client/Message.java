// Stand-in for the taurus client library: a message from the server.
package taurus.client;

import com.taurus.core.entity.ITObject;

public class Message {
    public String command;
    public ITObject param;

    public Message(String command, ITObject param) {
        this.command = command;
        this.param = param;
    }
}
