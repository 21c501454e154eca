/*
 * Writes the codon stored on an "Optimized Codon" annotation into its sequence, using either the
 * optimized or the original codon qualifier. Each residue is changed by selecting it and applying
 * a ResidueEdit, and the prior selection is restored afterwards. The constructor keeps the
 * annotation and its sequence index from the wrapper, and it rejects any other annotation type.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

public class ApplyOptimizedCodon extends EditOperation {

    private final SequenceAnnotation annotation;
    private final int sequenceIndex;
    private final String description;
    /**
     * When true, the "Original Codon" qualifier is written back instead of the optimized one.
     */
    private final boolean useOriginalCodon;

    public ApplyOptimizedCodon(SequenceAnnotationWrapper annotation, boolean useOriginalCodon) {
        assert annotation != null;
        if(!annotation.getType().equals("Optimized Codon")) {
            throw new IllegalArgumentException("Wrong annotation type, expected an optimized codon annotation but was: " + annotation.getType());
        }
        this.useOriginalCodon = useOriginalCodon;
        this.annotation = annotation.getSequenceAnnotation();
        this.sequenceIndex = annotation.getSequenceIndex();
        // Used only by toString. An annotation without exactly one interval is noted in the text
        // rather than rejected.
        description = "EditingActionApplyOptimizedCodon:"+annotation.getLabel() + " " + (annotation.getNumberOfIntervals() == 1 ? annotation.getInterval(0) : "(wrong number of intervals: " + annotation.getNumberOfIntervals()+")");
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public EditOperation apply(SequenceViewerManager m, boolean updateTracks, boolean updateCaret) {
        String codonOptimized = annotation.getQualifierValue(useOriginalCodon ? "Original Codon" : "Optimized Codon");
        CharSequence sequence = m.residues.getSequence(sequenceIndex);
        // The codon letters are converted to RNA or DNA to match the target sequence.
        CharSequence replacement = SequenceUtilities.isPredominantlyRna(sequence, 1000) ? SequenceUtilities.asRna(codonOptimized) : SequenceUtilities.asDna(codonOptimized);

        return applyCodonSubstitutions(m, updateTracks, updateCaret, replacement);
    }

    private EditOperation applyCodonSubstitutions(SequenceViewerManager m, boolean updateTracks, boolean updateCaret, CharSequence codonOptimized) {
        // Saved because every residue edit below works through the selection.
        SequenceViewerSelectionState selection = m.selection.getSelectionState();

        // Position in the codon string. It advances only on edited residues and carries across
        // intervals.
        int optimizedIndex = 0;
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            int increment = interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft ? -1 : 1;
            // Visits getFrom through getTo inclusive, stepping -1 on reverse intervals, so from 12
            // to 10 visits 12, 11, 10. i-1 turns the 1-based position into a 0-based one.
            for(int i = interval.getFrom(); i != interval.getTo()+increment; i+= increment) {
                int position = m.residues.toGappedIndex(sequenceIndex, i-1);
                // Gap positions are skipped without using up a codon letter.
                if(m.residues.isGap(sequenceIndex, position)) {
                    continue;
                }
                CharSequence replacement = String.valueOf(codonOptimized.charAt(optimizedIndex));
                if(interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                    // On reverse intervals the letter is reverse-complemented to match the forward
                    // strand.
                    replacement = SequenceUtilities.reverseComplement(replacement);
                }
                m.selection.setSelectedRegions(new SelectedRegion[] { new SelectedRegion(sequenceIndex, sequenceIndex+1, position, position + increment)});
                m.editor.applyEdit(new ResidueEdit(replacement.toString()), false, updateTracks, updateCaret);
                optimizedIndex++;
            }
        }

        // Restores the selection saved before the edits.
        m.selection.setSelectionState(selection);

        return null;
    }

}
