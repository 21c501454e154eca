/*
 * Improves a multiple alignment held in a SequenceColumnIndex, where sequence 0 is the reference
 * row and every other index is a read, by sliding gaps inside rows and deleting columns that
 * contain only gaps. Three ready-made Step objects wrap the entry points: a forward-then-backward
 * sweep over blocks of read gaps, a four-pass run of gap moves on the reference and then on each
 * read, and a trimming pass that merges nearby reference gap runs. Every candidate move is judged
 * with the Scores matrix, indexed directly by the two characters being compared. All passes change
 * the shared columnIndex in place, so sequences and column bounds are fetched again after each
 * change. Long loops report to the ProgressListener and stop early when setProgress returns true.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.contig.SequenceCharSequenceWithGaps;
import com.nordedex.geneious.common.logs.Logs;

import jebl.evolution.align.scores.Scores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds only static methods and constants; all alignment state lives in the SequenceColumnIndex
 * passed in, so each pass sees the edits made by the one before.
 */
class GapOptimiser {
    /**
     * One optimisation pass that edits columnIndex in place; the three implementations below are
     * stateless and can be run in any order.
     */
    public static abstract class Step {
        public abstract void apply(Scores scores, SequenceColumnIndex columnIndex, ProgressListener progress);
    }

    /**
     * Slides blocks of read gaps in both directions and removes columns consisting entirely of gaps.
     */
    public static final Step leftRightPass = new Step() {
        @Override
        public void apply(Scores scores, SequenceColumnIndex columnIndex, ProgressListener progress) {
            shiftGaps(scores, columnIndex, true, progress);
        }
    };

    /**
     * Similar to leftRightPass, but can move gaps by more than one.
     */
    public static final Step fullOptimisation = new Step() {
        @Override
        public void apply(Scores scores, SequenceColumnIndex columnIndex, ProgressListener progress) {
            optimiseAll(scores, columnIndex, progress);
        }
    };

    /**
     * Slides gaps between nearby gap runs so they can be merged
     */
    public static final Step gapTrimming = new Step() {
        @Override
        public void apply(Scores scores, SequenceColumnIndex columnIndex, ProgressListener progress) {
            trimGapRuns(scores, columnIndex, progress);
        }
    };

    /**
     * Splits progress into two equal halves: a forward sweep, then a backward sweep over the
     * already edited alignment, both passing deleteColumns through unchanged.
     */
    static void shiftGaps(final Scores scores, SequenceColumnIndex columnIndex, boolean deleteColumns, final ProgressListener progress) {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
        shiftGapsInDirection(scores, columnIndex, deleteColumns, compositeProgress, 1);
        compositeProgress.beginNextSubtask();
        shiftGapsInDirection(scores, columnIndex, deleteColumns, compositeProgress, -1);
    }

    /**
     * Walks the columns in direction iterate (1 or -1) and collects runs of consecutive columns
     * where at least half the reads present have a gap, ignoring the reference. When a column
     * breaks the run, the run is handed to shiftGapBlock. The loop bound is read from sequence 0
     * on every iteration because shiftGapBlock may delete columns and shorten it.
     */
    static void shiftGapsInDirection(final Scores scores, SequenceColumnIndex columnIndex, boolean deleteColumns, final ProgressListener progress, int iterate) {
        int startGap = -1;

        int gapCountReads;
        int readCount;
        boolean haveGoodGap = false;
        boolean nextGoodGap = false;

        int lastI = 0;
        for (int i = iterate > 0 ? 0 : columnIndex.getSequence(0).length() - 1 ; i >= 0 && i < columnIndex.getSequence(0).length(); i += iterate) {
            // Progress is checked every 100 columns; offset is the distance covered from the
            // starting end, and it is clamped to the previous value so the reported fraction never
            // falls after deletions shorten the alignment.
            if(i %100 == 0) {
                int index = columnIndex.getSequence(0).length();
                int offset = iterate > 0 ? i : index - 1 - i;
                if(offset < lastI) {
                    offset = lastI;
                }
                lastI = offset;
                if(progress.setProgress(offset / (double)index)) {
                    return;
                }
            }
            gapCountReads = 0;
            readCount = 0;
            // Only sequences present at column i are counted; index 0 is skipped so the reference
            // never decides whether a column is a gap column.
            for (int index : columnIndex.getSequenceIndicesAt(i)) {
                if(index == 0) {
                    continue;
                }
                readCount++;
                if(columnIndex.getSequence(index).isGap(i)) {
                    gapCountReads++;
                }
            }
            // Integer division makes the half rule lenient: with 5 reads, 5 / 2 = 2, so 2 gaps
            // already qualify. The stricter rule needs at least 3 reads and 3 * 2 / 3 = 2 gaps
            // with 3 reads, or 4 with 6.
            boolean isGoodGap = gapCountReads >= readCount / 2 && gapCountReads > 0;
            nextGoodGap = gapCountReads >= readCount * 2 / 3 && gapCountReads > 0 && readCount >= 3;
            if(isGoodGap) {
                // startGap marks the first column of the run; haveGoodGap starts from that
                // column's strict test and is ANDed for every later column, so it stays true only
                // if every column in the block passed the two-thirds rule.
                if(startGap < 0) {
                    startGap = i;
                    haveGoodGap = nextGoodGap;
                }
                haveGoodGap = haveGoodGap && nextGoodGap;
                continue;
            }
            // A run is closed only by a column that fails the test, so a run that reaches the end
            // of the alignment is never processed. Going forward the block is [startGap, i - 1];
            // going backward startGap is the higher column, so the block is [i + 1, startGap].
            if(startGap >= 0) {
                int columnsRemoved = shiftGapBlock(scores, columnIndex, deleteColumns ? (iterate > 0 ? startGap : i + 1) : (iterate > 0 ? startGap : i + 1), iterate > 0 ? i - 1 : startGap, haveGoodGap, deleteColumns, iterate);
                // Going forward, deleted columns lie before i, so the column that was at i moves
                // left by columnsRemoved; pulling i back by the same amount lets the scan continue
                // just after it. Going backward, deletions lie above i and i is still valid.
                i = iterate > 0 ? i - columnsRemoved : i;
            }
            startGap = -1;
        }
    }

    /**
     * @param scores used for scoring the alignment
     * @param columnIndex index for the read data
     * @param start start column of the gap block
     * @param end end column of the gap block
     * @param deleteGapColumnsIfPossible true if any columns of all gaps should be removed at the end of this method
     * @return number of columns removed (if any)
     */
    private static int shiftGapBlock(Scores scores, SequenceColumnIndex columnIndex, int start, int end, boolean multipleReadSlide, boolean deleteGapColumnsIfPossible, int iterate) {
        // Shifts the bases of each read that overlaps the block out of the gap columns, either
        // when the score against the other reads does not drop or, for a reference-gap block,
        // unconditionally.
        int gapLength = end - start + 1;
        // isAllGaps tells whether the reference itself is a gap over the whole block; only then is
        // the unscored multi-read shift below allowed.
        boolean isAllGaps = true;
        for (int i = start; i <= end; i++) {
            if(!columnIndex.getSequence(0).isGap(i)) {
                isAllGaps = false;
                break;
            }
        }

        int blockMaxLength = 20; //max length of a block to push

        boolean hadAction = false;
        // Index 0 may still be among the overlapping sequences, so it is skipped inside the loop.
        for (int readIndex : columnIndex.getSequenceIndicesInRange(start, end)) {
            //index 0 is the reference sequence, which is not moved here
            if(readIndex == 0) {
                continue;
            }
            SequenceCharSequenceWithGaps read = columnIndex.getSequence(readIndex);

            // Despite the names, these loops step over the read's gaps at each edge of the block
            // to find its first and last base inside the block, stopping at end and start
            // respectively.
            int gapStartColumn = start;
            while(gapStartColumn < end && read.isGap(gapStartColumn)) {
                gapStartColumn++;
            }
            int gapEndColumn = end;
            while(gapEndColumn > start && read.isGap(gapEndColumn)) {
                gapEndColumn--;
            }
            // leadingGapsEndCol is the read's first base column and trailingGapsStartColumn its
            // last base column, so the two lengths are the base spans that would move on each
            // side. For example, with 10 leading gaps, the last base at 49, and bases found at
            // column 21 inside block 20..22, trailingGapLength = 49 - 21 + 1 = 29 and
            // leadingGapLength = 21 - 10 + 1 = 12.
            int leadingGapsEndCol = read.getLeadingGapsLength();
            int trailingGapsStartColumn = read.getTrailingGapsStartIndex() - 1;
            int trailingGapLength =  trailingGapsStartColumn - gapStartColumn + 1;
            int leadingGapLength = gapEndColumn - leadingGapsEndCol + 1;

            int readGapLength = gapEndColumn - gapStartColumn + 1;
            //a run of gaps directly beside the block is treated like the read's leading / trailing gaps
            if(leadingGapLength > readGapLength && start - readGapLength >= 0 && isGapRun(read, start - readGapLength, start)) {
                leadingGapLength = readGapLength;
                leadingGapsEndCol = gapStartColumn;
            }
            if(trailingGapLength > readGapLength && end + readGapLength < read.length() && isGapRun(read, end + 1, end + readGapLength + 1)) {
                trailingGapLength = readGapLength;
                trailingGapsStartColumn = gapEndColumn;
            }
            // A span is only moved if it is at most 20 columns longer than the block itself.
            int slideGapLength = blockMaxLength + end - start + 1;
            // These are the shift distances for the two directions: from the read's first base in
            // the block to the block end, or from the block start to its last base in the block.
            int gapLengthInSlidingGap = end - gapStartColumn + 1;
            int gapLengthInNonSlidingGap = gapEndColumn - start + 1;
            boolean canShiftGapLeft = false;
            boolean canShiftGapRight = false;

            // Each direction needs a base at the moving edge, a span within slideGapLength, and,
            // for the forward offset, a landing position still inside the read's length; the
            // backward offset must not go past the read's first base column.
            canShiftGapLeft = !read.isGap(gapStartColumn) && trailingGapLength <= slideGapLength && trailingGapsStartColumn + gapLengthInSlidingGap < read.length();

            canShiftGapRight = !read.isGap(gapEndColumn) && leadingGapLength <= slideGapLength && leadingGapsEndCol >= gapLengthInNonSlidingGap;

            // The forward sweep only tries the positive offset and the backward sweep only the
            // negative one; trySlideGap applies the move when the score does not fall.
            if(iterate > 0 && canShiftGapLeft && trySlideGap(scores, columnIndex, readIndex, gapStartColumn, trailingGapsStartColumn, gapLengthInSlidingGap)) {
                hadAction = true;
            }else if(iterate < 0 && canShiftGapRight && trySlideGap(scores, columnIndex, readIndex, leadingGapsEndCol, gapEndColumn, -gapLengthInNonSlidingGap)) {
                hadAction = true;
            }else if(isAllGaps && multipleReadSlide && gapLength > 1){
                //If it hasn't changed at this point, if all gaps & multi read enabled & the gap block is > 1
                if(canShiftGapLeft && canShiftGapRight) {
                    //If both directions are possible, keep the one that moves the shorter run
                    if(leadingGapLength < trailingGapLength) {
                        canShiftGapLeft = false;
                    }else {
                        canShiftGapRight = false;
                    }
                }
                if(iterate > 0 && canShiftGapLeft) {
                    columnIndex.shiftSequence(readIndex, gapStartColumn, gapLengthInSlidingGap, trailingGapsStartColumn - gapStartColumn + 1);
                    hadAction = true;
                }
                if(iterate < 0&& canShiftGapRight) {
                    columnIndex.shiftSequence(readIndex, leadingGapsEndCol, -gapLengthInNonSlidingGap, gapEndColumn - leadingGapsEndCol + 1);
                    hadAction = true;
                }
            }
        }

        // Columns are only checked for deletion after at least one read moved, and the count is
        // returned so the forward caller can correct its column index.
        if(hadAction && deleteGapColumnsIfPossible) {
            return removeGapColumns(columnIndex, start, end);
        }
        return 0;
    }

    /**
     * Scores the read's span against the other reads where it sits now and where it would sit
     * after an offset of iterateAmt; ties count as improvements, so a move that changes nothing in
     * score is still made.
     */
    private static boolean trySlideGap(Scores scores, SequenceColumnIndex columnIndex, int readIndex, int gapStartColumn, int gapEndColumn, int iterateAmt) {
        int gapLength = gapEndColumn - gapStartColumn + 1;
        // Both scores take the read's characters from the same columns; only the columns of the
        // other reads they are paired with differ.
        float valHere = columnScore(scores, columnIndex, readIndex, gapStartColumn, gapStartColumn, gapLength);
        float valThere = columnScore(scores, columnIndex, readIndex, gapStartColumn, gapStartColumn + iterateAmt, gapLength);
        if(valThere >= valHere) {
            columnIndex.shiftSequence(readIndex, gapStartColumn, iterateAmt, gapEndColumn - gapStartColumn + 1);
            return true;
        }
        return false;
    }

    /**
     * Sums, over every read other than the reference and readIndex that is present anywhere in the
     * target range, the pairwise score of the read's characters from readColumn against that
     * read's characters from referenceColumn.
     */
    private static float columnScore(Scores scores, SequenceColumnIndex columnIndex, int readIndex, int readColumn, int referenceColumn, int length) {
        float score = 0;
        for (int otherIndex : columnIndex.getSequenceIndicesInRange(referenceColumn, referenceColumn + length - 1)) {
            if(otherIndex == 0 || otherIndex == readIndex) {
                continue;
            }
            score += scoreGapRun(scores, columnIndex.getSequence(readIndex),readColumn, columnIndex.getSequence(otherIndex), referenceColumn, length);
        }
        return score;
    }

    /**
     * Moves gaps backward and then forward, first allowing multi column moves of read gaps only where the reference
     * supports them, then without that restriction.
     */
    static void optimiseAll(Scores scores, SequenceColumnIndex columnIndex, ProgressListener progress) {
        // Progress is split into four equal parts, one per pass; each pass ends by removing
        // all-gap columns, so the next pass starts on a compacted alignment.
        CompositeProgressListener listener = new CompositeProgressListener(progress, 4);
        moveGapRunsBackward(scores, columnIndex, listener, true);
        listener.beginNextSubtask();
        moveGapRuns(scores, columnIndex, listener, true);
        listener.beginNextSubtask();

        moveGapRunsBackward(scores, columnIndex, listener, false);
        listener.beginNextSubtask();
        moveGapRuns(scores, columnIndex, listener, false);
    }


    /**
     * Iterates through the reference sequence and shifts gaps to improve alignment score, shifting the gaps of
     * reads which benefit from the move at the same time. Then iterates through each read and shifts its gaps
     * independently. Finally removes columns consisting entirely of gaps.
     */
    static void moveGapRuns(Scores scores, SequenceColumnIndex columnIndex, ProgressListener progress, boolean bestVariant) {
        moveGapRunsInDirection(scores, columnIndex, progress, false, bestVariant);
    }

    static void moveGapRunsBackward(Scores scores, SequenceColumnIndex columnIndex, ProgressListener progress, boolean bestVariant) {
        moveGapRunsInDirection(scores, columnIndex, progress, true, bestVariant);
    }

    /**
     * Runs in two phases: first the reference's gap runs are moved together with the reads that
     * gain from the move, then each read's own gap runs are moved on their own. When right is true
     * the scan runs from the reference's last base down to its first (dIt = -1); otherwise it runs
     * upward. allowMultiMoveBestMove is passed as the last argument to shouldKeepGap through
     * bestSlideLength.
     */
    static void moveGapRunsInDirection(Scores scores, SequenceColumnIndex columnIndex, ProgressListener progress, boolean right, boolean allowMultiMoveBestMove) {
        // This reference copy is fetched again after every change, because column deletions and
        // gap shifts update the alignment.
        SequenceCharSequenceWithGaps consensusSequenceWithGaps = columnIndex.getSequence(0);
        int dIt = right ? -1 : 1;

        // Two equal subtasks: the reference phase and the read phase, each started with
        // beginSubtask.
        CompositeProgressListener listener = new CompositeProgressListener(progress, new double[] { 1, 1 });
        listener.beginSubtask();
        //do the reference sequence first

        long moveCount = 0;
        // Move counts and timings are kept only for the log message at the end.
        long moveZoneSize = 0;
        long time = System.currentTimeMillis();
        // The bounds are re-read each iteration because deletions move the reference's
        // trailing-gap boundary.
        for (int i = right ? consensusSequenceWithGaps.getTrailingGapsStartIndex() - 1 : consensusSequenceWithGaps.getLeadingGapsLength(); i < consensusSequenceWithGaps.getTrailingGapsStartIndex() && i >= consensusSequenceWithGaps.getLeadingGapsLength(); i += dIt) {
            // Repeated because, after a deletion, the next column slides into position i and may
            // also be all gaps.
            while(columnIndex.isGapColumn(i)) {
                columnIndex.deleteGapsInAll(i, 1);
                consensusSequenceWithGaps = columnIndex.getSequence(0);
            }

            if(i % 100 == 0) {
                // Adding 1 keeps the divisor at least 1; curCount is the distance from whichever
                // end the scan started at.
                int maxCount = consensusSequenceWithGaps.getInternalCharSequenceLength() + 1;
                int curCount = right ? consensusSequenceWithGaps.getTrailingGapsStartIndex() - 1 - i : i - consensusSequenceWithGaps.getLeadingGapsLength();
                if(listener.setProgress(curCount / (double)maxCount)) {
                    return;
                }
            }

            //only the first gap of a run, seen in the direction of travel
            int previous = i - dIt;
            // Together with the check on i below, this picks only the gap that directly follows a
            // base in the direction of travel, so each gap run is handled once.
            if(!(previous >= 0 && previous < consensusSequenceWithGaps.length() && consensusSequenceWithGaps.charAt(previous) != '-')) {
                continue;
            }

            if(consensusSequenceWithGaps.charAt(i) == '-') {
                int pos = findNextNonGap(consensusSequenceWithGaps, i, dIt);
                // pos is -1 when the run reaches the reference's leading or trailing gaps, in
                // which case there is no base to move across it.
                if(pos >= 0) {
                    //check that every read which would benefit from the move has the same gap
                    char c = consensusSequenceWithGaps.charAt(pos);
                    boolean canMoveThisGap = true;
                    int[] colData = columnIndex.getSequenceIndicesAt(pos);
                    for (int colIndex : colData) {
                        if(colIndex == 0) {
                            continue;
                        }
                        SequenceCharSequenceWithGaps seq = columnIndex.getSequence(colIndex);
                        char seqChar = seq.charAt(pos);
                        // scoreTo is how well the read's base at pos matches the reference base c
                        // there; scoreFrom is how well the read's character at i would match c
                        // after the move.
                        float scoreTo = scores.score[seqChar][c];
                        float scoreFrom = scores.score[seq.charAt(i)][c];
                        // A read does not block the move if it has a gap at pos, matches c badly
                        // there, would score at least as well after the move, or already has a
                        // base at previous followed by gaps from i up to pos. Any other read would
                        // lose a good match, so the reference gap stays put.
                        if(seqChar == '-' || scoreTo < 0 || scoreFrom >= scoreTo || (previous >= 0 && previous < seq.length() && seq.charAt(previous) != '-' && isGapRun(seq, i, pos))) {
                            continue;
                        }
                        canMoveThisGap = false;
                        break;
                    }
                    if(canMoveThisGap) {
                        // The call returns the updated reference row, which replaces the local
                        // copy.
                        consensusSequenceWithGaps = columnIndex.shiftSequenceGaps(0, pos, i, 1);
                        moveCount++;
                        for (int colIndex : colData) {
                            if(colIndex == 0) {
                                continue;
                            }
                            SequenceCharSequenceWithGaps seq = columnIndex.getSequence(colIndex);
                            char seqChar = seq.charAt(pos);
                            float scoreTo = scores.score[seqChar][c];
                            float scoreFrom = scores.score[seq.charAt(i)][c];
                            // Only reads that pass the benefit test without the shared-gap case
                            // are shifted with the reference; the earlier check guarantees these
                            // also have gaps from i up to pos.
                            if(seqChar != '-' && !(scoreTo < 0) && !(scoreFrom >= scoreTo)) {
                                columnIndex.shiftSequenceGaps(colIndex, pos, i, 1);
                            }
                            moveZoneSize++;
                        }
                    }
                }
            }
        }

        long time2 = System.currentTimeMillis() - time;

        //Do the reads
        listener.beginSubtask();
        long moveCount2 = 0;
        long moveZoneSize2 = 0;
        time = System.currentTimeMillis();
        // Reads are indices 1 to size - 1; progress is reported once every 100 reads.
        for (int j = 1; j < columnIndex.size(); j++) {
            if(j % 100 == 0) {
                if(listener.setProgress((j - 1)/ (double)columnIndex.size())) {
                    return;
                }
            }
            SequenceCharSequenceWithGaps seq = columnIndex.getSequence(j);

            // seq is reassigned after each shift, so the bounds and characters tested here always
            // belong to the read's current row.
            for (int i = right ? seq.getTrailingGapsStartIndex() - 1 : seq.getLeadingGapsLength(); i < seq.getTrailingGapsStartIndex() && i >= seq.getLeadingGapsLength(); i += dIt) {
                //only the first gap of a run, seen in the direction of travel
                int previous = i - dIt;
                if(!(previous >= 0 && previous < seq.length() && seq.charAt(previous) != '-')) {
                    continue;
                }
                if(seq.charAt(i) == '-') {
                    int pos = findNextNonGap(seq, i, dIt);
                    if(pos >= 0)
                    {
                        // gapCount is how many consecutive bases beyond the run should move across
                        // it; 0 means the move is rejected.
                        int gapCount = bestSlideLength(columnIndex, scores, j, i, pos, dIt, allowMultiMoveBestMove);

                        if(gapCount > 0) {
                            // Moving backward, both spans are given by their lowest column. For
                            // example, dIt = -1, i = 40, pos = 37 and gapCount = 2 give starting
                            // columns 36 and 39.
                            if(dIt > 0) {
                                seq = columnIndex.shiftSequenceGaps(j, pos, i, gapCount);
                            }else {
                                seq = columnIndex.shiftSequenceGaps(j, pos - gapCount + 1, i - gapCount + 1, gapCount);
                            }
                            moveCount2++;
                            moveZoneSize2 += gapCount;
                        }
                    }
                }
            }
        }

        time = System.currentTimeMillis() - time;
        // The log entry is written only when a phase takes at least 50 ms.
        if(time2 >= 50 || time >= 50) {
            Logs.temp("Move: Ref took %d; Reads took %,d;. Move RefCount=%,d;%,d. Move ReadCount=%,d;%,d", new Object[] {time2, time, moveCount, moveZoneSize, moveCount2, moveZoneSize2});
        }

        // Moves can leave columns holding only gaps; they are removed before the pass returns.
        removeAllGapColumns(columnIndex);
    }


    /**
     * Finds how many columns the gap at gapPos can be slid over the non-gap characters starting at pos while
     * enough of the moves are good. If iter is negative, pos and gapPos will be iterated backwards.
     * @return the number of columns to move
     */
    private static int bestSlideLength(SequenceColumnIndex columnIndex, Scores scores, int sequenceIndex, int gapPos, int pos, int iter, boolean respectConsensusSequence) {
        // Walks over the read's consecutive bases starting at pos, with gapPos following one
        // column behind, and asks shouldKeepGap at each step whether the base would be at least as
        // well placed at gapPos. bestCount, bestNotGapGap and currentLengthScore record the state
        // at the last good step, so the returned length always ends on a good move.
        int bestCount = 0;
        int bestNotGapGap = 0;
        int notGapGap = 0;
        // Before the first good stretch, up to three bad steps are allowed; the fourth ends the
        // scan.
        int budget = 3;
        int currentCount = 0;
        int currentLength = 0;
        int currentLengthScore = 0;
        boolean seenGoodGap = false;
        // Once a good step is taken at a length of 7 or more, seenGoodGap is set and the next bad
        // step ends the scan.
        int maxGapsToConnect = 7;

        // The first base is checked before the loop because findNextNonGap already guarantees it
        // is a base, while the loop re-checks that condition on each following column.
        boolean good = shouldKeepGap(columnIndex, scores, sequenceIndex, gapPos, pos, respectConsensusSequence);
        if(good) {
            seenGoodGap = true;
            currentCount++;
        }else {
            budget--;
        }
        // notGapGap counts bases that already fit well in their present column; the move is
        // refused if these outnumber the good steps.
        if(hasSupportingRows(columnIndex, scores, sequenceIndex, pos, pos)) {
            notGapGap++;
        }

        gapPos = gapPos + iter;
        pos = pos + iter;
        currentLength++;
        if(good) {
            currentLengthScore = currentLength;
            bestCount = currentCount;
            bestNotGapGap = notGapGap;
        }

        SequenceCharSequenceWithGaps sequence = columnIndex.getSequence(sequenceIndex);
        // The walk stops at the read's next gap or at either end of its row.
        while(pos >= 0 && pos < sequence.length() && sequence.charAt(pos) != '-') {
            if(hasSupportingRows(columnIndex, scores, sequenceIndex, pos, pos)) {
               notGapGap++;
            }
            boolean goodMove = shouldKeepGap(columnIndex, scores, sequenceIndex, gapPos, pos, respectConsensusSequence);
            if(goodMove) {
               currentCount++;
               //after enough columns, stop at the next bad move
               if(currentLength >= maxGapsToConnect) {
                  seenGoodGap = true;
               }
            } else {
               if(seenGoodGap) {
                  // Acceptance requires good steps to be more than half of the length kept and at
                  // least the number of supported columns. For example, 3 good steps over length 4
                  // pass because 3 > 4 / 2 = 2.
                  if(bestCount > currentLengthScore / 2 && bestCount >= bestNotGapGap) {
                     return currentLengthScore;
                  }
                  return 0;
               } else {
                  // Bad steps are only counted against the budget before seenGoodGap is set.
                  budget--;
                  if(budget < 0) {
                     if(bestCount > currentLengthScore / 2 && bestCount >= bestNotGapGap) {
                        return currentLengthScore;
                     }
                     return 0;
                  }
               }
            }
            currentLength++;
            gapPos = gapPos + iter;
            pos = pos + iter;
            if(goodMove) {
                currentLengthScore = currentLength;
                bestCount = currentCount;
                bestNotGapGap = notGapGap;
            }
        }

        if(bestCount > currentLengthScore / 2 && bestCount >= bestNotGapGap) {
            return currentLengthScore;
        }else {
            return 0;
        }
    }

    /**
     * Compares the read's character at position with every other sequence present at colPosition,
     * the reference included. A sequence counts as support when the pair scores above zero;
     * anything else, gaps and mismatches alike, goes into notGappedCount. Returns true if there is
     * at least one supporter and supporters reach two thirds of the rest, rounded down: 2
     * supporters against 3 others pass, since 3 * 2 / 3 = 2.
     */
    private static boolean hasSupportingRows(SequenceColumnIndex columnIndex, Scores scores, int sequenceIndex, int position, int colPosition) {
        SequenceCharSequenceWithGaps seq = columnIndex.getSequence(sequenceIndex);
        int count = 0;
        int notGappedCount = 0;
        for (int j : columnIndex.getSequenceIndicesAt(colPosition)) {
            if(j == sequenceIndex) {
                continue;
            }
            if(scores.score[seq.charAt(position)][columnIndex.getSequence(j).charAt(colPosition)] > 0) {
                count++;
            }else {
                notGappedCount++;
            }
        }
        return count > 0 && count >= notGappedCount * 2 / 3;
    }

    /**
     * Returns true if the character of the given read at pos is at least as well placed at gapPos.
     * @param columnIndex the index for determining everything about the alignment
     * @param scores score
     * @param sequenceIndex the sequence number
     * @param gapPos position of the gap in the column index
     * @param pos position we are trying to potentially shift too
     */
    private static boolean shouldKeepGap(SequenceColumnIndex columnIndex, Scores scores, int sequenceIndex, int gapPos, int pos, boolean respectReferenceSequence) {
        SequenceCharSequenceWithGaps consensus = columnIndex.getSequence(0);
        SequenceCharSequenceWithGaps seq = columnIndex.getSequence(sequenceIndex);
        // nonGappedScore rates the read's base against the reference at its present column;
        // gappedScore rates it against the reference at gapPos.
        char consensusChar = consensus.charAt(pos);
        char gapChar = consensus.charAt(gapPos);
        char seqChar = seq.charAt(pos);
        float nonGappedScore = scores.score[consensusChar][seqChar];
        float gappedScore = scores.score[gapChar][seqChar];
        //If the new position yields a higher score against the reference the move is good
        if(gapChar != '-' && gappedScore > nonGappedScore) {
            return true;
        }
        float scoreWithoutGap = 0;
        // Sums how well the read's base matches every other non-gap character at gapPos; the
        // reference is counted only when it matches positively.
        for (int otherSeqIndex : columnIndex.getSequenceIndicesAt(gapPos)) {
            if(otherSeqIndex == sequenceIndex) {
                continue;
            }
            char otherSeqChar = columnIndex.getSequence(otherSeqIndex).charAt(gapPos);
            if(otherSeqChar != '-') {
                float score = scores.score[seqChar][otherSeqChar];
                if(otherSeqIndex == 0 && score <= 0) {
                    continue;
                }
                scoreWithoutGap += score;
            }
        }
        //Compare the read's score against the column at gapPos with its score against the column at pos
        float scoreWithGap = 0;
        int scoreWithGap2 = 0;
        // scoreWithGap2 counts positive matches at pos, including the reference, before its
        // non-positive score is dropped from the sum.
        for (int otherSeqIndex : columnIndex.getSequenceIndicesAt(pos)) {
            if(otherSeqIndex == sequenceIndex) {
                continue;
            }
            char otherSeqChar = columnIndex.getSequence(otherSeqIndex).charAt(pos);
            if(otherSeqChar == '-') {
                continue;
            }
            float score = scores.score[seqChar][otherSeqChar];
            if(score > 0) {
                scoreWithGap2++;
            }
            if(otherSeqIndex == 0 && score <= 0) {
                continue;
            }
            scoreWithGap += score;
        }
        // The move is good if the base fits gapPos at least as well as pos, or if nothing at pos
        // matches it at all.
        if(scoreWithoutGap >= scoreWithGap || scoreWithGap2 == 0) {
            return true;
        }

        //Otherwise it is only OK if enough rows at gapPos support the read's character
        if(respectReferenceSequence && hasSupportingRows(columnIndex, scores, sequenceIndex, pos, gapPos)) {
            return true;
        }
        return false;
    }

    /**
     * Deletes any columns which consist entirely of gaps
     */
    private static void removeAllGapColumns(SequenceColumnIndex columnIndex) {
        // The full row length is passed as the end, so every column from 0 is checked.
        removeGapColumns(columnIndex, 0, columnIndex.getSequence(0).length());
    }

    /**
     * Scans [start, end) and, at each column, gathers the run of consecutive all-gap columns,
     * which may extend past end, deleting it as one block. i is reset to s, and the loop increment
     * then skips the column now at s, which is the non-gap column that stopped the run. Returns
     * the number of columns deleted.
     */
    private static int removeGapColumns(SequenceColumnIndex columnIndex, int start, int end) {
        int colsR = 0;
        int block = 0;
        long removeTime = 0;
        long time = System.currentTimeMillis();
        // end is fixed in column numbers and is not reduced after deletions; the length check
        // keeps i inside the shrinking row.
        for (int i = start; i < end && i < columnIndex.getSequence(0).length(); i++) {
            int s = i;
            while(i < columnIndex.getSequence(0).length() && columnIndex.isGapColumn(i)) {
                i++;
                colsR++;
            }
            if(i > s) {
               long t2 = System.currentTimeMillis();
               columnIndex.deleteGapsInAll(s, i - s);
               removeTime += System.currentTimeMillis() - t2;
               i = s;
               block++;
            }
        }
        long scantime = System.currentTimeMillis() - time - removeTime;
        // The message is logged only when scanning or deleting takes at least 50 ms.
        if(scantime >= 50 || removeTime >= 50) {
           Logs.temp("RemoveColumnsOfAllGaps took %,d to check and %,d to remove %,d columns left. Removed %,d columns in %,d blocks", new Object[] {scantime, removeTime, columnIndex.getSequence(0).length(), colsR, block});
        }
        return colsR;
    }

    /**
     * Returns true if and only if every character of seq from start towards end (end exclusive) is a gap.
     */
    private static boolean isGapRun(SequenceCharSequenceWithGaps seq, int start, int end) {
        // With end below start, the scan goes downward; for example, start 10 and end 7 check
        // columns 10, 9 and 8.
        if(end < start) {
            for (int i = start; i > end; i--) {
                if(seq.charAt(i) != '-') {
                    return false;
                }
            }
        }else {
            for (int i = start; i < end; i++) {
                if(seq.charAt(i) != '-') {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Trims nearby gap runs in the reference by sliding read gaps between them
     */
    static void trimGapRuns(Scores scores, SequenceColumnIndex columnIndex, final ProgressListener progress) {
        // Both slide directions are enabled; right slides are tried only when no left slide
        // changed a read.
        trimGapRunsInDirection(scores, columnIndex, progress, true, true);
    }

    /**
     * Scans the reference's base span and tracks its gap runs as half-open column ranges. When a
     * run closes, and the previous run is within 10 columns and both runs are at most 10 long,
     * each sequence present just before the current run is given a chance to slide its gap across
     * the bases between the two runs, so the two gap runs can merge and empty columns can be
     * removed.
     */
    static void trimGapRunsInDirection(Scores scores, SequenceColumnIndex columnIndex, final ProgressListener progress, boolean moveLeft, boolean moveRight) {
        int maxGapLengthToSeek = 10;
        int maxConnectedGapLength = 10; //the length of connected gaps which we examine for trimming
        SequenceCharSequenceWithGaps consensus = columnIndex.getSequence(0);
        int startCol = consensus.getLeadingGapsLength();
        // endCol is the reference's first trailing-gap column; it is reduced by one for every
        // column deleted during the scan.
        int endCol = consensus.length() - consensus.getTrailingGapsLength();
        boolean inGap = false;
        int prevGapStartCol = -1;
        int gapStartCol = -1;
        int prevGapEndCol = -1;

        int lastI = 0;
        for (int i = startCol; i < endCol; i++) {
            // Progress is reported once the scan is more than 100 columns past the last report.
            if(i > lastI + 100) {
                lastI = i;
                if(progress.setProgress((i - startCol) / (double)(endCol - startCol))) {
                    return;
                }
            }
            while(columnIndex.isGapColumn(i)) {
                columnIndex.deleteGapsInAll(i, 1);
                consensus = columnIndex.getSequence(0);
                endCol--;
            }


            boolean isGap = consensus.charAt(i) == '-';
            if(!inGap && isGap) {
                gapStartCol = i;
                inGap = true;
            }
            else if(inGap && !isGap) {
                int gapEndCol = i;
                inGap = false;

                // Run ends are exclusive: gaps at 20, 21 and 22 give gapEndCol 23 and gapLength 3.
                int gapLength = gapEndCol - gapStartCol;
                int prevGapLength = prevGapEndCol - prevGapStartCol;
                boolean didMove = false;
                boolean didDeleteInSlide = false;

                // gapStartCol - prevGapEndCol is the number of reference bases between the two
                // runs.
                if(prevGapStartCol >= 0 && gapStartCol - prevGapEndCol < maxGapLengthToSeek && gapLength <= maxConnectedGapLength && prevGapLength <= maxConnectedGapLength) {
                    // These are the sequences present in the last column before the current run,
                    // the only ones that can own bases between the runs.
                    int[] seqs = columnIndex.getSequenceIndicesAt(gapStartCol - 1);
                    if(moveLeft) {
                        for (int seqIndex : seqs) {
                            if(trySlideGapLeft(scores, columnIndex, seqIndex, prevGapStartCol, prevGapLength, gapStartCol, gapLength)) {
                                didDeleteInSlide = true;
                            }
                        }
                    }
                    if(!didDeleteInSlide && moveRight) {
                        for (int seqIndex : seqs) {
                            if(trySlideGapRight(scores, columnIndex, seqIndex, prevGapStartCol, prevGapLength, gapStartCol, gapLength)) {
                                didMove = true;
                            }
                        }
                    }
                }
                // After a left slide, i is set so the next iteration starts at this run again with
                // inGap cleared, and the changed columns are scanned again; the previous run is
                // left as it was.
                if(didDeleteInSlide) {
                    //rescan from the start of this gap
                    inGap = false;
                    i = gapStartCol - 1;
                    continue;
                }
                // Columns of the previous run that became all gaps are deleted. Every index at or
                // after the deleted column is reduced by one, and j is too, so the column that
                // slides into j is checked next.
                if(didMove) {
                    for (int j = prevGapStartCol; j < prevGapEndCol; j++) {
                        if(columnIndex.isGapColumn(j)) {
                            columnIndex.deleteGapsInAll(j, 1);
                            consensus = columnIndex.getSequence(0);
                            endCol--;
                            gapStartCol--;
                            gapEndCol--;
                            i--;
                            j--;
                            prevGapEndCol--;
                        }
                    }
                    // Either way, the current run becomes the previous run for the next
                    // comparison.
                    prevGapStartCol = gapStartCol;
                    prevGapEndCol = gapEndCol;
                } else {
                    prevGapStartCol = gapStartCol;
                    prevGapEndCol = gapEndCol;
                }
            }
        }
    }


    /**
     * Tries to move the read's last gap within the earlier run to the right, towards the later run.
     * @param readIndex the read whose gaps are moved
     * @param readStartCol the start col of the earlier gap run
     * @param gapLength1 the length of the earlier gap run
     * @param consensusStartCol the start col of the later gap run
     * @param gapLength2 the length of the later gap run
     * @return true if the read was changed
     */
    private static boolean trySlideGapLeft(Scores scores, SequenceColumnIndex columnIndex, int readIndex, int readStartCol, int gapLength1, int consensusStartCol, int gapLength2) {
        // In practice this moves the read's last gap stretch from the earlier run rightward, past
        // the bases between the runs, so the bases shift left. For example, with an earlier run at
        // 10..12, the read gapped at 11 and 12, and a later run at 16, the gap stretch is 11..12,
        // the scored span is columns 13..15, and shifts of 2 and then 1 are tried.
        SequenceCharSequenceWithGaps ref = columnIndex.getSequence(0);
        SequenceCharSequenceWithGaps s = columnIndex.getSequence(readIndex);

        //Must start in contiguous gap
        if(readStartCol < s.getLeadingGapsLength()) {
            return false;
        }

        //Must end in contiguous gap
        if(consensusStartCol + gapLength2 > s.getTrailingGapsStartIndex()) {
            return false;
        }

        //Can only move if there are no gaps between the two runs
        for (int i = readStartCol + gapLength1; i < consensusStartCol; i++) {
            if(s.charAt(i) == '-') {
                return false;
            }
        }

        // Moves readStartCol to the read's first gap inside the earlier run, shortening gapLength1
        // to match; the method fails if the read has no gap there.
        while(s.charAt(readStartCol) != '-') {
            readStartCol++;
            gapLength1--;
            if(gapLength1 <= 0) {
                return false;
            }
        }

        // gapEndCol is the exclusive end and gapStartCol the start of the read's last gap stretch
        // in the earlier run.
        int gapEndCol = readStartCol + gapLength1;
        while(gapEndCol > readStartCol && s.charAt(gapEndCol - 1) != '-') {
            gapEndCol--;
        }

        //Contiguous gap failsafe check
        if(gapEndCol == readStartCol) {
            return false;
        }

        int gapStartCol = gapEndCol - 1;
        while(gapStartCol > readStartCol && s.charAt(gapStartCol - 1) == '-') {
            gapStartCol--;
        }
        //length to delete
        int lengthToDelete = gapLength1 - (gapStartCol - readStartCol);

        // nextGapCol is the read's first gap in the later run, or that run's end; gapLengthAfter
        // is the span of read columns from gapEndCol up to it.
        int nextGapCol = consensusStartCol;
        while(nextGapCol < consensusStartCol + gapLength2 && s.charAt(nextGapCol) != '-')
            nextGapCol++;
        int gapLengthAfter = nextGapCol - gapEndCol;
        int scoredLength = consensusStartCol - (gapStartCol + lengthToDelete);

        float valHere = scoreGapRun(scores, ref, gapStartCol + lengthToDelete, s, gapStartCol + lengthToDelete, scoredLength);

        // Shifts are tried from the largest, the whole stretch, down to 1; the first that does not
        // lower the score against the reference is applied.
        for (int currentGapMoveCol = gapStartCol; currentGapMoveCol < gapEndCol; currentGapMoveCol++) {
            int shift = gapEndCol - currentGapMoveCol;
            float valThere = scoreGapRun(scores, ref, gapStartCol + lengthToDelete, s, gapStartCol + lengthToDelete + shift, scoredLength);
            if(valThere >= valHere) {
                // The span being moved must consist only of gaps; otherwise an
                // IllegalStateException is thrown and the read is not changed.
                if(!isGapRun(s, currentGapMoveCol, currentGapMoveCol + shift)) {
                    throw new IllegalStateException("Trying to delete " + currentGapMoveCol + " , " + currentGapMoveCol + " , " + shift);
                }
                columnIndex.shiftSequence(readIndex, currentGapMoveCol + shift, -shift, gapLengthAfter);
                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of the left slide: it takes the read's first gap stretch inside the later run and
     * moves it left, next to the read's last gap in the earlier run, so the bases between the runs
     * shift right. It has the same entry checks about the read's extent and the absence of gaps
     * between the runs.
     */
    private static boolean trySlideGapRight(Scores scores, SequenceColumnIndex columnIndex, int readIndex, int readStartCol, int gapLength1, int consensusStartCol, int gapLength2) {
        SequenceCharSequenceWithGaps ref = columnIndex.getSequence(0);
        SequenceCharSequenceWithGaps s = columnIndex.getSequence(readIndex);

        //Must start in contiguous gap
        if(readStartCol < s.getLeadingGapsLength()) {
            return false;
        }

        //Must end in contiguous gap
        if(consensusStartCol + gapLength2 > s.getTrailingGapsStartIndex()) {
            return false;
        }

        //Can only move if there are no gaps between the two runs
        for (int i = readStartCol + gapLength1; i < consensusStartCol; i++) {
            if(s.charAt(i) == '-') {
                return false;
            }
        }

        // gapLength2 is trimmed so the later run ends on a read gap; the method fails if the read
        // has no gap at the run's end.
        while(s.charAt(consensusStartCol + gapLength2 - 1) != '-') {
            gapLength2--;
            if( gapLength2 <= 0) {
                return false;
            }
        }

        //end of the last gap of the read in the earlier run
        int gapEndCol = readStartCol + gapLength1;
        while(gapEndCol > readStartCol && s.charAt(gapEndCol - 1) != '-') {
            gapEndCol--;
        }

        // gapStartCol is the read's first gap in the later run and gapStartCol2 is the exclusive
        // end of that gap stretch.
        int gapStartCol = consensusStartCol;
        while(gapStartCol < consensusStartCol + gapLength2 && s.charAt(gapStartCol) != '-') {
            gapStartCol++;
        }
        if(gapStartCol == consensusStartCol + gapLength2) {
            return false;
        }

        int gapStartCol2 = gapStartCol;
        while(gapStartCol2 < consensusStartCol + gapLength2 && s.charAt(gapStartCol2) == '-') {
            gapStartCol2++;
        }
        int lengthToDelete = gapStartCol2 - consensusStartCol;

       // currentGapMoveCol starts at the end of the stretch, so the first shift tried moves the
       // whole stretch; each failed attempt shrinks the shift by one, down to 1.
       int currentGapMoveCol = consensusStartCol + lengthToDelete;
       int scoredLength = consensusStartCol - (readStartCol + gapLength1);

       //If the columns with the gap moved score >= the columns without, do the move
       float valHere = scoreGapRun(scores, ref, readStartCol + gapLength1, s, readStartCol + gapLength1, scoredLength);
       while(currentGapMoveCol > gapStartCol) {
           int currentGapMoveShiftLeft = currentGapMoveCol - gapStartCol;
           // valThere reads the read's characters shifted left by the candidate amount, which
           // scores the bases between the runs as if they had moved right by that amount.
           float valThere = scoreGapRun(scores, ref, readStartCol + gapLength1, s, readStartCol + gapLength1 - currentGapMoveShiftLeft, scoredLength);
           if(valThere >= valHere) {
           	if(!isGapRun(s, currentGapMoveCol - currentGapMoveShiftLeft, currentGapMoveCol)) {
                   throw new IllegalStateException("Trying to delete " +currentGapMoveCol + " , " + currentGapMoveShiftLeft + " , " + currentGapMoveCol);
               }
               // The start argument always equals gapStartCol, since currentGapMoveCol -
               // currentGapMoveShiftLeft cancels out.
               columnIndex.shiftSequenceGaps(readIndex, currentGapMoveCol - currentGapMoveShiftLeft, gapEndCol, currentGapMoveShiftLeft);
               return true;
           }
           currentGapMoveCol--;
       }

       return false;
    }

    /**
     * Sums the pairwise scores of length columns, pairing sequence1 from startCol1 with sequence2
     * from startCol2; a length of zero or less gives 0.
     */
    private static float scoreGapRun(Scores scores, SequenceCharSequenceWithGaps sequence1, int startCol1, SequenceCharSequenceWithGaps sequence2, int startCol2, int length) {
        float length1Score = 0;
        for (int i = 0; i < length; i++) {
            char c1 = sequence1.charAt(startCol1 + i);
            char c2 = sequence2.charAt(startCol2 + i);
            length1Score += scores.score[c1][c2];
        }
        return length1Score;
    }

    /**
     * Searches strictly beyond pos in direction dir, staying between the leading and trailing
     * gaps; returns -1 when only gaps remain before that boundary.
     */
    private static int findNextNonGap(SequenceCharSequenceWithGaps s, int pos, int dir) {
        for(int i = pos + dir; i < s.getTrailingGapsStartIndex() && i >= s.getLeadingGapsLength(); i += dir) {
            if(s.charAt(i) != '-') {
                return i;
            }
        }
        return -1;
    }
}
