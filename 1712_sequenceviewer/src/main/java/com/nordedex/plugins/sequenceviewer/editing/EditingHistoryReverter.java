/*
 * Reverts edits recorded as editing-history annotations by applying an opposite edit for each one.
 * revertWithConfirmation is the entry point: it checks for edit history and for annotations to
 * revert, shows a continue/cancel warning, checks again, and then hands a new reverter to
 * applyEdit. apply collects either every qualifying editing annotation or only those touching the
 * selection, and clears the selection. It then passes each annotation to revertAnnotation, which
 * switches on the annotation type (insertion, deletion or replacement) and undoes it through gap,
 * region or character edits. Each affected sequence is refreshed once at the end.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Used to back out a set of changes based on the editing annotations created at the time of the edit. Iterates
 * through each editing annotation creating another 'reverse' edit to counteract it.
 */
public class EditingHistoryReverter extends EditingAction {
    /**
     * When true, only annotations that intersect a selected region or are themselves selected are
     * reverted; otherwise every qualifying editing annotation is reverted.
     */
    private final boolean selectedChangesOnly;

    public EditingHistoryReverter(boolean selectedChangesOnly) {
        this.selectedChangesOnly = selectedChangesOnly;
    }

    @Override
    public EditingAction apply(SequenceViewerManager sequenceViewer, boolean advanced, boolean inline) {
        // The list is collected before the selection is cleared, because
        // getSelectedEditingAnnotations reads the current selection.
        List<SequenceAnnotationWrapper> editingAnnotations = selectedChangesOnly ? getSelectedEditingAnnotations(sequenceViewer) : getEditingAnnotations(sequenceViewer);
        sequenceViewer.selectionManager.clearSelection();
        if(editingAnnotations.isEmpty()) {
            // An empty list is treated as an error here rather than a no-op.
            throw new IllegalStateException("no annotations for selectedChangesOnly=" + selectedChangesOnly);
        }
        // Only with exactly one annotation does revertAnnotation select the reverted region. With
        // several, the selection cleared above stays empty.
        boolean single = editingAnnotations.size() == 1;

        //suppress renderer interactions while reverting
        sequenceViewer.annotations.getTrackRenderers(false);
        // The LinkedHashSet keeps each sequence index once, in first-seen order. A sequence with
        // several reverted annotations is therefore refreshed only once.
        Set<Integer> affectedSequences = new LinkedHashSet<Integer>();

        for(SequenceAnnotationWrapper annotation : editingAnnotations) {
            // Deleted annotations are skipped, and their sequence is not queued for refresh.
            if(annotation.isDeleted()) {
                continue;
            }
            revertAnnotation(sequenceViewer, annotation, single);
            affectedSequences.add(annotation.getSequenceIndex());
        }
        // This pairs with the false call above and runs only after every annotation has been
        // reverted.
        sequenceViewer.annotations.getTrackRenderers(true);

        for(int seq : affectedSequences) {
            sequenceViewer.annotations.refreshSequence(seq);
        }
        sequenceViewer.annotations.repaint();

        return null;
    }

    /**
     * The annotation's 1-based inclusive interval becomes a 0-based start and an exclusive end,
     * clamped to the sequence. The annotation name holds the residues that were removed or
     * replaced. For example, interval 5..7 gives startResidue 4 and endResidue 7, a span of 3.
     * select decides whether the result becomes the selection.
     */
    private void revertAnnotation(SequenceViewerManager sequenceViewer, SequenceAnnotationWrapper annotation, boolean select) {
        // Only editing-type annotations may reach this point; anything else is a caller error.
        if(!annotation.isEditingType()) {
            throw new IllegalStateException();
        }
        // Annotations with several intervals are logged and skipped rather than thrown, so one of
        // them does not stop the remaining reverts.
        if(annotation.getNumberOfIntervals() != 1) {
            DebugLog.e("Not reverting an editing annotation because it has " + annotation.getNumberOfIntervals() + " intervals instead of 1." +
                    " Must have been edited by user.");
            return;
        }
        SequenceAnnotationInterval interval = annotation.getInterval(0);
        String name = annotation.getName();
        // The name is written back into the sequence, so it must be valid residues for the
        // viewer's sequence type. A non-null result means an invalid residue was found, and the
        // annotation is skipped.
        if(SequenceUtilities.containsInvalidResidues(name, sequenceViewer.getSequenceType(), false, false ) != null) {
            DebugLog.e("Not reverting an editing annotation because its name contains invalid residues: " +
                    name + " Must have been edited by user.");
            return;
        }
        String type = annotation.getType();
        int sequence = annotation.getSequenceIndex();
        int startResidue = interval.getMinimumIndex()-1;
        int endResidue = interval.getMaximumIndex()-1;
        endResidue++;//make it non-inclusive

        int sequenceLength = sequenceViewer.residues.getSequenceLength(sequence);
        // Clamps the end to the current sequence length. For example, with length 6 an endResidue
        // of 7 becomes 6.
        if(endResidue > sequenceLength) {
            endResidue = sequenceLength;
        }
        if(startResidue < 0) {
            startResidue = 0;
        }
        if("Editing History Insertion".equals(type)) {
            //revert insertion by deleting it
            //NB: minimum position is inclusive, maximum position is exclusive
            sequenceViewer.editing.insertGaps(sequence, sequence, startResidue, endResidue-1, sequenceViewer.maxSequenceLength, false);
            // In an alignment, the removed span is refilled with the same number of gaps
            // (endResidue - startResidue) and that span is selected. Outside an alignment, the
            // selection is an empty caret at startResidue.
            if(sequenceViewer.isAlignment()) {
                sequenceViewer.editing.applyEdit(new RegionSelection(sequence, startResidue, SequenceCharSequence.withOnlyGaps(endResidue - startResidue).toString()));
                if(select) {
                    sequenceViewer.selectionManager.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(sequence, sequence+1, startResidue, endResidue)});
                }
            }
            else {
                if(select) {
                    sequenceViewer.selectionManager.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(sequence, sequence+1, startResidue, startResidue)});
                }
            }
        }
        else if("Editing History Deletion".equals(type)) {
            //revert deletion by inserting it
            sequenceViewer.editing.applyEdit(new RegionSelection(sequence, startResidue, name));
            // In an alignment, extendGaps then widens any gaps found in the name.length positions
            // just after the restored residues.
            if(sequenceViewer.isAlignment()) {
                extendGaps(sequenceViewer, sequence, startResidue+name.length(), name.length());
            }

            if(select) {
                sequenceViewer.selectionManager.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(sequence, sequence+1, startResidue, startResidue+name.length())});
            }
        }
        else if("Editing History Replacement".equals(type)) {
            //revert replacement by doing the reverse replacement
            int lengthDiff = (name.length() - (endResidue - startResidue));
            // A one-residue interval with a one-character name uses replaceCharacter. Otherwise
            // the span is cleared through insertGaps and the name is written at startResidue.
            if(interval.getLength() == 1 && name.length() == 1) {
                sequenceViewer.editing.replaceCharacter(sequence, startResidue, name.charAt(0));
            }
            else {
                sequenceViewer.editing.insertGaps(sequence, sequence, startResidue, endResidue-1, sequenceViewer.maxSequenceLength, false);
                sequenceViewer.editing.applyEdit(new RegionSelection(sequence, startResidue, name));
            }

            // In an alignment, a longer result extends the following gaps by lengthDiff. A shorter
            // one writes -lengthDiff gap characters right after the restored text; for -2, that is
            // two gaps at startResidue+name.length.
            if(sequenceViewer.isAlignment() && lengthDiff != 0) {
                if(lengthDiff > 0) {
                    extendGaps(sequenceViewer, sequence, startResidue+name.length(), lengthDiff);
                }
                else {
                    sequenceViewer.editing.applyEdit(new RegionSelection(sequence, startResidue+name.length(), SequenceCharSequence.withOnlyGaps(-lengthDiff).toString()));
                }
            }
            if(select) {
                sequenceViewer.selectionManager.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(sequence, sequence+1, startResidue, startResidue+name.length())});
            }
        }
        else {
            // Only the three editing-history type strings above are handled; any other type
            // throws.
            throw new IllegalStateException("Unknown editing annotation type " + type);
        }

    }

    /**
     * Counts the gap positions among the extendBy positions from start, then calls insertGaps for
     * that many positions beginning at start. For example, start 10, extendBy 3 with gaps at 10
     * and 12 gives numGaps 2 and the range 10..11. The gaps need not be contiguous, and nothing
     * happens when none are found.
     */
    private void extendGaps(SequenceViewerManager sequenceViewer, int sequence, int start, int extendBy) {
        //only extend existing gaps
        int numGaps = 0;
        for(int i=0; i < extendBy; i++) {
            if(sequenceViewer.residues.isGap(sequence, start+i)) {
                numGaps++;
            }
        }
        if(numGaps > 0) {
            sequenceViewer.editing.insertGaps(sequence, sequence, start, start+numGaps-1, sequenceViewer.maxSequenceLength, false);
        }
    }

    @Override
    public String toString() {
        return "EditingActionRevertSelectedChanges(selectedChangesOnly=" + selectedChangesOnly + ")";
    }

    /**
     * @return the editing annotations that have exactly one interval and no track or annotation generator.
     */
    public static List<SequenceAnnotationWrapper> getEditingAnnotations(SequenceViewerManager sequenceViewer) {
        // The callback returns true for every wrapper, whether or not it was added.
        final List<SequenceAnnotationWrapper> editingAnnotations = new ArrayList<SequenceAnnotationWrapper>();
        sequenceViewer.annotations.forEachWrapper(new Function<SequenceAnnotationWrapper, Boolean>() {
            @Override
            public Boolean apply(SequenceAnnotationWrapper wrapper) {
                // Wrappers that belong to a track or to an annotation generator are excluded, as
                // are those without exactly one interval.
                if(!wrapper.hasTrack() && !wrapper.hasAnnotationGenerator() && wrapper.isEditingType() && wrapper.getNumberOfIntervals() == 1) {
                    editingAnnotations.add(wrapper);
                }
                return true;
            }
        });
        return editingAnnotations;
    }

    /**
     * Returns the qualifying editing annotations that lie on a sequence in a selected region and
     * whose interval intersects that region's residues, plus any that are selected themselves.
     * With no selected region, even selected annotations are not returned.
     */
    public static List<SequenceAnnotationWrapper> getSelectedEditingAnnotations(SequenceViewerManager sequenceViewer) {
        //must have something selected
        List<SelectedRegion> selectedRegions = sequenceViewer.selectionManager.getSelectedRegions();
        if(selectedRegions.isEmpty()) {
            return Collections.emptyList();
        }

        //get their editing annotations
        List<SequenceAnnotationWrapper> editingAnnotations = getEditingAnnotations(sequenceViewer);
        if(editingAnnotations.isEmpty()) {
            return Collections.emptyList();
        }

        //if they intersect the selection, they count as selected - but only if they are created during editing (ie have an annotation for it)
        List<SequenceAnnotationWrapper> intersectingEditingAnnotations = new ArrayList<SequenceAnnotationWrapper>();
        for(SequenceAnnotationWrapper annotation : editingAnnotations) {
            // Index 0 is safe because getEditingAnnotations only returns annotations with exactly
            // one interval.
            Interval interval = annotation.getInterval(0).asInterval();
            boolean intersectsSelection = false;
            for(SelectedRegion selection : selectedRegions) {
                // The sequence and the residue range must match the same region; the first match
                // ends the search.
                if(selection.getSequences().contains(annotation.getSequenceIndex())
                        && selection.getResidues().intersects(interval)) {
                    intersectsSelection = true;
                    break;
                }
            }
            if(intersectsSelection || annotation.isSelected()) {
                intersectingEditingAnnotations.add(annotation);
            }
        }
        return intersectingEditingAnnotations;
    }

    public static void revertWithConfirmation(SequenceViewerManager sequenceViewer, boolean selectedChangesOnly) {
        // With no edit history, the method returns quietly without showing any dialog.
        if(!sequenceViewer.editing.hasEditHistory()) {
            return; //nothing to revert
        }

        // hasAnnotationsToRevert shows its own message whenever it returns false.
        if(!hasAnnotationsToRevert(sequenceViewer, selectedChangesOnly)) {
            //no annotations
            return;
        }
        String msg = "<html><b>Some data may not be restored.</b><br><br>" +
                "Reverting edits in this manner will restore the original " + sequenceViewer.getUnitsPlural() + " but other data such as quality information," +
                " chromatogram positioning and lost annotations will not be restored.<br><br>" +
                "To restore all data, use 'Undo' immediately after making changes.</html>";
        Dialogs.DialogOptions confirmationDialogOptions = new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Potential Data Loss", sequenceViewer.canvas, Dialogs.DialogIcon.INFORMATION);
        // "RevertEditingAnnotations" is the key for the don't-show-again choice. Cancel leaves
        // everything unchanged.
        if(Dialogs.CANCEL.equals(Dialogs.showDialogWithDontShowAgain(confirmationDialogOptions,
                msg, "RevertEditingAnnotations", "Don't Show Again"))) {
            return;
        }

        //check there are annotations still!
        if(!hasAnnotationsToRevert(sequenceViewer, selectedChangesOnly)) {
            //no annotations
            return;
        }

        // The new reverter collects its annotations again when applied, rather than reusing the
        // lists checked here.
        sequenceViewer.editing.applyEdit(new EditingHistoryReverter(selectedChangesOnly));
    }

    /**
     * Checks only the list for the given mode. When that list is empty, it shows a message and
     * returns false.
     */
    private static boolean hasAnnotationsToRevert(SequenceViewerManager sequenceViewer, boolean selectedChangesOnly) {
        if((selectedChangesOnly && EditingHistoryReverter.getSelectedEditingAnnotations(sequenceViewer).isEmpty())) {
            Dialogs.showMessageDialog("There are no longer any selected editing annotations to revert");
            return false;
        }
        if((!selectedChangesOnly && EditingHistoryReverter.getEditingAnnotations(sequenceViewer).isEmpty()) ) {
            Dialogs.showMessageDialog("There are no longer any editing annotations to revert");
            return false;
        }
        return true;
    }
}
