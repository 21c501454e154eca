/*
 * Makes sure a hidden per-user folder exists for a given key and reports the matching workspace
 * service. prepare requires the data manager to have folders and looks up an existing service for
 * the key. execute creates the folder on the cloud only when no service was found, treating an
 * already-exists failure as no result. handleResult turns the outcome into a ServiceChangedEvent
 * carrying the existing service, the service for the new folder, or null. The looked-up service is
 * held between calls, so prepare must run first.
 */
package com.nordedex.plugins.cloud.workspace.requests;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.FolderAlreadyExistsException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.database.PerUserName;
import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.WorkspaceItemLock;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.FolderEntry;
import com.nordedex.plugins.cloud.workspace.events.ServiceChangedEvent;

import java.util.logging.Level;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public final class HiddenFolderRequest extends WorkspaceRequest {

    @Nullable
    private CloudWorkspaceService hiddenFolderService;
    private final PerUserName folderKey;

    public HiddenFolderRequest(
            PerUserName folderKey,
            ProgressListener progressListener
    ) {
        super(progressListener);
        this.folderKey = folderKey;
    }

    @Override
    public void applyLock(WorkspaceItemLock lock) {
    }

    @Override
    public void prepare(WorkspaceLocalDataManager manager) throws RequestExecutionException {
        // Fails with an unchecked IllegalStateException rather than a RequestExecutionException
        // when folders aren't loaded yet.
        if (!manager.hasFolders()) {
            throw new IllegalStateException("Hidden folders not initialized yet");
        }
        this.hiddenFolderService = manager.findServiceByKey(folderKey);
    }

    @Nullable
    public FolderEntry createHiddenFolderIfAbsent(CloudWorkspaceClient client) throws RequestExecutionException {
        // Creates the folder only when prepare found no service. With a service present, this
        // returns null and handleResult uses that service instead.
        if (hiddenFolderService == null) {
            try {
                return createHiddenFolder(client);
            } catch (FolderAlreadyExistsException e) {
                Logs.info(
                        "Cloud: Create hidden folder "
                                + folderKey.toString()
                                + " failed -- already exists on Cloud"
                );
            }
        }
        return null;
    }

    private FolderEntry createHiddenFolder(CloudWorkspaceClient client) throws ClientException {
        return client.createHiddenFolder(getProgressListener(), folderKey);
    }

    public ServiceChangedEvent resolveHiddenFolder(
            WorkspaceLocalDataManager manager,
            @Nullable FolderEntry folderEntry,
            CallbackRegistry callbacks
    ) throws RequestExecutionException {
        // Cases are checked in order: existing service, newly created folder, neither. For
        // example, if prepare found nothing and creation hit FolderAlreadyExistsException,
        // folderEntry is null and the event carries null.
        if (hiddenFolderService != null) {
            return new ServiceChangedEvent(hiddenFolderService);

        } else if (folderEntry != null) {
            Logs.log(
                    "Cloud: Created new hidden folder on remote: " + folderKey,
                    Level.FINE
            );
            // Looks up the local service that matches the created folder's remote entry.
            CloudWorkspaceService service = manager.findServiceByRemoteId(folderEntry);
            return new ServiceChangedEvent(service);

        } else {
            return new ServiceChangedEvent(null);
        }
    }

    @Override
    public Object handleResult(WorkspaceLocalDataManager manager, @Nullable Object result, CallbackRegistry callbacks) throws RequestExecutionException {
        // result is the FolderEntry or null that execute returned.
        return resolveHiddenFolder(manager, (FolderEntry) result, callbacks);
    }

    @Nullable
    @Override
    public Object execute(CloudWorkspaceClient client) throws RequestExecutionException {
        return createHiddenFolderIfAbsent(client);
    }
}
