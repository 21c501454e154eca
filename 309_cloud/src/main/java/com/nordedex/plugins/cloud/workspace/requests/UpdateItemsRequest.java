/*
 * Refreshes named entries from the cloud and saves them locally. beforeExecute copies into each
 * given entry the id of the local entry with the same name, modifying the caller's objects.
 * download sends those entries to the service and collects what it returns, and applyResult saves
 * each returned entry through the manager and passes the list on. All of this runs under the
 * workflows lock.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.primitives.NamedEntry;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * Fetch the items from the cloud and update their local representation
 */
public class UpdateItemsRequest extends WorkspaceRequest<List<NamedEntry>, List<NamedEntry>> {
    /**
     * These objects are the caller's own, and beforeExecute overwrites their ids.
     */
    private final List<NamedEntry> items;

    public UpdateItemsRequest(ProgressListener progressListener, List<NamedEntry> items) {
        super(progressListener);
        this.items = items;
    }

    @Override
    public void applyLock(WorkspaceItemLock locker) {
        locker.lockWorkflows();
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 manager) throws RequestExecutionException {
        for (NamedEntry workflow : items) {
            // An entry with no local match by name keeps whatever id it already had.
            manager.findEntry(workflow.name).ifPresent(w -> workflow.id = w.id);
        }
    }

    @Override
    public List<NamedEntry> download(CloudService service) throws RequestExecutionException {
        // toList drains the service's stream under the request's cancelable.
        return service.getWorkflows(getProgressListener(), items).toList(getCancelable());
    }

    @Override
    public List<NamedEntry> applyResult(CloudWorkspaceManager2 manager, List<NamedEntry> result, NamedRunnableList pendingWork) throws RequestExecutionException {
        // Entries are saved in the order the service returned them, and the same list is returned.
        result.forEach(manager::saveEntry);
        return result;
    }
}
