/*
 * Resolves a hidden folder identified by an ElementKey in three phases. beforeExecute throws
 * IllegalStateException when the model reports no pending changes, otherwise looks up a local
 * CloudWorkspaceService for the key and keeps it in a field. The background step loads the item
 * from the cloud only when no local service was found. complete then builds a ResolvedFolder from
 * the local service, from the service matching the loaded item, or from null. The calls must run
 * in that order, since both later steps read the field set by beforeExecute.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.FolderAlreadyExistsException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.database.ElementKey;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.folder.ResolvedFolder;
import com.nordedex.plugins.cloud.workspace.model.FolderPair;

import java.util.logging.Level;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public final class HiddenFolderRequest extends WorkspaceRequest {

    /**
     * Set only by beforeExecute; null means no local service exists for folderKey, and both
     * fetchHiddenFolder and resolveHiddenFolder use that to pick their branch.
     */
    @Nullable
    private CloudWorkspaceService service;
    private final ElementKey folderKey;

    public HiddenFolderRequest(ElementKey folderKey, ProgressListener progressListener) {
        super(progressListener);
        this.folderKey = folderKey;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
        // Not required
    }

    @Override
    public void beforeExecute(CloudWorkspaceManager2 model) throws RequestExecutionException {
        if(!model.hasPendingChanges()) {
            throw new IllegalStateException("Hidden folders not initialized yet");
        }else {
            service = model.findServiceByHandle(folderKey);
        }
    }


    @Nullable
    public FolderPair fetchHiddenFolder(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        // The remote item is loaded only when there is no local copy; with a local service the
        // background step returns null and resolution uses that service instead.
        if (service == null) {
            try {
                return createHiddenFolder(cloudService);
            } catch (FolderAlreadyExistsException e) {
                Logs.info("Cloud: Create hidden folder " + folderKey.toString() + " failed -- already exists on Cloud");
                return null;
            }
        } else {
            return null;
        }
    }

    private FolderPair createHiddenFolder(com.nordedex.plugins.cloud.client.CloudService cloudService) throws ClientException {
        // The remote step is loadItem with the folder key; the FolderPair it returns, including
        // the databaseItem used in the log, becomes the background result.
        FolderPair entry = cloudService.loadItem(getProgressListener(), folderKey);
        if(CloudPreferences.isDebugLoggingEnabled()) {
            Logs.info("Cloud: Created hidden folder on remote " + entry.databaseItem.toString());
        }
        return entry;
    }


    public ResolvedFolder resolveHiddenFolder(CloudWorkspaceManager2 model, @Nullable FolderPair remoteItem, NamedRunnableList taskList) throws RequestExecutionException {
        boolean hasLocalCopy = service != null;
        if(CloudPreferences.isDebugLoggingEnabled()) {
            Logs.info("Cloud: Resolved hidden folder " + folderKey.toString() + ", hasLocalCopy=" + hasLocalCopy);
        }
        // Priority: a local copy wins even if a remote item arrived; otherwise the loaded item is
        // mapped to a service through findServiceByRef; otherwise the result wraps null.
        if (hasLocalCopy) {
            return new ResolvedFolder(service);
        } else if (remoteItem != null) {
            // Logged at INFO when debug logging is on and at FINE otherwise.
            Logs.log("Cloud: Created new hidden folder on remote: " + folderKey, CloudPreferences.isDebugLoggingEnabled() ? Level.INFO : Level.FINE);
            CloudWorkspaceService createdService = model.findServiceByRef(remoteItem);

            return new ResolvedFolder(createdService);
        } else {
            return new ResolvedFolder(null);
        }
    }


    @Override
    public Object complete(CloudWorkspaceManager2 model, @Nullable Object value, NamedRunnableList taskList) throws RequestExecutionException {
        // The cast assumes value is what runInBackground returned, a FolderPair or null.
        return resolveHiddenFolder(model, (FolderPair) value, taskList);
    }

    @Nullable
    @Override
    public Object runInBackground(com.nordedex.plugins.cloud.client.CloudService cloudService) throws RequestExecutionException {
        return fetchHiddenFolder(cloudService);
    }
}
