/*
 * Holds the layout of an alignment: its row, column and sequence counts, plus two files that map
 * each sequence to its row and each row to its sequences. An instance is built either from XML,
 * which reads the counts and file paths and checks the size of the row-number file, or from a
 * builder that processes the sequences and writes both files. Queries open each file on first use
 * and read only a window of it. Windows read from the row-number file go into a five-slot cache.
 * Windows read from the sequences-in-row file go into a hashed cache keyed by row. Both caches
 * evict the entry with the smallest stamp from the shared accessClock counter, and the methods
 * that touch them are synchronized.
 */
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
 * Stores the layout of an alignment. The layout data is kept in files and read lazily as needed.
 *
 * There are 3 pieces of layout data we need to store:
 *
 * (A) Alignment dimensions: rows, columns and number of sequences.
 *
 * (B) Sequences per row. For each row: a list of sequences that are anywhere in that row, with their leading gaps
 * and lengths. The row data is split into column buckets with an index, so parts of a row can be read on their own.
 *
 * (C) Row number for each sequence.
 */
public final class AlignmentLayout {
    private final int rowCount;
    /**
     * Rows numbered below this count are the ones that hold linked read pairs; see
     * isLinkPairedReadsInRow.
     */
    private final int rowsWithLinkedPairs;
    private final int columnCount;
    private final int sequenceCount;
    /**
     * Width in bytes of each entry in the row-number file (1, 2 or 4). It is derived from rowCount
     * by bytesNeededFor and never stored in XML.
     */
    private final int bytesPerRowEntry;
    private final File rowNumbersFile;     //stores the row number of each sequence
    private final File sequencesInRowFile; //stores a list of the sequences in each row
    /**
     * Opened lazily on the first cache miss, and set back to null by closeFiles so that a later
     * query reopens it.
     */
    private RandomAccessFile rowNumbersFileAccess;
    private RandomAccessFile sequencesInRowFileAccess;


    /**
     * Writes the four counts and both file paths. The XML constructor reads back exactly these
     * attribute and child names, so renaming any of them breaks loading.
     */
    public Element toXML(String elementName) {
        Element fileElement = new Element(elementName);
        fileElement.setAttribute("numberOfRows", "" + rowCount);
        fileElement.setAttribute("numberOfRowsWithLinkedPairs", "" + rowsWithLinkedPairs);
        fileElement.setAttribute("numberOfSequences", "" + sequenceCount);
        fileElement.setAttribute("numberOfColumnsInAlignment", "" + columnCount);
        fileElement.addContent(new Element("rowNumbersBySequenceFile").setAttribute("xmlFileData", rowNumbersFile.toString()));
        fileElement.addContent(new Element("sequencesInRow").setAttribute("xmlFileData", sequencesInRowFile.toString()));
        return fileElement;
    }

    /**
     * Integer.parseInt throws NumberFormatException if an attribute is missing or not numeric, and
     * a missing child element gives a NullPointerException.
     */
    public AlignmentLayout(Element element) throws XMLSerializationException {
        rowCount = Integer.parseInt(element.getAttributeValue("numberOfRows"));
        rowsWithLinkedPairs = Integer.parseInt(element.getAttributeValue("numberOfRowsWithLinkedPairs"));
        sequenceCount = Integer.parseInt(element.getAttributeValue("numberOfSequences"));
        columnCount = Integer.parseInt(element.getAttributeValue("numberOfColumnsInAlignment"));
        bytesPerRowEntry = bytesNeededFor(rowCount);
        Element child = element.getChild("rowNumbersBySequenceFile");
        String fileNameOrg = child.getAttributeValue("xmlFileData");
        rowNumbersFile = new File(fileNameOrg);
        // File.length returns 0 for a file that does not exist, so a missing file fails the check
        // below unless sequenceCount is 0.
        long rowNumbersFileActualLength = rowNumbersFile.length();
        // One fixed-width entry per sequence. For example, 1000 sequences in 300 rows use 2-byte
        // entries, so the expected size is 2000 bytes. The long cast keeps large products from
        // overflowing.
        long rowNumbersFileExpectedLength = (long)sequenceCount*bytesPerRowEntry;
        if (rowNumbersFileActualLength != rowNumbersFileExpectedLength)
            throw new XMLSerializationException("expected file size of "+rowNumbersFileExpectedLength+" but got "+rowNumbersFileActualLength+ " for "+rowNumbersFile);
        // Only the row-number file's size is checked; this file is taken as given.
        sequencesInRowFile = new File(element.getChild("sequencesInRow").getAttributeValue("xmlFileData"));
    }
    public int getNumberOfColumnsInAlignment() {
        return columnCount;
    }

    /**
     * The part and partCount values only feed the progress messages, which name part, part+1 and
     * part+2 in turn. Any IOException from writing the files is rewrapped as a
     * DocumentOperationException.
     */
    AlignmentLayout(AlignmentLayoutBuilder.SingleLayoutBuilder layoutHintsBuilder, int columnCount, ProgressListener progressListener, final int part, final int partCount) throws DocumentOperationException {
try {
        this.columnCount = columnCount;

        sequenceCount = layoutHintsBuilder.getNumberOfSequences();

        // split the progress between the layout pass and the creation of the two layout files
        final List<ProgressListener> progressListeners = ProgressListener.createSplitProgress(progressListener, 8, 1, 1);

        //first take a pass through all the sequences, gathering info and storing it by row
        CompositeProgressListener firstPassProgress = new CompositeProgressListener(progressListeners.get(0), 3);
        firstPassProgress.beginSubtask("Generating layout information. Part " + part + " of " + partCount);
        // The row counts are only known once process has run, so rowCount, rowsWithLinkedPairs and
        // bytesPerRowEntry must be read after this call.
        layoutHintsBuilder.process(firstPassProgress, progressListeners.get(1), progressListeners.get(2));
        rowCount = layoutHintsBuilder.getNumberOfRows();
        rowsWithLinkedPairs = layoutHintsBuilder.getNumberOfRowsWithLinkedPairs();
        bytesPerRowEntry = bytesNeededFor(rowCount);
        //the row number of each sequence
        firstPassProgress.beginSubtask("Generating layout information. Part " + (part + 1) + " of " + partCount);
        // Must follow the bytesPerRowEntry assignment, because the file's entry width depends on
        // the row count.
        rowNumbersFile = layoutHintsBuilder.createRowsBySequenceFile(firstPassProgress);

        //the sequences in each row
        firstPassProgress.beginSubtask("Generating layout information. Part " + (part + 2) + " of " + partCount);
        sequencesInRowFile = layoutHintsBuilder.createSequencesInRowFile(firstPassProgress);
    } catch (IOException e) {
        throw new DocumentOperationException(e.getMessage(), e);
    }
}

    /**
     * Picks the narrowest unsigned width that holds every row index below rowCount. For example,
     * 255 rows give 1 byte (indices 0 to 254), 256 rows give 2 bytes, and 65536 rows give 4 bytes.
     * readEntry decodes the same widths.
     */
    static int bytesNeededFor(int rowCount) {
        if (rowCount >= 0x10000) return 4;
        if (rowCount >= 0x100)  return 2;
        return 1;
    }

    public int getNumberOfSequences() {
        return sequenceCount;
    }

    public int getNumberOfRows() {
        return rowCount;
    }
    
    /**
     * Rows with linked pairs occupy the lowest row numbers, so a single comparison with the count
     * is enough.
     */
    public boolean isLinkPairedReadsInRow(int row) {
        checkRowNumber(row);
        return row < rowsWithLinkedPairs;
    }

    /**
     * Get the row number a sequence appears in.
     * @param sequenceNumber - from 0 to a count less than the number of sequences returned by getNumberOfSequences()
     * @return the row number
     */
    public synchronized int getRowNumber(int sequenceNumber) {
        // First looks through the cached windows. getRow returns -1 outside a window, and real row
        // numbers are never negative, so -1 means a miss.
        checkSequenceNumber(sequenceNumber);
        for (RowBySequenceCacheEntry entry : rowCache) {
            if (entry != null) {
                int row = entry.getRow(sequenceNumber);
                if (row >= 0) {
                    entry.lastAccess = accessClock++;
                    return row;
                }
            }
        }

        try {
            if (rowNumbersFileAccess==null) {
                rowNumbersFileAccess = FileUtilities.newRandomAccessFileWithRetry(rowNumbersFile, "r");
            }
            // On a miss it reads a window of up to 10000 entries that starts 5000 before the
            // requested sequence, so nearby sequences on both sides hit the cache. For example,
            // sequence 12000 of 14000 gives a start of 7000 and min(7000, 10000) = 7000 entries,
            // covering 7000 to 13999.
            int beginningSequenceNumber = Math.max(0, sequenceNumber - 5000);
            FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.rowNumbersBySequenceFile");
            rowNumbersFileAccess.seek(beginningSequenceNumber * bytesPerRowEntry);
            // At least 1, because checkSequenceNumber guarantees sequenceNumber < sequenceCount.
            // That keeps the buffer size below positive, as BufferedInputStream requires.
            int numRowsToCache = Math.min(sequenceCount - beginningSequenceNumber, 10000);
            int[] rowNumbers = new int[numRowsToCache];

            // The buffer is sized to the whole window, so the entries are fetched in one buffered
            // read rather than one file read per entry. The stream is created right after the
            // seek.
            DataInputStream dis = createBufferedStream(rowNumbersFileAccess, numRowsToCache*bytesPerRowEntry);
            FileAccessStatistics2.recordFileRead("AlignmentLayout.rowNumbersBySequenceFile", numRowsToCache*bytesPerRowEntry);


            for (int i = 0; i < numRowsToCache; i++) {
                int rowNum = readEntry(dis, bytesPerRowEntry);
                rowNumbers[i] = rowNum;
            }
            RowBySequenceCacheEntry cacheEntry = new RowBySequenceCacheEntry(rowNumbers, beginningSequenceNumber);
            cacheEntry.lastAccess = accessClock++;

            // Eviction takes the first empty slot if there is one. Otherwise it takes the slot
            // with the smallest lastAccess, which is the least recently used window.
            int selectedEntry = -1;
            long oldestTime = Long.MAX_VALUE;
            for (int i = 0; i < rowCache.length; i++) {
                if (rowCache[i] == null) {
                    selectedEntry = i;
                    break;
                }
                if (rowCache[i].lastAccess < oldestTime) {
                    selectedEntry = i;
                    oldestTime = rowCache[i].lastAccess;
                }
            }
            rowCache[selectedEntry] = cacheEntry;
            // Always a real row: the window starts at most 5000 before sequenceNumber and holds up
            // to 10000 entries, cut off only at sequenceCount.
            return cacheEntry.getRow(sequenceNumber);
        } catch (IOException e) {
            throw new RuntimeIOException(e, rowNumbersFile, "");
        }
    }

    /**
     * One window of the row-number file. firstRow holds the sequence number of rows[0], and
     * lastAccess holds the accessClock stamp used for eviction.
     */
    private static class RowBySequenceCacheEntry {
        int[]   rows;
        int     firstRow;
        long    lastAccess;

        private RowBySequenceCacheEntry(int[] rows, int firstRow) {
            this.rows = rows;
            this.firstRow = firstRow;
        }

        public int getRow(int sequenceNumber) {
            if (sequenceNumber >= firstRow && sequenceNumber < firstRow + rows.length) {
                return rows[sequenceNumber - firstRow];
            }
            return -1;
        }
    }

    /**
     * Five windows of up to 10000 entries each, searched linearly by getRowNumber.
     */
    private RowBySequenceCacheEntry[] rowCache = new RowBySequenceCacheEntry[5];//caches chunks of the rows by sequence file
    private int unusedCounter = 0;
    /**
     * The row cache is hashed by row % rowBucketCount, and each hash slot holds
     * entriesPerRowBucket entries. Rows 5 and 205, for example, compete for the same ten slots.
     */
    private static int rowBucketCount = 200;
    private static int entriesPerRowBucket = 10;
    private SequencesInRowCache[][] sequencesInRowCache = new SequencesInRowCache[rowBucketCount][entriesPerRowBucket];//caches chunks of the sequences in rows, bucketed by row number

    /**
     * One row's sequences for the inclusive column-bucket range firstColumnBucket to
     * lastColumnBucket. The three arrays are parallel and are never written after construction.
     * The binary search in findSequenceIndex requires leadingGapsLengths to be in ascending order.
     */
    private static class SequencesInRowCache {
        int row;
        int firstColumnBucket;
        int lastColumnBucket;
        int[] sequenceNumbers;
        int[] leadingGapsLengths;
        int[] sequenceLengths;
        IntList sequenceNumberList;
        public long accessCounter;

        private SequencesInRowCache(int row, int firstColumnBucket, int lastColumnBucket, int[] sequenceNumbers, int[] leadingGapsLengths, int[] sequenceLengths) {
            this.row = row;
            this.firstColumnBucket = firstColumnBucket;
            this.lastColumnBucket = lastColumnBucket;
            this.sequenceNumbers = sequenceNumbers;
            this.leadingGapsLengths = leadingGapsLengths;
            this.sequenceLengths = sequenceLengths;
            sequenceNumberList = IntList.forValues(sequenceNumbers);
        }

        /**
         * Get the index of a sequence starting at the given column, or else of the first sequence starting after it.
         *
         * @param column - the column searched for
         * @return the sequence index, or -1 if there are no sequences
         */
        public int getIndexNearestTo(int column) {
            if (leadingGapsLengths.length == 0) {
                return -1;
            }

            return findSequenceIndex(column);

        }

        /**
         * start and end are inclusive columns, and a sequence covers the half-open span
         * [leadingGapsLength, leadingGapsLength + length). With fullyContained, one extra
         * neighbour is included on each side so the caller can find the nearest sequences from
         * inside a gap.
         */
        public Sequences getSequencesIntersecting(int start, int end, boolean fullyContained) {
            if (leadingGapsLengths.length == 0) {
                return emptySequences;
            }
            // Steps back one index, because a sequence that starts before start may still reach
            // it.
            int firstIndex = findSequenceIndex(start)-1;
            if (firstIndex < 0) firstIndex = 0;
            int lastIndex = findSequenceIndex(end);
            if (lastIndex >= leadingGapsLengths.length) {
                //all of the sequences start left of the range end
                lastIndex = leadingGapsLengths.length-1;
            }
            //now we have a good estimate of the interval:
            //if the first sequence is not actually included, move the start ahead one
            if (leadingGapsLengths[firstIndex] + sequenceLengths[firstIndex] <= start) firstIndex++;
            if (leadingGapsLengths[lastIndex] > end) lastIndex--;

            // For column 7 in the same example, the non-widened range is empty: sequence 0 ends at
            // 5 and sequence 1 starts at 10. Widening gives indices 0 and 1, the sequences on
            // either side of the gap.
            if (fullyContained) {
                //widen the range by one sequence on each side
                if (firstIndex > 0) firstIndex--;
                if (lastIndex < leadingGapsLengths.length-1) lastIndex++;
            }
            // The returned view is half-open, hence lastIndex + 1.
            if (lastIndex < firstIndex) return emptySequences;
            else return new SequencesBackedByCache(this, firstIndex, lastIndex + 1);
        }

        /**
         * A binary search on leadingGapsLengths. It returns an index whose lead equals column, or
         * else the insertion point, which is the first index with a larger lead. The result is
         * sequenceNumbers.length when every sequence starts before column.
         */
        private int findSequenceIndex(int column) {
            int low=0;
            int high= sequenceNumbers.length-1;
            while (low <= high) {
                int mid = (low + high) >> 1;
                int atMid = leadingGapsLengths[mid];
                if (atMid<column) {
                    low = mid+1;
                } else if (atMid <= column) {
                    return mid;
                } else {
                    high=mid-1;
                }
            }
            return low;
        }

        /**
         * Returns null when the entry is empty, unlike getSequencesIntersecting, which returns
         * emptySequences. The neighbour scans in getSequenceInRowNearestToColumn test for this
         * null.
         */
        public Sequences getLastSequence() {
            if (leadingGapsLengths.length == 0) {  return null;  }
            return new SequencesBackedByCache(this, leadingGapsLengths.length-1, leadingGapsLengths.length);
        }

        public Sequences getFirstSequence() {
            if (leadingGapsLengths.length == 0) {  return null;  }
            return new SequencesBackedByCache(this, 0, 1);
        }
    }

    /**
     * A list of sequence entries in which get(index) yields the sequence number.
     * getTrailingGapsStartIndex is the first column after the sequence's last residue.
     */
    static abstract class Sequences extends IntList {
        @Override
        public abstract int size();
        public abstract int getSequenceNumber(int index);
        public abstract int getLeadingGapsLength(int index);
        public abstract int getTrailingGapsStartIndex(int index);

        @Override
        public int get(int index) {
            return getSequenceNumber(index);
        }
    }

    /**
     * A list of sequences created by concatenating two or more other lists
     */
    private static class ConcatenatedSequences extends Sequences {
        private List<Sequences> sequenceParts;
        private int totalSize = 0;

        /**
         * totalSize is summed once here, so the parts must not change size afterwards.
         */
        private ConcatenatedSequences(List<Sequences> sequenceParts) {
            this.sequenceParts = sequenceParts;
            for (Sequences sp : sequenceParts) {
                totalSize += sp.size();
            }
        }

        public int size() {
            return totalSize;
        }

        private void checkIndex(int index) {
            if (index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("index=" + index + " but expected in range 0->" + size());
            }
        }

        public int getSequenceNumber(int index) {
            checkIndex(index);
            // Maps the global index into a part by subtracting part sizes in order. For example,
            // with part sizes 3 and 4, index 5 becomes index 2 of part 1. The cost grows with the
            // number of parts.
            int partNum = 0;
            while (index >= sequenceParts.get(partNum).size()) {
                index -= sequenceParts.get(partNum).size();
                partNum++;
            }
            return sequenceParts.get(partNum).getSequenceNumber(index);
        }

        public int getLeadingGapsLength(int index) {
            checkIndex(index);
            int partNum = 0;
            while (index >= sequenceParts.get(partNum).size()) {
                index -= sequenceParts.get(partNum).size();
                partNum++;
            }
            return sequenceParts.get(partNum).getLeadingGapsLength(index);
        }

        public int getTrailingGapsStartIndex(int index) {
            checkIndex(index);
            int partNum = 0;
            while (index >= sequenceParts.get(partNum).size()) {
                index -= sequenceParts.get(partNum).size();
                partNum++;
            }
            return sequenceParts.get(partNum).getTrailingGapsStartIndex(index);
        }
    }

    /**
     * A list of sequences that has a single sequence.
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
         * Convenience method to pull a single entry out of another list
         * @param sequences the list to pull the entry out of.
         * @param index - the index whose sequence will be this list's only sequence.
         */
        public SequencesSingle(Sequences sequences, int index) {
            // Copies the three values at construction, so the result no longer refers to the
            // source list.
            this(sequences.getSequenceNumber(index), sequences.getLeadingGapsLength(index), sequences.getTrailingGapsStartIndex(index));
        }

        public int size() {
            return 1;
        }

        public int getSequenceNumber(int index) {
            if (index != 0) throw new IndexOutOfBoundsException("index=="+index+" but size==1");
            return sequenceNumber;
        }

        public int getLeadingGapsLength(int index) {
            if (index != 0) throw new IndexOutOfBoundsException("index=="+index+" but size==1");
            return leadingGapsLength;
        }

        public int getTrailingGapsStartIndex(int index) {
            if (index != 0) throw new IndexOutOfBoundsException("index=="+index+" but size==1");
            return trailingGapsStartIndex;
        }
    }
    /**
     * A single shared instance returned for every empty result.
     */
    private static Sequences emptySequences = new Sequences() {
        public int size() {
            return 0;
        }

        public int getSequenceNumber(int index) {
            throw new IndexOutOfBoundsException("size==0");
        }

        public int getLeadingGapsLength(int index) {
            throw new IndexOutOfBoundsException("size==0");
        }

        public int getTrailingGapsStartIndex(int index) {
            throw new IndexOutOfBoundsException("size==0");
        }
    };

    /**
     * A view over the half-open index range [startIndex, endIndex) of a cache entry's arrays.
     * Nothing is copied. Eviction only replaces a slot reference, so a view keeps working after
     * its entry leaves the cache.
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
            return endIndex-startIndex;
        }

        public int getSequenceNumber(int index) {
            checkIndex(index);
            return cache.sequenceNumbers[index+startIndex];
        }

        private void checkIndex(int index) {
            if (index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("index=" + index + " but expected in range 0->" + size());
            }
        }

        public int getLeadingGapsLength(int index) {
            checkIndex(index);
            return cache.leadingGapsLengths[index+startIndex];
        }

        public int getTrailingGapsStartIndex(int index) {
            checkIndex(index);
            // The trailing-gap start is computed from the lead and length rather than stored. For
            // example, lead 10 and length 5 give column 15.
            return cache.leadingGapsLengths[index+startIndex] + cache.sequenceLengths[index+startIndex];
        }
    }


    /**
     * Returns the sequence number covering the column. If the column lies in a gap, it returns the
     * nearer of the sequences on either side; distances are measured from the end of the left one
     * and to the start of the right one, and ties go to the left.
     */
    public int getSequenceInRowNearestToColumn(int row, int column) {
        checkRowNumber(row);
        // Out-of-range columns are clamped to the alignment rather than rejected.
        if (column < 0) {
            column = 0;
        }
        if (column >= columnCount) {
            column = Math.max(0, columnCount-1);
        }

        int columnBucketStart = column / AlignmentLayoutBuilder.hashBucketSize;

        SequencesInRowCache cache = loadSequencesInRowCache(row, columnBucketStart);
        //special case for the first column of the row
        Sequences sequences = column==0 ? cache.getFirstSequence() : cache.getSequencesIntersecting(column, column, false);
        if (sequences.size() > 0) {
            // More than one sequence covering a single column means sequences in the row overlap,
            // which this lookup does not accept.
            if (sequences.size() > 1) {
                throw new IllegalStateException();
            }
            return sequences.get(0);
        }
        //if we get to here the column is in a gap, not on a sequence
        sequences = cache.getSequencesIntersecting(column, column, true);
        if (sequences.size() == 2) {
            // Continuing the column 7 example: 7 - 5 = 2 is at most 10 - 7 = 3, so the left
            // sequence wins.
            return sequences.get(column - sequences.getTrailingGapsStartIndex(0) <= sequences.getLeadingGapsLength(1)-column ? 0 : 1);
        }
        //otherwise we load the nearest sequence to the left and right from the neighbouring buckets and pick the closest
        Sequences sequenceLeft = null;
        Sequences sequenceRight = null;
        // Only one neighbour was found inside this cache entry. Its start position decides whether
        // it lies to the left or the right of the column.
        if (sequences.size() == 1) {
            if (sequences.getLeadingGapsLength(0) < column) {
                sequenceLeft = sequences;
            } else {
                sequenceRight = sequences;
            }
        }
        // Walks buckets leftward, loading each one, until some bucket has a last sequence or
        // bucket 0 has been tried.
        for (int bucketLeft = columnBucketStart-1;sequenceLeft == null && bucketLeft >=0; bucketLeft--) {
            cache = loadSequencesInRowCache(row, bucketLeft);
            sequenceLeft = cache.getLastSequence();
        }
        // Walks buckets rightward up to and including the bucket that holds column columnCount.
        for (int bucketRight = columnBucketStart+1;sequenceRight == null && bucketRight <= getNumberOfColumnsInAlignment()/AlignmentLayoutBuilder.hashBucketSize; bucketRight++) {
            cache = loadSequencesInRowCache(row, bucketRight);
            sequenceRight = cache.getFirstSequence();
        }
        if (sequenceRight == null && sequenceLeft == null) throw new IllegalStateException("There should be a sequence in every row");
        if (sequenceRight == null) {
            return sequenceLeft.get(0);
        }
        if (sequenceLeft == null) {
            return sequenceRight.get(0);
        }
        return column - sequenceLeft.getTrailingGapsStartIndex(0) <= sequenceRight.getLeadingGapsLength(0)-column ? sequenceLeft.get(0) : sequenceRight.get(0);
    }

    /**
     * start and end are inclusive and clamped to the alignment. A start beyond the end after
     * clamping produces an empty result from getSequencesIntersecting.
     */
    public IntList getSequencesInRowIntersectingRange(int row, int start, int end) {
        checkRowNumber(row);
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }
        if (end >= columnCount) {
            end = Math.max(0, columnCount-1);
        }
        if (start >= columnCount) {
            start = Math.max(0, columnCount-1);
        }
        int firstBucket = start / AlignmentLayoutBuilder.hashBucketSize;
        int lastBucket = end / AlignmentLayoutBuilder.hashBucketSize;
        SequencesInRowCache cache = loadSequencesInRowCache(row, firstBucket);
        Sequences firstBucketMatches = cache.getSequencesIntersecting(start, end, false);
        // A single cache entry can span several column buckets, for example a whole row without a
        // bucket table. In that case no further reads are needed.
        if (cache.firstColumnBucket <= firstBucket && cache.lastColumnBucket >= lastBucket ) {
            //all the sequences in the range are contained in one entry of the cache
            return firstBucketMatches;
        }

        List<Sequences> lists = new ArrayList<Sequences>();
        lists.add(firstBucketMatches);
        //ok we have more than one bucket to load in this case: add the sequences from each bucket
        for (int bucket = cache.lastColumnBucket+ 1; bucket <= lastBucket; bucket++) {
            cache = loadSequencesInRowCache(row, bucket);
            Sequences moreMatches = cache.getSequencesIntersecting(start, end, false);
            if (moreMatches.size() > 0) {
                lists.add(moreMatches);
            }
        }
        return new ConcatenatedSequences(lists);
    }

    private void checkRowNumber(int row) {
        if (row < 0 || row >= getNumberOfRows()) 
            throw new IndexOutOfBoundsException("rowNumber="+row+" but expected in range 0->"+getNumberOfRows());
    }
    private void checkSequenceNumber(int position) {
        if (position < 0 || position >= getNumberOfSequences())
            throw new IndexOutOfBoundsException("sequenceNumber="+position+" but expected in range 0->"+getNumberOfSequences());
    }

    /**
     * One counter serves both caches as a recency stamp. It is incremented on every hit and every
     * insert, and lower values are evicted first.
     */
    private long accessClock = 0;
    /**
     * The file starts with rowCount + 1 ints. Entry r gives row r's start, counted in ints, within
     * the data that follows that table. A row's data is a bucket count, that many bucket start
     * indices, and then one 12-byte triple (sequence number, leading gaps, length) per sequence.
     */
    private synchronized SequencesInRowCache loadSequencesInRowCache(int row, int bucket) {
        long[] time;
        time = new long[1000];
        int timeCount=0;
        int rowCacheBucket = row % rowBucketCount;
        for (int i = 0; i < entriesPerRowBucket; i++) {
            SequencesInRowCache cache = sequencesInRowCache[rowCacheBucket][i];
            if (cache != null && cache.row == row && cache.firstColumnBucket <= bucket && cache.lastColumnBucket >= bucket) {
                cache.accessCounter = accessClock++;
                return cache;
            }
        }
        try {
            time[timeCount++] = System.currentTimeMillis();
            if (sequencesInRowFileAccess == null) {
                sequencesInRowFileAccess = FileUtilities.newRandomAccessFileWithRetry(sequencesInRowFile, "r");
            }
            FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.sequencesInRowFile3");
            // Reading two consecutive offsets gives both this row's start and the next row's
            // start. The table's extra final entry makes this work for the last row.
            sequencesInRowFileAccess.seek(4*row);
            FileAccessStatistics2.recordFileRead("AlignmentLayout.sequencesInRowFile3", 12);
            int thisRowStart = sequencesInRowFileAccess.readInt();
            int nextRowStart = sequencesInRowFileAccess.readInt();
            
            long hashTableEnd = ((long)rowCount + 1)*4 + (long)thisRowStart*4;

            FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.sequencesInRowFile3");
            sequencesInRowFileAccess.seek(hashTableEnd);
            time[timeCount++] = System.currentTimeMillis();
            int hashCount = sequencesInRowFileAccess.readInt();
            // A row's length in ints is 1 + hashCount + 3 × sequences, which this solves for the
            // number of sequences.
            int totalSequencesAtCurrentRow = (nextRowStart-thisRowStart-1-hashCount)/3;
            int columnBucketStart = 0;
            // With no bucket table, the whole row is loaded and the entry is marked as covering
            // every column bucket.
            int columnBucketEnd = columnCount/AlignmentLayoutBuilder.hashBucketSize+1;
            time[timeCount++] = System.currentTimeMillis();
            if (hashCount > 0) {
                DataInputStream dis = createBufferedStream(sequencesInRowFileAccess, hashCount*4);
                int[] hashes = new int[hashCount];
                int countEqualHashes = 0;

                FileAccessStatistics2.recordFileRead("AlignmentLayout.sequencesInRowFile3", hashCount*4);
                for (int i = 0; i < hashCount; i++) {
                    hashes[i] = dis.readInt();
                    // Counts the buckets whose start index equals the first bucket's. Those
                    // leading buckets are loaded together as one entry.
                    if (hashes[i] == hashes[0])
                        countEqualHashes++;
                    if (i > 0) {
                        // Start indices must not decrease, because sizes are computed as
                        // differences between them.
                        if (hashes[i] < hashes[i-1]) {
                            throw new IllegalStateException("hash sizes for row "+row+" decrease at index "+i+": "+hashes[i-1]+", "+hashes[i]+" all: "+Arrays.toString(hashes));
                        }
                    }
                }
                long accessIndex = 0;
                // For example, with hashes [0, 0, 0, 4, 9] and 12 sequences, bucket 1 loads
                // buckets 0 to 2 from the start, holding 4 − 0 = 4 triples. Bucket 3 loads 9 − 4 =
                // 5 triples starting 48 bytes in. Bucket 4 is the last bucket, so it takes 12 − 9
                // = 3.
                if (bucket < countEqualHashes) {
                    columnBucketStart = 0;
                    columnBucketEnd = countEqualHashes-1;
                } else {
                    columnBucketStart = bucket;
                    columnBucketEnd = bucket;
                    accessIndex = hashes[bucket]* 12L;
                }

                FileAccessStatistics2.recordRandomAccessFileSeek("AlignmentLayout.sequencesInRowFile4");
                // Skips the count int and the hashCount start indices to reach the first triple,
                // then skips accessIndex bytes to reach the chosen bucket.
                sequencesInRowFileAccess.seek(hashTableEnd + ((long)hashCount+1)*4+accessIndex);
                if (columnBucketEnd+1 == hashes.length) {
                    totalSequencesAtCurrentRow = totalSequencesAtCurrentRow - hashes[columnBucketStart];
                } else {
                    totalSequencesAtCurrentRow = hashes[columnBucketEnd + 1] - hashes[columnBucketStart];
                }
                if (totalSequencesAtCurrentRow < 0) {
                    GeneralUtilities.println("rowSize="+totalSequencesAtCurrentRow);
                }
            }
            if (totalSequencesAtCurrentRow < 0) {
                GeneralUtilities.println("rowSize="+totalSequencesAtCurrentRow);
            }
            int[] sequenceNumbers = new int[totalSequencesAtCurrentRow];
            int[] leadingGapsLengths = new int[totalSequencesAtCurrentRow];
            int[] sequenceLengths = new int[totalSequencesAtCurrentRow];

            time[timeCount++] = System.currentTimeMillis();
            // The guard keeps the buffer size positive, as BufferedInputStream requires. An empty
            // entry is still cached so repeated lookups do not reread the file.
            if (totalSequencesAtCurrentRow > 0) {
                //we read the data in one shot and split it up in memory afterwards
                DataInputStream dis = createBufferedStream(sequencesInRowFileAccess, totalSequencesAtCurrentRow*12);
                FileAccessStatistics2.recordFileRead("AlignmentLayout.sequencesInRowFile", totalSequencesAtCurrentRow*12);
                for (int i = 0; i < totalSequencesAtCurrentRow; i++) {
                    sequenceNumbers[i] = dis.readInt();
                    leadingGapsLengths[i] = dis.readInt();
                    sequenceLengths[i] = dis.readInt();
                }
            }
            time[timeCount++] = System.currentTimeMillis();

            StringBuilder timeMessage = new StringBuilder();
            for (int i = 1; i < timeCount; i++) {
                if (timeMessage.length() > 0) {
                    timeMessage.append(", ");
                }
                timeMessage.append(StringUtilities.commaFormat(time[i]-time[0]));
            }
            SequencesInRowCache newEntry = new SequencesInRowCache(row, columnBucketStart, columnBucketEnd, sequenceNumbers, leadingGapsLengths, sequenceLengths);
            newEntry.accessCounter = accessClock++;
            int selectedEntry = -1;
            long oldestTime = Long.MAX_VALUE;
            // Eviction looks only at the ten slots of this row's hash bucket. It takes an empty
            // slot first, otherwise the one with the smallest accessCounter.
            for (int i = 0; i < entriesPerRowBucket; i++) {
                SequencesInRowCache currentEntry = sequencesInRowCache[rowCacheBucket][i];
                if (currentEntry == null) {
                    selectedEntry = i;
                    break;
                }
                if (currentEntry.accessCounter < oldestTime) {
                    oldestTime = currentEntry.accessCounter;
                    selectedEntry = i;
                }
            }

            sequencesInRowCache[rowCacheBucket][selectedEntry] = newEntry;
            return newEntry;
        } catch (IOException e) {
            throw new RuntimeIOException(e, sequencesInRowFile, "");
        }
    }
    /**
     * The buffer is sized to exactly the bytes needed, so each block is fetched in one buffered
     * read.
     */
    private static DataInputStream createBufferedStream(RandomAccessFile file, int neededBytes) {
        return new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(file), neededBytes));
    }

    /**
     * Reads one entry of the width chosen by bytesNeededFor. The 1- and 2-byte forms are read
     * unsigned, so row indices up to 255 and 65535 decode correctly.
     */
    private int readEntry(DataInput input, int bytesPerRowEntry) throws IOException {
        int rowNum;
        if (bytesPerRowEntry == 1) {
            rowNum = input.readUnsignedByte();
        } else if (bytesPerRowEntry == 2) {
            rowNum = input.readUnsignedShort();
        } else {
            rowNum = input.readInt();
        }
        return rowNum;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the file handles when the instance is collected. closeFiles nulls them, so they
        // would be reopened on the next query.
        super.finalize();
        closeFiles();
    }

    private synchronized void closeFiles() {
        if (rowNumbersFileAccess != null) {
            try {
                rowNumbersFileAccess.close();
            } catch (IOException e) {
                e.printStackTrace();   
            }
            rowNumbersFileAccess = null;
        }
        if (sequencesInRowFileAccess != null) {
            try {
                sequencesInRowFileAccess.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sequencesInRowFileAccess = null;
        }
    }

    /**
     * The number of columns covered when each of a row bucket's ten entries holds one column
     * bucket.
     */
    public static int getMaximumColumnsCached() {
        return entriesPerRowBucket * AlignmentLayoutBuilder.hashBucketSize;
    }
}
