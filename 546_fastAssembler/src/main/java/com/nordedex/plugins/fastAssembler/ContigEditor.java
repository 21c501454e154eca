/*
 * Refines a contig's gapped read layout column by column and calls a consensus base for each
 * column. refineAlignment walks an OverlapCache across a range of columns and builds per-column
 * base and gap counts, either from the contig's cached count arrays or by scoring each overlapping
 * read. It then deletes all-gap columns, gathers scattered gaps into one column, and slides gaps
 * past runs so that majority bases line up. Each edit updates the reads' gap lists, the contig's
 * count and consensus arrays and the cache together, then revisits the same column. Other helpers
 * call consensus from stored counts, decide the contig's orientation and fold an overhanging copy
 * back onto the contig.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.List;

import unnamed.DebugLog;
import unnamed.GapList;

public class ContigEditor {
    public static boolean trimEnabled = true;
    /**
     * Checked with trimmingEnabled before any column is deleted or gaps are gathered into a
     * column.
     */
    public static boolean editsEnabled = true;
    /**
     * Half-width of the neighbourhood scanned around a gappy column; the default of 3 gives a
     * 7-slot window (centre plus three on each side).
     */
    public static int searchWindow = 3;

    /**
     * Processes columns from start to end in one pass. When trimming is off and cached counts can
     * be used (initialised and allowDueToDepth), it returns at once because nothing could change.
     * strict requires a column's gaps to be fewer than its top base before gaps are slid. Circular
     * contigs are left untouched.
     */
    public static void refineAlignment(Contig contig, AssemblyState state, int start, int end, boolean trimmingEnabled, boolean allowDueToDepth, boolean strict) throws DocumentOperationException
    {
        if(contig.isCircular()) {
            return;
        }
        // Turns trimming off while pending reads are fewer than about a fifth of the total. With
        // 100 reads and 10 pending, 90*5/4 = 112 and 100 < 112, so trimming is off. With 30
        // pending, 70*5/4 = 87, so it stays on.
        if(contig.pendingCount >= 0 && contig.sequenceCount < (contig.sequenceCount - contig.pendingCount) * 5/4) {
            trimmingEnabled = false;
        }
        if(!trimmingEnabled) {
            if(contig.initialised && allowDueToDepth) {
                return;
            }
        }
        if(trimmingEnabled) {
            // Resets the pending count, so that check starts again from zero after a trimming run.
            contig.pendingCount = 0;
        }

        // Makes sure the per-column arrays cover the contig's current extent before any arrayIndex
        // below is used.
        ContigUtils2.ensureConsensusCapacity(contig, state);
        OverlapCache cache = state.contigs;

        //first pass left-to-right, then repeat if required from rhs to lhs
        boolean reversePassEnabled = false;
        // dir starts at 1 and drops by 2. The bound admits dir = -1 only while reversePassEnabled
        // is true.
        for(int dir=1; dir >= (reversePassEnabled ? -1 : 1); dir-=2)
        {
            boolean needAnotherPass=false;

            // Points the cache at this range and direction. getStart and getLimit then give the
            // first and last column of the walk.
            cache.reset(contig, start, end, dir);
            int lastNonZeroTotalCount = Integer.MIN_VALUE;
            int lastNonZeroTotalCountIndex = 0;
            // Walks from the cache start toward its limit in direction dir. The limit can move
            // during the walk through updateLimit or reset.
            for(int index= cache.getStart();dir==1 && index <= cache.getLimit() || dir==-1&&index >= cache.getLimit();index+=dir) {
                // The count and consensus arrays are indexed relative to contig.offset, not by
                // contig column.
                int arrayIndex = index - contig.offset;

                boolean initialisedColumn = false;
                // Slot order is A, G, T, C, gap. This differs from the order of the contig's named
                // arrays, so the copies below map each slot by hand.
                int[] counts = new int[5];
                int totalCount=0;
                // Cached counts are trusted only when the contig keeps them incrementally and
                // depth allows. Otherwise the column is rebuilt from the reads overlapping it.
                if(contig.initialised && allowDueToDepth) {
                    counts[0] = contig.countsA[arrayIndex];
                    counts[3] = contig.countsC[arrayIndex];
                    counts[1] = contig.countsG[arrayIndex];
                    counts[2] = contig.countsT[arrayIndex];
                    counts[4] = contig.countsGap[arrayIndex];
                    totalCount  = contig.totalCounts[arrayIndex];
                }
                else {
                    initialisedColumn = true;
                    cache.extendTo(index);
                    for(int i=0;i<cache.overlapCount();i++) {
                        ContigRead seq = cache.getOverlap(i);
                        if(index >= seq.getStart() && index <= seq.getEnd()) {
                            byte[] baseSequence = state.scoreParams.getBases(seq.sequenceIndex);
                            byte base = seq.getBaseAt(baseSequence, index);
                            // Each read contributes its score, not 1. Bases other than A, C, G, T
                            // and '-' still add to totalCount but fall into no bucket.
                            int scoreCount = state.scoreRead(seq, index);
                            totalCount += scoreCount;

                            switch(base) {
                                case 'A' :
                                    counts[0] += scoreCount;
                                    break;
                                case 'G' :
                                    counts[1] += scoreCount;
                                    break;
                                case 'T' :
                                    counts[2] += scoreCount;
                                    break;
                                case 'C' :
                                    counts[3] += scoreCount;
                                    break;
                                case '-' :
                                    counts[4] += scoreCount;
                                    break;
                            }
                        }
                    }

                    // totalCounts is always refreshed. The per-base arrays are written only when
                    // the contig is initialised, because only then are they read back.
                    contig.totalCounts[arrayIndex] = totalCount;
                    if(contig.initialised) {
                        contig.countsA[arrayIndex] = counts[0];
                        contig.countsC[arrayIndex] = counts[3];
                        contig.countsG[arrayIndex] = counts[1];
                        contig.countsT[arrayIndex] = counts[2];
                        contig.countsGap[arrayIndex] = counts[4];
                    }
                }

                // Besides returning the call, this stores the consensus and total for the column
                // and may raise contig.hitCount.
                byte consensusBase = callBaseFromCounts(contig, index, counts[0], counts[3], counts[1], counts[2], counts[4], totalCount);

                //its all dashes - remove the column
                if(counts[4] > 0 && counts[4] == totalCount && editsEnabled && trimmingEnabled) {
                    if(!initialisedColumn) {
                        cache.extendTo(index);
                    }
                    // Deletes the column at index when counts are maintained, otherwise at the
                    // cache limit.
                    ContigUtils2.removeLastBase(contig, contig.initialised ? index : cache.getLimit());

                    // Reads covering the deleted column lose their gap there. Reads that start
                    // after it shift left by one, so all reads stay aligned to the shortened
                    // contig.
                    for(int i=0;i<contig.sequenceCount;i++) {
                        ContigRead seq = contig.sequences[i];
                        if(seq.getEnd() >= index) {
                            if(seq.getStart() <= index) {
                                //update gaps
                                int offset = index - seq.getStart();
                                int gapIndex = seq.gaps.indexOfGap(offset);
                                // Logs diagnostics when the read has no gap at the column being
                                // deleted.
                                if(!seq.gaps.isGap(offset)) {
                                    DebugLog.log("not a gap in sequence " + seq.sequenceIndex + " " + seq.getStart() + " -> " + seq.getEnd());
                                    DebugLog.log("gaps="+seq.gaps);
                                    DebugLog.log("index="+index);
                                }
                                seq.checkGaps();
                                seq.setGaps(seq.gaps.removeGap(gapIndex), state);
                                seq.checkGaps();
                            }
                            else {
                                //update offset
                                seq.start--;
                            }
                        }
                    }
                    // The next column has slid into this position. Advancing the cache and undoing
                    // the coming index += dir makes the loop examine the same index again.
                    cache.advance();

                    //restart the current seed position with same index again
                    index-=dir;
                    continue;
                }
                // Looks for a gappy neighbourhood only when gaps exceed a fifth of the column's
                // score and cached counts are available. For example, a total of 20 with 5 gaps
                // passes because 5 > 4.
                if(counts[4] > totalCount/5 && editsEnabled && trimmingEnabled && contig.initialised && allowDueToDepth) {
                    //there are gaps - is this region highly dashy?
                    int nearbyGapCount = counts[4];
                    // Adds gap counts from columns up to searchWindow-1 away on each side, staying
                    // strictly inside minStart and maxEnd. It stops as soon as the sum exceeds a
                    // third of this column's total.
                    for(int i=1;i<searchWindow;i++) {
                        if(index-i > contig.minStart) {
                            nearbyGapCount += contig.countsGap[index-i-contig.offset];
                        }
                        if(index+i < contig.maxEnd) {
                            nearbyGapCount += contig.countsGap[index+i-contig.offset];
                        }
                        if(nearbyGapCount > totalCount/3) {
                            break;
                        }
                    }
                    if(nearbyGapCount > totalCount/3) {
                        if(!initialisedColumn) {
                            cache.extendTo(index);
                        }
                        initialisedColumn = true;

                        //for each sequence spanning the window - count the gaps at each position of the window
                        boolean highlyDashy = true;
                        // Slot searchWindow is the current column. Slots below it are columns to
                        // the left and slots above it are columns to the right.
                        int[] nearbyGapCounts = new int[searchWindow*2+1];
                        for(int i=0;i<cache.overlapCount();i++) {
                            ContigRead seq = cache.getOverlap(i);
                            // Only reads that span the whole window on both sides can vote.
                            if(seq.getEnd() >= index + searchWindow && seq.getStart() <= index - searchWindow) {
                                int baseIndex = index - seq.getStart();

                                //calculate the number of gaps near this base
                                boolean hasGapNearby = false;
                                // Offsets x from 0 to searchWindow are checked on both sides. The
                                // x > 0 test keeps the centre column from being counted twice.
                                for(int x=0;x<=searchWindow;x++) {
                                    if(seq.gaps.isGap(baseIndex-x)) {
                                        hasGapNearby = true;
                                        nearbyGapCounts[searchWindow-x]++;
                                    }
                                    if(x>0 && seq.gaps.isGap(baseIndex+x)) {
                                        hasGapNearby = true;
                                        nearbyGapCounts[searchWindow+x]++;
                                    }
                                }
                                // One spanning read with no gap anywhere in the window vetoes the
                                // whole merge.
                                if(!hasGapNearby) {
                                    highlyDashy = false;
                                    break;
                                }
                            }
                        }
                        // The merge also requires that no other window position holds more gaps
                        // than the centre column.
                        if(highlyDashy) {
                            for(int i=0;i<nearbyGapCounts.length;i++) {
                                if(nearbyGapCounts[i]>nearbyGapCounts[searchWindow]) {
                                    highlyDashy = false;
                                    break;
                                }
                            }
                        }

                        if(highlyDashy) {
                            //sanity check: every sequence spanning the window has a gap in it
                            for(int i=0;i<contig.sequenceCount;i++) {
                                ContigRead seq = contig.sequences[i];
                                if(seq.getEnd() >= index + searchWindow && seq.getStart() <= index - searchWindow) {
                                    int baseIndex = index - seq.getStart();
                                    boolean foundGap = false;
                                    for(int j=0;j<=searchWindow;j++) {
                                        if(seq.gaps.isGap(baseIndex + j) || seq.gaps.isGap(baseIndex-j)) {
                                            foundGap = true;
                                            break;
                                        }
                                    }
                                    if(!foundGap) {
                                        DebugLog.log("No gap for sequence " + seq.sequenceIndex + " at " + seq.getStart() + " -> " + seq.getEnd());
                                        cache.dumpOverlaps();
                                        throw new IllegalStateException();
                                    }
                                }
                            }

                            // ---------------------------------------------------------------------------------
                            // move the nearest gap of each sequence into this column
                            for(int i=0;i<contig.sequenceCount;i++) {
                                ContigRead seq = contig.sequences[i];
                                if(seq.getEnd() >= index) {
                                    if(seq.getStart() <= index) {
                                        boolean needsShrink = false;
                                        int baseIndex = index - seq.getStart();
                                        // Searches outward from the column, j = 0..searchWindow. A
                                        // read end reached first makes the read shift. Otherwise
                                        // the nearest gap is taken, with the right side checked
                                        // before the left at each distance.
                                        for(int j=0;j<=searchWindow;) {
                                            if(index-j < seq.getStart()) {
                                                // A read sitting at the contig's leftmost column
                                                // extends minStart by one, and the arrays are grown
                                                // to match.
                                                if(seq.getStart() == contig.minStart) {
                                                    contig.minStart--;
                                                    ContigUtils2.ensureConsensusCapacity(contig, state);
                                                }

                                                //update counts
                                                for(int x=0;x<j;x++) {
                                                    // For each base between the column and the read's
                                                    // edge, its contribution is removed from its column
                                                    // and added one column to the left, matching the
                                                    // shift.
                                                    contig.updateColumn(state, seq, index-x, index-x,false);
                                                    contig.updateColumn(state, seq, index-x, index-x-1,true);
                                                }

                                                // The read moves one column left, which frees the
                                                // current column for deletion.
                                                seq.start--;
                                                needsShrink = true;
                                                break;
                                            }
                                            if(index+j > seq.getEnd()) {
                                                // A read ending at maxEnd grows the contig by one
                                                // column on the right before its bases are shifted
                                                // right.
                                                if(seq.getEnd() == contig.maxEnd) {
                                                    contig.maxEnd++;
                                                    ContigUtils2.ensureConsensusCapacity(contig, state);
                                                }

                                                //update counts
                                                for(int x=0;x<j;x++) {
                                                    contig.updateColumn(state, seq, index+x, index+x,false);
                                                    contig.updateColumn(state, seq, index+x, index+x+1,true);
                                                }
                                                needsShrink = true;
                                                break;
                                            }
                                            else if(seq.gaps.isGap(baseIndex + j)) {
                                                //update counts
                                                for(int x=0;x<j;x++) {
                                                    // Bases from the column up to the chosen gap move
                                                    // one column right. The gap itself is then taken out
                                                    // of the counts and out of the read's gap list.
                                                    contig.updateColumn(state, seq, index+x, index+x,false);
                                                    contig.updateColumn(state, seq, index+x, index+x+1, true);
                                                }

                                                //remove the gap and shift the remaining ones
                                                contig.updateColumn(state, seq, index + j, index + j, false);

                                                seq.checkGaps();
                                                int gapIndex = seq.gaps.indexOfGap(baseIndex + j);
                                                seq.setGaps(seq.gaps.removeGap(gapIndex), state);
                                                seq.checkGaps();
                                                needsShrink = true;
                                                break;
                                            }
                                            else if(seq.gaps.isGap(baseIndex-j)) {
                                                assert j > 0;
                                                for(int x=0;x<j;x++) {
                                                    // Mirror of the right-hand case: bases move one
                                                    // column left toward the gap at baseIndex-j.
                                                    contig.updateColumn(state, seq, index-x, index-x,false);
                                                    contig.updateColumn(state, seq, index-x, index-x-1, true);
                                                }

                                                //remove the gap and shift the remaining ones
                                                contig.updateColumn(state, seq, index - j, index - j, false);

                                                int gapIndex = seq.gaps.indexOfGap(baseIndex - j);
                                                seq.setGaps(seq.gaps.removeGap(gapIndex), state);
                                                seq.checkGaps();
                                                needsShrink = true;
                                                break;
                                            }
                                            j++;
                                        }
                                        // Reaching here means no gap or read end was found within
                                        // the window, which the earlier check rules out.
                                        if(!needsShrink) {
                                            throw new IllegalStateException();
                                        }
                                    }
                                    else {
                                        // Reads lying wholly to the right of the column shift left
                                        // one, extending minStart if they were leftmost.
                                        if(seq.getStart() == contig.minStart) {
                                            contig.minStart--;
                                            ContigUtils2.ensureConsensusCapacity(contig, state);
                                        }
                                        //update offset
                                        seq.start--;
                                    }
                                }
                            }
                            // ---------------------------------------------------------------------------------

                            //delete the column
                            ContigUtils2.removeLastBase(contig, index);
                            cache.advance();

                            //restart the current seed position with same index again
                            index-=dir;
                            continue;
                        }
                    }
                }   //end of 3 base shift

                // Picks the top base among A, T, G and C. Because the comparison is strict, ties
                // keep the earlier base in that order.
                byte highestNonGap = 0;
                int highestNonGapCount = 0;
                if(counts[0] > highestNonGapCount) {
                    highestNonGap = 'A';
                    highestNonGapCount = counts[0];
                }
                if(counts[2] > highestNonGapCount) {
                    highestNonGap = 'T';
                    highestNonGapCount = counts[2];
                }
                if(counts[1] > highestNonGapCount) {
                    highestNonGap = 'G';
                    highestNonGapCount = counts[1];
                }
                if(counts[3] > highestNonGapCount) {
                    highestNonGap = 'C';
                    highestNonGapCount = counts[3];
                }
                // Tries to slide gaps only when the column mixes gaps with at least one base. In
                // strict mode the gap score must also be below the top base.
                if(counts[4] > 0 && highestNonGapCount > 0 && trimmingEnabled && (!strict || counts[4] < highestNonGapCount)) {
                    //move gaps in this column past the run of gaps that follows them when the next base is the majority base
                    boolean regionIsFragmented = false;
                    if(!initialisedColumn) {
                        cache.extendTo(index);
                    }
                    for(int seqI = 0;seqI< cache.overlapCount();seqI++) {
                        ContigRead seq = cache.getOverlap(seqI);
                        // Reads whose last column is this index are skipped, since there is
                        // nothing beyond it to slide past.
                        if(index < seq.getStart() || index > seq.getEnd()-1) {
                            continue;
                        }
                        byte[] baseSequence = state.scoreParams.getBases(seq.sequenceIndex);
                        byte base = seq.getBaseAt(baseSequence, index);
                        if(base == '-') {
                            //find the range of gappiness around this base
                            int gapRangeStart1 = index+dir;
                            while(gapRangeStart1 >= seq.getStart() && gapRangeStart1 <= seq.getEnd() && seq.getBaseAt(baseSequence, gapRangeStart1) == '-') {
                                gapRangeStart1+=dir;
                            }
                            byte firstOtherBase = seq.getBaseAt(baseSequence, gapRangeStart1);
                            if(firstOtherBase == highestNonGap) {
                                int gapDistanceMovedTo2 = gapRangeStart1-index;
                                boolean movingToEnd = false;
                                // Contributions over the affected columns are withdrawn before the
                                // gap list changes and re-added afterwards, so the counts match
                                // the new layout.
                                if(contig.initialised) {
                                    for(int x= index; x<=gapRangeStart1; x++) {
                                        contig.updateConsensus(state, seq, x, false);
                                    }
                                }

                                seq.checkGaps();
                                if(dir==1) {
                                    // When the base reached is the read's last base, the gaps are
                                    // removed outright instead of moved, and later columns are not
                                    // re-added.
                                    if(seq.getEnd() == gapRangeStart1) {
                                        movingToEnd = true;
                                        seq.setGaps(seq.gaps.removeGaps(seq.ungappedLength-1, gapDistanceMovedTo2), state);
                                    }
                                    else {
                                        seq.setGaps(seq.gaps.moveGapsRight(index-seq.getStart(), gapDistanceMovedTo2), state);
                                    }
                                }
                                else {
                                    if(seq.getStart() == gapRangeStart1) {
                                        movingToEnd = true;
                                        seq.setGaps(seq.gaps.removeGaps(1, gapDistanceMovedTo2), state);
                                    }
                                    else {
                                        seq.setGaps(seq.gaps.moveGapsLeft(index-seq.getStart(), gapDistanceMovedTo2), state);
                                    }
                                }
                                seq.checkGaps();

                                if(contig.initialised) {
                                    contig.updateConsensus(state, seq, index, true);
                                    if(!movingToEnd) {
                                        for(int x= index +1; x<=gapRangeStart1; x++) {
                                            contig.updateConsensus(state, seq, x, true);
                                        }
                                    }
                                }
                                seq.checkGaps();
                                regionIsFragmented = true;
                                // Passes the furthest column touched to cache.updateLimit.
                                cache.updateLimit(gapRangeStart1);
                            }
                            else if(dir==1 && !needAnotherPass && reversePassEnabled) {
                                int gapRangeStart2 = index-1;
                                while(gapRangeStart2 >= seq.getStart() && gapRangeStart2 <= seq.getEnd() && seq.getBaseAt(baseSequence, gapRangeStart1) == '-') {
                                    gapRangeStart2--;
                                }

                                byte secondOtherBase = seq.getBaseAt(baseSequence, gapRangeStart2);
                                if(secondOtherBase == highestNonGap) {
                                    needAnotherPass = true;
                                }
                            }
                        }
                    }

                    // Revisits the same column, because its bases have changed.
                    if(regionIsFragmented) {
                        //revisit the same index
                        index-=dir;
                    }
                }
                else if(consensusBase == '-' && trimmingEnabled) {
                    if(!initialisedColumn) {
                        cache.extendTo(index);
                    }
                    boolean needsMove = false;
                    for(int seqIndex=0;seqIndex<cache.overlapCount();seqIndex++) {
                        ContigRead seq = cache.getOverlap(seqIndex);
                        // Skips reads that start at or after this column, end before it, or have
                        // no positive right extent.
                        if(index <= seq.getStart() || index > seq.getEnd() || seq.getRightExtent() <= 0) {
                            continue;
                        }
                        byte[] baseSequence = state.scoreParams.getBases(seq.sequenceIndex);
                        byte seqChar = seq.getBaseAt(baseSequence, index);
                        if(seqChar != highestNonGap) {
                            continue;
                        }
                        //only do it if the rest of the read and the consensus all match this base
                        boolean hasOnlyNonGap = true;
                        // Requires every later base of the read, and the consensus at each of
                        // those columns, to equal the top base.
                        for(int i=index+1;i<=seq.getEnd();i++) {
                            if(seq.getBaseAt(baseSequence, i) != highestNonGap || contig.consensus[i-contig.offset] != highestNonGap) {
                                hasOnlyNonGap = false;
                                break;
                            }
                        }
                        if(!hasOnlyNonGap) {
                            continue;
                        }

                        int offset = index-seq.getStart();
                        int gapIndex = seq.gaps.indexOfGap(offset);
                        // Builds a one-gap GapList at the position indexOfGap returns for this
                        // offset and subtracts it from the read's gaps, with consensus withdrawn
                        // and re-added around the change.
                        GapList adjustedRegion = new GapList.Builder().addGap(gapIndex, 1).build();

                        if(contig.initialised) {
                            for(int x=index;x<=seq.getEnd();x++) {
                                contig.updateConsensus(state, seq, x, false);
                            }
                        }

                        seq.gaps = seq.gaps.minus(adjustedRegion);
                        seq.checkGaps();

                        if(contig.initialised) {
                            for(int x=index;x<=seq.getEnd();x++) {
                                contig.updateConsensus(state, seq, x, true);
                            }
                        }

                        needsMove=true;
                        cache.updateLimit(seq.getEnd());
                    }
                    if(needsMove) {
                        // Rebuilds the cache over start up to the current limit so overlaps
                        // reflect the edited reads, then revisits the column.
                        cache.reset(contig, start, cache.getLimit(), dir);
                        //revisit the same index
                        index-=dir;
                    }
                }
            }
            // Ends after the forward pass unless it asked for another. A second pass runs in
            // reverse over the range the cache reached.
            if(dir != 1 || !needAnotherPass) {
                return;
            }
            start = cache.getLimit();
            end = cache.getStart();
        }
    }

    /**
     * Calls the consensus for one column from the counts stored in the contig.
     */
    public static byte callBase(Contig contig, int index) {
        int arrayIndex = index-contig.offset;
        return callBaseFromCounts(contig, index, contig.countsA[arrayIndex], contig.countsC[arrayIndex], contig.countsG[arrayIndex], contig.countsT[arrayIndex], contig.countsGap[arrayIndex], contig.totalCounts[arrayIndex]);
    }

    /**
     * Takes the highest count, with ties keeping the earlier of A, C, G, T and '-', and the second
     * highest among the rest. Without a strict majority, a gap winner is replaced by the runner-up
     * if that exceeds half the non-gap total, otherwise by 'N'. A base winner becomes 'N' unless
     * it exceeds that half. For A4, C3, gap 3 of 10, the half is 7/2 = 3, so A stays. For gap 4,
     * A3, C3, the half is 3 and A is not above it, giving 'N'. An empty column also yields 'N'.
     */
    public static byte callBaseFromCounts(Contig contig, int index, int countA, int countC, int countG, int countT, int countGap, int totalCount) {
        int arrayIndex = index-contig.offset;

        byte byteWithHighestScore = 0;
        byte subScore1Base = 0;
        int subScore1count = 0;
        //calculate consensus
        {
            int score = 0;
            if(countA > score) {
                byteWithHighestScore = 'A';
                score = countA;
            }
            if(countC > score) {
                byteWithHighestScore = 'C';
                score = countC;
            }
            if(countG > score) {
                byteWithHighestScore = 'G';
                score = countG;
            }
            if(countT > score) {
                byteWithHighestScore = 'T';
                score = countT;
            }
            if(countGap > score) {
                byteWithHighestScore = '-';
                score = countGap;
            }

            if(byteWithHighestScore != 'A') {
                if(countA > subScore1count) {
                    subScore1count = countA;
                    subScore1Base = 'A';
                }
            }
            if(byteWithHighestScore != 'C') {
                if(countC > subScore1count) {
                    subScore1count = countC;
                    subScore1Base = 'C';
                }
            }
            if(byteWithHighestScore != 'G') {
                if(countG > subScore1count) {
                    subScore1count = countG;
                    subScore1Base = 'G';
                }
            }
            if(byteWithHighestScore != 'T') {
                if(countT > subScore1count) {
                    subScore1count = countT;
                    subScore1Base = 'T';
                }
            }
            if(byteWithHighestScore != '-') {
                if(countGap > subScore1count) {
                    subScore1count = countGap;
                    subScore1Base = '-';
                }
            }

            if(score <= totalCount/2) {
                int countWithoutGaps = (totalCount-countGap);
                int half = countWithoutGaps/2;
                if(byteWithHighestScore == '-') {
                    //use subScore instead of gap
                    if(subScore1count > half) {
                        byteWithHighestScore = subScore1Base;
                    }
                    else {
                        byteWithHighestScore = 'N';
                    }
                }
                else {
                    if(score <= half) {
                        byteWithHighestScore = 'N';
                    }
                }
            }
            contig.consensus[arrayIndex] = byteWithHighestScore;
            contig.totalCounts[arrayIndex] = totalCount;
            // hitCount keeps the largest runner-up count seen among columns where neither the call
            // nor the runner-up is a gap.
            if(subScore1Base != '-' && byteWithHighestScore != '-') {
                contig.hitCount = Math.max(contig.hitCount, subScore1count);
            }
        }
        return byteWithHighestScore;
    }

    private static void touchColumn(int arrayIndex, AssemblyState state) {
    }

    /**
     * Decides by majority whether the contig is reverse oriented, using the declared read directions when available,
     * then the read directions, then the extents of the reads.
     */
    public static boolean isReverseOriented(Contig contig, List<SequenceAlignmentDocument.ReferencedSequence> declaredlyOrientedSequences)
    {
        int reverseSequences = 0;

        int declaredlyOrientedSequenceCount = 0;
        int declaredlyOrientedAndActuallyOrientedSequences = 0;
        long leftForwardCoverage = 0;
        int rightReverseCoverage = 0;
        for(int i=0;i<contig.sequenceCount;i++) {
            ContigRead read = contig.sequences[i];

            if(declaredlyOrientedSequences != null) {
                // The declared list is indexed by each read's sequenceIndex. A read counts when
                // its document's isForwardRead value equals its reversed flag.
                SequenceAlignmentDocument.ReferencedSequence sequence = declaredlyOrientedSequences.get(read.sequenceIndex);
                if(sequence != null) {
                    AnnotatedPluginDocument referencedDocument = sequence.getReferencedDocument();
                    if(DocumentType.isSequence(referencedDocument)) {
                        Boolean actuallyOrientedSequence = (Boolean)referencedDocument.getFieldValue("isForwardRead");

                        if(actuallyOrientedSequence != null) {
                            declaredlyOrientedSequenceCount++;
                            if(actuallyOrientedSequence == read.reversed) {
                                declaredlyOrientedAndActuallyOrientedSequences++;
                            }
                        }
                    }
                }
            }

            if(read.reversed) {
                reverseSequences++;
            }
            leftForwardCoverage += read.getLeftExtent();
            rightReverseCoverage +=read.getRightExtent();
        }
        if(declaredlyOrientedSequenceCount > 0) {
            // A majority among declared reads decides. An exact half of an even count is a tie and
            // falls through to the later tests.
            if(declaredlyOrientedSequenceCount % 2 == 1 || declaredlyOrientedAndActuallyOrientedSequences != declaredlyOrientedSequenceCount/2) {
                return declaredlyOrientedAndActuallyOrientedSequences > declaredlyOrientedSequenceCount/2;
            }
        }

        // With exactly half the reads reversed, the summed left extents are compared with the
        // summed right extents. For 4 reads with 2 reversed, coverage alone decides.
        if(contig.sequenceCount % 2 == 0 && reverseSequences == contig.sequenceCount/2) {
            return leftForwardCoverage > rightReverseCoverage;
        }

        return reverseSequences > contig.sequenceCount/2;
    }

    /**
     * Sums the coverage counts with those of the overhanging copy of the contig and calls the consensus again
     */
    public static void foldColumns(Contig contig)
    {
        //combine the arrays
        if(!contig.initialised) {
            throw new IllegalStateException();
        }
        // The last overhang columns are the copy, so only the columns before them are paired. For
        // overhang 100, column minStart is paired with minStart+100.
        int lengthWithoutRedundantRegion = contig.getLength() - contig.overhang;
        for(int indexI=0;indexI<lengthWithoutRedundantRegion;indexI++) {
            int index1 = indexI+ contig.minStart-contig.offset;
            int index2 = indexI+ contig.minStart+contig.overhang-contig.offset;
            sumIntoPair(contig.countsA, index1, index2);
            sumIntoPair(contig.countsC, index1, index2);
            sumIntoPair(contig.countsG, index1, index2);
            sumIntoPair(contig.countsT, index1, index2);
            sumIntoPair(contig.countsGap, index1, index2);
            sumIntoPair(contig.totalCounts, index1, index2);
        }

        //call consensus
        for(int i=contig.minStart;i<=contig.maxEnd;i++) {
            callBase(contig,i);
        }
    }

    /**
     * Both cells end up holding the sum, so either copy of the column reads the same totals.
     */
    private static void sumIntoPair(int[] array, int index1, int index2)
    {
        array[index1] = array[index2] = array[index1] + array[index2];
    }
}
