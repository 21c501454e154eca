package com.nordedex.core.startup;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * Records when the application has finished starting up and runs the listeners waiting for that.
 */
public class CoreStartup {
    private static boolean complete = false;
    private static final List<SimpleListener> waiting = new ArrayList<SimpleListener>();

    private CoreStartup() {
    }

    /**
     * Marks startup as finished and tells the waiting listeners, in the order they were added.
     */
    public static void complete() {
        List<SimpleListener> toRun;
        synchronized (CoreStartup.class) {
            if (complete) {
                return;
            }
            complete = true;
            toRun = new ArrayList<SimpleListener>(waiting);
            waiting.clear();
        }
        for (SimpleListener listener : toRun) {
            listener.objectChanged();
        }
    }

    /**
     * Tells the listener once startup has finished: at once if it already has.
     */
    public static void whenComplete(SimpleListener listener) {
        synchronized (CoreStartup.class) {
            if (!complete) {
                waiting.add(listener);
                return;
            }
        }
        listener.objectChanged();
    }
}
