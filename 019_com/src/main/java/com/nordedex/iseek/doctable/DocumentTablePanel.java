/*
 * Builds the hit-table view: a table of documents sits in the permanent first tab of a tabbed
 * folder-view panel, which is stacked above a preview document panel in a collapsible vertical
 * split pane. A change of selection in the table updates the menu action states and the preview,
 * and is sent as a sequence selection to a single alignment shown in the folder view. Sequence
 * selections coming back from that alignment are mapped to table rows by URN. Changes to the
 * document list swap the scroll pane's view between the table and a status panel, and the selected
 * folder-view tab decides the split pane's state.
 */
package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.ServiceFilter;
import com.nordedex.core.services.ServiceViewController;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousDropTarget;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.gui.DefaultDocumentPanel;
import com.nordedex.iseek.gui.DocumentPanelSelection;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Acts as the ServiceFilter for its table, so filterBy and clearFilter simply forward the query to
 * the table.
 */
public class DocumentTablePanel extends JPanel implements ServiceFilter {
    private final DocumentTable documentTable;
    private DefaultDocumentPanel documentPanel;
    private DefaultDocumentPanel folderViewDocumentPanel;
    private CollapsableSplitPane splitPane;
    private static final Icon CORNER_ICON = IconUtilities.getIcons("headerPopup16.png").getOriginalIcon();
    private MenuHelper menuHelper;
    private ServiceViewController mainFrameHelper;
    private JScrollPane tableScrollPane;
    /**
     * Starts out as the scroll pane's view and takes the table's place whenever there are no
     * documents or none pass the filter.
     */
    private StatusPanel statusPanel = new StatusPanel();
    /**
     * Label of the permanent tab that wraps the table; folderViewChanged also uses it to recognise
     * the normal split state.
     */
    private static final String DOCUMENTS_TAB_NAME = "Hit Table";

    public DocumentTable getDocumentTable() {
        return documentTable;
    }

    public DocumentTablePanel(final MenuHelper menuHelper, boolean isSingleSelectionTable, ServiceViewController mainFrameHelper, String preferencePrefix) {
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        setMinimumSize(new Dimension(200, 370));

        // The table is created first because the scroll pane, its drop target and the viewer
        // wrapper below all refer to it.
        documentTable = new DocumentTable(menuHelper, isSingleSelectionTable, mainFrameHelper, this, preferencePrefix);

        // Starts empty and later holds at most the one folder-view document; each tab change
        // re-applies the split pane state.
        folderViewDocumentPanel = new DefaultDocumentPanel(new MemoryDocumentList(), menuHelper, mainFrameHelper, DefaultDocumentPanel.ViewerLocation.DOCUMENT_FRAME);
        folderViewDocumentPanel.tabChangeListeners.add(new SimpleListener() {
            public void objectChanged() {
                folderViewChanged();
            }
        });
        if(SystemUtilities.isMac()) {
            folderViewDocumentPanel.setTabbedPaneBorder(new MatteBorder(0, 0, 1, 0, Color.gray.brighter()));
        }


        // The status panel is the first view; documentCountChanged swaps in the table once it has
        // rows to show. The vertical scrollbar is always shown.
        tableScrollPane = new JScrollPane(statusPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        //so more can be dropped in table (cases when table is empty and instead we
        //see no docs message)
        tableScrollPane.setDropTarget(new GeneiousDropTarget(tableScrollPane, documentTable,
                GeneiousDropTarget.DragTypes.GENEIOUS_FILES,
                GeneiousDropTarget.DragTypes.GPLUGIN_FILES,
                GeneiousDropTarget.DragTypes.INTERNAL_DOCUMENTS));
        tableScrollPane.getViewport().setBackground(Color.white);
        // This listener sits on the scroll pane, so it only gets clicks outside the table's rows,
        // such as on the empty area below them. The popup trigger is checked on both press and
        // release because platforms differ on which event carries it.
        tableScrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (event.isPopupTrigger() && tableScrollPane.getViewport().getView() == documentTable) {
                    documentTable.doPopup(DocumentTablePanel.this, event.getX(), event.getY() + documentTable.getTableHeader().getHeight());
                }
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                if(tableScrollPane.getViewport().getView() != documentTable) {
                    return;
                }
                if (event.isPopupTrigger()) {
                    documentTable.doPopup(DocumentTablePanel.this, event.getX(), event.getY() + documentTable.getTableHeader().getHeight());
                } else if (documentTable.hasFocus()) {
                    documentTable.editingCanceled(null);
                    documentTable.changeSelection(-1, false, false);
                } else {
                    documentTable.requestFocusInWindow();
                }
            }
        });

        // Re-applies the stored table preferences with false on each resize, but only while the
        // table, not the status panel, is the visible view.
        tableScrollPane.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                if(tableScrollPane.getViewport().getView() != documentTable) {
                    return;
                }
                Logs.fine("component resize");
                documentTable.restorePreferences(false);
            }
            public void componentMoved(ComponentEvent e) {}
            public void componentShown(ComponentEvent e) {}
            public void componentHidden(ComponentEvent e) {}
        });

		tableScrollPane.setWheelScrollingEnabled(true);
        // The corner button opens the column chooser popup just below itself, at its height minus
        // one pixel.
        final JButton headerButton = new JButton();
        headerButton.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                documentTable.doHeaderPopup(headerButton, 0, headerButton.getHeight() - 1);
            }
        });
        headerButton.setBorderPainted(false);
        if (!SystemUtilities.isMac()) headerButton.setContentAreaFilled(false);
        headerButton.setIcon(CORNER_ICON);
        headerButton.setBorder(new LineBorder(Color.gray));
        headerButton.setToolTipText("Change the visible columns");

        tableScrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, headerButton);

        // Wrapping the scroll pane as a viewer lets the table appear as a folder-view tab, and
        // lets the incoming handler receive sequence selections from other viewers.
        DocumentViewerWrapper viewerWrapper = new DocumentViewerWrapper(tableScrollPane, folderViewDocumentPanel, documentTableIncomingMessageHandler);
        folderViewDocumentPanel.addPermanentTab(DOCUMENTS_TAB_NAME, viewerWrapper);

        setLayout(new BorderLayout(0, 0));

        // viewer panel
        documentPanel = new DefaultDocumentPanel(new MemoryDocumentList(), menuHelper, mainFrameHelper, DefaultDocumentPanel.ViewerLocation.MAIN_FRAME);
        documentTable.setDocumentPanel(documentPanel);
        // We should be able to drop onto the document panel
        documentPanel.setDropTarget(new GeneiousDropTarget(documentPanel, null,
                GeneiousDropTarget.DragTypes.GENEIOUS_FILES,
                GeneiousDropTarget.DragTypes.GPLUGIN_FILES));
        if(SystemUtilities.isMac()) {
            documentPanel.setBorder(new MatteBorder(1, 0, 0, 0, Color.gray.brighter()));
        }
        // The listener is registered on DefaultDocumentPanel itself rather than this instance. If
        // the preview is showing but shorter than its minimum height, the divider is moved so the
        // preview gets that height plus 10 px; for example, a split 800 high with a minimum of 300
        // puts the divider at 490.
        DefaultDocumentPanel.addViewerListener(new DefaultDocumentPanel.ViewerListener() {
            public void viewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, DefaultDocumentPanel.ViewerLocation location) {
                if(documentPanel.isShowing() && documentPanel.getHeight() < documentPanel.getMinimumSize().height) {
                    splitPane.setDividerLocation(splitPane.getHeight() - documentPanel.getMinimumSize().height - 10);
                }
            }
        });
        AbstractFrame frame = GuiUtilities.getMainFrame();
        // The size for the expanded state is half the frame height left after taking away 200, so
        // a 1000 px frame gives 400; it is -1 when there is no main frame.
        int height = frame == null ? -1 : (frame.getHeight() - 200)/2;
        splitPane = new CollapsableSplitPane(JSplitPane.VERTICAL_SPLIT, true, folderViewDocumentPanel, documentPanel, 0, height);
        // Expanding the preview fills it at once from the current table selection. Events on the
        // opposite side clear the viewer-expanded flag on both the main frame helper and the
        // preview when that side expands, and set it only on the preview when that side collapses.
        splitPane.expansionListeners.add(new SimpleListener() {
            public void objectChanged() {
                populatePreviewPanel();
            }
        });
        splitPane.oppositeExpansionListeners.add(new SimpleListener() {
            public void objectChanged() {
                mainFrameHelper.setViewerExpanded(false);
                documentPanel.setViewerExpanded(false);
            }
        });
        splitPane.oppositeCollapseListeners.add(new SimpleListener() {
            public void objectChanged() {
                documentPanel.setViewerExpanded(true);
            }
        });
        splitPane.setBorder(null);

        //tell the CollapsableSplitPane the root node of its preferences
        splitPane.setGlobalDefaultPreferences(Preferences.userNodeForPackage(DocumentTablePanel.class));
        splitPane.setPreferences(Preferences.userNodeForPackage(DocumentTablePanel.class).node(preferencePrefix));
        splitPane.setResizeWeight(0.5);
        // Sets the initial sort-enabled state before any selection exists.
        servicePanelSelected();

        add(splitPane, BorderLayout.CENTER);

        // Menus and preview are updated before the selection is pushed through the wrapper's
        // outgoing handler to any alignment shown in the folder view.
        documentTable.selectionListeners.add(new SimpleListener() {
            public void objectChanged() {
                documentTableSelectionChanged();

                sendOutgoingSelectionMessageFromTable(viewerWrapper.getOutgoingMessageHandler());
            }
        });

        // Applies the split state for the tab that is selected at start, now that splitPane
        // exists.
        folderViewChanged();
        
    }

    /**
     * When the table tab or no tab is selected, the split pane gets a null identifier and the
     * normal state. Any other tab passes its own label as the identifier with the collapsed state.
     */
    private void folderViewChanged() {
        DocumentPanelSelection selectedTab = folderViewDocumentPanel.getCurrentSelection();
        String stateName = selectedTab == null ? DOCUMENTS_TAB_NAME : selectedTab.getLabel();
        boolean normalState = DOCUMENTS_TAB_NAME.equals(stateName);
        splitPane.setStateIdentifier(normalState ? null : stateName, normalState ? CollapsableSplitPane.CollapseState.normal : CollapsableSplitPane.CollapseState.collapsed);
    }

    /**
     * Returns an alignment only when the folder view holds exactly one document and its class is a
     * SequenceAlignmentDocument; otherwise it returns null. It can also return null when
     * getDocumentOrNull yields nothing.
     */
    private SequenceAlignmentDocument getAlignmentFolderViewDocument() {
        List folderViewDocuments = folderViewDocumentPanel.getDocuments();
        if(folderViewDocuments.size() != 1 || !SequenceAlignmentDocument.class.isAssignableFrom(((AnnotatedDocument) folderViewDocuments.get(0)).getDocumentClass())) {
            return null;
        }
        return (SequenceAlignmentDocument)((AnnotatedDocument) folderViewDocuments.get(0)).getDocumentOrNull();
    }

    /**
     * Gives each alignment row whose referenced document's URN is among the selected table
     * documents a whole-sequence interval from 0 to its length. For example, if URN A is selected
     * and the rows reference A, B and nothing, only row 0 is sent. Rows are read by the same index
     * from getSequences and getReferencedDocument. The linked set keeps row order, and nothing is
     * sent when no row matches.
     */
    private void sendOutgoingSelectionMessageFromTable(DocumentViewerMessageHandler outgoingHandler) {
        if(outgoingHandler == null) {
            return;
        }
        SequenceAlignmentDocument folderViewAlignmentDocument = getAlignmentFolderViewDocument();
        if(folderViewAlignmentDocument != null) {
            DocumentList selectedDocuments = documentTable.getSelectedDocuments();
            Set<URN> selectedUrns = new LinkedHashSet<URN>();
            for (AnnotatedDocument selectedDocument : (Iterable<AnnotatedDocument>) selectedDocuments) {
                selectedUrns.add(selectedDocument.getURN());
            }
            Set<SequenceSelection.SelectionInterval> selectedSequences = new LinkedHashSet<SequenceSelection.SelectionInterval>();
            List<SequenceDocument> containedSequences = folderViewAlignmentDocument.getSequences();
            for (int i = 0; i < folderViewAlignmentDocument.getNumberOfSequences(); i++) {
                AnnotatedPluginDocument referencedDocument = folderViewAlignmentDocument.getReferencedDocument(i);
                if(referencedDocument == null || !selectedUrns.contains(referencedDocument.getURN())) {
                    continue;
                }
                SequenceDocument sequence = containedSequences.get(i);
                selectedSequences.add(new SequenceSelection.SelectionInterval(0, sequence.getSequenceLength(), sequence));
            }
            if(!selectedSequences.isEmpty()) {
                outgoingHandler.setSequenceSelection(new SequenceSelection(new ArrayList<SequenceSelection.SelectionInterval>(selectedSequences)), "DocumentTable");
            }
        }
    }

    /**
     * Handles messages from other viewers aimed at the table. General messages are declined by
     * returning false; only sequence selections are acted on.
     */
    private DocumentViewerMessageHandler documentTableIncomingMessageHandler = new DocumentViewerMessageHandler() {
        @Override
        public boolean handleMessage(Element message, String sourceDocumentViewer, boolean loadImmediately) {
            return false;
        }

        @Override
        public boolean setSequenceSelection(SequenceSelection sequenceSelection, String sourceDocumentViewer) {
            // Builds a sequence-to-URN map from the alignment rows that reference a document,
            // collects the URNs of the selected sequences and selects them in the table. The table
            // call is made even when the set is empty, while the result is true only if at least
            // one URN matched. Without a folder-view alignment the table is left alone and false
            // is returned.
            boolean result = false;
            SequenceAlignmentDocument folderViewAlignmentDocument = getAlignmentFolderViewDocument();
            if(folderViewAlignmentDocument != null) {
                Map<SequenceDocument, URN> mapping = new HashMap<SequenceDocument, URN>();
                List<SequenceDocument> sequences = folderViewAlignmentDocument.getSequences();
                for (int i = 0; i < folderViewAlignmentDocument.getNumberOfSequences(); i++) {
                    SequenceDocument sequence = sequences.get(i);
                    AnnotatedPluginDocument referencedDocument = folderViewAlignmentDocument.getReferencedDocument(i);
                    if(referencedDocument != null) {
                        mapping.put(sequence, referencedDocument.getURN());
                    }

                }
                Set<URN> selectedUrns = new HashSet<URN>();
                for (SequenceDocument sequenceDocument : sequenceSelection.getSelectedSequences()) {
                    URN urn = mapping.get(sequenceDocument);
                    if(urn != null) {
                        selectedUrns.add(urn);
                    }

                }
                result = !selectedUrns.isEmpty();
                documentTable.setSelectedDocumentsByUrn(new ArrayList<URN>(selectedUrns), true, true);
            }
            return result;
        }
    };

	/**
	 * Each provider added here reports its activity through the status panel.
	 */
	public void setStatusProvider(StatusProvider activityProvider) {
        statusPanel.addStatusProvider(activityProvider);
    }

    /**
     * Called when this service panel becomes active; the table refreshes itself, then the sort
     * action is enabled or disabled to match the current selection.
     */
    public void servicePanelSelected(){
        documentTable.servicePanelSelected();
        menuHelper.getStandardActions().setSortEnabled(isSimilaritySortEnabled());
    }

    /**
     * Kept so that panelSelected can rebuild the folder view with the same document.
     */
    private AnnotatedPluginDocument folderViewDocument;
    /**
     * Replaces the folder view's contents with a new list holding this one document, or an empty
     * list for null. An empty Runnable is passed as the completion callback.
     */
    private void setFolderViewDocument(AnnotatedPluginDocument oldSelectedDocument){
        folderViewDocument = oldSelectedDocument;
        DocumentList memoryDocumentList = new MemoryDocumentList();
        if(oldSelectedDocument != null) {
            memoryDocumentList.add((AnnotatedDocument) oldSelectedDocument);
        }
        folderViewDocumentPanel.setDocuments(memoryDocumentList, new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * A null list is ignored and leaves the current contents in place. Afterwards the visible
     * rectangle keeps its vertical position but moves to x 0, so the table scrolls back to its
     * left edge.
     */
    public void setDocumentList(DocumentList documentList, boolean documentListMayHaveDuplicatedURNs, AnnotatedPluginDocument oldSelectedDocument) {
        if(documentList == null) {
            return;
        }
        documentTable.setDocumentList(documentList, documentListMayHaveDuplicatedURNs);
        setFolderViewDocument(oldSelectedDocument);

        Rectangle rect = documentTable.getVisibleRect();
        rect.setLocation(0, (int) rect.getMinY());
        documentTable.scrollRectToVisible(rect);
        // List events may arrive off the event thread, so the count update is routed through
        // invokeNowOrLater. Each call registers a new listener on both the filtered list and the
        // full list.
        ListEventListener<AnnotatedDocument> listEventListener = new ListEventListener<AnnotatedDocument>() {

            public void listChanged(final ListEvent<AnnotatedDocument> listChanges) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        documentCountChanged();
                    }
                });
            }
        };
        documentTable.addFilteredListListener(listEventListener);
        documentTable.addListEventListener(listEventListener);
        // Updates the view and status at once for the new list, without waiting for a list event.
        documentCountChanged();
    }

    /**
     * Count listeners fire first. The table stays in view only while both the total and the
     * filtered counts are non-zero; otherwise the status panel is shown. For example, 10 documents
     * with a filter that matches none show the status panel with "No documents match filter",
     * while 0 documents show it with the status cleared.
     */
    private void documentCountChanged() {
        countChangeListeners.fire();
        if (tableScrollPane.getViewport().getView() == documentTable &&
                (getTotalDocumentCount() == 0 || getFilteredDocumentCount() == 0)) {
            tableScrollPane.setViewportView(statusPanel);
        } else if (tableScrollPane.getViewport().getView() == statusPanel &&
                (getTotalDocumentCount() != 0 && getFilteredDocumentCount() != 0)) {
            tableScrollPane.setViewportView(documentTable);
            statusPanel.clearStatus(); //remove the error.
        }
        if(getFilteredDocumentCount() == 0 && getTotalDocumentCount() != 0) {
            statusPanel.setStatus(false, "No documents match filter");
        } else {
            statusPanel.clearStatus();
        }
    }

    public void addDocument(AnnotatedDocument annotatedDocument, Map<String, Object> attributes, boolean incrementFileSelectedCount) {
        documentTable.addDocument(annotatedDocument, attributes, incrementFileSelectedCount);
    }

    /**
     * Leaves the preview untouched while it has unsaved changes, so the edits are not replaced. An
     * empty selection clears it.
     */
    public void populatePreviewPanel() {
        DocumentList selectedDocuments = documentTable.getSelectedDocuments();
        if(documentPanel.hasUnsavedChanges()) {
            return;
        }
        if (selectedDocuments.size() > 0) {
            documentPanel.setDocuments(selectedDocuments, null);
        } else {
            documentPanel.clear();
        }
    }

    /**
     * Also makes the table forget its previous selection, not just the preview panel.
     */
    public void clearPreviewPanel() {
        documentPanel.clear();
        documentTable.clearPreviouslySelectedDocuments();
    }

    /**
     * Both read flags are reset and then set from the selection, so a selection of read and unread
     * documents enables both. The operation manager receives the selection together with the
     * preview's save action. Selecting exactly one row marks it as read.
     */
    private void documentTableSelectionChanged() {
        DocumentList selectedDocuments = documentTable.getSelectedDocuments();
        menuHelper.getStandardActions().setUnreadDocumentSelected(false);
        menuHelper.getStandardActions().setReadDocumentSelected(false);
        for (AnnotatedDocument doc : (Iterable<AnnotatedDocument>) selectedDocuments) {
            if (doc.isUnread()) {
                menuHelper.getStandardActions().setUnreadDocumentSelected(true);
            } else {
                menuHelper.getStandardActions().setReadDocumentSelected(true);
            }
        }
        menuHelper.getStandardActions().setOpenInNewWindowEnabled(selectedDocuments.size() > 0);
        OperationManager.setCurrentDocuments(selectedDocuments, getDocumentPanel().getSaveAction());
        mainFrameHelper.documentTableSelectionChanged();
        menuHelper.refreshMenu();
        // Set the read state to "read" when a document is selected
        int[] selectedRows = documentTable.getSelectedRows();
        if(selectedRows.length == 1) {
            documentTable.changeReadStatus(true);
        }
        menuHelper.getStandardActions().setSortEnabled(isSimilaritySortEnabled());
        // A hidden preview is cleared instead of filled, so it keeps no stale documents; the
        // expansion listener fills it again when it is shown.
        if(documentPanel.isShowing()) {
            populatePreviewPanel();
        } else {
            documentPanel.clear();
        }
    }

    /**
     * Similarity sort needs exactly one selected row holding a sequence document, plus at least
     * one other row that also holds a sequence. For example, with rows [sequence, alignment],
     * selecting row 0 gives false; with rows [sequence, sequence] it gives true.
     */
    private boolean isSimilaritySortEnabled() {
        if(documentTable.getSelectedRowCount() != 1) {
            return false;
        }
        int[] selectedIndices = documentTable.getSelectedRows();
        if(selectedIndices.length != 1) {
            return false;
        }
        int selectedIndex = selectedIndices[0];
        AnnotatedDocument selectedVisibleDocument = documentTable.getDocument(selectedIndex);
        if(SequenceDocument.class.isAssignableFrom(selectedVisibleDocument.getDocumentClass())) {
            int rowCount = documentTable.getRowCount();
            for (int i = 0; i < rowCount; i++) {
                if (i != selectedIndex && SequenceDocument.class.isAssignableFrom(documentTable.getDocument(i).getDocumentClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    public DocumentList getDocuments() {
        return documentTable.getDocuments();
    }

    public DocumentList getSelectedDocuments() {
        return documentTable.getSelectedDocuments();
    }

    public void filterBy(SearchQuery query) {
        documentTable.filterBy(query);
    }

    public void clearFilter() {
        documentTable.clearFilter();
    }

	/**
	 * Returns 0 before any document list has been set, when the table's documents are still null.
	 */
	public int getFilteredDocumentCount(){
		if (documentTable.getDocuments() !=null)
			return  documentTable.getFilteredDocumentCount();
		else return 0;
	}

    /**
     * Counts every document in the table's list, whether or not it passes the filter; it is 0
     * before a list has been set.
     */
    public int getTotalDocumentCount(){
        if (documentTable.getDocuments() !=null)
            return  documentTable.getDocuments().size();
        else return 0;
    }

    /**
     * Stops a search still in progress by interrupting the table's live document list.
     */
    public void cancelSearch() {
        documentTable.interruptLiveDocumentList();
    }

    /**
     * Fired on every document count change, before the viewport is swapped.
     */
    SimpleListenerManager countChangeListeners = new SimpleListenerManager();

    public void addCountChangeListener(SimpleListener listener) {
        countChangeListeners.add(listener);
    }

    public void removeCountChangeListener(SimpleListener listener) {
        countChangeListeners.remove(listener);
    }

    /**
     * One Runnable instance is passed to CallSoon on every call, and the table's preferences are
     * saved 500 ms after a request.
     */
    private Runnable savePreferencesRunnable = new Runnable() {
        public void run() {
            documentTable.savePreferences();
        }
    };

    public void savePreferencesSoon() {
        CallSoon.add(savePreferencesRunnable, 500, true);
    }

    public DocumentViewerWrapper getSelectedDocumentViewerWrapper(){
        return documentPanel.getSelectedViewerWrapper();
    }

    public DefaultDocumentPanel getDocumentPanel() {
        return documentPanel;
    }

    /**
     * Places a panel with the given download and cancel actions in the preview panel.
     */
    public void setDownloadAndCancelActions(Action download, Action cancel) {
        documentPanel.setDownloadAndCancelPanel(new DownloadCancelPanel(download, cancel));
    }

    /**
     * Must be called on the event thread. It collapses or expands the preview side of the split
     * pane.
     */
    public void setDocumentPanelCollapsed(boolean collapsed) {
        Utils.assertIsDispatchThread();
        splitPane.setCollapsed(collapsed);
    }

    /**
     * Must be called on the event thread. It collapses or expands the side opposite the preview,
     * where the table is.
     */
    public void setDocumentTableCollapsed(boolean collapsed) {
        Utils.assertIsDispatchThread();
        splitPane.setOppositeCollapsed(collapsed);
    }

    /**
     * Expands the document panel if it is not showing, waits on a background thread until its viewer
     * is ready and then removes the document restriction with the given runnable.
     * @param runnable The runnable to run when everything is ready
     */
    public void invokeAfterExpandingViewerAndLoadingAllDocuments(Runnable runnable) {
        // Polling is only needed when the preview had to be expanded here; a preview that is
        // already showing is assumed to have its viewer.
        final boolean needsWait;
        if(!documentPanel.isShowing()) {
            needsWait = true;
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    setDocumentPanelCollapsed(false);
                }
            });
        } else {
            needsWait = false;
        }
        final Runnable waitRunnable = runnable;
        new Thread("Waiting for document panel to initialise after expanding") {
            @Override
            public void run() {
                // Checks every 150 ms, off the event thread, until the expanded preview has a
                // selected viewer wrapper, then hands the caller's runnable to
                // removeDocumentRestriction.
                while(needsWait && documentPanel.getSelectedViewerWrapper() == null) {
                    ThreadUtilities.sleep(150);
                }
                documentPanel.removeDocumentRestriction(waitRunnable);
            }
        }.start();
    }

    /**
     * Clears only the status set by status providers, not the "No documents match filter" message.
     */
    public void clearStatus() {
        statusPanel.clearStatusProviderStatus();
    }

    /**
     *
     * @return The panel containing the selected folder view document (if any)
     */
    public DefaultDocumentPanel getFolderViewDocumentPanel() {
        return folderViewDocumentPanel;
    }

    public void setSelectedDocuments(DocumentList documentsToSelect, boolean clearExistingSelection, boolean scrollToFirstRow, boolean selectFirstDocument) {
        // The table tab is selected first, so the new selection can be seen even if another
        // folder-view tab was showing.
        folderViewDocumentPanel.selectViewerTab(DOCUMENTS_TAB_NAME);
        documentTable.setSelectedDocuments(documentsToSelect, clearExistingSelection, scrollToFirstRow, selectFirstDocument);
    }

    public boolean clear() {
        // The && stops early: the folder view is cleared only if clearing the preview returns
        // true.
        return documentPanel.clear() && folderViewDocumentPanel.clear();
    }

    /**
     * Unlike populatePreviewPanel, this reloads the preview without checking for unsaved changes.
     * It then rebuilds the folder view from the remembered document.
     */
    public void panelSelected() {
        //ensure that the selected document panel is refreshed
        documentPanel.setDocuments(getSelectedDocuments(), null);
        setFolderViewDocument(folderViewDocument);
    }
}
