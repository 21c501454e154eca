package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service of the service tree, wrapping a GeneiousService. Listeners of type
 * {@link com.nordedex.core.services.a} are registered through the nested registry {@link a}.
 */
public interface e {

    GeneiousService getInternalService();

    /**
     * Registry of the listeners told about services changing.
     */
    final class a {
        private static final List<com.nordedex.core.services.a> listeners = new CopyOnWriteArrayList<com.nordedex.core.services.a>();

        private a() {
        }

        /** Adds the listener. */
        public static void a(com.nordedex.core.services.a listener) {
            listeners.add(listener);
        }

        /** Removes the listener. */
        public static void b(com.nordedex.core.services.a listener) {
            listeners.remove(listener);
        }
    }
}
