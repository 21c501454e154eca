package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Reveals the layout used to store an alignment
 *
 */
public final class AlignmentLayout {

    /**
     * Total rows in the layout; it also fixes, through bytesPerIndex, the byte width of each row
     * index stored in rowNumbersFile.
     */
    private final int numberOfRows;
    /**
     * Rows numbered below this count are the rows that only link paired reads; see
     * isLinkPairedReadsInRow.
     */
    private final int numberOfRowsWithLinkedPairs;
    /**
     * Alignment width; column queries clamp columns into [0, this) and divide by the builder's
     * block size to choose a cache block.
     */
    private final int numberOfColumnsInAlignment;
    /**
     * Valid sequence numbers are [0, this); it also sets the expected length of rowNumbersFile.
     */
    private final int numberOfSequences;

    /**
     * Width in bytes (1, 2 or 4) of each entry in rowNumbersFile; it is recomputed from
     * numberOfRows rather than stored in the XML.
     */
    private final int rowNumberBytes;
    /**
     * One fixed-width row index per sequence in sequence-number order, so sequence n's entry
     * starts at byte n*rowNumberBytes.
     */
    private final File rowNumbersFile;
    /**
     * Holds numberOfRows+1 header ints that give each row's start, in ints, within the data block
     * that follows them.
     */
    private final File sequencesInRowFile;


    /**
     * Records only the counts and the two file paths, not the file contents, so the constructor
     * below can rebuild the layout only while those paths still point at the files. rowNumberBytes
     * is left out because it is recomputed.
     */
    public Element toXML(String elementName) {
        Element element = new Element(elementName);
        element.setAttribute("numberOfRows", ""+numberOfRows);
        element.setAttribute("numberOfRowsWithLinkedPairs", ""+numberOfRowsWithLinkedPairs);
        element.setAttribute("numberOfSequences", ""+numberOfSequences);
        element.setAttribute("numberOfColumnsInAlignment", ""+numberOfColumnsInAlignment);
        element.addContent(new Element("rowNumbersBySequenceFile").setAttribute("xmlFileData", rowNumbersFile.toString()));
        element.addContent(new Element("sequencesInRow").setAttribute("xmlFileData", sequencesInRowFile.toString()));
        return element;
    }

    /**
     * Rebuilds a layout from toXML output. Integer.parseInt throws NumberFormatException if an
     * attribute is absent or not a number.
     */
    public AlignmentLayout(Element element) throws XMLSerializationException {
        numberOfRows = Integer.parseInt(element.getAttributeValue("numberOfRows"));
        numberOfRowsWithLinkedPairs = Integer.parseInt(element.getAttributeValue("numberOfRowsWithLinkedPairs"));
        numberOfSequences = Integer.parseInt(element.getAttributeValue("numberOfSequences"));
        numberOfColumnsInAlignment = Integer.parseInt(element.getAttributeValue("numberOfColumnsInAlignment"));

        // This must run before the length check below, which depends on it.
        rowNumberBytes = bytesPerIndex(numberOfRows);

        rowNumbersFile = new File(element.getChild("rowNumbersBySequenceFile").getAttributeValue("xmlFileData"));
        // Example: 1000 sequences in 300 rows use 2-byte entries, so the file must be exactly 2000
        // bytes. File.length gives 0 for a missing file, so a missing file fails here unless there
        // are no sequences.
        long length = rowNumbersFile.length();
        long expectedLength = (long)numberOfSequences*(long)rowNumberBytes;
        if(length != expectedLength) {
            throw new XMLSerializationException("expected file size of "+expectedLength+" but got "+length+" for "+rowNumbersFile);
        }
        // The sequences-in-row file gets no size check, so any problem with it appears only when
        // it is read.
        sequencesInRowFile = new File(element.getChild("sequencesInRow").getAttributeValue("xmlFileData"));
    }

    public int getNumberOfColumnsInAlignment() {
        return numberOfColumnsInAlignment;
    }

    /**
     * Builds the layout by running the builder and having it write both files. An IOException from
     * the builder is rethrown as a DocumentOperationException that keeps the message and the
     * cause.
     */
    AlignmentLayout(AlignmentLayoutBuilder.SingleLayoutBuilder builder, int alignedLength, ProgressListener progressListener, int progressPart, int progressTotal) throws DocumentOperationException {
        try {
            numberOfColumnsInAlignment = alignedLength;
            numberOfSequences = builder.getNumberOfSequences();
            // Splits the progress with weights 8:1:1, so the first listener covers 80% and the
            // other two cover 10% each.
            List<ProgressListener> progressListeners = com.nordedex.utilities.Utils.createSplitProgress(progressListener, new double[]{8, 1, 1});
            ProgressListener combinedBookendProgressListener = progressListeners.get(0);

            // The 80% share is cut into three subtasks, one for each beginSubtask call below,
            // labelled as consecutive parts starting at progressPart.
            CompositeProgressListener composite = new CompositeProgressListener(combinedBookendProgressListener, 3);
            composite.beginSubtask("Generating layout information. Part "+progressPart+" of "+progressTotal);
            // process must come first, because the row counts read next are valid only after it;
            // the two 10% listeners are handed to it directly.
            builder.process(composite, progressListeners.get(1), progressListeners.get(2));
            numberOfRows = builder.getNumberOfRows();
            numberOfRowsWithLinkedPairs = builder.getNumberOfRowsWithLinkedPairs();

            // This depends on the final row count, so it has to follow getNumberOfRows.
            rowNumberBytes = bytesPerIndex(numberOfRows);

            composite.beginSubtask("Generating layout information. Part "+(progressPart+1)+" of "+progressTotal);
            rowNumbersFile = builder.createRowsBySequenceFile(composite);
            composite.beginSubtask("Generating layout information. Part "+(progressPart+2)+" of "+progressTotal);
            sequencesInRowFile = builder.createSequencesInRowFile(composite);
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }


    /**
     * Example: 255 rows give 1 byte, 256 and 65535 give 2, and 65536 gives 4. Row indices reach at
     * most numberOfRows-1, so each width holds the largest index.
     */
    static int bytesPerIndex(int numberOfRows) {
        if(numberOfRows >= 1<<16) {
            return 4;
        }
        else if(numberOfRows >= 256) {
            return 2;
        }
        return 1;
    }

    public int getNumberOfSequences() {
        return numberOfSequences;
    }

    public int getNumberOfRows() {
        return numberOfRows;
    }

    /**
     * Some rows in the alignment may exist solely to link reads that are pairs of one another.
     * These rows will be indicated by this method returning true.
     */
    public boolean isLinkPairedReadsInRow(int row) {
        checkRowNumber(row);
        // Linked-pair rows take the lowest row numbers: with 3 such rows, rows 0 to 2 return true
        // and row 3 returns false.
        return row < numberOfRowsWithLinkedPairs;
    }

    /**
     * Looks the row up in a 10-slot cache of chunks read from rowNumbersFile. On a miss it reads a
     * chunk of up to 50000 entries around the sequence, stores it in an empty slot or in the least
     * recently accessed one, and returns the row from that chunk.
     */
    public synchronized int getRowNumber(int sequenceNumber) {
        checkSequenceNumber(sequenceNumber);

        // getRow returns -1 outside its chunk; stored rows are never negative, so -1 can only mean
        // a miss.
        for (RowBySequenceCacheEntry entry : rowNumberCache) {
            if (entry != null) {
                int rowNumber = entry.getRow(sequenceNumber);
                if (rowNumber >= 0) {
                    entry.lastAccessed = accessClock++;

                    return rowNumber;
                }
            }
        }

        try {
            // The file is opened on the first miss and stays open until closeFiles runs.
            if(rowNumbersFileAccess == null) {
                rowNumbersFileAccess = FileUtilities.newRandomAccessFileWithRetry(rowNumbersFile, "r");
            }
            // Centres the chunk on the request: a request for sequence 70000 reads from 45000.
            // Near the start the value is clamped, so sequence 10 reads from 0.
            int firstSequenceIndex = Math.max(0, sequenceNumber - ROW_CACHE_CHUNK_SIZE /2);
            FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.rowNumbersBySequenceFile");
            rowNumbersFileAccess.seek(firstSequenceIndex*rowNumberBytes);

            // Trims the last chunk: with 80000 sequences and a start of 45000, size is min(35000,
            // 50000) = 35000, covering 45000 to 79999. size stays positive because sequenceNumber
            // < numberOfSequences.
            int size = Math.min(numberOfSequences - firstSequenceIndex, ROW_CACHE_CHUNK_SIZE);
            int[] rowNumbers = new int[size];
            // The buffer matches the chunk's byte count, so a single fill covers the whole read.
            DataInputStream in = openBufferedStream(rowNumbersFileAccess, size*rowNumberBytes);
            FileAccessStatistics2.recordFileRead("AlignmentLayout.rowNumbersBySequenceFile", size*rowNumberBytes);
            for(int i=0; i<size; i++) {
                rowNumbers[i] = readIndex(in, rowNumberBytes);
            }
            RowBySequenceCacheEntry entry = new RowBySequenceCacheEntry(rowNumbers, firstSequenceIndex);

            // Stamping the entry before it is stored makes it the most recently used.
            entry.lastAccessed = accessClock++;

            // Uses the first empty slot; once all 10 slots are full, it uses the slot with the
            // smallest lastAccessed.
            int entryIndex = -1;
            long mostAgedAccess = Long.MAX_VALUE;
            for (int i = 0; i < rowNumberCache.length; i++) {
                if (rowNumberCache[i] == null) {
                    entryIndex = i;
                    break;
                }
                if (rowNumberCache[i].lastAccessed < mostAgedAccess) {
                    entryIndex = i;
                    mostAgedAccess = rowNumberCache[i].lastAccessed;
                }
            }
            rowNumberCache[entryIndex] = entry;
            // The new chunk always covers sequenceNumber, so this cannot return -1.
            return entry.getRow(sequenceNumber);

        } catch (IOException e) {
            throw new RuntimeIOException(e, rowNumbersFile, "");
        }

    }

    /**
     * Row numbers for a run of consecutive sequence numbers; firstRowIndex holds the first
     * sequence number of that run.
     */
    private static class RowBySequenceCacheEntry  {
        int[] values;
        int firstRowIndex;
        long lastAccessed;

        private RowBySequenceCacheEntry(int[] values, int firstRowIndex) {
            this.values = values;
            this.firstRowIndex = firstRowIndex;
        }

        /**
         * Example: with firstRowIndex 45000 and 35000 values, sequence 50000 returns values[5000]
         * and sequence 80000 returns -1.
         */
        public int getRow(int sequenceNumber) {
            if(sequenceNumber >= this.firstRowIndex && sequenceNumber < this.firstRowIndex+values.length) {
                return values[sequenceNumber - this.firstRowIndex];
            }
            return -1;
        }
    }

    /**
     * Ten chunks of up to 50000 entries, so row numbers for at most 500000 sequences are held at
     * once.
     */
    private RowBySequenceCacheEntry[] rowNumberCache = new RowBySequenceCacheEntry[10];
    private static final int ROW_CACHE_CHUNK_SIZE = 50000;



    /**
     * Computes the row's sequence count from the difference between two header offsets, without
     * going through the row cache.
     */
    synchronized int getSequenceCountInRow(int rowNumber) {
        if(rowNumber < 0 || rowNumber >= numberOfRows) {
            throw new IllegalArgumentException("rowNumber="+rowNumber+" but expected in range [0,"+numberOfRows+")");
        }
        try {
            if(sequencesInRowFileAccess == null) {
                sequencesInRowFileAccess = FileUtilities.newRandomAccessFileWithRetry(sequencesInRowFile, "r");
            }

            FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.sequencesInRowFile2");

            //rowNumber*4 bytes to locate the index in the indices block
            sequencesInRowFileAccess.seek(rowNumber*4);

            FileAccessStatistics2.recordFileRead("AlignmentLayout.sequencesInRowFile2", 3*4);

            // The two reads return this row's start and the next row's start; the extra end-marker
            // entry in the header makes this work for the last row as well.
            int start = sequencesInRowFileAccess.readInt();
            int end = sequencesInRowFileAccess.readInt();

            // Header size in bytes: 4 rows give 5 ints, or 20 bytes, so the data block starts at
            // byte 20.
            long rowsBlockSize = (numberOfRows+1 /*+1 for end marker*/)*4l;

            FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.sequencesInRowFile2");

            sequencesInRowFileAccess.seek(rowsBlockSize);
            // Reads the first int of the data block and uses it as the gap block count.
            int gapBlockCount = sequencesInRowFileAccess.readInt();

            // Example: start 10, end 41 and gapBlockCount 3 give (31 - 1 - 3) / 3 = 9 sequences.
            return (end-start-1-gapBlockCount)/3;//1 for the gaps block count marker
        } catch (IOException e) {
            throw new RuntimeIOException(e, sequencesInRowFile, "");
        }
    }

    /**
     * Counts calls to getSequenceNumberInRow; because of the post-increment, the 1st call and
     * every 1000th after it print the count.
     */
    private int sequenceInRowCountCalls = 0;

    /**
     * Reads one sequence number straight from the file, without the row cache. It first repeats
     * the count computation of getSequenceCountInRow so it can range-check index.
     */
    synchronized int getSequenceNumberInRow(int rowNumber, int index) {
        if(rowNumber < 0 || rowNumber >= numberOfRows) {
            throw new IllegalArgumentException("rowNumber="+rowNumber+" but expected in range [0,"+numberOfRows+")");
        }
        if(sequenceInRowCountCalls++ % 1000 == 0) {
            GeneralUtilities.println("getSequenceInRowCount="+sequenceInRowCountCalls);
        }

        try {
            if(sequencesInRowFileAccess == null) {
                sequencesInRowFileAccess = FileUtilities.newRandomAccessFileWithRetry(sequencesInRowFile, "r");
            }

            FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.sequencesInRowFile1");

            //rowNumber*4 to locate the position inside the indices block. The position is an index into the data block.
            sequencesInRowFileAccess.seek(rowNumber*4);

            FileAccessStatistics2.recordFileRead("AlignmentLayout.sequencesInRowFile1", 3*4);

            int start = sequencesInRowFileAccess.readInt();
            int end = sequencesInRowFileAccess.readInt();

            long rowsBlockSize = (numberOfRows+1 /*+1 for end marker*/)*4l;

            FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.sequencesInRowFile1");

            sequencesInRowFileAccess.seek(rowsBlockSize);
            int gapBlockCount = sequencesInRowFileAccess.readInt();

            int sequenceCountInRow = (end-start-1-gapBlockCount)/3;//1 for the gaps block count marker
            // index counts positions within the row, so it must lie in [0, sequence count of the
            // row).
            if(index < 0 || index >= sequenceCountInRow) {
                throw new IllegalArgumentException("index="+index+" for row "+rowNumber+" but expected in range [0,"+sequenceCountInRow+")");
            }
            /* rows index block, then 3 ints per sequence after the row start, the gap block count marker and gap blocks */
            long sequenceNumbersStartPosition = rowsBlockSize + (index*4l*3l + (start+gapBlockCount+1)*4);

            FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.sequencesInRowFile1");

            // Example: with 2 rows (rowsBlockSize 12), start 3, gapBlockCount 1 and index 2, the
            // position is 12 + 24 + 20 = 56, the first int of the third triple, which holds the
            // sequence number.
            sequencesInRowFileAccess.seek(sequenceNumbersStartPosition);

            FileAccessStatistics2.recordFileRead("AlignmentLayout.sequencesInRowFile1", 4);

            // Only the first int of the triple is read; the gap lengths that follow it are not
            // needed here.
            return sequencesInRowFileAccess.readInt();
        } catch (IOException e) {
            throw new RuntimeIOException(e, sequencesInRowFile, "");
        }
    }

    /**
     * The row cache is a hash table of 200 buckets chosen by row number mod 200; rows 5 and 205
     * fall in the same bucket.
     */
    private static int cacheBucketCount = 200;
    private static int cacheSlotsPerBucket = 10;

    /**
     * Each bucket has 10 slots, and eviction only ever replaces a slot within the row's own
     * bucket.
     */
    private SequencesInRowCache[][] sequencesInRowCache = new SequencesInRowCache[cacheBucketCount][cacheSlotsPerBucket];

    /**
     * One row's sequences for blocks firstBlock to lastBlock, stored in parallel arrays: sequence
     * number, start column (leadingGapLengths) and length (coreLengths). The binary search
     * requires leadingGapLengths to be ascending.
     */
    private static class SequencesInRowCache {
        int rowNumber;
        int firstBlock;
        int lastBlock; //inclusive
        int[] sequenceNumbers;
        int[] leadingGapLengths;
        int[] coreLengths;
        IntList sequenceNumberList;
        /**
         * Stamped from accessClock on each hit or load; within a bucket, the slot with the lowest
         * stamp is replaced first.
         */
        public long accessCounter;

        private SequencesInRowCache(int rowNumber, int firstBlock, int lastBlock, int[] sequenceNumbers, int[] leadingGapLengths, int[] coreLengths) {
            this.rowNumber = rowNumber;
            this.firstBlock = firstBlock;
            this.lastBlock = lastBlock;
            this.sequenceNumbers = sequenceNumbers;
            this.leadingGapLengths = leadingGapLengths;
            this.coreLengths = coreLengths;

            this.sequenceNumberList = IntList.forValues(sequenceNumbers);
        }

        /**
         * Returns -1 for an empty entry; otherwise the insertion point, which can equal the length
         * when position lies beyond every start.
         */
        public int getIndexNearestTo(int position) {
            if (leadingGapLengths.length == 0) {
                return -1;
            }

            return binarySearchBlock(position);
        }

        /**
         *
         * @param startBase inclusive
         * @param endBase inclusive
         */
        public Sequences getSequencesIntersecting(int startBase, int endBase, boolean includeNeighbours) {
            if (leadingGapLengths.length == 0) {
                return emptySequences;
            }
            // Starts one before the insertion point, because a sequence starting before startBase
            // may still extend over it.
            int startIndex = binarySearchBlock(startBase)-1;
            if (startIndex < 0) {
                startIndex = 0;
            }
            // The insertion point can be one past the end, so it is clamped onto the last
            // sequence.
            int endIndex = binarySearchBlock(endBase);
            if (endIndex >= leadingGapLengths.length) {
                endIndex = leadingGapLengths.length-1;
            }

            // Drops that earlier sequence when its exclusive end is at or before startBase.
            // Example: starts [0,10,20] and lengths [5,5,5] at column 12 give start index 1, and
            // 10 + 5 = 15 > 12, so it stays.
            if(leadingGapLengths[startIndex] + coreLengths[startIndex] <= startBase) {
                startIndex++;
            }

            // The search can land on a sequence starting after endBase. In the example, column 12
            // gives index 2, which starts at 20 > 12, so it steps back to 1.
            if(leadingGapLengths[endIndex] > endBase) {
                endIndex--;
            }
            // Widens by one sequence on each side. In the example at column 7 the range is empty
            // (start 1, end 0), and widening gives sequences 0 and 1, the nearest on each side.
            if (includeNeighbours) {
                if (startIndex > 0) {
                    startIndex --;
                }
                if (endIndex < leadingGapLengths.length - 1) {
                    endIndex++;
                }
            }
            if (endIndex < startIndex) {
                return emptySequences;
            }

            // endIndex is inclusive here, and the view expects an exclusive end.
            return new SequencesBackedByCache(this, startIndex, endIndex + 1);
        }

        /**
         * Binary search over the leading gap lengths to find the index of the sequence starting at, or nearest to, the given position
         */
        private int binarySearchBlock(int base) {
            // Example: starts [0,10,20] with base 12 move minIx to 2 and maxIx to 1, so the result
            // is 2; base 10 hits index 1 exactly.
            int minIx = 0;
            int maxIx = sequenceNumbers.length - 1;
            while (minIx <= maxIx) {
                int midPos = (minIx + maxIx) >> 1;
                int midVal = leadingGapLengths[midPos];

                if (midVal < base) {
                    minIx = midPos + 1;
                } else if (midVal > base) {
                    maxIx = midPos - 1;
                } else {
                    return midPos;
                }
            }
            // No exact match, so this returns the index of the first start greater than base.
            return minIx;
        }

        /**
         * Returns null when the entry is empty, unlike getSequencesIntersecting, which returns
         * emptySequences.
         */
        public Sequences getLastSequence() {
            if (leadingGapLengths.length == 0) {
                return null;
            }
            return new SequencesBackedByCache(this, leadingGapLengths.length - 1, leadingGapLengths.length);
        }

        public Sequences getFirstSequence() {
            if (leadingGapLengths.length == 0) {
                return null;
            }
            return new SequencesBackedByCache(this, 0, 1);
        }
    }

    /**
     * A read-only list of sequences, each with a start column and an exclusive end column; used as
     * an IntList, its elements are the sequence numbers.
     */
    abstract static class Sequences extends IntList {

        public abstract int size();

        /**
         *
         * @param sequencesIndex Index into the current set of Sequences, rather than the row number
         */
        public abstract int getSequenceNumber(int sequencesIndex);

        public abstract int getLeadingGapsLength(int sequencesIndex);

        public abstract int getTrailingGapsStartIndex(int sequencesIndex);

        /**
         * Maps the IntList view to sequence numbers, so callers that get an IntList back see
         * sequence numbers.
         */
        @Override
        public int get(int index) {
            return getSequenceNumber(index);
        }
    }

    /**
     * Joins several Sequences end to end; each lookup walks the parts from the first, subtracting
     * their sizes.
     */
    private static class ConcatenatedSequences extends Sequences {

        private List<Sequences> parts;
        private int totalSize = 0;

        private ConcatenatedSequences(List<Sequences> parts) {
            this.parts = parts;

            for (Sequences part : parts) {
                totalSize += part.size();
            }
        }

        public int size() {
            return totalSize;
        }

        private void checkIndex(int i) {
            if (i < 0 || i >= size()) {
                throw new IndexOutOfBoundsException("index="+i+" but expected in range 0->"+(size()));
            }
        }

        /**
         * Example: with parts of sizes [0,3,2], i = 4 skips the empty part, becomes 1 after the
         * size-3 part, and is answered by the last part.
         */
        public int getSequenceNumber(int i) {
            checkIndex(i);

            int partIndex = 0;
            while (i >= parts.get(partIndex).size()) {
                i -= parts.get(partIndex).size();
                partIndex ++;
            }
            return parts.get(partIndex).getSequenceNumber(i);
        }

        public int getLeadingGapsLength(int i) {
            checkIndex(i);

            int partIndex = 0;
            while (i >= parts.get(partIndex).size()) {
                i -= parts.get(partIndex).size();
                partIndex ++;
            }
            return parts.get(partIndex).getLeadingGapsLength(i);
        }

        public int getTrailingGapsStartIndex(int i) {
            checkIndex(i);

            int partIndex = 0;
            while (i >= parts.get(partIndex).size()) {
                i -= parts.get(partIndex).size();
                partIndex ++;
            }
            return parts.get(partIndex).getTrailingGapsStartIndex(i);
        }
    }

    /**
     * A one-element Sequences holding its own copy of one sequence's three values.
     */
    private static class SequencesSingle extends Sequences {

        private int sequenceNumber;
        private int leadingGapsLength;
        private int trailingGapsStartIndex;

        private SequencesSingle(int sequenceNumber, int leadingGapsLength, int trailingGapsStartIndex) {
            this.sequenceNumber = sequenceNumber;
            this.leadingGapsLength = leadingGapsLength;
            this.trailingGapsStartIndex = trailingGapsStartIndex;
        }

        /**
         * Copies element i of singleSequences, so the copy no longer depends on that source.
         */
        public SequencesSingle(Sequences singleSequences, int i) {
            this(singleSequences.getSequenceNumber(i), singleSequences.getLeadingGapsLength(i),
                    singleSequences.getTrailingGapsStartIndex(i));
        }

        public int size() {
            return 1;
        }

        public int getSequenceNumber(int i) {
            if (i != 0) {
                throw new IndexOutOfBoundsException("index=="+i+" but size==1");
            }
                
            return sequenceNumber;
        }

        public int getLeadingGapsLength(int i) {
            if (i != 0) {
                throw new IndexOutOfBoundsException("index=="+i+" but size==1");
            }
            return leadingGapsLength;
        }

        public int getTrailingGapsStartIndex(int i) {
            if (i != 0) {
                throw new IndexOutOfBoundsException("index=="+i+" but size==1");
            }
            return trailingGapsStartIndex;
        }
    }

    /**
     * One shared empty instance, returned whenever nothing intersects.
     */
    private static Sequences emptySequences = new Sequences() {
        public int size() {
            return 0;
        }

        public int getSequenceNumber(int i) {
            throw new IndexOutOfBoundsException("size==0");
        }

        public int getLeadingGapsLength(int i) {
            throw new IndexOutOfBoundsException("size==0");
        }

        public int getTrailingGapsStartIndex(int i) {
            throw new IndexOutOfBoundsException("size==0");
        }
    };

    /**
     * A view of the range [startIndex, endIndex) in a cache entry's arrays that copies nothing. It
     * holds the entry itself, so it still works after the entry is evicted.
     */
    private static class SequencesBackedByCache extends Sequences {

        private SequencesInRowCache cache;
        private int startIndex;
        private int endIndex;

        private SequencesBackedByCache(SequencesInRowCache cache, int startIndex, int endIndex) {
            this.cache = cache;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public int size() {
            return endIndex - startIndex;
        }

        public int getSequenceNumber(int i) {
            checkIndex(i);
            return cache.sequenceNumbers[i+startIndex];
        }

        private void checkIndex(int i) {
            if (i < 0 || i >= size()) {
                throw new IndexOutOfBoundsException("index="+i+" but expected in range 0->"+(size()));
            }
        }

        public int getLeadingGapsLength(int i) {
            checkIndex(i);

            return cache.leadingGapLengths[i+startIndex];
        }

        /**
         * Exclusive end column: start 10 with length 5 gives 15.
         */
        public int getTrailingGapsStartIndex(int i) {
            checkIndex(i);

            return cache.leadingGapLengths[i+startIndex] + cache.coreLengths[i+startIndex];
        }
    }

    /**
     * Returns the sequence number in the row that covers the column or, failing that, the nearest
     * one, measured from the left sequence's end or the right sequence's start. When the current
     * block has no neighbour, it looks in adjacent blocks.
     */
    public int getSequenceInRowNearestToColumn(int row, int column) {
        checkRowNumber(row);

        //first lets check if the base is in the row - if so just return it...
        if(column < 0) {
            // Out-of-range columns are clamped to the first or last column, not rejected.
            column = 0;
        }
        if(column >= numberOfColumnsInAlignment) {
            column = Math.max(0, numberOfColumnsInAlignment - 1);
        }

        // Selects the cache block containing the column; the row cache is keyed by block index.
        int firstSection = column / AlignmentLayoutBuilder.COLUMNS_PER_BLOCK;
        SequencesInRowCache cache = getSequencesInRowCache(row, firstSection);

        int sequenceIndex;
        Sequences singleSequencesIntersecting;
        // Column 0 takes the block's first sequence directly rather than searching for an
        // intersection.
        if (column == 0) {
            singleSequencesIntersecting = cache.getFirstSequence();
        } else {
            singleSequencesIntersecting = cache.getSequencesIntersecting(column, column, false);
        }
        // A single column can meet at most one sequence in a row, so more than one is treated as
        // an illegal state.
        if(singleSequencesIntersecting.size() > 0) {
            if(singleSequencesIntersecting.size() > 1) {
                throw new IllegalStateException();
            }
            // get returns the sequence number, which is what this method returns.
            sequenceIndex = singleSequencesIntersecting.get(0);
            return sequenceIndex;
        }

        //Lets find the nearest on each side...

        singleSequencesIntersecting = cache.getSequencesIntersecting(column, column, true);

        // With nothing covering the column, two results are the nearest sequence on each side
        // within this block.
        if (singleSequencesIntersecting.size() == 2) {
            int trailingGapStart = singleSequencesIntersecting.getTrailingGapsStartIndex(0);
            // Example: at column 7, a left sequence ending at 5 is 2 away and a right one starting
            // at 10 is 3 away, so the left wins; ties also go left.
            if (column - trailingGapStart <= singleSequencesIntersecting.getLeadingGapsLength(1) - column) {
                sequenceIndex = 0;
            } else {
                sequenceIndex = 1;
            }
            return singleSequencesIntersecting.get(sequenceIndex);
        }

        Sequences singleLeft = null;
        Sequences singleRight = null;
        // With one neighbour, it counts as the left neighbour if it starts before the column and
        // as the right neighbour otherwise.
        if (singleSequencesIntersecting.size() == 1) {
            if (singleSequencesIntersecting.getLeadingGapsLength(0) < column) {
                singleLeft = singleSequencesIntersecting;
            } else {
                singleRight = singleSequencesIntersecting;
            }
        }
        // Scans earlier blocks, nearest first, until one gives a last sequence.
        int sectionIndex = firstSection - 1;
        while (singleLeft == null && sectionIndex >= 0) {
            SequencesInRowCache entry = getSequencesInRowCache(row, sectionIndex);
            singleLeft = entry.getLastSequence();
            sectionIndex--;
        }
        sectionIndex = firstSection + 1;
        // The highest block index a clamped column can map to; for example, 1000 columns with
        // 100-column blocks give 10.
        int maxSectionIndex = getNumberOfColumnsInAlignment() / AlignmentLayoutBuilder.COLUMNS_PER_BLOCK;
        while (singleRight == null && sectionIndex <= maxSectionIndex) {
            SequencesInRowCache entry = getSequencesInRowCache(row, sectionIndex);
            singleRight = entry.getFirstSequence();
            sectionIndex++;
        }
        // Every row is expected to hold at least one sequence, so finding none in any block is an
        // error.
        if (singleRight == null && singleLeft == null) {
            throw new IllegalStateException("There should be a sequence in every row");
        }
        if (singleRight == null) {
            return singleLeft.get(0);
        }
        if (singleLeft == null) {
            return singleRight.get(0);
        }
        int leftEnd = singleLeft.getTrailingGapsStartIndex(0);
        int rightStart = singleRight.getLeadingGapsLength(0);
        // Uses the same distance rule as above, with ties going to the left sequence.
        if(column - leftEnd <= rightStart - column) {
            sequenceIndex = singleLeft.get(0);
        } else {
            sequenceIndex = singleRight.get(0);
        }
        return sequenceIndex;
    }

    /**
     * Returns the sequences of the row that overlap columns column1 to column2 inclusive, after
     * clamping both columns into the alignment.
     */
    public IntList getSequencesInRowIntersectingRange(int row, int column1, int column2) {

        checkRowNumber(row);

        if(column1 < 0) {
            column1 = 0;
        }
        if(column2 < 0) {
            column2 = 0;
        }
        if(column2 >= numberOfColumnsInAlignment) {
            column2 = Math.max(0, numberOfColumnsInAlignment - 1);
        }
        if(column1 >= numberOfColumnsInAlignment) {
            column1 = Math.max(0, numberOfColumnsInAlignment - 1);
        }
        // Block indices of both ends; if one cache entry spans them all, a single lookup is
        // enough.
        int startSection = column1 / AlignmentLayoutBuilder.COLUMNS_PER_BLOCK;
        int endSection = column2 / AlignmentLayoutBuilder.COLUMNS_PER_BLOCK;

        SequencesInRowCache firstCacheEntry = getSequencesInRowCache(row, startSection);
        Sequences firstIntersectingCache = firstCacheEntry.getSequencesIntersecting(column1, column2, false);
        // An entry loaded from a chunked row usually covers one block, while an unchunked row's
        // entry covers every block.
        if (firstCacheEntry.firstBlock <= startSection && firstCacheEntry.lastBlock >= endSection) {
            return firstIntersectingCache;
        } else {
            List<Sequences> sequencesList = new ArrayList<Sequences>();
            sequencesList.add(firstIntersectingCache);
            // Continues from the block after the first entry's last block, skipping empty results,
            // and joins what it finds.
            for (int section = firstCacheEntry.lastBlock + 1; section <= endSection; section ++) {
                SequencesInRowCache cache = getSequencesInRowCache(row, section);
                Sequences intersecting = cache.getSequencesIntersecting(column1, column2, false);
                if (intersecting.size() > 0) {
                    sequencesList.add(intersecting);
                }
            }
            return new ConcatenatedSequences(sequencesList);
        }
    }

    /**
     * Throws IndexOutOfBoundsException for rows outside [0, numberOfRows).
     */
    private void checkRowNumber(int row) {
        if(row < 0 || row >= getNumberOfRows()) {
            throw new IndexOutOfBoundsException("rowNumber="+row+" but expected in range 0->"+getNumberOfRows());
        }
    }

    private void checkSequenceNumber(int sequenceNumber) {
        if(sequenceNumber < 0 || sequenceNumber >= getNumberOfSequences()) {
            throw new IndexOutOfBoundsException("sequenceNumber="+sequenceNumber+" but expected in range 0->"+getNumberOfSequences());
        }
    }

    /**
     * Shared by both caches as a use counter; each hit or load takes the next value.
     */
    private long accessClock = 0;

    //synchronized so that cache lookups and reads of the sequencesInRowFile don't interleave
    private synchronized SequencesInRowCache getSequencesInRowCache(int rowNumber, int index) {
        // Finds a cache entry for the row that covers block index; on a miss it loads the row's
        // data from the file, either the whole row or only the chunk(s) that hold the block, and
        // stores it in the row's bucket.
        int cacheBucket = rowNumber % cacheBucketCount;
        for (int i = 0; i < cacheSlotsPerBucket; i++) {
            SequencesInRowCache entry = sequencesInRowCache[cacheBucket][i];
            // A hit needs the same row and a block range containing index.
            if (entry != null && entry.rowNumber == rowNumber && entry.firstBlock <= index && entry.lastBlock >= index) {
                entry.accessCounter = accessClock++;
                return entry;
            }
        }

        try {
            long[] timings = new long[1000];
            int timingsIndex = 0;
            timings[timingsIndex++] = System.currentTimeMillis();

            // The file is opened on the first miss and shared with the two count methods.
            if (sequencesInRowFileAccess == null) {
                sequencesInRowFileAccess = FileUtilities.newRandomAccessFileWithRetry(sequencesInRowFile, "r");
            }

            FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.sequencesInRowFile3");

            //rowNumber*4 to locate the position inside the indices block. The position is an index into the data block.
            sequencesInRowFileAccess.seek(rowNumber * 4);

            FileAccessStatistics2.recordFileRead("AlignmentLayout.sequencesInRowFile3", 3*4);

            // These are this row's start and the next row's start, both counted in ints from the
            // start of the data block.
            int start = sequencesInRowFileAccess.readInt();
            int end = sequencesInRowFileAccess.readInt();
            long sequencesInRowDataStartOffset = (numberOfRows + 1 /*+1 for end marker*/) * 4l;
            // Example: 4 rows put the data block at byte 20, and a row start of 7 puts the row at
            // byte 48.
            long sequencesDataRowStartOffset = sequencesInRowDataStartOffset + (start * 4L);

            FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.sequencesInRowFile3");

            sequencesInRowFileAccess.seek(sequencesDataRowStartOffset);
            timings[timingsIndex++] = System.currentTimeMillis();


            // The first int of a row's data is its chunk count; 0 means the row is not split into
            // chunks.
            int cacheChunkCount = sequencesInRowFileAccess.readInt();
            // Example: start 100, end 131 and 3 chunks give (31 - 1 - 3) / 3 = 9 sequences.
            int rowSize = (end - start - 1 - cacheChunkCount) / 3;

            int firstCacheChunk = 0;
            // The default range covers every block index a column can map to, so an unchunked row
            // loads once and serves every block.
            int lastCacheChunk = (numberOfColumnsInAlignment / AlignmentLayoutBuilder.COLUMNS_PER_BLOCK)+1;
            timings[timingsIndex++] = System.currentTimeMillis();

            //if the row is split into cache chunks then we only load the set of cache chunks which intersect index...
            if(cacheChunkCount > 0) {

                DataInputStream in = openBufferedStream(sequencesInRowFileAccess, cacheChunkCount * 4);

                // Each offset is the sequence index within the row where that chunk begins.
                int[] cacheChunkOffsets = new int[cacheChunkCount];
                int chunkCountAtStart = 0;
                FileAccessStatistics2.recordFileRead("AlignmentLayout.sequencesInRowFile3", cacheChunkCount * 4);
                for(int i=0; i<cacheChunkCount; i++) {
                    cacheChunkOffsets[i] = in.readInt();
                    // Counts leading chunks that share the first offset; these are loaded together
                    // as one entry.
                    if(cacheChunkOffsets[i] == cacheChunkOffsets[0]) {
                        chunkCountAtStart++;
                    }
                    // Offsets must never decrease, because each chunk's length is the gap to the
                    // next offset.
                    if(i > 0 && cacheChunkOffsets[i] < cacheChunkOffsets[i-1]) {
                        throw new IllegalStateException("hash sizes for row " +
                                rowNumber + " decrease at index " + i + ": " + cacheChunkOffsets[i-1] + ", " + cacheChunkOffsets[i] +
                                " all: " + Arrays.toString(cacheChunkOffsets));
                    }
                }
                long startOffset = 0;

                // An index among the leading chunks loads all of them from the row's first
                // sequence; any other index loads only its own chunk.
                if(index < chunkCountAtStart) {
                    firstCacheChunk = 0;
                    lastCacheChunk = chunkCountAtStart - 1;
                }
                else {
                    firstCacheChunk = index;
                    lastCacheChunk = index;
                    // Each sequence takes 12 bytes (3 ints), so a chunk starting at sequence 4
                    // begins 48 bytes into the sequence data.
                    startOffset = cacheChunkOffsets[index] * 12L;
                }

                FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.sequencesInRowFile4");

                // Skips the count int and the offset table, then seeks explicitly rather than
                // relying on where the buffered stream left the file pointer.
                sequencesInRowFileAccess.seek(sequencesDataRowStartOffset + ((cacheChunkCount + 1)*4) + startOffset);

                int startSequenceIndex = cacheChunkOffsets[firstCacheChunk];
                // The last chunk runs to the end of the row. Example: offsets [0,0,4,9] with 12
                // sequences give 5 sequences (4 to 8) for index 2, and 4 sequences (0 to 3) for
                // index 1.
                int endSequenceIndex = (lastCacheChunk + 1 == cacheChunkOffsets.length) ? rowSize : cacheChunkOffsets[lastCacheChunk+1];
                rowSize = endSequenceIndex - startSequenceIndex /*that's *3*4 = *12 bytes for the data*/;
                if(rowSize < 0) {
                    GeneralUtilities.println("rowSize="+rowSize);
                }
            }

            if(rowSize < 0) {
                GeneralUtilities.println("rowSize="+rowSize);
            }

            // The three arrays are parallel and indexed by position within the loaded range.
            int[] sequenceNumbers = new int[rowSize];
            int[] leadingGapLengths = new int[rowSize];
            int[] coreLengths = new int[rowSize];
            timings[timingsIndex++] = System.currentTimeMillis();

            if(rowSize > 0) {
                // Guarded by rowSize > 0, because BufferedInputStream rejects a buffer size of 0
                // or less.
                DataInputStream in = openBufferedStream(sequencesInRowFileAccess, rowSize*3*4);
                FileAccessStatistics2.recordFileRead("AlignmentLayout.sequencesInRowFile", rowSize*3*4);
                for(int i=0; i<rowSize; i++) {
                    sequenceNumbers[i] = in.readInt();
                    leadingGapLengths[i] = in.readInt();
                    coreLengths[i] = in.readInt();
                }
            }
            timings[timingsIndex++] = System.currentTimeMillis();
            StringBuilder b = new StringBuilder();
            for (int i = 1; i < timingsIndex; i++) {
                if(b.length() > 0) {
                  b.append(", ");
                }
                b.append(StringUtilities.commaFormat(timings[i] - timings[0]));
            }
            // The block range stored here is what later lookups test for a hit.
            SequencesInRowCache entry = new SequencesInRowCache(rowNumber, firstCacheChunk, lastCacheChunk, sequenceNumbers, leadingGapLengths, coreLengths);

            entry.accessCounter = accessClock++;

            // Uses the first empty slot in the bucket; otherwise it replaces the slot with the
            // lowest accessCounter.
            int entryIndex = -1;
            long mostAgedAccess = Long.MAX_VALUE;
            for (int i = 0; i < cacheSlotsPerBucket; i++) {
                SequencesInRowCache sequencesInRowCacheEntry = sequencesInRowCache[cacheBucket][i];
                if (sequencesInRowCacheEntry == null) {
                    entryIndex = i;
                    break;
                }
                if (sequencesInRowCacheEntry.accessCounter < mostAgedAccess) {
                    mostAgedAccess = sequencesInRowCacheEntry.accessCounter;
                    entryIndex = i;
                }
            }
            sequencesInRowCache[cacheBucket][entryIndex] = entry;
            return entry;

        } catch (IOException e) {
            throw new RuntimeIOException(e, sequencesInRowFile, "");
        }

    }

    private RandomAccessFile rowNumbersFileAccess;
    /**
     * The buffer size equals the bytes the caller will read; callers pass only positive sizes,
     * which BufferedInputStream requires.
     */
    private static DataInputStream openBufferedStream(RandomAccessFile rowNumbersFileAccess, int size) {
        return new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(rowNumbersFileAccess), size));
    }


    /**
     * Reads one row index of the given width: a 1-byte value is made unsigned by adding 256 when
     * negative, readChar is already unsigned (0 to 65535), and 4 bytes are read as an int.
     */
    private int readIndex(DataInput in, int byteCount) throws IOException {
        int ret;
        if (byteCount == 1) {
            ret = in.readByte();
            if (ret < 0) ret += 256;
        } else if (byteCount == 2) {
            ret = in.readChar();
            if (ret < 0) ret += 65536;
        } else {
            ret = in.readInt();
        }
        return ret;
    }

    private RandomAccessFile sequencesInRowFileAccess;

    /**
     * Closes any open file handles when the layout is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        closeFiles();
    }

    /**
     * Synchronized so that handles are not closed while a synchronized read is using them.
     */
    private synchronized void closeFiles() {
        if(rowNumbersFileAccess != null) {
            try {
                rowNumbersFileAccess.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the handle makes the next read reopen the file lazily.
            rowNumbersFileAccess = null;
        }
        if(sequencesInRowFileAccess != null) {
            try {
                sequencesInRowFileAccess.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sequencesInRowFileAccess = null;
        }
    }

    /**
     * Columns a single cache bucket can hold at most: one block per slot across its 10 slots.
     */
    public static int getMaximumColumnsCached() {
        return cacheSlotsPerBucket * AlignmentLayoutBuilder.COLUMNS_PER_BLOCK;
    }

}
