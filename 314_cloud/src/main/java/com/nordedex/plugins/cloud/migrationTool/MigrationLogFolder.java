/*
 * Finds or creates the folder that holds migration summary documents. It prefers a folder in the
 * cloud workspace and falls back to a folder in local documents. The workspace and connection are
 * fetched once in the constructor. The folder is resolved lazily by ensureFolder and cached in a
 * field, so later calls reuse it. When a cloud folder is newly created, every organization admin
 * is granted access to it. saveDocument copies a document into the folder; if a cloud save fails,
 * it switches to the local folder and saves again.
 */
package com.nordedex.plugins.cloud.migrationTool;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.model.Principal;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.client.nucleus.UserNames;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.primitives.FolderAccess;
import com.nordedex.plugins.cloud.primitives.Permission;
import com.nordedex.plugins.cloud.primitives.UserList;

import java.util.HashMap;
import java.util.Map;

import jebl.util.ProgressListener;

class MigrationLogFolder {
    /**
     * The same name is used for the cloud and local folders and is also shown to users in
     * MigrationToolOptions.
     */
    static final String FOLDER_NAME = "Shared Database Migration Logs";

    private final CloudWorkspaceService workspace;
    private final NucleusCloudConnection connection;
    /**
     * Null until ensureFolder or useLocalFolder resolves it. It can stay null when neither folder
     * could be found or created.
     */
    private WritableDatabaseService folder;

    public MigrationLogFolder() {
        try {
            workspace = CloudWorkspaces.getCloudWorkspace();
            connection = CloudWorkspaces.getCloudConnection();
        } catch (DocumentOperationException e) {
            // Turns the checked exception into an unchecked one, so a MigrationReport, which
            // builds one of these, cannot be constructed without a cloud connection.
            throw new IllegalStateException("Failed to obtain workspace service and cloud connection", e);
        }
    }

    public void ensureFolder() {
        // The cached folder short-circuits this method, so the permission setup below only runs
        // for a folder created here.
        if (this.folder != null) {
            return;
        }
        try {
            this.folder = workspace.getChildService(FOLDER_NAME);

            if (this.folder == null) {
                this.folder = workspace.createCloudFolder(FOLDER_NAME);
                // Translate permissions for org admins onto the folder
                CloudWorkspaceService cloudFolder = (CloudWorkspaceService) this.folder;
                // Starts from the folder's current permissions, so existing entries are kept and
                // only admin entries are added or replaced.
                FolderAccess access = connection.getFolderAccess(ProgressListener.EMPTY, cloudFolder.getFolderId());
                Map<ExtendedPrincipal, Permission> permissions = new HashMap<>(access.permissions);

                UserList users = connection.getUsers(ProgressListener.EMPTY);
                for (UserList.Entry user : users.entries) {
                    // The role is matched by exact string, and users with other roles get no entry
                    // here.
                    if (user.role.equals("orgAdmin")) {
                        ExtendedPrincipal adminPrincipal = ExtendedPrincipal.of(user.id, Principal.PrincipalTypeEnum.USER,
                                UserNames.of(user.firstName, user.lastName));
                        // Each admin gets the same Permission value, replacing any entry they
                        // already had.
                        permissions.put(adminPrincipal, new Permission(true, true, true, false));
                    }
                }

                connection.setFolderPermissions(ProgressListener.EMPTY, cloudFolder.getFolderId(), permissions);
            }
        } catch (DatabaseServiceException e) {
            // A DatabaseServiceException at any step above, including the permission setup,
            // switches to the local folder.
            Logs.warning("Failed to create a Cloud folder for migration logs, using local folder instead. Error was: %s", e.getMessage());
            useLocalFolder();
        }
    }

    private void useLocalFolder() {
        try {
            WritableDatabaseService service = (WritableDatabaseService)PluginUtilities.getGeneiousService("LocalDocuments");
            // Without a local documents service, the folder field is left as it was.
            if (service == null) {
                return;
            }
            folder = service.getChildService(FOLDER_NAME);
            if (folder == null) {
                folder = service.createChildFolder(FOLDER_NAME);
            }
        } catch (DatabaseServiceException e) {
            Logs.warning("Failed to create a Local folder for migration logs, no logs will be recorded. Error was: %s", e.getMessage());
        }
    }

    public void saveDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
        ensureFolder();
        if (folder == null) {
            Logs.severe("Not saving document %s because no folder was created for the reports.", document.getName());
            return;
        }
        try {
            folder.addDocumentCopy(document, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            // A failure in a local folder is final and reaches the caller.
            if (folder.isLocal()) {
                throw new DocumentOperationException(e);
            }
            // Switches to the local folder and repeats the save through the same method.
            useLocalFolder();
            saveDocument(document);
        }
    }
}
