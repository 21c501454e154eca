/*
 * Wraps a local document store as a tree of WritableDatabaseService nodes, one per stored folder,
 * each delegating its work to a j folder object. The public constructor builds the root, opens the
 * store through n.a and builds a separate search-results service beneath it. Every service built
 * afterwards copies its parent's root, database and searchResultsService references. Child
 * services are created by loadChildServices, first during initialize and again whenever the folder
 * reports CHILD_CREATED, and are announced to the GeneiousServiceListener. Most store calls turn
 * RepositoryException into DatabaseServiceException, and folder creation and moves poll a
 * synchronized initialised flag every 50 ms.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.f;
import com.nordedex.geneious.common.r;
import com.nordedex.geneious.common.privateapi.a;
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
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.A;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

import unnamed.bO;

/**
 * This folder interacts with the Database or Folder - either root folder or a
 * child (top level or sub-) folder.
 */
class LocalDatabaseService extends WritableDatabaseService {

    /**
     * The folder this service wraps. The constructor registers the service on it with
     * folder.a(this). Later code reads a_5() on a folder as the service registered there:
     * loadChildServices, getDocumentLocation and the assert in createFolderViewFolder.
     */
    private j folder = null;
    @Override
    public boolean isBrowsable() {
        return true;
    }

    /**
     * False only for the root built by the public constructor. Search-results, child and
     * hidden-folder services are all constructed with true. It limits folder.b_8() in initialize
     * and the folder and license cleanup in _shutdown to that root.
     */
    private final boolean isShared;
    /**
     * Set only by initialize. loadChildServices, renameFolder, moveTo and removeChildFolder
     * announce child changes through it, so they need initialize to have run on the service whose
     * listener they use.
     */
    private GeneiousServiceListener serviceListener;
    /**
     * Store handle opened once by the root and copied into every descendant. In this class it is
     * used directly only for the additional per-document XML methods.
     */
    private j database;
    /**
     * Points at the service built by the public constructor. Each descendant takes
     * rootService.root, so every node in the hierarchy, at any depth, reaches the same top
     * service.
     */
    private LocalDatabaseService root;
    /**
     * For the search-results service itself this stays null. It is built inside the root's
     * constructor before the root assigns the field, so the copy it takes from rootService is
     * still unset; _shutdown checks for null.
     */
    private LocalDatabaseService searchResultsService;
    /**
     * Set to true by the parent's loadChildServices only after the parent's listener has received
     * childServiceAdded for this service. A concurrent loadChildServices that finds the service
     * already attached to its folder polls this flag.
     */
    private boolean childrenLoaded = false;

    /**
     * Returns the service holding search results, shared by all folders under the root.
     */
    public LocalDatabaseService getSearchResultsService() {
        return searchResultsService;
    }

    /**
     * Asks the service listener to refresh icons when the license type changes. Until initialize
     * sets serviceListener, the change is ignored.
     */
    private final SimpleListener licenseListener = new SimpleListener(){
        public void objectChanged() {
            if(serviceListener != null){
                serviceListener.iconsChanged();
            }
        }
    };

    /**
     * Builds the root of the main tree. "LocalDocuments" becomes the unique id of this root and of
     * every child and hidden folder created under it.
     */
    public LocalDatabaseService(String magicString) {
        this(null, null, false, magicString, "LocalDocuments");
    }

    /**
     * Example for the root: the public constructor passes null. root becomes this, the store is
     * opened, and the childFolder argument is replaced with database.b_9(). A nested call then
     * builds the search-results service from a_16() with id "SearchResults". Because that nested
     * call passes this as rootService, it takes the else branch and copies root and database,
     * which were assigned first.
     */
    private LocalDatabaseService(LocalDatabaseService rootService,
                                F childFolder,
                                boolean isShared,
                                String magicString,
                                String rootUniqueId
    ) {
        this.rootUniqueId = rootUniqueId;

        if (rootService == null) {
            try {
                root = this;

                // Only a root opens the store. A RepositoryException here is rethrown as a
                // RuntimeException, so a failed root cannot be constructed at all.
                database = n.a(magicString);

                // Root construction ignores the caller's childFolder, which is why the public
                // constructor passes null.
                childFolder = database.b_9();
                searchResultsService = new LocalDatabaseService(
                        this,
                        ((j) childFolder).a_16(),
                        true,
                        null, "SearchResults");
            } catch (RepositoryException ioe) {
                throw new RuntimeException("Failed to initialise Local Documents", ioe);
            }
        } else {
            root = rootService.root;
            database = rootService.database;
            searchResultsService = rootService.searchResultsService;// SAME SEARCH RESULT SERVICE for all layers of a hierarchy
        }

        this.isShared = isShared;

        // The registration calls run for both roots and children, so every service, including the
        // search-results service, is attached to its folder and listens for field and license
        // changes.
        this.folder = (j) childFolder;
        this.folder.a(this);
        License.addLicenseTypeChangeListener(licenseListener);
        childFolder.a(fieldsChangedListener);

    }


    /**
     * This gets the complete list of ALL the children inside the current
     * folder of this service. ie: gets them from the database.
     */
    public void loadChildServices() throws RepositoryException {
        // Services created in this call. They are announced only after the synchronized block
        // ends, so listener callbacks run without holding this service's monitor.
        List<LocalDatabaseService> services = new ArrayList<LocalDatabaseService>();
        // Services already attached to a child folder by an earlier or concurrent call; this call
        // waits for them instead of creating duplicates.
        List<LocalDatabaseService> finishInitializeServices = new ArrayList<LocalDatabaseService>();
        synchronized (this) { // Make sure that we don't incorrectly create 2 services for the same folder.
            if (folder != null) {
                // The child uids come from b_5(), and each is resolved separately with
                // folder.a(uid). A uid that resolves to null is logged and skipped rather than
                // failing the whole load.
                for (String uid : folder.b_5()) {
                    F childFolder = folder.a(uid);
                    if (childFolder == null) {
                        bO.d("Child folder " + uid + " not found. It was probably deleted. This should only happen if a child folder (either this or a different one) was added a few milliseconds prior to this folder being deleted.");
                        continue;
                    }
                    boolean found;
                    if (childFolder.a_5() != null) { //we have already created a service for the folder
                        finishInitializeServices.add(childFolder.a_5());
                        continue;
                    } else {
                        found = false;
                        // Second check for an existing service: scans the current child services
                        // and compares folders by identity. found stays false only when no child
                        // wraps this exact folder object.
                        for(GeneiousService gs : getChildServices()) {
                            final LocalDatabaseService lds = (LocalDatabaseService) gs;
                            if(lds.getFolder() == childFolder) {
                                found = true;
                            }
                        }
                    }
                    if (!found) {
                        //not already present: create a service for it
                        LocalDatabaseService ds = new LocalDatabaseService(this, childFolder, true, null, rootUniqueId);
                        ds.folder.f_3();
                        services.add(ds);
                    }
                }

            }
        }

        //some of these folders already have a service that is still initializing. We wait until they are all done before we tell the listener that a new child service is available
        for(LocalDatabaseService service : finishInitializeServices) {
            // Stays false on the first check, so the message is logged only from the second check
            // on. Example: a service still loading after one 50 ms sleep logs once per further 50
            // ms poll until its flag is set.
            boolean taskFinished = false;
            while (!service.childrenLoaded) {
                if (taskFinished)
                    bO.a("Waiting for previous createChildServices call to finish (that's interesting!)");
                ThreadUtilities.sleep(50);
                taskFinished = true;
            }
        }
        // Listener first, flag second. A thread waiting in the loop above resumes only after the
        // new service has been announced.
        for(LocalDatabaseService service : services) {
            serviceListener.childServiceAdded(service);
            service.childrenLoaded = true;
        }
    }

    public j getFolder() {
        return folder;
    }

    public QueryField[] getSearchFields() {
        return folder.a_18();
    }

    /**
     * Registered on the folder in the constructor. Forwards each folder field change to every
     * DatabaseServiceListener of this service.
     */
    SimpleListener fieldsChangedListener = new SimpleListener() {
        public void objectChanged() {
            for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
                listener.fieldsChanged();
            }
        }
    };
    // notifies listeners that the hidden elements of this folder have changed
    void hiddenElementsChanged() {
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.hiddenElementsChanged();
        }
    }

    public void _retrieve(
            Query query,
            RetrieveCallback callback,
            URN[] blackList) throws DatabaseServiceException 
        {
        // Both callbacks are empty, so search results reach the callback with their properties and
        // property fields as the folder produced them.
        SearchResultPropertiesAdjuster propertiesAdjuster = new SearchResultPropertiesAdjuster() {
            public void adjustProperties(AnnotatedPluginDocument apd, Map<String, Object> properties) {

            }

            public void adjustPropertyFields(List<DocumentField> propertyFields) {

            }
        };
        // The callback receives its column and sort configuration before folder.a runs the query
        // and delivers results.
        callback.setPropertyFields(getPropertyFields(query), getSortingField(query));
        folder.a(query, callback, blackList, propertiesAdjuster);

    }

    /**
     * Example: for a child of the root named "Seq" with total 12 and unread 3, the result is "Seq
     * (12, <b>3 unread</b>)". It is wrapped in <i> when folder properties may not be changed. A
     * deeper folder gets only "Seq". Both counts receive !isFirstChild, the same flag that
     * getDocumentCount passes as recursive.
     */
    public String getServiceTreeLabel(boolean isFirstChild, boolean isChildOfRoot) {
        String label = folder.c();
        if (!isChildOfRoot) {
            return label;
        }
        int unread = folder.a_14(!isFirstChild);
        int total = folder.b_6(!isFirstChild);

        label = label + " (";
        label += total;
        if (unread > 0) {
            label += ", " + "<b>" + unread + " unread" + "</b>";
        }
        label += ")";
        if (!allowChangingFolderProperties()) {
            label = "<i>" + label + "</i>";
        }
        return label;
    }

    /**
     * Tests the folder of the top service returned by getDatabaseRoot, not this service's own
     * folder. Under the search-results root every descendant reports true.
     */
    private boolean isSearchResult() {
        return ((LocalDatabaseService)getDatabaseRoot()).folder.f();
    }

    /**
     * The service whose own folder passes f() is named "Searches". Other services are prefixed
     * "Search: " or "Folder: " depending on their database root.
     */
    public String getName() {
        if (folder.f()) {
            return "Searches";
        }
        return (isSearchResult() ? "Search: " : "Folder: ") + getFolder().c();
    }

    public String getDescription() {
        String folderName = getFolder().c();
        if (folder.f()) {
            return "New searches are saved here";
        }
        if (isSearchResult()) {
            return "Search results from " + folderName;
        }
        return folderName + " folder for storing your documents.";
    }

    /**
     * Uses the same three-way choice as getName: the searches root, a service under the
     * search-results tree, or an ordinary local folder. Only the first two get the footer about
     * deleting searches.
     */
    public String _getHelp() {
        StringBuilder ret = new StringBuilder();
        final String searchFooterText = "Searches are not deleted automatically but it is recommended that you save any searches " +
                "you wish to keep by moving or dragging the search folder to your local folders." +
                "<br><br>All the searches which have not been saved to the local folders can be deleted " +
                "by " + (SystemUtilities.isMac() ? "holding ctrl and clicking " : "right-clicking ") +
                "on the \"Searches\" root folder and selecting \"Delete all searches\".";
        if (folder.f()) {
            ret.append("New searches are saved in a new folder below this one." +
                    "<br><br>");
            ret.append(searchFooterText);
        } else if (isSearchResult()) {
            ret.append("This folder contains the results from a search of a public database or sequence database." +
                    "<br><br>");
            ret.append(searchFooterText);
        } else {
            ret.append("This folder is part of your ");
            ret.append("Local Documents");
            ret.append(" service. This service is used for the permanent local storage of documents " +
                    "that you have:" +
                    "<br><br>");
            ret.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's shared folder" +
                    "<br>");
            ret.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents" +
                    "<br>");
            ret.append("&nbsp;&#149;&nbsp;imported via File -> Import" +
                    "<br>");
            ret.append("<br>");

            ret.append("You can copy documents from an external database to a local folder ");
            ret.append("by copying and pasting.  Copy and paste are available from the Edit menu. ");
            ret.append("You can also drag documents directly from the document table to the desired folder.");
            ret.append("<br><br>");

            ret.append("Local folders can be created, deleted, renamed and moved by " +
                    (SystemUtilities.isMac() ? "holding ctrl and clicking" : "right-clicking") +
                    " on the " +
                    "appropriate folder in the Sources panel." +
                    "<br><br>");

            // The sharing paragraph is added only for the pro license, and only in the
            // ordinary-folder branch.
            if (License.isProVersion()) {
                ret.append((SystemUtilities.isMac() ? "Hold ctrl and click" : "Right-click") +
                        " on this folder and select 'Share Folder' to allow ");
                ret.append("your contacts to search it over the Collaboration service." +
                        "<br><br>");
                ret.append("If you share a folder, its sub-folders are always also shared. " +
                        "Any ");
                ret.append("folders you share can be searched by all your online contacts.");
                ret.append("<br><br>");
            }
        }
        return ret.toString();
    }


    /**
     * Both conditions give the same search overlay on the folder icon. The h() check is skipped
     * until initialize has finished, so an uninitialised ordinary folder shows the plain icon.
     */
    public Icons _getIcons() {
        Icons overlay = null;
        if (folder.f()) {
            overlay = StandardIcons.search.getIcons();
        }
        if (initialised && folder.h()) {
            overlay = StandardIcons.search.getIcons();
        }

        Icons ret = StandardIcons.folder.getIcons();
        if (overlay != null) {
            ret = new OverlayIcons(ret, new Icons[] {overlay});
        }
        return ret;
    }

    public String getFolderName() {
        return folder.c();
    }

    /**
     * "LocalDocuments" for the main tree and "SearchResults" for the search-results service and
     * its descendants, since each child copies the id of the service that creates it.
     */
    private String rootUniqueId;
    @Override
    protected String getRootUniqueId() {
        return rootUniqueId;
    }

    /**
     * Offers the delete-all action only on the service whose folder passes f(). The action's
     * enabled state reflects whether children existed when this list was built.
     */
    public List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> toReturn = new ArrayList<GeneiousAction>();

        if(folder.f()) {
            GeneiousAction deleteAllSearches = new GeneiousAction("Delete all searches") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(Dialogs.showYesNoDialog("Are you sure you want to delete all searches?", "Delete all searches", null, Dialogs.DialogIcon.WARNING)){
                        new Thread(new Runnable() {
                            public void run() {
                                // Iterates a copy of the child list taken before any folder is
                                // removed. The first failure shows a dialog on the Swing thread
                                // and stops the remaining deletions.
                                for (GeneiousService service : new ArrayList<GeneiousService>(LocalDatabaseService.this.getChildServices())) {
                                    try {
                                        LocalDatabaseService.this.removeChildFolder(((LocalDatabaseService) service).getFolderName(),
                                                ProgressListener.EMPTY);
                                    } catch (DatabaseServiceException e) {
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                Dialogs.showMessageDialog("Unable to delete searches.");
                                            }
                                        });
                                        break;
                                    }
                                }
                            }
                        }, "Deleting Searches").start();
                    }
                }
            };
            deleteAllSearches.setInPopupMenu(true);
            deleteAllSearches.setEnabled(getChildServices().size() > 0);
            toReturn.add(deleteAllSearches);
        }
        return toReturn;
    }

    @Override
    public void initialize(final GeneiousServiceListener listener) {
        super.initialize(listener);
        serviceListener = listener;

        final Runnable labelChangedRunnable = new Runnable() {
            public void run() {
                listener.serviceTreeLabelChanged();
            }
        };
        // Every folder change refreshes the tree label through A.a. Only CHILD_CREATED also
        // reloads children, which creates services just for folders not yet attached.
        folder.a(new E() {

            public void a(final F folder, ChangeType changeType) {
                A.a(labelChangedRunnable);
                try{
                    if(changeType == ChangeType.CHILD_CREATED){
                        loadChildServices();
                    }
                }
                catch (RepositoryException e1) {
                    r.a("An error occurred while loading your local database. It is recommended" +
                            "you restart " + f.c(), e1);
                }
            }
        });



        if (folder.i()) {
            listener.iconsChanged();
        }
        try {
            loadChildServices();
        }
        catch (RepositoryException e1) {
            r.a("An error occurred while loading your local database. It is recommended" +
                    "you restart " + f.c(), e1);

            // Marking initialised even after a failure ends the 50 ms polling loops of callers
            // waiting on this service; otherwise they would never return.
            listener.statusChanged(ServiceStatus.UNAVAILABLE);
            markInitialised();
            return;
        }

        // Only the root built by the public constructor reaches b_8(); every other service is
        // constructed as shared.
        if (!isShared) {
            folder.b_8();
        }
        bO.b("service " + getName() + " has finished initialising");
        markInitialised();
    }

    /**
     * Shutting down any node also shuts down the root and the search-results service. The
     * started-shutting-down checks skip a service that is already shutting down, including this
     * one when it is the root.
     */
    public void _shutdown() {
        if (root != null && !root.hasShutdownOrStartedShuttingDown()) {
            root.shutdown();
        }

        if (searchResultsService != null && !searchResultsService.hasShutdownOrStartedShuttingDown()) {
            searchResultsService.shutdown();
        }

        // Folder cleanup and license-listener removal run only for the root built by the public
        // constructor.
        if (!isShared) {
            folder.g_2();
            License.removeLicenseTypeChangeListener(licenseListener);
        }
    }

    /**
     * a_15 reports false for a rejected name, which becomes the "already exists" error. A
     * RepositoryException is converted with its message. On success the parent's listener is told
     * this service was removed.
     */
    public void renameFolder(String folderName) throws DatabaseServiceException {
        boolean success;
        try {
            success = folder.a_15(folderName);
        }
        catch (RepositoryException e) {
            throw new DatabaseServiceException(e.getMessage(), false);
        }
        if (success) {
            ((LocalDatabaseService)getParentService()).serviceListener.childServiceRemoved(this);
        }
        else {
            throw new DatabaseServiceException("Could not rename folder because the name already exists", false);
        }
    }

    /**
     *
     * @param folderName name to call the new folder
     * @param folderViewDocument a FolderViewDocument if you want the folder to be a Folder View Folder, null otherwise
     * @return whether creating the folder was successful or not
     */
    private boolean createFolder(String folderName, AnnotatedPluginDocument folderViewDocument) {
        if(!isInitialised()) {
            throw new RuntimeException("Cannot create a new folder on uninitialized database :"+getUniqueID());
        }
        if (folderName == null) {
            return false;
        }
        String errorString = FileUtilities.isFileNameAllowed(folderName);
        if(folderName.trim().equals("")) {
            errorString = "Folder name cannot be empty";
        }
        if(folderName.toLowerCase().endsWith(".xml")) {
            errorString = "Folder name may not end with .xml";
        }
        if(folderName.toLowerCase().endsWith(".zip")) {
            errorString = "Folder name may not end with .zip";
        }
        if (errorString != null) {
            Dialogs.showMessageDialog(errorString, "Invalid Name", null, Dialogs.DialogIcon.INFORMATION);
            return false;
        }

        // An existing child with this name is not recreated. The call waits until that service has
        // initialised and then reports false.
        LocalDatabaseService existingService = (LocalDatabaseService) getChildService(folderName);
        if(existingService != null) {
            existingService.waitUntilInitialised();
            return false;
        }

        try {
            // Creates the folder in the store, builds its service through loadChildServices, and
            // waits for the service to initialise. A true result therefore means the new child is
            // ready to use.
            folder.a(folderName, folderViewDocument);
            loadChildServices();
            LocalDatabaseService newFolder = (LocalDatabaseService) getChildService(folderName);
            newFolder.waitUntilInitialised();
        }
        catch (RepositoryException e) {
            e.printStackTrace();
            // The failure dialog is suppressed while this service is shutting down; the stack
            // trace is still printed and false is returned.
            if(!this.hasShutdownOrStartedShuttingDown()) {
                r.a("Failed to create folder", e);
            }
            return false;
        }

        return true;
    }

    /**
     * Read and written only through the two synchronized accessors below, which use this service's
     * monitor.
     */
    private boolean initialised = false;

    private synchronized void markInitialised() {
        initialised = true;
    }

    private synchronized boolean isInitialised() {
        return initialised;
    }

    /**
     * Polls every 50 ms with no timeout; initialize always ends by marking the flag, on success or
     * on failure.
     */
    private void waitUntilInitialised() {
        while(!isInitialised()) {
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Depth-first: waits for this service, then for each child present at that moment and its
     * descendants.
     */
    private void waitForInitialisationRecursive() {
        waitUntilInitialised();
        for(GeneiousService child : getChildServices()) {
            ((LocalDatabaseService)child).waitForInitialisationRecursive();
        }
    }

    /**
     * @return Whether the query is a search type other than a plain text search
     */
    private boolean isNonTextSearch(Query query) {
        // Absent searchType means a text search. Any other value, as long as it is not exactly
        // "Text Search", counts as non-text.
        return query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search");
    }

    /**
     * Chosen in order: non-text searches sort by O.a, other non-browse queries by O.b. Browsing
     * uses the folder view's default sorting field, or null when the folder has no folder view
     * document.
     */
    public DocumentField getSortingField(Query query) {
        if(isNonTextSearch(query)) {
            return O.a;
        }
        if(!query.isBrowse()) {
            return O.b;
        }
        FolderViewDocument doc = folder.a_33();
        return doc != null ? doc.getFolderView().getDefaultSortingField() : null;
    }

    /**
     * Example: a text search that the folder says touches document notes gives [O.b, j.a_15]. The
     * folder view's property fields are then appended, skipping any whose code is already present,
     * so no column appears twice.
     */
    private List<DocumentField> getPropertyFields(Query query) {
        List<DocumentField> propertyFields = new ArrayList<DocumentField>();
        if (isNonTextSearch(query)) {
            propertyFields.add(O.a);
        }
        else if (!query.isBrowse()) {
            propertyFields.add(O.b);
        }
        boolean queryOnDocumentNotes = folder.b(query);
        if (queryOnDocumentNotes) {
            propertyFields.add(j.a_15);
        }
        FolderViewDocument folderView = folder.a_33();
        if (folderView != null) {
            Set<String> addedDocumentFields = new HashSet<String>();
            for (DocumentField field : propertyFields) {
                addedDocumentFields.add(field.getCode());
            }
            for (DocumentField field : folderView.getFolderView().getPropertyFields()) {
                if (!addedDocumentFields.contains(field.getCode())) {
                    propertyFields.add(field);
                }
            }
        }
        return propertyFields;
    }

    public AnnotatedPluginDocument _addDocumentCopy(
            final AnnotatedPluginDocument doc,
            ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return folder.a(doc, progressListener);
        }
        catch (RepositoryException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
    }


    /**
     * Returns false without moving when the document already lives in this folder. The move is
     * requested from the folder that currently holds the document.
     */
    public boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener)
            throws DatabaseServiceException {
        try {
            URN urn = document.getURN();
            final F existingLocation = folder.a_23(urn);
            if (existingLocation == null) {
                throw new DatabaseServiceException("document with URN '" + urn + "' is not in the local database", false);
            }
            if (existingLocation == folder) { // the document is already in the chosen folder - nothing to do
                return false;
            }
            existingLocation.a(document, folder);
            return true;

        }
        catch (RepositoryException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
    }


    public void _removeDocument(AnnotatedPluginDocument doc, ProgressListener progressListener)
            throws DatabaseServiceException {
        // When a.a is set, removal is delayed one second; _addDocumentCopyWithProperties has the
        // same check.
        if(a.a) {
            ThreadUtilities.sleep(1000);
        }
        try {
            folder.a_24(doc);
        }
        catch (RepositoryException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
    }

    /**
     * createFolder's result is not checked; the lookup afterwards decides. If a child with this
     * name already exists, that existing service is returned rather than an error.
     */
    @Override
    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        createFolder(name, null);
        WritableDatabaseService service = getChildService(name);
        if(service == null) {
            throw new DatabaseServiceException("Can't create folder: "+name, false);
        }
        return service;
    }

    /**
     * Refuses when this folder's properties are fixed, when the target is not a local service, or
     * when the target already has a child with this folder's name. Otherwise the folder's a_19
     * makes the final decision.
     */
    public boolean canMoveTo(WritableDatabaseService otherService) {
        if(!allowChangingFolderProperties()) {
            return false;
        }
        if(!(otherService instanceof LocalDatabaseService)) {
            return false;
        }
        if(otherService.getChildService(getFolderName()) != null) {
            return false; //folder of the same name already exists in the destination
        }
        LocalDatabaseService otherFolder = (LocalDatabaseService)otherService;
        return getFolder().a_19(otherFolder.getFolder());
    }

    /**
     * Non-local targets are ignored silently. Order: move in the store, drop this service from the
     * old parent's listener, load the target's children, wait for the whole target subtree to
     * initialise, then call e_2 on the target folder.
     */
    public void moveTo(WritableDatabaseService otherService) throws DatabaseServiceException {
        if(!(otherService instanceof LocalDatabaseService)) {
            return;
        }
        LocalDatabaseService otherFolder = (LocalDatabaseService)otherService;
        try {
            getFolder().b(otherFolder.getFolder());
            ((LocalDatabaseService)getParentService()).serviceListener.childServiceRemoved(this);
            otherFolder.loadChildServices();
            otherFolder.waitForInitialisationRecursive();
            otherFolder.getFolder().e_2();
        } catch (RepositoryException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e.getMessage(), false);
        }
    }

    /**
     * Cache of hidden-folder services by name. It is filled only on the root, because other
     * services forward their requests there.
     */
    private final Map<String, LocalDatabaseService> hiddenFolders = new HashMap<String, LocalDatabaseService>();

    public WritableDatabaseService _getHiddenFolder(String folderName, boolean allowCreate) throws DatabaseServiceException {
        //other root services don't have access to the top level root's hidden folders
        if (this != root) {
            return root.getHiddenFolder(folderName, allowCreate);
        }


        // Locking on the folder's a_4 object gives concurrent callers one cached service per name.
        // A store failure leaves the cache unchanged.
        synchronized(getLock()) {
            LocalDatabaseService hiddenFolder = hiddenFolders.get(folderName);
            if (hiddenFolder == null) {
                try {
                    j childFolder = folder.a_28(folderName);
                    // Hidden-folder services are built as shared children of the root, so they
                    // never run root-only setup or cleanup.
                    hiddenFolder = new LocalDatabaseService(this, childFolder, true, null, rootUniqueId);
                    hiddenFolders.put(folderName, hiddenFolder);
                }
                catch (RepositoryException e) {
                    throw new DatabaseServiceException(e, "" , false);
                }
            }

            return hiddenFolder;
        }

    }

    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        try {
            return folder.b_15();
        }
        catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "" , false);
        }
    }

    
    /**
     * A null element is rejected before the store is touched. The returned string is whatever
     * folder.a produces for the new element.
     */
    public String addHiddenElement(Element newElement, ProgressListener progressListener)
        throws DatabaseServiceException {
        if (newElement == null) {
            throw new NullPointerException("addHiddenElement requires a non-null newElement");
        }

        try {
            return folder.a(newElement, progressListener, null);
        }
        catch (RepositoryException x) {
            throw new DatabaseServiceException(x, "" , false);
        }
    }

    /**
     * Same argument checks as the update below; the two differ only in which folder method
     * receives the element, b here and a there.
     */
    public void addHiddenElement(String name, Element newElement, ProgressListener progressListener)
            throws DatabaseServiceException {
        if (name == null) {
            throw new NullPointerException("addHiddenElement requires a non-null name");
        }

        if (newElement == null) {
            throw new NullPointerException("addHiddenElement requires a non-null newElement");
        }

        try {
            folder.b(name, newElement, progressListener, null);
        }
        catch (RepositoryException x) {
            throw new DatabaseServiceException(x, "" , false);
        }
    }

    /**
     * Passes true as the third argument of folder.a. A null name fails with NullPointerException
     * before any store access.
     */
    public Element getHiddenElement(String name, ProgressListener progressListener)
            throws DatabaseServiceException {
        if (name == null) {
            throw new NullPointerException("getHiddenElement requires a non-null elementName");
        }

        try {
            return folder.a(name, progressListener, true, null);
        }
        catch (RepositoryException x) {
            throw new DatabaseServiceException(x, "" , false);
        }
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        try {
            return folder.a_26();
        }
        catch (RepositoryException x) {
            throw new DatabaseServiceException(x, "" , false);
        }
    }

    public void updateHiddenElement(String name, Element newElement, ProgressListener progressListener)
            throws DatabaseServiceException {
        if (name == null) {
            throw new NullPointerException("updateHiddenElement requires a non-null name");
        }

        if (newElement == null) {
            throw new NullPointerException("updateHiddenElement requires a non-null newElement");
        }

        try {
            folder.a(name, newElement, progressListener, null);
        }
        catch (RepositoryException x) {
            throw new DatabaseServiceException(x, "" , false);
        }
    }

    public void removeHiddenElement(String name) throws DatabaseServiceException {
        if (name == null) {
            throw new NullPointerException("removeHiddenElement requires a non-null name");
        }

        try {
            folder.a_30(name);
        }
        catch (RepositoryException x) {
            throw new DatabaseServiceException(x, "" , false);
        }
    }

    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        try {
            return folder.a(urn);
        }
        catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "" , false);
        }
    }

    /**
     * Returns null both when the URN is not located and when the located folder fails g().
     * Otherwise it returns the service registered on that folder.
     */
    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        j location = (j) folder.a_23(urn);
        if (location == null) {
            return null;
        }
        if (!location.g()) {
            return null;
        }
        return location.a_5();
    }

    /**
     * URNs that resolve to no document are skipped. One empty property map is passed for every
     * document, and the first RepositoryException aborts the remaining URNs.
     */
    public void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        Map<String,Object> searchResultDocuments = new HashMap<String, Object>();
        for (URN urn : urns) {
            try {
                AnnotatedPluginDocument document = folder.a_22(urn);
                if(document != null){
                    callback.add(document, searchResultDocuments);
                }
            }
            catch (RepositoryException e) {
                throw new DatabaseServiceException(e, "" , false);
            }
        }
    }

    public void waitForSearchIndexingToComplete() {

        final long startTime = bO.a();
        boolean warned = false;
        long lastMentionMillis = System.currentTimeMillis();
        // When k_2() is false, a rebuild through i_2() starts only if f.a() is true; otherwise
        // only a message is logged.
        if (!folder.k_2()) {
            if(f.a()) {
                bO.d("Search index was invalid. Rebuilding search index now...");
                folder.i_2();
            }
            else {
                bO.d("Running from dev - not rebuilding search index immediately (like would be done in a distribution) to avoid slowing down developers who regularly have Geneious crash and invalidate their search index.");
            }
        }

        while (true) {
            // Returns only when c_6() is at most zero and k_2() is true. Example: if c_6() goes
            // from 5 to 0 while k_2() stays true, the method returns after the next 100 ms poll.
            if (folder.c_6() <= 0 && folder.k_2()) {
                bO.a(startTime, 1000L, " index documents");
                return;
            }

            ThreadUtilities.sleep(100);

            if (folder.k_2()) {
                // Progress is logged at most once every 2000 ms, and not when folder.a_37().c_2()
                // is true.
                if (System.currentTimeMillis() > (lastMentionMillis + 2000)) {
                    lastMentionMillis = System.currentTimeMillis();
                    if (!folder.a_37().c_2()) {
                        bO.a(1, "waiting for indexing to complete. " + folder.c_6() + " left ...");
                    }
                }
            }
            else {
                if (!warned) {
                    // Frame 1 of a fresh stack trace is the method that called this one, so the
                    // one-time warning identifies the caller.
                    final StackTraceElement caller = (new Throwable()).getStackTrace()[1];
                    bO.d("Search index is invalid. waitForSearchIndexingToComplete is likely to wait forever or until the user tries a manual search " + bO.a(caller));
                    warned = true;
                }
            }

            // Shutdown ends the wait even when indexing has not finished.
            if (hasShutdownOrStartedShuttingDown()) {
                return;
            }
        }
    }


    public int getDocumentCount(boolean recursive) {
        return folder.b_6(recursive);
    }


    public void removeChildFolder(String childFolderName) throws DatabaseServiceException {
        removeChildFolder(childFolderName, ProgressListener.EMPTY);
    }

    /**
     * The child is looked up before the name is checked. The errors are, in order: a name
     * containing "/", no such child, or a child whose folder properties are fixed. The listener is
     * told of the removal only when the store reports success; a false result returns silently.
     */
    public void removeChildFolder(String childFolderName, ProgressListener progressListener)
            throws DatabaseServiceException {
        LocalDatabaseService service = (LocalDatabaseService) getChildService(childFolderName);
        if (childFolderName.contains("/")) {
            throw new DatabaseServiceException("Bad folder name: " + childFolderName, false);
        }
        if (service == null) {
            throw new DatabaseServiceException("There is no folder called: " + childFolderName, false);
        }
        if (!service.allowChangingFolderProperties()) {
            throw new DatabaseServiceException("That folder may not be deleted: " + childFolderName, false);
        }

        try {
            boolean success = folder.a(service.getFolder().b(), progressListener);
            if (success) {
                serviceListener.childServiceRemoved(service);
            }
        }
        catch (RepositoryException e) {
            throw new DatabaseServiceException("Failed to delete folder: " + childFolderName + " (" + e.getMessage() + ")", false);
        }
    }

    /**
     * Passes !forkIfNecessary to the store and always returns true when no exception occurs.
     */
    public boolean saveDocument(AnnotatedPluginDocument doc, boolean forkIfNecessary, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            folder.a(doc, !forkIfNecessary, progressListener);
            // must fire document event by hand
            folder.a(folder, E.ChangeType.CONTENT_CHANGED);
        }
        catch (RepositoryException ex) {
            throw new DatabaseServiceException(ex, "", false);
        }
        return true;
    }
    
    public AnnotatedPluginDocument a(AnnotatedPluginDocument document, ElementProvider elementProvider, AtomicReference<Element> annotationsRef) throws DatabaseServiceException {
        return duplicateDocumentAndDealWithReferencedDocuments(document, elementProvider, annotationsRef);
    }

    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument doc, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return folder.b(doc,progressListener);
        }
        catch (RepositoryException ex) {
            throw new DatabaseServiceException(ex, "", false);
        }
    }

    /**
     * Exact, case-sensitive comparison of the folder name.
     */
    public boolean isReadOnly() {
        return getFolder().c().equals("ReadOnlyFolder");
    }

    /**
     * Unlike createChildFolder, an existing name is an error here. The assert checks that the new
     * folder is registered to the returned service, and runs only with assertions enabled.
     */
    public WritableDatabaseService createFolderViewFolder(String name, AnnotatedPluginDocument document) throws DatabaseServiceException {
        WritableDatabaseService checkService = getChildService(name);
        if(checkService != null) {
            throw new DatabaseServiceException("Folder "+name+" already exists", false);
        }
        createFolder(name, document);

        LocalDatabaseService service = (LocalDatabaseService)getChildService(name);
        if(service == null) {
            throw new DatabaseServiceException("Failed to create folder named "+name, false);
        }
        assert service.getFolder().a_5() == service;
        return service;
    }

    /**
     * Icons and browsable-contents listeners are notified only after the store accepts the
     * document; a failure throws before either notification.
     */
    public void setFolderViewDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            folder.a_31(document, progressListener);
        }
        catch (RepositoryException e) {
            throw new DatabaseServiceException(e, "" , false);
        }
        fireIconsChanged();
        for(DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.browsableContentsChanged();
        }
    }

    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        return folder.b_16();
    }

    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(
            AnnotatedPluginDocument document,
            ProgressListener progressListener,
            Map<String, Object> properties) throws DatabaseServiceException {
        if(a.a) {
            ThreadUtilities.sleep(1000);
        }
        try {
            return folder.a(document, properties, ProgressListener.EMPTY);
        }
        catch (RepositoryException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
    }

    /**
     * The folder's a_4 object; _getHiddenFolder synchronizes on the root's copy.
     */
    public Object getLock() {
        return folder.a_4();
    }

    /**
     * The per-document XML methods use the database handle shared by the whole hierarchy, not this
     * service's folder.
     */
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument doc, String savedAsName, boolean overWrite, Element xmlEle, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            database.a(doc, savedAsName, overWrite, xmlEle, progressListener);
        }
        catch (RepositoryException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
    }

    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument doc, String savedAsName, boolean checkViewFormatRoot, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return database.a(doc, savedAsName, checkViewFormatRoot, progressListener);
        }
        catch (RepositoryException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
    }

    public List<String> getAdditionalPerDocumentXmlKeys(boolean checkViewFormatRoot, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return database.a_38(checkViewFormatRoot);
        }
        catch (RepositoryException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
    }

    /**
     * Reads the listener through the superclass rather than the serviceListener field, and does
     * nothing when none is set.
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
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean advancedSearch) {
        ExtendedSearchOption[] superOptions = super.getExtendedSearchOptions(advancedSearch);

        // Example: three superclass options give an array of four, with the "wholeWordsOnly"
        // checkbox (default true) placed last at index 3.
        ExtendedSearchOption[] options = new ExtendedSearchOption[superOptions.length + 1];

        System.arraycopy(superOptions, 0, options, 0, superOptions.length);
        options[superOptions.length] = new CheckboxSearchOption("wholeWordsOnly", "Whole Words Only", true);

        return options;
    }

    /**
     * Browse queries always report true. Other queries use the "wholeWordsOnly" option cast to
     * Boolean, and an absent value counts as true.
     */
    public static boolean isWholeWordsOnly(Query query) {
        if (!query.isBrowse()) {
            Object o = query.getExtendedOptionValue("wholeWordsOnly");
            if (o != null) {
                return (Boolean)o;
            }
            else {
                //if not set, default to true
                return true;
            }
        }
        else {
            return true;
        }
    }
    
}
