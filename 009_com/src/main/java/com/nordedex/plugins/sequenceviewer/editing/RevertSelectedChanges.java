/*
 * Turns editing-history annotations for insertions, deletions and replacements back into the
 * residues they record. The annotation's name holds the original text, and its single interval
 * locates the changed residues. revertEditingAnnotations is the entry point: it checks that the
 * document is editable and that annotations exist, asks for confirmation in a dialog, checks
 * again, then applies this operation through the editing manager. execute gathers either all
 * qualifying annotations or those touching the selection. It reverts each one with annotations
 * disabled, then cleans up every touched sequence and refreshes the layout.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RevertSelectedChanges extends EditOperation {
    /**
     * When true, only annotations intersecting a selected region, or selected themselves, are
     * reverted.
     */
    private final boolean selectedChangesOnly;

    /**
     * If selectedChangesOnly=false, *all* editing annotations will be reverted.  Otherwise
     * only those touching the selected region or selected themselves will be reverted.
     */
    public RevertSelectedChanges(boolean selectedChangesOnly) {
        this.selectedChangesOnly = selectedChangesOnly;
    }

    @Override
    public EditOperation execute(SequenceViewerManager manager, boolean writeDiagnostics, boolean wasManuallyApplied) {
        // The list is gathered before clearSelection, because the selected variant reads the
        // current selection.
        List<SequenceAnnotationWrapper> editingAnnotations = selectedChangesOnly
                ? getSelectedEditingAnnotations(manager)
                : getEditingAnnotations(manager);
        manager.selectionManager.clearSelection();
        // revertEditingAnnotations runs canRevert just before applying, so calls made through it
        // don't reach this exception.
        if(editingAnnotations.isEmpty()) {
            throw new IllegalStateException("no annotations for selectedChangesOnly=" + selectedChangesOnly);
        }
        // Only a single reverted annotation gets its restored region selected. With more than one,
        // the selection stays cleared.
        boolean selectionReverted = editingAnnotations.size() == 1;
        manager.annotationsManager.setAnnotationsEnabled(false);
        // Each touched sequence is cleaned up once, in first-touched order.
        Set<Integer> touched = new LinkedHashSet<Integer>();
        for (SequenceAnnotationWrapper annotation : editingAnnotations) {
            // Skipped annotations don't mark their sequence as touched.
            if(annotation.isDeleted()) {
                continue;
            }
            revertAnnotation(manager, annotation, selectionReverted);
            touched.add(annotation.getSequenceIndex());
        }
        manager.annotationsManager.setAnnotationsEnabled(true);
        for (int index : touched) {
            manager.annotationsManager.cleanupAnnotations(index);
        }

        manager.annotationsManager.refreshLayout();
        return null;
    }

    private void revertAnnotation(SequenceViewerManager manager, SequenceAnnotationWrapper editingAnnotation, boolean select) {
        if(!editingAnnotation.isEditingType()) {
            throw new IllegalStateException();
        }
        // Annotations with other than exactly one interval are logged and left alone rather than
        // reverted.
        if(editingAnnotation.getNumberOfIntervals() != 1) {
            Logs.warning("Not reverting an editing annotation because it has " + editingAnnotation.getNumberOfIntervals() + " intervals instead of 1. Must have been edited by user.");
            return;
        }
        SequenceAnnotationInterval interval = editingAnnotation.getInterval(0);
        String text = editingAnnotation.getName();
        // The name is reinserted as residues, so a name that isn't valid for the sequence type is
        // logged and left alone.
        if(SequenceUtilities.containsInvalidResidues(text, manager.getSequenceType(), false, false) != null) {
            Logs.warning("Not reverting an editing annotation because its name contains invalid residues: " +
                text + " Must have been edited by user.");
            return;
        }
        String type = editingAnnotation.getType();
        final int sequenceIndex = editingAnnotation.getSequenceIndex();
        // Example: 1-based interval 5..8 gives start 4 and an exclusive end of 8, covering 4
        // residues. The end is then clamped to the sequence length and the start to 0.
        int start = interval.getMinimumIndex() - 1; // convert to 0 based
        int end = interval.getMaximumIndex() - 1 + 1;    // end is one past the interval
        final int length = manager.residues.getLength(sequenceIndex);
        if(end > length) {
            end = length; // include all remaining residues
        }
        if(start < 0) {
            start = 0; // clamp to the start of the sequence
        }
        
        // Insertion: deletes residues start..end-1 inclusive. In an alignment the same number of
        // gaps is put back so later columns keep their positions. Otherwise the caret is placed at
        // start.
        if ("Editing History Insertion".equals(type)) {
            manager.editing.deleteResidues(sequenceIndex, sequenceIndex, // delete the inserted residues
                start, end - 1,  manager.maxSequenceLength, false);
            if (manager.isAlignment()) {
                CharSequence gaps = SequenceCharSequence.withOnlyGaps(end - start);
                manager.editing.apply(new GapInsertion(sequenceIndex, start, gaps.toString()));
                if(select) {
                    manager.selectionManager.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(sequenceIndex, sequenceIndex+1, start, end)});
                }
            } else {
                if(select) {
                    manager.selectionManager.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(sequenceIndex, sequenceIndex + 1, start, start)});
                }
            }
        } else if ("Editing History Deletion".equals(type)) {
            // Deletion: the recorded text goes back in at start. In an alignment, gaps pushed
            // right by it are removed after the reinserted text.
            manager.editing.apply(new GapInsertion(sequenceIndex, start, text)); // insert the deleted residues
            if (manager.isAlignment()) {
                removeShiftedGaps(manager, sequenceIndex, start + text.length(), text.length());
            }
            if(select) {
                manager.selectionManager.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(sequenceIndex, sequenceIndex+1, start, start + text.length())});
            }
        } else if ("Editing History Replacement".equals(type)) {
            // Example: text "ACGT" restored over 2 residues gives +2, so up to 2 following gaps
            // are removed. Text "A" over 3 residues gives -2, so 2 gaps are inserted after it.
            int lengthDifference = text.length() - (end - start);
            // When one residue replaced one residue, the change is a single setResidue; other
            // cases delete the span and reinsert the text.
            if (interval.getLength() == 1 && text.length() == 1) {
                // For single residues we just do a single character set
                manager.editing.setResidue(sequenceIndex, start, text.charAt(0)); // replace the replaced text with the original text
            } else {
                // else we delete section and replace it with a gap insertion
                manager.editing.deleteResidues(sequenceIndex, sequenceIndex, // Delete the replaced text
                    start, end - 1,  manager.maxSequenceLength, false);
                manager.editing.apply(new GapInsertion(sequenceIndex, start, text));
            }
            if (manager.isAlignment() && lengthDifference != 0) {
                if (lengthDifference > 0) {
                    removeShiftedGaps(manager, sequenceIndex, start + text.length(), lengthDifference);
                } else {
                    CharSequence gaps = SequenceCharSequence.withOnlyGaps(-lengthDifference);
                    manager.editing.apply(new GapInsertion(sequenceIndex, start + text.length(), gaps.toString()));
                }
            }
            if(select) {
                manager.selectionManager.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(sequenceIndex, sequenceIndex + 1, start, start + text.length())});
            }
        } else {
            throw new IllegalStateException("Unknown editing annotation type " + type);
        }
    }

    /**
     * Counts the gap positions among the number residues starting at index, then deletes that many
     * residues from index. Nothing is deleted when none of them are gaps.
     */
    private void removeShiftedGaps(SequenceViewerManager manager, int sequenceIndex, int index, int number) {
        int deleteGaps = 0;
        for (int i = 0; i < number; i++) {
            if (manager.residues.isGap(sequenceIndex, index + i)) {
                deleteGaps++;
            }
        }
        if (deleteGaps > 0) {
            manager.editing.deleteResidues(sequenceIndex, sequenceIndex, // delete the extra spaces
                index, index+deleteGaps-1, manager.maxSequenceLength, false);
        }
    }

    @Override
    public String toString() {
        return "EditingActionRevertSelectedChanges(selectedChangesOnly="  + selectedChangesOnly + ")";
    }

    /**
     * Keeps annotations that are not in view, have no generator id, are of an editing type and
     * have exactly one interval.
     */
    public static List<SequenceAnnotationWrapper> getEditingAnnotations(final SequenceViewerManager manager) {
        final ArrayList<SequenceAnnotationWrapper> out = new ArrayList<SequenceAnnotationWrapper>();
        manager.annotationsManager.forEachAnnotation((SequenceViewerAnnotations.AnnotationVisitor) annotation -> {
            if(!annotation.isInView() && !annotation.hasGeneratorId()
                    && annotation.isEditingType() && annotation.getNumberOfIntervals() == 1) {
                out.add(annotation);
            }
            return true;
        });
        return out;
    }
    /**
     * Returns an empty list early when nothing is selected or there are no editing annotations. An
     * annotation qualifies if any selected region covers its sequence and its residue range
     * intersects the annotation, or if the annotation is itself selected.
     */
    public static List<SequenceAnnotationWrapper> getSelectedEditingAnnotations(final SequenceViewerManager manager) {
        List<SelectedRegion> selectedRegions = manager.selectionManager.getSelectedRegions();
        if(selectedRegions.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationWrapper> editingAnnotations = getEditingAnnotations(manager);
        if(editingAnnotations.isEmpty()) {
            return Collections.emptyList();
        }

        List<SequenceAnnotationWrapper> out = new ArrayList<SequenceAnnotationWrapper>();
        for (SequenceAnnotationWrapper annotation : editingAnnotations) {
            // getInterval(0) relies on getEditingAnnotations keeping only single-interval
            // annotations.
            Interval interval = annotation.getInterval(0).asInterval();
            boolean includeAnnotation = false;
            for (SelectedRegion region : selectedRegions) {
                if(region.getSequenceRange().contains(annotation.getSequenceIndex()) && region.getResidueRange().intersects(interval)) {
                    includeAnnotation = true;
                    break;
                }
            }
            if(includeAnnotation || annotation.isSelected()) {
                out.add(annotation);
            }
        }

        return out;
    }

    /**
     * Does nothing unless the document is editable and there is something to revert. The check is
     * repeated after the dialog because the annotations are re-read once the user has answered.
     */
    public static void revertEditingAnnotations(SequenceViewerManager manager, boolean selectedChangesOnly) {
        if(!manager.editing.isEditable()) {
            return;
        }
        if(!canRevert(manager, selectedChangesOnly)) {
            return;
        }
        String messageText = "<html><b>Some data may not be restored.</b>" +
            "<br><br>Reverting edits in this manner will restore the original " + manager.getUnitsPlural() +
            " but other data such as quality information, chromatogram positioning and lost annotations will " +
            "not be restored." +
            "<br><br>To restore all data, use 'Undo' immediately after making changes.</html>";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Potential Data Loss", manager.canvas,
                Dialogs.DialogIcon.INFORMATION);
        // Only CANCEL stops the revert; any other result, including a remembered "Don't Show
        // Again" choice, goes on.
        if(Dialogs.CANCEL.equals(Dialogs.showDialogWithDontShowAgain(options,
                messageText, "RevertEditingAnnotations", "Don't Show Again"))) {
            return;
        }

        if(!canRevert(manager, selectedChangesOnly)) {
            return;
        }
        manager.editing.apply(new RevertSelectedChanges(selectedChangesOnly));

    }

    /**
     * Shows a message and returns false when the relevant list, selected or all, is empty.
     */
    private static boolean canRevert(SequenceViewerManager manager, boolean selectedChangesOnly) {
        if(selectedChangesOnly && getSelectedEditingAnnotations(manager).isEmpty()) {
            Dialogs.showMessageDialog("There are no longer any selected editing annotations to revert");
            return false;
        }
        if(!selectedChangesOnly && getEditingAnnotations(manager).isEmpty()) {
            Dialogs.showMessageDialog("There are no longer any editing annotations to revert");
            return false;
        }
        return true;
    }
}
