/*
 * Keeps the Deleted Items node of a cloud workspace, built from the workspace root service it is
 * attached to and sharing that root's workspace. It has no cloud folder or parent folder id of its
 * own, so the folder id, parent id, permissions, moving and restoring all throw. Adding or copying
 * documents into it always fails with a trash error. Document counts and query retrieval are
 * passed to the root service, and queries run against the root's cloud folder id.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.nucleus.rest.model.ApiPermissions;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.FolderName;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

public class CloudDeletedItemsRootService extends CloudWorkspaceService {

    /**
     * The workspace root this node belongs to; fetchDocumentCount and _retrieve both go through
     * it, so it is set once in the constructor and never changes.
     */
    private final CloudWorkspaceService workspaceRootService;

    public CloudDeletedItemsRootService(CloudWorkspaceService associatedWorkspaceRootService) {
        // Takes the workspace and discovery time from the root and fixes the name as "Deleted
        // Items"; the other arguments are null or false, which matches getCloudFolderId and
        // getParentFolderId throwing below.
        super(null, null, associatedWorkspaceRootService.getWorkspace(), associatedWorkspaceRootService.getDiscoveryTime(), new FolderName("Deleted Items"), null, null, null, false);
        this.workspaceRootService = associatedWorkspaceRootService;
    }

    @Override
    public boolean isRootFolder() {
        // Returns false despite the class name, so code that treats root folders specially does
        // not treat this node as one.
        return false;
    }

    @Override
    public void setColor(Color newColor) {
        // Only replaces the inherited color field, wrapped in a FolderColor; no request is sent
        // from here.
        this.color = new FolderColor(newColor);
    }

    @Override
    public String getNameForSorting() {
        // The prefix moves this node late in a name sort, e.g. "ZZZZZDeleted Items" compares after
        // "Projects" in an ordinary string comparison.
        return "ZZZZZ" + getName();
    }

    @Override
    public boolean canBeRenamed() {
        return false;
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        // Writable only when hasPermissions accepts the create, update and delete document
        // permissions passed together; otherwise read-only.
        return !hasPermissions(ApiPermissions.CREATE_DOCUMENT, ApiPermissions.UPDATE_DOCUMENT, ApiPermissions.DELETE_DOCUMENT);
    }

    @Override
    public boolean canModifySubFolders() {
        return hasPermissions(ApiPermissions.CREATE_FOLDER, ApiPermissions.DELETE_FOLDER);
    }

    @Override
    public String describe() {
        return String.format("CloudDeletedItemsRootService[name=\"%s\", uniqueId=\"%s\"]", getName(), getUniqueID());
    }

    @Override
    public UUID getCloudFolderId() {
        // Callers needing a folder id for this node must use the root's id instead, as _retrieve
        // does.
        throw new UnsupportedOperationException("The Deleted Items root service does not have a corresponding Nucleus folder");
    }

    @Override
    public UUID getParentFolderId() {
        throw new UnsupportedOperationException("The Deleted Items root service does not have a corresponding Nucleus parent folder");
    }

    @Override
    public void setPermissions(AccessRights rights) {
        throw new UnsupportedOperationException("The Deleted Items root service does not have permissions");
    }

    @Override
    public boolean canMoveTo(WritableDatabaseService destination) {
        return false;
    }

    @Override
    public void moveTo(WritableDatabaseService destination) throws DatabaseServiceException {
        // canMoveTo always returns false, so callers should check it before calling moveTo, which
        // fails unconditionally.
        throw new IllegalStateException("The root deleted items service shouldn't be movable");
    }

    @Override
    protected String getReasonCantMoveTo(WritableDatabaseService destination) {
        return "Cannot move the root deleted items service";
    }

    @Override
    public AccessRights getPermissions() {
        throw new UnsupportedOperationException("The Deleted Items root service does not have permissions");
    }

    @Override
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument annotatedDocument, ProgressListener progress, Map<String, Object> properties, URN urnToUseForAddedDocument) throws DatabaseServiceException {
        // A single add or copy always fails; trashErrorFor picks the message from the one
        // document.
        throw trashErrorFor(List.of(annotatedDocument));
    }

    @Override
    protected void addDocumentsImplementation(List<DocumentToAdd> documents, ProgressListener progress) throws DatabaseServiceException {
        // A bulk add fails before any document is sent, with the message based on every document
        // in the batch.
        throw trashErrorFor(documents.stream().map(DocumentToAdd::getDocument).collect(Collectors.toList()));
    }

    /**
     * Picks the message from the documents: if all are read-only it reports read-only, otherwise
     * copying. [readOnly, writable] gives the copy message. An empty list also gives the read-only
     * message, because allMatch is true on an empty stream.
     */
    private DatabaseServiceException trashErrorFor(List<AnnotatedPluginDocument> list) {
        String s;
        if (list.stream().allMatch(AnnotatedPluginDocument::isReadOnly)) {
            s = "Cannot move read-only documents to the trash.";
        } else {
            s = "Cannot copy documents to the trash.";
        }
        return new DatabaseServiceException(s, false);
    }

    @Override
    public boolean canEditDocuments() {
        return hasPermission(ApiPermissions.UPDATE_DOCUMENT);
    }

    @Override
    public void restore() {
        throw new UnsupportedOperationException("Cannot perform restore on root deleted items service");
    }

    @Override
    public List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        return Collections.emptyList();
    }

    @Override
    protected Integer fetchDocumentCount(boolean fastOnly) {
        // The trash reports whatever count the workspace root reports for the same fastOnly flag.
        return workspaceRootService.fetchDocumentCount(fastOnly);
    }

    @Override
    protected void _retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Scopes the query to the root's cloud folder id, because this node's own getCloudFolderId
        // throws; the URNs to skip are passed through unchanged.
        runQuery(query, callback, urnsToNotRetrieve, workspaceRootService.getCloudFolderId());
    }

}
