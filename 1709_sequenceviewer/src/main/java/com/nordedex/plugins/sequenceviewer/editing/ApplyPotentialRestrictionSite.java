/*
 * Turns a "potential restriction site" annotation into an actual site. It reads the "Original",
 * "Modified" and ".hidden_Offset" qualifiers and changes each residue where the two strings
 * differ, by selecting it and applying a ResidueEdit. It then adds a copy of the annotation
 * retyped to "restriction site" without those qualifiers. Finally it restores the starting
 * selection with its selected annotations cleared.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.HtmlTextExtractor;

import java.util.Collections;

public class ApplyPotentialRestrictionSite extends EditOperation {

    private final SequenceAnnotation annotation;
    private final int sequenceIndex;
    private final String description;

    public ApplyPotentialRestrictionSite(SequenceAnnotationWrapper annotation) {
        if(!annotation.getType().equals("potential restriction site")) {
            throw new IllegalArgumentException("Wrong annotation type: " + annotation.getType());
        }
        this.annotation = annotation.getSequenceAnnotation();
        this.sequenceIndex = annotation.getSequenceIndex();
        description = "ApplyPotentialRestrictionSite:"+annotation.getLabel() + " " + (annotation.getNumberOfIntervals() == 1 ? annotation.getInterval(0) : "(wrong number of intervals: " + annotation.getNumberOfIntervals()+")");
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public EditOperation apply(SequenceViewerManager m, boolean updateTracks, boolean updateCaret) {
        // Exactly one interval is required, because the offset below is measured from that
        // interval's start.
        if(annotation.getNumberOfIntervals() != 1) {
            throw new IllegalStateException("Potential restriction sites should have only one interval");
        }
        SequenceAnnotationInterval interval = annotation.getInterval();
        String modified = annotation.getQualifierValue("Modified");
        String original = annotation.getQualifierValue("Original");
        String offsetString = annotation.getQualifierValue(".hidden_Offset");
        // An empty qualifier fails the assertion when assertions are on. Otherwise it is logged,
        // and nothing is edited.
        if(modified.isEmpty() || original.isEmpty() || offsetString.isEmpty()) {
            assert false : "Modified, Original, and Offset qualifiers not all found, possibly an invalid potential substitution annotation?";
            Logs.info("No substitution qualifier found.");
            return null;
        }

        // HTML markup is stripped and the text upper-cased, and the existing residue is
        // upper-cased too, so the comparisons ignore case.
        modified = HtmlTextExtractor.toPlainText(modified).toUpperCase();
        original = HtmlTextExtractor.toPlainText(original).toUpperCase();
        // Original and Modified are compared position by position, so they must be the same
        // length.
        if(original.length() != modified.length()) {
            throw new IllegalStateException(String.format(
                    "Invalid qualifiers on potential substitution annotation, Modified and Original sequences differ in length. Modified: %s. Original: %s", modified, original)
            );
        }

        int offset = Integer.parseInt(offsetString);
        
        SequenceViewerSelectionState startingSelection = m.selection.getSelectionState();

        // long sequences are only checked for RNA around the site
        CharSequence sequence = m.residues.getLength(sequenceIndex) < 10000 ? m.residues.getResidues(sequenceIndex)
                : m.residues.getResidues(sequenceIndex).subSequence(Math.max(0, interval.getMinimumIndex()+offset-1-5000), Math.min(m.residues.getLength(sequenceIndex)-1, interval.getMinimumIndex()+offset-1+5000));

        // Converts to a 0-based start. For example, a minimum index of 100 with offset 3 gives
        // start 102.
        int start = interval.getMinimumIndex() + offset - 1;
        // T and U are swapped in both strings so they match the RNA or DNA alphabet of the checked
        // sequence.
        if(SequenceUtilities.isRna(sequence)) {
            modified = modified.indexOf('T') == -1 ? modified : modified.replace('T','U');
            original = original.indexOf('T') == -1 ? original : original.replace('T','U');
        }
        else {
            modified = modified.indexOf('U') == -1 ? modified : modified.replace('U','T');
            original = original.indexOf('U') == -1 ? original : original.replace('U','T');
        }

        // Only differing positions are edited. For example, original GAATTC and modified GAGTTC
        // edit only i=2, at start+2.
        for(int i=0;i<original.length();i++) {
            if(modified.charAt(i) == original.charAt(i)) {
                continue;
            }
            m.selection.setSelectedRegions(new SelectedRegion[] { new SelectedRegion(sequenceIndex, sequenceIndex+1, start+i, start+i+1)});

            // Reads the current residue only for the assertion, which accepts an exact match or a
            // U/T pair.
            char existingResidue = m.selection.getSelectedResidues(false, true).charAt(0);
            existingResidue = Character.toUpperCase(existingResidue);
            assert existingResidue == original.charAt(i) || isUracilThyminePair(existingResidue, original.charAt(i)) :
                    toString() + " original: "  + original + " modified: " + modified + " annotated sequence: " + m.residues.getResidues(sequenceIndex).subSequence(interval.getMinimumIndex()-1, interval.getMaximumIndex());
            
            m.editor.applyEdit(new ResidueEdit(modified.substring(i, i+1)), false, true, updateCaret);
        }

        // The new annotation is a copy, so the stored potential-site annotation object itself is
        // not changed.
        SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
        newAnnotation.setType("restriction site");
        newAnnotation.removeQualifier("Genetic code");
        newAnnotation.removeQualifier("Original");
        newAnnotation.removeQualifier("Modified");
        newAnnotation.removeQualifier(".hidden_Offset");
        m.editor.applyEdit(new AnnotationAddEdit(newAnnotation, Collections.singletonList(new Interval(sequenceIndex, sequenceIndex+1)), false, false, null), false, true, updateCaret);
        // Selected annotations are cleared before the starting selection is restored.
        startingSelection.setSelectedAnnotations(Collections.emptyList());
        m.selection.setSelectionState(startingSelection);

        return null;
    }

    /**
     * True only for U with T, in either order.
     */
    private boolean isUracilThyminePair(char a, char b) {
        if((a=='U' && b=='T') || (a=='T' && b=='U')) {
            return true;
        }
        return false;
    }

}
