/*
 * Presents one cloud folder as a writable database folder in the service tree and mirrors its
 * documents in a map of cloud file id to document. An external update manager fills that map
 * through setIdsToApdInFolder, which also sets the first-populate flag that browse retrieval and
 * the tree label wait on. Uploads, deletions, document and folder moves, renames and folder
 * creation or removal first call CloudApiUtilities. Afterwards they tell the files polling thread
 * or the service listener, so the local tree matches the cloud. Hidden folders are placeholder
 * instances cached by the root folder, and hidden elements are not stored.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.plugins.geneiouscloud.UploadDocumentOperation;
import com.nordedex.plugins.geneiouscloud.clouddb.polling.FilesPollingThread;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudService;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.SearchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class GeneiousCloudFolderService extends WritableDatabaseService {

    /**
     * Label shown in the tree; renameFolder and setFolderName change it, while getNameOnCloud
     * prefers originalNameOnCloud when that is set.
     */
    private String name = null;
    /**
     * Set only when an override name differs from the cloud name, so null means the displayed name
     * is also the cloud name.
     */
    private String originalNameOnCloud = null;
    private String folderId;
    /**
     * Key used to fetch the files polling thread from the update manager; _shutdown treats this
     * folder as the root when its cloud folder id equals this value.
     */
    private String rootUniqueId;

    private FolderInfo.KindEnum folderType = FolderInfo.KindEnum.FOLDER;
    private GeneiousServiceListener geneiousServiceListener;
    /**
     * True only for placeholders made by the private constructor; _moveDocument then assigns moved
     * documents to the root service instead of to this folder.
     */
    private boolean isHidden;
    private boolean isShared;
    /**
     * Becomes true on the first setIdsToApdInFolder call and never goes back; until then the tree
     * label has no count and browse retrieval waits.
     */
    private AtomicBoolean firstPopulateDone = new AtomicBoolean(false);

    /**
     * Filled only on the root instance, because _getHiddenFolder forwards calls from every other
     * folder to the root; access in _getHiddenFolder is synchronized on the map itself.
     */
    private final Map<String, GeneiousCloudFolderService> hiddenFolderMap = new LinkedHashMap<>();
    /**
     * A null list is treated as having no write rights, so folders without permissions are
     * read-only.
     */
    private List<FolderInfo.PermissionsEnum> permissions;

    /**
     * Map of cloud file id to the document in this folder
     */
    private Map<String, AnnotatedPluginDocument> idsToApdInFolder = new LinkedHashMap<>();

    /**
     * The override name, when given, wins over the cloud name. For example, cloud name "Shared"
     * with override "Shared with me" gives name "Shared with me" and originalNameOnCloud "Shared".
     * A null override, or one equal to the cloud name, leaves originalNameOnCloud null.
     */
    public GeneiousCloudFolderService(FolderInfo folder, @Nullable String overrideName, String rootUniqueId, boolean isShared) {
        this.isShared = isShared;
        this.rootUniqueId = rootUniqueId;
        this.folderId = folder.getId();
        this.name = overrideName == null ? folder.getName() : overrideName;
        this.folderType = folder.getKind();
        this.permissions = folder.getPermissions();
        if(overrideName != null && !folder.getName().equals(overrideName)) {
            originalNameOnCloud = folder.getName();
        }
        isHidden = false;
    }

    /**
     * Builds a hidden placeholder with no folder id, root id or permissions, so it is read-only
     * and cannot modify subfolders.
     */
    private GeneiousCloudFolderService(String name) {
        this.name = name;
        isHidden = true;
    }

    @Override
    protected void initialize(GeneiousServiceListener geneiousServiceListener) {
        super.initialize(geneiousServiceListener);
        this.geneiousServiceListener = geneiousServiceListener;
        // Every registered listener is told the folder is not searchable, which fits
        // getSearchFields returning no fields.
        for(DatabaseServiceListener dbListener : getDatabaseServiceListeners()) {
            dbListener.searchableStatusChanged(false, "");
        }
    }

    /**
     * Before initialize has run the listener is null and the notification is silently dropped.
     */
    public void childFolderAddedOnCloud(GeneiousCloudFolderService folder) {
        if(geneiousServiceListener != null) {
            geneiousServiceListener.childServiceAdded(folder);
        }
    }

    public void childFolderRemovedFromCloud(GeneiousCloudFolderService folder) {
        if(geneiousServiceListener != null) {
            geneiousServiceListener.childServiceRemoved(folder);
        }
        // Stops polling for the removed folder and everything under it; the check avoids creating
        // the update manager just to stop it.
        if (CloudDatabaseUpdateManager.isInitialized()) {
            CloudDatabaseUpdateManager.getInstance().stopUpdatingFilesInAllFoldersUnder(folder);
        }
    }

    public List<GeneiousCloudFolderService> getChildServicesAsCloudFolders(){
        // Casts every child, so a child service of another type would throw ClassCastException.
        return getChildServices().stream().map(service -> (GeneiousCloudFolderService)service).collect(Collectors.toList());
    }

    public String getCloudFolderId() {
        return folderId;
    }
    public String getRootServiceUniqueId() {
        return getRootUniqueId();
    }

    public Map<String, AnnotatedPluginDocument> getIdsToApdInFolder() {
        // Returns a copy, so callers may iterate or change it without touching the live map that
        // the update manager replaces.
        return new LinkedHashMap<>(idsToApdInFolder);
    }

    /**
     * Stores the given map itself rather than a copy, marks the first populate as done and
     * refreshes the tree label so the document count appears.
     */
    public void setIdsToApdInFolder(Map<String, AnnotatedPluginDocument> idsToApdInFolder) {
        this.idsToApdInFolder = idsToApdInFolder;
        firstPopulateDone.set(true);
        if(geneiousServiceListener != null) {
            geneiousServiceListener.serviceTreeLabelChanged();
        }
    }

    public boolean isBrowsable() {
        return true;
    }

    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument apd, ProgressListener progressListener, Map<String, Object> properties) throws DatabaseServiceException {
        // we ignore properties
        return addDocumentCopy(apd, progressListener);
    }
    /**
     * Uploads the single document into this folder through the registered UploadDocumentOperation,
     * found by its class name. It returns the document for the first URN the upload yields. An
     * empty URN list is reported as a failure, and API or operation errors are wrapped in
     * DatabaseServiceException.
     */
    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument apd, ProgressListener progressListener) throws DatabaseServiceException {
        DocumentOperation service = PluginUtilities.getDocumentOperation(UploadDocumentOperation.class.getName());
        try {
            List<URN> urns = ((UploadDocumentOperation)service).uploadDocuments(this, progressListener, apd);
            if(urns.isEmpty()) {
                throw new DatabaseServiceException("Failed to add document", false);
            }
            return DocumentUtilities.getDocumentByURN(urns.get(0));
        } catch (ApiException | DocumentOperationException e) {
            throw new DatabaseServiceException(e, "Failed to copy: " + e.getMessage(), false);
        }

    }

    public boolean isReadOnly() {
        // A global switch can force every cloud folder to read-only, whatever its permissions.
        if (GeneiousCloudService.isDisableDbSpikes()) {
            return true;
        }
        return userCannotWrite();
    }

    @Override
    public boolean canModifySubFolders() {
        return !userCannotWrite(); // Makes it possible to move folders into another folder
    }

    /**
     * True when the list is null or has neither WRITE nor ADMIN. For example, [READ] gives true
     * and [READ, WRITE] gives false.
     */
    private boolean userCannotWrite() {
        return permissions == null || permissions.stream()
                .noneMatch(p -> p == FolderInfo.PermissionsEnum.WRITE
                        || p == FolderInfo.PermissionsEnum.ADMIN);
    }

    /**
     * Referenced-only copies are not supported here; the method returns null.
     */
    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument apd, ProgressListener progressListener) throws DatabaseServiceException {
        return null;
    }

    /**
     * Deletes the file on the cloud by the id taken from the document URN, detaches the document
     * from this database, then reports the id as removed to the polling thread. A cancelled delete
     * is swallowed, so the document stays attached.
     */
    protected void _removeDocument(AnnotatedPluginDocument apd, ProgressListener progressListener) throws DatabaseServiceException {
        String id = getDocumentCloudId(apd);
        if (id == null) {
            throw new DatabaseServiceException("Can not find document with urn: " + apd.getURN(), false);
        }
        try {
            CloudApiUtilities.removeFile(id);
            apd.setDatabase(null);
            // Tell the polling thread the file has been removed from this folder
            CloudDatabaseUpdateManager.getInstance().getAndStartFilesPollingThread(getRootUniqueId())
                    .notify(this, null, Collections.emptyList(), Collections.singletonList(id),
                            Collections.emptyMap());

        } catch (DocumentOperationException.Canceled ignore) {
        } catch (ApiException e) {
            throw new DatabaseServiceException("Failed to delete document " + apd.getName() + ": " + e.getMessage(), false);
        }
    }

    /**
     * Takes the text after the last colon of the URN. For example, "a:b:c" gives "c". A URN with
     * no colon, or one ending in a colon such as "a:", is returned whole. The result is null only
     * when the document has no URN.
     */
    private String getDocumentCloudId(AnnotatedPluginDocument document) {
        URN urn = document.getURN();
        if(urn == null) {
            return null;
        }
        String urnString = urn.toString();
        int lastColon = urnString.lastIndexOf(":");
        if(lastColon == -1 || lastColon == urnString.length() - 1) {
            return urnString;
        }
        return urnString.substring(lastColon + 1);
    }

    /**
     * Moves a document from another cloud folder into this one. It moves the file on the cloud,
     * finds the document's key in a snapshot of the source folder's map by URN, reports that key
     * as removed from the source, sets the document's database, and then reports it as new here. A
     * cancelled move returns false.
     */
    protected boolean _moveDocument(AnnotatedPluginDocument apd, ProgressListener progressListener) throws DatabaseServiceException {
        String docId = getDocumentCloudId(apd);
        if(docId == null) {
            throw new DatabaseServiceException("Document is in the wrong format, URN does not contain Cloud ID: " + apd.getURN(), false);
        }
        DatabaseService database = apd.getDatabase();
        // Only documents held by another cloud folder can be moved in; any other source database
        // raises DatabaseServiceException.
        if(!(database instanceof GeneiousCloudFolderService)) {
            throw new DatabaseServiceException("Cannot move document from " + database.getName() + " because it is not a Cloud Folder", false);
        }
        GeneiousCloudFolderService fromService = (GeneiousCloudFolderService)database;


        try {
            CloudApiUtilities.moveFile(docId, apd.getName(), fromService.getCloudFolderId(), folderId);
            // Find the document in the map of folder contents on the source
            Optional<Map.Entry<String, AnnotatedPluginDocument>> apdToRemoveFromSource = fromService.getIdsToApdInFolder().entrySet().stream()
                    .filter(stringAnnotatedPluginDocumentEntry -> stringAnnotatedPluginDocumentEntry.getValue().getURN().equals(apd.getURN()))
                    .findFirst();

            if(!apdToRemoveFromSource.isPresent()) {
                throw new DatabaseServiceException(apd.getName() + " could not be moved because it was not found in your cloud folders", false);
            }

            // The key from the source folder's map, not the id parsed from the URN, is used for
            // both the removal and the arrival notice, so the two folders agree on the file id.
            String idToRemoveFromSource = apdToRemoveFromSource.get().getKey();
            // Tell the polling thread the file has left the source folder
            FilesPollingThread filesPollingThread = CloudDatabaseUpdateManager.getInstance().getAndStartFilesPollingThread(getRootUniqueId());
            filesPollingThread.notify(fromService, null, Collections.emptyList(), Collections.singletonList(idToRemoveFromSource), Collections.emptyMap());

            if(isHidden) {
                // Hidden placeholders have no place in the tree, so the document is attached to
                // the root service looked up by the root id; a root of any other type throws
                // IllegalStateException.
                GeneiousService service = PluginUtilities.getGeneiousService(getRootServiceUniqueId());
                if(!(service instanceof GeneiousCloudFolderService)) {
                    throw new IllegalStateException("Root of " + getUniqueID() + " was not a GeneiousCloudFolderService");
                }
                apd.setDatabase((DatabaseService) service);
            } else {
                apd.setDatabase(this);
            }
            // Tell the polling thread about the document now arriving in this folder
            filesPollingThread.notifyOfNewDocument(this, idToRemoveFromSource, apd);
            return true;
        } catch (DocumentOperationException.Canceled e) {
            return false;
        } catch (ApiException e) {
            throw new DatabaseServiceException("Failed to move file " + apd.getName() + " to folder " + getName() + ": "+ e.getMessage(), false);
        }
    }

    /**
     * Saving a document in place is not supported; it always returns false.
     */
    public boolean saveDocument(AnnotatedPluginDocument apd, boolean replace, ProgressListener progressListener) throws DatabaseServiceException {
        return false;
    }

    public WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException {
        try {
            // The new folder is created under this folder with this folder's permission list. Its
            // requested name is passed as the override, and it is announced to the tree at once.
            FolderInfo createdFolderInfo = CloudApiUtilities.createFolder(folderName, folderId, permissions);
            GeneiousCloudFolderService newService = new GeneiousCloudFolderService(createdFolderInfo, folderName, rootUniqueId, isShared);
            childFolderAddedOnCloud(newService);
            return newService;
        } catch (ApiException | DocumentOperationException e) {
            throw new DatabaseServiceException(e, "Failed create folder: " + folderName + e.getMessage(), false);
        }
    }


    /**
     * Allowed only for cloud folder destinations for which getReasonCantMoveTo finds no objection.
     */
    public boolean canMoveTo(WritableDatabaseService destination) {
        return destination instanceof GeneiousCloudFolderService && getReasonCantMoveTo(destination) == null;
    }

    /**
     * A disallowed move returns silently. An allowed one moves the folder on the cloud, then
     * builds a fresh service for it under the destination's root. It removes this instance from
     * the old parent, which also stops its polling, then adds the new one to the destination and
     * rebuilds the folder structure beneath it. Cancellation or interruption is ignored.
     */
    public void moveTo(WritableDatabaseService _destination) throws DatabaseServiceException {
        if(!canMoveTo(_destination)) {
            return;
        }
        if(!(_destination instanceof GeneiousCloudFolderService)) {
            throw new IllegalArgumentException("destination must be a GeneiousCloudFolderService");
        }
        GeneiousCloudFolderService destination = (GeneiousCloudFolderService)_destination;
        try {
            String targetId = destination.getFolderId();
            CloudApiUtilities.moveFolder(getFolderId(), getParentId(), targetId, getName());
            GeneiousService parentService = getParentService(); // store before this folder is removed from its parent
            FolderInfo folderInfo = new FolderInfo();
            folderInfo.setKind(folderType);
            folderInfo.setName(name);
            folderInfo.setPermissions(permissions);
            folderInfo.setId(folderId);
            // A new instance is built instead of re-parenting this one, because this instance is
            // about to be removed from its old parent and shut down; it keeps the same id, name,
            // kind and permissions.
            GeneiousCloudFolderService newService = new GeneiousCloudFolderService(folderInfo, name, destination.getRootUniqueId(), isShared);
            if(parentService instanceof GeneiousCloudFolderService) {
                ((GeneiousCloudFolderService)parentService).childFolderRemovedFromCloud(this);
            }

            destination.childFolderAddedOnCloud(newService);
            // Refresh the folder structure under the moved folder
            CloudDatabaseUpdateManager.getInstance().updateFolderStructureUnder(newService);
        } catch (DocumentOperationException.Canceled | InterruptedException ignored) {
        } catch (ApiException e) {
            throw new DatabaseServiceException(e, "Failed move folder: " + name + " to " + _destination.getName(), false);
        }

    }

    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        // True when any folder in this database tree holds a document with the URN.
        return getDocumentLocation(urn) != null;
    }

    /**
     * Collects descendants depth first, placing deeper folders before direct children. For
     * example, root with child A that has child B gives [B, A].
     */
    private List<GeneiousService> getAllChildFolders(GeneiousService service) {
        List<GeneiousService> childServices = service.getChildServices();
        List<GeneiousService> allChildFolders = new ArrayList<>();
        for (GeneiousService childService : childServices) {
            allChildFolders.addAll(getAllChildFolders(childService));
        }
        allChildFolders.addAll(childServices);
        return allChildFolders;
    }

    /**
     * Searches the whole tree from the database root, with the root checked first, and returns the
     * first cloud folder whose document map holds the URN. Services of other types are skipped,
     * and null means no folder holds it.
     */
    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        WritableDatabaseService root = getDatabaseRoot();
        List<GeneiousService> allFolders = getAllChildFolders(root);
        allFolders.add(0, root);
        for (GeneiousService _folder : allFolders) {
            if (!(_folder instanceof GeneiousCloudFolderService)){
                continue;
            }
            GeneiousCloudFolderService folder = (GeneiousCloudFolderService)_folder;

            Map<String, AnnotatedPluginDocument> idsToApdInFolder = folder.getIdsToApdInFolder();
            for (AnnotatedPluginDocument document : idsToApdInFolder.values()) {
                if(urn.equals(document.getURN())) {
                    return folder;
                }
            }
        }
        return null;
    }

    public String getFolderName() {
        return getName();
    }

    protected String getRootUniqueId() {
        return rootUniqueId;
    }

    /**
     * Remove a folder
     *
     * @param folderName the name of the folder to remove
     */
    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        // The child is looked up by name; an unknown name or a non-cloud child returns without
        // error, and a cancelled delete is swallowed.
        try {
            WritableDatabaseService childService = getChildService(folderName);
            if(childService == null || !(childService instanceof GeneiousCloudFolderService)) {
                return;
            }
            GeneiousCloudFolderService cloudChild = (GeneiousCloudFolderService) childService;
            CloudApiUtilities.removeFolder(cloudChild.getFolderId());
            childFolderRemovedFromCloud(cloudChild);
        } catch (DocumentOperationException.Canceled ignore) {
        } catch (ApiException e) {
            throw new DatabaseServiceException(e, "Failed delete folder: " + name, false);
        }
    }

    /**
     * Rename this folder
     *
     * @param newName new name of the folder
     */
    public void renameFolder(String newName) throws DatabaseServiceException {
        try {
            // Passes a null target folder with the new name; the local name changes only after the
            // cloud call returns without error.
            CloudApiUtilities.moveFolder(folderId, getParentId(), null, newName);
            name = newName;
            if(geneiousServiceListener != null) {
                geneiousServiceListener.serviceTreeLabelChanged();
            }
        } catch (DocumentOperationException.Canceled ignored) {
        } catch (ApiException e) {
            throw new DatabaseServiceException(e, "Failed rename folder: " + name + " to " + newName, false);
        }
    }

    /**
     * The parent must be a cloud folder; otherwise the cast throws ClassCastException, and a
     * missing parent causes NullPointerException.
     */
    private String getParentId() {
        GeneiousService parentService = getParentService();
        // the parent should always be another folder
        return ((GeneiousCloudFolderService)parentService).getFolderId();
    }

    /**
     * Needs initialize to have run, since the listener is used without a null check; pass null as
     * currentNameOnCloud when the cloud name equals the new name.
     */
    public void setFolderName(String newNameForGeneious, @Nullable String currentNameOnCloud) {
        name = newNameForGeneious;
        originalNameOnCloud = currentNameOnCloud;
        geneiousServiceListener.nameChanged();
    }

    /**
     * Counts this folder's mapped documents and, if asked, adds the recursive counts of cloud
     * child folders. For example, 3 here, 2 in a child and 1 in a grandchild gives 6 with
     * subfolders and 3 without.
     */
    public int getDocumentCount(boolean includeSubFolders) {
        int count = idsToApdInFolder.size();
        if(includeSubFolders) {
            for(GeneiousService service : getChildServices()) {
                if(service instanceof GeneiousCloudFolderService) {
                    count += ((GeneiousCloudFolderService)service).getDocumentCount(includeSubFolders);
                }
            }
        }
        return count;
    }


    protected Icons _getIcons() {
        // Every cloud folder gets the folder icon with the share overlay, whether or not isShared
        // is set.
        Icons icons = StandardIcons.folder.getIcons();
        List<Icons> overlayIcons = new ArrayList<>();
        overlayIcons.add(StandardIcons.shareOverlay.getIcons());
        return new OverlayIcons(icons, overlayIcons.toArray(new Icons[overlayIcons.size()]));
    }

    protected String _getHelp() {
        return null;
    }


    /**
     * Retrieval by URN adds nothing to the callback.
     */
    protected void _retrieve(URN[] fromURNs, RetrieveCallback callback) throws DatabaseServiceException {

    }

    /**
     * Handles only browse queries; any other query adds nothing.
     */
    protected void _retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        if(SearchUtils.isBrowse(query)) {
            // Once populated, the current documents are sent at once; otherwise the callback shows
            // an indeterminate "Loading..." state.
            if(firstPopulateDone.get()) {
                for(Map.Entry<String, AnnotatedPluginDocument> fileAndApd : idsToApdInFolder.entrySet()) {
                    callback.add(fileAndApd.getValue(), new HashMap<>());
                }
            } else {
                callback.setIndeterminateProgress();
                callback.setMessage("Loading...");
            }
            // The same listener goes both to the change registration and to search cancellation,
            // so either event stops file updates for this folder.
            SimpleListener noLongerWantsChangesListener = () -> CloudDatabaseUpdateManager.getInstance().stopUpdatingFiles(this);
            boolean acceptsChanges = callback.acceptsChangesAfterRetrieveCompletes(noLongerWantsChangesListener);

            CloudDatabaseUpdateManager updateManager = CloudDatabaseUpdateManager.getInstance();

            try {
                updateManager.retrieveFilesForFolder(callback, this);

                // The folder is registered for live updates only when the callback agreed to take
                // changes after the retrieve completes.
                if(acceptsChanges) {
                    updateManager.addFolderToUpdateFilesFor(callback, this);
                }

            } catch (InterruptedException | ApiException e) {
                throw new DatabaseServiceException(e, "Failed to retrieve documents: " + e.getMessage(), false);
            }

            if(acceptsChanges) {
                callback.addSearchCancelledListener(noLongerWantsChangesListener);
            }

            // Polls every 50 ms with no time limit until the update manager first supplies the
            // map, then sends its documents; this call blocks until that happens.
            if (!firstPopulateDone.get()) {
                // wait until idsToApdInFolder has been populated for the first time, then add its documents
                while (!firstPopulateDone.get()) {
                    ThreadUtilities.sleep(50L);
                }

                for(Map.Entry<String, AnnotatedPluginDocument> fileAndApd : idsToApdInFolder.entrySet()) {
                    callback.add(fileAndApd.getValue(), new HashMap<>());
                }
            }
        }
    }

    public FolderInfo.KindEnum getFolderType() {
        return folderType;
    }

    public void _retrieve(AnnotatedPluginDocument[] apds, RetrieveCallback callback, URN[] toNotRetrieve) throws DatabaseServiceException {

    }

    /**
     * Returning -1 reports the summary document as not found among the given documents.
     */
    public int locateSummaryDocument(AnnotatedPluginDocument annotatedPluginDocument, AnnotatedPluginDocument[] apds) {
        return -1;
    }

    /**
     * Non-root folders forward to the root, so a whole tree shares one placeholder per hidden
     * folder name. A second call with the same name returns the cached instance. A new placeholder
     * takes the root's name, not folderName.
     */
    protected WritableDatabaseService _getHiddenFolder(String folderName, boolean isPerUserFolder) throws DatabaseServiceException {
        WritableDatabaseService root = getDatabaseRoot();
        if (this != root) {
            return root.getHiddenFolder(folderName, isPerUserFolder);
        }
        synchronized (hiddenFolderMap) {
            if (hiddenFolderMap.get(folderName) != null) {
                return hiddenFolderMap.get(folderName);
            }
            GeneiousCloudFolderService fakeRoot = new GeneiousCloudFolderService(name);
            hiddenFolderMap.put(folderName, fakeRoot);
            return fakeRoot;
        }
    }

    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        // Returns the hidden folder names created so far, sorted alphabetically.
        ArrayList<String> names = new ArrayList<String>(hiddenFolderMap.keySet());
        Collections.sort(names);
        return names.toArray(new String[names.size()]);
    }

    /**
     * Hidden elements are not stored. This returns a fixed key, while getHiddenElement returns
     * null and getHiddenElementNames returns an empty array.
     */
    public String addHiddenElement(org.jdom.Element element, ProgressListener progressListener) throws DatabaseServiceException {

        return "fake";
    }

    public void addHiddenElement(String name, org.jdom.Element element, ProgressListener progressListener) throws DatabaseServiceException {
    }

    public org.jdom.Element getHiddenElement(String name, ProgressListener progressListener) throws DatabaseServiceException {

        return null;
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {

        return new String[0];
    }

    public void updateHiddenElement(String name, org.jdom.Element element, ProgressListener progressListener) throws DatabaseServiceException {
    }

    public void removeHiddenElement(String key) throws DatabaseServiceException {
    }

    /**
     * No query fields are offered, so the folder cannot be searched by field.
     */
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    @Override
    public String getName() {
        return name;
    }

    public String getNameWithoutFileCount() {
        return name;
    }

    /**
     * Gives the cloud-side name when it differs from the displayed one, otherwise the displayed
     * name.
     */
    public String getNameOnCloud() {
        return originalNameOnCloud == null ? getNameWithoutFileCount() : originalNameOnCloud;
    }

    public String getDescription() {
        return getName();
    }

    public List<String> getAdditionalPerDocumentXmlKeys(boolean ignore, ProgressListener none) throws DatabaseServiceException {
        return Collections.emptyList();
    }

    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean ignore, Map<String, ElementProvider> providers, ProgressListener progressListener) throws DatabaseServiceException {

    }

    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, String key, boolean perUser, Element value, ProgressListener progressListener) throws DatabaseServiceException {

    }

    public List<FolderInfo.PermissionsEnum> getPermissions() {
        return permissions;
    }

    @Override
    protected void _shutdown() {
        // Only acts when the update manager exists. It always stops file updates for this folder,
        // and for the root, whose cloud id equals the root id, it also stops folder-structure
        // updates.
        if (CloudDatabaseUpdateManager.isInitialized()) {
            CloudDatabaseUpdateManager.getInstance().stopUpdatingFiles(this);
            if(getCloudFolderId().equals(getRootUniqueId())){
                // if it is the root tell the update manager
                CloudDatabaseUpdateManager.getInstance().stopUpdatingFoldersUnderRoot(this);
            }

        }
    }

    public boolean isShared() {
        return isShared;
    }

    /**
     * Needs initialize to have run; the icon refresh runs because write rights can change how the
     * folder is shown.
     */
    public void setPermissions(List<FolderInfo.PermissionsEnum> permissions) {
        this.permissions = permissions;
        geneiousServiceListener.iconsChanged();
    }

    /**
     * Documents in cloud folders are never editable in place.
     */
    public boolean canEditDocuments() {
        return false;
    }

    private static class HackToNotPadlockOverlay {
        public String description = "When this class exists, Geneious will prevent padlock overlay from cloud folders";
    }

    private String getFolderId() {
        return folderId;
    }

    @Override
    public String getServiceTreeLabel(boolean expanded, boolean expandedBecauseOfMouseOver) {
        // Before the first populate the label is the bare name; after it the count is added, as in
        // "Reads (12)".
        if(!firstPopulateDone.get()) {
            return name;
        }

        return name + " (" + idsToApdInFolder.size() + ")";
    }

    /**
     * Checks run in order and the first failure returns its message; null means the move is
     * allowed. A folder whose parent is not writable, which is the case for a root, cannot move. A
     * destination already holding a child of the same name is refused.
     */
    protected String getReasonCantMoveTo(WritableDatabaseService destination) {
        if (!(getParentService() instanceof WritableDatabaseService)) {
            return "Root folders can't be moved";
        }

        if (!destination.canModifySubFolders()) {
            return "Not allowed to modify destination's subfolders";
        }

        if (!((WritableDatabaseService) getParentService()).canModifySubFolders()) {
            return "Not allowed to move this folder off its parent folder, because ";
        }

        if (!allowChangingFolderProperties()) {
            return "Not allowed to change folder's properties";
        }

        if (destination.getChildService(getFolderName()) != null) {
            return "The " + getFolderName() + " already exist in destination";
        }

        if (equals(destination)) {
            return "Can't move " + getFolderName() + " into itself";
        }

        if (isDescendantOrSame(destination)) {
            return "Can't move " + getFolderName() + " into one of it's own sub-folders";
        }

        return null;
    }

    /**
     * Walks up from the candidate through its parents until it reaches this folder or runs out.
     * For example, with this = A and candidate C whose parents are B then A, the walk visits C, B,
     * A and returns true.
     */
    private boolean isDescendantOrSame(GeneiousService maybeDescendant) {
        GeneiousService node = maybeDescendant;
        while (node != null && !equals(node)) {
            node = node.getParentService();
        }

        return equals(node);
    }
}
