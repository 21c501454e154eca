/*
 * Shows a document list as a sortable, filterable Swing table and handles selection, clipboard
 * transfer, deletion, read-state changes, in-cell editing and per-table column layouts.
 * setDocumentList wraps the list in a Glazed Lists SortedList, ordered by URN text, and then in a
 * FilterList driven by a text matcher. createNewModel then builds the column format, table model,
 * selection model, comparator chooser and cell editors over that chain, and it runs again whenever
 * the set of columns must change. Selections are remembered as documents or URN strings and
 * reapplied after each rebuild, re-sort or late insertion. Column widths, order and sort are kept
 * in java.util.prefs, in a shared node or in a per-table node when columns are locked, and named
 * column templates live in a child node.
 */
package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.matchers.TextMatcherEditor;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.GlazedListsSwing;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.components.DateChooser;
import com.nordedex.components.RestrictedTextFieldDocuments;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentExporter;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentListListener;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceViewController;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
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
import com.nordedex.iseek.application.FrameManager;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.DefaultDocumentPanel;
import com.nordedex.iseek.gui.DocumentPanelSelection;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.GuiPreferences;
import com.nordedex.iseek.gui.NoLongerViewedReason;
import com.nordedex.iseek.plugin.DocumentViewerManager;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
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
import javax.swing.JFrame;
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

import unnamed.TaskRunner;
import unnamed.Task;

/**
 * Displays the documents in a JTable.
 */
public class DocumentTable extends JTable implements DocumentExporter, DocumentImporter {
    private DocumentList documentList = null;
    private TransformedList<AnnotatedDocument, AnnotatedDocument> filteredDocuments;
    private TextMatcherEditor<AnnotatedDocument> textMatcherEditor;
    private TableComparatorChooser<AnnotatedDocument> tableComparatorChooser;

    /**
     * Shared preferences root. Column state is stored here unless the table is locked, in which
     * case the child node named by uniqueId is used instead.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(DocumentTable.class);
    /**
     * Child node whose own children are named column templates, one per saved state. Their node
     * names are what the load and delete column-state menus list.
     */
    private static final Preferences TEMPLATE_PREFS = PREFS.node("saved");

    /**
     * Mirrors the last value passed to setSmallRows, so servicePanelSelected can tell whether the
     * preference changed before recomputing the row height.
     */
    private boolean smallRows = false;

    /**
     * Saves column layout changes. createNewModel removes it before rebuilding and attaches a new
     * one only at the end, so restoring saved widths and order during a rebuild is not saved back.
     */
    TableColumnModelListener columnListener;
    private SortedList<AnnotatedDocument> sortedDocuments;
    private EventTableModel<AnnotatedDocument> docTableModel;
    private EventSelectionModel<AnnotatedDocument> mySelectionModel;
    /**
     * Selection captured by saveSelectedDocuments and reapplied by restoreSelectedDocuments. Each
     * save replaces it, so only the latest snapshot survives.
     */
    private DocumentList savedDocuments;
    /**
     * True while a model rebuild is queued. recreateModelSoon and the content listener check it,
     * so a burst of list changes yields a single rebuild.
     */
    private boolean updatePending = false;
    /**
     * Set by filterBy and cleared by clearFilter. Together with filterQuery it lets
     * setDocumentList reapply the current filter to a newly created matcher.
     */
    private boolean isFiltering = false;
    private SearchQuery filterQuery = null;
    private DocumentTableFormat format;
    /**
     * Set on a plain header press and consumed by the content listener. The next list event after
     * the click, the re-sort, triggers a deferred restore of the selection saved at the press.
     */
    private boolean columnHeaderClicked = false;
    private DocumentField defaultSortingField;
    /**
     * Loop condition for the background thread that auto-scrolls while a header is dragged outside
     * the view. Clearing it ends that thread after its current 100 ms sleep.
     */
    private boolean headerDragScrolling = false;
    private DefaultDocumentPanel documentPanel;
    private MenuHelper menuHelper;
    private boolean editable;
    private ServiceViewController mainFrameHelper;
    private DocumentTablePanel documentTablePanel;
    /**
     * Identifies this table in preferences. It names the per-table node used when columns are
     * locked, forms part of the lock key, and is passed to the format and to exported selections.
     */
    private String uniqueId;
    /**
     * Extra columns supplied by the document list for search results. They are read only when
     * createNewModel builds a new format.
     */
    private List<DocumentField> searchResultFields = Collections.emptyList();
    /**
     * Local list of the documents whose full content is downloading. deleteAction refuses to
     * delete while any selected document is in it.
     */
    private List<AnnotatedDocument> documentsBeingDownloaded = new ArrayList<AnnotatedDocument>();

    public static final String EVALUE_NAME = "E-Value";
    private static final String KEY_LOCK_COLUMN = "lockColumn";

    /**
     * True only while restoreSelectedDocuments runs. It lets programmatic reselection skip the
     * document panel's unsaved-changes prompt.
     */
    private boolean restoringSelectedDocuments = false;
    /**
     * Tracks whether a cell editor is open. editCellAt sets it and editingStopped and
     * editingCanceled clear it; when it is set, any model change cancels the open edit.
     */
    private boolean isEditing;
    /**
     * View column of the last mouse click, recorded by mouseClickedAt. The edit key opens an
     * editor in this column of the selected row; -1 means no click yet, so the key does nothing.
     */
    private int columnToEditWhenF2Pressed = -1;
    /**
     * Key that opens the cell editor from the keyboard: Enter on macOS and F2 elsewhere. The
     * popup's Edit item also shows it as its accelerator.
     */
    private static final int EDIT_TABLE_VALUE_KEYCODE = SystemUtilities.isMac() ? KeyEvent.VK_ENTER : KeyEvent.VK_F2;

    /**
     * Sets up behaviour before any document list exists. There are no model, columns or format
     * until setDocumentList runs createNewModel, so format stays null until then.
     */
    public DocumentTable(MenuHelper menuHelper, boolean editable, ServiceViewController mainFrameHelper, DocumentTablePanel documentsPanel, String uniqueId) {
        this.menuHelper = menuHelper;
        this.editable = editable;
        this.mainFrameHelper = mainFrameHelper;
        this.documentTablePanel = documentsPanel;
        this.uniqueId = uniqueId;
        // Attaches the listener to the JTable's initial selection model. createNewModel later
        // moves it onto each new EventSelectionModel it installs.
        selectionModel.addListSelectionListener(listSelectionListener);

        // Nothing is selected yet, so this starts with copy, cut and delete disabled.
        checkEditMenuActions();

        // Removes every mouse and motion listener installed by the look and feel. Clicks, drags
        // and mouse selection are then handled only by the DocumentTableMouseAdapter added below.
        MouseListener[] mouseL = getMouseListeners();
        for (MouseListener mouseListener : mouseL) {
            removeMouseListener(mouseListener);
        }

        MouseMotionListener[] mouseM = getMouseMotionListeners();
        for (MouseMotionListener aMouseM : mouseM) {
            removeMouseMotionListener(aMouseM);
        }

        ToolTipManager.sharedInstance().registerComponent(this);
        // Copying and drag export go through DocumentTransferHandler. The drop target is then
        // removed, so the table itself accepts no drops.
        setTransferHandler(new DocumentTransferHandler());
        setDropTarget(null);

        InputMap inputMap = getInputMap(WHEN_FOCUSED);
        ActionMap actionMap = getActionMap();

        // Points the action map's delete entry at deleteAction, so the delete keystroke asks for
        // confirmation before removing documents.
        actionMap.put("delete", deleteAction);

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Opens an editor only when a column has been clicked, the cell there is editable
                // for the selected row, and the table was created editable. Consuming the event
                // stops the key's default handling.
                if (e.getKeyCode() == EDIT_TABLE_VALUE_KEYCODE) {
                    int row = getSelectedRow();
                    if (columnToEditWhenF2Pressed >= 0 && isCellEditable(row, columnToEditWhenF2Pressed) && DocumentTable.this.editable) {
                        editCellAt(row, columnToEditWhenF2Pressed);
                        e.consume();
                    }
                }
            }
        });

        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Outside macOS the column selection model allows one column at a time. Column selection
        // itself is turned off just below.
        if (!SystemUtilities.isMac()) {
            getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        setColumnSelectionAllowed(false);

        // Autoscroll during drags is off. Header drags scroll through the dedicated thread started
        // further down instead.
        setAutoscrolls(false);
        setIntercellSpacing(new Dimension(0, 0));

        // getDraggedColumn returns null for a dragged column the column model no longer holds, so
        // a drag begun before a rebuild does not point at a removed column. Header tooltips come
        // from the format's column description.
        setTableHeader(new JTableHeader(getColumnModel()) {
            @Override
            public TableColumn getDraggedColumn() {
                TableColumn draggedColumn = super.getDraggedColumn();

                boolean inTable = false;
                TableColumnModel model = table.getColumnModel();
                for (int i = 0; i < model.getColumnCount(); i++) {
                    if (model.getColumn(i) == draggedColumn) {
                        inTable = true;
                    }
                }
                return inTable ? draggedColumn : null;
            }

            public String getToolTipText(MouseEvent e) {
                String tip = "";
                Point p = e.getPoint();
                // Maps the x position to a view column and then to its model index, because the
                // format describes columns by model index. A position past the last column gives
                // -1 and an empty tip.
                int index = getColumnModel().getColumnIndexAtX(p.x);
                if (index < 0) {
                    return "";
                }
                int realIndex = getColumnModel().getColumn(index).getModelIndex();

                tip = format.getColumnDescription(realIndex);
                return tip;
            }
        });
        JTableHeader header = getTableHeader();
        header.setReorderingAllowed(true);
        setAutoResizeMode(AUTO_RESIZE_OFF);
        setBackground(Color.WHITE);

        DocumentTableRenderers.registerDefaultRenderers(this);

        // Row height follows the saved view preference from the start.
        setSmallRows(ViewPreferences.getSmallRows());

        header.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // The popup trigger is tested on both press and release because platforms report
                // it on different events. A plain press instead marks the header click and
                // snapshots the selection, so the selection can be restored after the click
                // re-sorts the rows.
                if (e.isPopupTrigger()) {
                    doHeaderPopup(getTableHeader(), e.getX(), e.getY());
                } else {
                    columnHeaderClicked = true;

                    saveSelectedDocuments();
                }
            }

            public void mouseReleased(MouseEvent e) {
                // Any release stops the drag auto-scroll loop.
                headerDragScrolling = false;
                if (e.isPopupTrigger()) {
                    doHeaderPopup(getTableHeader(), e.getX(), e.getY());
                }
            }

        });

        header.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                // Starts one polling thread per drag when the pointer leaves the visible
                // rectangle. Moving back inside clears the flag, which lets the thread exit.
                if (!getVisibleRect().contains(e.getX(), 5)) {
                    if (!headerDragScrolling) {
                        headerDragScrolling = true;
                        new Thread("Respond to document table mouse drag") {
                            public void run() {
                                while (headerDragScrolling) {
                                    ThreadUtilities.sleep(100);

                                    // Each tick reads the pointer on the Swing thread and scrolls
                                    // toward it. Past the right edge the rectangle is twice the
                                    // overshoot wide: with the view spanning 0 to 500 and the
                                    // pointer at 560, a 120-wide rectangle at 560 is scrolled into
                                    // view. Left of the view the width is the distance to the left
                                    // edge: a view starting at 300 with the pointer at 250 gives a
                                    // 50-wide rectangle at 250.
                                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                                        public void run() {
                                            Point p = MouseInfo.getPointerInfo().getLocation();
                                            SwingUtilities.convertPointFromScreen(p, DocumentTable.this);
                                            Rectangle visible = getVisibleRect();
                                            int width;
                                            if (p.getX() > visible.getX() + visible.getWidth()) {
                                                width = ((int)(p.getX() - (visible.getX() + visible.getWidth()))) * 2;
                                            } else {
                                                width = (int)(visible.getX() - p.getX());
                                            }
                                            scrollRectToVisible(new Rectangle(
                                                (int)p.getX(),
                                                (int)visible.getY(),
                                                width,
                                                (int) visible.getHeight()
                                            ));
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                } else {
                    headerDragScrolling = false;
                }
            }
        });

        // Stops typing from starting an edit. Editors open only through the edit key or the
        // popup's Edit item.
        putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

        // One adapter serves both click and motion events, replacing the listeners removed above.
        DocumentTableMouseAdapter adapter = new DocumentTableMouseAdapter(this, menuHelper, editable);
        addMouseListener(adapter);
        addMouseMotionListener(adapter);

        // Paste stays disabled until setDocumentImporter sees a writable importer and documents on
        // the clipboard.
        pasteAction.setEnabled(false);

        // Tab and Shift-Tab leave the table through the focus cycle root instead of moving between
        // cells.
        String str = "tabAction";
        actionMap.put(str, new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getCurrentFocusCycleRoot().transferFocus();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), str);
        str = "shiftTabAction";
        actionMap.put(str, new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                // should really get the focus traversal keyset here from table...
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getCurrentFocusCycleRoot().transferFocusBackward();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), str);

        // Escape asks for row -1 through the overridden changeSelection, so the document panel's
        // unsaved-changes check still applies.
        str = "escapeAction";
        actionMap.put(str, new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                changeSelection(-1, false, false);
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), str);


        // Routes the standard clipboard action names to this table's actions. Their enabled state,
        // kept by checkEditMenuActions, therefore also governs the keys.
        getActionMap().put("copy-to-clipboard", copyAction);
        getActionMap().put("cut-to-clipboard", cutAction);
        getActionMap().put("paste-from-clipboard", pasteAction);

        // The lock toggle starts from the stored per-table flag.
        columnLockAction.setSelected(isColumnLocked());
        // Repaints on every focus gain and loss, so rows are redrawn for the new focus state.
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent evt) {
                repaint();
            }

            public void focusLost(FocusEvent evt) {
                repaint();
            }
        });
    }

    /**
     * Called by the mouse adapter. Only the column is kept; the row comes from the selection when
     * the edit key is pressed.
     */
    public void mouseClickedAt(Point point){
        columnToEditWhenF2Pressed = columnAtPoint(point);
    }

    /**
     * Sets the anchor and lead of the selection to the selected row nearest to the given row,
     * unless the given row is already selected.
     */
    public void setSelectionAnchorToNearestTo(int row) {
        if (isRowSelected(row)) {
            return;
        }
        int[] selectedRows = getSelectedRows();
        if (selectedRows.length == 0) {
            return;
        }
        // Example: with rows 3 and 10 selected and row 8 given, the distances are 5 and 2, so row
        // 10 becomes anchor and lead. On a tie the earlier entry in the selected-rows array wins,
        // because the comparison is strict.
        int minDistance = Integer.MAX_VALUE;
        int closestSelectedRow = selectedRows[0];
        for (int selectedRow : selectedRows) {
            if (Math.abs(selectedRow - row) < minDistance) {
                closestSelectedRow = selectedRow;
                minDistance = Math.abs(selectedRow - row);
            }
        }
        getSelectionModel().setAnchorSelectionIndex(closestSelectedRow);
        getSelectionModel().setLeadSelectionIndex(closestSelectedRow);
    }

    /**
     * Fired once per settled selection change from selectionChanged, after repeats are dropped.
     */
    public SimpleListenerManager selectionListeners = new SimpleListenerManager();
    /**
     * Selection as of the last fired change, used to drop repeats and to decide whether to scroll.
     * After clearPreviouslySelectedDocuments it is null, so the next change always fires and
     * scrolls.
     */
    private DocumentList previouslySelectedDocuments = null;
    private boolean pendingSelectionChanged;
    private ListSelectionListener listSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            if (getSelectedRowCount() == 0) {}
            // Skips intermediate events while a selection is still being adjusted, and lets at
            // most one deferred selectionChanged be queued. A burst of events therefore collapses
            // into one call that reads the final selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            if (pendingSelectionChanged) {
                return;
            }
            pendingSelectionChanged = true;
            Utils.invokeLaterReal(new Runnable() {
                public void run() {
                    pendingSelectionChanged = false;
                    selectionChanged();
                }
            });
        }
    };

    private void selectionChanged() {
        DocumentList curSel = getSelectedDocuments();
        // Compares documents rather than rows, so a re-sort or rebuild that reselects the same
        // documents fires nothing.
        if (curSel.sameDocumentsAs(previouslySelectedDocuments)) {
            return;
        }
        checkEditMenuActions();
        //if the user has selected, make sure the last one is visible.  But don't scroll just because the user deselects (sorted contents might change)
        if (curSel.size() > 0) {
            // Scrolls only when the selection did not shrink. Deselecting one of two documents
            // leaves the view alone, while adding a document scrolls the lead row into view
            // vertically and keeps the current horizontal position.
            if (previouslySelectedDocuments == null || curSel.size() >= previouslySelectedDocuments.size()) {
                Rectangle rect = getCellRect(selectionModel.getLeadSelectionIndex(), getColumnCount() - 1, true);
                rect.x = getVisibleRect().x;
                rect.width = getVisibleRect().width;
                scrollRectToVisible(rect);
            }
        }

        previouslySelectedDocuments = curSel;
        selectionListeners.fire();
    }

    /**
     * Copy needs a selection; cut and delete also need the table to be editable.
     */
    private void checkEditMenuActions() {
        if (getSelectedDocuments().size() > 0) {
            copyAction.setEnabled(true);
            if (editable) {
                cutAction.setEnabled(true);
                deleteAction.setEnabled(true);
            } else {
                cutAction.setEnabled(false);
                deleteAction.setEnabled(false);
            }
        } else {
            copyAction.setEnabled(false);
            cutAction.setEnabled(false);
            deleteAction.setEnabled(false);
        }
    }

    /**
     * Drops selected indices at or beyond the model's row count. Example: a raw selection of 2 and
     * 7 with 5 rows returns just 2, after logging the stale 7. Two passes are used so the result
     * array has exactly the valid length.
     */
    public int[] getSelectedRows() {
        Utils.assertIsDispatchThread();
        int[] rawRows = super.getSelectedRows();
        int pos = 0;
        int max = documentList != null ? documentList.size() : 0;
        int tableSize = getModel().getRowCount();
        for (int i : rawRows) {
            if (i >= tableSize) {
                Logs.info("JTable says row " + i + " is selected, but table size is only " + tableSize + " (" + max + "). Correcting JTable's (or glazed lists) bug");
            } else {
                pos++;
            }
        }
        int[] result = new int[pos];
        pos = 0;
        for (int i : rawRows) {
            if (i < tableSize) {
                result[pos++] = i;
            }
        }
        return result;
    }

    /**
     * Builds the menu on a later event-queue pass, after selection changes from the triggering
     * click are in place. A point outside the table's bounds does nothing when the component is
     * the table; a popup for any other component clears the selection first.
     */
    public void doPopup(final JComponent component, final int x, final int y) {
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                if (!contains(x, y) && component == DocumentTable.this) {
                    return;
                }

                if (component != DocumentTable.this) {
                    clearSelection();
                }

                final Point p = new Point(x, y);
                final int row = rowAtPoint(p);
                final int col = columnAtPoint(p);
                final boolean hasSelection = getSelectedRowCount() > 0;

                JPopupMenu menu = new JPopupMenu();
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                List<GeneiousAction> subMenuActions = new ArrayList<GeneiousAction>();
                // Semi-disabled actions are left out entirely. Submenu actions are collected
                // separately so they follow the plain actions.
                for (GeneiousAction action : menuHelper.getTablePopupActions()) {
                    if ((action instanceof NordedexAction) && ((NordedexAction)action).isSemiDisabled()) {
                        continue;
                    }
                    if (action instanceof GeneiousAction.SubMenu) {
                        subMenuActions.add(action);
                    } else {
                        actions.add(action);
                    }
                }
                addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(actions), menu);

                // The separator after the plain actions appears only when at least one of them is
                // enabled, because addPopupActions skips disabled ones.
                boolean none = true;

                for (GeneiousAction action : actions) {
                    if (action.isEnabled()) {
                        none = false;
                        break;
                    }
                }

                if (!none) {
                    menu.addSeparator();
                }

                addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(subMenuActions), menu);

                // Adds a separator before the cell items only when something was added above.
                if (menu.getComponentCount() > 0) { menu.addSeparator(); }

                boolean hasColumnAction = false;
                // Copy-cell is offered for a non-null value in any column except the icon column.
                // Edit needs an editable cell and an editable table. Both are greyed out when
                // nothing is selected.
                if (row >= 0 && col >= 0 && getColumnClass(col) != DocumentIconEntry.class && getValueAt(row, col) != null) {
                    JMenuItem item = new JMenuItem(new AbstractAction("Copy " + getColumnName(col)) {
                        public void actionPerformed(ActionEvent e) {
                            copyCellContents(p);
                        }
                    });
                    item.setEnabled(hasSelection);
                    menu.add(item);
                    hasColumnAction = true;
                }

                if (col >= 0 && isCellEditable(row, col) && editable) {
                    JMenuItem item = new JMenuItem(new AbstractAction("Edit " + getColumnName(col)) {
                        public void actionPerformed(ActionEvent e) {
                            editCellAt(row, col);
                        }
                    });
                    item.setAccelerator(KeyStroke.getKeyStroke(EDIT_TABLE_VALUE_KEYCODE, 0));
                    item.setEnabled(hasSelection);
                    menu.add(item);
                    hasColumnAction = true;
                }

                if (hasColumnAction) {
                    menu.addSeparator();
                }

                JMenuItem item = new JMenuItem(cutAction);
                menu.add(item);
                item.setEnabled(hasSelection && cutAction.isEnabled());

                item = new JMenuItem(copyAction);
                menu.add(item);
                item.setEnabled(hasSelection);
                // The label follows the count: exactly one selected row gives "Copy Document",
                // otherwise "Copy Documents".
                item.setText("Copy Document" + (getSelectedRows().length == 1 ? "" : "s"));

                item = new JMenuItem(pasteAction);
                menu.add(item);

                item = new JMenuItem(deleteAction);
                menu.add(item);
                item.setEnabled(hasSelection && deleteAction.isEnabled());

                item = new JMenuItem("Select All");
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        selectAll();
                    }
                });
                menu.add(item);

                // The two read-state items are shown by content: Mark Unread only when some
                // selected document is read, Mark Read only when some is unread. A mixed selection
                // shows both.
                item = new JMenuItem(unreadAction);
                menu.add(item);
                item.setEnabled(hasSelection);
                item.setVisible(isReadStatusInSelection(true));

                item = new JMenuItem(readAction);
                menu.add(item);
                item.setEnabled(hasSelection);
                item.setVisible(isReadStatusInSelection(false));

                // On macOS the menu opens 2 pixels right of and 5 pixels above the click point.
                if (SystemUtilities.isMac()) {
                    menu.show(component, x + 2, y - 5);
                } else {
                    menu.show(component, x, y);
                }
            }
        });
    }

    /**
     * Copies the clicked column's value for every selected row, one per line with no trailing
     * newline, and null values become empty lines. Example: rows holding A, null and C give A, an
     * empty line, then C.
     */
    private void copyCellContents(final Point point) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        for (int row : getSelectedRows()) {
            int column = columnAtPoint(point);
            Object value = getValueAt(row, column);
            if(value == null) {
                value = "";
            }
            result.append(value);
            if(i < getSelectedRowCount() - 1) {
                result.append("\n");
            }
            i++;
        }

        StringSelection selection = new StringSelection(result.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
    }

    /**
     * Returns true when some selected document's unread flag differs from status. Passing true
     * asks whether any is read, and passing false whether any is unread; an empty selection gives
     * false.
     */
    private boolean isReadStatusInSelection(boolean status) {
        DocumentList sel = getSelectedDocuments();
        for (int i = 0; i < sel.size(); i++) {
            if (sel.getDocument(i).isUnread() != status) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds only enabled actions meant for popups, in the order given. Plain items lose their
     * accelerator so the popup shows no shortcut text, while submenus keep theirs.
     */
    private void addPopupActions(Collection<GeneiousAction> actions, JPopupMenu menu) {
        for (GeneiousAction action : actions) {
            if (!action.isEnabled() || !action.isInPopupMenu()) {
                continue;
            }
            JComponent item = action.asMenuItem();
            if (item instanceof JMenuItem && !(item instanceof JMenu)) {
                ((JMenuItem) item).setAccelerator(null);
            }
            menu.add(item);
        }
    }

    private Action deleteAction = new AbstractAction("Delete") {
        public void actionPerformed(ActionEvent ev) {
            // The selection is captured before any dialog, so the documents deleted are those
            // selected when the action fired.
            final AtomicReference<DocumentList> docsToDelete = new AtomicReference<DocumentList>(getSelectedDocuments());
            if (!documentsBeingDownloaded.isEmpty()) {
                for (AnnotatedDocument selectedDocument : docsToDelete.get()) {
                    if (documentsBeingDownloaded.contains(selectedDocument)) {
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Cannot Delete", null, Dialogs.DialogIcon.INFORMATION);
                        options.setModal(false);
                        Dialogs.showDialog(options, "Some or all of the documents cannot be deleted because their full documents are currently being " +
                                "downloaded.\n\nTo delete these documents you must first cancel the download.");
                        return;
                    }
                }
            }

            // Rows are counted after the download check. An empty selection stops here without a
            // dialog.
            int rows = getSelectedRowCount();
            if (rows == 0) {
                return;
            }
            String msg;
            if (rows == 1) {
                msg = "Are you sure you want to delete this document?\n\nThis document cannot be recovered once deleted.";
            } else {
                msg = "Are you sure you want to delete these " + getSelectedRowCount() + " documents?\n\n" +
                        "These documents cannot be recovered once deleted.";
            }
            if (Dialogs.showYesNoDialog(msg, "Confirm Delete", null, Dialogs.DialogIcon.WARNING)) {
                // Clears the selection before the documents go, so nothing keeps them selected.
                clearSelection();

                TaskRunner.runImmediately(new Task("Deleting Documents", "Delete local documents", Task.MEDIUM) {
                    @Override
                    protected TaskResult performTask() {
                        // Runs off the Swing thread. An open cell editor is cancelled on the Swing
                        // thread and waited for, and interruption or failure of that step is
                        // ignored; then the captured documents are removed from the list.
                        GuiUtils.setBusy();
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    editingCanceled(null);
                                }
                            });
                        } catch(InterruptedException | InvocationTargetException e2) {
                            //Do nothing - just try to delete
                        }
                        getDocuments().removeAll(docsToDelete.get());
                        GuiUtils.clearBusy();
                        return COMPLETED;
                    }
                });
            }
        }
    };

    /**
     * Replaces the contents of the held list instead of keeping the argument, so later changes to
     * the caller's list are not seen here.
     */
    public void setDocumentsBeingDownloaded(MemoryDocumentList documentsBeingDownloaded) {
        this.documentsBeingDownloaded.clear();
        this.documentsBeingDownloaded.addAll(documentsBeingDownloaded);
    }

    /**
     * Walks rows from just past the selection, wrapping at either end, and selects the first
     * unread document. Going forward starts after the last selected row, going backward before the
     * first, and with no selection row 0 is the start. Example: with 5 rows, row 3 selected and
     * forward order, it checks 4, 0, 1, 2 and 3, and stops after 3 if none is unread.
     */
    public void nextUnreadDocument(boolean next) {
        int[] sel = getSelectedRows();
        if (sel.length == 0) {
            sel = new int[]{0};
        }
        int start = next ? sel[sel.length - 1] : sel[0];
        int i = start + (next ? 1 : -1);
        if (i < 0) {
            i = getRowCount() - 1;
        } else if (i >= getRowCount()) {
            i = 0;
        }

        while (true) {
            if (getDocument(i).isUnread()) {
                changeSelection(i, false, false);
                return;
            }
            if (i == start) {
                return;
            }
            i += (next ? 1 : -1);
            if (i < 0) {
                i = getRowCount() - 1;
            } else if (i >= getRowCount()) {
                i = 0;
            }
        }
    }

    /**
     * Mark Unread passes false to changeReadStatus, which stores unread as the negation, true.
     * Mark Read passes true.
     */
    private Action unreadAction = new AbstractAction("Mark Document Unread") {
        public void actionPerformed(ActionEvent e) {
            changeReadStatus(false);
        }
    };

    private Action readAction = new AbstractAction("Mark Document Read") {
        public void actionPerformed(ActionEvent e) {
            changeReadStatus(true);
        }
    };

    /**
     * The clipboard actions delegate to the Swing TransferHandler actions with this table as the
     * source, so DocumentTransferHandler does the work.
     */
    private Action copyAction = new AbstractAction("Copy") {
        public void actionPerformed(ActionEvent ev) {
            TransferHandler.getCopyAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "copy"));
        }
    };

    private Action cutAction = new AbstractAction("Cut") {
        public void actionPerformed(ActionEvent ev) {
            TransferHandler.getCutAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "cut"));

        }
    };

    private Action pasteAction = new AbstractAction("Paste") {
        public void actionPerformed(ActionEvent ev) {
            TransferHandler.getPasteAction().actionPerformed(new ActionEvent(DocumentTable.this, 0, "paste"));
        }
    };

    /**
     * Writable service that receives pasted documents. It is null when none was set or the one set
     * was read-only.
     */
    private WritableDatabaseService importer;

    /**
     * With no importer this returns a task that completes at once without transferring anything,
     * so callers always get a task to run.
     */
    public Task importDocuments(DocumentListSelection documents, DuplicateNamePolicy duplicateNamePolicy) {
        if (importer == null) {
            return new Task("Paste no docs", "pasting no documents to document table because the importer is null", Task.LOW) {
                protected TaskResult performTask() {
                    return COMPLETED;
                }
            };
        }
        return documents.transferDocuments(importer, duplicateNamePolicy);
    }

    public WritableDatabaseService getImporter() {
        return importer;
    }

    public void setDocumentImporter(WritableDatabaseService importer) {
        // A read-only service leaves the table without an importer and leaves paste as it was.
        // Otherwise paste is enabled from the clipboard's current content and then kept in step
        // with each clipboard flavour change, refreshing the menus as well.
        if (importer.isReadOnly()) {
            this.importer = null;
        } else {
            this.importer = importer;
            pasteAction.setEnabled(DocumentTransferHandler.isClipboardContentDocuments());
            DocumentTransferHandler.addDocumentFlavourListener(new DocumentTransferHandler.DocumentFlavourListener() {
                public void flavourChanged(boolean isDocs) {
                    Utils.assertIsDispatchThread();
                    pasteAction.setEnabled(isDocs);
                    menuHelper.refreshMenu();
                }
            });
            Utils.assertIsDispatchThread();
            // Marks the table as local through a client property for code that reads it.
            putClientProperty("tableIsLocal", true);
        }
    }

    /**
     * Rebuilds only once a model exists, so calls before setDocumentList are ignored.
     */
    public void recreateColumnModel() {
        if (docTableModel != null) {
            createNewModel(true, false);
        }
    }

    private int getDocumentCount() {
        return getModel().getRowCount();
    }

    public TableComparatorChooser getTableComparatorChooser() {
        return tableComparatorChooser;
    }

    /**
     * Runs on the Swing thread and stores any properties before adding the document. If scroll is
     * set, it selects the first row whose document equals the added one; if no row matches yet,
     * for example because the filter hides it, nothing is selected.
     */
    public void addDocument(final AnnotatedDocument doc, final Map<String, Object> properties, final boolean scroll) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if (properties != null) {
                    documentList.setProperties(doc, properties);
                }
                documentList.addDocument(doc);
                if (scroll) {
                    int count = getDocumentCount();
                    for (int i = 0; i < count; i++) {
                        AnnotatedDocument pdoc = getDocument(i);
                        if (doc.equals(pdoc)) {
                            Logs.fine("found document at index " + i);
                            changeSelection(i, false, false);
                            return;
                        }
                    }
                }
            }
        });
    }

    public void clearPreviouslySelectedDocuments() {
        previouslySelectedDocuments = null;
    }

    public void setDocumentPanel(final DefaultDocumentPanel d) {
        documentPanel = d;
    }

    /**
     * Called when this table's panel is shown. It reloads column layout and sort, rebuilds if
     * column visibility changed, and applies a changed row-size preference.
     */
    public void servicePanelSelected() {
        restorePreferences(true);

        if ((format != null) && format.hasChangedVisibility()) {
            recreateColumnModel();
        }

        boolean newSmallRows = ViewPreferences.getSmallRows();
        if (newSmallRows != smallRows) {
            setSmallRows(newSmallRows);
        }

    }

    /**
     * Takes effect at the next model rebuild.
     */
    public void setExtraProperties(List<DocumentField> extraProperties) {
        this.searchResultFields = extraProperties;
    }

    /**
     * Menu toggle for one column, identified by field code. It flips visibility against the
     * format's current visible set rather than the toggle's own state, then rebuilds.
     */
    class ShowHeaderAction extends GeneiousAction.ToggleAction {
        String code;
        private String name;

        public ShowHeaderAction(String code, String name) {
            super(
                    new NordedexActionOptions(name, null, null, null, null, false, false, null, false, 0.3)
            );
            this.code = code;
            this.name = name;
        }

        public void actionToggled(ActionEvent e, boolean selected) {
            boolean currentlyVisible = Field.getFieldCodes(format.getVisibleFields()).contains(code);
            format.setColumnVisible(code, name, !currentlyVisible);
            createNewModel(true, false);
        }

    }

    /**
     * Preferences keys are limited to 80 characters, so longer keys keep their last 80. Example:
     * the 10-character lock prefix plus a 100-character id makes 110 characters, so the first 30
     * are cut, including the prefix.
     */
    private String createUniqueKey(String prefix) {
        String value = prefix + uniqueId;
        if (value.length() > 80) {
            value = value.substring(value.length() - 80, value.length());
        }
        return value;
    }

    /**
     * Stores the lock flag and visibility settings. Locking then copies the current state into the
     * per-table node, and unlocking reloads the shared state, before the model is rebuilt.
     * saveVisibilitySettings receives the negated action flag, and template loads pass true.
     */
    private void setColumnLocked(boolean locked, boolean action) {

        PREFS.putBoolean(createUniqueKey(KEY_LOCK_COLUMN), locked);
        DocumentTableFormat.saveVisibilitySettings(uniqueId, locked, !action);
        columnLockAction.setSelected(locked);
        if (locked) {
            savePreferences();
        } else {
            restorePreferences(false);
        }
        recreateColumnModel();
    }

    /**
     * Defaults to unlocked when nothing is stored.
     */
    private boolean isColumnLocked() {
        return PREFS.getBoolean(createUniqueKey(KEY_LOCK_COLUMN), false);
    }

    private void refreshColumnActions() {
        menuHelper.getStandardActions().setTableColumnActions(getTableColumnActions());
    }

    /**
     * Toggling the menu item locks or unlocks according to its new selected state.
     */
    private GeneiousAction.ToggleAction columnLockAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Lock Columns"), .01)) {
        public void actionToggled(ActionEvent e, boolean selected) {
            setColumnLocked(isSelected(), false);
        }
    };

    /**
     * Builds a new action list on each call, for the header popup and the standard menu. Most
     * actions here are disabled while no format exists.
     */
    public List<GeneiousAction> getTableColumnActions() {
        List<GeneiousAction> tableActions = new ArrayList<GeneiousAction>();
        tableActions.add(columnLockAction);
        columnLockAction.setEnabled(format != null);

        tableActions.add(getSavedColumnStatesAction());

        NordedexAction saveState = new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Save Current State..."), 0.03)) {
            public void actionDone(ActionEvent e) {
                // Save flow: ask for a name, replace an existing template after confirmation
                // (names compare case-insensitively), write the state, and offer to lock this
                // table to the template when it is not already locked.
                String newName = Dialogs.showTextFieldDialog("Name of this template:", "My Template", "New Column Template", null);
                if (newName == null) { return; }
                String[] names = getColumnTemplates();
                for (String name : names) {
                    if (name.equalsIgnoreCase(newName)) {
                        if (!Dialogs.showYesNoDialog("This template already exists, do you wish to replace it?", "Template Already Exists", null, Dialogs.DialogIcon.QUESTION)) {
                            return;
                        } else {
                            try {
                                TEMPLATE_PREFS.node(newName).clear();
                            } catch (BackingStoreException e1) {
                                ErrorUtilities.handleException(e1);
                                return;
                            }
                        }
                    }
                }

                Preferences prefs;
                // An invalid path, such as one with two consecutive slashes, makes node throw
                // IllegalArgumentException, which is reported before the save is abandoned.
                try {
                    prefs = TEMPLATE_PREFS.node(newName);
                } catch (IllegalArgumentException e1) {
                    ErrorUtilities.handleException(e1);
                    return;
                }
                savePreferences(prefs);

                boolean locked = isColumnLocked();
                DocumentTableFormat.saveColumnVisibility(uniqueId, newName, locked);

                boolean lockColumns = !locked && Dialogs.showYesNoDialog("Do you wish to use the newly created template for this folder?\n\nDoing so will lock the column ordering of this folder.",
                        "Use New Template?", null, Dialogs.DialogIcon.QUESTION);

                // Applying the template reloads it from the node just written, copies its column
                // visibility to this table, and locks the columns.
                if (lockColumns) {
                    restorePreferences(prefs, false);
                    DocumentTableFormat.restoreColumnVisibility(uniqueId, newName);
                    setColumnLocked(true, true);
                }

                refreshColumnActions();
            }
        };
        saveState.setEnabled(format != null);

        tableActions.add(saveState);

        tableActions.add(new GeneiousAction.Divider().setInPopupMenu(true, .2));

        // Only writes the preference. This table reads it back in servicePanelSelected.
        GeneiousAction.ToggleAction smallRowsAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Small Rows"), 0.01)) {
            public void actionToggled(ActionEvent e, boolean selected) {
                ViewPreferences.setSmallRows2(isSelected());
            }
        };

        smallRowsAction.setSelected(ViewPreferences.getSmallRows());

        tableActions.add(smallRowsAction);


        // Adds one toggle per known field, checked when visible. The name column's toggle is
        // disabled, so that column cannot be hidden from here.
        if (format != null) {
            List<Field> allfields = format.getAllFields();
            List<Field> shown = format.getVisibleFields();
            tableActions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.2));

            for (Field field : allfields) {
                Logs.fine("adding column " + field.getName());
                GeneiousAction.ToggleAction action = new ShowHeaderAction(field.getCode(), field.getName());
                action.setSelected(shown.contains(field));
                if (field.getCode().equals(DocumentField.NAME_FIELD.getCode())) {
                    action.setEnabled(false);
                }
                tableActions.add(action);
            }
        }


        return tableActions;
    }

    /**
     * Submenu listing saved templates by node name. Choosing one restores its state, copies its
     * column visibility and locks the table to it. The delete entry follows a divider and is
     * disabled when there are no templates, so its default choice nodeNames[0] is only reachable
     * when one exists.
     */
    private GeneiousAction.SubMenu getSavedColumnStatesAction() {

        java.util.List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        GeneiousAction.SubMenu loadState = new GeneiousAction.SubMenu(new GeneiousActionOptions("Load Column State").setInPopupMenu(false, 0.02), new ArrayList<GeneiousAction>());

        String[] nodeNames = getColumnTemplates();
        for (String node : nodeNames) {
            GeneiousAction action = new GeneiousAction(node) {

                public void actionPerformed(ActionEvent e) {
                    // Reads the template name back from the action's Name value, which the
                    // constructor set from the node name.
                    String templateName = (String) getValue("Name");
                    restorePreferences(TEMPLATE_PREFS.node(templateName), true);
                    DocumentTableFormat.restoreColumnVisibility(uniqueId, templateName);
                    setColumnLocked(true, true);
                    refreshColumnActions();
                }
            };
            action.setEnabled(format != null);
            actions.add(action);
        }

        NordedexAction deleteState = new NordedexAction(new NordedexActionOptions("Delete Column State...", null, null, null, null, false, false, null, false, 0.99)) {
            public void actionDone(ActionEvent e) {
                String name = Dialogs.showComboBoxDialog("Choose column state to delete:", nodeNames, nodeNames[0], "Delete Column State", null);
                if (name == null) { return; }
                try {
                    // Removes the whole template node and flushes so the removal reaches the
                    // backing store. The menus are rebuilt whether or not that succeeds.
                    TEMPLATE_PREFS.node(name).removeNode();
                    TEMPLATE_PREFS.flush();
                } catch (BackingStoreException e1) {
                    ErrorUtilities.handleException(e1);
                }
                refreshColumnActions();
            }
        };
        if (nodeNames.length == 0) {
            deleteState.setEnabled(false);
        } else {
            actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.95));
        }
        actions.add(deleteState);

        loadState.setSubMenuActions(actions);

        return loadState;
    }

    /**
     * The header popup lists a freshly built set of the column actions.
     */
    public void doHeaderPopup(Component component, int x, int y) {
        JPopupMenu popup = GuiUtils.makePopup(getTableColumnActions(), Integer.MAX_VALUE);

        popup.show(component, x, y);
    }

    /**
     * A backing-store failure is reported and yields an empty array, which leaves the load submenu
     * with only a disabled delete entry.
     */
    private String[] getColumnTemplates() {
        try {
            return TEMPLATE_PREFS.childrenNames();
        } catch (BackingStoreException e) {
            ErrorUtilities.handleException(e);
            return new String[0];
        }
    }

    /**
     * Listener on the filtered list that adds columns for new documents and completes selection
     * restores after header clicks. It is recreated on each setDocumentList.
     */
    ListEventListener<AnnotatedDocument> contentListener = null;
    /**
     * External list listeners, remembered so setDocumentList can move them from the old list to
     * the new one.
     */
    private java.util.List<ListEventListener<AnnotatedDocument>> listEventListeners = new LinkedList<ListEventListener<AnnotatedDocument>>();

    public void addListEventListener(ListEventListener<AnnotatedDocument> listEventListener) {
        listEventListeners.add(listEventListener);
        if (documentList != null) {
            documentList.addListEventListener(listEventListener);
        }
    }

    /**
     * Copies the list's default sort field and search-result fields without rebuilding. They take
     * effect at the next createNewModel.
     */
    private SimpleListener propertyFieldsChangedListener = new SimpleListener() {
        public void objectChanged() {
            setDefaultSortingField(documentList.getDefaultSortingField(), false);
            setExtraProperties(documentList.getSearchResultPropertyFields());
        }
    };

    /**
     * Swaps in a new list, in a fixed order. The selection is saved while the old model still
     * exists, and listeners are moved. A new sorted and filtered chain is built under the list's
     * read lock, so writes cannot land mid-construction. Only then is the model rebuilt, the
     * selection restored and the active filter text reapplied to the new matcher.
     */
    public void setDocumentList(DocumentList documentList, boolean saveSelection) {
        if (importer != null) {
            Logs.fine("setting document list: " + importer.getName());
        }
        // Pending URN selections belong to the previous list, so they are dropped. The first call
        // skips this because no filtered list exists yet.
        if (filteredDocuments != null) {
            pendingSelectedDocuments.clear();
        }
        Utils.assertIsDispatchThread();

        // A null list trips the assertion when assertions are enabled; otherwise an empty
        // in-memory list is used.
        if (documentList == null) {
            assert false : "setting null document list";
            documentList = new MemoryDocumentList();
        }

        if (getDocuments() != null) {
            getDocuments().removeDocumentListener(documentListListener);
        }

        documentList.addDocumentListener(documentListListener);

        if (saveSelection) {
            saveSelectedDocuments();
        }

        clearSelection();

        if (filteredDocuments != null) {
            filteredDocuments.dispose();
            if (contentListener != null) {
                filteredDocuments.removeListEventListener(contentListener);
            }
        }

        for (ListEventListener<AnnotatedDocument> listEventListener : listEventListeners) {
            if (this.documentList != null) {
                this.documentList.removeListEventListener(listEventListener);
            }
        }

        if (this.documentList != null) {
            this.documentList.removePropertyFieldsChangedListener(propertyFieldsChangedListener);
        }

        this.documentList = documentList;

        this.documentList.addPropertyFieldsChangedListener(propertyFieldsChangedListener);
        propertyFieldsChangedListener.objectChanged();

        for (ListEventListener<AnnotatedDocument> listEventListener : listEventListeners) {
            documentList.addListEventListener(listEventListener);
        }

        textMatcherEditor = new TextMatcherEditor<AnnotatedDocument>();

        Logs.fine("creating new text match editor");

        documentList.getReadWriteLock().readLock().lock();
        try {
            // The base order is by URN text. Column sorting chosen in the header is applied to
            // this SortedList by the comparator chooser.
            sortedDocuments = new SortedList<AnnotatedDocument>(documentList, new DocumentComparator());
            filteredDocuments = new FilterList<AnnotatedDocument>(sortedDocuments, textMatcherEditor);
        } finally {
            documentList.getReadWriteLock().readLock().unlock();
        }

        contentListener = new ListEventListener<AnnotatedDocument>() {
            public void listChanged(ListEvent listChanges) {
                if (updatePending) {
                    return;
                }

                boolean update = false;
                // Only inserts matter here: a new document may carry fields not yet shown, and
                // format.updateFields reports that. Deletes are ignored; removals reach
                // documentRemoved in the document listener instead.
                while (listChanges != null && listChanges.next()) {
                    if (listChanges.getType() == ListEvent.INSERT) {
                        int index = listChanges.getIndex();
                        AnnotatedDocument document = filteredDocuments.get(index);

                        if (format.updateFields(document)) {
                            update = true;
                        }
                    } else if (listChanges.getType() == ListEvent.DELETE) {
                    }
                }

                // After a header click the next list event is the re-sort, so the saved selection
                // is restored after this event is processed.
                if (columnHeaderClicked) {
                    Utils.invokeLaterReal(new Runnable() {

                        public void run() {
                            restoreSelectedDocuments();
                        }
                    });
                    columnHeaderClicked = false;
                }

                if (update) {
                    recreateModelSoon();
                }

            }
        };

        // The first build also attaches the content listener to the new filtered list.
        createNewModel(false, true);
        Logs.fine("done setting, restoring");

        if (saveSelection) {
            restoreSelectedDocuments();
        }
        // Reapplies the filter remembered by filterBy, using only the first query value.
        if (isFiltering && textMatcherEditor != null) {

            textMatcherEditor.setFilterText(new String[]{((String) filterQuery.getValues()[0])});
        }

    }

    /**
     * Coalesces rebuild requests: the first call queues one createNewModel, and later calls return
     * until it has run.
     */
    private void recreateModelSoon() {
        if (updatePending) {
            return;
        }

        updatePending = true;

        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                Logs.fine("create new model now");
                updatePending = false;
                createNewModel(true, false);
            }
        });

    }

    /**
     * Runs on its own thread with a cancellable progress frame, and each document gets its unread
     * flag set to the negation of the argument. With 4 documents the progress reports 0, 0.25, 0.5
     * and 0.75, each after that document is changed, and stopping leaves the remaining documents
     * unchanged.
     */
    public void changeReadStatus(final boolean unread) {
        final DocumentList docs = getSelectedDocuments();
        final String detail = "Marking documents as " + (unread ? "read" : "unread");
        Runnable runnable = new Runnable() {
            public void run() {
                ProgressFrame f = new ProgressFrame(detail, detail, 1000L, true, GuiUtilities.getMainFrame());
                f.setCancelButtonLabel("Stop");

                for (int i = 0; i < docs.size(); i++) {
                    AnnotatedDocument doc = docs.get(i);

                    doc.setUnread(!unread);

                    if (f.setProgress((double) i / (double) (docs.size()))) {
                        break;
                    }
                }
                f.setComplete();
            }
        };

        new Thread(runnable, detail).start();
    }

    /**
     * Orders documents by URN text, giving a stable base order that does not depend on columns.
     */
    public static class DocumentComparator implements Comparator<AnnotatedDocument> {
        public int compare(AnnotatedDocument o1, AnnotatedDocument o2) {
            return o1.getURNAsText().compareTo(o2.getURNAsText());
        }
    }

    /**
     * A locked table reads from its own node, others from the shared root. Sorting is restored
     * only when asked, because the comparator chooser is passed as null otherwise.
     */
    public void restorePreferences(boolean restoreTableSorting) {
        Preferences prefs = PREFS;
        if (isColumnLocked()) {
            prefs = PREFS.node(uniqueId);
        }

        restorePreferences(prefs, restoreTableSorting);
    }

    private void restorePreferences(Preferences prefs, boolean restoreTableSorting) {
        GuiPreferences.restoreTableState(prefs, "table", this, restoreTableSorting ? tableComparatorChooser : null, "Description");
    }

    public void savePreferences() {
        Preferences prefs = PREFS;
        if (isColumnLocked()) {
            prefs = PREFS.node(uniqueId);
        }

        savePreferences(prefs);
    }

    /**
     * Name under which table state is stored, also used by the static block.
     */
    private static String TABLE_PREFS_NAME = "table";

    private void savePreferences(Preferences prefs) {
        GuiPreferences.saveTableState(prefs, TABLE_PREFS_NAME, this, tableComparatorChooser, "Description");
    }

    public void saveSelectedDocuments() {
        savedDocuments = getSelectedDocuments();
    }

    /**
     * Raises the flag so the selection calls skip the unsaved-changes prompt, and reselects with
     * scrolling on, no unread marking and no clearing.
     */
    public void restoreSelectedDocuments() {
        restoringSelectedDocuments = true;

        setSelectedDocuments(savedDocuments, true, false, false);

        restoringSelectedDocuments = false;
    }

    public DocumentField getDefaultSortingField() {
        return this.defaultSortingField;
    }

    /**
     * Stores the field. When createNewModel is true, a rebuild runs on the Swing thread, either
     * immediately or later.
     */
    public void setDefaultSortingField(DocumentField sortingField, boolean createNewModel) {
        this.defaultSortingField = sortingField;
        if (!createNewModel) {
            return;
        }

        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                createNewModel(true, false);
            }
        });

    }


    /**
     * Builds a complete new table model for the current filtered list. It needs setDocumentList to
     * have run, because filteredDocuments must exist, and must be called on the Swing thread. The
     * format, model and selection model are created under the list's read lock, and the model sees
     * the list through a Glazed Lists Swing-thread proxy so list changes reach it on the Swing
     * thread.
     */
    private synchronized void createNewModel(boolean restoreSelectedDocuments, boolean addContentListener) {
        Utils.assertIsDispatchThread();
        if (columnListener != null) {
            getColumnModel().removeColumnModelListener(columnListener);
        }

        // Drops any queued preference save before the columns are replaced, so the old layout is
        // not written over the state restored below.
        CallSoon.cancel(savePreferencesListener);
        if (restoreSelectedDocuments) {
            saveSelectedDocuments();
        }
        if (tableComparatorChooser != null) {
            tableComparatorChooser.dispose();
            tableComparatorChooser = null;
        }
        filteredDocuments.getReadWriteLock().readLock().lock();
        try {
            DocumentList docs = documentList;

            format = new DocumentTableFormat(filteredDocuments, searchResultFields, getDefaultSortingField(), docs, isColumnLocked(), uniqueId);
            format.addListener(new SimpleListener() {
                public void objectChanged() {
                    documentTablePanel.populatePreviewPanel();
                }
            });
            if (addContentListener) {
                addFilteredListListener(contentListener);
            }
            // The old model listener, event model and selection model are detached and disposed
            // before the replacements are made, so the old objects stop following the list.
            getModel().removeTableModelListener(modelListener);

            if (docTableModel != null) {
                docTableModel.dispose();
            }

            if (mySelectionModel != null) {
                mySelectionModel.removeListSelectionListener(listSelectionListener);
                mySelectionModel.dispose();
            }

            TransformedList<AnnotatedDocument, AnnotatedDocument> proxyList = GlazedListsSwing.swingThreadProxyList(filteredDocuments);
            docTableModel = new EventTableModel<AnnotatedDocument>(proxyList, format) {
                DocumentTableFormat myFormat = format;
                public final Class getColumnClass(int columnIndex) {
                    return myFormat.getColumnClass(columnIndex);
                }

                public boolean isCellEditable(int rowIndex, int columnIndex) {
                    return myFormat.isColumnEditable(columnIndex);
                }


            };

            mySelectionModel = new EventSelectionModel<AnnotatedDocument>((proxyList));
        } finally {
            filteredDocuments.getReadWriteLock().readLock().unlock();
        }
        setModel(docTableModel);

        mySelectionModel.setSelectionMode(103);
        // The listener was removed from the old selection model above and is added to the new one
        // here, so it stays attached exactly once.
        setSelectionModel(mySelectionModel);
        mySelectionModel.addListSelectionListener(listSelectionListener);
        getModel().addTableModelListener(modelListener);

        //Must do this after setting the model or the cell editors get removed:
        createAnnotationCellEditors();

        // Columns whose class is not Comparable get their comparators cleared, so clicking their
        // header does not sort.
        tableComparatorChooser = new TableComparatorChooser(this, sortedDocuments, false);
        for (int i = 0; i < docTableModel.getColumnCount(); i++) {
            Class columnClass = docTableModel.getColumnClass(i);
            if (!Comparable.class.isAssignableFrom(columnClass)) {
                tableComparatorChooser.getComparatorsForColumn(i).clear();
            }
        }

        format.configureHeaders(getTableHeader());

        // A default sort field from the list is written as a sort override into the active
        // preferences node, and its column is made visible, before restorePreferences reads the
        // state back.
        if (defaultSortingField != null) {
            String column = format.getNameForCode(defaultSortingField.getCode());
            if (column != null) {
                Preferences prefs = PREFS;
                if (isColumnLocked()) {
                    prefs = PREFS.node(uniqueId);
                }
                GuiPreferences.saveSortOverride(prefs, "table", column, defaultSortingField.getReverseSort());
                format.setColumnVisible(defaultSortingField.getCode(), defaultSortingField.getName(), true);
            }
        }
        restorePreferences(true);
        if (restoreSelectedDocuments) {
            restoreSelectedDocuments();
        }

        // Pending URN selections that were still waiting for rows get another try on the new
        // model.
        if (pendingSelectedDocuments != null && !pendingSelectedDocuments.isEmpty()) {
            tryToSelectPendingDocumentsNow.run();
        }


        // Any column change (add, remove, move, resize or selection) queues a save. The listener
        // is attached only after the restore and validation above.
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


        validate();

        repaint();
        getColumnModel().addColumnModelListener(columnListener);
        Logs.fine("done creating model");

        refreshColumnActions();

        // Notifies the view controller once everything, including the column actions, is in place.
        mainFrameHelper.documentTabelModelChanged();
    }

    /**
     * Always reports no selected column, whatever was clicked. The column used for editing is
     * tracked separately in columnToEditWhenF2Pressed.
     */
    public int getSelectedColumn() {
        return -1;
    }


    /**
     * Any model change cancels an open edit. If URNs are still pending and an insert brought one
     * of them in, a selection attempt is scheduled through CallSoon. Example: inserting rows 4 to
     * 6 where row 5 holds a pending URN schedules one attempt.
     */
    TableModelListener modelListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            if (isEditing) {
                editingCanceled(null);
            }
            if (pendingSelectedDocuments.isEmpty()) {
                return;
            }
            boolean updated = false;
            if (e.getType() == TableModelEvent.INSERT) {
                int begin = e.getFirstRow();
                int end = e.getLastRow();
                for (int i = begin; i <= end; i++) {
                    AnnotatedPluginDocument doc = getDocument(i);
                    if (pendingSelectedDocuments.contains(doc.getURN().toString())) {
                        updated = true;
                        break;
                    }
                }
            }
            if (updated) {
                CallSoon.add(tryToSelectPendingDocumentsNow);
            }
        }
    };

    /**
     * Scans every row, selecting each row whose URN is pending and removing that URN from the set.
     * It scrolls only for the row that empties the set.
     */
    private Runnable tryToSelectPendingDocumentsNow = new Runnable() {
        public void run() {
            if (pendingSelectedDocuments == null || pendingSelectedDocuments.isEmpty()) {
                return;
            }
            Utils.assertIsDispatchThread();

            for (int i = 0; i < getRowCount(); i++) {
                AnnotatedPluginDocument doc = getDocument(i);
                String key = doc.getURN().toString();
                if (pendingSelectedDocuments.contains(key)) {
                    pendingSelectedDocuments.remove(key);
                    addSelectionInterval(i, pendingSelectedDocuments.isEmpty());
                }
            }
        }
    };

    /**
     * String cells show their own text, with empty text giving no tip. Icon cells show the
     * document type name, and other cells or points off the table show nothing.
     */
    public String getToolTipText(MouseEvent e) {
        String tip = null;
        Point p = e.getPoint();
        int row = rowAtPoint(p);
        int column = getColumnModel().getColumnIndexAtX(p.x);

        if (row == -1 || column == -1) {
            return null;
        }

        Object v = getValueAt(row, column);
        if (v != null && v instanceof String) {
            tip = v.toString();
            if (tip.length() == 0) {
                return null;
            }
        } else if (v != null && v instanceof DocumentIconEntry) {
            tip = ((DocumentIconEntry) v).getDocumentTypeName();
        } else {
            return null;
        }

        return tip;
    }

    /**
     * Installs an editor for each editable column, chosen by field kind and value class.
     * Enumerated fields get a combo whose first choice is null, strings a text field, and integers
     * and doubles restricted text fields that parse to Integer or Double while leaving empty text
     * as an empty string. Booleans get a null, true or false combo, dates a date chooser, and the
     * summary column a text editor.
     */
    private void createAnnotationCellEditors() {
        TableColumnModel m = getColumnModel();

        for (int i = 0; i < getColumnCount(); i++) {
            if (format.isColumnEditable(i)) {
                TableColumn col = m.getColumn(i);
                Class clazz = format.getColumnClass(i);
                DefaultCellEditor editor = null;
                Field field = format.getFieldAt(i);

                if (field.isEnumeratedType()) {
                    ArrayList<Object> values = new ArrayList<Object>();
                    values.add(null);
                    values.addAll(Arrays.asList(field.getValueSet()));
                    JComboBox methodsInputs = new JComboBox(values.toArray());
                    editor = new GeneiousComboCellEditor(methodsInputs);

                } else if (clazz == String.class) {
                    editor = new GeneiousTextCellEditor(new GTextField());
                } else if (clazz == Integer.class) {
                    GTextField integerField = new GTextField();
                    integerField.setDocument(RestrictedTextFieldDocuments.getIntegerOnlyDocument());
                    editor = new GeneiousTextCellEditor(integerField) {
                        @Override
                        public Object getCellEditorValue() {
                            Object value = super.getCellEditorValue();
                            if (!value.equals("")) {
                                value = Integer.parseInt("" + value);
                            }
                            return value;
                        }
                    };

                } else if (clazz == Double.class) {
                    GTextField doubleField = new GTextField();
                    doubleField.setDocument(RestrictedTextFieldDocuments.getDoubleOnlyDocument());
                    editor = new GeneiousTextCellEditor(doubleField) {
                        @Override
                        public Object getCellEditorValue() {
                            Object value = super.getCellEditorValue();
                            if (!value.equals("")) {
                                value = Double.parseDouble("" + value);
                            }
                            return value;
                        }
                    };

                } else if (clazz == Boolean.class) {
                    JComboBox box = new JComboBox(new Boolean[]{null, true, false});
                    editor = new GeneiousComboCellEditor(box) {
                        @Override
                        public Object getCellEditorValue() {
                            Object value = super.getCellEditorValue();
                            if (value != null) {
                                value = Boolean.parseBoolean("" + value);
                            }
                            return value;
                        }
                    };

                } else if (clazz == Date.class) {
                    editor = new DateCellEditor();

                } else if (clazz == AnnotatedDocument.class && field.getCode().equals("summarykey")) {
                    editor = new SummaryCellEditor(new GTextField());
                }


                if (editor != null) {
                    // Sets a click count that can never be reached, so mouse clicks never open an
                    // editor and editing starts only through editCellAt.
                    editor.setClickCountToStart(Integer.MAX_VALUE);
                }
                // Editable columns of any other class get a null editor, so JTable falls back to
                // its default editor for the column class.
                col.setCellEditor(editor);
            }
        }
    }

    private Runnable savePreferencesListener = new Runnable() {
        public void run() {
            savePreferences();
        }
    };

    /**
     * Queues a deferred save through CallSoon. createNewModel cancels a queued save before it
     * rebuilds.
     */
    public void savePreferencesSoon() {
        Logs.fine("save preferences soon");
        CallSoon.add(savePreferencesListener, 500, true);
    }

    /**
     * Throws unless setDocumentList has run, because the filtered list is created there.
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
     * Exports the whole list and the current selection, together with this table's id and its
     * enclosing scroll pane, which is null when there is none.
     */
    public DocumentListSelection exportDocuments() {
        return new DocumentListSelection(getDocuments(), getSelectedDocuments(), uniqueId, getScrollPane(this));
    }

    /**
     * Walks up the parent chain until it reaches a JScrollPane or the top.
     */
    private static JScrollPane getScrollPane(Component comp) {
        if (comp instanceof JScrollPane) {
            return (JScrollPane) comp;
        } else if (comp.getParent() == null) {
            return null;
        } else {
            return getScrollPane(comp.getParent());
        }
    }

    public String getUniqueIdentifier() {
        return uniqueId;
    }

    /**
     * Selects documents by URN, and only AnnotatedDocument entries contribute. When markUnread is
     * set, documents whose URN is still pending afterwards are flagged unread: those not found in
     * the table, or all of them if the prompt was refused. A refusal also clears the pending set,
     * so nothing is selected later.
     */
    public void setSelectedDocuments(DocumentList docs, boolean scrollToFirst, boolean markUnread, boolean clear) {
        List<URN> urns = new ArrayList<URN>();
        for (AnnotatedDocument annotatedPluginDocument : docs) {
            if (annotatedPluginDocument instanceof AnnotatedDocument) {
                urns.add(((AnnotatedDocument) annotatedPluginDocument).getURN());
            }
        }
        boolean retryPending = false;
        if (!setSelectedDocumentsByUrn(urns, scrollToFirst, clear)) {
            retryPending = true;
        }
        if (markUnread) {
            for (int i = 0; i < docs.size(); i++) {
                AnnotatedDocument doc = docs.getDocument(i);
                if (pendingSelectedDocuments.contains(doc.getURNAsText())) {
                    doc.setUnread(true);
                }
            }
        }
        if (retryPending) {
            pendingSelectedDocuments.clear();
        }
    }

    /**
     * URN strings requested for selection but not yet matched to a row. modelListener checks rows
     * inserted later against this set.
     */
    private Set<String> pendingSelectedDocuments = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Returns true when the selection was applied or already matched, and false when the user kept
     * unsaved changes in the document panel. Sorted URN lists are compared first, so asking for
     * the current selection in any order changes nothing.
     */
    public boolean setSelectedDocumentsByUrn(List<URN> selectedDocuments, boolean scrollToSelection, boolean removeAlreadySelected) {
        Utils.assertIsDispatchThread();
        if (removeAlreadySelected) {
            pendingSelectedDocuments.clear();
        }
        //first compare whether the list of urns is the same as the currently selected urns.
        DocumentList selected = getSelectedDocuments();
        List<String> selectedText = new ArrayList<String>();
        for (AnnotatedDocument doc : selected) {
            selectedText.add(doc.getURNAsText());
        }
        Collections.sort(selectedText);

        List<String> requestedURns = new ArrayList<String>();
        List<String> requestedURns2 = new ArrayList<String>();
        for (URN requested : selectedDocuments) {
            requestedURns.add(requested.toString());
            requestedURns2.add(requested.toString());
        }
        Collections.sort(requestedURns2);
        if (requestedURns2.equals(selectedText)) {
            return true; //same.
        }

        // Requested URNs become pending first. Each one is removed when its row is found, so any
        // left over wait for later inserts.
        pendingSelectedDocuments.addAll(requestedURns);

        boolean didClear = false;
        // Unless a restore is running, unsaved changes in the document panel must be discarded
        // first. Refusing aborts with the URNs left pending.
        if (!restoringSelectedDocuments && documentPanel.hasUnsavedChanges()) {
            if (!documentPanel.clear(NoLongerViewedReason.DOCUMENT_GENERATED)) {
                return false;
            }
            didClear = true;
        }

        int count = getDocumentCount();

        if (removeAlreadySelected) {
            selectionModel.clearSelection();
        }

        // Only the first row with a given URN is selected; once that URN is handled, later rows
        // with it are skipped.
        Set<String> handled = new HashSet<String>();

        for (int i = 0; i < count; i++) {
            AnnotatedDocument doc = getDocument(i);
            boolean found = false;
            String urn = doc.getURNAsText();
            if (handled.contains(urn)) {
                continue;
            }
            for (String selectedDocument : requestedURns) {
                if (selectedDocument.equals(urn)) {
                    found = true;
                    handled.add(selectedDocument);
                    pendingSelectedDocuments.remove(selectedDocument);
                }
            }

            if (found) {
                try {
                    // Rows are toggled into the selection. Scrolling happens only when requested,
                    // and only at the row that resolves the last pending URN.
                    addSelectionInterval(i, pendingSelectedDocuments.size() == 0 && scrollToSelection);
                } catch (IndexOutOfBoundsException exception) {
                    Logs.warning("Ignoring exception " + exception.getMessage());
                    exception.printStackTrace();
                    // Outside a distribution build the index error is rethrown; in a distribution
                    // it is logged and the row is skipped.
                    if (!Program.isRunningFromADistribution()) {
                        throw exception;
                    }
                }
            }
            assert (getDocumentCount() == count) : "real count: " + getDocumentCount() + ", loop count: " + count;
        }
        // If the panel was cleared above, it is refilled with the new selection.
        if (didClear) {
            documentPanel.setDocuments(getSelectedDocuments(), null);
        }
        return true;
    }

    /**
     * Toggles row i into the selection and, if asked, scrolls its first cell into view.
     */
    private void addSelectionInterval(int i, boolean scrollToSelection) {
        changeSelection(i, true, false);
        if (scrollToSelection) {
            Rectangle bounds = getCellRect(i, 0, true);
            scrollRectToVisible(bounds);
        }
    }

    /**
     * Skips requests that change nothing, then applies the unsaved-changes prompt unless a restore
     * is running. Extending only moves the lead index; other cases go to JTable's changeSelection
     * at column 0.
     */
    public void changeSelection(int rowIndex, boolean toggle, boolean extend) {
        if (!changeSelectionCheck(rowIndex, toggle, extend)) return;
        if (!restoringSelectedDocuments && documentPanel.hasUnsavedChanges()) {
            if (!documentPanel.clear()) {
                return;
            }
        }
        if (extend) {
            selectionModel.setLeadSelectionIndex(rowIndex);
        }
        else {
            changeSelection(rowIndex, 0, toggle, extend);
        }
    }

    /**
     * A request changes nothing when it extends to the current lead, or plainly selects the row
     * that is already the only one selected. Toggles always proceed.
     */
    private boolean changeSelectionCheck(int rowIndex, boolean toggle, boolean extend) {
        if (toggle) {
            return true;
        } else if (extend) {
            return rowIndex != selectionModel.getLeadSelectionIndex();
        } else {
            return getSelectedRowCount() != 1 || rowIndex != getSelectedRows()[0];
        }
    }

    List<Integer> rowsToAddToSelection = new ArrayList<Integer>();

    /**
     * Collects the documents of the selected rows in view order, and returns null as soon as a row
     * has no document.
     */
    public DocumentList getSelectedDocuments() {
        Utils.assertIsDispatchThread();
        int[] selectedRows = getSelectedRows();
        DocumentList documents = new MemoryDocumentList();
        for (int row : selectedRows) {
            AnnotatedDocument doc = getDocument(row);
            if(doc == null) {
                return null;
            }
            documents.addDocument(doc);
        }

        return documents;
    }

    public DocumentList getDocuments() {
        return documentList;
    }

    /**
     * Keeps the query even before a list exists, so setDocumentList can apply it later. Only the
     * first query value becomes filter text.
     */
    public void filterBy(SearchQuery query) {
        isFiltering = true;

        filterQuery = query;

        if (documentList == null) {
            return;
        }

        if (textMatcherEditor != null) {
            Logs.fine("setting filter text to [" + query.getValues()[0] + "]");
            textMatcherEditor.setFilterText(new String[]{((String) query.getValues()[0])});

        }
    }

    /**
     * An empty filter array lets every document through.
     */
    public void clearFilter() {
        isFiltering = false;

        if (textMatcherEditor != null) {
            textMatcherEditor.setFilterText(new String[]{});
        }
    }

    /**
     * Geometry of the separate document window, shared by every such window and stored in PREFS. A
     * position of -1 means none has been stored yet.
     */
    private static int docPreviewX, docPreviewY, docPreviewWidth, docPreviewHeight;
    private static boolean docPreviewMaximised;
    /**
     * Total offset added by cascading windows. It is subtracted again when the position is saved
     * or when only one window is open.
     */
    private static int currentFramePositionShift = 0;

    static {
        // Runs once when the class loads. It passes two fixed lists of column names to
        // GuiPreferences.savePositions under the table state name, then reads the stored window
        // geometry with a default size of 800 by 600.
        String[] stringCols = new String[]{"U", "Icon", "Name", "Relevance", "Description", "Folder", "Organism", "Bin",
                "HQ%", "MQ%", "LQ%", "Sequence Length", "Post-Trim", "# Sequences", "%Similarity", "%Identical",
                "Accession", "GID", "First Author", "Last Author"};
        String[] intCols = new String[]{"First Residues", "Created", "Modified", "Size"};
        GuiPreferences.savePositions(PREFS, TABLE_PREFS_NAME, stringCols, intCols);

        docPreviewX = PREFS.getInt("docPreviewX", -1);
        docPreviewY = PREFS.getInt("docPreviewY", -1);
        docPreviewWidth = PREFS.getInt("docPreviewWidth", 800);
        docPreviewHeight = PREFS.getInt("docPreviewHeight", 600);
        docPreviewMaximised = PREFS.getBoolean("docPreviewMaximised", false);
    }

    /**
     * Opens the given documents in their own window once unsaved changes have been saved or
     * declined. A single document with an external viewer is exported and shown there instead.
     * Otherwise at least one viewer factory for the documents must support a secondary frame, or
     * nothing opens.
     */
    public static void openDocumentsInNewWindow(GeneiousAction action, final DocumentList list, final MenuHelper menuHelper) {
        if (!DefaultDocumentPanel.promptToSave(action, "This document has unsaved changes. You must save the changes in order for the changes to be visible in a new window. Do you want to save the changes now?",
                "Changes could not be saved. Do you want to open a new window that does not include the unsaved changes?")) {
            return;
        }

        if (list.size() == 1) {
            DocumentFileExporterAndExternalViewer viewer = DocumentViewers.findViewer((AnnotatedPluginDocument) list.get(0));
            if (viewer != null) {
                try {
                    DocumentViewers.exportAndView(viewer, ((AnnotatedDocument) list.get(0)).getDocumentOrThrow(IOException.class));
                } catch (IOException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Can't launch external viewer", null, Dialogs.DialogIcon.ERROR);
                }
                return;
            }
        }

        // check that one of the viewers that can view selected documents can open its contents in a new window
        DocumentViewerFactory[] viewerFactories = DocumentViewerManager.getDocumentViewerFactories(list, -1);

        boolean canOpen = false;
        for (DocumentViewerFactory viewerFactory : viewerFactories) {
            if (viewerFactory.isDisplayableInSecondaryFrame()) {
                canOpen = true;
                break;
            }
        }

        if (!canOpen) {
            return;
        }

        final DefaultDocumentPanel panel = new DefaultDocumentPanel(
                new MemoryDocumentList(),
                menuHelper,
                ServiceManager.getServiceView(),
                DefaultDocumentPanel.ViewerLocation.DOCUMENT_FRAME);

        final ISeekDocumentFrame frame = new ISeekDocumentFrame(panel);
        frame.setSize(docPreviewWidth, docPreviewHeight);

        // With no stored position the window is centred on the main frame: 800 wide on a frame
        // centred at x 1000 gives x 600. While more frames are open, each new one moves 15 pixels
        // down and right on top of the accumulated shift. Otherwise the accumulated shift is
        // undone and reset.
        if (docPreviewX == -1 && docPreviewY == -1) {
            Rectangle frameBounds = GuiUtilities.getMainFrame().getBounds();
            docPreviewX = (int) (frameBounds.getCenterX() - docPreviewWidth / 2);
            docPreviewY = (int) (frameBounds.getCenterY() - docPreviewHeight / 2);
        } else if (FrameManager.getNumberOfDocumentFramesOpen() > 1) {
            int addAmount = 15;
             currentFramePositionShift += addAmount;
            docPreviewX += addAmount;
            docPreviewY += addAmount;
        } else {
            docPreviewX -= currentFramePositionShift;
            docPreviewY -= currentFramePositionShift;
            // reset shift because we're back to one frame
            currentFramePositionShift = 0;
        }

        frame.setLocation(docPreviewX, docPreviewY);

        // On Linux the maximise is applied after several event-queue passes rather than
        // immediately.
        if (docPreviewMaximised) {
            if (SystemUtilities.isLinux()) {
                delayedMaximiseForLinuxHack(frame);
            } else {
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            }
        }
        GuiUtilities.ensureWindowIsOnScreen(frame);

        // Tracks size and position only while the window is not maximised, so the stored values
        // remain the last normal bounds.
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent componentEvent) {
                docPreviewMaximised = (frame.getExtendedState() == JFrame.MAXIMIZED_BOTH);
                if (!docPreviewMaximised) {
                    Dimension size = componentEvent.getComponent().getSize();
                    docPreviewWidth = (int) size.getWidth();
                    docPreviewHeight = (int) size.getHeight();
                }
            }

            @Override
            public void componentMoved(ComponentEvent componentEvent) {
                docPreviewMaximised = (frame.getExtendedState() == JFrame.MAXIMIZED_BOTH);
                if (!docPreviewMaximised) {
                    Point location = componentEvent.getComponent().getLocation();
                    docPreviewX = (int) location.x;
                    docPreviewY = (int) location.y;
                }
            }
        });
        // On close, saves the normal bounds without the cascade shift, always saves the maximised
        // flag, and disposes the panel.
        frame.addWindowListener(new WindowAdapter(){
            public void windowClosed(WindowEvent e) {
                if (!docPreviewMaximised) {
                    PREFS.putInt("docPreviewX", docPreviewX - currentFramePositionShift);
                    PREFS.putInt("docPreviewY", docPreviewY - currentFramePositionShift);
                    PREFS.putInt("docPreviewWidth", docPreviewWidth);
                    PREFS.putInt("docPreviewHeight", docPreviewHeight);
                }
                PREFS.putBoolean("docPreviewMaximised", docPreviewMaximised);
                panel.dispose();
            }
        });
        // After the panel loads the documents, the rest runs on a later event pass. If the only
        // viewer is the load-documents viewer, the frame is discarded. Otherwise the frame gets a
        // menu bar and title, takes on the main window's current document selection state when a
        // database panel is selected, and is shown.
        panel.setDocuments(list, new Runnable(){
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        final List<DocumentViewerWrapper> viewerWrappers = panel.getViewerWrappersWithSelectedFirst();
                        if (viewerWrappers.size() == 1 && viewerWrappers.get(0).getDocumentViewer()  instanceof LoadDocumentsViewerFactory.LoadDocumentsViewer) {
                            frame.dispose();
                            return;
                        }
                        menuHelper.assignDocumentFrameMenuBar(frame);
                        frame.setTitle(panel.documentName());
                        ServicePanel selectedServicePanel = ServiceManager.getServiceView().getSelectedServicePanel();
                        if (selectedServicePanel instanceof DatabaseServicePanel) {
                            DocumentPanelSelection selection = ((DatabaseServicePanel) selectedServicePanel).getDocumentTablePanel().getDocumentPanel().getCurrentSelection();
                            if (selection != null) {
                                panel.setStateForSelection(selection);
                            }
                        }

                        frame.setVisible(true);
                    }
                });
            }
        });
    }

    /**
     * Nests four invokeLater calls, so the maximise runs four event-queue passes after this call.
     */
    private static void delayedMaximiseForLinuxHack(final ISeekDocumentFrame frame) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Casts the table model, so it needs the EventTableModel installed by createNewModel. The row
     * is a view row of the filtered list.
     */
    public AnnotatedDocument getDocument(int row) {
        return ((EventTableModel<AnnotatedDocument>) getModel()).getElementAt(row);
    }

    public int getFilteredDocumentCount() {
        return filteredDocuments.size();
    }

    /**
     * Converts the view column to model order, and surrounds the write with a selection save and
     * restore because a changed value can move rows. Strings are checked with JDOM's Verifier,
     * which returns a reason for characters not allowed in XML and null otherwise. A rejected
     * value shows that reason and leaves the cell unchanged.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        int modelIndex = convertColumnIndexToModel(columnIndex);

        saveSelectedDocuments();
        if (aValue instanceof String) {
            String validate = Verifier.checkCharacterData((String) aValue);
            if (validate != null) {
                Dialogs.showMessageDialog("Could not change value. " + validate, "Could not Change Value");
                return;
            }
        }
        getModel().setValueAt(aValue, rowIndex, modelIndex);

        restoreSelectedDocuments();
    }

    /**
     * Recomputes unread state for the menus from the whole list and the current selection.
     */
    private Runnable potentialUnreadChangeRunnable = new Runnable() {
        public void run() {
            menuHelper.getStandardActions().potentialUnreadChange(getDocuments(), getSelectedDocuments());
        }
    };

    /**
     * Keeps the table in step with document changes. A changed document rebuilds the model if the
     * format reports new fields and otherwise only repaints, then queues the unread update. A
     * removed document clears the document panel if the panel was showing it, and rebuilds if the
     * format reports a field change.
     */
    private DocumentListListener documentListListener = new DocumentListListener () {
        public void documentChanged(final AnnotatedPluginDocument apd, boolean  fast) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    boolean update = format.updateFields((AnnotatedDocument) apd);
                    if (update) {
                        recreateModelSoon();
                    } else {
                        repaint();
                    }
                }
            });
            CallSoon.add(potentialUnreadChangeRunnable, 500, true);
        }

        public void documentRemoved(final AnnotatedPluginDocument document) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    if (documentPanel.getDocuments().contains(document)) {
                        documentPanel.clear();
                    }
                    if(format.removeDocumentFromAllFields((AnnotatedDocument)document)) {
                        recreateModelSoon();
                    }
                }
            });
        }
    };

    /**
     * Date editor with an empty panel as its component. Setting the value opens a date chooser,
     * keeps the date that select returns, and ends editing on the next event pass, so the chosen
     * date is committed once the chooser closes.
     */
    class DateCellEditor extends DefaultCellEditor {

        private Date newDate;

        public DateCellEditor() {
            super(new GTextField());
            editorComponent = new JPanel();
            delegate = new DefaultCellEditor.EditorDelegate() {
                public void setValue(Object value) {
                    DateChooser chooser = new DateChooser(GuiUtilities.getMainFrame(), "Select Date", true);
                    if (value == null) {
                        newDate = chooser.select();
                    } else {
                        newDate = chooser.select((Date) value);
                    }
                    chooser.dispose();
                    Utils.invokeLaterReal(new Runnable() {
                        public void run() {
                            editingStopped(null);
                        }
                    });
                }

                public Object getCellEditorValue() {
                    return newDate;
                }

                // Drag events do not select the cell; all other events do.
                public boolean shouldSelectCell(EventObject anEvent) {
                    if (anEvent instanceof MouseEvent) {
                        return ((MouseEvent) anEvent).getID() != MouseEvent.MOUSE_DRAGGED;
                    }
                    return true;
                }
            };
        }
    }

    /**
     * Base for the text and combo editors. getEditorValue converts a cell value into what the
     * editor component shows.
     */
    abstract class GeneiousDefaultCellEditor extends DefaultCellEditor {

        public GeneiousDefaultCellEditor(JComboBox comboBox) {
            super(comboBox);
        }

        public GeneiousDefaultCellEditor(final JTextField textField) {
            super(textField);
        }

        public abstract Object getEditorValue(Object value);
    }

    /**
     * Shows the value as text. On a later event pass it focuses the field, selects all of its
     * text, and adds a listener that commits the edit when focus moves permanently to another
     * component.
     */
    class GeneiousTextCellEditor extends GeneiousDefaultCellEditor {
        public GeneiousTextCellEditor(final JTextField textField) {
            super(textField);
            delegate = new DefaultCellEditor.EditorDelegate() {
                public void setValue(Object value) {
                    textField.setText((String) getEditorValue(value));
                    Runnable selectTable = new Runnable() {
                        public void run() {
                            textField.requestFocusInWindow();
                            textField.addFocusListener(new FocusAdapter() {
                                public void focusLost(FocusEvent e) {
                                    if (e.getOppositeComponent() != null && (!e.isTemporary())) {
                                        editingStopped(null);
                                    }
                                }
                            });
                            textField.setSelectionStart(0);
                            textField.setSelectionEnd(textField.getText().length());
                            textField.repaint();
                        }
                    };
                    Logs.fine("setVal cell editor");
                    Utils.invokeLaterReal(selectTable);
                }

                public Object getCellEditorValue() {
                    return textField.getText();
                }
            };
            // Set to 0 here, but createAnnotationCellEditors later sets the click count to
            // Integer.MAX_VALUE for every editor it installs.
            clickCountToStart = 0;
        }

        /**
         * Null shows as empty text.
         */
        public Object getEditorValue(Object value) {
            return value != null ? value.toString() : "";
        }
    }

    /**
     * Selects the value. On a later event pass it focuses the combo, opens its list if the combo
     * is showing, and commits the edit on any focus loss.
     */
    class GeneiousComboCellEditor extends GeneiousDefaultCellEditor {
        public GeneiousComboCellEditor(final JComboBox comboBox) {
            super(comboBox);

            delegate = new DefaultCellEditor.EditorDelegate() {
                public void setValue(Object value) {
                    comboBox.setSelectedItem(getEditorValue(value));
                    Utils.invokeLaterReal(new Runnable() {
                        public void run() {
                            comboBox.requestFocusInWindow();
                            comboBox.addFocusListener(new FocusAdapter() {
                                public void focusLost(FocusEvent e) {
                                    editingStopped(null);
                                }
                            });
                            if (comboBox.isShowing()) {
                                comboBox.showPopup();
                            }
                        }
                    });
                }

                public Object getCellEditorValue() {
                    return comboBox.getSelectedItem();
                }

                public boolean shouldSelectCell(EventObject anEvent) {
                    if (anEvent instanceof MouseEvent) {
                        return ((MouseEvent) anEvent).getID() != MouseEvent.MOUSE_DRAGGED;
                    }
                    return true;
                }

                // For an editable combo, calling its actionPerformed first turns the typed text
                // into the selected item, so that text is what gets committed.
                public boolean stopCellEditing() {
                    if (comboBox.isEditable()) {
                        comboBox.actionPerformed(new ActionEvent(DocumentTable.this, 0, ""));
                    }
                    return super.stopCellEditing();
                }

            };
        }

        public Object getEditorValue(Object value) {
            return value;
        }

    }

    class SummaryCellEditor extends GeneiousTextCellEditor {
        public SummaryCellEditor(JTextField textField) {
            super(textField);
        }

        /**
         * Shows the value's toString.
         */
        public Object getEditorValue(Object value) {
            return value.toString();
        }
    }

    /**
     * Row height is the font's line height, doubled for normal rows, plus 2. Example: a 15-pixel
     * line gives 17 for small rows and 32 otherwise.
     */
    public void setSmallRows(boolean smallRows) {
        this.smallRows = smallRows;
        setRowHeight(getFontMetrics(getFont()).getHeight() * (smallRows ? 1 : 2) + 2);
    }

    public boolean isSmallRows() {
        return smallRows;
    }

    /**
     * Selects every view row through the selection model directly, bypassing the changeSelection
     * checks.
     */
    public void selectAll() {
        selectionModel.setSelectionInterval(0, getRowCount() - 1);
    }

    public DefaultDocumentPanel getDocumentPanel() {
        return documentPanel;
    }

    /**
     * Sets the editing flag before the edit starts; editingStopped or editingCanceled clears it.
     */
    public boolean editCellAt(int row, int column) {
        isEditing = true;
        return super.editCellAt(row, column);
    }

    public boolean editCellAt(int row, int column, EventObject e) {
        isEditing = true;
        return super.editCellAt(row, column, e);
    }

    public void editingStopped(ChangeEvent event) {
        isEditing = false;
        super.editingStopped(event);
    }

    public void editingCanceled(ChangeEvent event) {
        isEditing = false;
        super.editingCanceled(event);
    }

}
