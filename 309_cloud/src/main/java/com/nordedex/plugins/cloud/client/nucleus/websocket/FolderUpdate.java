/*
 * Wraps a loaded folder snapshot as a StateAction for the workspace store, either the whole
 * hierarchy or one folder's subtree. When a manager is given, the constructor records the store's
 * state hash. getId returns that hash, and WorkspaceSyncManager.applyStateUpdate drops the update
 * if the store has changed since then. A null manager, as buildSyncEvent passes for the first root
 * sync, gives a null id that is never checked.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager2;
import com.nordedex.plugins.cloud.workspace.NamedRunnableList;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.SyncSnapshot;

import java.util.UUID;

import javax.annotation.Nullable;

public abstract class FolderUpdate implements StateAction, IdProvider {
    // Workspace state hash at creation time; null means the update is applied without this check
    @Nullable
    private final Integer stateHash;

    /**
     * The hash is taken before the update is queued, so any state change applied meanwhile makes
     * this update's id stale.
     */
    protected FolderUpdate(@Nullable CloudWorkspaceManager topWorkspaceManager) {
        this.stateHash = topWorkspaceManager == null ? null :
                topWorkspaceManager.getStore().computeStateHash();
    }

    @Override
    public Integer getId() {
        return stateHash;
    }

    /**
     * Whole-hierarchy update: the processor replaces its parent-to-children map with this snapshot
     * and counts down the initial sync latch once it is handled.
     */
    public static class FullFolderUpdate extends FolderUpdate {
        public final SyncSnapshot folderHierarchy;

        public FullFolderUpdate(SyncSnapshot folderHierarchy, @Nullable CloudWorkspaceManager topWorkspaceManager) {
            super(topWorkspaceManager);
            this.folderHierarchy = folderHierarchy;
        }

        @Override
        public void applyToState(CloudWorkspaceManager2 workspace, NamedRunnableList todo) {
            workspace.syncFolderHierarchy(folderHierarchy, todo);
        }

        @Override
        public String toString() {
            // The item count is the number of parent keys in foldersByParent, not the number of
            // folders in the tree.
            return "FullFolderUpdate{" +
                    "folderHierarchy=" + folderHierarchy.foldersByParent.size() + " items" +
                    ", folderHierarchy.time=" + folderHierarchy.time +
                    ", }";
        }
    }

    /**
     * Subtree update for folderId: the processor merges its map into the known hierarchy instead
     * of replacing it.
     */
    public static class SubfolderUpdate extends FolderUpdate {
        public final FolderDto folder;
        public final SyncSnapshot folderHierarchy;
        public final UUID folderId;

        public SubfolderUpdate(FolderDto folder, SyncSnapshot folderHierarchy, UUID folderId,
                 @Nullable CloudWorkspaceManager topWorkspaceManager) {
            super(topWorkspaceManager);
            this.folder = folder;
            this.folderHierarchy = folderHierarchy;
            this.folderId = folderId;

        }

        @Override
        public void applyToState(CloudWorkspaceManager2 workspace, NamedRunnableList todo) {
            workspace.addFolderSubtree(folder, folderHierarchy, folderId, todo);
        }

        @Override
        public String toString() {
            return "SubfolderUpdate{" +
                    "folderHierarchy=" + folderHierarchy.foldersByParent.size() + " items" +
                    ", folderHierarchy.time=" + folderHierarchy.time +
                    ", }";
        }
    }
}
