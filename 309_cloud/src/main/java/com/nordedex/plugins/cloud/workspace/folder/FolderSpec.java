package com.nordedex.plugins.cloud.workspace.folder;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Specifies all the identifying information for a folder
 */
public final class FolderSpec {
    public final UUID id;
    public final boolean isLocal;
    public final CloudWorkspaceService service;

    /**
     * Private so that instances only come from the factories, which check their arguments.
     */
    private FolderSpec(UUID id, CloudWorkspaceService service, boolean isLocal) {
        this.id = id;
        this.service = service;
        this.isLocal = isLocal;
    }

    public static FolderSpec create(UUID id, CloudWorkspaceService service) {
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(service);

        return new FolderSpec(id, service, false);
    }

    /**
     * Builds a spec for a folder that was just created and so doesn't have a parent folder yet.
     */
    public static FolderSpec createNew(UUID id, CloudWorkspaceService service) {
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(service);
        Preconditions.checkArgument(service.getParentService() == null, "New folder must not have a parent folder already");

        return new FolderSpec(id, service, false);
    }

    /**
     * Builds a spec for a local folder
     */
    public static FolderSpec forExistingLocal(CloudWorkspaceService service) {
        Preconditions.checkNotNull(service);
        // Checked before the get() below so a missing parent fails with this message instead of a
        // bare exception.
        Preconditions.checkArgument(service.getParentWorkspace().isPresent(), "A pre-existing local folder must have a valid parent folder");

        UUID id = service.getParentWorkspace().get().getCloudFolderId();
        return new FolderSpec(id, service, true);
    }
}
