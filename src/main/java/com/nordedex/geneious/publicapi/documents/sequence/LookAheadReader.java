/*
 * Prefetches a known number of elements on a background thread into a ring buffer, so that one
 * consumer calling getNextElement rarely waits on readNextElement. The constructor starts the
 * producer, which runs fillBuffer until totalCount elements are read or a read fails; any failure
 * is stored and rethrown to the consumer at its next locked refresh. Both sides share the
 * available count under lock.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.io.IOException;

abstract class LookAheadReader<T> {

    private Object[] buffer;                                // Buffer holding objects to be returned to caller
    private int readIndex;                                  // Index of object to be read by caller next
    private int remaining;                                  // Number of items left to be read from source
    private int lookAhead;                                  // Number of elements left before count has to be refreshed
    private int skipped;                                    // Number of elements passed to caller since count was last refreshed
    private final boolean allowNullElements;

    LookAheadReader(int bufferSize, int totalCount, boolean allowNullElements) {
        this.allowNullElements = allowNullElements;
        // One extra slot: the producer pauses once bufferSize elements are unread, so the write
        // index never reaches an unread slot.
        buffer = new Object[bufferSize+1];
        remaining = totalCount;
        Runnable r = new Runnable() {
            public void run() {
                fillBuffer();
            }
        };
        new Thread(r, "LookAheadReader").start();
    }

    public T getNextElement() throws IOException {
        // While lookAhead is positive the element is known to be buffered, so only skipped is
        // bumped and settled against available at the next refresh. Example: available 40 gives
        // lookAhead 20, so this call and the next 19 take no lock.
        if(lookAhead <= 0) {
            synchronized(lock) {
                available -= skipped;
                skipped = 0;
                if(ioException != null) {
                    throw ioException;
                }
                if(runtimeException != null) {
                    throw runtimeException;
                }
                // The consumer blocks only when nothing is buffered, and then until a quarter of
                // the buffer is full or every remaining element has arrived, so wake-ups come in
                // batches.
                if(available == 0) {
                    while(available < buffer.length/4 && available < remaining) {
                        consumerWaiting = true;
                        try {
                            lock.wait();
                        } catch(InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        consumerWaiting = false;
                    }
                }
                lookAhead = available/2;
                available--;
                // The producer is woken only once the buffer has drained below the three-quarter
                // level it waits for.
                if(producerWaiting && available < buffer.length*3/4) {
                    lock.notify();
                }
            }
        } else {
            skipped++;
        }
        Object element = buffer[readIndex];
        if(element == null) {
            throw new NullPointerException("Bug in LookAheadReader");
        }
        buffer[readIndex] = null;           // Allow caller to garbage collect this element
        readIndex++;
        if(readIndex >= buffer.length) {
            readIndex = 0;
        }
        remaining--;
        lookAhead--;
        return (T)element;
    }

    // Reads the next element from the source; called on the background thread
    abstract T readNextElement() throws IOException;

    private final Object lock = new Object();
    private IOException ioException;
    private RuntimeException runtimeException;
    private int available;          // Number of items available in buffer to be read
    private boolean producerWaiting = false;
    private boolean consumerWaiting = false;

    private void fillBuffer() {
        try {
            int bufferWriteIndex = 0;
            // Works from a local copy because the consumer decrements remaining without the lock.
            int remainingToRead = remaining;
            while(remainingToRead > 0) {
                synchronized(lock) {
                    // Example: bufferSize 100 gives 101 slots, so the producer pauses at 100
                    // unread elements and resumes below 75.
                    if(available == buffer.length-1) {
                        while(available >= buffer.length*3/4) {
                            producerWaiting = true;
                            try {
                                lock.wait();
                            } catch(InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            producerWaiting = false;
                        }
                    }
                }
                Object element;
                try {
                    element = readNextElement();
                    if(element == null && !allowNullElements) {
                        throw new NullPointerException("readNextElement returned null for " + getClass());
                    }
                } catch(IOException e) {
                    // An IOException ends the producer after it is stored, and the consumer is
                    // woken so it can rethrow it instead of waiting.
                    synchronized(lock) {
                        ioException = e;
                        lock.notify();
                        return;
                    }
                }
                buffer[bufferWriteIndex] = element;
                bufferWriteIndex++;
                if(bufferWriteIndex >= buffer.length) {
                    bufferWriteIndex = 0;
                }
                remainingToRead--;
                synchronized(lock) {
                    available++;
                    // The consumer is also woken after the last element, since it may be waiting
                    // for a quarter of the buffer that will never fill.
                    if(consumerWaiting && (available >= buffer.length/4 || remainingToRead == 0)) {
                        lock.notify();
                    }
                }
            }
        } catch(RuntimeException e) {
            // Covers an interrupted wait or a disallowed null as well; the consumer rethrows it,
            // and it is also rethrown here, ending this thread.
            synchronized(lock) {
                runtimeException = e;
                lock.notify();
            }
            throw e;
        }
    }
}
