/*
 * Wraps a fetched folder tree as a queued update that, when executed, hands the tree to the local
 * workspace data manager, either for the whole workspace or for one subfolder. Each update can
 * carry a version stamp, which is the local root folder's state hash taken when the update object
 * is built. Before executing an update, the event processor compares that stamp with the current
 * hash and drops the update if they differ. A null stamp skips the check.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.workspace.CallbackRegistry;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.WorkspaceLocalDataManager;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;
import com.nordedex.plugins.cloud.workspace.dto.FolderTreeSnapshot;

import java.util.UUID;

import javax.annotation.Nullable;

public abstract class FolderSyncUpdate implements LocalWorkspaceRequestExecutor, WorkspaceVersioned {
  @Nullable
  private final Integer workspaceVersion;

  protected FolderSyncUpdate(@Nullable CloudWorkspace workspace) {
    // A null workspace gives a null version, so the update is applied no matter what local changes
    // happen after it is built.
    this.workspaceVersion = workspace == null ? null : workspace.getRootFolder().computeStateHash();
  }

  @Override
  public Integer getWorkspaceVersion() {
    return workspaceVersion;
  }

  /**
   * An update on workspace data for any number of folders
   */
  public static class FullFolderUpdate extends FolderSyncUpdate {
    public final FolderTreeSnapshot folderHierarchy;

    public FullFolderUpdate(FolderTreeSnapshot folderHierarchy, @Nullable CloudWorkspace workspace) {
      super(workspace);
      this.folderHierarchy = folderHierarchy;
    }

    @Override
    public void execute(WorkspaceLocalDataManager workspaceRoot, CallbackRegistry callbackRegistry) {
      workspaceRoot.applyFolderTree(folderHierarchy, callbackRegistry);
    }

    @Override
    public String toString() {
      // The reported item count is the number of parent entries in the snapshot map, not the
      // number of folders.
      return "FullFolderUpdate{" +
              "folderHierarchy=" + folderHierarchy.foldersByParent.size() + " items" +
              ", folderHierarchy.time=" + folderHierarchy.timestamp +
              ", " + '}';
    }
  }

  /**
   * An update on the workspace data for a subfolder
   */
  public static class SubfolderUpdate extends FolderSyncUpdate {
    public final FolderDTO folder;
    public final FolderTreeSnapshot folderHierarchy;
    public final UUID folderId;
  
    public SubfolderUpdate(FolderDTO folder, FolderTreeSnapshot folderHierarchy, UUID folderId, @Nullable CloudWorkspace workspace) {
      super(workspace);
      this.folder = folder;
      this.folderHierarchy = folderHierarchy;
      this.folderId = folderId;
    }
  
    @Override
    public void execute(WorkspaceLocalDataManager workspaceRoot, CallbackRegistry callbackRegistry) {
      // folder is the server record of the subfolder itself, and folderHierarchy is the subtree
      // fetched beneath folderId.
      workspaceRoot.applySubfolderTree(folder, folderHierarchy, folderId, callbackRegistry);
    }

    @Override
    public String toString() {
      // As above, the count is the number of parent keys in the snapshot map.
      return "SubfolderUpdate{" +
              "folderHierarchy=" + folderHierarchy.foldersByParent.size() +  " items" +
              ", folderHierarchy.time=" + folderHierarchy.timestamp +
              ", " + '}';
    }
  }
}
