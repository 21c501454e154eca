/*
 * Presents one folder of a remote shared database as a browsable, writable database service, and
 * links the instances into a tree. The root instance connects, loads the folder tree, owns the map
 * of hidden folders and resolves folder ids; child folders send those lookups to it through
 * account.getDatabaseService(). Each instance keeps its folder's stored data in a
 * FolderDatabaseOps and uses the account's folder cache (always between lock() and unlock()) and
 * page cache for documents, hidden elements and counts. Root initialization builds and waits for
 * every child service before it marks itself initialized, and many methods wait on that flag
 * before they use the service listener. Searches gather matching URNs, fetch them in growing
 * batches from the folders that own them, and register an active retrieval so that later adds and
 * removes reach the caller's callback.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.AliasSearchUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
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
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.serverDatabase.admin.AdminActions;
import com.nordedex.plugins.serverDatabase.admin.AdminConstants;
import com.nordedex.plugins.serverDatabase.admin.DatabaseServiceWithTitleException;
import com.nordedex.plugins.serverDatabase.admin.MakeFirstAdminUserAction;
import com.nordedex.plugins.serverDatabase.admin.ShareGroup;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Also implements DatabaseContext, so describeTree, FolderViewLocationAdjuster and the folder
 * cache can treat this folder and other folder kinds alike by folder id and child list.
 */
public class ServerDatabaseService extends WritableDatabaseService implements DatabaseContext {
    /**
     * retrieveInBatches starts with this many URNs and doubles the size after each batch, so the
     * batches are 250, 500, 1000, 2000, 4000, then 5000 for every batch after that.
     */
    private static final int INITIAL_BATCH_SIZE = 250;
    private static final int MAX_BATCH_SIZE = 5000;

    /**
     * findServiceById returns the root service for this id without searching, and root
     * initialization loads the whole folder tree starting from it.
     */
    static final int ROOT_FOLDER_ID = 1;
    
    /**
     * Name of the hidden folder that holds documents kept only because other documents reference
     * them; _removeDocument moves such documents here instead of deleting them.
     */
    static final String HIDDEN_REFERENCED_FOLDER_NAME = "documentsOnlyReferenced";
    /**
     * createCachedService gives every hidden folder this group id. Documents retrieved into or
     * moved to a folder of this group get the root service as their database, and refreshIcons
     * skips folders in this group.
     */
    public static final int SHARED_GROUP_ID = 2;
    /**
     * Snapshot of this folder's subtree. initialize uses it to create the child services and then
     * sets it back to null.
     */
    private FolderNode initialSubtree = null;
    /**
     * This class's own parent link, separate from the framework's parent. It is null only for the
     * root, which makes isRoot true. Hidden folders receive the root here, while their framework
     * parent is set through reflection.
     */
    private final ServerDatabaseService parentService;
    /**
     * Set at the end of initialize, or straight away in createCachedService. waitUntilInitialized
     * polls it.
     */
    private boolean initialized = false;
    FolderDatabaseOps folderData;
    /**
     * Assigned in initialize and null before that, which is why most callers first wait until the
     * service is initialized.
     */
    private GeneiousServiceListener serviceListener;
    /**
     * Filled only on the root and keyed by folder name. Code that reads or writes it synchronizes
     * on the map itself.
     */
    private final Map<String, ServerDatabaseService> hiddenFolders = new HashMap<String, ServerDatabaseService>();
    /**
     * Keeps insertion order. Every loop over it holds the set's monitor, as a
     * Collections.synchronizedSet needs for iteration.
     */
    private final Set<ActiveRetrieval> activeRetrievals = Collections.synchronizedSet(new LinkedHashSet<ActiveRetrieval>());

    final DatabaseAccount account;

    /**
     * Registered as a weak license-type listener in initialize and removed in disconnect. A
     * license change can change isReadOnly, so the icons are redrawn.
     */
    private final SimpleListener accountChangeListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            if(serviceListener != null) {
                serviceListener.iconsChanged();
            }
        }
    };

    static final String WRITE_PERMISSION_MESSAGE = "Write permissions are required to perform this action.";

    /*
     * The root folder always uses the root group.
     */
    public ServerDatabaseService(DatabaseAccount account, String folderName) {
        // Builds the root: no parent, folder id 1 and the root group. It then registers itself as
        // the account's database service, and every other instance finds the root through that
        // registration.
        this(null, account, ROOT_FOLDER_ID, AdminConstants.ROOT_GROUP.id, folderName);
        account.setDatabaseService(this);
    }
    
    private ServerDatabaseService(ServerDatabaseService parentService, DatabaseAccount account, FolderNode folderSubtree) {
        // Copies id, group, name and folder-view URN from the node's record. The subtree is kept
        // so that initialize can create this folder's children without another database query.
        this(parentService, account, folderSubtree.getRecord().id,
                folderSubtree.getRecord().groupId, folderSubtree.getRecord().name);
        setFolderViewUrn(folderSubtree.getRecord().folderViewUrn);
        initialSubtree = folderSubtree;
    }

    private ServerDatabaseService(ServerDatabaseService parentService, DatabaseAccount account,
                                  int folderId, int groupId, String folderName) {
        // Every constructor ends here. Folder identity and group live in folderData, not in fields
        // of this class.
        this.account = account;
        this.parentService = parentService;
        this.folderData = new FolderDatabaseOps(account, folderName, groupId, folderId);
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    @Override
    public int getFolderId() {
        return folderData.getFolderId();
    }

    @Override
    public int getGroupId() {
        // The group id is stored as folderData's kind.
        return folderData.getKind();
    }

    @Override
    public void setGroupId(int groupId) {
        // Stores the new group and redraws icons. This needs serviceListener, so it only works
        // after initialize has run.
        folderData.setKind(groupId);
        serviceListener.iconsChanged();
    }

    private boolean hasAdminRights() {
        return account.accessor.isReadOnly();
    }

    /**
     * Outside tests, a non-pro license or disabled remote access makes every folder read-only.
     * After that the root is writable only when storing in the root is enabled, and any other
     * folder is writable when the account can edit its group.
     */
    public boolean isReadOnly() {
        if (!TestGeneious.isRunningTest()) {
            if (!License.isProVersion()) {
                return true;
            }
            else if (!account.accessor.isRemoteAccessEnabled()) {
                return true;
            }
        }

        if(isRoot()) {
            return !account.accessor.isStoreInRootEnabled();
        }
        else {
            return !account.canEdit(folderData.getKind());
        }
    }

    /**
     * The root can still get new subfolders while remote access is enabled, even when storing
     * documents directly in the root is disabled.
     */
    public boolean canModifySubFolders() {
        if(isRoot()) {
            if(account.accessor.isRemoteAccessEnabled()) {
                return true;
            }
        }
        return !isReadOnly();
    }

    public void refreshIcons() {
        // Hidden folders are never shown in the tree, so they have no icons to refresh.
        if(getGroupId() != SHARED_GROUP_ID) {
            waitUntilInitialized();
            serviceListener.iconsChanged();
        }
    }

    @Override
    protected void initialize(GeneiousServiceListener localServiceListener) {
        // A second call does nothing, so the listener and the license listener are registered once
        // per instance.
        if (initialized) {
            return;
        }
        super.initialize(localServiceListener);
        serviceListener = localServiceListener;
        License.addWeakLicenseTypeChangeListener(accountChangeListener);

        // Only the root connects. Settings load first, then the full folder tree is read from the
        // root id, hidden folders are listed, and the referenced-only hidden folder is created or
        // found before folder-view documents are prefetched.
        if (isRoot()) {
            account.setConnectionStatus(ConnectionStatus.Connecting);
            try {
                account.loadSettings();
                account.disconnect();
                initialSubtree = account.accessor.getFolderInfo(ROOT_FOLDER_ID);
                loadChildServices();
                getHiddenFolder(HIDDEN_REFERENCED_FOLDER_NAME, false);
                prefetchFolderViewDocuments();
            } catch (final DatabaseServiceException e) {
                // The dialog is shown on its own thread so that initialize returns at once; the
                // message depends on whether the error text contains "permission denied".
                new Thread("Show error dialog") {
                    @Override
                    public void run() {
                        if (e.getMessage().toLowerCase().contains("permission denied")) {
                            Dialogs.showMessageDialog("Permission denied, please contact your system administrator " +
                                    "and make sure you have SELECT, INSERT, UPDATE rights on all " + com.nordedex.geneious.common.F.c() +
                                    " database tables.", "Permission Denied", null, Dialogs.DialogIcon.WARNING);
                        }
                        else {
                            String message = "Error initialising " + ServerDatabaseService.this.getName() + ", ";
                            if(account.isConnected()) {
                                message += "the database will be unavailable until the next time you log in.";
                            }
                            else {
                                message += "service will be disconnected.";
                            }
                            ErrorUtilities.a(message, e);
                        }
                    }
                }.start();

                // On failure the database is forgotten if the account never connected, and
                // otherwise its connection is removed from the parent connection service. Errors
                // from that removal are dropped.
                if (!account.isConnected()) {
                    account.forgetDatabase();
                }
                else {
                    GeneiousService service = getParentService2();
                    if (service instanceof ServerDatabaseConnectionService) {
                        try {
                            ((ServerDatabaseConnectionService)service).removeDatabaseConnection(account.getDatabaseId());
                        } catch (BackingStoreException e1) {
                            // do nothing
                        } catch (DatabaseServiceException e1) {
                            // do nothing
                        }
                    }
                }
                // Returns without setting initialized, so later callers of waitUntilInitialized
                // keep polling.
                return;
            }
        }

        // Runs for the root after the load above and for each child created from a FolderNode.
        if (initialSubtree != null) {
            FolderRecord rootRecord = initialSubtree.getRecord();
            addChildServices(initialSubtree.getChildren());
            // Registered as a visible (not hidden) folder whose editability follows the account's
            // edit right on the folder's group.
            account.getFolderCache().registerFolder(
                    this, rootRecord.addedDate, getUniqueID(), false, account.canEdit(rootRecord.groupId));
            // The folder colour is cached only for visible folders with a colour date. A null
            // colour is stored as FolderCache.NO_ELEMENT, so getHiddenElement returns null without
            // asking the database.
            if (rootRecord.groupId != SHARED_GROUP_ID && rootRecord.folderColorDate != null) {
                account.getFolderCache().putHiddenElement(
                        rootRecord.id, "folderColor",
                        rootRecord.folderColor == null ? FolderCache.NO_ELEMENT : rootRecord.folderColor,
                        rootRecord.folderColorDate);
            }
        }
        // The root waits until every descendant has initialized, so the folder-id walk and the
        // page-count prefetch see the complete tree.
        if (isRoot()) {
            waitForChildServices();
            //prefetch and cache all page counts now that all folders are loaded
            List<Integer> folderIds = new ArrayList<Integer>();
            // Depth-first pre-order walk: root 1 with children 5 (which has child 9) and 7 gives
            // [1, 5, 9, 7].
            collectFolderIds(initialSubtree, folderIds);
            account.getPageCache().prefetch(folderIds);
            account.setConnectionStatus(ConnectionStatus.Connected);
        }
        initialized = true;
        // The folder cache starts only after initialized is true, so its work does not block in
        // waitUntilInitialized.
        if(isRoot()) {
            account.getFolderCache().start();
            account.getFolderCache().prefetch();
            // The resolver first checks the static documentCache, which holds duplicates not yet
            // confirmed as added, and only then loads the document by URN.
            account.accessor.registerDocumentResolver(new SearchIndexer.DocumentResolver(){

                @Override
                public AnnotatedPluginDocument resolve(URN id) throws DatabaseServiceException {
                    AnnotatedPluginDocument document = documentCache.get(id);
                    if(document != null) {
                        return document;
                    }
                    return getDocument(id);
                }
            }, account.getUserId());
        }
        // Releases the subtree snapshot; later changes to the tree arrive through
        // addSubtreeInformation or addChildService.
        this.initialSubtree = null;
        // Redraws the icon so the search overlay from _getIcons shows for folders that have a
        // folder view.
        if(hasFolderViewUrn()) {
            serviceListener.iconsChanged();
        }
    }

    /**
     * Appends the node's id and then recurses, giving pre-order over the whole subtree.
     */
    private void collectFolderIds(FolderNode node, List<Integer> folderIds) {
        folderIds.add(node.getRecord().id);
        for(FolderNode childNode :node.getChildren()) {
            collectFolderIds(childNode, folderIds);
        }
    }

    /**
     * A browse of the folder-view hidden folder on a background thread loads its documents into
     * the caches ahead of use. Any DatabaseServiceException is ignored.
     */
    private void prefetchFolderViewDocuments() {
        new Thread((()->{
            try {
                WritableDatabaseService service = getHiddenFolder(FOLDER_VIEW_HIDDEN_FOLDER_NAME, false);
                service.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                //ignore;
            }
        })).start();
    }

    /**
     * Only the instance registered as the account's database service continues. Each listed folder
     * not already in the hidden map becomes a hidden-folder service through createCachedService.
     */
    private void loadChildServices() throws DatabaseServiceException {
        if(!equals(account.getDatabaseService())){
            return;
        }
        List<FolderRecord> folders = folderData.listFolders(account.getUserId());
        synchronized (hiddenFolders) {
            for (FolderRecord row : folders) {
                if (!hiddenFolders.containsKey(row.name)) {
                    createCachedService(row.id, row.name, row.addedDate);
                }
            }
        }
    }

    final void setDatabaseOffline() {
        // Disables the shared folder cache for this account; disconnect later re-enables it.
        account.getFolderCache().setDisabled(true);
    }

    private void waitForChildServices() {
        // Polls every 100 ms with no timeout until every descendant reports ready.
        while (!allChildrenReady()) {
            ThreadUtilities.sleep(100);
        }
    }

    synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * True for a non-root folder that has lost its framework parent (it was removed from the tree)
     * and is not one of the database's hidden folders. Hidden folders keep a framework parent set
     * by reflection, so they are not counted as deleted.
     */
    private boolean isDeletedFolder() throws DatabaseServiceException {
        return getParentService() == null &&
                parentService != null &&
                !Arrays.asList(getHiddenFolderNames()).contains(getFolderName());
    }
    boolean allChildrenReady() {
        // Recursive check: a server folder must be initialized and have all its own children
        // ready, a no-access folder must be initialized, and children of other types are ignored.
        for (GeneiousService child : getChildServices()) {
            GeneiousService service = child;
            if (service instanceof ServerDatabaseService) {
                ServerDatabaseService childService = (ServerDatabaseService) service;
                if (!childService.allChildrenReady() || !childService.isInitialized()) {
                    return false;
                }
            }
            else if (service instanceof NoAccessServerDatabaseService) {
                if (!((NoAccessServerDatabaseService) service).isInitialized()) {
                    return false;
                }
            }
        }
        return true;
    }

    void addSubtreeInformation(FolderNode rootNode) {
        // Used by moveFolderTo to attach a moved folder's subtree under this folder once this
        // folder has initialized.
        waitUntilInitialized();
        addChildServices(Collections.singletonList(rootNode));
    }
    
    private void addChildServices(List<FolderNode> childRows) {
        // For each node: a viewable folder gets a full service unless a child of that name already
        // exists; a folder in the hidden-folders group is skipped; any other folder becomes a
        // no-access placeholder.
        for (FolderNode node : childRows) {
            FolderRecord row = node.getRecord();
            String name = row.name;
            int groupId = row.groupId;
            final GeneiousService serviceForNode;

            if (account.canView(groupId)) {
                if (getChildService(name) == null) {
                    serviceForNode = new ServerDatabaseService(this, account, node);
                } else {
                    continue;
                }
            } else if(groupId == AdminConstants.HIDDEN_FOLDERS_GROUP.id){
                continue;
            } else {
                serviceForNode = new NoAccessServerDatabaseService(node, account);
            }
            serviceListener.childServiceAdded(serviceForNode);
        }
    }

    void refreshChildServiceNodes() {
        // No-access placeholders are removed and added again so the tree redraws them, for example
        // after permissions change; server folders recurse.
        for (GeneiousService serviceNode : getChildServices()) {
            if (((serviceNode instanceof NoAccessServerDatabaseService))) {
                serviceListener.childServiceRemoved(serviceNode);
                serviceListener.childServiceAdded(serviceNode);
            }
            else if (serviceNode instanceof ServerDatabaseService) {
                ((ServerDatabaseService)serviceNode).refreshChildServiceNodes();
            }
        }
    }

    public int getDocumentCount(boolean includeSubFolders) {
        // Counts all documents, hidden ones included. A count not yet known (null) is reported as
        // 0.
        Integer result = countDocuments(includeSubFolders, false, true);
        return result == null ? 0 : result;
    }

    public WritableDatabaseService _getHiddenFolder(String name, boolean addUserId)
            throws DatabaseServiceException {
        // Any folder passes the request to the root, which alone owns the hidden map.
        ServerDatabaseService rootService = account.getDatabaseService();
        if (this != rootService) {
            return rootService.getHiddenFolder(name, addUserId);
        }
        // Lock order is folder-cache lock first, then the hiddenFolders monitor. loadChildServices
        // and findServiceById take only the monitor.
        account.getFolderCache().lock();
        try {
            synchronized (hiddenFolders) {
                ServerDatabaseService service = hiddenFolders.get(name);

                if (service == null) {
                    account.loadSettings();
                    // First looks up an existing folder and then calls findFolder; either way the
                    // result is wrapped once and cached under its name.
                    FolderRecord row = folderData.getFolder(name, addUserId, account.getUserId());
                    if(row == null) {
                        row = folderData.findFolder(name, addUserId, account.getUserId());
                    }
                    service = createCachedService(row.id, name, row.addedDate);
                }
                return service;
            }
        } finally {
            account.getFolderCache().unlock();
        }
    }

    ServerDatabaseService createCachedService(int id, String name, Timestamp folderAddedDate) {
        // Hidden folders are built with the shared group and the root as this class's parent, but
        // they are never added to the service tree.
        ServerDatabaseService service = new ServerDatabaseService(account.getDatabaseService(), account,
                id, SHARED_GROUP_ID, name);
        try {
            // Sets the framework's private parentService field to the database root, so
            // getDatabaseRoot and getParentService work for a folder that the tree listener never
            // adopted. If the field is missing, a RuntimeException is thrown.
            Field parentServiceField = GeneiousService.class.getDeclaredField("parentService");
            parentServiceField.setAccessible(true);
            parentServiceField.set(service, getDatabaseRoot());
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        hiddenFolders.put(name, service);
        // Registered in the folder cache as hidden and editable.
        account.getFolderCache().registerFolder(service, folderAddedDate, service.getUniqueID(), true, true);
        // Hidden folders never go through initialize, so they are marked ready here, or every
        // waitUntilInitialized on them would poll forever.
        service.initialized = true;
        return service;
    }

    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        // isConnected blocks while the account is Connecting; any other state except Connected
        // gives an empty array.
        if (!isConnected()) {
            return new String[0];
        }
        return folderData.getAllFolderNames();
    }

    public String addHiddenElement(Element element, ProgressListener progressListener) throws DatabaseServiceException {
        if (!account.canEdit(getGroupId())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        // The element is stored under a name built from the accessor's server version, and that
        // name is returned to the caller.
        String value = ""+account.accessor.getServerVersion();
        account.getFolderCache().lock();
        try {
            // The save and the cache update both happen under the folder-cache lock, so the cached
            // element always carries the timestamp returned by the save.
            Pair<Element, Timestamp> elementAndTimestamp = folderData.saveElement(value, element, progressListener);
            account.getFolderCache().putHiddenElement(getFolderId(), value, elementAndTimestamp.getItemA(), elementAndTimestamp.getItemB());
        } finally {
            account.getFolderCache().unlock();
        }
        // Listeners are told after the lock is released.
        notifyHiddenElementsChanged();
        return value;
    }

    public void addHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        if (!account.canEdit(getGroupId())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        account.getFolderCache().lock();
        try {
            Pair<Element, Timestamp> elementAndTimestamp;
            // A name that already has a special element is overwritten in place; otherwise a new
            // element is saved with progress reporting.
            if (folderData.getSpecialElement(name) != null) {
                elementAndTimestamp = folderData.saveSpecialElement(element, name);
            } else {
                elementAndTimestamp = folderData.saveElement(name, element, progressListener);
            }
            account.getFolderCache().putHiddenElement(getFolderId(), name, elementAndTimestamp.getItemA(),
                    elementAndTimestamp.getItemB());
        } finally {
            account.getFolderCache().unlock();
        }
        notifyHiddenElementsChanged();
    }

    void notifyHiddenElementsChanged() {
        // Tells every database listener of this folder that hidden elements changed.
        for(DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.hiddenElementsChanged();
        }
    }

    public Element getHiddenElement(String name, ProgressListener progress_) throws DatabaseServiceException {
        // Three cache outcomes: the NO_ELEMENT marker means "known absent" and returns null, a
        // real element is returned, and a cache miss reads the database, which throws when there
        // is no element of that name.
        Element fromCache = account.getFolderCache().getHiddenElement(getFolderId(), name);
        if(FolderCache.NO_ELEMENT.equals(fromCache)) {
            return null;
        }
        else if(fromCache != null) {
            return fromCache;
        }
        Element element = folderData.getSpecialElement(name);
        if (element == null) {
            throw new DatabaseServiceException("No hidden element with name: " + name, false);
        }
        return element;
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        return folderData.listSpecialElementNames();
    }

    public void updateHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        if (!account.canEdit(getGroupId())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        account.getFolderCache().lock();
        try {
            // Unlike the two-argument add, this always writes as a special element and never
            // creates one through saveElement.
            Pair<Element, Timestamp> elementAndTimestamp = folderData.saveSpecialElement(element, name);
            account.getFolderCache().putHiddenElement(getFolderId(), name, elementAndTimestamp.getItemA(),
                    elementAndTimestamp.getItemB());
        } finally {
            account.getFolderCache().unlock();
        }
        notifyHiddenElementsChanged();
    }

    public void removeHiddenElement(String name) throws DatabaseServiceException {
        if (!account.canEdit(getGroupId())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        // needToNotify records whether folderData held the element before the cache entry was
        // removed, so listeners hear only about names that existed.
        boolean needToNotify = false;
        account.getFolderCache().lock();
        try {
            needToNotify = folderData.hasSpecialElement(name);
            account.getFolderCache().removeHiddenElement(getFolderId(), name);
        } finally {
            account.getFolderCache().unlock();
        }
        if (needToNotify) {
            notifyHiddenElementsChanged();
        }
    }

    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // Adds with no folder-view properties and lets folderData choose the URN.
        return _addDocumentCopyWithProperties(document, progressListener, Collections.<String, Object>emptyMap(), null);
    }
    
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(
            AnnotatedPluginDocument source, ProgressListener progressListener,
            Map<String, Object> folderViewProperties, URN urnToUseForAddedDocument)
                throws DatabaseServiceException {
        // Refuses when the account cannot edit this group or this folder has been detached from
        // the tree.
        if (!account.canEdit(getGroupId())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        if(isDeletedFolder()) {
            throw new DatabaseServiceException("Cannot add document to a deleted folder", false);
        }
        account.getFolderCache().lock();
        try {
            StoredDocument copied = folderData.addDocument(this, source, progressListener, urnToUseForAddedDocument);
            // A cancelled add or a null result from folderData returns null, and then no counts,
            // caches or callbacks are updated.
            if (progressListener.isCanceled() || copied == null) return null;
            onDocumentAdded(copied.document, copied.addedDate, folderViewProperties);
            return copied.document;
        } finally {
            account.getFolderCache().unlock();
        }
    }

    /**
     * Static, so it is shared by every instance and every account. It holds duplicates from
     * duplicateAndCache until onDocumentAdded removes them, and the document resolver and
     * retrieveDocuments read it first.
     */
    private static Map<URN, AnnotatedPluginDocument> documentCache = Collections.synchronizedMap(new HashMap<URN, AnnotatedPluginDocument>());
    public static final String GROUP_FOR_NEW_FOLDERS = "groupForNewFolders";
    public static final String ENABLE_ADD_REMOVE_GROUPS = "enableAddRemoveGroups";
    public static final String ENABLE_STORE_IN_ROOT = "enableStoreInRoot";

    /**
     * The duplicate is cached by its URN so the resolver and retrieveDocuments can return it
     * before the add finishes.
     */
    AnnotatedPluginDocument duplicateAndCache(AnnotatedPluginDocument source, AtomicReference<Element> xmlOut, ElementProvider xmlProvider, URN urn) throws DatabaseServiceException {
        AnnotatedPluginDocument duplicate = duplicateDocumentAndDealWithReferencedDocuments(source, xmlProvider, xmlOut, urn);
        documentCache.put(duplicate.getURN(), duplicate);
        return duplicate;
    }

    protected void onDocumentAdded(AnnotatedPluginDocument document, Timestamp folderAddedDate, Map<String, Object> folderViewProperties) {
        // Order of steps: bump the total and unread counts, put the document in the folder cache,
        // drop the pending duplicate, save any folder-view properties, then tell active
        // retrievals.
        onDocumentCountChanged(1, document.isUnread() ? 1 : 0);
        account.getFolderCache().putDocument(getFolderId(), document, folderAddedDate);
        documentCache.remove(document.getURN());
        account.getFolderCache().lock();
        try {
            try {
                // Folder-view properties are stored only when this folder has a folder view and
                // the caller passed properties; a DatabaseServiceException here is ignored so the
                // add still completes.
                AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
                FolderView folderView = getFolderView2();
                if(folderViewDocument != null && folderView != null && folderViewProperties != null) {
                    folderView.addDocumentProperties(document.getURN(), folderViewProperties);
                    folderViewDocument.saveDocument();
                }
            } catch(DatabaseServiceException e) {
                //ignore
            }
            notifyRetrieveCallbacks(document, folderViewProperties);
        } finally {
            account.getFolderCache().unlock();
        }
    }

    private void notifyRetrieveCallbacks(AnnotatedPluginDocument document, Map<String, Object> folderViewProperties) {
        // Holds the set's monitor while looping, so a retrieval cannot be added or removed halfway
        // through.
        synchronized (activeRetrievals) {
            for(RetrieveCallback callback : activeRetrievals) {
                callback.add(document, folderViewProperties);
            }
        }
    }

    /**
     * Returns the timestamp from the folder-cache removal. The folder-view entry is dropped only
     * when asked, and counts go down by one, with unread down by one if the document was unread.
     */
    protected Timestamp onDocumentRemoved(AnnotatedPluginDocument document, boolean removeFromFolderView) {
        Timestamp result;
        result = account.getFolderCache().removeDocument(document.getURN());
        if(removeFromFolderView) {
            try {
                AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
                FolderView folderView = getFolderView2();
                if(folderViewDocument != null && folderView != null) {
                    folderView.removeDocumentProperties(document.getURN());
                    folderViewDocument.saveDocument();
                }
            } catch(DatabaseServiceException e) {
                //ignore
            }
        }
        synchronized (activeRetrievals) {
            for(RetrieveCallback callback : activeRetrievals) {
                callback.remove(document);
            }
        }
        onDocumentCountChanged(-1, document.isUnread() ? -1 : 0);
        return result;
    }

    protected void documentsAdded(int numberOfDocumentsAdded) {
        // Adding nothing leaves the cached counts alone.
        if(numberOfDocumentsAdded >  0) {
            invalidateDocumentCount();
        }
    }

    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        if (!account.canEdit(getGroupId())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        // Referenced-only copies are added to the hidden referenced folder, not to this folder.
        ServerDatabaseService hiddenSubFolder = (ServerDatabaseService) getHiddenFolder(HIDDEN_REFERENCED_FOLDER_NAME, false);
        return hiddenSubFolder.addDocumentCopy(document, progressListener);
    }

    protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        if(progressListener.isCanceled()) {
            return;
        }
        // A document with no database gives null and returns quietly; one belonging to another
        // database throws IllegalStateException inside findDocumentFolder.
        ServerDatabaseService documentFolder = findDocumentFolder(document);
        if(documentFolder == null) {
            return;
        }
        if (!account.canEdit(getGroupId())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        if(documentFolder.getDatabaseRoot() == null) {
            throw new DatabaseServiceException("Tried to delete document from folder that was no longer within the database", false);
        }
        // When the document really sits in another folder, removal is passed to that folder, which
        // then repeats these checks for itself.
        if(documentFolder != this) {
            com.nordedex.geneious.common.b.b.b("Tried removing document " + document.getName() + " from " + getFolderName() + " but switching to document location " + documentFolder.getFolderName());
            documentFolder.removeDocument(document, progressListener);
            return;
        }
        ServerDatabaseService hiddenSubFolder = (ServerDatabaseService)getHiddenFolder(HIDDEN_REFERENCED_FOLDER_NAME, false);
        int hiddenFolderId = hiddenSubFolder.getFolderId();
        account.getFolderCache().lock();
        try {
            // The summary lists URNs deleted outright and URNs that survive only as references,
            // together with their new added dates.
            DeletionSummary summary = folderData.removeDocument(document);
            for (URN urn : summary.removedUrns) {
                // The requested document leaves this folder, while other deleted URNs are
                // referenced documents held in the hidden folder, so only their cached copies are
                // detached.
                if (document.getURN().equals(urn)) {
                    document.setDatabase(null);
                    onDocumentRemoved(document, true);
                } else {
                    AnnotatedPluginDocument referencedDocument = account.getFolderCache().getDocument(hiddenFolderId, urn);
                    if(referencedDocument != null) {
                        referencedDocument.setDatabase(null);
                        hiddenSubFolder.onDocumentRemoved(referencedDocument,false);
                    }
                }
            }

            // Each document now kept only as a reference moves from this folder to the hidden
            // referenced folder, with the root as its database, and keeps the timestamp from the
            // summary.
            for(Map.Entry<URN, Timestamp> entry : summary.movedToReferencedOnly.entrySet()) {
                URN urn = entry.getKey();
                AnnotatedPluginDocument referencedDocument = account.getFolderCache().getDocument(getFolderId(), urn);
                if(referencedDocument != null) {
                    referencedDocument.setDatabase(account.getDatabaseService());
                    onDocumentRemoved(referencedDocument, true);
                    hiddenSubFolder.onDocumentAdded(referencedDocument, entry.getValue(), Collections.<String, Object>emptyMap());
                }
            }
            WritableDatabaseService databaseRoot = getDatabaseRoot();
            // After removal the document should belong to no folder or to the root. If it still
            // points at a non-root folder, development runs throw, while distribution runs repair
            // the location.
            if (documentFolder != databaseRoot && document.getDatabase() == documentFolder) {
                boolean removed = summary.removedUrns.contains(document.getURN());
                if(!PrivateApiUtilities.isRunningFromADistribution()) {
                    throw new IllegalStateException("Document location hasn't changed! document was " + (removed ? "removed" : "moved to referenced only folder") + ".  Tell Sam what you did.");
                }
                document.setDatabase(removed ? null : databaseRoot);
            }
        }
        finally {
            account.getFolderCache().unlock();
        }
    }

    private ServerDatabaseService findDocumentFolder(AnnotatedPluginDocument document) throws DatabaseServiceException {
        // Takes the account lock so that the folder tree cannot change while the folder is
        // resolved.
        synchronized (account.getLock()) {
            DatabaseService docLocation = document.getDatabase();
            if (!(docLocation instanceof ServerDatabaseService) || !((ServerDatabaseService) docLocation).getRootUniqueId().equals(getRootUniqueId())) {
                if(docLocation == null) {
                    return null;
                }
                throw new IllegalStateException("Trying to delete document that is not contained within this database.\n" +
                        "Root id of this database=" + getRootUniqueId() +
                        "\nDocument location=" + docLocation.getUniqueID());
            }
            // Documents whose database is the root but which getDocumentLocation cannot place,
            // such as those in hidden folders, are looked up by folder id among cached services,
            // which include the hidden map.
            if(docLocation == getDatabaseRoot() && getDocumentLocation(document.getURN()) == null) {
                Integer id = folderData.getDocumentId(document.getURN());
                if(id == null) {
                    return null;
                }
                DatabaseContext result = findCachedService(id);
                if(result instanceof ServerDatabaseService) {
                    return (ServerDatabaseService) result;
                }
                throw new IllegalStateException("Trying to delete document that is not contained within this database.\n" +
                        "Root id of this database=" + getRootUniqueId() +
                        "\nFolder id=" + id);
            }
            return (ServerDatabaseService) docLocation;
        }
    }

    protected void invalidateDocumentCount() {
        // Drops the cached counts for this folder. Only visible folders redraw their tree labels,
        // so hidden folders never wait on an initialize they may not have had.
        account.getPageCache().invalidate(getFolderId());
        if(!account.getDatabaseService().hiddenFolders.containsKey(getFolderName())) {
            waitUntilInitialized();
            serviceListener.serviceTreeLabelChanged();
        }
    }

    protected void onDocumentCountChanged(int numberOfAdditionalTopLevelDocuments, int numberOfAdditionalUnreadDocuments) {
        // Adjusts the cached counts by the given amounts instead of recounting, for example (1, 1)
        // when one unread document is added.
        account.getPageCache().adjustCounts(getFolderId(), numberOfAdditionalTopLevelDocuments, numberOfAdditionalUnreadDocuments);
        if(!account.getDatabaseService().hiddenFolders.containsKey(getFolderName())) {
            waitUntilInitialized();
            serviceListener.serviceTreeLabelChanged();
        }
    }

    protected boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        if(isReadOnly()) {
            throw new DatabaseServiceException("Destination folder is read only", false);
        }
        if (!account.canEdit(getGroupId())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        if(isDeletedFolder()) {
            throw new DatabaseServiceException("Cannot move a document to a deleted folder", false);
        }
        // The document's current folder id is read from the database, and the folder service is
        // found among cached services, which include hidden folders.
        Integer docLocation = folderData.getDocumentId(document.getURN());
        if(docLocation != null) {
            DatabaseContext sourceService = findCachedService(docLocation);
            if(sourceService != null && sourceService instanceof ServerDatabaseService) {
                ServerDatabaseService sourceFolder = (ServerDatabaseService) sourceService;
                if(sourceFolder.getFolderId() != getFolderId()) {
                    // A null added date from the move means nothing was moved, and false is
                    // returned.
                    Timestamp folderAddedDate = folderData.moveDocument(sourceFolder, document, progressListener);
                    if(folderAddedDate == null) {
                        return false;
                    }
                    // Documents in hidden folders report the root as their database; documents in
                    // visible folders report this folder.
                    document.setDatabase(getGroupId() == SHARED_GROUP_ID ? account.getDatabaseService() : this);
                    try {
                        sourceFolder.onDocumentRemoved(document, true);
                    }
                    catch(IllegalStateException e) {
                        String message = "Moving " + document.getName() + "\n\n" +
                                "Source: " + describeTree(sourceFolder, 0) + "\n\n" + "Destination: " + describeTree(this, 0) + "\n\n" +
                                "Original Message: " + e.getMessage();
                        throw new IllegalStateException(message, e);
                    }
                    onDocumentAdded(document, folderAddedDate, Collections.<String, Object>emptyMap());
                    return true;
                }
                // Moving into the folder the document is already in returns false.
                return false;
            }
        }
        // Reached when the document has no folder id or its folder is not a server folder.
        throw new DatabaseServiceException("Document could not be moved because it is not in the database", false);
    }

    private static String describeTree(DatabaseContext service, int depth) {
        // One line per node, indented with one dash per depth: root A with child folder B gives
        // "A\n-B\n". Children that are not folders add their name with no newline.
        StringBuilder result = new StringBuilder(CharSequenceUtilities.repeatedCharSequence("-", depth) + service.getFolderName() + "\n");
        for(GeneiousService child : service.getChildServices2()) {
            if(child instanceof DatabaseContext) {
                result.append(describeTree((DatabaseContext)child, depth + 1));
            }
            else {
                result.append(CharSequenceUtilities.repeatedCharSequence("-", depth + 1)).append(child.getName());
            }
        }
        return result.toString();
    }

    public boolean saveDocument(AnnotatedPluginDocument document, boolean onlyAnnotatedDocumentHasChanged, ProgressListener progressListener) throws DatabaseServiceException {
        if (!account.canEdit(getGroupId())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        account.getFolderCache().lock();
        try {
            // The timestamp from the save is written to the folder cache under the lock, so later
            // freshness checks compare against the saved version.
            SaveResult result = folderData.saveDocument(document, onlyAnnotatedDocumentHasChanged, progressListener);
            account.getFolderCache().updateDocumentTimestamp(getFolderId(), document.getURN(), result.timestamp);
            // Reads the cached unread count. A known zero lets an unread document add 1 directly;
            // any other known value is invalidated, because it is unknown whether this document
            // was already unread.
            Integer value = account.getPageCache().getCount(getFolderId(), true, false);
            if(value != null) {
                if(value == 0) {
                    if (document.isUnread()) {
                        onDocumentCountChanged(0, 1);
                    }
                }
                else {
                    account.getPageCache().invalidateUnreadCount(getFolderId());
                }
            }

            waitUntilInitialized();
            serviceListener.serviceTreeLabelChanged();
            // References dropped by the save are detached from any database, so they are no longer
            // treated as stored.
            for (URN urn : result.removedReferences) {
                AnnotatedPluginDocument referencedDocument = DocumentUtilities.getDocumentByURN(urn);
                if(referencedDocument != null) {
                    referencedDocument.setDatabase(null);
                }
            }
            return true;
        } finally {
            account.getFolderCache().unlock();
        }
    }

    void waitUntilInitialized() {
        // Polls every 50 ms with no timeout.
        while (!initialized) {
            ThreadUtilities.sleep(50);
        }
    }

    public enum NewFolderGroupOption {
        ONLYME("User's private group (folders will not be shared when created)"),
        USER("User's primary group (set user's primary group in Edit User)");

        private String label;

        NewFolderGroupOption(final String label) {
            this.label = label;
        }

        /**
         * Matches by enum constant name, not label; any other name, null included, falls back to
         * USER.
         */
        public static NewFolderGroupOption getFromName(String name) {
            for (NewFolderGroupOption option : values()) {
                if (option.name().equals(name)) {
                    return option;
                }
            }
            return USER;
        }

        /**
         * Uses the constant name as the stored value and the label as the text shown.
         */
        public Options.OptionValue getOptionValue() {
            return new Options.OptionValue(name(), label);
        }

    }
    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        // Fails on a folder that cannot take subfolders or whose group the account cannot edit.
        if(!canModifySubFolders()) {
            throw new DatabaseServiceException("Cannot create new child folder because folder is read only", false);
        }
        if (!account.canEdit(getGroupId())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        account.getFolderCache().lock();
        try {
            // An existing child of that name is returned once initialized instead of creating a
            // duplicate.
            ServerDatabaseService existingFolder = (ServerDatabaseService) getChildService(name);
            if (existingFolder != null) {
                existingFolder.waitUntilInitialized();
                return existingFolder;
            }
            NewFolderGroupOption newFolderOption = account.accessor.getNewFolderGroupOption();
            int groupId;
            // Root folders use the account's primary group or the user's private group, as the
            // server option says; nested folders inherit this folder's group; a group id of -1
            // falls back to this folder's group.
            if (isRoot()) {
                groupId = newFolderOption == NewFolderGroupOption.USER ? account.getGroupId()
                        : AdminConstants.getPrivateGroupId(account.getUserId());
            } else {
                groupId = getGroupId();
            }
            if (groupId == -1) {
                groupId = getGroupId();
            }

            FolderRecord row = folderData.addFolder(name, groupId);
            if (row == null) {
                return null;
            }

            // A folder created in a group the account cannot see becomes an exception that the
            // catch below shows as a titled dialog, and null is returned.
            if (!account.canView(row.groupId)) {
                throw new DatabaseServiceWithTitleException.CantCreateFolderDatabaseServiceException(row.name);
            } else {
                return addChildService(row.id, name, row.groupId, row.addedDate);
            }
        } catch (DatabaseServiceWithTitleException e) {
            Dialogs.showMessageDialog(e.getUserMessage(), e.getTitle());
            return null;
        } finally {
            account.getFolderCache().unlock();
        }
    }

    ServerDatabaseService addChildService(int folderId, String folderName, int folderGroupId, Timestamp folderAddedDate) throws DatabaseServiceException {
        // Passes this folder's read-only state, so a child of a read-only folder is never
        // registered as editable.
        return addChildServiceWithOptions(folderId, folderName, folderGroupId, folderAddedDate, isReadOnly());
    }

    ServerDatabaseService addChildServiceWithOptions(int folderId, String folderName, int folderGroupId, Timestamp folderAddedDate, boolean isParentReadOnly) throws DatabaseServiceException {
        if(!initialized) waitUntilInitialized();
        ServerDatabaseService service = new ServerDatabaseService(this, account, folderId, folderGroupId, folderName);
        // The folder cache marks the new folder editable only when its group is editable and its
        // parent is not read-only.
        account.getFolderCache().registerFolder(service, folderAddedDate, service.getUniqueID(), false, account.canEdit(folderGroupId) && !isParentReadOnly);
        waitUntilInitialized();
        serviceListener.childServiceAdded(service);
        // Any running search over subfolders is also registered on the new folder, so documents
        // later added to it reach that search's callback.
        synchronized (activeRetrievals) {
            for (ActiveRetrieval retrieval : activeRetrievals) {
                if(retrieval.includesSubfolders()) {
                    service.registerRetrieval(retrieval, true);
                }
            }
        }
        return service;
    }

    @Override
    public boolean canMoveTo(WritableDatabaseService destination) {
        // Allowed only when the framework gives no reason to refuse and the destination is a
        // server folder of the same database, compared by the account's database id.
        if (getReasonCantMoveTo(destination) != null) {
            return false;
        }
        if (!(destination instanceof ServerDatabaseService)) {
            return false;
        }
        return getRootUniqueId().equals(((ServerDatabaseService)destination).getRootUniqueId());
    }
    void moveFolderTo(ServerDatabaseService destination) throws DatabaseServiceException {
        // Under the account lock, the folder is taken out of its old parent's tree (keeping its
        // cache registration), its subtree is reloaded from the database and attached under the
        // destination, and the call waits until every new child has initialized.
        synchronized (account.getLock()) {
            ((ServerDatabaseService)getParentService()).removeChildService(this, true);
            destination.addSubtreeInformation(account.accessor.getFolderInfo(folderData.getFolderId()));
            destination.waitForChildServices();
        }
    }

    public void moveTo(WritableDatabaseService destination) throws DatabaseServiceException{
        String reason = getReasonCantMoveTo(destination);
        if (reason != null) {
            throw new DatabaseServiceException(reason, false);
        }
        if (!(destination instanceof ServerDatabaseService)) {
            throw new DatabaseServiceException("Can't move folder to a different database", false);
        }
        if(!initialized) waitUntilInitialized();
        ServerDatabaseService destinationShared = (ServerDatabaseService)destination;
        account.getFolderCache().lock();
        try {
            // Both the source group and the destination group must be editable.
            if (!account.canEdit(getGroupId()) || !account.canEdit(destinationShared.getGroupId()))  {
                throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
            }

            // The database change comes first; the in-memory tree is changed only when it
            // succeeds.
            folderData.moveFolder((ServerDatabaseService)getParentService(), destinationShared);
            moveFolderTo(destinationShared);
        }
        finally {
            account.getFolderCache().unlock();
        }
    }

    @Override
    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        return folderData.getDocumentId(urn) != null;
    }

    @Override
    public boolean containsDocumentInThisFolder(URN urn) throws DatabaseServiceException {
        // True only when the document's stored folder id equals this folder's id, not a
        // subfolder's.
        Integer id = folderData.getDocumentId(urn);
        return id != null && folderData.getFolderId() == id;
    }

    @Override
    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        Integer id = folderData.getDocumentId(urn);
        if(id == null) {
            return null;
        }

        // Uses the lookup that skips hidden folders, so documents stored in hidden folders give
        // null here.
        DatabaseContext context = findService(id);
        if (context instanceof WritableDatabaseService) {
            return (WritableDatabaseService) context;
        }
        return null;
    }
    @Override
    public String getFolderName() {
        return folderData.getName();
    }
    protected String getRootUniqueId() {
        // Every folder of one database shares the account's database id, which is used to tell
        // whether two folders belong together.
        return account.getDatabaseId();
    }

    protected boolean _canRemoveChildFolder(String folderName) {
        // Only an existing child can be removed, and only when this folder may modify its
        // subfolders.
        GeneiousService child = getChildService(folderName);
        if(child != null) {
            return canModifySubFolders();
        }
        return false;
    }

    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        if(!initialized) waitUntilInitialized();
        ServerDatabaseService child = (ServerDatabaseService) getChildService(folderName);
        if(child == null) {
            throw new DatabaseServiceException("There is no folder called: " + folderName, false);
        }
        // Folders whose properties may not be changed also cannot be deleted.
        if (!child.allowChangingFolderProperties()) {
            throw new DatabaseServiceException("That folder may not be deleted: " + folderName, false);    
        }
        if (!account.canEdit(child.getGroupId())) {
            throw new DatabaseServiceException(WRITE_PERMISSION_MESSAGE, false);
        }
        try {
            account.getFolderCache().lock();
            try {
                // The folder contents are deleted in the database before the child is dropped from
                // the cache and the tree, so a failed delete leaves the tree unchanged. A role
                // error is shown to the user instead of being thrown.
                folderData.deleteContents(child);
                removeChildService(child, false);
            }
            finally {
                account.getFolderCache().unlock();
            }
        } catch (IncorrectRoleException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog(e.getMessage(), "Permission denied", GuiUtilities.getMainFrame(),
                    Dialogs.DialogIcon.WARNING);
        }
    }
    
    void removeChildService(DatabaseContext child, boolean movingFolder) {
        // A moving folder keeps its folder-cache registration because the same folder id reappears
        // under the new parent.
        if(!movingFolder) {
            account.getFolderCache().removeFolder(child);
        }
        waitUntilInitialized();
        // Clearing the folder-view URN redraws icons and tells this folder's listeners before the
        // node leaves the tree.
        child.setFolderViewUrn(null);
        serviceListener.childServiceRemoved((GeneiousService)child);
    }


    public void renameFolder(String newName) throws DatabaseServiceException {
        // The rename happens under the folder-cache lock and only when the account can edit this
        // folder's group.
        if (account.canEdit(getGroupId())) {
            account.getFolderCache().lock();
            try {
                folderData.removeValue(newName);
                setFolderName(newName);
            }
            finally {
                account.getFolderCache().unlock();
            }
        }
        else {
            throw new DatabaseServiceException("Cannot rename " + getFolderName() +
                    " because the action requires additional permissions", false);
        }
    }

    @Override
    public void setFolderName(String name) {
        // Updates the stored name and then redraws the tree label once the listener exists.
        folderData.setName(name);
        waitUntilInitialized();
        serviceListener.serviceTreeLabelChanged();
    }

    protected Icons _getIcons() {
        Icons icons;
        Icons base = StandardIcons.folder.getIcons();
        List<Icons> overStuff = new ArrayList<Icons>();
        // A folder with a folder view gets the search icon drawn over the plain folder icon.
        if (hasFolderViewUrn()) {
            overStuff.add(StandardIcons.search.getIcons());
        }

        icons = new OverlayIcons(
                base, overStuff.toArray(new Icons[overStuff.size()])
        );
        return icons;
    }

    private Set<ShareGroup> getSharingGroups() {
        // Looks up the share groups that the folder cache lists for this folder's group, using an
        // empty set when there are none.
        Set<ShareGroup> shareGroups = account.getFolderCache().getGroupsById().get(getGroupId());
        return shareGroups != null ? shareGroups : Collections.<ShareGroup>emptySet();
    }

    public boolean isShared() {
        // A folder counts as shared when its group maps to more than one share group.
        return getSharingGroups().size() > 1;
    }

    protected String _getHelp() {
        StringBuilder s = new StringBuilder();
        s.append("This folder is part of your Shared Database");
        s.append(" service. This service is used for the remote storage of documents that you have:<br><br>");
        s.append("&nbsp;&#149;&nbsp;moved from your local database<br>");
        s.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's shared folder<br>");
        s.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>");
        s.append("&nbsp;&#149;&nbsp;imported via File -> Import<br>");
        s.append("<br>You can copy documents from another database to a remote folder ");
        s.append("by copying and pasting.  Copy and paste are available from the Edit menu. ");
        s.append("You can also drag documents directly from the document table to the desired folder.");
        s.append("<br><br>");

        s.append("If you have the correct permissions remote folders can be created, deleted, renamed and moved by ");
        // The context-menu gesture named in the help depends on the platform.
        s.append(SystemUtilities.isMac() ? "holding ctrl and clicking" : "right-clicking");
        s.append(" on the appropriate folder in the Sources panel.");
        s.append("<br><br>");
        return s.toString();
    }

    protected final void _retrieve(URN[] toRetrieve, RetrieveCallback callback) throws DatabaseServiceException {
        // Fetches URNs directly with no progress reporting, no location or folder-view adjustment
        // and no query rewriting.
        if (!isConnected())
            throw new DatabaseServiceException("Service is not connected", true);

        retrieveInBatches(Arrays.asList(toRetrieve), callback, null, null, false);
    }

    protected final void _retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        if (!isConnected()) {
            throw new DatabaseServiceException("Service is not connected", true);
        }

        // Any value for "includeSubfolders" counts as a request. Browse queries never search
        // subfolders, but the original request still decides whether the active retrieval covers
        // subfolders.
        boolean originalRequestedIncludeSubfolders = query.getExtendedOptionValue("includeSubfolders") != null;
        boolean includeSubfolders = originalRequestedIncludeSubfolders && !query.isBrowse();

        FolderView folderView = getFolderView2();

        FolderViewLocationAdjuster fvla = new FolderViewLocationAdjuster(this, includeSubfolders, folderView);
        // Property fields come from the folder view when there is one, otherwise from the query.
        setRetrieveProperties(query, callback, includeSubfolders);

        // When the filter finds it applies, the query is rewritten and fetched documents are
        // collected by the filter instead of being sent straight to the callback.
        DocumentRetrievalFilter docRetriever = new DocumentRetrievalFilter(callback);
        docRetriever.inspect(query);
        if(docRetriever.active) {
            query = docRetriever.rewriteQuery(query);
        }
        List<ServerDatabaseService> foldersToSearch = QueryUtilities.getFoldersToSearch(this, query);
        try {
            int nonIndexedCount = 0;
            if(!QueryUtilities.isIndexIndependent(query) && !docRetriever.active) {
                nonIndexedCount = account.accessor.getRoleId(account.getUserId());
            }
            // Query matching alias documents over the same folder range, used to find aliases that
            // point at real documents.
            Query aliasQuery = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL,
                    new Object[]{DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName}, Collections.singletonMap("includeSubfolders", QueryUtilities.getIncludeSubfoldersValue(query)));

            List<URN> urnsToRetrieve = new ArrayList<URN>();
            List<AnnotatedPluginDocument> allPossibleAliases = null;

            // For a search of real documents (not the alias query and not a not-equal alias
            // search), aliases are found first. For simple queries, AND-equal compounds and
            // OR-not-equal compounds, aliases whose target URN is among all real documents of the
            // whole database are added to the results.
            if (!query.equals(aliasQuery) && !AliasSearchUtilities.a(query, Condition.NOT_EQUAL)
                    && !AliasSearchUtilities.a(query, CompoundSearchQuery.Operator.AND, Condition.NOT_EQUAL)) // Here we are searching for real documents
            {
                allPossibleAliases = retrieve(aliasQuery, callback);

                if(!allPossibleAliases.isEmpty()) {
                    if(!(query instanceof CompoundSearchQuery) || AliasSearchUtilities.a(query, CompoundSearchQuery.Operator.AND, Condition.EQUAL) || AliasSearchUtilities.a(query, CompoundSearchQuery.Operator.OR, Condition.NOT_EQUAL)) {
                        //if performing a compound query, we need to retrieve all real documents in this folder
                        List<URN> allRealDocsInThisFolder = folderData.findDocumentUrns(QueryUtilities.getAllFolders((ServerDatabaseService)getDatabaseRoot(), true), urnsToNotRetrieve, AliasSearchUtilities.a(query), callback);
                        
                        for(AnnotatedPluginDocument possibleAlias : allPossibleAliases) {
                            if(isAliasedTo(possibleAlias, allRealDocsInThisFolder)) {
                                urnsToRetrieve.add(possibleAlias.getURN());
                            }
                        }
                    }
                }
            }

            // For OR-not-equal compounds the aliases found above are excluded from the main search
            // along with the caller's exclusions; every other query excludes only the caller's
            // URNs.
            if (!query.equals(aliasQuery) && AliasSearchUtilities.a(query, CompoundSearchQuery.Operator.OR, Condition.NOT_EQUAL) && allPossibleAliases != null) {
                List<URN> toIgnore = allPossibleAliases.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toList());
                Collections.addAll(toIgnore, urnsToNotRetrieve);
                urnsToRetrieve.addAll(folderData.findDocumentUrns(foldersToSearch, toIgnore.toArray(new URN[toIgnore.size()]), query, callback));
            } else {
                urnsToRetrieve.addAll(folderData.findDocumentUrns(foldersToSearch, urnsToNotRetrieve, query, callback));
            }
            // The active retrieval is registered before any batch is fetched, so documents added
            // during the fetch also reach the callback.
            startRetrieval(callback, query, originalRequestedIncludeSubfolders, urnsToRetrieve);

            retrieveInBatches(urnsToRetrieve, callback, fvla, docRetriever, true);
            if(nonIndexedCount > 0) {
                callback.setFinalStatus(". " + nonIndexedCount + " documents have not been indexed for searching yet, so may be missing from the results. Try again soon to include those results.", true);
            }
        }
        catch(DatabaseServiceException e) {
            // Errors raised while the account is disconnecting or disconnected are swallowed and
            // the search ends quietly; all other errors propagate.
            if(account.getConnectionStatus() == ConnectionStatus.Disconnected || account.getConnectionStatus() == ConnectionStatus.Disconnecting) {
                //ignore retrieval problems if disconnected
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Runs across one search: records which subfolder each result came from, then adds that
     * location and any folder-view properties to each result's properties.
     */
    private static class FolderViewLocationAdjuster implements WritableDatabaseService.SearchResultPropertiesAdjuster {
        ServerDatabaseService service;
        private boolean includeLocation;
        private FolderView folderView;


        private FolderViewLocationAdjuster(ServerDatabaseService service, boolean includeLocation, FolderView folderView) {
            this.service = service;
            this.includeLocation = includeLocation;
            this.folderView = folderView;
        }

        private Map<URN, String> documentLocations = new HashMap<URN, String>();
        public void recordLocations(DatabaseContext sourceFolder, List<URN> urns) {
            // Ignores folders whose unique id does not contain this service's id, that is, folders
            // of another database.
            if(!sourceFolder.getUniqueID().contains(service.getUniqueID())) {
                return; //source folder was for different database!
            }
            if(!service.getUniqueID().equals(sourceFolder.getUniqueID())) { //if service == sourceFolder then location should be hidden
                // The location is the part of the folder id after this service's id and one
                // separator character. Results from this folder itself get no location, so it
                // stays hidden.
                String location = sourceFolder.getUniqueID().substring(service.getUniqueID().length() + 1);
                for(URN urn : urns) {
                    documentLocations.put(urn, location);
                }
            }
        }

        @Override
        public void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> properties) {
            // The location field is set only for searches that include subfolders; folder-view
            // properties are added whenever this folder has a folder view.
            if(includeLocation) {
                String location = documentLocations.get(document.getURN());
                if(location != null) {
                    properties.put(DocumentField.DATABASE_LOCATION_FIELD.getCode(), location);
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
         * The field list is left unchanged.
         */
        public void adjustPropertyFields(List<DocumentField> fields) {
        }
    }

    private void setRetrieveProperties(Query query, RetrieveCallback callback, boolean includeSubfolders) throws DatabaseServiceException {
        FolderView folderView = getFolderView2();
        if(folderView != null) {
            callback.setPropertyFields(folderView.getPropertyFields(), folderView.getDefaultSortingField());
        }
        else {
            callback.setPropertyFields(QueryUtilities.getPropertyFields(this, query, includeSubfolders), QueryUtilities.getDefaultSortingField(query));
        }
    }

    private FolderView getFolderView2() throws DatabaseServiceException {
        // Null when this folder has no folder-view document or its plugin document is not a
        // FolderViewDocument.
        FolderView folderView = null;
        AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
        if(folderViewDocument != null) {
            PluginDocument pluginDocument = folderViewDocument.getDocumentOrNull();
            if(pluginDocument instanceof FolderViewDocument) {
                folderView = ((FolderViewDocument) pluginDocument).getFolderView();
            }
        }
        return folderView;
    }

    // Retrieves in batches that double in size up to MAX_BATCH_SIZE; progress is only reported when reportProgress is true.
    private void retrieveInBatches(List<URN> urnsToRetrieve, RetrieveCallback callback, FolderViewLocationAdjuster fvla, DocumentRetrievalFilter docRetriever, boolean reportProgress) throws DatabaseServiceException {
        // With 600 URNs the batches are [0,250) and [250,600), because the second end of 750 is
        // clipped to 600. Within each batch the URNs are grouped by owning folder and fetched from
        // that folder.
        waitUntilInitialized();
        int startIndex, endIndex;
        startIndex = 0;
        endIndex = INITIAL_BATCH_SIZE;
        int batchSize = INITIAL_BATCH_SIZE;
        final int max = urnsToRetrieve.size();
        Map<String, Object> extraProperties = new HashMap<String, Object>();
        if(reportProgress) {
            // The status starts with the full result count as its total; it is sent again after
            // each document is added.
            callback.setStatus("", max, false, 0, 0, 0);
        }
        do {
            if(endIndex > max) {
                endIndex = max;
            }
            final List<URN> urnsToRetrieveInBatch = urnsToRetrieve.subList(startIndex, endIndex);
            for (Map.Entry<Integer, List<URN>> indexedPairs : folderData.groupUrnsById(urnsToRetrieveInBatch)
                    .entrySet()) {
                // Cancellation is checked only when progress is reported, and it skips the
                // remaining folder groups of the current batch.
                if (reportProgress && callback.isCanceled()) {
                    break;
                }
                DatabaseContext context = findCachedService(indexedPairs.getKey());
                // An unknown folder id reloads the folder cache once and is tried again; groups
                // still without a server folder are skipped.
                if(context == null) {
                    account.getFolderCache().reloadFolders();
                    context = findCachedService(indexedPairs.getKey());
                }
                if (context instanceof ServerDatabaseService) {
                    final List<URN> value = indexedPairs.getValue();
                    if(fvla != null) {
                        fvla.recordLocations(context, value);
                    }
                    ServerDatabaseService folder = (ServerDatabaseService) context;
                    // Each folder fetches its own URNs so that cached copies are reused and
                    // fetched documents get that folder as their database.
                    List<AnnotatedPluginDocument> documents = folder.retrieveDocuments(value, callback);
                    for(AnnotatedPluginDocument document : documents) {
                        if(docRetriever != null && docRetriever.active) {
                            docRetriever.collect(document);
                        }
                        else {
                            if(fvla != null) {
                                fvla.adjustProperties(document, extraProperties);
                            }
                            callback.add(document, extraProperties);
                            if(reportProgress) {
                                callback.setStatus("", max, false, 0, 0, 0);
                            }
                        }
                    }
                }
            }
            // Doubles the batch size for the next pass, capped at the maximum.
            batchSize *= 2;
            if (batchSize > MAX_BATCH_SIZE) {
                batchSize = MAX_BATCH_SIZE;
            }
            startIndex = endIndex;
            endIndex = startIndex + batchSize;
        } while (startIndex < max);
        // After the last batch an active filter hands its collected documents through the location
        // adjuster. A cancelled filter becomes a cancellation exception, and a failed one is
        // wrapped as a DatabaseServiceException.
        if(docRetriever != null && fvla != null && docRetriever.active) {
            boolean cancelled;
            try {
                cancelled = docRetriever.finish(fvla);
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, "", false);
            }
            if(cancelled) {
                throw new DocumentRetrievalCanceledException();
            }
        } 
    }

    private void startRetrieval(RetrieveCallback callback, Query query, boolean includeSubfolders, List<URN> matchingUrns) {
        ActiveRetrieval retrieval = new ActiveRetrieval(callback, query, this, matchingUrns, getFolderViewUrn());
        // The retrieval is registered for later changes only when it accepts changes after
        // completing; the change listener unregisters it when the retrieval reports a change.
        boolean canBeCancelled = retrieval.acceptsChangesAfterRetrieveCompletes(new RetrievalChangeListener(this, retrieval));
        
        if(canBeCancelled) {
            registerRetrieval(retrieval, includeSubfolders);
        }
        retrieval.start();
    }

    private void registerRetrieval(ActiveRetrieval retrieval, boolean includeSubfolders) {
        // Adds the retrieval to this folder and, for subfolder searches, recursively to every
        // descendant server folder.
        activeRetrievals.add(retrieval);
        if (includeSubfolders) {
            for (GeneiousService child : getChildServices()) {
                if (child instanceof ServerDatabaseService) {
                    ((ServerDatabaseService) child).registerRetrieval(retrieval, includeSubfolders);
                }
            }
        }
    }
    
    private void unregisterRetrieval(ActiveRetrieval retrieval) {
        // Disposes the retrieval and then removes it from this folder and, for subfolder searches,
        // from every descendant.
        retrieval.dispose();
        activeRetrievals.remove(retrieval);
        boolean includeSubfolders = retrieval.includesSubfolders();
        if(includeSubfolders) {
            for(GeneiousService child : getChildServices()) {
                if(child instanceof ServerDatabaseService) {
                    ((ServerDatabaseService) child).unregisterRetrieval(retrieval);
                }
            }
        }
    }

    /**
     * Ties one retrieval to the folder that registered it, so a change notice unregisters it from
     * that folder and its descendants.
     */
    private class RetrievalChangeListener implements SimpleListener {
        private ServerDatabaseService owner;
        private ActiveRetrieval retrieval;

        private RetrievalChangeListener(ServerDatabaseService owner, ActiveRetrieval retrieval) {
            this.owner = owner;
            this.retrieval = retrieval;
        }

        @Override
        public void objectChanged() {
            owner.unregisterRetrieval(retrieval);
        }
    }

    AnnotatedPluginDocument retrieveSingleDocument(URN id, boolean updateCachedCounts) throws DatabaseServiceException {
        // With no search waiting for changes, the document is not fetched; the counts are only
        // invalidated when asked and null is returned.
        if (activeRetrievals.isEmpty()) {
            if (updateCachedCounts) {
                invalidateDocumentCount();
            }
            return null;
        }
        List<AnnotatedPluginDocument> documents = retrieveDocuments(Collections.singletonList(id), ProgressListener.EMPTY);
        // The counts are adjusted only when exactly one document came back.
        if (documents.size() == 1) {
            AnnotatedPluginDocument document = documents.get(0);
            if (updateCachedCounts) {
                onDocumentCountChanged(1, document.isUnread() ? 1 : 0);
            }
            return document;
        }
        return null;
    }

    List<AnnotatedPluginDocument> retrieveDocuments(List<URN> ids, Cancelable cancelable) throws DatabaseServiceException {
        // Each URN is looked up in the static pending-duplicate cache, then in the folder cache
        // for this folder; only URNs missing from both go to the database in one call.
        List<AnnotatedPluginDocument> alreadyCached = new ArrayList<AnnotatedPluginDocument>();
        List<URN> needToRetrieve = new ArrayList<URN>();

        for (URN id : ids) {
            AnnotatedPluginDocument cachedDocument = documentCache.get(id);
            if(cachedDocument != null) {
                alreadyCached.add(cachedDocument);
                continue;
            }
            AnnotatedPluginDocument fromCache = account.getFolderCache().getDocument(getFolderId(), id);
            if(fromCache == null) {
                needToRetrieve.add(id);
            }
            else {
                alreadyCached.add(fromCache);
            }
        }
        List<StoredDocument> remoteDocuments = folderData.getDocuments(needToRetrieve, cancelable);
        for (StoredDocument remoteDocument : remoteDocuments) {
            if (remoteDocument != null) {
                // Fetched documents get this folder, or the root for hidden folders, as their
                // database. They are cached with their added date and sent to every active
                // retrieval.
                remoteDocument.document.setDatabase(getGroupId() == SHARED_GROUP_ID ? account.getDatabaseService() : this);
                account.getFolderCache().putDocument(getFolderId(), remoteDocument.document, remoteDocument.addedDate);
                alreadyCached.add(remoteDocument.document);
                notifyRetrieveCallbacks(remoteDocument.document, Collections.<String, Object>emptyMap());
            }
        }
        return alreadyCached;
    }

    @Override
    public List<Integer> getDescendantFolderIds() {
        // Pre-order list of all descendant folder ids, this folder's own id excluded; no-access
        // folders appear too if they are DatabaseContexts.
        List<Integer> list = new ArrayList<Integer>();
        for(GeneiousService child : getChildServices()) {
            if(child instanceof DatabaseContext) {
                DatabaseContext context = (DatabaseContext)child;
                list.add(context.getFolderId());
                list.addAll(context.getDescendantFolderIds());
            }
        }
        return list;
    }

    /**
     * Starts empty and is replaced when a background update finds different fields.
     */
    private QueryField[] searchFields = {};
    public QueryField[] getSearchFields() {
        // Starts an update only while connected and only when none is running, since
        // getAndSet(true) lets one caller through. The current, possibly old, fields are returned
        // at once.
        if(account.getConnectionStatus() == ConnectionStatus.Connected && !searchFieldsUpdating.getAndSet(true)) {
            // updated on a separate thread because the lookup may block on a network operation
            new Thread("Update search fields for " + getName() + " from database") {
                @Override
                public void run() {
                    updateSearchFields();
                }
            }.start();

        }
        return searchFields;
    }

    /**
     * Set when an update starts and cleared in the finally block of updateSearchFields, so exactly
     * one update thread runs at a time.
     */
    AtomicBoolean searchFieldsUpdating = new AtomicBoolean(false);

    private void updateSearchFields() {
        try {
                QueryField[] newSearchFields = folderData.getSearchFields();
            // Listeners are notified only when the field array actually changed.
            if(!Arrays.equals(searchFields, newSearchFields)) {
                searchFields = newSearchFields;
                for(DatabaseServiceListener listener : getDatabaseServiceListeners()) {
                    listener.fieldsChanged();
                }
            }
        } catch(BackendSystemAccessorException e){
            e.printStackTrace();
            // Network errors only update the account's last-access time; other errors show an
            // information dialog.
            if (e.isNetworkConnectionError()) {
                account.updateLastAccess();
                return;
            }
            Dialogs.showMessageDialog(com.nordedex.geneious.common.F.c() + " encountered an error while retrieving the search fields, so " + com.nordedex.geneious.common.F.c() +
                    " could not load all the possible search fields", "Message", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        } catch(DatabaseServiceException e) {
            Dialogs.showMessageDialog(com.nordedex.geneious.common.F.c() + " encountered an error while retrieving the search fields, so " + com.nordedex.geneious.common.F.c() +
                    " could not load all the possible search fields", "Message", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        } finally {
            searchFieldsUpdating.set(false);
        }
    }


    @Override
    public String getName() {
        // The service name adds a "Folder: " prefix; getFolderName returns the plain name.
        return "Folder: " + folderData.getName();
    }

    @Override
    public List<GeneiousService> getChildServices2() {
        return getChildServices();
    }
    /**
     * Name of the hidden folder that stores folder-view documents.
     */
    static final String FOLDER_VIEW_HIDDEN_FOLDER_NAME = "hidden_folder_for_folder_view_documents";

    public String getDescription() {
        // Only non-root read-only folders get the "(Read Only)" prefix.
        return  (!isRoot() && isReadOnly() ? "(Read Only)" : "") +
                getFolderName() + ", a folder for storing documents in your remote database";
    }

    final boolean isConnected() {
        // Blocks, polling each second, while the account is Connecting, then reports whether it
        // ended Connected.
        while (account.getConnectionStatus() == ConnectionStatus.Connecting) {
            ThreadUtilities.sleep(1000);
        }
        return account.getConnectionStatus() == ConnectionStatus.Connected;
    }


    public String getServiceTreeLabel(boolean expanded, boolean additionalInformationEnabled) {
        String prefix = getFolderName();
        String suffix = "";

        final ConnectionStatus connectionStatus = account.getConnectionStatus();
        // A disconnecting account shows its state in place of counts.
        if(connectionStatus == ConnectionStatus.Disconnecting) {
            return  prefix + " (disconnecting...)";
        }
        // A collapsed node (expanded false) counts its subfolders too. For 12 documents with 3
        // unread the label reads "Name (12, <b>3 unread</b>)", in italics when folder properties
        // may not be changed; unknown counts show "(counting...)".
        if(additionalInformationEnabled && connectionStatus == ConnectionStatus.Connected) {
            final Integer totalDocuments = countDocuments(!expanded, false, false);
            final Integer unreadDocuments = countDocuments(!expanded, true, false);
            if(totalDocuments != null && unreadDocuments != null) {
                prefix =  prefix + " (";
                suffix = ")";
                final String totalDocSuffix = prefix + totalDocuments;
                final String unreadDocSuffix = unreadDocuments > 0 ? ", <b>" + unreadDocuments + " unread</b>" + suffix : suffix;
                String countSuffix = totalDocSuffix + unreadDocSuffix;
                if (!allowChangingFolderProperties()){
                    countSuffix = "<i>" + countSuffix + "</i>";      
                }
                return countSuffix;
            }
            else {
                return prefix + " (" + "counting...)";
            }
        }
        else {
            return prefix;
        }
    }

    private Integer countDocuments(boolean includeSubFolders, boolean unreadOnly, boolean includeHidden) {
        // Null means the count is not cached yet. Any null within the subtree makes the whole
        // total null, so labels show "counting..." and never a partial sum.
        Integer result = account.getPageCache().getCount(getFolderId(), unreadOnly, includeHidden);
        if(result == null) {
            return null;
        }

        if(includeSubFolders) {
            for(GeneiousService child : getChildServices()) {
                if(child instanceof ServerDatabaseService) {
                    Integer subFolderValue = ((ServerDatabaseService)child).countDocuments(true, unreadOnly, includeHidden);
                    if(subFolderValue == null) {
                        return null;
                    }
                    result += subFolderValue;
                }
            }
        }
        return result;
    }

    void updateLastAccessAndRefresh() {
        // Once initialized, a missing listener throws unless the check on the next branch allows
        // it.
        waitUntilInitialized();
        if(serviceListener != null) {
            serviceListener.serviceTreeLabelChanged();
        }
        else if(!com.nordedex.geneious.common.F.a()) {
            throw new IllegalStateException("ServiceListener is null when service is initialized.  Service is " + getUniqueID());
        }
    }

    public void _shutdown() {
        // Only the root disconnects on shutdown; child folders do nothing.
        if(isRoot()) {
            disconnect();
        }
    }

    void disconnect() {
        // Root only: marks the account Disconnecting, sets the service unavailable if it was
        // initialized, removes the license listener, re-enables the folder cache, closes the
        // accessor when the account is not connected, then marks the account Disconnected.
        if(isRoot()) {
            account.setConnectionStatus(ConnectionStatus.Disconnecting);
            if(initialized) {
                serviceListener.statusChanged(ServiceStatus.UNAVAILABLE);
            }
            License.removeLicenseTypeChangeListener(accountChangeListener);
            account.getFolderCache().setDisabled(false);
            if(!account.isConnected()) {
                account.accessor.disconnect();
                account.accessor.flushCache();
            }
            account.setConnectionStatus(ConnectionStatus.Disconnected);
            return;
        }
        throw new UnsupportedOperationException("Can only disconnect the root shared database service");
    }

    DatabaseContext findService(int targetId) {
        // Searches the visible tree only.
        return findServiceById(targetId, false);
    }

    DatabaseContext findCachedService(int targetId) {
        // Also searches the root's hidden folders, which findService skips.
        return findServiceById(targetId, true);
    }

    /**
     * Id 1 is the root. Non-root callers pass the search to the root, which checks hidden folders
     * first (cached lookups only) and then walks the visible tree.
     */
    private DatabaseContext findServiceById(int targetId, boolean cachedOnly) {
        if(targetId == ROOT_FOLDER_ID) {
            return account.getDatabaseService();
        }
        if(!isRoot()) {
            return account.getDatabaseService().findServiceById(targetId, cachedOnly);
        }
        if(cachedOnly) {
            synchronized(hiddenFolders) {
                for(ServerDatabaseService service : hiddenFolders.values()) {
                    if(service.getFolderId() == targetId) {
                        return service;
                    }
                }
            }
        }

        return findDescendantById(targetId);
    }

    @Override
    public GeneiousService getParentService2() {
        return getParentService();
    }

    @Override
    public boolean isRoot() {
        // Only the public root constructor leaves this class's parent null, so hidden folders,
        // which receive the root, are never roots.
        return parentService == null;
    }
    private DatabaseContext findDescendantById(int targetId) {
        // Depth-first search under the account lock. A server folder is matched and then searched;
        // a no-access folder can only match itself, since it has no searchable children.
        synchronized (account.getLock()) {
            for(GeneiousService service : getChildServices()) {
                if(service instanceof ServerDatabaseService) {
                    if(((ServerDatabaseService) service).getFolderId() == targetId) {
                        return (ServerDatabaseService) service;
                    }
                    DatabaseContext target =((ServerDatabaseService)service).findDescendantById(targetId);
                    if(target != null) {
                        return target;
                    }
                }
                else if(service instanceof NoAccessServerDatabaseService) {
                    if(((NoAccessServerDatabaseService) service).getFolderId() == targetId) {
                        return (NoAccessServerDatabaseService) service;
                    }
                }
            }
            return null;
        }
    }

    protected List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        // Administration is locked until a first administrator exists or the accessor allows it; a
        // locked state offers the action that creates the first administrator.
        final int groupId = folderData.getKind();

        boolean isFirstAdminSet = account.canAdminister(AdminConstants.ROOT_GROUP.id);
        boolean isReadOnlyAdmin = hasAdminRights();
        final boolean adminLocked = (!isFirstAdminSet && !isReadOnlyAdmin);
        final boolean isCurrentAdmin = isFirstAdminSet || account.isAdministrator();
        final List<GeneiousAction> newActions = new ArrayList<GeneiousAction>();

        newActions.add(new GeneiousAction.Divider());

        if (adminLocked) {
            newActions.add(new MakeFirstAdminUserAction(account.getFolderCache(), account.accessor, account.getUserId(), 0.72));

            newActions.add(new GeneiousAction.Divider());
        }

        // The root offers the account's own actions. Other folders offer changing their group when
        // a first administrator exists or the account has folder access.
        if (isRoot()) {
            newActions.addAll(account.createActions(true));
        } else if (isFirstAdminSet || hasFolderAccess(account, groupId)) {
            newActions.add(AdminActions.createChangeFolderGroupAction(this, account.accessor, 
                    account.getFolderCache(), account.getUserId(), getFolderId(), getFolderName(), groupId));
        }

        boolean canAssignGroupTo = false;
        try {
            // The add/remove-groups setting defaults to false when it cannot be read.
            canAssignGroupTo = account.accessor.isAddRemoveGroupsEnabled();
        } catch (DatabaseServiceException e) {
            // do nothing
        }
        newActions.add(AdminActions.createAdministrationMenu(account.accessor, account.getUserId(), isCurrentAdmin, isFirstAdminSet, canAssignGroupTo).setInPopupMenu(true, 0.71));
        // Places every action in the popup menu at rising positions, which replaces the 0.71 set
        // on the administration menu just before.
        setPopupPositions(newActions, 0.6, 0.01);
        return newActions;
    }

    private boolean hasFolderAccess(DatabaseAccount account, int groupId) {
        // Administering the group is enough. Otherwise the account must be able to edit the group
        // and the server must allow adding and removing groups; read errors deny access.
        if(account.canAdminister(groupId)) return true;
        if(!account.canEdit(groupId)) return false;

        try {
            return account.accessor.isAddRemoveGroupsEnabled();
        }
        catch (DatabaseServiceException e) {
            e.printStackTrace();
            return false;
        }
    }

    static void setPopupPositions(List<GeneiousAction> actions, double startPosition, double deltaPosition) {
        // Each action gets the next position before it is placed: a start of 0.6 and a step of
        // 0.01 give 0.61, 0.62, 0.63 and so on.
        double pos = startPosition;
        for (GeneiousAction ac : actions) {
            pos += deltaPosition;
            ac.setInPopupMenu(true, pos);
        }
    }

    @Override
    public String toString() {
        return "ServerDatabaseService[" +
                "name=" + folderData.getName() +
                ", host="  +
                ", group " + folderData.getKind();
    }

    public boolean isLocal() {
        return false;
    }

    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, boolean shared, Map<String, ElementProvider> xmlToSave, ProgressListener progressListener) throws DatabaseServiceException {
        // Saves the extra XML and records its timestamp under the folder-cache lock.
        account.getFolderCache().lock();
        try {
            Timestamp timeStamp = folderData.saveAdditionalXml(document.getURN(), xmlToSave, shared, progressListener);
            saveDocumentTimestamp(document, shared, timeStamp);
        } finally {
            account.getFolderCache().unlock();
        }
    }

    public Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document, List<String> keys, boolean isPerUser, ProgressListener progressListener) throws DatabaseServiceException {
        // The timestamp is recorded only when some elements came back.
        AdditionalXmlResult result = folderData.loadAdditionalXml(document.getURN(), keys, isPerUser, progressListener);
        if(!result.getElements().isEmpty()) {
            saveDocumentTimestamp(document, isPerUser, result.getTimestamp());
        }
        return result.getElements();
    }

    private void saveDocumentTimestamp(AnnotatedPluginDocument reference, boolean shared, Timestamp timestamp) throws DatabaseServiceException {
        // Detached documents are skipped. A document whose database is the root is first placed in
        // its real folder, and the timestamp is stored only when that folder is a DatabaseContext.
        DatabaseService docService = reference.getDatabase();
        if (docService == null) return;

        if(docService.getUniqueID().equals(getRootUniqueId())) {
            docService = getDocumentLocation(reference.getURN());
        }
        if(docService instanceof DatabaseContext) {
           account.getFolderCache().updateAdditionalXmlTimestamp(((DatabaseContext) docService).getFolderId(), reference.getURN(), shared, timestamp);
        }
    }

    public List<String> getAdditionalPerDocumentXmlKeys(boolean isPerUser, ProgressListener progressListener) throws DatabaseServiceException {
        // Lists the stored keys for per-user or shared additional XML.
        return folderData.listDocumentNames(isPerUser, progressListener);
    }

    public WritableDatabaseService createFolderViewFolder(String folderName, AnnotatedPluginDocument folderViewDocument) throws
            DatabaseServiceException {
        // Refuses an existing name, because createChildFolder would otherwise return the existing
        // folder and overwrite its folder view.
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

    @Override
    public void setFolderViewDocument(AnnotatedPluginDocument folderViewDocumentVfs, ProgressListener progressListener) throws DatabaseServiceException {
        // Progress is split in two: copying the document into the hidden folder-view folder, then
        // storing the folder's link to it.
        ServerDatabaseService hiddenSubfolder = (ServerDatabaseService)getHiddenFolder(FOLDER_VIEW_HIDDEN_FOLDER_NAME, false);
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask();
        if(folderViewDocumentVfs != null) {
            // A document not yet anywhere in this database is first copied into the hidden folder,
            // and the copy is used from then on.
            if(getDocumentLocation(folderViewDocumentVfs.getURN()) == null) {
                folderViewDocumentVfs = hiddenSubfolder.addDocumentCopy(folderViewDocumentVfs, compositeProgressListener);
            }
        }
        compositeProgressListener.beginSubtask();
        if(!progressListener.isCanceled()) {
            URN folderViewUrn = folderViewDocumentVfs == null ? null : folderViewDocumentVfs.getURN();
            // The previous URN is read before it is replaced, so its document can be detached from
            // the hidden folder afterwards.
            URN previous = folderData.getFolderUrn();
            folderData.refreshDocument(folderViewUrn, compositeProgressListener);
            // Updates the in-memory URN, which redraws icons and tells listeners that the
            // browsable contents changed.
            setFolderViewUrn(folderViewUrn);
            if(folderViewDocumentVfs != null) {
                //future uses of this document refer to it as contained within this folder
                folderViewDocumentVfs.setDatabase(this);
            }
            if(previous != null) {
                AnnotatedPluginDocument previousFolderViewDocument = account.getFolderCache().getDocument(hiddenSubfolder.getFolderId(), previous);
                if(previousFolderViewDocument != null) {
                    previousFolderViewDocument.setDatabase(null);
                    hiddenSubfolder.onDocumentRemoved(previousFolderViewDocument, false);
                }
            }
        }
    }

    /**
     * Atomic holder so the URN can be read and replaced from any thread; null means the folder has
     * no folder view.
     */
    private final AtomicReference<URN> folderViewUrn = new AtomicReference<URN>();

    @Override
    public URN getFolderViewUrn() {
        return folderViewUrn.get();
    }

    @Override
    public void setFolderViewUrn(@Nullable URN urn) {
        folderViewUrn.set(urn);
        // The icon redraw is skipped before initialize; listeners are always told the browsable
        // contents changed.
        if(serviceListener != null) {
            serviceListener.iconsChanged();
        }
        for(DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.browsableContentsChanged();
        }
    }

    private boolean hasFolderViewUrn() {
        return folderViewUrn.get() != null;
    }

    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        try {
            URN folderSpecificDocumentUrn = folderViewUrn.get();
            // The document lives in the hidden folder-view folder but is reported as belonging to
            // this folder. One result is returned, none gives null, and more than one throws.
            if(folderSpecificDocumentUrn != null) {
                ServerDatabaseService hiddenSubfolder = (ServerDatabaseService)getHiddenFolder(FOLDER_VIEW_HIDDEN_FOLDER_NAME, false);
                List<AnnotatedPluginDocument> annotatedPluginDocuments = hiddenSubfolder.retrieveDocuments(Collections.singletonList(folderSpecificDocumentUrn), ProgressListener.EMPTY);

                if (annotatedPluginDocuments.size() == 1) {
                    AnnotatedPluginDocument result = annotatedPluginDocuments.get(0);
                    result.setDatabase(this);
                    return result;
                }
                else if (annotatedPluginDocuments.isEmpty()) {
                    return null;
                }

                throw new IllegalStateException("More than one document for URN " + folderViewUrn.toString());
            }
        } catch(BackendSystemAccessorException e) {
            // Permission-denied errors get advice to contact the administrator before they are
            // wrapped.
            String message = e.getMessage();
            if(message.contains("permission denied")) {
                message = message + "\n\nPlease ask your system administrator to grant you the correct permissions.";
            }
            throw new DatabaseServiceException(e, message, false);
        }

        return null;
    }

    /**
     * When set, replaces the URN assigner; only tests may set it.
     */
    private static String assignerOverride = null;

    static void setAssignerForTests(String assigner) {
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This method should only be used for tests");
        }
        assignerOverride = assigner;
    }

    @Override
    protected String getAssignerForCreatingUrn() {
        if(assignerOverride != null) {
            return assignerOverride;
        }
        return super.getAssignerForCreatingUrn();
    }

    /**
     * Checks whether the URN aliased by a document is in the given collection.
     */
    static boolean isAliasedTo(AnnotatedPluginDocument toTest, Collection<URN> expected) {
        // Reads the target URN that the alias document points to and checks whether it is in the
        // collection.
        URN urn = AliasDocument.getAliasedUrn(toTest);
        return expected.contains(urn);
    }

}
