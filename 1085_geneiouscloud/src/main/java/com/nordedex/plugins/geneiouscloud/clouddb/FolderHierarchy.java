/*
 * Keeps a local cache that maps each cloud folder ID to its child items, both folders and
 * documents, and fills it from cloud API calls. The cache is used to mirror the folder tree as
 * CloudDatabaseService child services and to find which service a document belongs to. Refresh
 * methods fetch items, group them by parent with itemsToChildren, then merge them with
 * updateHierarchyWithNewValues, which replaces only the folders or only the documents under each
 * parent. retrieveDocuments compares a folder's old and new document items to build a
 * FolderDocumentsChange, reusing cached documents when their version metadata is unchanged.
 * updateDatabaseServiceStructure only reads the cache, so the service tree reflects whatever the
 * last refresh stored.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.nucleus.NoSuchBlobException;
import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ClientClosedException;
import com.nordedex.nucleus.rest.client.error.ForbiddenException;
import com.nordedex.nucleus.rest.client.error.SameLocationException;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.NewFolder;
import com.nordedex.plugins.geneiouscloud.exceptions.ServiceDisconnectedException;
import com.nordedex.plugins.geneiouscloud.utils.CantAccessParentsException;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.CloudFileUtilities;
import com.nordedex.plugins.geneiouscloud.utils.DatabaseServiceUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderHierarchy {
    private static final Logger LOGGER = LoggerFactory.getLogger(FolderHierarchy.class);
    //internal map of folder ID -> the folder's children (folders and documents)
    private final Map<String, Collection<Item>> folderHierarchy;
    /**
     * Top of the service tree. It is the starting point for recursive service searches and the
     * fallback parent for documents whose folder can't be located.
     */
    private final CloudDatabaseService workspaceRootFolder;
    private final String rootFolderId;
    /**
     * Every change to the cache is made under the write lock. Because the lock is reentrant,
     * updateHierarchyWithNewValues can take it again while a refresh already holds it. The read
     * lock is taken only by updateDatabaseServiceStructure and getDocumentCount.
     */
    private final ReentrantReadWriteLock structureLock = new ReentrantReadWriteLock();

    public FolderHierarchy(CloudDatabaseService workspaceRootFolder) {
        this.workspaceRootFolder = workspaceRootFolder;
        this.rootFolderId = workspaceRootFolder.getFolderId();
        // The synchronized wrapper lets findItemInHierarchy scan the whole map by locking on the
        // map itself, without the structure lock. LinkedHashMap makes that scan follow folder
        // insertion order.
        this.folderHierarchy = Collections.synchronizedMap(new LinkedHashMap<>());
    }

    public String getRootFolderId() {
        return rootFolderId;
    }

    /**
     * True when any folder's cached children include an item with this ID. Passing the root folder
     * ID throws IllegalArgumentException, which comes from findItemInHierarchy.
     */
    public boolean containsDocumentInVisibleWorksspace(String id) {
        return findItemInHierarchy(id) != null;
    }

    public FolderDocumentsChange retrieveDocuments(String folderId) throws ApiException, DocumentOperationException, ServiceDisconnectedException {
        List<Item> currentItems;
        List<Item> oldItems;
        List<Item> removedItems;
        // The fetch, the diff and the cache update share one write-lock section, so another
        // refresh can't store new items between reading the old items and storing the current
        // ones.
        structureLock.writeLock().lock();
        try {
            currentItems = CloudApiUtilities.getAllDocumentsInFolder(folderId);
            // A folder that was never loaded gives an empty old list, so every current item is
            // treated as new.
            oldItems = documents(Optional.ofNullable(folderHierarchy.get(folderId)).orElse(Collections.emptyList()));
            // Returns old items whose IDs are absent from the new listing; for example, old {A,B}
            // and new {B,C} give removed {A}.
            removedItems = diff(oldItems, currentItems, CloudFileUtilities::doItemsHaveSameId);
            // With false, child folders get no entries of their own. Update.DOCUMENTS then swaps
            // only the document children of folderId and leaves its cached subfolders in place.
            Map<String, Collection<Item>> itemsAsHierarchy = itemsToChildren(currentItems, folderId, false);
            updateHierarchyWithNewValues(Update.DOCUMENTS, itemsAsHierarchy);
        } finally {
            structureLock.writeLock().unlock();
        }
        List<AnnotatedPluginDocument> removedDocs = new ArrayList<>();
        List<AnnotatedPluginDocument> addedDocs = new ArrayList<>();
        List<AnnotatedPluginDocument> existingDocs = new ArrayList<>();
        // A removed item is reported only when getDocumentByURN returns a document for its URN;
        // nothing is downloaded for it.
        for (Item removedItem : removedItems) {
            URN urn = NucleusGeneiousDataModelConnector.getCloudUrn(removedItem.getId());
            AnnotatedPluginDocument maybeCachedDocument = DocumentUtilities.getDocumentByURN(urn);
            if(maybeCachedDocument != null) {
                removedDocs.add(maybeCachedDocument);
            }
        }
        for(Item currentItem : currentItems) {
            String newItemId = currentItem.getId();
            Item maybeOldItem = oldItems.stream().filter(item -> item.getId().equals(newItemId)).findFirst().orElse(null);
            // An item new to this folder is reported only when a document for it is already
            // available by URN; it is not downloaded in this branch.
            if(maybeOldItem == null) {
                AnnotatedPluginDocument addedDocument = DocumentUtilities.getDocumentByURN(NucleusGeneiousDataModelConnector.getCloudUrn(newItemId));
                if(addedDocument != null) {
                    addedDocs.add(addedDocument);
                }
            }else {
                URN urn = NucleusGeneiousDataModelConnector.getCloudUrn(newItemId);
                String maybeOldVersion = CloudApiUtilities.getMaybeNucleusVersion(maybeOldItem.getMetadata());
                String maybeNewVersion = CloudApiUtilities.getMaybeNucleusVersion(currentItem.getMetadata());
                AnnotatedPluginDocument cached = DocumentUtilities.getDocumentByURN(urn);
                // A null new version never counts as unchanged, so an item without version
                // metadata always goes through the download branch.
                if(maybeNewVersion != null && maybeNewVersion.equals(maybeOldVersion)) {
                    //version has not changed, just use the cached version if present
                    if(cached != null) {
                        existingDocs.add(cached);
                    }

                }else {
                    // The download runs after the lock is released; getDocument may itself read
                    // the cache to find the parent service.
                    AnnotatedPluginDocument maybeUpdatedDoc = getDocument(newItemId);
                    //there is no doc when the doc exists on cloud, but the local peer doesn't have permissions to access it.
                    if(cached != null && maybeUpdatedDoc != null) {
                        // Updating the cached object in place keeps existing references to it
                        // valid. When nothing is cached, the downloaded document is reported as
                        // added instead.
                        cached.documentChanged(maybeUpdatedDoc.toXMLExcludingInternalPluginDocument());
                        existingDocs.add(cached);
                    }else if(maybeUpdatedDoc != null) {
                        addedDocs.add(maybeUpdatedDoc);
                    }
                }

            }
        }
        return new FolderDocumentsChange(removedDocs,addedDocs,existingDocs);
    }

    /**
     * When folderParentId is given, the folder's own item is fetched and filed under its parent,
     * so its cached name and permissions are refreshed as well.
     */
    public void refreshAllFoldersBelowAndIncluding(String folderId, @Nullable String folderParentId) throws ApiException {
        structureLock.writeLock().lock();
        try {
            List<Item> folderItems = CloudApiUtilities.getAllFoldersInFolderAndSubtree(folderId);
            if(folderParentId != null) {
                folderItems.add(CloudApiUtilities.getItemForId(folderId, folderParentId));
            }
            // With true, every folder in the subtree gets an entry even when it is empty, so the
            // FOLDERS update also clears subfolders that were deleted deeper down.
            Map<String, Collection<Item>> foldersAsHierarchy = itemsToChildren(folderItems, folderId, true);
            updateHierarchyWithNewValues(Update.FOLDERS, foldersAsHierarchy);
        } finally {
            structureLock.writeLock().unlock();
        }
    }

    /**
     * Replaces only the direct folder children of folderId; deeper levels keep what was cached.
     */
    public void refreshSubfoldersOf(String folderId) throws ApiException {
        structureLock.writeLock().lock();
        try {
            List<Item> items = CloudApiUtilities.getAllFoldersInFolder(folderId);
            Map<String, Collection<Item>> itemsAsHierarchy = itemsToChildren(items, folderId, false);
            updateHierarchyWithNewValues(Update.FOLDERS, itemsAsHierarchy);
        } finally {
            structureLock.writeLock().unlock();
        }
    }

    @Nullable
    public CloudDatabaseService findServiceForWorkspaceDocument(String documentId) {
        Item maybeDocumentItem = findItemInHierarchy(documentId);
        if(maybeDocumentItem == null) {
            return null;
        }
        return findServiceForWorkspaceFolder(maybeDocumentItem.getParentID());
    }

    @Nullable
    private CloudDatabaseService findServiceForWorkspaceFolder(String folderId) {
        return findServiceForWorkspaceFolder(workspaceRootFolder, folderId);
    }

    @Nullable
    private static CloudDatabaseService findServiceForWorkspaceFolder(CloudDatabaseService serviceToFindBelow, String folderId) {
        if(serviceToFindBelow.getFolderId().equals(folderId)) {
            return serviceToFindBelow;
        }
        for(GeneiousService childServiceUncast : serviceToFindBelow.getChildServices()) {
            CloudDatabaseService childService = toExpectedDatabaseServiceType(childServiceUncast);
            CloudDatabaseService maybeFoundService = findServiceForWorkspaceFolder(childService, folderId);
            if(maybeFoundService != null) {
                return maybeFoundService;
            }
        }
        return null;
    }

    /**
     * For each parent in newInformation, cached children of the given kind are dropped and
     * replaced by the new children of that kind, while children of the other kind stay. For
     * example, a parent holding D, F1 and F2 that gets a FOLDERS update with F2 and F3 ends up
     * with D, F2, F3. Parents missing from newInformation are left untouched.
     */
    protected void updateHierarchyWithNewValues(Update whatToUpdate, Map<String, Collection<Item>> newInformation) {
        structureLock.writeLock().lock();
        try {
            for (Map.Entry<String, Collection<Item>> parentAndNewChildren : newInformation.entrySet()) {
                String parentId = parentAndNewChildren.getKey();
                Collection<Item> matchingNewChildren = parentAndNewChildren.getValue().stream().filter(whatToUpdate::matches).collect(Collectors.toList());
                // computeIfAbsent returns the list stored in the map, so the two edits below
                // change the cache directly.
                Collection<Item> oldChildren = folderHierarchy.computeIfAbsent(parentId, k -> new ArrayList<>());
                oldChildren.removeIf(whatToUpdate::matches);
                oldChildren.addAll(matchingNewChildren);
            }
        } finally {
            structureLock.writeLock().unlock();
        }
    }

    /**
     * Holds the read lock for the whole recursion, so the cache can't change while the service
     * tree is brought in line with it.
     */
    public void updateDatabaseServiceStructure(CloudDatabaseService parentService) {
        structureLock.readLock().lock();
        try {
            this.updateDatabaseServiceStructureInternal(parentService, null);
        } finally {
            structureLock.readLock().unlock();
        }
    }

    /**
     * Brings parentService's children in line with its cached folder children. Services whose
     * folder is gone are removed, kept services recurse, and missing ones are created and then
     * recurse. maybeItemForService is null only for the top call, so the starting service keeps
     * its name.
     */
    private void updateDatabaseServiceStructureInternal(CloudDatabaseService parentService, @Nullable Item maybeItemForService) {
        String parentFolderId = parentService.getFolderId();
        // A folder with no cache entry yields no children, so all of its child services are
        // removed.
        List<Item> folders = folderHierarchy.getOrDefault(parentFolderId, new ArrayList<>()).stream().filter(item -> item.getType() == Item.TypeEnum.FOLDER).collect(Collectors.toList());
        // toMap throws IllegalStateException if the same folder ID appears twice among the
        // children.
        Map<String, Item> folderIds = folders.stream().collect(Collectors.toMap(Item::getId, item -> item));
        List<String> childrenThatAlreadyHadAService = new ArrayList<>();
        for (GeneiousService childServiceUncast : parentService.getChildServices()) {
            CloudDatabaseService childService = toExpectedDatabaseServiceType(childServiceUncast);
            String childFolderId = childService.getFolderId();
            childrenThatAlreadyHadAService.add(childFolderId);
            Item maybeFolder = folderIds.get(childFolderId);
            if(maybeFolder != null) {
                updateDatabaseServiceStructureInternal(childService, maybeFolder);
            }else {
                parentService.removeChildService(childService);
            }
        }
        List<Item> newChildren = folders.stream().filter(folder -> !childrenThatAlreadyHadAService.contains(folder.getId())).collect(Collectors.toList());
        for (Item newChild : newChildren) {
            String childFolderId = newChild.getId();
            String name = CloudFileUtilities.name(newChild);
            CloudDatabaseService newChildService = new CloudDatabaseService(childFolderId, rootFolderId, name);
            parentService.addChildService(newChildService);
            updateDatabaseServiceStructureInternal(newChildService, newChild);
        }
        // Runs after the children are handled, so the label and icon events fire from the bottom
        // of the tree upward.
        updateService(parentService, maybeItemForService);
    }

    /**
     * Renames the service from the item only when one is given; the label and icon events are
     * fired in every case.
     */
    private static void updateService(CloudDatabaseService childService, @Nullable Item maybeItemForService) {
        if(maybeItemForService != null) {
            childService.setName(CloudFileUtilities.name(maybeItemForService));
        }
        childService.getGeneiousServiceListener().serviceTreeLabelChanged();
        childService.getGeneiousServiceListener().iconsChanged();
    }

    @Nullable
    public AnnotatedPluginDocument getDocument(String id) throws DocumentOperationException, ApiException, ServiceDisconnectedException {
        AnnotatedPluginDocument document;
        try {
            document = downloadDocument(id);
        } catch (ForbiddenException e) {
            //this has probably got removed from a user, or the user has restricted access to the doc.
            return null;
        }
        if(document == null) {
            return null;
        }
        CloudDatabaseService parentService = findParentServiceForDocument(id);
        document.setDatabase(parentService);
        return document;
    }

    /**
     * Tries three sources in order. First it uses the cached item's parent; next it asks the API
     * for the parent and uses that folder's service if it is in the tree; otherwise it returns the
     * root service. The cached branch can return null when the parent folder has no service.
     */
    private CloudDatabaseService findParentServiceForDocument(String id) throws ApiException {
        Item documentItem = findItemInHierarchy(id);
        if(documentItem != null) {
            String parentID = documentItem.getParentID();
            return findServiceForWorkspaceFolder(parentID);
        }
        boolean cantAccessParents = false;
        Map<String, String> childrenToParentIds = null;
        try {
            childrenToParentIds = CloudApiUtilities.getEntitiesParents(Collections.singletonList(id));
        } catch (CantAccessParentsException e) {
            cantAccessParents = true;
        }
        // A parent lookup that is refused or reports no parent falls back to the root service.
        if(cantAccessParents || childrenToParentIds == null || childrenToParentIds.get(id) == null) {
            return workspaceRootFolder;
        } else {
            CloudDatabaseService parentService = findServiceForWorkspaceFolder(childrenToParentIds.get(id));
            if(parentService != null) {
                // The document isn't in the local hierarchy yet, so refresh the parent's documents in the background
                // and return the parent service straight away.
                ThreadUtilities.invokeNowOrLater(() -> {
                    try {
                        // Any error from this background refresh is discarded, because the caller
                        // already has its service.
                        parentService.getRootService().refreshWorkspaceDocuments(parentService);
                    } catch (ApiException | DocumentOperationException | ServiceDisconnectedException ignored) {}
                });
                return parentService;
            } else {
                //the parent folder isn't in the visible workspace, fall back to the root folder.
                return workspaceRootFolder;
            }
        }
    }

    @Nullable
    private AnnotatedPluginDocument downloadDocument(String documentId) throws ApiException, DocumentOperationException, ServiceDisconnectedException {
        AnnotatedPluginDocument result;
        try {
            AnnotatedPluginDocument downloadedDocument = CloudApiUtilities.getDocument(documentId, false, ProgressListener.EMPTY);
            if (downloadedDocument == null) {
                return null;
            } else {
                result = downloadedDocument;
            }
        }catch (DocumentOperationException e) {
            if (e.getCause() instanceof NoSuchBlobException) {
                result = null;
            } else {
                throw e;
            }
        }catch(ClientClosedException cce) {
            // ClientClosedException is thrown when the client has been closed, usually due to a logout.
            LOGGER.info("Client connection lost while downloading document "+documentId+
                    ". This was probably due to a logout while a background thread was in progress.");
            throw new ServiceDisconnectedException(cce,
                            "ClientClosedException was thrown when downloading a document, usually indicating a logout.");
        }
        return result;
    }

    /**
     * Only documents with cloud URNs can be saved. A full save needs the document's item in the
     * cache and sends its details, while a referenced-only save sends just the ID. An IOException
     * becomes a DatabaseServiceException inside the lambda passed to mapExceptions.
     */
    public void saveDocument(AnnotatedPluginDocument document, boolean isReferencedOnlyDoc) throws DatabaseServiceException {
        URN urn = document.getURN();
        String maybeCloudId = NucleusGeneiousDataModelConnector.getCloudIdFromUrn(urn);
        if(maybeCloudId == null) {
            throw new DatabaseServiceException("This document's URN wasn't a cloud URN. Was: "+urn, false);
        }
        EntityInfo infoToSave;
        if(!isReferencedOnlyDoc) {
            Item maybeDocumentItem = findItemInHierarchy(maybeCloudId);
            if(maybeDocumentItem == null) {
                throw new DatabaseServiceException("Document could not be found for " + maybeCloudId, false);
            }
            infoToSave = CloudFileUtilities.toEntityInfo(maybeDocumentItem);
        }else {
            // no point populating the entire document item, we only need the id of the document.
            infoToSave = new EntityInfo();
            infoToSave.setId(maybeCloudId);
        }
        DatabaseServiceUtilities.mapExceptions(() -> {
            try {
                CloudApiUtilities.saveDocument(infoToSave, document);
            } catch (IOException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        });
    }

    /**
     * @return true iff performed move
     */
    public boolean moveDocument(final String documentId, String sourceFolderId, String targetFolderId) throws DatabaseServiceException, ApiException {
        // The cache changes only after the API move succeeds. A same-location move returns false
        // and leaves the cache as it was.
        structureLock.writeLock().lock();
        try {
            Stream<Item> itemsInSourceFolder = Optional.ofNullable(folderHierarchy.get(sourceFolderId)).orElse(Collections.emptyList()).stream();
            Optional<Item> maybeItem = itemsInSourceFolder.filter(item -> item.getId().equals(documentId)).findFirst();
            // A document that is not in the cached source folder throws here, before any API call,
            // even if it exists on the cloud.
            Item documentItem = maybeItem.orElseThrow(() -> new DatabaseServiceException("No document with Id " + documentId + " in folder " + sourceFolderId, false));

            try {
                CloudApiUtilities.moveFile(documentId, sourceFolderId, targetFolderId);
            } catch (SameLocationException e) {
                //the document couldn't be moved to the same folder.
                return false;
            }
            folderHierarchy.get(sourceFolderId).remove(documentItem);
            folderHierarchy.getOrDefault(targetFolderId, new ArrayList<>()).add(documentItem);
            return true;
        }catch(ApiException e) {
            throw DatabaseServiceUtilities.mapException(e);
        } finally {
            structureLock.writeLock().unlock();
        }
    }

    @Nullable
    public Item findItemInHierarchy(String id) {
        return findItemInHierarchy(id, null);
    }

    /**
     * Looks for an item that is a child of any folder.
     * If {@paramref parentId} is present, only the children of the parent with the given {@paramref parentId} are searched.
     * If {@paramref parentId} is null, every folder in the hierarchy is searched.
     * @param id the id of the workspace item to find
     * @param parentId the id of the parent folder of the workspace item to find (can be null)
     * @return A workspace item. Will return null if no items are found or the hierarchy is empty.
     * @throws IllegalArgumentException if {@paramref id} is the workspace root folder id
     */
    @Nullable
    protected Item findItemInHierarchy(String id, @Nullable String parentId) {
        if(id.equals(rootFolderId)) {
            throw new IllegalArgumentException("Sorry, " +
                    "the workspace root folder (id "+id+") does not have a representative item.");
        }
        // The full search holds the map's own monitor, as iterating a synchronized map requires.
        // It returns the first match in folder insertion order.
        if(parentId == null) {
            synchronized (folderHierarchy) {
                for (Map.Entry<String, Collection<Item>> folderIdAndChildren : folderHierarchy.entrySet()) {
                    for (Item child : folderIdAndChildren.getValue()) {
                        if(child == null || child.getId() == null) {
                            String whatWasNull = child == null ? "Child was null" : "Child.getId() was null";
                            //report which part was null rather than a bare NPE
                            throw new NullPointerException(whatWasNull);
                        }
                        if (child.getId().equals(id)) {
                            return child;
                        }
                    }
                }
            }
        }else {
            Collection<Item> children = folderHierarchy.get(parentId);
            if(children == null) {
                return null;
            }
            for(Item child : children) {
                if(child.getId().equals(id)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Creates an internal hierarchy that represents {@paramref items} for the subfolder with the given {@paramref rootEntityId}
     * {@paramref items} is expected to be accurate: the items should be the real content of a real Geneious Biologics subfolder and they should be correctly attributed to their parents.
     * @return A map of folder ID -> list of folder's children
     */
    private static Map<String, Collection<Item>> itemsToChildren(List<Item> items, String rootEntityId, boolean representsFullSubtree) {
        Map<String, Collection<Item>> itemsToChildren = new LinkedHashMap<>();
        // The root always gets an entry, even with no items, so an update clears its children of
        // the updated kind. For example, a folder whose documents were all deleted ends up with no
        // cached documents.
        itemsToChildren.put(rootEntityId, new ArrayList<>());
        for (Item item : items) {
            // In full-subtree mode each folder also gets its own entry, so a folder that is now
            // empty has its cached folder children cleared.
            if(representsFullSubtree && item.getType().equals(Item.TypeEnum.FOLDER)) {
                itemsToChildren.computeIfAbsent(item.getId(), k -> new ArrayList<>());
            }
            String itemParentId = item.getParentID();
            // Items are grouped under their own parentID, which can differ from rootEntityId. For
            // example, the folder's own item added by refreshAllFoldersBelowAndIncluding is filed
            // under folderParentId.
            itemsToChildren.computeIfAbsent(itemParentId, k -> new ArrayList<>()).add(item);
        }
        return itemsToChildren;
    }

    /**
     * Creates the folder through the API, then lists the parent again to get the new folder's
     * Item. It caches that Item under the parent and builds a service for it. The listener is told
     * of the new child only after the lock is released.
     */
    public CloudDatabaseService addChildFolderFor(CloudDatabaseService parentService, String childName) throws DatabaseServiceException {
        String parentFolderId = parentService.getFolderId();
        NewFolder childFolder = new NewFolder();
        childFolder.setName(childName);
        childFolder.setFolderType(NewFolder.FolderTypeEnum.FOLDER);
        childFolder.setParentID(parentFolderId);
        CloudDatabaseService newFolderService;
        //ensure the parent folder is not cleared or changed after the api has created the actual folder
        structureLock.writeLock().lock();
        try {
            FolderDetails childFolderDetails = DatabaseServiceUtilities.mapExceptions(() -> CloudApiUtilities.createFolder(childFolder));
            String childFolderId = childFolderDetails.getFolderID();
            // Only the folder ID is used from the create response, so the full Item comes from a
            // fresh listing of the parent. If the listing lacks it, IllegalStateException is
            // thrown.
            Item itemForChild = DatabaseServiceUtilities.mapExceptions(() -> CloudApiUtilities.getAllFoldersInFolder(parentFolderId)).
                    stream().
                    filter(item -> item.getId().equals(childFolderId)).
                    findFirst().
                    orElseThrow(() ->
                            new IllegalStateException("Geneious Biologics did not return an item for expected child folder "+childFolderId+
                                " below parent folder "+parentFolderId+
                                " after createChildFolder returned successfully."));
            folderHierarchy.computeIfAbsent(parentFolderId, id -> new ArrayList<>()).add(itemForChild);
            newFolderService = new CloudDatabaseService(childFolderId, rootFolderId, CloudFileUtilities.name(itemForChild));
        } finally {
            structureLock.writeLock().unlock();
        }
        parentService.getGeneiousServiceListener().childServiceAdded(newFolderService);
        return newFolderService;
    }

    /**
     * The root folder always reports READ and WRITE. Any other folder takes its permissions from
     * its cached item, or an empty list when it isn't cached. A non-null parentFolderId limits the
     * search to that folder's children.
     */
    public List<Item.PermissionsEnum> getPermissionsForFolder(String folderID, @Nullable String parentFolderId) {
        if(folderID.equals(rootFolderId)) {
            return Arrays.asList(Item.PermissionsEnum.READ, Item.PermissionsEnum.WRITE);
        }
        Item folderItem = findItemInHierarchy(folderID, parentFolderId);

        if(folderItem != null){
            return folderItem.getPermissions();
        }else {
            return Collections.emptyList();
        }
    }

    /**
     * Counts the cached non-folder children; a folder that was never loaded gives 0.
     */
    public int getDocumentCount(String folderId) {
        structureLock.readLock().lock();
        try {
            return documents(Optional.ofNullable(folderHierarchy.get(folderId)).orElse(Collections.emptyList())).size();
        } finally {
            structureLock.readLock().unlock();
        }
    }

    /**
     * Every child service in the tree must be a CloudDatabaseService; anything else throws
     * IllegalStateException.
     */
    private static CloudDatabaseService toExpectedDatabaseServiceType(GeneiousService childServiceUncast) {
        if(!(childServiceUncast instanceof CloudDatabaseService)) {
            throw new IllegalStateException("We don't expect anything other than CloudFolders in this service hierarchy, but got a "+childServiceUncast.getClass());
        }
        return (CloudDatabaseService) childServiceUncast;
    }

    private static List<Item> documents(Collection<Item> items) {
        return items.stream().filter(Update.DOCUMENTS::matches).collect(Collectors.toList());
    }

    /**
     * Returns the elements of first that have no match in second under areEqual, comparing every
     * pair. For example, first [A,B] and second [B] give [A].
     */
    private static <E> List<E> diff(Collection<E> first, Collection<E> second, BiFunction<E,E, Boolean> areEqual) {
        return first.stream().filter(item -> {
            return second.stream().noneMatch(
                    secondItem -> areEqual.apply(item, secondItem)
            );
        }).collect(Collectors.toList());
    }

    /**
     * Splits items into folders and everything else; DOCUMENTS matches any item whose type is not
     * FOLDER.
     */
    public enum Update {
        FOLDERS {
            @Override
            public boolean matches(Item item) {
                return item.getType() == Item.TypeEnum.FOLDER;
            }
        },
        DOCUMENTS {
            @Override
            public boolean matches(Item item) {
                return item.getType() != Item.TypeEnum.FOLDER;
            }
        };

        public abstract boolean matches(Item item);
    }


}
