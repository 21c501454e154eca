/*
 * Shows the documents of a DocumentList as a sortable, filterable Swing table and keeps it in step
 * with that list. A change request (new list, filter, sort, column change) sets a flag under a
 * lock and starts at most one background thread. That thread snapshots the list, filters and sorts
 * it, and builds a DocumentTableModel. The result is handed back through pending fields, and
 * createNewModel installs it on the event thread, carrying over columns, scroll position and
 * selection. Selection changes are checked against unsaved edits in the viewers panel, and URNs
 * not yet shown wait in pendingSelectedDocuments until their rows appear. Column layouts,
 * templates, lock state and new-window geometry are stored in java.util.prefs.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.FieldChooserPanel;
import com.nordedex.components.DocumentFilters;
import com.nordedex.components.TableSortingManager;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentListListener;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentDragSource;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentPropertyMap;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.MainFrameHelper;
import unnamed.PrioritizedTask;
import unnamed.TaskScheduler;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardReader;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.DocumentWindows;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.TablePreferences;
import com.nordedex.iseek.gui.NoLongerViewedReason;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.ViewerFactories;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;
import com.textutil.compare.StringComparison;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdom.Verifier;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Acts as a paste and drop target through importDocuments and the importer field, and as a drag
 * source through exportDocuments and getDragImage.
 */
public class DocumentTable extends GTable implements DocumentImporter, DocumentDragSource {
    /**
     * Enter on Mac and F2 elsewhere; on other platforms Enter is bound to "openInNewWindow" in the
     * constructor, so the two keys never compete.
     */
    static final int EDIT_TABLE_VALUE_KEYCODE = SystemUtilities.isMac() ? KeyEvent.VK_ENTER : KeyEvent.VK_F2;

    /**
     * Each name is looked up in the table's action map and wrapped by
     * addUnsavedChangesCheckToAction, so keyboard selection moves first ask about unsaved edits in
     * the viewers panel; names not in the map are skipped.
     */
    private static final String[] ACTIONS_THAT_CHANGE_SELECTION = {"selectNextRow", "selectPreviousRow", "selectAll", "clearSelection",
            "scrollUpExtendSelection", "selectLastRowExtendSelection", "selectPreviousRowCell", "selectNextRowCell", "scrollDownChangeSelection",
            "selectNextRowChangeLead", "selectFirstRow", "selectNextRowExtendSelection", "moveSelectionTo", "selectLastRow", "scrollUpChangeSelection",
            "selectFirstRowExtendSelection", "extendTo", "addToSelection",
            "selectPreviousRowChangeLead", "selectPreviousRowExtendSelection"};

    /**
     * Registered with ClipboardReader in the constructor and kept in a field so the listener
     * object stays referenced for the table's lifetime.
     */
    private final SimpleListener clipboardListener;

    /**
     * Set through setViewersPanel and used without null checks by changeSelection,
     * setSelectedDocumentsByUrn, deleteSelectedDocuments and the wrapped selection actions, so it
     * must be set before the user can interact with the table.
     */
    SplittableViewersPanel viewersPanel;

    final MenuManager menuHelper;
    final boolean editable;

    private final MainFrameHelper mainFrameHelper;
    private final DocumentTablePanel documentTablePanel;
    private final String uniqueId;
    /**
     * Consulted only when the table is not editable: it decides per selection whether delete and
     * erase are allowed, and it switches the erase confirmation to a stronger warning whose
     * default button is Cancel.
     */
    final PartiallyWritableDatabaseService partiallyWritableService;
    /**
     * True when this table's id starts with the deleted-items id; enables the restore action and
     * its key binding.
     */
    final boolean isDeletedItemsFolder;
    private final MouseHandler mouseAdapter;
    final Action pasteAliasAction;
    final Action pasteWithoutAnnotationsAction;
    final Action pasteReverseComplementAction;
    private final TableSortingManager tableSortingManager;

    /**
     * The filtered and sorted rows of the installed model; a row index is an index into this list.
     * It stays null until createNewModel first runs, so getDocument must not be called before
     * then.
     */
    private List<AnnotatedPluginDocument> viewedDocuments;

    private DocumentList documentList = null;

    private TableColumnModelListener columnListener;
    private ListSelectionModel mySelectionModel;
    /**
     * Selection snapshot written by saveSelectedDocuments and replayed by restoreSelectedDocuments
     * around model swaps, edits and header clicks.
     */
    private List<AnnotatedPluginDocument> savedDocuments;
    private DocumentTableModel tableModel;

    private boolean smallRows = false;
    /**
     * Stored lowercased by filterBy; the empty string makes matchesFilter accept every document.
     */
    private String currentFilter = "";
    private DocumentField defaultSortingField;
    /**
     * Cleared whenever a mouse button is released over the header.
     */
    boolean headerDragScrolling = false;
    /**
     * Search-result columns handed to every new DocumentTableModel; refreshed from the document
     * list by propertyFieldsChangedListener.
     */
    private List<DocumentField> searchResultFields = Collections.emptyList();
    /**
     * Replaced as a whole by setDocumentsBeingDownloaded; deleteSelectedDocuments refuses to run
     * while any selected document is in it.
     */
    private final List<AnnotatedPluginDocument> documentsBeingDownloaded = new ArrayList<AnnotatedPluginDocument>();
    /**
     * True only while restoreSelectedDocuments runs, so changeSelection and
     * setSelectedDocumentsByUrn skip the unsaved-changes prompt while the table reselects its own
     * earlier selection.
     */
    private boolean restoringSelectedDocuments = false;
    private boolean isEditing;
    /**
     * View column index of the last mouse press recorded by mouseClickedAt; -1 until then or when
     * the press fell outside every column.
     */
    private int columnToEditWhenF2Pressed = -1;

    public DocumentTable(final MenuManager menuHelper, boolean isEditable, final MainFrameHelper mainFrameHelper, DocumentTablePanel documentTablePanel,
                         String uniqueID, PartiallyWritableDatabaseService partiallyWritableService) {
        // Must run on the event thread: checkMenuActions below reads the selection through a
        // method that asserts this.
        ActivityLog.info("Create documentTable " + uniqueID);
        this.menuHelper = menuHelper;
        editable = isEditable;
        this.mainFrameHelper = mainFrameHelper;
        this.documentTablePanel = documentTablePanel;
        uniqueId = uniqueID;
        this.partiallyWritableService = partiallyWritableService;
        // Attached to the table's initial selection model; createNewModel later moves the same
        // listener onto each fresh selection model it installs.
        selectionModel.addListSelectionListener(listSelectionListener);

        DocumentTransferHandler handler = new DocumentTransferHandler();
        setTransferHandler(handler);
        // Removing the drop target stops the table from receiving drag-and-drop drops directly,
        // while the transfer handler still serves copy, cut and paste.
        setDropTarget(null);
        pasteAliasAction = new PasteAliasAction(handler, this);
        // Field initializers run before the constructor body, so pasteAction already exists when
        // it is wrapped here.
        pasteWithoutAnnotationsAction = new PasteAction.PasteWithoutAnnotationsAction(handler, this, pasteAction);
        pasteReverseComplementAction = new PasteAction.PasteReverseComplementAction(handler, this);
        // With nothing selected this only sets action names and disabled states and never reads
        // rows, which matters because viewedDocuments is still null.
        checkMenuActions();

        clipboardListener = new ClipboardChangeListener(this);
        ClipboardReader.addClipboardListener(clipboardListener);

        // the table's own mouse handling is replaced by MouseHandler below
        for (MouseListener listener : getMouseListeners()) {
            removeMouseListener(listener);
        }
        for (MouseMotionListener listener : getMouseMotionListeners()) {
            removeMouseMotionListener(listener);
        }
        // Registered after the removal loop so tooltips keep working; getToolTipText below
        // supplies the text.
        ToolTipManager.sharedInstance().registerComponent(this);

        InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED);
        InputMap parentInputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).getParent();
        if (parentInputMap != null) {
            // These keystrokes are taken out of the inherited ancestor map so the look-and-feel's
            // default table actions for them no longer fire here.
            parentInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
            parentInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK));
            parentInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK));
            parentInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, InputEvent.CTRL_MASK));
            parentInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, InputEvent.CTRL_MASK));
        }

        ActionMap actionMap = getActionMap();
        // Delete, erase and restore start disabled; checkMenuActions enables them once documents
        // are selected.
        deleteAction.setEnabled(false);
        actionMap.put("deleteDocumentOrFolder", deleteAction);
        actionMap.put("delete", deleteAction);
        deletePermanentlyAction.setEnabled(false);
        actionMap.put("deleteDocumentOrFolderPermanently", deletePermanentlyAction);
        restoreFromDeletedItems.setEnabled(false);
        actionMap.put("openInNewWindow", new GeneiousAction("Open Document(s) in new window") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses the unresolved selection; openDocumentsInNewWindow follows aliases itself
                // and still hands the original documents to the new viewers panel.
                openDocumentsInNewWindow(DocumentTable.this.getViewersPanel().getSaveAction(),
                        DocumentTable.this.getSelectedDocumentsWithoutFollowingAliases(), menuHelper, DocumentTable.this.viewersPanel);
            }
        });

        String deletedItemsFolderId = DeletedItemsManager.getDeletedItemsId();
        // A null deleted-items id means no such folder exists, so no table is treated as one.
        isDeletedItemsFolder = deletedItemsFolderId != null && uniqueID.startsWith(deletedItemsFolderId);
        if (isDeletedItemsFolder) {
            actionMap.put("restoreFromDeletedItems", restoreFromDeletedItems);
        }

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only the unmodified edit key counts. It edits the column last clicked in the
                // selected row; when no column has been clicked (-1) or the cell is not editable,
                // the key falls through to the filter check.
                if (e.getKeyCode() == EDIT_TABLE_VALUE_KEYCODE && e.getModifiersEx() == 0) {
                    int selectedRow = getSelectedRow();
                    if (columnToEditWhenF2Pressed >= 0 && columnToEditWhenF2Pressed < getColumnCount()
                            && isCellEditable(selectedRow, columnToEditWhenF2Pressed)) {
                        editCellAt(selectedRow, columnToEditWhenF2Pressed);
                        e.consume();
                        return;
                    }
                }
                // typing a character starts filtering the documents
                if (e.getKeyCode() >= KeyEvent.VK_COMMA && e.getKeyCode() <= KeyEvent.VK_DIVIDE
                        && (e.getModifiersEx() == InputEvent.SHIFT_DOWN_MASK || e.getModifiersEx() == 0)) {
                    mainFrameHelper.focusDocumentFilter(e.getKeyChar());
                    e.consume();
                }
            }
        });

        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (!SystemUtilities.isMac()) {
            // Rows may be selected in several ranges, but outside Mac only one column is
            // selectable; getSelectedColumn reports none anyway.
            getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        setColumnSelectionAllowed(false);
        setAutoscrolls(false);
        setIntercellSpacing(new Dimension(0, 0));

        setTableHeader(new JTableHeader(columnModel) {
            private boolean headerCellRendererBroke = false;

            // Returns null when the column being dragged is no longer in the column model, which
            // happens when createNewModel rebuilds the columns during a header drag.
            @Override
            public TableColumn getDraggedColumn() {
                TableColumn draggedColumn = super.getDraggedColumn();
                boolean isInModel = false;
                TableColumnModel tableColumnModel = table.getColumnModel();
                for (int i = 0; i < tableColumnModel.getColumnCount(); i++) {
                    if (tableColumnModel.getColumn(i) == draggedColumn) {
                        isInModel = true;
                    }
                }
                return isInModel ? draggedColumn : null;
            }

            @Override
            public String getToolTipText(MouseEvent e) {
                Point point = e.getPoint();
                // A point right of the last column gives -1 and an empty tooltip.
                int viewIndex = columnModel.getColumnIndexAtX(point.x);
                if (viewIndex < 0) {
                    return "";
                }
                int modelIndex = columnModel.getColumn(viewIndex).getModelIndex();
                // The hint is looked up by model index, so it stays correct after columns are
                // reordered.
                return DocumentTable.this.tableModel.getColumnHint(modelIndex);
            }

            @Override
            public TableCellRenderer getDefaultRenderer() {
                // Once a header paint has failed, the plain renderer is used from then on; the
                // flag is never reset.
                if (headerCellRendererBroke) {
                    return new DefaultTableCellRenderer();
                }
                return super.getDefaultRenderer();
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                try {
                    super.paintComponent(graphics);
                } catch (NullPointerException e) {
                    // fall back to a plain renderer if the default one fails
                    headerCellRendererBroke = true;
                    repaint();
                }
            }
        });
        JTableHeader header = getTableHeader();

        tableSortingManager = new TableSortingManager(this, new Runnable() {
            @Override
            public void run() {
                // The chosen sort column is stored by name together with the reverse flag;
                // copyAndFilterAndSort reads them back from these preferences, so writing them
                // first and then scheduling the rebuild applies the new order.
                TablePreferences.writeSortColumn(getColumnPreferences(), TABLE_PREFS_NAME,
                        DocumentTable.this.tableModel.getColumnName(DocumentTable.this.tableSortingManager.getSortingColumn()));
                TablePreferences.writeSortReversed(getColumnPreferences(), TABLE_PREFS_NAME, DocumentTable.this.tableSortingManager.isSortReversed());
                startCopyFilterAndSortSoon();
            }
        }, false);
        // Placeholder until the first rebuild sets the sort column from preferences.
        tableSortingManager.setSortingColumn(0);
        header.setReorderingAllowed(true);
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setBackground(Color.WHITE);
        DocumentTableDefaults.apply(this);
        setSmallRows(ViewPreferences.isSmallDocumentTableRows());

        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    doHeaderPopup(getTableHeader(), e.getX(), e.getY());
                } else {
                    saveSelectedDocuments();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                headerDragScrolling = false;
                if (e.isPopupTrigger()) {
                    doHeaderPopup(getTableHeader(), e.getX(), e.getY());
                }
            }
        });
        header.addMouseMotionListener(new HeaderDragListener(this));

        // Typing does not start a cell edit; printable keys go to the document filter instead and
        // edits start with the edit key or MouseHandler.
        putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

        // Gets its viewers panel later through setViewersPanel, not here.
        mouseAdapter = new MouseHandler(this, menuHelper, editable);
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);

        // Enabled by setDocumentImporter once a writable importer is set.
        pasteAction.setEnabled(false);

        String tabActionKey = "tabAction";
        actionMap.put(tabActionKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Tab and Shift+Tab move focus out of the table through the focus cycle root
                // instead of stepping between cells.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getCurrentFocusCycleRoot().transferFocus();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), tabActionKey);

        String shiftTabActionKey = "shiftTabAction";
        actionMap.put(shiftTabActionKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getCurrentFocusCycleRoot().transferFocusBackward();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), shiftTabActionKey);

        // The "clearSelection" action is wrapped below, so Escape also asks about unsaved changes
        // first.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearSelection");
        if (!SystemUtilities.isMac()) {
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openInNewWindow");
        }

        // Standard clipboard key bindings run the table's own actions, which forward to
        // TransferHandler with this table as source.
        getActionMap().put("copy-to-clipboard", copyAction);
        getActionMap().put("cut-to-clipboard", cutAction);
        getActionMap().put("paste-from-clipboard", pasteAction);
        getActionMap().put("paste-as-alias", pasteAliasAction);
        getActionMap().put("paste-without-annotations", pasteWithoutAnnotationsAction);
        getActionMap().put("paste-reverse-complement", pasteReverseComplementAction);

        // Runs after every action above is in the map so the wrappers wrap the final entries.
        for (String actionMapKey : ACTIONS_THAT_CHANGE_SELECTION) {
            addUnsavedChangesCheckToAction(actionMapKey);
        }

        // Shows the lock state stored in preferences for this table's id.
        columnLockAction.setSelected(isColumnLocked());

        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Repainting the whole table on focus changes lets the rendering reflect the new
                // focus state.
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    /**
     * Wraps an existing action so that it only runs if the viewers panel has no unsaved changes
     * or the user agrees to discard/save them.
     */
    private void addUnsavedChangesCheckToAction(String actionMapKey) {
        // If viewersPanel.clear() returns true the original action still runs; with no unsaved
        // changes it runs at once. A key absent from the map is left unwrapped.
        final Action originalAction = getActionMap().get(actionMapKey);
        if (originalAction == null) {
            return;
        }
        getActionMap().put(actionMapKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (viewersPanel.hasUnsavedChanges() && !viewersPanel.clear()) {
                    return;
                }
                originalAction.actionPerformed(e);
            }
        });
    }

    public void mouseClickedAt(Point point) {
        // Remembered so the edit key can open an editor in the column the user last clicked.
        columnToEditWhenF2Pressed = columnAtPoint(point);
    }

    /**
     * Moves anchor and lead to the selected row closest to the given row so a following extend
     * starts from it. Ties keep the earlier row because the test is strict: selected {2, 8} and
     * row 5 gives distances 3 and 3, so row 2 wins. Does nothing if the row is already selected or
     * nothing is selected.
     */
    public void setSelectionAnchorToNearestTo(int row) {
        if (isRowSelected(row)) return;
        int[] rows = getSelectedRows();
        if (rows.length == 0) return;
        int nearestRow = rows[0];
        int nearestDistance = Integer.MAX_VALUE;
        for (int currentRow : rows) {
            if (Math.abs(currentRow - row) < nearestDistance) {
                nearestRow = currentRow;
                nearestDistance = Math.abs(currentRow - row);
            }
        }
        getSelectionModel().setAnchorSelectionIndex(nearestRow);
        getSelectionModel().setLeadSelectionIndex(nearestRow);
    }

    /**
     * Fired by selectionChanged after the set of selected documents really changes.
     */
    final public SimpleListenerManager selectionListeners = new SimpleListenerManager();

    /**
     * Null until the first reported change; used to skip reports that leave the same documents
     * selected.
     */
    private List<AnnotatedPluginDocument> previouslySelectedDocuments = null;

    boolean pendingSelectionChanged;
    private final ListSelectionListener listSelectionListener = new ListSelectionHandler(this);

    /**
     * A null list gives an empty set, so a first empty selection matches a null previous selection
     * and is not reported.
     */
    private static Set<URN> getUrns(List<AnnotatedPluginDocument> documents) {
        Set<URN> ret = new HashSet<URN>();
        if (documents != null) {
            for (AnnotatedPluginDocument document : documents) {
                ret.add(document.getURN());
            }
        }
        return ret;
    }

    private static boolean sameDocuments(List<AnnotatedPluginDocument> docs1, List<AnnotatedPluginDocument> docs2) {
        // Compares URN sets, so order and duplicates are ignored: [A, B] and [B, A, A] count as
        // the same selection.
        return getUrns(docs1).equals(getUrns(docs2));
    }

    final void selectionChanged() {
        List<AnnotatedPluginDocument> documents = getSelectedDocumentsWithoutFollowingAliases();

        if (sameDocuments(documents, previouslySelectedDocuments)) {
            return;
        }

        checkMenuActions();


        // Scrolls to the lead row only when the selection is not empty and did not shrink: going
        // from 2 to 3 documents scrolls, going from 3 to 1 does not.
        if (documents.size() > 0 && (previouslySelectedDocuments == null || documents.size() >= previouslySelectedDocuments.size())) {
            // Uses the last column's cell only for its row bounds; x and width are then replaced
            // so only vertical scrolling happens.
            Rectangle rectToShow = getCellRect(selectionModel.getLeadSelectionIndex(), getColumnCount() - 1, true);
            rectToShow.x = getVisibleRect().x;  //keep the current horizontal scroll position
            rectToShow.width = getVisibleRect().width;
            scrollRectToVisible(rectToShow);
        }

        previouslySelectedDocuments = documents;

        selectionListeners.fire();
    }

    final void checkMenuActions() {
        List<AnnotatedPluginDocument> selectedDocs = getSelectedDocumentsWithoutFollowingAliases();
        int numDocs = selectedDocs.size();

        // Labels follow the count: one document gives "Delete Document", two or more give "Delete
        // Documents".
        deleteAction.setName("Delete Document" + (numDocs > 1 ? "s" : ""));
        deletePermanentlyAction.setName("Erase Document" + (numDocs > 1 ? "s" : "") + " Permanently...");

        if (numDocs > 0) {
            copyAction.setEnabled(true);

            // Editable tables allow cut, delete and erase, and restore only in the deleted-items
            // folder.
            if (editable) {
                cutAction.setEnabled(true);
                deleteAction.setEnabled(true);
                deletePermanentlyAction.setEnabled(true);
                restoreFromDeletedItems.setEnabled(isDeletedItemsFolder);
            } else {
                // A read-only table may still delete when the partially writable service accepts
                // this exact selection; cut stays off in this case.
                if (partiallyWritableService != null && partiallyWritableService.canDeleteDocuments(new ArrayList<AnnotatedPluginDocument>(selectedDocs))) {
                    cutAction.setEnabled(false);
                    deleteAction.setEnabled(true);
                    deletePermanentlyAction.setEnabled(true);
                    restoreFromDeletedItems.setEnabled(false);
                } else {
                    cutAction.setEnabled(false);
                    deleteAction.setEnabled(false);
                    deletePermanentlyAction.setEnabled(false);
                    restoreFromDeletedItems.setEnabled(false);
                }
            }
        } else {
            copyAction.setEnabled(false);
            cutAction.setEnabled(false);
            deleteAction.setEnabled(false);
            deletePermanentlyAction.setEnabled(false);
        }

        // Paste variants follow the current clipboard contents.
        ClipboardReader.updatePasteActions(pasteWithoutAnnotationsAction, pasteReverseComplementAction);

        pasteAliasAction.setEnabled(true);
    }

    @Override
    public int[] getSelectedRows() {
        // Any index at or beyond the model's row count is dropped with a warning. For example,
        // rows {1, 4, 7} with 5 model rows return {1, 4}; the first pass counts survivors so the
        // result array has the exact size.
        Utils.assertIsDispatchThread();
        int[] rows = super.getSelectedRows();
        int rowCount = 0;
        int rowModelCount = getModel().getRowCount();
        for (int row : rows) {
            if (row >= rowModelCount) {
                ActivityLog.warning("JTable says row " + row + " is selected, but table size is only " + rowModelCount + "). " +
                        "Correcting JTable's (or glazed lists) bug");
            } else {
                rowCount++;
            }
        }
        int i = 0;
        int[] ret = new int[rowCount];
        for (int row : rows) {
            if (row < rowModelCount) {
                ret[i++] = row;
            }
        }
        return ret;
    }

    public void doPopup(final JComponent invoker, final int x, final int y) {
        // Posted to the event queue so the popup is built after the current event has finished.
        Utils.invokeLaterReal(new PopupRunnable(this, x, y, invoker));
    }

    /**
     * Copies one column for all selected rows, one value per line with no trailing newline: values
     * "a", null, "c" become "a\n\nc". The column is the one under the given point.
     */
    final void copyCellContents(final Point point) {
        StringBuilder builder = new StringBuilder();

        int i = 0;
        for (int row : getSelectedRows()) {
            final Object object = getValueAt(row, columnAtPoint(point));
            builder.append(object != null ? object : "");

            if (i++ < getSelectedRowCount()-1) {
                builder.append("\n");
            }
        }
        Utils.setClipboardContents(new StringSelection(builder.toString()), 0L, "");
    }

    /**
     * True when any selected document's unread flag differs from the argument; with read=true it
     * reports whether any selected document is already read. An empty selection gives false.
     */
    final boolean isReadStatusInSelection(boolean read) {
        for(AnnotatedPluginDocument doc : getSelectedDocumentsWithoutFollowingAliases()) {
            if(doc.isUnread() != read)
                return true;
        }
        return false;
    }

    final void addPopupActions(Collection<GeneiousAction> actions, JPopupMenu menu) {
        for (GeneiousAction action : actions) {
                // Disabled actions are still shown when their class name marks them as a standard
                // or toggle wrapper; everything shown must also be flagged for popup menus.
                if ((action.isEnabled() || action.getClass().getName().contains("StandardGeneiousActionWrapper") || action.getClass().getName().contains("ToggleActionWrapper")) && action.isInPopupMenu()) {
                    menu.add((Component) action.asMenuItem());
                }
        }
    }

    private final GeneiousAction deletePermanentlyAction = new GeneiousAction("Erase Document Permanently") {
        public void actionPerformed(ActionEvent e) {
            deleteSelectedDocuments(true);
        }
    };

    final GeneiousAction deleteAction = new GeneiousAction("Delete Document") {
        public void actionPerformed(ActionEvent e) {
            deleteSelectedDocuments(false);
        }
    };

    final GeneiousAction restoreFromDeletedItems = new GeneiousAction(DeletedItemsManager.RESTORE_LABEL) {
        @Override
        public void actionPerformed(ActionEvent e) {
            DeletedItemsManager.restoreDocuments(getSelectedDocumentsWithoutFollowingAliases());
        }
    };

    /**
     * Decides between erasing and moving to deleted items, confirms with the user, then runs the
     * work as a DeleteDocumentsTask.
     */
    private void deleteSelectedDocuments(boolean delete) {
        final AtomicReference<List<AnnotatedPluginDocument>> selectedDocsReference =
                new AtomicReference<List<AnnotatedPluginDocument>>(getSelectedDocumentsWithoutFollowingAliases());

        // Any selected document still being downloaded blocks the whole delete with a non-modal
        // notice.
        if (!documentsBeingDownloaded.isEmpty()) {
            for (AnnotatedPluginDocument doc : selectedDocsReference.get()) {
                if (documentsBeingDownloaded.contains(doc)) {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Cannot Delete", null, Dialogs.DialogIcon.INFORMATION);
                    options.setModal(false);
                    Dialogs.showDialog(options, "Some or all of the documents cannot be deleted because their full documents are currently being downloaded." +
                            "\n\nTo delete these documents you must first cancel the download.");
                    return;
                }
            }
        }

        boolean wellActuallyDelete;
        try {
            // Deleting documents that are already in deleted items erases them; a lookup failure
            // shows an error and aborts.
            wellActuallyDelete = delete || DeletedItemsManager.isInDeletedItems(selectedDocsReference.get());
        } catch (DatabaseServiceException e1) {
            ErrorUtilities.displayExceptionMessage("Failed to delete documents", e1);
            return;
        }

        final boolean deleteFromTable;
        if (wellActuallyDelete) {
            int selectedDocumentCount = getSelectedRowCount();
            // Recounts the selected rows; with none selected nothing is confirmed or deleted.
            if (selectedDocumentCount == 0) return;

            String message;
            // For a partially writable service the message is a general warning; otherwise it
            // names one document or the number selected.
            if (partiallyWritableService != null) {
                message = "<html><h2>WARNING!</h2>" +
                        "Erasing will permanently remove this data from the database. This cannot be undone." +
                        "</html>";
            } else {
                if (selectedDocumentCount == 1) {
                    message = "<html><b>Are you sure you want to permanently erase this document?</b><br><br>" +
                            "This document cannot be recovered once erased.</html>";
                } else {
                    message = "<html><b>Are you sure you want to permanently erase these " + getSelectedRowCount() + " documents?</b><br><br>" +
                            "These documents cannot be recovered once erased.</html>";
                }
            }

            String confirmErase = "Erase";
            String cancel = "Cancel";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{confirmErase, cancel}, "Confirm Erase", null, Dialogs.DialogIcon.WARNING);
            if (partiallyWritableService != null) {
                // Erase is confirmed only if the returned button equals the Erase label; closing
                // the dialog counts as Cancel.
                options.setDefaultButton(cancel);
            }
            deleteFromTable = confirmErase.equals(Dialogs.showDialog(options, message));

        } else {
            deleteFromTable = DeletedItemsManager.confirmMoveToDeletedItems(selectedDocsReference.get().size(), "document");
        }

        if (deleteFromTable) {
            // Only a move to deleted items asks the viewers panel to save or discard edits; if the
            // user cancels, nothing is deleted.
            if (!wellActuallyDelete && !viewersPanel.clear()) {  // ask user if he wants to save.
                return;
            }
            clearSelection();  // make sure that the document editor knows its document has disappeared so that it does not bug user to save changes.
            final PrioritizedTask deleteTask = new DeleteDocumentsTask(this, "Deleting Documents", "Delete documents", PrioritizedTask.NORMAL, wellActuallyDelete, selectedDocsReference);
            // The task gets the selection captured at the start, not the now-cleared table
            // selection.
            TaskScheduler.runImmediately(deleteTask);
        }
    }

    public void setDocumentsBeingDownloaded(List<AnnotatedPluginDocument> documentsBeingDownloaded) {
        // Copies the list so later changes to the caller's list do not affect the delete check.
        this.documentsBeingDownloaded.clear();
        this.documentsBeingDownloaded.addAll(documentsBeingDownloaded);
    }

    /**
     * Moves to the next unread row below the last selected row, or above the first, wrapping
     * around and testing the start row last. With 5 rows and row 3 selected, going down tests 4,
     * 0, 1, 2, 3. With nothing selected the start is row 0; if no row is unread the selection is
     * left as it was.
     */
    public void nextUnreadDocument(boolean directionDown) {
        if(getRowCount() == 0) return;
        int[] selRows = getSelectedRows();
        if(selRows.length == 0) selRows = new int[] { 0 };
        int startRow = directionDown ? selRows[selRows.length-1] : selRows[0];
        int selRow = startRow + (directionDown ? 1 : -1);  // select the next row

        if(selRow < 0) selRow = getRowCount()-1;
        else if(selRow >= getRowCount()) selRow = 0;
        while(true) {
            if(getDocument(selRow).isUnread()) {
                changeSelection(selRow, false, false);
                return;
            }
            if(selRow == startRow) break;
            selRow += (directionDown ? 1 : -1);
            if(selRow < 0) selRow = getRowCount()-1;
            else if(selRow >= getRowCount()) selRow = 0;
        }
    }

    final Action unreadAction = new AbstractAction("Mark Document Unread") {
        public void actionPerformed(ActionEvent e) {
            changeReadStatus(false);
        }
    };

    final Action readAction = new AbstractAction("Mark Document Read") {
        public void actionPerformed(ActionEvent e) {
            changeReadStatus(true);
        }
    };

    final Action copyAction = new AbstractAction("Copy") {
        public void actionPerformed(ActionEvent e) {
            // The copy, cut and paste actions are fired with this table as the event source so
            // TransferHandler works on this table's handler.
            TransferHandler.getCopyAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "copy"));
        }
    };

    final Action cutAction = new AbstractAction("Cut") {
        public void actionPerformed(ActionEvent e) {
            TransferHandler.getCutAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "cut"));
        }
    };

    final Action pasteAction = new AbstractAction("Paste") {
        public void actionPerformed(ActionEvent e) {
            TransferHandler.getPasteAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "paste"));
        }
    };

    /**
     * Null while unset or when the last importer offered was read-only; importDocuments then does
     * nothing.
     */
    private WritableDatabaseService importer;

    public void importDocuments(DocumentListSelection documents, DocumentImporter.DuplicateNamePolicy giveDocumentsUniqueNames) {
        if(importer != null)
            documents.transferTo(importer, giveDocumentsUniqueNames);
    }

    public WritableDatabaseService getImporter() {
        return importer;
    }

    /**
     * The importer must not be null. A read-only importer disables the three paste variants,
     * clears the stored importer and leaves plain paste unchanged; a writable one is stored,
     * enables paste and marks the table with the "tableIsLocal" client property.
     */
    public void setDocumentImporter(WritableDatabaseService importer) {
        pasteAliasAction.setEnabled(!importer.isReadOnly());
        pasteWithoutAnnotationsAction.setEnabled(!importer.isReadOnly());
        pasteReverseComplementAction.setEnabled(!importer.isReadOnly());

        if(importer.isReadOnly()) {
            this.importer = null;
            return;
        }

        this.importer = importer;


        pasteAction.setEnabled(true);
        Utils.assertIsDispatchThread();

        putClientProperty("tableIsLocal", true);
    }

    public void recreateColumnModel() {
        // Column changes are applied by a full rebuild, which creates the columns again from a new
        // model.
        startCopyFilterAndSortSoon();
    }


    /**
     * Runs on the event thread. Properties are set before the document is added to the list.
     */
    public void addDocument(final AnnotatedPluginDocument document, final Map<String, Object> properties, final boolean selectIt) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                if (properties != null) {
                    documentList.setProperties((AnnotatedDocument) document, properties);
                }
                documentList.addDocument((AnnotatedDocument) document);
                // The search scans only the rows now installed; those change only when
                // createNewModel later installs a rebuilt list, so a document that is not shown
                // yet is not selected here.
                if(selectIt) {
                    int size = getFilteredDocumentCount();
                    for(int i=0; i<size; i++) {
                        AnnotatedPluginDocument candidate = getDocument(i);
                        if(document.equals(candidate)) {
                            ActivityLog.info("found document at index " + i);
                            DocumentTable.this.changeSelection(i, false, false);
                            break;
                        }
                    }
                }
            }
        });
    }

    public void setViewersPanel(SplittableViewersPanel viewersPanel) {
        this.viewersPanel = viewersPanel;
        // MouseHandler needs the same panel to check for unsaved edits.
        mouseAdapter.setViewersPanel(viewersPanel);
    }


    public void servicePanelSelected() {
        // Called when this table's panel becomes active: reapplies stored column layout, rebuilds
        // if the model reports a change, and picks up a row-height preference changed elsewhere.
        restoreColumnPreferences();
        if (tableModel != null && tableModel.hasChanged()) {
            recreateColumnModel();
        }
        boolean newSmallRows = ViewPreferences.isSmallDocumentTableRows();
        if (newSmallRows != smallRows) {
            setSmallRows(newSmallRows);
        }
    }

    protected void setExtraProperties(final List<DocumentField> searchResultFields) {
        this.searchResultFields = searchResultFields;
    }

    final List<ListSelectionListener> listSelectionListeners = new ArrayList<ListSelectionListener>();
    /**
     * Must be called on the event thread.
     */
    public void addListSelectionListener(ListSelectionListener listSelectionListener) {
        Utils.assertIsDispatchThread();
        listSelectionListeners.add(listSelectionListener);
    }

    public void goToAliasSource() {
        AnnotatedPluginDocument selectedDocumentIfItIsAnAlias = getSelectedDocumentIfItIsAnAlias();

        if(selectedDocumentIfItIsAnAlias != null) {
            // Selects the target of the alias anywhere in the application by URN, which may switch
            // to another folder's table.
            final AnnotatedPluginDocument aliasedDocument = AliasDocument.followAlias(selectedDocumentIfItIsAnAlias);
            DocumentUtilities.selectDocument(aliasedDocument.getURN());
        }
    }

    final AnnotatedPluginDocument getSelectedDocumentIfItIsAnAlias() {
        final List<AnnotatedPluginDocument> documents = getSelectedDocumentsWithoutFollowingAliases();
        // Null unless exactly one document is selected and it is an alias.
        return documents.size() == 1 && AliasDocument.isAlias(documents.get(0)) ? documents.get(0) : null;
    }

    /**
     * Menu toggle for one column, identified by its field code.
     */
    class ShowHeaderAction extends GeneiousAction.ToggleAction {
        final String code;
        private final String name;

        public ShowHeaderAction(String code, String name) {
            super(new GeneiousActionOptions(name).setInPopupMenu(true, 0.3));
            this.code = code;
            this.name = name;
        }

        @Override
        public void actionToggled(ActionEvent e, boolean newState) {
            List<Field> columns = tableModel.getVisibleColumns();
            // The new state is the opposite of what the model currently shows, not the toggle's
            // own state, so menu and model cannot drift apart.
            boolean isSelected = Field.getFieldCodes(columns).contains(code);
            tableModel.setColumnVisible(code, name, !isSelected);
            startCopyFilterAndSortSoon();
        }
    }

    private String getColumnLockedKey() {
        String columnKey = "lockColumn" + uniqueId;
        // Preferences keys are limited to 80 characters, so only the last 80 characters are kept:
        // a 100-character id makes a 110-character key and the first 30 characters are dropped.
        if (columnKey.length() > 80) {
            columnKey = columnKey.substring(columnKey.length() - 80, columnKey.length());
        }
        return columnKey;
    }

    private void setColumnLocked(boolean lockColumns, boolean loadedTemplate) {
        // The flag is written first because getColumnPreferences checks it to pick the node;
        // saving after locking therefore writes the per-table node, while unlocking reads the
        // shared layout back.
        getPrefs().putBoolean(getColumnLockedKey(), lockColumns);
        DocumentTableModel.setColumnLocked(uniqueId, lockColumns, !loadedTemplate);
        columnLockAction.setSelected(lockColumns);
        if (lockColumns) {
            saveColumnPreferences();
        } else {
            restoreColumnPreferences();
        }
        recreateColumnModel();
    }

    private boolean isColumnLocked() {
        return getPrefs().getBoolean(getColumnLockedKey(), false);
    }

    private void refreshColumnActions() {
        menuHelper.getStandardActions().setTableColumnActions(getTableColumnActions());
    }

    private final GeneiousAction.ToggleAction columnLockAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Lock Columns").setInPopupMenu(true, 0.01)) {
        public void actionToggled(ActionEvent e, boolean toggleValue) {
            // Uses the toggle's state after the click.
            setColumnLocked(isSelected(), false);
        }
    };

    /**
     * Built fresh on each call so template lists and column toggles match the current model; most
     * entries are disabled until a model exists.
     */
    public List<GeneiousAction> getTableColumnActions() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(columnLockAction);
        columnLockAction.setEnabled(tableModel != null);
        actions.add(getSavedColumnStatesAction());
        NordedexAction saveCurrentAsAction = new NordedexAction(new GeneiousActionOptions("Save Current State...").setInPopupMenu(true, 0.03)) {
            public void actionDone(ActionEvent e) {
                String name = Dialogs.showTextFieldDialog("Name of this template:", "My Template", "New Column Template", null);
                // Null means the user cancelled the name dialog.
                if (name == null) {
                    return;
                }
                //need this to check that there isn't an existing template with the same name.
                String[] templateNames = getColumnTemplates();
                Preferences templatePrefNode = getTemplatePrefs();
                for (String templateName : templateNames) {
                    // Names match without case; if the user agrees to replace, the old template's
                    // values are cleared before the new ones are written.
                    if (templateName.equalsIgnoreCase(name)) {
                        boolean replace = Dialogs.showYesNoDialog("This template already exists, do you wish to replace it?", "Template Already Exists", null, Dialogs.DialogIcon.QUESTION);
                        if (!replace) {
                            return;
                        }
                        try {
                            templatePrefNode.node(name).clear();
                        } catch (BackingStoreException e1) {
                            ErrorUtilities.handleException(e1);
                            return;
                        }
                    }
                }
                Preferences template = null;
                try {
                    template = templatePrefNode.node(name);
                } catch (IllegalArgumentException ex) {
                    // name not valid as preferences node.
                    ErrorUtilities.handleException(ex);
                    // The chosen name cannot be used as a preferences node name, so nothing is
                    // saved.
                    return;
                }
                saveColumnPreferences(template);

                boolean lockColumns = isColumnLocked();

                // The model keeps its own copy of the column state under the same name as the
                // preference node.
                tableModel.saveColumnState(name);

                boolean loadTemplate = false;
                if (!lockColumns) {
                    // Asks only when columns are not already locked, because using the template
                    // locks them.
                    loadTemplate = Dialogs.showYesNoDialog("Do you wish to use the newly created template for this folder?\n\nDoing so will lock the column ordering of this folder.",
                            "Use New Template?", null, Dialogs.DialogIcon.QUESTION);
                }

                if (loadTemplate) {
                    tableModel.loadColumnState(name);
                    setColumnLocked(true, true);
                    // Reads the layout back from the template node just written, so the table
                    // matches the template exactly.
                    restoreColumnPreferences(template);
                }

                // Rebuilds the column actions so the new template appears in the load submenu.
                refreshColumnActions();


            }
        };
        saveCurrentAsAction.setEnabled(tableModel != null);
        actions.add(saveCurrentAsAction);
        actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.2));

        GeneiousAction.ToggleAction smallRowsAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Small Rows").setInPopupMenu(true, 0.01)) {
            public void actionToggled(ActionEvent e, boolean toggleValue) {
                // Only stores the preference; servicePanelSelected applies the new row height when
                // it sees the change.
                ViewPreferences.setSmallDocumentTableRows(isSelected());
            }
        };
        smallRowsAction.setSelected(ViewPreferences.isSmallDocumentTableRows());
        actions.add(smallRowsAction);
        final List<GeneiousAction> headerActions = new ArrayList<GeneiousAction>();
        if (tableModel != null) {
            final Vector<DocumentField> allFields = new Vector<DocumentField>();
            final Vector<DocumentField> selectedFields = new Vector<DocumentField>();
            List<Field> allColumns = tableModel.getAllColumns();
            List<Field> columns = tableModel.getVisibleColumns();
            for (Field column : allColumns) {
                // Fields for the chooser are all typed as String; they are only used to show names
                // and carry codes.
                DocumentField field = new DocumentField(column.getName(), column.getDescription(), column.getCode(), String.class, column.isVisibleByDefault(), column.isValueEditable());
                GeneiousAction.ToggleAction action = new ShowHeaderAction(column.getCode(), column.getName());
                boolean isSelected = columns.contains(column);
                action.setSelected(isSelected);
                if (column.getCode().equals(DocumentField.NAME_FIELD.getCode())) {
                    // The Name column cannot be hidden; the chooser below marks it required for
                    // the same effect.
                    action.setEnabled(false);
                }
                allFields.add(field);
                if (isSelected) {
                    selectedFields.add(field);
                }
                headerActions.add(action);
            }
            // Header labels in current view order; selected fields are sorted by position in this
            // list, so the chooser lists them in the order the table shows. A field whose name is
            // not a header gets index -1 and sorts first.
            List<String> headerNames = Collections.list(getColumnModel().getColumns()).stream().map(it -> it.getHeaderValue().toString()).collect(Collectors.toList());
            Collections.sort(selectedFields, new Comparator<DocumentField>() {
                public int compareByColumnOrder(DocumentField field1, DocumentField field2) {
                    int i1 = headerNames.indexOf(field1.getName());
                    int i2 = headerNames.indexOf(field2.getName());

                    return Integer.compare(i1, i2);
                }

                @Override
                public int compare(DocumentField field1, DocumentField field2) {
                    return compareByColumnOrder(field1, field2);
                }
            });
            Collections.sort(headerActions, new Comparator<GeneiousAction>() {
                public int compareByName(GeneiousAction a1, GeneiousAction a2) {
                    // Column toggles are listed by name using StringComparison rather than raw
                    // string order.
                    return StringComparison.compare(a1.getName(), a2.getName());
                }

                @Override
                public int compare(GeneiousAction a1, GeneiousAction a2) {
                    return compareByName(a1, a2);
                }
            });
            actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.2));
            actions.add(new GeneiousAction("Manage Columns...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FieldChooserPanel panel = new FieldChooserPanel(allFields, selectedFields, true);
                    panel.addRequiredField(DocumentField.NAME_FIELD);
                    panel.setPreferredSize(new Dimension(400, 500));
                    boolean ok = Dialogs.showOkCancelDialog(panel, "Manage Columns", DocumentTable.this, Dialogs.DialogIcon.NO_ICON);
                    if (ok) {
                        List<DocumentField> newSelectedFields = panel.getSelectedFields();
                        // Every known column is set shown or hidden, so columns removed in the
                        // chooser are hidden as well.
                        for (DocumentField field : allFields) {
                            boolean selected = newSelectedFields.contains(field);
                            tableModel.setColumnVisible(field.getCode(), field.getName(), selected);
                        }
                        String[] columnNames = new String[newSelectedFields.size()];
                        for (int i = 0; i < newSelectedFields.size(); i++) {
                            columnNames[i] = newSelectedFields.get(i).getName();
                        }
                        // The order chosen in the chooser is stored by column name and applied by
                        // the rebuild started next.
                        TablePreferences.writeColumnOrder(getColumnPreferences(), TABLE_PREFS_NAME, columnNames);
                        startCopyFilterAndSortSoon();
                        return;
                    }
                }
            }.setInPopupMenu(true, 0.22));
            actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.25));
            actions.addAll(headerActions);
        }
        return actions;
    }

    private GeneiousAction.SubMenu getSavedColumnStatesAction() {
        final List<GeneiousAction> loadTemplateActions = new ArrayList<GeneiousAction>();
        // Not shown in popups; the submenu is offered through the column actions list.
        GeneiousAction.SubMenu loadTemplateSubMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Load Column State").setInPopupMenu(false, 0.02), new ArrayList<GeneiousAction>());

        final String[] templateNames = getColumnTemplates();
        for (String templateName : templateNames) {
            GeneiousAction loadTemplateAction = new GeneiousAction(templateName) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Action.NAME holds the label given to the constructor, which is the template
                    // name.
                    String templateName = (String) getValue("Name");
                    tableModel.loadColumnState(templateName);
                    setColumnLocked(true, true);
                    // Loads the model state, locks columns, then applies the template's widths and
                    // order from its preference node.
                    restoreColumnPreferences(getTemplatePrefs().node(templateName));
                    refreshColumnActions();

                }
            };
            loadTemplateAction.setEnabled(tableModel != null);
            loadTemplateActions.add(loadTemplateAction);
        }
        NordedexAction deleteTemplateAction = new NordedexAction(new GeneiousActionOptions("Delete Column State...").setInPopupMenu(true, 0.99)) {
            public void actionDone(ActionEvent e) {
                // Reading templateNames[0] is reached only when at least one template exists,
                // because the action is disabled when the list is empty.
                String templateName = Dialogs.showComboBoxDialog("Choose column state to delete:", templateNames, templateNames[0], "Delete Column State", null);
                if (templateName == null) {
                    return;
                }
                Preferences templatePrefNode = null;
                try {
                    templatePrefNode = getTemplatePrefs();
                    templatePrefNode.node(templateName).removeNode();
                    // Flush writes the removal to the backing store; a failure is reported and the
                    // menu is still rebuilt.
                    templatePrefNode.flush();
                } catch (BackingStoreException e1) {
                    ErrorUtilities.handleException(e1);
                }
                refreshColumnActions();
            }
        };
        if (templateNames.length == 0) {
            deleteTemplateAction.setEnabled(false);
        } else {
            loadTemplateActions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.95));
        }
        loadTemplateActions.add(deleteTemplateAction);
        loadTemplateSubMenu.setSubMenuActions(loadTemplateActions);
        return loadTemplateSubMenu;
    }

    public void doHeaderPopup(final Component invoker, final int x, final int y) {
        // Built from getTableColumnActions each time so it reflects the current model.
        JPopupMenu menu = GuiUtils.makePopup(getTableColumnActions(), Integer.MAX_VALUE);
        menu.show(invoker, x, y);
    }

    private String[] getColumnTemplates() {
        try {
            // Each child node of the "saved" node is one template; a backing store failure yields
            // no templates.
            return getTemplatePrefs().childrenNames();
        } catch (BackingStoreException e1) {
            ErrorUtilities.handleException(e1);
        }
        return new String[0];
    }

    private static Preferences getTemplatePrefs() {
        return getPrefs().node("saved");
    }

    private final SimpleListenerManager viewedDocumentsChangedListeners = new SimpleListenerManager();

    public void addViewedDocumentsChangedListener(SimpleListener listener) {
        viewedDocumentsChangedListeners.add(listener);
    }

    private final SimpleListener propertyFieldsChangedListener = new SimpleListener() {
        // Takes the list's default sort field without a rebuild and its search-result fields; both
        // are used by the next rebuild.
        public void objectChanged() {
            setDefaultSortingField(documentList.getDefaultSortingField(), false);
            setExtraProperties(documentList.getSearchResultPropertyFields());
        }
    };

    public void setDocumentList(DocumentList documentList, boolean maintainSelection) {
        if (importer != null) ActivityLog.info("setting document list: " + importer.getName());

        // Pending URNs are dropped only once a model has been installed.
        if (viewedDocuments != null) pendingSelectedDocuments.clear();
        Utils.assertIsDispatchThread();
        if (documentList == null) {
            // With assertions off a null list becomes an empty MemoryDocumentList, so the table
            // still works.
            assert false : "setting null document list";
            documentList = new MemoryDocumentList();
        }

        // The document listener moves from the old list to the new one so only the shown list
        // reports changes.
        if (getDocuments() != null) getDocuments().removeDocumentListener(documentListListener);
        documentList.addDocumentListener(documentListListener);

        // The selection is saved before clearing it; restoring it at the end puts URNs not yet
        // shown into pendingSelectedDocuments, which createNewModel applies once the rebuilt rows
        // arrive.
        if (maintainSelection) saveSelectedDocuments();
        clearSelection();

        if(this.documentList != null) {
            this.documentList.removePropertyFieldsChangedListener(propertyFieldsChangedListener);
        }
        this.documentList = documentList;
        documentList.addPropertyFieldsChangedListener(propertyFieldsChangedListener);
        // Called once at once so the default sort field and extra fields of the new list are in
        // place before the rebuild is scheduled.
        propertyFieldsChangedListener.objectChanged();

        ActivityLog.info("creating new text match editor");

        clearSelection();

        startCopyFilterAndSortSoon();
        ActivityLog.info("done setting, restoring");
        if (maintainSelection) {
            restoreSelectedDocuments();
        }
    }


    final void startCopyFilterAndSortSoon() {
        // Runs startCopyFilterAndSort through CallSoon with a delay of 0.
        CallSoon.add(startCopyFilterAndSort, 0, false);
    }

    /**
     * Guards needToCopyAndFilterAndSort and copyAndFilterAndSortThreadRunning so at most one
     * rebuild thread exists.
     */
    private final Object copyFilterAndSortThreadStatusLock = new Object();
    private boolean copyAndFilterAndSortThreadRunning = false;
    private boolean needToCopyAndFilterAndSort = false;

    private final Runnable startCopyFilterAndSort = new Runnable() {
        public void run() {
            synchronized (copyFilterAndSortThreadStatusLock) {
                // Setting the flag while a thread is running makes that thread do one more pass
                // instead of starting a second thread.
                needToCopyAndFilterAndSort = true;

                tableSortingManager.setRebuilding(false);

                if (!copyAndFilterAndSortThreadRunning) {
                    copyAndFilterAndSortThreadRunning = true;

                    Thread t = new Thread(copyFilterAndSortThread, "DocumentTableCopyFilterAndSort");
                    t.start();
                }
            }
        }
    };

    private final Runnable copyFilterAndSortThread = new Runnable() {
        public void run() {
            Utils.assertIsNotDispatchThread();

            // Clears the flag before each pass and checks it afterwards; requests that arrive
            // during a pass cause exactly one more pass, so five requests during one pass lead to
            // one extra pass, not five.
            while (true) {
                synchronized (copyFilterAndSortThreadStatusLock) {
                    needToCopyAndFilterAndSort = false;
                }

                copyAndFilterAndSort();

                synchronized (copyFilterAndSortThreadStatusLock) {
                    // Marking the thread stopped inside the same lock that requests take means a
                    // later request always sees it stopped and starts a new thread.
                    if (!needToCopyAndFilterAndSort) {
                        copyAndFilterAndSortThreadRunning = false;
                        break;
                    }
                }
            }
        }
    };

    /**
     * Results handed from the rebuild thread to createNewModel under pendingDocumentsToViewLock; a
     * later pass overwrites an earlier one, so createNewModel installs the newest result.
     */
    private DocumentTableModel pendingTableModel;
    private int pendingSortingColumn;
    private boolean pendingSortingColumnReverse;
    private List<AnnotatedPluginDocument> pendingDocumentsToView = null;
    private int pendingUnfilteredDocumentCount = 0;
    private int unfilteredDocumentCount = 0;
    private final Object pendingDocumentsToViewLock = new Object();

    private static final String TABLE_PREFS_NAME = "table";

    /**
     * Runs on the rebuild thread, never the event thread.
     */
    private void copyAndFilterAndSort() {
        Utils.assertIsNotDispatchThread();

        //copy the document list, then perform filtering and sorting on the copy

        DocumentList list = documentList;
        List<AnnotatedPluginDocument> docs;
        DocumentPropertyMap summaryProperties;
        if(list != null) {
            // Both of the list's locks are held only while copying the list and its property map;
            // filtering and sorting then work on the copy.
            list.getReadBlockingLock().lock();
            list.getReadWriteLock().readLock().lock();
            try {
                docs = new ArrayList<AnnotatedPluginDocument>(list);
                summaryProperties = list.getPropertyProviderCopy();
            } finally {
                list.getReadWriteLock().readLock().unlock();
                list.getReadBlockingLock().unlock();
            }
        } else {
            docs = Collections.emptyList();
            summaryProperties = new DocumentPropertyMap();
        }

        tableSortingManager.setRebuilding(true);

        //filter
        List<AnnotatedPluginDocument> docsToView = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument doc : docs) {
            // Filtering tests the document an alias points to, but the alias itself is kept as the
            // row.
            AnnotatedPluginDocument aliased = AliasDocument.followAlias(doc);
            if (matchesFilter(aliased)) {
                docsToView.add(doc);
            }
        }

        // The model is built from the full unfiltered list and then given the filtered, sorted
        // rows.
        DocumentTableModel tableModel = new DocumentTableModel(docs, searchResultFields, defaultSortingField, summaryProperties, isColumnLocked(), uniqueId, partiallyWritableService, editable, isDeletedItemsFolder);

        String sortingColumnName = TablePreferences.readSortColumn(getColumnPreferences(), TABLE_PREFS_NAME);
        boolean reverseSorting = TablePreferences.readSortReversed(getColumnPreferences(), TABLE_PREFS_NAME);

        // The stored sort column is looked up by name. If that column does not exist, the table
        // sorts by "Name" in normal order; if that is also missing, by column 0.
        int sortingColumn = tableModel.getColumnIndex(sortingColumnName);
        if (sortingColumn < 0) {
            sortingColumn = tableModel.getColumnIndex("Name");
            reverseSorting = false;
        }
        if (sortingColumn < 0) {
            sortingColumn = 0;
        }

        //sort
        if (docsToView.size() > 1) {
            final Comparator<Object> columnComparator = tableModel.getColumnComparator(sortingColumn);
            final boolean reverse = reverseSorting;
            // Each document's sort value and name are computed once before sorting, so the
            // comparator only does map lookups.
            final Map<AnnotatedPluginDocument, Object> values = new HashMap<AnnotatedPluginDocument, Object>();
            final Map<AnnotatedPluginDocument, String> names = new HashMap<AnnotatedPluginDocument, String>();
            for (AnnotatedPluginDocument doc : docsToView) {
                AnnotatedPluginDocument aliased = AliasDocument.followAlias(doc);
                values.put(doc, tableModel.getColumnValue(aliased, doc, sortingColumn));
                names.put(doc, aliased.getName());
            }
            Comparator<AnnotatedPluginDocument> comparator = new Comparator<AnnotatedPluginDocument>() {
                public int compare(AnnotatedPluginDocument d1, AnnotatedPluginDocument d2) {
                    Object v1 = values.get(d1);
                    Object v2 = values.get(d2);

                    // Ties on the column value fall back to the name and then the URN string, so
                    // distinct documents have a fixed order; reversing negates the whole result,
                    // tie-breaks included.
                    int c = columnComparator.compare(v1, v2);
                    if (c == 0) {
                        c = StringComparison.compare(names.get(d1), names.get(d2));
                        if (c == 0) {
                            //if the names are the same resort on the URNs.
                            c = d1.getURN().toString().compareTo(d2.getURN().toString());
                        }
                    }

                    return c * (reverse ? -1 : 1);
                }
            };
            try {
                Collections.sort(docsToView, comparator);
            } catch (IllegalArgumentException e) {
                // Collections.sort can throw IllegalArgumentException when a comparator breaks its
                // contract; it is rethrown with the column name, index and comparator class.
                throw new RuntimeException("Sort failure when sorting column " + sortingColumnName + " index=" + sortingColumn + " comparator=" + columnComparator.getClass(), e);
            }
        }

        tableModel.setDocuments(docsToView);

        tableSortingManager.setRebuilding(false);

        synchronized(pendingDocumentsToViewLock) {
            // Published together under one lock so createNewModel never mixes parts of two passes.
            pendingUnfilteredDocumentCount = docs.size();
            pendingDocumentsToView = docsToView;
            pendingTableModel = tableModel;
            pendingSortingColumn = sortingColumn;
            pendingSortingColumnReverse = reverseSorting;

            recreateModelSoon();
        }
    }

    private boolean matchesFilter(AnnotatedPluginDocument doc) {
        // The filter is already lowercased, so each field value is lowercased and
        // substring-tested: filter "abc" matches "xABCy". Null field values are skipped, and a
        // document matches if any field does.
        if(currentFilter.isEmpty()) return true;

        for(DocumentField field : doc.getExtendedDisplayableFields()) {
            Object ob = doc.getFieldValue(field);
            if(ob != null && ob.toString().toLowerCase().contains(currentFilter)) {
                return true;
            }
        }
        return false;
    }

    private void recreateModelSoon() {
        // Each call posts its own run; every run installs whatever result is pending at that
        // moment.
        Utils.invokeLater(new Runnable() {
            public void run() {
                ActivityLog.info("create new model now");
                createNewModel();
            }
        });
    }

    public void changeReadStatus(boolean setRead) {
        final List<AnnotatedPluginDocument> selectedDocuments = getSelectedDocumentsWithoutFollowingAliases();
        setDocumentsAsRead(setRead, selectedDocuments);
    }

    private void setDocumentsAsRead(final boolean read, final List<AnnotatedPluginDocument> selectedDocuments) {
        // Runs on a new thread with a progress window; an empty list starts nothing.
        if(selectedDocuments.isEmpty()) return;

        final String message = "Marking documents as " + (read ? "read" : "unread");
        final Runnable markRunnable = new Runnable() {
            public void run() {
                ProgressFrame pf = new ProgressFrame(message, message, GuiUtilities.getMainFrame());
                pf.setCancelButtonLabel("Stop");
                for (int i = 0; i < selectedDocuments.size(); i++) {
                    boolean unread = !read;
                    selectedDocuments.get(i).setUnread(unread);
                    // Progress reports i/size before the next document, so four documents report
                    // 0, 0.25, 0.5 and 0.75 before setComplete. A true result from setProgress
                    // stops early, leaving the remaining documents unchanged.
                    if (pf.setProgress(((double) i) / selectedDocuments.size())) {
                        break;
                    }
                }
                pf.setComplete();
            }
        };

        Thread t = new Thread(markRunnable, message);
        t.start();
    }


    public void changeColorOfDocuments() {
        // Uses resolved documents, so an alias colours its target, and duplicates are removed.
        final List<AnnotatedPluginDocument> selectedDocuments = getSelectedDocuments();
        if (selectedDocuments.isEmpty()) return;
        Color newColor = GuiUtilities.getUserSelectedColor(((AnnotatedDocumentImplementation) selectedDocuments.get(0)).getColor(), null, "Choose Color", true);
        // Choosing CLEAR removes the colour by storing null; a null result means the dialog was
        // cancelled and nothing changes.
        final Color finalColor = (newColor == GuiUtilities.CLEAR ? null : newColor);
        if (newColor != null) {
            final String message = "Setting document color";
            final Runnable markRunnable = new Runnable() {
                public void run() {
                    ProgressFrame pf = new ProgressFrame(message, message, GuiUtilities.getMainFrame());
                    pf.setCancelButtonLabel("Stop");
                    for (int i = 0; i < selectedDocuments.size(); i++) {
                        ((AnnotatedDocumentImplementation) selectedDocuments.get(i)).setColor(finalColor);
                        if (pf.setProgress(((double) i) / selectedDocuments.size())) {
                            break;
                        }
                    }
                    pf.setComplete();
                }
            };

            Thread t = new Thread(markRunnable, message);
            t.start();
        }
    }


    public void restoreColumnPreferences() {
        restoreColumnPreferences(getColumnPreferences());
    }

    private void restoreColumnPreferences(Preferences prefs) {
        // Reads column layout from the given node; the same two extra arguments are used when
        // writing, so reads and writes match.
        TablePreferences.readColumns(prefs, TABLE_PREFS_NAME, this, null, "Description");
    }


    protected void saveColumnPreferences() {
        saveColumnPreferences(getColumnPreferences());
    }

    private void saveColumnPreferences(Preferences prefs) {
        TablePreferences.writeColumns(prefs, TABLE_PREFS_NAME, this, null, "Description");
    }

    private static Preferences getPrefs() {
        // All table preferences live under this class's package node; column defaults are
        // initialised there on every call.
        Preferences prefs = Preferences.userNodeForPackage(DocumentTable.class);
        String[] defaultColumns = new String[]{"U", "Icon", "Name", "Relevance", "Description", "Modified", "Created", "Folder", "Organism", "Bin", "HQ%", "MQ%", "LQ%", "Sequence Length", "Post-Trim", "# Sequences", "%Similarity", "%Identical", "Accession", "GID", "First Author", "Last Author"};
        String[] defaultHiddenColumns = new String[]{"First Residues", "Size"};
        TablePreferences.initColumnDefaults(prefs, TABLE_PREFS_NAME, defaultColumns, defaultHiddenColumns);

        return prefs;
    }

    public static void updatePositionOfModifiedColumnForUpgrading() {
        Preferences prefs = getPrefs();
        // Moves the Modified and Created columns after Description in the stored layout.
        TablePreferences.moveColumnsAfter(prefs, TABLE_PREFS_NAME, "Description", "Modified", "Created");
    }

    public void saveSelectedDocuments() {
        savedDocuments = getSelectedDocumentsWithoutFollowingAliases();
    }

    public void restoreSelectedDocuments() {
        restoringSelectedDocuments = true;
        // Adds to the current selection without scrolling or marking anything unread.
        setSelectedDocuments(savedDocuments, true, false, false);
        restoringSelectedDocuments = false;
    }


    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    public void setDefaultSortingField(final DocumentField field, boolean recreateModel) {
        // Also changes which preference node getColumnPreferences uses when columns are not
        // locked.
        this.defaultSortingField = field;

        if(recreateModel) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    startCopyFilterAndSortSoon();
                }
            });
        }
    }

    /**
     * builds a new model from the pending documents and table model.
     */
    private synchronized void createNewModel() {
        // Must run on the event thread; reads the pending result published by
        // copyAndFilterAndSort.
        Utils.assertIsDispatchThread();


        if (columnListener != null) {
            // Detached first so tearing down and rebuilding columns does not schedule saves of
            // temporary layouts.
            getColumnModel().removeColumnModelListener(columnListener);
        }

        // A column save still queued from earlier user changes is run now, before the columns are
        // replaced.
        if(CallSoon.cancel(savePreferencesListener)) {
            savePreferencesListener.run();
        }

        saveSelectedDocuments(); // remember the selection so it can be restored on the new model.

        // The model listener and selection listener are detached so the swap does not trigger
        // pending-selection checks or selection reports.
        getModel().removeTableModelListener(modelListener);

        if (mySelectionModel != null) {
            mySelectionModel.removeListSelectionListener(listSelectionListener);
        }

        mySelectionModel = new DefaultListSelectionModel();

        // Clears the old selection, including anchor and lead, before the row count changes.
        clearSelectionAndLeadAnchorCopy();

        synchronized(pendingDocumentsToViewLock) {
            unfilteredDocumentCount = pendingUnfilteredDocumentCount;
            viewedDocuments = new ArrayList<AnnotatedPluginDocument>(pendingDocumentsToView);
            tableModel = pendingTableModel;
            tableSortingManager.setSortingColumn(pendingSortingColumn);
            tableSortingManager.setSortReversed(pendingSortingColumnReverse);
            tableHeader.repaint();
        }

        ActivityLog.info("creating a new model, for " + viewedDocuments.size() + " documents on table " + uniqueId);

        // Each new model gets its own listener so edited values refresh the preview panel.
        tableModel.addColumnValueChangedListener(() -> documentTablePanel.populatePreviewPanel());

        // Captured before the model swap so the horizontal scroll position can be restored
        // afterwards.
        Rectangle rect = getVisibleRect();

        setModel(tableModel);

        // Right after this call view columns are in model order, which createAnnotationCellEditors
        // relies on; restoreColumnPreferences reorders them only afterwards.
        createDefaultColumnsFromModel();

        tableModel.setDefaultColumnState(getTableHeader());

        createAnnotationCellEditors();

        restoreColumnPreferences();

        mySelectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setSelectionModel(mySelectionModel);
        mySelectionModel.addListSelectionListener(listSelectionListener);

        getModel().addTableModelListener(modelListener);

        // Reselects the snapshot taken above; URNs without a row stay pending.
        restoreSelectedDocuments();

        if (pendingSelectedDocuments != null && !pendingSelectedDocuments.isEmpty()) {
            // Selects pending documents that are now shown by the new rows.
            tryToSelectPendingDocumentsNow.run();  // see if this updates the selection
        }

        columnListener = new TableColumnModelListener() {

            public void columnAdded(TableColumnModelEvent e) {
                savePreferencesSoon();
            }

            public void columnRemoved(TableColumnModelEvent e) {
                savePreferencesSoon();
            }

            public void columnMoved(TableColumnModelEvent e) {
                savePreferencesSoon();
            }

            public void columnMarginChanged(ChangeEvent e) {
                savePreferencesSoon();
            }


            public void columnSelectionChanged(ListSelectionEvent e) {
                savePreferencesSoon();
            }
        };

        Rectangle rect2 = getVisibleRect();
        rect2.x = rect.x;
        // Keeps the new vertical position but restores the old horizontal one.
        scrollRectToVisible(rect2);

        validate();
        repaint();

        // Added last so restoring the saved layout above does not schedule another save.
        getColumnModel().addColumnModelListener(columnListener);


        ActivityLog.info("done creating model");

        refreshColumnActions();

        mainFrameHelper.documentTabelModelChanged();

        viewedDocumentsChangedListeners.fire();

        // Refreshes the unread-navigation state from the shown rows and the selection.
        menuHelper.getStandardActions().updateUnreadState(getFilteredDocuments(), getSelectedDocumentsWithoutFollowingAliases());
    }

    private void clearSelectionAndLeadAnchorCopy() {
        // Adjusting mode on both selection models lets listeners treat the clearing as one change.
        selectionModel.setValueIsAdjusting(true);
        columnModel.getSelectionModel().setValueIsAdjusting(true);
        clearSelection();
        // Anchor and lead are set to -1 so indices from the old row count do not carry over into
        // the new model.
        selectionModel.setAnchorSelectionIndex(-1);
        selectionModel.setLeadSelectionIndex(-1);
        columnModel.getSelectionModel().setAnchorSelectionIndex(-1);
        columnModel.getSelectionModel().setLeadSelectionIndex(-1);
        selectionModel.setValueIsAdjusting(false);
        columnModel.getSelectionModel().setValueIsAdjusting(false);
    }

    /**
     * Picks the node holding sort and column layout. A locked table uses a node named by its id.
     * Otherwise, with a default sort field, tables sharing that field share a node
     * "defaultSorting-" plus its code, which on first use is seeded with that field as sort
     * column. Otherwise the package root node is used.
     */
    private Preferences getColumnPreferences() {
        Preferences prefs = getPrefs();
        DocumentField f = defaultSortingField;
        if (isColumnLocked()) {
            prefs = prefs.node(uniqueId);
        } else if (f != null) {
            prefs = prefs.node("defaultSorting-" + f.getCode());
            // on first use, store the default sorting of this field
            String existsPreference = "exists";
            if (!prefs.getBoolean(existsPreference, false)) {
                prefs.putBoolean(existsPreference, true);
                TablePreferences.writeSort(prefs, TABLE_PREFS_NAME, f.getName(), f.getReverseSort());
            }
        }
        return prefs;
    }

    /**
     * Column selection is never reported.
     * @return always -1
     */
    @Override
    public int getSelectedColumn() {
        return -1;
    }

    private final TableModelListener modelListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            // Any model change ends an open edit without writing its value.
            if (isEditing) {
                editingCanceled(null);
            }
            if (pendingSelectedDocuments.isEmpty()) {
                return;
            }

            boolean pendingSelectionFound = false;
            // Only inserted rows are checked; if one carries a pending URN, a selection attempt is
            // scheduled through CallSoon.
            if (e.getType() == TableModelEvent.INSERT) {
                for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                    // Row indexes map straight into viewedDocuments because the rows are sorted
                    // before the model receives them.
                    AnnotatedPluginDocument doc = getDocument(i);
                    if (pendingSelectedDocuments.contains(doc.getURN().toString())) {
                        pendingSelectionFound = true;
                        break;
                    }
                }
            }
            if (pendingSelectionFound) {
                CallSoon.add(tryToSelectPendingDocumentsNow);
            }
        }
    };

    private final Runnable tryToSelectPendingDocumentsNow = new Runnable() {
        public void run() {
            // Nothing to do without pending URNs; otherwise it must run on the event thread.
            if (pendingSelectedDocuments == null || pendingSelectedDocuments.isEmpty()) {
                return;
            }
            Utils.assertIsDispatchThread();

            for (int i = 0; i < getRowCount(); i++) {
                final AnnotatedPluginDocument doc = getDocument(i);
                String urn = doc.getURN().toString();
                if (pendingSelectedDocuments.contains(urn)) {
                    pendingSelectedDocuments.remove(urn);
                    // Each found URN leaves the pending set and its row joins the selection; only
                    // the last one found scrolls. With a pending at row 3 and b at row 7, row 3 is
                    // added without scrolling and row 7 with scrolling.
                    addSelectionInterval(i, pendingSelectedDocuments.isEmpty());
                }
            }
        }
    };

    @Override
    public String getToolTipText(MouseEvent event) {
        // A tooltip from the cell renderer wins; otherwise a cell value that is a CellToolTip
        // supplies its own.
        String tooltip = super.getToolTipText(event);
        if (tooltip != null) {
            return tooltip;
        }
        final Object object = getValueForEvent(event);
        return object instanceof CellToolTip ? ((CellToolTip) object).getTooltip() : null;
    }

    /**
     * The value of the cell under the mouse, or null when the event is outside all cells.
     */
    private Object getValueForEvent(MouseEvent event) {
        int row = rowAtPoint(event.getPoint());
        int column = columnAtPoint(event.getPoint());
        return row < 0 || column < 0 ? null : getValueAt(row, column);
    }

    private void createAnnotationCellEditors() {
        TableColumnModel columnModel = getColumnModel();
        // Uses the loop index as both view and model column, which holds because this runs before
        // stored column order is applied.
        for (int column = 0; column < getColumnCount(); column++) {
            if (tableModel.isEditableColumn(column)) {
                createAnnotationCellEditorForColumn(columnModel, column);
            }
        }
    }

    private void createAnnotationCellEditorForColumn(TableColumnModel columnModel, int column) {
        TableColumn tableColumn = columnModel.getColumn(column);
        Class columnClass = tableModel.getColumnClass(column);

        DefaultCellEditor cellEditor = null;
        Field field = tableModel.getColumnFieldAt(column);
        // Enumerated fields get a combo box whose first entry is null, so the value can be
        // cleared.
        if (field.isEnumeratedType()) {
            ArrayList<Object> set = new ArrayList<Object>();
            set.add(null);
            set.addAll(Arrays.asList(field.getValueSet()));
            final GComboBox box = new GComboBox(set.toArray());
            cellEditor = new GeneiousComboCellEditor(box);
        } else if (columnClass == String.class) {
            // The Name column's editor is created with the name flag set; other text columns
            // without it.
            if (DocumentField.NAME_FIELD.getCode().equals(field.getCode())) {
                cellEditor = new GeneiousTextCellEditor(new GTextField(), true);
            } else {
                cellEditor = new GeneiousTextCellEditor(new GTextField());
            }
        } else if (columnClass == Integer.class) {
            final GTextField field2 = new GTextField();
            field2.setDocument(DocumentFilters.integerDocument());
            cellEditor = new GeneiousTextCellEditor(field2) {
                public Object getCellEditorValue() {
                    Object value = super.getCellEditorValue();
                    // A lone minus sign is a partly typed number and is stored as an empty value;
                    // "42" becomes Integer 42 and an empty entry stays empty.
                    if (value.equals("-")) {
                        return "";
                    }
                    if (!value.equals("")) {
                        return Integer.parseInt("" + value);
                    } else {
                        return value;
                    }
                }
            };
        } else if (columnClass == Double.class) {
            final GTextField field3 = new GTextField();
            field3.setDocument(DocumentFilters.decimalDocument());
            cellEditor = new GeneiousTextCellEditor(field3) {
                public Object getCellEditorValue() {
                    Object value = super.getCellEditorValue();
                    // Partial inputs "-", "." and "-." become empty values; any other non-empty
                    // text is parsed, so "3.5" becomes 3.5.
                    if (value.equals("-") || value.equals(".") || value.equals("-.")) {
                        return "";
                    }
                    if (!value.equals("")) {
                        return Double.parseDouble("" + value);
                    } else {
                        return value;
                    }
                }

            };
        } else if (columnClass == Boolean.class) {
            final GComboBox box = new GComboBox(new Boolean[]{null, true, false});
            cellEditor = new GeneiousComboCellEditor(box) {
                public Object getCellEditorValue() {
                    Object value = super.getCellEditorValue();
                    // The null entry clears the value; true and false are rebuilt from their text.
                    if (value == null) {
                        return null;
                    }
                    return Boolean.parseBoolean("" + value);
                }
            };
        } else if (columnClass == Date.class) {
            cellEditor = new DateCellEditor();
        } else if (columnClass == AnnotatedPluginDocument.class) {
            // Only the summary column of this class gets an editor here; with a null editor JTable
            // falls back to its default editor for the column class.
            if (field.getCode().equals("summarykey")) {
                cellEditor = new SummaryCellEditor(new GTextField());
            }
        }


        // the following line makes sure we dont edit the cells when we select
        // them if we click once with the mouse
        // we want to edit with mouse double clicks and keyboard activation
        if (cellEditor != null) {
            // Overrides the zero click count set in GeneiousTextCellEditor's constructor.
            cellEditor.setClickCountToStart(Integer.MAX_VALUE);
        }

        tableColumn.setCellEditor(cellEditor);
    }


    private final Runnable savePreferencesListener = new Runnable() {
        public void run() {
            saveColumnPreferences();
        }
    };

    protected void savePreferencesSoon() {
        ActivityLog.info("save preferences soon");
        // Queued through CallSoon with a delay of 500; createNewModel cancels a queued save and
        // runs it at once.
        CallSoon.add(savePreferencesListener, 500, true);
    }

    public void interruptLiveDocumentList() {
        // Only live lists can be interrupted; other lists are left alone.
        if(documentList instanceof LiveDocumentList) {
            ((LiveDocumentList)documentList).interrupt();
        }
    }

    public DocumentListSelection exportDocuments() {
        // The drag payload carries the full list, the unresolved selection, this table's id and
        // the enclosing scroll pane, which may be null.
        return new DocumentListSelection(getDocuments(), getSelectedDocumentsWithoutFollowingAliases(), uniqueId, getScrollPane(this));
    }

    public Image getDragImage() {
        String text = null;
        Icon icon = null;
        // One selected document shows its 24-pixel icon, resolved through any alias; more show a
        // comma-formatted count such as "12 documents".
        if(getSelectedRowCount() == 1) {
            icon = getSelectedDocuments().get(0).getIcons().getIcon24();
        } else {
            text = StringUtilities.commaFormat(getSelectedRowCount()) + " documents";
        }

        return DocumentTransferHandler.getDragImage(text, icon, getFont());
    }

    private static JScrollPane getScrollPane(Component view) {
        // Walks up the parents until a scroll pane is found; returns null at the top of the
        // hierarchy.
        if(view instanceof JScrollPane) {
            return (JScrollPane) view;
        }
        if(view.getParent() == null) {
            return null;
        } else {
            return getScrollPane(view.getParent());
        }
    }

    public String getUniqueIdentifier() {
        return uniqueId;
    }

    public void setSelectedDocuments(List<AnnotatedPluginDocument> documents, boolean scrollToSelection, boolean markAsUnreadIfNotSelected, boolean clearSelection) {
        List<URN> urnsToSelect = new ArrayList<URN>();
        // Elements that are not AnnotatedPluginDocument are skipped.
        for (Object docToSelect : documents) {
            if (docToSelect instanceof AnnotatedPluginDocument) {
                AnnotatedPluginDocument doc = (AnnotatedPluginDocument) docToSelect;
                urnsToSelect.add(doc.getURN());
            }
        }
        boolean finit = false;
        // False means the user kept unsaved edits and refused the change; the pending URNs are
        // then dropped at the end.
        boolean selectionChangeSucessful = setSelectedDocumentsByUrn(urnsToSelect, scrollToSelection, clearSelection);
        if(!selectionChangeSucessful) {
            finit = true;
        }

        // Documents that could not be selected yet, because their URN is still pending, are marked
        // unread; this happens before the pending set is cleared.
        if (markAsUnreadIfNotSelected && !documents.isEmpty()) {
            // documents that could not be selected yet are marked as unread
            List<AnnotatedPluginDocument> documentsToMarkAsUnread = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument adoc : documents) {
                boolean bit = pendingSelectedDocuments.contains(adoc.getURN().toString());
                if (bit) {
                    documentsToMarkAsUnread.add(adoc);
                }
            }
            setDocumentsAsRead(false, documentsToMarkAsUnread);
        }
        if (finit) {
            pendingSelectedDocuments.clear();
        }
    }

    /**
     * URN strings waiting to be selected once their rows appear; filled by
     * setSelectedDocumentsByUrn and drained by it, by tryToSelectPendingDocumentsNow and by model
     * insert events.
     */
    private final Set<String> pendingSelectedDocuments = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Returns false only when the user refuses to discard unsaved edits; every other path returns
     * true, even if no requested URN is shown yet.
     */
    public boolean setSelectedDocumentsByUrn(List<URN> urns, boolean scrollToSelection, boolean clearSelection) {
        Utils.assertIsDispatchThread();
        if (clearSelection) {
            pendingSelectedDocuments.clear();
        }

        List<AnnotatedPluginDocument> currentSelection = getSelectedDocumentsWithoutFollowingAliases();
        List<String> currentSelectedUnAliased = new ArrayList<String>();
        for (AnnotatedPluginDocument doc : currentSelection) {
            currentSelectedUnAliased.add(doc.getURN().toString());
        }
        Collections.sort(currentSelectedUnAliased);

        List<String> listOfUrnsToSelect = new ArrayList<String>();
        List<String> urnsToSelectSorted = new ArrayList<String>();
        for (URN urn : urns) {
            listOfUrnsToSelect.add(urn.toString());
            urnsToSelectSorted.add(urn.toString());
        }
        Collections.sort(urnsToSelectSorted);

        // Sorted string lists are compared, so order does not matter but duplicates do: [a, a]
        // against a selection of [a] is not equal and goes on to select again.
        if (urnsToSelectSorted.equals(currentSelectedUnAliased)) {
            //if we already have the same documents selected then there is no point in selecting them again.
            return true;
        }

        Set<String> urnsMap = new HashSet<String>(listOfUrnsToSelect);

        // All requested URNs become pending before the scan; the ones found are removed again, so
        // only URNs without a row stay pending.
        pendingSelectedDocuments.addAll(listOfUrnsToSelect);

        boolean done = false;

        if (!restoringSelectedDocuments && viewersPanel.hasUnsavedChanges()) {
            // The panel is cleared with a reason; if that succeeds, done makes the panel show the
            // new selection after the scan.
            if (!viewersPanel.clear(NoLongerViewedReason.DOCUMENT_GENERATED)) {
                return false;
            }
            done = true;
        }

        int numDocuments = getFilteredDocumentCount();

        if(clearSelection) {
            selectionModel.clearSelection();
        }

        Set<String> selected = new HashSet<String>();


        for (int i = 0; i < numDocuments; i++) {
            AnnotatedPluginDocument doc = getDocument(i);
            boolean isSelected = false;
            String urn = doc.getURN().toString();
            // A URN already selected in this pass is not selected again on a later row.
            if (selected.contains(urn)) {
                continue;
            }
            if (urnsMap.contains(urn)) {
                isSelected = true;
                selected.add(urn);
                pendingSelectedDocuments.remove(urn);
            }
            if (isSelected) {
                // Scrolls only if asked and no requested URN is still pending at this point, which
                // normally means the last one found.
                addSelectionInterval(i, pendingSelectedDocuments.size() == 0 && scrollToSelection);

                // With the experimental preference on and exactly one URN requested, the Name cell
                // of the selected row opens for editing.
                if (urns.size() == 1 && UserEditablePreferences.getUserEditablePreferences().getBoolean("Experimental.editNameWhenDocumentSelected", false)) {
                    int nameColumnIndex = convertColumnIndexToView(tableModel.getColumnIndex(DocumentField.NAME_FIELD.getName()));
                    if (nameColumnIndex >= 0) {
                        editCellAt(i, nameColumnIndex);
                    }
                }
            }
        }

        if (done) {
            viewersPanel.setDocuments(getSelectedDocumentsWithoutFollowingAliases(), null);
        }
        return true;
    }

    private void addSelectionInterval(int row, boolean scroll) {
        // Toggle mode adds the row without clearing other rows; scrolling brings the row's first
        // cell into view.
        changeSelection(row, true, false);
        if(scroll) scrollRectToVisible(getCellRect(row, 0, true));
    }

    public void changeSelection(int row, boolean toggle, boolean extend) {
        // Redundant changes are dropped before the unsaved-changes prompt, so clicking a row that
        // is already the only selection never asks.
        if(!changeSelectionCheck(row, toggle, extend)) return;
        if (!restoringSelectedDocuments && viewersPanel.hasUnsavedChanges()) {
            if (!viewersPanel.clear()) {
                return;
            }
        }
        if(extend) {
            // Extending only moves the lead index and does not select the rows between.
            selectionModel.setLeadSelectionIndex(row);
        } else if(row == -1) {
            clearSelection();
        } else {
            // Goes to JTable's four-argument form with column 0, since only whole rows are
            // selected.
            changeSelection(row, 0, toggle, false);
        }
    }

    private boolean changeSelectionCheck(int rowIndex, boolean toggle, boolean extend) {
        // Toggles always proceed; extends proceed only if the lead moves; plain clicks proceed
        // unless that row is already the one selected row. With only row 4 selected, a plain click
        // on row 4 is ignored.
        if(toggle) return true;
        else if(extend) return rowIndex != selectionModel.getLeadSelectionIndex();
        else return getSelectedRowCount() != 1 || rowIndex != getSelectedRows()[0];
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        // Aliases are resolved, then duplicates removed keeping the first position: an alias to A
        // selected together with A yields [A].
        List<AnnotatedPluginDocument> docs = AliasDocument.followAliases(getSelectedDocumentsWithoutFollowingAliases(), false);
        return removeDuplicates(docs);
    }

    private static <T> List<T> removeDuplicates(List<T> list) {
        return new ArrayList<T>(new LinkedHashSet<T>(list));
    }

    public List<AnnotatedPluginDocument> getSelectedDocumentsWithoutFollowingAliases() {
        Utils.assertIsDispatchThread();
        int[] selectedRowsToUse = getSelectedRows();
        List<AnnotatedPluginDocument> selectedDocs = new ArrayList<AnnotatedPluginDocument>();
        for (int i : selectedRowsToUse) {
            AnnotatedPluginDocument doc = getDocument(i);
            // Returns null, not a partial list, if any selected row has no document.
            if (doc == null) {
                return null;
            }
            selectedDocs.add(doc);
        }
        return selectedDocs;
    }

    public DocumentList getDocuments() {
        return documentList;
    }

    public List<AnnotatedPluginDocument> getDocumentsCopy() {
        return DocumentList.Copier.copy(documentList);
    }

    public List<AnnotatedPluginDocument> getFilteredDocuments() {
        // Returns the installed list itself, or an empty list before the first model exists.
        return viewedDocuments != null ? viewedDocuments : Collections.<AnnotatedPluginDocument>emptyList();
    }

    public void filterBy(SearchQuery query) {
        // Only the first query value is used, lowercased to match matchesFilter.
        this.currentFilter = ((String)query.getValues()[0]).toLowerCase();
        startCopyFilterAndSortSoon();
    }

    public void clearFilter() {
        this.currentFilter = "";
        startCopyFilterAndSortSoon();
    }

    // Offset applied to newly opened document frames so they don't lie exactly over each other.
    private static int currentFramePositionShift = 0;

    public static ISeekDocumentFrame openDocumentsInNewWindow(final GeneiousAction saveAction, List<AnnotatedPluginDocument> documentsBeforeFollowingAliases, final MenuManager menuHelper, final SplittableViewersPanel existingViewersPanel) {
        // Resolved documents decide external viewers and frame viewers; the new panel still
        // receives the original list.
        List<AnnotatedPluginDocument> docsToView = AliasDocument.followAliases(documentsBeforeFollowingAliases, true);
        final String saveMessage = "Your changes will only be present in the new window if you choose to save.";
        // Unsaved edits are offered for saving first; if the user declines to continue, no window
        // opens.
        if(!ViewersPanelUtilities.saveChangesBeforeContinuing(saveAction, saveMessage,
                "Changes could not be saved. Do you want to open a new window that does not include the unsaved changes?", null)) {
            return null;
        }

        // A single document with an external viewer is launched outside the application and no
        // frame is returned.
        if(docsToView.size() == 1) {
            DocumentFileExporterAndExternalViewer externalViewer = ExternalViewerLauncher.findViewer(docsToView.get(0));
            if(externalViewer != null) {
                try {
                    ExternalViewerLauncher.launch(externalViewer, docsToView.get(0).getDocumentOrThrow(IOException.class));
                }
                catch(IOException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Can't launch external viewer", null, Dialogs.DialogIcon.ERROR);
                }
                return null;
            }
        }

        DocumentViewerFactory[] factories = ViewerFactories.getViewerFactories(docsToView, -1);

        boolean canDisplay = false;
        for(DocumentViewerFactory f : factories) {
            if(f.isDisplayableInSecondaryFrame()) {
                canDisplay = true;
                break;
            }
        }
        // No frame opens unless at least one viewer factory can show these documents in a separate
        // frame.
        if(!canDisplay) return null;

        if(existingViewersPanel != null) existingViewersPanel.sameDocumentsBeingOpenedInNewWindow();

        final SplittableViewersPanel newViewersPanel = new SplittableViewersPanel(menuHelper, ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME);
        final ISeekDocumentFrame frame = new ISeekDocumentFrame(newViewersPanel);
        frame.setSize(docPreviewWidth, docPreviewHeight);
        // Without a stored position the frame is centred on the main window. Otherwise, while
        // DocumentWindows reports more than one document, each new frame moves 15 pixels right and
        // down and the shift adds up; when it reports one or fewer, the accumulated shift is taken
        // off again. From 100,100, two opens give 115 then 130 (shift 30), and the next reset
        // returns to 100.
        if (docPreviewX == -1 && docPreviewY == -1) {
            Rectangle mainBounds = GuiUtilities.getMainFrame().getBounds();
            docPreviewX = (int) (mainBounds.getCenterX() - docPreviewWidth / 2);
            docPreviewY = (int) (mainBounds.getCenterY() - docPreviewHeight / 2);
        } else {
            if (DocumentWindows.getDocumentCount() > 1) {
                // this way the next frame opened will not be exactly on the previous, so we can either
                //   a) cycle through the frame windows in a window, or
                //   b) position main window over the frame
                currentFramePositionShift += 15;
                docPreviewX += 15;
                docPreviewY += 15;
            }
            else {
                // reset to base position
                docPreviewX -= currentFramePositionShift;
                docPreviewY -= currentFramePositionShift;
                currentFramePositionShift = 0;
            }
        }
        frame.setLocation(docPreviewX, docPreviewY);

        if (docPreviewMaximised) {
            // On Linux maximising is deferred to a later event via LinuxMaximiseTask; other
            // platforms maximise at once.
            if (SystemUtilities.isLinux()) {
                //Linux Hack
                delayedMaximiseForLinuxHack(frame);
            } else {
                frame.setExtendedState(ISeekDocumentFrame.MAXIMIZED_BOTH);
            }
        }

        GuiUtilities.ensureWindowIsOnScreen(frame);
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Mac frames never count as maximised. Size and position are recorded only while
                // not maximised, so the stored geometry is the restored window's.
                docPreviewMaximised = frame.getExtendedState() == ISeekDocumentFrame.MAXIMIZED_BOTH && !SystemUtilities.isMac();
                if (!docPreviewMaximised) {
                    Component component = e.getComponent();
                    Dimension size = component.getSize();
                    docPreviewWidth = (int) size.getWidth();
                    docPreviewHeight = (int) size.getHeight();
                }
            }
            @Override
            public void componentMoved(ComponentEvent e) {
                docPreviewMaximised = frame.getExtendedState() == ISeekDocumentFrame.MAXIMIZED_BOTH && !SystemUtilities.isMac();
                if (!docPreviewMaximised) {
                    Component component = e.getComponent();
                    Point location = component.getLocation();
                    docPreviewX = location.x;
                    docPreviewY = location.y;
                }
            }
        });
        frame.addWindowListener(new WindowAdapter(){
            public void windowClosed(WindowEvent e){
                Preferences prefs = getPrefs();
                if (!docPreviewMaximised) {
                    // we need to reoffset these so that we don't get shifting windows
                    prefs.putInt("docPreviewX", docPreviewX - currentFramePositionShift);
                    prefs.putInt("docPreviewY", docPreviewY - currentFramePositionShift);
                    prefs.putInt("docPreviewWidth", docPreviewWidth);
                    prefs.putInt("docPreviewHeight", docPreviewHeight);
                }
                prefs.putBoolean("docPreviewMaximised", docPreviewMaximised);
                // The panel is disposed when its frame closes.
                newViewersPanel.dispose();
            }
        });

        newViewersPanel.setDocuments(documentsBeforeFollowingAliases, new DocumentFrameCallback(newViewersPanel, frame, menuHelper));
        return frame;
    }

    private static void delayedMaximiseForLinuxHack(final ISeekDocumentFrame frame) {
        SwingUtilities.invokeLater(new LinuxMaximiseTask(frame));
    }


    /**
     * Read once when the class loads and shared by every table; -1 marks that no position has been
     * stored, and the default size is 800 by 600.
     */
    private static int docPreviewX = getPrefs().getInt("docPreviewX", -1);
    private static int docPreviewY = getPrefs().getInt("docPreviewY", -1);
    private static int docPreviewWidth = getPrefs().getInt("docPreviewWidth", 800);
    private static int docPreviewHeight = getPrefs().getInt("docPreviewHeight", 600);
    private static boolean docPreviewMaximised = getPrefs().getBoolean("docPreviewMaximised", false);


    public AnnotatedPluginDocument getDocument(int row) {
        // Throws if the row is outside the shown rows; callers stay below getFilteredDocumentCount
        // or getRowCount.
        return viewedDocuments.get(row);
    }

    public int getFilteredDocumentCount(){
        return getFilteredDocuments().size();
    }

    public int getUnfilteredDocumentCount() {
        // Size of the document list before filtering, as of the last installed model.
        return unfilteredDocumentCount;
    }

    @Override
    public void setValueAt(Object aValue, int row, int viewColumn) {
        int columnIndex = convertColumnIndexToModel(viewColumn);

        // If the edited view column now maps to a different model column than when editing began,
        // the model index captured at edit start is used so the value lands in the column that was
        // edited.
        if(viewColumn == editedColumnViewIndex && columnIndex != editedColumnModelIndex) {
            ActivityLog.error("Changing edited column from " + columnIndex + " to " + editedColumnModelIndex + " to fix editing bug GEN-24260");
            columnIndex = editedColumnModelIndex;
        }
        editedColumnViewIndex = -1;

        // The selection is saved before the write and restored after it, so the same documents
        // stay selected.
        saveSelectedDocuments();
        if(aValue instanceof String) {
            // JDOM's Verifier returns null for valid XML character data; any other result is shown
            // and the value is rejected.
            String errorString = Verifier.checkCharacterData((String)aValue);
            if(errorString != null) {
                Dialogs.showMessageDialog("Could not change value. " + errorString, "Could not Change Value");
                return;
            }
        }

        getModel().setValueAt(aValue, row, columnIndex);
        restoreSelectedDocuments();
    }

    private final DocumentListListener documentListListener = new DocumentListChangeListener(this);

    class DateCellEditor extends DefaultCellEditor {
        Date newDate;

        public DateCellEditor() {
            super(new GTextField());
            // The text field passed to super is replaced by a panel, and editing is handled by
            // DateCellEditorDelegate.
            editorComponent = new JPanel();
            delegate = new CellEditorDelegates.DateCellEditorDelegate(this, DocumentTable.this);
        }
    }


    abstract class GeneiousDefaultCellEditor extends DefaultCellEditor {

        public GeneiousDefaultCellEditor(JComboBox box) {
            super(box);
        }

        public GeneiousDefaultCellEditor(JTextField field) {
            super(field);
        }
    }

    class GeneiousTextCellEditor extends GeneiousDefaultCellEditor {

        public GeneiousTextCellEditor(JTextField field) {
            this(field, false);
        }

        public GeneiousTextCellEditor(JTextField field, boolean isTheNameColumn) {
            super(field);
            // The delegate replaces DefaultCellEditor's own, so it controls how the value moves
            // between the text field and the cell.
            delegate = new CellEditorDelegates.TextCellEditorDelegate(this, DocumentTable.this, field, isTheNameColumn);
            this.clickCountToStart = 0;
        }

        public Object getEditorValue(Object value) {
            // Null values are edited as an empty string.
            return value != null ? value.toString() : "";
        }
    }

    class GeneiousComboCellEditor extends GeneiousDefaultCellEditor {

        public GeneiousComboCellEditor(JComboBox box) {
            super(box);
            // Combo values are passed through unchanged.
            delegate = new CellEditorDelegates.ComboCellEditorDelegate(this, DocumentTable.this, box);
        }

        public Object getEditorValue(Object value) {
            return value;
        }
    }

    class SummaryCellEditor extends GeneiousTextCellEditor {

        public SummaryCellEditor(JTextField field) {
            super(field);
        }

        @Override
        public Object getEditorValue(Object value) {
            // The value is edited as its text form.
            return value.toString();
        }
    }

    public void setSmallRows(boolean smallRows) {
        this.smallRows = smallRows;
        // Row height is the font's line height once for small rows or twice otherwise, plus 2: a
        // line height of 15 gives 17 or 32.
        setRowHeight(getFontMetrics(getFont()).getHeight() * (smallRows ? 1 : 2) + 2);
    }

    public boolean isSmallRows() {
        return smallRows;
    }

    @Override
    public void selectAll() {
        // Sets the whole range directly on the selection model, bypassing changeSelection and its
        // unsaved-changes check.
        selectionModel.setSelectionInterval(0, getRowCount() - 1);
    }

    public AbstractViewersPanel getViewersPanel() {
        return viewersPanel;
    }

    /**
     * Written when an edit starts so setValueAt can detect columns that moved during the edit; -1
     * means no edit is tracked.
     */
    private int editedColumnViewIndex = -1;
    private int editedColumnModelIndex = -1;

    @Override
    public boolean editCellAt(int row, final int column) {
        this.isEditing = true;
        // JTable's two-argument form calls the three-argument overload, so the column indices are
        // captured there too.
        return super.editCellAt(row, column);
    }

    @Override
    public boolean editCellAt(int row, final int column, EventObject e) {
        editedColumnViewIndex = column;
        // The model index is taken now, while the view order still matches the cell being edited.
        editedColumnModelIndex = convertColumnIndexToModel(column);
        ActivityLog.info("editedColumnViewIndex=" + editedColumnViewIndex + " editedColumnModelIndex=" + editedColumnModelIndex);
        isEditing = true;
        return super.editCellAt(row, column, e);
    }

    @Override
    public void editingStopped(ChangeEvent e) {
        this.isEditing = false;
        // JTable.editingStopped writes the value through setValueAt, which still sees the edited
        // column; the index is reset only afterwards.
        super.editingStopped(e);
        editedColumnViewIndex = -1;
    }

    @Override
    public void editingCanceled(ChangeEvent e) {
        this.isEditing = false;
        // Also called by the model listener when the model changes mid-edit, so the old editor is
        // closed without writing.
        super.editingCanceled(e);
        editedColumnViewIndex = -1;
    }
}
