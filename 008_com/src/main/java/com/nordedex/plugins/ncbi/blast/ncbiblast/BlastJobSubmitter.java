/*
 * Submits each job of an NcbiBlastBatch to the NCBI BLAST server on a background thread and tracks
 * queries that are too long to send. batch.jobs and batch.querySequences are read by the same
 * index. The constructor marks queries over 11000 residues as too long and completes their jobs,
 * but only for the default server. The submitting thread skips those, adds more from
 * UriTooLongException, and stops at the first other DatabaseServiceException, which it stores for
 * getException. notifyIfTooLong turns the too-long list into an exception or a warning.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

class BlastJobSubmitter {
    /**
     * Volatile, so a caller thread sees the exception written by the submitting thread.
     */
    volatile DatabaseServiceException exception = null;
    List<AnnotatedPluginDocument> tooLongQueries = new ArrayList<AnnotatedPluginDocument>();
    private final RetrieveCallback callback;
    private final NcbiBlastBatch batch;

    BlastJobSubmitter(RetrieveCallback callback, NcbiBlastBatch batch) throws DatabaseServiceException {
        this.callback = callback;
        this.batch = batch;
        addTooLongQueries();
    }

    void submit() {
        new Thread("Submitting BLAST search to " + NcbiBlastServices.getBlastUrl()){
            @Override
            public void run() {
                submitJobs();
            }
        }.start();
    }

    private void submitJobs() {
        for (int i = 0; i < batch.jobs.size(); i++) {
            // The first failure stops the loop, and the later jobs stay unsubmitted.
            if(!submitJob(i)) return;
        }
    }

    private boolean submitJob(int i) {
        try {
            trySubmitJob(i);
        } catch (UriTooLongException e) {
            // A URI length error only skips this query; submission carries on with the next job.
            tooLongQueries.add(batch.querySequences.get(i));
        } catch (DatabaseServiceException e) {
            this.exception = e;
            return false;
        }
        return true;
    }

    private void trySubmitJob(int i) throws DatabaseServiceException {
        NcbiBlastJob job = batch.jobs.get(i);
        // Skips queries already marked too long, completed jobs and jobs that already have an RID,
        // so a job is never sent twice.
        if (!tooLongQueries.contains(batch.querySequences.get(i)) && !job.isCompleted() && job.getRid() == null) {
            job.submitJob(callback);
        }
    }

    DatabaseServiceException getException() {
        return exception;
    }

    /**
     * A single-job batch, or a batch where every query is too long, fails outright. Otherwise a
     * warning names the skipped documents; for example, 1 of 3 gives "BLAST failed for the
     * following document: X.".
     */
    void notifyIfTooLong() throws DatabaseServiceException {
        if(this.tooLongQueries.isEmpty()) return;
        if(batch.jobs.size() == 1) {
            throw UriTooLongException.forSingleSequence();
        }
        if(batch.jobs.size() == tooLongQueries.size()) {
            throw UriTooLongException.forMultipleSequences();
        }
        callback.issueWarning(tooLongWarningMessage(), "Not All Documents BLASTed");
    }

    private String tooLongWarningMessage() {
        return "BLAST failed for the following document" + (tooLongQueries.size() == 1 ? "" : "s") + ": " + getTooLongQueryList() + ". The NCBI server cannot accept queries that long.";
    }

    private String getTooLongQueryList() {
        List<String> queryNames = new ArrayList<String>();
        for (AnnotatedPluginDocument document : tooLongQueries) {
            queryNames.add(document.getName());
        }
        return StringUtilities.humanJoin(queryNames);
    }

    private void addTooLongQueries() throws DatabaseServiceException {
        if(NcbiBlastServices.getBlastUrl().equals(NcbiBlastServices.defaultBlastUrl)) {  // The length limit is only checked against the default server
            for (int i = 0; i < batch.jobs.size(); i++) {
                AnnotatedPluginDocument queryDocument = batch.querySequences.get(i);
                if(((SequenceDocument)queryDocument.getDocumentOrThrow(DatabaseServiceException.class)).getSequenceLength() > 11000) {
                    tooLongQueries.add(queryDocument);
                    // Marking the job complete makes trySubmitJob skip it.
                    batch.jobs.get(i).setComplete();
                }
            }
        }
    }
}
