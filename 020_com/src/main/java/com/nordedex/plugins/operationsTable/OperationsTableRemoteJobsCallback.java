/*
 * Keeps a shared sorted row list in step with the jobs that remote services report through
 * callbacks. Each public callback is synchronized and holds the list's write lock while it edits
 * rows, so these entry points never interleave with each other or with other holders of that lock.
 * setRemoteJobs and addRemoteJobs both go through updateRows, which swaps matching rows for new or
 * merged ones; setRemoteJobs also drops this service's other non-callback rows. removeRemoteJobs
 * deletes matching rows and notifyJobsUpdated calls a() on them. Every entry point first rejects a
 * list with a repeated job id before touching rows.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.util.concurrent.Lock;

import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.bI;

/**
 * @see GeneiousRemoteService.RemoteJobsCallback
 */
public class OperationsTableRemoteJobsCallback extends GeneiousRemoteService.RemoteJobsCallback {

    /**
     * Shared with the owning service and its panel; every structural change made here happens
     * while rowLock is held.
     */
    private final SortedList<b> rows;
    /**
     * Taken from the list's own read-write lock, so any other code locking the same list excludes
     * these updates and vice versa.
     */
    private final Lock rowLock;
    /**
     * The messages passed to bI, including the counts and timing in logUpdate, are built only when
     * this is true; it is public so it can be switched from outside.
     */
    public boolean loggingEnabled = false;
    private final GeneiousServiceListener listener;


    public OperationsTableRemoteJobsCallback(SortedList<b> rows, GeneiousServiceListener listener) {
        this.rows = rows;
        this.listener = listener;
        rowLock = rows.getReadWriteLock().writeLock();
    }

    /**
     * Full replacement for one service. Example: rows hold d rows for jobs 1 and 2 of service S,
     * and setRemoteJobs(S, [2, 3]) is called. Row 2 is removed and re-created as a fresh d, row 3
     * is new, and the later pass drops row 1, leaving rows for 2 and 3.
     */
    @Override
    public synchronized void setRemoteJobs(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> remoteJobs) {
        if(loggingEnabled) {
            bI.c(service.getName() + " called setRemoteJobs");
        }
        updateRows(service, remoteJobs, true);
        listener.serviceTreeLabelChanged();
    }

    /**
     * Incremental add: a job whose id already has a plain d row makes updateRows throw
     * IllegalArgumentException, and the label notification below is then skipped.
     */
    public synchronized void addRemoteJobs(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> remoteJobs) throws IllegalArgumentException {
        if(loggingEnabled) {
            bI.c(service.getName() + " called addRemoteJobs");
        }
        updateRows(service, remoteJobs, false);
        listener.serviceTreeLabelChanged();
    }

    /**
     * Matching rows are first collected and then removed in one removeAll call, so rows is never
     * changed while it is being iterated. A job with no row is skipped silently unless assertions
     * are enabled.
     */
    @Override
    public synchronized void removeRemoteJobs(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> remoteJobs) {
        checkForDuplicateJobs(remoteJobs);
        long timeBefore = bI.a();
        // Read before the lock is taken; it only feeds the final log message.
        int initialTableRowsSize = rows.size();
        List<b> rowsToRemoveFromTable = new ArrayList<b>();
        try {
            rowLock.lock();
            for(GeneiousRemoteService.RemoteJob remoteJob : remoteJobs) {
                String remoteJobId = com.nordedex.geneious.common.operations.a.a(service, remoteJob.getId());
                for(b operationTableRow : rows) {
                    if(remoteJobId.equals(operationTableRow.c())) {
                        rowsToRemoveFromTable.add(operationTableRow);
                    }
                }
            }
            if(loggingEnabled) {
                bI.c("rowsToRemoveFromTable.size()=" + rowsToRemoveFromTable.size());
            }
            // With assertions enabled, a job matching no row or several rows fails here; the
            // finally block still unlocks, notifies and logs.
            assert rowsToRemoveFromTable.size() == remoteJobs.size();
            rows.removeAll(rowsToRemoveFromTable);
        } finally {
            rowLock.unlock();
            listener.serviceTreeLabelChanged();
            logUpdate(timeBefore, service, "call removeRemoteJobs", remoteJobs.size(), initialTableRowsSize);    
        }
    }

    /**
     * Adds and removes nothing: for each job it calls a() on every row whose c() equals the job's
     * qualified id.
     */
    @Override
    public synchronized void notifyJobsUpdated(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> jobs) {
        checkForDuplicateJobs(jobs);
        long timeBefore = bI.a();
        int initialTableRowsSize = rows.size();
        int numJobsFactoredInto = 0;
        try {
            rowLock.lock();
            for(GeneiousRemoteService.RemoteJob remoteJob : jobs) {
                String remoteJobId = com.nordedex.geneious.common.operations.a.a(service, remoteJob.getId());
                boolean foundMatchingRow = false;
                for(b operationTableRow : rows) {
                    if(remoteJobId.equals(operationTableRow.c())) {
                        foundMatchingRow = true;
                        // Counts matching rows, not jobs, so a job matching two rows adds two and
                        // trips the assert below.
                        numJobsFactoredInto++;
                        operationTableRow.a();
                    }
                }
            }
            if(loggingEnabled) {
                bI.c("updated " + numJobsFactoredInto + " rows");
            }
            assert numJobsFactoredInto == jobs.size();
        } finally {
            rowLock.unlock();
            listener.serviceTreeLabelChanged();
            logUpdate(timeBefore, service, "call notifyJobsUpdated", jobs.size(), initialTableRowsSize);    
        }
    }

    /**
     * Compares raw getId() values, since all jobs in one call come from the same service. Example:
     * ids [x, y, x] throw on the second x, and an empty list passes. Callers run this before
     * locking, so a rejected list leaves rows unchanged.
     */
    private void checkForDuplicateJobs(List<GeneiousRemoteService.RemoteJob> remoteJobs) throws IllegalArgumentException {
        Set<String> jobIds = new HashSet<String>();
        for(GeneiousRemoteService.RemoteJob remoteJob : remoteJobs) {
            String jobId = remoteJob.getId();
            if(jobIds.contains(jobId)) {
                throw new IllegalArgumentException("duplicate job found in list! remoteJob.getId()=" + remoteJob.getId());
            }
            jobIds.add(jobId);
        }
    }


    /**
     * Each job is compared with every row by qualified id. A matching row is removed through the
     * iterator and its replacement is queued in rowsToAddToTable. The queue is appended only after
     * all jobs are handled, so the scan never sees rows added in this call.
     */
    private void updateRows(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> newJobs, boolean deleteAllExistingRowsForThisServiceThatDontMatch) throws IllegalArgumentException {
        checkForDuplicateJobs(newJobs);
        long timeBefore = bI.a();
        int initialTableRowsSize = -1;
        try {
            rowLock.lock();
            initialTableRowsSize = rows.size();

            List<b> rowsToAddToTable = new ArrayList<b>();

            int numMatchingCallbackRows = 0;
            int numMatchingMergedRows = 0;
            int numMatchingRemoteServiceRows = 0;
            int numNewRemoteServiceRows = 0;

            for(GeneiousRemoteService.RemoteJob remoteJob : newJobs) {
                String remoteJobId = com.nordedex.geneious.common.operations.a.a(service, remoteJob.getId());
                boolean foundMatchingRow = false;
                for(Iterator<b> rowIter = rows.iterator(); rowIter.hasNext(); ) {
                    b operationTableRow = rowIter.next();
                    if(remoteJobId.equals(operationTableRow.c())) {
                        // A local callback row becomes an l that wraps it together with a new d
                        // for the job, and the l is queued in its place.
                        if(operationTableRow instanceof CallbackOperationTableRow) {
                            numMatchingCallbackRows++;
                            CallbackOperationTableRow callbackOperationTableRow = (CallbackOperationTableRow)operationTableRow;
                            l mergedRow = new l(callbackOperationTableRow, new d(remoteJob));
                            rowsToAddToTable.add(mergedRow);
                            foundMatchingRow = true;
                        }
                        else if(operationTableRow instanceof l) {
                            numMatchingMergedRows++;
                            l mergedRow = (l)operationTableRow;
                            d remoteServiceRow = new d(remoteJob);
                            mergedRow.a(remoteServiceRow);
                            rowsToAddToTable.add(mergedRow);
                            foundMatchingRow = true;
                        }
                        else if(operationTableRow instanceof d) {
                            // In replace mode the old d row is dropped and foundMatchingRow stays
                            // false, so the job is re-added below as a fresh d and counted as new
                            // as well.
                            if(!deleteAllExistingRowsForThisServiceThatDontMatch) {
                                throw new IllegalArgumentException("tried to add job with id of existing job! remoteJob.getId()=" + remoteJob.getId() + ", service.getUniqueID()=" + service.getUniqueID());
                            }
                            numMatchingRemoteServiceRows++;
                            // Identity comparison: a_8() of the matched row must be the very same
                            // service object.
                            assert operationTableRow.a_8() == service : "found job with same ID but different service! operationTableRow.getService() = " + operationTableRow.a_8() + ", service = " + service; 
                        }
                        else {
                            String errorMessage = "OperationTableRow of class " + operationTableRow.getClass().getName() + " matching job id of remoteJob " + remoteJobId;
                            throw new RuntimeException(errorMessage);
                        }
                        // Reached for all three accepted row types; any other type has already
                        // thrown.
                        rowIter.remove();
                    }
                }
                if(!foundMatchingRow) {
                    numNewRemoteServiceRows++;
                    rowsToAddToTable.add(new d(remoteJob));
                }
            }

            String sizeString = "numMatchingCallbackRows=" + numMatchingCallbackRows
                    + ", numMatchingMergedRows=" + numMatchingMergedRows
                    + ", numMatchingRemoteServiceRows=" + numMatchingRemoteServiceRows
                    + ", numNewRemoteServiceRows=" + numNewRemoteServiceRows
                    + ", rowsToAddToTable.size()=" + rowsToAddToTable.size()
                    + ", remoteJobs.size()=" + newJobs.size();

            // Each job yields exactly one queued row, so the callback, merged and new counts must
            // equal both the queue size and the job count. numMatchingRemoteServiceRows is left
            // out because those jobs are also counted as new. Example: one callback match plus two
            // new jobs gives 1 + 0 + 2 = 3 queued rows for 3 jobs.
            boolean counts_match = numMatchingCallbackRows
                        + numMatchingMergedRows
                        + numNewRemoteServiceRows
                        == rowsToAddToTable.size() && rowsToAddToTable.size() == newJobs.size();

            // A mismatch is always passed to bI.d, and it also fails when assertions are enabled.
            if(!counts_match) {
                bI.d(sizeString + " for service " + service.getUniqueID());
                assert counts_match : sizeString;
            }
            else if(loggingEnabled) {
                bI.c(sizeString);
            }

            // Runs after matching, so matched rows are already gone and their replacements not yet
            // added. Only leftover rows whose a_8() is this service object are dropped, and
            // callback rows are kept.
            if(deleteAllExistingRowsForThisServiceThatDontMatch) {
                int numJobsRemovedBecauseTheyMatchedThisService = 0;
                // remove the remaining rows of this service, except local callback rows
                for(Iterator<b> iter = rows.iterator(); iter.hasNext(); ) {
                    b operationTableRow = iter.next();
                    if(service == operationTableRow.a_8()) {
                        if(!(operationTableRow instanceof CallbackOperationTableRow)) {
                            numJobsRemovedBecauseTheyMatchedThisService++;
                            iter.remove();
                        }
                    }
                }
                if(loggingEnabled) {
                    bI.c("numJobsRemovedBecauseTheyMatchedThisService=" + numJobsRemovedBecauseTheyMatchedThisService);
                }
            }
            // Added last, so the pass above can never remove a row queued in this call.
            rows.addAll(rowsToAddToTable);
        } finally {
            rowLock.unlock();
            // Inside finally, so the timing line is also produced when the update throws.
            logUpdate(timeBefore, service, "call setRemoteJobs with deleteAllExistingRowsForThisServiceThatDontMatch=" + deleteAllExistingRowsForThisServiceThatDontMatch, newJobs.size(), initialTableRowsSize);    
        }
    }

    /**
     * Passes the start time taken from bI.a() together with 0L, and builds the message only when
     * logging is on.
     */
    private void logUpdate(long timeBefore, GeneiousRemoteService service, String methodName, int jobListSize, int initialTableRowsSize) {
        if(loggingEnabled) {
            bI.a(timeBefore, 0L, "for service " + service.getName() + " to " + methodName + " with " + jobListSize + " jobs. initialTableRowsSize=" + initialTableRowsSize + ", tableRows.size()=" + rows.size());
        }
    }
}
