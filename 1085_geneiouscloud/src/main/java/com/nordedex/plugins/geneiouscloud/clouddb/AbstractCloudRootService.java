/*
 * Manages the cloud shared workspace as one child database service plus a lazily built
 * FolderHierarchy that most folder and document operations delegate to.
 * getOrCreateWorkspaceRootService asks the server for the current user's shared workspace folder
 * and registers a CloudDatabaseService for it. getWorkspace then builds the hierarchy from that
 * registered child. Mutating operations call CloudApiUtilities on the server first, then refresh
 * the affected folders so the child service tree matches the server. disconnect, also run on
 * shutdown, drops the root child, cached cloud documents, hidden folder services and the hierarchy
 * together, so the next getWorkspace call starts from a fresh root.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ClientClosedException;
import com.nordedex.nucleus.rest.client.error.ForbiddenException;
import com.nordedex.nucleus.rest.client.error.InvalidNameException;
import com.nordedex.nucleus.rest.client.error.SameLocationException;
import com.nordedex.nucleus.rest.client.error.SameNameAsSiblingException;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.plugins.geneiouscloud.exceptions.ServiceDisconnectedException;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.DatabaseServiceUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCloudRootService extends GeneiousServiceWithPanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCloudRootService.class);
    private static final String SHARED_WORKSPACE_NAME = "Shared workspace";

    /**
     * Cached hierarchy for the current root service; null until the first getWorkspace call, and
     * reset to null by disconnect.
     */
    @Nullable
    private FolderHierarchy workspace;

    /**
     * Returns null, so this service supplies no panel of its own.
     */
    public javax.swing.JPanel getPanel() {
        return null;
    }

    /**
     * Only the first child is mapped, because the stream is lazy and stops at findFirst; that
     * child must be a CloudDatabaseService or toExpectedDatabaseServiceType throws. Having no
     * child means the service is disconnected, which gives null.
     */
    @Nullable
    protected CloudDatabaseService getWorkspaceRootService() {
        return getChildServices().stream().map(AbstractCloudRootService::toExpectedDatabaseServiceType).findFirst().orElse(null);
    }

    /**
     * Compares folder ids rather than object identity, so a different service instance for the
     * same root folder still counts as the root. Throws if there is no root child or if the
     * service is not a cloud service.
     */
    protected boolean isWorkspaceRootService(DatabaseService service) throws DatabaseServiceException {
        CloudDatabaseService workspaceRootService = getWorkspaceRootService();
        if (workspaceRootService == null) {
            throw new DatabaseServiceException("You have been disconnected from the cloud", false);
        }
        if (!(service instanceof CloudDatabaseService)) {
            throw new DatabaseServiceException("Document wasn't a cloud document", false);
        }

        return ((CloudDatabaseService) service).getFolderId().equals(workspaceRootService.getFolderId());
    }

    @Override
    protected void _shutdown() {
        // Disconnects before the base shutdown, so the root child is removed and the caches are
        // cleared first.
        disconnect();
        super._shutdown();
    }

    /**
     * Order: notifies the listener that the root child was removed, unloads cached cloud
     * documents, clears the hidden folder services, then drops the hierarchy so that getWorkspace
     * must rebuild it.
     */
    protected void disconnect() {
        CloudDatabaseService workspaceRootService = getWorkspaceRootService();
        if (workspaceRootService != null) {
            getGeneiousServiceListener().childServiceRemoved(workspaceRootService);
        }
        clearCachedNucleusDocuments();
        hiddenFolders.clear();
        workspace = null;
    }

    private void clearCachedNucleusDocuments() {
        // Only documents whose URN yields a cloud id are unloaded; documents from other sources
        // stay loaded.
        DocumentUtilities.unloadDocuments(urn -> NucleusGeneiousDataModelConnector.getCloudIdFromUrn(urn) != null);
    }

    @SuppressWarnings("unused")
    public void refreshAllWorkspaceFolders() throws ApiException, ServiceDisconnectedException {
        // Creates the root service first if it is missing, then refreshes the whole tree from the
        // root down.
        refreshAllWorkspaceFoldersBelowAndIncluding(getOrCreateWorkspaceRootService());
    }

    public void refreshAllWorkspaceFoldersBelowAndIncluding(CloudDatabaseService folderToStartAt) throws ApiException, ServiceDisconnectedException {
        String folderId = folderToStartAt.getFolderId();
        String parentFolderId = folderToStartAt.getParentFolderIdOrNull();
        // Server data is refreshed before the service structure is updated, so the child services
        // are rebuilt from current folder data; the parent id is null for the root.
        getWorkspace().refreshAllFoldersBelowAndIncluding(folderId, parentFolderId);
        getWorkspace().updateDatabaseServiceStructure(folderToStartAt);
    }

    public void refreshWorkspaceSubfoldersOf(CloudDatabaseService databaseService) throws ApiException, ServiceDisconnectedException {
        String databaseFolderId = databaseService.getFolderId();
        // Refreshes only the direct subfolders of this folder, then syncs its child services.
        getWorkspace().refreshSubfoldersOf(databaseFolderId);
        getWorkspace().updateDatabaseServiceStructure(databaseService);
    }

    public FolderDocumentsChange retrieveDocuments(CloudDatabaseService databaseService) throws ApiException, DocumentOperationException, ServiceDisconnectedException {
        String folderId = databaseService.getFolderId();
        // Fetches the folder's current contents; the current documents are bound to this service,
        // and the removed ones are then classified by handleRemovedDocuments.
        FolderDocumentsChange folderDocumentsChange = getWorkspace().retrieveDocuments(folderId);
        folderDocumentsChange.setDatabaseForCurrentDocuments(databaseService);
        handleRemovedDocuments(folderDocumentsChange.getRemovedDocuments());
        return folderDocumentsChange;
    }

    /**
     * Classifies each removed document in turn. If it is still in a visible workspace folder, its
     * database is left alone. If not, but the server still has it fully uploaded, it is reassigned
     * to the root service. Otherwise, including when its URN has no cloud id, its database is set
     * to null.
     */
    private void handleRemovedDocuments(List<AnnotatedPluginDocument> removedDocuments) throws ApiException {
        FolderHierarchy workspace = getWorkspace();
        for(AnnotatedPluginDocument document : removedDocuments) {
            boolean permanentlyDeleted = true;
            String maybeId = NucleusGeneiousDataModelConnector.getCloudIdFromUrn(document.getURN());
            if(maybeId != null) {
                if(workspace.containsDocumentInVisibleWorksspace(maybeId)) {
                    permanentlyDeleted = false;
                } else {
                    if(containsDocumentAnywhereWithinDatabase(document.getURN())) {
                        permanentlyDeleted = false;
                        document.setDatabase(getWorkspaceRootService());
                    }
                }
            }

            if(permanentlyDeleted) {
                document.setDatabase(null);
            }
        }
    }

    /**
     * Returns false for a URN without a cloud id, a ForbiddenException, missing entity info or an
     * upload that has not finished; other ApiExceptions propagate.
     */
    public boolean containsDocumentAnywhereWithinDatabase(URN documentURN) throws ApiException {
        String cloudIdFromUrn = NucleusGeneiousDataModelConnector.getCloudIdFromUrn(documentURN);
        if(cloudIdFromUrn != null) {
            EntityInfo entityInfo;
            try {
                entityInfo = CloudApiUtilities.getEntityInfo(cloudIdFromUrn);
            } catch (ForbiddenException forbid) {
                return false;
            }
            return entityInfo != null && CloudApiUtilities.hasEntityFinishedUploading(entityInfo);
        }
        return false;
    }

    public void refreshWorkspaceDocuments(CloudDatabaseService databaseService)
            throws ApiException, DocumentOperationException, ServiceDisconnectedException {
        FolderDocumentsChange changes = retrieveDocuments(databaseService);
        // Hands the computed change to the service so that its document listing updates.
        databaseService.documentsChanged(changes);
    }

    /**
     * Builds the root only when no child exists; repeated calls return the registered child. A
     * closed client is reported as ServiceDisconnectedException so callers can tell a logout apart
     * from other API failures.
     */
    public CloudDatabaseService getOrCreateWorkspaceRootService() throws ApiException, ServiceDisconnectedException {
        CloudDatabaseService workspaceRootService = getWorkspaceRootService();
        if (workspaceRootService == null) {
            final CurrentUserInfo userInfo;
            try {
                userInfo = CloudApiUtilities.getCurrentUserInfo();
            } catch (ClientClosedException e) {
                throw new ServiceDisconnectedException(e, "User was logged out");
            }
            // The suppression covers a shared workspace folder that may be null; if it is null,
            // this line throws NullPointerException.
            @SuppressWarnings("ConstantConditions")
            String workspaceRootId = userInfo.getSharedWorkspaceFolder().getId();


            // The shared workspace folder id is passed as both of the first two constructor
            // arguments.
            workspaceRootService = new CloudDatabaseService(
                    workspaceRootId,
                    workspaceRootId,
                    SHARED_WORKSPACE_NAME
            );
            // Registering the child is what lets getWorkspaceRootService, and through it
            // getWorkspace, find this root afterwards.
            getGeneiousServiceListener().childServiceAdded(workspaceRootService);
        }
        return workspaceRootService;
    }

    public String getWorkspaceRootId() throws ApiException {
        return getWorkspace().getRootFolderId();
    }

    /**
     * Built once per connection from the registered root child; throws ApiException if there is no
     * root yet or it was removed by disconnect.
     */
    protected FolderHierarchy getWorkspace() throws ApiException {
        if(workspace == null) {
            CloudDatabaseService workspaceRootService = getWorkspaceRootService();
            if(workspaceRootService == null) {
                throw new ApiException("Cannot find Workspace root. Service has either not initialized or been disconnected.");
            }
            workspace = new FolderHierarchy(workspaceRootService);
        }
        return workspace;
    }

    @Nullable
    public AnnotatedPluginDocument getDocument(String id) throws DocumentOperationException, ApiException, DatabaseServiceException {
        return getWorkspace().getDocument(id);
    }

    /**
     * The document must already be assigned to this exact service instance (reference comparison);
     * the root flag tells the hierarchy whether the save targets the workspace root.
     */
    public void saveDocument(AnnotatedPluginDocument document, CloudDatabaseService service) throws DatabaseServiceException {
        DatabaseService database = document.getDatabase();
        if(database != service) {
            throw new DatabaseServiceException("The document that was being saved should already be assigned to the service saving it. Was " +
            database + " but should have been " + service, false);
        }

        DatabaseServiceUtilities.mapExceptions(() -> getWorkspace().saveDocument(document, isWorkspaceRootService(service)));
    }

    @Nullable
    public WritableDatabaseService findServiceForDocument(String documentId) throws ApiException {
        return getWorkspace().findServiceForWorkspaceDocument(documentId);
    }

    /**
     * Adds folder in Workspace.
     * @param parentService The service to add the folder to
     * @param childName The name of the new folder
     * @return The service for the new folder
     * @throws DatabaseServiceException
     */
    public CloudDatabaseService addChildFolderFor(CloudDatabaseService parentService, String childName) throws DatabaseServiceException, ApiException {
        // Throws ApiException before reaching the hierarchy if no root child exists.
        return getWorkspace().addChildFolderFor(parentService, childName);
    }

    /**
     * A folder whose parent is not a CloudDatabaseService is the root and cannot be moved. After
     * the server move, both the old parent and the destination are refreshed so each side's child
     * list updates.
     */
    public void moveDatabaseServiceTo(CloudDatabaseService toMove, CloudDatabaseService destination) throws DatabaseServiceException {
        GeneiousService currentParentServiceUncast = toMove.getParentService();
        if (!(currentParentServiceUncast instanceof CloudDatabaseService)) {
            throw new IllegalStateException("Sorry, you can't move root folders.");
        }
        CloudDatabaseService currentParentService = (CloudDatabaseService) currentParentServiceUncast;
        // The trailing null keeps the folder's name; renameFolder uses the same call with a null
        // destination and a new name.
        DatabaseServiceUtilities.mapExceptions(() -> CloudApiUtilities.moveFolder(toMove.getFolderId(),currentParentService.getFolderId(), destination.getFolderId(), null));
        DatabaseServiceUtilities.mapExceptions(() -> refreshWorkspaceSubfoldersOf(currentParentService));
        DatabaseServiceUtilities.mapExceptions(() -> refreshWorkspaceSubfoldersOf(destination));
    }

    public void removeChildService(CloudDatabaseService databaseService, CloudDatabaseService childService) throws DatabaseServiceException {
        // The folder is deleted on the server, then the parent is refreshed so its child service
        // disappears.
        DatabaseServiceUtilities.mapExceptions(() -> CloudApiUtilities.removeFolder(childService.getFolderId()));
        DatabaseServiceUtilities.mapExceptions(() -> refreshWorkspaceSubfoldersOf(databaseService));
    }


    /**
     * Documents whose database is the root service are moved with moveFile with no source folder.
     * Any other document moves through the hierarchy between the source and target folders. A
     * document whose database is not a cloud service makes isWorkspaceRootService throw.
     */
    public boolean moveDocumentTo(
            AnnotatedPluginDocument toMove,
            CloudDatabaseService source,
            CloudDatabaseService target
    ) throws DatabaseServiceException, DocumentOperationException {
        boolean wasMoved;
        String documentId = NucleusGeneiousDataModelConnector.getCloudIdFromUrn(toMove.getURN());
        if(documentId == null) {
            throw new IllegalArgumentException("Document " + toMove.getURN() + " does not appear to be a Geneious Biologics document.");
        }

        if(isWorkspaceRootService(toMove.getDatabase())) {
            try {
                CloudApiUtilities.moveFile(documentId, null, target.getFolderId());
                refreshWorkspaceDocuments(target);
                wasMoved = true;
            } catch (SameLocationException e) {
                wasMoved = false;
            } catch (ApiException e) {
                throw DatabaseServiceUtilities.mapException(e);
            }
        } else {
            wasMoved = DatabaseServiceUtilities.mapExceptions(() -> getWorkspace().moveDocument(documentId, source.getFolderId(), target.getFolderId()));
        }
        // The database is set to the target even when nothing moved, so the document ends up bound
        // to the target either way.
        toMove.setDatabase(target);

        if(wasMoved) {
            // Events are sent only on a real move, so listeners never see a remove and re-add in
            // the same folder.
            source.documentsChanged(FolderDocumentsChange.removed(toMove));
            target.documentsChanged(FolderDocumentsChange.added(toMove));
        }
        return wasMoved;
    }

    /**
     * Renames by calling moveFolder with no destination and a new name. A name clash with a
     * sibling and an invalid name become readable DatabaseServiceExceptions; any other
     * ApiException is mapped generically.
     */
    public void renameFolder(CloudDatabaseService service, String newName) throws DatabaseServiceException {
        GeneiousService parentServiceUncast = service.getParentService();
        String folderId = service.getFolderId();
        if (!(parentServiceUncast instanceof CloudDatabaseService)) {
            throw new IllegalArgumentException("Parent service of ID " + folderId + " was not a Cloud Database service, which means this folder was the Shared Workspace root. The Shared Workspace root should not be renamable.");
        }
        CloudDatabaseService parentService = (CloudDatabaseService) parentServiceUncast;
        try {
            CloudApiUtilities.moveFolder(folderId, parentService.getFolderId(), null, newName);
            refreshWorkspaceSubfoldersOf(parentService);
        } catch (SameNameAsSiblingException e) {
            throw new DatabaseServiceException(e, "A folder already exists in this folder with the name '" + newName + "'", false);
        } catch (InvalidNameException e) {
            // Adds FileUtilities' explanation of why the name is not allowed, if it gives one;
            // otherwise the message ends after "is not valid.".
            final String maybeReason = FileUtilities.isFileNameAllowed(newName);
            throw new DatabaseServiceException(e, "The name " + newName + " is not valid." + (maybeReason != null ? " " + maybeReason : ""), false);
        } catch (ApiException e) {
            throw DatabaseServiceUtilities.mapException(e);
        }
    }
    
    public void removeDocument(AnnotatedPluginDocument toRemove) throws ApiException {
        String id = NucleusGeneiousDataModelConnector.getCloudIdFromUrn(toRemove.getURN());
        if(id == null) {
            throw new IllegalArgumentException("Document " + toRemove.getURN() + " does not appear to be a cloud document.");
        }
        // The server reports whether the removal was permanent; a document that is not permanently
        // removed is reassigned to the root service, matching how handleRemovedDocuments treats
        // documents that still exist on the server.
        boolean permanent = CloudApiUtilities.removeFile(id);
        if(permanent) {
            toRemove.setDatabase(null);
        } else {
            toRemove.setDatabase(getWorkspaceRootService());
        }
    }

    /**
     * Hidden folder services keyed by folder name only, guarded by synchronizing on the map
     * itself, and emptied by disconnect.
     */
    private final Map<String, HiddenFolderService> hiddenFolders = new HashMap<>();

    /**
     * Looks up the user's temporary folder id, then under the map lock returns the cached service
     * for the name or creates one inside that folder, so concurrent callers share one instance per
     * name.
     */
    WritableDatabaseService getHiddenFolder(String folderName, boolean isPerUserFolder) throws ApiException {
        CurrentUserInfo currentUserInfo = CloudApiUtilities.getCurrentUserInfo();
        @SuppressWarnings("ConstantConditions")
        String tempFolderId = currentUserInfo.getTemporaryFolder().getId();

        HiddenFolderService hiddenFolderService;
        synchronized (hiddenFolders) {
            hiddenFolderService = hiddenFolders.get(folderName);
            if (hiddenFolderService == null) {
                hiddenFolderService = new HiddenFolderService(folderName, tempFolderId, this);
                hiddenFolders.put(folderName, hiddenFolderService);
            }
        }
        return hiddenFolderService;
    }

    /**
     * Any ApiException, including a missing root, is answered with an empty list, meaning no
     * permissions.
     */
    public List<Item.PermissionsEnum> getPermissionsForFolder(String folderID, @Nullable String parentFolderId) {
        try {
            return getWorkspace().getPermissionsForFolder(folderID, parentFolderId);
        } catch (ApiException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns false when the folder is not found in the hierarchy or an ApiException occurs, so
     * callers cannot tell either case from a failed condition.
     */
    public boolean doesFolderMeetCondition(String folderId, @Nullable String parentFolderId, Predicate<Item> condition) {
        try {
            Item folderItem = getWorkspace().findItemInHierarchy(folderId, parentFolderId);
            if(folderItem == null) {
                return false;
            }
            return condition.test(folderItem);
        } catch (ApiException e) {
            return false;
        }
    }

    /**
     * Used by getWorkspaceRootService; the only child type this service expects is
     * CloudDatabaseService.
     */
    private static CloudDatabaseService toExpectedDatabaseServiceType(GeneiousService childServiceUncast) {
        if(!(childServiceUncast instanceof CloudDatabaseService)) {
            throw new IllegalStateException("We don't expect anything other than CloudFolders in this service hierarchy, but got a " + childServiceUncast.getClass());
        }
        return (CloudDatabaseService) childServiceUncast;
    }

    public abstract void serviceInterestedInDocuments(CloudDatabaseService service);
    public abstract void serviceNoLongerInterestedInDocuments(CloudDatabaseService service);

    /**
     * Returns no extra actions for any folder.
     */
    public List<GeneiousAction> getActionsForService(CloudDatabaseService databaseService) {
        return Collections.emptyList();
    }

    /**
     * Gets the number of documents in a folder.
     * @return The number of documents in a folder, or 0 if it could not be determined.
     */
    public int getDocumentCount(String folderId) {
        try {
            // getWorkspace throws ApiException when no root exists, so a disconnected service also
            // reports 0.
            return getWorkspace().getDocumentCount(folderId);
        } catch (ApiException e) {
            return 0;
        }
    }

}
