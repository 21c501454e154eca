/*
 * Runs agent actions on low-priority background threads and limits how many run at once. A polling
 * thread, started by the private constructor, first waits one minute after the singleton is
 * created. After that, once a second and while holding the pendingQueue lock, it starts the head
 * of the queue if fewer than maxConcurrent actions are active. schedule either starts an action at
 * once or moves it to the end of the queue. Each launch raises activeCount, and the
 * AgentActionRunnable wrapper lowers it when the action returns.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class AgentScheduler {

    private int maxConcurrent = 2;
    /**
     * 60,000 ms: no queued action starts within the first minute after construction.
     */
    private long startupDelayMillis = 1000 * 60;
    private final long startTime;

    private boolean running = true;

    private final Queue<Runnable> pendingQueue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Raised under the pendingQueue lock at each launch and lowered by AgentActionRunnable after
     * the action's run returns.
     */
    private int activeCount = 0;

    public static AgentScheduler getInstance() { return instance; }
    /**
     * Built when the class is initialised, so the startup clock and the polling thread start on
     * first use of AgentScheduler.
     */
    private static final AgentScheduler instance = new AgentScheduler();

    private AgentScheduler() {
        startTime = System.currentTimeMillis();
        Thread t = new Thread("Agent Scheduler") {
            @Override
            public void run() {
                // Checks the clock every second instead of sleeping through the whole delay.
                while(System.currentTimeMillis() - startTime < startupDelayMillis) {
                    ThreadUtilities.sleep(1000);
                }
                while(running) {
                    synchronized(pendingQueue) {
                        // At most one action starts per one-second tick; for example, with 2
                        // active and 3 queued, nothing starts until an active action finishes.
                        boolean launch = pendingQueue.peek() != null && activeCount < maxConcurrent;
                        if(launch) {
                            activeCount++;
                            Runnable scheduledAction = pendingQueue.poll();
                            Thread t = new Thread(new AgentActionRunnable(scheduledAction), "Agent Action");
                            t.setPriority(Thread.MIN_PRIORITY);
                            t.start();
                        }
                    }
                    ThreadUtilities.sleep(1000);
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * For example, 30 s after startup this returns "Delayed after startup"; later, with one action
     * active and this action at the head of the queue (or the queue empty), it returns "Search
     * starting".
     */
    public String getStatus(Runnable action) {
        long timeRunning = System.currentTimeMillis() - startTime;
        if (timeRunning < startupDelayMillis) {
            return "Delayed after startup";
        }
        if (activeCount < maxConcurrent && (pendingQueue.peek() == null || pendingQueue.peek() == action)) {
            return "Search starting";
        }
        return "Queued while other agents run";
    }

    private final class AgentActionRunnable implements Runnable {
        private final Runnable action;

        public AgentActionRunnable(Runnable action) {
            this.action = action;
        }

        public void run() {
            action.run();
            activeCount--;
        }
    }

    public void schedule(Runnable actionToPerform, boolean asap) {
        if (actionToPerform == null) {
            return;
        }

        synchronized(pendingQueue) {
            // Starts the action immediately, even during the startup delay or when activeCount is
            // already at maxConcurrent, so the count can go above the limit.
            if (asap) {
                pendingQueue.remove(actionToPerform);
                activeCount++;
                Thread t = new Thread(new AgentActionRunnable(actionToPerform), "Agent Action");
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            } else {
                if(pendingQueue.contains(actionToPerform)) { // Such that we always schedule it for the end.
                    pendingQueue.remove(actionToPerform);
                }
                if(!pendingQueue.offer(actionToPerform)) {
                    throw new RuntimeException("Failed to schedule agent"); // Never reached.
                }
            }
        }
    }

}
