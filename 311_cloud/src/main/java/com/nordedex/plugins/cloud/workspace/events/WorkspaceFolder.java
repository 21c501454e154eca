/*
 * Pairs a folder UUID with the workspace service behind it and a flag marking the folder as local.
 * The constructor is private, so instances come only from three factories, each rejecting a null
 * service. The first accepts any id and service. The second also requires that the service has no
 * parent yet. The third takes the id from the service's parent and sets the local flag.
 */
package com.nordedex.plugins.cloud.workspace.events;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.google.common.base.Preconditions;

import java.util.UUID;

public final class WorkspaceFolder {
    public final UUID id;
    public final CloudWorkspaceService service;
    public final boolean local;

    private WorkspaceFolder(UUID id, CloudWorkspaceService service, boolean local) {
        this.id = id;
        this.service = service;
        this.local = local;
    }

    public static WorkspaceFolder of(UUID id, CloudWorkspaceService service) {
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(service);
        return new WorkspaceFolder(id, service, false);
    }

    public static WorkspaceFolder createNewFolder(UUID id, CloudWorkspaceService service) {
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(service);
        Preconditions.checkArgument(service.getParentService() == null, "New folder must not have a parent folder already");
        return new WorkspaceFolder(id, service, false);
    }

    public static WorkspaceFolder fromExistingLocal(CloudWorkspaceService service) {
        Preconditions.checkNotNull(service);
        Preconditions.checkArgument(service.findParentService().isPresent(), "A pre-existing local folder must have a valid parent folder");
        // The id comes from the parent service's folder, not from the service passed in.
        UUID id = service.findParentService().get().getFolderId();
        return new WorkspaceFolder(id, service, true);
    }
}
