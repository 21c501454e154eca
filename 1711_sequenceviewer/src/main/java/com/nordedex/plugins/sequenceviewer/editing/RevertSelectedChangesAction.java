/*
 * Reverts recorded editing-history annotations by writing back their original residues, either for
 * all eligible annotations or only for those touching the current selection. apply2 collects the
 * annotations, reverts each visible one with notifications off, then updates each touched row
 * once. revertAnnotation turns the one-based interval into a clamped zero-based range and handles
 * insertion, deletion and replacement separately, using markGapPositions in insert mode.
 * confirmAndRevert warns the user, checks eligibility before and after the dialog, and then
 * applies a new action through the editor.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationFilter;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reverts the changes recorded by editing annotations, either all of them or only the selected ones
 */
public class RevertSelectedChangesAction extends EditAction {
    private final boolean selectedChangesOnly;

    public RevertSelectedChangesAction(boolean selectedChangesOnly) {
        this.selectedChangesOnly = selectedChangesOnly;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean dirtyButUnchanged, boolean inUndo) {

        // The annotations are gathered before the selection is cleared, because the selected-only
        // query reads the selected regions.
        List<SequenceAnnotationWrapper> selected = selectedChangesOnly
                ? getSelectedEditingAnnotations(context) : getEditingAnnotations(context);
        context.rowSet.clearSelection();
        if (selected.isEmpty()) {
            // An empty list is treated as a caller error; confirmAndRevert checks canRevert first,
            // so it does not reach this throw.
            throw new IllegalStateException("no annotations for selectedChangesOnly=" + selectedChangesOnly);
        }
        // A selection is set after reverting only when exactly one annotation was collected, and
        // that count includes any hidden annotation skipped below.
        boolean selectAfter = selected.size() == 1;
        // notifications are suspended while reverting and the affected rows updated afterwards
        context.annotations.setNotifying(false);
        // The linked set keeps each row once, in first-seen order, so a row with several reverted
        // annotations is updated only once.
        Set<Integer> rowsToInvalidate = new LinkedHashSet<Integer>();
        for (SequenceAnnotationWrapper annotation : selected) {
            if (annotation.isHidden()) {
                continue;
            }
            revertAnnotation(context, annotation, selectAfter);
            rowsToInvalidate.add(annotation.getSequenceIndex());
        }
        context.annotations.setNotifying(true);
        for (Integer row : rowsToInvalidate) {
            context.annotations.updateRow(row);
        }
        context.annotations.refresh();
        return null;
    }

    private void revertAnnotation(SequenceViewerContext context, SequenceAnnotationWrapper annotation, boolean selectAfter) {
        // Annotations that are not editing annotations, or that have other than one interval,
        // never reach the write steps: the first case throws and the second only logs.
        if (!annotation.isEditingAnnotation()) {
            throw new IllegalStateException();
        }
        switch (annotation.getNumberOfIntervals()) {
            case 1:
                break;
            default:
                Logs.warning("Not reverting an editing annotation because it has "
                        + annotation.getNumberOfIntervals() + " intervals instead of 1. Must have been edited by user.");
                return;
        }
        SequenceAnnotationInterval interval = annotation.getInterval(0);
        String name = annotation.getEditedText();
        // The edited text is the residue string that gets written back. Any non-null result from
        // the residue check against the alphabet skips the annotation.
        if (SequenceUtilities.containsInvalidResidues(name, context.getAlphabet(), false, false) != null) {
            Logs.warning("Not reverting an editing annotation because its name contains invalid residues: "
                    + name + " Must have been edited by user.");
            return;
        }

        String type = annotation.getType();
        int row = annotation.getSequenceIndex();
        // Intervals are one-based and inclusive, so 5 to 7 gives minIncl 4 and maxExcl 7, covering
        // zero-based positions 4, 5 and 6. Both ends are then clamped to the row.
        int minIncl = interval.getMinimumIndex() - 1;
        int maxExcl = (interval.getMaximumIndex() - 1) + 1;
        int length = context.sequenceStore.getLength(row);
        if (maxExcl > length) {
            maxExcl = length;
        }
        if (minIncl < 0) {
            minIncl = 0;
        }

        if ("Editing History Insertion".equals(type)) {
            context.editor.applyRangeEdit(row, row, minIncl, maxExcl - 1, context.columnCount, false);
            if (context.isInsertMode()) {
                // In insert mode a gap run of the same width is written at minIncl and selected;
                // otherwise an empty region at minIncl is selected.
                context.editor.writeText(new EditPosition(row, minIncl, SequenceCharSequence.withOnlyGaps(maxExcl - minIncl).toString()));
                if (selectAfter) {
                    context.rowSet.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(row, row + 1, minIncl, maxExcl)});
                }
            }
            else {
                if (selectAfter) {
                    context.rowSet.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(row, row + 1, minIncl, minIncl)});
                }
            }
        }
        else if ("Editing History Deletion".equals(type)) {
            context.editor.writeText(new EditPosition(row, minIncl, name));
            if (context.isInsertMode()) {
                // In insert mode the positions just after the restored text are checked for gaps;
                // for example, name ACG at 10 checks positions 13 to 15.
                markGapPositions(context, row, minIncl + name.length(), name.length());
            }
            if (selectAfter) {
                context.rowSet.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(row, row + 1, minIncl, minIncl + name.length())});
            }
        }
        else if ("Editing History Replacement".equals(type)) {
            // diff is the restored length minus the replaced width: name AC over a width of 3
            // gives -1, and name ACGT over a width of 2 gives 2.
            int diff = name.length() - (maxExcl - minIncl);
            // A one-to-one replacement uses the single character edit. Any other shape passes the
            // range to applyRangeEdit and then writes the text.
            if (interval.getLength() == 1 && name.length() == 1) {
                context.editor.applyCharEdit(row, minIncl, name.charAt(0));
            }
            else {
                context.editor.applyRangeEdit(row, row, minIncl, maxExcl - 1, context.columnCount, false);
                context.editor.writeText(new EditPosition(row, minIncl, name));
            }
            // In insert mode, a longer restore has the positions after it checked by
            // markGapPositions, and a shorter one gets -diff gaps written right after the text. A
            // diff of 0 needs neither.
            if (context.isInsertMode() && diff != 0) {
                if (diff > 0) {
                    markGapPositions(context, row, minIncl + name.length(), diff);
                }
                else {
                    context.editor.writeText(new EditPosition(row, minIncl + name.length(),
                            SequenceCharSequence.withOnlyGaps(-diff).toString()));
                }
            }
            if (selectAfter) {
                context.rowSet.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(row, row + 1, minIncl,
                        minIncl + name.length())});
            }
        }
        else {
            throw new IllegalStateException("Unknown editing annotation type " + type);
        }
    }

    private void markGapPositions(SequenceViewerContext context, int row, int minIncl, int length) {
        int nGaps = 0;
        // Counts gaps anywhere in the window, not just a leading run; for example, 2 gaps among 3
        // positions starting at 13 lead to applyRangeEdit on 13 to 14.
        for (int i = 0; i < length; i++) {
            if (context.sequenceStore.isGapAt(row, minIncl + i)) {
                nGaps++;
            }
        }
        if (nGaps > 0) {
            context.editor.applyRangeEdit(row, row, minIncl, minIncl + nGaps - 1, context.columnCount, false);
        }
    }

    @Override
    public String toString() {
        return "EditingActionRevertSelectedChanges(selectedChangesOnly=" + selectedChangesOnly +")";
    }

    public static List<SequenceAnnotationWrapper> getEditingAnnotations(final SequenceViewerContext context) {
        final ArrayList<SequenceAnnotationWrapper> result = new ArrayList<SequenceAnnotationWrapper>();
        // The visitor returns true for every annotation, so all of them are visited; only
        // undeleted, unlocked editing annotations with exactly one interval are kept.
        context.annotations.visit((AnnotationFilter.Visitor) annotation -> {
            if (!annotation.isDeleted() && !annotation.isLocked() && annotation.isEditingAnnotation() && annotation.getNumberOfIntervals() == 1) {
                result.add(annotation);
            }
            return true;
        });
        return result;
    }

    /**
     * @param context context
     * @return editing annotations that are selected or overlap the selected regions
     */
    public static List<SequenceAnnotationWrapper> getSelectedEditingAnnotations(SequenceViewerContext context) {
        List<SelectedRegion> selection = context.rowSet.getSelectedRegions();
        // With no selected regions the result is empty, even if some annotations report themselves
        // as selected.
        if (selection.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationWrapper> annotations = getEditingAnnotations(context);
        if (annotations.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationWrapper> result = new ArrayList<SequenceAnnotationWrapper>();
        for (SequenceAnnotationWrapper annotation : annotations) {
            Interval interval = annotation.getInterval(0).asInterval();
            boolean selected = false;
            for (SelectedRegion region : selection) {
                // A region matches when it covers the annotation's row and its residue range
                // intersects the annotation's first interval.
                if (region.getSequences().contains(annotation.getSequenceIndex()) && region.getResidues().intersects(interval)) {
                    selected = true;
                    break;
                }
            }
            if (selected || annotation.isSelected()) {
                result.add(annotation);
            }
        }
        return result;
    }

    public static void confirmAndRevert(final SequenceViewerContext context, boolean selectedChangesOnly) {
        // Does nothing when the editor has no edits, or when nothing is eligible, in which case
        // canRevert has already shown a message.
        if(!context.editor.hasEdits()) {
            return;
        }

        if(!canRevert(context, selectedChangesOnly)) {
            return;
        }
        String message = "<html>" +
                "<b>Some data may not be restored.</b><br><br>" +
                "Reverting edits in this manner will restore the original " + context.getSequenceTypeName() + " but other data such as " +
                "quality information, chromatogram positioning and lost annotations will not be restored.<br><br>" +
                "To restore all data, use 'Undo' immediately after making changes." +
                "</html>";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Potential Data Loss", context.owner, Dialogs.DialogIcon.INFORMATION);
        // Cancel ends here; the dialog is registered under a key for the Don't Show Again option.
        if(Dialogs.CANCEL.equals(Dialogs.showDialogWithDontShowAgain(options, message, "RevertEditingAnnotations", "Don't Show Again"))) {
            return;
        }

        // check if there have been changes since the dialog came up
        if(!canRevert(context, selectedChangesOnly)) {
            return;
        }

        // The revert runs as an action applied by the editor rather than as a direct call to
        // apply2.
        context.editor.apply(new RevertSelectedChangesAction(selectedChangesOnly));
    }

    private static boolean canRevert(SequenceViewerContext context, boolean selectedChangesOnly) {
        // Shows a message and returns false when the chosen scope has no eligible annotations.
        if(selectedChangesOnly) {
            List<SequenceAnnotationWrapper> selectedEditingAnnotations = getSelectedEditingAnnotations(context);
            if(selectedEditingAnnotations.isEmpty()) {
                Dialogs.showMessageDialog("There are no longer any selected editing annotations to revert");
                return false;
            }
        } else {
            List<SequenceAnnotationWrapper> allEditingAnnotations = getEditingAnnotations(context);
            if(allEditingAnnotations.isEmpty()) {
                Dialogs.showMessageDialog("There are no longer any editing annotations to revert");
                return false;
            }
        }

        return true;
    }
}
