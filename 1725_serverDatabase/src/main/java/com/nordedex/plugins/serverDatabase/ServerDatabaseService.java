/*
 * Exposes one folder of a remote shared database as a writable database service. A single root
 * instance (no parent) connects the shared RemoteDatabase context in initialize, builds child
 * services from the loaded EntryRecord tree, and then starts folder monitoring and the connector.
 * Document and hidden-element changes go through the ServerFolderOperations accessor inside
 * FolderTree beginTask/endTask brackets. Afterwards they update the FolderTree cache, the folder
 * counter cache, any folder-view properties and the registered live retrieve callbacks. Hidden
 * folders live in the root's childServicesByName map and are attached to the root by reflection
 * instead of through the service listener. Retrieval first answers from the static document cache
 * and the FolderTree cache, and queries the rest in growing batches grouped by owning folder; many
 * methods wait in waitUntilInitialized because they need the listener set by initialize.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import com.nordedex.plugins.serverDatabase.admin.AdminActions;
import com.nordedex.plugins.serverDatabase.admin.SpecialGroup;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

import unnamed.Logger;

/**
 * Every folder of one database shares the same RemoteDatabase context, so the numeric folder id is
 * the key that findService, the counter cache and the FolderTree cache all use to identify a
 * folder.
 */
public class ServerDatabaseService extends WritableDatabaseService implements ServerDatabaseInfo {
    /**
     * sendDocuments starts with batches of 250 URNs and doubles the size after each batch until it
     * reaches this cap, giving batch sizes 250, 500, 1000, 2000, 4000, 5000, 5000 and so on.
     */
    private static final int initialBatchSize = 250;
    private static final int maxBatchSize = 5000;
    /**
     * Folder id of the root folder: findService returns the root for it, and initialize loads
     * entry 1 as the root's record tree.
     */
    static final int rootServiceId = 1;
    /**
     * Name of the hidden folder that holds documents only referenced by other documents;
     * _addReferencedOnlyDocumentCopy adds to it and _removeDocument moves still-referenced
     * documents into it.
     */
    static final String referencedOnlyFolderName = "documentsOnlyReferenced";
    /**
     * SearchResultAdjuster stores a result's folder path relative to the searched folder under
     * this field's code.
     */
    public static DocumentField folderField = DocumentField.createStringField("Folder", "The folder this document is in", "document_folder");
    /**
     * Equals the literal 2 that createCachedService passes as the group id, and that refreshIcons,
     * _moveDocument and retrieveDocuments compare getUserId against.
     */
    public static final int hiddenFolderGroupId = 2;
    /**
     * Record subtree that initialize turns into child services; the root loads it from entry 1,
     * children receive theirs in the constructor, and initialize sets it back to null once it has
     * been used.
     */
    private EntryRecord initialState = null;
    /**
     * Null only for the root service, which is what isReadOnly2 tests; the root alone connects,
     * disconnects and owns the hidden folder map.
     */
    private final ServerDatabaseService parentDatabase;
    /**
     * Becomes true at the end of a successful initialize, or immediately in createCachedService;
     * waitUntilInitialized and the methods that need serviceListener poll it.
     */
    private boolean initialized = false;
    ServerFolderOperations dataAccessor;
    private GeneiousServiceListener serviceListener;
    /**
     * Used on the root only: maps a name to a hidden or cached folder service. Reads and writes
     * that must be atomic synchronize on the map itself. adjustDocumentCounts and
     * refreshFolderCounts skip tree label updates for folders whose name appears here.
     */
    private final Map<String, ServerDatabaseService> childServicesByName = new HashMap<String, ServerDatabaseService>();
    /**
     * Live retrieve callbacks that still receive additions and removals after a search finishes;
     * insertion-ordered, and every iteration locks the set because a synchronized set does not
     * lock iterators by itself.
     */
    private final Set<FilteringRetrieveCallback> retrieveCallbacks = Collections.synchronizedSet(new LinkedHashSet<FilteringRetrieveCallback>());
    /**
     * Shared connection state, caches and locks for all folders of one database.
     */
    final RemoteDatabase sharedDatabaseContext;

    @Override
    public boolean isBrowsable() {
        return true;
    }

    /**
     * Builds the root service: no parent, folder id 1 and the EVERYBODY group; it registers itself
     * with the context so that sharedDatabaseContext.getService() returns this instance.
     */
    public ServerDatabaseService(RemoteDatabase sharedDatabaseContext, String name) {
        this(null, sharedDatabaseContext, rootServiceId, SpecialGroup.EVERYBODY.sortOrder, name);
        sharedDatabaseContext.setService(this);
    }
    
    /**
     * Builds a tree folder from a loaded record, restoring its folder-view URN and keeping the
     * record so initialize can add the grandchildren.
     */
    private ServerDatabaseService(ServerDatabaseService parentDatabase, RemoteDatabase sharedDatabaseContext, EntryRecord entry) {
        this(parentDatabase, sharedDatabaseContext, entry.record().id, entry.record().groupId, entry.record().name);
        // serviceListener is still null here, so setUrn fires no icon change yet; initialize fires
        // it later through hasFolderViewUrn.
        setUrn(entry.record().documentUrn);
        this.initialState = entry;
    }

    /**
     * All constructors end here; the accessor holds the folder's name, group id and folder id for
     * the database calls.
     */
    private ServerDatabaseService(ServerDatabaseService parentDatabase, RemoteDatabase sharedDatabaseContext, int folderId, int groupId, String name) {
        this.sharedDatabaseContext = sharedDatabaseContext;
        this.parentDatabase = parentDatabase;
        dataAccessor = new ServerFolderOperations(sharedDatabaseContext, name, groupId, folderId);
    }

    @Override
    public int getFolderId() {
        return dataAccessor.getDatabaseId();
    }

    @Override
    public int getUserId() {
        return dataAccessor.getRootId();
    }

    /**
     * Stores the value through setRootId, which getUserId and isReadOnly read back; the icons are
     * refreshed only if read-only status flipped, and serviceListener must already be set by
     * initialize.
     */
    @Override
    public void setFolderId(int folderId) {
        boolean wasReadOnly = isReadOnly();
        dataAccessor.setRootId(folderId);        
        if(isReadOnly() != wasReadOnly) {
            serviceListener.iconsChanged();
        }
    }

    /**
     * The root (isReadOnly2 true) is never read-only; any other folder is read-only when the
     * context says the group held by the accessor's root id is not writable.
     */
    @Override
    public boolean isReadOnly() {
        if(isReadOnly2()) {
            return false;
        }
        return !sharedDatabaseContext.isWritable(dataAccessor.getRootId());
    }

    /**
     * Folders whose getUserId is 2 get no icon refresh; others wait for initialize so
     * serviceListener is set before use.
     */
    public void refreshIcons() {
        if(getUserId() != 2) {
            waitUntilInitialized();
            serviceListener.iconsChanged();
        }
    }

    @Override
    protected void initialize(GeneiousServiceListener serviceListener) {
        // A second call is ignored, which also covers cached services created with initialized
        // already true.
        if(initialized) {
            return;
        }
        super.initialize(serviceListener);
        this.serviceListener = serviceListener;

        // Only the root connects: it marks the context Connecting, loads it, reads entry 1,
        // creates cached services for top-level records, makes sure the referenced-only hidden
        // folder exists and starts loading folder-view documents in the background.
        if(isReadOnly2()) {
            sharedDatabaseContext.setStatus(ConnectionStatus.Connecting);
            License.addWeakLicenseTypeChangeListener(licenseListener);

            try {
                sharedDatabaseContext.load();
                initialState = sharedDatabaseContext.connector.loadEntry(1);
                loadChildFolders();
                getHiddenFolder(referencedOnlyFolderName, false);
                loadHiddenFolderContents();
            } catch (final DatabaseServiceException error) {
                // The dialog is shown from its own thread so initialize can continue with the
                // cleanup below and return without waiting for the user.
                new Thread("Show error dialog") {
                    @Override
                    public void run() {
                        // This exception can trigger a dialog be shown
                        if(error.getMessage().toLowerCase().contains("permission denied")) {
                            // Chosen when the error message contains "permission denied" in any
                            // case; every other error goes to ErrorReporter with a message that
                            // depends on whether the server is connected.
                            Dialogs.showMessageDialog("Permission denied, please contact your system administrator and make sure you have SELECT, INSERT, UPDATE rights on all " + ProductInfo.getProductName() + " database tables.", "Permission Denied", null, Dialogs.DialogIcon.WARNING);
                        }
                        else {
                            String message = "Error initialising " + ServerDatabaseService.this.getName() + ", ";
                            if (sharedDatabaseContext.isServerConnected()) {
                                message += "the database will be unavailable until the next time you log in.";
                            } else {
                                message += "service will be disconnected.";
                            }
                            ErrorReporter.report(message, error);
                        }
                    }
                }.start();

                // When the server is not connected the whole database entry is deleted; otherwise
                // the service is removed from its parent connection service, with failures of that
                // removal ignored.
                if(!sharedDatabaseContext.isServerConnected()) {
                    sharedDatabaseContext.deleteDatabase();
                } else {
                    GeneiousService parent = getGeneiousService();
                    if(parent instanceof ServerDatabaseConnectionService) {
                        try {
                            ((ServerDatabaseConnectionService)parent).removeService(sharedDatabaseContext.getDatabaseId());
                        } catch (BackingStoreException ignore) {
                        } catch (DatabaseServiceException ignore) {
                        }
                    }
                }
                // Leaves initialized false, so waitUntilInitialized on this service keeps waiting
                // after a failed root initialization.
                return;
            }
        }
        
        // Null for cached services and after a failed root load; otherwise the children are
        // created first so that the folder tree cache is registered for a service that already has
        // its subtree.
        if(initialState != null) {
            FolderRecord record = initialState.record();
            addChildServices(initialState.children());
            // Registers the folder in the tree cache with its last-modified time, using false for
            // the fourth argument and the group's writability for the last; createCachedService
            // passes true and true instead.
            sharedDatabaseContext.getFolderTree().addCache(this, record.modified, getUniqueID(), false, sharedDatabaseContext.isWritable(record.groupId));
        }

        // The root blocks until every descendant reports initialized, so the count request below
        // covers a complete tree.
        if(isReadOnly2()) {
            // Ensure all children are ready
            waitForChildren();

            // Update counts for all children
            List<Integer> folderIds = new ArrayList<Integer>();
            // Uses initialState before it is cleared below; for example a root 1 with children 5
            // (holding 7) and 6 yields [1, 5, 7, 6].
            collectFolderIds(initialState, folderIds);
            sharedDatabaseContext.getContentManager().requestCounts(folderIds);
            sharedDatabaseContext.setStatus(ConnectionStatus.Connected);
        }

        // Set before monitoring and the connector start, so that work they trigger does not block
        // in waitUntilInitialized on the root.
        initialized = true;
        if(isReadOnly2()) {
            sharedDatabaseContext.getFolderTree().updateLastModified();
            sharedDatabaseContext.getFolderTree().startMonitoring();

            // Resolves a URN first from the static cache of duplicated documents, then through the
            // normal getDocument lookup.
            DocumentIndexer.DocumentResolver resolver = new DocumentIndexer.DocumentResolver() {
                @Override
                public AnnotatedPluginDocument resolve(URN urn) throws DatabaseServiceException {
                    AnnotatedPluginDocument apd = documentCache.get(urn);
                    if (apd != null) {
                        return apd;
                    }
                    return getDocument(urn);
                }
            };
            sharedDatabaseContext.connector.start(resolver, sharedDatabaseContext.getLoadedCount());
        }

        // The record subtree is only needed during initialization.
        initialState = null;

        // The constructor's setUrn ran without a listener, so a folder-view icon overlay is
        // applied only now.
        if(hasFolderViewUrn()) {
            serviceListener.iconsChanged();
        }
    }

    /**
     * Pre-order walk of the record tree, adding each folder id before its children's ids.
     */
    private void collectFolderIds(EntryRecord children, List<Integer> folderIds) {
        folderIds.add(children.record().id);
        for (EntryRecord entryRecord : children.children()) {
            collectFolderIds(entryRecord, folderIds);
        }
    }

    /**
     * Browses the folder-view hidden folder on a separate thread so initialize does not wait for
     * it; retrieval errors are ignored.
     */
    private void loadHiddenFolderContents() {
        new Thread() {
            @Override
            public void run() {
                try {
                    DatabaseService subFolder = getHiddenFolder(folderViewHiddenFolderName, false);
                    subFolder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
                } catch (DatabaseServiceException ignore) {
                }
            }
        }.start();
    }

    /**
     * Only the root lists records; each record whose name is not yet in the map becomes a cached
     * service, and existing entries are left unchanged.
     */
    private void loadChildFolders() throws DatabaseServiceException {
        if(!this.equals(sharedDatabaseContext.getService())) {
            return;
        }

        List<FolderRecord> children = dataAccessor.listRecords(sharedDatabaseContext.getLoadedCount());
        synchronized (childServicesByName) {
            for (FolderRecord child : children) {
                if(!childServicesByName.containsKey(child.name)) {
                    // Create cache entries
                    createCachedService(child.id, child.name, child.modified);
                }
            }
        }
    }

    final void flushTransaction() {
        sharedDatabaseContext.getFolderTree().stopMonitoring();
    }

    /**
     * Refreshes icons whenever the license type changes; initialize registers it on the root and
     * disconnect removes it.
     */
    private final SimpleListener licenseListener = new SimpleListener() {
        public void objectChanged() {
            if (serviceListener != null) {
                serviceListener.iconsChanged();
            }
        }
    };

    /**
     * Polls every 100 ms with no timeout until areChildrenInitialized reports the whole subtree
     * ready.
     */
    private void waitForChildren() {
        while(!areChildrenInitialized()) {
            ThreadUtilities.sleep(100);
        }
    }

    synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * A non-root folder counts as deleted when it has no parent service and its name is not one of
     * the hidden folder names; when not connected, that name list is empty.
     */
    private boolean isDeletedFolder() throws DatabaseServiceException {
        return getParentService() == null && parentDatabase != null && !Arrays.asList(getHiddenFolderNames()).contains(getFolderName());
    }

    /**
     * Recursive check: a real child must be initialized and have initialized children, a no-access
     * placeholder must be loaded, and children of any other type are not checked.
     */
    boolean areChildrenInitialized() {
        List<GeneiousService> children = getChildServices();
        for (GeneiousService child : children) {
            if(child instanceof ServerDatabaseService) {
                ServerDatabaseService dbs = (ServerDatabaseService) child;
                if(!(dbs.areChildrenInitialized() && dbs.isInitialized())) {
                    return false;
                }
            }
            else if(child instanceof NoAccessServerDatabaseService) {
                NoAccessServerDatabaseService nasdbs = (NoAccessServerDatabaseService) child;
                if(!nasdbs.isLoaded()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Waits because addChildServices hands each new service to serviceListener, which initialize
     * sets.
     */
    void addChildService(EntryRecord record) {
        waitUntilInitialized();
        addChildServices(Collections.singletonList(record));
    }

    /**
     * A readable group gives a real service unless a child of that name already exists; the
     * private server group is skipped entirely; any other unreadable group gets a
     * NoAccessServerDatabaseService placeholder.
     */
    private void addChildServices(List<EntryRecord> children) {
        for(EntryRecord child : children) {
            FolderRecord const_record = child.record();
            String name = const_record.name;
            int groupId = const_record.groupId;

            GeneiousService dbs;
            if(sharedDatabaseContext.isReadable(groupId)) {
                if(getChildService(name) != null) {
                    continue;
                }
                dbs = new ServerDatabaseService(this, sharedDatabaseContext, child);
            }
            else if(groupId == SpecialGroup.PRIVATE_SERVER_GROUP.sortOrder) {
                continue;
            }
            else {
                dbs = new NoAccessServerDatabaseService(child, sharedDatabaseContext);
            }
            serviceListener.childServiceAdded(dbs);
        }
    }

    /**
     * Placeholders are removed and re-added so the tree redraws them; real folders pass the
     * refresh down to their own children.
     */
    void refreshNoAccessServices() {
        List<GeneiousService> childServices = getChildServices();
        for (GeneiousService gs : childServices) {
            if(gs instanceof NoAccessServerDatabaseService) {
                serviceListener.childServiceRemoved(gs);
                serviceListener.childServiceAdded(gs);
            }
            else if(gs instanceof ServerDatabaseService) {
                ServerDatabaseService dbs = (ServerDatabaseService) gs;
                dbs.refreshNoAccessServices();
            }
        }
    }

    /**
     * Passes includeSubfolders as the cursor-over flag, so true also adds every sub-folder's
     * count; an unknown count comes back as 0.
     */
    public int getDocumentCount(boolean includeSubfolders) {
        Integer count = countDocuments(includeSubfolders, false, true);
        return count == null ? 0 : count;
    }

    /**
     * Any non-root instance forwards to the root. Under the tree task and the map lock, the root
     * reuses a mapped service or finds the record, creating it if missing. For example, the first
     * call for a name loads the context, finds or creates the record and maps a new cached
     * service; later calls return that mapped service.
     */
    public WritableDatabaseService _getHiddenFolder(String name, boolean folderFlag) throws DatabaseServiceException {
        ServerDatabaseService root = sharedDatabaseContext.getService();
        if(this != root) {
            return root.getHiddenFolder(name, folderFlag);
        }
        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        ServerDatabaseService hiddenFolder;
        try {
            synchronized (childServicesByName) {
                ServerDatabaseService existing = childServicesByName.get(name);
                if(existing == null) {
                    sharedDatabaseContext.load();
                    FolderRecord record = dataAccessor.findHiddenFolder(name, folderFlag, sharedDatabaseContext.getLoadedCount());
                    if(record == null) {
                        record = dataAccessor.createHiddenFolder(name, folderFlag, sharedDatabaseContext.getLoadedCount());
                    }
                    existing = createCachedService(record.id, name, record.modified);
                }
                hiddenFolder = existing;
            }
        } finally {
            cache.endTask();
        }
        return hiddenFolder;
    }

    /**
     * Cached services always use group id 2 and the root as parentDatabase, so isReadOnly2 is
     * false for them.
     */
    ServerDatabaseService createCachedService(int id, String name, Timestamp modified) {
        ServerDatabaseService service = new ServerDatabaseService(sharedDatabaseContext.getService(), sharedDatabaseContext, id, 2, name);
        try {
            // Hidden folders are not part of the service tree, so the parent is set directly
            Field parentField = GeneiousService.class.getDeclaredField("parentService");
            parentField.setAccessible(true);
            // The parent is written straight into the private field, so getParentService returns
            // the root without the service appearing in the tree; this needs that field to exist
            // under this exact name.
            parentField.set(service, getDatabaseRoot());
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // Callers in this class hold the map lock while calling this, so the put and the preceding
        // lookup stay atomic.
        childServicesByName.put(name, service);
        // Registered as a hidden, writable folder cache entry with its record's modified time.
        sharedDatabaseContext.getFolderTree().addCache(service, modified, service.getUniqueID(), true, true);
        // Marked initialized directly so callers of waitUntilInitialized on this service never
        // block.
        service.initialized = true;
        return service;
    }

    /**
     * May block while the context is connecting; an unconnected database reports no hidden
     * folders.
     */
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        if(!isConnected()) {
            return new String[0];
        }
        return dataAccessor.getHiddenFolderNames();
    }

    /**
     * The element name is the connector's next element id written as a decimal string; the write
     * and its timestamp are recorded inside one tree task, and listeners are told only after the
     * task ends.
     */
    public String addHiddenElement(Element element, ProgressListener progress) throws DatabaseServiceException {
        String name = "" + sharedDatabaseContext.connector.nextElementId();
        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        try {
            Timestamp modified = dataAccessor.insertHiddenElement(name, element, progress);
            cache.setHiddenElementTimestamp(getFolderId(), name, modified);
        } finally {
            cache.endTask();
        }
        fireHiddenElementsChanged();
        return name;
    }

    /**
     * Updates the element when one already exists under that name, otherwise inserts it, and
     * records the resulting timestamp either way.
     */
    public void addHiddenElement(String name, Element element, ProgressListener progress) throws DatabaseServiceException {
        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        try {
            Timestamp modified;
            if(dataAccessor.getHiddenElement(name) != null) {
                modified = dataAccessor.updateHiddenElement(element, name);
            } else {
                modified = dataAccessor.insertHiddenElement(name, element, progress);
            }
            cache.setHiddenElementTimestamp(getFolderId(), name, modified);
        } finally {
            cache.endTask();
        }
        fireHiddenElementsChanged();
    }

    void fireHiddenElementsChanged() {
        List<DatabaseServiceListener> dbListeners = getDatabaseServiceListeners();
        for (DatabaseServiceListener listener : dbListeners) {
            listener.hiddenElementsChanged();
        }
    }

    /**
     * A missing element is reported as a DatabaseServiceException instead of a null return.
     */
    public Element getHiddenElement(String name, ProgressListener progress) throws DatabaseServiceException {
        Element element = dataAccessor.getHiddenElement(name);
        if(element == null) {
            throw new DatabaseServiceException("No hidden element with name: " + name, false);
        }
        return element;
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        return dataAccessor.getHiddenElementNames();
    }

    public void updateHiddenElement(String name, Element element, ProgressListener progress) throws DatabaseServiceException {
        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        try {
            Timestamp modified = dataAccessor.updateHiddenElement(element, name);
            cache.setHiddenElementTimestamp(getFolderId(), name, modified);
        } finally {
            cache.endTask();
        }
        fireHiddenElementsChanged();
    }

    /**
     * The cached timestamp is cleared even if nothing was removed, but listeners hear about it
     * only when the accessor reports a removal.
     */
    public void removeHiddenElement(String name) throws DatabaseServiceException {
        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        boolean removed;
        try {
            removed = dataAccessor.removeHiddenElement(name);
            cache.setHiddenElementTimestamp(getFolderId(), name, null);
        } finally {
            cache.endTask();
        }
        if(removed) {
            fireHiddenElementsChanged();
        }
    }

    /**
     * Delegates with no extra folder-view properties and no fixed URN.
     */
    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        return _addDocumentCopyWithProperties(document, progress, Collections.<String, Object>emptyMap(), null);
    }

    /**
     * A cancel during the insert, or a null result, returns null without any count, cache or
     * callback updates.
     */
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progress, Map<String, Object> properties, URN urn) throws DatabaseServiceException {
        if(isDeletedFolder()) {
            throw new DatabaseServiceException("Cannot add document to a deleted folder", false);
        }
        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        try {
            TimestampedDocument added = dataAccessor.addDocument(this, document, progress, urn);
            if(progress.isCanceled() || added == null) {
                return null;
            }
            documentAdded(added.document, added.modified, properties);
            return added.document;
        } finally {
            cache.endTask();
        }
    }

    /**
     * Static, so shared by every instance and database in the process; it holds duplicated
     * documents until documentAdded drops them, and the resolver and retrieveDocuments check it
     * before anything else.
     */
    private static Map<URN, AnnotatedPluginDocument> documentCache = Collections.synchronizedMap(new HashMap<URN, AnnotatedPluginDocument>());

    /**
     * The copy is cached under its own URN so it can be resolved before the insert that follows
     * finishes.
     */
    AnnotatedPluginDocument duplicateAndCacheDocument(AnnotatedPluginDocument document, AtomicReference<Element> documentXml, ElementProvider pluginDocumentXml, URN urn) throws DatabaseServiceException {
        AnnotatedPluginDocument copy = duplicateDocumentAndDealWithReferencedDocuments(document, pluginDocumentXml, documentXml, urn);
        documentCache.put(copy.getURN(), copy);
        return copy;
    }

    /**
     * Order matters: counts and the folder tree cache are updated and the static copy dropped
     * before the folder view and callbacks see the document.
     */
    protected void documentAdded(AnnotatedPluginDocument document, Timestamp modified, Map<String, Object> properties) {
        adjustDocumentCounts(1, document.isUnread() ? 1 : 0);
        sharedDatabaseContext.getFolderTree().cacheDocument(getFolderId(), document, modified);
        documentCache.remove(document.getURN());
        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        try {
            try {
                AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
                FolderView folderView = getFolderView2();
                // Properties are written to the folder view only when there are some; failures to
                // load or save the folder view are ignored so the add still completes.
                if(folderViewDocument != null && folderView != null && properties != null && !properties.isEmpty()) {
                    folderView.addDocumentProperties(document.getURN(), properties);
                    folderViewDocument.saveDocument();
                }
            } catch (DatabaseServiceException ignore) {
            }
            addToRetrieveCallbacks(document, properties);
        } finally {
            cache.endTask();
        }
    }

    /**
     * The set is locked for the whole iteration so a concurrent register or unregister cannot
     * change it mid-loop.
     */
    private void addToRetrieveCallbacks(AnnotatedPluginDocument document, Map<String, Object> properties) {
        synchronized (retrieveCallbacks) {
            for (RetrieveCallback callback : retrieveCallbacks) {
                callback.add(document, properties);
            }
        }
    }

    /**
     * Returns the timestamp the folder tree reports for the removed document, notifies callbacks,
     * and subtracts one from the total and one from unread when the document was unread.
     */
    protected Timestamp documentRemoved(AnnotatedPluginDocument document, boolean removeFolderViewProperties) {
        Timestamp modified = sharedDatabaseContext.getFolderTree().removeCachedDocument(document.getURN());
        if(removeFolderViewProperties) {
            try {
                AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
                FolderView folderView = getFolderView2();
                if(folderViewDocument != null && folderView != null) {
                    folderView.removeDocumentProperties(document.getURN());
                    folderViewDocument.saveDocument();
                }
            } catch (DatabaseServiceException ignore) {
            }
        }
        synchronized (retrieveCallbacks) {
            for (RetrieveCallback callback : retrieveCallbacks) {
                callback.remove(document);
            }
        }
        adjustDocumentCounts(-1, document.isUnread() ? -1 : 0);
        return modified;
    }

    /**
     * Any positive change triggers a recount of this folder; zero or negative values do nothing.
     */
    protected void refreshCountsIfChanged(int changedCount) {
        if(changedCount > 0) {
            refreshFolderCounts();
        }
    }

    /**
     * Referenced-only copies always go to the shared hidden folder regardless of which folder
     * called this.
     */
    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        return ((ServerDatabaseService) getHiddenFolder(referencedOnlyFolderName, false)).addDocumentCopy(document, progress);
    }

    /**
     * A canceled call or a document with no owning folder does nothing, and a folder no longer
     * under the database root raises an error.
     */
    protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        if(progress.isCanceled()) {
            return;
        }
        ServerDatabaseService location = findDocumentFolder(document);
        if(location == null) {
            return;
        }
        if(location.getDatabaseRoot() == null) {
            throw new DatabaseServiceException("Tried to delete document from folder that was no longer within the database", false);
        }
        // Requests on the wrong folder are forwarded to the document's real folder, with a warning
        // logged.
        if(location != this) {
            Logger.warn("Tried removing document " + document.getName() + " from " + getFolderName() + " but switching to document location " + location.getFolderName());
            location.removeDocument(document, progress);
            return;
        }
        ServerDatabaseService hiddenFolder = (ServerDatabaseService) getHiddenFolder(referencedOnlyFolderName, false);
        int hiddenFolderId = hiddenFolder.getFolderId();
        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        try {
            // removedUrns lists every URN deleted outright; referencedOnlyUrns maps documents that
            // were moved into the referenced-only folder to their new timestamps.
            RemovalResult result = dataAccessor.removeDocument(document);
            for (URN urn : result.removedUrns) {
                // The requested document is detached and removed here; other removed URNs are
                // referenced documents cached in the hidden folder, removed there without touching
                // folder-view properties.
                if(document.getURN().equals(urn)) {
                    document.setDatabase(null);
                    documentRemoved(document, true);
                    continue;
                }
                AnnotatedPluginDocument referencedDocument = cache.getCachedDocument(hiddenFolderId, urn);
                if(referencedDocument != null) {
                    referencedDocument.setDatabase(null);
                    hiddenFolder.documentRemoved(referencedDocument, false);
                }
            }
            // Documents of this folder that are still referenced elsewhere are moved in the caches
            // to the hidden folder and pointed at the root service.
            for (Map.Entry<URN, Timestamp> entry : result.referencedOnlyUrns.entrySet()) {
                URN urn = entry.getKey();
                AnnotatedPluginDocument referencedDocument = cache.getCachedDocument(getFolderId(), urn);
                if(referencedDocument != null) {
                    referencedDocument.setDatabase(sharedDatabaseContext.getService());
                    documentRemoved(referencedDocument, true);
                    hiddenFolder.documentAdded(referencedDocument, entry.getValue(), Collections.<String, Object>emptyMap());
                }
            }
            WritableDatabaseService databaseRoot = getDatabaseRoot();
            // If the document still points at a non-root location, development runs throw;
            // distributions correct it to null when removed and to the root when it was moved to
            // the referenced-only folder.
            if(location != databaseRoot && document.getDatabase() == location) {
                boolean removed = result.removedUrns.contains(document.getURN());
                if(!PrivateApiUtilities.isRunningFromADistribution()) {
                    throw new IllegalStateException("Document location hasn't changed! document was " + (removed ? "removed" : "moved to referenced only folder") + ".  Tell Jordan what you did.");
                }
                document.setDatabase(removed ? null : databaseRoot);
            }
        } finally {
            cache.endTask();
        }
    }

    /**
     * Works under the context lock; a document with no database yields null, while one from
     * another database raises IllegalStateException.
     */
    private ServerDatabaseService findDocumentFolder(AnnotatedPluginDocument document) throws DatabaseServiceException {
        synchronized (sharedDatabaseContext.getLock()) {
            DatabaseService database = document.getDatabase();
            if(!(database instanceof ServerDatabaseService) || !((ServerDatabaseService) database).getRootUniqueId().equals(getRootUniqueId())) {
                if(database == null) {
                    return null;
                }
                throw new IllegalStateException("Trying to delete document that is not contained within this database.\nRoot id of this database=" + getRootUniqueId() + "\nDocument location=" + database.getUniqueID());
            }
            // A document that points at the root with no tree location is looked up by its folder
            // id through the cached search, which also covers hidden folders in the root's map.
            if(database == getDatabaseRoot() && getDocumentLocation(document.getURN()) == null) {
                Integer folderId = dataAccessor.getDocumentId(document.getURN());
                if(folderId == null) {
                    return null;
                }
                ServerDatabaseInfo folder = findServiceByIdCached(folderId);
                if(folder instanceof ServerDatabaseService) {
                    return (ServerDatabaseService) folder;
                }
                throw new IllegalStateException("Trying to delete document that is not contained within this database.\nRoot id of this database=" + getRootUniqueId() + "\nFolder id=" + folderId);
            }
            return (ServerDatabaseService) database;
        }
    }

    /**
     * The counter cache recounts this folder; the tree label refresh is skipped for folders mapped
     * in the root's hidden folder map.
     */
    protected void refreshFolderCounts() {
        sharedDatabaseContext.getContentManager().refreshCount(getFolderId());
        if(!sharedDatabaseContext.getService().childServicesByName.containsKey(getFolderName())) {
            waitUntilInitialized();
            serviceListener.serviceTreeLabelChanged();
        }
    }

    /**
     * Applies a delta to the cached counts, for example (1, 1) after adding one unread document
     * and (-1, 0) after removing a read one.
     */
    protected void adjustDocumentCounts(int totalChange, int unreadChange) {
        sharedDatabaseContext.getContentManager().adjustCount(getFolderId(), totalChange, unreadChange);
        if(!sharedDatabaseContext.getService().childServicesByName.containsKey(getFolderName())) {
            waitUntilInitialized();
            serviceListener.serviceTreeLabelChanged();
        }
    }

    /**
     * Rejects read-only and deleted destinations, then finds the source folder from the document's
     * folder id with the cached search.
     */
    protected boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        if(isReadOnly()) {
            throw new DatabaseServiceException("Destination folder is read only", false);
        }
        if(isDeletedFolder()) {
            throw new DatabaseServiceException("Cannot move a document to a deleted folder", false);
        }
        Integer folderId = dataAccessor.getDocumentId(document.getURN());
        if(folderId != null) {
            ServerDatabaseInfo folder = findServiceByIdCached(folderId);
            if(folder != null && folder instanceof ServerDatabaseService) {
                ServerDatabaseService source = (ServerDatabaseService) folder;
                // Moving into the folder it is already in reports false without any database call;
                // a null timestamp from the move also reports false.
                if(source.getFolderId() == getFolderId()) {
                    return false;
                }
                Timestamp modified = dataAccessor.moveDocument(source, document, progress);
                if(modified == null) {
                    return false;
                }
                // Documents moved into a folder whose getUserId is 2 point at the root service,
                // others at this folder.
                document.setDatabase(getUserId() == 2 ? sharedDatabaseContext.getService() : this);
                try {
                    source.documentRemoved(document, true);
                } catch (IllegalStateException e) {
                    // Adds both folder trees to the error so the failing state can be read from
                    // the message.
                    String message = "Moving " + document.getName() + "\n\nSource: " + describeFolderTree(source, 0) + "\n\nDestination: " + describeFolderTree(this, 0) + "\n\nOriginal Message: " + e.getMessage();
                    throw new IllegalStateException(message, e);
                }
                documentAdded(document, modified, Collections.<String, Object>emptyMap());
                return true;
            }
        }
        throw new DatabaseServiceException("Document could not be moved because it is not in the database", false);
    }

    /**
     * Builds an indented listing: depth 0 folder A with sub-folder B and another child C gives
     * "A\n-B\n-C", where non-folder children get no trailing newline.
     */
    private static String describeFolderTree(ServerDatabaseInfo folder, int depth) {
        String description = CharSequenceUtilities.repeatedCharSequence("-", depth) + folder.getFolderName() + "\n";
        for (GeneiousService child : folder.getServices()) {
            if(child instanceof ServerDatabaseInfo) {
                description = description + describeFolderTree((ServerDatabaseInfo) child, depth + 1);
                continue;
            }
            description = description + CharSequenceUtilities.repeatedCharSequence("-", depth + 1) + child.getName();
        }
        return description;
    }

    /**
     * Records the new timestamp, then keeps the unread count consistent without a full recount
     * where possible.
     */
    public boolean saveDocument(AnnotatedPluginDocument document, boolean saveFlag, ProgressListener progress) throws DatabaseServiceException {
        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        try {
            SaveResult result = dataAccessor.saveDocument(document, saveFlag, progress);
            cache.setDocumentTimestamp(getFolderId(), document.getURN(), result.modified);
            FolderCounterCache contentManager = sharedDatabaseContext.getContentManager();
            Integer unread = contentManager.getCount(getFolderId(), true, false);
            // An unknown count is left alone; a cached 0 becomes 1 if the saved document is
            // unread; any other cached value is invalidated so it is recounted.
            if(unread != null) {
                if(unread == 0) {
                    if(document.isUnread()) {
                        adjustDocumentCounts(0, 1);
                    }
                } else {
                    contentManager.invalidateCount(getFolderId());
                }
            }
            waitUntilInitialized();
            serviceListener.serviceTreeLabelChanged();
            // Documents the save detached from this one lose their database reference.
            for (URN urn : result.detachedUrns) {
                AnnotatedPluginDocument detached = DocumentUtilities.getDocumentByURN(urn);
                if(detached != null) {
                    detached.setDatabase(null);
                }
            }
            // Returns true whenever the save does not throw.
            return true;
        } finally {
            cache.endTask();
        }
    }

    /**
     * Polls every 50 ms with no timeout.
     */
    void waitUntilInitialized() {
        while(!initialized) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Preference key read by createChildFolder to choose the group of a new folder.
     */
    public static final String groupPreferenceKey = "groupForNewFolders";

    /**
     * Choices for the group given to newly created folders; labels are the text shown to the user.
     */
    public static enum NewFolderGroupOption {
        PARENT("Parent folder's group"),
        USER("User's primary group");
        
        private String label;

        private NewFolderGroupOption(String label) {
            this.label = label;
        }

        /**
         * Matches the constant name exactly; an unknown or null name gives USER.
         */
        public static NewFolderGroupOption getFromName(String name) {
            for(NewFolderGroupOption option : values()) {
                if(option.name().equals(name)) {
                    return option;
                }
            }
            return USER;
        }

        public Options.OptionValue getOptionValue() {
            return new Options.OptionValue(name(), label);
        }
    }

    /**
     * A read-only folder shows a dialog and returns null; an existing child of the same name is
     * returned once initialized instead of creating a new one.
     */
    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        if(isReadOnly()) {
            Dialogs.showMessageDialog("Cannot create new child folder because folder is read only");
            return null;
        }
        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        try {
            ServerDatabaseService existing = (ServerDatabaseService) getChildService(name);
            if(existing != null) {
                existing.waitUntilInitialized();
                return existing;
            }

            int groupId;
            String preference = sharedDatabaseContext.connector.getPreference(groupPreferenceKey);
            NewFolderGroupOption newFolderGroupOption = NewFolderGroupOption.getFromName(preference);

            //get the group
            if(newFolderGroupOption == NewFolderGroupOption.USER) {
                groupId = sharedDatabaseContext.getChildCount();
            }
            else { //default to parent group
                groupId = getUserId();
            }
            if(groupId == -1) {
                groupId = getUserId();
            }

            // A null record returns null; a record whose group this user cannot read means the
            // name is taken by a hidden folder, which is reported as an error.
            FolderRecord record = dataAccessor.fetchQueryResult(name, groupId);
            if(record == null) {
                return null;
            }
            if(!sharedDatabaseContext.isReadable(record.groupId)) {
                throw new DatabaseServiceException("A folder already exists with that name.  You do not have the correct access rights to view this folder.", false);
            }
            return addChildFolder(record.id, name, record.groupId, record.modified);
        } finally {
            cache.endTask();
        }
    }

    /**
     * Passes this folder's own read-only state along.
     */
    ServerDatabaseService addChildFolder(int id, String name, int groupId, Timestamp modified) {
        return addChildFolderWithFlags(id, name, groupId, modified, isReadOnly());
    }

    /**
     * Creates and registers the child, adds it to the tree, then attaches every live empty-query
     * callback with flattening so open browse views also receive documents added to the new
     * folder.
     */
    ServerDatabaseService addChildFolderWithFlags(int id, String name, int groupId, Timestamp modified, boolean isParentReadOnly) {
        if(!initialized) {
            waitUntilInitialized();
        }
        ServerDatabaseService service = new ServerDatabaseService(this, sharedDatabaseContext, id, groupId, name);
        sharedDatabaseContext.getFolderTree().addCache(service, modified, service.getUniqueID(), false, sharedDatabaseContext.isWritable(groupId));
        waitUntilInitialized();
        serviceListener.childServiceAdded(service);

        synchronized (retrieveCallbacks) {
            for (FilteringRetrieveCallback retrieveCallback : retrieveCallbacks) {
                if(retrieveCallback.isEmptyQuery()) {
                    service.registerCallback(retrieveCallback, true);
                }
            }
        }
        return service;
    }

    /**
     * Moving is refused for read-only folders, folders whose properties cannot change, foreign or
     * descendant destinations, and destinations that already have a child of this name; otherwise
     * both must share the same database id.
     */
    @Override
    public boolean canMoveTo(WritableDatabaseService destination) {
        if(destination.isReadOnly() || isReadOnly()) {
            return false;
        }
        if(!allowChangingFolderProperties()) {
            return false;
        }
        if(!(destination instanceof ServerDatabaseService)) {
            return false;
        }
        if(isAncestorOf(destination)) {
            return false;
        }
        if(destination.getChildService(getFolderName()) != null) {
            return false;
        }

        return getRootUniqueId().equals(((ServerDatabaseService)destination).getRootUniqueId());
    }

    /**
     * Walks up the parents of destination; moving A into A/B/C finds A, and destination == this
     * also counts as an ancestor.
     */
    private boolean isAncestorOf(GeneiousService destination) {
        GeneiousService ancestorCheck = destination;
        while(ancestorCheck != null && !this.equals(ancestorCheck)) {
            ancestorCheck = ancestorCheck.getParentService();
        }

        return this.equals(ancestorCheck);
    }

    /**
     * Under the context lock, removes this service from its parent while keeping its caches,
     * reloads its record by folder id, adds that record as a new child of the destination and
     * waits for its subtree.
     */
    void reattachTo(ServerDatabaseService destination) throws DatabaseServiceException {
        synchronized (sharedDatabaseContext.getLock()) {
            ((ServerDatabaseService) getParentService()).removeChildService(this, true);
            destination.addChildService(sharedDatabaseContext.connector.loadEntry(dataAccessor.getDatabaseId()));
            destination.waitForChildren();
        }
    }

    /**
     * Destinations that are not server folders are ignored silently; read-only checks on both
     * sides run before the database move and the tree reattachment.
     */
    public void moveTo(WritableDatabaseService destination) throws DatabaseServiceException {
        if(!(destination instanceof ServerDatabaseService)) {
            return;
        }

        if(!initialized) {
            waitUntilInitialized();
        }

        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        try {
            ServerDatabaseService serverDatabase = (ServerDatabaseService) destination;
            if(serverDatabase.isReadOnly()) {
                throw new DatabaseServiceException("Cannot move folder to " + serverDatabase.getFolderName() + " because it is read-only.", false);
            }
            if(isReadOnly()) {
                throw new DatabaseServiceException("Cannot move " + getFolderName() + " because it is read-only.", false);
            }
            ServerDatabaseService parent = (ServerDatabaseService) getParentService();
            dataAccessor.moveFolder(parent, serverDatabase);
            reattachTo(serverDatabase);
        } finally {
            cache.endTask();
        }
    }

    /**
     * Checks the whole database, not just this folder.
     */
    public boolean containsDocumentAnywhereWithinDatabase(URN documentURN) throws DatabaseServiceException {
        return dataAccessor.getDocumentId(documentURN) != null;
    }

    /**
     * Uses the non-cached search, so only folders reachable in the service tree are found; a
     * folder that is not a WritableDatabaseService gives null.
     */
    @Override
    public WritableDatabaseService getDocumentLocation(URN documentURN) throws DatabaseServiceException {
        Integer databaseSpecificDocumentId = dataAccessor.getDocumentId(documentURN);
        if(databaseSpecificDocumentId == null) {
            return null;
        }

        ServerDatabaseInfo service = findServiceById(databaseSpecificDocumentId);
        return service instanceof WritableDatabaseService ? (WritableDatabaseService) service : null;
    }

    @Override
    public String getFolderName() {
        return dataAccessor.getName();
    }

    /**
     * Every folder of one database shares this id, so equal ids mean two folders belong to the
     * same database.
     */
    protected String getRootUniqueId() {
        return sharedDatabaseContext.getDatabaseId();
    }

    /**
     * Expects a child of that name to exist.
     */
    @Override
    protected boolean _canRemoveChildFolder(String folderName) {
        return !getChildService(folderName).isReadOnly();
    }

    /**
     * A missing child or one whose properties cannot change raises an error, while a role error
     * from the delete is shown in a dialog and the method returns normally.
     */
    public void removeChildFolder(String name) throws DatabaseServiceException {
        if(!initialized) {
            waitUntilInitialized();
        }
        ServerDatabaseService serviceToRemove = (ServerDatabaseService) getChildService(name);

        if(serviceToRemove == null) {
            throw new DatabaseServiceException("There is no folder called: " + name, false);
        }
        if(!serviceToRemove.allowChangingFolderProperties()) {
            throw new DatabaseServiceException("That folder may not be deleted: " + name, false);
        }
        try {
            FolderTree cache = sharedDatabaseContext.getFolderTree();
            cache.beginTask();
            try {
                dataAccessor.deleteFolder(serviceToRemove);
                removeChildService(serviceToRemove, false);
            } finally {
                cache.endTask();
            }
        } catch(IncorrectRoleException ex) {
            ex.printStackTrace();
            Dialogs.showMessageDialog(ex.getMessage(), "Permission denied", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
        }
    }

    /**
     * skipCachePurge is true when the folder is being reattached elsewhere and its caches must
     * survive; the folder-view URN is cleared before the listener removes it.
     */
    void removeChildService(ServerDatabaseInfo serviceToRemove, boolean skipCachePurge) {
        if(!skipCachePurge) {
            sharedDatabaseContext.getFolderTree().removeServiceCaches(serviceToRemove);
        }
        waitUntilInitialized();
        serviceToRemove.setUrn(null);
        serviceListener.childServiceRemoved((GeneiousService)serviceToRemove);
    }

    /**
     * Clears the special element stored under the new name before renaming, within one tree task.
     */
    public void renameFolder(String newName) throws DatabaseServiceException {
        FolderTree cache = sharedDatabaseContext.getFolderTree();
        cache.beginTask();
        try {
            dataAccessor.deleteSpecialElement(newName);
            setName(newName);
        } finally {
            cache.endTask();
        }
    }

    /**
     * Renames through the accessor and then updates the tree label.
     */
    @Override
    public void setName(String newName) {
        dataAccessor.setName(newName);
        waitUntilInitialized();
        serviceListener.serviceTreeLabelChanged();
    }

    /**
     * Folders with a folder-view document get a search overlay on the folder icon.
     */
    @Override
    protected Icons _getIcons() {
        Icons sourceIcons = StandardIcons.folder.getIcons();

        List<Icons> overlays = new ArrayList<Icons>();
        
        if(hasFolderViewUrn()) {
            overlays.add(StandardIcons.search.getIcons());
        }
        
        return new OverlayIcons(sourceIcons, overlays.toArray(new Icons[overlays.size()]));
    }

    /**
     * Builds HTML help text; the sharing paragraph is added only for pro licenses, and the menu
     * wording follows the platform.
     */
    @Override
    protected String _getHelp() {
        StringBuilder helpString = new StringBuilder();
        helpString.append("This folder is part of your Shared Database");
        helpString.append(" service. This service is used for the remote storage of documents that you have:<br><br>");
        helpString.append("&nbsp;&#149;&nbsp;moved from your local database<br>");
        helpString.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's shared folder<br>");
        helpString.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>");
        helpString.append("&nbsp;&#149;&nbsp;imported via File -> Import<br>");

        helpString.append("<br>You can copy documents from another database to a remote folder ");
        helpString.append("by copying and pasting.  Copy and paste are available from the Edit menu. ");
        helpString.append("You can also drag documents directly from the document table to the desired folder.");

        helpString.append("<br><br>");

        helpString.append("If you have the correct permissions remote folders can be created, deleted, renamed and moved by ");
        helpString.append(SystemUtilities.isMac() ? "holding ctrl and clicking" : "right-clicking");
        helpString.append(" on the appropriate folder in the Sources panel.");

        helpString.append("<br><br>");

        if(License.isProVersion()) {
            helpString.append(SystemUtilities.isMac() ? "Hold ctrl and click" : "Right-click").append(" on this folder and select 'Share Folder' to allow ");
            helpString.append("your contacts to search it over the Collaboration service.<br><br>");
            helpString.append("If you share a folder, its sub-folders are always also shared. Any ");
            helpString.append("folders you share can be searched by all your online contacts.");
            helpString.append("<br><br>");
        }

        return helpString.toString();
    }

    /**
     * Retrieval by URN uses no result adjuster, search fields or progress updates.
     */
    @Override
    protected final void _retrieve(URN[] documentURNs, RetrieveCallback callback) throws DatabaseServiceException {
        if(!isConnected()) {
            throw new DatabaseServiceException("Service is not connected", true);
        }
        sendDocuments(Arrays.asList(documentURNs), callback, null, null, false);
    }

    /**
     * A query retrieval waits out a Connecting state and fails if the database is not then
     * connected.
     */
    @Override
    protected final void _retrieve(Query query, RetrieveCallback callback, URN[] limitToURNs) throws DatabaseServiceException {
        if(!isConnected())
        throw new DatabaseServiceException("Service is not connected", true);

        // Sub-folders are included whenever the extended option is present at all; they are
        // searched only for a non-browse query.
        boolean includeSubfolders = query.getExtendedOptionValue("includeSubfolders") != null;
        boolean searchSubfolders = includeSubfolders && !query.isBrowse();

        FolderView folderView = getFolderView2();
        SearchResultAdjuster adjuster = new SearchResultAdjuster(this, searchSubfolders, folderView);
        configurePropertyFields(query, callback, searchSubfolders);

        // Parsed search fields may rewrite the query; when active they collect results themselves
        // instead of passing them straight to the callback.
        ServerSearchFields searchFields = new ServerSearchFields(callback);
        searchFields.parse(query);
        if(searchFields.active) {
            query = searchFields.rewriteQuery(query);
        }

        List<Integer> folderIds = QueryUtils.getTableIds(this, query);
        try {
            // Unindexed documents are counted only for non-empty searches not handled by the
            // search fields, and produce a final status warning when any exist.
            boolean showNotIndexedWarning = !QueryUtils.isEmptySearch(query) && !searchFields.active;
            int notIndexed = showNotIndexedWarning ? sharedDatabaseContext.connector.countUnindexed(sharedDatabaseContext.getLoadedCount()) : 0;

            List<URN> urnsToRetrieve = dataAccessor.queryDocumentUrns(folderIds, limitToURNs, query, callback);

            // The live callback is registered before documents are sent, so additions during
            // sending can also reach it.
            retrieveToCallback(callback, query, includeSubfolders, urnsToRetrieve);

            sendDocuments(urnsToRetrieve, callback, adjuster, searchFields, true);

            if(notIndexed > 0) {
                callback.setFinalStatus(". " + notIndexed +  " documents have not been indexed for searching yet, so may be missing from the results. Try again soon to include those results.", true);
            }
        }
        catch(DatabaseServiceException e) {
            // Errors are ignored once the database is disconnecting or disconnected
            if(sharedDatabaseContext.getStatus() != ConnectionStatus.Disconnected && sharedDatabaseContext.getStatus() != ConnectionStatus.Disconnecting) {
                throw e;
            }
        }
    }

    /**
     * A folder view supplies its own columns and sort field; otherwise columns come from the query
     * and the sub-folder setting.
     */
    private void configurePropertyFields(Query query, RetrieveCallback callback, boolean searchSubfolders) throws DatabaseServiceException {
        FolderView folderView = getFolderView2();
        if(folderView != null) {
            callback.setPropertyFields(folderView.getPropertyFields(), folderView.getDefaultSortingField());
        }
        else {
            callback.setPropertyFields(QueryUtils.getSearchFields(this, query, searchSubfolders), QueryUtils.getSearchTypeField(query));
        }
    }

    /**
     * Null unless the folder-view document exists and its loaded document is a FolderViewDocument.
     */
    private FolderView getFolderView2() throws DatabaseServiceException {
        FolderView folderView = null;
        AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
        if(folderViewDocument != null) {
            PluginDocument document = folderViewDocument.getDocumentOrNull();
            if(document instanceof FolderViewDocument) {
                folderView = ((FolderViewDocument)document).getFolderView();
            }
        }
        return folderView;
    }

    /**
     * Adds per-result properties: the sub-folder path when sub-folders were searched, and the
     * folder view's stored properties.
     */
    private static class SearchResultAdjuster implements SearchResultPropertiesAdjuster {
        ServerDatabaseService owner;
        private boolean includeFolderPath;
        private FolderView folderView;

        private SearchResultAdjuster(ServerDatabaseService owner, boolean includeFolderPath, FolderView folderView) {
            this.owner = owner;
            this.includeFolderPath = includeFolderPath;
            this.folderView = folderView;
        }

        private Map<URN, String> folderPaths = new HashMap<URN, String>();

        /**
         * Folders whose unique id does not contain the owner's id are ignored, and the owner's own
         * documents get no path. The path is the folder's unique id minus the owner's id and one
         * more character. For example, an owner id of length 4 gives a path starting at index 5.
         */
        public void recordFolderPath(ServerDatabaseInfo folderWithUrns, List<URN> urnsFromFolder) {
            if(!folderWithUrns.getUniqueID().contains(owner.getUniqueID())) {
                return;
            }
            if(!owner.getUniqueID().equals(folderWithUrns.getUniqueID())) {
                String path = folderWithUrns.getUniqueID().substring(owner.getUniqueID().length() + 1);
                for (URN urn : urnsFromFolder) {
                    folderPaths.put(urn, path);
                }
            }
        }

        public void adjustPropertyFields(List<DocumentField> propertyFields) {
        }

        /**
         * Folder-view properties are applied after the path, so they win on any shared key.
         */
        @Override
        public void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> properties) {
            if(includeFolderPath) {
                String path = folderPaths.get(document.getURN());
                if(path != null) {
                    properties.put(ServerDatabaseService.folderField.getCode(), path);
                }
            }
            if(folderView != null) {
                Map<String, Object> viewProperties = folderView.getPropertiesForDocument(document.getURN());
                if(viewProperties != null) {
                    properties.putAll(viewProperties);
                }
            }
        }
    }

    /**
     * Processes URNs in growing batches. For example 1200 URNs give ranges [0,250), [250,750) and
     * [750,1200), after which startIndex reaches 1200 and the loop ends. An empty list makes one
     * pass with an empty sub-list.
     */
    private void sendDocuments(List<URN> urnsToRetrieve, RetrieveCallback callback, SearchResultAdjuster adjuster, final ServerSearchFields searchFields, boolean updateProgress) throws DatabaseServiceException {
        waitUntilInitialized();
        Map<String, Object> extraCallbackProperties = new HashMap<String, Object>();
        int total = urnsToRetrieve.size();
        if(updateProgress) {
            callback.setStatus("", total, false, 0, 0, 0);
        }
        int batch = initialBatchSize;
        int startIndex = 0;
        int endIndex = batch;
        int size = urnsToRetrieve.size();

        do {
            if(endIndex > size) {
                endIndex = size;
            }
            List<URN> subList = urnsToRetrieve.subList(startIndex, endIndex);
            // Groups the batch's URNs by owning folder id so each folder can fetch its own
            // documents and cache them under its own id.
            Map<Integer, List<URN>> resultByDatabaseId = dataAccessor.getDocumentCounts(subList);
            for(Map.Entry<Integer, List<URN>> mapping : resultByDatabaseId.entrySet()) {
                // A canceled callback stops the current batch's groups; each later batch is still
                // grouped but stops at its first group.
                if(updateProgress && callback.isCanceled()) {
                    break;
                }

                ServerDatabaseInfo owningDatabase = findServiceByIdCached(mapping.getKey());
                // Ids that resolve to nothing or to a no-access placeholder are skipped.
                if(!(owningDatabase instanceof ServerDatabaseService)) {
                    continue;
                }
                List<URN> urns = mapping.getValue();
                if(adjuster != null) {
                    adjuster.recordFolderPath(owningDatabase, urns);
                }
                List<AnnotatedPluginDocument> documents = ((ServerDatabaseService) owningDatabase).retrieveDocuments(urns, callback);
                for(AnnotatedPluginDocument document : documents) {
                    if(searchFields != null && searchFields.active) {
                        searchFields.addResult(document);
                    } else {
                        if(adjuster != null) {
                            adjuster.adjustProperties(document, extraCallbackProperties);
                        }
                        callback.add(document, extraCallbackProperties);
                        if(updateProgress) {
                            callback.setStatus("", total, false, 0, 0, 0);
                        }
                    }
                }
            }
            // Increase batch size exponentially up to a threshold
            batch = Math.min(batch * 2, maxBatchSize);

            startIndex = endIndex;
            endIndex = startIndex + batch;
        } while(startIndex < size);

        // Collected search-field results are finished with the adjuster, and a canceled finish
        // ends retrieval with a cancellation exception.
        if(searchFields != null && adjuster != null && searchFields.active) {
            boolean isCanceled;
            try {
                isCanceled = searchFields.finish(adjuster);
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, "", false);
            }
            if(isCanceled) {
                throw new DocumentRetrievalCanceledException();
            }
        }
    }

    /**
     * The filtering callback stays registered for later changes only if it accepts them; flatten,
     * which is includeSubfolders, also registers it on every sub-folder.
     */
    private void retrieveToCallback(RetrieveCallback callback, Query query, boolean flatten, List<URN> urnsToRetrieve) {
        FilteringRetrieveCallback filterer = new FilteringRetrieveCallback(callback, query, this, urnsToRetrieve, getUrn());
        if(filterer.acceptsChangesAfterRetrieveCompletes(new CallbackRemovalListener(this, filterer))) {
            registerCallback(filterer, flatten);
        }
        filterer.markFinished();
    }

    /**
     * Unregisters the filtering callback from the folder it was registered on when the callback
     * signals it no longer wants changes.
     */
    private class CallbackRemovalListener implements SimpleListener {
        private ServerDatabaseService service;
        private FilteringRetrieveCallback callback;

        private CallbackRemovalListener(ServerDatabaseService service, FilteringRetrieveCallback callback) {
            this.service = service;
            this.callback = callback;
        }

        public void objectChanged() {
            service.unregisterCallback(callback);
        }
    }

    /**
     * Adds the callback here and, when flattening, recursively to every real sub-folder.
     */
    private void registerCallback(FilteringRetrieveCallback filterer, boolean flatten) {
        retrieveCallbacks.add(filterer);

        if(flatten) {
            for(GeneiousService gs : getChildServices()) {
                if(gs instanceof ServerDatabaseService) {
                    ((ServerDatabaseService) gs).registerCallback(filterer, flatten);
                }
            }
        }
    }

    /**
     * Removal recurses into sub-folders only for empty-query callbacks, matching
     * addChildFolderWithFlags, which registers only those on new folders.
     */
    private void unregisterCallback(FilteringRetrieveCallback filterer) {
        // Let pending additions finish before the callback is removed
        filterer.waitUntilFinished();
        retrieveCallbacks.remove(filterer);
        if(filterer.isEmptyQuery()) {
            for (GeneiousService child : getChildServices()) {
                if(child instanceof ServerDatabaseService) {
                    ((ServerDatabaseService) child).unregisterCallback(filterer);
                }
            }
        }
    }

    /**
     * Without live callbacks nothing is fetched and counts are recounted instead; otherwise
     * exactly one fetched document adjusts the counts directly and is returned.
     */
    AnnotatedPluginDocument retrieveDocument(URN urn, boolean updateDocumentCounts) throws DatabaseServiceException {
        if(retrieveCallbacks.isEmpty()) {
            if(updateDocumentCounts) {
                refreshFolderCounts();
            }
            return null; //no need to retrieve because no searches going on
        }
        List<AnnotatedPluginDocument> retrievedDocuments = retrieveDocuments(Collections.singletonList(urn), ProgressListener.EMPTY);
        if(retrievedDocuments.size() == 1) {
             AnnotatedPluginDocument document = retrievedDocuments.get(0);
            if(updateDocumentCounts) {
                adjustDocumentCounts(1, document.isUnread() ? 1 : 0);
            }
            return document;
        }
        return null;
    }

    /**
     * Looks in the static duplicate cache, then this folder's tree cache, and fetches the rest in
     * one accessor call. Cached hits come first in the result, in input order, then fetched
     * documents. Only fetched documents are cached and passed to live callbacks.
     */
    List<AnnotatedPluginDocument> retrieveDocuments(List<URN> documentURNs, Cancelable cancelable) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> returnedDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<URN> remainingUrns = new ArrayList<URN>();
        for(URN documentURN : documentURNs) {
            AnnotatedPluginDocument document = documentCache.get(documentURN);
            if(document != null) {
                returnedDocuments.add(document);
            } else {
                document = sharedDatabaseContext.getFolderTree().getCachedDocument(getFolderId(), documentURN);
                if(document == null) {
                    remainingUrns.add(documentURN);
                } else {
                    returnedDocuments.add(document);
                }
            }
        }
        List<TimestampedDocument> timestampedDocuments = dataAccessor.getDocuments(remainingUrns, cancelable);
        for (TimestampedDocument timestampedDocument : timestampedDocuments) {
            if(timestampedDocument == null) {
                continue;
            }
            // Documents of folders whose getUserId is 2 point at the root service, others at this
            // folder.
            timestampedDocument.document.setDatabase(getUserId() == 2 ? sharedDatabaseContext.getService() : this);
            sharedDatabaseContext.getFolderTree().cacheDocument(getFolderId(), timestampedDocument.document, timestampedDocument.modified);
            returnedDocuments.add(timestampedDocument.document);
            addToRetrieveCallbacks(timestampedDocument.document, Collections.<String, Object>emptyMap());
        }
        return returnedDocuments;
    }

    /**
     * Collects every descendant folder id depth first, excluding this folder's own id.
     */
    @Override
    public List<Integer> getFolderIds() {
        List<Integer> allIds = new ArrayList<Integer>();
        List<GeneiousService> children = getChildServices();
        for (GeneiousService child : children) {
            if(child instanceof ServerDatabaseInfo) {
                ServerDatabaseInfo dbInfo = (ServerDatabaseInfo) child;
                allIds.add(dbInfo.getFolderId());
                allIds.addAll(dbInfo.getFolderIds());
            }
        }
        return allIds;
    }

    private QueryField[] searchFields = new QueryField[0];

    /**
     * Returns the current fields at once; when connected, at most one background refresh runs at a
     * time because getAndSet lets only the first caller start it.
     */
    public QueryField[] getSearchFields() {
        if(sharedDatabaseContext.getStatus() == ConnectionStatus.Connected && !searchFieldsUpdating.getAndSet(true)) {
            new Thread("Update search fields for " + getName() + " from database") {
                @Override
                public void run() {
                    updateSearchFields();
                }
            }.start();
        }
        return searchFields;
    }

    AtomicBoolean searchFieldsUpdating = new AtomicBoolean(false);

    /**
     * Listeners hear about a change only when the new fields differ. A network error triggers a
     * reconnect and other errors show a dialog. The update flag is always reset so a later call
     * can try again.
     */
    private void updateSearchFields() {
        try {
            QueryField[] newFields = dataAccessor.getSearchFields();
            if(!Arrays.equals(searchFields, newFields)) {
                searchFields = newFields;
                List<DatabaseServiceListener> dbListeners = getDatabaseServiceListeners();
                for(DatabaseServiceListener listener : dbListeners) {
                    listener.fieldsChanged();
                }
            }
        } catch (BackendSystemAccessorException e) {
            e.printStackTrace();
            if(e.isNetworkConnectionError()) {
                sharedDatabaseContext.reconnect();
            }
            else {
                Dialogs.showMessageDialog(ProductInfo.getProductName() + " encountered an error while retrieving the search fields, " +
                        "so "+ProductInfo.getProductName()+" could not load all the possible search fields", "Message",
                        GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION );
            }
        } catch (DatabaseServiceException e) {
            Dialogs.showMessageDialog(ProductInfo.getProductName() + " encountered an error while retrieving the search fields, " +
                    "so "+ProductInfo.getProductName()+" could not load all the possible search fields", "Message",
                    GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION );
        }
        finally {
            searchFieldsUpdating.set(false);
        }
    }

    @Override
    public String getName() {
        return "Folder: " + dataAccessor.getName();
    }

    @Override
    public List<GeneiousService> getServices() {
        return getChildServices();
    }

    public String getDescription() {
        return getName() + ", a folder for storing documents in your remote database";
    }

    /**
     * Blocks while the context is Connecting, checking once a second, then reports whether it
     * ended Connected.
     */
    final boolean isConnected() {
        while(sharedDatabaseContext.getStatus() == ConnectionStatus.Connecting) {
            ThreadUtilities.sleep(1000);
        }
        return sharedDatabaseContext.getStatus() == ConnectionStatus.Connected;

    }

    /**
     * Counts are shown only when connected: 12 documents with 3 unread give "Name (12, <b>3
     * unread</b>)", with none unread "Name (12)". Folders whose properties cannot change are
     * italic, and unknown counts show "(counting...)".
     */
    public String getServiceTreeLabel(boolean cursorOver, boolean countsVisible) {
        String nameSource = getFolderName();
        ConnectionStatus status = sharedDatabaseContext.getStatus();
        if(status == ConnectionStatus.Disconnecting) {
            return nameSource + " (disconnecting...)";
        }
        if(countsVisible && status == ConnectionStatus.Connected) {
            // With the cursor away the counts include sub-folders; hovering shows this folder's
            // own counts.
            Integer total = countDocuments(!cursorOver, false, false);
            Integer unread = countDocuments(!cursorOver, true, false);

            if(total != null && unread != null) {
                String result = nameSource + " (";
                result += total;

                if(unread > 0) {
                    result += ", <b>" + unread  + " unread" + "</b>)";
                }
                else {
                    result += ")";
                }
                if(!allowChangingFolderProperties()) {
                    result = "<i>" + result + "</i>";
                }
                return result;
            }
            return nameSource + " (counting...)";
        }
        return nameSource;
    }

    /**
     * Any unknown count, here or in a sub-folder, makes the whole result null so the label shows
     * it is still counting.
     */
    private Integer countDocuments(boolean isCursorOver, boolean unreadOnly, boolean allFolders) {
        FolderCounterCache contentManager = sharedDatabaseContext.getContentManager();
        Integer total = contentManager.getCount(getFolderId(), unreadOnly, allFolders);
        if(total == null) {
            return null;
        }

        if(isCursorOver) {
            List<GeneiousService> childServices = getChildServices();
            for (GeneiousService childService : childServices) {
                if(childService instanceof ServerDatabaseService) {
                    ServerDatabaseService dbs = (ServerDatabaseService) childService;
                    Integer countDocuments = dbs.countDocuments(true, unreadOnly, allFolders);
                    if(countDocuments == null) {
                        return null;
                    }
                    total += countDocuments;
                }
            }
        }
        return total;
    }

    /**
     * A missing listener is tolerated only in headless runs.
     */
    void refreshServiceTreeLabel() {
        waitUntilInitialized();
        if(serviceListener != null) {
            serviceListener.serviceTreeLabelChanged();
        }
        else if(!ProductInfo.isHeadless()) {
            throw new IllegalStateException("ServiceListener is null when service is initialized.  Service is " + getUniqueID());
        }
    }

    /**
     * Only the root disconnects on shutdown; sub-folders do nothing.
     */
    public void _shutdown() {
        if(isReadOnly2()) {
            disconnect();
        }
    }

    /**
     * Marks the context Disconnecting, reports the root unavailable if it was initialized, removes
     * the license listener and stops monitoring. The connector is stopped only when the server is
     * not connected, then the context becomes Disconnected; non-root callers get an exception.
     */
    void disconnect() {
        if(isReadOnly2()) {
            sharedDatabaseContext.setStatus(ConnectionStatus.Disconnecting);
            if(initialized) {
                serviceListener.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
            }
            License.removeLicenseTypeChangeListener(licenseListener);
            sharedDatabaseContext.getFolderTree().stopMonitoring();
            if(!sharedDatabaseContext.isServerConnected()) {
                sharedDatabaseContext.connector.stop();
                sharedDatabaseContext.connector.shutdown();
            }
            sharedDatabaseContext.setStatus(ConnectionStatus.Disconnected);
            return;
        }
        throw new UnsupportedOperationException("Can only disconnect the root shared database service");
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    ServerDatabaseInfo findServiceById(int id) {
        return findService(id, false);
    }

    ServerDatabaseInfo findServiceByIdCached(int id) {
        return findService(id, true);
    }

    /**
     * Id 1 is always the root, and non-root folders delegate to the root. The cached search checks
     * the root's hidden folder map before walking the tree.
     */
    private ServerDatabaseInfo findService(int id, boolean isCached) {
        if(id == rootServiceId) {
            return sharedDatabaseContext.getService();
        }
        else if(!isReadOnly2()) {
            return sharedDatabaseContext.getService().findService(id, isCached);
        }
        if(isCached) {
            synchronized (childServicesByName) {
                for (ServerDatabaseService child : childServicesByName.values()) {
                    if(child.getFolderId() == id) {
                        return child;
                    }
                }
            }
        }
        return findServiceRecursive(id);
    }

    @Override
    public GeneiousService getGeneiousService() {
        return getParentService();
    }

    @Override
    public boolean isReadOnly2() {
        return parentDatabase == null;
    }
    
    /**
     * Depth-first search under the context lock; no-access placeholders can match by id but are
     * not descended into.
     */
    private ServerDatabaseInfo findServiceRecursive(int id) {
        synchronized (sharedDatabaseContext.getLock()) {
            ServerDatabaseInfo result;
            List<GeneiousService> children = getChildServices();
            for (GeneiousService child : children) {
                if(child instanceof ServerDatabaseService) {
                    ServerDatabaseService realService = (ServerDatabaseService) child;
                    if(realService.getFolderId() == id) {
                        result = realService;
                        return result;
                    }
                    result = realService.findServiceRecursive(id);
                    if(result != null) {
                        return result;
                    }
                }
                else if(child instanceof NoAccessServerDatabaseService) {
                    NoAccessServerDatabaseService ndb = (NoAccessServerDatabaseService) child;
                    if(ndb.getFolderId() == id) {
                        result = ndb;
                        return result;
                    }
                }
            }
            return null;
        }
    }

    /**
     * The root offers the context's setup actions, other folders a change-group action when the
     * user may delete in the EVERYBODY group or the folder's group, and every folder gets the
     * administration action.
     */
    protected List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        int groupOfSelectedResultSet = dataAccessor.getRootId();
        boolean canChangeRoot = sharedDatabaseContext.isDeletable(SpecialGroup.EVERYBODY.sortOrder);
        boolean serverAccessible = canChangeRoot || sharedDatabaseContext.hasLoadedItems();
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        result.add(new GeneiousAction.Divider());
        if(isReadOnly2()) {
            List<GeneiousAction> setupActions = sharedDatabaseContext.createActions(true);
            result.addAll(setupActions);
        }
        else {
            if(canChangeRoot || sharedDatabaseContext.isDeletable(groupOfSelectedResultSet)) {
                GeneiousAction changeGroupAction = AdminActions.createChangeFolderGroupAction(
                        this,
                        sharedDatabaseContext.connector.getPreferences(),
                        sharedDatabaseContext.getFolderTree(),
                        sharedDatabaseContext.getLoadedCount(),
                        getFolderId(),
                        getFolderName(),
                        groupOfSelectedResultSet,
                        0.7);
                result.add(changeGroupAction);
            }
        }
        GeneiousAction administrationAction = AdminActions.createAdministrationAction(sharedDatabaseContext.connector, sharedDatabaseContext.getLoadedCount(), serverAccessible, canChangeRoot).setInPopupMenu(true, 0.71);
        result.add(administrationAction);
        // Renumbers every action, replacing the positions given above; for example three actions
        // get 0.61, 0.62 and 0.63.
        setPopupPositions(result, 0.6, 0.01);
        return result;
    }

    /**
     * Adds the interval before each action, so the first one is placed at currentPriority plus one
     * interval.
     */
    static void setPopupPositions(List<GeneiousAction> result, double currentPriority, double interval) {
        for (GeneiousAction geneiousAction : result) {
            currentPriority += interval;
            geneiousAction.setInPopupMenu(true, currentPriority);
        }
    }

    @Override
    public String toString() {
        return "ServerDatabaseService[name=" + dataAccessor.getName() + ", host=" + "" + ", group " + dataAccessor.getRootId();
    }

    /**
     * Name of the hidden folder that stores folder-view documents copied in from elsewhere.
     */
    static final String folderViewHiddenFolderName = "hidden_folder_for_folder_view_documents";

    /**
     * Adds this folder then its descendants in pre-order; a read-only folder fails at once, and a
     * no-access child fails only when deleting.
     */
    private void collectAllFolderIds(List<Integer> folderIds, boolean isDeleting) throws DatabaseServiceException {
        if(isReadOnly()) {
            throw new DatabaseServiceException("Permission denied to " + getName(), false);
        }
        folderIds.add(dataAccessor.getDatabaseId());
        List<GeneiousService> children = getChildServices();
        for(GeneiousService child : children) {
            if(child instanceof ServerDatabaseService) {
                ServerDatabaseService dbs = (ServerDatabaseService) child;
                dbs.collectAllFolderIds(folderIds, isDeleting);
            } else if(isDeleting) {
                if(child instanceof NoAccessServerDatabaseService) {
                    throw new DatabaseServiceException("Permission denied to " + child.getName(), false);
                }
            }
        }
    }

    List<Integer> getAllFolderIds(boolean isDeleting) throws DatabaseServiceException {
        List<Integer> ids = new ArrayList<Integer>();
        collectAllFolderIds(ids, isDeleting);
        return ids;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * The document's folder is looked up before saving so the additional-XML timestamp can be
     * cached under that folder's id; a location that is not a server folder skips the cache
     * update.
     */
    @Override
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean deleteExisting, Map<String, ElementProvider> documentXml, ProgressListener progress) throws DatabaseServiceException {
        WritableDatabaseService location = getDocumentLocation(document.getURN());
        FolderTree folderTree = sharedDatabaseContext.getFolderTree();
        folderTree.beginTask();
        try {
            Timestamp saveTime = dataAccessor.saveAdditionalXml(document.getURN(), documentXml, deleteExisting, progress);
            if(location instanceof ServerDatabaseInfo) {
                folderTree.setDocumentAdditionalTimestamp(((ServerDatabaseInfo)location).getFolderId(), document.getURN(), deleteExisting, saveTime);
            }
        } finally {
            folderTree.endTask();
        }
    }

    /**
     * Reads the XML entries and records their timestamp under the document's folder the same way
     * saving does.
     */
    @Override
    public Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document, List<String> stringIds, boolean deleteExisting, ProgressListener progress) throws DatabaseServiceException {
        WritableDatabaseService location = getDocumentLocation(document.getURN());
        TimestampedEntries result = dataAccessor.getAdditionalXmlStreams(document.getURN(), stringIds, deleteExisting, progress);
        if(location instanceof ServerDatabaseInfo) {
            sharedDatabaseContext.getFolderTree().setDocumentAdditionalTimestamp(((ServerDatabaseInfo)location).getFolderId(), document.getURN(), deleteExisting, result.getTimestamp());
        }
        return result.getEntries();
    }

    @Override
    public List<String> getAdditionalPerDocumentXmlKeys(boolean deleteExisting, ProgressListener progress) throws DatabaseServiceException {
        return dataAccessor.listDocumentUrns(deleteExisting, progress);
    }

    /**
     * An existing child of that name is an error, and a null from createChildFolder, such as for a
     * read-only parent, is turned into an error.
     */
    @Override
    public WritableDatabaseService createFolderViewFolder(String name, AnnotatedPluginDocument document) throws DatabaseServiceException {
        if(getChildService(name) != null) {
            throw new DatabaseServiceException("Folder " + name + " already exists", false);
        }
        WritableDatabaseService newFolder = createChildFolder(name);
        if(newFolder == null) {
            throw new DatabaseServiceException("Failed to create folder named " + name, false);
        }
        newFolder.setFolderViewDocument(document, ProgressListener.EMPTY);
        return newFolder;
    }

    /**
     * A document not already in this database is first copied into the folder-view hidden folder,
     * so progress is split into two subtasks instead of one. A null copy, such as after a cancel,
     * leaves the URN unchanged.
     */
    @Override
    public void setFolderViewDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        WritableDatabaseService location = getDocumentLocation(document.getURN());
        CompositeProgressListener composite = new CompositeProgressListener(progress, location == null ? 2 : 1);
        if(location == null) {
            composite.beginSubtask();
            WritableDatabaseService folderViewDocumentFolder = getHiddenFolder(folderViewHiddenFolderName, false);
            document = folderViewDocumentFolder.addDocumentCopy(document, composite);
        }
        composite.beginSubtask();
        if(document != null) {
            dataAccessor.refreshDocument(document, composite);
            document.setDatabase(this);
            setUrn(document.getURN());
        }
    }

    /**
     * Atomic because getters and setUrn can run on different threads; a non-null value means this
     * folder has a folder-view document.
     */
    private final AtomicReference<URN> folderViewUrn = new AtomicReference<URN>();
    /**
     * Set only through setTestAssigner during tests; while null the superclass assigner is used.
     */
    private static String assignerOverride;

    @Override
    public URN getUrn() {
        return folderViewUrn.get();
    }

    /**
     * Updates icons once the listener exists and tells every database listener that browsable
     * contents changed.
     */
    @Override
    public void setUrn(URN urn) {
        folderViewUrn.set(urn);
        if(serviceListener != null) {
            serviceListener.iconsChanged();
        }
        List<DatabaseServiceListener> dbListeners = getDatabaseServiceListeners();
        for (DatabaseServiceListener listener : dbListeners) {
            listener.browsableContentsChanged();
        }
    }

    private boolean hasFolderViewUrn() {
        return folderViewUrn.get() != null;
    }

    /**
     * Fetches the document from the folder-view hidden folder and points it at this folder. No
     * match returns null, more than one raises IllegalStateException, and a permission error gets
     * advice appended to its message.
     */
    @Override
    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        try{
            URN urn = folderViewUrn.get();
            if(urn == null) {
                return null;
            }
            WritableDatabaseService subFolder = getHiddenFolder(folderViewHiddenFolderName, false);
            List<AnnotatedPluginDocument> matchingDocuments = ((ServerDatabaseService)subFolder).retrieveDocuments(Collections.singletonList(urn), ProgressListener.EMPTY);
            if(matchingDocuments.size() == 1) {
                AnnotatedPluginDocument document = matchingDocuments.get(0);
                document.setDatabase(this);

                return document;
            }
            if(!matchingDocuments.isEmpty()) {
                throw new IllegalStateException("More than one document for URN " + folderViewUrn.toString());
            }
        } catch(BackendSystemAccessorException e) {
            String message = e.getMessage();
            if(message.contains("permission denied")) {
                message += "\n\nPlease ask your system administrator to grant you the correct permissions.";
            }
            throw new DatabaseServiceException(e, message, false);
        }
        return null;
    }

    /**
     * Fails outside test runs.
     */
    static void setTestAssigner(String assigner) {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This method should only be used for tests");
        }
        ServerDatabaseService.assignerOverride = assigner;
    }

    @Override
    protected String getAssignerForCreatingUrn() {
        return assignerOverride != null ? assignerOverride : super.getAssignerForCreatingUrn();
    }
}
