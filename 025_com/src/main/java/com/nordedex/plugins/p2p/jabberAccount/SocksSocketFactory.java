/*
 * Socket factory that sends every connection through one SOCKS proxy fixed at construction. Each
 * create method builds a Socket on that proxy, binds the local address when one is given, and then
 * connects to the target through the proxy.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class SocksSocketFactory extends SocketFactory {
    private final Proxy proxy;

    public SocksSocketFactory(String host, int port) {
        // InetSocketAddress tries to resolve the proxy host at this point and throws
        // IllegalArgumentException for a port outside 0 to 65535.
        proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port));
    }

    public Socket createSocket() {
        // Returns an unconnected socket, which the caller must connect.
        return new Socket(proxy);
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket socket = new Socket(proxy);
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException {
        Socket socket = new Socket(proxy);
        // Binding must happen before connecting, because a connected socket cannot be bound again.
        socket.bind(new InetSocketAddress(clientHost, clientPort));
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = new Socket(proxy);
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    public Socket createSocket(InetAddress host, int port, InetAddress clientHost, int clientPort) throws IOException {
        Socket socket = new Socket(proxy);
        socket.bind(new InetSocketAddress(clientHost, clientPort));
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }
}
