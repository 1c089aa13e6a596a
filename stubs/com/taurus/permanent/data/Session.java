// Stand-in for the taurus framework (com.taurus.permanent.data): one client connection of the
// host, writing one JSON message a line.
package com.taurus.permanent.data;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Session {
    private final Socket socket;
    private volatile String hashId;

    public Session(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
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
