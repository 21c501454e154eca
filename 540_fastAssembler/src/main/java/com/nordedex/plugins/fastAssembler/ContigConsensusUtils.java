/*
 * Static helpers that manage and check a contig's consensus storage. They grow the read array and
 * the per-column consensus and count arrays, shift, copy and remove columns through
 * ContigOperations, and turn consensus and count columns into strings. A contig position maps to
 * an array index by subtracting minConsensusPosition, so ensureArrays must run before any column
 * outside the allocated window is written; shiftLeft and shiftRight call it first. The verify
 * methods snapshot consensus, counts and qualitySum, rebuild them with compactSequences and
 * evaluateRange, and report any difference through logs and assertions. countMatches scores how
 * well a read agrees with a run of consensus, recursing to try a bounded number of gap placements.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ArrayUtilities;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

class ContigConsensusUtils {

    /**
     * Grows contig.sequences only when it holds fewer than ensureCapacity slots, aiming for 1.5
     * times the request plus one but capped at contig.maxSize, and copies just the first
     * sequenceCount entries into the new array.
     */
    static void ensureCapacity(FastDeNovoAssemblyContig contig, int ensureCapacity) {
        if(contig.sequences.length < ensureCapacity) {
            // For example, a request of 10 gives 10*3/2+1 = 16 slots, unless maxSize is lower.
            int newLength = ensureCapacity*3/2+1;
            if(newLength > contig.maxSize) {
                newLength = contig.maxSize;
            }
            AssemblyRead[] newSequences = new AssemblyRead[newLength];
            System.arraycopy(contig.sequences, 0, newSequences, 0, contig.sequenceCount);
            contig.sequences = newSequences;
        }
    }

    /**
     * Highest per-read mismatch count that checkMismatches has recorded since the last reset,
     * shared by every caller through one atomic value.
     */
    private static AtomicInteger maxMismatches = new AtomicInteger(0);

    static int getMaxMismatches() {
        return maxMismatches.get();
    }

    static void resetMaxMismatches() {
        maxMismatches.set(0);
    }

    /**
     * For each read, counts the columns in [start, end) where the read base and the consensus base
     * differ and neither is a gap. The largest count is kept in maxMismatches, and the first read
     * whose count exceeds noIndex causes a logged dump and an exception, unless that read's index
     * is listed in emptyIntegerList.
     */
    public static void checkMismatches(FastDeNovoAssemblyContig contig, AssemblyContext context, int valueToLog) {
        for(int seqIndex=0; seqIndex<contig.sequenceCount; seqIndex++) {
            AssemblyRead sequence = contig.sequences[seqIndex];
            int mismatches = 0;
            for(int pos = sequence.getStart(); pos < sequence.getEnd(); pos++) {
                char seqChar = (char) sequence.getCharAt(context.blast.getSequence(sequence.sequenceIndex), pos);
                // Consensus arrays are indexed relative to minConsensusPosition, so contig
                // position pos is stored at index pos-minConsensusPosition.
                char consChar = (char) contig.consensus[pos-contig.minConsensusPosition];
                if(seqChar != consChar && seqChar != '-' && consChar != '-') {
                    ++mismatches;
                }
            }
            // Reads listed in emptyIntegerList neither raise the maximum nor trigger the failure
            // below.
            if(mismatches > 0 && mismatches > maxMismatches.get() && !FastDeNovoAssemblyContig.emptyIntegerList.contains(sequence.sequenceIndex)) {
                maxMismatches.set(mismatches);
            }
            if(mismatches > FastDeNovoAssemblyContig.noIndex && !FastDeNovoAssemblyContig.emptyIntegerList.contains(sequence.sequenceIndex)) {
                // The full contig dump is skipped for contigs with 1000 or more reads, but the
                // column dump and the exception still follow.
                if (contig.getSequenceCount()<1000) {
                    ContigOperations.logContig(contig, "Sequence "+sequence.sequenceIndex+" has too many disagreements "+mismatches, context);
                }

                StringBuilder consensusString = new StringBuilder();
                StringBuilder sequenceString = new StringBuilder();
                StringBuilder difference = new StringBuilder();
                // Stays true until the first differing column is seen, so only that column's base
                // and gap counts are logged.
                boolean alreadyFoundADiff = true;
                // This dump includes the end column, and any difference, gap ones included, is
                // marked with an asterisk in the Diff line.
                for(int pos = sequence.getStart(); pos <= sequence.getEnd(); pos++) {
                    char consensusChar = (char) sequence.getCharAt(context.blast.getSequence(sequence.sequenceIndex), pos);
                    char seqChar = (char) contig.consensus[pos-contig.minConsensusPosition];
                    consensusString.append(seqChar);
                    sequenceString.append(consensusChar);
                    difference.append(consensusChar == seqChar ? ' ' : '*');
                    if(alreadyFoundADiff && consensusChar != seqChar) {
                        alreadyFoundADiff = false;
                        DebugLog.log("at "+pos+" cons="+seqChar+" A="+contig.aCounts[pos-contig.minConsensusPosition]+" C="+contig.cCounts[pos-contig.minConsensusPosition]+" G="+contig.gCounts[pos-contig.minConsensusPosition]+" T="+contig.tCounts[pos-contig.minConsensusPosition]+" -="+contig.gapCounts[pos-contig.minConsensusPosition]);
                    }
                }
                DebugLog.log("Diff: " + difference);
                DebugLog.log("Cons: "+consensusString);
                DebugLog.log("Seq : "+sequenceString);
                // Thrown for the first read that reaches this branch, so reads after it are not
                // checked.
                throw new IllegalStateException("When adding to contig "+contig.revision+" with valueToLog="+valueToLog+" mismatchCount="+mismatches+" circularLength="+contig.circularLength+" range "+contig.minPosition+"->"+contig.maxPosition+" seq="+sequence.sequenceIndex+" contig#seq="+contig.sequenceCount);
            }
        }
    }

    /**
     * Snapshots the consensus string, the base and gap counts (only when counts are allocated),
     * totalCounts and qualitySum, then rebuilds the columns with compactSequences and
     * evaluateRange over the same range and compares each against its snapshot. Differences are
     * logged and asserted, so they fail only with assertions enabled; a circular contig whose
     * range widened throws instead.
     */
    public static void verifyConsensus(FastDeNovoAssemblyContig contig, AssemblyContext context) throws DocumentOperationException {
        int minPosition = contig.minPosition;
        int maxPosition = contig.maxPosition;
        String oldConsensus = getConsensusString(contig);
        boolean countsAllocated = contig.countsAllocated;
        // Copies hold the values from before the rebuild, whatever the rebuild then writes into
        // the contig's arrays.
        int[] oldCounts = countsAllocated ? ArrayUtilities.copyOf(contig.aCounts, contig.aCounts.length) : null;
        int[] oldCcounts = countsAllocated ? ArrayUtilities.copyOf(contig.cCounts, contig.cCounts.length) : null;
        int[] oldGcounts = countsAllocated ? ArrayUtilities.copyOf(contig.gCounts, contig.gCounts.length) : null;
        int[] oldTcounts = countsAllocated ? ArrayUtilities.copyOf(contig.tCounts, contig.tCounts.length) : null;
        int[] oldGapcounts = countsAllocated ? ArrayUtilities.copyOf(contig.gapCounts, contig.gapCounts.length) : null;
        int[] oldTotalCounts = ArrayUtilities.copyOf(contig.totalCounts, contig.totalCounts.length);
        int oldQualitySum = contig.qualitySum;

        contig.compactSequences(false);

        // For a circular contig, compaction may narrow the range but must not widen it; a narrowed
        // range is set back to the old one so the comparisons below cover the same columns.
        if(contig.circularLength > 0) {
            if(minPosition > contig.minPosition) {
                throw new IllegalStateException("oldMinLeftHandPosition="+minPosition+" but now "+contig.minPosition);
            }
            if(maxPosition < contig.maxPosition) {
                throw new IllegalStateException("oldMaxRightHandPosition="+maxPosition+" but now "+contig.maxPosition);
            }

            //restore the old range of a circular contig so that it still compares as equal
            contig.minPosition = minPosition;
            contig.maxPosition = maxPosition;
        }

        if(maxPosition != contig.maxPosition || minPosition != contig.minPosition) {
            GeneralUtilities.println("old="+minPosition+"/"+maxPosition+" new="+contig.minPosition+"/"+contig.maxPosition+" circular="+contig.circularLength);
            ContigOperations.logContig(contig, "x", context);
            // Fails only with assertions enabled; otherwise verification goes on after logging.
            assert false;
        }
        
        // Recomputes consensus and counts across the whole range so they can be compared with the
        // snapshots.
        contig.evaluateRange(context, contig.minPosition, contig.maxPosition, false, false, 1);

        String newConsensus = getConsensusString(contig);

        if(!oldConsensus.equals(newConsensus)) {

            ContigOperations.logContig(contig, "x", context);
            ContigOperations.logDifferences(newConsensus, oldConsensus);
            assert false;
            
        }

        if(countsAllocated) {
            verifyArray("consensusA", contig.aCounts, oldCounts, contig, context);
            verifyArray("consensusC", contig.cCounts, oldCcounts, contig, context);
            verifyArray("consensusG", contig.gCounts, oldGcounts, contig, context);
            verifyArray("consensusT", contig.tCounts, oldTcounts, contig, context);
            verifyArray("consensusGaps", contig.gapCounts, oldGapcounts, contig, context);
        }
        verifyArray("consensusTotal", contig.totalCounts, oldTotalCounts, contig, context);

        assert oldQualitySum == contig.qualitySum;
        assert minPosition == contig.minPosition;
        assert maxPosition == contig.maxPosition;
    }

    /**
     * Compares the two arrays, length included, and logs and asserts on any difference. The
     * parameter named expected receives the rebuilt array and actual the snapshot, so the log
     * labels follow that order.
     */
    private static void verifyArray(String name, int[] expected, int[] actual, FastDeNovoAssemblyContig contig, AssemblyContext context) {
        if(!Arrays.equals(expected, actual)) {
            DebugLog.log("For "+name);
            DebugLog.log("Expect: " + Arrays.toString(expected));
            DebugLog.log("Actual: "+Arrays.toString(actual));

            ContigOperations.logContig(contig, name, context);
            assert false;
        }
    }

    /**
     * Moves columns startPosition..endPosInclusive left by amount, one column at a time through
     * copyColumn. Ascending order reads each column before a later step can overwrite it when
     * amount is positive; a zero amount returns before any arrays are grown.
     */
    static void shiftLeft(AssemblyContext context, FastDeNovoAssemblyContig contig, int startPosition, int endPosInclusive, int amount) throws DocumentOperationException {
        if(amount==0) {
            return;
        }
        // Allocation is sized from contig.minPosition and maxPosition as they stand at this call.
        ensureArrays(contig, context);
        for(int i = startPosition; i<=endPosInclusive; i++) {
            ContigOperations.copyColumn(context, contig, i, contig, i-amount, false);
        }
    }

    static void shiftRight(AssemblyContext context, FastDeNovoAssemblyContig contig, int minPosition, int maxPosition, int amount) throws DocumentOperationException {
        if(amount==0) {
            return;
        }
        ensureArrays(contig, context);
        // Descending order, so a right shift copies each column before a later step writes over
        // it.
        for(int i = maxPosition; i >= minPosition; i--) {
            ContigOperations.copyColumn(context, contig, i, contig, i+amount, false);
        }
    }

    /**
     * Reallocates the consensus and per-column arrays when none exist yet or when the min/max
     * range falls outside the window that starts at minConsensusPosition. The new window is the
     * range plus a quarter of its length on each side. Old columns are copied to the same contig
     * positions, and the statistics byte totals are moved from the old length to the new one.
     */
    static void ensureArrays(FastDeNovoAssemblyContig contig, AssemblyContext context) throws DocumentOperationException {
        if(contig.consensus == null || contig.minPosition < contig.minConsensusPosition || contig.maxPosition > contig.minConsensusPosition + contig.consensus.length - 1) {
            if(contig.consensus != null) {
                // The old array's size is subtracted before the new one is added, so statistics
                // counts only the arrays in use.
                context.statistics.addConsensusBytes(-contig.consensus.length);
                if(contig.countsAllocated ) {
                    context.statistics.addCountBytes(-contig.consensus.length);
                }
            }
            // For a range 100..299 (length 200), extraRange is 50, 300 columns are allocated, and
            // minConsensusPosition becomes 50.
            int rangeToAllocate = contig.maxPosition - contig.minPosition + 1;
            int extraRange = rangeToAllocate/4;
            rangeToAllocate+=extraRange*2;//an extra quarter of the range on each side
            boolean allocateCounts = contig.countsAllocated;
            byte[] newConsensus;
            int[] newCountsA;
            int[] newCountsC;
            int[] newCountsG;
            int[] newCountsT;
            int[] newCountsGaps;
            int[] newTotalCounts;
            try {
                newConsensus = new byte[rangeToAllocate];
                newCountsA = allocateCounts ? new int[rangeToAllocate] : null;
                newCountsC = allocateCounts ? new int[rangeToAllocate] : null;
                newCountsG = allocateCounts ? new int[rangeToAllocate] : null;
                newCountsT = allocateCounts ? new int[rangeToAllocate] : null;
                newCountsGaps = allocateCounts ? new int[rangeToAllocate] : null;
                newTotalCounts = new int[rangeToAllocate];
            }
            catch (OutOfMemoryError err) {
                throw new DocumentOperationException(err);
            }

            int newMinConsensusPosition = contig.minPosition-extraRange;

            if(contig.consensus != null) {
                // Offset of the old window inside the new one. If the old window starts earlier,
                // its leading columns are skipped instead: an old start of 40 and a new start of
                // 50 give oldOffset 10 and 10 fewer columns copied.
                int newOffset = contig.minConsensusPosition - newMinConsensusPosition;
                int oldOffset = 0;
                int oldLength = contig.consensus.length;
                if(newOffset<0) {
                    oldOffset = -newOffset;
                    oldLength -= oldOffset;
                    newOffset = 0;
                }
                
                // Trims the copy so it stops at the end of the new arrays when the old window
                // reaches further right.
                if(oldLength > rangeToAllocate - newOffset) {
                    oldLength = rangeToAllocate - newOffset;
                }
                
                System.arraycopy(contig.consensus, oldOffset, newConsensus, newOffset, oldLength);
                if(contig.countsAllocated ) {
                    System.arraycopy(contig.aCounts, oldOffset, newCountsA, newOffset, oldLength);
                    System.arraycopy(contig.cCounts, oldOffset, newCountsC, newOffset, oldLength);
                    System.arraycopy(contig.gCounts, oldOffset, newCountsG, newOffset, oldLength);
                    System.arraycopy(contig.tCounts, oldOffset, newCountsT, newOffset, oldLength);
                    System.arraycopy(contig.gapCounts, oldOffset, newCountsGaps, newOffset, oldLength);
                }
                System.arraycopy(contig.totalCounts, oldOffset, newTotalCounts, newOffset, oldLength);
            }

            contig.consensus = newConsensus;
            context.statistics.addConsensusBytes(contig.consensus.length);
            if(contig.countsAllocated ) {
                context.statistics.addCountBytes(contig.consensus.length);
            }

            // allocateCounts was read before allocation and countsAllocated is not changed here,
            // so the two checks agree.
            if(allocateCounts ) {
                contig.aCounts = newCountsA;
                contig.cCounts = newCountsC;
                contig.gCounts = newCountsG;
                contig.tCounts = newCountsT;
                contig.gapCounts = newCountsGaps;
            }
            contig.totalCounts = newTotalCounts;
            contig.minConsensusPosition = newMinConsensusPosition;
        }
    }

    /**
     * Deletes the column at position by sliding every later column left by one. It then zeroes the
     * freed last column and decrements maxPosition, and also circularLength for a circular contig.
     * The asserts require the removed column to hold only gaps.
     */
    static void removeLastBase(FastDeNovoAssemblyContig contig, int position) {
        //shift the columns after this position one to the left
        int sourceIndex = position-contig.minConsensusPosition+1;
        int destIndex = position-contig.minConsensusPosition;
        // Counts the columns from position+1 through maxPosition; position 10 with maxPosition 14
        // gives 4.
        int length = contig.maxPosition-position;

        if(contig.countsAllocated ) {
            assert contig.aCounts[destIndex] == 0;
            assert contig.cCounts[destIndex] == 0;
            assert contig.gCounts[destIndex] == 0;
            assert contig.tCounts[destIndex] == 0;
            assert contig.gapCounts[destIndex] == contig.totalCounts[destIndex];
        }
        copyColumns(contig, sourceIndex, destIndex, length);
        // Index of the old last column, whose values now also sit one column to the left.
        sourceIndex = contig.maxPosition-contig.minConsensusPosition;
        contig.consensus[sourceIndex] = 0;
        if(contig.countsAllocated ) {
            contig.aCounts[sourceIndex] = 0;
            contig.cCounts[sourceIndex] = 0;
            contig.gCounts[sourceIndex] = 0;
            contig.tCounts[sourceIndex] = 0;
            contig.gapCounts[sourceIndex] = 0;
        }
        contig.totalCounts[sourceIndex] = 0;
        contig.maxPosition--;
        if(contig.circularLength > 0) {
            contig.circularLength--;
        }
    }

    /**
     * System.arraycopy copies overlapping ranges of the same array as if through a temporary
     * buffer, so a block can slide left within each array.
     */
    private static void copyColumns(FastDeNovoAssemblyContig contig, int sourceIndex, int destIndex, int length) {
        System.arraycopy(contig.consensus, sourceIndex, contig.consensus, destIndex, length);
        if(contig.countsAllocated) {
            System.arraycopy(contig.aCounts, sourceIndex, contig.aCounts, destIndex, length);
            System.arraycopy(contig.cCounts, sourceIndex, contig.cCounts, destIndex, length);
            System.arraycopy(contig.gCounts, sourceIndex, contig.gCounts, destIndex, length);
            System.arraycopy(contig.tCounts, sourceIndex, contig.tCounts, destIndex, length);
            System.arraycopy(contig.gapCounts, sourceIndex, contig.gapCounts, destIndex, length);
        }
        System.arraycopy(contig.totalCounts, sourceIndex, contig.totalCounts, destIndex, length);

    }

    /**
     * Copy the consensus from the supplied contig into the contig starting at the insert position.
     *
     * @param context The assembly context.
     * @param contig The contig to copy the bases into.
     * @param startPos The position to start placing the bases in the contig.
     * @param length The length of the range to copy.
     * @param source The contig to copy bases from.
     * @param reverseComplement True iff we should reverse complement the bases when copying.
     * @param gapsOnRight True iff the range is taken from the left end of source rather than from the right end.
     * @throws DocumentOperationException if copying a column fails.
     */
    static void copyBases(AssemblyContext context, FastDeNovoAssemblyContig contig, int startPos, int length, FastDeNovoAssemblyContig source, boolean reverseComplement, boolean gapsOnRight) throws DocumentOperationException {
        // Maps step i to a source column. With source 0..9 and length 3: gapsOnRight gives 0,1,2,
        // or 9,8,7 when reverse complemented; otherwise it gives 7,8,9, or 2,1,0 when reverse
        // complemented.
        for(int i=0; i<length; i++) {
            int position;
            if(gapsOnRight) {
                if(reverseComplement) position = source.maxPosition-i;
                else position = source.minPosition+i;
            }
            else {
                if(reverseComplement) position = source.minPosition+(length-1)-i;
                else position = source.maxPosition-(length-1)+i;
            }
            ContigOperations.copyColumn(context, source, position, contig, startPos+i, reverseComplement);
        }
    }

    /**
     * Adds length source columns into the contig with addColumn, starting at contigMinGapStart. It
     * walks the source forward from sourceMinGapStart, or backward when reverse complemented, and
     * throws before touching any column if the contig has no count arrays.
     */
    public static void copyAlignedBases(AssemblyContext context, FastDeNovoAssemblyContig contig, FastDeNovoAssemblyContig source, int sourceMinGapStart, int contigMinGapStart, int length, boolean reverseComplement) throws DocumentOperationException {
        if(!contig.countsAllocated) {
            throw new IllegalStateException();
        }
        for(int i=0; i<length; i++) {
            int position;
            if(reverseComplement) position = sourceMinGapStart-i;
            else position = sourceMinGapStart+i;
            ContigOperations.addColumn(context, source, position, contig, contigMinGapStart+i, reverseComplement);
        }
    }

    /**
     * Builds the consensus over getLength columns from getStartOffset, or over only circularLength
     * columns for a circular contig. Any zero byte, the value of a slot that was never written,
     * throws.
     */
    public static String getConsensusString(FastDeNovoAssemblyContig contig) {
        int length = contig.getLength();
        int oldLength = length;
        boolean circular = contig.isCircular();
        if(circular) {
            length = contig.circularLength;
        }
        StringBuilder str = new StringBuilder(length);
        for(int i=0; i<length; i++) {
            byte c = contig.consensus[i+contig.getStartOffset()];
            // Where a circular range runs past circularLength, each column takes whichever copy
            // has more reads: with circularLength 100 and length 105, columns 0..4 are weighed
            // against 100..104 by totalCounts.
            if(circular && i+length < oldLength && contig.totalCounts[i+length+contig.getStartOffset()] > contig.totalCounts[i+contig.getStartOffset()]) {
                c = contig.consensus[i+length+contig.getStartOffset()];
            }
            if(c==0) {
                throw new IllegalStateException("invalid consensus char at index "+i+" of "+length+" / "+oldLength);
            }
            str.append((char)c);
        }
        return StringUtilities.extract(str);
    }

    /**
     * Renders one character per column. Counts 0 to 9 become digits, 10 to 269 become a letter by
     * tens ('A' for 10 to 19, 'Z' for 260 to 269), and anything above 269 becomes '+'.
     */
    public static String getCountString(FastDeNovoAssemblyContig contig, int[] counts) {
        int length = contig.getLength();
        StringBuilder str = new StringBuilder(length);
        for(int i=0; i<length; i++) {
            int c = counts[i+contig.getStartOffset()];
            char chr;
            if(c > 9) {
                if(c>269) {
                    chr = '+';
                }
                else {
                    int num = c/10;
                    chr = (char) ('@'+num);
                }
            }
            else {
                chr = (char) ('0'+c);
            }
            str.append(chr);
        }
        return StringUtilities.extract(str);
    }

    /**
     * Runs up to three checks in order. The consensus rebuild runs only for contigs no longer than
     * consensusLengthLimit, the per-read mismatch check only when noIndex is non-negative, and the
     * label check only when all is true.
     */
    static void verifyContig(FastDeNovoAssemblyContig contig, AssemblyContext context, int lastAddedSequence, boolean all) throws DocumentOperationException {
        if(contig.getLength() <= FastDeNovoAssemblyContig.consensusLengthLimit) {
            verifyConsensus(contig, context);
        }
        if(FastDeNovoAssemblyContig.noIndex >= 0) {
            checkMismatches(contig, context, lastAddedSequence);
        }
        if(all) {
            checkReference(context, contig, lastAddedSequence);
        }
    }

    /**
     * Throws unless the consensus or its reverse complement occurs somewhere in label; a null
     * label skips the check.
     */
    private static void checkReference(AssemblyContext context, FastDeNovoAssemblyContig contig, int lastAddedSequence) {
        String reference = FastDeNovoAssemblyContig.label;
        if(reference == null) {
            return;
        }
        String consensus = getConsensusString(contig);
        if(reference.indexOf(consensus) < 0 && reference.indexOf(SequenceUtilities.reverseComplement(consensus).toString()) < 0) {
            throw new IllegalStateException("Contig consensus is not a sub sequence of expected reference sequence " + lastAddedSequence);
        }
    }

    /**
     * Compares one read base, complemented when reverseComplement is set, with the consensus byte
     * at an array index rather than a contig position.
     */
    static boolean matchesConsensus(FastDeNovoAssemblyContig contig, ImmutableSequence sequence, byte[] sequenceData, int consensusPos, int sequencePos, boolean reverseComplement) {
        byte consensusChar = contig.consensus[consensusPos];
        byte sequenceChar = baseAt(sequence, sequenceData, sequencePos);
        if(reverseComplement) {
            sequenceChar = ContigOperations.COMPLEMENT[sequenceChar];
        }
        return sequenceChar == consensusChar;
    }

    /**
     * Reads from the raw byte array when one is given, and otherwise falls back to the sequence's
     * charAtIgnoringEndGaps.
     */
    static byte baseAt(ImmutableSequence sequence, byte[] sequenceData, int sequencePos) {
        if(sequenceData==null) {
            return (byte)sequence.charAtIgnoringEndGaps(sequencePos);
        }
        else {
            return sequenceData[sequencePos];
        }
    }

    /**
     * Overload that uses the contig's consensus array and allows up to two gap guesses.
     */
    static int countMatches(FastDeNovoAssemblyContig contig, ImmutableSequence sequence, byte[] sequenceData, int consensusPos, int sequencePos, boolean reverseComplement, int increment, int potentialIncrement, int traverseLength, int maxSequenceLength, boolean allowPotentialBranch) {
        return countMatches(contig.consensus, sequence, sequenceData, consensusPos, sequencePos, reverseComplement, increment, potentialIncrement, traverseLength, maxSequenceLength, allowPotentialBranch, 2);
    }
    /**
     * Steps through consensus by potentialIncrement and through the read by increment, counting
     * equal bases over the overlap. Shared gaps add nothing but lengthen the walk. On a mismatch
     * involving a gap, while guesses remain, it recurses with one side advanced past the gap, and
     * it returns the best of the straight count and those branches.
     */
    static int countMatches(byte[] consensus, ImmutableSequence sequence, byte[] sequenceData, int consensusPos, int sequencePos, boolean reverseComplement, int increment, int potentialIncrement, int traverseLength, int maxSequenceLength, boolean allowPotentialBranch, int remainingUncertainties) {
        int matches = 0;
        int overlap = traverseLength;
        if(overlap > maxSequenceLength) {
            overlap = maxSequenceLength;
        }
        // Guesses are limited by both the budget and the read bases beyond the overlap:
        // maxSequenceLength 20 with traverseLength 18 allows at most 2.
        int potentialGaps = maxSequenceLength - overlap;
        if(potentialGaps > remainingUncertainties) {
            potentialGaps = remainingUncertainties;
        }
        int maxAlternative = 0;
        for(int i=0; i<overlap; i++) {
            int potentialConsChar = consensusPos+potentialIncrement*i;
            int potentialSeqChar = sequencePos+increment*i;

            byte consensusChar = consensus[potentialConsChar];
            byte sequenceChar = baseAt(sequence, sequenceData, potentialSeqChar);
            if(reverseComplement) {
                sequenceChar = ContigOperations.COMPLEMENT[sequenceChar];
            }
            if(sequenceChar=='-' && consensusChar == '-') {
                // A gap in both counts as neither match nor mismatch, so the walk grows by one
                // column while the read length allows.
                if(overlap < maxSequenceLength) overlap++;
            }
            else if(sequenceChar == consensusChar) {
                matches++;
            }
            else if(potentialGaps > 0) {
                // Consensus gap: branch1 (only with allowPotentialBranch) skips the consensus
                // column and keeps the read base in place; branch2 advances both sides.
                if(consensusChar == '-') {
                    --potentialGaps;
                    if(allowPotentialBranch) {
                        int branch1 = countMatches(consensus, sequence, sequenceData, potentialConsChar+potentialIncrement, potentialSeqChar, reverseComplement, increment, potentialIncrement, overlap-i, maxSequenceLength-i-1, allowPotentialBranch, potentialGaps);
                        maxAlternative = Math.max(maxAlternative, matches+branch1);
                    }
                    int branch2 = countMatches(consensus, sequence, sequenceData, potentialConsChar+potentialIncrement, potentialSeqChar+increment, reverseComplement, increment, potentialIncrement, overlap-i, maxSequenceLength-i-1, allowPotentialBranch, potentialGaps);
                    maxAlternative = Math.max(maxAlternative, matches+branch2);
                }
                else if(sequenceChar=='-') {
                    --potentialGaps;
                    if(allowPotentialBranch) {
                        int branch1 = countMatches(consensus, sequence, sequenceData, potentialConsChar, potentialSeqChar+increment, reverseComplement, increment, potentialIncrement, overlap-i, maxSequenceLength-i-1, allowPotentialBranch, potentialGaps);
                        maxAlternative = Math.max(maxAlternative, matches+branch1);
                    }
                    int branch2 = countMatches(consensus, sequence, sequenceData, potentialConsChar+potentialIncrement, potentialSeqChar+increment, reverseComplement, increment, potentialIncrement, overlap-i, maxSequenceLength-i-1, allowPotentialBranch, potentialGaps);
                    maxAlternative = Math.max(maxAlternative, matches+branch2);
                }
            }
        }
        // Branch totals already include the matches counted before the branch point, so the larger
        // value is the best alignment found.
        return Math.max(matches, maxAlternative);
    }

}
