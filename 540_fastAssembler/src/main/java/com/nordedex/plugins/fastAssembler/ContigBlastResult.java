/*
 * Stores one pairwise alignment between a read ("this sequence") and its best-hit sequence: the
 * hit index, score, strand, the offset of one sequence against the other, a gap list for each
 * side, and mismatch counters. Results are built from hit objects and sorted best-first, then
 * refined: scoreAgainstSequence realigns the gaps, counts high-quality mismatches and rescales the
 * score, while stripGapsNearEnds and moveGaps drop or slide gaps. Every gap edit reassigns the two
 * gap fields and often relativePosition, and later steps read all three, so call order matters.
 * rescore and hasMismatchInOverlap test listed read positions across the overlap. writeTo and
 * readFrom share a compact layout that starts with a flag byte.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.util.CompactIntegers;
import com.nordedex.geneious.common.util.Gaps;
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

/**
 * Mutable result object: most methods read and reassign relativePosition and the two gap fields in
 * place, so one method's output becomes the next method's input.
 */
class ContigBlastResult {
    /** Strip gaps that are within this number of positions of the end of the sequence */
    static int edgeTrimLength = 1;

    /**
     * When true, and only with Java assertions enabled, rescore and hasMismatchInOverlap assert
     * that the stored mismatches count is positive whenever they find an overlap mismatch.
     */
    static boolean assertMismatches = false;

    /**
     * Set true only by the gap-free constructor and the copy constructor; the other constructors
     * and readFrom leave it false.
     */
    boolean hasHit;
    /**
     * When true, bases of this sequence are read from the mirrored index and complemented (see
     * baseAt and matchesAt).
     */
    boolean isReverseHit;
    Gaps bestHitGapsInThisSequence;
    Gaps bestHitGapsInOtherSequence;
    /**
     * -1 until a constructor or readFrom sets the index of the hit sequence.
     */
    int sequenceNumberOfBestHit = -1;
    /**
     * Higher is better for bestFirstComparator; scoreAgainstSequence and rescore overwrite it in
     * place.
     */
    float scoreOfBestHit;
    /** The position of the other sequence relative to this sequence. */
    int relativePosition;
    /**
     * Copied from the hit; writeTo caps it at 127 when serialising.
     */
    int mismatches;
    /** the number of checked positions in the overlap that are gaps or mismatches */
    int overlapMismatches;
    /** the number of checked positions that are outside the overlap */
    int outOfRangeCount;
    /**
     * Set by scoreAgainstSequence when alignmentConfidence is positive; weightedScore then counts
     * each difference twice.
     */
    boolean gapped;
    /**
     * Mismatched columns where both reads have quality 30 or more; any nonzero value forces the
     * score down to 0.9 in scoreAgainstSequence.
     */
    int highQualityMismatches;

    /**
     * @return an upper limit on the size of this object in bytes.  not intended to be exact.
     */
    public long sizeInBytes() {
        return baseSizeInBytes()+bestHitGapsInOtherSequence.sizeInBytes()+bestHitGapsInOtherSequence.sizeInBytes();
    }

    public static long baseSizeInBytes() {
        // Estimate: five 8-byte slots for the primitive fields plus two object references of the
        // hit library's reference size.
        return 8*5 + GeneiousBlast.referenceSize*2L;
    }

    public float weightedScore() {
        // Lower means a worse alignment. Worked example: 3 total differences and 1 overlap
        // mismatch give 3*2+10 = 16 when gapped and 3+10 = 13 when not.
        return (gapped ? (totalDifferences()*2) : totalDifferences()) + overlapMismatches*10;
    }

    public int getRelativePosition() {
        return relativePosition;
    }

    /**
     * Distance between the gapped ends of the two sequences once relativePosition is applied.
     * Worked example: relativePosition 2, thisRead offset 10, 1 gap column in the other sequence,
     * compared read offset 12 and no gaps in this sequence give 2+10+1-12-0 = 1.
     */
    public int overlapOffset(AssemblyRead readBeingCompared, AssemblyRead thisRead) {
        return relativePosition + thisRead.getOffset() + bestHitGapsInOtherSequence.getTotalGapLength() - readBeingCompared.getOffset() - bestHitGapsInThisSequence.getTotalGapLength();
    }

    /**
     * Same formula as the read-based overload, taking the offsets directly; keep both overloads in
     * step.
     */
    public int overlapOffset(int offsetOfReadBeingCompared, int offsetOfThisRead) {
        return relativePosition + offsetOfThisRead + bestHitGapsInOtherSequence.getTotalGapLength() - offsetOfReadBeingCompared - bestHitGapsInThisSequence.getTotalGapLength();
    }

    /**
     * Computes the overlap length from this sequence's side: its gapped length, minus the leading
     * overhang when relativePosition is positive, minus the trailing overhang when the overlap
     * offset is negative. The other side is then computed as a check. Worked example: offsets 10
     * and 9, one gap here, none there, relativePosition 3. Overlap offset is 3+9+0-10-1 = 1, so
     * this side gives 11-3 = 8 and the other side gives 9-1 = 8.
     */
    public int consensusPosition(int offsetOfReadBeingCompared, int offsetOfThisRead) {
        int offset = offsetOfReadBeingCompared + bestHitGapsInThisSequence.getTotalGapLength();
        int relativePosition = getRelativePosition();
        int overlapOffset = overlapOffset(offsetOfReadBeingCompared, offsetOfThisRead);
        if(relativePosition > 0) {
            offset -= relativePosition;
        }
        if(overlapOffset<0) {
            offset -= -overlapOffset;
        }
        // the same length computed from the other sequence's side
        int offset1 = offsetOfThisRead + bestHitGapsInOtherSequence.getTotalGapLength();
        if(relativePosition < 0) {
            offset1 -= -relativePosition;
        }
        if(overlapOffset>0) {
            offset1 -= overlapOffset;
        }
        // Both sides must give the same overlap length; the check runs only with assertions
        // enabled.
        assert offset == offset1;
        return offset;
    }

    /**
     * Copies every field; the Gaps objects are shared by reference, not duplicated.
     */
    public ContigBlastResult(ContigBlastResult result) {
        hasHit = result.hasHit;
        isReverseHit = result.isReverseHit;
        bestHitGapsInThisSequence = result.bestHitGapsInThisSequence;
        bestHitGapsInOtherSequence = result.bestHitGapsInOtherSequence;
        sequenceNumberOfBestHit = result.sequenceNumberOfBestHit;
        scoreOfBestHit = result.scoreOfBestHit;
        relativePosition = result.relativePosition;
        mismatches = result.mismatches;
        overlapMismatches = result.overlapMismatches;
        outOfRangeCount = result.outOfRangeCount;
        gapped = result.gapped;
        highQualityMismatches = result.highQualityMismatches;
    }

    /**
     * Constructs a hit without gaps
     */
    public ContigBlastResult(float score, int shiftRightCoordinate, boolean isReverseHit) {
        // A gap-free hit: both gap lists are the shared empty instance and the shift is taken
        // directly as relativePosition.
        hasHit = true;
        this.isReverseHit = isReverseHit;
        this.relativePosition = shiftRightCoordinate;
        this.scoreOfBestHit = score;
        bestHitGapsInOtherSequence = Gaps.ZERO_GAPS;
        bestHitGapsInThisSequence = Gaps.ZERO_GAPS;
    }
    
    /**
     * Wraps each hit without scoring it, then sorts best-first; the assert checks that the first
     * score is not below the second.
     */
    public static List<ContigBlastResult> fromBlastHits(List<GeneiousBlast.Hit> blastHits) {
        List<ContigBlastResult> results = new ArrayList<ContigBlastResult>(blastHits.size());
        for (GeneiousBlast.Hit result : blastHits) {
            results.add(new ContigBlastResult(result));
        }
        GeneralUtilities.sort(results, bestFirstComparator);
        // Runs only with assertions enabled; a list of zero or one result passes trivially.
        assert results.size()<=1 || results.get(0).scoreOfBestHit>=results.get(1).scoreOfBestHit;
        return results;
    }

    public ContigBlastResult(GeneiousBlast.Hit result, AssemblyContext context, int sequenceIndex) {
        this(result);
        // A null context skips scoring, so the score stays exactly as the hit reported it.
        if(context != null) {
            scoreAgainstSequence(context, sequenceIndex);
        }
    }

    public ContigBlastResult(GeneiousBlast.Hit result) {
        sequenceNumberOfBestHit = result.hitIndex;
        scoreOfBestHit = result.score;
        mismatches = result.mismatches;
        // A positive value means the query start lies that many columns past the hit start. Worked
        // example: queryStart 5 and hitStart 2 give 3.
        relativePosition = result.queryStart - result.hitStart;
        isReverseHit = result.reverseHit;
        bestHitGapsInThisSequence = Gaps.create(result.queryGapPositions, result.queryGapLengths);
        bestHitGapsInOtherSequence = Gaps.create(result.hitGapPositions, result.hitGapLengths);
        // Only one gap list is ever offset: this side's by a positive relativePosition, or the
        // other side's by the magnitude of a negative one; at zero neither is moved.
        if(relativePosition > 0) {
            bestHitGapsInThisSequence = bestHitGapsInThisSequence.offsetBy(relativePosition);
        }
        if(relativePosition<0) {
            bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.offsetBy(-relativePosition);
        }
    }

    /**
     * Score, counters and hasHit keep their defaults here; only placement and gaps are set.
     */
    public ContigBlastResult(int sequenceNumberOfBestHit, int sequencePositionOfOtherSequenceRelativeToThisSequence, boolean isReverseHit, Gaps bestHitGapsInThisSequence, Gaps bestHitGapsInOtherSequence) {
        this.sequenceNumberOfBestHit = sequenceNumberOfBestHit;
        this.relativePosition = sequencePositionOfOtherSequenceRelativeToThisSequence;
        this.isReverseHit = isReverseHit;
        this.bestHitGapsInThisSequence = bestHitGapsInThisSequence;
        this.bestHitGapsInOtherSequence = bestHitGapsInOtherSequence;
    }
    
    /**
     * Used only by the readFrom methods, which fill in the fields themselves.
     */
    private ContigBlastResult() {
        
    }

    /**
     * Removes gaps within maxAllowedDistanceFromEnd of either end of either sequence. The loop
     * repeats until a pass removes nothing, because each removal changes relativePosition or the
     * gap totals, and those values move the window bounds for the next pass.
     */
    public void stripGapsNearEnds(int hitSequenceLength, int readSequenceLength, int maxAllowedDistanceFromEnd, boolean debug, int sequenceIndex, AssemblyContext context) {
        if(debug) {
            DebugLog.log("stripGapsNearEndsOfBlastHit(" + hitSequenceLength + "," + readSequenceLength + "," + maxAllowedDistanceFromEnd + ")");
            DebugLog.log("bestHitGapsInThisSequence=" + bestHitGapsInThisSequence);
            DebugLog.log("bestHitGapsInOtherSequence=" + bestHitGapsInOtherSequence);
            DebugLog.log("sequencePositionOfOtherSequenceRelativeToThisSequence=" + relativePosition);
            AssemblyRead.describeHit(this, sequenceIndex, context);
        }
        // A distance of zero strips nothing, and in that case the debug log after stripping is
        // never written.
        if(maxAllowedDistanceFromEnd == 0) {
            return;
        }
        boolean updatedGaps = false;
        boolean couldHaveStrippedAGap;
        do {
            couldHaveStrippedAGap = false;
            if(bestHitGapsInThisSequence.getGapCount()> 0) {
                int left = maxAllowedDistanceFromEnd;
                // This side's gap coordinates were offset by a positive relativePosition, so the
                // left window widens by the same amount. Worked example: distance 2 and
                // relativePosition 3 give a bound of 5.
                if(relativePosition>0) {
                    left += relativePosition;
                }
                int leading = bestHitGapsInThisSequence.countGapsInRange(Integer.MIN_VALUE, left);
                if(leading > 0) {
                    bestHitGapsInThisSequence = bestHitGapsInThisSequence.restrictToRange(left + 1, Integer.MAX_VALUE);
                    // Dropping leading gaps on this side pulls the other sequence left by the
                    // amount countGapsInRange reported, which keeps the two sides in register.
                    relativePosition -= leading;
                    couldHaveStrippedAGap = true;
                }
                // Worked example: a hit length of 100 and a distance of 2 give a bound of 98; an
                // overlap offset of -4 lowers it to 94, and gaps at 94 or beyond are counted.
                int right = hitSequenceLength - maxAllowedDistanceFromEnd;
                int overlapOffset = overlapOffsetAt(hitSequenceLength, readSequenceLength);
                if(overlapOffset < 0) {
                    // A negative overlap offset means this side ends past the other one, so the
                    // right edge of the overlap moves in by that amount.
                    right += overlapOffset;
                }
                int trailing = bestHitGapsInThisSequence.countGapsInRange(right, Integer.MAX_VALUE);
                if(trailing > 0) {
                    bestHitGapsInThisSequence = bestHitGapsInThisSequence.restrictToRange(Integer.MIN_VALUE, right - 1);
                    couldHaveStrippedAGap = true;
                }
            }
            if(bestHitGapsInOtherSequence.getGapCount()> 0) {
                int left = maxAllowedDistanceFromEnd;
                if(relativePosition<0) {
                    // Mirror of this side's rule: a negative relativePosition widens the other
                    // side's left window by its magnitude.
                    left -= relativePosition;
                }
                int leading = bestHitGapsInOtherSequence.countGapsInRange(Integer.MIN_VALUE, left);
                if(leading > 0) {
                    bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.restrictToRange(left + 1, Integer.MAX_VALUE);
                    // Removing leading gaps from the other side moves the other sequence right,
                    // hence the opposite sign to this side's adjustment.
                    relativePosition += leading;
                    couldHaveStrippedAGap = true;
                }
                int right = readSequenceLength - maxAllowedDistanceFromEnd;
                // Recomputed because removals earlier in this pass may have changed
                // relativePosition or the gap totals.
                int overlapOffset = overlapOffsetAt(hitSequenceLength, readSequenceLength);
                if(overlapOffset > 0) {
                    right -= overlapOffset;
                }
                int trailing = bestHitGapsInOtherSequence.countGapsInRange(right, Integer.MAX_VALUE);
                if(trailing > 0) {
                    bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.restrictToRange(Integer.MIN_VALUE, right - 1);
                    couldHaveStrippedAGap = true;
                }
                // Records whether any pass changed something; it is read only to decide whether to
                // log the result after stripping.
                updatedGaps |= couldHaveStrippedAGap;
            }
        } while(couldHaveStrippedAGap);
        if(debug && updatedGaps) {
            DebugLog.log("after stripGapsNearEndsOfBlastHit(" + hitSequenceLength + "," + readSequenceLength + "," + maxAllowedDistanceFromEnd + ")");
            DebugLog.log("bestHitGapsInThisSequence=" + bestHitGapsInThisSequence);
            DebugLog.log("bestHitGapsInOtherSequence=" + bestHitGapsInOtherSequence);
            DebugLog.log("sequencePositionOfOtherSequenceRelativeToThisSequence=" + relativePosition);
            AssemblyRead.describeHit(this, sequenceIndex, context);
        }
    }

    /**
     * An overlap offset says how far, in this sequence's coordinates, the overlap on this sequence is from the overlap on the other sequence.
     */
    private int overlapOffsetAt(int hitSequenceLength, int readSequenceLength) {
        // Same formula as overlapOffset, using the two sequence lengths as the end offsets; it
        // reads the current fields, so its value moves as gaps are stripped.
        return relativePosition + readSequenceLength + bestHitGapsInOtherSequence.getTotalGapLength() - hitSequenceLength - bestHitGapsInThisSequence.getTotalGapLength();
    }

    /**
     * Realigns the gaps first so that mismatch counting and the confidence test see the final
     * gaps. It then rescales the score by the difference count and the confidence, floors it at 1,
     * and drops it to 0.9 if any high-quality mismatch remains.
     */
    void scoreAgainstSequence(AssemblyContext context, int sequnceIndex) {
        // Debug logging is turned on only by a sequence index of -1.
        boolean debug = sequnceIndex==-1;
        if(debug) {
            DebugLog.log("ascore for " + sequnceIndex+" vs "+sequenceNumberOfBestHit+"="+scoreOfBestHit);
            AssemblyRead.describeHit(this, sequnceIndex, context);
        }
        realignGaps(context, sequnceIndex);
        countQualityMismatches(context, sequnceIndex);
        float confidence  = alignmentConfidence(context, sequnceIndex);
        int totalDifferences = totalDifferences();
        // Confidence is 0 when neither read has a repeat length; the score is then left unscaled
        // and gapped stays false.
        if(confidence > 0) {
            gapped = true;
            if(totalDifferences>=2) {
                // Worked example: score 200, 3 differences and confidence 2 give 200-40 = 160,
                // then 160/(2+3) = 32.
                scoreOfBestHit -= (totalDifferences-1)*20;
            }
            scoreOfBestHit /= confidence+totalDifferences;
        }
        if(scoreOfBestHit < 1) {
            scoreOfBestHit = 1;
        }
        // Set after the floor of 1, so a hit with even one high-quality mismatch scores 0.9, below
        // every hit that has none.
        if(highQualityMismatches>=1) {
            scoreOfBestHit = .9f;
        }
        if(debug) {
            DebugLog.log("score for " + sequnceIndex+" vs "+sequenceNumberOfBestHit+"="+scoreOfBestHit);
            AssemblyRead.describeHit(this, sequnceIndex, context);
        }
    }

    /**
     * Realigns the gaps of the best hit against the sequences themselves.
     */
    void realignGaps(AssemblyContext context, int sequenceIndex) {
        // A global switch on AssemblyRead turns realignment off entirely.
        if(!AssemblyRead.checkBlastHits) {
            return;
        }
        if(bestHitGapsInOtherSequence.getTotalGapLength() == 0 && bestHitGapsInThisSequence.getTotalGapLength() == 0) {
            return;
        }
        byte[] bytesOfThisSequence = context.blast.getSequenceBytes(sequenceIndex);
        byte[] bytesOfBestHit = context.blast.getSequenceBytes(sequenceNumberOfBestHit);
        // try twice to re-align gaps and then just go with what we have
        for (int i=0; i<2; i++) {
            Gaps oldGapsInThisSequence = bestHitGapsInThisSequence;
            Gaps oldGapsInOtherSequence = bestHitGapsInOtherSequence;
            // shiftGapsWithin also writes relativePosition back into this object, so the second
            // call below sees the value the first one left.
            bestHitGapsInThisSequence = shiftGapsWithin(
                    bytesOfThisSequence, bytesOfBestHit, 
                    bestHitGapsInThisSequence, bestHitGapsInOtherSequence,
                    isReverseHit,
                    false,
                    relativePosition,
                    this,
                    true
                    );
            // Roles are swapped: the other side is never reverse-read as seq, this side's reverse
            // flag applies to the compared sequence, and the offset is negated going in; the call
            // negates it again when storing.
            bestHitGapsInOtherSequence = shiftGapsWithin(
                    bytesOfBestHit, bytesOfThisSequence,
                    bestHitGapsInOtherSequence, bestHitGapsInThisSequence,
                    false,
                    isReverseHit,
                    -relativePosition,
                    this,
                    false
                    );
            removeCoincidentGaps();
            // Each list is clipped against the opposite sequence's gapped length, which is its raw
            // length plus that side's current total gap length.
            bestHitGapsInThisSequence = clipGaps(bestHitGapsInThisSequence, bytesOfBestHit.length+ bestHitGapsInOtherSequence.getTotalGapLength(), true);
            bestHitGapsInOtherSequence = clipGaps(bestHitGapsInOtherSequence, bytesOfThisSequence.length+ bestHitGapsInThisSequence.getTotalGapLength(), false);
            // Compares object identity, so the loop stops early only when no step returned a new
            // Gaps object.
            if(bestHitGapsInOtherSequence == oldGapsInOtherSequence && bestHitGapsInThisSequence == oldGapsInThisSequence) {
                break;  
            }
        }
    }

    /**
     * Returns 0 when neither sequence has a repeat length. Otherwise it returns 2 if shifting this
     * sequence by any amount from 1 up to that length, tried as +1, -1, +2, -2 and so on, still
     * aligns well, and 1.5 if none does. A larger value divides the score more in
     * scoreAgainstSequence.
     */
    private float alignmentConfidence(AssemblyContext context, int sequenceIndex) {
        int repeatLength = Math.max(context.getRepeatLength(sequenceIndex), context.getRepeatLength(sequenceNumberOfBestHit));
        if(repeatLength==0) {
            return 0;
        }
        byte[] thisSequence = context.blast.getSequenceBytes(sequenceIndex);
        byte[] hitSequence = context.blast.getSequenceBytes(sequenceNumberOfBestHit);
        for (int j = 1; j<= repeatLength; j++) {
            // The hit sequence is always read forward here (last argument false), while this
            // sequence follows isReverseHit.
            if(this.isGoodShift(context, sequenceIndex, j, thisSequence, hitSequence, isReverseHit, false)) {
                return 2;
            }
            if(this.isGoodShift(context, sequenceIndex, -j, thisSequence, hitSequence, isReverseHit, false)) {
                return 2;
            }
        }
        return 1.5f;

    }

    /**
     * Returns without changes unless the global flag and context.trimEnds are both set and both
     * documents are NucleotideGraph instances with qualities. It then walks every overlap column,
     * counting columns where the bases differ and both qualities are at least 30.
     */
    public void countQualityMismatches(AssemblyContext context, int sequenceIndex) {
        if(!FastDeNovoAssembly.checkQualityMismatches) {
            return; // nothing to do.
        }
        if(!context.trimEnds) {
            return;
        }
        NucleotideSequenceDocument bestHitDocument = context.getDocument(sequenceNumberOfBestHit);
        NucleotideSequenceDocument thisDocument = context.getDocument(sequenceIndex);
        NucleotideGraph thisNucleotideGraph = thisDocument instanceof NucleotideGraph ? (NucleotideGraph) thisDocument : null;
        NucleotideGraph bestHitNucleotideGraph = bestHitDocument instanceof NucleotideGraph ? (NucleotideGraph) bestHitDocument : null;
        if(thisNucleotideGraph == null || bestHitNucleotideGraph == null) {
            return;
        }
        if(!thisNucleotideGraph.hasSequenceQualities() || !bestHitNucleotideGraph.hasSequenceQualities()) {
            return;
        }
        AssemblyRead bestHitRead = context.reads[sequenceNumberOfBestHit];
        AssemblyRead thisRead = context.reads[sequenceIndex];
        int thisReadScore = context.getReadScore(thisRead);
        int bestHitReasScore = context.getReadScore(bestHitRead);
        // The sequence that starts later is indexed from the overlap start. Worked example: an
        // offset of 4 makes column 0 map to this position 4 and other position 0; an offset of -4
        // maps it to this position 0 and other position 4.
        int thisOverlapOffset = getRelativePosition();
        int mismatches = 0;
        int highQualityScoring = 0;
        // The loop bound is recomputed on each iteration from the current fields;
        // consensusPosition asserts that both sides agree.
        for (int i = 0; i< consensusPosition(thisRead.getOffset(), bestHitRead.getOffset()); i++) {
            int j = i;
            int k = i;
            if(thisOverlapOffset>0) {
                j += thisOverlapOffset;
            } else {
                k -= thisOverlapOffset;
            }
            boolean isGap = bestHitGapsInThisSequence.isGap(j);
            boolean isGapInOtherSequence = bestHitGapsInOtherSequence.isGap(k);
            int indexOfJ = bestHitGapsInThisSequence.toUngappedPosition(j);
            int indexOfK = bestHitGapsInOtherSequence.toUngappedPosition(k);
            if(isReverseHit) {
                // On a reverse hit the ungapped index is mirrored against thisRead's offset before
                // the document is read, and the base is complemented afterwards.
                indexOfJ = thisRead.getOffset()-1-indexOfJ;
            }
            
            // Document characters are indexed after shifting by the value getReadScore returned
            // for each read; a gap column reads as '-'.
            char thisBase = isGap ? '-' : thisDocument.getCharSequence().charAt(indexOfJ+thisReadScore);
            if(isReverseHit) {
                thisBase = (char) AssemblyUtils.COMPLEMENT[thisBase];
            }

            char hitBase = isGapInOtherSequence ? '-' : bestHitDocument.getCharSequence().charAt(indexOfK+bestHitReasScore);
            if(thisBase != hitBase) {
                int thisQuality = thisNucleotideGraph.getSequenceQuality(indexOfJ+thisReadScore);
                int bestHitQuality = bestHitNucleotideGraph.getSequenceQuality(indexOfK+bestHitReasScore);
                // Only columns where both qualities reach 30 are counted; lower-quality mismatches
                // still raise the local mismatches count.
                if(thisQuality >= 30 && bestHitQuality >= 30) {
                    highQualityScoring++;
                }
                mismatches++;
            }
        }
        highQualityMismatches = highQualityScoring;
    }

    /** returns whether this sequence shifted by amount looks ok against the hit */
    private boolean isGoodShift(AssemblyContext context, int thisSequenceIndex, int amount, byte[] thisSequence, byte[] otherSequence, boolean isReverseComplement, boolean isReverseComplement2) {
        AssemblyRead thisRead = context.reads[thisSequenceIndex];
        AssemblyRead otherRead = context.reads[sequenceNumberOfBestHit];
        int correct=0;
        int wrong = 0;
        // Iterates over this sequence's gapped length, comparing only columns that also fall
        // inside the other sequence's gapped range.
        int length = thisRead.getOffset()+bestHitGapsInThisSequence.getTotalGapLength();
        int otherLength = otherRead.getOffset()+ bestHitGapsInOtherSequence.getTotalGapLength();
        for (int i = 0; i< length; i++) {
            int j;
            // baseAt is told to throw, so an ungapped position outside the array raises
            // IndexOutOfBoundsException.
            byte base = baseAt(thisSequence, bestHitGapsInThisSequence.toUngappedPosition(i), isReverseComplement, true);
            j = i-relativePosition+amount;
            if(j >= 0 && j < otherLength) {
                byte hitNucleotide = baseAt(otherSequence, bestHitGapsInOtherSequence.toUngappedPosition(j), isReverseComplement2,true);
                if(base == hitNucleotide) {
                    correct++;
                } else {
                    wrong++;
                }
                // Gives up as soon as there are more than five mismatches.
                if(wrong>5) {
                    return false;
                }
            }
        }
        // Needs at least 8 matches, and half the matches (integer division) must exceed the
        // mismatches. Worked example: 12 matches and 5 mismatches pass (6 > 5); 10 and 5 fail (5 >
        // 5 is false).
        return correct>=8 && correct/2>wrong;
    }

    /**
     * Removes gaps in seq whose neighbouring base also lines up with the other sequence.
     * @param seq the sequence you want to test
     * @param otherSequence the other sequence (sequence hit)
     * @param seqReversed is true if seq is a reverse complement
     * @param relativeOffset the position at which the hit starts in the other sequence relative to the position at which seq starts
     */
    private static Gaps shiftGapsWithin(byte[] seq, byte[] otherSequence, Gaps bestHitGapsInSequence, Gaps bestHitGapsInOtherSequence, boolean seqReversed, boolean otherReversed, int relativeOffset,
                                        ContigBlastResult blastResult, boolean isThisSequence
    ) {
        // Two passes: the first visits gaps from last to first and tests the base to the left of
        // each gap, the second visits gaps first to last and tests the base at the gap position.
        for (int startAtRightInsteadOfLeft = 0; startAtRightInsteadOfLeft< 2; startAtRightInsteadOfLeft++) {
            boolean goingLeft = startAtRightInsteadOfLeft==0;
            for (int j = 0; j< bestHitGapsInSequence.getGapCount(); j++) {
                int index = goingLeft? bestHitGapsInSequence.getGapCount()-1-j : j;
                int gapIndex = bestHitGapsInSequence.getGapPosition(index);
                int gapLength = bestHitGapsInSequence.getGapLength(index);
                int baseIndex = goingLeft? gapIndex-1 : gapIndex;
                byte nucleotide;
                // Gaps whose neighbouring base lies outside seq are left as they are.
                if(baseIndex < 0 || baseIndex >= seq.length) {
                    continue;
                }
                nucleotide = baseAt(seq, baseIndex, seqReversed, true);
                for (int k = 0; k < gapLength; k++) {
                    int gapOffset = goingLeft ? gapLength-1-k : k;
                    // Columns are taken right to left when going left. Worked example: a gap of
                    // length 2 with toGappedPosition 7 gives columns 5 and 6, and the first column
                    // tried going left is 7-(2-1) = 6.
                    int gapCoordinate = bestHitGapsInSequence.toGappedPosition(gapIndex) - (gapLength - gapOffset);
                    int positionOfThisGapPositionRelativeToOtherSequence = gapCoordinate - relativeOffset;
                    // Checked only on the first column of a gap; if the neighbouring base maps
                    // outside the other sequence's gapped range, one gap column is removed
                    // unconditionally.
                    if(k==0) {
                        int positionOfPreviousNucleotide = bestHitGapsInSequence.toGappedPosition(baseIndex)-relativeOffset;
                        if(positionOfPreviousNucleotide < 0 || positionOfPreviousNucleotide >= otherSequence.length+ bestHitGapsInOtherSequence.getTotalGapLength()) {
                            // the neighbouring base has no counterpart in the other sequence, so just delete this gap
                            bestHitGapsInSequence = goingLeft ? bestHitGapsInSequence.removeLeftGapAt(gapCoordinate) : bestHitGapsInSequence.removeRightGapAt(gapCoordinate);
                            // Decrementing j makes the outer loop revisit the same index, since
                            // the gap list has just changed, and the break drops the remaining
                            // columns.
                            j--;
                            break;
                        }
                    }
                    boolean deleteAndBail = false;
                    // With more than 1000 gaps this base-match test is skipped, so only the edge
                    // rules below can remove gaps.
                    if(bestHitGapsInSequence.getGapCount()<=1000) {
                        // if the other sequence has the same base as the neighbouring base at the position of this gap, the gap can go
                        if(!bestHitGapsInOtherSequence.isGap(positionOfThisGapPositionRelativeToOtherSequence)) {
                            int positionOfOtherNucleotide = bestHitGapsInOtherSequence.toUngappedPosition(positionOfThisGapPositionRelativeToOtherSequence);
                            if((positionOfOtherNucleotide >= 0) && (positionOfOtherNucleotide < otherSequence.length)) {
                                byte otherNucleotide = baseAt(otherSequence, positionOfOtherNucleotide, otherReversed, true);
                                if(otherNucleotide==nucleotide) {
                                    deleteAndBail = true;
                                }
                            }
                        }
                    }
                    if(deleteAndBail) {
                        bestHitGapsInSequence = goingLeft ? bestHitGapsInSequence.removeLeftGapAt(gapCoordinate) : bestHitGapsInSequence.removeRightGapAt(gapCoordinate);
                        j--;
                        break;
                    }
                }
            }

            // removing gaps at the ends
            for (bestHitGapsInSequence = bestHitGapsInSequence.restrictToRange(Integer.MIN_VALUE, seq.length -1 - edgeTrimLength);
                    bestHitGapsInSequence.getGapCount()> 0 && bestHitGapsInSequence.getFirstGapPosition() <= edgeTrimLength; ) {
                int i = bestHitGapsInSequence.getFirstGapPosition()+1;
                relativeOffset -= bestHitGapsInSequence.getGapLength(0);
                bestHitGapsInSequence = bestHitGapsInSequence.restrictToRange(i, Integer.MAX_VALUE);
            }
        }
        // The offset is stored back with the sign the caller gave it, so the other-side call
        // negates it before storing.
        if(isThisSequence) {
            blastResult.relativePosition = relativeOffset;
        } else {
            blastResult.relativePosition = -relativeOffset;
        }
        return bestHitGapsInSequence;
    }

    /**
     * Returns 0 for an index out of range when assertIndexInRange is false; moveGaps treats 0 as
     * "no base there". Worked example: for a reversed array of length 10, index 2 reads seq[7] and
     * complements it.
     */
    private static byte baseAt(byte[] seq, int j, boolean reverse, boolean assertIndexInRange) {
        if(j<0 || j >= seq.length) {
            if(assertIndexInRange) {
                throw new IndexOutOfBoundsException("index=" + j + " but expected in range [0," + seq.length + ")");
            }
            return 0;
        }
        if(reverse) {
            j = seq.length-1-j;
        }
        byte thisNucleotide = seq[j];
        if(reverse) {
            thisNucleotide = AssemblyUtils.COMPLEMENT[thisNucleotide];
        }
        return thisNucleotide;
    }

    /**
     * Removes coincident gaps.  That is, if this sequence and the other sequence have a gap at the same position,
     * remove the gap.
     */
    private void removeCoincidentGaps() {
        // For each column of each gap in this sequence it finds the matching column in the other
        // sequence. Where both hold a gap, one gap is removed from each list and the same index is
        // revisited.
        for (int j = 0; j< bestHitGapsInThisSequence.getGapCount(); j++) {
            int gapIndex = bestHitGapsInThisSequence.getGapPosition(j);
            int gapLength = bestHitGapsInThisSequence.getGapLength(j);
            for (int k = 0; k<gapLength; k++) {
                int positionOfThisGapPositionRelativeToOtherSequence = bestHitGapsInThisSequence.toGappedPosition(gapIndex) - (gapLength -k) - relativePosition;

                if(bestHitGapsInOtherSequence.isGap(positionOfThisGapPositionRelativeToOtherSequence)) {
                    int positionInOtherSequence = bestHitGapsInOtherSequence.toUngappedPosition(positionOfThisGapPositionRelativeToOtherSequence);

                    // The two removals are made as a pair so the total gap lengths of the two
                    // sides change together.
                    bestHitGapsInThisSequence = bestHitGapsInThisSequence.removeGap(gapIndex);
                    bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.removeGap(positionInOtherSequence);
                    j--;
                    break;
                }
            }
        }
    }

    /**
     * Removes gap columns that map outside [0, sequenceLength) of the opposite sequence. The flag
     * chooses the direction of the shift: relativePosition is subtracted for this side and added
     * for the other side.
     */
    private Gaps clipGaps(Gaps gaps, int sequenceLength, boolean mustBeValidForReads0Sequence) {
        // removes gaps that fall outside the other sequence
        for (int j = 0; j< gaps.getGapCount(); j++) {
            int gapIndex = gaps.getGapPosition(j);
            int gapLength = gaps.getGapLength(j);
            for (int k = 0; k<gapLength; k++) {
                int positionOfThisGapPositionRelativeToOtherSequence = gaps.toGappedPosition(gapIndex) - (gapLength -k) - (mustBeValidForReads0Sequence ? 1 : -1)*relativePosition;
                if(positionOfThisGapPositionRelativeToOtherSequence < 0 || positionOfThisGapPositionRelativeToOtherSequence >= sequenceLength) {
                    gaps = gaps.removeGap(gapIndex);
                    // A column that falls before the start also moves relativePosition one step
                    // and restarts the same gap index; a column past the end is removed without
                    // restarting.
                    if(positionOfThisGapPositionRelativeToOtherSequence < 0) {
                        relativePosition += mustBeValidForReads0Sequence ? -1 : 1;
                        j--;
                        break;
                    }
                }
            }
        }
        return gaps;
    }

    /**
     * Orders by score, highest first, then by fewer total differences, then by lower hit index, so
     * equal-score ties sort in a fixed order.
     */
    private static Comparator<? super ContigBlastResult> bestFirstComparator = new Comparator<ContigBlastResult>() {
        public int compare(ContigBlastResult contigBlastResult, ContigBlastResult contigBlastResult1) {
            float floatDifference = contigBlastResult1.scoreOfBestHit - contigBlastResult.scoreOfBestHit;
            if(floatDifference != 0) {
                // Using the sign of the difference avoids truncation: casting a difference of 0.5
                // to int would give 0 and wrongly report a tie.
                return floatDifference<0 ? -1 : 1;
            }
            int difference = contigBlastResult.totalDifferences() - contigBlastResult1.totalDifferences();
            if(difference != 0) {
                return difference;
            }
            return contigBlastResult.sequenceNumberOfBestHit - contigBlastResult1.sequenceNumberOfBestHit;
        }
    };

    /**
     * Layout: a flag byte, the hit index as an int, the compact score, the compact
     * relativePosition, four optional counter bytes, then two optional gap lists (this side, then
     * the other). The return value is the number of bytes written, starting at 5 for the flag byte
     * and the int.
     */
    public int writeTo(DataOutput dataOutput) throws IOException {
        int combine = isReverseHit ? 1 : 0;
        // The score is truncated to an int and negatives become 0, so a score of 0.9 is stored as
        // 0.
        int score = (int) scoreOfBestHit;
        assert score >= 0;
        if(score < 0) {
            score = 0;
        }
        // Bit 0 holds the strand; CompactIntegers places the size flags for the score at shift 1
        // and for relativePosition at shift 3.
        combine |= CompactIntegers.unsignedSizeFlags(score, 1);
        combine |= CompactIntegers.signedSizeFlags(relativePosition, 3);
        // True when either side has gaps; it sets bit 32 and makes the two gap lists get written.
        boolean knownMismatches = bestHitGapsInThisSequence.getGapCount()> 0 || bestHitGapsInOtherSequence.getGapCount()> 0;
        if(knownMismatches) {
            combine |= 32;
        }
        if(gapped) {
            combine |= 64;
        }
        // Bit 128 marks the four counter bytes; they are written only if at least one counter is
        // positive.
        if (mismatches > 0 || overlapMismatches > 0 || outOfRangeCount > 0 || highQualityMismatches > 0) {
            combine |= 128;
        }
        dataOutput.writeByte(combine);
        dataOutput.writeInt(sequenceNumberOfBestHit);
        int len = 5 + CompactIntegers.writeUnsigned(dataOutput, score) + CompactIntegers.writeSigned(dataOutput, relativePosition);

        if (mismatches > 0 || overlapMismatches > 0 || outOfRangeCount > 0  || highQualityMismatches > 0) {
            // Each counter is capped at 127 so it fits in one signed byte.
            dataOutput.writeByte(mismatches < 128 ? mismatches : 127);
            dataOutput.writeByte(overlapMismatches < 128 ? overlapMismatches : 127);
            dataOutput.writeByte(outOfRangeCount < 128 ? outOfRangeCount : 127);
            dataOutput.writeByte(highQualityMismatches < 128 ? highQualityMismatches : 127);
            len += 4;
        }
        if(knownMismatches) {
            len += bestHitGapsInThisSequence.writeTo(dataOutput);
            len += bestHitGapsInOtherSequence.writeTo(dataOutput);
        }

        return len;
    }

    /**
     * Reads the same layout writeTo writes, in the same order. Absent counters stay 0, absent gap
     * lists become the empty instance, and hasHit stays false.
     */
    public static ContigBlastResult readFrom(DataInput dataInput) throws IOException {
        ContigBlastResult result = new ContigBlastResult();
        byte b = dataInput.readByte();
        result.isReverseHit = (b & 1) != 0;
        result.sequenceNumberOfBestHit = dataInput.readInt();
        result.scoreOfBestHit = CompactIntegers.readUnsigned(dataInput, b, 1);
        result.relativePosition = CompactIntegers.readSigned(dataInput, b, 3);
        if ((b & 128) != 0) {
            // readByte returns a signed value, which matches writeTo's cap of 127.
            result.mismatches = dataInput.readByte();
            result.overlapMismatches = dataInput.readByte();
            result.outOfRangeCount = dataInput.readByte();
            result.highQualityMismatches = dataInput.readByte();
        }
        result.gapped = (b & 64) != 0;
        boolean knownGaps = (b & 32) != 0;
        result.bestHitGapsInThisSequence = knownGaps ? Gaps.readFrom(dataInput) : Gaps.ZERO_GAPS;
        result.bestHitGapsInOtherSequence = knownGaps ? Gaps.readFrom(dataInput) : Gaps.ZERO_GAPS;

        return result;
    }

    /**
     * Same layout as the DataInput reader, consumed from the buffer's current position.
     */
    public static ContigBlastResult readFrom(ByteBuffer buff) throws IOException {
        ContigBlastResult result = new ContigBlastResult();
        byte b = buff.get();
        result.isReverseHit = (b & 1) != 0;
        result.sequenceNumberOfBestHit = buff.getInt();
        result.scoreOfBestHit = CompactIntegers.readUnsigned(buff, b, 1);
        result.relativePosition = CompactIntegers.readSigned(buff, b, 3);
        if((b & 128) != 0) {
            result.mismatches = buff.get();
            result.overlapMismatches = buff.get();
            result.outOfRangeCount = buff.get();
            result.highQualityMismatches = buff.get();
        }
        result.gapped = (b & 64) != 0;
        boolean knownGaps = (b & 32) != 0;
        result.bestHitGapsInThisSequence = knownGaps ? Gaps.readFrom(buff) : Gaps.ZERO_GAPS;
        result.bestHitGapsInOtherSequence = knownGaps ? Gaps.readFrom(buff) : Gaps.ZERO_GAPS;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers strand, score, hit index, relativePosition and both gap lists; the
        // counters, gapped and hasHit are ignored.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContigBlastResult that = (ContigBlastResult) o;

        if (isReverseHit != that.isReverseHit) return false;
        if (Float.compare(that.scoreOfBestHit, scoreOfBestHit) != 0) return false;
        if (sequenceNumberOfBestHit != that.sequenceNumberOfBestHit) return false;
        if (relativePosition != that.relativePosition) return false;
        if (bestHitGapsInOtherSequence != null ? !bestHitGapsInOtherSequence.equals(that.bestHitGapsInOtherSequence) : that.bestHitGapsInOtherSequence != null)
            return false;
        if (bestHitGapsInThisSequence != null ? !bestHitGapsInThisSequence.equals(that.bestHitGapsInThisSequence) : that.bestHitGapsInThisSequence != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (isReverseHit ? 1 : 0);
        result = 31 * result + (bestHitGapsInThisSequence != null ? bestHitGapsInThisSequence.hashCode() : 0);
        result = 31 * result + (bestHitGapsInOtherSequence != null ? bestHitGapsInOtherSequence.hashCode() : 0);
        result = 31 * result + sequenceNumberOfBestHit;
        result = 31 * result + (scoreOfBestHit != +0.0f ? Float.floatToIntBits(scoreOfBestHit) : 0);
        result = 31 * result + relativePosition;
        return result;
    }

    @Override
    public String toString() {
        return "ContigBlastResult{" +
                "isReverseHit=" + isReverseHit +
                ", bestHitGapsInThisSequence=" + bestHitGapsInThisSequence +
                ", bestHitGapsInOtherSequence=" + bestHitGapsInOtherSequence +
                ", sequenceNumberOfBestHit=" + sequenceNumberOfBestHit +
                ", scoreOfBestHit=" + scoreOfBestHit +
                ", sequencePositionOfOtherSequenceRelativeToThisSequence=" + relativePosition +
                '}';
    }

    /**
     * Recounts overlap mismatches at the positions listed in thisRead, and in otherRead when the
     * flag is set. Each mismatch turns the score into (score-50)/3, and any out-of-range position
     * divides it by 1.4 unless debug flags are on. The score is then floored at 1, or at 2 when
     * there are no mismatches. Worked example: 200 with two mismatches gives 50, then 0, then 1.
     */
    public void rescore(float score, AssemblyContext context, AssemblyRead thisRead, AssemblyRead otherRead, boolean includeOutOfRangeIntoTheScoreCalculation) {
        int overlapMismatches = 0;
        int outOfRangeCount = 0;
        if (thisRead.positions != null && thisRead.positions.length > 0) {
            byte[] readBytes = context.blast.getSequenceBytes(thisRead.sequenceIndex);
            byte[] consensusBytes = context.blast.getSequenceBytes(otherRead.sequenceIndex);
            for (int position : thisRead.positions) {
                // The byte is read at the listed index; on a reverse hit it is complemented and
                // the position is mirrored into the reversed orientation.
                byte nt = readBytes[position];
                if (isReverseHit) {
                    nt = AssemblyUtils.COMPLEMENT[nt];
                    position = readBytes.length - 1 - position;
                }
                // The position counts only if it lies between relativePosition and thisRead's last
                // base shifted by the overlap offset; anything else counts as out of range.
                if (position >= getRelativePosition() && position <= thisRead.getOffset() - 1 + overlapOffset(thisRead, otherRead)) {
                    int consensusCoordinate = bestHitGapsInThisSequence.toGappedPosition(position) - getRelativePosition();
                    // A gap in the other sequence opposite a listed position counts as a mismatch.
                    if (bestHitGapsInOtherSequence.isGap(consensusCoordinate)) {
                        overlapMismatches++;
                    } else if (nt != consensusBytes[bestHitGapsInOtherSequence.toUngappedPosition(consensusCoordinate)]) {
                        assert !assertMismatches || mismatches > 0;
                        overlapMismatches++;
                    }
                } else {
                    outOfRangeCount++;
                }
            }
        }

        if (includeOutOfRangeIntoTheScoreCalculation && otherRead.positions != null && otherRead.positions.length > 0) {
            byte[] readBytes = context.blast.getSequenceBytes(thisRead.sequenceIndex);
            byte[] consensusBytes = context.blast.getSequenceBytes(otherRead.sequenceIndex);
            for (int position : otherRead.positions) {
                // Here the listed byte comes from the other sequence, and on a reverse hit that
                // byte is the one complemented.
                byte nt = consensusBytes[position];
                if (isReverseHit) {
                    nt = AssemblyUtils.COMPLEMENT[nt];
                }
                if (position >= -getRelativePosition() && position <= otherRead.getOffset() - 1 - overlapOffset(thisRead, otherRead)) {
                    int consensusCoordinate = bestHitGapsInOtherSequence.toGappedPosition(position) + getRelativePosition();
                    if (bestHitGapsInThisSequence.isGap(consensusCoordinate)) {
                        overlapMismatches++;
                    } else {
                        int readBasePosition = bestHitGapsInThisSequence.toUngappedPosition(consensusCoordinate);
                        if (isReverseHit) {
                            // Mirrored because the read bytes are stored forward while the
                            // coordinates are in the reversed orientation.
                            readBasePosition = readBytes.length - 1 - readBasePosition;
                        }
                        if (nt != readBytes[readBasePosition]) {
                            assert !assertMismatches || mismatches > 0;
                            overlapMismatches++;
                        }
                    }
                } else {
                    outOfRangeCount++;
                }
            }
        }
        this.overlapMismatches = overlapMismatches;
        this.outOfRangeCount = outOfRangeCount;
        // Compounds once per mismatch. Worked example: a score of 500 goes 150, then 33.3 after
        // two mismatches.
        for (int i = 0; i< overlapMismatches; i++) {
            // each mismatch reduces the score
            score =  (score-50)/3;
        }
        if (outOfRangeCount > 0 && !DebugFlags.enabled) {
            score /= 1.4f;
        }
        if (score < 1) {
            score = 1;
        }
        if(overlapMismatches == 0 && score <2) {
            score = 2;
        }
        scoreOfBestHit = score;
    }

    /**
     * Runs the same checks as rescore but returns true at the first gap or base mismatch.
     * Out-of-range positions are ignored rather than counted, so keep the range tests in step with
     * rescore.
     */
    public boolean hasMismatchInOverlap(AssemblyContext context, AssemblyRead thisRead, AssemblyRead otherRead, boolean includeOutOfRangeIntoTheScoreCalculation) {
        if (thisRead.positions != null && thisRead.positions.length > 0) {
            byte[] readBytes = context.blast.getSequenceBytes(thisRead.sequenceIndex);
            byte[] consensusBytes = context.blast.getSequenceBytes(otherRead.sequenceIndex);
            for (int position : thisRead.positions) {
                byte nt = readBytes[position];
                if (isReverseHit) {
                    nt = AssemblyUtils.COMPLEMENT[nt];
                    position = readBytes.length - 1 - position;
                }
                if (position >= getRelativePosition() && position <= thisRead.getOffset() - 1 + overlapOffset(thisRead, otherRead)) {
                    int consensusCoordinate = bestHitGapsInThisSequence.toGappedPosition(position) - getRelativePosition();
                    if (bestHitGapsInOtherSequence.isGap(consensusCoordinate)) {
                        return true;
                    } else if (nt != consensusBytes[bestHitGapsInOtherSequence.toUngappedPosition(consensusCoordinate)]) {
                        assert !assertMismatches || mismatches > 0;
                        return true;
                    }
                }
            }
        }

        if (includeOutOfRangeIntoTheScoreCalculation && otherRead.positions != null && otherRead.positions.length > 0) {
            byte[] readBytes = context.blast.getSequenceBytes(thisRead.sequenceIndex);
            byte[] consensusBytes = context.blast.getSequenceBytes(otherRead.sequenceIndex);
            for (int position : otherRead.positions) {
                byte nt = consensusBytes[position];
                if (isReverseHit) {
                    nt = AssemblyUtils.COMPLEMENT[nt];
                }
                if (position >= -getRelativePosition() && position <= otherRead.getOffset() - 1 - overlapOffset(thisRead, otherRead)) {
                    int consensusCoordinate = bestHitGapsInOtherSequence.toGappedPosition(position) + getRelativePosition();
                    if (bestHitGapsInThisSequence.isGap(consensusCoordinate)) {
                        return true;
                    } else {
                        int readBasePosition = bestHitGapsInThisSequence.toUngappedPosition(consensusCoordinate);
                        if (isReverseHit) {
                            readBasePosition = readBytes.length - 1 - readBasePosition;
                        }
                        if (nt != readBytes[readBasePosition]) {
                            assert !assertMismatches || mismatches > 0;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }



    /** The number of bases that do not match over the complete region covered by the hit, assuming that any gap counts as a mismatch */
    public int totalDifferences() {
        return mismatches+bestHitGapsInOtherSequence.getTotalGapLength()+bestHitGapsInThisSequence.getTotalGapLength();
    }

    public boolean hasSharedDifference(AssemblyContext context, AssemblyRead thisRead, AssemblyRead otherRead) {
        // Returns false at once when there are no mismatches and no gaps on either side.
        if(totalDifferences()==0 && bestHitGapsInOtherSequence.getTotalGapLength()==0 && bestHitGapsInThisSequence.getTotalGapLength()==0 ) {
            return false;
        }
        // Without coverage flags on both reads no difference can be confirmed, so the answer is
        // false.
        if(thisRead.coverage == null || otherRead.coverage == null) {
            return false;
        }
        int length = consensusPosition(thisRead.getOffset(), otherRead.getOffset());
        byte[] thisBytes = context.blast.getSequenceBytes(thisRead.sequenceIndex);
        byte[] otherBytes = context.blast.getSequenceBytes(otherRead.sequenceIndex);
        // Returns true when some non-matching overlap column falls at a position that is covered
        // in both reads.
        for (int i = 0; i<length; i++) {
            boolean matchesAt = matchesAt(i, thisBytes, otherBytes);
            if(!matchesAt) {
                // Overlap column i is shifted into each sequence's gapped coordinates the same way
                // as in matchesAt, then converted to ungapped indices for the coverage lookup.
                int thisIndex = i+(getRelativePosition() > 0 ? getRelativePosition() : 0);
                int otherIndex = i+(getRelativePosition() < 0 ? -getRelativePosition() : 0);
                thisIndex  = bestHitGapsInThisSequence.toUngappedPosition(thisIndex);
                if(isReverseHit) {
                    // have to get the opposite base to look up coverage
                    thisIndex = thisRead.getOffset()-1-thisIndex;
                }
                otherIndex  = bestHitGapsInOtherSequence.toUngappedPosition(otherIndex);
                if(thisRead.coverage.get(thisIndex) && otherRead.coverage.get(otherIndex)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes an overlap column. The later-starting side is shifted by the overhang before gaps are
     * checked; a gap on either side counts as a mismatch. Worked example: relativePosition 3 maps
     * column 0 to this column 3 and other column 0.
     */
    public boolean matchesAt(int consensusIndex, byte[] thisBytes, byte[] consensusBytes) {
        char thisBase;
        int i = consensusIndex+(getRelativePosition() > 0 ? getRelativePosition() : 0);
        if(bestHitGapsInThisSequence.isGap(i)) {
            return false;
        }
        int j = consensusIndex+(getRelativePosition() < 0 ? -getRelativePosition() : 0);
        if(bestHitGapsInOtherSequence.isGap(j)) {
            return false;
        }
        int baseIndex  = bestHitGapsInThisSequence.toUngappedPosition(i);
        if(isReverseHit) {
            // On a reverse hit this base is read from the mirrored index and complemented; the
            // other sequence is always read forward.
            int baseIndex1 = thisBytes.length-1-baseIndex;
            thisBase = (char) AssemblyUtils.COMPLEMENT[thisBytes[baseIndex1]];
        } else {
            thisBase = (char) thisBytes[baseIndex];
        }

        char otherBase = (char) consensusBytes[bestHitGapsInOtherSequence.toUngappedPosition(j)];
        boolean matchesAt = otherBase==thisBase;
        return matchesAt;
    }

    /**
     * Outwards sends each gap left or right depending on which half of the sequence it lies in.
     */
    public enum MoveGapsDirection
    {
        Left,
        Right,
        Outwards
    }

    /**
     * Move gaps either Left Right or Outwards.
     * @param thisSequence the sequence that corresponds to bestHitGapsInThisSequence.  the document can be reverse complement
     * @param otherSequence the sequence that corresponds to bestHitGapsInOtherSequence
     * @param direction which direction to move
     */
    public void moveGaps(byte[] thisSequence, byte[] otherSequence, MoveGapsDirection direction) {
        // Handles this side's gaps first, then the other side's. Each gap either slides one step
        // in the chosen direction, is removed, or is left alone; after a change the same index is
        // revisited.
        if(bestHitGapsInOtherSequence.getGapCount()==0 && bestHitGapsInThisSequence.getGapCount()==0) {
            return;
        }
        for (int i = 0; i< bestHitGapsInThisSequence.getGapCount(); i++) {
            int gapPos0 = bestHitGapsInThisSequence.getGapPosition(i);

            // work out which way we are going; a gap in the exact middle of an even length sequence stays put
            MoveGapsDirection newDirection = direction;
            if(newDirection == MoveGapsDirection.Outwards) {
                // Worked example: for length 10 a gap at 5 stays, 6 and above go right, 4 and
                // below go left; for length 9 a gap at 5 goes right and 4 goes left.
                if(thisSequence.length%2==0 && gapPos0 == thisSequence.length /2) {
                    continue;
                }
                newDirection = gapPos0 >= (thisSequence.length + 1) / 2 ? MoveGapsDirection.Right : MoveGapsDirection.Left;
            }

            boolean movingLeft = newDirection == MoveGapsDirection.Left;
            // Moving left tests the base just left of the gap; moving right tests the base at the
            // gap position.
            int gapScoreIndex = gapPos0 + (movingLeft ? -1 : 0);
            // The gapped coordinate of the column the gap would move into: one before its first
            // column when moving left, one after the preceding base when moving right.
            int gappedCoordinate = movingLeft ? bestHitGapsInThisSequence.toGappedPosition(gapPos0) - 1 : bestHitGapsInThisSequence.toGappedPosition(gapPos0 - 1) + 1;
            int otherSequenceCoordinate = gappedCoordinate - relativePosition;
            int nucleotideWeAreCheckingBasedOnSequenceNotMovedIndex = bestHitGapsInOtherSequence.toUngappedPosition(otherSequenceCoordinate);
            byte nucleotide1 = baseAt(thisSequence, gapScoreIndex, isReverseHit, true);
            byte nucleotide3 = baseAt(otherSequence, nucleotideWeAreCheckingBasedOnSequenceNotMovedIndex, false, true);
            int gapLength = bestHitGapsInThisSequence.getGapLength(i);
            int change = movingLeft ? -1 : 1;
            int k = nucleotideWeAreCheckingBasedOnSequenceNotMovedIndex + gapLength * change;
            // The other sequence's base one gap length further in the moving direction; 0 means it
            // lies outside the sequence.
            byte nucleotideWeAreCheckingBasedOnSequenceNotMovedIndex2 = baseAt(otherSequence, k, false, false);

            // Requires both bases to exist and the gap not to sit next to the end it would move
            // toward; otherwise the gap is removed below.
            if(nucleotideWeAreCheckingBasedOnSequenceNotMovedIndex2 != 0 && nucleotide1 != 0
                    && (!movingLeft || gapPos0 != 1) && (movingLeft || gapPos0 != thisSequence.length - 1)) {
                // Split starts true, and the gap moves at once, unless the neighbouring base
                // mismatches the base opposite it but equals the base one gap length along. In
                // that case the loop keeps stepping along both sequences and sets split only when
                // the two bases at a step differ. A missing base, or a this-side base unlike the
                // tracked one, ends the loop with no move.
                boolean split = !(nucleotide1 != nucleotide3 && nucleotide1 == nucleotideWeAreCheckingBasedOnSequenceNotMovedIndex2);
                // keep sliding while the bases on both sides keep matching
                while (!split) {
                    gapScoreIndex += change;
                    byte nucleotide4 = baseAt(thisSequence, gapScoreIndex, isReverseHit, false);
                    if(nucleotide4 == 0 || nucleotideWeAreCheckingBasedOnSequenceNotMovedIndex2 != nucleotide4) {
                        break;
                    }
                    k += change;
                    nucleotideWeAreCheckingBasedOnSequenceNotMovedIndex2 = baseAt(otherSequence, k, false, false);
                    if(nucleotideWeAreCheckingBasedOnSequenceNotMovedIndex2 == 0) {
                        break;
                    }
                    if(nucleotideWeAreCheckingBasedOnSequenceNotMovedIndex2 != nucleotide4) {
                        split = true;
                    }
                }
                if (split) {
                    if (movingLeft) {
                        // A left-moving gap at position 1 or less is removed instead of moved, and
                        // relativePosition drops by its length to keep the sides in register.
                        if (gapPos0 <= 1) {
                            bestHitGapsInThisSequence = bestHitGapsInThisSequence.removeGaps(gapPos0, gapLength);
                            relativePosition -= gapLength;
                        } else {
                            bestHitGapsInThisSequence = bestHitGapsInThisSequence.moveGapsLeft(gappedCoordinate, gapLength);
                        }
                    } else if(gapPos0 >= thisSequence.length -1) {
                        bestHitGapsInThisSequence = bestHitGapsInThisSequence.removeGaps(gapPos0, gapLength);
                    } else {
                        bestHitGapsInThisSequence = bestHitGapsInThisSequence.moveGapsRight(gappedCoordinate, gapLength);
                    }
                    i--;
                }
                continue;
            }
            // Gaps that fail the precondition are dropped; a left-moving one also reduces
            // relativePosition by its length.
            bestHitGapsInThisSequence = bestHitGapsInThisSequence.removeGaps(gapPos0, gapLength);
            if(movingLeft) {
                relativePosition -= gapLength;
            }
            i--;
        }

        for (int i = 0; i< bestHitGapsInOtherSequence.getGapCount(); i++) {
            int baseIndex = bestHitGapsInOtherSequence.getGapPosition(i);
            int length = bestHitGapsInOtherSequence.getGapLength(i);
            int gapScoreIndex = bestHitGapsInOtherSequence.toGappedPosition(baseIndex) -1;

            // The other side's gap column is mapped into this sequence through relativePosition,
            // so the direction is decided against this sequence's middle.
            int gapScoreIndex2 = gapScoreIndex + relativePosition;
            int consensusIndex = bestHitGapsInThisSequence.toUngappedPosition(gapScoreIndex2);

            // work out which way we are going; a gap centred on the middle of the sequence stays put
            MoveGapsDirection newDirection = direction;
            if(newDirection == MoveGapsDirection.Outwards) {
                // Approximate centre of the gap. Worked example: a gap of length 3 ending at index
                // 6 gives 6-1 = 5.
                int outwardsCoordinate = consensusIndex - (length - 1) / 2;
                boolean bothOdd = length%2==1 && thisSequence.length%2==1;
                // A gap stays put when its centre sits on the middle index and its length has the
                // same parity as the sequence length.
                if(bothOdd && outwardsCoordinate==thisSequence.length/2) {
                    continue;
                }
                boolean bothEven = length%2==0 && thisSequence.length%2==0;
                if(bothEven && outwardsCoordinate==thisSequence.length/2) {
                    continue;
                }
                newDirection = outwardsCoordinate >= (thisSequence.length+1)/2 ? MoveGapsDirection.Right : MoveGapsDirection.Left;
            }
            boolean movingLeft = newDirection == MoveGapsDirection.Left;

            int hitCoordinate = baseIndex + (movingLeft ? -1 : 0);
            // When moving right the anchors move back to the gap's first column.
            if(!movingLeft) {
                consensusIndex -= length - 1;
                gapScoreIndex -= length - 1;
            }
            byte nucleotide1 = baseAt(thisSequence, consensusIndex, isReverseHit, true);

            int change = movingLeft ? -1 : 1;
            int k = consensusIndex+change*length;
            byte nucleotide2 = baseAt(thisSequence, k, isReverseHit, false);

            byte nucleotide30 = baseAt(otherSequence, hitCoordinate, false, false);
            if(nucleotide2 != 0 && nucleotide30 != 0
                    && (!movingLeft || baseIndex != 1) && (movingLeft || baseIndex != otherSequence.length - 1)) {
                // Same sliding rule as for this side, with the roles of the two sequences swapped.
                boolean split = !(nucleotide1 != nucleotide30 && nucleotide2 == nucleotide30);
                // keep sliding while the bases on both sides keep matching
                while (!split) {
                    hitCoordinate += change;
                    byte nucleotide4 = baseAt(otherSequence, hitCoordinate, false, false);
                    if(nucleotide4 == 0 || nucleotide2 != nucleotide4) {
                        break;
                    }
                    k += change;
                    nucleotide2 = baseAt(thisSequence, k, isReverseHit, false);
                    if(nucleotide2 == 0) {
                        break;
                    }
                    if(nucleotide2 != nucleotide4) {
                        split = true;
                    }
                }
                if (split) {
                    if(movingLeft) {
                        // Removing a left-edge gap from the other side raises relativePosition,
                        // the opposite sign to this side's rule.
                        if(baseIndex<=1) {
                            bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.removeGaps(baseIndex, length);
                            relativePosition += length;
                        } else {
                            bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.moveGapsLeft(gapScoreIndex, length);
                        }
                    } else if(baseIndex >= otherSequence.length -1) {
                        bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.removeGaps(baseIndex, length);
                    } else {
                        bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.moveGapsRight(gapScoreIndex, length);
                    }
                    i--;
                }
                continue;
            }
            // Failed-precondition gaps are dropped here too; a left-moving one raises
            // relativePosition by its length.
            bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.removeGaps(baseIndex, length);
            if(movingLeft) {
                relativePosition += length;
            }
            i--;
        }
    }

    /**
     * Builds two gapped text rows from the current fields, pads the later-starting row with
     * leading gaps, logs the result and returns it.
     */
    public String describeAlignment(byte[] reverseComplementIfRequired, byte[] other) {
        CharSequence on = new ByteBackedCharSequence(reverseComplementIfRequired);
        ByteBackedCharSequence otherNucleotideSequence = new ByteBackedCharSequence(other);

        if (isReverseHit) {
            // On a reverse hit this sequence is reverse-complemented before its gaps are applied,
            // matching the orientation used elsewhere.
            on = SequenceUtilities.reverseComplement(on);
        }
        CharSequence querySequences = bestHitGapsInThisSequence.applyTo(on);
        CharSequence matchSequences = bestHitGapsInOtherSequence.applyTo(otherNucleotideSequence);

        // A positive relativePosition pads the hit row; otherwise this row is padded by its
        // magnitude.
        if (relativePosition > 0) {
            matchSequences = SequenceCharSequence.withTerminalGaps(relativePosition, matchSequences, 0);
        } else {
            querySequences = SequenceCharSequence.withTerminalGaps(-relativePosition, querySequences, 0);
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Score=").append(scoreOfBestHit).append(" mismatches=").append(mismatches).append(" isReverseHit=").append(isReverseHit);
        stringBuilder.append(" bestHitGapsInThisSequence=").append(bestHitGapsInThisSequence);
        stringBuilder.append(" bestHitGapsInOtherSequence=").append(bestHitGapsInOtherSequence);
        stringBuilder.append(" sequencePositionOfOtherSequenceRelativeToThisSequence=").append(relativePosition);
        stringBuilder.append("\n");

        stringBuilder.append("This=").append(querySequences).append("\n");
        stringBuilder.append("Hit =").append(matchSequences);
        DebugLog.log(stringBuilder.toString());
        return stringBuilder.toString();
    }
}
