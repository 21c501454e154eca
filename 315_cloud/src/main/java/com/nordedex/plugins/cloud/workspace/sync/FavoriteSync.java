/*
 * Keeps local favorite flags in step with the favorite id set stored on the server. Each poll
 * takes the locally favorited ids and fetches the server set. It keeps only ids that resolve to a
 * local service outside the deleted items folder, then flips the flags on the difference between
 * the two sets. Reads of the local tree happen under the root folder's state lock, while server
 * requests run outside it. When filtering dropped ids, the filtered set is written back to the
 * server.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.requests.FetchUuidSetRequest;
import com.nordedex.plugins.cloud.workspace.requests.UuidSetRequest;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import jebl.util.ProgressListener;

public class FavoriteSync extends PeriodicSyncTask {

    public FavoriteSync(CloudWorkspace context) {
        super(context);
    }

    @Override
    protected long getPollIntervalSeconds() {
        // A zero delay makes the first poll run as soon as start schedules it, and again after
        // every interval change.
        return 0;
    }

    @Override
    protected void poll() throws Exception {
        WorkspaceLocalDataManager rootFolder = context.getRootFolder();
        Set<UUID> currentFavoritedSet;
        synchronized (rootFolder.getStateLock()) {
            currentFavoritedSet = rootFolder.getKnownIds();
        }
        FetchUuidSetRequest request = new FetchUuidSetRequest(ProgressListener.EMPTY);
        Set<UUID> newSet = context.execute(request);

        // Suppose the local set is {A,B} and the server returns {B,C,D}, where D does not resolve
        // locally. Filtering gives {B,C}, so A is unfavorited, C is favorited and {B,C} is stored
        // back.
        Set<UUID> validSet = new HashSet<>();
        synchronized (rootFolder.getStateLock()) {
            for (UUID id : newSet) {
                Optional<CloudWorkspaceService> maybeService = rootFolder.findService(id);
                if (maybeService.isPresent() && !maybeService.get().isDeletedItemsRootOrChildFolder()) {
                    validSet.add(id);
                }
            }
        }

        if (!currentFavoritedSet.equals(validSet)) {
            // The new favorite set is different from the current set, so update the local favorite flags.
            Set<UUID> unfavoritedIds = new HashSet<>(currentFavoritedSet);
            unfavoritedIds.removeAll(validSet);
            Set<UUID> favoritedIds = new HashSet<>(validSet);
            favoritedIds.removeAll(currentFavoritedSet);

            Set<CloudWorkspaceService> unfavorited = collectItems(rootFolder, unfavoritedIds);
            Set<CloudWorkspaceService> favorited = collectItems(rootFolder, favoritedIds);

            for (CloudWorkspaceService service : unfavorited) {
                service.setFavorited(false);
            }
            for (CloudWorkspaceService service : favorited) {
                service.setFavorited(true);
            }
            if (!validSet.equals(newSet)) {
                // Store the filtered set back on the server, dropping ids that are unknown
                // or point into the deleted items folder.
                UuidSetRequest updateRequest = new UuidSetRequest(validSet);
                context.execute(updateRequest);
            }
        }
        // Passing false gives the fast rate while the user is active and the slow rate when
        // inactive, so this task never uses the medium rate.
        changeInterval(computeInterval(false));
    }

    private Set<CloudWorkspaceService> collectItems(WorkspaceLocalDataManager rootFolder, Set<UUID> ids) {
        HashSet<CloudWorkspaceService> copy = new HashSet<>();
        synchronized (rootFolder.getStateLock()) {
            for (UUID id : ids) {
                // Ids that no longer resolve are skipped, so an item removed between the two lock
                // sections is ignored.
                rootFolder.findService(id).ifPresent(copy::add);
            }
        }
        return copy;
    }
}
