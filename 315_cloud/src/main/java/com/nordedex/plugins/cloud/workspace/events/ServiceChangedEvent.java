/*
 * Event carrying the service that changed. The service may be null, so any code that reads it must
 * allow for null.
 */
package com.nordedex.plugins.cloud.workspace.events;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;

import javax.annotation.Nullable;

public final class ServiceChangedEvent {
    @Nullable
    public final CloudWorkspaceService service;

    public ServiceChangedEvent(@Nullable CloudWorkspaceService service) {
        this.service = service;
    }
}
