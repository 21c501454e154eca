/*
 * Event payload carrying one workspace service that may be null, so receivers must check the field
 * before use.
 */
package com.nordedex.plugins.cloud.workspace.events;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;

import javax.annotation.Nullable;

public final class ServiceHolder {
    @Nullable
    public final CloudWorkspaceService service;

    public ServiceHolder(@Nullable CloudWorkspaceService service) {
        this.service = service;
    }
}
