/*
 * Builds coverage and similarity statistics for a set of equal-length gapped sequences, streaming
 * them column by column into a temporary file. Sequences come through addSequence in nondecreasing
 * order of leading gaps, so every column left of the newest sequence's start is final; advanceTo
 * flushes those columns through flushColumn, which queues per-column coverage into fixed-size
 * blocks written by flushBuffer and feeds residue counts to two similarity calculators. A sliding
 * window of per-column arrays, grown or shifted by advanceWindow, holds counts for columns not yet
 * flushed. finishedAddingSequences must follow exactly the promised number of sequences; it
 * flushes the rest, appends summary levels that each merge levelBase entries of the level below,
 * and fills the offset header.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.OutputStreamToRandomAccessFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class SequenceListSummaryAlignmentStatisticsBuilder {
    /**
     * Highest coverage among flushed columns; finishedAddingSequences derives the field widths of
     * every summary level from it, so it must be final before level building starts.
     */
    private int maxCoverage;
    /**
     * Sum of the coverages of all flushed columns, divided by the alignment length to give the
     * mean.
     */
    private long totalCoverage;
    private int[] columnCounts;  // Should run from bufferStart to bufferStart + bufferSize
    private SequenceListSummaryAlignmentColumnCharacters[] columnCharacters;  // Should run from bufferStart to bufferStart + bufferSize
    private boolean[] hasForward; // Should run from bufferStart to bufferStart + bufferSize
    private boolean[] hasReverse; // Should run from bufferStart to bufferStart + bufferSize
    /**
     * Alignment column held at index 0 of the four window arrays; it never exceeds currentColumn,
     * so column - bufferStart is a nonnegative index.
     */
    private int bufferStart;
    /**
     * Next column to flush; every column below it has been written and fed to the similarity
     * calculators, and advanceWindow keeps only entries from here on.
     */
    private int currentColumn;
    private int bufferSize;
    /**
     * Leading-gap length of the last sequence added, used to enforce nondecreasing order.
     */
    private int maxLeadingGaps;
    /**
     * Layout: levelCount longs of level offsets, then one long per block for the block offset
     * table, then the level-0 blocks, then each summary level appended in turn.
     */
    private File coverageFile;
    /**
     * Open only while sequences are being added; closed and set to null in
     * finishedAddingSequences.
     */
    private DataOutputStream tempOutput;

    /**
     * -1 until the first sequence fixes the length every later sequence must match.
     */
    private int alignmentLength = -1;
    static int levelCount = 10;
    /**
     * Coverages of columns flushed but not yet written; written as one block once blockSize
     * entries accumulate.
     */
    private int[] bufferedCoverages = new int[SequenceListSummaryAlignmentStatistics.blockSize];
    /**
     * Holds per column the flag from flushColumn, which is true only where the column has both
     * forward and reverse sequences.
     */
    private boolean[] bufferedHasForward = new boolean[SequenceListSummaryAlignmentStatistics.blockSize];
    /**
     * Block offset table: entry k is the start of level-0 block k measured from the start of block
     * 0, so entry 0 stays 0; sized by the first addSequence and written just after the header in
     * finishedAddingSequences.
     */
    private long[] levelOffsets;
    private int bufferedCount = 0;
    /**
     * Number of blocks written so far; flushBuffer uses it to pick the next table entry to fill.
     */
    private int blockCount = 0;

    private final boolean isNucleotide;

    /**
     * similarityWithGaps receives each column's characters as counted, while similarityWithPadding
     * receives the same counts topped up with gaps for sequences that don't reach the column.
     */
    private PairwiseSimilarityCalculator similarityWithGaps = new PairwiseSimilarityCalculator(0, 0, 0, 0);
    private PairwiseSimilarityCalculator similarityWithPadding = new PairwiseSimilarityCalculator(0, 0, 0, 0);
    private final int numberOfSequences;
    private int sequencesAdded;
    private SequenceCharSequence referenceSequence;
    /**
     * Counted only while a reference is set: the reference's non-gap columns, and of those the
     * ones where at least one added sequence has a character.
     */
    private int referenceResidueCount = 0;
    private int referenceCoveredCount = 0;

    SequenceListSummaryAlignmentStatisticsBuilder(boolean isNucleotide, int numberOfSequencesThatWillBeAdded) throws IOException {
        numberOfSequences = numberOfSequencesThatWillBeAdded;
        if(numberOfSequencesThatWillBeAdded < 0) {
            throw new IllegalArgumentException("numberOfSequencesThatWillBeAdded=" + numberOfSequencesThatWillBeAdded);
        }
        this.isNucleotide = isNucleotide;
        bufferSize = 100;
        hasForward = new boolean[bufferSize];
        hasReverse = new boolean[bufferSize];
        columnCounts = new int[bufferSize];
        coverageFile = FileUtilities.createTempFile("coverageTemp", "", true);
        tempOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(coverageFile)));
        for(int i = 0; i < levelCount; i++) {
            tempOutput.writeLong(0); // Reserves 10 long offsets in the stream.
        }
        columnCharacters = new SequenceListSummaryAlignmentColumnCharacters[bufferSize];
    }

    /**
     * Adds one sequence's counts to the window after flushing all columns left of its first
     * non-gap position; startClip and endClip trim that many columns from its start and end, and
     * columns in excludeIntervals are skipped, so neither adds coverage.
     */
    public void addSequence(SequenceDocument doc, int startClip, int endClip, List<SequenceAnnotationInterval> excludeIntervals) throws IOException {
        sequencesAdded++;
        // The padding step in accumulateColumn relies on the promised count, so an extra sequence
        // is refused.
        if(sequencesAdded > numberOfSequences) {
            throw new IllegalStateException("numberOfSequencesThatWillBeAdded=" + numberOfSequences + " but added more");
        }
        SequenceCharSequence sequence = doc.getCharSequence();

        // The first sequence fixes the alignment length and reserves one long per block right
        // after the level header; the local blockCount shadows the field, which counts blocks
        // written.
        if (alignmentLength < 0) {
            alignmentLength = sequence.length();
            int blockCount = SequenceListSummaryAlignmentStatistics.blockCountFor(alignmentLength);
            levelOffsets = new long[blockCount];
            for (int i = 0; i < blockCount; i++) {
                tempOutput.writeLong(0); // Make space for block offsets.
            }
        } else if (alignmentLength != sequence.length()) {
            throw new IllegalArgumentException("Sequences must have same length " + alignmentLength + " / " + sequence.length() + " for gapped sequences");
        }
        boolean isReversed = SequenceExtractionUtilities.isReversedSequence(doc);

        int minLeadingGaps = sequence.getLeadingGapsLength();
        // advanceTo below treats every column before this start as final, so a later sequence
        // starting earlier would touch columns already written.
        if (minLeadingGaps < maxLeadingGaps) {
            throw new IllegalArgumentException("Sequences must be in increasing order of leading gaps length");
        }
        maxLeadingGaps = minLeadingGaps;

        int minTrailingGapsStart = sequence.getTrailingGapsStartIndex();

        // Flushing first leaves currentColumn at this sequence's start, and advanceWindow then
        // stretches the window to its trailing-gap start so every bufferIndex in the loop fits.
        advanceTo(minLeadingGaps);
        advanceWindow(minTrailingGapsStart);

        int offset = minLeadingGaps;
        // Example: leading gaps 10, trailing gaps from 200, startClip 5 and endClip 3 give columns
        // 15 up to but excluding 197.
        int columnStartInSequence = minLeadingGaps + startClip;
        int columnEndInSequence = minTrailingGapsStart - endClip;

        byte[] rawBytes = null;
        // For an ImmutableSequence the clipped range is fetched into rawBytes with one getData
        // call; positions passed are relative to the first non-leading-gap column, as with
        // charAtIgnoringEndGaps.
        if(sequence instanceof ImmutableSequence) {
            ImmutableSequence immutableSequence = (ImmutableSequence)sequence;
            rawBytes = new byte[columnEndInSequence - columnStartInSequence];
            immutableSequence.getData(columnStartInSequence - offset, columnEndInSequence - columnStartInSequence, rawBytes, null, 0);
        }

        // Local copies are taken after advanceWindow because it may replace the arrays and move
        // bufferStart.
        SequenceListSummaryAlignmentColumnCharacters[] columnCharacters = this.columnCharacters;
        int[] columnCounts = this.columnCounts;
        boolean[] hasReverse = this.hasReverse;
        boolean[] hasForward = this.hasForward;
        int bufferStart = this.bufferStart;
        boolean isNucleotide = this.isNucleotide;

        for (int column = columnStartInSequence; column < columnEndInSequence; column++) {
            if (excludeIntervals != null && SequenceListSummary.containsPosition(excludeIntervals, column)) {
                continue;
            }
            int bufferIndex = column - bufferStart;

            char c = rawBytes != null ? (char)rawBytes[column - columnStartInSequence] : sequence.charAtIgnoringEndGaps(column - offset);
            // Character counts are created lazily, and the value returned by add is stored back
            // since it may be a different instance.
            if (columnCharacters[bufferIndex] == null) {
                columnCharacters[bufferIndex] = SequenceListSummaryAlignmentColumnCharacters.create(isNucleotide);
            }
            columnCharacters[bufferIndex] = columnCharacters[bufferIndex].add(c, 1);
            columnCounts[bufferIndex]++;
            // Direction flags only ever turn on here; flushColumn writes their conjunction.
            if (isReversed) {
                hasReverse[bufferIndex] = true;
            } else {
                hasForward[bufferIndex] = true;
            }
        }
    }

    /**
     * Flushes the remaining columns and builds the summary levels; throws unless exactly the
     * promised number of sequences were added, and with zero sequences it throws after the stream
     * has been closed.
     */
    public SequenceListSummaryAlignmentStatistics finishedAddingSequences(ProgressListener progressListener) throws IOException {
        if(sequencesAdded != numberOfSequences) {
            throw new IllegalStateException("Only " + sequencesAdded + " of " + numberOfSequences + " sequences have been added");
        }

        // Columns past the last sequence's trailing gaps get zero coverage; flushBuffer then
        // writes any partial block.
        advanceTo(alignmentLength);
        flushBuffer();
        tempOutput.close();
        tempOutput = null;
        int count = 1;
        // This local table shadows the block offset field: slot k holds the file position of level
        // k, and slot 0 points at the block table that precedes the level-0 blocks.
        long[] levelOffsets = new long[levelCount];
        int index = 0;
        levelOffsets[0] = levelCount * 8; // First level starts after all offsets for all levels.
        // Population statistics over all columns, zero-coverage ones included.
        double mean = (double)totalCoverage / alignmentLength;
        double varianceSum = 0;

        if(sequencesAdded <= 0) {
            throw new IllegalStateException("numberOfSequencesAdded=" + sequencesAdded);
        }

        progressListener.setMessage("Building coverage table");

        // Fills the block table reserved by the first addSequence, starting just after the header.
        RandomAccessFile levelOutput = FileUtilities.newRandomAccessFileWithRetry(coverageFile, "rw");
        FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListSummaryAlignmentStatisticsBuilder.coverageFile");
        levelOutput.seek(levelOffsets[0]);

        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new OutputStreamToRandomAccessFile(levelOutput)));
        for(long offset : this.levelOffsets) {
            output.writeLong(offset);
        }

        output.close();
        levelOutput.close();

        // Each pass reads the previous level and appends one whose entries each cover count
        // columns, multiplying count by levelBase until it reaches the larger of 30000000 and the
        // alignment length; the first pass, with srcCount 1, reads the level-0 blocks.
        while (count < Math.max(30000000, alignmentLength)) {
            int srcCount = count;
            count *= SequenceListSummaryAlignmentStatistics.levelBase;

            index++;
            // The new level starts at the current end of the file because it is written in append
            // mode below, while the previous level is read through a separate read-only handle.
            levelOffsets[index] = coverageFile.length();
            levelOutput = FileUtilities.newRandomAccessFileWithRetry(coverageFile, "r");
            long levelSrcOffset = levelOffsets[index - 1];
            if(srcCount == 1) {
                levelSrcOffset += this.levelOffsets.length * 8; // Skip past the block offset table on the first level.
            }
            FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListSummaryAlignmentStatisticsBuilder.coverageFile");
            levelOutput.seek(levelSrcOffset);

            DataInputStream input = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(levelOutput)));
            DataOutputStream levelOutput2 = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(coverageFile, true)));

            // Ceiling divisions: with length 1001 and count 100, (1001 + 99) / 100 gives 11
            // entries, the last covering one column.
            int srcEntriesNeeded = (alignmentLength + srcCount - 1) / srcCount;
            int entriesNeeded = (alignmentLength + count - 1) / count;
            int srcIndex = 0;
            // Weights 9 and 1 give this level 90% of the remaining progress; after
            // beginNextSubtask the listener is replaced by this composite, so the next level
            // splits the remaining 10% the same way.
            CompositeProgressListener hProgress = new CompositeProgressListener(progressListener, new double[]{9, 1});

            int[] coverages = null;
            boolean[] hasForward = null;
            // Starting blockOffset at blockSize forces a block read on the first source entry.
            int blockOffset = SequenceListSummaryAlignmentStatistics.blockSize;
            if(srcCount == 1) {
                coverages = new int[SequenceListSummaryAlignmentStatistics.blockSize];
                hasForward = new boolean[SequenceListSummaryAlignmentStatistics.blockSize];
            }
            for (int i = 0; i < entriesNeeded; i++) {
                if((i & 1024) == 0) { // Check for cancel while bit 10 of the entry index is clear.
                    if(hProgress.setProgress(i, entriesNeeded)) {
                        throw new IOException("Cancelled");
                    }
                }
                // min and max start at opposite extremes so the first source entry sets both; each
                // output entry merges up to levelBase source entries, fewer at the end.
                long total = 0;
                int min = Integer.MAX_VALUE;
                int max = 0;
                boolean allHasForward = true;
                for (int j = 0; j < SequenceListSummaryAlignmentStatistics.levelBase && srcIndex < srcEntriesNeeded; j++) {
                    long srcTotal;
                    int srcMin;
                    int srcMax;
                    boolean srcHasForward;
                    if(srcCount == 1) {
                        // Level-0 blocks are read in the layout flushBuffer writes: count, width
                        // byte, coverages at that width, then the packed flags.
                        if(blockOffset >= coverages.length) {
                            int coverageCount = input.readInt();
                            byte coverageBytes = input.readByte();
                            for(int b = 0; b < coverageCount; b++) {
                                coverages[b] = readIntWithWidth(input, coverageBytes);
                            }
                            DataInputOutputUtilities.readBooleans(input, hasForward, coverageCount);
                            blockOffset = 0;
                        }
                        srcTotal = coverages[blockOffset];
                        srcMin = srcMax = (int)srcTotal;
                        srcHasForward = hasForward[blockOffset];
                        blockOffset++;
                        // Variance is accumulated only in this first pass, which visits each
                        // column exactly once.
                        double residual = (srcTotal - mean);
                        varianceSum += residual * residual;
                    } else {
                        // Widths are recomputed from maxCoverage and srcCount, matching what the
                        // previous pass used with its count, so reader and writer agree; the long
                        // cast keeps the product from overflowing int.
                        srcTotal = readLongWithWidth(input, bytesNeeded((long)maxCoverage * srcCount));
                        srcMin = readIntWithWidth(input, bytesNeeded(maxCoverage));
                        srcMax = readIntWithWidth(input, bytesNeeded(maxCoverage));
                        srcHasForward = input.readBoolean();
                    }

                    total += srcTotal;
                    if (srcMin < min) {
                        min = srcMin;
                    }
                    if (srcMax > max) {
                        max = srcMax;
                    }
                    // The merged flag stays true only if every source entry had it.
                    if(!srcHasForward) {
                        allHasForward = false;
                    }
                    srcIndex++;
                }

                // The total over count columns is bounded by maxCoverage times count, while min
                // and max stay bounded by maxCoverage, hence the different widths.
                writeLongWithWidth(levelOutput2, total, bytesNeeded((long)maxCoverage * count));
                writeIntWithWidth(levelOutput2, min, bytesNeeded((long)maxCoverage));
                writeIntWithWidth(levelOutput2, max, bytesNeeded((long)maxCoverage));
                levelOutput2.writeBoolean(allHasForward);
            }
            hProgress.beginNextSubtask();
            progressListener = hProgress;

            levelOutput2.close();
            input.close();
            levelOutput.close();
        }
        // Example: coverages 2 and 4 give mean 3, varianceSum 2 and standard deviation 1.
        double standardDeviation = Math.sqrt(varianceSum / alignmentLength);

        // Opened without a seek, so the level offsets overwrite the reserved header at the file
        // start; slots for levels not built keep zero.
        levelOutput = FileUtilities.newRandomAccessFileWithRetry(coverageFile, "rw");
        for(long offset : levelOffsets) {
            levelOutput.writeLong(offset);
        }
        levelOutput.close();
        progressListener.setMessage("");

        return new SequenceListSummaryAlignmentStatistics(alignmentLength, maxCoverage, mean, standardDeviation, coverageFile,
                similarityWithGaps.toPairwiseSimilarity(), similarityWithPadding.toPairwiseSimilarity(), referenceResidueCount, referenceCoveredCount);
    }

    /**
     * Widths 1 and 2 keep only the low 8 or 16 bits, so the width must come from bytesNeeded on an
     * upper bound; any width other than 1, 2 or 4 writes all 8 bytes.
     */
    static void writeLongWithWidth(DataOutputStream output, long value, int byteWidth) throws IOException {
        if(byteWidth == 1) {
            output.writeByte((int)value);
        } else if(byteWidth == 2) {
            output.writeChar((int)value);
        } else if(byteWidth == 4) {
            output.writeInt((int)value);
        } else {
            output.writeLong(value);
        }
    }

    /**
     * Any width other than 1 or 2 writes four bytes, so a width of 8 is stored as an int.
     */
    static void writeIntWithWidth(DataOutputStream output, int value, int byteWidth) throws IOException {
        if(byteWidth == 1) {
            output.writeByte(value);
        } else if(byteWidth == 2) {
            output.writeChar(value);
        } else {
            output.writeInt(value);
        }
    }

    /**
     * Inverse of writeLongWithWidth for nonnegative values: readChar is already unsigned, and a
     * width-4 int holds any value bytesNeeded assigns that width.
     */
    static long readLongWithWidth(DataInputStream input, int byteWidth) throws IOException {
        long value;
        if(byteWidth == 1) {
            value = input.readByte();
            if(value < 0) {
                value += 256; // Bytes are signed whereas we want unsigned.
            }
        } else if(byteWidth == 2) {
            value = input.readChar();
        } else if(byteWidth == 4) {
            value = input.readInt();
        } else {
            value = input.readLong();
        }
        return value;
    }

    /**
     * Smallest unsigned width holding maxValue: 255 needs 1, 256 needs 2, 65536 needs 4, and
     * anything above Integer.MAX_VALUE needs 8.
     */
    static int bytesNeeded(long maxValue) {
        if(maxValue < 256) {
            return 1;
        } else if(maxValue < 65536) {
            return 2;
        } else if(maxValue <= Integer.MAX_VALUE) {
            return 4;
        }
        return 8;
    }

    /**
     * Inverse of writeIntWithWidth for nonnegative values; any width other than 1 or 2 reads four
     * bytes.
     */
    static int readIntWithWidth(DataInputStream input, int byteWidth) throws IOException {
        int value;
        if(byteWidth == 1) {
            value = input.readByte();
            if(value < 0) {
                value += 256; // Bytes are signed whereas we want unsigned.
            }
        } else if(byteWidth == 2) {
            value = input.readChar();
        } else {
            value = input.readInt();
        }
        return value;
    }

    /**
     * Flushes columns one at a time up to but excluding newOffset; does nothing if currentColumn
     * is already there.
     */
    private void advanceTo(int newOffset) throws IOException {
        while (currentColumn < newOffset) {
            flushColumn();
            currentColumn++;
        }
    }

    private void flushColumn() throws IOException {
        int bufferIndex = currentColumn - bufferStart;

        // A column at or beyond the window's end was never reached by any sequence, so it is
        // written with zero coverage and empty character counts.
        if (bufferIndex >= bufferSize) {
            bufferColumn(0, false);
            accumulateColumn(null);
        } else {
            int coverage = columnCounts[bufferIndex];
            totalCoverage += coverage;
            if (coverage > maxCoverage) {
                maxCoverage = coverage;
            }
            bufferColumn(coverage, hasForward[bufferIndex] && hasReverse[bufferIndex]);
            accumulateColumn(columnCharacters[bufferIndex]);
        }
    }

    /**
     * Feeds one column to both similarity calculators; without a reference, a column with 3
     * characters among 5 sequences gets 2 gaps added before the padded calculator.
     */
    private void accumulateColumn(SequenceListSummaryAlignmentColumnCharacters charStats) {
        if(charStats == null) {
            charStats = SequenceListSummaryAlignmentColumnCharacters.create(isNucleotide);
        }
        int numberOfSequencesForStats = numberOfSequences;
        // A reference counts as one more sequence; its character is added unless the column lies
        // in its end gaps, and it counts as covered when any added sequence has a character here.
        if(referenceSequence != null) {
            char c = referenceSequence.charAt(currentColumn);
            if(c != '-') {
                referenceResidueCount++;
                if(charStats.getNumTotalCharacters() > 0) {
                    referenceCoveredCount++;
                }
            }
            if(!referenceSequence.isEndGap(currentColumn)) {
                charStats = charStats.add(c, 1);
            }
            numberOfSequencesForStats++;
        }
        similarityWithGaps.add(charStats, isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID, null);
        // More characters than sequences would make the padding count negative, so it throws
        // instead.
        if(numberOfSequencesForStats < 0 || numberOfSequencesForStats < charStats.getNumTotalCharacters()) {
            throw new IllegalStateException("numberOfSequencesForStats=" + numberOfSequencesForStats + " and characters.getNumberOfChars()=" + charStats.getNumTotalCharacters());
        }
        charStats = charStats.add('-', numberOfSequencesForStats - charStats.getNumTotalCharacters());
        similarityWithPadding.add(charStats, isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID, null);
    }

    /**
     * Columns arrive in order, and the block is written as soon as it holds blockSize entries.
     */
    private void bufferColumn(int coverage, boolean hasForward) throws IOException {
        bufferedCoverages[bufferedCount] = coverage;
        bufferedHasForward[bufferedCount] = hasForward;
        bufferedCount++;
        if (bufferedCount >= bufferedCoverages.length) {
            flushBuffer();
        }
    }

    /**
     * Writes one level-0 block and records where the next one starts; each block picks its own
     * coverage width from its largest value.
     */
    private void flushBuffer() throws IOException {
        if (bufferedCount == 0) {
            return;
        }

        // Detect the max coverage so that we can decide how many bytes to write
        int maxCoverageInBuffer = 0;
        for(int i = 0; i < bufferedCount; i++) {
            maxCoverageInBuffer = Math.max(bufferedCoverages[i], maxCoverageInBuffer);
        }
        tempOutput.writeInt(bufferedCount);
        // Counts the int and the width byte already written.
        long bytesWritten = 5;

        // Write out the coverages using as few bytes as possible
        if(maxCoverageInBuffer < 256) {
            tempOutput.writeByte(1);
            for(int i = 0; i < bufferedCount; i++) {
                tempOutput.writeByte(bufferedCoverages[i]);
            }
            bytesWritten += bufferedCount;
        } else if(maxCoverageInBuffer < 65536) {
            tempOutput.writeByte(2);
            for(int i = 0; i < bufferedCount; i++) {
                tempOutput.writeChar(bufferedCoverages[i]);
            }
            bytesWritten += bufferedCount * 2;
        } else {
            tempOutput.writeByte(4);
            for(int i = 0; i < bufferedCount; i++) {
                tempOutput.writeInt(bufferedCoverages[i]);
            }
            bytesWritten += bufferedCount * 4;
        }

        bytesWritten += DataInputOutputUtilities.writeBooleans(tempOutput, bufferedHasForward, bufferedCount);

        bufferedCount = 0;
        blockCount++;
        // Example: if block 0 takes 1205 bytes, entry 1 becomes 1205; the end of the last block is
        // not stored since the table has one slot per block.
        long nextBlockOffset = levelOffsets[blockCount - 1] + bytesWritten;
        if (blockCount < levelOffsets.length) {
            levelOffsets[blockCount] = nextBlockOffset;
        }
    }

    /**
     * Makes the window reach minTrailingGapsStart so columns from currentColumn up to it can be
     * indexed; unflushed entries from currentColumn onward move to index 0.
     */
    private void advanceWindow(int minTrailingGapsStart) {
        if (bufferStart + bufferSize >= minTrailingGapsStart) {
            return;
        }

        int newBufferSize = minTrailingGapsStart - currentColumn;
        int shiftThreshold = bufferSize / 4;
        // Grows when the needed span exceeds the window or less than a quarter of it has been
        // flushed, by at least half; example: size 100, start 0, current column 10 and needed end
        // 150 give size 150 starting at column 10.
        if (newBufferSize > bufferSize || currentColumn - bufferStart < shiftThreshold) {
            newBufferSize = Math.max(bufferSize * 3 / 2, newBufferSize);
            // bufferSize and bufferStart change only after all four arrays are copied, because the
            // helpers compute the valid entries from the old values.
            columnCounts = growIntArray(columnCounts, newBufferSize);
            hasForward = growBooleanArray(hasForward, newBufferSize);
            hasReverse = growBooleanArray(hasReverse, newBufferSize);
            columnCharacters = growColumnArray(columnCharacters, newBufferSize);
            bufferSize = newBufferSize;
            bufferStart = currentColumn;
        } else {
            // The needed span fits in the current size here, so moving unflushed entries to index
            // 0 and starting the window at currentColumn is enough.
            shiftIntArray(columnCounts);
            shiftBooleanArray(hasForward);
            shiftBooleanArray(hasReverse);
            shiftColumnArray(columnCharacters);
            bufferStart = currentColumn;
        }
    }

    /**
     * Copies entries from currentColumn to the old window's end into a new array at index 0; the
     * rest stays zero.
     */
    private int[] growIntArray(int[] input, int newBufferSize) {
        int[] newArray = new int[newBufferSize];

        int inputBufferStartColumn = currentColumn - bufferStart;
        int validItems = bufferSize - inputBufferStartColumn;
        if(validItems > 0) {
            System.arraycopy(input, inputBufferStartColumn, newArray, 0, validItems);
            Arrays.fill(newArray, validItems, newBufferSize, 0);
        }

        return newArray;
    }

    /**
     * Moves unflushed entries to index 0 in place and zeroes the rest; if the whole window is
     * already flushed, everything is cleared.
     */
    private void shiftIntArray(int[] input) {
        int inputBufferStartColumn = currentColumn - bufferStart;
        int validItems = bufferSize - inputBufferStartColumn;
        if(validItems <= 0) {
            Arrays.fill(input, 0);
        } else {
            System.arraycopy(input, inputBufferStartColumn, input, 0, validItems);
            Arrays.fill(input, validItems, bufferSize, 0);
        }
    }

    /**
     * Same copy as growIntArray, for direction flags.
     */
    private boolean[] growBooleanArray(boolean[] input, int newBufferSize) {
        boolean[] newArray = new boolean[newBufferSize];

        int inputBufferStartColumn = currentColumn - bufferStart;
        int validItems = bufferSize - inputBufferStartColumn;
        if(validItems > 0) {
            System.arraycopy(input, inputBufferStartColumn, newArray, 0, validItems);
            Arrays.fill(newArray, validItems, newBufferSize, false);
        }

        return newArray;
    }

    /**
     * Same copy as growIntArray; slots past the copied entries stay null so addSequence creates
     * fresh counts.
     */
    private SequenceListSummaryAlignmentColumnCharacters[] growColumnArray(SequenceListSummaryAlignmentColumnCharacters[] input, int newBufferSize) {
        SequenceListSummaryAlignmentColumnCharacters[] newArray = new SequenceListSummaryAlignmentColumnCharacters[newBufferSize];

        int inputBufferStartColumn = currentColumn - bufferStart;
        int validItems = bufferSize - inputBufferStartColumn;
        if(validItems > 0) {
            System.arraycopy(input, inputBufferStartColumn, newArray, 0, validItems);
            Arrays.fill(newArray, validItems, newBufferSize, null);
        }

        return newArray;
    }

    private void shiftBooleanArray(boolean[] input) {
        int inputBufferStartColumn = currentColumn - bufferStart;
        int validItems = bufferSize - inputBufferStartColumn;

        if(validItems <= 0) {
            Arrays.fill(input, false);
        } else {
            System.arraycopy(input, inputBufferStartColumn, input, 0, validItems);
            Arrays.fill(input, validItems, bufferSize, false);
        }
    }

    /**
     * Same in-place shift as shiftIntArray, clearing freed slots to null.
     */
    private void shiftColumnArray(SequenceListSummaryAlignmentColumnCharacters[] input) {
        int inputBufferStartColumn = currentColumn - bufferStart;
        int validItems = bufferSize - inputBufferStartColumn;

        if(validItems <= 0) {
            Arrays.fill(input, null);
        } else {
            System.arraycopy(input, inputBufferStartColumn, input, 0, validItems);
            Arrays.fill(input, validItems, bufferSize, null);
        }
    }

    /**
     * Only columns flushed after this call see the reference, which accumulateColumn indexes by
     * alignment column.
     */
    public void setReferenceSequence(SequenceCharSequence referenceSequence) {
        this.referenceSequence = referenceSequence;
    }
}
