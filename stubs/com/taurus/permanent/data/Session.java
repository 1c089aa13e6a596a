// Stand-in for the taurus framework (com.taurus.permanent.data): one client connection of the
// host, writing one JSON message a line.
package com.taurus.permanent.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class Session {
    private final Socket socket;
    private volatile String hashId;

    public Session(Socket socket) {
        this.socket = socket;
    }

    /** Accepts connections until the server socket closes, serving each on a thread of its own. */
    public static void acceptAll(ServerSocket server, Consumer<Session> serve) {
        while (!server.isClosed()) {
            try {
                Session session = new Session(server.accept());
                new Thread(() -> serve.accept(session), "session-" + server.getLocalPort()).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Hands on each line read until the connection closes, then closes it. */
    public void readLines(Consumer<String> handler) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                handler.accept(line);
            }
        } catch (IOException ignored) {
        } finally {
            close();
        }
    }

    public String getAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }

    /** Writes one line; a closed connection drops it. */
    public synchronized void write(String line) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public String toString() {
        return "Session[" + getAddress() + "," + hashId + "]";
    }
}
