/*
 * Runs one sequence-dependent colour calculation on the manager's background thread and hands the
 * result back to the Swing event thread. The manager builds each task with a fresh list of
 * sequence snapshots and its current progress listener. The task upper-cases the snapshots in
 * place and lets the scheme compute. It then clears the manager's busy state and repaints on the
 * event thread.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.List;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.BasicProgressListener;

class ColorCalculationTask implements Runnable {
    final BasicProgressListener listener;
    final List sequences;
    final SequenceDependentColorScheme sequenceScheme;
    final SequenceType sequenceType;
    final ColorSchemeManager manager;

    ColorCalculationTask(ColorSchemeManager manager, BasicProgressListener listener, List sequences, SequenceDependentColorScheme sequenceScheme, SequenceType sequenceType) {
        this.manager = manager;
        this.listener = listener;
        this.sequences = sequences;
        this.sequenceScheme = sequenceScheme;
        this.sequenceType = sequenceType;
    }

    public void run() {
        if (listener.isCanceled()) {
            return; //the calculation may have been cancelled before this task started
        }

        for (int i = 0; i < sequences.size(); i++) {
            sequences.set(i, (SequenceCharSequence) CharSequenceUtilities.asUpperCase((CharSequence) sequences.get(i)));
        }

        sequenceScheme.computeColors(manager.viewer.isContig(), sequences, sequenceType, listener);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A newer recalculateColors call cancels this listener and installs another, so
                // the identity check stops a superseded task from clearing the newer calculation's
                // busy flag.
                if (!listener.isCanceled() && listener == manager.progressListener) {
                    manager.progressListener = null;
                    manager.listenerManager.fire();
                    manager.viewer.refresh();
                }
            }
        });
    }
}
