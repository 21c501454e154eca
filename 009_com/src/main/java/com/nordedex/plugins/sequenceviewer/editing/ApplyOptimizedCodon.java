/*
 * Writes the codon text stored on an optimized-codon annotation into the residues that annotation
 * covers, one character per visible residue. The "Optimized Codon" or "Original Codon" qualifier
 * is chosen by a flag. The constructor rejects other annotation types and captures the annotation,
 * its sequence index and a description. execute converts the codon text to the target's RNA or DNA
 * alphabet. applyCodons then walks each interval in its direction, selecting one residue at a
 * time, applying a PasteAnnotationsEdit and finally restoring the earlier selection. It returns
 * null, so the operation can't be undone.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.List;

/**
 * Applies the optimized (or original) codon of `annotation` to the residues it covers
 */
public class ApplyOptimizedCodon extends EditOperation {
    private final SequenceAnnotation annotation;
    private final int sequenceIndex;
    private final String description;
    private final boolean useOriginalCodon;

    public ApplyOptimizedCodon(SequenceAnnotationWrapper annotation, boolean useOriginalCodon) {
        // The assertion only runs when assertions are enabled. The type check below rejects any
        // other annotation type with IllegalArgumentException.
        assert annotation != null;
        if (!annotation.getType().equals("Optimized Codon")) {
            throw new IllegalArgumentException("Wrong annotation type, expected an optimized codon annotation but " +
                    "was: " + annotation.getType());
        }
        this.useOriginalCodon = useOriginalCodon;
        this.annotation = annotation.getSequenceAnnotation();
        this.sequenceIndex = annotation.getSequenceIndex();

        // Only the description depends on the interval count; applyCodons still walks every
        // interval.
        if(annotation.getNumberOfIntervals() == 1) {
            description = "EditingActionApplyOptimizedCodon:"  + annotation.getName() + " " + annotation.getInterval(0);
        } else {
            description = "EditingActionApplyOptimizedCodon:"  + annotation.getName() + " (wrong number of intervals: " + annotation.getNumberOfIntervals() + ")";
        }
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public EditOperation execute(SequenceViewerManager manager, boolean writeDiagnostics, boolean wasManuallyApplied) {
        String codonQualifier = useOriginalCodon ? "Original Codon" : "Optimized Codon";
        String codons = annotation.getQualifierValue(codonQualifier);

        CharSequence sequence = manager.residues.getResidues(sequenceIndex);

        boolean rna = SequenceUtilities.isPredominantlyRna(sequence, 1000);
        // Codon text is converted to RNA or DNA to match the target sequence, so T/U letters agree
        // with the residues they replace.
        codons = rna ? SequenceUtilities.asRna(codons) : SequenceUtilities.asDna(codons);

        return applyCodons(manager, writeDiagnostics, wasManuallyApplied, codons);
    }

    private EditOperation applyCodons(SequenceViewerManager manager, boolean writeDiagnostics, boolean wasManuallyApplied, CharSequence codons) {
        // Each pasted residue resets the selection, so a copy is taken here to be restored at the
        // end.
        SequenceViewerSelectionState selectionBeforeEdit = manager.selectionManager.copySelectionState();

        // Shared across all intervals and advanced only for visible residues. The codon string is
        // therefore consumed in order over the visible residues of every interval.
        int codonsIndex = 0;

        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // Example: a rightToLeft interval with from 12 and to 10 visits 12, 11, 10 and stops
            // when i reaches 9.
            boolean isReversed = interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            int step = isReversed ? -1 : 1;
            int from = interval.getFrom();
            int to = interval.getTo();

            for(int i = from; i != to+step; i += step) {
                // i is 1-based, so it is converted to 0-based before being mapped to the edited
                // index.
                int index = manager.residues.toEditedIndex(sequenceIndex, i-1);
                if(!manager.residues.isHidden(sequenceIndex, index)) {
                    CharSequence codon = String.valueOf(codons.charAt(codonsIndex));
                    if(isReversed) {
                        // Reverse-strand intervals store codons for the other strand, so each
                        // character is complemented before pasting.
                        codon = SequenceUtilities.reverseComplement(codon);
                    }
                    // Selects just this residue in this sequence, so the paste applies there.
                    manager.selectionManager.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(sequenceIndex, sequenceIndex + 1, index, index + step)});

                    manager.editing.applyEdit(new PasteAnnotationsEdit(codon.toString()), false, writeDiagnostics, wasManuallyApplied);

                    codonsIndex++;
                }
            }
        }

        manager.selectionManager.restoreSelectionState(selectionBeforeEdit);

        return null;  // cannot undo
    }
}
