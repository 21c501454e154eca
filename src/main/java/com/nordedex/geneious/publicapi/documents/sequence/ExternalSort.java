package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import jebl.util.ProgressListener;

/**
 * Sorting algorithm which supports either sorting very large data sets that don't fit in memory by reading and writing
 * to disk, or simply sorting in memory with minimal overhead for smaller data sets.  The algorithm reads in elements
 * until its in-memory buffer (70MB by default) is full, at which point it sorts the elements, writes them to disk, and
 * continues reading in elements.  Elements are returned in sorted order, and if
 * {@link #setReturnElementsTwice()} has been called, all elements are returned a second time, again in sorted order.
 *
 */
public class ExternalSort<T> {

    private final Serializer<T> serializer;
    private final Comparator<T> comparator;

    private SortProgress progress;

    private Object[] buffer;       // Object[T]
    private Object[] tempBuffer;   // Object[T]
    /**
     * After every flush both arrays are reset to this many slots.
     */
    private static int initialBufferSize = 100;
    private int bufferCount;
    private int elementsAdded;

    private boolean readyForReading = false;

    @SuppressWarnings({"StaticVariableMayNotBeInitialized"})
    private static int bufferMegabytes = 70;
    /**
     * This is int arithmetic: 70 * 1024 * 1024 = 73,400,320 bytes. It would overflow for
     * bufferMegabytes of 2048 or more.
     */
    private long bytesLeftInBuffer = bufferMegabytes * 1024 * 1024;

    private List<Bucket> buckets = new ArrayList<Bucket>();
    private List<Bucket> secondPassBuckets = new ArrayList<Bucket>();

    private int elementsRemaining;
    private boolean returnElementsTwice = false;

    private PriorityQueue<Bucket> mergeQueue;

    public ExternalSort(Serializer<T> serializer, Comparator<T> comparator, ProgressListener progress, int expectedElements) {
        this.serializer = serializer;
        this.comparator = comparator;
        buffer = new Object[initialBufferSize];
        tempBuffer = new Object[initialBufferSize];
        if (expectedElements < 0) {
            expectedElements = Integer.MAX_VALUE;
        }
        // A negative count means unknown. The total is twice the count because each element is
        // reported once when sorted and once when written. The 2L keeps Integer.MAX_VALUE * 2 from
        // overflowing.
        this.progress = new SortProgress(progress, expectedElements * 2L);
    }

    /**
     * Causes all elements to be returned a second time once the first pass over them has finished.
     * Must be called before any elements are added.
     *
     */
    public void setReturnElementsTwice() {
        if(elementsAdded != 0) {
            throw new IllegalStateException("setReturnElementsTwice must be called prior to returning any elements");
        }
        this.returnElementsTwice = true;
    }

    @SuppressWarnings({"unchecked"})
    public void add(T element, long estimatedMemoryUsed) throws IOException {
        // This check has effect only when assertions are enabled.
        if(elementsAdded == 0 && SystemUtilities.isAvailableMemoryLessThan(bufferMegabytes*2)) {
            assert false : " There should be at least " + bufferMegabytes * 2 + "MB free when starting an external sort, but there is only " + StringUtilities.bytesToString(SystemUtilities.getAvailableMemory());
        }

        if(readyForReading) {
            throw new IllegalStateException("Can't add more elements after calling get");
        }

        // Each add must use at least 16 bytes of the budget, so the budget is always used up after
        // a bounded number of adds.
        if (estimatedMemoryUsed < 16) {
            throw new IllegalArgumentException("All objects require at least 16 bytes");
        }

        long memoryRequiredToGrowBuffer = 0;
        if (bufferCount == buffer.length) {
            // Cost of doubling, counted at 8 bytes per reference. For example, growing 100 slots
            // to 200 costs 1,600 bytes.
            memoryRequiredToGrowBuffer = 8L * buffer.length * 2; //8 bytes per object reference
        }
        if (bytesLeftInBuffer <= (memoryRequiredToGrowBuffer)) {
            long maxMemory = Runtime.getRuntime().maxMemory();
            long requiredMemory1 = bufferMegabytes * 1024 * 1024 * 2;
            long requiredMemory = requiredMemory1 + memoryRequiredToGrowBuffer; //twice the buffer size plus the room to grow the buffer
            // When the budget is used up, another 70MB is granted only if memory after the last GC
            // is at least maxMemory/4 + 50,000,000 + 146,800,640 + the growth cost. With a 1GB
            // heap that is about 465MB. Otherwise the current run goes to disk.
            if ((SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection() >= maxMemory / 4 + 50000000 + requiredMemory) && (!SystemUtilities.isAvailableMemoryLessThan(requiredMemory/1024/1024))) {
                bytesLeftInBuffer = bufferMegabytes * 1024 * 1024;
            } else {
                flushBufferToDisk();
            }
        }

        if (bufferCount == buffer.length) {
            try {
                Object[] newBuffer = new Object[buffer.length * 2];
                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                buffer = newBuffer;
                tempBuffer = new Object[tempBuffer.length * 2];
                bytesLeftInBuffer -= memoryRequiredToGrowBuffer;
            } catch (OutOfMemoryError er) {
                // Failing to grow an array that is already at its initial size is rethrown.
                // Otherwise a flush empties the buffer and resets both arrays, so the slot written
                // below exists.
                if (buffer.length <= initialBufferSize) {
                    throw er;
                } else {
                    flushBufferToDisk();
                }
            }
        }

        buffer[bufferCount] = element;
        bufferCount++;
        elementsAdded++;
        bytesLeftInBuffer -= estimatedMemoryUsed;
    }

    private void flushBufferToDisk() throws IOException {
        // sortBuffer leaves the sorted run in this same array, which is why it is read after
        // sorting.
        Object[] buffer = this.buffer;
        sortBuffer();

        // Each flush writes one sorted run to its own temp file.
        File tempFile = FileUtilities.createTempFile("ExternalSort", "", true);
        GeneiousObjectOutputStream output = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 100);
        GeneralUtilities.println("Writing %,d elements to disk now", bufferCount);

        for (int i = 0; i < bufferCount; i++) {
            serializer.write(output, (T)buffer[i]);
            progress.incrementProgress(1);
        }
        output.close();
        buckets.add(new Bucket(tempFile, bufferCount));
        if(returnElementsTwice) {
            // A second Bucket on the same file, with its own stream and count, is used for the
            // second pass. The file is deleted only through buckets.
            secondPassBuckets.add(new Bucket(tempFile, bufferCount));
        }

        //reset buffers and get the heap back to it's initial size
        this.buffer = new Object[initialBufferSize];
        this.tempBuffer = new Object[initialBufferSize];
        GeneralUtilities.println("Done writing %,d elements to disk. File size=%,d", bufferCount, tempFile.length());
        bufferCount = 0;
        bytesLeftInBuffer = bufferMegabytes * 1024 * 1024;
    }

    private void sortBuffer() throws IOException {
        if(bufferCount == 0) {
            return;
        }
        Object[] buffer = this.buffer;
        // Both arrays must hold the same data before the merge sort, because they swap roles at
        // each level and the result lands in buffer.
        System.arraycopy(buffer, 0, tempBuffer, 0, bufferCount);
        sortBuffers(tempBuffer, buffer, 0, bufferCount, 0, comparator, progress);
    }

    /**
     * Closes and deletes all temporary files. No more elements can be returned afterwards.
     * @throws java.io.IOException if there is an error closing or deleting the temporary files
     */
    public void cleanup() throws IOException {
        for (Bucket bucket : buckets) {
            bucket.close();
        }
        for (Bucket bucket : secondPassBuckets) {
            bucket.close();
        }
        for (Bucket bucket : buckets) {
            bucket.delete();
        }
        // After cleanup, add throws, and get throws because elementsRemaining is 0 and prepare
        // does nothing.
        readyForReading = true;
        elementsRemaining = 0;
        buffer = tempBuffer = null;
    }

    @SuppressWarnings({"unchecked"})
    public boolean isAllInMemory() throws IOException {
        // This prepares the sort, so no more elements can be added afterwards.
        prepare(false);
        return mergeQueue == null;
    }

    /**
     * Returns the next element in sorted order. No more elements can be added once this has been called.
     *
     * @return the next element in sorted order
     * @throws java.io.IOException if there is a problem reading the elements from disk.
     * @throws IllegalStateException if there are no more elements to get
     */
    @SuppressWarnings({"unchecked"})
    public T get() throws IOException {
        prepare(false);
        if(elementsRemaining > 0) {
            if(mergeQueue != null) {
                // The bucket with the smallest head is removed first, because take changes its
                // head. A PriorityQueue orders entries only when they are added, so the bucket is
                // re-added afterwards.
                Bucket bucket = mergeQueue.poll();
                T element = bucket.take();
                if(bucket.remaining == 0) {
                    bucket.close();
                    // During the first pass the files are kept for the second pass. Once that pass
                    // starts returnElementsTwice is false, so exhausted files are deleted.
                    if(!returnElementsTwice) {
                        bucket.delete();
                    }
                } else {
                    mergeQueue.add(bucket);
                }
                elementsRemaining--;
                // The first pass has ended. Every run is reopened from its start for the second
                // pass.
                if(elementsRemaining == 0 && returnElementsTwice) {
                    elementsRemaining = elementsAdded;
                    returnElementsTwice = false;
                    for (Bucket secondPassBucket : secondPassBuckets) {
                        secondPassBucket.startReading();
                        mergeQueue.add(secondPassBucket);
                    }
                }
                return element;
            } else {
                // Reads in order from the front, e.g. bufferCount 5 and 5 remaining gives index 0.
                T element = (T)buffer[bufferCount -elementsRemaining];
                elementsRemaining--;
                if(elementsRemaining == 0 && returnElementsTwice) {
                    elementsRemaining = bufferCount;
                    returnElementsTwice = false;
                }
                return element;
            }
        }
        throw new IllegalStateException("No more elements to get. elementsAdded=" + elementsAdded + " elementsRemaining=" +elementsRemaining);
    }

    private void prepare(boolean flushToDisk) throws IOException {
        if(!readyForReading) {
            elementsRemaining = elementsAdded;
            readyForReading = true;
            // Left-over elements must go to disk if any run is already there, so the merge covers
            // every element. They also go to disk if memory after GC is under 3 * 70MB =
            // 220,200,960 bytes.
            if(bufferCount > 0 && (buckets.size() > 0 || flushToDisk ||
                            SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection() < bufferMegabytes *3*1024*1024)) {
                flushBufferToDisk();
            }

            if (buckets.size() > 0) {
                mergeQueue = new PriorityQueue<Bucket>(11, new Comparator<Bucket>() {
                    @SuppressWarnings({"unchecked"})
                    public int compare(Bucket b1, Bucket b2) {
                        // Ordering uses each bucket's current head, so a bucket must not change
                        // while it sits in the queue.
                        return comparator.compare(b1.peek(), b2.peek());
                    }
                });

                for (Bucket bucket : buckets) {
                    bucket.startReading();
                    mergeQueue.add(bucket);
                }
            } else {
                sortBuffer();
            }
        }
    }

    private static void sortBuffers(Object[] tempBuffer, Object[] buffer, int start, int end, int offset, Comparator comparator, SortProgress progress) throws IOException {
        long progressCompletedBefore = progress.completed;
        sortBuffers(tempBuffer, buffer, start, end, offset, comparator, progress, 2);
        // Tops progress up so each sort counts exactly end - start units. Over-reporting throws.
        long progressUnreported = end - start - (progress.completed - progressCompletedBefore);
        if(progressUnreported < 0) {
            throw new IllegalStateException("progressUnreported=" + progressUnreported + " for high=" + end + " low=" + start);
        }
        progress.incrementProgress(progressUnreported);
    }

    // Both arrays take turns as source and destination during the recursive merge sort.
    private static void sortBuffers(Object[] src, Object[] dest, int start, int end, int offset, Comparator comparator, SortProgress progress, int additionalProgressWeight) throws IOException {
        int length = end - start;

        // Insertion sort on smallest arrays
        if (length < 7) {
            // The insertion sort works in place on dest. This is correct because at the leaves
            // both arrays still hold the same unsorted data.
            for (int i = start; i < end; i++)
                for (int j = i; j > start && comparator.compare(dest[j - 1],dest[j]) > 0; j--)
                    swap(dest, j, j - 1);
            return;
        }

        // Recursively sort halves of dest into src
        int destLow  = start;
        int destHigh = end;
        start += offset;
        end += offset;
        int mid = (start + end) >> 1;
        sortBuffers(dest, src, start, mid, -offset, comparator, progress, additionalProgressWeight * 2);
        sortBuffers(dest, src, mid, end, -offset, comparator, progress, additionalProgressWeight * 2);

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (comparator.compare(src[mid-1],src[mid]) <= 0) {
            // The weight doubles per level, so the levels report length/2 + length/4 + ..., which
            // is always less than length. The caller reports the rest.
            progress.incrementProgress((destHigh - destLow) / additionalProgressWeight);
            System.arraycopy(src, start, dest, destLow, length);
            return;
        }

        // Merge sorted halves (now in src) into dest
        int progressCountdown = additionalProgressWeight;
        int p = start;
        int q = mid;
        for (int i = destLow; i < destHigh; i++) {
            // Ties take from the left half, which keeps the sort stable.
            if (q >= end || p < mid && comparator.compare(src[p],src[q]) <= 0)
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
            progressCountdown--;
            if(progressCountdown <= 0) {
                progress.incrementProgress(1);
                progressCountdown = additionalProgressWeight;
            }
        }
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swap(Object x[], int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    /**
     * An interface for writing objects of type T to a {@link GeneiousObjectOutputStream} and reading them back again.
     */
    public interface Serializer<T> {
        public void write(GeneiousObjectOutputStream stream, T document) throws IOException;
        public T read(GeneiousObjectInputStream stream) throws IOException;
    }

    private static class SortProgress {

        ProgressListener listener;
        long completed;
        long total;
        /**
         * The listener is told only every 10,000 units, so cancellation is noticed only then and
         * raised as an IOException.
         */
        long untilReport = 10000L;

        private SortProgress(ProgressListener listener, long totalEvents) {
            this.listener = listener;
            this.total = totalEvents;
        }
        
        public boolean isCanceled() {
            return listener.isCanceled();
        }

        public void incrementProgress(long amount) throws IOException {
            completed += amount;
            untilReport -= amount;
            if(untilReport <= 0L) {
                if(listener.setProgress(completed, total)) {
                    throw new IOException("Canceled");
                }
                untilReport = 10000L;
            }

        }
    }

    /**
     * A bucket is a single sorted chunk on the disk
     */
    private class Bucket {

        GeneiousObjectInputStream input;
        private final File file;
        private int remaining;
        private T next;

        private Bucket(File file, int elements) throws IOException {
            this.file = file;
            remaining = elements;
        }

        public void startReading() throws IOException {
            input = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            readNext();
        }

        private void readNext() throws IOException {
            // The serializer must never return null for an element that was written. Reading stops
            // once remaining reaches 0, so counts must match what was written.
            next = serializer.read(input);
            if(next == null) {
                throw new IllegalStateException("");
            }
        }

        T peek() {
            if(remaining == 0) {
                throw new IllegalStateException("No more elements to get");
            }
            return next;
        }

        @SuppressWarnings({"AssignmentToNull"})
        T take() throws IOException {
            if(remaining == 0) {
                throw new IllegalStateException("No more elements to get");
            }
            T returnValue = next;
            next = null;
            remaining--;
            if(remaining > 0) {
                readNext();
            }
            return returnValue;
        }

        public void close() throws IOException {
            if(input != null) {
                input.close();
            }
            input = null;
        }

        public void delete() throws IOException {
            file.delete();
            // The result of delete is not checked, and this assertion has effect only when
            // assertions are enabled.
            assert !file.exists();
        }

    }
}
