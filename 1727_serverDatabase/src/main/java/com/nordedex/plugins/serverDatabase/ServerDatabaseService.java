/*
 * Represents one folder of a remote SQL-backed document database as a service in the source tree.
 * The root instance stands for the whole account, and each sub-folder is another instance linked
 * to it through parentService. Database work is delegated to a per-folder DatabaseFolder and to
 * the DatabaseAccount context shared by the account; that context's folder monitor caches
 * documents by folder id and is also the lock held around most writes. The root's initialize loads
 * the folder tree and the hidden folders, each child then builds its own children from the subtree
 * handed to it, and the root reports Connected only after every descendant is initialised.
 * Document adds, moves and removals change the database first, then the cache, the live retrieve
 * subscriptions and the tree labels, while searches fetch matching URNs in growing batches grouped
 * by folder and can leave a subscription so that later changes reach the caller.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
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

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.SQLException;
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

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

class ServerDatabaseService extends WritableDatabaseService implements ServiceNode {

    /**
     * The code of this field is the key under which _retrieve reports each result's folder name.
     * That entry is only filled in when a query includes sub-folders and is not a browse.
     */
    public static DocumentField FOLDER_FIELD = DocumentField.createStringField("Folder", "The folder this document is in", "document_folder");

    /**
     * A folder tree loaded in advance that is applied when this service is
     * initialised. It is released (set to null) once it has been applied.
     */
    private FolderTree pendingSpec = null;

    /**
     * True whenever the current account (user) does not have write access to this folder.
     */
    private boolean readOnly = false;

    /**
     * Parent given at construction, and null only for the root, which is how isRoot decides.
     * Hidden folders get the root here even though they are never added to the tree through the
     * service listener.
     */
    private final ServerDatabaseService parentService;

    /**
     * Set at the end of initialize. waitUntilInitialised polls it, and setReadOnly refuses to run
     * once it is true.
     */
    private boolean initialised = false;

    /**
     * Database-side handle for this folder, holding its id, group id and name. getDisplayOrder
     * returns that id, which keys both the folder monitor's document cache and the status
     * monitor's counts. Other instances reach into it directly, as _addReferencedOnlyDocumentCopy
     * does for the referenced-only folder.
     */
    DatabaseFolder folderData;

    /**
     * Assigned at the start of initialize and null before then, which is why each method that
     * notifies it after setup first calls waitUntilInitialised.
     */
    private GeneiousServiceListener serviceListener;

    /**
     * Hidden and preloaded folders keyed by name and filled by createHiddenFolder; in the code
     * shown it is only filled on the root service. Access is guarded by synchronizing on the map
     * itself.
     */
    private final Map<String, ServerDatabaseService> childrenByName = new HashMap<String, ServerDatabaseService>();

    /**
     * Callbacks from earlier searches that want to hear about later changes in this folder. The
     * synchronized wrapper covers single calls, but every loop over it holds its lock explicitly,
     * as iterating a synchronized list requires.
     */
    private final List<FilteringRetrieveCallback> retrieveSubscriptions = Collections.synchronizedList(new LinkedList<FilteringRetrieveCallback>());

    /**
     * Account state shared by every folder service of one database: the connection pool, query
     * factory, folder and status monitors, the status, and the current root service.
     */
    final DatabaseAccount context;

    /**
     * Creates the root server database service of an account.
     */
    public ServerDatabaseService(final DatabaseAccount context, final String databaseId) {
        // The root uses folder id 1 and group id 1 and takes the database id as its name;
        // findService relies on id 1 meaning the root.
        this(null, context, 1, 1, databaseId);
        // Registering itself lets loadChildServices check later that this root is still the
        // account's current service.
        context.setService(this);
    }

    private ServerDatabaseService(final ServerDatabaseService parent, DatabaseAccount context, FolderTree folderTree) {
        // Id, group id and name all come from the record of the tree's top folder.
        this(parent, context, folderTree.getFolder().id, folderTree.getFolder().groupId, folderTree.getFolder().name);
        // Kept until initialize has added the subfolders from it; initialize then clears it.
        pendingSpec = folderTree;
    }

    private ServerDatabaseService(final ServerDatabaseService parentService, DatabaseAccount context, int id, int groupId, String name) {
        this.context = context;
        this.parentService = parentService;

        // Built from the account's connection pool and query factory, so all folders of one
        // account share them.
        this.folderData = new DatabaseFolder(context.getConnectionPool(), context.getQueryFactory(), name, groupId, id);
    }

    public boolean isBrowsable(){
        return true;
    }

    public int getDisplayOrder() {
        // The folder's database id doubles as the display order and as the key for cached
        // documents and counts, so two services with the same id would share cache entries and
        // counts.
        return folderData.getId();
    }

    /**
     * Sets whether this service should be read-only, regardless of the user's role on it.  Calling this method
     * after this service has been initialised will throw a runtime exception.
     */
    void setReadOnly(boolean readOnly) {
        // Read-only status can only be set before initialisation; callers such as addChildFolder
        // and addNewChildFolderWithAccess set it right after construction.
        if(initialised) {
            throw new RuntimeException("Server Database Service currently does not support setting readOnly status after initialisation");
        }
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Initialises the service. The root service connects and loads the folder tree; every service then
     * adds its children from the previously loaded folder tree data.
     */
    protected void initialize(GeneiousServiceListener serviceListener) {

        // Repeat calls return at once, so the setup below runs at most once per service.
        if(initialised) {
            return;
        }

        // Stored before any child is added, because addChildFolders reports each child through
        // this listener.
        this.serviceListener = serviceListener;
        if(isRoot()) {
            context.setStatus(ConnectionStatus.Connecting);
            // Only the root listens for license changes; _shutdown removes the listener again,
            // also only for the root.
            License.addWeakLicenseTypeChangeListener(iconsListener);
            try {
                // The root then loads the whole tree starting at folder id 1 into pendingSpec,
                // fills the hidden-folder map, and makes sure the referenced-only hidden folder
                // exists.
                context.getConnectionPool().releaseFromServer();
                pendingSpec = FolderTree.loadFolderTree(context.getConnectionPool(), 1);
                loadChildServices();
                getHiddenFolder("documentsOnlyReferenced", false); // Ensure this folder exists
            } catch (SQLException e) {
                // Any failure during root setup removes the account and returns with initialised
                // still false. A message containing "permission denied" in any letter case gets a
                // dedicated dialog; other SQL errors show the exception itself.
                context.removeAccount();
                if(e.getMessage().toLowerCase().contains("permission denied")) {
                    Dialogs.showMessageDialog("Permission denied, please contact your system administrator and make sure you have SELECT, INSERT, UPDATE rights on all " + Program.name() + " database tables.",
                            "Permission Denied", null, Dialogs.DialogIcon.WARNING);
                }
                else {
                    ErrorUtilities.displayExceptionMessage("Error initialising " + getName() + ", service will be disconnected", e);
                }
                return;
            } catch (DatabaseServiceException e) {
                context.removeAccount();
                ErrorUtilities.displayExceptionMessage("Error initialising " + getName() + ", service will be disconnected", e);
                return;
            }
        }
        // For the root this is the tree just loaded and for a child it is the subtree passed to
        // its constructor; folders made by addNewChildFolderWithAccess have none, so they add no
        // subfolders here.
        if (pendingSpec != null) {
            final FolderRecord folder = pendingSpec.getFolder();

            addChildFolders(pendingSpec.getSubfolders());

            // Each ordinary folder is registered with the monitor under its unique id with the
            // last flag false, whereas createHiddenFolder passes true.
            context.getFolderMonitor().addFolder(folder.id, folder.modified, getUniqueID(), false);
        }

        if(isRoot()) {
            // Account root waits until all services are fully loaded and all service nodes initialised before turning green.
            waitForChildrenReady();
            // Reached only once every descendant reports initialised, which waitForChildrenReady
            // polls every 100 ms without a timeout.
            context.setStatus(ConnectionStatus.Connected);
        }
        // From here waitUntilInitialised returns for this service, so threads waiting to add
        // children or refresh its label can proceed.
        initialised = true;
        if(isRoot()) {
            // The shared folder monitor is started once, by the root, after the whole tree is
            // ready.
            context.getFolderMonitor().startMonitoring();
        }
        pendingSpec = null; // we can now release this
    }


    /**
     * This will check that the current account is the database service skeleton.  If it is not then no services will
     * be loaded.  This is so that when an account is removed services linked to it that are loading in the background
     * do not recreate the account status in the status panel.
     */
    private void loadChildServices() throws SQLException {
        if(!equals(context.getService())) {
            return;
        }
        // Each folder visible to the current user id goes into childrenByName through
        // createHiddenFolder while the map's lock is held, a lock createHiddenFolder does not take
        // itself.
        List<FolderRecord> list = folderData.getVisibleFolders(context.getUserId());
        synchronized (childrenByName) {
            for (FolderRecord folderRecord : list) {
                createHiddenFolder(folderRecord.id, folderRecord.name, folderRecord.modified);
            }
        }

    }



    final void flushDatabase() {
        // Stopping the shared folder monitor affects every folder of this account, not only this
        // one.
        context.getFolderMonitor().stopMonitoring();
    }

    private void waitForChildrenReady() {
        // Polls every 100 ms with no timeout, and allChildrenReady walks the whole subtree on each
        // pass.
        while(!allChildrenReady()) {
            ThreadUtilities.sleep(100);
        }
    }

    synchronized boolean isInitialised() {
        return initialised;
    }

    private boolean isDeletedFolder() throws DatabaseServiceException {
        // A folder counts as deleted when it was constructed with a parent, so it is not the root,
        // but no longer reports one through getParentService, unless its name is among those
        // getHiddenFolderNames returns. Adding and moving documents refuse deleted folders.
        return getParentService() == null && parentService != null &&
                     !Arrays.asList(getHiddenFolderNames()).contains(getFolderName());
    }

    boolean allChildrenReady() {
        // Depth first: a server-folder child must have all its own descendants ready and be
        // initialised itself, and a no-access child only needs to be initialised. Other child
        // types are ignored, and a folder with no children is ready at once.
        for (GeneiousService service : getChildServices()) {
            if(service instanceof ServerDatabaseService) {
                ServerDatabaseService child = (ServerDatabaseService) service;
                if(!child.allChildrenReady()) {
                    return false;
                }
                if(!child.isInitialised()) {
                    return false;
                }
            }
            else if(service instanceof NoAccessServerDatabaseService) {
                NoAccessServerDatabaseService child = (NoAccessServerDatabaseService) service;
                if(!child.isInitialized()) {
                    return false;
                }
            }
        }
        return true;
    }



    /**
     * Add a new child folder, from the data just retrieved from the
     * database.
     *
     * @param folderTree
     *          The folder information for the new folder
     * @param readOnly
     *          True if the user does not have write access to the new folder
     */
    private void addChildFolder(FolderTree folderTree, boolean readOnly) {
        // The new service keeps the tree, so its own initialize will add the subfolders.
        ServerDatabaseService newFolder = new ServerDatabaseService(this, context, folderTree);
        newFolder.setReadOnly(readOnly);
        // Waiting for this folder first ensures serviceListener is set before the child is
        // announced.
        waitUntilInitialised();
        serviceListener.childServiceAdded(newFolder);
    }

    void addExistingChildFolder(FolderTree folderTree) {
        // Used when a folder arrives with an existing tree; the child takes this folder's
        // read-only status.
        addChildFolder(folderTree, isReadOnly());
    }

    /**
     * Add a list of child folders using previously loaded folder tree information.
     * Folders the user cannot read are added as no-access services.
     */
    private void addChildFolders(List<FolderTree> folderTrees) {
        // Unlike addChildFolder this does not wait for initialisation, since it runs from within
        // initialize after serviceListener has been set.
        for (FolderTree folderTree : folderTrees) {
            final FolderRecord folder = folderTree.getFolder();

            final int id = folder.id;
            final String name = folder.name;
            final int groupId = folder.groupId;

            GeneiousService childService;
            // Read access to the folder's group is checked in the pool's config. Without it a
            // no-access placeholder holding only the id and name is added, and that folder's
            // subtree is not built.
            if(context.getConnectionPool().getConfig().canReadGroup(groupId)) {
                childService = getChildService(name);
                // An existing child with the same name is reused and announced again. A new child
                // is read-only only when its group lacks write access, not because this folder is
                // read-only.
                if(childService == null) {
                    // We need to add it.

                    childService = new ServerDatabaseService(this, context, folderTree);
                    //subfolders in a read only group folder are read only.
                    if(!context.getConnectionPool().getConfig().canWriteGroup(groupId)){
                        ((ServerDatabaseService)childService).setReadOnly(true);
                    }
                }
            }
            else {
                childService = new NoAccessServerDatabaseService(id, name);
            }
            // Every entry is announced, whether it is newly built, reused or a no-access
            // placeholder.
            serviceListener.childServiceAdded(childService);
        }
    }


    /**
     * Returns the count of documents in this database folder, optionally recursive
     */
    public int getDocumentCount(boolean recursive) {
        // ignoreIfUnknown is true here, and an unknown total becomes 0. For example a folder
        // holding 4 documents with children holding 2 and 3 returns 9 when recursive.
        final Integer integer = countDocuments(recursive, false, true);
        return integer == null ? 0 : integer;
    }

    //this will return a special folder. It will be created in the database if it does not exist
    //under this database
    public WritableDatabaseService _getHiddenFolder(String folderName, boolean secret) throws DatabaseServiceException {
        // Hidden folders always hang off the root, so any other folder forwards the request to the
        // root through getHiddenFolder.
        ServerDatabaseService rootService = context.getService();
        if(this != rootService) {
            return rootService.getHiddenFolder(folderName, secret);
        }

        synchronized (childrenByName) {
            // The map is checked and filled under one lock, so two threads asking for the same
            // name get the same service and at most one database folder is created from this
            // process.
            ServerDatabaseService hiddenFolderService = childrenByName.get(folderName);
            if(hiddenFolderService == null) {
                try {
                    synchronized (context.getFolderMonitor()) {
                        // The database is searched for an existing folder of that name for the
                        // current user before one is created in group 2, with the folder monitor
                        // lock held across both steps.
                        FolderRecord folder = folderData.getFolder(folderName, secret, context.getUserId());
                        if(folder == null) {
                            folder = folderData.addChildFolder(folderName, 2, false, secret, context.getUserId());
                        }
                        // createHiddenFolder stores the new service in childrenByName, so later
                        // calls return it without a database query.
                        hiddenFolderService = createHiddenFolder(folder.id, folderName, folder.modified);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    // SQL errors become a DatabaseServiceException whose flag is true only when
                    // the cause was a failure to get a connection; the same pattern is used
                    // throughout this class.
                    throw new DatabaseServiceException("An error was encountered while accessing the database " + rootService.getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
                }
            }
            return hiddenFolderService;
        }
    }

    ServerDatabaseService createHiddenFolder(int folderId, String folderName, Timestamp folderModified){
        // Hidden folders get the root as parent and group id 2, and are never announced to the
        // service listener, so they do not show up as tree children.
        ServerDatabaseService hiddenFolderService = new ServerDatabaseService(context.getService(), context, folderId, 2, folderName);
        childrenByName.put(folderName, hiddenFolderService);
        // For example the database id "lab" and the folder "documentsOnlyReferenced" give
        // "lab/documentsOnlyReferenced".
        String uniqueId = getRootUniqueId() + "/" + folderName;
        // Registered with the last argument true, unlike the ordinary folders added by initialize
        // and addNewChildFolderWithAccess.
        context.getFolderMonitor().addFolder(folderId, folderModified, uniqueId, true);
        return hiddenFolderService;
    }

    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        // While the account is not Connected this returns an empty array without touching the
        // database.
        if(!isConnected()) {
            return new String[0];
        }
        try {
            // These are the child folder names of this folder as stored in the database, not the
            // keys of childrenByName.
            return folderData.getChildFolderNames();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    public String addHiddenElement(Element hiddenData, ProgressListener cancelable) throws DatabaseServiceException {
        try {
            // A new id is taken from the pool's "special_element" sequence and turned into its
            // decimal string, which is returned so the caller can look the element up later.
            String id = getDatabaseTools().getNextId("special_element") + "";
            folderData.saveSpecialElement(id, hiddenData, cancelable);
            return id;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    public void addHiddenElement(String id, Element hiddenData, ProgressListener cancelable) throws DatabaseServiceException {
        try {
            // Stores the element under an id the caller chooses instead of a generated one.
            folderData.saveSpecialElement(id, hiddenData, cancelable);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    /**
     * Gets the Element that has the given id.
     *
     * @param elementId
     * @return The Element with the given id
     * @throws DatabaseServiceException
     *             if there is an exception getting the element
     */
    public Element getHiddenElement(String elementId, ProgressListener cancelable) throws DatabaseServiceException {
        try {
            // Malformed stored XML and read failures are reported with the flag false, since
            // neither is a connection problem.
            return folderData.getSpecialElement(elementId);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accesing the database" + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        } catch (JDOMException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("xml for special element " + elementId + " was not well formed:"+ e.getMessage(), false);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("Problem reading " + elementId, false);
        }
    }

    /**
     * Gets the ids of the hidden Elements stored in this database.
     *
     * @return An array of ids of the elements in this service
     * @throws DatabaseServiceException
     *             if there is an exception getting the element ids
     */
    public String[] getHiddenElementNames() throws DatabaseServiceException {
        try {
            return folderData.getSpecialElementNames();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    /**
     * Updates the Element that has the given id to the given
     * Element.
     *
     * @throws DatabaseServiceException
     *             if there is an exception updating the element
     */
    public void updateHiddenElement(String elementId, Element newElement, ProgressListener cancelable) throws DatabaseServiceException {
        try {
            // The cancelable argument is not passed on, so the update runs to completion once
            // started.
            folderData.updateSpecialElement(newElement, elementId);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    public void removeHiddenElement(String id) throws DatabaseServiceException {
        try {
            folderData.deleteSpecialElement(id);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // Checked before any database work, so nothing is written for a folder that has been taken
        // out of the tree.
        if(isDeletedFolder()) {
            throw new DatabaseServiceException("Cannot add document to a deleted folder", false);
        }
        try {
            synchronized(context.getFolderMonitor()) {
                // The stored copy in the returned record can differ from the argument, and that
                // copy is what listeners, the cache and the caller receive.
                DocumentRecord result = folderData.addDocument(this, document, progressListener);
                if(result == null) {
                    // A null record means nothing was stored, and no notification follows.
                    return null;
                }
                onDocumentSaved(result.document, result.timestamp);
                return result.document;
            }

        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    AnnotatedPluginDocument duplicateDocument(final AnnotatedPluginDocument sourceDoc, AtomicReference<Element> overrideFieldsReference, ElementProvider overrideElementProvider) throws DatabaseServiceException {
        // Only reorders the arguments for the inherited
        // duplicateDocumentAndDealWithReferencedDocuments.
        return duplicateDocumentAndDealWithReferencedDocuments(sourceDoc, overrideElementProvider, overrideFieldsReference);
    }

    /**
     * Called whenever a new document is added to the database.  This includes documents that are
     * stored locally but actually referenced from this database.
     *
     * @param document The document that was added.  See notes on the {@link #addDocumentCopy(AnnotatedPluginDocument, ProgressListener)} method about
     *                 how this may be different to the <code>document</code> passed into this method.
     * @param timestamp The timestamp that will be used to indicate the version of this document when it
     *                  is retrieved again.
     */
    protected void onDocumentSaved(AnnotatedPluginDocument document, Timestamp timestamp) {
        // The tree state is refreshed before any lock is taken; the locks are then taken in the
        // order folder monitor, then subscription list.
        updateTreeState();
        synchronized(context.getFolderMonitor()) {
            synchronized (retrieveSubscriptions) {
                for (FilteringRetrieveCallback subscription : retrieveSubscriptions) {
                    // Every subscription on this folder receives the document with an empty
                    // property map.
                    subscription.add(document, Collections.<String, Object>emptyMap());
                }
                // The cache is keyed by this folder's id, so a later getDocuments on this folder
                // finds the document without a query.
                context.getFolderMonitor().cacheDocument(getDisplayOrder(), document, timestamp);
            }
        }
    }

    /**
     * Called whenever a document is removed from the database.
     *
     * @param document The document that was removed.
     * @see #onDocumentSaved(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, java.sql.Timestamp)
     */
    protected void onDocumentRemoved(AnnotatedPluginDocument document) {
        // The cache entry is dropped by URN first so no retrieval returns the removed document,
        // then subscriptions are told, then counts and labels are refreshed.
        context.getFolderMonitor().removeDocument(document.getURN());
        synchronized (retrieveSubscriptions) {
            for (FilteringRetrieveCallback subscription : retrieveSubscriptions) {
                subscription.remove(document);
            }
        }
        updateTreeState();
    }

    /**
     * Recalculates the document counts (and so the label in the tree) when one or more documents
     * were added or removed.
     *
     * @param number the number of documents added/removed
     */
    protected void onDocumentCountChanged(int number) {
        // Zero and negative numbers do nothing; any positive count clears the status count and
        // refreshes the label.
        if(number > 0) {
            // Clear the unread count.
            updateTreeState();
        }
    }

    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        ManagedConnection con = null;
        try {
            synchronized (context.getFolderMonitor()) {
                // The connection is taken inside the monitor lock and released in the finally
                // block, whether the add succeeds, returns null or throws.
                con = context.getConnectionPool().getConnection();
                // The document goes into the hidden referenced-only folder, not into this folder,
                // and it is that folder's subscriptions and cache that are updated.
                ServerDatabaseService referencedFolder = ((ServerDatabaseService)getHiddenFolder("documentsOnlyReferenced", false));
                DocumentRecord result = referencedFolder.folderData.addDocumentInTransaction(referencedFolder, con, document, progressListener);
                if(result == null){
                    return null;
                }
                referencedFolder.onDocumentSaved(result.document, result.timestamp);
                return result.document;
            }

        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        } finally {
            getDatabaseTools().releaseConnection(con);
        }

    }

    protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener cancelable) throws DatabaseServiceException {
        // A listener that is already cancelled stops the removal before any database work;
        // cancellation is not checked after that.
        if (cancelable.isCanceled()) {
            return;
        }
        try {
            synchronized(context.getFolderMonitor()) {
                // The database removal comes before the notifications, so an SQL failure leaves
                // the cache and subscriptions unchanged.
                folderData.removeDocument(this, document);
                onDocumentRemoved(document);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e, "An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    /**
     * Clears the count from the status monitor and, unless this is a hidden folder, refreshes
     * the tree label.
     */
    protected void updateTreeState() {
        // Counts are cleared for every folder, but only folders whose name is not a key in the
        // root's childrenByName get a label refresh.
        context.getStatusMonitor().clearCount(getDisplayOrder());
        if (!context.getService().childrenByName.containsKey(getFolderName())) {
            waitUntilInitialised();
            serviceListener.serviceTreeLabelChanged();
        }
    }

    protected boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener cancelable) throws DatabaseServiceException {
        // Read-only and deleted destinations are refused before any query is made.
        if(isReadOnly()) {
            throw new DatabaseServiceException("Destination folder is read only", false);
        }
        if(isDeletedFolder()) {
            throw new DatabaseServiceException("Cannot move a document to a deleted folder", false);
        }
        try {
            // The document's current folder comes from the database. A null id, an id no service
            // matches, or a folder that is not a server folder all end in the "not in the
            // database" exception below.
            Integer oldFolderId = folderData.getFolderId(document.getURN());
            if(oldFolderId != null) {
                ServiceNode serviceNode = findServiceByIdForUpdate(oldFolderId);
                if(serviceNode != null && serviceNode instanceof ServerDatabaseService) {
                    ServerDatabaseService old = (ServerDatabaseService) serviceNode;
                    // The ids are compared, so a move into the folder that already holds the
                    // document returns false and writes nothing.
                    if(old.getDisplayOrder() == getDisplayOrder()) {
                        // same folder
                        return false;
                    }
                    final DocumentRecord result = folderData.moveDocument(old, document, cancelable);

                    // The source folder handles the removal before this folder announces the
                    // document, using the caller's document object and the timestamp returned by
                    // the move.
                    old.onDocumentRemoved(document);
                    onDocumentSaved(document, result.timestamp);
                    return true;
                }
            }
            throw new DatabaseServiceException("Document could not be moved because it is not in the database", false);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    /**
     * Save a new revision of an existing document.
     */
    public boolean saveDocument(AnnotatedPluginDocument document,
                                boolean searchable, ProgressListener cancelable)
            throws DatabaseServiceException {
        try {
            synchronized(context.getFolderMonitor()) {
                // The save is given the hidden referenced-only folder, which getHiddenFolder
                // supplies inside the monitor lock, and returns the new modified time.
                final Timestamp modified = folderData.saveDocument(
                        document,
                        searchable,
                        (ServerDatabaseService)getHiddenFolder("documentsOnlyReferenced", false)
                );

                // The monitor's entry for this document in this folder gets the new modified time,
                // and the folder's unread count is cleared before the label refresh.
                context.getFolderMonitor().updateDocumentModified(getDisplayOrder(), document.getURN(), modified);

                context.getStatusMonitor().clearUnreadCount(getDisplayOrder());
                waitUntilInitialised();
                serviceListener.serviceTreeLabelChanged();
            }
            // True whenever the save raised no SQL error.
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    /**
     * Waits until this service is initialised. For example since services are
     * lazy-loaded, when creating a new folder we need to wait till the parent
     * folder is completely initialised before adding the new child folder to it.
     */
    void waitUntilInitialised() {
        // Polls every 50 ms with no timeout, so it returns only after initialize has completed on
        // this service.
        while(!initialised) {
            ThreadUtilities.sleep(50);
        }
    }

    public WritableDatabaseService createChildFolder(String name)
            throws DatabaseServiceException {
        // An existing child of that name is returned once it finishes initialising, even when this
        // folder is read-only.
        ServerDatabaseService existingChild = (ServerDatabaseService) getChildService(name);
        if(existingChild != null) {
            existingChild.waitUntilInitialised();
            return existingChild;
        }
        // A read-only folder shows a dialog and returns null instead of throwing.
        if(readOnly) {
            Dialogs.showMessageDialog("Cannot create new child folder because folder is read only");
            return null;
        }
        try {
            synchronized(context.getFolderMonitor()) {
                FolderRecord folder = folderData.createChildFolder(name);
                // A null record from the database yields null here as well.
                if(folder == null) {
                    return null;
                }
                // A folder that comes back in a group the user cannot read is not added to the
                // tree, and the call fails.
                if(!context.getConnectionPool().getConfig().canReadGroup(folder.groupId)) {
                    throw new DatabaseServiceException("A folder already exists with that name.  You do not have the correct access rights to view this folder.", false);
                }
                // the new folder is read only if the current folder is read only
                return addNewChildFolder(folder.id, name, folder.groupId, folder.modified);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }


    ServerDatabaseService addNewChildFolder(int folderId, String name, int groupId, Timestamp modified) {
        // Children created this way inherit this folder's read-only status.
        return addNewChildFolderWithAccess(folderId, name, groupId, modified, isReadOnly());
    }

    ServerDatabaseService addNewChildFolderWithAccess(int folderId, String name, int groupId, Timestamp modified, boolean readOnly) {
        // Waits before building the child and again before announcing it, so serviceListener is
        // set by the time it is used.
        if(!initialised) {
            waitUntilInitialised();
        }
        // No folder tree is passed, so pendingSpec stays null and the new service's initialize
        // adds no subfolders.
        final ServerDatabaseService service = new ServerDatabaseService(this, context, folderId, groupId, name);
        service.setReadOnly(readOnly);
        // Registered with the monitor under its own id and unique id before it appears in the
        // tree.
        context.getFolderMonitor().addFolder(service.getDisplayOrder(), modified, service.getUniqueID(), false);
        waitUntilInitialised();
        serviceListener.childServiceAdded(service);
        // Unfiltered subscriptions on this folder are copied onto the new child, so a search
        // watching this subtree also hears about documents later saved in the child;
        // removeRetrieveSubscription later removes them from children recursively.
        synchronized (retrieveSubscriptions) {
            for (FilteringRetrieveCallback subscription : retrieveSubscriptions) {
                if(subscription.isUnfiltered()) {
                    service.addRetrieveSubscription(subscription);
                }
            }
        }
        return service;
    }

    public boolean canMoveTo(final WritableDatabaseService dest) {
        // The checks run in this order: writable destination, changeable folder properties,
        // destination is a server folder, no cycle, no name clash in the destination, and finally
        // the same database id.
        if(dest.isReadOnly()) {
            return false;
        }

        if(!allowChangingFolderProperties()) {
            return false;
        }

        if(!(dest instanceof ServerDatabaseService)) {
            return false;
        }

        if(isSelfOrAncestor(dest)) {
            // can't put a folder inside itself (or one of its own sub-folders)
            return false;
        }

        if(dest.getChildService(getFolderName()) != null) {
            // can't put two folders with the same name in the one folder
            return false;
        }
        return getRootUniqueId().equals(((ServerDatabaseService)dest).getRootUniqueId());
    }


    /**
     * Checks if we are either the given service or one of its ancestors.
     */
    private boolean isSelfOrAncestor(GeneiousService otherService) {
        // Walks up from the other service through its parents until it meets this service or runs
        // out. For example with this = A and other = A/B/C it visits C, B, A and returns true; for
        // a sibling it reaches null and returns false.
        while(otherService != null && !this.equals(otherService)) {
            otherService = otherService.getParentService();
        }
        return this.equals(otherService);
    }

    /**
     * Sets a given folder to be the parent of this folder
     *
     * @throws SQLException
     */
    void reparentTo(ServerDatabaseService dest) throws SQLException {
        // Assumes the current parent is a server folder.
        final ServerDatabaseService oldParent = (ServerDatabaseService) getParentService();
        // The existing service is removed from the old parent, and dest gets a new service built
        // from a fresh database load of this folder's subtree, so this instance is not reused.
        oldParent.removeChildService(this);
        dest.addChildFolder(FolderTree.loadFolderTree(context.getConnectionPool(), folderData.getId()), isReadOnly());
    }

    public void moveTo(final WritableDatabaseService dest) throws DatabaseServiceException {

        // Any other destination type returns silently without moving anything.
        if(!(dest instanceof ServerDatabaseService)) {
            return;
        }

        if(!initialised) {
            waitUntilInitialised();
        }

        final ServerDatabaseService newParent = (ServerDatabaseService) dest;

        try {
            // The database move happens first; if it throws, the tree is left as it was.
            folderData.moveFolder((ServerDatabaseService) this.getParentService(), newParent);

            reparentTo(newParent);

        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        try
        {
            // The lookup is by URN across the whole database, not limited to this folder or its
            // subfolders.
            return folderData.getFolderId(urn) != null;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    public WritableDatabaseService getDocumentLocation(URN doc) throws DatabaseServiceException {
        try {
            // Returns null for a URN stored nowhere, and also when the folder found is not
            // writable, such as a no-access placeholder.
            Integer folderId = folderData.getFolderId(doc);
            if (folderId == null) {
                return null;
            }

            ServiceNode serviceNode = findServiceById(folderId);
            if(!(serviceNode instanceof WritableDatabaseService)) {
                return null;
            }
            return (WritableDatabaseService)serviceNode;

        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    /**
     * Returns the name of this folder as it appears in the service tree, corresponds to the
     * name of the folder in the database.
     *
     * @return a String
     * @see #getName()
     * @see #getServiceTreeLabel(boolean, boolean)
     * @see #setFolderName(String)
     */
    @Override
    public String getFolderName() {
        return folderData.getName();
    }

    /**
     * Returns the id of the database this service belongs to.
     */
    protected String getRootUniqueId(){
        // Every folder of one account returns the same id, which canMoveTo compares to keep moves
        // inside one database.
        return context.getDatabaseId();
    }

    protected boolean _canRemoveChildFolder(String name) {
        // Asks the child itself, so a read-only child cannot be removed.
        GeneiousService child = getChildService(name);
        return !child.isReadOnly();
    }

    public void removeChildFolder(String name) throws DatabaseServiceException {

        // Waiting ensures serviceListener is set before the child is removed from the tree.
        if(!initialised) {
            waitUntilInitialised();
        }

        ServerDatabaseService childToDelete = (ServerDatabaseService) getChildService(name);
        if(childToDelete  == null) {
            throw new DatabaseServiceException("There is no folder called: " + name, false);
        }
        // Folders whose properties may not be changed cannot be deleted either.
        if(!childToDelete.allowChangingFolderProperties()) {
            throw new DatabaseServiceException("That folder may not be deleted: " + name, false);
        }
        try {
            synchronized(context.getFolderMonitor()) {
                // The folder is deleted in the database first and only then removed from the
                // monitor and the tree, all under the monitor lock.
                folderData.deleteFolder(childToDelete);

                removeChildService(childToDelete);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        } catch (IncorrectRoleException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog(e.getMessage(), "Permission denied", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
        }


    }

    void removeChildService(ServiceNode childToDelete) {
        // The monitor stops tracking the folder before the tree drops it.
        context.getFolderMonitor().removeFolder(childToDelete);
        waitUntilInitialised();
        serviceListener.childServiceRemoved((GeneiousService) childToDelete);
    }

    public void renameFolder(String newName) throws DatabaseServiceException {
        try {
            synchronized(context.getFolderMonitor()) {
                // The database rename comes first; the local name and label change only if it
                // succeeds.
                folderData.renameFolder(newName);
                setFolderName(newName);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }

    }

    public void setFolderName(String newName) {
        // Changes only the local name and the label, not the database; renameFolder calls it after
        // the database rename.
        folderData.setName(newName);
        waitUntilInitialised();
        serviceListener.serviceTreeLabelChanged();
    }

    protected Icons _getIcons() {
        return StandardIcons.folder.getIcons();
    }

    protected String _getHelp() {
        StringBuilder helpText = new StringBuilder();
        // The text is HTML. The gesture words depend on the platform, and the sharing paragraph is
        // added only for the pro license.
        helpText.append("This folder is part of your Server Database");
        helpText.append(" service. This service is used for the remote storage of documents that you have:<br><br>");
        helpText.append("&nbsp;&#149;&nbsp;moved from your local database<br>");
        helpText.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's shared folder<br>");
        helpText.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>");
        helpText.append("&nbsp;&#149;&nbsp;imported via File -> Import<br>");
        helpText.append("<br>You can copy documents from another database to a remote folder ");
        helpText.append("by copying and pasting.  Copy and paste are available from the Edit menu. ");
        helpText.append("You can also drag documents directly from the document table to the desired folder.");
        helpText.append("<br><br>");
        helpText.append("If you have the correct permissions remote folders can be created, deleted, renamed and moved by ");
        helpText.append(SystemUtilities.isMac() ? "holding ctrl and clicking" : "right-clicking");
        helpText.append(" on the appropriate folder in the Sources panel.");
        helpText.append("<br><br>");

        if(com.nordedex.geneious.publicapi.plugin.License.isProVersion()) {
            helpText.append(SystemUtilities.isMac() ? "Hold ctrl and click" : "Right-click").append(" on this folder and select 'Share Folder' to allow ");
            helpText.append("your contacts to search it over the Collaboration service.<br><br>");
            helpText.append("If you share a folder, its sub-folders are always also shared. Any ");
            helpText.append("folders you share can be searched by all your online contacts.");
            helpText.append("<br><br>");
        }

        return helpText.toString();
    }

    protected final void _retrieve(URN[] urnsToRetrieve, RetrieveCallback callback) throws DatabaseServiceException {
        try {
            // A plain retrieval by URN, with no property adjustment, no sequence search and no
            // progress reports.
            retrieveDocuments(Arrays.asList(urnsToRetrieve), callback, null, null, false);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    protected final void _retrieve(Query query, final RetrieveCallback callback, URN[] overrideUrns) throws DatabaseServiceException {
        // The folder of each result is only reported when searching including subfolders
        boolean shouldSearchIndividualDocuments = (query.getExtendedOptionValue("includeSubfolders") != null) && !query.isBrowse();
        // Folder names are reported only when the query carries an "includeSubfolders" option,
        // whatever its value, and is not a browse.
        final boolean retrievalIsWithinAFolder = shouldSearchIndividualDocuments;
        SearchResultPropertiesAdjuster resultRefiner = new SearchResultPropertiesAdjuster() {
            @Override
            public void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> properties) {
                // The folder lookup makes one database query per result, and any failure records
                // "unknown" instead of failing the search.
                if(retrievalIsWithinAFolder) {
                    try {
                        String folderName = getDocumentLocation(document.getURN()).getFolderName();
                        properties.put(FOLDER_FIELD.getCode(), folderName);
                    } catch (DatabaseServiceException e) {
                        properties.put(FOLDER_FIELD.getCode(), "unknown");
                    }
                }
            }

            @Override
            public void adjustPropertyFields(List<DocumentField> fields) {
                // nothing to adjust
            }
        };

        // The result columns are set before any document is added, including the folder column
        // when folder names will be reported.
        callback.setPropertyFields(SearchQueryUtils.getSearchFields(this, query, retrievalIsWithinAFolder), SearchQueryUtils.getSearchField(query));
        LocalBlastSearch search = new LocalBlastSearch(callback);

        try {

            // The sequence search parses the query first; when it finds a search part, the query
            // used below is the one it rewrites.
            search.parseQuery(query);

            Query actualQuery = query;
            if (search.hasSearch) {
                actualQuery = search.createSearchQuery(query);
            }

            // The folders to search come from this service and the query, and the matching URNs
            // come from one database search over them, optionally limited to overrideUrns.
            List<Integer> folderIds = SearchQueryUtils.getFolderIds(this, actualQuery);

            List<URN> urnsToSearch = DatabaseFolder.searchDocumentUrns(
                    context.getConnectionPool(), folderIds, overrideUrns, actualQuery
            );

            // The subscription is set up before the documents are fetched, so a document saved
            // during the fetch is also pushed to the callback.
            retrieveFromFolders(callback, actualQuery, folderIds);

            // With a sequence search, fetched documents go to that search instead of the callback
            // and are reported only after runSearch.
            retrieveDocuments(urnsToSearch, callback, resultRefiner, search, true);

        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e, "An error was encountered while accessing the database " + context.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        } catch (DatabaseServiceException e) {
            // Service errors are rethrown with only their message and with the flag false.
            e.printStackTrace();
            throw new DatabaseServiceException(e.getMessage(), false);
        }
    }

    /**
     * @param urnsToRetrieve The URNs of documents to retrieve
     * @param callback Callback to add the documents to
     * @param searchResultPropertiesAdjuster Change properties of the search results based on the URN before they are added to the callback (optional)
     * @param localBlastSearch Record properties of the URNs to be retrieved to enable blast searching
     * @param reportProgress Whether to report progress to the progress listener
     *
     * @throws SQLException If a database error occurs retrieving the documents
     * @throws DatabaseServiceException If a serialisation error occurs deserializing the documents
     */
    private void retrieveDocuments(List<URN> urnsToRetrieve, RetrieveCallback callback, SearchResultPropertiesAdjuster searchResultPropertiesAdjuster,
                                   LocalBlastSearch localBlastSearch, boolean reportProgress)
            throws SQLException, DatabaseServiceException {

        // One property map is reused for every document; the adjuster overwrites the folder entry
        // each time before the callback receives it.
        Map<String, Object> properties = new HashMap<String, Object>();

        int totalDocsToRetrieve = urnsToRetrieve.size();
        if(reportProgress) {
            callback.setStatus("", totalDocsToRetrieve, false, 0, 0, 0);
        }

        // Retrieve in batches that double in size up to 5000
        int i = 250;
        // Each batch covers [j, end). With 1000 URNs the batches are 0–250, 250–750 and 750–1000,
        // after which j is 1000 and the loop ends. An empty list makes one pass over an empty
        // sublist. Batch sizes go 250, 500, 1000, 2000, 4000, then 5000 each.
        int j = 0;
        int end = i;
        int urnCount = urnsToRetrieve.size();
        do {
            if (end > urnCount) {
                end = urnCount;
            }
            final List<URN> urnSublist = urnsToRetrieve.subList(j, end);
            // Each batch is split by the folder that holds each URN, and each folder's service
            // fetches its own documents, from its cache where it can.
            Map<Integer, List<URN>> urnsByFolderId = folderData.getFolderIdsByUrn(urnSublist);
            for (Map.Entry<Integer, List<URN>> entry : urnsByFolderId.entrySet()) {
                // Cancellation is checked per folder group and only when progress is reported. The
                // break ends just this batch's folder loop, so the next batch still starts.
                if(reportProgress && callback.isCanceled()) {
                    break;
                }
                ServiceNode serviceNode = findServiceByIdForUpdate(entry.getKey());
                // URNs in folders that do not resolve to a server folder, such as no-access ones,
                // are skipped.
                if (!(serviceNode instanceof ServerDatabaseService)) {
                    continue;
                }
                for (AnnotatedPluginDocument annotatedPluginDocument : ((ServerDatabaseService)serviceNode).getDocuments(
                            entry.getValue(), false
                )) {
                    if(localBlastSearch != null && localBlastSearch.hasSearch) {
                        localBlastSearch.addDocument(annotatedPluginDocument);
                    }
                    else {
                        if (searchResultPropertiesAdjuster != null) {
                            searchResultPropertiesAdjuster.adjustProperties(annotatedPluginDocument, properties);
                        }
                        callback.add(annotatedPluginDocument, properties);
                        if(reportProgress) {
                            // The status is set again after each document, with the same total.
                            callback.setStatus("", totalDocsToRetrieve, false, 0, 0, 0);
                        }
                    }
                }
            }
            // i is the size of the next batch; it doubles and is capped at 5000.
            i *= 2;
            if (i > 5000) {
                i = 5000;
            }
            j = end;
            end += i;
        } while (j < urnCount);

        boolean cancelled;
        // The sequence search runs only when an adjuster is also given, which only the query form
        // of _retrieve does. A cancelled search ends in DocumentRetrievalCanceledException, and an
        // operation failure becomes a service exception with an empty message.
        if (localBlastSearch != null && searchResultPropertiesAdjuster != null && localBlastSearch.hasSearch) {
            try {
                cancelled = localBlastSearch.runSearch(searchResultPropertiesAdjuster);
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, "", false);
            }
            if (cancelled) {
                throw new DocumentRetrievalCanceledException();
            }
        }
    }

    /**
     * Subscribes a callback to changes in the given folders.
     *
     * @param callback The {@link RetrieveCallback} that will be notified of changes in these folders
     * @param query Used to filter if the callback will accepts result count updates
     * @param folderIds The folders to monitor
     */
    private void retrieveFromFolders(RetrieveCallback callback, Query query, List<Integer> folderIds) {
        // The callback is wrapped together with the query and this service, and the remover lets
        // the wrapper take its subscription off this service later.
        final FilteringRetrieveCallback filteringRetrieveCallback = new FilteringRetrieveCallback(context.getConnectionPool(), callback, query, this);

        CallbackRemover callbackRemover = new CallbackRemover(this, filteringRetrieveCallback);

        synchronized (retrieveSubscriptions) {
            // All of this runs under this folder's subscription lock. The wrapper is added to each
            // searched folder that resolves to a server folder, but only if it accepts changes
            // after the retrieval completes.
            if(filteringRetrieveCallback.acceptsChangesAfterRetrieveCompletes(callbackRemover)) {
                for (Integer folderId : folderIds) {
                    ServiceNode serviceNode = findServiceByIdForUpdate(folderId);
                    if(serviceNode instanceof ServerDatabaseService) {
                        ((ServerDatabaseService) serviceNode).addRetrieveSubscription(filteringRetrieveCallback);
                    }
                }
            }
        }
    }

    private void addRetrieveSubscription(FilteringRetrieveCallback callback) {
        // The list is synchronized, so a single add needs no extra lock.
        retrieveSubscriptions.add(callback);
    }

    private void removeRetrieveSubscription(FilteringRetrieveCallback callback) {
        // The callback is removed from this folder, and an unfiltered callback is also removed
        // from every descendant, matching the copies addNewChildFolderWithAccess puts on new
        // children.
        retrieveSubscriptions.remove(callback);
        if(callback.isUnfiltered()) {
            for (GeneiousService geneiousService : getChildServices()) {
                if(geneiousService instanceof ServerDatabaseService) {
                    ((ServerDatabaseService) geneiousService).removeRetrieveSubscription(callback);
                }
            }
        }
    }

    /**
     * Holds the searching service and the wrapped callback so that the wrapper can drop its
     * subscription by calling objectChanged.
     */
    private class CallbackRemover implements SimpleListener {
        private ServerDatabaseService owner;
        private FilteringRetrieveCallback callback;

        private CallbackRemover(ServerDatabaseService owner, FilteringRetrieveCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        public void objectChanged() {
            // Removal starts at the owner, which is the service the search ran on.
            owner.removeRetrieveSubscription(callback);
        }
    }

    /**
     * Retrieves the document with the given URN from this folder.
     *
     * @param urn
     *            The URN of the document of interest
     * @return The document with the given URN, or null if there are no retrieve
     *         subscriptions or the document was not found
     * @throws SQLException
     *             if there is an error getting the document
     */
    AnnotatedPluginDocument getDocumentForUrn(URN urn)
            throws SQLException {
        // The label is refreshed even when nothing is fetched.
        updateTreeState();
        // Returns null without a database query when no subscription is registered on this folder.
        if (retrieveSubscriptions.isEmpty()) {
            return null;
        }
        List<AnnotatedPluginDocument> documents = getDocuments(
                Collections.singletonList(urn), true);
        // Only a single match is returned; no match yields null.
        if (documents.size() == 1) {
            return documents.get(0);
        }
        return null;
    }

    List<AnnotatedPluginDocument> getDocuments(List<URN> urnList, boolean includeSubfolders) throws SQLException {
        // Cached documents come first and documents read from the database follow, so the result
        // is not in the order of urnList.
        List<AnnotatedPluginDocument> annotatedPluginDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<URN> urnsNotInCache = new ArrayList<URN>();
        for (URN urn : urnList) {
            // Cache lookups are keyed by this folder's id, so a document cached under another
            // folder counts as a miss here.
            AnnotatedPluginDocument cachedDocument = context.getFolderMonitor().getCachedDocument(getDisplayOrder(), urn);
            if(cachedDocument == null) {
                urnsNotInCache.add(urn);
            }
            else {
                annotatedPluginDocuments.add(cachedDocument);
            }
        }
        // Null records from the database are skipped, so URNs that are not found simply do not
        // appear in the result.
        for (DocumentRecord documentRecord : folderData.getDocuments(urnsNotInCache)) {
            if(documentRecord != null) {
                // Here the flag only decides whether onDocumentSaved notifies subscriptions and
                // refreshes counts and labels; the fetched documents are cached either way.
                if(includeSubfolders) {
                    // Notify subscriptions and refresh the status count and tree label
                    onDocumentSaved(documentRecord.document, documentRecord.timestamp);
                }
                // Each fetched document is cached under this folder's id, so the next request for
                // the same URN is served from the cache.
                context.getFolderMonitor().cacheDocument(getDisplayOrder(), documentRecord.document, documentRecord.timestamp);
                annotatedPluginDocuments.add(documentRecord.document);
            }
        }

        return annotatedPluginDocuments;
    }

    public List<Integer> getIds() {

        // Collects the ids of all descendants in depth-first pre-order, without this folder's own
        // id. For children A (5) with a child (7), then C (9), the result is [5, 7, 9]. Only
        // children that are ServiceNodes are visited.
        List<Integer> ids = new ArrayList<Integer>();
        for (GeneiousService child : getChildServices()) {
            if(child instanceof ServiceNode) {
                ServiceNode service = ((ServiceNode)child);
                ids.add(service.getDisplayOrder());
                ids.addAll(service.getIds());
            }
        }
        return ids;
    }

    /**
     * The last fields read from the database. It stays empty until the first background update
     * finishes, and the whole array is replaced on each change.
     */
    private QueryField[] searchFields = new QueryField[0];

    public QueryField[] getSearchFields() {
        // The current fields are returned at once. While connected, each call made with no update
        // running starts a new thread to refresh them, so the first call sees an empty array.
        if(isConnected() && !searchFieldsUpdating.getAndSet(true)) {
            new Thread("Update search fields for " + getName() + " from database") {
                public void run() {
                    updateSearchFields();
                }
            }.start();
        }
        return searchFields;
    }

    /**
     * True while a background update runs; getAndSet in getSearchFields lets only one start at a
     * time, and updateSearchFields clears it in its finally block.
     */
    AtomicBoolean searchFieldsUpdating = new AtomicBoolean(false);

    private void updateSearchFields() {
        try {
            QueryField[] fields = folderData.getSearchFields();
            // Listeners are told only when the new fields differ element by element from the old
            // ones.
            if(!Arrays.equals(searchFields, fields)) {
                searchFields = fields;
                for (DatabaseServiceListener serviceListener : getDatabaseServiceListeners()) {
                    serviceListener.fieldsChanged();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A failure to get a connection schedules a reconnect instead of showing the dialog.
            if(e instanceof CouldNotObtainConnectionException) {
                context.scheduleReconnect();
                return;
            }
            Dialogs.showMessageDialog(Program.name() + " encountered an error while retrieving the search fields, " +
                                              "so " + Program.name() + " could not load all the possible search fields",
                                      "Message", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        } finally {
            searchFieldsUpdating.set(false);
        }
    }

    /**
     * Returns the display name of this folder.
     *
     * @return the name of this folder prefixed with "Folder: ".
     */
    public String getName() {
        // The "Folder: " prefix is only for the display name; getServiceTreeLabel uses the bare
        // folder name.
        return "Folder: " + folderData.getName();
    }

    public List<GeneiousService> listChildren() {
        return getChildServices();
    }

    /**
     * Return a description of this database.
     *
     * @return A description of this database
     */
    public String getDescription() {
        return getName() + ", a folder for storing documents in your remote database";
    }

    final boolean isConnected() {
        // Only Connected counts; Connecting or any other status means not connected.
        return context.getStatus().equals(ConnectionStatus.Connected);
    }

    public String getServiceTreeLabel(boolean bold, boolean showCount) {
        String label = getFolderName();
        // Bold labels count only this folder, while plain labels include subfolders. With 12
        // documents, 3 of them unread, the label is "Name (12, <b>3 unread</b>)", and with none
        // unread it is "Name (12)". Folders whose properties cannot change are put in italics, and
        // unknown counts show " (counting...)".
        if(showCount && isConnected()) {
            Integer documentCount = countDocuments(!bold, false, false);
            Integer unreadCount = countDocuments(!bold, true, false);
            if(documentCount != null && unreadCount != null) {
                label += " (";
                label += documentCount;
                if(unreadCount > 0) {
                    label += ", " + "<b>" + unreadCount + " unread" + "</b>)";
                }
                else {
                    label += ")";
                }
                if(!allowChangingFolderProperties()) {
                    label = "<i>" + label + "</i>";
                }                
            }
            else {
                label += " (counting...)";
            }
        }
        return label;
    }

    private Integer countDocuments(boolean includeSubfolders, boolean onlyUnreadDocuments, boolean ignoreIfUnknown) {
        // ignoreIfUnknown is passed on to the status monitor, and a null result means the count is
        // not known yet.
        Integer size = context.getStatusMonitor().getDocumentCount(getDisplayOrder(), onlyUnreadDocuments, ignoreIfUnknown);
        if(size == null) {
            return null;
        }

        // For example an own count of 4 and children of 2 and 3 give 9. If any server-folder
        // child's count is null, the whole result is null, and non-server children add nothing.
        if(includeSubfolders) {
            for (GeneiousService child : getChildServices()) {
                if(child instanceof ServerDatabaseService) {
                    Integer i = ((ServerDatabaseService)child).countDocuments(true, onlyUnreadDocuments, ignoreIfUnknown);
                    if(i == null) {
                        // If any of the children document counts are unknown, then this folder's count is unknown
                        return null;
                    }
                    size += i;
                }
            }
        }
        return size;
    }

    void refreshLabel(){
        // Waiting ensures serviceListener is set before the label change is reported.
        waitUntilInitialised();
        serviceListener.serviceTreeLabelChanged();
    }

    public void _shutdown() {
        if(isRoot()) {
            // The license listener was added only by the root in initialize, so only the root
            // removes it.
            com.nordedex.geneious.publicapi.plugin.License.removeLicenseTypeChangeListener(iconsListener);
        }
        // The folder monitor belongs to the shared account, so shutting down any one folder stops
        // monitoring for all of them.
        context.getFolderMonitor().stopMonitoring();
    }


    private final SimpleListener iconsListener = new SimpleListener() {
        public void objectChanged() {
            // Forwards a license change as an icon change, once a service listener has been
            // stored.
            if(serviceListener != null) {
                serviceListener.iconsChanged();
            }
        }
    };

    public boolean isProOnly() {
        return true;
    }

    ServiceNode findServiceById(int folderId) {
        return findService(folderId, false);
    }

    ServiceNode findServiceByIdForUpdate(int folderId) {
        return findService(folderId, true);
    }

    private ServiceNode findService(final int folderId, final boolean updating) {
        // Id 1 is the root folder's id, set in the root constructor, and resolves to the account's
        // current service.
        if(folderId == 1) {
            return context.getService();
        }

        // Lookups started from other folders always restart at the root.
        if(!isRoot()) {
            return context.getService().findService(folderId, updating);
        }

        // Updating lookups first check the root's childrenByName, which holds hidden and preloaded
        // folders that a walk of the tree does not reach. Both kinds of lookup then fall back to a
        // depth-first search of the visible tree.
        if(updating) {
            synchronized (childrenByName) {
                for (ServerDatabaseService service : childrenByName.values()) {
                    if(service.getDisplayOrder() == folderId) {
                        return service;
                    }
                }
            }
        }
        return searchChildrenById(folderId);
    }

    public GeneiousService getParent() {
        return getParentService();
    }

    public boolean isRoot() {
        return parentService == null;
    }

    private ServiceNode searchChildrenById(int folderId) {
        // Depth first: a server folder is checked and then searched, while a no-access placeholder
        // is matched by id but has no children to search. Returns null when nothing matches.
        for (GeneiousService geneiousService : this.getChildServices()) {
            if(geneiousService instanceof ServerDatabaseService) {
                if(((ServerDatabaseService) geneiousService).getDisplayOrder() == folderId) {
                    return (ServerDatabaseService) geneiousService;
                }

                ServiceNode serviceNode = ((ServerDatabaseService) geneiousService).searchChildrenById(folderId);
                if(serviceNode != null) {
                    return serviceNode;
                }
            }
            else if(geneiousService instanceof NoAccessServerDatabaseService){
                if(((NoAccessServerDatabaseService) geneiousService).getDisplayOrder() == folderId) {
                    return (NoAccessServerDatabaseService) geneiousService;
                }
            }
        }
        return null;
    }

    protected List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // Only the root offers actions: the account's own actions plus, for an administrator of
        // group 1 (the root folder's group), a re-index action.
        if(isRoot()) {
            actions.addAll(context.createActions(true));
            if(context.getConnectionPool().getConfig().isGroupAdmin(1)) {
                actions.add(new GeneiousAction("Reindex the database", "Reindex your database", null,
                        null, null, true, false, null) {
                    public void actionPerformed(ActionEvent e) {
                        // Re-indexing starts only after the user confirms, and it runs on a
                        // separate thread with a progress window.
                        if(Dialogs.showYesNoDialog("Are you sure you want to re-index this database?  Depending on the amount of documents you have, " +
                        "this could possibly take a long time.\n\n  However you can still use " + Program.name() + " while the indexing is being done, but if you choose " +
                        "to cancel the indexing or close " + Program.name() + " none of the indexing will be applied.", "Are you sure?", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION)) {
                            ProgressFrame progressFrame = new ProgressFrame("Re-indexing all documents in " + getRootUniqueId(), "Re-indexing...", 1000, true);
                            new ProgressUpdateThread(this, "reindexing " + getRootUniqueId(), progressFrame).start();
                        }
                    }
                });
            }
        }
        return actions;
    }

    public String toString() {
        // The host part is always empty; the name and group id come from folderData.
        return "ServerDatabaseService[name=" + folderData.getName() + ", host=" + "" + ", group " + folderData.getGroupId();
    }

    ConnectionPool getDatabaseTools()
    {
        // Returns the account's shared connection pool, which is used here for id generation and
        // for releasing connections.
        return context.getConnectionPool();
    }

    private void collectFolderData(List<DatabaseFolder> folderList) {
        // Pre-order: this folder first, then each server-folder child's subtree; no-access
        // children are skipped.
        folderList.add(this.folderData);
        for (GeneiousService geneiousService : this.getChildServices()) {
            if(geneiousService instanceof ServerDatabaseService) {
                ServerDatabaseService child = (ServerDatabaseService) geneiousService;
                child.collectFolderData(folderList);
            }
        }
    }

    /**
     * Collects the folder data of this folder and, recursively, of all its sub-folders.
     *
     * @return A list with the folder data of this folder and all folders below it.
     */
    List<DatabaseFolder> getAllFolderData() {
        // The result starts with this folder's own data.
        ArrayList<DatabaseFolder> allFolderData = new ArrayList<DatabaseFolder>();
        collectFolderData(allFolderData);
        return allFolderData;
    }

    /**
     * The Server Database Service is not a "local" database.
     */
    public boolean isLocal() {
        return false;
    }
}
