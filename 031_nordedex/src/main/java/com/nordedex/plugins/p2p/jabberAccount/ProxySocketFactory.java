/*
 * Supplies sockets that route through a SOCKS proxy at a fixed server and port, for code that
 * takes a javax.net.SocketFactory. The proxy is built once in the constructor. Only the
 * no-argument createSocket yields a socket, and it is returned unconnected, so the caller connects
 * it through the proxy.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class ProxySocketFactory extends SocketFactory {
    private final Proxy proxy;
    /**
     * The InetSocketAddress constructor tries to resolve the server name right away.
     */
    public ProxySocketFactory(String server, int port) {
        proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(server, port));
    }

    public Socket createSocket() throws IOException {
        Socket s =  new Socket(proxy);
        return s;
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return null;
    }

    public Socket createSocket(String s, int i, InetAddress inetAddress, int i1) throws IOException, UnknownHostException {
        return null;
    }

    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return null;
    }

    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress1, int i1) throws IOException {
        return null;
    }
}
