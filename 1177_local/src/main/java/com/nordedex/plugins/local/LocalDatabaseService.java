/*
 * Exposes one folder of the on-disk local document store as a writable database service, with one
 * instance per folder forming a tree. The root instance, built with no parent, creates the root
 * repository, takes its projects folder as its own folder and builds a search-results service
 * beside it. Every child built later copies rootService, rootRepository and searchResultsService
 * from its parent. initialize must run before child folders appear: it stores the tree listener,
 * subscribes to repository changes and calls loadChildServices, which creates one service per new
 * child folder and announces it through that listener. Document, hidden-element and folder
 * operations mostly forward to the folder's DirectoryRepository and rewrap RepositoryException as
 * DatabaseServiceException, while per-document XML goes to the shared root repository.
 */
package com.nordedex.plugins.local;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.DisplayOptions;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.LocalDatabaseIds;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.databaseservice.CheckboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.TextOrSimilaritySearchOption;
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
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.localdatabase.AddingToDeletedFolderDatabaseServiceException;
import com.nordedex.utilities.FeatureSwitches;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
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
 * The database service for one folder of the local database, backed by a DirectoryRepository.
 */
class LocalDatabaseService extends WritableDatabaseService {
    /**
     * The folder this service wraps, assigned once in the constructor and used by nearly every
     * method, including the rebuild action and getLock.
     */
    private DirectoryRepository directoryRepository = null;
    /**
     * False only for a root service built through a public constructor; child folders, hidden
     * folders and the search-results service pass true. Only a false value lets initialize finish
     * loading the repository and lets _shutdown shut it down.
     */
    private final boolean isChildRepository;
    /**
     * The tree listener handed to initialize. It is null until then, so loadChildServices,
     * renameFolder and removeChildFolder rely on initialize having already run on the service
     * whose listener they use.
     */
    private GeneiousServiceListener listener;

    /**
     * The whole store's root repository, shared by every service in one tree; the per-document XML
     * methods and refreshRoot go through it rather than through the folder's own repository.
     */
    private DirectoryRepository rootRepository;
    /**
     * The service built with no parent: it is this for the root itself and is copied from the
     * parent otherwise. Hidden-folder requests are redirected to it.
     */
    private LocalDatabaseService rootService;
    /**
     * Set only on the root. Children copy the parent's value, so the search-results service, built
     * while this field on the root is still unassigned, ends up with null here.
     */
    private LocalDatabaseService searchResultsService;
    /**
     * Set by the loadChildServices call that created this service, after the tree listener has
     * been told about it. A concurrent call that finds the folder already attached spins until it
     * turns true.
     */
    private boolean childLoaded = false;
    /**
     * Passed unchanged from parent to child, so the whole tree reports the same value from
     * implementsEfficientBatchMethods.
     */
    private final boolean efficientBatchMethods;
    /**
     * Each ordinary child inherits its parent's value through getDeletedItemsType, while the
     * search-results service is always given None.
     */
    private final DeletedItemsType deletedItemsType;
    /**
     * Read and written only through the synchronized setInitialized and isInitialized, except for
     * one direct read in _getIcons, because waitForInitialized polls it from other threads.
     */
    private boolean initialized = false;
    /**
     * Returned from getRootUniqueId and passed unchanged to every child; getServiceTreeLabel
     * compares it with getUniqueID to recognise the root folder.
     */
    private String rootUniqueId;
    /**
     * Offered by _getActionsEnabledWhenServiceSelected only on the database root, and fired
     * directly by recreateSearchIndex; it asks this service's repository to rebuild its search
     * index.
     */
    private final GeneiousAction rebuildIndexAction = new NordedexAction(new GeneiousActionOptions("Rebuild Index", "Reindex all documents in the database").setInPopupMenu(true, 1)) {
        public void actionDone(ActionEvent e) {
            directoryRepository.rebuildSearchIndex();
        }
    };

    /**
     * Builds a root service with no preference given for hard links, passing a null Boolean on to
     * the two-argument form.
     */
    public LocalDatabaseService(String databaseLocation) {
        this(databaseLocation, (Boolean)null);
    }

    /**
     * Builds a root service with root id LocalDocuments, efficient batch methods on and standard
     * deleted-items handling. hardLinksEnabled may be null and is passed through to
     * RepositoryFactory.createRoot.
     */
    public LocalDatabaseService(String databaseLocation, Boolean hardLinksEnabled) {
        this(null, null, false, databaseLocation, "LocalDocuments", false, hardLinksEnabled, true, DeletedItemsType.Standard);
    }

    /**
     * Builds a root service under a caller-chosen root id, with standard deleted-items handling.
     */
    public LocalDatabaseService(String databaseLocation, String rootUniqueId, boolean implementsEfficientBatchMethods) {
        this(databaseLocation, rootUniqueId, implementsEfficientBatchMethods, DeletedItemsType.Standard);
    }

    /**
     * Builds a root service with a chosen root id and deleted-items type, leaving the hard-link
     * choice null.
     */
    public LocalDatabaseService(String databaseLocation, String rootUniqueId, boolean implementsEfficientBatchMethods, DeletedItemsType deletedItemsType) {
        this(null, null, false, databaseLocation, rootUniqueId, false, null, implementsEfficientBatchMethods, deletedItemsType);
    }

    /**
     * Children copy this from their parent, so folders in the main tree return the root's searches
     * service, while the searches service itself and folders beneath it return null.
     */
    public LocalDatabaseService getSearchResultsService() {
        return searchResultsService;
    }

    /**
     * Takes the root path when parent is null and the child path otherwise. repository is ignored
     * for a root and databaseLocation is ignored for a child, while isHiddenFolder decides whether
     * the repository gets this service attached.
     */
    private LocalDatabaseService(LocalDatabaseService parent, Repository repository, boolean isChildRepository, String databaseLocation, String rootUniqueId, boolean isHiddenFolder, Boolean hardLinksEnabled, boolean implementsEfficientBatchMethods, DeletedItemsType deletedItemsType) {
        this.rootUniqueId = rootUniqueId;
        this.efficientBatchMethods = implementsEfficientBatchMethods;
        this.deletedItemsType = deletedItemsType;
        if (parent == null) {
            Logs.infoButNotToStandardOut("Initializing local database at '" + databaseLocation + "'");
            if (TestGeneious.isRunningTest()) {
                GeneralUtilities.println("Creating LocalDatabaseService at " + databaseLocation);
            }

            try {
                // rootService must be set before the search-results service is built, because that
                // nested constructor copies rootService and rootRepository from this object.
                this.rootService = this;
                rootRepository = RepositoryFactory.createRoot(databaseLocation, hardLinksEnabled);
                // The root service's own folder is the projects folder of the new root repository,
                // replacing the null repository argument.
                repository = rootRepository.getProjectsFolder();
                final DirectoryRepository searchResultsRoot = ((DirectoryRepository)repository).getSearchResultsRoot();
                // The nested constructor runs before this assignment completes, so the
                // search-results service sees a null searchResultsService on its parent and keeps
                // null for itself.
                searchResultsService = new LocalDatabaseService(this, searchResultsRoot, true, null, "SearchResults", false, hardLinksEnabled, implementsEfficientBatchMethods, DeletedItemsType.None); //no deleted items folder in searches
                // An empty searches folder starts hidden from the tree. The listener below reveals
                // it the first time a child service is added while the folder holds something, and
                // then asks the tree to redraw its label.
                if(isEmptyRepository(searchResultsRoot)) {
                    // The flag belongs to the searches service, whose constructor has already
                    // finished, so the field's true initializer cannot overwrite it.
                    searchResultsService.visibleInTree = false;
                    searchResultsService.addGeneiousServiceListener(createChildListener(new SimpleListener(){
                        @Override
                        public void objectChanged() {
                            if(!searchResultsService.visibleInTree && !isEmptyRepository(searchResultsRoot)) {
                                searchResultsService.visibleInTree = true;
                                searchResultsService.getGeneiousServiceListener().serviceTreeLabelChanged();
                            }
                        }
                    }));
                }
            } catch (RepositoryException e) {
                // Any repository failure while opening the store aborts construction with an
                // unchecked exception whose message is the tellUser: prefix followed by the
                // repository's message.
                throw new RuntimeException("tellUser:Failed to initialise Local Documents: " + e.getMessage(), e);
            }
            // Only the root subscribes to repository field changes, and notifyFieldsChanged walks
            // down to every child, so children need no listener of their own.
            // fieldsChangedListener is already set here because instance field initializers run
            // before the constructor body.
            repository.addChangedListener(fieldsChangedListener);
        } else {
            // Children share the parent's root service, root repository and search-results service
            // instead of creating their own.
            this.rootService = parent.rootService;
            this.rootRepository = parent.rootRepository;
            this.searchResultsService = parent.searchResultsService;
        }
        this.isChildRepository = isChildRepository;
        directoryRepository = (DirectoryRepository)repository;
        if (!isHiddenFolder) { // hidden folders are not attached to their repository
            directoryRepository.attachService(this);
        }
        initializeFavoritedStatus();
    }

    /**
     * Treats a folder as empty only when its own document count, excluding subfolders, is zero and
     * its document list is empty too.
     */
    private boolean isEmptyRepository(DirectoryRepository repository) {
        return repository.getDocumentCount(false) == 0 && repository.getDocuments().isEmpty();
    }

    /**
     * Adapts a plain SimpleListener to the service-listener interface: only childServiceAdded is
     * forwarded, and every other notification is ignored.
     */
    private GeneiousServiceListener createChildListener(final SimpleListener objectListener) {
        return new GeneiousServiceListener() {
            @Override
            public void statusChanged(ServiceStatus newStatus) {
            }

            public void nameChanged() {
            }

            @Override
            public void serviceTreeLabelChanged() {

            }

            @Override
            public void iconsChanged() {
            }

            @Override
            public void childServiceAdded(GeneiousService service) {
                objectListener.objectChanged();
            }

            public void setMessage(String message) {
            }

            @Override
            public void childServiceRemoved(GeneiousService service) {
            }
        };
    }

    /**
     * Read only by showInServiceTree after the feature switch, searches-display and hidden-folder
     * checks; it is cleared only for a searches folder that starts empty.
     */
    private boolean visibleInTree = true;

    @Override
    public boolean showInServiceTree() {
        // Checks run in order and the first false wins: with the show-local-database switch off
        // nothing appears, the searches root follows a display option, and hidden folders never
        // appear.
        if(!FeatureSwitches.isEnabled("show-local-database")) {
            return false;
        }

        if(isSearchResultsRoot() && !DisplayOptions.isSearchesFolderShown()) {
            return false;
        }

        if(isHiddenFolder()) {
            return false;
        }

        return visibleInTree;
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    /**
     * Runs in three phases. Under this service's monitor it builds services for child folders not
     * yet represented; outside the monitor it waits for children that another call is still
     * announcing; then it announces its own new children. It needs initialize to have set listener
     * whenever a new child is found.
     */
    public void loadChildServices() throws RepositoryException {
        // create child folders in a separate list...
        List<LocalDatabaseService> newServices = new ArrayList<LocalDatabaseService>();

        // separate out the services that are still being initialized...
        List<LocalDatabaseService> loadingServices = new ArrayList<LocalDatabaseService>();

        synchronized (this) {
            if (directoryRepository != null) {
                for (String childName : directoryRepository.getChildFolderNames()) {
                    Repository childRepository = directoryRepository.getChildRepository(childName);
                    // getChildFolderNames and getChildRepository are separate calls, so a folder
                    // deleted between them yields null and is only logged.
                    if (childRepository == null) {
                        Logs.warning("Child folder " + childName + " not found. It was probably deleted. This should only happen if a child folder " +
                                "(either this or a different one) was added a few milliseconds prior to this folder being deleted.");
                    } else if (childRepository.getDatabase() != null) {
                        // previous instance is still loading, we'll have to wait and then put it in the tree later...
                        loadingServices.add(childRepository.getDatabase());
                    } else {
                        // A repository with no attached service may still be matched by an
                        // existing child service, compared by identity, and then no second service
                        // is created.
                        boolean folderAlreadyExists = false;
                        for (GeneiousService service : getChildServices()) {
                            if (((LocalDatabaseService)service).getDirectoryRepository() == childRepository) {
                                folderAlreadyExists = true;
                            }
                        }
                        if (!folderAlreadyExists) {
                            // Built with isChildRepository true and the parent's root id, batch
                            // flag and deleted-items type. The constructor attaches it to
                            // childRepository, and childLoaded stays false until the final loop
                            // below.
                            LocalDatabaseService child = new LocalDatabaseService(this, childRepository, true, null,
                                    rootUniqueId, false, null, efficientBatchMethods, getDeletedItemsType());
                            // The child's folder view is saved before the child is announced to
                            // the tree.
                            child.directoryRepository.saveFolderView();
                            newServices.add(child);
                        }
                    }
                }
            }
        }

        // wait for the folders that are still loading, then add the new child services
        for(LocalDatabaseService service : loadingServices) {
            // The wait is outside the synchronized block so the call that created the service can
            // finish. The sleep grows by one millisecond per pass, and the event-thread log first
            // fires on the pass that sleeps 11 ms, after about 66 ms in all, and only on the Swing
            // event thread.
            int waited = 0;
            while(!service.childLoaded) {
                try {
                    // An interrupt is swallowed and the loop keeps waiting; the childLoaded flag
                    // is the only exit.
                    Thread.sleep(waited);
                } catch(InterruptedException e) {
                    // loop and re-wait
                }

                if(waited > 10 && EventQueue.isDispatchThread()) {
                    Logs.info("Sleeping in swing thread for " + waited + " ms while waiting for previous createChildServices call to finish ");
                }

                waited++;
            }
        }

        for(LocalDatabaseService service : newServices) {
            // childLoaded is set only after the listener returns, so concurrent waiters resume
            // only once the tree knows about the child.
            listener.childServiceAdded(service);
            service.childLoaded = true;
        }
    }

    public DirectoryRepository getDirectoryRepository() {
        return directoryRepository;
    }

    @Override
    public QueryField[] getSearchFields() {
        // Search fields come from the repository and can change; the root's field-change listener
        // tells database listeners when they do.
        return directoryRepository.getQueryFields();
    }

    /**
     * Registered only by the root service, in the constructor; it is package-visible and not
     * final.
     */
    SimpleListener fieldsChangedListener = new SimpleListener(){
        @Override
        public void objectChanged() {
            notifyFieldsChanged();
        }
    };

    /**
     * Tells this service's database listeners first, then recurses into each LocalDatabaseService
     * child, so one root notification reaches the whole tree depth-first.
     */
    private void notifyFieldsChanged() {
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.fieldsChanged();
        }
        for(GeneiousService childService : getChildServices()) {
            if (childService instanceof LocalDatabaseService) {
                 ((LocalDatabaseService)childService).notifyFieldsChanged();
            }
        }
    }

    /**
     * Only this service's own listeners hear it; unlike notifyFieldsChanged there is no recursion
     * into children.
     */
    void notifyHiddenElementsChanged() {
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.hiddenElementsChanged();
        }
    }

    @Override
    public void _retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Search results need no property adjustment here, so both hooks are left empty.
        SearchResultPropertiesAdjuster propertyAdjuster = new SearchResultPropertiesAdjuster() {
            @Override
            public void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) { }

            public void adjustPropertyFields(List<DocumentField> searchResultPropertyFields) { }
        };
        FolderViewDocument folderViewDocumentObject = directoryRepository.getFolderViewDocumentObject();
        // Columns and sort field are given to the callback before any result is delivered; both
        // depend on the query kind and on this folder's view document, which may be null.
        callback.setPropertyFields(getResultFields(query, folderViewDocumentObject), getSortingField(query, folderViewDocumentObject));
        directoryRepository.retrieve(query, callback, urnsToNotRetrieve, propertyAdjuster, folderViewDocumentObject);
    }

    @Override
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        // When counts are shown, the count goes into a fainter span; when they are not, unread
        // documents make the name bold instead.
        boolean fainter = DisplayOptions.isDocumentCountShown();

        String label = directoryRepository.getDisplayName();
        if(!showAdditionalInformation) {
            return label;
        }

        // The flag passed is !expanded, so a collapsed node counts its subfolders too, while an
        // expanded node counts only its own documents.
        final int localFilesCount = directoryRepository.getDocumentCount(!expanded);
        int localFilesUnread = directoryRepository.countUnread(!expanded);

        // The root folder with no documents shows just its name.
        if(getUniqueID().equals(getRootUniqueId()) && localFilesCount <= 0) {
            return label;
        }

        // For a folder named Reads with 5 documents and 2 unread, counts shown gives
        // Reads<fainter>   5 (2 unread)</fainter>; counts hidden gives <b>Reads </b>, and with no
        // unread documents the name stays plain.
        if (fainter) {
            label += "<fainter>   " + localFilesCount;
            if(localFilesUnread > 0) {
                label += " (" + localFilesUnread + " unread)";
            }
        } else {
            if(localFilesUnread > 0) {
                label = "<b>" + label + " </b>";
            }
        }

        // The closing tag is added only when the opening one is present, which only the count
        // branch adds.
        if(label.contains("<fainter>")) {
            label += "</fainter>";
        }

        // Folders whose properties may not be changed get the whole label, counts included, in
        // italics.
        if(!allowChangingFolderProperties()) {
            label = "<i>" + label + "</i>";
        }

        return label;
    }

    public boolean hasUnreadDocs(boolean includeSubFolders) {
        return directoryRepository.countUnread(includeSubFolders) > 0;
    }

    /**
     * Asks the service returned by getDatabaseRoot, not this folder, whether its repository is the
     * searches root.
     */
    private boolean isInSearchResults() {
        return ((LocalDatabaseService)getDatabaseRoot()).directoryRepository.isSearchResultsRoot();
    }

    @Override
    public String getName() {
        // The searches root is named Searches; folders under it are prefixed Search: and all other
        // folders Folder:, followed by the display name.
        if (directoryRepository.isSearchResultsRoot()) {
            return "Searches";
        }
        return (isInSearchResults() ? "Search: " : "Folder: ") + getDirectoryRepository().getDisplayName();
    }

    @Override
    public String getDescription() {
        final String folderName = getDirectoryRepository().getDisplayName();
        if (directoryRepository.isSearchResultsRoot()) {
            return "New searches are saved here";
        }
        if (isInSearchResults()) {
            return "Search results from " + folderName;
        }
        return folderName + " folder for storing your documents.";
    }

    @Override
    public String _getHelp() {
        final StringBuilder builder = new StringBuilder();
        // The same deletion advice follows both search texts, and the mouse instruction is chosen
        // by platform.
        String deleteHelp = "Searches are not deleted automatically but it is recommended that you " +
                "save any searches you wish to keep by moving or dragging the search folder to your local folders." +
                "<br><br>All the searches which have not been saved to the local folders can be deleted by " +
                (SystemUtilities.isMac() ? "holding ctrl and clicking " : "right-clicking ") +
                "on the \"Searches\" root folder and selecting \"Delete all searches\".";
        if (directoryRepository.isSearchResultsRoot()) {
            builder.append("New searches are saved in a new folder below this one.<br><br>");
            builder.append(deleteHelp);
        } else if (isInSearchResults()) {
            builder.append("This folder contains the results from a search of a public database or sequence database.<br><br>");
            builder.append(deleteHelp);
        } else {
            builder.append("This folder is part of your ");

            builder.append("Local Documents");
            builder.append(" service. This service is used for the permanent local storage of documents that you have:<br><br>");
            builder.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's shared folder<br>");
            builder.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>");
            builder.append("&nbsp;&#149;&nbsp;imported via File -> Import<br>");
            builder.append("<br>You can copy documents from an external database to a local folder ");
            builder.append("by copying and pasting.  Copy and paste are available from the Edit menu. ");
            builder.append("You can also drag documents directly from the document table to the desired folder.");
            builder.append("<br><br>");
            builder.append("Local folders can be created, deleted, renamed and moved by ");
            builder.append(SystemUtilities.isMac() ? "holding ctrl and clicking" : "right-clicking");
            builder.append(" on the appropriate folder in the Sources panel.");
            builder.append("<br><br>");
        }
        return builder.toString();
    }

    @Override
    public Icons _getIcons() {
        // Icon checks run in order: the LocalDocuments root gets a hard drive, the searches root
        // id a database, a searches-root repository or an initialized folder with a loaded view
        // the search-folder icon, and anything else a plain folder.
        if (this == getDatabaseRoot() && "LocalDocuments".equals(getUniqueID())) {
            return StandardIcons.harddrive.getIcons();
        }
        if(getUniqueID().equals(LocalDatabaseIds.getSearchResultsRootId())) {
            return StandardIcons.database.getIcons();
        }
        // initialized is read here without the monitor, and folders that are still initializing
        // keep the plain folder icon.
        if(directoryRepository != null && (directoryRepository.isSearchResultsRoot() || (initialized && directoryRepository.isFolderViewLoaded()))) {
            return StandardIcons.folderSearch.getIcons();
        }
        return StandardIcons.folder.getIcons();
    }

    @Override
    public String getFolderName() {
        return directoryRepository.getDisplayName();
    }

    @Override
    protected String getRootUniqueId() {
        return rootUniqueId;
    }

    @Override
    public List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        ArrayList<GeneiousAction> list = new ArrayList<GeneiousAction>();
        // Index rebuilding is offered only when this service is its own database root.
        if(getDatabaseRoot() == this) {
            list.add(rebuildIndexAction);
        }
        if(directoryRepository.isSearchResultsRoot()) {
            GeneiousAction deleteAllSearches = new GeneiousAction("Delete all searches") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The runnable cannot throw the checked exception, so the first failure stops
                    // the loop, is stored here, and is reported after the dialog constructor
                    // returns.
                    final AtomicReference<DatabaseServiceException> exceptionThown = new AtomicReference<DatabaseServiceException>();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (GeneiousService searchService : getChildServices()) {
                                    // Each search folder is removed by name through
                                    // removeChildFolder, which also checks that the folder may be
                                    // deleted and tells the tree it is gone.
                                    removeChildFolder(((LocalDatabaseService)searchService).getFolderName());
                                }
                            } catch (DatabaseServiceException dse) {
                                dse.printStackTrace();
                                exceptionThown.set(dse);
                            }
                        }
                    };
                    new DelayDialog(GuiUtilities.getMainFrame(), runnable, "Deleting all searches", true);
                    if (exceptionThown.get() != null) {
                        ErrorUtilities.reportError("Can't delete all search folders", exceptionThown.get());
                    }
                }
            };
            deleteAllSearches.setInPopupMenu(true);
            // Disabled when there are no saved searches, as judged when the action list is built.
            deleteAllSearches.setEnabled(getChildServices().size() > 0);
            list.add(deleteAllSearches);
        }
        return list;
    }

    /**
     * Wires this service to the tree: it stores the listener, reacts to later repository changes,
     * loads the current child folders and marks the service initialized even when loading fails,
     * so callers of waitForInitialized do not spin forever.
     */
    @Override
    public void initialize(final GeneiousServiceListener listener) {
        super.initialize(listener);
        this.listener = listener;
        final Runnable refreshLabel = new Runnable() {
            public void run() {
                listener.serviceTreeLabelChanged();
            }
        };
        directoryRepository.addListener(new RepositoryListener() {
            @Override
            public void repositoryChanged(Repository changedRepository, ChangeType type) {
                // Every change schedules a label refresh through CallSoon rather than updating at
                // once; only a newly created child folder also triggers a reload of child
                // services.
                CallSoon.add(refreshLabel);
                try {
                    if (type == ChangeType.CHILD_CREATED) {
                        loadChildServices();
                    }
                } catch (RepositoryException e) {
                    // Load errors here are reported to the user instead of thrown, because this
                    // runs inside a repository callback.
                    ErrorUtilities.reportError("An error occurred while loading your local database. It is recommended " +
                            "you restart " + ApplicationInfo.getApplicationName(), e);
                }
            }
        });
        // A repository flagged to reload its folder view asks the tree to redraw the icon, which
        // _getIcons bases partly on the folder view.
        if (directoryRepository.isReloadFolderViewFlag()) {
            listener.iconsChanged();
        }
        try {
            loadChildServices();
        } catch(RepositoryException re) {
            ErrorUtilities.reportError("An error occurred while loading your local database. It is recommended " +
                    "you restart " + ApplicationInfo.getApplicationName(), re);
            // On failure the service is marked unavailable and still marked initialized, then
            // returns without finishing loading or creating the custom deleted-items folder.
            listener.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
            setInitialized();
            return;
        }
        // Only a service with isChildRepository false finishes loading its repository.
        if (!isChildRepository) {
            directoryRepository.finishLoading();
        }
        Logs.fine("service " + getName() + " has finished initialising");
        setInitialized();
        // The custom deleted-items folder is created only on the root and only after
        // setInitialized, because createFolderInternal refuses to work on an uninitialized
        // service; a failure here becomes an unchecked exception.
        if(getDatabaseRoot() == this && deletedItemsType== DeletedItemsType.CustomHandling) {
            try {
                setDeletedItemsRootService(createChildFolder("Custom Deleted Items"));
            } catch (DatabaseServiceException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void _shutdown() {
        // Shutting down any service also shuts down the root and the searches service; the checks
        // keep a service that has already begun shutting down from being asked again.
        if(rootService != null && !rootService.hasShutdownOrStartedShuttingDown()) {
            rootService.shutdown();
        }
        if(searchResultsService != null && !searchResultsService.hasShutdownOrStartedShuttingDown()) {
            searchResultsService.shutdown();
        }

        // Only a service with isChildRepository false, which means a root, shuts its repository
        // down.
        if (!isChildRepository) {
            directoryRepository.shutDown();
        }
    }

    @Override
    public void renameFolder(String newName) throws DatabaseServiceException {
        final boolean renamed;
        // Renaming happens under the folder's repository lock, and any repository error becomes a
        // DatabaseServiceException with the same message.
        synchronized (getLock()) {
            try {
                renamed = directoryRepository.renameTo(newName);
            } catch (RepositoryException e) {
                throw new DatabaseServiceException(e.getMessage(), false);
            }
        }
        // A false result means the name is already taken. On success the parent's tree listener is
        // told this child was removed.
        if (!renamed) {
            throw new DatabaseServiceException("Could not rename folder because the name already exists", false);
        }
        ((LocalDatabaseService)getParentService()).listener.childServiceRemoved(this);
    }

    public Repository getRootRepository() {
        return rootRepository;
    }

    /**
     * Adds a sub folder to the local database.
     * If the name already exists, it waits for the existing folder to finish initializing.
     *
     * @param name The name of the new folder
     * @return true if the folder was created
     * @throws DatabaseServiceException if the folder can't be added
     */
    private boolean createFolderInternal(String name, AnnotatedPluginDocument viewDoc) throws DatabaseServiceException {
        // Folder creation needs the tree listener set, because loadChildServices below announces
        // the new child through it.
        if(!isInitialized()) {
            throw new RuntimeException("Cannot create a new folder on uninitialized database :" + getUniqueID());
        }
        // The depth check runs even for a null name, which otherwise falls through and returns
        // false without creating anything.
        checkFolderDepth(name, false);
        if (name != null) {
            if(!canModifySubFolders()) {
                throw new DatabaseServiceException("This folder is read-only", false);
            }
            // The later checks are separate ifs, so when several apply the last message wins. The
            // name is lower-cased before the suffix tests, so report.XML is rejected with the .xml
            // message.
            String nameNotOK = FileUtilities.isFileNameAllowed(name);
            if(name.trim().equals("")) {
                nameNotOK = "Folder name cannot be empty";
            } if(name.toLowerCase().endsWith(".xml")) {
                nameNotOK = "Folder name may not end with .xml";
            } if(name.toLowerCase().endsWith(".zip")) {
                nameNotOK = "Folder name may not end with .zip";
            }
            if (nameNotOK != null) {
                throw new DatabaseServiceException("Can't create folder '" + name + "'. Invalid name: " + nameNotOK, false);
            }
            LocalDatabaseService currentChild = (LocalDatabaseService)getChildService(name);
            // An existing folder is not an error: the call waits for it to finish initializing and
            // returns false, so concurrent creators of one name all get a ready folder.
            if (currentChild != null) {
                Logs.fine(getFullPath() + ": Folder(" + name + ") already exists. Waiting for initialization");
                currentChild.waitForInitialized();
                return false;
            } else {
                try {
                    Logs.fine(getFullPath() + ": Folder(" + name + ") doesn't exist. Creating now");
                    directoryRepository.createFolder(name, viewDoc);
                    // The new folder is turned into a child service straight away rather than
                    // waiting for the repository's CHILD_CREATED callback, so getChildService can
                    // find it on the next line.
                    loadChildServices();
                    // refresh current child
                    currentChild = (LocalDatabaseService)getChildService(name);
                    currentChild.waitForInitialized();
                    return true;
                }
                catch (RepositoryException e) {
                    // While the database is shutting down the exception is dropped and the method
                    // falls through to return false, which createChildFolder then reports as a
                    // shutdown.
                    if(!hasShutdownOrStartedShuttingDown()) {
                        String message = e.getMessage();
                        // Prefixes the repository message unless it already starts with can't
                        // create folder in any case: disk full becomes Can't create folder: disk
                        // full, and a null message becomes Can't create folder: null.
                        if (!(message != null && message.toLowerCase().startsWith("can't create folder"))) {
                            message = "Can't create folder: " + message;
                        }
                        throw new DatabaseServiceException(e, message, false);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Synchronized with isInitialized, so a thread polling from waitForInitialized sees the
     * update.
     */
    private synchronized void setInitialized() {
        initialized = true;
    }

    private synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Polls with a sleep that grows by one millisecond per pass, 0, 1, 2 and so on, so ten passes
     * take about 45 ms; there is no timeout.
     */
    private void waitForInitialized() {
        int waited = 0;
        while (!isInitialized()) {
            ThreadUtilities.sleep(waited);
            waited++;
        }
    }

    /**
     * Waits for this service and then for every descendant depth-first, reading each child list as
     * it stands at that step.
     */
    private void waitForInitializedRecursive() {
        waitForInitialized();
        for (GeneiousService childService : getChildServices()) {
            ((LocalDatabaseService)childService).waitForInitializedRecursive();
        }
    }

    public String getDirectoryName() {
        return directoryRepository.getDisplayName();
    }

    private boolean isSimilaritySearch(Query query) {
        // Similarity is decided by the searchType extended option, whose value
        // TextOrSimilaritySearchOption interprets.
        return TextOrSimilaritySearchOption.isSimilaritySearch(query.getExtendedOptionValue("searchType"));
    }

    /**
     * Similarity searches sort by similarity, other non-browse searches by the text-match field,
     * browsing by the folder view's default field, and a browse without a folder view has no sort
     * field.
     */
    private DocumentField getSortingField(Query query, FolderViewDocument folderView) {
        if (isSimilaritySearch(query)) {
            return SearchResultFields.SIMILARITY_FIELD;
        }
        if (!query.isBrowse()) {
            return SearchResultFields.TEXT_FIELD;
        }
        if (folderView != null) {
            return folderView.getFolderView().getDefaultSortingField();
        }
        return null;
    }

    /**
     * @return A List of the fields that should be returned with the search results
     */
    private List<DocumentField> getResultFields(Query query, FolderViewDocument folderView) {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        if (isSimilaritySearch(query)) {
            fields.add(SearchResultFields.SIMILARITY_FIELD);
        }
        else if (!query.isBrowse()) {
            fields.add(SearchResultFields.TEXT_FIELD);
        }

        // The database location column is added whenever the repository reports that the query
        // uses special symbols.
        boolean expensiveToCalculateDbLocation = directoryRepository.usesSpecialSymbols(query);
        if (expensiveToCalculateDbLocation) {
            fields.add(DocumentField.DATABASE_LOCATION_FIELD);
        }
        if (folderView != null) {
            // Codes already chosen are collected first so the folder view's columns cannot repeat
            // them: for a similarity search whose view lists Name and Similarity, the result is
            // Similarity then Name, with Similarity kept once.
            Set<String> codes = new HashSet<String>();
            for (DocumentField field : fields) {
                codes.add(field.getCode());
            }
            for (DocumentField field : folderView.getFolderView().getPropertyFields()) {
                if (!codes.contains(field.getCode())) { //don't add duplicate fields
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Searches depth-first from service for the one wrapping exactly this repository, compared by
     * identity, and returns null when nothing in that subtree matches.
     */
    public static LocalDatabaseService findService(Repository directoryRepository, LocalDatabaseService service) {
        if (service.getDirectoryRepository() == directoryRepository) {
            return service;
        }
        for (GeneiousService child : service.getChildServices()) {
            LocalDatabaseService found = findService(directoryRepository, (LocalDatabaseService)child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public AnnotatedPluginDocument _addDocumentCopy(final AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return directoryRepository.addDocumentCopy(document, progressListener);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }
    /**
     * Finds the folder that currently holds the document through this repository; a document
     * already in this folder is left alone and false is returned, and one not in the local store
     * is an error.
     */
    @Override
    public boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        final URN fromURN = document.getURN();
        try {
            Repository sourceRepository = directoryRepository.getRepositoryOf(fromURN);
            if (sourceRepository == null) {
                throw new DatabaseServiceException("document with URN '"
                        + fromURN + "' is not in the local database", false);
            }
            if (sourceRepository == directoryRepository) { //moving to the same folder
                return false;
            }
            sourceRepository.moveDocument(document, directoryRepository);
            return true;
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    @Override
    public void _removeDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        // A test switch adds a one-second delay before the removal.
        if(LocalDatabaseIds.simulateSlowOperations) {
            ThreadUtilities.sleep(1000);
        }
        try {
            directoryRepository.removeDocument(document);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    @Override
    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        // Creation reuses an existing folder of the same name; a null service afterwards means
        // creation was refused or dropped during shutdown.
        try {
            Logs.fine(getFullPath() + ": createChildFolder(" + name + ")");
            createFolderInternal(name, null);
            WritableDatabaseService service = getChildService(name);
            if (service == null) {
                throw new DatabaseServiceException("Can't create folder: " + name + (hasShutdownOrStartedShuttingDown() ? " (database shutting down)" : ""), false);
            }
            return service;
        } catch (DatabaseServiceException e) {
            // Any failure in a folder that has been deleted or moved is replaced by a single
            // explanatory message.
            if(isDeleted()) {
                throw new DatabaseServiceException("Folder can not be created in deleted or moved folders.", false);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Refuses destinations in another kind of database first, then any reason from
     * getReasonCantMoveTo, and finally lets the two repositories decide.
     */
    public boolean canMoveTo(WritableDatabaseService xdestination) {
        if (!(xdestination instanceof LocalDatabaseService)) {
            return false;
        }
        String reasonCantMove = getReasonCantMoveTo(xdestination);
        if(reasonCantMove != null) {
            return false;
        }
        LocalDatabaseService destination = (LocalDatabaseService)xdestination;
        return getDirectoryRepository().canMoveTo(destination.getDirectoryRepository());
    }

    /**
     * Moves this folder under destination: it waits until the whole destination subtree is
     * initialized, moves the repository under both locks, drops this service from the old parent's
     * tree, reloads the destination's children, and reindexes the destination once they are ready.
     */
    public void moveTo(WritableDatabaseService xdestination) throws DatabaseServiceException {
        String reasonCantMove = getReasonCantMoveTo(xdestination);
        if(reasonCantMove != null) {
            throw new DatabaseServiceException(reasonCantMove, false);
        }
        if (!(xdestination instanceof LocalDatabaseService)) {
            throw new DatabaseServiceException("Can't move folder to a different database", false);
        }
        LocalDatabaseService destination = (LocalDatabaseService)xdestination;

        destination.waitForInitializedRecursive();
        try {
            // Locks are taken in the order this service, then this folder's repository lock; other
            // code that takes both should keep that order.
            synchronized (this) {
                synchronized (getDirectoryRepository().getLock()) {
                    checkChildDepths(destination);
                    getDirectoryRepository().moveTo(destination.getDirectoryRepository());
                    ((LocalDatabaseService)getParentService()).listener.childServiceRemoved(this);
                    // After the old parent's tree drops this service, the destination reloads its
                    // children to pick up the moved folder.
                    destination.loadChildServices();
                }
            }
            destination.waitForInitializedRecursive();
            destination.getDirectoryRepository().reindex();
        } catch (RepositoryException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e.getMessage(), false);
        }
    }

    /**
     * Only the root's map is used, because _getHiddenFolder on any other service forwards to the
     * root; access is guarded by getLock.
     */
    private final Map<String, LocalDatabaseService> hiddenFolders = new HashMap<String, LocalDatabaseService>();
    /**
     * When this advanced preference is on, saveDocument simulates delays and failures based on the
     * document's name.
     */
    private static final String SIMULATE_ERRORS_PREFERENCE = "LocalDocuments.SimulateDatabaseErrorsForTesting";

    @Override
    public WritableDatabaseService _getHiddenFolder(String folderName, boolean isPerUserFolder) throws DatabaseServiceException {
        // Every hidden-folder request is served by the root, so each folder name maps to one
        // cached service for the whole tree.
        if (this != rootService) {
            return rootService.getHiddenFolder(folderName, isPerUserFolder);
        }
        synchronized (getLock()) {
            LocalDatabaseService hiddenFolder = hiddenFolders.get(folderName);
            if (hiddenFolder == null) {
                try {
                    DirectoryRepository hiddenRepository = directoryRepository.getHiddenRepository(folderName);
                    // Hidden folder services are built with isHiddenFolder true, so the
                    // constructor does not attach them to their repository; once created they are
                    // cached by name.
                    hiddenFolder = new LocalDatabaseService(this, hiddenRepository, true, null, rootUniqueId, true, null, efficientBatchMethods, deletedItemsType);
                    hiddenFolders.put(folderName, hiddenFolder);
                } catch (RepositoryException e) {
                    throw new DatabaseServiceException(e, "", false);
                }
            }
            return hiddenFolder;
        }
    }

    @Override
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        try {
            return directoryRepository.getChildNames();
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public String addHiddenElement(Element newElement, ProgressListener progressListener) throws DatabaseServiceException {
        if (newElement == null) {
            throw new NullPointerException("addHiddenElement requires a non-null newElement");
        }
        try {
            // Returns the key the repository assigns to the newly stored element.
            return directoryRepository.addHiddenElement(newElement, progressListener, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public void addHiddenElement(String elementName, Element newElement, ProgressListener progressListener) throws DatabaseServiceException {
        if (elementName == null) {
            throw new NullPointerException("addHiddenElement requires a non-null name");
        }
        if (newElement == null) {
            throw new NullPointerException("addHiddenElement requires a non-null newElement");
        }
        if (elementName.equals("FolderViewDocument")) {
            return; // folder view documents are not copied as hidden elements
        }

        try {
            directoryRepository.putHiddenElement(elementName, newElement, progressListener, null);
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
            return directoryRepository.getHiddenElement(elementName, progressListener, true, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public String[] getHiddenElementNames() throws DatabaseServiceException {
        try {
            // Every key the repository holds is reported as a hidden element name.
            return directoryRepository.getAllKeys();
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public void updateHiddenElement(String elementName, Element newElement, ProgressListener progressListener) throws DatabaseServiceException {
        if (elementName == null) {
            throw new NullPointerException("updateHiddenElement requires a non-null name");
        }
        if (newElement == null) {
            throw new NullPointerException("updateHiddenElement requires a non-null newElement");
        }
        try {
            directoryRepository.updateHiddenElement(elementName, newElement, progressListener, null);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public void removeHiddenElement(String elementName) throws DatabaseServiceException {
        if (elementName == null) {
            throw new NullPointerException("removeHiddenElement requires a non-null name");
        }
        try {
            directoryRepository.removeHiddenElement(elementName);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }

    @Override
    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        try {
            return directoryRepository.containsDocument(urn);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }
    @Override
    public boolean containsDocumentInThisFolder(URN urn) throws DatabaseServiceException {
        return directoryRepository.containsDocumentInFolder(urn);
    }

    @Override
    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        // Finds the folder holding the document; a missing folder, or one whose database is not
        // available, gives null instead of an error.
        DirectoryRepository sourceRepository = (DirectoryRepository)directoryRepository.getRepositoryOf(urn);
        if (sourceRepository == null) {
            return null;
        }
        if (!sourceRepository.isDatabaseAvailable()) {
            return null;
        }
        return sourceRepository.getDatabase();
    }

    @Override
    public void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        // One shared empty property map is passed with every document; URNs with no document are
        // skipped silently, and the first repository failure aborts the rest.
        Map<String, Object> emptyMap = new HashMap<String, Object>();
        for (URN urn : urns) {
            try {
                AnnotatedPluginDocument document = directoryRepository.getDocument(urn);
                if(document != null) {
                    callback.add(document, emptyMap);
                }
            } catch (RepositoryException e) {
                throw new DatabaseServiceException(e, "", false);
            }
        }
    }

    /**
     * Reports complete only when the repository's countDocuments is zero and indexing is paused.
     */
    public boolean isSearchIndexingComplete() {
        return directoryRepository.countDocuments() == 0 &&
                directoryRepository.isIndexPaused();
    }

    /**
     * Blocks, polling every 100 ms, until the indexer's pending count is at or below the target
     * and indexing is paused, or until the service begins shutting down. A document-type field
     * query accepts up to 10000 pending documents; any other waits for zero.
     */
    public void waitForSearchIndexingToComplete(boolean forDocumentTypeFieldQuery) {
        long start = Logs.start();
        boolean printedMessage = false;
        long lastPrintTime = System.currentTimeMillis();
        // An index that is not paused triggers pauseIndexing only in a distribution or under
        // tests; in a development run it is only logged, and the loop below may then last until
        // shutdown.
        if (!directoryRepository.isIndexPaused()) {
            if (!ApplicationInfo.isDistribution() && !TestGeneious.isRunningTest()) {
                Logs.warning("Running from dev - not rebuilding search index immediately (like would be done in a distribution) to avoid slowing down developers who regularly have Geneious crash and invalidate their search index.");
            }
            else {
                Logs.warning("Search index was invalid. Rebuilding search index now...");
                directoryRepository.pauseIndexing();
            }
        }
        int targetCount = forDocumentTypeFieldQuery ? 10000 : 0;
        boolean waitForGUI = TestGeneious.isRunningTest();
        do {
            // waitForGUI is true only under tests and is passed as the second argument of
            // getPendingCount.
            long countPendingAnnotationDocuments = directoryRepository.getIndexer().getPendingCount(true, waitForGUI);
            if (countPendingAnnotationDocuments <= targetCount && directoryRepository.isIndexPaused()) {
                Logs.duration(start, 1000, " index documents");
                return;
            }
            ThreadUtilities.sleep(100);
            if (directoryRepository.isIndexPaused()) {
                // Progress is logged at most once every two seconds, and only while the indexer is
                // not idle.
                if (System.currentTimeMillis() > (lastPrintTime + 2000)) {
                    lastPrintTime = System.currentTimeMillis();
                    if (!directoryRepository.getIndexer().isIdle()) {
                        Logs.info("waiting for indexing to complete. " + directoryRepository.countDocuments() + " left ... for " + getUniqueID());
                    }
                }
            }
            else {
                if (!printedMessage) {
                    // Element 1 of a new stack trace is the method that called this one, which the
                    // one-time warning names so the waiting caller can be found.
                    StackTraceElement caller = new Throwable().getStackTrace()[1];
                    Logs.warning("Search index is invalid. This should only happen from dev versions. waitForSearchIndexingToComplete is likely to wait forever or until the user tries a manual search at " + caller.getClassName() + ".(" + caller.getFileName() + ":" + caller.getLineNumber() + ")");
                    printedMessage = true;
                }
            }
        } while (!hasShutdownOrStartedShuttingDown());
    }

    @Override
    public void recreateSearchIndex() {
        super.recreateSearchIndex();
        // After the superclass step, the rebuild action is fired directly with a synthetic event
        // built on this service.
        rebuildIndexAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
    }

    public int getDocumentCount(boolean includeSubFolders) {
        return directoryRepository.getDocumentCount(includeSubFolders);
    }

    public void removeChildFolder(String childName) throws DatabaseServiceException {
        removeChildFolder(childName, ProgressListener.EMPTY);
    }

    public void removeChildFolder(String childName, ProgressListener progressListener) throws DatabaseServiceException {
        // The child is looked up before the name is checked, and names containing a slash are
        // refused before any repository work.
        LocalDatabaseService service = (LocalDatabaseService)getChildService(childName);
        if (childName.contains("/")) {
            throw new DatabaseServiceException("Bad folder name: " + childName, false);
        }
        if (service == null) {
            throw new DatabaseServiceException("There is no folder called: " + childName, false);
        }
        // Folders that forbid property changes cannot be deleted, which also keeps them out of
        // Delete all searches.
        if(!service.allowChangingFolderProperties()) {
            throw new DatabaseServiceException("That folder may not be deleted: " + childName, false);
        }
        try {
            // The tree is told only when the repository reports the folder removed; a false result
            // leaves the tree unchanged and raises no error.
            if (directoryRepository.removeFolder(service.getDirectoryRepository().getPath(), progressListener)) {
                listener.childServiceRemoved(service);
            }
        } catch (RepositoryException e) {
            throw new DatabaseServiceException("Failed to delete folder: " + childName + " (" + e.getMessage() + ")", false);
        }
    }

    @Override
    public boolean saveDocument(AnnotatedPluginDocument document, boolean onlyAnnotatedDocumentHasChanged, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            // The preference is read on every save; with it off the document is saved normally.
            boolean simulateErrors = UserEditablePreferences.getBooleanSettingIfNotPresent(SIMULATE_ERRORS_PREFERENCE, false);
            if(simulateErrors) {
                if(document.getName().contains("testSleep")) {
                    ThreadUtilities.sleep(1000);
                }
                // testFailNetwork is checked before testFail because testFail is part of it; in
                // the other order every testFailNetwork document would take the testFail branch.
                // The network case throws with the second argument true.
                if(document.getName().contains("testFailNetwork")) {
                    throw new DatabaseServiceException("Failed to save because advanced preference " + SIMULATE_ERRORS_PREFERENCE + " is on", true);
                }
                if(document.getName().contains("testFail")) {
                    throw new DatabaseServiceException("Failed to save because advanced preference " + SIMULATE_ERRORS_PREFERENCE + " is on", false);
                }
            }
            // The flag passed is the reverse of onlyAnnotatedDocumentHasChanged. After saving, a
            // CONTENT_CHANGED event lets repository listeners, such as the one added in
            // initialize, refresh the label.
            directoryRepository.saveDocument(document, !onlyAnnotatedDocumentHasChanged, progressListener);
            directoryRepository.fireChange(directoryRepository, RepositoryListener.ChangeType.CONTENT_CHANGED);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
        // A save that does not throw always reports true.
        return true;
    }

    /**
     * Public entry point to the inherited duplicateDocumentAndDealWithReferencedDocuments, which
     * does all the work.
     */
    public AnnotatedPluginDocument duplicateDocumentWithReferences(AnnotatedPluginDocument original, ElementProvider elementProvider, AtomicReference<Element> progressElement, URN duplicateURN) throws DatabaseServiceException {
        return duplicateDocumentAndDealWithReferencedDocuments(original, elementProvider, progressElement, duplicateURN);
    }

    @Override
    protected void addDocumentsImplementation(List<DocumentToAdd> documentsToAdd, ProgressListener progressListener) throws DatabaseServiceException {
        // Batch additions go to the repository in a single call, and a repository failure is
        // rethrown with its message.
        try {
            getDirectoryRepository().addDocuments(documentsToAdd, progressListener);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    public boolean implementsEfficientBatchMethods() {
        return efficientBatchMethods;
    }

    @Override
    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return directoryRepository.addReferencedOnlyCopy(document, progressListener);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
    }


    /**
     * Identity is decided by unique id, compared against the reserved ids from LocalDatabaseIds.
     */
    private boolean isProjectsFolder() {
        return getUniqueID().equals(LocalDatabaseIds.getProjectsRootId());
    }

    private boolean isSearchResultsRoot() {
        return getUniqueID().equals(LocalDatabaseIds.getSearchResultsRootId());
    }

    public boolean isHiddenFolder() {
        return getUniqueID().startsWith(LocalDatabaseIds.getHiddenFolderPrefix());
    }

    @Override
    public boolean canEditDocuments() {
        // Editing rights depend on text in the folder's display name: CantEditDocuments,
        // ReadOnlyFolder or being the projects folder removes them, and canModifySubFolders works
        // the same way with CantModifySubFolders.
        return !getDirectoryRepository().getDisplayName().contains("CantEditDocuments") && !isReadOnly();
    }

    @Override
    public boolean isReadOnly() {
        return getDirectoryRepository().getDisplayName().contains("ReadOnlyFolder") || isProjectsFolder();
    }

    @Override
    public boolean canModifySubFolders() {
        return !getDirectoryRepository().getDisplayName().contains("CantModifySubFolders") && !isReadOnly();
    }

    @Override
    public WritableDatabaseService createFolderViewFolder(String name, AnnotatedPluginDocument viewDoc) throws DatabaseServiceException {
        // Unlike createChildFolder, an existing name is an error here rather than being reused.
        if (getChildService(name) != null) {
            throw new DatabaseServiceException("Folder " + name + " already exists", false);
        }
        createFolderInternal(name, viewDoc);
        LocalDatabaseService newService = (LocalDatabaseService)getChildService(name);
        if (newService == null) {
            throw new DatabaseServiceException("Failed to create folder named " + name, false);
        }
        // Checked only when assertions are enabled: the new folder's repository must point back to
        // the new service.
        assert newService.getDirectoryRepository().getDatabase() == newService;
        return newService;
    }

    /**
     * Test switch that delays setFolderViewDocument by two seconds.
     */
    static boolean slowFolderViewLoading = false;
    @Override
    public void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument, ProgressListener progressListener) throws DatabaseServiceException {
        if (slowFolderViewLoading) {
            ThreadUtilities.sleep(2000);
        }
        try {
            directoryRepository.setFolderViewDocument(folderViewDocument, progressListener);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "", false);
        }
        // Icons are redrawn because _getIcons shows the search-folder icon once a folder view is
        // loaded, and database listeners are told that the browsable contents changed.
        notifyIconsChanged();
        for(DatabaseServiceListener dsl : getDatabaseServiceListeners()) {
            dsl.browsableContentsChanged();
        }
    }

    @Override
    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        return directoryRepository.loadFolderView();
    }

    @Override
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument existingDocument, ProgressListener progress, Map<String, Object> newDatabaseProperties, URN urnToUseForNewDocument) throws DatabaseServiceException {
        if(LocalDatabaseIds.simulateSlowOperations) {
            ThreadUtilities.sleep(1000);
        }
        try {
            return directoryRepository.addDocumentCopyWithProperties(existingDocument, newDatabaseProperties, ProgressListener.EMPTY, urnToUseForNewDocument);
        } catch (AddingToDeletedFolderException e) {
            throw new AddingToDeletedFolderDatabaseServiceException(e, e.getMessage(), false);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * The folder's repository lock, shared by renameFolder, _getHiddenFolder and moveTo.
     */
    public Object getLock() {
        return directoryRepository.getLock();
    }

    /**
     * Saves additional document XML (e.g. XML meta-data) against the document.
     *
     * @param document The document to add the XML for
     * @param id The key to store it under.
     * @param perUser Whether the XML is stored for this user only or shared among all users.
     * @param element The XML to set.
     * @throws DatabaseServiceException If there was an error setting the xml.
     */
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, String id, boolean perUser, Element element,
                                       ProgressListener progressListener) throws DatabaseServiceException {
        try {
            // Stored through the root repository, so the same document and key work from any
            // folder service in the tree.
            rootRepository.setAdditionalXml(document, id, perUser, element, progressListener);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Gets additional document XML (e.g. XML meta-data) stored against the document.
     *
     * @param document The document to fetch the XML for
     * @param id The key the value was stored under. Must be the same as when it was stored.
     * @param perUser Whether to fetch xml that was stored per user, or shared among users. Must be the same at as when
     * it was stored.
     * @return The XML.
     * @throws DatabaseServiceException If there was an error getting the xml.
     */
    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument document, String id, boolean perUser,
                                         ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return rootRepository.getAdditionalXml(document, id, perUser, progressListener);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
    * Gets the keys of the stored additional XML.  See {@link #getAdditionalPerDocumentXml}
    * @return The additional xml keys.
    */
    public List<String> getAdditionalPerDocumentXmlKeys(boolean perUser, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return rootRepository.getAdditionalXmlKeys(perUser);
        } catch (RepositoryException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    public void notifyIconsChanged() {
        // Skipped when no service listener is set yet.
        final GeneiousServiceListener geneiousServiceListener = getGeneiousServiceListener();
        if(geneiousServiceListener != null) {
            geneiousServiceListener.iconsChanged();
        }
    }

    @Override
    protected String getAssignerForCreatingUrn() {
        return "";
    }

    @Override
    public WritableDatabaseService getPrimaryDatabaseRoot() {
        // Goes from this repository to the projects folder, then to its service, then to that
        // service's database root.
        return directoryRepository.getProjectsFolder().getDatabase().getDatabaseRoot();
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean showAdvancedOptions) {
        // With advanced options, a copy one slot longer gets a Whole Words Only checkbox appended,
        // unchecked by default, so three base options become four.
        ExtendedSearchOption[] options_ = super.getExtendedSearchOptions(showAdvancedOptions);
        if(showAdvancedOptions) {
            ExtendedSearchOption[] options = new ExtendedSearchOption[options_.length + 1];
            System.arraycopy(options_, 0, options, 0, options_.length);
            options[options_.length] = new CheckboxSearchOption("wholeWordsOnly", "Whole Words Only", false);
            options_ = options;
        }
        return options_;
    }



    /**
     * Thirty-four single-character strings, mostly punctuation plus the space and a prime sign;
     * only an unmodifiable view leaves through getSpecialQuerySymbols, though code in this package
     * can still change the set.
     */
    static final Set<String> SPECIAL_QUERY_SYMBOLS = new HashSet<String>();
    static {
        SPECIAL_QUERY_SYMBOLS.add("+");
        SPECIAL_QUERY_SYMBOLS.add("-");
        SPECIAL_QUERY_SYMBOLS.add("&");
        SPECIAL_QUERY_SYMBOLS.add("|");
        SPECIAL_QUERY_SYMBOLS.add("!");
        SPECIAL_QUERY_SYMBOLS.add("(");
        SPECIAL_QUERY_SYMBOLS.add(")");
        SPECIAL_QUERY_SYMBOLS.add("{");
        SPECIAL_QUERY_SYMBOLS.add("}");
        SPECIAL_QUERY_SYMBOLS.add("[");
        SPECIAL_QUERY_SYMBOLS.add("]");
        SPECIAL_QUERY_SYMBOLS.add("^");
        SPECIAL_QUERY_SYMBOLS.add("\"");
        SPECIAL_QUERY_SYMBOLS.add("~");
        SPECIAL_QUERY_SYMBOLS.add("*");
        SPECIAL_QUERY_SYMBOLS.add("?");
        SPECIAL_QUERY_SYMBOLS.add(":");
        SPECIAL_QUERY_SYMBOLS.add("\\");
        SPECIAL_QUERY_SYMBOLS.add("%");
        SPECIAL_QUERY_SYMBOLS.add(",");
        SPECIAL_QUERY_SYMBOLS.add(".");
        SPECIAL_QUERY_SYMBOLS.add("/");
        SPECIAL_QUERY_SYMBOLS.add(";");
        SPECIAL_QUERY_SYMBOLS.add("<");
        SPECIAL_QUERY_SYMBOLS.add(">");
        SPECIAL_QUERY_SYMBOLS.add("@");
        SPECIAL_QUERY_SYMBOLS.add("_");
        SPECIAL_QUERY_SYMBOLS.add("`");
        SPECIAL_QUERY_SYMBOLS.add("#");
        SPECIAL_QUERY_SYMBOLS.add(" ");
        SPECIAL_QUERY_SYMBOLS.add("$");
        SPECIAL_QUERY_SYMBOLS.add("=");
        SPECIAL_QUERY_SYMBOLS.add("'");
        SPECIAL_QUERY_SYMBOLS.add("\u2032");
    }

    public Set<String> getSpecialQuerySymbols() {
        return Collections.unmodifiableSet(SPECIAL_QUERY_SYMBOLS);
    }

    /**
     * Browse queries always count as whole words; otherwise the wholeWordsOnly option decides and
     * defaults to true when absent, even though the checkbox starts unchecked.
     */
    public static boolean isWholeWordsOnly(Query query) {
        if (query.isBrowse()) {
            return true;
        }
        return getBooleanOption(query, "wholeWordsOnly", true);
    }

    public static boolean isProcessSpecialSymbols(Query query) {
        if (query.isBrowse()) { //no query symbols get used in browse queries
            return false;
        }
        // Outside browsing, special symbols are processed only when the option is explicitly true.
        return getBooleanOption(query, "processSpecialQuerySymbols", false);
    }

    /**
     * A present value must be a Boolean or the cast throws ClassCastException; only an absent
     * option yields defaultValue.
     */
    private static boolean getBooleanOption(Query query, String optionName, boolean defaultValue) {
        Object processquerySymbols = query.getExtendedOptionValue(optionName);
        if (processquerySymbols != null) {
            return (Boolean)processquerySymbols;
        }
        return defaultValue;
    }

    public void refreshRoot() {
        // Refreshes the cache of the shared root repository, whichever folder service calls it.
        rootRepository.refreshCache(false);
    }

    @Override
    public String getNameForSorting() {
        // Prefixes set the sibling order as plain text: ordinary folders A, the reserved folder X,
        // searches Y, deleted items Z, so a folder named Reads sorts as A-(local) READS. The
        // deleted-items test runs first.
        String s = getFolderName().toUpperCase();
        if(isDeletedItemsRootFolder()) {
            return "Z-(local) " + s;
        }
        if(getUniqueID().equals(LocalDatabaseIds.getSearchResultsRootId())) {
            return "Y-(local) " + s;
        }
        if(getUniqueID().equals(LocalDatabaseIds.getReservedFolderId())) {
            return "X-(local) " + s;
        }
        return "A-(local) " + s;
    }

    @Override
    public DeletedItemsType getDeletedItemsType() {
        return deletedItemsType;
    }

    @Override
    public boolean supportsFolderFavoriting() {
        return true;
    }
}
