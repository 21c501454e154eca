package com.nordedex.geneious.privateApi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * A connection to a server that runs document operations as jobs: the job is submitted, its progress
 * followed, and its results imported into a local folder when it finishes.
 */
public abstract class GeneiousServerService extends GeneiousRemoteService {

    /**
     * @return every server service currently in the service tree
     */
    public static List<GeneiousServerService> getGeneiousServerServices() {
        List<GeneiousServerService> result = new ArrayList<GeneiousServerService>();
        for (GeneiousService service : PluginUtilities.getGeneiousServices()) {
            if (service instanceof GeneiousServerService) {
                result.add((GeneiousServerService) service);
            }
        }
        return result;
    }

    /**
     * Submits an operation to the server.
     *
     * @param operation the operation to run
     * @param options its options
     * @param documents the input documents, which must be in a database the server can read
     * @param sequenceSelection the selected part of the input, or null
     * @param progress reports the progress of submitting
     * @return the id of the server job, or null if the job could not be submitted
     */
    public abstract String runDocumentOperationRemotely(DocumentOperation operation, Options options, List<AnnotatedPluginDocument> documents, SequenceSelection sequenceSelection, ProgressListener progress) throws DocumentOperationException;

    /**
     * @param jobId a job id from {@link #runDocumentOperationRemotely}
     * @param listener receives the progress the server reports for the job, up to 1.0 when it finishes
     */
    public abstract void addProgressListener(String jobId, ProgressListener listener);

    /**
     * @param jobIds the ids of the jobs to cancel
     * @throws SomeJobsFailedException if some of the jobs could not be cancelled
     */
    public abstract void cancelJob(List<String> jobIds) throws SomeJobsFailedException;

    /**
     * @param destination the folder to import into
     * @param jobId the id of a finished job
     * @return the imported result documents
     */
    public abstract List<AnnotatedPluginDocument> importResults(WritableDatabaseService destination, String jobId) throws DocumentOperationException;
}
