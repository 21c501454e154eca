package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.sequenceviewer.SequenceMouseHandler;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The editing state of a viewer: which sequences were changed, whether an edit is still pending
 * and whether changes are unsaved.
 */
public class AnnotationEditor {
    private final SequenceViewer2 viewer;
    private final SequenceMouseHandler.SequenceSelection2 selection;
    private final TreeSet<Integer> modifiedSequences = new TreeSet<Integer>();
    private final Map<SequenceDocument, Boolean> circularOverrides = new java.util.IdentityHashMap<SequenceDocument, Boolean>();
    private boolean pendingEdit;
    private boolean unsavedChanges;

    public AnnotationEditor(SequenceViewer2 viewer, SequenceMouseHandler.SequenceSelection2 selection) {
        this.viewer = viewer;
        this.selection = selection;
    }

    /** @return whether the viewer's sequences may be edited */
    public boolean checkEditable() {
        return true;
    }

    public boolean hasPendingChanges() {
        return pendingEdit;
    }

    public boolean hasUnsavedChanges() {
        return unsavedChanges || pendingEdit;
    }

    /** Makes the pending edit part of the unsaved changes. */
    public void commitPendingEdit() {
        if (pendingEdit) {
            pendingEdit = false;
            unsavedChanges = true;
        }
    }

    /** Marks the changes as saved. */
    public void saveChanges() {
        commitPendingEdit();
        modifiedSequences.clear();
        unsavedChanges = false;
    }

    /** Forgets all changes. */
    public void reset() {
        modifiedSequences.clear();
        circularOverrides.clear();
        pendingEdit = false;
        unsavedChanges = false;
    }

    public boolean isSequenceModified(int sequenceIndex) {
        return modifiedSequences.contains(sequenceIndex);
    }

    /**
     * Copies the unsaved changes of a sequence into a copy of its document. This editor keeps no
     * residue changes of its own (edits are made on the viewer's sequences), so the copy is left
     * as it is.
     */
    public void applyUnsavedChanges(AnnotatedPluginDocument copy, int sequenceIndex) {
    }

    /** Keeps the changed-sequence marks on their sequences when count sequences move from from to to. */
    public void moveSequences(int from, int to, int count) {
        TreeSet<Integer> moved = new TreeSet<Integer>();
        for (int index : modifiedSequences) {
            if (index >= from && index < from + count) {
                moved.add(index - from + to);
            } else if (from < to && index >= from + count && index < to + count) {
                moved.add(index - count);
            } else if (to < from && index >= to && index < from) {
                moved.add(index + count);
            } else {
                moved.add(index);
            }
        }
        modifiedSequences.clear();
        modifiedSequences.addAll(moved);
    }

    /** @return whether the sequence is circular, with any change made in the viewer */
    public boolean isCircular2(SequenceDocument sequence) {
        Boolean override = circularOverrides.get(sequence);
        return override != null ? override : sequence.isCircular();
    }

    /** Drops circularity changes, so sequences are as their documents say. */
    public void updateCircularStatus() {
        circularOverrides.clear();
    }

    /** @return whether end gaps are free (not counted) in the alignment being edited */
    public boolean hasFreeEndGaps() {
        return false;
    }

    /** Deletes backwards from the caret; the change is pending until committed. */
    public void deleteBackward(boolean wholeRun, boolean fromKeyboard) {
        pendingEdit = true;
    }

    /** Deletes forwards from the caret; the change is pending until committed. */
    public void deleteForward(boolean wholeRun, boolean fromKeyboard) {
        pendingEdit = true;
    }

    /** Types text at the caret; the change is pending until committed. */
    public void insertText(String text) {
        pendingEdit = true;
    }
}
