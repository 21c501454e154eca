/*
 * Shows a list of annotated documents in a table through a Glazed Lists chain. The source list
 * feeds a SortedList, which starts in URN order and is re-sorted by header clicks. That feeds a
 * FilterList driven by a text matcher, then a Swing-thread proxy, then a fresh EventTableModel and
 * EventSelectionModel. setDocumentList must run first: it builds the chain, and createNewModel
 * rebuilds the format, models, editors and sorting whenever columns or the sort field change.
 * Selection is tracked by URN in a pending set, so documents that arrive later still get selected,
 * and selection changes first give the viewers panel a chance to keep unsaved changes. Column
 * layouts, templates and the detached window's geometry live in Preferences.
 */
package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.matchers.TextMatcherEditor;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.GlazedListsSwing;
import ca.odell.glazedlists.swing.TableComparatorChooser;
import ca.odell.glazedlists.util.concurrent.ReadWriteLock;

import com.nordedex.components.FieldChooserPanel;
import com.nordedex.components.NumericDocuments;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.AnnotatedDocumentList;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.documents.DocumentClipboardTransferable;
import com.nordedex.core.documents.DocumentExportSource;
import com.nordedex.core.documents.DocumentImportTarget;
import com.nordedex.core.documents.DocumentListListener;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.application.DocumentFrameRegistry;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.ISeekMenuManager;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.ConfirmationDialogs;
import com.nordedex.iseek.gui.NoLongerViewedReason;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.TreeTablePrefs;
import com.nordedex.iseek.plugin.FactoryLookup;
import com.nordedex.iseek.standard.preferences.StandardPreferences;
import com.nordedex.utilities.ComponentUtilities;
import com.nordedex.utilities.DelayedTasks;
import com.nordedex.utilities.EdtUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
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
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdom.Verifier;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.DebugLog;
import unnamed.PrioritizedTask;
import unnamed.TaskScheduler;

/**
 * Acts as an import target, taking pasted or dropped documents through the writable importer, and
 * as an export source that hands the current list and selection to copy and drag.
 */
public class DocumentTable extends JTable implements DocumentImportTarget, DocumentExportSource {


    // the document list being viewed
    private AnnotatedDocumentList documentList = null;

    // the filtered, sorted documents
    TransformedList<AnnotatedDocument, AnnotatedDocument> filteredDocuments;

    // the filter
    private TextMatcherEditor<AnnotatedDocument> textMatcherEditor;


    // sorting
    private TableComparatorChooser<AnnotatedDocument> tableComparatorChooser;

    /**
     * Shared preference node. The column layout is stored directly here unless the folder's
     * columns are locked, in which case it goes under the child node named by uniqueId.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(DocumentTable.class);
    /**
     * Each child node of this node is one saved column template, named by the user.
     */
    private static final Preferences TEMPLATE_PREFS = PREFS.node("saved");
    /**
     * Tracks the row height mode last applied by setSmallRows, so servicePanelSelected can tell
     * when the stored preference has changed.
     */
    private boolean smallRows = false;

    /**
     * Listener that schedules a delayed preference save on any column change. createNewModel
     * removes it before rebuilding and adds a new one only at the end, so the rebuild's own column
     * changes are not saved.
     */
    TableColumnModelListener columnListener;
    /**
     * The sorted stage of the chain. The TableComparatorChooser is attached to it, so header
     * clicks re-sort here, beneath the filter.
     */
    private SortedList<AnnotatedDocument> sortedDocuments;
    /**
     * The current table model. It is replaced, and the old one disposed, on every createNewModel
     * call.
     */
    private EventTableModel<AnnotatedDocument> docTableModel;


    /**
     * Glazed Lists selection model paired with docTableModel. It is recreated with each model, and
     * the shared listSelectionListener moves over to it.
     */
    private EventSelectionModel<AnnotatedDocument> mySelectionModel;

    /**
     * Selection snapshot taken by saveSelectedDocuments and reapplied by restoreSelectedDocuments.
     */
    private AnnotatedDocumentList savedDocuments;

    /**
     * Set while a recreateModelSoon rebuild is queued, so repeated requests collapse into one
     * rebuild.
     */
    boolean updatePending = false;
    /**
     * Filter state remembered so that setDocumentList can reapply the filter to the new matcher
     * editor it creates.
     */
    private boolean isFiltering = false;
    private SearchQuery filterQuery = null;
    /**
     * Column format built by the latest createNewModel. It stays null until the first model
     * exists, and several actions are disabled while it is null.
     */
    DocumentTableFormat format;
    /**
     * Set whenever the header gets a non-popup mouse press.
     */
    boolean columnHeaderClicked = false;

    private DocumentField defaultSortingField; // or null for no default sorting

    /**
     * Cleared on every header mouse release.
     */
    boolean headerDragScrolling = false;

    /**
     * Panel showing the selected documents. Selection-changing paths ask it whether unsaved
     * changes may be discarded, so it must be set via setViewersPanel before the user can select.
     */
    SplittableViewersPanel viewersPanel;

    ISeekMenuManager menuHelper;
    boolean editable;

    private MainFrameHelper mainFrameHelper;
    private DocumentTablePanel documentTablePanel;
    /**
     * Identifies the folder. It is the per-folder preference node name and key suffix, and is
     * compared against the deleted-items id.
     */
    private String uniqueId;

    /**
     * When non-null, per-document permission checks decide whether deletion and field editing are
     * offered for a table that is not otherwise editable.
     */
    PartiallyWritableDatabaseService partiallyWritableService;

    /**
     * Extra columns for search results. They take effect at the next createNewModel.
     */
    private List<DocumentField> searchResultFields = Collections.emptyList();
    /**
     * Documents whose full content is still downloading. deleteSelectedDocuments refuses to run
     * while any selected document is in this list.
     */
    private List<AnnotatedDocument> documentsBeingDownloaded = new ArrayList<AnnotatedDocument>();

    /**
     * Preference key prefix for the per-folder column lock
     */
    private static final String KEY_LOCK_COLUMN = "lockColumn";

    /**
     * True only while restoreSelectedDocuments runs. It makes selection changes skip the
     * unsaved-changes check, because the restore is not a user choice.
     */
    private boolean restoringSelectedDocuments = false;
    /**
     * Raised by both editCellAt overrides and lowered when editing stops or is cancelled. The
     * model listener uses it to cancel an edit whenever the model changes under it.
     */
    private boolean isEditing;
    /**
     * View column of the last mouse click, recorded by mouseClickedAt. It stays -1 until the first
     * click, and the edit key does nothing until then.
     */
    private int columnToEditWhenF2Pressed = -1;
    /**
     * The key that starts editing a cell: Enter on Mac, F2 elsewhere. Enter is bound to opening
     * documents only on non-Mac systems, so the two never clash.
     */
    static final int EDIT_TABLE_VALUE_KEYCODE = SystemUtilities.isMac()?KeyEvent.VK_ENTER:KeyEvent.VK_F2;
    /**
     * True for the deleted-items folder and for any folder whose id begins with its id. It enables
     * the restore action.
     */
    final boolean isDeletedItemsFolder;
    /**
     * Handles all clicks and drags on the table body, since the constructor strips JTable's own
     * mouse handling.
     */
    private final DocumentTableMouseAdapter mouseAdapter;

    /**
     * Field initialisers such as the actions and listSelectionListener have already run when this
     * body starts. checkMenuActions reads the selection, which requires the event thread, so the
     * table has to be constructed on it.
     */
    public DocumentTable(ISeekMenuManager menuHelper, boolean editable, MainFrameHelper mainFrameHelper, DocumentTablePanel documentTablePanel, String uniqueID, PartiallyWritableDatabaseService partiallyWritableService) {
        this.menuHelper = menuHelper;
        this.editable = editable;
        this.mainFrameHelper = mainFrameHelper;
        this.documentTablePanel = documentTablePanel;
        this.uniqueId = uniqueID;
        this.partiallyWritableService = partiallyWritableService;
        // Attached to the initial default selection model. createNewModel later detaches it from
        // each replaced EventSelectionModel and attaches it to the new one.
        getSelectionModel().addListSelectionListener(listSelectionListener);
        // No model is loaded yet, so the selection is empty and this disables copy, cut and both
        // delete actions until rows are selected.
        checkMenuActions();

        // disable default drag and drop
        for (MouseListener ml : getMouseListeners()) {
            // Removes every mouse listener JTable installed, including its own click-to-select
            // handling. DocumentTableMouseAdapter, added further down, then becomes the table
            // body's only mouse handler.
            removeMouseListener(ml);
        }
        for (MouseMotionListener ml : getMouseMotionListeners()) {
            removeMouseMotionListener(ml);
        }
        // Registration is needed because the getToolTipText override returns text per cell, not
        // one fixed tooltip.
        ToolTipManager.sharedInstance().registerComponent(this);

        // enable DnD
        setTransferHandler(new DocumentTransferHandler());


        
        // Installing a transfer handler also sets up a Swing drop target. Clearing it keeps the
        // handler for the clipboard actions bound below, but the table itself no longer accepts
        // drops.
        setDropTarget(null);


        // Key bindings added below go into the focused map, which takes precedence over the
        // ancestor bindings JTable inherits.
        InputMap inputMap = getInputMap(WHEN_FOCUSED);
        // Parent of the ancestor map, which holds the look-and-feel default bindings that this
        // table inherits.
        InputMap ancestor = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).getParent();

        // allow delete key to work
        if (ancestor != null) {
            // A binding removed from this parent map no longer resolves for this table.
            ancestor.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
        }


        ActionMap actionMap = getActionMap();
        // Each action starts disabled. checkMenuActions enables them according to the selection
        // and the table's write permissions.
        deleteAction.setEnabled(false);
        actionMap.put("deleteDocumentOrFolder", deleteAction);
        actionMap.put("delete", deleteAction); // also change the actionmap so we can support the delete key for tables that aren't editable

        // Permanent erase gets its own action name, separate from the delete that moves documents
        // to deleted items.
        deletePermanentlyAction.setEnabled(false);
        actionMap.put("deleteDocumentOrFolderPermanently", deletePermanentlyAction);

        // The restore action is registered only for the deleted-items folder, but it is kept
        // disabled here either way.
        restoreFromDeletedItems.setEnabled(false);
        // Reached through the Enter binding added on non-Mac systems.
        actionMap.put("openInNewWindow", openInNewWindowAction);

        String deletedItemsFolderString = DeletedItemsManager.getDeletedItemsId();
        // No deleted-items id means no folder can be treated as deleted items.
        boolean goodNess = deletedItemsFolderString != null;

        // A prefix match, so the deleted-items folder and any id extending its id both count.
        isDeletedItemsFolder = goodNess ? uniqueID.startsWith(deletedItemsFolderString) : false;

        if(isDeletedItemsFolder)
            actionMap.put("restoreFromDeletedItems", restoreFromDeletedItems);
        // Editing happens only when a column has been clicked, the cell in the selected row is
        // editable, and the table is editable. Otherwise the key falls through to its normal
        // binding.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                // pressing the edit key edits the cell in the last clicked column of the selected row

                if (keyCode == EDIT_TABLE_VALUE_KEYCODE) {
                    final int row = getSelectedRow();
                    if (columnToEditWhenF2Pressed >= 0 && isCellEditable(row, columnToEditWhenF2Pressed) && editable) {
                        editCellAt(row, columnToEditWhenF2Pressed);
                        e.consume();
                    }
                }
            }


        });


        // Users can select any set of rows, contiguous or not.
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (!SystemUtilities.isMac()) {
            // Column selection is single on non-Mac systems. Together with the next line and the
            // getSelectedColumn override, the table behaves as rows only.
            getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        setColumnSelectionAllowed(false);

        // Dragging outside the visible area does not scroll the table on its own.
        setAutoscrolls(false);
        setIntercellSpacing(new Dimension(0, 0));
        // Header subclass that guards column dragging and shows a description tooltip for each
        // column.
        setTableHeader(new JTableHeader(columnModel) {

            @Override
            public TableColumn getDraggedColumn() {
                // Returns the dragged column only while it still belongs to the current column
                // model. After createNewModel swaps the columns mid-drag, header code gets null
                // instead of a column that is gone.
                TableColumn draggedColumn = super.getDraggedColumn();

                boolean found = false;

                TableColumnModel columnModel = table.getColumnModel();
                for (int i = 0; i < columnModel.getColumnCount(); i++) {
                    if (columnModel.getColumn(i) == draggedColumn) {
                        found = true;
                    }
                }

                if (found) {
                    return draggedColumn;
                } else {
                    return null;
                }
            }

            @Override
            public String getToolTipText(final MouseEvent event) {
                final Point popupLocation = event.getPoint();
                // The tooltip is empty when the pointer is past the last column. Otherwise the
                // view column is mapped to its model index before the format is asked for its
                // description.
                final int columnIndex = columnModel.getColumnIndexAtX(popupLocation.x);
                if (columnIndex < 0) {
                    return "";
                }
                TableColumn column = columnModel.getColumn(columnIndex);
                int index = column.getModelIndex();
                return format.getColumnDescription(index);
            }
        });
        JTableHeader header = getTableHeader();
        header.setReorderingAllowed(true);

        // Columns keep their own widths and the table scrolls sideways. The widths come from the
        // saved preferences.
        setAutoResizeMode(AUTO_RESIZE_OFF);
        setBackground(Color.WHITE);
        DocumentTableSetup.configure(this);
        // Row height follows the stored preference from the start. servicePanelSelected re-checks
        // it later.
        setSmallRows(StandardPreferences.isSmallRowsEnabled());

        // The popup trigger is checked on both press and release because platforms differ on which
        // of the two is the trigger.
        header.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    doHeaderPopup(getTableHeader(), event.getX(), event.getY());
                } else {
                    // A plain press records the click and snapshots the selected documents before
                    // the header acts, so that selection can be reapplied after the re-sort.
                    columnHeaderClicked = true;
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
        header.addMouseMotionListener(new DocumentTable$36(this));
        // Typing into the table does not start a cell edit. Editing begins only through the edit
        // key or explicit editCellAt calls.
        putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

        // The adapter needs the viewers panel too; setViewersPanel passes it on later.
        mouseAdapter = new DocumentTableMouseAdapter(this, menuHelper, editable);
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);

        // Paste stays disabled until setDocumentImporter gets a writable importer and the
        // clipboard holds documents.
        pasteAction.setEnabled(false);

        final String tabActionName = "tabAction";
        // Tab and Shift+Tab move focus out of the table within the focus cycle, instead of
        // JTable's default move from cell to cell.
        actionMap.put(tabActionName, new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                manager.getCurrentFocusCycleRoot().transferFocus();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), tabActionName);

        final String shiftTabActionName = "shiftTabAction";
        actionMap.put(shiftTabActionName, new AbstractAction() {
            public void actionPerformed(ActionEvent arg0) {
                KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                manager.getCurrentFocusCycleRoot().transferFocusBackward();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), shiftTabActionName);

        // Escape clears the selection. Because clearSelection is in ACTIONS_THAT_CHANGE_SELECTION,
        // it also goes through the unsaved-changes check.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clearSelection");

        if (!SystemUtilities.isMac()) {
            // On Mac, Enter stays the cell-edit key, so opening in a new window gets this binding
            // only elsewhere.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openInNewWindow");
        }

        // The standard clipboard action names are pointed at actions that forward to the
        // TransferHandler with this table as the source.
        getActionMap().put("copy-to-clipboard", copyAction);
        getActionMap().put("cut-to-clipboard", cutAction);
        getActionMap().put("paste-from-clipboard", pasteAction);

        // any actions that change selection need to check unsaved state first

        for (String name : ACTIONS_THAT_CHANGE_SELECTION) {
            // Runs after all bindings are in place, so every listed name that resolves, such as
            // clearSelection, is wrapped. Names with no action are skipped.
            addUnsavedChangesCheckToAction(name);
        }

        // setup column locking action
        columnLockAction.setSelected(isColumnLocked());



        // Repaints on every focus gain and loss, so anything drawn from the focus state is
        // redrawn.
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }
        });


    }

    /**
     * Replaces the named action in this table's own map, which shadows the inherited one, with a
     * wrapper. If the viewers panel holds unsaved changes and clear() returns false, the key does
     * nothing. Otherwise the original action runs.
     */
    private void addUnsavedChangesCheckToAction(String actionName) {
        final Action originalAction = getActionMap().get(actionName);
        if (originalAction == null) {
            return;
        }
        getActionMap().put(actionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (viewersPanel.hasUnsavedChanges()) {
                    if (!viewersPanel.clear()) {
                        return;
                    }
                }

                originalAction.actionPerformed(e);
            }
        });
    }

    /**
     * Records the view column of a click; the edit key later edits that column in the selected
     * row.
     */
    public void mouseClickedAt(Point location) {
        columnToEditWhenF2Pressed = columnAtPoint(location);
    }

    /**
     * Moves the anchor and lead to the selected row nearest pointRow. For example, with rows {2,
     * 3, 10} selected and pointRow 8, the distances are 6, 5 and 2, so row 10 becomes the anchor.
     * Ties keep the earlier row because the comparison is strict. Nothing changes when the row is
     * already selected or nothing is selected.
     */
    public void setSelectionAnchorToNearestTo(int pointRow) {
        // don't change anything if the row is already selected
        if (isRowSelected(pointRow)) {
            return;
        }

        // otherwise change the anchor to the nearest selected row



        int[] r = getSelectedRows();
        if (r.length == 0) {
            return;
        }

        int smallest = r[0];
        int distance = Integer.MAX_VALUE;

        for (int i : r) {
            if (Math.abs(i - pointRow) < distance) {
                smallest = i;
                distance = Math.abs(i - pointRow);
            }
        }

        getSelectionModel().setAnchorSelectionIndex(smallest);
        getSelectionModel().setLeadSelectionIndex(smallest);
    }

    /**
     * Listeners notified by selectionChanged, but only after the selected set of documents has
     * really changed.
     */
    public SimpleListenerManager selectionListeners = new SimpleListenerManager();

    /**
     * Document set from the last selectionChanged. It is compared with the new set to drop
     * repeated notifications, and its size decides whether to scroll.
     */
    private AnnotatedDocumentList previouslySelectedDocuments = null;
    boolean pendingSelectionChanged;

    private ListSelectionListener listSelectionListener = new DocumentTable$48(this);

    /**
     * Refreshes the action states, scrolls, records the new set and notifies listeners, in that
     * order.
     */
    final void selectionChanged() {
        final AnnotatedDocumentList selectedDocuments = getSelectedDocuments();

        // nothing to do if the selection hasn't actually changed
        if (selectedDocuments.hasSameDocuments(previouslySelectedDocuments)) {
            return;
        }

        checkMenuActions();

        // scroll down only if the user has expanded the selection
        if (selectedDocuments.size() > 0 && (previouslySelectedDocuments == null || selectedDocuments.size() >= previouslySelectedDocuments.size())) {
            Rectangle rectangle = getCellRect(getSelectionModel().getLeadSelectionIndex(), getColumnCount()-1, true);

            // Keeps the current horizontal position and width, so only vertical scrolling happens.
            rectangle.x = getVisibleRect().x;
            rectangle.width = getVisibleRect().width;
            scrollRectToVisible(rectangle);
        }

        previouslySelectedDocuments = selectedDocuments;
        selectionListeners.fire();
    }


    /**
     * Action labels become plural above one selected document. Which actions are enabled depends
     * on the selection size, the editable flag and, failing that, whether the partially writable
     * service allows deleting exactly these documents.
     */
    private void checkMenuActions() {
        // toggle according to what's selected

        List<AnnotatedDocument> selected = getSelectedDocuments();
        int nSelected = selected.size();

        deleteAction.setName("Delete Document" + (nSelected > 1 ? "s" : ""));
        deletePermanentlyAction.setName("Erase Document" + (nSelected > 1 ? "s" : "") + " Permanently...");

        if (nSelected > 0) {
            copyAction.setEnabled(true);
            if (editable) {
                cutAction.setEnabled(true);
                deleteAction.setEnabled(true);
                deletePermanentlyAction.setEnabled(true);
                restoreFromDeletedItems.setEnabled(isDeletedItemsFolder);
            }
            else if (partiallyWritableService != null && partiallyWritableService.canDeleteDocuments(new ArrayList<AnnotatedPluginDocument>(selected))) {
                cutAction.setEnabled(false);
                deleteAction.setEnabled(true);
                deletePermanentlyAction.setEnabled(true);
                restoreFromDeletedItems.setEnabled(false);
            }
            else {
                cutAction.setEnabled(false);
                deleteAction.setEnabled(false);
                deletePermanentlyAction.setEnabled(false);
                restoreFromDeletedItems.setEnabled(false);
            }
        } else {
            copyAction.setEnabled(false);
            cutAction.setEnabled(false);
            deleteAction.setEnabled(false);
            deletePermanentlyAction.setEnabled(false);
        }
    }

    /**
     * Filters out selected indices that are beyond the model's current row count. For example,
     * with {1, 5, 7} selected and 6 rows, it returns {1, 5}. The first pass counts the valid rows
     * to size the array, and the second fills it in order.
     */
    @Override
    public int[] getSelectedRows() {
        EdtUtilities.checkEventThread();

        int[] originalRows = super.getSelectedRows();

        int rowsSelected = 0;
        // Only used in the warning text.
        int documentCount = documentList != null ? documentList.size() : 0;

        // filter out rows not within the model's range
        int glazedSize = getModel().getRowCount();

        for (int i : originalRows) {
            if (i >= glazedSize) {
                DebugLog.warn("JTable says row " + i + " is selected, but table size is only " + glazedSize + " (" + documentCount + "). Correcting JTable's (or glazed lists) bug");
                continue;

            } else {
                rowsSelected++;
            }


        }

        int[] ints = new int[rowsSelected];
        int y = 0;
        for (int i : originalRows) {
            if (i < glazedSize) {
                ints[y++] = i;
            }
        }

        return ints;
    }

    /**
     * Builds and shows the popup on a later event-thread turn, not inside the current mouse event.
     */
    public void doPopup(JComponent component, int x, int y) {
        EdtUtilities.invokeLater(new DocumentTable$1(this, x, y, component));
    }

    /**
     * Returns the document at the row only when a partially writable service exists and allows
     * editing this column's field for it. Otherwise it returns null. The column index is passed
     * straight to the format.
     */
    final AnnotatedPluginDocument getDocumentToEditFieldOf(final int row, final int col) {
        if (partiallyWritableService == null) {
            return null;
        }

        final Field field = format.getField(col);
        final AnnotatedDocument doc = getDocument(row);
        if (doc == null) {
            return null;
        }

        if (!partiallyWritableService.canEditDocumentField(doc, field.asDocumentField())) {
            return null;
        }

        return doc;
    }

    /**
     * Copies the column under the point for every selected row as one line of text, with empty
     * text for null values. Newlines go between lines, not after the last. For example, values "a"
     * and null give "a\n".
     */
    final void copyCellContents(final Point location) {
        final StringBuilder cellContents = new StringBuilder();
        int i = 0;
        for (int rowIndex : getSelectedRows()) {
            Object value = getValueAt(rowIndex, columnAtPoint(location));
            if (value == null) {
                value = "";
            }
            cellContents.append(value);
            if (i < getSelectedRowCount() - 1) {
                cellContents.append("\n");
            }
            i++;
        }

        // copy on clipboard
        final StringSelection stsel = new StringSelection(cellContents.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, null);
    }

    /**
     * Returns true when some selected document's unread flag differs from the argument. With true,
     * that means some document is read; with false, some document is unread. An empty selection
     * returns false.
     */
    final boolean isReadStatusInSelection(boolean selected) {
        AnnotatedDocumentList selectedDocuments = getSelectedDocuments();
        for (int i = 0 ; i < selectedDocuments.size(); i++) {
            if (selectedDocuments.getAnnotatedDocument(i).isUnread() != selected) {
                return true;
            }
        }



        return false;
    }

    /**
     * Adds each remaining action's menu component to the popup, in the order the collection gives.
     */
    final void addPopupActions(Collection<GeneiousAction> actions, final JPopupMenu popup) {
        // skip disabled actions (except wrappers) and actions not meant for popup menus
        for (final GeneiousAction ft : actions) {
            if (!ft.isEnabled() && !ft.getClass().getName().contains("StandardGeneiousActionWrapper") && !ft.getClass().getName().contains("ToggleActionWrapper")) {
                continue;
            }
            if (!ft.isInPopupMenu()) {
                continue;
            }
            final JComponent mi = ft.asMenuItem();

            // JMenu is excluded because Swing's JMenu does not support setAccelerator and throws
            // an error.
            if (mi instanceof JMenuItem && !(mi instanceof JMenu)) {
                // popup items don't show key accelerators

                final JMenuItem menuItem = (JMenuItem) mi;
                menuItem.setAccelerator(null);
            }

            popup.add(mi);
        }
    }

    /**
     * Always erases, skipping deleted items.
     */
    private GeneiousAction deletePermanentlyAction = new GeneiousAction("Erase Document Permanently") {
        public void actionPerformed(ActionEvent e) {
            deleteSelectedDocuments(true);
        }
    };

    /**
     * Moves documents to deleted items, unless DeletedItemsManager reports they cannot be moved,
     * in which case it also erases.
     */
    GeneiousAction deleteAction = new GeneiousAction("Delete Document") {
        public void actionPerformed(ActionEvent e) {
            deleteSelectedDocuments(false);

        }
    };

    GeneiousAction restoreFromDeletedItems = new GeneiousAction(DeletedItemsManager.RESTORE_FROM_DELETED_LABEL) {
        @Override
        public void actionPerformed(ActionEvent event) {
            DeletedItemsManager.restoreDocuments(getSelectedDocuments());


        }
    };

    /**
     * Opens the selection in a separate frame, passing the save action so unsaved changes can be
     * saved first.
     */
    private GeneiousAction openInNewWindowAction = new GeneiousAction("Open Document(s) in new window") {
        public void actionPerformed(ActionEvent e) {
            openDocumentsInNewWindow(getViewersPanel().getSaveAction(), getSelectedDocuments(), menuHelper, viewersPanel);
        }
    };

    /**
     * Refuses if a selected document is still downloading. It then asks for confirmation,
     * erase-style when permanent deletion is forced, and otherwise clears the viewers. After that
     * it empties the selection and hands the list to a background task.
     */
    private void deleteSelectedDocuments(boolean permanent) {
        // Captures the selection before any dialog opens, so the documents shown at confirmation
        // are the ones deleted.
        final AtomicReference<AnnotatedDocumentList> documentsToDelete = new AtomicReference<AnnotatedDocumentList>(getSelectedDocuments());

        if (!documentsBeingDownloaded.isEmpty()) {
            for (AnnotatedDocument doc : documentsToDelete.get()) {
                if (documentsBeingDownloaded.contains(doc)) {
                    // The notice is non-modal, and the method returns at the first downloading
                    // document it finds.
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Cannot Delete", null, Dialogs.DialogIcon.INFORMATION);
                    options.setModal(false);
                    Dialogs.showDialog(options,
                            "Some or all of the documents cannot be deleted because their full documents are currently being downloaded.\n\nTo delete these documents you must first cancel the download.");
                    return;
                }
            }
        }

        boolean confirmed;
        // Permanent deletion is forced when the caller asks for it or when the documents cannot go
        // to deleted items.
        final boolean forcePermanentDeletion = permanent || DeletedItemsManager.cannotMoveDocumentsToDeletedItems(documentsToDelete.get());
        if (forcePermanentDeletion) {
            int selectedRowCount = getSelectedRowCount();
            // With nothing selected, the forced path returns without a dialog.
            if (selectedRowCount == 0) {
                return;
            }
            final String message;
            // A partially writable service gets a generic warning, whatever the count. Otherwise
            // the wording depends on one versus several documents.
            if(partiallyWritableService != null) { //plugin with a partially writable service
                message = "<html><h2>WARNING!</h2>Erasing will permanently remove this data from the database. This cannot be undone.</html>";
            }
            else if(selectedRowCount == 1) {
                message = "<html><b>Are you sure you want to permanently erase this document?</b>\n\nThis document cannot be recovered once erased.</html>";
            }
            else {
                message = "<html><b>Are you sure you want to permanently erase these " + getSelectedRowCount() + " documents?</b>\n\n" +
                        "These documents cannot be recovered once erased.</html>";
            }

            String erase = "Erase";
            String cancel = "Cancel";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{erase, cancel}, "Confirm Erase", null, Dialogs.DialogIcon.WARNING);
            if(partiallyWritableService != null) {
                // For a partially writable service, Cancel is the default button, so pressing
                // Enter does not erase.
                options.setDefaultButton(cancel);
            }
            confirmed = erase.equals(Dialogs.showDialog(options, message));
        } else {
            // Moving to deleted items uses the shared confirmation dialog, worded with the
            // document count.
            confirmed = DeletedItemsManager.confirmDelete(documentsToDelete.get().size(), "document");
        }

        if (confirmed) {
            // The viewers panel is cleared only on the non-permanent path; if it refuses, nothing
            // is deleted.
            if (!forcePermanentDeletion && !viewersPanel.clear()) {
                return;
            }
            // The selection is cleared before the task is scheduled, so the rows being removed are
            // no longer selected.
            clearSelection();

            TaskScheduler.schedule(new DocumentTable$45(this, "Deleting Documents", "Delete documents", PrioritizedTask.PRIORITY_BACKGROUND, forcePermanentDeletion, documentsToDelete));
        }
    }

    /**
     * Replaces the download list with a copy of the cache's contents.
     */
    public void setDocumentsBeingDownloaded(DocumentCache documentsBeingDownloaded) {
        this.documentsBeingDownloaded.clear();
        this.documentsBeingDownloaded.addAll(documentsBeingDownloaded);
    }

    /**
     * Selects the next unread document after the last selected row (or before the first when going
     * backward), wrapping at both ends. The search visits the lead row last. For example, with 5
     * rows, row 3 selected and forward true, it checks rows 4, 0, 1, 2 and 3. With no selection it
     * starts as if row 0 were selected.
     */
    public void nextUnreadDocument(boolean forward) {
        int[] selectedRows = getSelectedRows();

        if (selectedRows.length == 0) {
            selectedRows = new int[] { 0 };
        }

        int lead =  forward ?  selectedRows[selectedRows.length - 1] : selectedRows[0];
        int k = lead + (forward ? 1 : -1);

        if (k < 0) {
            k = getRowCount() - 1;
        } else if (k >= getRowCount()) {
            k = 0;
        }

        // Stops at the first unread document or after returning to the lead row, so the loop
        // checks each row at most once.
        while (true) {
            AnnotatedDocument document = getDocument(k);
            if (document.isUnread()) {
                changeSelection(k, false, false);
                break;
            }
            if (k == lead) {
                break;
            }
            k += forward ? 1 : -1;

            if (k < 0) {
                k = getRowCount() - 1;
            } else if (k >= getRowCount()) {
                k = 0;
            }
        }
    }

    Action unreadAction = new AbstractAction("Mark Document Unread") {
        public void actionPerformed(ActionEvent event) {
            changeReadStatus(false);
        }
    };

    Action readAction = new AbstractAction("Mark Document Read") {
        public void actionPerformed(ActionEvent event) {
            changeReadStatus(true);
        }
    };

    Action copyAction = new AbstractAction("Copy") {
        public void actionPerformed(ActionEvent e) {
            // Forwards to Swing's standard copy action with this table as source, so
            // DocumentTransferHandler builds the transferable through exportDocuments.
            TransferHandler.getCopyAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "copy"));
        }
    };

    Action cutAction = new AbstractAction("Cut") {
        public void actionPerformed(ActionEvent e) {
            TransferHandler.getCutAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "cut"));
        }
    };

    Action pasteAction = new AbstractAction("Paste") {
        public void actionPerformed(ActionEvent e) {
            TransferHandler.getPasteAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "paste"));
        }
    };

    /**
     * Null when no importer has been set or the last one was read-only. Pasting then does nothing.
     */
    private WritableDatabaseService importer;

    public PrioritizedTask importDocuments(DocumentClipboardTransferable transferable, DocumentImportTarget.DuplicateNamePolicy duplicateNamePolicy) {
        if (importer == null) {
            // Without an importer, the caller still gets a task, one that finishes immediately
            // without importing.
            return new PrioritizedTask("Paste no docs", "pasting no documents to document table because the importer is null", PrioritizedTask.PRIORITY_HIGH) {
                @Override
                protected PrioritizedTask.Result execute() {
                    return PrioritizedTask.FINISHED;
                }
            };
        }

        return transferable.startImport(importer, duplicateNamePolicy);
    }

    public WritableDatabaseService getImporter() {
        return importer;
    }

    /**
     * A read-only importer clears the field and returns early. Paste then stays disabled, and no
     * clipboard listener or local flag is added.
     */
    public void setDocumentImporter(WritableDatabaseService importer) {

        if (importer.isReadOnly()) {
            this.importer = null;
            return;
        }


        this.importer = importer;
        pasteAction.setEnabled(DocumentTransferHandler.isClipboardContentDocuments());

        // Keeps paste enabled only while the clipboard holds documents, and refreshes the menus
        // when that changes.
        DocumentTransferHandler.addDocumentFlavourListener(new DocumentTransferHandler.DocumentFlavourListener() {
            public void documentFlavourChanged(boolean foundDocument) {
                EdtUtilities.checkEventThread();
                pasteAction.setEnabled(foundDocument);
                menuHelper.refreshMenu();
            }
        });

        EdtUtilities.checkEventThread();
        // Client property marking this table as one that accepts documents.
        putClientProperty("tableIsLocal", true);
    }

    /**
     * Does nothing before the first model exists, since createNewModel needs the list chain from
     * setDocumentList.
     */
    public void recreateColumnModel() {
        if (docTableModel != null) {
            createNewModel(true, false);
        }
    }

    /**
     * Counts rows after filtering, not the documents in the underlying list.
     */
    private int getDocumentCount() {
        return getModel().getRowCount();
    }

    public TableComparatorChooser getTableComparatorChooser() {
        return tableComparatorChooser;
    }

    /**
     * Runs on the event thread. Properties are attached before the document is added, so they are
     * in place when the list reports the addition. With selectAfterAdd, the rows are scanned for
     * an equal document, and no row is selected if the filter hides it.
     */
    public void addDocument(final AnnotatedDocument document, final Map<String, Object> properties, final boolean selectAfterAdd) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if (properties != null) {
                    documentList.setDocumentProperties(document, properties);
                }

                documentList.addDocument(document);

                if (selectAfterAdd) {
                    int docCount = getDocumentCount();
                    for (int i = 0; i < docCount; i++) {
                        AnnotatedDocument checkDoc = getDocument(i);
                        if (document.equals(checkDoc)) {
                            DebugLog.debug("found document at index " + i);
                            changeSelection(i, false, false);
                            return;
                        }
                    }
                }
            }
        });

    }


    /**
     * Makes the next selectionChanged run in full, even for an unchanged selection, and lets it
     * scroll.
     */
    public void clearPreviouslySelectedDocuments() {
        previouslySelectedDocuments = null;
    }

    /**
     * Also passes the panel to the mouse adapter, which handles clicks.
     */
    public void setViewersPanel(SplittableViewersPanel viewersPanel2) {
        viewersPanel = viewersPanel2;
        mouseAdapter.setViewersPanel(viewersPanel);
    }

    /**
     * Reloads the column layout, including sorting, when the folder is shown. It rebuilds the
     * columns only if the format reports visibility changes, and changes the row height only if
     * the stored preference differs.
     */
    public void servicePanelSelected() {
        restorePreferences(true);
        if (format != null && format.hasVisibilityChanges()) {
            recreateColumnModel();
        }
        boolean smallRowPrefs = StandardPreferences.isSmallRowsEnabled();
        if (smallRowPrefs != smallRows) {
            setSmallRows(smallRowPrefs);
        }
    }

    /**
     * Stored only; the columns appear at the next createNewModel.
     */
    public void setExtraProperties(List<DocumentField> propertyTypes) {
        searchResultFields = propertyTypes;
    }

    /**
     * Menu toggle for one column. It flips the column's current visibility in the format, ignoring
     * the toggle's selected flag, and then rebuilds the model.
     */
    class ShowHeaderAction extends GeneiousAction.ToggleAction {

        String code;
        private String name;

        public ShowHeaderAction(String code, String name) {
            super(new NordedexActionOptions(name,  null, null, null, null, false, false, null, false, 0.3));
            this.code = code;
            this.name = name;
        }

        public void actionToggled(ActionEvent e, boolean selected) {
            boolean vis = Field.getFieldCodes(format.getVisibleFields()).contains(code);
            format.setColumnVisible(code, name, !vis);
            createNewModel(true, false);
        }
    }

    /**
     * Keeps only the last 80 characters, the Java Preferences key length limit. For example, a
     * 10-character keyPart plus an 75-character id gives 85 characters, so the first 5 are dropped
     * and a long id's key is made from its tail.
     */
    private String createUniqueKey(String keyPart) {
        // max string length = 80
        String ret = keyPart + uniqueId;
        if (ret.length() > 80) {
            ret = ret.substring(ret.length() - 80, ret.length());
        }
        return ret;
    }

    /**
     * The flag is written first, because savePreferences and restorePreferences read it to choose
     * the node. Locking copies the current layout into the folder's own node. Unlocking reloads
     * the shared layout. The model is then rebuilt.
     */
    private void setColumnLocked(boolean locked, boolean useDefault) {
        PREFS.putBoolean(createUniqueKey(KEY_LOCK_COLUMN), locked);
        DocumentTableFormat.setColumnsLocked(uniqueId, locked, !useDefault);
        columnLockAction.setSelected(locked);
        if (locked) {
            savePreferences();
        } else {
            restorePreferences(false);
        }
        recreateColumnModel();
    }

    /**
     * Folders with no stored flag are unlocked.
     */
    private boolean isColumnLocked() {
        return PREFS.getBoolean(createUniqueKey(KEY_LOCK_COLUMN), false);
    }

    private void refreshColumnActions() {
        menuHelper.getStandardActions().setColumnActions(getTableColumnActions());
    }

    private GeneiousAction.ToggleAction columnLockAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Lock Columns"), 0.01)) {
        public void actionToggled(ActionEvent e, boolean b) {
            setColumnLocked(isSelected(), false);
        }
    };

    /**
     * Builds a fresh action list on every call, so enabled states and template names reflect the
     * moment the menu is opened. Actions that need a format are disabled before the first model
     * exists.
     */
    public List<GeneiousAction> getTableColumnActions() {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        result.add(columnLockAction);
        columnLockAction.setEnabled(format != null);
        result.add(getSavedColumnStatesAction());

        NordedexAction saveAction = new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Save Current State..."), 0.03)) {
            @Override
            public void actionDone(ActionEvent event) {
                // A cancelled dialog returns null and nothing is saved.
                String name = Dialogs.showTextFieldDialog("Name of this template:", "My Template", "New Column Template", null);
                if (name == null) {
                    return;
                }
                String[] templates = getColumnTemplates();
                // Names are matched without regard to case. Replacing clears the typed name's node
                // first, so keys from the old template do not mix with the new ones.
                for (String template : templates) {
                    if (template.equalsIgnoreCase(name)) {
                        if (!Dialogs.showYesNoDialog("This template already exists, do you wish to replace it?", "Template Already Exists", null, Dialogs.DialogIcon.QUESTION)) {
                            return;
                        } else {
                            try {
                                TEMPLATE_PREFS.node(name).clear();
                            } catch (BackingStoreException e) {
                                ErrorReporter.report(e);
                                return;
                            }
                        }
                    }
                }
                Preferences prefs;
                // The Preferences API throws IllegalArgumentException for some node names; such a
                // name is reported and nothing is saved.
                try {
                    prefs = TEMPLATE_PREFS.node(name);
                } catch (IllegalArgumentException iae) {
                    ErrorReporter.report(iae);
                    return;
                }
                savePreferences(prefs);
                boolean locked = isColumnLocked();
                DocumentTableFormat.registerTemplate(uniqueId, name, locked);
                boolean applyNow = false;
                // An unlocked folder is asked whether to apply the template now. Applying loads it
                // without sorting, records it as this folder's template, and locks the columns.
                if (!locked) {
                    applyNow = Dialogs.showYesNoDialog("Do you wish to use the newly created template for this folder?\n\nDoing so will lock the column ordering of this folder.", "Use New Template?", null, Dialogs.DialogIcon.QUESTION);
                }
                if (applyNow) {
                    restorePreferences(prefs, false);
                    DocumentTableFormat.setFolderTemplate(uniqueId, name);
                    setColumnLocked(true, true);
                }
                refreshColumnActions();
            }
        };
        saveAction.setEnabled(format != null);
        result.add(saveAction);
        result.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.2));

        // Only stores the preference. This table reads it in the constructor and in
        // servicePanelSelected.
        GeneiousAction.ToggleAction showSmallRows = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Small Rows"), 0.01)) {
            public void actionToggled(ActionEvent event, boolean selected) {
                StandardPreferences.setSmallRowsEnabled(isSelected());
            }
        };
        showSmallRows.setSelected(StandardPreferences.isSmallRowsEnabled());
        result.add(showSmallRows);
        if(format != null) {
            List<GeneiousAction> fieldActions = new ArrayList<GeneiousAction>();
            final Vector<DocumentField> available = new Vector<DocumentField>();
            final Vector<DocumentField> selected = new Vector<DocumentField>();

            List<Field> allfields = format.getAllFields();
            List<Field> visibleFields = format.getVisibleFields();


            for (Field f : allfields) {
                // Builds a chooser entry for each field. The value class is set to String here,
                // since the chooser only needs names and codes.
                DocumentField field = new DocumentField(f.getName(), f.getDescription(), f.getCode(), String.class, f.isVisibleByDefault(), f.isValueEditable());
                DebugLog.debug("adding column " + f.getName());
                GeneiousAction.ToggleAction toggle = new ShowHeaderAction(f.getCode(), f.getName());
                boolean visible = visibleFields.contains(f);

                toggle.setSelected(visible);
                //the name column must always be visible
                if(f.getCode().equals(DocumentField.NAME_FIELD.getCode())) {
                    toggle.setEnabled(false);
                }
                else {
                    available.add(field);
                    if(visible) {
                        selected.add(field);
                    }
                }

                fieldActions.add(toggle);
            }
            result.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.2));
            result.add(new GeneiousAction("Manage Columns...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FieldChooserPanel chooser = new FieldChooserPanel(available, selected, false);
                    chooser.setPreferredSize(new Dimension(400, 500));

                    if(Dialogs.showOkCancelDialog(chooser, "Manage Columns", DocumentTable.this, Dialogs.DialogIcon.NO_ICON)) {
                        Vector<DocumentField> newSelection = chooser.getSelectedFields();
                        // Applies the chosen visibility to every field in the chooser, then
                        // rebuilds once for all of them.
                        for(DocumentField field : available) {
                            boolean vis = newSelection.contains(field);
                            format.setColumnVisible(field.getCode(), field.getName(), vis);
                        }
                        createNewModel(true, false);
                    }
                }
            }.setInPopupMenu(true, 0.22));
            result.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.25));
            result.addAll(fieldActions);
        }
        return result;
    }

    /**
     * Submenu with one entry per saved template, plus a delete entry. Loading a template restores
     * it with sorting, records it for the folder, locks the columns and refreshes the menus.
     */
    private GeneiousAction.SubMenu getSavedColumnStatesAction() {
        List<GeneiousAction> subActions = new ArrayList<GeneiousAction>();
        final GeneiousAction.SubMenu sub = new GeneiousAction.SubMenu(new GeneiousActionOptions("Load Column State").setInPopupMenu(false, 0.02),  new ArrayList<GeneiousAction>());
        final String[] templates = getColumnTemplates();

        for (String template : templates) {
            GeneiousAction itemAction = new GeneiousAction(template) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reads the template name back from the action's own Name value, so each entry
                    // loads the template it was created for.
                    String name = (String)getValue("Name");
                    restorePreferences(TEMPLATE_PREFS.node(name), true);
                    DocumentTableFormat.setFolderTemplate(uniqueId, name);
                    setColumnLocked(true, true);
                    refreshColumnActions();
                }
            };
            itemAction.setEnabled(format != null);
            subActions.add(itemAction);
        }
        GeneiousAction removeAction = new NordedexAction(new NordedexActionOptions("Delete Column State...", null, null, null, null, false, false, null, false, 0.99)) {
            public void actionDone(ActionEvent event) {
                // Only reachable when at least one template exists, because the action is disabled
                // otherwise. That makes templates[0] a valid default.
                String name = Dialogs.showComboBoxDialog("Choose column state to delete:", templates, templates[0], "Delete Column State", null);
                if (name == null) {
                    return;
                }
                try {
                    // Removes the template node and flushes, so the deletion is stored right away.
                    TEMPLATE_PREFS.node(name).removeNode();
                    TEMPLATE_PREFS.flush();
                } catch (BackingStoreException e) {
                    ErrorReporter.report(e);
                }
                refreshColumnActions();
            }
        };
        if (templates.length == 0) {
            removeAction.setEnabled(false);
        } else {
            subActions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.95));
        }
        subActions.add(removeAction);
        sub.setSubMenuActions(subActions);
        return sub;
    }

    /**
     * Builds the same column actions the menu bar uses and shows them at the click point.
     */
    public void doHeaderPopup(Component invoker, int x, int y) {
        List<GeneiousAction> actions = getTableColumnActions();
        JPopupMenu menu = ComponentUtilities.createPopupMenu(actions, Integer.MAX_VALUE);
        menu.show(invoker, x, y);

    }

    /**
     * The names of the template node's children. A backing-store failure is reported and treated
     * as no templates.
     */
    private String[] getColumnTemplates() {
        try {
            return TEMPLATE_PREFS.childrenNames();
        } catch (BackingStoreException ignore) {
            ErrorReporter.report(ignore);
            return new String[0];
        }
    }


    /**
     * Created in setDocumentList for the new filter list. It is attached there through
     * createNewModel and detached when the list is replaced.
     */
    ListEventListener<AnnotatedDocument> contentListener = null;

    /**
     * Listeners kept here so setDocumentList can move them from the old document list to the new
     * one.
     */
    private List<ListEventListener<AnnotatedDocument>> listEventListeners = new LinkedList<ListEventListener<AnnotatedDocument>>();

    public void addListEventListener(ListEventListener<AnnotatedDocument> listener) {
        listEventListeners.add(listener);

        if (documentList != null)
            documentList.addListEventListener(listener);
    }

    /**
     * Copies the list's sort field and extra result fields without rebuilding. setDocumentList
     * calls it directly before building the first model, so that model already uses them.
     */
    private SimpleListener propertyFieldsChangedListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            setDefaultSortingField(documentList.getSortField(), false);
            setExtraProperties(documentList.getSearchResultFields());
        }
    };
    
    /**
     * Swaps in a new document list. It moves listeners across, rebuilds the sorted and filtered
     * views and a fresh matcher editor, then builds the model. Finally it reapplies any saved
     * selection and active filter. It must run on the event thread.
     */
    public void setDocumentList(AnnotatedDocumentList documentList, boolean saveAndRestoreSelection) {
        if (importer != null) {
            DebugLog.debug("setting document list: " + importer.getName());
        }

        if (filteredDocuments != null) {
            // Pending selections belong to the old list and are dropped, except on the first call,
            // when there is no filter list yet.
            pendingSelectedDocuments.clear();
        }
        
        EdtUtilities.checkEventThread();

        if (documentList == null) {
            assert false : "setting null document list";
            // A null list fails the assertion when assertions are on; otherwise it is replaced by
            // an empty cache.
            documentList = new DocumentCache();
        }

        if (getDocuments() != null) {
            getDocuments().removeDocumentListListener(documentListListener);
        }
        documentList.addDocumentListListener(documentListListener);

        if (saveAndRestoreSelection) {
            saveSelectedDocuments();
        }
        clearSelection();
        if (filteredDocuments != null) {
            // The old filter list is disposed so it stops listening to the old list.
            filteredDocuments.dispose();
            if (contentListener != null) {
                filteredDocuments.removeListEventListener(contentListener);
            }
        }
        for (ListEventListener<AnnotatedDocument> listener : listEventListeners ) {
            if (this.documentList != null) {
                this.documentList.removeListEventListener(listener);
            }
        }

        if (this.documentList != null) {
            this.documentList.removePropertyFieldsListener(propertyFieldsChangedListener);
        }
        this.documentList = documentList;
        documentList.addPropertyFieldsListener(propertyFieldsChangedListener);
        propertyFieldsChangedListener.objectChanged();
        for (ListEventListener<AnnotatedDocument> listener : listEventListeners) {
            documentList.addListEventListener(listener);
        }
        // Each list gets a new matcher editor, which starts unfiltered. The active filter is
        // reapplied at the end of this method.
        textMatcherEditor = new TextMatcherEditor<AnnotatedDocument>();
        DebugLog.debug("creating new text match editor");

        final ReadWriteLock readWriteLock = documentList.getReadWriteLock();
        // The read lock stops the source from changing while the sorted and filtered views are
        // built over it.
        readWriteLock.readLock().lock();
         try {
        sortedDocuments = new SortedList<AnnotatedDocument>(documentList, new UrnComparator());
        filteredDocuments = new FilterList<AnnotatedDocument>(sortedDocuments, textMatcherEditor);
        } finally {
            readWriteLock.readLock().unlock();
        }

        contentListener = new DocumentTable$33(this);

        // The selection was already saved and cleared above, so it is not saved again here. The
        // content listener is attached to the new filter list.
        createNewModel(false, true);

        DebugLog.debug("done setting, restoring");

        if (saveAndRestoreSelection)
            restoreSelectedDocuments();
        if (isFiltering) {
            if (textMatcherEditor != null) {
                // Reapplies the remembered filter, using the first value of the stored query as
                // the only filter string.
                textMatcherEditor.setFilterText(new String[] {(String) filterQuery.getValues()[0]} );
            }
        }

    }

    /**
     * Merges many requests into one rebuild on a later event-thread turn. The flag is reset before
     * rebuilding, so a request made during the rebuild queues another.
     */
    final void recreateModelSoon() {
        if (updatePending) {
            return;
        }
        updatePending = true;
        EdtUtilities.invokeLater(new Runnable() {
            public void run() {
                DebugLog.debug("create new model now");
                updatePending = false;
                createNewModel(true, false);
            }
        });
    }

    public void changeReadStatus(boolean makeRead) {
        setDocumentsAsRead(makeRead, getSelectedDocuments());
    }

    /**
     * Runs on a new thread with a stoppable progress window. Progress is reported after each
     * document. For example, with 4 documents it reads 0, 0.25, 0.5 and 0.75 before completing. A
     * true result from setProgress means Stop was pressed, and the loop ends.
     */
    private void setDocumentsAsRead(final boolean makeRead, final AnnotatedDocumentList documents) {
        if (documents.isEmpty())
            return;

        final String message = "Marking documents as " + (makeRead ? "read" : "unread");
        Runnable r = new Runnable() {
            public void run() {
                ProgressFrame progressFrame = new ProgressFrame(message, message, 1000, true, GuiUtilities.getMainFrame());
                progressFrame.setCancelButtonLabel("Stop");
                for (int i = 0; i < documents.size(); i++) {
                    AnnotatedDocument ad = documents.get(i);
                    ad.setUnread(!makeRead);
                    if (progressFrame.setProgress((double) i / (double) documents.size())) {
                        break;
                    }
                }
                progressFrame.setComplete();
            }

        };
        new Thread(r, message).start();
    }

    /**
     * Starts the color chooser from the first selected document's color; a null result means the
     * user cancelled. Each document is cast to the implementation class, which holds the color.
     */
    public void changeColorOfDocuments() {
        final AnnotatedDocumentList documents = getSelectedDocuments();
        if (documents.isEmpty())
            return;

        Color currentColor = ((AnnotatedDocumentImplementation) documents.get(0)).getColor();

        final Color color = GuiUtilities.getUserSelectedColor(currentColor, null, "Choose Color");
        if (color != null) {
            final String message = "Setting document color";
            Runnable r = new Runnable() {
                public void run() {
                    ProgressFrame progressFrame = new ProgressFrame(message, message, 1000, true, GuiUtilities.getMainFrame());
                    progressFrame.setCancelButtonLabel("Stop");
                    for (int i = 0; i < documents.size(); i++) {
                        AnnotatedDocumentImplementation ad = (AnnotatedDocumentImplementation) documents.get(i);
                        ad.setColor(color);
                        if (progressFrame.setProgress((double) i / (double) documents.size())) {
                            break;
                        }
                    }
                    progressFrame.setComplete();
                }

            };
            new Thread(r, message).start();
        }
    }

    /**
     * Orders documents by their URN strings as text. This is the initial order of the sorted list
     * before any header sorting.
     */
    public static class UrnComparator implements Comparator<AnnotatedDocument> {
        public int compare(AnnotatedDocument annotatedDocument, AnnotatedDocument annotatedDocument1) {
            return annotatedDocument.getUrnString().compareTo(annotatedDocument1.getUrnString());
        }
    }

    /**
     * Uses the folder's own node when its columns are locked, and the shared node otherwise. With
     * includeSorting false, the stored sort column is left alone.
     */
    public void restorePreferences(boolean includeSorting) {
        Preferences prefs = PREFS;
        if (isColumnLocked()) {
            prefs = PREFS.node(uniqueId);
        }
        restorePreferences(prefs, includeSorting);
    }

    private void restorePreferences(Preferences preferences, boolean includeSorting) {
        TreeTablePrefs.restoreTablePreferences(preferences, "table", this, includeSorting ? tableComparatorChooser : null, "Description");
    }

    public void savePreferences() {
        Preferences prefs = PREFS;
        if (isColumnLocked()) {
            prefs = PREFS.node(uniqueId);
        }
        savePreferences(prefs);
    }

    /**
     * The same key is written as the literal "table" in restorePreferences and in createNewModel's
     * sort setup, and the values must match.
     */
    private static String TABLE_PREFS_NAME = "table";

    private void savePreferences(Preferences preferences) {
        TreeTablePrefs.saveTablePreferences(preferences, TABLE_PREFS_NAME, this, tableComparatorChooser, "Description");
    }

    public void saveSelectedDocuments() {
        savedDocuments = getSelectedDocuments();
    }

    /**
     * The restore reselects by URN without clearing unmatched pending selections. Missing
     * documents therefore stay pending until they appear.
     */
    public void restoreSelectedDocuments() {
        restoringSelectedDocuments = true;
        setSelectedDocuments(savedDocuments, true, false, false);
        restoringSelectedDocuments = false;
    }

    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    /**
     * Stores the field. With isToBeShown true it also rebuilds the model on the event thread,
     * which sets the sort and shows the column.
     */
    public void setDefaultSortingField(DocumentField defaultSortingField, boolean isToBeShown) {
        this.defaultSortingField = defaultSortingField;
        if (isToBeShown) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    createNewModel(true, false);
                }
            });
        }
    }

    /**
     * Rebuilds everything that depends on the column format. The old column listener and any
     * pending preference save are cancelled first, so the rebuild's own column changes are not
     * stored. The old model, selection model and comparator chooser are disposed and replaced; the
     * format and models are built under the filter list's read lock.
     */
    private synchronized void createNewModel(boolean saveSelection, boolean createContentListener) {

        EdtUtilities.checkEventThread();

        if (columnListener != null) {
            getColumnModel().removeColumnModelListener(columnListener);
        }

        DelayedTasks.cancel(savePreferencesListener);

        if (saveSelection) {
            saveSelectedDocuments();
        }

        // Disposing the old chooser detaches it from the header before a new one is created for
        // the new model.
        if (tableComparatorChooser != null) {
            tableComparatorChooser.dispose();
            tableComparatorChooser = null;
        }

        final ReadWriteLock readWriteLock = filteredDocuments.getReadWriteLock();
        readWriteLock.readLock().lock();
         try {
        final DocumentTableFormat documentTableFormat = new DocumentTableFormat(filteredDocuments, searchResultFields, defaultSortingField, documentList, isColumnLocked(), uniqueId, partiallyWritableService);
        format = documentTableFormat;
        documentTableFormat.addColumnsChangedListener(new SimpleListener() {
            public void objectChanged() {
                documentTablePanel.populatePreviewPanel();
            }
        });
           // Only setDocumentList asks for the content listener, so it is attached once per filter
           // list.
           if (createContentListener)
            addFilteredListListener(contentListener);

        getModel().removeTableModelListener(modelListener);
        // dispose the old table model so it stops listening to the list
        if (docTableModel != null) {
            docTableModel.dispose();
        }

        if (mySelectionModel != null) {
            mySelectionModel.removeListSelectionListener(listSelectionListener);
            mySelectionModel.dispose();
        }
        // The proxy delivers list changes on the Swing thread. The model and selection model both
        // wrap this one proxy so their row indices agree.
        final TransformedList<AnnotatedDocument, AnnotatedDocument> source = GlazedListsSwing.swingThreadProxyList(filteredDocuments);
        docTableModel = new EventTableModel<AnnotatedDocument>(source, documentTableFormat) {
            DocumentTableFormat myFormat = documentTableFormat;

            @Override
            public final Class getColumnClass(int column) {
                // A column past the format's count reports RuntimeException.class, which is not
                // Comparable, so the loop below turns sorting off for it.
                if (column >= myFormat.getColumnCount()) {
                    return RuntimeException.class;
                }
                return myFormat.getColumnClass(column);
            }

            // Whether a cell can be edited depends only on its column, not on its row.
            public boolean isCellEditable(int accessibleRowIndex, int columnIndex) {
                return myFormat.isColumnEditable(columnIndex);
            }
        };

        mySelectionModel = new EventSelectionModel<AnnotatedDocument>(source);
        } finally {
            readWriteLock.readLock().unlock();
        }
        setModel(docTableModel);
        mySelectionModel.setSelectionMode(103); // glazed lists' defensive multiple interval selection
        setSelectionModel(mySelectionModel);
        mySelectionModel.addListSelectionListener(listSelectionListener);
        getModel().addTableModelListener(modelListener);
        createAnnotationCellEditors();
        // Sorting acts on the sorted list beneath the filter, so filtered rows stay in the chosen
        // order.
        tableComparatorChooser = new TableComparatorChooser<AnnotatedDocument>(this, sortedDocuments, false);

        // only allow sorting on columns whose values are comparable
        for (int i = 0; i < docTableModel.getColumnCount(); i++) {
            Class colClass = docTableModel.getColumnClass(i);
            if(!Comparable.class.isAssignableFrom(colClass)) {
                tableComparatorChooser.getComparatorsForColumn(i).clear();
            }
        }

        format.configureHeader(getTableHeader());
        // A default sort field writes its sort column into the preference node in use, so the
        // restorePreferences call below applies it. The field's column is also made visible.
        if (defaultSortingField != null) {
            String preferenceKey = format.getColumnKey(defaultSortingField.getCode());
            if (preferenceKey != null) {
                Preferences prefs = PREFS;
                if (isColumnLocked()) {
                    prefs = PREFS.node(uniqueId);
                }
                TreeTablePrefs.setSortColumn(prefs, "table", preferenceKey, defaultSortingField.getReverseSort());
                format.setColumnVisible(defaultSortingField.getCode(), defaultSortingField.getName(), true);
            }
        }

        restorePreferences(true);
        if (saveSelection) {
            restoreSelectedDocuments();
        }
        // Documents waiting to be selected get another chance now that the new model has rows.
        if (pendingSelectedDocuments != null && !pendingSelectedDocuments.isEmpty()) {
            tryToSelectPendingDocumentsNow.run();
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

        // The column listener is added only after validation, once the layout has been restored,
        // so the restored layout is not immediately saved again.
        validate();
        repaint();

        getColumnModel().addColumnModelListener(columnListener);
        DebugLog.debug("done creating model");

        refreshColumnActions();
        mainFrameHelper.documentTabelModelChanged();

    }

    /**
     * Always reports no selected column, whatever the column selection model holds.
     */
    @Override
    public int getSelectedColumn() {
        return -1;
    }

    /**
     * Any model change cancels an edit in progress. When URNs are waiting, an insert that brings
     * in one of them queues a selection attempt. For example, with URN A pending and rows 5 to 7
     * inserted, finding A at row 6 queues tryToSelectPendingDocumentsNow.
     */
    TableModelListener modelListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            if (isEditing) {
                editingCanceled(null);
            }

            if (pendingSelectedDocuments.isEmpty()) {
                return;
            }

            boolean shouldTryToSelectNow = false;

            if (e.getType() == TableModelEvent.INSERT) {
                for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                    AnnotatedPluginDocument document = getDocument(i);
                    if (pendingSelectedDocuments.contains(document.getURN().toString())) {
                        shouldTryToSelectNow = true;
                        break;
                    }
                }
            }
            if (shouldTryToSelectNow) {
                DelayedTasks.runLater(tryToSelectPendingDocumentsNow);
            }
        }
    };

    /**
     * Scans every row for waiting URNs, removes each one it finds and adds its row to the
     * selection. It scrolls only to the row that empties the set.
     */
    private Runnable tryToSelectPendingDocumentsNow = new Runnable() {
        public void run() {
            if (pendingSelectedDocuments == null || pendingSelectedDocuments.isEmpty()) {
                return;
            }

            EdtUtilities.checkEventThread();

            for (int i = 0; i < getRowCount(); i++) {
                AnnotatedPluginDocument document = getDocument(i);
                String documentUrn = document.getURN().toString();
                if (pendingSelectedDocuments.contains(documentUrn)) {
                    pendingSelectedDocuments.remove(documentUrn);
                    addSelectionInterval(i, pendingSelectedDocuments.isEmpty());
                }
            }
        }
    };

    @Override
    public String getToolTipText(MouseEvent e) {
        java.awt.Point p = e.getPoint();
        int row = rowAtPoint(p);
        // Both indices are view indices, which is what getValueAt expects.
        int col = getColumnModel().getColumnIndexAtX(p.x);

        if (row == -1 || col == -1) {
            return null;
        }

        Object value = getValueAt(row, col);

        // Non-empty strings are shown as their own tooltip, icon values supply theirs, and every
        // other value gets none.
        if (value == null || !(value instanceof String)) {
            if (value != null && value instanceof DocumentIconValue) {
                return ((DocumentIconValue) value).getToolTip();
            }
            return null;
        }

        String toolTip = value.toString();

        return toolTip.length() == 0 ? null : toolTip;
    }

    /**
     * Sets up cell editors for the editable columns
     */
    private void createAnnotationCellEditors() {
        TableColumnModel columnModel = getColumnModel();
        for (int i = 0; i < getColumnCount(); i++) {
            if (format.isColumnEditable(i)) {
                TableColumn column = columnModel.getColumn(i);
                Class c = format.getColumnClass(i);

                DefaultCellEditor editor = null;

                final Field field = format.getField(i);

                if (field.isEnumeratedType()) {
                    ArrayList<Object> contentList = new ArrayList<Object>();
                    // A leading null entry lets the user clear an enumerated value.
                    contentList.add(null);
                    contentList.addAll(Arrays.asList(field.getValueSet()));
                    GComboBox combo = new GComboBox(contentList.toArray());

                    editor = new GeneiousComboCellEditor(combo);
                } else if (c == String.class) {
                    // a normal string field
                    GTextField field1 = new GTextField();

                    editor = new GeneiousTextCellEditor(field1);
                } else if (c == Integer.class) {
                    // an integer field
                    GTextField field1 = new GTextField();
                    field1.setDocument(NumericDocuments.createIntegerDocument());

                    editor = new GeneiousTextCellEditor(field1) {
                        @Override
                        public Object getCellEditorValue() {
                            Object value = super.getCellEditorValue();
                            if (!value.equals("")) {
                                // Non-empty text is parsed to an Integer. For example, "42"
                                // becomes 42, while empty text is returned as "".
                                return Integer.parseInt("" + value);
                            } else return value;
                        }
                    };
                } else if (c == Double.class) {
                    // a decimal field
                    GTextField field1 = new GTextField();
                    field1.setDocument(NumericDocuments.createDoubleDocument());

                    editor = new GeneiousTextCellEditor(field1) {
                        @Override
                        public Object getCellEditorValue() {
                            Object value = super.getCellEditorValue();
                            if (!value.equals("")) {
                                return Double.parseDouble("" + value);
                            } else return value;
                        }
                    };
                } else if (c == Boolean.class) {
                    // true/false/empty

                    GComboBox combo = new GComboBox(new Boolean[]{null, Boolean.TRUE, Boolean.FALSE});

                    editor = new GeneiousComboCellEditor(combo) {
                        @Override
                        public Object getCellEditorValue() {
                            Object value = super.getCellEditorValue();
                            if (value != null) {
                                return Boolean.parseBoolean("" + value);
                            } else return value;
                        }
                    };
                } else if (c == Date.class) {
                    editor = new DateCellEditor();
                } else if (c == AnnotatedDocument.class && field.getCode().equals("summarykey")) {
                    // the summary field is edited as text


                    GTextField textField = new GTextField();

                    editor = new SummaryCellEditor(textField);
                }

                if (editor != null) {
                    editor.setClickCountToStart(Integer.MAX_VALUE);
                }

                column.setCellEditor(editor);

            }
        }

    }


    /**
     * Passes a text field to the superclass constructor and then replaces the editor component
     * with a panel and the delegate with its own.
     */
    class DateCellEditor extends DefaultCellEditor {

        Date newDate;

        public DateCellEditor() {
            super(new GTextField());
            editorComponent = new JPanel();

            delegate = new DocumentTable$DateCellEditor$1(this, DocumentTable.this);

        }
    }

    /**
     * Adds getEditorValue, which each subclass defines to turn a cell value into the form its
     * editor shows.
     */
    abstract class GeneiousDefaultCellEditor extends DefaultCellEditor {

        public GeneiousDefaultCellEditor(JComboBox comboBox) {
            super(comboBox);
        }

        public GeneiousDefaultCellEditor(JTextField jTextField) {
            super(jTextField);
        }

        public abstract Object getEditorValue(Object value);
    }

    class GeneiousTextCellEditor extends GeneiousDefaultCellEditor {
        public GeneiousTextCellEditor(final JTextField textField) {
            super(textField);
            delegate = new DocumentTable$GeneiousTextCellEditor$1(this, DocumentTable.this, textField);
            // This setting is overridden by createAnnotationCellEditors, which sets every editor's
            // click count to the maximum.
            setClickCountToStart(0);

        }

        @Override
        public Object getEditorValue(Object value) {
            // A null cell value is shown as empty text.
            return value != null ? value.toString() : "";
        }
    }

    class GeneiousComboCellEditor extends GeneiousDefaultCellEditor {
        public GeneiousComboCellEditor(final JComboBox combo) {
            super(combo);
            // Reads and writes the combo's selected item directly, so the null item stands for an
            // empty cell.
            delegate = new EditorDelegate() {
                public void setValue(Object o) {
                    combo.setSelectedItem(o);
                }

                public Object getCellEditorValue() {
                    return combo.getSelectedItem();
                }
            };
        }

        @Override
        public Object getEditorValue(Object value) {
            return value;
        }
    }

    class SummaryCellEditor extends GeneiousTextCellEditor {

        public SummaryCellEditor(JTextField textField) {
            super(textField);
        }

        @Override
        public Object getEditorValue(Object gDocument) {
            // The summary cell holds the document itself, and its text form is what gets edited.
            return gDocument.toString();
        }
    }

    /**
     * One shared Runnable, so createNewModel can cancel a pending save by passing this same
     * object.
     */
    private Runnable savePreferencesListener = new Runnable() {
        public void run() {
            savePreferences();
        }
    };

    public void savePreferencesSoon() {
        DebugLog.debug("save preferences soon");
        // Asks DelayedTasks to run the save after 500 ms, so a burst of column changes results in
        // one save.
        DelayedTasks.runAfterDelay(savePreferencesListener, 500, true);
    }

    /**
     * Requires the filter list built by setDocumentList; before that it throws.
     */
    public void addFilteredListListener(ListEventListener<AnnotatedDocument> listener) {
        if (filteredDocuments != null) {
            filteredDocuments.addListEventListener(listener);
        } else {
            throw new RuntimeException("Must call setDocumentList() first.");
        }

    }

    public void interruptLiveDocumentList() {
        if (documentList instanceof LiveDocumentList) {
            ((LiveDocumentList) documentList).interrupt();
        }

    }


    /**
     * Bundles the whole list, the selection, this folder's id and the enclosing scroll pane for
     * the clipboard or a drag.
     */
    public DocumentClipboardTransferable exportDocuments() {
        return new DocumentClipboardTransferable(getDocuments(), getSelectedDocuments(), uniqueId, getScrollPane(this));
    }

    /**
     * returns the component if it is a JScrollPane, otherwise searches up its ancestors until it finds one
     *
     * @param component the child component to search for a JScrollPane.
     * @return a JScrollPane containing the component, if it exists, or null
     */
    private static JScrollPane getScrollPane(Component component) {
        // Walks up the component tree from the table; it returns null if no ancestor is a scroll
        // pane.
        if (component instanceof JScrollPane) {
            return (JScrollPane) component;
        }
        if (component.getParent() == null) {
            return null;
        }
        return getScrollPane(component.getParent());
    }

    public String getUniqueIdentifier() {
        return uniqueId;
    }

    /**
     * Selects the given documents by URN, using setSelectedDocumentsByUrn. If the user keeps
     * unsaved changes there, the URNs just added to the pending set are dropped as well.
     */
    public void setSelectedDocuments(AnnotatedDocumentList documents, boolean makeVisible, boolean markAsRead, boolean clearUnmatchedDocuments) {

        List<URN> list = new ArrayList<URN>();
        for (AnnotatedDocument d : documents) {
            if (d instanceof AnnotatedDocument) {
                list.add(((AnnotatedDocument) d).getURN());
            }
        }

        boolean completed = setSelectedDocumentsByUrn(list, makeVisible, clearUnmatchedDocuments);

        if (markAsRead && !documents.isEmpty()) {
            AnnotatedDocumentList docs = new DocumentCache();
            for (int i = 0; i < documents.size(); i++) {
                AnnotatedDocument ad = documents.getAnnotatedDocument(i);
                if (pendingSelectedDocuments.contains(ad.getUrnString())) {
                    docs.add(ad);
                }
            }

            setDocumentsAsRead(false, docs);
        }

        if (!completed) {
            // cancelled, so forget the pending selection
            pendingSelectedDocuments.clear();
        }
    }

    // URNs of documents that should be selected once they appear in the table
    private Set<String> pendingSelectedDocuments = Collections.synchronizedSet(new HashSet<String>());

    // returns false if the selection change was cancelled because of unsaved changes
    public boolean setSelectedDocumentsByUrn(List<URN> urns, boolean makeVisible, boolean clearUnmatchedDocuments) {

        // Requires the event thread.
        EdtUtilities.checkEventThread();

        if (clearUnmatchedDocuments) {
            pendingSelectedDocuments.clear();
        }

        AnnotatedDocumentList cacheList = getSelectedDocuments();
        List<String> current = new ArrayList<String>();
        for (AnnotatedDocument annotatedDocument : cacheList) {
            current.add(((AnnotatedDocument) annotatedDocument).getUrnString());
        }
        // Both URN lists are sorted so that order does not matter in the comparison. For example,
        // a current [b, a] and requested [a, b] are equal, and the method returns without changing
        // anything.
        Collections.sort(current); // sorted so it can be compared with the sorted list below



        List<String> selectableURNs = new ArrayList<String>();
        List<String> sorted = new ArrayList<String>();
        for (URN urn : urns) {
            selectableURNs.add(urn.toString());
            sorted.add(urn.toString());
        }
        Collections.sort(sorted);

        // nothing to do if the given list is the same as the current selection
        if (sorted.equals(current)) {
            return true;
        }

        // Every requested URN is recorded as waiting. URNs not found in the table stay waiting
        // until the model listener sees them inserted.
        pendingSelectedDocuments.addAll(selectableURNs);
        boolean clearedPrevious = false;

        // The viewers panel may keep unsaved changes, which cancels the selection; a restore skips
        // this check.
        if (!restoringSelectedDocuments && viewersPanel.hasUnsavedChanges()) {
            if (!viewersPanel.clear(NoLongerViewedReason.DOCUMENT_GENERATED)) {
                return false;
            }
            clearedPrevious = true;
        }

        int documentCount = getDocumentCount();

        if (clearUnmatchedDocuments) {
            selectionModel.clearSelection();
        }

        // to stop infinite loops if multiple selected things have the same urn
        Set<String> selected = new HashSet<String>();
        for (int i = 0; i < documentCount; i++) {
            AnnotatedDocument annotatedDocument = getDocument(i);
            boolean addSelection = false;
            String annotatedDocumentUrn = annotatedDocument.getUrnString();
            // Rows whose URN was already selected are skipped, so several rows sharing a URN are
            // selected once.
            if (selected.contains(annotatedDocumentUrn)) {
                continue;
            } else {
                for (String wantedSelection : selectableURNs) { // for each urn that we want to select
                    if (wantedSelection.equals(annotatedDocumentUrn)) {
                        addSelection = true;
                        selected.add(wantedSelection);
                        pendingSelectedDocuments.remove(wantedSelection);

                    }
                }
                if (addSelection) {

                    try {
                        // The view scrolls only to the row that resolves the last waiting URN, and
                        // only when makeVisible is set.
                        addSelectionInterval(i, pendingSelectedDocuments.size() == 0 && makeVisible);
                    } catch (IndexOutOfBoundsException e) {
                        DebugLog.error("Ignoring exception " + e.getMessage());
                        e.printStackTrace();
                        // An index error is logged and ignored in release builds and rethrown
                        // otherwise.
                        if (!ApplicationInfo.isReleaseVersion()) { throw e; }
                    }

                }
                assert getDocumentCount() == documentCount : "real count: " + getDocumentCount() + ", loop count: " + documentCount;
            }
        }

        // Only when the viewers were cleared are they given the new selection.
        if (clearedPrevious) {
            // now correct the viewers
            viewersPanel.setDocuments(getSelectedDocuments(), null);
        }
        return true;
    }

    /**
     * Adds the row to the selection. With the second argument true, it also scrolls the row's
     * first cell into view.
     */
    private void addSelectionInterval(int i, boolean removeSelections) {
        changeSelection(i, true, false);
        if (removeSelections) {
            Rectangle cellRect = getCellRect(i, 0, true);
            scrollRectToVisible(cellRect);
        }

    }

    /**
     * Overload that adds a check for unsaved changes. It skips changes that would not alter
     * anything. A focus-only change moves the lead; otherwise column 0 is passed on to JTable,
     * with the add flag as its toggle.
     */
    public void changeSelection(int wantedSelection, boolean actAsSelectionAddition, boolean isFocusChanged) {
        if (!changeSelectionCheck(wantedSelection, actAsSelectionAddition, isFocusChanged)) {
            return;
        }

        if (!restoringSelectedDocuments && viewersPanel.hasUnsavedChanges()) {
            if (!viewersPanel.clear()) {
                return;
            }
        }

        if (isFocusChanged) {
            getSelectionModel().setLeadSelectionIndex(wantedSelection);
        } else {
            super.changeSelection(wantedSelection, 0, actAsSelectionAddition, isFocusChanged);

        }
    }


    /**
     * Adding to the selection always proceeds, and a focus change proceeds only if it moves the
     * lead. A plain selection is skipped only when that row is already the only one selected. For
     * example, with only row 4 selected, another click on row 4 returns false, so no
     * unsaved-changes dialog appears.
     */
    private boolean changeSelectionCheck(int wantedSelection, boolean isEditingLost, boolean isFocusChanged) {
        // returns false when the change would leave the selection as it is
        if (isEditingLost) {
            return true;
        }

        if (isFocusChanged) {
            return (wantedSelection != getSelectionModel().getLeadSelectionIndex());
        } else if (getSelectedRowCount() != 1 || wantedSelection != getSelectedRows()[0]) {
            return true;
        } else return false;


    }

    List<Integer> rowsToAddToSelection = new ArrayList<Integer>();


    /**
     * Geometry of the detached document window, shared by every table. A position of -1 means the
     * window has never been placed, and the size defaults to 800 by 600.
     */
    private static int currentFramePositionShift = 0;
    private static int docPreviewX = PREFS.getInt("docPreviewX", -1);
    private static int docPreviewY = PREFS.getInt("docPreviewY", -1);
    private static int docPreviewWidth = PREFS.getInt("docPreviewWidth", 800);
    private static int docPreviewHeight = PREFS.getInt("docPreviewHeight", 600);
    private static boolean docPreviewMaximised = PREFS.getBoolean("docPreviewMaximised", false);

    // returns null if a selected row has no document
    public AnnotatedDocumentList getSelectedDocuments() {
        // Builds a new document cache on each call, in row order.
        EdtUtilities.checkEventThread();

        int[] selectedRows = getSelectedRows();
        AnnotatedDocumentList selectedDocs = new DocumentCache();
        for (int row : selectedRows) {

            AnnotatedDocument doc = getDocument(row);
            if (doc == null) {
                return null;
            } else {
                selectedDocs.addDocument(doc);
            }
        }
        return selectedDocs;
    }

    public AnnotatedDocumentList getDocuments() {
        return documentList;
    }

    /**
     * Records the query first, so a later setDocumentList reapplies it. Only the query's first
     * value is used, as the single filter string.
     */
    public void filterBy(SearchQuery query) {
        isFiltering = true;
        this.filterQuery = query;

        if (documentList == null) {
            // the filter is applied when the document list is set
            return;
        }

        if (textMatcherEditor != null) {
            DebugLog.debug("setting filter text to [" + query.getValues()[0] + "]");
            textMatcherEditor.setFilterText(new String[] {(String) query.getValues()[0]});
        }
    }

    public void clearFilter() {
        isFiltering = false;
        if (textMatcherEditor != null) {
            // An empty filter array matches every document.
            textMatcherEditor.setFilterText(new String[0]);
        }
    }

    static {

        // Registers the default shown and hidden column names under the table key of the shared
        // preference node.
        String[] folderTreePrefsHidden = new String[]{"First Residues", "Created", "Modified", "Size"};
        String[] folderTreePrefsShown = new String[]{"U", "Icon", "Name", "Relevance", "Description","Folder", "Organism", "Bin", "HQ%", "MQ%", "LQ%",
                "Sequence Length","Post-Trim", "# Sequences", "%Similarity", "%Identical", "Accession", "GID", "First Author",
                "Last Author"};


        //set our prefs
        TreeTablePrefs.setDefaultColumns(PREFS, TABLE_PREFS_NAME, folderTreePrefsShown, folderTreePrefsHidden);

    }

    /**
     * Opens documents in a separate frame. If the unsaved-changes confirmation returns false,
     * nothing opens. A single document with an external viewer goes to that viewer instead.
     * Otherwise at least one viewer factory must support a secondary frame. The frame is placed
     * from the shared geometry, which tracks resizes and moves and is saved when the frame closes.
     */
    public static ISeekDocumentFrame openDocumentsInNewWindow(GeneiousAction action, AnnotatedDocumentList documents, ISeekMenuManager menuManager, SplittableViewersPanel viewersPanel) {
        boolean unsavedChangesExist = ConfirmationDialogs.confirmUnsavedChanges(action, "This document has unsaved changes. You must save the changes in order for the changes to be visible in a new window. Do you want to save the changes now?", "Changes could not be saved. Do you want to open a new window that does not include the unsaved changes?", null);

        if (!unsavedChangesExist) {
            return null;
        }

        // For a single document, the external viewer wins. If launching fails, an error is shown
        // and no frame opens.
        if (documents.size() == 1) {
            DocumentFileExporterAndExternalViewer viewer = ExternalViewerLauncher.getExternalViewer((AnnotatedPluginDocument) documents.get(0));

            if (viewer != null) {
                try {
                    ExternalViewerLauncher.launch(viewer, (documents.get(0)).getDocumentOrThrow(IOException.class));
                } catch (IOException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Can't launch external viewer", null, Dialogs.DialogIcon.ERROR);
                }
                return null;
            }
        }
        DocumentViewerFactory[] factories = FactoryLookup.getViewerFactories(documents, -1);
        boolean hasValidFactory = false;
        for (DocumentViewerFactory factory : factories) {
            if (factory.isDisplayableInSecondaryFrame()) {
                hasValidFactory = true;
                break;
            }
        }

        if (!hasValidFactory) {
            return null;
        } else {
            if (viewersPanel != null) {
                viewersPanel.sameDocumentsBeingOpenedInNewWindow();
            }
        }

        final SplittableViewersPanel panel = new SplittableViewersPanel(menuManager, ConfirmationDialogs.ViewerLocation.DOCUMENT_FRAME);

        final ISeekDocumentFrame frame = new ISeekDocumentFrame(panel);
        frame.setSize(docPreviewWidth, docPreviewHeight);
        // The first window is centred on the main frame. While more than one frame is open, each
        // new window is shifted by 15 pixels. For example, a stored x of 100 gives 115, then 130,
        // with a total shift of 30. Once only one frame is open, the total shift is subtracted
        // again.
        if (docPreviewX == -1 && docPreviewY == -1) {
            Rectangle mainFrameBounds = GuiUtilities.getMainFrame().getBounds();
            docPreviewX = (int) (mainFrameBounds.getCenterX() - (docPreviewWidth / 2));
            docPreviewY = (int) (mainFrameBounds.getCenterY() - (docPreviewHeight / 2));
        } else if (DocumentFrameRegistry.getOpenFrameCount() > 1) {
            currentFramePositionShift += 15;
            docPreviewX += 15;
            docPreviewY += 15;
        } else {
            docPreviewX -= currentFramePositionShift;
            docPreviewY -= currentFramePositionShift;
            currentFramePositionShift = 0;
        }
        frame.setLocation(docPreviewX, docPreviewY);
        if (docPreviewMaximised) {
            if (SystemUtilities.isLinux()) {
                delayedMaximiseForLinuxHack(frame);
            } else {
                frame.setExtendedState(Frame.MAXIMIZED_BOTH);
            }
        }
        GuiUtilities.ensureWindowIsOnScreen(frame);
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent componentEvent) {
                // While maximised, the stored size and position keep their last normal values.
                docPreviewMaximised = frame.getExtendedState() == Frame.MAXIMIZED_BOTH;
                if (!docPreviewMaximised) {
                    Dimension size = componentEvent.getComponent().getSize();
                    docPreviewWidth = (int) size.getWidth();
                    docPreviewHeight = (int) size.getHeight();
                }
            }

            @Override
            public void componentMoved(ComponentEvent componentEvent) {
                docPreviewMaximised = frame.getExtendedState() == Frame.MAXIMIZED_BOTH;
                if (!docPreviewMaximised) {
                    Point location = componentEvent.getComponent().getLocation();
                    docPreviewX = (int) location.x;
                    docPreviewY = (int) location.y;
                }
            }
        });
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent windowEvent) {
                if (!docPreviewMaximised) {
                    // The cascade shift is subtracted before saving, so only the base position is
                    // stored.
                    PREFS.putInt("docPreviewX", docPreviewX - currentFramePositionShift);
                    PREFS.putInt("docPreviewY", docPreviewY - currentFramePositionShift);
                    PREFS.putInt("docPreviewWidth", docPreviewWidth);
                    PREFS.putInt("docPreviewHeight", docPreviewHeight);
                }
                PREFS.putBoolean("docPreviewMaximised", docPreviewMaximised);
                panel.dispose();
            }
        });
        panel.setDocuments(documents, new DocumentTable$38(panel, frame, menuManager));

        return frame;
    }

    private static void delayedMaximiseForLinuxHack(final ISeekDocumentFrame frame) {
        // on Linux the frame is maximised later, once it has been set up

        SwingUtilities.invokeLater(new DocumentTable$39(frame));

    }

    /**
     * Row indices here match the model's, because sorting happens in the list chain, not in a
     * JTable row sorter. The cast needs the EventTableModel installed by createNewModel.
     */
    public AnnotatedDocument getDocument(int rowIndex) {
          AnnotatedDocument t = ((EventTableModel<AnnotatedDocument>) getModel()).getElementAt(rowIndex);
        return t;
    }

    /**
     * Needs setDocumentList to have run first, since it reads the filter list.
     */
    public int getFilteredDocumentCount() {
        return filteredDocuments.size();
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Converts the view column to the model column before the model is updated.
        columnIndex = convertColumnIndexToModel(columnIndex);

        // The selection is saved before the edit and restored after, because changing a value can
        // re-sort the rows.
        saveSelectedDocuments();

        if (aValue instanceof String) {
            // Refuses text containing characters that JDOM's Verifier rejects as XML character
            // data, and shows the Verifier's message.
            String badCharacter = Verifier.checkCharacterData((String)aValue);
            if (badCharacter != null) {
                Dialogs.showMessageDialog("Could not change value. " + badCharacter, "Could not Change Value");
                return;
            }
        }
        getModel().setValueAt(aValue, rowIndex, columnIndex);
        restoreSelectedDocuments();

    }

    /**
     * Refreshes the standard document actions for the current list and selection.
     */
    Runnable potentialUnreadChangeRunnable = new Runnable() {
        public void run() {
            menuHelper.getStandardActions().updateDocumentActions(getDocuments(), getSelectedDocuments());
        }
    };

    private DocumentListListener documentListListener = new DocumentTable$47(this);

    public void setSmallRows(boolean smallRows) {
        this.smallRows = smallRows;
        // Row height is one or two font heights plus 2 pixels. For example, a font 15 pixels high
        // gives 17 for small rows and 32 for normal ones.
        setRowHeight(getFontMetrics(getFont()).getHeight() * (smallRows ? 1 : 2) + 2);
    }

    public boolean isSmallRows() {
        return smallRows;
    }

    @Override
    public void selectAll() {
        // Sets the whole range directly on the selection model, without the unsaved-changes check.
        // The key binding of the same name goes through the wrapped action, which does check.
        selectionModel.setSelectionInterval(0, getRowCount() - 1);
    }

    public AbstractViewersPanel getViewersPanel() {
        return viewersPanel;
    }

    /**
     * Names of JTable's key actions that change the selection. The constructor wraps each one with
     * the unsaved-changes check, and names missing from the action map are skipped.
     */
    private static final String[] ACTIONS_THAT_CHANGE_SELECTION = new String[]{
            "selectNextRow", "selectPreviousRow", "selectAll", "clearSelection",
            "scrollUpExtendSelection", "selectLastRowExtendSelection",
            "selectPreviousRowCell", "selectNextRowCell",  "scrollDownChangeSelection",
            "selectNextRowChangeLead", "selectFirstRow", "selectNextRowExtendSelection",
            "moveSelectionTo", "selectLastRow", "scrollUpChangeSelection", "selectFirstRowExtendSelection",
            "extendTo", "addToSelection", "selectPreviousRowChangeLead", "selectPreviousRowExtendSelection"
    };

    @Override
    public boolean editCellAt(int row, int column) {
        // The flag is set before editing starts; both overloads do this, so every path that starts
        // an edit raises it.
        isEditing = true;
        return super.editCellAt(row, column);
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        isEditing = true;
        return super.editCellAt(row, column, e);
    }

    @Override
    public void editingStopped(ChangeEvent e) {
        // Cleared in both the stop and cancel paths, so the model listener cancels only live
        // edits.
        isEditing = false;
        super.editingStopped(e);
    }

    @Override
    public void editingCanceled(ChangeEvent e) {
        isEditing = false;
        super.editingCanceled(e);
    }
}
