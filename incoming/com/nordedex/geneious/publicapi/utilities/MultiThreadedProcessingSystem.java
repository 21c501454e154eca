package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Processes elements on several threads. Elements are given with {@link #add(Object)} and each is passed to
 * {@link #process(Object)} on one of the threads; {@link #waitForCompletion()} waits until all are done.
 */
public abstract class MultiThreadedProcessingSystem<T> {
    private final ExecutorService executor;
    private final Semaphore queueSpace;
    private volatile DocumentOperationException failure;
    private volatile RuntimeException runtimeFailure;

    /**
     * @param threadNamePrefix the start of the names of the threads, followed by their number
     * @param threadPriority   the priority of the threads, from {@link Thread#MIN_PRIORITY} to {@link Thread#MAX_PRIORITY}
     * @param maximumWaiting   how many added elements may wait for a thread before {@link #add(Object)} blocks
     * @param numberOfThreads  how many threads process elements
     */
    public MultiThreadedProcessingSystem(final String threadNamePrefix, final int threadPriority, int maximumWaiting, int numberOfThreads) {
        queueSpace = new Semaphore(Math.max(1, maximumWaiting));
        final AtomicInteger threadNumber = new AtomicInteger();
        executor = Executors.newFixedThreadPool(Math.max(1, numberOfThreads), new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, threadNamePrefix + threadNumber.incrementAndGet());
                thread.setDaemon(true);
                thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, threadPriority)));
                return thread;
            }
        });
    }

    /**
     * Called on one of the threads for each element added.
     */
    public abstract void process(Object element) throws DocumentOperationException;

    /**
     * Queues the element for processing, waiting while too many elements are already waiting.
     */
    public void add(final T element) throws DocumentOperationException {
        try {
            queueSpace.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DocumentOperationException("Interrupted while adding work", e);
        }
        executor.execute(new Runnable() {
            public void run() {
                try {
                    if (failure == null && runtimeFailure == null) {
                        process(element);
                    }
                } catch (DocumentOperationException e) {
                    failure = e;
                } catch (RuntimeException e) {
                    runtimeFailure = e;
                } finally {
                    queueSpace.release();
                }
            }
        });
    }

    /**
     * Waits until every element added has been processed, then stops the threads.
     *
     * @throws DocumentOperationException the first exception thrown by {@link #process(Object)}, if any
     */
    public void waitForCompletion() throws DocumentOperationException {
        executor.shutdown();
        try {
            while (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                // keep waiting
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DocumentOperationException("Interrupted while waiting for work to finish", e);
        }
        if (runtimeFailure != null) {
            throw runtimeFailure;
        }
        if (failure != null) {
            throw failure;
        }
    }
}
