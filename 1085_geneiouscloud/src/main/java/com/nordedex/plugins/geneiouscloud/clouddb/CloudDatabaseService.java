/*
 * Presents one cloud folder as a writable Geneious database service. Nearly every server
 * operation, such as retrieval, adding, removing, moving, renaming and permission checks, is
 * handed to the root service reached through getDatabaseRoot().getParentService(). A null parent
 * raises ServiceDisconnectedException, and most yes/no queries then fall back to a fixed answer.
 * Browse queries register their callbacks in currentLiveQueryCallbacks, so that later
 * documentsChanged calls can push added and removed documents to them; the root service is told to
 * stop tracking the folder once the last callback leaves. Child folders are announced at once when
 * this service is AVAILABLE, or else queued and flushed by a status listener, with both paths
 * under one lock.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.plugins.geneiouscloud.exceptions.ServiceDisconnectedException;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.DatabaseServiceUtilities;
import com.nordedex.plugins.geneiouscloud.utils.SearchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.virion.jam.util.SimpleListener;

public class CloudDatabaseService extends BaseCloudDatabaseService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudDatabaseService.class);

    /**
     * Cloud id of this folder. It is passed to the root service's permission checks, compared with
     * the workspace root id, and used to reject duplicate children.
     */
    private final String folderId;
    private final String workspaceRootId;
    /**
     * Children added while this service is not AVAILABLE. The list's own monitor is the lock
     * shared by addChildService and PendingChildServicesStatusChangedListener.
     */
    private final List<GeneiousService> pendingChildServices;
    private String name;
    /**
     * Callbacks from browse retrievals that still accept live changes. documentsChanged forwards
     * additions and removals to each of them.
     */
    private List<RetrieveCallback> currentLiveQueryCallbacks;

    public CloudDatabaseService(String folderId, String workspaceRootId, String initialName) {
        this.folderId = folderId;
        this.workspaceRootId = workspaceRootId;
        name = initialName;
        pendingChildServices = Collections.synchronizedList(new ArrayList<>());
        currentLiveQueryCallbacks = Collections.synchronizedList(new ArrayList<>());

        // Registered in the constructor so that any child queued before this service first becomes
        // AVAILABLE is still announced at that moment.
        addGeneiousServiceListener(new PendingChildServicesStatusChangedListener());
    }

    public String getFolderId() {
        return folderId;
    }

    @Override
    @Nullable
    public String getFolderIdForNewDocs() {
        return getFolderId();
    }

    /**
     * The parent of the database root is cast to AbstractCloudRootService. A null parent is
     * treated as a disconnected service rather than returned.
     */
    public AbstractCloudRootService getRootService() throws ServiceDisconnectedException {
        AbstractCloudRootService parentService = (AbstractCloudRootService)getDatabaseRoot().getParentService();
        if(parentService == null) {
            throw new ServiceDisconnectedException("Service disconnected");
        }
        return parentService;
    }

    @Override
    public GeneiousServiceListener getGeneiousServiceListener() {
        return super.getGeneiousServiceListener();
    }

    @Override
    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        // An existing child with the same name is returned instead of creating a second folder
        // with that name.
        WritableDatabaseService existingChildService = getChildService(name);
        if(existingChildService != null) {
            return existingChildService;
        }
        return DatabaseServiceUtilities.mapExceptions(() -> getRootService().addChildFolderFor(this, name));
    }

    public boolean isBrowsable() {
        return true;
    }

    public boolean isLocal() {
        return false;
    }

    public boolean supportsReferencesBetweenDocuments() {
        return true;
    }

    /**
     * The workspace root is always read-only. Another folder is read-only when its item grants
     * neither FULL nor WRITE; for example, permissions [READ] make noneMatch true, so the folder
     * is read-only. A disconnected service also reports read-only.
     */
    public boolean isReadOnly() {
        try {
            if(isWorkspaceRoot()) {
                return true;
            }
            AbstractCloudRootService rootService = getRootService();
            // The parent id is null when the parent service is not a CloudDatabaseService.
            return rootService.doesFolderMeetCondition(
                    folderId, getParentFolderIdOrNull(),
                    (item) -> item.getPermissions().stream().noneMatch(permission -> permission == Item.PermissionsEnum.FULL || permission == Item.PermissionsEnum.WRITE));
        }
        catch (ServiceDisconnectedException e) {
            return true;
        }
    }

    public boolean isShared() {
        try {
            if(isWorkspaceRoot()) {
                return true;
            }
            // A null shared flag on the item counts as not shared. The workspace root and a
            // disconnected service both report shared.
            return getRootService().doesFolderMeetCondition(folderId, getParentFolderIdOrNull(), (item) -> item.getShared() == null ? false : item.getShared());
        }
        catch(ServiceDisconnectedException e) {
            return true;
        }
    }

    @Override
    public boolean canModifySubFolders() {
        // The workspace root allows subfolder changes even though isReadOnly reports it as
        // read-only; a disconnected service also answers true here.
        try {
            if(isWorkspaceRoot()) {
                return true;
            }
            return super.canModifySubFolders();
        }
        catch(ServiceDisconnectedException e) {
            return true;
        }
    }

    /**
     * Returns false for an unknown name or when disconnected. Otherwise the child's item, looked
     * up with this folder as its parent, must grant FULL or WRITE. The cast relies on
     * addChildService accepting only CloudDatabaseService children.
     */
    protected boolean _canRemoveChildFolder(String name) {
        WritableDatabaseService childService = getChildService(name);
        if(childService == null) {
            return false;
        }

        try {
            return getRootService().doesFolderMeetCondition(
                    ((CloudDatabaseService)childService).folderId, folderId,
                    (item) -> item.getPermissions().contains(Item.PermissionsEnum.FULL) || item.getPermissions().contains(Item.PermissionsEnum.WRITE));
        }
        catch(ServiceDisconnectedException e) {
            return false;
        }
    }

    @Override
    protected void _retrieve(URN[] urns, RetrieveCallback retrieveCallback) throws DatabaseServiceException {
        // A URN with no cloud id is skipped, and so is a document the root service returns as
        // null, so the callback can receive fewer documents than URNs were requested.
        for (URN urn : urns) {
            String id = NucleusGeneiousDataModelConnector.getCloudIdFromUrn(urn);
            if (id != null) {
                AnnotatedPluginDocument maybeDoc = DatabaseServiceUtilities.mapExceptions(() -> getRootService().getDocument(id));
                if(maybeDoc != null) {
                    retrieveCallback.add(maybeDoc, Collections.emptyMap());
                }
            }
        }
    }

    @Override
    protected void _retrieve(Query query, RetrieveCallback retrieveCallback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Only browse queries produce results; for any other query the callback receives nothing.
        if(SearchUtils.isBrowse(query)) {
            // The callback is registered before the fetch, so a documentsChanged call that arrives
            // while the fetch runs also reaches it.
            currentLiveQueryCallbacks.add(retrieveCallback);

            AbstractCloudRootService rootService;
            FolderDocumentsChange changes;
            try {
                rootService = getRootService();
                changes = DatabaseServiceUtilities.mapExceptions(() -> rootService.retrieveDocuments(this));
            }
            catch (ServiceDisconnectedException e) {
                // Just finish retrieval if the service is disconnected
                return;
            }

            // The current snapshot is delivered first; later changes reach the callback only
            // through documentsChanged.
            for(AnnotatedPluginDocument document : changes.getCurrentDocuments()) {
                retrieveCallback.add(document, Collections.emptyMap());
            }

            // Asks the root service to track this folder, so that changes can be pushed to the
            // live callbacks.
            rootService.serviceInterestedInDocuments(this);

            // A callback that accepts later changes is unregistered through this listener when it
            // stops wanting them. One that refuses is unregistered straight away.
            SimpleListener noLongerWantsChangesListener = () -> callbackNoLongerInterested(retrieveCallback);
            if(retrieveCallback != null && !retrieveCallback.acceptsChangesAfterRetrieveCompletes(noLongerWantsChangesListener)) {
                callbackNoLongerInterested(retrieveCallback);
            }

            if(retrieveCallback != null) {
                // Progress 1.0 marks the initial retrieval as finished, while the callback may
                // still be receiving live changes.
                retrieveCallback.setProgress(1.0);
            }
        }
    }

    /**
     * Once the last live callback is removed, the root service is told this folder no longer needs
     * tracking. If the service is disconnected there is nothing left to stop.
     */
    private void callbackNoLongerInterested(RetrieveCallback callback) {
        currentLiveQueryCallbacks.remove(callback);
        if(currentLiveQueryCallbacks.size() == 0) {
            try {
                getRootService().serviceNoLongerInterestedInDocuments(this);
            }
            catch(ServiceDisconnectedException ignored) {
                // Nothing to do if the service is disconnected
            }
        }
    }

    public void setName(String newName) {
        this.name = newName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFolderName() {
        return getName();
    }

    @Override
    public int getDocumentCount(boolean includeSubFolders) {
        // Always reports zero documents rather than counting them.
        return 0;
    }

    /**
     * Per-document XML is not stored: there are no keys, get returns null, and both save methods
     * do nothing.
     */
    public List<String> getAdditionalPerDocumentXmlKeys(boolean isPerUser, ProgressListener progressListener) {
        return Collections.emptyList();
    }

    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument document, String key, boolean isPerUser, ProgressListener progressListener) throws DatabaseServiceException {
        return null;
    }

    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean isPerUser, Map<String, ElementProvider> elementProviders, ProgressListener progressListener) {
    }

    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, String key, boolean isPerUser, Element element, ProgressListener progressListener) {
    }

    @Override
    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        return _addDocumentCopyWithProperties(document, progress, Collections.emptyMap(), null);
    }

    /**
     * With a given URN, the document is added under that URN into this folder's id and Geneious
     * manages its references. Without one, the other helper manages references itself. Either way
     * the result is bound to this service, and then the root service refreshes this folder's
     * documents.
     */
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progress, Map<String, Object> properties, @Nullable URN urnToUseForAddedDocument) throws DatabaseServiceException {
        AnnotatedPluginDocument result;
        if(urnToUseForAddedDocument != null) {
            result = addDocumentWithReferencesManagedByGeneious(document, urnToUseForAddedDocument, getFolderId());
        }
        else {
            result = addDocumentToBiologicsManagingReferencesOurselves(document);
        }

        result.setDatabase(this);
        AbstractCloudRootService rootService = getRootService();
        DatabaseServiceUtilities.mapExceptions(() -> {
            rootService.refreshWorkspaceDocuments(this);
        });
        return result;
    }


    @Override
    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument annotatedDocument, ProgressListener progress) throws DatabaseServiceException {
        // A referenced-only copy is uploaded with null values for the first two arguments and is
        // bound to the workspace root service rather than to this folder.
        AnnotatedPluginDocument document = DatabaseServiceUtilities.mapExceptions(() -> CloudApiUtilities.addDocument(null, null, annotatedDocument)).document;
        AbstractCloudRootService rootService = getRootService();
        document.setDatabase(rootService.getWorkspaceRootService());
        return document;
    }

    @Override
    protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        DatabaseServiceUtilities.mapExceptions(() -> {
            getRootService().removeDocument(document);
        });
        // The refresh runs after the removal so that the folder's listing reflects the removed
        // document.
        DatabaseServiceUtilities.mapExceptions(() -> {
            getRootService().refreshWorkspaceDocuments(this);
        });
    }

    @Override
    protected boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        // The source folder is the document's current database, which is cast to
        // CloudDatabaseService.
        return DatabaseServiceUtilities.mapExceptions(() -> getRootService().moveDocumentTo(document, (CloudDatabaseService)document.getDatabase(), this));
    }

    @Override
    public boolean saveDocument(AnnotatedPluginDocument document, boolean onlyAnnotatedDocumentHasChanged, ProgressListener progress) throws DatabaseServiceException {
        // Returns true whenever the root service does not throw.
        getRootService().saveDocument(document, this);
        return true;
    }

    @Override
    public boolean canMoveTo(WritableDatabaseService destination) {
        return getReasonCantMoveTo(destination) == null;
    }

    @Override
    protected String getReasonCantMoveTo(WritableDatabaseService destinationUncast) {
        // Adds one rule on top of the inherited checks: the destination must also be a
        // CloudDatabaseService.
        String reason = super.getReasonCantMoveTo(destinationUncast);
        if (reason != null) return reason;
        if (!(destinationUncast instanceof CloudDatabaseService)) {
            return "The destination folder must also be a Cloud Database.";
        }
        return null;
    }

    @Override
    public void moveTo(WritableDatabaseService _destination) throws DatabaseServiceException {
        // A move that is not allowed is silently ignored rather than raised as an error.
        if (!canMoveTo(_destination)) {
            return;
        }
        if (!(_destination instanceof CloudDatabaseService)) {
            throw new IllegalArgumentException("destination must be a CloudDatabaseService");
        }
        CloudDatabaseService destination = (CloudDatabaseService)_destination;

        getRootService().moveDatabaseServiceTo(this, destination);
    }

    @Override
    public boolean containsDocumentAnywhereWithinDatabase(URN documentURN) throws DatabaseServiceException {
        return DatabaseServiceUtilities.mapExceptions(() -> getRootService().containsDocumentAnywhereWithinDatabase(documentURN));
    }

    @Override
    public WritableDatabaseService getDocumentLocation(URN documentURN) throws DatabaseServiceException {
        // A URN with no cloud id cannot belong to this database, so its location is null.
        String maybeCloudId = NucleusGeneiousDataModelConnector.getCloudIdFromUrn(documentURN);
        if(maybeCloudId == null) {
            return null;
        }
        else {
            return DatabaseServiceUtilities.mapExceptions(() -> getRootService().findServiceForDocument(maybeCloudId));
        }
    }

    @Override
    protected String getRootUniqueId() {
        // All folders of one workspace share this id as their root unique id.
        return workspaceRootId;
    }

    @Override
    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        WritableDatabaseService childService = getChildService(folderName);
        getRootService().removeChildService(this, (CloudDatabaseService)childService);
    }

    @Override
    public void renameFolder(String newName) throws DatabaseServiceException {
        getRootService().renameFolder(this, newName);
    }

    @Override
    protected Icons _getIcons() {
        return StandardIcons.folder.getIcons();
    }

    @Override
    protected String _getHelp() {
        return "";
    }

    @Override
    protected WritableDatabaseService _getHiddenFolder(String folderName, boolean isPerUserFolder) throws DatabaseServiceException {
        return DatabaseServiceUtilities.mapExceptions(() -> getRootService().getHiddenFolder(folderName, isPerUserFolder));
    }

    @Override
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        // No hidden folder names are reported, even though _getHiddenFolder can still look one up
        // through the root service.
        return new String[]{};
    }

    /**
     * Hidden elements live only in this in-memory map, in insertion order. The map is synchronized
     * for concurrent callers.
     */
    private Map<String, Element> hiddenElements = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public String addHiddenElement(Element newElement, ProgressListener progress) throws DatabaseServiceException {
        // A random UUID serves as the generated element name.
        String id = UUID.randomUUID().toString();
        addHiddenElement(id, newElement, progress);
        return id;
    }

    @Override
    public void addHiddenElement(String name, Element newElement, ProgressListener progress) throws DatabaseServiceException {
        hiddenElements.put(name, newElement);
    }

    @Override
    public Element getHiddenElement(String elementName, ProgressListener progress) throws DatabaseServiceException {
        Element element = hiddenElements.get(elementName);
        // A missing name raises DatabaseServiceException instead of returning null.
        return Optional.ofNullable(element).orElseThrow(() -> new DatabaseServiceException("No element with name " + elementName, false));
    }

    @Override
    public String[] getHiddenElementNames() throws DatabaseServiceException {
        return hiddenElements.keySet().toArray(new String[0]);
    }

    @Override
    public void updateHiddenElement(String name, Element newElement, ProgressListener progress) throws DatabaseServiceException {
        // Behaves the same as addHiddenElement: put either replaces the element or inserts a new
        // one.
        hiddenElements.put(name, newElement);
    }

    @Override
    public void removeHiddenElement(String name) throws DatabaseServiceException {
        hiddenElements.remove(name);
    }

    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    @Override
    public String getDescription() {
        return getName();
    }

    /**
     * When the service is disconnected, no actions are offered.
     */
    protected List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        try {
            return getRootService().getActionsForService(this);
        }
        catch(ServiceDisconnectedException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Every addition is sent to every live callback, with a null properties map, before any
     * removal. Someone who wants a removal delivered first has to send it as a separate earlier
     * change.
     */
    public void documentsChanged(FolderDocumentsChange change) {
        for(AnnotatedPluginDocument newDoc : change.getAddedDocuments()) {
            for (RetrieveCallback callback : currentLiveQueryCallbacks) {
                callback.add(newDoc, null);
            }
        }

        for(AnnotatedPluginDocument removedDoc : change.getRemovedDocuments()) {
            for(RetrieveCallback callback : currentLiveQueryCallbacks) {
                callback.remove(removedDoc);
            }
        }
    }

    /**
     * Compares this folder's id with the root's workspace root id. An ApiException is logged and
     * treated as not the root. ServiceDisconnectedException passes on to callers, and each caller
     * chooses its own fallback.
     */
    private boolean isWorkspaceRoot() throws ServiceDisconnectedException {
        try {
            AbstractCloudRootService rootService = getRootService();
            return folderId.equals(rootService.getWorkspaceRootId());
        }
        catch(com.nordedex.nucleus.rest.client.error.ApiException e) {
            LOGGER.warn("Unable to retrieve WorkspaceRootId from folder " + folderId, e);
            return false;
        }
    }

    public String getParentFolderIdOrNull() {
        return getParentService() instanceof CloudDatabaseService ? ((CloudDatabaseService)getParentService()).folderId : null;
    }

    /**
     * Rejects any child that is not a CloudDatabaseService, and any child whose folder id matches
     * a current or pending child, with IllegalArgumentException.
     */
    public void addChildService(GeneiousService child) {
        if(!(child instanceof CloudDatabaseService)) {
            throw new IllegalArgumentException("Sorry, can only add CloudDatabaseService as children, but " + child.getClass() + "added");
        }
        // We keep a synchronized block around the condition, the call to getGeneiousServiceListener().childServiceAdded(child)
        // and around the call to pendingChildServices.add(child)
        // This ensures that there is no case that a new service is added while another is transitioning to the available status
        // I.e. either the listener will call childServiceAdded(child) or the listener will be about to call childServiceAdded(child),
        // Blocking until this method is finished and will include it in the set of pending child services
        synchronized (pendingChildServices) {
            CloudDatabaseService newChildService = (CloudDatabaseService)child;
            boolean existingServiceHasId = serviceHasSameFolderId(newChildService, getChildServices()) ||
                    serviceHasSameFolderId(newChildService, pendingChildServices);
            if(existingServiceHasId) {
                throw new IllegalArgumentException("An attempt was made to add a folder service with existing or pending ID " + newChildService.getFolderId());
            }

            // The child is announced immediately only while this service is AVAILABLE. Otherwise
            // it waits in pendingChildServices for the status listener.
            if(getStatus(false) == ServiceStatus.AVAILABLE) {
                getGeneiousServiceListener().childServiceAdded(child);
            }
            else {
                pendingChildServices.add(child);
            }
        }
    }

    public void removeChildService(GeneiousService child) {
        // No need to lock here because we are only removing it from a list. I.e. there is no danger of a concurrent add and remove
        getGeneiousServiceListener().childServiceRemoved(child);
        pendingChildServices.remove(child);
    }

    /**
     * Services that are not CloudDatabaseService never count as a match.
     */
    private static boolean serviceHasSameFolderId(CloudDatabaseService childService, List<? extends GeneiousService> existingServices) {
        return existingServices.stream().anyMatch(existing ->
                existing instanceof CloudDatabaseService &&
                        ((CloudDatabaseService)existing).getFolderId().equals(childService.getFolderId())
        );
    }

    public PermissionsChangedListener newPermissionsChangedListener() {
        return new PermissionsChangedListener(this);
    }

    /**
     * When this folder becomes available, all of the pending children need to be added as child services.
     * This GeneiousServiceListener adds those waiting for this service to become available
     */
    private class PendingChildServicesStatusChangedListener implements GeneiousServiceListener {
        @Override
        public void childServiceAdded(GeneiousService geneiousService) {}

        @Override
        public void childServiceRemoved(GeneiousService geneiousService) {}

        public void nameChanged() {}

        @Override
        public void serviceTreeLabelChanged() {}

        @Override
        public void iconsChanged() {}

        /**
         * On AVAILABLE, each queued child is announced in queue order and the queue is then
         * emptied. Other statuses leave the queue untouched.
         */
        public void statusChanged(ServiceStatus serviceStatus) {
            if(serviceStatus == ServiceStatus.AVAILABLE) {
                // This lock pairs with the synchronized block in the call to addChildService
                // See the comment in addChildService for more information about this
                synchronized (pendingChildServices) {
                    for (GeneiousService pendingChildService : pendingChildServices) {
                        getGeneiousServiceListener().childServiceAdded(pendingChildService);
                    }
                    pendingChildServices.clear();
                }
            }
        }

        public void setMessage(String s) {}
    }

    /**
     * An inner class, so getRootService here is the enclosing folder's, while the refresh starts
     * from the service passed in.
     */
    public class PermissionsChangedListener {
        private final CloudDatabaseService service;
        public PermissionsChangedListener(CloudDatabaseService service) {
            this.service = service;
        }

        public void permissionMaybeChanged() {
            try {
                // Refreshes the workspace folders from service downward. An ApiException or
                // DatabaseServiceException is only logged, with no retry here.
                getRootService().refreshAllWorkspaceFoldersBelowAndIncluding(service);
            }
            catch(ApiException | DatabaseServiceException e) {
                LOGGER.warn("Failed to refresh folder hierarchy after changing permissions on folder " + service.getFolderId() + ". If a change is needed it will happen on next poll instead.", e);
            }

        }
    }
}
