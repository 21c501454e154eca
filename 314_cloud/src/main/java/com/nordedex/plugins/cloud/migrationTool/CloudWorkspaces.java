/*
 * Locates the cloud services the migration tool needs, through static lookups that throw
 * DocumentOperationException with a user-facing message instead of returning nothing.
 * getCloudWorkspace takes the first CloudWorkspaceService among the children of the service
 * registered as "CloudDocuments". getCloudConnection starts from that workspace's client and
 * strips CloudClientDecorator layers until it reaches a NucleusCloudConnection. getSharedDatabase
 * picks a writable database root that also provides users and permissions, matching it by folder
 * name or unique ID.
 */
package com.nordedex.plugins.cloud.migrationTool;

import com.nordedex.geneious.privateApi.plugin.UserAndPermissionsProvider;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.client.CloudClientDecorator;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;

import java.util.List;

import javax.annotation.Nullable;

class CloudWorkspaces {
    public static CloudWorkspaceService getCloudWorkspace() throws DocumentOperationException {
        // The cast expects the service registered under "CloudDocuments" to be a
        // NucleusCloudService.
        NucleusCloudService generiousDocumentsDbService = (NucleusCloudService) ServiceUtilities.getService("CloudDocuments");

        CloudWorkspaceService firstWorkspace = null;
        // Only the first matching child is used, and any later workspace children are ignored.
        for (GeneiousService s : generiousDocumentsDbService.getChildServices()) {
            if (s instanceof CloudWorkspaceService) {
                firstWorkspace = (CloudWorkspaceService) s;
                break;
            }
        }

        if (firstWorkspace == null) {
            throw new DocumentOperationException("Cloud workspace is not available; either you are not signed in or cloud workspace is incorrectly configured.");
        }

        return firstWorkspace;
    }

    public static NucleusCloudConnection getCloudConnection() throws DocumentOperationException {
        CloudClient clientOrDecorator = getCloudWorkspace().getClientProvider().getClient();
        NucleusCloudConnection clientConnection = null;

        // Unwrap decorators until the underlying Nucleus connection is reached
        do {
            // Each pass removes one decorator layer. A decorator wrapping a decorator wrapping the
            // connection takes two passes before the instanceof check below matches, and a client
            // that is already the connection matches on the first pass.
            if (clientOrDecorator instanceof CloudClientDecorator) {
                clientOrDecorator = ((CloudClientDecorator) clientOrDecorator).delegate;
            }

            if (clientOrDecorator instanceof NucleusCloudConnection) {
                clientConnection = (NucleusCloudConnection) clientOrDecorator;
                break;
            }
        } while (clientOrDecorator != null);

        if (clientConnection == null) {
            throw new DocumentOperationException("Could not obtain Nucleus Cloud connection.");
        }

        return clientConnection;
    }

    @Nullable
    public static GeneiousService getSharedDatabase(String folderNameOrUniqueId) throws DocumentOperationException {
        List<WritableDatabaseService> dbServices = PluginUtilities.getWritableDatabaseServiceRoots();

        // Only roots that implement UserAndPermissionsProvider count as shared databases, and the
        // first one whose folder name or unique ID equals the argument is returned.
        for (WritableDatabaseService dbS : dbServices) {
            if (dbS instanceof UserAndPermissionsProvider) {
                if (dbS.getFolderName().equals(folderNameOrUniqueId) || dbS.getUniqueID().equals(folderNameOrUniqueId)) {
                    return dbS;
                }
            }
        }

        throw new DocumentOperationException("Shared Database (" + folderNameOrUniqueId + ") is not available; either you are disconnected/offline or connection is incorrectly configured.");
    }
}
