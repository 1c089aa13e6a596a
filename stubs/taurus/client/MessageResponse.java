// Stand-in for the taurus client library: the server's reply to one request.
package taurus.client;

public class MessageResponse {
    public Message messageData;
    public int returnCode;

    public MessageResponse(Message messageData, int returnCode) {
        this.messageData = messageData;
        this.returnCode = returnCode;
    }

    @Override
    public String toString() {
        return "MessageResponse[" + returnCode + "," + messageData.param + "]";
    }
}
