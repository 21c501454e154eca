/*
 * Carries the remote state of one folder: its parent and own UUID, name, public and shared flags,
 * access rights, view-document details, color and remote update time. The constructor throws
 * NullPointerException for a null parent id, id, name, permissions, color or update time, so these
 * are always set on a built instance. equals and hashCode look only at the id, so two snapshots of
 * one folder that differ in name or time compare equal and take one slot in a set.
 */
package com.nordedex.plugins.cloud.workspace.model;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.ViewDocumentDetails;

public final class FolderDto {
    public final UUID parentId;
    public final UUID id;
    public final String folderName;
    public final boolean isPublic;
    public final AccessRights folderPermissions;
    public final ViewDocumentDetails viewDocumentDetails;
    public final FolderColor color;
    public final Boolean isShared;
    public final Instant remoteUpdateTime;

    public FolderDto(UUID parentId, UUID id, String folderName, boolean isPublic, AccessRights folderPermissions, @Nullable UUID viewDocumentId, FolderColor color, boolean isShared, Instant remoteUpdateTime) {
        this.parentId = Preconditions.checkNotNull(parentId);
        this.id = Preconditions.checkNotNull(id);
        this.folderName = Preconditions.checkNotNull(folderName);
        this.isPublic = isPublic;
        this.folderPermissions = Preconditions.checkNotNull(folderPermissions);
        // A null view document id is accepted and still wrapped, so viewDocumentDetails itself is
        // never null.
        this.viewDocumentDetails = new ViewDocumentDetails(viewDocumentId);
        this.color = Preconditions.checkNotNull(color);
        this.isShared = isShared;
        this.remoteUpdateTime = Preconditions.checkNotNull(remoteUpdateTime);
    }

    @Override
    public String toString() {
        return "FolderDTO{" +
                "parentId=" + parentId +
                ", id=" + id +
                ", folderName=" + folderName +
                ", folderPermissions=" + folderPermissions +
                ", folderViewDocumentDetails=" + viewDocumentDetails +
                ", color=" + color +
                ", isShared=" + isShared +
                ", remoteUpdateTime=" + remoteUpdateTime +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FolderDto folderDto = (FolderDto) o;
        // Only the id is compared, matching hashCode, which hashes that same single field.
        return Objects.equals(id, folderDto.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
