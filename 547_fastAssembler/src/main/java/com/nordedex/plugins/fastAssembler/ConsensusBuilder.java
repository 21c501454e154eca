/*
 * Walks the columns of a contig layout, tallies weighted A, C, G, T and gap counts for each
 * column, and calls a consensus byte for each one. When gap adjustment is allowed, it also edits
 * read gaps: columns made only of gaps are removed, dense clusters of gaps are collapsed, and gaps
 * are moved past a base that matches the column majority. Column counts live in arrays on the
 * Contig, indexed by column minus contig.offset. walkColumns either reads those arrays or recounts
 * through the ColumnWalker and writes the results back, and callBase stores each call in
 * contig.consensus. After every gap edit the code clears or updates the cached columns and
 * invalidates the walker, so later columns are recounted. isMajorityForward is independent of the
 * column walk and votes on read orientation.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.List;

import unnamed.Timing;

public class ConsensusBuilder {
    /**
     * Static switches shared by every caller; turning one off disables its kind of gap editing in
     * walkColumns, while counting and calling still go on.
     */
    public static boolean gapMatchEnabled = true;
    public static boolean gapFillEnabled = true;
    /**
     * With the value 3, the density check sums neighbours at distance 1 and 2, while the collapse
     * step needs reads spanning column-3 to column+3 and searches up to 3 steps from the column
     * for a gap.
     */
    public static int gapSearchRadius = 3;

    /**
     * Gap editing only happens when adjustGapsAllowed is true and the contig holds at least
     * depthLimit reads. When editing is off and cached columns exist and may be used, the method
     * does nothing. Otherwise it refreshes the column layout and walks from startColumn to
     * endColumn in the walker's direction, calling a base for every column it reaches.
     */
    public static void walkColumns(Contig contig, AssemblyContext context, int startColumn, int endColumn, boolean adjustGapsAllowed, boolean canUseCache, boolean safeMismatches) {
        // The depth limit stops repeated editing passes: a contig must have grown past the last
        // limit before gaps are adjusted again.
        if (contig.readCount < contig.depthLimit) {
            adjustGapsAllowed = false;
        }
        if (adjustGapsAllowed || !contig.hasColumns || !canUseCache) {
            if (adjustGapsAllowed) {
                // Raises the limit by a quarter of the current read count, e.g. 40 reads give a
                // limit of 50, so the next adjusting call needs at least 50 reads.
                contig.depthLimit = (5 * contig.readCount) / 4;
            }
            LayoutUtil.updateColumns(contig, context);
            ColumnWalker walker = context.walker;
            boolean didBackward = false;
            int direction = 1;
            // The body runs once per direction. A forward pass may switch direction to -1 at its
            // end; any other ending returns from the method.
            while (direction >= (didBackward ? -1 : 1)) {
                // Cleared during a forward pass when a gap's neighbouring base matches the
                // majority, which asks for a reverse pass over the same range.
                boolean callable = true;
                walker.begin(contig, startColumn, endColumn, direction);
                int previousColumn = Integer.MIN_VALUE;
                int fetchColumn = 0;
                // The bound test depends on direction, so the same loop runs ascending for 1 and
                // descending for -1. Several branches step column back by one direction so that
                // the increment revisits the same index after an edit.
                for (int column = walker.getFirstColumn(); direction == 1 && column <= walker.getLastColumn() || direction == -1 && column >= walker.getLastColumn(); column += direction) {
                    boolean fetched = false;
                    int aCount = 0;
                    int cCount = 0;
                    int gCount = 0;
                    int tCount = 0;
                    int gapCount = 0;
                    int total = 0;
                    // Columns may start below zero; e.g. with offset -10, column -3 maps to array
                    // slot 7.
                    int cacheIndex = column - contig.offset;
                    if (contig.hasColumns && canUseCache) {
                        aCount = contig.countA[cacheIndex];
                        cCount = contig.countC[cacheIndex];
                        gCount = contig.countG[cacheIndex];
                        tCount = contig.countT[cacheIndex];
                        gapCount = contig.countGap[cacheIndex];
                        total = contig.totalCoverage[cacheIndex];
                    } else {
                        fetched = true;
                        walker.loadColumn(column);
                        for (int readIndex = 0; readIndex < walker.getReadCount(); readIndex++) {
                            AssemblyRead read = walker.getRead(readIndex);
                            if (column >= read.getStart() && column <= read.getEnd()) {
                                byte base = read.getBase(context.sequenceStore.getBases(read.sequenceIndex), column);
                                // Counts are weighted sums, and total also includes bases outside
                                // the five buckets, so total can exceed the sum of the five
                                // counts.
                                int weight = context.weight(read, column);
                                total += weight;
                                if (base == 71) {
                                    gCount += weight;
                                } else if (base == 84) {
                                    tCount += weight;
                                } else if (base == 67) {
                                    cCount += weight;
                                } else if (base == 65) {
                                    aCount += weight;
                                } else if (base == 45) {
                                    gapCount += weight;
                                }
                            }
                        }
                        // Even when the cache may not be read, fresh counts are written back so
                        // that later cached walks see them.
                        if (contig.hasColumns) {
                            contig.totalCoverage[cacheIndex] = total;
                            contig.countA[cacheIndex] = aCount;
                            contig.countC[cacheIndex] = cCount;
                            contig.countG[cacheIndex] = gCount;
                            contig.countT[cacheIndex] = tCount;
                            contig.countGap[cacheIndex] = gapCount;
                        }
                    }
                    // callBase also writes the call and total into the contig's consensus and
                    // coverage arrays, so this runs before any edit changes the column.
                    byte call = callBase(contig, column, aCount, cCount, gCount, tCount, gapCount, total);
                    // A column with no coverage at all (total and gapCount both 0) also takes this
                    // branch.
                    if (gapCount == total && gapFillEnabled && adjustGapsAllowed) {
                        // The column holds only gaps: remove it from every read
                        if (!fetched) {
                            walker.loadColumn(column);
                        }
                        int gapColumn = column;
                        // After the column is removed, stepping back makes the loop increment land
                        // on the same index, which now holds the next column.
                        column -= direction;
                        // Without a cache the walker's last column is passed, so clearing starts
                        // there rather than at the removed column.
                        LayoutUtil.clearColumnsFrom(contig, contig.hasColumns ? gapColumn : walker.getLastColumn());
                        for (int readIndex = 0; readIndex < contig.readCount; readIndex++) {
                            AssemblyRead read = contig.reads[readIndex];
                            // Reads ending before the column are untouched. Reads starting after
                            // it move left by one, and reads covering it lose the gap at that
                            // position.
                            if (read.getEnd() >= gapColumn) {
                                if (read.getStart() > gapColumn) {
                                    read.shift--;
                                } else {
                                    int sIndex = gapColumn - read.getStart();
                                    int gap = read.gaps.gapIndexAt(sIndex);
                                    // Diagnostic output only; the gap at this position is removed
                                    // whether or not the check passes.
                                    if (!read.gaps.isGap(sIndex)) {
                                        Timing.log("not a gap in sequence " + read.sequenceIndex + " " + read.getStart() + " -> " + read.getEnd());
                                        Timing.log("gaps=" + read.gaps);
                                        Timing.log("index=" + gapColumn);
                                    }
                                    read.checkGaps();
                                    read.setGaps(read.gaps.removeGap(gap), context);
                                    read.checkGaps();
                                }
                            }
                        }
                        walker.invalidate();
                        continue;
                    } else if (gapCount > total / 5 && gapFillEnabled && adjustGapsAllowed && contig.hasColumns && canUseCache) {
                        int radius = gapSearchRadius;
                        int near = gapCount;
                        int i = 1;
                        // Adds neighbour gap counts at distances 1 up to radius-1, using only
                        // neighbours strictly inside minColumn and maxColumn, and stops early once
                        // the sum passes a third of total. E.g. total 100 with 25 gaps here plus
                        // 10 nearby gives 35, which is more than 33.
                        while (true) {
                            if (i >= radius) {
                                break;
                            }
                            if (column - i > contig.minColumn) {
                                near += contig.countGap[(column - i) - contig.offset];
                            }
                            if (column + i < contig.maxColumn) {
                                near += contig.countGap[(column + i) - contig.offset];
                            }
                            if (near > total / 3) {
                                break;
                            } else {
                                i++;
                            }
                        }
                        if (near > total / 3) {
                            if (!fetched) {
                                walker.loadColumn(column);
                            }
                            fetched = true;
                            // Gaps can only be collapsed here if every read spanning the window has a gap nearby
                            boolean possible = true;
                            // Only reads spanning column-radius to column+radius are checked; a
                            // shorter read can shift at its end instead of needing a gap.
                            for (int readIndex = 0; readIndex < walker.getReadCount(); readIndex++) {
                                AssemblyRead read = walker.getRead(readIndex);
                                if (read.getEnd() >= column + radius && read.getStart() <= column - radius) {
                                    int index = column - read.getStart();
                                    boolean foundGap = false;
                                    int step = 0;
                                    while (true) {
                                        if (step <= radius) {
                                            // Looks at offsets 0, ±1, … ±radius from the column's
                                            // position in the read and stops at the first gap on
                                            // either side.
                                            if (!read.gaps.isGap(index + step) && !read.gaps.isGap(index - step)) {
                                                step++;
                                            } else {
                                                foundGap = true;
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    if (!foundGap) {
                                        possible = false;
                                        break;
                                    }
                                }
                            }
                            if (possible) {
                                // Repeats the same test over all reads of the contig, not only the
                                // walker's, and fails hard if one of them breaks it.
                                for (int readIndex = 0; readIndex < contig.readCount; readIndex++) {
                                    AssemblyRead read = contig.reads[readIndex];
                                    if (read.getEnd() >= column + radius && read.getStart() <= column - radius) {
                                        int index = column - read.getStart();
                                        boolean foundGap = false;
                                        int step = 0;
                                        while (true) {
                                            if (step <= radius) {
                                                if (!read.gaps.isGap(index + step) && !read.gaps.isGap(index - step)) {
                                                    step++;
                                                } else {
                                                    foundGap = true;
                                                    break;
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                        if (!foundGap) {
                                            Timing.log("No gap for sequence " + read.sequenceIndex + " at " + read.getStart() + " -> " + read.getEnd());
                                            walker.dumpState();
                                            throw new IllegalStateException();
                                        }
                                    }
                                }
                                // Collapses one column: every read reaching the column is shrunk
                                // by one position near it, so later columns move one step to the
                                // left.
                                for (int readIndex = 0; readIndex < contig.readCount; readIndex++) {
                                    AssemblyRead read = contig.reads[readIndex];
                                    if (read.getEnd() >= column) {
                                        if (read.getStart() > column) {
                                            // When a read already begins at minColumn, the layout
                                            // is widened to the left first so that the shifted
                                            // start stays in range.
                                            if (read.getStart() == contig.minColumn) {
                                                contig.minColumn--;
                                                LayoutUtil.updateColumns(contig, context);
                                            }
                                            read.shift--;
                                        } else {
                                            int index = column - read.getStart();
                                            boolean foundSomething = false;
                                            int step = 0;
                                            // Searches outward from the column, one step at a time
                                            // up to radius. Whichever comes first decides the
                                            // action: the read's start, its end, a gap to the
                                            // right, or a gap to the left. For each of the step
                                            // columns passed over, the base's counts are moved one
                                            // column over before the read is changed.
                                            while (true) {
                                                if (step > radius) {
                                                    break;
                                                }
                                                // Reaching the read's start first is handled by
                                                // shifting the whole read left instead of removing a
                                                // gap.
                                                if (column - step < read.getStart()) {
                                                    if (read.getStart() == contig.minColumn) {
                                                        contig.minColumn--;
                                                        LayoutUtil.updateColumns(contig, context);
                                                    }
                                                    for (int r = 0; r < step; r++) {
                                                        contig.updateShiftedCounts(context, read, column - r, column - r, false);
                                                        contig.updateShiftedCounts(context, read, column - r, (column - r) - 1, true);
                                                    }
                                                    read.shift--;
                                                    foundSomething = true;
                                                    break;
                                                } else if (column + step > read.getEnd()) {
                                                    if (read.getEnd() == contig.maxColumn) {
                                                        contig.maxColumn++;
                                                        LayoutUtil.updateColumns(contig, context);
                                                    }
                                                    for (int r = 0; r < step; r++) {
                                                        contig.updateShiftedCounts(context, read, column + r, column + r, false);
                                                        contig.updateShiftedCounts(context, read, column + r, (column + r) + 1, true);
                                                    }
                                                    foundSomething = true;
                                                    break;
                                                } else if (read.gaps.isGap(index + step)) {
                                                    for (int r = 0; r < step; r++) {
                                                        contig.updateShiftedCounts(context, read, column + r, column + r, false);
                                                        contig.updateShiftedCounts(context, read, column + r, (column + r) + 1, true);
                                                    }
                                                    // The column holding the removed gap loses its count
                                                    // entry before the gap is dropped from the read.
                                                    contig.updateShiftedCounts(context, read, column + step, column + step, false);
                                                    read.checkGaps();
                                                    read.setGaps(read.gaps.removeGap(read.gaps.gapIndexAt(index + step)), context);
                                                    read.checkGaps();
                                                    foundSomething = true;
                                                    break;
                                                } else if (read.gaps.isGap(index - step)) {
                                                    for (int r = 0; r < step; r++) {
                                                        contig.updateShiftedCounts(context, read, column - r, column - r, false);
                                                        contig.updateShiftedCounts(context, read, column - r, (column - r) - 1, true);
                                                    }
                                                    contig.updateShiftedCounts(context, read, column - step, column - step, false);
                                                    read.setGaps(read.gaps.removeGap(read.gaps.gapIndexAt(index - step)), context);
                                                    read.checkGaps();
                                                    foundSomething = true;
                                                    break;
                                                } else {
                                                    step++;
                                                }
                                            }
                                            // The spanning checks above guarantee a gap within
                                            // reach for reads that span the window; a read that
                                            // fits none of the four cases stops the walk.
                                            if (!foundSomething) {
                                                throw new IllegalStateException();
                                            }
                                        }
                                    }
                                }
                                // Cached columns from the collapsed column onward are now stale,
                                // and the loop steps back to re-examine the same index.
                                LayoutUtil.clearColumnsFrom(contig, column);
                                walker.invalidate();
                                column -= direction;
                                continue;
                            }
                        }
                    }
                    // Picks the heaviest of the four bases with strict comparisons, so ties keep
                    // the earlier one in the order A, T, G, C; e.g. A 5 and T 5 give A. This order
                    // differs from the one callBase uses.
                    int maxCount = 0;
                    byte bestBase = 0;
                    if (aCount > maxCount) {
                        maxCount = aCount;
                        bestBase = 65;
                    }
                    if (tCount > maxCount) {
                        maxCount = tCount;
                        bestBase = 84;
                    }
                    if (gCount > maxCount) {
                        maxCount = gCount;
                        bestBase = 71;
                    }
                    if (cCount > maxCount) {
                        maxCount = cCount;
                        bestBase = 67;
                    }
                    // Tries to move gaps only when the column mixes gaps and bases. With
                    // safeMismatches set, the gaps must also weigh less than the majority base.
                    if (gapCount > 0 && maxCount > 0 && adjustGapsAllowed && (!safeMismatches || gapCount < maxCount)) {
                        boolean modified = false;
                        if (!fetched) {
                            walker.loadColumn(column);
                        }
                        boolean safeToFill = true;
                        int readIndex = 0;
                        while (true) {
                            if (readIndex >= walker.getReadCount()) {
                                break;
                            }
                            AssemblyRead read = walker.getRead(readIndex);
                            // Reads whose last position is this column are skipped, because there
                            // is no base beyond the gap to move it past.
                            if (column >= read.getStart() && column <= read.getEnd() - 1) {
                                byte[] seqData = context.sequenceStore.getBases(read.sequenceIndex);
                                if (read.getBase(seqData, column) == 45) {
                                    boolean noGap = false;
                                    // Finds the first position after the run of gaps in the
                                    // walking direction, stopping at the read's edge. E.g.
                                    // forward, gaps at 10 and 11 and a base at 12 give gapEnd 12.
                                    int gapEnd = column + direction;
                                    while (true) {
                                        if (gapEnd < read.getStart() || gapEnd > read.getEnd() || read.getBase(seqData, gapEnd) != 45) {
                                            break;
                                        }
                                        gapEnd += direction;
                                    }
                                    // Move the gap past the base that matches the column's majority base
                                    if (read.getBase(seqData, gapEnd) == bestBase) {
                                        // In the forward example the run length is 12 - 10 = 2.
                                        // The counts of every column from the gap to gapEnd are
                                        // removed before the edit and re-added after it.
                                        int gapLength = gapEnd - column;
                                        if (contig.hasColumns) {
                                            for (int index = column; index <= gapEnd; index++) {
                                                contig.updateCounts(context, read, index, false);
                                            }
                                        }
                                        read.checkGaps();
                                        if (direction == 1) {
                                            // When the matching base is the read's last one, the
                                            // run becomes end gaps. Then only the current column
                                            // is re-counted, because the read no longer reaches
                                            // past it.
                                            if (read.getEnd() == gapEnd) {
                                                noGap = true;
                                                read.setGaps(read.gaps.addEndGaps(read.length - 1, gapLength), context);
                                            } else {
                                                read.setGaps(read.gaps.shiftGapsForward(column - read.getStart(), gapLength), context);
                                            }
                                        } else if (read.getStart() == gapEnd) {
                                            noGap = true;
                                            read.setGaps(read.gaps.addEndGaps(1, gapLength), context);
                                        } else {
                                            read.setGaps(read.gaps.shiftGapsBackward(column - read.getStart(), gapLength), context);
                                        }
                                        read.checkGaps();
                                        if (contig.hasColumns) {
                                            contig.updateCounts(context, read, column, true);
                                            if (!noGap) {
                                                for (int index = column + 1; index <= gapEnd; index++) {
                                                    contig.updateCounts(context, read, index, true);
                                                }
                                            }
                                        }
                                        read.checkGaps();
                                        modified = true;
                                        // Columns from gapEnd onward must be reloaded because this
                                        // read's bases there changed.
                                        walker.invalidateFrom(gapEnd);
                                    } else if (direction == 1 && callable && didBackward) {
                                        int index = column - 1;
                                        while (index >= read.getStart() && index <= read.getEnd() && read.getBase(seqData, gapEnd) == 45) {
                                            index--;
                                        }
                                        if (read.getBase(seqData, index) == bestBase) {
                                            callable = false;
                                        }
                                    }
                                }
                            }
                            readIndex++;
                        }
                        // After any move, the same column is visited again so that its new counts
                        // are called.
                        if (modified) {
                            column -= direction;
                        }
                    } else if (call == 45 && gapMatchEnabled) {
                    }
                }
                // Starts a reverse pass over the same range by swapping the bounds and setting
                // direction to -1. Any other outcome returns.
                if (direction == 1 && !callable) {
                    startColumn = walker.getLastColumn();
                    endColumn = walker.getFirstColumn();
                    direction -= 2;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Calls the base from the cached count arrays, so those arrays must already hold this column.
     */
    public static byte callBaseAt(Contig contig, int column) {
        int index = column - contig.offset;
        byte call = callBase(contig, column, contig.countA[index], contig.countC[index], contig.countG[index], contig.countT[index], contig.countGap[index], contig.totalCoverage[index]);
        return call;
    }

    /**
     * Chooses the heaviest of A, C, G, T and gap, with ties going to the earlier one, and the
     * runner-up among the rest. Without a majority over half of total, a gap call becomes the
     * runner-up when that beats half the non-gap weight, and otherwise becomes N; a base call
     * becomes N when it doesn't beat that half. E.g. total 10 with A 4, gap 5 and C 1: the call is
     * gap, the threshold is (10-5)/2 = 2, and A 4 > 2 gives A. With A 4, C 3, G 3 and no gaps, 4 ≤
     * 5 gives N. With all counts 0, the result is also N.
     */
    public static byte callBase(Contig contig, int column, int aCount, int cCount, int gCount, int tCount, int gapCount, int total) {
        int index = column - contig.offset;
        int max = 0;
        byte call = 0;
        if (aCount > 0) {
            max = aCount;
            call = 65;
        }
        if (cCount > max) {
            max = cCount;
            call = 67;
        }
        if (gCount > max) {
            max = gCount;
            call = 71;
        }
        if (tCount > max) {
            max = tCount;
            call = 84;
        }
        if (gapCount > max) {
            max = gapCount;
            call = 45;
        }
        int second = 0;
        byte secondBase = 0;
        if (call != 65 && aCount > second) {
            second = aCount;
            secondBase = 65;
        }
        if (call != 67 && cCount > second) {
            second = cCount;
            secondBase = 67;
        }
        if (call != 71 && gCount > second) {
            second = gCount;
            secondBase = 71;
        }
        if (call != 84 && tCount > second) {
            second = tCount;
            secondBase = 84;
        }
        if (call != 45 && gapCount > second) {
            second = gapCount;
            secondBase = 45;
        }
        // Without a clear majority, fall back to the runner-up or to N
        if (max <= total / 2) {
            int threshold = (total - gapCount) / 2;
            if (call == 45) {
                if (second > threshold) {
                    call = secondBase;
                } else {
                    call = 78;
                }
            } else if (max <= threshold) {
                call = 78;
            }
        }
        // Writes both the call and the coverage into the contig arrays as a side effect, so every
        // caller updates the stored consensus.
        contig.consensus[index] = call;
        contig.totalCoverage[index] = total;
        return call;
    }

    private static void noOpHook(int column, AssemblyContext context) {
    }

    /**
     * Decides the orientation vote in three tiers. First, reads whose referenced document stores
     * an isForwardRead value vote on whether it agrees with read.forward; e.g. 2 of 3 agreeing
     * gives true. A tie, such as 2 of 4, falls through. Next, with an even read count split
     * exactly in half by forward flags, the summed left lengths are compared with the summed right
     * lengths. Otherwise the result is whether most reads are forward.
     */
    public static boolean isMajorityForward(Contig contig, List<SequenceAlignmentDocument.ReferencedSequence> seqs) {
        int knownForwardCount = 0;
        int totalKnownCount = 0;
        int agreeCount = 0;
        long totalLengthLeft = 0;
        int totalLengthRight = 0;
        for (int i = 0; i < contig.readCount; i++) {
            AssemblyRead read = contig.reads[i];
            if (seqs != null) {
                // The list is indexed by each read's sequenceIndex, so it must cover every index
                // used by the contig's reads.
                SequenceAlignmentDocument.ReferencedSequence entry = seqs.get(read.sequenceIndex);
                if (entry != null) {
                    AnnotatedPluginDocument annotatedDoc = entry.getReferencedDocument();
                    if (DocumentType.isSequence(annotatedDoc)) {
                        Boolean direction = (Boolean) annotatedDoc.getFieldValue("isForwardRead");
                        if (direction != null) {
                            totalKnownCount++;
                            if (direction.booleanValue() == read.forward) {
                                agreeCount++;
                            }
                        }
                    }
                }
            }
            if (read.forward) {
                knownForwardCount++;
            }
            totalLengthLeft += read.getLeftLength();
            totalLengthRight += read.getRightLength();
        }
        // An odd number of known votes can't tie, so only an even count with exactly half agreeing
        // falls through to the next tier.
        if (totalKnownCount > 0 && (totalKnownCount % 2 == 1 || agreeCount != totalKnownCount / 2)) {
            return agreeCount > totalKnownCount / 2;
        }
        if (contig.readCount % 2 == 0 && knownForwardCount == contig.readCount / 2) {
            return totalLengthLeft > totalLengthRight;
        }
        return knownForwardCount > contig.readCount / 2;
    }
}
