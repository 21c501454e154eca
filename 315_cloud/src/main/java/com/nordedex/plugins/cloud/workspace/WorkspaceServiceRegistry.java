package com.nordedex.plugins.cloud.workspace;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.database.PerUserName;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.workspace.dto.FolderEntry;
import com.google.common.collect.MapMaker;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Caches {@link CloudWorkspaceService}s by folder id and by {@link PerUserName}. The services in the cache keyed by
 * {@link PerUserName} are held weakly. See {@link #syncFolders(Collection)}.
 */
final class WorkspaceServiceRegistry {
    private final CloudWorkspace context;

    /**
     * Values are weak, so an entry can vanish once nothing else holds its service; a lookup here
     * may return null even after a sync.
     */
    private final Map<PerUserName, CloudWorkspaceService> servicesByKey =
            Collections.synchronizedMap(new MapMaker().weakValues().makeMap());

    /** The caches for all {@link CloudWorkspaceService}'s to avoid creating the same services over and over again. */
    private final Map<UUID, CloudWorkspaceService> servicesById = Collections.synchronizedMap(new HashMap<>());

    /**
     * Volatile so isInitialized sees the flag set by update or clear on another thread without
     * taking a lock.
     */
    private volatile boolean initialized = false;

    WorkspaceServiceRegistry(CloudWorkspace context) {
        this.context = context;
    }

    /**
     * Creates services for folders that are not cached yet and drops the entries keyed by {@link PerUserName} that
     * are not among the given folders.
     *
     * @param toSync the folders to sync
     */
    private void syncFolders(Collection<FolderEntry> toSync) {
        // Collects every key in this sync so that stale keys can be dropped after the loop.
        Set<PerUserName> newKeys = new HashSet<>();

        for (FolderEntry folderEntry : toSync) {
            // Each key is recorded even when a service already exists, so the retainAll below
            // keeps it.
            newKeys.add(folderEntry.key);

            // Create a service for a folder that is not cached yet
            CloudWorkspaceService existingService =
                    servicesByKey.computeIfAbsent(folderEntry.key, s ->
                            createService(context, folderEntry));

            // Add the service for the folder id if not already present
            servicesById.computeIfAbsent(folderEntry.folder.id, s -> existingService);
        }

        // Drop entries for folders that are no longer present
        servicesByKey.keySet().retainAll(newKeys);
    }

    public CloudWorkspaceService getServiceById(UUID folderId) {
        return servicesById.get(folderId);
    }

    /**
     * Returns the cached {@link CloudWorkspaceService} for the given key, or null if there is none.
     *
     * @param folder the key of the service to look up
     */
    @Nullable
    public CloudWorkspaceService getServiceByKey(PerUserName folder) {
        return servicesByKey.get(folder);
    }

    /**
     * Creates a {@link CloudWorkspaceService} for the given folder and adds it to both caches, replacing any existing
     * entries.
     */
    public CloudWorkspaceService addFolder(FolderEntry folder) {
        // Always makes a new service, even when one is cached, and replaces both entries.
        CloudWorkspaceService service = createService(context, folder);
        servicesById.put(folder.folder.id, service);
        servicesByKey.put(folder.key, service);
        return service;
    }

    /** Helper method to group the creation of Cloud services as a whole (for convenience). */
    private static CloudWorkspaceService createService(CloudWorkspace context, FolderEntry folderEntry) {
        return CloudWorkspaceService.create(folderEntry.folder.id, folderEntry.folder.parentId, context,
                folderEntry.key.getName(), new AccessRights(true, true, true, false),
                folderEntry.key.isPerUser());
    }

    /**
     * Marks the registry as initialized and syncs the caches with the given folders. Basically runs
     * {@link #syncFolders} inside.
     *
     * @param folders the folders to sync the caches with
     */
    public void update(Collection<FolderEntry> folders) {
        // Set before syncing, so a caller checking isInitialized may see true while the caches are
        // still being filled.
        initialized = true;
        syncFolders(folders);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Clears all the registry caches. */
    public void clear() {
        // The two maps are cleared one after the other, not atomically; a concurrent reader can
        // see one cleared and the other not.
        servicesById.clear();
        servicesByKey.clear();
        initialized = false;
    }

    /** Remove a {@link CloudWorkspaceService} from the caches. */
    public void removeService(UUID id) {
        // The service is read before removal because its name and per-user flag are needed to
        // rebuild the key for the second map.
        CloudWorkspaceService service = servicesById.get(id);
        servicesById.remove(id);

        if (service != null) {
            // The key is rebuilt from the service rather than stored, so it matches only if
            // PerUserName equality uses name and flag alone.
            PerUserName perUserName = new PerUserName(service.getName(), service.isHiddenPerUser());
            servicesByKey.remove(perUserName);
        }
    }

    public Set<UUID> getServiceIds() {
        // A live view of a synchronized map; iterating it needs a lock on the map to avoid
        // concurrent modification.
        return servicesById.keySet();
    }
}
