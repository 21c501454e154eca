/*
 * Supplies a general nucleotide or protein query option that holds no documents or selection: it
 * only passes a name, label and query type to InputMethodOptionValue and reports itself as not
 * document-based.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchUtilities;

public class SelectedDocumentsOptionValue extends InputMethodOptionValue{
    public static SelectedDocumentsOptionValue create(boolean useAminoAcidQuery) {
        return new SelectedDocumentsOptionValue(useAminoAcidQuery);
    }

    private SelectedDocumentsOptionValue(boolean useAminoAcidQuery) {
        // true gives the name "use protein" and the label "Protein Query"; false gives "use
        // nucleotide" and "Nucleotide Query".
        super("use " + (useAminoAcidQuery ? "protein" : "nucleotide") , useAminoAcidQuery ? "Protein Query" : "Nucleotide Query", "", true, getQueryType(useAminoAcidQuery));
    }

    
    @Override
    public SequenceSelectionWithDocuments extractSelection(SequenceSelectionWithDocuments.ExtractionStrategy extractionStrategy) throws DocumentOperationException {
        // Holds no selection to extract, so every call throws an unchecked IllegalStateException.
        throw new IllegalStateException("This shouldn't be called on general options");
    }

    @Override
    public boolean isDocumentBased() {
        return false;
    }

    private static DatabaseService.SequenceSearchQueryType getQueryType(boolean isAminoAcid) {
        return SequenceSearchUtilities.queryTypeFor(isAminoAcid, false);
    }
}
