/*
 * Bundles two background pollers over one root service: one refreshes the whole folder tree, the
 * other refreshes the documents of folders registered for syncing. Start and stop go to both, and
 * folder registration is passed to the document poller.
 */
package com.nordedex.plugins.geneiouscloud.clouddb.polling;

import com.nordedex.plugins.geneiouscloud.clouddb.CloudDatabaseService;
import com.nordedex.plugins.geneiouscloud.clouddb.GuiCloudRootService;

public class CloudDatabaseSyncManager  {
    private final FolderTreeSynchronizer folderSynchronizer;
    private final DocumentSynchronizer documentSynchronizer;

    public CloudDatabaseSyncManager(GuiCloudRootService rootService) {
        // Passing null makes each synchronizer use the shared default interval of 15 seconds.
        folderSynchronizer = new FolderTreeSynchronizer(rootService, null);
        documentSynchronizer = new DocumentSynchronizer(rootService, null);
    }

    public void startPolling() {
        folderSynchronizer.startPolling();
        documentSynchronizer.startPolling();
    }

    public void stopPolling() {
        folderSynchronizer.stopPolling();
        documentSynchronizer.stopPolling();
    }

    public boolean startSyncingFolderDocuments(CloudDatabaseService databaseService) {
        return documentSynchronizer.startSyncingFolderDocuments(databaseService);
    }

    public boolean stopSyncingFolderDocuments(CloudDatabaseService service) {
        return documentSynchronizer.stopSyncingFolderDocuments(service);
    }
}
