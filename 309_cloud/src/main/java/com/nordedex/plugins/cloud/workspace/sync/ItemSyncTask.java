/*
 * Runs one workspace request per registered sync item on every poll. Items come in from any thread
 * through addItem and sit in a synchronized, insertion-ordered set; each poll walks a copy, so
 * items added mid-poll wait for the next one. Canceled items are removed when a poll reaches them,
 * and a failed request is only logged, so later items still run.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.workspace.requests.WorkspaceRequest;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Sends requests to sync single items
 */
public class ItemSyncTask extends PollingTask {
    /**
     * Keeps items in the order added; adding the same item twice leaves one entry.
     */
    private final Set<SyncItem> items = Collections.synchronizedSet(new LinkedHashSet<>());

    public ItemSyncTask(CloudWorkspaceManager workspace, int periodSeconds) {
        super(workspace, periodSeconds);
        checkNotShutdown();
    }

    @Override
    protected long getPeriod() {
        return 60;
    }

    @Override
    protected void poll() throws RequestExecutionException {
        List<SyncItem> allItems;
        synchronized (items) {
            // Copied under the set's lock so requests run without holding it and iteration cannot
            // meet concurrent changes.
            allItems = List.copyOf(items);
        }

        for (SyncItem item : allItems) {
            if (item.isCanceled()) {
                items.remove(item);
                Logs.info("Stopped syncing for: '" + item.name + "' (" + items.size() + " sync item(s) left)");
                continue;
            }

            // A fresh request is built from the item's factory on each poll.
            final WorkspaceRequest request = item.requestFactory.apply(ProgressListener.EMPTY);
            try {
                this.workspace.execute(request);
            } catch (RequestExecutionException e) {
                if (e.isNetworkConnectionError()) {
                    Logs.warning("Sync failed due to a network connection issue: " + item.name);
                } else {
                    Logs.warning("Something went wrong with a sync: " + item.name + "\n" + StringUtilities.formatStackTrace(e));
                }
            }
        }
    }

    public void addItem(SyncItem item) {
        synchronized (items) {
            items.add(item);
            Logs.info("Started syncing for: '" + item.name + "' (" + items.size() + " sync item(s) total)");
        }
    }
}
