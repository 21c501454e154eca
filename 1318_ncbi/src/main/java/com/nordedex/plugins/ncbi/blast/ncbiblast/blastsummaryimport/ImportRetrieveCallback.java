/*
 * Passes each document coming back from a retrieval on to an import callback, after linking it to
 * the NCBI database service that matches the blast program, and forwards progress fractions
 * unchanged to a progress listener. Plain documents are first wrapped as annotated documents, so
 * both add paths end in the same service lookup and hand-off. The service is looked up again for
 * every document. A document only reaches the import callback once a service has been found and
 * attached.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.common.privateapi.BlastDialogPreferences;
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

/**
 * Callback that
 * Adds documents as they come in, attached to the NCBI service
 * Reports progress
 */
class ImportRetrieveCallback extends RetrieveCallback {
    /**
     * Destination for every document, which it receives only after its source service has been
     * set.
     */
    private final DocumentFileImporter.ImportCallback importCallback;
    private final ProgressListener progressListener;
    private final BlastProgram program;

    /**
     * All three values are required; program is dereferenced for its programName on every document
     * added.
     */
    ImportRetrieveCallback(DocumentFileImporter.ImportCallback importCallback, ProgressListener progressListener,
                           BlastProgram program) {
        this.importCallback = importCallback;
        this.progressListener = progressListener;
        this.program = program;
    }

    /**
     * Wraps the raw document and reuses the annotated path; the search result properties are
     * passed along but not used there.
     */
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
    }

    /**
     * The service is attached before the hand-off, so if the lookup throws, the document is never
     * added to the import.
     */
    protected void _add(final AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        attachSourceService(document);
        importCallback.addDocument(document);
    }


    @Override
    protected void _setProgress(double fractionComplete) {
        progressListener.setProgress(fractionComplete);
    }

    /**
     * Builds the service id from a fixed "NCBI_" prefix plus the program's programName; a
     * programName of blastn, for example, would look up "NCBI_blastn".
     */
    private void attachSourceService(AnnotatedPluginDocument document) {
        final DatabaseService service = (DatabaseService) PluginUtilities.getGeneiousService("NCBI_" + program.programName);
        // A missing service is reported as a user-facing operation failure during shutdown.
        // Otherwise an IllegalStateException names the program and lists every registered
        // service's unique ID.
        if (service == null) {
            if(BlastDialogPreferences.isShuttingDown()) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException("Geneious is shutting down. Importing cannot continue as" +
                        " the NCBI service has become unavailable."));
            }
            throw new IllegalStateException("Can't find service for blast program: " + program.programName + ", " +
                    "available services: " + Lists.transform(PluginUtilities.getGeneiousServices(), new Function<GeneiousService, Object>() {

                         @Override
                         public Object apply(GeneiousService o) {
                             return getServiceId(o);
                         }

                         private String getServiceId(GeneiousService service) {
                             return service.getUniqueID();
                         }
                     }
            )
            );
        }
        document.setSourceService(service);
    }
}
