/*
 * Implements the CloudApi calls shown by forwarding each one to a wrapped CloudApi, so a subclass
 * can add behaviour around those calls by writing only execute. A call that may throw
 * ClientException is packaged as a ClientOperation lambda and handed to execute with a progress
 * listener. Execute decides when and how the lambda runs, and the lambda's return value or
 * exception becomes the public method's own. The eight calls that declare no ClientException skip
 * execute and go straight to the delegate: getUrnMapper, close, setLoginState, setRetryState,
 * addListener, removeListener, reconnect and getRootFolder. The delegate field is the only state
 * the class holds, and every forwarded call reads it.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.websocket.SyncDetails;
import com.nordedex.plugins.cloud.database.ServiceKey;
import com.nordedex.plugins.cloud.primitives.AccessPermissions;
import com.nordedex.plugins.cloud.primitives.CloudRecord;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.DocumentPermissions;
import com.nordedex.plugins.cloud.primitives.NamedFlags;
import com.nordedex.plugins.cloud.primitives.NullableIntRange;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.primitives.UserAccount;
import com.nordedex.plugins.cloud.workspace.model.DocumentSync;
import com.nordedex.plugins.cloud.workspace.model.FolderDto;
import com.nordedex.plugins.cloud.workspace.model.FolderIdGroups;
import com.nordedex.plugins.cloud.workspace.model.FolderRecord;
import com.nordedex.plugins.cloud.workspace.model.FolderSnapshot;
import com.nordedex.plugins.cloud.workspace.model.NamedFolder;
import com.nordedex.plugins.cloud.workspace.model.SyncTarget;
import com.nordedex.plugins.cloud.workspace.search.SearchRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchValidator;
import com.nordedex.plugins.cloud.workspace.requests.CreateChildFoldersRequest;
import com.nordedex.plugins.cloud.workspace.requests.ListWorkflowsRequest;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Only execute is abstract; every other member is implemented here by forwarding. A subclass
 * supplies execute and may still override individual calls that need different handling.
 */
public abstract class DelegatingCloudClient implements CloudApi {
    /**
     * The wrapped client that receives each forwarded call. Lambdas passed to execute read this
     * field when they run, not when they are built. So if the field is reassigned before execute
     * invokes a pending operation, that operation goes to the new delegate.
     */
    public CloudApi delegate;

    /**
     * Stores the delegate as given, with no null check. A null delegate therefore shows up only
     * later, as a NullPointerException the first time a forwarded call dereferences it.
     */
    public DelegatingCloudClient(CloudApi delegate) {
        this.delegate = delegate;
    }

    /**
     * Runs an operation against the delegate; subclasses decide how each call is wrapped.
     */
    protected abstract <V> V execute(ProgressListener progress, ClientOperation<V> operation) throws ClientException;

    /**
     * There is no listener parameter here, so ProgressListener.EMPTY is handed to execute. The
     * call still goes through execute, so whatever the subclass wraps around operations applies to
     * disconnecting too.
     */
    @Override
    public void disconnect() throws ClientException {
        execute(ProgressListener.EMPTY, (p) -> {
            delegate.disconnect();
            // ClientOperation must produce a value, so each void delegate call is followed by
            // return null. Execute's result is discarded here and in the other void methods.
            return null;
        });
    }

    @Override
    public UUID login(ProgressListener progress) throws ClientException {
        // The UUID from the delegate's login comes back through execute. The caller receives it
        // unchanged unless the subclass's execute returns something else or throws.
        return execute(progress, (p) -> delegate.login(p));
    }

    @Override
    public ResultStream<SyncDetails> getWebsocketEvents(ProgressListener progress, UUID lastMessageId) throws ClientException {
        return execute(progress, (p) -> delegate.getWebsocketEvents(progress, lastMessageId));
    }

    @Override
    public FolderSnapshot getWorkspaceItem(ProgressListener progress, UUID databaseId, int snapshotId) throws ClientException {
        return execute(progress, (p) -> delegate.getWorkspaceItem(p, databaseId, snapshotId));
    }

    /**
     * Execute wraps only the call that creates the ResultStream. Any work the stream does later,
     * while the caller reads it, happens after execute has returned and outside its wrapping.
     */
    @Override
    public ResultStream<DocumentSync> listChildren(ProgressListener progress, UUID parentId) throws ClientException {
        return execute(progress, (p) -> delegate.listChildren(p, parentId));
    }

    @Override
    public ResultStream<DocumentSync> resolveUrns(ProgressListener progress, URN[] urns) throws ClientException {
        return execute(progress, (p) -> delegate.resolveUrns(progress, urns));
    }

    @Override
    public ResultStream<DocumentSync> listByIds(ProgressListener progress, Set<UUID> ids) throws ClientException {
        return execute(progress, (p) -> delegate.listByIds(progress, ids));
    }

    @Override
    public ResultStream<NamedFolder> queryItems(ProgressListener progress, List<List<CreateChildFoldersRequest.FolderRequest>> query) throws ClientException {
        return execute(progress, (p) -> delegate.queryItems(p, query));
    }

    /**
     * A delete runs through execute like any other call that can fail, so a subclass's handling of
     * ClientException applies to it as well.
     */
    @Override
    public void deleteItem(ProgressListener progress, UUID id) throws ClientException {
        execute(progress, (p) -> {
            delegate.deleteItem(p, id);
            return null;
        });
    }

    @Override
    public SyncTarget getItemByUrn(ProgressListener progress, URN urn, UUID parentId) throws ClientException {
        return execute(progress, (p) -> delegate.getItemByUrn(p, urn, parentId));
    }

    @Override
    public List<DocumentSync> listItemsFiltered(ProgressListener progress, SearchRequest request, UUID folder) throws ClientException {
        return execute(progress, (p) -> delegate.listItemsFiltered(progress, request, folder));
    }

    @Override
    public FolderDto moveItem(ProgressListener progress, UUID item, UUID parent) throws ClientException {
        return execute(progress, (p) -> delegate.moveItem(p, item, parent));
    }

    /**
     * A null parent is allowed, as the annotation says, and is passed on unchanged; what it means
     * is left to the delegate.
     */
    @Override
    public FolderDto createFolder(ProgressListener progress, UUID internalId, @Nullable UUID parent) throws ClientException {
        return execute(progress, (p) -> delegate.createFolder(p, internalId, parent));
    }

    @Override
    public FolderDto renameItem(ProgressListener progress, UUID item, String name) throws ClientException {
        return execute(progress, (p) -> delegate.renameItem(p, item, name));
    }

    @Override
    public FolderDto setItemColor(ProgressListener progress, UUID item, Color color) throws ClientException {
        return execute(progress, (p) -> delegate.setItemColor(p, item, color));
    }

    @Override
    public DocumentSync uploadDocument(ProgressListener progress, UUID internalId, UUID parent, AnnotatedPluginDocument document, boolean canOverwrite) throws ClientException {
        return execute(progress, (p) -> delegate.uploadDocument(p, internalId, parent, document, canOverwrite));
    }

    @Override
    public ClientResult<FolderIdGroups> createDocuments(ProgressListener progress, List<AnnotatedPluginDocument> docs) throws ClientException {
        return execute(progress, (p) -> delegate.createDocuments(progress, docs));
    }

    /**
     * A direct forward that bypasses execute. This holds for all eight methods that declare no
     * ClientException, so wrapping added in execute never reaches them.
     */
    @Override
    public UrnUuidMapper getUrnMapper() {
        return delegate.getUrnMapper();
    }

    /**
     * Close goes straight to the delegate. This class keeps no closed flag of its own, so whether
     * later calls still work depends entirely on the delegate.
     */
    @Override
    public void close() {
        delegate.close();
    }

    /**
     * oldState may be null, as annotated. Both states are passed on unchanged, and the delegate's
     * returned state is the result.
     */
    @Override
    public ConnectionLoginState setLoginState(@Nullable ConnectionLoginState oldState, ConnectionLoginState newState) {
        return delegate.setLoginState(oldState, newState);
    }

    @Override
    public ConnectionRetryState setRetryState(@Nullable ConnectionRetryState oldState, ConnectionRetryState newState) {
        return delegate.setRetryState(oldState, newState);
    }

    /**
     * Listeners are registered on the delegate object itself. If the delegate field is later
     * reassigned, they stay with the old object and are not moved to the new one.
     */
    @Override
    public void addListener(ConnectionLoginListener loginListener) {
        delegate.addListener(loginListener);
    }

    @Override
    public void removeListener(ConnectionLoginListener loginListener) {
        delegate.removeListener(loginListener);
    }

    /**
     * Reconnect is forwarded directly and is not run through execute.
     */
    @Override
    public void reconnect() {
        delegate.reconnect();
    }

    @Override
    public ResultStream<DocumentSync> uploadDocuments(ProgressListener progress, List<AnnotatedPluginDocument> docs, List<DocumentInfo> docInfos, boolean canOverwrite, List<Long> lastModifiedValues) throws ClientException {
        return execute(progress, (p) -> delegate.uploadDocuments(p, docs, docInfos, canOverwrite, lastModifiedValues));
    }

    @Override
    public FolderRecord resolveDatabaseItem(ProgressListener progress, ServiceKey serviceKey) throws ClientException {
        return execute(progress, (p) -> delegate.resolveDatabaseItem(p, serviceKey));
    }

    @Override
    public Collection<FolderRecord> listAllItems(ProgressListener progress) throws ClientException {
        return execute(progress, (p) -> delegate.listAllItems(p));
    }

    @Override
    public SearchValidator getRootFolder() {
        return delegate.getRootFolder();
    }

    @Override
    public void saveElements(ProgressListener listener, UUID document, Map<String, ElementProvider> elementProviderMap, boolean lastElementsUpload) throws ClientException {
        execute(listener, (p) -> {
            delegate.saveElements(p, document, elementProviderMap, lastElementsUpload);
            return null;
        });
    }

    @Override
    public void deleteElements(ProgressListener listener, UUID document, List<String> elementNames, boolean all) throws ClientException {
        execute(listener, (p) -> {
            delegate.deleteElements(p, document, elementNames, all);
            return null;
        });
    }

    @Override
    public void updateTimestamps(ProgressListener listener, Map<UUID, Long> timestamps) throws ClientException {
        execute(listener, (p) -> {
            delegate.updateTimestamps(p, timestamps);
            return null;
        });
    }

    /**
     * The delegate's map of elements is returned as the delegate built it; this class neither
     * copies nor filters it.
     */
    @Override
    public Map<String, ElementProvider> loadElements(ProgressListener listener, UUID document, long lastModified, List<String> elements, boolean sequence) throws ClientException {
        return execute(listener, (p) -> delegate.loadElements(p, document, lastModified, elements, sequence));
    }

    @Override
    public Map<String, DocumentNoteType> getNoteTypes(ProgressListener progress) throws ClientException {
        return execute(progress, (p) -> delegate.getNoteTypes(p));
    }

    @Override
    public Map<DocumentNoteType, String> getNoteValues(ProgressListener progress, List<DocumentNoteType> types) throws ClientException {
        return execute(progress, (p) -> delegate.getNoteValues(p, types));
    }

    @Override
    public void setNoteValues(ProgressListener progress, Map<DocumentNoteType, String> values) throws ClientException {
        execute(progress, (p) -> {
            delegate.setNoteValues(p, values);
            return null;
        });
    }

    @Override
    public DocumentPermissions getAccountDetails(ProgressListener progress, UUID documentId) throws ClientException {
        return execute(progress, (p) -> delegate.getAccountDetails(p, documentId));
    }

    @Override
    public FolderDto updatePermissions(ProgressListener progress, UUID id, Map<Principal, AccessPermissions> permissions) throws ClientException {
        return execute(progress, (p) -> delegate.updatePermissions(p, id, permissions));
    }

    @Override
    public NamedFlags getUserInfo(ProgressListener listener) throws ClientException {
        return execute(listener, (p) -> delegate.getUserInfo(p));
    }

    @Override
    public NullableIntRange getServerInfo(ProgressListener progress) throws ClientException {
        return execute(progress, (p) -> delegate.getServerInfo(p));
    }

    @Override
    public UserAccount getAccountStatus(ProgressListener progress) throws ClientException {
        return execute(progress, (p) -> delegate.getAccountStatus(p));
    }

    /**
     * User creation is forwarded with all its arguments through execute, and the delegate's
     * OrganizationUser is the result.
     */
    @Override
    public UserAccount.OrganizationUser createUser2(ProgressListener listener, String email, String username, String password, boolean activated) throws ClientException {
        return execute(listener, (p) -> delegate.createUser2(p, email, username, password, activated));
    }

    @Override
    public UserAccount.OrganizationUser updateUser2(ProgressListener listener, UUID userId, String email, String username, boolean isAdmin) throws ClientException {
        return execute(listener, (p) -> delegate.updateUser2(p, userId, email, username, isAdmin));
    }

    @Override
    public UserAccount.OrganizationUser deactivateUser(ProgressListener listener, UUID userId, DeactivateUserBehaviour deactivateUserBehaviour) throws ClientException {
        return execute(listener, (p) -> delegate.deactivateUser(p, userId, deactivateUserBehaviour));
    }

    @Override
    public ResultStream<CloudRecord> listWorkflows(ProgressListener progressListener, ListWorkflowsRequest.Filter filter) throws ClientException {
        return execute(progressListener, (p) -> delegate.listWorkflows(p, filter));
    }

    @Override
    public ResultStream<CloudRecord> listWorkflowsById(ProgressListener progressListener, Collection<CloudRecord> workflows) throws ClientException {
        return execute(progressListener, (p) -> delegate.listWorkflowsById(p, workflows));
    }

    @Override
    public void deleteByName(ProgressListener progressListener, String name) throws ClientException {
        execute(progressListener, (p) -> {
            delegate.deleteByName(p, name);
            return null;
        });
    }

    /**
     * Single-method callback that lets each CloudApi call be handed to execute as a lambda.
     * perform receives whatever listener execute chooses to pass it. Any ClientException it throws
     * propagates out through execute unless the subclass handles it.
     */
    @FunctionalInterface
    protected interface ClientOperation<V> {
        V perform(ProgressListener progress) throws ClientException;
    }
}
