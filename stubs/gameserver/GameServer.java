// Stand-in for the game server that the robots play on; the game's own server is not rebuilt here.
// It accepts TaurusClient connections (one JSON object a line), prints every request it receives,
// answers each with result 0 and the param set for its cmd ({} unless set), and pushes events to
// every connected robot. On standard input: "<cmd> <json>" pushes an event,
// "reply <cmd> <json>" sets the reply param of a cmd. Tests drive the same through its methods.
package gameserver;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.permanent.data.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    private final ServerSocket serverSocket;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<ITObject> requests = new ArrayList<>();

    public GameServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        new Thread(() -> Session.acceptAll(serverSocket, this::serve), "GameServer-" + port).start();
        System.out.println("game server stand-in listening on " + port);
    }

    private void serve(Session session) {
        sessions.add(session);
        session.readLines(line -> {
            ITObject request = TObject.newFromJsonData(line);
            String cmd = request.getString("cmd");
            System.out.println("<- " + cmd + " " + request.getTObject("param").toJson());
            ITObject response = new TObject();
            response.putInt("gid", request.getInt("gid"));
            response.putInt("result", 0);
            response.putTObject("param", TObject.newFromJsonData(replies.getOrDefault(cmd, "{}")));
            session.write(response.toJson());
            synchronized (requests) {
                requests.add(request);
                requests.notifyAll();
            }
        });
        sessions.remove(session);
    }

    public void setReply(String cmd, String json) {
        replies.put(cmd, json);
    }

    /** Sends the event to every connected robot. */
    public void push(String cmd, String json) {
        ITObject event = new TObject();
        event.putString("cmd", cmd);
        event.putTObject("param", TObject.newFromJsonData(json));
        sessions.forEach(s -> s.write(event.toJson()));
    }

    /** Takes the oldest request received with this cmd, waiting up to timeoutMs; null if none came. */
    public ITObject next(String cmd, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (ITObject request : requests) {
                    if (cmd.equals(request.getString("cmd"))) {
                        requests.remove(request);
                        return request.getTObject("param");
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    public int connections() {
        return sessions.size();
    }

    public void clear() {
        synchronized (requests) {
            requests.clear();
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("game.port", "28017")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length == 3 && parts[0].equals("reply")) {
                server.setReply(parts[1], parts[2]);
            } else if (parts.length >= 1 && !parts[0].isEmpty()) {
                server.push(parts[0], parts.length > 1 ? line.trim().substring(parts[0].length()).trim() : "{}");
            }
        }
    }
}
