/*
 * Builds the main document browsing area: a hit table, wrapped as a permanent tab in a folder-view
 * viewer panel, stacked above a splittable preview panel in a collapsible vertical split. The
 * table's scroll pane swaps between the table and a status panel as the total and filtered
 * document counts change. Table selection changes refresh menu actions, fill the preview panel and
 * send a matching sequence selection to a single alignment shown in the folder view. Selection
 * from that alignment flows back into the table by document URN. The shared isShowing flag stops
 * tab-change events from reaching the split pane while the panel is being unselected.
 */
package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import com.nordedex.components.AlignmentLayout;
import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentSelection;
import com.nordedex.core.documents.DocumentSelectionList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicesController;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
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
import com.nordedex.iseek.application.ApplicationUtils;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SaveChangesPrompt;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.ViewersPanel;
import com.nordedex.iseek.plugin.DocumentOperationRegistry;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.utilities.ComponentUtilities;
import com.nordedex.utilities.GeneiousRuntime;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;

public class DocumentTablePanel extends JPanel implements ServicePanel {
    /**
     * Shared with the preview panel's border logic; on Mac an empty preview swaps to the
     * top-and-left variant below.
     */
    static final MatteBorder TOP_ONLY_MATTE_BORDER = new MatteBorder(1,0,0,0, SystemColor.controlShadow);
    static final MatteBorder TOP_LEFT_MATTE_BORDER = new MatteBorder(1,1,0,0, SystemColor.controlShadow);

    private final DocumentTable documentTable;
    /**
     * Lower half of the split; it shows the documents currently selected in the table.
     */
    private SplittableViewersPanel documentPanel;
    /**
     * Upper half of the split; its permanent tab holds the table, and further tabs show the single
     * folder-view document.
     */
    private ViewersPanel folderViewDocumentPanel;
    private CollapsableSplitPane splitPane;
    private static final Icon CORNER_ICON = IconUtilities.getIcons("headerPopup16.png").getOriginalIcon();
    private MenuHelper menuHelper;
    private ServicesController mainFrameHelper;
    private JScrollPane tableScrollPane;
    /**
     * Placed in the table's viewport instead of the table whenever there is nothing to list, so
     * status text replaces an empty grid.
     */
    private StatusPanel statusPanel = new StatusPanel();
    private static final String DOCUMENTS_TAB_NAME = "Hit Table";
    /**
     * Kept so that panelSelected can put the same document back into the folder view after
     * servicePanelUnselecting has cleared it.
     */
    private AnnotatedPluginDocument folderViewDocument;

    public DocumentTable getDocumentTable() {
        return documentTable;
    }

    /**
     * Construction order matters: documentTable must exist before the listeners and drop targets
     * that reference it, and splitPane must exist before the closing folderViewChanged call,
     * because that call uses splitPane.
     */
    public DocumentTablePanel(final MenuHelper menuHelper, boolean hasOutlineColumn, ServicesController mainFrameHelper, final String preferenceNodeName, PartiallyWritableDatabaseService database) {
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;

        setMinimumSize(new Dimension(200, 370));

        documentTable = new DocumentTable(menuHelper, hasOutlineColumn, mainFrameHelper,
                this, preferenceNodeName, database);

        folderViewDocumentPanel = new ViewersPanel(new DocumentSelectionList(), menuHelper, SaveChangesPrompt.ViewerLocation.DOCUMENT_FRAME, SaveChangesPrompt.DEFAULT_STATE);
        // Tab changes only reach the split pane while isShowing is true; servicePanelUnselecting
        // lowers the flag so clearing the tabs does not rewrite the split state.
        folderViewDocumentPanel.addTabChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(isShowing) {
                    folderViewChanged();
                }
            }
        });
        if(SystemUtilities.isMac()) {
            folderViewDocumentPanel.setTabbedPaneBorder(new MatteBorder(0, 0, 1, 0, Color.gray.brighter()));
        }

        // The viewport starts on statusPanel rather than the table; documentCountChanged switches
        // to the table once documents pass the filter.
        tableScrollPane = new JScrollPane(statusPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableScrollPane.setDropTarget(new GeneiousDropTarget(tableScrollPane, documentTable, GeneiousDropTarget.DragTypes.GENEIOUS_FILES, GeneiousDropTarget.DragTypes.GPLUGIN_FILES, GeneiousDropTarget.DragTypes.INTERNAL_DOCUMENTS));
        tableScrollPane.getViewport().setBackground(Color.WHITE);
        // The scroll pane receives clicks only where the table does not cover it, such as the
        // blank area below the last row. Clicks there open the table popup or deselect rows.
        tableScrollPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Both press and release are checked because platforms differ on which mouse event
                // is the popup trigger. The header height is added to y before the point is passed
                // to doPopup.
                if(e.isPopupTrigger() && isPopupAllowed()) {
                    documentTable.doPopup(DocumentTablePanel.this, e.getX(), e.getY() + documentTable.getTableHeader().getHeight());
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                if(e.isPopupTrigger() && isPopupAllowed()) {
                    documentTable.doPopup(DocumentTablePanel.this, e.getX(), e.getY() + documentTable.getTableHeader().getHeight());
                } else if(tableScrollPane.getViewport().getView() != statusPanel) {
                    if(documentTable.hasFocus()){
                        documentTable.editingCanceled(null);
                        documentTable.changeSelection(-1, false, false);
                    } else {
                        documentTable.requestFocusInWindow();
                    }
                }
            }
            // Popups are refused only when the status panel is in view and documents exist, which
            // happens when a filter hides every row.
            private boolean isPopupAllowed() {
                return (tableScrollPane.getViewport().getView() != statusPanel) || documentTable.getDocuments() == null || documentTable.getDocuments().isEmpty();
            }
        });
        tableScrollPane.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                // only restore the column layout while the table itself is in view
                if(tableScrollPane.getViewport().getView() != documentTable) {
                   return;
                }
                DebugLog.log("component resize");
                documentTable.restorePreferences(false);
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
            }
        });
        tableScrollPane.setWheelScrollingEnabled(true);
        // Sits in the upper-right corner above the vertical scroll bar and opens the
        // column-visibility popup just below itself.
        final JButton headerButton = new JButton();
        headerButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    documentTable.doHeaderPopup(headerButton, 0, headerButton.getHeight() - 1);
                }
            });
        headerButton.setBorderPainted(false);
        if(!SystemUtilities.isMac()) {
            headerButton.setContentAreaFilled(false);
        }
        headerButton.setIcon(CORNER_ICON);
        headerButton.setBorder(new LineBorder(Color.gray));
        headerButton.setToolTipText("Change the visible columns");

        tableScrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, headerButton);
        // The wrapper joins the table to the folder view's messaging:
        // documentTableIncomingMessageHandler receives selections, and its outgoing handler is
        // used by the selection listener further down.
        DocumentViewerWrapper hitTableWrapper = new DocumentViewerWrapper(tableScrollPane, folderViewDocumentPanel, documentTableIncomingMessageHandler);
        folderViewDocumentPanel.addPermanentTab(DOCUMENTS_TAB_NAME, hitTableWrapper);
        

        setLayout(new BorderLayout(0,0));

        documentPanel = new SplittableViewersPanel(menuHelper, SaveChangesPrompt.ViewerLocation.MAIN_FRAME);
        documentTable.setViewersPanel(documentPanel);
        documentPanel.setDropTarget(new GeneiousDropTarget(documentPanel, null, GeneiousDropTarget.DragTypes.GENEIOUS_FILES, GeneiousDropTarget.DragTypes.GPLUGIN_FILES));
        documentPanel.setBorder(SystemUtilities.isMac() ? TOP_LEFT_MATTE_BORDER : TOP_ONLY_MATTE_BORDER);

        // The divider starts midway through the frame height less 200 pixels; a 900-pixel frame
        // gives (900-200)/2 = 350. The value is -1 when no main frame exists yet.
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        int dividerPos = mainFrame == null ? -1 : (mainFrame.getHeight()-200)/2;
        splitPane = new CollapsableSplitPane(JSplitPane.VERTICAL_SPLIT, folderViewDocumentPanel, documentPanel, dividerPos);
        // Expanding the preview half refreshes its contents, because documentTableSelectionChanged
        // only clears the preview while it is hidden.
        splitPane.expansionListeners.add(new SimpleListener() {
                public void objectChanged() {
                    populatePreviewPanel();
                }
            });

        // Runs when the table half is shown again: the component set via
        // setComponentToHideWhenViewExpanded reappears, and both expanded flags are turned off.
        splitPane.oppositeExpansionListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(hideWhenExpanded != null) {
                    hideWhenExpanded.setVisible(true);
                }
                mainFrameHelper.setViewerExpanded(false);
                documentPanel.setViewerExpanded(false);
            }
        });
        // Runs when the table half is collapsed so the viewer fills the split; the registered
        // component is hidden and the viewer is marked expanded.
        splitPane.oppositeCollapseListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(hideWhenExpanded != null) {
                    hideWhenExpanded.setVisible(false);
                }
                documentPanel.setViewerExpanded(true);
            }
        });
        splitPane.setBorder(null);
        // Split state is read from a package-wide node for defaults and from a per-instance child
        // named by preferenceNodeName, so several panels can keep separate layouts.
        splitPane.setGlobalDefaultPreferences(Preferences.userNodeForPackage(DocumentTablePanel.class));
        splitPane.setPreferences(Preferences.userNodeForPackage(DocumentTablePanel.class).node(preferenceNodeName));
        splitPane.setResizeWeight(0.5);

        // Called before the table selection listener is added, so this first call only syncs the
        // table and the similarity-sort action.
        servicePanelSelected();

        add(splitPane, BorderLayout.CENTER);
        // Each table selection change first updates actions and the preview, then pushes the
        // selection to any alignment shown in the folder view.
        documentTable.selectionListeners.add(new SimpleListener() {
            public void objectChanged() {
                documentTableSelectionChanged();
                sendOutgoingSelectionMessageFromTable(hitTableWrapper.getOutgoingMessageHandler());
            }
        });
        folderViewChanged();
    }

    /**
     * Guards addFastSelector so the row-header selector and corner widgets are installed at most
     * once, even though panelSelected can run many times.
     */
    private final AtomicBoolean addedFastSelector = new AtomicBoolean(false);
    private boolean panelUnselected = false;

    /**
     * Static, so the header image rendered for the first panel is reused by every later instance.
     */
    private static Image headerBackground = null;

    /**
     * Installs a checkbox row header and a select-all/none checkbox in the scroll pane's corners.
     * The corner imitates a table header using an image painted from a temporary JTable.
     */
    private void addFastSelector() {
        GeneiousRuntime.assertInitialized();
        // getAndSet returns the previous value, so only the first caller proceeds and later calls
        // return at once.
        if(addedFastSelector.getAndSet(true)) {
            return;
        }

        FastTableSelector fastTableSelector = new FastTableSelector(documentTable);
        tableScrollPane.setRowHeaderView(fastTableSelector);

        final JCheckBox selectAllBox = new JCheckBox() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // A partial selection, for example 3 of 10 rows, leaves the box checked but paints
                // a translucent white layer over it. The result reads as mixed, unlike an all-rows
                // or no-rows state.
                if(0 < documentTable.getSelectedRowCount() && documentTable.getSelectedRowCount() < documentTable.getRowCount()) {
                    g.setColor(new Color(255, 255, 255, 120));
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            }
        };

        selectAllBox.setBorder(new EmptyBorder(0,0,1,1));
        selectAllBox.setFocusable(false);
        selectAllBox.setOpaque(false);
        selectAllBox.setSelected(documentTable.getSelectedRows().length > 0);

        // Blocks a feedback loop: updating the box from the table selection fires
        // itemStateChanged, which would otherwise call selectAll or clearSelection on the table.
        final AtomicBoolean updatingSelection = new AtomicBoolean(false);
        documentTable.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updatingSelection.set(true);
                // Any selected row checks the box. Clicking a checked box with 3 of 10 rows
                // selected therefore clears the selection rather than selecting all rows.
                selectAllBox.setSelected(documentTable.getSelectedRowCount() > 0);
                updatingSelection.set(false);
                selectAllBox.repaint();
            }
        });
        selectAllBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(updatingSelection.get()) {
                    return;
                }
                if(selectAllBox.isSelected()) {
                    documentTable.selectAll();
                } else {
                    documentTable.clearSelection();
                }
                // Focus returns to the table because the checkbox is not focusable, so keyboard
                // navigation continues in the table.
                documentTable.requestFocusInWindow();
            }
        });
        selectAllBox.setToolTipText("Select All/Select None");

        JPanel selectAllPanel = new JPanel(new BorderLayout()){
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if(headerBackground != null) {
                    g.drawImage(headerBackground, 0, 0, this);
                }
                // Draws the right-hand divider in the selector's line colour so the corner lines
                // up with the row header below it.
                g.setColor(FastTableSelector.LINE_COLOR);
                g.drawLine(getWidth()-1, 0, getWidth()-1, getHeight());
            }
        };
        selectAllPanel.setLayout(new AlignmentLayout(0));
        selectAllPanel.add(selectAllBox);

        //create a temporary JTable to get the header Image
        if(headerBackground == null) {
            // The header has to be laid out before it can be painted. It is packed in an
            // off-screen dialog, with its one column sized to the selector's width, and is never
            // shown.
            JDialog dialog = new JDialog(JOptionPane.getRootFrame());
            JPanel panel = new JPanel(new BorderLayout());
            JTable tempTable = new JTable(1, 1);
            JScrollPane scrollPane = new JScrollPane(tempTable);
            panel.add(scrollPane);
            JTableHeader header = tempTable.getTableHeader();
            header.getColumnModel().getColumn(0).setPreferredWidth(fastTableSelector.getPreferredSize().width);
            dialog.setContentPane(panel);
            dialog.pack();
            // The image matches the packed header size, and the dialog is disposed once the image
            // is captured.
            BufferedImage hi = new BufferedImage(header.getWidth(), header.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics g = hi.getGraphics();
            header.paint(g);
            g.dispose();
            headerBackground = hi;
            dialog.dispose();
        }


        selectAllPanel.setOpaque(true);

        MatteBorder cornerBorder = new MatteBorder(0, 0, 0, 1, FastTableSelector.LINE_COLOR);

        tableScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, selectAllPanel);

        JPanel lowerLeftCorner = new JPanel();
        lowerLeftCorner.setBackground(Color.white);
        lowerLeftCorner.setBorder(cornerBorder);

        tableScrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, lowerLeftCorner);
    }

    /**
     * Gives the split pane a state identifier taken from the selected folder-view tab's viewer
     * factory name, or null when that tab has no viewer factory. Each viewer type can then keep
     * its own split state.
     */
    private void folderViewChanged() {
        DocumentViewerWrapper documentViewerWrapper = folderViewDocumentPanel.getSelectedViewerWrapper();
        String identifier;
        boolean collapsed;
        if(documentViewerWrapper == null || documentViewerWrapper.getViewerFactory() == null) {
            identifier = null;
            collapsed = true;
        }  else {
            identifier = documentViewerWrapper.getViewerFactory().getName();
            collapsed = false;
        }

        splitPane.setStateIdentifier(identifier, collapsed ?
                CollapsableSplitPane.CollapseState.normal :
                CollapsableSplitPane.CollapseState.collapsed);
    }

    /**
     * Returns a document only when the folder view holds exactly one document and that document is
     * an alignment; in every other case it returns null.
     */
    private SequenceAlignmentDocument getAlignmentFolderViewDocument() {
        List<AnnotatedPluginDocument> folderDocuments = folderViewDocumentPanel.getDocuments();
        //noinspection SuspiciousMethodCalls
        if(folderDocuments.size() == 1 && DocumentType.isAlignment(folderDocuments.get(0))) {
            return (SequenceAlignmentDocument)((AnnotatedDocument)folderDocuments.get(0)).getDocumentOrNull();
        } else {
            return null;
        }
    }

    /**
     * Turns the table selection into whole-sequence selections in the folder-view alignment. It
     * matches each alignment row's referenced document against the URNs of the selected table
     * documents.
     */
    private void sendOutgoingSelectionMessageFromTable(DocumentViewerMessageHandler messageHandler) {
        if(messageHandler == null) {
            return;
        }

        SequenceAlignmentDocument folderViewAlignmentDoc = getAlignmentFolderViewDocument();

        if(folderViewAlignmentDoc != null) {
            DocumentSelection selectedDocuments = documentTable.getSelectedDocuments();
            // LinkedHashSet removes duplicate URNs while keeping selection order, so each URN is
            // checked only once.
            Set<URN> selectedUrns = new LinkedHashSet<URN>();
            for(AnnotatedDocument selectedDoc : selectedDocuments) {
                //noinspection ConstantConditions
                selectedUrns.add(selectedDoc.getURN());
            }

            Set<SequenceSelection.SelectionInterval> selectionIntervals = new LinkedHashSet<SequenceSelection.SelectionInterval>();

            List<SequenceDocument> sequences = folderViewAlignmentDoc.getSequences();
            SequenceType sequenceType = folderViewAlignmentDoc.getSequenceType();

            // Rows without a referenced document are skipped. Each matching row is selected from 0
            // to its full sequence length; with rows 0 and 2 referencing selected documents, two
            // intervals are produced.
            for(int i = 0; i < folderViewAlignmentDoc.getNumberOfSequences(); i++) {
                AnnotatedPluginDocument referencedDoc = folderViewAlignmentDoc.getReferencedDocument(i);
                if(referencedDoc != null && selectedUrns.contains(referencedDoc.getURN())) {
                    SequenceDocument sequence = sequences.get(i);
                    selectionIntervals.add(new SequenceSelection.SelectionInterval(
                            new SequenceSelection.SequenceIndex(i, sequenceType, SequenceSelection.SequenceDocumentType.Sequence),
                            0, sequence.getSequenceLength()
                    ));
                }
            }
            // Nothing is sent when no rows match, so a selection outside the alignment does not
            // replace the alignment's current selection.
            if(!selectionIntervals.isEmpty()) {
                messageHandler.setSequenceSelection(new SequenceSelection(new ArrayList<SequenceSelection.SelectionInterval>(selectionIntervals)), "DocumentTable");
            }
        }
    }

    /**
     * Receives selections made in the folder-view alignment and mirrors them into the table by
     * referenced-document URN. Other messages are declined by returning false.
     */
    private DocumentViewerMessageHandler documentTableIncomingMessageHandler = new DocumentViewerMessageHandler() {
        @Override
        public boolean handleMessage(Element element, String viewerId, boolean isClosing) {
            return false;
        }

        @Override
        public boolean setSequenceSelection(SequenceSelection selection, String viewerId) {
            boolean hasSelection = false;
            SequenceAlignmentDocument alignmentDoc = getAlignmentFolderViewDocument();
            if(alignmentDoc != null && alignmentDoc.getNumberOfSequences() > 0) {
                Set<URN> selectedUrns = new HashSet<URN>();
                // Indices outside 0 to one less than the sequence count, and rows without a
                // referenced document, are dropped. A selection of rows 1 and 7 in a 5-row
                // alignment maps only row 1.
                for(SequenceSelection.SequenceIndex selectedSeq : selection.getSelectedSequenceIndices()) {
                    int index = selectedSeq.getSequenceIndex();
                    if(index >= 0 && index < alignmentDoc.getNumberOfSequences()) {
                        AnnotatedPluginDocument referencedDoc = alignmentDoc.getReferencedDocument(index);
                        if(referencedDoc != null) {
                            //noinspection ConstantConditions
                            selectedUrns.add(referencedDoc.getURN());
                        }
                    }
                }
                hasSelection = !selectedUrns.isEmpty();
                // The table selection is set even when no URNs matched. The return value reports
                // only whether a matching document was found.
                documentTable.setSelectedDocumentsByUrn(new ArrayList<URN>(selectedUrns), true, true);
            }
            return hasSelection;
        }
    };

    public void setStatusProvider(StatusProvider statusProvider) {
        statusPanel.addStatusProvider(statusProvider);
    }

    /**
     * True while this service panel is the selected one. It gates the folder-view tab listener.
     */
    private boolean isShowing = true;
    public void servicePanelSelected() {
        isShowing = true;
        documentTable.servicePanelSelected();
        // Similarity sort depends on the current selection, so the menu action is re-evaluated
        // each time the panel becomes active.
        menuHelper.getStandardActions().setSimilaritySortEnabled(isSimilaritySortEnabled());
    }

    /**
     * Wraps the document in a one-item selection, or an empty one for null. A null document
     * therefore empties the folder-view tabs.
     */
    public void setFolderViewDocument(AnnotatedPluginDocument doc) {
        this.folderViewDocument = doc;
        DocumentSelection docList = new DocumentSelectionList();
        if(doc != null) {
            docList.add((AnnotatedDocument) doc);
        }
        folderViewDocumentPanel.setDocuments(docList, null);
    }

    /**
     * A null list is ignored. Otherwise the table is loaded, and the view scrolls to the left edge
     * while its vertical position is kept.
     */
    public void setDocumentList(DocumentSelection newList, boolean isSearchResult) {
        if(newList != null) {
            documentTable.setDocumentList(newList, isSearchResult);

            Rectangle r = documentTable.getVisibleRect();
            r.setLocation(0, (int)r.getMinY());
            documentTable.scrollRectToVisible(r);

            // Both filtered-list and full-list changes trigger a recount. The recount goes through
            // ThreadUtilities.invokeNowOrLater and not inline within the list event.
            ListEventListener<AnnotatedDocument> changeListener = new ListEventListener<AnnotatedDocument>() {
                public void listChanged(ListEvent<AnnotatedDocument> listEvent) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            documentCountChanged();
                        }
                    });
                }
            };
            documentTable.addFilteredListListener(changeListener);
            documentTable.addListEventListener(changeListener);
            // Called once directly so the viewport and status match the new list before any list
            // event arrives.
            documentCountChanged();
        }
    }

    /**
     * Swaps the viewport between table and status panel. With 10 documents and 0 passing the
     * filter, the status panel shows "No documents match filter". With 0 documents, the status
     * panel is shown and its status cleared.
     */
    final void documentCountChanged() {
        // Listeners are notified on every call, even if the viewport does not change.
        countChangeListeners.fire();
        // Both counts must be non-zero for the table to be shown; a zero in either switches to the
        // status panel.
        if(tableScrollPane.getViewport().getView() == documentTable && (getTotalDocumentCount() == 0 || getFilteredDocumentCount() == 0)) {
            tableScrollPane.setViewportView(statusPanel);
        } else if(tableScrollPane.getViewport().getView() == statusPanel && getTotalDocumentCount() != 0 && getFilteredDocumentCount() != 0) {
            tableScrollPane.setViewportView(documentTable);
            statusPanel.clearStatus();
        }
        if(getFilteredDocumentCount() == 0 && getTotalDocumentCount() != 0) {
            statusPanel.setStatus(false, "No documents match filter");
        } else {
            statusPanel.clearStatus();
        }
    }

    public void addDocument(AnnotatedDocument doc, Map<String, Object> flatData, boolean isSearchResult) {
        documentTable.addDocument(doc, flatData, isSearchResult);
    }

    /**
     * Shows the selected documents in the preview panel, or clears it when nothing is selected. It
     * does nothing while the preview has unsaved changes, so a change of selection cannot discard
     * edits.
     */
    public void populatePreviewPanel() {
        DocumentSelection selectedDocs = documentTable.getSelectedDocuments();
        if(documentPanel.hasUnsavedChanges()) {
            return;
        }

        MatteBorder border = TOP_ONLY_MATTE_BORDER;
        if(selectedDocs.size() > 0) {
            documentPanel.setDocuments(selectedDocs, null);
        }  else {
            documentPanel.clear();
            if(SystemUtilities.isMac()) {
                border = TOP_LEFT_MATTE_BORDER;
            }
        }
        documentPanel.setBorder(border);
    }

    /**
     * Recomputes menu action state from the new selection, then refreshes the preview if it is
     * visible.
     */
    private void documentTableSelectionChanged() {
        DocumentSelection selectedDocs = documentTable.getSelectedDocuments();
        ApplicationUtils.updateActions();
        // Both read-state actions are first disabled, then each is enabled if any selected
        // document needs it. A selection with one unread and one read document enables both; an
        // empty selection leaves both off.
        menuHelper.getStandardActions().setUnreadActionsEnabled(false);
        menuHelper.getStandardActions().setReadActionsEnabled(false);
        for(AnnotatedDocument doc : selectedDocs) {
            if(doc.isUnread()) {
                menuHelper.getStandardActions().setUnreadActionsEnabled(true);
            } else {
                menuHelper.getStandardActions().setReadActionsEnabled(true);
            }
        }
        menuHelper.getStandardActions().setSelectionActionsEnabled(selectedDocs.size() > 0);
        menuHelper.getStandardActions().setDocumentActionsEnabled(selectedDocs.size() > 0);
        DocumentOperationRegistry.updateSelectionState(selectedDocs, getViewersPanel().getSaveAction());
        mainFrameHelper.documentTableSelectionChanged();
        menuHelper.refreshMenu();

        // changeReadStatus(true) is called only for a single-row selection, so selecting several
        // rows at once leaves their read state as it is.
        if(documentTable.getSelectedRows().length == 1) {
            documentTable.changeReadStatus(true);
        }
        menuHelper.getStandardActions().setSimilaritySortEnabled(isSimilaritySortEnabled());

        // A hidden preview is cleared, not filled. The split pane's expansion listener fills it
        // later through populatePreviewPanel.
        if(documentPanel.isShowing()) {
            populatePreviewPanel();
        } else {
            documentPanel.clear();
        }
    }

    /**
     * Enabled only when exactly one row is selected, that row is a sequence, and at least one
     * other row holds a SequenceDocument. One selected sequence among four non-sequence rows gives
     * false.
     */
    private boolean isSimilaritySortEnabled() {
        if(documentTable.getSelectedRowCount() != 1) {
            return false;
        }
        int[] selectedRows = documentTable.getSelectedRows();
        if(selectedRows.length != 1) {
            return false;
        }
        int selectedRow = selectedRows[0];
        AnnotatedPluginDocument doc = documentTable.getDocument(selectedRow);
        if(DocumentType.isSequence(doc)) {
            int rowCount = documentTable.getRowCount();
            // The scan stops at the first other sequence row found; the selected row itself is
            // skipped so it cannot count as its own match.
            for(int i = 0; i < rowCount; i++) {
                if(i == selectedRow) {
                    continue;
                }
                Class documentClass = documentTable.getDocument(i).getDocumentClass();
                if(SequenceDocument.class.isAssignableFrom(documentClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    public DocumentSelection getDocuments() {
        return documentTable.getDocuments();
    }

    public DocumentSelection getSelectedDocuments() {
        return documentTable.getSelectedDocuments();
    }

    public void filterBy(SearchQuery filter) {
        documentTable.filterBy(filter);
    }

    public void clearFilter() {
        documentTable.clearFilter();
    }

    /**
     * A table with no document list counts as 0 rather than being asked for its filtered count.
     */
    public int getFilteredDocumentCount() {
        if(documentTable.getDocuments() != null) {
            return documentTable.getFilteredDocumentCount();
        } else {
            return 0;
        }
    }

    public int getTotalDocumentCount() {
        if(documentTable.getDocuments() != null) {
            return documentTable.getDocuments().size();
        } else {
            return 0;
        }
    }

    public void cancelSearch() {
        documentTable.interruptLiveDocumentList();
    }

    /**
     * Fired from documentCountChanged; registered listeners are told a count may have changed, not
     * which count or by how much.
     */
    private SimpleListenerManager countChangeListeners = new SimpleListenerManager();

    public void addCountChangeListener(SimpleListener listener) {
        countChangeListeners.add(listener);
    }

    public void removeCountChangeListener(SimpleListener listener) {
        countChangeListeners.remove(listener);
    }

    /**
     * Prefers the folder-view tab when its first wrapper has a viewer and the folder view is the
     * current menu target; otherwise returns the preview panel's selected wrapper.
     */
    public DocumentViewerWrapper getSelectedDocumentViewerWrapper() {
        List<DocumentViewerWrapper> viewerTabs = folderViewDocumentPanel.getViewerWrappersWithSelectedFirst();
        if(viewerTabs.size() != 0 && viewerTabs.get(0).getDocumentViewer() != null && ComponentUtilities.isMenuTarget(folderViewDocumentPanel, menuHelper.getMenuTargetComponent())) {
            return folderViewDocumentPanel.getSelectedViewerWrapper();
        }
        return documentPanel.getSelectedViewerWrapper();
    }

    public SplittableViewersPanel getViewersPanel() {
        return documentPanel;
    }

    public void setDownloadAndCancelActions(Action downloadAction, Action cancelAction) {
        documentPanel.setDownloadAndCancelPanel(new DownloadCancelPanel(downloadAction, cancelAction));
    }

    public void setDocumentPanelCollapsed(boolean collapsed) {
        GeneiousRuntime.assertInitialized();
        splitPane.setCollapsed(collapsed);
    }

    public void setDocumentTableCollapsed(boolean collapsed) {
        GeneiousRuntime.assertInitialized();
        splitPane.setOppositeCollapsed(collapsed);
    }
    
    /**
     * Expands the preview first if it is hidden, waiting on the invokeNowOrWait call. A background
     * thread then polls every 150 ms until a viewer wrapper exists and passes the runnable to
     * removeDocumentRestriction.
     */
    public void invokeAfterExpandingViewerAndLoadingAllDocuments(final Runnable runAfterExpanded) {
        final boolean waitForViewer;
        if(!documentPanel.isShowing()) {
            waitForViewer = true;
            ThreadUtilities.invokeNowOrWait(new Runnable() { public void run() {setDocumentPanelCollapsed(false);} });
        } else {
            waitForViewer = false;
        }

        new Thread("Waiting for document panel to initialise after expanding") {
            public void run() {
                // The loop only runs when the preview was hidden at entry. If it was already
                // showing, the runnable is handed over at once.
                while (waitForViewer && documentPanel.getSelectedViewerWrapper()==null) {
                    ThreadUtilities.sleep(150);
                }
                documentPanel.removeDocumentRestriction(runAfterExpanded);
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
     * Switches the folder view to the table tab first so the new selection appears in the visible
     * hit table.
     */
    public void setSelectedDocuments(DocumentSelection newSelection, boolean setViewerTab, boolean fireChangeEvent, boolean scrollToSelection) {
        selectDocumentsTab();
        documentTable.setSelectedDocuments(newSelection, setViewerTab, fireChangeEvent, scrollToSelection);
    }

    public void selectDocumentsTab() {
        folderViewDocumentPanel.selectViewerTab(DOCUMENTS_TAB_NAME);
    }

    /**
     * Returns false, leaving the panel active, if either viewer panel refuses to clear. The
     * preview is cleared first, so the folder view is left unchanged if the preview refuses.
     */
    public boolean servicePanelUnselecting() {
        if(!documentPanel.clear()) {
            return false;
        }
        // isShowing is lowered before the folder view is cleared so the tab changes this causes do
        // not reach folderViewChanged. It is set back to true if the clear is refused.
        isShowing = false;
        boolean cleared = folderViewDocumentPanel.clear();
        if(!cleared) {
            isShowing = true;
        } else {
            panelUnselected = true;
        }
        return cleared;
    }

    /**
     * Restores what servicePanelUnselecting cleared: the preview gets the current table selection
     * and the folder view gets the stored document.
     */
    public void panelSelected() {
        documentPanel.setDocuments(getSelectedDocuments(), null);
        setFolderViewDocument(folderViewDocument);
        panelUnselected = false;
        // The checkbox selector is added unless the preference is set to false; when the setting
        // is missing it counts as true.
        if(UserEditablePreferences.getBooleanSettingIfNotPresent("CheckboxesInDocumentTable", true)){
            addFastSelector();
        }
    }

    /**
     * Optional component hidden while the viewer fills the split and shown again when the table
     * half returns; it may stay null.
     */
    private Component hideWhenExpanded;

    public void setComponentToHideWhenViewExpanded(Component component) {
        hideWhenExpanded = component;
    }
}
