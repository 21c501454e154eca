/*
 * Turns one "potential restriction site" annotation into a "restriction site". It reads the
 * Modified, Original and offset qualifiers, matches their letters to the sequence's alphabet, and
 * edits each differing residue by selecting it and applying a ResidueEditor. It then adds a
 * retyped annotation built from the old one. Because the residue edits go through the selection
 * manager, the selection changes during apply and is set back at the end with its annotations
 * removed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.HtmlTextExtractor;

import java.util.Collections;

/**
 * Turns a potential restriction site annotation into a restriction site by substituting the residues
 * given by its Original and Modified qualifiers, then adding a "restriction site" annotation.
 */
public class ApplyPotentialRestrictionSite extends EditingAction {
    private final SequenceAnnotation annotation;
    private final int sequenceIndex;
    private final String description;

    /**
     * Only annotations of type "potential restriction site" are accepted. The description records
     * the name and the single interval, or the interval count when it is not one.
     */
    public ApplyPotentialRestrictionSite(SequenceAnnotationWrapper annotationWrapper) {
        if (!annotationWrapper.getType().equals("potential restriction site")) {
            throw new IllegalArgumentException("Wrong annotation type: " + annotationWrapper.getType());
        }
        this.annotation = annotationWrapper.getSequenceAnnotation();
        this.sequenceIndex = annotationWrapper.getSequenceIndex();
        description = "ApplyPotentialRestrictionSite:" + annotationWrapper.getName() + " " + (annotationWrapper.getNumberOfIntervals() == 1 ? annotationWrapper.getInterval(0) : "(wrong number of intervals: " + annotationWrapper.getNumberOfIntervals() + ")");
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public EditingAction apply(SequenceViewerManager c, boolean isDo, boolean doRefresh) {
        if(annotation.getNumberOfIntervals() != 1){
            throw new IllegalStateException("Potential restriction sites should have only one interval");
        }
        SequenceAnnotationInterval interval = annotation.getInterval();

        String substitutionModified = annotation.getQualifierValue("Modified");
        String substitutionOriginal = annotation.getQualifierValue("Original");
        String offsetQualifierValue = annotation.getQualifierValue(".hidden_Offset");
        // If any qualifier is missing, the action ends with a warning and makes no edits.
        if (substitutionModified.isEmpty() || substitutionOriginal.isEmpty() || offsetQualifierValue.isEmpty()) {
            assert false: "Modified, Original, and Offset qualifiers not all found, possibly an invalid potential substitution annotation?";
            DebugLog.warn("No substitution qualifier found.");
            return null;
        }

        // Markup is stripped and letters are uppercased so they compare with the uppercased
        // residue read below.
        substitutionModified = HtmlTextExtractor.extractText(substitutionModified).toUpperCase();
        substitutionOriginal = HtmlTextExtractor.extractText(substitutionOriginal).toUpperCase();

        if (substitutionOriginal.length() != substitutionModified.length()) {
            throw new IllegalStateException(String.format("Invalid qualifiers on potential substitution annotation, Modified and Original sequences differ in length. Modified: %s. Original: %s", substitutionModified, substitutionOriginal));
        }

        // parseInt throws on an offset that is not a number.
        int offsetFromInterval = Integer.parseInt(offsetQualifierValue);
        SequenceViewerSelectionState oldSelection = c.selectionManager.getSelectionState();

        // The first substituted position is the interval's minimum index plus the offset, less
        // one; a minimum of 100 and an offset of 3 give 102.
        final int start = interval.getMinimumIndex() + offsetFromInterval - 1;
        // RNA is detected on the whole sequence when it is shorter than 10000 residues, otherwise
        // on a window of up to 5000 either side of start, which bounds the work on long sequences.
        if (SequenceUtilities.isRna(c.residues.getLength(sequenceIndex) < 10000 ? c.residues.getSequenceChars(sequenceIndex) : c.residues.getSequenceChars(sequenceIndex).subSequence(Math.max(0, start - 5000), Math.min(c.residues.getLength(sequenceIndex) - 1, start + 5000)))) {
            // Converting between T and U makes the qualifier letters match the sequence's
            // alphabet; the indexOf check avoids a new string when there is nothing to replace.
            substitutionModified = substitutionModified.indexOf('T') == -1 ? substitutionModified : substitutionModified.replace('T', 'U');
            substitutionOriginal = substitutionOriginal.indexOf('T') == -1 ? substitutionOriginal : substitutionOriginal.replace('T', 'U');
        } else {
            substitutionModified = substitutionModified.indexOf('U') == -1 ? substitutionModified : substitutionModified.replace('U', 'T');
            substitutionOriginal = substitutionOriginal.indexOf('U') == -1 ? substitutionOriginal : substitutionOriginal.replace('U', 'T');
        }

        // Only positions where Modified differs from Original are edited, each as a one-residue
        // selection at start + i that ResidueEditor fills with the modified letter.
        for (int i = 0; i < substitutionOriginal.length(); i++) {
            if(substitutionModified.charAt(i) != substitutionOriginal.charAt(i)) {
                c.selectionManager.setSelectedRegions(new SelectedRegion[] {
                        new SelectedRegion(sequenceIndex, sequenceIndex + 1, start + i, start + i + 1)	});

                // The residue under the selection is read back for the assertion, which also
                // accepts a T/U mismatch.
                char originalChar = c.selectionManager.getSelectedText(false, true).charAt(0);
                originalChar = Character.toUpperCase(originalChar);
                assert originalChar == substitutionOriginal.charAt(i) || isComplementarySubstitution(originalChar, substitutionOriginal.charAt(i))
                        : toString() + " original: " + substitutionOriginal + " modified: " + substitutionModified + " annotated sequence: " + c.residues.getSequenceChars(sequenceIndex).subSequence(interval.getMinimumIndex()-1, interval.getMaximumIndex());

                c.editing.applyAction(new ResidueEditor(substitutionModified.substring(i,i+1)), false, true, doRefresh);
            }
        }

        // Only the type changes and the substitution qualifiers, including the genetic code, are
        // dropped; the result is added to this sequence alone.
        SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
        newAnnotation.setType("restriction site");
        newAnnotation.removeQualifier("Genetic code");
        newAnnotation.removeQualifier("Original");
        newAnnotation.removeQualifier("Modified");
        newAnnotation.removeQualifier(".hidden_Offset");
        c.editing.applyAction(new AddAnnotationOperation(newAnnotation, Collections.singletonList(new Interval(sequenceIndex, sequenceIndex + 1)), false, false, null),
                false, true, doRefresh);

        // The old selection is put back with its annotation list emptied.
        oldSelection.setAnnotations(Collections.<SequenceAnnotationWrapper>emptyList());
        c.selectionManager.setSelectionState(oldSelection);
        return null;
    }

    /**
     * True when the two letters are T and U, in either order.
     */
    private boolean isComplementarySubstitution(char originalChar, char modifiedChar) {
        if ((originalChar == 'U' && modifiedChar == 'T')) {
            return true;
        } else {
            return originalChar == 'T' && modifiedChar == 'U';
        }
    }
}
