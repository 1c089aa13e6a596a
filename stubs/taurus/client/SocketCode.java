// Stand-in for the taurus client library: what happened to a connection.
package taurus.client;

public enum SocketCode {
    Connect,
    ConnectFail,
    Disconnect
}
