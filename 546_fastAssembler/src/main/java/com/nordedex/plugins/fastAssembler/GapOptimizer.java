/*
 * Cleans up a multiple alignment held in a SegmentList, where segment 0 acts as the guide, by
 * moving bases across gaps and deleting columns that are gaps in every segment. Three Optimization
 * objects wrap the entry passes. The first is a block pass that slides segments across runs of
 * columns flagged by covers counts. The second moves guide bases and then runs of read bases
 * toward gaps. The third closes short gap runs near the guide's gaps. Candidate placements are
 * scored with the table in Scores, and the list is edited in place. Passes return early when
 * setProgress returns true, and they adjust their cursors whenever columns are removed.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.privateapi.PrivateConstants;
import jebl.evolution.align.scores.Scores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DnaSegment;
import unnamed.Log;

/**
 * Alignment clean-up passes that slide, move and close gaps in the segments of a segment list.
 */
class GapOptimizer {

    /**
     * Common type for the passes below, so a caller can run any of them through apply with the
     * same table, list and listener.
     */
    public abstract static class Optimization {
        /**
         * Edits core in place; every pass reached from here treats segment 0 of core as the guide.
         */
        public abstract void apply(Scores scoring, SegmentList core, ProgressListener progress);
    }

    /**
     * Passes over the alignment columns in both directions, shifting segments across blocks of columns that are mostly gaps
     */
    public static final Optimization slideGaps = new Optimization() {
        @Override
        public void apply(Scores scoring, SegmentList core, ProgressListener progress) {
            // Passes canSlideLeft as true, which lets shiftGapBlock remove columns left as all
            // gaps after a move.
            slideGaps(scoring, core, true, progress);
        }
    };

    public static final Optimization shiftGaps = new Optimization() {
        @Override
        public void apply(Scores scoring, SegmentList core, ProgressListener progress) {
            // Both flags are set, so every combination runs in both walking directions.
            moveGapsAllDirections(scoring, core, progress, true, true);
        }
    };

    public static final Optimization closeGaps = new Optimization() {
        @Override
        public void apply(Scores scoring, SegmentList core, ProgressListener progress) {
            // Runs trimGapRuns with both reference-gap deletion and right-side filling enabled.
            closeGaps(scoring, core, progress);
        }
    };

    /**
     * Splits progress into two equal subtasks: a left-to-right pass (step 1) and then a
     * right-to-left pass (step -1). The second pass sees the edits made by the first.
     */
    static void slideGaps(Scores scoring, SegmentList core, boolean canSlideLeft, ProgressListener progress) {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 2);
        slideGapsPass(scoring, core, canSlideLeft, compositeProgressListener, 1);
        compositeProgressListener.beginNextSubtask();
        slideGapsPass(scoring, core, canSlideLeft, compositeProgressListener, -1);
    }

    /**
     * Walks the columns of segment 0 in the direction of step and groups consecutive flagged
     * columns into a block. When an unflagged column follows a block, the block's bounds are
     * handed to shiftGapBlock ordered low to high. A block still open when the walk leaves the
     * column range is not handed on.
     */
    static void slideGapsPass(Scores scoring, SegmentList core, boolean canSlideLeft, ProgressListener compositeProgressListener, int step) {
        int startOfBlock = -1;
        boolean isBlockDefinitelyBad = false;
        int progress = 0;
        for (int column=step > 0 ? 0 : core.getSegment(0).length()-1; column >= 0 && column < core.getSegment(0).length(); column+=step) {
            // Reports progress every 100 columns as the fraction already walked in this direction.
            // The value is kept from falling, because stepping column back after deletions could
            // otherwise lower it.
            if (column % 100 == 0) {
                int target = core.getSegment(0).length();
                int newProgress = step > 0 ? column : target - 1 - column;
                if(newProgress < progress) {
                    newProgress = progress;
                }
                progress = newProgress;
                if (compositeProgressListener.setProgress(progress / (double) target)) {
                    return;
                }
            }
            int countGapped = 0;
            int countCovered = 0;
            // Index 0 is the guide and is not counted. countCovered counts the other segments at
            // this column, and countGapped counts those whose covers(column) is true.
            for (int index : core.getCoveringIndices(column)) {
                if (index == 0) continue;
                countCovered++;
                if (core.getSegment(index).covers(column)) countGapped++;
            }
            // Example: with 5 other segments, 5 / 2 is 2, so 2 flagged segments make the column
            // bad. The stricter test needs 10 / 3 = 3 of the 5, and at least 3 segments in total.
            boolean isBlockBad = countGapped >= countCovered / 2 && countGapped > 0;
            boolean isBlockDefinitelyBad2 = countGapped >= 2 * countCovered / 3 && countGapped > 0 && countCovered >= 3;
            if (isBlockBad) {
                if (startOfBlock < 0) {
                    startOfBlock = column;
                    isBlockDefinitelyBad = isBlockDefinitelyBad2;
                }
                // A block counts as strict only if every one of its columns passes the stricter
                // test. The flag starts from the first column and is ANDed with each later one.
                isBlockDefinitelyBad = isBlockDefinitelyBad && isBlockDefinitelyBad2;
            } else if (startOfBlock >= 0) {
                // In a backward pass, startOfBlock holds the highest column and column + 1 the
                // lowest. The arguments are swapped so that start never exceeds end.
                int countDeleted = shiftGapBlock(scoring, core, step > 0 ? startOfBlock : column + 1, step > 0 ? column - 1 : startOfBlock, isBlockDefinitelyBad, canSlideLeft, step);
                // In a backward pass the removed columns lie above the cursor, so column still
                // names the same place and needs no change.
                if(step > 0) {
                    column -= countDeleted; // Columns before this one were removed, so step back by the number deleted
                }
                startOfBlock = -1;
            }
        }
    }

    /**
     * For each non-guide segment overlapping the block, tries to line its uncovered columns up
     * outside the block. A forward pass offsets the bases from the first uncovered column i by
     * +shiftLeftBy. A backward pass offsets the bases up to the last uncovered column j by
     * -shiftRightBy. A move is made when it scores no worse, or, for strict blocks that segment 0
     * covers fully, when checkShiftableBlock agrees. Returns how many all-gap columns were removed
     * afterwards, so the caller can step its cursor back.
     */
    private static int shiftGapBlock(Scores scoring, SegmentList core, final int startOfBlock, final int endOfBlock, boolean isBlockBad, boolean canSlideLeft, int step) {
        int widthOfBlock = endOfBlock - startOfBlock + 1;
        boolean allGaps = true;
        for (int column = startOfBlock; column <= endOfBlock; column++) {
            if (!core.getSegment(0).covers(column)) {
                allGaps = false;
                break;
            }
        }
        boolean madeMove = false;
        for (int index : core.getOverlappingIndices(startOfBlock, endOfBlock)) {
            if (index == 0) continue;
            DnaSegment segment = core.getSegment(index);
            // i stops at the first column from the block start that the segment does not cover,
            // and j at the last such column from the block end. If every column is covered, each
            // stops at the far edge, so i can equal endOfBlock and j can equal startOfBlock.
            int i = startOfBlock;
            while (i < endOfBlock && segment.covers(i)) {
                i++;
            }

            int j = endOfBlock;
            while (j > startOfBlock && segment.covers(j)) {
                j--;
            }

            // getEnd is exclusive here, so segmentEnd is the last column the segment spans.
            // Example: a segment spanning 0..49 with i = 12 and j = 13 has 38 bases after, 14
            // before and a gap width of 2.
            int segmentStart = segment.getStart();
            int segmentEnd = segment.getEnd() - 1;
            int countBasesAfterGap = segmentEnd - i + 1;
            int countBasesBeforeGap = j - segmentStart + 1;
            int widthOfGap = j - i + 1;

            // If the side before the block is long but the widthOfGap columns just before it are
            // all '-', only widthOfGap bases are counted and the range to move starts at i. The
            // test after the block is the mirror image and makes the range end at j.
            if (countBasesBeforeGap > widthOfGap && startOfBlock - widthOfGap >= 0) {
                if (isGapRun(segment, startOfBlock - widthOfGap, startOfBlock)) {
                    countBasesBeforeGap = widthOfGap;
                    segmentStart = i;
                }
            }
            if (countBasesAfterGap > widthOfGap && endOfBlock + widthOfGap < segment.length()) {
                if (isGapRun(segment, endOfBlock + 1, endOfBlock + widthOfGap + 1)) {
                    countBasesAfterGap = widthOfGap;
                    segmentEnd = j;
                }
            }

            // Example: a block 10..14 with i = 12 and j = 13 gives shiftLeftBy = 3 and
            // shiftRightBy = 4.
            int shiftLeftBy = endOfBlock - i + 1;
            int shiftRightBy = j - startOfBlock + 1;
            // A side qualifies only if three things hold: its boundary column is uncovered, it
            // moves at most 20 plus the block width bases, and the moved range stays within the
            // segment's length (or at or above column 0 when moving backward).
            boolean canSlideLeft2 = !segment.covers(i) && countBasesAfterGap <= 2 * 10 + (widthOfBlock) && segmentEnd + shiftLeftBy < segment.length();
            boolean canSlideRight2 = !segment.covers(j) && countBasesBeforeGap <= 2 * 10 + (widthOfBlock) && segmentStart >= shiftRightBy;
            // The forward pass only tries the positive offset and the backward pass only the
            // negative one. shiftIfBetter performs the move itself when the move scores no worse.
            if (step > 0 && canSlideLeft2 && shiftIfBetter(scoring, core, index, i, segmentEnd, shiftLeftBy)) {
                madeMove = true;
            } else if (step < 0 && canSlideRight2 && shiftIfBetter(scoring, core, index, segmentStart, j, -shiftRightBy)) {
                madeMove = true;
            } else if (allGaps && isBlockBad && widthOfBlock > 1) {
                // When both sides qualify, the side with fewer bases to move is kept; on a tie the
                // positive-offset move is kept.
                if (canSlideRight2 && canSlideLeft2) {
                    if (countBasesBeforeGap < countBasesAfterGap) {
                        canSlideLeft2 = false;
                    } else {
                        canSlideRight2 = false;
                    }
                }
                if (step > 0 && canSlideLeft2 && checkShiftableBlock(scoring, core, i, segmentEnd, index, i, j)) {
                    core.shiftSegment(index, i, shiftLeftBy, segmentEnd - i + 1);
                    madeMove = true;
                }
                if (step < 0 && canSlideRight2 && checkShiftableBlock(scoring, core, segmentStart, j, index, i, j)) {
                    core.shiftSegment(index, segmentStart, -shiftRightBy, j - segmentStart + 1);
                    madeMove = true;
                }
            }
        }
        // All-gap columns in the block are removed only after at least one move, and only when
        // canSlideLeft is set; the count of removed columns is returned.
        if(madeMove && canSlideLeft) {
            return removeGapColumnsInRange(core, startOfBlock, endOfBlock);
        } else {
            return 0;
        }
    }

    /**
     * Checks whether enough of the other segments spanning the range are gapped over the block and
     * disagree with the given segment for the block to be shifted.
     */
    private static boolean checkShiftableBlock(Scores scoring, SegmentList core, int startOfBlock, int endOfBlock, int deletableColumn, int blockStart, int blockEnd1) {
        int[] overlap = core.getOverlappingIndices(startOfBlock, endOfBlock);
        int count = 0;
        int countDeleteable = 0;
        int columns = 0;
        int countOverlappingSupported = 0;
        // deletableColumn is a segment index here: the segment being moved, which is compared
        // against every other segment.
        DnaSegment target = core.getSegment(deletableColumn);
        for (int object : overlap) {
            if (object == 0 || object == deletableColumn) continue;
            DnaSegment segment = core.getSegment(object);
            // Only segments spanning the whole range are counted; getEnd is exclusive, hence the >
            // endOfBlock test.
            if (segment.getStart() <= startOfBlock && segment.getEnd() > endOfBlock) {
                count++;
                columns += endOfBlock - startOfBlock + 1;
                boolean allGaps = true;
                // A segment counts as deleteable when covers is true on every column from
                // blockStart to blockEnd1, which is the moved segment's stretch i..j.
                for (int column2 = blockStart; column2 <= blockEnd1; column2++) {
                    if (!segment.covers(column2)) {
                        allGaps = false;
                        break;
                    }
                }
                if (allGaps) {
                    countDeleteable++;
                }
                // Counts the positions in the range where this segment and the moved one score
                // zero or less against each other.
                for (int column2 = startOfBlock; column2 <= endOfBlock; column2++) {
                    float score = scoring.score[segment.charAt(column2)][target.charAt(column2)];
                    if (score <= 0) {
                        countOverlappingSupported++;
                    }
                }

            }
        }
        // Example: a count of 4 gives 4 * 2 / 3 + 1 = 3, a count of 2 gives 2, and a count of 1
        // gives 1. The cap keeps the threshold at most count.
        int canDeleteThreshold = count * 2 / 3 + 1;
        if (canDeleteThreshold > count) canDeleteThreshold = count;
        // Requires at least one spanning segment, enough of them deleteable, and more than a
        // quarter of all compared positions scoring zero or less. Example: 3 segments over 8
        // columns give columns = 24, so at least 7 such positions are needed.
        return count > 0 && countDeleteable >= canDeleteThreshold && countOverlappingSupported > 0 && countOverlappingSupported > columns / 4;
    }

    /**
     * True when every character from fromPosition inclusive to toPosition exclusive is '-'; it
     * scans downward when toPosition is lower. Equal bounds give true. Example: (s, 5, 8) checks
     * 5, 6 and 7, while (s, 8, 5) checks 8, 7 and 6.
     */
    private static boolean isGapRun(DnaSegment segment, int fromPosition, int toPosition) {
        if (toPosition < fromPosition) {
            for (int i = fromPosition; i > toPosition; i--) {
                if (segment.charAt(i) != '-') return false;
            }
        } else {
            for (int i = fromPosition; i < toPosition; i++) {
                if (segment.charAt(i) != '-') return false;
            }
        }
        return true;
    }

    /**
     * Scores the bases of segment index from i to j against the other segments twice: once in
     * place, and once as if placed countGapSegment columns away. The bases are moved when the new
     * placement scores at least as well, so ties move. If either score is Float.MIN_VALUE, no
     * other segment spans that range and nothing moves.
     */
    private static boolean shiftIfBetter(Scores scoring, SegmentList core, int index, int i, int j, int countGapSegment) {
        int count = j - i + 1;
        float score1 = scoreRange(scoring, core, index, i, i, count);
        float score2 = scoreRange(scoring, core, index, i, i + countGapSegment, count);
        if (score2 >= score1 && score2 != Float.MIN_VALUE && score1 != Float.MIN_VALUE) {
            core.shiftSegment(index, i, countGapSegment, j - i + 1);
            return true;
        }
        return false;
    }

    /**
     * column is a segment index. Sums scoreSegment of that segment's bases from startColumn
     * against each other non-guide segment that spans all of offsetColumn..offsetColumn+cols-1.
     * Equal startColumn and offsetColumn score the current placement; a different offsetColumn
     * scores a hypothetical one. Returns Float.MIN_VALUE when no such segment exists.
     */
    private static float scoreRange(Scores scoring, SegmentList segmentList, int column, int startColumn, int offsetColumn, int cols) {
        float total = 0;
        int indices[] = segmentList.getOverlappingIndices(offsetColumn, offsetColumn + cols - 1);
        boolean isCovered = false;
        for (int indice : indices) {
            if (indice == 0 || indice == column) continue;
            DnaSegment segment = segmentList.getSegment(indice);
            if (segment.getStart() <= offsetColumn && segment.getEnd() >= offsetColumn + cols) {
                total += scoreSegment(scoring, segmentList.getSegment(column), startColumn,
                        segment, offsetColumn, cols);
                isCovered = true;
            }
        }
        if (!isCovered) {
            return Float.MIN_VALUE;
        }
        return total;
    }

    /**
     * Runs the gap moving passes in both directions for every combination of the two pass options.
     */
    static void moveGapsAllDirections(Scores scoring, SegmentList guidingSegment, ProgressListener progress, boolean doForward, boolean doReverse) {
        // Each option combination gets two progress slots. beginSubtask runs even when a flag
        // skips the pass, so later slots stay aligned.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 8);
        // The loop variable backwards arrives in moveGapsInDirection as useCurrentSegmentOnly, and
        // doCurrentSegmentOnly arrives as allowSameGapChecks. Direction comes from which wrapper
        // is called: doForward runs the right-to-left pass and doReverse the left-to-right one.
        for (boolean backwards : PrivateConstants.BOOLEAN_VALUES) {
            for (boolean doCurrentSegmentOnly : PrivateConstants.BOOLEAN_VALUES) {
                compositeProgressListener.beginSubtask();
                if (doForward) {
                    moveGapsReverse(scoring, guidingSegment, compositeProgressListener, backwards, doCurrentSegmentOnly);
                }
                compositeProgressListener.beginSubtask();
                if (doReverse) {
                    moveGapsForward(scoring, guidingSegment, compositeProgressListener, backwards, doCurrentSegmentOnly);
                }
            }
        }
    }

    /**
     * Left-to-right pass; both flags are passed on unchanged as useCurrentSegmentOnly and
     * allowSameGapChecks.
     */
    static void moveGapsForward(Scores scoring, SegmentList guidingSegment, ProgressListener progress, boolean doCurrentSegmentOnly, boolean allowSameGapChecks) {
        moveGapsInDirection(scoring, guidingSegment, progress, false, doCurrentSegmentOnly, allowSameGapChecks);
    }

    /**
     * Right-to-left pass; both flags are passed on unchanged as useCurrentSegmentOnly and
     * allowSameGapChecks.
     */
    static void moveGapsReverse(Scores scoring, SegmentList guidingSegment, ProgressListener progress, boolean doCurrentSegmentOnly, boolean allowSameGapChecks) {
        moveGapsInDirection(scoring, guidingSegment, progress, true, doCurrentSegmentOnly, allowSameGapChecks);
    }

    /**
     * Performs a full pass over the alignment moving gaps, first in the guiding segment and then in every other segment,
     * and finally removes columns that are gaps in every segment.
     *
     * @param backwards whether columns are visited from the end towards the start
     */
    static void moveGapsInDirection(Scores scoring, SegmentList segmentList, ProgressListener progress, boolean backwards, boolean useCurrentSegmentOnly, boolean allowSameGapChecks) {
        // guidingSegment is reassigned after each edit, so later reads see the edited guide.
        DnaSegment guidingSegment = segmentList.getSegment(0);
        int direction = backwards ? -1 : 1;
        //Check guide segment
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, new double[]{1.0, 1.0});
        subProgress.beginSubtask();
        long countRefRuns = 0;
        long countRefMoved = 0;
        long start = System.currentTimeMillis();
        // Guide phase: visits the guide's own span in the chosen direction. The bounds are re-read
        // on each iteration because removed columns shorten it.
        for (int column = backwards ? guidingSegment.getEnd() - 1 : guidingSegment.getStart(); column < guidingSegment.getEnd() && column >= guidingSegment.getStart(); column += direction) {
            // All-gap columns at the cursor are removed one at a time before the column is
            // examined, so column then names the next real column.
            while (segmentList.isGapColumn(column)) {
                segmentList.shiftAll(column, 1);
                guidingSegment = segmentList.getSegment(0);
            }
            if (column % 100 == 0) {
                int target = guidingSegment.getMaxIndex() + 1;
                if (subProgress.setProgress(backwards ? (guidingSegment.getEnd() - 1 - column) / (double) target : (column - guidingSegment.getStart()) / (double) target)) {
                    return;
                }
            }
            // Only the first gap of a run, in walking order, qualifies: the preceding column holds
            // a guide base and this one holds '-'.
            boolean isBeforeBaseGap = column - direction >= 0 && column - direction < guidingSegment.length()
                    && guidingSegment.charAt(column - direction) != '-';
            if (isBeforeBaseGap && guidingSegment.charAt(column) == '-') {
                // baseColumn is the first guide base beyond the run; -1 means the run reaches the
                // guide's edge and nothing moves.
                int baseColumn = findNextResidue(guidingSegment, column, direction);
                if (baseColumn >= 0) {
                    char b = guidingSegment.charAt(baseColumn);
                    boolean isBreaking = false;
                    int[] coveringIndices = segmentList.getCoveringIndices(baseColumn);
                    // A covering read wants to follow the guide when its character at baseColumn
                    // is a base scoring at least 0 against the guide base and strictly better than
                    // its character at column. Such a read blocks the move unless it has the same
                    // gap run from column up to baseColumn, preceded by a base.
                    for (int object : coveringIndices) {
                        if (object == 0) continue;
                        DnaSegment segment = segmentList.getSegment(object);
                        char base = segment.charAt(baseColumn);
                        float baseScore = scoring.score[base][b];
                        float gapScore = scoring.score[segment.charAt(column)][b];
                        if (base != '-' && !(baseScore < 0) && !(gapScore >= baseScore)) {
                            boolean isBeforeGap = column - direction >= 0 && column - direction < segment.length()
                                    && segment.charAt(column - direction) != '-';
                            if (!(isBeforeGap && isGapRun(segment, column, baseColumn))) {
                                isBreaking = true;
                                break;
                            }
                        }
                    }
                    if (!isBreaking) {
                        // Slides the single guide base from baseColumn into column. The same base
                        // is then slid in each read meeting the condition above, using the
                        // covering indices taken before the guide moved.
                        guidingSegment = segmentList.slideSegment(0, baseColumn, column, 1);
                        countRefRuns++;
                        for (int object : coveringIndices) {
                            if (object == 0) continue;
                            DnaSegment strand = segmentList.getSegment(object);
                            char base = strand.charAt(baseColumn);
                            float baseScore = scoring.score[base][b];
                            float gapScore = scoring.score[strand.charAt(column)][b];
                            if (base != '-' && !(baseScore < 0) && !(gapScore >= baseScore)) {
                                segmentList.slideSegment(object, baseColumn, column, 1);
                            }
                            // Counted for each non-guide covering read, whether or not it was
                            // moved.
                            countRefMoved++;
                        }
                    }
                }

            }
        }
        long time1 = System.currentTimeMillis() - start;
        subProgress.beginSubtask();
        long countReadRuns = 0;
        long countMoves = 0;
        long start2 = System.currentTimeMillis();
        // Read phase: each non-guide segment in list order, with progress reported every 100
        // segments.
        for (int s = 1; s < segmentList.size(); s++) {
            if (s % 100 == 0) {
                if (subProgress.setProgress((s - 1) / (double) segmentList.size())) {
                    return;
                }
            }
            DnaSegment segment = segmentList.getSegment(s);
            for (int column = backwards ? segment.getEnd() - 1 : segment.getStart(); column < segment.getEnd() && column >= segment.getStart(); column += direction) {
                boolean baseInFront = column - direction >= 0 && column - direction < segment.length()
                        && segment.charAt(column - direction) != '-';
                // segment is reassigned after each slide, so this test and the loop bounds use the
                // edited read.
                if (baseInFront && segment.charAt(column) == '-') {
                    int baseColumn = findNextResidue(segment, column, direction);
                    if (baseColumn >= 0) {
                        int lastPosition = column;
                        // With allowSameGapChecks and the next base fewer than 20 columns away,
                        // every start from the run's last gap back to its first is tried;
                        // otherwise only the first gap is tried. Example: walking forward with
                        // column 30 and baseColumn 34 tries 33, 32, 31 and 30.
                        if (allowSameGapChecks && Math.abs(baseColumn - column) < 10 * 2) {
                            lastPosition = baseColumn - direction;
                        }
                        for (int currentPosition = lastPosition; direction > 0 ? currentPosition >= column : currentPosition <= column; currentPosition -= direction) {
                            int needle = findNextResidue(segment, currentPosition, direction);
                            if (needle >= 0) {
                                // The useCurrentSegmentOnly flag is passed into the last parameter
                                // of shiftBlockGaps, which passes it on to canShiftGapColumn.
                                int countDeleted = shiftBlockGaps(segmentList, scoring, s, currentPosition, needle, direction, useCurrentSegmentOnly);
                                if (countDeleted > 0) {
                                    // Forward, countDeleted bases starting at needle move to start
                                    // at currentPosition. Backward, the block ends at needle and
                                    // lands ending at currentPosition, so both starts drop by
                                    // countDeleted - 1. Example: backward with needle 20,
                                    // currentPosition 25 and 3 bases moves 18..20 to 23..25.
                                    if (direction > 0) {
                                        segment = segmentList.slideSegment(s, needle, currentPosition, countDeleted);
                                    } else {
                                        segment = segmentList.slideSegment(s, needle - countDeleted + 1, currentPosition - countDeleted + 1, countDeleted);
                                    }
                                    countReadRuns++;
                                    countMoves += countDeleted;
                                }
                            }
                        }
                    }
                }
            }
        }
        long time2 = System.currentTimeMillis() - start2;
        // Timing is logged only when either phase took at least 50 ms.
        if (time1 >= 50 || time2 >= 50) {
            Log.log("Move: Ref took %d; Reads took %,d;. Move RefCount=%,d;%,d. Move ReadCount=%,d;%,d",
                    new Object[]{time1, time2, countRefRuns, countRefMoved, countReadRuns, countMoves});
        }
        // Columns left as all gaps by the moves are removed across the whole alignment.
        removeGapColumns(segmentList);
    }

    /**
     * Counts how many bases starting at gapPosition1 can be moved into the gap run at startRun, stepping by direction.
     *
     * @return the number of bases to move, or 0 if the move is not supported
     */
    private static int shiftBlockGaps(SegmentList segmentList, Scores scoring, int s, int startRun, int gapPosition1, int direction, boolean allowSameGapChecks) {
        // g counts the bases examined so far, starting with the one at gapPosition1.
        int g = 0;
        // Budget of unsupported columns tolerated before the run is committed: three are allowed,
        // and the fourth ends the scan.
        int countUnsupportedGaps = 3;
        int countSupportedGaps = 0;
        int totalSupportedGaps = 0;
        int bestRun = 0;
        int bestSupportedGaps = 0;
        int bestTotalSupportedGaps = 0;
        // Once set, the next unsupported column ends the run
        boolean committed = false;

        // For the first base, true commits the run and counts as supported, false spends budget,
        // and null (neutral) counts as shiftable and commits without adding support.
        Boolean shift = canShiftGapColumn(segmentList, scoring, s, startRun, gapPosition1, allowSameGapChecks);
        if (shift != null) {
            if (shift) {
                committed = true;
                countSupportedGaps++;
            } else {
                countUnsupportedGaps--;
            }
        } else {
            shift = true;
            committed = true;
        }
        // totalSupportedGaps counts bases that are already supported where they stand; a move must
        // not leave fewer supported bases than this.
        if (isSupportedColumn(segmentList, scoring, s, gapPosition1, gapPosition1)) {
            totalSupportedGaps++;
        }

        int nextPosition = startRun + direction;
        int baseColumn = gapPosition1 + direction;
        g++;

        if (shift) {
            bestRun = g;
            bestSupportedGaps = countSupportedGaps;
            bestTotalSupportedGaps = totalSupportedGaps;
        }
        DnaSegment read = segmentList.getSegment(s);

        // Extends over the consecutive bases after gapPosition1 in the direction of travel. Each
        // base is paired with the gap column nextPosition it would occupy.
        while (baseColumn >= 0 && baseColumn < read.length() && read.charAt(baseColumn) != '-') {
            if (isSupportedColumn(segmentList, scoring, s, baseColumn, baseColumn)) {
                totalSupportedGaps++;
            }
            Boolean nextShift = canShiftGapColumn(segmentList, scoring, s, nextPosition, baseColumn, allowSameGapChecks);
            if (nextShift != null) {
                if (nextShift) {
                    countSupportedGaps++;
                    // Once seven bases have been examined, a supported base commits the run, so
                    // any later unsupported column ends it.
                    if (g >= 2 * 3 + 1) {
                        committed = true;
                    }
                } else {
                    if (committed) {
                        // Acceptance test shared by every exit. A run longer than one is rejected
                        // unless more than half its bases are supported, and any run is rejected
                        // if it would leave fewer supported bases than stood supported in place. A
                        // bestRun of 0 always fails. Example: bestRun 4 with 2 supported gives 2
                        // <= 2 and is rejected; with 3 supported and 2 supported in place, 4 is
                        // returned.
                        if (bestRun != 1 && bestSupportedGaps <= bestRun / 2 || bestSupportedGaps < bestTotalSupportedGaps) return 0;
                        return bestRun;
                    }
                    if (--countUnsupportedGaps < 0) {
                        if (bestRun != 1 && bestSupportedGaps <= bestRun / 2 || bestSupportedGaps < bestTotalSupportedGaps) return 0;
                        return bestRun;
                    }
                }
            } else {
                nextShift = true;
                if (g >= 2 * 3 + 1) {
                    committed = true;
                }
            }

            g++;
            nextPosition += direction;
            baseColumn += direction;

            // The best run grows only to a shiftable or neutral base. Unsupported bases before the
            // last good base are therefore included, but trailing ones are not.
            if (nextShift) {
                bestRun = g;
                bestSupportedGaps = countSupportedGaps;
                bestTotalSupportedGaps = totalSupportedGaps;
            }
        }

        // Reached when the scan runs into a gap or out of bounds; the same acceptance test applies
        // to the best run found.
        if (bestRun != 1 && bestSupportedGaps <= bestRun / 2 || bestSupportedGaps < bestTotalSupportedGaps) return 0;
        return bestRun;
    }

    /**
     * Tests the read's character at position against the column baseToMatch. Each other covering
     * segment scoring above 0 supports it. Each non-guide one scoring 0 or less opposes it; the
     * guide never opposes. Requires at least one supporter and supporters >= 2 * opposers / 3.
     * Example: 4 opposers need 8 / 3 = 2 supporters.
     */
    private static boolean isSupportedColumn(SegmentList segmentList, Scores scoring, int s, int position, int baseToMatch) {
        DnaSegment read = segmentList.getSegment(s);
        char c = read.charAt(position);
        int countSupported = 0;
        int countUnsupported = 0;
        for (int index : segmentList.getCoveringIndices(baseToMatch)) {
            if (index == s) continue;
            char otherBase = segmentList.getSegment(index).charAt(baseToMatch);
            float score = scoring.score[c][otherBase];
            if (score > 0) {
                countSupported++;
            } else if (index != 0) {
                countUnsupported++;
            }
        }
        return countSupported > 0 && countSupported  >= 2 * countUnsupported / 3;
    }

    /**
     * Three-valued verdict on moving the read's base at baseToMatch into currentGapPosition: TRUE
     * means better, FALSE means worse and null means neutral. TRUE is returned at once if the
     * guide has a base at the gap column that scores higher with the read's base than the guide
     * base at baseToMatch.
     */
    private static Boolean canShiftGapColumn(SegmentList segmentList, Scores scoring, int s, int currentGapPosition, int baseToMatch, boolean allowSameGapChecks) {
        DnaSegment consensus = segmentList.getSegment(0);
        DnaSegment read = segmentList.getSegment(s);
        char currentConsensus = consensus.charAt(baseToMatch);
        char gapSupportingConsensus = consensus.charAt(currentGapPosition);
        char currentBase = read.charAt(baseToMatch);
        float currentScore = scoring.score[currentConsensus][currentBase];
        float gapScores = scoring.score[gapSupportingConsensus][currentBase];
        if (gapSupportingConsensus != '-' && gapScores > currentScore) {
            return true;
        }

        // otherScores sums the read's base against every other segment's non-gap character at the
        // gap column, and otherScores2 does the same at baseToMatch. The guide is added only when
        // its score is positive, and countOthers counts the positive matches at baseToMatch.
        float otherScores = 0;
        for (int indice : segmentList.getCoveringIndices(currentGapPosition)) {
            if (indice != s) {
                char otherBase = segmentList.getSegment(indice).charAt(currentGapPosition);
                if (otherBase != '-') {
                    float gapScore = scoring.score[currentBase][otherBase];
                    if (indice != 0 || gapScore > 0) {
                        otherScores += gapScore;
                    }
                }
            }
        }
        float otherScores2 = 0;
        int countOthers = 0;
        for (int indice : segmentList.getCoveringIndices(baseToMatch)) {
            if (indice != s) {
                char otherBase = segmentList.getSegment(indice).charAt(baseToMatch);
                if (otherBase != '-') {
                    float baseScore = scoring.score[currentBase][otherBase];
                    if (baseScore > 0) {
                        countOthers++;
                    }
                    if (indice != 0 || baseScore > 0) {
                        otherScores2 += baseScore;
                    }
                }
            }
        }
        // A higher total at the gap column wins. Otherwise, with allowSameGapChecks set, support
        // for the read's base against the gap column is enough. A tie, or no positive match where
        // the base now stands, is neutral, and anything else is FALSE.
        if (otherScores > otherScores2) {
            return true;
        } else if(allowSameGapChecks && isSupportedColumn(segmentList, scoring, s, baseToMatch, currentGapPosition)) {
            return true;
        }
         else if (otherScores >= otherScores2 || countOthers == 0){
            return null;
        }
        return false;
    }


    static void closeGaps(Scores scoring, SegmentList segmentList, ProgressListener progress) {
        trimGapRuns(scoring, segmentList, progress, true, true);
    }

    /**
     * Performs a full pass over the alignment removing short runs of gaps from segments where shifting the segment
     * does not reduce its score against the guiding segment.
     */
    static void trimGapRuns(Scores scoring, SegmentList segmentList, ProgressListener progress, boolean allowReferenceGaps, boolean fillLeftDeletions) {
        // Limits: fewer than 10 guide bases may lie between two gap runs, and each run may be at
        // most 10 columns wide.
        int maxDeleteLeft = 2 * 5;
        int maxDeleteRight = 2 * 5;
        DnaSegment guidingSegment = segmentList.getSegment(0);
        // The walk stops before the guide's trailing padding; j shrinks as columns are removed.
        int i = guidingSegment.getStart(), j = guidingSegment.length() - guidingSegment.getPadding();
        boolean inRun = false;
        // columnAfterRun holds the first column of the current guide gap run. startColumn and
        // lastGap hold the previous run's first column and the base column after it, so lastGap -
        // startColumn is that run's width.
        int startColumn = -1;
        int columnAfterRun = -1;
        int lastGap = -1;
        int progressz = 0;
        for (int column = i; column < j; column++) {
            // Progress is reported whenever column passes 100 beyond the last report.
            if (column > progressz+100) {
                progressz = column;
                if(progress.setProgress((column - i) / (double) (j - i))) {
                    return;
                }
            }
            //Remove columns that are gaps in every segment
            while (segmentList.isGapColumn(column)) {
                segmentList.shiftAll(column, 1);
                guidingSegment = segmentList.getSegment(0);
                j--;
            }
            boolean isGap = guidingSegment.charAt(column) == '-';
            if (!inRun && isGap) {
                columnAfterRun = column;
                inRun = true;
            } else if (inRun && !isGap) {
                // A guide gap run has just ended at endColumn. Example: in guide AC--GTA---C, the
                // run 2..3 ends at 4 and is recorded as startColumn 2, lastGap 4. The run 7..9
                // then ends at 10, giving width 3, countGaps 2 and 7 - 4 = 3 bases between the
                // runs, which is within all limits.
                int endColumn = column;
                inRun = false;
                int width = endColumn - columnAfterRun;
                int countGaps = lastGap - startColumn;
                boolean refDeleted = false;
                boolean deletedRight = false;
                // Nothing happens at the first run, because startColumn stays -1 until a run has
                // been recorded.
                if (startColumn >= 0 && columnAfterRun - lastGap < maxDeleteLeft && width <= maxDeleteRight && countGaps <= maxDeleteRight) {
                    // Candidates are the segments covering the last base before the current run.
                    // Each one is tried, so several segments can be edited in one step.
                    int[] coveringIndices = segmentList.getCoveringIndices(columnAfterRun - 1);
                    if (allowReferenceGaps) {
                        for (int indice : coveringIndices) {
                            if(deleteGapsLeft(scoring, segmentList, indice, startColumn, countGaps, columnAfterRun, width)) {
                                refDeleted = true;
                            }
                        }
                    }
                    // Right-side filling is tried only when no left deletion happened.
                    if(!refDeleted && fillLeftDeletions) {
                        for (int indice : coveringIndices) {
                            if(deleteGapsRight(scoring, segmentList, indice, startColumn, countGaps, columnAfterRun, width)) {
                                deletedRight = true;
                            }
                        }
                    }
                }
                // After a left deletion the cursor moves back so that the loop's increment
                // re-examines the current run's first column. startColumn and lastGap keep the
                // previous run.
                if(refDeleted) {
                    inRun = false;
                    column = columnAfterRun - 1;
                } else if(deletedRight) {
                    // Right-side moves can empty whole columns of the previous run. Each removed
                    // column shifts every tracked index down by one, and g is tested again at the
                    // same place.
                    for(int g=startColumn;g<lastGap;g++) {
                        if(segmentList.isGapColumn(g)) {
                            segmentList.shiftAll(g, 1);
                            guidingSegment = segmentList.getSegment(0);
                            j--;
                            columnAfterRun--;
                            endColumn--;
                            column--;
                            g--;
                            lastGap--;
                        }
                    }
                    // The current run becomes the previous run for the next comparison.
                    startColumn = columnAfterRun;
                    lastGap = endColumn;
                } else {
                    startColumn = columnAfterRun;
                    lastGap = endColumn;
                }
            }
        }
    }

    /**
     * Tries to close a gap that this segment has inside the previous guide run by moving the bases
     * after it to the left. The segment must span from startColumn to the end of the current run
     * and hold bases in every column between the two runs.
     */
    private static boolean deleteGapsLeft(Scores scoring, SegmentList segmentList, int indice, int startColumn, int countGaps, int columnAfterRun, int width) {
        DnaSegment guidingSegment = segmentList.getSegment(0);
        DnaSegment segment = segmentList.getSegment(indice);
        if (startColumn < segment.getStart()) {
            return false;
        }
        if ((columnAfterRun + width) > segment.getEnd()) {
            return false;
        }
        for (int co = startColumn + countGaps; co < columnAfterRun; co++) {
            if (segment.charAt(co) == '-') {
                return false;
            }
        }

        //Advance to the first gap in the segment
        while (segment.charAt(startColumn) != '-') {
            startColumn++;
            countGaps--;
            // Returns false when no gap of the segment lies within the previous run.
            if (countGaps <= 0) {
                return false;
            }
        }
        int sc;
        // sc scans left over bases from the previous run's end. leftStart then scans left over the
        // gaps before sc, giving the gap leftStart..sc-1.
        for (sc = startColumn + countGaps; sc > startColumn && segment.charAt(sc - 1) != '-'; sc--) ;
        if (sc == startColumn) {
            return false;
        }

        int leftStart = sc - 1;
        while (leftStart > startColumn && segment.charAt(leftStart - 1) == '-') {
            leftStart--;
        }
        int refCol = leftStart, readCol = sc;
        // Because startColumn and countGaps moved together, leftStart + carryOver equals
        // startColumn + countGaps, the first column between the runs.
        int carryOver = countGaps - (refCol - startColumn);
        leftStart = refCol;
        int baseLength;
        // baseLength stops at the segment's first gap inside the current run, or at the run's end.
        // baseAdjacentLength is the number of columns from readCol up to there.
        for (baseLength = columnAfterRun; baseLength < columnAfterRun + width && segment.charAt(baseLength) != '-'; baseLength++) {
        }
        int baseAdjacentLength = baseLength - readCol;
        // available is the number of columns between the two guide runs, and noVariantScore is the
        // segment's score against the guide over them as it stands now.
        int available = columnAfterRun - (leftStart + carryOver);

        float noVariantScore = scoreSegment(scoring, guidingSegment, leftStart + carryOver, segment, leftStart + carryOver, available);
        // Tries the longest closure first: gapLength falls from the full gap down to 1. Each trial
        // scores the segment as if shifted left by gapLength, and the first that scores at least
        // the baseline is applied. Example: a gap at 5..7 with readCol 8 tries 3, 2 and then 1.
        for (int col = leftStart; col < readCol; col++) {
            int gapLength = readCol - col;
            int variantColumn = leftStart + carryOver;
            float variantScore = scoreSegment(scoring, guidingSegment, leftStart + carryOver, segment, variantColumn + gapLength, available);
            if (!(variantScore >= noVariantScore)) {
                continue;
            }
            if (!isGapRun(segment, col, col + gapLength)) {
                throw new IllegalStateException("Trying to delete " + col + " , " + col + " , " + gapLength);
            }
            // col + gapLength is readCol, so the baseAdjacentLength columns from readCol move left
            // by gapLength and close that many gaps.
            segmentList.shiftSegment(indice, col + gapLength, -gapLength, baseAdjacentLength);
            return true;
        }
        return false;
    }

    /**
     * Mirror of deleteGapsLeft, with the same span and between-run checks, but it works from a gap
     * the segment has inside the current guide run.
     */
    private static boolean deleteGapsRight(Scores scoring, SegmentList segmentList, int indice, int startColumn, int countGaps, int columnAfterRun, int width) {
        DnaSegment guidingSegment = segmentList.getSegment(0);
        DnaSegment segment = segmentList.getSegment(indice);
        if (startColumn < segment.getStart()) {
            return false;
        }
        if ((columnAfterRun + width) > segment.getEnd()) {
            return false;
        }
        for (int co = startColumn + countGaps; co < columnAfterRun; co++) {
            if (segment.charAt(co) == '-') {
                return false;
            }
        }

        //Shrink the run until it ends on a gap in the segment
        while (segment.charAt(columnAfterRun + width - 1) != '-') {
            width--;
            if (width <= 0) {
                return false;
            }
        }
        // leftStart is the first base of the segment's base stretch ending at the previous run's
        // end.
        int leftStart = startColumn + countGaps;
        while (leftStart > startColumn && segment.charAt(leftStart - 1) != '-') {
            leftStart--;
        }
        int refCol = columnAfterRun, readCol = refCol;
        // refCol is the segment's first gap inside the current run, and readCol is the column just
        // after that gap stretch; if the run has no such gap, nothing moves.
        while (refCol < columnAfterRun + width && segment.charAt(refCol) != '-') {
            refCol++;
        }
        if (refCol == columnAfterRun + width) {
            return false;
        }
        readCol = refCol;
        while (readCol < columnAfterRun + width && segment.charAt(readCol) == '-') {
            readCol++;
        }
        // countGapsAtRight spans from the current run's start through that gap stretch, so the
        // loop's first col is readCol.
        int countGapsAtRight = readCol - columnAfterRun;

        int available = columnAfterRun - (startColumn + countGaps);

        float noVariantScore = scoreSegment(scoring, guidingSegment, startColumn + countGaps, segment, startColumn + countGaps, available);
        // Longest first: gapLength falls from readCol - refCol down to 1. Each trial scores the
        // between-run columns as if the segment were shifted right by gapLength, and the first
        // result at least equal to the baseline is applied.
        for (int col = columnAfterRun + countGapsAtRight; col > refCol; col--) {
            int gapLength = col - refCol;
            int variantColumn = startColumn + countGaps;
            float variantScore = scoreSegment(scoring, guidingSegment, startColumn + countGaps, segment, variantColumn - gapLength, available);
            if (!(variantScore >= noVariantScore)) {
                continue;
            }
            if (!isGapRun(segment, col - gapLength, col)) {
                throw new IllegalStateException("Trying to delete " + col + " , " + gapLength + " , " + col);
            }
            // Slides the gapLength columns starting at refCol so that they begin at leftStart.
            segmentList.slideSegment(indice, col - gapLength, leftStart, gapLength);
            return true;
        }
        return false;
    }

    /**
     * Sums the table score of a from aStart against b from bStart over count columns, using the
     * characters directly as table indices; a count of 0 or less gives 0.
     */
    private static float scoreSegment(Scores scoring, DnaSegment a, int aStart, DnaSegment b, int bStart, int count) {
        float scoreValue = 0;
        for (int i = 0; i < count; i++) {
            char aChar = a.charAt(aStart + i);
            char bChar = b.charAt(bStart + i);
            scoreValue += scoring.score[aChar][bChar];
        }
        return scoreValue;
    }

    /**
     * Returns the first column beyond fromColumn in direction that holds a non-gap, within the
     * segment's start inclusive and end exclusive, or -1 if there is none.
     */
    private static int findNextResidue(DnaSegment segment, int fromColumn, int direction) {
        for (int baseColumn = fromColumn + direction; baseColumn < segment.getEnd() && baseColumn >= segment.getStart(); baseColumn += direction) {
            char baseChar = segment.charAt(baseColumn);
            if (baseChar != '-') {
                return baseColumn;
            }
        }
        return -1;
    }

    private static void removeGapColumns(SegmentList guidingSegment) {
        // Sweeps the whole alignment, bounded by the guide's length.
        removeGapColumnsInRange(guidingSegment, 0, guidingSegment.getSegment(0).length());
    }
    /**
     * Removes each run of columns that are gaps in every segment. The scan starts below endColumn,
     * but a run beginning in the range is removed whole even past it. The bounds are checked
     * against the current guide length because it shrinks. Returns the total removed, which
     * callers use to correct their cursors.
     */
    private static int removeGapColumnsInRange(SegmentList guidingSegment, int startColumn, int endColumn) {
        long readTime = 0;
        long shiftTime = 0;
        long vnTime = System.currentTimeMillis();
        long ms;
        int c = 0;
        int deleteCol = 0;
        for (int column = startColumn; column < endColumn && column < guidingSegment.getSegment(0).length(); column++) {
            int startDelete = column;
            while (column < guidingSegment.getSegment(0).length() && guidingSegment.isGapColumn(column)) {
                column++;
                deleteCol++;
            }
            if (column > startDelete) {
                ms = System.currentTimeMillis();
                guidingSegment.shiftAll(startDelete, column - startDelete);
                shiftTime += System.currentTimeMillis() - ms;
                // The column now at startDelete was not all gaps, so the increment moves past it
                // without missing a run.
                column = startDelete;
                c++;

            }
        }
        // readTime is the total time minus the removal time, that is, the time spent checking
        // columns.
        readTime = System.currentTimeMillis() - vnTime - shiftTime;
        if (readTime >= 50 || shiftTime >= 50){
          Log.log("RemoveColumnsOfAllGaps took %,d to check and %,d to remove %,d columns left. Removed %,d columns in %,d blocks",
                  new Object[]{readTime, shiftTime, guidingSegment.getSegment(0).length(), deleteCol, c});
        }
        return deleteCol;
    }
}
