/*
 * Caps how many blast jobs are tracked as active across the process, using a static synchronized
 * set of request ids. throttleJob adds a running job's id and attaches a one-shot listener to both
 * the job and the search's cancel event, and that listener removes the id. waitForCapacity polls
 * once a second until fewer than ten ids remain.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastJob;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * Limits how many jobs are active at the same time
 *
 */
public class OneAtATimeBatchRetriever {

    private static final int MAX_CONCURRENT_JOBS = 10;
    /**
     * Ids are unique in a set, so registering the same RID twice counts it once.
     */
    private static final Set<String> activeJobIds = Collections.synchronizedSet(new LinkedHashSet<String>());


    /**
     * Passing true returns at once; otherwise the caller blocks with no timeout until a slot
     * frees.
     */
    public static void waitForCapacity(boolean shouldNotWait) {
        if(!shouldNotWait) {
            while(!hasCapacity()) {
                ThreadUtilities.sleep(1000);
            }
        }
    }

    private static boolean hasCapacity() {
        return activeJobIds.size() < MAX_CONCURRENT_JOBS;
    }

    public static void throttleJob(RetrieveCallback callback, NcbiBlastJob job) {
        if (job.hasAbortMessage() || job.isCompleted() || callback.isCanceled()) {
            return;
        }
        final String rid = job.getRid();
        if (rid == null) {
            return;
        }
        activeJobIds.add(rid);

        // Make sure it gets removed once it is done
        SimpleListener simpleListener = new SimpleListener() {
            // Guards the removal so it runs once, even when both the job and the cancel event
            // fire.
            private final AtomicBoolean removedFlag = new AtomicBoolean(false);
            @Override
            public void objectChanged() {
                if(!removedFlag.getAndSet(true)) {
                    activeJobIds.remove(rid);
                }
            }
        };
        job.setListener(simpleListener);
        callback.addSearchCancelledListener(simpleListener);
        // Checks again after the listeners are attached, in case the job finished or was cancelled
        // in between, so its id is still released.
        if (job.hasAbortMessage() || job.isCompleted() || callback.isCanceled()) {
            simpleListener.objectChanged();
        }
    }
}
