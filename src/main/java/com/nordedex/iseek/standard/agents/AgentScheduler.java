/*
 * Runs agent tasks on background threads with a cap on how many run at once. The single instance
 * starts a minimum-priority loop thread that waits out a startup delay. It then checks the shared
 * queue once a second and starts at most one queued task per tick while activeCount is below
 * maxConcurrent. Manually started tasks bypass both the queue and the cap. Each task's wrapper
 * lowers activeCount when its run returns.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class AgentScheduler {

    private final long startTime;
	private int maxConcurrent = 2;
	/**
	 * 60 * 1000 ms, so queued tasks wait one minute from the instance's creation, and getStatus
	 * reports "Delayed after startup" until then.
	 */
	private long startupDelay = 60*1000;
	
	private boolean running = true;

	private static final AgentScheduler instance = new AgentScheduler();
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    private int activeCount = 0;

    public static AgentScheduler getInstance() {
        return instance;
    }

    private AgentScheduler() {
        startTime = System.currentTimeMillis();
        Thread thread = new Thread("Agent Scheduler") {
            public void run() {
                // The delay is re-read each second, so setStartupDelay can still lengthen or
                // shorten a wait already under way.
                while(System.currentTimeMillis() - startTime < startupDelay) {
                    ThreadUtilities.sleep(1000);
                }
                while(running) {
                    synchronized(queue) {
                        boolean shouldStart = (queue.peek() != null && activeCount < maxConcurrent);
                        if(shouldStart) {
                            activeCount++;
                            Thread thread = new Thread(new AgentAction(queue.poll()), "Agent Action");
                            thread.setPriority(Thread.MIN_PRIORITY);
                            thread.start();
                        }
                    }
                    ThreadUtilities.sleep(1000);
                }
            }
        };

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public String getStatus(Runnable agent) {
        if(System.currentTimeMillis() - startTime < startupDelay) {
            return "Delayed after startup";
        }
        boolean willStartImmediately = activeCount < maxConcurrent &&
                (queue.peek() == null || queue.peek() == agent);
        return willStartImmediately ? "Search starting" : "Queued while other agents run";
    }

    private final class AgentAction implements Runnable {
        private final Runnable runnable;

        public AgentAction(Runnable runnable) {
            this.runnable = runnable;
        }

        public void run() {
            runnable.run();
            // The decrement frees a slot that the loop can fill on its next tick.
            activeCount--;
        }
    }

    public void schedule(Runnable runnable, boolean wasManuallyStarted) {
        if(runnable == null) {
            return;
        }
        synchronized (queue) {
            // A manual start removes any queued copy and runs it at once, raising activeCount even
            // past maxConcurrent, so queued tasks then wait longer.
            if(wasManuallyStarted) {
                queue.remove(runnable);

                activeCount++;
                Thread thread = new Thread(new AgentAction(runnable), "Agent Action");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
                return;
            }
            // Scheduling a runnable that is already queued moves it to the tail instead of queuing
            // it twice.
            if(queue.contains(runnable)) {
                queue.remove(runnable);
            }
            boolean success = queue.offer(runnable);
            if(!success) {
                throw new RuntimeException("Failed to schedule agent");
            }
        }
    }

	public void unschedule(Runnable agent) {
        synchronized (queue) {
            queue.remove(agent);
        }
	}

	/**
	 * The loop checks the flag once per tick, so at most one more task may start; tasks already
	 * running are not interrupted.
	 */
	public void stop() {
		running = false;
	}

	public boolean isIdle() {
		return queue.peek()!=null || activeCount == 0;
	}

	public void setMaxConcurrent(int maxConcurrent) {
		this.maxConcurrent = maxConcurrent;
	}

	public void setStartupDelay(long startupDelay) {
		this.startupDelay = startupDelay;
	}
}
