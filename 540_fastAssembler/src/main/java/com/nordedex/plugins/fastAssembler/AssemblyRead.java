package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.BitSet;

import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * Represents a sequence in the assembly.
*/
public class AssemblyRead implements Comparable{

    public static boolean validateHits = false; // used for testing

    /**
     * Overlap and window sizes are shared constants; changing them changes which hits the assembly
     * accepts.
     */
    public static final int MIN_OVERLAP_LENGTH = 70;
    public static final int MAX_SEQUENCE_WINDOW = 200;
    public static boolean checkBlastHits = true;
    static final boolean DEBUG_ENABLED = false;

    public static final boolean IS_TESTING = TestGeneious.isRunningTest();
    FastDeNovoAssemblyContig contig=null;
    /// position at which this sequence begins in the contig
    int start;
    /// true if the sequence should be reverse-complemented relative to the stored sequence
    boolean reversed;
    /// index of this read's sequence in the assembly context
    final int sequenceIndex;

    ///index of the read which is the mate of this read. Set to -1 if there is no mate
    final int mateIndex;

    ///read's direction within the paired reads document: negative if it is a reverse read
    final int orientation;

    /**
     * Indexed by byte value; holds true only for the first character of each jebl nucleotide state
     * code.
     */
    private static final boolean[] validNucleotides = new boolean[256];

    static {
        for (State state : Nucleotides.getStates()) {
            validNucleotides[(int)state.getCode().charAt(0)] = true;
        }
    }
    
    /// If dirty then we need to recompute the best blast hit.
    boolean dirty = false;
    /// if true then this sequence has altered the minimum needed overlap size so anyone which was previously discarded should be re-tested
    boolean needsRecompute = false;

    /// representation of the shape of this sequence with gap characters added or removed.
    /// This does not include padding characters which are represented in the start and end coordinates.
    /// The total of this sequence plus gaps and padding may not exceed the length of the original sequence.
    com.nordedex.geneious.common.a.a gappedSequence = com.nordedex.geneious.common.a.a.a;

    /// ungapped length of this sequence
    int offset;

    int shiftAmount;
    /// unused padding on the left. Any non gap characters in this padding are trimmed.
    int leftPadding;
    /// unused padding on the right. Any non-gap characters in this padding are trimmed.
    int rightPadding;
    /// the left bound of this sequence in the un-ordered sequence document, which is always a fixed
    /// number from the end. -1 if we have not yet calculated this bound
    int leftBound =-1;
    /// the right bound of this sequence in the un-ordered sequence document, which is always a fixed
    /// number from the end. -1 if we have not yet calculated this bound
    int rightBound =-1;

    /// true if this is a sequence in the input which we have already tried merging into the contigs
    boolean visited= false;
    /// true if this is a sequence in the input which we have already tried merging into the contigs and we have decided
    /// to not include it in the assembly
    boolean excluded= false;

    /// information about the closest matching sequence by blast.
    /// null if additional information is currently not known about this sequence
    ContigBlastResult bestHit;

    public int[] positions = null;
    public BitSet coverage = null;
    
    /**
     * The context argument is not used; offset starts as the ungapped read length.
     */
    AssemblyRead(int index, int length, int mateIndex, int orientation, AssemblyContext context) {
        this.sequenceIndex = index;
        this.offset = length;
        this.mateIndex=mateIndex;
        this.orientation=orientation;
    }

    public static long estimateSize() {
        return GeneiousBlast.a + GeneiousBlast.a * 5L + 12L + 40L + 8L;
    }

    @Override
    public int compareTo(Object o) {
        return compareByScore((AssemblyRead)o);
    }

    /**
     * Returns the difference in scores with this object subtracted from the other so that the largest score sorts to the start.
     * If the scores are equal then the sequence with the higher index in the set is given as higher (so that they algorithm
     * is predictable and results are the same for each run)
     * @see java.util.Comparator#compare(Object, Object)
     */
    public int compareByScore(AssemblyRead other) {
        // Larger scores sort first; diff is compared by sign rather than cast so fractional
        // differences are not truncated to zero.
        float diff = other.getScore()- getScore();
        if(diff>0) {
            return 1;
        }
        if(diff<0)  {
            return -1;
        }
        // if score is the same then put higher indexes first so that processing order is predictable
        return other.sequenceIndex- sequenceIndex;
    }

    /**
     * The score is the plain score of the best hit and doesn't account for gaps.
     * @return Blast score of the best hit for this sequence
     */
    private float getScore() {
        return bestHit !=null? bestHit.scoreOfBestHit:0;
    }

    public boolean sharesContigWith(AssemblyRead other) {
        return contig !=null && other.contig == contig;
    }

    public void setHit(AssemblyContext context, int otherSequenceIndex, CharSequence gappedSeqThisSide, CharSequence gappedSeqOtherSide, boolean isReverse) {
        SequenceCharSequence thisGaps = SequenceCharSequence.valueOf(gappedSeqThisSide);
        SequenceCharSequence otherGaps = SequenceCharSequence.valueOf(gappedSeqOtherSide);
        com.nordedex.geneious.common.a.a gapsA = com.nordedex.geneious.common.a.a.a(thisGaps.getInternalCharSequence());
        com.nordedex.geneious.common.a.a gapsB = com.nordedex.geneious.common.a.a.a(otherGaps.getInternalCharSequence());
        // Difference in leading gaps gives where the other read starts relative to this one; e.g.
        // 5 leading gaps against 2 gives padding 3.
        int padding = otherGaps.getLeadingGapsLength() - thisGaps.getLeadingGapsLength();
        // The old hit's size is taken out of the statistics before replacement and the new one's
        // added after, keeping the running total exact.
        adjustScore(context, -1);

        bestHit = new ContigBlastResult(otherSequenceIndex, padding, isReverse, gapsA, gapsB);
        bestHit.scoreAgainstSequence(context, this.sequenceIndex);

        adjustScore(context, 1);
    }

    private void adjustScore(AssemblyContext context, int ratio) {
        if(bestHit != null) {
            context.statistics.adjustBlastResultSize(ratio * bestHit.sizeInBytes());
        }
    }

    public void setBlastResult(ContigBlastResult bestHit, AssemblyContext context, boolean removeFromOld) {
        adjustScore(context, -1);

        if(bestHit != null) {
            this.bestHit = bestHit;
            if(removeFromOld) {
                this.bestHit.scoreAgainstSequence(context, sequenceIndex);
            }
        }
        else {
            this.bestHit = null;
        }
        adjustScore(context, 1);
        // Clearing dirty marks the best hit as current even when it was set to null.
        dirty = false;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * The length of the sequence including the current gaps.
     */
    public int getGappedLength() {
        // Gapped length is ungapped length plus the number of gaps inserted; e.g. 100 bases with 3
        // gaps gives 103.
        return offset + gappedSequence.c();
    }

    public int getHitOffset(ContigBlastResult result) {
        return result.relativePosition;
    }

    public int getRelativePosition(AssemblyRead otherSequence, ContigBlastResult hit) {
        int otherGaps = otherSequence.offset + hit.bestHitGapsInOtherSequence.c();
        int thisGaps = this.offset+hit.bestHitGapsInThisSequence.c();
        return thisGaps - otherGaps- hit.relativePosition;
    }

    public int getStart() {
        return start;
    }
    
    public int getEnd() {
        // End is inclusive, so a read starting at 10 with gapped length 5 ends at 14.
        return start +getGappedLength()-1;
    }

    public int getMiddle() {
        return start +getGappedLength()/2;                               
    }

    public int getLeftOverhang() {
        // Reads outside a contig report no overhang.
        return contig !=null?getStart() - contig.minPosition:0;
    }

    public int getRightOverhang() {
        return contig !=null?contig.maxPosition- getEnd():0;
    }

    public boolean hasLongLeftOverhang() {
        // An overhang of 30 or more positions counts as long.
        return getLeftOverhang()>= 30;
    }
    public boolean hasLongRightOverhang() {
        return getRightOverhang()>= 30;
    }
    public boolean hasLongOverhangs() {
        return hasLongLeftOverhang() && hasLongRightOverhang();
    }
    
    public int getQuality(NucleotideSequenceDocument document, int gappedIndexInSequence, int start) {
        int gappedIndexInContig = gappedIndexInSequence - getStart();
        int ungappedIndexInUngappedSequenceWithoutPadding = gappedSequence.b(gappedIndexInContig);
        NucleotideGraph graph = document instanceof NucleotideGraph && ((NucleotideGraph)document).hasSequenceQualities() ? (NucleotideGraph)document : null;

        // At a gap position the quality is the mean of the bases on either side.
        if(gappedSequence.a(gappedIndexInContig)) {
            return (getQualityAt(graph, ungappedIndexInUngappedSequenceWithoutPadding -1, start) + getQualityAt(graph, ungappedIndexInUngappedSequenceWithoutPadding, start))/2;
        }
        return getQualityAt(graph, ungappedIndexInUngappedSequenceWithoutPadding, start);
    }

    private int getQualityAt(NucleotideGraph graph, int index, int start) {
        int length = getOffset();
        if(index < 0 || index >= length) {
            throw new IllegalArgumentException("index="+index+" but expected in range 0->"+length);
        }
        // Indices are given in contig orientation and are mapped back to the stored orientation
        // before reading qualities.
        if(reversed) {
            index = length -1 - index;
        }
        if(graph != null) {
            // Qualities are clamped to the range 1 to 256.
            int quality = Math.max(graph.getSequenceQuality(index + start), 1);
            if(quality > 256) {
                return 256;
            }
            return quality;
        }
        // Without recorded qualities a fake profile is used: 6 at each end rising by 3 per base
        // over 8 bases, e.g. index 2 gives 12, and 30 in the middle.
        final int qualityRange = 24;
        final int qualityAtEnds = 6;
        final int endWindowSize = 8;
        final int maxQualityFake = 30;
        // The length/2 checks stop the two end ramps overlapping on reads shorter than 16.
        if(index < endWindowSize && index < length/2) {
            return +qualityAtEnds + index* (qualityRange / endWindowSize);
        }
        if(index >= length - endWindowSize && index >= length / 2) {
            return qualityAtEnds + (length - 1 - index)* (qualityRange / endWindowSize);
        }
        return maxQualityFake;
    }

    public byte getNucleotide(byte[] sequence, int gappedIndexInContig) {
        // Positions outside the read's span in the contig read as gaps.
        if(gappedIndexInContig < getStart() || gappedIndexInContig > getEnd() ) {
            return '-';
        }
        return readNucleotide(sequence, gappedIndexInContig);
    }

    public byte readNucleotide(byte[] sequence, int gappedIndexInContig) {
        int gappedIndexInSequence = gappedIndexInContig - getStart();
        if(gappedSequence.a(gappedIndexInSequence)) {
            return '-';
        }
        int ungappedIndexInSequence = gappedSequence.b(gappedIndexInSequence);
        if(ungappedIndexInSequence < 0 || ungappedIndexInSequence >= sequence.length) {
            throw new IndexOutOfBoundsException("Index ="+ ungappedIndexInSequence +"/"+sequence.length+" getUngappedLength="+getOffset()+" gappedIndexInContig="+gappedIndexInContig + " gapsInContig="+ gappedSequence.c() +"/"+gappedSequence);
        }
        // For a reversed read the base is taken from the mirrored index and complemented.
        byte result = reversed?NucleotideTables.COMPLEMENT[sequence[getOffset()-1-ungappedIndexInSequence]]: sequence[ungappedIndexInSequence];
        if(!validNucleotides[result]) {
            throw new IllegalStateException("Found invalid nucleotide "+result+"/"+(char)result+" at gappedIndexInSequence="+gappedIndexInSequence+" isReversedInContig="+ reversed +" length="+sequence.length+"/"+getOffset()+" chars=" + new ByteBackedCharSequence(sequence).toString());
        }
        return result;
    }

    /**
     * Returns the character at the specified index. The specified index should be in the gapped coordinates of the contig.
     * @param sequence the ungapped sequence of this read
     * @param gappedIndexInSequenceWithoutTakingReverseIntoAccount gapped index in the contig
     * @return the character at the specified index, complemented if this read is reversed in the contig
     */
    public byte getNucleotideFromSequence(ImmutableSequence sequence, int gappedIndexInSequenceWithoutTakingReverseIntoAccount) {
        int gappedIndexInSequence = gappedIndexInSequenceWithoutTakingReverseIntoAccount -getStart();

        if(gappedSequence.a(gappedIndexInSequence)) {
            return '-';
        }
        int ungappedIndexInSequence = gappedSequence.b(gappedIndexInSequence);
        if(ungappedIndexInSequence < 0 || ungappedIndexInSequence >= sequence.length()) {
            throw new IndexOutOfBoundsException("Index ="+ ungappedIndexInSequence +"/"+sequence.length()+" getUngappedLength="+getOffset()+" gappedIndexInContig="+gappedIndexInSequenceWithoutTakingReverseIntoAccount + " gapsInContig="+ gappedSequence.c() +"/"+gappedSequence);
        }
        byte result = reversed?NucleotideTables.COMPLEMENT[getCharAt(sequence, getOffset()-1-ungappedIndexInSequence)]: getCharAt(sequence, ungappedIndexInSequence);

        return result;
    }

    private static byte getCharAt(ImmutableSequence sequence, int index) {
        return (byte)sequence.charAtIgnoringEndGaps(index);
    }

    public void applyGaps(com.nordedex.geneious.common.a.a incomingGapsInContig, boolean isLeftHalf, AssemblyContext context) {
        // Only contig gaps strictly inside the read's span are applied, then shifted to the read's
        // own coordinates.
        com.nordedex.geneious.common.a.a localGaps = incomingGapsInContig.c(start +1, start +getGappedLength()-1);
        // normalise to gaps local to sequence
        localGaps = localGaps.b(-start);
        com.nordedex.geneious.common.a.a applied=gappedSequence.f(localGaps);
        setGappedSequence(gappedSequence.b(applied), context);
        checkGaps();
        // Gaps to the left of the read move it left in the left half, or right in the right half,
        // and the contig bounds widen to match.
        if(isLeftHalf) {
            int leftOffset = incomingGapsInContig.a(start +1, Integer.MAX_VALUE);
            start -= leftOffset;
            if(start< contig.minPosition) {
                contig.minPosition=start;
            }
        }
        else {
            int leftOffset = incomingGapsInContig.a(Integer.MIN_VALUE, start);
            start+=leftOffset;
            if(getEnd()> contig.maxPosition) {
                contig.maxPosition=getEnd();
            }
        }
    }

    /** returns the sequence in the orientation used by the contig */
    public SequenceCharSequence getSequence(AssemblyContext context) {
        CharSequence finalSequence = new ByteBackedCharSequence(context.blast.a(sequenceIndex));
        if(contig !=null) {
            if (reversed) {
                finalSequence = SequenceUtilities.reverseComplement(finalSequence);
            }
            finalSequence= gappedSequence.a(finalSequence);
            if(finalSequence.length()>0) {
                // Gaps must only ever be internal; end padding is added separately from the
                // overhangs.
                if(finalSequence.charAt(0)=='-' || finalSequence.charAt(finalSequence.length()-1)=='-') {
                    throw new IllegalStateException("Shouldn't have end gaps in the internal sequence in a contig");
                }
            }
            finalSequence = SequenceCharSequence.withTerminalGaps(getLeftOverhang(), finalSequence, getRightOverhang());
        }
        else {
            finalSequence = SequenceCharSequence.valueOf(finalSequence);
        }
        return (SequenceCharSequence) finalSequence;

    }

    public boolean isStrongHit() {
        return bestHit !=null && bestHit.scoreOfBestHit>10000.0F;
    }

    public void recordHit(AssemblyContext context, ContigBlastResult result) {
        describeHit(result, sequenceIndex, context);
    }

    /**
     * Logs a summary of the hit and returns a description of its alignment.
     */
    public static synchronized String describeHit(ContigBlastResult result, int sequenceIndex, AssemblyContext context) {
        com.nordedex.geneious.common.b.b.a("Hit for "+sequenceIndex+": "+context.getDocument(sequenceIndex).getName()+" vs "+ result.sequenceNumberOfBestHit+": "+context.getDocument(result.sequenceNumberOfBestHit).getName() +" reducedScore="+ result.gapped +":");
        return result.describeAlignment(context.blast.a(sequenceIndex), context.blast.a(result.sequenceNumberOfBestHit));
    }

    public void checkGaps() {
        if (gappedSequence.d() > 0) {
            // Internal gaps must lie after the first base and before the last, so a read can never
            // begin or end with a gap.
            if(gappedSequence.a()<=0 || gappedSequence.b()>=getOffset()) {
                throw new java.lang.IllegalStateException("seq length="+getOffset()+" but gapsInContig="+ gappedSequence);
            }
        }
    }

    public int getSignedOrientation() {
        if(this.reversed) {
            // Reversing the read in the contig flips the sign of its orientation in the source
            // document.
            return -orientation;
        }
        else {
            return orientation;
        }
    }

    private int parseLocationFromName(AssemblyContext context) {
        String name = context.getDocument(sequenceIndex).getName();
        int separatorIndex = name.indexOf('#');
        if(separatorIndex < 0) {
            throw new IllegalStateException("This is a testing method for names generated from the simulated read creator with the 'Names Base On Location' setting. " +
                    "But the name found is '"+name+"'");
        }
        return Integer.parseInt(name.substring(0, separatorIndex));
    }

    private boolean isNameReversed(AssemblyContext context) {
        String name = context.getDocument(sequenceIndex).getName();
        return name.endsWith(" (reversed)");
    }

    /**
     * Only designed for sequences which have come from a simulator with 'Names Based On location'
     */
    public void validateBestHit(AssemblyContext context, ContigBlastResult relHit) {
        if(!validateHits) {
            return;
        }
        // Hits with hasHit set are skipped and not validated.
        if(relHit.hasHit) return;
        int thisDocPos = parseLocationFromName(context);
        AssemblyRead bestHit = context.reads[relHit.sequenceNumberOfBestHit];
        int hitPos = bestHit.parseLocationFromName(context);

        boolean thisReversed = isNameReversed(context);
        boolean hitReversed = bestHit.isNameReversed(context);

        int relativePosition = hitReversed? -relHit.overlapOffset(this, bestHit) : relHit.getRelativePosition();
        
        // The positions parsed from simulated names must agree with the hit offset to within 10
        // bases.
        if(Math.abs(thisDocPos + relativePosition - hitPos)>10) {
            String matePositions = "";
            if(mateIndex >= 0 && bestHit.mateIndex >= 0) {
                matePositions = " matePosition="+context.reads[mateIndex].parseLocationFromName(context)+" hitMatePosition="+context.reads[bestHit.mateIndex].parseLocationFromName(context);
            }
            recordHit(context, relHit);
            String message = "Best hit is sequence "+ sequenceIndex +" at position "+ thisDocPos + " vs sequence "+ relHit.sequenceNumberOfBestHit + " at position "+hitPos+" relPosition="+ relativePosition + matePositions;
            com.nordedex.geneious.common.b.b.e(message);
            throw new IllegalStateException(message);
        }
        // Chained != is true when an odd number of the three flags are set, so the reversals in
        // both names and the hit must cancel.
        if(thisReversed != hitReversed != relHit.isReverseHit) {
            throw new IllegalStateException("Best hit is sequence at position "+ thisDocPos + " vs sequence at position "+ hitPos +" relPosition="+relativePosition+" isReversed="+ thisReversed+" isHitReversed="+ hitReversed);
        }
    }

    /**
     * Returns true if this sequence is reversed relative to the original document containing all the reads.
     * Or in other words, if any reads from the document have been incorrectly reversed then they cancel
     * out this value.
     * @return true if this sequence is in the reverse strand.
     */
    public boolean isReverseStrand() {
        boolean setting = orientation < 0;
        if(reversed) {
            setting = !setting;
        }
        return setting;
    }

    public void setGappedSequence(com.nordedex.geneious.common.a.a newGappedSequence, AssemblyContext context) {
        // The old gap count is removed from the statistics before the new one is added so the
        // total stays consistent.
        context.statistics.adjustGapStatistics(-gappedSequence.a());
        this.gappedSequence = newGappedSequence;
        context.statistics.adjustGapStatistics(newGappedSequence.a());
    }

    public void reset() {
        start = 0;
        // The contig and hit state are left as they are; only placement, gaps and orientation are
        // cleared.
        gappedSequence = com.nordedex.geneious.common.a.a.a;
        reversed = false;
    }

    /**
     * Returns the AssemblyRead who's sequence is the mate of this read (In a paired read sense), or null if there
     * is none.
     */
    public AssemblyRead getMate(AssemblyContext context) {
        if(mateIndex < 0) {
            return null;
        }
        return context.reads[mateIndex];
    }
}
