/*
 * Bridges retrieval results into a file import. Plain documents are wrapped as annotated
 * documents, each is tagged with the NCBI service matching the BLAST program as its source, and
 * then handed to the import callback; the search result properties are not used. Progress
 * fractions go straight to the import's progress listener.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;

import java.util.Map;

import jebl.util.ProgressListener;

class ImportingRetrieveCallback extends RetrieveCallback {
    private final DocumentFileImporter.ImportCallback callback;
    private final ProgressListener progressListener;
    private final BlastProgram program;

    ImportingRetrieveCallback(DocumentFileImporter.ImportCallback callback, ProgressListener progressListener, BlastProgram program) {
        this.callback = callback;
        this.progressListener = progressListener;
        this.program = program;
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        // Wrapping routes both overloads through one path, so source tagging happens in one place.
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        setSourceService(document);
        callback.addDocument(document);
    }

    protected void _setProgress(double fractionCompleted) {
        progressListener.setProgress(fractionCompleted);
    }

    private void setSourceService(AnnotatedPluginDocument document) {
        // The service is found by the id NCBI_ followed by the program's name, and it is looked up
        // again for each added document.
        DatabaseService sourceService = (DatabaseService)PluginUtilities.getGeneiousService("NCBI_" + program.programName);
        document.setSourceService(sourceService);
    }
}
