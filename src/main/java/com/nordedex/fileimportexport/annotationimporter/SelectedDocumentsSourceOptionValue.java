/*
 * Supplies missing sequences from the documents currently selected in the document table. Whether
 * the option is available depends on the selection captured when the option is built.
 * importSequences reads the selection again and passes every selected document to a context
 * callback created with its first flag set to true.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

class SelectedDocumentsSourceOptionValue extends SourceOptionValue {

    /**
     * Captured once at construction and used only by isAvailable.
     */
    private final List<AnnotatedPluginDocument> selectedDocuments = DocumentUtilities.getSelectedDocuments();

    SelectedDocumentsSourceOptionValue() {
        super("SELECTED_DOCUMENTS", "Use the selected documents", "Use the sequences currently selected in the document table");
    }

    @Override
    boolean isAvailable() {
        return isSequenceSelection(selectedDocuments);
    }

    @Override
    String importSequences(ImportContext importContext, ProgressListener monitor) throws DocumentImportException, IOException {
        List<AnnotatedPluginDocument> selectedDocuments = DocumentUtilities.getSelectedDocuments();
        // The second flag is true only when the selection holds exactly one sequence in total,
        // counting the members of each sequence list; one list holding one nucleotide sequence
        // counts as 1.
        DocumentFileImporter.ImportCallback callback = importContext.createImportCallback(true, countSequences(selectedDocuments) == 1);
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            callback.addDocument(selectedDocument);
        }
        return "selected documents";
    }

    private static int countSequences(List<AnnotatedPluginDocument> selectedDocuments) {
        int count = 0;
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            if(DocumentType.isSequence(selectedDocument)) {
                count++;
            } else if(DocumentType.isSequenceList(selectedDocument)) {
                // Sequence lists contribute the nucleotide and protein counts stored in their
                // fields, and documents of any other type add nothing; both field values are
                // unboxed, so each must be present on every list.
                count += (Integer)selectedDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT)
                        + (Integer)selectedDocument.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
            }
        }
        return count;
    }
}
