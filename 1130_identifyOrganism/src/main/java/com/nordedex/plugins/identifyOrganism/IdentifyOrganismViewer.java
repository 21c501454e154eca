/*
 * Builds the Swing view of an identify-organism result document: one results table per query, plus
 * an extra table when there is more than one. With a single best result it shows those tables with
 * a classification line. With several, it adds summary and best-results tables in split panes.
 * Picking a best-results row calls showResultsFor, which refills the per-query tables from the
 * document's query results whose names match. In the multi-table case, selections in the first and
 * other tables follow each other by name prefix. Sort states of the summary, best-results and
 * first query tables go into a static cache keyed by document URN and are reapplied when the same
 * document is viewed again.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.components.TableSorter;
import com.nordedex.geneious.common.TableActions;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A viewer to display {@link IdentifyOrganismDocument}s.
 *
 */
public class IdentifyOrganismViewer extends DocumentViewer {

    private final IdentifyOrganismDocument organismDocument;
    //container for the results tables
    private final JPanel tablesPanel;
    /**
     * Number of per-query tables: the largest query count among the best results, plus one when
     * that exceeds one; for example, query counts 1 and 3 give 4 tables.
     */
    private final int tableCount;
    private final URN documentUrn;

    /**
     * Shared by every table's cell tooltip handler and placed at the bottom of the main component.
     */
    private final JLabel statusLabel = new JLabel(" ");

    //this may be a component which contains the other components in a layout
    private JComponent mainComponent;
    //components that are displayed by default
    private List<GTable> resultTables = new ArrayList<GTable>();
    /**
     * Filled alongside resultTables only when tableCount > 1, so index i labels table i.
     */
    private List<GLabel> queryNameLabels = new ArrayList<GLabel>(); //only in the multi-query case
    //these are in the multi-query case only
    private List<GLabel> alignmentLabels = new ArrayList<GLabel>();
    private List<GLabel> alignmentTreeLabels = new ArrayList<GLabel>();
    /**
     * One slot per results table, null until showQueryResult first installs a sorter for that
     * index; later calls reuse it to keep the sort order.
     */
    private List<TableSorter> tableStates = new ArrayList<TableSorter>();
    private GTable bestResultsTable;
    private GLabel summaryLabel;
    private GLabel alignmentLabel;
    private GLabel alignmentTreeLabel;
    private GTable summaryTable;
    /**
     * Table the toolbar export action works on; it starts as the first results table or the
     * summary table and changes to whichever table was last clicked.
     */
    private GTable selectedTable;
    private SummaryTableModel summaryModel;
    private MultiLevelPie pieChart;

    private JComponent fullResultsPanel;
    private GLabel classificationLabel;
    private JComponent piePanel;
    private TableSorter bestResultsState;
    private TableSorter summaryState;

    /**
     * Keeps readyCallback from saving during construction, so a sorter callback fired before
     * restoreState runs cannot overwrite the cached state for this document.
     */
    private boolean initialized = false;
    private Runnable readyCallback = new Runnable() {
        @Override
        public void run() {
            if (!initialized) return;

            saveState(IdentifyOrganismViewer.this);
        }
    };

    /**
     * @param document the document to display
     *
     */
    public IdentifyOrganismViewer(AnnotatedPluginDocument document) {
        // rows.get(0) below requires the document to hold at least one best result.
        documentUrn = document.getURN();
        organismDocument = (IdentifyOrganismDocument) document.getDocumentOrCrash();
        List<IdentifyOrganismDocument.BestResult> rows = organismDocument.getBestResults();
        int queryCount = 0;
        for (IdentifyOrganismDocument.BestResult r : rows) {
            queryCount = Math.max(queryCount, r.getQueryCount());
        }
        if (queryCount > 1) {
            // Adds one extra table whenever any best result has several queries.
            queryCount++;
        }
        tableCount = queryCount;

        JPanel resultsTables = new JPanel();
        resultsTables.setLayout(new BoxLayout(resultsTables, BoxLayout.Y_AXIS));
        // In the multi-table case, each scroll pane sits under a query-name label and two link
        // labels that stay hidden until a URN is known.
        for (int i = 0; i < queryCount; i++) {
            GTable table = createTable();
            resultTables.add(table);
            JScrollPane scrollPane = createScrollPane(table);
            if (queryCount > 1) {
                GLabel queryNameLabel = new GLabel("");
                queryNameLabels.add(queryNameLabel);
                GLabel alignmentLabel = createAlignmentLabel(true);
                GLabel alignmentTreeLabel = createAlignmentLabel(false);

                alignmentLabels.add(alignmentLabel);
                alignmentTreeLabels.add(alignmentTreeLabel);
                resultsTables.add(panelWithLabels(scrollPane, queryNameLabel, alignmentLabel, alignmentTreeLabel));
            }else {
                 resultsTables.add(scrollPane);
            }
            // Keeps tableStates the same size as resultTables so showQueryResult can index it by
            // table position.
            tableStates.add(null);
            addOpenOnDoubleClick(table);
        }
        if (queryCount > 1) {
            linkTableSelections();
        }
        //set the content
        showResultsFor(rows.get(0));
        this.mainComponent = new JPanel(new BorderLayout());
        mainComponent.add(statusLabel, BorderLayout.SOUTH);
        this.tablesPanel = resultsTables;

        //install different layers depending on number of queries
        if (rows.size() == 1) {
            buildSingleQueryLayout();
            selectedTable = resultTables.get(0);
        } else {
            buildMultiQueryLayout(organismDocument.getQueryResults().size() > 0);
            selectedTable = summaryTable;
        }
        // Second fill, now that the summary and link labels exist, so their text and visibility
        // get set.
        showResultsFor(rows.get(0));
        // Runs after every sorter is installed, so each cached sort state has a sorter to go to.
        restoreState(this);

        initialized = true;
    }

    /**
     * A double-click on a match row selects that match's document, if it has a URN; rowAtPoint
     * gives -1 outside the rows, which is ignored.
     */
    private void addOpenOnDoubleClick(final GTable table) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    ResultsForSingleQueryTableModel model = (ResultsForSingleQueryTableModel) table.getModel();
                    int selectedRow = table.rowAtPoint(e.getPoint());
                    if (selectedRow >= 0) {
                        URN urn = model.getRow(selectedRow).getUrn();
                        if (urn != null) {
                            DocumentUtilities.selectDocument(urn);
                        }
                    }
                }
            }
        });
    }

    /**
     * Links the first table to the others: a row picked in the first table selects the first row
     * in each other table whose name starts with that row's name, or clears the selection there. A
     * row picked in another table selects the first-table row with the longest name that is a
     * prefix of it; for example, "ABC12.1" picks "ABC12" over "ABC".
     */
    private void linkTableSelections() {
        final GTable firstTable = resultTables.get(0);
        // An AtomicBoolean gives the anonymous listeners a shared mutable flag; while it is set,
        // the other tables ignore the selection changes the first table pushes to them, which
        // stops them feeding back.
        final AtomicBoolean syncing = new AtomicBoolean(false);
        firstTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                ResultsForSingleQueryTableModel model = (ResultsForSingleQueryTableModel) firstTable.getModel();
                int i = firstTable.getSelectionModel().getMinSelectionIndex();
                if (i >= 0) {
                    String selectedName = model.getRow(i).getDatabaseSequenceName();
                    syncing.set(true);
                    for (int j = 1; j < tableCount; j++) {
                        GTable table = resultTables.get(j);
                        List<IdentifyOrganismDocument.DatabaseMatch> tableRows = ((ResultsForSingleQueryTableModel) table.getModel()).getRows();
                        boolean select = false;
                        for (int k = 0; k < tableRows.size(); k++) {
                            String databaseSequenceName = tableRows.get(k).getDatabaseSequenceName();
                            if (databaseSequenceName.startsWith(selectedName)) {
                                select = true;
                                TableSorter.selectRow(table, k);
                                break;
                            }
                        }
                        if (!select) {
                            table.getSelectionModel().clearSelection();
                        }
                    }
                    syncing.set(false);
                }
            }
        });
        for (int j = 1; j < resultTables.size(); j++) {
            final GTable otherTable = resultTables.get(j);
            otherTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    if (syncing.get()) {
                        return;
                    }
                    ResultsForSingleQueryTableModel otherModel = (ResultsForSingleQueryTableModel) otherTable.getModel();
                    int i = otherTable.getSelectionModel().getMinSelectionIndex();
                    if (i >= 0) {
                        String selectedName = otherModel.getRow(i).getDatabaseSequenceName();
                        List<IdentifyOrganismDocument.DatabaseMatch> rows = ((ResultsForSingleQueryTableModel) firstTable.getModel()).getRows();
                        String bestMatch = null;
                        int bestMatchIndex = -1;
                        for (int k = 0; k < rows.size(); k++) {
                            String databaseSequenceName = rows.get(k).getDatabaseSequenceName();
                            if (selectedName.startsWith(databaseSequenceName) && (bestMatch == null || databaseSequenceName.length() > bestMatch.length())) {
                                bestMatch = databaseSequenceName;
                                bestMatchIndex = k;
                            }
                        }
                        if (bestMatchIndex >= 0) {
                            // This selection fires the first table's listener, which then re-syncs
                            // all other tables from the chosen row.
                            TableSorter.selectRow(firstTable, bestMatchIndex);
                        }
                    }
                }
            });
        }
    }


    /**
     * The href holds a placeholder until setLinkLabel puts in a real URN, and the label stays
     * hidden until then.
     */
    private GLabel createAlignmentLabel(boolean withoutTree) {
        GLabel label = new GLabel(withoutTree ? alignmentText(null) : alignmentAndTreeText(null));
        addLinkListener(label);
        label.setVisible(false);
        return label;
    }

    /**
     * On click, takes the URN text between LINK_PREFIX and LINK_SUFFIX out of the label's HTML;
     * for example, "<html><a href=\"X\">Alignment</a></html>" yields "X". i > 0 skips an empty
     * href. Since the text comes from URN.toString in linkHtml, a parse failure is rethrown as
     * IllegalStateException.
     */
    private void addLinkListener(final GLabel label) {
        label.setCursor(new Cursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                String s = label.getText();
                int i = s.indexOf(LINK_PREFIX);
                if (i >= 0) {
                    s = s.substring(i + LINK_PREFIX.length());
                    i = s.indexOf(LINK_SUFFIX);
                    if (i > 0) {
                        String urnString = s.substring(0, i);
                        try {
                            DocumentUtilities.selectDocument(new URN(urnString));
                        }
                        catch (MalformedURNException e1) {throw new IllegalStateException(e1);}
                    }
                }
            }
        });
    }

    private static final String LINK_PREFIX = "<a href=\"";

    private static final String LINK_SUFFIX = "\">";

    private static String alignmentText(URN alignmentUrn) {
        return linkHtml(alignmentUrn, "Alignment");
    }

    private static String alignmentAndTreeText(URN alignmentUrn) {
        return linkHtml(alignmentUrn, "Alignment & Tree");
    }

    /**
     * A null URN gives the placeholder href "a", which addLinkListener would still try to open as
     * a URN.
     */
    private static String linkHtml(URN alignmentUrn, String label) {
        return "<html>" + LINK_PREFIX + (alignmentUrn != null ? alignmentUrn.toString() : "a") + LINK_SUFFIX + label + "</a></html>";
    }


    /**
     * When there are query results, the summary sits above the best results on the left and the
     * card panel with the per-query tables sits on the right. Without query results, the summary
     * alone is on the left, the best-results table is on the right, and the per-query tables are
     * not placed in the view.
     */
    private void buildMultiQueryLayout(boolean hasKnown) {
        //create the top components

        JComponent summaryPanel = createSummaryPanel();
        JComponent bestResultsComponent = createBestResultsPanel();
        JComponent topComponent;
        if (hasKnown) {
           topComponent =  new JSplitPane(JSplitPane.VERTICAL_SPLIT, summaryPanel, bestResultsComponent);
           ((JSplitPane) topComponent).setDividerSize(10);
           ((JSplitPane) topComponent).setResizeWeight(0.5);
           ((JSplitPane) topComponent).setContinuousLayout(true);
        } else {
            topComponent = summaryPanel;
        }

        //prepare the lower components
        summaryLabel = new GLabel("");
        alignmentLabel = this.createAlignmentLabel(true);
        alignmentTreeLabel = this.createAlignmentLabel(false);
        fullResultsPanel = panelWithLabels(this.tablesPanel, summaryLabel, alignmentLabel, alignmentTreeLabel);
        piePanel = summaryModel.createTaxonomyPie();
        CardLayout cardLayout = new CardLayout();
        JPanel cardPanel = new JPanel(cardLayout);
        String fullResults = "fullResults";
        String pie = "pie";
        cardPanel.add(fullResultsPanel, fullResults);

        JComponent lowerComponent = hasKnown ? cardPanel : bestResultsComponent;

        // A resize weight of 0.5 shares extra width equally between the two sides.
        JSplitPane splitPane =  new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, topComponent, lowerComponent);
        ((JSplitPane) splitPane).setDividerSize(10);
        ((JSplitPane) splitPane).setResizeWeight(0.5);
        ((JSplitPane) splitPane).setContinuousLayout(true);

        // Classified is the total minus the unidentified count; for example, 1200 total and 200
        // unidentified give "Classified 1,000 out of 1,200 sequences", with %,d adding grouping
        // separators.
        String text = String.format("Classified %,d out of %,d sequences", summaryModel.getTotalFrequency() - summaryModel.getUnidentifiedCount(), summaryModel.getTotalFrequency());

        mainComponent.add(labelledPanel(boldLabel(text), splitPane), BorderLayout.CENTER);
    }

    /**
     * Any click on a table makes it the target of the toolbar export action.
     */
    private void trackSelectedTable(final GTable table) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                selectedTable = table;
            }
        });
    }

    private static JComponent labelledPanel(GLabel label, JComponent component) {
        JPanel p = new JPanel(new BorderLayout());
        label.setHorizontalAlignment(SwingConstants.CENTER);
        p.add(label, BorderLayout.NORTH);
        p.add(component, BorderLayout.CENTER);
        return p;
    }

    /**
     * Lays the labels out in a row above the component, with a one-space spacer label between
     * neighbours; three labels give label, spacer, label, spacer, label.
     */
    private static JComponent panelWithLabels(JComponent component, GLabel... labels) {
        JPanel p = new JPanel(new BorderLayout());

        JPanel labelArea = new JPanel(new FlowLayout());
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) {
                labelArea.add(new GLabel(" "));
            }
            GLabel label = labels[i];
            label.setHorizontalAlignment(SwingConstants.CENTER);
            labelArea.add(label);
        }
        p.add(labelArea, BorderLayout.NORTH);
        p.add(component, BorderLayout.CENTER);
        return p;
    }


    /**
     * The summary sorter gets readyCallback, so its sort changes after construction are written to
     * the state cache.
     */
    private JComponent createSummaryPanel() {
        summaryTable = createTable();
        summaryModel = new SummaryTableModel(organismDocument.getBestResults());
        summaryTable.setModel(summaryModel);
        summaryState = TableUtils.installSorter(summaryTable, readyCallback);
        SummaryTableModel.setColumnWidths(summaryTable);
        return labelledPanel(boldLabel(summaryModel.getCaption()), createScrollPane(summaryTable));
    }

    private JComponent createBestResultsPanel() {
        bestResultsTable = createTable();
        final BestResultsTableModel model = new BestResultsTableModel(organismDocument.getBestResults());
        bestResultsTable.setModel(model);
        BestResultsTableModel.setColumnWidths(bestResultsTable);
        bestResultsState = TableUtils.installSorter(bestResultsTable, readyCallback);
        // With single selection, the lowest selected index is the chosen row; choosing it refills
        // the per-query tables with that query's results.
        bestResultsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int i = IdentifyOrganismViewer.this.bestResultsTable.getSelectionModel().getMinSelectionIndex();
                if (i >= 0) {
                    IdentifyOrganismDocument.BestResult r = model.getRow(i);
                    showResultsFor(r);
                }
            }
        });
        return labelledPanel(boldLabel(model.getCaption()), createScrollPane(bestResultsTable));
    }

    /**
     * Walks the document's query results in order and puts each one that matches queryName into
     * the next table. A name matches if it is equal; failing that, and if a splitter is set, the
     * part of the name before its last separator must be equal; failing that, in the multi-table
     * case, a name that starts with queryName matches. The single-table case stops at the first
     * match.
     */
    private void showResultsFor(IdentifyOrganismDocument.BestResult bestResult) {
        String queryName = bestResult.getQueryName();
        if (summaryLabel != null) {
            summaryLabel.setText("<html><b>Results for " + queryName + "</b></html>");
        }
        int pos = 0;
        boolean multipleQueries = tableCount > 1;

        String querySequenceNameSplitter = organismDocument.getQuerySequenceNameSplitter();
        for (IdentifyOrganismDocument.QueryResult queryResult : organismDocument.getQueryResults()) {
            boolean matches = queryResult.getQueryName().equals(queryName);
            if (!matches) {
                if (querySequenceNameSplitter != null) {
                    //with a query sequence name splitter, compare the part of the name the splitter leaves
                    String before = IdentifyOrganismOperation.beforeLastSeparator(queryResult.getQueryName(), querySequenceNameSplitter);
                    matches = before.equals(queryName);
                } else if (multipleQueries && queryResult.getQueryName().startsWith(queryName)) {
                    matches = true;
                }
            }
            if (matches) {
                showQueryResult(pos, queryResult);
                pos++;
                if (!multipleQueries) {
                    return;
                }
            }
        }
        // Tables left over get an empty result, so rows from the previously shown query do not
        // linger; for example, two matches out of four tables blank tables 2 and 3.
        for (int i = pos; i < resultTables.size(); i++) {
            showQueryResult(i, new IdentifyOrganismDocument.QueryResult(Collections.<IdentifyOrganismDocument.DatabaseMatch>emptyList(), 0, "", null, null));
        }
    }

    private GLabel boldLabel(String s) {
        return new GLabel("<html><b>" + s + "</b></html>");
    }

    private void buildSingleQueryLayout() {
        summaryLabel = new GLabel("");
        alignmentLabel = this.createAlignmentLabel(true);
        alignmentTreeLabel = this.createAlignmentLabel(false);
        createClassificationLabel();
        fullResultsPanel = panelWithLabels(this.tablesPanel, summaryLabel, alignmentLabel, alignmentTreeLabel, classificationLabel);
        mainComponent.add(fullResultsPanel, BorderLayout.CENTER);
    }

    /**
     * Builds the classification line from the first best result's taxonomy; the full text goes in
     * a tooltip when it is cut.
     */
    private void createClassificationLabel() {
        String classification = organismDocument.getBestResults().get(0).getTaxonomy();
        String fullTaxonomy = null;
        if (classification != null) {
            classification = IdentifyOrganismDocument.toDisplayLabel(classification) ;
        }
        if (classification != null && classification.length() > 0) {
            int maxLength = 160;
            // For a text over 160 chars, looks for a taxonomic separator from length-160 up to
            // length-80 and drops everything through the first one found; for example, with length
            // 300, a separator at 150 leaves 149 chars. If none is found, the last 160 chars are
            // kept. Then "..." is put in front.
            if (classification.length() > maxLength) {
                fullTaxonomy = classification;
                //drop the start of the text, cutting after a taxonomic separator if one is near the cut point
                for (int i = classification.length() - maxLength; i < classification.length() - maxLength / 2; i++) {
                    if (classification.charAt(i) == organismDocument.getTaxonomicSeparator().getSeparator()) {
                        classification = classification.substring(i + 1);
                        break;
                    }
                }
                if (classification.length() > maxLength) {
                    classification = classification.substring(classification.length() - maxLength, classification.length());
                }
                classification = "..." + classification;
            }
            classification = "Classification: " + classification;
        } else {
            classification = "";
        }
        classificationLabel = new GLabel(classification);
        if (fullTaxonomy != null) {
            classificationLabel.setToolTipText(fullTaxonomy);
        }
    }
    /**
     * Uses the per-table labels in the multi-table case and the shared labels otherwise. Each call
     * puts a new model in place, so an existing sorter's column and direction are applied to it
     * again to keep the sort order when the user switches query.
     */
    private void showQueryResult(int pos, IdentifyOrganismDocument.QueryResult result) {
        GTable table = resultTables.get(pos);
        if (tableCount > 1) {
            queryNameLabels.get(pos).setText(result.getQueryName());
            setLinkLabel(result.getQueryUrn(), alignmentLabels.get(pos), false);
            setLinkLabel(result.getDocumentUrn(), alignmentTreeLabels.get(pos), true);
        } else {
            setLinkLabel(result.getQueryUrn(), alignmentLabel, false);
            setLinkLabel(result.getDocumentUrn(), alignmentTreeLabel, true);
        }
        ResultsForSingleQueryTableModel tableModel = new ResultsForSingleQueryTableModel(result, organismDocument.hasTaxonomy());
        table.setModel(tableModel);
        TableSorter state = tableStates.get(pos);
        if (state == null) {
            state = TableUtils.installSorter(table, readyCallback);
            tableStates.set(pos, state);
        } else {
            tableModel.sortByColumn(state.getSortColumn(), state.isSortAscending());
        }

        // Reapplied after each setModel, because Swing rebuilds the table's columns from a new
        // model by default.
        ResultsForSingleQueryTableModel.setColumnWidths(table);
    }

    /**
     * A null label is skipped, as in the first fill before the labels exist. A null URN hides the
     * label and leaves its old text in place.
     */
    private static void setLinkLabel(URN queryUrn, GLabel label, boolean includeTree) {
        if (label == null) {
            return;
        }
        if (queryUrn != null) {
            label.setText(includeTree ? alignmentAndTreeText(queryUrn) : alignmentText(queryUrn));
        }
        label.setVisible(queryUrn != null);
    }

    private GTable createTable() {
        GTable table = new GTable();
        trackSelectedTable(table);
        // Single selection makes getMinSelectionIndex the selected row in every selection listener
        // here.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableUtils.installPopupMenu(table);
        TableUtils.installCellTooltip(table, statusLabel);
        return table;
    }

    private static JScrollPane createScrollPane(GTable table) {
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setPreferredSize(new Dimension(100, 150));
        scrollPane.setViewportView(table);
        return scrollPane;
    }

    public JComponent getComponent() {
        return mainComponent;
    }

    /**
     * On each run, builds a table action for the model of whichever table is selected at that
     * moment, using the model's caption, and carries it out. Every table model must therefore be a
     * GeneiousAbstractTableModel.
     */
    private GeneiousAction createToolbarAction() {
        GeneiousAction action = TableActions.createTableAction(null, null);
        return new GeneiousAction(action.getOptions()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                GeneiousAbstractTableModel model = (GeneiousAbstractTableModel) selectedTable.getModel();
                GeneiousAction a = TableActions.createTableAction(new JTable(model), model.getCaption());
                a.setInMainToolbar(true);
                a.actionPerformed(e);
            }
        };
    }

    ActionProvider actionProvider = new ActionProvider(){
        @Override
        public List<GeneiousAction> getOtherActions() {
            return Arrays.asList(createToolbarAction());
        }
    };

    @Override
    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    /**
     * Snapshot of the three sort states kept in the cache; a missing sorter is stored as null.
     */
    private static class ViewerState {
         TableSorter.SortState summaryState;
         TableSorter.SortState bestResultsState;
         TableSorter.SortState firstQueryState;

        private ViewerState(TableSorter summaryState, TableSorter bestResultsState, TableSorter firstQueryState) {
            this.summaryState = summaryState != null ? summaryState.getSortState() : null;
            this.bestResultsState = bestResultsState != null ? bestResultsState.getSortState() : null;
            this.firstQueryState = firstQueryState != null ? firstQueryState.getSortState() : null;
        }

        /**
         * Applies only when both sides exist; for example, a cached summary state is not applied
         * in the single-query layout, where there is no summary sorter.
         */
        private static void restore(TableSorter.SortState from, TableSorter to) {
            if (from != null && to != null) {
                to.setSortState(from);
            }
        }
    }


    //remembers the table sort states per document
    private static Cache<URN, ViewerState> stateCache = CacheBuilder.newBuilder().maximumSize(100).build();

    /**
     * Replaces any earlier entry for the same document with the current sort states.
     */
    public static void saveState(IdentifyOrganismViewer viewer) {
        ViewerState state = new ViewerState(viewer.summaryState, viewer.bestResultsState, viewer.tableStates.get(0));
        stateCache.put(viewer.documentUrn, state);
    }

    /**
     * Does nothing for a document with no cached entry.
     */
    private static void restoreState(IdentifyOrganismViewer viewer) {
        ViewerState state = stateCache.getIfPresent(viewer.documentUrn);
        if (state != null) {
            ViewerState.restore(state.summaryState, viewer.summaryState);
            ViewerState.restore(state.bestResultsState, viewer.bestResultsState);
            ViewerState.restore(state.firstQueryState, viewer.tableStates.get(0));
        }
    }

}
