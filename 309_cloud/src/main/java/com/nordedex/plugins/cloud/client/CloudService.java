/*
 * Declares the client contract the cloud plugin uses against a remote workspace server. It covers
 * listing and searching folders, uploading and downloading documents and their elements, editing
 * items (move, rename, colour, sharing, permissions, copy), administering users and API keys,
 * workflows, quota and statistics, restoring deleted items, and document notes. Calls that may
 * yield many results return a LazyStream, which a caller advances with hasNext(Cancelable) before
 * each next(). Most methods take a ProgressListener and signal failure with ClientException.
 * Connection state is exposed through getters, through listener registration, and through merge
 * methods that combine an older and a newer login or retry state.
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
import com.nordedex.plugins.cloud.client.nucleus.NucleusFolderManager;
import com.nordedex.plugins.cloud.client.nucleus.websocket.ActivityWebsocketClient;
import com.nordedex.plugins.cloud.database.ElementKey;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.AccountInfo;
import com.nordedex.plugins.cloud.primitives.AccountStatus;
import com.nordedex.plugins.cloud.primitives.Acl;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.NamedEntry;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.primitives.UserDetails2;
import com.nordedex.plugins.cloud.workspace.model.ChangeSet;
import com.nordedex.plugins.cloud.workspace.model.FolderContext;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.FolderItem;
import com.nordedex.plugins.cloud.workspace.model.FolderPair;
import com.nordedex.plugins.cloud.workspace.model.FolderProperties;
import com.nordedex.plugins.cloud.workspace.model.FolderRef;
import com.nordedex.plugins.cloud.workspace.model.SyncSnapshot;
import com.nordedex.plugins.cloud.workspace.model.SyncTarget;
import com.nordedex.plugins.cloud.workspace.requests.ListWorkflowsRequest;
import com.nordedex.plugins.cloud.workspace.requests.PathLookupRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchRequest;
import com.nordedex.plugins.cloud.workspace.search.WorkspaceSearch;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public interface CloudService {

    void close() throws ClientException;

    /**
     * The stream must be pulled with hasNext(Cancelable) before each next(). A failure for one
     * item can arrive as an error CallResult rather than being thrown, and LazyStream.toList or
     * drain rethrows it through getOrThrow.
     */
    LazyStream<FolderContext> listItems(ProgressListener progressListener, UUID folderId) throws ClientException;
    /**
     * Takes a set of folder ids, so the same id cannot be requested twice in one call.
     */
    LazyStream<FolderContext> listItemsById(ProgressListener progressListener, Set<UUID> folderIds) throws ClientException;
    /**
     * Takes an array of URNs rather than UUIDs, for callers that only hold document URNs.
     */
    LazyStream<FolderContext> listItemsByUrn(ProgressListener progressListener, URN[] urn) throws ClientException;

    /**
     * Each element of the outer list is its own list of PathLookupRequest.PathNode values, and
     * matches come back lazily as FolderItem results.
     */
    LazyStream<FolderItem> searchItems(ProgressListener progressListener, List<List<PathLookupRequest.PathNode>> path) throws ClientException;

    /**
     * Returns a single SyncSnapshot for one page number of the folder, unlike the streaming list
     * methods.
     */
    SyncSnapshot fetchPage(final ProgressListener progressListener, UUID folderId, int page) throws ClientException;
    /**
     * isNewVersion is passed along with both the folder id and the document id, and the result
     * comes back as a FolderContext.
     */
    FolderContext uploadDocument(ProgressListener progressListener, UUID folderId, UUID docId, AnnotatedPluginDocument document, boolean isNewVersion) throws ClientException;

    UUID createFolder(ProgressListener progressListener) throws ClientException;

    FolderDto moveItem(ProgressListener progressListener, UUID itemId, UUID newParentId) throws ClientException;
    FolderDto renameItem(ProgressListener progressListener, UUID id, String newName) throws ClientException;
    FolderDto setItemColor(ProgressListener progressListener, UUID id, Color newColour) throws ClientException;
    void setShared(ProgressListener progressListener, UUID id, boolean isShared) throws ClientException;
    FolderDto setPermissions(ProgressListener progressListener, UUID id, Map<Principal, AccessRights> updates) throws ClientException;
    FolderDto copyItem(ProgressListener progressListener, UUID id, @Nullable UUID folderId) throws ClientException;

    /**
     * Takes no ProgressListener and declares no ClientException, unlike the account calls below.
     */
    CurrentUserInfo getCurrentUser();
    List<Principal> listPrincipals() throws ClientException;
    List<ApiKey> listApiKeys2() throws ClientException;
    ApiKeyDetails getApiKeyDetails(String apiKeyId) throws ClientException;
    void revokeApiKey(UUID apiKeyId) throws ClientException;

    /**
     * Filters deleted items by a SearchRequest, a user id and a DeletionStatusType, and returns a
     * fully built list rather than a LazyStream.
     */
    List<FolderContext> listDeletedItems(ProgressListener progressListener,
                                         SearchRequest searchRequest,
                                         UUID userId,
                                         DeletionStatusType deletionStatus) throws ClientException;

    /**
     * Wraps the ChangeSet in a CallResult, so a failure can be handed back as a value as well as
     * thrown.
     */
    CallResult<ChangeSet> downloadDocuments(ProgressListener progressListener, List<AnnotatedPluginDocument> documents) throws ClientException;
    CallResult<FolderProperties> updateDocuments(ProgressListener progressListener, List<AnnotatedPluginDocument> list) throws ClientException;

    /**
     * documentInfoToFetch may be null. smallDocumentsLimits is a list of Long values given
     * alongside the documents.
     */
    List<FolderRef> fetchDocumentData(ProgressListener progressListener, List<AnnotatedPluginDocument> documents, @Nullable List<DocumentInfo> documentInfoToFetch, List<Long> smallDocumentsLimits) throws ClientException;
    /**
     * A streaming counterpart of fetchDocumentData. Here the DocumentInfo list is not nullable,
     * and shouldLinkVersionWithDoc is an extra flag.
     */
    LazyStream<FolderRef> streamDocumentData(ProgressListener progressListener, List<AnnotatedPluginDocument> afterDocumentNoteChanged, List<DocumentInfo> documentData, boolean shouldLinkVersionWithDoc, List<Long> smallDocumentsLimits) throws ClientException;

    ServerInfo getConnection();

    SyncTarget getDocumentRef(ProgressListener progressListener, URN docId, UUID rootId) throws ClientException;

    void flush();

    /**
     * oldState may be null, for example when no earlier state exists, while newState is always
     * required. The same shape applies to mergeRetryState.
     */
    ConnectionLoginState mergeLoginState(@Nullable ConnectionLoginState oldState, ConnectionLoginState newState);
    ConnectionRetryState mergeRetryState(@Nullable ConnectionRetryState oldState, ConnectionRetryState newState);

    /**
     * Registered ClientStateListener instances stay attached until they are passed to
     * removeListener.
     */
    void addListener(ClientStateListener listener);
    void removeListener(ClientStateListener listener);

    UserDetails2 getAccountInfo(ProgressListener progressListener) throws ClientException;
    /**
     * The email and password parameters are declared with the names saltedEmail and
     * hashedAndSaltedPassword. updateUser2 instead takes a plain name and email.
     */
    UserDetails2.ItemCreationResult createUser2(ProgressListener progressListener, String name, String saltedEmail, String hashedAndSaltedPassword, String roleId) throws ClientException;
    UserDetails2.ItemCreationResult updateUser2(ProgressListener progressListener, UUID userId, String name, String email, String roleId) throws ClientException;
    /**
     * DeactivateUserBehaviour selects how the deactivation is carried out. Like creation and
     * update, it returns a UserDetails2.ItemCreationResult.
     */
    UserDetails2.ItemCreationResult deactivateUser(ProgressListener progressListener, UUID userId, DeactivateUserBehaviour behaviour) throws ClientException;

    LazyStream<NamedEntry> listWorkflows(ProgressListener progressListener, ListWorkflowsRequest.Filter filter) throws ClientException;
    /**
     * Accepts existing NamedEntry values and streams workflow entries back, whereas listWorkflows
     * selects them through a ListWorkflowsRequest.Filter.
     */
    LazyStream<NamedEntry> getWorkflows(ProgressListener progressListener, Collection<NamedEntry> namedEntries) throws ClientException;

    AccountInfo getQuota(ProgressListener progressListener) throws ClientException;
    AccountStatus getStatistics(ProgressListener progressListener) throws ClientException;

    void authenticate(ProgressListener progressListener, String authorization) throws ClientException;
    void connect();
    
    /**
     * Two restore entry points share the same parameter and result types: a list of item UUIDs in,
     * and a RestoreDeletedItemsStatusResponse out.
     */
    RestoreDeletedItemsStatusResponse restoreItems(ProgressListener progressListener, List<UUID> itemsIds) throws ClientException;
    RestoreDeletedItemsStatusResponse restoreItemsFromTrash(ProgressListener progressListener,
                                                            List<UUID> itemIdsToRestore) throws ClientException;

    ConnectionLoginState getLoginState();


    boolean isConnected();
    String getUsername();
    String getServerAddress();
    FolderPair loadItem(ProgressListener progressListener, ElementKey sourceId) throws ClientException;
    Collection<FolderPair> loadAllItems(ProgressListener progressListener) throws ClientException;
    WorkspaceSearch getWorkspace();
    /**
     * elementsMap has the same String-to-ElementProvider shape that downloadElements returns, so
     * downloaded elements can be passed back in.
     */
    void uploadElements(ProgressListener progressListener, UUID parentId, Map<String, ElementProvider> elementsMap, boolean isNewVersion) throws ClientException;

    /**
     * isVersion is passed next to the folder id and the element names to remove.
     */
    void removeElements(ProgressListener progressListener, UUID folderId, List<String> elementNames, boolean isVersion) throws ClientException;

    /**
     * Each folder UUID in the map is paired with a Long value.
     */
    void updateVersions(ProgressListener progressListener, Map<UUID, Long> folders) throws ClientException;

    /**
     * maxDownloadSize is a long limit. partsToDownload may be null, and the result is keyed by
     * element name String.
     */
    Map<String, ElementProvider> downloadElements(ProgressListener progressListener,
                                                  UUID folderId,
                                                  long maxDownloadSize,
                                                  @Nullable List<String> partsToDownload,
                                                  boolean isVersion) throws ClientException;

    Map<String, DocumentNoteType> getNoteTypes(ProgressListener progressListener) throws ClientException;
    /**
     * getNoteValues returns a map keyed by DocumentNoteType, and setNoteValues takes the same map
     * type, so values read here can be edited and written back.
     */
    Map<DocumentNoteType, String> getNoteValues(ProgressListener progressListener, List<DocumentNoteType> types) throws ClientException;
    void setNoteValues(ProgressListener progressListener, Map<DocumentNoteType, String> updatedNotes) throws ClientException;
    Acl getUserProfile(ProgressListener progressListener, UUID folderId) throws ClientException;

    /**
     * Both getters return helper clients directly and declare no ClientException.
     */
    ActivityWebsocketClient getWebSocketClient();
    
    NucleusFolderManager getNucleusClient();
}
