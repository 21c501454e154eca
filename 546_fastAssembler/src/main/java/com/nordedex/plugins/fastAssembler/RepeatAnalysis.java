/*
 * Measures, for each sequence, the largest shift at which the sequence matches a stretch of itself
 * with few mismatches, and stores that value in the shared AssemblyState. analyzeAll splits
 * sequence indices across one worker per processor, with each worker calling longestRepeat for its
 * indices and reporting shared progress under a lock.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.ParallelTask;
import com.nordedex.utilities.SystemUtilities;

import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.ProgressListener;

import unnamed.BlastResults;

/**
 * Analyze sequences for repeats.
 */
class RepeatAnalysis {

    /**
     * @param seq        to evaluate
     * @param minMatches minimum match length
     * @param maxMatches largest offset to try
     * @param errors     number of mismatches allowed within a match
     * @return the largest offset along the sequence that another segment of the sequence matches.
     */
    public static int longestRepeat(byte[] seq, int minMatches, int maxMatches, int errors) {
        final int max = seq.length;
        int result = 0;
        // Offsets rise from 1, and result keeps the last offset that matched, so the largest; the
        // loop stops past maxMatches or once fewer than minMatches bases remain beyond the offset.
        for (int offset = 1; offset < max - minMatches; offset++) {
            if (offset > maxMatches) {
                break;
            }
            boolean found = false;
            // The needed run grows by one per ten of offset, capped at twice minMatches:
            // minMatches 10 gives 13 at offset 35 and 20 at offset 150.
            int matchLength = minMatches + Math.min(offset / 10, minMatches);
            for (int i = 0; i < max - offset - matchLength; i++) {
                int other = i + offset;
                int j = i;
                int matches = 0;
                int errCount = 0;
                // Compares each base with the base offset places later; errCount is only
                // incremented on a mismatch, and a tolerated mismatch still counts toward the run
                // length.
                while (other < max && (seq[other] == seq[j] || ++errCount <= errors)) {
                    other++;
                    j++;
                    matches++;
                    if (matches >= matchLength) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            if (found) {
                result = offset;
            }
        }
        return result;
    }

    /**
     * Computes the longest repeat of each sequence and stores it in the state.
     */
    public static void analyzeAll(final BlastResults blast, final AssemblyState state, final int count,
                                  final ProgressListener progress) throws DocumentOperationException {
        final int processorCount = SystemUtilities.getNumberOfProcessors();
        final AtomicInteger sum = new AtomicInteger(0);
        new ParallelTask<AtomicInteger>(processorCount) {
            @Override
            public AtomicInteger process(int start, int stride) throws DocumentOperationException {
                long time = System.currentTimeMillis();
                int local = 0;
                // Each worker takes indices start, start+stride, and so on, so workers never share
                // an index.
                for (int i = start; i < count; i += stride) {
                    local++;
                    // About every 100 ms a worker adds its unreported count to the shared sum and
                    // resets it, so each processed index is counted once.
                    if (System.currentTimeMillis() - time > 100) {
                        synchronized (sum) {
                            final int n = sum.addAndGet(local);
                            double p = (double) n / count;
                            progress.setMessage(String.format("Analyzed %,d of %,d.", n, count));
                            // A true return from setProgress is treated here as a cancel request,
                            // as is isCanceled.
                            if (progress.setProgress(p)) {
                                throw new DocumentOperationException.Canceled();
                            }
                            if (progress.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                            local = 0;
                        }
                        time = System.currentTimeMillis();
                    }
                    byte[] seq = blast.getSequence(i);
                    // Runs of at least 10 bases, offsets up to the smaller of 1000 and the longest
                    // sequence length, and one mismatch per run.
                    int longestRepeat = RepeatAnalysis.longestRepeat(seq, 10, Math.min(1000, AssemblyState.maxSequenceLength), 1);
                    state.setRepeatLength(i, longestRepeat);
                }
                return sum;
            }
        }.execute();
    }
}
