/*
 * Shows the annotations that the PropertyRetrieverAndEditor reports as visible in a table, under a
 * small toolbar of column, track and export actions, and keeps the table's selection and the
 * retriever's selection in step both ways. Each visible-annotations change gathers track names,
 * applies the track filter and builds new k and oG objects for the rows. It then either installs
 * them at once through setRows or hands them to a background sort thread, whose result is applied
 * back on the event thread. The pending fields, the sortInProgress, resortPending, sortCancelled
 * and sorting flags and the discard callback coordinate that thread with later changes: a change
 * during a sort shows the rows unsorted and queues a re-sort, and a discard swaps in dummy rows of
 * the same count. Selection flows from the retriever into a freshly built selection model in
 * syncSelection, and user changes flow back through selectionRunnable unless a sort, a column
 * swap, a sync or a dummy list is active.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.components.HideableColumnsTableColumnModel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.annotationTableViewer.DummySequenceAnnotationWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.AbstractList;
import java.util.ArrayList;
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
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import org.virion.jam.util.SimpleListener;

import unnamed.bO;
import unnamed.gj;
import unnamed.oG;
import unnamed.oL;

/**
 * An annotation editor based on a table, and embedded in the sequence viewer.
 */
public class AnnotationTableInSequenceViewer extends SequenceViewerExtension {
    /**
     * Supplies the visible annotations, track names and selection, and receives the deletes, edits
     * and selection changes made in the table.
     */
    private PropertyRetrieverAndEditor retriever;
    private JTable table;
    private AnnotationTableInSequenceViewerTableModel tableModel;
    private HideableColumnsTableColumnModel columnModel;
    private JScrollPane scrollPane;
    /**
     * Rows in table order: selection index i is read straight from index i of this list, so it
     * must be replaced together with the table model, as setRows does.
     */
    private List<? extends SequenceAnnotationWrapper> annotations = new ArrayList<SequenceAnnotationWrapper>();
    /**
     * Replaced together with baseListener and the table model on every setRows; the sort runnable
     * reads the current sort column's name from it.
     */
    private k baseRows;

    private oG baseListener;
    private q columnMenu;
    private i sortState;
    private GeneiousAction.SubMenu columnsMenu;
    private final GeneiousAction exportAction;
    private GeneiousAction.SubMenu tracksMenu;

    /**
     * Null to show annotations from all tracks, "" for annotations without a track, otherwise a track name.
     */
    private String trackFilter = null;

    /**
     * Dynamically calculated as annotations for this sequence change
     */
    private Set<String> trackNames = Collections.emptySet();

    /**
     * Set while the table's model and columns are being replaced, so that selection events are ignored.
     */
    private boolean updatingColumns = false;

    /**
     * Contains both our toolbar and the table, inside a scroller.
     */
    private JPanel panel;

    /**
     * sortCancelled and sorting are atomic because the sort thread reads or clears them while
     * discardReferences sets or polls them; sorting is true from the start of sortAndApply until
     * the thread stops reading the annotations list.
     */
    private AtomicBoolean sortCancelled = new AtomicBoolean(false);
    private AtomicBoolean sorting = new AtomicBoolean(false);
    private final GeneiousActionToolbar toolbar;

    private PropertyRetrieverAndEditor.DiscardReferencesCallback discardCallback = new PropertyRetrieverAndEditor.DiscardReferencesCallback() {
        @Override
        public void discardReferences(boolean reload) {
            // Drops any CallSoon-scheduled run of selectionRunnable before the rows are cancelled
            // or replaced.
            CallSoon.cancel(selectionRunnable);
            if(sortInProgress) {
                sortCancelled.set(true);
            }
            // With reload set, this polls every 10 ms until the sort thread clears sorting;
            // without reload it returns at once and only flags the cancel.
            if(sortInProgress && reload) {
                while(sorting.get()) {
                    // Wait for end of sorting so that we don't keep the annotations list alive
                    ThreadUtilities.sleep(10);
                }
            }
            if(reload) {
                // Keeps the row count but drops every reference to the real annotations.
                useDummyAnnotations();
            }
        }
    };

    /**
     * One shared placeholder, used for every row of the dummy list.
     */
    private DummySequenceAnnotationWrapper dummyAnnotation = new DummySequenceAnnotationWrapper();

    /**
     * Replaces annotations with a read-only list of the same size whose every element is
     * dummyAnnotation, so 250 rows stay 250 rows; hasDummyAnnotations then sees a dummy at index 0
     * and the selection listener stops pushing selections.
     */
    private void useDummyAnnotations() {
        final int count = annotations.size();
        List<SequenceAnnotationWrapper> dummyList = new AbstractList<SequenceAnnotationWrapper>() {
            private DummySequenceAnnotationWrapper dummyAt(int index) {
                return dummyAnnotation;
            }

            @Override
            public int size() {
                return count;
            }


            @Override
            public SequenceAnnotationWrapper get(int index) {
                return dummyAt(index);
            }
        };
        annotations = dummyList;

        tableModel.setDummyAnnotations(dummyList);
    }

    @Override
    public String getName() {
        return "Annotations Table";
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        // With no rows there is nothing to print, so null is returned instead of a printable for
        // the scroll pane.
        if(tableModel.getRowCount() == 0) {
            return null;
        }
        return ExtendedPrintable.Factory.createExtendedPrintable(scrollPane);
    }

    /**
     * Set only while syncSelection installs a new selection model, so that installation is not
     * echoed back to the retriever.
     */
    private boolean ignoreSelectionChanges;

    /**
     * False until the first syncSelection completes; while false, the equality shortcut in
     * syncSelection is skipped.
     */
    private boolean selectionSynced;

    private AbstractButton tracksMenuButton;

    /**
     * pendingAnnotations, pendingRows and pendingListener hold the latest filtered rows from
     * onVisibleAnnotationsChanged, which may not be on screen yet while a sort runs;
     * reapplyPending re-sorts from them, and they stay null until the first non-empty change.
     */
    private List<SequenceAnnotationWrapper> pendingAnnotations;

    private k pendingRows;

    private oG pendingListener;

    public AnnotationTableInSequenceViewer(PropertyRetrieverAndEditor retriever) {
        this.retriever = retriever;
        toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(getClass()).node("tableInSequenceViewer"), false, true);
        toolbar.setAutoHideLabels(false);
        toolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
        toolbar.setPopupEnabled(false);

        table = new GTable() {
            @Override
            public void changeSelection(int row, int column, boolean toggle, boolean extend) {
                if (!extend) {
                    ListSelectionModel selectionModel = table.getSelectionModel();
                    if (selectionModel.getMinSelectionIndex() == row && selectionModel.getMaxSelectionIndex() == row) {
                        toggle = true;
                    }
                }

                super.changeSelection(row, column, toggle, extend);
            }
        };
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        bindTableKeys();

        // sortState is created before setRows, but its runnable reads baseRows and baseListener,
        // which only run after setRows below has filled them in.
        sortState = new i(table, new Runnable() {
            public void run() {
                // Record the new sort column and order, then re-sort the current rows
                String columnName = baseRows.a(sortState.a());
                baseListener.a(columnName, sortState.a_2());

                // Does nothing until onVisibleAnnotationsChanged has recorded rows.
                reapplyPending();
            }
        });

        columnsMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Columns", "Show/hide columns", IconUtilities.getIcons("header16.png")), Collections.emptyList());

        exportAction = com.nordedex.geneious.common.q.a(table);

        tracksMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Tracks", "Filter rows by track", IconUtilities.getIcons("train16.png")), Collections.emptyList());
        // updateMenuNames needs columnsMenu, exportAction and tracksMenu, so it comes after all
        // three are built.
        updateMenuNames();

        // Load our preference for the current track only
        setTrackFilter(oL.a(retriever));

        // Starts with an empty row set so that baseRows, baseListener, tableModel and columnMenu
        // exist before refreshMenus and the sort runnable use them.
        List<SequenceAnnotationWrapper> empty = Collections.emptyList();
        k emptyRows = new k(empty, retriever);
        setRows(empty, emptyRows, new oG(emptyRows, retriever, this));

        // Scroller for the table
        scrollPane = new JScrollPane();

        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setPreferredSize(new Dimension(100, 150));
        scrollPane.setViewportView(table);
        // From here on, each visible-annotations change rebuilds the rows and each retriever
        // selection change is mirrored into the table.
        retriever.addVisibleAnnotationsChangedListener(new SimpleListener() {
            public void objectChanged() {
                onVisibleAnnotationsChanged();
            }
        });
        retriever.addSelectedAnnotationsChangedListener(new SimpleListener() {
            public void objectChanged() {
                syncSelection();
            }
        });
        // Export is marked Pro-only, like the panel that wraps the table below.
        exportAction.setProOnly(true);
        columnsMenu.setInMainToolbar(true, .1);
        tracksMenu.setInMainToolbar(true, .9);
        exportAction.setInMainToolbar(true, 1);
        toolbar.addAction(columnsMenu);
        tracksMenuButton = toolbar.addAction(tracksMenu);
        toolbar.addAction(exportAction);

        // Hook everything up
        addComponentLocationChangedListener(new AnnotationTableInSequenceViewer$11(this));

        addComponentPositionPopInOrOutAction(toolbar, ComponentLocation.AnnotationControls, ComponentLocation.BelowSequenceViewer);

        // Needs columnMenu, which setRows created above.
        refreshMenus();

        // Finally, setup our main component by putting the toolbar above the table
        panel = new JPanel(new BorderLayout());
        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(new ProOnlyComponents.Panel(scrollPane, getName()+" (Pro Only)"), BorderLayout.CENTER);

        // Double-click edits the selected annotations
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // editSelectedAnnotations runs on every double click, even one below the last row,
                // which leaves the selection as it was.
                if (e.getClickCount() == 2) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        ListSelectionModel sm = table.getSelectionModel();

                        // Select only the clicked row unless it is already the sole selection
                        if (sm.getMinSelectionIndex() != row ||
                                sm.getMaxSelectionIndex() != row) {
                            // A column of -1 with no toggle or extend makes the clicked row the
                            // only selection; the override above keeps toggle false because that
                            // row was not already the sole selection.
                            table.changeSelection(row, -1, false, false);
                        }
                    }

                    retriever.editSelectedAnnotations();
                }
            }
        });        

    }

    /**
     * Rebuilds the columns and tracks submenus from the current columnMenu and trackNames, and on
     * macOS sets the toolbar border to suit the component's location.
     */
    final void refreshMenus() {
        columnsMenu.setSubMenuActions(t.a(columnMenu));
        x.a(tracksMenu, trackNames, this);

        if (SystemUtilities.isMac()) {
            EmptyBorder border = new EmptyBorder(2, 2, 2, 2);
            if (getComponentLocation() == ComponentLocation.BelowSequenceViewer) {
                // Separate the toolbar from the sequence viewer above it
                toolbar.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, SystemColor.controlShadow), border));
            } else {
                // Just don't let it be too thin
                toolbar.setBorder(border);
            }
        }
        columnMenu.b();


        // Refresh the menu names later on the event thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateMenuNames();
            }
        });
    }

    /**
     * Re-sorts the latest rows after a sort-order change.
     */
    public void reapplyPending() {
        if(pendingAnnotations == null) {
            return;
        }
        List<? extends SequenceAnnotationWrapper> toSort = pendingAnnotations;
        // Equal only when the pending rows have already gone through setRows; the displayed list
        // is then sorted instead of the filtered list as first received.
        if(pendingRows == baseRows) {
            // The pending rows are already displayed, so sort the current annotations list instead
            toSort = annotations;
        }
        sortAndApply(toSort, pendingRows, pendingListener);
    }

    /**
     * Only stores the filter and renames the menus; the rows are filtered again at the next
     * onVisibleAnnotationsChanged.
     */
    public void setTrackFilter(String trackFilter) {
        this.trackFilter = trackFilter;
        updateMenuNames();
    }

    /**
     * Updates the toolbar menu names, using shorter names when shown in the annotation controls.
     * Called during construction as well as when the track filter changes.
     */
    public void updateMenuNames()
    {
        columnsMenu.setName("Columns");
        exportAction.setName("Export table");
        tracksMenu.setName("Track: "+getTrackDisplayName(trackFilter));
        // In the annotation controls, the names set above are overwritten with shorter ones:
        // export gets no label and the tracks menu loses the filter name, which elsewhere reads,
        // for example, "Track: No Track".
        if(ComponentLocation.AnnotationControls.equals(getComponentLocation())) {
            columnsMenu.setName("Columns");
            exportAction.setName("");
            tracksMenu.setName("Track");
        }
    }

    /**
     * Display name for a track filter: null is "Any" and "" is "No Track".
     */
    public static String getTrackDisplayName(String trackName) {
        // null gives "Any", "" gives "No Track", and "Exons" stays "Exons".
        return trackName == null ? "Any" : trackName.equals("") ? "No Track" : trackName;
    }

    /**
     * Binds the delete, backspace and escape keys of the table to deleting the selected annotations and
     * clearing the selection.
     */
    private void bindTableKeys() {
        // The false flag binds to the key press rather than the release; Delete and Backspace
        // share one action.
        table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false), "Delete");
        table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, false), "Delete");
        table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "Escape");
        table.getActionMap().put("Delete", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                retriever.deleteSelectedAnnotations();
            }
        });
        table.getActionMap().put("Escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                table.clearSelection();
            }
        });
    }

    @Override
    public JComponent createComponent() {
        // Returns the one panel built in the constructor on every call.
        return panel;
    }

    /**
     * Becomes true the first time the table is placed in the scroller and never reverts; it
     * decides whether a filter that matches nothing shows a message or is reset.
     */
    private boolean tableShown = false;
    
    public void onVisibleAnnotationsChanged() {
        long t1 = bO.a();
        List<SequenceAnnotationWrapper> soupAnnotations = retriever.getVisibleAnnotations(discardCallback);
        // An empty list hides the panel and leaves the previous rows, filter and menus untouched.
        panel.setVisible(!soupAnnotations.isEmpty()); // If there are no annotations then hide the control
        if(!soupAnnotations.isEmpty()) {
            Set<String> tracks = collectTrackNames(soupAnnotations);
            
            // With a single track name there is nothing to choose, so the menu is disabled and the
            // filter is reset to show all tracks.
            if(tracks.size() <= 1) {
                tracksMenuButton.setEnabled(false);
                setTrackFilter((String) null);
            } else {
                tracksMenuButton.setEnabled(true);
            }
            
            trackNames = tracks;
            x.a(tracksMenu, trackNames, this);

            List<SequenceAnnotationWrapper> annotations = filterByTrack(soupAnnotations);
            // For example, with filter "A" when every visible annotation is on track "B": once the
            // table has been shown, the message replaces it and the rows and pending fields stay
            // as they were; before that, the filter is dropped instead.
            if(soupAnnotations.size() > 0 && annotations.size() == 0) {
                // If the filter filters out all the annotations but we have some annotations
                if(tableShown) {
                    showNoMatches();
                    return;
                } else {
                    setTrackFilter((String)null);
                }
            }

            // Puts the table back in case showNoMatches swapped it out.
            scrollPane.setViewportView(table);
            if(!tableShown) {
                tableShown = true;
            }

            k rows = new k(annotations, retriever);
            final oG listener = new oG(rows, retriever, this);
            p.a(sortState, listener, rows);

            // Recorded before sorting so that a sort-order change made while this sort runs can
            // restart from these rows through reapplyPending.
            pendingAnnotations = annotations;
            pendingRows = rows;
            pendingListener = listener;

            bO.a(t1, 100, "get "+annotations.size()+" annotations");

            // One row, or no sort column (a() below 0), is applied at once; two or more rows with
            // a sort column go to the background sort, and the table keeps its old rows until that
            // sort finishes. If a sort is already running, sortAndApply shows these rows unsorted
            // and queues a re-sort.
            boolean sortable = (annotations.size() > 1) && (sortState.a() >= 0);
            if(!sortInProgress && !sortable) {
                // No sort needed: show the rows directly
                applyRows(annotations, rows, listener);
            } else {
                sortAndApply(annotations, rows, listener);
            }
        }
    }

    /**
     * Replaces the table in the scroller with a single grey label that GridBagLayout centres;
     * onVisibleAnnotationsChanged puts the table back.
     */
    private void showNoMatches() {
        JPanel noMatches = new JPanel();
        noMatches.setLayout(new GridBagLayout());
        noMatches.setBackground(Color.WHITE);
        JLabel label = new JLabel("No annotations match filter");
        label.setForeground(Color.gray);
        label.setFont(label.getFont().deriveFont(28f));
        label.setIconTextGap(10);
        noMatches.add(label);
        noMatches.setBorder(new EmptyBorder(5, 5, 5, 5));
        scrollPane.setViewportView(noMatches);
    }

    /**
     * Returns each distinct track name in first-seen order, with null names recorded as "".
     * getTrackName is called only when the (a_3, getTrackIndex) pair differs from the previous
     * wrapper's: pairs (0,1), (0,1), (0,2), (0,1) cost three lookups and yield two names.
     */
    private Set<String> collectTrackNames(List<SequenceAnnotationWrapper> wrappers) {
        int track = Integer.MIN_VALUE;
        int group = Integer.MIN_VALUE;


        // We must use a set to ensure uniqueness, and we use a LinkedHashSet in order to preserve order
        LinkedHashSet<String> trackNames = new LinkedHashSet<String>();
        for(SequenceAnnotationWrapper wrapper : wrappers) {
            int wrapperTrack = wrapper.getTrackIndex();
            int wrapperGroup = wrapper.a_3();
            if(wrapperTrack != track || wrapperGroup != group) {
                // Only look up the name when the track or group changes
                String trackName = retriever.getTrackName(wrapperGroup, wrapperTrack);
                if(trackName == null) {
                    trackName = ""; // No track
                }
                trackNames.add(trackName);
            }
            track = wrapperTrack;
            group = wrapperGroup;
        }

        return trackNames;
    }

    /**
     * With no filter, the given list itself is returned, not a copy. Otherwise the same cached
     * lookup as collectTrackNames is used, and a null track name matches the "" filter, so filter
     * "" keeps the annotations whose track has no name.
     */
    private List<SequenceAnnotationWrapper> filterByTrack(List<SequenceAnnotationWrapper> annotations) {
        if(trackFilter == null) {
            return annotations;
        }

        List<SequenceAnnotationWrapper> filtered = new ArrayList<SequenceAnnotationWrapper>();
        int track = Integer.MIN_VALUE;
        int group = Integer.MIN_VALUE;
        String trackName = null;

        for(SequenceAnnotationWrapper wrapper : annotations) {
            int wrapperTrack = wrapper.getTrackIndex();
            int wrapperGroup = wrapper.a_3();
            if(wrapperTrack != track || wrapperGroup != group) {
                // Only look up the name when the track or group changes
                trackName = retriever.getTrackName(wrapperGroup, wrapperTrack);

                track = wrapperTrack;
                group = wrapperGroup;
            }
            String name = trackName;
            if(name == null) {
                name = "";
            }
            if(name.equals(trackFilter)) {
                filtered.add(wrapper);
            }
        }

        return filtered;
    }

    /**
     * Shows the rows in the given order, then copies the retriever's selection into the new table
     * model.
     */
    private void applyRows(List<? extends SequenceAnnotationWrapper> annotations, k rows, oG listener) {
        setRows(annotations, rows, listener);
        syncSelection();
    }

    public i getSortState() {
        return sortState;
    }

    /**
     * Pairs an annotation with its sort key; numeric-looking strings become BigDecimal so they
     * sort by value: "12.5" becomes 12.5 and "9" sorts before "10", while "-x" fails to parse and
     * stays a string.
     */
    static private class SortEntry {
        SequenceAnnotationWrapper annotation;
        Object value;
        String text;

        private SortEntry(SequenceAnnotationWrapper annotation, Object v) {
            this.annotation = annotation;
            value = v;

            try {
                if (value instanceof String) {
                    // If it looks like a number, then interpret as a number
                    String s = getText();
                    // Only the first character is checked here; the BigDecimal constructor judges
                    // the rest and throws on anything else, which the catch below absorbs.
                    if (looksNumeric(s)) {
                        value = new BigDecimal(text);
                    }
                }
            } catch (NumberFormatException ignored) {
                // Was merely checking!
            }
        }

        private static boolean looksNumeric(String text) {
            if (text.length() == 0) {
                return false;
            }
            char ch = text.charAt(0);
            return ch == '-' || ch == '+' || ch == '.' || Character.isDigit(ch);
        }

        /**
         * Caches the string form; a null value gives "", which is what a null key is compared as
         * against a non-null one.
         */
        public String getText() {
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
     * True while a background sort is running.
     * Used to prevent interference with the events triggered by the table when we change the contents.
     */
    private boolean sortInProgress = false;
    /**
     * Read by the sort thread between batches; when set, the running sort's result is thrown away
     * and the current rows are sorted again.
     */
    private volatile boolean resortPending = false;

    /**
     * Starts a background sort of annotations by the current sort column and applies nothing until
     * finishSort runs; it returns without touching the table when there is no sort column or at
     * most one row.
     */
    private void sortAndApply(List<? extends SequenceAnnotationWrapper> annotations, final k rows, final oG listener) {
        // A sort is already running: these rows are shown unsorted now, and finishSort discards
        // its own result and sorts the rows that are current by then.
        if(sortInProgress) {
            resortPending = true;
            applyRows(annotations, rows, listener);
            return;
        }
        final int column = sortState.a();
        final boolean reverse = sortState.a_2();
        if(column < 0 || annotations.size() <= 1) {
            return;
        }
        long t1 = bO.a();
        // The column name and direction are captured now, so later sort-state changes do not alter
        // this run; they reach it through reapplyPending instead.
        final String columnName = rows.a(column);

        final Runnable task = new Runnable() {
            public void run() {
                finishSort(columnName, reverse, t1, annotations, rows, listener);
            }
        };

        // Both flags are set before the thread starts, so discardReferences and syncSelection see
        // the sort at once.
        sortInProgress = true;
        sorting.set(true);

        // If the sort is still running when this CallSoon task runs, sortState.a(true) is called;
        // finishSort calls sortState.a(false) when it applies or discards a result.
        CallSoon.add(new Runnable() {
            public void run() {
                if(sortInProgress) {
                    sortState.a(true);
                }
            }
        }, 100, true);

        new Thread(task, "AnnotationTable.Sort").start();
    }

    /**
     * Runs on the sort thread; the finally clears sorting even when sortRows returns early or
     * throws, so a waiting discardReferences is released in those cases too.
     */
    private void finishSort(final String columnName, final boolean reverse, final long t1, final List<? extends SequenceAnnotationWrapper> annotations, final k rows, final oG listener) {
        final SortEntry[] sorted;
        try {
            sorted = sortRows(columnName, reverse, t1, annotations);
        } finally {
            sorting.set(false);
        }
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                boolean updated = false;
                // A cancelled or superseded sort applies nothing; sortRows returns null only when
                // one of these two flags was set, so sorted is read only on the branch where
                // neither is.
                if (sortCancelled.get()) {
                    sortCancelled.set(false);
                } else if (!resortPending) {
                    List<SequenceAnnotationWrapper> sortedWrappers = new ArrayList<SequenceAnnotationWrapper>(sorted.length);
                    for (SortEntry sortEntry : sorted) {
                        sortedWrappers.add(sortEntry.annotation);
                    }
                    setRows(sortedWrappers, rows, listener);
                    updated = true;
                }
                // The sort is marked finished before syncSelection, which returns immediately
                // while sortInProgress is set.
                sortInProgress = false;
                sortState.a(false);
                if (updated) {
                    syncSelection();
                }
                // The rows that sortAndApply applied during the sort are now in annotations and
                // baseRows, so those are what get sorted next.
                if (resortPending) {
                    resortPending = false;
                    sortAndApply(AnnotationTableInSequenceViewer.this.annotations, baseRows, baseListener);
                }
            }
        });
        
    }

    /**
     * Builds one SortEntry per annotation holding its column value, sorts the entries with the
     * comparator below and returns them, or returns null when the sort is cancelled or superseded.
     */
    private SortEntry[] sortRows(String columnName, final boolean reverse, long t1, List<? extends SequenceAnnotationWrapper> annotations) {
        final SortEntry[] sorted;
        int n = annotations.size();
        bO.a(t1, 100, "sort "+n+" annotations prep1");

        long t2 = bO.a();
        sorted = new SortEntry[n];
        for (int i = 0; i < n; i++) {
            // Checked every 1000 rows (i = 0, 1000, 2000, ...), so a cancel is noticed within 1000
            // value lookups.
            if (i % 1000 == 0 && (sortCancelled.get() || resortPending)) {
                return null;
            }
            Object value = AnnotationTableInSequenceViewerTableModel.getColumnValue(annotations.get(i), retriever, columnName);
            sorted[i] = new SortEntry(annotations.get(i), value);
        }
        bO.a(t2, 100, "sort "+n+" annotations prep2");

        final long t3 = bO.a();
        // The annotations list is not read after this point, so sorting is cleared here and a
        // waiting discardReferences can go on before the comparison sort finishes.
        sorting.set(false);
        GeneralUtilities.sort(sorted, new Comparator() {
            public int compareEntries(SortEntry first, SortEntry second) {
                Object firstValue = first.value;
                Object secondValue = second.value;
                // Two nulls or two equal values give 0; two Integers, two Longs or two BigDecimals
                // compare by value; any other mix, such as an Integer against a BigDecimal or a
                // null against a value, falls back to gj.a on the text forms.
                if (firstValue == null && secondValue == null) {
                    return 0;
                }
                // Equal values need no further comparison
                if (firstValue != null && secondValue != null && firstValue.equals(secondValue)) {
                    return 0;
                }
                int v;
                if (firstValue instanceof Integer && secondValue instanceof Integer) {
                    v = ((Integer) firstValue).compareTo((Integer) secondValue);
                } else if (firstValue instanceof Long && secondValue instanceof Long) {
                    v = ((Long) firstValue).compareTo((Long) secondValue);
                } else if (firstValue instanceof BigDecimal && secondValue instanceof BigDecimal) {
                    v = ((BigDecimal) firstValue).compareTo((BigDecimal) secondValue);
                } else {
                    v = gj.a(first.getText(), second.getText(), false, null, false);
                }
                // Descending order negates each result, so comparing 3 with 7 gives 1 instead of
                // -1.
                if (reverse) {
                    v = -v;
                }
                return v;
            }

            public int compare(Object o, Object o1) {
                return compareEntries((SortEntry) o, (SortEntry) o1);
            }
        });
        bO.a(t3, 100, "sort "+n+" annotations do");

        // Release the values, they are no longer needed
        for (int i = 0; i < n; i++) {
            sorted[i].value = null;
            sorted[i].text = null;
        }
        return sorted;
    }

    /**
     * Skipped while a sort runs; finishSort calls this afterwards whenever it applied rows.
     */
    private void syncSelection() {
        if(sortInProgress) {
            return;
        }
        Set<SequenceAnnotationWrapper> selected = new HashSet<SequenceAnnotationWrapper>();
        for (SequenceAnnotationWrapper wrapper : annotations) {
            if (wrapper.isSelected()) {
                selected.add(wrapper);
            }
        }

        // When the table already shows exactly these annotations selected, the model is left alone
        // and the view is not scrolled.
        if(selectionSynced && selected.equals(new HashSet<SequenceAnnotationWrapper>(getSelectedRows()))) {
            return;
        }

        // Mark the rows for selection.
        DefaultListSelectionModel selModel = new DefaultListSelectionModel();

        // Remember the first row we tried to select, so we can scroll to it.
        int firstSelectedRow = -1;
        selModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        int firstInRange = -1;
        // Consecutive selected rows become one interval: selected flags at rows 1, 2 and 5 of 7
        // give the intervals [1,2] and [5,5], the second closed at row 6.
        for (int i = 0; i < annotations.size(); i++) {
            SequenceAnnotationWrapper wrapper = annotations.get(i);
            if (wrapper.isSelected()) {
                if (firstSelectedRow == -1) {
                    firstSelectedRow = i;
                }
                if (firstInRange < 0) {
                    firstInRange = i;
                }
            } else {
                if (firstInRange >= 0) {
                    selModel.addSelectionInterval(firstInRange, i - 1);
                    firstInRange = -1;
                }
            }
        }

        // A run that reaches the last row is closed here, so rows 5 and 6 of 7 give [5,6].
        if (firstInRange >= 0) {
            selModel.addSelectionInterval(firstInRange, annotations.size() - 1);
        }

        // The flag, together with adding the listener only after installation, keeps this synced
        // selection from being sent back to the retriever.
        ignoreSelectionChanges = true;
        table.setSelectionModel(selModel);
        ignoreSelectionChanges = false;
        if(firstSelectedRow >= 0) {
            table.scrollRectToVisible(table.getCellRect(firstSelectedRow, 0, true));
        }

        // Pass selection changes made by the user on to the sequence viewer
        selModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // User changes are passed on at once, except during a sort, a column swap or a
                // sync, or while the rows are dummies.
                if (!sortInProgress && !updatingColumns && !ignoreSelectionChanges && !hasDummyAnnotations()) {
                    selectionRunnable.run();
                }
            }
        });
        selectionSynced = true;
    }

    /**
     * Checks only the first element, since useDummyAnnotations fills every position with the same
     * dummy.
     */
    private boolean hasDummyAnnotations() {
        return annotations != null && annotations.size() > 0 && annotations.get(0) instanceof DummySequenceAnnotationWrapper;
    }

    /**
     * Pushes the table's selection to the sequence viewer.
     */
    private Runnable selectionRunnable = new Runnable() {
        public void run() {
            List<SequenceAnnotationWrapper> selectedAnnotations = getSelectedRows();
            retriever.setSelectedAnnotations(selectedAnnotations);
        }
    };

    /**
     * Maps the selected table indexes to annotations in row order; with nothing selected, min and
     * max are both -1, the single pass hits the i < 0 check, and an empty list is returned.
     */
    private List<SequenceAnnotationWrapper> getSelectedRows() {
        ListSelectionModel sm = table.getSelectionModel();

        int min = sm.getMinSelectionIndex();
        int max = sm.getMaxSelectionIndex();
        List<SequenceAnnotationWrapper> selectedAnnotations = new ArrayList<SequenceAnnotationWrapper>();
        for (int i = min; i <= max; i++) {
            if (i < 0) {
                continue;
            }
            if (sm.isSelectedIndex(i)) {
                selectedAnnotations.add(annotations.get(i));
            }
        }

        return selectedAnnotations;
    }

    /**
     * Installs a new row set: the annotation list, k and oG are replaced together, and a fresh
     * table model, column model and column menu are built for them.
     */
    private void setRows(List<? extends SequenceAnnotationWrapper> annotations, k rows, oG listener) {
        this.annotations = annotations;
        this.baseRows = rows;
        this.baseListener = listener;

        updatingColumns = true;

        tableModel = new AnnotationTableInSequenceViewerTableModel(baseRows, retriever, this.annotations);

        // The new column model is installed before setModel, so any columns that setModel creates
        // for the new table model go into it.
        columnModel = new HideableColumnsTableColumnModel();
        table.setColumnModel(columnModel);
        table.setModel(tableModel);

        // Give each TableColumn its identifier, including hidden columns.
        if (table.getColumnModel().getColumnCount() > 0) {
            // Uses the full column list, hidden columns included, so the identifiers stay aligned
            // with baseRows.f() by position.
            setColumnIdentifiers(columnModel.getColumns(false), baseRows.f());
        }

        updatingColumns = false;

        // The column menu is rebuilt for the new model, and the Columns submenu is refreshed from
        // it.
        columnMenu = new q(this);
        columnMenu.b();
        columnsMenu.setSubMenuActions(t.a(columnMenu));
    }

    /**
     * Assigns identifiers by position and requires equal counts: 5 columns and 6 identifiers throw
     * IllegalArgumentException, while 6 columns and 5 identifiers fail earlier in identifiers.get.
     */
    private static void setColumnIdentifiers(Enumeration<TableColumn> columns, List<String> identifiers) {
        int i = 0;
        while (columns.hasMoreElements()) {
            columns.nextElement().setIdentifier(identifiers.get(i));
            i++;
        }
        if (i != identifiers.size()) {
            throw new IllegalArgumentException("Column count different to identifier count! " + i + " columns versus " + identifiers.size() + " identifiers.");
        }
    }

    @Override
    public ComponentLocation getDefaultComponentLocation() {
        // Starts in the annotation controls, where updateMenuNames uses the short menu names.
        return ComponentLocation.AnnotationControls;
    }

    @Override
    public boolean getComponentFillAvailableSpace() {
        return true;
    }

    /**
     * This getter and those below return whatever the latest setRows or the constructor installed;
     * baseListener, baseRows, tableModel and columnModel are replaced on every row change.
     */
    public oG getBaseListener() {
        return baseListener;
    }

    public PropertyRetrieverAndEditor getRetriever() {
        return retriever;
    }

    k getBaseRows() {
        return baseRows;
    }

    AnnotationTableInSequenceViewerTableModel getTableModel() {
        return tableModel;
    }

    public JTable getTable() {
        return table;
    }

    HideableColumnsTableColumnModel getColumnModel() {
        return columnModel;
    }
}
