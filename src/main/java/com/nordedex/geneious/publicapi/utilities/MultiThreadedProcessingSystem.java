package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Processes added items with {@link #process(Object)}, on several threads once enough items have been added.
 * Items added before the threshold is reached are processed on the calling thread by
 * {@link #waitForCompletion()} if the threshold is never reached.
 *
 * @param <T> the type of the items
 */
public abstract class MultiThreadedProcessingSystem<T> {
    private final String name;
    private final int numberOfThreads;
    private int thresholdToStartThreads = 1;
    private final List<T> pending = new ArrayList<T>();
    private final List<Future<?>> futures = new ArrayList<Future<?>>();
    private ExecutorService executor;

    /**
     * @param name             names the threads
     * @param queueSize        how many items may wait per thread (items are not held back here)
     * @param itemsPerTask     how many items a thread takes at a time (each item is processed on its own here)
     * @param numberOfThreads  the most threads used
     */
    public MultiThreadedProcessingSystem(String name, int queueSize, int itemsPerTask, int numberOfThreads) {
        this.name = name;
        this.numberOfThreads = Math.max(1, numberOfThreads);
    }

    /**
     * Processes one item added with {@link #add(Object)}.
     */
    public abstract void process(Object item) throws DocumentOperationException;

    /**
     * @param threshold the number of items that must be added before threads are started
     */
    public void setThresholdToStartThreads(int threshold) {
        this.thresholdToStartThreads = threshold;
    }

    public synchronized void add(T item) throws DocumentOperationException {
        pending.add(item);
        if (executor == null && pending.size() >= thresholdToStartThreads && numberOfThreads > 1) {
            final AtomicInteger count = new AtomicInteger();
            executor = Executors.newFixedThreadPool(numberOfThreads, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        if (executor != null) {
            for (final T next : pending) {
                futures.add(executor.submit(new java.util.concurrent.Callable<Void>() {
                    public Void call() throws DocumentOperationException {
                        process(next);
                        return null;
                    }
                }));
            }
            pending.clear();
        }
    }

    /**
     * Waits until every added item has been processed.
     *
     * @throws DocumentOperationException the first exception thrown while processing an item
     */
    public void waitForCompletion() throws DocumentOperationException {
        List<T> toProcess;
        List<Future<?>> toWaitFor;
        synchronized (this) {
            toProcess = new ArrayList<T>(pending);
            pending.clear();
            toWaitFor = new ArrayList<Future<?>>(futures);
            futures.clear();
        }
        try {
            for (T item : toProcess) {
                process(item);
            }
            for (Future<?> future : toWaitFor) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    throw new DocumentOperationException.Canceled();
                } catch (java.util.concurrent.ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof DocumentOperationException) {
                        throw (DocumentOperationException) cause;
                    }
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new DocumentOperationException(cause);
                }
            }
        } finally {
            synchronized (this) {
                if (executor != null) {
                    executor.shutdown();
                    executor = null;
                }
            }
        }
    }
}
