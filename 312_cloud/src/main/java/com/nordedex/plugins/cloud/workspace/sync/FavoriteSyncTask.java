/*
 * Compares the favorites recorded in the local document store with the set fetched from the
 * workspace, and updates the favorited flag on each affected local service. The store lock is
 * taken in short sections, before and after the remote fetch, so it is not held while the request
 * runs. Remote UUIDs with no local service, or lying under the deleted items folder, are filtered
 * out first. If that filtering dropped any remote UUID, a FavoritesChangedEvent carrying the
 * filtered set is sent.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.LocalDocumentStore;
import com.nordedex.plugins.cloud.workspace.requests.FavoritesChangedEvent;
import com.nordedex.plugins.cloud.workspace.requests.UuidFetchRequest;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import jebl.util.ProgressListener;

public class FavoriteSyncTask extends SyncTask {

    public FavoriteSyncTask(CloudWorkspace workspace) {
        super(workspace);
    }

    @Override
    protected long getDelay() {
        return 0;
    }

    @Override
    protected void performSync() throws Exception {
        LocalDocumentStore localStore = workspace.getLocalStore();
        final Set<UUID> oldUuids;
        synchronized (localStore.getLock()) {
            oldUuids = localStore.getFavoriteUuids();
        }
        UuidFetchRequest uuidFetchRequest = new UuidFetchRequest(ProgressListener.EMPTY);
        Set<UUID> favoritedUuids = workspace.execute(uuidFetchRequest);

        final Set<UUID> newUuids = new HashSet<>();
        synchronized (localStore.getLock()) {
            for (UUID uuid : favoritedUuids) {
                Optional<CloudWorkspaceService> workspaceService = localStore.getService(uuid);
                // Only keep favorites that are known locally and not in the deleted items folder
                if (workspaceService.isPresent() && !workspaceService.get().isDeletedItemsRootOrChildFolder()) {
                    newUuids.add(uuid);
                }
            }
        }

        // An unchanged filtered set ends the sync here, before any flag is touched or any event is
        // sent.
        if(oldUuids.equals(newUuids)) {
            return;
        }
        // Set differences in both directions: for old {A,B} and new {B,C}, removed is {A} and
        // added is {C}.
        Set<UUID> removedUuids = new HashSet<>(oldUuids);
        removedUuids.removeAll(newUuids);
        Set<UUID> addedUuids = new HashSet<>(newUuids);
        addedUuids.removeAll(oldUuids);

        // Services are looked up again under a fresh lock, so a UUID whose service vanished since
        // the filtering step is skipped.
        Set<CloudWorkspaceService> removed = collectFavorites(localStore, removedUuids);
        Set<CloudWorkspaceService> added = collectFavorites(localStore, addedUuids);

        for (CloudWorkspaceService toSetFavorite : removed) {
            toSetFavorite.setFavorited(false);
        }
        for (CloudWorkspaceService toSetFavorite : added) {
            toSetFavorite.setFavorited(true);
        }
        // For remote {A,X} where X is under deleted items, new is {A}, which differs from the
        // remote set, so {A} is sent.
        if (!newUuids.equals(favoritedUuids)) {
            workspace.execute(new FavoritesChangedEvent(newUuids));
        }
    }

    /**
     * Maps UUIDs to the local services that exist for them, silently skipping unknown ones;
     * returns an empty set for empty input.
     */
    private Set<CloudWorkspaceService> collectFavorites(LocalDocumentStore localStore, Set<UUID> uuids) {
        Set<CloudWorkspaceService> toCollect = new HashSet<>();
        synchronized (localStore.getLock()) {
            for (UUID uuid : uuids) {
                localStore.getService(uuid).ifPresent(toCollect::add);
            }
        }
        return toCollect;
    }


}
