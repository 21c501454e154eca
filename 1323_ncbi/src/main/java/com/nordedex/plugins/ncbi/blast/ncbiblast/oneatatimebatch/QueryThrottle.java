/*
 * Limits how many remote BLAST queries are pending across the whole process, using one static set
 * of RIDs that all callers share. waitForCapacity blocks the caller and checks once a second while
 * ten or more RIDs are pending, but only when NcbiBlastServices says throttling is on. trackQuery
 * adds a live job's RID and attaches a listener to both the job and the search callback; whichever
 * notifies first removes the RID and frees a slot.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastServices;
import com.nordedex.plugins.ncbi.blast.ncbiblast.BlastJob;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

public class QueryThrottle {
    /**
     * With 10 RIDs pending, waitForCapacity blocks until one is released; with 9 pending it
     * returns at once.
     */
    private static final int MAX_PENDING = 10;

    /**
     * Set of the RIDs of queries that have been submitted but have not completed.
     */
    private static final Set<String> pendingQueries = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static void waitForCapacity() {
        if (NcbiBlastServices.shouldThrottleQueries()) {
            // There is no timeout, so the wait lasts until tracked queries release their RIDs
            // through their listeners.
            while (!hasCapacity()) {
                ThreadUtilities.sleep(1000);
            }
        }
    }

    private static boolean hasCapacity() {
        return pendingQueries.size() < MAX_PENDING;
    }

    public static void trackQuery(RetrieveCallback callback, BlastJob job) {
        // Finished, aborted or cancelled work will never release a slot, so it is not counted.
        if (job.hasAbortReason() || job.isCompleted() || callback.isCanceled()) {
            return;
        }
        final String rid = job.getRid();
        // A job without an RID has not been submitted yet, so there is nothing pending to track.
        if (rid == null) {
            return;
        }
        // Because this is a set, adding the same RID twice counts as a single pending query.
        pendingQueries.add(rid);
        SimpleListener abortListener = new SimpleListener() {
            // The same listener is given to both the job and the callback, so it can be called
            // twice; the flag makes only the first call remove the RID.
            private final AtomicBoolean notified = new AtomicBoolean(false);

            @Override
            public void objectChanged() {
                // Release the query only on the first notification
                if (!notified.getAndSet(true)) {
                    pendingQueries.remove(rid);
                }
            }
        };
        job.setListener(abortListener);
        callback.addSearchCancelledListener(abortListener);
        // The job may finish, or the search may be cancelled, after the first check but before the
        // listener is attached; in that case no later notice would come, so the slot is released
        // here directly.
        if (job.hasAbortReason() || job.isCompleted() || callback.isCanceled()) {
            abortListener.objectChanged();
        }
    }
}
