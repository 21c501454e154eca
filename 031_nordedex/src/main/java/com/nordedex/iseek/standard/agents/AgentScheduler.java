/*
 * Single process-wide scheduler that runs agent tasks on background threads and caps how many run
 * at once. Its constructor starts a low-priority polling thread, which first waits until
 * delayMillis has passed since construction. After that, about once a second, it starts the head
 * of a shared queue if fewer than maxConcurrent tasks are active. Each task runs on its own thread
 * inside ScheduledAction, which lowers activeCount when the task returns. schedule either queues a
 * task or starts it at once, bypassing both the queue and the limit. Queue access in schedule and
 * in the polling loop is guarded by locking the queue object.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A scheduler that runs agents concurrently with a limit on how many can run at once.
 */
public final class AgentScheduler {
    /**
     * Construction time; the startup delay and getScheduleStatus measure elapsed time from here.
     */
    private final long startTime;
    private int maxConcurrent = 2;
    /**
     * 1 × 60 × 1000 = 60,000 ms. The wait loop rereads it every second, so setDelayMillis still
     * changes the wait while it is in progress.
     */
    private long delayMillis = 1 * 60 * 1000L;

    private boolean running = true;

    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Raised when a task thread starts and lowered when the task returns.
     */
    private int activeCount = 0;

    private static final AgentScheduler instance = new AgentScheduler();

    public static AgentScheduler getInstance() {
        return instance;
    }

    private AgentScheduler() {
        startTime = System.currentTimeMillis();
        Thread schedulerThread = new Thread("Agent Scheduler") {
            @Override
            public void run() {
                // wait out the startup delay before starting any agents
                while (System.currentTimeMillis() - startTime < delayMillis) {
                    ThreadUtilities.sleep(1000);
                }
                while (running) {
                    boolean startTask;
                    // Peek and poll happen under one lock, which schedule also takes, so the task
                    // polled is the one just peeked.
                    synchronized (queue) {
                        // Example: with maxConcurrent 2 and two tasks active, nothing starts until
                        // one finishes.
                        startTask = queue.peek() != null && activeCount < maxConcurrent;
                        if (startTask) {
                            activeCount++;
                            Thread thread = new Thread(new ScheduledAction(queue.poll()), "Agent Action");
                            thread.setPriority(Thread.MIN_PRIORITY);
                            thread.start();
                        }
                    }
                    // The one-second pause limits the loop to starting at most one queued task per
                    // second.
                    ThreadUtilities.sleep(1000);
                }
            }
        };
        schedulerThread.setPriority(Thread.MIN_PRIORITY);
        schedulerThread.start();
    }

    /**
     * Returns one of three states: still inside the startup delay; a slot is free and this agent
     * is at the head of the queue or the queue is empty; or waiting behind others.
     */
    public String getScheduleStatus(Runnable agentSearch) {
        boolean startingSoon = System.currentTimeMillis() - startTime < delayMillis;
        if (startingSoon) {
            return "Delayed after startup";
        }
        boolean imminent = activeCount < maxConcurrent && (queue.peek() == null || queue.peek() == agentSearch);
        if(imminent) {
            return "Search starting";
        }
        return "Queued while other agents run";
    }

    private final class ScheduledAction implements Runnable {
        private final Runnable task;

        public ScheduledAction(Runnable task) {
            this.task = task;
        }

        public void run() {
            task.run();
            // Runs only after task.run() returns, so a slot stays occupied for the task's whole
            // run.
            activeCount--;
        }
    }

    /**
     * A null task is ignored. With now set, the task is removed from the queue so it does not run
     * a second time, then started at once even if maxConcurrent tasks are already active.
     * Otherwise any queued copy is removed before the task is appended, so re-scheduling moves it
     * to the tail and never leaves duplicates.
     */
    public void schedule(Runnable runnable, boolean now) {
        if (runnable == null) {
            return;
        }
        synchronized (queue) {
            if (now) {
                queue.remove(runnable);
                activeCount++;
                Thread thread = new Thread(new ScheduledAction(runnable), "Agent Action");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            } else {
                if (queue.contains(runnable)) {
                    queue.remove(runnable);
                }
                if (!queue.offer(runnable)) {
                    throw new RuntimeException("Failed to schedule agent");
                }
            }
        }
    }

    /**
     * Ends the polling loop after its current sleep; tasks already started keep running.
     */
    public void stop() {
        running = false;
    }

    public boolean isIdle() {
        return queue.peek() != null || activeCount == 0;
    }

    /**
     * Read on each poll, so lowering it does not stop tasks that are already running.
     */
    public void setMaxConcurrent(int max) {
        this.maxConcurrent = max;
    }

    public void setDelayMillis(long millis) {
        this.delayMillis = millis;
    }
}
