/*
 * Exposes a tree of on-disk document folders as a writable database service, with one instance per
 * folder and the service tree mirroring the folder tree. The public constructors build the root:
 * it opens the repository at the given location, wraps its projects folder, and builds a sibling
 * service for saved searches that stays out of the tree until something is added to it. Child
 * services copy the root's rootService, rootRepository and searchResultsService, and
 * refreshChildServices creates them when folders appear. initialize must finish before folders can
 * be created, and callers that need it wait by polling flags. Document, hidden-element and
 * per-document XML calls are passed to the repository, and each RepositoryException is rethrown as
 * a DatabaseServiceException.
 */
package com.nordedex.plugins.local;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.DebugOptions;
import com.nordedex.geneious.plugins.NordedexAction;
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
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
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
import com.nordedex.utilities.ConfigOptions;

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

/**
 * Each instance maps one DirectoryRepository folder onto one node of the service tree; the root
 * instance also owns the repository's start and shutdown.
 */
class LocalDatabaseService extends WritableDatabaseService {
    /**
     * The folder this service exposes; the constructor assigns it from its repository parameter
     * after root setup has replaced that parameter with the projects folder.
     */
    private DirectoryRepository repository = null;
    /**
     * False only for the root built by the public constructors; it decides whether initialize
     * starts the repository and _shutdown closes it.
     */
    private final boolean childRepository;
    /**
     * Set by initialize, so it is null before then; code that can run earlier checks it for null
     * first.
     */
    private GeneiousServiceListener serviceListener;
    /**
     * Shared by every service in the tree; per-document XML and index flushing always go through
     * it, whichever folder they are called on.
     */
    private DirectoryRepository rootRepository;
    private LocalDatabaseService rootService;
    /**
     * For the search-results service itself this copy is null, because the root assigns the field
     * only after that service's constructor has returned; _shutdown checks for null.
     */
    private LocalDatabaseService searchResultsService;
    /**
     * Becomes true only after the service has been announced through childServiceAdded;
     * refreshChildServices polls it for services that another call is still setting up.
     */
    private boolean childrenLoaded = false;
    /**
     * Turns license type changes into an icon refresh, and ignores them until initialize has
     * supplied a listener.
     */
    private final SimpleListener weakLicenseListener = new SimpleListener() {
        public void objectChanged() {
            if(serviceListener != null) {
                serviceListener.iconsChanged();
            }
        }
    };
    /**
     * Read and written only through the synchronized markInitialised and isInitialised; initialize
     * sets it on both its success path and its failure path.
     */
    private boolean initialised = false;
    /**
     * Passed unchanged to every child and hidden folder service built from this one.
     */
    private String rootUniqueId;


    /**
     * Builds a root service with the default unique id "LocalDocuments".
     */
    public LocalDatabaseService(final String databaseLocation) {
        this(null, null, false, databaseLocation, "LocalDocuments", false);
    }

    public LocalDatabaseService(final String databaseLocation, final String rootUniqueId) {
        this(null, null, false, databaseLocation, rootUniqueId, false);
    }

    public LocalDatabaseService getSearchResultsService() {
        return searchResultsService;
    }

    /**
     * A null parent means this is the root, which opens the repository. Any other parent makes
     * this a child that shares the root's objects and wraps the given folder. isHiddenFolder is
     * true only for folders made by _getHiddenFolder.
     */
    private LocalDatabaseService(LocalDatabaseService parent, Repository repository, boolean isChildRepository,
                                 String databaseLocation, String rootUniqueId, boolean isHiddenFolder) {
        this.rootUniqueId = rootUniqueId;
        if(parent == null) {
            Log.info("Initializing local database at '" + databaseLocation + "'");
            if(TestGeneious.isRunningTest()) {
                GeneralUtilities.println("Creating LocalDatabaseService at " + databaseLocation);
            }
            try {
                // Set before anything can fail, so the searchResultsService built below copies
                // this root from its parent.
                rootService = this;
                rootRepository = LocalFileStoreFactory.openRepository(databaseLocation);
                // This assigns the constructor parameter, which hides the field of the same name;
                // the field picks up the projects folder later, when the parameter is copied into
                // it.
                repository = rootRepository.getProjectsFolder();

                final DirectoryRepository searchResultsRepository = ((DirectoryRepository)repository).getSearchResultsRoot();
                // Built as a child of this root, so it shares the root's repository and root
                // service; its tree id is "SearchResults" rather than this root's id.
                searchResultsService = new LocalDatabaseService(this, searchResultsRepository, true, null, "SearchResults", false);
                // An empty search area starts hidden. The listener below shows it when the first
                // child service is added, provided the area is no longer empty. For example, the
                // first saved search adds a folder, the check fails, and the label is refreshed
                // once.
                if(isRepositoryEmpty(searchResultsRepository)) {
                    searchResultsService.visibleInTree = false;
                    searchResultsService.addGeneiousServiceListener(createChildServiceListener(new SimpleListener() {
                        public void objectChanged() {
                            // Testing visibleInTree first means later child additions do nothing
                            // once the service has been shown.
                            if(!searchResultsService.visibleInTree && !isRepositoryEmpty(searchResultsRepository)) {
                                searchResultsService.visibleInTree = true;
                                searchResultsService.getGeneiousServiceListener().serviceTreeLabelChanged();
                            }
                        }
                    }));
                }
            } catch (RepositoryException e) {
                // Any failure to open the store aborts construction with an unchecked exception,
                // so no half-built root service escapes.
                throw new RuntimeException("tellUser:Failed to initialise Local Documents: " + e.getMessage(), e);
            }

        } else {
            // Children inherit the root's shared objects, so every service in one tree reaches the
            // same root repository.
            rootService = parent.rootService;
            rootRepository = parent.rootRepository;
            searchResultsService = parent.searchResultsService;
        }
        

        childRepository = isChildRepository;
        // For the root this is the projects folder set up above; for a child it is the folder the
        // parent passed in.
        this.repository = (DirectoryRepository) repository;
        // Hidden folders are not registered as the database of their folder; every other service
        // registers itself, and that is what refreshChildServices later reads through getDatabase.
        if (!isHiddenFolder)
            this.repository.setLocalDatabase(this);

        License.addWeakLicenseTypeChangeListener(weakLicenseListener);
        // fieldsListener is a field initializer, so it has already been assigned when the
        // constructor body reaches this line.
        repository.addSearchListener(fieldsListener);
    }

    /**
     * A folder counts as empty only when it has no documents of its own, no files and no
     * subfolders in its entry store.
     */
    private boolean isRepositoryEmpty(DirectoryRepository repository) {
        return repository.getDocumentCount(false) == 0 && repository.getEntryStore().listFiles().isEmpty() && repository.getEntryStore().listFolders().isEmpty();
    }

    /**
     * Builds a listener that only reacts to a child service being added; each of its other
     * callbacks does nothing.
     */
    private GeneiousServiceListener createChildServiceListener(final SimpleListener listener) {
        return new GeneiousServiceListener() {
            public void nameChanged() {

            }

            public void statusChanged(ServiceStatus serviceStatus) {

            }

            public void serviceTreeLabelChanged() {

            }

            public void iconsChanged() {

            }

            public void childServiceAdded(GeneiousService childService) {
                listener.objectChanged();
            }

            public void childServiceRemoved(GeneiousService childService) {

            }

            public void setMessage(String message) {

            }
        };
    }

    /**
     * Cleared only by the root constructor when the search area starts empty, and set again by the
     * listener it installs.
     */
    private boolean visibleInTree = true;

    public boolean showInServiceTree() {
        // The config option can hide any service from the tree, whatever visibleInTree holds.
        if("false".equalsIgnoreCase(ConfigOptions.getValue("show-local-database"))) {
            return false;
        }
        return visibleInTree;
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    /**
     * Under this service's monitor, scans the subfolders and sorts each into one of three groups.
     * A folder deleted in the meantime is skipped. A folder that already has a service is noted as
     * pending. Any other folder gets a new child service. Outside the monitor it waits for the
     * pending services, then announces the new ones. serviceListener must be set by then, which
     * initialize guarantees before its own first call.
     */
    public void refreshChildServices() throws RepositoryException {
        List<LocalDatabaseService> newServices = new ArrayList<LocalDatabaseService>();
        List<LocalDatabaseService> pendingServices = new ArrayList<LocalDatabaseService>();
        synchronized (this) {
            if (repository != null) {

                for (String childFolderName : ((FolderContainer) repository).listFolders()) {
                    Repository childRepository = ((FolderContainer) repository).getSubfolder(childFolderName);

                    // A name can be listed and then deleted before the lookup, so a missing folder
                    // is skipped rather than treated as an error.
                    if (childRepository == null) {
                         Log.warning("Child folder " + childFolderName + " not found. It was probably deleted. This should only happen if a child folder (either this or a different one) was added a few milliseconds prior to this folder being deleted.");
                        continue;
                    }

                    // The constructor registers each new service on its folder, so a registered
                    // folder belongs to a service that this or a concurrent call has already made.
                    if (childRepository.getDatabase() != null) {
                        pendingServices.add((LocalDatabaseService) childRepository.getDatabase());
                        continue;
                    }

                    // Guards against making a second service for a folder that is already among
                    // this service's children.
                    boolean service_already_associated_with_folder = false;
                    for (GeneiousService s : getChildServices()) {
                        LocalDatabaseService ls = (LocalDatabaseService) s;
                        if (ls.getRepository() == childRepository)
                           service_already_associated_with_folder = true;
                    }
                    if (service_already_associated_with_folder)
                        continue;
                    LocalDatabaseService childService = new LocalDatabaseService(this, childRepository, true, null, rootUniqueId, false);
                    // Runs before the service is announced below, while this service's monitor is
                    // still held.
                    childService.repository.savePendingFolderDocument();
                    newServices.add(childService);
                }
            }
        }

        // wait for services that another call is still setting up
        for (LocalDatabaseService label : pendingServices) {
            // Polls every 50 ms, and logs only from the second pass on, so a wait that ends on its
            // first check is never logged.
            boolean waitedBefore = false;
            while (!label.childrenLoaded) {
                if (waitedBefore) {
                    Log.verbose("Waiting for previous createChildServices call to finish (that's interesting!)");
                }
                ThreadUtilities.sleep(50);
                waitedBefore = true;
            }
        }


        // Announced outside the monitor, so listener callbacks do not run while this service is
        // locked.
        for (LocalDatabaseService newService : newServices) {
            serviceListener.childServiceAdded(newService);
            // Set only after the announcement, so a concurrent call waiting on this service
            // resumes only once the service is in the tree.
            newService.childrenLoaded = true;
        }
    }

    public DirectoryRepository getRepository() {
        return repository;
    }

    public QueryField[] getSearchFields() {
        return repository.getSearchFields();
    }

    /**
     * Added in the constructor as a search listener on the repository, and passes each change on
     * as fieldsChanged to every database listener.
     */
    SimpleListener fieldsListener = new SimpleListener() {
        public void objectChanged() {
            for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
                listener.fieldsChanged();
            }
        }
    };

    private final static boolean supportsSearchIndex = true;
    private final static boolean supportsHiddenFolders = true;

    /**
     * Called from outside this class when the folder's hidden XML changes, and fires
     * hiddenElementsChanged on each database listener.
     */
    void notifyHiddenElementsChanged() {
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.hiddenElementsChanged();
        }
    }

    /**
     * The search-result adjuster given to the repository leaves every document's properties and
     * fields as they are.
     */
    @Override
    public void _retrieve(Query query, RetrieveCallback callback, URN[] previousResults) throws DatabaseServiceException {
        SearchResultPropertiesAdjuster searchResultsAdjuster = new SearchResultPropertiesAdjuster() {            
            public void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            }

            public void adjustPropertyFields(List<DocumentField> searchResultPropertyFields) {
            }
        };
        FolderViewDocument folderView = repository.getFolderView();
        // Columns and sort field are set on the callback before the search runs, so results arrive
        // into a table that is already set up. For example, a text search that is not a browse
        // gets the score column and sorts by score.
        callback.setPropertyFields(buildSearchResultFields(query, folderView), getResultsSortField(query, folderView));
        repository.search(query, callback, previousResults, searchResultsAdjuster, folderView);
    }

    /**
     * The counts include subfolders only when the node is collapsed. For example, a collapsed
     * folder "Data" holding 12 documents, 3 of them unread, gives "Data (12, <b>3 unread</b>)",
     * and the label is wrapped in italics when the folder's properties cannot be changed.
     */
    public String getServiceTreeLabel(boolean isExpanded, boolean showAdditionalInformation) {

        String folderName = repository.getDisplayName();
        if (!showAdditionalInformation)
            return folderName;

        int unreadCount = repository.getUnreadCount(!isExpanded);
        int allDocsCount = repository.getDocumentCount(!isExpanded);

        folderName += " (";
        folderName += allDocsCount;
        if(unreadCount > 0) {
            folderName += ", <b>" + unreadCount + " unread" + "</b>";
        }
        folderName += ")";
        if (!allowChangingFolderProperties())
            folderName = "<i>" + folderName + "</i>";
        return folderName;
    }

    /**
     * True when the root of this service's database is the search-results folder, so the Searches
     * node's descendants also count as search folders.
     */
    private boolean isSearchFolder() {
        return ((LocalDatabaseService) getDatabaseRoot()).repository.isSearchResultsFolder();
    }

    @Override
    public String getName() {
        // The Searches root itself has a fixed name; other folders get a "Search: " or "Folder: "
        // prefix and then their display name.
        if (repository.isSearchResultsFolder())
            return "Searches";
        String name = (isSearchFolder() ? ("Search: ") : "Folder: ") + getRepository().getDisplayName();
        return name;
    }

    /**
     * Chosen in the same order as getName: the Searches root first, then folders under it, then
     * ordinary folders.
     */
    public String getDescription() {
        String name = getRepository().getDisplayName();

        if (repository.isSearchResultsFolder())
            return "New searches are saved here";

        if (isSearchFolder())
            return "Search results from " + name;

        return name + " folder for storing your documents.";
    }

    /**
     * Builds HTML help in the same three cases, and words the context-menu gesture differently on
     * macOS.
     */
    public String _getHelp() {
        StringBuilder sb = new StringBuilder();
        String searchText = "Searches are not deleted automatically but it is recommended that you save any searches you wish to keep by moving or dragging the search folder to your local folders.<br><br>" +
                "All the searches which have not been saved to the local folders can be deleted by " +
                (SystemUtilities.isMac()?"holding ctrl and clicking ":"right-clicking ")+"on the \"Searches\" root folder and selecting \"Delete all searches\".";
        if (repository.isSearchResultsFolder()) {
            sb.append("New searches are saved in a new folder below this one.<br><br>");
            sb.append(searchText);
        } else  if (isSearchFolder()) {
            sb.append("This folder contains the results from a search of a public database or sequence database.<br><br>");
            sb.append(searchText);
        } else {
            sb.append("This folder is part of your ");
            sb.append("Local Documents");
            sb.append(" service. This service is used for the permanent local storage of documents that you have:<br><br>");
            sb.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's shared folder<br>");
            sb.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>");
            sb.append("&nbsp;&#149;&nbsp;imported via File -> Import<br>");

            sb.append("<br>You can copy documents from an external database to a local folder ");
            sb.append("by copying and pasting.  Copy and paste are available from the Edit menu. ");
            sb.append("You can also drag documents directly from the document table to the desired folder.");
            sb.append("<br><br>");
            sb.append("Local folders can be created, deleted, renamed and moved by ");
            sb.append(SystemUtilities.isMac()?"holding ctrl and clicking":"right-clicking");
            sb.append(" on the appropriate folder in the Sources panel.");
            sb.append("<br><br>");
        }
        return sb.toString();
    }

    /**
     * Puts the search icon over the plain folder icon for the Searches root, and, once initialize
     * has finished, for any folder that has a folder view.
     */
    public Icons _getIcons() {
        Icons overlay = null;

        if (repository.isSearchResultsFolder()) {
            overlay = StandardIcons.search.getIcons();
        }

        if(initialised && repository.hasFolderView()) {
            overlay = StandardIcons.search.getIcons();
        }

        Icons result = StandardIcons.folder.getIcons();
        if(overlay != null) {
            result = new OverlayIcons(result, new Icons[]{overlay});
        }

        return result;
    }

    public String getFolderName() {
        return repository.getDisplayName();
    }

    protected String getRootUniqueId() {
        return rootUniqueId;
    }

    /**
     * Rebuild Index is offered only on the database root; Delete all searches is offered only on
     * the Searches root.
     */
    public List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();

        if(getDatabaseRoot() == this) {
            result.add(rebuildIndexAction);
        }

        if (repository.isSearchResultsFolder()) {
            GeneiousAction removeAction = new GeneiousAction("Delete all searches") {

                public void actionPerformed(ActionEvent e) {
                    // The runnable cannot throw a checked exception, so it stores a failure here
                    // for the error dialog shown afterwards.
                    final AtomicReference<DatabaseServiceException> ref = new AtomicReference<DatabaseServiceException>();
                    Runnable run = new Runnable() {
                        public void run() {
                            // The try surrounds the whole loop, so the first folder that fails to
                            // delete stops the rest.
                            try {
                                for (GeneiousService c : getChildServices()) {
                                    LocalDatabaseService ds = (LocalDatabaseService) c;
                                    removeChildFolder(ds.getFolderName());
                                }
                            } catch (DatabaseServiceException ex) {
                                ex.printStackTrace();
                                ref.set(ex);
                            }
                        }
                    };
                    new DelayDialog(GuiUtilities.getMainFrame(), run, "Deleting all searches", true);
                    if (ref.get() != null) {
                        ErrorUtilities.showError("Can't delete all search folders", ref.get());
                    }
                }

            };
            removeAction.setInPopupMenu(true);
            // Enabled according to whether there are any saved searches at the time the action
            // list is built.
            removeAction.setEnabled(getChildServices().size() > 0);
            result.add(removeAction);
        }

        return result;
    }

    /**
     * Rebuilds the search index of the repository this service wraps.
     */
    private final GeneiousAction rebuildIndexAction = new NordedexAction(new GeneiousActionOptions("Rebuild Index", "Reindex all documents in the database").setInPopupMenu(true, 1.0)) {
        @Override
        public void actionDone(ActionEvent e) {
            repository.rebuildSearchIndex();
        }
    };




    /**
     * Order matters here. The listener is stored first, because refreshChildServices announces
     * children through it. The child listener is added before the first scan, so folders created
     * afterwards are also picked up. Only the root starts the repository, after its children
     * exist. The flag is set last, once everything else is done.
     */
    @Override
    public void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        serviceListener = listener;
        final Runnable serviceTreeLabelUpdate = new Runnable() {
            public void run() {
                listener.serviceTreeLabelChanged();
            }
        };
        repository.addChildListener(new RepositoryListener() {
            @Override
            public void repositoryChanged(Repository r, ChangeType changeType) {
                // Label updates are queued through CallSoon; a folder creation also triggers a
                // rescan for new child services.
                CallSoon.add(serviceTreeLabelUpdate);
                try {
                    if(changeType == ChangeType.CHILD_CREATED) {
                        refreshChildServices();
                    }
                } catch (RepositoryException e) {
                    ErrorUtilities.showError("An error occurred while loading your local database. It is recommended" +
                                                "you restart " + ApplicationInfo.getApplicationName(), e);
                }
            }
        });

        if (repository.hasFolderView()) {
            listener.iconsChanged();
        }

        try {
            refreshChildServices();
        } catch (RepositoryException e) {
            ErrorUtilities.showError("An error occurred while loading your local database. It is recommended" +
                    "you restart " + ApplicationInfo.getApplicationName(), e);
            // On a failed first scan the service is marked unavailable but still marked
            // initialised, so threads polling waitUntilInitialised do not spin forever.
            listener.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
            markInitialised();
            return;
        }

        if (!childRepository) {
            repository.startRepository();
        }

        Log.debug("service " + getName() + " has finished initialising");

        markInitialised();
    }

    @Override
    public void _shutdown() {
        // Shutting down any service also shuts down the root and the search-results service; the
        // has-shut-down checks stop these calls from triggering each other again.
        if (rootService != null && !rootService.hasShutdownOrStartedShuttingDown()) {
            rootService.shutdown();
        }
        if (searchResultsService != null && !searchResultsService.hasShutdownOrStartedShuttingDown()) {
            searchResultsService.shutdown();
        }
        // Only the root closes the repository, because child services share it.
        if (!childRepository) {
            repository.shutdown();
        }
    }

    /**
     * renameTo returning false is taken to mean the name is taken. On success the parent's
     * listener is told this service was removed.
     */
    public void renameFolder(String newName) throws DatabaseServiceException {
        boolean succeeded;
        try {
            succeeded = repository.renameTo(newName);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e.getMessage(), false);
        }
        if (!succeeded) {
            throw new DatabaseServiceException("Could not rename folder because the name already exists", false);
        }
        ((LocalDatabaseService) getParentService()).serviceListener.childServiceRemoved(this);
    }

    public Repository getRepositoryRoot() {
        return rootRepository;
    }

    /**
     * Creates the named subfolder and waits for its service to initialise.
     * Returns false if the folder already existed or could not be created during shutdown.
     */
    private boolean createFolder(String name, AnnotatedPluginDocument folderViewDocument) throws DatabaseServiceException {
        // Precondition: initialize must have finished on this service, otherwise it throws.
        if (!isInitialised()) {
            throw new RuntimeException("Cannot create a new folder on uninitialized database :" + getUniqueID());
        }

        // A null name creates nothing and returns false.
        if (name != null) {
            // The checks run in order and a later match replaces an earlier reason. For example,
            // "notes.zip" passes the first checks and fails with "Folder name may not end with
            // .zip".
            String reason = FileUtilities.isFileNameAllowed(name);
            if (name.trim().equals("")) {
                reason = "Folder name cannot be empty";
            }
            if (name.toLowerCase().endsWith(".xml")) {
                reason = "Folder name may not end with .xml";
            }
            if (name.toLowerCase().endsWith(".zip")) {
                reason = "Folder name may not end with .zip";
            }
            if (reason != null) {
                throw new DatabaseServiceException("Can't create folder '" + name + "'. Invalid name: "+reason, false);
            }
            // An existing child is not an error: the call waits for that child to initialise and
            // returns false.
            LocalDatabaseService child = (LocalDatabaseService) getChildService(name);
            if (child != null) {
                Log.debug(getFullPath() + ": Folder(" + name + ") already exists. Waiting for initialization");
                child.waitUntilInitialised();
                return false;
            }
            try {
                Log.debug(getFullPath() + ": Folder("+name+") doesn't exist. Creating now");
                repository.getSubfolder(name, true, folderViewDocument);
                // The rescan builds the new child service; the wait below returns only after that
                // child's own initialize has marked it initialised.
                refreshChildServices();
                LocalDatabaseService ds = (LocalDatabaseService) getChildService(name);
                ds.waitUntilInitialised();
                return true;
            } catch (RepositoryException e) {
                if (!hasShutdownOrStartedShuttingDown()) {
                    String displayMessage = e.getMessage();
                    // Messages are given one "Can't create folder" prefix. For example, "disk
                    // full" becomes "Can't create folder: disk full", while a message already
                    // starting with that phrase is kept as it is.
                    if (!(displayMessage != null && displayMessage.toLowerCase().startsWith("can't create folder"))) {
                        displayMessage = "Can't create folder: " + displayMessage;
                    }
                    throw new DatabaseServiceException(e, displayMessage, false);
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    private synchronized void markInitialised() {
        initialised = true;
    }

    private synchronized boolean isInitialised() {
        return initialised;
    }

    /**
     * Polls every 50 ms with no time limit, so it returns only once initialize has set the flag.
     */
    private void waitUntilInitialised() {
        while (!isInitialised()) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Depth first: waits for this service, then recurses into each child service listed at that
     * point.
     */
    private void waitForChildrenInitialised() {
        waitUntilInitialised();
        for (GeneiousService child : getChildServices()) {
            LocalDatabaseService ds = (LocalDatabaseService) child;
            ds.waitForChildrenInitialised();
        }
    }

    public String getRepositoryName() {
        return repository.getDisplayName();
    }


    /**
     * True when the searchType option is present and is anything other than "Text Search".
     */
    private boolean isNonTextSearch(Query query) {
        return (query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search"));
    }

    /**
     * Choice order: a non-text search sorts by e-value, any other non-browse query by score, and a
     * browse by the folder view's default field, or by nothing when there is no folder view.
     */
    private DocumentField getResultsSortField(Query query, FolderViewDocument folderView) {
        if (isNonTextSearch(query)) {
            return LocalSearchRetrieval.eValueField;
        }
        if(!query.isBrowse()) {
            return LocalSearchRetrieval.scoreField;
        }
        if(folderView != null) {
            return folderView.getFolderView().getDefaultSortingField();
        }
        return null;
    }

    /**
     * Builds the score or e-value column, then the location column, then the folder view's
     * columns. A folder-view field whose code is already present is skipped, so no column appears
     * twice.
     */
    private List<DocumentField> buildSearchResultFields(Query query, FolderViewDocument folderView) {
        List<DocumentField> result = new ArrayList<DocumentField>();
        if (isNonTextSearch(query)) {
            result.add(LocalSearchRetrieval.eValueField);
        } else if(!query.isBrowse()) {
            result.add(LocalSearchRetrieval.scoreField);
        }
        // The location column is added when the repository says the query covers subfolders.
        boolean shouldShowDatabaseLocationField = repository.isIncludeSubfolders(query);
        if (shouldShowDatabaseLocationField) {
            result.add(DocumentField.DATABASE_LOCATION_FIELD);
        }

        if(folderView != null) {
            Set<String> documentFieldCodes = new HashSet<String>();
            for (DocumentField field : result) {
                documentFieldCodes.add(field.getCode());
            }
            for (DocumentField field : folderView.getFolderView().getPropertyFields()) {
                if(!documentFieldCodes.contains(field.getCode())) {
                    result.add(field);
                }
            }
        }

        return result;
    }

    /**
     * Finds the LocalDatabaseService, in the tree below the starting service, whose repository is the given one.
     *
     * @param repository      the repository to look for
     * @param startingService the service at which to start the search
     * @return the database service of the repository or null
     */
    public static LocalDatabaseService findServiceForRepository(Repository repository, LocalDatabaseService startingService) {
        if (startingService.getRepository() == repository) {
            return startingService;
        }
        for (GeneiousService aLabel : startingService.getChildServices()) {
            LocalDatabaseService foundService =
                findServiceForRepository(repository, (LocalDatabaseService) aLabel);
            if (foundService != null) {
                return foundService;
            }
        }
        return null;
    }

    /**
     * The deleted-folder case is caught before the general one, so callers receive the more
     * specific exception subtype.
     */
    public AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return repository.addDocument(annotatedDocument, progressListener);
        } catch (AddingToDeletedFolderException e) {
            throw new AddingToDeletedFolderDatabaseServiceException(e, e.getMessage(), false);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Fails when the document is in no folder of the local database, and returns false without
     * moving it when it is already in this folder.
     */
    public boolean _moveDocument(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            URN urn = annotatedDocument.getURN();
            Repository existingRepository = repository.getFolderContaining(urn);
            if (existingRepository == null) {
                throw new DatabaseServiceException("document with URN '" + urn + "' is not in the local database", false);
            }
            
            if (existingRepository == repository)
                return false;
            existingRepository.moveDocument(annotatedDocument, repository);
            return true;
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    public void _removeDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        // A debug option slows the operation down by one second.
        if (DebugOptions.slowDatabaseOperations) {
            ThreadUtilities.sleep(1000);
        }
        try {
            repository.removeDocument(document);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Returns whatever child service has the name afterwards, so asking for an existing folder
     * returns that folder's service instead of failing.
     */
    public WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException {
        Log.debug(getFullPath() + ": createChildFolder("+folderName+")");
        createFolder(folderName, null);
        WritableDatabaseService result = getChildService(folderName);
        if (result == null) {
            throw new DatabaseServiceException("Can't create folder: " + folderName, false);
        }

        return result;
    }

    /**
     * Tells the listeners of this service that its hidden elements (the XML stored with it) have
     * changed.
     */
    void fireXmlChanged() {
        for (com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.hiddenElementsChanged();
        }
    }

    /**
     * Called when the folder view document of this folder was removed: the folder icon, which
     * shows whether there is a folder view, changes.
     */
    void clearFolderViewDocument() {
        // Before initialize there is no listener and the icon refresh is skipped.
        if (serviceListener != null) {
            serviceListener.iconsChanged();
        }
    }

    /**
     * @return why this folder can't be moved into the destination, or null if nothing here prevents it
     */
    private String getReasonCantMoveTo(WritableDatabaseService destination) {
        if (destination == this) {
            return "A folder can't be moved into itself";
        }
        if (!allowChangingFolderProperties()) {
            return "The folder \"" + getFolderName() + "\" can't be moved";
        }
        if (destination instanceof LocalDatabaseService && getRepository().isAncestorOf(((LocalDatabaseService) destination).getRepository())) {
            return "A folder can't be moved into one of its own subfolders";
        }
        return null;
    }

    @Override
    public boolean canMoveTo(WritableDatabaseService xdestination) {
        if (xdestination instanceof LocalDatabaseService) {
            if (getReasonCantMoveTo(xdestination) == null) {
                LocalDatabaseService destination = (LocalDatabaseService) xdestination;
                return getRepository().canMoveTo(destination.getRepository());
            }
        }
        return false;
    }

    @Override
    public void moveTo(final WritableDatabaseService xdestination) throws DatabaseServiceException {
        String reasonCantMoveTo = getReasonCantMoveTo(xdestination);
        if (reasonCantMoveTo != null) {
            throw new DatabaseServiceException(reasonCantMoveTo, false);
        }
        if (!(xdestination instanceof LocalDatabaseService)) {
            throw new DatabaseServiceException("Can't move folder to a different database", false);
        }

        final LocalDatabaseService destination = (LocalDatabaseService) xdestination;
        // make sure the destination's child services are set up before moving into it
        destination.waitForChildrenInitialised();
        try {
            synchronized (this) {
                // Locks are taken in the order service, then repository, around the three steps
                // that change the tree.
                synchronized (getRepository().getLockObject()) {
                    getRepository().moveTo(destination.getRepository());
                    ((LocalDatabaseService) getParentService()).serviceListener.childServiceRemoved(this);
                    destination.refreshChildServices();
                }
            }
            // wait for the services created for the moved folders
            destination.waitForChildrenInitialised();
            destination.getRepository().warnIfMovesPending();
        } catch (RepositoryException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e.getMessage(), false);
        }
    }

    /**
     * Hidden folder services keyed by name; only the root instance fills this map, and only while
     * holding getLock.
     */
    private final Map<String, LocalDatabaseService> hiddenFolders = new HashMap<String, LocalDatabaseService>();

    @Override
    public WritableDatabaseService _getHiddenFolder(final String name, boolean perUserFolder) throws DatabaseServiceException {
        if (this != rootService) {
            return rootService.getHiddenFolder(name, perUserFolder);
        } else {
            synchronized (this.getLock()) {
                LocalDatabaseService databaseService = hiddenFolders.get(name);
                if (databaseService == null) {
                    try {
                        DirectoryRepository subfolder = repository.getTopLevelFolder(name);
                        // Built with isHiddenFolder true, so the folder is not registered with
                        // this service as its database.
                        databaseService = new LocalDatabaseService(this, subfolder, true, null, rootUniqueId, true);
                        hiddenFolders.put(name, databaseService);
                    } catch (RepositoryException e) {
                        throw new DatabaseServiceException(e, "", false);
                    }
                }
                return databaseService;
            }
        }
    }

    /**
     * Lists the names of this repository's child folders.
     */
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        try {
            return repository.listChildFolderNames();
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public String addHiddenElement(Element element, ProgressListener progressListener) throws DatabaseServiceException {
        if (element == null) {
            throw new NullPointerException("addHiddenElement requires a non-null newElement");
        }

        try {
            return repository.addXml(element, progressListener, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public void addHiddenElement(String elementName, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        if (elementName == null) {
            throw new NullPointerException("addHiddenElement requires a non-null name");
        }
        if (element == null) {
            throw new NullPointerException("addHiddenElement requires a non-null newElement");
        }

        // An element with this name is accepted without error but not stored.
        if(elementName.equals("FolderViewDocument")) {
            // the folder view element is not stored as a hidden element
            return;
        }
        try {
            repository.storeXml(elementName, element, progressListener, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }
    @Override
    public Element getHiddenElement(String elementName, ProgressListener progressListener) throws DatabaseServiceException {
        if (elementName == null) {
            throw new NullPointerException("getHiddenElement requires a non-null elementName");
        }
        try {
            return repository.getElement2(elementName, progressListener, true, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    /**
     * The names of hidden elements are the document ids the repository lists.
     */
    public String[] getHiddenElementNames() throws DatabaseServiceException {
        try {
            return repository.listDocumentIds();
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }
    @Override
    public void updateHiddenElement(String name, Element newElement, ProgressListener progressListener)  throws DatabaseServiceException {
        if (name == null) {
            throw new NullPointerException("updateHiddenElement requires a non-null name");
        }
        if (newElement == null) {
            throw new NullPointerException("updateHiddenElement requires a non-null newElement");
        }

        try {
            repository.putDocumentXml(name, newElement, progressListener, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    public void removeHiddenElement(String elementName) throws DatabaseServiceException {
        if (elementName == null) {
            throw new NullPointerException("removeHiddenElement requires a non-null name");
        }
        try {
            repository.removeXmlById(elementName);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        try {
            return repository.containsDocument(urn);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    /**
     * Asks only whether the document is loaded in this folder, unlike the call above, which
     * searches the whole database.
     */
    public boolean containsDocumentInThisFolder(URN urn) throws DatabaseServiceException {
        return repository.isDocumentLoaded(urn);
    }

    /**
     * Returns null when no folder holds the document, and also when the folder holding it is not
     * protected; only protected folders report their service.
     */
    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        DirectoryRepository folderWithDoc = (DirectoryRepository) repository.getFolderContaining(urn);
        if (folderWithDoc == null)
            return null;
        if (!folderWithDoc.isProtectedFolder())
            return null;
        return folderWithDoc.getDatabase();
    }

    /**
     * URNs that the repository cannot find are skipped. Every document is added with the same
     * empty map, and the first repository error stops the whole call.
     */
    public void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        HashMap<String, Object> adHocData = new HashMap<String, Object>();
        for (URN u : urns) {
            try {
                AnnotatedPluginDocument doc = repository.getDocument(u);
                if (doc != null) {
                    callback.add(doc, adHocData);
                }
            } catch (RepositoryException e) {
                throw new DatabaseServiceException(e, "", false);
            }
        }
    }

    /**
     * Waits until the search index has caught up with the documents in the database,
     * or until the service starts shutting down.
     *
     * @param forDocumentTypeFieldQuery true allows up to 10000 documents to still be waiting for indexing
     */
    public void waitForSearchIndexingToComplete(boolean forDocumentTypeFieldQuery) {
        long startMs = Log.startTiming();
        boolean missingIndexWarningDone = false;
        long lastMessage = System.currentTimeMillis();
        if (!this.repository.isIndexing()) {
            if (ApplicationInfo.isDistribution() || TestGeneious.isRunningTest()) {
                Log.warning("Search index was invalid. Rebuilding search index now...");
                this.repository.flushIndex();
            } else {
                Log.warning("Running from dev - not rebuilding search index immediately (like would be done in a distribution) to avoid slowing down developers who regularly have Geneious crash and invalidate their search index.");
            }
        }

        // Zero means the call waits until no document is left to index.
        int maxDocToIndex = forDocumentTypeFieldQuery ? 10000 : 0;

        // allow up to maxDocToIndex documents to still be waiting for indexing
        while (this.repository.getIndexedCount()>maxDocToIndex && this.repository.isIndexing()) {
            ThreadUtilities.sleep(100);

            if (!this.repository.isIndexing()) {
                if (!missingIndexWarningDone) {
                    // Frame 1 is the caller of this method, so the warning names who is waiting.
                    StackTraceElement ste = new Throwable().getStackTrace()[1];
                    Log.warning("Search index is invalid. This should only happen from dev versions. waitForSearchIndexingToComplete is likely to wait forever or until the user tries a manual search " + Log.describe(ste));
                    missingIndexWarningDone = true;
                }
            } else if (System.currentTimeMillis() > lastMessage +2000) {
                lastMessage = System.currentTimeMillis();
                if (!this.repository.isIdle())
                    Log.log(1, "waiting for indexing to complete. " + this.repository.getIndexedCount() + " left ...");
            }

            if (hasShutdownOrStartedShuttingDown())
                return;
        }

        Log.logElapsedIfSlow(startMs, 1000, " index documents");
    }

    @Override
    public int getDocumentCount(boolean includeSubFolders) {
        return repository.getDocumentCount(includeSubFolders);
    }

    public void removeChildFolder(String name) throws DatabaseServiceException {
        removeChildFolder(name, ProgressListener.EMPTY);
    }

    /**
     * Checked in order: the name contains no slash, a child of that name exists, and the folder
     * may be changed. The listener is told about the removal only when removeFolder reports that
     * it removed the folder.
     */
    public void removeChildFolder(String name, ProgressListener progressListener) throws DatabaseServiceException {
        LocalDatabaseService database = (LocalDatabaseService) getChildService(name);
        if (name.contains("/")) {
            throw new DatabaseServiceException("Bad folder name: " + name, false);
        }
        if (database == null) {
            throw new DatabaseServiceException("There is no folder called: " + name, false);
        }
        if (!database.allowChangingFolderProperties()) {
            throw new DatabaseServiceException("That folder may not be deleted: " + name, false);
        }
        try {
            if (repository.removeFolder(database.getRepository().getPath(), progressListener)) {
               serviceListener.childServiceRemoved(database);
            }
        } catch (RepositoryException e) {
            throw new DatabaseServiceException("Failed to delete folder: " + name + " (" + e.getMessage() + ")", false);
        }
    }

    public boolean saveDocument(AnnotatedPluginDocument apd, boolean onlyAnnotatedDocumentHasChanged, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            // The second argument is the inverse of the flag, so it is true when more than the
            // annotated document has changed.
            repository.updateDocumentEntry(apd, !onlyAnnotatedDocumentHasChanged, progressListener);
            repository.notifyChanged(repository, RepositoryListener.ChangeType.CONTENT_CHANGED);
            return true;
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    public AnnotatedPluginDocument duplicateDocumentWithReferences(AnnotatedPluginDocument document, ElementProvider elementFetcher, AtomicReference<Element> ref, URN referencedBy) throws DatabaseServiceException {
        return duplicateDocumentAndDealWithReferencedDocuments(document, elementFetcher, ref);
    }

    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return repository.copyDocumentToDatabase(annotatedDocument, progressListener);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    // folders whose names contain these markers get restricted behaviour
    public boolean canEditDocuments() {
        // For example, a folder whose display name contains "ReadOnlyFolder" is read-only.
        return !getRepository().getDisplayName().contains("CantEditDocuments");
    }

    public boolean isReadOnly() {
        return getRepository().getDisplayName().contains("ReadOnlyFolder");
    }

    @Override
    public boolean canModifySubFolders() {
        return !getRepository().getDisplayName().contains("CantModifySubFolders");
    }

    /**
     * Unlike createChildFolder, an existing name is an error here.
     */
    public WritableDatabaseService createFolderViewFolder(String name, AnnotatedPluginDocument folderViewDocument) throws DatabaseServiceException {
        if (getChildService(name) != null) {
            throw new DatabaseServiceException("Folder " + name + " already exists", false);
        }
        createFolder(name, folderViewDocument);
        final LocalDatabaseService child = (LocalDatabaseService)getChildService(name);
        if(child == null) {
            throw new DatabaseServiceException("Failed to create folder named " + name, false);
        }

        assert child.getRepository().getDatabase() == child;
        return child;
    }

    /**
     * A debug switch that delays each folder view update by two seconds.
     */
    static boolean slowFolderViewUpdates = false;
    @Override
    public void setFolderViewDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        if(slowFolderViewUpdates) {
            ThreadUtilities.sleep(2000);
        }
        try {
            repository.setFolderViewDocument(document, progressListener);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
        // Refreshed after the store succeeds, because the folder icon and the browsable contents
        // both depend on the folder view.
        refreshIcons();
        for (DatabaseServiceListener databaseServiceListener : getDatabaseServiceListeners()) {
            databaseServiceListener.browsableContentsChanged();
        }
    }

    @Override
    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        return repository.loadFolderViewDocument();
    }

    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument documentToCopy, final ProgressListener progressListener, Map<String, Object> properties, URN newDocumentURN) throws DatabaseServiceException {
        if (DebugOptions.slowDatabaseOperations) {
            ThreadUtilities.sleep(1000);
        }
        try {
            return repository.addDocument(documentToCopy, properties, ProgressListener.EMPTY, newDocumentURN);
        } catch (AddingToDeletedFolderException e) {
            throw new AddingToDeletedFolderDatabaseServiceException(e, e.getMessage(), false);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Used for synchronisation
     */
    public Object getLock() {
        return repository.getLockObject();
    }

    @Override
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument doc, String key, boolean perUser, Element xml, ProgressListener progress) throws DatabaseServiceException {
        try {
            rootRepository.storeDocument(doc, key, perUser, xml, progress);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    @Override
    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument doc, String key, boolean perUser, ProgressListener progress) throws DatabaseServiceException {
        try {
            return rootRepository.loadDocumentXml(doc, key, perUser, progress);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    @Override
    public List<String> getAdditionalPerDocumentXmlKeys(boolean perUser, ProgressListener progress) throws DatabaseServiceException {
        try {
            return rootRepository.listAdditionalXml(perUser);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    public void refreshIcons() {
        GeneiousServiceListener gsl = getGeneiousServiceListener();
        if (gsl != null) {
            gsl.iconsChanged();
        }
    }

    protected String getAssignerForCreatingUrn() {
        return ".";
    }

    /**
     * Goes through the projects folder's service, so every service in the tree, the search-results
     * one included, resolves to the same root.
     */
    public WritableDatabaseService getPrimaryDatabaseRoot() {
        WritableDatabaseService dbService = repository.getProjectsFolder().getDatabase();
        return dbService.getDatabaseRoot();
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isAdvancedSearch) {
        ExtendedSearchOption[] baseOptions = super.getExtendedSearchOptions(isAdvancedSearch);
        ExtendedSearchOption[] options = new ExtendedSearchOption[baseOptions.length + 1];
        System.arraycopy(baseOptions, 0, options, 0, baseOptions.length);
        options[baseOptions.length] = new CheckboxSearchOption(WHOLE_WORDS_OPTION, "Whole Words Only", true);
        return options;
    }

    private static final String WHOLE_WORDS_OPTION = "wholeWordsOnly";
    /**
     * A browse always counts as a whole-words search, and so does a query in which the option was
     * never set.
     */
    public static boolean isWholeWordsSearch(Query query) {
        if(query.isBrowse()) {
            return true;
        }
        Object value = query.getExtendedOptionValue(WHOLE_WORDS_OPTION);
        if(value != null) {
            return (Boolean)value;
        }
        return true;
    }

    public void flushIndex() {
        // Calls closeDatabase(false) on the shared root repository, whichever service it is called
        // on.
        rootRepository.closeDatabase(false);
    }
}
