/*
 * Shows the sequence viewer's visible annotations in a table with a sticky left column, plus a
 * toolbar of column, track and export actions, and keeps the selection in step both ways.
 * refreshTable pulls the visible annotations from the PropertyRetrieverAndEditor, collects their
 * track names, applies the track filter and builds a fresh AnnotationSummary and SortState.
 * setModel then installs a new table model and column model. When a sort column is set, startSort
 * reorders the wrapper list itself: inline for fewer than 1000 rows, on a background thread
 * otherwise, coordinated through the sortRunning, sorting, cancelSort and sortRestartRequested
 * flags. Selection comes in through syncSelection, which rebuilds one selection model shared by
 * both tables, and goes out through selectionSync; discardCallback makes the table let go of its
 * annotations by stopping the sort and substituting placeholder rows.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.components.AssociatedTables;
import com.nordedex.components.FastTableSelector;
import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.components.TableSortController;
import com.nordedex.geneious.common.TableExportActions;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.annotationTableInSequenceViewer.support.AnnotationTableFactory;
import com.nordedex.plugins.annotationTableInSequenceViewer.settings.SortState;
import com.nordedex.plugins.annotationTableShared.AnnotationTableConstants;
import com.nordedex.plugins.annotationTableViewer.DummySequenceAnnotationWrapper;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class AnnotationTableInSequenceViewer extends SequenceViewerExtension {

    /**
     * The selector that owns the sticky left table. It is assigned near the end of the
     * constructor, after the first setModel call, which is why setModel and syncSelection check it
     * for null.
     */
    private final FastTableSelector tableSelector;
    private PropertyRetrieverAndEditor propertyRetriever;

    private AnnotationTable annotationTable;
    private AnnotationTableInSequenceViewerTableModel tableModel;
    private HideableColumnsTableColumnModel columnModel;
    private JScrollPane scrollPane;
    /**
     * The wrappers backing the current table model. getSelectedAnnotations and syncSelection treat
     * table row i as annotations.get(i), so the order of this list is the displayed row order.
     */
    private List<? extends SequenceAnnotationWrapper> annotations = new ArrayList<>();
    private AnnotationSummary summary;
    private SortState sortState;
    private ColumnVisibility columnVisibility;
    private TableSortController sortController;
    private GeneiousAction.SubMenu columnsMenu;
    private final GeneiousAction exportAction;
    private GeneiousAction.SubMenu tracksMenu;
    /**
     * null means no filter ("Any"). An empty string matches annotations whose track name is null
     * or empty, because filterByTrack maps a null name to "".
     */
    private String trackFilter = null;
    private Set<String> trackNames = Collections.emptySet();
    /**
     * True while setModel swaps models, so the selection listener ignores the events that fires.
     */
    private boolean updatingTable = false;
    private JPanel panel;
    /**
     * Set by discardCallback while a sort runs. sortAnnotations checks it every 1000 rows, and
     * showNewModel clears it and discards the sort result.
     */
    private AtomicBoolean cancelSort = new AtomicBoolean(false);
    /**
     * True from startSort until the sort has finished reading column values from the annotations.
     * It is cleared before the comparison phase and in applySort's finally block, so
     * discardCallback's wait loop always ends, even if reading throws.
     */
    private AtomicBoolean sorting = new AtomicBoolean(false);
    private final GeneiousActionToolbar toolbar;
    /**
     * Fired after each user selection is pushed to the retriever. FastTableSelector registers its
     * listener here through addListener.
     */
    private SimpleListenerManager selectionListeners = new SimpleListenerManager();
    /**
     * Passed with every getVisibleAnnotations call so the retriever can ask this table to drop its
     * references to the annotations.
     */
    private PropertyRetrieverAndEditor.DiscardReferencesCallback discardCallback = new PropertyRetrieverAndEditor.DiscardReferencesCallback() {
        @Override
        public void discardReferences(boolean waitUntilReferencesDiscardedBeforeReturning) {
            // stop updating the selection
            CallSoon.cancel(selectionSync);

            // stop the running sort from reading annotations
            if (sortRunning) {
                // A cancel request only matters while a sort is in flight; otherwise the flag
                // would stay set and wrongly discard the next sort's result.
                cancelSort.set(true);
            }
            // wait until the sort no longer reads annotations
            if (sortRunning && waitUntilReferencesDiscardedBeforeReturning) {
                // Polls every 10 ms until the sort stops reading annotations. That happens once
                // all values are cached or the sort bails out early; the comparisons that follow
                // only touch cached values.
                while (sorting.get()) {
                    ThreadUtilities.sleep(10);
                }
            }
            // replace table model with dummy list
            if (waitUntilReferencesDiscardedBeforeReturning) {
                // Placeholders are installed only when the caller waits, because that is the only
                // case where the sort is known to have stopped reading the real list.
                replaceWithPlaceholders();
            }
        }
    };

    /**
     * Forget all annotation wrappers and replace them with dummy ones.  These don't contain
     * references to annotations, so those can be freed up by the garbage collector.
     */
    private void replaceWithPlaceholders() {
        // The row count is captured so the table keeps the same number of rows while holding no
        // annotation references.
        int count = annotations.size();
        // A virtual list that returns the one shared placeholder for every index, so no per-row
        // objects are allocated. For example, 50,000 rows cost one placeholder.
        List<DummySequenceAnnotationWrapper> placeholders = new AbstractList<DummySequenceAnnotationWrapper>() {

            private DummySequenceAnnotationWrapper placeholderAt(int i) {
                return placeholder;
            }

            @Override
            public int size() {
                return count;
            }

            @Override
            public DummySequenceAnnotationWrapper get(int i) {
                return placeholderAt(i);
            }
        };
        // Both fields are replaced so that neither getSelectedAnnotations nor reapplySort can
        // reach the real annotations; isPlaceholderList detects this state for the selection
        // listener.
        annotations = placeholders;
        displayedAnnotations = annotations;
        tableModel.setDummyAnnotations(placeholders);
    }

    /**
     * One instance shared by every row of the placeholder list.
     */
    private DummySequenceAnnotationWrapper placeholder = new DummySequenceAnnotationWrapper();
    /**
     * True while syncSelection installs a new selection model, so the resulting events are not
     * pushed back to the retriever.
     */
    private boolean updatingSelection;
    /**
     * False until syncSelection first installs a selection model; until then, the "already in
     * sync" shortcut is skipped.
     */
    private boolean selectionInitialized;
    /**
     * Stays null in a dedicated extension viewer, where the tracks menu is never added to the
     * toolbar.
     */
    private AbstractButton tracksButton;
    private TableSortController leftSortController;
    /**
     * The filtered list, summary and sort state from the last refreshTable, kept so reapplySort
     * can sort them again after a sort column change.
     */
    private List<? extends SequenceAnnotationWrapper> displayedAnnotations;
    private AnnotationSummary displayedSummary;
    private SortState displayedSortState;

    @Override
    public String getName() {
        return "Annotations Table";
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        // Nothing is printed for an empty table or a hidden panel.
        if (tableModel.getRowCount() == 0 || !panel.isVisible()) {
            return null;
        }
        return ExtendedPrintable.Factory.createExtendedPrintable(scrollPane);
    }

    /**
     * Combines GTable behaviour with a link to the sticky left table, so hover and selection code
     * can reach both tables.
     */
    private static abstract class AnnotationTable extends GTable implements AssociatedTables.HasAssociatedTable {
    }

    /**
     * Clicking the only selected row without extending the selection toggles it.
     */
    private static boolean resolveToggle(JTable table, int row, boolean toggle, boolean extend) {
        // With no extension, a plain click on the row that is the sole selection becomes a toggle
        // and deselects it. Example: only row 4 is selected and row 4 is clicked, so min and max
        // are both 4 and this returns true. A click on row 5 passes the caller's toggle through
        // unchanged.
        if (!extend) {
            ListSelectionModel lsm = table.getSelectionModel();
            if (lsm.getMinSelectionIndex() == row && lsm.getMaxSelectionIndex() == row) {
                return true;
            }
        }
        return toggle;
    }


    public AnnotationTableInSequenceViewer(PropertyRetrieverAndEditor propertyRetriever) {
        final Color lightPanelColor = UI.General.getPanelLightColor();
        this.propertyRetriever = propertyRetriever;
        // Toolbar state is stored under a "tableInSequenceViewer" preferences node of this
        // package.
        toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(getClass())
                .node("tableInSequenceViewer"), false, true);
        toolbar.setAutoHideLabels(false);
        toolbar.setBorder(new EmptyBorder(0,0,0,0));
        toolbar.setPopupEnabled(false);
        if(lightPanelColor != null) {
            toolbar.setBackground(lightPanelColor);
        }

        // Initialise the GUI
        annotationTable = new AnnotationTable() {
            @Override
            public void changeSelection(int row, int column, boolean toggle, boolean extend) {
                // The toggle rule is applied here so clicks in the main table behave like clicks
                // in the left table.
                super.changeSelection(row, column, resolveToggle(annotationTable,row,toggle,extend), extend);
            }

            @Override
            public JTable getAssociatedTable() {
                // The left sticky table; updateRollover casts it to GTable to mirror the hovered
                // row.
                return tableSelector.getLeftTableForStickyColumns();
            }
        };
        // Columns keep their own widths, and the scroll pane scrolls horizontally instead of
        // squeezing them.
        annotationTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        bindKeys(annotationTable);
        // The lambda reads leftSortController only when run, so it sees the controller that the
        // constructor assigns further down.
        sortController = new TableSortController(annotationTable, () -> AnnotationTableInSequenceViewer.this.syncSort(sortController, leftSortController), false);

        columnsMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Columns", "Show/hide columns",
                IconUtilities.getIconsFromPrefix("headerPopup")), Collections.<GeneiousAction>emptyList());
        exportAction = createExportAction();
        tracksMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Tracks", "Filter rows by track",
                IconUtilities.getIcons("train16.png", "train32.png")),
                Collections.<GeneiousAction>emptyList());
        // Must come after all three actions exist, since it renames each of them.
        updateMenuNames();

        JTable popupMenuTable = AnnotationTableFactory.create(propertyRetriever);
        bindKeys(popupMenuTable);

        // An empty initial model ensures tableModel, summary, sortState and columnVisibility exist
        // before the menus, listeners and tableSelector are built. At this point tableSelector is
        // null, so setModel skips its left-table steps.
        List<? extends SequenceAnnotationWrapper> annotations = Collections.emptyList();
        AnnotationSummary summary = new AnnotationSummary(annotations, this.propertyRetriever);
        setModel(annotations, summary, new SortState(summary, this.propertyRetriever,this));

        final Color borderColor = UI.General.getBorderLightColor();

        scrollPane = new BorderlessScrollPane();
        scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, borderColor));

        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setPreferredSize(new Dimension(100, 150));

        scrollPane.setViewportView(annotationTable);

        // Any change in visible annotations rebuilds the table through refreshTable.
        propertyRetriever.addVisibleAnnotationsChangedListener(new SimpleListener() {
            public void objectChanged() {
                refreshTable();
            }
        });

        // Selection made in the sequence viewer is copied into the table.
        propertyRetriever.addSelectedAnnotationsChangedListener(new SimpleListener() {
            public void objectChanged() {
                syncSelection();
            }
        });

        exportAction.setProOnly(true);
        columnsMenu.setInMainToolbar(true, 0.1);
        tracksMenu.setInMainToolbar(true, 0.4);
        exportAction.setInMainToolbar(true, 0.45);
        // In a dedicated extension viewer the toolbar is not used, and getToolbarActions offers
        // the columns and export actions instead; the tracks menu is not offered.
        if(!propertyRetriever.isDedicatedExtensionViewer()) {
            toolbar.addAction(columnsMenu);
            tracksButton = toolbar.addAction(tracksMenu);
            toolbar.addAction(exportAction);
        }

        addComponentLocationChangedListener(new ComponentLocationChangedListener() {
            public void componentLocationChanged(ComponentLocation oldLocation) {
                // Below the sequence viewer the horizontal bar appears only when needed; in other
                // locations the policy is set to always.
                scrollPane.setHorizontalScrollBarPolicy(
                        ComponentLocation.BelowSequenceViewer.equals(getComponentLocation())
                                ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
                                : JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                scrollPane.getHorizontalScrollBar().setVisible(false);
                // Column reordering is turned off when the table sits in the annotation or
                // statistics controls.
                boolean isControlLocation = ComponentLocation.AnnotationControls.equals(getComponentLocation())
                        || ComponentLocation.StatisticsControls.equals(getComponentLocation());
                annotationTable.getTableHeader().setReorderingAllowed(!isControlLocation);
                revalidate();
            }

            private void revalidate() {
                if (sortController != null && AnnotationTableInSequenceViewer.this.summary != null) {
                    // Re-applies the stored sort order to the header controller after a move; the
                    // null checks guard against an incomplete model.
                    AnnotationTableColumnHelper.applySortOrder(sortController, sortState, AnnotationTableInSequenceViewer.this.summary);
                }
            }
        });
        if (!propertyRetriever.isDedicatedExtensionViewer()) {
            addComponentPositionPopInOrOutAction(
                    toolbar, ComponentLocation.AnnotationControls, ComponentLocation.BelowSequenceViewer);
        }

        // Relies on columnVisibility, which the earlier setModel call created.
        updateMenus();

        panel = new JPanel(new BorderLayout());

        if(!propertyRetriever.isDedicatedExtensionViewer()) {
            panel.add(toolbar, BorderLayout.NORTH);
        }
        // The scroll pane is wrapped in a Pro-only panel labelled with this viewer's name.
        panel.add(new ProOnlyComponents.Panel(scrollPane, License.proOnlyName(this.getName())), BorderLayout.CENTER);

        // One listener instance serves both the main and the left table.
        MouseAdapter mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2) {
                    int row = annotationTable.rowAtPoint(e.getPoint());
                    if(row >= 0) {
                        ListSelectionModel selectionModel = annotationTable.getSelectionModel();
                        // A double-click on a row that is not already the sole selection first
                        // selects only that row, so the edit applies to it. A double-click outside
                        // any row still edits the current selection.
                        if(selectionModel.getMinSelectionIndex() != row ||
                                selectionModel.getMaxSelectionIndex() != row) {
                            annotationTable.changeSelection(row, -1, false, false);
                        }
                    }
                    propertyRetriever.editSelectedAnnotations();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                // The popup trigger is checked on both press and release because platforms differ
                // on which of the two events carries it.
                if(e.isPopupTrigger()) {
                    showPopupMenu(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                super.mouseReleased(e);
                if(e.isPopupTrigger()) {
                    showPopupMenu(e);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                int row = annotationTable.rowAtPoint(e.getPoint());
                updateRollover(row);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
                updateRollover(-1);
            }
            void updateRollover(int row) {
                // The hovered row is set on both tables so the highlight lines up across the
                // sticky and main columns.
                annotationTable.setHoveredRow(row);
                GTable associatedTable = (GTable)annotationTable.getAssociatedTable();
                associatedTable.setHoveredRow(row);
            }


        };
        annotationTable.addMouseListener(mouseListener);
        annotationTable.addMouseMotionListener(mouseListener);

        FastTableSelector.LeftTable leftTable = new FastTableSelector.LeftTable(annotationTable) {

            @Override
            public void changeSelection(int row, int column, boolean toggle, boolean extend) {
                // Scrolls the main table to the clicked row so the two tables stay vertically
                // aligned, then applies the same toggle rule.
                annotationTable.scrollRectToVisible(annotationTable.getCellRect(row, column, false));
                super.changeSelection(row, column, resolveToggle(annotationTable,row,toggle,extend), extend);
            }
        };
        tableSelector = new FastTableSelector(annotationTable, scrollPane, leftTable, getSortState().getLeftTableSettings(), borderColor) {
            protected boolean tableIsEmpty() {
                return annotationTable.getModel().getRowCount() == 0;
            }

            protected boolean mayCheck() {
                return true;
            }

            // The selector's listener goes into selectionListeners, which selectionSync fires
            // after each user selection.
            protected void addListener(SimpleListener simpleListener) {
                selectionListeners.add(simpleListener);
            }

            protected Color getDisabledColor() {
                return Color.GRAY;
            }
        };
        bindKeys(leftTable);
        leftTable.addMouseListener(mouseListener);
        leftTable.addMouseMotionListener(mouseListener);
        leftSortController = new TableSortController(leftTable, () -> AnnotationTableInSequenceViewer.this.syncSort(leftSortController, sortController), false);
        configureRenderer();
    }

    private void configureRenderer() {
        annotationTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer(){
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The focus flag is forced to false so no focus border is drawn on a cell.
                Component component = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
                // Selected rows use the selection colour and other rows a per-row background
                // colour, but only when AssociatedTables says this table paints row backgrounds.
                if(AssociatedTables.paintsRowBackgrounds(table)) {
                    component.setBackground(isSelected ? UI.General.getCellSelectionBackgroundColor() : UI.General.getRowBackgroundColor(row));
                }
                return component;
            }
        });
    }

    private void showPopupMenu(MouseEvent e) {
        // The menu is built for whichever table raised the event, main or left.
        AnnotationPopupMenu menu = new AnnotationPopupMenu((JTable) e.getSource(), propertyRetriever);
        menu.show(e);
    }

    private GeneiousAction createExportAction() {
        // The base action supplies only the name and icons; the export itself is rebuilt on each
        // run against the current table.
        GeneiousAction baseAction = TableExportActions.createExportAction(null, null);
        return new GeneiousAction(baseAction.getOptions()) {
            public void actionPerformed(ActionEvent e) {
                // Exports from a copy of the table model placed in a standalone JTable, so the
                // on-screen table is left untouched.
                AnnotationTableInSequenceViewerTableModel reducedTableModel = new AnnotationTableInSequenceViewerTableModel(tableModel);
                JTable table = new JTable(reducedTableModel);

                // get rid of any hidden columns
                HideableColumnsTableColumnModel tableColumnModel = new HideableColumnsTableColumnModel();
                Enumeration<TableColumn> columns = columnModel.getColumns(false);
                // Only columns named in columnVisibility are added. When the default sort column
                // is reached, the most recently added column is moved to index 0, so a visible
                // Name column leads the export.
                for (TableColumn column : Collections.list(columns)) {
                    if (columnVisibility.getVisibleColumnNames().contains(column.getIdentifier())) {
                        tableColumnModel.addColumn(column);
                    }
                    if(column.getIdentifier().equals(defaultSortColumn.getCode())) {
                        tableColumnModel.moveColumn(tableColumnModel.getColumnCount()-1, 0);
                    }
                }
                table.setColumnModel(tableColumnModel);

                List<AnnotatedPluginDocument> documents = propertyRetriever.getAnnotatedPluginDocuments();

                GeneiousAction exportAction = TableExportActions.createExportAction(table,
                        documents.size() > 1 ? "Annotations"
                                : FileUtils.getNameForDocuments(documents.toArray(new AnnotatedPluginDocument[documents.size()])) + " Annotations");
                exportAction.actionPerformed(e);
            }
        };
    }

    public List<GeneiousAction> getToolbarActions() {
        if(propertyRetriever.isDedicatedExtensionViewer()) {
            // These two actions take the place of the in-panel toolbar, which is not added in a
            // dedicated viewer.
            return Arrays.asList(columnsMenu, exportAction);
        }
        return Collections.emptyList();
    }

    final void updateMenus() {
        // Rebuilds the column and track submenus from the current visibility state and track
        // names.
        columnsMenu.setSubMenuActions(ShowHideColumnsActionGetter.getActions(columnVisibility));
        TrackMenuBuilder.populate(tracksMenu, trackNames, this);
        toolbar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        columnVisibility.refresh();
        // Renaming is deferred to the event queue, after the submenu rebuild has been processed.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                updateMenuNames();
            }
        });
    }

    /**
     * Sorts the most recently shown annotations again using the current sort column.
     */
    public void reapplySort() {
        // Nothing has been shown yet, so there is nothing to re-sort.
        if (displayedAnnotations == null) {
            return;
        }
        List<? extends SequenceAnnotationWrapper> annotations = this.displayedAnnotations;
        // While the displayed summary is still current, this.annotations holds the same rows,
        // possibly already reordered; otherwise the filtered list kept by refreshTable is sorted.
        // startSort itself does nothing when there is no sort column or at most one row.
        if (displayedSummary == summary) {
            annotations = this.annotations;
        }
        startSort(annotations, displayedSummary, displayedSortState);
    }

    public void setTrackFilter(String trackName) {
        // Only stores the filter and relabels the menu; rows change on the next refreshTable.
        this.trackFilter = trackName;
        updateMenuNames();
    }

    public void updateMenuNames() {
        columnsMenu.setName("Columns");
        exportAction.setName("Export table");
        tracksMenu.setName("Track: " + trackFilterLabel(trackFilter));

        // In the annotation controls the labels are shortened and the export label is blanked to
        // save space.
        if(ComponentLocation.AnnotationControls.equals(getComponentLocation())) {
            columnsMenu.setName("Column");
            exportAction.setName("");
            tracksMenu.setName("Track");
        }
    }

    public static String trackFilterLabel(String trackName) {
        // Example: null gives "Any", "" gives "No Track", and "Genes" is returned as is.
        if (trackName == null) return "Any";
        if (trackName.equals("")) return "No Track";
        return trackName;
    }

    private void bindKeys(JTable table) {
        // WHEN_FOCUSED means these keys act only while this table has focus; Delete and Backspace
        // share the same action.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false), "Delete");
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, false), "Delete");
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "Escape");
        table.getActionMap().put("Delete", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                propertyRetriever.deleteSelectedAnnotations();
            }
        });
        table.getActionMap().put("Escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                table.clearSelection();
            }
        });
    }

    /**
     * @see SequenceViewerExtension#createComponent()
     * @return the component
     */
    public JComponent createComponent() {
        return panel;
    }

    /**
     * False until the first refreshTable that reaches the table. On that first refresh, a track
     * filter that matches nothing is switched off; on later refreshes the "no matches" message is
     * shown instead.
     */
    private boolean filterEmptyShown = false;

    /**
     * Syncs the table with the visible annotations in the current document.
     */
    @SuppressWarnings({"unchecked"})
    public void refreshTable() {
        long start = Logs.start();
        // Raw list: the retriever's element type is not declared here, and the unchecked warning
        // is suppressed on this method.
        List annotations = propertyRetriever.getVisibleAnnotations(discardCallback);
        // The panel is hidden when there are no visible annotations, except in a dedicated viewer.
        panel.setVisible(!annotations.isEmpty() || propertyRetriever.isDedicatedExtensionViewer());

        // Returns early and leaves the previous model in place; only the panel visibility changes.
        if (!propertyRetriever.isDedicatedExtensionViewer() && annotations.isEmpty()) {
            return;
        }

        Set<String> trackNames = collectTrackNames(annotations);
        // If there is only one track, we don't want to enable the button that controls track visibility
        if(trackNames.size() <=1) {
            if(tracksButton != null) {
                tracksButton.setEnabled(false);
            }
            setTrackFilter(null);
        }
        else if(tracksButton != null) {
            tracksButton.setEnabled(true);
        }
        this.trackNames = trackNames;
        // Track names are stored before filtering so the menu always lists every track, including
        // ones the filter hides.
        TrackMenuBuilder.populate(tracksMenu, this.trackNames, this);

        List<SequenceAnnotationWrapper> filteredAnnotations = filterByTrack(annotations);
        // Example: 40 annotations, none on the filtered track, gives filteredToEmpty true. An
        // empty input never counts as filtered to empty.
        boolean filteredToEmpty = annotations.size() > 0 && filteredAnnotations.size() == 0;

        if (filteredToEmpty) {
            if (filterEmptyShown) {
                // show a message instead of an empty table
                showNoMatches();
                return;
            } else {
                setTrackFilter(null);    // otherwise turn off the track filter
            }
        }

        // Restores the table in case an earlier refresh replaced the viewport with the no-matches
        // panel.
        scrollPane.setViewportView(annotationTable);
        
        if (!filterEmptyShown) {
            filterEmptyShown = true;
        }

        AnnotationSummary summary = new AnnotationSummary(filteredAnnotations, propertyRetriever);
        SortState sortState = new SortState(summary, propertyRetriever, this);
        // Pushes the stored sort column and direction into the header controller before needToSort
        // reads getSortColumn.
        AnnotationTableColumnHelper.applySortOrder(sortController, sortState, summary);
        // remember these in case we need to re-show them
        this.displayedAnnotations = filteredAnnotations;
        this.displayedSummary = summary;
        this.displayedSortState = sortState;
        Logs.duration(start, 100, "get " + filteredAnnotations.size() + " annotations");

        // Example: 3 rows with a sort column set needs a sort, while 1 row never does. While a
        // sort is running, startSort is called regardless, so these rows are shown at once and a
        // fresh sort follows.
        boolean needToSort = filteredAnnotations.size() > 1 && sortController.getSortColumn() >= 0;
        if (!sortRunning && !needToSort) {
            showAnnotations(filteredAnnotations, summary, sortState);
        } else {
            startSort(filteredAnnotations, summary, sortState);
        }
    }

    private void showNoMatches() {
        JPanel noMatchesPanel = new JPanel();
        noMatchesPanel.setLayout(new GridBagLayout());
        noMatchesPanel.setBackground(Color.WHITE);
        JLabel label = new JLabel("No annotations match filter");
        label.setForeground(Color.gray);
        label.setFont(label.getFont().deriveFont(28f));
        label.setIconTextGap(10);
        noMatchesPanel.add(label);
        noMatchesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Replaces the table in the viewport; the next refresh that finds rows puts the table
        // back.
        scrollPane.setViewportView(noMatchesPanel);
    }

    /**
     * Looks up a track name only when the (sequence, track) pair differs from the previous
     * wrapper, so a run of rows on one track costs one lookup. Example: pairs
     * (0,1),(0,1),(0,2),(1,1) make three lookups. Null names become "", and the LinkedHashSet
     * keeps first-seen order with no duplicates.
     */
    private Set<String> collectTrackNames(List<SequenceAnnotationWrapper> annotations) {
        Set<String> trackNames = new LinkedHashSet<String>();
        int prevTrackIndex = Integer.MIN_VALUE;
        int prevSequenceIndex = Integer.MIN_VALUE;
        for (SequenceAnnotationWrapper annotationWrapper : annotations) {
            int trackIndex = annotationWrapper.getTrackIndex();
            int sequenceIndex = annotationWrapper.getSequenceIndex();
            if (trackIndex != prevTrackIndex || sequenceIndex != prevSequenceIndex) {
                String trackName = propertyRetriever.getTrackName(sequenceIndex, trackIndex);
                if (trackName == null) {
                    trackName = "";
                }
                trackNames.add(trackName);
            }
            prevTrackIndex = trackIndex;
            prevSequenceIndex = sequenceIndex;
        }
        return trackNames;
    }

    private List<SequenceAnnotationWrapper> filterByTrack(List<SequenceAnnotationWrapper> annotations) {
        // With no filter the input list itself is returned, not a copy.
        if (trackFilter == null) return annotations;

        List<SequenceAnnotationWrapper> result = new ArrayList<SequenceAnnotationWrapper>();
        int prevTrackIndex = Integer.MIN_VALUE;
        int prevSequenceIndex = Integer.MIN_VALUE;
        String curTrackName = null;
        for (SequenceAnnotationWrapper annotationWrapper : annotations) {
            int trackIndex = annotationWrapper.getTrackIndex();
            int sequenceIndex = annotationWrapper.getSequenceIndex();
            // The name is cached across consecutive rows with the same (sequence, track) pair, as
            // in collectTrackNames.
            if (trackIndex != prevTrackIndex || sequenceIndex != prevSequenceIndex) {
                curTrackName = propertyRetriever.getTrackName(sequenceIndex, trackIndex);
                prevTrackIndex = trackIndex;
                prevSequenceIndex = sequenceIndex;
            }
            if (curTrackName == null) curTrackName = "";
            if (curTrackName.equals(trackFilter)) {
                result.add(annotationWrapper);
            }
        }
        return result;
    }

    private void showAnnotations(List<? extends SequenceAnnotationWrapper> annotations, AnnotationSummary summary, SortState sortState) {
        // The new model loses the old selection, so it is rebuilt from the wrappers' selected
        // flags.
        setModel(annotations, summary, sortState);
        syncSelection();
    }

    public TableSortController getSortController() {
        return sortController;
    }
    
    /**
     * Pairs a wrapper with its value for the sort column, turning number-like strings into
     * BigDecimal so they sort numerically. text is captured before the conversion and keeps the
     * original string. Example: "12.5" becomes BigDecimal 12.5, while "1a" or "-" throw
     * NumberFormatException and stay strings.
     */
    private static class SortableAnnotation {
        SequenceAnnotationWrapper wrapper;
        Object value;
        /** cached string value */
        String text;
        
        private SortableAnnotation(SequenceAnnotationWrapper wrapper, Object value) {
            this.wrapper = wrapper;
            this.value = value;
            try {
                if (this.value instanceof String) {
                    getText();
                    // if it looks like a number, convert it to a number for sorting
                    if (looksNumeric(text)) this.value = new BigDecimal(text);
                }
            } catch (NumberFormatException e) {
                // just keep it as a string
            }
        }
        
        /**
         * Checks only the first character; the BigDecimal parse decides the rest.
         */
        private static boolean looksNumeric(String s) {
            if (s.length() == 0) return false;
            char first = s.charAt(0);
            return first == '-' || first == '+' || first == '.' || Character.isDigit(first);
        }

        public String getText() {
            // A null value sorts by the empty string.
            if (text == null) {
                if (value == null) {
                    text = "";
                } else {
                    text = value.toString();
                }
            }
            return text;
        }
    }

    /**
     * Set by startSort and cleared by showNewModel; while true, syncSelection does nothing and the
     * selection listener ignores events.
     */
    private boolean sortRunning = false;
    /**
     * Volatile because the background sort thread polls it.
     */
    private volatile boolean sortRestartRequested = false;

    /**
     * Start sorting the given annotations by the column specified by the sort controller.
     * If a sort is already running, the given annotations are shown unsorted, the running
     * sort is abandoned and a new sort is started with the current annotations once it stops.
     *
     * @param annotations the annotations to show once sorted
     * @param summary the annotation summary
     * @param sortState the sort state
     */    
    private void startSort(final List<? extends SequenceAnnotationWrapper> annotations, final AnnotationSummary summary, final SortState sortState) {
        // showAnnotations sets this.annotations, summary and sortState to these arguments, so the
        // restart in showNewModel sorts exactly these rows.
        if (sortRunning) {
            sortRestartRequested = true;
            showAnnotations(annotations, summary, sortState);
            return;
        }
        final int sortColumn = sortController.getSortColumn();
        final boolean descending = sortController.isDescending();
        if (sortColumn < 0 || annotations.size() <= 1) {
            return;
        }
        final long start = Logs.start();
        // The column code is resolved here, before any background thread runs, from the column
        // index chosen now.
        final String code = summary.getColumnCode(sortColumn);
        Runnable run = new Runnable() {
            public void run() {
                applySort(code, descending, start, annotations, summary, sortState);
            }
        };
        sortRunning = true;
        sorting.set(true);
        // Example: 999 rows are sorted and shown before startSort returns; 1000 rows go to the
        // "AnnotationTable.Sort" thread. The queued CallSoon task marks the table as sorting only
        // if the sort is still running when it fires.
        if (annotations.size() < 1000) {
            // small lists are sorted on the calling thread
            run.run();
        } else {
            CallSoon.add(new Runnable() {
                public void run() {
                    if (sortRunning) {
                        // disable the table while we sort
                        sortController.setSorting(true);
                    }
                }
            }, 100, true);
            Thread t = new Thread(run, "AnnotationTable.Sort");
            t.start();
        }
    }

    private void applySort(String code, boolean descending, long start, List<? extends SequenceAnnotationWrapper> annotations, final AnnotationSummary summary, final SortState sortState) {
        SortableAnnotation[] sorted;
        // The result is null when sortAnnotations stopped early; the cancel or restart flag that
        // caused that is still set, so showNewModel never reads the null array.
        try {
            sorted = sortAnnotations(code, descending, start, annotations);
        } finally {
            sorting.set(false);
        }
        final SortableAnnotation[] sorted0 = sorted;
        Runnable showNewModel = new Runnable() {
            public void run() {
                boolean sortApplied;
                // Cancelled by discardCallback: the result is dropped and the flag cleared for the
                // next sort.
                if (cancelSort.get()) {
                    cancelSort.set(false);
                    sortApplied = false;
                } else if (sortRestartRequested) {
                    sortApplied = false;
                } else {
                    List<SequenceAnnotationWrapper> wrappers = new ArrayList<SequenceAnnotationWrapper>(sorted0.length);
                    for (SortableAnnotation s : sorted0) {
                        wrappers.add(s.wrapper);
                    }
                    setModel(wrappers, summary, sortState);
                    sortApplied = true;
                }
                // Cleared before the restart below so startSort does not treat its own call as a
                // second concurrent sort.
                sortRunning = false;
                // re-enable the table if we disabled it while sorting
                sortController.setSorting(false);
                if (sortApplied) {
                    // we need to resync it since updating the model may have messed with the selection
                    syncSelection();
                }
                if (sortRestartRequested) {
                    sortRestartRequested = false;
                    // Restarts with the current fields, which hold the rows shown most recently.
                    startSort(AnnotationTableInSequenceViewer.this.annotations, AnnotationTableInSequenceViewer.this.summary, AnnotationTableInSequenceViewer.this.sortState);
                }
            }
        };
        // Small sorts launched from the event thread finish inline; background sorts hand the
        // model update to the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            showNewModel.run();
        } else {
            ThreadUtilities.invokeNowOrLater(showNewModel);
        }
    }

    private SortableAnnotation[] sortAnnotations(final String code, final boolean descending, final long start, List<? extends SequenceAnnotationWrapper> annotations) {
        int nAnnotations = annotations.size();
        Logs.duration(start, 100, "sort " + nAnnotations + " annotations prep1");
        long start2 = Logs.start();
        final SortableAnnotation[] s = new SortableAnnotation[nAnnotations];
        // Maps the column code to a special column, if it is one; the code itself is still passed
        // to getColumnValue.
        AnnotationTableConstants.SpecialColumn sortedOn = AnnotationTableConstants.SpecialColumn.getColumnForCode(code);

        // Start, Stop and Length are sorted on different values than the ones displayed
        if(sortedOn == AnnotationTableConstants.SpecialColumn.START) {
            sortedOn = AnnotationTableConstants.SpecialColumn.START_WITH_GAPS_MINUS_LEADING_GAPS;
        }
        if(sortedOn == AnnotationTableConstants.SpecialColumn.STOP) {
            sortedOn = AnnotationTableConstants.SpecialColumn.STOP_WITH_GAPS_MINUS_LEADING_GAPS;
        }
        if(sortedOn == AnnotationTableConstants.SpecialColumn.LENGTH) {
            sortedOn = AnnotationTableConstants.SpecialColumn.LENGTH_AS_INTEGER;
        }

        for (int i = 0; i < nAnnotations; i++) {
            // Checked every 1000 rows, starting at row 0, to bound the extra cost of polling.
            if (i % 1000 == 0 && (cancelSort.get() || sortRestartRequested)) {
                // stop early - the caller discards the result
                return null;
            }
            SequenceAnnotationWrapper wrapper = annotations.get(i);
            Object value = AnnotationTableInSequenceViewerTableModel.getColumnValue(wrapper,propertyRetriever, code, sortedOn,
                    null, AnnotationTableInSequenceViewerTableModel.ValueReason.ForSorting);
            s[i] = new SortableAnnotation(wrapper, value);
        }
        Logs.duration(start2, 100, "sort " + nAnnotations + " annotations prep2");
        final long start3 = Logs.start();
        // From here on only cached values and text are used, so discardCallback can stop waiting.
        sorting.set(false);
        GeneralUtilities.sort(s, new Comparator() {
            public int compareAnnotations(SortableAnnotation wrapper1, SortableAnnotation wrapper2) {
                Object o1 = wrapper1.value;
                Object o2 = wrapper2.value;
                // Equal values compare as 0, which also covers two nulls.
                if (o1 == null && o2 == null || (o1 != null && o2 != null && o1.equals(o2))) {
                    return 0;
                }
                int result;
                // Values are compared numerically only when both have the same numeric type.
                // BigDecimal values sort before any non-BigDecimal value, and everything else,
                // including mixed Integer and Long, falls back to a natural-order text comparison.
                // Example: "10", "9" and "abc" sort ascending as 9, 10, abc.
                if (o1 instanceof Integer && o2 instanceof Integer) {
                    result = ((Integer) o1).compareTo((Integer) o2);
                } else if (o1 instanceof Long && o2 instanceof Long) {
                    result = ((Long) o1).compareTo((Long) o2);
                } else if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
                    result = ((BigDecimal) o1).compareTo((BigDecimal) o2);
                } else {
                    if (o1 instanceof BigDecimal) {
                        result = -1;
                    } else if (o2 instanceof BigDecimal) {
                        result = 1;
                    } else {
                        result = com.text.sort.NaturalOrder.compare(wrapper1.getText(), wrapper2.getText(), false, null, false);
                    }
                }
                // Descending order negates every result, so in descending order non-BigDecimal
                // values sort before BigDecimal ones.
                if (descending) result = -result;
                return result;
            }

            public int compare(Object o1,Object o2) {
                return compareAnnotations((SortableAnnotation) o1, (SortableAnnotation) o2);
            }
        });
        Logs.duration(start3, 100, "sort " + nAnnotations + " annotations do");

        // Drops the cached values so only the wrappers survive in the returned array.
        for (int i = 0; i < nAnnotations; i++) {
            // don't retain the sort values
            s[i].value = null;
            s[i].text = null;
        }
        return s;
    }

    private void syncSelection() {
        // Skipped while sorting; showNewModel calls this again once a sorted model is installed.
        if (sortRunning) return;

        Set<SequenceAnnotationWrapper> selectedAnnotations = new HashSet<SequenceAnnotationWrapper>();
        for (SequenceAnnotationWrapper annotation : annotations) {
            if (annotation.isSelected()) {
                selectedAnnotations.add(annotation);
            }
        }
        // Sets are compared so that order does not matter; an unchanged selection keeps the
        // current model and scroll position.
        if (selectionInitialized && selectedAnnotations.equals(new HashSet<SequenceAnnotationWrapper>(getSelectedAnnotations()))) {
            // the selection is already correct
            return;
        }

        DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
        selectionModel.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        int firstIndex = -1;
        int firstSelectedIndex = -1;
        // Turns runs of selected wrappers into intervals. Example: selected flags F,T,T,F,T give
        // intervals [1,2] and [4,4], and firstIndex 1 is scrolled into view.
        for (int i = 0; i < annotations.size(); i++) {
            if (annotations.get(i).isSelected()) {
                if (firstIndex == -1) firstIndex = i;
                if (firstSelectedIndex < 0) firstSelectedIndex = i;
            } else {
                if (firstSelectedIndex >= 0) {
                    selectionModel.addSelectionInterval(firstSelectedIndex, i-1);
                    firstSelectedIndex = -1;
                }
            }
        }
        // Closes a run that reaches the last row.
        if (firstSelectedIndex >= 0) {
            selectionModel.addSelectionInterval(firstSelectedIndex, annotations.size()-1);
        }
        // ignore selection events while the new model is installed
        updatingSelection = true;
        // Both tables share one selection model, so selecting in either selects the same rows in
        // both.
        annotationTable.setSelectionModel(selectionModel);
        if(tableSelector != null) {
            tableSelector.getLeftTableForStickyColumns().setSelectionModel(selectionModel);
        }
        updatingSelection = false;
        if (firstIndex >= 0) {
            annotationTable.scrollRectToVisible(annotationTable.getCellRect(firstIndex, 0, true));
        }
        // Added after the model is installed, so installing it never triggers a push back to the
        // retriever.
        selectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Pushes only genuine user changes: not during a sort, a model swap, a selection
                // rebuild, or while placeholder rows are shown.
                if (sortRunning || updatingTable || updatingSelection || isPlaceholderList()) return;
                selectionSync.run();
            }
        });
        selectionInitialized = true;
        tableSelector.repaint();
    }

    private boolean isPlaceholderList() {
        // Only the first element is checked, because replaceWithPlaceholders makes every element a
        // placeholder.
        return annotations != null && annotations.size() > 0 && annotations.get(0) instanceof DummySequenceAnnotationWrapper;
    }

    /**
     * Passes the table selection on to the sequence viewer and notifies the selection listeners.
     */
    private Runnable selectionSync = new Runnable() {
        public void run() {
            List<SequenceAnnotationWrapper> selectedAnnotations = getSelectedAnnotations();
            propertyRetriever.setSelectedAnnotations(selectedAnnotations);
            selectionListeners.fire();
        }
    };

    private List<SequenceAnnotationWrapper> getSelectedAnnotations() {
        ListSelectionModel selectionModel = annotationTable.getSelectionModel();
        int minSelectionIndex = selectionModel.getMinSelectionIndex();
        int maxSelectionIndex = selectionModel.getMaxSelectionIndex();
        List<SequenceAnnotationWrapper> selectedAnnotations = new ArrayList<SequenceAnnotationWrapper>();
        // Scans from the minimum to the maximum selected index. With no selection both are -1, so
        // the loop runs once and the i >= 0 check skips it.
        for (int i = minSelectionIndex; i <= maxSelectionIndex; i++) {
            if (i >= 0 && selectionModel.isSelectedIndex(i)) {
                selectedAnnotations.add(annotations.get(i));
            }
        }
        return selectedAnnotations;
    }

    /**
     * The column the left sticky table is sorted on, and the one moved to the front of exports.
     */
    public final static AnnotationTableConstants.SpecialColumn defaultSortColumn = AnnotationTableConstants.SpecialColumn.NAME;

    private void setModel(List<? extends SequenceAnnotationWrapper> annotations, AnnotationSummary summary, SortState sortState) {
        this.annotations = annotations;
        this.summary = summary;
        this.sortState = sortState;
        // Guards the selection listener while the models are replaced.
        updatingTable = true;
        // Each call builds a new table model and column model; older models keep only their own
        // repaint listeners.
        tableModel = new AnnotationTableInSequenceViewerTableModel(this.summary, this.propertyRetriever, this.annotations);
        tableModel.addRepaintListener(new SimpleListener() {
            public void objectChanged() {
                annotationTable.repaint();
            }
        });
        columnModel = new HideableColumnsTableColumnModel();
        annotationTable.setColumnModel(columnModel);
        annotationTable.setModel(tableModel);
        if(tableSelector != null) {
            // In the control locations no sorted column is passed to the left table; elsewhere it
            // is sorted by the Name column.
            ArrayList<String> sortedColumns = isControlLocation() ? null : new ArrayList<>(List.of(defaultSortColumn.getName()));
            tableSelector.createLeftTableModel(sortedColumns, Collections.emptyMap(), 1);
        }

        // Renames each column to its summary column name; setColumnIdentifiers throws if the
        // counts differ.
        if (annotationTable.getColumnModel().getColumnCount()>0){
            setColumnIdentifiers(columnModel.getColumns(false), this.summary.getColumnNames());
        }
        updatingTable = false;
        // Visibility state is rebuilt for the new column model, and the columns menu is refreshed
        // to match it.
        columnVisibility = new ColumnVisibility(this);
        columnVisibility.refresh();
        if(tableSelector != null) {
            // Hides the columns that the sticky left table shows, so they do not appear twice.
            tableSelector.hideMainTableColumns();
        }

        columnsMenu.setSubMenuActions(ShowHideColumnsActionGetter.getActions(columnVisibility));
    }

    public boolean isControlLocation() {
        return ComponentLocation.AnnotationControls.equals(getComponentLocation())
                || ComponentLocation.StatisticsControls.equals(getComponentLocation());
    }

    private void syncSort(TableSortController source, TableSortController target) {
        // Mirrors the chosen column and direction onto the other table's controller, then stores
        // them in sortState and re-sorts.
        source.syncTo(target);

        // store or launch new sort.
        String code = summary.getColumnCode(source.getSortColumn());
        sortState.setSort(code, source.isDescending());
        reapplySort();

    }

    /**
     * Sets the column identifiers to the given list of identifiers, in order of
     * columns in the supplied Enumeration.
     *
     * The Enumeration and the list of identifiers must be the same size.
     * @param columns The columns from a TableColumnModel
     * @param identifiers The new identifiers
     */

    private static void setColumnIdentifiers(Enumeration<TableColumn> columns, List<String> identifiers) {
        int count = 0;
        while (columns.hasMoreElements()) {
            TableColumn col = columns.nextElement();
            col.setIdentifier(identifiers.get(count++));
        }
        if (count != identifiers.size()) {
            throw new IllegalArgumentException("Column count different to identifier count! "+count+" columns versus "+identifiers.size()+" identifiers.");
        }
    }

    public ComponentLocation getDefaultComponentLocation() {
        return ComponentLocation.AnnotationControls;
    }

    public boolean getComponentFillAvailableSpace() {
        return true;
    }

    public SortState getSortState() {
        // Replaced on every setModel, so callers should not hold on to the returned object.
        return sortState;
    }

    public PropertyRetrieverAndEditor getPropertyRetriever() {
        return propertyRetriever;
    }

    AnnotationSummary getSummary() {
        return summary;
    }

    AnnotationTableInSequenceViewerTableModel getTableModel() {
        return tableModel;
    }

    public JTable getTable() {
        return annotationTable;
    }

    HideableColumnsTableColumnModel getColumnModel() {
        return columnModel;
    }
}
