/*
 * Finds, for each sequence supplied by the blast argument, the largest offset at which the
 * sequence matches a shifted copy of itself, and records that offset in the assembly state.
 * analyzeAll splits the indices below count among ParallelTask workers. Each worker calls
 * findRepeatShift on its sequences and reports progress through a shared counter. The value passed
 * to ParallelTask is computed from the sequence lengths by asIntList.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.ParallelTask;

import java.util.AbstractList;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.ProgressListener;

class RepeatFinder {
    // Returns the largest shift (up to maxRepeatLength) at which a repeat is found, or 0
    public static int findRepeatShift(byte[] bytes, int minRepeatLength, int maxRepeatLength, int mismatches) {
        int length = bytes.length;
        int result = 0;
        // Shifts run upward from 1, so the last shift that finds a repeat is the largest one. A
        // shift must leave more than minRepeatLength bytes, and the search stops after
        // maxRepeatLength.
        for (int shift = 1; shift < length - minRepeatLength && shift <= maxRepeatLength; shift++) {
            boolean repeatFound = false;
            // Longer shifts need longer matches. With minRepeatLength 10, a shift of 35 needs 10 +
            // 3 = 13 bytes, and any shift of 100 or more needs 20.
            int currentRepeatLength = minRepeatLength + Math.min(shift / 10, minRepeatLength);
            for (int i = 0; i < length - shift - currentRepeatLength; i++) {
                int j = i + shift;
                int k = i;
                int repeatLength = 0;
                int currentMismatches = 0;
                // Compares the bytes with themselves shifted by shift. A mismatch increments the
                // counter and still counts toward the match length until the counter exceeds
                // mismatches, so with mismatches 1 a run survives one differing byte.
                while (j < length && (bytes[j] == bytes[k] || ++currentMismatches <= mismatches)) {
                    repeatLength++;
                    j++;
                    k++;
                    if (repeatLength >= currentRepeatLength) {
                        repeatFound = true;
                        break;
                    }
                }
                // A single matching start is enough for this shift, so the remaining starts are
                // skipped.
                if (repeatFound) {
                    break;
                }
            }
            if (repeatFound) {
                result = shift;
            }
        }
        return result;
    }

    /**
     * Exposes the sequence lengths as a read-only List<Integer> that reads blast lazily. It
     * returns the int that ThreadCounts.forSequenceLengths computes from that list, which
     * analyzeAll hands to ParallelTask.
     */
    private static int asIntList(final GeneiousBlast blast) {
        return ThreadCounts.forSequenceLengths(new AbstractList<Integer>() {
            public Integer valueAt(int i) {
                return blast.getSequenceLength(i);
            }


            @Override
            public int size() {
                return blast.getSequenceCount();
            }

            @Override
            public Integer get(int i) {
                return valueAt(i);
            }
        });
    }

    public static void analyzeAll(
            final GeneiousBlast blast,
            final AssemblyState state,
            final int count,
            final ProgressListener progress)
        throws DocumentOperationException
    {
        // Shared by all workers; each one adds the number of sequences it has finished since its
        // own last report.
        final AtomicInteger processed = new AtomicInteger(0);
        new ParallelTask<AtomicInteger>(asIntList(blast)) {
            @Override
            public AtomicInteger compute(int start, int step)
                throws DocumentOperationException
            {
                long lastReport = System.currentTimeMillis();
                int batch = 0;
                // A worker handles indices start, start + step, start + 2·step and so on below
                // count.
                for (int i = start; i < count; i += step) {
                    batch++;
                    // Each worker reports roughly every 100 ms at most. The synchronized block
                    // keeps one worker's counter update, message and progress call from
                    // interleaving with another's.
                    if (System.currentTimeMillis() - lastReport > 100) {
                        synchronized(processed) {
                            int total = processed.addAndGet(batch);
                            double fraction = (double) total / count;
                            progress.setMessage(String.format("Analyzed %,d of %,d.", total, count));
                            // Cancellation is detected either through setProgress's return value
                            // or through isCanceled, and either way Canceled is thrown to stop the
                            // task.
                            if (progress.setProgress(fraction)) {
                                throw new DocumentOperationException.Canceled();
                            }
                            if (progress.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                            batch = 0;
                        }
                        lastReport = System.currentTimeMillis();
                    }
                    // Repeats are searched with a minimum length of 10, a maximum shift of 1000 or
                    // MAX_REPEAT_LENGTH if that is smaller, and one allowed mismatch.
                    int repeatShift = findRepeatShift(
                            blast.getSequenceBytes(i),
                            10,
                            Math.min(1000, AssemblyState.MAX_REPEAT_LENGTH),
                            1
                    );
                    state.setRepeatLength(i, repeatShift);
                }
                return processed;
            }
        }.run();
    }
}
