/*
 * Supplies a SAM-safe name for a single sequence document and keeps the document for callers that
 * need it.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

public class DocumentNameProvider extends SafeNameProvider {
    private final SequenceDocument document;

    public DocumentNameProvider(SequenceDocument document) {
        this.document = document;
    }

    @Override
    protected String getSourceName() {
        return document.getName();
    }

    SequenceDocument getDocument() {
        return document;
    }
}
