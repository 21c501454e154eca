/*
 * Adapts the importer's callback to the retrieval callback the loader writes to. Each added
 * document reaches the import callback as an annotated document whose source service is set from
 * the BLAST program. Progress goes to the given listener.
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

class ImportCallbackAdaptor extends RetrieveCallback{
    private final DocumentFileImporter.ImportCallback callback;
    private final ProgressListener progressListener;
    private final BlastProgram blastProgram;

    ImportCallbackAdaptor(DocumentFileImporter.ImportCallback callback, ProgressListener progressListener, BlastProgram blastProgram) {
        this.callback = callback;
        this.progressListener = progressListener;
        this.blastProgram = blastProgram;
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> properties) {
        // Plain documents are wrapped first and routed through the annotated overload, so both
        // paths set the source the same way; the properties map is not passed on.
        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
        _add(annotatedDocument, properties);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
        addSource(document);
        callback.addDocument(document);
    }

    @Override
    protected void _setProgress(double proportionComplete) {
        progressListener.setProgress(proportionComplete);
    }

    private void addSource(AnnotatedPluginDocument document) {
        // Looks up the service registered under the prefix plus the program's name; the cast
        // assumes the returned service is a database service.
        DatabaseService source = (DatabaseService) PluginUtilities.getGeneiousService("NCBI_"+blastProgram.programName);
        document.setSourceService(source);
    }
}
