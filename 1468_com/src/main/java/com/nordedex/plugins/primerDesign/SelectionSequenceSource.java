/*
 * Adapts one sequence, picked by index from a selection that carries its documents, to the
 * DesignSource interface. The constructor looks up and type-checks that sequence once. A selection
 * whose documents have changed since it was made is reported as a DocumentOperationException
 * asking for a rerun. Sequence accessors then use the stored document, while getAnnotatedDocument
 * asks the selection for the containing document on each call.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

public class SelectionSequenceSource implements DesignSource {
    private final NucleotideSequenceDocument sequenceDocument;
    private final SequenceSelectionWithDocuments selection;
    /**
     * Position of this sequence in selection.getSequences(), also used to find its containing
     * document.
     */
    private final int index;

    public SelectionSequenceSource(SequenceSelectionWithDocuments selection, int index) throws DocumentOperationException {
        this.selection = selection;
        this.index = index;
        try {
            SequenceDocument doc = selection.getSequences().get(index);
            if(!(doc instanceof NucleotideSequenceDocument)) {
                // Rejects protein and other non-nucleotide sequences so the field below can hold
                // only a nucleotide document.
                throw new DocumentOperationException("This is not a nucleotide sequence document.");
            }
            this.sequenceDocument = (NucleotideSequenceDocument) doc;
        } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
            throw new DocumentOperationException("Another operation has modified this document more recently. Please rerun this operation.", e);
        }
    }

    @Override
    public AnnotatedPluginDocument getAnnotatedDocument() {
        // Not cached: the containing document is looked up from the selection each time, using the
        // same index.
        return selection.getContainingDocument(index);
    }

    @Override
    public String getSequenceString() {
        return sequenceDocument.getSequenceString();
    }

    @Override
    public int getSequenceLength() {
        return sequenceDocument.getSequenceLength();
    }

    @Override
    public CharSequence getCharSequence() {
        return sequenceDocument.getCharSequence();
    }

    @Override
    public String getName() {
        return sequenceDocument.getName();
    }

    @Override
    public List<SequenceAnnotation> getAnnotations() {
        // Returns a fresh list, so callers can change it without affecting the document's
        // annotations.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument)) {
            annotations.add(annotation);
        }
        return annotations;
    }

    @Override
    public NucleotideSequenceDocument getNucleotideDocument() {
        return sequenceDocument;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectionSequenceSource that = (SelectionSequenceSource) o;

        // Equality depends on the selection and index only; the resolved sequence document is not
        // compared.
        if (selection != null ? !selection.equals(that.selection) : that.selection != null) return false;
        if (index != that.index) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the selection's parts instead of calling selection.hashCode. The index
        // contributes only index % 23, so indices 2 and 25 add the same amount, 2.
        int result = selection.getSequenceSelection().hashCode() * 11003;
        result += 563 * selection.getDocuments().hashCode();
        result += (index % 23);
        return result;
    }
}
