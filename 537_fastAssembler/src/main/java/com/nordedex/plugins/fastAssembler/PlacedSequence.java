package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.BitSet;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

public class PlacedSequence implements Comparable {

    public static boolean checkConsistency = false;
    public static final int DEFAULT_LENGTH = 70;

    public static final int MAX_HIT_LENGTH = 200;

    public static boolean enabled = true;

    static final boolean DEBUG = false;

    public static final boolean RUNNING_TEST = TestGeneious.isRunningTest();

    //  The contig this sequence now belongs to.
    FastDeNovoAssemblyContig contig = null;

    // Position of the first base of this sequence in the contig.
    int contigStart;

    boolean reversed; // Is the sequence reversed relative to the contig?

    boolean dirty = false;

    boolean flagged = false;

    //   The gaps added to our sequence when placing it into a contig.
    com.nordedex.geneious.common.a.a gaps = com.nordedex.geneious.common.a.a.c;

    // Number of actual nucleotides in this sequence.
    int ungappedLength;

    //   The index of our sequence in the list of sequences.
    final int sequenceIndex;

    //   The index of our mate read (-1 if we don't have a mate).
    final int mateIndex;
    //   Offset of the mate read.
    final int mateOffset;

    int tracked;


    int hitCount;
    ContigBlastResult blastResult;

    int cursor;

    int lastIndex = -1;
    int prevIndex = -1;

    boolean visited = false;
    boolean marked = false;


    //  Approximate memory used by one instance, in bytes.
    public static long estimateSize()
    {
        return GeneiousBlast.d
               + GeneiousBlast.d * 5L
               + 3 * 4
               + 40 +
               8;
    }

    PlacedSequence(int _sequenceIndex, int _ungappedLength, int _mate, int _mateOffset, AssemblyContext p)
    {
        this.sequenceIndex = _sequenceIndex;
        this.ungappedLength = _ungappedLength;
        this.mateIndex = _mate;
        this.mateOffset = _mateOffset;
    }

    //  Orders by descending score, then by descending sequence index.
    public int compareByScore(PlacedSequence o2)
    {
        // Subtracting the scores avoids a boxed compare; a positive difference means the other
        // sequence scores higher and so sorts first.
        float diff = o2.getScore() - getScore();
        if (diff > 0) return 1;
        if (diff < 0) return -1;
        // Ties on score fall back to index, so two distinct sequences compare equal only when they
        // share a sequence index.
        return o2.sequenceIndex - sequenceIndex;
    }

    /**
     * A sequence with no BLAST result scores 0, so it sorts after every sequence with a positive
     * score.
     */
    private float getScore()
    {
        return blastResult != null ? blastResult.scoreOfBestHit : 0;
    }

    public boolean sharesContigWith(PlacedSequence s)
    {
        return contig != null && s.contig == contig;
    }


    //   Fills in the BLAST result from the two aligned sequences,
    //   including the gaps that the two sequences should be aligned with.
    public void setAlignment(AssemblyContext p, int bestHit,
                             CharSequence gappedSeq1, CharSequence gappedSeq2,
                             boolean reversed)
    {
        //  Get the gaps in each sequence.
        SequenceCharSequence _gappedSequence1 = SequenceCharSequence.valueOf(gappedSeq1);
        SequenceCharSequence _gappedSequence2 = SequenceCharSequence.valueOf(gappedSeq2);
        com.nordedex.geneious.common.a.a gaps1 = com.nordedex.geneious.common.a.a.b(_gappedSequence1.getInternalCharSequence());
        com.nordedex.geneious.common.a.a gaps2 = com.nordedex.geneious.common.a.a.b(_gappedSequence2.getInternalCharSequence());

        //  Unregister our old score and register the new score.
        applyScore(p, -1);

        this.blastResult = new ContigBlastResult(bestHit,
                _gappedSequence2.getLeadingGapsLength() - _gappedSequence1.getLeadingGapsLength(),
                reversed,
                gaps1, gaps2);
        this.blastResult.computeScore(p, sequenceIndex);

        // Registers the size of the new result, keeping the tracker equal to the bytes of the
        // result now held.
        applyScore(p, 1);
    }

    private void applyScore(AssemblyContext p, int sign)
    {
        if (blastResult!= null)
            p.memoryTracker.addHitBytes(sign * blastResult.serializedSize());
    }

    /**
     * Tracker bytes are removed and re-added around the swap, so passing null simply releases the
     * old result's bytes. The score is recomputed only when the caller marks the result dirty.
     */
    public void setBlastResult(ContigBlastResult blastResult, AssemblyContext p, boolean _dirty)
    {
        applyScore(p, -1);

        if (blastResult != null)
        {
            this.blastResult = blastResult;
            if (_dirty)
            {
                this.blastResult.computeScore(p, sequenceIndex);
            }
        }
        else
        {
            this.blastResult = null;
        }

        applyScore(p, 1);
        // The dirty flag is always cleared here, whether or not a score was computed.
        dirty = false;
    }

    public int getUngappedLength()
    {
        return ungappedLength;
    }

    public int getGappedLength()
    {
        // Gapped length is the base count plus the gaps inserted; for example 70 bases with 3 gaps
        // give 73.
        return ungappedLength + gaps.c();
    }

    //  Gets the position of the given hit relative to me.  For example, if the best hit is at my
    //  position -10, we will return -10.
    public int getOverlapLength(ContigBlastResult hit)
    {
        return hit.sequencePositionOfOtherSequenceRelativeToThisSequence;
    }

    //  Gets the offset of the other sequence assuming that we are aligned.  The offset is relative
    //  to our leftmost edge.
    public int getOffsetFrom(PlacedSequence rt, ContigBlastResult hit)
    {
        int leftGaps = hit.bestHitGapsInThisSequence.c();
        int rightGaps = hit.bestHitGapsInOtherSequence.c();
        int overlap = hit.sequencePositionOfOtherSequenceRelativeToThisSequence;
        // Offset of the other sequence from our left edge once both are gapped; for example 100 +
        // 2 - (80 + 0) - 5 gives 17.
        int offset = ungappedLength + leftGaps - (rt.ungappedLength + rightGaps) - overlap;

        return offset;
    }

    /**
     * Return the 0-based index of the first base in this (gapped) sequence
     * as positioned in the contig.
     */
    public int getContigStart()
    {
        return contigStart;
    }

    public int getContigEnd()
    {
        // The end is inclusive, so a 73-column sequence starting at 10 ends at 82.
        return contigStart + getGappedLength() - 1;
    }

    public int getContigMid()
    {
        return contigStart + getGappedLength()/2;
    }

    //  The distance from the left end of the contig to our start; 0 if we have no contig.
    public int getLeftOverhang()
    {
        return contig != null ? getContigStart() - contig.minLeft : 0;
    }

    //  The distance from our end to the right end of the contig; 0 if we have no contig.
    public int getRightOverhang()
    {
        return contig != null ? contig.maxRight - getContigEnd() : 0;
    }

    /**
     * An overhang of 30 or more columns counts as long; with no contig the overhang is 0, so this
     * is false.
     */
    public boolean hasLongLeftOverhang()
    {
        return getLeftOverhang() >= 30;
    }

    public boolean hasLongRightOverhang()
    {
        return getRightOverhang() >= 30;
    }

    /**
     * True only when the sequence sits at least 30 columns inside both ends of its contig.
     */
    public boolean isSpanning()
    {
        return hasLongLeftOverhang() && hasLongRightOverhang();
    }

    public int getQuality(NucleotideSequenceDocument seq, int cursor, int gappedOffsetInSeq)
    {
        int offsetInSeq = cursor - getContigStart();
        int index = gaps.b(offsetInSeq);
        NucleotideGraph graph = seq instanceof NucleotideGraph && ((NucleotideGraph)seq).hasSequenceQualities() ? ((NucleotideGraph)seq) : null;
        // When the column falls on a gap, the quality is the mean of the two bases either side of
        // the gap. This needs index - 1 to be at least 0, or the range check below throws.
        int quality = gaps.c(offsetInSeq) ?
                (getQualityAt(graph, index - 1, gappedOffsetInSeq) + getQualityAt(graph, index, gappedOffsetInSeq)) / 2 :
                    getQualityAt(graph, index, gappedOffsetInSeq);
        return quality;
    }



    private int getQualityAt(NucleotideGraph graph, int index, int gappedOffsetInSeq)
    {
        int ungappedLength = getUngappedLength();

        // The index counts ungapped bases and must lie in 0 to length - 1; anything outside throws
        // rather than reading a neighbouring read's quality.
        if(index < 0 || index >= ungappedLength)
        {
            throw new IllegalArgumentException("index=" + index + " but expected in range 0->" + ungappedLength);
        }

        if(reversed)
        {
            // Qualities are stored in original read order, so a reversed placement mirrors the
            // index; for example index 0 of a 70-base read reads stored position 69.
            index = ungappedLength - 1 - index;
        }

        return computeQuality(graph, index, gappedOffsetInSeq, ungappedLength);
    }

    public static int computeQuality(NucleotideGraph graph, int index, int gappedOffsetInSeq, int ungappedLength) {
        if(graph != null)
        {
            // Stored qualities are clamped to the range 1 to 256, so a zero or negative value
            // never reaches the caller.
            int  qual = Math.max(graph.getSequenceQuality(index + gappedOffsetInSeq), 1);
            if (qual > 256)
                qual = 256;
            return  qual;
        }
        //  Default quality when there are no quality values: lower within 8 bases of either end.
        if (index < 8 && index < ungappedLength/2)
            return  6 + index * 3;
        if (index >= ungappedLength - 8 && index >= ungappedLength/2)
            return  6 + (ungappedLength - 1 - index) * 3;
        return 30;
    }

    /**
     * Get the nucleotide of this sequence at the given contig position.
     * Returns a gap if the given index is outside this sequence's range in the contig.
     * @return The nucleotide as a byte from the IUB ambiguity code.
     */
    public byte getNucleotide(byte[] newSeq, int index)
    {
        // Columns outside the inclusive range from start to end return a gap without touching the
        // gap list.
        return index < getContigStart() || index > getContigEnd() ? (byte) '-' : readNucleotide(newSeq, index);
    }

    public byte readNucleotide(byte[] chars, int gappedIndex)
    {
        //   gappedIndex is the position of the base in our contig.

        // This is the index relative to the gaps in the original sequence.
        int gappedIndexInSequence = gappedIndex - getContigStart();

        // A column that is one of our inserted gaps has no base behind it.
        if(gaps.c(gappedIndexInSequence))
        {
            return (byte) '-';
        }

        // This is the index relative to just nucleotides. (no gaps)
        int indexInSequence = gaps.b(gappedIndexInSequence);

        if(indexInSequence < 0 || indexInSequence >= chars.length) {
            throw new IndexOutOfBoundsException("Index =" + indexInSequence + "/" + chars.length + " getUngappedLength=" + getUngappedLength() +
                    " gappedIndexInContig=" + gappedIndex + " gapsInContig=" + gaps.c() + "/" + gaps);
        }


        // A reversed read is read from its far end and complemented; COMPLEMENT leaves every byte
        // other than A, C, G, T and U (either case) unchanged.
        byte nuc = reversed ? AssemblyUtils.COMPLEMENT[chars[getUngappedLength() - 1 - indexInSequence]] : chars[indexInSequence];

        // Only single-character codes of the nucleotide states are accepted; any other byte, such
        // as an end-gap character, throws here.
        if(!validNucleotides[nuc]) {
            throw new IllegalStateException(
                    "Found invalid nucleotide " + nuc + "/" + ((char)nuc) +
                            " at gappedIndexInSequence=" + gappedIndexInSequence +
                            " isReversedInContig=" + reversed +
                            " length=" + chars.length + "/" + getUngappedLength() + " chars=" + new ByteBackedCharSequence(chars).toString());
        }
        return nuc;
    }

    /** Get nucleotide at |gappedIndexInContig| position of contig.

     We do not try to determine which base is best here;
     rather, we just return the base of this sequence at that position, or a gap.
     */
    public byte getSequenceNucleotide(ImmutableSequence sequence, int gappedIndexInContig)
    {
        //  This is the index relative to the gaps in the original sequence.
        int gappedIndexInSequence = gappedIndexInContig - getContigStart();

        if(gaps.c(gappedIndexInSequence))
        {
            return (byte) '-';
        }

        //  This is the index relative to just nucleotides. (no gaps)
        int indexInSequence = gaps.b(gappedIndexInSequence);


        if(indexInSequence < 0 || indexInSequence >= sequence.length()) {
            throw new IndexOutOfBoundsException("Index =" + indexInSequence + "/" + sequence.length() + " getUngappedLength=" + getUngappedLength() +
                    " gappedIndexInContig=" + gappedIndexInContig + " gapsInContig=" + gaps.c() + "/" + gaps);
        }

        if(reversed) {
            // Mirrors the index and complements the base, the same as readNucleotide but without
            // the validity check.
            byte nucComplement = AssemblyUtils.COMPLEMENT[charAt2(sequence, getUngappedLength() - 1 - indexInSequence)];
            return nucComplement;
        }

        return charAt2(sequence, indexInSequence);
    }


    private static byte charAt2(ImmutableSequence sequence, int index) {
        // The char is narrowed to a byte, so only values below 256 round-trip unchanged.
        return (byte)sequence.charAtIgnoringEndGaps(index);
    }


    //   Adds the contig gaps in |incrementTo| that fall inside this sequence
    //   to our own gaps, then moves our start in the contig for the gaps
    //   that lie before it.
    public void applyGaps(com.nordedex.geneious.common.a.a incrementTo, boolean isLeft, AssemblyContext p)
    {
        //   Keep only the gaps inside our sequence, shifted to sequence positions,
        //   then remove all _existing_ gaps from the modification.
        com.nordedex.geneious.common.a.a newGapList = incrementTo.c(contigStart + 1, contigStart + getGappedLength() - 1).e(-contigStart);
        // Gaps already present in our list are removed from the new set first, so the same gap is
        // not inserted twice.
        com.nordedex.geneious.common.a.a new_to_add = gaps.f(newGapList);
        setGaps(gaps.b(new_to_add), p);
        checkGaps();

        //  Adjust the position that we start at in the contig.
        if (isLeft)
        {
            // With the insertion on the left, every gap after our start pushes our start
            // leftwards, and minLeft is widened to match. This needs a contig to be set.
            contigStart -= incrementTo.d(contigStart + 1, Integer.MAX_VALUE);
            if (contigStart < contig.minLeft)
                contig.minLeft = contigStart;
        } else
        {
            // With the insertion on the right, the gaps at or before our start shift us
            // rightwards, and maxRight grows if our end moves past it.
            int beforeGapCount = incrementTo.d(Integer.MIN_VALUE, contigStart);
            contigStart += beforeGapCount;
            if (getContigEnd() > contig.maxRight)
                contig.maxRight = getContigEnd();
        }
    }

    /**
     * Returns a gapped string representing this fragment's sequence plus gaps.
     */
    public SequenceCharSequence getSequence(AssemblyContext p)
    {
        CharSequence seq = new ByteBackedCharSequence(p.sequenceStore.getBytes(sequenceIndex));

        if (contig != null)
        {
            if(reversed) {
                seq = SequenceUtilities.reverseComplement(seq);
            }
            seq = gaps.a(seq);
            // After reverse-complementing and inserting gaps, the internal sequence must begin and
            // end with a base. Terminal padding comes only from the overhangs.
            if (seq.length() > 0 && (seq.charAt(0) == '-' || seq.charAt(seq.length() - 1) == '-'))
                throw new IllegalStateException("Shouldn't have end gaps in the internal sequence in a contig");
            return SequenceCharSequence.withTerminalGaps(getLeftOverhang(), seq, getRightOverhang());
        } else
            return SequenceCharSequence.valueOf(seq);
    }

    public boolean hasVeryHighScore()
    {
        // The threshold is a fixed raw score of 10000; a missing result never counts.
        return blastResult != null && blastResult.scoreOfBestHit > 10000;
    }

    public void addHit(AssemblyContext p, ContigBlastResult hit)
    {
        logHit(hit, sequenceIndex, p);
    }

    /**
     * Synchronized so that concurrent threads write their two log parts without interleaving.
     */
    public static synchronized String logHit(ContigBlastResult hit, int index, AssemblyContext p)
    {
        Logs.info("Hit for " + index + ": " + p.getDocument(index).getName() + " vs " + hit.sequenceNumberOfBestHit + ": "
                + p.getDocument(hit.sequenceNumberOfBestHit).getName() + " reducedScore=" + hit.reducedScore + ":");
        return hit.formatAlignment(p.sequenceStore.getBytes(index), p.sequenceStore.getBytes(hit.sequenceNumberOfBestHit));
    }

    public void checkGaps()
    {
        // Every gap must fall strictly inside the read, after base 0 and before the last base; a
        // gap list with no entries always passes.
        if(gaps.d() > 0 && (gaps.a() <= 0 || gaps.b() >= getUngappedLength()) )
        {
            throw new IllegalStateException("seq length=" + getUngappedLength() + " but gapsInContig=" + gaps);
        }
    }

    public int getSignedOffset() {
        // A reversed placement flips the sign of the mate offset.
        return reversed ? -mateOffset : mateOffset;
    }

    private int parseReadPosition(AssemblyContext p) {
        String name = p.getDocument(sequenceIndex).getName();
        int index = name.indexOf('#');
        if(index < 0)
        {
            throw  new IllegalStateException("This is a testing method for names generated from the simulated read creator with the 'Names Base On Location' setting. But the name found is '" + name + "'");
        }
        // Expects simulated read names of the form "<position>#..."; a name without '#' throws,
        // and a non-numeric prefix throws NumberFormatException.
        return Integer.parseInt(name.substring(0, index));
    }

    private boolean isReversedName(AssemblyContext p) {
        String name = p.getDocument(sequenceIndex).getName();
        return name.endsWith(" (reversed)");
    }

    /**
     * Checks the best hit against the read positions encoded in simulated read names.
     * Does nothing unless checkConsistency is set, or if the hit is valid.
     */
    public void checkBestHit(AssemblyContext p, ContigBlastResult hit) {
        if(!checkConsistency)
        {
            return;
        }

        // Valid hits are skipped, so only invalid ones are checked against the positions encoded
        // in the names.
        if(hit.valid) return;

        int thisPos = parseReadPosition(p);
        PlacedSequence that = p.placedSequences[hit.sequenceNumberOfBestHit];
        int thatPos = that.parseReadPosition(p);

		boolean thisIsReversed = isReversedName(p);
        boolean thatIsReversedHit = that.isReversedName(p);

        // When the hit sequence is reversed by name, its offset is measured from the other end, so
        // the computed offset is negated.
        int relPosition = thatIsReversedHit ? -hit.computeOffset(this, that) : hit.getRelativePosition();


        int expectedRelativePosition = thatPos - thisPos;
        // A difference of more than 10 bases from the expected position logs the hit and throws.
        if(Math.abs(relPosition - expectedRelativePosition) > 10) {
            String extra = "";
            if(this.mateIndex >= 0 && that.mateIndex >= 0) {
                extra = " matePosition=" + p.placedSequences[this.mateIndex].parseReadPosition(p) + " hitMatePosition=" + p.placedSequences[that.mateIndex].parseReadPosition(p);
            }

            addHit(p, hit);

            String s = "Best hit is sequence " + sequenceIndex + " at position " + thisPos +
                    " vs sequence " + hit.sequenceNumberOfBestHit + " at position " + thatPos + " relPosition=" + relPosition + extra;
            Logs.warning(s);
            throw new IllegalStateException(s);
        }

        // Chained != is parity: it fails when an odd number of the three orientation flags are
        // set.
        if(thisIsReversed != thatIsReversedHit != hit.isReverseHit) {
            String s = "Best hit is sequence at position " + thisPos +
                    " vs sequence at position " + thatPos + " relPosition=" + relPosition + " isReversed=" + thisIsReversed + " isHitReversed=" + thatIsReversedHit;
            throw new IllegalStateException(s);
        }
    }



    public boolean isEffectivelyReversed()
    {
        // A negative mate offset means reversed; a reversed placement inverts that.
        boolean effectiveReversed = mateOffset < 0;
        if(reversed)
        {
            effectiveReversed = !effectiveReversed;
        }
        return effectiveReversed;
    }

    public void setGaps(com.nordedex.geneious.common.a.a newGaps, AssemblyContext p) {
        // Tracker bytes follow the gap list: the old list's bytes are subtracted before the swap
        // and the new list's added after it.
        p.memoryTracker.addGapBytes(-this.gaps.h());
        this.gaps  = newGaps;
        p.memoryTracker.addGapBytes(newGaps.h());

    }


    /**
     * Leaves the contig, the blast result and tracker bytes unchanged; the gap bytes counted by
     * the tracker are not released here.
     */
    public void reset() {
        contigStart = 0;
        gaps  = com.nordedex.geneious.common.a.a.c;
        reversed  = false;
    }


    /**
     * Return null if this read is not part of a mate.
     */
    public PlacedSequence getMate(AssemblyContext p) {
        return mateIndex >= 0 ? p.placedSequences[mateIndex] : null;
    }

    @Override
    public int compareTo(Object o)
    {
        final PlacedSequence ba = (PlacedSequence) o;
        return compareByScore(ba);
    }

    public int[] positions = null;
    public BitSet bits = null;

    private final static boolean validNucleotides[] = new boolean[256];

    /**
     * Marks as valid every byte that is the first character of a nucleotide state code. All other
     * bytes stay false, and readNucleotide rejects them.
     */
    static
    {
        List states = (List) Nucleotides.getStates();
        for (Object state1 : states)
        {
            State state = (State) state1;
            validNucleotides[state.getCode().charAt(0)] = true;
        }
    }

}
