/*
 * Runs a list of BLAST jobs one after another on one new background thread, and lets the caller
 * poll afterwards for a failure. start hands runJobs to a CompletableFuture whose executor starts
 * a dedicated thread. getFailure reads that future without blocking. Each job is submitted and
 * waited on before the next begins, and the first DatabaseServiceException stops the rest of the
 * list.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch.NcbiJobSubmitter;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Runs a list of NcbiBlastJob instances in the
 * background using a {@code CompletableFuture}.
 */
class BlastJobRunner {
    private final RetrieveCallback callback;
    private final List<NcbiBlastJob> jobs;
    private CompletableFuture<Void> future;


    BlastJobRunner(RetrieveCallback callback, List<NcbiBlastJob> jobs) throws DatabaseServiceException {
        this.callback = callback;
        this.jobs = jobs;
    }

    public void start() {
        // The list must hold at least one job, since the thread is named after the first job's
        // service URL; an empty list throws IndexOutOfBoundsException here.
        String threadName = "Submitting BLAST search to " + jobs.get(0).services.getServiceUrl();
        future = CompletableFuture.runAsync(this::runJobs,
                                            runnable -> new Thread(runnable, threadName).start());

    }

    private void runJobs() {
        for(NcbiBlastJob job : jobs) {
            NcbiJobSubmitter.prepareSubmission(job.services.supportsAllAtOnce());
            if(TestGeneious.isRunningTest()) {
                Logs.info("rid= " + job.getRid() + ", isCompleted= " + job.isCompleted() + ", aborted reason= " + job.getAbortedReason() + ", time of execution= " + job.getTimeOfExecution());
            }
            try {
                if (!job.isCompleted() && job.getRid() == null) {
                    // Only submit jobs that have not completed and have no RID yet
                    job.submit(callback);
                    NcbiJobSubmitter.waitForResults(callback, job);
                }
            } catch(DatabaseServiceException e) {
                // Wrapping lets the checked exception leave the Runnable; the future then
                // completes exceptionally and the remaining jobs are not run.
                throw new CompletionException(e);
            }
        }
    }

    public DatabaseServiceException getFailure() {
        if(future == null) {
            return null;
        }
        try {
            // getNow(null) returns null both while jobs are still running and after normal
            // completion, so null means no failure so far, not a finished run.
            future.getNow(null);
            return null;
        } catch(CompletionException e) {
            Throwable cause = e.getCause();
            if(cause instanceof DatabaseServiceException) {
                return (DatabaseServiceException) cause;
            } else {
                // Other causes, such as runtime exceptions from a job, are wrapped so callers
                // always get one exception type.
                return new DatabaseServiceException(cause, cause.getMessage(), false);
            }
        }
    }
}
