/*
 * Represents one folder of a remote document database as a writable service node in a folder tree.
 * The root instance connects through a ServerContext shared by all folders, loads the folder
 * information and builds the child services, while hidden folders are held in a name map on the
 * root. Each folder sends storage work to its own FolderStore and records changes in the context's
 * shared index, whose monitor also serves as the lock for most changes. Retrieval groups URNs by
 * folder and returns cached or fetched documents in growing batches. It also registers
 * RetrieveSession objects so that later additions and removals reach searches that are still open.
 * Many methods wait on the initialized flag, which initialize sets once the child records have
 * been added.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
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
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.admin.AccessLevels;
import com.nordedex.plugins.serverDatabase.admin.ServerActions;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * A writable database service that is backed by a database server.
 * <p/>
 * This class shouldn't be instantiated by another other than the root folder (the one selected during configuration).
 * All child folders will be passed a reference to the configured ServerContext to enable them to access the server.
 */
public class ServerDatabaseService extends WritableDatabaseService implements FolderNode {
    /**
     * Field code that FolderUrnAdjuster uses to put a document's subfolder path into search result
     * properties when a query includes subfolders.
     */
    public static DocumentField folderField = DocumentField.createStringField("Folder", "The folder this document is in", "document_folder");
    /**
     * Server-supplied folder information that initialize uses to create child services. The root
     * loads it for folder 1, and children receive it through the FolderInfo constructor. It is set
     * back to null at the end of initialize.
     */
    private FolderInfo folderRecord = null;
    /**
     * Null only for the root, which is how isRoot decides. isDeleted also relies on it to exempt
     * the root.
     */
    private final ServerDatabaseService parentFolder;
    /**
     * Set true at the end of initialize, or directly by createHiddenFolder. waitForInitialization
     * polls this flag until it becomes true.
     */
    private boolean initialized = false;
    /**
     * Server access for this folder, carrying its name, group and folder id. Renames and group
     * changes update it in place.
     */
    FolderStore store;

    /**
     * Assigned in initialize. Most methods that notify it call waitForInitialization first, so the
     * assignment has happened before use.
     */
    private GeneiousServiceListener serviceListener;
    /**
     * Hidden folders keyed by name. They are filled through createHiddenFolder, whose shown
     * callers only invoke it on the root. refreshFolderCounts checks the root's map to skip tree
     * label updates for hidden folders.
     */
    private final Map<String, ServerDatabaseService> foldersByName = new HashMap<String, ServerDatabaseService>();
    /**
     * Open search sessions that this folder forwards added and removed documents to. The list is
     * synchronized, and every iteration below is wrapped in a synchronized block on it, as a
     * synchronizedList requires.
     */
    private final List<RetrieveSession> retrieveCallbacks = Collections.synchronizedList(new LinkedList<RetrieveSession>());
    /**
     * Shared by every folder of one server database. It holds the session, the document index, the
     * counts, the root service and the access checks.
     */
    final ServerContext context;
    /**
     * Controls the search overlay drawn by _getIcons. It is set in initialize and in
     * setFolderViewDocument.
     */
    private boolean hasFolderViewDocument = false;
    /**
     * Registered by the root in initialize and removed in _shutdown. On a license type change it
     * asks the tree to redraw icons.
     */
    private final SimpleListener licenseListener = new SimpleListener() {
        public void objectChanged() {
            if(serviceListener != null) serviceListener.iconsChanged();
        }
    };

    /**
     * Creates a service with no parent
     *
     * @param context the configuration settings for this service
     */
    public ServerDatabaseService(ServerContext context, String rootName) {
        // The root uses folder id 1 and the owner access level as its group. It registers itself
        // on the context so that child folders and findFolder can reach it.
        this(null, context, 1, AccessLevels.ownerLevel.id, rootName);
        context.setRootService(this);
    }

    /**
     * @param parent     The parent of this service
     * @param context    The configuration for this service
     * @param folderInfo The FolderInfo the server returned for this folder
     */
    private ServerDatabaseService(ServerDatabaseService parent, ServerContext context, FolderInfo folderInfo) {
        // Keeps the FolderInfo so that this child's initialize can create its own children from
        // the child info the server returned.
        this(parent, context, folderInfo.getRecord().id, folderInfo.getRecord().group, folderInfo.getRecord().name);
        this.folderRecord = folderInfo;
    }

    /**
     * Only stores references and builds the FolderStore. No server call is made here, and setup
     * happens later in initialize.
     */
    private ServerDatabaseService(ServerDatabaseService parent, ServerContext context, int folderId, int groupId, String folderName) {
        this.context = context;
        this.parentFolder = parent;
        store = new FolderStore(context, folderName, groupId, folderId);
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    public int getFolderId() {
        return store.getId();
    }

    public int getGroup() {
        return store.getGroup();
    }

    /**
     * Remote folders can be given differing or access to be shared with different sets of users.
     *
     * @param group See {@link com.nordedex.plugins.serverDatabase.admin.AccessLevels} for a list of groups.
     */
    public void setGroup(int group) {
        // The old writability is captured before the group changes, so icons are redrawn only when
        // read-only status actually flips.
        boolean wasReadOnly = isReadOnly();
        store.setGroup(group);
        if(isReadOnly() != wasReadOnly) {
            serviceListener.iconsChanged();
        }
    }

    public boolean isReadOnly() {
        // Read-only status depends solely on whether the context may write to the current group.
        // It therefore changes whenever setGroup changes the group.
        return !context.canWrite(store.getGroup());
    }

    public void refreshIcons() {
        // Skips folders in group 2, the group createHiddenFolder gives to hidden folders. Other
        // folders wait for initialization so that serviceListener is assigned before use.
        if(getGroup() != 2) {
            waitForInitialization();
            serviceListener.iconsChanged();
        }
    }

    /**
     * Runs its body only once. The root connects, loads folder 1, creates services for existing
     * hidden folders and makes sure the documentsOnlyReferenced folder exists. Each folder holding
     * FolderInfo then announces its children and registers itself in the index. The root then
     * waits for the whole tree before reporting Connected and committing the index.
     */
    protected void initialize(GeneiousServiceListener serviceListener) {
        if(initialized) {
            return;
        }
        super.initialize(serviceListener);
        this.serviceListener = serviceListener;
        if(isRoot()) {
            // The status moves to Connecting before the blocking connect call. It is replaced by
            // Connected only after the whole tree is ready.
            context.setConnectionStatus(ConnectionStatus.Connecting);
            License.addWeakLicenseTypeChangeListener(licenseListener);
            try {
                context.connect();
                // Folder id 1 is the id the public constructor gives the root.
                folderRecord = context.session.loadFolderInfo(1);
                // Runs before getHiddenFolder, so hidden folders that already exist are found in
                // foldersByName instead of being looked up on the server one by one.
                loadChildFolders();
                //Make sure the "documentsOnlyReferenced" hidden folder exists
                getHiddenFolder("documentsOnlyReferenced", false);
            }
            catch(final DatabaseServiceException exception) {
                // The dialog runs on its own thread, so the disconnect and return below do not
                // wait for the user to close it.
                new Thread("Show error dialog") {
                    @Override
                    public void run() {
                        // Lowercases the message before matching, so "Permission Denied" in any
                        // letter case selects the permissions dialog.
                        if(exception.getMessage().toLowerCase().contains("permission denied")) {
                            Dialogs.showMessageDialog("Permission denied, please contact your system administrator and " +
                                    "make sure you have SELECT, INSERT, UPDATE rights on all " + com.nordedex.geneious.common.f.c() + " database tables.",
                                    "Permission Denied", null, Dialogs.DialogIcon.WARNING);
                        }
                        else {
                            com.nordedex.geneious.common.r.a("Error initialising " + ServerDatabaseService.this.getName() + ", service will be disconnected", exception);
                        }
                    }
                }.start();
                // Returning here leaves initialized false and never adds child services for this
                // root.
                context.disconnect();
                return;
            }
        }
        // Folders built by addChildRecords carry FolderInfo. Folders made by addChildFolder or
        // createHiddenFolder have none and skip straight to marking themselves initialized.
        if(folderRecord != null) {
            FolderRecord record = folderRecord.getRecord();
            final List<FolderInfo> children = folderRecord.getChildInfo();
            addChildRecords(children);
            // Registered as a non-hidden folder. Its writability comes from the record's group.
            context.getIndex().addFolder(this, record.timestamp, getUniqueID(), false, context.canWrite(record.group));
        }
        if(isRoot()) {
            // Polls every 100 ms until every descendant reports initialized, so Connected is set
            // only once the visible tree has been built.
            waitForChildrenReady();
            context.setConnectionStatus(ConnectionStatus.Connected);
        }
        // Set before the folder view lookup below, so calls that wait for initialization do not
        // block that lookup.
        initialized = true;
        if(isRoot()) {
            context.getIndex().commit();
        }
        // The loaded information is no longer needed once the children have been announced.
        folderRecord = null;
        //Initialise all the stuff needed to handle folder view documents
        try {
            // A failure here is only logged, and the folder is then shown without the search
            // overlay.
            hasFolderViewDocument = getFolderViewDocument() != null;
        } catch(DatabaseServiceException e) {
            e.printStackTrace();

        }
        // A folder view document adds the search overlay, so icons are redrawn once it is known to
        // exist.
        if(hasFolderViewDocument) {
            serviceListener.iconsChanged();
        }
    }

    /**
     * Loads the hidden folders. Does nothing unless called on the root.
     *
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     */
    private void loadChildFolders() throws DatabaseServiceException {
        // Compares against the context's registered root rather than using isRoot.
        if(!this.equals(context.getRootService())) {
            return;
        }
        // Only names missing from the map get a new hidden folder service, so repeated calls do
        // not create duplicates.
        List<FolderRecord> records = store.listChildFolders(context.getUserId());
        synchronized(foldersByName) {
            for(FolderRecord record : records) {
                if(!foldersByName.containsKey(record.name)) {
                    createHiddenFolder(record.id, record.name, record.timestamp);
                }
            }
        }
    }

    /**
     * Pushes the index's pending changes; _shutdown does the same on the root.
     */
    final void flushChanges() {
        context.getIndex().flush();
    }

    /**
     * Polls every 100 ms with no timeout, until areChildrenReady holds for the whole subtree.
     */
    private void waitForChildrenReady() {
        while(!areChildrenReady()) {
            ThreadUtilities.sleep(100);
        }
    }

    /**
     * Synchronized read of the flag, used by areChildrenReady when checking child folders.
     */
    synchronized boolean isInitialized() {
        return initialized;
    }

    private boolean isDeleted() throws DatabaseServiceException {
        // A non-root folder with no parent service counts as deleted unless its name is listed as
        // a hidden folder. getHiddenFolderNames returns an empty array while disconnected, so then
        // no name is exempt.
        return getParentService() == null && parentFolder != null && !Arrays.asList(getHiddenFolderNames()).contains(getFolderName());
    }

    /**
     * Depth-first check. A ServerDatabaseService child must have ready children and be initialized
     * itself. A NoAccessServerDatabaseService only needs its own flag. Other child types are
     * ignored.
     */
    boolean areChildrenReady() {
        for(GeneiousService service : getChildServices()) {
            if(service instanceof ServerDatabaseService) {
                ServerDatabaseService folder = (ServerDatabaseService)service;
                if(!folder.areChildrenReady()) {
                    return false;
                }
                if(!folder.isInitialized()) {
                    return false;
                }
            } 
            else if (service instanceof NoAccessServerDatabaseService && !((NoAccessServerDatabaseService) service).isInitialized()) {
                return false;
            }
        }
        return true;
    }

    void addChildRecord(FolderInfo childFolder) {
        // Waits so that serviceListener is assigned before addChildRecords notifies it.
        waitForInitialization();
        List<FolderInfo> children = Collections.singletonList(childFolder);

        addChildRecords(children);
    }


    /**
     * For an accessible group, an existing child of the same name is reused, otherwise a new
     * service is built. Inaccessible hidden-level folders are left out entirely. Any other
     * inaccessible folder becomes a NoAccessServerDatabaseService placeholder. The listener is
     * told about each one, reused services included.
     */
    private void addChildRecords(List<FolderInfo> children) {
        for(FolderInfo info : children) {
            FolderRecord record = info.getRecord();
            String folderName = record.name;
            int folderGroup = record.group;
            GeneiousService service;
            if(context.hasAccess(folderGroup)) {
                service = getChildService(folderName);
                if(service == null) {
                    service = new ServerDatabaseService(this, context, info);
                }
            }
            else {
                if(folderGroup == AccessLevels.hiddenLevel.id) {
                    continue;
                }
                service = new NoAccessServerDatabaseService(info, context);
            }
            serviceListener.childServiceAdded(service);
        }
    }

    @Override
    public int getDocumentCount(boolean includeSubfolders) {
        // countDocuments returns null while counts are unknown, and that is reported here as 0.
        // Unsynchronised documents are counted, and not only unread ones.
        Integer count = countDocuments(includeSubfolders, false, true);
        if(count == null) {
            return 0;
        }
        return count;
    }


    /**
     * Hidden folders are resolved only on the root. The index lock is taken before the map lock,
     * so the server lookup or creation and the map insert happen as one step. For example, the
     * first call for a name finds or creates the server folder and builds its service, and later
     * calls return the same service from the map.
     */
    public WritableDatabaseService _getHiddenFolder(String name, boolean createIfNeeded) throws DatabaseServiceException {
        final ServerDatabaseService rootService = context.getRootService();
        if(this != rootService) {
            //Hidden folders always live under the root
            return rootService.getHiddenFolder(name, createIfNeeded);
        }

        ServerDatabaseService hidden;
        synchronized(context.getIndex()) {
            synchronized(foldersByName) {
                hidden = foldersByName.get(name);
                if(hidden == null) {
                    context.connect();
                    // The server is asked to find the folder first. createFolder is tried only
                    // when the lookup returns null.
                    FolderRecord folderRecord = store.findFolder(name, createIfNeeded, context.getUserId());
                    if(folderRecord == null) {
                        folderRecord = store.createFolder(name, createIfNeeded, context.getUserId());
                    }
                    hidden = createHiddenFolder(folderRecord.id, name, folderRecord.timestamp);
                }
            }
        }
        return hidden;
    }

    /**
     * Builds a service with the root as parent and group 2, but does not announce it to the
     * service listener, so it stays out of the visible tree. Its unique id is the root id, a slash
     * and the name: root id "R" and name "x" give "R/x". It is marked initialized directly so that
     * waits on it return.
     */
    ServerDatabaseService createHiddenFolder(int folderId, String folderName, Timestamp folderTimestamp) {
        ServerDatabaseService folder = new ServerDatabaseService(context.getRootService(), context, folderId, 2, folderName);
        foldersByName.put(folderName, folder);
        String uniqueID = getRootUniqueId() + "/" + folderName;
        context.getIndex().addFolder(folder, folderTimestamp, uniqueID, true, true);
        folder.initialized = true;
        return folder;
    }

    /**
     * Returns the names of the hidden folders
     *
     * @return the names of the hidden folders, or an empty array when not connected
     *
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          if the list cannot be retrieved.
     */
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        // While disconnected this returns an empty array instead of contacting the server, which
        // also affects isDeleted.
        if(!isConnected()) {
            return new String[0];
        }
        return store.listHiddenFolderNames();
    }

    /**
     * The element name is the session's next id written as a decimal string. The store write and
     * the index record share the index lock so they stay paired. Listeners are notified after the
     * lock is released.
     */
    public String addHiddenElement(Element element, ProgressListener progress) throws DatabaseServiceException {
        String name = "" + context.session.nextId();

        synchronized(context.getIndex()) {
            Timestamp timestamp = store.createHiddenElement(name, element, progress);
            context.getIndex().recordChange(getFolderId(), name, timestamp);
        }
        notifyHiddenElementsChanged();
        return name;
    }

    /**
     * Works as an upsert: an existing name is updated and an unknown name is created. Either way
     * the resulting timestamp is recorded in the index.
     */
    public void addHiddenElement(String name, Element element, ProgressListener progress) throws DatabaseServiceException {
        synchronized(context.getIndex()) {
            Timestamp timestamp;
            if(store.getHiddenElement(name) != null) {
                timestamp = store.updateHiddenElement(element, name);
            } else {
                timestamp = store.createHiddenElement(name, element, progress);
            }

            context.getIndex().recordChange(getFolderId(), name, timestamp);
        }
        notifyHiddenElementsChanged();
    }

    void notifyHiddenElementsChanged() {
        for (DatabaseServiceListener databaseServiceListener : getDatabaseServiceListeners()) {
            databaseServiceListener.hiddenElementsChanged();
        }
    }

    /**
     * Returns the XML element with the given name
     *
     * @param name     used to retrieve the element
     * @param progress for cancelling and displaying the progress of the operation
     * @return the XML element
     *
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          if the element doesn't exist or can't be retrieved
     */
    public Element getHiddenElement(String name, ProgressListener progress) throws DatabaseServiceException {
        // The store returns null for an unknown name, and that is turned into a non-fatal
        // DatabaseServiceException here.
        Element result = store.getHiddenElement(name);
        if(result == null) {
            throw new DatabaseServiceException("No hidden element with name: " + name, false);
        }
        return result;
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        return store.listHiddenElementNames();
    }

    public void updateHiddenElement(String name, Element newElement, ProgressListener progress) throws DatabaseServiceException {
        synchronized(context.getIndex()) {
            Timestamp timestamp = store.updateHiddenElement(newElement, name);
            context.getIndex().recordChange(getFolderId(), name, timestamp);
        }
        notifyHiddenElementsChanged();
    }

    public void removeHiddenElement(String name) throws DatabaseServiceException {
        boolean removed;
        synchronized(context.getIndex()) {
            // The index records a null timestamp for the name whether or not anything was removed.
            // Listeners are notified only when the store reports a removal.
            removed = store.removeHiddenElement(name);
            context.getIndex().recordChange(getFolderId(), name, null);
        }
        if(removed) {
            notifyHiddenElementsChanged();
        }
    }

    @Override
    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument adoc, ProgressListener progressListener) throws DatabaseServiceException {
        // A plain copy is the same as a copy with an empty property map.
        return _addDocumentCopyWithProperties(adoc, progressListener, Collections.<String, Object>emptyMap());
    }

    @Override
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument adoc, ProgressListener progressListener, Map<String, Object> properties) throws DatabaseServiceException {
        // The deleted check runs before the index lock is taken.
        if(isDeleted()) {
            throw new DatabaseServiceException("Cannot add document to a deleted folder", false);
        }
        synchronized(context.getIndex()) {
            DocumentRecord record = store.addDocument(this, adoc, progressListener);
            // When the operation is cancelled or the store returns no record, this returns null
            // without notifying anyone.
            if(progressListener.isCanceled() || record == null) {
                return null;
            }
            // Called while still holding the index lock, so the index entry and the session
            // updates follow the store write without interleaving.
            onDocumentAddedWithProperties(record.document, record.timestamp, properties);
            return record.document;
        }
    }

    AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, AtomicReference<Element> documentOptions, ElementProvider elementProvider) throws DatabaseServiceException {
        return duplicateDocumentAndDealWithReferencedDocuments(document, elementProvider, documentOptions);
    }

    protected void onDocumentAdded(AnnotatedPluginDocument doc, Timestamp timestamp) {
        onDocumentAddedWithProperties(doc, timestamp, Collections.<String, Object>emptyMap());
    }

    protected void onDocumentAddedWithProperties(AnnotatedPluginDocument doc, Timestamp timestamp, Map<String, Object> properties) {
        // Counts are invalidated first. Then, under the index lock, non-empty properties are
        // stored in the folder view and the view document is saved, with errors ignored. The
        // document is passed to every open session and recorded in the index.
        refreshFolderCounts();
        synchronized(context.getIndex()) {
            try {
                AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
                FolderView folderView = getFolderView2();
                if(folderViewDocument != null && folderView != null && !properties.isEmpty()) {
                    folderView.addDocumentProperties(doc.getURN(), properties);
                    folderViewDocument.saveDocument();
                }
            } catch(DatabaseServiceException e) {
                //We can't do anything about this here.  Don't know what to do nor what went wrong
            }

            synchronized(retrieveCallbacks) {
                for(RetrieveSession retrieveCallback : retrieveCallbacks) {
                    retrieveCallback.add(doc, properties);
                }

                context.getIndex().recordChange(getFolderId(), doc, timestamp);
            }
        }
    }

    protected void onDocumentRemoved(AnnotatedPluginDocument doc) {
        // The index entry is removed before the folder view and the sessions are updated. Counts
        // are refreshed last.
        context.getIndex().removeDocument(doc.getURN());
        try {
            AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
            FolderView folderView = getFolderView2();
            if(folderViewDocument != null && folderView != null) {
                folderView.removeDocumentProperties(doc.getURN());
                folderViewDocument.saveDocument();
            }
        } catch(DatabaseServiceException e) {
            //We can't do anything about this here.  Don't know what to do nor what went wrong
        }
        synchronized(retrieveCallbacks) {
            for(RetrieveSession retrieveCallback : retrieveCallbacks) {
                retrieveCallback.remove(doc);
            }
        }
        refreshFolderCounts();
    }

    protected void onDocumentCountChanged(int oldCount) {
        // A previous count of zero triggers no refresh.
        if(oldCount > 0) {
            refreshFolderCounts();
        }
    }

    /**
     * Referenced-only copies are stored in the hidden documentsOnlyReferenced folder. That folder,
     * not this one, is notified of the addition.
     */
    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        synchronized(context.getIndex()) {
            ServerDatabaseService folder = (ServerDatabaseService)getHiddenFolder("documentsOnlyReferenced", false);
            DocumentRecord record = folder.store.addDocument(folder, document, progressListener);
            if(record == null) {
                return null;
            }
            folder.onDocumentAdded(record.document, record.timestamp);
            return record.document;
        }
    }

    @Override
    protected void _removeDocument(AnnotatedPluginDocument adoc, ProgressListener progressListener) throws DatabaseServiceException {
        // A cancelled operation returns silently without removing anything.
        if(progressListener.isCanceled()) {
            return;
        }
        DatabaseService database = adoc.getDatabase();
        // The document must belong to a ServerDatabaseService with the same root id, meaning the
        // same server database; anything else throws IllegalStateException.
        if(!(database instanceof ServerDatabaseService) || !((ServerDatabaseService)database).getRootUniqueId().equals(getRootUniqueId())) {
            throw new IllegalStateException("Trying to delete document that is not contained within this database.\nRoot id of this database=" + getRootUniqueId()
                    + "\nDocument location=" + (database == null ? "null" : database.getUniqueID())
            );
        }
        // When the document is attributed to the root but getDocumentLocation finds no writable
        // folder for it, its folder id is looked up among cached folders, including hidden ones.
        // Removal is then redirected to that folder, or an IllegalStateException is thrown.
        if(database == getDatabaseRoot() && getDocumentLocation(adoc.getURN()) == null) {
            //The document is not registered with this folder.  It might be in another folder within this server database.
            Integer containerFolderId = store.locateDocument(adoc.getURN());
            FolderNode container = findCachedFolderById(containerFolderId);
            if(container instanceof ServerDatabaseService) {
                database = (WritableDatabaseService)container;
            }
            else {
                throw new IllegalStateException("Trying to delete document that is not contained within this database.\nRoot id of this database="
                        + getRootUniqueId() + "\nFolder id=" + containerFolderId);
            }
        }

        // Hands the removal to the owning folder's removeDocument, so the index and notifications
        // are handled by that folder.
        if(database != this) {
            ((ServerDatabaseService)database).removeDocument(adoc, progressListener);
            return;
        }
        synchronized(context.getIndex()) {
            // The document's own URN is looked up in this folder, and its other folder URNs in
            // documentsOnlyReferenced. Those documents are detached by setting their database to
            // null. Referenced URNs found in this folder are reassigned to the root. Every matched
            // URN is dropped from the index.
            UrnGroups urnGroups = store.getUrnGroups(adoc);
            for(URN urn : urnGroups.folderUrns) {
                AnnotatedPluginDocument sub = adoc.getURN().equals(urn) ? context.getIndex().findDocument(getFolderId(), urn) :
                        context.getIndex().findDocument(((ServerDatabaseService)getHiddenFolder("documentsOnlyReferenced", false)).getFolderId(), urn);
                if(sub != null) {
                    sub.setDatabase(null);
                    context.getIndex().removeDocument(urn);
                }
            }
            for(URN urn : urnGroups.referencedUrns) {
                AnnotatedPluginDocument sub = context.getIndex().findDocument(getFolderId(), urn);
                if(sub != null) {
                    sub.setDatabase(context.getRootService());
                    context.getIndex().removeDocument(urn);
                }
            }
            onDocumentRemoved(adoc);
        }
    }

    /**
     * Invalidates this folder's cached counts. The tree label is refreshed only for folders whose
     * name is not a key in the root's hidden-folder map.
     */
    protected void refreshFolderCounts() {
        context.getCounts().invalidate(getFolderId());
        if(!context.getRootService().foldersByName.containsKey(getFolderName())) {
            waitForInitialization();
            serviceListener.serviceTreeLabelChanged();
        }
    }

    @Override
    protected boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // Read-only and deleted destinations are rejected before any server call.
        if(isReadOnly()) {
            throw new DatabaseServiceException("Destination folder is read only", false);
        }
        if(isDeleted()) {
            throw new DatabaseServiceException("Cannot move a document to a deleted folder", false);
        }
        // The source folder is found by its id among cached folders. Moving within the same
        // folder, or a null timestamp from the store, returns false without any notifications.
        Integer id = store.locateDocument(document.getURN());
        if(id != null) {
            FolderNode folderNode = findCachedFolderById(id);
            if(folderNode != null && folderNode instanceof ServerDatabaseService) {
                ServerDatabaseService source = (ServerDatabaseService)folderNode;
                if(source.getFolderId() == getFolderId()) {
                    return false;
                }
                Timestamp timestamp = store.moveDocument(source, document, progressListener);
                if(timestamp == null) {
                    return false;
                }
                // A document moved into a group 2 hidden folder is attributed to the root service
                // instead; getDocuments applies the same rule.
                WritableDatabaseService destinationFolder = this.getGroup() == 2 ? context.getRootService() : this;
                document.setDatabase(destinationFolder);
                // The source is notified of the removal before this folder is notified of the
                // addition.
                source.onDocumentRemoved(document);
                onDocumentAdded(document, timestamp);
                return true;
            }
        }
        // Reached when the store cannot locate the document, or when its folder is not a cached
        // ServerDatabaseService.
        throw new DatabaseServiceException("Document could not be moved because it is not in the database", false);
    }

    @Override
    public boolean saveDocument(AnnotatedPluginDocument doc, boolean sequenceChanged, ProgressListener progress) throws DatabaseServiceException {
        synchronized(context.getIndex()) {
            Timestamp timestamp = store.saveDocument(doc, sequenceChanged, progress);
            context.getIndex().recordChange(getFolderId(), doc.getURN(), timestamp);
            context.getCounts().markChanged(getFolderId());
            waitForInitialization();
            serviceListener.serviceTreeLabelChanged();
        }
        return true;
    }

    /**
     * Polls every 50 ms with no timeout.
     */
    void waitForInitialization() {
        while(!initialized) {
            //sleep so that we wait for initialize to complete
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * An existing child of the same name is returned once it is initialized. A read-only folder
     * shows a dialog and returns null. A new folder gets the context's default group. If the group
     * the server returns is not accessible to this user, a folder of that name already existed out
     * of view, and an exception is thrown.
     */
    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        ServerDatabaseService result = (ServerDatabaseService)getChildService(name);
        if(result != null) {
            result.waitForInitialization();
            return result;
        }
        if(isReadOnly()) {
            Dialogs.showMessageDialog("Cannot create new child folder because folder is read only");
            return null;
        }
        final FolderRecord record;
        synchronized(context.getIndex()) {
            record = store.createChildFolder(name, context.getDefaultGroup());
            if(record == null) {
                return null;
            }
            if(!context.hasAccess(record.group)) {
                throw new DatabaseServiceException("A folder already exists with that name.  You do not have the correct access rights to view this folder.", false);
            }
            result = addChildFolder(record.id, name, record.group, record.timestamp);
        }
        return result;
    }

    ServerDatabaseService addChildFolder(int id, String folderName, int group, Timestamp timestamp) {
        return addChildFolderWithAccess(id, folderName, group, timestamp, isReadOnly());
    }

    /**
     * Waits for this folder, then builds a child without FolderInfo, so its initialize announces
     * no grandchildren. The child is registered in the index and announced. Sessions that keep
     * changes are attached to it so its documents reach open searches.
     */
    ServerDatabaseService addChildFolderWithAccess(int id, String folderName,  int group, Timestamp timestamp, boolean isParentReadOnly) {
        if(!initialized) {
            waitForInitialization();
        }
        ServerDatabaseService result = new ServerDatabaseService(this, context, id, group, folderName);
        context.getIndex().addFolder(result, timestamp, result.getUniqueID(), false, context.canWrite(group));
        waitForInitialization();
        serviceListener.childServiceAdded(result);
        synchronized(retrieveCallbacks) {
            for(RetrieveSession retrieveCallback : retrieveCallbacks) {
                if(retrieveCallback.keepsChanges()) {
                    result.addRetrieveCallback(retrieveCallback);
                }
            }
        }
        return result;
    }

    @Override
    public boolean canMoveTo(WritableDatabaseService newParent) {
        if(newParent.isReadOnly()) {
            return false;
        }
        if(!allowChangingFolderProperties()) {
            return false;
        }
        if(!(newParent instanceof ServerDatabaseService)) {
            return false;
        }
        if(isInSubtreeOf(newParent)) {
            return false;
        }
        if(newParent.getChildService(getFolderName()) != null) {
            return false;
        }
        return getRootUniqueId().equals(((ServerDatabaseService)newParent).getRootUniqueId());
    }

    /**
     * Walks up from possibleParent through parent services. It returns true if this folder is
     * possibleParent itself or any of its ancestors.
     */
    private boolean isInSubtreeOf(GeneiousService possibleParent) {
        GeneiousService currentService = possibleParent;
        while(currentService != null && !(this.equals(currentService))) {
            currentService = currentService.getParentService();
        }
        return this.equals(currentService);
    }

    /**
     * Removes this folder from its old parent with moving set to true, which keeps the index
     * entry. Fresh folder information is then loaded by id and added to the new parent. Since
     * canMoveTo rejected a clash of names, addChildRecords builds a new service object for the
     * moved folder.
     */
    void attachTo(ServerDatabaseService parent) throws DatabaseServiceException {
        final ServerDatabaseService oldParentFolder = (ServerDatabaseService)getParentService();
        oldParentFolder.removeChildService(this, true);
        parent.addChildRecord(context.session.loadFolderInfo(store.getId()));
        parent.waitForChildrenReady();
    }

    @Override
    public void moveTo(WritableDatabaseService newParent) throws DatabaseServiceException {
        if(!(newParent instanceof ServerDatabaseService)) {
            return;
        }
        if(!initialized) {
            waitForInitialization();
        }
        ServerDatabaseService newParentFolder = (ServerDatabaseService)newParent;
        synchronized(context.getIndex()) {
            store.moveFolder((ServerDatabaseService)getParentService(), newParentFolder);
            attachTo(newParentFolder);
        }
    }

    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        return store.locateDocument(urn) != null;
    }

    /**
     * Resolves through findFolderById. That method returns the root for id 1 and otherwise
     * searches the child service tree, without consulting the hidden-folder map. A NoAccess
     * folder, or no match, gives null.
     */
    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        Integer id = store.locateDocument(urn);
        if(id == null) {
            return null;
        }
        FolderNode node = findFolderById(id);
        return node instanceof WritableDatabaseService ? (WritableDatabaseService)node : null;
    }

    public String getFolderName() {
        return store.getName();
    }

    protected String getRootUniqueId() {
        return context.getRootId();
    }

    protected boolean _canRemoveChildFolder(String name) {
        // A child may be removed when it is writable.
        GeneiousService service = getChildService(name);
        return !service.isReadOnly();
    }

    @Override
    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        if(!initialized) {
            waitForInitialization();
        }
        ServerDatabaseService child = (ServerDatabaseService)getChildService(folderName);
        if(child == null) {
            throw new DatabaseServiceException("There is no folder called: " + folderName, false);
        }
        if(!child.allowChangingFolderProperties()) {
            throw new DatabaseServiceException("That folder may not be deleted: " + folderName, false);
        }
        try {
            synchronized(context.getIndex()) {
                store.removeChild(child);
                removeChildService(child, false);
            }
        }
        catch(IncorrectRoleException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog(e.getMessage(), "Permission denied", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
        }
    }

    void removeChildService(FolderNode child, boolean moving) {
        // While moving, the index entry is kept because the folder continues to exist elsewhere in
        // the tree.
        if(!moving) {
            context.getIndex().removeFolder(child);
        }
        waitForInitialization();
        serviceListener.childServiceRemoved((GeneiousService)child);
    }

    public void renameFolder(String newName) throws DatabaseServiceException {
        // The server rename runs first. The local name and label change only if it does not throw.
        synchronized(context.getIndex()) {
            store.rename(newName);
            setFolderName(newName);
        }
    }

    /**
     * Changes only the local name and tree label; renameFolder is what also renames the folder on
     * the server.
     */
    public void setFolderName(String newName) {
        store.setName(newName);
        waitForInitialization();
        serviceListener.serviceTreeLabelChanged();
    }

    @Override
    protected Icons _getIcons() {
        // A plain folder icon, with a search overlay added only when a folder view document
        // exists.
        Icons icons = StandardIcons.folder.getIcons();
        List<Icons> overlayIcons = new ArrayList<Icons>();
        if(hasFolderViewDocument) {
            overlayIcons.add(StandardIcons.search.getIcons());
        }
        return new OverlayIcons(icons, overlayIcons.toArray(new Icons[overlayIcons.size()]));
    }

    protected String _getHelp() {
        // Builds HTML help text. The click wording depends on the operating system, and the
        // sharing paragraph appears only for a pro license.
        StringBuilder description = new StringBuilder();
        description.append("This folder is part of your Server Database");
        description.append(" service. This service is used for the remote storage of documents that you have:<br><br>");
        description.append("&nbsp;&#149;&nbsp;moved from your local database<br>");
        description.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg ");
        description.append("NCBI or a contact's shared folder<br>");
        description.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>");
        description.append("&nbsp;&#149;&nbsp;imported via File -> Import<br>");

        description.append("<br>You can copy documents from another database to a remote folder ");
        description.append("by copying and pasting.  Copy and paste are ");
        description.append("available from the Edit menu. You can also drag documents directly from the document table to the ");
        description.append("desired folder.");

        description.append("<br><br>");
        description.append("If you have the correct permissions remote folders can be created, deleted, renamed and moved by ");
        description.append(SystemUtilities.isMac() ? "holding ctrl and clicking" : "right-clicking");
        description.append(" on the appropriate folder in the Sources panel.");

        description.append("<br><br>");
        if(License.isProVersion()) {
            description.append(SystemUtilities.isMac() ? "Hold ctrl and click" : "Right-click");
            description.append(" on this folder and select 'Share Folder' to allow ");
            description.append("your contacts to search it over the Collaboration service.<br><br>");
            description.append("If you share a folder, its sub-folders are always also shared. Any ");
            description.append("folders you share can be searched by all your online contacts.");
            description.append("<br><br>");
        }
        return description.toString();
    }


    protected final void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        // A URN lookup uses no property adjuster, no query processor and no progress reporting.
        // Documents are returned batch by batch, grouped by folder.
        retrieveDocuments(Arrays.asList(urns), callback, null, null, false);
    }

    protected final void _retrieve(Query query, RetrieveCallback callback, URN[] possiblyHiddenUrns) throws DatabaseServiceException {
        // Subfolder results are included only when the extended option is present and the query is
        // not a browse. Property fields are set before searching. The session is registered before
        // results are streamed, so changes made during retrieval also reach it.
        boolean includeSubfolders = query.getExtendedOptionValue("includeSubfolders") != null && !query.isBrowse();
        FolderUrnAdjuster propertyAdjuster = new FolderUrnAdjuster(this, includeSubfolders, getFolderView2());
        setRetrievePropertyFields(query, callback, includeSubfolders);
        QueryProcessor queryProcessor = new QueryProcessor(callback);
        queryProcessor.prepare(query);
        //A deferred query is applied to the documents after they are retrieved from the server.
        if(queryProcessor.deferred) {
            query = queryProcessor.rewriteQuery(query);
        }
        List<Integer> foldersToSearchIds = QueryUtils.getDatabaseIds(this, query);
        List<URN> toRetrieve = store.searchDocuments(foldersToSearchIds, possiblyHiddenUrns, query);
        registerRetrieveCallback(callback, query, foldersToSearchIds);
        retrieveDocuments(toRetrieve, callback, propertyAdjuster, queryProcessor, true);
    }

    /**
     * Records which subfolder each result came from and merges per-document folder view properties
     * into search results.
     */
    private static class FolderUrnAdjuster implements WritableDatabaseService.SearchResultPropertiesAdjuster {
        ServerDatabaseService owner;
        private boolean includeSubfolders;
        private FolderView folderView;

        private FolderUrnAdjuster(ServerDatabaseService owner, boolean includeSubfolders, FolderView folderView) {
            this.owner = owner;
            this.includeSubfolders = includeSubfolders;
            this.folderView = folderView;
        }

        private Map<URN, String> urnFolderNames = new HashMap<URN, String>();

        public void recordUrnFolders(FolderNode folder, List<URN> urns) {
            if(!owner.getUniqueID().equals(folder.getUniqueID())) {
                // The path is the folder's unique id with the owner's id and one separator
                // removed. Owner "R/a" and folder "R/a/b/c" give "b/c". Documents in the owner
                // folder itself get no entry.
                String childFolderPath = folder.getUniqueID().substring(owner.getUniqueID().length() + 1);
                for(URN urn : urns) {
                    urnFolderNames.put(urn, childFolderPath);
                }
            }
        }

        public void adjustProperties(AnnotatedPluginDocument doc, Map<String, Object> properties) {
            // The folder path is added only for subfolder searches. Folder view properties are
            // applied afterwards with putAll, so they override keys already in the map.
            if(includeSubfolders) {
                String folderPath = urnFolderNames.get(doc.getURN());
                if(folderPath != null) {
                    properties.put(folderField.getCode(), folderPath);
                }
            }
            if(folderView != null) {
                Map<String, Object> toAdd = folderView.getPropertiesForDocument(doc.getURN());
                if(toAdd != null) {
                    properties.putAll(toAdd);
                }
            }
        }

        /**
         * Leaves the field list unchanged.
         */
        public void adjustPropertyFields(List<DocumentField> fields) {
        }
    }

    private void setRetrievePropertyFields(Query query, RetrieveCallback callback, boolean includeSubfolders) throws DatabaseServiceException {
        // Folder view fields and sorting take precedence. Otherwise the fields come from the query
        // and the folder.
        FolderView folderView = getFolderView2();
        if(folderView != null) {
            callback.setPropertyFields(folderView.getPropertyFields(), folderView.getDefaultSortingField());
        } else {
            callback.setPropertyFields(QueryUtils.getSearchFields(this, query, includeSubfolders), QueryUtils.getSearchField(query));
        }
    }

    /**
     * Returns a view only when the folder view document's loaded plugin document is a
     * FolderViewDocument; otherwise it returns null.
     */
    private FolderView getFolderView2() throws DatabaseServiceException {
        FolderView folderView = null;
        AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
        if(folderViewDocument != null) {
            PluginDocument pluginDocument = folderViewDocument.getDocumentOrNull();
            if(pluginDocument instanceof FolderViewDocument) {
                folderView = ((FolderViewDocument)pluginDocument).getFolderView();
            }
        }
        return folderView;
    }

    /**
     * Works through the URNs in slices whose size doubles up to 5000: 250, 500, 1000, 2000, 4000,
     * then 5000. With 1000 URNs the slices are [0,250), [250,750) and [750,1000). An empty list
     * still runs one pass over an empty slice.
     */
    private void retrieveDocuments(List<URN> toRetrieve, RetrieveCallback callback, FolderUrnAdjuster propertyAdjuster,
                                   QueryProcessor queryProcessor, boolean progress) throws DatabaseServiceException {
        waitForInitialization();
        Map<String, Object> properties = new HashMap<String, Object>();
        int numDocumentsToRetrieve = toRetrieve.size();
        if(progress) {
            // Progress always reports the total count, never the number done so far.
            callback.setStatus("", numDocumentsToRetrieve, false, 0, 0, 0);
        }
        List<URN> retrieveUrns = toRetrieve;
        int batchSize = 250;
        int startIndex = 0;
        int endIndex = batchSize;
        int numberUrnsToRetrieve = retrieveUrns.size();
        do {
            if(endIndex > numberUrnsToRetrieve) {
                endIndex = numberUrnsToRetrieve;
            }
            List<URN> urnsToRetrieve = retrieveUrns.subList(startIndex, endIndex);
            Map<Integer, List<URN>> urnsGroupedByFolder = store.groupByFolder(urnsToRetrieve);
            for(Map.Entry<Integer, List<URN>> folderUrns : urnsGroupedByFolder.entrySet()) {
                // Cancellation is checked once per folder group, and only when progress is
                // enabled.
                if(progress && callback.isCanceled()) {
                    break;
                }
                FolderNode folderNode = findCachedFolderById(folderUrns.getKey());
                // Folder ids that do not resolve to a cached ServerDatabaseService are skipped,
                // and their documents are left out of the results.
                if(folderNode != null && folderNode instanceof ServerDatabaseService) {
                    List<URN> urnsInFolder = folderUrns.getValue();
                    if(propertyAdjuster != null) {
                        propertyAdjuster.recordUrnFolders(folderNode, urnsInFolder);
                    }

                    ServerDatabaseService serviceNode = (ServerDatabaseService)folderNode;
                    for(AnnotatedPluginDocument doc : serviceNode.getDocuments(urnsInFolder, false)) {
                        // For a deferred query, documents are collected for finish instead of
                        // being added to the callback directly.
                        if(queryProcessor != null && queryProcessor.deferred) {
                            queryProcessor.collect(doc);
                        }
                        else {
                            if(propertyAdjuster != null) {
                                propertyAdjuster.adjustProperties(doc, properties);
                            }
                            callback.add(doc, properties);
                            if(progress) {
                                callback.setStatus("", numDocumentsToRetrieve, false, 0, 0, 0);
                            }
                        }
                    }
                }
            }

            //Loop control.
            batchSize *= 2;
            if(batchSize > 5000) {
                batchSize = 5000;
            }
            startIndex = endIndex;
            endIndex += batchSize;
        } while(startIndex < numberUrnsToRetrieve);
        // Only the query path supplies an adjuster. finish applies the deferred query, and a
        // cancellation becomes a DocumentRetrievalCanceledException.
        if(queryProcessor != null && propertyAdjuster!= null && queryProcessor.deferred) {
            boolean cancelled;
            try {
                cancelled = queryProcessor.finish(propertyAdjuster);
            } catch(DocumentOperationException e) {
                throw new DatabaseServiceException(e, "", false);
            }
            if(cancelled) {
                throw new DocumentRetrievalCanceledException();
            }
        }
    }

    private void registerRetrieveCallback(RetrieveCallback callback, Query query, List<Integer> foldersToSearchIds) {
        // The session is attached to each cached searched folder only if it accepts changes after
        // the retrieval completes. The CallbackRemover it receives lets it detach itself later.
        final RetrieveSession retrieveHelper = new RetrieveSession(callback, query, this);
        if(retrieveHelper.acceptsChangesAfterRetrieveCompletes(new CallbackRemover(this, retrieveHelper))) {
            for(Integer child : foldersToSearchIds) {
                FolderNode folderNode = findCachedFolderById(child);
                if(folderNode instanceof ServerDatabaseService) {
                    ((ServerDatabaseService)folderNode).addRetrieveCallback(retrieveHelper);
                }
            }
        }
    }

    private void addRetrieveCallback(RetrieveSession callback) {
        // Added before start, so the session is already in the list when it begins.
        retrieveCallbacks.add(callback);
        callback.start();
    }

    private void removeRetrieveCallback(RetrieveSession session) {
        // Stopped before removal. Sessions that keep changes are also detached recursively from
        // child folders, where addChildFolderWithAccess may have attached them.
        session.stop();
        retrieveCallbacks.remove(session);
        if(session.keepsChanges()) {
            for(GeneiousService child : getChildServices()) {
                if(child instanceof ServerDatabaseService) {
                    ((ServerDatabaseService)child).removeRetrieveCallback(session);
                }
            }
        }
    }

    /**
     * When fired, this listener detaches its session from the owner folder and, for sessions that
     * keep changes, from the descendants.
     */
    private static class CallbackRemover implements SimpleListener {
        private ServerDatabaseService owner;
        private RetrieveSession callback;

        private CallbackRemover(ServerDatabaseService owner, RetrieveSession callback) {
            this.owner = owner;
            this.callback = callback;
        }

        public void objectChanged() {
            owner.removeRetrieveCallback(callback);
        }
    }



    AnnotatedPluginDocument getDocument(URN urn) throws DatabaseServiceException {
        // Counts are invalidated first. With no open session this returns null without any lookup.
        // Otherwise the document is fetched with notification on, so the open sessions receive it.
        refreshFolderCounts();
        if(retrieveCallbacks.isEmpty()) {
            return null;
        }
        List<AnnotatedPluginDocument> result = getDocuments(Collections.singletonList(urn), true);
        if(result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Note, missing documents will be omitted from the result
     */
    List<AnnotatedPluginDocument> getDocuments(List<URN> urnsToFind, boolean notifyResultListeners) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        List<URN> idsNotInCache = new ArrayList<URN>();
        for(URN urn : urnsToFind) {
            AnnotatedPluginDocument cached = context.getIndex().findDocument(getFolderId(), urn);
            if(cached == null) {
                idsNotInCache.add(urn);
            }
            else {
                result.add(cached);
            }
        }
        List<DocumentRecord> fetched = store.fetchDocuments(idsNotInCache);
        for(DocumentRecord documentRecord : fetched) {
            if(documentRecord == null) {
                continue;
            }
            WritableDatabaseService destinationFolder = this.getGroup() == 2 ? context.getRootService() : this;
            documentRecord.document.setDatabase(destinationFolder);
            if(notifyResultListeners) {
                onDocumentAdded(documentRecord.document, documentRecord.timestamp);
            }
            context.getIndex().recordChange(getFolderId(), documentRecord.document, documentRecord.timestamp);
            result.add(documentRecord.document);
        }
        return result;
    }

    public List<Integer> getAllFolderIds() {
        // Depth-first list of the ids of descendant folders that implement FolderNode. This
        // folder's own id is not included.
        List<Integer> result = new ArrayList<Integer>();
        for(GeneiousService child : getChildServices()) {
            if(child instanceof FolderNode) {
                FolderNode folder = (FolderNode)child;
                result.add(folder.getFolderId());
                result.addAll(folder.getAllFolderIds());
            }
        }
        return result;
    }

    /**
     * Cached search fields. The array starts empty and is replaced by updateSearchFields.
     */
    private QueryField[] searchFields = new QueryField[0];

    public QueryField[] getSearchFields() {
        // Returns the current cache at once. While connected, getAndSet lets at most one
        // background refresh run at a time, so a first call returns the empty array.
        if(isConnected() && !searchFieldsUpdating.getAndSet(true)) {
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
     * Replaces the cache and notifies listeners only when the fields differ. Network errors go to
     * the context, other errors show a dialog, and the running flag is always cleared in finally.
     */
    private void updateSearchFields() {
        try {
            QueryField[] databaseServiceQueryFields = store.listSearchFields();
            if(!Arrays.equals(searchFields, databaseServiceQueryFields)) {
                this.searchFields = databaseServiceQueryFields;
                for(DatabaseServiceListener listener : getDatabaseServiceListeners()) {
                    listener.fieldsChanged();
                }
            }
        } catch(BackendSystemAccessorException e) {
            e.printStackTrace();
            if(e.isNetworkConnectionError()) {
                context.handleNetworkError();
            } else {
                Dialogs.showMessageDialog(
                        com.nordedex.geneious.common.f.c() + " encountered an error while retrieving the search fields, so " + com.nordedex.geneious.common.f.c() + " could not load all the possible search fields",
                        "Message", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            }
        } catch(DatabaseServiceException e) {
            Dialogs.showMessageDialog(
                    com.nordedex.geneious.common.f.c() + " encountered an error while retrieving the search fields, so " + com.nordedex.geneious.common.f.c() + " could not load all the possible search fields",
                    "Message", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        } finally {
            searchFieldsUpdating.set(false);
        }
    }

    public String getName() {
        return "Folder: " + store.getName();
    }

    public List<GeneiousService> getChildFolders() {
        List<GeneiousService> folders = getChildServices();
        return folders;
    }

    public String getDescription() {
        return getName() + ", a folder for storing documents in your remote database";
    }

    final boolean isConnected() {
        return context.getConnectionStatus().equals(ConnectionStatus.Connected);
    }

    /**
     * Counts appear only when requested and connected. Note that recursion is the inverse of
     * includeSubfolderCount. A count of 12 with 3 unread gives "Name (12, <b>3 unread</b>)", in
     * italics when folder properties may not be changed. Unknown counts give "(counting...)".
     */
    public String getServiceTreeLabel(boolean includeSubfolderCount, boolean includeCounts) {
        String name = getFolderName();
       
        if(includeCounts && isConnected()) {
            Integer count = countDocuments(!includeSubfolderCount, false, false);
            Integer unreadCount = countDocuments(!includeSubfolderCount, true, false);
            if(count == null || unreadCount == null) {
                return name + " (counting...)";
            }
            name += " (";
            name += count;
            if(unreadCount > 0) {
                name += ", " + "<b>" + unreadCount + " unread" + "</b>";
            }
            name += ")";
            if(!allowChangingFolderProperties()) {
                name = "<i>" + name + "</i>";
            }
        }
        return name;
    }

    /**
     * Returns null as soon as this folder's count, or any child's, is unknown. Only
     * ServerDatabaseService children are added in.
     */
    private Integer countDocuments(boolean recursive, boolean unreadOnly, boolean includeUnSynchronisedDocuments) {
        Integer count = context.getCounts().count(getFolderId(), unreadOnly, includeUnSynchronisedDocuments);
        if(count == null) {
            return null;
        }
        if(recursive) {
            for(GeneiousService child : getChildServices()) {
                if(child instanceof ServerDatabaseService) {
                    Integer childCount = ((ServerDatabaseService)child).countDocuments(true, unreadOnly, includeUnSynchronisedDocuments);
                    if(childCount == null) {
                        return null;
                    }
                    count += childCount;
                }
            }
        }
        return count;
    }

    void refreshCounts() {
        waitForInitialization();
        serviceListener.serviceTreeLabelChanged();
    }

    public void _shutdown() {
        // Only the root tears down shared state: the license listener, pending index changes and
        // the server session.
        if(isRoot()) {
            License.removeLicenseTypeChangeListener(licenseListener);
            context.getIndex().flush();
            context.session.close();
        }
    }

    public boolean isProOnly() {
        return true;
    }

    FolderNode findFolderById(int folderId) {
        return findFolder(folderId, false);
    }

    FolderNode findCachedFolderById(int folderId) {
        return findFolder(folderId, true);
    }

    /**
     * Id 1 always resolves to the root. Non-root folders delegate to the root. A cached-only
     * lookup checks the hidden-folder map first, and both kinds then search the visible tree.
     */
    private FolderNode findFolder(int folderId, boolean cachedOnly) {
        if(folderId == 1) {
            return context.getRootService();
        }
        if(!isRoot()) {
            return context.getRootService().findFolder(folderId, cachedOnly);
        }
        if(cachedOnly) {
            synchronized(foldersByName) {
                for(ServerDatabaseService hidden : foldersByName.values()) {
                    if(hidden.getFolderId() == folderId) {
                        return hidden;
                    }
                }
            }
        }
        return findDescendantById(folderId);
    }

    public GeneiousService getParentFolder() {
        return getParentService();
    }

    public boolean isRoot() {
        return parentFolder == null;
    }

    /**
     * Depth-first search under the index lock. NoAccess folders can match but are not searched
     * below.
     */
    private FolderNode findDescendantById(int folderId) {
        synchronized(context.getIndex()) {
            for(GeneiousService child : getChildServices()) {
                if(child instanceof ServerDatabaseService) {
                    if(((ServerDatabaseService)child).getFolderId() == folderId) {
                        return (ServerDatabaseService)child;
                    }
                    FolderNode descendant = ((ServerDatabaseService)child).findDescendantById(folderId);
                    if(descendant != null) {
                        return descendant;
                    }
                }
                else if(child instanceof NoAccessServerDatabaseService) {
                    if(((NoAccessServerDatabaseService)child).getFolderId() == folderId) {
                        return (NoAccessServerDatabaseService)child;
                    }
                }
            }
            return null;
        }
    }

    protected List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        int group = store.getGroup();
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // Owners may change the group; admins may open the group action but are not counted as
        // owners.
        final boolean canModifyGroup = context.hasAccessLevel(AccessLevels.ownerLevel.id);
        final boolean allowChangingGroup = canModifyGroup || context.isAdmin();
        // The root gets the connection actions. Other folders get the group action only when a
        // group change is allowed. Every folder also gets a second action shown in the popup menu.
        if(isRoot()) {
            actions.addAll(context.getConnectionActions(true));

        } else if(allowChangingGroup) {
            actions.add(ServerActions.createAction(this, context.session.getAccount(), context.getIndex(),
                    context.getUserId(), getFolderId(), getFolderName(), group, 0.7));
        }

        actions.add(ServerActions.createAction(context.session, context.getUserId(), allowChangingGroup, canModifyGroup).setInPopupMenu(true, 0.71));


        return actions;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ServerDatabaseService[name=").append(store.getName());
        builder.append(", host=").append("");
        builder.append(", group ").append(store.getGroup());

        return builder.toString();
    }

    public boolean isLocal() {
        return false;
    }

    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument doc, String key, boolean replace, Element xml, ProgressListener progress) throws DatabaseServiceException {
        // A null element selects the store overload that takes no XML.
        if(xml == null) {
            store.saveAdditionalXml(doc.getURN(), key, replace);
        } else {
            store.saveAdditionalXml(doc.getURN(), key, replace, xml);
        }
    }

    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument doc, String key, boolean replace, ProgressListener progress) throws DatabaseServiceException {
        Element xml = store.getAdditionalXml(doc.getURN(), key, replace, progress);
        return xml;
    }

    public List<String> getAdditionalPerDocumentXmlKeys(boolean replace, ProgressListener progressListener) throws DatabaseServiceException {
        return store.listAdditionalKeys(replace, progressListener);
    }

    /**
     * Fails if the name is already taken. createChildFolder returns null for a read-only folder,
     * and that is turned into an exception before the view document is attached.
     */
    public WritableDatabaseService createFolderViewFolder(String folderName, AnnotatedPluginDocument folderViewDocument) throws DatabaseServiceException {
        if(getChildService(folderName) != null) {
            throw new DatabaseServiceException("Folder " + folderName + " already exists", false);
        }
        WritableDatabaseService result;
        result = createChildFolder(folderName);
        if(result == null) {
            throw new DatabaseServiceException("Failed to create folder named " + folderName, false);
        }
        result.setFolderViewDocument(folderViewDocument, ProgressListener.EMPTY);
        return result;
    }

    @Override
    public void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument, ProgressListener progressListener) throws DatabaseServiceException {
        // A document not yet in this database is first copied into the hidden folder for folder
        // view documents. That gives two progress subtasks instead of one.
        WritableDatabaseService actualLocation = getDocumentLocation(folderViewDocument.getURN());
        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, actualLocation == null ? 2 : 1);
        if(actualLocation == null) {
            overallProgress.beginSubtask();
            folderViewDocument = getHiddenFolder("hidden_folder_for_folder_view_documents", false).addDocumentCopy(folderViewDocument, overallProgress);
        }

        overallProgress.beginSubtask();
        // A null copy clears the flag and skips the store link. In every case listeners are told
        // that the browsable contents changed.
        hasFolderViewDocument = folderViewDocument != null;
        if(folderViewDocument != null) {
            store.setFolderViewDocument(folderViewDocument, overallProgress);
            folderViewDocument.setDatabase(this);
            if(serviceListener != null) {
                serviceListener.iconsChanged();
            }
        }
        for(DatabaseServiceListener databaseServiceListener : getDatabaseServiceListeners()) {
            databaseServiceListener.browsableContentsChanged();
        }

    }

    @Override
    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        try {
            URN folderViewUrn = store.getFolderViewUrn();
            if(folderViewUrn == null) {
                return null;
            }
            List<AnnotatedPluginDocument> folderViewDocuments = ((ServerDatabaseService)getHiddenFolder("hidden_folder_for_folder_view_documents", false)).getDocuments(Collections.singletonList(folderViewUrn), false);
            if(folderViewDocuments.size() == 1) {
                AnnotatedPluginDocument doc = folderViewDocuments.get(0);
                doc.setDatabase(this);
                return doc;
            }
            if(folderViewDocuments.isEmpty()) {
                return null;
            }


            // More than one document matching the URN is reported as an IllegalStateException
            // instead of choosing one.
            throw new IllegalStateException("More than one document for URN " + folderViewUrn.toString());
        } catch(BackendSystemAccessorException e) {
            String message = e.getMessage();
            if(message.contains("permission denied")) {
                message = message + "\n\nPlease ask your system administrator to grant you the correct permissions.";
            }
            throw new DatabaseServiceException(e, message, false);
        }
    }
}
