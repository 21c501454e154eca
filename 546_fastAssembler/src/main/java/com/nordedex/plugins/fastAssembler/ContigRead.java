/*
 * Holds one read's placement in a contig (start column, orientation, gap list) together with its
 * current best hit, and maps contig columns back to the read's bases and qualities. Contig columns
 * are gapped: a placed read covers start through start + ungapped length + total gaps - 1, and its
 * gap list is relative to start. Best-hit changes go through align or setBestHit, which remove the
 * old hit's size from the shared AssemblyState statistics before replacing the hit and add the new
 * size afterwards. shiftGaps merges gaps newly opened in the contig and moves start, widening the
 * contig's minStart or maxEnd when the read passes them. Reads sort by best-hit score, highest
 * first.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.BitSet;

import unnamed.BlastOutput;
import unnamed.DebugLog;
import unnamed.GapList;

/**
 * A read's placement within a contig (if it has been added to one yet) together with its best hit.
 */
public class ContigRead implements Comparable {
    // Used for testing to verify that we are getting the correct best hit
    public static boolean debugChecks = false;

    public static final int SHORT_THRESHOLD = 70;
    public static final int LONG_THRESHOLD = 200;
    public static boolean enabled = true;
    static final boolean DEBUG = false;

    /**
     * The contig this read is in. Null if not in a contig
     */
    Contig contig = null;
    /**
     * The start position of this read within the contig
     */
    int start;
    /**
     * Whether this read is placed in the contig in the reverse orientation
     */
    boolean reversed;

    /**
     * Cleared by setBestHit once a hit has been stored.
     */
    boolean dirty = false;

    boolean skipped = false;

    /**
     * Gap positions relative to start; checkGaps requires every gap to lie strictly inside the
     * read, never at index 0 or at or past the ungapped length.
     */
    GapList gaps = GapList.EMPTY;

    final int sequenceIndex;

    final int mateIndex;

    /**
     * Only the sign is used here: a negative strand counts as reversed in isReversed and is
     * negated again in getSignedStrand when the read is placed reversed.
     */
    final int strand;

    /**
     * Updated by ErrorCorrector after each correction round, so it can differ from the length the
     * read was created with.
     */
    int ungappedLength;

    int minStart;

    int maxEnd;

    /**
     * The best hit of this sequence
     */
    ContigBlastResult bestHit;

    int lastPosition;

    int previousIndex = -1;
    int nextIndex = -1;

    boolean fromLeft = false;
    boolean fromRight = false;

    public int[] positions = null;

    public BitSet bitmap = null;

    public static long estimateSize() {
        // Per-read memory estimate made from BlastOutput.referenceSize plus a fixed byte count; it
        // does not depend on any instance.
        return BlastOutput.referenceSize + BlastOutput.referenceSize * 5L + 12L + 40L + 8L;
    }

    /**
     * contigSet is not read here; contig, start and gaps keep their unplaced defaults until the
     * read is placed.
     */
    ContigRead(int i, int ungappedLength, int mateIndex, int strand, AssemblyState contigSet) {
        this.sequenceIndex = i;
        this.ungappedLength = ungappedLength;
        this.mateIndex = mateIndex;
        this.strand = strand;
    }

    /**
     * Higher score sorts first, and ties put the higher sequenceIndex first; a read with no best
     * hit scores 0. Example: this scores 3 and o scores 5, so scoreCompare is 2 and 1 is returned,
     * placing this after o.
     */
    public int compareByScore(ContigRead o) {
        // Compare in reverse order
        float scoreCompare = o.getScore() - getScore();
        if (scoreCompare > 0) return 1;
        if (scoreCompare < 0) return -1;
        return o.sequenceIndex - sequenceIndex;
    }

    private float getScore() {
        return bestHit != null ? bestHit.score : 0;
    }

    public boolean sharesContigWith(ContigRead o) {
        // Two unplaced reads do not count as sharing, because a null contig fails the first test.
        return contig != null && o.contig == contig;
    }

    /**
     * The gap lists come from each gapped string's internal sequence, and the relative offset is
     * the difference in leading gaps. Example: s1 with 2 leading gaps and s2 with none gives an
     * offset of 0 - 2 = -2.
     */
    public void align(AssemblyState contigSet, int sequenceNumber, CharSequence s1, CharSequence s2, boolean reverse) {
        SequenceCharSequence seq1 = SequenceCharSequence.valueOf(s1);
        SequenceCharSequence seq2 = SequenceCharSequence.valueOf(s2);

        GapList gaps1 = GapList.fromGappedSequence(seq1.getInternalCharSequence());
        GapList gaps2 = GapList.fromGappedSequence(seq2.getInternalCharSequence());

        // The old hit's size is subtracted before replacement and the new one added after scoring,
        // so the shared hit tally counts only the hit currently held.
        adjustBitmap(contigSet, -1);

        int relativeOffset = seq2.getLeadingGapsLength() - seq1.getLeadingGapsLength();
        this.bestHit = new ContigBlastResult(sequenceNumber, relativeOffset, reverse, gaps1, gaps2);
        bestHit.scoreAgainst(contigSet, sequenceIndex);
        adjustBitmap(contigSet, 1);
    }

    /**
     * Adds sign times the hit's size to the hit statistics; it does nothing without a hit, so
     * calling it before the first hit is harmless.
     */
    private void adjustBitmap(AssemblyState contigSet, int sign) {
        if (bestHit != null) {
            contigSet.stats.addToHits(sign * bestHit.sizeInBytes());
        }
    }

    /**
     * A null hit clears the best hit; with rescore set, the new hit's score is recomputed against
     * contigSet before its size is counted.
     */
    public void setBestHit(ContigBlastResult hit, AssemblyState contigSet, boolean rescore) {
        adjustBitmap(contigSet, -1);
        if (hit != null) {
            this.bestHit = hit;
            if (rescore) {
                this.bestHit.scoreAgainst(contigSet, sequenceIndex);
            }
        } else {
            this.bestHit = null;
        }
        adjustBitmap(contigSet, 1);
        dirty = false;
    }

    public int getUngappedLength() {
        return ungappedLength;
    }

    /**
     * The length of this read including its gaps in the contig
     */
    public int getGappedLength() {
        return ungappedLength + gaps.totalGaps();
    }

    /**
     * Returns the hit's relative offset rather than a score.
     */
    public int getReducedScore(ContigBlastResult hit) {
        return hit.relativeOffset;
    }

    public int distanceTo(ContigRead refRead, ContigBlastResult hit) {
        // Gapped length of this read along the hit, minus the gapped length of refRead, minus the
        // offset. Example: 100 bases with 2 gaps against 90 bases with none at offset 5 gives 102
        // - 90 - 5 = 7.
        return ungappedLength + hit.gapsInThisSequence.totalGaps() - (refRead.ungappedLength  + hit.gapsInOtherSequence.totalGaps()) - hit.relativeOffset;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        // Inclusive end column: start 10 with gapped length 5 ends at 14.
        return start + getGappedLength() - 1;
    }

    public int getMiddle() {
        return start + getGappedLength() / 2;
    }

    public int getLeftExtent() {
        // Number of contig columns left of this read; 0 while unplaced.
        return contig != null ? getStart() - contig.minStart : 0;
    }

    public int getRightExtent() {
        return contig != null ? contig.maxEnd - getEnd() : 0;
    }

    /**
     * A side counts as supported when the contig extends at least this many columns beyond the
     * read on that side.
     */
    private static final int SUPPORT_AMOUNT = 30;

    public boolean hasLeftSupport() {
        return getLeftExtent() >= SUPPORT_AMOUNT;
    }

    public boolean hasRightSupport() {
        return getRightExtent() >= SUPPORT_AMOUNT;
    }

    public boolean isWellSupported() {
        return hasLeftSupport() && hasRightSupport();
    }

    /**
     * The contig column is converted to a read-relative gapped index and then to an ungapped one.
     * Real qualities are used only when the document is a NucleotideGraph that has them; otherwise
     * getQuality falls back to estimated values. A gap column averages the two neighbouring
     * ungapped positions.
     */
    public int getQualityAt(NucleotideSequenceDocument qualitiesSource, int gappedIndexInContig, int width) {
        int indexInRead = gappedIndexInContig - getStart();

        int ungappedIndexInRead = gaps.toUngappedIndex(indexInRead);

        NucleotideGraph graph = null;
        if (qualitiesSource instanceof NucleotideGraph && ((NucleotideGraph) qualitiesSource).hasSequenceQualities()) {
            graph = (NucleotideGraph) qualitiesSource;
        }
        if (gaps.isGap(indexInRead)) {
            // average the qualities of the bases either side of the gap
            return (getQuality(graph, ungappedIndexInRead - 1, width) + getQuality(graph, ungappedIndexInRead, width)) / 2;
        } else {
            return getQuality(graph, ungappedIndexInRead, width);
        }
    }

    private int getQuality(NucleotideGraph graph, int ungappedIndexInRead, int width) {
        // Reversed placements read qualities from the opposite end: with 100 bases, index 0 maps
        // to 99.
        if (reversed) {
            ungappedIndexInRead = getUngappedLength() - 1 - ungappedIndexInRead;
        }
        if (graph != null) {
            // Real qualities are looked up at the index shifted by width and floored at 1.
            return Math.max(graph.getSequenceQuality(ungappedIndexInRead + width), 1);
        }
        int length = getUngappedLength();
        // Estimated quality rises from 6 by 3 per base within 8 bases of either end, otherwise 30.
        // The length / 2 tests split short reads between the two ramps. Example: length 10 and
        // index 6 fails the first test (6 >= 5) and gives 6 + 3 * 3 = 15.
        if (ungappedIndexInRead < 8 && ungappedIndexInRead < length / 2) {
            return 6 + ungappedIndexInRead * 3;
        } else if (ungappedIndexInRead >= length - 8 && ungappedIndexInRead >= length / 2) {
            return 6 + (length - 1 - ungappedIndexInRead) * 3;
        } else {
            return 30;
        }
    }

    /**
     * Get the base for the supplied gapped index within the contig
     * Takes into account orientation of the read.
     */
    public byte getBaseAt(byte[] sequence, int gappedIndexInContig) {
        // Gap columns give '-'; any other column must map inside the byte array or an exception
        // with the full mapping is thrown.
        int indexInRead = gappedIndexInContig - getStart();
        if (gaps.isGap(indexInRead)) {
            return (byte) '-';
        }
        int ungappedIndexInRead = gaps.toUngappedIndex(indexInRead);
        if (ungappedIndexInRead < 0 || ungappedIndexInRead >= sequence.length) {
            throw new IndexOutOfBoundsException("Index =" + ungappedIndexInRead + "/" + sequence.length + " getUngappedLength=" + getUngappedLength() + " gappedIndexInContig=" + gappedIndexInContig + " gapsInContig=" + gaps.totalGaps() + "/" + gaps);
        }
        if (reversed) {
            // Reversed reads are read from the far end of the stored bytes and complemented, so
            // the result follows the contig's orientation.
            return ContigUtils.complementTable[sequence[getUngappedLength() - 1 - ungappedIndexInRead]];
        } else {
            return sequence[ungappedIndexInRead];
        }
    }

    /**
     * Same mapping as getBaseAt, but reads from an ImmutableSequence through
     * charAtIgnoringEndGaps.
     */
    public byte getBaseFromSequence(ImmutableSequence sequence, int gappedIndexInContig) {
        int indexInRead = gappedIndexInContig - getStart();
        if (gaps.isGap(indexInRead)) {
            return (byte) '-';
        }
        int ungappedIndexInRead = gaps.toUngappedIndex(indexInRead);
        if (ungappedIndexInRead < 0 || ungappedIndexInRead >= sequence.length()) {
            throw new IndexOutOfBoundsException("Index =" + ungappedIndexInRead + "/" + sequence.length() + " getUngappedLength=" + getUngappedLength() + " gappedIndexInContig=" + gappedIndexInContig + " gapsInContig=" + gaps.totalGaps() + "/" + gaps);
        }
        if (reversed) {
            return ContigUtils.complementTable[charAt(sequence, getUngappedLength() - 1 - ungappedIndexInRead)];
        } else {
            return charAt(sequence, ungappedIndexInRead);
        }
    }

    private static byte charAt(ImmutableSequence sequence, int i) {
        return (byte) sequence.charAtIgnoringEndGaps(i);
    }

    /**
     * Add the gaps from the supplied list that fall within this read and move the start of the read
     * to account for the gaps added before it.
     */
    public void shiftGaps(GapList leftOverMatch, boolean onLeft, AssemblyState contigSet) {
        // Only the gaps strictly inside the read's gapped span (start + 1 to end) are taken,
        // shifted to read-relative positions, and merged in if the read does not already have
        // them.
        GapList increments = leftOverMatch.range(start + 1, start + getGappedLength() - 1).shift(-start);
        GapList gapsToAdd = gaps.difference(increments);
        setGaps(gaps.merge(gapsToAdd), contigSet);

        checkGaps();

        // Requires the read to be in a contig. On the left side, start moves left by the number of
        // new gaps after start; otherwise it moves right by those at or before start. The contig
        // bounds are then widened if the read now passes them.
        if (onLeft) {
            start -= leftOverMatch.countInRange(start + 1, Integer.MAX_VALUE);
            if (start < contig.minStart) {
                contig.minStart = start;
            }
        } else {
            start += leftOverMatch.countInRange(Integer.MIN_VALUE, start);
            if (getEnd() > contig.maxEnd) {
                contig.maxEnd = getEnd();
            }
        }
    }

    /**
     * Bytes come from contigSet.scoreParams. A placed read is reverse-complemented if reversed,
     * has its gaps inserted, and is padded with terminal gaps to the contig's minStart..maxEnd
     * span. An unplaced read is returned ungapped.
     */
    public SequenceCharSequence toSequence(AssemblyState contigSet) {
        SequenceCharSequence sequence;
        CharSequence internalSequence = new ByteBackedCharSequence(contigSet.scoreParams.getSequenceBytes(sequenceIndex));
        if (contig != null) {
            if (reversed) {
                internalSequence = SequenceUtilities.reverseComplement(internalSequence);
            }
            CharSequence seq = gaps.insertGaps(internalSequence);
            // The internal gapped sequence must begin and end with a base; terminal gaps are added
            // only through the padding.
            if (seq.length() > 0 && (seq.charAt(0) == '-' || seq.charAt(seq.length() - 1) == '-')) {
                throw new IllegalStateException("Shouldn't have end gaps in the internal sequence in a contig");
            }

            sequence = SequenceCharSequence.withTerminalGaps(getLeftExtent(), seq, getRightExtent());
        } else {
            sequence = SequenceCharSequence.valueOf(internalSequence);
        }
        return sequence;
    }

    public boolean isHighScoring() {
        return bestHit != null && bestHit.score > 10000;
    }

    public void applyHit(AssemblyState contigSet, ContigBlastResult hit) {
        // Only formats and logs the hit through describeHit; bestHit is left unchanged.
        describeHit(hit, sequenceIndex, contigSet);
    }

    /**
     * Synchronized on the class, so concurrent calls run one at a time.
     */
    public static synchronized String describeHit(ContigBlastResult hit, int sequenceIndex, AssemblyState contigSet) {
            DebugLog.log("Hit for " + sequenceIndex + ": " + contigSet.sequenceAt(sequenceIndex).getName() + " vs " + hit.sequenceNumber + ": " + contigSet.sequenceAt(hit.sequenceNumber).getName() + " reducedScore=" + hit.isRescored + ":");
            return hit.formatAlignment(contigSet.scoreParams.getSequenceBytes(sequenceIndex), contigSet.scoreParams.getSequenceBytes(hit.sequenceNumber));
    }

    public void checkGaps() {
        if (gaps.size() > 0 && (gaps.first() <= 0 || gaps.last() >= getUngappedLength())) {
            throw new IllegalStateException("seq length=" + getUngappedLength() + " but gapsInContig=" + gaps);
        }
    }

    public int getSignedStrand() {
        return reversed ? -strand : strand;
    }

    private int parseReadNumber(AssemblyState contigSet) {
        // Expects names of the form "<number>#...", for example "1234#x" gives 1234. A name
        // without '#' throws, and a non-numeric prefix fails in parseInt.
        String name = contigSet.sequenceAt(sequenceIndex).getName();
        int hash = name.indexOf('#');
        if (hash < 0) {
            throw new IllegalStateException("This is a testing method for names generated from the simulated read creator with the 'Names Base On Location' setting. But the name found is '" + name + "'");
        }
        return Integer.parseInt(name.substring(0, hash));
    }

    private boolean isReversedName(AssemblyState contigSet) {
        return contigSet.sequenceAt(sequenceIndex).getName().endsWith(" (reversed)");
    }

    /**
     * Do a check that the given hit is correct, ie that the read numbers are near each other.
     */
    public void verifyHit(AssemblyState contigSet, ContigBlastResult hit) {
        // Runs only when debugChecks is on, and never for active hits. The check is that this
        // read's number plus the relative position lies within 10 of the hit read's number: 500 +
        // 20 against 515 passes, against 540 fails.
        if (!debugChecks) {
            return;
        }
        if (hit.isActive) {
            return;
        }
        int number = parseReadNumber(contigSet);
        ContigRead hitRead = contigSet.reads[hit.sequenceNumber];
        int hitNumber = hitRead.parseReadNumber(contigSet);
        boolean isReversed = isReversedName(contigSet);
        boolean isHitReversed = hitRead.isReversedName(contigSet);
        int relPosition;
        if (isHitReversed) {
            // When the hit read's name marks it as reversed, the negated offset between the two
            // reads is used instead of the hit's relative offset.
            relPosition = - hit.getOffsetBetween(this, hitRead);
        } else {
            relPosition = hit.getRelativeOffset();
        }
        if (Math.abs(number + relPosition - hitNumber) > 10) {
            String mate = "";
            if (mateIndex >= 0 && hitRead.mateIndex >= 0) {
                mate = " matePosition=" + contigSet.reads[mateIndex].parseReadNumber(contigSet) + " hitMatePosition=" + contigSet.reads[hitRead.mateIndex].parseReadNumber(contigSet);
            }
            applyHit(contigSet, hit);
            String msg = "Best hit is sequence " + sequenceIndex + " at position " + number + " vs sequence " + hit.sequenceNumber + " at position " + hitNumber + " relPosition=" + relPosition + mate ;
            DebugLog.error(msg);
            throw new IllegalStateException(msg);
        }
        // The hit's reverse flag must match whether exactly one of the two names ends in "
        // (reversed)".
        if ((isReversed != isHitReversed) != hit.isReverseHit) {
            throw new IllegalStateException("Best hit is sequence at position " + number + " vs sequence at position " + hitNumber + " relPosition=" + relPosition + " isReversed=" + isReversed + " isHitReversed=" + isHitReversed);
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareByScore((ContigRead) o);
    }

    public boolean isReversed() {
        // Combines the source strand with the placement: a negative strand placed reversed gives
        // false.
        boolean reversed = strand < 0;
        if (this.reversed) {
            reversed = !reversed;
        }
        return reversed;
    }

    public void setGaps(GapList gaps, AssemblyState contigSet) {
        // Adjusts the shared gap statistic by the change in first() between the old and new gap
        // lists.
        contigSet.stats.addToGaps(-this.gaps.first());
        this.gaps = gaps;
        contigSet.stats.addToGaps(gaps.first());
    }

    /**
     * Clears the layout only; bestHit, contig and dirty are left as they are.
     */
    public void reset() {
        // leave bestHit
        start = 0;
        gaps = GapList.EMPTY;
        reversed = false;
    }

    public ContigRead getMate(AssemblyState contigSet) {
        // A negative mateIndex means the read has no mate.
        if (mateIndex < 0) {
            return null;
        } else {
            return contigSet.reads[mateIndex];
        }
    }
}
