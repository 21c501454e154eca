/*
 * Runs submitted tasks one at a time, in submission order, on a background thread of the given
 * priority, and starts a thread only when none is already running. The queue's lock guards both
 * the list and the running flag. The worker clears the flag under that lock once it finds the list
 * empty, so a task enqueued after that starts a new thread.
 */
package com.nordedex.plugins.sequenceviewer;

import java.util.LinkedList;
import java.util.List;

public class RunnableQueue {

    private List queue = new LinkedList();
    private boolean running = false;
    private int priority;

    public RunnableQueue(int priority) {
        this.priority = priority;
    }

    public void enqueue(Runnable r) {
        synchronized (queue) {
            queue.add(r);
            if (running) return;

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        Runnable runnable;
                        synchronized (queue) {
                            if (queue.size() == 0) {
                                running = false;
                                break;
                            }
                            runnable = (Runnable)queue.remove(0);
                        }
                        // The task runs outside the lock, so enqueue can keep adding tasks while
                        // it executes.
                        runnable.run();
                    }
                }
            });

            thread.setPriority(priority);
            running = true;
            thread.start();
        }
    }

}
