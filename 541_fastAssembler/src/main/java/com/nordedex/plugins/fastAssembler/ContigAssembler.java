/*
 * Refines a contig's alignment column by column and derives its consensus. tuneContig walks the
 * assembly's ColumnIterator over a column range and gets quality-weighted A, C, G, T and gap
 * counts for each column, either from the contig's cached count arrays or by summing the qualities
 * of the reads under that column. It passes those counts to consensusBase, which writes the
 * consensus byte and total into the contig's buffers. When edits are allowed, tuneContig also
 * deletes all-gap columns, gathers nearby gaps into one removable column, pushes gaps past runs of
 * gaps toward a matching base, and adds a deletion to reads whose tails agree with the consensus.
 * Contig.updateColumn and updateShiftedColumn calls keep the cached counts in step with these
 * edits. isMostlyReverse votes on read orientation, and shiftCircular folds the wrapped end of a
 * circular contig onto its start.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.List;

import unnamed.DebugLog;
import unnamed.GapList;

public class ContigAssembler {
    public static boolean consensusGapFillEnabled = true;
    /**
     * Global switch read by tuneContig; when false, neither the all-gap column removal nor the
     * gap-gathering step runs, though gap pushing can still happen.
     */
    public static boolean gapFillEnabled = true;
    /**
     * Half-width of the window used when gathering gaps. With 3, neighbour gap weights are summed
     * over index-2..index+2, reads must span index-3..index+3 to be checked, and the per-offset
     * histogram has 7 slots.
     */
    public static int windowSize = 3;


    /**
     * Recomputes counts and consensus for each visited column between firstColumn and lastColumn
     * and, when allowEdits is true, edits read gap lists and start offsets in place. The contig's
     * count arrays, consensusBases and read layouts change together during the pass. With
     * allowPusheRightToLeft set, gap pushing runs only where base weight outweighs gap weight.
     */
    public static void tuneContig(Contig contig,
                                  Assembly assembly,
                                  int firstColumn,
                                  int lastColumn,
                                  boolean allowEdits,
                                  boolean useEfficientWayToTestForMinimalChanges,
                                  boolean allowPusheRightToLeft) throws DocumentOperationException {
        // A complete contig is left untouched: no counts are refreshed and no consensus is
        // written.
        if (contig.isComplete()) {
            return;
        }


        // Skip editing when the contig has not grown enough since the last tuning
        if (contig.savedLength >= 0 && contig.numberOfSequences < (contig.numberOfSequences - contig.savedLength) * 5 / 4) {
            allowEdits = false;
        }
        // With edits off and incremental evaluation in use, the pass would only re-read cached
        // counts and rewrite the consensus from them, so it returns without visiting any column.
        if (!allowEdits && contig.useIncrementalConsensusEvaluation && useEfficientWayToTestForMinimalChanges) {
            return;
        }
        if (allowEdits) {
            // Setting savedLength to 0 arms the growth check above for the next call; for example,
            // with 8 sequences, 8 < 8*5/4 = 10 holds, so that call runs without edits.
            contig.savedLength = 0;
        }

        // Must run before any per-column array is indexed; it is called again below whenever
        // firstColumn or lastColumn widens.
        ContigUtils.ensureBuffers(contig, assembly);

        ColumnIterator columns = assembly.columns;

        boolean doneLeftToRightPass = false;
        boolean foundReversePusher = false;
        for (int direction = 1; direction >= (doneLeftToRightPass ? -1 : 1); direction -= 2) {

            // Repositions the shared iterator on this contig for the range and direction; every
            // seek, skipTo and removeCurrent below acts on this state.
            columns.reset(contig, firstColumn, lastColumn, direction);


            int notAReadUnderColumn = Integer.MIN_VALUE;
            boolean movedColumnFromLastGenome = false;
            // Set when a gap is pushed off the end of a read that lies on the contig's last
            // column, so trimEnds runs once after the pass rather than inside the column loop.
            boolean trimRequired = false;

            // The bound test depends on direction. After any edit, index is stepped back by
            // direction so the loop increment lands on the same column again.
            for (int index = columns.first(); direction == 1 && index <= columns.last() || direction == -1 && index >= columns.last(); index += direction) {

                // index is the contig-wide column; columnIndex is its slot in the per-column
                // arrays, e.g. index 105 with columnOffset 100 reads slot 5.
                int columnIndex = index - contig.columnOffset;


                int aCount = 0;
                int cCount = 0;
                int gCount = 0;
                int tCount = 0;
                int gapCount = 0;
                int totalCount = 0;


                // Records whether the iterator is already positioned at index, so each edit branch
                // below seeks only when the counts came from the cache.
                boolean determinedCountsFromSequences = false;

                contig.prepareColumn(columnIndex);
                // Because of the early return above, this cached branch is reached only with edits
                // allowed; the other branch rebuilds the counts from the reads.
                if (contig.useIncrementalConsensusEvaluation && useEfficientWayToTestForMinimalChanges) {
                    aCount = contig.aCounts[columnIndex];
                    cCount = contig.cCounts[columnIndex];
                    gCount = contig.gCounts[columnIndex];
                    tCount = contig.tCounts[columnIndex];
                    gapCount = contig.gapCounts[columnIndex];
                    totalCount = contig.totalCounts[columnIndex];
                } else {
                    determinedCountsFromSequences = true;

                    columns.seek(index);
                    for (int i = 0; i < columns.size(); i++) {
                        Fragment sequence = columns.get(i);

                        // The iterator may return reads that do not cover index, so only reads
                        // whose padded span includes it contribute. A base other than A, C, G, T
                        // or '-' adds its quality to totalCount only, so totalCount can exceed the
                        // sum of the five counts.
                        if (index >= sequence.start() && index <= sequence.end()) {
                            byte base = sequence.baseAt(assembly.reads.getBases(sequence.sourceIndex), index);
                            int quality = assembly.qualityOf(sequence, index);
                            totalCount += quality;
                            if (base == 'G') {
                                gCount += quality;
                            } else if (base == 'T') {
                                tCount += quality;
                            } else if (base == 'C') {
                                cCount += quality;
                            } else if (base == 'A') {
                                aCount += quality;
                            } else if (base == '-') {
                                gapCount += quality;
                            }
                        }
                    }
                    // totalCounts is always refreshed, but the per-base arrays are written back
                    // only in incremental mode, where later calls read them from the cache.
                    contig.totalCounts[columnIndex] = totalCount;
                    if (contig.useIncrementalConsensusEvaluation) {
                        contig.aCounts[columnIndex] = aCount;
                        contig.cCounts[columnIndex] = cCount;
                        contig.gCounts[columnIndex] = gCount;
                        contig.tCounts[columnIndex] = tCount;
                        contig.gapCounts[columnIndex] = gapCount;
                    }
                }

                // The counts are sums of qualities, which this check requires to be non-negative;
                // a negative value aborts the pass with the full count state in the message.
                if (aCount < 0 || cCount < 0 || gCount < 0 || tCount < 0 || gapCount < 0 || totalCount < 0) {
                    throw new IllegalStateException("at index=" + index + " aCount=" + aCount + " cCount=" + cCount + " gCount=" + gCount + " tCount=" + tCount + " gapCount=" + gapCount + " totalCount=" + totalCount + " in contig.numberOfSequences=" + contig.numberOfSequences + " contig.useIncrementalConsensusEvaluation=" + contig.useIncrementalConsensusEvaluation + " justFineTuneIfIncrementEvaluationIsOn=" + useEfficientWayToTestForMinimalChanges);
                }


                // Also stores the consensus byte and total in the contig before any edit below
                // changes the column.
                byte consensusBase = consensusBase(contig, index, aCount, cCount, gCount, tCount, gapCount, totalCount);

                // A column made only of gaps is removed from every sequence
                if (gapCount > 0 && gapCount == totalCount && gapFillEnabled && allowEdits) {
                    // The counts may have come from the cache, in which case the iterator must be
                    // positioned at index before removeCurrent is called.
                    if (!determinedCountsFromSequences) {
                        columns.seek(index);
                    }
                    determinedCountsFromSequences = true;

                    movedColumnFromLastGenome = true;

                    ContigUtils.removeColumn(contig, contig.useIncrementalConsensusEvaluation ? index : columns.last());

                    int intersectingSequencesSoFar = 0;
                    // Every read is visited, not only those under the column. Reads covering index
                    // lose their gap at that padded position, and reads that start after index
                    // move one column left through startOffset, so later columns stay aligned.
                    for (int i = 0; i < contig.numberOfSequences; i++) {
                        Fragment sequence = contig.sequences[i];
                        if (sequence.end() >= index) {
                            if (sequence.start() <= index) {
                                intersectingSequencesSoFar++;
                                int paddedPosition = index - sequence.start();
                                int unpaddedPosition = sequence.gaps.toUnpadded(paddedPosition);

                                // Diagnostic only: the read's state is logged, and the gap removal
                                // below still runs for it.
                                if (!sequence.gaps.isGap(paddedPosition)) {
                                    DebugLog.log("not a gap in sequence " + sequence.sourceIndex + " " + sequence.start() + " -> " + sequence.end());
                                    DebugLog.log("gaps=" + sequence.gaps);
                                    DebugLog.log("index=" + index + " paddedPosition=" + paddedPosition + " unpaddedPosition=" + unpaddedPosition + " useIncrementalConsensusEvaluation=" + contig.useIncrementalConsensusEvaluation + " intersectingSequencesSoFar=" + intersectingSequencesSoFar + " of " + contig.numberOfSequences);
                                    byte baseUnderSequence = sequence.baseAt(assembly.reads.getBases(sequence.sourceIndex), index);
                                    int q = assembly.qualityOf(sequence, index);
                                    DebugLog.log("aCount=" + aCount + " cCount=" + cCount + " gCount=" + gCount + " tCount=" + tCount + " gapCount=" + gapCount + " totalCount=" + totalCount + " q=" + q + " c=" + baseUnderSequence + " rev=" + sequence.reversed);
                                }
                                sequence.resetCache();
                                sequence.applyGaps(sequence.gaps.withoutGap(unpaddedPosition), assembly);
                                sequence.resetCache();

                            } else {
                                sequence.startOffset--;
                            }
                        }

                    }

                    // Removing the column slides the next column into index, so index is stepped
                    // back; e.g. with direction 1, 50 becomes 49 and the increment revisits 50.
                    columns.removeCurrent();
                    index -= direction;
                    continue;
                }

                // Many gaps near this column: try to collect them into this column and remove it
                if (gapCount > totalCount / 5 && gapFillEnabled && allowEdits && contig.useIncrementalConsensusEvaluation && useEfficientWayToTestForMinimalChanges) {
                    // Neighbour weights are read from the cached gapCounts array rather than from
                    // the reads, which is why this step requires incremental evaluation.
                    int referenceReadGapScanSize = windowSize;


                    // Adds gap weight from neighbours strictly inside the contig's first and last
                    // column, stopping once the sum passes a third of this column's total. For
                    // example, with totalCount 30 and gapCount 7 the step is entered (7 > 6); the
                    // threshold is 10, and adding neighbours with 2 and 3 gaps gives 12, which
                    // ends the scan.
                    int totalGapsInVicinity = gapCount;
                    for (int i = 1; i < referenceReadGapScanSize; i++) {
                        if (index - i > contig.firstColumn) {
                            totalGapsInVicinity += contig.gapCounts[index - i - contig.columnOffset];
                        }
                        if (index + i < contig.lastColumn) {
                            totalGapsInVicinity += contig.gapCounts[index + i - contig.columnOffset];
                        }
                        if (totalGapsInVicinity > totalCount / 3) {
                            break;
                        }
                    }
                    if (totalGapsInVicinity > totalCount / 3) {
                        if (!determinedCountsFromSequences) {
                            columns.seek(index);
                        }
                        determinedCountsFromSequences = true;

                        // The column qualifies only if each read spanning the full window has a
                        // gap within windowSize columns of index; reads that do not span the
                        // window are not checked here.
                        boolean allSequencesWithGapAtActualIndex = true;
                        // Histogram of read gaps by offset from index: slot windowSize is index
                        // itself and slot windowSize-j is j columns left, so with windowSize 3 a
                        // gap two columns right lands in slot 5.
                        int[] gapUnderSequenceAtDifferentColumnCount = new int[referenceReadGapScanSize * 2 + 1];
                        for (int i = 0; i < columns.size(); i++) {
                            Fragment sequence = columns.get(i);

                            // Requiring the read to span index±windowSize keeps every probe at
                            // index±j inside the read.
                            if (sequence.end() >= index + referenceReadGapScanSize && sequence.start() <= index - referenceReadGapScanSize) {
                                int unpaddedPos = index - sequence.start();

                                boolean hasGapIntersectingAtIndex = false;

                                for (int j = 0; j <= referenceReadGapScanSize; j++) {
                                    if (sequence.gaps.isGap(unpaddedPos - j)) {
                                        hasGapIntersectingAtIndex = true;
                                        gapUnderSequenceAtDifferentColumnCount[referenceReadGapScanSize - j]++;
                                    }
                                    if (j > 0 && sequence.gaps.isGap(unpaddedPos + j)) {
                                        hasGapIntersectingAtIndex = true;
                                        gapUnderSequenceAtDifferentColumnCount[referenceReadGapScanSize + j]++;
                                    }
                                }
                                if (!hasGapIntersectingAtIndex) {
                                    allSequencesWithGapAtActualIndex = false;
                                    break;
                                }
                            }
                        }
                        // The column is rejected when any other offset holds more gaps than index
                        // itself, so gaps are gathered only into the column where most already
                        // sit; e.g. slots 0,1,0,4,2,0,0 keep index.
                        if (allSequencesWithGapAtActualIndex) {
                            for (int i = 0; i < gapUnderSequenceAtDifferentColumnCount.length; i++) {
                                if (gapUnderSequenceAtDifferentColumnCount[i] > gapUnderSequenceAtDifferentColumnCount[referenceReadGapScanSize]) {

                                    allSequencesWithGapAtActualIndex = false;
                                    break;
                                }
                            }
                        }

                        if (allSequencesWithGapAtActualIndex) {
                            // Consistency check before editing: each spanning read must still show
                            // a gap within the window, or the iterator state is dumped and the
                            // pass aborts.
                            for (int i = 0; i < contig.numberOfSequences; i++) {
                                Fragment sequence = contig.sequences[i];
                                if (sequence.end() >= index + referenceReadGapScanSize && sequence.start() <= index - referenceReadGapScanSize) {
                                    int pos = index - sequence.start();
                                    boolean foundGap = false;
                                    for (int j = 0; j <= referenceReadGapScanSize; j++) {
                                        if (sequence.gaps.isGap(pos + j) || sequence.gaps.isGap(pos - j)) {
                                            foundGap = true;
                                            break;
                                        }

                                    }
                                    if (!foundGap) {
                                        DebugLog.log("No gap for sequence " + sequence.sourceIndex + " at " + sequence.start() + " -> " + sequence.end());
                                        columns.dumpState();
                                        throw new IllegalStateException();
                                    }
                                }
                            }

                            // For each read covering index, moves the nearest gap, or the nearest
                            // read end, into column index by shifting the bases between them by
                            // one column. The column can then be removed without moving the read's
                            // other bases.
                            for (int i = 0; i < contig.numberOfSequences; i++) {
                                Fragment sequence = contig.sequences[i];
                                if (sequence.end() >= index) {
                                    if (sequence.start() <= index) {
                                        int pos = index - sequence.start();

                                        boolean foundGap = false;

                                        // j grows from 0, so the nearest case wins. At each
                                        // distance the order is: running off the read's start,
                                        // running off its end, a gap to the right, then a gap to
                                        // the left.
                                        for (int j = 0; j <= referenceReadGapScanSize; j++) {
                                            // Running off the start: the bases from index-j+1
                                            // through index move one column left by decrementing
                                            // startOffset, and the contig grows leftward first
                                            // when this read defines firstColumn.
                                            if (index - j < sequence.start()) {
                                                if (sequence.start() == contig.firstColumn) {
                                                    contig.firstColumn--;
                                                    ContigUtils.ensureBuffers(contig, assembly);
                                                }
                                                // Calls come in pairs: the false call at the old
                                                // column and the true call at the neighbouring
                                                // column move this read's contribution in the cached
                                                // counts.
                                                for (int offset = 0; offset < j; offset++) {
                                                    contig.updateShiftedColumn(assembly, sequence, index - offset, index - offset, false);
                                                    contig.updateShiftedColumn(assembly, sequence, index - offset, index - offset - 1, true);
                                                }
                                                sequence.startOffset--;
                                                foundGap = true;
                                                break;
                                            }
                                            if (index + j > sequence.end()) {
                                                if (sequence.end() == contig.lastColumn) {
                                                    contig.lastColumn++;
                                                    ContigUtils.ensureBuffers(contig, assembly);
                                                }
                                                for (int offset = 0; offset < j; offset++) {
                                                    contig.updateShiftedColumn(assembly, sequence, index + offset, index + offset, false);
                                                    contig.updateShiftedColumn(assembly, sequence, index + offset, index + offset + 1, true);
                                                }
                                                foundGap = true;
                                                break;
                                            }
                                            // For a gap j columns right, the bases from index to
                                            // index+j-1 shift right into it, the gap's own column
                                            // loses the read, and the gap is deleted from the
                                            // read's list.
                                            if (sequence.gaps.isGap(pos + j)) {
                                                for (int offset = 0; offset < j; offset++) {
                                                    contig.updateShiftedColumn(assembly, sequence, index + offset, index + offset, false);
                                                    contig.updateShiftedColumn(assembly, sequence, index + offset, index + offset + 1, true);
                                                }
                                                contig.updateShiftedColumn(assembly, sequence, index + j, index + j, false);
                                                sequence.resetCache();
                                                sequence.applyGaps(sequence.gaps.withoutGap(sequence.gaps.toUnpadded(pos + j)), assembly);
                                                sequence.resetCache();
                                                foundGap = true;
                                                break;
                                            }
                                            if (sequence.gaps.isGap(pos - j)) {
                                                // j is at least 1 here, because at j 0 the
                                                // right-side test probes the same position first.
                                                assert (j > 0);
                                                for (int offset = 0; offset < j; offset++) {
                                                    contig.updateShiftedColumn(assembly, sequence, index - offset, index - offset, false);
                                                    contig.updateShiftedColumn(assembly, sequence, index - offset, index - offset - 1, true);
                                                }
                                                contig.updateShiftedColumn(assembly, sequence, index - j, index - j, false);
                                                sequence.applyGaps(sequence.gaps.withoutGap(sequence.gaps.toUnpadded(pos - j)), assembly);
                                                sequence.resetCache();
                                                foundGap = true;
                                                break;
                                            }

                                        }
                                        // This is reached only if the checks above failed, since a
                                        // read spanning the window has a gap in it and any shorter
                                        // covering read reaches one of its ends within windowSize
                                        // columns.
                                        if (!foundGap) {
                                            throw new IllegalStateException();
                                        }
                                    } else {
                                        // A read that starts right of index moves one column left,
                                        // matching the removal of column index.
                                        if (sequence.start() == contig.firstColumn) {
                                            contig.firstColumn--;
                                            ContigUtils.ensureBuffers(contig, assembly);
                                        }
                                        sequence.startOffset--;
                                    }
                                }
                            }

                            // Once every covering read has its gap at index, the column is removed
                            // and index is stepped back, as in the all-gap case.
                            ContigUtils.removeColumn(contig, index);
                            columns.removeCurrent();
                            index -= direction;
                            continue;
                        }
                    }
                }

                // Strongest base, with gaps ignored; ties keep the earlier of A, T, G, C, and 0
                // remains when no base has weight.
                byte candidateInsert = 0;
                int candidateInsertCount = 0;
                if (aCount > candidateInsertCount) {
                    candidateInsert = 'A';
                    candidateInsertCount = aCount;
                }
                if (tCount > candidateInsertCount) {
                    candidateInsert = 'T';
                    candidateInsertCount = tCount;
                }
                if (gCount > candidateInsertCount) {
                    candidateInsert = 'G';
                    candidateInsertCount = gCount;
                }
                if (cCount > candidateInsertCount) {
                    candidateInsert = 'C';
                    candidateInsertCount = cCount;
                }


                // Push gaps in this column past the following run of gaps when a matching base follows
                if (gapCount > 0 && candidateInsertCount > 0 && allowEdits && (!allowPusheRightToLeft || gapCount < candidateInsertCount)) {


                    boolean movedAGap = false;
                    if (!determinedCountsFromSequences) {
                        columns.seek(index);
                    }

                    boolean anyMoved = true;
                    for (int i = 0; i < columns.size(); i++) {
                        Fragment seq = columns.get(i);
                        // Reads whose last column is index are skipped, so at least one read
                        // column lies after the gap at index.
                        if (index >= seq.start() && index <= seq.end() - 1) {
                            byte[] currentSequence = assembly.reads.getBases(seq.sourceIndex);
                            if (seq.baseAt(currentSequence, index) == '-') {
                                int newRightIndex = index + direction;

                                // Walks past the run of gaps that starts at index. For example,
                                // with gaps at 40-42 and direction 1, the walk stops at 43, and if
                                // that base matches candidateInsert, deltaPos is 3.
                                while (newRightIndex >= seq.start() && newRightIndex <= seq.end() && seq.baseAt(currentSequence, newRightIndex) == '-') {
                                    newRightIndex += direction;
                                }
                                if (seq.baseAt(currentSequence, newRightIndex) == candidateInsert) {
                                    int deltaPos = newRightIndex - index;


                                    boolean movedGapAtEndOfSequence = false;
                                    int offset;
                                    // The read's contribution is taken off columns
                                    // index..newRightIndex before its gaps change and added back
                                    // afterwards, so the cached counts reflect only the new
                                    // layout.
                                    if (contig.useIncrementalConsensusEvaluation) {
                                        for (offset = index; offset <= newRightIndex; offset++) {
                                            contig.updateColumn(assembly, seq, offset, false);
                                        }
                                    }
                                    seq.resetCache();
                                    if (direction == 1) {
                                        // When the matching base is the read's last column, the
                                        // read drops deltaPos gaps at unpadded position
                                        // unpaddedLength-1 instead of shifting them. trimEnds is
                                        // requested if the read lies on the contig's last column.
                                        if (seq.end() == newRightIndex) {
                                            movedGapAtEndOfSequence = true;
                                            if (seq.end() == contig.lastColumn) {
                                                trimRequired = true;
                                            }
                                            seq.applyGaps(seq.gaps.withoutGaps(seq.unpaddedLength - 1, deltaPos), assembly);
                                        } else {
                                            seq.applyGaps(seq.gaps.shiftGapRight(index - seq.start(), deltaPos), assembly);
                                        }
                                    } else {
                                        if (seq.start() == newRightIndex) {
                                            movedGapAtEndOfSequence = true;
                                            if (seq.end() == contig.lastColumn) {
                                                trimRequired = true;
                                            }
                                            seq.applyGaps(seq.gaps.withoutGaps(1, deltaPos), assembly);
                                        } else {
                                            seq.applyGaps(seq.gaps.shiftGapLeft(index - seq.start(), deltaPos), assembly);
                                        }
                                    }
                                    seq.resetCache();
                                    if (contig.useIncrementalConsensusEvaluation) {
                                        contig.updateColumn(assembly, seq, index, true);
                                        // After gaps are dropped at the end, the read is deltaPos
                                        // columns shorter and now ends at index (43-3 = 40 in the
                                        // example above), so only that column is added back.
                                        if (!movedGapAtEndOfSequence) {
                                            for (offset = index + 1; offset <= newRightIndex; offset++) {
                                                contig.updateColumn(assembly, seq, offset, true);
                                            }
                                        }
                                    }
                                    seq.resetCache();
                                    movedAGap = true;
                                    columns.skipTo(newRightIndex);
                                } else {

                                    if (direction == 1 && !foundReversePusher && doneLeftToRightPass) {
                                        int left = index - 1;
                                        while (left >= seq.start() && left <= seq.end() && seq.baseAt(currentSequence, newRightIndex) == '-') {
                                            left--;
                                        }
                                        if (seq.baseAt(currentSequence, left) == candidateInsert) {
                                            foundReversePusher = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Any move changes which bases sit in this column, so it is evaluated again.
                    if (movedAGap) {
                        index -= direction;
                    }

                } else if (consensusBase == '-' && allowEdits) {
                    if (!determinedCountsFromSequences) {
                        columns.seek(index);
                    }



                    // In a gap-consensus column, finds reads whose base here equals
                    // candidateInsert and whose remaining bases to their end all match both that
                    // base and the consensus; each such read gets a one-column gap entry at index.
                    boolean allEqual = true;
                    boolean chopLeadingGap = false;

                    for (int i = 0; i < columns.size(); i++) {
                        Fragment seq = columns.get(i);
                        // Only reads that already carry gaps and start before index are
                        // considered.
                        if (index > seq.start() && index <= seq.end() && seq.gapCount() > 0) {
                            byte[] currentSequence = assembly.reads.getBases(seq.sourceIndex);
                            if (seq.baseAt(currentSequence, index) == candidateInsert) {
                                boolean rightOfGapUnanimous = true;
                                for (int j = index + 1; j <= seq.end(); j++) {
                                    if (seq.baseAt(currentSequence, j) != candidateInsert || contig.consensusBases[j - contig.columnOffset] != candidateInsert) {
                                        rightOfGapUnanimous = false;
                                        break;
                                    }

                                }
                                if (rightOfGapUnanimous) {


                                    int unpaddedPos = seq.gaps.toUnpadded(index - seq.start());
                                    // One-length gap entry at the read's unpadded position for
                                    // index, merged into its existing list by combine.
                                    GapList newDeletion = new GapList.Builder().add(unpaddedPos, 1).build();

                                    if (contig.useIncrementalConsensusEvaluation) {

                                        for (int offset = index; offset <= seq.end(); offset++) {
                                            contig.updateColumn(assembly, seq, offset, false);
                                        }
                                    }
                                    seq.gaps = seq.gaps.combine(newDeletion);
                                    seq.resetCache();

                                    if (contig.useIncrementalConsensusEvaluation) {
                                        for (int offset = index; offset <= seq.end(); offset++) {
                                            contig.updateColumn(assembly, seq, offset, true);
                                        }
                                    }
                                    chopLeadingGap = true;
                                    columns.skipTo(seq.end());
                                }
                            }
                        }
                    }
                    // Restarts the iterator from firstColumn up to the current end and steps index
                    // back, so the changed column is evaluated again.
                    if (chopLeadingGap) {
                        columns.reset(contig, firstColumn, columns.last(), direction);
                        index -= direction;
                    }

                }
            }


            if (trimRequired) {
                contig.trimEnds();
            }

            if (direction == 1 && foundReversePusher) {
                firstColumn = columns.last();
                lastColumn = columns.first();
            } else {
                break;
            }
        }

    }

    /**
     * Recomputes the consensus at contig-wide column index from the cached count arrays, which
     * must already be current; like consensusBase, it also writes consensusBases and totalCounts.
     */
    public static byte consensusBaseAt(Contig contig, int index) {
        int columnIndex = index - contig.columnOffset;
        return consensusBase(contig, index, contig.aCounts[columnIndex], contig.cCounts[columnIndex], contig.gCounts[columnIndex], contig.tCounts[columnIndex], contig.gapCounts[columnIndex], contig.totalCounts[columnIndex]);
    }

    /**
     * Picks the top-weighted symbol and the runner-up among A, C, G, T and gap. A strict majority
     * of totalCount wins outright; otherwise the decision uses half the non-gap weight. Ties keep
     * the earlier symbol in the order A, C, G, T, '-', and all-zero counts give 'N'. Writes the
     * result and total to the contig and may raise maxDisagreement.
     */
    public static byte consensusBase(Contig contig, int index, int aCount, int cCount, int gCount, int tCount, int gapCount, int totalCount) {
        if (aCount < 0 || cCount < 0 || gCount < 0 || tCount < 0 || gapCount < 0 || totalCount < 0) {
            throw new IllegalArgumentException("at index=" + index + " aCount=" + aCount + " cCount=" + cCount + " gCount=" + gCount + " tCount=" + tCount + " gapCount=" + gapCount + " totalCount=" + totalCount + " in contig.numberOfSequences=" + contig.numberOfSequences + " circularLength=" + contig.circularLength + " length=" + contig.length());
        }

        int columnIndex = index - contig.columnOffset;

        byte candidateConsensus = 'N';
        int candidateConsensusCount = 0;
        if (aCount > candidateConsensusCount) {
            candidateConsensus = 'A';
            candidateConsensusCount = aCount;
        }
        if (cCount > candidateConsensusCount) {
            candidateConsensus = 'C';
            candidateConsensusCount = cCount;
        }
        if (gCount > candidateConsensusCount) {
            candidateConsensus = 'G';
            candidateConsensusCount = gCount;
        }
        if (tCount > candidateConsensusCount) {
            candidateConsensus = 'T';
            candidateConsensusCount = tCount;
        }
        if (gapCount > candidateConsensusCount) {
            candidateConsensus = '-';
            candidateConsensusCount = gapCount;
        }
        byte nextCandidateConsensus = 'N';
        int nextCandidateConsensusCount = 0;
        if (candidateConsensus != 'A' && aCount > nextCandidateConsensusCount) {
            nextCandidateConsensus = 'A';
            nextCandidateConsensusCount = aCount;
        }
        if (candidateConsensus != 'C' && cCount > nextCandidateConsensusCount) {
            nextCandidateConsensus = 'C';
            nextCandidateConsensusCount = cCount;
        }
        if (candidateConsensus != 'G' && gCount > nextCandidateConsensusCount) {
            nextCandidateConsensus = 'G';
            nextCandidateConsensusCount = gCount;
        }
        if (candidateConsensus != 'T' && tCount > nextCandidateConsensusCount) {
            nextCandidateConsensus = 'T';
            nextCandidateConsensusCount = tCount;
        }
        if (candidateConsensus != '-' && gapCount > nextCandidateConsensusCount) {
            nextCandidateConsensus = '-';
            nextCandidateConsensusCount = gapCount;
        }


        // Without a strict majority, fall back to the runner-up or to 'N'
        if (candidateConsensusCount <= totalCount / 2) {

            byte ambiguityResult;
            // Example: total 10, A 4, C 2, gap 4 gives A (gap does not beat 4), with no majority;
            // the bound is (10-4)/2 = 3, and 4 > 3 keeps A. With gap 5, A 3 and C 2, the gap leads
            // without a majority, and the runner-up A 3 exceeds (10-5)/2 = 2, so the result is A.
            int condition = (totalCount - gapCount) / 2;
            if (candidateConsensus == '-') {
                if (nextCandidateConsensusCount > condition) {
                    ambiguityResult = nextCandidateConsensus;
                } else {
                    ambiguityResult = 'N';

                }
            } else if (candidateConsensusCount <= condition) {
                ambiguityResult = 'N';
            } else {

                ambiguityResult = candidateConsensus;
            }
            candidateConsensus = ambiguityResult;
        }

        contig.consensusBases[columnIndex] = candidateConsensus;
        contig.totalCounts[columnIndex] = totalCount;

        // Only base-versus-base disagreement is tracked: when either the winner or the runner-up
        // is a gap, maxDisagreement is left unchanged.
        if (nextCandidateConsensus != '-' && candidateConsensus != '-') {
            contig.maxDisagreement = Math.max(contig.maxDisagreement, nextCandidateConsensusCount);
        }


        return candidateConsensus;
    }

    private static void checkColumn(int index, Assembly assembly) {
    }


    /**
     * Votes on whether the contig is mostly reversed. Reads whose referenced sequence document
     * carries an isForwardRead field vote first; an even, exactly half split among them falls
     * through to counting reversed reads. An exact half split there compares total read length
     * against total gap count. refs is indexed by each read's sourceIndex and may be null.
     */
    public static boolean isMostlyReverse(Contig c, List<SequenceAlignmentDocument.ReferencedSequence> refs) {
        int numberReverse = 0;
        int totalWithPairing = 0;
        int totalPairedDirectionAgreeWithForwardFlag = 0;
        long totalLength = 0;
        int totalPadding = 0;
        for (int i = 0; i < c.numberOfSequences; i++) {
            Fragment sequence = c.sequences[i];
            if (refs != null) {
                SequenceAlignmentDocument.ReferencedSequence ref = refs.get(sequence.sourceIndex);
                if (ref != null) {
                    AnnotatedPluginDocument doc = ref.getReferencedDocument();
                    if (DocumentType.isSequence(doc)) {
                        Boolean forwardRead = (Boolean) doc.getFieldValue("isForwardRead");
                        if (forwardRead != null) {
                            totalWithPairing++;
                            // A forward-flagged read placed reversed, or a reverse-flagged read
                            // placed forward, counts toward the contig being reversed.
                            if (forwardRead.booleanValue() == sequence.reversed) {
                                totalPairedDirectionAgreeWithForwardFlag++;

                            }
                        }
                    }
                }
            }
            if (sequence.reversed) {
                numberReverse++;
            }
            totalLength += sequence.length();

            totalPadding += sequence.gapCount();

        }

        // For example, 4 flagged reads with 3 agreeing gives 3 != 2, so the result is 3 > 2, true;
        // with exactly 2 agreeing, the flags are skipped.
        if (totalWithPairing > 0 && (totalWithPairing % 2 == 1 || totalPairedDirectionAgreeWithForwardFlag != totalWithPairing / 2)) {
            return totalPairedDirectionAgreeWithForwardFlag > totalWithPairing / 2;
        } else if (c.numberOfSequences % 2 == 0 && numberReverse == c.numberOfSequences / 2) {
            // Tie-break on an exact half split; e.g. with 4 reads and 2 reversed, the result is
            // whether the summed read lengths exceed the summed gap counts.
            return totalLength > totalPadding;
        } else {
            return numberReverse > c.numberOfSequences / 2;
        }
    }

    /**
     * Folds the wrapped columns past circularLength onto the start of a circular contig, then
     * recomputes the consensus of every column from the merged counts. For example, length 105
     * with circularLength 100 merges 5 pairs, and firstColumn+2 pairs with firstColumn+102. It
     * works only on the cached count arrays, so incremental evaluation is required.
     */
    public static void shiftCircular(Contig c) {
        if (!c.useIncrementalConsensusEvaluation) {
            throw new IllegalStateException();
        }
        int circularLength = c.length() - c.circularLength;
        for (int i = 0; i < circularLength; i++) {
            int leftIndex = i + c.firstColumn - c.columnOffset;
            int rightIndex = i + c.firstColumn + c.circularLength - c.columnOffset;

            mergeCountPair(c.aCounts, leftIndex, rightIndex);
            mergeCountPair(c.cCounts, leftIndex, rightIndex);
            mergeCountPair(c.gCounts, leftIndex, rightIndex);
            mergeCountPair(c.tCounts, leftIndex, rightIndex);
            mergeCountPair(c.gapCounts, leftIndex, rightIndex);
            mergeCountPair(c.totalCounts, leftIndex, rightIndex);

        }
        for (int i = c.firstColumn; i <= c.lastColumn; i++) {
            consensusBaseAt(c, i);
        }
    }

    /**
     * Both slots receive the sum, so either column reports the combined weight; e.g. 3 and 4
     * become 7 and 7.
     */
    private static void mergeCountPair(int[] countBuffer, int leftIndex, int rightIndex) {
        int merged = countBuffer[leftIndex] + countBuffer[rightIndex];
        countBuffer[leftIndex] = merged;
        countBuffer[rightIndex] = merged;
    }
}
