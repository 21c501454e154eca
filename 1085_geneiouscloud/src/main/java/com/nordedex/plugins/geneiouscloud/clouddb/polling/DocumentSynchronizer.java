/*
 * Refreshes the documents of each registered folder service on every poll. Callers on other
 * threads don't edit the browsed set directly. They queue services in pending add and remove sets,
 * which the polling thread merges into the browsed set at the start of each sync. It then
 * refreshes each browsed service in insertion order.
 */
package com.nordedex.plugins.geneiouscloud.clouddb.polling;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.plugins.geneiouscloud.clouddb.CloudDatabaseService;
import com.nordedex.plugins.geneiouscloud.clouddb.GuiCloudRootService;
import com.nordedex.plugins.geneiouscloud.exceptions.ServiceDisconnectedException;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

public class DocumentSynchronizer extends CloudSynchronizer {
    private final Set<CloudDatabaseService> browsedServices;
    private final Set<CloudDatabaseService> recentlyAddedServices;
    private final Set<CloudDatabaseService> recentlyRemovedServices;

    public DocumentSynchronizer(GuiCloudRootService rootService, @Nullable Integer intervalInSeconds) {
        super(rootService, "Cloud Document Sync Thread", intervalInSeconds);
        assertRootServiceNotShutDown();
        browsedServices = Collections.synchronizedSet(new LinkedHashSet<>());
        recentlyAddedServices = Collections.synchronizedSet(new LinkedHashSet<>());
        recentlyRemovedServices = Collections.synchronizedSet(new LinkedHashSet<>());
    }

    @Override
    protected void sync() {
        assertRootServiceNotShutDown();
        // Adds are applied before removes, so a service queued for both since the last run ends up
        // not browsed.
        if (recentlyAddedServices.size() > 0) {
            synchronized (recentlyAddedServices) {
                browsedServices.addAll(recentlyAddedServices);
                recentlyAddedServices.clear();
            }
        }

        if (recentlyRemovedServices.size() > 0) {
            synchronized (recentlyRemovedServices) {
                browsedServices.removeAll(recentlyRemovedServices);
                recentlyRemovedServices.clear();
            }
        }
        // Holding the browsed set's own lock while iterating keeps other threads from changing it
        // through the synchronized wrapper mid-loop.
        synchronized (browsedServices) {
            for (CloudDatabaseService browsedService : browsedServices) {
                syncSingleFolder(browsedService);
            }
        }
    }

    private void syncSingleFolder(CloudDatabaseService service) {
        try {
            rootService.refreshWorkspaceDocuments(service);
        } catch (ApiException e) {
            maybeWarnAboutException(e);
        } catch (DocumentOperationException e) {
            LOGGER.info("Hit exception while syncing folder id=" + service.getFolderId() + " name=" + service.getName() + ". Folder removed from polling.", e);
            // The failing service is queued rather than removed directly, because this runs inside
            // the iteration over browsed services. It drops out at the next sync.
            recentlyRemovedServices.add(service);
        } catch (ServiceDisconnectedException e) {
            LOGGER.info("User logged out during folder syncing", e);
        }
    }

    /**
     * Returns false only when the service is already queued for adding; it says nothing about
     * whether the service is already browsed.
     */
    public boolean startSyncingFolderDocuments(CloudDatabaseService databaseService) {
        return recentlyAddedServices.add(databaseService);
    }

    public boolean stopSyncingFolderDocuments(CloudDatabaseService service) {
        return recentlyRemovedServices.add(service);
    }
}
