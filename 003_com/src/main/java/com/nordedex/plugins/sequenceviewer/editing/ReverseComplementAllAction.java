package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * ReverseComplementAllAction is the action of reverse complementing one or more
 * sequences from first to last for each sequence in the view.
 *
 */
public class ReverseComplementAllAction extends EditingAction {

    private final boolean selectedOnly;

    @Override
    public String toString() {
        return "ReverseComplementAll";
    }

    /**
     * Create an instance which will reverse complement sequences.
     * @param selectedOnly true if only the documents which are currently selected
     *        are complemented, or false if all are reverse complemented.
     */
    public ReverseComplementAllAction(boolean selectedOnly) {
        this.selectedOnly = selectedOnly;
    }

    /**
     * Execute the action. Apply the reverse complement to each sequence
     * (or each selected sequence) in the view.
     *
     * @param scrollToAfterExecution see EditingAction.execute()
     * @return null.
     */
    @Override
    public EditingAction execute(SequenceViewer2 view, boolean scrollToAfterExecution) {
        // beginEdit runs before any row is replaced.
        view.sequenceCache.beginEdit();
        for (int i = 0; i < view.getSequenceCount(); i++) {
            // When selectedOnly is true, unselected rows are skipped.
            if (selectedOnly && !view.historyManager.isRowSelected(i)) {
                continue;
            }
            SequenceDocument document = view.getSequenceDocument(i);
            // A null document returns at once. Rows already processed keep their changes, and
            // markAllChanged and onDocumentsChanged are not called.
            if (document == null)
                return null;
            SequenceDocument reverseComplement = SequenceExtractionUtilities.reverseComplement(document);
            view.sequenceCache.setSequence(i, reverseComplement.getCharSequence());
            // The row's annotations are cleared and replaced by those of the reverse complement.
            view.annotationEditor.clearAnnotations(i);
            for (SequenceAnnotation p : reverseComplement.getSequenceAnnotations())
                view.annotationEditor.addAnnotation(i, p, false);

            // Graph data is replaced only when the result is a NucleotideGraphSequenceDocument.
            if (reverseComplement instanceof NucleotideGraphSequenceDocument) {
                view.graphs.setGraphSequence(i, (NucleotideGraphSequenceDocument) reverseComplement);
            }

            // The sequence is marked modified only outside alignments. Annotations are always
            // marked.
            if(!view.isAlignment()) {
                view.editHistory.markModified(i);
            }
            view.editHistory.markAnnotationsModified(i);
            view.nameSource.updateName(i);
        }
        view.editHistory.markAllChanged();
        view.onDocumentsChanged();
        view.annotationEditor.hasPendingChanges();
        return null;
    }

}
