/*
 * Retrieves a set of item UUIDs from the client's getLocalItemIds call. In handleResult it hands
 * that set to the data manager as its known ids and then returns it. There is no lock and no
 * prepare step, so execute and handleResult are linked only by the returned set.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;

import java.util.Set;
import java.util.UUID;

import jebl.util.ProgressListener;

public class FetchUuidSetRequest extends WorkspaceRequest {

    public FetchUuidSetRequest(ProgressListener progressListener) {
        super(progressListener);
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
    }

    public Set<UUID> fetchAllUuids(CloudWorkspaceClient client) throws RequestExecutionException {
        // Takes no progress listener, so this call reports no progress.
        return client.getLocalItemIds();
    }

    public Set<UUID> syncUuids(WorkspaceLocalDataManager dataManager, Set<UUID> ids, CallbackRegistry callbacks) throws RequestExecutionException {
        // setKnownIds receives the same set instance that this method then returns.
        dataManager.setKnownIds(ids);
        return ids;
    }

    @Override
    public Object handleResult(WorkspaceLocalDataManager dataManager, Object result, CallbackRegistry callbacks) throws RequestExecutionException {
        return syncUuids(dataManager, (Set<UUID>) result, callbacks);
    }

    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return fetchAllUuids(client);
    }

}
