/*
 * Runnable that computes alignment column colors off the event thread for one calculation started
 * by SequenceViewerColors. It copies every sequence in upper case and asks the column scheme to
 * calculate colors. It then decrements the shared pending count and posts CalculationFinished to
 * the event thread, which marks colors ready only if this run's listener is still current and not
 * canceled. Cancellation is checked at the start, while copying, and before the scheme runs.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.BasicProgressListener;

/**
 * Calculates column colors on the background executor of {@link SequenceViewerColors}
 */
class BackgroundCalculation implements Runnable {
    final BasicProgressListener listener;
    final AlignmentColumnColorScheme scheme;
    final SequenceType type;
    final SequenceViewerColors colors;

    BackgroundCalculation(SequenceViewerColors colors, BasicProgressListener listener, AlignmentColumnColorScheme scheme, SequenceType type) {
        this.colors = colors;
        this.listener = listener;
        this.scheme = scheme;
        this.type = type;
    }

    @Override
    public void run() {
        // A run canceled before it starts posts nothing and only releases its pending count.
        if(listener.isCanceled()) {
            colors.pendingCalculations.decrementAndGet();
            return;
        }
        List<SequenceCharSequence> sequences = new ArrayList<SequenceCharSequence>(colors.manager.getSequenceCount());
        int sequenceCount = colors.manager.getSequenceCount();
        // copy the sequences in upper case
        for(int row = 0; row < sequenceCount; row++) {
            sequences.add((SequenceCharSequence)CharSequenceUtilities.asUpperCase(colors.manager.sequenceSource.getSequence(row)));
            // Cancellation is polled at rows 0, 1000, 2000 and so on, so a canceled copy stops
            // within at most 1000 more rows.
            if(row % 1000 == 0) {
                if(listener.isCanceled()) {
                    break;
                }
            }
        }

        // The boolean passed on is true when there is a reference sequence or a consensus is being
        // shown.
        if(!listener.isCanceled()) {
            scheme.calculateColumnColors(colors.manager.alignmentDocument, colors.manager.hasReferenceSequence() || colors.manager.consensusSettings.isShowingConsensus(), sequences, type, listener);
        }
        // Reached even after a cancel during copying; CalculationFinished then sees the canceled
        // listener and does nothing.
        colors.pendingCalculations.decrementAndGet();
        colors.manager.scheduler.runOnEventThread(new CalculationFinished(this));
    }
}
