/*
 * Sorts more elements than fit comfortably in memory. add() collects elements in an in-memory
 * buffer. When the memory budget and free heap run low, the buffer is merge-sorted and written
 * through the Serializer to a temporary file as one sorted run (a Bucket). The first get() or
 * isAllInMemory() ends the adding phase. If runs exist, the leftover buffer is flushed too, and
 * get() merges every run through a priority queue keyed on each run's next element. Otherwise the
 * buffer is sorted in memory and handed out from the front. cleanup() deletes the run files.
 */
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
 * A utility for sorting a large number of elements using external sorting.  Unlike Java's builtin sort, it doesn't
 * need the entire list to be in memory.  Not thread-safe.
 * <p/>
 * Usage:
 * <pre>
 * ExternalSort<Integer> sort = new ExternalSort<Integer>(serializer, comparator, progressListener, count);
 * for(int i : ...) {
 *   sort.add(i, 16);
 * }
 * for(int n = 0; n < count; n++) {
 *   int i = sort.get();
 * }
 * sort.cleanup();
 * </pre>
 *
 */
public class ExternalSort<T> {
    /**
     * read must consume exactly what write produced for one element and must not return null,
     * because Bucket treats null as a corrupt run.
     */
    public static interface Serializer<T> {
        public void write(GeneiousObjectOutputStream out, T obj) throws IOException;
        public T read(GeneiousObjectInputStream in) throws IOException;
    }
    private final Serializer<T> serializer;
    private final Comparator<T> comparator;
    private SortProgress progress;

    /**
     * Starting capacity of buffer and scratch, restored after each flush; a failed resize at this
     * size rethrows the OutOfMemoryError instead of flushing.
     */
    private static int maxBufferSize = 100;
    private static int memoryBudgetMb = 70;

    /**
     * buffer holds elements in slots 0 to bufferCount-1; scratch always has the same length so
     * sortBuffer can copy into it and merge back into buffer.
     */
    private Object[] buffer = new Object[maxBufferSize];
    private Object[] scratch = new Object[maxBufferSize];
    private int bufferCount;
    private int totalAdded;
    private boolean readyForReading = false;
    /**
     * Bytes still allowed before add rechecks the heap, reduced by each element's declared size
     * and by the cost of growing the buffer.
     */
    private long memoryBudget = memoryBudgetMb * 1024 * 1024;

    private List<Bucket> buckets = new ArrayList<Bucket>();
    private int remaining;
    /**
     * Non-null only when at least one run was written to disk, which is exactly what isAllInMemory
     * reports.
     */
    private PriorityQueue<Bucket> mergeQueue;

    public ExternalSort(Serializer<T> serializer, Comparator<T> comparator, ProgressListener progress, int maxExpectedNumberOfElements) {
        this.serializer = serializer;
        this.comparator = comparator;
        if(maxExpectedNumberOfElements < 0) {
            maxExpectedNumberOfElements = Integer.MAX_VALUE;
        }
        // Each element can be counted twice, once while sorted and once while written to disk, so
        // the progress total is doubled; a negative expected count becomes Integer.MAX_VALUE.
        this.progress = new SortProgress(progress, (long) maxExpectedNumberOfElements * 2);
    }

    public void add(T next, long nextMemorySize) throws IOException {
        // Only with assertions enabled, the first add checks that at least twice the budget (140
        // MB) is free.
        if(totalAdded == 0) {
            if (SystemUtilities.isAvailableMemoryLessThan(memoryBudgetMb*2)) {
            assert false : " There should be at least " + memoryBudgetMb * 2 + "MB free when starting an external sort, but there is only " + StringUtilities.bytesToString(SystemUtilities.getAvailableMemory());
        }
        }
        if (readyForReading) {
            throw new IllegalStateException("Can't add more elements after calling get");
        }
        if(nextMemorySize < 16) {
            throw new IllegalArgumentException("All objects require at least 16 bytes");
        }
        // Memory the next resize would take at 8 bytes per reference: a full buffer of 100 gives
        // 100*8*2 = 1600 bytes; 0 when no resize is due.
        long doubleBufferSize = 0;
        if(bufferCount == buffer.length) {
            doubleBufferSize = buffer.length * 8L * 2;
        }

        if(memoryBudget <= doubleBufferSize) {
            // Check if we can get back more memory
            long maxMemory = Runtime.getRuntime().maxMemory()/4;
            // Spill when free memory after the last collection is below twice the budget plus the
            // resize cost, 50,000,000 bytes and a quarter of the maximum heap, or when free memory
            // now is below twice the budget plus the resize cost, in megabytes. Flushing resets
            // bufferCount, so the resize below is then skipped.
            if(SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection() < (memoryBudgetMb*1024*1024*2 + doubleBufferSize) + 50000000 + maxMemory
                    || SystemUtilities.isAvailableMemoryLessThan(((memoryBudgetMb*1024*1024*2) + doubleBufferSize)/1024/1024))
            {
                flushToDisk();
            } else {
                memoryBudget = (memoryBudgetMb * 1024 * 1024);
            }
        }

        if(bufferCount == buffer.length) {
            // Resize needed
            try {
                Object[] newBuffer = new Object[buffer.length*2];
                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                buffer = newBuffer;
                scratch = new Object[scratch.length*2];
                memoryBudget -= doubleBufferSize;
            } catch(OutOfMemoryError e) {
                // A grown buffer can be spilled to free memory; flushToDisk leaves a fresh small
                // buffer, so the new element goes into slot 0.
                if(buffer.length > maxBufferSize) {
                    // Time to flush the buffer to disk so we can free up memory
                    flushToDisk();
                } else {
                    throw e;   // Game over, we are out of memory
                }
            }
        }
        buffer[bufferCount] = next;
        bufferCount++;
        totalAdded++;
        memoryBudget -= nextMemorySize;
    }

    @SuppressWarnings({"unchecked"})
    private void flushToDisk() throws IOException {
        // sortBuffer merges from scratch back into buffer, so this reference holds the sorted run
        // that gets written.
        Object[] tempBuffer = buffer;
        sortBuffer();

        File temp = FileUtilities.createTempFile("ExternalSort", "", true);
        GeneiousObjectOutputStream oout = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)), 100);
        GeneralUtilities.println("Writing %,d elements to disk now", bufferCount);
        for (int i = 0; i < bufferCount; i++) {
            serializer.write(oout, (T) tempBuffer[i]);
            progress.incrementProgress(1);
        }
        oout.close();
        // The stored count tells the run's reader when to stop reading the file.
        buckets.add(new Bucket(temp, bufferCount));
        buffer = new Object[maxBufferSize];
        scratch = new Object[maxBufferSize];
        GeneralUtilities.println("Done writing %,d elements to disk. File size=%,d", bufferCount, temp.length());
        bufferCount = 0;
        memoryBudget = (memoryBudgetMb * 1024 * 1024);
    }

    private void sortBuffer() throws IOException {
        if(bufferCount == 0) {
            return;
        }
        Object[] tmpBuff = buffer;
        System.arraycopy(tmpBuff, 0, scratch, 0, bufferCount);
        sortWithProgress(scratch, tmpBuff, 0, bufferCount, 0, comparator, progress);
    }

    public void cleanup() throws IOException {
        for (Bucket bucket : buckets) {
            bucket.closeAndDelete();
        }
        // Setting readyForReading makes any later add throw; nulling the arrays releases their
        // memory.
        readyForReading = true;
        remaining = 0;
        buffer = null;
        scratch = null;
    }

    @SuppressWarnings({"unchecked"})
    public boolean isAllInMemory() throws IOException {
        // Calling this ends the adding phase just as get does.
        prepareForReading(false);
        return mergeQueue == null;
    }

    @SuppressWarnings({"unchecked"})
    public T get() throws IOException {
        prepareForReading(false);
        if(remaining > 0) {
            if(mergeQueue != null) {
                // The head is the run with the smallest next element; after take its next element
                // changes, so it is re-inserted to be reordered, or closed and deleted once empty.
                Bucket bucket = mergeQueue.poll();
                T t = bucket.take();
                if(bucket.remaining == 0) {
                    bucket.closeAndDelete();
                } else {
                    mergeQueue.add(bucket);
                }
                remaining--;
                return t;
            } else {
                // With bufferCount 5 and remaining 5 the index is 0, then 1, up to 4.
                T t = (T) buffer[(bufferCount-remaining)];
                remaining--;
                return t;
            }
        }
        throw new IllegalStateException("No more elements to get. elementsAdded=" + totalAdded +" elementsRemaining=" + remaining);

    }

    private void prepareForReading(boolean forceFlush) throws IOException {
        if(readyForReading) {
            return;
        }
        remaining = totalAdded;
        readyForReading = true;
        // The leftover buffer must join existing runs so one merge covers every element; it is
        // also spilled when forced or when less than three times the budget (210 MB) was free
        // after the last collection.
        if(bufferCount > 0 && (buckets.size() > 0 || forceFlush || SystemUtilities.getAvailableMemoryAfterMostRecentGarbageCollection() < memoryBudgetMb * 3L * 1024 * 1024)) {
            // Flush the remaining buffer to disk so it can be merged with the other buckets
            flushToDisk();
        }
        if(buckets.size() > 0) {
            // Ordering compares each run's loaded head, so a run must have read its first element
            // before it is queued.
            mergeQueue = new PriorityQueue<Bucket>(11, new Comparator<Bucket>() {
                public int compare(Bucket o1, Bucket o2) {
                    return comparator.compare(o1.peek(), o2.peek());
                }
            });
            for(Bucket b : buckets) {
                b.startReading();
                mergeQueue.add(b);
            }
        } else {
            sortBuffer();
        }
    }

    /**
     * Passes progress to the listener only every 10,000 units; a listener reporting cancellation
     * becomes an IOException that aborts the sort.
     */
    private static class SortProgress {
        ProgressListener listener;
        long progress;
        long total;
        long unreported = 10000;

        private SortProgress(ProgressListener listener, long total) {
            this.listener = listener;
            this.total = total;
        }

        public boolean isCanceled() {
            return listener.isCanceled();
        }

        public void incrementProgress(long i) throws IOException {
            progress += i;
            unreported -= i;
            if(unreported <= 0) {
                if(listener.setProgress(progress, total)) {
                    throw new IOException("Canceled");
                }
                unreported = 10000;
            }
        }
    }

    /**
     * The sorted result ends up in {@code to}, not in {@code from}.
     */
    private static <T> void sortWithProgress(Object[] from, Object[] to, int fromStart, int fromEnd, int destinationOffset, Comparator<T> comparator, SortProgress progress) throws IOException {
        long progressStart = progress.progress;
        mergeSort(from, to, fromStart, fromEnd, destinationOffset, comparator, progress, 2);
        // mergeSort reports only estimated progress, so the shortfall is topped up: sorting 1000
        // elements that reported 930 adds 70. More than the element count throws.
        long dif = (fromEnd - fromStart) - (progress.progress - progressStart);
        if(dif < 0) {
            throw new IllegalStateException("progressUnreported=" + dif +" for high=" + fromEnd + " low=" + fromStart);
        }
        progress.incrementProgress(dif);
    }

     /**
      * Sorts elements low to high-1 into dest using src as work space; both must hold the same
      * elements on entry. off shifts indexes between the arrays and is 0 at the top call.
      */
     private static <T> void mergeSort(Object src[],
                                       Object dest[],
                                       int low, int high, int off, Comparator<T> c, SortProgress progress, int progressIntervals) throws IOException {
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < 7) {
            for (int i=low; i<high; i++)
                for (int j=i; j>low && c.compare((T) dest[j-1], (T) dest[j])>0; j--)
                    swap(dest, j, j-1);
            return;
        }

        // Recursively sort halves of dest into src
        int destLow  = low;
        int destHigh = high;
        low  += off;
        high += off;
        int mid = (low + high) >> 1;
        // Array roles swap at each level. progressIntervals doubles per level, so each level
        // reports n/2, n/4, and so on, which sums to nearly n.
        mergeSort(dest, src, low, mid, -off, c, progress, progressIntervals*2);
        mergeSort(dest, src, mid, high, -off, c, progress, progressIntervals*2);

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (((Comparator<T>)c).compare((T) src[mid-1], (T) src[mid]) <= 0) {
            // Already-ordered halves are copied in one step, so that level's progress for the
            // range is reported at once.
            progress.incrementProgress((destHigh-destLow) / progressIntervals);
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }

        // Merge sorted halves (now in src) into dest
        int interval = progressIntervals;
        for(int i = destLow, p = low, q = mid; i < destHigh; i++) {
            if (q >= high || p < mid && c.compare((T) src[p], (T) src[q])<=0)
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
            // At the top level, with interval 2, merging 1000 elements reports 500 units.
            interval--;
            if(interval <= 0) {
                progress.incrementProgress(1);
                interval = progressIntervals;
            }
        }
    }

    private static void swap(Object x[], int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    /**
     * One sorted run on disk. current holds the element already read ahead from the file;
     * remaining counts elements not yet taken, including current.
     */
    private class Bucket {
        private int remaining;
        private final File file;
        GeneiousObjectInputStream stream;
        private T current;

        private Bucket(File file, int elementsInBucket) throws IOException {
            this.file = file;
            remaining = elementsInBucket;
        }

        public void startReading() throws IOException {
            stream = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            readNext();
        }

        private void readNext() throws IOException {
            current = serializer.read(stream);
            if(current == null) {
                throw new IllegalStateException("");
            }
        }

        T peek() {
            if(remaining == 0) {
                throw new IllegalStateException("No more elements to get");
            }
            return current;
        }

        T take() throws IOException {
            if(remaining == 0) {
                throw new IllegalStateException("No more elements to get");
            }
            T t = current;
            current = null;
            remaining--;
            // The next element is read only while elements remain, so reading stops at the run's
            // stored count.
            if(remaining > 0) {
                readNext();
            }
            return t;
        }

        public void closeAndDelete() throws IOException {
            stream.close();
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            assert !file.exists();
        }
    }
}
