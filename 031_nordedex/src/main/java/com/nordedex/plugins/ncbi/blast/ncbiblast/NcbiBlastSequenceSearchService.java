/*
 * Runs BLAST searches at NCBI against one database and can resume a saved job by name. Both paths
 * first turn annotated documents into loaded SequenceDocuments and fail with a
 * DatabaseServiceException when a document cannot be loaded. A new search then passes the
 * documents to the inherited a overload. resumeSearch instead wraps them with the callback and
 * hands them, with the saved job, to a_4 cast to e.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.a;
import com.nordedex.plugins.ncbi.blast.b;
import com.nordedex.plugins.ncbi.blast.d;

import java.util.ArrayList;
import java.util.List;

class NcbiBlastSequenceSearchService extends BlastSequenceSearchService {
    private a searchHelper = new k();

    public NcbiBlastSequenceSearchService(BlastDatabase database, List<BlastProgram> allowedPrograms, b programInterface) {
        super(database, allowedPrograms, programInterface);
        // This check runs only when the JVM has assertions enabled.
        assert programInterface instanceof e;
    }

    @Override
    public String getUniqueID() {
        return "NCBI_" + a.databaseName;
    }

    /**
     * Collects the sequence documents to search with and starts the BLAST search.
     */
    @Override

    public void a(List<AnnotatedPluginDocument> annotatedDocuments, String searchLabel, Options options, RetrieveCallback callback) throws DatabaseServiceException {
        List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            // Documents are loaded one at a time, and the first failure aborts the whole search,
            // so no search ever starts with a partial list.
            PluginDocument doc = annotatedDocument.getDocumentOrNull();

            if(doc instanceof SequenceDocument) {
                sequenceDocuments.add((SequenceDocument)doc);
            }
            else if (doc == null) {
                throw new DatabaseServiceException("Could not perform BLAST search because " + Program.name() + " could not load " + annotatedDocument.getName(), false);
            }
            else {
                // A loaded document of any other type is treated as a programming error rather
                // than as a user-facing service failure.
                throw new IllegalStateException("Should only be doing BLAST searches with SequenceDocuments");
            }
        }
        a(annotatedDocuments, options, callback, searchLabel, sequenceDocuments);
    }

    public void resumeSearch(String jobName, RetrieveCallback callback) throws DatabaseServiceException {
        // Null here means there is no saved record for jobName, which the message below blames on
        // missing preferences or missing job data.
        l ccb = l.a_6(jobName);
        if (ccb != null) {
            List<SequenceDocument> sdocs = new ArrayList<SequenceDocument>();
            for (AnnotatedPluginDocument _anndoc : ccb.a_3) {
                PluginDocument _doc = _anndoc.getDocumentOrNull();
                // A null document also fails this instanceof test, so unloadable documents and
                // non-sequence documents both end in the same exception.
                if (_doc instanceof SequenceDocument) {
                    sdocs.add((SequenceDocument) _doc);
                } else {
                    throw new DatabaseServiceException("Could not resume search, because " + Program.name() + " could not load " + _anndoc.getName(), false);
                }
            }

            // The cast to e throws ClassCastException if a_4 is not an e.
            d bsccb = new d(callback, sdocs);
            ((e) a_4).a(ccb, bsccb, true);
        } else {
            throw new DatabaseServiceException("Could not resume BLAST search for identifier " + jobName + "; this was because either preferences were not available or they did not contain saved information on this job.", false);
        }
    }

}
