package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.DocumentUploadItem;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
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
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusFolderService;
import com.nordedex.plugins.cloud.client.nucleus.websocket.ActivityStreamClient;
import com.nordedex.plugins.cloud.database.PerUserName;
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

import org.jdom.JDOMException;

public interface CloudWorkspaceClient {
    /**
     * Disconnect from the current connection
     */
    void disconnect() throws ClientException;

    /**
     * Returns the UUID for the root folder of the workspace tree.
     *
     * @param progressListener listener for progress and cancellation
     * @return The UUID of the root folder
     */
    UUID getRootFolderId(ProgressListener progressListener) throws ClientException;

    /**
     * Fetches a snapshot of items under rootId, bounded by pageSize items per page.
     */
    FolderTreeSnapshot getItemPage(ProgressListener progressListener, UUID rootId, int pageSize) throws ClientException;

    /**
     * Items come back as a stream filtered by deletion status, so deleted and live items can be
     * listed separately under the same root.
     */
    ItemStream<DocumentContext> listItemsByDeletionStatus(ProgressListener progressListener,
                                                          UUID rootId, DeletionStatusType type) throws ClientException;

    /**
     * Fetches the {@link DocumentContext} for multiple items by URNs
     *
     * @param progressListener listener for progress and cancellation
     * @param urns             URNs to query
     * @return a stream with items being fetched
     */
    ItemStream<DocumentContext> getItemsByUrns(ProgressListener progressListener, URN[] urns) throws ClientException;

    /**
     * Takes a Set, so duplicate ids cannot be passed; results arrive as a stream rather than a
     * finished list.
     */
    ItemStream<DocumentContext> getItemsByIds(ProgressListener progressListener, Set<UUID> itemIds) throws ClientException;

    /**
     * Executes a query on specified folder tree snapshot for multiple folder tree paths.
     *
     * @param progressListener progress and cancellation listener
     * @param paths            a list of paths for each node in a folder snapshot
     * @return a stream with items
     * @throws ClientException on errors
     */
    ItemStream<FolderRename> queryItems(ProgressListener progressListener, List<List<FolderTreeRequest.FolderNode>> paths) throws ClientException;

    /**
     * Toggles the enabled flag of a single item identified by id.
     */
    void setItemEnabled(ProgressListener progressListener, UUID id, boolean enabled) throws ClientException;

    /**
     * Copies itemId into parentId and returns the resulting folder record.
     */
    FolderDTO copyItem(ProgressListener progressListener, UUID parentId, UUID itemId) throws ClientException;

    FolderDTO renameItem(ProgressListener progressListener, UUID workspaceId, String newName) throws ClientException;

    void setItemColor(ProgressListener progressListener, UUID workspaceId, Color color) throws ClientException;

    /**
     * The overwrite flag tells the upload whether an existing document may be replaced.
     */
    DocumentContext uploadDocument(ProgressListener progressListener, UUID folderId, UUID workspaceId,
                                   AnnotatedPluginDocument document, boolean overwrite) throws ClientException;

    /**
     * Batch form of uploadDocument that returns one DocumentContext per upload result.
     */
    List<DocumentContext> uploadDocuments(ProgressListener progressListener, List<DocumentUploadItem> items) throws ClientException;

    CurrentUserInfo getCurrentUser() throws ClientException;

    /**
     * Checks whether the current user has the given permissions.
     *
     * @param permissions permissions to check
     * @return true if current user has the permissions, false otherwise
     */
    boolean hasPermission(ApiPermissions permissions);

    /**
     * Lists the API keys visible to the current connection.
     */
    List<ApiKey> listApiKeys2() throws ClientException;

    StorageQuota getServerSettings() throws ClientException;

    /**
     * Looks up the details of one key by its public identifier.
     */
    ApiKeyDetails getApiKeyDetails(String publicId) throws ClientException;

    void deleteFolder(UUID folderId) throws ClientException;

    /**
     * Searches below searchRoot only, restricted to the given deletion status.
     */
    List<DocumentContext> searchItemsInFolder(ProgressListener progressListener, SearchRequest searchRequest, UUID searchRoot, DeletionStatusType deletionStatusType) throws ClientException;

    /**
     * Exports documents.
     *
     * @param progressListener listener for responsive UI
     * @param documents        to upload
     * @return the result of the export
     * @throws ClientException on errors
     */
    CloudResult<FolderIdChanges> exportDocuments(ProgressListener progressListener, List<AnnotatedPluginDocument> documents) throws ClientException;

    /**
     * Works like exportDocuments but takes item ids instead of documents.
     */
    CloudResult<FolderIdChanges> exportItems(ProgressListener progressListener, List<UUID> ids) throws ClientException;

    /**
     * Results are wrapped in CloudResult, as with the export methods.
     */
    CloudResult<ModificationTimes> fetchDocumentMetadata(ProgressListener progressListener, List<AnnotatedPluginDocument> documents) throws ClientException;

    /**
     * oldDocumentInfos may be null, so callers need not supply prior document info; documents and
     * mods are passed as parallel lists.
     */
    List<FolderChildIds> saveDocuments(ProgressListener progressListener, List<AnnotatedPluginDocument> documents, @Nullable List<DocumentInfo> oldDocumentInfos, List<Long> mods) throws ClientException;

    List<FolderChildIds> createDocuments(ProgressListener progressListener, List<AnnotatedPluginDocument> documents, List<DocumentInfo> documentInfos, List<Long> mods) throws ClientException;

    /**
     * defaultFolder supplies the folder used for entries that resolve to no other folder.
     */
    List<UpdateRequest> getDocumentsByUrn(ProgressListener progressListener, List<URN> urns, UUID defaultFolder) throws ClientException;

    /**
     * Creates an empty folder at given location
     *
     * @param progressListener    progress and cancelled listener
     * @param parentId            id of a folder where a new folder should be added
     * @param optionalExistingId  optional id. If null, a new one is generated
     * @return a new folder
     * @throws ClientException if the folder could not be created
     */
    FolderDTO createFolder(ProgressListener progressListener, UUID parentId, @Nullable UUID optionalExistingId) throws ClientException;

    /**
     * Clears this client's cached data.
     */
    void clearCache();

    /**
     * Picks the login state to keep when a new one arrives while an old one may already exist;
     * oldState is null when there is no earlier state, so implementations must cope with null and
     * still return a state.
     */
    ConnectionLoginState resolveLoginState(@Nullable ConnectionLoginState oldState, ConnectionLoginState newState);

    /**
     * Same rule as resolveLoginState for retry state: oldState may be null, and the result is the
     * state to keep.
     */
    ConnectionRetryState resolveRetryState(@Nullable ConnectionRetryState oldState, ConnectionRetryState newState);

    /**
     * Listeners registered here are told about connection state changes until removed.
     */
    void addConnectionListener(ConnectionStateListener listener);

    void removeConnectionListener(ConnectionStateListener listener);

    /**
     * Controls whether the client reconnects on its own after losing the connection.
     */
    void setAutoReconnect(boolean autoReconnect);

    ConnectionLoginState getLoginState();

    boolean isConnected();

    String getUserName();

    String getServerAddress();

    /**
     * Finds a remote document on the server matching the given key.
     *
     * @param progressListener ui-related listener for stopping retrieval
     * @param matcher a composite key for the given document
     * @return a remote document if there's a match
     * @throws ClientException if an error happened during the search
     */
    FolderEntry getCachedItem(ProgressListener progressListener, final PerUserName matcher) throws ClientException;

    /**
     * Returns every item known to this client as a collection, not a stream.
     */
    Collection<FolderEntry> listAllItems(ProgressListener progressListener) throws ClientException;

    SearchValidator getSearchService();

    /**
     * Both maps are keyed by item id and then by field name, so the old and new providers can be
     * compared entry by entry.
     */
    void syncElementProviders(ProgressListener progressListener, Map<UUID, Map<String, ElementProvider>> oldProviders,
                              Map<UUID, Map<String, ElementProvider>> newProviders) throws ClientException;

    /**
     * Applies one boolean value to every named field on the item.
     */
    void updateFieldValues(ProgressListener progressListener, UUID id, Set<String> fieldNames, boolean value) throws ClientException;

    void setDocumentVersions(ProgressListener progressListener, Map<UUID, Long> ids) throws ClientException;

    /**
     * A null whiteListFieldNames is allowed and is distinct from an empty set; the ids map pairs
     * each item id with a Long value, the same shape that setDocumentVersions takes.
     */
    Map<UUID, Map<String, ElementProvider>> getElementProviders(ProgressListener progressListener,
                                                                Map<UUID, Long> ids,
                                                                @Nullable Set<String> whiteListFieldNames,
                                                                boolean onlySharedFieldNames) throws ClientException;
    /**
     * Retrieves document note types
     *
     * @param progressListener listener for progress and cancellation
     * @return a collection of entries
     * @throws ClientException on errors
     * @see DocumentNoteType
     */
    Map<String, DocumentNoteType> getNoteTypes(ProgressListener progressListener) throws ClientException;

    /**
     * Looks up the values of the given note types, keyed by type.
     */
    Map<DocumentNoteType, String> getNoteValues(ProgressListener progressListener, List<DocumentNoteType> types) throws ClientException;

    /**
     * Writes back values keyed by note type, the same shape getNoteValues returns.
     */
    void setNoteValues(ProgressListener progressListener, Map<DocumentNoteType, String> values) throws ClientException;

    AccessControlList2 getPermissions(ProgressListener progressListener, UUID itemId) throws ClientException;

    AccessControlList2 getSharingInfo(ProgressListener progressListener, final UUID folderId) throws ClientException;

    /**
     * Returns the updated folder after the new rights are applied.
     */
    FolderDTO updateFolderPermissions(ProgressListener progressListener, UUID workspaceId, Map<ExtendedPrincipal, AccessRights> entryToRights) throws ClientException;

    void applyPermissions(ProgressListener progressListener, UUID itemId, Map<ExtendedPrincipal, AccessRights> itemPermissions) throws ClientException;

    void moveItemToFolder(ProgressListener progressListener, UUID itemId, UUID sourceFolderId) throws ClientException;

    /**
     * Retrieves global system information.
     *
     * @param progressListener progress listener
     * @return the system information
     * @throws ClientException forwarded from the underlying operations
     */
    SystemInfo getSystemInfo(ProgressListener progressListener) throws ClientException;

    /**
     * Accepts either a user name or an alias.
     */
    boolean isValidUsername(String userNameOrAlias);

    boolean isValidGroupName(String name);

    QuotaInfo getQuotaInfo(ProgressListener progressListener) throws ClientException;

    UserList getUserManager(ProgressListener progressListener) throws ClientException;

    /**
     * Creates a user and returns its entry in the user list.
     */
    UserList.Entry createUser2(ProgressListener progressListener, String userName,
                               String password, String firstName, String lastName) throws ClientException;

    /**
     * The user is located by a UUID passed in string form.
     */
    UserList.Entry findUser(ProgressListener progressListener, String uuid) throws ClientException;

    UserList.Entry updateUser2(ProgressListener progressListener, UUID userId, String password, String firstName, String lastName) throws ClientException;

    /**
     * The given behaviour decides how deactivation is carried out.
     */
    UserList.Entry deactivateUser(ProgressListener progressListener, UUID userId, DeactivateUserBehaviour deactivateUserBehaviour) throws ClientException;

    GroupDetails createGroup2(ProgressListener progressListener, String name, String description) throws ClientException;

    GroupDetails getGroupByName(ProgressListener progressListener, String name) throws ClientException;

    GroupDetails getGroup2(ProgressListener progressListener, UUID id) throws ClientException;

    List<GroupSummary> listGroups2(ProgressListener progressListener) throws ClientException;

    GroupDetails updateGroup2(ProgressListener progressListener, GroupDetails groupDetails, UUID groupId) throws ClientException;

    ItemStream<AccessEntry> listAccessEntries(ProgressListener progressListener) throws ClientException;

    ItemStream<AccessEntry> saveAccessEntries(ProgressListener listener, Collection<AccessEntry> entries) throws ClientException;

    void deleteGroup(ProgressListener listener, UUID groupId) throws ClientException;

    /**
     * Takes a Set of ids, so each item is restored at most once per call.
     */
    RestoreDeletedItemsStatusResponse restoreDeletedItems2(ProgressListener listener, Set<UUID> itemIds) throws ClientException;

    /**
     * Mirrors restoreDeletedItems2 and returns the same kind of status response.
     */
    RestoreDeletedItemsStatusResponse purgeDeletedItems(ProgressListener listener, Set<UUID> itemIds) throws ClientException;

    ActivityStreamClient getWebSocketClient();

    NucleusFolderService getNucleusApi();

    /**
     * Maps each item id to a Long taken from the given revision data.
     */
    Map<UUID, Long> getLatestRevisions(Map<UUID, RevisionAndAdditionalXml> revisions) throws ClientException;

    /**
     * May return null, so callers must handle the case where no default folder id is known.
     */
    @Nullable
    UUID getDefaultFolderId();

    CloudDiskCache getDiskCache();

    /**
     * Lists the item ids held locally by this client.
     */
    Set<UUID> getLocalItemIds() throws ClientException;

    /**
     * Removes from local storage only the ids given.
     */
    void clearLocalItems(Set<UUID> removeIds) throws ClientException;

    <V> V execute(RemoteOperation<V> operation) throws ClientException;

    <V> CloudResult<V> executeAsync(RemoteOperation<V> operation);

    /**
     * A single abstract method, so each remote call can be written as a lambda and handed to
     * execute or executeAsync.
     */
    @FunctionalInterface
    interface RemoteOperation<V> {
        /**
         * Any of these three checked exceptions may escape a remote operation; execute and
         * executeAsync run them through this client, so a lambda can call remote APIs without
         * wrapping each checked exception itself.
         */
        V run() throws DocumentOperationException, JDOMException, RequestExecutionException;
    }
}
