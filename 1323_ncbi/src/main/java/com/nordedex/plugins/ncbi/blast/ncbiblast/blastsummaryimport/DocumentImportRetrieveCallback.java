/*
 * Adapts the retrieve-callback interface to a file import. Each document it receives is wrapped as
 * an AnnotatedPluginDocument if needed, tagged with the NCBI service for the detected BLAST
 * program, and passed to the importer's callback. Progress goes to the import's progress listener.
 * When that service is not registered, the import stops with an exception whose type depends on
 * whether the application is shutting down.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Map;

import jebl.util.ProgressListener;

class DocumentImportRetrieveCallback extends RetrieveCallback {
    private final DocumentFileImporter.ImportCallback importCallback;
    private final ProgressListener progressListener;
    private final BlastProgram blastProgram;

    DocumentImportRetrieveCallback(DocumentFileImporter.ImportCallback callback, ProgressListener progressListener, BlastProgram blastProgram) {
        this.importCallback = callback;
        this.progressListener = progressListener;
        this.blastProgram = blastProgram;
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> properties) {
        // Plain documents are wrapped and sent through the annotated overload, so both paths
        // attach the source service in the same way.
        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
        _add(annotatedDocument, properties);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
        // The service is attached before the document reaches the import callback, so the imported
        // document already carries it.
        attachSourceService(document);
        importCallback.addDocument(document);
    }

    @Override
    protected void _setProgress(double v) {
        progressListener.setProgress(v);
    }

    private void attachSourceService(AnnotatedPluginDocument document) {
        // The service ID is "NCBI_" plus the program name; a programName of blastn would give
        // "NCBI_blastn".
        String serviceId = "NCBI_" + blastProgram.programName;
        GeneiousService service = PluginUtilities.getGeneiousService(serviceId);
        if(service == null) {
            // During shutdown the lookup can fail, so a runtime-wrapped DocumentOperationException
            // with a message for the user is thrown instead of the state error below.
            if(ISeekMain.isShuttingDown()) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException("Geneious is shutting down. Importing cannot continue as the NCBI service has become unavailable.")); 
            }
            // Maps each registered service to its unique ID so the error message lists every ID
            // that was available.
            Function<GeneiousService, String> describeService = new Function<GeneiousService, String>() {
                @Override
                public String apply(GeneiousService input) {
                    return input.getUniqueID();
                }
            };
            throw new IllegalStateException("Can't find service for blast program: " + blastProgram.programName
                    + ", available services: " + Lists.transform(PluginUtilities.getGeneiousServices(), describeService));
        }
        // The cast expects the found service to be a DatabaseService; any other service type
        // causes a ClassCastException.
        document.setSourceService((DatabaseService)service);
    }
}
