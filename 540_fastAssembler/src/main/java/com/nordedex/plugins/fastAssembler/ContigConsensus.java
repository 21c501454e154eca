/*
 * Refines a de novo assembly contig one column at a time. For each consensus position it totals
 * the per-base scores of the reads that overlap it, or reuses stored column counts, and calls a
 * consensus base. When allowed, it then edits read gap layouts: it deletes all-gap columns,
 * gathers clustered gaps into one column, or closes gaps that stand against the best called base.
 * The reads covering a column come from the shared OverlapCache in the AssemblyContext; the cache
 * is set to the contig, advanced to a column before its hits are read, and rewound whenever a
 * column is removed and processed again. Other helpers decide the contig's orientation, parse
 * forward/reverse name pairs, and fold the counts of a circular contig's duplicated ends together.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContigConsensus {
    public static boolean defaultEnabled = true;
    /**
     * Gates the all-gap column removal and the gap-cluster shifting in refineContig; circular
     * contigs never use them, whatever this flag says.
     */
    public static boolean gapFillingEnabled = true;
    /**
     * Half-width of the neighbourhood used when gathering nearby gaps: neighbours 1..gapWindow-1
     * are summed on each side, and reads must span i-gapWindow..i+gapWindow to take part in the
     * cluster test. With the value 1 no neighbour is summed.
     */
    public static int gapWindow = 1;

    /**
     * Refines the consensus and the gap placement of the reads in a contig.
     *
     * @param contig                            The contig to refine
     * @param forContig                         The assembler context
     * @param justFineTuneIfIncrementEvaluationIsOn
     *                                          If true and the stored column counts are available, they will be used.
     */
    public static void refineContig(FastDeNovoAssemblyContig contig, AssemblyContext forContig,
                                    int someHitsToIgnore, int indexForAddition, boolean allowContigBoundsToChange, boolean justFineTuneIfIncrementEvaluationIsOn,
                                    int appendingMergedContig) throws DocumentOperationException {

        // Only the two structural edits (deleting all-gap columns and moving gap clusters) need
        // doGapFilling; the gap-inconsistency fixing further down runs on circular contigs too.
        boolean doGapFilling = gapFillingEnabled && !contig.isCircular();
        int minHitCircularIndex = Integer.MIN_VALUE;
        int maxHitCircularIndex = Integer.MAX_VALUE;
        // For a circular contig, overlap is the number of columns the linear layout holds beyond
        // the circle. Example: minPosition 0, maxPosition 99, length 100, circularLength 90 gives
        // overlap 10, minHit 10 and maxHit 89, so columns below 10 or from 89 on get no
        // gap-inconsistency fixing. Linear contigs keep the int extremes, so no column is
        // excluded.
        if (contig.isCircular()) {
            int overlap = contig.getLength() - contig.circularLength;
            assert overlap >= 0;
            minHitCircularIndex = contig.minPosition + overlap;
            maxHitCircularIndex = contig.maxPosition - overlap;
        }


        // Freezes the bounds when the reads added since the counter was last reset are fewer than
        // about a quarter of the earlier reads. Example: 100 reads with addCounter 10 gives 90*5/4
        // = 112, and 100 < 112 freezes; addCounter 30 gives 87, so the pass may edit. A negative
        // addCounter skips the test.
        if (contig.addCounter >= 0 && contig.sequenceCount < (contig.sequenceCount - contig.addCounter) * 5 / 4) {
            // we don't need to do this as relatively few sequences have been added.
            allowContigBoundsToChange = false;
        }
        // Nothing may be edited and the stored counts would only be reread, so the pass returns
        // and the consensus stays as last computed.
        if (!allowContigBoundsToChange && contig.countsAllocated && justFineTuneIfIncrementEvaluationIsOn) {   // we have the counts stored.
            return;
        }
        // Resetting here lets the next call measure additions from this pass onward.
        if (allowContigBoundsToChange) {
            contig.addCounter = 0;
        }

        // appendingMergedContig 0 marks the final pass, which applies stricter cutoffs; the value
        // 2 also forces gap-inconsistency fixing and widens the read filter through minIndex.
        boolean isFinalPass = appendingMergedContig == 0;

        // The count and consensus arrays must cover minPosition..maxPosition before any index
        // below; the call is repeated wherever minPosition or maxPosition grows.
        ContigConsensusUtils.ensureArrays(contig, forContig);

        boolean contigBoundsChanged = false;
        OverlapCache overlapCache = forContig.memoryPool;

        // minIndex lets the gap-closing loop also take reads that start up to that many columns
        // right of the current column.
        int minIndex = appendingMergedContig == 2 ? 3 : 0;
        int circularExtra = 1;
        // initialize...
        overlapCache.setContig(contig, someHitsToIgnore, indexForAddition, 1, minIndex);
        // The loop index may be stepped back by one after an edit so that the same column is
        // evaluated again with its new content.
        for (int i = overlapCache.getStart(); i <= overlapCache.getEnd(); i++) {
            // The per-column arrays start at minConsensusPosition. Example: minConsensusPosition
            // -5 and i = 0 give array slot 5.
            int originalReadIndex = i - contig.minConsensusPosition;

            int aCount = 0;
            int cCount = 0;
            int gCount = 0;
            int tCount = 0;
            int gapCount = 0;

            int totalCount = 0;

            boolean haveAlreadyUpdated = false;
            contig.checkIndex(originalReadIndex);
            // Stored sums are reused only when counts are allocated and fine tuning was asked for;
            // otherwise they are rebuilt from the reads.
            if (contig.countsAllocated && justFineTuneIfIncrementEvaluationIsOn) {    // use sums
                aCount = contig.aCounts[originalReadIndex];
                cCount = contig.cCounts[originalReadIndex];
                gCount = contig.gCounts[originalReadIndex];
                tCount = contig.tCounts[originalReadIndex];
                gapCount = contig.gapCounts[originalReadIndex];
                totalCount = contig.totalCounts[originalReadIndex];
            } else { // calculate sums
                haveAlreadyUpdated = true;
                // The cache must be advanced to column i before getCount/getHit;
                // haveAlreadyUpdated keeps the later edit branches from advancing it twice for the
                // same column.
                overlapCache.advance(i);
                for (int hitIndex = 0; hitIndex < overlapCache.getCount(); hitIndex++) {
                    AssemblyRead hit = overlapCache.getHit(hitIndex);

                    // The cache can hold reads that do not reach column i, so they are filtered
                    // here.
                    if (i < hit.getStart() || i > hit.getEnd()) {
                        continue;
                    }
                    int sequenceIndex = hit.sequenceIndex;
                    byte[] defline = forContig.blast.getBytes(sequenceIndex);
                    byte consensusBase = hit.readNucleotide(defline, i);
                    // Each covering read adds its score to the total and to the bucket of the base
                    // it shows; any other character counts only toward the total. Example: A(30),
                    // A(20), '-'(10), N(5) gives aCount 50, gapCount 10, totalCount 65.
                    int score = forContig.scoreFor(hit, i);
                    totalCount += score;
                    if (consensusBase == 'G') {
                        gCount += score;
                    } else if (consensusBase == 'T') {
                        tCount += score;
                    } else if (consensusBase == 'C') {
                        cCount += score;
                    } else if (consensusBase == 'A') {
                        aCount += score;
                    } else if (consensusBase == '-') {
                        gapCount += score;
                    }
                }
                // totalCounts is always refreshed; the per-base arrays only when they are
                // allocated.
                contig.totalCounts[originalReadIndex] = totalCount;
                if (contig.countsAllocated) {
                    contig.aCounts[originalReadIndex] = aCount;
                    contig.cCounts[originalReadIndex] = cCount;
                    contig.gCounts[originalReadIndex] = gCount;
                    contig.tCounts[originalReadIndex] = tCount;
                    contig.gapCounts[originalReadIndex] = gapCount;
                }
            }
            // Scores are expected to be non-negative; a negative sum stops refinement with the
            // full column state in the message.
            if (aCount < 0 || cCount < 0 || gCount < 0 || tCount < 0 || gapCount < 0 || totalCount < 0) {
                throw new IllegalStateException("at index=" + i + " aCount=" + aCount + " cCount=" + cCount + " gCount=" + gCount +
                        " tCount=" + tCount + " gapCount=" + gapCount + " totalCount=" + totalCount + " in contig.numberOfSequences=" + contig.sequenceCount +
                        " contig.useIncrementalConsensusEvaluation=" + contig.countsAllocated + " justFineTuneIfIncrementEvaluationIsOn=" + justFineTuneIfIncrementEvaluationIsOn);
            }

            // fix consensus...
            computeConsensusBase(contig, i, aCount, cCount, gCount, tCount, gapCount, totalCount);
            // Every scored read has a gap here, so the column is deleted: covering reads lose that
            // gap, reads starting later move one column left, and the contig loses one column at
            // its end. The index is then stepped back so the column that slid into position i is
            // processed.
            if (gapCount > 0 && gapCount == totalCount && doGapFilling && allowContigBoundsToChange) {
                // remove this column!
                if (!haveAlreadyUpdated) {
                    overlapCache.advance(i);
                }
                haveAlreadyUpdated = true;
                // The column index passed depends on whether counts are stored: column i itself,
                // or the end of the cache's range.
                ContigConsensusUtils.removeLastBase(contig, contig.countsAllocated ? i : overlapCache.getEnd());
                int intersectingSequences = 0;
                for (int n = 0; n < contig.sequenceCount; n++) {
                    AssemblyRead hit = contig.sequences[n];

                    // Reads ending before column i are left untouched.
                    if (hit.getEnd() >= i) {
                        if (hit.getStart() <= i) {
                            intersectingSequences++;
                            // found a hit!
                            int paddedPosition = i - hit.getStart();
                            // The unpadded position is taken before the edit, since removeGap is
                            // addressed in unpadded coordinates.
                            int unpaddedPosition = hit.gappedSequence.toUnpaddedPosition(paddedPosition);
                            // Expected to hold because only gaps were counted in this column; if
                            // it does not, the read, its gaps and the column counts are passed as
                            // strings to the calls below, and the removal still goes ahead.
                            if (!hit.gappedSequence.isGap(paddedPosition)) {
                                com.nordedex.geneious.common.b.b.a("not a gap in sequence " + hit.sequenceIndex + " " + hit.getStart() + " -> " + hit.getEnd());
                                com.nordedex.geneious.common.b.b.a("gaps=" + hit.gappedSequence);
                                com.nordedex.geneious.common.b.b.a("index=" + i + " paddedPosition=" + paddedPosition + " unpaddedPosition=" + unpaddedPosition +
                                        " useIncrementalConsensusEvaluation=" + contig.countsAllocated + " intersectingSequencesSoFar=" + intersectingSequences + " of " + contig.sequenceCount);
                                int sequenceIndex = hit.sequenceIndex;
                                byte[] defline = forContig.blast.getBytes(sequenceIndex);
                                byte consensusBase = hit.readNucleotide(defline, i);
                                int score = forContig.scoreFor(hit, i);
                                com.nordedex.geneious.common.b.b.a("aCount=" + aCount + " cCount=" + cCount + " gCount=" + gCount + " tCount=" + tCount + " gapCount=" + gapCount + " totalCount=" + totalCount
                                        + " q=" + score + " c=" + consensusBase + " rev=" + hit.reversed);
                            }
                            hit.checkGaps();
                            hit.setGappedSequence(hit.gappedSequence.removeGap(unpaddedPosition), forContig);
                            hit.checkGaps();
                        } else {
                            // read begins after this position
                            hit.start--;
                        }
                    }
                }
                // Rewinding keeps the cache in step with the reads that were shortened or shifted.
                overlapCache.rewind();
                i--; // process this base again
                continue;
            } else if (gapCount > (totalCount/5) && doGapFilling && allowContigBoundsToChange && contig.countsAllocated && justFineTuneIfIncrementEvaluationIsOn) {
                    // Adds neighbouring gap counts outward one step at a time and stops once the
                    // sum exceeds a third of the total. Example: gapWindow 3, total 90, gaps 20 at
                    // i, 5 at i-1 and 8 at i+1 give 33 > 30. The minPosition and maxPosition
                    // columns themselves are never added.
                    int sum = gapCount;
                    int window = gapWindow;
                    for (int n = 1; n < window; n++) {
                        if (i-n > contig.minPosition) {
                            sum += contig.gapCounts[i-n-contig.minConsensusPosition];
                        }
                        if (i+n < contig.maxPosition) {
                            sum += contig.gapCounts[i+n-contig.minConsensusPosition];
                        }
                        if (sum > totalCount / 3) {
                            break;
                        }
                    }

                    if (sum > totalCount / 3) {
                        if (!haveAlreadyUpdated) {
                            overlapCache.advance(i);
                        }
                        haveAlreadyUpdated = true;
                        // there are a lot of gaps on nearby bases.
                        // we're going to move the bubble up to here!
                        boolean doIt = true;
                        // Histogram of gap offsets -window..+window, stored at index
                        // window+offset, so the centre column is gapHits[window].
                        int[] gapHits = new int[window*2+1];
                        // before we check the specific clusters of bases for balancedness, we need
                        // want to check that the there's no bias in the gap position
                        boolean oneLinesUp = false;
                        // Two tests over the cached reads: any read spanning the whole window must
                        // have a gap somewhere in it, or the move is cancelled; and at least one
                        // read covering i must show mixed bases both to its left and to its right
                        // of i.
                        for (int n = 0; n < overlapCache.getCount(); n++) {
                            AssemblyRead hit = overlapCache.getHit(n);
                            // only do this on sequences that span the whole window
                            if (hit.getEnd() >= i+window && hit.getStart() <= i-window) {
                                int paddedPosition = i - hit.getStart();
                                boolean hasGap = false;
                                for (int j = 0; j <= window; j++) {
                                    if (hit.gappedSequence.isGap(paddedPosition-j)) {
                                        hasGap = true;
                                        gapHits[window-j]++;
                                    }
                                    if (j > 0 && hit.gappedSequence.isGap(paddedPosition+j)) {
                                        hasGap = true;
                                        gapHits[window+j]++;
                                    }
                                }
                                if (!hasGap) {
                                    doIt = false;
                                    break;
                                }
                            }
                            if (!oneLinesUp && hit.getEnd() >= i && hit.getStart() <= i) {
                                int sequenceIndex = hit.sequenceIndex;
                                byte[] defline = forContig.blast.getBytes(sequenceIndex);
                                if (!isUnanimousInDirection(i, hit, defline, -1) && !isUnanimousInDirection(i, hit, defline, 1)) {
                                    oneLinesUp = true;
                                }
                            }
                        }

                        if (!oneLinesUp) {
                            doIt = false;
                        }

                        if (doIt) {
                            // The centre column must hold at least as many read gaps as every
                            // other offset; otherwise the cluster is not centred here and nothing
                            // moves.
                            for (int p = 0; p < gapHits.length; p++) {
                               if (gapHits[p] > gapHits[window]) {
                                   doIt = false;
                                   break;
                               }
                            }
                        }

                        if (doIt) {
                            // Rechecks the window rule over every read of the contig, not only the
                            // cached ones, because the edit loop below needs a gap in each
                            // spanning read and throws otherwise.
                            for (int n = 0; n < contig.sequenceCount; n++) {
                                AssemblyRead hit = contig.sequences[n];
                                // only do this on sequences that span the whole window
                                if (!(hit.getEnd() >= i+window && hit.getStart() <= i-window)) {
                                    continue;
                                }
                                int paddedPosition = i - hit.getStart();
                                boolean hasGap = false;
                                for (int j = 0; j <= window; j++) {
                                    if (hit.gappedSequence.isGap(paddedPosition+j) || hit.gappedSequence.isGap(paddedPosition-j)) {
                                        hasGap = true;
                                        break;
                                    }
                                }
                                if (!hasGap) {
                                    com.nordedex.geneious.common.b.b.a("No gap for sequence "+hit.sequenceIndex+" at "+hit.getStart()+" -> "+hit.getEnd());
                                    overlapCache.logOverlaps();
                                    throw new IllegalStateException();
                                }
                            }
                            // Each read covering i gives up one column near i: at each distance j
                            // it checks, in order, running off its start, running off its end, a
                            // gap j to the right and a gap j to the left. Its stored base counts
                            // between i and that spot are moved one column with paired
                            // adjustCounts calls so they stay in line with the edited read.
                            for (int n = 0; n < contig.sequenceCount; n++) {
                                AssemblyRead hit = contig.sequences[n];
                                // only do this on sequences that are intersecting the central base
                                if (hit.getEnd() >= i) {

                                    if (hit.getStart() <= i) {
                                        int paddedPosition = i - hit.getStart();
                                        // find the first gap...
                                        boolean hasGap = false;
                                        for (int j = 0; j <= window; j++) {
                                            if ( i-j < hit.getStart()) {
                                                // Growing minPosition must be followed by
                                                // ensureArrays before adjustCounts writes into
                                                // column i-n2-1.
                                                if (hit.getStart() == contig.minPosition) {
                                                    contig.minPosition--;
                                                    ContigConsensusUtils.ensureArrays(contig, forContig);
                                                }
                                                for (int n2 = 0; n2 < j; n2++) {
                                                    contig.adjustCounts(forContig, hit, i - n2, i - n2, false);
                                                    contig.adjustCounts(forContig, hit, i - n2, i - n2 - 1, true);
                                                }
                                                hit.start--;
                                                hasGap = true;

                                                break;
                                            } else if ( i+j > hit.getEnd()) {
                                                if (hit.getEnd() == contig.maxPosition) {
                                                    contig.maxPosition++;
                                                    ContigConsensusUtils.ensureArrays(contig, forContig);
                                                }
                                                for (int n2 = 0; n2 < j; n2++) {
                                                    contig.adjustCounts(forContig, hit, i + n2, i + n2, false);
                                                    contig.adjustCounts(forContig, hit, i + n2, i + n2 + 1, true);
                                                }
                                                hasGap = true;
                                                break;

                                            } else if (hit.gappedSequence.isGap(paddedPosition+j)) {
                                                // need to move each subsequent locus up one space...
                                                for (int n2 = 0; n2 < j; n2++) {
                                                    contig.adjustCounts(forContig, hit, i + n2, i + n2, false);
                                                    contig.adjustCounts(forContig, hit, i + n2, i + n2 + 1, true);
                                                }
                                                contig.adjustCounts(forContig, hit, i + j, i + j, false);
                                                hit.checkGaps();
                                                hit.setGappedSequence(hit.gappedSequence.removeGap(hit.gappedSequence.toUnpaddedPosition(paddedPosition + j)), forContig);
                                                hit.checkGaps();
                                                hasGap = true;
                                                break;
                                            } else if (hit.gappedSequence.isGap(paddedPosition-j)) {
                                                // j == 0 cannot reach this branch, because a gap at
                                                // column i itself matches the right-hand test first.
                                                assert j > 0;
                                                for (int n2 = 0; n2 < j; n2++) {
                                                    contig.adjustCounts(forContig, hit, i - n2, i - n2, false);
                                                    contig.adjustCounts(forContig, hit, i - n2, i - n2 - 1, true);
                                                }
                                                contig.adjustCounts(forContig, hit, i - j, i - j, false);
                                                hit.setGappedSequence(hit.gappedSequence.removeGap(hit.gappedSequence.toUnpaddedPosition(paddedPosition - j)), forContig);
                                                hit.checkGaps();
                                                hasGap = true;
                                                break;
                                            }
                                        }
                                        if (!hasGap) {
                                            throw new IllegalStateException();
                                        }
                                    } else {
                                        // read begins after this position
                                        if (hit.getStart() == contig.minPosition) {
                                            contig.minPosition--;
                                            ContigConsensusUtils.ensureArrays(contig, forContig);
                                        }
                                        hit.start--;
                                    }
                                }
                            }
                            // remove the extra end of the contig
                            ContigConsensusUtils.removeLastBase(contig, i);
                            overlapCache.rewind();
                            i--; // process this base again
                            continue;
                        }
                    }
            }


            // Best non-gap base, checked in the order A, T, G, C; on a tie the earlier base stays,
            // and it stays 0 when no base scored.
            int max = 0;
            byte bestCalledBase = 0;
            // pick the best called base at this site
            if (aCount > max) {
                bestCalledBase = 'A';
                max = aCount;
            }
            if (tCount > max) {
                bestCalledBase = 'T';
                max = tCount;
            }
            if (gCount > max) {
                bestCalledBase = 'G';
                max = gCount;
            }
            if (cCount > max) {
                bestCalledBase = 'C';
                max = cCount;
            }
            // The column holds both gaps and bases. Outside the final pass that is enough; on the
            // final pass the bases must outweigh the gaps. Example: max 40 with 30 gaps qualifies,
            // while 50 gaps does not and is left to the test below.
            boolean fixGapInconsistency = gapCount > 0 && max > 0 && (!isFinalPass || gapCount < max);
            if (appendingMergedContig == 2) {
                fixGapInconsistency = true;
            }
            if (i < minHitCircularIndex || i >= maxHitCircularIndex) {   // we're in the bits we shouldn't look at
                fixGapInconsistency = false;
            }
            // Gives a gap-heavy column a second chance: reads with a gap here whose bases to the
            // right all agree and whose last base is the best called base add their score to sum.
            // Example: max 40, gapCount 50, sum 15 gives 50 < 55, so fixing is switched on.
            boolean haveQualityIssue = gapCount > 0 && max > 0 && !fixGapInconsistency;
            if (haveQualityIssue) {
                int sum = 0;
                for (int n = 0; n < overlapCache.getCount(); n++) {
                    AssemblyRead hit = overlapCache.getHit(n);
                    if (!(hit.getStart() <= i && i <= hit.getEnd())) {
                        continue;
                    }
                    int sequenceIndex = hit.sequenceIndex;
                    byte[] defline = forContig.blast.getBytes(sequenceIndex);
                    byte consensusBase = hit.readNucleotide(defline, i);
                    if (consensusBase != '-' || !isUnanimousInDirection(i, hit, defline, 1)) {
                        continue;
                    }
                    if (hit.readNucleotide(defline, hit.getEnd()) != bestCalledBase) {
                        continue;
                    }
                    sum += forContig.scoreFor(hit, i);
                }
                if (gapCount < sum + max) {
                    fixGapInconsistency = true;
                }
            }
            // Closing gaps runs five states over the same cached reads. State 0 counts the reads
            // covering i, how many of them show the best base there, and the longest gap run
            // before that base. State 1 marks the reachable run lengths in gapFlanks. State 2
            // scores them. States 3 and 4 close gaps in covering reads and in reads starting right
            // of i.
            if (allowContigBoundsToChange && (fixGapInconsistency)) {
                boolean useScores = false;
                boolean change = false;
                int filledGap = 0;

                if (!haveAlreadyUpdated) {
                    overlapCache.advance(i);
                    haveAlreadyUpdated = true;
                }

                haveAlreadyUpdated = true;
                int alignmentScore = 0;
                int middleIntersecting = 0;
                int maxGapLengthToConsider = 0;
                int[] gapFlanks = null;
                for (int state = 0; state < 5; state++) {
                    if (state == 1) {   // we've got the scores - now work out if we want to replace the gap.
                        // Exact scores are used only when exactly two reads cover i; otherwise
                        // read counts are used. With no gap run found, nothing can be closed.
                        useScores = middleIntersecting == 2;
                        if (maxGapLengthToConsider == 0) {
                            break;
                        }
                        gapFlanks = new int[maxGapLengthToConsider];
                        Arrays.fill(gapFlanks, -1);
                    }

                    // Cutoffs come from either max or the read count. Example: alignmentScore 8
                    // gives weak 8, strong 10, and weaker 8 on the final pass or 10 otherwise.
                    int cutoffWeak = useScores ? max : alignmentScore;
                    int cutoffStrong = cutoffWeak + cutoffWeak / 4;
                    int cutoffWeaker = cutoffWeak + (isFinalPass ? 0 : cutoffWeak/4);

                    for (int hitIndex = 0; hitIndex < overlapCache.getCount(); hitIndex++) {
                        AssemblyRead hit = overlapCache.getHit(hitIndex);
                        // Takes reads covering i, plus reads that start at most minIndex columns
                        // right of i.
                        if (!(i + minIndex >= hit.getStart() && i <= hit.getEnd())) {
                            continue;
                        }

                        int sequenceIndex = hit.sequenceIndex;
                        boolean alignedToTheRight = hit.getStart() > i;
                        byte[] defline = forContig.blast.getBytes(sequenceIndex);
                        if (state == 0 && !alignedToTheRight) {
                            middleIntersecting++;
                            if (hit.readNucleotide(defline, i) == bestCalledBase) {
                                alignmentScore++;
                            }
                        }
                        if (state == 2 && !alignedToTheRight) {
                            // For each marked run length k, adds support for the best base at
                            // column i+1+k from the covering reads; the loop below then subtracts
                            // the weight of gap reads whose run stops at that same column.
                            int pos = i + 1;
                            for (int index = 0; index < gapFlanks.length; index++) {
                                if (gapFlanks[index] >= 0 && pos >= hit.getStart() && pos <= hit.getEnd()) {
                                    if (hit.readNucleotide(defline, pos) == bestCalledBase) {
                                        gapFlanks[index] += useScores ? forContig.scoreFor(hit, pos) : 1;
                                    }
                                }
                                pos++;
                            }
                        }
                        if (hit.getNucleotide(defline, i) == '-') {
                            int pos = i + 1;
                            int gapCount2 = 0;
                            int gap = Integer.MIN_VALUE;
                            boolean isCircularNoGapNeeded = false;
                            // && binds tighter than ||, so the scan runs right over gaps and
                            // best-base columns while inside the read. On the final pass it also
                            // reaches the read's last column once, unless a stop was already found
                            // or the column lies past maxHitCircularIndex.
                            while (pos <= hit.getEnd() &&
                                    (hit.getNucleotide(defline, pos) == '-' || hit.getNucleotide(defline, pos) == bestCalledBase) ||
                                    (pos == hit.getEnd() && isFinalPass && !isCircularNoGapNeeded && pos <= maxHitCircularIndex)) {
                                // Each stop has run index gapCount2 = pos-i-1. Example: gaps at i
                                // and i+1 with the best base at i+2 give index 1, so state 0
                                // records length 2.
                                boolean found = hit.getNucleotide(defline, pos) == bestCalledBase;
                                if (found || (pos == hit.getEnd() && isFinalPass && !isCircularNoGapNeeded)) {
                                    isCircularNoGapNeeded = true;
                                    if (state == 0) {
                                        maxGapLengthToConsider = Math.max(maxGapLengthToConsider, gapCount2+1);
                                    }
                                    if (state == 1) {
                                        gapFlanks[gapCount2] = 0;
                                    }
                                    if (state == 2) {
                                        gapFlanks[gapCount2] -= useScores ? forContig.scoreFor(hit, pos) : 1;
                                    }
                                    if (state == 3 && !alignedToTheRight ||
                                            (state == 4 && alignedToTheRight)) {
                                        if (gap == Integer.MIN_VALUE) {
                                            gap = pos;
                                        }
                                        // A read ending within 8 columns of i whose bases right of
                                        // i all agree gets the strong cutoff, and on the final
                                        // pass any real best-base stop is accepted.
                                        boolean nearTheEnd = false;
                                        if (!alignedToTheRight && i >= hit.getEnd() - 8) {
                                            boolean above = isUnanimousInDirection(i, hit, defline, 1);
                                            nearTheEnd = above;
                                        }
                                        int cutoff = nearTheEnd ? cutoffStrong : cutoffWeaker;
                                        // A stop is accepted when the flank score at its distance
                                        // does not exceed the cutoff. Example: gapFlanks[1] = 6
                                        // with cutoff 8 is accepted.
                                        boolean looksReasonable = (found && gapFlanks[gapCount2] <= cutoff);
                                        if (nearTheEnd && found && isFinalPass) {
                                            looksReasonable = true;
                                        }
                                        // When the stop is the read's own end on the final pass,
                                        // it is accepted if any consensus base from i to gap-1
                                        // differs from the consensus at i-1.
                                        if (!alignedToTheRight && isFinalPass && gap == hit.getEnd()) {
                                            boolean foundDiscordant = false;
                                            for (int j = i; j < gap; j++) {
                                                if (contig.consensusBaseAt(i - 1) != contig.consensusBaseAt(j)) {
                                                    foundDiscordant = true;
                                                }
                                            }
                                            if (foundDiscordant) {
                                                looksReasonable = true;
                                            }
                                        }
                                        // Reads starting right of i are rejected if their first
                                        // stop is not i+1 and does not hold the best base. They
                                        // are also rejected if their first base agrees with the
                                        // consensus there while a consensus column from i+1 to pos
                                        // holds another base, or, on the final pass, if no state-3
                                        // fill has happened yet.
                                        if (alignedToTheRight) {
                                            byte startBase = hit.readNucleotide(defline, hit.getStart());
                                            boolean isAgreement = startBase == contig.consensus[hit.getStart() - contig.minConsensusPosition];
                                            if (gap != i + 1 && hit.readNucleotide(defline, gap) != bestCalledBase) {
                                                looksReasonable = false;
                                            }
                                            for (int j = i + 1; j <= pos; j++) {
                                                // We're projecting onto an existing contig.
                                                byte existinqBase = contig.consensus[j - contig.minConsensusPosition];
                                                if (isAgreement && !(existinqBase == '-' || existinqBase == startBase)) {
                                                    looksReasonable = false;
                                                }
                                            }
                                            if (filledGap == 0 && isFinalPass && isAgreement) {
                                                looksReasonable = false;
                                            }
                                        }
                                        if (looksReasonable) {
                                            // Number of columns removed from the read. Example: i
                                            // = 50 and gap = 52 cut 2.
                                            int numberToCut = gap - i;

                                            boolean corrected = false;
                                            // The read's contribution is taken out of columns
                                            // i..gap before the edit and put back afterwards, so
                                            // the stored counts follow the new layout.
                                            if (contig.countsAllocated) {
                                                for (int seqPos = i; seqPos <= gap; seqPos++) {
                                                    if (seqPos >= hit.getStart()) {
                                                        contig.updateColumn(forContig, hit, seqPos, false);
                                                    }
                                                }
                                            }
                                            hit.checkGaps();
                                            // There are three edit shapes: trim at the read's end
                                            // (a linear contig's bounds are marked for
                                            // recalculation if this read defined maxPosition);
                                            // close at the start of a read lying right of i and
                                            // move its start left; or close inside the read at
                                            // offset i-start.
                                            if (hit.getEnd() == gap) {
                                                corrected = true;
                                                if (hit.getEnd() == contig.maxPosition && !contig.isCircular()) {
                                                    contigBoundsChanged = true;
                                                }
                                                hit.setGappedSequence(hit.gappedSequence.closeGapsAtEnd(hit.offset - 1, numberToCut), forContig);
                                            } else if (hit.getStart() > i) {
                                                hit.gappedSequence = hit.gappedSequence.closeGapsAtStart(1, numberToCut);
                                                hit.start -= numberToCut;
                                            } else {
                                                hit.setGappedSequence(hit.gappedSequence.closeGaps(i - hit.getStart(), numberToCut), forContig);
                                            }
                                            hit.checkGaps();
                                            if (contig.countsAllocated) {
                                                contig.updateColumn(forContig, hit, i, true);
                                                // After an end trim the read no longer reaches
                                                // i+1..gap, so only column i gets its contribution
                                                // back.
                                                if (!corrected) {
                                                    for (int seqPos = i + 1; seqPos <= gap; seqPos++) {
                                                        contig.updateColumn(forContig, hit, seqPos, true);
                                                    }
                                                }
                                            }

                                            hit.checkGaps();
                                            change = true;
                                            if (state == 3) {
                                                filledGap = 1;
                                            }

                                            // advance this one...
                                            overlapCache.clipEnd(gap);
                                            break;
                                        }
                                    }
                                }
                                pos++;
                                gapCount2++;
                            }
                        }
                    }
                }
                // Any closed gap changed column i, so it is evaluated again.
                if (change) {
                    i--;
                }
            }

        }

        // Bounds are recalculated once, after all columns, rather than after each end trim.
        if (contigBoundsChanged) {
            contig.recalculateBounds();
        }
    }

    /**
     * Walks from i toward the read's end (direction 1) or start (-1), skipping gaps; it returns
     * true when all non-gap bases are the same or there are none, including when i lies outside
     * the read. Example: A - A A gives true; A C gives false.
     */
    private static boolean isUnanimousInDirection(int i, AssemblyRead hit, byte[] defline, int direction) {
        byte commonBase = 0;
        boolean commonality = true;
        for (int j = i; j <= hit.getEnd() && j >= hit.getStart(); j += direction) {
            byte hitBase = hit.readNucleotide(defline, j);
            if (hitBase == '-') {
                continue;
            }
            if (commonBase == 0) {
                commonBase = hitBase;
            }
            if (hitBase != commonBase) {
                commonality = false;
                break;
            }
        }
        return commonality;
    }

    /**
     * Recomputes and stores the consensus of column i from the stored arrays, so the per-base
     * counts must be allocated.
     */
    public static byte consensusAt(FastDeNovoAssemblyContig contig, int i) {
        int originalReadIndex = i - contig.minConsensusPosition;
        return computeConsensusBase(contig, i, contig.aCounts[originalReadIndex], contig.cCounts[originalReadIndex], contig.gCounts[originalReadIndex], contig.tCounts[originalReadIndex], contig.gapCounts[originalReadIndex], contig.totalCounts[originalReadIndex]);
    }

    /**
     * Picks the highest count in the order A, C, G, T, gap, keeping the earlier one on a tie, then
     * the runner-up excluding the winner. A winner at or below half the total is rechecked against
     * half of the non-gap total. Example: total 100, A 45, gap 40 gives a threshold of 30, so A
     * stays; gap 45, A 35 gives 27, so A replaces the gap. All-zero counts give N.
     */
    private static byte computeConsensusBase(FastDeNovoAssemblyContig contig, int i, int aCount, int cCount, int gCount, int tCount, int gapCount, int totalCount) {
        if (aCount < 0 || cCount < 0 || gCount < 0 || tCount < 0 || gapCount < 0 || totalCount < 0) {
            throw new IllegalArgumentException("at index=" + i + " aCount=" + aCount + " cCount=" + cCount + " gCount=" + gCount + " tCount=" + tCount + " gapCount=" + gapCount + " totalCount=" + totalCount +
                    " in contig.numberOfSequences=" + contig.sequenceCount + " circularLength=" + contig.circularLength + " length=" + contig.getLength());
        }
        int originalReadIndex = i - contig.minConsensusPosition;
        byte consensusBase = 0;
        int score = 0;
        if (aCount > score) {
            consensusBase = 'A';
            score = aCount;
        }
        if (cCount > score) {
            consensusBase = 'C';
            score = cCount;
        }
        if (gCount > score) {
            consensusBase = 'G';
            score = gCount;
        }
        if (tCount > score) {
            consensusBase = 'T';
            score = tCount;
        }
        if (gapCount > score) {
            consensusBase = '-';
            score = gapCount;
        }

        int secondGuessBase = 0;
        int secondGuessScore = 0;

        if (consensusBase != 'A' && aCount > secondGuessScore) {
            secondGuessScore = aCount;
            secondGuessBase = 'A';
        }
        if (consensusBase != 'C' && cCount > secondGuessScore) {
            secondGuessScore = cCount;
            secondGuessBase = 'C';
        }
        if (consensusBase != 'G' && gCount > secondGuessScore) {
            secondGuessScore = gCount;
            secondGuessBase = 'G';
        }
        if (consensusBase != 'T' && tCount > secondGuessScore) {
            secondGuessScore = tCount;
            secondGuessBase = 'T';
        }
        if (consensusBase != '-' && gapCount > secondGuessScore) {
            secondGuessScore = gapCount;
            secondGuessBase = '-';
        }

        if (score <= (totalCount / 2)) {    // 50% accuracy - call it an N!
            int correctedThreshold = (totalCount - gapCount) / 2;
            if (consensusBase == '-') {
                if (secondGuessScore > correctedThreshold) {
                    consensusBase = (byte) secondGuessBase;
                } else {
                    consensusBase = (byte) 'N';
                }
            } else if (score <= correctedThreshold) {
                consensusBase = (byte) 'N';
            }
        }

        contig.consensus[originalReadIndex] = consensusBase;
        contig.totalCounts[originalReadIndex] = totalCount;
        // this is the highest level of agreement for this site...
        if (secondGuessBase != '-' && consensusBase != '-') {
            contig.qualitySum = Math.max(contig.qualitySum, secondGuessScore);
        }


        return consensusBase;
    }

    /**
     * Orientation is decided in order: a strict majority of reads whose isForwardRead field equals
     * their reversed flag; then, for two reads with one reversed and different names, the name
     * pairs; then, on an even tie of reversed flags, comparing the summed overhangs; otherwise the
     * majority of reversed flags. Note that forwards counts reads whose reversed flag is set.
     */
    public static boolean isContigForward(AssemblyContext forContig, FastDeNovoAssemblyContig contig, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences) {
        int forwards = 0;
        int conclusiveReads = 0;
        int correctlyOrientedReads = 0;
        long leftOverhang = 0;
        int rightOverhang = 0;
        for (int i = 0; i < contig.sequenceCount; i++) {
            AssemblyRead hit = contig.sequences[i];
            if (referencedSequences != null) {
                // Entries are looked up by sequenceIndex; null entries and non-sequence documents
                // add no vote.
                SequenceAlignmentDocument.ReferencedSequence referencedSequence = referencedSequences.get(hit.sequenceIndex);
                if (referencedSequence != null) {
                    AnnotatedPluginDocument readDoc = referencedSequence.getReferencedDocument();
                    if (DocumentType.isSequence(readDoc)) {
                        Boolean isForwardRead = (Boolean) readDoc.getFieldValue("isForwardRead");
                        if (isForwardRead != null) {
                            conclusiveReads++;
                            if (isForwardRead == hit.reversed) {
                                correctlyOrientedReads++;
                            }
                        }
                    }
                }
            }

            if (hit.reversed) {
                forwards++;
            }
            leftOverhang += hit.getLeftOverhang();
            rightOverhang += hit.getRightOverhang();
        }
        // Example: 4 conclusive reads with 2 agreeing is a tie and falls through; with 3 agreeing
        // the method returns true. 3 conclusive with 1 agreeing returns false, since 1 > 1 fails.
        if (conclusiveReads > 0) {
            if (conclusiveReads % 2 == 1 || correctlyOrientedReads != conclusiveReads / 2) {
                // majority rules
                return correctlyOrientedReads > conclusiveReads / 2;
            }
        }

        // special handling for 2-sequence contigs!
        if (contig.sequenceCount == 2 && forwards == 1) {
            AssemblyRead hit1 = contig.sequences[0];
            AssemblyRead hit2 = contig.sequences[1];

            String name1 = forContig.getDocument(hit1.sequenceIndex).getName();
            String name2 = forContig.getDocument(hit2.sequenceIndex).getName();
            if (!name1.equals(name2)) {
                if (firstNameIsForward(forContig, name1, name2)) {
                    return hit1.reversed;
                } else {
                    // if the first sequence isn't forward, the second one must be!
                    return hit2.reversed;
                }
            }
        }
        if ((contig.sequenceCount % 2 == 0) && forwards == contig.sequenceCount / 2) {
            return leftOverhang > rightOverhang;
        }
        return forwards > contig.sequenceCount / 2;

    }

    /**
     * The first pair in forContig.logLines where each name holds exactly one side decides.
     * Example: with pair Forward/Reverse, the names "x_Forward" and "x_Reverse" give true. If no
     * pair decides, the name that sorts first lexicographically is taken as forward.
     */
    private static boolean firstNameIsForward(AssemblyContext forContig, String name1, String name2) {
        for (List<String> forwardReversePair : forContig.logLines) {
            String forwardSubstring = forwardReversePair.get(0);
            String reverseSubstring = forwardReversePair.get(1);

            if (name1.contains(forwardSubstring) && name2.contains(reverseSubstring) &&
                    !name1.contains(reverseSubstring) && !name2.contains(forwardSubstring)) {
                return true;
            } else if (name1.contains(reverseSubstring) && name2.contains(forwardSubstring) &&
                    !name1.contains(forwardSubstring) && !name2.contains(reverseSubstring)) {
                return false;
            }
        }
        // make a guess...
        return name1.compareTo(name2) < 0;
    }

    /**
     * Splits the preference on commas, dropping empty entries, trims each entry and splits it on
     * "/", keeping only entries with exactly two parts. Example: "A/B, C" gives [[A, B]]. Spaces
     * around the "/" are not trimmed.
     */
    static List<List<String>> getForwardReversePairs() {
        String setting = UserEditablePreferences.getStringSettingIfNotPresent("Assembly.ForwardReverseNamePairs", "Forward/Reverse, LCO-1490/HCO-2198, L786/L740");
        List<List<String>> result = new ArrayList<List<String>>();
        for (String pair : Splitter.on(",").omitEmptyStrings().splitToList(setting)) {
            List<String> forwardReversePair = Splitter.on("/").splitToList(pair.trim());
            if (forwardReversePair.size() != 2) {
                continue;
            }
            result.add(forwardReversePair);
        }
        return result;
    }

    /**
     * Folds the last innerLength bases onto the first innerLength bases by adding the sum of columns together
     */
    public static void foldCircularOverlap(FastDeNovoAssemblyContig contig) {
        // Folding needs the per-base arrays; without them nothing can be summed.
        if (!contig.countsAllocated) {
            throw new IllegalStateException();
        }

        // The column minPosition+k is paired with minPosition+circularLength+k. Example:
        // minPosition 0, circularLength 90, length 100 gives 10 pairs, 0 with 90 through 9 with
        // 99.
        int innerLength = contig.getLength() - contig.circularLength;

        for (int i = 0; i < innerLength; i++) {
            int firstIndex = i + contig.minPosition - contig.minConsensusPosition;
            int secondIndex = i + contig.minPosition + contig.circularLength - contig.minConsensusPosition;

            addCountsPair(contig.aCounts, firstIndex, secondIndex);
            addCountsPair(contig.cCounts, firstIndex, secondIndex);
            addCountsPair(contig.gCounts, firstIndex, secondIndex);
            addCountsPair(contig.tCounts, firstIndex, secondIndex);
            addCountsPair(contig.gapCounts, firstIndex, secondIndex);
            addCountsPair(contig.totalCounts, firstIndex, secondIndex);
        }

        // Every column's consensus is recomputed, so the two copies of each folded column now call
        // the same base.
        for (int i = contig.minPosition; i <= contig.maxPosition; i++) {
            consensusAt(contig, i);
        }
    }

    /**
     * Both slots receive the sum, so the duplicated columns keep identical counts after folding.
     */
    private static void addCountsPair(int[] array, int firstIndex, int secondIndex) {
        int sum = (array[firstIndex] + array[secondIndex]);
        array[firstIndex] = sum;
        array[secondIndex] = sum;
    }


}
