/*
 * Holds one pairwise overlap between two reads: the other read's index, whether this read is
 * reverse-complemented, a score, where the other read starts within this one, and a gap list for
 * each side. fromHits builds instances from BLAST hits, sorted best first. They are then adjusted
 * in place: scoreAgainst aligns gaps through shiftGaps, cleanGaps and trimGaps, counts quality
 * mismatches and rescales the score, while stripGapsNearEnds, moveGaps and rescore move gaps or
 * recount mismatches. Most steps change relativeOffset together with the gap lists, so removing a
 * gap at a sequence start also shifts the offset. write, read and fromBuffer share one byte format
 * whose first byte carries the flags.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import unnamed.BlastOutput;
import unnamed.ByteCodec;
import unnamed.DebugLog;
import unnamed.GapList;

/**
 * Mutable: most methods replace score, relativeOffset and the gap lists in place. The copy
 * constructor shares the GapList references instead of building new lists.
 */
class ContigBlastResult {
    /**
     * When true, the asserts in rescore and hasMismatch also require a nonzero BLAST mismatch
     * count whenever a flagged base differs across the overlap.
     */
    static boolean strictChecks = false;
    /**
     * shiftGaps drops gaps lying this close to either end of the sequence. With the value 1, a gap
     * at position 0 or 1, or at length-1 or beyond, is removed.
     */
    static int edgeWindow = 1;
    /**
     * When true, this read's bases are reverse-complemented before comparison. The other read is
     * always compared as stored.
     */
    boolean isReverseHit;
    /**
     * Set by scoreAgainst once a repeat multiplier has been applied. It doubles the length term in
     * weightedLength and is stored as bit 64 of the serialized flag byte.
     */
    boolean isRescored;
    /**
     * Set to true by the score/offset constructor and copied by the copy constructor. The other
     * constructors, read and fromBuffer leave it false.
     */
    boolean isActive;

    /**
     * gaps inserted into this sequence; coordinates are relative to this sequence
     */
    GapList gapsInThisSequence;

    /**
     * gaps inserted into the other sequence; coordinates are relative to the other sequence
     */
    GapList gapsInOtherSequence;

    /**
     * Index of the other read in the assembler's read and base arrays. It stays -1 when built by
     * the score/offset constructor.
     */
    int sequenceNumber = -1;
    float score;
    /**
     * From a BLAST hit this is startInThis - startInOther; a hit starting at 12 in this read and
     * at 2 in the other gives 10.
     */
    int relativeOffset;//if positive then otherSeq starts later in thisSequence.  If negative, then otherSequence starts earlier in thisSequence
    /**
     * Mismatch count taken from the BLAST hit. It is also part of getLengthWithGaps, so it affects
     * sorting and weightedLength.
     */
    int mismatches;
    int mismatchCount;//mismatches found at flagged positions when rescoring
    int outOfRangeCount;//flagged positions that fall outside the overlap
    /**
     * Written by countQualityMismatches; any nonzero value makes scoreAgainst set the score to
     * 0.9.
     */
    int qualityMismatches;//mismatches where neither read was below 30

    public int getRelativeOffset() {
        return relativeOffset;
    }

    /**
     * Gapped end of the other read minus gapped end of this read, both measured in this read's
     * columns; a positive result means the other read runs past this one. E.g. offset 10, other
     * read 50 bases plus 2 gap columns, this read 60 bases with no gaps: (10+50+2)-(60+0) = 2.
     */
    public int getOffsetBetween(ContigRead thisRead, ContigRead otherRead){
        return (relativeOffset + otherRead.getUngappedLength() + gapsInOtherSequence.totalGapLength()) - (thisRead.getUngappedLength() + gapsInThisSequence.totalGapLength());
    }

    /**
     * Same formula as getOffsetBetween, but for arbitrary points in each read. getAlignedEnd
     * passes the two ungapped lengths, which gives the difference between the two reads' gapped
     * ends.
     */
    public int getOffsetAt(int pointInThisRead, int pointInOtherRead){
        return (relativeOffset + pointInOtherRead + gapsInOtherSequence.totalGapLength()) - pointInThisRead - gapsInThisSequence.totalGapLength();
    }

    
    /**
     * Length of the overlap in gapped columns. It trims this read's gapped length by the other
     * read's later start and earlier end, and separately trims the other read's gapped length the
     * same way. E.g. this read 100 bases, other read 80, offset 30, no gaps: otherInThis =
     * 30+80-100 = 10; end = 100-30 = 70; oneInOther = 80-10 = 70.
     */
    public int getAlignedEnd(int ungappedLengthThisSeq, int ungappedLengthOtherSeq){
        int end = ungappedLengthThisSeq + gapsInThisSequence.totalGapLength();
        int oneInThis = getRelativeOffset();
        int otherInThis = getOffsetAt(ungappedLengthThisSeq,ungappedLengthOtherSeq);

        if(oneInThis > 0) {//if other one starts later then we need to shorten this one by that amount
            end -= oneInThis;
        }
        if(otherInThis < 0) {//if other one ends earlier then we need to shorten this one by that amount
            end -= -otherInThis;
        }

        int oneInOther = ungappedLengthOtherSeq + gapsInOtherSequence.totalGapLength();
        if(oneInThis < 0) {//if other one is later in 'other' then we need to shorten that by the amount that one is later in this read
            oneInOther -= -oneInThis;
        }
        if(otherInThis > 0) {//if this one ends later in 'other' then we need to shorten that by the amount that this one is later in other read
            oneInOther -= otherInThis;
        }

        // Checked only when assertions are enabled; otherwise the first figure is returned
        // unchecked.
        assert end == oneInOther;
        return end;
    }

    /**
     * Copies every field, but the two gap lists are shared by reference, not copied. Methods here
     * replace the lists by assignment rather than calling anything on them that edits them.
     */
    public ContigBlastResult(ContigBlastResult bh){
        isActive = bh.isActive;
        isReverseHit = bh.isReverseHit;
        gapsInThisSequence = bh.gapsInThisSequence;
        gapsInOtherSequence = bh.gapsInOtherSequence;
        sequenceNumber = bh.sequenceNumber;
        score = bh.score;
        relativeOffset = bh.relativeOffset;
        mismatches = bh.mismatches;
        mismatchCount = bh.mismatchCount;
        outOfRangeCount = bh.outOfRangeCount;
        isRescored = bh.isRescored;
        qualityMismatches = bh.qualityMismatches;
    }

    /**
     * Starts active with both gap lists empty. sequenceNumber stays -1 and all mismatch counts
     * stay zero.
     */
    public ContigBlastResult(float score, int relativeOffset, boolean isReverse) {
        isActive = true;
        this.isReverseHit = isReverse;
        this.relativeOffset = relativeOffset;
        this.score = score;
        gapsInOtherSequence = GapList.EMPTY;
        gapsInThisSequence = GapList.EMPTY;
    }

    /**
     * Fixed part plus whatever each gap list reports for itself, so the figure grows with the
     * number of gaps.
     */
    public long sizeInBytes(){
        return fixedSizeBytes() + gapsInThisSequence.sizeInBytes() + gapsInOtherSequence.sizeInBytes();
    }

    public static long fixedSizeBytes(){
        return 40L + BlastOutput.referenceSize * 2L;
    }

    /**
     * Gapped length, doubled once the hit is rescored, plus 10 for each flagged mismatch counted
     * by rescore. E.g. getLengthWithGaps 3, rescored, mismatchCount 2: 3*2 + 2*10 = 26.
     */
    public float weightedLength() {
        int mismatchPenalty = 10;

        int length = (isRescored ? getLengthWithGaps() * 2 : getLengthWithGaps()) + (mismatchCount * mismatchPenalty);
        return length;
    }

    /**
     * Converts every hit with the single-argument constructor, which does no rescoring, then sorts
     * with byScore so the best hit is at index 0. An empty input gives an empty list.
     */
    public static List<ContigBlastResult> fromHits(List<BlastOutput.Hit> blastHits) {
        List<ContigBlastResult> toReturn = new ArrayList<ContigBlastResult>(blastHits.size());
        for (BlastOutput.Hit blastHit : blastHits) {
            toReturn.add(new ContigBlastResult(blastHit));
        }
        GeneralUtilities.sort(toReturn, byScore);
        // Spot-checks the ordering on the first two entries only.
        assert toReturn.size() <= 1 || toReturn.get(0).score >= toReturn.get(1).score;
        return toReturn;
    }

    /**
     * Orders higher score first, then smaller getLengthWithGaps, then lower sequenceNumber. E.g.
     * scores 5 and 3: 3 - 5 = -2, so compare returns -1 and the 5 sorts first.
     */
    private static Comparator<? super ContigBlastResult> byScore = new Comparator<ContigBlastResult>() {
        @Override
        public int compare(ContigBlastResult o1, ContigBlastResult o2) {
            float scoreDifference = o2.score - o1.score;//we want to sort with better hits first

            if(scoreDifference != 0){
                return scoreDifference < 0 ? -1 : 1;
            } else if (o1.getLengthWithGaps() != o2.getLengthWithGaps()) {
                return o1.getLengthWithGaps() - o2.getLengthWithGaps();//smaller is better
            } else {
                return o1.sequenceNumber - o2.sequenceNumber;
            }
        }
    };

    /**
     * Rescoring runs only when an assembler is given; sequenceIndex is this read's index in the
     * assembler.
     */
    public ContigBlastResult(BlastOutput.Hit blastHit, AssemblyState assembler, int sequenceIndex){
        this(blastHit);
        if(assembler != null) {
            scoreAgainst(assembler, sequenceIndex);
        }
    }

    /**
     * Builds the gap lists from the hit's position and length arrays. The sign of the offset then
     * selects which side offsetBy shifts by the offset's magnitude: this side when it is positive,
     * the other side when it is negative, and neither when it is zero. E.g. startInThis 12 and
     * startInOther 2 give offset 10, and this side's gaps go through offsetBy(10).
     */
    public ContigBlastResult(BlastOutput.Hit blastHit){
        sequenceNumber = blastHit.sequenceNumber;
        score = blastHit.score;
        mismatches = blastHit.mismatches;
        relativeOffset = blastHit.startInThis - blastHit.startInOther;
        isReverseHit = blastHit.isReverse;
        gapsInThisSequence = GapList.create(blastHit.thisGapPositions, blastHit.thisGapLengths);
        gapsInOtherSequence = GapList.create(blastHit.otherGapPositions, blastHit.otherGapLengths);

        if(relativeOffset > 0) {
            gapsInThisSequence = gapsInThisSequence.offsetBy(relativeOffset);
        }
        if(relativeOffset < 0) {
            gapsInOtherSequence = gapsInOtherSequence.offsetBy(-relativeOffset);
        }
    }

    /**
     * Takes the gap lists as given. Score and all mismatch counts stay zero and isActive stays
     * false.
     */
    public ContigBlastResult(int sequenceNumberOfBestHit, int sequencePositionOfOtherSequenceRelativeToThisSequence, boolean isReverse, GapList bestHitGapsInThisSequence, GapList bestHitGapsInOtherSequence){
        sequenceNumber = sequenceNumberOfBestHit;
        relativeOffset = sequencePositionOfOtherSequenceRelativeToThisSequence;
        isReverseHit = isReverse;
        gapsInThisSequence = bestHitGapsInThisSequence;
        gapsInOtherSequence = bestHitGapsInOtherSequence;
    }

    /**
     * Used only by read and fromBuffer, which fill in the fields from the stream.
     */
    private ContigBlastResult(){
    }

    /**
     * Removes gaps lying within the given distance of either end of the overlap.
     *
     * @param thisLength ungapped length of this sequence
     * @param otherLength ungapped length of the other sequence
     * @param distanceFromEnds gaps this close to an end of the overlap are removed
     */
    public void stripGapsNearEnds(int thisLength, int otherLength, int distanceFromEnds, boolean debugSequence, int sequenceNumberToDebug, AssemblyState assembler) {
        if(debugSequence) {
            DebugLog.log("stripGapsNearEndsOfBlastHit(" + thisLength + ","+otherLength + "," + distanceFromEnds + ")");
            DebugLog.log("bestHitGapsInThisSequence=" + gapsInThisSequence);
            DebugLog.log("bestHitGapsInOtherSequence=" + gapsInOtherSequence);
            DebugLog.log("sequencePositionOfOtherSequenceRelativeToThisSequence=" + relativeOffset);
            ContigRead.describeHit(this, sequenceNumberToDebug, assembler);
        }
        // A zero distance leaves the hit unchanged, though the debug output above is still logged.
        if(distanceFromEnds == 0) {
            return;
        }

        boolean changed;
        boolean wasChanged = false;
        do{
            changed = false;

            if(gapsInThisSequence.gapCount() > 0){
                int leftHandDistance = distanceFromEnds;
                // The overlap starts relativeOffset columns into this sequence, so a positive
                // offset pushes the left limit right. E.g. distance 5 and offset 10 remove every
                // gap at position 15 or below.
                if(relativeOffset > 0) {
                    leftHandDistance += relativeOffset;
                }
                int inRemoved = gapsInThisSequence.countIn(Integer.MIN_VALUE, leftHandDistance);
                if(inRemoved > 0){
                    gapsInThisSequence = gapsInThisSequence.within(leftHandDistance + 1, Integer.MAX_VALUE);
                    // The offset is lowered by the value countIn returned for the removed gaps.
                    relativeOffset -= inRemoved;
                    changed = true;
                }

                // The right limit is thisLength minus the distance, pulled left by the amount the
                // other read ends before this one. computeOffset(thisLength, otherLength) is
                // negative exactly in that case.
                int rightHandDistance = thisLength - distanceFromEnds;
                int oneInThis = computeOffset(thisLength, otherLength);
                if(oneInThis < 0) {
                    rightHandDistance += oneInThis;
                }
                // Gaps at or beyond the right limit are dropped, and relativeOffset is left
                // unchanged.
                if(gapsInThisSequence.countIn(rightHandDistance, Integer.MAX_VALUE) > 0){
                    gapsInThisSequence = gapsInThisSequence.within(Integer.MIN_VALUE, rightHandDistance - 1);
                    changed = true;
                }
            }

            if(gapsInOtherSequence.gapCount() > 0){
                int leftHandDistance = distanceFromEnds;
                // Mirror of the left-hand rule: a negative offset means the other read starts
                // earlier, so its left limit moves right by -offset. Removed gaps raise the offset
                // instead of lowering it.
                if(relativeOffset < 0) {
                    leftHandDistance -= relativeOffset;
                }
                int OtherRemoved = gapsInOtherSequence.countIn(Integer.MIN_VALUE, leftHandDistance);
                if(OtherRemoved > 0){
                    gapsInOtherSequence = gapsInOtherSequence.within(leftHandDistance + 1, Integer.MAX_VALUE);
                    relativeOffset += OtherRemoved;
                    changed = true;
                }

                // Pulled left by the amount the other read ends past this one, when computeOffset
                // is positive.
                int rightHandDistance = otherLength - distanceFromEnds;
                int otherInThis = computeOffset(thisLength, otherLength);
                if(otherInThis > 0) {
                    rightHandDistance -= otherInThis;
                }
                if(gapsInOtherSequence.countIn(rightHandDistance, Integer.MAX_VALUE) > 0){
                    gapsInOtherSequence = gapsInOtherSequence.within(Integer.MIN_VALUE, rightHandDistance - 1);
                    changed = true;
                }

                // wasChanged only decides whether the after-state is logged.
                if(changed){
                    wasChanged = true;
                }
            }
        }while(changed);
        if(debugSequence && wasChanged) {
            DebugLog.log("after stripGapsNearEndsOfBlastHit(" + thisLength + "," + otherLength + "," + distanceFromEnds + ")");
            DebugLog.log("bestHitGapsInThisSequence=" + gapsInThisSequence);
            DebugLog.log("bestHitGapsInOtherSequence=" + gapsInOtherSequence);
            DebugLog.log("sequencePositionOfOtherSequenceRelativeToThisSequence=" + relativeOffset);
            ContigRead.describeHit(this, sequenceNumberToDebug, assembler);

        }
    }

    /**
     * Same arithmetic as getOffsetAt, kept private for stripGapsNearEnds.
     */
    private int computeOffset(int pointInThisRead, int pointInOtherRead){
        return (relativeOffset + pointInOtherRead + gapsInOtherSequence.totalGapLength()) - pointInThisRead - gapsInThisSequence.totalGapLength();
    }

    /**
     * Order matters: alignGaps runs first, so the quality count and the repeat multiplier both see
     * the adjusted gaps. After that the score is floored at 1, and any quality mismatch forces it
     * to 0.9. Passing -1 as thisSequence turns on debug logging.
     */
    void scoreAgainst(AssemblyState assembler, int thisSequence){
        boolean debugSequence = thisSequence == -1;
        if(debugSequence) {
            DebugLog.log("ascore for " + thisSequence + " vs " + sequenceNumber + "=" + score);
            ContigRead.describeHit(this, thisSequence, assembler);
        }

        alignGaps(assembler, thisSequence);
        countQualityMismatches(assembler, thisSequence);
        {
            // With multiplier 0 (neither read has a repeat length) the score and isRescored are
            // left unchanged. E.g. multiplier 2, lengthWithGaps 3, score 200: 200 - 20*2 = 160,
            // then 160 / (2+3) = 32.
            float multiplier = scoreMultiplier(assembler, thisSequence);
            int lengthWithGaps = getLengthWithGaps();
            if(multiplier > 0) {

                isRescored = true;

                if(lengthWithGaps >= 2) {
                    score -= 20 * (lengthWithGaps - 1);
                }
                score /= multiplier + lengthWithGaps;
            }
        }

        // Keeps every scored hit at 1 or above, so the 0.9 below ranks a quality-mismatched hit
        // after any hit without one when sorted by byScore.
        if(score < 1){
            score = 1;
        }

        if(qualityMismatches >= 1){
            score = 0.9f;//ensure that it is lower than one
        }

        if(debugSequence) {
            DebugLog.log("score for " + thisSequence + " vs " + sequenceNumber + "=" + score);
            ContigRead.describeHit(this, thisSequence, assembler);
        }
    }

    /**
     * Returns at once when ContigRead.enabled is false or neither side has gaps. Each pass shifts
     * this side's gaps against the other side, then the other side's gaps against the updated
     * list. It then removes facing gap pairs and trims gaps outside the opposite sequence's gapped
     * span. At most two passes are made, and a pass that changes neither list ends the loop.
     */
    void alignGaps(AssemblyState assembler, int thisSequence){
        if(!ContigRead.enabled){
            return;
        }

        boolean gapsInThisSequenceChanged;
        boolean gapsInOtherSequenceChanged;
        if(gapsInOtherSequence.totalGapLength() == 0 && gapsInThisSequence.totalGapLength() == 0){
            return;
        }

        byte[] thisSeq = assembler.scoreParams.getBases(thisSequence);
        byte[] otherSeq = assembler.scoreParams.getBases(sequenceNumber);

        for(int iteration = 0; iteration < 2; iteration++){
            GapList prevGapsInThisSequence = gapsInThisSequence;
            GapList prevGapsInOtherSequence = gapsInOtherSequence;

            // shiftGaps writes the updated offset back into this object, so the second call sees
            // the offset produced by the first. The second call receives a negated offset and
            // isThis=false, so shiftGaps negates it again before storing it.
            gapsInThisSequence = shiftGaps(thisSeq, otherSeq, gapsInThisSequence, gapsInOtherSequence, isReverseHit, false, relativeOffset, this, true);
            gapsInOtherSequence = shiftGaps(otherSeq, thisSeq, gapsInOtherSequence, gapsInThisSequence, false, isReverseHit, -relativeOffset, this, false);

            cleanGaps();
            // Each side is trimmed against the full gapped length of the opposite sequence, using
            // the lists already updated in this pass.
            gapsInThisSequence = trimGaps(gapsInThisSequence, otherSeq.length + gapsInOtherSequence.totalGapLength(), true);
            gapsInOtherSequence = trimGaps(gapsInOtherSequence, thisSeq.length + gapsInThisSequence.totalGapLength(), false);

            // Compared by reference, not with equals, so only a replaced list counts as a change.
            gapsInOtherSequenceChanged = prevGapsInOtherSequence != gapsInOtherSequence;
            gapsInThisSequenceChanged = prevGapsInThisSequence != gapsInThisSequence;

            if(!gapsInOtherSequenceChanged && !gapsInThisSequenceChanged) {
                break;
            }
        }
    }

    /**
     * Returns 0 when neither read has a repeat length, which disables rescaling. It returns 2 as
     * soon as the reads also line up with the other read displaced by some shift from 1 to max,
     * trying +1, -1, +2, -2 and so on. Otherwise it returns 1.5.
     */
    private float scoreMultiplier(AssemblyState assembler, int thisSequence) {
        int max = Math.max(assembler.getRepeatLength(thisSequence), assembler.getRepeatLength(sequenceNumber));
        if(max == 0) {
            return 0;
        }

        byte[] thisSeq = assembler.scoreParams.getBases(thisSequence);
        byte[] otherSeq = assembler.scoreParams.getBases(sequenceNumber);

        for (int i = 1; i <= max; i++) {
            if(isSimilarAt(assembler, thisSequence, i, thisSeq, otherSeq, isReverseHit, false)){
                return 2;
            }
            if(isSimilarAt(assembler, thisSequence, -i, thisSeq, otherSeq, isReverseHit, false)){
                return 2;
            }
        }

        return 1.5f;
    }

    /**
     * Runs only when the global quality check and trimEnds are both on and both documents carry
     * qualities; otherwise qualityMismatches keeps its previous value. It walks every overlap
     * column and counts differing characters, a gap counting as '-'. Only differences where both
     * reads' qualities are at least 30 are counted.
     */
    public void countQualityMismatches(AssemblyState assembler, int sequenceIndex){
        if(!FastDeNovoAssembly.checkQualityMismatches){
            return;
        }
        if(!assembler.trimEnds){
            return;
        }
        NucleotideSequenceDocument otherDocument = assembler.sequenceAt(sequenceNumber);
        NucleotideSequenceDocument thisDocument = assembler.sequenceAt(sequenceIndex);

        NucleotideGraph thisNucleotideGraph = (thisDocument instanceof NucleotideGraph) ? (NucleotideGraph)thisDocument : null;
        NucleotideGraph otherNucleotideGraph = (otherDocument instanceof NucleotideGraph) ? (NucleotideGraph)otherDocument : null;

        if(thisNucleotideGraph == null || otherNucleotideGraph == null || !thisNucleotideGraph.hasSequenceQualities() || !otherNucleotideGraph.hasSequenceQualities()) {
            return;
        }

        ContigRead otherMatch = assembler.reads[sequenceNumber];
        ContigRead thisRead = assembler.reads[sequenceIndex];

        // The value readScore returns for each read is added to positions before indexing that
        // document's characters and qualities.
        int otherOffset = assembler.readScore(otherMatch);
        int thisOffset = assembler.readScore(thisRead);

        int relativeOffset = getRelativeOffset();
        int mismatchCount = 0, i;
        int mismatches = 0;
        for (i = 0; i < getAlignedEnd(thisRead.getUngappedLength(), otherMatch.getUngappedLength()); i++) {
            int positionInThis = i;
            int positionInOther = i;
            // Column i counts from the start of the overlap. The sequence that starts later in the
            // alignment needs no shift, and the other is advanced by the offset's magnitude.
            if(relativeOffset > 0) {
                positionInThis += relativeOffset;
            }else{
                positionInOther -= relativeOffset;
            }
            boolean thisGapped = gapsInThisSequence.isGap(positionInThis);
            boolean otherGapped = gapsInOtherSequence.isGap(positionInOther);
            int gapsPositionInThisSequence = gapsInThisSequence.toUngappedPosition(positionInThis);
            int gapsPositionInOtherSequence = gapsInOtherSequence.toUngappedPosition(positionInOther);
            // For a reverse hit the position is mirrored within this read's ungapped length, and
            // the character is complemented below, to match the reversed alignment.
            if(this.isReverseHit){
                gapsPositionInThisSequence = thisRead.getUngappedLength() - 1 - gapsPositionInThisSequence;
            }
            char thisChar = thisGapped ? '-' : thisDocument.getCharSequence().charAt(gapsPositionInThisSequence + thisOffset);
            if(this.isReverseHit){
                thisChar = (char)ContigUtils.complementTable[thisChar];
            }
            char otherChar = otherGapped ? '-' : otherDocument.getCharSequence().charAt(gapsPositionInOtherSequence + otherOffset);

            if(thisChar != otherChar){
                // Qualities are looked up at the ungapped position even when that side is a gap,
                // so a gap column takes the quality of the base the gap position maps to.
                int thisQuality = thisNucleotideGraph.getSequenceQuality(gapsPositionInThisSequence + thisOffset);
                int otherQuality = otherNucleotideGraph.getSequenceQuality(gapsPositionInOtherSequence + otherOffset);
                if(thisQuality >= 30 && otherQuality >= 30){
                    mismatchCount++;
                }
                mismatches++;
            }
        }
        this.qualityMismatches = mismatchCount;
    }

    /**
     * Walks every gapped column of this read and compares it with the other read's column i -
     * relativeOffset + shift. Columns outside the other read are skipped. It gives up once more
     * than 5 mismatches are seen, and otherwise needs at least 8 matches with half of them
     * (integer division) above the mismatch count. E.g. 10 matches and 4 mismatches: 5 > 4, true;
     * 10 matches and 5 mismatches: 5 > 5, false.
     */
    private boolean isSimilarAt(AssemblyState assembler, int index, int shift, byte[] thisSeq, byte[] otherSeq, boolean reverseComplementThis, boolean reverseComplementOther) {
        ContigRead thisMatch = assembler.reads[index];
        ContigRead otherMatch = assembler.reads[sequenceNumber];
        int matchScore = 0;
        int mismatchScore = 0;
        int thisSize = thisMatch.getUngappedLength() + gapsInThisSequence.totalGapLength();
        int otherSize = otherMatch.getUngappedLength() + gapsInOtherSequence.totalGapLength();

        for (int i = 0; i < thisSize; i++) {
            // baseAt is strict here, so a gap position mapping outside the sequence throws
            // IndexOutOfBoundsException.
            byte thisBase = baseAt(thisSeq, gapsInThisSequence.toUngappedPosition(i), reverseComplementThis, true);

            int shiftedIndex = i - relativeOffset + shift;

            if(shiftedIndex >= 0 && shiftedIndex < otherSize) {
                byte otherBase = baseAt(otherSeq, gapsInOtherSequence.toUngappedPosition(shiftedIndex), reverseComplementOther, true);
                if(thisBase == otherBase){
                    matchScore++;
                }
                else{
                    mismatchScore++;
                }

                if(mismatchScore > 5){
                    return false;
                }
            }
        }
        return matchScore >= 8 && matchScore / 2 > mismatchScore;
    }

    /**
     * Shifts gaps whose neighbouring base matches the base beyond them in the other sequence, then drops gaps at the edges of this sequence.
     */
    private static GapList shiftGaps(byte[] thisSeq, byte[] otherSeq, GapList thisGaps, GapList otherGaps, boolean reverseComplementThis, boolean reverseComplementOther, int sequencePositionOfOtherSequenceRelativeToThisSequence, ContigBlastResult result, boolean isThis) {

        GapList gaps = thisGaps;

        for(int orderIndex = 0; orderIndex < 2; orderIndex++){
            boolean left = orderIndex == 0;

            for(int gapIndex = 0; gapIndex < gaps.gapCount(); gapIndex++){
                // Leftward moves go from the last gap back, so moving one gap does not change the
                // index of gaps not yet visited.
                int indexOfGap = left ? gaps.gapCount() - gapIndex - 1 : gapIndex;
                int positionInThisSequence = gaps.gapPosition(indexOfGap);
                int length = gaps.gapLength(indexOfGap);
                // For a leftward move the neighbour is the base before the gap; for a rightward
                // move it is the base at the gap's position.
                int oneBaseOnLeftOfGapPosition = left ? positionInThisSequence - 1 : positionInThisSequence;
                if(oneBaseOnLeftOfGapPosition >= 0 && oneBaseOnLeftOfGapPosition < thisSeq.length) {
                    byte oneBase = baseAt(thisSeq, oneBaseOnLeftOfGapPosition, reverseComplementThis, true);

                    for(int positionInGap = 0; positionInGap < length; positionInGap++) {
                        int positionInGapToCheck = left ? length - positionInGap - 1 : positionInGap;

                        // Gapped column of the gap column being checked: the gapped position after
                        // the gap minus the columns still left in it.
                        int currentPositionInThisSequence = gaps.toGappedPosition(positionInThisSequence) - (length - positionInGapToCheck);

                        // The same column in the other sequence's gapped coordinates.
                        int currentPositionInOtherSequence = currentPositionInThisSequence - sequencePositionOfOtherSequenceRelativeToThisSequence;

                        if(positionInGap == 0) {
                            int positionInOtherSequence = gaps.toGappedPosition(oneBaseOnLeftOfGapPosition) - sequencePositionOfOtherSequenceRelativeToThisSequence;
                            // A gap whose neighbour lines up outside the other sequence's gapped
                            // span moves without any base comparison.
                            if(positionInOtherSequence < 0 || positionInOtherSequence >= otherSeq.length + otherGaps.totalGapLength()) {
                                gaps = left ? gaps.shiftGapLeft(currentPositionInThisSequence) : gaps.shiftGapRight(currentPositionInThisSequence);
                                gapIndex--;
                                break;
                            }

                        }
                        // Base comparisons are skipped once the list holds more than 1000 gaps,
                        // and are skipped wherever the other sequence also has a gap in that
                        // column.
                        if(gaps.gapCount() <= 1000 && !otherGaps.isGap(currentPositionInOtherSequence)) {
                            int positionContainingFollowingBaseInOtherSequence = otherGaps.toUngappedPosition(currentPositionInOtherSequence);
                            // Columns whose other base index falls outside the other sequence are
                            // skipped instead of passed to the strict baseAt.
                            if(positionContainingFollowingBaseInOtherSequence < 0 || positionContainingFollowingBaseInOtherSequence >= otherSeq.length) {
                                continue;
                            }
                            byte beyondOtherBase = baseAt(otherSeq, positionContainingFollowingBaseInOtherSequence, reverseComplementOther, true);
                            if(beyondOtherBase == oneBase){
                                gaps = left ? gaps.shiftGapLeft(currentPositionInThisSequence) : gaps.shiftGapRight(currentPositionInThisSequence);
                                gapIndex--;
                                break;
                            }
                        }
                    }
                }
            }

            //drop gaps next to the right edge
            gaps = gaps.within(Integer.MIN_VALUE, thisSeq.length - 1 - edgeWindow);
            //drop gaps next to the left edge, moving the other sequence by their length
            while(gaps.gapCount() > 0 && gaps.firstGapPosition() <= edgeWindow){
                // The loop re-reads the first gap until none lie within edgeWindow of the start.
                sequencePositionOfOtherSequenceRelativeToThisSequence -= gaps.gapLength(0);
                gaps = gaps.within(gaps.firstGapPosition() + 1, Integer.MAX_VALUE);
            }
        }

        // The caller for the other side passed a negated offset, so it is negated back before
        // being stored.
        if(isThis) {
            result.relativeOffset = sequencePositionOfOtherSequenceRelativeToThisSequence;
        } else {
            result.relativeOffset = -sequencePositionOfOtherSequenceRelativeToThisSequence;
        }
        return gaps;
    }
    
    /**
     * An index outside the array throws when strict is set; otherwise it returns 0, which moveGaps
     * treats as no base. For reverse complement the index is mirrored first and the byte is then
     * mapped through complementTable.
     */
    private static byte baseAt(byte[] thisSeq, int baseIndex2, boolean reverseComplement, boolean strict) {
        if (baseIndex2 < 0 || baseIndex2 >= thisSeq.length) {
            if(strict) {
                throw new IndexOutOfBoundsException("index=" + baseIndex2 + " but expected in range [0," + thisSeq.length + ")");
            }
            return 0;
        }
        int baseIndex =  reverseComplement ? thisSeq.length - 1 - baseIndex2 : baseIndex2;
        byte oneBase = thisSeq[baseIndex];
        if(reverseComplement){
            oneBase = ContigUtils.complementTable[oneBase];
        }
        return oneBase;
    }

    /**
     * Where a gap in this sequence faces a gap in the other sequence, removes it from both.
     */
    private void cleanGaps(){
        for(int gapInThis = 0; gapInThis < gapsInThisSequence.gapCount(); gapInThis++) {
            int gapPositionInThis = gapsInThisSequence.gapPosition(gapInThis);
            int gapLengthInThis = gapsInThisSequence.gapLength(gapInThis);

            for(int baseInGapInThis = 0; baseInGapInThis < gapLengthInThis; baseInGapInThis++) {
                int positionInThis = gapsInThisSequence.toGappedPosition(gapPositionInThis) - (gapLengthInThis - baseInGapInThis);
                // A column in this sequence's gapped coordinates maps to the other sequence's by
                // subtracting the offset.
                int positionInOther = positionInThis - relativeOffset;
                if(!gapsInOtherSequence.isGap(positionInOther)){
                    continue;
                }
                int positionInOtherOfCorrepondingGap = gapsInOtherSequence.toUngappedPosition(positionInOther);
                gapsInThisSequence = gapsInThisSequence.removeGapAt(gapPositionInThis);
                gapsInOtherSequence = gapsInOtherSequence.removeGapAt(positionInOtherOfCorrepondingGap);
                gapInThis--;//we need to repeat the loop with this index
                break;
            }
        }
    }

    /**
     * Removes gap columns that line up before the start or past oneLength of the opposite
     * sequence. checkUpper selects the side: true for this side, where the offset is subtracted,
     * false for the other side, where it is added. A removal before the start also moves the
     * offset by one (down for this side, up for the other) and re-examines the same gap index.
     */
    private GapList trimGaps(GapList oneGaps, int oneLength, boolean checkUpper) {
        for(int gapIndexInThis = 0; gapIndexInThis < oneGaps.gapCount(); gapIndexInThis++) {
            int gapPositionInThis = oneGaps.gapPosition(gapIndexInThis);
            int gapLengthInThis = oneGaps.gapLength(gapIndexInThis);

            for(int baseInGapInThis = 0; baseInGapInThis < gapLengthInThis; baseInGapInThis++) {
                int positionOfBaseInGapInThis = oneGaps.toGappedPosition(gapPositionInThis) - (gapLengthInThis - baseInGapInThis);
                int positionOfPrecedingBaseInOther = positionOfBaseInGapInThis - (checkUpper ? relativeOffset : -relativeOffset);
                if(positionOfPrecedingBaseInOther < 0 || positionOfPrecedingBaseInOther >= oneLength) {
                    oneGaps = oneGaps.removeGapAt(gapPositionInThis);
                    if(positionOfPrecedingBaseInOther < 0) {
                        if(checkUpper){
                            relativeOffset--;
                        }else{
                            relativeOffset++;
                        }
                        gapIndexInThis--;//recheck the same index
                        break;
                    }
                }
            }
        }
        return oneGaps;
    }

    /**
     * Writes a flag byte, the int sequenceNumber, then the score and offset in ByteCodec's
     * variable width. The four counts follow only when any is nonzero, and both gap lists only
     * when either has gaps. Returns the byte count. The score is truncated to an int, so 0.9 is
     * written as 0 and fractions are lost.
     */
    public int write(DataOutput dataOutput) throws IOException {
        int writeFlags = isReverseHit ? 1 : 0;
        int score1 = (int)score;
        // Without assertions a negative score is written as 0 instead of failing.
        assert score1 >= 0;
        if(score1 < 0) {
            score1 = 0;
        }
        // ByteCodec encodes each value's width into flag bits chosen by its second argument; read
        // and fromBuffer pass the same arguments to decode them.
        int firstByte = writeFlags | ByteCodec.flagsForUnsigned(score1, 1);

        int offsetSize = ByteCodec.flagsForSigned(relativeOffset, 3);
        firstByte |= offsetSize;
        boolean writeMismatches = mismatches > 0 || mismatchCount > 0 || outOfRangeCount > 0 || qualityMismatches > 0;
        boolean hasGaps = gapsInThisSequence.gapCount() > 0 ||  gapsInOtherSequence.gapCount() > 0;

        if(hasGaps){
            // Bits 32, 64 and 128 are the ones read and fromBuffer test for gaps, rescoring and
            // counts.
            firstByte |= 32;
        }
        if(isRescored){
            firstByte |= 64;
        }
        if(writeMismatches){
            firstByte |= 128;
        }
        dataOutput.writeByte(firstByte);
        dataOutput.writeInt(sequenceNumber);

        // 5 covers the flag byte and the four-byte sequenceNumber.
        int bytesWritten = 5 + ByteCodec.writeUnsigned(dataOutput, score1) + ByteCodec.writeSigned(dataOutput, relativeOffset);

        if(writeMismatches){
            // Each count is capped at 127 so it fits a byte that the readers read back as signed;
            // larger counts come back as 127.
            dataOutput.writeByte(mismatches < 128 ? mismatches : 127);
            dataOutput.writeByte(mismatchCount < 128 ? mismatchCount : 127);
            dataOutput.writeByte(outOfRangeCount < 128 ? outOfRangeCount : 127);
            dataOutput.writeByte(qualityMismatches < 128 ? qualityMismatches : 127);
            bytesWritten += 4;
        }
        // Both lists are written whenever either has gaps, so the readers always consume two lists
        // when bit 32 is set.
        if(hasGaps){
            bytesWritten += gapsInThisSequence.write(dataOutput);
            bytesWritten += gapsInOtherSequence.write(dataOutput);
        }

        return bytesWritten;
    }

    /**
     * Mirrors write field for field. isActive stays false, and the score comes back as the
     * truncated integer.
     */
    public static ContigBlastResult read(DataInput dataInput) throws IOException {

        ContigBlastResult hit = new ContigBlastResult();
        byte b = dataInput.readByte();
        hit.isReverseHit = (b & 0x1) != 0;
        hit.sequenceNumber = dataInput.readInt();
        hit.score = ByteCodec.readUnsigned(dataInput, b , 1);
        hit.relativeOffset = ByteCodec.readSigned(dataInput, b, 3);

        if((b & 128) != 0){
            hit.mismatches = dataInput.readByte();
            hit.mismatchCount = dataInput.readByte();
            hit.outOfRangeCount = dataInput.readByte();
            hit.qualityMismatches = dataInput.readByte();
        }


        hit.isRescored = (b & 64) != 0;
        boolean hasGaps = (b & 32) != 0;

        hit.gapsInThisSequence =  hasGaps ? GapList.read(dataInput) : GapList.EMPTY;
        hit.gapsInOtherSequence = hasGaps ? GapList.read(dataInput) : GapList.EMPTY;

        return hit;
    }

    /**
     * Same layout as read but taken from a ByteBuffer; both must stay in step with write.
     */
    public static ContigBlastResult fromBuffer(ByteBuffer byteBuffer) throws IOException {

        ContigBlastResult hit = new ContigBlastResult();
        byte b = byteBuffer.get();
        hit.isReverseHit = (b & 0x1) != 0;
        hit.sequenceNumber = byteBuffer.getInt();
        hit.score = ByteCodec.readUnsignedFromBuffer(byteBuffer, b , 1);
        hit.relativeOffset = ByteCodec.readSignedFromBuffer(byteBuffer, b, 3);

        if((b & 128) != 0){
            hit.mismatches = byteBuffer.get();
            hit.mismatchCount = byteBuffer.get();
            hit.outOfRangeCount = byteBuffer.get();
            hit.qualityMismatches = byteBuffer.get();
        }


        hit.isRescored = (b & 64) != 0;
        boolean hasGaps = (b & 32) != 0;

        hit.gapsInThisSequence =  hasGaps ? GapList.readFromBuffer(byteBuffer) : GapList.EMPTY;
        hit.gapsInOtherSequence = hasGaps ? GapList.readFromBuffer(byteBuffer) : GapList.EMPTY;

        return hit;
    }

    /**
     * Compares the reverse flag, score, sequenceNumber, offset and both gap lists. Mismatch
     * counts, isRescored and isActive are ignored.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContigBlastResult blastHit = (ContigBlastResult) o;

        if (isReverseHit != blastHit.isReverseHit) return false;
        if (Float.compare(blastHit.score, score) != 0) return false;
        if (sequenceNumber != blastHit.sequenceNumber) return false;
        if (relativeOffset != blastHit.relativeOffset) return false;
        if (gapsInOtherSequence != null ? !gapsInOtherSequence.equals(blastHit.gapsInOtherSequence) : blastHit.gapsInOtherSequence != null)
            return false;
        if (gapsInThisSequence != null ? !gapsInThisSequence.equals(blastHit.gapsInThisSequence) : blastHit.gapsInThisSequence != null)
            return false;

        return true;
    }

    /**
     * Uses the same fields as equals; a score of exactly 0.0f contributes 0.
     */
    @Override
    public int hashCode() {
        int result = isReverseHit ? 1 : 0;
        result = 31 * result + (gapsInThisSequence != null ? gapsInThisSequence.hashCode() : 0);
        result = 31 * result + (gapsInOtherSequence != null ? gapsInOtherSequence.hashCode() : 0);
        result = 31 * result + sequenceNumber;
        result = 31 * result + (score != 0.0f ? Float.floatToIntBits(score) : 0);
        result = 31 * result + relativeOffset;
        return result;
    }

    @Override
    public String toString() {
        return "ContigBlastResult{" +
                "isReverseHit=" + isReverseHit +
                ", bestHitGapsInThisSequence=" + gapsInThisSequence +
                ", bestHitGapsInOtherSequence=" + gapsInOtherSequence +
                ", sequenceNumberOfBestHit=" + sequenceNumber +
                ", scoreOfBestHit=" + score +
                ", sequencePositionOfOtherSequenceRelativeToThisSequence=" + relativeOffset +
                '}';
    }

    /**
     * Counts flagged positions of this read, and of the other read when rescoreOtherRead is set,
     * that fall outside the overlap or face a gap or a different base. The counts are stored, then
     * each mismatch maps the score s to (s-50)/3, and any out-of-range position divides it by 1.4
     * unless ignored. The result is floored at 1, or at 2 with no mismatches. E.g. 200 with 2
     * mismatches: (200-50)/3 = 50, (50-50)/3 = 0, floored to 1.
     */
    public void rescore(float blastScore, AssemblyState assemblyState, ContigRead thisRead, ContigRead otherRead, boolean rescoreOtherRead) {
        int newMismatches = 0;
        int newMismatchBases = 0;
        if (thisRead.positions != null && thisRead.positions.length > 0) {
            byte[] thisSequence = assemblyState.scoreParams.getBases(thisRead.sequenceIndex);
            byte[] otherSequence = assemblyState.scoreParams.getBases(otherRead.sequenceIndex);
            for (int position : thisRead.positions) {
                // The base is read at the stored position before the position is mirrored, so a
                // reverse hit compares the complement of the stored base at the mirrored
                // coordinate.
                byte thisOldBase = thisSequence[position];
                if (this.isReverseHit) {
                    thisOldBase = ContigUtils.complementTable[thisOldBase];
                    position = thisSequence.length - 1 - position;
                }

                {
                    // The overlap in this read runs from the offset to its last base plus
                    // getOffsetBetween. E.g. offset 10, 60 bases, getOffsetBetween -5: positions
                    // 10 to 54.
                    if (position >= getRelativeOffset() && position <= (thisRead.getUngappedLength() - 1) + getOffsetBetween(thisRead, otherRead)) {
                        // Gapped column converted to the other sequence's coordinates.
                        int index = gapsInThisSequence.toGappedPosition(position) - getRelativeOffset();
                        boolean b = gapsInOtherSequence.isGap(index);
                        if (b) {//if relevant read base is in a gap
                            newMismatches++;
                        } else {
                            byte otherBase = otherSequence[gapsInOtherSequence.toUngappedPosition(index)];
                            if (thisOldBase != otherBase) {
                                assert !strictChecks || mismatches > 0;
                                newMismatches++;
                            }

                        }
                    } else {
                        newMismatchBases++;
                    }
                }
            }


        }
        if (rescoreOtherRead && otherRead.positions != null && otherRead.positions.length > 0) {
            byte[] thisSequence = assemblyState.scoreParams.getBases(thisRead.sequenceIndex);
            byte[] otherSequence = assemblyState.scoreParams.getBases(otherRead.sequenceIndex);

            for (int position : otherRead.positions) {

                byte otherOldBase = otherSequence[position];
                if (this.isReverseHit) {
                    otherOldBase = ContigUtils.complementTable[otherOldBase] ;
                }
                // The overlap in the other read runs from -offset to its last base minus
                // getOffsetBetween.
                if (position >= -getRelativeOffset() && position <= otherRead.getUngappedLength() - 1 - getOffsetBetween(thisRead, otherRead)) {
                    int index = gapsInOtherSequence.toGappedPosition(position) + getRelativeOffset();
                    boolean thisIsGapped = gapsInThisSequence.isGap(index);
                    if (thisIsGapped) {//if relevant read base is in a gap
                        newMismatches++;
                    } else {
                        int thisBasePosition = gapsInThisSequence.toUngappedPosition(index);
                        // The facing base in this read is mirrored for reverse hits before the
                        // stored sequence is indexed.
                        if (this.isReverseHit) {
                            thisBasePosition = thisSequence.length - 1 - thisBasePosition;
                        }
                        byte otherNewBase = thisSequence[thisBasePosition];
                        if (otherOldBase != otherNewBase) {
                            assert !strictChecks || mismatches > 0;
                            newMismatches++;
                        }
                    }
                } else {
                    newMismatchBases++;
                }
            }
        }

        this.mismatchCount = newMismatches;
        this.outOfRangeCount = newMismatchBases;

        // Applied once per mismatch, so a few mismatches drive most scores to the floor.
        for (int i = 0; i < newMismatches; i++) {
            blastScore = (blastScore - 50) / 3;
        }

        if(newMismatchBases > 0 && !ScoringOptions.ignoreOutOfRangeBases) {// reduce the score because some flagged bases lie outside the overlap
            blastScore /= 1.4f;
        }

        if (blastScore < 1) {
            blastScore = 1;
        }

        // A hit whose only problems are out-of-range positions keeps at least 2, above any hit
        // with a mismatch that hit the floor of 1.
        if (newMismatches == 0 && blastScore < 2) {
            blastScore = 2;
        }

        score = blastScore;
    }

    /**
     * Same position checks as rescore, but returns true at the first gap or differing base.
     * Positions outside the overlap are ignored, and no field changes.
     */
    public boolean hasMismatch(AssemblyState assemblyState, ContigRead thisRead, ContigRead otherRead, boolean rescoreOtherRead) {
        if (thisRead.positions != null && thisRead.positions.length > 0) {
            byte[] thisSequence = assemblyState.scoreParams.getBases(thisRead.sequenceIndex);
            byte[] otherSequence = assemblyState.scoreParams.getBases(otherRead.sequenceIndex);
            for (int position : thisRead.positions) {
                byte thisOldBase = thisSequence[position];
                if (this.isReverseHit) {
                    thisOldBase = ContigUtils.complementTable[thisOldBase];
                    position = thisSequence.length - 1 - position;
                }

                {

                    if (position >= getRelativeOffset() && position <= (thisRead.getUngappedLength() - 1) + getOffsetBetween(thisRead, otherRead)) {
                        int index = gapsInThisSequence.toGappedPosition(position) - getRelativeOffset();
                        boolean b = gapsInOtherSequence.isGap(index);
                        if (b) {//if relevant read base is in a gap
                            return true;
                        } else {
                            byte otherBase = otherSequence[gapsInOtherSequence.toUngappedPosition(index)];
                            if (thisOldBase != otherBase) {
                                assert !strictChecks || mismatches > 0;
                                return true;
                            }

                        }
                    }
                }
            }


        }
        if (rescoreOtherRead && otherRead.positions != null && otherRead.positions.length > 0) {
            byte[] thisSequence = assemblyState.scoreParams.getBases(thisRead.sequenceIndex);
            byte[] otherSequence = assemblyState.scoreParams.getBases(otherRead.sequenceIndex);

            for (int position : otherRead.positions) {

                byte otherOldBase = otherSequence[position];
                if (this.isReverseHit) {
                    otherOldBase = ContigUtils.complementTable[otherOldBase] ;
                }
                if (position >= -getRelativeOffset() && position <= otherRead.getUngappedLength() - 1 - getOffsetBetween(thisRead, otherRead)) {
                    int index = gapsInOtherSequence.toGappedPosition(position) + getRelativeOffset();
                    boolean thisIsGapped = gapsInThisSequence.isGap(index);
                    if (thisIsGapped) {//if relevant read base is in a gap
                        return true;
                    } else {
                        int thisBasePosition = gapsInThisSequence.toUngappedPosition(index);
                        if (this.isReverseHit) {
                            thisBasePosition = thisSequence.length - 1 - thisBasePosition;
                        }
                        byte otherNewBase = thisSequence[thisBasePosition];
                        if (otherOldBase != otherNewBase) {
                            assert !strictChecks || mismatches > 0;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sums the BLAST mismatch count and both sides' total gap lengths; e.g. 2 mismatches, 3 gap
     * columns in the other sequence and 1 in this one give 6.
     */
    public int getLengthWithGaps() {
        return mismatches + gapsInOtherSequence.totalGapLength() + gapsInThisSequence.totalGapLength();
    }

    /**
     * Returns true when an overlap column that fails matchesAt, gap columns included, has its base
     * flagged in both reads' bitmaps. Returns false when there are no mismatches and no gaps, or
     * when either bitmap is null.
     */
    public boolean hasSharedFlaggedPosition(AssemblyState assemblyState, ContigRead thisRead, ContigRead otherRead) {
        if(getLengthWithGaps() == 0 && gapsInOtherSequence.totalGapLength() == 0 && gapsInThisSequence.totalGapLength()== 0){
            return false;
        }

        if (thisRead.bitmap != null && otherRead.bitmap != null) {
            int size = getAlignedEnd(thisRead.getUngappedLength(), otherRead.getUngappedLength());


            byte[] thisSeq = assemblyState.scoreParams.getBases(thisRead.sequenceIndex);
            byte[] otherSeq = assemblyState.scoreParams.getBases(otherRead.sequenceIndex);

            for (int i = 0; i < size; i++) {
                boolean matches = matchesAt(i, thisSeq, otherSeq);
                if(!matches){
                    int positionInThis = i;
                    int positionInOther = i;
                    positionInThis += getRelativeOffset() > 0 ? getRelativeOffset() : 0;
                    positionInOther += getRelativeOffset() < 0 ? -getRelativeOffset() : 0;
                    int thisBasePositionInThisRead = gapsInThisSequence.toUngappedPosition(positionInThis);
                    // For reverse hits the position is mirrored so that it indexes this read's
                    // bitmap in stored orientation.
                    int gappedThisBasePositionInThisRead = isReverseHit ? thisRead.getUngappedLength() - 1 - thisBasePositionInThisRead : thisBasePositionInThisRead;
                    int otherBasePositionInOtherRead = gapsInOtherSequence.toUngappedPosition(positionInOther);
                    if(thisRead.bitmap.get(gappedThisBasePositionInThisRead)  && otherRead.bitmap.get(otherBasePositionInOtherRead)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * position counts from the start of the overlap. A gap on either side returns false. For
     * reverse hits this read's base is mirrored and complemented before comparison.
     */
    public boolean matchesAt(int position, byte[] basesThis, byte[] basesOther) {
        int relativeOffset = getRelativeOffset();
        int positionInThis = position + (relativeOffset > 0 ? relativeOffset : 0);

        if (!gapsInThisSequence.isGap(positionInThis)) {
            int positionInOther = position + (relativeOffset < 0 ? -relativeOffset : 0);
            if (!gapsInOtherSequence.isGap(positionInOther)) {
                int thisBasePositionInFullThisSequence = gapsInThisSequence.toUngappedPosition(positionInThis);
                int thisBasePositionInAlignedThisSequence = isReverseHit ? basesThis.length - 1 - thisBasePositionInFullThisSequence : thisBasePositionInFullThisSequence;
                byte thisBase = isReverseHit ? ContigUtils.complementTable[basesThis[thisBasePositionInAlignedThisSequence] ] : basesThis[thisBasePositionInFullThisSequence];

                byte otherBase = basesOther[gapsInOtherSequence.toUngappedPosition(positionInOther)];
                return otherBase == thisBase;
            }
        }
        return false;
    }

    /**
     * Handles this side's gaps first, then the other side's. For each gap it picks a direction:
     * the one given, or for Outwards the end nearer the gap. It then checks whether the bases
     * beside the gap allow moving it one step. If so the gap is shifted, or removed at position 1
     * or the last position. A gap at an edge or next to a missing base is removed, and each
     * left-side removal changes the offset by the gap's length.
     */
    public void moveGaps(byte[] thisSeq, byte[] otherSeq, MoveGapsDirection direction) {
        if (!(gapsInOtherSequence.gapCount() == 0 && gapsInThisSequence.gapCount() == 0)) {
            for(int thisGapIndex = 0; thisGapIndex < gapsInThisSequence.gapCount(); thisGapIndex++){
                int gapsPositionInThisSequence = gapsInThisSequence.gapPosition(thisGapIndex);
                MoveGapsDirection directionPerhapsModified = direction;
                if(direction == MoveGapsDirection.Outwards) {
                    // Split at (length+1)/2: for length 10, positions 0 to 4 go left, 5 is skipped
                    // and 6 onward go right. For length 9, positions 0 to 4 go left and the rest
                    // go right, so nothing is skipped.
                    if (!(thisSeq.length % 2 == 0 && gapsPositionInThisSequence == thisSeq.length / 2)) {
                        boolean leftward = gapsPositionInThisSequence < (thisSeq.length + 1) / 2;
                        directionPerhapsModified = leftward ? MoveGapsDirection.Left : MoveGapsDirection.Right;
                    }else{
                        continue;
                    }
                }
                final boolean left = directionPerhapsModified == MoveGapsDirection.Left;

                int baseIndex = gapsPositionInThisSequence + (left ? -1 : 0);
                // Gapped column just past the gap in the chosen direction, in this sequence's
                // coordinates; the offset converts it below.
                int gapsPositionInOtherSequence = left ? gapsInThisSequence.toGappedPosition(gapsPositionInThisSequence) - 1 : gapsInThisSequence.toGappedPosition(gapsPositionInThisSequence - 1) + 1;
                int startIndexInOther = gapsPositionInOtherSequence - relativeOffset;
                int positionInOther = gapsInOtherSequence.toUngappedPosition(startIndexInOther);
                byte thisBase = baseAt(thisSeq, baseIndex, isReverseHit, true);
                byte otherBase = baseAt(otherSeq, positionInOther, false, true);
                int fragmentLength = gapsInThisSequence.gapLength(thisGapIndex);

                int otherDirection = left ? -1 : 1;
                int end = positionInOther + fragmentLength * otherDirection;
                byte endBaseInOther = baseAt(otherSeq, end, false, false);
                if (endBaseInOther != 0 && thisBase != 0 && (!left || gapsPositionInThisSequence != 1) && (left || gapsPositionInThisSequence != thisSeq.length - 1)) {
                    // Starts false only when the neighbouring base differs from the other's base
                    // at the gap edge but equals the other's base one gap-length further on. The
                    // loop then steps outward while this sequence's bases keep matching the moving
                    // end. It sets the flag when the other's next end base breaks the run, and
                    // stops without setting it at a missing base or an unmatched step.
                    boolean shouldDelete = !(thisBase != otherBase && thisBase == endBaseInOther);
                    while (!shouldDelete) {
                        baseIndex += otherDirection;
                        byte nextThisBase = baseAt(thisSeq, baseIndex, isReverseHit, false);
                        if (nextThisBase == 0 || endBaseInOther != nextThisBase) {
                            break;
                        }
                        end += otherDirection;
                        endBaseInOther = baseAt(otherSeq, end, false, false);
                        if (endBaseInOther == 0) {
                            break;
                        }
                        if (endBaseInOther != nextThisBase) {
                            shouldDelete = true;
                        }
                    }

                    if (shouldDelete) {
                        if (left) {
                            // At position 1 a left shift would reach the start, so the gap is
                            // removed instead and the offset lowered by its length.
                            if (gapsPositionInThisSequence > 1) {
                                gapsInThisSequence = gapsInThisSequence.shiftGapsLeft(gapsPositionInOtherSequence, fragmentLength);
                            }else{
                                gapsInThisSequence = gapsInThisSequence.removeGapsAt(gapsPositionInThisSequence, fragmentLength);
                                relativeOffset -= fragmentLength;
                            }
                        } else {
                            if (gapsPositionInThisSequence >= thisSeq.length - 1) {
                                gapsInThisSequence = gapsInThisSequence.removeGapsAt(gapsPositionInThisSequence, fragmentLength);
                            } else {
                                gapsInThisSequence = gapsInThisSequence.shiftGapsRight(gapsPositionInOtherSequence, fragmentLength);
                            }
                        }
                        // Re-examines the same index, since the list has been replaced.
                        thisGapIndex--;
                    }
                    continue;
                }
                //gaps at the sequence edges or beside missing bases are removed
                gapsInThisSequence = gapsInThisSequence.removeGapsAt(gapsPositionInThisSequence, fragmentLength);
                if (left) {
                    relativeOffset -= fragmentLength;
                }
                thisGapIndex--;
            }

            // Mirror of the loop above for gaps in the other sequence. Positions are converted
            // through the offset the other way, and left-side removals raise the offset instead of
            // lowering it.
            for(int otherGapIndex = 0; otherGapIndex < gapsInOtherSequence.gapCount(); otherGapIndex++){
                int gapsPositionInOtherSequence = gapsInOtherSequence.gapPosition(otherGapIndex);
                final int fragmentLength = gapsInOtherSequence.gapLength(otherGapIndex);
                int gapsPositionInThisSequence = gapsInOtherSequence.toGappedPosition(gapsPositionInOtherSequence) - 1;

                int positionInThis = gapsPositionInThisSequence + relativeOffset;
                int gappedPositionInThisSequence = gapsInThisSequence.toUngappedPosition(positionInThis);

                MoveGapsDirection directionPerhapsModified = direction;
                if(direction == MoveGapsDirection.Outwards) {
                    // For Outwards the gap's centre in this sequence decides the direction. It is
                    // skipped when centred with matching parity: e.g. length 9, gap length 1,
                    // centre 4 equals 9/2, so it is left alone.
                    int alignedPositionInThis = gappedPositionInThisSequence - (fragmentLength - 1) / 2;
                    if(fragmentLength % 2 == 1 && thisSeq.length % 2 == 1 && alignedPositionInThis == thisSeq.length / 2
                            || fragmentLength % 2 == 0 && thisSeq.length % 2 == 0 && alignedPositionInThis == thisSeq.length / 2
                            ) {
                        continue;
                    }else{
                        boolean leftward = alignedPositionInThis < (thisSeq.length + 1) / 2;
                        directionPerhapsModified = leftward ? MoveGapsDirection.Left : MoveGapsDirection.Right;
                    }
                }
                final boolean left = directionPerhapsModified == MoveGapsDirection.Left;

                int baseIndex = gapsPositionInOtherSequence + (left ? -1 : 0);

                // A rightward move measures from the gap's first column instead of its last.
                if(!left){
                    gappedPositionInThisSequence -= fragmentLength - 1;
                    gapsPositionInThisSequence -= fragmentLength - 1;
                }
                byte thisBase = baseAt(thisSeq, gappedPositionInThisSequence, isReverseHit, true);

                int direction2 = left ? -1 : 1;
                int end = gappedPositionInThisSequence + direction2 * fragmentLength;
                byte endBaseInThis = baseAt(thisSeq, end, isReverseHit, false);
                byte otherBase = baseAt(otherSeq, baseIndex, false, false);
                if (endBaseInThis != 0 && otherBase != 0 && (!left || gapsPositionInOtherSequence != 1) && (left || gapsPositionInOtherSequence != otherSeq.length - 1)) {
                    boolean shouldDelete = !(thisBase != otherBase && endBaseInThis == otherBase);
                    while (!shouldDelete) {
                        baseIndex += direction2;
                        byte nextOtherBase = baseAt(otherSeq, baseIndex, false, false);
                        if (nextOtherBase == 0 || endBaseInThis != nextOtherBase) {
                            break;
                        }
                        end += direction2;
                        endBaseInThis = baseAt(thisSeq, end, isReverseHit, false);
                        if (endBaseInThis == 0) {
                            break;
                        }
                        if (endBaseInThis != nextOtherBase) {
                            shouldDelete = true;
                        }
                    }

                    if (shouldDelete) {
                        if (left) {
                            if (gapsPositionInOtherSequence > 1) {
                                gapsInOtherSequence = gapsInOtherSequence.shiftGapsLeft(gapsPositionInThisSequence, fragmentLength);
                            }else{
                                gapsInOtherSequence = gapsInOtherSequence.removeGapsAt(gapsPositionInOtherSequence, fragmentLength);
                                relativeOffset += fragmentLength;
                            }
                        } else {
                            if (gapsPositionInOtherSequence >= otherSeq.length - 1) {
                                gapsInOtherSequence = gapsInOtherSequence.removeGapsAt(gapsPositionInOtherSequence, fragmentLength);
                            } else {
                                gapsInOtherSequence = gapsInOtherSequence.shiftGapsRight(gapsPositionInThisSequence, fragmentLength);
                            }
                        }
                        otherGapIndex--;
                    }
                    continue;
                }
                //gaps at the sequence edges or beside missing bases are removed
                gapsInOtherSequence = gapsInOtherSequence.removeGapsAt(gapsPositionInOtherSequence, fragmentLength);
                if (left) {
                    relativeOffset += fragmentLength;
                }
                otherGapIndex--;
            }
        }
    }

    /**
     * Outwards chooses Left or Right separately for each gap, by which half of this sequence the
     * gap lies in.
     */
    public enum MoveGapsDirection{
        Left,
        Right,
        Outwards
    }


    /**
     * Builds both aligned rows: this read is reverse-complemented when needed, each side's gaps
     * are applied, and leading gaps equal to the offset are added to the row that starts later. A
     * zero offset goes through the else branch and adds no gaps. The summary and rows are logged
     * and also returned.
     */
    public String formatAlignment(byte[] thisSeq, byte[] otherSeq) {
        CharSequence thisSeqCharSeq = new ByteBackedCharSequence(thisSeq);
        ByteBackedCharSequence otherSeqCharSeq =new ByteBackedCharSequence(otherSeq);
        if(isReverseHit){
            thisSeqCharSeq = SequenceUtilities.reverseComplement(thisSeqCharSeq);
        }

        CharSequence thisWithGaps = gapsInThisSequence.applyTo(thisSeqCharSeq);
        CharSequence otherWithGaps = gapsInOtherSequence.applyTo(otherSeqCharSeq);
        if(relativeOffset > 0){
            otherWithGaps = SequenceCharSequence.withTerminalGaps(relativeOffset, otherWithGaps, 0);
        }else{
            thisWithGaps = SequenceCharSequence.withTerminalGaps(-relativeOffset, thisWithGaps, 0);
        }



        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Score=").append(score).append(" mismatches=").append(mismatches).append(" isReverseHit=").append(isReverseHit).append(" bestHitGapsInThisSequence=").append(gapsInThisSequence).append(" bestHitGapsInOtherSequence=").append(gapsInOtherSequence).append(" sequencePositionOfOtherSequenceRelativeToThisSequence=").append(relativeOffset).append("\nThis=").append(thisWithGaps).append("\nHit =").append(otherWithGaps);
        DebugLog.log(stringBuilder.toString());

        return stringBuilder.toString();
    }
}
