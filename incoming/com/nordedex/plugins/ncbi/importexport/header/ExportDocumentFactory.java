package com.nordedex.plugins.ncbi.importexport.header;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

/**
 * Makes the {@link ExportDocument} for a sequence to be written as a GenBank record.
 */
public final class ExportDocumentFactory {

    private ExportDocumentFactory() {
    }

    /**
     * @param container     the list or alignment the sequence is part of, or null
     * @param sequence      the sequence to write
     * @param document      the document holding the sequence, or null
     * @param documentIndex index of the sequence within container, or -1
     * @param fieldSource   document whose fields are used in place of the sequence's, or null
     */
    public static ExportDocument createExportDocument(PluginDocument container, SequenceDocument sequence, AnnotatedPluginDocument document,
                                                      int documentIndex, AnnotatedPluginDocument fieldSource) {
        return new ExportDocument(container, sequence, document, documentIndex, fieldSource);
    }
}
