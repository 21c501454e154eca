/*
 * Builds a frequency table of long values and stores it as a binary temp file so that large or
 * sparse ranges need not stay in memory. Values from 0 up to 9999 are counted in an in-memory
 * array, while any other value is appended to an overflow temp file once per occurrence.
 * finishedAddingValues sorts the overflow, then writes a header (format id, total count, unique
 * count, min, max) followed by ascending (value, frequency) pairs. After that call, getValues
 * streams the pairs back from the file, and toXML saves only the file path. The Element
 * constructor reopens that file, and the two-argument constructor merges two finished
 * distributions into a new file.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public final class ValueAndFrequencyDistribution implements XMLSerializable {
    /**
     * Written first in every data file and checked on every read, so a file of another kind is
     * rejected.
     */
    private static final int FORMAT_ID = 43591549;
    /**
     * Slot i holds the frequency of value i; any value outside the array's index range goes to
     * overflowFile instead.
     */
    private long[] valueCounts;
    private File dataFile;
    private File overflowFile;
    /**
     * Holds the overflow stream while values are being added, then is reused for the data file
     * during finishing.
     */
    private DataOutputStream outputStream;
    /**
     * These counts are occurrences, not distinct values; together they size the array of overflow
     * values read back during finishing.
     */
    private long negativeCount = 0;
    private long positiveCount = 0;
    private boolean finished = false;
    private long uniqueCount, totalCount, min, max;

    public ValueAndFrequencyDistribution() {
        valueCounts = new long[10000];
    }

    /**
     * Creates a ValueAndFrequencyDistribution that is the sum of two other ValueAndFrequencyDistributions
     */
    public ValueAndFrequencyDistribution(ValueAndFrequencyDistribution distribution1, ValueAndFrequencyDistribution distribution2) throws IOException {
        // Both arguments must already be finished, because getValues throws otherwise; their pairs
        // arrive in ascending value order.
        Iterator<ValueAndFrequency> iter1 = distribution1.getValues().iterator();
        Iterator<ValueAndFrequency> iter2 = distribution2.getValues().iterator();
        ValueAndFrequency entry1 = null;
        ValueAndFrequency entry2 = null;

        // The merged pairs go to a scratch file first, because the header needs uniqueCount before
        // any pair is written, and it is only known once the merge ends.
        File tempFile = FileUtilities.createTempFile("values", ".bin", true);
        DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));

        uniqueCount = 0;
        totalCount = distribution1.getNumberOfValues() + distribution2.getNumberOfValues();
        min = Math.min(distribution1.getMin(), distribution2.getMin());
        max = Math.max(distribution1.getMax(), distribution2.getMax());

        // An empty distribution still reports min and max of 0, so its bounds are ignored. For
        // example, if the first is empty and the second spans 5..9, Math.min would give 0, but
        // this sets 5.
        if (distribution1.getNumberOfValues() == 0) {
            min = distribution2.getMin();
            max = distribution2.getMax();
        }
        if (distribution2.getNumberOfValues() == 0) {
            min = distribution1.getMin();
            max = distribution1.getMax();
        }

        // Two-way merge that keeps at most one pending entry from each side and writes the smaller
        // value. For example, {2:3, 5:1} with {5:4, 7:2} gives 2:3, 5:5, 7:2 and a uniqueCount of
        // 3.
        while (iter1.hasNext() || iter2.hasNext() || entry1 != null || entry2 != null) {
            if (entry1 == null && iter1.hasNext()) {
                entry1 = iter1.next();
                assert entry1 != null;
            }
            if (entry2 == null && iter2.hasNext()) {
                entry2 = iter2.next();
                assert entry2 != null;
            }
            if (entry1 == null && entry2 == null) {
                throw new IllegalStateException();
            }
            if (entry2 == null || (entry1 != null && entry1.getValue() < entry2.getValue())) {
                stream.writeLong(entry1.getValue());
                stream.writeLong(entry1.getFrequency());

                entry1 = null;
            } else if (entry1 == null || entry2.getValue() < entry1.getValue()) {
                stream.writeLong(entry2.getValue());
                stream.writeLong(entry2.getFrequency());

                entry2 = null;
            } else {
                // Equal values are written once with their frequencies summed, and both sides then
                // advance.
                assert entry1.getValue() == entry2.getValue();
                stream.writeLong(entry1.getValue());
                stream.writeLong(entry1.getFrequency() + entry2.getFrequency());

                entry1 = null;
                entry2 = null;
            }
            uniqueCount++;
        }

        stream.close();

        dataFile = FileUtilities.createTempFile("values", ".bin", true);
        outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile)));

        outputStream.writeInt(FORMAT_ID);
        outputStream.writeLong(totalCount);
        outputStream.writeLong(uniqueCount);

        outputStream.writeLong(min);
        outputStream.writeLong(max);

        // Copies exactly uniqueCount pairs from the scratch file behind the header.
        DataInputStream tempInput = new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(tempFile)));
        for (int i = 0; i < uniqueCount; i++) {
            outputStream.writeLong(tempInput.readLong());
            outputStream.writeLong(tempInput.readLong());
        }
        tempInput.close();

        outputStream.close();
        outputStream = null;
        tempFile.delete();
        finished = true;
    }

    public ValueAndFrequencyDistribution(Element element) throws XMLSerializationException {
        if (element == null) {
            throw new XMLSerializationException("null element");
        }

        // Only the header is read here; the pairs are read lazily by EntryIterator. The file named
        // in the attribute must therefore still exist.
        String fileName = element.getAttributeValue("xmlFileData");
        if (fileName == null) {
            throw new XMLSerializationException("file name attribute not found");
        }

        dataFile = new File(fileName);
        if (!dataFile.exists()) {
            throw new XMLSerializationException("File " + dataFile + " not found");
        }

        try {
            DataInputStream input = new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(dataFile)));
            int id = input.readInt();
            if (id != FORMAT_ID) {
                throw new XMLSerializationException("Invalid id at start of file " + dataFile + " id=" + id);
            }

            totalCount = input.readLong();
            uniqueCount = input.readLong();

            min = input.readLong();
            max = input.readLong();

            input.close();
        } catch (IOException e) {
            throw new XMLSerializationException(e);
        }

        finished = true;
    }

    /**
     * Serializes only the path of the data file, not its contents.
     */
    public Element toXML() {
        if (!finished) {
            throw new IllegalStateException("finishedAddingValues has not been called yet");
        }

        Element element = new Element("XMLSerialisableRootElement");
        element.setAttribute("xmlFileData", dataFile.getPath());
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor instead");
    }

    /**
     * A value in the array's range only adds frequency to its slot. Any other value writes one
     * long per occurrence, so a frequency of n costs n writes.
     */
    public void addValue(long value, long frequency) throws IOException {
        if (finished) {
            throw new IllegalStateException("finishedAddingValues has been called");
        }

        if (value < 0 || value >= valueCounts.length) {
            // The overflow file and its stream are created lazily, on the first value that falls
            // outside the array.
            if (overflowFile == null) {
                overflowFile = FileUtilities.createTempFile("values", ".bin", true);
                outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(overflowFile)));
            }

            for (int i = 0; i < frequency; i++) {
                outputStream.writeLong(value);
                if (value < 0) {
                    negativeCount++;
                } else {
                    positiveCount++;
                }
            }
        } else {
            valueCounts[(int) value] += frequency;
        }

        // While totalCount is still 0, the first value sets both min and max.
        if (value < min || totalCount == 0) {
            min = value;
        }

        if (value > max || totalCount == 0) {
            max = value;
        }

        totalCount += frequency;
    }

    /**
     * Adds every value and frequency of another distribution. If the argument is unfinished but
     * has overflow, this also finishes it, so it can no longer take values.
     */
    void addDistribution(ValueAndFrequencyDistribution distribution) throws IOException {
        if (finished) {
            throw new IllegalStateException("finishedAddingValues has been called");
        }

        if (distribution.overflowFile != null || distribution.finished) {
            if (!distribution.finished) {
                distribution.finishedAddingValues(ProgressListener.EMPTY);
            }

            for (ValueAndFrequency valueAndFrequency : distribution.getValues()) {
                addValue(valueAndFrequency.getValue(), valueAndFrequency.getFrequency());
            }
        } else {
            // With no overflow, all of the argument's values lie within its array, and min..max
            // bounds the slots worth scanning.
            for (int value = (int) distribution.min; value <= distribution.max; value++) {
                long frequency = distribution.valueCounts[value];
                if (frequency > 0) {
                    addValue(value, frequency);
                }
            }
        }
    }

    /**
     * Must be called exactly once, after all additions; it turns the in-memory counts and the
     * overflow file into the final data file.
     */
    public void finishedAddingValues(ProgressListener progressListener) throws IOException {
        if (finished) {
            throw new IllegalStateException("Have already finished adding values");
        }

        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);

        // Closing flushes the buffered overflow stream so the file can be read back in full below.
        if (outputStream != null) {
            outputStream.close();
        }

        dataFile = FileUtilities.createTempFile("values", ".bin", true);
        outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile)));

        outputStream.writeInt(FORMAT_ID);
        outputStream.writeLong(totalCount);
        long[] overflowValues = new long[(int) (negativeCount + positiveCount)];
        uniqueCount = 0;
        // uniqueCount is the number of non-zero array slots plus the number of distinct overflow
        // values, which are added after sorting.
        for (long frequency : valueCounts) {
            if (frequency != 0) {
                uniqueCount++;
            }
        }

        if (overflowValues.length > 0) {
            DataInputStream valueInput = new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(overflowFile)));
            for (int i = 0; i < overflowValues.length; i++) {
                overflowValues[i] = valueInput.readLong();
            }
            valueInput.close();
            overflowFile.delete();

            // After sorting, every negative value comes before every value of 10000 or more, so
            // index negativeCount splits the array into the two groups.
            Arrays.sort(overflowValues);
            uniqueCount += countUniqueValues(overflowValues);
            // Sorting counts as the first of the two progress subtasks, and writing the pairs
            // counts as the second.
            compositeProgressListener.beginNextSubtask();
            if (compositeProgressListener.isCanceled()) {
                throw new IOException("Cancelled");
            }
        }

        // The header order (count, unique count, min, max) must match what the Element constructor
        // and EntryIterator read back.
        outputStream.writeLong(uniqueCount);
        outputStream.writeLong(min);
        outputStream.writeLong(max);

        //write the negative values, we use a RLE for this
        long currentCount = 0;
        long currentValue = 0;
        // Runs of equal sorted values collapse into one pair. For example, -3, -3, -1 is written
        // as (-3, 2) and (-1, 1).
        for(int i = 0; i < negativeCount; i++) {
            // Cancellation is polled once every 1024 values; a true result from setProgress aborts
            // the write.
            if(i % 1024 == 0 && compositeProgressListener.setProgress(i, positiveCount + negativeCount)) {
                throw new IOException("Cancelled");
            }
            long value = overflowValues[i];
            if(value != currentValue && currentCount > 0) {
                outputStream.writeLong(currentValue);
                outputStream.writeLong(currentCount);
                currentCount = 0;
            }
            currentValue = value;
            currentCount++;
        }
        if(currentCount > 0) {
            outputStream.writeLong(currentValue);
            outputStream.writeLong(currentCount);
        }

        //now write the values we handled in valueCounts...
        for (int i = 0; i < valueCounts.length; i++) {
            if (valueCounts[i] != 0) {
                outputStream.writeLong(i);
                outputStream.writeLong(valueCounts[i]);
            }
        }

        //finally write the positive values out
        currentCount = 0;
        currentValue = 0;
        for(int i = 0; i < positiveCount; i++) {
            if(i % 1024 == 0 && compositeProgressListener.setProgress(i + negativeCount, positiveCount + negativeCount)) {
                throw new IOException("Cancelled");
            }
            // Positive overflow values start just after the negative ones in the sorted array.
            long value = overflowValues[(int)(i + negativeCount)];
            if(value != currentValue && currentCount > 0) {
                outputStream.writeLong(currentValue);
                outputStream.writeLong(currentCount);
                currentCount = 0;
            }
            currentValue = value;
            currentCount++;
        }
        if(currentCount > 0) {
            outputStream.writeLong(currentValue);
            outputStream.writeLong(currentCount);
        }

        outputStream.close();

        // The count array is released once finishing is done, since afterwards the data lives only
        // in the file.
        valueCounts = null;
        finished = true;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    public long getNumberOfUniqueValues() {
        return uniqueCount;
    }

    public long getNumberOfValues() {
        return totalCount;
    }

    /**
     * Each call to iterator opens a new stream on the data file, so separate iterations do not
     * disturb each other.
     */
    public Iterable<ValueAndFrequency> getValues() {
        if (!finished) {
            throw new IllegalStateException("finishedAddingValues has not been called yet");
        }
        return new Iterable<ValueAndFrequency>() {
            public Iterator<ValueAndFrequency> iterator() {
                return new EntryIterator();
            }
        };
    }

    public static class ValueAndFrequency {
        private final long value;
        private final long frequency;

        public ValueAndFrequency(long value, long frequency) {
            this.value = value;
            this.frequency = frequency;
        }

        public long getValue() {
            return value;
        }

        public long getFrequency() {
            return frequency;
        }

        @Override
        public String toString() {
            return value + ": " + frequency;
        }
    }

    /**
     * Expects sorted input and counts the positions where the value changes, plus one; for
     * example, [-3, -3, -1] gives 2. An empty array gives 0.
     */
    private long countUniqueValues(long[] values) {
        if (values.length == 0) {
            return 0;
        }
        long count = 1;
        for (int i = 1; i < values.length; i++) {
            if (values[i] != values[i - 1]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the data file in order: it skips the header fields, then returns one pair on each call
     * to next.
     */
    private class EntryIterator implements Iterator<ValueAndFrequency> {
        DataInputStream input;
        private long entryCount = 0;
        private long entriesRead = 0;

        private EntryIterator() {
            try {
                input = new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(dataFile)));
                int id = input.readInt();
                if (id != FORMAT_ID) {
                    throw new RuntimeException("Invalid id at start of file " + dataFile + " id=" + id);
                }
                input.readLong(); // total count
                // The unique count from the header is how many pairs follow; hasNext relies on it
                // because the pairs carry no end marker.
                entryCount = input.readLong(); // unique count
                input.readLong(); // min
                input.readLong(); // max
            } catch (IOException e) {
                throw new RuntimeException("Shouldn't fail reading from local disk after we've already checked reading from it", e);
            }
        }

        public boolean hasNext() {
            return entriesRead < entryCount;
        }

        public ValueAndFrequency next() {
            try {
                long value = input.readLong();
                long count = input.readLong();
                entriesRead++;
                return new ValueAndFrequency(value, count);
            } catch (IOException e) {
                throw new RuntimeException("Shouldn't fail reading from local disk after we've already checked reading from it", e);
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
