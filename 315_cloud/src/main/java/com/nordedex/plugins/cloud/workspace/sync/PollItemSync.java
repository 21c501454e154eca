/*
 * Polls a changing set of items on a schedule and picks the next rate from the results. Each poll
 * copies the item set and drops canceled items. It then runs each remaining item's request and
 * records whether any returned updated documents. A failing item is logged and does not stop the
 * others.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.WorkspaceRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Consumers can add poll items to this sync.
 */
public class PollItemSync extends PeriodicSyncTask {
    /**
     * Insertion order sets polling order. PollItem keeps identity equality, so adding the same
     * instance twice leaves one entry.
     */
    private final Set<PollItem> pollItems = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Creates a sync method with a {@link #FAST_INTERVAL_SECONDS} syncing interval
     *
     * @param context The workspace context this task syncs items for
     */
    public PollItemSync(CloudWorkspace context) {
        super(context);
        // Throws IllegalStateException when the workspace root service is shutting down or already
        // shut down.
        checkNotShutDown();
    }

    @Override
    protected long getPollIntervalSeconds() {
        return 60;
    }

    @Override
    protected void poll() throws RequestExecutionException {
        List<PollItem> copy;
        synchronized (pollItems) {
            // Use a copy so we don't block consumers trying to add poll items
            copy = List.copyOf(pollItems);
        }
        // With no items, the interval is left unchanged.
        if (copy.isEmpty()) {
            return;
        }
        boolean updatedOnLastPoll = false;
        for (PollItem item : copy) {
            if (item.isCanceled()) {
                // Removes the item from the live set, not the copy, so an item canceled after its
                // check is dropped on the next poll.
                pollItems.remove(item);
                Logs.info("Cloud: Removed poll item '" + item.name + "' (" + pollItems.size() + " poll item" + (pollItems.size() != 1 ? "s" : "") + " being synced in total)");
                continue;
            }
            WorkspaceRequest<?, ?, ? extends Collection<AnnotatedPluginDocument>> request = item.requestFactory.apply(ProgressListener.EMPTY);
            try {
                Collection<AnnotatedPluginDocument> updated = context.execute(request);
                if (!updated.isEmpty()) {
                    updatedOnLastPoll = true;
                }
            } catch (RequestExecutionException e) {
                // Only RequestExecutionException is caught here. Other exceptions end this poll
                // and are logged by the scheduling wrapper in PeriodicSyncTask.
                if (e.isNetworkConnectionError()) {
                    Logs.warning("Sync failed due to a network connection issue: " + item.name);
                } else {
                    Logs.warning("Something went wrong with a sync: " + item.name + "\n" + StringUtilities.formatStackTrace(e));
                }
            }
        }
        // For example, while the user is active a poll with no updates gives 900 seconds and any
        // update gives 60. While inactive the rate is 3600 either way.
        changeInterval(computeInterval(!updatedOnLastPoll));
    }

    /**
     * Adds an item to be polled on each sync.
     *
     * @param pollItem Item to start syncing
     */
    public void addPollItem(PollItem pollItem) {
        synchronized (pollItems) {
            pollItems.add(pollItem);
            Logs.info("Cloud: Added poll item to sync '" + pollItem.name + "' (" + pollItems.size() + " poll item" + (pollItems.size() != 1 ? "s" : "") + " being synced in total)");
        }
    }
}
