/*
 * Indexes the sequences of an equal-length alignment by column, so callers can find which
 * sequences have non-gap content (between their leading and trailing end gaps) at a given column.
 * Columns are grouped into buckets of 2^hashBits columns. Each bucket lists the indices of
 * sequences whose span touches it, and queries fetch the bucket and then test each candidate
 * exactly. Buckets are held either in memory, built by a two-pass count from an array or list, or
 * in a temporary file that Builder writes through EndGapsFileWriter and that is read back lazily
 * through FileData and a small direct-mapped cache. A copy can prepend a reference sequence at
 * index 0, which shifts every other index by one, and the file-backed form can be saved as an XML
 * element and reopened.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.FileAccessStatistics2;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.OutputStreamToRandomAccessFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jdom.Element;

/**
 * Class optimizes access to objects that overlap with a residueIndex.  It is specially
 * optimized for overlapping with a single residueIndex, to obtain the set of sequences that 'even partially'
 * occupies a given x-position.
 * 
 */
public class EndGapsManager {

    /**
     * In-memory buckets: buckets[h] holds the sequence indices whose non-gap span overlaps columns
     * h<<hashBits to ((h+1)<<hashBits)-1. It is unset when the manager is file-backed.
     */
    private int[][] buckets;
    private SequenceCharSequence[] sequences;
    private List<SequenceCharSequence> sequenceList;
    /**
     * Each bucket covers 1<<hashBits columns, and column x belongs to bucket x>>hashBits.
     */
    private final int hashBits;
    private final int numberOfSequences;
    /**
     * Non-null only for file-backed managers; getBucket, getSequence and getSequenceList test this
     * field to choose between the file and the in-memory storage.
     */
    private FileData fileData;
    private final int numberOfColumns;
    private final SequenceCharSequence referenceSequence;
    /**
     * Set to 1 when referenceSequence occupies index 0, otherwise 0; it is added to every stored
     * index before that index is returned.
     */
    private final int sequenceOffset;

    /**
     * Ceiling division of sequenceLength by the bucket width; e.g. length 1000 with 8 bits gives
     * (1000+255)/256 = 4 buckets.
     */
    private static int bucketCountFor(int sequenceLength, int hashBits) {
        int bucketSize = 1 << hashBits;
        return (sequenceLength + bucketSize - 1) / bucketSize;
    }

    /**
     * Writes the bucket file: a header of one 8-byte offset per bucket, then each bucket as a
     * 4-byte count followed by that many 4-byte sequence indices. Buckets must be written in
     * bucket order, and finished() is then called once to fill in the header.
     */
    private static class EndGapsFileWriter {
        private File file;
        private DataOutputStream out;
        private long[] bucketOffsets;
        private long offset = 0;
        private int bucketCount;

        /**
         * The header is reserved with zero longs because the offsets are known only after each
         * bucket is written. offset then points just past the header, where bucket 0 starts (32
         * bytes for 4 buckets).
         */
        private EndGapsFileWriter(int sequenceLength, int hashBits) throws IOException {
            file = FileUtilities.createTempFile("EndGapsManager", "", true);
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            bucketCount = bucketCountFor(sequenceLength, hashBits);
            for(int i = 0; i < bucketCount; i++) {
                out.writeLong(0);
            }
            bucketOffsets = new long[bucketCount];
            offset = 8*bucketCount;
            bucketOffsets[0] = offset;
        }

        /**
         * The sequential stream is closed first so its buffer is flushed. A newly opened
         * RandomAccessFile starts at position 0, so the offsets overwrite the placeholder header
         * in place.
         */
        public void finished() throws IOException {
            out.close();
            RandomAccessFile raf = FileUtilities.newRandomAccessFileWithRetry(file, "rw");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new OutputStreamToRandomAccessFile(raf)));
            for(int i = 0; i < bucketCount; i++) {
                out.writeLong(bucketOffsets[i]);
            }
            out.close();
            raf.close();
        }
        private int bucketsWritten = 0;

        /**
         * A null list is written as a zero count. offset advances 4 bytes for the count plus 4 per
         * entry, so with a 32-byte header and 3 entries in bucket 0, bucket 1 is recorded at 48.
         */
        public void writeBucket(IntList array) throws IOException {
            int n = array != null ? array.size() : 0;
            out.writeInt(n);
            if(array != null) {
                for(int j = 0; j < n; j++) {
                    out.writeInt(array.get(j));
                }
            }
            offset += 4 * (n + 1);
            bucketsWritten++;
            if(bucketsWritten < bucketOffsets.length) {
                // no need to write offset for beyond end of sequence
                bucketOffsets[bucketsWritten] = offset;
            }
        }
    }

    /**
     * Builds a file-backed manager without holding every bucket in memory. It keeps only a sliding
     * window of the buckets that a later sequence could still reach, and flushes to disk every
     * bucket before the current sequence's first bucket. Sequences are numbered in the order they
     * are added; call toEndGapsManager once, after the last addSequence.
     */
    public static class Builder {
        private final int hashBits;
        private final int hashSize;
        private int sequenceCount;
        /**
         * Bucket index held at buckets[0]; slot k of the window holds bucket firstBucketIndex + k.
         */
        private int firstBucketIndex = 0;
        private int bucketCapacity = 100;
        /**
         * Next bucket to be written to the file; every bucket below it is already on disk.
         */
        private int currentBucketIndex;
        private IntList.Array[] buckets = new IntList.Array[bucketCapacity];
        EndGapsFileWriter fileWriter;
        private int sequenceLength;
        private int bucketTotal;
        private int lastLeadingGaps = 0;

        public Builder() {
            // Default width of 256 columns per bucket.
            this(8);
        }

        Builder(int hashBits) {
            this.hashBits = hashBits;
            hashSize = 1 << hashBits;
        }

        /**
         * Add a sequence to the EndGapsManager.
         *
         * <p></p>
         * IMPORTANT: sequences must be added in order of increasing leading gaps length.
         *
         * @param sequenceCharSequence  the sequence
         * @throws IOException
         */
        public void addSequence(SequenceCharSequence sequenceCharSequence) throws IOException {
            // The first sequence fixes the alignment length and creates the writer; every later
            // sequence must match that length.
            if(sequenceCount == 0) {
                sequenceLength = sequenceCharSequence.length();
                fileWriter = new EndGapsFileWriter(sequenceLength, hashBits);
                bucketTotal = bucketCountFor(sequenceLength, hashBits);
            }else {
                if(sequenceCharSequence.length() != sequenceLength) {
                    throw new IllegalArgumentException("sequence lengths not equal. Got " + sequenceCharSequence.length() + " and " + sequenceLength);
                }
            }
            int leadingGaps = sequenceCharSequence.getLeadingGapsLength();
            // Equal leading gaps are allowed. This ordering is what lets buckets be flushed early,
            // because a later sequence can never start in a bucket before this one's first bucket.
            if(leadingGaps < lastLeadingGaps) {
                throw new IllegalArgumentException("Sequences must be provided in order of increasing leading gaps");
            }
            lastLeadingGaps = leadingGaps;
            int lastNonGapIndex = sequenceCharSequence.getTrailingGapsStartIndex() - 1;
            // An all-gap sequence goes into no bucket but still takes an index, since
            // sequenceCount is incremented below.
            if(leadingGaps > lastNonGapIndex) {
                // sequence is empty - add nothing.
            }else {
                // E.g. with hashSize 256, leading gaps 300 and trailing gaps starting at 700,
                // lastNonGapIndex is 699 and the sequence is added to buckets 1 and 2.
                int firstBucketContainingSequence = leadingGaps / hashSize;
                int lastBucketContainingSequence = lastNonGapIndex / hashSize;
                // Flushes every bucket before the first one this sequence touches, which frees
                // window slots that ensureCapacity can reuse.
                writeBucketsUpTo(firstBucketContainingSequence);
                ensureCapacity(lastBucketContainingSequence + 1);
                for(int i = firstBucketContainingSequence; i <= lastBucketContainingSequence; i++) {
                    int index = i - firstBucketIndex;
                    if(buckets[index] == null) {
                        buckets[index] = new IntList.Array(10);
                    }
                    buckets[index].add(sequenceCount);
                }
            }
            sequenceCount++;
        }

        /**
         * Flushes all remaining buckets, including empty ones after the last sequence, so the file
         * holds exactly bucketTotal buckets before its header is written.
         */
        public EndGapsManager toEndGapsManager(SequenceListOnDisk<? extends SequenceDocument> documents) throws IOException {
            writeBucketsUpTo(bucketTotal);
            fileWriter.finished();
            return new EndGapsManager(fileWriter.file, sequenceCount, hashBits, sequenceLength, documents);
        }

        /**
         * currentBucketIndex advances only after each write, so no bucket is written twice.
         */
        private void writeBucketsUpTo(int bucketIndex) throws IOException {
            while(currentBucketIndex < bucketIndex) {
                writeNextBucket();
                currentBucketIndex++;
            }
        }

        /**
         * Slots beyond the window were never filled, so a bucket that falls there is written
         * empty.
         */
        private void writeNextBucket() throws IOException {
            int arrayIndex = currentBucketIndex - firstBucketIndex;
            if(arrayIndex >= bucketCapacity) {
                fileWriter.writeBucket(null);
            }else {
                IntList.Array bucket = buckets[arrayIndex];
                fileWriter.writeBucket(bucket);
                buckets[arrayIndex] = null; // release the memory for the array immediately - no longer needed
            }
        }


        /**
         * Ensures that buckets[lastBucketIndex - 1 - firstBucketIndex] is a valid array location.
         *
         * @param lastBucketIndex   one past the bucket you need access to.
         */
        private void ensureCapacity(int lastBucketIndex) {
            // lastBucketIndex is exclusive, so the window [firstBucketIndex, firstBucketIndex +
            // bucketCapacity) is already enough when lastBucketIndex does not exceed its end.
            if(firstBucketIndex + bucketCapacity >= lastBucketIndex) {
                return; // valid array index
            }
            // remainingBucketCount is the number of unwritten buckets up to the needed one;
            // emptySpace is the number of already-written slots at the front of the window.
            int remainingBucketCount = lastBucketIndex - currentBucketIndex;
            int maxEmptySpace = bucketCapacity / 4;
            int emptySpace = currentBucketIndex - firstBucketIndex;
            // Example with capacity 100, firstBucketIndex 0 and bucket 109 needed (lastBucketIndex
            // 110). At currentBucketIndex 30, the 80 remaining buckets fit and 30 free slots are
            // at least 25, so the window shifts to start at 30. At currentBucketIndex 20 only 20
            // slots are free, so capacity grows to 150, starting at 20. Either way the window then
            // reaches lastBucketIndex.
            if(remainingBucketCount > bucketCapacity || emptySpace < maxEmptySpace) {
                // we have a bucket beyond the end of the array but not enough blank space at the start of the array,
                //  so we need to extend the capacity.
                int newCapacity = Math.max(bucketCapacity * 3 / 2, remainingBucketCount);
                buckets = resizeBuckets(buckets, newCapacity);
                bucketCapacity = newCapacity;
                firstBucketIndex = currentBucketIndex;
            }else {
                // we have enough empty space at the start of the array to put the array at the start
                shiftBuckets(buckets);
                firstBucketIndex = currentBucketIndex;
            }
        }

        /**
         * Copies the unwritten part of the window to the start of a new array. Nothing is copied
         * when currentBucketIndex has already passed the end of the window.
         */
        private IntList.Array[] resizeBuckets(IntList.Array[] bucketArray, int newCapacity) {
            IntList.Array[] newBuckets = new IntList.Array[newCapacity];
            int usedCapacity = currentBucketIndex - firstBucketIndex;
            int remainingBucketCount = bucketCapacity - usedCapacity;
            if(remainingBucketCount > 0) {
                System.arraycopy(bucketArray, usedCapacity, newBuckets, 0, remainingBucketCount);
                Arrays.fill(newBuckets, remainingBucketCount, newCapacity, null);
            }
            return newBuckets;
        }

        /**
         * Moves the unwritten slots to the front in place and clears the rest, so flushed or moved
         * entries are not seen twice.
         */
        private void shiftBuckets(IntList.Array[] bucketArray) {
            int to = currentBucketIndex - firstBucketIndex;
            int remainingBucketCount = bucketCapacity - (currentBucketIndex - firstBucketIndex);
            if(remainingBucketCount <= 0) {
                Arrays.fill(bucketArray, null);
            }else {
                System.arraycopy(bucketArray, to, bucketArray, 0, remainingBucketCount);
                Arrays.fill(bucketArray, remainingBucketCount, bucketCapacity, null);
            }
        }
    }

    /**
     * Constructs a new copy of {@code copy} but with {@link #getSequence(int)} and {@link #getSequences()} always including a reference sequence as the sequence at position 0, in addition to the sequences returned by {@code copy}.
     *
     * @param copy              An EndGapsManager you wish to create a new manager from adding a reference sequence to.
     * @param referenceSequence The sequence to include every time {@link #getSequences()} is called.  The size of this sequence must be equal to the size of a sequence in the alignment.
     */
    public EndGapsManager(EndGapsManager copy, SequenceCharSequence referenceSequence) {
        // Shares bucket storage, sequences and the FileData, with its open streams and lock, with
        // copy. The cache field is not copied, so this instance starts with an empty cache.
        this.buckets = copy.buckets;
        this.sequences = copy.sequences;
        this.sequenceList = copy.sequenceList;
        this.hashBits = copy.hashBits;
        this.numberOfSequences = copy.numberOfSequences;
        this.fileData = copy.fileData;
        this.numberOfColumns = copy.numberOfColumns;
        if (referenceSequence != null && referenceSequence.length() != numberOfColumns) {
            throw new IllegalArgumentException("reference sequence length=" + referenceSequence.length() + " but expected " + numberOfColumns);
        }
        this.referenceSequence = referenceSequence;
        this.sequenceOffset = referenceSequence != null ? 1 : 0;
    }

    /**
     * One bucket read from the file, tagged with its bucket hash so that a cache slot can tell
     * which bucket it holds.
     */
    private static class FileDataCache {
        final int hash;
        final int[] values;

        public FileDataCache(FileData fileData, int hash) {
            this.hash = hash;
            try {
                // Locks the shared FileData so reads from different threads do not interleave on
                // its index and data streams.
                synchronized (fileData) {
                    long indexPosition = hash * 8;
                    // indexPosition records where the index stream currently sits. When the wanted
                    // offset is already there, as happens when buckets are read in ascending
                    // order, the seek and the new stream are skipped.
                    if (indexPosition != fileData.indexPosition) {
                        fileData.indexPosition = -1;
                        if (fileData.indexFile == null) {
                            fileData.indexFile = FileUtilities.newRandomAccessFileWithRetry(fileData.file, "r");
                        }
                        FileAccessStatistics2.recordRandomAccessFileSeek("EndGapsManager.indexRandomAccessFile");
                        fileData.indexFile.seek(indexPosition);
                        fileData.indexStream = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(fileData.indexFile)));
                    }

                    // Marked unknown during the read so that, if the read throws, the next call
                    // seeks again instead of trusting a half-read stream.
                    fileData.indexPosition = -1;
                    long dataPosition = fileData.indexStream.readLong();
                    fileData.indexPosition = indexPosition + 8;

                    // now that we know where to read from, lets read the bucket.
                    if (dataPosition != fileData.dataPosition) {
                        // The same reuse test and failure marking apply to the data stream, which
                        // is positioned at the bucket's start offset taken from the header.
                        fileData.dataPosition = -1;
                        if (fileData.dataFile == null) {
                            fileData.dataFile = FileUtilities.newRandomAccessFileWithRetry(fileData.file, "r");
                        }
                        FileAccessStatistics2.recordRandomAccessFileSeek("EndGapsManager.dataRandomAccessFile");
                        fileData.dataFile.seek(dataPosition);
                        fileData.dataStream = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(fileData.dataFile)));
                    }


                    fileData.dataPosition = -1;
                    int n = fileData.dataStream.readInt();
                    values = new int[n];
                    for (int i = 0; i < n; i++) {
                        values[i] = fileData.dataStream.readInt();
                    }
                    // The byte count is the 8-byte header offset plus the 4-byte count plus 4
                    // bytes per index.
                    FileAccessStatistics2.recordFileRead("EndGapsManager.data", n * 4 + 12);
                    // After the read, the data stream sits just past this bucket, which is where
                    // the next bucket's data starts.
                    fileData.dataPosition = dataPosition + 4 + 4 * n;
                }

            } catch (IOException e) {
                // Wraps the IOException unchecked, so bucket lookups need not declare it.
                throw new RuntimeIOException(e, fileData.file, "");
            }
        }
    }

    private static class RuntimeIOException extends RuntimeException {
        RuntimeIOException(IOException e, File file, String extra) {
            super("Failure reading data from disk in file: '" + file.getPath() + "' " + extra + " size=" + file.length(), e);
        }
    }

    /**
     * Direct-mapped cache of file buckets, with the slot chosen by hash modulo 1000; a newly read
     * bucket overwrites whichever bucket shared its slot.
     */
    private FileDataCache[] cache = new FileDataCache[1000];

    /**
     * File access state for a file-backed manager. Separate RandomAccessFiles for the header and
     * the bucket data let alternating offset and data reads each continue sequentially in their
     * own buffered stream.
     */
    private class FileData {
        File file;
        RandomAccessFile indexFile;
        DataInputStream indexStream;
        long indexPosition = -1;
        RandomAccessFile dataFile;
        DataInputStream dataStream;
        long dataPosition = -1;
        SequenceListOnDisk<? extends SequenceDocument> documents;
        /**
         * List view of the documents' char sequences, sized by the manager's numberOfSequences,
         * which the constructors check against documents.size().
         */
        List<SequenceCharSequence> sequences = new AbstractList<SequenceCharSequence>() {
            @Override
            public SequenceCharSequence get(int index) {
                return documents.get(index).getCharSequence();
            }

            @Override
            public int size() {
                return numberOfSequences;
            }
        };


        private FileData(File file, SequenceListOnDisk<? extends SequenceDocument> documents) {
            this.file = file;
            this.documents = documents;
        }

        /**
         * Resetting both positions to -1 forces the next bucket read to reopen and seek.
         */
        public void closeDataFiles() {
            synchronized (this) {
                indexPosition = -1;
                if (indexStream != null) {
                    GeneralUtilities.attemptClose(indexStream);
                    indexStream = null;
                }
                if (indexFile != null) {
                    GeneralUtilities.attemptClose(indexFile);
                    indexFile = null;
                }
                dataPosition = -1;
                if (dataStream != null) {
                    GeneralUtilities.attemptClose(dataStream);
                    dataStream = null;
                }
                if (dataFile != null) {
                    GeneralUtilities.attemptClose(dataFile);
                    dataFile = null;
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            closeDataFiles();
            super.finalize();
        }
    }


    /**
     * Used by Builder; the file must already hold the header and buckets for numberOfColumns
     * columns at this hashBits.
     */
    EndGapsManager(File file, int numberOfSequences, int hashBits, int numberOfColumns, SequenceListOnDisk<? extends SequenceDocument> documents) throws IOException {
        this.fileData = new FileData(file, documents);
        this.numberOfColumns = numberOfColumns;
        this.hashBits = hashBits;
        this.numberOfSequences = numberOfSequences;
        this.referenceSequence = null;
        this.sequenceOffset = 0;
        if(numberOfSequences != documents.size()) {
            throw new IllegalArgumentException("numberOfSequences don't match " + numberOfSequences + " / " + documents.size());
        }
    }


    /**
     * Reopens a manager saved by toXmlExcludingSequences, reading the file path and the three
     * integer attributes it writes. The documents supply the sequences by index; only their count
     * is checked.
     */
    public EndGapsManager(Element element, SequenceListOnDisk<SequenceDocument> documents) {
        String xmlFileData = element.getAttributeValue("xmlFileData");
        if (xmlFileData == null) {
            throw new IllegalArgumentException("Can't find attribute xmlFileData");
        }
        fileData = new FileData(new File(xmlFileData), documents);
        numberOfColumns = getIntAttribute(element, "numberOfColumnsInAlignment");
        hashBits = getIntAttribute(element, "hashBitSize");
        numberOfSequences = getIntAttribute(element, "numberOfSequences");
        referenceSequence = null;
        sequenceOffset = 0;
        if(numberOfSequences != documents.size()) {
            throw new IllegalArgumentException("numberOfSequences don't match " + numberOfSequences + " / " + documents.size());
        }
    }

    /**
     * A missing attribute throws IllegalArgumentException; a non-numeric value throws
     * NumberFormatException from parseInt.
     */
    private static int getIntAttribute(Element element, String attributeName) {
        String attributeAsString = element.getAttributeValue(attributeName);
        if(attributeAsString == null) {
            throw new IllegalArgumentException("Can't find attribute " + attributeName);
        }
        return Integer.parseInt(attributeAsString);
    }

    /**
     * Create an Element that contains all the information necessary to recreate the EndGapsManager... apart from
     * the sequences themselves!
     *
     * @param localName the local name to use for the element.
     * @return  the Element
     * @throws XMLSerializationException
     */
    public Element toXmlExcludingSequences(String localName) throws XMLSerializationException {
        // The saved attributes record no reference sequence, so a manager with one cannot be
        // written this way.
        if(referenceSequence != null) {
            throw new UnsupportedOperationException("toXmlExcludingSequences is not supported when referenceSequence!=null");
        }
        Element element = new Element(localName);
        File file;
        if(fileData != null) {
            file = fileData.file;
        }else {
            // we don't have a file - make one.
            // this may be the first time we have serialized this endGapsManager.
            try {
                // Passing numberOfColumns gives ceil(numberOfColumns / 2^hashBits) header entries,
                // which equals buckets.length (getHash(numberOfColumns - 1) + 1), so each
                // in-memory bucket gets an offset. This path does not set fileData, so each call
                // writes a new temporary file.
                EndGapsFileWriter fileWriter = new EndGapsFileWriter(numberOfColumns, hashBits);
                int[][] inMemoryBuckets = buckets;
                for (int[] inMemoryBucket : inMemoryBuckets) {
                    fileWriter.writeBucket(IntList.forValues(inMemoryBucket));
                }
                fileWriter.finished();
                file = fileWriter.file;
            }catch(IOException e) {
                throw new XMLSerializationException(e);
            }
        }
        element.setAttribute("xmlFileData", file.toString());
        element.setAttribute("numberOfSequences", "" + numberOfSequences);
        element.setAttribute("numberOfColumnsInAlignment", "" + numberOfColumns);
        element.setAttribute("hashBitSize", "" + hashBits);
        return element;
    }

    /**
     * length only sets the bucket width; numberOfColumns is taken from the first sequence.
     */
    public EndGapsManager(SequenceCharSequence[] sequences, int length) {
        this(sequences, length, sequences.length);
    }

    public EndGapsManager(SequenceCharSequence[] sequences, int length, final int numberOfSequences) {
        this(sequences, null, length, numberOfSequences);
    }

    public EndGapsManager(List<SequenceCharSequence> sequenceList, int length, final int numberOfSequences) {
        this(null, sequenceList, length, numberOfSequences);
    }

    private EndGapsManager(SequenceCharSequence[] sequences, List<SequenceCharSequence> sequenceList, int length, final int numberOfSequences) {

        this.fileData = null;
        this.sequences = sequences;
        this.sequenceList = sequenceList;
        this.numberOfSequences = numberOfSequences;
        // Rounds log2(length) up so that 1 << hashBits is at least length; e.g. 300 gives 8, then
        // 9, a width of 512. The bits < 0 guard covers length 0, whose log is negative infinity.
        int bits = (int) (Math.log(length) / Math.log(2));
        if (bits < 0) bits = 0;
        if ((1 << bits) < length) {
            bits++;
        }
        hashBits = bits;

        // Requires at least one sequence, and every sequence must share this length.
        this.numberOfColumns = (sequences != null ? sequences[0] : sequenceList.get(0)).length();
        int maxHash = getHash(numberOfColumns - 1);

        // Two-pass counting sizes each bucket exactly before filling it, so no array ever has to
        // grow.
        int[] count = new int[maxHash + 1];

        // First pass: count the number of elements in each hash
        for (int i = 0; i < numberOfSequences; i++) {
            SequenceCharSequence sd = sequences != null ? sequences[i] : sequenceList.get(i);
            if (sd.length() != numberOfColumns) {
                throw new IllegalArgumentException("All sequences must have equal length, but sequence[0].length()=" + numberOfColumns + " and sequence[" + i + "].length()=" + sd.length());
            }
            // The sequence spans the buckets from the one holding its first non-gap column to the
            // one holding its last; when from exceeds to, nothing is counted.
            int from = getHash(sd.getLeadingGapsLength());
            int to = getHash(sd.getTrailingGapsStartIndex() - 1);
            for (int j = from; j <= to; j++) {
                count[j]++;
            }
        }
        // Create arrays to hold the hashes
        buckets = new int[maxHash + 1][];
        for (int i = 0; i <= maxHash; i++) {
            buckets[i] = new int[count[i]];
            // The counts are reset so they serve as fill positions in the second pass.
            count[i] = 0;
        }

        // Second pass: insert this sequence in every bin between left and right
        for (int i = 0; i < numberOfSequences; i++) {
            SequenceCharSequence sd = sequences != null ? sequences[i] : sequenceList.get(i);
            int from = getHash(sd.getLeadingGapsLength());
            int to = getHash(sd.getTrailingGapsStartIndex() - 1);
            for (int j = from; j <= to; j++) {
                int index = count[j];
                count[j]++;
                // Indices are added in increasing order of i, so each bucket ends up sorted in
                // ascending order.
                buckets[j][index] = i;
            }
        }
        this.referenceSequence = null;
        this.sequenceOffset = 0;
    }

    public EndGapsManager(SequenceAlignmentDocument alignment, int length) {
        this(getSequenceCharSequences(alignment), length);
    }

    private static SequenceCharSequence[] getSequenceCharSequences(SequenceAlignmentDocument alignment) {
        SequenceCharSequence[] ret = new SequenceCharSequence[alignment.getNumberOfSequences()];
        int i = 0;
        for (SequenceDocument sd : alignment.getSequences()) {
            ret[i++] = sd.getCharSequence();
        }
        return ret;
    }

    /**
     * Exact test: the sequence covers the column when residueIndex lies in [leadingGaps,
     * trailingGapsStart). seq is an external index, with the reference sequence at 0 when present.
     */
    private boolean isSequenceCovering(final int seq, final int residueIndex) {
        SequenceCharSequence s = getSequence(seq);
        return residueIndex >= s.getLeadingGapsLength() && residueIndex < s.getTrailingGapsStartIndex();
    }

    /**
     * Counts the matches first and then fills them in, to return an exactly sized array. Bucket
     * entries are only candidates, so each is shifted by sequenceOffset and tested exactly. The
     * reference sequence is in no bucket, so it is tested on its own and placed first.
     */
    @SuppressWarnings({"SuspiciousNameCombination"})
    public int[] getSequencesCoveringArray(int residueIndex) {
        int[] bucket = getBucket(residueIndex);
        boolean isReferenceSequenceCovering = referenceSequence != null && isSequenceCovering(0, residueIndex);
        int coveringCount = isReferenceSequenceCovering ? 1 : 0;
        for (int seq : bucket) {
            if (isSequenceCovering(seq + sequenceOffset, residueIndex)) {
                coveringCount++;
            }
        }

        int[] results = new int[coveringCount];
        int resultCount = 0;

        if (isReferenceSequenceCovering) {
            results[resultCount++] = 0;
        }
        for (int seq : bucket) {
            if (isSequenceCovering(seq + sequenceOffset, residueIndex)) {
                results[resultCount++] = seq + sequenceOffset;
            }
        }
        return results;
    }

    /**
     * Returns every candidate in the residue's bucket without the exact test. With no reference
     * sequence this is the bucket array itself, shared with the cache or the in-memory buckets, so
     * callers must not modify it; otherwise 0 is prepended and each index is shifted by 1.
     */
    public int[] getPotentialSequencesCoveringArray(int residueIndex) {
        int[] potentialSequences = getBucket(residueIndex);
        if (referenceSequence == null) {
            return potentialSequences;
        }
        int[] resultsIncludingReferenceSequence = new int[1 + potentialSequences.length];
        resultsIncludingReferenceSequence[0] = 0;
        for (int i = 0; i < potentialSequences.length; i++) {
            resultsIncludingReferenceSequence[i + 1] = potentialSequences[i] + 1;
        }
        return resultsIncludingReferenceSequence;
    }

    /**
     * File-backed lookups check the cache slot under this manager's lock but read the file outside
     * that lock, so two threads may read the same bucket and the later store wins.
     */
    private int[] getBucket(int residueIndex) {
        int residueHash = getHash(residueIndex);
        if (fileData != null) {
            int index = residueHash % cache.length;
            synchronized (this) {
                FileDataCache fileDataCache = cache[index];
                if (fileDataCache != null && fileDataCache.hash == residueHash) {
                    return fileDataCache.values;
                }
            }
            FileDataCache fileDataCache = new FileDataCache(fileData, residueHash);
            synchronized (this) {
                cache[index] = fileDataCache;
            }
            return fileDataCache.values;
        } else {
            if (residueHash >= buckets.length) {
                throw new IndexOutOfBoundsException("hash=" + residueHash + " size=" + buckets.length
                        + " residueIndex=" + residueIndex
                        + " #columns=" + numberOfColumns
                        + " hashBitSize=" + hashBits);
            }
            return buckets[residueHash];
        }
    }

    /**
     * returns the first residue index in the same hash bucket as {@code residueIndex}.
     *
     * @param residueIndex residue index in the alignment
     * @return the first residue index to include when doing a loop to compare to the PotentialSequencesCovering(residueIndex)
     */
    public int getSamePotentialSequencesLowerBound(int residueIndex) {
        // E.g. hashBits 8 and residueIndex 300 give hash 1 and a lower bound of 256.
        return getHash(residueIndex) << hashBits;
    }

    /**
     * returns the last residue index exclusive to include when comparing to another residue index.
     *
     * @param residueIndex residue index in the alignment
     * @return the last residue index to include when doing a loop to compare to the PotentialSequencesCovering(residueIndex)
     */
    public int getSamePotentialSequencesUpperBoundExclusive(int residueIndex) {
        // Continuing the example, 256 + 256 = 512, clipped to the alignment length taken from
        // sequence 0.
        int ret = getSamePotentialSequencesLowerBound(residueIndex) + getHashSize();
        if (ret > getSequence(0).length()) return getSequence(0).length();
        return ret;
    }

    /**
     * returns the number of residues covered by a hash bucket.
     *
     * @return returns the number of residues covered by a hash bucket.
     */
    public int getHashSize() {
        return 1 << hashBits;
    }

    /**
     * Get an Iterable over the sequences covering {@code residueIndex}
     *
     * @param residueIndex    index to look at
     * @return iterable the the involved sequences
     */
    public Iterable<Integer> getSequencesCoveringIterable(final int residueIndex) {
        return new Iterable<Integer>() {
            public Iterator<Integer> iterator() {
                return getSequencesCoveringIterator(residueIndex);
            }
        };
    }

    /**
     * Get an Iterator over the sequences covering {@code residueIndex}
     *
     * @param residueIndex    index to look at
     * @return iterator over the the involved sequences
     */
    public Iterator<Integer> getSequencesCoveringIterator(final int residueIndex) {
        final int[] potentialSequences = getPotentialSequencesCoveringArray(residueIndex);
        return new Iterator<Integer>() {
            // Starts at -1 and advances once at construction, so it rests on the next covering
            // candidate, or at the array end when none is left.
            int potentialSequenceIndex = -1;
            {
                advance();
            }
            public boolean hasNext() {
                return potentialSequenceIndex < potentialSequences.length;
            }

            // Candidate indices are already shifted to external numbering, so isSequenceCovering
            // takes them directly.
            private void advance() {
                potentialSequenceIndex++;
                while (potentialSequenceIndex < potentialSequences.length) {
                    if (isSequenceCovering(potentialSequences[potentialSequenceIndex], residueIndex)) {
                        return;
                    }
                    potentialSequenceIndex++;
                }
            }

            public Integer next() {
                if (potentialSequenceIndex >= potentialSequences.length) throw new NoSuchElementException();
                int next = potentialSequences[potentialSequenceIndex];
                advance();
                return next;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Arithmetic shift, i.e. x divided by 2^hashBits and rounded down.
     */
    private int getHash(int x) {
        return x >> hashBits;
    }


    /**
     * Includes the reference sequence when one is present.
     */
    public int getSequenceCount() {
        return numberOfSequences + sequenceOffset;
    }

    public SequenceCharSequence getSequence(int index) {
        if (index < 0 || index >= getSequenceCount()) {
            throw new IndexOutOfBoundsException("index=" + index + " but expected in range 0->" + getSequenceCount());
        }
        // External index 0 is the reference sequence; every other index shifts down by one to
        // reach the stored sequences.
        if (referenceSequence != null) {
            if (index == 0) {
                return referenceSequence;
            }
            index--;
        }
        if (fileData != null) {
            return fileData.documents.get(index).getCharSequence();
        } else {
            return sequences != null ? sequences[index] : sequenceList.get(index);
        }
    }

    /**
     * This method is thread safe (if the underlying list is).
     *
     * @return a list of the SequenceCharSequence by index. These should be treated as immutable objects.
     */
    public List<SequenceCharSequence> getSequences() {
        // Without a reference sequence, returns the stored list directly (an Arrays.asList view
        // for arrays); otherwise returns a live view that goes through getSequence.
        if (referenceSequence == null) {
            return getSequenceList();
        }
        return new AbstractList<SequenceCharSequence>() {
            @Override
            public SequenceCharSequence get(int index) {
                return getSequence(index);
            }

            @Override
            public int size() {
                return getSequenceCount();
            }
        };
    }

    /**
     * This method is thread safe (if the underlying list is).
     *
     * @return a list of the SequenceCharSequence by index. These should be treated as immutable objects.
     */
    private List<SequenceCharSequence> getSequenceList() {
        if (fileData != null) {
            return fileData.sequences;
        } else {
            return sequences != null ? Arrays.asList(sequences) : sequenceList;
        }
    }


}
