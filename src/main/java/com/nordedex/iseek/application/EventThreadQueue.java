/*
 * Runs submitted tasks on the Swing event thread in the order they were enqueued, batching
 * whatever is pending into a single flush.
 */
package com.nordedex.iseek.application;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class EventThreadQueue {
    private final List<Runnable> pending = new ArrayList<Runnable>(); // Should be protected by synchronized

    public void enqueue(Runnable r) {
        synchronized(pending) { pending.add(r); }
        if(SwingUtilities.isEventDispatchThread()) {
            flushTask.run();
        }
        else { SwingUtilities.invokeLater(flushTask); }
    }

    private Runnable flushTask = new Runnable() {
        public void run() {
            List<Runnable> toRun;
            synchronized(pending) {
                // Copying and then clearing under the lock lets tasks run without holding it, so a
                // task may itself call enqueue.
                toRun = new ArrayList<Runnable>(pending);
                pending.clear();
            }
            for (Runnable r : toRun) {
                r.run();
            }
        }
    };

}
