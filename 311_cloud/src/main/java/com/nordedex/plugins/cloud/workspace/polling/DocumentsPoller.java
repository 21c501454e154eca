/*
 * Keeps a set of named poll items and, on each scheduled run, executes a freshly built request for
 * every item that is not cancelled, dropping the cancelled ones. Items can be added from other
 * threads through addPollItem while poll iterates, so both sides lock the synchronized set. Each
 * item gets its own child node under the poller's debug node, and that node moves between STOPPED,
 * SYNCING and SLEEPING.
 */
package com.nordedex.plugins.cloud.workspace.polling;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.PollingDebugService;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class DocumentsPoller extends PollingTask {

    /**
     * Insertion-ordered, so items are polled in the order they were added, and an item added twice
     * is kept once.
     */
    private final Set<PollItem> pollItems = Collections.synchronizedSet(
            new LinkedHashSet<>()
    );

    public DocumentsPoller(CloudWorkspace workspace, int pollIntervalSeconds) {
        super(workspace, pollIntervalSeconds, "Documents");
        // Fails at construction if the workspace's sync has already shut down or started to.
        checkNotShutDown();
    }

    @Override
    protected long getPollIntervalSeconds() {
        return 30;
    }

    @Override
    protected void poll() throws Exception {
        PollingDebugService service = getPollingDebugService();
        List<PollItem> list;
        synchronized (pollItems) {
            // Works on a snapshot so items can be added or removed during a long run without
            // concurrent-modification errors.
            list = List.copyOf(pollItems);
        }
        for (PollItem item : list) {
            PollingDebugService itemService = service.getOrCreateChild(item.name);
            if (item.isCancelled()) {
                itemService.removeFromParent();
                pollItems.remove(item);
                Logs.info("Stopped polling for: '" + item.name + "' ("+pollItems.size()+" poll item(s) left)");
            } else {
                // A new request is built from the item's factory on every run rather than reused.
                var request = item.requestFactory.apply(ProgressListener.EMPTY);
                try {
                    itemService.setPollState(PollingDebugService.PollState.SYNCING);
                    workspace.executeRequest(request);
                } catch (RequestExecutionException ex) {
                    // Network failures get a short warning; other request errors log the stack
                    // trace, and either way the loop moves on to the next item.
                    if(ex.isNetworkConnectionError()) {
                        Logs.warning("Poll failed due to a network connection issue: " + item.name);
                    } else {
                        Logs.warning("Something went wrong with a poll: " + item.name + "\n" + StringUtilities.formatStackTrace(ex));
                    }
                } finally {
                    itemService.setPollState(PollingDebugService.PollState.SLEEPING);
                }
            }
        }
    }

    public void addPollItem(PollItem item) {
        PollingDebugService service = getPollingDebugService();
        synchronized (pollItems) {
            service.getOrCreateChild(item.name).setPollState(PollingDebugService.PollState.STOPPED);
            pollItems.add(item);
            Logs.info("Started polling for: '" + item.name + "' (" + pollItems.size() + " poll item(s) total)");
        }
    }
}
