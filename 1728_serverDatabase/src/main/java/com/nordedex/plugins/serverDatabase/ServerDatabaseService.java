package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.AliasSearchUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.admin.AdminActions;
import com.nordedex.plugins.serverDatabase.admin.AdminPermissions;
import com.nordedex.plugins.serverDatabase.admin.DatabaseServiceWithTitleException;
import com.nordedex.plugins.serverDatabase.admin.MakeFirstAdminUserAction;
import com.nordedex.plugins.serverDatabase.admin.User;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.xml.ws.BindingProvider;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class ServerDatabaseService extends WritableDatabaseService implements ServiceTreeNode {
    /**
     * Size of the first batch in retrieveDocuments; each later batch doubles, so batches run 250,
     * 500, 1000, 2000, 4000 and then stay at MAX_BATCH_SIZE, because 8000 is capped to 5000.
     */
    private static final int BATCH_SIZE = 250;
    private static final int MAX_BATCH_SIZE = 5000;

    /**
     * Folder id of the database root; findNodeById maps it straight to the account's root service,
     * and root initialize fetches the whole tree starting from it.
     */
    static final int ROOT_FOLDER_ID = 1;
    /**
     * Name of the hidden folder for documents kept only because others reference them;
     * _addReferencedOnlyDocumentCopy stores copies there, and _removeDocument moves documents
     * there when the backend keeps them after a delete.
     */
    static final String DOCUMENTS_ONLY_REFERENCED_FOLDER = "documentsOnlyReferenced";
    /**
     * Group given to hidden folders. Documents loaded into or moved into a folder of this group
     * are linked to the root service rather than to the folder itself, and refreshIconsWhenReady
     * skips folders in this group.
     */
    public static final int ROOT_GROUP_ID = 2;

    /**
     * Snapshot of this folder and its subfolders, set by the snapshot constructor or by root
     * initialize; initialize reads it once to build children and register the folder, then clears
     * it to null.
     */
    private FolderInfoProvider subtreeInfo = null;

    /**
     * Null only for the root service; isRootFolder tests exactly this, and root-only work in
     * initialize, disconnect, loadHiddenFolders and findNodeById depends on it.
     */
    private final ServerDatabaseService parent;
    /**
     * Volatile because awaitInitialized polls it from other threads; initialize sets it after the
     * subtree is built and before root caches load, and createHiddenSubfolder sets it directly
     * because hidden folders never run initialize.
     */
    private volatile boolean initialized = false;

    /**
     * Per-folder backend handle that holds the folder id, group and name; every read and write of
     * this folder's contents, hidden elements and folder view URN goes through it.
     */
    XmlOutputterFactory folderRecord;
    /**
     * Set in initialize; the methods that use it call awaitInitialized first, so they only reach
     * it once initialize has stored it.
     */
    private GeneiousServiceListener listener;

    /**
     * Only filled on the root service: maps hidden folder names to their services. Access is
     * guarded by synchronizing on the map itself, and refreshFolderCounts and updateCounts consult
     * it to skip tree label updates for hidden folders.
     */
    private final Map<String, ServerDatabaseService> hiddenFolders = new HashMap<String, ServerDatabaseService>();
    /**
     * Open retrieve callbacks that want later additions and removals in this folder. The
     * synchronized LinkedHashSet keeps registration order; loops over it still synchronize on the
     * set so delivery can't interleave with registration changes.
     */
    private final Set<FilteringRetrieveCallback> callbacks = Collections.synchronizedSet(new LinkedHashSet<FilteringRetrieveCallback>());
    /**
     * Shared by every service of one connection; it supplies the accessor, the monitor lock,
     * folder counts, the root service and the connection status.
     */
    final ServerAccount account;

    static final String WRITE_PERMISSION_MESSAGE = "Write permissions are required to perform this action.";

    /**
     * Builds a child service from a folder snapshot, copying its folder view URN and keeping the
     * snapshot so that initialize can create this folder's own children from it.
     */
    private ServerDatabaseService(ServerDatabaseService parent, ServerAccount account, FolderInfoProvider subtreeInfo) {
        this(parent, account, subtreeInfo.getFolderInfo().folderId, subtreeInfo.getFolderInfo().group, subtreeInfo.getFolderInfo().name);
        setFolderUrn(subtreeInfo.getFolderInfo().folderViewUrn);
        this.subtreeInfo = subtreeInfo;
    }

    /**
     * Only sets up the folder record; the service is unusable until initialize runs or
     * createHiddenSubfolder marks it initialized.
     */
    protected ServerDatabaseService(ServerDatabaseService parent, ServerAccount account, int type, int group, String folderName) {
        this.account = account;
        this.parent = parent;
        this.folderRecord = new XmlOutputterFactory(account, folderName, group, type);
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    @Override
    public int getType() {
        return folderRecord.getFolderId();
    }

    @Override
    public int getGroup() {
        return folderRecord.getGroup();
    }

    /**
     * A group change can alter access and so the icon; listeners are only told to redraw icons
     * once initialize has stored one.
     */
    @Override
    public void setGroup(int group) {
        this.folderRecord.setGroup(group);
        if (listener != null) {
            listener.iconsChanged();
        }
    }

    /**
     * Renaming needs this folder writable and, when the parent is a writable database service, the
     * parent's permission to change its subfolders.
     */
    @Override
    public boolean canBeRenamed() {
        GeneiousService parentService = getParentService();
        return !isReadOnly() && (!(parentService instanceof WritableDatabaseService) || ((WritableDatabaseService)parentService).canModifySubFolders());
    }

    private boolean isAdminAccount() {
        return account.accessor.hasAdminRights();
    }

    /**
     * Outside tests, a non-pro licence or an accessor without search support makes every folder
     * read only. Otherwise the root follows the accessor's folder-write flag and every other
     * folder follows whether the account can access its group.
     */
    public boolean isReadOnly() {
        if (!TestGeneious.isRunningTest() && (!License.isProVersion() || !account.accessor.supportsSearch())) {
            return true;
        }
        if (isRootFolder()) {
            return !account.accessor.isFolderWritable();
        }
        return !account.canAccess(folderRecord.getGroup());
    }

    /**
     * The root of a search-capable accessor always allows subfolder changes, returning true before
     * isReadOnly is consulted, so it can hold new folders even when the root itself is not
     * writable.
     */
    @Override
    public boolean canModifySubFolders() {
        if(isRootFolder() && account.accessor.supportsSearch()) {
            return true;
        }
        return !isReadOnly();
    }

    /**
     * Folders in the root group return at once; others block until initialized so the listener has
     * been stored before icons are refreshed.
     */
    public void refreshIconsWhenReady() {
        if(getGroup() != ROOT_GROUP_ID) {
            awaitInitialized();
            listener.iconsChanged();
        }
    }

    /**
     * Repeated calls return at once once the flag is set. For the root a connection failure shows
     * a dialog, disconnects and returns early without setting initialized, while the finally block
     * still restores the thread's class loader.
     */
    @Override
    protected void initialize(GeneiousServiceListener listener) {
        if(initialized) {
            return;
        }
        super.initialize(listener);
        this.listener = listener;

        // Saved so the finally block can restore the caller's class loader on every way out of
        // this method, including the early return after a failure.
        ClassLoader previousContextLoader = Thread.currentThread().getContextClassLoader();

        try {
            // Web service bindings need the JAX-WS class loader
            if(isRootFolder() && account.usesBindingClassLoader()) {
                Thread.currentThread().setContextClassLoader(BindingProvider.class.getClassLoader());
            }

            if(isRootFolder()) {
                // Status becomes Connecting before the tree is fetched, so callers in
                // waitWhileConnecting block until this method reaches Connected or the connection
                // fails.
                account.setStatus(ConnectionStatus.Connecting);
                account.setListener(listener);

                try {
                    account.addListener(listener);
                    account.markInitializing();
                    // Fetches the whole folder tree starting at the root id; the children are
                    // built further down from this snapshot.
                    this.subtreeInfo = account.accessor.getFolder(ROOT_FOLDER_ID);
                    loadHiddenFolders();
                    // Makes sure the referenced-only hidden folder exists, creating it in the
                    // backend if needed, so deletes can later move documents into it.
                    getHiddenFolder(DOCUMENTS_ONLY_REFERENCED_FOLDER, false);
                    startFolderViewPrefetch();
                } catch(final DatabaseServiceException ex) {
                    // The dialog runs on its own thread so the disconnect below is not held up
                    // waiting for the user to close it.
                    new Thread("Show error dialog") {
                        @Override
                        public void run() {
                            // A message containing permission denied, in any letter case, gets a
                            // fixed dialog about table rights; any other failure builds a message
                            // that depends on whether the session is remembered.
                            if(ex.getMessage().toLowerCase().contains("permission denied")) {
                                Dialogs.showMessageDialog("Permission denied, please contact your system administrator and make " +
                                        "sure you have SELECT, INSERT, UPDATE rights on all Geneious database tables.", "Permission Denied", null, Dialogs.DialogIcon.WARNING);
                            } else {
                                String message = "Error initialising " + ServerDatabaseService.this.getName() + ", ";
                                if(account.isRememberedSession()) {
                                    message += "the database will be unavailable until the next time you log in.";
                                }  else {
                                    message += "service will be disconnected.";
                                }
                                ErrorUtilities.a(message, ex);
                            }
                        }
                    }.start();
                    // A remembered session only disconnects this service through the parent
                    // connection service, and errors from that are dropped; otherwise every
                    // service of the account is disconnected.
                    if(!account.isRememberedSession()) {
                        account.disconnectAll();
                    } else {
                        GeneiousService parentService = resolveParentService();
                        if(parentService instanceof ServerDatabaseConnectionService) {
                            try {
                                ((ServerDatabaseConnectionService) parentService).disconnectService(account.getRootUniqueId());
                            } catch (BackingStoreException e) {
                            } catch (DatabaseServiceException e) {
                            }
                        }
                    }
                    return;
                }
            }

            // For the root this is the tree just fetched; for a child it is the snapshot passed to
            // the constructor.
            if(subtreeInfo != null) {
                final FolderInfo info = subtreeInfo.getFolderInfo();
                // Children are created and announced here from the snapshot; each child runs its
                // own initialize afterwards and builds its own children the same way.
                addChildServices(subtreeInfo.getSubFolders());
                // Registers the folder with the monitor using its creation time; the final flag
                // records whether the account can access the folder's group.
                account.getMonitor().registerFolder(this, info.created, getUniqueID(), false, account.canAccess(info.group));
                // A folder colour with a timestamp is pre-cached so getHiddenElement skips the
                // backend; a missing colour is stored as NULL_ELEMENT, so a later lookup gives
                // null instead of throwing.
                if(info.group != ROOT_GROUP_ID && info.colorTimestamp != null) {
                    account.getMonitor().cacheHiddenElement(info.folderId, "folderColor", info.colorElement == null ? SharedDatabaseMonitor.NULL_ELEMENT : info.colorElement, info.colorTimestamp);
                }
            }

            if(isRootFolder()) {
                // Blocks until every descendant has initialized, so the id list and counts below
                // cover the whole tree.
                waitForChildrenReady();

                List<Integer> folderIds = new ArrayList<Integer>();
                // Collects ids depth first, e.g. root 1 holding folder 5, which holds folder 9,
                // gives [1, 5, 9]; counts for all of them are then loaded in one call.
                collectFolderIds(subtreeInfo, folderIds);

                account.getFolderCounts().loadCounts(folderIds);

                // Connected is only set after counts load, so callers released from
                // waitWhileConnecting see a complete tree.
                account.setStatus(ConnectionStatus.Connected);
            }

            // Set before caches load and monitoring starts, so threads waiting in awaitInitialized
            // are released at this point.
            initialized = true;

            if(isRootFolder()) {
                account.getMonitor().loadCaches();

                account.getMonitor().startMonitoring();

                // With a direct accessor, field changes reported by it refresh the search fields
                // unless a refresh is already running.
                if(account.accessor instanceof DirectAccessor) {
                    ((DirectAccessor)account.accessor).addFieldsChangedListener(
                            () -> {
                                if (!searchFieldsRefreshing.get()) {
                                    refreshSearchFields();
                                }
                            });
                }
                // The resolver checks the shared documentCache first, where
                // addDocumentWithReferences leaves documents until onDocumentAdded clears them,
                // and only then falls back to a normal lookup by URN.
                account.accessor.setDocumentResolver(new DocumentIndexer.DocumentResolver() {
                    @Override
                    public AnnotatedPluginDocument resolve(URN urn) throws DatabaseServiceException {
                        AnnotatedPluginDocument doc = documentCache.get(urn);
                        if (doc != null) {
                            return doc;
                        }
                        return ServerDatabaseService.this.getDocument(urn);
                    }
                }, account.getUserId());
            }

            // The snapshot is only used during initialization; folders that appear later arrive
            // through addFolderInfo.
            subtreeInfo = null;

            // A folder that already has a folder view needs its search icon drawn now that the
            // listener exists.
            if(hasFolderViewUrn()) {
                listener.iconsChanged();
            }
        } finally {
            Thread.currentThread().setContextClassLoader(previousContextLoader);
        }
    }

    /**
     * Recursive pre-order walk that adds each folder id before the ids of its subfolders.
     */
    private void collectFolderIds(FolderInfoProvider folder, List<Integer> folderIds) {
        folderIds.add(folder.getFolderInfo().folderId);
        List<FolderInfoProvider> subFolders = folder.getSubFolders();
        for (FolderInfoProvider subFolder : subFolders) {
            collectFolderIds(subFolder, folderIds);
        }
    }

    // Loads the folder view hidden folder in the background
    private void startFolderViewPrefetch() {
        // Runs on its own thread so root initialization does not wait for the folder view
        // documents to load; database failures are ignored.
        new Thread(() -> {
            try {
                getHiddenFolder(FOLDER_VIEW_HIDDEN_FOLDER, false).retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                //ignore
            }
        }).start();
    }

    /**
     * Only the root keeps hidden folders, so any other service returns without doing anything.
     */
    private void loadHiddenFolders() throws DatabaseServiceException {
        if(!this.equals(account.getRootService())) {
            return;
        }
        List<FolderInfo> hiddenFolders = folderRecord.listHiddenFolders(account.getUserId());
        synchronized (this.hiddenFolders) {
            for (FolderInfo hiddenFolder : hiddenFolders) {
                // Names already in the map keep their existing service, so a second call only adds
                // hidden folders not yet known.
                if(!this.hiddenFolders.containsKey(hiddenFolder.name)) {
                    createHiddenSubfolder(hiddenFolder.folderId, hiddenFolder.name, hiddenFolder.created);
                }
            }
        }
    }

    /**
     * Switches the account's shared monitor to active.
     */
    final void markAccountReady() {
        account.getMonitor().setActive(true);
    }

    /**
     * Polls every 100 ms, with no timeout, until childrenReady reports the whole subtree ready.
     */
    protected void waitForChildrenReady() {
        while(!childrenReady()) {
            ThreadUtilities.sleep(100);
        }
    }

    synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * A non-root folder whose parent service is gone and whose name is not a hidden folder name
     * has been detached from the tree, which is how removed folders look to add and move
     * operations.
     */
    private boolean isDeletedFolder() throws DatabaseServiceException {
        return getParentService() == null && parent != null && !Arrays.asList(getHiddenFolderNames()).contains(getFolderName());
    }

    /**
     * Recursively requires every descendant service to be initialized, while no-access children
     * only need their own flag. A child that has shut down or started shutting down makes the
     * whole check return true at once, so waitForChildrenReady does not wait on a service that is
     * going away.
     */
    boolean childrenReady() {
        for (GeneiousService childService : getChildServices()) {
            if(childService instanceof ServerDatabaseService) {
                ServerDatabaseService service = (ServerDatabaseService)childService;
                if(service.hasShutdownOrStartedShuttingDown()) {
                    return true;
                }
                if(!service.isInitialized() || !service.childrenReady()) {
                    return false;
                }
            } else if(childService instanceof NoAccessServerDatabaseService) {
                if(!((NoAccessServerDatabaseService) childService).isInitialized()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Used when a folder appears under this one after startup; waits for initialize so the
     * listener exists, then adds it exactly like a startup child.
     */
    void addFolderInfo(FolderInfoProvider subtreeInfo) {
        awaitInitialized();
        addChildServices(Collections.singletonList(subtreeInfo));
    }

    /**
     * Accessible folders become full services and are skipped when a child of that name already
     * exists; inaccessible folders become NoAccessServerDatabaseService placeholders, except
     * folders in the restricted group, which stay out of the tree altogether.
     */
    private void addChildServices(List<FolderInfoProvider> subtreeInfos) {
        for (FolderInfoProvider subtreeInfo : subtreeInfos) {
            FolderInfo folderInfo = subtreeInfo.getFolderInfo();
            String folderName = folderInfo.name;
            int group = folderInfo.group;
            GeneiousService service;
            if(account.canAccess(group)) {
                if(getChildService(folderName) != null) {
                    continue; // already loaded
                }
                service = new ServerDatabaseService(this, account, subtreeInfo);
            } else {
                if(group == AdminPermissions.RESTRICTED.groupId) {
                    continue;
                }

                service = new NoAccessServerDatabaseService(subtreeInfo, account);
            }
            listener.childServiceAdded(service);
        }
    }

    /**
     * Removing and re-adding each placeholder makes the tree redraw it; full children recurse, so
     * placeholders anywhere in the subtree are refreshed.
     */
    void refreshNoAccessServices() {
        for(GeneiousService childService : getChildServices()) {
            if(childService instanceof NoAccessServerDatabaseService) {
                listener.childServiceRemoved(childService);
                listener.childServiceAdded(childService);
            } else if(childService instanceof ServerDatabaseService) {
                ((ServerDatabaseService) childService).refreshNoAccessServices();
            }
        }
    }

    /**
     * Asks for a forced count of this folder and its subfolders; a null result is reported as 0.
     */
    @Override
    public int getDocumentCount(boolean includeSubFolders) {
        Integer count = getCount(includeSubFolders, false, true);
        return count == null ? 0 : count;
    }

    /**
     * Always handled by the root, which owns every hidden folder. The lookup, the backend find or
     * create, and the registration all run under both the monitor lock and the map lock, so two
     * callers asking for the same name end up with one service.
     */
    public WritableDatabaseService _getHiddenFolder(String folderName, boolean isPerUserFolder) throws DatabaseServiceException {
        ServerDatabaseService rootService = account.getRootService();
        if(this != rootService) {
            return rootService.getHiddenFolder(folderName, isPerUserFolder);
        }
        account.getMonitor().lock();
        ServerDatabaseService hiddenFolder;
        try {
            synchronized (hiddenFolders) {
                ServerDatabaseService existing = hiddenFolders.get(folderName);
                if(existing == null) {
                    account.addListener((GeneiousServiceListener) null);
                    // An existing backend folder of this name for the user is reused before a new
                    // one is created.
                    FolderInfo info = folderRecord.findHiddenFolder(folderName, isPerUserFolder, account.getUserId());
                    if(info == null) {
                        info = folderRecord.createHiddenFolder(folderName, isPerUserFolder, account.getUserId());
                    }
                    existing = createHiddenSubfolder(info.folderId, folderName, info.created);
                }
                hiddenFolder = existing;
            }
        } finally {
            account.getMonitor().unlock();
        }
        return hiddenFolder;
    }

    /**
     * Hidden folders get the root group and are constructed with the root as their parent, but are
     * never added to the visible tree; they are registered with the monitor and marked initialized
     * here because initialize never runs for them. Both callers hold the hiddenFolders lock around
     * this call.
     */
    ServerDatabaseService createHiddenSubfolder(int folderId, String folderName, Timestamp timestamp) {
        ServerDatabaseService service = new ServerDatabaseService(account.getRootService(), account, folderId, ROOT_GROUP_ID, folderName);
        try {
            // Hidden folders are not part of the visible tree, so the parent is set directly
            Field parentField = GeneiousService.class.getDeclaredField("parentService");
            parentField.setAccessible(true);
            parentField.set(service, getDatabaseRoot());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        hiddenFolders.put(folderName, service);
        account.getMonitor().registerFolder(service, timestamp, service.getUniqueID(), true, true);
        service.initialized = true;
        return service;
    }

    /**
     * Returns an empty array when, after any wait for connecting, the account is not connected.
     */
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        if(!waitWhileConnecting()) {
            return new String[0];
        }
        return this.folderRecord.getHiddenFolderNames();
    }

    /**
     * Names the new element with the accessor's special element count written as a decimal string,
     * e.g. a count of 7 gives the name 7. The stored element and its timestamp are cached under
     * this folder id, and listeners are told after the lock is released.
     */
    public String addHiddenElement(Element hiddenElement, ProgressListener progressListener) throws DatabaseServiceException {
        if(!account.canAccess(getGroup())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        String name = "" + account.accessor.getSpecialElementCount();
        account.getMonitor().lock();
        try {
            Pair<Element,Timestamp> e = folderRecord.addHiddenElement(name, hiddenElement, progressListener);
            account.getMonitor().cacheHiddenElement(getType(), name, e.getItemA(), e.getItemB());
        } finally {
            account.getMonitor().unlock();
        }

        notifyHiddenElementsChanged();
        return name;
    }

    /**
     * Updates the element when one of this name already exists, otherwise adds it; either way the
     * cache receives the stored copy and timestamp returned by the backend.
     */
    public void addHiddenElement(String name, Element hiddenElement, ProgressListener progressListener) throws DatabaseServiceException {
        if(!account.canAccess(getGroup())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }

        account.getMonitor().lock();
        try {
            final Pair<Element,Timestamp> e;
            if(folderRecord.getHiddenElement(name) != null) {
                e = folderRecord.updateHiddenElement(hiddenElement, name);
            } else {
                e = folderRecord.addHiddenElement(name, hiddenElement, progressListener);
            }
            account.getMonitor().cacheHiddenElement(getType(), name, e.getItemA(), e.getItemB());
        } finally {
            account.getMonitor().unlock();
        }

        notifyHiddenElementsChanged();
    }

    /**
     * Tells every database listener of this service that its hidden elements changed.
     */
    void notifyHiddenElementsChanged() {
        for(DatabaseServiceListener l : this.<DatabaseServiceListener>getDatabaseServiceListeners()) {
            l.hiddenElementsChanged();
        }
    }

    /**
     * The monitor cache is checked first: NULL_ELEMENT means known to be absent and gives null,
     * while any other hit is returned directly. On a miss the backend is read, and an absent
     * element there throws, so null is only returned for cached absence.
     */
    public Element getHiddenElement(String name, ProgressListener progressListener) throws DatabaseServiceException {
        Element cached = account.getMonitor().getCachedHiddenElement(getType(), name);
        if(SharedDatabaseMonitor.NULL_ELEMENT.equals(cached)) {
            return null;
        } else if(cached != null) {
            return cached;
        }
        Element e = this.folderRecord.getHiddenElement(name);
        if(e == null) {
            throw new DatabaseServiceException("No hidden element with name: " + name, false);
        }
        return e;
    }

    /**
     * Reads the names straight from the backend, without the monitor cache.
     */
    public String[] getHiddenElementNames() throws DatabaseServiceException {
        return this.folderRecord.getHiddenElementNames();
    }

    /**
     * Writes the new value and refreshes the cache entry under the monitor lock, then tells
     * listeners after releasing it.
     */
    public void updateHiddenElement(String name, Element newValue, ProgressListener progressListener) throws DatabaseServiceException {
        if(!account.canAccess(getGroup())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }

        account.getMonitor().lock();
        try {
            Pair<Element,Timestamp> e = folderRecord.updateHiddenElement(newValue, name);
            account.getMonitor().cacheHiddenElement(getType(), name, e.getItemA(), e.getItemB());
        } finally {
            account.getMonitor().unlock();
        }
        notifyHiddenElementsChanged();
    }

    /**
     * The cache entry is dropped even when the backend had no element of that name, but listeners
     * only hear of the change when an element was actually removed.
     */
    public void removeHiddenElement(String name) throws DatabaseServiceException {
        if(!account.canAccess(getGroup())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        boolean found;
        account.getMonitor().lock();
        try {
            found = folderRecord.removeHiddenElement(name);
            account.getMonitor().removeCachedHiddenElement(getType(), name);
        } finally {
            account.getMonitor().unlock();
        }
        if(found) {
            notifyHiddenElementsChanged();
        }
    }

    /**
     * Plain copies carry no search properties and let the backend choose the URN for the added
     * document.
     */
    @Override
    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        return _addDocumentCopyWithProperties(document, progressListener, null, null);
    }

    /**
     * Write permission and the deleted-folder check come first. A cancel during the backend add,
     * or a null result, returns null without touching counts, caches or callbacks.
     */
    @Override
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> searchResultProperties, URN urnToUseForAddedDocument) throws DatabaseServiceException {
        if(!account.canAccess(getGroup())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        if (isDeletedFolder()) {
            throw new DatabaseServiceException("Cannot add document to a deleted folder", false);
        }
        account.getMonitor().lock();
        try {
            DocumentLoader result = folderRecord.addDocument(this, document, progressListener, urnToUseForAddedDocument);
            if (progressListener.isCanceled() || result == null) {
                return null;
            }
            onDocumentAdded(result.document, result.dateAdded, searchResultProperties);
            return result.document;
        } finally {
            account.getMonitor().unlock();
        }
    }

    /**
     * Static, so shared by every service in the process. Keyed by URN, it holds documents from
     * addDocumentWithReferences until onDocumentAdded removes them, and loadDocuments and the
     * document resolver check it before the monitor cache.
     */
    private static final Map<URN, AnnotatedPluginDocument> documentCache = Collections.synchronizedMap(new HashMap<URN, AnnotatedPluginDocument>());
    public static final String GROUP_FOR_NEW_FOLDERS = "groupForNewFolders";
    public static final String ENABLE_ADD_REMOVE_GROUPS = "enableAddRemoveGroups";
    public static final String ENABLE_STORE_IN_ROOT = "enableStoreInRoot";

    /**
     * Copies the document together with its referenced documents and leaves the copy in
     * documentCache, so lookups by its URN find it until onDocumentAdded removes it.
     */
    AnnotatedPluginDocument addDocumentWithReferences(AnnotatedPluginDocument document, AtomicReference<Element> additionalXmlResult, ElementProvider additionalXml, URN urnToUseForAddedDocument) throws DatabaseServiceException {
        AnnotatedPluginDocument retu = duplicateDocumentAndDealWithReferencedDocuments(document, additionalXml, additionalXmlResult, urnToUseForAddedDocument);
        documentCache.put(retu.getURN(), retu);
        return retu;
    }

    /**
     * Order matters: counts and the monitor cache update first, the document leaves documentCache,
     * then under the monitor lock the folder view records the search properties and callbacks are
     * notified. Folder view failures are ignored so callbacks still hear of the add.
     */
    protected void onDocumentAdded(AnnotatedPluginDocument document, Timestamp dateAdded, Map<String, Object> properties) {
        updateCounts(1, document.isUnread() ? 1 : 0);
        account.getMonitor().cacheDocument(getType(), document, dateAdded);
        documentCache.remove(document.getURN());
        account.getMonitor().lock();
        try {
            try {
                AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
                FolderView folderView = getFolderView();
                // Properties are only written when the caller passed a map; null means no folder
                // view entry, while the empty maps passed by moves still write one.
                if(folderViewDocument != null && folderView != null && properties != null) {
                    folderView.addDocumentProperties(document.getURN(), properties);
                    folderViewDocument.saveDocument();
                }
            } catch (DatabaseServiceException e) {
                //ignore
            }
            notifyCallbacksAdded(document, properties);
        } finally {
            account.getMonitor().unlock();
        }
    }

    /**
     * Holds the set's lock while iterating, as a synchronized set requires, so callbacks added or
     * removed meanwhile wait until delivery ends.
     */
    private void notifyCallbacksAdded(AnnotatedPluginDocument document, Map<String, Object> properties) {
        synchronized (callbacks) {
            for(FilteringRetrieveCallback callback : callbacks) {
                callback.add(document, properties);
            }
        }
    }

    /**
     * Reverses onDocumentAdded: uncaches the document, optionally drops its folder view entry,
     * tells callbacks, then lowers the count by one and the unread count by one more if the
     * document is unread. Returns the timestamp the monitor held for the document.
     */
    protected Timestamp onDocumentRemoved(AnnotatedPluginDocument document, boolean removeFromFolderView) {
        Timestamp migrationTimestamp = account.getMonitor().uncacheDocument(document.getURN());
        if(removeFromFolderView) {
            try {
                AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
                FolderView folderView = getFolderView();
                if(folderViewDocument != null && folderView != null) {
                    folderView.removeDocumentProperties(document.getURN());
                    folderViewDocument.saveDocument();
                }
            } catch (DatabaseServiceException e) {
                //ignore
            }
        }

        synchronized (callbacks) {
            for(FilteringRetrieveCallback callback : callbacks) {
                callback.remove(document);
            }
        }
        updateCounts(-1, document.isUnread() ? -1 : 0);
        return migrationTimestamp;
    }

    /**
     * Only a positive count triggers a refresh; zero or negative values are ignored.
     */
    protected void onUnreadCountChanged(int newCount) {
        if(newCount > 0) {
            refreshFolderCounts();
        }
    }

    /**
     * After checking write access on this folder, the copy is stored in the referenced-only hidden
     * folder rather than here.
     */
    @Override
    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        if (!account.canAccess(getGroup())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        return ((ServerDatabaseService) getHiddenFolder(DOCUMENTS_ONLY_REFERENCED_FOLDER, false)).addDocumentCopy(document, progressListener);
    }

    /**
     * Finds the folder that really holds the document and redirects the removal there when it is
     * not this one. The backend delete may delete several URNs and move others to the
     * referenced-only folder; deleted ones are unlinked and uncounted, moved ones leave this
     * folder and join the hidden one, all under the monitor lock.
     */
    protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        if(progressListener.isCanceled()) {
            return;
        }
        // A null location means the document is not stored in this database, so there is nothing
        // to remove.
        ServerDatabaseService pluginDatabaseService = findDocumentLocation(document);
        if(pluginDatabaseService == null) {
            return;
        }
        if(!account.canAccess(getGroup())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        if(pluginDatabaseService.getDatabaseRoot() == null) {
            throw new DatabaseServiceException("Tried to delete document from folder that was no longer within the database", false);
        }
        if(pluginDatabaseService != this) {
            Logs.fine("Tried removing document " + document.getName() + " from " + getFolderName() + " but switching to document location " + pluginDatabaseService.getFolderName());
            pluginDatabaseService.removeDocument(document, progressListener);
            return;
        }
        // Its folder id is used below to find the cached copies of deleted and moved referenced
        // documents.
        ServerDatabaseService referencedOnly = (ServerDatabaseService)getHiddenFolder(DOCUMENTS_ONLY_REFERENCED_FOLDER, false);
        int referencedOnlyType = referencedOnly.getType();

        account.getMonitor().lock();
        try {
            DeleteResult result = folderRecord.removeDocument(document);
            for (URN toDelete : result.deletedUrns) {
                // The requested document also loses its folder view entry; other deleted URNs
                // belong to the referenced-only folder and are only unlinked there if the monitor
                // has them cached.
                if(document.getURN().equals(toDelete)) {
                    document.setDatabase(null);
                    onDocumentRemoved(document, true);
                } else {
                    AnnotatedPluginDocument second = account.getMonitor().getCachedDocument(referencedOnlyType, toDelete);
                    if(second != null) {
                        second.setDatabase(null);
                        referencedOnly.onDocumentRemoved(second, false);
                    }
                }
            }
            // Each moved document loses this folder's folder view entry and joins the
            // referenced-only folder with the backend's new timestamp, linked to the root service.
            for (Map.Entry<URN, Timestamp> toMove : result.movedUrns.entrySet()) {
                URN urn = toMove.getKey();
                AnnotatedPluginDocument second = account.getMonitor().getCachedDocument(getType(), urn);
                if(second != null) {
                    second.setDatabase(account.getRootService());
                    onDocumentRemoved(second, true);
                    referencedOnly.onDocumentAdded(second, toMove.getValue(), Collections.<String,Object>emptyMap());

                }
            }

            WritableDatabaseService root = getDatabaseRoot();
            // After the loops the document should no longer point at this non-root folder; if it
            // still does, builds not run from a distribution throw, and distributions link it to
            // nothing when deleted or to the root when moved.
            if(pluginDatabaseService != root && document.getDatabase() == pluginDatabaseService) {
                boolean actuallyDeleted = result.deletedUrns.contains(document.getURN());
                if(!PrivateApiUtilities.isRunningFromADistribution()) {
                    throw new IllegalStateException("Document location hasn't changed! document was " + (actuallyDeleted ? "removed" : "moved to referenced only folder") + ".  Tell Jordan what you did.");
                }
                document.setDatabase(actuallyDeleted ? null : root);
            }
        } finally {
            account.getMonitor().unlock();
        }
    }

    /**
     * A document linked to another database throws and an unlinked one gives null. One linked to
     * the root whose folder getDocumentLocation cannot find is looked up by folder id, hidden
     * folders included, and must map to a full service; otherwise the linked service is returned.
     * All of this runs under the account's user lock.
     */
    private ServerDatabaseService findDocumentLocation(AnnotatedPluginDocument document) throws DatabaseServiceException {
        synchronized (account.getUserLock()) {
            DatabaseService databaseService = document.getDatabase();
            if(!(databaseService instanceof ServerDatabaseService) || !((ServerDatabaseService) databaseService).getRootUniqueId().equals(this.getRootUniqueId())) {
                if(databaseService == null) {
                    return null;
                }
                throw new IllegalStateException("Trying to delete document that is not contained within this database.\nRoot id of this database=" + this.getRootUniqueId() + "\nDocument location=" + databaseService.getUniqueID());
            } else {
                if(databaseService == getDatabaseRoot() && getDocumentLocation(document.getURN()) == null) {
                    // The document does not know its folder, so look it up
                    Integer documentLocation = folderRecord.getFolderIdForDocument(document.getURN());
                    if(documentLocation == null) {
                        return null;
                    }
                    ServiceTreeNode node = findNodeOrNull(documentLocation);
                    if(!(node instanceof ServerDatabaseService)) {
                        throw new IllegalStateException("Trying to delete document that is not contained within this database.\nRoot id of this database=" + this.getRootUniqueId() + "\nFolder id=" + documentLocation);
                    }
                    return (ServerDatabaseService) node;
                }
                return (ServerDatabaseService) databaseService;
            }
        }
    }

    /**
     * Hidden folders have no tree label, so only visible folders wait for initialization and
     * refresh their label after the count refresh.
     */
    protected void refreshFolderCounts() {
        account.getFolderCounts().refreshCount(getType());
        if (!account.getRootService().hiddenFolders.containsKey(getFolderName())) {
            awaitInitialized();
            listener.serviceTreeLabelChanged();
        }
    }

    /**
     * Adjusts cached counts by the deltas, e.g. adding one unread document passes (1, 1) and
     * removing it later passes (-1, -1); the label refreshes only for visible folders.
     */
    protected void updateCounts(int numberChanged, int numberUnreadChanged) {
        account.getFolderCounts().adjustCounts(getType(), numberChanged, numberUnreadChanged);
        if(!account.getRootService().hiddenFolders.containsKey(getFolderName())) {
            awaitInitialized();
            listener.serviceTreeLabelChanged();
        }
    }

    /**
     * Checks the destination, then the source. A document already in this folder or a null move
     * timestamp gives false; a document with no known folder, or whose folder is not a full
     * service, throws. After a move the source forgets the document before this folder records it
     * with the move time.
     */
    @Override
    protected boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        if(isReadOnly()) {
            throw new DatabaseServiceException("Destination folder is read only", false);
        }
        if(!account.canAccess(getGroup())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        if(isDeletedFolder()) {
            throw new DatabaseServiceException("Cannot move a document to a deleted folder", false);
        }
        final Integer currentFolderIdForDocument = folderRecord.getFolderIdForDocument(document.getURN());
        if(currentFolderIdForDocument != null) {
            ServiceTreeNode node = findNodeOrNull(currentFolderIdForDocument);
            if(node != null && node instanceof ServerDatabaseService) {
                ServerDatabaseService from = (ServerDatabaseService) node;
                if(from.getType() == getType()) {
                    return false;//already the same folder
                }
                if(from.isReadOnly()) {
                    throw new DatabaseServiceException("Source folder is read only", false);
                }
                Timestamp moveTimestamp = folderRecord.moveDocument(from, document, progressListener);
                // A null timestamp means nothing moved; on success the document is relinked, to
                // the root service when this folder is in the root group, matching what
                // loadDocuments does.
                if(moveTimestamp == null) {
                    return false;
                }
                //The move completed

                document.setDatabase(getGroup() == ROOT_GROUP_ID ? account.getRootService() : this);
                try {
                    from.onDocumentRemoved(document, true);
                } catch (IllegalStateException e) {
                    throw new IllegalStateException("Moving " + document.getName() + "\n\n" +
                            "Source: " +  describeFolderTree(from, 0) + "\n\n" +
                            "Destination: " + describeFolderTree(this, 0) + "\n\n" +
                            "Original Message: " +  e.getMessage(), e);
                }
                onDocumentAdded(document, moveTimestamp, Collections.<String, Object>emptyMap());

                return true;
            }
        }

        throw new DatabaseServiceException("Document could not be moved because it is not in the database", false);
    }

    /**
     * Indents each name with one dash per level, e.g. folder A holding folder B, which holds a
     * non-folder service C, gives A, -B and --C on separate lines; non-folder children get no
     * trailing newline.
     */
    private static String describeFolderTree(ServiceTreeNode root, int level) {
        StringBuilder description = new StringBuilder(CharSequenceUtilities.repeatedCharSequence("-", level) + root.getFolderName() + "\n");
        for (GeneiousService child : root.listChildServices()) {
            if(child instanceof ServiceTreeNode) {
                description.append(describeFolderTree((ServiceTreeNode) child, level + 1));
            } else {
                description.append(CharSequenceUtilities.repeatedCharSequence("-", level + 1)).append(child.getName());
            }
        }
        return description.toString();
    }


    /**
     * A document linked to another service is saved by that service. Otherwise the save updates
     * the cache timestamp and then the counts: with a cached unread count of zero, an unread
     * document adds one unread, while any other cached unread count is cleared so it is counted
     * again. URNs the save detached lose their database link.
     */
    @Override
    public boolean saveDocument(AnnotatedPluginDocument document, boolean documentInformationOnly, ProgressListener progressListener) throws DatabaseServiceException {
        if(document.getDatabase() != this) {
            assert document.getDatabase() instanceof WritableDatabaseService;
            return ((WritableDatabaseService) document.getDatabase()).saveDocument(document, documentInformationOnly, progressListener);
        }

        account.getMonitor().lock();
        if(!account.canAccess(getGroup())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        try {
            SaveResult saveResult = folderRecord.saveDocument(document, documentInformationOnly, progressListener);
            account.getMonitor().updateCachedDocument(getType(), document.getURN(), saveResult.timestamp);
            Integer isEmptyCached = account.getFolderCounts().getCount(getType(), true, false);
            if(isEmptyCached != null) {
                //try to update counts
                if(isEmptyCached == 0) {
                    if (document.isUnread()) {
                        updateCounts(0, 1);
                    }
                } else {
                    account.getFolderCounts().clearCount(getType());
                }
            }
            awaitInitialized();
            listener.serviceTreeLabelChanged();

            for (URN urn : saveResult.detachedUrns) {
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                if(doc != null) {
                    doc.setDatabase(null);
                }
            }

            return true;
        } finally {
            account.getMonitor().unlock();
        }
    }

    /**
     * Polls every 50 ms, with no timeout, until initialize or createHiddenSubfolder sets the flag.
     */
    void awaitInitialized() {
        while(!initialized) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Choices for which group owns folders created directly under the root; createChildFolder
     * reads the account's choice through the accessor.
     */
    public enum NewFolderGroupOption {
        ONLYME("User's private group (folders will not be shared when created)"),
        USER("User's primary group (set user's primary group in Edit User)");

        private final String label;

        NewFolderGroupOption(String label) {
            this.label = label;
        }
        /**
         * Unknown names, and null, fall back to USER because no constant's name equals them.
         */
        public static NewFolderGroupOption getFromName(String name) {
            for (NewFolderGroupOption option : values()) {
                if(option.name().equals(name)) {
                    return option;
                }
            }
            return USER;
        }
        /**
         * Pairs the constant's name, as the stored value, with its label for display.
         */
        public Options.OptionValue getOptionValue() {
            return new Options.OptionValue(name(), label);
        }
    }

    /**
     * An existing child of that name is returned once initialized, before any permission check.
     * Otherwise folders directly under the root take the user's primary group or private group per
     * the account option, deeper folders inherit this folder's group, and a group of -1 falls back
     * to this folder's group.
     */
    @Override
    public WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException {
        ServerDatabaseService existingChild = (ServerDatabaseService)getChildService(folderName);
        if(existingChild != null) {
            existingChild.awaitInitialized();
            return existingChild;
        }
        if (!canModifySubFolders()) {
            throw new DatabaseServiceException("Cannot create new child folder because folder is read only", false);
        }
        if(!account.canAccess(getGroup())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        checkFolderDepth(folderName, false);
        account.getMonitor().lock();
        try {
            NewFolderGroupOption groupOption = account.accessor.getNewFolderGroupOption();

            int group;
            if (isRootFolder()) {
                group = groupOption == NewFolderGroupOption.USER ? account.getPrimaryGroup() : AdminPermissions.getPrivateGroupId(account.getUserId());
            } else {
                group = getGroup();
            }
            if(group == -1) {
                group = getGroup();
            }

            FolderInfo subtreeInfo = folderRecord.createChildFolder(folderName, group);
            if(subtreeInfo == null) {
                return null;
            }

            // The backend may give the new folder a group the user cannot use; that raises a
            // titled exception, which the catch below turns into a dialog and a null result.
            if(!account.canAccess(subtreeInfo.group)) {
                throw new DatabaseServiceWithTitleException.CantCreateFolderDatabaseServiceException(subtreeInfo.name);
            }
            return addChildFolder(subtreeInfo.folderId, folderName, subtreeInfo.group, subtreeInfo.created);
        } catch(DatabaseServiceWithTitleException dex) {
            Dialogs.showMessageDialog(dex.getUserMessage(), dex.getTitle());
            return null;
        } catch(DatabaseServiceException e) {
            // Backend failures inside a deleted folder are replaced by a clearer message; all
            // others are rethrown unchanged.
            if(isDeleted()) {
                throw new DatabaseServiceException("Folder can not be created in deleted or moved folders.", false);
            }
            throw e;
        } finally {
            account.getMonitor().unlock();
        }
    }

    /**
     * A read-only parent registers the new child without its record.
     */
    ServerDatabaseService addChildFolder(int type, String folderName, int group, Timestamp timestamp) throws DatabaseServiceException {
        return addChildFolder(type, folderName, group, timestamp, isReadOnly());
    }

    /**
     * Registers the child with the monitor and adds it to the tree. Callbacks that cover
     * subfolders also start watching the new child, so open result lists pick up documents added
     * to it later.
     */
    ServerDatabaseService addChildFolder(int type, String folderName, int group, Timestamp timestamp, boolean withoutRecord) throws DatabaseServiceException {
        if(!initialized) {
            awaitInitialized();
        }

        ServerDatabaseService newServerDatabaseService = new ServerDatabaseService(this, account, type, group, folderName);
        account.getMonitor().registerFolder(newServerDatabaseService, timestamp, newServerDatabaseService.getUniqueID(), false, account.canAccess(group) && !withoutRecord);
        awaitInitialized();
        listener.childServiceAdded(newServerDatabaseService);
        synchronized (callbacks) {
            //Any existing callbacks will need to know about contents of this new child.
            for(FilteringRetrieveCallback callback : callbacks) {
                if(callback.includesSubfolders()) {
                    newServerDatabaseService.addCallback(callback, true);
                }
            }
        }
        return newServerDatabaseService;
    }

    /**
     * Allowed only when the inherited checks give no reason against the move and the destination
     * shares this service's root unique id.
     */
    public boolean canMoveTo(WritableDatabaseService destFolder) {
        String reasonCantMoveTo = getReasonCantMoveTo(destFolder);
        if (reasonCantMoveTo != null) {
            return false;
        }
        if(!(destFolder instanceof ServerDatabaseService)) {
            return false;
        }
        return getRootUniqueId().equals(((ServerDatabaseService)destFolder).getRootUniqueId());
    }

    /**
     * Under the user lock the folder is detached from its parent with its monitor record kept,
     * then the destination fetches the moved folder from the backend by id, builds a new service
     * for it and waits until that rebuilt subtree is initialized.
     */
    void completeMove(ServerDatabaseService destFolder) throws DatabaseServiceException {
        //after the move the folder is detached from its old parent and re-added under the destination
        synchronized (account.getUserLock()) {
            ServerDatabaseService parent = ((ServerDatabaseService) getParentService());
            parent.detachFolder(this, true);
            destFolder.addFolderInfo(account.accessor.getFolder(folderRecord.getFolderId()));
            destFolder.waitForChildrenReady();
        }
    }

    /**
     * Child depths are checked before the lock; inside it, access to both folders is checked, then
     * the backend move runs before the tree is rebuilt.
     */
    @Override
    public void moveTo(WritableDatabaseService destFolder) throws DatabaseServiceException {
        String reasonCantMoveTo = getReasonCantMoveTo(destFolder);
        if (reasonCantMoveTo != null) {
            throw new DatabaseServiceException(reasonCantMoveTo, false);
        }
        if(!(destFolder instanceof ServerDatabaseService)) {
            throw new DatabaseServiceException("Can't move folder to a different database", false);
        }

        if (!initialized) {
            awaitInitialized();
        }

        checkChildDepths(destFolder);

        ServerDatabaseService destinationDatabaseService = (ServerDatabaseService) destFolder;
        account.getMonitor().lock();
        try {
            if(!account.canAccess(getGroup()) || !account.canAccess(destinationDatabaseService.getGroup())) {
                throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
            }
            folderRecord.moveFolder((ServerDatabaseService) getParentService(), destinationDatabaseService);
            completeMove(destinationDatabaseService);
        } finally {
            account.getMonitor().unlock();
        }
    }

    /**
     * True when the backend knows any folder for the URN within this connection.
     */
    @Override
    public boolean containsDocumentAnywhereWithinDatabase(URN documentURN) throws DatabaseServiceException {
        Integer folderId = folderRecord.getFolderIdForDocument(documentURN);
        return folderId != null;
    }

    /**
     * Compares the backend's folder id for the URN with this folder's own id.
     */
    @Override
    public boolean containsDocumentInThisFolder(URN documentURN) throws DatabaseServiceException {
        Integer folderId = folderRecord.getFolderIdForDocument(documentURN);
        return folderId != null && folderRecord.getFolderId() == folderId;
    }

    /**
     * findNode skips hidden folders, so documents stored in them give null, as do folders whose
     * tree node is not writable.
     */
    @Override
    public WritableDatabaseService getDocumentLocation(URN documentURN) throws DatabaseServiceException {
        Integer folderId = folderRecord.getFolderIdForDocument(documentURN);
        if(folderId == null) {
            return null;
        }
        ServiceTreeNode node = findNode(folderId);
        if(node instanceof WritableDatabaseService) {
            return (WritableDatabaseService) node;
        }
        return null;
    }

    @Override
    public String getFolderName() {
        return folderRecord.getName();
    }

    /**
     * Every service of one connection shares this id; it decides whether folders and documents
     * belong to the same database.
     */
    protected String getRootUniqueId() {
         return account.getRootUniqueId();
    }

    /**
     * Only existing children can be removed, and only when this folder may change its subfolders.
     */
    @Override
    protected boolean _canRemoveChildFolder(String folderName) {
        if(getChildService(folderName) != null) {
            return canModifySubFolders();
        }
        return false;
    }

    /**
     * The backend removal and the tree detach happen together under the monitor lock; a role
     * failure is shown as a permission dialog instead of being thrown.
     */
    @Override
    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        if(!initialized) {
            awaitInitialized();
        }
        ServerDatabaseService child = (ServerDatabaseService)getChildService(folderName);
        if(child == null) {
            throw new DatabaseServiceException("There is no folder called: " + folderName, false);
        }
        if(!child.allowChangingFolderProperties()) {
            throw new DatabaseServiceException("That folder may not be deleted: " + folderName, false);
        }
        if(!account.canAccess(child.getGroup())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        try {
            account.getMonitor().lock();
            try {
                folderRecord.removeFolder(child);
                detachFolder(child, false);
            } finally {
                account.getMonitor().unlock();
            }
        } catch (IncorrectRoleException e) {
             e.printStackTrace();
            Dialogs.showMessageDialog(e.getMessage(), "Permission denied",
                            GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);

        }
    }

    /**
     * keepRecord leaves the monitor registration in place, as a move needs; a removal unregisters
     * it. Clearing the folder view URN before the node leaves the tree updates its icon and
     * listeners.
     */
    void detachFolder(ServiceTreeNode child, boolean keepRecord) {
        if(!keepRecord) {
            account.getMonitor().unregisterFolder(child);
        }
        this.awaitInitialized();
        child.setFolderUrn(null);
        listener.childServiceRemoved((GeneiousService) child);
    }

    /**
     * The backend is renamed first and the local name after it, so a backend failure leaves the
     * shown name unchanged.
     */
    @Override
    public void renameFolder(String newName) throws DatabaseServiceException {
        if (!account.canAccess(getGroup())) {
            throw new DatabaseServiceException("Cannot rename " + getFolderName() + " because the action requires additional permissions", false);
        }
        account.getMonitor().lock();
        try {
            folderRecord.rename(newName);
            setFolderName(newName);
        } finally {
            account.getMonitor().unlock();
        }
    }

    /**
     * Changes only the local name and refreshes the tree label; renameFolder is what also writes
     * the backend.
     */
    @Override
    public void setFolderName(String folderName) {
        this.folderRecord.setName(folderName);
        awaitInitialized();
        listener.serviceTreeLabelChanged();

    }

    /**
     * Folders with a folder view show the search folder icon, all others the plain folder icon.
     */
    @Override
    protected Icons _getIcons() {
        if(hasFolderViewUrn()) {
            return StandardIcons.folderSearch.getIcons();
        }

        return StandardIcons.folder.getIcons();
    }

    public FolderStore getFolderStore() {
        return account.accessor.getFolderAccessor();
    }

    /**
     * Users in this folder's group according to the monitor's map; a group with no entry gives an
     * empty set.
     */
    private Set<User> getSharedUsers() {
        Set<User> sharedUsers = account.getMonitor().getUsersByGroup().get(getGroup());
        return sharedUsers != null ? sharedUsers : Collections.<User>emptySet();
    }

    /**
     * A group with a single user counts as not shared.
     */
    public boolean isShared() {
        return getSharedUsers().size() > 1;

    }

    /**
     * Help text whose click instruction differs on macOS.
     */
    @Override
    protected String _getHelp() {
        return "This folder is part of your Shared Database service. This service " +
                "is used for the remote storage of documents that you have:" +
                "<br><br>" +
                "&nbsp;&#149;&nbsp;moved from your local database<br>" +
                "&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's shared folder<br>" +
                "&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>" +
                "&nbsp;&#149;&nbsp;imported via File -> Import<br>" +
                "<br>" +
                "You can copy documents from another database to a remote folder by copying " +
                "and pasting.  Copy and paste are available from the Edit menu. You " +
                "can also drag documents directly from the document table to the desired folder.<br>" +
                "<br>" +
                "If you have the correct permissions remote folders can be created, deleted, renamed " +
                "and moved by " + (SystemUtilities.isMac() ? "holding ctrl and clicking" : "right-clicking") + " on the appropriate folder in the " +
                "Sources panel.<br>" +
                "<br>";
    }

    /**
     * Waits out a connection in progress and fails if the account did not end up connected; URN
     * lookups skip searching, status reports and property adjustment.
     */
    @Override
    protected final void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        if(!waitWhileConnecting()) {
            throw new DatabaseServiceException("Service is not connected", true);
        }
        retrieveDocuments(Arrays.asList(urns), callback, null, null, false);
    }

    /**
     * Sets result columns, adapts the query when post-processing is needed, resolves alias
     * documents, runs the backend search over the chosen folders, registers a callback for later
     * changes and loads the unique URNs. Database failures are dropped when the account is
     * disconnecting or disconnected.
     */
    protected final void _retrieve(Query query, RetrieveCallback callback, URN[] urnsToExclude) throws DatabaseServiceException {
        if(!waitWhileConnecting()) {
            throw new DatabaseServiceException("Service is not connected", true);
        }

        // Any value for includeSubfolders turns it on; subfolder locations are only shown for
        // searches, not for browsing.
        boolean includeSubfolders = query.getExtendedOptionValue("includeSubfolders") != null;
        boolean showSubfolderLocations = includeSubfolders && !query.isBrowse();
        FolderView folderView = getFolderView();
        SearchPropertiesAdjuster propertiesAdjuster = new SearchPropertiesAdjuster(this, showSubfolderLocations, folderView);
        setPropertyFields(query, callback, showSubfolderLocations);
        SearchFieldConstants searchConstants = new SearchFieldConstants(callback);
        searchConstants.inspectQuery(query);
        if(searchConstants.postProcessing) {
            query = searchConstants.adaptQuery(query);
        }
        List<Integer> folderIds = SearchQueryUtilities.getDatabaseIdsForQuery(this, query);
        try {
            // The indexing queue is only checked for real searches without post-processing, to
            // warn afterwards that results may be incomplete.
            int pendingIndexCount = !SearchQueryUtilities.isEmptySearch(query) && !searchConstants.postProcessing ? getPendingIndexCount() : 0;
            // The query that lists alias documents in the same scope; comparing against it stops
            // the alias lookup from starting again when retrieve calls back into this method.
            Query docTypeQuery = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new Object[]{DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName}, Collections.singletonMap("includeSubfolders", SearchQueryUtilities.includesSubfolders(query)));
            List<URN> allToRetrieve = new ArrayList<>();
            List<AnnotatedPluginDocument> aliases = null;
            if(!query.equals(docTypeQuery) && !AliasSearchUtilities.a(query, Condition.NOT_EQUAL) && !AliasSearchUtilities.a(query, CompoundSearchQuery.Operator.AND, Condition.NOT_EQUAL)) {
                aliases = retrieve(docTypeQuery, callback);
                if(SearchQueryUtilities.isEmptySearch(query)) { // If there is no search query, we shouldn't resolve aliases
                    aliases.forEach(doc -> allToRetrieve.add(doc.getURN()));
                } else if(!aliases.isEmpty() && (!(query instanceof CompoundSearchQuery) || AliasSearchUtilities.a(query, CompoundSearchQuery.Operator.AND, Condition.EQUAL) || AliasSearchUtilities.a(query, CompoundSearchQuery.Operator.OR, Condition.NOT_EQUAL))) {
                    // Keep only the aliases whose target documents match the query
                    List<URN> aliasUrns = folderRecord.search(SearchQueryUtilities.getDatabaseIds((ServerDatabaseService)getDatabaseRoot(), true), urnsToExclude, AliasSearchUtilities.a(query), callback);
                    // Each alias is kept only when its target URN is among the matches just found.
                    for (AnnotatedPluginDocument aliasDoc : aliases) {
                        if(isAliasedTo(aliasDoc, aliasUrns)) {
                            allToRetrieve.add(aliasDoc.getURN());
                        }
                    }
                }
            }

            // In this branch the alias documents already found are excluded from the main search
            // along with the caller's exclusions.
            if(!query.equals(docTypeQuery) && AliasSearchUtilities.a(query, CompoundSearchQuery.Operator.OR, Condition.NOT_EQUAL) && aliases != null) {
                List<URN> urnsInAliases = aliases.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toList());
                Collections.addAll(urnsInAliases, urnsToExclude);
                allToRetrieve.addAll(folderRecord.search(folderIds, urnsInAliases.toArray(new URN[0]), query, callback));
            } else {
                allToRetrieve.addAll(folderRecord.search(folderIds, urnsToExclude, query, callback));
            }

            // Registered with the full URN list before loading; the HashSet then drops duplicate
            // URNs but does not keep their order.
            registerCallback(callback, query, includeSubfolders, allToRetrieve);
            retrieveDocuments(new ArrayList(new HashSet(allToRetrieve)), callback, propertiesAdjuster, searchConstants, true);

            if(pendingIndexCount > 0) {
                callback.setFinalStatus(". " + pendingIndexCount + " documents have not been indexed for searching yet, so may be missing " +
                        "from the results. Try again soon to include those results.", true);
            }
        } catch (DatabaseServiceException e) {
            if ((account.getStatus() != ConnectionStatus.Disconnected) && (account.getStatus() != ConnectionStatus.Disconnecting)) {
                throw e; //ignore silently if account disconnected
            }
        }
    }

    /**
     * Any error while counting the queue is treated as indexing not complete.
     */
    public boolean isSearchIndexingComplete() {
        try {
            return getPendingIndexCount() == 0;
        } catch (DatabaseServiceException e) {
            return false;
        }
    }

    /**
     * Counts the indexing queue for the current user.
     */
    private int getPendingIndexCount() throws DatabaseServiceException {
        return account.accessor.countIndexingQueue(account.getUserId());
    }

    /**
     * Adds per-document result properties: the subfolder path when locations are shown, and any
     * properties stored in this folder's folder view.
     */
    private static class SearchPropertiesAdjuster implements WritableDatabaseService.SearchResultPropertiesAdjuster {

        ServerDatabaseService service;
        private final boolean includeSubfolders;
        private final FolderView folderView;

        private SearchPropertiesAdjuster(ServerDatabaseService service, boolean includeSubfolders, FolderView folderView) {
            this.service = service;
            this.includeSubfolders = includeSubfolders;
            this.folderView = folderView;
        }

        private final Map<URN, String> locationByUrn = new HashMap<URN, String>();

        /**
         * Uses unique ids as paths: a node whose id contains this service's id is inside it, and
         * the text after this id and one separator character becomes the location, e.g. with this
         * id X and node id X/B/C the path is B/C. Documents directly in this folder get no
         * location.
         */
        public void recordLocation(ServiceTreeNode node, List<URN> urns) {
            if(!node.getUniqueID().contains(service.getUniqueID())) {
                return; //not within this folder
            }
            if(!service.getUniqueID().equals(node.getUniqueID())) {
                //we only record a location if the document is in a subfolder
                String path = node.getUniqueID().substring(service.getUniqueID().length() + 1);
                for (URN urn : urns) {
                    locationByUrn.put(urn, path);
                }
            }

        }

        /**
         * Only puts entries into the given map; folder view properties are applied after the
         * location, so they replace it if the keys clash.
         */
        @Override
        public void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> properties) {
                if(includeSubfolders) {
                    String path = locationByUrn.get(document.getURN());
                    if(path != null) {
                        properties.put(DocumentField.DATABASE_LOCATION_FIELD.getCode(), path);
                    }
                }
                if(folderView != null) {
                    Map<String, Object> folderViewProperties = folderView.getPropertiesForDocument(document.getURN());
                    if(folderViewProperties != null) {
                        properties.putAll(folderViewProperties);
                    }
                }
        }

        /**
         * Leaves the field list unchanged.
         */
        public void adjustPropertyFields(List<DocumentField> fields) {
        }
    }

    /**
     * A folder view defines the columns and the sort field; otherwise both come from the query and
     * whether locations are shown.
     */
    private void setPropertyFields(Query query, RetrieveCallback callback, boolean includeSubfolders) throws DatabaseServiceException {
        FolderView folderView = getFolderView();
        if(folderView != null) {
            callback.setPropertyFields(folderView.getPropertyFields(), folderView.getDefaultSortingField());
        } else {
            callback.setPropertyFields(SearchQueryUtilities.listDocumentFieldsForQuery(this, query, includeSubfolders), SearchQueryUtilities.getSimilarityField(query));
        }
    }

    /**
     * Null when there is no folder view document or its loaded document is not a
     * FolderViewDocument.
     */
    private FolderView getFolderView() throws DatabaseServiceException {
        FolderView folderView = null;
        AnnotatedPluginDocument folderViewer = getFolderViewDocument();
        if (folderViewer != null) {
            PluginDocument doc = folderViewer.getDocumentOrNull();
            if (doc instanceof FolderViewDocument) {
                folderView = ((FolderViewDocument) doc).getFolderView();
            }
        }
        return folderView;
    }

    /**
     * Loads URNs in growing batches, groups each batch by folder and lets each folder's service
     * load its own documents, so caching and database links follow the folder. Results go straight
     * to the callback, or to searchConstants when post-processing is on, which then runs once
     * after all batches.
     */
    private void retrieveDocuments(List<URN> urns, RetrieveCallback callback, SearchPropertiesAdjuster propertiesAdjuster, SearchFieldConstants searchConstants, boolean showStatus) throws DatabaseServiceException {
        this.awaitInitialized();

        Map<String, Object> emptyProperties = new HashMap<String, Object>();

        int totalNumberToLoad = urns.size();
        if (showStatus) {
            callback.setStatus("", totalNumberToLoad, false, 0, 0, 0);
        }

        // Load in batches that grow up to MAX_BATCH_SIZE
        int batchSize = BATCH_SIZE;
        int batchStart = 0;
        int end = batchSize;
        do {
            // Caps the end at the list size, e.g. 300 URNs give the batches 0 to 250 and 250 to
            // 300.
            end = urns.size() < end ? urns.size() : end;

            List<URN> urnsToLoad = urns.subList(batchStart, end);
            Map<Integer, List<URN>> byFolder = folderRecord.groupByFolder(urnsToLoad);

            for(Map.Entry<Integer, List<URN>> entry : byFolder.entrySet()) {
                // A cancel only ends the folder loop of the current batch; the outer loop still
                // moves on to later batches.
                if (showStatus && callback.isCanceled()) {
                    break;
                }

                ServiceTreeNode node = findNodeOrNull(entry.getKey());
                if(node == null) {
                    // refresh the folders and look again
                    account.getMonitor().refreshFolders();
                    node = findNodeOrNull(entry.getKey());

                }
                // URNs of folders still not found, or of no-access folders, are skipped.
                if (!(node instanceof ServerDatabaseService)) {
                    continue;
                }
                List<URN> value = entry.getValue();
                if(propertiesAdjuster != null) {
                    propertiesAdjuster.recordLocation(node, value);
                }
                List<AnnotatedPluginDocument> documents = ((ServerDatabaseService) node).loadDocuments(value, callback);
                for(AnnotatedPluginDocument document : documents) {
                    if(searchConstants != null && searchConstants.postProcessing) {
                        searchConstants.collect(document);
                    } else {
                        if(propertiesAdjuster != null) {
                            propertiesAdjuster.adjustProperties(document, emptyProperties);
                        }
                        callback.add(document, emptyProperties);
                        if (showStatus) {
                            callback.setStatus("", totalNumberToLoad, false , 0, 0, 0);
                        }
                    }
                }
            }
            batchSize *= 2;
            if(batchSize > MAX_BATCH_SIZE) {
                batchSize = MAX_BATCH_SIZE;
            }
            batchStart = end;
            end +=batchSize;
        } while (batchStart < urns.size());

        // Post-processed results are delivered here; a cancel reported by finish becomes a
        // retrieval-cancelled exception.
        if(searchConstants != null && propertiesAdjuster != null && searchConstants.postProcessing) {
            boolean canceled;
            try {
                canceled = searchConstants.finish(propertiesAdjuster);
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, "", false);
            }
            if (canceled) {
                throw new DocumentRetrievalCanceledException();
            }
        }
    }

    /**
     * Wraps the caller's callback with the query, the initial URNs and the folder view URN. It is
     * kept for later changes only when it accepts changes after retrieval, and the CallbackRemover
     * it receives lets it unregister itself from this folder and its subfolders.
     */
    private void registerCallback(RetrieveCallback callback, Query query, boolean includeSubfolders, List<URN> allToRetrieve) {
        FilteringRetrieveCallback filteringRetrieveCallback = new FilteringRetrieveCallback(callback, query, this, allToRetrieve, getFolderUrn());

        if(filteringRetrieveCallback.acceptsChangesAfterRetrieveCompletes(new CallbackRemover(this, filteringRetrieveCallback))) {
            addCallback(filteringRetrieveCallback, includeSubfolders);
        }
        filteringRetrieveCallback.start();
    }

    /**
     * With subfolders, the same callback is added recursively to every descendant full service, so
     * changes anywhere below reach it.
     */
    private void addCallback(FilteringRetrieveCallback callback, boolean includeSubfolders) {
        callbacks.add(callback);
        if(includeSubfolders) {
            for (GeneiousService childService : getChildServices()) {
                if(childService instanceof ServerDatabaseService) {
                    ((ServerDatabaseService) childService).addCallback(callback, includeSubfolders);
                }
            }
        }
    }

    /**
     * Disposes the callback and removes it from this folder and, when it covers subfolders, from
     * every descendant full service.
     */
    private void removeCallback(FilteringRetrieveCallback callback) {
        callback.dispose(); //cleanup
        callbacks.remove(callback);
        if(callback.includesSubfolders()) {
            for (GeneiousService geneiousService : getChildServices()) {
                if(geneiousService instanceof ServerDatabaseService) {
                    ((ServerDatabaseService) geneiousService).removeCallback(callback);
                }
            }
        }
    }

    /**
     * Listener handed to the callback; when it fires, the callback is disposed and unregistered
     * from the service that registered it.
     */
    private static class CallbackRemover implements SimpleListener {
        private final ServerDatabaseService service;
        private final FilteringRetrieveCallback callback;

        private CallbackRemover(ServerDatabaseService service, FilteringRetrieveCallback callback) {
            this.service = service;
            this.callback = callback;
        }

        @Override
        public void objectChanged() {
            service.removeCallback(callback);
        }
    }

    /**
     * With no open callbacks nothing needs the document, so only counts refresh and null is
     * returned. Otherwise the single document is loaded, which notifies callbacks if it came from
     * the backend, and counts rise by one.
     */
    AnnotatedPluginDocument retrieveDocument(URN urn, boolean updateCounts) throws DatabaseServiceException {

        if(callbacks.isEmpty()) {
            if(updateCounts) {
                refreshFolderCounts();
            }
            return null;
        }

        List<AnnotatedPluginDocument> documents = loadDocuments(Collections.singletonList(urn), ProgressListener.EMPTY);
        if(documents.size() == 1) {
            AnnotatedPluginDocument document = documents.get(0);
            if(updateCounts) {
                updateCounts(1, document.isUnread() ? 1 : 0);
            }
            return document;
        }
        return null;
    }
    
    /**
     * Checks documentCache, then the monitor cache for this folder, and fetches only the rest from
     * the backend. Fetched documents are linked to this folder, or to the root for root-group
     * folders, cached and passed to callbacks. Null loaders are skipped, so the result can be
     * shorter than the input.
     */
    List<AnnotatedPluginDocument> loadDocuments(List<URN> urns, Cancelable cancelable) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        List<URN> toRetrieve = new ArrayList<URN>();
        for (URN urn : urns) {
            AnnotatedPluginDocument cached = documentCache.get(urn);
            if(cached != null) {
                documents.add(cached);
                continue;
            }
            AnnotatedPluginDocument document = account.getMonitor().getCachedDocument(getType(), urn);
            if(document == null) {
                toRetrieve.add(urn);
            } else {
                documents.add(document);
            }
        }
        for (DocumentLoader documentLoader : folderRecord.loadDocuments(toRetrieve, cancelable)) {
            if(documentLoader != null) {
                documentLoader.document.setDatabase(getGroup() == ROOT_GROUP_ID ? account.getRootService() : this);
                account.getMonitor().cacheDocument(getType(), documentLoader.document, documentLoader.dateAdded);
                documents.add(documentLoader.document);
                notifyCallbacksAdded(documentLoader.document, Collections.<String, Object>emptyMap());
            }
        }

        return documents;
    }

    /**
     * Returns folder ids, not document ids: each child's id followed by its descendants' ids,
     * depth first, without this folder's own id.
     */
    @Override
    public List<Integer> listDocumentIds() {
        List<Integer> retu = new ArrayList<Integer>();
        for (GeneiousService geneiousService : getChildServices()) {
            if(geneiousService instanceof ServiceTreeNode) {
                ServiceTreeNode treeNode = (ServiceTreeNode) geneiousService;
                retu.add(treeNode.getType());
                retu.addAll(treeNode.listDocumentIds());
            }
        }
        return retu;
    }

    /**
     * Last fields read from the backend; starts empty and is only replaced when a refresh reads a
     * different array.
     */
    private QueryField[] searchFields = new QueryField[0];

    /**
     * Returns the current fields at once and, when connected, starts a background refresh;
     * getAndSet lets only the caller that flips the flag from false start one.
     */
    public QueryField[] getSearchFields() {
        if(account.getStatus() == ConnectionStatus.Connected && !searchFieldsRefreshing.getAndSet(true)) {
            new Thread("Update search fields for " + getName() + " from database") {
                @Override
                public void run() {
                    refreshSearchFields();
                }
            }.start();
        }
        return searchFields;
    }

    /**
     * True while a refresh started here is running; refreshSearchFields clears it in its finally
     * block.
     */
    AtomicBoolean searchFieldsRefreshing = new AtomicBoolean(false);

    /**
     * Name of the hidden folder holding folder view documents; setFolderViewDocument stores them
     * there and _getFolderViewDocument loads them from it.
     */
    static final String FOLDER_VIEW_HIDDEN_FOLDER = "hidden_folder_for_folder_view_documents";

    /**
     * Listeners hear fieldsChanged only when the new array differs element by element. Network
     * errors are passed to the account's handler; other errors show a dialog outside tests, and
     * the flag is cleared on every path.
     */
    private void refreshSearchFields() {
        try {
            QueryField[] newFields = folderRecord.getSearchFields();
            if (!Arrays.equals(searchFields, newFields)) {
                searchFields = newFields;
                for (DatabaseServiceListener databaseServiceListener : this.<DatabaseServiceListener>getDatabaseServiceListeners()) {
                    databaseServiceListener.fieldsChanged();
                }
            }
        } catch (BackendSystemAccessorException e) {
            e.printStackTrace();
            if (e.isNetworkConnectionError()) {
                account.onNetworkError();
                return;
            }
            if (!TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog(com.nordedex.geneious.common.F.d() + " encountered an error while retrieving the search fields, so " +
                        com.nordedex.geneious.common.F.d() + " could not load all the possible search fields", "Message",
                        GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            }
        }
        catch (DatabaseServiceException e2) {
            if (!TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog(com.nordedex.geneious.common.F.d() + " encountered an error while retrieving the search fields, so " +
                        com.nordedex.geneious.common.F.d() + " could not load all the possible search fields", "Message",
                        GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            }
            else {
                e2.printStackTrace();
            }
        } finally {
            searchFieldsRefreshing.set(false);
        }
    }

    @Override
    public String getName() {
        return "Folder: " + folderRecord.getName();
    }

    @Override
    public List<GeneiousService> listChildServices() {
        return getChildServices();
    }

    /**
     * Non-root read-only folders get a (Read Only) prefix.
     */
    public String getDescription() {
        return (!isRootFolder() && isReadOnly() ? "(Read Only)" : "")
                + getFolderName()
                + ", a folder for storing documents in your remote database";
    }

    /**
     * Polls each second while connecting, with no timeout, then reports whether the account ended
     * up connected.
     */
    final boolean waitWhileConnecting() {
        while(account.getStatus() == ConnectionStatus.Connecting) {
            ThreadUtilities.sleep(1000);
        }
        return account.getStatus() == ConnectionStatus.Connected;
    }

    /**
     * Counts include subfolders unless the node is selected, and a missing count shows
     * counting.... In one style the total and unread numbers are appended in a fainter span, e.g.
     * 12 documents with 3 unread append 12 (3 unread); in the other, folders with unread documents
     * are bold. Folders whose properties can't change are italic.
     */
    @Override
    public String getServiceTreeLabel(boolean selected, boolean includeCount) {
        boolean old = com.nordedex.geneious.common.D.g();
        String formattedLabel = account.formatLabel(getFolderName(), isRootFolder());
        ConnectionStatus status = account.getStatus();

        if(status == ConnectionStatus.Disconnecting) {
            return formattedLabel + " (disconnecting...)";
        }

        if(includeCount && status == ConnectionStatus.Connected) {
            Integer documentCount = getCount(!selected, false, false);
            Integer unreadCount = getCount(!selected, true, false);
            if(documentCount == null || unreadCount == null) {
                return formattedLabel + " (counting...)";
            }
            if(old) {
                formattedLabel += "<fainter>   " + documentCount;
                if(unreadCount > 0) {
                    formattedLabel += " (" + unreadCount + " unread)";
                }
            } else if(unreadCount > 0) {
                formattedLabel = "<b>" + formattedLabel + " </b>";
            }
            if(formattedLabel.contains("<fainter>")) {
                formattedLabel = formattedLabel + "</fainter>";
            }
            if(!allowChangingFolderProperties()) {
                formattedLabel = "<i>" + formattedLabel + "</i>";
            }
        }
        return formattedLabel;
    }

    /**
     * The flag chooses whether subfolders are counted; a missing count gives false.
     */
    public boolean hasUnreadDocs(boolean countUnread) {
        Integer count = getCount(countUnread, true, false);
        return count != null && count > 0;

    }

    /**
     * Adds child counts recursively when asked; any unknown count, here or below, makes the total
     * null so callers show counting rather than a partial sum. E.g. 4 here with children counting
     * 2 and 3 gives 9.
     */
    private Integer getCount(boolean recursive, boolean unreadOnly, boolean forcePerformCount) {
        Integer retu = account.getFolderCounts().getCount(getType(), unreadOnly, forcePerformCount);
        if(retu == null) {
            return null;
        }
        if(recursive) {
            for (GeneiousService childService : getChildServices()) {
                if(childService instanceof ServerDatabaseService) {
                    Integer childCount = ((ServerDatabaseService) childService).getCount(true, unreadOnly , forcePerformCount);
                    if(childCount == null) {
                        return null;
                    }
                    retu += childCount;
                }
            }
        }
        return retu;
    }

    void notifyTreeLabelChanged() {
        awaitInitialized();
        if(listener != null) {
            listener.serviceTreeLabelChanged();
        } else if (!com.nordedex.geneious.common.F.k()){
            throw new IllegalStateException("ServiceListener is null when service is initialized.  Service is " + getUniqueID());
        }
    }

    /**
     * Only the root disconnects; it runs on a separate thread so shutdown waits at most 30
     * seconds, after which the thread is interrupted and a warning is logged.
     */
    public void _shutdown() {
        if(isRootFolder()) {
            Thread thread = new Thread(() -> disconnect());
            thread.start();
            // Wait for the disconnect to complete, but no longer than 30 seconds
            try {
                thread.join(30000); // Wait for up to 30 seconds
                if (thread.isAlive()) {
                    thread.interrupt();
                    Logs.warning("Shutting down Shared database was taking too long abort the operation");
                }
            } catch (InterruptedException e) {
                Logs.warning("Shutting down Shared database was interrupted" + e.getMessage());
                Thread.currentThread().interrupt(); // Restore interrupted status
            }

        }
    }

    /**
     * Status moves to Disconnecting, listeners learn the service is unavailable if it had
     * initialized, monitoring stops, and for sessions that are not remembered indexing resets and
     * the accessor shuts down before status becomes Disconnected. Non-root services throw.
     */
    void disconnect() {
        if(isRootFolder()) {
            account.setStatus(ConnectionStatus.Disconnecting);
            if(initialized) {
                listener.statusChanged(ServiceStatus.UNAVAILABLE);
            }
            account.getMonitor().setActive(false);
            if(!account.isRememberedSession()) {
                account.accessor.resetIndexing();
                account.accessor.shutdown();
            }
            account.setStatus(ConnectionStatus.Disconnected);
        } else {
            throw new UnsupportedOperationException("Can only disconnect the root shared database service");
        }
    }

    /**
     * Searches only the visible tree, never hidden folders.
     */
    ServiceTreeNode findNode(int type) {
        return findNodeById(type, false);
    }

    /**
     * Also searches hidden folders, where documents may be stored.
     */
    ServiceTreeNode findNodeOrNull(int type) {
        return findNodeById(type, true);
    }

    /**
     * The root id maps straight to the root service and other services forward to the root, which
     * checks hidden folders first when asked and then walks the tree.
     */
    private ServiceTreeNode findNodeById(int type, boolean includeHiddenFolders) {
        if(type == ROOT_FOLDER_ID) {
            return account.getRootService();
        }
        if(!isRootFolder()) {
            return account.getRootService().findNodeById(type, includeHiddenFolders);
        }
        if(includeHiddenFolders) {
            synchronized (hiddenFolders) {
                for(ServerDatabaseService service : hiddenFolders.values()) {
                    if(service.getType() == type) {
                        return service;
                    }
                }
            }
        }
        return findNodeInTree(type);
    }

    @Override
    public GeneiousService resolveParentService() {
        return getParentService();
    }

    @Override
    public boolean isRootFolder() {
        return parent == null;
    }

    /**
     * Depth-first walk under the user lock: full services are matched and then searched below,
     * while no-access placeholders can match but are not searched further.
     */
    private ServiceTreeNode findNodeInTree(int type) {
        synchronized (account.getUserLock()) {
            for (GeneiousService geneiousService : getChildServices()) {

                if (geneiousService instanceof ServerDatabaseService) {
                    if (((ServerDatabaseService) geneiousService).getType() == type) {
                        return (ServerDatabaseService) geneiousService;
                    } else {
                        ServiceTreeNode found = ((ServerDatabaseService) geneiousService).findNodeInTree(type);
                        if (found != null) {
                            return found;
                        }
                    }
                } else if (geneiousService instanceof NoAccessServerDatabaseService) {
                    if (((NoAccessServerDatabaseService) geneiousService).getType() == type) {
                        return (NoAccessServerDatabaseService) geneiousService;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Builds the popup actions: the first-admin action only when the user is neither an admin nor
     * on an admin account, root actions for the root, a folder permissions action for other
     * folders the user may manage, and the account action always; positions are then renumbered
     * from 0.61 upward.
     */
    @Override
    protected List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        int group = folderRecord.getGroup();
        boolean isAdmin = account.hasPermission(AdminPermissions.ADMINISTRATORS.groupId);
        // Admins count as connected whatever the account state.
        boolean isConnected = isAdmin || account.isConnected();

        List<GeneiousAction> rightClickAction = new ArrayList<>();
        rightClickAction.add(new GeneiousAction.Divider());
        if(!isAdmin && !isAdminAccount()) {
            rightClickAction.add(new MakeFirstAdminUserAction(account.getMonitor(), account.accessor, account.getUserId(), 0.72));
            rightClickAction.add(new GeneiousAction.Divider());
        }
        if (isRootFolder()) {
            rightClickAction.addAll(account.getRootActions(true));
        } else if(isAdmin || canManageGroup(account, group)) {
            rightClickAction.add(AdminActions.createFolderPermissionsAction(this, account.accessor, account.getMonitor(), account.getUserId(), getType(), getFolderName(), group));
        }
        boolean calledGrantAdminRights = false;
        // A failed write-access check leaves the flag false rather than stopping the menu from
        // being built.
        try {
            calledGrantAdminRights = account.accessor.hasWriteAccess();
        } catch (DatabaseServiceException e) {
            //Leave calledGrantAdminRights as false
        }
        rightClickAction.add(
                AdminActions.createAccountAction(account.accessor, account.getUserId(), isConnected,
                        isAdmin, calledGrantAdminRights).setInPopupMenu(true, 0.71));
        setMenuPositions(rightClickAction, 0.6, 0.01);
        return rightClickAction;
    }

    /**
     * Permission on the group is enough; otherwise the account needs access to the group and write
     * access, and errors count as no.
     */
    private boolean canManageGroup(ServerAccount account, int group) {
        if(account.hasPermission(group)) {
            return true;
        }
        if(!account.canAccess(group)) {
            return false;
        }
        try {
            return account.accessor.hasWriteAccess();
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each position rises by the step before it is set, so 0.6 and 0.01 give 0.61, 0.62 and so on,
     * replacing any positions set earlier.
     */
    static void setMenuPositions(List<GeneiousAction> rightClickAction, double v, double v2) {
        for (GeneiousAction geneiousAction : rightClickAction) {
            v+=v2;
            geneiousAction.setInPopupMenu(true, v);
        }
    }

    @Override
    public String toString() {
        return "ServerDatabaseService[" +
                "name=" + folderRecord.getName() +
                ", uniqueId=" + account.getRootUniqueId() +
                ", group=" + folderRecord.getGroup() +
                ']';
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * Saves under the monitor lock and records the backend's timestamp for the document in its
     * folder.
     */
    @Override
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean isPerUser, Map<String, ElementProvider> additionalXml, ProgressListener progressListener) throws DatabaseServiceException {
        account.getMonitor().lock();
        try {
            Timestamp documentTouched = folderRecord.saveAdditionalXml(document.getURN(), additionalXml, isPerUser, progressListener);
            recordXmlTimestamp(document, isPerUser, documentTouched);
        } finally {
            account.getMonitor().unlock();
        }
    }

    /**
     * A timestamp is only recorded when some elements came back.
     */
    @Override
    public Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document, List<String> xmlKeys, boolean isPerUser, ProgressListener progressListener) throws DatabaseServiceException {
        AdditionalXmlData additionalXmlData = folderRecord.getAdditionalXml(document.getURN(), xmlKeys, isPerUser, progressListener);

        assert additionalXmlData != null;

        if(!additionalXmlData.getElements().isEmpty()) {
            recordXmlTimestamp(document, isPerUser, additionalXmlData.getTimestamp());
        }
        return additionalXmlData.getElements();
    }

    /**
     * Unlinked documents are skipped; documents linked to the root are mapped to their real folder
     * first, and a timestamp is recorded only for folder nodes.
     */
    private void recordXmlTimestamp(AnnotatedPluginDocument document, boolean isPerUser, Timestamp documentTouched) throws DatabaseServiceException {
        DatabaseService database = document.getDatabase();
        if(database == null) {
            return;
        }
        if(database.getUniqueID().equals(getRootUniqueId())) {
            database = getDocumentLocation(document.getURN());
        }

        if(database instanceof ServiceTreeNode) {
            ServiceTreeNode service = (ServiceTreeNode) database;
            account.getMonitor().recordAdditionalXmlTimestamp(service.getType(), document.getURN(), isPerUser, documentTouched);
        }
    }

    @Override
    public List<String> getAdditionalPerDocumentXmlKeys(boolean isPerUser, ProgressListener progressListener) throws DatabaseServiceException {
        return folderRecord.getAdditionalXmlKeys(isPerUser, progressListener);
    }

    /**
     * Fails when the name already exists, whereas createChildFolder would return that folder; the
     * new folder then receives the folder view document.
     */
    @Override
    public WritableDatabaseService createFolderViewFolder(String folderName, AnnotatedPluginDocument folderViewDocument) throws DatabaseServiceException {
        if(getChildService(folderName) != null) {
            throw new DatabaseServiceException("Folder " + folderName + " already exists", false);
        }
        WritableDatabaseService newFolder = createChildFolder(folderName);
        if(newFolder == null) {
            throw new DatabaseServiceException("Failed to create folder named " + folderName, false);
        }
        newFolder.setFolderViewDocument(folderViewDocument, ProgressListener.EMPTY);
        return newFolder;
    }

    /**
     * Progress is split in two: copying a document not yet in the database into the folder view
     * hidden folder, then saving the URN. A null document clears the view. A previous view
     * document, if cached, is unlinked and removed from the hidden folder's state.
     */
    @Override
    public void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument, ProgressListener progressListener) throws DatabaseServiceException {
        ServerDatabaseService referencedFolder = (ServerDatabaseService)getHiddenFolder(FOLDER_VIEW_HIDDEN_FOLDER, false);
        CompositeProgressListener subtaskProgress = new CompositeProgressListener(progressListener, 2);
        subtaskProgress.beginSubtask();
        if(folderViewDocument != null && getDocumentLocation(folderViewDocument.getURN()) == null) {
            //add document to database
            folderViewDocument = referencedFolder.addDocumentCopy(folderViewDocument, subtaskProgress);
        }

        subtaskProgress.beginSubtask();

        // A cancel after the copy returns before this folder's URN changes.
        if(progressListener.isCanceled()) {
            return;
        }
        URN urnToSave = folderViewDocument == null ? null : folderViewDocument.getURN();
        URN oldFolderUrn = folderRecord.getFolderViewUrn();
        folderRecord.setFolderViewUrn(urnToSave, subtaskProgress);
        setFolderUrn(urnToSave);
        if(folderViewDocument != null) {
            folderViewDocument.setDatabase(this);
        }
        if(oldFolderUrn != null) {
            //detach the old document from the folder
            AnnotatedPluginDocument oldFolderUrnDocument = account.getMonitor().getCachedDocument(referencedFolder.getType(), oldFolderUrn);
            if(oldFolderUrnDocument != null) {
                oldFolderUrnDocument.setDatabase(null);
                referencedFolder.onDocumentRemoved(oldFolderUrnDocument, false);
            }
        }
    }

    /**
     * URN of the current folder view document, or null when the folder has none; getFolderUrn and
     * setFolderUrn read and write it.
     */
    private final AtomicReference<URN> folderViewUrn = new AtomicReference<URN>();
    private static String assignerForTests; //testing only

    @Override
    public URN getFolderUrn() {
        return folderViewUrn.get();
    }

    /**
     * Icons only update once a listener exists, but database listeners always hear that browsable
     * contents changed.
     */
    @Override
    public void setFolderUrn(@Nullable URN folderViewUrn) {
        this.folderViewUrn.set(folderViewUrn);
        if(listener != null) {
            listener.iconsChanged();
        }
        for (DatabaseServiceListener databaseServiceListener : this.<DatabaseServiceListener>getDatabaseServiceListeners()) {
            databaseServiceListener.browsableContentsChanged();
        }
    }

    private boolean hasFolderViewUrn() {
        return getFolderUrn() != null;
    }

    /**
     * Loads the view document from the hidden folder and links it to this folder; none gives null
     * and more than one throws. Backend access errors become database errors, with added advice
     * when the message says permission denied.
     */
    @Override
    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        try {
            URN folderViewUrn = this.folderViewUrn.get();
            if(folderViewUrn == null) {
                return null;
            }
            ServerDatabaseService referencedFolder = (ServerDatabaseService)getHiddenFolder(FOLDER_VIEW_HIDDEN_FOLDER, false);
            List<AnnotatedPluginDocument> documents = referencedFolder.loadDocuments(Collections.singletonList(folderViewUrn), ProgressListener.EMPTY);
            if(documents.size() == 1) {
                AnnotatedPluginDocument annotatedPluginDocument = documents.get(0);
                annotatedPluginDocument.setDatabase(this);
                return annotatedPluginDocument;
            }
            if(!documents.isEmpty()) {
                throw new IllegalStateException("More than one document for URN " + this.folderViewUrn.toString());
            }
            return null;
        }catch (BackendSystemAccessorException e) {
            String message = e.getMessage();
            if(message.contains("permission denied")) {
                message+="\n\nPlease ask your system administrator to grant you the correct permissions.";
            }
            throw new DatabaseServiceException(e, message, false);
        }
    }

    /**
     * Refuses to run outside tests.
     */
    static void setAssignerForTests(String userAliasForRole) {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This method should only be used for tests");
        }
        assignerForTests = userAliasForRole;
    }

    /**
     * A test-set assigner overrides the inherited one.
     */
    @Override
    protected String getAssignerForCreatingUrn() {
        if(assignerForTests != null) {
            return assignerForTests;
        }
        return super.getAssignerForCreatingUrn();
    }

    /**
     * Same root means an equal connection key; services of any other class are never the same
     * root.
     */
    @Override
    public boolean isSameRootService(WritableDatabaseService finalTargetService) {
        if (finalTargetService instanceof ServerDatabaseService) {
            return account.getConnectionKey().equals(((ServerDatabaseService) finalTargetService).account.getConnectionKey());
        } else {
            return false;
        }
    }

    /**
     * True when the alias document's target URN is in the given collection.
     */
    static boolean isAliasedTo(AnnotatedPluginDocument doc, Collection<URN> alias) {
        URN aliasedUrn = AliasDocument.getAliasedUrn(doc);
        return alias.contains(aliasedUrn);
    }
}
