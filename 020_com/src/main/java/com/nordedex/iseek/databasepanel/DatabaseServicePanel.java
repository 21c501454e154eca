/*
 * Shows one database service, plus any extra writable services, as a document table with a search
 * panel above it, and manages browsing, searching, downloading full documents and similarity
 * sorting. A browse query runs the first time the panel is selected and again whenever the service
 * reports its browsable contents changed. The search toggle swaps the table between cached browse
 * results and the latest search results. Selection changes, download tasks and their callbacks all
 * feed checkDownloadAndCancel, which keeps the download, download-all and cancel actions enabled
 * or disabled. The shared set summariesBeingDownloaded tracks documents in flight across these
 * paths.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.StatusBar;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentList;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.documents.DownloadTask;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.documents.SimilaritySearchTask;
import com.nordedex.core.services.FilterableServicePanel;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceSourceResolver;
import com.nordedex.geneious.common.privateapi.EditableDatabaseService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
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
import com.nordedex.iseek.application.ISeekMenuManager;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.ProgressHandler;
import com.nordedex.iseek.plugin.ActionRegistry;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import com.nordedex.iseek.standard.agents.CreateAgentDialog;
import com.nordedex.utilities.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import org.virion.jam.panels.StatusListener;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;

/**
 * Panel for listing and browsing a DatabaseService. Uses a DocumentTablePanel to display
 * AnnotatedDocument objects and a SearchPanel to display and edit queries.
 *
 */
public class DatabaseServicePanel extends ServicePanel implements FilterableServicePanel, SearchablePanel
{
    /**
     * Null until the constructor calls setServiceModel. getStatusProvider falls back to the
     * superclass provider while this is null.
     */
    protected DatabaseServiceModel serviceModel;
    final SearchPanel searchPanel;
    protected final DocumentTablePanel documentTablePanel;
    protected final JPanel fixedPanel;
    /**
     * The primary service. Its browsability decides whether the search panel starts hidden and
     * whether browse queries are allowed at all.
     */
    DatabaseService databaseService;
    /**
     * Extra services whose change and deletion events are handled like the primary service's. A
     * non-empty list also turns off agent creation and the folder view document fetch.
     */
    private List<WritableDatabaseService> extraServices;
    /**
     * Created on the first similarity sort and reused by later ones.
     */
    SimilaritySearchTask blast;

    /**
     * Results of the most recent non-browse search on a browsable service. The search toggle puts
     * them back in the table when the search panel reopens. servicePanelUnselected replaces them
     * with an empty cache if the search panel is hidden at that time.
     */
    AnnotatedDocumentList latestSearchResults = new DocumentCache();

    /**
     * True while the browse view is showing; updated when the search panel is shown or hidden.
     */
    boolean isShowingBrowse;

    /**
     * Stays false until a search completes without a DatabaseServiceModelException.
     * servicePanelSelected runs a browse query only while it is false, and
     * browsableContentsChanged resets it so the next selection browses again.
     */
    boolean hasDisplayedDocuments = false;
    /**
     * Custom E-Value field. sortBySimilarityToSelectedDocument passes its code to the similarity
     * task as the result field, then sorts the table by it.
     */
    public static final DocumentField similarityField = DocumentField.createCustomField("E-Value", "Sort by similarity E-Value", "sortBySimilarityValue", EValue.class);

    private ISeekMenuManager menuHelper;

    /**
     * Re-registers this panel's download actions with the shared menu actions whenever the
     * document table gains focus. It is added in servicePanelSelected and removed in
     * servicePanelUnselected.
     */
    private FocusAdapter focusGainedListener = new FocusAdapter() {
        public void focusGained(FocusEvent e) {
            menuHelper.getStandardActions().setDownloadActions(downloadAction, cancelDownloadAction);
        }
    };
    private StatusBar statusBar;

    /**
     * Cancels every running download task, empties both tracking collections and clears the
     * table's in-progress markers. It then re-evaluates the actions, which leaves cancel disabled
     * because nothing is being downloaded.
     */
    final Action cancelDownloadAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            for(DownloadTask download : currentDownloads) {
                download.cancel();
            }
            currentDownloads.clear();
            summariesBeingDownloaded.clear();
            documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
            checkDownloadAndCancel(false, false);
        }
    };

    /**
     * Downloads the selected documents. The action states are refreshed only when
     * downloadFromDatabase reports that a task was started.
     */
    private final Action downloadAction = new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
            if(downloadFromDatabase(documentTablePanel.getSelectedDocuments())) {
                checkDownloadAndCancel(false, false);
            }
        }
    };

    /**
     * Same as the download action but applies to every document in the table.
     * checkDownloadAndCancel enables it separately.
     */
    private final Action downloadAllAction = new AbstractAction() {

        public void actionPerformed(final ActionEvent e) {
            if(downloadFromDatabase(documentTablePanel.getDocuments())) {
                checkDownloadAndCancel(false, false);
            }
        }
    };

    /**
     * Static, so it is shared by every panel instance. It fires each time the search toggle opens
     * a search panel.
     */
    public static final SimpleListenerManager staticSearchOpeningListeners = new SimpleListenerManager();

    public DatabaseServicePanel(DatabaseService databaseService, ISeekMenuManager menuHelper, MainFrameHelper mainFrameManager, boolean isSearchable, String whySearchIsUnavailable)
    {
        // Delegates with an empty list of extra services.
        this(databaseService, Collections.<WritableDatabaseService>emptyList(), menuHelper, mainFrameManager, isSearchable, whySearchIsUnavailable);
    }

    public DatabaseServicePanel(DatabaseService databaseService, final List<WritableDatabaseService> extraServices, final ISeekMenuManager menuHelper, final MainFrameHelper mainFrameHelper, boolean isSearchable, String whySearchIsUnavailable)
    {
        this.menuHelper = menuHelper;
        this.databaseService = databaseService;
        this.extraServices = extraServices;
        // A browsable service opens in browse view with the search panel hidden. A non-browsable
        // one shows the search panel from the start, so this flag starts false.
        isShowingBrowse = this.databaseService.isBrowsable();

        if(this.databaseService.isBrowsable()) {
            searchPanel = new SearchPanel(this, menuHelper);
            searchPanel.setVisible(false);
        }
        else {
            searchPanel = new SearchPanel(this, menuHelper);
        }
        // Keeps isShowingBrowse in step with the search panel: shown means search view, hidden
        // means browse view.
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
        statusBar = new StatusBar();
        statusBar.setBorder(new MatteBorder(0, SystemUtilities.isMac() ? 1 : 0 ,1, 0, Color.GRAY));
        statusBar.setStatusProvider(new StatusProvider.Helper());
        // The padlock shows unless the service is writable and not read-only.
        statusBar.setPadlockVisible(!(databaseService instanceof WritableDatabaseService) || ((WritableDatabaseService)databaseService).isReadOnly());
        add(statusBar, BorderLayout.NORTH);
        // Mirrors the service's BUSY status and its messages onto the status bar. Every other
        // notification is ignored.
        this.databaseService.addGeneiousServiceListener(new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus status) {
                statusBar.setBusy(status == GeneiousService.ServiceStatus.BUSY);
            }

            public void nameChanged() {} 

            public void serviceTreeLabelChanged() {} 

            public void iconsChanged() {} 

            public void childServiceAdded(GeneiousService newChild) {} 

            public void setMessage(String message) {
                statusBar.setExtraMessage(message);
            }

            public void childServiceRemoved(GeneiousService child) {} 
        });
        
        // One listener instance is shared by the primary service and each extra service.
        DatabaseServiceListener listener = new DatabaseServiceListener() {
            @Override
            public void browsableContentsChanged() {
                // Drops the cached browse results so the next browse query goes back to the
                // service.
                latestBrowseResults = null;
                if(isShowingBrowse) {
                    //the contents of the browse query have changed, so we need to redo the query
                    hasDisplayedDocuments = false;
                    // Empties the table on the event thread. The browse query is re-run only if
                    // this panel's service is the one currently selected; otherwise the reset
                    // hasDisplayedDocuments makes servicePanelSelected browse later.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            internalSetDocumentList(new DocumentCache(), true);
                            if(mainFrameHelper.getSelectedService() != null && mainFrameHelper.getSelectedService().getService() == databaseService) {
                                searchDatabase(SearchQuery.SearchQueries.newBrowseQuery());
                            }
                        }
                    });
                }
            }

            @Override
            public void fieldsChanged() {
                // When the changed fields no longer support advanced search, the search panel is
                // switched to its basic state.
                if(!isAdvancedSearchable()) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        @Override
                        public void run() {
                            searchPanel.setState("basic", false);
                        }
                    });
                }
            }
        };
        databaseService.addDatabaseServiceListener(listener);
        for (WritableDatabaseService extraService : extraServices) {
            extraService.addDatabaseServiceListener(listener);
        }
        serviceModel = null;        
        // Editability starts from the EditableDatabaseService type. For a WritableDatabaseService
        // it is replaced by the inverse of isReadOnly. For example, a read-only writable service
        // is not editable even if it also implements EditableDatabaseService.
        boolean isEditable = this.databaseService instanceof EditableDatabaseService;
        if(this.databaseService instanceof WritableDatabaseService) {
            isEditable = !((WritableDatabaseService)this.databaseService).isReadOnly();
        }

        PartiallyWritableDatabaseService partiallyWritableService = this.databaseService instanceof PartiallyWritableDatabaseService
                ? (PartiallyWritableDatabaseService)this.databaseService : null;
        documentTablePanel = new DocumentTablePanel(menuHelper, isEditable, mainFrameHelper, this.databaseService.getUniqueID(), partiallyWritableService);
        // Imports into the table go to the service, and the deletion listener is registered, only
        // when the service is writable and editable. Extra services always get a deletion
        // listener.
        if(this.databaseService instanceof WritableDatabaseService && isEditable) {
            documentTablePanel.getDocumentTable().setDocumentImporter((WritableDatabaseService)this.databaseService);
            addDatabaseDeletedListener(this.databaseService);

        }
        for (WritableDatabaseService extraService : extraServices) {
            addDatabaseDeletedListener(extraService);
        }

        // The status bar counts are refreshed both when the table's document counts change and
        // when its selection changes.
        documentTablePanel.addCountChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateDocumentCount();
            }
        });
        documentTablePanel.getDocumentTable().selectionListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateDocumentCount();
            }
        });

        setOpaque(false);
        fixedPanel = new JPanel(new BorderLayout(0, 0));
        fixedPanel.setBorder(null);
        fixedPanel.setOpaque(false);
        fixedPanel.add(documentTablePanel, BorderLayout.CENTER);
        fixedPanel.add(searchPanel, BorderLayout.NORTH);
        add(fixedPanel, BorderLayout.CENTER);
        // Must come after documentTablePanel and searchPanel exist, because setServiceModel wires
        // actions and status providers into both.
        setServiceModel(new DatabaseServiceModel(this.databaseService, extraServices));
        // A searchable panel keeps the search panel's default status; only an unavailable search
        // is pushed with its reason.
        if(!isSearchable) {
            setSearchableStatus(isSearchable, whySearchIsUnavailable);
        }
    }

    /**
     * Watches the service's parent in the service tree. When this service is removed as a child,
     * the table panel runs its unselect handling. The method returns without registering anything
     * if the service id is unknown to ServiceManager or the service has no parent.
     */
    private void addDatabaseDeletedListener(DatabaseService databaseService) {
        final SelectableService selectableService = ServiceManager.getServiceById(databaseService.getUniqueID());
        if(selectableService == null) {
            return;
        }
        SelectableService parentService = selectableService.getParent();
        if(parentService == null) {
            return;
        }
        parentService.addServiceListener(new ServiceListener() {
            @Override
            public void serviceStatusChanged(SelectableService service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            }

            @Override
            public void childServiceAdded(SelectableService parent, SelectableService newChild) {
            }

            @Override
            public void childServiceRemoved(SelectableService parent, SelectableService child) {
                if(child == selectableService) {
                    documentTablePanel.servicePanelUnselecting();
                }
            }

            @Override
            public void childServiceMoved(SelectableService originalParent, SelectableService child) {
            }
        });
    }


    private void updateDocumentCount() {
        // Passes selected, filtered and total counts, in that order.
        statusBar.setDocumentCounts(documentTablePanel.getDocumentTable().getSelectedRowCount(), documentTablePanel.getFilteredDocumentCount(), documentTablePanel.getTotalDocumentCount());
    }

    public void servicePanelSelected() {
        // Download state is evaluated before the actions are handed to the menu, so they arrive
        // already enabled or disabled correctly.
        checkDownloadAndCancel(false, false);
        menuHelper.getStandardActions().setDownloadActions(downloadAction, cancelDownloadAction);
        //refresh the download actions whenever the document table gains focus
        documentTablePanel.getDocumentTable().addFocusListener(focusGainedListener);

        // Everything below touches Swing components, so it must run on the event thread.
        EdtUtilities.checkEdt();
        if(!hasDisplayedDocuments) {
            searchDatabase(SearchQuery.SearchQueries.newBrowseQuery());
        }
        if(databaseService.isBrowsable())  {
            // Installs a toggle that opens or closes the search panel.
            menuHelper.getStandardActions().setSearchToggleAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // hide holds the search panel's new visibility: true when the panel is
                    // currently hidden and is about to be shown.
                    boolean hide = ! searchPanel.isVisible();
                    if(databaseService.isBrowsable()) {
                        // For a browsable service, closing the search panel re-runs the browse
                        // query, which may be answered from latestBrowseResults. Opening it
                        // restores latestSearchResults.
                        if(!hide) {
                            searchDatabase(SearchQuery.SearchQueries.newBrowseQuery());
                        }
                        else {
                            documentTablePanel.setDocumentList(latestSearchResults, false);
                        }
                    }
                    // Opening clears searchWasVisible, notifies the static listeners and shows the
                    // panel, using invokeNowOrLater in case the toggle fires off the event thread.
                    // Closing hides the panel directly.
                    if(hide) {

                        searchWasVisible = false;
                        staticSearchOpeningListeners.fire();
                        EdtUtilities.invokeNowOrLater(new Runnable() {
                            @Override
                            public void run() {
                                searchPanel.setVisible(hide);
                            }
                        });
                    }
                    else {
                        searchPanel.setVisible(hide);
                    }
                }
            }, searchPanel.isVisible());
        }
        else {
            // Non-browsable services get no search toggle, so their search panel cannot be hidden
            // this way.
            menuHelper.getStandardActions().setSearchToggleAction(null, true);
        }
        // Rebinds the search panel to this panel and model each time the panel is selected.
        searchPanel.setDatabasePanel(this);
        searchPanel.setModel(databaseService, serviceModel);
        if(searchPanel.isVisible()) {
            searchPanel.focusSearchField();
        }
        documentTablePanel.servicePanelSelected(); 
        ActionRegistry.registerSaveAction(documentTablePanel.getSelectedDocuments(), documentTablePanel.getViewersPanel().getSaveAction());
        documentTablePanel.panelSelected();
    }

    /**
     * With dontTakeFocus the panel is shown or hidden without moving keyboard focus. The table
     * contents are left alone in that case, so collapsing and expanding never re-runs a query.
     */
    private void setSearchPanelVisible(boolean visible, boolean dontTakeFocus) {
        if(! dontTakeFocus) {
            searchPanel.setVisible(visible);
        }
        else {
            searchPanel.setVisibleNoFocusChange(visible);
        }
        // For a browsable service, hiding the panel switches the table back to browse results, and
        // showing it restores the last search results.
        if(databaseService.isBrowsable() && !dontTakeFocus) {
            if(!searchPanel.isVisible()) {
                searchDatabase(SearchQuery.SearchQueries.newBrowseQuery());
            }
            else {
                documentTablePanel.setDocumentList(latestSearchResults, false);
            }
        }
    }

    public void servicePanelUnselected()
    {
        // Search results are kept only while the search panel is open, so the search view can be
        // restored next time.
        if(!searchPanel.isVisible()) {
            latestSearchResults = new DocumentCache();
        }

        // Hands the shared menu actions back and detaches the focus listener added in
        // servicePanelSelected.
        menuHelper.getStandardActions().setDownloadActions(null, null);
        documentTablePanel.getDocumentTable().removeFocusListener(focusGainedListener);
        menuHelper.getStandardActions().setSearchToggleAction(null, false);
        // The status is cleared only when no override provider is installed and the current status
        // is not 1.
        if(
                (!(getStatusProvider() instanceof StatusProvider.Helper) || !((StatusProvider.Helper)getStatusProvider()).hasOverrideProvider()) &&
                getStatusProvider().getStatus() != 1) {
            statusBar.clearStatus();
            documentTablePanel.clearStatus();
        }
    }

    @Override
    public StatusProvider getStatusProvider() {
        // Once a model is set, the panel reports the model's status provider, so status bar, table
        // panel and setStatusProvider all work through it.
        if(serviceModel != null) {
            return serviceModel.getStatusProvider();
        }
        else {
            return super.getStatusProvider();
        }
    }

    public void setServiceModel(final DatabaseServiceModel newModel)
    {
        // Returns early when the same model is set again, so no work is repeated.
        if(serviceModel == newModel) {
            return;
        }
        documentTablePanel.setDownloadAndCancelActions(downloadAction, cancelDownloadAction);
        // The selection listener is created once and kept in a field, so later model changes do
        // not stack duplicate listeners. It passes skipDownloadAll as true because a selection
        // change does not change the full document list.
        if(summaryDocumentListener == null) {
            summaryDocumentListener = new SimpleListener() {
                public void objectChanged() {
                    checkDownloadAndCancel(false, true); 
                }
            };
            documentTablePanel.getDocumentTable().selectionListeners.add(summaryDocumentListener);
        }
        // Assigned before the status providers are rebound, so getStatusProvider below returns the
        // new model's provider.
        serviceModel = newModel;
        serviceModel.getSearchHandler().addModelListener(new ModelListener() {
            public void modelChanged() {
            }
        });
        searchPanel.setModel(databaseService, newModel);
        statusBar.setStatusProvider(getStatusProvider());
        documentTablePanel.setStatusProvider(getStatusProvider());
        validate();
        repaint();
    }

    /**
     * Set up lazily by setServiceModel.
     */
    SimpleListener summaryDocumentListener = null;
    /**
     * A synchronized Vector, because completion listeners remove tasks while the cancel action
     * iterates the same list.
     */
    List<DownloadTask> currentDownloads = new Vector<DownloadTask>();
    /**
     * Documents currently downloading across all tasks. It drives the table's in-progress markers
     * and the enabled state of all three download actions.
     */
    DocumentCache summariesBeingDownloaded = new DocumentCache();

    /**
     * Recomputes which download actions are enabled. The disable argument forces the selection
     * download off; skipDownloadAll leaves the download-all state unchanged.
     */
    final void checkDownloadAndCancel(boolean disable, boolean skipDownloadAll) {
        AnnotatedDocumentList selection = getSelectedDocuments();
        boolean downloadEnabled = true;
        // The selection can be downloaded if at least one selected document is not already
        // downloading. For example, with three selected documents where two are in flight, the
        // third breaks the loop with true. If all three are in flight, the result is false. An
        // empty selection leaves it true.
        for(AnnotatedDocument document : selection) {
            if(!summariesBeingDownloaded.contains(document)) {
                downloadEnabled = true;
                break;
            }
            downloadEnabled = false;
        }
        // The selection also needs a single resolvable source service. Otherwise
        // ServiceSourceResolver returns no service and download stays off.
        downloadEnabled = downloadEnabled && ServiceSourceResolver.resolve(selection).getService() != null;
        if(disable) {
            downloadEnabled = false;
        }

        // Download-all looks only at summary documents. It is disabled when every summary is
        // already downloading, when there are no summaries, or when the documents do not resolve
        // to one service. It is enabled when the table is empty or null.
        if (!skipDownloadAll) {
            AnnotatedDocumentList allDocs = this.documentTablePanel.getDocuments();
            if(allDocs != null && !allDocs.isEmpty()) {
                ServiceSourceResolver.Resolution resolution = ServiceSourceResolver.resolve(allDocs);
                if(resolution.getService() != null) {
                    boolean allBeingDownloaded = true;

                    for(AnnotatedDocument document : allDocs) {
                        if(!SummaryDocument.class.isAssignableFrom(document.getDocumentClass())) {
                            continue;
                        }
                        if(!summariesBeingDownloaded.contains(document)) {
                            allBeingDownloaded = false;
                            break;
                        }
                    }
                    downloadAllAction.setEnabled(!allBeingDownloaded);
                }
                else {
                    downloadAllAction.setEnabled(false);
                }
            }
            else {
                downloadAllAction.setEnabled(true);
            }
        }
        downloadAction.setEnabled(downloadEnabled);
        // Cancel is enabled exactly while at least one document is being downloaded.
        cancelDownloadAction.setEnabled(summariesBeingDownloaded.size() > 0);
    }

    /**
     * Starts one download task for the documents in the list that still need downloading and are
     * not already in flight. Returns true only when a task was started, so the actions re-check
     * their state only then.
     */
    public boolean downloadFromDatabase(AnnotatedDocumentList documentList) {
        List<AnnotatedDocument> toDownload = ServiceSourceResolver.getDocumentsToDownload(documentList);
        // Documents already in flight are removed, so a second download request never duplicates
        // work. If nothing is left, the method returns false.
        toDownload.removeAll(summariesBeingDownloaded);
        if(toDownload.size() == 0) {
            return false;
        }
        ServiceSourceResolver.Resolution resolution = ServiceSourceResolver.resolve(new DocumentCache(toDownload));
        // A missing source service is reported to the user. A null service for any other reason
        // means the documents come from more than one source, and that throws.
        if(resolution.getReason() == ServiceSourceResolver.SourceNotFoundReason.SourceServiceNotAvailable) {
            Dialogs.showMessageDialog("Could not download full document - The source service is not available.");
            return false;
        }
        DatabaseService dbService = resolution.getService();
        if(dbService == null) {
            throw new RuntimeException("Download should not be called on summaries from different services");
        }

        final DownloadTask task = serviceModel.startDownload(dbService, toDownload.toArray(new AnnotatedPluginDocument[toDownload.size()]), new DatabaseServiceModel.DownloadCallback() {
            // When the task finishes, every tracked document is cleared on the event thread. A
            // failed download then disables the selection download until the next check re-enables
            // it.
            public void onFinished(final boolean success) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        summariesBeingDownloaded.clear();
                        assert summariesBeingDownloaded.size() == 0 : "Downloads not cleared yet!";
                        documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
                        checkDownloadAndCancel(!success, false);
                    }
                });
            }
        });
        // A null task means the model did not start a download, so nothing is tracked.
        if(task == null) {
            return false;
        }
        currentDownloads.add(task);
        summariesBeingDownloaded.addAll(toDownload);
        documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
        // Disables cancel once the last running task has completed.
        task.completionListeners.add(new SimpleListener() {
            public void objectChanged() {
                currentDownloads.remove(task);
                if(currentDownloads.size() == 0) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            cancelDownloadAction.setEnabled(false);
                        }
                    });
                }
            }
        });
        
        // Each document inserted into the task's list is a finished download. For example, an
        // INSERT at index 2 fetches task.getDocument(2) and hands it to a DownloadCompletionTask
        // on the event thread.
        task.addListEventListener(new ListEventListener<AnnotatedDocument>() {

            public void listChanged(final ListEvent<AnnotatedDocument> listChanges) {

                while(listChanges != null && listChanges.next()) {
                    if(listChanges.getType() == ListEvent.INSERT) {
                        final AnnotatedDocument document = task.getDocument(listChanges.getIndex());
                        ThreadUtilities.invokeNowOrLater(new DownloadCompletionTask(this, document));
                    }
                }
            }
        });
        return true;
    }

    /**
     * Cached browse results. They are reused by later browse queries until
     * browsableContentsChanged resets this to null.
     */
    AnnotatedDocumentList latestBrowseResults = null;

    /**
     * Searches the database with the given query
     *
     */
    public void searchDatabase(Query query) {
        DebugLog.log("searchDatabase "+databaseService+" / "+extraServices+" query="+query);
        // A null query throws. A browse query against a non-browsable service is reported as
        // unavailable instead of being run.
        if(query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }
        final boolean isBrowseServiceCall = query.isBrowse();
        final boolean isBrowsable = databaseService.isBrowsable();
        if(isBrowseServiceCall && !isBrowsable) {
            serviceModel.getSearchHandler().reportUnavailable();
            return;
        }
        // Shared with the folder view thread so that one call shows at most one error dialog.
        final AtomicBoolean errorShown = new AtomicBoolean(false);
        try {
            final DocumentTable table = documentTablePanel.getDocumentTable();
            // The table selection is saved before a browse and restored after the new list is set,
            // so re-browsing keeps what the user had selected.
            if(isBrowseServiceCall) {
                table.saveSelectedDocuments();
            }
            //we can cache the result of browse calls
            AnnotatedDocumentList documentList;
            // A browse uses the cache when one exists. For example, toggling the search panel
            // closed twice in a row queries the service only once. A non-browse query always goes
            // to the service and never replaces the cache.
            if(latestBrowseResults == null || !isBrowseServiceCall) {
                documentList = serviceModel.search(query);
                if(isBrowseServiceCall) {
                    latestBrowseResults = documentList;
                }
            }
            else {
                documentList = latestBrowseResults;
            }
            // Only searches on browsable services are remembered, since only those panels can
            // toggle back to them.
            if(isBrowsable && !isBrowseServiceCall) {
                latestSearchResults = documentList;    
            }
            // For a writable service with no extra services, the folder view document is loaded on
            // a background thread. It is then installed in the table on the event thread, after
            // the document list has already been shown.
            if(isBrowseServiceCall && (databaseService instanceof WritableDatabaseService) && documentList != null) {
                if(extraServices.isEmpty()) {
                    new Thread("Get folder view document") {
                        @Override
                        public void run() {
                            try {
                                final AnnotatedPluginDocument folderViewDocument = ((WritableDatabaseService) databaseService).getFolderViewDocument();
                                ThreadUtilities.invokeNowOrLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        documentTablePanel.setFolderViewDocument(folderViewDocument);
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
            }
            // The previous document list returned by this call is not needed here.
            internalSetDocumentList(documentList, false);
            if(isBrowseServiceCall) {
                table.restoreSelectedDocuments();
            }
            // Not reached when the model throws, so a failed first browse is retried on the next
            // selection.
            hasDisplayedDocuments = true;

        } catch (DatabaseServiceModelException ex) {
            if(!errorShown.getAndSet(true)) {
                Dialogs.showMessageDialog("Error querying service: " + ex.getMessage(), "Error querying service", null, Dialogs.DialogIcon.ERROR);
            }
        }
       
    }

    /**
     * Sorts the whole table by similarity to the one selected sequence. The method returns without
     * doing anything unless exactly one sequence document is selected.
     */
    public void sortBySimilarityToSelectedDocument() {
        DocumentTable table = documentTablePanel.getDocumentTable();
        int numSelected = table.getSelectedRowCount();
        if(numSelected != 1) {
            return; //requires exactly one selected document
        }
        int []rows = table.getSelectedRows();
        assert rows.length == 1;
        int row = rows[0];
        assert row >= 0;
        AnnotatedDocument document = table.getDocument(row);
        assert document != null;

        if(!DocumentType.isSequence(document)) {
            return;
        }

        AnnotatedDocumentList documentList = documentTablePanel.getDocuments();
        // Only documents of the same alphabet as the selected one count toward the estimate.
        // Nucleotide is chosen when the selected document is a nucleotide sequence; otherwise
        // amino acid is used.
        Class<? extends SequenceDocument> searchClass = NucleotideSequenceDocument.class.isAssignableFrom(document.getDocumentClass()) ? NucleotideSequenceDocument.class : AminoAcidSequenceDocument.class;
        final int SECONDS_PER_CHARACTERS = 18;
        int totalTime = 0;
        int maxSearchLength = 0;
        // The longest matching document sets the estimate. Each candidate's length field is
        // unboxed as an Integer.
        for(AnnotatedDocument doc : documentList) {
            if(searchClass.isAssignableFrom(doc.getDocumentClass())) {
                int searchLength = (Integer)doc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                if(searchLength > maxSearchLength) {
                    maxSearchLength = searchLength;
                }
            }
        }
        int queryLength = (Integer)document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
        // The estimate is (longest candidate + query length) × 18. For example, a longest
        // candidate of 1000 and a query of 500 give 27000, which is passed to isOperationCancelled
        // so the user can abort first.
        totalTime += (maxSearchLength * SECONDS_PER_CHARACTERS);
        totalTime += (queryLength * SECONDS_PER_CHARACTERS);
        if(EdtUtilities.isOperationCancelled(totalTime, "sort these documents")) {
            return;
        }
        // The full sequence must already be loaded; if it is not, no search is started.
        SequenceDocument seqDoc = (SequenceDocument)document.getDocumentOrNull();
        if(seqDoc == null) {
            return;
        }
        String sequence = seqDoc.getSequenceString();
        SearchQuery.SimilarityQuery query = SearchQuery.SearchQueries.newSimilarityQuery(SequenceUtilities.getAlphabet(seqDoc), sequence, new HashMap<String, Object>());
        // The filter is cleared so the sorted result is seen across the whole table.
        clearFilter();
        if(blast == null) {
            blast = new SimilaritySearchTask();
        }
        // On success the table is sorted on the E-Value field and the view scrolls back to the
        // top. On failure or cancellation the similarity search is cancelled.
        ProgressHandler progressHandler = new ProgressHandler(getStatusProvider()) {
            @Override
            public void onFinished(boolean successfully) {
                if(successfully) {
                    documentTablePanel.getDocumentTable().setDefaultSortingField(similarityField, true);
                    EdtUtilities.invokeLater(new Runnable() {
                        public void run() {
                            scrollRectToVisible(new Rectangle(0,0));
                        }
                    });
                }
                else {
                    blast.cancelSearch();
                }
            }
        };
        progressHandler.start();
        progressHandler.setMessage("Calculating similarity ...");
        // The search writes its scores into similarityField's code on each document in the list.
        blast.startSearch(query, documentList, similarityField.getCode(), progressHandler);

    }

    public void createAgent(Query query) {
        // The dialog owner is fetched on the event thread, blocking if needed, so this method may
        // be called from any thread.
        final AtomicReference<Dialog> dialogRef = new AtomicReference<Dialog>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                dialogRef.set(AgentPlugin.getDialogOwner());
            }
        });
        Dialog dialog = dialogRef.get();
        // The new dialog object is not kept.
        new CreateAgentDialog(dialog, databaseService, query, null);
    }

    public void filterBy(SearchQuery query) {
        documentTablePanel.filterBy(query);
    }

    public void clearFilter() {
        documentTablePanel.clearFilter();
    }

    public int getFilteredDocumentCount() {
        return documentTablePanel.getFilteredDocumentCount();
    }

    public int getTotalDocumentCount() {
        return documentTablePanel.getTotalDocumentCount();
    }

    public AnnotatedDocumentList getSelectedDocuments() {
        return documentTablePanel.getSelectedDocuments();
    }

    public AnnotatedDocumentList getAllDocuments() {
        return documentTablePanel.getDocuments();
    }

    public void addCountChangeListener(SimpleListener countChangeListener) {
        documentTablePanel.addCountChangeListener(countChangeListener);
    }
    public void removeCountChangeListener(SimpleListener countChangeListener) {
        documentTablePanel.removeCountChangeListener(countChangeListener);
    }

    public void cancelSearch() {
        documentTablePanel.cancelSearch();
    }

    final AnnotatedDocumentList internalSetDocumentList(AnnotatedDocumentList documentList, boolean restoreSelection) {
        // Returns the list the table held before the swap.
        AnnotatedDocumentList toReturn = documentTablePanel.getDocuments();
        documentTablePanel.setDocumentList(documentList, restoreSelection);
        return toReturn;
    }

    public JComponent getExportableComponent() {
        return documentTablePanel.getSelectedDocumentViewerWrapper();
    }

    public void setSelectedDocumentsByURN(AnnotatedDocumentList docsToSelect, boolean deselectOthers, boolean ignoreMissing, boolean scrollToVisible) {
        documentTablePanel.setSelectedDocuments(docsToSelect, deselectOthers, ignoreMissing, scrollToVisible);
    }

    public DocumentTablePanel getDocumentTablePanel() {
        return documentTablePanel;
    }

    public void refresh() {
        documentTablePanel.getDocumentTable().recreateColumnModel();
        if(documentTablePanel.getViewersPanel().isShowing()) {
            documentTablePanel.populatePreviewPanel();
        }
    }

    public boolean canClose() {
        // Closing is allowed exactly when the table panel agrees to be unselected.
        return documentTablePanel.servicePanelUnselecting();
    }

    public DatabaseService getService() {
        return databaseService;
    }

    public boolean isBrowsable() {
        return databaseService.isBrowsable();
    }

    public boolean isAdvancedSearchable() {
        return SearchPanel.isAdvancedSearchable(databaseService);
    }

    public boolean isAgentSearchable() {
        // Agents are offered only for non-writable services with no extra services.
        return (!(databaseService instanceof WritableDatabaseService) && extraServices.isEmpty());
    }

    public void setSearchableStatus(boolean isSearchable, String whySearchIsUnavailable) {
        searchPanel.setSearchableStatus(isSearchable, whySearchIsUnavailable);
    }

    public void doBasicSearch(String query) {
        // Asks before replacing existing results. Declining leaves the table and search untouched.
        EdtUtilities.checkEdt();

        if(documentTablePanel.getDocuments() != null && documentTablePanel.getDocuments().size() > 0) {
            if(!Dialogs.showYesNoDialog("You already have some search results in this database. Do you wish to discard them?", "Discard Results", null, Dialogs.DialogIcon.QUESTION)) {
                return;
            }
        }
        searchPanel.doBasicSearch(query);
    }

    /**
     * Remembers that the search panel was open when the table was collapsed, so expanding can
     * reopen it.
     */
    boolean searchWasVisible = false;
    /**
     * Collapsing hides an open search panel without moving focus and unticks the toggle. Expanding
     * reopens it if it was open before. For example, open then collapse sets searchWasVisible to
     * true; expand shows the panel again and resets the flag. A collapse with the panel already
     * hidden also resets the flag.
     */
    public void setDocumentTableCollapsed(boolean collapsed) {
        boolean fixSearchPanel = false;
        if(collapsed && searchPanel.isVisible()) {
            fixSearchPanel = true;
            searchWasVisible = true;
            setSearchPanelVisible(false, true);
            menuHelper.getStandardActions().setSearchToggleSelected(false);
        }
        documentTablePanel.setDocumentTableCollapsed(collapsed);
        if(!fixSearchPanel) {
            if(!collapsed && searchWasVisible) {
                setSearchPanelVisible(true, true);
                menuHelper.getStandardActions().setSearchToggleSelected(true);
            }
            searchWasVisible = false;
        }
    }

    /**
     * Installs the given provider as an override on a background thread. The thread first waits in
     * 200 ms steps while the current status is 1, so an active status is not interrupted.
     */
    public void setStatusProvider(final StatusProvider provider) {
        Thread t = new Thread("setStatusProvider") {
            @Override
            public void run() {
                while(getStatusProvider().getStatus() == 1) {
                    ThreadUtilities.sleep(200);
                }
                getStatusProvider().addOverrideProvider(provider);
                // Once the given provider's status leaves 1, the override is removed and the
                // panel's own status is re-fired with the provider's text.
                provider.addStatusListener(new StatusListener() {
                    public void statusChanged(int newStatus, String message) {
                        if(newStatus != 1) {
                            getStatusProvider().removeOverrideProvider(provider);
                            getStatusProvider().fireStatusChanged(getStatusProvider().getStatus(), provider.getStatusText());
                        }
                    }
                });
                // If the provider's status was already something other than 1 when it was
                // installed, the override is removed at once, since no later change may come to
                // trigger the listener.
                if(provider.getStatus() != 1) {
                    getStatusProvider().removeOverrideProvider(provider);
                }
            }
        };
        t.start();
    }
}
