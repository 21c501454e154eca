/*
 * Reverse-complements every sequence in the viewer, or only the selected ones. Immutable sequences
 * reverse themselves; other sequences are rebuilt as documents, so their annotations and any graph
 * metadata follow. Afterwards residues are marked changed and annotations refreshed, and in
 * alignment mode the contig ordering is rebuilt.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class ReverseComplementAllEdit extends EditingAction {
    @Override
    public String toString() {
        return "ReverseComplementAll";
    }

    public ReverseComplementAllEdit(boolean selectionOnly) {
        this.selectionOnly = selectionOnly;
    }

    private final boolean selectionOnly;

    @Override
    public EditingAction apply(final SequenceViewerManager model, boolean print, boolean alwaysApply) {
        model.sequenceStore.beginUpdate();
        for (int i = 0; i < model.getSequenceCount(); i++) {
            if (!selectionOnly || model.selectionModel.isSequenceSelected(i)) {
                Object sequence = model.getSequence(i);
                // A null sequence returns at once, leaving later sequences untouched and skipping
                // the closing refresh steps.
                if(sequence == null) {
                    return null;
                }
                if(sequence instanceof ImmutableSequence) {
                    sequence = ((ImmutableSequence)sequence).reverseComplement();
                    model.sequenceStore.replaceSequence(i, (ImmutableSequence)sequence);
                }
                else {
                    // The document path replaces the characters, swaps in the reversed
                    // annotations, and copies graph metadata when the result has it.
                    SequenceDocument seq = SequenceExtractionUtilities.reverseComplement((SequenceDocument) sequence);
                    model.sequenceStore.replaceSequence(i, seq.getCharSequence());
                    model.annotationManager.clearAnnotations(i);
                    model.annotationManager.setAnnotations(i, seq.getSequenceAnnotations(), false);
                    if (seq instanceof NucleotideGraphSequenceDocument) {
                        model.sequenceMetadata.setMetadata(i, (NucleotideGraphSequenceDocument)seq);
                    }
                }
                // Residues count as edited only outside alignment mode; gaps are marked edited in
                // both cases.
                if (!model.isAlignmentMode()) {
                    model.editingModel.markResidueEdited(i);
                }

                model.editingModel.markGapEdited(i);
                // Names are refreshed only for sequences that went through the document path.
                if(!(sequence instanceof ImmutableSequence)) {
                    model.sequenceNames.refreshName(i);
                }
                if (model.isAlignment()) {
                    // A nonzero expected mate distance changes sign, so 300 becomes -300; a
                    // distance of 0 is left as it is.
                    int mateDistance = model.pairedReads.getMateExpectedDistance(i);
                    if (mateDistance != 0) {
                        model.pairedReads = model.pairedReads.setMates(i, model.pairedReads.getMateIndex(i), -mateDistance);
                    }
                }
            }
        }
        model.editingModel.markResiduesChanged();
        model.markChanged();
        model.annotationManager.refreshAll();

        if (model.isAlignmentMode()) {
            model.initContigOrdering();
        }
        return null;
    }
}
