/*
 * Wraps an HttpServer and forwards every call to a real server created at construction. The
 * exception is createContext, which wraps each handler so that any Exception it throws goes to the
 * supplied consumer instead of the server. DefaultAuthServerEndpoint relies on this to fail its
 * pending future when handling the redirect throws.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

class ErrorHandlingHttpServer extends HttpServer {
    private final HttpServer delegate;
    private final Consumer<Throwable> errorHandler;

    ErrorHandlingHttpServer(InetSocketAddress address, Consumer<Throwable> errorHandler) throws IOException {
        // The server is bound here, with backlog 0 meaning the system default, so the constructor
        // itself throws IOException if the address cannot be bound.
        this.delegate = HttpServer.create(address,0);
        this.errorHandler = errorHandler;
    }

    public void bind(InetSocketAddress addr, int backlog) throws IOException {
        delegate.bind(addr, backlog);
    }

    public void start() {
        delegate.start();
    }

    public void setExecutor(Executor executor) {
        delegate.setExecutor(executor);
    }

    public Executor getExecutor() {
        return delegate.getExecutor();
    }

    public void stop(int delay) {
        delegate.stop(delay);
    }

    public HttpContext createContext(String path, HttpHandler handler) {
        return delegate.createContext(path, httpExchange -> {
            try {
                handler.handle(httpExchange);
            } catch(Exception e) {
                errorHandler.accept(e);
            }
        });
    }

    public HttpContext createContext(String path) {
        // A context created without a handler would receive its handler later through
        // HttpContext.setHandler, outside the wrapper, so this overload is refused.
        throw new UnsupportedOperationException("Requires HttpHandler");
    }

    public void removeContext(String path) throws IllegalArgumentException {
        delegate.removeContext(path);
    }

    public void removeContext(HttpContext context) {
        delegate.removeContext(context);
    }

    public InetSocketAddress getAddress() {
        return delegate.getAddress();
    }
}
