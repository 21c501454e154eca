/*
 * Immutable holder pairing the server's details for a newly created folder with the request node
 * it was created from and the instant taken just before the create call, so createFolders can map
 * each result back to its node.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.plugins.cloud.workspace.requests.FolderTreeRequest;

import java.time.Instant;

class CreatedFolder {

    final FolderDetails folder;
    final FolderTreeRequest.FolderNode node;
    final Instant createdAt;

    CreatedFolder(NucleusFolderService nucleusFolderService, FolderDetails folderDetails, FolderTreeRequest.FolderNode node, Instant createdAt) {
        this.folder = folderDetails;
        this.node = node;
        this.createdAt = createdAt;
    }
}
