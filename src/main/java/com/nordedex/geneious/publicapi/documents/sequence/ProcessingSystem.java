package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Arrays;
import java.util.List;

/**
 * Manages a ring of fixed size batches of objects. Once a batch is filled, a worker thread processes those objects.
 * Batches may be processed in any order, but each batch is finished only after all earlier batches have been finished,
 * so finishing is done on the objects in the order in which they were added.
 *
 * The first items added are processed and finished directly on the calling thread.
 */
abstract class ProcessingSystem<T> {
    private final Object lock = new Object();
    boolean started = false;
    private Thread[] threads;
    /**
     * Ring of maxBatches * batchSize slots. head is the next batch for a worker to claim, tail is
     * the batch being filled, and completedIndex is the oldest batch not yet finished. All three
     * are multiples of batchSize, so a batch never wraps.
     */
    private T[] items;
    private int head;
    private int tail;
    private long submittedCount = 0;
    private String name;                                                // Name for worker threads
    private int batchSize;
    private int completedIndex;
    private long pendingCount = 0;
    /**
     * submittedCount is raised before this test, so items 1 to 999 take the direct path and item
     * 1000 is the first one batched.
     */
    private int directThreshold = 1000;
    private int batchFill;
    private boolean waitingForCompletion = false;
    private DocumentOperationException failure = null;
    private boolean stopped;

    public ProcessingSystem(String name, int maxBatches, int batchSize, int threadCount) {
        this.name = name;
        this.batchSize = batchSize;
        this.items = (T[]) new Object[maxBatches * batchSize];
        threads = new Thread[threadCount];
    }

    private Runnable workerTask = new Runnable() {
        public void run() {
            while(!stopped) {
                int index;
                synchronized(lock) {
                    if(failure != null || stopped) {
                        return;
                    }
                    while(true) {
                        if(head != tail) break;
                        while(failure != null || stopped) {
                            return;
                        }
                        try {
                            lock.wait();
                        } catch(InterruptedException e) {
                            return;
                        }
                    }
                    index = head;
                    head = nextIndex(head);
                }
                try {
                    // A view over the array, not a copy. index + batchSize never exceeds
                    // items.length because items.length is a multiple of batchSize.
                    List<T> batch = Arrays.asList(items).subList(index, index + batchSize);
                    batchProcess(batch);
                } catch(DocumentOperationException e) {
                    synchronized(lock) {
                        if(failure == null) {
                            failure = e;
                        }
                        // notifyAll lets idle workers, blocked adders and waitForCompletion see
                        // the failure.
                        lock.notifyAll();
                    }
                    return;
                }
                // Wait until all earlier batches have been finished so items are finished in order
                synchronized(lock) {
                    // Workers may finish batchProcess in any order. Only the one holding
                    // completedIndex goes on, and it wakes the rest with notifyAll once it
                    // advances.
                    while(completedIndex != index) {
                        try {
                            lock.wait();
                        } catch(InterruptedException e) {
                            return;
                        }
                    }
                }
                try {
                    for(int i=0; i<batchSize; i++) {
                        finishItem(items[index + i]);
                        items[index + i] = null;            // Allow garbage collection
                    }
                } catch(DocumentOperationException e) {
                    synchronized(lock) {
                        if(failure == null) {
                            failure = e;
                        }
                        lock.notifyAll();
                    }
                    return;
                }
                synchronized(lock) {
                    completedIndex = nextIndex(completedIndex);
                    pendingCount -= batchSize;
                    lock.notifyAll();
                }
            }
        }
    };

    private int nextIndex(int i) {
        return (i + batchSize)%items.length;
    }

    public void add(T item) throws DocumentOperationException {
        if(waitingForCompletion) {
            throw new IllegalStateException("Already waiting on completion");
        }
        submittedCount++;
        if(submittedCount < directThreshold) {          // Process the first items directly without starting worker threads
            processItem(item);
            finishItem(item);
            return;
        }
        // batchFill and the slots of the filling batch are touched only by the adding thread;
        // advancing tail under the lock hands them to the workers.
        items[tail + batchFill] = item;
        batchFill++;
        if(batchFill < batchSize) {
            return;
        }
        // Batch is full: hand it over to the worker threads
        if(!started) {
            startWorkers();
        }
        synchronized(lock) {
            // A worker failure surfaces here on the next full batch, or in waitForCompletion.
            if(failure != null) {
                throw failure;
            }
            // Block while advancing tail would place the next batch to fill on the oldest
            // unfinished batch. For example, with 4 batches of 10 and completedIndex 0, the batch
            // at 30 waits until batch 0 is finished.
            while(nextIndex(tail) == completedIndex) {
                try {
                    lock.wait();
                } catch(InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            tail = nextIndex(tail);
            pendingCount += batchSize;
            batchFill = 0;
            lock.notifyAll();
        }
    }

    private void startWorkers() {
        started = true;
        for(int i=0; i<threads.length; i++) {
            Thread t = new Thread(workerTask, name + "Processing." + i);
            threads[i] = t;
            t.start();
        }
    }

    // Process the items of a batch; subclasses may override this to handle the whole batch at once.
    protected void batchProcess(List<T> batch) throws DocumentOperationException {
        for(T item : batch) {
            processItem(item);
        }
    }

    public abstract void processItem(T item) throws DocumentOperationException;

    public void finishItem(T item) throws DocumentOperationException {}

    private long waitCount;
    private long notifyCount;
    private long waitTimeNanos;
    private long startTime;
    private long endTime;
    private long lastBatchSize;
    private long maxQueued;
    private long completedCount;
    private static final boolean debugEnabled = false;

    public void waitForCompletion() throws DocumentOperationException {
        // Any later add throws IllegalStateException.
        waitingForCompletion = true;
        // Wait for completion of batch processing
        synchronized(lock) {
            // Zero pending means every handed-over batch was claimed and finished, so head equals
            // tail, where the partial batch starts.
            while(pendingCount > 0) {
                if(failure != null) {
                    throw failure;
                }
                try {
                    lock.wait();
                } catch(InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Process final incomplete batch
        for(int i=0; i<batchFill; i++) {
            T item = items[head + i];
            items[head + i] = null;            // Allow garbage collection
            processItem(item);
            finishItem(item);
        }
        synchronized(lock) {
            // Ends idle workers that are waiting for a batch.
            stopped = true;
            lock.notifyAll();
        }
    }
}
