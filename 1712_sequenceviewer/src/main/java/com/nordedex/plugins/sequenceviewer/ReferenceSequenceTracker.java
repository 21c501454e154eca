/*
 * Holds which sequence is the reference, together with the value last saved, so hasUnsavedChange
 * can compare the two. loadFromDocument takes the document's contig reference in display order,
 * lets a per-document preference override it, drops an out-of-range index, and sets it without
 * notifying anyone. Any other setIndex call refreshes graphs, controls, consensus, the sequence
 * list and the display, in that order. -1 means there is no reference.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.plugins.sequenceviewer.annotations.IndexedValues;

/**
 * Applies change tracking to the reference sequence index
 *
 */
public class ReferenceSequenceTracker {

    private int currentIndex = -1;

    private int savedIndex = -1;

    private SequenceViewerManager viewerContext;

    /**
     * Only loadFromDocument checks this flag; setIndex and the shift methods still apply.
     */
    private boolean suppressUpdates;

    public ReferenceSequenceTracker(SequenceViewerManager viewerContext) {
        this.viewerContext = viewerContext;
    }

    public void loadFromDocument(SequenceAlignmentDocument alignmentDocument) {
        if (suppressUpdates) {
            return;
        }
        savedIndex = viewerContext.sequenceTree.getDisplayIndex(alignmentDocument.getContigReferenceSequenceIndex());
        // The default of -2 tells "never stored" apart from a stored -1, which explicitly means no
        // reference.
        int prefRef = SequenceViewerManager.getPerDocumentPreferences(viewerContext.getDocumentAt(0, true, false).getURN()).getInt("referenceSequenceIndex", -2);
        if (prefRef > -2) {
            savedIndex = prefRef;
        }

        // The assert fails only when assertions are enabled; otherwise the index falls back to no
        // reference.
        if (savedIndex >= alignmentDocument.getNumberOfSequences()) {
            assert false : "Found a document with " + savedIndex + ">=" + alignmentDocument.getNumberOfSequences();
            savedIndex = -1;
        }
        setIndex(savedIndex, true);
    }

    public int getIndex() {
        return currentIndex;
    }

    public boolean hasReference() {
        return currentIndex >= 0;
    }

    /**
     * Setting the current value again returns early and fires nothing, even when noFire is false.
     */
    public void setIndex(int referenceSequenceIndex, boolean noFire) {
        if (referenceSequenceIndex == currentIndex) {
            return;
        }
        boolean wasUndefined = currentIndex < 0;
        currentIndex = referenceSequenceIndex;
        if (noFire) {
            return;
        }
        viewerContext.graphs.invalidate();
        viewerContext.refreshGraphs(true);
        viewerContext.controls.referenceSequenceChanged(wasUndefined);
        viewerContext.consensus.recalculate();
        viewerContext.sequenceListState.invalidate();
        viewerContext.sequenceListState.refresh();

        viewerContext.displayUpdater.update();
    }

    public boolean isReference(int sequenceIndex) {
        return sequenceIndex >= 0 && currentIndex == sequenceIndex;
    }

    public boolean isHighlighted(int sequenceIndex) {
        return sequenceIndex >= 0 && currentIndex == sequenceIndex && viewerContext.canvas.isHighlightReferenceSequence();
    }

    /**
     * savedIndex is not shifted or remapped, so moving sequences can make hasUnsavedChange true.
     */
    public void shiftIndex(int firstSequenceIndex, int lastSequenceIndex, int change) {
        currentIndex = IndexedValues.shiftIndex(currentIndex, firstSequenceIndex, lastSequenceIndex, change);
    }

    public void remapIndex(int[] newIndices) {
        currentIndex = IndexedValues.mapIndex(currentIndex, newIndices);
    }

    public boolean hasUnsavedChange() {
        return currentIndex != savedIndex;
    }

    /**
     * Stored under the URN of the first document, the same key that loadFromDocument reads.
     */
    public void saveToPreferences() {
        SequenceViewerManager.getPerDocumentPreferences(viewerContext.getDocumentAt(0, true, false).getURN()).putInt("referenceSequenceIndex", currentIndex);
        markSaved();
    }

    public void markSaved() {
        savedIndex = currentIndex;
    }

    public void setSuppressUpdates(boolean suppressUpdates) {
        this.suppressUpdates = suppressUpdates;
    }
}
