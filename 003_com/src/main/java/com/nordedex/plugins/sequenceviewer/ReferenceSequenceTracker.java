/*
 * Keeps the index of the alignment's reference sequence for one viewer, where -1 means none, and
 * tracks whether it differs from the last saved value. loadFromDocument takes the document's own
 * index, lets a stored per-document preference override it, and applies the result without any
 * refresh. Later calls to setReferenceIndex refresh the viewer's consensus, notify its reference
 * listener and repaint its canvas. save writes the current index back to the preferences and marks
 * it saved, and setLocked(true) makes later loads do nothing.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;

public class ReferenceSequenceTracker {

    /**
     * A value of -1 means no reference; hasReference and isReference treat any negative value as
     * none.
     */
    private int referenceIndex = -1;
    /**
     * Holds the value last loaded or saved, which hasUnsavedChange compares with referenceIndex.
     */
    private int savedIndex = -1;
    private SequenceViewer2 viewer;
    /**
     * While true, loadFromDocument returns at once, so a reload cannot overwrite the current
     * choice.
     */
    private boolean locked;

    public ReferenceSequenceTracker(SequenceViewer2 viewer) {
        this.viewer = viewer;
    }

    public void loadFromDocument(SequenceAlignmentDocument document) {
        if (locked) return;
        savedIndex = document.getContigReferenceSequenceIndex();

        // The default -2 means no preference is stored, so any stored value of -1 or more
        // overrides the document's index, including -1 for no reference.
        int savedValue = SequenceViewer2.getPreferences(viewer.getDocument(0, true).getURN()).getInt("referenceSequenceIndex", -2);
        if (savedValue > -2) savedIndex = savedValue;
        // An index past the last sequence falls back to -1, or fails here when assertions are
        // enabled; for example, 5 sequences and a saved 5 gives -1.
        if (savedIndex >= document.getNumberOfSequences()) {
            assert (false) : "Found a document with " + savedIndex + ">=" + document.getNumberOfSequences();
            savedIndex = -1;
        }
        // onLoad skips the refreshes, and because both fields now hold the same value,
        // hasUnsavedChange is false after a load.
        setReferenceIndex(savedIndex, true);
    }

    public int getReferenceIndex() {
        return referenceIndex;
    }

    public boolean hasReference() {
        return referenceIndex >= 0;
    }

    public void setReferenceIndex(int newReferenceIndex, boolean onLoad) {
        if (newReferenceIndex == referenceIndex) return;
        referenceIndex = newReferenceIndex;

        if (onLoad) {
            return;
        }

        viewer.consensus.refresh();
        viewer.referenceListener.referenceSequenceChanged();
        viewer.canvas.refresh();
    }

    public boolean isReference(int index) {
        return index >= 0 && referenceIndex == index;
    }

    /**
     * Adjusts the reference after the rows removeMin..removeMax move by removeIndex places. For
     * example, moving rows 5..6 by -2 puts them at 3..4: a reference at 5 becomes 3, and a
     * reference at 4, which the block passes over, becomes 4 + 2 = 6.
     */
    public void shiftReference(int removeMin, int removeMax, int removeIndex) {
        if (referenceIndex < 0) return;
        if ((removeMin <= referenceIndex && referenceIndex <= removeMax)) {
            referenceIndex += removeIndex;
        }
        else if (removeIndex < 0 && removeMin > referenceIndex && removeMin + removeIndex <= referenceIndex) {
            referenceIndex += removeMax - removeMin + 1;
        }
        else if (removeIndex > 0 && removeMax < referenceIndex && removeMax + removeIndex >= referenceIndex) {
            referenceIndex -= (removeMax - removeMin + 1);
        }
    }

    public boolean hasUnsavedChange() {
        return referenceIndex != savedIndex;
    }

    public void save() {
        // The preference key is the URN of the viewer's first document, the same key that
        // loadFromDocument reads.
        SequenceViewer2.getPreferences(viewer.getDocument(0, true).getURN()).putInt("referenceSequenceIndex", referenceIndex);
        markSaved();
    }

    public void markSaved() {
        savedIndex = referenceIndex;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
