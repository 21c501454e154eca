/*
 * For every sequence in a search database, finds the largest shift at which the sequence matches a
 * shifted copy of itself, and stores it in the AssemblyContext. findOverlaps spreads the indices
 * over all processors in strided slices and calls longestOverlap for each one. The threads share
 * only the progress counter, which is updated while holding its lock.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.SplitTask;
import com.nordedex.utilities.SplitTaskWhichThrowsDocumentOperationException;

import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.ProgressListener;

class SequenceOverlap {
    public static int longestOverlap(byte[] sequence, int minOverlap, int maxShift, int maxErrors) {
        int length = sequence.length;
        int best = 0;

        for(int shift=1; shift<length-minOverlap && shift<=maxShift; shift++) {
            boolean match=false;
            // The required matching run grows by one base for every ten bases of shift, capped at
            // twice minOverlap. With minOverlap 10, shift 35 needs 13 bases and shift 200 needs
            // 20.
            int count = minOverlap + Math.min(shift/10, minOverlap);
            for(int p=0; p<length-shift-count; p++) {
                int q=p+shift, base=p, e=0, mismatch=0;
                // A mismatch still counts toward the run. The scan from this p stops once
                // mismatches exceed maxErrors or q runs past the end. Shifts are tried in
                // ascending order and best is overwritten, so the largest matching shift wins, or
                // 0 if no shift matches.
                while(q<length && (sequence[q]==sequence[base] || ++mismatch<=maxErrors)) {
                    if(++e>=count) {
                        match=true;
                        break;
                    }
                    base++;
                    q++;
                }
                if(match) {
                    break;
                }
            }
            if(match) {
                best = shift;
            }
        }
        return best;
    }

    public static void findOverlaps(
        final GeneiousBlast blast, final AssemblyContext context, final int count, final ProgressListener progress)
        throws DocumentOperationException
    {
        int n = SplitTask.getNumberOfProcessors();
        final AtomicInteger completed = new AtomicInteger(0);
        new SplitTaskWhichThrowsDocumentOperationException<AtomicInteger>(n) {
            @Override
            public AtomicInteger runWithPossibleException(int offset, int increment) throws DocumentOperationException {
                long time = System.currentTimeMillis();
                int localCount = 0;
                // Each thread handles offset, offset+increment and so on. Progress is pushed at
                // most about every 100 ms, and cancellation reported by setProgress or isCanceled
                // throws Canceled out of the split task.
                for(int i=offset; i<count; i+=increment) {
                    localCount++;
                    long now = System.currentTimeMillis();
                    if(now-time > 100) {
                        synchronized(completed) {
                            int n = completed.addAndGet(localCount);
                            double p = n/(double)count;
                            progress.setMessage(String.format("Analyzed %,d of %,d.", n, count));
                            if(progress.setProgress(p)) {
                                throw new DocumentOperationException.Canceled();
                            }
                            if(progress.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                            localCount=0;
                        }
                        time = System.currentTimeMillis();
                    }
                    // Fixed parameters: at least 10 bases of overlap, shifts up to 1000 or
                    // MAX_REPEAT_LENGTH (whichever is smaller), and one mismatch allowed.
                    int overlap = longestOverlap(blast.getSequence(i), 10, Math.min(1000, AssemblyContext.MAX_REPEAT_LENGTH), 1);
                    context.setOverlap(i, overlap);
                }
                return completed;
            }
        }.runWithPossibleException();
    }
}
