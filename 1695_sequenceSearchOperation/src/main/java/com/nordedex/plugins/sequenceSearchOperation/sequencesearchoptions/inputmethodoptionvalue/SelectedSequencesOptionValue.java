/*
 * Presents the user's selected documents as the input for a sequence search. The query type is
 * taken from the first selected document and handed to the InputMethodOptionValue constructor. The
 * documents are then returned as the queries, along with a display name for the search.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchUtilities;

import java.util.List;

public class SelectedSequencesOptionValue extends InputMethodOptionValue {

    private final List<AnnotatedPluginDocument> selectedDocuments;

    public SelectedSequencesOptionValue(String name, List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        // The query type is computed by a static call because super must run before the field is
        // set; an empty list makes get(0) throw here.
        super("useSelectedDocuments", name, "", true, getQueryType(selectedDocuments));
        this.selectedDocuments = selectedDocuments;
    }

    public List<AnnotatedPluginDocument> getQueries() {
        return selectedDocuments;
    }

    public boolean allowsSubsequence() {
        return true;
    }

    @Override
    public String getQueryName() {
        // One document gives its own name, while three give "Batch search of 3 sequences".
        if (selectedDocuments.size() == 1) {
            return selectedDocuments.get(0).getName();
        }
        return "Batch search of " + selectedDocuments.size() + " sequences";
    }

    /**
     * Only the first document decides the type for the whole batch, and the cast assumes it holds
     * a SequenceDocument.
     */
    public static DatabaseService.SequenceSearchQueryType getQueryType(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        SequenceDocument sequence = (SequenceDocument)selectedDocuments.get(0).getDocument();
        return SequenceSearchUtilities.getQueryTypeForDocument(sequence, false);
    }
}
