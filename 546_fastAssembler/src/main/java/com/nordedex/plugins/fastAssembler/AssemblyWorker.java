/*
 * Estimates, for every sequence held by a GeneiousBlast object, the period of any tandem repeat it
 * contains and records it in the shared AssemblyState. runAnalysis builds a bx worker whose b
 * method walks task indices start, start + stride, and so on up to taskCount, so parts given
 * distinct starts and a common stride split the indices between them. Each index's bytes go
 * through findRepeatPeriod, and the result is stored with state.setRepeatLength. All parts share
 * one AtomicInteger of finished indices, which drives the progress message and is what each part
 * returns.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.bx;

import java.util.AbstractList;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.ProgressListener;

class AssemblyWorker {

    /**
     * Tries each period i from 1 upward and returns the largest one for which some start j has a
     * run of requiredMatchLength bytes equal to the bytes i positions earlier, allowing up to
     * maxError mismatches. A return of 0 means no period qualified.
     */
    public static int findRepeatPeriod(byte[] seq, int minRepeatLength, int maxRepeatLength, int maxError) {

        int seqLength = seq.length;
        int bestRepeat = 0;

        //slow and simple method:
        for (int i = 1; i < seqLength - minRepeatLength; i++) {

            if (i > maxRepeatLength) {
                //don't bother looking at longer repeats:
                break;
            }

            boolean repeatFound = false;

            // Longer periods need longer matching runs, capped at twice the minimum: with
            // minRepeatLength 10, period 25 needs 10 + 2 = 12 bytes, and any period of 100 or more
            // needs 20.
            int requiredMatchLength = minRepeatLength + Math.min(i / 10, minRepeatLength);
            for (int j = 0; j < seqLength - i - requiredMatchLength; j++) {

                //check to see if there is a repeat at j of the length
                //repeatLength i


                //search forwards:
                int totalMatchLength = 0;
                int k = j + i;
                int sofar = j;

                int errors = 0;
                while (k < seqLength) {
                    // Equal bytes never touch errors, because || skips the increment. A mismatch
                    // is absorbed while the count stays within maxError, and otherwise it ends
                    // this run.
                    if (seq[k] == seq[sofar] || ++errors <= maxError) {
                        totalMatchLength++;
                        k++;
                        sofar++;
                    } else {
                        break;
                    }
                    if (totalMatchLength >= requiredMatchLength) {
                        repeatFound = true;
                        break;
                    }
                }
                if (repeatFound) {
                    break;
                }

            }
            // Periods are tried in increasing order, so a later hit overwrites bestRepeat and the
            // largest repeating period wins.
            if (repeatFound) {
                bestRepeat = i;
            }
        }
        return bestRepeat;
    }

    private static int getTaskCount(final AssemblyState state, final GeneiousBlast blast) {

        // Without progress reporting, the work is given as a single task; otherwise the count
        // comes from IntStats over a list view of blast.d values, one per index below blast.f().
        return state.reportProgress ?
                IntStats.taskCountFor(
                        new AbstractList<Integer>() {
                            public Integer valueAt(int i) {
                                return blast.d(i);
                            }

                            public int size() {
                                return blast.f();
                            }

                            @Override
                            public Integer get(int i) {
                                return valueAt(i);
                            }
                        }
                ) : 1;
    }

    public static void runAnalysis(
            final GeneiousBlast blast,
            final AssemblyState state,
            final int taskCount, final ProgressListener progress) throws DocumentOperationException {

        final AtomicInteger completed = new AtomicInteger(0);
        bx<AtomicInteger> master = new bx<AtomicInteger>(getTaskCount(state, blast)) {


            @Override
            public AtomicInteger b(final int start, final int stride) throws DocumentOperationException {
                long latestProgressMillis = System.currentTimeMillis();
                int checkCount = 0;

                for (int i = start; i < taskCount; i += stride) {
                    // Counted before the work for i, so each report also includes the index about
                    // to be processed.
                    checkCount++;
                    // Each part pushes progress roughly every 100 ms. The lock keeps the counter
                    // update, the report and the failure check together, and a failure in any
                    // other part stops this one with Canceled.
                    if (System.currentTimeMillis() - latestProgressMillis > 100) {
                        synchronized (completed) {
                            int cc = completed.addAndGet(checkCount);
                            progress.setProgressOrThrow(cc, taskCount, "Analyzed " + String.format("%,d", cc) + " of " + String.format("%,d", taskCount) + ".");
                            if(hasAnyPartThrownAnException()) {
                                throw new DocumentOperationException.Canceled();
                            }
                            checkCount = 0;
                        }
                        latestProgressMillis = System.currentTimeMillis();
                    }
                    byte[] copy = blast.c(i);
                    // Periods from 10 up to the smaller of 1000 and AssemblyState.maxRepeatLength
                    // are searched, with one mismatch allowed.
                    int repeatLength = findRepeatPeriod(copy, 10, Math.min(1000, AssemblyState.maxRepeatLength), 1);
                    state.setRepeatLength(i, repeatLength);

                }
                return completed;
            }
        };

        master.a();
    }
}
