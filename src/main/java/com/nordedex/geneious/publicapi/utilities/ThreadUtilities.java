package com.nordedex.geneious.publicapi.utilities;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Timer;

/**
 * Helpers for running code on the Swing event dispatch thread and for sleeping without checked exceptions.
 */
public class ThreadUtilities {

    private ThreadUtilities() {
    }

    /**
     * Sleeps the current thread. An interrupt ends the sleep early and leaves the thread's interrupt flag set.
     *
     * @param millis the time to sleep in milliseconds
     * @return true if the whole time was slept, false if the sleep was interrupted
     */
    public static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Runs the runnable on the event dispatch thread at some later time.
     */
    public static void invokeLater(Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    /**
     * Runs the runnable on the event dispatch thread and waits for it to finish. Must not be called from the
     * event dispatch thread.
     */
    public static void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException {
        EventQueue.invokeAndWait(runnable);
    }

    /**
     * Runs the runnable immediately if this is the event dispatch thread, otherwise queues it on the event
     * dispatch thread and returns without waiting.
     */
    public static void invokeNowOrLater(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            EventQueue.invokeLater(runnable);
        }
    }

    /**
     * Runs the runnable on the event dispatch thread, immediately if this is that thread, and returns once it
     * has finished. An exception thrown by the runnable is rethrown as a RuntimeException (or Error).
     */
    public static void invokeNowOrWait(final Runnable runnable) {
        invokeNowOrWait(new Callable<Object>() {
            public Object call() {
                runnable.run();
                return null;
            }
        });
    }

    /**
     * Runs the callable on the event dispatch thread, immediately if this is that thread, and returns its
     * result once it has finished. An exception thrown by the callable is rethrown as a RuntimeException
     * (or Error).
     */
    public static <T> T invokeNowOrWait(final Callable<T> callable) {
        if (EventQueue.isDispatchThread()) {
            try {
                return callable.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        final AtomicReference<T> result = new AtomicReference<T>();
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        result.set(callable.call());
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
        return result.get();
    }

    /**
     * Runs the runnable once after the given delay.
     *
     * @param runnable              the code to run
     * @param delayMillis           the delay in milliseconds
     * @param runInBackgroundThread if true the runnable runs on a new background thread, otherwise on the
     *                              event dispatch thread
     */
    public static void runAfterDelay(final Runnable runnable, final int delayMillis, boolean runInBackgroundThread) {
        if (runInBackgroundThread) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    sleep(delayMillis);
                    runnable.run();
                }
            }, "runAfterDelay");
            thread.setDaemon(true);
            thread.start();
        } else {
            Timer timer = new Timer(delayMillis, e -> runnable.run());
            timer.setRepeats(false);
            timer.start();
        }
    }
}
