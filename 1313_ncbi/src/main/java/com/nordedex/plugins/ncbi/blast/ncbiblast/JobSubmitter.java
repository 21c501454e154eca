/*
 * Submits a list of BLAST jobs on a background thread, waiting for a free JobBatchRunner slot
 * before each one, and records the first submission failure for getFailure.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch.JobBatchRunner;

import java.util.List;

class JobSubmitter {
    private final RetrieveCallback callback;
    private final List<NcbiBlastJob> jobs;
    /**
     * Volatile because the submitting thread writes it while other threads read it through
     * getFailure. It stays null as long as every submission succeeds.
     */
    volatile DatabaseServiceException failure = null;

    JobSubmitter(RetrieveCallback callback, List<NcbiBlastJob> jobs) throws DatabaseServiceException {
        this.callback = callback;
        this.jobs = jobs;
    }

    public void start2() {
        new Thread("Submitting BLAST search to " + NcbiBlastServices.getDatabaseLocation()){
            @Override
            public void run() {
                submitJobs();
            }
        }.start();
    }

    /**
     * Skips jobs that are complete or already have a request ID. The first failure stops
     * submission of all remaining jobs.
     */
    private void submitJobs(){
        for(int i = 0; i < jobs.size(); i++) {
            NcbiBlastJob job = jobs.get(i);
            JobBatchRunner.waitForSlot();

            try {
                if(!job.isComplete() && job.getRequestId() == null){
                    job.submit(callback);
                    JobBatchRunner.track(callback, job);
                }
            } catch(DatabaseServiceException e) {
                failure = e;
                return;
            }
        }
    }

    public DatabaseServiceException getFailure() {
        return failure;
    }
}
