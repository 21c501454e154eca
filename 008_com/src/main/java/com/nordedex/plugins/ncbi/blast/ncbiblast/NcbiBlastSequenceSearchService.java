/*
 * Runs NCBI BLAST searches against one database and can resume a saved batch job. To resume, it
 * looks up the batch by identifier, loads each stored query document, and passes the batch plus a
 * BlastCallback wrapping those sequences to the NCBI implementation. Its ID and extended options
 * come from NCBI-specific values.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.plugins.ncbi.blast.BlastCallback;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastImplementation;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;

import java.util.ArrayList;
import java.util.List;

class NcbiBlastSequenceSearchService extends BlastSequenceSearchService {
    public NcbiBlastSequenceSearchService(BlastDatabase database, List<BlastProgram> programs, BlastImplementation implementation) {
        super(database, programs, implementation);
        // The cast in resumeSearch relies on this type, but the assertion only checks it when
        // assertions are enabled.
        assert implementation instanceof NcbiBlastImplementation;
    }


    @Override
    public String getUniqueID() {
        // The ID is built from the database name, so a database named "nr" gives "NCBI_nr".
        return "NCBI_" + database.databaseName;
    }

    public void resumeSearch(final String identifier, final RetrieveCallback callback) throws DatabaseServiceException {
        NcbiBlastBatch blastBatch = NcbiBlastBatch.forIdentifier(identifier);
        // A null batch means no saved job could be found for this identifier, so nothing is run.
        if (blastBatch == null) {
            throw new DatabaseServiceException(
                    "Could not resume BLAST search for identifier " + identifier +
                            "; this was because either preferences were not available or they did not contain saved " +
                            "information on this job.",
                    false);
        } else {
            // Only sequence documents are collected, and they stay in the batch's query order for
            // the callback.
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            for(AnnotatedPluginDocument query : blastBatch.querySequences) {
                PluginDocument doc = query.getDocumentOrNull();

                if(DocumentType.isSequence(doc)) {
                    sequences.add((SequenceDocument) doc);
                }
                else {
                    // Any query that fails the sequence check stops the whole resume, so the batch
                    // never runs with only some of its queries.
                    throw new DatabaseServiceException("Could not resume search, because " + Program.name() + " could not load " + query.getName(), false);
                }
            }

            ((NcbiBlastImplementation)implementation).runBlastBatch(blastBatch, new BlastCallback(callback, sequences), true);
        }
    }

    /**
     * One manager is created per service, and every call to getExtendedOptionsManager returns that
     * same instance.
     */
    private BlastExtendedOptionsManager extendedOptionsManager = new NcbiBlastExtendedOptionsManager();
    @Override
    protected BlastExtendedOptionsManager getExtendedOptionsManager() {
        return extendedOptionsManager;
    }
}
