/*
 * Search service that runs NCBI BLAST queries and can resume an earlier search by its report id. A
 * new search loads each query document, accepts only sequence documents, and hands them to the
 * inherited runSearch. A resume loads a saved BlastBatch, reloads its documents, and has the
 * inherited runner, cast to NcbiBlastRetriever, run the batch's jobs again through a
 * SequenceUpdatingCallback that wraps the caller's callback.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastRetriever;
import com.nordedex.plugins.ncbi.blast.BlastSearchOptions;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.SequenceUpdatingCallback;

import java.util.ArrayList;
import java.util.List;

class NcbiBlastSequenceSearchService extends BlastSequenceSearchService {
    public NcbiBlastSequenceSearchService(BlastDatabase database, List<BlastProgram> programs, BlastRetriever retriever) {
        super(database, programs, retriever);
        // resumeSearch casts the inherited runner to NcbiBlastRetriever. This assert checks the
        // retriever type only when assertions are enabled.
        assert retriever instanceof NcbiBlastRetriever;
    }

    @Override
    public String getUniqueID() {
        // Built from the shared static databaseName, so the id reflects whatever that field holds
        // at the time of the call.
        return "NCBI_" + BlastSearchOptions.databaseName;
    }

    @Override
    public void searchEachDocument(List<AnnotatedPluginDocument> annotatedDocument, String querySequenceID, Options queryOptions, RetrieveCallback rc) throws DatabaseServiceException {

        List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
        for(AnnotatedPluginDocument annotatedPluginDocument : annotatedDocument) {
            // A document that cannot be loaded aborts the whole search with a
            // DatabaseServiceException naming it. A loaded document of any other type raises
            // IllegalStateException.
            PluginDocument pluginDocument = annotatedPluginDocument.getDocumentOrNull();
            if(pluginDocument instanceof SequenceDocument) {
                documents.add((SequenceDocument)pluginDocument);
            } else if(pluginDocument == null) {
                throw new DatabaseServiceException("Could not perform BLAST search because " + com.nordedex.geneious.common.Program.name() + " could not load " + annotatedPluginDocument.getName(), false);
            } else {
                throw new IllegalStateException("Should only be doing BLAST searches with SequenceDocuments");
            }
        }

        runSearch(annotatedDocument, queryOptions, rc, querySequenceID, documents);
    }

    public void resumeSearch(String reportID, RetrieveCallback callback) throws DatabaseServiceException {

        // Gets null when no saved batch exists for this id, which leads to the exception at the
        // end.
        final BlastBatch previousSearch = BlastBatch.load(reportID);
        // Only a found batch is resumed; its reloaded sequences and the caller's callback go into
        // a SequenceUpdatingCallback, and runBlastJobs is passed true.
        if(previousSearch != null) {
            List<SequenceDocument> docs = new ArrayList<SequenceDocument>();
            for(AnnotatedPluginDocument doc : previousSearch.documents) {
                PluginDocument pluginDocument = doc.getDocumentOrNull();
                // Here an unloadable document and a loaded document of another type both give the
                // same DatabaseServiceException, unlike in a new search.
                if(pluginDocument instanceof SequenceDocument) {
                    docs.add((SequenceDocument)pluginDocument);
                } else {
                    throw new DatabaseServiceException("Could not resume search, because " + com.nordedex.geneious.common.Program.name() + " could not load " + doc.getName(), false);
                }
            }
            ((NcbiBlastRetriever) runner).runBlastJobs(previousSearch, new SequenceUpdatingCallback(callback, docs), true);
        } else {
            throw new DatabaseServiceException("Could not resume BLAST search for identifier " + reportID + "; this was because either preferences were not available or they did not contain saved information on this job.", false);
        }
    }

    private BlastSearchOptions blastHelper = new NcbiBlastSearchOptions();

}
