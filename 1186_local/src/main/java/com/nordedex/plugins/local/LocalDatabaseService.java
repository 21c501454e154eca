/*
 * Presents a folder tree kept in a local store as a writable document service, with one instance
 * per folder. The constructor with no parent opens the store at a given location and builds a
 * companion instance for search results as its child. Every instance built with a parent copies
 * the parent's root instance, store handle and search-results instance. Child folder instances are
 * made by loadChildServices, which runs during initialize and whenever the folder reports
 * CHILD_CREATED, and they are announced to the tree through the service listener. Most document,
 * folder and hidden-element calls forward to the folder object and rewrap RepositoryException as
 * DatabaseServiceException, while a synchronized initialized flag lets folder creation and moves
 * block until a folder has finished initialize.
 */
package com.nordedex.plugins.local;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.G;
import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.common.privateapi.p;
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
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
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

/**
 * Writable database service backed by a local folder repository.
 */
class LocalDatabaseService extends WritableDatabaseService {


    /**
     * Folder object this instance wraps. The constructor sets it, from database.n() for the root
     * and from the argument for any instance with a parent.
     */
    private c repository = null;
    /**
     * False only for instances made by the public constructors, and only those run repository.k()
     * in initialize and repository.O() in _shutdown.
     */
    private final boolean isChildRepository;
    /**
     * Assigned in initialize. loadChildServices announces new children through it, and
     * renameFolder, moveTo and removeChildFolder reach it on the parent, so those paths need
     * initialize to have run first.
     */
    private GeneiousServiceListener serviceListener;
    /**
     * Store handle shared by every instance of one tree; the per-document XML methods and
     * refreshIndex go through it rather than through the folder.
     */
    private c database;
    /**
     * The instance made by a public constructor; _getHiddenFolder forwards to it and _shutdown
     * shuts it down.
     */
    private LocalDatabaseService rootService;
    private LocalDatabaseService searchResultsService;
    /**
     * Set by the loadChildServices pass that announced this instance; passes that find the folder
     * already serviced wait until it turns true.
     */
    private boolean childServicesCreated = false;
    /**
     * Kept in a field so that this instance holds a strong reference to the listener it registers
     * for license type changes, which it turns into an icon refresh.
     */
    private final SimpleListener licenseListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            // Null until initialize runs, so license changes before then are dropped.
            if(serviceListener != null) {
                serviceListener.iconsChanged();
            }
        }
    };
    /**
     * Read and written only through the synchronized accessors. It is set at the end of initialize
     * on both the success and failure paths, and _getIcons consults repository.I() only once it is
     * set.
     */
    private boolean initialized = false;
    /**
     * Folder children and hidden folders inherit this value, while the search-results instance is
     * given "SearchResults".
     */
    private String rootUniqueId;

    public LocalDatabaseService(String databaseLocation) {
        // Passes a null hardLinksEnabled through to E.a.
        this(databaseLocation, (Boolean)null);
    }

    public LocalDatabaseService(String databaseLocation, Boolean hardLinksEnabled) {
        // No parent is given, so the private constructor takes the root path and opens the store.
        this(null, null, false, databaseLocation, "LocalDocuments", false, hardLinksEnabled);
    }

    /**
     *
     * @param databaseLocation
     * @param rootUniqueId - almost certainly, use "LocalDocuments".
     */
    public LocalDatabaseService(String databaseLocation, String rootUniqueId) {
        this(null, null, false, databaseLocation, rootUniqueId, false, null);
    }

    /**
     * Returns the instance created by the root. Instances built from the root share it, but the
     * search-results instance itself holds null here, because it copies the root's field before
     * the root assigns it.
     */
    public LocalDatabaseService getSearchResultsService() {
        return searchResultsService;
    }

    /**
     * A null parent makes this instance the root: databaseLocation is opened and the
     * search-results child is built. With a parent, databaseLocation is ignored and the root,
     * store and search-results instance are copied from it. Both paths then store the folder and
     * register the license and field-change listeners.
     */
    private LocalDatabaseService(LocalDatabaseService parent, S repository,
                                 boolean isChildRepository, String databaseLocation, String rootUniqueId, boolean isHiddenFolder, Boolean hardLinksEnabled) {
        this.rootUniqueId = rootUniqueId;
        if (parent == null) {
            b.d("Initializing local database at '" + databaseLocation+ "'");
            if(TestGeneious.isRunningTest()) {
                GeneralUtilities.println("Creating LocalDatabaseService at "+databaseLocation);
            }
            try {
                // Set before the nested search-results constructor runs, because that constructor
                // copies parent.rootService.
                rootService = this;
                database = E.a(databaseLocation, hardLinksEnabled);
                // Assigns the constructor parameter, not the field. The later this.repository
                // assignment copies it, which is how the root ends up with the store's n() object.
                repository = this.database.n();
                final c searchRepo = ((c) repository).r();
                // Passing isChildRepository true keeps this instance from running k() in
                // initialize and O() in _shutdown, which the root already does for the store.
                searchResultsService = new LocalDatabaseService(this, searchRepo, true, null, "SearchResults", false, hardLinksEnabled);

                // An empty search-results folder starts hidden. The listener only reacts to
                // childServiceAdded, then shows the folder and refreshes its label.
                if(isRepositoryEmpty(searchRepo)) {
                    searchResultsService.showInTree = false;
                    searchResultsService.addGeneiousServiceListener(createChildServiceListener(new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            // Checking showInTree first makes this fire once: after the folder is
                            // shown, later child additions do nothing here.
                            if(!searchResultsService.showInTree && !isRepositoryEmpty(searchRepo)) {
                                searchResultsService.showInTree = true;
                                searchResultsService.getGeneiousServiceListener().serviceTreeLabelChanged();
                            }
                        }
                    }));
                }
            }
            catch (RepositoryException e) {
                // A failure to open the store aborts construction with an unchecked exception that
                // keeps the original cause.
                throw new RuntimeException("tellUser:Failed to initialise Local Documents: " + e.getMessage(), e);
            }
        }
        else {
            rootService = parent.rootService;
            database = parent.database;
            searchResultsService = parent.searchResultsService;
        }
        this.isChildRepository = isChildRepository;
        this.repository = (c) repository;
        // Hidden folders skip registering themselves with the folder. loadChildServices and
        // getDocumentLocation rely on folder.U() for registered folders only.
        if (!isHiddenFolder) {
            this.repository.a(this);
        }
        License.addWeakLicenseTypeChangeListener(licenseListener);
        // databaseListener is an instance field initializer, so it is already assigned when the
        // constructor body reaches here, even though it is declared further down.
        repository.a(this.databaseListener);
    }

    /**
     * True only when e(false) is 0, which is the same count getDocumentCount(false) returns, and
     * j() returns an empty collection.
     */
    private boolean isRepositoryEmpty(final c repo) {
        return repo.e(false) == 0 && repo.j().isEmpty();
    }

    /**
     * Adapter that ignores every callback except childServiceAdded, which it forwards to the given
     * listener.
     */
    private GeneiousServiceListener createChildServiceListener(final SimpleListener listener) {
        return new GeneiousServiceListener() {

            public void statusChanged(ServiceStatus newStatus) {
            }

            public void nameChanged() {
            }

            public void serviceTreeLabelChanged() {
            }

            public void iconsChanged() {
            }

            public void childServiceAdded(GeneiousService child) {
                listener.objectChanged();
            }

            public void setMessage(String message) {
            }

            public void childServiceRemoved(GeneiousService child) {
            }
        };
    }

    /**
     * Starts true for every instance; only the root flips it on its search-results instance.
     */
    private boolean showInTree = true;
    @Override
    public boolean showInServiceTree() {
        // A value of "false" in any letter case for the "show-local-database" key hides every
        // instance, whatever showInTree holds.
        if ("false".equalsIgnoreCase(com.nordedex.utilities.c.a("show-local-database"))) {
            return false;
        }
        return showInTree;
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    /**
     * Under this instance's monitor, each string from repository.h() is resolved with
     * repository.a. Folders that already have a service are only collected, and the rest get a new
     * child instance. Outside the monitor it waits until every collected folder's service has been
     * announced, then announces the new ones. Because of this, when it returns every listed child
     * is visible, even if a concurrent pass created it.
     */
    public void loadChildServices() throws RepositoryException {
        final List<GeneiousService> servicesToAdd = new ArrayList<GeneiousService>();
        final List<LocalDatabaseService> servicesChecked = new ArrayList<LocalDatabaseService>();
        synchronized (this) {
            if (repository != null) {
                for(String uuid: repository.h()) {
                    S folderToAdd = repository.a(uuid);
                    if(folderToAdd == null) {
                        // A string that no longer resolves is skipped rather than failing the
                        // whole pass, since a folder can be deleted between listing and lookup.
                        b.e("Child folder " + uuid + " not found. It was probably deleted. This should only happen if a child folder (either this or a different one) was added a few milliseconds prior to this folder being deleted.");
                        continue;
                    }
                    // A non-null U() means some constructor already registered a service for this
                    // folder, possibly in a concurrent pass that has not announced it yet.
                    if(folderToAdd.U() != null) {
                        servicesChecked.add(folderToAdd.U());
                    }
                    else {
                        boolean alreadyExists = false;

                        // Also compares each announced child's folder by identity, so a folder
                        // already in the tree does not get a second instance.
                        for(GeneiousService serviceChild : getChildServices()) {
                            if(((LocalDatabaseService)serviceChild).getRepository() == folderToAdd) {
                                alreadyExists = true;
                            }
                        }
                        if (alreadyExists) {
                            continue;
                        }
                        // This constructor registers the new instance with its folder, so from
                        // here on a concurrent pass sees U() as non-null and waits instead of
                        // creating a duplicate.
                        LocalDatabaseService newService = new LocalDatabaseService(this, folderToAdd, true, null, rootUniqueId, false, null);
                        newService.repository.G();
                        servicesToAdd.add(newService);
                    }
                }
            }
        }

        for(LocalDatabaseService addingService : servicesChecked) {
            boolean first = false;
            // Polls every 50 ms with no time limit. The b.a call is skipped on the first pass and
            // made on each later one.
            while(!addingService.childServicesCreated) {
                if (first) {
                    b.a("Waiting for previous createChildServices call to finish (that's interesting!)");
                }
                first = true;
                ThreadUtilities.sleep(50);
            }
        }

        for(GeneiousService child : servicesToAdd) {
            // The flag is set only after childServiceAdded returns, so waiting passes resume once
            // the tree has the child.
            serviceListener.childServiceAdded(child);
            ((LocalDatabaseService)child).childServicesCreated = true;
        }
    }


    /**
     * Gets the main repository contained in this service.
     *
     * @return the main repository contained in this service.
     */
    public c getRepository() {
        return repository;
    }

    @Override
    public QueryField[] getSearchFields() {
        return repository.v();
    }

    /**
     * Turns each change signal from the folder into fieldsChanged for every registered database
     * listener.
     */
    SimpleListener databaseListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
                listener.fieldsChanged();
            }
        }
    };

    /**
     * Sends hiddenElementsChanged to each registered database listener.
     */
    void fireHiddenElementsChanged() {
        for(DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.hiddenElementsChanged();
        }
    }

    /**
     * Retrieves the documents matching the query from the repository.
     *
     * @param query
     *            This contains the criteria for the search.
     * @param callback
     *            This is the callback from the database service to handle
     *            the results
     * @param urnsToNotRetrieve
     *            documents with these URNs are not retrieved
     */
    public void _retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Both hooks are empty, so search result documents and their property fields pass through
        // unchanged.
        WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster = new WritableDatabaseService.SearchResultPropertiesAdjuster() {
            public void adjustPropertyFields(List<DocumentField> searchResultPropertyFields) {
            }

            public void adjustProperties(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
            }
        };

        // The folder view document may be null; both helpers below handle null. The columns and
        // sort field are set on the callback before the search starts, so they are known before
        // the first result arrives.
        FolderViewDocument folderViewDocument = repository.L();
        List<DocumentField> propertyFields = getPropertyFieldsFor(query, folderViewDocument);
        DocumentField sortingField = getSortingField(query, folderViewDocument);
        callback.setPropertyFields(propertyFields, sortingField);
        repository.a(query, callback, urnsToNotRetrieve, propertiesAdjuster, folderViewDocument);
    }

    @Override
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        String toReturn = repository.y();
        if(!showAdditionalInformation) {
            return toReturn;
        }
        int unreadDocumentCount = repository.d(!expanded);
        int documentCount = repository.e(!expanded);
        toReturn += " (";
        toReturn += documentCount;
        if(unreadDocumentCount > 0) {
            toReturn += ", <b>"+ unreadDocumentCount + " unread</b>)";
        }
        else {
            toReturn += ")";
        }
        if(!allowChangingFolderProperties()) {
            toReturn = "<i>" +toReturn + "</i>";
        }
        return toReturn;
    }

    /**
     * Tests p() on the database root rather than on this folder, so every folder under a root with
     * p() set counts as a search folder.
     */
    private boolean isSearchFolder() {
        return ((LocalDatabaseService)(getDatabaseRoot())).repository.p();
    }

    @Override
    public String getName() {
        // The root with p() set is named "Searches". A folder "hits" beneath it becomes "Search:
        // hits", and any other folder "X" becomes "Folder: X".
        if(repository.p()) {
            return "Searches";
        }
        return (isSearchFolder() ? "Search: " : "Folder: ") + getRepository().y();
    }

    @Override
    public String getDescription() {
        final String folderName = getRepository().y();
        if(repository.p()) {
            return "New searches are saved here";
        }
        if(isSearchFolder()) {
            return "Search results from " + folderName;
        }
        return folderName + " folder for storing your documents.";
    }

    @Override
    public String _getHelp() {
        StringBuilder toReturn = new StringBuilder();
        // The wording for opening the context menu depends on whether the platform is a Mac.
        String moveOffSearches = "Searches are not deleted automatically but it is recommended that you save any searches you wish to keep by moving or dragging the search folder to your local folders.<br><br>" +
                "All the searches which have not been saved to the local folders can be deleted by " + (SystemUtilities.isMac() ? "holding ctrl and clicking " : "right-clicking ") + "on the \"Searches\" root folder and selecting \"Delete all searches\".";
        if(repository.p()) {
            toReturn.append("New searches are saved in a new folder below this one.<br><br>");
            toReturn.append(moveOffSearches);
        }
        else if(isSearchFolder()) {
            toReturn.append("This folder contains the results from a search of a public database or sequence database.<br><br>");
            toReturn.append(moveOffSearches);
        }
        else {
            toReturn.append("This folder is part of your ");
            toReturn.append("Local Documents");
            toReturn.append(" service. This service is used for the permanent local storage of documents that you have:<br><br>");
            toReturn.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's shared folder<br>");
            toReturn.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>");
            toReturn.append("&nbsp;&#149;&nbsp;imported via File -> Import<br>");
            toReturn.append("<br>You can copy documents from an external database to a local folder ");
            toReturn.append("by copying and pasting.  Copy and paste are available from the Edit menu. ");
            toReturn.append("You can also drag documents directly from the document table to the desired folder.");
            toReturn.append("<br><br>");
            toReturn.append("Local folders can be created, deleted, renamed and moved by ");
            toReturn.append(SystemUtilities.isMac()?"holding ctrl and clicking":"right-clicking");
            toReturn.append(" on the appropriate folder in the Sources panel.");
            toReturn.append("<br><br>");
        }
        return toReturn.toString();
    }

    @Override
    public Icons _getIcons() {
        // The trash icon wins when z().o() holds and i() equals "Deleted Items"; no search overlay
        // is applied in that case.
        if(repository != null && repository.z().o() && repository.i().equals("Deleted Items")) {
            return IconUtilities.getIcons("trash16.png", "trash32.png");
        }
        Icons searchIcon = null;
        if(repository.p()) {
            searchIcon = StandardIcons.search.getIcons();
        }
        // I() is consulted only after initialize has finished, so before that only p() can add the
        // search overlay.
        if(initialized && repository.I()) {
            searchIcon = StandardIcons.search.getIcons();
        }
        Icons baseIcon = StandardIcons.folder.getIcons();
        if(searchIcon != null) {
            baseIcon = new OverlayIcons(baseIcon, searchIcon);
        }
        return baseIcon;
    }

    public String getFolderName() {
        return repository.y();
    }

    protected String getRootUniqueId() {
        return rootUniqueId;
    }

    /**
     * Runs repository.t() from the popup menu; it is offered only on the database root.
     */
    private final GeneiousAction rebuildIndexAction = new NordedexAction(new GeneiousActionOptions("Rebuild Index", "Reindex all documents in the database").setInPopupMenu(true, 1)) {
        public void actionDone(ActionEvent e) {
            repository.t();
        }
    };

    @Override
    public List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        ArrayList<GeneiousAction> toReturn = new ArrayList<GeneiousAction>();
        // Identity test, so only the root instance offers the rebuild action.
        if(getDatabaseRoot() == this) {
            toReturn.add(rebuildIndexAction);
        }
        if(repository.p()) {
            // Removes every child folder of the searches root behind a DelayDialog. The lambda
            // cannot throw the checked exception, so the first failure is stored in an
            // AtomicReference and the loop stops there. The reference is read right after the
            // DelayDialog constructor returns.
            GeneiousAction action = new GeneiousAction("Delete all searches") {
                public void actionPerformed(ActionEvent e) {
                    final AtomicReference<DatabaseServiceException> exceptionAtomicReference = new AtomicReference<DatabaseServiceException>();
                    Runnable runnable = () -> {
                        try {
                            for (GeneiousService child : getChildServices()) {
                                removeChildFolder(((LocalDatabaseService) child).getFolderName());
                            }
                        } catch (DatabaseServiceException e1) {
                            e1.printStackTrace();
                            exceptionAtomicReference.set(e1);
                        }
                    };
                    new DelayDialog(GuiUtilities.getMainFrame(), runnable, "Deleting all searches", true);
                    if(exceptionAtomicReference.get() != null) {
                        ErrorUtilities.a("Can't delete all search folders", exceptionAtomicReference.get());
                    }
                }
            };
            action.setInPopupMenu(true);
            // The enabled state reflects the child count when the action list is built and is not
            // updated afterwards.
            action.setEnabled(getChildServices().size() > 0);
            toReturn.add(action);
        }
        return toReturn;
    }

    //list of hidden service for quick access
    private final Map<String, LocalDatabaseService> hiddenFolders = new HashMap<String, LocalDatabaseService>();

    @Override
    public void initialize(final GeneiousServiceListener serviceListener) {
        super.initialize(serviceListener);
        this.serviceListener = serviceListener;
        final Runnable labelChanged = new Runnable() {
            public void run() {
                serviceListener.serviceTreeLabelChanged();
            }
        };
        // Each folder change queues a tree label refresh, and CHILD_CREATED also reloads child
        // services.
        repository.a(new RepositoryListener() {
            public void a(S affectedItem, ChangeType changeType) {
                // refresh the tree label on any repository change
                CallSoon.add(labelChanged);
                try {
                    if(changeType == RepositoryListener.ChangeType.CHILD_CREATED) {
                        loadChildServices();
                    }
                } catch (RepositoryException e) {
                    ErrorUtilities.a("An error occurred while loading your local database. It is recommended" +
                            "you restart " + G.d(), e);
                }
            }
        });
        // When repository.J() holds, the icons are refreshed once the listener is known.
        if(repository.J()) {
            serviceListener.iconsChanged();
        }
        try {
            loadChildServices();
        } catch (RepositoryException e) {
            ErrorUtilities.a("An error occurred while loading your local database. It is recommended" +
                    "you restart " + G.d(), e);
            // A failed first load marks the service unavailable but still sets initialized, so
            // callers polling waitForInitialized return instead of waiting forever.
            serviceListener.statusChanged(ServiceStatus.UNAVAILABLE);
            this.setInitialized();
            return;
        }
        if(!isChildRepository) {
            // Only the instance made by a public constructor runs k(), once per store.
            repository.k();
        }
        b.b("service " + getName() + " has finished initialising");
        this.setInitialized();
    }

    @Override
    public void _shutdown() {
        // Shutting down any instance also shuts down the root and the search-results instance. The
        // hasShutdownOrStartedShuttingDown checks skip an instance that is already shutting down,
        // so the two do not restart each other's shutdown.
        if(rootService != null && !rootService.hasShutdownOrStartedShuttingDown()) {
            rootService.shutdown();
        }
        if(searchResultsService != null && !searchResultsService.hasShutdownOrStartedShuttingDown()) {
            searchResultsService.shutdown();
        }
        if(!isChildRepository) {
            // O() is run only by the instance made by a public constructor, matching k() in
            // initialize.
            repository.O();
        }
    }

    @Override
    public void renameFolder(String newName) throws DatabaseServiceException {
        boolean retval;
        try {
            retval = repository.b(newName);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e.getMessage(), false);
        }
        if(!retval) {
            throw new DatabaseServiceException("Could not rename folder because the name already exists", false);
        }
        ((LocalDatabaseService)getParentService()).serviceListener.childServiceRemoved(this);
    }

    /**
     * The store handle shared by every instance of this tree.
     */
    public S getRootRepository() {
        return database;
    }

    /**
     * @param name
     * @return boolean True if the folder was created, false if it already existed,
     *         the name was null or the service is shutting down.
     */
    private boolean createFolder(String name, AnnotatedPluginDocument folderViewDoc) throws DatabaseServiceException {
        if(!isInitialized()) {
            throw new RuntimeException("Cannot create a new folder on uninitialized database :" + getUniqueID());
        }
        if(name != null) {
            String nameResult = FileUtilities.isFileNameAllowed(name);
            if (name.trim().equals("")) {
                nameResult = "Folder name cannot be empty";
            }
            if(name.toLowerCase().endsWith(".xml")) {
                nameResult = "Folder name may not end with .xml";
            }
            if(name.toLowerCase().endsWith(".zip")) {
                nameResult = "Folder name may not end with .zip";
            }
            if(nameResult != null) {
                throw new DatabaseServiceException("Can't create folder '" + name + "'. Invalid name: " + nameResult, false);
            }
            // An existing folder counts as success for the caller, but only after its initialize
            // finishes, so the returned folder is usable.
            LocalDatabaseService localDatabaseService = (LocalDatabaseService)getChildService(name);
            if(localDatabaseService != null) {
                b.b(getFullPath() + ": Folder(" + name + ") already exists. Waiting for initialization");
                localDatabaseService.waitForInitialized();

                return false;
            }
            try {
                b.b(getFullPath() + ": Folder(" + name + ") doesn't exist. Creating now");
                repository.a(name, folderViewDoc);
                // Reloading right away makes the new folder's service exist and be announced
                // before getChildService looks it up by name.
                loadChildServices();
                LocalDatabaseService child = (LocalDatabaseService)getChildService(name);
                child.waitForInitialized();
                return true;
            } catch (RepositoryException e) {
                // During shutdown a store failure becomes a plain false instead of an exception.
                if(!hasShutdownOrStartedShuttingDown()) {
                    String msg = e.getMessage();
                    // Adds the "Can't create folder: " prefix only when the message lacks it,
                    // case-insensitively, so "can't create folder x" is not prefixed twice; a null
                    // message becomes "Can't create folder: null".
                    if(msg == null || !msg.toLowerCase().startsWith("can't create folder")) {
                        msg = "Can't create folder: " + msg;
                    }
                    throw new DatabaseServiceException(e, msg, false);
                }
                else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized so that a flag set by the thread running initialize is seen by threads polling
     * isInitialized.
     */
    private synchronized void setInitialized() {
        this.initialized = true;
    }

    private synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Polls every 50 ms with no time limit.
     */
    private void waitForInitialized() {
        while(!isInitialized()) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Waits on this instance, then recursively on each child present at that moment, so the whole
     * subtree below has finished initialize.
     */
    private void waitForTreeInitialized() {
        waitForInitialized();
        for(GeneiousService child : getChildServices()) {
            ((LocalDatabaseService) child).waitForTreeInitialized();
        }
    }

    public String getFolderNameInternal() {
        return repository.y();
    }

    /**
     * True only when a "searchType" option is present and differs from "Text Search"; a missing
     * option counts as a text search.
     */
    private boolean isNotTextSearch(final Query query) {
        return query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search");
    }

    /**
     * Picks the sort field: o.a for any non-text search type, o.b_2 for a text search that is not
     * a browse, otherwise the folder view's default. It is null for a browse without a folder
     * view.
     */
    private DocumentField getSortingField(final Query query, FolderViewDocument folderViewDocument) {
        DocumentField sortingField = null;
        if(isNotTextSearch(query)) {
            sortingField = o.a;
        }
        else if(!query.isBrowse()) {
            sortingField = o.b_2;
        }
        else if(folderViewDocument != null) {
            sortingField = folderViewDocument.getFolderView().getDefaultSortingField();
        }
        return sortingField;
    }

   /**
    * Starts with the same o.a or o.b_2 field chosen for sorting, adds the location column when
    * repository.b(query) holds, then appends folder view fields whose codes are not already
    * present. For example, a text search with view fields X, o.b_2 and Y yields o.b_2, X, Y.
    */
   private List<DocumentField> getPropertyFieldsFor(final Query query, FolderViewDocument folderViewDocument) {
        List<DocumentField> propertyFields = new ArrayList<DocumentField>();
        if(isNotTextSearch(query)) {
            propertyFields.add(o.a);
        }
        else if(!query.isBrowse()) {
            propertyFields.add(o.b_2);
        }
        boolean crossDatabaseSearch = false;
        if(repository.b(query)) {
            crossDatabaseSearch = true;
        }
        if(crossDatabaseSearch) {
            propertyFields.add(DocumentField.DATABASE_LOCATION_FIELD);
        }
        if(folderViewDocument != null) {
            // The codes are collected once before the loop, so each view field is checked against
            // the fields added above, not against other view fields added in the loop.
            Set<String> codesAdded = new HashSet<String>();
            for(DocumentField documentField : propertyFields) {
                codesAdded.add(documentField.getCode());
            }
            for(DocumentField documentField :  folderViewDocument.getFolderView().getPropertyFields()) {
                if(!codesAdded.contains(documentField.getCode())) {
                    propertyFields.add(documentField);
                }
            }
        }
        return propertyFields;
    }

    /**
     * Depth-first search of the instance tree by folder identity, starting at current. It returns
     * null when no instance in that subtree wraps the folder.
     */
    public static LocalDatabaseService findServiceForRepository(S repository, LocalDatabaseService current) {
        if(current.getRepository() == repository) {
            return current;
        }
        for(GeneiousService child : current.getChildServices()) {
            LocalDatabaseService found = findServiceForRepository(repository, (LocalDatabaseService)child);
            if(found != null) {
                return found;
            }
        }
        return null;
    }

    public AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument doc, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return repository.a(doc, progressListener);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Locates the folder holding the document through repository.d. An unknown document is an
     * error. A document already in this folder returns false with nothing moved. Otherwise it is
     * moved from its folder into this one and true is returned.
     */
    public boolean _moveDocument(AnnotatedPluginDocument doc, ProgressListener progressListener)
            throws DatabaseServiceException
    {
        try {
            final URN urn = doc.getURN();
            S sourceRepository = repository.d(urn);
            if(sourceRepository == null) {
                throw new DatabaseServiceException("document with URN '" + urn + "' is not in the local database", false);
            }
            if(sourceRepository == repository) {
                return false;
            }
            sourceRepository.a(doc, repository);
            return true;
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    public void _removeDocument(AnnotatedPluginDocument doc, ProgressListener progressListener) throws DatabaseServiceException {
        // When p.a is set, each removal is delayed by one second before it runs.
        if(p.a) {
            ThreadUtilities.sleep(1000);
        }
        try {
            repository.a(doc);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * createFolder's result is ignored, so an existing folder with this name is returned rather
     * than reported; only a name that still resolves to no child is an error.
     */
    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        b.b(getFullPath() + ": createChildFolder(" + name + ")");
        createFolder(name, null);
        WritableDatabaseService child = getChildService(name);
        if(child == null) {
            throw new DatabaseServiceException("Can't create folder: " + name, false);
        }
        return child;
    }

    public boolean canMoveTo(WritableDatabaseService destinationWritableDatabaseService) {
        // The checks short-circuit, so the cast in the last one runs only for a
        // LocalDatabaseService destination.
        return destinationWritableDatabaseService instanceof LocalDatabaseService
                && getReasonCantMoveTo(destinationWritableDatabaseService) == null
                && getRepository().c(((LocalDatabaseService)destinationWritableDatabaseService).getRepository());
    }

    /**
     * Validates the move, waits until the destination subtree has finished initialize, then
     * performs the move under this instance's monitor and then the folder's lock object. The old
     * parent is told the child left, and the destination reloads its children. Finally it waits
     * for the destination subtree again and calls B() on the destination folder.
     */
    public void moveTo(WritableDatabaseService destinationWritableDatabaseService) throws DatabaseServiceException {
        String reason = getReasonCantMoveTo(destinationWritableDatabaseService);
        if(reason != null) {
            throw new DatabaseServiceException(reason, false);
        }
        if(!(destinationWritableDatabaseService instanceof LocalDatabaseService)) {
            throw new DatabaseServiceException("Can't move folder to a different database", false);
        }
        final LocalDatabaseService destination = (LocalDatabaseService)destinationWritableDatabaseService;

        destination.waitForTreeInitialized();
        try {
            synchronized (LocalDatabaseService.this) {
                // m() is the same object getLock returns, so this blocks other users of this
                // folder's lock while the move and child reload run.
                synchronized (getRepository().m()) {
                    getRepository().b(destination.getRepository());
                    ((LocalDatabaseService)getParentService()).serviceListener.childServiceRemoved(LocalDatabaseService.this);
                    destination.loadChildServices();
                }
            }
            destination.waitForTreeInitialized();
            destination.getRepository().B();
        }
        catch(RepositoryException ex) {
            ex.printStackTrace();
            throw new DatabaseServiceException(ex.getMessage(), false);
        }

    }

    // Child/sibling services that have been hidden
    public WritableDatabaseService _getHiddenFolder(final String name, final boolean perUser) throws DatabaseServiceException {
        // Any non-root instance forwards to the root, so each hidden folder name maps to one
        // instance per tree, and the root's lookup keys on the name alone.
        if (this != rootService) {
            return rootService.getHiddenFolder(name, perUser);
        }

        LocalDatabaseService hiddenService;
        synchronized (getLock()) {
            hiddenService = hiddenFolders.get(name);
            if (hiddenService == null) {
                try {
                    final c child = repository.i(name);
                    // isHiddenFolder true keeps the instance from registering with its folder, and
                    // it is never announced to the tree.
                    hiddenService = new LocalDatabaseService(LocalDatabaseService.this, child, true, null, rootUniqueId, true, null);
                    hiddenFolders.put(name, hiddenService);
                } catch (RepositoryException e) {
                    throw new DatabaseServiceException(e, "", false);
                }
            }
        }
        return hiddenService;
    }

    @Override
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        try {
            return repository.F();
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public String addHiddenElement(final Element newElement, final ProgressListener progressListener) throws DatabaseServiceException {
        // Returns whatever string repository.a gives for the stored element.
        if(newElement == null) {
            throw new NullPointerException("addHiddenElement requires a non-null newElement");
        }
        try {
            return repository.a(newElement, progressListener, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public void addHiddenElement(String name, Element newElement, ProgressListener progressListener) throws DatabaseServiceException {
        if(name == null) {
            throw new NullPointerException("addHiddenElement requires a non-null name");
        }
        if(newElement == null) {
            throw new NullPointerException("addHiddenElement requires a non-null newElement");
        }
        // A name of "FolderViewDocument" is accepted and dropped without writing anything.
        if(name.equals("FolderViewDocument")) {
            return;
        }
        try {
            repository.b(name, newElement, progressListener, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public Element getHiddenElement(final String elementName, final ProgressListener progressListener) throws DatabaseServiceException {
        if(elementName == null) {
            throw new NullPointerException("getHiddenElement requires a non-null elementName");
        }
        try {
            return repository.a(elementName, progressListener, true, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public String[] getHiddenElementNames() throws DatabaseServiceException {
        try {
            return repository.E();
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public void updateHiddenElement(String name, Element newElement, ProgressListener progressListener) throws DatabaseServiceException {
        if(name == null) {
            throw new NullPointerException("updateHiddenElement requires a non-null name");
        }
        if(newElement == null) {
            throw new NullPointerException("updateHiddenElement requires a non-null newElement");
        }
        try {
            repository.a(name, newElement, progressListener, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public void removeHiddenElement(String name) throws DatabaseServiceException {
        if(name == null) {
            throw new NullPointerException("removeHiddenElement requires a non-null name");
        }
        try {
            repository.j(name);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        // Answers from repository.a(urn), while containsDocumentInThisFolder uses
        // repository.b(urn).
        try {
            return repository.a(urn);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public boolean containsDocumentInThisFolder(URN urn) throws DatabaseServiceException {
        return repository.b(urn);
    }

    @Override
    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        c folder = (c)repository.d(urn);
        if(folder == null) {
            return null;
        }
        if(!folder.C()) {
            return null;
        }
        return folder.U();
    }


    /**
     * Looks up each URN in order. URNs with no document are skipped silently, every found document
     * gets the same empty property map, and the first store failure stops the remaining lookups.
     */
    public void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        Map<String, Object> lazyProperties = new HashMap<String, Object>();
        for(URN urn : urns) {
            try {
                AnnotatedPluginDocument doc = repository.c(urn);
                if(doc != null) {
                    callback.add(doc, lazyProperties);
                }
            } catch (RepositoryException e) {
                throw new DatabaseServiceException(e, "", false);
            }
        }
    }

    /**
     * When Q() is false, P() runs first, but only if G.k() holds or a test is running. It then
     * polls every 100 ms until D(), which the message reports as documents left, is at most 10000
     * for document-type queries or 0 otherwise, and Q() holds. For example, with D() at 12000 a
     * document-type query waits until D() drops to 10000. It returns early on shutdown.
     */
    public void waitForSearchIndexingToComplete(boolean documentTypeQuery) {
        long startTime = b.a();
        boolean wronglyAssumingProductionVersion = false;
        long t3 = System.currentTimeMillis();
        if(!repository.Q()) {
            if(G.k() || TestGeneious.isRunningTest()) {
                b.e("Search index was invalid. Rebuilding search index now...");
                repository.P();
            }
            else {
                b.e("Running from dev - not rebuilding search index immediately (like would be done in a distribution) to avoid slowing down developers who regularly have Geneious crash and invalidate their search index.");
            }
        }
        int sizeUntilWeGo = documentTypeQuery ? 10000 : 0;

        while(repository.D() > sizeUntilWeGo || !repository.Q()) {
            ThreadUtilities.sleep(100);
            if(repository.Q()) {
                // Progress is reported at most once every two seconds and only while the N().i()
                // check is false.
                if(System.currentTimeMillis() > t3 + 2000) {
                    t3 = System.currentTimeMillis();
                    if(!repository.N().i()) {
                        b.a(1, "waiting for indexing to complete. "+repository.D()+" left ...");
                    }
                }
            }
            else if(!wronglyAssumingProductionVersion) {
                // stackTraceElements[1] is the frame of this method's caller, which is included in
                // the message emitted once when Q() stays false.
                StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();

                b.e("Search index is invalid. This should only happen from dev versions. waitForSearchIndexingToComplete is likely to wait forever or until the user tries a manual search "+b.a(stackTraceElements[1]));
                wronglyAssumingProductionVersion = true;
            }
            if(hasShutdownOrStartedShuttingDown()) {
                return;
            }
        }

        b.a(startTime, 1000, " index documents");
    }

    public int getDocumentCount(boolean includeSubfolders) {
        return repository.e(includeSubfolders);
    }

    @Override
    public void removeChildFolder(String childFolderName) throws DatabaseServiceException {
        // Same as the two-argument form with ProgressListener.EMPTY.
        removeChildFolder(childFolderName, ProgressListener.EMPTY);
    }


    @Override
    public void removeChildFolder(String childFolderName, ProgressListener progressListener) throws DatabaseServiceException {
        final LocalDatabaseService childService = (LocalDatabaseService)getChildService(childFolderName);

        if(childFolderName.contains("/")) {
            throw new DatabaseServiceException("Bad folder name: " + childFolderName, false);
        }
        if(childService == null) {
            throw new DatabaseServiceException("There is no folder called: " + childFolderName, false);
        }
        if(!childService.allowChangingFolderProperties()) {
            throw new DatabaseServiceException("That folder may not be deleted: " + childFolderName, false);
        }
        try {
            if(repository.a(childService.getRepository().x(), progressListener)) {
                serviceListener.childServiceRemoved(childService);
            }
        } catch (RepositoryException e) {
            throw new DatabaseServiceException("Failed to delete folder: " + childFolderName + " (" + e.getMessage() + ")", false);
        }
    }

    /**
     * Writes the document, passing true as the flag unless only the annotated document changed. It
     * then hands this folder and CONTENT_CHANGED to repository.a, the same argument pair the
     * RepositoryListener in initialize receives. It returns true or throws.
     */
    public boolean saveDocument(final AnnotatedPluginDocument annotatedDocument, boolean onlyAnnotatedDocumentHasChanged, ProgressListener progressListener)
            throws DatabaseServiceException
    {
        try{
            repository.a(annotatedDocument, !onlyAnnotatedDocumentHasChanged, progressListener);
            repository.a(repository, RepositoryListener.ChangeType.CONTENT_CHANGED);
            return true;
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    /**
     * Delegates to the inherited duplicateDocumentAndDealWithReferencedDocuments helper.
     */
    public AnnotatedPluginDocument duplicateDocument(final AnnotatedPluginDocument doc, final ElementProvider elementProvider, final AtomicReference<Element> urlElementReturn, URN urnForNewDocument) throws DatabaseServiceException {
        return duplicateDocumentAndDealWithReferencedDocuments(doc, elementProvider, urlElementReturn, urnForNewDocument);
    }

    /**
     * These three permissions come from substrings of the folder name. For example, a folder named
     * "Refs ReadOnlyFolder" makes isReadOnly true, while editing documents and modifying
     * subfolders stay allowed.
     */
    public boolean canEditDocuments() {
        return !getRepository().y().contains("CantEditDocuments");
    }

    public boolean isReadOnly() {
        return getRepository().y().contains("ReadOnlyFolder");
    }

    public boolean canModifySubFolders() {
        return !getRepository().y().contains("CantModifySubFolders");
    }


    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            AnnotatedPluginDocument copy = repository.b(annotatedDocument, progressListener);
            return copy;
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    /**
     * Unlike createChildFolder, an existing name is an error here. The folder is created with the
     * given folder view document, and the assert, checked only with assertions enabled, confirms
     * the folder's U() is the returned instance.
     */
    public WritableDatabaseService createFolderViewFolder(String name, AnnotatedPluginDocument folderViewDoc) throws DatabaseServiceException {
        if(getChildService(name) != null) {
            throw new DatabaseServiceException("Folder " + name + " already exists", false);
        }
        createFolder(name, folderViewDoc);

        WritableDatabaseService child = getChildService(name);
        if(child == null) {
            throw new DatabaseServiceException("Failed to create folder named " + name, false);
        }
        assert ((LocalDatabaseService)child).getRepository().U() == child;
        return child;
    }
    /**
     * When set, each folder view save is delayed by two seconds.
     */
    static boolean debugSlowFolderViewSave = false;

    /**
     * After the folder view document is stored, icons are refreshed and every listener gets
     * browsableContentsChanged, so open views query the folder again.
     */
    public void setFolderViewDocument(final AnnotatedPluginDocument folderViewDoc, ProgressListener progressListener) throws DatabaseServiceException {
        if(debugSlowFolderViewSave) {
            ThreadUtilities.sleep(2000);
        }
        try {
            repository.c(folderViewDoc, progressListener);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
        fireIconsChanged();
        for(DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.browsableContentsChanged();
        }
    }

    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        return repository.K();
    }


    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(final AnnotatedPluginDocument doc, ProgressListener progressListener, Map<String, Object> modifiedProperties, URN urnForNewDocument) throws DatabaseServiceException {
        try {
            if(p.a) {
                ThreadUtilities.sleep(1000);
            }
            return repository.a(doc, modifiedProperties, ProgressListener.EMPTY, urnForNewDocument);
        } catch (AddingToDeletedFolderException e) {
            // A write into a deleted folder keeps its own exception subtype, so callers can tell
            // it apart from other store failures.
            throw new AddingToDeletedFolderDatabaseServiceException(e, e.getMessage(), false);
        } catch(RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    @Override
    public Object getLock() {
        return repository.m();
    }

    @Override
    public void saveAdditionalPerDocumentXml(
            AnnotatedPluginDocument doc, String key, boolean isPerUser, Element root, ProgressListener progress)
            throws DatabaseServiceException
    {
        // Per-document XML goes through the shared store handle, so any folder of the tree reads
        // and writes the same entries.
        try {
            database.a(doc, key, isPerUser, root, progress);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    @Override
    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument doc, String key, boolean isPerUser, ProgressListener progress)
            throws DatabaseServiceException
    {
        try {
            return database.a(doc, key, isPerUser, progress);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    @Override
    public List<String> getAdditionalPerDocumentXmlKeys(boolean isPerUser, ProgressListener progress) throws DatabaseServiceException {
        try {
            return database.h(isPerUser);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Null-safe, so it can run before initialize has provided a listener.
     */
    public void fireIconsChanged() {
        GeneiousServiceListener listener = getGeneiousServiceListener();
        if(listener != null) {
            listener.iconsChanged();
        }
    }

    protected String getAssignerForCreatingUrn() {
        return "";
    }

    @Override
    public WritableDatabaseService getPrimaryDatabaseRoot() {
        return this.repository.n().U().getDatabaseRoot();
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean advancedSearchVisible) {
        ExtendedSearchOption[] superOptions = super.getExtendedSearchOptions(advancedSearchVisible);
        ExtendedSearchOption[] toReturn = new ExtendedSearchOption[superOptions.length + 1];
        System.arraycopy(superOptions, 0, toReturn, 0, superOptions.length);
        toReturn[superOptions.length] = new CheckboxSearchOption(WHOLE_WORDS_OPTION_NAME, "Whole Words Only", true);
        return toReturn;
    }

    private static final String WHOLE_WORDS_OPTION_NAME = "wholeWordsOnly";

    /**
     * Browsing always counts as whole words. A search without the option also counts as true, and
     * otherwise the stored Boolean is used.
     */
    public static boolean isWholeWordsOnly(Query query) {
        if(query.isBrowse()) {
            return true;
        }
        Object result = query.getExtendedOptionValue(WHOLE_WORDS_OPTION_NAME);
        return result == null ? true : ((Boolean)result).booleanValue();
    }

    /**
     * Calls g(false) on the shared store handle rather than on this folder.
     */
    public void refreshIndex() {
        database.g(false);
    }
}
