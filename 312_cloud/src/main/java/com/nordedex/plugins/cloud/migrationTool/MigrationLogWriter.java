/*
 * Finds or creates a folder named LOG_FOLDER_NAME to hold migration log documents, and copies
 * documents into it. The folder is first sought or created under the cloud workspace. A newly
 * created cloud folder keeps its default access controls and gains entries for each organisation
 * administrator. If the cloud step fails, the same folder name is used under the local documents
 * service instead. The chosen folder is cached in logFolder, and saveDocument calls
 * ensureLogFolder before every save.
 */
package com.nordedex.plugins.cloud.migrationTool;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.model.PrincipalType;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.client.nucleus.NameFormatter;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.AccessControls;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.primitives.UserList;
import com.nordedex.plugins.cloud.primitives.PermissionEntry;

import java.util.HashMap;

import jebl.util.ProgressListener;

/**
 * Handles writing documents into the log folder that is created for the migration tool
 *
 */
class MigrationLogWriter {

    static final String LOG_FOLDER_NAME = "Shared Database Migration Logs";

    private final CloudWorkspaceService workspaceService;
    private final NucleusCloudConnection connection;
    private WritableDatabaseService logFolder;

    /**
     * The workspace service and connection are fetched once here. A DocumentOperationException
     * from either becomes an unchecked IllegalStateException, so construction fails instead of
     * leaving the final fields unset.
     */
    public MigrationLogWriter() {
        try {
            this.workspaceService = CloudServices.getWorkspaceService();
            this.connection = CloudServices.getConnection();
        } catch (DocumentOperationException e) {
            throw new IllegalStateException("Failed to obtain workspace service and cloud connection", e);
        }
    }

    public void ensureLogFolder() {
        // Once a folder is cached, cloud or local, no further lookup happens on later calls.
        if (this.logFolder != null) {
            return;
        }
        /* -- If the folder does not exist, create it under the cloud workspace service */
        try {
            // An existing child folder with this name is reused as it is; access controls are only
            // set on a folder created here.
            this.logFolder = workspaceService.getChildService(LOG_FOLDER_NAME);
            if (this.logFolder == null) {
                this.logFolder = workspaceService.createCloudFolder(LOG_FOLDER_NAME);

                // The cast relies on createCloudFolder returning a CloudWorkspaceService, whose
                // folder id is needed to read and write the access controls.
                final CloudWorkspaceService workspace = (CloudWorkspaceService) this.logFolder;
                //get the access controls that the new folder currently has
                AccessControls existingFolderAccessControls = connection.getAccessControls(ProgressListener.EMPTY, workspace.getFolderId());
                //copy the access controls that were created by default and overwrite the folder controls

                final HashMap<ExtendedPrincipal, PermissionEntry> permissionMap = new HashMap<>(existingFolderAccessControls.permissions);

                //give all organisation administrators access to the folder
                final UserList allUsers = connection.getOrganizationUsers(ProgressListener.EMPTY);
                for (UserList.User user : allUsers.users) {
                    // Only users whose role is exactly "orgAdmin" get an entry; put replaces any
                    // default entry for an equal principal.
                    if (user.role.equals("orgAdmin")) {
                        permissionMap.put(
                                ExtendedPrincipal.create(
                                        user.id, PrincipalType.USER, NameFormatter.fullName(user.firstName, user.lastName)
                                ), new PermissionEntry(true, true, true, false));
                    }
                }
                // The map sent here is a copy of the folder's default permissions plus the
                // administrator entries added above.
                connection.setAccessControls(ProgressListener.EMPTY, workspace.getFolderId(), permissionMap);
            }
        } catch (DatabaseServiceException e) {
            // Any DatabaseServiceException in this block switches to the local folder, including
            // one thrown after the cloud folder was already created and cached.
            Logs.warning("Failed to create a Cloud folder for migration logs, using local folder instead. Error was: %s", e.getMessage());
            useLocalLogFolder();
        }
    }

    /**
     * Looks up the service registered as "LocalDocuments" and finds or creates the log folder
     * under it. If that service is absent, or a lookup or creation fails, logFolder keeps its
     * previous value.
     */
    private void useLocalLogFolder() {
        try {
            WritableDatabaseService localService = (WritableDatabaseService) PluginUtilities.getGeneiousService("LocalDocuments");
            if (localService == null) {
                return;
            }
            this.logFolder = localService.getChildService(LOG_FOLDER_NAME);
            if (this.logFolder == null) {
                this.logFolder = localService.createChildFolder(LOG_FOLDER_NAME);
            }
        } catch (DatabaseServiceException e) {
            Logs.warning("Failed to create a Local folder for migration logs, no logs will be recorded. Error was: %s", e.getMessage());
        }
    }

    public void saveDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        ensureLogFolder();

        // A null folder means no folder could be set, so the document is dropped and a severe log
        // entry is written instead of throwing.
        if (this.logFolder == null) {
            Logs.severe("Not saving document %s because no folder was created for the reports.", document.getName());
            return;
        }

        try {
            logFolder.addDocumentCopy(document, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            // A failure in a local folder is rethrown as a DocumentOperationException. A failure
            // in a cloud folder switches logFolder to the local folder and calls saveDocument
            // again.
            if(logFolder.isLocal()) {
                throw new DocumentOperationException(e);
            } else { // fall back to the local folder and retry
                useLocalLogFolder();
                saveDocument(document);
            }
        }

    }
}
