/*
 * Immutable description of one cloud folder: parent and own ids, name, permissions, view-document
 * details, colour, shared flag and the time it last changed remotely. The constructor rejects null
 * for every object argument except the view document id. That id is wrapped in a
 * FolderViewDocumentDetails even when it is null, so the details field itself is never null.
 */
package com.nordedex.plugins.cloud.workspace.model;

import com.nordedex.plugins.cloud.primitives.AccessPermissions;
import com.nordedex.plugins.cloud.primitives.CloudName;
import com.nordedex.plugins.cloud.primitives.FolderViewDocumentDetails;
import com.nordedex.plugins.cloud.primitives.HexColor;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.UUID;

import javax.annotation.Nullable;

public final class FolderDto {
    public final UUID parentId;
    public final UUID folderId;
    public final CloudName folderName;
    public final AccessPermissions folderPermissions;
    public final FolderViewDocumentDetails viewDocumentDetails;
    public final HexColor color;
    /**
     * Boxed type, but it is always set from a primitive boolean in the constructor, so it is never
     * null.
     */
    public final Boolean shared;
    public final Instant remoteUpdateTime;

    public FolderDto(UUID parentId, UUID folderId, CloudName folderName, AccessPermissions folderPermissions, @Nullable UUID viewDocumentId, HexColor color, boolean shared, Instant remoteUpdateTime) {
        this.parentId = Preconditions.checkNotNull(parentId);
        this.folderId = Preconditions.checkNotNull(folderId);
        this.folderName = Preconditions.checkNotNull(folderName);
        this.folderPermissions = Preconditions.checkNotNull(folderPermissions);
        this.viewDocumentDetails = new FolderViewDocumentDetails(viewDocumentId);
        this.color = Preconditions.checkNotNull(color);
        this.shared = shared;
        this.remoteUpdateTime = Preconditions.checkNotNull(remoteUpdateTime);
    }

    @Override
    public String toString() {
        // Some labels differ from the field names (id, folderViewDocumentDetails, isShared), so
        // search log output by these labels.
        return "FolderDTO{" +
                "parentId=" + parentId +
                ", id=" + folderId +
                ", folderName=" + folderName +
                ", folderPermissions=" + folderPermissions +
                ", folderViewDocumentDetails=" + viewDocumentDetails +
                ", color=" + color +
                ", isShared=" + shared +
                ", remoteUpdateTime=" + remoteUpdateTime +
                '}';
    }
}
