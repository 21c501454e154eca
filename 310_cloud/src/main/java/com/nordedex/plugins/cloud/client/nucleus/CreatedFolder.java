/*
 * Pairs the server response for a newly created folder with the spec that requested it and the
 * instant taken just before the create call, so createFolders can map each result back.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.plugins.cloud.workspace.requests.FolderRequest;

import java.time.Instant;

class CreatedFolder {
    final FolderDetails details;
    final FolderRequest.FolderSpec folderSpec;
    final Instant createdAt;
    final FolderManager folderManager;

    CreatedFolder(FolderManager folderManager, FolderDetails details, FolderRequest.FolderSpec folderSpec, Instant createdAt) {
        this.folderManager = folderManager;
        this.details = details;
        this.folderSpec = folderSpec;
        this.createdAt = createdAt;
    }
}
