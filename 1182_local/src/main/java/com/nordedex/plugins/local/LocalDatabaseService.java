/*
 * Presents a directory-backed folder repository as a tree of writable database services, with one
 * service per folder. A root instance is built from a directory path: it opens the repository,
 * takes the root folder and creates a companion service for the search-results folder. Child
 * instances share the root's repository, root service and search-results service. initialize
 * registers a folder listener, and refreshChildServices then creates a service for each subfolder
 * that has none and announces it to the service listener, so the tree grows as folders are
 * created. Document, hidden-element and folder operations go to the service's own folder, and
 * RepositoryException is rethrown as DatabaseServiceException; per-document XML goes straight to
 * the shared repository.
 */
package com.nordedex.plugins.local;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.GeneiousEnvironment;
import com.nordedex.geneious.common.privateapi.DebugFlags;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.CheckboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.localdatabase.AddingToDeletedFolderDatabaseServiceException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

import unnamed.AppLog;

/**
 * Each instance is bound to one folder and registers itself as that folder's database service, so
 * code holding only the folder can get back to its service, as refreshChildServices and
 * getDocumentLocation do.
 */
class LocalDatabaseService extends WritableDatabaseService {
    /**
     * The folder this service represents; it is set for both root and child instances by the
     * assignment at the end of the private constructor.
     */
    private DirectoryRepository localFolder = null;
    /**
     * When false, initialize starts the folder and _shutdown shuts it down. Only the public
     * constructors pass false; every internally created child passes true, so only a root opened
     * from a directory controls its folder's lifecycle.
     */
    private final boolean autoStart;
    /**
     * Set by initialize. refreshChildServices, removeChildFolder, renameFolder and moveTo call
     * through it, so these need initialize to have run on the service whose listener they use.
     */
    private GeneiousServiceListener serviceListener;
    /**
     * Opened once by the root constructor; children copy the reference from their parent.
     */
    private DirectoryRepository repository;
    /**
     * The root points to itself; each child copies its parent's value, so every service in a tree
     * points to the same top instance at any depth.
     */
    private LocalDatabaseService rootService;
    /**
     * Shared by reference with every child created after the root constructor finishes.
     */
    private LocalDatabaseService searchResultsService;

    /**
     * Set true only after a parent's refreshChildServices has announced this service. A concurrent
     * refresh that finds the service already attached to its folder polls this flag before
     * continuing.
     */
    private boolean childrenCreated = false;
    /**
     * Turns license-type changes into an icon refresh; it does nothing until initialize supplies
     * the listener.
     */
    private final SimpleListener iconsListener = new SimpleListener(){
        @Override
        public void objectChanged() {
            if(serviceListener != null) {
                serviceListener.iconsChanged();
            }
        }
    };
    /**
     * Read and written only through the synchronized markInitialised and isInitialised, except for
     * the unsynchronized read in _getIcons.
     */
    private boolean initialised = false;
    /**
     * Passed unchanged to every child and hidden-folder service created from this one; the
     * one-argument constructor uses "LocalDocuments".
     */
    private String rootUniqueId;

    public LocalDatabaseService(String directory) {
        this(null, null, false, directory, "LocalDocuments");
    }

    public LocalDatabaseService(String directory, String rootUniqueId) {
        this(null, null, false, directory, rootUniqueId);
    }

    public LocalDatabaseService getSearchResultsService() {
        return searchResultsService;
    }

    /**
     * A null rootService selects root mode: open the repository at the given directory and build
     * the search-results child. Otherwise the instance wraps the given folder and inherits shared
     * state from rootService.
     */
    private LocalDatabaseService(final LocalDatabaseService rootService, Folder localFolder, boolean autoStart, String localFolderDirectoryOpt, String rootUniqueId) {
        this.rootUniqueId = rootUniqueId;
        if(rootService == null) {
            AppLog.info("Initializing local database at '"+localFolderDirectoryOpt+"'");
            if(TestGeneious.isRunningTest()) {
                GeneralUtilities.println("Creating LocalDatabaseService at "+localFolderDirectoryOpt);
            }
            try {
                // Must be set before the search-results child is built, because that child's
                // constructor copies rootService.rootService and would otherwise get null.
                this.rootService = this;
                this.repository = RepositoryManager.openRepository(localFolderDirectoryOpt);
                // The constructor parameter named localFolder shadows the field, so this
                // assignment sets the parameter. The final assignment below then stores the
                // repository root in the field for the root case too.
                localFolder = repository.getRootFolder();
                final DirectoryRepository searchFolder = ((DirectoryRepository) localFolder).getSearchResultsFolder();
                // While this child is being built, the root's searchResultsService is still null,
                // so the search-results service's own searchResultsService field stays null.
                searchResultsService = new LocalDatabaseService(this, searchFolder, true, null, "SearchResults");
                // An empty search-results folder is hidden from the tree. The listener below shows
                // it the first time a child service is added while the folder has documents or
                // subfolders.
                if(isEmptyFolder(searchFolder)) {
                    searchResultsService.visibleInTree = false;
                    searchResultsService.addGeneiousServiceListener(createChildListener(new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            // Testing visibleInTree first means the label-changed notification is
                            // sent only once, on the change from hidden to shown.
                            if(!searchResultsService.visibleInTree && !isEmptyFolder(searchFolder)) {
                                searchResultsService.visibleInTree = true;
                                searchResultsService.getGeneiousServiceListener().serviceTreeLabelChanged();
                            }
                        }
                    }));
                }
            } catch (RepositoryException e) {
                // The constructor cannot throw the checked RepositoryException, so a failure to
                // open the repository is wrapped in an unchecked exception with the cause kept.
                throw new RuntimeException("tellUser:Failed to initialise Local Documents: "+e.getMessage(), e);
            }
        } else {
            // Copying the parent's rootService rather than the parent itself keeps every
            // descendant pointing at the top instance.
            this.rootService = rootService.rootService;
            repository = rootService.repository;
            searchResultsService = rootService.searchResultsService;
        }
        this.autoStart = autoStart;
        this.localFolder = (DirectoryRepository)localFolder;
        // Back-reference from folder to service; createFolderViewFolder asserts it and
        // getDocumentLocation relies on it.
        this.localFolder.setDatabaseService(this);
        License.addWeakLicenseTypeChangeListener(iconsListener);
        localFolder.addFieldsListener(fieldsListener);
    }

    /**
     * Empty means a document count of zero as returned by getDocumentCount(false) and no
     * subfolders at all.
     */
    private boolean isEmptyFolder(DirectoryRepository searchFolder) {
        return searchFolder.getDocumentCount(false) == 0 && searchFolder.getSubFolders().isEmpty();
    }

    /**
     * Adapts a SimpleListener to the service-listener interface. Only childServiceAdded triggers
     * it; every other event is ignored.
     */
    private GeneiousServiceListener createChildListener(final SimpleListener simpleListener) {
        return new GeneiousServiceListener() {
            public void childServiceAdded(GeneiousService service) {
                simpleListener.objectChanged();
            }

            public void childServiceRemoved(GeneiousService service) {
            }

            public void setMessage(String message) {
            }

            public void statusChanged(ServiceStatus newStatus) {
            }

            public void nameChanged() {
            }

            public void serviceTreeLabelChanged() {
            }

            public void iconsChanged() {
            }
        };
    }

    private boolean visibleInTree = true;

    /**
     * False only for the search-results service while its folder is empty.
     */
    public boolean showInServiceTree() {
        return visibleInTree;
    }

    public boolean isBrowsable() {
        return true;
    }

    /**
     * Runs in two phases. The first phase, under this instance's monitor, builds a service for
     * each child folder that has none. The second phase, outside the monitor, waits for children
     * another call is still announcing and then announces the new ones. Calling the listener
     * outside the lock keeps listener callbacks from running while this service is locked.
     */
    public void refreshChildServices() throws RepositoryException {
        List<LocalDatabaseService> childCreatedServices = new ArrayList<LocalDatabaseService>();
        List<LocalDatabaseService> pendingChildServices = new ArrayList<LocalDatabaseService>();
        synchronized (this) {
            if(localFolder != null) {
                for (String childName : localFolder.getChildFolderNames()) {
                    // A name can outlive its folder when the folder is deleted between listing and
                    // lookup; such entries are skipped with a warning.
                    Folder childFolder = ((LocalRepository) localFolder).getChildFolder(childName);
                    if(childFolder == null) {
                        AppLog.warning("Child folder "+childName+" not found. It was probably deleted. This should only happen if a child folder (either this or a different one) was added a few milliseconds prior to this folder being deleted.");
                        continue;
                    }
                    // A folder that already has a service got it either from an earlier refresh or
                    // from a concurrent one that has not finished announcing it.
                    if(childFolder.getDatabaseService() != null) {
                        //will have to wait for these ones
                        pendingChildServices.add(childFolder.getDatabaseService());
                        continue;
                    }
                    boolean alreadyHave = false;
                    for (GeneiousService service : getChildServices()) {
                        if(((LocalDatabaseService)service).getLocalFolder() == childFolder) {
                            alreadyHave = true;
                        }
                    }
                    if(alreadyHave) {
                        continue;
                    }
                    // The constructor attaches the new service to childFolder, so a later refresh
                    // sends this folder to the pending list instead of creating a second service.
                    LocalDatabaseService childService = new LocalDatabaseService(this, childFolder, true, null, rootUniqueId);
                    childService.localFolder.flushPendingDocument();
                    childCreatedServices.add(childService);
                }
            }
        }
        // Polls every 50 ms with no timeout. The debug message appears only from the second check
        // onwards, meaning the first 50 ms sleep did not get past the other call's announcement.
        for (LocalDatabaseService pendingChild : pendingChildServices) {
            boolean done = false;
            while(!pendingChild.childrenCreated) {
                if(done) {
                    AppLog.debug("Waiting for previous createChildServices call to finish (that's interesting!)");
                }
                ThreadUtilities.sleep(50);
                done = true;
            }
        }
        // childrenCreated is set after the listener has been told, so a concurrent refresh waiting
        // on this child continues only once the child is in the tree. This step needs
        // serviceListener, which initialize sets.
        for (LocalDatabaseService childService : childCreatedServices) {
            serviceListener.childServiceAdded(childService);
            childService.childrenCreated = true;
        }
    }

    public DirectoryRepository getLocalFolder() {
        return localFolder;
    }

    public QueryField[] getSearchFields() {
        return localFolder.getSearchFields();
    }

    /**
     * Registered on the folder by the constructor; each field change is passed to every
     * database-service listener as fieldsChanged.
     */
    SimpleListener fieldsListener = new SimpleListener() {
        public void objectChanged() {
            for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
                listener.fieldsChanged();
            }
        }
    };

    private static final boolean enabledFlagA = true;
    private static final boolean enabledFlagB = true;


    void notifyHiddenElementsChanged() {
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.hiddenElementsChanged();
        }
    }

    /**
     * The properties adjuster changes nothing. The column and sort fields are given to the
     * callback before the folder search begins, so results arrive after the callback knows its
     * columns.
     */
    public void _retrieve(Query query, RetrieveCallback callback, URN[] retrieveRecords) throws DatabaseServiceException {
        WritableDatabaseService.SearchResultPropertiesAdjuster addProperties = new WritableDatabaseService.SearchResultPropertiesAdjuster(){

            public void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            }

            public void adjustPropertyFields(List<DocumentField> fieldsToAdjust) {
            }

        };
        FolderViewDocument folderView = localFolder.getFolderViewFromDocument();
        callback.setPropertyFields(getResultFields(query, folderView), getSortingField(query, folderView));
        localFolder.search(query, callback, retrieveRecords, addProperties, folderView);
    }

    /**
     * Example: folder "Samples" with 12 documents, 3 of them unread, gives "Samples (12, <b>3
     * unread</b>)", or "Samples (12)" with none unread. The whole label is wrapped in italics when
     * folder properties may not be changed. Both counts are requested with the negation of
     * includeSubFolders.
     */
    public String getServiceTreeLabel(boolean includeSubFolders, boolean showCounts) {
        String label  = localFolder.getDisplayName();
        if (!showCounts) {
            return label;
        }
        int unreadCount = localFolder.getUnreadCount(!includeSubFolders);
        int count = localFolder.getDocumentCount(!includeSubFolders);
        String labelPart = label+" (";
        labelPart += count;

        if(unreadCount > 0) {
            labelPart += ", <b>"+unreadCount+" unread</b>)";
        } else {
            labelPart += ")";;
        }
        if(!allowChangingFolderProperties()) {
            labelPart = "<i>"+labelPart+"</i>";
        }
        return labelPart;
    }

    /**
     * True when the root of this service's tree wraps the search-results folder, meaning this
     * folder sits under the Searches service.
     */
    private boolean isInSearchTree() {
        return ((LocalDatabaseService)getDatabaseRoot()).localFolder.isSearchResultsFolder();
    }

    @Override
    public String getName() {
        // Examples: the search-results root is "Searches", a folder "BLAST hits" below it is
        // "Search: BLAST hits", and a folder elsewhere is "Folder: BLAST hits".
        if (localFolder.isSearchResultsFolder()) {
            return "Searches";
        }
        return (isInSearchTree() ? "Search: " : "Folder: ") + getLocalFolder().getDisplayName();
    }

    public String getDescription() {
        String name = getLocalFolder().getDisplayName();
        if (localFolder.isSearchResultsFolder()) {
            return "New searches are saved here";
        }
        if(isInSearchTree()) {
            return "Search results from " + name;
        }
        return name + " folder for storing your documents.";
    }

    /**
     * Chooses among three HTML help texts: the search-results root, a folder inside the search
     * tree, or an ordinary local folder. The last also explains sharing when the license is the
     * pro version. The context-click wording depends on whether the platform is macOS.
     */
    public String _getHelp() {
        StringBuilder help = new StringBuilder();
        String searchesInfo = "Searches are not deleted automatically but it is recommended that you save any searches you wish to keep by moving or dragging the search folder to your local folders.";
        searchesInfo += "<br><br>All the searches which have not been saved to the local folders can be deleted by " + (SystemUtilities.isMac() ? "holding ctrl and clicking " : "right-clicking ") + "on the \"Searches\" root folder and selecting \"Delete all searches\".";

        if (localFolder.isSearchResultsFolder()) {
            help.append("New searches are saved in a new folder below this one.<br><br>");
            help.append(searchesInfo);
        } else if (isInSearchTree()) {
            help.append("This folder contains the results from a search of a public database or sequence database.<br><br>");
            help.append(searchesInfo);
        } else {
            help.append("This folder is part of your ");
            help.append("Local Documents");
            help.append(" service. This service is used for the permanent local storage of documents that you have:<br><br>");
            help.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's shared folder<br>");
            help.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>");
            help.append("&nbsp;&#149;&nbsp;imported via File -> Import<br>");
            help.append("<br>You can copy documents from an external database to a local folder ");
            help.append("by copying and pasting.  Copy and paste are available from the Edit menu. ");
            help.append("You can also drag documents directly from the document table to the desired folder.");
            help.append("<br><br>");
            help.append("Local folders can be created, deleted, renamed and moved by ");
            help.append(SystemUtilities.isMac() ? "holding ctrl and clicking" : "right-clicking");
            help.append(" on the appropriate folder in the Sources panel.");
            help.append("<br><br>");
            if(License.isProVersion()) {
                help.append(SystemUtilities.isMac() ? "Hold ctrl and click" : "Right-click").append(" on this folder and select 'Share Folder' to allow " );
                help.append("your contacts to search it over the Collaboration service.<br><br>");
                help.append("If you share a folder, its sub-folders are always also shared. Any ");
                help.append("folders you share can be searched by all your online contacts.");
                help.append("<br><br>");
            }
        }
        return help.toString();
    }

    /**
     * Always a folder icon. A search overlay is added for the search-results root, or, once
     * initialize has finished, for a folder that has a folder view.
     */
    public Icons _getIcons() {
        Icons icons = null;
        if (localFolder.isSearchResultsFolder()) {
            icons = StandardIcons.search.getIcons();
        }
        boolean simpleSearch = initialised && localFolder.hasFolderView();
        if(simpleSearch) {
            icons = StandardIcons.search.getIcons();
        }

        Icons plainIcon = StandardIcons.folder.getIcons();
        if(icons != null) {
            plainIcon = new OverlayIcons(plainIcon, new Icons[]{icons});
        }
        return plainIcon;
    }

    public String getFolderName() {
        return localFolder.getDisplayName();
    }

    protected String getRootUniqueId() {
        return rootUniqueId;
    }

    /**
     * Only the search-results root offers an action, "Delete all searches". Its enabled state is
     * fixed from the child count at the moment the action list is built.
     */
    public List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        ArrayList<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        if(localFolder.isSearchResultsFolder()) {
            GeneiousAction deleteAction = new GeneiousAction("Delete all searches") {
                public void actionPerformed(ActionEvent e) {
                    // The reference carries a failure out of the runnable that DelayDialog runs.
                    // Because the try encloses the whole loop, deletion stops at the first folder
                    // that fails, and that failure is reported after the dialog constructor
                    // returns.
                    final AtomicReference<DatabaseServiceException> exception = new AtomicReference<DatabaseServiceException>();
                    Runnable runnable = new Runnable(){
                        public void run() {
                            try{
                                for (GeneiousService service : getChildServices()) {
                                    removeChildFolder(((LocalDatabaseService)service).getFolderName());
                                }
                            } catch (DatabaseServiceException ex) {
                                ex.printStackTrace();
                                exception.set(ex);
                            }
                        }
                    };
                    new DelayDialog(GuiUtilities.getMainFrame(), runnable, "Deleting all searches", true);
                    if(exception.get() != null) {
                        ErrorReporter.reportError("Can't delete all search folders", exception.get());
                    }
                }
            };
            deleteAction.setInPopupMenu(true);
            deleteAction.setEnabled(getChildServices().size() > 0);
            actions.add(deleteAction);
        }
        return actions;
    }

    /**
     * The order matters. The listener is stored and the folder listener registered before child
     * services are built, and the folder is started only afterwards. Initialization is marked
     * finished last, including on the failure path, so waitUntilInitialised callers never wait
     * forever.
     */
    @Override
    public void initialize(final GeneiousServiceListener serviceListener) {
        super.initialize(serviceListener);
        this.serviceListener = serviceListener;
        final Runnable updateServiceName = new Runnable() {
            public void run() {
                serviceListener.serviceTreeLabelChanged();
            }
        };

        // Any folder change schedules a label refresh through CallSoon; only CHILD_CREATED also
        // rebuilds the child services.
        localFolder.addStrongListener(new FolderListener() {
            @Override
            public void folderChanged(Folder folder, ChangeType changeType) {
                CallSoon.add(updateServiceName);
                try {
                    if(changeType == ChangeType.CHILD_CREATED) {
                        refreshChildServices();
                    }
                } catch (RepositoryException e) {
                    ErrorReporter.reportError("An error occurred while loading your local database. It is recommended " +
                            "you restart "+GeneiousEnvironment.getApplicationName(), e);
                }
            }
        });

        // A true result means the folder view changed, which changes the search overlay chosen by
        // _getIcons.
        if(localFolder.refreshFolderView()) {
            serviceListener.iconsChanged();
        }

        try {
            refreshChildServices();
        } catch (RepositoryException e) {
            ErrorReporter.reportError("An error occurred while loading your local database. It is recommended " +
                    "you restart "+GeneiousEnvironment.getApplicationName(), e);
            serviceListener.statusChanged(ServiceStatus.UNAVAILABLE);
            markInitialised();
            return;
        }
        // Only a root opened from a directory starts its folder; children use folders the
        // repository already manages.
        if(!autoStart) {
            localFolder.start();
        }
        AppLog.fine("service "+getName()+" has finished initialising");
        markInitialised();
    }

    /**
     * Shutting down any service also shuts down the root and the search-results service. The
     * hasShutdownOrStartedShuttingDown checks stop the recursion when the root reaches itself.
     * Only a service with autoStart false shuts down its own folder.
     */
    public void _shutdown() {
        if(rootService != null && !rootService.hasShutdownOrStartedShuttingDown()) {
            rootService.shutdown();
        }
        if(searchResultsService != null && !searchResultsService.hasShutdownOrStartedShuttingDown()) {
            searchResultsService.shutdown();
        }
        if(!autoStart) {
            localFolder.shutdown();
        }
    }

    /**
     * A false result from rename means the name is already taken, and it becomes an exception. On
     * success the parent's listener is told that this service was removed.
     */
    public void renameFolder(String newName) throws DatabaseServiceException {
        boolean success;
        try {
            success = localFolder.rename(newName);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e.getMessage(), false);
        }
        if(!success) {
            throw new DatabaseServiceException("Could not rename folder because the name already exists", false);
        }
        ((LocalDatabaseService)getParentService()).serviceListener.childServiceRemoved(this);
    }

    /**
     * Returns the shared repository for the whole tree, not this service's own folder.
     */
    public Folder getRootFolder() {
        return repository;
    }

    /**
     * Rules are checked in order and a later failed rule overwrites an earlier message. For
     * example, "  " reports "Folder name cannot be empty", and "data.zip" reports the .zip rule
     * even when FileUtilities also rejected it. Invalid names show a dialog and return false. An
     * existing child returns false after waiting for it to initialize.
     */
    private boolean addChildFolder(String name, AnnotatedPluginDocument folderView) {
        if(!isInitialised()) {
            throw new RuntimeException("Cannot create a new folder on uninitialized database :"+getUniqueID());
        }
        if(name == null) {
            return false;
        }
        String valid = FileUtilities.isFileNameAllowed(name);
        if(name.trim().equals("")) {
            valid = "Folder name cannot be empty";
        }
        if(name.toLowerCase().endsWith(".xml")) {
            valid = "Folder name may not end with .xml";
        }
        if(name.toLowerCase().endsWith(".zip")) {
            valid = "Folder name may not end with .zip";
        }
        if(valid != null) {
            Dialogs.showMessageDialog(valid, "Invalid Name", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        LocalDatabaseService existingService = (LocalDatabaseService)getChildService(name);
        if(existingService != null) {
            existingService.waitUntilInitialised();
            return false;
        }
        try {
            localFolder.createSubFolder(name, folderView);
            // Child services are refreshed here directly rather than left to the folder listener,
            // so the lookup on the next line finds the new service at once.
            refreshChildServices();
            LocalDatabaseService childService = (LocalDatabaseService)getChildService(name);
            childService.waitUntilInitialised();
            return true;
        } catch (RepositoryException e) {
            // A failure while the service is shutting down is not reported to the user.
            if(!hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                ErrorReporter.reportError("Failed to create folder", e);
            }
            return false;
        }
    }

    private synchronized void markInitialised() {
        initialised = true;
    }

    private synchronized boolean isInitialised() {
        return initialised;
    }

    /**
     * Polls every 50 ms with no timeout.
     */
    private void waitUntilInitialised() {
        while(!isInitialised()) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Waits for this service and then, depth-first, for every descendant currently in the tree.
     */
    private void waitForTree() {
        waitUntilInitialised();
        for (GeneiousService childService : getChildServices()) {
            ((LocalDatabaseService)childService).waitForTree();
        }
    }

    public String getLocalFolderName() {
        return localFolder.getDisplayName();
    }

    /**
     * A search type is a "Text Search" if it is null or is equal to "Text Search"
     * @param query The query to check
     * @return True if the query was not a text search.
     */
    private boolean isNonTextSearch(Query query) {
        // Any value other than null or exactly the string "Text Search", including a non-string
        // option object, makes the query count as non-text.
        Object searchType = query.getExtendedOptionValue("searchType");

        return searchType != null && !searchType.equals("Text Search");
    }

    /**
     * Non-text searches sort by the non-text search field and text searches by the text search
     * field. A browse uses the folder view's default sorting field, or null when the folder has no
     * view.
     */
    private DocumentField getSortingField(Query query, FolderViewDocument folderViewDocument) {
        if (isNonTextSearch(query)) {
            return SearchResultFields.NON_TEXT_SEARCH_FIELD;
        }
        if (!query.isBrowse()) {
            return SearchResultFields.TEXT_SEARCH_FIELD;
        }
        return folderViewDocument != null ? folderViewDocument.getFolderView().getDefaultSortingField() : null;
     }

    /**
     * Fields are added in a fixed order: the search-type field (none for a browse), the folder
     * field when the query covers subfolders, then the folder view's property fields. Codes
     * already present are skipped, so a view field with the same code as the folder field appears
     * once, in the earlier position.
     */
    private List<DocumentField> getResultFields(Query query, FolderViewDocument folderViewDocument) {
        List<DocumentField> result = new ArrayList<DocumentField>();
        if (isNonTextSearch(query)) {
            result.add(SearchResultFields.NON_TEXT_SEARCH_FIELD);
        } else if (!query.isBrowse()) {
            result.add(SearchResultFields.TEXT_SEARCH_FIELD);
        }

        boolean hasSubFolders = localFolder.includesSubFolders(query);
        if(hasSubFolders) {
            result.add(DirectoryRepository.FOLDER_FIELD);
        }

        if (folderViewDocument != null) {
            Set<String> codes = new HashSet<String>();
            for (DocumentField field : result) {
                codes.add(field.getCode());
            }
            for (DocumentField field : folderViewDocument.getFolderView().getPropertyFields()) {
                if (!codes.contains(field.getCode())) {
                    result.add(field);
                }
            }
        }
        return result;
    }

    /**
     * Depth-first search from service that compares folders by identity; returns null when no
     * service in the subtree wraps the folder.
     */
    public static LocalDatabaseService findServiceForFolder(Folder localFolder, LocalDatabaseService service) {
        if(service.getLocalFolder() == localFolder) {
            return service;
        }
        for (GeneiousService child : service.getChildServices()) {
            LocalDatabaseService found = findServiceForFolder(localFolder, (LocalDatabaseService)child);
            if(found != null) {
                return found;
            }
        }
        return null;
    }

    public AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument copyMe, ProgressListener progress) throws DatabaseServiceException {
        try {
            return localFolder.addDocumentCopy(copyMe, progress);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Returns false without changes when the document is already in this folder. Throws when the
     * URN lookup finds no containing folder. Otherwise it moves the document from its folder into
     * this one.
     */
    public boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        try {
            URN urn = document.getURN();
            Folder folder = localFolder.getFolderForUrn(urn);
            if(folder == null) {
                throw new DatabaseServiceException("document with URN '"+urn+"' is not in the local database", false);
            }
            if(folder == localFolder) {
                return false;
            }
            folder.moveDocumentTo(document, localFolder);
            return true;
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    public void _removeDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        if (DebugFlags.simulateSlowDocumentOperations) {
            ThreadUtilities.sleep(1000);
        }

        try {
            localFolder.deleteDocument(document);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * The result of addChildFolder is ignored and existence is decided by lookup. An existing name
     * therefore returns the existing service, while an invalid name shows the dialog and then
     * throws.
     */
    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        addChildFolder(name, null);
        WritableDatabaseService service = getChildService(name);
        if(service == null) {
            throw new DatabaseServiceException("Can't create folder: "+name, false);
        }
        return service;
    }

    /**
     * Root services, whose parent is not writable, cannot move, and neither can folders whose
     * properties are locked. The target must be a local service without a child of the same name.
     * The final decision belongs to the folder's moveFolder.
     */
    public boolean canMoveTo(WritableDatabaseService target) {
        if(!(getParentService() instanceof WritableDatabaseService)) {
            return false;
        }
        if(!allowChangingFolderProperties()) {
            return false;
        }

        if(!(target instanceof LocalDatabaseService)) {
            return false;
        }

        if(target.getChildService(getFolderName()) != null) {
            return false;
        }
        LocalDatabaseService target_ = (LocalDatabaseService)target;
        return getLocalFolder().moveFolder(target_.getLocalFolder());
    }

    /**
     * A non-local newParent is silently ignored. The lock order is this service, then the folder
     * lock. The old parent drops this service before the new parent refreshes, and the new
     * parent's tree is waited for before and after the move.
     */
    public void moveTo(WritableDatabaseService newParent) throws DatabaseServiceException {
        if(!(getParentService() instanceof WritableDatabaseService)) {
            throw new DatabaseServiceException("Root folders can't be moved", false);
        }
        if(!(newParent instanceof LocalDatabaseService)) {
            return;
        }
        LocalDatabaseService newParent_ = (LocalDatabaseService)newParent;
        newParent_.waitForTree();
        try {
            synchronized(this) {
                synchronized (getLocalFolder().getLock()) {
                    getLocalFolder().moveInto(newParent_.getLocalFolder());
                    ((LocalDatabaseService) getParentService()).serviceListener.childServiceRemoved(this);
                    newParent_.refreshChildServices();
                }
            }
            newParent_.waitForTree();
            //called after the locks above are released
            newParent_.getLocalFolder().warnPendingMoves();
        } catch (RepositoryException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e.getMessage(), false);
        }
    }

    /**
     * Cache of hidden-folder services by name; used only on the root and guarded by getLock().
     */
    private final Map<String, LocalDatabaseService> hiddenFolders = new HashMap<String, LocalDatabaseService>();

    /**
     * Hidden folders always live at the root, so non-root services forward the call. On the root,
     * a missing entry builds a service over the repository's hidden directory and caches it, so
     * repeated calls return the same instance.
     */
    public WritableDatabaseService _getHiddenFolder(String folderName, boolean create) throws DatabaseServiceException {
        if (this != rootService) { //hidden folders always at root
            return rootService.getHiddenFolder(folderName, create);
        }
        synchronized(getLock()) {
            LocalDatabaseService service = hiddenFolders.get(folderName);
            if(service == null) {
                try {
                    DirectoryRepository hiddenDirectory = localFolder.getHiddenDirectory(folderName);
                    service = new LocalDatabaseService(rootService, hiddenDirectory, true, null, rootUniqueId);
                    hiddenFolders.put(folderName, service);
                } catch (RepositoryException e) {
                    throw new DatabaseServiceException(e, "", false);
                }
            }
            return service;
        }
    }

    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        try {
            return localFolder.getChildNames();
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    /**
     * Returns the name produced by the folder's addElement.
     */
    public String addHiddenElement(Element newElement, ProgressListener progress) throws DatabaseServiceException {
        if(newElement == null) {
            throw new NullPointerException("addHiddenElement requires a non-null newElement");
        }
        try {
            return localFolder.addElement(newElement, progress, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    public void addHiddenElement(String name, Element newElement, ProgressListener progress) throws DatabaseServiceException {
        if(name == null) {
            throw new NullPointerException("addHiddenElement requires a non-null name");
        }
        if(newElement == null) {
            throw new NullPointerException("addHiddenElement requires a non-null newElement");
        }
        // The name "FolderViewDocument" is accepted and dropped without storing anything; folder
        // views are stored through setFolderViewDocument.
        if (name.equals("FolderViewDocument")) {
            return;
        }
        try {
            localFolder.addNamedElement(name, newElement, progress, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    public Element getHiddenElement(final String name, ProgressListener progress) throws DatabaseServiceException {
        if(name == null) {
            throw new NullPointerException("getHiddenElement requires a non-null elementName");
        }
        try {
            return localFolder.getElement(name, progress, true, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

     public String[] getHiddenElementNames() throws DatabaseServiceException {
        try {
            return localFolder.getEntryNames();
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    public void updateHiddenElement(String name, Element newElement, ProgressListener progress) throws DatabaseServiceException {
        if(name == null) {
            throw new NullPointerException("updateHiddenElement requires a non-null name");
        }
        if(newElement == null) {
            throw new NullPointerException("updateHiddenElement requires a non-null newElement");
        }
        try {
            localFolder.updateElement(name, newElement, progress, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    public void removeHiddenElement(String name) throws DatabaseServiceException {
        if(name == null) {
            throw new NullPointerException("removeHiddenElement requires a non-null name");
        }
        try {
            localFolder.removeEntry(name);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        try {
            return localFolder.containsUrn(urn);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    /**
     * Returns null when no folder holds the URN, and also when the holding folder is not indexed.
     */
    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        DirectoryRepository folderContainingDoc = (DirectoryRepository)localFolder.getFolderForUrn(urn);
        if(folderContainingDoc == null) {
            return null;
        }
        if(!folderContainingDoc.isIndexed()) {
            return null;
        }
        return folderContainingDoc.getDatabaseService();
    }

    /**
     * URNs that are not found are skipped. Every found document is reported with the same empty
     * property map, and the first repository failure aborts the remaining URNs.
     */
    public void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        Map<String, Object> props = new HashMap<String, Object>();
        for (URN urn : urns) {
            try {
                AnnotatedPluginDocument foundDoc = localFolder.getDocument(urn);
                if(foundDoc != null) {
                    callback.add(foundDoc, props);
                }
            } catch (RepositoryException e) {
                throw new DatabaseServiceException(e, "", false);
            }
        }
    }

    /**
     * Before waiting, a search index that is not busy is rebuilt immediately only in a
     * distribution build. The loop then polls every 100 ms and returns early once shutdown starts.
     * Finally the total time is logged if it exceeded one second.
     */
    public void waitForSearchIndexingToComplete() {
        long start = AppLog.startTiming();
        long waitSince = System.currentTimeMillis();
        long msgThreshold = 2000;
        boolean warned = false;

        if(!localFolder.isIndexBusy()) {
            //an invalid search index is rebuilt immediately in a distribution, but not when running from dev
            if (GeneiousEnvironment.isDistribution()) {
                AppLog.warning("Search index was invalid. Rebuilding search index now...");
                localFolder.commitIndex();
            }
            else {
                AppLog.warning("Running from dev - not rebuilding search index immediately (like would be done in a distribution) to avoid slowing down developers who regularly " +
                        "have Geneious crash and invalidate their search index.");
            }
        }

        while(localFolder.getIndexedCount() > 0 || !localFolder.isIndexBusy()) {
            ThreadUtilities.sleep(100);
            if(localFolder.isIndexBusy()) {
                // While the index is busy, progress is logged at most once per 2000 ms window, and
                // only when the index is not silent.
                if(System.currentTimeMillis() > waitSince + msgThreshold) {
                    waitSince = System.currentTimeMillis();
                    if(!localFolder.getSearchIndex().isSilent()) {
                        AppLog.log(1, "waiting for indexing to complete. "+localFolder.getIndexedCount()+" left ...");
                    }
                }
            }
            else if(!warned) {
                StackTraceElement[] stackTrace = new Throwable().getStackTrace();
                // Element 0 is this method, so element 1 is the caller named in the one-time
                // warning.
                StackTraceElement caller = stackTrace[1];
                AppLog.warning("Search index is invalid. This should only happen from dev versions. waitForSearchIndexingToComplete is likely to wait forever or until " +
                        "the user tries a manual search " + AppLog.describe(caller));
                warned = true;
            }
            if(hasShutdownOrStartedShuttingDown()) {
                return;
            }
        }
        AppLog.logIfSlow(start, 1000, " index documents");
    }

    public int getDocumentCount(boolean includeSubFolders) {
        return localFolder.getDocumentCount(includeSubFolders);
    }

    public void removeChildFolder(String name) throws DatabaseServiceException {
        removeChildFolder(name, ProgressListener.EMPTY);
    }

    /**
     * The child is looked up before the name is checked for "/". The listener is told of the
     * removal only when deleteSubFolder reports that it deleted the folder.
     */
    public void removeChildFolder(String name, ProgressListener progress) throws DatabaseServiceException {
        LocalDatabaseService index = (LocalDatabaseService)getChildService(name);
        if(name.contains("/")) {
            throw new DatabaseServiceException("Bad folder name: "+name, false);
        }
        if(index == null) {
            throw new DatabaseServiceException("There is no folder called: "+name, false);
        }
        if(!index.allowChangingFolderProperties()) {
            throw new DatabaseServiceException("That folder may not be deleted: "+name, false);
        }
        try {
            if(localFolder.deleteSubFolder(index.getLocalFolder().getPath(), progress)) {
                serviceListener.childServiceRemoved(index);
            }
        } catch (RepositoryException e) {
            throw new DatabaseServiceException("Failed to delete folder: "+name+" ("+e.getMessage()+")", false);
        }
    }

    public boolean saveDocument(AnnotatedPluginDocument document, boolean includeHiddenFields, ProgressListener progress) throws DatabaseServiceException {
        try {
            localFolder.removeDocument(document, !includeHiddenFields, progress);
            // A CONTENT_CHANGED event reaches the folder listener registered in initialize, which
            // schedules a tree-label refresh.
            localFolder.fireFolderChanged(localFolder, FolderListener.ChangeType.CONTENT_CHANGED);
            return true;
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e,"",false);
        }
    }

    public AnnotatedPluginDocument duplicateDocumentWithReferences(AnnotatedPluginDocument doc, ElementProvider originatingElementProvider, AtomicReference<Element> sourceDocumentReference, URN originatingRecord) throws DatabaseServiceException {
        return duplicateDocumentAndDealWithReferencedDocuments(doc, originatingElementProvider, sourceDocumentReference, originatingRecord);
    }

    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument doc, ProgressListener progress) throws DatabaseServiceException {
        try {
            return localFolder.addReferencedOnlyDocumentCopy(doc, progress);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e,"",false);
        }
    }

    @Override
    public boolean isReadOnly() {
        // Read-only is decided only by the folder's display name being exactly "ReadOnlyFolder".
        return getLocalFolder().getDisplayName().equals("ReadOnlyFolder");
    }

    /**
     * Unlike createChildFolder, an existing name is rejected before anything is created.
     * Afterwards the new service must be found by lookup, or the call throws.
     */
    public WritableDatabaseService createFolderViewFolder(String name, AnnotatedPluginDocument folderViewDocument) throws DatabaseServiceException {
        if(getChildService(name) != null) {
            throw new DatabaseServiceException("Folder "+name+" already exists", false);
        }
        addChildFolder(name, folderViewDocument);
        LocalDatabaseService newService = (LocalDatabaseService)getChildService(name);
        if(newService == null) {
            throw new DatabaseServiceException("Failed to create folder named "+name, false);
        }
        assert newService.getLocalFolder().getDatabaseService() == newService;
        return newService;
    }

    /**
     * Test hook: when set, setFolderViewDocument sleeps 2 seconds before storing the view.
     */
    static boolean slowRebuild = false;


    /**
     * After the view is stored, icons are refreshed because _getIcons adds an overlay for folders
     * with a view, and listeners are told that browsable contents changed.
     */
    public void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument, ProgressListener progress) throws DatabaseServiceException {
        if(slowRebuild) {
            ThreadUtilities.sleep(2000);
        }
        try {
            localFolder.setFolderViewDocument(folderViewDocument, progress);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e,"",false);
        }
        fireIconsChanged();
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.browsableContentsChanged();
        }
    }

    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        return localFolder.loadFolderView();
    }

    private static final String WHOLE_WORDS_OPTION="wholeWordsOnly";

    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument documentAndParsedProperties, ProgressListener progress, Map<String,Object> setProperties, URN originatingRecord) throws DatabaseServiceException {
        if (DebugFlags.simulateSlowDocumentOperations) {
            ThreadUtilities.sleep(1000);
        }

        try {
            AnnotatedPluginDocument newDocument = localFolder.addDocument(documentAndParsedProperties, setProperties, ProgressListener.EMPTY, originatingRecord);
            return newDocument;
        } catch(AddingToDeletedFolderException e) {
            throw new AddingToDeletedFolderDatabaseServiceException(e, e.getMessage(), false);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(),false);
        }
    }

    /**
     * The folder's lock; _getHiddenFolder and moveTo synchronize on it.
     */
    public Object getLock() {
        return localFolder.getLock();
    }

    /**
     * Per-document XML is written through the shared repository, so the result does not depend on
     * which folder's service is called.
     */
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument doc, String key, boolean hidden, Element elementToSave, ProgressListener progress) throws DatabaseServiceException {
        try {
            repository.writeDocument(doc, key, hidden, elementToSave, progress);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(),false);
        }
    }

    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument doc, String key, boolean hidden, ProgressListener progress) throws DatabaseServiceException {
        try {
            return repository.readDocument(doc, key, hidden, progress);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(),false);
        }
    }
    
    public List<String> getAdditionalPerDocumentXmlKeys(boolean hidden, ProgressListener progress) throws DatabaseServiceException {
        try {
            return repository.listAdditionalXml(hidden);
        } catch(RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(),false);
        }
    }

    public void fireIconsChanged() {
        GeneiousServiceListener localFolderServiceListener = getGeneiousServiceListener();
        if(localFolderServiceListener != null) {
            localFolderServiceListener.iconsChanged();
        }
    }

    protected String getAssignerForCreatingUrn() {
        return "";
    }

    /**
     * Goes through the repository root folder's service, so every service in the tree returns the
     * same root.
     */
    public WritableDatabaseService getPrimaryDatabaseRoot() {
        return localFolder.getRootFolder().getDatabaseService().getDatabaseRoot();
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean addAbstractMenus) {
        ExtendedSearchOption[] original = super.getExtendedSearchOptions(addAbstractMenus);

        ExtendedSearchOption[] modified = new ExtendedSearchOption[original.length + 1];
        System.arraycopy(original, 0, modified, 0, original.length);
        modified[original.length] = new CheckboxSearchOption(WHOLE_WORDS_OPTION, "Whole Words Only", true);
        return modified;
    }

    /**
     * A browse always counts as whole-words. Otherwise the checkbox value decides, and an absent
     * value counts as true.
     */
    public static boolean isWholeWordsOnly(Query query) {
        if(query.isBrowse()) return true;

        Object o = query.getExtendedOptionValue(WHOLE_WORDS_OPTION);
        if(o != null) {
            return (Boolean)o;
        }
        return true;
    }

    public void saveRepository() {
        repository.closeStore(false);
    }
}
