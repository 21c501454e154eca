package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.geneious.common.EndGapsManager;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import jebl.evolution.align.scores.Scores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Attempts to improve the alignment of reads against a reference sequence in a contig.
 */
class FastReferenceSequenceAssemblyFineTuning {
    public abstract static class FineTuningMethod {
        public abstract void fineTune(Scores scores, EndGapsManager contig, ProgressListener progressListener);
    }

    public static final FineTuningMethod MovingReadsToMatchOtherReads = new FineTuningMethod() {
        @Override
        public void fineTune(Scores scores, EndGapsManager contig, ProgressListener progressListener) {
            fineTuneByMovingReadsToMatchOtherReads(scores, contig, true, progressListener);
        }
    };
    public static final FineTuningMethod MovingBasesIntoGaps = new FineTuningMethod() {
        @Override
        public void fineTune(Scores scores, EndGapsManager contig, ProgressListener progressListener) {
            fineTuneContigByMovingBasesIntoGaps(scores, contig, progressListener);
        }
    };
    public static final FineTuningMethod ShiftingReadSectionsNearMultipleGapsInReference = new FineTuningMethod() {
        @Override
        public void fineTune(Scores scores, EndGapsManager contig, ProgressListener progressListener) {
            fineTuneContigByShiftingReadSectionsNearMultipleGapsInReference(scores, contig, progressListener);
        }
    };

    static void fineTuneByMovingReadsToMatchOtherReads(Scores scores, EndGapsManager contig, boolean removeColumnsOfGaps, ProgressListener progressListener) {
        // Two equal subtasks: first a rightwards pass, then a leftwards pass over the result.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        fineTuneByMovingReadsToMatchOtherReadsDo(scores, contig, removeColumnsOfGaps, progress, 1);

        progress.beginNextSubtask();
        //repeat in the opposite direction
        fineTuneByMovingReadsToMatchOtherReadsDo(scores, contig, removeColumnsOfGaps, progress, -1);

    }

    static void fineTuneByMovingReadsToMatchOtherReadsDo(Scores scores, EndGapsManager contig, boolean removeColumnsOfGaps, ProgressListener progressListener, int direction) {
        int overHalfInternalGapsStart = -1;
        boolean isCurrentGapIntervalMostlyGapsInAllSequences = false;
        //we check at various intervals in the sequence whether the user has requested we cancel
        //progress may go backwards if we are removing columns
        int lastProgressDoneValue = 0;

        // The length of sequence 0 is reread every iteration because removing gap columns shrinks
        // the contig while the loop runs.
        for(int base = direction > 0 ? 0 : contig.getSequence(0).length()-1; base >= 0 && base < contig.getSequence(0).length(); base += direction) {
            if(base % 100 == 0) {
                int length = contig.getSequence(0).length();
                int done = direction > 0 ? base : length-1-base;
                // Removing columns can make the computed position fall back, so progress is
                // clamped to never decrease.
                if(done < lastProgressDoneValue) {
                    done = lastProgressDoneValue;
                }
                lastProgressDoneValue = done;
                double fractionDone = ((double)done)/length;
                // A true return from setProgress means cancellation, so the pass stops with the
                // contig left as it is.
                if(progressListener.setProgress(fractionDone)) {
                    return;
                }
            }

            //find intervals where at least half of the reads have gaps in them
            int gapCount = 0;
            int readCount = 0;
            for(int readNumber : contig.getSequencesCovering(base)) {
                if(readNumber == 0) {
                    continue;
                }
                readCount++;
                SequenceCharSequence seq = contig.getSequence(readNumber);
                if(seq.isGap(base)) {
                    gapCount++;
                }
            }
            // Integer division makes the threshold round down: with 5 reads, 2 gaps are enough
            // (5/2 = 2), and a single read with one gap also qualifies; gapCount > 0 keeps
            // all-base columns out.
            boolean overHalfInternalGaps = gapCount >= readCount / 2 && gapCount > 0;
            // Needs at least 3 reads, and 2/3 is taken with integer arithmetic: with 4 reads the
            // bar is 4*2/3 = 2 gaps, with 6 reads it is 4.
            boolean mostlyInternalGaps = gapCount >= readCount*2/3 && gapCount > 0 && readCount >= 3;
            if (overHalfInternalGaps) {
                if(overHalfInternalGapsStart < 0) {
                    overHalfInternalGapsStart = base;
                    isCurrentGapIntervalMostlyGapsInAllSequences = mostlyInternalGaps;
                }
                // The interval counts as mostly gaps only if every column in it passed the
                // two-thirds test.
                isCurrentGapIntervalMostlyGapsInAllSequences = isCurrentGapIntervalMostlyGapsInAllSequences && mostlyInternalGaps;
            }
            else if(overHalfInternalGapsStart >= 0) {
                // For a leftwards scan the interval was entered at its right end, so the start
                // marker is the last base and base+1 is the first.
                int firstBase = direction > 0 ? overHalfInternalGapsStart : base+1;
                int lastBase = direction > 0 ? base-1 : overHalfInternalGapsStart;
                int columnsRemoved = tryMovingSequencesOutOfRegion(scores, contig, firstBase, lastBase, isCurrentGapIntervalMostlyGapsInAllSequences, removeColumnsOfGaps, direction);
                if(direction > 0) {
                    // When moving right, columns removed inside the interval shift later columns
                    // left, so base is pulled back by the same amount to avoid skipping columns;
                    // moving left, the removed columns lie behind the scan and base needs no
                    // change.
                    base -= columnsRemoved;
                }
                overHalfInternalGapsStart = -1;
            }
        }
    }

    /**
     * @param isMostlyGaps true if this range of bases was covered by mostly gaps (regardless of whether not all sequences
     *     were covered by gaps within this range)
     * @param direction if positive, will attempt to move bases to the right. If negative, will attempt to move to the left
     * @return the number of columns of gaps removed
     */
    private static int tryMovingSequencesOutOfRegion(Scores scores, EndGapsManager contig, final int from, final int to, boolean isMostlyGaps, boolean removeColumnsOfGaps, int direction) {
        // from and to are inclusive, so a single-column interval has gapSize 1.
        int gapSize = to-from+1;
        boolean refSequenceIsAllGaps = true;
        for (int i = from; i <= to; i++) {
            if(!contig.getSequence(0).isGap(i)) {
                refSequenceIsAllGaps = false;
                break;
            }
        }
        boolean movedSomething = false;
        int[] readsToConsider = contig.getSequencesCoveringAnyBase(from, to);
        for(int seqNum : readsToConsider) {
            if(seqNum == 0) {
                continue;
            }
            SequenceCharSequence seq = contig.getSequence(seqNum);

            int thisFrom = from;
            // Trims gaps from both ends of this read's part of the interval; if the read is all
            // gaps here, thisFrom ends at to and thisTo at from, and the isGap checks below stop
            // any move.
            while(thisFrom < to && seq.isGap(thisFrom)) {
                thisFrom++;
            }
            int thisTo = to;
            while(thisTo > from && seq.isGap(thisTo)) {
                thisTo--;
            }
            // firstBase and lastBase are the read's first and last real bases, so by default the
            // whole tail of the read from the interval onward is moved.
            int firstBase = seq.getLeadingGapsLength();
            int lastBase = seq.getTrailingGapsStartIndex()-1;
            int numberOfBasesToMoveIfMovingRight = lastBase-thisFrom+1;
            int numberOfBasesToMoveIfMovingLeft = thisTo-firstBase+1;

            int blockSize = thisTo-thisFrom+1;
            //if there are other gaps nearby, we want to move all of the gaps rather than just a few, so that we
            //don't create a small isolated gap
            if(numberOfBasesToMoveIfMovingLeft > blockSize && from - blockSize >= 0 &&
                    isAllGaps(seq, from - blockSize, from)) {
                numberOfBasesToMoveIfMovingLeft = blockSize;
                firstBase = thisFrom;
            }
            if(numberOfBasesToMoveIfMovingRight > blockSize && to + blockSize < seq.length() &&
                    isAllGaps(seq, to + 1, to + blockSize + 1)) {
                numberOfBasesToMoveIfMovingRight = blockSize;
                lastBase = thisTo;
            }
            // Caps how much of a read may shift: 20 bases plus the interval width, so long reads
            // are not slid wholesale for one gap.
            final int maxBasesToMove = 20+to-from+1;
            final int distanceToMoveRight = to-thisFrom+1;
            final int distanceToMoveLeft = thisTo-from+1;
            // Moving right needs room before the end of the read's char sequence; moving left
            // needs firstBase to stay at index 0 or beyond.
            boolean couldMoveRight = !seq.isGap(thisFrom) && numberOfBasesToMoveIfMovingRight <= maxBasesToMove && lastBase+distanceToMoveRight < seq.length();
            boolean couldMoveLeft = !seq.isGap(thisTo) && numberOfBasesToMoveIfMovingLeft <= maxBasesToMove && firstBase >= distanceToMoveLeft;
            if(direction > 0 && couldMoveRight && moveIfScoreImproves(scores, contig, seqNum, thisFrom, lastBase, distanceToMoveRight)) {
                movedSomething = true;
            }
            else if(direction < 0 && couldMoveLeft && moveIfScoreImproves(scores, contig, seqNum, firstBase, thisTo, -distanceToMoveLeft)) {
                movedSomething = true;
            }
            else if(refSequenceIsAllGaps && isMostlyGaps && gapSize > 1) {
                //in this case the ref is blank, so we want to move all of the sequences either as far to the left as possible
                //or if they are not all able to go to the left, as far to the right as possible.
                if(couldMoveLeft && couldMoveRight) {
                    if(numberOfBasesToMoveIfMovingLeft < numberOfBasesToMoveIfMovingRight) {
                        couldMoveRight = false;
                    }
                    else {
                        couldMoveLeft = false;
                    }
                }
                if(direction > 0 && couldMoveRight) {
                    contig.moveBasesBy(seqNum, thisFrom, distanceToMoveRight, lastBase-thisFrom+1);
                    movedSomething = true;
                }
                if(direction < 0 && couldMoveLeft) {
                    contig.moveBasesBy(seqNum, firstBase, -distanceToMoveLeft, thisTo-firstBase+1);
                    movedSomething = true;
                }
            }
        }
        // Only after a move can new all-gap columns appear, and only within from..to, so only that
        // range is checked.
        if(movedSomething && removeColumnsOfGaps) {
            return removeColumnsOfAllGaps(contig, from, to);
        }
        return 0;
    }

    private static boolean moveIfScoreImproves(Scores scores, EndGapsManager contig, int seqId, int from, int to, int amountToMoveRight) {
        int count = to-from+1;
        // Both scores compare the read's bases at their current position against the other reads,
        // once at the same columns and once at the shifted columns; the reference (sequence 0) is
        // left out.
        float existingScore = scoreRange(scores, contig, seqId, from, from, count);
        float newScore = scoreRange(scores, contig, seqId, from, from+amountToMoveRight, count);
        // Ties move too, which packs reads toward the pass direction when the score is unchanged.
        if(newScore >= existingScore) {
            contig.moveBasesBy(seqId, from, amountToMoveRight, to-from+1);
            return true;
        }
        return false;

    }

    private static float scoreRange(Scores scores, EndGapsManager contig, int seqId, int seqFrom, int otherSeqsFrom, int count) {
        float score = 0;
        int[] sequencesCoveringRange = contig.getSequencesCoveringAnyBase(otherSeqsFrom, otherSeqsFrom+count-1);
        for(int seqNum : sequencesCoveringRange) {
            // Skips the reference and the read itself so only agreement with other reads counts.
            if(seqNum == 0 || seqNum == seqId) {
                continue;
            }
            score += scoreRange(scores, contig.getSequence(seqId), seqFrom, contig.getSequence(seqNum), otherSeqsFrom, count);
        }
        return score;
    }

    static void fineTuneContigByMovingBasesIntoGaps(Scores scores, EndGapsManager contig, ProgressListener progressListener) {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        fineTuneContigByMovingBasesIntoGapsFromTheLeft(scores, contig, progress);
        progress.beginNextSubtask();
        fineTuneContigByMovingBasesIntoGapsFromTheRight(scores, contig, progress);
    }
    //Fine tune the contig by looking for parts where there is a gap in the reference sequence
    //adjacent to a gap in one of the read sequences and moving as much as possible of the adjacent bases into the gap,
    //if it improves the score.
    //Then we do the same thing by looking for gaps in the read sequence adjacent to gaps in the reference sequence
    static void fineTuneContigByMovingBasesIntoGapsFromTheRight(Scores scores, EndGapsManager contig, ProgressListener progressListener) {
        fineTuneContigByMovingBasesIntoGapsFromTheLeftOrRight(scores, contig, progressListener, false);
    }

    static void fineTuneContigByMovingBasesIntoGapsFromTheLeft(Scores scores, EndGapsManager contig, ProgressListener progressListener) {
        fineTuneContigByMovingBasesIntoGapsFromTheLeftOrRight(scores, contig, progressListener, true);
    }
    /**
     * isMoveInFromLeft scans right to left (increment -1), so "previous" means the column to the
     * right; the reference pass runs first, then the per-read pass.
     */
    static void fineTuneContigByMovingBasesIntoGapsFromTheLeftOrRight(Scores scores, EndGapsManager contig, ProgressListener progressListener, boolean isMoveInFromLeft) {
        SequenceCharSequence ref = contig.getSequence(0);
        final int baseNumberIncrement = isMoveInFromLeft ? -1 : 1;
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[] {1,1});
        compositeProgressListener.beginSubtask();
        long moveInRefCount = 0;
        long moveInRefAndMoveSequenceTooCount = 0;
        long moveInRefStartTime = System.currentTimeMillis();
        for(int baseIndex = isMoveInFromLeft ? ref.getTrailingGapsStartIndex()-1 : ref.getLeadingGapsLength();
            baseIndex < ref.getTrailingGapsStartIndex() && baseIndex >= ref.getLeadingGapsLength();
            baseIndex += baseNumberIncrement)
        {
            // Columns that are gaps in every sequence are removed before inspecting baseIndex; the
            // reference is reread because deletion replaces it.
            while(contig.isAllGaps(baseIndex)) {
                //should be rare, but delete gap columns as we go along
                contig.deleteInAllSequences(baseIndex, 1);
                ref = contig.getSequence(0);
            }
            if (baseIndex % 100 == 0) {
                int totalProgress = ref.getInternalCharSequence().length() + 1;
                int soFar;
                if(isMoveInFromLeft) {
                    soFar = ref.getTrailingGapsStartIndex()-1-baseIndex;
                }
                else {
                    soFar = baseIndex-ref.getLeadingGapsLength();
                }
                double fractionDone = ((double)soFar)/totalProgress;
                if(compositeProgressListener.setProgress(fractionDone)) {
                    return;
                }
            }
            int previousIndex = baseIndex-baseNumberIncrement;
            // Positions outside the sequence count as gaps, so a gap run at the very edge is never
            // treated as newly entered.
            boolean previousWasGapInRefSeq = previousIndex < 0 || previousIndex >= ref.length() || ref.charAt(previousIndex) == '-';
            //check if this base is in a gap, but the previous base wasn't in a gap
            if(!previousWasGapInRefSeq && ref.charAt(baseIndex) == '-') {
                // Returns -1 when only gaps remain before the end gaps, so there is no base to
                // pull into this gap.
                int nextNonGapIndex = getNextNonGapIndex(ref, baseIndex, baseNumberIncrement);
                if(nextNonGapIndex < 0) {
                    continue;
                }
                final char refSequenceCharAtNextNonGapIndex = ref.charAt(nextNonGapIndex);
                //check scores of all bases that would change (the base in the reference and the bases in each read that cover that base.
                //compare that to what the scores would be if the base in the reference and all reads were moved into the gap
                boolean okToMove = true;
                int[] readsCoveringNextNonGapIndex = contig.getSequencesCovering(nextNonGapIndex);
                for(int readIndex : readsCoveringNextNonGapIndex) {
                    if(readIndex == 0) {
                        continue;
                    }
                    SequenceCharSequence read = contig.getSequence(readIndex);
                    char readCharAtNextNonGapIndex = read.charAt(nextNonGapIndex);
                    float existingScore = scores.score[readCharAtNextNonGapIndex][refSequenceCharAtNextNonGapIndex];
                    float scoreIfOnlyRefSequenceMoved = scores.score[read.charAt(baseIndex)][refSequenceCharAtNextNonGapIndex];
                    // A read already gapped or mismatching at the reference base cannot lose score
                    // when only the reference moves.
                    if(readCharAtNextNonGapIndex == '-' || existingScore < 0) {
                        //the read has a gap there or the existing score was a mismatch - so moving the reference doesn't make it worse.
                    }
                    else if(scoreIfOnlyRefSequenceMoved >= existingScore) {
                        //scores are the same/improved, so continue
                    }
                    else {
                        //score is worse if we move the reference sequence, so check whether the read can be moved too
                        boolean previousWasGapInRead = previousIndex < 0 || previousIndex >= read.length() || read.charAt(previousIndex) == '-';
                        // The read can follow only if it has a base just before the gap and is all
                        // gaps from baseIndex up to, not including, nextNonGapIndex.
                        boolean canMoveReadToo = !previousWasGapInRead && isAllGaps(read, baseIndex, nextNonGapIndex);
                        if(!canMoveReadToo) {
                            okToMove = false;
                            break;
                        }
                    }
                }
                if(okToMove) {
                    // One reference base moves into the gap; the reference is reread since the
                    // move replaces it.
                    ref = contig.moveBasesTo(0, nextNonGapIndex, baseIndex, 1);
                    moveInRefCount++;
                    for(int readIndex : readsCoveringNextNonGapIndex) {
                        if(readIndex == 0) {
                            continue;
                        }
                        SequenceCharSequence read = contig.getSequence(readIndex);
                        char readCharAtNextNonGapIndex = read.charAt(nextNonGapIndex);
                        // The second loop repeats the same tests so exactly the reads that needed
                        // to follow are moved; it reads charAt(baseIndex) after the reference has
                        // moved but before the read has.
                        final float existingScore = scores.score[readCharAtNextNonGapIndex][refSequenceCharAtNextNonGapIndex];
                        float scoreIfOnlyRefSequenceMoved = scores.score[read.charAt(baseIndex)][refSequenceCharAtNextNonGapIndex];
                        if(readCharAtNextNonGapIndex == '-' || existingScore < 0) {
                            //the read has a gap there or the existing score was a mismatch, so leave the read where it is
                        }
                        else if(scoreIfOnlyRefSequenceMoved >= existingScore) {
                        }
                        else {
                            //score is worse if only the reference sequence moved, so move the read too
                            contig.moveBasesTo(readIndex, nextNonGapIndex, baseIndex, 1);
                        }
                        // Counts every read considered, not only moved ones, and feeds only the
                        // timing log.
                        moveInRefAndMoveSequenceTooCount++;
                    }
                }
            }
        }
        long moveInRefDuration = System.currentTimeMillis()-moveInRefStartTime;
        compositeProgressListener.beginSubtask();
        //Now go along all the reads to see if any of the bases next to an internal gap could be moved into the gap
        long moveInReadBlockCount = 0;
        long moveInReadTotalCount = 0;
        long moveInReadsStartTime = System.currentTimeMillis();
        for(int readIndex = 1; readIndex < contig.getSequenceCount(); readIndex++) {
            if(readIndex % 100 == 0) {
                // Reads start at 1, so readIndex-1 reads have been done; index 0 is the reference
                // and is skipped.
                double fractionDone = ((double)readIndex-1)/contig.getSequenceCount();
                if(compositeProgressListener.setProgress(fractionDone)) {
                    return;
                }
            }
            SequenceCharSequence seq = contig.getSequence(readIndex);

            int startIndex = isMoveInFromLeft ? seq.getTrailingGapsStartIndex()-1 : seq.getLeadingGapsLength();
            for(int baseIndex = startIndex;
                baseIndex < seq.getTrailingGapsStartIndex() && baseIndex >= seq.getLeadingGapsLength();
                baseIndex += baseNumberIncrement)
            {
                int previousIndex = baseIndex-baseNumberIncrement;
                boolean previousWasGap = previousIndex < 0 || previousIndex >= seq.length() || seq.charAt(previousIndex) == '-';
                //check if this base is in a gap, but the previous base wasn't in a gap
                if(!previousWasGap && seq.charAt(baseIndex) == '-') {
                    int nextNonGapIndex = getNextNonGapIndex(seq, baseIndex, baseNumberIncrement);
                    if(nextNonGapIndex < 0) {
                        continue;
                    }
                    int numberToMove = getNumberOfBasesToMove(contig, scores, readIndex, baseIndex, nextNonGapIndex, baseNumberIncrement);
                    if(numberToMove > 0) {
                        if(baseNumberIncrement > 0) {
                            seq = contig.moveBasesTo(readIndex, nextNonGapIndex, baseIndex, numberToMove);
                        }
                        else {
                            // Leftwards moves end at the given indexes, so the block start is
                            // shifted back by numberToMove-1; with numberToMove 3 and
                            // nextNonGapIndex 10 the block 8..10 moves to end at baseIndex.
                            seq = contig.moveBasesTo(readIndex, nextNonGapIndex-numberToMove+1, baseIndex-numberToMove+1, numberToMove);
                        }
                        moveInReadBlockCount++;
                        moveInReadTotalCount += numberToMove;
                    }
                }
            }
        }
        long moveInReadsDuration = System.currentTimeMillis()-moveInReadsStartTime;
        // Logs only when either phase took at least 50 ms.
        if(moveInRefDuration >= 50 || moveInReadsDuration >= 50) {
            Logs.temp("Move: Ref took %d; Reads took %,d;. Move RefCount=%,d;%,d. Move ReadCount=%,d;%,d", moveInRefDuration, moveInReadsDuration, moveInRefCount, moveInRefAndMoveSequenceTooCount, moveInReadBlockCount, moveInReadTotalCount);
        }
        // Moves can leave columns that are gaps in every sequence; they are swept once at the end.
        removeColumnsOfAllGaps(contig);
    }

    /**
     * @param readNumberToMove the number of the sequence to move
     * @param moveFrom either the index of the first base in a leftwards block or the index of the last base in a rightwards block
     * @return the number of bases to move, or 0 if they shouldn't be moved
     */
    private static int getNumberOfBasesToMove(EndGapsManager contig, Scores scores, int readNumberToMove, int moveTo, int moveFrom, int baseIncrement) {
        // Grows a block one base at a time away from the gap, tolerating up to 3 mismatches before
        // the first 7 bases, then stopping at the first mismatch; the answer is always the length
        // at the last matching base.
        int numberToMove = 0;
        int maxRemainingMismatches = 3;
        int numberOfMatches = 0;
        int numberOfMatchesInCurrentLocation = 0;
        int numberToMoveAtLastMatch = 0;
        int numberOfMatchesAtLastMatch = 0;
        int numberOfMatchesInCurrentLocationAtLastMatch = 0;
        boolean returnOnNextMistmatch = false;

        boolean matches = couldMoveBaseInRead(contig, scores, readNumberToMove, moveTo, moveFrom);
        if(matches) {
            // A matching first base means any later mismatch ends the block at once.
            returnOnNextMistmatch = true;
            numberOfMatches++;
        }
        else {
            maxRemainingMismatches--;
        }

        if(isInGeneralAgreementWithContig(contig, scores, readNumberToMove, moveFrom, moveFrom)) {
            numberOfMatchesInCurrentLocation++;
        }

        moveTo += baseIncrement;
        moveFrom += baseIncrement;
        numberToMove++;

        if(matches) {
            numberToMoveAtLastMatch = numberToMove;
            numberOfMatchesAtLastMatch = numberOfMatches;
            numberOfMatchesInCurrentLocationAtLastMatch = numberOfMatchesInCurrentLocation;
        }

        SequenceCharSequence read = contig.getSequence(readNumberToMove);
        // Stops at the first gap in the read, so the block never crosses another gap.
        while(moveFrom >= 0 && moveFrom < read.length() && read.charAt(moveFrom) != '-') {
            if(isInGeneralAgreementWithContig(contig, scores, readNumberToMove, moveFrom, moveFrom)) {
                numberOfMatchesInCurrentLocation++;
            }
            matches = couldMoveBaseInRead(contig, scores, readNumberToMove, moveTo, moveFrom);
            if(matches) {
                numberOfMatches++;
                //once at least 7 bases have been considered, stop at the next mismatch
                if(numberToMove >= 7) {
                    returnOnNextMistmatch = true;
                }
            }
            else {
                if(returnOnNextMistmatch) {
                    // Accepts only if more than half the bases up to the last match fit the new
                    // place (3 of 5 passes, 2 of 5 fails) and there are at least as many as fit
                    // where the bases already are.
                    if(numberOfMatchesAtLastMatch > numberToMoveAtLastMatch/2
                        && numberOfMatchesAtLastMatch >= numberOfMatchesInCurrentLocationAtLastMatch)
                    {
                        return numberToMoveAtLastMatch;
                    }
                    return 0;
                }
                maxRemainingMismatches--;
                if(maxRemainingMismatches < 0) {
                    if(numberOfMatchesAtLastMatch > numberToMoveAtLastMatch/2
                        && numberOfMatchesAtLastMatch >= numberOfMatchesInCurrentLocationAtLastMatch)
                    {
                        return numberToMoveAtLastMatch;
                    }
                    return 0;
                }
            }
            numberToMove++;
            moveTo += baseIncrement;
            moveFrom += baseIncrement;

            if(matches) {
                numberToMoveAtLastMatch = numberToMove;
                numberOfMatchesAtLastMatch = numberOfMatches;
                numberOfMatchesInCurrentLocationAtLastMatch = numberOfMatchesInCurrentLocation;
            }
            
        }
        if(numberOfMatchesAtLastMatch > numberToMoveAtLastMatch/2 && numberOfMatchesAtLastMatch >= numberOfMatchesInCurrentLocationAtLastMatch) {
            return numberToMoveAtLastMatch;
        }
        return 0;
    }

    

    private static boolean isInGeneralAgreementWithContig(EndGapsManager contig, Scores scores, int readNumberToMove, int basePositionInReadNumber, int basePosition) {
        char read = contig.getSequence(readNumberToMove).charAt(basePositionInReadNumber);
        int matchCount = 0;
        int mismatchCount = 0;
        for(int readNumber : contig.getSequencesCovering(basePosition)) {
            if(readNumber == readNumberToMove) {
                continue;
            }
            if(scores.score[read][contig.getSequence(readNumber).charAt(basePosition)] > 0) {
                matchCount++;
            }
            else {
                mismatchCount++;
            }
        }
        // Integer arithmetic: with 4 mismatches the bar is 4*2/3 = 2 matches; at least one match
        // is always needed. The reference counts as an ordinary sequence here.
        return matchCount > 0 && matchCount >= mismatchCount*2/3;
    }

    private static boolean couldMoveBaseInRead(EndGapsManager contig, Scores scores, int readNumberToMove, int moveTo, int moveFrom) {
        SequenceCharSequence ref = contig.getSequence(0);
        SequenceCharSequence seq = contig.getSequence(readNumberToMove);

        final char refMoveFrom = ref.charAt(moveFrom);
        final char refMoveTo = ref.charAt(moveTo);
        char seqMoveFrom = seq.charAt(moveFrom);

        float oldScore = scores.score[refMoveFrom][seqMoveFrom];
        float newScore = scores.score[refMoveTo][seqMoveFrom];
        // A clear gain against the reference is enough when the reference has a base at the
        // target.
        if(refMoveTo != '-' && newScore > oldScore) {
            return true;
        }
        //note: this aims for high sensitivity rather than accuracy - it should be ok to have the occasional mismatch created
        //if the read is still a general match elsewhere.
        
        //check if the corresponding place in the other sequences that contain moveTo are matches
        float scoreAtMoveToLocation = 0;
        for(int readNumber : contig.getSequencesCovering(moveTo)) {
            if(readNumber == readNumberToMove) {
                continue;
            }
            char otherChar = contig.getSequence(readNumber).charAt(moveTo);
            if(otherChar == '-') {
                continue;
            }
            float score = scores.score[seqMoveFrom][otherChar];
            //ignore mismatches in the reference sequence
            if(readNumber != 0 || score > 0) {
                scoreAtMoveToLocation += score;
            }
        }
        //check if score at the corresponding place in the other sequences that contain moveFrom are a better match
        //with the read we are moving there is
        //only ignore mismatches in the reference sequence at this stage
        float scoreAtMoveFromLocation = 0;
        int numberOfMatchesAtOldLocation = 0;
        for(int readNumber : contig.getSequencesCovering(moveFrom)) {
            if(readNumber == readNumberToMove) {
                continue;
            }
            char otherChar = contig.getSequence(readNumber).charAt(moveFrom);
            if(otherChar == '-') {
                continue;
            }
            float score = scores.score[seqMoveFrom][otherChar];
            if(score > 0) {
                numberOfMatchesAtOldLocation++;
            }
            //ignore mismatches in the reference sequence
            if(readNumber != 0 || score > 0) {
                scoreAtMoveFromLocation += score;
            }
        }
        // A base that matches nothing where it sits is free to move.
        if(scoreAtMoveToLocation >= scoreAtMoveFromLocation || numberOfMatchesAtOldLocation == 0) {
            return true;
        }
        else if(isInGeneralAgreementWithContig(contig, scores, readNumberToMove, moveFrom, moveTo)) {
            return true;
        }
        return false;

    }

    private static void removeColumnsOfAllGaps(EndGapsManager contig) {
        removeColumnsOfAllGaps(contig, 0, contig.getSequence(0).length());
    }

    /**
     * checkRangeEnd is exclusive and capped by the current contig length, which shrinks as columns
     * are deleted.
     */
    private static int removeColumnsOfAllGaps(EndGapsManager contig, int checkRangeStart, int checkRangeEnd) {
        long start = System.currentTimeMillis();
        long removeBlockDurations = 0;
        int removedBlockCount = 0;
        int removedCount = 0;
        for(int baseNumber=checkRangeStart; baseNumber < checkRangeEnd && baseNumber < contig.getSequence(0).length(); baseNumber++) {
            int allGapsStart = baseNumber;
            while(baseNumber < contig.getSequence(0).length() && contig.isAllGaps(baseNumber)) {
                baseNumber++;
                removedCount++;
            }
            if(baseNumber > allGapsStart) {
                long removeBlockStart = System.currentTimeMillis();
                contig.deleteInAllSequences(allGapsStart, baseNumber - allGapsStart);
                long duration = System.currentTimeMillis() - removeBlockStart;
                removeBlockDurations += duration;
                // After a deletion later columns shift left onto allGapsStart; after the loop's
                // increment the scan resumes at the column just after it, the first column still
                // unchecked.
                baseNumber = allGapsStart;
                removedBlockCount++;
            }
        }
        // Time spent deleting is subtracted so the log separates scanning from deletion.
        long checkDuration = System.currentTimeMillis() - start-removeBlockDurations;
        if(checkDuration >= 50 || removeBlockDurations >= 50) {
            Logs.temp("RemoveColumnsOfAllGaps took %,d to check and %,d to remove %,d columns left. Removed %,d columns in %,d blocks", checkDuration, removeBlockDurations, contig.getSequence(0).length(), removedCount, removedBlockCount);
        }
        return removedCount;
    }

    /**
     * Treats toIndexExclusive below fromIndex as a backwards range from fromIndex down to, not
     * including, toIndexExclusive.
     */
    private static boolean isAllGaps(SequenceCharSequence seq, int fromIndex, int toIndexExclusive) {
        if(toIndexExclusive < fromIndex) {
            for (int i=fromIndex; i > toIndexExclusive; i--) {
                if(seq.charAt(i) != '-') {
                    return false;
                }
            }
        }
        else {
            for (int i=fromIndex; i < toIndexExclusive; i++) {
                if(seq.charAt(i) != '-') {
                    return false;
                }
            }
        }
        return true;
    }

    static void fineTuneContigByShiftingReadSectionsNearMultipleGapsInReference(Scores scores, EndGapsManager contig, ProgressListener progressListener) {
        fineTuneContigByShiftingReadSectionsNearMultipleGapsInReference(scores, contig, progressListener, true, true);
    }

    static void fineTuneContigByShiftingReadSectionsNearMultipleGapsInReference(Scores scores, EndGapsManager contig, ProgressListener progressListener, boolean allowMoveLeft, boolean allowMoveRight) {
        // Only pairs of reference gaps at most 10 columns long each and less than 10 columns apart
        // are candidates for shifting.
        final int maxDistanceBetweenGapsToShiftAround = 10;
        final int maxGapLengthForMoving = 10;

        SequenceCharSequence referenceSequence = contig.getSequence(0);
        //ignore leading and trailing gaps
        int fromBase = referenceSequence.getLeadingGapsLength();
        // toBase is exclusive and drops by one for each all-gap column deleted during the scan.
        int toBase = referenceSequence.length() - referenceSequence.getTrailingGapsLength(); //exclusive

        boolean inGap = false;
        int prevGapStart = -1;
        int thisGapStart = -1;
        int prevGapEnd = -1;
        int lastProgressBaseNumber = 0;
        for(int baseNumber = fromBase; baseNumber < toBase; baseNumber++) {
            // Progress and cancellation are checked roughly every 100 columns.
            if(baseNumber > lastProgressBaseNumber + 100) {
                lastProgressBaseNumber = baseNumber;
                if(progressListener.setProgress(((double)baseNumber-fromBase)/(toBase-fromBase))) {
                    return;
                }
            }
            while(contig.isAllGaps(baseNumber)) {
                //should be rare, but delete gap columns as we go along to simplify processing
                contig.deleteInAllSequences(baseNumber, 1);
                referenceSequence = contig.getSequence(0);
                toBase--;
            }
            boolean isGap = referenceSequence.charAt(baseNumber) == '-';
            if(!inGap && isGap) {
                thisGapStart = baseNumber;
                inGap = true;
            }
            else if(inGap && !isGap) {
                //at end of gap
                int thisGapEnd = baseNumber;
                inGap = false;
                int thisGapLength = thisGapEnd-thisGapStart;

                int prevGapLength = prevGapEnd-prevGapStart;
                boolean movedSomethingLeft = false;
                boolean movedSomethingRight = false;
                // prevGapStart is -1 until the first gap closes, so the first gap is only
                // remembered.
                if(prevGapStart >= 0
                        && thisGapStart - prevGapEnd < maxDistanceBetweenGapsToShiftAround
                        && thisGapLength <= maxGapLengthForMoving && prevGapLength <= maxGapLengthForMoving)
                {
                    // Only reads covering the last column before the second gap are tried.
                    int[] readsToConsider = contig.getSequencesCovering(thisGapStart-1);
                    if(allowMoveLeft) {
                        for(int readNumber : readsToConsider) {
                            if(moveLeftIntoGap(scores, contig, readNumber, prevGapStart, prevGapLength, thisGapStart, thisGapLength)) {
                                movedSomethingLeft = true;
                            }
                        }
                    }
                    // A rightwards shift is tried only if no read moved left for this pair.
                    if(!movedSomethingLeft && allowMoveRight) {
                        for(int readNumber : readsToConsider) {
                            if(moveRightIntoGap(scores, contig, readNumber, prevGapStart, prevGapLength, thisGapStart, thisGapLength)) {
                                movedSomethingRight = true;
                            }
                        }
                    }
                }
                if(movedSomethingLeft) {
                    // After a leftwards move the scan goes back to just before the second gap,
                    // which may now have changed.
                    baseNumber = thisGapStart-1;
                    inGap = false;
                }
                else if(movedSomethingRight) {
                    // Moving right can empty columns in the first gap; each deletion shifts every
                    // later index back by one, and i is decremented to recheck the same column.
                    for(int i=prevGapStart; i < prevGapEnd; i++) {
                        if(contig.isAllGaps(i)) {
                            contig.deleteInAllSequences(i,  1);
                            referenceSequence = contig.getSequence(0);
                            toBase--;
                            thisGapStart--;
                            thisGapEnd--;
                            baseNumber--;
                            i--;
                            prevGapEnd--;
                        }
                    }
                    prevGapStart = thisGapStart;
                    prevGapEnd = thisGapEnd;
                }
                else {
                    prevGapStart = thisGapStart;
                    prevGapEnd = thisGapEnd;
                }
            }
        }
    }

    /**
     * Returns true if can move part of a read into a gap that follows another gap in the reference
     * sequence as this results in a better (or equal) score
     * 
     * @param sequenceToMove The index of the read that might be moved
     * @param gap1Start index of the first gap in the reference that is followed by the gap that the read might move into.
     * @return true if can move part of a read into a gap that follows another gap in the reference
     * sequence as this results in a better (or equal) score
     */
    private static boolean moveLeftIntoGap(Scores scores, EndGapsManager contig, int sequenceToMove, int gap1Start, int gap1Length, int gap2Start, int gap2Length) {
        SequenceCharSequence ref = contig.getSequence(0);
        SequenceCharSequence read = contig.getSequence(sequenceToMove);

        //if gaps are outside the read, ignore
        if(gap1Start < read.getLeadingGapsLength()) {
            return false;
        }
        // Both gaps must lie inside the read, between its leading and trailing gaps.
        if(gap2Start+gap2Length > read.getTrailingGapsStartIndex()) {
            return false;
        }

        //check if any part of the contiguous block to possibly move is already aligned to the second gap.
        //if this is supposed to be doing a leftwards move, then it shouldn't be, so reject it
        for(int i=gap1Start+gap1Length; i < gap2Start; i++) {
            if(read.charAt(i) == '-') {
                return false;
            }
        }

        //we are allowing a region of non-gaps up to the first gap region that is part of region to move
        while(read.charAt(gap1Start) != '-') {
            gap1Start++;
            gap1Length--;
            if(gap1Length <= 0) {
                return false; //couldn't work out start of nongap part we are going to move
            }
        }


        //find start of contiguous block of non gaps in read
        int nonGapRegionStart = gap1Start+gap1Length;
        while(nonGapRegionStart > gap1Start && read.charAt(nonGapRegionStart-1) != '-') {
            nonGapRegionStart--;
        }
        if(nonGapRegionStart == gap1Start) {
            return false;
        }

        //find start of the gap region just before the block of non gaps
        int gapRegionStart = nonGapRegionStart-1;
        while(gapRegionStart > gap1Start && read.charAt(gapRegionStart-1) == '-') {
            gapRegionStart--;
        }
        // Widens the first gap back to the start of the read's gap run just before the block.
        gap1Length -= gapRegionStart-gap1Start;
        gap1Start = gapRegionStart;

        int nonGapRegionEnd = gap2Start;
        while(nonGapRegionEnd < gap2Start+gap2Length && read.charAt(nonGapRegionEnd) != '-') {
            nonGapRegionEnd++;
        }
        int lengthOfRegionToPossiblyMove = nonGapRegionEnd-nonGapRegionStart;

        //by moving the non-gap section, a column of gaps will be created and removed at some position
        //between the first gap and the non-gap column we are moving over.

        //we need to work out if we are likely to get a worse/better overall score if we move this block
        //this should be the number of bases between the first and second gap
        int lengthBetweenGaps = gap2Start-(gap1Start+gap1Length);
        // Scores the columns between the gaps against the reference before and after each shift;
        // ties are accepted.
        float oldScore = scoreRange(scores, ref, gap1Start+gap1Length, read, gap1Start+gap1Length, lengthBetweenGaps);
        // Tries the largest leftward shift first, so the first acceptable one moves the block
        // farthest.
        for(int positionToMoveTo=gap1Start; positionToMoveTo < nonGapRegionStart; positionToMoveTo++) {
            int amountToMoveLeftBy = nonGapRegionStart-positionToMoveTo;
            float newScore = scoreRange(scores, ref, gap1Start+gap1Length, read, gap1Start+gap1Length+amountToMoveLeftBy, lengthBetweenGaps);
            if(newScore >= oldScore) {
                if(isAllGaps(read, positionToMoveTo, positionToMoveTo+amountToMoveLeftBy)) {
                    contig.moveBasesBy(sequenceToMove, positionToMoveTo, lengthOfRegionToPossiblyMove, amountToMoveLeftBy);
                }
                else {
                    String message = "Trying to delete "+read.subSequence(positionToMoveTo, positionToMoveTo+amountToMoveLeftBy);
                    // The target columns must be gaps in the read; otherwise moving would
                    // overwrite bases, so this throws instead.
                    throw new IllegalStateException(message);
                }
                return true;
            }
        }
        return false;

    }

    /**
     * Returns true if can move part of a read into a gap that follows another gap in the reference
     * sequence as this results in a better (or equal) score
     *
     * @param sequenceToMove The index of the read that might be moved
     * @param gap1Start index of the first gap in the reference that is followed by the gap that the read might move into.
     * @return true if can move part of a read into a gap that follows another gap in the reference
     * sequence as this results in a better (or equal) score
     */
    private static boolean moveRightIntoGap(Scores scores, EndGapsManager contig, int sequenceToMove, int gap1Start, int gap1Length, int gap2Start, int gap2Length) {
        SequenceCharSequence ref = contig.getSequence(0);
        SequenceCharSequence read = contig.getSequence(sequenceToMove);

        //if gaps are outside the read, ignore
        if(gap1Start < read.getLeadingGapsLength()) {
            return false;
        }
        if(gap2Start+gap2Length > read.getTrailingGapsStartIndex()) {
            return false;
        }

        //check if any part of the contiguous block to possibly move is already aligned to the second gap.
        //if this is supposed to be doing a rightwards move, then it shouldn't be, so reject it
        for(int i=gap1Start+gap1Length; i < gap2Start; i++) {
            if(read.charAt(i) == '-') {
                return false;
            }
        }

        // Shrinks the second gap from its end until its last column is a gap in the read.
        while(read.charAt(gap2Start+gap2Length-1) != '-') {
            gap2Length--;
            if(gap2Length <= 0) {
                return false; //couldn't work out end of gap part we are going to move into
            }
        }

        //find start of contiguous block of non gaps in read
        int nonGapRegionStart = gap1Start+gap1Length;
        while(nonGapRegionStart > gap1Start && read.charAt(nonGapRegionStart-1) != '-') {
            nonGapRegionStart--;
        }

        int nonGapRegionEnd = gap2Start;
        while(nonGapRegionEnd < gap2Start+gap2Length && read.charAt(nonGapRegionEnd) != '-') {
            nonGapRegionEnd++;
        }
        // Rejects when the block reaches the end of the second gap with no gap after it in the
        // read.
        if(nonGapRegionEnd == gap2Start+gap2Length) {
            return false;
        }

        //find end of the gap region just after the block of non gaps
        int gapRegionEnd = nonGapRegionEnd;
        while(gapRegionEnd < gap2Start+gap2Length && read.charAt(gapRegionEnd) == '-') {
            gapRegionEnd++;
        }
        gap2Length = gapRegionEnd-gap2Start;

        //by moving the non-gap section, a column of gaps will be created and removed at some position
        //between the first gap and the non-gap column we are moving over.

        //we need to work out if we are likely to get a worse/better overall score if we move this block
        //this should be the number of bases between the first and second gap
        int lengthBetweenGaps = gap2Start-(gap1Start+gap1Length);
        float oldScore = scoreRange(scores, ref, gap1Start+gap1Length, read, gap1Start+gap1Length, lengthBetweenGaps);
        // Tries the largest rightward shift first.
        for(int endPositionToMoveTo=gap2Start+gap2Length; endPositionToMoveTo > nonGapRegionEnd; endPositionToMoveTo--) {
            int amountToMoveRightBy = endPositionToMoveTo-nonGapRegionEnd;
            float newScore = scoreRange(scores, ref, gap1Start+gap1Length, read, gap1Start+gap1Length-amountToMoveRightBy, lengthBetweenGaps);
            if(newScore >= oldScore) {
                if(isAllGaps(read, endPositionToMoveTo-amountToMoveRightBy, endPositionToMoveTo)) {
                    // Moves the gap columns at the target to the block's start, which shifts the
                    // block right by the same amount.
                    contig.moveBasesTo(sequenceToMove, endPositionToMoveTo-amountToMoveRightBy, nonGapRegionStart, amountToMoveRightBy);
                }
                else {
                    String message = "Trying to delete "+read.subSequence(endPositionToMoveTo-amountToMoveRightBy, endPositionToMoveTo);
                    throw new IllegalStateException(message);
                }
                return true;
            }
        }
        return false;

    }

    private static float scoreRange(Scores scores, SequenceCharSequence sequence1, int sequence1StartIndex, SequenceCharSequence sequence2, int sequence2StartIndex, int length) {
        float score = 0f;
        for(int i=0; i < length; i++) {
            char c1 = sequence1.charAt(sequence1StartIndex+i);
            char c2 = sequence2.charAt(sequence2StartIndex+i);
            // Characters index the score matrix directly, so every character present must lie
            // within its bounds.
            score += scores.score[c1][c2];
        }
        return score;
    }

    private static int getNextNonGapIndex(SequenceCharSequence s, int startIndex, int increment) {
        startIndex += increment;
        // The search stays inside the sequence's bases and returns -1 when it reaches the leading
        // or trailing gaps.
        while(startIndex < s.getTrailingGapsStartIndex() && startIndex >= s.getLeadingGapsLength()) {
            if(s.charAt(startIndex) != '-') {
                return startIndex;
            }
            startIndex += increment;
        }
        return -1;
    }
}
