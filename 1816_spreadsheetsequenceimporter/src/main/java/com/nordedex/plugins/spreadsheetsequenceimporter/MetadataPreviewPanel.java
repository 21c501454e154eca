/*
 * Builds the preview pane for a spreadsheet metadata import: a table of spreadsheet rows, with a
 * strip of filter checkboxes and counts beneath it. Callers first run generatePreviewEntryData,
 * which turns each preprocessed row into a PreviewEntry through the chosen PreviewMode, runs every
 * PreviewEntryEvaluator over it and tallies the flags into a GeneratorResult. They then pass that
 * result to generatePreviewTableContent, which refreshes the checkbox labels and fills the table
 * with the entries flagged by at least one ticked evaluator. Evaluators tag cells with themselves,
 * and PreviewCellRenderer reads those tags to colour each cell. The firstRowIsHeader flag, set by
 * both calls, decides whether the first entry supplies the column headings instead of a data row.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.google.gag.annotation.disclaimer.AhaMoment;
import com.google.gag.annotation.remark.Magic;
import com.google.gag.enumeration.MagicType;
import com.google.gag.enumeration.Where;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Swing panel with the preview table's scroll pane in the centre and the evaluator and options
 * strip at the bottom. The centre slot is swapped between the table, a progress placeholder and an
 * error message.
 */
@SuppressWarnings("WeakerAccess")
class MetadataPreviewPanel extends JPanel {
    /**
     * Builds entries for this panel's mode. Its generateEntries is synchronized, so concurrent
     * callers build their results one at a time.
     */
    private PreviewEntryGenerator generator;
    private PreviewMode previewMode;
    private PreviewTable previewTable;
    private JScrollPane previewTableScrollPane;
    private EvaluatorAndOptionsPanel evaluatorAndOptionsPanel;
    /**
     * Written by both generate calls and read by PreviewTable.populateTable. The table call should
     * therefore pass the same value as the data call that produced its entries, or the header
     * entry is handled differently from how it was counted.
     */
    private boolean firstRowIsHeader;

    /**
     * The mode chosen here is shared by the generator, the table and the options strip. It fixes
     * how rows become entries, which heading text is produced and how many leading columns are
     * locked.
     */
    public MetadataPreviewPanel(PreviewMode previewMode, MetadataImportOptions options) {
        setPreferredSize(new Dimension(700, 400));
        setLayout(new BorderLayout());
        setOpaque(false);

        this.previewMode = previewMode;
        this.generator = new PreviewEntryGenerator(previewMode);
        this.previewTable = new PreviewTable(previewMode);
        // Auto-resize is off so the preferred widths from updateColumnWidths are kept and the
        // scroll pane scrolls sideways instead of squeezing columns; PreviewTable's constructor
        // sets the same mode.
        this.previewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        previewTableScrollPane = new JScrollPane(previewTable);
        add(previewTableScrollPane, BorderLayout.CENTER);

        this.evaluatorAndOptionsPanel = new EvaluatorAndOptionsPanel(previewMode, options);
        add(evaluatorAndOptionsPanel, BorderLayout.SOUTH);
    }

    /**
     * Records the header flag and builds the evaluated entries without touching any Swing
     * component. The result is meant to be handed to generatePreviewTableContent afterwards.
     */
    GeneratorResult generatePreviewEntryData(PreprocessResult data, boolean topRowIsHeader) {
        firstRowIsHeader = topRowIsHeader;
        return generator.generateEntries(data, topRowIsHeader);
    }

    /**
     * The order matters. Checkbox labels are refreshed with the new counts first, then the ticked
     * evaluators are read to decide which entries go into the table. Finally the table's scroll
     * pane is put back into the centre in case the placeholder or error panel was showing.
     */
    void generatePreviewTableContent(GeneratorResult generatorResult, ColumnMapping columnMapping, boolean topRowIsHeader) {
        firstRowIsHeader = topRowIsHeader;
        evaluatorAndOptionsPanel.updateEvaluatorStates(generatorResult);
        List<PreviewEntryEvaluator> enabledFilters = evaluatorAndOptionsPanel.getAppliedEvaluators();
        previewTable.generateEntries(generatorResult, columnMapping, enabledFilters);
        setTableAreaComponent(previewTableScrollPane);
    }

    /**
     * Replaces the table with a white panel holding a progress message; the next
     * generatePreviewTableContent call swaps the table back in.
     */
    void showPlaceholderComponent() {
        GPanel placeholderPanel = new GPanel();
        placeholderPanel.setBackground(Color.WHITE);
        placeholderPanel.add(new GLabel("Generating Preview..."));
        setTableAreaComponent(placeholderPanel);
    }

    /**
     * Replaces the table with a white panel holding an error message, until
     * generatePreviewTableContent puts the table back.
     */
    public void showErrorComponent() {
        GPanel invalidFieldComponent = new GPanel();
        invalidFieldComponent.setBackground(Color.WHITE);
        invalidFieldComponent.add(new GLabel("Invalid match criteria"));
        setTableAreaComponent(invalidFieldComponent);
    }

    /**
     * Swaps the component in the BorderLayout centre slot. A centre component is always present,
     * because the constructor adds the scroll pane and every swap adds a replacement. The size of
     * c is read before it is added and reused as its preferred size; revalidate and repaint then
     * lay out and redraw the new centre.
     */
    private void setTableAreaComponent(JComponent c) {
        BorderLayout layout = (BorderLayout) getLayout();
        Component centreComponent = layout.getLayoutComponent(BorderLayout.CENTER);
        int width = c.getWidth();
        int height = c.getHeight();
        remove(centreComponent);
        c.setPreferredSize(new Dimension(width, height));
        add(c, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * Turns PreprocessResult rows into evaluated PreviewEntry objects and counts, per evaluator,
     * how many data rows it flags.
     */
    static class PreviewEntryGenerator {
        private PreviewMode previewMode;

        public PreviewEntryGenerator(PreviewMode previewMode) {
            this.previewMode = previewMode;
        }

        /**
         * Each row index from 0 to rowCount - 1 becomes one entry, kept in order. When
         * topRowIsHeader is set, row 0 is still built, evaluated and kept as entry 0 so the table
         * can take headings from it, but it is left out of the counts. For example, 5 rows with a
         * header give 5 entries and counts drawn from at most 4 rows. With zero rows the result
         * has no entries and every count reads 0.
         */
        synchronized GeneratorResult generateEntries(PreprocessResult data, boolean topRowIsHeader) {
            int rowCount = data.rowCount();
            GeneratorResult result = new GeneratorResult();
            for(int i = 0; i < rowCount; i++) {
                PreviewEntry entry = createPreviewEntry(i, data);
                evaluateEntry(entry, data);
                // Only row 0 is skipped, and only when it is the header row.
                if(i != 0 || !topRowIsHeader) {
                    tallyEvaluators(result, entry);
                }
                result.entries.add(entry);
            }
            return result;
        }

        /**
         * Adds one to the count of each evaluator that flags the entry, so a single row can raise
         * several counts, for example both matched and overwritten.
         */
        private void tallyEvaluators(GeneratorResult result, PreviewEntry entry) {
            for(PreviewEntryEvaluator evaluator : PreviewEntryEvaluator.values()) {
                if(entry.isFlagged(evaluator)) {
                    result.incrementCount(evaluator);
                }
            }
        }

        /**
         * The row's key selects the associated document names from the preprocessed data, and the
         * mode then lays out the cells from the row values and the mapping.
         */
        private PreviewEntry createPreviewEntry(int rowIndex, PreprocessResult data) {
            List<String> rowData = data.getRow(rowIndex);
            List<String> associatedFiles = data.getRowForReference(data.getKeyAt(rowIndex));

            return previewMode.generatePreviewEntry(rowData, associatedFiles, data.getMapping());
        }

        /**
         * Evaluators run in declaration order: DOCUMENT_MATCH, DOCUMENT_UNMATCH, VALUE_ERROR,
         * VALUE_OVERWRITTEN. VALUE_ERROR reads the DOCUMENT_UNMATCH flag, and VALUE_OVERWRITTEN
         * skips cells already tagged VALUE_ERROR, so reordering the enum constants changes the
         * results.
         */
        void evaluateEntry(PreviewEntry entry, PreprocessResult data) {
            PreviewEntryEvaluator[] evaluators = PreviewEntryEvaluator.values();
            for (PreviewEntryEvaluator evaluator : evaluators) {
                evaluator.evaluateAndUpdateEntryData(entry, data);
            }
            // generateOneEntry refuses any entry that lacks this mark.
            entry.markEvaluated();
        }
    }

    /**
     * Holds the ordered entries and the per-evaluator flag counts from one generateEntries run. An
     * evaluator with no flagged rows has no map entry and reads as 0.
     */
    static class GeneratorResult {
        private List<PreviewEntry> entries = new ArrayList<>();
        private Map<PreviewEntryEvaluator, Integer> counts = new HashMap<>();

        public List<PreviewEntry> getEntries() {
            return entries;
        }

        public int getDocumentUnmatchCount() {
            return getCount(PreviewEntryEvaluator.DOCUMENT_UNMATCH);
        }

        public int getValueOverwrittenCount() {
            return getCount(PreviewEntryEvaluator.VALUE_OVERWRITTEN);
        }

        public int getValueErrorCount() {
            return getCount(PreviewEntryEvaluator.VALUE_ERROR);
        }

        public int getDocumentMatchCount() {
            return getCount(PreviewEntryEvaluator.DOCUMENT_MATCH);
        }

        private int getCount(PreviewEntryEvaluator filter) { return counts.getOrDefault(filter, 0);}

        /**
         * An absent count starts at 0, so the first increment stores 1.
         */
        private void incrementCount(PreviewEntryEvaluator filter) {
            counts.put(filter, counts.getOrDefault(filter, 0) + 1);
        }
    }

    /**
     * Bottom strip: a "Show:" label, one checkbox row per evaluator in enum order, a help button
     * and, in spreadsheet mode, the header-row checkbox. Its checkbox-to-evaluator map decides
     * which entries the table shows.
     */
    @SuppressWarnings("ConstantConditions")
    class EvaluatorAndOptionsPanel extends GPanel {
        /**
         * Maps each checkbox to its evaluator. The constructor calls addEvaluator once per enum
         * constant, so each evaluator has exactly one checkbox.
         */
        private Map<GCheckBox, PreviewEntryEvaluator> allEvaluators = new HashMap<>();
        /**
         * Maps each evaluator to its row panel. The panel's non-checkbox children are rebuilt
         * every time the counts change.
         */
        private Map<PreviewEntryEvaluator, GPanel> evaluatorComponents = new HashMap<>();
        private GCheckBox checkTopRowIsHeader;

        private EvaluatorAndOptionsPanel(PreviewMode previewMode, MetadataImportOptions options) {

            // Column 0 holds the "Show:" label, column 1 the evaluator rows, and column 2 the
            // header checkbox at the top and the help button on the last evaluator row.
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 1;
            GLabel showText = new GLabel("Show:");
            showText.setForeground(Color.GRAY);
            showText.setPreferredSize(new Dimension(40, 25));
            c.anchor = GridBagConstraints.LINE_END;
            add(showText, c);

            // Evaluator rows start on row 0 beside the label, and each addEvaluator call moves
            // gridy down by one. weightx gives this column all spare width, so column 2 is pushed
            // to the right edge.
            c.gridx = 1;
            c.weightx = 1.0;
            c.anchor = GridBagConstraints.LINE_START;
            for (PreviewEntryEvaluator previewEntryEvaluator : PreviewEntryEvaluator.values()) {
                addEvaluator(previewEntryEvaluator, options, c);
            }

            // The help button shares the last evaluator's row, which is row 3 with the four
            // evaluators.
            c.gridx = 2;
            c.gridy = PreviewEntryEvaluator.values().length - 1;
            c.anchor = GridBagConstraints.LINE_END;
            // Mode-specific help comes first and the common help after it, separated by a blank
            // line only when mode help exists.
            String helpMessage = "";
            if(previewMode.getHelpMessage() != null) {
                helpMessage += previewMode.getHelpMessage();
            }
            helpMessage += (helpMessage.isEmpty() ? "" : "<br /><br />") + previewMode.getCommonHelpMessage();
            add(GuiUtilities.createHelpButton("Metadata Import Preview", helpMessage), c);


            // The checkbox is created and ticked in every mode, but it is added and wired up only
            // in spreadsheet mode. In other modes isTopRowUsedAsColumnHeader therefore keeps
            // returning true.
            checkTopRowIsHeader = new GCheckBox("Top row values are column headings");
            checkTopRowIsHeader.setSelected(true);

            if (previewMode.equals(PreviewMode.SPREADSHEET_DATA)) {
                // Placed in column 2 of row 0, beside the first evaluator row.
                c.gridy = 0;
                // Copies the new choice into the options and fires their change notification. When
                // options is null, nothing is sent.
                checkTopRowIsHeader.addActionListener(evt -> {
                    if(options != null) {
                        options.setTopRowIsHeader(isTopRowUsedAsColumnHeader());
                        options.notifyOptionsChanged();
                    }
                });
                add(checkTopRowIsHeader, c);
            }
        }

        /**
         * Rebuilds each evaluator row's labels from the new counts, then lays out and redraws the
         * whole strip.
         */
        private void updateEvaluatorStates(GeneratorResult generatorResult) {

            updateEvaluatorVisuals(generatorResult);
            revalidate();
            repaint();
        }

        /**
         * For every evaluator row, this drops the old labels, lets the evaluator add fresh ones
         * for its count, and gives each new non-checkbox child a listener that toggles the row's
         * checkbox. The new labels thus behave like the placeholder label created in addEvaluator.
         */
        private void updateEvaluatorVisuals(GeneratorResult generatorResult) {
            for (PreviewEntryEvaluator evaluator : evaluatorComponents.keySet()) {
                final int entriesCounted = generatorResult.getCount(evaluator);
                GPanel componentPanel = evaluatorComponents.get(evaluator);
                componentPanel.setOpaque(false);

                //remove old components, except checkbox
                for (Component component : componentPanel.getComponents()) {
                    // The checkbox is kept so its ticked state survives the refresh.
                    if (!(component instanceof GCheckBox)) {
                        componentPanel.remove(component);
                    }
                }
                //remove any remaining non-checkbox components
                updateLabelComponents(componentPanel, componentPanel::remove);
                //add new components
                evaluator.formatFilterOption(MetadataPreviewPanel.this.previewMode, componentPanel, entriesCounted);
                //add new listeners
                updateLabelComponents(componentPanel, component -> {
                    // Every new child, struts and icons included, gets this listener, so pressing
                    // anywhere on the row text toggles the filter. The old children were removed
                    // above, so their listeners are not carried over.
                    component.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mousePressed(MouseEvent e) {
                            super.mouseReleased(e);
                            // Looks the checkbox up again by evaluator. doClick fires its action
                            // listeners, so the table refilters exactly as if the box itself had
                            // been clicked.
                            EvaluatorAndOptionsPanel.this.getCheckbox(evaluator)
                                    .orElseThrow(() -> new IllegalStateException("No matching checkbox for evaluator " + evaluator.name())).doClick();
                        }
                    });
                });

                // Needed because children were removed and added after the panel was last laid
                // out.
                componentPanel.revalidate();
                componentPanel.repaint();
            }
        }

        /**
         * Adds one row panel at the current gridy, holding a ticked checkbox and a placeholder
         * label, registers it in both maps and then moves gridy down for the next row. Every
         * filter starts ticked, so at first every flagged row is shown.
         */
        private void addEvaluator(@Nonnull final PreviewEntryEvaluator evaluator,
                                  final MetadataImportOptions options,
                                  GridBagConstraints c) {
            GPanel filterPanel = new GPanel();
            filterPanel.setOpaque(false);
            filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
            add(filterPanel, c);

            final GCheckBox checkbox = new GCheckBox();
            checkbox.setOpaque(false);
            checkbox.setSelected(true);
            // The column mapping is read from options when the box is clicked, not when the row is
            // built, so later mapping changes are used.
            checkbox.addActionListener(listener -> handleEvaluatorCheckboxEvent(options.getColumnMapping()));
            allEvaluators.put(checkbox, evaluator);
            filterPanel.add(checkbox);

            // "Calculating..." stays until the first updateEvaluatorVisuals call removes this
            // label and adds the count text.
            GLabel filterText = new GLabel();
            filterText.setText("Calculating...");
            // Pressing the placeholder label clicks the checkbox, so the label already acts as
            // part of the control before the first refresh.
            filterText.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    super.mouseClicked(e);
                    checkbox.doClick();
                }
            });
            evaluatorComponents.put(evaluator, filterPanel);
            filterPanel.add(filterText);

            // Advances to the next grid row; the constructor later relies on the rows having taken
            // gridy 0 to values().length - 1.
            c.gridy += 1;
        }

        /**
         * Passes each child that is not a JCheckBox to the consumer. getComponents returns an
         * array copy, so the consumer may remove children while the loop runs.
         */
        private void updateLabelComponents(GPanel panel, Consumer<Component> consumer) {
            for (Component component : panel.getComponents()) {
                if (!(component instanceof JCheckBox)) {
                    consumer.accept(component);
                }
            }
        }

        /**
         * Linear search of the checkbox map by evaluator identity. The result is empty if no
         * checkbox was registered for that evaluator.
         */
        private Optional<GCheckBox> getCheckbox(PreviewEntryEvaluator evaluator) {
            return allEvaluators.entrySet().stream()
                    .filter(checkboxToEvaluator -> checkboxToEvaluator.getValue() == evaluator)
                    .map(Map.Entry::getKey)
                    .findFirst();
        }

        /**
         * Refilters the stored entries only; nothing is regenerated or re-evaluated.
         */
        private void handleEvaluatorCheckboxEvent(ColumnMapping mapping) {
            previewTable.filterEntries(mapping, getAppliedEvaluators());
        }

        /**
         * Evaluators whose checkbox is ticked, in HashMap order. Order does not matter, because
         * visibility is an OR over the list.
         */
        private List<PreviewEntryEvaluator> getAppliedEvaluators() {
            return evaluatorAndOptionsPanel.allEvaluators.entrySet().stream()
                    .filter(checkboxAndEvaluator -> checkboxAndEvaluator.getKey().isSelected())
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
        }

        /**
         * True when the header checkbox is ticked; in modes where it is never shown it stays
         * ticked.
         */
        boolean isTopRowUsedAsColumnHeader() {
            return this.checkTopRowIsHeader.isSelected();
        }
    }

    /**
     * JTable that keeps every generated entry and rebuilds its model from them whenever the
     * entries or the ticked filters change. Rows that no ticked evaluator flags are left out.
     * Column widths set by the user are remembered by column index across rebuilds.
     */
    class PreviewTable extends JTable {
        private PreviewTableModel previewModel;
        private PreviewMode previewMode;
        /**
         * Every entry from the last generateEntries call, header entry included. Filtering only
         * copies from this queue and never removes from it.
         */
        private Queue<PreviewEntry> generatedEntries = new ArrayDeque<>();
        private List<PreviewEntryEvaluator> appliedFilters;
        /**
         * Maps a column index to the width last reported by that column's property listener. Once
         * an index is stored here, its width takes precedence over the computed one.
         */
        private Map<Integer, Integer> userDefinedColumnWidths = new HashMap<>();

        private PreviewTable(PreviewMode previewMode) {
            this.previewMode = previewMode;
            // PreviewTableModel reports PreviewCell as the class of every column, so this renderer
            // draws every cell.
            setDefaultRenderer(PreviewCell.class, new PreviewCellRenderer());
            setAutoResizeMode(AUTO_RESIZE_OFF);
            // Header drag reordering is turned off, and PreviewTableColumnModel also refuses any
            // move that touches a locked column.
            getTableHeader().setReorderingAllowed(false);

            PreviewTableColumnModel columnModel = new PreviewTableColumnModel(previewMode.getLockedColumnCount());
            columnModel.addColumnModelListener(PreviewTableColumnModel.createListener(this));

            setColumnModel(columnModel);

            //disable tooltip delay when mouse inside table
            int defaultTooltipDelay = ToolTipManager.sharedInstance().getInitialDelay();
            // Inside the table the tooltip delay drops to zero so the error and overwrite
            // explanations appear at once; the delay read at construction is restored on exit.
            // ToolTipManager is shared, so the change applies to the whole application while the
            // pointer is over the table.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    ToolTipManager.sharedInstance().setInitialDelay(0);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    ToolTipManager.sharedInstance().setInitialDelay(defaultTooltipDelay);
                }

            });
        }

        /**
         * Rebuilds the rows from the stored entries under a new set of ticked filters. Entries are
         * not regenerated and column widths are not recomputed.
         */
        synchronized void filterEntries(ColumnMapping columnMapping, List<PreviewEntryEvaluator> appliedFilters) {
            this.appliedFilters = appliedFilters;
            assert generatedEntries != null;
            populateTable(columnMapping, this::filterOneEntry);
        }

        /**
         * Replaces the stored entries, rebuilds the rows and then fits column widths to the new
         * content, keeping any widths the user has set.
         */
        synchronized void generateEntries(GeneratorResult generatorResult, ColumnMapping columnMapping, List<PreviewEntryEvaluator> enabledEvaluators) {
            generatedEntries.clear();

            this.appliedFilters = enabledEvaluators;
            generatedEntries.addAll(generatorResult.getEntries());

            populateTable(columnMapping, this::generateOneEntry);
            updateColumnWidths();
        }

        /**
         * Does nothing when there are no entries, which leaves the old model in place. Otherwise
         * the model is replaced, headings are added and each remaining entry is passed to the
         * given method, which decides whether it becomes a row.
         */
        private void populateTable(ColumnMapping columnMapping, Consumer<PreviewEntry> entryPopulationMethod) {
            if (generatedEntries.size() > 0) {
                // Works on a copy so the stored queue keeps its first entry for later refilters.
                // Without a header row, the first entry is only peeked, so it supplies heading
                // information and is still shown as data.
                Queue<PreviewEntry> dataRows = new ArrayDeque<>(generatedEntries);
                PreviewEntry headerEntry = firstRowIsHeader ? dataRows.poll() : dataRows.peek(); //may remove first row from consideration as data, but will still need to generate headers from contents if first row is header
                // previewModel here is still the previous model, or null before the first build;
                // the shown modes ignore this argument.
                List<String> columnHeaders = previewMode.generateTableColumnHeaderText(firstRowIsHeader, headerEntry, previewModel, columnMapping);

                resetTableModel();
                createColumnHeaders(columnHeaders);

                for (PreviewEntry entry : dataRows) {
                    entryPopulationMethod.accept(entry);
                }
            }
        }

        /**
         * A new model also makes JTable rebuild its columns from it, discarding the old
         * TableColumn objects together with their width listeners.
         */
        private void resetTableModel() {
            previewModel = new PreviewTableModel();
            setModel(previewModel);
        }

        /**
         * Each added heading makes JTable rebuild its columns, so width listeners are attached
         * only after all headings are in. Any property change on a column, not only a resize,
         * stores its current width under its index.
         */
        private void createColumnHeaders(List<String> headerText) {
            for(String headerString : headerText) {
                previewModel.addColumn(headerString);
            }
            for(int i = 0; i < getColumnCount(); i++) {
                TableColumn column = getColumnModel().getColumn(i);
                final int columnIndex = i;
                column.addPropertyChangeListener(event -> userDefinedColumnWidths.put(columnIndex, column.getWidth()));
            }
        }

        /**
         * Used on a fresh build. Entries must have been through evaluateEntry, otherwise every
         * flag would read false and the row would silently vanish.
         */
        private void generateOneEntry(PreviewEntry entry) {
            if(!entry.isEvaluated()) {
                throw new IllegalStateException("Cannot generate content for an unevaluated entry!");
            }
            if(isEntryVisible(entry)) {
                addPreviewEntry(entry);
            }
        }

        /**
         * Refiltering path; these entries were already checked when they were first built.
         */
        private void filterOneEntry(PreviewEntry entry) {
            if(isEntryVisible(entry)) {
                addPreviewEntry(entry);
            }
        }

        /**
         * True when any ticked evaluator flags the entry; with no boxes ticked, nothing is shown.
         * For example, an entry flagged by DOCUMENT_MATCH and VALUE_OVERWRITTEN stays visible
         * until both of those boxes are cleared.
         */
        private boolean isEntryVisible(PreviewEntry entry) {
            boolean visible = false;
            for(PreviewEntryEvaluator filter : appliedFilters) {
                visible |= entry.isFlagged(filter); // rows are displayed if flagged in ANY visible filters
            }
            return visible;
        }

        /**
         * The entry's cell Vector becomes the row, one PreviewCell per column, in the order the
         * mode added them.
         */
        private void addPreviewEntry(PreviewEntry previewEntry) {
            previewModel.addRow(previewEntry.getCells());
        }

        /**
         * A width stored from the user is used as it is. Otherwise the widest rendered cell is
         * taken and raised to at least the measured header text width; for instance, cells needing
         * 60 px under a header measuring 90 px give 90 px.
         */
        private void updateColumnWidths() {
            for (int i = 0; i < getColumnCount(); i++) {
                TableColumn column = getColumnModel().getColumn(i);
                int width;
                boolean widthSpecifiedByUser = false;
                if(userDefinedColumnWidths.containsKey(i)) {
                    width = userDefinedColumnWidths.get(i);
                    widthSpecifiedByUser = true;
                }
                else {
                    width = getWidthBasedOnCellContent(column, i);
                }
                if(!widthSpecifiedByUser) {
                    width = Math.max(hackForColumnHeaderWidth(column.getHeaderValue(), column.getMinWidth()), width);
                }
                column.setPreferredWidth(width);
            }
        }

        /**
         * Starts at the column minimum and grows to the widest prepared renderer plus the
         * intercell spacing. It stops at the column maximum as soon as that is reached, since no
         * row can push it further.
         */
        private int getWidthBasedOnCellContent(TableColumn tableColumn, int column) {
            int maxWidth = tableColumn.getMaxWidth();
            int preferredWidth = tableColumn.getMinWidth();
            for (int row = 0; row < getRowCount(); row++) {
                TableCellRenderer cellRenderer = getCellRenderer(row, column);
                Component c = prepareRenderer(cellRenderer, row, column);
                preferredWidth = Math.max(preferredWidth, c.getPreferredSize().width + getIntercellSpacing().width);

                if (preferredWidth >= maxWidth) {  // We've exceeded the maximum width, no need to check other rows
                    preferredWidth = maxWidth;
                    break;
                }
            }

            return preferredWidth;
        }

        // Measures the header text with a dummy label using the table header font
        @Magic(type = MagicType.BLACK)
        private int hackForColumnHeaderWidth(Object headerValue, int defaultIfHackFails) {
            // Non-string headers fall back to the value the caller passes in, which is the column
            // minimum.
            if(!(headerValue instanceof String)) {
                return defaultIfHackFails;
            }

            // Target font is the header's font
            Font headFont = UIManager.getDefaults().getFont("TableHeader.font");

            // Create a dummy JLabel renderer
            JLabel renderer = new JLabel((String) headerValue);
            renderer.setFont(headFont);

            // Return the desired preferred width for current column
            return renderer.getPreferredSize().width + 10;
        }
    }

    /**
     * Every column reports PreviewCell as its class, so JTable picks the PreviewCellRenderer
     * registered for that class for every cell.
     */
    static class PreviewTableModel extends DefaultTableModel {
        //Override method to use renderer for column data
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return PreviewCell.class;
        }
    }

    /**
     * Column model that refuses any move into or out of the first lockedColumns positions.
     */
    static class PreviewTableColumnModel extends DefaultTableColumnModel {
        private int lockedColumns = 0;
        public PreviewTableColumnModel(int lockedColumns) {
            setLockedColumns(lockedColumns);
        }

        private void setLockedColumns(int lockedColumns) {
            this.lockedColumns = lockedColumns;
        }

        @Override
        public void moveColumn(int columnIndex, int newIndex) {
            // A move is rejected when either end is in the locked range. With 2 locked columns,
            // moving 3 to 1 is refused but moving 3 to 2 goes ahead. The rejection still fires
            // columnMoved with equal from and to indexes, so the listener can reset the header's
            // drag state.
            if(columnIndex < lockedColumns || newIndex < lockedColumns) {
                fireColumnMoved(new TableColumnModelEvent(this, columnIndex, columnIndex));
                return;
            }
            super.moveColumn(columnIndex, newIndex);
        }

        /**
         * On a rejected move (from equals to) this listener zeroes the header's drag offset so the
         * dragged column snaps back; it repaints the header after every move. The other callbacks
         * do nothing.
         */
        public static TableColumnModelListener createListener(PreviewTable previewTable) {
            return new TableColumnModelListener() {
                @Override
                @AhaMoment(Where.SHOWER)
                public void columnMoved(TableColumnModelEvent e) {
                    boolean columnNotChanged = e.getFromIndex() == e.getToIndex();
                    if(columnNotChanged) {
                        previewTable.getTableHeader().setDraggedDistance(0);
                    }
                    previewTable.getTableHeader().repaint(); //this triggers drag image repaint
                }
                @Override
                public void columnAdded(TableColumnModelEvent e) {

                }
                @Override
                public void columnRemoved(TableColumnModelEvent e) {

                }

                @Override
                public void columnMarginChanged(ChangeEvent e) {

                }

                @Override
                public void columnSelectionChanged(ListSelectionEvent e) {

                }
            };
        }
    }

    /**
     * One spreadsheet row prepared for display. It holds the raw values, the ordered cells, a
     * lookup from MetadataField to cell, the names of matching documents and one boolean per
     * evaluator.
     */
    static class PreviewEntry {
        private List<String> rowData;
        private MetadataField primaryField;
        private Vector<PreviewCell> cells;
        private Map<MetadataField, PreviewCell> cellsByField;
        private Map<PreviewEntryEvaluator, Boolean> evaluatorResults;
        private List<String> matchingDocumentNames;
        private String primaryValue;
        private boolean evaluated = false;
        /**
         * Each entry creates its own pair of internal fields for the document-name and reference
         * cells, and the evaluators look up those cells through the same entry's instances.
         */
        private MetadataField documentNameField =  MetadataField.forDocumentField(
                new DocumentField("", "", "internalDocName", Integer.class, false, false));
        private MetadataField spreadsheetRefField = MetadataField.forDocumentField(
                new DocumentField("", "", "internalSpreadsheetRef", Integer.class, false, false));

        /**
         * The evaluator map starts empty, so every isFlagged call reads false until evaluation
         * sets results.
         */
        public PreviewEntry(List<String> rowData, List<String> matchingDocumentNames, String primaryValue, MetadataField primaryField) {
            this.rowData = rowData;
            this.cells = new Vector<>();
            this.cellsByField = new HashMap<>();
            this.evaluatorResults = new HashMap<>();
            this.primaryValue = primaryValue;
            this.primaryField = primaryField;
            this.matchingDocumentNames = matchingDocumentNames;
        }

        /**
         * Maps exactly one field to the new cell.
         */
        public void addCell(PreviewCell cell, MetadataField field) {
            addCells(cell, Collections.singletonList(field));
        }

        /**
         * Appends the cell to the row and points it back at this entry, then maps every listed
         * field to it. A null list adds the cell with no mapping. A field already mapped in this
         * entry throws, and the cell has already been appended by then.
         */
        public void addCells(PreviewCell cell, List<MetadataField> cellFields) {
            cells.add(cell);
            cell.setEntry(this);
            if(cellFields != null) {
                cellFields.forEach(field -> {
                    if(cellsByField.containsKey(field)) {
                        throw new IllegalStateException("Cannot map same DocumentField '" + field.getCode() +  "' twice to the same cell!");
                    }
                    cellsByField.put(field, cell);
                });
            }
        }

        public void setEvaluatorResult(PreviewEntryEvaluator evaluator, boolean value) {
            evaluatorResults.put(evaluator, value);
        }

        public Vector<PreviewCell> getCells() {
            return cells;
        }

        public String getPrimaryValue() {
            return primaryValue;
        }

        /**
         * Null when no cell was mapped to the field, for instance an unmapped column in
         * spreadsheet mode.
         */
        public PreviewCell getCell(MetadataField metadataField) {
            return this.cellsByField.get(metadataField);
        }

        /**
         * Evaluators that never set a result read as not flagged.
         */
        public boolean isFlagged(PreviewEntryEvaluator evaluator) {
            return evaluatorResults.getOrDefault(evaluator, false);
        }

        public MetadataField getPrimaryField() {
            return primaryField;
        }

        public List<String> getMatchingDocumentNames() {
            return matchingDocumentNames;
        }

        public List<String> getRowData() {
            return rowData;
        }

        void markEvaluated() {
            this.evaluated = true;
        }

        public boolean isEvaluated() {
            return evaluated;
        }

        /**
         * Tags every cell with the evaluator so the renderer formats the whole row with it; a
         * later call from another evaluator replaces the tag.
         */
        public void applyEvaluatorToCells(PreviewEntryEvaluator evaluator) {
            getCells().forEach(cell -> cell.setEvaluator(evaluator));
        }
    }

    /**
     * Display state of one table cell: its text, the evaluator that formats it (null for plain
     * cells), and the flag, icon, reasons and tooltip that evaluator may set.
     */
    static class PreviewCell {
        private PreviewEntry entry;
        private String text;
        /**
         * For overwritten cells this holds the document's current value, which VALUE_OVERWRITTEN
         * shows in its tooltip.
         */
        private String tooltip = "";
        private boolean flagged = false;
        private Icons icon = null;
        /**
         * Starts as an empty list, so formatting can test its size without a null check.
         */
        private List<String> reasons = Collections.emptyList();
        private PreviewEntryEvaluator evaluator;

        /**
         * Private, so only code inside MetadataPreviewPanel creates cells.
         */
        private PreviewCell(String text) {
            this.text = text;
        }

        private void setEntry(PreviewEntry entry) {
            this.entry = entry;
        }

        public String getText() {
            return text;
        }

        public PreviewEntry getEntry() {
            return this.entry;
        }

        public List<String> getReasons() {
            return reasons;
        }

        public String getTooltip() {
            return tooltip;
        }

        public void setTooltip(String tooltip) {
            this.tooltip = tooltip;
        }

        public void setReasons(List<String> reasons) {
            this.reasons = reasons;
        }

        public void setEvaluator(PreviewEntryEvaluator evaluator) {
            this.evaluator = evaluator;
        }

        public PreviewEntryEvaluator getEvaluator() {
            return evaluator;
        }

        public boolean isFlagged() {
            return this.flagged;
        }

        public void setFlagged(boolean isFlagged) {
            this.flagged = isFlagged;
        }

        public Icons getIcon() {
            return icon;
        }

        public void setIcon(Icons icon) {
            this.icon = icon;
        }
    }

    /**
     * Renders each PreviewCell as a fresh GLabel. Cells with an evaluator take their colours, text
     * and tooltip from it; other cells get plain text with alternating row shading, and selection
     * changes the colours in both cases.
     */
    static class PreviewCellRenderer implements TableCellRenderer {
        private static final Color SELECTED_BACKGROUND = new Color(10, 53, 120);
        private static final Color EVEN_ROW_BACKGROUND = Color.WHITE;
        private static final Color ODD_ROW_BACKGROUND = new Color(240, 240, 240);

        /**
         * Cached on first use and null until isHighDpi runs.
         */
        private static Boolean highDpi;

        /**
         * Detects a high DPI Windows display; always false when running tests.
         */
        static boolean isHighDpi() {
            // Computed once; later calls return the cached value even if the display changes.
            if(highDpi == null) {
                if(TestGeneious.isRunningTest()) {
                    highDpi = false;
                }
                else {
                    highDpi = SystemUtilities.isWindows() && SystemUtilities.getHighDPIScale((Graphics2D) GuiUtilities.getMainFrame().getGraphics()) > 1;
                }
            }
            return highDpi;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            if(!(table instanceof PreviewTable)) {
                throw new IllegalStateException("PreviewEntryRenderer only applies to MetadataPreviewPanel.PreviewTable!");
            }
            // Only the last locked column gets the divider border. With 2 locked columns in RESULT
            // mode that is column 1; with 0 locked columns the index is -1, so no column gets it.
            boolean isLockedColumn = column == ((PreviewTable) table).previewMode.getLockedColumnCount() - 1;
            PreviewCell cell = (PreviewCell) value;
            // An absent cell is drawn as "ERROR" instead of throwing.
            if(Objects.isNull(cell)) {
                return new GLabel("ERROR");
            }
            GLabel label = new GLabel();
            label.setBorder(createCellBorder(isLockedColumn, isSelected));
            label.setOpaque(true);
            PreviewEntryEvaluator evaluator = cell.getEvaluator();
            if (evaluator != null) {
                // The evaluator sets colours, text and tooltip; the steps below add bold, an icon
                // and the selection colours on top.
                label = evaluator.formatCellComponent(label, cell);
                // Flagged cells, the ones holding a specific error, are shown in bold.
                if(cell.isFlagged()) {
                    Font font = label.getFont();
                    label.setFont(font.deriveFont(Font.BOLD));
                }
                if (cell.getIcon() != null) {
                    label.setIcon(cell.getIcon().getIcon16());
                }
                Color fg = label.getForeground();
                Color bg = label.getBackground();
                // Selection swaps foreground and background so the evaluator's colours stay
                // visible; pale-on-dark text becomes dark-on-pale and back.
                if (isSelected) {
                    Color newBg = new Color(bg.getRGB());
                    bg = fg;
                    fg = newBg;
                }
                label.setForeground(fg);
                label.setBackground(bg);
            } else {
                // Cells without an evaluator show plain text: black on alternating shading, or
                // white on the selection colour.
                label.setText(cell.getText());
                label.setForeground(isSelected ? Color.WHITE : Color.BLACK);
                label.setBackground(getBackgroundColor(isSelected, row));
            }
            // Runs for both branches, so every rendered cell gets the same widening on high DPI
            // displays.
            applyHighDpiSize(label);
            return label;
        }

        /**
         * Pads each cell by 3 px top and bottom and 5 px at the sides. Locked-column cells add a 2
         * px right edge, which is white when selected so it shows against the selection colour.
         */
        private Border createCellBorder(boolean isLockedColumn, boolean isSelected) {
            Border emptyBorder = BorderFactory.createEmptyBorder(3, 5,3, 5);
            Border border = emptyBorder;
            if(isLockedColumn) {
                Border underline = BorderFactory.createMatteBorder(0, 0, 0, 2, isSelected ? Color.WHITE : Color.BLACK);
                border = BorderFactory.createCompoundBorder(underline, emptyBorder);
            }
            return border;
        }

        private static void applyHighDpiSize(JLabel label) {
            if (isHighDpi()) {
                // widen the label slightly on high DPI displays
                Dimension d = label.getPreferredSize();
                label.setPreferredSize(new Dimension(d.width + 5, d.height));
            }
        }

        private Color getBackgroundColor(boolean isSelected, int row) {
            if(isSelected) {
                return SELECTED_BACKGROUND;
            }
            else {
                // Row 0 is white, row 1 light grey, row 2 white again, and so on.
                boolean isEvenRow = (row % 2) == 0;
                return isEvenRow ? EVEN_ROW_BACKGROUND : ODD_ROW_BACKGROUND;
            }
        }
    }

    /**
     * The {@link PreviewMode} is used to generate content within the {@link PreviewTable} and its {@link PreviewEntry}s and {@link PreviewCell}s.
     */
    enum PreviewMode {
        /**
         * Shows one row per spreadsheet row as the import will apply it: the matched document
         * name, the reference value and then each mapped field's value. The first two columns are
         * locked.
         */
        RESULT() {
            @Override
            protected List<String> generateTableColumnHeaderText(final boolean topRowIsHeader, PreviewEntry firstRowCells, @SuppressWarnings("unused") PreviewTableModel model, ColumnMapping columnMapping) {
                List<String> headers = new ArrayList<>();

                headers.add("Document Name");

                String primaryFieldName = columnMapping.getPrimaryField().getName();
                String primaryFieldValue = columnMapping.pickValue(firstRowCells.getRowData());
                headers.add(primaryFieldName + " (" + primaryFieldValue + ")");

                columnMapping.getMappedFields().forEach(field -> headers.add(field.getName()));

                return headers;
            }

            @SuppressWarnings("unchecked")
            @Override
            PreviewEntry generatePreviewEntry(List<String> rowData, List<String> associatedFiles, ColumnMapping mapping) {

                // The reference value picked from the row is both the entry's primary value and
                // the text of the second cell.
                String spreadsheetRef = mapping.pickValue(rowData);
                MetadataField spreadsheetRefField = mapping.getPrimaryField();
                int matchingDocumentsCount = associatedFiles.size();

                PreviewEntry entry = new PreviewEntry(rowData, associatedFiles, spreadsheetRef, spreadsheetRefField);

                // The cell text depends on the match count. One match shows that document's
                // trimmed name, several show a count such as " (3 matches)", and none shows " ( no
                // match )".
                String matchedFilesText;
                if(matchingDocumentsCount == 1) {
                    matchedFilesText = associatedFiles.get(0).trim();
                }
                else if(matchingDocumentsCount > 1) {
                    matchedFilesText = " (" + matchingDocumentsCount + " matches)";
                }
                else {
                    matchedFilesText = " ( no match )";
                }
                // Cell order must line up with the heading order built above: name, reference,
                // then mapped fields in the same iteration order.
                entry.addCell(new PreviewCell(matchedFilesText), entry.documentNameField);
                entry.addCell(new PreviewCell(spreadsheetRef), entry.spreadsheetRefField);
                Set<MetadataField> fields = mapping.getMappedFields();
                for(MetadataField field : fields) {
                    // Each mapped field takes the value at its mapped column index in the row.
                    String rowValue = rowData.get(mapping.getColumn(field));
                    entry.addCell(new PreviewCell(rowValue), field);
                }

                return entry;
            }

            @Override
            int getLockedColumnCount() {
                // The document name and reference columns stay fixed, and the renderer draws its
                // divider after column 1.
                return 2;
            }

            @Override
            public String getHelpMessage() {
                return "The <b>Result Preview</b> tab in this table shows the metadata values that will be applied to the documents, as well as any rows in the spreadsheet that do not have a matching document. To view the content of your CSV/TSV file, select the <b>Spreadsheet</b> tab.";
            }
        },
        /**
         * Shows the raw spreadsheet, one cell per column, with no locked columns.
         */
        SPREADSHEET_DATA() {
            @Override
            List<String> generateTableColumnHeaderText(final boolean topRowIsHeader, PreviewEntry firstRowCells, @SuppressWarnings("unused") PreviewTableModel model, ColumnMapping columnMapping) {
                List<String> headers = new ArrayList<>();

                // Headings are either the header entry's own cell texts or "Column 1", "Column 2"
                // and so on, for as many cells as the first entry has.
                if(topRowIsHeader) {
                    headers.addAll(firstRowCells.getCells().stream().map(PreviewCell::getText).collect(Collectors.toList()));
                }
                else {
                    for(int i = 0; i < firstRowCells.getCells().size(); i++) {
                        headers.add("Column " + (i + 1));
                    }
                }

                return headers;
            }

            @Override
            PreviewEntry generatePreviewEntry(List<String> rowData, List<String> associatedFiles, ColumnMapping mapping) {
                String primaryValue = mapping.pickValue(rowData);
                PreviewEntry entry = new PreviewEntry(rowData, associatedFiles, primaryValue, mapping.getPrimaryField());

                // The counter advances in step with i, so it always equals the current column
                // index.
                AtomicInteger mappedColumnIndex = new AtomicInteger(0);
                int primaryColumn = mapping.getPrimaryColumn();

                int rowColumns = rowData.size();
                for(int i = 0; i < rowColumns; i++) {
                    String cellText = rowData.get(i);
                    // Fields mapped to this column are attached to its cell. The primary column
                    // also gets the entry's internal reference field, so VALUE_ERROR can find that
                    // cell by it.
                    List<MetadataField> columnFields = mapping.getFieldsForColumn(mappedColumnIndex.get());
                    if(i == primaryColumn) {
                        columnFields.add(entry.spreadsheetRefField);
                    }
                    entry.addCells(new PreviewCell(cellText), columnFields);
                    mappedColumnIndex.incrementAndGet();
                }
                return entry;
            }

            @Override
            int getLockedColumnCount() {
                return 0;
            }

            @Override
            public String getHelpMessage() {
                return "The <b>Spreadsheet</b> tab in this table shows the data from your input spreadsheet. For a preview of what will be imported onto documents from Geneious, select the <b>Result Preview</b> tab. ";
            }
        };

        @Nonnull
        abstract List<String> generateTableColumnHeaderText(final boolean topRowIsHeader, PreviewEntry firstRowCells, @Nonnull PreviewTableModel model, @Nonnull ColumnMapping columnMapping);

        @Nonnull
        abstract PreviewEntry generatePreviewEntry(@Nonnull List<String> rowData, @Nonnull List<String> associatedFiles, @Nonnull ColumnMapping mapping);

        /**
         * Default of no locked columns; RESULT overrides it.
         */
        int getLockedColumnCount() {
            return 0;
        }

        /**
         * Null means the mode has no help text of its own, and the help button then shows only the
         * common text.
         */
        public String getHelpMessage() {
            return null;
        }

        public final String getCommonHelpMessage() {
            return "Use the checkbox below the table to specify whether your spreadsheet includes " +
                    "a header row or not." +
                    "<br /><br />" +
                    "<b>Show (Filter Checkboxes)</b>" +
                    "<br />Four checkboxes filter which rows are visible in the preview table. " +
                    "<br /><br />These filters do not affect the import operation - all matching spreadsheet " +
                    "rows will be imported (according to the Metadata Mapping) irrespective of whether they are " +
                    "currently showing in the preview table." +
                    "<br /><br />" +
                    "<b>Notifications and Errors</b>" +
                    "<br />Colors are used to highlight information about the import. " +
                    "Hover your mouse over a coloured value for more information about the notification or error." +
                    "<br /><br />" +
                    "<b>Blue:</b> The spreadsheet row does not match any documents in the selected folder." +
                    "<br />Check that the correct Geneious field and spreadsheet column has been selected for matching, and " +
                    "ensure that corresponding match values are identical in the Geneious field and spreadsheet cell.  Note " +
                    "that match values are case sensitive." +
                    "<br /><br />" +
                    "<b>Yellow with Asterisk:</b> The Metadata field in Geneious already contains data, which will be overwritten on import." +
                    "<br />The preview shows the new value that will be imported from the spreadsheet. To see the old value, hover your " +
                    "mouse over the cell. Once metadata has been imported it cannot be undone and any overwritten data will be lost." +
                    "<br /><br />" +
                    "<b>Red with Warning Icon:</b> There is an error with a value which will prevent import from proceeding." +
                    "<br/>Details of the error can be seen by hovering the mouse over the cell.  Errors will occur when:" +
                    "<br /><br />1. Multiple Geneious documents in the selected folder match a row in the spreadsheet column to match by" +
                    "<br /><br />2. Multiple spreadsheet rows contain an identical value in the column being used to match by" +
                    "<br /><br />3. Spreadsheet values do not meet metadata constraints for the field they are being imported to" +
                    "<br /><br />For example, if a metadata type has been set up with a field requiring a number between 1 and 10, " +
                    "any non-numeric value, or a number outside 1 - 10 would cause an error. Metadata constraints can be viewed " +
                    "or edited via <b>Edit Metadata Types</b> in the <b>Info</b> tab of any document.";
        }
    }


    /**
     * The {@link PreviewEntryEvaluator} is used to analyse the content of a {@link PreviewCell}
     * and respond accordingly.
     * <br><br>
     * Used specifically for formatting visuals for cell content and optionally reporting on the amount of data that is affected by this evaluation
     * <br><br>
     * On an individual cell level, when an {@link PreviewEntryEvaluator} is applied to the cell ({@link PreviewCell#setEvaluator(PreviewEntryEvaluator)}),
     * the {@link PreviewEntryEvaluator#formatCellComponent(GLabel, PreviewCell)} method will be used to generate content for
     * the cell area. If the evaluator has no effect on the content of the cell, it should not modify it in any way.
     *  <br><br>
     * At the cell-entry-dataset level, when {@link PreviewEntryEvaluator#evaluateAndUpdateEntryData(PreviewEntry, PreprocessResult)} is called,
     * it should evaluate and flag if the {@link PreviewCell PreviewCell/s} in each {@link PreviewEntry}
     * will be affected by this evaluation. The number of effected entries can then be reported in the evaluator panel.
     */
    @SuppressWarnings("WeakerAccess")
    enum PreviewEntryEvaluator {
        /**
         * Flags an entry when its primary value has at least one associated row in the
         * preprocessed data. It never changes cell formatting.
         */
        DOCUMENT_MATCH() {
            @Override
            public void evaluateAndUpdateEntryData(PreviewEntry entry, PreprocessResult data) {
                // An entry with zero associated rows is left unflagged here.
                entry.setEvaluatorResult(this, data.getRowForReference(entry.getPrimaryValue()).size() >= 1);
            }

            @Override
            GLabel formatCellComponent(GLabel label, PreviewCell labelCell) {
                return label;
            }

            @Override
            public void formatFilterOption(PreviewMode mode, GPanel componentPanel, int entriesCounted) {
                componentPanel.add(new GLabel(entriesCounted + " Matched " + maybePlural("row", entriesCounted != 1)));
            }
        },
        /**
         * An entry counts as matched only when its primary value is absent from the lookup keys
         * and still yields associated rows. Every other entry is flagged, and all its cells are
         * tagged for this evaluator's colouring.
         */
        DOCUMENT_UNMATCH() {
            @Override
            public void evaluateAndUpdateEntryData(PreviewEntry entry, PreprocessResult data) {
                String primaryValue = entry.getPrimaryValue();
                boolean foundMatch = !data.getLookupKeys().contains(primaryValue) && data.getRowForReference(primaryValue).size() != 0;
                if(!foundMatch) {
                    entry.applyEvaluatorToCells(this);
                }
                entry.setEvaluatorResult(this, !foundMatch);
            }

            private final Color ENTRY_HAS_NO_MATCHING_DOCUMENT_TEXT_COLOR = new Color(0, 92, 179);
            private final Color ENTRY_HAS_NO_MATCHING_DOCUMENT_BACKGROUND_COLOR = new Color(204, 230, 255);


            @Override
            GLabel formatCellComponent(GLabel label, PreviewCell labelCell) {
                // Adds italic text and a tooltip that names the primary field and the value for
                // which no document was found.
                label.setForeground(ENTRY_HAS_NO_MATCHING_DOCUMENT_TEXT_COLOR);
                label.setBackground(ENTRY_HAS_NO_MATCHING_DOCUMENT_BACKGROUND_COLOR);
                label.setText(labelCell.getText());
                Font font = label.getFont();
                label.setFont(font.deriveFont(Font.ITALIC));
                label.setToolTipText("<html>A document that has a '" + labelCell.getEntry().getPrimaryField().getName() + "' field value of '" + labelCell.getEntry().getPrimaryValue() + "' cannot be found.</html>");
                return label;
            }

            @Override
            public void formatFilterOption(PreviewMode mode, GPanel componentPanel, int entriesCounted) {
                componentPanel.add(new GLabel(entriesCounted + " Unmatched " + maybePlural("row", entriesCounted != 1)));
            }
        },
        /**
         * Flags a row with several matching documents, with a primary value that data.hasReference
         * reports, or with a value that fails parsing or its field's constraints. Rows already
         * flagged as unmatched are skipped, so their result stays unset and reads false.
         */
        VALUE_ERROR() {
            @Override
            public void evaluateAndUpdateEntryData(PreviewEntry entry, PreprocessResult data) {
                if(entry.isFlagged(DOCUMENT_UNMATCH)) {
                    //there's already a problem - don't double up
                    return;
                }

                // Reset to false first; any invalidateEntry call below sets it back to true.
                entry.setEvaluatorResult(this, false);
                evaluateMultipleMatchingDocuments(entry);
                evaluateDuplicatedRowsInSpreadsheet(entry, data);
                evaluateValueConstraintViolations(entry, data);
            }

            private void evaluateDuplicatedRowsInSpreadsheet(PreviewEntry entry, PreprocessResult data) {
                // When hasReference is true, the reference cell is found by the internal field
                // that the mode attached to it.
                boolean multipleRefsInSpreadsheet = data.hasReference(entry.getPrimaryValue());
                if(multipleRefsInSpreadsheet) {
                    String primaryValue = entry.getPrimaryValue();
                    invalidateEntry(entry, entry.getCell(entry.spreadsheetRefField), Collections.singletonList("There are multiple references of '" + primaryValue + "' in the spreadsheet."));
                }
            }

            private void evaluateMultipleMatchingDocuments(PreviewEntry entry) {
                // Only more than one match raises an error here; zero matches are left to the
                // other evaluators.
                if (entry.getMatchingDocumentNames().size() != 1) {
                    String spreadsheetRef = entry.getPrimaryValue();
                    int multipleMatchesCount = entry.getMatchingDocumentNames().size();
                    String spreadsheetRefName = entry.getPrimaryField().getName();
                    if (multipleMatchesCount > 1) {
                        String reason = String.format("%d documents have a '%s' value of '%s'", multipleMatchesCount, spreadsheetRefName, spreadsheetRef);
                        invalidateEntry(entry, entry.getCell(entry.documentNameField), Collections.singletonList(reason));
                    }
                }
            }

            private void evaluateValueConstraintViolations(PreviewEntry entry, PreprocessResult data) {
                // Without exactly one matching document, no values are checked at all, so such
                // rows show only match-related errors.
                if(entry.getMatchingDocumentNames().size() != 1) {
                    //value constraints are only checked when there's one single matching doc
                    return;
                }

                ColumnMapping mapping = data.getMapping();
                for(MetadataField field : mapping.getMappedFields()) {
                    PreviewCell cell = entry.getCell(field);
                    if(Objects.isNull(cell)) {
                        continue;
                    }

                    String cellValue = cell.getText();
                    ImportOptions.ValueInterpreter interpreter = mapping.getOption(field);
                    try {
                        // The cell text is parsed with the field's interpreter and then validated,
                        // and each violation message becomes a reason on the cell. A parse failure
                        // contributes its message as the single reason.
                        List<String> violations = field.validate(interpreter.parse3(cellValue));
                        if(violations.size() > 0) {
                            invalidateEntry(entry, cell, violations);
                        }
                    } catch (ImportParseException e) {
                        List<String> violations = Collections.singletonList(e.getMessage());
                        invalidateEntry(entry, cell, violations);
                    }
                }
            }

            // Tags every cell of the row with VALUE_ERROR so the whole row is coloured. Only the
            // cell equal to primaryErrorCell gets the warning icon, bold flag and reasons, and a
            // null cell leaves none flagged. A second call for the same cell replaces its earlier
            // reasons.
            void invalidateEntry(PreviewEntry entry, @Nullable PreviewCell primaryErrorCell, List<String> reasons) {
                entry.getCells().forEach(cell -> {
                    if(cell.equals(primaryErrorCell)) {
                        cell.setIcon(StandardIcons.warning.getIcons());
                        cell.setFlagged(true);
                        cell.setReasons(reasons);
                    }
                    cell.setEvaluator(this);
                    entry.setEvaluatorResult(this, true); //invalidates the entire row
                });
            }

            private final Color CELL_VALUE_FORMAT_INVALID_TEXT_COLOR = new Color(204, 0, 0);
            private final Color CELL_VALUE_FORMAT_INVALID_BACKGROUND_COLOR = new Color(255, 230, 230);


            @Override
            GLabel formatCellComponent(GLabel label, PreviewCell labelCell) {
                // Cells with reasons list each one as " - reason" in the tooltip; the other cells
                // in the row point the user to the cells with warning icons.
                StringBuilder reasons = new StringBuilder();
                String tooltipString;
                if(labelCell.getReasons().size() > 0) {
                    labelCell.getReasons().forEach(reason -> reasons.append(" - ").append(reason).append("<br />"));
                    tooltipString = "<html>This value is invalid for the following reasons:<br />" + reasons + "</html>";
                }
                else {
                    tooltipString = "<html>Mouse over cells with warning icons for more information.</html>";
                }
                label.setForeground(CELL_VALUE_FORMAT_INVALID_TEXT_COLOR);
                label.setBackground(CELL_VALUE_FORMAT_INVALID_BACKGROUND_COLOR);
                label.setText(labelCell.getText());
                label.setToolTipText(tooltipString);
                return label;
            }

            @Override
            public void formatFilterOption(PreviewMode mode, GPanel componentPanel, int entriesCounted) {
                // Wording depends on the mode: 2 in RESULT gives "2 Errors will cause import
                // failure", and 1 in SPREADSHEET_DATA gives "1 Row will cause import error".
                final boolean isPlural = entriesCounted != 1;
                final String prefix = entriesCounted + " ";
                String filterText;
                switch (mode) {
                    case RESULT:
                        filterText = prefix + maybePlural("Error", isPlural) + " will cause import failure";
                        break;
                    case SPREADSHEET_DATA:
                        filterText = prefix + maybePlural("Row", isPlural) + " will cause import " + maybePlural("error", isPlural);
                        break;
                    default:
                        throw new NotImplementedException();
                }
                GLabel text = new GLabel();
                text.setText(filterText);
                text.setForeground(entriesCounted > 0 ? CELL_VALUE_FORMAT_INVALID_TEXT_COLOR : Color.BLACK);
                componentPanel.add(text);
                // The warning icon and its spacer appear only when at least one row has an error.
                if(entriesCounted > 0) {
                    componentPanel.add(Box.createHorizontalStrut(5));
                    componentPanel.add(new GLabel(IconUtilities.getIcons("warning16.png").getIcon16()));
                }
            }
        },
        /**
         * Flags a row with exactly one matching document when at least one mapped value would
         * change a field on that document.
         */
        VALUE_OVERWRITTEN() {
            @Override
            public void evaluateAndUpdateEntryData(PreviewEntry entry, PreprocessResult data) {
                boolean valueOverwritten = false;

                if (entry.getMatchingDocumentNames().size() != 1) {
                    entry.setEvaluatorResult(this, false);
                    return;
                }

                String spreadsheetValue = entry.getPrimaryValue();
                // The first document stored for the primary value is taken as the match, and the
                // cast expects an AnnotatedPluginDocument.
                AnnotatedPluginDocument matchingDocument = (AnnotatedPluginDocument) data.getDocuments(spreadsheetValue).get(0);
                List<MetadataField> fieldsToOverwrite = getListOfFieldsOverwritten(data, entry, matchingDocument);
                if(fieldsToOverwrite.size() > 0) {
                    updateOverwrittenFieldCells(entry, fieldsToOverwrite, matchingDocument);
                    valueOverwritten = true;
                }

                entry.setEvaluatorResult(this, valueOverwritten);
            }

            private final Color CELL_VALUE_OVERWRITTEN_TEXT_COLOR = new Color(204, 139, 0);
            private final Color CELL_VALUE_OVERWRITTEN_BACKGROUND_COLOR = new Color(255, 239, 206);


            @Override
            GLabel formatCellComponent(GLabel label, PreviewCell labelCell) {
                label.setForeground(CELL_VALUE_OVERWRITTEN_TEXT_COLOR);
                label.setBackground(CELL_VALUE_OVERWRITTEN_BACKGROUND_COLOR);
                // The trailing asterisk matches the one the filter label shows next to its count.
                label.setText(labelCell.getText() + "*");
                Font font = label.getFont();
                label.setFont(font.deriveFont(Font.BOLD));
                label.setToolTipText("<html>This field currently has another value,<br />" +
                        "It will be overwritten by the new value shown here.<br /><br />Current Value: " +
                        labelCell.getTooltip() + "<br />" +
                        "New Value: " + labelCell.getText() + "</html>");
                return label;
            }

            // Lists the mapped fields whose parsed row value differs from the document's, as
            // isChanged decides, skipping cells already tagged VALUE_ERROR. A parse failure here
            // is treated as a broken invariant, since unparsable values were tagged VALUE_ERROR
            // earlier in the run.
            private List<MetadataField> getListOfFieldsOverwritten(PreprocessResult data, PreviewEntry entry, AnnotatedPluginDocument matchingDocument) {
                ColumnMapping mapping = data.getMapping();
                Set<MetadataField> mappedFields = mapping.getMappedFields();

                List<MetadataField> fieldsToOverwrite = new ArrayList<>();
                for(MetadataField mappedField : mappedFields) {
                    int rowValueIndex = mapping.getColumn(mappedField);

                    // An error takes priority, so overwrite colouring never hides the error
                    // colouring on that cell.
                    if(entry.getCell(mappedField).getEvaluator() == VALUE_ERROR) {
                        //invalid entry (error), nothing to overwrite
                        continue;
                    }
                    String rawValue = entry.getRowData().get(rowValueIndex);
                    try {
                        Object value = mapping.getOption(mappedField).parse3(rawValue);
                        if (mappedField.isChanged(matchingDocument, value)) {
                            fieldsToOverwrite.add(mappedField);
                        }
                    } catch(ImportParseException e) {
                        throw new IllegalStateException("Invalid cell value detected during overwrite evaluation. Cell should have been invalidated prior to checking overwrites!");
                    }
                }

                return fieldsToOverwrite;
            }

            private void updateOverwrittenFieldCells(PreviewEntry entry, List<MetadataField> overwrittenFields, AnnotatedPluginDocument matchingDocument) {
                for(MetadataField field : overwrittenFields) {
                    PreviewCell cell = entry.getCell(field);
                    if(Objects.isNull(cell)) {
                        continue;
                    }
                    updateOverwrittenFieldCell(cell, field, matchingDocument);
                }
            }

            // A field whose current value is null leaves its cell untagged, though it still counts
            // toward the row being flagged.
            private void updateOverwrittenFieldCell(PreviewCell cell, MetadataField overwrittenField, AnnotatedPluginDocument matchingDocument) {
                Object currentValue = overwrittenField.getValue(matchingDocument);
                if(Objects.isNull(currentValue)) {
                    return;
                }

                cell.setTooltip(currentValue.toString());
                cell.setEvaluator(this);
            }

            // Builds an HTML label; a coloured asterisk matching the cell marker is appended only
            // when the count is above zero. For example, 3 in RESULT reads "3 Metadata values will
            // be overwritten *".
            @Override
            public void formatFilterOption(PreviewMode mode, GPanel componentPanel, int entriesCounted) {
                String valueOverwrittenText = "<html>" + entriesCounted + " ";
                boolean isPlural = entriesCounted != 1;
                String rest;
                switch (mode) {
                    case RESULT:
                        rest = "Metadata " + maybePlural("value", isPlural) + " will be overwritten";
                        break;
                    case SPREADSHEET_DATA:
                        rest = maybePlural("Row", isPlural) + " will overwrite metadata fields";
                        break;
                    default:
                        throw new NotImplementedException();
                }
                GLabel label = new GLabel();
                if(entriesCounted > 0) {
                    rest += " <b><span style=\"color:rgb(204, 139, 0)\">*</span></b>";
                }
                label.setText(valueOverwrittenText + rest + "</html>");
                componentPanel.add(label);
            }
        }
        ;

        /**
         * Sets this evaluator's result on the entry and may tag cells; it is called once per
         * entry, in enum order.
         */
        abstract void evaluateAndUpdateEntryData(PreviewEntry entry, PreprocessResult data);

        /**
         * Styles a label for a cell tagged with this evaluator; the renderer then applies bold,
         * the icon and the selection colours.
         */
        abstract GLabel formatCellComponent(GLabel label, PreviewCell labelCell);

        /**
         * Appends a plain "s", so ("row", true) gives "rows" and ("row", false) gives "row".
         */
        String maybePlural(String word, boolean isPlural) {
            return isPlural ? word + "s" : word;
        }

        /**
         * Adds the count text for this evaluator's checkbox row; each child added here is made to
         * toggle the checkbox when pressed.
         */
        public abstract void formatFilterOption(PreviewMode mode, GPanel componentPanel, int entriesCounted);
    }
}
