/*
 * Undoes edits recorded as editing-history annotations by applying the inverse residue edits: it
 * removes insertions, restores deleted residues and puts back replaced residues.
 * revertEditingAnnotations is the entry point. It checks that there is something to revert, shows
 * a continue/cancel warning, checks again, then hands a new instance to the editing manager, which
 * runs applyEdit. applyEdit gathers either all editing annotations or only the selected ones,
 * reverts each unlocked one, then refreshes the affected sequences. The annotation name holds the
 * residues restored for deletions and replacements.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationCollection;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reverts editing history annotations, either all of them or only those which intersect the selection
 * or are selected themselves.
 */
public class EditingActionRevertSelectedChanges extends EditOperation {
    /**
     * True limits reverting to annotations intersecting the selection or selected themselves.
     */
    private final boolean selectedChangesOnly;

    public EditingActionRevertSelectedChanges(boolean selectedChangesOnly) {
        this.selectedChangesOnly = selectedChangesOnly;
    }

    @Override
    public EditOperation applyEdit(SequenceViewerManager viewerManager, boolean pendingRefresh, boolean updateView) {
        // Collected before any edit, because reverting changes both residues and annotations.
        List<SequenceAnnotationWrapper> annotations = selectedChangesOnly ? findSelectedEditingAnnotations(viewerManager) : findEditingAnnotations(viewerManager);
        viewerManager.selection.beginUpdate();
        // Callers check with canRevert first, so an empty list here is treated as an illegal
        // state.
        if(annotations.isEmpty()) {
            throw new IllegalStateException("no annotations for selectedChangesOnly=" + selectedChangesOnly);
        }
        // The selection is moved to the reverted region only when exactly one annotation is
        // reverted.
        final boolean isSingleAnnotation = annotations.size() == 1;
        viewerManager.annotations.setUpdatesSuspended(false);
        // Each touched sequence is refreshed once; locked annotations are skipped and do not add
        // their sequence.
        Set<Integer> sequenceIndices = new LinkedHashSet<Integer>();
        for(SequenceAnnotationWrapper annotation : annotations) {
            if(annotation.isLocked()) {
                continue;
            }
            revertAnnotation(viewerManager, annotation, isSingleAnnotation);
            sequenceIndices.add(annotation.getSequenceIndex());
        }
        viewerManager.annotations.setUpdatesSuspended(true);
        for(Integer sequenceIndex : sequenceIndices) {
            viewerManager.annotations.refreshSequence(sequenceIndex);
        }
        viewerManager.annotations.refreshAll();
        return null;
    }

    /**
     * Refuses annotations that are not single-interval or whose name is not valid residues for the
     * alphabet, since the name is inserted back into the sequence.
     */
    private void revertAnnotation(SequenceViewerManager viewerManager, SequenceAnnotationWrapper annotation, boolean singleAnnotation) {
        if(!annotation.isEditingAnnotation()) {
            throw new IllegalStateException();
        }
        if(annotation.getNumberOfIntervals() != 1) {
            Logs.warning("Not reverting an editing annotation because it has " + annotation.getNumberOfIntervals() + " intervals instead of 1. Must have been edited by user.");
            return;
        }
        SequenceAnnotationInterval interval = annotation.getInterval(0);
        String name = annotation.getAnnotationName();
        if(SequenceUtilities.containsInvalidResidues(name,
                viewerManager.getAlphabet(), false, false) != null) {
            Logs.warning("Not reverting an editing annotation because its name contains invalid residues: " + name + " Must have been edited by user.");
            return;
        }

        String type = annotation.getType();
        int sequenceIndex = annotation.getSequenceIndex();

        // Converts the 1-based inclusive interval to a 0-based half-open range. For example, 5..8
        // becomes start 4 and end 8, covering four residues; the range is then clamped to the
        // sequence.
        int start = interval.getMinimumIndex()-1;
        int end = interval.getMaximumIndex()-1 + 1;

        int sequenceLength = viewerManager.alignment.getSequenceLength(sequenceIndex);
        if(end > sequenceLength) {
            end = sequenceLength;
        }
        if(start < 0) {
            start = 0;
        }

        // Removes the inserted residues. When residues shift, the same number of gap columns is
        // inserted so later columns keep their positions, and the gaps are selected; otherwise a
        // caret is set at start.
        if("Editing History Insertion".equals(type)) {
            viewerManager.editing.deleteRange(sequenceIndex, sequenceIndex, start, end-1, viewerManager.shiftResidues, false);
            if(viewerManager.isShiftingResidues()) {
                String replacement = SequenceCharSequence.withOnlyGaps(end - start).toString();
                viewerManager.editing.apply(new ResidueInsertion(sequenceIndex, start, replacement));
                if(singleAnnotation) {
                    viewerManager.selection.setSelectedRegions(new SelectedRegion[] { new SelectedRegion(sequenceIndex, sequenceIndex + 1, start, end) });
                }
            }
            else if(singleAnnotation) {
                viewerManager.selection.setSelectedRegions(new SelectedRegion[] { new SelectedRegion(sequenceIndex, sequenceIndex + 1, start, start) });
            }
        }
        else if("Editing History Deletion".equals(type)) {
            String replacement = name;
            viewerManager.editing.apply(new ResidueInsertion(sequenceIndex, start, replacement));
            if(viewerManager.isShiftingResidues()) {
                revertTrailingGaps(viewerManager, sequenceIndex, start + replacement.length(), replacement.length());
            }
            if(singleAnnotation) {
                viewerManager.selection.setSelectedRegions(new SelectedRegion[] { new SelectedRegion(sequenceIndex, sequenceIndex + 1, start, start + replacement.length()) });
            }
        }
        else if("Editing History Replacement".equals(type)) {
            // diff is the restored length minus the current length. For example, name "ACGT" over
            // length 2 gives 2, so up to 2 trailing gaps are removed, while "A" over length 3
            // gives -2, so 2 gaps are inserted after it.
            int diff = name.length() - (end - start);
            // A one-for-one change is replaced in place without delete and insert.
            if(interval.getLength() == 1 && name.length() == 1) {
                char c = name.charAt(0);
                viewerManager.editing.replaceResidue(sequenceIndex, start, c);
            }
            else {
                viewerManager.editing.deleteRange(sequenceIndex, sequenceIndex, start, end - 1, viewerManager.shiftResidues, false);
                viewerManager.editing.apply(new ResidueInsertion(sequenceIndex, start, name));
            }
            if(viewerManager.isShiftingResidues() && diff != 0) {
                if(diff > 0) {
                    revertTrailingGaps(viewerManager, sequenceIndex, start + name.length(), diff);
                }
                else {
                    viewerManager.editing.apply(new ResidueInsertion(sequenceIndex, start + name.length(), SequenceCharSequence.withOnlyGaps(-diff).toString()));
                }
            }
            if(singleAnnotation) {
                viewerManager.selection.setSelectedRegions(new SelectedRegion[] { new SelectedRegion(sequenceIndex, sequenceIndex + 1, start, start + name.length()) });
            }
        }
        else {
            throw new IllegalStateException("Unknown editing annotation type " + type);
        }
    }

    /**
     * Deletes as many columns from {@code start} as there are gaps in the {@code count} columns beginning there.
     */
    private void revertTrailingGaps(SequenceViewerManager viewerManager, int sequenceIndex, int start, int count) {
        int countGaps = 0;
        for(int i = 0; i < count; i++) {
            if(viewerManager.alignment.isGapAt(sequenceIndex, start + i)) {
                countGaps++;
            }
        }
        // Nothing is deleted when the window contains no gaps.
        if(countGaps > 0) {
            viewerManager.editing.deleteRange(sequenceIndex, sequenceIndex, start, start + countGaps - 1, viewerManager.shiftResidues, false);
        }
    }

    @Override
    public String toString() {
        return "EditingActionRevertSelectedChanges(selectedChangesOnly=" + selectedChangesOnly + ")";
    }

    /**
     * Keeps only live, unfiltered, single-interval editing annotations, which is the shape
     * revertAnnotation accepts.
     */
    public static List<SequenceAnnotationWrapper> findEditingAnnotations(SequenceViewerManager viewerManager) {
        final List<SequenceAnnotationWrapper> annotations = new ArrayList<SequenceAnnotationWrapper>();
        viewerManager.annotations.visitAnnotations(new AnnotationCollection.AnnotationVisitor() {
            public boolean visit(SequenceAnnotationWrapper annotation) {
                if(!annotation.isDeleted() && !annotation.isFiltered() && annotation.isEditingAnnotation() && annotation.getNumberOfIntervals() == 1) {
                    annotations.add(annotation);
                }
                return true;
            }
        });
        return annotations;
    }

    public static List<SequenceAnnotationWrapper> findSelectedEditingAnnotations(SequenceViewerManager viewerManager) {
        List<SelectedRegion> selectionRegions = viewerManager.selection.getSelectedRegions();
        // With no selected region the result is empty, even if editing annotations are themselves
        // selected.
        if(selectionRegions.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationWrapper> editingAnnotations = findEditingAnnotations(viewerManager);
        if(editingAnnotations.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationWrapper> annotationsInSelection = new ArrayList<SequenceAnnotationWrapper>();
        for (SequenceAnnotationWrapper annotation : editingAnnotations) {
            // Index 0 is the only interval, because findEditingAnnotations keeps only
            // single-interval annotations.
            Interval intervalAnnotation = annotation.getInterval(0).asInterval();
            boolean intersects = false;
            for(SelectedRegion region : selectionRegions) {
                // A region counts only if it spans the annotation's sequence and its interval
                // intersects the annotation.
                if(region.getSequenceIndices().contains(annotation.getSequenceIndex()) && region.getInterval().intersects(intervalAnnotation)) {
                    intersects = true;
                    break;
                }
            }
            if(intersects || annotation.isSelected()) {
                annotationsInSelection.add(annotation);
            }
        }
        return annotationsInSelection;
    }

    public static void revertEditingAnnotations(final SequenceViewerManager viewerManager, final boolean selectedChangesOnly) {
        // Does nothing when the editor reports no changes.
        if(!viewerManager.editing.hasChanges()) {
            return;
        }
        if(!canRevert(viewerManager, selectedChangesOnly)) {
            return;
        }
        String message = "<html><b>Some data may not be restored.</b>" +
                "<br><br>Reverting edits in this manner will restore the original "+viewerManager.getSequenceDescription()+" but other data such as quality " +
                "information, chromatogram positioning and lost annotations will not be restored." +
                "<br><br>To restore all data, use 'Undo' immediately after making changes.</html>";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Potential Data Loss", viewerManager.parentComponent, Dialogs.DialogIcon.INFORMATION);
        Object result = Dialogs.showDialogWithDontShowAgain(dialogOptions, message, "RevertEditingAnnotations", "Don't Show Again");
        if(Dialogs.CANCEL.equals(result)) {
            return;
        }
        // Checked again after the dialog, so state changed while it was open produces a message
        // rather than the exception in applyEdit.
        if(!canRevert(viewerManager, selectedChangesOnly)) {
            return;
        }

        viewerManager.editing.apply(new EditingActionRevertSelectedChanges(selectedChangesOnly));
    }

    /**
     * Shows a message and returns false when the chosen mode finds nothing to revert.
     */
    private static boolean canRevert(SequenceViewerManager viewerManager, boolean selectedChangesOnly) {
        if(selectedChangesOnly && findSelectedEditingAnnotations(viewerManager).isEmpty()) {
            Dialogs.showMessageDialog("There are no longer any selected editing annotations to revert");
            return false;
        }
        else if(!selectedChangesOnly && findEditingAnnotations(viewerManager).isEmpty()) {
            Dialogs.showMessageDialog("There are no longer any editing annotations to revert");
            return false;
        }
        return true;
    }
}
