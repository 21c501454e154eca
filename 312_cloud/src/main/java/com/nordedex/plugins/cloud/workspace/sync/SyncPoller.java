/*
 * Runs each registered item's query against the workspace on every pass and sets the next delay
 * from the results. Items are snapshotted under the set's lock, so additions during a pass wait
 * for the next one. Cancelled items are removed on the pass that first sees them.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.DocumentQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * SyncPoller periodically runs the queries of its registered poll items. It polls less often while no activity is
 * detected.
 */
public class SyncPoller extends SyncTask {

    /**
     * Insertion-ordered and wrapped for synchronization; copying or multi-step use still needs an
     * explicit lock on the set.
     */
    private final Set<PollItem> pollItems = Collections.synchronizedSet(new LinkedHashSet<>());

    public SyncPoller(CloudWorkspace workspace) {
        super(workspace);
        // The task is started from the constructor, so items added later are picked up by
        // subsequent passes.
        start();
    }

    @Override
    protected long getDelay() {
        return 60;
    }

    @Override
    protected void performSync() throws RequestExecutionException {
        final List<PollItem> list;
        synchronized (pollItems) {
            // The copy lets the loop remove cancelled items from the live set without disturbing
            // iteration.
            list = List.copyOf(pollItems);
        }

        if(list.isEmpty()) {
            return;
        }

        boolean detectedActivity = false;

        for(PollItem pollItem : list) {
            if(pollItem.isCancelled()) {
                pollItems.remove(pollItem);
                Logs.info("Cloud: Removed poll item '" + pollItem.name + "' (" + pollItems.size()
                        + " poll item" + (pollItems.size() != 1 ? "s" : "")
                        + " being synced in total)");
                continue;
            }
            DocumentQuery<?, ?, ? extends Collection<AnnotatedPluginDocument>> query = pollItem.documentLoader.apply(ProgressListener.EMPTY);
            try {
                Collection<AnnotatedPluginDocument> results = workspace.execute(query);
                if(!results.isEmpty()) {
                    detectedActivity = true;
                }
            } catch (RequestExecutionException ex) {
                if(ex.isNetworkConnectionError()) {
                    Logs.warning("Sync failed due to a network connection issue: " + pollItem.name);
                } else {
                    Logs.warning("Something went wrong with a sync: " + pollItem.name + "\n" + StringUtilities.formatStackTrace(ex));
                }
            }
        }
        // Back off to a longer interval when none of the items returned anything
        if(!detectedActivity) {
            // If all three items return empty or fail, the next delay is 900; one non-empty result
            // brings it back to 60.
            setNextDelay(900);
        } else {
            setNextDelay(60);
        }
    }

    public void addPollItem(PollItem pollItem) {
        // Holding the lock keeps the logged count consistent with this add.
        synchronized (pollItems) {
            pollItems.add(pollItem);
            Logs.info("Cloud: Added poll item to sync '" + pollItem.name + "' ("
                    + pollItems.size()
                    + " poll item" + (pollItems.size() != 1 ? "s" : "")
                    + " being synced in total)");
        }
    }
}
