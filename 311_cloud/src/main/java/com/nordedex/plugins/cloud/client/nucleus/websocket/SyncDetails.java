/*
 * Values published by the folder sync, either a single folder's data or a whole hierarchy
 * snapshot.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.FolderSnapshot;

/**
 * A container class for data for the folder system's state at a point in time
 */
public class SyncDetails {
    /**
     * Result that carries data for a single folder.
     */
    public static class FolderDetails extends SyncDetails {
        public final FolderDto folderInfo;

        public FolderDetails(FolderDto folderInfo) {
            this.folderInfo = folderInfo;
        }
    }

    /**
     * Result of a full sync, wrapping the hierarchy fetched under the root folder.
     */
    public static class FullDetails extends SyncDetails {
        public final FolderSnapshot folderHierarchy;

        public FullDetails(FolderSnapshot folderHierarchy) {
            this.folderHierarchy = folderHierarchy;
        }

        @Override
        public String toString() {
            // Reports foldersByParentId.size() as the item count, with the snapshot time, rather
            // than printing the whole hierarchy.
            return "FullDetails{" +
                    "folderHierarchy=" + folderHierarchy.foldersByParentId.size() + " items" + ", folderHierarchy.time=" + folderHierarchy.snapshotTime + ", " +
                    '}';
        }
    }
}
