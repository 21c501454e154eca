/*
 * Holds one pairwise hit between two contigs: its strand, the other contig's start relative to
 * this one, a gap set for each contig, a score and mismatch counts. It also refines, rescores,
 * checks and serializes that hit. Hits are built from GeneiousBlast.c entries and may be scored
 * through computeScore, which runs refineGaps, then countQualityMismatches, then
 * alignmentConfidence, and then divides the score down. The relative position and both gap fields
 * are shared state that stripGapsNearEnds, refineGaps, clipGaps and moveGaps rewrite together, and
 * dropping a leading gap usually shifts the position to compensate. write must stay in step with
 * read and readFromBuffer over the flag-byte layout.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Information about the top hit of a BLAST of one contig against another.
 */
class ContigBlastResult {
    /**
     * Set to true only by the (score, position, reverse) constructor and carried over by the copy
     * constructor; the other constructors and both readers leave it false.
     */
    boolean valid;
    /**
     * When true, this contig's bases are read mirrored and complemented (baseAt, matchesAt,
     * describeAlignment), while the other contig is always read in its own orientation.
     */
    boolean isReverseHit;
    /**
     * Gap set applied to this contig; every edit in the class assigns the returned value back to
     * the field, and refineGaps compares references to detect that nothing changed.
     */
    com.nordedex.geneious.common.a.a bestHitGapsInThisSequence;
    /**
     * Gap set applied to the hit contig, edited in the same reassigning style as the field above.
     */
    com.nordedex.geneious.common.a.a bestHitGapsInOtherSequence;
    /**
     * Index of the hit contig, -1 until a constructor or reader sets it; used as the last
     * tie-breaker in scoreComparator.
     */
    int sequenceNumberOfBestHit = -1;
    /**
     * Higher scores sort first; computeScore and applyMismatchScore overwrite it, and write stores
     * only its integer part.
     */
    float scoreOfBestHit;
    /**
     * Counts toward penaltyCount; serialized in one byte, capped at 127.
     */
    int mismatches;
    /**
     * Filled by applyMismatchScore; each unit adds 10 to weightedScore.
     */
    private int mismatchesInOverlap;
    /**
     * Filled by applyMismatchScore with the number of known positions that fall outside the
     * overlap.
     */
    private int outOfOverlapCount;
    /**
     * As describeAlignment shows, a positive value pads the other contig on the left by that many
     * columns, so it starts later; a negative value pads this contig instead.
     */
    int sequencePositionOfOtherSequenceRelativeToThisSequence;
    /**
     * Set when computeScore divides by alignment confidence; it doubles the penalty weight in
     * weightedScore and is kept in bit 6 of the flag byte.
     */
    boolean scoreAdjusted;
    /**
     * Counted by countQualityMismatches as differing columns where both quality values are at
     * least 30; any nonzero count makes computeScore set the score to 0.9.
     */
    int lowQualityMismatches;
    /**
     * When true, a mismatch found at a known position asserts that the stored mismatches count is
     * nonzero; this has an effect only with JVM assertions enabled.
     */
    static boolean strictScoring = false;
    /**
     * trimOverlapGaps discards gaps lying within this many positions of either end of a contig.
     */
    static int edgeMargin = 1;

    /**
     * Adds the h() value of each gap set to the instance-independent fixedSize.
     */
    public long serializedSize() {
        return fixedSize() + bestHitGapsInThisSequence.h() + bestHitGapsInOtherSequence.h();
    }

    public static long fixedSize() {
        return 40L + GeneiousBlast.d * 2L;
    }

    /**
     * Uses penaltyCount times two once the score has been adjusted, plus ten per overlap mismatch.
     * For example, with penalty 3 and one overlap mismatch the result is 3*2+10=16 when adjusted,
     * and 3+10=13 when not.
     */
    public float weightedScore() {
        return ((scoreAdjusted ? (penaltyCount() * 2) : penaltyCount())) + (mismatchesInOverlap * 10);
    }

    public int getRelativePosition() {
        return sequencePositionOfOtherSequenceRelativeToThisSequence;
    }

    /**
     * Same formula as the int overload, applied to both ungapped lengths. For example, relative
     * position 5, both lengths 100 and both c() terms zero give 5+100-100=5; applyMismatchScore
     * uses this to set the far bound of the overlap.
     */
    public int computeOffset(final PlacedSequence seq, PlacedSequence otherSeq) {
        return (sequencePositionOfOtherSequenceRelativeToThisSequence + otherSeq.getUngappedLength() + bestHitGapsInOtherSequence.c() - seq.getUngappedLength() - bestHitGapsInThisSequence.c());
    }

    /**
     * @param position      the position of the base from sequence1
     * @param otherPosition a position in extended coordinates with 0 as the start of contig2
     * @return the offset between pos and otherPosition when the sequences are aligned on the gap along a consensus graph
     */
    public int computeOffset(int position, int otherPosition) {
        // offsetFromPositions repeats this arithmetic with lengths in place of positions, and
        // alignedEnd uses its sign to decide which side overruns.
        return (sequencePositionOfOtherSequenceRelativeToThisSequence + otherPosition + bestHitGapsInOtherSequence.c() - position - bestHitGapsInThisSequence.c());
    }

    /**
     * Computes the end of the overlap of the two sequences; calculating it from either sequence must give the same value.
     *
     * @param position      Ungapped position within sequence 1
     * @param otherPosition Ungapped position within sequence 2
     * @return end of the overlap relative to sequence 1
     */
    public int alignedEnd(int position, int otherPosition) {
        // Starts at this contig's extended end, then subtracts the leading stretch before the
        // other contig starts and any stretch that runs past the other contig's end.
        int end = position + bestHitGapsInThisSequence.c();
        int relativePosition = getRelativePosition();
        int offset = computeOffset(position, otherPosition);
        if (relativePosition > 0) {
            end -= relativePosition;
        }
        if (offset < 0) {
            end -= -offset;
        }

        // The same length is recomputed from the other contig's side. For example, positions 100
        // and 100, relative position 5 and c() terms zero give an offset of 5, and both sides
        // yield 95.
        int end2 = otherPosition + bestHitGapsInOtherSequence.c();
        if (relativePosition < 0) {
            end2 -= -relativePosition;
        }
        if (offset > 0) {
            end2 -= offset;
        }

        // The two sides must agree; callers such as countQualityMismatches and
        // hasConflictingVariant loop over columns 0 to this value.
        assert end == end2;
        return end;
    }

    /**
     * Copies every field except valid's default path; the gap-set references are shared rather
     * than duplicated, so only field reassignment separates the copy from the source.
     */
    public ContigBlastResult(ContigBlastResult r) {
        valid = r.valid;
        isReverseHit = r.isReverseHit;
        bestHitGapsInThisSequence = r.bestHitGapsInThisSequence;
        bestHitGapsInOtherSequence = r.bestHitGapsInOtherSequence;
        sequenceNumberOfBestHit = r.sequenceNumberOfBestHit;
        scoreOfBestHit = r.scoreOfBestHit;
        sequencePositionOfOtherSequenceRelativeToThisSequence = r.sequencePositionOfOtherSequenceRelativeToThisSequence;
        mismatches = r.mismatches;
        mismatchesInOverlap = r.mismatchesInOverlap;
        outOfOverlapCount = r.outOfOverlapCount;
        scoreAdjusted = r.scoreAdjusted;
        lowQualityMismatches = r.lowQualityMismatches;
    }

    /**
     * Both gap fields start as the shared a.c value, and all mismatch counts start at zero.
     */
    public ContigBlastResult(float score,
                             int relativePosition, boolean reverse) {
        valid = true;
        isReverseHit = reverse;
        sequencePositionOfOtherSequenceRelativeToThisSequence = relativePosition;
        scoreOfBestHit = score;
        bestHitGapsInOtherSequence = com.nordedex.geneious.common.a.a.c;
        bestHitGapsInThisSequence = com.nordedex.geneious.common.a.a.c;
    }

    /**
     * Wraps each entry without scoring (no AssemblyContext), then sorts so the highest score is
     * first, which the assert checks for the first two entries.
     */
    public static List<ContigBlastResult> fromBlastResults(List<GeneiousBlast.c> results) {
        List contigBlastResults = new ArrayList(results.size());
        for (GeneiousBlast.c result : results) {
            contigBlastResults.add(new ContigBlastResult(result));
        }
        GeneralUtilities.sort(contigBlastResults, scoreComparator);
        if (contigBlastResults.size() > 1) {
            assert ((ContigBlastResult) contigBlastResults.get(0)).scoreOfBestHit >= ((ContigBlastResult) contigBlastResults.get(1)).scoreOfBestHit;
        }
        return contigBlastResults;
    }

    /**
     * Sorts by descending score, then by ascending penaltyCount, then by ascending hit index. For
     * example, scores 10 and 8 put 10 first; with equal scores, penalties 2 and 3 put 2 first.
     */
    private static Comparator<? super ContigBlastResult> scoreComparator = new Comparator<ContigBlastResult>() {
        @Override
        public int compare(ContigBlastResult o1, ContigBlastResult o2) {
            float compare = o2.scoreOfBestHit - o1.scoreOfBestHit;
            if (compare != 0) return compare < 0 ? -1 : 1;
            int penaltyCount = o1.penaltyCount() - o2.penaltyCount();
            if (penaltyCount != 0) return penaltyCount;
            return o1.sequenceNumberOfBestHit - o2.sequenceNumberOfBestHit;
        }
    };

    /**
     * With a null context the raw score from the entry is kept; otherwise computeScore refines
     * gaps and rewrites the score for contig seqIndex.
     */
    public ContigBlastResult(GeneiousBlast.c result, AssemblyContext contigs, final int seqIndex) {
        this(result);
        if (contigs != null) {
            computeScore(contigs, seqIndex);
        }
    }

    /**
     * Fills the hit index, score, mismatches, strand and both gap sets from the entry; the
     * relative position is the difference of its f and g fields.
     */
    public ContigBlastResult(GeneiousBlast.c result) {
        sequenceNumberOfBestHit = result.a;
        scoreOfBestHit = result.c;
        mismatches = result.o;
        sequencePositionOfOtherSequenceRelativeToThisSequence = (result.f - result.g);
        isReverseHit = result.j;
        bestHitGapsInThisSequence = com.nordedex.geneious.common.a.a.b(result.k, result.m);
        bestHitGapsInOtherSequence = com.nordedex.geneious.common.a.a.b(result.l, result.n);
        // account for the offset between the two sequences in the gaps of whichever one starts later
        if (sequencePositionOfOtherSequenceRelativeToThisSequence > 0) {
            bestHitGapsInThisSequence = bestHitGapsInThisSequence.e(sequencePositionOfOtherSequenceRelativeToThisSequence);
        }
        if (sequencePositionOfOtherSequenceRelativeToThisSequence < 0) {
            bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.e(-sequencePositionOfOtherSequenceRelativeToThisSequence);
        }
    }

    /**
     * Leaves the score at 0, all mismatch counts at 0 and valid false; the caller supplies the
     * placement and gaps directly.
     */
    public ContigBlastResult(int sequenceNumberOfBestHit, int sequencePositionOfOtherSequenceRelativeToThisSequence, boolean isReverseHit,
                             com.nordedex.geneious.common.a.a bestHitGapsInThisSequence, com.nordedex.geneious.common.a.a bestHitGapsInOtherSequence) {
        this.sequenceNumberOfBestHit = sequenceNumberOfBestHit;
        this.sequencePositionOfOtherSequenceRelativeToThisSequence = sequencePositionOfOtherSequenceRelativeToThisSequence;
        this.isReverseHit = isReverseHit;
        this.bestHitGapsInThisSequence = bestHitGapsInThisSequence;
        this.bestHitGapsInOtherSequence = bestHitGapsInOtherSequence;
    }

    /**
     * Used only by read and readFromBuffer, which then fill every serialized field.
     */
    private ContigBlastResult() {
    }

    /**
     * Repeats passes that cut gaps from the first and last stripLimit positions of each contig
     * until a pass removes nothing. A cut at a contig's left end moves the relative position by
     * the number removed: down for this contig, up for the other. debug logs the state before and
     * after.
     */
    public void stripGapsNearEnds(int length1, int length2, int stripLimit, boolean debug, int seq1, AssemblyContext contigs) {
        if (debug) {
            Logs.info("stripGapsNearEndsOfBlastHit(" + length1 + "," + length2 + "," + stripLimit + ")");

            Logs.info("bestHitGapsInThisSequence=" + bestHitGapsInThisSequence);
            Logs.info("bestHitGapsInOtherSequence=" + bestHitGapsInOtherSequence);
            Logs.info("sequencePositionOfOtherSequenceRelativeToThisSequence=" + sequencePositionOfOtherSequenceRelativeToThisSequence);
            PlacedSequence.describeHit(this, seq1, contigs);
        }

        // A zero limit leaves the hit untouched, though the debug state has already been logged.
        if (stripLimit == 0) return;
        boolean doneStrip = false;
        boolean modified = false;
        do {
            doneStrip = false;
            //strip near left
            if (bestHitGapsInThisSequence.d() > 0) {
                // When the other contig starts later, this contig's left window widens by that
                // start, so gaps in the non-overlapping lead-in are also caught.
                int tempStripLimit = stripLimit;
                if (sequencePositionOfOtherSequenceRelativeToThisSequence > 0) {
                    tempStripLimit += sequencePositionOfOtherSequenceRelativeToThisSequence;
                }
                // The count from d() over the left window is subtracted from the relative
                // position, and the set is then cut down to positions after the window.
                int deleted = bestHitGapsInThisSequence.d(Integer.MIN_VALUE, tempStripLimit);
                if (deleted > 0) {
                    bestHitGapsInThisSequence = bestHitGapsInThisSequence.c(tempStripLimit + 1, Integer.MAX_VALUE);
                    sequencePositionOfOtherSequenceRelativeToThisSequence -= deleted;
                    doneStrip = true;
                }
                //near right
                int stripFromPos = length1 - stripLimit;
                // Example: length1 100, length2 80, relative position 10, c() terms zero and
                // stripLimit 5 give diff = 10+80-100 = -10, so the right window starts at 85
                // instead of 95.
                int diff = offsetFromPositions(length1, length2);
                if (diff < 0) {
                    //the overlap ends before the end of sequence 1, so strip relative to the end of the overlap
                    stripFromPos = length1 + diff - stripLimit;
                }

                // The count here is used only as a flag, because trimming at the right end does
                // not move the relative position.
                deleted = bestHitGapsInThisSequence.d(stripFromPos, Integer.MAX_VALUE);
                if (deleted > 0) {
                    bestHitGapsInThisSequence = bestHitGapsInThisSequence.c(Integer.MIN_VALUE, stripFromPos - 1);
                    doneStrip = true;
                }
            }
            if (bestHitGapsInOtherSequence.d() > 0) {
                // Mirrors the block above: a negative relative position (this contig starting
                // later) widens the other contig's left window by its magnitude.
                int tempStripLimit = stripLimit;
                if (sequencePositionOfOtherSequenceRelativeToThisSequence < 0) {
                    tempStripLimit -= sequencePositionOfOtherSequenceRelativeToThisSequence;
                }
                int deleted = bestHitGapsInOtherSequence.d(Integer.MIN_VALUE, tempStripLimit);
                if (deleted > 0) {
                    bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.c(tempStripLimit + 1, Integer.MAX_VALUE);
                    // A left cut in the other contig moves the relative position up, the reverse
                    // of the this-contig case.
                    sequencePositionOfOtherSequenceRelativeToThisSequence += deleted;
                    doneStrip = true;
                }
                //near right
                int stripFromPos = length2 - stripLimit;
                int diff = offsetFromPositions(length1, length2);
                if (diff > 0) {
                    //the overlap ends before the end of sequence 2 (see similar block above)
                    stripFromPos = length2 - diff - stripLimit;
                }

                deleted = bestHitGapsInOtherSequence.d(stripFromPos, Integer.MAX_VALUE);
                if (deleted > 0) {
                    bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.c(Integer.MIN_VALUE, stripFromPos - 1);
                    doneStrip = true;
                }
                // modified only drives the closing debug log.
                if (doneStrip) modified = true;
            }
        } while (doneStrip);
        if (debug && modified) {

            Logs.info("after stripGapsNearEndsOfBlastHit(" + length1 + "," + length2 + "," + stripLimit + ")");

            Logs.info("bestHitGapsInThisSequence=" + bestHitGapsInThisSequence);
            Logs.info("bestHitGapsInOtherSequence=" + bestHitGapsInOtherSequence);
            Logs.info("sequencePositionOfOtherSequenceRelativeToThisSequence=" + sequencePositionOfOtherSequenceRelativeToThisSequence);

            PlacedSequence.describeHit(this, seq1, contigs);
        }
    }

    /**
     * Same arithmetic as computeOffset(int, int), applied to the two lengths; its sign tells
     * stripGapsNearEnds which contig's right end lies inside the overlap.
     */
    private int offsetFromPositions(int length1, int length2) {
        return sequencePositionOfOtherSequenceRelativeToThisSequence + length2 + bestHitGapsInOtherSequence.c() - length1 - bestHitGapsInThisSequence.c();
    }

    /**
     * Compute the score, allows -1 to verbose log it
     */
    void computeScore(AssemblyContext contigs, int seq1) {
        // A seq1 of -1 turns on logging before and after scoring.
        boolean doPrint = seq1 == -1;
        if (doPrint) {
            Logs.info("ascore for " + seq1 + " vs " + sequenceNumberOfBestHit + "=" + scoreOfBestHit);
            PlacedSequence.describeHit(this, seq1, contigs);
        }

        // Gaps are refined first, so that penaltyCount, the quality check and the confidence scan
        // all see the refined gaps and position.
        refineGaps(contigs, seq1);
        countQualityMismatches(contigs, seq1);
        // The confidence is 0 only when both contigs have zero length; otherwise it is 1.5, or 2
        // when some shifted placement also matches.
        float alignmentConf = alignmentConfidence(contigs, seq1);
        int penalty = penaltyCount();
        if (alignmentConf > 0) {
            scoreAdjusted = true;
            // Example: score 200, penalty 3 and confidence 1.5 give 200-40 = 160, then 160/4.5 ≈
            // 35.6; with penalty 1 there is no subtraction and the result is 200/2.5 = 80.
            if (penalty >= 2)
                scoreOfBestHit -= (20 * (penalty - 1));
            scoreOfBestHit /= (alignmentConf + penalty);
        }
        // Scores are floored at 1, but a high-quality mismatch then forces 0.9, which ranks below
        // every floored score in scoreComparator.
        if (scoreOfBestHit < 1) scoreOfBestHit = 1;
        if (lowQualityMismatches >= 1) scoreOfBestHit = 0.9f;
        if (doPrint) {
            Logs.info("score for " + seq1 + " vs " + sequenceNumberOfBestHit + "=" + scoreOfBestHit);
            PlacedSequence.describeHit(this, seq1, contigs);
        }
    }

    /**
     * Runs at most two rounds. Each round trims this contig's gaps against the other contig, then
     * the other contig's against this one, then drops opposing gaps and clips gaps that fall
     * outside the partner. It returns early when PlacedSequence.enabled is false or both c() terms
     * are zero.
     */
    private void refineGaps(AssemblyContext contigs, int thisSequenceIndex) {
        if (!PlacedSequence.enabled) return;

        if (bestHitGapsInOtherSequence.c() == 0 && bestHitGapsInThisSequence.c() == 0) {
            return; //nothing to refine without gaps
        }
        byte[] thisSequenceBases = contigs.sequences.getBytes(thisSequenceIndex);
        byte[] otherSequenceBases = contigs.sequences.getBytes(sequenceNumberOfBestHit);

        for (int i = 0; i < 2; i++) {
            com.nordedex.geneious.common.a.a oldBestHitGapsInThisSequence = bestHitGapsInThisSequence;
            com.nordedex.geneious.common.a.a oldBestHitGapsInOtherSequence = bestHitGapsInOtherSequence;
            // Each trimOverlapGaps call writes the relative position back, so the second call's
            // argument already reflects the first call's changes; the final flag tells it to write
            // back the negated value.
            bestHitGapsInThisSequence = trimOverlapGaps(thisSequenceBases, otherSequenceBases, bestHitGapsInThisSequence, bestHitGapsInOtherSequence, isReverseHit, false, sequencePositionOfOtherSequenceRelativeToThisSequence, this, true);
            bestHitGapsInOtherSequence = trimOverlapGaps(otherSequenceBases, thisSequenceBases, bestHitGapsInOtherSequence, bestHitGapsInThisSequence, false, isReverseHit, -sequencePositionOfOtherSequenceRelativeToThisSequence, this, false);

            //drop gaps that sit opposite gaps in the other sequence
            reconcileGaps();
            // The bound for each set is the partner's length plus the partner's c(), taken after
            // reconcileGaps.
            bestHitGapsInThisSequence = clipGaps(bestHitGapsInThisSequence, otherSequenceBases.length + bestHitGapsInOtherSequence.c(), true);
            bestHitGapsInOtherSequence = clipGaps(bestHitGapsInOtherSequence, thisSequenceBases.length + bestHitGapsInThisSequence.c(), false);

            //if refinement fails to make any progress, then we will get the same results again, and so exit
            if (bestHitGapsInOtherSequence == oldBestHitGapsInOtherSequence && bestHitGapsInThisSequence == oldBestHitGapsInThisSequence)
                break;
        }
    }

    /**
     * Tries every shift from 1 up to the longer length, in both directions, and stops at the first
     * shift that hasMatchingOverlap accepts. This costs up to twice that length in calls, each
     * walking this contig's full extended length.
     */
    private float alignmentConfidence(AssemblyContext contigs, int seq1) {
        int maxUngappedLength = Math.max(contigs.getLength(seq1), contigs.getLength(sequenceNumberOfBestHit));
        if (maxUngappedLength == 0) return 0f;
        byte[] seqBases = contigs.sequences.getBytes(seq1);
        byte[] otherBases = contigs.sequences.getBytes(sequenceNumberOfBestHit);

        //try shifted placements in both directions; a good match elsewhere lowers confidence in this one
        for (int i = 1; i <= maxUngappedLength; i++) {
            boolean found = hasMatchingOverlap(contigs, seq1, i, seqBases, otherBases, isReverseHit);
            if (found) return 2f;
            found = hasMatchingOverlap(contigs, seq1, -i, seqBases, otherBases, isReverseHit);
            if (found) return 2f;
        }
        return 1.5f;
    }

    /**
     * Leaves lowQualityMismatches unchanged unless quality checking is on, the context has
     * qualities, and both documents are NucleotideGraphs with qualities. Note that seq1PS is the
     * hit contig and seq2PS is this contig.
     */
    private void countQualityMismatches(AssemblyContext contigs, int seq1) {
        if (!FastDeNovoAssembly.qualityCheck) return;
        if (!contigs.hasQualities) return;
        NucleotideSequenceDocument otherSequence = contigs.getDocument(sequenceNumberOfBestHit);
        NucleotideSequenceDocument thisSequence = contigs.getDocument(seq1);
        NucleotideGraph thisGraph = thisSequence instanceof NucleotideGraph ? (NucleotideGraph) thisSequence : null;
        NucleotideGraph otherGraph = otherSequence instanceof NucleotideGraph ? (NucleotideGraph) otherSequence : null;
        if (thisGraph == null || otherGraph == null
                || !thisGraph.hasSequenceQualities() || !otherGraph.hasSequenceQualities()) return;

        PlacedSequence seq1PS = contigs.placedSequences[sequenceNumberOfBestHit];
        PlacedSequence seq2PS = contigs.placedSequences[seq1];
        int offset1 = contigs.getSequenceOffset(seq1PS);
        int offset2 = contigs.getSequenceOffset(seq2PS);
        int relativePosition = getRelativePosition();
        int extendedPosition, extendedPosition2;
        int count = 0;
        // Column i of the overlap maps to this contig by adding a positive relative position, and
        // to the other contig by adding the magnitude of a negative one.
        for (int i = 0; i < alignedEnd(seq2PS.getUngappedLength(), seq1PS.getUngappedLength()); i++) {
            extendedPosition = i;
            extendedPosition2 = i;
            if (relativePosition > 0) extendedPosition += relativePosition;
            else extendedPosition2 -= relativePosition;
            boolean inThisGap = bestHitGapsInThisSequence.c(extendedPosition);
            boolean inOtherContig = bestHitGapsInOtherSequence.c(extendedPosition2);

            int u1 = bestHitGapsInThisSequence.b(extendedPosition);
            int u2 = bestHitGapsInOtherSequence.b(extendedPosition2);
            int us = u1;
            // For reverse hits the ungapped index is mirrored within this contig before the
            // document offset is added, and the character is then complemented.
            if (isReverseHit) {
                us = seq2PS.getUngappedLength() - 1 - us;
            }

            char s = inThisGap ? '-' : thisSequence.getCharSequence().charAt(us + offset2);
            if (isReverseHit) s = (char) AssemblyUtils.COMPLEMENT[s];
            char s2 = inOtherContig ? '-' : otherSequence.getCharSequence().charAt(u2 + offset1);

            // Only differences where both quality values are at least 30 are counted; a gap column
            // compares as '-'.
            if (s != s2) {
                int q1 = thisGraph.getSequenceQuality(us + offset2);
                int q2 = otherGraph.getSequenceQuality(u2 + offset1);
                if (q1 >= 30 && q2 >= 30)
                    count++;
            }
        }
        lowQualityMismatches = count;
    }

    /**
     * Tests an extra shift relativePosition on top of the stored placement without changing any
     * field, skipping columns that fall outside the other contig. It gives up after 6 mismatches
     * and accepts at least 8 matches when half of them, rounded down, exceeds the mismatches. For
     * example, 10 matches with 4 mismatches passes (5>4), but 8 with 4 fails (4>4 is false).
     */
    private boolean hasMatchingOverlap(AssemblyContext contigs, int thisSequenceIndex, int relativePosition, byte[] seqBases, byte[] bases2, boolean isReverseHit) {
        PlacedSequence seq1 = contigs.placedSequences[thisSequenceIndex];
        PlacedSequence seq2 = contigs.placedSequences[sequenceNumberOfBestHit];
        com.nordedex.geneious.common.a.a bestHitGapsInThisSequence = this.bestHitGapsInThisSequence;
        com.nordedex.geneious.common.a.a bestHitGapsInOtherSequence = this.bestHitGapsInOtherSequence;
        int sequencePositionOfOtherSequenceRelativeToThisSequence = this.sequencePositionOfOtherSequenceRelativeToThisSequence;
        int len1 = (seq1.getUngappedLength() + bestHitGapsInThisSequence.c());
        int len2 = (seq2.getUngappedLength() + bestHitGapsInOtherSequence.c());
        int count = 0, missmatches = 0;
        for (int pos = 0; pos < len1; pos++) {
            byte b1 = baseAt(seqBases, bestHitGapsInThisSequence.b(pos), isReverseHit, true);
            int pos2 = pos - sequencePositionOfOtherSequenceRelativeToThisSequence + relativePosition;
            if (pos2 < 0 || pos2 >= len2) continue; //no overlap in this spot.
            byte b2 = baseAt(bases2, bestHitGapsInOtherSequence.b(pos2), false, true);
            if (b1 != b2) {
                if (++missmatches > 5) return false;
            } else count++;
        }
        if (count >= 8 && count / 2 > missmatches) return true;
        return false;
    }

    /**
     * Walk through the gaps and remove those that can be absorbed by the other sequence
     *
     * @param seqBasesInThisFrame  the bases of sequence 1
     * @param seqBasesInOtherFrame the bases of sequence 2
     * @return the remaining gaps of sequence 1
     */
    private static com.nordedex.geneious.common.a.a trimOverlapGaps(byte[] seqBasesInThisFrame, byte[] seqBasesInOtherFrame, com.nordedex.geneious.common.a.a gaps1, com.nordedex.geneious.common.a.a gaps2, boolean seqBasesReversed, boolean seqBasesInOtherFrameReversed, int gapOffset1, ContigBlastResult containingObject, boolean direction) {
        for (int j = 0; j < 2; j++) {
            boolean right = j == 0;
            for (int k1 = 0; k1 < gaps1.d(); k1++) {
                //when going right, walk the gaps from the last one backwards
                int k1Offset = k1;
                if (right) {
                    k1Offset = gaps1.d() - 1 - k1;
                }
                int gapStart = gaps1.j(k1Offset);
                int len = gaps1.k(k1Offset);
                // Going right, the base before the gap is used; going left, the base at gapStart
                // is used. Gaps whose neighbour lies outside the contig are skipped.
                int thisStart = right ? gapStart - 1 : gapStart;
                if (thisStart < 0 || thisStart >= seqBasesInThisFrame.length) continue;
                byte thisBase = baseAt(seqBasesInThisFrame, thisStart, seqBasesReversed, true);
                for (int l = 0; l < len; l++) {
                    int offset = right ? len - 1 - l : l;
                    int extendedPos1 = gaps1.a(gapStart) - (len - offset);
                    int extendedPos2 = extendedPos1 - (gapOffset1);
                    if (l == 0) {
                        int extedPos2SB4 = gaps1.a(thisStart) - (gapOffset1);
                        if (extedPos2SB4 < 0 || extedPos2SB4 >= seqBasesInOtherFrame.length + gaps2.c()) {
                            gaps1 = right ? gaps1.f(extendedPos1) : gaps1.g(extendedPos1);
                            k1--;
                            break;
                        }
                    }

                    // The base comparison is skipped once the set holds more than 1000 gaps, or
                    // when the partner column is itself a gap.
                    if (gaps1.d() <= 1000 && !gaps2.c(extendedPos2)) {
                        int pos2 = gaps2.b(extendedPos2);
                        if (pos2 >= 0 && pos2 < seqBasesInOtherFrame.length
                                && baseAt(seqBasesInOtherFrame, pos2, seqBasesInOtherFrameReversed, true) == thisBase) {
                            gaps1 = right ? gaps1.f(extendedPos1) : gaps1.g(extendedPos1);
                            k1--;
                            break;
                        }
                    }
                }
            }
            //drop gaps too close to either end of the sequence
            gaps1 = gaps1.c(Integer.MIN_VALUE, seqBasesInThisFrame.length - 1 - edgeMargin);
            // Each leading cut subtracts the first gap's k(0) from gapOffset1. For example, with
            // edgeMargin 1, k(0)=2 and gapOffset1 7, the offset becomes 5.
            while (gaps1.d() > 0 && gaps1.a() <= edgeMargin) {
                gapOffset1 -= gaps1.k(0);
                gaps1 = gaps1.c(gaps1.a() + 1, Integer.MAX_VALUE);
            }
        }
        // The second refineGaps call passes the negated position, so it is negated again on the
        // way back.
        if (direction)
            containingObject.sequencePositionOfOtherSequenceRelativeToThisSequence = gapOffset1;
        else
            containingObject.sequencePositionOfOtherSequenceRelativeToThisSequence = -gapOffset1;
        return gaps1;
    }

    /**
     * The bounds test uses the unmirrored index. When not throwing, out-of-range returns 0, which
     * the gap-moving code treats as running off the end of a contig.
     */
    private static byte baseAt(byte[] bases, int index, final boolean isSeqBasesInThisFrameReversed, boolean throwIfOutOfBounds) {
        if (index < 0 || index >= bases.length) {
            if (throwIfOutOfBounds)
                throw new IndexOutOfBoundsException("index=" + index + " but expected in range [0," + bases.length + ")");
            return 0;
        }
        if (isSeqBasesInThisFrameReversed)
            index = (bases.length - 1 - index);
        byte b = bases[index];
        if (isSeqBasesInThisFrameReversed)
            b = (byte) AssemblyUtils.COMPLEMENT[b];
        return b;
    }

    /**
     * For every column of each gap in this contig, finds the matching column in the other contig
     * through the relative position. On the first column that is also a gap there, it passes both
     * gaps to h(), and i-- rechecks the same index against the updated sets.
     */
    private void reconcileGaps() {
        for (int i = 0; i < bestHitGapsInThisSequence.d(); i++) {
            int gapStart = bestHitGapsInThisSequence.j(i);
            int length = bestHitGapsInThisSequence.k(i);
            for (int j = 0; j < length; j++) {
                int offset = j;
                int ungappedGappedPosition1 = bestHitGapsInThisSequence.a(gapStart) - (length - offset);
                int ungappedGappedPosition2 = ungappedGappedPosition1 - sequencePositionOfOtherSequenceRelativeToThisSequence;
                if (bestHitGapsInOtherSequence.c(ungappedGappedPosition2)) {
                    int pos2 = bestHitGapsInOtherSequence.b(ungappedGappedPosition2);
                    bestHitGapsInThisSequence = bestHitGapsInThisSequence.h(gapStart);
                    bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.h(pos2);
                    i--;
                    break;
                }
            }
        }
    }

    /**
     * Maps each gap column into partner coordinates by subtracting the relative position for this
     * contig's gaps and adding it for the other's. Any column outside [0, maxLength) passes the
     * gap to h(). A column before the start also moves the relative position one step and revisits
     * the same index.
     */
    private com.nordedex.geneious.common.a.a clipGaps(com.nordedex.geneious.common.a.a gaps, int maxLength, boolean direction) {
        for (int i = 0; i < gaps.d(); i++) {
            int gapStart = gaps.j(i);
            int length = gaps.k(i);
            for (int j = 0; j < length; j++) {
                int offset = j;
                int ungappedGappedPosition2 = gaps.a(gapStart) - (length - offset)
                        - (direction ? 1 : -1) * sequencePositionOfOtherSequenceRelativeToThisSequence;
                if (ungappedGappedPosition2 < 0 || ungappedGappedPosition2 >= maxLength) {
                    gaps = gaps.h(gapStart);
                    if (ungappedGappedPosition2 < 0) {
                        sequencePositionOfOtherSequenceRelativeToThisSequence += direction ? -1 : 1;
                        i--;
                        break;
                    }
                }
            }
        }
        return gaps;
    }

    /**
     * Flag byte: bit 0 is strand, and the c helpers set bits for score and position. Bit 5 marks
     * that gaps follow, bit 6 is scoreAdjusted, and bit 7 marks four count bytes. After it come
     * the int hit index, the score and position via the helpers, the optional counts, then both
     * gap sets; read must consume them in this order.
     */
    public int write(DataOutput out) throws IOException {
        int isReverseFlag = isReverseHit ? 1 : 0;
        // The fractional part is lost, so a score of 0.9 is stored as 0; a negative score is
        // clamped to 0 when assertions are off.
        int score = (int) scoreOfBestHit;
        assert score >= 0;
        if (score < 0) score = 0;
        int cv = isReverseFlag | com.nordedex.geneious.common.a.c.b(score, 1);
        cv |= com.nordedex.geneious.common.a.c.a(sequencePositionOfOtherSequenceRelativeToThisSequence, 3);
        boolean hasGaps = bestHitGapsInThisSequence.d() > 0 || bestHitGapsInOtherSequence.d() > 0;
        if (hasGaps) cv |= 1 << 5;
        if (scoreAdjusted) {
            cv |= 1 << 6;
        }
        // Any nonzero count sets bit 7, and all four counts are then written together.
        if (mismatches > 0 || mismatchesInOverlap > 0 || outOfOverlapCount > 0 || lowQualityMismatches > 0) {
            cv |= 1 << 7;
        }
        out.writeByte(cv);
        out.writeInt(sequenceNumberOfBestHit);

        // Counts the flag byte and the int index; the helpers and gap writers return their own
        // byte counts.
        int written = 4 + 1;
        //compress the best score and relative sequence position into flags
        written += com.nordedex.geneious.common.a.c.a(out, score);
        written += com.nordedex.geneious.common.a.c.b(out, sequencePositionOfOtherSequenceRelativeToThisSequence);
        if (mismatches > 0 || mismatchesInOverlap > 0 || outOfOverlapCount > 0 || lowQualityMismatches > 0) {
            // Counts are capped at 127 so readByte returns them unchanged; for example, 300 is
            // stored as 127.
            out.writeByte(mismatches < 128 ? mismatches : 127);
            out.writeByte(mismatchesInOverlap < 128 ? mismatchesInOverlap : 127);
            out.writeByte(outOfOverlapCount < 128 ? outOfOverlapCount : 127);
            out.writeByte(lowQualityMismatches < 128 ? lowQualityMismatches : 127);
            written += 4;
        }
        if (hasGaps) {
            written += bestHitGapsInThisSequence.a(out);
            written += bestHitGapsInOtherSequence.a(out);
        }
        return written;
    }

    /**
     * Reads fields in the same order write produced them. Without bit 7 the counts stay 0, and
     * without bit 5 both gap sets become a.c; valid is left false.
     */
    public static ContigBlastResult read(DataInput in) throws IOException {
        ContigBlastResult result = new ContigBlastResult();
        byte cv = in.readByte();
        result.isReverseHit = (cv & 1) != 0;
        result.sequenceNumberOfBestHit = in.readInt();
        //compress the best score and relative sequence position into flags
        result.scoreOfBestHit = com.nordedex.geneious.common.a.c.b(in, cv, 1);
        result.sequencePositionOfOtherSequenceRelativeToThisSequence = com.nordedex.geneious.common.a.c.a(in, cv, 3);
        if ((cv & (1 << 7)) != 0) {
            result.mismatches = in.readByte();
            result.mismatchesInOverlap = in.readByte();
            result.outOfOverlapCount = in.readByte();
            result.lowQualityMismatches = in.readByte();
        }
        result.scoreAdjusted = (cv & (1 << 6)) != 0;
        boolean hasGaps = (cv & (1 << 5)) != 0;
        result.bestHitGapsInThisSequence = hasGaps ? com.nordedex.geneious.common.a.a.a(in) : com.nordedex.geneious.common.a.a.c;
        result.bestHitGapsInOtherSequence = hasGaps ? com.nordedex.geneious.common.a.a.a(in) : com.nordedex.geneious.common.a.a.c;
        return result;
    }

    /**
     * Same layout as read, taken from a buffer; all three methods must change together.
     */
    public static ContigBlastResult readFromBuffer(ByteBuffer in) throws IOException {
        ContigBlastResult result = new ContigBlastResult();
        byte cv = in.get();
        result.isReverseHit = (cv & 1) != 0;
        result.sequenceNumberOfBestHit = in.getInt();
        //compress the best score and relative sequence position into flags
        result.scoreOfBestHit = com.nordedex.geneious.common.a.c.b(in, cv, 1);
        result.sequencePositionOfOtherSequenceRelativeToThisSequence = com.nordedex.geneious.common.a.c.a(in, cv, 3);
        if ((cv & (1 << 7)) != 0) {
            result.mismatches = in.get();
            result.mismatchesInOverlap = in.get();
            result.outOfOverlapCount = in.get();
            result.lowQualityMismatches = in.get();
        }
        result.scoreAdjusted = (cv & (1 << 6)) != 0;
        boolean hasGaps = (cv & (1 << 5)) != 0;
        result.bestHitGapsInThisSequence = hasGaps ? com.nordedex.geneious.common.a.a.a(in) : com.nordedex.geneious.common.a.a.c;
        result.bestHitGapsInOtherSequence = hasGaps ? com.nordedex.geneious.common.a.a.a(in) : com.nordedex.geneious.common.a.a.c;
        return result;
    }

    /**
     * Compares strand, score, hit index, relative position and both gap sets, but ignores valid,
     * scoreAdjusted and the four mismatch counts.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContigBlastResult that = (ContigBlastResult) o;

        if (isReverseHit != that.isReverseHit) return false;
        if (Float.compare(that.scoreOfBestHit, scoreOfBestHit) != 0) return false;
        if (sequenceNumberOfBestHit != that.sequenceNumberOfBestHit) return false;
        if (sequencePositionOfOtherSequenceRelativeToThisSequence != that.sequencePositionOfOtherSequenceRelativeToThisSequence)
            return false;
        if (bestHitGapsInOtherSequence != null ? !bestHitGapsInOtherSequence.equals(that.bestHitGapsInOtherSequence) : that.bestHitGapsInOtherSequence != null)
            return false;
        if (bestHitGapsInThisSequence != null ? !bestHitGapsInThisSequence.equals(that.bestHitGapsInThisSequence) : that.bestHitGapsInThisSequence != null)
            return false;

        return true;
    }

    /**
     * Combines exactly the fields that equals compares, so equal results hash alike.
     */
    @Override
    public int hashCode() {
        int result = (isReverseHit ? 1 : 0);
        result = 31 * result + (bestHitGapsInThisSequence != null ? bestHitGapsInThisSequence.hashCode() : 0);
        result = 31 * result + (bestHitGapsInOtherSequence != null ? bestHitGapsInOtherSequence.hashCode() : 0);
        result = 31 * result + sequenceNumberOfBestHit;
        result = 31 * result + (scoreOfBestHit != 0.0f ? Float.floatToIntBits(scoreOfBestHit) : 0);
        result = 31 * result + sequencePositionOfOtherSequenceRelativeToThisSequence;
        return result;
    }

    /**
     * Omits valid, scoreAdjusted and the mismatch counts.
     */
    @Override
    public String toString() {
        return "ContigBlastResult{" +
                "isReverseHit=" + isReverseHit +
                ", bestHitGapsInThisSequence=" + bestHitGapsInThisSequence +
                ", bestHitGapsInOtherSequence=" + bestHitGapsInOtherSequence +
                ", sequenceNumberOfBestHit=" + sequenceNumberOfBestHit +
                ", scoreOfBestHit=" + scoreOfBestHit +
                ", sequencePositionOfOtherSequenceRelativeToThisSequence=" + sequencePositionOfOtherSequenceRelativeToThisSequence +
                '}';
    }

    /**
     * Checks this contig's known positions, and the other contig's when directionPredicted,
     * against the current placement. A position inside the overlap counts as a mismatch when the
     * partner has a gap or a different base there; a position outside adds to outOfOverlapCount.
     * Both counts are stored, and the score is recomputed from the score argument.
     */
    public void applyMismatchScore(float score, AssemblyContext contigs, PlacedSequence seq1, PlacedSequence seq2, boolean directionPredicted) {
        int count = 0;
        int outOfOverlapCount = 0;
        if (seq1.positions != null && seq1.positions.length > 0) {
            byte[] thisSequenceBases = contigs.sequences.getBytes(seq1.sequenceIndex);
            byte[] otherSequenceBases = contigs.sequences.getBytes(seq2.sequenceIndex);
            for (int u : seq1.positions) {
                byte b = thisSequenceBases[u];
                if (isReverseHit) {
                    b = (byte) AssemblyUtils.COMPLEMENT[b];
                    // Mirrors the index for reverse hits after the base has been read and
                    // complemented, so the range test and gap mapping work in hit orientation.
                    u = thisSequenceBases.length - 1 - u;
                }
                // The overlap in this contig runs from the relative position to its last base plus
                // computeOffset.
                if (u >= getRelativePosition() && u <= (seq1.getUngappedLength() - 1 + computeOffset(seq1, seq2))) {
                    int u1 = bestHitGapsInThisSequence.a(u) - getRelativePosition();
                    if (bestHitGapsInOtherSequence.c(u1)) {
                        count++;
                    } else {
                        byte b2 = otherSequenceBases[bestHitGapsInOtherSequence.b(u1)];
                        if (b != b2) {
                            if (strictScoring)
                                assert mismatches > 0;
                            count++;
                        }
                    }
                } else {
                    outOfOverlapCount++;
                }
            }
        }
        if (directionPredicted && seq2.positions != null && seq2.positions.length > 0) {
            byte[] thisSequenceBases = contigs.sequences.getBytes(seq1.sequenceIndex);
            byte[] otherSequenceBases = contigs.sequences.getBytes(seq2.sequenceIndex);
            for (int u : seq2.positions) {
                byte b = otherSequenceBases[u];
                if (isReverseHit) {
                    b = (byte) AssemblyUtils.COMPLEMENT[b];
                }
                // For the other contig, the range uses the negated relative position and subtracts
                // computeOffset.
                if (u >= -getRelativePosition() && u <= (seq2.getUngappedLength() - 1 - computeOffset(seq1, seq2))) {
                    int u2 = bestHitGapsInOtherSequence.a(u) + getRelativePosition();
                    if (bestHitGapsInThisSequence.c(u2)) {
                        count++;
                    } else {
                        int u1 = bestHitGapsInThisSequence.b(u2);
                        if (isReverseHit) {
                            u1 = thisSequenceBases.length - 1 - u1;
                        }
                        byte b1 = thisSequenceBases[u1];
                        if (b != b1) {
                            if (strictScoring)
                                assert mismatches > 0;
                            count++;
                        }
                    }
                } else {
                    outOfOverlapCount++;
                }
            }
        }
        this.mismatchesInOverlap = count;
        this.outOfOverlapCount = outOfOverlapCount;
        // Each mismatch applies (score-50)/3. For example, 200 becomes 50, then 0, which is later
        // floored to 1.
        for (int i = 0; i < count; i++) {
            score = (score - 50) / 3;
        }

        //bias down when known positions fall outside the overlap
        if ((outOfOverlapCount > 0) && !ScoringOptions.useLegacyScoring) score /= 1.4f;
        // A clean result is floored at 2, so it outranks any result with mismatches that fell to
        // the floor of 1.
        if (score < 1) score = 1f;
        if (count == 0 && score < 2) score = 2f;
        scoreOfBestHit = score;
    }

    /**
     * Runs the same inside-overlap tests as applyMismatchScore but returns at the first mismatch,
     * ignores positions outside the overlap and changes no field.
     */
    public boolean hasMismatchInOverlap(AssemblyContext contigs, PlacedSequence seq1, PlacedSequence seq2, boolean directionPredicted) {
        if (seq1.positions != null && seq1.positions.length > 0) {
            byte[] thisSequenceBases = contigs.sequences.getBytes(seq1.sequenceIndex);
            byte[] otherSequenceBases = contigs.sequences.getBytes(seq2.sequenceIndex);
            for (int u : seq1.positions) {
                byte b = thisSequenceBases[u];
                if (isReverseHit) {
                    b = (byte) AssemblyUtils.COMPLEMENT[b];
                    u = thisSequenceBases.length - 1 - u;
                }
                if (u >= getRelativePosition() && u <= (seq1.getUngappedLength() - 1 + computeOffset(seq1, seq2))) {
                    int u1 = bestHitGapsInThisSequence.a(u) - getRelativePosition();
                    if (bestHitGapsInOtherSequence.c(u1)) {
                        return true;
                    } else {
                        byte b2 = otherSequenceBases[bestHitGapsInOtherSequence.b(u1)];
                        if (b != b2) {
                            if (strictScoring)
                                assert mismatches > 0;
                            return true;
                        }
                    }
                }
            }
        }

        if (directionPredicted && seq2.positions != null && seq2.positions.length > 0) {
            byte[] thisSequenceBases = contigs.sequences.getBytes(seq1.sequenceIndex);
            byte[] otherSequenceBases = contigs.sequences.getBytes(seq2.sequenceIndex);
            for (int u : seq2.positions) {
                byte b = otherSequenceBases[u];
                if (isReverseHit) {
                    b = (byte) AssemblyUtils.COMPLEMENT[b];
                }
                if (u >= -getRelativePosition() && u <= (seq2.getUngappedLength() - 1 - computeOffset(seq1, seq2))) {
                    int u2 = bestHitGapsInOtherSequence.a(u) + getRelativePosition();
                    if (bestHitGapsInThisSequence.c(u2)) {
                        return true;
                    } else {
                        int u1 = bestHitGapsInThisSequence.b(u2);
                        if (isReverseHit) {
                            u1 = thisSequenceBases.length - 1 - u1;
                        }
                        byte b1 = thisSequenceBases[u1];
                        if (b != b1) {
                            if (strictScoring)
                                assert mismatches > 0;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sums mismatches and both gap sets' c() values; scoreComparator, weightedScore and
     * computeScore use it.
     */
    public int penaltyCount() {
        return mismatches + bestHitGapsInOtherSequence.c() + bestHitGapsInThisSequence.c();
    }

    /**
     * Returns false early when the penalty and both c() terms are zero, or when either sequence
     * has no bits. Otherwise, for each non-matching overlap column it maps back to both ungapped
     * positions (mirrored for reverse hits) and reports a conflict only when both sequences flag
     * that position.
     */
    public boolean hasConflictingVariant(AssemblyContext contigs, PlacedSequence seq1, PlacedSequence seq2) {
        if (penaltyCount() == 0 && bestHitGapsInOtherSequence.c() == 0 && bestHitGapsInThisSequence.c() == 0)
            return false;
        if (seq1.bits == null || seq2.bits == null) return false;
        int end = alignedEnd(seq1.getUngappedLength(), seq2.getUngappedLength());
        byte[] bases1 = contigs.sequences.getBytes(seq1.sequenceIndex);
        byte[] bases2 = contigs.sequences.getBytes(seq2.sequenceIndex);
        for (int i = 0; i < end; i++) {
            if (!matchesAt(i, bases1, bases2)) {
                //check whether this is a recognised position on both
                int pos1i = i + (getRelativePosition() > 0 ? getRelativePosition() : 0);
                int pos2i = i + (getRelativePosition() < 0 ? -getRelativePosition() : 0);
                int pos = bestHitGapsInThisSequence.b(pos1i);
                int truePos = isReverseHit ? seq1.getUngappedLength() - 1 - pos : pos;
                int pos2 = bestHitGapsInOtherSequence.b(pos2i);
                if (seq1.bits.get(truePos) && seq2.bits.get(pos2)) return true;
            }
        }
        return false;
    }

    /**
     * Column i is offset into whichever contig starts earlier by the size of the relative
     * position; a gap on either side counts as no match, and reverse hits read this contig
     * mirrored and complemented.
     */
    public boolean matchesAt(int i, byte[] bases1, byte[] bases2) {
        int pos1i = i + (getRelativePosition() > 0 ? getRelativePosition() : 0);

        //check if we are over a gap
        boolean is1aGap = bestHitGapsInThisSequence.c(pos1i);
        if (is1aGap) return false;
        int pos2i = i + (getRelativePosition() < 0 ? -getRelativePosition() : 0);
        boolean is2aGap = bestHitGapsInOtherSequence.c(pos2i);
        if (is2aGap) return false;
        int pos1nrc = bestHitGapsInThisSequence.b(pos1i);
        int pos1rc = isReverseHit ? bases1.length - 1 - pos1nrc : pos1nrc;
        byte b1 = isReverseHit ? (byte) AssemblyUtils.COMPLEMENT[bases1[pos1rc]] : bases1[pos1nrc];
        byte b2 = bases2[bestHitGapsInOtherSequence.b(pos2i)];
        return b2 == b1;
    }

    /**
     * Does nothing when both sets have no gaps; this contig's gaps are moved first, so the second
     * pass sees any relative-position change the first pass made.
     */
    public void moveGaps(byte[] bases1, byte[] bases2, MoveGapsDirection moveGapsDirection) {
        if (bestHitGapsInOtherSequence.d() == 0 && bestHitGapsInThisSequence.d() == 0) return;
        moveFirstGaps(bases1, bases2, moveGapsDirection);
        moveSecondGaps(bases1, bases2, moveGapsDirection);
    }

    /**
     * Outwards moves each gap toward its nearer end and skips a gap exactly at the midpoint of an
     * even-length contig. For example, with length 10, gstart 5 is skipped, 4 goes left and 6 goes
     * right; with length 11, 5 goes left and 6 goes right.
     */
    private void moveFirstGaps(byte[] bases1, byte[] bases2, MoveGapsDirection moveGapsDirection) {
        for (int i = 0; i < bestHitGapsInThisSequence.d(); i++) {
            int gstart = bestHitGapsInThisSequence.j(i);
            boolean moveGapsLeft = false;
            if (moveGapsDirection == MoveGapsDirection.Outwards) {
                if (bases1.length % 2 == 0 && gstart == bases1.length / 2) {
                    continue;
                }
                moveGapsLeft = gstart < ((bases1.length + 1) / 2);
            } else {
                moveGapsLeft = moveGapsDirection == MoveGapsDirection.Left;
            }

            //the base next to the gap on the side it would move towards
            int pos1 = gstart + (moveGapsLeft ? -1 : 0);
            // The partner base beside the gap is found by converting the neighbour column into
            // other-contig coordinates through the relative position and b().
            int epos1 = moveGapsLeft ? bestHitGapsInThisSequence.a(gstart) - 1 : bestHitGapsInThisSequence.a(gstart - 1) + 1;
            int pos2 = epos1 - sequencePositionOfOtherSequenceRelativeToThisSequence;
            pos2 = bestHitGapsInOtherSequence.b(pos2);

            byte b1 = baseAt(bases1, pos1, isReverseHit, true);
            byte b2 = baseAt(bases2, pos2, false, true);

            int gapLen = bestHitGapsInThisSequence.k(i);
            //the base of the other sequence one gap length further along
            int pos2go = pos2 + gapLen * (moveGapsLeft ? -1 : 1);
            // The non-throwing read returns 0 past either end of the other contig, which triggers
            // the drop below.
            byte sb2 = baseAt(bases2, pos2go, false, false);

            //if we are hitting the end of the sequence, drop this gap
            if (sb2 == 0 ||
                    b1 == 0 ||
                    (moveGapsLeft && gstart == 1) ||
                    (!moveGapsLeft && gstart == bases1.length - 1)) {
                bestHitGapsInThisSequence = bestHitGapsInThisSequence.g(gstart, gapLen);
                if (moveGapsLeft) {
                    // Only a leftward drop shifts the relative position, by the gap length.
                    sequencePositionOfOtherSequenceRelativeToThisSequence -= gapLen;
                }
                i--;
                continue;
            }
            // The gap needs changing at once if its neighbour already matches the partner base, or
            // if it differs from the partner base one gap length away. Otherwise the loop walks
            // along the run of bases shared with the far partner base.
            boolean gapMustShift = b1 == b2 || b1 != sb2;
            while (!gapMustShift) {
                //follow the run of matching bases in the direction of the move
                pos1 += (moveGapsLeft ? -1 : 1);
                b1 = baseAt(bases1, pos1, isReverseHit, false);
                if (b1 == 0) break;
                if (sb2 != b1) break;

                pos2go = pos2go + (moveGapsLeft ? -1 : 1);
                sb2 = baseAt(bases2, pos2go, false, false);
                if (sb2 == 0) break;
                if (sb2 != b1) gapMustShift = true;
            }

            // At the contig edge the gap is dropped with g(); elsewhere it is passed to e() or f()
            // at epos1. i-- makes the next iteration re-examine the same index.
            if (gapMustShift) {
                if (moveGapsLeft) {
                    if (gstart <= 1) {
                        bestHitGapsInThisSequence = bestHitGapsInThisSequence.g(gstart, gapLen);
                        sequencePositionOfOtherSequenceRelativeToThisSequence -= gapLen;
                    } else {
                        bestHitGapsInThisSequence = bestHitGapsInThisSequence.e(epos1, gapLen);
                    }
                } else {
                    if (gstart >= bases1.length - 1) {
                        bestHitGapsInThisSequence = bestHitGapsInThisSequence.g(gstart, gapLen);
                    } else {
                        bestHitGapsInThisSequence = bestHitGapsInThisSequence.f(epos1, gapLen);
                    }
                }
                i--;
            }
        }
    }

    /**
     * Mirrors moveFirstGaps for the other contig's gaps, with positions taken into this contig
     * through the relative position. Outwards centres the test position by half the gap length:
     * for glen 3, bases1 length 11 and pos1 6, the test position is 5 = 11/2, so the gap is
     * skipped.
     */
    private void moveSecondGaps(byte[] bases1, byte[] bases2, MoveGapsDirection moveGapsDirection) {
        for (int i = 0; i < bestHitGapsInOtherSequence.d(); i++) {
            int gstart = bestHitGapsInOtherSequence.j(i);
            int glen = bestHitGapsInOtherSequence.k(i);

            int epos2 = bestHitGapsInOtherSequence.a(gstart) - 1;
            int epos1 = epos2 + sequencePositionOfOtherSequenceRelativeToThisSequence;
            int pos1 = bestHitGapsInThisSequence.b(epos1);
            boolean moveGapsLeft = false;
            if (moveGapsDirection == MoveGapsDirection.Outwards) {
                int pos2 = pos1 - ((glen - 1) / 2);
                if ((glen % 2 == 1 && bases1.length % 2 == 1) && pos2 == bases1.length / 2)
                    continue;
                if ((glen % 2 == 0 && bases1.length % 2 == 0) && pos2 == bases1.length / 2)
                    continue;
                moveGapsLeft = pos2 < ((bases1.length + 1) / 2);
            } else {
                moveGapsLeft = moveGapsDirection == MoveGapsDirection.Left;
            }
            int pos2 = gstart + (moveGapsLeft ? -1 : 0);
            if (!moveGapsLeft) {
                // Moving right, the check starts from the gap's far end, so both this-contig and
                // extended positions step back glen-1.
                pos1 -= glen - 1;
                epos2 = epos2 - (glen - 1);
            }
            byte b1 = baseAt(bases1, pos1, isReverseHit, true);
            int step = moveGapsLeft ? -1 : 1;
            // spb1 is the this-contig base one gap length along the move, and sb2 is the
            // other-contig base beside the gap.
            pos1 = pos1 + step * glen;
            byte spb1 = baseAt(bases1, pos1, isReverseHit, false);

            byte sb2 = baseAt(bases2, pos2, false, false);

            //if we are hitting the end of the sequence, drop this gap
            if (spb1 == 0 || sb2 == 0 ||
                    (moveGapsLeft && gstart == 1) ||
                    (!moveGapsLeft && gstart == bases2.length - 1)) {
                bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.g(gstart, glen);
                if (moveGapsLeft) {
                    // A leftward drop of an other-contig gap raises the relative position, the
                    // opposite sign from moveFirstGaps.
                    sequencePositionOfOtherSequenceRelativeToThisSequence += glen;
                }
                i--;
                continue;
            }
            // The gap needs changing at once if the this-contig base beside it equals the
            // neighbour, or if the base one gap length away differs; otherwise the matching run is
            // followed.
            boolean gapMustShift = b1 == sb2 || spb1 != sb2;
            while (!gapMustShift) {
                //follow the run of matching bases in the direction of the move
                pos2 += step;
                byte nextBase2 = baseAt(bases2, pos2, false, false);
                if (nextBase2 == 0 || spb1 != nextBase2) break;
                pos1 += step;
                spb1 = baseAt(bases1, pos1, isReverseHit, false);
                if (spb1 == 0) break;
                if (spb1 != nextBase2) gapMustShift = true;
            }

            // As in moveFirstGaps, edge gaps are dropped with g() and others are passed to e() or
            // f() at epos2, followed by a recheck of the same index.
            if (gapMustShift) {
                if (moveGapsLeft) {
                    if (gstart <= 1) {
                        bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.g(gstart, glen);
                        sequencePositionOfOtherSequenceRelativeToThisSequence += glen;
                    } else {
                        bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.e(epos2, glen);
                    }
                } else {
                    if (gstart >= bases2.length - 1) {
                        bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.g(gstart, glen);
                    } else {
                        bestHitGapsInOtherSequence = bestHitGapsInOtherSequence.f(epos2, glen);
                    }
                }
                i--;
            }
        }
    }

    /**
     * This contig is reverse-complemented for reverse hits, and each gap set is applied through
     * a(). The later-starting contig is then left-padded by the size of the relative position
     * (with zero, this contig gets an empty pad). The summary and both rows are logged and
     * returned.
     */
    public String describeAlignment(byte[] bytes1, byte[] bytes2) {
        CharSequence s1 = new ByteBackedCharSequence(bytes1);
        CharSequence s2 = new ByteBackedCharSequence(bytes2);
        if (isReverseHit) s1 = SequenceUtilities.reverseComplement(s1);

        s1 = bestHitGapsInThisSequence.a(s1);
        s2 = bestHitGapsInOtherSequence.a(s2);
        if (sequencePositionOfOtherSequenceRelativeToThisSequence > 0) {
            s2 = SequenceCharSequence.withTerminalGaps(sequencePositionOfOtherSequenceRelativeToThisSequence, s2, 0);
        } else {
            s1 = SequenceCharSequence.withTerminalGaps(-sequencePositionOfOtherSequenceRelativeToThisSequence, s1, 0);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Score=").append(scoreOfBestHit).append(" mismatches=").append(mismatches).append(" isReverseHit=").append(isReverseHit);
        sb.append(" bestHitGapsInThisSequence=").append(bestHitGapsInThisSequence);
        sb.append(" bestHitGapsInOtherSequence=").append(bestHitGapsInOtherSequence);
        sb.append(" sequencePositionOfOtherSequenceRelativeToThisSequence=").append(sequencePositionOfOtherSequenceRelativeToThisSequence);
        sb.append("\nThis=").append(s1);
        sb.append("\nHit =").append(s2);
        Logs.info(sb.toString());
        return sb.toString();
    }

    /**
     * Left and Right force every gap in one direction; Outwards lets each gap move toward the
     * nearer end of this contig.
     */
    public enum MoveGapsDirection {
        Left,
        Right,
        Outwards
    }

}
