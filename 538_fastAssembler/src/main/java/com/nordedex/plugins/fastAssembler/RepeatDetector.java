/*
 * Estimates, for each read in a BLAST-backed database, the largest period at which the read
 * matches a shifted copy of itself, and stores it through AssemblyParams.setRepeatLength.
 * analyzeRepeats hands read indices to ParallelTask parts and each part calls findRepeatLength
 * once per read. getWorkerCount picks the number of parts from the read lengths. The parts share
 * only an AtomicInteger progress counter, which they update under a lock.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.ParallelTask;

import java.util.AbstractList;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.ProgressListener;

class RepeatDetector {
    public static int findRepeatLength(byte[] sequence, int minLengthToCheck, int maxLengthToCheck, int substitutionsAllowed) {
        int length = sequence.length;
        int repeatLength = 0;
        // Every period from 1 upward is tried and repeatLength is overwritten on each hit, so the
        // result is the largest qualifying period. It is 0 when nothing matches or when the
        // sequence is too short for the loops to run.
        for(int firstHalfLength = 1; firstHalfLength < length - minLengthToCheck && firstHalfLength <= maxLengthToCheck; ++firstHalfLength) {
            boolean repeatFound = false;
            // With minLengthToCheck 10, a period of 50 needs 15 agreeing positions, and any period
            // of 100 or more needs the cap of 20.
            int minRepeatLength = minLengthToCheck + Math.min(firstHalfLength / 10, minLengthToCheck); // For longer half sizes we ask for more agreement between the halves
            for(int x = 0; x < length - firstHalfLength - minRepeatLength; ++x) {
                // Compare the sequence against itself shifted by firstHalfLength, starting at x,
                // tolerating up to substitutionsAllowed mismatches
                for(int firstIndex = x, z = x + firstHalfLength, matchesAtOffsetCounter = 0, previousAttemptCount = 0;
                    z < length &&
                            (sequence[z] == sequence[firstIndex] ||
                                    // previousAttemptCount counts the mismatches seen so far at this offset
                                    ++previousAttemptCount <= substitutionsAllowed);
                    ++firstIndex,
                            ++z) {

                    // Have we got a desired length of match?  If we have - we've successfully found a match at this offset
                    if(++matchesAtOffsetCounter >= minRepeatLength) {
                        // The counter also counts tolerated mismatch positions, so with one
                        // substitution allowed, a run of 15 compared positions containing one
                        // mismatch still qualifies.
                        repeatFound = true;
                        break;
                    }
                }

                if(repeatFound) {
                    break;
                }
            }
            if (repeatFound) {
                repeatLength = firstHalfLength;
            }
        }
        return repeatLength;
    }

    private static int getWorkerCount(AssemblyParams params, final GeneiousBlast blast) {
        if(params.multiThreaded)
            return PairedReadAssembler.chooseThreadCount(new AbstractList<Integer>() {
                @Override
                public Integer get(int index) {
                    return blast.getSequenceLength(index);
                }

                @Override
                public int size() {
                    return blast.getSequenceCount();
                }
            });
        else
            return 1;
    }

    public static void analyzeRepeats(final GeneiousBlast blast, final AssemblyParams params, final int total, final ProgressListener listener) throws DocumentOperationException {
        final AtomicInteger analyzedCount = new AtomicInteger(0);
        int workerCount = RepeatDetector.getWorkerCount(params, blast);
        new ParallelTask<AtomicInteger>(workerCount) {
            @Override
            public AtomicInteger runPart(int offset, int step) throws DocumentOperationException {
                long nextUpdateTime = System.currentTimeMillis();
                int localCount = 0;
                // Each part takes strided indices; for example, with step 4 the part at offset 1
                // handles reads 1, 5, 9 and so on.
                for(int i = offset; i < total; i += step) {
                    localCount += 1;
                    // Progress is pooled at most about every 100 ms per part. The lock keeps the
                    // shared add and the listener update together, and a failure in any other part
                    // cancels this one.
                    if(System.currentTimeMillis() - nextUpdateTime > 100) {
                        synchronized(analyzedCount) {
                            int totalCount = analyzedCount.addAndGet(localCount);
                            localCount = 0;
                            listener.setProgressOrThrow(totalCount, total, String.format("Analyzed %,d of %,d.", totalCount, total));
                            if(hasAnyPartThrownAnException()) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                        nextUpdateTime = System.currentTimeMillis();
                    }

                    byte[] seq = blast.getSequence(i);
                    // Periods are checked up to 1000 or maxReadLength, whichever is smaller, with
                    // a 10-base floor and one substitution allowed.
                    int length = RepeatDetector.findRepeatLength(seq, 10, Math.min(1000, AssemblyParams.maxReadLength),1);
                    params.setRepeatLength(i, length);
                }
                return analyzedCount;
            }
        }.execute();
    }
}
