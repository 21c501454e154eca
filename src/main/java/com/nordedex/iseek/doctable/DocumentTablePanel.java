/*
 * Lays out a collapsable split pane that holds a tabbed viewers panel on top and a splittable
 * preview viewers panel below. The top panel's permanent "Hit Table" tab wraps the document table
 * in a scroll pane. Selection changes in the table update menu actions, the operation registry and
 * the preview panel. When the top panel holds a single alignment, selections also pass both ways
 * between table rows and alignment rows as sequence selections. The scroll pane shows a status
 * panel instead of the table whenever the total or filtered document count is zero. The isShowing
 * flag tracks whether the service panel is selected: servicePanelSelected and
 * servicePanelUnselecting toggle it, and the top panel's tab listener ignores changes while it is
 * false.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.FastTableSelector;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.FilterableDocumentPanel;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousDropTarget;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.application.SelectionHistory;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.ViewersPanel;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Panel to hold the document table for the main interface.
 * <p/>
 * A collapsable split pane holds the folder view panel (with the document table as a permanent tab) at the top
 * and the panel showing the selected document(s) at the bottom.
 */
public class DocumentTablePanel extends JPanel implements FilterableDocumentPanel {
    /**
     * One-pixel top line in the control shadow colour, used as the preview panel's border; the
     * top-left variant below replaces it on Mac at construction and whenever the preview has no
     * documents.
     */
    static final MatteBorder TOP_ONLY_MATTE_BORDER = new MatteBorder(1, 0, 0, 0, SystemColor.controlShadow);
    static final MatteBorder TOP_LEFT_MATTE_BORDER = new MatteBorder(1, 1, 0, 0, SystemColor.controlShadow);
    /**
     * Package-visible so the listener and selector helper classes can read it directly.
     */
    final DocumentTable documentTable;
    /**
     * Bottom preview panel, filled from the table's selection without following aliases.
     */
    private SplittableViewersPanel documentPanel;
    /**
     * Top tabbed panel: the permanent hit-table tab plus viewers for folderViewDocument.
     */
    private ViewersPanel folderViewDocumentPanel;
    private CollapsableSplitPane splitPane;
    private static final Icon CORNER_ICON = IconUtilities.getIcons(new String[]{"headerPopup16.png",
            "headerPopup24.png", "headerPopup32.png", "headerPopup48.png", "headerPopup64.png"}).getIcon16();
    private MenuManager menuHelper;
    private final boolean isEditable;
    private MainFrameHelper mainFrameHelper;
    private JScrollPane tableScrollPane;
    private StatusPanel statusPanel = new StatusPanel();
    private static final String DOCUMENTS_TAB_NAME = "Hit Table";
    /**
     * Remembered so panelSelected can reapply it after the panels were cleared on unselect.
     */
    private AnnotatedPluginDocument folderViewDocument;
    /**
     * True while the service panel is selected; servicePanelUnselecting sets it false before
     * clearing the top panel, so the tab changes caused by that clearing skip folderViewChanged.
     */
    private boolean isShowing = true;
    /**
     * Optional component hidden while the top side of the split pane is collapsed and shown again
     * when it expands.
     */
    private Component hideWhenExpanded;

    public DocumentTable getDocumentTable() {
        return documentTable;
    }

    public DocumentTablePanel(MenuManager menuHelper, boolean isEditable, MainFrameHelper mainFrameHelper, String uniqueId, PartiallyWritableDatabaseService partiallyWritableService) {
        this.menuHelper = menuHelper;
        this.isEditable = isEditable;
        this.mainFrameHelper = mainFrameHelper;

        setMinimumSize(new Dimension(200, 370));
        // The table is given this panel and the shared menu and frame helpers; its viewers panel
        // is attached later, once documentPanel exists.
        documentTable = new DocumentTable(menuHelper, isEditable, mainFrameHelper, this, uniqueId, partiallyWritableService);

        // Starts with no documents; setFolderViewDocument supplies its contents later.
        folderViewDocumentPanel = new ViewersPanel(Collections.<AnnotatedPluginDocument>emptyList(), menuHelper, ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME, ViewersPanelUtilities.ROOT_LOCATION);
        folderViewDocumentPanel.addTabChangeListener(new SimpleListener() {
            public void objectChanged() {
                if (isShowing) {
                    folderViewChanged();
                }
            }
        });
        if (SystemUtilities.isMac()) {
            folderViewDocumentPanel.setTabbedPaneBorder(new MatteBorder(0, 0, 1, 0, Color.gray.brighter()));
        }
        // The scroll pane starts by showing the status panel; documentCountChanged swaps the table
        // in once there are documents to show.
        tableScrollPane = new JScrollPane(statusPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableScrollPane.setDropTarget(new GeneiousDropTarget(tableScrollPane, documentTable,
                GeneiousDropTarget.DragTypes.GENEIOUS_FILES, GeneiousDropTarget.DragTypes.GPLUGIN_FILES, GeneiousDropTarget.DragTypes.INTERNAL_DOCUMENTS));
        tableScrollPane.getViewport().setBackground(Color.WHITE);
        tableScrollPane.addMouseListener(new MouseAdapter() {
            // Platforms raise the popup trigger on either press or release, so both handlers check
            // isPopupTrigger.
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger() && canOpenPopup()) {
                    documentTable.doPopup(DocumentTablePanel.this, e.getX(), e.getY() + documentTable.getTableHeader().getHeight());
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger() && canOpenPopup()) {
                    documentTable.doPopup(DocumentTablePanel.this, e.getX(), e.getY() + documentTable.getTableHeader().getHeight());
                } else if (tableScrollPane.getViewport().getView() != statusPanel) {
                    if (documentTable.hasFocus()) {
                        documentTable.editingCanceled(null);
                        documentTable.changeSelection(-1, false, false);
                    } else {
                        documentTable.requestFocusInWindow();
                    }
                }
            }

            // A popup is offered whenever the table is in view, or when the status panel is shown
            // because no documents pass the filter.
            private boolean canOpenPopup() {
                return tableScrollPane.getViewport().getView() != statusPanel || documentTable.getFilteredDocuments().isEmpty();
            }
        });
        tableScrollPane.addComponentListener(new ComponentListener() {
            public void componentHidden(ComponentEvent e) {/* Do nothing */}

            public void componentMoved(ComponentEvent e) {/* Do nothing */}

            public void componentShown(ComponentEvent e) {/* Do nothing */}

            public void componentResized(ComponentEvent e) {
                // Column widths are reapplied on resize only while the table, not the status
                // panel, is the viewport view.
                if (tableScrollPane.getViewport().getView() != documentTable) {
                    return;
                }
                ActivityLog.debug("component resize");
                documentTable.restoreColumnPreferences();
            }
        });
        tableScrollPane.setWheelScrollingEnabled(true);
        // Button in the scroll pane's upper-right corner that opens the header popup for choosing
        // columns, placed just below the button.
        final JButton headerButton = new JButton();
        headerButton.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                documentTable.doHeaderPopup(headerButton, 0, headerButton.getHeight() - 1);
            }
        });
        headerButton.setBorderPainted(false);
        if (!SystemUtilities.isMac()) {
            headerButton.setContentAreaFilled(false);
        }
        headerButton.setIcon(CORNER_ICON);
        headerButton.setBorder(new LineBorder(Color.gray));
        headerButton.setToolTipText("Change the visible columns");
        tableScrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, headerButton);

        // Wraps the scroll pane as the permanent tab; the incoming handler maps alignment
        // selections to table rows, and the wrapper's outgoing handler is what the selection
        // listener below sends through.
        final DocumentViewerWrapper hitTableWrapper = new DocumentViewerWrapper(tableScrollPane, folderViewDocumentPanel, documentTableIncomingMessageHandler, DOCUMENTS_TAB_NAME);
        folderViewDocumentPanel.addPermanentTab(hitTableWrapper);
        setLayout(new BorderLayout(0, 0));

        documentPanel = new SplittableViewersPanel(menuHelper, ViewersPanelUtilities.ViewerLocation.MAIN_FRAME);
        // The table needs the preview panel because the checkbox selector and populatePreviewPanel
        // query its unsaved-change state.
        documentTable.setViewersPanel(documentPanel);
        documentPanel.setDropTarget(new GeneiousDropTarget(documentPanel, null,
                GeneiousDropTarget.DragTypes.GENEIOUS_FILES, GeneiousDropTarget.DragTypes.GPLUGIN_FILES));
        documentPanel.setBorder(SystemUtilities.isMac() ? TOP_LEFT_MATTE_BORDER : TOP_ONLY_MATTE_BORDER);

        final AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        // Half the frame height after 200 pixels are set aside, for example (1000 - 200) / 2 =
        // 400; -1 when there is no main frame.
        int initialBottomHeight = (mainFrame == null) ? -1 : (mainFrame.getHeight() - 200) / 2;
        splitPane = new CollapsableSplitPane(0, folderViewDocumentPanel, documentPanel, initialBottomHeight);
        // Expansion only needs to fill the preview when the preference says hidden panels are not
        // populated, since in that case documentTableSelectionChanged cleared it while it was
        // hidden.
        splitPane.expansionListeners.add(new SimpleListener() {
            public void objectChanged() {
                if (!populateHiddenViewersPanels()) {
                    populatePreviewPanel();
                }
            }
        });

        // Expanding the top side again restores the hidden component and turns off viewer-expanded
        // mode in both the main frame helper and the preview panel.
        splitPane.oppositeExpansionListeners.add(new SimpleListener() {
            public void objectChanged() {
                if (hideWhenExpanded != null) {
                    hideWhenExpanded.setVisible(true);
                }
                mainFrameHelper.setViewerExpanded(false);
                documentPanel.setViewerExpanded(false);
            }
        });
        // Collapsing the top side leaves the preview filling the area, so the preview is told it
        // is expanded and the optional component is hidden.
        splitPane.oppositeCollapseListeners.add(new SimpleListener() {
            public void objectChanged() {
                if (hideWhenExpanded != null) {
                    hideWhenExpanded.setVisible(false);
                }
                documentPanel.setViewerExpanded(true);
            }
        });

        splitPane.setBorder(null);
        splitPane.setGlobalDefaultPreferences(DocumentTablePanel.class);
        // Preferences.node rejects paths with consecutive slashes, so repeated slashes are
        // collapsed; for example an id of "/a" gives "DocumentTableSplitPane//a", which becomes
        // "DocumentTableSplitPane/a".
        String path = "DocumentTableSplitPane" + '/' + uniqueId;
        while (path != null && path.contains("//")) {
            path = path.replace("//", "/");
        }
        splitPane.setPreferences(Preferences.userNodeForPackage(DocumentTablePanel.class).node(path));
        // Sets isShowing and the sort-by-similarity action as if the panel had just been selected.
        servicePanelSelected();

        add(splitPane, BorderLayout.CENTER);

        // Each table selection change refreshes menus and the preview, then mirrors the selection
        // into the top panel's alignment, if it holds one.
        this.documentTable.selectionListeners.add(new SimpleListener() {
            public void objectChanged() {
                documentTableSelectionChanged();
                sendOutgoingSelectionMessageFromTable(hitTableWrapper.getOutgoingMessageHandler());
            }
        });
        // Applies the split-pane state for whichever top tab is initially selected.
        folderViewChanged();
    }

    /**
     * @return whether viewers panels should be populated while they are hidden, as set in the user preferences.
     */
    private boolean populateHiddenViewersPanels() {
        return UserEditablePreferences.getBooleanSettingIfNotPresent("ViewersPanel.loadDocumentsWhenHidden", true);
    }

    /**
     * getAndSet returns the previous value, so only the first call to addFastSelector creates the
     * selector and later calls return at once.
     */
    private final AtomicBoolean addedFastSelector = new AtomicBoolean(false);

    private void addFastSelector() {
        // Must run on the event dispatch thread because it builds a Swing component.
        Utils.assertIsDispatchThread();
        if (addedFastSelector.getAndSet(true)) {
            return;
        }
        fastTableSelector = new DocumentTablePanel$9(this, documentTable, tableScrollPane);
    }

    /**
     * Stays null until panelSelected creates it, and only when the checkbox preference is on; the
     * count listener checks for null before repainting.
     */
    FastTableSelector fastTableSelector;

    /**
     * Chooses the split-pane state from the selected top tab. When no wrapper is selected or the
     * wrapper has no viewer factory, the state id is null and the state is normal, so the preview
     * shows. Otherwise the state is keyed by the tab's name and set to collapsed.
     */
    private void folderViewChanged() {
        final DocumentViewerWrapper wrapper = folderViewDocumentPanel.getSelectedViewerWrapper();
        String stateId;
        boolean showPreview;
        if (wrapper == null || wrapper.getViewerFactory() == null) {
            stateId = null;
            showPreview = true;
        } else {
            stateId = wrapper.getName();
            showPreview = false;
        }
        this.splitPane.setStateIdentifier(stateId, showPreview ? CollapsableSplitPane.CollapseState.normal : CollapsableSplitPane.CollapseState.collapsed);
    }

    /**
     * Returns an alignment only when the top panel holds exactly one document, that document is an
     * alignment, its content is loaded, and it has at least one sequence; otherwise returns null.
     */
    private SequenceAlignmentDocument getAlignmentFolderViewDocument() {
        List<AnnotatedPluginDocument> folderViewDocuments = folderViewDocumentPanel.getDocuments();
        if (folderViewDocuments.size() == 1 && DocumentType.isAlignment(folderViewDocuments.get(0))) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) folderViewDocuments.get(0).getDocumentOrNull();
            return alignment == null || alignment.getNumberOfSequences() == 0 ? null : alignment;
        }
        return null;
    }

    /**
     * Matches the table selection to alignment rows by comparing the URNs of the selected
     * documents with each row's referenced document. Each match yields an interval from 0 to that
     * sequence's length. For example, with rows referencing A, B and C and the table selecting B
     * and C, rows 1 and 2 are sent. Nothing is sent when no row matches.
     */
    private void sendOutgoingSelectionMessageFromTable(DocumentViewerMessageHandler outgoingMessageHandler) {
        if (outgoingMessageHandler == null) {
            return;
        }

        SequenceAlignmentDocument alignment = getAlignmentFolderViewDocument();
        if (alignment == null || alignment.getNumberOfSequences() <= 0) {
            return;
        }

        List<AnnotatedPluginDocument> selectedDocs = documentTable.getSelectedDocuments();

        // A LinkedHashSet keeps the selection order and drops duplicate URNs.
        Set<URN> selectedURNs = new LinkedHashSet<URN>();
        for (AnnotatedPluginDocument selectedDoc : selectedDocs) {
            selectedURNs.add(selectedDoc.getURN());
        }

        Set<SequenceSelection.SelectionInterval> selectedSequences = new LinkedHashSet<SequenceSelection.SelectionInterval>();
        List<SequenceDocument> sequences = alignment.getSequences();
        SequenceType type = alignment.getSequenceType();
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            AnnotatedPluginDocument doc = alignment.getReferencedDocument(i);
            if (doc != null && selectedURNs.contains(doc.getURN())) {
                SequenceDocument seq = sequences.get(i);
                selectedSequences.add(new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(i, type, SequenceSelection.SequenceDocumentType.Alignment),
                        0, seq.getSequenceLength()));
            }
        }
        if (!selectedSequences.isEmpty()) {
            outgoingMessageHandler.setSequenceSelection(new SequenceSelection(new ArrayList<SequenceSelection.SelectionInterval>(selectedSequences)), "DocumentTable");
        }
    }

    /**
     * Handler for messages arriving at the hit-table tab; generic messages are answered with false
     * and only sequence selections are acted on.
     */
    private DocumentViewerMessageHandler documentTableIncomingMessageHandler = new DocumentViewerMessageHandler() {
        public boolean handleMessage(Element message, String senderName, boolean focusReciever) {
            return false;
        }

        // Converts each selected alignment row index into its referenced document's URN, skipping
        // indices out of range and rows with no referenced document, then selects those URNs in
        // the table. The table call is made even when no URN was found; true is returned only if
        // at least one was.
        public boolean setSequenceSelection(SequenceSelection newSelection, String senderName) {
            boolean selectionChanged = false;
            SequenceAlignmentDocument alignment = getAlignmentFolderViewDocument();
            if (alignment != null) {
                Set<URN> urnsSelected = new HashSet<URN>();
                Set<SequenceSelection.SequenceIndex> selectionIndices = newSelection.getSelectedSequenceIndices();
                for (SequenceSelection.SequenceIndex sequenceIndex : selectionIndices) {

                    int sequenceDocumentIndex = sequenceIndex.getSequenceIndex();
                    if (sequenceDocumentIndex >= 0 && sequenceDocumentIndex < alignment.getNumberOfSequences()) {
                        AnnotatedPluginDocument document = alignment.getReferencedDocument(sequenceDocumentIndex);
                        if (document != null) {
                            urnsSelected.add(document.getURN());
                        }
                    }
                }
                selectionChanged = !urnsSelected.isEmpty();
                documentTable.setSelectedDocumentsByUrn(new ArrayList<URN>(urnsSelected), true, true);
            }
            return selectionChanged;
        }
    };

    public void setStatusProvider(final StatusProvider statusProvider) {
        statusPanel.addStatusProvider(statusProvider);
    }

    /**
     * Marks the panel as showing, forwards the selection to the table, and recomputes whether sort
     * by similarity applies.
     */
    public void servicePanelSelected() {
        isShowing = true;
        documentTable.servicePanelSelected();
        menuHelper.getStandardActions().setSortBySimilarityEnabled(isSimilaritySortEnabled());
    }

    public boolean isServicePanelSelected() {
        return isShowing;
    }

    /**
     * A null document gives an empty list, so the top panel receives no documents.
     */
    public void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument) {
        this.folderViewDocument = folderViewDocument;

        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();

        if (folderViewDocument != null)
            docs.add(folderViewDocument);
        folderViewDocumentPanel.setDocuments(docs, null);
    }

    /**
     * A null list is ignored. Otherwise the table gets the list, scrolls to its left edge while
     * keeping the vertical position, and gets a count listener; the counts are then evaluated once
     * straight away.
     */
    public void setDocumentList(DocumentList documentList, boolean maintainSelection) {
        if (documentList != null) {
            documentTable.setDocumentList(documentList, maintainSelection);

            Rectangle scrollPosition = documentTable.getVisibleRect();
            scrollPosition.setLocation(0, (int) scrollPosition.getMinY());
            documentTable.scrollRectToVisible(scrollPosition);
            final SimpleListener countListener = new DocumentTablePanel$2(this);
            this.documentTable.addViewedDocumentsChangedListener(countListener);
            documentCountChanged();
        }
    }

    /**
     * Notifies count listeners first, then swaps views. The table gives way to the status panel
     * when either the total or the filtered count is zero, and it returns only when both are
     * non-zero, with its columns restored. For example, 10 documents with none matching the filter
     * show "No documents match filter". A total of zero leaves the status text to the status
     * providers.
     */
    final void documentCountChanged() {
        countChangeListeners.fire();
        if (tableScrollPane.getViewport().getView() == documentTable && (getTotalDocumentCount() == 0 || getFilteredDocumentCount() == 0)) {
            tableScrollPane.setViewportView(statusPanel);
        } else if (tableScrollPane.getViewport().getView() == statusPanel && getTotalDocumentCount() != 0 && getFilteredDocumentCount() != 0) {
            tableScrollPane.setViewportView(documentTable);
            documentTable.restoreColumnPreferences();
            statusPanel.clearStatus();
        }
        if (getFilteredDocumentCount() == 0 && getTotalDocumentCount() != 0) {
            statusPanel.setStatus(false, "No documents match filter");
        } else if (getTotalDocumentCount() != 0) {
            statusPanel.clearStatus();
        }
    }

    public void addDocument(AnnotatedPluginDocument document, Map<String, Object> properties, boolean selectIt) {
        documentTable.addDocument(document, properties, selectIt);
    }

    /**
     * Does nothing while the preview has unsaved changes, so the viewers holding them are not
     * replaced. An empty selection clears the preview and, on Mac, switches to the top-left
     * border.
     */
    public void populatePreviewPanel() {
        List<AnnotatedPluginDocument> selectedDocuments = documentTable.getSelectedDocumentsWithoutFollowingAliases();
        if (documentPanel.hasUnsavedChanges()) {
            return;
        }
        MatteBorder border = TOP_ONLY_MATTE_BORDER;
        if (selectedDocuments.size() > 0) {
            documentPanel.setDocuments(selectedDocuments, null);
        } else {
            documentPanel.clear();
            if (SystemUtilities.isMac()) {
                border = TOP_LEFT_MATTE_BORDER;
            }
        }
        documentPanel.setBorder(border);
    }

    /**
     * Refreshes everything that depends on the selection. Mark-read is enabled if any selected
     * document is unread and mark-unread if any is read; both stay off for an empty selection. A
     * single selected row is marked read. A hidden preview is cleared rather than filled when the
     * preference says hidden panels should not load.
     */
    private void documentTableSelectionChanged() {
        List<AnnotatedPluginDocument> selectedDocuments = documentTable.getSelectedDocuments();
        SelectionHistory.scheduleStateSave();

        menuHelper.getStandardActions().setMarkReadEnabled(false);
        menuHelper.getStandardActions().setMarkUnreadEnabled(false);
        for (AnnotatedPluginDocument selected : selectedDocuments) {
            if (selected.isUnread()) {
                menuHelper.getStandardActions().setMarkReadEnabled(true);
            } else {
                menuHelper.getStandardActions().setMarkUnreadEnabled(true);
            }
        }

        menuHelper.getStandardActions().setOpenInNewWindowEnabled(selectedDocuments.size() > 0);

        menuHelper.getStandardActions().setSetColorEnabled(selectedDocuments.size() > 0);
        OperationRegistry.setSelectedDocumentsAsync(selectedDocuments, getViewersPanel().getSaveAction());
        mainFrameHelper.documentTableSelectionChanged();
        menuHelper.refreshMenu();
        if (documentTable.getSelectedRows().length == 1) {
            documentTable.changeReadStatus(true);
        }
        menuHelper.getStandardActions().setSortBySimilarityEnabled(isSimilaritySortEnabled());
        if (!documentPanel.isShowing() && !populateHiddenViewersPanels()) {
            documentPanel.clear();
        } else {
            populatePreviewPanel();
        }
    }

    /**
     * Enabled only when exactly one row is selected, its document is a sequence after following
     * any alias, and at least one other row holds a document whose class is a SequenceDocument.
     */
    private boolean isSimilaritySortEnabled() {
        if (documentTable.getSelectedRowCount() != 1) {
            return false;
        }
        int[] selectedDocumentsIndexes = documentTable.getSelectedRows();
        if (selectedDocumentsIndexes.length != 1) {
            return false;
        }
        int selectedDocumentIndex = selectedDocumentsIndexes[0];
        AnnotatedPluginDocument doc = AliasDocument.followAlias(documentTable.getDocument(selectedDocumentIndex));
        if (DocumentType.isSequence(doc)) {
            int rowCount = documentTable.getRowCount();
            for (int i = 0; i < rowCount; i++) {
                if (i != selectedDocumentIndex && SequenceDocument.class.isAssignableFrom(documentTable.getDocument(i).getDocumentClass())) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Accessors below delegate to the table; the total count is the table's unfiltered count.
     */
    public DocumentList getDocuments() {
        return documentTable.getDocuments();
    }

    public List<AnnotatedPluginDocument> getDocumentsCopy() {
        return documentTable.getDocumentsCopy();
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return documentTable.getSelectedDocuments();
    }

    public List<AnnotatedPluginDocument> getSelectedDocumentsWithoutFollowingAliases() {
        return documentTable.getSelectedDocumentsWithoutFollowingAliases();
    }

    @Override
    public void filterBy(SearchQuery query) {
        documentTable.filterBy(query);
    }

    @Override
    public void clearFilter() {
        documentTable.clearFilter();
    }

    @Override
    public int getFilteredDocumentCount() {
        return documentTable.getFilteredDocumentCount();
    }

    @Override
    public int getTotalDocumentCount() {
        return documentTable.getUnfilteredDocumentCount();
    }

    public void cancelSearch() {
        documentTable.interruptLiveDocumentList();
    }

    /**
     * Fired at the start of every documentCountChanged, before the views are swapped.
     */
    private SimpleListenerManager countChangeListeners = new SimpleListenerManager();

    @Override
    public void addCountChangeListener(SimpleListener listener) {
        this.countChangeListeners.add(listener);
    }

    @Override
    public void removeCountChangeListener(SimpleListener listener) {
        this.countChangeListeners.remove(listener);
    }

    /**
     * Returns the top panel's selected viewer only when the top panel has a viewer wrapper with a
     * viewer and the current menu target lies inside the top panel; otherwise returns the preview
     * panel's selected viewer.
     */
    public DocumentViewerWrapper getSelectedDocumentViewerWrapper() {
        List<DocumentViewerWrapper> viewerWrappers = folderViewDocumentPanel.getViewerWrappersWithSelectedFirst();
        if (viewerWrappers.size() == 0 || viewerWrappers.get(0).getDocumentViewer() == null || !GuiUtils.isAncestorOrSelf(folderViewDocumentPanel, menuHelper.getMenuTargetComponent())) {
            return documentPanel.getSelectedViewerWrapper(); // Get selected preview viewer
        }
        return folderViewDocumentPanel.getSelectedViewerWrapper();
    }

    public SplittableViewersPanel getViewersPanel() {
        return documentPanel;
    }

    public void setDownloadAndCancelActions(Action downloadAction, Action cancelDownloadAction) {
        DownloadCancelPanel downloadCancelPanel = new DownloadCancelPanel(downloadAction, cancelDownloadAction);
        this.documentPanel.setDownloadAndCancelPanel(downloadCancelPanel);
    }

    /**
     * These three setters must be called on the event dispatch thread; setDocumentTableCollapsed
     * collapses the top side rather than the preview.
     */
    public void setDocumentPanelCollapsed(boolean collapsed) {
        Utils.assertIsDispatchThread();
        splitPane.setCollapsed(collapsed);
    }

    public void setPreviewPanelNotCollapsed() {
        Utils.assertIsDispatchThread();
        splitPane.setBottomOrRightComponentNotCollapsed();
    }

    public void setDocumentTableCollapsed(boolean collapsed) {
        Utils.assertIsDispatchThread();
        splitPane.setOppositeCollapsed(collapsed);
    }

    /**
     * If the preview is hidden, it is first expanded on the event thread, and the call waits until
     * that is done. A background thread then polls every 150 ms until the preview has a selected
     * viewer wrapper, and finally hands the task to removeDocumentRestriction. When the preview
     * was already showing, the polling is skipped.
     */
    public void invokeAfterExpandingViewerAndLoadingAllDocuments(final Runnable task) {
        final boolean isWaitingAfterCollapsed = !documentPanel.isShowing();
        if (isWaitingAfterCollapsed) {
            ThreadUtilities.invokeNowOrWait(new Runnable() { // Expand in AWT Event Thread
                public void run() {
                    setDocumentPanelCollapsed(false);
                }
            });
        }
        new Thread("Waiting for document panel to initialise after expanding") {
            public void run() {
                while (isWaitingAfterCollapsed && documentPanel.getSelectedViewerWrapper() == null) {
                    ThreadUtilities.sleep(150); // Wait until document panel has initialised
                }
                documentPanel.removeDocumentRestriction(task);
            }
        }.start();
    }

    public void clearStatus() {
        statusPanel.clearStatusProviderStatus();
    }

    public ViewersPanel getFolderViewDocumentPanel() {
        return folderViewDocumentPanel;
    }

    /**
     * Switches to the hit-table tab first, so the selection is made in the visible table.
     */
    public void setSelectedDocuments(List<AnnotatedPluginDocument> documents, boolean scrollToSelection, boolean markAsUnreadIfNotSelected, boolean clearSelection) {
        selectDocumentsTab();
        documentTable.setSelectedDocuments(documents, scrollToSelection, markAsUnreadIfNotSelected, clearSelection);
    }

    public void selectDocumentsTab() {
        folderViewDocumentPanel.setSelectedViewer(DOCUMENTS_TAB_NAME);
    }

    /**
     * Returns whether the panel may be left. It refuses while a viewer is saving, or when the
     * preview refuses to clear. isShowing is reset to true if the top panel refuses to clear.
     */
    public boolean servicePanelUnselecting() {
        if (documentPanel.isAnyViewerCurrentlySaving()) {
            ActivityLog.info("disable close due to currently saving");
            return false;
        }
        if (!documentPanel.clear()) {
            return false;
        }
        isShowing = false;
        boolean returnValue = folderViewDocumentPanel.clear();
        if (!returnValue) {
            isShowing = true;
        }
        return returnValue;
    }

    /**
     * Refills the preview from the current selection and reapplies the remembered folder view
     * document. The checkbox selector is added once, when its preference is on; the preference
     * defaults to true.
     */
    public void panelSelected() {
        documentPanel.setDocuments(getSelectedDocumentsWithoutFollowingAliases(), null);
        setFolderViewDocument(folderViewDocument);
        if (UserEditablePreferences.getBooleanSettingIfNotPresent("CheckboxesInDocumentTable", true)) {
            addFastSelector();
        }

    }

    public void setComponentToHideWhenViewExpanded(Component component) {
        hideWhenExpanded = component;
    }
}
