// Stand-in for the taurus "permanent" server host. It listens on the port the extension gives it,
// keeps a Session per connection, routes each request {"cmd","gid","param"} to the controller
// method whose @ActionKey is the cmd, through the extension's Interceptor, and writes responses
// {"gid","result","param"} and events {"cmd","param"}, one JSON object a line. main(args) is the
// host's own part: it creates the extension named in args[0], calls onStart(), and onStop() at
// JVM shutdown.
package com.taurus.permanent;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.routes.Action;
import com.taurus.core.routes.ActionKey;
import com.taurus.core.routes.IController;
import com.taurus.core.routes.Interceptor;
import com.taurus.core.util.Logger;
import com.taurus.permanent.data.Session;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class TPServer {
    private static final Logger log = Logger.getLogger(TPServer.class);
    private static final TPServer ME = new TPServer();

    private final Map<String, Action> actions = new HashMap<>();
    private IController controller;
    private Interceptor interceptor;
    private Consumer<Session> onDrop;
    private ServerSocket serverSocket;

    public static TPServer me() {
        return ME;
    }

    /** The part of the host that closes sessions. */
    public TPServer getController() {
        return this;
    }

    /** Listens on port; onDrop hears each connection that closes. */
    public void start(int port, IController controller, Interceptor interceptor, Consumer<Session> onDrop)
            throws IOException {
        for (Method method : controller.getClass().getMethods()) {
            ActionKey key = method.getAnnotation(ActionKey.class);
            if (key != null) {
                actions.put(key.value(), new Action(key, method));
            }
        }
        this.controller = controller;
        this.interceptor = interceptor;
        this.onDrop = onDrop;
        serverSocket = new ServerSocket(port);
        new Thread(() -> Session.acceptAll(serverSocket, this::serve), "TPServer-" + port).start();
        log.info("host listening on port {}", port);
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Session session) {
        try {
            session.readLines(line -> handle(session, line));
        } finally {
            onDrop.accept(session);
        }
    }

    private void handle(Session session, String line) {
        ITObject request = TObject.newFromJsonData(line);
        Action action = actions.get(request.getString("cmd"));
        if (action == null) {
            log.warn("no route for {}", line);
            return;
        }
        ITObject param = request.containsKey("param") ? request.getTObject("param") : new TObject();
        try {
            interceptor.intercept(action, controller, session, param, request.getInt("gid"));
        } catch (Exception e) {
            log.error("route " + request.getString("cmd") + " failed", e);
        }
    }

    public void disconnect(Session session) {
        session.close();
    }

    public void sendResponse(int gid, int code, ITObject params, Session session) {
        ITObject msg = new TObject();
        msg.putInt("gid", gid);
        msg.putInt("result", code);
        if (params != null) {
            msg.putTObject("param", params);
        }
        session.write(msg.toJson());
    }

    public void sendEvent(String cmd, ITObject params, Session session) {
        ITObject msg = new TObject();
        msg.putString("cmd", cmd);
        if (params != null) {
            msg.putTObject("param", params);
        }
        session.write(msg.toJson());
    }

    public static void main(String[] args) throws Exception {
        Object extension = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        extension.getClass().getMethod("onStart").invoke(extension);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                extension.getClass().getMethod("onStop").invoke(extension);
            } catch (Exception e) {
                log.error("onStop failed", e);
            }
        }));
    }
}
