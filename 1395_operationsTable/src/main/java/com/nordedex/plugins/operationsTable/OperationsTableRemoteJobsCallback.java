/*
 * Reconciles the shared, sorted table rows with job lists that remote services push. Each job is
 * keyed by the string b.a builds from the service and the job id, and that key is compared with
 * each row's c() value. Every public method is synchronized, so pushes from different services run
 * one at a time, and each one edits the rows only while holding the list's write lock.
 * setRemoteJobs replaces a service's jobs, addRemoteJobs appends them, removeRemoteJobs deletes
 * them, and notifyJobsUpdated touches rows that already exist. Each method then calls
 * serviceTreeLabelChanged so the service's label can be recomputed.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.util.concurrent.Lock;

import com.nordedex.geneious.common.operations.b;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Callback which receives job update notifications from remote services
 *
 */
public class OperationsTableRemoteJobsCallback extends GeneiousRemoteService.RemoteJobsCallback {

    /**
     * The same SortedList instance the owning service builds and displays; rows are added and
     * removed here under its write lock.
     */
    private final SortedList<k> rows;
    private final GeneiousServiceListener listener;

    /**
     * Taken once from the list's read-write lock, so every method here locks the same writer lock
     * as the service itself.
     */
    private final Lock rowsWriteLock;
    /**
     * Public and unsynchronized; when set, the methods log counts and timings through Logs.
     */
    public boolean debugLogging = false;

    public OperationsTableRemoteJobsCallback(SortedList<k> tableRows, GeneiousServiceListener geneiousServiceListener) {
        this.rows = tableRows;
        this.listener = geneiousServiceListener;
        rowsWriteLock = rows.getReadWriteLock().writeLock();
    }

    /**
     * Replace semantics: applyRemoteJobs also sweeps out this service's rows that are not
     * CallbackOperationTableRows, so jobs absent from the list disappear. An empty list clears
     * them all.
     */
    @Override
    public synchronized void setRemoteJobs(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> remoteJobs) {
        if(debugLogging) {
            Logs.info(service.getName() + " called setRemoteJobs");
        }
        applyRemoteJobs(service, remoteJobs, true);
        listener.serviceTreeLabelChanged();
    }

    /**
     * Append semantics: existing rows are kept, and a job whose key already belongs to a plain u
     * row makes applyRemoteJobs throw IllegalArgumentException.
     */
    public synchronized void addRemoteJobs(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> remoteJobs) throws IllegalArgumentException {
        if(debugLogging) {
             Logs.info(service.getName() + " called addRemoteJobs");
        }
        applyRemoteJobs(service, remoteJobs, false);
        listener.serviceTreeLabelChanged();
    }

    /**
     * Duplicate ids are rejected before the lock is taken, so a bad list changes nothing. Matching
     * is a nested scan costing jobs times rows comparisons.
     */
    public synchronized void removeRemoteJobs(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> remoteJobs) {
        validateUniqueJobs(remoteJobs);
        long startTime = Logs.start();
        // Read before the lock, so the logged initial size can differ from the size at removal
        // time.
        int numRows = rows.size();
        List<k> rowsToRemoveFromTable = new ArrayList<>();
        try {
            rowsWriteLock.lock();
            for (GeneiousRemoteService.RemoteJob job : remoteJobs) {
                String remoteJobGuid = b.a(service, job.getId());
                for (k aTableRow : rows) {
                    if (remoteJobGuid.equals(aTableRow.c())) {
                        rowsToRemoveFromTable.add(aTableRow);
                    }
                }
            }
            if(debugLogging) {
                Logs.info("rowsToRemoveFromTable.size()=" + rowsToRemoveFromTable.size());
            }
            // Checked only with assertions enabled. It expects exactly one row per job; a missing
            // row or two rows sharing a key fails it.
            assert rowsToRemoveFromTable.size() == remoteJobs.size() : "remoteJobs= " + StringUtilities.join(", ", remoteJobs);
            rows.removeAll(rowsToRemoveFromTable);
        } finally {
            // The finally block unlocks, refreshes the label and logs even when an exception
            // leaves the removal unfinished.
            rowsWriteLock.unlock();
            listener.serviceTreeLabelChanged();
            logTiming(startTime, service, "call removeRemoteJobs", remoteJobs.size(), numRows);
        }
    }

    /**
     * Builds a set of job keys once, then makes a single pass over the rows. Each row whose c() is
     * in the set gets n() called while the write lock is held.
     */
    public synchronized void notifyJobsUpdated(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> remoteJobs) {
        validateUniqueJobs(remoteJobs);
        long startTime = Logs.start();
        int originalSize = rows.size();
        int matchingRowCount = 0;
        try {
            rowsWriteLock.lock();

            Logs.fine("Update " + remoteJobs.size() + " jobs in " + rows.size() + " rows");

            Set<String> remoteJobGUIDs = remoteJobs.stream().map(remoteJob -> b.a(service, remoteJob.getId())).collect(Collectors.toSet());

            for (k row : rows) {
                if(remoteJobGUIDs.contains(row.c())) {
                    ++matchingRowCount;
                    row.n();
                }
            }
            if(debugLogging) {
                Logs.info("updated " + matchingRowCount + " rows");
            }
            // For example, three jobs with one unmatched id give matchingRowCount 2, and the
            // assertion fails when assertions are enabled.
            assert matchingRowCount == remoteJobs.size() : "remoteJobs= " + StringUtilities.join(", ", remoteJobs);
        } finally {
            rowsWriteLock.unlock();
            listener.serviceTreeLabelChanged();
            logTiming(startTime, service, "call notifyJobsUpdated", remoteJobs.size(), originalSize);
        }
    }

    /**
     * An empty list passes. For ids [A, B, A], the third entry throws, naming that job, before any
     * row is touched.
     */
    private void validateUniqueJobs(List<GeneiousRemoteService.RemoteJob> remoteJobs) throws IllegalArgumentException {
        Set<String> jobIDs = new HashSet<>();
        for (GeneiousRemoteService.RemoteJob remoteJob : remoteJobs) {
            String jobID = remoteJob.getId();
            if(jobIDs.contains(jobID)) {
                throw new IllegalArgumentException("duplicate job found in list! remoteJob=" + remoteJob);
            }
            jobIDs.add(jobID);
        }
    }

    /**
     *
     * @param deleteAllExistingRowsForThisServiceThatDontMatch If true, non-callback rows for the service that do not match any of the given jobs will be removed
     * @throws IllegalArgumentException If any jobs have the same ID
     */
    private void applyRemoteJobs(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> remoteJobs, boolean deleteAllExistingRowsForThisServiceThatDontMatch) throws IllegalArgumentException {
        validateUniqueJobs(remoteJobs);
        ThreadUtilities.sleep(1000);
        long startTime = Logs.start();
        // Stays -1 in the timing log only if failure comes before the size is read under the lock.
        int initialTableRowsSize = -1;
        try {
            rowsWriteLock.lock();
            initialTableRowsSize = rows.size();

            List<k> rowsToAddToTable = new ArrayList<>();

            int numMatchingCallbackRows = 0;
            int numMatchingMergedRows = 0;

            int numMatchingRemoteServiceRows = 0;
            int numNewRemoteServiceRows = 0;
            /* We check for any preexisting CallbackOperationTableRows or TableRowsMergedFromJobsAndCallbacks */
            for (GeneiousRemoteService.RemoteJob job : remoteJobs) {
                // Each job is resolved against every row. Matched rows are pulled out of the table
                // and rebuilt or reused in rowsToAddToTable, which is added back at the end.
                String remoteJobGuid = b.a(service, job.getId());
                boolean matchingRowFound = false;
                for (Iterator<k> iterator = rows.iterator(); iterator.hasNext(); ) {
                    k operationTableRow = iterator.next();
                    if (remoteJobGuid.equals(operationTableRow.c())) {
                        // A callback row with this key is wrapped together with a new u for the
                        // job in an e, and the e replaces it.
                        if (operationTableRow instanceof CallbackOperationTableRow) {
                            numMatchingCallbackRows++;
                            rowsToAddToTable.add(new e((CallbackOperationTableRow) operationTableRow, new u(job)));
                            matchingRowFound = true;
                        } else if (operationTableRow instanceof e) {
                            numMatchingMergedRows++;
                            e mergedWithJob = (e) operationTableRow;
                            mergedWithJob.a(new u(job));
                            rowsToAddToTable.add(mergedWithJob);
                            matchingRowFound = true;
                        } else if (operationTableRow instanceof u) {
                            if (deleteAllExistingRowsForThisServiceThatDontMatch) {
                                numMatchingRemoteServiceRows++;
                                assert operationTableRow.i() == service :
                                        "found job with same ID but different service! operationTableRow.getService() = " + operationTableRow.i() + ", service = " + service;
                            } else {
                                throw new IllegalArgumentException("tried to add job with id of existing job! remoteJob.getId()=" + job.getId() + ", service.getUniqueID()=" + service.getUniqueID());
                            }
                        } else {
                            // Any other row class with a matching key is unexpected and aborts the
                            // update.
                            throw new RuntimeException("OperationTableRow of class " + operationTableRow.getClass().getName() + " matching job id of remoteJob " + remoteJobGuid);
                        }
                        // Every matched row leaves the list here, so re-inserting it through
                        // addAll lets the SortedList place it again.
                        iterator.remove();
                    }
                }
                if (!matchingRowFound) {
                    numNewRemoteServiceRows++;
                    rowsToAddToTable.add(new u(job));
                }
            }
            String debugMessage =
                    "numMatchingCallbackRows=" + numMatchingCallbackRows +
                            ", numMatchingMergedRows=" + numMatchingMergedRows +
                            ", numMatchingRemoteServiceRows=" + numMatchingRemoteServiceRows +
                            ", numNewRemoteServiceRows=" + numNewRemoteServiceRows +
                            ", rowsToAddToTable.size()=" + rowsToAddToTable.size() +
                            ", remoteJobs.size()=" + remoteJobs.size();
            // Holds when each job matches at most one row. Example: jobs [X, Y], X matching a
            // callback row and Y an old u row in replace mode, gives 1 + 0 + 1 = 2,
            // rowsToAddToTable 2 and jobs 2. Two rows sharing X's key would make rowsToAddToTable
            // 3 and log a warning.
            boolean rowCountsAsExpected = numMatchingCallbackRows + numMatchingMergedRows + numNewRemoteServiceRows == rowsToAddToTable.size() && rowsToAddToTable.size() == remoteJobs.size();
            if(!rowCountsAsExpected) {
                Logs.warning(debugMessage + " for service " + service.getUniqueID());
                assert rowCountsAsExpected : debugMessage;
            } else if(debugLogging){
                Logs.info(debugMessage);
            }
            // The sweep runs before addAll, so rows built for this call are not yet in the list
            // and cannot be removed. Rows of this service whose jobs were absent from the list are
            // dropped.
            if (deleteAllExistingRowsForThisServiceThatDontMatch) {
                int numJobsRemovedBecauseTheyMatchedThisService = 0;
                for (Iterator<k> iterator2 = rows.iterator(); iterator2.hasNext(); ) {
                    k operationTableRow = iterator2.next();
                    // CallbackOperationTableRow for the same GeneiousRemoteService, but with no remoteJob set.
                    // Should not be removed from the table - it still represents a running local process.
                    if (service == operationTableRow.i() && !(operationTableRow instanceof CallbackOperationTableRow)) {
                        numJobsRemovedBecauseTheyMatchedThisService++;
                        iterator2.remove();
                    }
                }
                if(debugLogging) {
                    Logs.info("numJobsRemovedBecauseTheyMatchedThisService=" + numJobsRemovedBecauseTheyMatchedThisService);
                }
            }

            // Added last, after both the match pass and the sweep.
            rows.addAll(rowsToAddToTable);
        } finally {
            // The lock is released even on exceptions. The label refresh is left to the public
            // callers.
            rowsWriteLock.unlock();
            logTiming(startTime, service, "call setRemoteJobs with deleteAllExistingRowsForThisServiceThatDontMatch=" + deleteAllExistingRowsForThisServiceThatDontMatch, remoteJobs.size(), initialTableRowsSize);
        }
    }

    /**
     * Logs only when debugLogging is set. It reports the job count, the table size before the call
     * and the size now.
     */
    private void logTiming(long startTime, GeneiousRemoteService service, String method, int numJobs, int initialTableRowsSize) {
        if(debugLogging) {
            Logs.duration(startTime, 0L, "for service " + service.getName() + " to " + method + " with " + numJobs  + " jobs. initialTableRowsSize=" + initialTableRowsSize + ", tableRows.size()=" + rows.size());
        }
    }

}
