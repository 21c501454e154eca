/*
 * Shows the documents of one database service, plus optional extra writable services, in a
 * document table with a search panel, a location bar and a status bar above it. The constructor
 * builds the components and wires service listeners to them: busy state and messages go to the
 * status bar, and content changes drop the cached browse list and browse again.
 * servicePanelSelected and servicePanelUnselected install and remove the menu download actions,
 * focus and deletion listeners, and run the first browse. searchDatabase shows a query's results
 * and reuses the cached browse list where it can. Full-document downloads of summaries are tracked
 * in summariesBeingDownloaded under downloadFullDocumentLock, and checkDownloadAndCancel
 * recomputes which download and cancel actions are enabled.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.StatusBar;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentListListener;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.documents.SimilarityCalculator;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.SearchableDocumentPanel;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServiceTreeListener;
import com.nordedex.core.services.SummaryDocumentUtilities;
import com.nordedex.geneious.common.log.ActivityLog;
import com.nordedex.geneious.common.privateapi.DroppableDatabaseService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractStatusHandler;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Provides a GUI for interacting with a DatabaseService
 */
public class DatabaseServicePanel extends ServicePanel implements SearchableDocumentPanel, DatabaseSearchHost {
    /**
     * Null until the constructor's final call to setServiceModel; getStatusProvider falls back to
     * the superclass provider while it is null.
     */
    protected DatabaseServiceModel serviceModel;
    /**
     * Hidden from the start for browsable services, and its visibility drives isShowingBrowse
     * through the component listener added in the constructor.
     */
    final SearchPanel searchPanel;
    protected final DocumentTablePanel documentTablePanel;
    protected final JPanel fixedPanel;

    DatabaseService  databaseService;
    /**
     * Extra services get the same content listener and deletion listeners as the primary service,
     * and getServices returns them after it.
     */
    private List<WritableDatabaseService> extraServices;

    /**
     * Created lazily by sortBySimilarityToSelectedDocument; cancelled and set back to null when
     * the model's basic search indicator deactivates.
     */
    SimilarityCalculator blast;
    /**
     * Last non-browse search results of a browsable service, shown again when the search panel
     * opens; replaced by an empty list on unselect while the search panel is hidden.
     */
    DocumentList latestSearchResults = new MemoryDocumentList();
    /**
     * Cached browse results that searchDatabase reuses for browse queries; null, or a list whose
     * status is INTERRUPTED, forces a new search through the model.
     */
    LiveDocumentList latestBrowseResults = null;

    /**
     * True while the search panel is hidden; browsableContentsChanged only reloads the table when
     * this is set.
     */
    boolean isShowingBrowse;
    /**
     * When false, servicePanelSelected runs a browse query; it is set only after searchDatabase
     * shows a list without an exception.
     */
    boolean hasDisplayedDocuments = false;

    /**
     * Column for similarity results: its code is the key the similarity calculator writes values
     * under, and the table sorts on it after a successful calculation.
     */
    public static final DocumentField similarityField =  DocumentField.createCustomField("E-Value", "Sort by similarity E-Value", "sortBySimilarityValue", EValue.class);

    private MenuManager menuHelper;

    /**
     * Added to the table on select and removed on unselect, so focusing the table hands this
     * panel's download actions back to the shared menu.
     */
    private FocusAdapter focusGainedListener = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
            menuHelper.getStandardActions().setDownloadActions(downloadAction, cancelDownloadAction);
        }
    };

    private StatusBar statusBar;
    private GeneiousServiceListener serviceListener;
    private DatabaseServiceListener databaseServiceListener;


    private LocationBar locationBar;

    public DatabaseServicePanel(DatabaseService service, MenuManager menuHelper, MainFrameHelper serviceHelper, boolean currentlySearchable, String notCurrentlySearchableMessage) {
        // Same as the full constructor with an empty list of extra services.
        this(service, Collections.<WritableDatabaseService>emptyList(), menuHelper, serviceHelper, currentlySearchable, notCurrentlySearchableMessage);
    }

    /**
     * Keeps the location bar's visibility in step with the breadcrumbs preference; registered in
     * the constructor.
     */
    private SimpleListener breadcrumbsPrefChangedListener = new SimpleListener() {
        public void objectChanged() {
            locationBar.setVisible(ViewPreferences.isShowBreadcrumbsFolderPath());
        }
    };

    /**
     * Builds the components before setServiceModel, which is called near the end because it uses
     * documentTablePanel, searchPanel and statusBar.
     */
    public DatabaseServicePanel(DatabaseService service, List<WritableDatabaseService> extraServices, MenuManager menuHelper, MainFrameHelper serviceHelper, boolean currentlySearchable, String notCurrentlySearchableMessage) {
        super();

        this.menuHelper = menuHelper;
        this.databaseService = service;
        this.extraServices = extraServices;
        // Starts in sync with the search panel, which is hidden below for browsable services.
        this.isShowingBrowse = service.isBrowsable();

        searchPanel = new SearchPanel(this, menuHelper, service.showAdvancedSearchByDefault());
        if(service.isBrowsable()) {
            searchPanel.setVisible(false);
        }

        // Keeps isShowingBrowse the inverse of the search panel's visibility, whichever code shows
        // or hides the panel.
        searchPanel.addComponentListener(new ComponentListener() {

            public void componentResized(ComponentEvent e) {
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
                isShowingBrowse = false;
            }

            public void componentHidden(ComponentEvent e) {
                isShowingBrowse = true;
            }
        });

        setLayout(new BorderLayout(0, 0));

        this.statusBar = new StatusBar();
        statusBar.setStatusProvider(new StatusProvider.Helper());
        // The padlock shows for any service that is not writable, and for writable services that
        // report read-only.
        statusBar.setPadlockVisible( (service instanceof WritableDatabaseService == false) || ((WritableDatabaseService)service).isReadOnly());

        locationBar = new LocationBar(databaseService);

        ViewPreferences.addBreadcrumbsListener(breadcrumbsPrefChangedListener);
        locationBar.setVisible(ViewPreferences.isShowBreadcrumbsFolderPath());

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.add(locationBar);
        topPanel.add(Box.createHorizontalGlue());
        topPanel.add(statusBar);
        // Left border of one pixel on Mac, none elsewhere.
        topPanel.setBorder(new MatteBorder(0, SystemUtilities.isMac() ? 1 : 0, 0, 0, GuiUtils.borderColor));
        add(topPanel, BorderLayout.NORTH);

        // Only status changes and messages matter here: BUSY turns the status bar's busy display
        // on, and any other status turns it off.
        this.serviceListener = new GeneiousServiceListener() {

            public void iconsChanged() {
            }

            public void nameChanged() {
            }

            public void statusChanged(GeneiousService.ServiceStatus newStatus) {
                statusBar.setBusy(newStatus == GeneiousService.ServiceStatus.BUSY);
            }

            public void setMessage(String message) {
                statusBar.setExtraMessage(message);
            }

            public void serviceTreeLabelChanged() {
            }

            public void childServiceAdded(GeneiousService childService) {
            }

            public void childServiceRemoved(GeneiousService childService) {
            }
        };
        // The listener is also kept in a field so this panel holds a reference to it for as long
        // as the panel lives.
        databaseService.addWeakGeneiousServiceListener(serviceListener);

        this.databaseServiceListener = new DatabaseServiceListener() {
            // Drops the cached browse list at once; the table is cleared and a new browse runs
            // only when the panel is showing browse results, and the browse only when this service
            // is the selected one.
            public void browsableContentsChanged() {
                latestBrowseResults = null;
                if(isShowingBrowse) {
                    hasDisplayedDocuments = false;
                    SwingUtilities.invokeLater(
                            new Runnable() { public void run() {
                                // Clears the table with an empty list first, so stale rows are
                                // gone even if no new browse runs below.
                                internalSetDocumentList(new MemoryDocumentList(), true);
                                if (serviceHelper.getSelectedService() != null && serviceHelper.getSelectedService().getService() == service) {
                                    searchDatabase(SearchQuery.SearchQueryFactory.createBrowseQuery());
                                }
                            }});
                }

            }

            // When the service's fields no longer support advanced search, the search panel is
            // switched to its basic state.
            public void fieldsChanged() {
                if(!isAdvancedSearchable()) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() { public void run() {
                        searchPanel.setState("basic", false);
                    }});
                }
            }
        };

        // One listener serves the primary and each extra service, so a content change in any of
        // them invalidates the single cached browse list.
        service.addWeakDatabaseServiceListener(this.databaseServiceListener);
        for (DatabaseService extraService : extraServices) {
            extraService.addWeakDatabaseServiceListener(databaseServiceListener);
        }


        this.serviceModel = null;

        // Droppable services allow drag into the table, but for writable services the read-only
        // flag decides and overrides the droppable result.
        boolean allowDocumentExplorerDrag = service instanceof DroppableDatabaseService;
        if(service instanceof WritableDatabaseService) {
            allowDocumentExplorerDrag = !((WritableDatabaseService)service).isReadOnly();
        }
        // The partially writable view of the service is passed only when the service implements
        // it, otherwise null.
        this.documentTablePanel = new DocumentTablePanel(menuHelper, allowDocumentExplorerDrag, serviceHelper, databaseService.getUniqueID(), (databaseService instanceof PartiallyWritableDatabaseService) ? (PartiallyWritableDatabaseService)databaseService : null);
        if(databaseService instanceof WritableDatabaseService && allowDocumentExplorerDrag) {
            documentTablePanel.getDocumentTable().setDocumentImporter((WritableDatabaseService)databaseService); //Enables drag and drop
        }
        // Registered now and removed on unselect; servicePanelSelected adds them again.
        addDatabaseDeletedListeners();
        // Both count changes and selection changes refresh the three counts on the status bar.
        documentTablePanel.addCountChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateDocumentCount();
            }
        });

        documentTablePanel.getDocumentTable().selectionListeners.add(new SimpleListener() {
            public void objectChanged() {
                updateDocumentCount();
            }
        });

        // The top bar with location and status is hidden while the table view is expanded.
        documentTablePanel.setComponentToHideWhenViewExpanded(topPanel);

        setOpaque(false);

        fixedPanel = new JPanel(new BorderLayout(0, 0));
        fixedPanel.setBorder(null);
        fixedPanel.setOpaque(false);

        fixedPanel.add(documentTablePanel, BorderLayout.CENTER);
        fixedPanel.add(searchPanel, BorderLayout.NORTH);

        add(fixedPanel, BorderLayout.CENTER);

        setServiceModel(new DatabaseServiceModel(databaseService, extraServices));

        // Only the unsearchable case is pushed to the search panel here.
        if(!currentlySearchable) {
            setSearchableStatus(currentlySearchable, notCurrentlySearchableMessage);
        }

    }

    /**
     * A non-empty map means the listeners are already registered, so repeated selects add no
     * duplicates; if no handle or parent was found, the map stays empty and each call tries again.
     */
    private void addDatabaseDeletedListeners() {
        if(!allDatabaseDeletedListeners.isEmpty()) {
            return;
        }

        if(databaseService instanceof WritableDatabaseService) {
            documentTablePanel.getDocumentTable().setDocumentImporter((WritableDatabaseService)databaseService); //Enables drag and drop
            addDatabaseDeletedListener(databaseService);
        }
        for (DatabaseService extraService : extraServices) {
            addDatabaseDeletedListener(extraService);
        }
    }
    /**
     * Unregisters every listener from the parent handle it was put on and empties the map, so the
     * next addDatabaseDeletedListeners call registers fresh ones.
     */
    private void removeDatabaseDeletedListeners() {
        for (Map.Entry<ServiceTreeListener, ServiceHandle> entry : allDatabaseDeletedListeners.entrySet()) {
            entry.getValue().removeServiceTreeListener(entry.getKey());
        }
        allDatabaseDeletedListeners.clear();
    }

    /**
     * Maps each deletion listener to the parent handle it is registered with, which
     * removeDatabaseDeletedListeners needs to unregister it.
     */
    private Map<ServiceTreeListener, ServiceHandle> allDatabaseDeletedListeners = new LinkedHashMap<ServiceTreeListener, ServiceHandle>();
    /**
     * Returns without registering when the service is not in the registry or its handle has no
     * parent.
     */
    private void addDatabaseDeletedListener(DatabaseService databaseService) {
        // Lets the document table know when this service is removed from its parent.
        final ServiceHandle handle = ServiceRegistry.getServiceById(databaseService.getUniqueID());
        if(handle == null) {
            return;
        }

        final ServiceHandle parent = handle.getParent();
        if(parent == null) {
            return;
        }
        
        // Holds the listener so its own callback can unregister it from the parent.
        final AtomicReference<ServiceTreeListener> listenerRef = new AtomicReference<ServiceTreeListener>();
        ServiceTreeListener.Adapter listener = new ServiceTreeListener.Adapter() {
            // Called for any child removed under the parent; acts only when the removed child is
            // this service's handle.
            public void childRemoved(ServiceHandle parentService, ServiceHandle deletedService) {
                if(deletedService == handle) {
                    parent.removeServiceTreeListener(listenerRef.get());
                    // Gives the table panel the same unselecting notice that canClose gives it.
                    documentTablePanel.servicePanelUnselecting();
                }
            }
        };
        // Recorded before it is registered, so the map lists every listener added to a parent.
        allDatabaseDeletedListeners.put(listener, parent);
        listenerRef.set(listener);
        parent.addServiceTreeListener(listener);
    }

    private void updateDocumentCount() {
        // Passes the selected row count, the count after filtering and the total count, in that
        // order.
        statusBar.setDocumentCounts(documentTablePanel.getDocumentTable().getSelectedRowCount(), documentTablePanel.getFilteredDocumentCount(), documentTablePanel.getTotalDocumentCount());
    }

    /**
     * Interrupts every running download list and forgets it, empties the in-progress summaries and
     * hands the empty list to the table, then recomputes which actions are enabled.
     */
    final Action cancelDownloadAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            for (LiveMemoryDocumentList download : currentDownloads) {
                download.interrupt();
            }
            currentDownloads.clear();
            synchronized (downloadFullDocumentLock) {
                summariesBeingDownloaded.clear();
                documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
            }
            checkDownloadAndCancel(false, false);
        }
    };

    /**
     * Guards summariesBeingDownloaded and the download bookkeeping, which is touched both from UI
     * actions and from download completion callbacks.
     */
    final Object downloadFullDocumentLock = new Object();


    /**
     * A Vector, so single adds and removes are synchronized; completion listeners also remove
     * lists from it.
     */
    final List<LiveMemoryDocumentList> currentDownloads = new Vector<LiveMemoryDocumentList>();

    /**
     * The same list object is handed to the table to mark rows whose full documents are being
     * fetched; change it only while holding downloadFullDocumentLock.
     */
    List<AnnotatedPluginDocument> summariesBeingDownloaded = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Downloads the selected documents and recomputes the action states only if a download
     * actually started.
     */
    private final Action downloadAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if(downloadFromDatabase(documentTablePanel.getSelectedDocuments())) {
                checkDownloadAndCancel(false, false);
            }
        }
    };

    /**
     * Same as downloadAction, but for every document in the table.
     */
    private final Action downloadAllAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if(downloadFromDatabase(documentTablePanel.getDocumentsCopy())) {
                checkDownloadAndCancel(false, false);
            }
        }
    };

    /*
     * Called when the service is selected 'onscreen'
     */
    public void servicePanelSelected() {
        // Registers again the deletion listeners that the previous unselect removed.
        addDatabaseDeletedListeners();
        
        // An interrupted browse list holds only part of the contents, so it is dropped and the
        // check below runs a fresh browse instead of showing it.
        if(latestBrowseResults != null && latestBrowseResults.getStatus() == LiveDocumentList.Status.INTERRUPTED) {
            latestBrowseResults = null;
            hasDisplayedDocuments = false;
            ActivityLog.info("clearing cached browse results since previous search was interrupted");
        }

        checkDownloadAndCancel(false, false);

        menuHelper.getStandardActions().setDownloadActions(downloadAction, cancelDownloadAction);

        documentTablePanel.getDocumentTable().addFocusListener(focusGainedListener);

        Utils.assertIsDispatchThread();
        // First display only; for a service that is not browsable, searchDatabase just deactivates
        // the basic search indicator and returns.
        if(!hasDisplayedDocuments) {
            searchDatabase(SearchQuery.SearchQueryFactory.createBrowseQuery());
        }

        if (databaseService.isBrowsable()) {
            // The search toggle works out the new visibility first: opening shows the last search
            // results, closing browses again.
            menuHelper.getStandardActions().setSearchTarget(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    final boolean value = !searchPanel.isVisible();
                    if (databaseService.isBrowsable()) {
                        if (value) {
                            documentTablePanel.setDocumentList(latestSearchResults, false);
                        } else {
                            searchDatabase(SearchQuery.SearchQueryFactory.createBrowseQuery());
                        }
                    }

                    // Opening resets searchWasVisible, notifies the static listeners and defers
                    // showing the panel through Utils.invokeLaterLater; closing hides it at once.
                    if (value) {
                        searchWasVisible = false;
                        staticSearchOpeningListeners.fire();
                        Utils.invokeLaterLater(new Runnable() {
                            public void run() {
                                searchPanel.setVisible(value);
                            }
                        });
                    } else {
                        searchPanel.setVisible(value);
                    }
                }
            }, searchPanel.isVisible());
        } else {
            // Services that are not browsable get no search toggle action.
            menuHelper.getStandardActions().setSearchTarget(null, true);
        }

        searchPanel.setDatabasePanel(this);
        // The search panel is shared, so it is pointed at this panel, service and model on every
        // select.
        searchPanel.setModel(databaseService, serviceModel);
        if (searchPanel.isVisible())
            searchPanel.focusSearchField();

        documentTablePanel.servicePanelSelected();

        // Publishes the current selection to the operation registry together with the viewers'
        // save action.
        OperationRegistry.setSelectedDocumentsAsync(
                documentTablePanel.getSelectedDocuments(), documentTablePanel.getViewersPanel().getSaveAction());
        
        documentTablePanel.panelSelected();
    }

    /**
     * With clearSelectionFilters true, the panel is shown or hidden without a focus change and the
     * swap between browse and search results is skipped; setDocumentTableCollapsed always passes
     * true.
     */
    private void setSearchPanelVisible(boolean visible, boolean clearSelectionFilters) {
        if (!clearSelectionFilters) {
            searchPanel.setVisible(visible);
        }
        else {
            searchPanel.setVisibleNoFocusChange(visible);
        }
        if (databaseService.isBrowsable() && !clearSelectionFilters) {
            if (!searchPanel.isVisible()) {
                searchDatabase(SearchQuery.SearchQueryFactory.createBrowseQuery());
            }
            else {
                documentTablePanel.setDocumentList(latestSearchResults, false);
            }
        }
    }

    /**
     * Static, so one set of listeners is shared by every panel and fires whenever any panel opens
     * its search.
     */
    public static final SimpleListenerManager staticSearchOpeningListeners = new SimpleListenerManager();

    /**
     * Called when the service is unselected from the 'screen'
     */
    public void servicePanelUnselected() {
        removeDatabaseDeletedListeners();
        // Drops the last search results when search is closed, so opening search later starts from
        // an empty list.
        if(!searchPanel.isVisible()) {
            latestSearchResults = new MemoryDocumentList();
        }
        // Removes this panel's download actions from the menu so another panel can install its
        // own.
        menuHelper.getStandardActions().setDownloadActions((Action)null, (Action)null);

        documentTablePanel.getDocumentTable().removeFocusListener(focusGainedListener);
        menuHelper.getStandardActions().setSearchTarget(null, false);
    }

    public StatusProvider getStatusProvider() {
        // The model's provider is used once a model is set.
        if(serviceModel != null) {
            return serviceModel.getStatusProvider();
        }
        return super.getStatusProvider();
    }

    /**
     * Created once on the first setServiceModel call and added to the table's selection listeners.
     */
    SimpleListener summaryDocumentListener = null;

    public void setServiceModel(DatabaseServiceModel serviceModel) {
        // Setting the same model again returns early, so its listeners are not added twice.
        if(this.serviceModel == serviceModel) { // Already set
            return;
        }

        documentTablePanel.setDownloadAndCancelActions(downloadAction, cancelDownloadAction);

        if(summaryDocumentListener == null) {
            summaryDocumentListener = new SimpleListener() {
                public void objectChanged() {
                    // selectedDocsOnly is true here, so a selection change leaves the download-all
                    // action untouched.
                    checkDownloadAndCancel(false, true);
                }
            };
            documentTablePanel.getDocumentTable().selectionListeners.add(summaryDocumentListener);
        }

        this.serviceModel = serviceModel;
        // Each new model gets its own listener; deactivating basic search cancels any running
        // similarity calculation.
        serviceModel.getBasicSearchIndicator().addListener(new ActivationListener() {
            public void activate() {
            }

            public void deactivate() {
                if(blast != null) {
                    blast.cancel();
                    blast = null;
                }
            }
        });

       searchPanel.setModel(databaseService, serviceModel);

        // The status bar and the table both take the model's provider, which getStatusProvider now
        // returns.
        statusBar.setStatusProvider(getStatusProvider());

        documentTablePanel.setStatusProvider(getStatusProvider());

        validate();
        repaint();
    }
    
    /**
     * The download action is enabled if any selected document is not yet downloading, and its
     * source service is found. For selected {A, B} with only A downloading, the loop sets false at
     * A, then true at B and breaks; with both downloading it ends false. An empty selection leaves
     * it true before the source check. downloadFailed forces it off. Unless selectedDocsOnly is
     * set, download-all is enabled when at least one summary in the table is not downloading.
     * Cancel is enabled while any summary is in progress.
     */
    final void checkDownloadAndCancel(boolean downloadFailed, boolean selectedDocsOnly) {
        List<AnnotatedPluginDocument> selected = getSelectedDocuments();
        boolean enableDownloadAction = true;

        synchronized (downloadFullDocumentLock) {
            for (AnnotatedPluginDocument selectedDoc : selected) {
                if (!summariesBeingDownloaded.contains(selectedDoc)) {
                    enableDownloadAction = true;
                    break;
                }
                enableDownloadAction = false;
            }
        }

        if (enableDownloadAction) {
            enableDownloadAction = SummaryDocumentUtilities.findSource(selected).getSourceService() != null;
        }

        if(downloadFailed) {
            enableDownloadAction = false;
        }

        if(!selectedDocsOnly) {
            List<AnnotatedPluginDocument> downloadable = documentTablePanel.getDocumentsCopy();
            // Only summary documents count toward allAreAlreadyDownloading; full documents in the
            // table are skipped.
            if(downloadable != null && !downloadable.isEmpty() && SummaryDocumentUtilities.findSource(downloadable).getSourceService() != null) {
                boolean allAreAlreadyDownloading = true;
                synchronized (downloadFullDocumentLock) {
                    for(AnnotatedPluginDocument doc : downloadable) {
                        if(SummaryDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                            if(!summariesBeingDownloaded.contains(doc)) {
                                allAreAlreadyDownloading = false;
                                break;
                            }
                        }
                    }
                }
                downloadAllAction.setEnabled(!allAreAlreadyDownloading);
            }
            else {
                // With no documents from a usable source, the action is enabled only if the table
                // list is null or empty.
                downloadAllAction.setEnabled(downloadable == null || downloadable.isEmpty());
            }
        }

        downloadAction.setEnabled(enableDownloadAction);
        boolean enableCancel = false;
        synchronized (downloadFullDocumentLock) {
            enableCancel = summariesBeingDownloaded.size() > 0;
        }
        cancelDownloadAction.setEnabled(enableCancel);
    }

    /**
     * Starts fetching the full documents for the summaries among the given documents and returns
     * true only if a download started. Summaries already downloading are skipped, and no download
     * starts if none remain, the folder is read-only, or the source is unavailable. It throws when
     * the summaries have no single source service.
     */
    public boolean downloadFromDatabase(List<AnnotatedPluginDocument> downloadDocuments) {

        List<AnnotatedPluginDocument> summaries = SummaryDocumentUtilities.getSummaries(downloadDocuments);

        synchronized(downloadFullDocumentLock) {
            // The list from getSummaries is changed in place so documents already being fetched
            // are not requested twice.
            summaries.removeAll(summariesBeingDownloaded);
        }


        if(summaries.size() == 0) {
            return false;
        }

        SummaryDocumentUtilities.SourceResult sourceResult = SummaryDocumentUtilities.findSource(new ArrayList<AnnotatedPluginDocument>(summaries));
        // The read-only check looks at this panel's own service, not at the source of the
        // summaries.
        if(databaseService instanceof WritableDatabaseService && ((WritableDatabaseService)databaseService).isReadOnly()) {
            Dialogs.showMessageDialog("Could not download full document - The folder is read only.");
            return false;
        }
        else if(sourceResult.getNotFoundReason() ==  SummaryDocumentUtilities.SourceNotFoundReason.SourceServiceNotAvailable) {
            Dialogs.showMessageDialog("Could not download full document - The source service is not available.");
            return false;
        }
        DatabaseService service = sourceResult.getSourceService();

        if(service == null) {
            throw new RuntimeException("Download should not be called on summaries from different services");
        }
        
        // On completion, on the UI thread, every entry in summariesBeingDownloaded is cleared and
        // the table told, then the action states are recomputed with downloadFailed set to the
        // inverse of success.
        DatabaseServiceModel.CompletionCallback callback = new DatabaseServiceModel.CompletionCallback() {
            public void onCompleted(final boolean success) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        synchronized(downloadFullDocumentLock) {
                             summariesBeingDownloaded.clear();
                            assert(summariesBeingDownloaded.size() == 0) : "Downloads not cleared yet!";
                            documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
                        }

                        checkDownloadAndCancel(!success, false);
                    }
                });
            }
        };

        final LiveMemoryDocumentList downloadList = serviceModel.retrieveDocuments(service, summaries.toArray(new AnnotatedPluginDocument[summaries.size()]), callback);
        // A null list means the model started nothing, so nothing is recorded as downloading.
        if (downloadList == null)
            return false;


        synchronized(downloadFullDocumentLock) {
            currentDownloads.add(downloadList);
            summariesBeingDownloaded.addAll(summaries);
            documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
        }

        // Each download gets its own single-thread executor, so its documents are processed one at
        // a time in the order they arrive.
        final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "DownloadDatabaseDocuments");
            }
        });

        // When the list completes it is removed from currentDownloads; cancel is disabled once
        // none remain.
        downloadList.completionListeners.add(new SimpleListener() {
            public void objectChanged() {
                synchronized(downloadFullDocumentLock) {
                    currentDownloads.remove(downloadList);
                    if(currentDownloads.size() == 0) {
                        ThreadUtilities.invokeLater(new Runnable() { public void run() {
                            cancelDownloadAction.setEnabled(false);
                        }});
                    }
                }
                // Shutdown stops the executor taking new tasks while queued downloads still run to
                // the end.
                executor.shutdown();
            }
        });

        downloadList.addDocumentListener(new DocumentListListener() {
            public void documentRemoved(AnnotatedPluginDocument document) {
            }

            public void documentChanged(AnnotatedPluginDocument document, boolean repopulateDocumentViewers) {
            }

            public void documentAdded(AnnotatedPluginDocument addedDocument) {
                // Here this is the anonymous DocumentListListener, not the panel.
                DocumentDownloadRunnable downloadRunnable = new DocumentDownloadRunnable(this, addedDocument);
                executor.execute(downloadRunnable);
            }
        });

        return true;
    }

    /**
     * Shows the results of the query in the table. A null query throws, and a browse query on a
     * service that is not browsable only deactivates the basic search indicator. Browse queries
     * reuse the cached browse list unless it was interrupted, and save and restore the table
     * selection around the swap. Failures end in one error dialog.
     */
    public void searchDatabase(Query query) {
        ActivityLog.info("searchDatabase "+databaseService+" / "+extraServices+" query="+query);
        if(query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }
        boolean queryIsBrowse = query.isBrowse();
        boolean serviceIsBrowsable = databaseService.isBrowsable();

        if(queryIsBrowse && !serviceIsBrowsable) {
           serviceModel.getBasicSearchIndicator().deactivateAll();
           return;
        }

        // Shared with the folder-view thread, so a single call shows at most one error dialog even
        // if both paths fail.
        final AtomicBoolean errorShown = new AtomicBoolean(false);

        try {
            DocumentTable documentTable = documentTablePanel.getDocumentTable();

            if(queryIsBrowse) {
                // Saved before the list changes so restoreSelectedDocuments can select the same
                // documents in the browse results.
                documentTable.saveSelectedDocuments();
            }

            final LiveDocumentList searchResults;
            if(latestBrowseResults != null && queryIsBrowse && latestBrowseResults.getStatus() != LiveDocumentList.Status.INTERRUPTED) {
                // Reuse the cached browse results.
                searchResults = latestBrowseResults;
            } else {
                searchResults = serviceModel.search(query);
                if(queryIsBrowse) {
                    latestBrowseResults = searchResults;
                }
            }

            // Search results of a browsable service are kept so the search toggle can show them
            // again after browsing.
            if(serviceIsBrowsable && !queryIsBrowse) {
                latestSearchResults = searchResults;
            }

            // The folder view document is fetched on a separate thread, only for a writable
            // primary service with no extra services and a non-null result list.
            if(queryIsBrowse && databaseService instanceof WritableDatabaseService && searchResults != null && extraServices.isEmpty()) {
                new Thread("Get folder view document") {
                    public void run() {
                        try {
                            final AnnotatedPluginDocument folderDoc = ((WritableDatabaseService)databaseService).getFolderViewDocument();;

                            ThreadUtilities.invokeNowOrLater(new Runnable() {
                                public void run() {
                                    // Applied on the UI thread because the document comes from the
                                    // background thread.
                                    documentTablePanel.setFolderViewDocument(folderDoc);
                                }
                            });
                        } catch (DatabaseServiceException e) {
                            if(!errorShown.getAndSet(true)) {
                                Dialogs.showMessageDialog("Error querying service: " + e.getMessage(), "Error querying service", null, Dialogs.DialogIcon.ERROR);
                            }
                        }
                    }
                }.start();
            }

            // New searches are also passed false as firstSearchForQuery; only
            // browsableContentsChanged passes true, with an empty list.
            internalSetDocumentList(searchResults, false);
            if(queryIsBrowse) {
                documentTable.restoreSelectedDocuments();
            }
            // Skipped when search throws, so the next select of the panel tries the browse again.
            hasDisplayedDocuments = true;
        }  catch (DatabaseServiceModelException e) {
            if(!errorShown.getAndSet(true)) {
                Dialogs.showMessageDialog("Error querying service: " + e.getMessage(), "Error querying service", null, Dialogs.DialogIcon.ERROR);
            }
        }
    }

    /**
     * Scores every same-type sequence in the table against the single selected sequence and sorts
     * by the result. More or fewer than one selected row, a document that is not a sequence, a
     * declined memory prompt, or a document that cannot be loaded ends it early.
     */
    public void sortBySimilarityToSelectedDocument() {
        DocumentTable documentTable = documentTablePanel.getDocumentTable();

        if(documentTable.getSelectedRowCount() != 1) {
            return;
        }

        int[] selectedRows = documentTable.getSelectedRows();
        assert selectedRows.length == 1;

        int selectedRow = selectedRows[0];
        assert selectedRow >= 0;

        AnnotatedPluginDocument rowDoc = AliasDocument.followAlias((documentTable.getDocument(selectedRow)));
        assert rowDoc != null;

        // Similarity searching requires that the base document is a sequence.

        if(!DocumentType.isSequence(rowDoc)) {
            return;
        }

       DocumentList documents = documentTablePanel.getDocuments();

        // Nucleotide if the selected document is a nucleotide sequence, otherwise amino acid; only
        // table documents of that type count toward the longest hit.
        Class<? extends SequenceDocument> type = NucleotideSequenceDocument.class.isAssignableFrom(rowDoc.getDocumentClass()) ? NucleotideSequenceDocument.class : AminoAcidSequenceDocument.class;
        int maximumHitLength = 0;
        for(AnnotatedPluginDocument doc : documents) {
            AnnotatedPluginDocument sequenceDoc = AliasDocument.followAlias(doc);
            
            if(!type.isAssignableFrom(sequenceDoc.getDocumentClass())) {
                continue;
            }
            int length  = (Integer)sequenceDoc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            if(length > maximumHitLength) {
                maximumHitLength = length;
            }
        }

        // Rough estimate of the memory needed for the similarity calculation.
        int space = ((maximumHitLength * 18 + (Integer)rowDoc.getFieldValue(DocumentField.SEQUENCE_LENGTH) * 18));
        // A true result ends the method, so no calculation starts.
        if(Utils.promptAboutInsufficientMemory(space, "sort these documents")) {
            return;
        }

        SequenceDocument sequence = (SequenceDocument)rowDoc.getDocumentOrNull();
        if(sequence == null) {
            return;
        }

        String stringSequence = sequence.getSequenceString();

        // Built from the sequence's alphabet and its residues, with an empty options map.
        final SearchQuery.SimilarityQuery query = SearchQuery.SearchQueryFactory.createSimilarityQuery(SequenceUtilities.getAlphabet(sequence), stringSequence, new HashMap());

        // Removes any table filter before the calculation starts.
        clearFilter();
        
        if(blast == null) {
            blast = new SimilarityCalculator();
        }            
        
        @SuppressWarnings({"unchecked"})
        AbstractStatusHandler blastStatusHandler = new AbstractStatusHandler(getStatusProvider()) {

            public void onFinished(boolean ok) {
                if(ok) {
                    // On success the table's default sort becomes the similarity column, then the
                    // view scrolls back to its top-left corner.
                    documentTablePanel.getDocumentTable().setDefaultSortingField(similarityField, true);
                    Utils.invokeLaterReal(new Runnable() { public void run() {
                        scrollRectToVisible(new Rectangle(0, 0));
                    }});
                } else {
                    // On failure the running calculation is cancelled.
                    blast.cancel();
                }
            }
        };
        blastStatusHandler.begin();
        blastStatusHandler.setMessage("Calculating similarity ...");
        // Results are written under the similarity field's code for the documents captured before
        // the filter was cleared.
        blast.calculate(query, documents, similarityField.getCode(), blastStatusHandler);
    }

    /**
     * Filters the displayed results.
     */
    public void filterBy(SearchQuery query) {
        // Delegates to the table panel.
        documentTablePanel.filterBy(query);
    }

    /**
     * Clears the table's filter.
     */
    public void clearFilter() {
        documentTablePanel.clearFilter();
    }

    public int getFilteredDocumentCount() {
        return documentTablePanel.getFilteredDocumentCount();
    }

    public int getTotalDocumentCount() {
        return documentTablePanel.getTotalDocumentCount();
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return documentTablePanel.getSelectedDocuments();
    }

    public void addCountChangeListener(SimpleListener listener) {
        documentTablePanel.addCountChangeListener(listener);
    }

    public void removeCountChangeListener(SimpleListener listener) {
        documentTablePanel.removeCountChangeListener(listener);
    }

    public void cancelSearch() {
        documentTablePanel.cancelSearch();
    }

    /**
     * Shows the given document list and returns the previously shown one.
     */
    final DocumentList internalSetDocumentList(DocumentList documentList, boolean firstSearchForQuery) {
        // The previous list is read before the swap so it can be returned.
        DocumentList previousList = documentTablePanel.getDocuments();

        documentTablePanel.setDocumentList(documentList, firstSearchForQuery);

        return previousList;
    }

    public JComponent getExportableComponent() {
        return documentTablePanel.getSelectedDocumentViewerWrapper();
    }

    public void setSelectedDocumentsByURN(List<AnnotatedPluginDocument> docs, boolean scrollToSelection, final boolean markAsUnreadIfNotSelected, boolean clearSelection) {
        // Selection is refused while any viewer is saving, because changing it then would disturb
        // the save.
        if (documentTablePanel.getViewersPanel().isAnyViewerCurrentlySaving()) {
            ActivityLog.warning("Not selecting documents, because a viewer is currently in the process of saving");
            return;
        }
        documentTablePanel.setSelectedDocuments(docs, scrollToSelection, markAsUnreadIfNotSelected, clearSelection);
    }

    public DocumentTablePanel getDocumentTablePanel() {
        return documentTablePanel;
    }

    public void refresh() {
        // Rebuilds the table columns; the preview is repopulated only when the viewers panel is on
        // screen.
        documentTablePanel.getDocumentTable().recreateColumnModel();
        if(documentTablePanel.getViewersPanel().isShowing()) {
            documentTablePanel.populatePreviewPanel();
        }
    }

    public boolean canClose() {
        // Returns whatever the table panel reports when told it is being unselected.
        return documentTablePanel.servicePanelUnselecting();
    }

    public DatabaseService getService() {
        return databaseService;
    }

    public List<DatabaseService> getServices() {
        // A new list on each call, primary service first and then the extras, skipping null
        // values.
        List<DatabaseService> services = new ArrayList<DatabaseService>();
        if(databaseService != null) {
            services.add(databaseService);
        }
        if(extraServices != null) {
            services.addAll(extraServices);
        }
        return services;
    }

    public boolean isBrowsable() {
        return databaseService.isBrowsable();
    }

    public boolean isAdvancedSearchable() {
       return SearchPanel.isAdvancedSearchable(databaseService);
    }

    public void setSearchableStatus(boolean currentlySearchable, String notCurrentlySearchableMessage) {
        searchPanel.setSearchableStatus(currentlySearchable, notCurrentlySearchableMessage);
    }

    public SearchPanel getSearchPanel() {
        return searchPanel;
    }

    public void doBasicSearch(String textToSearch) {
        // Must run on the UI thread, since it may show a dialog.
        Utils.assertIsDispatchThread();
        // If the table already holds documents, the user must agree to discard them; declining
        // leaves everything as it is.
        if(documentTablePanel.getDocumentsCopy().size() > 0) {
            if(!Dialogs.showYesNoDialog("You already have some search results in this database. Do you wish to discard them?", "Discard Results", null, Dialogs.DialogIcon.QUESTION)) {
                return;
            }
        }
        searchPanel.doBasicSearch(textToSearch);
    }

    /**
     * Remembers that the search panel was open when the table was collapsed, so expanding it
     * reopens search.
     */
    boolean searchWasVisible = false;
    /**
     * Collapsing with search open hides the panel and unticks the search menu item, and leaves
     * clearSelectionFilters false so the flag survives. A later expand reopens search, ticks the
     * menu item and resets the flag. Collapsing with search closed resets it.
     */
    public void setDocumentTableCollapsed(boolean collapsed) {
        boolean clearSelectionFilters = true;
        if (collapsed && searchPanel.isVisible()) {
            searchWasVisible = true;
            clearSelectionFilters = false;
            setSearchPanelVisible(false, true);
            menuHelper.getStandardActions().setSearchSelected(false);
        }

        documentTablePanel.setDocumentTableCollapsed(collapsed);

        if (clearSelectionFilters) {
            if (!collapsed && searchWasVisible) {
                setSearchPanelVisible(true, true);
                menuHelper.getStandardActions().setSearchSelected(true);
            }
            searchWasVisible = false;
        }

    }

    /**
     * A background thread polls every 200 ms until the current provider's status is no longer 1,
     * then adds the given provider as an override and listens to it. The override is removed at
     * once if the given provider's status is not 1 by then.
     */
    public void setStatusProvider(final StatusProvider statusProvider) {
        /*
         * We don't want to override the existing status provider immediately if it is busy
         */
        new Thread("setStatusProvider") {
            public void run() {
                while(getStatusProvider().getStatus() == 1) {
                    ThreadUtilities.sleep(200);
                }

                getStatusProvider().addOverrideProvider(statusProvider);

                statusProvider.addStatusListener(new OwnerStatusListener(DatabaseServicePanel.this, statusProvider));

                if(statusProvider.getStatus() != 1) {
                    getStatusProvider().removeOverrideProvider(statusProvider);
                }
            }
        }.start();
    }
}
