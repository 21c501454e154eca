/*
 * Tracks which sequence of an alignment is the reference and keeps the last saved index beside the
 * current one, so unsaved changes can be detected. initFromDocument reads the document's reference
 * in display order and lets a stored per-document preference override it. setReferenceIndex then
 * refreshes graphs, controls, consensus and tooltips unless told not to. Edits shift the index,
 * and saveReferenceIndex writes it back to the preferences.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.plugins.sequenceviewer.annotations.EditIndexAdjuster;

public class ReferenceSequenceTracker {
    private SequenceViewerManager viewer;
    /**
     * -1 means no reference sequence; hasReferenceIndex tests for >= 0.
     */
    private int referenceIndex = -1;
    private int savedReferenceIndex = -1;
    private boolean locked;

    public ReferenceSequenceTracker(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /**
     * @param doc The document to load the reference sequence from
     */
    public void initFromDocument(SequenceAlignmentDocument doc) {
        if(locked) {
            return;
        }
        savedReferenceIndex = viewer.sequenceTree.toDisplayIndex(doc.getContigReferenceSequenceIndex());
        // a stored value overrides the document's reference sequence
        int rsI = SequenceViewerManager.getPreferencesFor(viewer.getDocumentAt(0, true, false).getURN()).getInt("referenceSequenceIndex", -2);
        // -2 is returned only when no preference is stored, so any stored value, including -1 for
        // no reference, replaces the document's index.
        if(rsI > -2) {
            savedReferenceIndex = rsI;
        }

        // An index past the last sequence falls back to -1; with assertions on it fails instead.
        if(savedReferenceIndex >= doc.getNumberOfSequences()) {
            assert false : "Found a document with " + savedReferenceIndex + ">=" + doc.getNumberOfSequences();
            savedReferenceIndex = -1;
        }
        // Passing true skips the view refreshes, and current and saved values end up equal, so
        // hasUnsavedChanges is false afterwards.
        setReferenceIndex(savedReferenceIndex, true);
    }

    public int getReferenceIndex() {
        return referenceIndex;
    }

    public boolean hasReferenceIndex() {
        return referenceIndex >= 0;
    }

    /**
     * @param index the new reference index
     * @param notify      If false, update the views that depend on the reference sequence. If true, do not perform updates.
     */
    public void setReferenceIndex(int index, boolean notify) {
        int old = referenceIndex;
        // An unchanged index triggers no refresh, whatever notify is.
        if (index == old) {
            return;
        }

        referenceIndex = index;
        if(notify) {
            return;
        }

        viewer.graphsView.refresh();
        viewer.updateGraphs(true);

        // old < 0 tells the controls that there was no reference before this change.
        viewer.controls.updateReferenceSequence(old<0);

        viewer.consensusBuilder.referenceSequenceChanged();
        viewer.graphs.clearCache();
        viewer.graphs.recalculate();

        viewer.toolTipsHelper.reset();
    }

    public boolean isReferenceSequence(int sequence) {
        return sequence >= 0 && referenceIndex == sequence;
    }

    public boolean isHighlightedReference(int sequence) {
        return sequence >= 0 && referenceIndex == sequence && viewer.canvas.isHighlightReferenceSequence();
    }

    public void applyEdit(int x, int oldLength, int newLength) {
        // Only the current index moves, with no view refresh, so an edit that shifts it makes
        // hasUnsavedChanges true until the next save.
        referenceIndex = EditIndexAdjuster.adjustIndex(referenceIndex, x, oldLength, newLength);
    }

    public void applyEdits(int[] edits) {
        referenceIndex = EditIndexAdjuster.adjustIndexForEdits(referenceIndex, edits);
    }

    public boolean hasUnsavedChanges() {
        return referenceIndex != savedReferenceIndex;
    }

    public void saveReferenceIndex() {
        // Uses the same key and document URN that initFromDocument reads.
        SequenceViewerManager.getPreferencesFor(viewer.getDocumentAt(0, true, false).getURN()).putInt("referenceSequenceIndex", referenceIndex);
        markSaved();
    }

    public void markSaved() {
        savedReferenceIndex = referenceIndex;
    }

    /**
     *
     * @param locked When this is true, the reference index is not loaded from the document in {@link #initFromDocument(com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument)}
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
