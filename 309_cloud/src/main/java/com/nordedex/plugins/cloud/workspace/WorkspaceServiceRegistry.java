/*
 * Keeps two indexes of folder services, one by database element key and one by folder id. They are
 * built from folder pairs on initialize, then changed one service at a time through addService and
 * removeService. The key index holds its services weakly and the id index holds them strongly, so
 * a service stays reachable by key while the id index or another holder keeps it.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.database.ElementKey;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.workspace.model.FolderPair;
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
 * Handles updating the current list of folders and ensures that all folders always have the same CloudWorkspaceService that represents them.
 *
 */
final class WorkspaceServiceRegistry {
    private final Map<ElementKey, CloudWorkspaceService> servicesByHandle = Collections.synchronizedMap(new MapMaker().weakValues().<ElementKey, CloudWorkspaceService>makeMap());
    private final Map<UUID, CloudWorkspaceService> servicesById = Collections.synchronizedMap(new HashMap<UUID, CloudWorkspaceService>());
    private final CloudWorkspaceManager workspace;
    private volatile boolean initialized = false;

    WorkspaceServiceRegistry(CloudWorkspaceManager workspace) {
        this.workspace = workspace;
    }

    private void updateServices(Collection<FolderPair> folderPairs) {
        Set<ElementKey> keysRemoved = new HashSet<>();

        for (FolderPair pair : folderPairs) {
            keysRemoved.add(pair.databaseItem);
            // computeIfAbsent reuses the existing service for a known key, so repeated updates
            // keep the same instance; the id index only gains ids it does not already hold.
            CloudWorkspaceService service = servicesByHandle.computeIfAbsent(pair.databaseItem, key -> createService(workspace, pair));
            servicesById.computeIfAbsent(pair.folder.id, id -> service);
        }

        // drop handles of folders that are no longer present
        servicesByHandle.keySet().retainAll(keysRemoved);
    }

    public CloudWorkspaceService getServiceById(UUID id) {
        return servicesById.get(id);
    }

    public Set<UUID> getAllServiceIds() {
        // Returns the live key view of the id index, not a copy, so it reflects later changes.
        return servicesById.keySet();
    }

    @Nullable
    public CloudWorkspaceService getServiceByHandle(ElementKey key) {
        return servicesByHandle.get(key);
    }

    public CloudWorkspaceService addService(FolderPair pair) {
        // Unlike initialize, this always builds a new service and replaces any existing entry for
        // the same id or key.
        CloudWorkspaceService newService = createService(workspace, pair);
        servicesById.put(pair.folder.id, newService);
        servicesByHandle.put(pair.databaseItem, newService);
        return newService;
    }

    private static CloudWorkspaceService createService(CloudWorkspaceManager workspaceManager, FolderPair pair) {
        // Every service gets the same fixed AccessRights flags; the name token and per-user flag
        // come from the database item.
        return CloudWorkspaceService.createWithParent(pair.folder.id, pair.folder.parentId, workspaceManager, pair.databaseItem.getNameToken(), new AccessRights(true, true, true, false), pair.databaseItem.isPerUser());
    }

    public void initialize(Collection<FolderPair> pairs) {
        // Set before the services are built, so isInitialized already reads true while this update
        // is running.
        this.initialized = true;
        updateServices(pairs);
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void clear() {
        servicesById.clear();
        servicesByHandle.clear();
        this.initialized = false;
    }

    public void removeService(UUID serviceId) {
        CloudWorkspaceService existing = servicesById.get(serviceId);
        servicesById.remove(serviceId);
        if(existing != null) {
            // The key-index entry is found by building an ElementKey from the service's name and
            // hidden-per-user flag.
            ElementKey key = new ElementKey(existing.getName(), existing.isHiddenPerUser());
            servicesByHandle.remove(key);
        }
    }

}
