/*
 * A primer editing panel for the sequence viewer's annotation editor. It takes direction, type and
 * primer pair from the owning editing panel, and reads subsequences and circularity from a shared
 * CurrentSequence holder. Gapped position adjustment builds an adjuster on first use, runs it
 * through the owner's task runner with a progress message, caches the result in a field, and
 * reuses it for later calls.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.options.RangeOption;
import com.nordedex.plugins.primerDesign.primereditingpanel.PrimerEditingPanel;

import javax.swing.event.ChangeListener;

class GappedPrimerPanel extends PrimerEditingPanel {
    /**
     * Null until the first call to getAdjustedGappedPosition, then holds the adjuster the task
     * runner returned.
     */
    private SequenceViewerAnnotationEditingPanel.GappedIndexAdjuster gappedIndexAdjuster;
    final SequenceViewerAnnotationEditingPanel.CurrentSequence currentSequence;
    final int _sequenceLength;
    final SequenceViewerAnnotationEditingPanel owner;

    GappedPrimerPanel(SequenceViewerAnnotationEditingPanel owner, RangeOption range, ChangeListener listener, int seqLength, DefaultNucleotideSequence foldbackPrimer, SequenceViewerExtension.SequenceAnnotationWrapper searchResultBeingEdited, SequenceViewerAnnotationEditingPanel.CurrentSequence currentSequence, int sequenceLength) {
        super(range, listener, seqLength, foldbackPrimer, searchResultBeingEdited);
        this.owner = owner;
        this.currentSequence = currentSequence;
        // Stored apart from the seqLength passed to the superclass; sequenceLength() returns this
        // value.
        _sequenceLength = sequenceLength;
    }

    @Override
    protected SequenceAnnotationInterval.Direction getDirection() {
        return owner.getDirection();
    }

    @Override
    protected CharSequence getSubsequence(int startGappedIndex, int end) {
        return SequenceViewerAnnotationEditingPanel.getSubSequence(currentSequence.sequence, currentSequence.circular, startGappedIndex, end);
    }

    @Override
    protected int getAdjustedGappedPosition(final int gappedPosition, final int delta, final boolean firstIndex) {
        if (gappedIndexAdjuster == null) {
            SequenceViewerAnnotationEditingPanel.GappedIndexAdjuster adjuster = new SequenceViewerAnnotationEditingPanel.GappedIndexAdjuster() {
                public int adjust(int nonGappedPosition, int delta, boolean firstIndex) {
                    // Refreshes the shared holder before reading it, so the length comes from the
                    // current sequence state.
                    currentSequence.refresh();
                    NucleotideSequenceDocument sequence = currentSequence.sequence.getSequence();

                    return (int) owner.manager.annotationSupport.adjustGappedPosition(sequence.getSequenceLength(), nonGappedPosition, delta, firstIndex, currentSequence.circular).getPosition();
                }
            };
            gappedIndexAdjuster = owner.manager.taskRunner.runWithProgress("Calculating gap information...", false, false, adjuster);
        }
        // Passes the gapped position as the adjuster's first argument, with delta and firstIndex
        // unchanged.
        return gappedIndexAdjuster.adjust(gappedPosition, delta, firstIndex);
    }

    @Override
    protected String getType() {
        return owner.getType();
    }

    @Override
    public SequenceViewerExtension.SequenceAnnotationWrapper getPair() {
        return owner.getPrimerPair();
    }

    @Override
    protected boolean isCircular() {
        return currentSequence.circular;
    }

    @Override
    protected int sequenceLength() {
        return _sequenceLength;
    }
}
