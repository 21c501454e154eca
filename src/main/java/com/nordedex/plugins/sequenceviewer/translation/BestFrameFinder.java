/*
 * Picks the reading frame, among 1 to 3 and -1 to -3, with the fewest definite stop codons summed
 * over all the given sequences, working on one lower-priority background thread. start cancels and
 * waits for any earlier search, resets the flags, then submits a new one whose result goes to the
 * callback unless it was cancelled. Negative frames are counted on the reverse complement. The
 * volatile cancelled and running flags are the only coordination between the calling thread and
 * the worker.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.MaybeBoolean;

public class BestFrameFinder {
    /**
     * Set by start before each submission and read by isStopCodon on the worker thread.
     */
    private GeneticCode geneticCode;

    public interface FrameCallback {
        void onBestFrame(int frame);
    }

    private final FrameCallback callback;
    private final ExecutorService executor;
    private volatile boolean cancelled;
    private volatile boolean running;

    public BestFrameFinder(FrameCallback callback) {
        this.callback = callback;
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "SequenceViewerBestTranslationFrame");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
    }

    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Blocks, polling every 20 ms, until the worker clears running; it returns at once if no
     * search is active.
     */
    public void cancel() {
        cancelled = true;
        while(running) {
            ThreadUtilities.sleep(20);
        }
    }

    public void start(final GeneticCode geneticCode, final SequenceCharSequence... sequences) {
        // Waiting for the old task first stops it from seeing the reset cancelled flag and
        // reporting a stale frame; setting running before execute makes a cancel issued straight
        // after this call wait for the new task.
        cancel();
        cancelled = false;
        running = true;
        this.geneticCode = geneticCode;
        executor.execute(new Runnable() {
            public void run() {
                int bestFrame = findBestFrame(sequences);
                // findBestFrame returns 0 only when cancelled, so 0 means no callback.
                if(bestFrame != 0 && !cancelled) {
                    callback.onBestFrame(bestFrame);
                }
                running = false;
            }
        });
    }

    private int findBestFrame(SequenceCharSequence... sequences) {
        int bestFrame = 1;
        // Starting at Long.MAX_VALUE makes the first frame win; the strict less-than keeps the
        // earlier frame on ties, so frames tied with -3 lose to it.
        long bestCount = Long.MAX_VALUE;        // the number of stop codons in the best frame
        for (int frame = -3; frame <= 3; frame++) {
            if(frame == 0) {
                continue;
            }
            int frameStops = 0;
            for (SequenceCharSequence sequence : sequences) {
                frameStops += countStopCodons(sequence, frame);
                if(cancelled) {
                    return 0;
                }
            }
            Logs.info("Frame " + frame + " has " + frameStops + " stop codons");
            if (frameStops < bestCount) {
                bestFrame = frame;
                bestCount = frameStops;
            }
        }
        return bestFrame;
    }

    private int countStopCodons(SequenceCharSequence sequence, int frame) {
        if(frame < 0) {
            // A negative frame is handled as the same positive frame on the reverse complement.
            sequence = (SequenceCharSequence) SequenceUtilities.reverseComplement(sequence);
            frame = -frame;
        }
        CharSequence seqData = sequence.getInternalCharSequence();
        char[] codon = new char[3];
        // Frame f starts writing at slot f-1, so the first 4-f non-gap bases complete an unchecked
        // partial codon; e.g. with frame 2 the first two bases are skipped and checking starts at
        // the third.
        int codonIndex = frame - 1;
        int count = 0;
        for (int i = 0; i < seqData.length(); i++) {
            // Cancellation is polled every 65536 characters to keep the loop cheap on long
            // sequences.
            if(i % (64 * 1024) == 0 && cancelled) {
                return 0;
            }
            char c = seqData.charAt(i);
            // Gaps are skipped so codons are formed from bases only, e.g. "AT-G" is read as ATG.
            if(c == '-') {
                continue;
            }
            codon[codonIndex++] = Character.toUpperCase(c);
            if(codonIndex == 3) {
                if(frame == 1 && isStopCodon(codon)) {
                    count++;
                }
                frame = 1;
                codonIndex = 0;
            }
        }
        return count;
    }

    private boolean isStopCodon(char[] codon) {
        String codonString = new String(codon);
        // Only a definite True counts, so ambiguous codons that might be stops are not counted.
        return geneticCode.isStopCodonString(codonString) == MaybeBoolean.True;
    }
}
