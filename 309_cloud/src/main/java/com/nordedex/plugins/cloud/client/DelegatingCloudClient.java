/*
 * Implements the CloudService operations by forwarding each one to a wrapped CloudService held in
 * delegate. Every operation that declares ClientException, apart from listPrincipals and
 * fetchDocumentData, is packaged as a Call lambda and handed to the abstract execute, so a
 * subclass decides in one place how these remote calls are run. Connection state, listener
 * registration, workspace access and the raw client getters skip execute and call the delegate
 * directly. Each lambda reads the delegate field when perform runs, not when the lambda is built.
 * Void operations return null from their Call because a Call must produce a value.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.nucleus.rest.model.ApiKey;
import com.nordedex.nucleus.rest.model.ApiKeyDetails;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.DeletionStatusType;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsStatusResponse;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClient;
import com.nordedex.plugins.cloud.client.nucleus.websocket.WebSocketClient;
import com.nordedex.plugins.cloud.database.ElementKey;
import com.nordedex.plugins.cloud.primitives.AccountInfo;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.Permission;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.primitives.Quota;
import com.nordedex.plugins.cloud.primitives.Statistics;
import com.nordedex.plugins.cloud.primitives.UserProfile;
import com.nordedex.plugins.cloud.primitives.Workflow;
import com.nordedex.plugins.cloud.workspace.core.DeletedItemsRequest;
import com.nordedex.plugins.cloud.workspace.core.Workspace;
import com.nordedex.plugins.cloud.workspace.model.DocumentData;
import com.nordedex.plugins.cloud.workspace.model.DocumentRef;
import com.nordedex.plugins.cloud.workspace.model.DownloadedDocument;
import com.nordedex.plugins.cloud.workspace.model.ItemPage;
import com.nordedex.plugins.cloud.workspace.model.ItemUpdate;
import com.nordedex.plugins.cloud.workspace.model.LoadedItem;
import com.nordedex.plugins.cloud.workspace.model.SearchResult;
import com.nordedex.plugins.cloud.workspace.model.UpdatedDocument;
import com.nordedex.plugins.cloud.workspace.model.WorkspaceItem;
import com.nordedex.plugins.cloud.workspace.requests.ListWorkflowsRequest;
import com.nordedex.plugins.cloud.workspace.requests.SearchItemsRequest;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Subclasses need only implement execute; every forwarding method here is already written against
 * the delegate.
 */
public abstract class DelegatingCloudClient implements CloudService {

    /**
     * Public and non-final, so it can be reassigned after construction. A Call reads this field
     * when perform runs, and a direct pass-through reads it when that method is invoked, so a
     * replacement affects only work that has not yet reached that read.
     */
    public CloudService delegate;

    /**
     * Stores the wrapped service without checking it. A null delegate would only show up as a
     * NullPointerException the first time a method dereferences it.
     */
    public DelegatingCloudClient(CloudService delegate) {
        this.delegate = delegate;
    }

    /**
     * The single hook subclasses implement. It receives the caller's progress listener and the
     * operation as a Call, and each wrapper returns whatever execute returns. For example,
     * createFolder(listener) passes listener and a Call that asks the delegate for a folder. The
     * UUID the delegate produces comes back from perform, then out of execute, and createFolder
     * returns it unchanged.
     */
    protected abstract <V> V execute(ProgressListener progressListener, Call<V> fn) throws ClientException;

    @Override
    public void close() throws ClientException {
        // close has no listener parameter, so execute receives ProgressListener.EMPTY. The Call
        // returns null only to satisfy Call<V>, and close discards execute's result.
        execute(ProgressListener.EMPTY, (progress) -> {
            this.delegate.close();
            return null;
        });
    }

    @Override
    public UUID createFolder(ProgressListener progressListener) throws ClientException {
        // The value-returning wrappers below share this shape. The lambda's pl is whatever
        // listener execute passes to perform, and the delegate's result flows back out of execute
        // untouched.
        return execute(progressListener, (pl) -> delegate.createFolder(pl));
    }

    @Override
    public ItemPage fetchPage(ProgressListener progressListener, UUID nextPageToken, int pageSize) throws ClientException {
        // nextPageToken and pageSize are forwarded as given; any paging rules, such as what a null
        // token or a zero size means, belong to the delegate.
        return execute(progressListener, (pl) -> delegate.fetchPage(pl, nextPageToken, pageSize));
    }

    @Override
    public LazyStream<WorkspaceItem> listItems(ProgressListener progressListener, UUID folder) throws ClientException {
        return execute(progressListener, (pl) -> delegate.listItems(pl, folder));
    }

    @Override
    public LazyStream<WorkspaceItem> listItemsByUrn(ProgressListener progressListener, URN[] documentUrns) throws ClientException {
        return execute(progressListener, (pl) -> delegate.listItemsByUrn(progressListener, documentUrns));
    }

    @Override
    public LazyStream<WorkspaceItem> listItemsById(ProgressListener progressListener, Set<UUID> documentIds) throws ClientException {
        return execute(progressListener, (pl) -> delegate.listItemsById(progressListener, documentIds));
    }

    @Override
    public LazyStream<SearchResult> searchItems(ProgressListener progressListener, List<List<SearchItemsRequest.Term>> queries) throws ClientException {
        return execute(progressListener, (pl) -> delegate.searchItems(pl, queries));
    }

    @Override
    public void setShared(ProgressListener progressListener, UUID itemId, boolean newValue) throws ClientException {
        // Void operations wrap the delegate call in a block ending with return null, because
        // perform must yield a value; setShared ignores what execute returns.
        execute(progressListener, (pl) -> {
            this.delegate.setShared(pl, itemId, newValue);
            return null;
        });
    }

    @Override
    public DocumentRef getDocumentRef(ProgressListener progressListener, URN documentUrn, UUID documentModified) throws ClientException {
        return execute(progressListener, (pl) -> delegate.getDocumentRef(pl, documentUrn, documentModified));
    }

    @Override
    public CurrentUserInfo getCurrentUser() {
        // A plain accessor forwarded without execute, so the subclass's handling does not apply
        // and the delegate's result reaches the caller directly.
        return delegate.getCurrentUser();
    }

    @Override
    public List<Principal> listPrincipals() throws ClientException {
        return delegate.listPrincipals();
    }

    @Override
    public List<ApiKey> listApiKeys2() throws ClientException {
        // The API key operations take no listener, so execute is given ProgressListener.EMPTY, as
        // in close.
        return execute(ProgressListener.EMPTY, (pl) -> delegate.listApiKeys2());
    }

    @Override
    public ApiKeyDetails getApiKeyDetails(String apiKey) throws ClientException {
        return execute(ProgressListener.EMPTY, (pl) -> delegate.getApiKeyDetails(apiKey));
    }

    @Override
    public void revokeApiKey(UUID apiKeyId) throws ClientException {
        execute(ProgressListener.EMPTY, (pl) -> {
            delegate.revokeApiKey(apiKeyId);
            return null;
        });
    }

    @Override
    public List<WorkspaceItem> listDeletedItems(ProgressListener progress, DeletedItemsRequest request, UUID lastItemId, DeletionStatusType deletionStatus) throws ClientException {
        return execute(progress, (pl) -> delegate.listDeletedItems(progress, request, lastItemId, deletionStatus));
    }

    @Override
    public ItemUpdate moveItem(ProgressListener progressListener, UUID documentId, UUID targetFolderId) throws ClientException {
        return execute(progressListener, (pl) -> delegate.moveItem(pl, documentId, targetFolderId));
    }

    @Override
    public ItemUpdate copyItem(ProgressListener progressListener, UUID documentId, @Nullable UUID targetFolderId) throws ClientException {
        // targetFolderId may be null per its annotation and is passed through as is; what a null
        // target means is decided by the delegate.
        return execute(progressListener, (pl) -> delegate.copyItem(pl, documentId, targetFolderId));
    }

    @Override
    public ItemUpdate renameItem(ProgressListener progressListener, UUID documentId, String newName) throws ClientException {
        return execute(progressListener, (pl) -> delegate.renameItem(pl, documentId, newName));
    }

    @Override
    public ItemUpdate setItemColor(ProgressListener progressListener, UUID itemId, Color color) throws ClientException {
        return execute(progressListener, (pl) -> delegate.setItemColor(pl, itemId, color));
    }

    @Override
    public WorkspaceItem uploadDocument(ProgressListener progressListener, UUID folderId, UUID workspaceId, AnnotatedPluginDocument doc, boolean copyOnly) throws ClientException {
        return execute(progressListener, (pl) -> delegate.uploadDocument(pl, folderId, workspaceId, doc, copyOnly));
    }

    @Override
    public CallResult<DownloadedDocument> downloadDocuments(ProgressListener progressListener, List<AnnotatedPluginDocument> docs) throws ClientException {
        return execute(progressListener, (pl) -> delegate.downloadDocuments(progressListener, docs));
    }

    @Override
    public CallResult<UpdatedDocument> updateDocuments(ProgressListener progressListener, List<AnnotatedPluginDocument> docs) throws ClientException {
        return execute(progressListener, (pl) -> delegate.updateDocuments(progressListener, docs));
    }

    @Override
    public ServerInfo getConnection() {
        // From here down to getLoginState, connection details, flushing, state merging and connect
        // go straight to the delegate. No subclass logic sits between the caller and the wrapped
        // service for these calls.
        return delegate.getConnection();
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public ConnectionLoginState mergeLoginState(@Nullable ConnectionLoginState prev, ConnectionLoginState current) {
        // prev may be null per its annotation and is forwarded unchanged with current, so the
        // merge rule lives entirely in the delegate.
        return delegate.mergeLoginState(prev, current);
    }

    @Override
    public ConnectionRetryState mergeRetryState(@Nullable ConnectionRetryState prev, ConnectionRetryState current) {
        return delegate.mergeRetryState(prev, current);
    }

    @Override
    public void addListener(ClientStateListener listener) {
        // The listener is registered on the delegate itself, so it receives whatever state events
        // the delegate fires. Removal must also go through a wrapper that points at the same
        // delegate.
        delegate.addListener(listener);
    }

    @Override
    public void removeListener(ClientStateListener listener) {
        delegate.removeListener(listener);
    }

    @Override
    public void connect() {
        delegate.connect();
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public String getUsername() {
        return delegate.getUsername();
    }

    @Override
    public String getServerAddress() {
        return delegate.getServerAddress();
    }

    @Override
    public ConnectionLoginState getLoginState() {
        return delegate.getLoginState();
    }

    @Override
    public List<DocumentData> fetchDocumentData(ProgressListener progressListener, List<AnnotatedPluginDocument> documentsToCheck, @Nullable List<DocumentInfo> originalInfos, List<Long> fileSizeLimits) throws ClientException {
        // Forwarded directly with the caller's listener rather than through execute; originalInfos
        // may be null per its annotation.
        return delegate.fetchDocumentData(progressListener, documentsToCheck, originalInfos, fileSizeLimits);
    }

    @Override
    public LazyStream<DocumentData> streamDocumentData(ProgressListener progressListener, List<AnnotatedPluginDocument> documentsToCheck, List<DocumentInfo> originalInfos, boolean resolveWorkflowUuids, List<Long> fileSizeLimits) throws ClientException {
        // resolveWorkflowUuids and the per-document fileSizeLimits pass through unchanged,
        // alongside the listener execute supplies.
        return execute(progressListener, (pl) -> delegate.streamDocumentData(pl, documentsToCheck, originalInfos, resolveWorkflowUuids, fileSizeLimits));
    }

    @Override
    public LoadedItem loadItem(ProgressListener progressListener, ElementKey key) throws ClientException {
        return execute(progressListener, (pl) -> delegate.loadItem(pl, key));
    }

    @Override
    public Collection<LoadedItem> loadAllItems(ProgressListener progressListener) throws ClientException {
        return execute(progressListener, (pl) -> delegate.loadAllItems(pl));
    }

    @Override
    public Workspace getWorkspace() {
        // The delegate's Workspace object is returned itself, so callers work on the delegate's
        // workspace without passing through execute.
        return delegate.getWorkspace();
    }

    @Override
    public void uploadElements(ProgressListener progressListener, UUID itemId, Map<String, ElementProvider> elements, boolean newWorkspaceItem) throws ClientException {
        // Uploads, removals and version updates are void on the delegate, so each Call ends with
        // return null and the result of execute is dropped.
        execute(progressListener, (pl) -> {
            delegate.uploadElements(pl, itemId, elements, newWorkspaceItem);
            return null;
        });
    }

    @Override
    public void removeElements(ProgressListener progressListener, UUID itemId, List<String> elementIds, boolean newWorkspaceItem) throws ClientException {
        execute(progressListener, (pl) -> {
            delegate.removeElements(pl, itemId, elementIds, newWorkspaceItem);
            return null;
        });
    }

    @Override
    public void updateVersions(ProgressListener progressListener, Map<UUID, Long> docsWithVersionToUpdate) throws ClientException {
        execute(progressListener, (pl) -> {
            // The map from item ids to version numbers is forwarded as the caller built it; no
            // entries are filtered or checked here.
            delegate.updateVersions(pl, docsWithVersionToUpdate);
            return null;
        });
    }

    @Override
    public Map<String, ElementProvider> downloadElements(ProgressListener progressListener, UUID itemId, long version, List<String> elementIds, boolean newWorkspaceItem) throws ClientException {
        // version, elementIds and newWorkspaceItem are forwarded together, and the returned map of
        // element providers comes back from execute as the delegate built it.
        return execute(progressListener, (pl) -> delegate.downloadElements(pl, itemId, version, elementIds, newWorkspaceItem));
    }

    @Override
    public Map<String, DocumentNoteType> getNoteTypes(ProgressListener progressListener) throws ClientException {
        return execute(progressListener, (pl) -> delegate.getNoteTypes(pl));
    }

    @Override
    public Map<DocumentNoteType, String> getNoteValues(ProgressListener progressListener, List<DocumentNoteType> notes) throws ClientException {
        return execute(progressListener, (pl) -> delegate.getNoteValues(pl, notes));
    }

    @Override
    public void setNoteValues(ProgressListener progressListener, Map<DocumentNoteType, String> notes) throws ClientException {
        execute(progressListener, (pl) -> {
            delegate.setNoteValues(pl, notes);
            return null;
        });
    }

    @Override
    public UserProfile getUserProfile(ProgressListener progressListener, UUID userId) throws ClientException {
        return execute(progressListener, (pl) -> delegate.getUserProfile(pl, userId));
    }

    @Override
    public ItemUpdate setPermissions(ProgressListener progressListener, UUID itemId, Map<Principal, Permission> permissions) throws ClientException {
        return execute(progressListener, (pl) -> delegate.setPermissions(pl, itemId, permissions));
    }

    @Override
    public Quota getQuota(ProgressListener progressListener) throws ClientException {
        return execute(progressListener, (pl) -> delegate.getQuota(pl));
    }

    @Override
    public Statistics getStatistics(ProgressListener progressListener) throws ClientException {
        return execute(progressListener, (pl) -> delegate.getStatistics(pl));
    }

    @Override
    public AccountInfo getAccountInfo(ProgressListener progressListener) throws ClientException {
        return execute(progressListener, (pl) -> delegate.getAccountInfo(pl));
    }

    @Override
    public AccountInfo.User createUser2(ProgressListener progress, String account, String username, String password, String group) throws ClientException {
        // Arguments are forwarded in the order received. updateUser2 takes group before password
        // while createUser2 takes password before group, so a caller switching between them must
        // reorder its values.
        return execute(progress, (pl) -> delegate.createUser2(pl, account, username, password, group));
    }

    @Override
    public AccountInfo.User updateUser2(ProgressListener progress, UUID userPk, String account, String group, String password) throws ClientException {
        return execute(progress, (pl) -> delegate.updateUser2(pl, userPk, account, group, password));
    }

    @Override
    public AccountInfo.User deactivateUser(ProgressListener progress, UUID userId, DeactivateUserBehaviour deactivateUserBehaviour) throws ClientException {
        // The chosen DeactivateUserBehaviour is forwarded unchanged; what happens to the user's
        // data depends on the delegate.
        return execute(progress, (pl) -> delegate.deactivateUser(pl, userId, deactivateUserBehaviour));
    }

    @Override
    public LazyStream<Workflow> listWorkflows(ProgressListener progressListener, ListWorkflowsRequest.Filter filter) throws ClientException {
        return execute(progressListener, (pl) -> delegate.listWorkflows(pl, filter));
    }

    @Override
    public LazyStream<Workflow> getWorkflows(ProgressListener progressListener, Collection<Workflow> workflowsToFetch) throws ClientException {
        return execute(progressListener, (pl) -> delegate.getWorkflows(pl, workflowsToFetch));
    }

    @Override
    public void authenticate(ProgressListener progressListener, String loginToken) throws ClientException {
        // The login token is forwarded inside execute like any other remote call, so whatever
        // handling the subclass applies in execute also covers authentication.
        execute(progressListener, (pl) -> {
            delegate.authenticate(pl, loginToken);
            return null;
        });
    }

    @Override
    public RestoreDeletedItemsStatusResponse restoreItems(ProgressListener progressListener, List<UUID> keysToRestore) throws ClientException {
        // restoreItems and restoreItemsFromTrash map to separate delegate methods with identical
        // signatures; each forwards the same list of ids and returns the delegate's status
        // response.
        return execute(progressListener, (pl) -> delegate.restoreItems(pl, keysToRestore));
    }

    @Override
    public RestoreDeletedItemsStatusResponse restoreItemsFromTrash(ProgressListener progressListener, List<UUID> keysToRestore) throws ClientException {
        return execute(progressListener, (pl) -> delegate.restoreItemsFromTrash(pl, keysToRestore));
    }

    @Override
    public WebSocketClient getWebSocketClient() {
        // Returns the delegate's underlying client, so anything called on it afterwards is outside
        // execute.
        return delegate.getWebSocketClient();
    }

    @Override
    public NucleusClient getNucleusClient() {
        return delegate.getNucleusClient();
    }

    /**
     * The unit of work handed to execute. Being a functional interface, every wrapper above
     * supplies it as a lambda.
     */
    @FunctionalInterface
    protected interface Call<V> {

        /**
         * Receives the listener execute chooses and returns the operation's result. It may throw
         * ClientException, which execute also declares, so the exception can propagate out to the
         * wrapper's caller.
         */
        V perform(ProgressListener progressListener) throws ClientException;

    }

}
