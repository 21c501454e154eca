/*
 * Streams a gapped alignment one sequence at a time and turns it into per-column coverage
 * statistics, a multi-level coverage file and two pairwise-similarity summaries. Columns that
 * later sequences may still touch sit in sliding-window buffers indexed by column minus
 * windowStart. Because sequences arrive sorted by leading gaps, every column before the newest
 * sequence's first residue is final, so advanceTo emits those columns. Each emitted column's
 * coverage goes into fixed-size blocks in a temp file, and its letters go to both similarity
 * calculators. The caller must construct, optionally call setReferenceSequence, call addSequence
 * exactly numberOfSequences times, then call finishedAddingSequences once; that last call writes
 * coarser summary levels and the header.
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

/**
 * The temp file holds, in order: numLevels long level offsets, one long offset per level-0 block,
 * the packed level-0 blocks, then one appended section per coarser level.
 */
class SequenceListSummaryAlignmentStatisticsBuilder {

    /**
     * Stays -1 until the first sequence fixes the alignment length; every later sequence must
     * match it.
     */
    private int alignmentLength = -1;
    /**
     * Maximum and running total of coverage over emitted columns; they size the coarser levels'
     * fields and give the mean.
     */
    private int maxCoverage;
    private long totalCoverage;

    /**
     * Window buffers: slot k describes column windowStart + k, and only slots from currentColumn -
     * windowStart onward are still live.
     */
    private int[] columnCoverages;
    private SequenceListSummaryAlignmentColumnCharacters[] columnCharacters;
    private boolean[] hasForwardSequence;
    private boolean[] hasReverseSequence;

    /**
     * Column held in slot 0 of every window buffer; it only moves forward, to currentColumn, when
     * the window is shifted or grown.
     */
    private int windowStart;

    //current index where we are currently adding
    private int currentColumn;
    /**
     * Length shared by all four window arrays; it only grows.
     */
    private int bufferSize;

    /**
     * Byte offset of each level-0 block, counted from the first block's start, so entry 0 stays 0.
     */
    private long[] blockOffsets;
    private File coverageTempFile;

    /**
     * Leading-gap length of the previous sequence, used to enforce the non-decreasing order that
     * makes emitted columns final.
     */
    private int lastLeadingGapsLength;

    /**
     * Fed the letters actually present in each column.
     */
    private PairwiseSimilarityCalculator similarityIgnoringEndGaps;
    /**
     * Fed the same letters padded with '-' so that every row counts, including sequences absent
     * from the column.
     */
    private PairwiseSimilarityCalculator similarityWithEndGaps;

    private final int numberOfSequences;
    private final boolean isNucleotide;

    /**
     * Reference columns holding a residue rather than '-'.
     */
    private int referenceResidueCount = 0;

    /**
     * Reference residue columns where at least one added sequence also has a character.
     */
    private int referenceCoveredCount = 0;

    private SequenceCharSequence referenceSequence;

    /**
     * @param isNucleotide are the sequences nucleotide or protein
     * @param numberOfSequencesThatWillBeAdded cannot be greater than this when calling addSequence()
     */
    SequenceListSummaryAlignmentStatisticsBuilder(boolean isNucleotide, int numberOfSequencesThatWillBeAdded) throws IOException {
        similarityIgnoringEndGaps = new PairwiseSimilarityCalculator(0, 0, 0, 0);
        similarityWithEndGaps = new PairwiseSimilarityCalculator(0, 0, 0, 0);

        numberOfSequences = numberOfSequencesThatWillBeAdded;
        if(numberOfSequencesThatWillBeAdded < 0) {
            throw new IllegalArgumentException("numberOfSequencesThatWillBeAdded=" +numberOfSequencesThatWillBeAdded);
        }
        this.isNucleotide = isNucleotide;
        bufferSize = 100;
        hasForwardSequence = new boolean[bufferSize];
        hasReverseSequence = new boolean[bufferSize];
        columnCoverages = new int[bufferSize];

        // The level-offset header is reserved first with zeros and rewritten with real offsets at
        // the end of finishedAddingSequences.
        coverageTempFile = FileUtilities.createTempFile("coverageTemp", "", true);
        coverageOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(coverageTempFile)));
        //reserve space for the levels offsets
        for(int i=0; i < numLevels; i++) {
            coverageOutput.writeLong(0);
        }
        columnCharacters = new SequenceListSummaryAlignmentColumnCharacters[bufferSize];

    }

    static int numLevels = 10;//all the levels offsets are writed to the beginning of the file. There will be numLevels of them

    ///PENDING
    private int pendingValues[] = new int[SequenceListSummaryAlignmentStatistics.valuesPerBlock];
    private boolean pendingFlags[] = new boolean[SequenceListSummaryAlignmentStatistics.valuesPerBlock];
    private int pendingCount = 0;
    /**
     * Open only while sequences are being added; finishedAddingSequences closes it and sets it to
     * null.
     */
    private DataOutputStream coverageOutput;
    /**
     * Number of level-0 blocks flushed so far; it indexes blockOffsets.
     */
    private int blockCount = 0;

    /**
     * Add a sequence to the statistics. Sequences must be added in orders such that those with leading gaps are condered after those without.
     * If multiple sequences have the same leading gap then the order between them does not matter.
     * @param startOffset include bases starting this many bases in from the start of the sequence
     * @param endOffset exclude this many bases of the sequence from the sequence
     * @param annotations annotations to check for hidden regions (or null)
     * @throws IOException when writing to disk doesn't work
     */
    public void addSequence(SequenceDocument sequenceDocument, int startOffset, int endOffset, List<SequenceAnnotationInterval> annotations) throws IOException {
        // Counted before the check, so an extra call throws even though the counter has already
        // moved past the limit.
        sequencesAdded++;
        if(sequencesAdded > numberOfSequences) {
            throw new IllegalStateException("numberOfSequencesThatWillBeAdded=" + numberOfSequences + " but added more");
        }

        SequenceCharSequence charSequence = sequenceDocument.getCharSequence();
        // The first sequence's length sets the block count, and its offset table is reserved right
        // after the level header, before any block data is written.
        if(alignmentLength < 0) {
            alignmentLength = charSequence.length();
            int numBlocks = SequenceListSummaryAlignmentStatistics.numberOfBlocks(alignmentLength);
            blockOffsets = new long[numBlocks];
            for(int i=0; i < numBlocks; i++) {
                coverageOutput.writeLong(0);
            }
        } else if(alignmentLength != charSequence.length()) {
            throw new IllegalArgumentException("Sequences must have same length " + alignmentLength + " / " + charSequence.length() + " for gapped sequences");
        }
        boolean isReversed = SequenceExtractionUtilities.isReversedSequence(sequenceDocument);
        int leadingGapsLength = charSequence.getLeadingGapsLength();
        // Later sequences must start at or after this one; otherwise columns already emitted could
        // still gain coverage.
        if(leadingGapsLength < lastLeadingGapsLength) {
            throw new IllegalArgumentException("Sequences must be in increasing order of leading gaps length");
        }
        lastLeadingGapsLength = leadingGapsLength;

        int indexOfFirstTrailingGap = charSequence.getTrailingGapsStartIndex();

        // Emits every column before this sequence's first residue; after this, currentColumn
        // equals leadingGapsLength, so all writes below land in live slots.
        advanceTo(leadingGapsLength);

        // Must run after advanceTo, because it keeps only the slots from currentColumn onward when
        // it shifts or grows the window.
        ensureBufferCovers(indexOfFirstTrailingGap);

        int firstLetterToRecord = leadingGapsLength + startOffset;//if leadingGaps is 3 then we want charSequence to start at 0
        int lastLetterToRecord = indexOfFirstTrailingGap - endOffset;//After this index there will be trailing gaps. Do not include this index in coverage
        
        int offset = leadingGapsLength;
        byte[] chars = null;
        if(charSequence instanceof ImmutableSequence) {
            ImmutableSequence sequence = (ImmutableSequence) charSequence;
            // Example: 3 leading gaps, trailing gaps from column 10, startOffset 1, endOffset 2
            // records columns 4 to 7, reading 4 bytes from ungapped index 1.
            chars = new byte[lastLetterToRecord - firstLetterToRecord];
            sequence.getData(firstLetterToRecord - offset, lastLetterToRecord - firstLetterToRecord, chars, null, 0);
        }

        SequenceListSummaryAlignmentColumnCharacters[] charsLocal = columnCharacters;
        int[] coverages = columnCoverages;
        boolean[] hasReverseLocal = hasReverseSequence;
        boolean[] hasForwardLocal = hasForwardSequence;
        int windowStartLocal = windowStart;
        boolean isNucleotideLocal = isNucleotide;

        for(int i=firstLetterToRecord; i < lastLetterToRecord; i++) {
            // Columns inside the given annotation intervals are hidden: they get no letter,
            // coverage or strand flag.
            if (annotations != null && SequenceListSummary.isIndexInIntervals(annotations, i)) {
                continue;
            }
            // ensureBufferCovers guarantees that this index is below bufferSize for every recorded
            // column.
            int index = i - windowStartLocal;
            char theChar;
            if (chars != null) {
                theChar = (char) chars[i - firstLetterToRecord];
            } else {
                theChar = charSequence.charAtIgnoringEndGaps(i - offset);
            }

            if(charsLocal[index] == null) {
                charsLocal[index] = SequenceListSummaryAlignmentColumnCharacters.create(isNucleotideLocal);
            }
            // add returns the object to keep, so the slot is reassigned rather than mutated.
            charsLocal[index] = charsLocal[index].add(theChar, 1);
            coverages[index] ++;
            // A column gets the both-strands flag only when it has at least one forward and one
            // reverse sequence.
            if(isReversed) {
                hasReverseLocal[index] = true;
            } else {
                hasForwardLocal[index] = true;
            }
        }
    }

    /**
     * Emits the remaining columns, writes the level-0 block offsets, then repeatedly reads the
     * newest level and writes a level blockSizeMultiplier times coarser, whose records give sum,
     * min, max and an all-both-strands flag. It stops once a block spans min(30000000,
     * alignmentLength) columns, then writes the level offsets and returns the statistics backed by
     * the temp file.
     */
    public SequenceListSummaryAlignmentStatistics finishedAddingSequences(ProgressListener progress) throws IOException {
        if(sequencesAdded != numberOfSequences) {
            throw new IllegalStateException("Only " + sequencesAdded +  " of " + numberOfSequences + " sequences have been added");
        }
        int alignmentLengthInBlocks = alignmentLength;
        // Columns past the last leading gap are emitted here; columns that no sequence covered
        // come out as zero coverage.
        advanceTo(alignmentLengthInBlocks);
        // Writes the final, possibly partial, block before the stream is closed.
        flushPendingBlock();
        coverageOutput.close();
        coverageOutput = null;

        int blockSize = 1;

        long[] levelsOffsets = new long[numLevels];
        int currentLevel = 0;
        // Level 0 starts at the block offset table, just past the numLevels * 8 header bytes.
        levelsOffsets[currentLevel] = numLevels * 8;

        // The mean counts every alignment column, zero-coverage ones included.
        double averageCoverage = (double)totalCoverage / alignmentLengthInBlocks;
        // Squared deviations are summed while level 0 is read during the first pass; with
        // alignment length 1 no pass runs and the deviation stays 0.
        double[] squaredDistances = buildSquaredDistances(averageCoverage);
        double squaredDistance = 0;
        // With zero sequences the earlier count check passes, so this is where the call fails.
        if(sequencesAdded <= 0) {
            throw new IllegalStateException("numberOfSequencesAdded=" + sequencesAdded);
        }

        progress.setMessage("Building coverage table");

        //write the block offsets of the first level
        RandomAccessFile output = FileUtilities.newRandomAccessFileWithRetry(coverageTempFile, "rw");
        FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListSummaryAlignmentStatisticsBuilder.coverageFile");
        // Overwrites the zeros reserved by the first addSequence with the real block offsets.
        output.seek(levelsOffsets[currentLevel]);
        DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new OutputStreamToRandomAccessFile(output)));
        for (long blockOffset : blockOffsets) {
            stream.writeLong(blockOffset);
        }
        stream.close();
        output.close();

        while(blockSize < Math.min(30000000, alignmentLength)) {
            int fromBlockSize = blockSize;
            // Example with a multiplier of 10 and length 25: pass one reads 25 single columns into
            // 3 blocks of size 10, pass two reads those 3 into 1 block of size 100, and the loop
            // stops.
            blockSize *= SequenceListSummaryAlignmentStatistics.blockSizeMultiplier;

            // The sum field must hold maxCoverage times the block size, e.g. coverage 300 over
            // 1000 columns gives 300000, which needs 4 bytes, while min and max need only
            // bytesNeededFor(maxCoverage).
            int sizeOfBlockOffset = bytesNeededFor(maxCoverage * (long)blockSize);
            int sizeOfFromBlockOffset = bytesNeededFor(maxCoverage * (long)fromBlockSize);


            output = FileUtilities.newRandomAccessFileWithRetry(coverageTempFile, "r");
            currentLevel++;
            // Each new level is appended, so it begins at the current end of the file.
            levelsOffsets[currentLevel] = coverageTempFile.length(); //start the new level at the end of the previous level

            long fromLevelStart = levelsOffsets[currentLevel - 1];
            // Reading level 0 must skip its block offset table to reach the packed blocks.
            if(fromBlockSize == 1) {
                fromLevelStart += blockOffsets.length * 8;
            }
            FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListSummaryAlignmentStatisticsBuilder.coverageFile");
            output.seek(fromLevelStart);
            DataInputStream inputStream = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(output)));
            // Appending while reading is workable because the reader only reads the previous
            // level, which lies before the append point.
            stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(coverageTempFile, true)));
            // Rounds up so that a trailing partial block still gets its own record.
            int fromBlockCount = (alignmentLength + fromBlockSize - 1) / fromBlockSize;//round up
            int blockCount = (alignmentLength + blockSize - 1) / blockSize;

            int fromBlockIndex = 0;

            // The current level takes 9 parts of the progress and later levels share the remaining
            // part, since progress is replaced by this listener below.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[]{9, 1});
            long lastTime = 0;

            //the first level is read one block of values at a time
            int[] cachedCoverages = fromBlockSize == 1 ? new int[SequenceListSummaryAlignmentStatistics.valuesPerBlock] : null;
            // Level-0 values are unpacked a whole block at a time; the count starts at the block
            // size so that the first column triggers a read.
            boolean[] cachedFlags = fromBlockSize == 1 ? new boolean[SequenceListSummaryAlignmentStatistics.valuesPerBlock] : null;
            int cachedCoveragesCount = SequenceListSummaryAlignmentStatistics.valuesPerBlock;

            for (int i = 0; i < blockCount; i++) {
                // Progress is reported at most every 100 ms and only when bit 0x400 of i is clear;
                // a cancel aborts with an IOException.
                if(((i & 0x400) == 0) && lastTime + 100 < System.currentTimeMillis()) {
                    lastTime = System.currentTimeMillis();
                    if(compositeProgress.setProgress(i, blockCount)) {
                        throw new IOException("Cancelled");
                    }
                }
                long sum = 0;
                int min = Integer.MAX_VALUE;
                int max = 0;
                // Starts true and is ANDed with each child, so a coarse block is flagged only if
                // all of its columns are.
                boolean forward = true;
                // The index check stops the last coarse block short when the child count is not a
                // multiple of the multiplier.
                for (int j = 0; j < SequenceListSummaryAlignmentStatistics.blockSizeMultiplier && fromBlockIndex < fromBlockCount; j++, fromBlockIndex++) {
                    long total;
                    int blockMin;
                    int blockMax;
                    boolean blockForward;
                    if(fromBlockSize == 1) {
                        // Each packed block starts with its value count and width code; code 0
                        // means that all values are zero and no flags follow, so both caches are
                        // filled here instead of read.
                        if(cachedCoveragesCount >= cachedCoverages.length) {
                            int cachedValuesInUse = inputStream.readInt();
                            byte bytesNeeded = inputStream.readByte();
                            if(bytesNeeded == 0) {
                                Arrays.fill(cachedCoverages, 0, cachedValuesInUse, 0);
                                Arrays.fill(cachedFlags, 0, cachedValuesInUse, false);
                            } else {
                                readIntArray(inputStream, bytesNeeded, cachedCoverages, cachedValuesInUse);
                                DataInputOutputUtilities.readBooleans(inputStream, cachedFlags, cachedValuesInUse);
                            }
                            cachedCoveragesCount = 0;
                        }
                        total = cachedCoverages[cachedCoveragesCount];
                        blockForward = cachedFlags[cachedCoveragesCount];
                        cachedCoveragesCount++;
                        blockMin = (int) total;
                        blockMax = (int) total;
                        // The precomputed table covers coverages 0 to 99; larger values are
                        // computed directly.
                        if(total < squaredDistances.length) {
                            squaredDistance += squaredDistances[(int) total];
                        } else {
                            double dif = total - averageCoverage;
                            squaredDistance += dif * dif;
                        }
                    } else {
                        // Child records of a coarser level are read with the same widths that the
                        // previous pass used to write them.
                        total = readLongOfWidth(inputStream, sizeOfFromBlockOffset);
                        blockMin = readIntOfWidth(inputStream, bytesNeededFor(maxCoverage));
                        blockMax = readIntOfWidth(inputStream, bytesNeededFor(maxCoverage));
                        blockForward = inputStream.readBoolean();
                    }

                    sum += total;
                    min = Math.min(min, blockMin);
                    max = Math.max(max, blockMax);
                    forward &= blockForward;

                }
                // Each coarse record is sum, min, max and flag, with no block header.
                writeValueOfWidth(stream, sum, sizeOfBlockOffset);
                writeIntOfWidth(stream, min, bytesNeededFor(maxCoverage));
                writeIntOfWidth(stream, max, bytesNeededFor(maxCoverage));
                stream.writeBoolean(forward);
            }
            compositeProgress.beginNextSubtask();
            progress = compositeProgress;
            stream.close();
            inputStream.close();
            output.close();
        }

        // Population standard deviation: the square root of the mean squared deviation over all
        // columns.
        double standardDeviationCoverage = Math.sqrt(squaredDistance / alignmentLength);

        //come back and write the offsets
        output = FileUtilities.newRandomAccessFileWithRetry(coverageTempFile, "rw");
        // Written at file start, overwriting the reserved zeros; slots for levels that were never
        // built stay 0.
        for(int i=0; i < numLevels; i++) {
            output.writeLong(levelsOffsets[i]);
        }
        output.close();

        progress.setMessage("");
       
        SequenceListSummaryAlignmentStatistics toReturn = new SequenceListSummaryAlignmentStatistics(alignmentLength,
                maxCoverage, averageCoverage, standardDeviationCoverage, coverageTempFile,
                similarityIgnoringEndGaps.toPairwiseSimilarity(), similarityWithEndGaps.toPairwiseSimilarity(), referenceResidueCount, referenceCoveredCount);
        return toReturn;
    }

    /**
     * Squares of (coverage - mean) for coverages 0 to 99, so common low coverages avoid repeated
     * arithmetic.
     */
    private double[] buildSquaredDistances(double averageCoverage) {
        double[] toReturn = new double[100];
        for(int i=0; i < toReturn.length; i++) {
            double distance = i - averageCoverage;
            toReturn[i] = distance * distance;
        }
        return toReturn;
    }


    /**
     * Widths 1, 2 and 4 keep the low bytes; any other width writes all 8 bytes.
     */
    static void writeValueOfWidth(DataOutputStream output, long value, int bytesNeeded) throws IOException {
        if(bytesNeeded == 1) {
            output.writeByte((int)value);
        } else if(bytesNeeded == 2) {
            output.writeChar((int)value);
        } else if(bytesNeeded == 4) {
            output.writeInt((int)value);
        } else {
            output.writeLong(value);
        }
    }

    /**
     * Only widths 1 and 2 narrow the value; every other width writes a 4-byte int.
     */
    static void writeIntOfWidth(DataOutputStream output, int value, int bytesNeeded) throws IOException {
        if(bytesNeeded == 1) {
            output.writeByte(value);
        } else if(bytesNeeded == 2) {
            output.writeChar(value);
        } else {
            output.writeInt(value);
        }
    }   

    /**
     * Must be called with the same width that was used when the value was written.
     */
    static long readLongOfWidth(DataInputStream input, int bytesNeeded) throws IOException {
        if(bytesNeeded == 1) {
            int i = input.readByte();
            if(i < 0) {
                i += 256;//bytes are stored as signed, this make it unsigned
            }
            return i;
        } else if(bytesNeeded == 2) {
            int i = input.readChar();
            if(i < 0) {
                i += 256 * 256;
            }
            return i;
        } else if(bytesNeeded == 4) {
            int toReturn = input.readInt();
            return toReturn;
        } else {
            long toReturn = input.readLong();
            return toReturn;
        }
    }

    /**
     * Example: 255 needs 1 byte, 256 needs 2, 65536 needs 4, and anything above Integer.MAX_VALUE
     * needs 8.
     */
    static int bytesNeededFor(long value) {
        if(value < 256) {
            return 1;
        } else if(value < 256 * 256) {
            return 2;
        } else if(value <= Integer.MAX_VALUE) {
            return 4;
        } else {
            return 8;
        }
    }

    /**
     * Checked against numberOfSequences by addSequence and finishedAddingSequences.
     */
    private int sequencesAdded;

    /**
     * Width code marking a block whose values are all 0 or 1 and are stored as packed booleans.
     */
    static int booleanEncodingCode = 5;

    static void readIntArray(DataInputStream input, int bytesNeeded, int[] array, int valuesInUse) throws IOException {
        // For code 0 nothing is stored; the caller fills the zeros itself.
        if (bytesNeeded == 0) {
            return;
        }
        // Boolean-packed values are expanded back to 1 for true and 0 for false.
        if (bytesNeeded == booleanEncodingCode) {
            boolean[] bools = new boolean[valuesInUse];
            DataInputOutputUtilities.readBooleans(input, bools, valuesInUse);
            for(int i=0; i < valuesInUse; i++) {
                array[i] = bools[i] ? 1 : 0;
            }
        } else if (bytesNeeded == 1) {
            for (int i = 0; i < valuesInUse; i++) {
                array[i] = input.readByte();
                if(array[i] < 0) {
                    array[i] += 256;//bytes are stored as signed, this make it unsigned
                }
            }
        } else if (bytesNeeded == 2) {
            for (int i = 0; i < valuesInUse; i++) {
                array[i] = input.readChar();
                if(array[i] < 0) {
                    array[i] += 256 * 256;//bytes are stored as signed, this make it unsigned
                }
            }
        } else {
            for (int i = 0; i < valuesInUse; i++) {
                array[i] = readIntOfWidth(input, bytesNeeded);
            }
        }
    }

    /**
     * Values of width 1 are read back as unsigned 0 to 255, so they match what writeIntOfWidth
     * stored.
     */
    static int readIntOfWidth(DataInputStream input, int bytesNeeded) throws IOException {
        if(bytesNeeded == 1) {
            int i = input.readByte();
            if(i < 0) {
                i += 256;//bytes are stored as signed, this make it unsigned
            }
            return i;
        } else if(bytesNeeded == 2) {
            int i = input.readChar();
            if(i < 0) {
                i += 256 * 256;
            }
            return i;
        } else {
            return input.readInt();
        }
    }

    
    /**
     * Emits each column from currentColumn up to, but not including, newIndex; smaller targets do
     * nothing.
     */
    private void advanceTo(int newIndex) throws IOException {
        while(currentColumn < newIndex) {
            emitCurrentColumn();
            currentColumn++;
        }
    }

    /**
     * Sends the column at currentColumn to both the coverage blocks and the similarity
     * calculators, taking its values from the window when it lies inside it.
     */
    private void emitCurrentColumn() throws IOException {
        int index = currentColumn - windowStart;
        // A column beyond the window has never been written by any sequence.
        if(index >= bufferSize) {
            //since we haven't seen any characters in this part of the window we emit a 0 block
            addPendingColumn(0, false);
            emitColumn(null);//trigger a emitColumn with null so that the referenceSequence can add gaps
        } else {
            // Coverage and strand slots are not reset here; they fall outside the live range and
            // are cleared when the window shifts or grows.
            int total = columnCoverages[index];
            totalCoverage += total;
            maxCoverage = Math.max(maxCoverage, total);
            boolean forward = hasForwardSequence[index];
            boolean reverse = hasReverseSequence[index];
            // The stored flag is true only when both strands are present.
            addPendingColumn(total, forward && reverse);
            emitColumn(columnCharacters[index]);
            columnCharacters[index] = null;//free up the ram when we no longer need it
        }
    }

    /**
     * Reference residues with char codes 0 to 127 index these caches directly.
     */
    private static int incrementCacheSize = 128;

    /**
     * Increments cached per reference residue so that they aren't created again for each column that only has the reference.
     */
    private PairwiseSimilarityCalculator.ValuesToIncrement[] ungappedIncrements = new PairwiseSimilarityCalculator.ValuesToIncrement[incrementCacheSize];
    /**
     * Counterpart cache for the calculator that counts end gaps.
     */
    private PairwiseSimilarityCalculator.ValuesToIncrement[] gappedIncrements = new PairwiseSimilarityCalculator.ValuesToIncrement[incrementCacheSize];

    /**
     * Add the letters-column to the similarity calculations.
     * @param characters letters-column in the alignment received from SequenceListSummaryAlignmentColumnCharacters, can be null
     */
    private void emitColumn(SequenceListSummaryAlignmentColumnCharacters characters) {
        // Row count for the column, which grows by one when a reference takes part.
        int numberOfSequencesForStats = numberOfSequences;

        PairwiseSimilarityCalculator.ValuesToIncrement ignoreIncrement = null;
        PairwiseSimilarityCalculator.ValuesToIncrement withEndGapIncrement = null;

        if(referenceSequence != null) {
            char referenceResidue = referenceSequence.charAt(currentColumn);

            // Reference counters are updated before any early return, so they count every emitted
            // column.
            if (referenceResidue != '-') {
                referenceResidueCount++;
                if(characters != null && characters.getNumTotalCharacters() > 0) {
                    referenceCoveredCount++;
                }
            }

            boolean isEndGap = referenceSequence.isEndGap(currentColumn);
            if(characters == null) {
                if(isEndGap) {
                    // This column adds nothing to either calculator.
                    return;//if it is an end gap then then nothing should add anything but the reference sequence,
                    // and reference is also an end gap. There is no need to add anything!
                } else {
                    // A column holding only a reference residue is the same for each such residue,
                    // so cached increments are reused; residues of 128 or higher always take the
                    // full path.
                    if(referenceResidue >= 0 && referenceResidue < incrementCacheSize) {
                        ignoreIncrement = ungappedIncrements[referenceResidue];
                        withEndGapIncrement = gappedIncrements[referenceResidue];
                        if(ignoreIncrement != null) {
                            similarityIgnoringEndGaps.add(ignoreIncrement);
                            similarityWithEndGaps.add(withEndGapIncrement);
                            return;//we've already done the work
                        } else {
                            // New increments are stored before use so that the next reference-only
                            // column with this residue takes the early return above.
                            ignoreIncrement = new PairwiseSimilarityCalculator.ValuesToIncrement();
                            withEndGapIncrement = new PairwiseSimilarityCalculator.ValuesToIncrement();
                            ungappedIncrements[referenceResidue] = ignoreIncrement;
                            gappedIncrements[referenceResidue] = withEndGapIncrement;
                        }
                    }
                    // A column with no sequence letters starts empty, and the reference residue is
                    // added below.
                    characters = SequenceListSummaryAlignmentColumnCharacters.create(isNucleotide);
                }
            }

            if(isEndGap) {
                //we don't add the reference characters because the reference is an end-gap
            } else {
                // The reference letter joins the column only where the reference is not an end
                // gap.
                characters = characters.add(referenceResidue, 1);
            }
            // The reference still counts as a row even when it is an end gap, so the padded
            // calculator scores it as a gap.
            numberOfSequencesForStats++;
        }

        if(characters == null) {
            characters = SequenceListSummaryAlignmentColumnCharacters.create(isNucleotide);
        }

        similarityIgnoringEndGaps.addFast(characters, isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID, ignoreIncrement);

        // Padding below needs at least as many rows as letters, or its count would be negative.
        if(numberOfSequencesForStats < 0 || numberOfSequencesForStats < characters.getNumTotalCharacters()) {
            throw new IllegalStateException("numberOfSequencesForStats=" + numberOfSequencesForStats + " and characters.getNumberOfChars()=" + characters.getNumTotalCharacters());
        }
        // Example: 5 sequences plus a reference make 6 rows; with 3 letters and the reference
        // residue present, 2 gaps are added.
        SequenceListSummaryAlignmentColumnCharacters withEndGapsCharacters = characters.add('-', numberOfSequencesForStats - characters.getNumTotalCharacters());
        similarityWithEndGaps.addFast(withEndGapsCharacters, isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID, withEndGapIncrement);
    }

    /**
     * Flushes automatically once a full block of valuesPerBlock columns is pending.
     */
    private void addPendingColumn(int coverage, boolean hasForwardAndReverse) throws IOException {
        pendingValues[pendingCount] = coverage;
        pendingFlags[pendingCount] = hasForwardAndReverse;
        pendingCount++;
        if(pendingCount >= pendingValues.length) {
            flushPendingBlock();
        }
    }

    /**
     * Packs pending columns with the narrowest width their maximum allows and records where the
     * next block will start.
     */
    private void flushPendingBlock() throws IOException {
        if(pendingCount == 0) {
            return;
        }

        int maxValueCoverageForBlock = 0;
        for(int i=0; i < pendingCount; i++) {
            maxValueCoverageForBlock = Math.max(pendingValues[i], maxValueCoverageForBlock);
        }

        // Each block starts with a 4-byte count and a 1-byte width code, the 4 + 1 bytes counted
        // below.
        coverageOutput.writeInt(pendingCount);

        long sizeInBytes = 4+1;

        // An all-zero block needs no values and no flags, since every flag is false when coverage
        // is 0.
        if(maxValueCoverageForBlock == 0) {
            coverageOutput.writeByte(0);
        } else if(maxValueCoverageForBlock == 1) {
            coverageOutput.writeByte(booleanEncodingCode);//variable for boolean
            boolean[] booleanValues = new boolean[pendingCount];
            for(int i=0; i < pendingCount; i++) {
                booleanValues[i] = pendingValues[i] > 0;
            }
            sizeInBytes += DataInputOutputUtilities.writeBooleans(coverageOutput, booleanValues, pendingCount);
        } else if(maxValueCoverageForBlock < 256) {
            coverageOutput.writeByte(1);
            for(int i=0; i < pendingCount; i++) {
                coverageOutput.writeByte(pendingValues[i]);
            }
            sizeInBytes += pendingCount;
        } else if(maxValueCoverageForBlock < 256 * 256) {
            coverageOutput.writeByte(2);
            for(int i=0; i < pendingCount; i++) {
                coverageOutput.writeChar(pendingValues[i]);
            }
            sizeInBytes += pendingCount * 2;
        } else {
            coverageOutput.writeByte(4);
            for(int i=0; i < pendingCount; i++) {
                coverageOutput.writeInt(pendingValues[i]);
            }
            sizeInBytes += pendingCount * 4;
        }

        // Flags follow the values in every block that is not all zeros, which is how
        // readIntArray's caller reads them back.
        if(maxValueCoverageForBlock > 0) {
            sizeInBytes += DataInputOutputUtilities.writeBooleans(coverageOutput, pendingFlags, pendingCount);
        }

        pendingCount = 0;
        blockCount++;

        // The next block starts where this one ends; after the last block there is no slot to
        // record that end.
        long newOffset = blockOffsets[blockCount - 1] + sizeInBytes;
        if (blockCount < blockOffsets.length) {
            blockOffsets[blockCount] = newOffset;
        }
    }

    /**
     * Makes the window reach up to the sequence's first trailing-gap column, so every recorded
     * column has a slot.
     */
    private void ensureBufferCovers(int indexOfFirstTrailingGap) {
        if(windowStart + bufferSize >= indexOfFirstTrailingGap) {//we are good
            return;
        }

        // Columns from currentColumn to the trailing-gap index are the ones that must fit in the
        // window.
        int remainingSpaceNeeded = indexOfFirstTrailingGap - currentColumn;
        // Shifting in place is only worth doing when at least a quarter of the window is dead
        // slots before currentColumn.
        int bufferProchThatMustBeEmptyForCompacting = bufferSize / 4;

        // Example: window 100 starting at 0, currentColumn 10, trailing index 150 needs 140 slots,
        // so it grows to 150; with currentColumn 40 and trailing index 120 it shifts instead.
        if(remainingSpaceNeeded > bufferSize || currentColumn - windowStart < bufferProchThatMustBeEmptyForCompacting) {
            //not enough space can be recycled at the start, so the buffers are made larger

            int newBufferSize = Math.max(bufferSize * 3 / 2, remainingSpaceNeeded);
            // Each resize reads the old bufferSize and windowStart, so both fields are only
            // updated after all four arrays are copied.
            columnCoverages = resizeIntArray(columnCoverages, newBufferSize);
            hasForwardSequence = resizeBooleanArray(hasForwardSequence, newBufferSize);
            hasReverseSequence = resizeBooleanArray(hasReverseSequence, newBufferSize);
            columnCharacters = resizeColumnArray(columnCharacters, newBufferSize);
            bufferSize = newBufferSize;
            windowStart = currentColumn;
        } else {//the buffer has a lot of space at the start. Space we can recycle.
            // In this branch the needed span fits within bufferSize, so starting the window at
            // currentColumn covers it.
            shiftIntBuffer(columnCoverages);
            shiftBooleanBuffer(hasForwardSequence);
            shiftBooleanBuffer(hasReverseSequence);
            shiftColumnBuffer(columnCharacters);
            windowStart = currentColumn;
        }
    }

    /**
     * Copies the live slots from currentColumn onward to the front of a larger array; if none
     * remain live, the new array stays all zeros.
     */
    private int[] resizeIntArray(int[] oldArray, int newArraySize) {
        int[] newArray = new int[newArraySize];
        int shiftBy = currentColumn - windowStart;
        int numberAtEnd = bufferSize - shiftBy;
        if(numberAtEnd > 0) {
            System.arraycopy(oldArray, shiftBy, newArray, 0, numberAtEnd);
            Arrays.fill(newArray, numberAtEnd, newArraySize, 0);
        }
        return newArray;
    }

    /**
     * Moves the live slots to the front in place and zeroes the rest; if the whole window is dead,
     * it clears everything.
     */
    private void shiftIntBuffer(int[] toShift) {
        int shiftBy = currentColumn - windowStart;
        int numberAtEnd = bufferSize - shiftBy;
        if(numberAtEnd <= 0) {
            Arrays.fill(toShift, 0);
        } else {
            System.arraycopy(toShift, shiftBy, toShift, 0, numberAtEnd);
            Arrays.fill(toShift, numberAtEnd, bufferSize, 0);
        }        
    }

    /**
     * Same live-slot copy as resizeIntArray, for the strand flags.
     */
    private boolean[] resizeBooleanArray(boolean[] oldArray, int newArraySize) {
        boolean[] newArray = new boolean[newArraySize];
        int shiftBy = currentColumn - windowStart;
        int numberAtEnd = bufferSize - shiftBy;
        if(numberAtEnd > 0) {
            System.arraycopy(oldArray, shiftBy, newArray, 0, numberAtEnd);
            Arrays.fill(newArray, numberAtEnd, newArraySize, false);
        }
        return newArray;
    }

    /**
     * Same live-slot copy, for the per-column letter counts; dead slots become null.
     */
    private SequenceListSummaryAlignmentColumnCharacters[] resizeColumnArray(SequenceListSummaryAlignmentColumnCharacters[] oldArray, int newArraySize) {
        SequenceListSummaryAlignmentColumnCharacters[] newArray = new SequenceListSummaryAlignmentColumnCharacters[newArraySize];
        int shiftBy = currentColumn - windowStart;
        int numberAtEnd = bufferSize - shiftBy;
        if(numberAtEnd > 0) {
            System.arraycopy(oldArray, shiftBy, newArray, 0, numberAtEnd);
            Arrays.fill(newArray, numberAtEnd, newArraySize, null);
        }
        return newArray;
    }

    /**
     * In-place shift for the strand flags, clearing the freed tail to false.
     */
    private void shiftBooleanBuffer(boolean[] toShift) {
        int shiftBy = currentColumn - windowStart;
        int numberAtEnd = bufferSize - shiftBy;
        if(numberAtEnd <= 0){
            Arrays.fill(toShift, false);
        } else {
            System.arraycopy(toShift, shiftBy, toShift, 0, numberAtEnd);
            Arrays.fill(toShift, numberAtEnd, bufferSize, false);
        }
    }

    /**
     * In-place shift for the letter counts, clearing the freed tail to null.
     */
    private void shiftColumnBuffer(SequenceListSummaryAlignmentColumnCharacters[] toShift) {
        int shiftBy = currentColumn - windowStart;
        int numberAtEnd = bufferSize - shiftBy;
        if(numberAtEnd <= 0) {
            Arrays.fill(toShift, null);
        } else {
            System.arraycopy(toShift, shiftBy, toShift, 0, numberAtEnd);
            Arrays.fill(toShift, numberAtEnd, bufferSize, null);
        }
    }

    /**
     * Set the given reference sequence. If set then instead of the sequence column being characters[index] the column will be characters[index] vs referenceSequence.charAt(index)
     * Also if a referenceSequence is set then the calculated statistics will include reference and gaps in the similarity calculation. By default we ignore the
     * reference.
     */
    public void setReferenceSequence(SequenceCharSequence referenceSequence) {
        // Must be set before the first addSequence, since emitted columns are never revisited; it
        // is read at currentColumn, so it must span the alignment's columns.
        this.referenceSequence = referenceSequence;
    }

}
