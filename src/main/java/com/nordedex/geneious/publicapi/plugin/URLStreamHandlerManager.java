package com.nordedex.geneious.publicapi.plugin;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

public class URLStreamHandlerManager {

    private URLStreamHandlerManager() {
    }

    private static Map<String, URLStreamHandler> handlers = new HashMap<String, URLStreamHandler>();


    private static URLStreamHandlerFactory handlerFactory = new URLStreamHandlerFactory() {
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Uses the same lock as the static synchronized methods. Null for an unknown protocol
            // lets URL fall back to its built-in handlers.
            synchronized (URLStreamHandlerManager.class) {
                return handlers.get(protocol);
            }
        }
    };

    static {
        // The JVM accepts a stream handler factory only once; if another is already set this
        // throws an Error and loading the class fails.
        URL.setURLStreamHandlerFactory(handlerFactory);
    }


    /**
     * Installs an handler for a particular protocol
     * @param protocol Protocol (not including ':') to install the URLStreamHandler for.
     * @param handler URLStreamHandler to handle that protocol
     */
    public static synchronized void addStreamHandler(String protocol, URLStreamHandler handler) {
        if(handlers.containsKey(protocol)) {
            throw new IllegalStateException("There is already a URLStreamHandler for protocol " + protocol);
        }
        handlers.put(protocol, handler);
    }

    /**
     * Removes a handler previously installed with {@link #addStreamHandler(String, java.net.URLStreamHandler)}.
     */
    public static synchronized void removeStreamHandler(String protocol, URLStreamHandler handler) {
        // Matches by identity. It also passes when both are null, and then the map is left
        // unchanged.
        if(handlers.get(protocol) != handler) {
            throw new IllegalStateException("Can't remove handler that is not registerd for protocol " + protocol);
        }
        handlers.remove(protocol);
    }
}
