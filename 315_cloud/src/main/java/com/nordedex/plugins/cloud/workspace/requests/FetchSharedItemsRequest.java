/*
 * Lists every access entry while holding the shared-items lock and collapses duplicate shares
 * before execute returns them. handleResult then registers each remaining entry with the local
 * data manager. The listing is drained into a list against the request's cancelable. The duplicate
 * pass can move items on the server, so execute changes server state as well as reading it.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.AccessEntry;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jebl.util.ProgressListener;

/**
 * Fetches the access entries of the current user and registers them locally.
 */
public class FetchSharedItemsRequest extends WorkspaceRequest {

    public FetchSharedItemsRequest(ProgressListener progressListener) {
        super(progressListener);
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        lock.lockSharedItems();
    }

    public List<AccessEntry> fetchSharedItems(CloudWorkspaceClient client) throws RequestExecutionException {
        List<AccessEntry> list = client.listAccessEntries(
                getProgressListener()
        ).toList(getCancelable());

        // Changes list in place, so the list returned is the filtered one.
        removeDuplicateShares(client, list);
        return list;
    }

    /**
     * Moves each "shared_" entry that has a matching plain entry into that entry's item
     * and removes it from the list.
     */
    private void removeDuplicateShares(
            CloudWorkspaceClient client, List<AccessEntry> list
    ) throws ClientException {
        // Maps each plain name to its entry id. If two plain entries share a name, the later one's
        // id wins.
        Map<String, UUID> pointer2shared = new HashMap<>();
        for (AccessEntry e : list) {
            if (!e.name.startsWith("shared_")) {
                pointer2shared.put(e.name, e.id);
            }
        }

        List<AccessEntry> trash = new ArrayList<>();
        for (AccessEntry e : list) {
            String entryName = e.name;
            if (!entryName.startsWith("shared_")) {
                continue;
            }
            // For example, an entry named shared_lab looks up the plain entry named lab. With no
            // such entry, it stays in the list untouched.
            UUID target = pointer2shared.get(entryName.substring("shared_".length()));
            if (target == null) {
                continue;
            }
            // Only owned entries are moved and dropped. A shared_ entry without owner access stays
            // in the list even when a match exists.
            if (e.access.isOwner()) {
                // Uses an empty progress listener, so this step reports no progress. A failure
                // throws out of the whole fetch, and moves already made earlier in the loop are
                // not undone here.
                client.moveItemToFolder(ProgressListener.EMPTY, e.id, target);
                trash.add(e);
            }
        }
        // Removal happens after the loop so the list isn't changed while it is being iterated.
        list.removeAll(trash);
    }

    public List<AccessEntry> registerItems(WorkspaceLocalDataManager dataManager, List<AccessEntry> entries, CallbackRegistry callbacks) throws RequestExecutionException {
        // Registers the entries in list order; callbacks are not used.
        entries.forEach(dataManager::registerAccessEntry);
        return entries;
    }

    @Override
    public Object handleResult(WorkspaceLocalDataManager dataManager, Object result, CallbackRegistry callbacks) throws RequestExecutionException {
        return registerItems(dataManager, (List<AccessEntry>) result, callbacks);
    }

    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchSharedItems(client);
    }

}
