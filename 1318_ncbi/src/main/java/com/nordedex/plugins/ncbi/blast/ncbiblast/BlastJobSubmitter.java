/*
 * Submits a list of NCBI BLAST jobs one after another on a background thread and registers each
 * submitted job with OneAtATimeBatchRetriever. Callers call start, then read getError, which stays
 * null unless a submission failed.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch.OneAtATimeBatchRetriever;

import java.util.List;

class BlastJobSubmitter {
    private final RetrieveCallback callback;
    private final List<NcbiBlastJob> jobs;
    /**
     * Volatile so that a thread other than the submitting one sees the failure once it is written.
     */
    volatile DatabaseServiceException error = null;

    BlastJobSubmitter(RetrieveCallback callback, List<NcbiBlastJob> jobs) throws DatabaseServiceException {
        this.callback = callback;
        this.jobs = jobs;
    }


    public void start() {
        // Needs at least one job, because the thread name reads the first job's URL; an empty list
        // throws here.
        new Thread("Submitting BLAST search to " + jobs.get(0).webServices.getUrl()) {
            @Override
            public void run() {
                submitJobs();
            }
        }.start();
    }

    // Submits every job that is not completed and has no request id yet; stops at the first failure
    private void submitJobs() {
        for (int i = 0; i < jobs.size(); i++) {
            NcbiBlastJob job = jobs.get(i);
            OneAtATimeBatchRetriever.waitForTurn(job.webServices.isAvailable());
            try {
                if(!job.isCompleted() && job.getRid() == null) {
                    job.submitJob(callback);
                    OneAtATimeBatchRetriever.addJob(callback, job);
                }
            } catch (DatabaseServiceException e) {
                error = e;
                // Jobs after the failed one are never submitted.
                break;
            }
        }
    }

    public DatabaseServiceException getError() {
        return error;
    }
}
