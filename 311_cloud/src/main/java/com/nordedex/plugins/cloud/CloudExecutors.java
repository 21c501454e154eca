package com.nordedex.plugins.cloud;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.DoubleAdder;

import jebl.util.ProgressListener;

/**
 * Shared thread pools for cloud work; every thread is a daemon in one thread group, so none of
 * them stops the application from exiting.
 */
public final class CloudExecutors {
    private CloudExecutors() {}

    public static final ThreadGroup threadGroup = new ThreadGroup("Cloud Threads");
    public static final String threadNamePrefix = "Cloud Executor ";
    public static final int poolSize = 8;

    private static final AtomicInteger executorThreadCounter = new AtomicInteger(0);
    private static final AtomicInteger schedulerThreadCounter = new AtomicInteger(0);

    /**
     * The queue is unbounded, so a task is queued rather than rejected while the pool is running,
     * and CallerRunsPolicy only applies once the pool is shut down. With core and max both at 8,
     * at most 8 tasks run at once.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            poolSize, poolSize,
            2,
            TimeUnit.MINUTES,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread daemonThread = new Thread(threadGroup, r, threadNamePrefix + executorThreadCounter.getAndIncrement());
                daemonThread.setDaemon(true);
                return daemonThread;
            }, new ThreadPoolExecutor.CallerRunsPolicy());

    static {
        // Lets idle core threads end after 2 minutes, so the pool holds no threads while idle.
        executor.allowCoreThreadTimeOut(true);
    }

    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread daemonThread = new Thread(threadGroup, r, "Cloud Scheduler " + schedulerThreadCounter.getAndIncrement());
        daemonThread.setDaemon(true);
        return daemonThread;
    });

    public static void startDaemonThread(String threadName, Runnable loop) {
        Thread thread = new Thread(threadGroup, loop, threadName);
        // A daemon thread will not prevent Geneious from shutting down.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Same as {@link java.util.concurrent.Executor#execute(Runnable)}, using the {@link ThreadPoolExecutor}
     * backing the static instances of this class. Anything thrown is passed to the default uncaught exception
     * handler; if none is set, it is logged and rethrown.
     */
    public static void execute(Runnable command) {
        // Errors are caught inside the task so a default handler set by the application sees them.
        // Without a handler the error is logged and rethrown, which ends that pool thread.
        executor.execute(() -> {
            try {
                command.run();
            } catch (Throwable throwable) {
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                if(handler == null) {
                    Logs.severe("Uncaught exception in background thread: " + StringUtilities.formatStackTrace(throwable));
                    throw throwable;
                }
                handler.uncaughtException(Thread.currentThread(), throwable);
            }
        });
    }

    /** See {@link java.util.concurrent.AbstractExecutorService#submit(Callable)}. */
    public static <V> Future<V> submit(Callable<V> callable) {
        // Unlike execute, anything thrown is kept in the returned Future and not passed to the
        // uncaught handler.
        return executor.submit(callable);
    }

    /** See {@link ScheduledExecutorService#schedule(Runnable, long, TimeUnit)}. */
    public static ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return scheduler.schedule(command, delay, unit);
    }

    /** See {@link ScheduledExecutorService#scheduleAtFixedRate(Runnable, long, long, TimeUnit)} */
    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return scheduler.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    /** See {@link ScheduledExecutorService#scheduleWithFixedDelay(Runnable, long, long, TimeUnit)} */
    public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return scheduler.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    /**
     * Split the given base progress into multiple sub tasks that maintain the same overall total.
     * <p/>
     * For example, given a base progress and 4 splits, this method will return 4 progress listeners, and setting
     * progress of any individual to 100% will result in the base progress being set to 25%. Setting all 4
     * progress listeners to 100% will result in the base progress being set to 100%.
     *
     * @param base
     *         the progress listener to set progress on
     * @param splits
     *         how many splits to make
     * @return a list of smaller progress listeners, each contributing an equal amount to the @base progress listener.
     */
    public static List<ProgressListener> splitProgress(ProgressListener base, int splits) {
        // splits must be positive. With 0 the multiplier is infinite and the list is empty; a
        // negative value makes the ArrayList constructor throw.
        List<ProgressListener> listeners = new ArrayList<>(splits);
        DoubleAdder fullProgress = new DoubleAdder();
        // Each sub listener adds up to this share; with 4 splits each one reaches 0.25.
        double fractionMultiplier = 1.0 / (double) splits;
        FullProgressListener fullProgressListener = new FullProgressListener(base, fullProgress);
        for (int i = 0; i < splits; ++i) {
            ProgressListener split = new SubProgressListener(fullProgress, fractionMultiplier, fullProgressListener::reportFullProgress, fullProgressListener);
            listeners.add(split);
        }

        return listeners;
    }

    private static final class FullProgressListener extends ProgressListener.Wrapper {
        private final DoubleAdder fullProgress;

        FullProgressListener(ProgressListener base, DoubleAdder fullProgress) {
            super(base);
            this.fullProgress = fullProgress;
        }

        /**
         * Synchronized so the base listener gets one update at a time from many sub listener
         * threads. Rounding error up to 1.001 is clamped to 1; anything larger, or a negative sum,
         * throws.
         */
        synchronized final void reportFullProgress() {
            // Be defensive about the total progress
            double fullProgress = this.fullProgress.sum();
            if (fullProgress < 0 || fullProgress > 1.001) {
                throw new IllegalStateException("fullProgress=" + fullProgress);
            }
            if (fullProgress > 1) {
                fullProgress = 1;
            }
            this._setProgress(fullProgress);
        }
    }

    /**
     * Tracks one share of the total. The fractions must not go down; only the change since the
     * last report is added to the shared sum.
     */
    private static class SubProgressListener extends ProgressListener {
        private final DoubleAdder fullProgress;
        private final double fractionMultiplier;
        private double fractionComplete;
        private double progressReported;
        private final Runnable onChange;
        private final ProgressListener synchronizedBase;

        public SubProgressListener(DoubleAdder fullProgress, double fractionMultiplier, Runnable onChange, ProgressListener synchronizedBase) {
            this.fullProgress = fullProgress;
            this.fractionMultiplier = fractionMultiplier;
            this.onChange = onChange;
            this.synchronizedBase = synchronizedBase;
        }

        protected void _setProgress(double fraction) {
            assert fraction >= 0 && fraction <= 1.001 : "FractionComplete=" + fraction;
            if (fraction > 1) {
                fraction = 1;
            }
            assert fraction >= this.fractionComplete: "Progress went backwards from " + this.fractionComplete + " to " + fraction;
            this.fractionComplete = fraction;

            // Use a correction approach rather than just +=
            // This protect against some floating point error
            double newProgressReported = this.fractionMultiplier * this.fractionComplete;
            // For example, with a share of 0.25, going from 0.4 to 0.8 adds 0.1. Since each report
            // is recomputed from the fraction, the total stays at exactly 0.25 when the task is
            // complete.
            double increment = newProgressReported - this.progressReported;
            this.progressReported = newProgressReported;
            this.fullProgress.add(increment);

            this.onChange.run();
        }

        /**
         * Indeterminate progress is ignored, so the base keeps its fractional total.
         */
        protected void _setIndeterminateProgress() {}

        protected void _setMessage(String message) {
            // Locks the same object whose synchronized reportFullProgress updates the base, so
            // messages and progress do not interleave.
            synchronized(this.synchronizedBase) {
                this.synchronizedBase.setMessage(message);
            }

        }

        @Override
        public boolean isCanceled() {
            return this.synchronizedBase.isCanceled();
        }
    }
}
