/*
 * Immutable description of a cloud folder. The constructor rejects null for every reference
 * argument except the folder-view document id. Equality and hashing use only the id, so two
 * instances with the same id but different names or update times count as one entry in a HashSet
 * or as one map key.
 */
package com.nordedex.plugins.cloud.workspace.dto;

import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.FolderViewDocumentDetails;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

public final class FolderDTO {

    public final UUID parentId;
    public final UUID id;
    public final String name;
    public final boolean flagged;

    public final AccessRights permissions;
    public final FolderViewDocumentDetails documentDetails;
    public final FolderColor color;
    /**
     * Boxed type, but it is always set from a primitive boolean in the constructor, so it is never
     * null.
     */
    public final Boolean shared;

    public final Instant remoteUpdateTime;

    public FolderDTO(UUID parentId, UUID id, String name, boolean flagged, AccessRights permissions,
            @Nullable UUID folderViewDocumentId, FolderColor color, boolean shared, Instant remoteUpdateTime) {
        this.parentId = Preconditions.checkNotNull(parentId);
        this.id = Preconditions.checkNotNull(id);
        this.name = Preconditions.checkNotNull(name);
        this.flagged = flagged;
        this.permissions = Preconditions.checkNotNull(permissions);
        // The nullable folder-view document id is wrapped instead of stored directly, so
        // documentDetails itself is never null even when the id is.
        this.documentDetails = new FolderViewDocumentDetails(folderViewDocumentId);
        this.color = Preconditions.checkNotNull(color);
        this.shared = shared;
        this.remoteUpdateTime = Preconditions.checkNotNull(remoteUpdateTime);
    }

    @Override
    public String toString() {
        return "FolderDTO{" +
               "parentId=" + parentId +
               ", id=" + id +
               ", folderName=" + name +
               ", sharingPermissions=" + permissions +
               ", folderViewDocumentDetails=" + documentDetails +
               ", color=" + color +
               ", isShared=" + shared +
               ", remoteUpdateTime=" + remoteUpdateTime +
               '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FolderDTO folderDTO = (FolderDTO)o;
        // Only id is compared and every other field is ignored, which matches hashCode below.
        return Objects.equals(id, folderDTO.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
