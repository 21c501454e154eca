/*
 * Collects the documents produced by an annotation import into a SamReader and tracks which
 * requested names were imported. importDocument feeds each document into the collector and
 * recordDocument notes names. getMissingNames compares the recorded names against the requested
 * ones, and finish hands the collector to the callback.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class AnnotationNameImporter extends com.nordedex.fileimportexport.annotationimporter.AnnotationImporter {

    private final ImportJob.SequenceCallback callback;
    private SamReader documentCollector = new SamReader();
    private final Collection<String> names;

    AnnotationNameImporter(Collection<String> names, ImportJob.SequenceCallback callback) {
        this.callback = callback;
        this.names = names;
    }

    protected void importDocument(AnnotatedPluginDocument importedDocument,
                                  boolean partOfBatchOfThisType,
                                  boolean lastGroupProcessed
    ) throws DocumentImportException {
        // Collector failures are rethrown as import exceptions that keep the message and cause.
        try {
            documentCollector.addDocument(importedDocument);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
    private List<String> importedNames = new ArrayList<String>();

    public void recordDocument(String importedName, AnnotatedPluginDocument document)
            throws DocumentImportException {
        // The document's own name is recorded, not the importedName argument.
        importedNames.add(document.getName());
    }

    @Override
    public List<String> getMissingNames() {
        // Works on a copy so names stays untouched. removeAll drops every occurrence of each
        // imported name, and requested names that were never imported keep their order.
        List<String> missing = new ArrayList<String>(names);
        missing.removeAll(importedNames);
        return missing;
    }

    protected void finish() throws DocumentImportException, IOException {
        callback.accept(documentCollector, false);
    }
}
