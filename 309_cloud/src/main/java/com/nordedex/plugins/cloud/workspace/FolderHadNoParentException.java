/*
 * Checked exception that carries the cloud workspace service whose folder had no parent, so
 * handlers can act on that service.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;

public class FolderHadNoParentException extends Exception {
    public final CloudWorkspaceService service;

    public FolderHadNoParentException(CloudWorkspaceService service) {
        this.service = service;
    }
}
