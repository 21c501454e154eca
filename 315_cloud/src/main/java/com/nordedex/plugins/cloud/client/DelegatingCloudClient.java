/*
 * Wraps another CloudWorkspaceClient and forwards each interface method to it, so that a subclass
 * can surround most remote calls with its own handling by implementing callWithProgress. Most
 * calls that take a ProgressListener, and a few that take none, are packed into a ClientOperation
 * lambda and handed to callWithProgress, which decides how the lambda runs and which listener it
 * receives. Lambdas for operations with no result return null. Connection-state queries, listener
 * registration, name validation, local cache access and the execute methods skip callWithProgress
 * and go straight to the delegate. The only shared state is the delegate field, which every
 * forwarding method reads.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.DocumentUploadItem;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.nucleus.rest.model.ApiKey;
import com.nordedex.nucleus.rest.model.ApiKeyDetails;
import com.nordedex.nucleus.rest.model.ApiPermissions;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.DeletionStatusType;
import com.nordedex.nucleus.rest.model.GroupDetails;
import com.nordedex.nucleus.rest.model.GroupSummary;
import com.nordedex.nucleus.rest.model.RestoreDeletedItemsStatusResponse;
import com.nordedex.nucleus.rest.model.RevisionAndAdditionalXml;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusFolderService;
import com.nordedex.plugins.cloud.client.nucleus.websocket.ActivityStreamClient;
import com.nordedex.plugins.cloud.primitives.AccessControlList2;
import com.nordedex.plugins.cloud.primitives.AccessEntry;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.primitives.QuotaInfo;
import com.nordedex.plugins.cloud.primitives.StorageQuota;
import com.nordedex.plugins.cloud.primitives.SystemInfo;
import com.nordedex.plugins.cloud.primitives.UserList;
import com.nordedex.plugins.cloud.workspace.dto.DocumentContext;
import com.nordedex.plugins.cloud.workspace.dto.FolderChildIds;
import com.nordedex.plugins.cloud.workspace.dto.FolderDTO;
import com.nordedex.plugins.cloud.workspace.dto.FolderEntry;
import com.nordedex.plugins.cloud.workspace.dto.FolderIdChanges;
import com.nordedex.plugins.cloud.workspace.dto.FolderRename;
import com.nordedex.plugins.cloud.workspace.dto.FolderTreeSnapshot;
import com.nordedex.plugins.cloud.workspace.dto.ModificationTimes;
import com.nordedex.plugins.cloud.workspace.dto.UpdateRequest;
import com.nordedex.plugins.cloud.database.PerUserName;
import com.nordedex.plugins.cloud.workspace.requests.FolderTreeRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchValidator;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Abstract because the wrapping policy in callWithProgress is left to subclasses. Every other
 * member is a concrete forward, so a subclass only has to supply that one method, and it may still
 * override individual forwards.
 */
public abstract class DelegatingCloudClient implements CloudWorkspaceClient {
    /**
     * One unit of work against the delegate, written as a lambda at each call site so that
     * callWithProgress can run it without knowing which delegate method it wraps.
     */
    @FunctionalInterface
    protected interface ClientOperation<V> {
        /**
         * Receives the listener chosen by callWithProgress and yields the delegate's result, or
         * null for void operations. Any ClientException from the delegate propagates out of it.
         */
        V perform(ProgressListener progress) throws ClientException;
    }

    /**
     * Runs the operation and returns its value; each routed forward returns exactly what this
     * method returns, so the delegate's result reaches callers only if the implementation hands it
     * back. Routed forwards pass the caller's listener, or ProgressListener.EMPTY when their own
     * signature has none. An implementation that catches ClientException here changes the failure
     * behaviour of every routed call at once.
     */
    protected abstract <V> V callWithProgress(ProgressListener progressListener, ClientOperation<V> operation) throws ClientException;

    /**
     * Public and not final, so it can be replaced after construction. The lambdas read this field
     * when they run, not when they are built, so a swap made before callWithProgress performs an
     * operation sends that call to the new delegate. If the field is null, every forward throws
     * NullPointerException when it reaches the delegate.
     */
    public CloudWorkspaceClient delegate;


    /**
     * Stores the delegate without a null check, so the client only works once a non-null delegate
     * is in place.
     */
    public DelegatingCloudClient(CloudWorkspaceClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public void disconnect() throws ClientException {
        // disconnect has no listener of its own, so EMPTY is passed. The block lambda returns null
        // because ClientOperation must yield a value even for a void call.
        callWithProgress(ProgressListener.EMPTY, p -> {delegate.disconnect(); return null;});
    }

    @Override
    public UUID getRootFolderId(ProgressListener progress) throws ClientException {
        // The lambda gives the delegate the listener p supplied by callWithProgress. The
        // delegate's UUID comes back through callWithProgress as this method's result.
        return callWithProgress(progress, p -> delegate.getRootFolderId(p));
    }

    @Override
    public FolderTreeSnapshot getItemPage(ProgressListener progress, UUID folderId, int page) throws ClientException {
        // folderId and page are passed through unchecked, so any bounds rule for page is enforced,
        // if at all, by the delegate.
        return callWithProgress(progress, p -> delegate.getItemPage(p, folderId, page));
    }

    @Override
    public ItemStream<DocumentContext> listItemsByDeletionStatus(ProgressListener progress, UUID folderId, DeletionStatusType statusType) throws ClientException {
        return callWithProgress(progress, p -> delegate.listItemsByDeletionStatus(p, folderId, statusType));
    }

    @Override
    public ItemStream<DocumentContext> getItemsByUrns(ProgressListener progress, URN[] urn) throws ClientException {
        return callWithProgress(progress, p -> delegate.getItemsByUrns(progress, urn));
    }

    @Override
    public ItemStream<DocumentContext> getItemsByIds(ProgressListener progress, Set<UUID> ids) throws ClientException {
        return callWithProgress(progress, p -> delegate.getItemsByIds(progress, ids));
    }

    @Override
    public ItemStream<FolderRename> queryItems(ProgressListener progress, List<List<FolderTreeRequest.FolderNode>> lists) throws ClientException {
        return callWithProgress(progress, p -> delegate.queryItems(p, lists));
    }

    @Override
    public void setItemEnabled(ProgressListener progress, UUID docId, boolean enabled) throws ClientException {
        // A void mutation routed the same way as disconnect: the lambda calls the delegate and
        // returns null, which callWithProgress returns and this method discards.
        callWithProgress(progress, p -> {delegate.setItemEnabled(p, docId, enabled); return null;});
    }

    @Override
    public List<UpdateRequest> getDocumentsByUrn(ProgressListener progress, List<URN> urns, UUID defaultFolderId) throws ClientException {
        // defaultFolderId is forwarded unchanged together with the URN list. The returned
        // UpdateRequest list is exactly the one the delegate builds.
        return callWithProgress(progress, p -> delegate.getDocumentsByUrn(p, urns, defaultFolderId));
    }

    /**
     * Called on the delegate directly, bypassing callWithProgress. No subclass handling applies
     * here, and any ClientException comes straight from the delegate.
     */
    @Override
    public CurrentUserInfo getCurrentUser() throws ClientException {
        return delegate.getCurrentUser();
    }

    /**
     * A direct, synchronous check that declares no ClientException and so is never routed through
     * callWithProgress.
     */
    @Override
    public boolean hasPermission(final ApiPermissions permission) {
        return delegate.hasPermission(permission);
    }

    /**
     * Neither this method nor the delegate's takes a listener, so EMPTY is passed and the lambda
     * ignores p. The call is still routed so that the subclass can wrap it.
     */
    @Override
    public List<ApiKey> listApiKeys2() throws ClientException {
        return callWithProgress(ProgressListener.EMPTY, p -> delegate.listApiKeys2());
    }

    @Override
    public StorageQuota getServerSettings() throws ClientException {
        return callWithProgress(ProgressListener.EMPTY, listener -> delegate.getServerSettings());
    }

    @Override
    public ApiKeyDetails getApiKeyDetails(String keyIdentifier) throws ClientException {
        return callWithProgress(ProgressListener.EMPTY, listener -> delegate.getApiKeyDetails(keyIdentifier));
    }

    @Override
    public void deleteFolder(final UUID folderUuid) throws ClientException {
        // Same pattern as disconnect: EMPTY stands in for the missing listener, and the lambda
        // returns null for the void delete.
        callWithProgress(ProgressListener.EMPTY, p -> {delegate.deleteFolder(folderUuid); return null;});
    }

    @Override
    public List<DocumentContext> searchItemsInFolder(ProgressListener progress, SearchRequest request, UUID folderId, DeletionStatusType includeDeleted) throws ClientException {
        return callWithProgress(progress, p -> delegate.searchItemsInFolder(progress, request, folderId, includeDeleted));
    }

    @Override
    public FolderDTO copyItem(final ProgressListener progress, final UUID fromItemId, final UUID toFolderId) throws ClientException {
        return callWithProgress(progress, p -> delegate.copyItem(p, fromItemId, toFolderId));
    }

    @Override
    public FolderDTO createFolder(ProgressListener progress, final UUID parentFolderId, @Nullable final UUID potentialId) throws ClientException {
        // potentialId may be null and is passed through unchanged. How a null id is handled is
        // decided by the delegate.
        return callWithProgress(progress, p -> delegate.createFolder(p, parentFolderId, potentialId));
    }

    @Override
    public FolderDTO renameItem(ProgressListener progress, UUID itemId, String newName) throws ClientException {
        return callWithProgress(progress, p -> delegate.renameItem(p, itemId, newName));
    }

    @Override
    public void setItemColor(ProgressListener progress, UUID itemId, Color c) throws ClientException {
        // The Color is forwarded as given, with no check here for null.
        callWithProgress(progress, p -> {delegate.setItemColor(p, itemId, c); return null;});
    }

    @Override
    public DocumentContext uploadDocument(ProgressListener progress, UUID relationId, UUID folderId, AnnotatedPluginDocument doc, boolean useNameAsFileName) throws ClientException {
        return callWithProgress(progress, p -> delegate.uploadDocument(p, relationId, folderId, doc, useNameAsFileName));
    }

    @Override
    public List<DocumentContext> uploadDocuments(ProgressListener progress, List<DocumentUploadItem> items) throws ClientException {
        // The item list goes to the delegate in one call. The returned DocumentContext list is the
        // delegate's, unchanged.
        return callWithProgress(progress, p -> delegate.uploadDocuments(p, items));
    }

    @Override
    public CloudResult<FolderIdChanges> exportDocuments(ProgressListener progress, List<AnnotatedPluginDocument> docs) throws ClientException {
        return callWithProgress(progress, p -> delegate.exportDocuments(progress, docs));
    }

    @Override
    public CloudResult<FolderIdChanges> exportItems(ProgressListener progress, List<UUID> ids) throws ClientException {
        return callWithProgress(progress, p -> delegate.exportItems(progress, ids));
    }

    @Override
    public CloudResult<ModificationTimes> fetchDocumentMetadata(ProgressListener progress, List<AnnotatedPluginDocument> docs) throws ClientException {
        return callWithProgress(progress, p -> delegate.fetchDocumentMetadata(progress, docs));
    }

    /**
     * The members from here to getLoginState go straight to the delegate without callWithProgress.
     * Listeners registered through this class are therefore held by the delegate, and this class
     * does not move them if the delegate field is replaced.
     */
    @Override
    public void clearCache() {
        delegate.clearCache();
    }

    @Override
    public ConnectionLoginState resolveLoginState(@Nullable ConnectionLoginState current, ConnectionLoginState next) {
        // current may be null and is forwarded as is. How current and next combine is decided
        // entirely by the delegate.
        return delegate.resolveLoginState(current, next);
    }

    @Override
    public ConnectionRetryState resolveRetryState(@Nullable ConnectionRetryState current, ConnectionRetryState next) {
        return delegate.resolveRetryState(current, next);
    }

    @Override
    public void addConnectionListener(ConnectionStateListener connectionListener) {
        delegate.addConnectionListener(connectionListener);
    }

    @Override
    public void removeConnectionListener(ConnectionStateListener connectionListener) {
        delegate.removeConnectionListener(connectionListener);
    }

    @Override
    public void setAutoReconnect(boolean shouldAutoReconnect) {
        // The reconnect flag is stored by the delegate. This wrapper keeps no copy of it.
        delegate.setAutoReconnect(shouldAutoReconnect);
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public String getUserName() {
        return delegate.getUserName();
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
    public List<FolderChildIds> saveDocuments(ProgressListener progress, List<AnnotatedPluginDocument> apds, @Nullable List<DocumentInfo> infos, List<Long> lastRevisions) throws ClientException {
        // Called on the delegate directly with the caller's listener, so callWithProgress is not
        // involved. infos may be null and is passed through unchanged.
        return delegate.saveDocuments(progress, apds, infos, lastRevisions);
    }

    @Override
    public List<FolderChildIds> createDocuments(ProgressListener progress, List<AnnotatedPluginDocument> docs, List<DocumentInfo> documentInfos, List<Long> lengths) throws ClientException {
        // Routed through callWithProgress. The three lists are handed over as given, so any rule
        // that their sizes match is enforced by the delegate.
        return callWithProgress(progress, p -> delegate.createDocuments(p, docs, documentInfos, lengths));
    }

    @Override
    public FolderEntry getCachedItem(ProgressListener progress, PerUserName key) throws ClientException {
        return callWithProgress(progress, p -> delegate.getCachedItem(p, key));
    }

    @Override
    public Collection<FolderEntry> listAllItems(ProgressListener progress) throws ClientException {
        // Returns the delegate's collection itself, not a copy made here.
        return callWithProgress(progress, p -> delegate.listAllItems(p));
    }

    @Override
    public SearchValidator getSearchService() {
        return delegate.getSearchService();
    }

    /**
     * Both maps are keyed by UUID and then by String and are handed over as given. The lambda
     * returns null because the sync yields no value.
     */
    @Override
    public void syncElementProviders(ProgressListener progress, Map<UUID, Map<String, ElementProvider>> toUpload, Map<UUID, Map<String, ElementProvider>> toUpdate) throws ClientException {
        callWithProgress(progress, p -> {delegate.syncElementProviders(p, toUpload, toUpdate); return null;});
    }

    @Override
    public void updateFieldValues(ProgressListener progress, UUID itemId, Set<String> fields, boolean updateRevisions) throws ClientException {
        callWithProgress(progress, p -> {delegate.updateFieldValues(p, itemId, fields, updateRevisions); return null;});
    }

    @Override
    public void setDocumentVersions(ProgressListener progress, Map<UUID, Long> baseFixedRevisions) throws ClientException {
        // The UUID-to-revision map is forwarded unchanged inside a routed void operation.
        callWithProgress(progress, p -> {delegate.setDocumentVersions(p, baseFixedRevisions); return null;});
    }

    @Override
    public Map<UUID, Map<String, ElementProvider>> getElementProviders(final ProgressListener progress, final Map<UUID, Long> entriesAndRevisions, @Nullable final Set<String> providersToRequest, final boolean throwErrorOnRevisionConflicts) throws ClientException {
        // providersToRequest may be null and throwErrorOnRevisionConflicts is forwarded as is. The
        // nested result map is whatever the delegate builds.
        return callWithProgress(progress, p -> delegate.getElementProviders(p, entriesAndRevisions, providersToRequest, throwErrorOnRevisionConflicts));
    }

    @Override
    public Map<String, DocumentNoteType> getNoteTypes(ProgressListener progress) throws ClientException {
        return callWithProgress(progress, p -> delegate.getNoteTypes(p));
    }

    @Override
    public Map<DocumentNoteType, String> getNoteValues(ProgressListener progress, List<DocumentNoteType> serverNotes) throws ClientException {
        return callWithProgress(progress, p -> delegate.getNoteValues(p, serverNotes));
    }

    @Override
    public void setNoteValues(ProgressListener progress, Map<DocumentNoteType, String> notes) throws ClientException {
        callWithProgress(progress, p -> {delegate.setNoteValues(p, notes); return null;});
    }

    @Override
    public AccessControlList2 getPermissions(ProgressListener progress, UUID itemId) throws ClientException {
        return callWithProgress(progress, p -> delegate.getPermissions(p, itemId));
    }

    @Override
    public AccessControlList2 getSharingInfo(ProgressListener progress, UUID itemId) throws ClientException {
        return callWithProgress(progress, p -> delegate.getSharingInfo(p, itemId));
    }

    @Override
    public FolderDTO updateFolderPermissions(ProgressListener progress, final UUID folderId, final Map<ExtendedPrincipal, AccessRights> permissionChanges) throws ClientException {
        // The principal-to-rights map is forwarded unchanged. The updated FolderDTO returned by
        // the delegate comes back through callWithProgress.
        return callWithProgress(progress, p -> delegate.updateFolderPermissions(p, folderId, permissionChanges));
    }

    @Override
    public void applyPermissions(ProgressListener progress, UUID fromItemId, Map<ExtendedPrincipal, AccessRights> principleAndPermissions) throws ClientException {
        callWithProgress(progress, p -> {delegate.applyPermissions(p, fromItemId, principleAndPermissions); return null;});
    }

    @Override
    public void moveItemToFolder(ProgressListener progress, UUID fromItem, UUID toFolder) throws ClientException {
        // A routed void move: the lambda returns null, and both ids are passed in their original
        // order, item first and then target folder.
        callWithProgress(progress, p -> {delegate.moveItemToFolder(p, fromItem, toFolder); return null;});
    }

    @Override
    public SystemInfo getSystemInfo(ProgressListener progress) throws ClientException {
        return callWithProgress(progress, p -> delegate.getSystemInfo(p));
    }

    @Override
    public boolean isValidUsername(String userName) {
        // Both name checks are local, synchronous forwards that declare no ClientException, so
        // they are not routed.
        return delegate.isValidUsername(userName);
    }

    @Override
    public boolean isValidGroupName(String groupName) {
        return delegate.isValidGroupName(groupName);
    }

    @Override
    public QuotaInfo getQuotaInfo(ProgressListener progress) throws ClientException {
        return callWithProgress(progress, p -> delegate.getQuotaInfo(p));
    }

    @Override
    public UserList getUserManager(ProgressListener progress) throws ClientException {
        return callWithProgress(progress, p -> delegate.getUserManager(p));
    }

    @Override
    public UserList.Entry createUser2(ProgressListener progress, String userName, String password, String fullName, String email) throws ClientException {
        // The password is passed straight to the delegate inside the lambda. Nothing in this class
        // stores or inspects it.
        return callWithProgress(progress, p -> delegate.createUser2(p, userName, password, fullName, email));
    }

    @Override
    public UserList.Entry findUser(ProgressListener progress, String userNameOrUuid) throws ClientException {
        return callWithProgress(progress, p -> delegate.findUser(p, userNameOrUuid));
    }

    @Override
    public UserList.Entry updateUser2(ProgressListener progress, UUID userId, String connection, String fullName, String uuid) throws ClientException {
        return callWithProgress(progress, p -> delegate.updateUser2(p, userId, connection, fullName, uuid));
    }

    @Override
    public UserList.Entry deactivateUser(ProgressListener progress, UUID uuid, DeactivateUserBehaviour behaviour) throws ClientException {
        // The DeactivateUserBehaviour value is forwarded as given, and the delegate's updated
        // entry comes back through callWithProgress.
        return callWithProgress(progress, p -> delegate.deactivateUser(p, uuid, behaviour));
    }

    @Override
    public GroupDetails createGroup2(ProgressListener progress, String groupName, String uuid) throws ClientException {
        return callWithProgress(progress, p -> delegate.createGroup2(p, groupName, uuid));
    }

    @Override
    public GroupDetails getGroupByName(ProgressListener progress, String nucleusGroupName) throws ClientException {
        return callWithProgress(progress, p -> delegate.getGroupByName(p, nucleusGroupName));
    }

    @Override
    public GroupDetails getGroup2(ProgressListener progress, UUID uuid) throws ClientException {
        return callWithProgress(progress, p -> delegate.getGroup2(p, uuid));
    }

    @Override
    public List<GroupSummary> listGroups2(ProgressListener progress) throws ClientException {
        return callWithProgress(progress, p -> delegate.listGroups2(p));
    }

    @Override
    public GroupDetails updateGroup2(ProgressListener progress, GroupDetails groupDetails, UUID groupId) throws ClientException {
        return callWithProgress(progress, p -> delegate.updateGroup2(p, groupDetails, groupId));
    }

    @Override
    public ItemStream<AccessEntry> listAccessEntries(ProgressListener progress) throws ClientException {
        return callWithProgress(progress, p -> delegate.listAccessEntries(p));
    }

    @Override
    public ItemStream<AccessEntry> saveAccessEntries(ProgressListener progress, Collection<AccessEntry> entries) throws ClientException {
        // The entry collection is forwarded unchanged. The returned stream is the delegate's.
        return callWithProgress(progress, p -> delegate.saveAccessEntries(p, entries));
    }

    @Override
    public void deleteGroup(ProgressListener progress, UUID groupUuid) throws ClientException {
        callWithProgress(progress, p -> {delegate.deleteGroup(p, groupUuid); return null;});
    }

    @Override
    public RestoreDeletedItemsStatusResponse restoreDeletedItems2(ProgressListener progress, Set<UUID> ids) throws ClientException {
        // Restore and purge both take a set of ids and return the delegate's status response
        // through callWithProgress.
        return callWithProgress(progress, p -> delegate.restoreDeletedItems2(p, ids));
    }

    @Override
    public RestoreDeletedItemsStatusResponse purgeDeletedItems(ProgressListener progress, Set<UUID> ids) throws ClientException {
        return callWithProgress(progress, p -> delegate.purgeDeletedItems(p, ids));
    }

    /**
     * These return the delegate's own service objects, so calls made on them later do not pass
     * through callWithProgress.
     */
    @Override
    public ActivityStreamClient getWebSocketClient() {
        return delegate.getWebSocketClient();
    }

    @Override
    public NucleusFolderService getNucleusApi() {
        return delegate.getNucleusApi();
    }

    @Override
    public Map<UUID, Long> getLatestRevisions(Map<UUID, RevisionAndAdditionalXml> documentRevisions) throws ClientException {
        // A direct forward: no listener is involved, and the revision lookup is not routed through
        // callWithProgress.
        return delegate.getLatestRevisions(documentRevisions);
    }

    /**
     * May return null, mirroring the delegate's nullable result.
     */
    @Nullable
    @Override
    public UUID getDefaultFolderId() {
        return delegate.getDefaultFolderId();
    }

    @Override
    public CloudDiskCache getDiskCache() {
        return delegate.getDiskCache();
    }

    /**
     * Local item bookkeeping goes straight to the delegate. clearLocalItems receives the keep-set
     * as given.
     */
    @Override
    public Set<UUID> getLocalItemIds() throws ClientException {
        return delegate.getLocalItemIds();
    }

    @Override
    public void clearLocalItems(Set<UUID> keepOuids) throws ClientException {
        delegate.clearLocalItems(keepOuids);
    }

    /**
     * Hands the RemoteOperation to the delegate without wrapping, so operations run this way get
     * none of the handling that callWithProgress adds.
     */
    @Override
    public <V> V execute(RemoteOperation<V> remoteOperation) throws ClientException {
        return delegate.execute(remoteOperation);
    }

    /**
     * Returns the delegate's CloudResult directly. Unlike execute, it declares no ClientException.
     */
    @Override
    public <V> CloudResult<V> executeAsync(RemoteOperation<V> remoteOperation) {
        return delegate.executeAsync(remoteOperation);
    }
}
