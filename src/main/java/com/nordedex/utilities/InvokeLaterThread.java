/*
 * Runs submitted Runnables one after another on a single background thread that the first
 * invokeLater starts with the given name and priority. Submissions and the stop flag share the
 * queue's lock; the worker takes the whole pending batch under that lock and runs it outside, in
 * submission order.
 */
package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.List;

public class InvokeLaterThread {

    private Thread thread;
    private final List queue = new ArrayList();
    private boolean stopRequested = false;
    private String threadName;
    private int threadPriority;

    public InvokeLaterThread(String threadName, int threadPriority) {
        this.threadName = threadName;
        this.threadPriority = threadPriority;
    }

    public void invokeLater(Runnable runnable) {
        synchronized(queue) {
            queue.add(runnable);
            queue.notifyAll();
            // Only the first call creates the worker; thread is never reset, so later calls reuse
            // the same one.
            if(thread == null) {
                thread = new Thread(new Runnable() {
                    public void run() {
                        runProcessLoop(InvokeLaterThread.this);
                    }
                }, threadName);
                thread.setPriority(threadPriority);
                thread.start();
            }

        }
    }

    public void stop() {
        synchronized(queue) {
            stopRequested = true;
            queue.notifyAll();
        }
    }

    private void processQueue() {
        while(true) {
            List runnables = null;
            synchronized(queue){
                if(queue.size() <= 0) {
                    try {
                        // The worker returns only once the queue is empty, so runnables queued
                        // before stop still run.
                        if(stopRequested) {
                            return;
                        }
                        queue.wait();
                        if(stopRequested && queue.size() == 0) {
                            return;
                        }
                    }
                    catch (InterruptedException e) {
                        // An interrupt while waiting ends the worker with a RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
                else {
                    runnables = new ArrayList(queue);
                    queue.clear();
                }
            }
            if(runnables != null) {
                for (Object r1 : runnables) {
                    Runnable r = (Runnable)r1;
                    // Runs outside the lock so invokeLater callers are not blocked meanwhile; an
                    // exception from a runnable ends the worker thread.
                    r.run();
                }
            }
        }
    }

    public static void runProcessLoop(InvokeLaterThread invokeLaterThread) {
        invokeLaterThread.processQueue();
    }



}
