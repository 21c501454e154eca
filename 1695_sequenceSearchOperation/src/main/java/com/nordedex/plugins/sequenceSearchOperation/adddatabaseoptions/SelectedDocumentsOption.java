/*
 * Works out which database type the selected documents imply and builds the selected-documents
 * radio choice that goes with it. create asks SequenceSearchUtilities for the query type of the
 * whole selection and the registry for a matching entry. When none matches, the choice is
 * disabled, labelled with the reason, and the type falls back to the registry default.
 */
package com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchUtilities;

import java.util.Arrays;
import java.util.List;

class SelectedDocumentsOption {
    /**
     * The type value implied by the selection, or the registry default when the selection is
     * unusable.
     */
    final Options.OptionValue value;
    final Options.OptionValue selectedDocumentsValue;

    SelectedDocumentsOption(Options.OptionValue value, String optionLabel, boolean enabled) {
        this.value = value;
        selectedDocumentsValue = new Options.OptionValue("useSelectedDocuments", optionLabel, "Create a database from the sequences selected in " + Geneious.getName(), enabled);
    }

    static SelectedDocumentsOption create(DatabaseTypeRegistry typeRegistry, AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        DatabaseService.SequenceSearchQueryType queryType = SequenceSearchUtilities.queryTypeForDocuments(Arrays.asList(documents));
        // The count is computed even when the type is null; in that case selectionFor returns null
        // and the count is unused.
        SelectedDocumentsOption selectedDocumentsOption = typeRegistry.selectionFor(queryType, countSequences(documents));
        if(selectedDocumentsOption == null) {
            String errorMessage = describeSelectionError(Arrays.asList(documents));
            selectedDocumentsOption = new SelectedDocumentsOption(typeRegistry.getDefaultValue(), errorMessage, false);
        }
        return selectedDocumentsOption;
    }

    /**
     * Each sequence counts as one, and each sequence list adds its nucleotide and protein counts,
     * treating a missing count as zero. For example, two sequences plus a list of 10 nucleotide
     * sequences give 12. Any alignment makes the result simply the number of documents.
     */
    private static int countSequences(AnnotatedPluginDocument[] selectedDocuments) throws DocumentOperationException {
        int count = 0;
        for (AnnotatedPluginDocument document : selectedDocuments) {
            if (com.nordedex.geneious.publicapi.plugin.DocumentType.isSequence(document)) {
                count++;
            }else if (DocumentType.isAlignment(document))  {
                return selectedDocuments.length;
            } else if (DocumentType.isSequenceList(document)) {
                Object nucCountObj = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                Object aAcountObj = document.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                count += nucCountObj == null ? 0 : (Integer) nucCountObj;
                count += aAcountObj == null ? 0 : (Integer) aAcountObj;
            }
        }
        return count;
    }

    private static String describeSelectionError(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        // An empty selection is reported first, then an all-contig selection, and anything else
        // gets the generic mixed-type message.
        if(selectedDocuments.size() == 0) {
            return "Select documents to create a database from them";
        }else if(SequenceSearchUtilities.allContigs(selectedDocuments)) {
            return "Cannot create a database from contig documents";
        }
        return  "Selected documents are of mixed type or not of a type databases can be built from";
    }
}
