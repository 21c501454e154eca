/*
 * Copies a shared database into a cloud organization workspace as a document operation that needs
 * no selected documents. After checking the options, the cloud session, the database type, the
 * workspace kind and the user's permissions, it works in a fixed order. It can first delete
 * documents left by an earlier migration of the same database. It then creates missing cloud users
 * from the user mapping, creates groups and adds their members, and walks the folder tree. During
 * that walk it creates cloud folders, copies colors and group permissions, and queues every
 * document, which is finally uploaded in one batch. The order matters: group membership needs the
 * cloud users to exist, and folder permissions look up cloud groups by name. Each queued document
 * is tagged with the source database's name, and the cleanup search matches on that tag.
 */
package com.nordedex.plugins.cloud.migrationTool;

import com.nordedex.geneious.privateApi.plugin.UserAndPermissionsProvider;
import com.nordedex.geneious.publicapi.components.Badge;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.model.ApiPermissions;
import com.nordedex.nucleus.rest.model.DeletionStatusType;
import com.nordedex.nucleus.rest.model.GroupDetails;
import com.nordedex.nucleus.rest.model.PrincipalType;
import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.AccessLevel;
import com.nordedex.plugins.cloud.primitives.FolderAccessControl;
import com.nordedex.plugins.cloud.primitives.OrganizationUsers;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.workspace.model.DocumentSearchResult;
import com.nordedex.plugins.cloud.workspace.search.FieldCondition;
import com.nordedex.plugins.cloud.workspace.search.SearchQuery;
import com.google.common.base.Strings;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class MigrationToolOperation extends DocumentOperation {

    public static final String UNIQUE_ID = "SharedDatabaseCloudMigrationOperation";
    /**
     * The constructor is private, so the single shared instance below is the only one, reached
     * through getInstance.
     */
    private MigrationToolOperation() {}
    private static final MigrationToolOperation INSTANCE = new MigrationToolOperation();

    /**
     * Read once when the class loads and false unless the preference is set, so changing the
     * setting later has no effect until restart; isAvailable also allows the operation under
     * tests.
     */
    private static final boolean ENABLED = UserEditablePreferences.getBooleanSettingIfNotPresent("Cloud.EnableSharedDatabaseMigrationTool", false);

    /**
     * Key of the document field written by setSharedDatabaseSourceField and searched by
     * findPreviouslyMigratedDocuments; both must use the same key or cleanup finds nothing.
     */
    private static final String SHARED_DATABASE_SOURCE_KEY = "shared_database_source";

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new MigrationToolOptions();
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The action is kept out of the main menu, workflows and search, so it is only offered
        // where the host places it explicitly.
        return new GeneiousActionOptions("Migrate to Geneious Cloud...", "Migrate documents from this database to Geneious Cloud")
                .setAvailableToWorkflows(false)
                .setSearchable(false)
                .setBadge(Badge.NEW)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
    }

    @Override
    public String getHelp() {
        return "https://help.geneious.com/";
    }

    @Override
    public String getUniqueId() {
        return UNIQUE_ID;
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // No signatures means no document selection is required; performOperation ignores its
        // document array and works from the options alone.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        // Checked before anything else because every later step reads the database name, log
        // option, cleanup flag and user mapping from this options type.
        if(!(_options instanceof MigrationToolOptions)) {
            throw new DocumentOperationException("Invalid options object provided: " + _options.getClass().getName());
        }
        MigrationToolOptions options = (MigrationToolOptions) _options;
        // The warning dialog is shown only in interactive use, never under tests or scripts.
        if (!TestGeneious.isRunningTest() && !PluginUtilities.isRunningFromScript()) {
            String title = "Long operation";
            String message = "<html><strong>This operation may take a long time to complete</strong><br/><br/>" +
                    "This operation may be running for many hours, depending on the speed of your connection and size of the database.<br/><br/>" +
                    "We highly recommend keeping your computer turned on and connected to the internet to avoid needing to restart the migration process." + 
                    "</html>";
            Dialogs.showContinueCancelDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
        }

        String sharedDatabaseName = options.getSharedDatabaseName();
        // A null or empty name fails here, before any network call, since the shared service is
        // looked up by this name.
        if (Strings.isNullOrEmpty(sharedDatabaseName)) {
            throw new DocumentOperationException("<html><strong>No Shared Database was specified</strong><br/><br/>" +
                    "The name of the shared database you want to migrate data from must be set in the options before running this tool.</html>");
        }
        // Six weighted subtasks that add up to 1.0, in this order: connection checks, cleanup,
        // users and groups at 0.01 each, then the folder walk at 0.17 and the document upload at
        // 0.8. Every later beginSubtask call advances to the next weight, so adding or removing a
        // call shifts every following weight.
        CompositeProgressListener taskCompositeProgressListener = new CompositeProgressListener(progressListener, 0.01, 0.01, 0.01, 0.01, 0.17, 0.8);
        taskCompositeProgressListener.beginSubtask("Checking connection status");

        taskCompositeProgressListener.setMessage("Checking Geneious Cloud connection status");
        CloudWorkspaceService cloudRoot = MigrationServices.getCloudWorkspaceService();

        NucleusCloudConnection connection = MigrationServices.getCloudConnection();
        try {
            // Used only as a liveness check: a ClientException here means there is no usable
            // session, and it is turned into a user-facing error before any data is touched.
            connection.getCurrentSession();
        } catch (ClientException e) {
            throw new DocumentOperationException("<html><strong>Geneious Cloud could not connect</strong><br/><br/>" +
                    "Please ensure you are connected and logged into Geneious Cloud and try again. Error was: " + e.getMessage()+ "</html>");
        }

        taskCompositeProgressListener.setMessage("Checking Shared Database connection status");
        GeneiousService sharedService = MigrationServices.getSharedDatabaseService(sharedDatabaseName);
        // The service must be both a permissions provider, for users, groups and folder
        // permissions, and a writable database, for folders and documents; a null lookup also
        // fails this test and is reported as "null".
        if (!(sharedService instanceof UserAndPermissionsProvider) || !(sharedService instanceof WritableDatabaseService)) {
            throw new DocumentOperationException(String.format("Database that was attempted to be migrated was not the correct type. It was: %s", sharedService == null ? "null" : sharedService.getClass().getName()));
        }

        UserAndPermissionsProvider provider = ((UserAndPermissionsProvider) sharedService);
        WritableDatabaseService sharedDatabase = (WritableDatabaseService)sharedService;
        taskCompositeProgressListener.setMessage("Checking current user permissions");
        try {
            // Only organization workspaces can hold the users and groups that are created later,
            // so personal workspaces are refused here.
            if(!connection.getWorkspaceInfo(taskCompositeProgressListener).organization) {
                throw new DocumentOperationException("<html><strong>Cloud Migration is not available for Personal workspaces.</strong><br/><br/>" +
                        "If you would like to migrate your shared database to the Cloud, consider using drag n drop to transfer your documents and folders.</html>");
            }

            checkRequiredPermissions(connection);

        } catch (ClientException e) {
            throw new DocumentOperationException("Failed to check user permissions because: "+e.getMessage());
        }

        // A null MappedUser from this mapping is how both migrateUsers and migrateGroups skip a
        // shared-database user.
        UserMapping userMapping = options.getUserMapping();
        // Never filled, since the operation generates no documents, so an empty list is returned
        // on success.
        List<AnnotatedPluginDocument> results = new ArrayList<>();

        MigrationLog logger = null;
        try {
            // Stays set for the whole migration and is always reset in the finally block, whether
            // the steps succeed, fail or are canceled.
            PluginUtilities.setRunningFromScript(true);
            logger = new MigrationLog(sharedDatabaseName, options.getLogOption());
            logger.start();

            taskCompositeProgressListener.beginSubtask("Cleaning up previous migration");
            // When this step is off, its subtask is still begun, so the progress weights stay in
            // line.
            if(options.isCleanUpPreviousMigration()) {
                cleanUpPreviousMigration(connection, cloudRoot.getFolderId(), sharedDatabase.getFolderName(), taskCompositeProgressListener, logger);
            }

            taskCompositeProgressListener.beginSubtask("Migrating Database Users");
            migrateUsers(provider, connection, taskCompositeProgressListener, userMapping, logger);

            taskCompositeProgressListener.beginSubtask("Migrating Database Groups");
            migrateGroups(provider, connection, taskCompositeProgressListener, logger, sharedDatabase, userMapping);

            taskCompositeProgressListener.beginSubtask();
            WritableDatabaseService.DocumentsToAdd documentsToAdd = new WritableDatabaseService.DocumentsToAdd(new ArrayList<>());
            // The root mapping has a null color, so the cloud root's color is never changed; the
            // walk fills documentsToAdd, which is uploaded only after the whole tree has been
            // processed.
            migrateFolder(logger, connection, provider, new FolderMapping(sharedDatabase, cloudRoot, null), documentsToAdd, taskCompositeProgressListener);

            uploadDocuments(documentsToAdd, cloudRoot, taskCompositeProgressListener, logger);

            logger.info("Migration of %s into Geneious Cloud was successfully completed!", sharedDatabaseName);
            logger.writeSummary();
            logger.setSuccessful(true);
        } catch(XMLSerializationException | DatabaseServiceException e) {
            logger.error(String.format("Operation failed: %s", e.getMessage()));
            throw new DocumentOperationException(e);
        } catch(DocumentOperationException e) {
            logger.error(String.format("Operation failed: %s", e.getMessage()));
            throw e;
        } finally {
            PluginUtilities.setRunningFromScript(false);
            if(logger != null) {
                logger.finish();
                try {
                    logger.close();
                } catch(IOException e) {
                    Logs.warning("Could not close log file: "+e.getMessage());
                }
            }
            taskCompositeProgressListener.setComplete();
        }
        if(!TestGeneious.isRunningTest() && !PluginUtilities.isRunningFromScript()) {
            Dialogs.showMessageDialog("<html><strong>Migration Completed Successfully</strong><br/><br/>" +
                    "You can view a summary of the migration in your Cloud Workspace under the folder 'Shared Database Migration Logs'.</html>", "Migration Complete");
        }

        return results;
    }

    private void checkRequiredPermissions(NucleusCloudConnection connection) throws ClientException, DocumentOperationException {
        // The session's permissions are plain strings, so each required permission is compared
        // through its string value.
        Set<String> permissions = connection.getCurrentSession().getPermissions();
        Set<ApiPermissions> requiredPermissions = Set.of(ApiPermissions.MANAGE_DOCUMENT, ApiPermissions.MANAGE_FOLDER, ApiPermissions.MANAGE_ORG_GROUP, ApiPermissions.CREATE_ORG_USER, ApiPermissions.UPDATE_ORG_USER);
        List<String> missingPermissions = new ArrayList<>();
        // Every missing permission is collected instead of failing on the first one, so one error
        // lists them all. With two missing, the joined text becomes
        // "<ul><li>A</li><li>B</li></ul>".
        for (ApiPermissions permission : requiredPermissions) {
            if (!permissions.contains(permission.getValue())) {
                missingPermissions.add(permission.getValue());
            }
        }
        if (!missingPermissions.isEmpty()) {
            String message = "<html><strong>Your Geneious Cloud user does not have required permissions.</strong><br/><br/>" +
                    "Please ensure you are a Geneious Cloud workspace admin before running this operation. Missing permissions:<br/>" +
                    "<ul>" + missingPermissions.stream()
                    .collect(Collectors.joining("</li><li>", "<li>", "</li>")) + "</ul></html>";
            throw new DocumentOperationException(message);
        }
    }

    private void cleanUpPreviousMigration(NucleusCloudConnection connection, UUID rootFolderUuid, String sharedDatabaseFolderName, CompositeProgressListener progressListener, MigrationLog logger) throws ClientException {
        // Split evenly: the first half of this progress goes to searching and the second half to
        // deleting.
        CompositeProgressListener subtaskCompositeProgressListener = new CompositeProgressListener(progressListener, 0.5, 0.5);
        subtaskCompositeProgressListener.beginSubtask("Searching for previously migrated documents");
        List<DocumentSearchResult> previouslyMigratedDocuments = findPreviouslyMigratedDocuments(connection, rootFolderUuid, sharedDatabaseFolderName, subtaskCompositeProgressListener);
        // Only the document ids are needed for deletion.
        List<UUID> previouslyMigratedDocumentUuids = previouslyMigratedDocuments.stream().map(doc -> doc.summary.id).collect(Collectors.toList());
        logger.info("Found " + previouslyMigratedDocumentUuids.size() + " documents that were previously migrated documents");

        subtaskCompositeProgressListener.beginSubtask("Cleaning up " + previouslyMigratedDocuments.size() + " previously migrated documents");
        // The delete call is skipped when the search found nothing.
        if (!previouslyMigratedDocumentUuids.isEmpty()) {
            logger.info("Cleaning " + previouslyMigratedDocumentUuids.size() + " documents that were previously migrated documents to Geneious Cloud");
            connection.deleteDocuments(subtaskCompositeProgressListener, previouslyMigratedDocumentUuids);
        }
    }

    /**
     * Finds cloud documents under the given folder whose source field equals the shared database
     * folder name, the value setSharedDatabaseSourceField stored on an earlier run. Items in every
     * deletion state are included, so documents already in the trash are also found. With one
     * filter, the OR operator has no effect.
     */
    static List<DocumentSearchResult> findPreviouslyMigratedDocuments(CloudClient cloudClient, UUID rootFolderUuid, String sharedDatabaseFolderName, ProgressListener progressListener) throws ClientException {
        List<FieldCondition> filters = List.of(
                new FieldCondition(SHARED_DATABASE_SOURCE_KEY, sharedDatabaseFolderName, Condition.EQUAL)
        );
        SearchQuery searchQuery = new SearchQuery(
                filters,
                CompoundSearchQuery.Operator.OR,
                true
        );

        return cloudClient.searchDocuments(progressListener, searchQuery, rootFolderUuid, DeletionStatusType.ALL_ITEMS);
    }

    private void migrateGroups(UserAndPermissionsProvider provider, NucleusCloudConnection connection, CompositeProgressListener progressListener, MigrationLog logger, WritableDatabaseService sharedDatabase, UserMapping mapping) throws DatabaseServiceException {
        // Called after migrateUsers, so the organization user list fetched next already includes
        // users created in that step.
        List<UserAndPermissionsProvider.Group> allUserGroups = provider.getAllUserGroups();
        List<OrganizationUsers.User> users = connection.getOrganizationUsers(progressListener).users;

        // Each group adds an equal share of this subtask. An empty list gives an infinite
        // increment, but the loop then never runs.
        double progressIncrement = 1D/allUserGroups.size();
        for(UserAndPermissionsProvider.Group group : allUserGroups) {
            progressListener.setMessage(group.getGroupName());
            progressListener.addProgress(progressIncrement);

            // Groups are matched by exact name; an existing cloud group is reused and gets the
            // same member additions as a new one.
            GroupDetails cloudGroup = connection.findGroup(progressListener, group.getGroupName());
            if(cloudGroup == null) {
                logger.groupCreated(group.getGroupName());
                cloudGroup = connection.createGroup(progressListener, group.getGroupName(), "Migrated from " + sharedDatabase.getFolderName());
            } else {
                logger.groupAlreadyExists(group.getGroupName());
            }

            for(String username : group.getMembers()) {
                // Members without a mapping are skipped, and so are mapped users not found in the
                // organization list fetched before the loop.
                UserMapping.MappedUser user = mapping.getMappedUser(username);
                if (user == null) {
                    continue;
                }

                OrganizationUsers.User cloudUser = users.stream().filter(candidateUser ->
                        candidateUser.username.equals(user.getUsername())).findFirst().orElse(null);
                if (cloudUser == null) {
                    continue;
                }

                progressListener.setMessage(String.format("Adding user %s to group %s", user.getUsername(), group.getGroupName()));
                logger.info("Adding user %s to group %s", user.getUsername(), group.getGroupName());

                // Runs for every mapped member of every group, including groups that already
                // existed.
                connection.addUserToGroup(progressListener, cloudGroup, cloudUser.id);
            }
        }
    }

    private void migrateUsers(UserAndPermissionsProvider provider, NucleusCloudConnection connection, CompositeProgressListener progressListener, UserMapping mapping, MigrationLog logger) throws DatabaseServiceException, DocumentOperationException {
        // The mapping may rename users, so cloud lookups and creation use the mapped username, not
        // the shared-database one.
        List<String> allUsernames = provider.getAllUsernames();
        Map<String, String> failedUsernameReasons = new HashMap<>();
        double progressIncrement = 1D/allUsernames.size();

        // Fetched once before the loop, so each match is an exact, case-sensitive comparison
        // against this one snapshot.
        List<OrganizationUsers.User> users = connection.getOrganizationUsers(progressListener).users;
        for(String username : allUsernames) {
            UserMapping.MappedUser user = mapping.getMappedUser(username);
            // Progress advances before the null check so that skipped users still count toward
            // completion.
            progressListener.addProgress(progressIncrement);
            if (user == null) {
                continue;
            }
            progressListener.setMessage(String.format("Migrating user %s", user.getUsername()));

            OrganizationUsers.User cloudUser = users.stream().filter(candidateUser ->
                    candidateUser.username.equals(user.getUsername())).findFirst().orElse(null);
            if(cloudUser == null) {
                logger.userCreated(user.getUsername());
                // One failed creation does not stop the loop; failures are kept by mapped username
                // and reported together after every user has been tried.
                try {
                    // New users are created with the "regularUser" role; users that already exist
                    // are left unchanged.
                    connection.createUser(progressListener, user.getUsername(), user.getGivenName(), user.getFamilyName(), "regularUser");
                } catch (ClientException e) {
                    logger.userCreationFailed(user.getUsername(), e.getMessage());
                    failedUsernameReasons.put(user.getUsername(), e.getMessage());
                }
            } else {
                logger.userAlreadyExists(user.getUsername());
            }
        }
        // Throwing here aborts the whole migration before groups and folders are migrated, and the
        // message lists one "name, reason: ..." line per failure.
        if (!failedUsernameReasons.isEmpty()) {
            String message = failedUsernameReasons.entrySet().stream()
                    .map(entry -> entry.getKey() + ", reason: " + entry.getValue())
                    .collect(Collectors.joining("\n"));
            throw new DocumentOperationException("Failed to create or update the following users:" + "\n" + message);
        }
    }


    private void uploadDocuments(WritableDatabaseService.DocumentsToAdd documentsToAdd, CloudWorkspaceService cloudFolder, CompositeProgressListener progressListener, MigrationLog logger) throws DatabaseServiceException {
        progressListener.beginSubtask("Migrating Documents");
        logger.info("\nMigrating ALL identified documents...\n");

        // Copies every queued document in one call, each into the cloud folder chosen for it
        // during the folder walk; this is the 0.8 subtask of the overall progress.
        cloudFolder.addDocumentCopies(documentsToAdd, progressListener);

        logger.documentsMigrated(documentsToAdd.getDocumentsToAdd().size());
    }


    /**
     * Depth-first walk that queues documents from the deepest subfolders first, because subfolders
     * are handled before this folder's own documents. Cloud folders are created or reused as it
     * goes, and this folder's permissions are applied just before its documents are read.
     */
    private void migrateFolder(MigrationLog log, NucleusCloudConnection connection,
                                      UserAndPermissionsProvider provider, FolderMapping folders,
                                      WritableDatabaseService.DocumentsToAdd documentsToAdd,
                                      CompositeProgressListener progressListener) throws DatabaseServiceException,
            XMLSerializationException, DocumentOperationException.Canceled {
        throwIfCanceled(progressListener);

        WritableDatabaseService sharedFolder = folders.source;
        CloudWorkspaceService cloudFolder = folders.target;
        // Builds a display path relative to the database root by dropping the root path and its
        // separator. For a root "/DB" and a folder "/DB/A/B" the name is "A/B"; for the root
        // itself the lengths are equal, so its full path is kept.
        String name = sharedFolder.getDatabaseRoot().getFullPath();
        if(sharedFolder.getFullPath().length() > name.length()) {
            name = sharedFolder.getFullPath().substring(name.length() + 1);
        }
        progressListener.setMessage(String.format("Migrating folder: %s", name));

        // A null color means the color matched the parent's, so nothing is set; a non-null color
        // is written only when the cloud folder's current color differs.
        if(folders.color != null && !Objects.equals(cloudFolder.getColor(false), folders.color)) {
            cloudFolder.setColor(folders.color);
        }

        List<FolderMapping> childFolders = createChildFolderMappings(log, progressListener, sharedFolder, cloudFolder);
        for(FolderMapping childFolder : childFolders) {
            migrateFolder(log, connection, provider, childFolder, documentsToAdd, progressListener);
        }

        // Runs after the child folders are migrated, so moving the root's documents into a new
        // subfolder does not affect the child mappings made from the original cloud folder.
        cloudFolder = resolveTargetFolder(log, sharedFolder, cloudFolder);

        progressListener.setMessage(String.format("Identifying documents in folder: %s", name));
        migrateFolderPermissions(log, connection, provider, sharedFolder, cloudFolder, progressListener, name);
        // A browse query returns this folder's own documents; subfolder contents are gathered by
        // the recursive calls above.
        List<AnnotatedPluginDocument> documents = sharedFolder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        throwIfCanceled(progressListener);

        for(AnnotatedPluginDocument document : documents) {
            addDocumentToUpload(document, log, sharedFolder, cloudFolder, documentsToAdd);
        }
    }

    @Nonnull
    private List<FolderMapping> createChildFolderMappings(MigrationLog log, CompositeProgressListener progressListener, WritableDatabaseService sharedFolder, CloudWorkspaceService cloudFolder) throws DocumentOperationException.Canceled, DatabaseServiceException {
        // Existing cloud subfolders are mapped at once, and missing ones are collected so they can
        // all be created in a single call.
        List<FolderMapping> childFolders = new ArrayList<>();
        List<NewFolder> newFolderNames = new ArrayList<>();
        for(GeneiousService subservice : sharedFolder.getChildServices()) {
            // Child services that are not writable database folders are not migrated.
            if(!(subservice instanceof WritableDatabaseService)) {
                continue;
            }

            WritableDatabaseService sharedSubfolder = (WritableDatabaseService) subservice;
            String cloudSubfolderName = getCloudFolderName(sharedSubfolder);
            Color newColor = sharedSubfolder.getColor(false);
            // The color is dropped when it matches the parent's, so the cloud subfolder keeps its
            // own default. For example, a red subfolder under a red parent gets null, and a blue
            // one gets blue.
            if(Objects.equals(sharedFolder.getColor(false), newColor)) {
                newColor = null;
            }
            CloudWorkspaceService childTarget = (CloudWorkspaceService) cloudFolder.getChildService(cloudSubfolderName);
            if(childTarget == null){
                log.folderCreated(subservice.getFullPath());
                newFolderNames.add(new NewFolder(sharedSubfolder, cloudSubfolderName, newColor));
            }else{
                log.folderAlreadyExists(cloudSubfolderName);
                childFolders.add(new FolderMapping(sharedSubfolder, childTarget, newColor));
            }
        }
        throwIfCanceled(progressListener);

        List<String> folderNames = new ArrayList<>();
        for(NewFolder newFolder : newFolderNames) {
            folderNames.add(newFolder.name);
        }
        // All missing subfolders are created together, then looked up again below by name to
        // obtain their services.
        cloudFolder.createChildFolders(folderNames, ProgressListener.EMPTY);

        for(NewFolder newFolder : newFolderNames) {
            CloudWorkspaceService childTarget = (CloudWorkspaceService) cloudFolder.getChildService(newFolder.name);
            assert childTarget != null : "Subfolder " + newFolder.name + " should have just been created, but wasn't found";

            // When assertions are off, a subfolder that cannot be found after creation is left out
            // of the returned mappings, so its contents are not walked.
            if(childTarget != null) {
                childFolders.add(new FolderMapping(newFolder.source, childTarget, newFolder.color));
            }
        }
        return childFolders;
    }

    @Nonnull
    private static String getCloudFolderName(WritableDatabaseService sharedSubfolder) {
        // Shared-database folder names are turned into names the cloud accepts, and the same
        // shared folder always gives the same name, which lets a rerun find and reuse folders
        // created earlier.
        String cloudSubfolderName = sharedSubfolder.getFolderName();
        if(Strings.isNullOrEmpty(cloudSubfolderName)) {
            // An empty or null name falls back to "Unnamed folder " followed by the service's
            // unique id, which keeps unnamed siblings apart.
            cloudSubfolderName = String.format("Unnamed folder %s", sharedSubfolder.getUniqueID());
        }
        // Each character in the illegal list becomes an underscore; for example "a/b:c" becomes
        // "a_b_c".
        for(Character character : ILLEGAL_FOLDER_CHARACTERS) {
            cloudSubfolderName = cloudSubfolderName.replace(character, '_');
        }
        // A folder named exactly "Deleted Items" is renamed with a suffix so it does not map onto
        // a cloud folder of that name.
        if(cloudSubfolderName.equals("Deleted Items")) {
            cloudSubfolderName = "Deleted Items (SharedDatabase)";
        }
        return cloudSubfolderName;
    }

    private void addDocumentToUpload(AnnotatedPluginDocument document, MigrationLog log,
                                            WritableDatabaseService sharedFolder, CloudWorkspaceService cloudFolder,
                                            WritableDatabaseService.DocumentsToAdd documentsToAdd) {
        String documentName = document.getName();
        for(Character character : ILLEGAL_FOLDER_CHARACTERS) {
            documentName = documentName.replace(character, '_');
        }

        // Tags the document with the database root's folder name; findPreviouslyMigratedDocuments
        // searches on this value when a later run cleans up.
        setSharedDatabaseSourceField(document, sharedFolder.getDatabaseRoot().getFolderName());

        log.documentQueued(document);
        // The document keeps its original name in the cloud, and the target folder is stored with
        // each entry so the single upload call knows where each copy goes.
        WritableDatabaseService.DocumentToAdd documentToAdd = new WritableDatabaseService.DocumentToAdd(cloudFolder, document, document.getName());
        documentsToAdd.getDocumentsToAdd().add(documentToAdd);
    }

    static void setSharedDatabaseSourceField(AnnotatedPluginDocument document, String databaseName) {
        // The field is built each time with the same key, so every migrated document carries a
        // string value under that key.
        DocumentField documentField = new DocumentField(
                "Shared Database Source",
                "The shared database that this document was migrated from",
                SHARED_DATABASE_SOURCE_KEY,
                String.class,
                false,
                false
        );
        document.setFieldValue(documentField, databaseName);
    }

    private void migrateFolderPermissions(MigrationLog log, NucleusCloudConnection connection, UserAndPermissionsProvider provider, WritableDatabaseService sharedFolder, CloudWorkspaceService cloudFolder, CompositeProgressListener progressListener, String sharedPath) throws DatabaseServiceException, DocumentOperationException.Canceled {
        throwIfCanceled(progressListener);

        // If access control is not enabled on the cloud folder, no permissions are copied; the log
        // notes the folder only when the shared folder's permissions differ from its parents',
        // since those settings are then lost.
        boolean folderACStatus = cloudFolder.getAccessControlSettings().map(c -> c.isEnabled()).orElse(false);
        if(!folderACStatus) {
            if(provider.areFolderPermissionsDifferentFromParentFolders(sharedFolder)){
                log.folderPermissionsNotMigrated(sharedPath);
            }
            return;
        }

        FolderAccessControl cloudACL = connection.getFolderAccessControl(progressListener, cloudFolder.getFolderId());
        // Starts from a copy of the cloud folder's current entries, so principals not mentioned by
        // the shared database keep their access.
        HashMap<Principal, AccessLevel> permissions = new HashMap<>(cloudACL.permissions);

        List<UserAndPermissionsProvider.GroupAndRole> sharedPermissions = provider.getGroupPermissionsForFolder(sharedFolder);
        throwIfCanceled(progressListener);

        boolean changed = false;
        for(UserAndPermissionsProvider.GroupAndRole groupAndRole : sharedPermissions) {
            // The shared database's "Everybody" group maps to the whole cloud organization
            if(groupAndRole.getGroup().getGroupName().equalsIgnoreCase("Everybody")) {
                // The expression sets changed to true when this update changed an entry or an
                // earlier one did, and otherwise leaves it false. The organization principal is
                // given an empty name.
                changed = !updatePermission(groupAndRole, permissions, Principal.create(connection.getCurrentSession().getUser().getOrganizationID(), PrincipalType.ORGANIZATION, "")) && !changed ? false : true;
                continue;
            }

            String name = groupAndRole.getGroup().getGroupName();
            GroupDetails cloudGroup = connection.findGroup(progressListener, name);
            // This should not happen normally
            if (cloudGroup == null) {
                String message = "Cloud group " + name + " was not found in cloud, it should have been created before this step.";
                Logs.warning(message);
                assert false : message;
                continue;
            }

            changed = !updatePermission(groupAndRole, permissions, Principal.create(cloudGroup.getId(), PrincipalType.GROUP, cloudGroup.getName())) && !changed ? false : true;
        }
        throwIfCanceled(progressListener);

        // The full permission map is written back only when at least one entry changed, which
        // avoids a call for folders whose permissions already match.
        if (changed) {
            connection.setFolderPermissions(progressListener, cloudFolder.getFolderId(), permissions);
        }
    }

    /**
     * Maps the shared role to a cloud access level and stores it for the principal unless the
     * stored level is already equal. An absent principal makes get return null, which never equals
     * the mapped level, so a new entry is added and reported as a change.
     */
    private boolean updatePermission(UserAndPermissionsProvider.GroupAndRole groupAndRole, HashMap<Principal, AccessLevel> permissions, Principal folderPricipal) {
        boolean changed;
        AccessLevel groupPermission = mapRole(groupAndRole.getRole());
        if (!groupPermission.equals(permissions.get(folderPricipal))) {
            permissions.put(folderPricipal, groupPermission);
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    // Documents directly in the cloud root are placed in a subfolder named after the shared database folder
    private CloudWorkspaceService resolveTargetFolder(MigrationLog log, WritableDatabaseService sharedFolder, CloudWorkspaceService cloudFolder) throws DatabaseServiceException {
        // Only documents directly in the top-level shared folder are affected. They go into a
        // cloud subfolder named after that folder, which is reused if it already exists, so reruns
        // do not create duplicates. A root with no documents keeps the cloud root as its target.
        if(cloudFolder.isRoot() && !sharedFolder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY).isEmpty()) {
            log.info("Documents found in root shared database folder %s", sharedFolder.getName());

            WritableDatabaseService existingFolder = cloudFolder.getChildService(sharedFolder.getFolderName());
            if(existingFolder == null) {
                cloudFolder = cloudFolder.createChildFolder(sharedFolder.getFolderName());
            } else {
                cloudFolder = (CloudWorkspaceService) existingFolder;
            }
        }
        return cloudFolder;
    }

    /**
     * Called between the network and database steps of the folder walk, so cancellation takes
     * effect between steps rather than in the middle of a call.
     */
    private static void throwIfCanceled(CompositeProgressListener progressListener) throws DocumentOperationException.Canceled {
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
    }

    private AccessLevel mapRole(UserAndPermissionsProvider.Role role) {
        // FULL, READ_WRITE and READ set the first three flags in decreasing number, three, two and
        // one. Any other role sets only the fourth flag.
        switch (role) {
            case FULL:
                return new AccessLevel(true, true, true, false);
            case READ_WRITE:
                return new AccessLevel(true, true, false, false);
            case READ:
                return new AccessLevel(true, false, false, false);
            default:
                return new AccessLevel(false, false, false, true);
        }
    }

    /**
     * Used both for cloud folder names and, in addDocumentToUpload, on document names; the list
     * includes the path separators and the newline, carriage return and tab characters.
     */
    private static final List<Character> ILLEGAL_FOLDER_CHARACTERS = Arrays.asList('\\', '/', '"', ':', '<', '>', '?', '*', '+', '[', ']', '|', '\n', '\r', '\t');

    /**
     * Pairs a shared-database folder with its cloud target; a null color means the target's color
     * is left as it is.
     */
    private static class FolderMapping {
        public final WritableDatabaseService source;
        public CloudWorkspaceService target;
        public final Color color;

        public FolderMapping(WritableDatabaseService source, CloudWorkspaceService target, Color color) {
            this.source = source;
            this.target = target;
            this.color = color;
        }
    }

    /**
     * A subfolder waiting to be created in the batch call, holding the sanitized cloud name and
     * the color to apply once it exists.
     */
    private static class NewFolder {
        public final WritableDatabaseService source;
        public String name;
        public final Color color;

        public NewFolder(WritableDatabaseService source, String cloudSubfolderName, Color newColor) {
            this.source = source;
            this.name = cloudSubfolderName;
            this.color = newColor;
        }
    }

    public static boolean isAvailable() {
        // True under tests or when the preference read at class load enabled the tool; otherwise
        // the operation is not offered.
        return TestGeneious.isRunningTest() || ENABLED;
    }

    public static DocumentOperation getInstance() {
        return INSTANCE;
    }
}
