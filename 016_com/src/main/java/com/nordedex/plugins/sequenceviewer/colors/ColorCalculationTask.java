/*
 * Runs one alignment-column color calculation on the manager's background thread, using a private
 * copy of the sequences made by ColorSchemeManager.startCalculation. It upper-cases the copies and
 * has the scheme compute its properties. It then lowers the manager's pending count and posts a
 * repaint to the event thread, but only while its listener is still the current one.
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
    final AlignmentColumnColorScheme scheme;
    final SequenceType type;
    final ColorSchemeManager manager;

    ColorCalculationTask(ColorSchemeManager manager, BasicProgressListener listener, List sequences, AlignmentColumnColorScheme scheme, SequenceType type) {
        this.manager = manager;
        this.listener = listener;
        this.sequences = sequences;
        this.scheme = scheme;
        this.type = type;
    }

    @Override
    public void run() {
        // A task cancelled while still queued must lower the pending count too, or
        // waitForPendingTasks would keep polling.
        if(listener.isCanceled()) {
            manager.pendingTasks.decrementAndGet();
            return;
        }

        // Replaces each copy in place; the list is the fresh one built by startCalculation, so the
        // viewer's own sequences are not changed.
        for(int i = 0; i < sequences.size(); i++) {
            sequences.set(i, (SequenceCharSequence) CharSequenceUtilities.asUpperCase((CharSequence) sequences.get(i)));
        }

        scheme.calculateProperties(manager.viewer.sequenceData, manager.viewer.isContig() || manager.viewer.editingModel.getStartSequence(), sequences, type, listener);

        manager.pendingTasks.decrementAndGet();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Identity check: if a newer calculation has replaced manager.progressListener,
                // this result is stale and must not clear the newer listener, fire or repaint.
                if(!listener.isCanceled() && listener == manager.progressListener) {
                    manager.progressListener = null;
                    manager.listeners.fire();
                    manager.viewer.repaintAll();
                }
            }
        });
    }
}
