package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;

import jebl.util.ProgressListener;

/**
 * an object that is passed the entries (sequence rows) from an alignment, one at a time, and is able to calculate
 * the y coordinate for each of the entries.
 */
class AlignmentLayoutBuilder {
    private int sequenceCount = 0;
    /**
     * Width, in alignment columns, of one section of a row: the layout caches the sequences of a row
     * section by section.
     */
    public static final int COLUMNS_PER_BLOCK = 10000;
    private boolean hasPairedReads = false;
    private int sequenceLength = 0;
    /**
     * Number of sequences in a row above which hash start positions are kept for that row.
     */
    static int hashSequenceThreshold = 1000;
    /**
     * Size of bucket in bp when putting positions in buckets for hashing.
     */
    static int hashBucketSize = 100000;
    private SingleLayoutBuilder linkNoPairsBuilder;
    private SingleLayoutBuilder linkNearbyPairsBuilder;
    private SingleLayoutBuilder linkAllPairsBuilder;
    private AlignmentLayout linkNoPairsLayout;
    private AlignmentLayout linkNearbyPairsLayout;
    private AlignmentLayout linkAllPairsLayout;


    public int getNumberOfSequences() {
        return sequenceCount;
    }

    /** @return true if any sequence was added with a mate (see {@link #addSequenceWithMate}) */
    public boolean hasPairedReads() {
        return hasPairedReads;
    }

    public AlignmentLayoutBuilder(int sequenceLength, int linkNoPairsMaxLinkDistance,
                                  int maxLinkDistance) throws DocumentOperationException {
        try {
            linkNoPairsBuilder = new SingleLayoutBuilder("linkNoPairs", sequenceLength, linkNoPairsMaxLinkDistance, false, false);
            linkNearbyPairsBuilder = new SingleLayoutBuilder("linkNearbyPairs", sequenceLength, maxLinkDistance, true, false);
            linkAllPairsBuilder = new SingleLayoutBuilder("linkAllPairs", sequenceLength, maxLinkDistance, true, true);
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Adds a sequence to the set being laid out.  This sequence is not considered to be one
     * of a paired set.
     */
    public void addSequence(SequenceCharSequence charSequence) throws IOException {
        addSequenceWithMate(charSequence, -1, 0, 0, false, false);
    }

    /**
     * Append a sequence to the set being laid out, marking it as a mate of another entry already added.
     *
     * @param charSequence          the entry to add
     * @param mateEntryIndex        the index of the other sequence in this pair. This entry must have been added using
     *                              this method too. -1 can be used to indicate that this entry doesn't have a paired mate.
     * @param mateTrailingGapsStart if there is a mate then this should be the position of the start of the trailing gaps
     *                              before the mate. If there is no mate or the mate overlaps this sequence this shall be 0
     * @param mateEnd               if not paired this will just be 0. If paired then it is the index for the end of the
     *                              internal sequence. If mateEnd is greater than mateTrailingGapsStart then trailing gaps will be included. If mateEnd is
     *                              less than mateTrailingGapsStart with the mate overlapping then the remaining sequence (which will be the mate) is assumed to
     *                              make something that looks like it might have originally been a pair of sequences
     * @param mateOverlaps          true if mate overlaps this sequence layout.  For sequence pairs this should be
     *                              true if and only if the calculated fragment size was negative.
     * @param mateTooClose          false: Display mate only if enabled and the alignment gap size between this (1st)
     *                              sequence and its mate is greater than the specified minimum. <br/>
     *                              true: Always display mate.<br/>
     *                              Note that if mateTooClose is true then the sequences should be added in sorted order
     * @throws IOException
     */
    public void addSequenceWithMate(SequenceCharSequence charSequence, int mateEntryIndex, int mateTrailingGapsStart,
                                    int mateEnd, boolean mateOverlaps, boolean mateTooClose)
            throws IOException {
        // Once any of the three layouts has been built, its builder has been replayed and sorted,
        // so no more entries may be added.
        if(linkNoPairsLayout != null || linkNearbyPairsLayout != null || linkAllPairsLayout != null) {
            throw new IllegalStateException("Already finished adding sequences");
        }

        // The first sequence fixes the alignment length. Every later sequence must match it
        // exactly, because all positions share one coordinate space.
        if (sequenceCount == 0) {
            sequenceLength = charSequence.length();
        } else {
            if (charSequence.length() != sequenceLength) {
                throw new IllegalArgumentException("sequence length = " + charSequence.length() +
                        " but expected " + sequenceLength);
            }
        }

        int leadingGaps = charSequence.getLeadingGapsLength();
        if (mateEntryIndex >= 0) {
            hasPairedReads = true;
        }

        // Entry indices are assigned in the order sequences are added, so sequenceCount is the
        // index this sequence is about to get.
        if (mateEntryIndex == sequenceCount) {
            throw new IllegalArgumentException("a sequence can't be its own mate:" + mateEntryIndex);
        }
        // When the mate comes later, this sequence is the first of the pair. It carries the
        // combined entry, so the mate's span has to fit the sorted-start rule.
        if (mateEntryIndex > sequenceCount) {
            //assume that the mate will be added at some later point

            if (mateEnd < leadingGaps) {
                throw new IllegalArgumentException("mate should be sorted to be after this sequence " +
                        "mateTrailingGapsStartIndex=" + mateEnd + " charSequence.getLeadingGapsLength()=" +
                        charSequence.getLeadingGapsLength() + " mateIndex=" + mateEntryIndex +
                        " numberOfSequences=" + sequenceCount);
            }
            if (!mateOverlaps) {
                if (mateEnd < charSequence.getTrailingGapsStartIndex()) {
                    throw new IllegalArgumentException("mate should be flagged as overlapping");
                }
            }
        }

        // The no-pairs layout always gets every sequence on its own, with no mate and in the first
        // pass.
        linkNoPairsBuilder.addEntry(leadingGaps, charSequence.getTrailingGapsStartIndex(), false, sequenceCount, -1, 0, 0);

        // A sequence with no mate, or whose mate overlaps it, is laid out as a single entry in
        // both pair layouts.
        if (mateEntryIndex == -1 || mateOverlaps) {
            //There are no mates or the mates overlap this sequence
            linkNearbyPairsBuilder.addEntry(leadingGaps, charSequence.getTrailingGapsStartIndex(), false, sequenceCount, -1, 0, 0);
            linkAllPairsBuilder.addEntry(leadingGaps, charSequence.getTrailingGapsStartIndex(), false, sequenceCount, -1, 0, 0);
        } else {
            //!mateTooClose that means that if the bp gap is greater than minBpGap then we draw pairs.  otherwise
            //we don't. In other words everything in the nearbyPairsBuilder should have the opposite setting for
            //doOnSecondIteration
            if (mateTooClose) {
                if (mateEntryIndex > sequenceCount) {
                    linkNearbyPairsBuilder.addEntry(leadingGaps, charSequence.getTrailingGapsStartIndex(),
                            false, sequenceCount,
                            mateEntryIndex, mateTrailingGapsStart, mateEnd);
                }
            } else {
                // Pairs that are not too close are laid out individually in the nearby layout, but
                // in the second pass. They therefore land in rows after every linked pair.
                linkNearbyPairsBuilder.addEntry(leadingGaps, charSequence.getTrailingGapsStartIndex(),
                        true, sequenceCount, -1, 0, 0);
            }
            // In the all-pairs layout only the earlier sequence of a pair adds an entry, and it
            // covers both sequences. Pairs that are not too close go to the second pass.
            if (mateEntryIndex > sequenceCount) {
                linkAllPairsBuilder.addEntry(leadingGaps, charSequence.getTrailingGapsStartIndex(), !mateTooClose, sequenceCount, mateEntryIndex, mateTrailingGapsStart, mateEnd);
            }
        }
        sequenceCount++;
    }

    /**
     * Each layout is built lazily on the first call and then cached. Later calls return the same
     * layout and ignore the listener and limits they are given.
     */
    public AlignmentLayout getLinkNoPairsLayout(ProgressListener progressListener, int maxBufferSize, int maxMemoryMb) throws DocumentOperationException {
        if(linkNoPairsLayout == null) {
            linkNoPairsLayout = new AlignmentLayout(linkNoPairsBuilder, sequenceLength, progressListener, maxBufferSize, maxMemoryMb);
        }
        return linkNoPairsLayout;
    }

    public AlignmentLayout getLinkNearbyPairsLayout(ProgressListener progressListener, int maxBufferSize, int maxMemoryMb) throws DocumentOperationException {
        if(linkNearbyPairsLayout == null) {
            linkNearbyPairsLayout = new AlignmentLayout(linkNearbyPairsBuilder, sequenceLength, progressListener, maxBufferSize, maxMemoryMb);
        }
        return linkNearbyPairsLayout;
    }

    public AlignmentLayout getLinkAllPairsLayout(ProgressListener progressListener, int maxBufferSize, int maxMemoryMb) throws DocumentOperationException {
        if(linkAllPairsLayout == null) {
            linkAllPairsLayout = new AlignmentLayout(linkAllPairsBuilder, sequenceLength, progressListener, maxBufferSize, maxMemoryMb);
        }
        return linkAllPairsLayout;
    }

    @Override
    protected void finalize() throws Throwable {
        closeTempFilesAndCleanup();
        super.finalize();
    }

    public void closeTempFilesAndCleanup() throws DocumentOperationException {
        try {
            linkNearbyPairsBuilder.close();
            linkNearbyPairsBuilder.close();
            linkAllPairsBuilder.close();
        } catch (IOException e) {
            e.printStackTrace();
            assert false;
        }
    }

    /**
     * Creates a temp file and makes a DataOutputStream available for writing to.
     */
    static class TempFileWriter {
        File file;
        DataOutputStream output;

        TempFileWriter(String prefix) throws IOException {
            // The prefix keeps the temp files of the different builders and passes apart by name.
            file = FileUtilities.createTempFile("AlignmentLayoutTemp" + prefix, "", true);
            output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        }

        public void close() throws IOException {
            if (output != null) {
                output.close();
            }
            output = null;
        }

        public DataInputStream read() throws FileNotFoundException {
            return new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(file)));
        }

        public void writeInt(int i) throws IOException {
            output.writeInt(i);
        }

        /**
         * A temp file that survives deletion is treated as an error rather than left behind
         * silently.
         */
        public void delete() {
            file.delete();
            if (file.exists()) {
                throw new IllegalStateException("file " + file + " size=" + file.length() + " still exists");
            }
        }
    }

    /**
     * Creates a temp file and makes a GeneiousObjectOutputStream available for writing to.
     */
    static class TempGeneiousFileWriter {
        File file;
        GeneiousObjectOutputStream output;

        TempGeneiousFileWriter(String prefix) throws IOException {
            file = FileUtilities.createTempFile("AlignmentLayoutTemp" + prefix, "", true);
            output = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)), 100);
        }

        public void close() throws IOException {
            if (output != null) {
                output.close();
            }
            output = null;
        }

        public GeneiousObjectInputStream read() throws IOException {
            return new GeneiousObjectInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(file)));
        }

        public void writeInt(int i) throws IOException {
            output.writeInt(i);
        }

        public void delete() {
            file.delete();
            if (file.exists()) {
                throw new IllegalStateException("file " + file + " size=" + file.length() + " still exists");
            }
        }
    }

    /**
     * internal objects used in layout the sequences for independent linkage rules
     */
    static class LayoutInformation {
        final int sequenceNumber1;
        final int startIndex;
        final int endIndex;
        final int sequenceNumber2;
        final int mateStartIndex;
        final int mateEndIndex;
        final boolean doOnSecondIteration;

        /**
         * Create a new layout information object.
         *
         * @param doOnSecondIteration    true if these should be layed out in a second pass after the non mate sequences.
         */
        private LayoutInformation(int sequenceNumber1, int startIndex, int endIndex,
                                  int sequenceNumber2, int mateStartIndex,
                                  int mateEndIndex, boolean doOnSecondIteration) {
            this.sequenceNumber1 = sequenceNumber1;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.sequenceNumber2 = sequenceNumber2;
            this.mateStartIndex = mateStartIndex;
            this.mateEndIndex = mateEndIndex;
            this.doOnSecondIteration = doOnSecondIteration;
        }

        /**
         * This reads one record in exactly the format write2 produces. The two mate fields are
         * present only when sequenceNumber2 is not negative, so both methods must change together.
         */
        private LayoutInformation(DataInput input) throws IOException {
            sequenceNumber1 = input.readInt();
            startIndex = input.readInt();
            endIndex = input.readInt();
            sequenceNumber2 = input.readInt();
            if (sequenceNumber2 >= 0) {
                mateStartIndex = input.readInt();
                mateEndIndex = input.readInt();
            } else {
                mateStartIndex = 0;
                mateEndIndex = 0;
            }
            doOnSecondIteration = input.readBoolean();
        }

        private void write2(DataOutput output) throws IOException {
            output.writeInt(sequenceNumber1);
            output.writeInt(startIndex);
            output.writeInt(endIndex);
            output.writeInt(sequenceNumber2);
            if (sequenceNumber2 >= 0) {
                output.writeInt(mateStartIndex);
                output.writeInt(mateEndIndex);
            }
            output.writeBoolean(doOnSecondIteration);
        }

        public String toString() {
            return "LayoutInformation{" +
                    "sequenceNumber1=" + sequenceNumber1 +
                    ", startIndex=" + startIndex +
                    ", endIndex=" + endIndex +
                    ", sequenceNumber2=" + sequenceNumber2 +
                    ", mateStartIndex=" + mateStartIndex +
                    ", mateEndIndex=" + mateEndIndex +
                    ", doOnSecondIteration=" + doOnSecondIteration +
                    '}';
        }
    }

    /**
     * This records the row assigned to one sequence, together with its leading gaps and the length
     * of its non-gap span.
     */
    private static class LayoutResult {
        final int sequenceNumber;
        final int rowNumber;
        final int leadingGapsLength;
        final int internalSequenceLength;

        private LayoutResult(int sequenceNumber, int rowNumber, int leadingGapsLength, int internalSequenceLength) {
            this.sequenceNumber = sequenceNumber;
            this.rowNumber = rowNumber;
            this.leadingGapsLength = leadingGapsLength;
            this.internalSequenceLength = internalSequenceLength;
        }

        private LayoutResult(GeneiousObjectInputStream input) throws IOException {
            sequenceNumber = input.readInt();
            rowNumber = input.readInt();
            leadingGapsLength = input.readInt();
            internalSequenceLength = input.readInt();
        }

        public void write(GeneiousObjectOutputStream output) throws IOException {
            output.writeInt(sequenceNumber);
            output.writeInt(rowNumber);
            output.writeInt(leadingGapsLength);
            output.writeInt(internalSequenceLength);
        }

        static ExternalSort.Serializer<LayoutResult> serializer = new ExternalSort.Serializer<LayoutResult>() {
            public void write(GeneiousObjectOutputStream output, LayoutResult result) throws IOException {
                result.write(output);
            }

            public LayoutResult read(GeneiousObjectInputStream input) throws IOException {
                return new LayoutResult(input);
            }
        };


        static Comparator<LayoutResult> bySequenceNumber = new Comparator<LayoutResult>() {
            public int compare(LayoutResult layoutResult, LayoutResult layoutResult1) {
                return layoutResult.sequenceNumber - layoutResult1.sequenceNumber;
            }
        };
        /**
         * Results are ordered by row, and by sequence number within a row. The sequences-in-row
         * file depends on this order.
         */
        static Comparator<LayoutResult> byRowNumber = new Comparator<LayoutResult>() {
            public int compare(LayoutResult layoutResult, LayoutResult layoutResult1) {
                int rowDiff = layoutResult.rowNumber - layoutResult1.rowNumber;
                if (rowDiff != 0) {
                    return rowDiff;
                }
                return layoutResult.sequenceNumber - layoutResult1.sequenceNumber;
            }
        };

        @Override
        public String toString() {
            return "LayoutResult{" +
                    "sequenceNumber=" + sequenceNumber +
                    ", rowNumber=" + rowNumber +
                    ", leadingGapsLength=" + leadingGapsLength +
                    ", internalSequenceLength=" + internalSequenceLength +
                    '}';
        }
    }

    /**
     * This builder lays out the entries of one linkage rule. Entries are first spooled to a
     * first-pass or second-pass temp file. process then replays both files with greedy first-fit
     * row packing.
     */
    static class SingleLayoutBuilder {
        /**
         * The number of sequences that have been added.  For each context that consists of a pair of mated sequences
         * there will be two sequence objects attached to the context and so this number may be one larger than the
         * number of contexts referenced.
         */
        private int sequenceCount;

        /**
         * The number of entries placed in each row.
         */
        private int[] positionCounts = new int[100];

        /**
         * The row count of the first pass, added to the row indices of entries placed in the second pass.
         */
        private int rowOffset = 0;
        /**
         * Kind of like end positions but with an extra linkDistance added on.
         * When placing an entry we take the first row whose value is not greater than
         * the start of the entry and add the entry to that row.
         */
        private int[] rowMaxEnds = new int[100];
        /**
         * The minimum of rowMaxEnds for each block of 16 rows, so that blocks in which
         * no row has room for an entry can be skipped.
         */
        private int[] blockMinimums = new int[10];

        /**
         * This is the number of rows.  If secondPassStarted is true the
         * actual number of rows is this + rowOffset
         */
        private int rowCount = 0;
        /**
         * Set once the first entry of the second pass has been laid out.
         */
        private boolean secondPassStarted = false;

        private final String linkageName;
        private final int sequenceLength;
        private final int maxLinkDistance;
        private final boolean linksPairs;
        private final boolean linksAllPairs;

        private int lastStartIndex = 0;
        private int firstPassCount = 0;
        private int secondPassCount = 0;
        /**
         * The rowCount when we were done with the first pass
         */
        private int linkedRowCount = 0;
        private TempFileWriter firstPassWriter = null;
        private TempFileWriter secondPassWriter = null;
        private ExternalSort<LayoutResult> bySequenceSorter;
        private ExternalSort<LayoutResult> byRowSorter;
        private RowHashStartPositions[] rowHashes;

        public int getNumberOfSequences() {
            return sequenceCount;
        }

        public int getNumberOfRowsWithLinkedPairs() {
            if (!linksPairs) {
                return 0;
            } else if (linksAllPairs) {
                return rowCount;
            }
            return linkedRowCount;
        }

        private SingleLayoutBuilder(String linkageName, int sequenceLength,
                                    int maxLinkDistance, boolean linksPairs, boolean linksAllPairs) throws IOException {
            this.linkageName = linkageName;
            this.sequenceLength = sequenceLength;
            this.maxLinkDistance = maxLinkDistance;
            this.linksPairs = linksPairs;
            this.linksAllPairs = linksAllPairs;
        }

        /**
         * The first pass is replayed before the second. Second-pass entries are stacked in new
         * rows below all first-pass rows.
         */
        void process(ProgressListener overallProgressListener, ProgressListener progressListener1, ProgressListener progressListener2) throws IOException, DocumentOperationException.Canceled {

            bySequenceSorter = new ExternalSort<LayoutResult>(LayoutResult.serializer, LayoutResult.bySequenceNumber, progressListener1, sequenceCount);
            byRowSorter = new ExternalSort<LayoutResult>(LayoutResult.serializer, LayoutResult.byRowNumber, progressListener2, sequenceCount);

            replayPass(firstPassCount, firstPassWriter, overallProgressListener, 0, secondPassCount);
            // linkedRowCount is the number of rows holding first-pass entries.
            // getNumberOfRowsWithLinkedPairs reports it.
            linkedRowCount = rowCount;
            replayPass(secondPassCount, secondPassWriter, overallProgressListener, firstPassCount, 0);
            // rowCount was reset when the second pass began, so the first-pass rows are added back
            // here.
            rowCount += rowOffset;

        }

        private void replayPass(int mergeCount, TempFileWriter tempFileWriter, ProgressListener progressListener, int progressOffset, int progressOtherPass) throws IOException, DocumentOperationException.Canceled {
            if (mergeCount > 0) {
                tempFileWriter.close();
                DataInputStream mergeInput = tempFileWriter.read();
                // The countdown starts part-way so that progress checks stay on a 1000-entry
                // rhythm across both passes. For example, with progressOffset=2500 the first check
                // comes after 500 entries, when 3000 entries have been done in total.
                int progressCheckCountDown = 1000 - progressOffset % 1000;
                //we're making a second pass over all the sequences that
                //were in the input already
                for (int i = 0; i < mergeCount; i++) {
                    if (progressCheckCountDown-- == 0) {
                        progressListener.setMessage(String.format("Done %,d of %,d", i + progressOffset, progressOffset + mergeCount + progressOtherPass));
                        if (progressListener.setProgress(i + progressOffset, progressOffset + mergeCount + progressOtherPass)) {
                            throw new DocumentOperationException.Canceled();
                        }
                        progressCheckCountDown = 1000;
                    }

                    LayoutInformation layoutInformation = new LayoutInformation(mergeInput);
                    addLayoutInformation(layoutInformation);
                }
                mergeInput.close();
                tempFileWriter.delete();
            }
        }

        private void addLayoutInformation(LayoutInformation layoutInformation) throws IOException {
            int startIndex = layoutInformation.startIndex;
            int endIndex = layoutInformation.endIndex;
            // A paired entry occupies its row from its own start to whichever end is later, its
            // own or its mate's.
            if (layoutInformation.mateEndIndex > endIndex) {
                endIndex = layoutInformation.mateEndIndex;
            }
            boolean doOnSecondIteration = layoutInformation.doOnSecondIteration;
            int sequenceNumber1 = layoutInformation.sequenceNumber1;
            int sequenceNumber2 = layoutInformation.sequenceNumber2;
            // The first second-pass entry starts a fresh set of rows. rowOffset keeps the
            // first-pass row count so that second-pass row numbers follow on from it.
            if (doOnSecondIteration && !secondPassStarted) {
                secondPassStarted = true;
                rowOffset = rowCount;
                rowMaxEnds = new int[100];
                blockMinimums = new int[10];
                rowCount = 0;
            }
            int foundRowIndex;

            //in the first loop we use the block minimums to jump over blocks of
            //16 rows that have no room
            int blockIndex = 0;
            mainLoop:
            while (true) {
                //we start by skipping blocks that have overlap in every row from the start of this one.
                while (blockIndex < blockMinimums.length && blockMinimums[blockIndex] > startIndex) {
                    //this block has no rows where we'll fit
                    blockIndex++;
                }
                foundRowIndex = blockIndex * 16;
                // Only complete blocks of 16 rows take part in the block search. The last, partly
                // filled block is searched row by row.
                if (blockIndex * 16 + 16 <= rowCount) {
                    //look in this block of 16
                    int min = Integer.MAX_VALUE;
                    boolean found = false;
                    for (int ii = 0; ii < 16; ii++) {
                        int end = rowMaxEnds[foundRowIndex];
                        if (end <= startIndex) {
                            found = true;
                            break;
                        }
                        min = end < min ? end : min;
                        foundRowIndex++;
                    }
                    if (found) {
                        break mainLoop;
                    } else {
                        //update this block min
                        if (blockIndex >= blockMinimums.length) {
                            // This branch is reached only when blockIndex is past the array.
                            // Doubling blockIndex gives room for at least this block.
                            int[] newMinimums = new int[blockIndex * 2];
                            System.arraycopy(blockMinimums, 0, newMinimums, 0, blockMinimums.length);
                            blockMinimums = newMinimums;
                        }
                        blockMinimums[blockIndex] = min;
                        blockIndex++;
                        continue;  //the loop can now find this block does not fit
                    }
                } else {
                    //loop through the last, partly filled block of rows
                    foundRowIndex = blockIndex * 16;
                    while (true) {
                        // Running off the used rows is not a failure. Rows at or beyond rowCount
                        // still hold 0, and reaching the array length means a new row is needed.
                        if (foundRowIndex >= rowMaxEnds.length || rowMaxEnds[foundRowIndex] <= startIndex) {
                            break mainLoop;
                        }
                        foundRowIndex++;
                    }
                }
            }
            // A new row at the array end needs the array doubled before it is written.
            if (foundRowIndex == rowMaxEnds.length) {
                //expand arrays for new row
                rowMaxEnds = java.util.Arrays.copyOf(rowMaxEnds, rowMaxEnds.length * 2);
            }
            // Rows are filled in order, so a fit at or beyond rowCount adds exactly one new row.
            if (foundRowIndex >= rowCount) {
                rowCount++;
            }

            // Results are stored by global row number, which counts the first-pass rows ahead of
            // the second-pass rows.
            int foundRowIndexInRepository = foundRowIndex + rowOffset;
            if (foundRowIndexInRepository >= positionCounts.length) {
                positionCounts = java.util.Arrays.copyOf(positionCounts, foundRowIndexInRepository * 2);
            }


            //record the row of this entry and of its mate, if any
            addResult(foundRowIndexInRepository, sequenceNumber1, layoutInformation.startIndex, layoutInformation.endIndex);

            // The mate is given the same row as the sequence it is paired with.
            if (sequenceNumber2 >= 0) {
                addResult(foundRowIndexInRepository, sequenceNumber2, layoutInformation.mateStartIndex, layoutInformation.mateEndIndex);
            }
            //increment the number in the row for the table of sequences per row
            positionCounts[foundRowIndexInRepository]++;

            // The row stays busy until maxLinkDistance past the entry's end. For example, end 500
            // with maxLinkDistance 10 means the next entry in this row must start at 510 or later.
            rowMaxEnds[foundRowIndex] = endIndex + maxLinkDistance;
        }

        private void addResult(int rowNumber, int sequenceNumber1, int startIndex, int endIndex) throws IOException {
            LayoutResult result = new LayoutResult(sequenceNumber1, rowNumber, startIndex, endIndex - startIndex);
            // The second argument is the estimated in-memory size of one result, used by the
            // external sort.
            bySequenceSorter.add(result, 64L);
        }

        /**
         * This indexes one row's sequences by start position. hashStartPositions[b] is the index,
         * within the row, of the first sequence starting in bucket b or later. For example, with
         * the default bucket size of 100000, position 250000 falls in bucket 2.
         */
        private static class RowHashStartPositions {
            int sequenceCount;
            int[] hashStartPositions;
            int sequenceLength;
            int lastFilledBucket = 0;

            private RowHashStartPositions(int sequenceLength) {
                this.sequenceLength = sequenceLength;
            }

            public void addSequence(int position) {
                int bucket = position / hashBucketSize;

                // The index is created only after the row holds more than hashSequenceThreshold
                // sequences. All buckets up to the current one point to the row's first sequence,
                // index 0. This is correct only because positions arrive in sorted order.
                if (sequenceCount > hashSequenceThreshold && hashStartPositions == null) {
                    hashStartPositions = new int[sequenceLength / hashBucketSize + 1];
                    for (int j = 0; j <= bucket; j++) {
                        hashStartPositions[j] = 0;
                    }
                    lastFilledBucket = bucket;
                }
                // When a start position lands in a later bucket, every bucket passed over points
                // to this sequence, the first one at or beyond it.
                while (hashStartPositions != null && bucket > lastFilledBucket) {
                    lastFilledBucket++;
                    hashStartPositions[lastFilledBucket] = sequenceCount;
                }
                sequenceCount++;
            }

            public int[] getRowHashStartPositions() {
                if (hashStartPositions == null) {
                    return null;
                }
                // Buckets after the last start position point past the end of the row.
                while (lastFilledBucket + 1 < hashStartPositions.length) {
                    lastFilledBucket++;
                    hashStartPositions[lastFilledBucket] = sequenceCount;
                }
                // The indices must never decrease. A decrease means start positions were added out
                // of order.
                for (int i = 1; i < hashStartPositions.length; i++) {
                    if (hashStartPositions[i] < hashStartPositions[i - 1])
                        throw new IllegalStateException("hash sizes decrease at index " + i + ": " + hashStartPositions[i - 1] + ", " + hashStartPositions[i]
                        + " all: " + Arrays.toString(hashStartPositions));
                }
                return hashStartPositions;
            }
        }

        /**
         * This writes, for every sequence number in order, its row index. Each index uses the
         * fewest bytes that can hold rowCount rows. It also builds the row hash indexes and feeds
         * the row-ordered sorter used by createSequencesInRowFile, so it must run first.
         */
        public File createRowsBySequenceFile(ProgressListener progressListener) throws IOException, DocumentOperationException.Canceled {
            int bytesPerRowIndex = AlignmentLayout.bytesPerIndex(rowCount);
            TempFileWriter rowsBySequenceTempFile = new TempFileWriter("rowsBySequence");
            rowHashes = new RowHashStartPositions[rowCount];
            for (int i = 0; i < rowCount; i++) {
                rowHashes[i] = new RowHashStartPositions(sequenceLength);
            }

            int countdown = 0;
            for (int sequenceNumber = 0; sequenceNumber < sequenceCount; sequenceNumber++) {
                // The countdown starts at 0, so progress is reported for the very first sequence
                // and then every 1001.
                if (countdown -- == 0) {
                    progressListener.setMessage(String.format("Done %,d of %,d", sequenceNumber, sequenceCount));
                    if (progressListener.setProgress(sequenceNumber, sequenceCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    countdown = 1000;
                }
                LayoutResult result = bySequenceSorter.get();
                rowHashes[result.rowNumber].addSequence(result.leadingGapsLength);
                byRowSorter.add(result, 4 * 8);
                // The sorter must return exactly one result per sequence number, in order, so that
                // the file position equals the sequence number.
                if (result.sequenceNumber != sequenceNumber) {
                    throw new IllegalStateException();
                }
                if (bytesPerRowIndex == 4) {
                    rowsBySequenceTempFile.writeInt(result.rowNumber);
                } else if (bytesPerRowIndex == 2) {
                    rowsBySequenceTempFile.output.writeChar(result.rowNumber);
                } else if (bytesPerRowIndex == 1) {
                    rowsBySequenceTempFile.output.writeByte(result.rowNumber);
                } else {
                    throw new IllegalStateException();
                }
            }

            rowsBySequenceTempFile.close();
            return rowsBySequenceTempFile.file;
        }



        /**
         * Create the sequencesInRow file. It starts with the offset (in ints) of each row and the total number of
         * ints written after them. Each row then has its hash start positions (or 0 if there are none) followed by
         * three columns per sequence: sequenceNumber, leadingGapsLength, and internalSequenceLength, the length of
         * the subsequence starting after the leading gaps and running until just before the trailing gaps.
         *
         * @param progressListener provides progress info
         * @return the generated file.
         * @throws IOException if a temp file or output file can't be written to.
         * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException.Canceled
         *                     if the operation is canceled by the user
         */
        File createSequencesInRowFile(ProgressListener progressListener) throws IOException, DocumentOperationException.Canceled {

            TempFileWriter sequencesInRowFile = new TempFileWriter("SequencesInRow");
            int[] rowByteOffsets = new int[rowCount];  //actually ints not bytes

            int totalCharCount = 0;
            for (int i = 0; i < rowCount; i++) {
                // Space is reserved for a header of rowCount row offsets plus a total. It is
                // filled in once the body has been written.
                sequencesInRowFile.output.writeInt(0); //these will be overwritten later once we know the offsets
            }
            sequencesInRowFile.output.writeInt(0);

            int countdown = 0;
            int sequenceNumber;
            // Row offsets are counted in ints from the end of the header. Each row starts with a
            // hash count (0 when there is none) followed by that many ints, then three ints per
            // sequence. For example, a row of two sequences with no index takes 1 + 6 = 7 ints.
            int toRowNumber = -1; //we need to fill in rows before the first to have no entries
            for (sequenceNumber = 0; sequenceNumber < sequenceCount; sequenceNumber++) {

                if (countdown -- == 0) {
                    progressListener.setMessage(String.format("Done %,d of %,d", sequenceNumber, sequenceCount));
                    if (progressListener.setProgress(sequenceNumber, sequenceCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    countdown = 1000;
                }
                LayoutResult result = byRowSorter.get();


                // A new row number writes the start of that row. Results arrive sorted by row, so
                // every row number up to this one gets its offset and hash prefix.
                while (result.rowNumber > toRowNumber) {
                    toRowNumber++;
                    //we have moved into a new row
                    rowByteOffsets[toRowNumber] = totalCharCount; //offset in ints
                    int[] hashStartPositions = rowHashes[toRowNumber].getRowHashStartPositions();
                    if (hashStartPositions != null) {
                        sequencesInRowFile.writeInt(hashStartPositions.length);
                        totalCharCount += 1;
                        for (int hashStartPosition : hashStartPositions) {
                            sequencesInRowFile.writeInt(hashStartPosition);
                            totalCharCount++;
                        }
                    } else {
                        sequencesInRowFile.writeInt(0); //0 means this row has no hash start positions
                        totalCharCount += 1;
                    }
                }
                //Another entry in this row
                sequencesInRowFile.writeInt(result.sequenceNumber);

                sequencesInRowFile.writeInt(result.leadingGapsLength);

                sequencesInRowFile.writeInt(result.internalSequenceLength);


                totalCharCount += 3;
            }

            sequencesInRowFile.output.close();

            // The header is rewritten in place now that the offsets and the total are known.
            RandomAccessFile output = FileUtilities.newRandomAccessFileWithRetry(sequencesInRowFile.file, "rw");
            for (int i = 0; i < rowCount; i++) {
                output.writeInt(rowByteOffsets[i]);
            }
            output.writeInt(totalCharCount);
            output.close();
            return sequencesInRowFile.file;
        }

        public void close() throws IOException {
            if(secondPassWriter != null) {
                secondPassWriter.close();
            }
        }

        /**
         * Add information about the start and end position of a sequence, and of its mate if paired.
         *
         * @throws IOException if we can't write to the tempFile to write the information
         */
        void addEntry(int start, int end, boolean doOnSecondIteration, int sequenceNumber1, int sequenceNumber2, int pairStart, int pairEnd)
                throws IOException {

            // Entries must arrive with non-decreasing start positions. The first-fit packing and
            // the row hash buckets both depend on this order.
            if (start < lastStartIndex) {
                throw new IllegalArgumentException("Entries should already be sorted");
            }
            lastStartIndex = start;

            LayoutInformation layoutInformation =
                    new AlignmentLayoutBuilder.LayoutInformation(sequenceNumber1, start, end, sequenceNumber2,
                            pairStart, pairEnd, doOnSecondIteration);

            if (layoutInformation.doOnSecondIteration) {
                if (secondPassWriter == null) {
                    secondPassWriter = new AlignmentLayoutBuilder.TempFileWriter("LayoutSecondPass");
                }
                layoutInformation.write2(secondPassWriter.output);
                secondPassCount++;
            } else {
                if (firstPassWriter == null) {
                    firstPassWriter = new AlignmentLayoutBuilder.TempFileWriter("LayoutFirstPass");
                }
                layoutInformation.write2(firstPassWriter.output);
                firstPassCount++;
            }

            sequenceCount++;
            // A paired entry stands for two sequences, so both are counted.
            if (sequenceNumber2 >= 0) {
                sequenceCount++;
            }
        }

        public int getNumberOfRows() {
            return rowCount;
        }
    }


}
