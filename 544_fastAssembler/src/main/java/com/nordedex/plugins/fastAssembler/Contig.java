/*
 * Keeps a growing set of reads laid out on shared column coordinates and, once enough reads are
 * present, quality-weighted per-column base counts that back a consensus byte array. tryAdd places
 * one more read beside a read already in the contig. It maps the pairwise alignment's gaps into
 * contig columns and uses checkAlignment and scanAlignment to test the read's overhangs against
 * the consensus. It then inserts gaps into every read and updates the counts. merge does the same
 * for a whole second contig: it mirrors that contig when orientations differ, pushes gaps between
 * both sides, then copies and realigns its columns. The consensusReady flag gates all count
 * updates, and addReadToColumns and fillGapColumns throw if called before buildConsensus.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.contig.ContigGaps;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;

class Contig {
    /**
     * When true, tryAdd in test mode accepts without checking, and scanAlignment tolerates no
     * mismatches at all.
     */
    static boolean debug = false;
    /**
     * With the default -1, tryAdd's rebuild of short contigs never fires, since a non-empty
     * contig's length is at least 1; in merge a positive value turns on the extra collision pass.
     */
    public static int maxCollisions = -1;
    /**
     * A value of zero or more turns on merge's extra resolve and checkSequence pass; the default
     * -1 skips it.
     */
    public static int minCollisions = -1;
    /**
     * When false, buildConsensus(ct) returns at once, so consensusReady stays false and no column
     * counts are ever kept.
     */
    public static boolean consensusEnabled = true;
    /**
     * Read count a contig must reach before buildConsensus(size, ct) builds counts; with 5, and
     * consensusEnabled on, the fifth read added through tryAdd triggers the build.
     */
    public static int consensusMinSize = 5;
    int id;
    /**
     * Only the first readCount slots are live; the constructors size the array exactly, so appends
     * go through ContigEditor.ensureCapacity first.
     */
    ContigRead[] reads;
    int readCount = 0;
    /**
     * Inclusive column bounds over all reads; the sentinels are replaced by the first read's start
     * and end, and getLength is maxEnd - minStart + 1.
     */
    int minStart = Integer.MAX_VALUE;
    int maxEnd = Integer.MIN_VALUE;
    final int columnOffset;
    /**
     * One byte per column at index column - firstColumn; fillGapColumns writes '-' into it, and
     * its length sets the size of the count arrays.
     */
    byte[] consensus;
    /**
     * Set once by buildConsensus and never cleared here; it decides whether tryAdd, insertGaps and
     * merge keep the count arrays in step.
     */
    boolean consensusReady = false;
    /**
     * The count arrays share the consensus indexing and hold summed quality, not read counts:
     * updateColumn adds or subtracts a read's quality at a column under the matching base.
     */
    int[] countA;
    int[] countC;
    int[] countG;
    int[] countT;
    int[] countGap;
    /**
     * Sum over every base the column has seen, including bytes other than A, C, G, T and '-',
     * which land only here.
     */
    int[] totalCount;
    /**
     * Column that maps to index 0 of the consensus and count arrays; getStartOffset gives where
     * minStart falls within them.
     */
    int firstColumn = Integer.MIN_VALUE;

    /**
     * Allocates the count arrays to the consensus length and hands the contig's extent to
     * resolveRange with gap moving and consensus calling off. The consensus array must already
     * exist, since its length is read here.
     */
    public void buildConsensus(AssemblyContext ct) {
        if (!consensusEnabled) {
            return;
        }
        if (consensusReady) {
            return;
        }
        // The flag is set before resolveRange runs, so any repeat call returns at the check above
        // and the allocation happens once per contig.
        ContigEditor.markChanged(this);
        consensusReady = true;
        int length = consensus.length;
        countA = new int[length];
        countC = new int[length];
        countG = new int[length];
        countT = new int[length];
        countGap = new int[length];
        totalCount = new int[length];
        resolveRange(ct, minStart, maxEnd, false, false);
    }

    /**
     * Size is a read count chosen by the caller: tryAdd passes its own count, merge the sum of
     * both contigs, so contigs of 3 and 2 reads reach the default threshold of 5 together.
     */
    public void buildConsensus(int size, AssemblyContext ct) {
        if (consensusReady) {
            return;
        }
        if (size >= consensusMinSize) {
            buildConsensus(ct);
        }
    }

    private enum CollisionCheckingMethod {None, Distance, Consensus}

    ;
    /**
     * Fixed at Consensus, so the None shortcuts at the start of tryAdd and merge are never taken.
     */
    private static final CollisionCheckingMethod collisionMethod = CollisionCheckingMethod.Consensus;

    /**
     * Builds a contig from reads already positioned: it copies them in the given order, widens
     * minStart and maxEnd to cover each, and points every read's contig field here. With no reads
     * the bounds keep their sentinels.
     */
    Contig(int columnOffset, ContigRead... sequencesInOrder) {
        this.columnOffset = columnOffset;
        reads = new ContigRead[sequencesInOrder.length];
        for (int i = 0; i < sequencesInOrder.length; i++) {
            reads[i] = sequencesInOrder[i];
            minStart = Math.min(minStart, sequencesInOrder[i].getStart());
            maxEnd = Math.max(maxEnd, sequencesInOrder[i].getEnd());
            sequencesInOrder[i].contig = this;
        }
        readCount = sequencesInOrder.length;
    }

    /**
     * Builds a two-read contig with the lower sequenceIndex first, equal indexes keeping the given
     * order; unlike the other constructor it leaves minStart, maxEnd and the reads' contig fields
     * as they were.
     */
    Contig(ContigRead sequence1, ContigRead sequence2, int columnOffset) {
        this.columnOffset = columnOffset;
        reads = new ContigRead[2];
        readCount = 2;
        reads[0] = sequence1;
        reads[1] = sequence2;
        if (sequence1.sequenceIndex > sequence2.sequenceIndex) {
            reads[0] = sequence2;
            reads[1] = sequence1;
        }
    }

    /**
     * Tries to place sequenceToAdd beside sequenceAlreadyInContig using alignment h and returns
     * false when the overhangs clash with the consensus. With testOnly the check runs but the
     * contig and its reads stay unchanged; otherwise gaps are inserted, the read is appended, and
     * its columns are counted and resolved.
     */
    public boolean tryAdd(AssemblyContext ct, ContigRead sequenceAlreadyInContig,
                          ContigRead sequenceToAdd, boolean reversed, boolean testOnly, Alignment h) {
        if (collisionMethod == CollisionCheckingMethod.None && testOnly) {
            return true;
        }
        if (debug && testOnly) return true;
        // The alignment's first sequence is the contig read when reversed is true, otherwise the
        // read being added; computeGaps is called with lengths in that order.
        ContigRead first = reversed ? sequenceAlreadyInContig : sequenceToAdd;
        ContigRead second = reversed ? sequenceToAdd : sequenceAlreadyInContig;
        int maxGapToTry = ct.padding;
        boolean logging = false;
        // Gaps in the alignment are allowed up to ct.padding; logging is a local false, so the
        // logging branches in this method do not run.
        h.computeGaps(first.getUngappedLength(), second.getUngappedLength(), maxGapToTry, logging, first.sequenceIndex, ct);
        boolean hitTowardsReverseComplement = h.reverseComplement;
        if (logging) {
            Logs.temp("hit:");
            first.logAlignment(ct, h);
            ContigUtilities.logContig(this, "before add", ct);
        }
        ContigGaps hitGapsForSequenceAlreadyInContig0;
        ContigGaps hitGapsForSequenceInContigToAdd0;
        // Picks which of h's gap lists belongs to which read; when isReversed reports the hit on
        // the opposite strand, each list is mirrored over that read's ungapped length.
        if (ContigUtilities.isReversed(sequenceAlreadyInContig, sequenceToAdd, reversed, h)) {
            if (reversed) {
                hitGapsForSequenceAlreadyInContig0 = h.gapsInFirst.reverse(sequenceAlreadyInContig.getUngappedLength());
                hitGapsForSequenceInContigToAdd0 = h.gapsInSecond.reverse(sequenceToAdd.getUngappedLength());
            } else {
                hitGapsForSequenceAlreadyInContig0 = h.gapsInSecond.reverse(sequenceAlreadyInContig.getUngappedLength());
                hitGapsForSequenceInContigToAdd0 = h.gapsInFirst.reverse(sequenceToAdd.getUngappedLength());
            }
        } else {
            if (reversed) {
                hitGapsForSequenceAlreadyInContig0 = h.gapsInFirst;
                hitGapsForSequenceInContigToAdd0 = h.gapsInSecond;
            } else {
                hitGapsForSequenceAlreadyInContig0 = h.gapsInSecond;
                hitGapsForSequenceInContigToAdd0 = h.gapsInFirst;
            }
        }
        // Ungapped offsets between the two reads' starts, one seen from each side; they ignore the
        // gaps the contig read already carries.
        int relativePositionOfSequenceToAdd0 = ContigUtilities.calculateShift(sequenceAlreadyInContig, sequenceToAdd,
                reversed, true, ContigGaps.NONE, h);
        int relativePositionOfSequenceAlreadyInContig0 = ContigUtilities.calculateShift(sequenceAlreadyInContig,
                sequenceToAdd, reversed, false, ContigGaps.NONE, h);

        // Window of the contig read that overlaps the new read, pulled in by padding plus one at
        // each end. Example: shift 10, padding 2, length 100 and no right overhang give a window
        // from 13 to 97.
        int minSequenceAlreadyInContig0 = Math.max(relativePositionOfSequenceToAdd0, 0);
        int maxSequenceAlreadyInContig0 = Math.max(-relativePositionOfSequenceAlreadyInContig0, 0);
        int pad = ct.padding;
        int minSequenceAlreadyInContig = minSequenceAlreadyInContig0 + pad + 1;
        int maxSequenceAlreadyInContig = sequenceAlreadyInContig.getUngappedLength() - 1 - (pad + maxSequenceAlreadyInContig0);
        // Contig column of the window start: the read's start column plus every gap it carries
        // before the window.
        int sequenceAlreadyInContigPositionPlusGaps =
                sequenceAlreadyInContig.contigStart +
                        sequenceAlreadyInContig.gaps.getTotalGapsInRange(Integer.MIN_VALUE, minSequenceAlreadyInContig - 1);

        // The contig read's existing gaps limited to the window; the gap-adjusted shifts below use
        // them so the overhang check lines up with real contig columns.
        ContigGaps hitGapsForSequenceAlreadyInContig1 = sequenceAlreadyInContig.gaps.trimToRange(minSequenceAlreadyInContig,
                maxSequenceAlreadyInContig);
        int relativePositionOfSequenceToAddGapAdjusted = ContigUtilities.calculateShift(sequenceAlreadyInContig,
                sequenceToAdd, reversed, true, hitGapsForSequenceAlreadyInContig1, h);
        int relativePositionOfSequenceToAddWithoutGaps = ContigUtilities.calculateShift(sequenceAlreadyInContig,
                sequenceToAdd, reversed, true, ContigGaps.NONE, h);
        if (logging) Logs.temp("relativePositionOfSequenceToAddGapAdjusted=" + relativePositionOfSequenceToAddGapAdjusted + " relativePositionOfSequenceToAddWithoutGaps=" + relativePositionOfSequenceToAddWithoutGaps);
        int relativePositionOfSequenceAlreadyInContigGapAdjusted =
                ContigUtilities.calculateShift(sequenceAlreadyInContig,
                        sequenceToAdd, reversed, false,
                        hitGapsForSequenceAlreadyInContig1, h);

        // The new read's orientation in the contig: the hit's reverse-complement flag combined
        // with the anchor read's flag by exclusive or, so a reverse-complement hit on a reversed
        // anchor gives false.
        boolean changesLeftToRightDirection;
        if (hitTowardsReverseComplement) {
            changesLeftToRightDirection = !sequenceAlreadyInContig.reversed;
        } else {
            changesLeftToRightDirection = sequenceAlreadyInContig.reversed;
        }
        // Raw bytes of the read, which checkAlignment compares against the consensus.
        byte[] sequenceToAddData = ct.sequences.getSequence(sequenceToAdd.sequenceIndex);
        // Only a real add records gap changes; in test mode scanAlignment gets null and collects
        // nothing.
        GapPair changesToMake = testOnly ? null : new GapPair();
        // checkAlignment returns true on failure, so a true here rejects the read.
        if (checkAlignment(sequenceAlreadyInContigPositionPlusGaps,
                sequenceAlreadyInContig.getUngappedLength() + hitGapsForSequenceAlreadyInContig1.getTotalLengthOfGaps(),
                sequenceToAddData,
                0, sequenceToAddData.length,
                relativePositionOfSequenceToAddGapAdjusted,
                relativePositionOfSequenceAlreadyInContigGapAdjusted,
                changesLeftToRightDirection, changesToMake, ct.maxDeviationFromDiagonal, pad)) {
            if (debug) {
            }
            return false;
        }

        // The contig and its reads have not been changed up to here, so a test leaves them exactly
        // as they were.
        if (testOnly) {
            return true;
        }


        // Gaps for the new read: the window's contig gaps that the hit lacks, padded against the
        // hit's own gaps, moved into the new read's coordinates by the ungapped shift, trimmed to
        // its padded interior, then joined with the hit's gaps for this read and the gaps
        // scanAlignment asked for. changesToMake is non-null here because test mode has already
        // returned.
        ContigGaps extraGapsForThisOne =
                hitGapsForSequenceAlreadyInContig1.
                        trimToRange(1 + pad, sequenceAlreadyInContig.getUngappedLength() - 1 - pad)
                        .minus(hitGapsForSequenceAlreadyInContig0)
                        .addPaddingUsing(hitGapsForSequenceAlreadyInContig0)
                        .offsetBy(-relativePositionOfSequenceToAddWithoutGaps)
                        .removePaddingUsing(hitGapsForSequenceInContigToAdd0)
                        .trimToRange(1 + pad, sequenceToAdd.getUngappedLength() - 1 -
                                pad).plus(hitGapsForSequenceInContigToAdd0).
                        plus(changesToMake.rightGaps);
        // Gaps for the contig side: the hit's gaps for the anchor that the window does not already
        // hold, moved to absolute columns by the window start, plus the contig gaps found while
        // scanning the overhangs; insertGaps spreads them over every read.
        ContigGaps extraGapsForOther = hitGapsForSequenceAlreadyInContig0.minus(hitGapsForSequenceAlreadyInContig1).
                addPaddingUsing(hitGapsForSequenceAlreadyInContig1).offsetBy(sequenceAlreadyInContigPositionPlusGaps).
                plus(changesToMake.leftGaps);
        if (logging) Logs.temp("a sequenceAlreadyInContig.gapsInContig=" + sequenceAlreadyInContig.gaps);
        if (logging) Logs.temp("a sequenceAlreadyInContig.positionInContig=" +
                sequenceAlreadyInContig.contigStart);
        if (logging) Logs.temp("b sequenceAlreadyInContig.gapsInContig=" + sequenceAlreadyInContig.gaps);
        if (logging) Logs.temp("b sequenceAlreadyInContig.positionInContig=" +
                sequenceAlreadyInContig.contigStart);
        if (logging) ContigUtilities.logContig(this, "before 1", ct);
        if (logging) Logs.temp("paddedNewGapsForContig=" + extraGapsForOther);
        // Must run before the new read's position is computed, because that calculation reads the
        // anchor's gap list after these insertions.
        insertGaps(ct, sequenceAlreadyInContig, extraGapsForOther);
        if (logging) ContigUtilities.logContig(this, "before 1.5", ct);
        // Orientation is set before the shift is recomputed below.
        sequenceToAdd.reversed = changesLeftToRightDirection;
        int newRelativePositionOfSequenceToAdd = ContigUtilities.calculateShift(sequenceAlreadyInContig,
                sequenceToAdd, reversed, true,
                ContigGaps.NONE, h);
        int newRelativePositionOfSequenceToAddWithGaps;
        newRelativePositionOfSequenceToAddWithGaps = newRelativePositionOfSequenceToAdd;
        if (logging)
            Logs.temp("a newRelativePositionOfSequenceToAdd=" + newRelativePositionOfSequenceToAddWithGaps);
        // Turns the ungapped shift into a column distance. Example: shift 10 and padding 2, with
        // the anchor holding 3 gap columns up to position 12 and 1 scan gap for the new read
        // within its first 2 positions, give 10 + 3 - 1 = 12.
        newRelativePositionOfSequenceToAddWithGaps += sequenceAlreadyInContig.gaps.getTotalGapsInRange(Integer.MIN_VALUE, pad + Math.max(0, newRelativePositionOfSequenceToAdd));
        if (logging)
            Logs.temp("b newRelativePositionOfSequenceToAdd=" + newRelativePositionOfSequenceToAddWithGaps);
        newRelativePositionOfSequenceToAddWithGaps -= changesToMake.rightGaps.getTotalGapsInRange(Integer.MIN_VALUE, Math.max(-newRelativePositionOfSequenceToAdd, 0) + pad);
        if (logging)
            Logs.temp("c newRelativePositionOfSequenceToAdd=" + newRelativePositionOfSequenceToAddWithGaps);
        // Absolute start column, offset from the anchor's start.
        sequenceToAdd.contigStart = sequenceAlreadyInContig.contigStart + newRelativePositionOfSequenceToAddWithGaps;
        sequenceToAdd.contig = this;
        // The read takes the gap list built above, and checkGaps runs on it right away.
        sequenceToAdd.gaps = extraGapsForThisOne;
        sequenceToAdd.checkGaps();
        // Grows the array if needed, then appends and widens the bounds.
        ContigEditor.ensureCapacity(this, readCount + 1);

        reads[readCount++] = sequenceToAdd;
        minStart = Math.min(minStart, sequenceToAdd.getStart());
        maxEnd = Math.max(maxEnd, sequenceToAdd.getEnd());
        // adjustConsensus gets the widened bounds before any column update.
        ContigUtilities.adjustConsensus(this, ct, sequenceAlreadyInContig, sequenceToAdd, minStart, maxEnd, reversed,
                true, h);
        ContigEditor.markChanged(this);
        if (logging)
            ContigUtilities.logContig(this, "before adjustConsensusForAddedSequence", ct);
        // With counts already kept, the new read's bases are added column by column; otherwise the
        // counts may first be created by buildConsensus below.
        if (consensusReady) {
            addReadToColumns(ct, sequenceToAdd);
        }
        // Short contigs are rebuilt through ContigEditor when maxCollisions is at least their
        // length; the default -1 never triggers this.
        if (consensusReady && getLength() <= maxCollisions) {
            ContigEditor.rebuild(this, ct);
        }
        // Builds counts once readCount reaches consensusMinSize; it returns at once if they
        // already exist.
        buildConsensus(readCount, ct);
        // Re-resolves only the new read's span, with gap moves as GapResolver.gapMoveEnabled
        // allows and consensus calling on.
        resolveRange(ct, sequenceToAdd.getStart(), sequenceToAdd.getEnd(), GapResolver.gapMoveEnabled, true);
        if (logging)
            ContigUtilities.logContig(this, "after add and after consensus evaluated", ct);
        ContigEditor.checkSequence(this, ct, sequenceToAdd.sequenceIndex);

        return true;
    }

    /**
     * Adds one read's base at every column of its inclusive span; it needs the count arrays, so it
     * throws before buildConsensus, and the read must already belong to this contig.
     */
    private void addReadToColumns(AssemblyContext ct, ContigRead contigSequence) {
        assert contigSequence.contig == this;
        if (!consensusReady) {
            throw new IllegalStateException();
        }
        for (int position = contigSequence.getStart(); position <= contigSequence.getEnd(); position++) {
            updateColumn(ct, contigSequence, position, true);

        }

    }

    /**
     * Adds (add true) or removes one read's weight at one column, then asks GapResolver to call
     * that column again. Example: firstColumn 100, column 103, quality 30 and base G add 30 to
     * countG[3] and totalCount[3]; the same call with add false takes 30 off both.
     */
    public void updateColumn(AssemblyContext ct, ContigRead contigSequence, int column, boolean add) {
        byte baseCall =
                contigSequence.getBaseAt(ct.sequences.getSequence(contigSequence.sequenceIndex), column);
        int quality = ct.getQuality(contigSequence, column);
        // The column must lie between firstColumn and the end of the arrays, or the writes below
        // throw ArrayIndexOutOfBoundsException.
        int columnIndex = column - this.firstColumn;
        if (!add) {
            quality = -quality;
        }
        totalCount[columnIndex] += quality;
        // Any other byte, such as N, changes totalCount only.
        if (baseCall == 'A') {
            countA[columnIndex] += quality;
        } else if (baseCall == 'C') {
            countC[columnIndex] += quality;
        } else if (baseCall == 'G') {
            countG[columnIndex] += quality;
        } else if (baseCall == 'T') {
            countT[columnIndex] += quality;
        } else if (baseCall == '-') {
            countGap[columnIndex] += quality;
        }
        // These hold only if every removal matches an earlier addition with the same base and
        // quality.
        assert totalCount[columnIndex] >= 0;
        assert countA[columnIndex] >= 0;
        assert countG[columnIndex] >= 0;
        assert countT[columnIndex] >= 0;
        assert countGap[columnIndex] >= 0;
        GapResolver.callBase(this, column);
    }

    /**
     * Inserts a gap set, given in contig columns, into every read and, when counts exist, shifts
     * the column data and marks the new gap columns. An empty set changes nothing.
     */
    private void insertGaps(AssemblyContext ct, ContigRead contigSequence, ContigGaps extraGapsForOther) {
        if (extraGapsForOther.getTotalLengthOfGaps() > 0) {
            // The flag, from comparing the anchor read's two overhangs, is given to each read's
            // addGaps and picks which loop below fills the columns.
            boolean insertionOfGapsLTR = contigSequence.getLeftOverhang() < contigSequence.getRightOverhang();
            int contigParsedLength = this.minStart;
            int unparsedContigLength = maxEnd + 1;
            for (int i = 0; i < readCount; i++) {
                reads[i].addGaps(extraGapsForOther, insertionOfGapsLTR);
            }
            // Walks gaps from first to last; before each gap it fills the span not yet handled,
            // given the gaps still to place, then marks the columns that gap now occupies.
            // Example: gaps of size 2 at 10 and size 1 at 20 mark columns 7 to 8, then 19.
            if (insertionOfGapsLTR) {
                int numberOfGaps = extraGapsForOther.getNumberOfGaps();
                int remainingGaps = extraGapsForOther.getTotalLengthOfGaps();
                for (int i = 0; i < numberOfGaps; i++) {
                    int gapPosition = extraGapsForOther.getGapPosition(i);
                    int gapSize = extraGapsForOther.getGapSize(i);
                    ContigEditor.fillForward(ct, this, contigParsedLength, gapPosition - 1, remainingGaps);
                    // Without counts there is nothing to mark, so the method ends after the first
                    // fill call.
                    if (!consensusReady) {
                        return;
                    }
                    contigParsedLength = gapPosition;
                    fillGapColumns(ct, gapPosition - remainingGaps, gapPosition - remainingGaps + gapSize - 1);
                    remainingGaps -= gapSize;
                }
            } else {
                // Walks gaps from last to first, filling from each gap to the end of the span not
                // yet handled. Example: the same gaps mark column 22 for the gap at 20, then
                // columns 10 to 11.
                int numberOfGaps = extraGapsForOther.getNumberOfGaps();
                int remainingGaps = extraGapsForOther.getTotalLengthOfGaps();
                for (int i = numberOfGaps - 1; i >= 0; i--) {
                    int gapPosition = extraGapsForOther.getGapPosition(i);
                    int gapSize = extraGapsForOther.getGapSize(i);
                    ContigEditor.fillBackward(ct, this, gapPosition, unparsedContigLength - 1, remainingGaps);
                    if (!consensusReady) {
                        return;
                    }
                    remainingGaps -= gapSize;
                    unparsedContigLength = gapPosition;
                    fillGapColumns(ct, gapPosition + remainingGaps, gapPosition + remainingGaps + gapSize - 1);
                }
            }
        }
    }

    /**
     * Turns columns from..toInclusive into pure gap columns weighted by the summed quality, at
     * column from, of reads covering the whole range. Example: two covering reads with qualities
     * 20 and 30 give countGap and totalCount of 50 in each column, other counts zero.
     */
    private void fillGapColumns(AssemblyContext ct, int from, int toInclusive) {
        if (!consensusReady) {
            throw new IllegalStateException();
        }
        int total = 0;
        for (int i = 0; i < readCount; i++) {
            ContigRead sequence = reads[i];
            if (sequence.getStart() <= from && sequence.getEnd() >= toInclusive) {
                total += ct.getQuality(sequence, from);
            }
        }
        // At least one covering read with positive quality is expected.
        assert total > 0;
        for (int i = from; i <= toInclusive; i++) {
            int index = i - this.firstColumn;
            consensus[index] = '-';
            countA[index] = 0;
            countC[index] = 0;
            countG[index] = 0;
            countT[index] = 0;
            countGap[index] = total;
            totalCount[index] = total;
        }
    }

    /**
     * Checks the new read's parts outside the anchor window against the consensus, the left
     * overhang scanning backwards and the right one forwards. Returns true when either scan fails,
     * false when both pass.
     */
    private boolean checkAlignment(final int sequenceAlreadyInContigPositionPlusGaps, int sequenceAlreadyInContigLength,
                                   byte[] sequenceToAddData,
                                   int minIncludingOffsetToCheckInSequenceToAdd,
                                   int maxIncludingOffsetToCheckInSequenceToAdd,
                                   int relativePositionOfStartOfSequenceToAddInThisContig,
                                   int relativePositionOfStartOfSequenceToAddInThisContigEnd,
                                   boolean reverseComplement, GapPair changesToMake, int maxDeviationFromDiagonal,
                                   int padding) {
        // A left scan runs when the new read starts before the window, or whenever padding is
        // positive, since scanAlignment then rechecks padding positions of the overlap.
        if (relativePositionOfStartOfSequenceToAddInThisContig < 0 || padding > 0) {
            // Index in the new read where the backward scan starts: a shift of -8 gives index 7
            // and 8 bases to check, while a non-negative shift gives -1 and nothing beyond
            // padding.
            int startInSequenceToAdd = relativePositionOfStartOfSequenceToAddInThisContig < 0 ? -relativePositionOfStartOfSequenceToAddInThisContig - 1 : -1;
            // Starts one column before the window start, moved right by a positive shift, and
            // allows as many contig columns as lie from there down to minStart.
            if (!scanAlignment(sequenceAlreadyInContigPositionPlusGaps - 1
                            + Math.max(relativePositionOfStartOfSequenceToAddInThisContig, 0),
                    null, sequenceToAddData, minIncludingOffsetToCheckInSequenceToAdd,
                    relativePositionOfStartOfSequenceToAddInThisContig < 0 ?
                            -relativePositionOfStartOfSequenceToAddInThisContig : 0,
                    maxIncludingOffsetToCheckInSequenceToAdd,
                    startInSequenceToAdd,
                    sequenceAlreadyInContigPositionPlusGaps - minStart + Math.max
                            (relativePositionOfStartOfSequenceToAddInThisContig, 0),
                    reverseComplement, -1, changesToMake, maxDeviationFromDiagonal, padding)) {
                return true;
            }
        }
        // The right scan mirrors the left: it covers the part of the new read past the window's
        // end, counted back from the end of the read's bytes.
        if (relativePositionOfStartOfSequenceToAddInThisContigEnd > 0 || padding > 0) {
            int startInSequenceToAdd = relativePositionOfStartOfSequenceToAddInThisContigEnd > 0 ?
                    maxIncludingOffsetToCheckInSequenceToAdd -
                            relativePositionOfStartOfSequenceToAddInThisContigEnd :
                    maxIncludingOffsetToCheckInSequenceToAdd;
            int toCheckInSequenceToAdd = relativePositionOfStartOfSequenceToAddInThisContigEnd > 0 ?
                    relativePositionOfStartOfSequenceToAddInThisContigEnd : 0;
            int lastPositionOfSequenceAlreadyInContig = sequenceAlreadyInContigPositionPlusGaps + sequenceAlreadyInContigLength - 1;
            // Contig columns from just after the window's last column up to maxEnd, plus any
            // columns the start is moved back by a negative end shift.
            int toCheckInThisContig = maxEnd - lastPositionOfSequenceAlreadyInContig
                    + Math.max(-relativePositionOfStartOfSequenceToAddInThisContigEnd, 0);
            if (!scanAlignment(lastPositionOfSequenceAlreadyInContig + 1
                            - Math.max(-relativePositionOfStartOfSequenceToAddInThisContigEnd, 0),
                    null, sequenceToAddData,
                    minIncludingOffsetToCheckInSequenceToAdd,
                    toCheckInSequenceToAdd,
                    maxIncludingOffsetToCheckInSequenceToAdd,
                    startInSequenceToAdd,
                    toCheckInThisContig,
                    reverseComplement, +1, changesToMake, maxDeviationFromDiagonal, padding)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param direction either -1 (backwards) or +1 (forwards)
     * @return true if aligned
     */
    private boolean scanAlignment(int initialPositionInThisConsensus,
                                  ImmutableSequence sequence1,
                                  byte[] sequence1InBytes,
                                  int offsetInSequenceToAdd,
                                  int maxToCheckInSequenceToAdd,
                                  int sequenceToAddLength,
                                  int initialPositionInSequenceToAdd0,
                                  int maxToCheckInThisContig0,
                                  boolean reverseComplement,
                                  int direction,
                                  GapPair result,
                                  int maxGapInSequenceToAdd,
                                  int padding) {
        // Walks the new read and the contig side by side from the given starts in one direction,
        // counting mismatches and absorbing gap runs and short indels; it returns false only when
        // mismatches exceed the budget. Padding moves both starts back against the direction and
        // widens both limits. Example: direction -1, padding 2, start column 50 becomes 52 and a
        // limit of 8 becomes 10.
        final int initialPositionInSequenceToAdd0Padded =
                initialPositionInSequenceToAdd0 - direction * padding;
        maxToCheckInSequenceToAdd = maxToCheckInSequenceToAdd + padding;
        initialPositionInThisConsensus = initialPositionInThisConsensus - direction * padding;
        maxToCheckInThisContig0 = maxToCheckInThisContig0 + padding;
        // Exactly one source is expected: an ImmutableSequence or raw bytes.
        assert (sequence1 != null || sequence1InBytes != null);
        assert (sequence1 == null || sequence1InBytes == null);
        // A negative limit throws; a zero limit on either side skips the loop and counts as
        // aligned.
        if (maxToCheckInSequenceToAdd < .0) {
            throw new IllegalStateException("maxToCheckInSequenceToAdd=" + maxToCheckInSequenceToAdd);
        }
        if (maxToCheckInThisContig0 < .0) {
            throw new IllegalStateException("maxToCheckInThisContig=" + maxToCheckInThisContig0);
        }
        if (maxToCheckInSequenceToAdd > .0 && maxToCheckInThisContig0 > .0) {
            int mismatches = 0;
            // Mismatch budget is a tenth of the shorter limit, held between 5 and 20. Example:
            // limits 80 and 300 give 8; 30 gives 5; 400 gives 20.
            int maxMismatches = Math.min(20, Math.max(5, Math.min(maxToCheckInSequenceToAdd,
                    maxToCheckInThisContig0) / 10));
            if (debug) {
                maxMismatches = 0;
            }

            int positionInContig = 0;
            int positionInSequenceToAdd = 0;
            int dir2 = direction;
            int sequenceToAddPosition = initialPositionInSequenceToAdd0Padded;
            int dir;
            // On a reverse-complement comparison the new read is indexed from its far end and
            // walked the other way; the contig side always follows direction.
            if (reverseComplement) {
                sequenceToAddPosition = sequenceToAddLength -
                        1 - sequenceToAddPosition;
                dir = -direction;
            } else {
                dir = direction;
            }
            ContigGaps.Builder gapsForThisContig = null;
            ContigGaps.Builder gapsForSequenceToAdd = null;
            // Both shifts turn loop counters into array indexes: one into the new read's bytes,
            // including its start offset, and one into the consensus arrays through firstColumn.
            int sequenceToAddShift = sequenceToAddPosition + offsetInSequenceToAdd;
            int alreadyInShift = initialPositionInThisConsensus - this.firstColumn;
            // Each step compares one contig column with one read position; a mismatch tries, in
            // order, a gap run in the read, a gap run in the consensus, then a short indel search.
            while (positionInContig < maxToCheckInThisContig0 &&
                    positionInSequenceToAdd < maxToCheckInSequenceToAdd) {
                boolean ok = ContigEditor.matchesAt(this, sequence1,
                        sequence1InBytes,
                        alreadyInShift + positionInContig * dir2,
                        sequenceToAddShift + positionInSequenceToAdd * dir, reverseComplement);
                boolean changed = false;
                if (!ok) {
                    // Lengths of the gap runs starting at the current position in the read and in
                    // the consensus, limited to what remains to check.
                    int gapSize1 = ContigUtilities.measureGapRun(sequence1, sequence1InBytes, sequenceToAddShift + positionInSequenceToAdd * dir, dir,
                            maxToCheckInSequenceToAdd - positionInSequenceToAdd);
                    int gapSize2 = ContigUtilities.measureGapRun(null, consensus, alreadyInShift + positionInContig * dir2, dir2,
                            maxToCheckInThisContig0 - positionInContig);
                    // Read has a gap run: skip it if the next positions, up to 5, score at least
                    // as well after the skip as without it, and record a gap of the same size for
                    // the contig at this column.
                    if (gapSize1 > 0) {
                        int matchLength = Math.min(5, Math.min(maxToCheckInSequenceToAdd - positionInSequenceToAdd - gapSize1, maxToCheckInThisContig0 - positionInContig));
                        if (ContigEditor.scoreMatch(this, sequence1,
                                sequence1InBytes,
                                alreadyInShift + positionInContig * dir2,
                                sequenceToAddShift + (positionInSequenceToAdd + gapSize1) * dir, reverseComplement,
                                dir, dir2, matchLength) >=
                                ContigEditor.scoreMatch(this, sequence1,
                                        sequence1InBytes,
                                        alreadyInShift + positionInContig * dir2,
                                        sequenceToAddShift + positionInSequenceToAdd * dir, reverseComplement,
                                        dir, dir2, matchLength)
                        ) {
                            if (result != null) {
                                if (gapsForThisContig == null) {
                                    gapsForThisContig = new ContigGaps.Builder();
                                }
                                // Gap positions are stored in contig columns; in a backward scan
                                // one is added to the position.
                                gapsForThisContig.addGap(initialPositionInThisConsensus + positionInContig * direction + (direction < 0 ? 1 : 0), gapSize1);
                            }
                            positionInSequenceToAdd += gapSize1;
                            changed = true;
                        }
                    } else if (gapSize2 > 0) {
                        int matchLength = Math.min(5, Math.min(maxToCheckInSequenceToAdd - positionInSequenceToAdd, maxToCheckInThisContig0 - positionInContig - gapSize2));
                        if (ContigEditor.scoreMatch(this, sequence1,
                                sequence1InBytes,
                                alreadyInShift + (positionInContig + gapSize2) * dir2,
                                sequenceToAddShift + positionInSequenceToAdd * dir, reverseComplement,
                                dir, dir2, matchLength) >=
                                ContigEditor.scoreMatch(this, sequence1,
                                        sequence1InBytes,
                                        alreadyInShift + positionInContig * dir2,
                                        sequenceToAddShift + positionInSequenceToAdd * dir, reverseComplement,
                                        dir, dir2, matchLength)
                        ) {
                            if (result != null) {
                                if (gapsForSequenceToAdd == null) {
                                    gapsForSequenceToAdd = new ContigGaps.Builder();
                                }
                                gapsForSequenceToAdd.addGap(initialPositionInSequenceToAdd0Padded + positionInSequenceToAdd * direction + (direction < 0 ? 1 : 0), gapSize2);
                            }
                            positionInContig += gapSize2;
                            changed = true;
                        }
                    } else {
                        // No gap run on either side: score a window of up to 4 positions and
                        // search for an indel only if that score is more than one below the window
                        // length.
                        int baseMatchLength = Math.min(4, Math.min(maxToCheckInThisContig0 - positionInContig,
                                maxToCheckInSequenceToAdd - positionInSequenceToAdd));
                        int baseMatchScore =
                                ContigEditor.scoreMatch(this, sequence1,
                                        sequence1InBytes,
                                        alreadyInShift + positionInContig * dir2,
                                        sequenceToAddShift + positionInSequenceToAdd * dir, reverseComplement,
                                        dir, dir2, baseMatchLength);

                        if (baseMatchScore < baseMatchLength - 1) {
                            int longestLengthToTry = 1 + 2;
                            // Tries indel lengths from 1 up to maxGapInSequenceToAdd, each with a
                            // window of length + 3; the first length whose shifted window scores
                            // the full window length and beats the base score wins. Example:
                            // length 2 checks 5 positions.
                            for (int length = 1; length <= maxGapInSequenceToAdd; ++length) {
                                int matchLength = length + longestLengthToTry;
                                // First option: skip length contig columns, recording a gap in the
                                // new read; both counters then move past the matched window.
                                if (!changed) {
                                    if (
                                            positionInSequenceToAdd + matchLength - 1 < maxToCheckInSequenceToAdd &&
                                                    positionInContig + length + matchLength - 1 < maxToCheckInThisContig0
                                            ) {
                                        int matchScoreSequenceToAdd2 = ContigEditor.scoreMatch(this, sequence1,
                                                sequence1InBytes,
                                                alreadyInShift + (positionInContig + length) * dir2,
                                                sequenceToAddShift + positionInSequenceToAdd * dir, reverseComplement,
                                                dir, dir2, matchLength);
                                        if (matchScoreSequenceToAdd2 == matchLength
                                                && matchScoreSequenceToAdd2 > baseMatchScore) {
                                            if (result != null) {
                                                if (gapsForSequenceToAdd == null) {
                                                    gapsForSequenceToAdd = new ContigGaps.Builder();
                                                }
                                                gapsForSequenceToAdd.addGap(initialPositionInSequenceToAdd0Padded + positionInSequenceToAdd * direction + (direction < 0 ? 1 : 0), length);
                                            }
                                            positionInContig += length + matchLength;
                                            positionInSequenceToAdd += matchLength;
                                            changed = true;
                                        }


                                    }
                                }

                                // Second option: skip length read positions, recording a gap in
                                // the contig.
                                if (!changed) {
                                    if (
                                            positionInContig + matchLength - 1 < maxToCheckInThisContig0 &&
                                                    positionInSequenceToAdd + length + matchLength - 1 < maxToCheckInSequenceToAdd
                                            ) {

                                        int matchScoreSequenceToAdd2 = ContigEditor.scoreMatch(this, sequence1,
                                                sequence1InBytes,
                                                alreadyInShift + positionInContig * dir2,
                                                sequenceToAddShift + (positionInSequenceToAdd + length) * dir, reverseComplement,
                                                dir, dir2, matchLength);
                                        if (matchScoreSequenceToAdd2 == matchLength
                                                && matchScoreSequenceToAdd2 > baseMatchScore) {
                                            if (result != null) {
                                                if (gapsForThisContig == null) {
                                                    gapsForThisContig = new ContigGaps.Builder();
                                                }
                                                gapsForThisContig.addGap(initialPositionInThisConsensus + positionInContig * direction + (direction < 0 ? 1 : 0), length);
                                            }
                                            positionInSequenceToAdd += length + matchLength;
                                            positionInContig += matchLength;
                                            changed = true;
                                        }


                                    }
                                }
                                if (changed) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // The failed comparison counts as a mismatch even when a gap or indel explains it.
                if (!ok) {
                    ++mismatches;
                }
                // Over budget ends the scan, and gaps collected so far are dropped with the
                // builders.
                if (mismatches > maxMismatches) {
                    return false;
                }
                // Advance one step on both sides when no skip happened.
                if (!changed) {
                    ++positionInContig;
                    ++positionInSequenceToAdd;
                }
            }
            // Gaps reach the caller's GapPair only on success: read gaps into rightGaps, contig
            // gaps into leftGaps, added to any already there.
            if (result != null) {
                if (gapsForSequenceToAdd != null) {
                    result.rightGaps = result.rightGaps.plus(gapsForSequenceToAdd.toGaps());
                }
                if (gapsForThisContig != null) {
                    result.leftGaps = result.leftGaps.plus(gapsForThisContig.toGaps());
                }
            }
            return true;

        }
        return true;
    }

    /**
     * Joins thatContig into this one through an alignment h between a read in each, after checking
     * thatContig's consensus on both sides of the aligned part against this contig's consensus.
     * Returns false if either scan fails; with testOnly it returns true without changing anything.
     * Otherwise every read of thatContig is moved into this contig.
     */
    public boolean merge(AssemblyContext ct, Contig thatContig,
                         ContigRead sequenceAlreadyInContig,
                         ContigRead sequenceToAdd, boolean reversed, boolean testOnly, Alignment h) {

        if (collisionMethod == CollisionCheckingMethod.None && testOnly) {
            return true;
        }
        ContigGaps hitGaps1, hitGaps2;
        // Same gap-list selection as in tryAdd: hitGaps1 for the read in this contig, hitGaps2 for
        // the read in thatContig.
        if (ContigUtilities.isReversed(sequenceAlreadyInContig, sequenceToAdd, reversed, h)) {
            if (reversed) {
                hitGaps1 = h.gapsInFirst.reverse(sequenceAlreadyInContig.getUngappedLength());
                hitGaps2 = h.gapsInSecond.reverse(sequenceToAdd.getUngappedLength());
            } else {
                hitGaps1 = h.gapsInSecond.reverse(sequenceAlreadyInContig.getUngappedLength());
                hitGaps2 = h.gapsInFirst.reverse(sequenceToAdd.getUngappedLength());
            }
        } else {
            if (reversed) {
                hitGaps1 = h.gapsInFirst;
                hitGaps2 = h.gapsInSecond;
            } else {
                hitGaps1 = h.gapsInSecond;
                hitGaps2 = h.gapsInFirst;
            }
        }
        // thatContig must be mirrored when the hit's strand flag differs from whether the two
        // reads' orientations differ. Example: a reverse-complement hit on two reads with the same
        // orientation gives true.
        boolean reverseComplement = (h.reverseComplement != (sequenceAlreadyInContig.reversed != sequenceToAdd.reversed));

        // The scans record gaps only for a real merge.
        GapPair result = testOnly ? null : new GapPair();
        int sequenceToAddShift = ContigUtilities.calculateShift(
                sequenceAlreadyInContig,
                sequenceToAdd, reversed, true, sequenceAlreadyInContig.gaps, h);

        int alreadyInShift = ContigUtilities.calculateShift(
                sequenceAlreadyInContig,
                sequenceToAdd, reversed, true, ContigGaps.NONE, h);

        // Bounds of the aligned part on this side and, for thatContig, counted from its minStart.
        int shift2 = ContigUtilities.getStart(sequenceAlreadyInContig, sequenceToAdd, reversed, h);
        int newEnd = ContigUtilities.getEnd(sequenceAlreadyInContig, sequenceToAdd, reversed, h);
        int positionInContigToAddFirstAlignedBase = ContigUtilities.getStart(sequenceToAdd, sequenceAlreadyInContig,
                !reversed, h) - thatContig.minStart;
        int positionInContigToAddLastAlignedBase = ContigUtilities.getEnd(sequenceToAdd, sequenceAlreadyInContig,
                !reversed, h) - thatContig.minStart;
        // Mirrors the aligned part's bounds within thatContig. Example: length 100 with bounds 10
        // and 40 gives 59 and 89.
        if (reverseComplement) {
            int t = positionInContigToAddFirstAlignedBase;
            positionInContigToAddFirstAlignedBase = thatContig.getLength() - 1 - positionInContigToAddLastAlignedBase;
            positionInContigToAddLastAlignedBase = thatContig.getLength() - 1 -
                    t;
        }
        // With zero padding, unlike tryAdd, the aligned part itself is not rechecked.
        int maxPadding = 0;
        // Left scan: from the column before the aligned part backwards, comparing thatContig's
        // consensus before its aligned part with this contig down to minStart.
        if (!scanAlignment(shift2 - 1, null, thatContig.consensus, thatContig.getStartOffset(), positionInContigToAddFirstAlignedBase,
                thatContig.getLength(), positionInContigToAddFirstAlignedBase - 1, shift2 - this.minStart, reverseComplement,
                -1, result, ct.maxDeviationFromDiagonal, maxPadding)) {
            return false;
        }

        // Right scan: from the column after the aligned part forwards to maxEnd, against
        // thatContig's consensus after its aligned part.
        if (!scanAlignment(newEnd + 1, null, thatContig.consensus,
                thatContig.getStartOffset(), thatContig.getLength() - 1 - positionInContigToAddLastAlignedBase, thatContig.getLength(),
                positionInContigToAddLastAlignedBase + 1, this.maxEnd - newEnd, reverseComplement, +1, result,
                ct.maxDeviationFromDiagonal, maxPadding)) {
            return false;
        }
        if (testOnly) {
            return true;
        }
        int newRelativePositionOfSequenceToAdd;
        int relativePositionWithoutGaps = 0;
        // Start of sequenceToAdd relative to the anchor in final columns. A positive shift grows
        // by contig gaps the scan inserted between the two starts; a negative one is recomputed
        // from thatContig's side, must stay negative, and shrinks by read gaps inserted in that
        // stretch.
        newRelativePositionOfSequenceToAdd = sequenceToAddShift;
        if (newRelativePositionOfSequenceToAdd > 0) {
            newRelativePositionOfSequenceToAdd +=
                    result.leftGaps.getTotalGapsInRange(sequenceAlreadyInContig.contigStart + relativePositionWithoutGaps + 1,
                            sequenceAlreadyInContig.contigStart + sequenceToAddShift);
        } else if (newRelativePositionOfSequenceToAdd < 0) {
            int relativePosition2;
            if (reverseComplement) {
                relativePosition2 = ContigUtilities.calculateShift(sequenceToAdd,
                        sequenceAlreadyInContig, !reversed,
                        false, sequenceToAdd.gaps, h);
            } else {
                relativePosition2 = -ContigUtilities.calculateShift(sequenceToAdd,
                        sequenceAlreadyInContig, !reversed,
                        true, sequenceToAdd.gaps, h);
            }
            if (relativePosition2 >= 0)
                throw new IllegalStateException(
                        "relativePositionOfSequenceInContigToAddGapAdjusted=" + sequenceToAddShift +
                                " relativePositionOfSequenceToAddInFinalContig=" + relativePosition2);
            newRelativePositionOfSequenceToAdd = relativePosition2 - result.rightGaps.getTotalGapsInRange(
                    positionInContigToAddFirstAlignedBase + relativePosition2 + 1, positionInContigToAddFirstAlignedBase);
        }

        // May build this contig's counts now that the combined read count is checked against the
        // threshold, before any gaps are pushed.
        buildConsensus(this.readCount + thatContig.readCount, ct);
        // pushGaps receives reverseComplement as its reversed flag and the ungapped shift.
        pushGaps(ct, thatContig, sequenceAlreadyInContig, sequenceToAdd, result, reverseComplement, alreadyInShift,
                hitGaps1, hitGaps2, false);
        // sequenceToAdd's start after thatContig received its gaps; every moved read is placed
        // relative to it.
        final int absoluteStartOfDeletedContigAdjustedForGapsRemoved = sequenceToAdd.contigStart;
        final int newStart = sequenceAlreadyInContig.contigStart + newRelativePositionOfSequenceToAdd;

        // Builds thatContig's counts too when this contig has them, so both sides carry column
        // data for the copy and realignment below.
        if (this.consensusReady && !thatContig.consensusReady) {
            thatContig.buildConsensus(ct);
        }
        int newMinStart = Integer.MAX_VALUE;
        int newMaxEnd = Integer.MIN_VALUE;
        ContigEditor.ensureCapacity(this, this.readCount + thatContig.readCount);
        // Moves each read, keeping its offset from sequenceToAdd. Mirrored: orientation flips,
        // gaps are reversed and start = newStart - offset + (sequenceToAdd length - read length).
        // Example: sequenceToAdd of gapped length 50 at 200, a read of length 30 at 210 and
        // newStart 1000 give 1010.
        for (int i = 0; i < thatContig.readCount; i++) {
            ContigRead fragment = thatContig.reads[i];
            fragment.contig = this;
            this.reads[this.readCount++] = fragment;
            int startOffsetWithinContigToAdd = fragment.contigStart - absoluteStartOfDeletedContigAdjustedForGapsRemoved;
            if (reverseComplement) {
                fragment.reversed = !fragment.reversed;
                fragment.contigStart = newStart - startOffsetWithinContigToAdd;
                fragment.contigStart += sequenceToAdd.getGappedLength() - fragment.getGappedLength();
                fragment.gaps = fragment.gaps.reverse(fragment.getUngappedLength());
                fragment.checkGaps();
            } else {
                fragment.contigStart = newStart + startOffsetWithinContigToAdd;
            }
            newMinStart = Math.min(newMinStart, fragment.getStart());
            newMaxEnd = Math.max(newMaxEnd, fragment.getEnd());
            // adjustConsensus runs when sequenceToAdd itself is moved, with bounds covering only
            // the reads moved so far.
            if (fragment == sequenceToAdd) {
                ContigUtilities.adjustConsensus(this, ct, sequenceAlreadyInContig, sequenceToAdd, newMinStart, newMaxEnd,
                        reversed, false, h);
            }
        }
        int oldMinStart = this.minStart;
        int oldMaxEnd = this.maxEnd;
        this.minStart = Math.min(this.minStart, newMinStart);
        this.maxEnd = Math.max(this.maxEnd, newMaxEnd);
        // Overlap of the old and incoming spans, from the later start to the earlier end, passed
        // to the resolve calls below.
        int start = Math.max(oldMinStart, newMinStart);
        int length = Math.min(oldMaxEnd, newMaxEnd);
        ContigEditor.markChanged(this);
        // Columns only thatContig covers are copied in. Example: old 100 to 500, incoming 50 to
        // 600: 50 columns at 50, then 100 columns from 501.
        if (newMinStart < oldMinStart) {
            ContigEditor.copyRange(ct, this, newMinStart, oldMinStart - newMinStart, thatContig,
                    reverseComplement, true);
        }
        if (newMaxEnd > oldMaxEnd) {
            ContigEditor.copyRange(ct, this, oldMaxEnd + 1, newMaxEnd - oldMaxEnd, thatContig,
                    reverseComplement, false);
        }
        // Overlap width, capped by both contigs' lengths, realigned from the matching point in
        // thatContig, counted from its maxEnd when mirrored. Example: old 100 to 500, incoming 300
        // to 700 give start 300, width 201, offset 0.
        if (consensusReady) {
            int start0 = Math.max(oldMinStart, newMinStart);
            int length0 = Math.min(oldMaxEnd - newMinStart + 1, newMaxEnd - oldMinStart + 1);
            length0 = Math.min(oldMaxEnd - oldMinStart + 1, length0);
            length0 = Math.min(thatContig.getLength(), length0);
            int positionInThatContig = Math.max(0, oldMinStart - newMinStart);
            ContigEditor.realignRange(ct, this, thatContig,
                    reverseComplement ? thatContig.maxEnd - positionInThatContig :
                            thatContig.minStart + positionInThatContig, start0, length0, reverseComplement);
        }
        // Extra pass when collision limits are set: resolve first if counts do not exist, then
        // check with thatContig's id.
        if (maxCollisions > 0 || minCollisions >= 0) {
            if (!consensusReady) {
                resolveRange(ct, start, length, false, false);
            }
            ContigEditor.checkSequence(this, ct, thatContig.id);
        }
        // Final resolve over the overlap, then a check with thatContig's id.
        resolveRange(ct, start, length, GapResolver.gapMoveEnabled, true);
        ContigEditor.checkSequence(this, ct, thatContig.id);
        return true;
    }

    /**
     * Before gaps are applied, carries gaps each read already has in its own contig across to the
     * other read's alignment gaps, so both contigs' existing gap columns line up. Runs in rounds
     * for gap size 1, 2, and 3 or more; each round goes both ways and sees gaps added by earlier
     * rounds.
     */
    private void pushGaps(AssemblyContext ct, Contig thatContig, ContigRead sequenceAlreadyInContig, ContigRead sequenceToAdd,
                          GapPair result, boolean reversed, int relativePositionWithoutGaps, ContigGaps hitGaps1, ContigGaps hitGaps2,
                          boolean logging) {
        ContigGaps alignedGaps1 = sequenceAlreadyInContig.gaps;
        ContigGaps alignedGaps2 = sequenceToAdd.gaps;
        // thatContig's read gaps are mirrored when the contigs are joined in opposite orientation.
        if (reversed) {
            alignedGaps2 = alignedGaps2.reverse(sequenceToAdd.getUngappedLength());
        }
        int maxGapTransformThreshold = 3;
        if (logging) Logs.temp("hitGapsForSequenceAlreadyInContig0=" + hitGaps1 +
                " hitGapsForSequenceInContigToAdd=" + hitGaps2);
        for (int gapSize = 1; gapSize <= maxGapTransformThreshold; ++gapSize) {
            int maxGapSize = (gapSize == maxGapTransformThreshold ? Integer.MAX_VALUE : gapSize);
            // This side's gaps of the round's size not already in hitGaps1, moved into the other
            // read's coordinates by the shift and trimmed to its interior; they are then turned
            // back for hitGaps1 and, with hitGaps2's padding removed, added to hitGaps2.
            ContigGaps gapsToPush2 = alignedGaps1.getGapsOfSize(gapSize, maxGapSize).minus(hitGaps1).
                    addPaddingUsing(hitGaps1).offsetBy(-relativePositionWithoutGaps).
                    trimToRange(1, sequenceToAdd.getUngappedLength() - 1 + hitGaps2.getTotalLengthOfGaps());
            ContigGaps gapsToPush1 = gapsToPush2.offsetBy(relativePositionWithoutGaps).removePaddingUsing(hitGaps1);
            ContigGaps gapsToPush2Adjusted = gapsToPush2.removePaddingUsing(hitGaps2);
            if (logging) Logs.temp("gapsToPush1 " + gapSize + "=" + gapsToPush2Adjusted + " back=" + gapsToPush1);
            hitGaps1 = hitGaps1.plus(gapsToPush1);
            hitGaps2 = hitGaps2.plus(gapsToPush2Adjusted);
            if (logging) Logs.temp("hitGapsForSequenceAlreadyInContig1=" + hitGaps1
                    + " hitGapsForSequenceInContigToAdd=" + hitGaps2);
            // The reverse direction: thatContig's read gaps carried into this side's coordinates
            // the same way.
            ContigGaps gapsToPush1B = alignedGaps2.getGapsOfSize(gapSize, maxGapSize).
                    minus(hitGaps2).addPaddingUsing(hitGaps2).offsetBy(relativePositionWithoutGaps).
                    trimToRange(1, sequenceAlreadyInContig.getUngappedLength() - 1 + hitGaps1.getTotalLengthOfGaps());
            ContigGaps gapsToPush2B = gapsToPush1B.offsetBy(-relativePositionWithoutGaps).
                    removePaddingUsing(hitGaps2);
            ContigGaps gapsToPush1BFinal = gapsToPush1B.removePaddingUsing(hitGaps1);
            hitGaps2 = hitGaps2.plus(gapsToPush2B);
            hitGaps1 = hitGaps1.plus(gapsToPush1BFinal);
            if (logging) Logs.temp("gapsToPush2 " + gapSize + "=" + gapsToPush1BFinal + " back=" + gapsToPush2B);
            if (logging) Logs.temp("hitGapsForSequenceAlreadyInContig2=" + hitGaps1 +
                    " hitGapsForSequenceInContigToAdd=" + hitGaps2);
        }
        if (logging) ContigUtilities.adjustBlastHit(ct, sequenceAlreadyInContig, sequenceToAdd, reversed,
                relativePositionWithoutGaps, hitGaps1, hitGaps2);

        // Gaps go into this contig with result.leftGaps and into thatContig with result.rightGaps;
        // only thatContig's call mirrors and offsets its extra gaps.
        applyGaps(ct, sequenceAlreadyInContig, hitGaps1, reversed, false, result.leftGaps, logging);
        thatContig.applyGaps(ct, sequenceToAdd, hitGaps2, reversed, true, result.rightGaps, logging);
    }


    /**
     * Inserts into this contig the alignment gaps its read lacks, moved to the read's start
     * column, plus the extra gaps.
     */
    private void applyGaps(AssemblyContext ct, ContigRead sequenceAlreadyInContig, ContigGaps hitGapsForSequenceAlreadyInContig0, boolean reversed, boolean absoluteGapAdjusting, ContigGaps extraGaps, boolean logging) {
        // In this branch the extra gaps are counted from this contig's minStart; they are mirrored
        // over its length when reversed, then offset by minStart into absolute columns.
        if (absoluteGapAdjusting) {
            if (reversed) {
                hitGapsForSequenceAlreadyInContig0 = hitGapsForSequenceAlreadyInContig0.reverse(sequenceAlreadyInContig.getUngappedLength());
                extraGaps = extraGaps.reverse(this.maxEnd - this.minStart + 1);
            }
            extraGaps = extraGaps.offsetBy(minStart);
        }
        ContigGaps finalGapsForThisContig = hitGapsForSequenceAlreadyInContig0.
                minus(sequenceAlreadyInContig.gaps).addPaddingUsing(sequenceAlreadyInContig.gaps)
                .offsetBy(sequenceAlreadyInContig.contigStart).plus(extraGaps);
        if (logging) Logs.temp("hitGaps=" + hitGapsForSequenceAlreadyInContig0);
        if (logging) Logs.temp("sequenceAlreadyInContig.gapsInContig=" + sequenceAlreadyInContig.gaps);
        if (logging) Logs.temp("sequenceAlreadyInContig.positionInContig=" +
                sequenceAlreadyInContig.contigStart);
        if (logging) Logs.temp("extraGaps=" + extraGaps);
        if (logging) Logs.temp("paddedNewGapsForThisContig=" + finalGapsForThisContig);
        insertGaps(ct, sequenceAlreadyInContig, finalGapsForThisContig);
    }

    public int getReadCount() {
        return readCount;
    }

    /**
     * Full-extent resolve with gap moves and consensus calling both on.
     */
    public void resolveAll(AssemblyContext ct) {
        resolveRange(ct, minStart, maxEnd, true, true);
    }

    /**
     * Times the GapResolver call and adds the elapsed milliseconds to ct.timings.resolveMillis.
     */
    public void resolveRange(AssemblyContext ct, int start, int length, boolean allowGapMove, boolean callConsensus) {

        final long dt = System.currentTimeMillis();
        GapResolver.resolveGaps(this, ct, start, length, allowGapMove, callConsensus);
        final long l = System.currentTimeMillis() - dt;
        ct.timings.resolveMillis += l;
    }

    /**
     * Inclusive width: columns 10 to 19 give 10.
     */
    public int getLength() {
        return maxEnd - minStart + 1;
    }

    /**
     * Index of minStart within the consensus and count arrays.
     */
    int getStartOffset() {
        return minStart - firstColumn;
    }
}
