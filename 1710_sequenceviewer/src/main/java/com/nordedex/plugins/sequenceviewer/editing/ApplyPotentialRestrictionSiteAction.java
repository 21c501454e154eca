/*
 * Turns a "potential restriction site" annotation into an accepted one by editing the sequence and
 * then retyping the annotation. The constructor captures the annotation and its sequence index.
 * apply2 reads the Modified, Original and hidden offset qualifiers and converts both base strings
 * to the sequence's RNA or DNA alphabet. It then selects and overwrites each differing residue,
 * one at a time, through the editor. Finally it adds a copy of the annotation, stripped of those
 * qualifiers and retyped to "restriction site", and restores the selection it captured before the
 * edits, with its sequence list emptied.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.HtmlTextExtractor;

import java.util.Collections;

/**
 * Applies the Potential Restriction Site Mutation so that it becomes an Accepted Restriction Site
 */
public class ApplyPotentialRestrictionSiteAction extends EditingAction {
    /**
     * The annotation being applied; its single interval and its qualifiers drive every edit in
     * apply2.
     */
    private final SequenceAnnotation sequenceAnnotation;
    /**
     * Index of the edited sequence; it is also used as the one-sequence range [sequenceIndex,
     * sequenceIndex + 1) for the selections and for the new annotation.
     */
    private final int sequenceIndex;
    private final String description;

    public ApplyPotentialRestrictionSiteAction(SequenceAnnotationWrapper annotationWrapper) {
        // The type match is exact and case-sensitive, and any other type is rejected before any
        // field is set.
        if(!annotationWrapper.getType().equals("potential restriction site")) {
            throw new IllegalArgumentException("Wrong annotation type: " + annotationWrapper.getType());
        }
        this.sequenceAnnotation = annotationWrapper.getSequenceAnnotation();
        this.sequenceIndex = annotationWrapper.getSequenceIndex();
        // A wrong interval count is only recorded in the description here; apply2 is where it
        // becomes an exception.
        description = "ApplyPotentialRestrictionSite:" + annotationWrapper.getName() + " "
            + (annotationWrapper.getNumberOfIntervals() == 1 ? annotationWrapper.getInterval(0)
            : "(wrong number of intervals: " + annotationWrapper.getNumberOfIntervals() + ")");
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean forUndo, boolean allowPartialAlignments) {
        if(sequenceAnnotation.getNumberOfIntervals() != 1) {
            throw new IllegalStateException("Potential restriction sites should have only one interval");
        }
        SequenceAnnotationInterval interval = sequenceAnnotation.getInterval();
        String modified = sequenceAnnotation.getQualifierValue("Modified");
        String original = sequenceAnnotation.getQualifierValue("Original");
        String offsetString = sequenceAnnotation.getQualifierValue(".hidden_Offset");
        // The emptiness check has to come before parsing, because Integer.parseInt on an empty
        // offset would throw NumberFormatException instead of taking this warning path.
        if(modified.isEmpty() || original.isEmpty() || offsetString.isEmpty()) {
            //qualifiers not all present, shouldn't have been allowed to apply
            assert false : "Modified, Original, and Offset qualifiers not all found, possibly an invalid potential substitution annotation?";
            DebugLog.warning("No substitution qualifier found.");
            return null;
        }
        // Qualifier values may carry markup, so only their text is kept, upper-cased to compare
        // with the upper-cased residue read in the loop.
        modified = HtmlTextExtractor.extractText(modified).toUpperCase();
        original = HtmlTextExtractor.extractText(original).toUpperCase();
        // Equal lengths are required because the loop pairs Modified and Original base by base.
        if(original.length() != modified.length()) {
            throw new IllegalStateException(
                String.format("Invalid qualifiers on potential substitution annotation, Modified and Original sequences differ in length. Modified: %s. Original: %s",
                    modified,
                    original
                )
            );
        }
        int offset = Integer.parseInt(offsetString);
        SequenceViewerSelectionState currentSelection = context.selection.getSelectionState();

        // Interval indices are 1-based and positions here are 0-based, hence the -1. For example,
        // an interval starting at 101 with offset 3 gives startOfChange 103.
        int startOfChange = offset + interval.getMinimumIndex()-1;
        int sequenceLength = context.sequences.getLength(sequenceIndex);
        CharSequence originalSequence = context.sequences.getCharSequence(sequenceIndex);
        // Long sequences are only checked around the change
        CharSequence checkedSequence = sequenceLength < 10000 ? originalSequence
            : originalSequence.subSequence(Math.max(0, startOfChange - 5000), Math.min(sequenceLength - 1, startOfChange + 5000));
        // isRna is judged on the window above. For a 20000-residue sequence with startOfChange
        // 8000, the window covers indices 3000 to 12999. The bases are then rewritten in the
        // matching alphabet, so a pasted T never lands in RNA and a U never lands in DNA.
        if(SequenceUtilities.isRna(checkedSequence)) {
            modified = modified.indexOf('T') == -1 ? modified : modified.replace('T', 'U');
            original = original.indexOf('T') == -1 ? original : original.replace('T', 'U');
        } else {
            modified = modified.indexOf('U') == -1 ? modified : modified.replace('U', 'T');
            original = original.indexOf('U') == -1 ? original : original.replace('U', 'T');
        }


        // Only positions where Modified and Original differ are touched. For example, Original
        // GAATTC against Modified GAGTTC edits only i = 2, at startOfChange + 2.
        for(int i=0; i < original.length(); i++) {
            int currentPosition = startOfChange + i;
            if(modified.charAt(i) != original.charAt(i)) {
                // Each substitution goes through the selection: the single residue is selected,
                // read back, and then replaced by pasting the one new base over it.
                context.selection.setSelectedRegions(new SelectedRegion[] {new SelectedRegion(sequenceIndex, sequenceIndex + 1, currentPosition, currentPosition + 1)});
                // The residue is upper-cased to match the normalised Original, and the assertion
                // accepts T against U so that an alphabet difference alone does not trip it.
                char currentBase = Character.toUpperCase(context.selection.getSelectedResidues(false, true).charAt(0));
                assert currentBase == original.charAt(i) || isSwappedBase(currentBase, original.charAt(i)) :
                    toString() + " original: " + original + " modified: " + modified + " annotated sequence: " + context.sequences.getCharSequence(sequenceIndex).subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
                context.editor.apply(new AnnotationPasteEditing(modified.substring(i, i + 1)), false, true, allowPartialAlignments);
            }
        }
        // The stored annotation is copied rather than modified, and the copy loses the qualifiers
        // that only a potential site carries.
        SequenceAnnotation saClone = new SequenceAnnotation(sequenceAnnotation);
        saClone.setType("restriction site");
        saClone.removeQualifier("Genetic code");
        saClone.removeQualifier("Original");
        saClone.removeQualifier("Modified");
        saClone.removeQualifier(".hidden_Offset");
        
        // The accepted site is added only after every base has been changed, through its own
        // editing action over the one-sequence range.
        context.editor.apply(new EditingActionAddAnnotation(
                saClone,
                Collections.singletonList(new Interval(sequenceIndex, sequenceIndex + 1)),
                false,
                false,
                null), false, true, allowPartialAlignments);

        // currentSelection was taken before the per-residue selections above, so restoring it with
        // no selected sequences replaces the selection the loop left behind.
        currentSelection.setSelectedSequences(Collections.emptyList());
        context.selection.setSelectionState(currentSelection);

        // Returning null keeps this action usable inside EditingActionBatch, which rejects any
        // child that returns a value.
        return null;
    }

    /**
     * True only for a T/U pair in either order; the assertion uses it so that a base stored in the
     * other alphabet still counts as matching Original.
     */
    private boolean isSwappedBase(char first, char second) {
        return (first == 'U' && second == 'T') || (first == 'T' && second == 'U');
    }
}
