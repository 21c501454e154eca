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

/**
 * Collects a distribution of long values with their frequencies and then stores it on disk as a
 * sorted list of (value, frequency) pairs. The file layout is an int marker, then numberOfValues,
 * numberOfUniqueValues, min and max as longs, then exactly numberOfUniqueValues pairs of longs in
 * ascending value order. Readers rely on that count and that order.
 */
public final class ValueAndFrequencyDistribution implements XMLSerializable {

    private File dataFile;

    //The following fields are used while gathering values
    private long[] smallValueCounts;
    private File overflowFile;
    private DataOutputStream output;
    private long negativeOverflowCount = 0;
    private long positiveOverflowCount = 0;

    private boolean finished = false;

    private long numberOfUniqueValues;
    private long numberOfValues;
    private long min;
    private long max;

    /**
     * Create a new ValueAndFrequencyDistribution to start collecting data.
     */
    public ValueAndFrequencyDistribution() {
        // Values 0 to 9999 are counted in memory by index. Every other value goes to the overflow
        // file, which holds one long per occurrence.
        smallValueCounts = new long[10000];
    }

    /**
     * Read in an existing ValueAndFrequencyDistribution.
     *
     * @param data Data to read values from.
     * @throws XMLSerializationException if reading data from disk failed
     */
    public ValueAndFrequencyDistribution(Element data) throws XMLSerializationException {
        if(data == null) {
            throw new XMLSerializationException("null element");
        }
        // Only the header is read here. Entries are read lazily by EntryIterator from the same
        // file, so the file must still exist when getValues() is iterated.
        String fileName = data.getAttributeValue("xmlFileData");
        if(fileName == null) {
            throw new XMLSerializationException("file name attribute not found");
        }
        dataFile = new File(fileName);
        if(!dataFile.exists()) {
            throw new XMLSerializationException("File " + dataFile + " not found");
        }
        DataInputStream in;
        try {
            in = new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(dataFile)));
            int id = in.readInt();
            // The marker must match the one written by finishedAddingValues and the merging
            // constructor.
            if(id != 43591549) {
                throw new XMLSerializationException("Invalid id at start of file " + dataFile + " id=" + id);
            }
            numberOfValues = in.readLong();
            numberOfUniqueValues = in.readLong();
            min = in.readLong(); //min
            max = in.readLong(); //max
            in.close();
        } catch (IOException e) {
            throw new XMLSerializationException(e);
        }
        // A distribution read back from disk is already complete, so adding values is refused from
        // here on.
        finished = true;
    }

    /**
     * Creates a distribution combining the values of two finished distributions by merging
     * their sorted entries. Neither argument is modified.
     *
     * @param lhs The first {@link ValueAndFrequencyDistribution} to merge, cannot be null
     * @param rhs The second {@link ValueAndFrequencyDistribution} to merge, cannot be null
     * @throws IOException if reading from or writing to disk failed
     */
    public ValueAndFrequencyDistribution(ValueAndFrequencyDistribution lhs, ValueAndFrequencyDistribution rhs)
            throws IOException {
        // Both inputs must be finished, because getValues() throws otherwise. The merge assumes
        // each side's entries are in strictly ascending value order.
        Iterator<ValueAndFrequency> distribution1EntriesIterator = lhs.getValues().iterator();
        Iterator<ValueAndFrequency> distribution2EntriesIterator = rhs.getValues().iterator();
        ValueAndFrequency distribution1Entry = null;
        ValueAndFrequency distribution2Entry = null;

        // Merged entries go to a temporary file first because the header needs
        // numberOfUniqueValues, which is only known once the merge is done.
        File temporaryFile = FileUtilities.createTempFile("values", ".bin", true);
        final DataOutputStream tempOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporaryFile)));

        this.numberOfUniqueValues = 0;

        numberOfValues = lhs.getNumberOfValues() + rhs.getNumberOfValues();
        min = Math.min(lhs.getMin(), rhs.getMin());
        max = Math.max(lhs.getMax(), rhs.getMax());

        // If one side is empty, its min and max are meaningless so take the other side's
        if(lhs.getNumberOfValues() == 0){
            min = rhs.getMin();
            max = rhs.getMax();
        }

        if(rhs.getNumberOfValues() == 0){
            min = lhs.getMin();
            max = lhs.getMax();
        }


        // The loop also continues while an entry is held, because one side may be exhausted while
        // its last fetched entry is still unwritten.
        while (distribution1EntriesIterator.hasNext()
                || distribution2EntriesIterator.hasNext()
                || distribution1Entry != null
                || distribution2Entry != null) {
            // As we only keep one entry each from data set 1 and 2 we only need to get new ones if we don't already have one
            if(distribution1Entry == null && distribution1EntriesIterator.hasNext()) {
                distribution1Entry = distribution1EntriesIterator.next();
                assert(distribution1Entry != null);
            }
            if(distribution2Entry == null && distribution2EntriesIterator.hasNext()) {
                distribution2Entry = distribution2EntriesIterator.next();
                assert(distribution2Entry != null);
            }

            // Should not be possible, but just in case
            if(distribution1Entry == null && distribution2Entry == null) {
                throw new IllegalStateException();
            }

            // If the first stream does not have an item or if we have one from second stream and it is earlier in sorted order
            if(distribution2Entry != null && (distribution1Entry == null || distribution1Entry.getValue() >= distribution2Entry.getValue())) {
                // Make sure that the first stream does not also have this value
                if(distribution1Entry != null && distribution2Entry.getValue() >= distribution1Entry.getValue()) {
                    assert(distribution1Entry.getValue() == distribution2Entry.getValue());
                    // Add the Value And Frequencies from both streams
                    tempOutputStream.writeLong(distribution1Entry.getValue());
                    tempOutputStream.writeLong(distribution1Entry.getFrequency() + distribution2Entry.getFrequency());
                    // Have used up both values
                    distribution1Entry = null;
                    distribution2Entry = null;
                }
                else {
                    // Just add our value from the second stream
                    tempOutputStream.writeLong(distribution2Entry.getValue());
                    tempOutputStream.writeLong(distribution2Entry.getFrequency());
                    // We have used up 2's value
                    distribution2Entry = null;
                }
            }
            else {
                // Just write out the value we had from stream 1
                tempOutputStream.writeLong(distribution1Entry.getValue());
                tempOutputStream.writeLong(distribution1Entry.getFrequency());
                // Only used up our first stream's value, the second stream's value will be needed next time
                distribution1Entry = null;
            }
            // Whatever value we used, our merged count will have increased by one
            this.numberOfUniqueValues++;
        }
        tempOutputStream.close();

        dataFile = FileUtilities.createTempFile("values",".bin",true);
        output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile)));
        output.writeInt(43591549);
        output.writeLong(this.numberOfValues);
        output.writeLong(this.numberOfUniqueValues);
        output.writeLong(this.min);
        output.writeLong(this.max);

        // Copy the merged entries from the temporary file after the header

        DataInputStream copyInput = new DataInputStream(new BufferedInputStream(FileUtilities
                .newFileInputStreamWithRetry(temporaryFile)));
        // Exactly numberOfUniqueValues pairs were written to the temporary file, so this reads
        // them back without needing end-of-file detection.
        for (int i = 0; i < numberOfUniqueValues; i++) {
            output.writeLong(copyInput.readLong());
            output.writeLong(copyInput.readLong());
        }
        copyInput.close();
        output.close();
        // Cleared so that no open stream stays attached to a finished object.
        output = null;

        temporaryFile.delete();
        finished = true;

    }

    /**
     * Writes out a reference to the data file as xml. A call to
     * {@link #finishedAddingValues(jebl.util.ProgressListener)} must be made before this method.
     *
     * @return XML sufficient to recreate the data store.
     * @throws IllegalStateException If {@link #finishedAddingValues(jebl.util.ProgressListener)}
     * has not been called
     */
    public Element toXML() {
        if(!finished) {
            throw new IllegalStateException("finishedAddingValues has not been called yet");
        }
        Element root = new Element("XMLSerialisableRootElement");
        // Only the path is serialised. The data file has to outlive this object for the XML to be
        // readable again.
        root.setAttribute("xmlFileData", dataFile.getPath());
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Instances are immutable once finished, so reconstruction goes through the Element
        // constructor.
        throw new UnsupportedOperationException("Use the constructor instead");
    }

    /**
     * Adds the value to the distribution.
     * @param value The value to add.
     * @param frequency The number of times the value occurs.
     * @throws IOException If writing to disk failed.
     * @throws IllegalStateException If {@link #finishedAddingValues(jebl.util.ProgressListener)}
     * has been called.
     */
    public void addValue(long value, long frequency) throws IOException {
        if(finished) {
            throw new IllegalStateException("finishedAddingValues has been called");
        }
        // Negative values and values of 10000 or more cannot index the array and go to the
        // overflow file. The overflow counters record which side of the in-memory range each
        // occurrence lies on.
        if(value >= 0 && value < smallValueCounts.length) {
            smallValueCounts[(int)value] += frequency;
        }
        else {
            if(overflowFile == null) {
                overflowFile = FileUtilities.createTempFile("values", ".bin", true);
                output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(overflowFile)));
            }
            // The overflow file stores each occurrence separately, so a frequency of n writes n
            // copies. A frequency of 0 or less writes nothing but still reaches the min/max
            // update.
            for(int i = 0; i < frequency; i++) {
                output.writeLong(value);
                if(value < 0) {
                    negativeOverflowCount++;
                }
                else{
                    positiveOverflowCount++;
                }
            }
        }

        // While no values have been counted, min and max still hold their initial 0, so the first
        // value must overwrite them whatever it is.
        if(value < min || numberOfValues == 0) {
            min = value;
        }
        if(value > max || numberOfValues == 0) {
            max = value;
        }

        numberOfValues += frequency;
    }

    /**
     * After calling this method it is an error to call any methods that modify state.
     *
     * @param progressListener Used to track progress.
     * @throws IOException If writing to disk fails.
     * @throws IllegalStateException If this method has already been called.
     */
    public void finishedAddingValues(ProgressListener progressListener) throws IOException {
        if(finished) {
            throw new IllegalStateException("Have already finished adding values");
        }

        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);

        // Closing flushes the buffered overflow writes before the file is read back below.
        if(output != null) {
            output.close();
        }
        dataFile = FileUtilities.createTempFile("values",".bin",true);
        output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile)));
        output.writeInt(43591549);
        output.writeLong(this.numberOfValues);

        // One slot is needed per overflow occurrence, not per distinct value.
        long[] overflowValues = new long[(int)(negativeOverflowCount + positiveOverflowCount)];



        numberOfUniqueValues = 0;
        // Each non-zero array slot is one distinct value in the range 0 to 9999.
        for(long c : smallValueCounts) {
            if(c != 0) {
                numberOfUniqueValues++;
            }
        }
        if(overflowValues.length > 0){
            DataInputStream inputStream = new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(overflowFile)));
            for(int i = 0; i < overflowValues.length; i++) {
                overflowValues[i] = inputStream.readLong();
            }
            inputStream.close();
            overflowFile.delete();

            // After sorting, the first negativeOverflowCount entries are exactly the negative
            // values and the rest are the values of 10000 or more. The two loops below depend on
            // this split.
            Arrays.sort(overflowValues);
            numberOfUniqueValues += countDistinctValues(overflowValues);

            progress.beginNextSubtask();

            if(progress.isCanceled()) {
                throw new IOException("Cancelled");
            }
        }

        // The header can be completed only now, because the unique count depends on the sorted
        // overflow values.
        output.writeLong(numberOfUniqueValues);
        output.writeLong(min);
        output.writeLong(max);

        // Runs of equal sorted values are folded into one pair. The currentFrequency > 0 test
        // stops the initial placeholder 0 from being written before any value has been seen.
        long currentValue = 0;
        long currentFrequency = 0;
        //Write out the negative overflow values
        for(int i = 0; i < negativeOverflowCount; i++) {
            // Cancellation is checked only every 1024 entries to keep the overhead down.
            if(i % 1024 == 0 && progress.setProgress(i, positiveOverflowCount + negativeOverflowCount)) {
                throw new IOException("Cancelled");
            }

            long val = overflowValues[i];
            if(val != currentValue && currentFrequency > 0) {
                output.writeLong(currentValue);
                output.writeLong(currentFrequency);
                currentFrequency = 0;
            }
            currentValue = val;
            currentFrequency++;
        }
        if(currentFrequency > 0) {
            output.writeLong(currentValue);
            output.writeLong(currentFrequency);
        }

        // The write order is negatives, then 0 to 9999, then 10000 and above. This keeps the whole
        // file in ascending order, which the merge constructor depends on.
        for(int i = 0; i < smallValueCounts.length; i++) {
            if(smallValueCounts[i] != 0){
                output.writeLong(i);
                output.writeLong(smallValueCounts[i]);
            }
        }

        currentValue = 0;
        currentFrequency = 0;
        //Write out the positive overflow values
        for(int i = 0; i < positiveOverflowCount; i++) {
            if(i % 1024 == 0 && progress.setProgress(i + negativeOverflowCount, positiveOverflowCount + negativeOverflowCount)) {
                throw new IOException("Cancelled");
            }

            long val = overflowValues[(int)(i + negativeOverflowCount)];
            if(val != currentValue && currentFrequency > 0) {
                output.writeLong(currentValue);
                output.writeLong(currentFrequency);
                currentFrequency = 0;
            }
            currentValue = val;
            currentFrequency++;
        }
        if(currentFrequency > 0) {
            output.writeLong(currentValue);
            output.writeLong(currentFrequency);
        }
        
        output.close();
        // Releases the counting array. addValue is already blocked by the finished flag.
        smallValueCounts = null;
        finished = true;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    public long getNumberOfUniqueValues() {
        return numberOfUniqueValues;
    }

    public long getNumberOfValues() {
        return numberOfValues;
    }

    /**
     * Each call to iterator() opens a new stream on the data file, so several iterations can run
     * independently.
     */
    public Iterable<ValueAndFrequency> getValues() {
        if(!finished) {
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
     * Reads the pairs sequentially. The header count bounds hasNext(), so next() must not be
     * called past it.
     */
    private class EntryIterator implements Iterator<ValueAndFrequency> {

        DataInputStream input;

        private long numberOfEntries = 0;
        private long entriesRead = 0;

        /**
         * The header is read and checked again here because each iterator has its own stream
         * positioned at the start of the file.
         */
        private EntryIterator() {
            try {
                input = new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(dataFile)));
                int id = input.readInt();
                if(id != 43591549) {
                    throw new RuntimeException("Invalid id at start of file " + dataFile + " id=" + id);
                }
                input.readLong(); //Number of values
                numberOfEntries = input.readLong(); //Number of unique values
                input.readLong(); //min
                input.readLong(); //max
            } catch (IOException e) {
                // The checked IOException is wrapped because Iterator methods cannot throw it.
                throw new RuntimeException("Shouldn't fail reading from local disk after we've already checked reading from it", e);
            }
        }

        public boolean hasNext() {
            return entriesRead < numberOfEntries;
        }

        public ValueAndFrequency next() {
            try {
                long value = input.readLong();
                long frequency = input.readLong();
                entriesRead++;
                return new ValueAndFrequency(value, frequency);
            } catch (IOException e) {
                throw new RuntimeException("Shouldn't fail reading from local disk after we've already checked reading from it", e);
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Requires sorted input, since equal values must be adjacent. For example, {-5,-5,20000} gives
     * 2.
     */
    private long countDistinctValues(long[] sorted) {
        if(sorted.length == 0) {
            return 0;
        }
        long distinctValues = 1;
        for(int i = 1; i < sorted.length; i++) {
            if(sorted[i] != sorted[i - 1]) {
                distinctValues++;
            }
        }
        return distinctValues;
    }
}
