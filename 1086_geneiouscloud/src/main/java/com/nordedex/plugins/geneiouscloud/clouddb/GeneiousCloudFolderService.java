/*
 * Presents one cloud folder as a writable document database in the host application's service
 * tree, turning folder, document and hidden-element operations into CloudApiUtilities calls. Each
 * instance holds the folder's cloud id, its display name, its permissions and a map from cloud
 * file id to softly held documents. CloudDatabaseUpdateManager fills that map through
 * setIdsToApdInFolder, and browse retrieval waits for the first fill before it lists anything.
 * Writes go to the cloud first; afterwards the root's FilesPollingThread, or the parent and
 * destination services, are notified so that the tree and the caches follow. Permission and
 * sharing state is pushed down to child folders recursively, and child folders reported before
 * this service is available are queued until it becomes available.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.privateApi.ElementInputStream;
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
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.NotFoundException;
import com.nordedex.nucleus.rest.model.FileInfo;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.plugins.geneiouscloud.actions.ManageSharingAction;
import com.nordedex.plugins.geneiouscloud.clouddb.polling.FilesPollingThread;
import com.nordedex.plugins.geneiouscloud.upload.UploadDocumentOperation;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.CloudFileUtilities;
import com.nordedex.plugins.geneiouscloud.utils.SearchUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.ImageIcon;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.virion.jam.util.SimpleListener;

/**
 * The root is the instance whose folderId equals rootUniqueId. Several methods cast the parent,
 * root or child services to this type and throw when they are something else.
 */
public class GeneiousCloudFolderService extends WritableDatabaseService {
    /**
     * Displayed name. It can differ from the folder's name on the cloud, which is kept in
     * originalNameOnCloud only when the two differ.
     */
    private String name = null;
    /**
     * Null means the cloud name equals name, and getNameOnCloud then falls back to name.
     */
    private String originalNameOnCloud = null;
    /**
     * Cloud id of this folder, used by every folder, blob and move call. It stays null for hidden
     * folders built with the name-only constructor.
     */
    private String folderId;
    /**
     * Cloud id of the root folder. It is compared with folderId to tell whether this instance is
     * the root, and it is used to fetch the root's FilesPollingThread.
     */
    private String rootUniqueId;
    /**
     * Chooses the icon in _getIcons. The full constructor overwrites this default from the item's
     * "kind" metadata.
     */
    private FolderInfo.KindEnum folderType = FolderInfo.KindEnum.FOLDER;
    /**
     * True only for the name-only constructor. In that case documents moved here are attached to
     * the root service instead of to this folder.
     */
    private boolean isHidden;
    /**
     * Access control list shared by this folder and its descendants. It stays null until
     * setPrincipalPermissionsOnThisAndChildren is given a list.
     */
    private List<PrincipalPermissions> principalPermissions = null;
    /**
     * Turns true the first time principal permissions are set, even when null is passed, and is
     * never reset. hasSetPrincipalPermissions reads it.
     */
    private AtomicBoolean firstPrincipalPermissionsSet = new AtomicBoolean(false);
    /**
     * The current user's permissions on this folder. When it is null, or holds neither WRITE nor
     * FULL, the folder counts as read-only.
     */
    private List<Item.PermissionsEnum> userPermissions;
    /**
     * Set only by setIdsToApdInFolder. Until then the tree label shows no count, and browse
     * retrieval blocks until it turns true.
     */
    private AtomicBoolean firstPopulateDone = new AtomicBoolean(false);
    protected boolean isShared = false;
    /**
     * Synchronized because children can be queued from other threads while the status listener
     * drains the list.
     */
    private final List<GeneiousCloudFolderService> pendingChildren = Collections.synchronizedList(new LinkedList<GeneiousCloudFolderService>());
    /**
     * Keyed by cloud file id. The values are soft references, so the JVM may reclaim the
     * documents; addCurrentFilesToCallback then rebuilds them from the cloud.
     */
    private Map<String, SoftReference<AnnotatedPluginDocument>> idsToApdInFolder = new LinkedHashMap<String, SoftReference<AnnotatedPluginDocument>>();

    /**
     * Stays null when the image resource is missing. Experiment folders then fall back to the
     * standard folder icon.
     */
    private static Icons experimentIcon;
    /**
     * Shared by all instances and guarded by synchronizing on the map itself. It holds in-memory
     * documents registered through registerReferencedMemoryDoc, keyed by their URN.
     */
    private static final Map<URN, SoftReference<AnnotatedPluginDocument>> REFERENCED_DOCUMENT_CACHE;
    static {
        // getResource resolves the name relative to this class's package and returns null when the
        // resource is absent.
        URL experimentIconResource = GeneiousCloudFolderService.class.getResource("experiment16.png");
        if(experimentIconResource != null) {
            experimentIcon = new Icons(new ImageIcon(experimentIconResource));
        }
        REFERENCED_DOCUMENT_CACHE = new HashMap<URN, SoftReference<AnnotatedPluginDocument>>();
    }

    /**
     * @param item The item representing this folder
     * @param overrideName An optional name that overrides the native item name.  This displayed name in Geneious will
     *                     be this.  If this is non-null, and differs from the item name, then
     *                     {@link #getNameOnCloud()} will return the item name.
     * @param rootUniqueId unique id of the root folder
     */
    public GeneiousCloudFolderService(Item item, @Nullable String overrideName, String rootUniqueId) {
        this.rootUniqueId = rootUniqueId;
        this.folderId = item.getId();
        // An override name wins. Otherwise the display name is the item's "name" metadata.
        this.name = overrideName == null ? (String) item.getMetadata().get("name") : overrideName;
        // A "kind" value of exactly "1" marks an experiment. Any other value, including a missing
        // one, gives a plain folder.
        this.folderType = "1".equals(item.getMetadata().get("kind")) ? FolderInfo.KindEnum.EXPERIMENT : FolderInfo.KindEnum.FOLDER;
        // A null shared flag on the item leaves isShared at its default of false.
        if(item.getShared() != null) {
            this.isShared = item.getShared();
        }
        this.userPermissions = item.getPermissions();
        // Example: the item is named "Lab" and the override is "Lab (team)". Then name is "Lab
        // (team)" and getNameOnCloud returns "Lab". If the override equals "Lab",
        // originalNameOnCloud stays null.
        if(overrideName != null && !((String)item.getMetadata().get("name")).equals(overrideName)) {
            originalNameOnCloud = (String)item.getMetadata().get("name");
        }
        this.isHidden = false;

        // Once this service becomes available, add any child folders that were queued by childFolderAddedOnCloud
        addGeneiousServiceListener(new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus serviceStatus) {
                if(ServiceStatus.AVAILABLE.equals(serviceStatus)) {
                    // Children are drained in the order they were queued. Each remove(0) takes one
                    // child per call, so a child queued while draining is also picked up.
                    while(pendingChildren.size() > 0) {
                        getGeneiousServiceListener().childServiceAdded(pendingChildren.remove(0));
                    }
                }
            }

            // Only status changes matter to this listener; the remaining callbacks are left empty.
            public void nameChanged() {}

            public void serviceTreeLabelChanged() {

            }

            public void iconsChanged() {

            }

            public void childServiceAdded(GeneiousService geneiousService) {

            }

            public void setMessage(String message) {

            }

            public void childServiceRemoved(GeneiousService geneiousService) {

            }
        });

    }

    /**
     * Creates a GeneiousCloudFolderService for hidden folder with the specified name.
     *
     * @param name - the name of the hidden folder
     */
    public GeneiousCloudFolderService(String name) {
        // A hidden folder gets no folderId, rootUniqueId, permissions or status listener. As a
        // result getHiddenElementNames returns an empty array and userCannotWrite reports it
        // read-only.
        this.name = name;
        this.isHidden = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initialize(GeneiousServiceListener listener) {
        // Once the base class is set up, every database listener is told the folder is not
        // searchable, with an empty message. This matches the empty array from getSearchFields.
        super.initialize(listener);
        for(DatabaseServiceListener databaseServiceListener : getDatabaseServiceListeners()) {
            databaseServiceListener.searchableStatusChanged(false, "");
        }
    }

    /**
     * Call this to notify GeneiousCloudFolderService that a child folder has been added via the website
     *
     * @param childFolder the GeneiousCloudFolderService for the new child folder
     */
    public void childFolderAddedOnCloud(GeneiousCloudFolderService childFolder) {
        // Only add the child straight away once this service is available; otherwise queue it until it is.
        if(getStatus(true).equals(ServiceStatus.AVAILABLE)) {
            getGeneiousServiceListener().childServiceAdded(childFolder);
        } else {
            pendingChildren.add(childFolder);
        }
    }

    /**
     * Call this to notify GeneiousCloudFolderService that a child folder has been deleted via the website
     *
     * @param childFolder the GeneiousCloudFolderService for the removed child folder
     */
    public void childFolderRemovedFromCloud(GeneiousCloudFolderService childFolder) {
        // The tree is told first, and then polling is stopped for every folder under the removed
        // one. The isInitialized check skips the update manager when it has not been set up.
        getGeneiousServiceListener().childServiceRemoved(childFolder);
        if(CloudDatabaseUpdateManager.isInitialized()) {
            CloudDatabaseUpdateManager.getInstance().stopUpdatingFilesInAllFoldersUnder(childFolder);
        }
    }

    /**
     * Each child is cast, so a child service of any other type throws ClassCastException here.
     */
    public List<GeneiousCloudFolderService> getChildServicesAsCloudFolders() {
        return getChildServices().stream()
                .map(service -> (GeneiousCloudFolderService)service)
                .collect(Collectors.toList());
    }

    public String getCloudFolderId() {
        return folderId;
    }

    public String getRootServiceUniqueId() {
        return getRootUniqueId();
    }

    /**
     * Get a (copy) of the docs cache, which are keyed by their CloudPlatformFile Id
     * @return the new map
     */
    public Map<String, SoftReference<AnnotatedPluginDocument>> getIdsToApdInFolder() {
        // The copy is shallow: keys and SoftReference objects are shared, but later puts or
        // removals on this folder's map do not show in the returned map.
        return new LinkedHashMap<String, SoftReference<AnnotatedPluginDocument>>(idsToApdInFolder);
    }

    public void setIdsToApdInFolder(Map<String, SoftReference<AnnotatedPluginDocument>> idsToApdInFolder) {
        // The given map is stored as is, not copied, so later changes by the caller are visible
        // here. Setting the flag releases any browse retrieval waiting in _retrieve, and the label
        // refresh makes the document count appear.
        this.idsToApdInFolder = idsToApdInFolder;
        this.firstPopulateDone.set(true);
        getGeneiousServiceListener().serviceTreeLabelChanged();
    }

    public boolean isBrowsable() {
        return true;
    }

    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument annotatedPluginDocument, ProgressListener progressListener, Map<String, Object> map) throws DatabaseServiceException {
        // The properties map is ignored; the document goes through the plain addDocumentCopy path.
        return addDocumentCopy(annotatedPluginDocument, progressListener);
    }

    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // The upload operation is looked up by its class name and cast, so the registered
        // operation must be an UploadDocumentOperation.
        DocumentOperation uploadOperation = PluginUtilities.getDocumentOperation(UploadDocumentOperation.class.getName());
        try {
            // Only the single document passed in is uploaded, and the first returned URN is
            // resolved as the result. An empty URN list is reported as a failure.
            List<URN> urns = ((UploadDocumentOperation)uploadOperation).uploadDocuments(this, progressListener, document);
            if(urns.isEmpty()) {
                throw new DatabaseServiceException("Failed to add document", false);
            }
            return DocumentUtilities.getDocumentByURN(urns.get(0));
        }
        catch(ApiException | DocumentOperationException e) {
            // API and operation failures are both turned into a DatabaseServiceException that
            // carries the cause and its message.
            throw new DatabaseServiceException(e, "Failed to copy: " + e.getMessage(), false);
        }
    }

    /**
     * Return true if a user cannot add / move items to the folder.
     * Write permission here means either WRITE or FULL permission on the folder.
     */
    public boolean isReadOnly() {
        return userCannotWrite();
    }

    public boolean canModifySubFolders() {
        return !userCannotWrite();
    }

    private boolean userCannotWrite() {
        // Example: [READ] gives true (read-only). [READ, WRITE] or [FULL] gives false. A null list
        // gives true.
        return this.userPermissions == null || userPermissions.stream().noneMatch(p -> p == Item.PermissionsEnum.WRITE || p == Item.PermissionsEnum.FULL);
    }

    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument annotatedPluginDocument, ProgressListener progressListener) throws DatabaseServiceException {
        // Always throws, whatever document is passed.
        throw new UnsupportedOperationException("Geneious Cloud does not yet support adding referenced only documents");
    }

    protected void _removeDocument(AnnotatedPluginDocument annotatedPluginDocument, ProgressListener progressListener) throws DatabaseServiceException {
        // The cloud id is the URN text after its last colon. A null URN yields null, which is
        // rejected here.
        String id = getDocumentCloudId(annotatedPluginDocument);
        if(id == null) {
            throw new DatabaseServiceException("Can not find document with urn: " + annotatedPluginDocument.getURN(), false);
        }
        try {
            CloudApiUtilities.removeFile(id);
            // The document is detached only after the cloud delete succeeds. If removeFile throws,
            // the document keeps its database.
            annotatedPluginDocument.setDatabase(null);
            // The root's FilesPollingThread is fetched through getAndStartFilesPollingThread, and
            // this folder is passed with the deleted id as the only entry of the fourth argument.
            CloudDatabaseUpdateManager.getInstance().getAndStartFilesPollingThread(getRootUniqueId()).notify(this, null, Collections.emptyList(), Collections.singletonList(id), Collections.emptyMap());
        }
        catch(DocumentOperationException.Canceled canceled) {
            // Do nothing
        }
        catch(ApiException e) {
            // A cancelled removal is swallowed silently and leaves the document attached. Other
            // API failures surface with the document's name and the API message.
            throw new DatabaseServiceException("Failed to delete document " + annotatedPluginDocument.getName() + ": " + e.getMessage(), false);
        }
    }

    private String getDocumentCloudId(AnnotatedPluginDocument document) {
        return getDocumentCloudIdFromUrn(document.getURN());
    }

    /**
     * Example: "a:b:123" gives "123". Text with no colon, such as "abc", and text ending in a
     * colon, such as "abc:", are returned unchanged. A null URN gives null.
     */
    private String getDocumentCloudIdFromUrn(URN urn) {
        if(urn == null) {
            return null;
        }
        String url = urn.toString();
        int i = url.lastIndexOf(":");
        if(i == -1 || i == url.length() - 1) {
            return url;
        }
        return url.substring(i + 1);
    }

    protected boolean _moveDocument(AnnotatedPluginDocument annotatedPluginDocument, ProgressListener progressListener) throws DatabaseServiceException {
        String docId = getDocumentCloudId(annotatedPluginDocument);
        if(docId == null) {
            throw new DatabaseServiceException("Document is in the wrong format, URN does not contain Cloud ID: " + annotatedPluginDocument.getURN(), false);
        }
        // Only documents held by a cloud folder can be moved. The source is the folder the
        // document currently belongs to, not this destination.
        DatabaseService database = annotatedPluginDocument.getDatabase();
        if(!(database instanceof GeneiousCloudFolderService)) {
            throw new DatabaseServiceException("Cannot move document from " + database.getName() + " because it is not a Cloud Folder", false);
        }
        GeneiousCloudFolderService source = (GeneiousCloudFolderService)database;
        try {
            Map<String, SoftReference<AnnotatedPluginDocument>> sourceDocs = source.getIdsToApdInFolder();
            // The check uses the source's cached id map. A document whose id is not in that map is
            // refused before any cloud call.
            if(sourceDocs.get(docId) == null) {
                throw new DatabaseServiceException(annotatedPluginDocument.getName() + " could not be moved because it was not found in your cloud folders", false);
            }
            // The cloud move names the source folder id and this folder's id and keeps the
            // document's current name.
            CloudApiUtilities.moveFile(docId, annotatedPluginDocument.getName(), source.getCloudFolderId(), folderId);
            FilesPollingThread pollingThread = CloudDatabaseUpdateManager.getInstance().getAndStartFilesPollingThread(getRootUniqueId());
            // The steps run in this order: the source is notified with the moved id, the document
            // is re-attached, and then notifyOfNewDocument registers it under this folder with the
            // same polling thread.
            pollingThread.notify(source, null, Collections.emptyList(), Collections.singletonList(docId), Collections.emptyMap());
            // Hidden folders are not shown in the tree, so a document moved into one is attached
            // to the root service, found by rootUniqueId.
            if(this.isHidden) {
                GeneiousService root = PluginUtilities.getGeneiousService(getRootServiceUniqueId());
                if(root instanceof GeneiousCloudFolderService) {
                    annotatedPluginDocument.setDatabase(((GeneiousCloudFolderService)root));
                } else {
                    throw new IllegalStateException("Root of " + getUniqueID() + " was not a GeneiousCloudFolderService");
                }
            } else {
                annotatedPluginDocument.setDatabase(this);
            }
            pollingThread.notifyOfNewDocument(this, docId, annotatedPluginDocument);
            return true;
        }
        catch(DocumentOperationException.Canceled canceled) {
            // do nothing
            return false;
        }
        catch(ApiException e) {
            throw new DatabaseServiceException("Failed to move file " + annotatedPluginDocument.getName() + " to folder " + getName() + ": " + e.getMessage(), false);
        }
    }


    public boolean saveDocument(AnnotatedPluginDocument annotatedPluginDocument, boolean overwrite, ProgressListener progressListener) throws DatabaseServiceException {
        return false;  // No.  Don't.  All saves are explicitly done in _addDocument and _removeDocument
    }


    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        // A child service with this name is returned at once, with no cloud call and no permission
        // changes.
        WritableDatabaseService childService = getChildService(name);
        if(childService != null) {
            return childService;
        }
        Optional<Item> existing = null;
        try {
            // Looks for an existing cloud subfolder whose "name" metadata equals the requested
            // name. An ApiException leaves existing null, and the next check treats that as no
            // match.
            existing = CloudApiUtilities.getAllFoldersInFolder(this.getFolderId(), false).stream().filter(folderItem -> ((String) folderItem.getMetadata().get("name")).equals(name)).findAny();
        } catch (ApiException e) {
            // Do nothing.  We just won't match anything.
        }
        final GeneiousCloudFolderService child;
        if (existing != null && existing.isPresent()) {
            // An existing cloud folder is wrapped without an override name.
            // childFolderAddedOnCloud is not called on this path.
            child = new GeneiousCloudFolderService(existing.get(), null, rootUniqueId);
        } else {
            // The new folder starts with this folder's permissions. When this folder sits directly
            // under GeneiousCloudDBRootService, FULL is added; the set keeps FULL once if it is
            // already there. Example: [READ, WRITE] becomes [READ, WRITE, FULL].
            Set<Item.PermissionsEnum> ps = new LinkedHashSet<Item.PermissionsEnum>(this.userPermissions);
            boolean thisIsSharedWorkspace = this.getParentService() instanceof GeneiousCloudDBRootService;
            if(thisIsSharedWorkspace) {
                ps.add(Item.PermissionsEnum.FULL);
            }
            final Item item;
            try {
                // The folder is created on the cloud under this folder's id, with the chosen
                // permissions passed as a list.
                item = CloudApiUtilities.createFolder(name, folderId, new ArrayList<>(ps));
                // Only spread the "isShared" property from a top level shared folder.
                item.setShared(thisIsSharedWorkspace ? false : this.isShared);
            } catch (DocumentOperationException.Canceled | ApiException e) {
                throw new DatabaseServiceException(e, "Failed create folder: " + name + ". " + e.getMessage(), false);
            }
            // The requested name is passed as the override. If it equals the created item's "name"
            // metadata, originalNameOnCloud stays null.
            child = new GeneiousCloudFolderService(item, name, rootUniqueId);
            // The child is announced straight away if this service is available, and otherwise
            // queued.
            childFolderAddedOnCloud(child);
        }
        List<PrincipalPermissions> controlList = null;
        // A child of a top-level folder gets its own access control list from the cloud; a failed
        // fetch gives an empty list, which still marks the permissions as set. Deeper children get
        // a copy of this folder's list, or nothing when this folder has none.
        if(this.getParentService() instanceof GeneiousCloudDBRootService) {
            try {
                controlList = CloudApiUtilities.getAccessControlList(child.getCloudFolderId());
            } catch (DocumentOperationException.Canceled | ApiException e) {
                controlList = new ArrayList<>();
            }
            child.setPrincipalPermissionsOnThisAndChildren(controlList);
        } else if(this.principalPermissions != null) {
            child.setPrincipalPermissionsOnThisAndChildren(new ArrayList<>(this.principalPermissions));
        }
        return child;
    }

    public boolean canMoveTo(WritableDatabaseService destination) {
        // True exactly when getReasonCantMoveTo finds no reason.
        return getReasonCantMoveTo(destination) == null;
    }

    @Override
    protected String getReasonCantMoveTo(WritableDatabaseService destination) {
        // The superclass's reason is checked first, and this class's checks only run when it finds
        // none.
        String reason = super.getReasonCantMoveTo(destination);
        if(reason != null) {
            return reason;
        }
        if (!(destination instanceof GeneiousCloudFolderService)) {
            return "The destination folder must also be a cloud folder.";
        }

        // Only folders whose parent is a GeneiousCloudRootFolderService need write permission to
        // move. Deeper folders pass this check.
        if (getParentService() instanceof GeneiousCloudRootFolderService && !canModifySubFolders()) {
            return "You do not have permission to move this folder.";
        }
        return null;
    }

    public void moveTo(WritableDatabaseService destinationService) throws DatabaseServiceException {
        // A move that is not allowed returns silently without throwing.
        if (!canMoveTo(destinationService)) {
            return;
        }

        if (!(destinationService instanceof GeneiousCloudFolderService)) {
            throw new IllegalArgumentException("destination must be a GeneiousCloudFolderService");
        }
        GeneiousCloudFolderService destination = (GeneiousCloudFolderService) destinationService;
        // The move counts as top-level when the destination sits directly under
        // GeneiousCloudDBRootService.
        boolean moveToRoot = destination.getParentService() instanceof GeneiousCloudDBRootService;
        String targetId = destination.getFolderId();
        try {
            // The cloud move needs the current parent's id. getParentId casts the parent, so this
            // folder must have a GeneiousCloudFolderService parent.
            CloudApiUtilities.moveFolder(getFolderId(), getParentId(), targetId, getName());
        } catch (DocumentOperationException.Canceled | ApiException e) {
            throw new DatabaseServiceException(e, "Failed move folder: " + name + " to " + destinationService.getName() + ": " + e.getMessage(), false);
        }

        // The old parent is captured here because this instance is detached from it further down.
        WritableDatabaseService parentService = (WritableDatabaseService)getParentService();

        // Create a new GeneiousCloudFolderService for the folder at its new location
        final Item item = new Item();
        // The moved folder is represented by a new service built from a fresh Item, not by this
        // instance; the Item copies this folder's name and kind.
        item.getMetadata().put("name", name);

        // Set the correct "Kind"
        item.getMetadata().put("kind", CloudFileUtilities.folderInfoKindEnumToItemKindValue(folderType));

        // Spruce up the access control list
        List<Item.PermissionsEnum> ps = new ArrayList<Item.PermissionsEnum>(destination.getUserPermissions());
        // Example: if the destination grants [READ] and the move is top-level, the new folder gets
        // [READ, FULL]. Otherwise it gets the destination's list unchanged.
        if(moveToRoot) {
            ps.add(Item.PermissionsEnum.FULL);
        }
        item.setPermissions(ps);

        // The new Item reuses this folder's cloud id, so the new service addresses the same cloud
        // folder.
        item.setId(folderId);

        // Only spread the "isShared" property from a top level shared folder.
        item.setShared(moveToRoot ? parentService.isShared() : destination.isShared());
        // The new service takes the destination's root id and uses the current name as its
        // override.
        final GeneiousCloudFolderService newService = new GeneiousCloudFolderService(item, name, destination.getRootUniqueId());

        // A top-level move fetches this folder's own access control list, and any failure leaves
        // it unset. A deeper move copies the destination's list when it has one.
        if(moveToRoot) {
            try {
                List<PrincipalPermissions> controlList = CloudApiUtilities.getAccessControlList(getFolderId());
                newService.setPrincipalPermissionsOnThisAndChildren(controlList);
            } catch (DocumentOperationException.Canceled | ApiException e) {
                // Leave the permissions unset
            }
        }
        else if(destination.getPrincipalPermissions() != null) {
            newService.setPrincipalPermissionsOnThisAndChildren(new ArrayList<PrincipalPermissions>(destination.getPrincipalPermissions()));
        }

        // The old parent drops this instance, which also stops polling under it when the update
        // manager is initialized.
        if(parentService instanceof GeneiousCloudFolderService) {
            ((GeneiousCloudFolderService)parentService).childFolderRemovedFromCloud(this);
        }
        // The new service is shown at once if the destination is available, and otherwise queued.
        destination.childFolderAddedOnCloud(newService);
        try {
            // Rebuilds the folder structure below the new service. Failures are ignored, so the
            // move still returns normally.
            CloudDatabaseUpdateManager.getInstance().updateFolderStructureUnder(newService);
        } catch (InterruptedException | ApiException e) {
            // Ugh.. we gave it our best shot
        }
    }

    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        // True when some cloud folder under the same root lists the URN's cloud id.
        return getDocumentLocation(urn) != null;
    }

    /**
     * Recursively get all the descendant services.
     * @param service - The service to start from
     * @return a flattened list of all the descendant services.
     */
    private List<GeneiousService> getAllChildFolders(GeneiousService service) {
        // The list is built post-order: each child's descendants come before the direct children.
        // Example: root has A, which holds A1, and B; the result is [A1, A, B].
        final List<GeneiousService> childServices = service.getChildServices();
        final List<GeneiousService> allChildFolders = new ArrayList<GeneiousService>();
        for(GeneiousService childService : childServices) {
            allChildFolders.addAll(getAllChildFolders(childService));
        }
        allChildFolders.addAll(childServices);
        return allChildFolders;
    }

    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        // The id comes from the text after the URN's last colon.
        final String docId = getDocumentCloudIdFromUrn(urn);
        final WritableDatabaseService root = getDatabaseRoot();
        final List<GeneiousService> allFolders = getAllChildFolders(root);
        // The root is put first, so a document cached in the root is found before any descendant
        // is checked.
        allFolders.add(0, root);

        for(GeneiousService candidate : allFolders) {
            if(!(candidate instanceof GeneiousCloudFolderService)) {
                continue;
            }

            GeneiousCloudFolderService folder = (GeneiousCloudFolderService)candidate;
            final Map<String, SoftReference<AnnotatedPluginDocument>> idsToApdInFolder = folder.getIdsToApdInFolder();
            // The keys include entries whose soft references were cleared, so a folder still
            // matches when its document is no longer in memory.
            if(idsToApdInFolder.containsKey(docId)) {
                return folder;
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

    protected boolean _canRemoveChildFolder(String name) {
        // Needs write permission on both this folder and the named child. The child is looked up
        // by name and cast.
        return canModifySubFolders() && !((GeneiousCloudFolderService)getChildService(name)).userCannotWrite();
    }

    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        try {
            final WritableDatabaseService childService = getChildService(folderName);
            // An unknown or non-cloud child name is a no-op.
            if (childService == null || !(childService instanceof GeneiousCloudFolderService)) {
                return;
            }

            GeneiousCloudFolderService service = (GeneiousCloudFolderService) childService;
            // The cloud folder is removed before the tree is updated. A cancelled removal leaves
            // the tree unchanged.
            CloudApiUtilities.removeFolder(service.getFolderId());
            childFolderRemovedFromCloud(service);
        } catch (DocumentOperationException.Canceled canceled) {
            // Do nothing
        } catch (ApiException e) {
            throw new DatabaseServiceException(e, "Failed delete folder: " + name, false);
        }
    }

    public boolean canBeRenamed() {
        return !userCannotWrite();
    }

    public void renameFolder(String newName) throws DatabaseServiceException {
        try {
            // A rename is a moveFolder call with a null target id and the new name. The local name
            // changes only after that call succeeds.
            CloudApiUtilities.moveFolder(folderId, getParentId(), null, newName);
            this.name = newName;
            getGeneiousServiceListener().serviceTreeLabelChanged();
        } catch (DocumentOperationException.Canceled canceled) {
            // Do nothing
        } catch (ApiException e) {
            // name is assigned only after success, so on failure this message shows the old name.
            throw new DatabaseServiceException(e, "Failed rename folder: " + name + " to " + newName, false);
        }
    }

    private String getParentId() {
        // The parent is expected to be a GeneiousCloudFolderService
        GeneiousService parentService = getParentService();
        // The cast throws ClassCastException if the parent is some other service type.
        return ((GeneiousCloudFolderService)parentService).getFolderId();
    }

    public void setFolderName(String newNameForGeneious, @Nullable String currentNameOnCloud) {
        // A null currentNameOnCloud means the cloud name equals the new displayed name.
        name = newNameForGeneious;
        originalNameOnCloud = currentNameOnCloud;
        getGeneiousServiceListener().nameChanged();
    }

    public int getDocumentCount(boolean includeSubFolders) {
        // Counts map entries, including those whose documents were reclaimed. Example: 3 here, 2
        // in a child and 1 in a grandchild give 6 when subfolders are included, and 3 otherwise.
        int count = idsToApdInFolder.size();
        if(includeSubFolders) {
            for(GeneiousService service : getChildServices()) {
                if (service instanceof GeneiousCloudFolderService) {
                    count += ((GeneiousCloudFolderService) service).getDocumentCount(includeSubFolders);
                }
            }
        }
        return count;
    }

    protected Icons _getIcons() {
        // The experiment icon is used only for experiment folders and only when its resource was
        // found.
        if(getFolderType() == FolderInfo.KindEnum.EXPERIMENT && experimentIcon != null) {
            return experimentIcon;
        }

        return StandardIcons.folder.getIcons();
    }

    protected String _getHelp() {
        return null;
    }

    protected void _retrieve(URN[] urns, RetrieveCallback retrieveCallback) throws DatabaseServiceException {
        // A mutable copy of the URNs, so that URNs served from the static cache can be dropped
        // from it.
        List<URN> toRetrieve = new ArrayList<>(Arrays.asList(urns));
        for (URN urn : urns) {
            // Each lookup holds the cache lock only for that single URN.
            synchronized (REFERENCED_DOCUMENT_CACHE) {
                SoftReference<AnnotatedPluginDocument> ref = REFERENCED_DOCUMENT_CACHE.get(urn);
                if (ref != null) {
                    AnnotatedPluginDocument cached = ref.get();
                    if (cached != null) {
                        // Cached in-memory documents are handed over first, with no properties.
                        retrieveCallback.add(cached, Collections.emptyMap());
                        // No need to retrieve the doc if its already been cached
                        toRetrieve.remove(urn);
                    }
                }
            }
        }

        // URNs that do not match CLOUD_URN_PATTERN map to null ids here.
        List<String> cloudIds = toRetrieve.stream()
                .map(GeneiousCloudFolderService::getCloudIdForUrn)
                .collect(Collectors.toList());

        retrieveDocumentsForCloudIds(cloudIds, retrieveCallback);
    }

    private void retrieveDocumentsForCloudIds(List<String> cloudIds, RetrieveCallback retrieveCallback) throws DatabaseServiceException {
        // A mutable copy, so that ids already cached in memory can be dropped before any cloud
        // request.
        List<String> toGetFromCloud = new ArrayList<>(cloudIds);
        WritableDatabaseService databaseRoot = getDatabaseRoot();
        if (!(databaseRoot instanceof GeneiousCloudFolderService)) {
            throw new IllegalStateException("Root should be a GeneiousCloudFolderService");
        }
        GeneiousCloudFolderService root = (GeneiousCloudFolderService) databaseRoot;
        // The whole tree is searched from the root, not just from this folder. Example: for ids
        // [x, y] where only x is cached, x is added at once and only y is fetched.
        for (final String cloudId : cloudIds) {
            AnnotatedPluginDocument cached = root.getCachedDocumentInHierarchyForCloudId(cloudId);
            if (cached != null) {
                // Already have this ID, so don't need to fetch it from the cloud.
                toGetFromCloud.remove(cloudId);
                retrieveCallback.add(cached, Collections.emptyMap());
            }
        }
        try {
            // Get the FileInfo for these file ids
            List<FileInfo> fileInfoList = getFileInfoListForUrns(toGetFromCloud);

            // Register the file info list with the update manager and create documents for it
            CloudDatabaseUpdateManager updateManager = CloudDatabaseUpdateManager.getInstance();

            // The fetched file information is registered with the update manager, which creates
            // the documents; each one is then added to the callback.
            List<AnnotatedPluginDocument> newDocs = updateManager.registerFileInfoAndCreateDocument(this, fileInfoList);
            for (AnnotatedPluginDocument doc : newDocs) {
                retrieveCallback.add(doc, Collections.emptyMap());
            }
        }
        catch(DocumentOperationException.Canceled canceled) {
            // do nothing
        } catch (ApiException e) {
            // A cancel returns quietly; documents already added from the caches stay in the
            // callback.
            throw new DatabaseServiceException(e, "Failed to retrieve document info from Geneious Cloud: " + e.getMessage(), false);
        }

    }

    /**
     * Walk the tree to find a document with the given id that's in memory.
     * @param cloudId The Id (sans urn) of the document
     * @return The managed apd belonging to the folder,  null if there isn't one loaded or the id doesn't correspond to
     * an actual file.
     */
    private AnnotatedPluginDocument getCachedDocumentInHierarchyForCloudId(String cloudId) {
        // This folder's own map is checked first. An entry whose soft reference was cleared counts
        // as not loaded.
        SoftReference<AnnotatedPluginDocument> cached = idsToApdInFolder.get(cloudId);
        if(cached != null && cached.get() != null) {
            return cached.get();
        }
        // Then each child is searched depth-first, and the first non-null document found wins.
        Optional<AnnotatedPluginDocument> doc = getChildServicesAsCloudFolders().stream()
                .map((GeneiousCloudFolderService service) ->
                        ((GeneiousCloudFolderService) service).getCachedDocumentInHierarchyForCloudId(cloudId))
                .filter(Objects::nonNull)
                .findFirst();
        return doc.orElse(null);
    }

    /**
     * Extract the cloud id from a document urn.
     *
     * @param urn - the document urn
     * @return The Id of the item the urn refers to
     */
    private static String getCloudIdForUrn(URN urn) {
        // The whole URN text must match the pattern. Capture group 1 is the cloud id, and a
        // non-matching URN gives null.
        Matcher urnMatcher = FilesPollingThread.CLOUD_URN_PATTERN.matcher(urn.toString());
        if(urnMatcher.matches()) {
            return urnMatcher.group(1);
        }
        return null;
    }

    /**
     * Get the fileInfo for the provided file ids.
     * @param cloudIds The ids to get
     * @return The resolved file information
     * @throws DocumentOperationException.Canceled If the polling thread was cancelled while we were waiting for something
     * @throws ApiException If something went wrong with the request
     */
    private List<FileInfo> getFileInfoListForUrns(List<String> cloudIds) throws DocumentOperationException.Canceled, ApiException {
        List<FileInfo> validFileInfo = new ArrayList<FileInfo>();

        // Ids are fetched one at a time. NotFoundException and null results are skipped, while any
        // other ApiException aborts the whole call.
        for(String fileId : cloudIds) {
            try {
                FileInfo fileInfo = CloudApiUtilities.getFileInformation(fileId);
                if(fileInfo != null) {
                    validFileInfo.add(fileInfo);
                }
            }
            catch(NotFoundException nfe) {
                // do nothing
            }
        }

        return validFileInfo;
    }

    protected void _retrieve(Query query, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        // Only browse queries return anything. All other queries complete with no results.
        if(SearchUtils.isBrowse(query)) {
            callback.setIndeterminateProgress();
            callback.setMessage("Loading...");

            // If the folder has already been populated, its current documents are listed before
            // the refresh starts.
            if(firstPopulateDone.get()) {
                addCurrentFilesToCallback(callback);
            }

            // This one listener stops file updates for this folder; it is used both when the
            // callback stops wanting changes and when the search is cancelled.
            SimpleListener noLongerWantsChangesListener = () ->
                    CloudDatabaseUpdateManager.getInstance().stopUpdatingFiles(this);
            boolean acceptsChanges = callback.acceptsChangesAfterRetrieveCompletes(noLongerWantsChangesListener);

            CloudDatabaseUpdateManager updateManager = CloudDatabaseUpdateManager.getInstance();
            // The update manager is asked to fetch this folder's files for the callback.
            updateManager.retrieveFilesForFolder(callback, this);

            if(acceptsChanges) {
                // Ongoing updates and the cancel listener are registered only when the callback
                // accepts changes after retrieval.
                updateManager.addFolderToUpdateFilesFor(callback, this);
                callback.addSearchCancelledListener(noLongerWantsChangesListener);
            }
            
            if(!firstPopulateDone.get()) {
                // Polls every 50 ms, with no timeout, until setIdsToApdInFolder marks the first
                // fill; only then are the current files listed.
                while(!firstPopulateDone.get()) {
                    ThreadUtilities.sleep(50);
                }

                addCurrentFilesToCallback(callback);
            }
        }
    }

    /**
     * Iterate through the stored folder doc cache and put whatever is currently there into the the callback.
     * @param callback The callback to populate.
     */
    private void addCurrentFilesToCallback(RetrieveCallback callback) {
        // The entries are snapshotted because the loop can put rebuilt documents back into
        // idsToApdInFolder while it iterates.
        Set<Map.Entry<String, SoftReference<AnnotatedPluginDocument>>> entries = new LinkedHashSet<Map.Entry<String, SoftReference<AnnotatedPluginDocument>>>(idsToApdInFolder.entrySet());
        for(Map.Entry<String, SoftReference<AnnotatedPluginDocument>> fileAndApd : entries) {
            // A cleared soft reference means the document was reclaimed, so it is rebuilt from the
            // cloud's file information.
            if(fileAndApd.getValue().get() == null) {
                try {
                    FileInfo fileInfo = CloudApiUtilities.getFileInformation(fileAndApd.getKey());
                    AnnotatedPluginDocument apd = FilesPollingThread.createAnnotatedPluginDocumentForCloudPlatformFile(this, CloudFileUtilities.fileInfoToItem(fileInfo));
                    callback.add(apd, Collections.<String, Object>emptyMap());
                    // The rebuilt document is cached again under the id the cloud returned.
                    idsToApdInFolder.put(fileInfo.getId(), new SoftReference<AnnotatedPluginDocument>(apd));
                }
                catch(DocumentOperationException.Canceled | ApiException | DatabaseServiceException e) {
                    // Do nothing
                    // If the folder is populated, but something is unavailable now, that's okay.  We can top the search up later
                }
            }
            else {
                // Live documents are added with an empty properties map.
                callback.add(fileAndApd.getValue().get(), new HashMap<String, Object>());
            }
        }
    }

    public FolderInfo.KindEnum getFolderType() {
        return folderType;
    }

    /**
     * Does nothing, so the callback receives no documents from this call.
     */
    public void _retrieve(AnnotatedPluginDocument[] summaryDocuments, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Summary documents are not supported
    }

    public int locateSummaryDocument(AnnotatedPluginDocument annotatedDocument, AnnotatedPluginDocument[] summaryDocuments) {
        // Always -1.
        return -1;  // This is optional
    }

    protected WritableDatabaseService _getHiddenFolder(String folderName, boolean isPerUserFolder) throws DatabaseServiceException {
        // A non-root folder delegates to the database root. The root itself throws
        // IllegalStateException.
        if(!folderId.equals(rootUniqueId)) {
            // Hidden elements can be stored at the root (not in any folder)
            return getDatabaseRoot().getHiddenFolder(folderName, isPerUserFolder);
        } else {
            throw new IllegalStateException("getHiddenFolderNames() should only be run in the root service");
        }
    }

    @Override
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        // Same rule as _getHiddenFolder: non-root folders delegate to the root, and the root
        // throws.
        if(!folderId.equals(rootUniqueId)) {
            // Hidden elements can be stored at the root (not in any folder)
            return getDatabaseRoot().getHiddenFolderNames();
        } else {
            throw new IllegalStateException("getHiddenFolderNames() should only be run in the root service");
        }
    }

    public String addHiddenElement(Element element, ProgressListener progressListener) throws DatabaseServiceException {
        // The element is stored under a random UUID, and that name is returned to the caller for
        // later lookups.
        String newName = UUID.randomUUID().toString();
        addHiddenElement(newName, element, progressListener);
        return newName;
    }

    public void addHiddenElement(String elementName, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        addOrUpdateHiddenElement(elementName, element, progressListener, true);
    }

    public Element getHiddenElement(String elementName, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            // Reads the blob named elementName in this folder, parses it as XML and returns its
            // root element.
            InputStream stream = CloudApiUtilities.getBlob(folderId, elementName);
            FastSaxBuilder builder = new FastSaxBuilder();
            return builder.build(stream).getRootElement();
        } catch (DocumentOperationException.Canceled canceled) {
            // Here a cancel is reported as a failure, whereas adding or updating an element
            // swallows it.
            throw new DatabaseServiceException(canceled, "Cancelled", false);
        } catch (ApiException | IOException | JDOMException e) {
            throw new DatabaseServiceException(e, "Failed to retrieve element " + elementName, false);
        }
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        try {
            // A hidden folder built without a cloud id has no blobs, so an empty array is returned
            // without any cloud call.
            if(isHidden && folderId == null) {
                return new String[0];
            }
            List<String> names = CloudApiUtilities.getBlobNames(folderId);
            return names.toArray(new String[names.size()]);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new DatabaseServiceException("User Cancelled", false);
        } catch (ApiException e) {
            throw new DatabaseServiceException(e, "Failed to retrieve element names for " + folderId, false);
        }
    }

    public void updateHiddenElement(String elementName, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        addOrUpdateHiddenElement(elementName, element, progressListener, false);
    }

    private void addOrUpdateHiddenElement(String elementName, Element element, ProgressListener progressListener, boolean addingNotUpdating) throws DatabaseServiceException {
        try {
            // The element is streamed as pretty-printed XML. Adding and updating make the same
            // putBlob call, and the flag only chooses the word "add" or "update" in the error
            // message.
            CloudApiUtilities.putBlob(folderId, elementName, new ElementInputStream(element, new XMLOutputter(Format.getPrettyFormat())));
        } catch (DocumentOperationException.Canceled canceled) {
            // Do nothing.
        } catch (ApiException | IOException e) {
            throw new DatabaseServiceException(e, "Failed to " + (addingNotUpdating ? "add" : "update") + " element " + elementName, false);
        }
    }

    public void removeHiddenElement(String elementName) throws DatabaseServiceException {
        // Always throws, whatever name is passed.
        throw new UnsupportedOperationException("The Cloud Database does not support removing Hidden Elements");
    }

    public QueryField[] getSearchFields() {
        // No search fields, which matches the not-searchable status sent in initialize.
        return new QueryField[0];
    }

    @Override
    public String getName() {
        return name;
    }

    public String getNameWithoutFileCount() {
        return name;
    }

    public String getNameOnCloud() {
        // Falls back to the displayed name when no separate cloud name was recorded.
        return originalNameOnCloud == null ? getNameWithoutFileCount() : originalNameOnCloud;
    }

    public String getDescription() {
        return getName();
    }

    public List<String> getAdditionalPerDocumentXmlKeys(boolean isPerUser, ProgressListener progressListener) throws DatabaseServiceException {
        return Collections.emptyList();
    }

    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean isPerUser, Map<String, ElementProvider> elementProviders, ProgressListener progressListener) throws DatabaseServiceException {
        // Nothing
    }

    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, String key, boolean isPerUser, Element element, ProgressListener progressListener) throws DatabaseServiceException {
    }

    @Override
    protected void _shutdown() {
        // Nothing is stopped when the update manager was never initialized. The root also stops
        // folder polling under itself.
        if(CloudDatabaseUpdateManager.isInitialized()) {
            CloudDatabaseUpdateManager.getInstance().stopUpdatingFiles(this);
            if(getCloudFolderId().equals(getRootUniqueId())) {
                CloudDatabaseUpdateManager.getInstance().stopUpdatingFoldersUnderRoot(this);
            }
        }
    }

    @Override
    public boolean isShared() {
        return isShared;
    }

    public List<Item.PermissionsEnum> getUserPermissions() {
        return userPermissions;
    }

    public void setUserPermissionsOnThisAndChildren(List<Item.PermissionsEnum> userPermissions) {
        // The same list instance is stored here and in every descendant, and the icons are
        // refreshed before recursing.
        this.userPermissions = userPermissions;
        getGeneiousServiceListener().iconsChanged();
        for(GeneiousCloudFolderService child : getChildServicesAsCloudFolders()) {
            child.setUserPermissionsOnThisAndChildren(userPermissions);
        }
    }

    public List<PrincipalPermissions> getPrincipalPermissions() {
        return principalPermissions;
    }

    public void setPrincipalPermissionsOnThisAndChildren(List<PrincipalPermissions> principalPermissions) {
        this.principalPermissions = principalPermissions;
        // Passing null clears the list but leaves isShared unchanged. Otherwise isShared is
        // recomputed from the list.
        if(principalPermissions != null) {
            isShared = CloudFileUtilities.isSharedControlList(principalPermissions);
        }
        getGeneiousServiceListener().iconsChanged(); // Just an easy way to update the isShared state and refresh the tree at the same time.
        if(!firstPrincipalPermissionsSet.get()) {
            firstPrincipalPermissionsSet.set(true);
        }

        for(GeneiousCloudFolderService child : getChildServicesAsCloudFolders()) {
            // Every descendant receives this same list instance, not a copy.
            child.setPrincipalPermissionsOnThisAndChildren(principalPermissions);
        }
    }

    public boolean hasSetPrincipalPermissions() {
        return firstPrincipalPermissionsSet.get();
    }

    public boolean canEditDocuments() {
        return false;
    }

    private String getFolderId() {
        return folderId;
    }

    @Override
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        // Example: "Data" before the first fill, then "Data (12)" once 12 ids are cached, counting
        // entries whose soft references were cleared.
        if(!firstPopulateDone.get()) {
            return name;
        }
        else {
            return name + " (" + idsToApdInFolder.size() + ")";
        }
    }

    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument document, String key, boolean isPerUser, ProgressListener progressListener) throws DatabaseServiceException {
        return null;
    }

    public boolean supportsReferencesBetweenDocuments() {
        return false;
    }

    protected List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        GeneiousService parentService = getParentService();
        // Only folders directly under GeneiousCloudRootFolderService, where the user has FULL
        // permission, offer the sharing action.
        if(parentService != null && parentService instanceof GeneiousCloudRootFolderService && userPermissions.contains(Item.PermissionsEnum.FULL)) {
            return Collections.singletonList((GeneiousAction)new ManageSharingAction(folderId, this.getFolderName(), this));
        }
        return Collections.emptyList();
    }

    public boolean isLocal() {
        return false;
    }

    public Color getColor(boolean loadNow) {
        return null;
    }

    public void setColor(Color newColor) {
        throw new UnsupportedOperationException("Cloud Database does not yet support setting color");
    }

    public void registerReferencedMemoryDoc(AnnotatedPluginDocument doc) {
        // Only documents not held by any database may be registered; any other document throws
        // IllegalArgumentException.
        if(doc.getDatabase() != null) {
            throw new IllegalArgumentException("This method should only be used with docuemnts that are held in memory");
        }
        synchronized (REFERENCED_DOCUMENT_CACHE) {
            // A later registration with the same URN replaces the earlier entry. _retrieve serves
            // these documents before any cloud lookup.
            REFERENCED_DOCUMENT_CACHE.put(doc.getURN(), new SoftReference<>(doc));
        }
    }
}
