/*
 * Shows the documents of one database service in a Swing panel made of a status bar, a search
 * panel and a document table, and runs searches, downloads and similarity sorting for that
 * service. For a browsable service, the search panel's visibility picks the mode. When it is
 * hidden, the panel shows the browse listing, cached in latestBrowseResults. When it is shown, the
 * panel restores the last search results held in latestSearchResults. Downloads turn selected
 * summary documents into full documents through the service context, and summariesBeingDownloaded
 * together with currentDownloads decide which download and cancel actions are enabled.
 * serviceModel starts null, so setServiceModel must supply a context before servicePanelSelected,
 * searchDatabase or a download reaches the service, because those paths call through it.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.StatusBar;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentListBlast;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceFilter;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceViewController;
import com.nordedex.core.services.SourceServiceLookup;
import com.nordedex.geneious.common.privateapi.Editable;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.TaskStatusProvider;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import com.nordedex.iseek.standard.agents.CreateAgentDialog;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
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

/**
 * The main view for a non-local service.
 */
@SuppressWarnings({"ThisEscapedInObjectConstruction"})
public class DatabaseServicePanel extends ServicePanel implements ServiceFilter, DatabaseSearchHost {
    // Context that performs searches and downloads and supplies the controller and status
    // provider; it stays null until setServiceModel is called.
    protected ServiceContext serviceModel;
    // Sits at the top of fixedPanel, and its visibility is mirrored into isShowingBrowse by the
    // component listener added in the constructor.
    final SearchPanel searchPanel;
    protected final DocumentTablePanel documentTablePanel;
    // Holds the search panel to the north and the document table in the center, under the status
    // bar.
    protected final JPanel fixedPanel;

    DatabaseService databaseService;

    //the blast instance that this document panel uses for sequence-similarity
    DocumentListBlast blast;

    /**
     * the latest search results for this database.
     */
    DocumentList latestSearchResults = new MemoryDocumentList();
    // Result of the last browse query, reused by searchDatabase for later browse queries until
    // browsableContentsChanged resets it to null.
    DocumentList latestBrowseResults = null;
    // True while the browse listing is meant to be shown; it starts as isBrowsable() and then
    // follows the search panel being hidden (true) or shown (false).
    boolean isShowingBrowse;

    // Set only after searchDatabase has put a result into the table; while false,
    // servicePanelSelected runs a browse query, and a browse-mode content change resets it.
    boolean hasDisplayedDocuments=false;

    // Field under whose code DocumentListBlast writes each document's E-value; on success the
    // table is sorted by this field.
    public static final DocumentField similarityField = DocumentField.createCustomField("E-Value", "Sort by similarity E-Value", "sortBySimilarityValue", EValue.class);
    private MenuHelper menuHelper;

    // Whenever the table gains focus, this re-registers this panel's download and cancel actions
    // as the application's standard ones; it is attached in servicePanelSelected and removed in
    // servicePanelUnselected.
    private FocusAdapter focusGainedListener = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
            menuHelper.getStandardActions().setDownloadAndCancelActions(downloadAction, cancelDownloadAction);
        }
    };
    private StatusBar statusBar;

    // Builds the status bar, search panel and document table, and wires service, count and
    // selection listeners into them. serviceModel is left null here, and setServiceModel fills it
    // in later.
    public DatabaseServicePanel(final DatabaseService databaseService, MenuHelper menuHelper, final ServiceViewController viewController) {
        this.menuHelper = menuHelper;
        this.databaseService = databaseService;
        isShowingBrowse = databaseService.isBrowsable();

        // A browsable service starts with the search panel hidden so the browse listing is shown;
        // a non-browsable one shows the search panel at once.
        if (databaseService.isBrowsable()) {
            searchPanel = new SearchPanel(this, menuHelper);
            searchPanel.setVisible(false);
        } else {
            searchPanel = new SearchPanel(this, menuHelper);
        }
        
        // Added after the initial setVisible(false), so that first hide does not fire it; later
        // show and hide events switch isShowingBrowse.
        searchPanel.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                //ignore
            }

            public void componentMoved(ComponentEvent e) {
                //ignore
            }

            public void componentShown(ComponentEvent e) {
                isShowingBrowse = false;
            }

            public void componentHidden(ComponentEvent e) {
                isShowingBrowse = true;
            }
        });

        setLayout(new BorderLayout(0,0));

        statusBar = new StatusBar();
        // Draws a gray line along the bottom, plus a left edge on Mac.
        statusBar.setBorder(new MatteBorder(0, SystemUtilities.isMac() ? 1 : 0, 1, 0, Color.GRAY));
        statusBar.setStatusProvider(new StatusProvider.Helper());
        // The padlock shows for any service that is not writable, and for a writable service that
        // reports itself read-only.
        statusBar.setPadlockVisible(!(databaseService instanceof WritableDatabaseService) || ((WritableDatabaseService)databaseService).isReadOnly());
        add(statusBar, BorderLayout.NORTH);

        // Only the busy status and extra messages reach the status bar; the name, icon and
        // child-service events are ignored.
        this.databaseService.addGeneiousServiceListener(new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus status) {
                statusBar.setBusy(status == GeneiousService.ServiceStatus.BUSY);
            }

            public void nameChanged() {

            }

            public void serviceTreeLabelChanged() {

            }

            public void iconsChanged() {

            }

            public void childServiceAdded(GeneiousService child) {

            }

            public void setMessage(String message) {
                statusBar.setExtraMessage(message);
            }

            public void childServiceRemoved(GeneiousService child) {

            }
        });

        databaseService.addDatabaseServiceListener(new DatabaseServiceListener() {
            public void browsableContentsChanged() {
                // Dropping the cache forces the next browse query to call serviceModel.search
                // again.
                latestBrowseResults = null;
                // In search mode the displayed search results are left alone; only the browse view
                // is cleared and reloaded.
                if (isShowingBrowse) {
                    hasDisplayedDocuments = false;
                    // The clear and re-query run on the event dispatch thread, after the listener
                    // call has returned.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            internalSetDocumentList(new MemoryDocumentList(), true, null);
                            // If another service is selected, the table stays empty;
                            // hasDisplayedDocuments is already false, so servicePanelSelected
                            // reloads the browse listing when this panel is selected again.
                            if(viewController.getSelectedService() == null || viewController.getSelectedService().getInternalService() != databaseService) {
                                return; //we are no longer selected, so the display stays cleared
                            }
                            searchDatabase(SearchQuery.Utils.createBrowseQuery());
                        }
                    });
                }
            }

            @Override
            public void fieldsChanged() {
                // When the service no longer supports advanced search, the search panel is
                // switched to its basic state on the event dispatch thread.
                if(!isAdvancedSearchable()) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            searchPanel.setState("basic", false);
                        }
                    });

                }
            }
        });

        serviceModel = null;
        // Editable services start as editable, but for a writable service only the read-only flag
        // decides. For example, a read-only writable service is not editable even if it also
        // implements Editable.
        boolean isEditable = databaseService instanceof Editable;
        if(databaseService instanceof WritableDatabaseService) {
            isEditable = !((WritableDatabaseService)databaseService).isReadOnly();
        }

        documentTablePanel = new DocumentTablePanel(menuHelper, isEditable, viewController, this.databaseService.getUniqueID());

        // Import into the table and clearing on deletion are wired only for writable services that
        // are editable.
        if (this.databaseService instanceof WritableDatabaseService && isEditable) {
            documentTablePanel.getDocumentTable().setDocumentImporter((WritableDatabaseService)this.databaseService);
            addDatabaseDeletedListener(this.databaseService);
        }

        // A change in count and a change in selection both refresh the three counts shown in the
        // status bar.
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

        setOpaque(false);

        fixedPanel = new JPanel(new BorderLayout(0,0));
        fixedPanel.setBorder(null);
        fixedPanel.setOpaque(false);
        fixedPanel.add(documentTablePanel, BorderLayout.CENTER);
        fixedPanel.add(searchPanel, BorderLayout.NORTH);

        add(fixedPanel, BorderLayout.CENTER);
    }

    // Finds this service's node by unique ID and listens on its parent, so the table is cleared
    // when the node is removed. If the node or its parent is not found, nothing is registered.
    private void addDatabaseDeletedListener(final DatabaseService databaseService) {
        final Service databaseServiceNode = ServiceManager.findService(databaseService.getUniqueID());
        if(databaseServiceNode != null) {
            Service parent = databaseServiceNode.getParentService();
            if(parent != null) {
                parent.addServiceListener(new ServiceListener() {
                    public void serviceChanged(Service child, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
                    }

                    public void serviceAdded(Service parent, Service child) {
                    }

                    public void serviceRemoved(Service parent, Service child) {
                        if(child == databaseServiceNode) {
                            DatabaseServicePanel.this.documentTablePanel.clear();
                        }
                    }

                    public void serviceRenamed(Service service, Service renamed) {
                    }
                });
            }
        }
    }

    private void updateDocumentCount() {
        // Order passed to the status bar: selected rows, documents left after filtering, then all
        // documents.
        statusBar.setDocumentCounts(documentTablePanel.getDocumentTable().getSelectedRowCount(), documentTablePanel.getFilteredDocumentCount(), documentTablePanel.getTotalDocumentCount());
    }

    // Moves keyboard focus to the table. With no rows selected, it also clears the documents and
    // action that OperationManager is working on.
    public void focusTable() {
        documentTablePanel.getDocumentTable().requestFocusInWindow();
        if (documentTablePanel.getDocumentTable().getSelectedRowCount() == 0) {
            OperationManager.setCurrentDocuments((DocumentList)null, (GeneiousAction)null);
        }
    }

    public Action getCancelDownloadAction() {
        return cancelDownloadAction;
    }

    public Action getDownloadAction() {
        return downloadAction;
    }

    public Action getDownloadAllAction() {
        return downloadAllAction;
    }

    // Runs each time this panel becomes the active service view. It refreshes the download
    // actions, loads the browse listing if nothing has been shown yet, installs the search toggle,
    // rebinds the search panel and publishes the table's selection.
    public void servicePanelSelected() {

        // Passing false for skipDownloadAll also re-evaluates the download-all action over every
        // document.
        checkDownloadAndCancel(false, false);

        menuHelper.getStandardActions().setDownloadAndCancelActions(downloadAction, cancelDownloadAction);
        documentTablePanel.getDocumentTable().addFocusListener(focusGainedListener);

        Utils.assertIsDispatchThread();
        // Runs for the first selection, and again after a browse-mode content change has reset the
        // flag.
        if(!hasDisplayedDocuments){
            searchDatabase(SearchQuery.Utils.createBrowseQuery());
        }
        // Only a browsable service gets a toggle action; its initial selected state matches
        // whether the search panel is currently visible.
        if (databaseService.isBrowsable()) {
            menuHelper.getStandardActions().setSearchAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // When hiding the search, it runs a browse query, which usually reuses
                    // latestBrowseResults. When showing the search, it puts latestSearchResults
                    // back into the table before the panel appears.
                    boolean showSearch = !searchPanel.isVisible();
                    if(databaseService.isBrowsable()) {
                        if (!showSearch) {
                            searchDatabase(SearchQuery.Utils.createBrowseQuery());
                        } else {
                            documentTablePanel.setDocumentList(latestSearchResults, false, null);
                        }
                    }
                    final boolean shouldShow = showSearch;
                    if (shouldShow) {
                        // Resets the flag that setDocumentTableCollapsed uses to reopen the search
                        // panel.
                        searchWasVisible = false;

                        // The static listeners are notified before the search panel becomes
                        // visible.
                        staticSearchOpeningListeners.fire();

                        // Showing the panel is deferred to a later event, while hiding it happens
                        // at once.
                        Utils.invokeLaterReal(new Runnable(){
                            public void run() {
                                searchPanel.setVisible(shouldShow);
                            }
                        });
                    } else {
                        searchPanel.setVisible(shouldShow);
                    }
                }
            }, searchPanel.isVisible());
        } else {
            // Non-browsable services get no toggle action, and the search is marked selected,
            // since their search panel is always visible.
            menuHelper.getStandardActions().setSearchAction(null, true);
        }
        searchPanel.setDatabasePanel(this);
        searchPanel.setModel(databaseService, serviceModel);
        if(searchPanel.isVisible()) {
            searchPanel.focusSearchField();
        }

        documentTablePanel.servicePanelSelected();
        // Hands the current selection and the preview's save action to OperationManager, so
        // operations act on what this table shows.
        OperationManager.setCurrentDocuments(documentTablePanel.getSelectedDocuments(), documentTablePanel.getDocumentPanel().getSaveAction());
        documentTablePanel.panelSelected();
    }

    // With ignoreFocus set, the panel is shown or hidden without a focus change and the table
    // contents are not swapped. Only a focusing change on a browsable service switches between
    // browse and search results.
    private void setSearchPanelVisible(boolean visible, boolean ignoreFocus) {
        if(!ignoreFocus) {
            searchPanel.setVisible(visible);
        } else {
             searchPanel.setVisibleNoFocusChange(visible);
        }
        if (databaseService.isBrowsable() && !ignoreFocus) {
            if (!searchPanel.isVisible()) {
                searchDatabase(SearchQuery.Utils.createBrowseQuery());
            } else {
                documentTablePanel.setDocumentList(latestSearchResults, false, null);
            }
        }
    }

    // Discards the search results if the search panel is hidden, unregisters this panel's actions
    // and search toggle, and may clear the status messages.
    public void servicePanelUnselected() {
        if(!searchPanel.isVisible()) {
            latestSearchResults = new MemoryDocumentList();
        }
        menuHelper.getStandardActions().setDownloadAndCancelActions(null, null);
        documentTablePanel.getDocumentTable().removeFocusListener(focusGainedListener);
        menuHelper.getStandardActions().setSearchAction(null, false);
        // The status is cleared only when no override provider is active and the status is not 1,
        // the same value setStatusProvider polls on.
        if(!(getStatusProvider() instanceof StatusProvider.Helper) || !((StatusProvider.Helper)getStatusProvider()).hasOverrideProvider()) {
            if(getStatusProvider().getStatus() != 1) {
                statusBar.clearStatus();
                documentTablePanel.clearStatus();
            }
        }
    }

    @Override
    public StatusProvider getStatusProvider() {
        // Once a service context is set, its status provider replaces the panel's default one.
        if(serviceModel != null) {
            return  serviceModel.getStatusProvider();
        }
        return super.getStatusProvider();
    }

    // Installs the service context. Passing the same instance again returns at once; any other
    // context rebinds the search panel, the download actions and both status displays.
    public void setServiceModel(ServiceContext model) {

        if(this.serviceModel == model) {
            return;
        }

        documentTablePanel.setDownloadAndCancelActions(downloadAction, cancelDownloadAction);

        // The guard keeps repeated calls from adding a second selection listener to the table.
        if(summaryDocumentListener == null) {
            summaryDocumentListener = new SimpleListener() {
                public void objectChanged() {
                    // Selection changes pass skipDownloadAll=true, so only the download and cancel
                    // actions are re-evaluated, without scanning every document.
                    checkDownloadAndCancel(false, true);
                }
            };

            documentTablePanel.getDocumentTable().selectionListeners.add(summaryDocumentListener);
        }

        this.serviceModel = model;
        model.getController().addCallback(new ServiceModelCallback() {
            public void run()
            {
            }
        });
        searchPanel.setModel(databaseService, serviceModel);

        // After serviceModel is assigned, getStatusProvider returns the context's provider, so the
        // status bar and the table follow it.
        statusBar.setStatusProvider(getStatusProvider());
        documentTablePanel.setStatusProvider(getStatusProvider());
        
        this.validate();
        this.repaint();
    }

    // Sets the enabled state of the three download actions. Download needs at least one selected
    // document not already downloading and a source service found for the selection. An empty
    // selection passes the first test and is left to the lookup. downloadsFailed forces download
    // off, and cancel is on while any summary is still downloading.
    final void checkDownloadAndCancel(boolean downloadsFailed, boolean skipDownloadAll) {
        boolean allSummaries = true;

        DocumentList selectedDocuments = getSelectedDocuments();

        //enabled if any selected document is not already being downloaded
        for (AnnotatedDocument ad : selectedDocuments) {
            // The first selected document not in the in-progress set ends the loop with true. If
            // every selected document is already downloading, the loop ends with false.
            if (!summariesBeingDownloaded.contains(ad)) {
                allSummaries = true;
                break;
            }
            allSummaries = false;
        }
        boolean enableDownload = allSummaries && SourceServiceLookup.lookupSourceService(selectedDocuments).getService() != null;
        if(downloadsFailed) {
            enableDownload = false;
        }

        // Download-all is skipped on selection changes, because it depends on every document, not
        // on the selection.
        if(!skipDownloadAll) {
            DocumentList allDocuments = documentTablePanel.getDocuments();
            if(allDocuments != null && !allDocuments.isEmpty()) {
                if(SourceServiceLookup.lookupSourceService(allDocuments).getService() != null) {
                    // Despite its name, this flag ends false when any summary is not yet
                    // downloading, and the action is enabled with its negation. For example, three
                    // documents with one idle summary enable download-all, while documents with no
                    // summaries at all disable it.
                    boolean enableDownloadAll = true;
                    for (AnnotatedDocument ad : allDocuments) {
                        if(SummaryDocument.class.isAssignableFrom(ad.getDocumentClass())) {
                            if(!summariesBeingDownloaded.contains(ad)) {
                                enableDownloadAll = false;
                                break;
                            }
                        }
                    }
                    downloadAllAction.setEnabled(!enableDownloadAll);
                } else {
                    downloadAllAction.setEnabled(false);
                }
            } else {
                // An empty or absent document list leaves download-all enabled.
                downloadAllAction.setEnabled(true);
            }
        }
        downloadAction.setEnabled(enableDownload);
        cancelDownloadAction.setEnabled(summariesBeingDownloaded.size() > 0);
    }


    /**
     * Obtains the full documents, corresponding to the given summaries, from their source service.
     * @param downloadDocuments  the documentList of documents to download
     * @return true iff a download was started
     */
    public boolean downloadFromDatabase(DocumentList downloadDocuments)  {
        // Only summaries are downloaded, and any already in progress are dropped, so pressing
        // download twice does not start a duplicate request.
        List<AnnotatedPluginDocument> summaryDocuments = SourceServiceLookup.getSummaryDocuments(downloadDocuments);
        summaryDocuments.removeAll(summariesBeingDownloaded);
        if(summaryDocuments.size() == 0) {
            return false;
        }
        SourceServiceLookup.LookupResult lookupResult = SourceServiceLookup.lookupSourceService(new MemoryDocumentList(summaryDocuments));
        // An unavailable source service is reported to the user. Any other failed lookup throws,
        // as the message states for summaries that come from several services.
        if(lookupResult.getReason() == SourceServiceLookup.SourceNotFoundReason.SourceServiceNotAvailable) {
            Dialogs.showMessageDialog("Could not download full document - The source service is not available.");
            return false;
        }
        DatabaseService service = lookupResult.getService();
        if(service == null) {
            throw new RuntimeException("Download should not be called on summaries from different services");
        }

        // Must be preceded by setServiceModel. The finish callback clears the whole in-progress
        // set, including summaries from other downloads still running, and re-evaluates the
        // actions with the failure flag.
        final LiveMemoryDocumentList download = serviceModel.downloadDocuments(service, summaryDocuments.toArray(new AnnotatedPluginDocument[summaryDocuments.size()]), new ServiceContext.DownloadListener() {
            @Override
            public void downloadFinished(boolean success) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        summariesBeingDownloaded.clear();
                        assert summariesBeingDownloaded.size() == 0: "Downloads not cleared yet!";
                        documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
                        checkDownloadAndCancel(!success, false);
                    }
                });
            }
        });

        // A null result means no download was started, so nothing is recorded as in progress.
        if(download == null) {
            return false;
        }

        // Recorded after the download is created, so the cancel action can interrupt it and the
        // table can mark its summaries as downloading.
        currentDownloads.add(download);
        summariesBeingDownloaded.addAll(summaryDocuments);
        documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
        // When the last active download completes, cancel is disabled on the dispatch thread even
        // before downloadFinished runs its full re-evaluation.
        download.completionListeners.add(new SimpleListener() {
            public void objectChanged() {
                currentDownloads.remove(download);
                if(currentDownloads.size() == 0) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        @Override
                        public void run() {
                            cancelDownloadAction.setEnabled(false);
                        }
                    });
                }
            }
        });
        download.addListEventListener(new ListEventListener<AnnotatedDocument>() {
            public void listChanged(ListEvent listChanges) {
                while(listChanges != null && listChanges.next()) {
                    //2 is an insertion of a downloaded document
                    if(listChanges.getType() == 2) {

                        // The event index points into the download list, so the arriving document
                        // is read from there and unmarked as soon as it arrives, not when the
                        // whole batch ends.
                        AnnotatedDocument downloadedDoc = download.getDocument(listChanges.getIndex());
                        final AnnotatedDocument finalDownloadedDoc = downloadedDoc;
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                summariesBeingDownloaded.remove(finalDownloadedDoc);
                                documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
                            }
                        });
                    }
                }
            }
        });

        return true;
    }


    /**
     * Searches the databases
     * @param originalQuery The query to search for
     *
     */

    public void searchDatabase(final Query originalQuery)
    {
        // A null query is rejected at once. A browse query on a non-browsable service only
        // refreshes the controller and shows nothing new.
        if (originalQuery == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }
        final boolean wasBrowseQuery = originalQuery.isBrowse();
        boolean canDoBrowse = databaseService.isBrowsable();
        if (wasBrowseQuery && !canDoBrowse) {
            serviceModel.getController().refresh();
            return;
        }
        try {
            DocumentTable docTable = documentTablePanel.getDocumentTable();

            // The selection is saved before a browse result replaces the table and restored
            // afterwards, so returning to the listing keeps the user's selection.
            if (wasBrowseQuery) {
                docTable.saveSelectedDocuments();
            }

            final DocumentList newDocuments;
            // A browsable service's first browse calls search and caches the result; later browses
            // reuse it until browsableContentsChanged sets the cache to null.
            if (latestBrowseResults != null && wasBrowseQuery) {
                newDocuments = latestBrowseResults;
            } else {
                newDocuments = serviceModel.search(originalQuery);
                if (wasBrowseQuery) {
                    latestBrowseResults = newDocuments;
                }
            }
            // Only a browsable service keeps search results, because only it can switch back to
            // them from the browse listing.
            if (canDoBrowse && !wasBrowseQuery) {
                latestSearchResults = newDocuments;
            }
            
            AnnotatedPluginDocument folderViewDoc = null;
            // The folder view document is fetched only for browse queries on writable services.
            // Its failure is wrapped so the catch below reports it in a dialog instead of
            // propagating.
            if(wasBrowseQuery && databaseService instanceof WritableDatabaseService) {
                try {
                    folderViewDoc = ((WritableDatabaseService)databaseService).getFolderViewDocument();
                } catch (DatabaseServiceException e) {
                    throw new DatabaseServiceModelException(e);
                }
            }
            internalSetDocumentList(newDocuments, false, folderViewDoc);
            if (wasBrowseQuery) {
                docTable.restoreSelectedDocuments();
            }
            // Reached only when no exception was thrown, so a failed query leaves
            // servicePanelSelected free to retry the browse.
            hasDisplayedDocuments = true;
        } catch (DatabaseServiceModelException exp) {
            Dialogs.showMessageDialog("Error querying service: " + exp.getMessage(), "Error querying service", null, Dialogs.DialogIcon.ERROR);
        }
    }

    // Sorts every table document by sequence similarity to the single selected sequence, using
    // DocumentListBlast in the background. It returns silently unless exactly one row is selected,
    // that row is a sequence and its full document can be loaded.
    public void sortBySimilarityToSelectedDocument()
    {
        DocumentTable table = documentTablePanel.getDocumentTable();
        if (table.getSelectedRowCount() != 1) return;
        int[] rows = table.getSelectedRows();
        assert rows.length == 1;
        int sortFieldIndex = rows[0];
        assert sortFieldIndex >= 0;
        AnnotatedDocument similarStart = table.getDocument(sortFieldIndex);
        assert similarStart != null;
        if (SequenceDocument.class.isAssignableFrom(similarStart.getDocumentClass())) {
            DocumentList docsToSort = documentTablePanel.getDocuments();
            // Nucleotide queries are compared with nucleotide documents only; anything else is
            // treated as protein.
            Class<?> classToLookFor = NucleotideSequenceDocument.class.isAssignableFrom(similarStart.getDocumentClass())?NucleotideSequenceDocument.class:AminoAcidSequenceDocument.class;
            int maxLength = 0;
            for (AnnotatedDocument doc : docsToSort) {
                if (classToLookFor.isAssignableFrom(doc.getDocumentClass())) {
                    int length = (Integer) doc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                    if (length > maxLength) {
                        maxLength = length;
                    }
                }
            }
            // Estimate based on the longest matching sequence and the query length. For example, a
            // longest length of 1000 and a query length of 500 give 18*1000 + 18*500 = 27000. A
            // true answer from the prompt aborts the sort.
            int requiredMemory = (18 * maxLength) + (18 * ((Integer)similarStart.getFieldValue(DocumentField.SEQUENCE_LENGTH)));
            if (Utils.promptAboutInsufficientMemory(requiredMemory, "sort these documents")) {
                return;
            }

            // The full document may not be loaded, for example for a summary, and a null result
            // ends the sort.
            final SequenceDocument doc = (SequenceDocument) similarStart.getDocumentOrNull();
            if (doc == null) {
                return;
            }

            String sequence = doc.getSequenceString();
            SearchQuery.SimilarityQuery q = SearchQuery.Utils.createSimilarityQuery(SequenceUtilities.getAlphabet(doc), sequence, new HashMap<>());
            // The filter is cleared before the query starts, although the list sent to blast was
            // read earlier in the method.
            clearFilter();

            // One blast instance is created lazily and reused across sorts; failure handling
            // cancels its search.
            if (blast == null) {
                blast = new DocumentListBlast();
            }

            // On success the table is sorted by the E-value field and scrolled to the top; on
            // failure or cancellation the blast search is stopped.
            TaskStatusProvider statusHelper = new TaskStatusProvider(getStatusProvider()) {
                @Override
                public void onFinished(boolean success) {
                    if (success) {
                        documentTablePanel.getDocumentTable().setDefaultSortingField(similarityField, true);
                        Utils.invokeLater(new Runnable() {
                            public void run() {
                                scrollRectToVisible(new Rectangle(0, 0));
                            }
                        });
                    } else {
                        blast.cancelSearch();
                    }
                }
            };
            statusHelper.taskStarted();
            statusHelper.taskWarning("Calculating similarity ...");
            blast.query(q, docsToSort, similarityField.getCode(), statusHelper);
        }
    }

    // The agent dialog is created on the event dispatch thread, with the caller blocking until it
    // exists. The AtomicReference carries it back as the owner of the CreateAgentDialog for this
    // service and query.
    public void createAgent(Query query) {
        final AtomicReference<Dialog> dialog = new AtomicReference<Dialog>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                dialog.set(AgentPlugin.showDialog());
            }
        });
        new CreateAgentDialog(dialog.get(), databaseService, query, null);
    }

    public void filterBy(SearchQuery query)
    {
        documentTablePanel.filterBy(query);
    }

    public void clearFilter()
    {
        documentTablePanel.clearFilter();
    }

    public int getFilteredDocumentCount() {
        return documentTablePanel.getFilteredDocumentCount();
    }

    public int getTotalDocumentCount() {
        return documentTablePanel.getTotalDocumentCount();
    }

    public DocumentList getSelectedDocuments() {
        return documentTablePanel.getSelectedDocuments();
    }

    public DocumentList getAllDocuments() {
        return documentTablePanel.getDocuments();
    }

    public void addCountChangeListener(SimpleListener listener) {
        documentTablePanel.addCountChangeListener(listener);
    }

    public void removeCountChangeListener(SimpleListener listener) {
        documentTablePanel.removeCountChangeListener(listener);
    }

    public void cancelSearch()
    {
        documentTablePanel.cancelSearch();
    }

    // Replaces the table's list and returns the list it replaced, which may be null.
    final DocumentList internalSetDocumentList(final DocumentList list, final boolean updateFilterCount, AnnotatedPluginDocument folderViewDoc) {
        DocumentList previousList = documentTablePanel.getDocuments();
        documentTablePanel.setDocumentList(list, updateFilterCount, folderViewDoc);
        return previousList;
    }

    public JComponent getExportableComponent() {
        return documentTablePanel.getSelectedDocumentViewerWrapper();
    }

    public void setSelectedDocumentsByURN(DocumentList docs, boolean addToSelection, boolean delHiddenDocs, boolean scrollToBottom) {
        documentTablePanel.setSelectedDocuments(docs, addToSelection, delHiddenDocs, scrollToBottom);
    }

    public DocumentTablePanel getDocumentTablePanel() {
        return documentTablePanel;
    }

    public void refresh() {
        documentTablePanel.getDocumentTable().recreateColumnModel();
        if(documentTablePanel.getDocumentPanel().isShowing()) {
            documentTablePanel.populatePreviewPanel();
        }
    }

    public boolean canClose() {
        // The panel may close only if the table agrees to clear itself.
        return documentTablePanel.clear();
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
        // Agents are offered only for services that are not writable.
        return !(databaseService instanceof WritableDatabaseService);
    }

    public void addDatabaseListener(DatabaseServiceListener databaseServiceListener) {
        databaseService.addDatabaseServiceListener(databaseServiceListener);
    }

    public void removeDatabaseListener(DatabaseServiceListener databaseServiceListener) {
        databaseService.removeDatabaseServiceListener(databaseServiceListener);
    }

    public void setSearchableStatus(boolean enable, String whyDisabled) {
        searchPanel.setSearchableStatus(enable, whyDisabled);
    }

    // Must run on the event dispatch thread. If the table already holds documents, the user must
    // confirm discarding them, and answering no cancels the search.
    public void doBasicSearch(String query) {
        Utils.assertIsDispatchThread();
        if(documentTablePanel.getDocuments() != null && documentTablePanel.getDocuments().size() > 0) {
            if(!Dialogs.showYesNoDialog("You already have some search results in this database. Do you wish to discard them?", "Discard Results", null, Dialogs.DialogIcon.QUESTION)) {
                return;
            }
        }
        searchPanel.doBasicSearch(query);
    }

    // Collapsing while the search panel is visible hides it without a focus change and sets
    // searchWasVisible. Expanding later reopens it and resets the flag. For example,
    // collapse(true) with search shown hides it and keeps the flag true, then collapse(false)
    // shows it and clears the flag. If the search was hidden, the flag is simply reset.
    public void setDocumentTableCollapsed(boolean collapsed) {
        boolean setSearchSelected = true;
        if(collapsed) {
            if(searchPanel.isVisible()) {
                setSearchSelected = false;
                searchWasVisible = true;
                setSearchPanelVisible(false, true);
                menuHelper.getStandardActions().setSearchSelected(false);
            }
        }
        documentTablePanel.setDocumentTableCollapsed(collapsed);
        if(setSearchSelected) {
            if(!collapsed && searchWasVisible) {
                setSearchPanelVisible(true, true);
                menuHelper.getStandardActions().setSearchSelected(true);
            }
            searchWasVisible = false;
        }
    }

    // Runs on a new thread, polling every 200 ms until the current provider's status is no longer
    // 1, then installs statusProvider as an override. The override is removed once that provider
    // leaves status 1, either at once or through its listener, which also refires with its text.
    public void setStatusProvider(final StatusProvider statusProvider) {
        new Thread("setStatusProvider") {
            @Override
            public void run() {
                //wait until the current provider is no longer busy
                while(getStatusProvider().getStatus() == 1) {
                    ThreadUtilities.sleep(200);
                }
                getStatusProvider().addOverrideProvider(statusProvider);
                statusProvider.addStatusListener(new StatusListener() {
                    public void statusChanged(int status, String statusText) {
                        if(status != 1) {
                            getStatusProvider().removeOverrideProvider(statusProvider);
                            getStatusProvider().fireStatusChanged(getStatusProvider().getStatus(), statusProvider.getStatusText());
                        }
                    }
                });
                if(statusProvider.getStatus() != 1) {
                    getStatusProvider().removeOverrideProvider(statusProvider);
                }
            }
        }.start();
    }

    public void setShowFolderViews(boolean show) {
        getDocumentTablePanel().getFolderViewDocumentPanel().setShowViewersForDocuments(show);
    }

    // Remembers that setDocumentTableCollapsed hid the search panel, so expanding the table can
    // reopen it.
    boolean searchWasVisible = false;

    // Shared by every instance, and fired whenever any panel's toggle action opens its search
    // panel.
    public static final SimpleListenerManager staticSearchOpeningListeners = new SimpleListenerManager();

    // Interrupts every running download, forgets them all, and clears the in-progress marks before
    // re-evaluating the actions.
    final Action cancelDownloadAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            for (LiveMemoryDocumentList download : currentDownloads) {
                download.interrupt();
            }

            currentDownloads.clear();

            summariesBeingDownloaded.clear();
            documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
            checkDownloadAndCancel(false, false);
        }
    };

    // Downloads the selected summaries, and re-evaluates the actions only when a download actually
    // started.
    private final Action downloadAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if (downloadFromDatabase(documentTablePanel.getSelectedDocuments())) {
               checkDownloadAndCancel(false, false);
            }
        }
    };

    // Downloads every summary in the table, not just the selected ones.
    private final Action downloadAllAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if(downloadFromDatabase(documentTablePanel.getDocuments())) {
                checkDownloadAndCancel(false,false);
            }
        }
    };
    
    // Created once by setServiceModel; while it is set, no further selection listener is added.
    SimpleListener summaryDocumentListener = null;
    // Downloads still running; cancel interrupts these, and each one removes itself when it
    // completes. Vector methods are synchronized.
    List<LiveMemoryDocumentList> currentDownloads = new Vector<LiveMemoryDocumentList>();

    // Summaries whose download is in progress. Entries leave as their full documents arrive, when
    // a download finishes or when cancel is pressed, and the set is passed to the table to mark
    // those rows.
    MemoryDocumentList summariesBeingDownloaded = new MemoryDocumentList();
}
