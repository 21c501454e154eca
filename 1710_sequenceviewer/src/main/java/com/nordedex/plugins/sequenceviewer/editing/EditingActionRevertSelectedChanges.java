/*
 * Undoes recorded edits using editing history annotations, whose single interval marks where an
 * edit happened and whose name holds the residues the edit removed or replaced. revertChanges is
 * the entry point: it checks that editing is allowed and that something can be reverted, asks for
 * confirmation, checks again, and then performs this action through the editor. apply2 collects
 * the annotations and reverts each one with residue deletions, insertions or replacements,
 * adjusting gaps in alignments so later columns keep their positions.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationCollection;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reverts the edits recorded by editing history annotations.
 */
public class EditingActionRevertSelectedChanges extends EditingAction {
    private final boolean selectedChangesOnly;

    public EditingActionRevertSelectedChanges(boolean selectedChangesOnly) {
        this.selectedChangesOnly = selectedChangesOnly;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean selectEditedResidues, boolean addToBottom) {
        // The selection is read before it is cleared, since getSelectedEditingAnnotations depends
        // on it.
        List<SequenceAnnotationWrapper> editingAnnotations = selectedChangesOnly ? getSelectedEditingAnnotations(context) : getEditingAnnotations(context);
        context.selection.clearSelection();
        if(editingAnnotations.isEmpty()) {
            // Callers must ensure there is something to revert; revertChanges checks this both
            // before and after its dialog.
            throw new IllegalStateException("no annotations for selectedChangesOnly=" + selectedChangesOnly);
        }
        //if just one, they will be selected, otherwise not selected
        boolean selectOneAnnotation = editingAnnotations.size()==1;

        // Tracking is off while the reverting edits run so they are not recorded as new editing
        // history; afterwards each touched sequence's editing annotations are brought up to date.
        context.annotationCollection.setChangeTracking(false);
        Set<Integer> indicesWithEdits = new LinkedHashSet<Integer>();
        for(SequenceAnnotationWrapper annotation : editingAnnotations) {
            if(annotation.isRemoved()) {
                continue;
            }
            revertAnnotation(context, annotation, selectOneAnnotation);
            indicesWithEdits.add(annotation.getSequenceIndex());
        }
        context.annotationCollection.setChangeTracking(true);
        for(int sequenceIndex : indicesWithEdits) {
            context.annotationCollection.updateEditingAnnotations(sequenceIndex);
        }
        context.annotationCollection.refreshAnnotations();
        return null;
    }

    /**
     *
     * @param context context
     * @param annotation annotation
     * @param setSelection if the corresponding changes should be selected (highlighted) after reverting
     */
    private void revertAnnotation(SequenceViewerContext context, SequenceAnnotationWrapper annotation, boolean setSelection) {
        // Only single-interval editing annotations whose name is a valid residue string for this
        // sequence type are reverted; the others are logged and left alone.
        if(!annotation.isEditingAnnotation()) {
            throw new IllegalStateException();
        }
        if(annotation.getNumberOfIntervals() != 1) {
            DebugLog.log("Not reverting an editing annotation because it has " + annotation.getNumberOfIntervals() + " intervals instead of 1. Must have been edited by user.");
            return;
        }
        SequenceAnnotationInterval interval = annotation.getInterval(0);

        String name = annotation.getAnnotationName();
        if(SequenceUtilities.containsInvalidResidues(name, context.getSequenceType(), false, false) != null) {
            DebugLog.log("Not reverting an editing annotation because its name contains invalid residues: " + name + " Must have been edited by user.");
            return;
        }
        String type = annotation.getType();
        int sequenceIndex = annotation.getSequenceIndex();
        // Annotation intervals are 1-based and inclusive; here they become a 0-based start and
        // exclusive end, for example 3..5 gives min 2 and maxExclusive 5, then both are clamped
        // into 0..gapped length.
        int min = interval.getMinimumIndex() - 1;
        int maxExclusive = interval.getMaximumIndex() - 1 + 1;

        int sequenceLength = context.sequenceData.getGappedLength(sequenceIndex);
        if(maxExclusive > sequenceLength) {
            maxExclusive = sequenceLength;
        }
        if(min < 0) {
            min = 0;
        }
        if("Editing History Insertion".equals(type)) {
            // An insertion is undone by deleting min..maxExclusive-1; in an alignment the same
            // number of gaps is put back at min and the selection covers them, while elsewhere the
            // selection is an empty caret at min.
            context.editor.deleteResidues(sequenceIndex, sequenceIndex, min, maxExclusive-1, context.alignmentLength, false);
            if(context.isAlignment()) {
                context.editor.performAction(new SequencePosition(sequenceIndex, min, SequenceCharSequence.withOnlyGaps(maxExclusive - min).toString()));
                if(setSelection) {
                    context.selection.selectRegions(new SelectedRegion[]{new SelectedRegion(sequenceIndex, sequenceIndex+1, min, maxExclusive)});
                }
            } else if(setSelection) {
                context.selection.selectRegions(new SelectedRegion[]{new SelectedRegion(sequenceIndex, sequenceIndex+1, min, min)});
            }

        } else if("Editing History Deletion".equals(type)) {
            // A deletion is undone by inserting the name's residues at min; in an alignment, gaps
            // just after the restored residues, up to the name's length, are then removed.
            context.editor.performAction(new SequencePosition(sequenceIndex, min, name));
            if(context.isAlignment()) {
                // remove gaps
                restoreGaps(context, sequenceIndex, min + name.length(), name.length());
            }
            if(setSelection) {
                context.selection.selectRegions(new SelectedRegion[]{new SelectedRegion(sequenceIndex, sequenceIndex+1, min, min+name.length())});
            }
            
        } else if("Editing History Replacement".equals(type)) {
            // Example: min 4, maxExclusive 7 and name "AG" give lengths 3 and 2 and
            // lengthDifference -1, so in an alignment one gap is inserted at 6; a positive
            // difference instead removes gaps after the restored residues.
            int originalLengthOfReplacedBase = maxExclusive - min;
            int newLengthOfReplacedBase = name.length();
            int lengthDifference = newLengthOfReplacedBase - originalLengthOfReplacedBase;
            // A one-for-one change uses replaceResidue; any other change deletes the region and
            // inserts the name.
            if(interval.getLength() == 1 && name.length() == 1) {
                context.editor.replaceResidue(sequenceIndex, min, name.charAt(0));
            } else {
                context.editor.deleteResidues(sequenceIndex, sequenceIndex, min, maxExclusive - 1, context.alignmentLength, false);
                context.editor.performAction(new SequencePosition(sequenceIndex, min, name));
            }
            if(context.isAlignment() && lengthDifference!=0) {
                if(lengthDifference > 0) {
                    restoreGaps(context, sequenceIndex, min + name.length(), lengthDifference);
                } else {  //insert gaps
                    context.editor.performAction(new SequencePosition(sequenceIndex, min + name.length(), SequenceCharSequence.withOnlyGaps(-lengthDifference).toString()));
                }
            }
            if(setSelection) {
                context.selection.selectRegions(new SelectedRegion[]{new SelectedRegion(sequenceIndex, sequenceIndex + 1, min, min + name.length())});
            }
        } else {
            // Any other annotation type is an error rather than being skipped.
            throw new IllegalStateException("Unknown editing annotation type " + type);
        }
    }

    /**
     * Counts gap positions among the length positions starting at from, then deletes that many
     * positions starting at from. Example: from 10 and length 3 with gaps at 10 and 11 deletes
     * 10..11.
     */
    private void restoreGaps(SequenceViewerContext context, int sequenceIndex, int from, int length) {
        int gapCount = 0;
        for (int i = 0; i < length; i++) {
            if(context.sequenceData.isGap(sequenceIndex, from + i)) {
                gapCount++;
            }
        }
        if(gapCount > 0) {
            context.editor.deleteResidues(sequenceIndex, sequenceIndex, from, from+gapCount-1, context.alignmentLength, false);
        }
    }

    @Override
    public String toString() {
        return "EditingActionRevertSelectedChanges(selectedChangesOnly=" + selectedChangesOnly + ")";
    }

    /**
     * @param context context
     * @return the editing annotations in the document that can be reverted
     */
    public static List<SequenceAnnotationWrapper> getEditingAnnotations(SequenceViewerContext context) {
        final List<SequenceAnnotationWrapper> annotations = new ArrayList<SequenceAnnotationWrapper>();
        context.annotationCollection.visitAnnotations(new AnnotationCollection.AnnotationVisitor() {
            @Override
            public boolean visit(SequenceAnnotationWrapper annotation) {
                // Keeps annotations that are visible, writable, editing history and single
                // interval, the same interval rule revertAnnotation enforces.
                if(!annotation.isHidden() && !annotation.isReadOnly() && annotation.isEditingAnnotation() && annotation.getNumberOfIntervals() == 1) {
                    annotations.add(annotation);
                }
                return true;
            }
        });
        return annotations;
    }

    public static List<SequenceAnnotationWrapper> getSelectedEditingAnnotations(SequenceViewerContext context) {
        List<SelectedRegion> selectedRegions = context.selection.getSelectedRegions();
        // With no selected region the result is empty, even when some annotation is itself marked
        // selected.
        if(selectedRegions.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationWrapper> allEditingAnnotations = getEditingAnnotations(context);
        if(allEditingAnnotations.isEmpty()) {
            return Collections.emptyList();
        }

        final List<SequenceAnnotationWrapper> annotations = new ArrayList<SequenceAnnotationWrapper>();
        for(SequenceAnnotationWrapper annotation : allEditingAnnotations) {
            Interval annotationResidueInterval = annotation.getInterval(0).asInterval();
            boolean anySelectedRegionIntersectsAnnotation = false;
            for(SelectedRegion region : selectedRegions) {
                if(region.getSequenceInterval().contains(annotation.getSequenceIndex())
                        && region.getResidueInterval().intersects(annotationResidueInterval)) {
                    anySelectedRegionIntersectsAnnotation = true;
                    break;
                }
            }
            // An annotation counts when any region covers its sequence row and overlaps its first
            // interval, or when the annotation is selected directly.
            if(anySelectedRegionIntersectsAnnotation || annotation.isSelected()) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * @param context context
     * @param selectedChangesOnly if true, will revert only selected changes, otherwise all changes
     */
    public static void revertChanges(SequenceViewerContext context, boolean selectedChangesOnly) {
        if(!context.editor.canEdit()) {
            return;
        }

        if(!hasAnnotationsToRevert(context, selectedChangesOnly)) {
            return;
        }

        String message = "<html><b>Some data may not be restored.</b><br><br>" +
                "Reverting edits in this manner will restore the original " + context.getSequenceDescription() + " but other data such as " +
                "quality information, chromatogram positioning and lost annotations will not be restored." +
                "<br><br>To restore all data, use 'Undo' immediately after making changes.</html>";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Potential Data Loss", context.component, Dialogs.DialogIcon.INFORMATION);
        // A cancel ends here; RevertEditingAnnotations is the key for the don't-show-again choice.
        if(Dialogs.CANCEL.equals(Dialogs.showDialogWithDontShowAgain(options, message, "RevertEditingAnnotations", "Don't Show Again"))) {
            return;
        }

        // Checked again after the dialog so that apply2, which throws when it finds nothing, is
        // only reached with annotations present.
        if(!hasAnnotationsToRevert(context, selectedChangesOnly)) {
            return;
        }

        context.editor.performAction(new EditingActionRevertSelectedChanges(selectedChangesOnly));
    }

    private static boolean hasAnnotationsToRevert(SequenceViewerContext context, boolean selectedChangesOnly) {
        // Each failed check shows its own message before returning false, so callers need not
        // report it.
        if(selectedChangesOnly && getSelectedEditingAnnotations(context).isEmpty()) {
            Dialogs.showMessageDialog("There are no longer any selected editing annotations to revert");
            return false;
        }
        if(!selectedChangesOnly && getEditingAnnotations(context).isEmpty()) {
            Dialogs.showMessageDialog("There are no longer any editing annotations to revert");
            return false;
        }

        return true;
    }
}
