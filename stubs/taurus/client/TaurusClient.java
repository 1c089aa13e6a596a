// Stand-in for the taurus client library: a TCP connection to a server speaking one JSON object a
// line. Requests are {"cmd","gid","param"}; replies {"gid","result","param"} reach the request's
// callback and events {"cmd","param"} reach the "onevent" listeners, both through NetManager.
package taurus.client;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.util.ICallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TaurusClient {
    public enum ConnectionProtocol {
        Tcp
    }

    private final String host;
    private final int port;
    private final String gameId;
    private final AtomicInteger nextGid = new AtomicInteger(1);
    private final Map<Integer, ICallback<MessageResponse>> callbacks = new ConcurrentHashMap<>();
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private volatile Socket socket;
    private String session;

    public TaurusClient(String hostPort, String gameId, ConnectionProtocol protocol) {
        int colon = hostPort.lastIndexOf(':');
        this.host = hostPort.substring(0, colon);
        this.port = Integer.parseInt(hostPort.substring(colon + 1));
        this.gameId = gameId;
    }

    public void connect() {
        try {
            socket = new Socket(host, port);
            Socket current = socket;
            new Thread(() -> read(current), "TaurusClient-" + gameId).start();
            fire(SocketCode.Connect);
        } catch (IOException e) {
            fire(SocketCode.ConnectFail);
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    public void killConnection() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void send(String cmd, ITObject params, ICallback<MessageResponse> callback) {
        Socket s = socket;
        if (s == null || s.isClosed()) {
            return;
        }
        int gid = nextGid.getAndIncrement();
        ITObject msg = new TObject();
        msg.putString("cmd", cmd);
        msg.putInt("gid", gid);
        msg.putTObject("param", params == null ? new TObject() : params);
        if (callback != null) {
            callbacks.put(gid, callback);
        }
        try {
            synchronized (this) {
                OutputStream out = s.getOutputStream();
                out.write((msg.toJson() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            callbacks.remove(gid);
            killConnection();
        }
    }

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getSession() {
        return session;
    }

    public String getGameID() {
        return gameId;
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                ITObject msg = TObject.newFromJsonData(line);
                ITObject param = msg.containsKey("param") ? msg.getTObject("param") : new TObject();
                Message message = new Message(msg.getString("cmd"), param);
                if (msg.containsKey("gid")) {
                    ICallback<MessageResponse> callback = callbacks.remove(msg.getInt("gid"));
                    if (callback != null) {
                        MessageResponse response = new MessageResponse(message, msg.getInt("result"));
                        NetManager.post(() -> callback.action(response));
                    }
                } else {
                    Event event = new Event();
                    event.setParameter("msg", message);
                    NetManager.post(() -> listeners.getOrDefault("onevent", List.of()).forEach(l -> l.handleEvent(event)));
                }
            }
        } catch (IOException ignored) {
        } finally {
            killConnection();
            fire(SocketCode.Disconnect);
        }
    }

    private void fire(SocketCode code) {
        Event event = new Event();
        event.setParameter("code", code);
        NetManager.post(() -> listeners.getOrDefault("connect", List.of()).forEach(l -> l.handleEvent(event)));
    }
}
