package com.nordedex.plugins.luma.session.oauth;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Delegates all operations to an HttpServer created for the given address.
 *
 * Any exceptions thrown by the underlying HttpHandlers will be relayed to an error handling callback.
 * This is useful when classes that rely on an HttpServer need to handle errors by completing a future exceptionally for instance.
 */
class ErrorReportingHttpServer extends HttpServer {

    /**
     * All server operations are forwarded to this instance.
     */
    private final HttpServer delegate;
    private final Consumer<Throwable> errorHandler;

    ErrorReportingHttpServer(InetSocketAddress address, Consumer<Throwable> errorHandler) throws IOException
    {
        // The server is bound to the address immediately, with a backlog of 0, which means the
        // system default.
        this.delegate = HttpServer.create(address, 0);
        this.errorHandler = errorHandler;
    }
    @Override
    public void bind(InetSocketAddress addr, int backlog) throws IOException {
        delegate.bind(addr, backlog);
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void setExecutor(Executor executor) {
        delegate.setExecutor(executor);
    }

    @Override
    public Executor getExecutor() {
        return delegate.getExecutor();
    }

    @Override
    public void stop(int delay) {
        delegate.stop(delay);
    }

    @Override
    public HttpContext createContext(String path, HttpHandler handler) {
        // Every handler is wrapped so that its exceptions go to errorHandler and are not swallowed
        // by the server.
        return delegate.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch(Exception ex){
                errorHandler.accept(ex);
            }
        });
    }

    @Override
    public HttpContext createContext(String path) {
        // Rejected because a context without a handler would not be wrapped for error reporting.
        throw new UnsupportedOperationException("Requires HttpHandler");
    }

    @Override
    public void removeContext(String path) throws IllegalArgumentException {
        delegate.removeContext(path);
    }

    @Override
    public void removeContext(HttpContext context) {
        delegate.removeContext(context);
    }

    @Override
    public InetSocketAddress getAddress() {
        return delegate.getAddress();
    }
}
