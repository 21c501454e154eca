/*
 * Builds the metadata import preview: a table of spreadsheet rows, shown either as raw spreadsheet
 * data or as the result to be applied to matched documents, with colour-coded flags and filter
 * checkboxes below it. The caller first turns a PreprocessResult into a PreviewModel with
 * generatePreviewEntryData. There PreviewGenerator builds one PreviewEntry per row through the
 * PreviewMode, runs each PreviewEntryEvaluator over it in enum order, and counts the flags,
 * skipping a header row. generatePreviewTableContent then writes those counts into the checkbox
 * labels and has PreviewTable fill a fresh table model with the entries flagged by a checked
 * evaluator. Toggling a checkbox re-filters the stored entries without evaluating them again, and
 * CellRenderer draws each PreviewCell using the evaluator last set on it. The firstRowIsHeader
 * flag, set by both generating methods, is shared with the table and decides whether row zero
 * becomes the headings.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.laf.UI;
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

/**
 * Swing panel with the preview table in the centre and the filter/options strip at the bottom.
 * setTableAreaComponent swaps the centre slot between the table's scroll pane and message panels.
 * The inner non-static classes PreviewTable and EvaluatorAndOptionsPanel read this instance's
 * firstRowIsHeader, previewTable and evaluatorAndOptionsPanel.
 */
@SuppressWarnings({"RedundantThrows", "RedundantThrowsDeclaration"})
final class MetadataPreviewPanel extends JPanel {
    private final PreviewMode previewMode;
    private final PreviewGenerator generator;
    private final PreviewTable previewTable;
    private final JScrollPane previewTableScrollPane;
    private final EvaluatorAndOptionsPanel evaluatorAndOptionsPanel;
    // Whether row zero holds headings. Both generate methods write it and
    // PreviewTable.populateTable reads it, so it must be set before the table is populated.
    private boolean firstRowIsHeader;

    // Builds the generator, table and options strip for one fixed mode. importOptions may be null,
    // in which case the header-row checkbox listener does nothing.
    public MetadataPreviewPanel(@Nonnull PreviewMode previewMode, @Nullable MetadataImportOptions importOptions) {
        setPreferredSize(new Dimension(700, 400));
        setLayout(new BorderLayout());
        setOpaque(false);

        this.previewMode = previewMode;
        generator = new PreviewGenerator(previewMode);

        previewTable = new PreviewTable(previewMode);
        // Columns keep their computed preferred widths, and the scroll pane scrolls sideways
        // instead of squeezing them into the visible width.
        previewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        previewTableScrollPane = new JScrollPane(previewTable);
        this.add(previewTableScrollPane, BorderLayout.CENTER);

        evaluatorAndOptionsPanel = new EvaluatorAndOptionsPanel(previewMode, importOptions);
        add(evaluatorAndOptionsPanel, BorderLayout.SOUTH);
    }

    // First stage: evaluates every row into a PreviewModel without touching the Swing table. It
    // also records the header choice that the table uses in generatePreviewTableContent.
    PreviewModel generatePreviewEntryData(PreprocessResult result, boolean useFirstRowAsHeading) {
        this.firstRowIsHeader = useFirstRowAsHeading;
        return generator.generate(result, useFirstRowAsHeading);
    }

    // Second stage: refreshes the per-evaluator counts beside the filter checkboxes, then rebuilds
    // the table with only the rows flagged by at least one checked evaluator. Last, it puts the
    // scroll pane back in case a placeholder or error panel had replaced it.
    void generatePreviewTableContent(PreviewModel generatorResult, ColumnMapping columnMapping, boolean useFirstRowAsHeading) {
        this.firstRowIsHeader = useFirstRowAsHeading;
        evaluatorAndOptionsPanel.updateEvaluatorStates(generatorResult);

        List<PreviewEntryEvaluator> appliedEvaluators = evaluatorAndOptionsPanel.getAppliedEvaluators();
        previewTable.generateEntries(generatorResult, columnMapping, appliedEvaluators);

        setTableAreaComponent(previewTableScrollPane);
    }

    // Replaces the table area with a white panel holding one message. The table keeps its contents
    // and returns on the next generatePreviewTableContent.
    void showPlaceholderComponent(String message) {
        GPanel scrollPanelContents = new GPanel();
        scrollPanelContents.setBackground(Color.WHITE);
        scrollPanelContents.add(new GLabel(message));
        setTableAreaComponent(scrollPanelContents);
    }

    public void showErrorComponent() {
        GPanel content = new GPanel();
        content.setBackground(Color.WHITE);
        content.add(new GLabel("Invalid match criteria"));
        setTableAreaComponent(content);
    }

    // Swaps whatever sits in the BorderLayout centre for the given component, copying the
    // component's current size into its preferred size. BorderLayout stretches the centre
    // component over the free space anyway. revalidate and repaint make Swing lay out and draw the
    // change after the remove and add.
    private void setTableAreaComponent(JComponent component) {
        BorderLayout layout = (BorderLayout) getLayout();
        Component tableArea = layout.getLayoutComponent(BorderLayout.CENTER);

        int width = component.getWidth();
        int height = component.getHeight();
        remove(tableArea);

        component.setPreferredSize(new Dimension(width, height));
        add(component, BorderLayout.CENTER);

        revalidate();
        repaint();
    }

    // Decides how a spreadsheet row becomes table cells and headings: RESULT shows the outcome per
    // document with two locked leading columns, and SPREADSHEET_DATA shows the raw row. Headings
    // and cells come from separate methods, so their column orders must stay in step.
    enum PreviewMode {
        RESULT {
            @Override
            protected List<String> generateTableColumnHeaderText(boolean useFirstRowAsHeader, PreviewEntry headerEntry, @Nonnull PreviewTableModel tableModel, @Nonnull ColumnMapping columnMapping) {
                // Headings follow the cell order of generatePreviewEntry: document name, match
                // column, then one heading per mapped field. The match heading shows the match
                // value read from headerEntry's row; for example, match field Name with header-row
                // value SampleID gives 'Name (SampleID)'.
                List<String> columnHeaders = new ArrayList<>();

                columnHeaders.add("Document Name");
                String value = columnMapping.getMatchValue(headerEntry.getRowData());
                columnHeaders.add(columnMapping.getMatchField().getName() + " (" + value + ")");

                columnMapping.getFields().forEach(field ->
                    columnHeaders.add(field.getName())
                );

                return columnHeaders;
            }

            @Override
            @Nonnull
            PreviewEntry generatePreviewEntry(@Nonnull List<String> rowData, @Nonnull List<String> matchingDocumentNames, @Nonnull ColumnMapping columnMapping) {
                String matchValue = columnMapping.getMatchValue(rowData);
                MetadataField matchField = columnMapping.getMatchField();
                int matchCount = matchingDocumentNames.size();

                PreviewEntry entry = new PreviewEntry(rowData, matchingDocumentNames, matchValue, matchField);

                // Name cell text by match count: 1 gives the trimmed document name, 3 gives ' (3
                // matches)', and 0 gives ' ( no match )'.
                String documentName;
                if (matchCount == 1) {
                    documentName = matchingDocumentNames.get(0).trim();
                } else if (matchCount > 1){
                    documentName = " (" + matchCount + " matches)";
                } else {
                    documentName = " ( no match )";
                }

                // Both cells are keyed by this entry's own internal fields, so VALUE_ERROR can
                // find them with getCell and attach errors to them.
                entry.addCell(new PreviewCell(documentName), entry.documentNameField);
                entry.addCell(new PreviewCell(matchValue), entry.spreadsheetRefField);

                // One cell per mapped field, read from that field's spreadsheet column, so
                // unmapped columns do not appear in the result view.
                for (MetadataField field : columnMapping.getFields()) {
                    int fieldIndex = columnMapping.getColumnIndex(field);
                    String fieldCellData = rowData.get(fieldIndex);
                    entry.addCell(new PreviewCell(fieldCellData), field);
                }

                return entry;
            }

            // The document-name and match-value columns stay fixed. CellRenderer draws a divider
            // after column index 1, and PreviewTableColumnModel refuses moves that touch indexes 0
            // or 1.
            @Override
            int getLockedColumnCount() {
                return 2;
            }

            @Override
            public String getHelpMessage() {
                return "The <b>Result Preview</b> tab in this table shows the metadata values that will be applied to the documents, as well as " +
                        "any rows in the spreadsheet that do not have a matching document. To view the content of your CSV/TSV file, " +
                        "select the <b>Spreadsheet</b> tab.";
            }
        },
        SPREADSHEET_DATA {
            @Override
            List<String> generateTableColumnHeaderText(boolean useFirstRowAsHeader, PreviewEntry headerEntry, @Nonnull PreviewTableModel tableModel, @Nonnull ColumnMapping columnMapping) {
                List<String> columnHeaders = new ArrayList<>();
                if (useFirstRowAsHeader) {
                    columnHeaders.addAll(
                            headerEntry.getCells().stream().map(PreviewCell::getValue).collect(Collectors.toList())
                    );
                } else {
                    for (int i = 0; i < headerEntry.getCells().size(); i++) {
                        columnHeaders.add("Column " + (i + 1));
                    }
                }

                return columnHeaders;
            }

            @Override
            @Nonnull
            PreviewEntry generatePreviewEntry(@Nonnull List<String> csvRow, @Nonnull List<String> matchingDocumentNames, @Nonnull ColumnMapping columnMapping) {
                String matchValue = columnMapping.getMatchValue(csvRow);
                PreviewEntry entry = new PreviewEntry(csvRow, matchingDocumentNames, matchValue, columnMapping.getMatchField());

                // columnCounter always equals i here, so each cell is keyed by the fields mapped
                // to its own column.
                AtomicInteger columnCounter = new AtomicInteger(0);

                int matchColumnIndex = columnMapping.getMatchColumnIndex();
                for (int i = 0; i < csvRow.size(); i++) {
                    String cellValue = csvRow.get(i);
                    // For the match column, the internal spreadsheetRefField is appended to the
                    // returned list so duplicate-value errors can find that cell. No cell is keyed
                    // by documentNameField in this mode, so getCell returns null for it.
                    List<MetadataField> fields = columnMapping.getFieldsForColumn(columnCounter.get());
                    if (i == matchColumnIndex) {
                        fields.add(entry.spreadsheetRefField);
                    }

                    PreviewCell cell = new PreviewCell(cellValue);
                    // Every spreadsheet column yields a cell, mapped or not, which keeps the cells
                    // aligned with the numbered or header-row headings.
                    entry.addCell(cell, fields);
                    columnCounter.incrementAndGet();
                }

                return entry;
            }

            @Override
            int getLockedColumnCount() {
                return 0;
            }

            @Override
            public String getHelpMessage() {
                return "The <b>Spreadsheet</b> tab in this table shows the data from your input spreadsheet. " +
                        "For a preview of what will be imported onto documents from Geneious, select the <b>Result Preview</b> tab. ";
            }
        };

        /**
         * Returns one heading per table column. headerEntry is the header row when
         * useFirstRowAsHeader is set, otherwise the first data row.
         */
        @Nonnull
        abstract List<String> generateTableColumnHeaderText(boolean useFirstRowAsHeader, PreviewEntry headerEntry, @Nonnull PreviewTableModel tableModel, @Nonnull ColumnMapping columnMapping);

        /**
         * Builds the entry for one row. The size of matchingDocumentNames drives both the match
         * display and the later evaluation.
         */
        @Nonnull
        abstract PreviewEntry generatePreviewEntry(@Nonnull List<String> rowData, @Nonnull List<String> matchingDocumentNames, @Nonnull ColumnMapping columnMapping);

        int getLockedColumnCount() {
            return 0;
        }

        /**
         * Mode-specific help text. Null means the popup shows only the common text;
         * EvaluatorAndOptionsPanel checks for this before joining the two.
         */
        public String getHelpMessage() {
            return null;
        }

        /**
         * Help text shared by both modes, placed after any mode-specific text in the help popup.
         */
        public final String getCommonHelpMessage() {
            return "Use the checkbox below the table to specify whether your spreadsheet includes a header row or not.<br /><br />" +

                    "<b>Show (Filter Checkboxes)</b><br />" +
                    "Four checkboxes filter which rows are visible in the preview table. " +
                    "<br /><br />These filters do not affect the import operation - all matching spreadsheet rows will be imported " +
                    "(according to the Metadata Mapping) irrespective of whether they are currently showing in the preview table." +

                    "<br /><br /><b>Notifications and Errors</b><br />" +
                    "Colors are used to highlight information about the import. Hover your mouse over a coloured value for more information about the notification or error." +
                    "<br /><br /><b>Blue:</b> The spreadsheet row does not match any documents in the selected folder.<br />" +
                    "Check that the correct Geneious field and spreadsheet column has been selected for matching, " +
                    "and ensure that corresponding match values are identical in the Geneious field and spreadsheet cell.  " +
                    "Note that match values are case sensitive." +

                    "<br /><br /><b>Yellow with Asterisk:</b> The Metadata field in Geneious already contains data, which will be overwritten on import.<br />" +
                    "The preview shows the new value that will be imported from the spreadsheet. To see the old value, hover your mouse over the cell. " +
                    "Once metadata has been imported it cannot be undone and any overwritten data will be lost." +

                    "<br /><br /><b>Red with Warning Icon:</b> There is an error with a value which will prevent import from proceeding.<br/>" +
                    "Details of the error can be seen by hovering the mouse over the cell.  " +
                    "Errors will occur when:<br /><br />" +
                    "1. Multiple Geneious documents in the selected folder match a row in the spreadsheet column to match by<br /><br />" +
                    "2. Multiple spreadsheet rows contain an identical value in the column being used to match by<br /><br />" +
                    "3. Spreadsheet values do not meet metadata constraints for the field they are being imported to<br /><br />" +
                    "For example, if a metadata type has been set up with a field requiring a number between 1 and 10, " +
                    "any non-numeric value, or a number outside 1 - 10 would cause an error. " +
                    "Metadata constraints can be viewed or edited via <b>Edit Metadata Types</b> in the <b>Info</b> tab of any document.";
        }

    }

    // Result of one generation pass: every entry, including any header row, plus how many
    // non-header entries each evaluator flagged.
    static final class PreviewModel {
        private final List<PreviewEntry> entries = new ArrayList<>();
        /**
         * An evaluator that flagged no entry has no key here; getCount turns that into 0.
         */
        private final Map<PreviewEntryEvaluator, Integer> counts = new HashMap<>();

        public List<PreviewEntry> getEntries() {
            return entries;
        }

        public int getDocumentUnmatchCount() {
            return getCount(PreviewEntryEvaluator.DOCUMENT_UNMATCH);
        }

        public int getOverwrittenCount() {
            return getCount(PreviewEntryEvaluator.VALUE_OVERWRITTEN);
        }

        public int getErrorCount() {
            return getCount(PreviewEntryEvaluator.VALUE_ERROR);
        }

        public int getMatchCount() {
            return getCount(PreviewEntryEvaluator.DOCUMENT_MATCH);
        }

        private int getCount(PreviewEntryEvaluator evaluator) {
            return counts.getOrDefault(evaluator, 0);
        }

        private void increment(PreviewEntryEvaluator evaluator) {
            // A missing evaluator starts at 0, so the first increment stores 1.
            counts.put(evaluator, counts.getOrDefault(evaluator, 0) + 1);
        }
    }

    static class PreviewGenerator {
        private final PreviewMode previewMode;

        public PreviewGenerator(PreviewMode previewMode) {
            this.previewMode = previewMode;
        }

        /**
         * Processes rows in order: builds an entry through the mode, runs the evaluators, then
         * counts the flags. With useFirstRowAsHeading set, row 0 is evaluated and kept so the
         * table can derive headings from it, but it is left out of the counts. For example, 11
         * rows with a header, all matched, give a match count of 10.
         */
        synchronized PreviewModel generate(PreprocessResult preprocessResult, final boolean useFirstRowAsHeading) {

            int rowCount = preprocessResult.getRowCount();
            PreviewModel model = new PreviewModel();

            for (int i = 0; i < rowCount; i++) {
                PreviewEntry entry = createEntry(i,preprocessResult);

                evaluateEntry(entry, preprocessResult);

                if (i != 0 || !useFirstRowAsHeading) {
                    tallyEvaluators(model, entry);
                }

                model.entries.add(entry);
            }

            return model;
        }

        private void tallyEvaluators(PreviewModel model, PreviewEntry entry) {
            for (PreviewEntryEvaluator evaluator : PreviewEntryEvaluator.values()) {
                if (entry.isFlagged(evaluator)) {
                    model.increment(evaluator);
                }
            }
        }

        /**
         * Looks up the matching document names through the row's match key, then lets the mode lay
         * out the cells.
         */
        private PreviewEntry createEntry(int i, PreprocessResult preprocessResult) {
            List<String> rowData = preprocessResult.getRowValues(i);
            List<String> matchingDocuments = preprocessResult.getMatchingDocuments(preprocessResult.getMatchKey(i));
            return previewMode.generatePreviewEntry(rowData, matchingDocuments, preprocessResult.getColumnMapping());
        }

        /**
         * Runs the evaluators in declaration order, which they depend on: VALUE_ERROR reads the
         * DOCUMENT_UNMATCH flag, and VALUE_OVERWRITTEN skips cells that VALUE_ERROR marked.
         * Reordering the enum constants would change the results. Marking the entry evaluated lets
         * generateOneEntry reject entries that skipped this step.
         */
        void evaluateEntry(PreviewEntry entry, PreprocessResult preprocessResult) {
            PreviewEntryEvaluator[] evaluators = PreviewEntryEvaluator.values();
            for (PreviewEntryEvaluator evaluator : evaluators) {
                evaluator.evaluateAndUpdateEntryData(entry, preprocessResult);
            }
            entry.markEvaluated();
        }
    }

    // Renders each PreviewCell as a fresh opaque label. A cell with an evaluator is styled by that
    // evaluator; otherwise it gets plain text on the themed alternating row colour.
    static final class CellRenderer implements TableCellRenderer {

        /**
         * Computed once and then reused; null means not yet computed.
         */
        private static Boolean highDpi;

        /**
         * Whether cells are rendered on a Windows screen with a high DPI scale; labels are then made slightly wider.
         * Always false when running tests.
         */
        static boolean isHighDpi() {
            if(highDpi == null) {
                if(TestGeneious.isRunningTest()) {
                    highDpi = false;
                }
                else {
                    highDpi = SystemUtilities.isWindows() && SystemUtilities.getHighDPIScale((Graphics2D)GuiUtilities.getMainFrame().getGraphics()) > 1.0;
                }
            }
            return highDpi;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (!(table instanceof PreviewTable)) {
                throw new IllegalStateException("PreviewEntryRenderer only applies to MetadataPreviewPanel.PreviewTable!");
            }

            // True only for the last locked column, which gets a right-hand divider. With zero
            // locked columns this compares with -1 and is always false.
            boolean lastLockedColumn = column == ((PreviewTable) table).previewMode.getLockedColumnCount() - 1;

            PreviewCell cell = (PreviewCell) value;
            if (Objects.isNull(cell)) {
                return new GLabel("ERROR");
            }

            GLabel label = new GLabel();

            label.setBorder(createCellBorder(lastLockedColumn));
            label.setOpaque(true);

            PreviewEntryEvaluator evaluator = cell.getEvaluator();

            if (evaluator != null) {
                // The evaluator sets colours, text and tooltip; highlight, icon and selection are
                // layered on top afterwards.
                label = evaluator.formatCellComponent(label, cell);

                if (cell.isHighlighted()) {
                    label.setFont(label.getFont().deriveFont(Font.BOLD));
                }

                if (cell.getIcon() != null) {
                    label.setIcon(cell.getIcon().getIcon16());
                }

                // Selection is shown by swapping the evaluator's text and background colours. Red
                // text on pale red becomes pale red text on red, so flagged rows keep their colour
                // coding while selected.
                Color fg = label.getForeground();
                Color bg = label.getBackground();
                if (isSelected) {
                    Color swap = new Color(bg.getRGB());
                    bg = fg;
                    fg = swap;
                }

                label.setForeground(fg);
                label.setBackground(bg);
            } else {
                // Unflagged cells show the raw value, white on the selection colour when selected,
                // otherwise themed black on the row's background.
                label.setText(cell.getValue());
                label.setForeground(isSelected ? Color.WHITE : UI.ThemeInvertedColor.THEMED_BLACK);
                label.setBackground(getBackgroundColor(isSelected, row));
            }

            adjustPreferredWidth(label);

            return label;
        }

        /**
         * Pads the text by 3 px above and below and 5 px at the sides. For the last locked column
         * it adds a 2 px divider line on the right.
         */
        private Border createCellBorder(boolean lastLockedColumn) {
            Border border = BorderFactory.createEmptyBorder(3, 5, 3, 5);
            Border result = border;

            if (lastLockedColumn) {
                result = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 2, UI.General.getBorderLightColor()), border);
            }
            return result;
        }

        /**
         * Adds 5 px to the label's preferred width on Windows high-DPI screens. This widens both
         * the drawn cell and the content-based column width, which measures these labels.
         */
        private static void adjustPreferredWidth(JLabel label) {
            if (isHighDpi()) {
                Dimension preferredSize = label.getPreferredSize();
                label.setPreferredSize(new Dimension(preferredSize.width + 5, preferredSize.height));
            }
        }

        /**
         * The selection colour depends on the theme; unselected rows take the UI's per-row
         * background colour.
         */
        private Color getBackgroundColor(boolean isSelected, int row) {
            if (isSelected) {
                return GuiUtilities.isDarkThemedUI() ? UI.General.getCellSelectionBackgroundColor() : new Color(10,53,120);
            } else {
                return UI.General.getRowBackgroundColor(row);
            }
        }
    }

    // Column model that refuses any move into or out of the first lockedColumns indexes.
    static final class PreviewTableColumnModel extends DefaultTableColumnModel {
        private int lockedColumns = 0;

        public PreviewTableColumnModel(int lockedColumns) {
            setLockedColumns(lockedColumns);
        }

        private void setLockedColumns(int lockedColumns) {
            this.lockedColumns = lockedColumns;
        }

        @Override
        public void moveColumn(int oldIndex, int newIndex) {
            // A move from or into a locked index becomes a columnMoved event whose from and to
            // both equal oldIndex, so nothing moves. With two locked columns, dragging column 3 to
            // index 1 fires (3, 3).
            if (oldIndex < lockedColumns || newIndex < lockedColumns) {
                TableColumnModelEvent cme = new TableColumnModelEvent(this, oldIndex, oldIndex);
                fireColumnMoved(cme);
            } else {
                super.moveColumn(oldIndex, newIndex);
            }
        }

        /**
         * Pairs with moveColumn: when from equals to, the header's drag offset is reset to 0, so a
         * refused drag snaps back instead of leaving the header drawn out of place.
         */
        @Nonnull
        public static TableColumnModelListener createListener(@Nonnull PreviewTable previewTable) {
            return new TableColumnModelListener() {
                @Override
                public void columnAdded(TableColumnModelEvent e) { }

                @Override
                public void columnRemoved(TableColumnModelEvent e) { }

                @AhaMoment(Where.SHOWER)
                @Override
                public void columnMoved(TableColumnModelEvent e) {
                    if (e.getFromIndex() == e.getToIndex()) {
                        previewTable.getTableHeader().setDraggedDistance(0);
                    }
                    previewTable.getTableHeader().repaint();
                }

                @Override
                public void columnMarginChanged(ChangeEvent e) { }

                @Override
                public void columnSelectionChanged(ListSelectionEvent e) { }
            };
        }
    }

    // Keeps the last generated entries and rebuilds its table model from them, so filtering never
    // runs evaluation again.
    class PreviewTable extends JTable {
        private PreviewTableModel previewModel;
        private final PreviewMode previewMode;
        /**
         * Every entry from the last PreviewModel, header row included. generateEntries replaces
         * them and filterEntries reuses them.
         */
        private final Queue<PreviewEntry> generatedEntries = new ArrayDeque<>();
        /**
         * Evaluators whose checkboxes were checked at the last rebuild; a row is shown when any of
         * them flagged it.
         */
        private List<PreviewEntryEvaluator> appliedFilters;
        /**
         * Column widths by column index, recorded on column property changes. updateColumnWidths
         * prefers them over content-based sizing, and they are cleared when the header-row
         * checkbox changes.
         */
        private final Map<Integer, Integer> userDefinedColumnWidths = new HashMap<>();

        private PreviewTable(PreviewMode previewMode) {
            this.previewMode = previewMode;
            // Paired with PreviewTableModel, which reports PreviewCell for every column, so every
            // cell goes through CellRenderer.
            setDefaultRenderer(PreviewCell.class, new CellRenderer());
            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            getTableHeader().setReorderingAllowed(false);

            // The locked count comes from the mode: 2 for RESULT, 0 for SPREADSHEET_DATA.
            PreviewTableColumnModel model = new PreviewTableColumnModel(previewMode.getLockedColumnCount());
            model.addColumnModelListener(PreviewTableColumnModel.createListener(this));
            setColumnModel(model);

            // Set the tooltip delay to zero for this table only
            int initialDelay = ToolTipManager.sharedInstance().getInitialDelay();
            // The shared ToolTipManager delay is 0 while the pointer is over this table. On exit
            // it returns to the value read at construction, so other components keep their usual
            // delay.
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    ToolTipManager.sharedInstance().setInitialDelay(0);
                }

                public void mouseExited(MouseEvent e) {
                    ToolTipManager.sharedInstance().setInitialDelay(initialDelay);
                }
            });
        }

        /**
         * Rebuilds the rows from the stored entries under a new set of checked evaluators.
         * Headings are recreated, but widths are only sized by the header pass inside
         * populateTable.
         */
        synchronized void filterEntries(@Nonnull ColumnMapping columnMapping, @Nonnull List<PreviewEntryEvaluator> appliedFilters) {
            this.appliedFilters = appliedFilters;
            assert generatedEntries != null;

            populateTable(columnMapping, this::filterOneEntry);
        }

        /*
            entries should only be generated once - if evaluator checkboxes are toggled, previously generated entries
            are queued into and we then hide/show rows as needed based on the selected evaluator checkboxes
         */
        synchronized void generateEntries(PreviewModel result, ColumnMapping columnMapping, @Nonnull List<PreviewEntryEvaluator> enabledEvaluators) {
            // Cleared first so entries from an earlier model never mix with the new ones.
            generatedEntries.clear();
            this.appliedFilters = enabledEvaluators;
            generatedEntries.addAll(result.getEntries());

            populateTable(columnMapping, this::generateOneEntry);
            // Second width pass: the one inside populateTable ran before any rows were added, so
            // only this pass can size columns to their content.
            updateColumnWidths();
        }

        /**
         * Does nothing when there are no entries, which leaves the previous table in place. It
         * works on a copy so that polling the header entry does not remove it from
         * generatedEntries.
         */
        private void populateTable(ColumnMapping columnMapping, Consumer<PreviewEntry> entryPopulationMethod) {
            if (generatedEntries.size() > 0) {
                Queue<PreviewEntry> entryQueue = new ArrayDeque<>(generatedEntries);
                // With a header row, the first entry is taken out and used only for headings.
                // Without one it is peeked, so it stays as a data row and only supplies the column
                // count or the match value shown in the headings.
                final PreviewEntry headerEntry = MetadataPreviewPanel.this.firstRowIsHeader ? entryQueue.poll() : entryQueue.peek();
                List<String> columnHeadings = previewMode.generateTableColumnHeaderText(MetadataPreviewPanel.this.firstRowIsHeader, headerEntry, this.previewModel, columnMapping);

                // A new model drops all earlier rows and columns before the headings are added.
                resetTableModel();

                createColumnHeaders(columnHeadings);
                updateColumnWidths();

                for (PreviewEntry entry : entryQueue) {
                    entryPopulationMethod.accept(entry);
                }
            }
        }

        private void resetTableModel() {
            this.previewModel = new PreviewTableModel();
            this.setModel(previewModel);
        }

        /**
         * Adding model columns makes the JTable rebuild its columns. Each new TableColumn then
         * gets a listener that stores its width under its index on any property change.
         */
        private void createColumnHeaders(List<String> columnHeadings) {
            for (String headerName : columnHeadings) {
                previewModel.addColumn(headerName);
            }

            for (int i = 0; i < getColumnCount(); i++) {
                TableColumn column = getColumnModel().getColumn(i);

                final int columnIndex = i;
                // The index is copied into a final local so each lambda keeps its own column
                // index.
                column.addPropertyChangeListener(evt -> userDefinedColumnWidths.put(columnIndex, column.getWidth()));
            }
        }

        /**
         * An unevaluated entry would read false for every flag and be hidden, so it is rejected
         * instead.
         */
        private void generateOneEntry(PreviewEntry entry) {
            if (!entry.isEvaluated()) {
                throw new IllegalStateException("Cannot generate content for an unevaluated entry!");
            }

            if (isEntryVisible(entry)) {
                addPreviewEntry(entry);
            }
        }

        private void filterOneEntry(PreviewEntry entry) {
            if (isEntryVisible(entry)) {
                addPreviewEntry(entry);
            }
        }

        /**
         * Logical OR over the checked evaluators. With only Unmatched checked, a row flagged
         * DOCUMENT_UNMATCH is shown and a matched row is not; with no box checked, no row is
         * shown.
         */
        private boolean isEntryVisible(PreviewEntry entry) {
            boolean visible = false;
            for (PreviewEntryEvaluator evaluator : appliedFilters) {
                visible |= entry.isFlagged(evaluator);
            }
            return visible;
        }

        /**
         * The entry's cell Vector becomes the row, so the row follows the entry's cell order.
         */
        private void addPreviewEntry(@Nonnull PreviewEntry previewEntry) {
            previewModel.addRow(previewEntry.getCells());
        }

        /**
         * A stored width is used as it is. Otherwise the width is the larger of the content width
         * and the header text width: content 80 px and header 120 px give 120.
         */
        private void updateColumnWidths() {

            for (int i = 0; i < getColumnCount(); i++) {
                TableColumn column = getColumnModel().getColumn(i);

                int width;
                boolean userDefined = false;
                if (userDefinedColumnWidths.containsKey(i)) {
                    width = userDefinedColumnWidths.get(i);
                    userDefined = true;
                } else {
                    width = getWidthBasedOnCellContent(column, i);
                }

                if (!userDefined) {
                    int headerWidth = hackForColumnHeaderWidth(column.getHeaderValue(), column.getMinWidth());
                    width = Math.max(headerWidth, width);
                }
                
                column.setPreferredWidth(width);
            }
        }

        /**
         * Starts at the column's minimum width and grows to the widest rendered cell plus the
         * intercell spacing. It stops early once the column's maximum width is reached.
         */
        private int getWidthBasedOnCellContent(TableColumn tableColumn, int column) {
            int maxSize = tableColumn.getMaxWidth();
            int width = tableColumn.getMinWidth();

            for (int r = 0; r < getRowCount(); r++) {
                TableCellRenderer renderer = getCellRenderer(r, column);
                Component rendererComponent = prepareRenderer(renderer, r, column);
                int cellWidth = rendererComponent.getPreferredSize().width + getIntercellSpacing().width;
                width = Math.max(width, cellWidth);
                if (width >= maxSize) {
                    width = maxSize;
                    break;
                }
            }

            return width;
        }

        /**
         * Measures the header text with a JLabel in the look-and-feel table-header font, plus 10
         * px. A non-String header gets the given default, which here is the column's minimum
         * width.
         */
        @Magic(type = MagicType.BLACK)
        private int hackForColumnHeaderWidth(Object headerValue, int defaultIfHackFails) {
            if (!(headerValue instanceof String)) {
                return defaultIfHackFails;
            }

            Font font = UIManager.getDefaults().getFont("TableHeader.font");
            JLabel label = new JLabel((String) headerValue);
            label.setFont(font);

            // padding so the column name in the header is fully visible
            int padding = 10;
            return label.getPreferredSize().width + padding;
        }
    }

    // Bottom strip laid out in a grid. Column 0 holds 'Show:' and column 1 holds one checkbox row
    // per evaluator. Column 2 holds the help button on the last evaluator row and, in
    // SPREADSHEET_DATA mode only, the header-row checkbox on row 0.
    final class EvaluatorAndOptionsPanel extends GPanel {
        /**
         * Maps each checkbox to its evaluator. It is read to collect the checked evaluators and,
         * by reverse search, to find an evaluator's checkbox.
         */
        private final Map<GCheckBox,PreviewEntryEvaluator> allEvaluators = new HashMap<>();
        /**
         * Maps each evaluator to the wrapper panel holding its checkbox and labels;
         * updateEvaluatorVisuals rebuilds the labels.
         */
        private final Map<PreviewEntryEvaluator,GPanel> evaluatorComponents = new HashMap<>();
        private final GCheckBox checkTopRowIsHeader;

        private EvaluatorAndOptionsPanel(PreviewMode previewMode, @Nullable MetadataImportOptions importOptions) {
            setLayout(new GridBagLayout());

            GridBagConstraints constraints = new GridBagConstraints();

            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.gridwidth = 1;

            GLabel showLabel = new GLabel("Show:");
            showLabel.setForeground(Color.GRAY);
            showLabel.setPreferredSize(new Dimension(40, 25));
            constraints.anchor = GridBagConstraints.LINE_END;
            add(showLabel, constraints);

            constraints.gridx = 1;
            constraints.weightx = 1.0;
            constraints.anchor = GridBagConstraints.LINE_START;

            // addEvaluator moves constraints.gridy down one row per evaluator, so the rows stack
            // in declaration order.
            for (PreviewEntryEvaluator evaluator : PreviewEntryEvaluator.values()) {
                addEvaluator(evaluator, importOptions, constraints);
            }

            constraints.gridx = 2;
            // After the loop gridy is one past the last evaluator row; this puts the help button
            // back on that last row.
            constraints.gridy = PreviewEntryEvaluator.values().length - 1;
            constraints.anchor = GridBagConstraints.LINE_END;

            // Joins the mode text and the common text with a blank line only when mode text
            // exists. RESULT gives its own text, '<br /><br />', then the common text; a null mode
            // text gives the common text alone.
            String popupMessage = "";
            if (previewMode.getHelpMessage() != null) {
                popupMessage += previewMode.getHelpMessage();
            }
            popupMessage += popupMessage.isEmpty() ? "" : "<br /><br />";
            popupMessage += previewMode.getCommonHelpMessage();

            Component helpButton = GuiUtilities.createHelpButton("Metadata Import Preview", popupMessage);
            add(helpButton, constraints);

            checkTopRowIsHeader = new GCheckBox("Top row values are column headings");
            // Selected by default. In RESULT mode the box is never added to the panel, so it stays
            // selected and isTopRowUsedAsColumnHeader reports true.
            checkTopRowIsHeader.setSelected(true);

            if (previewMode.equals(PreviewMode.SPREADSHEET_DATA)) {

                constraints.gridy = 0;

                // With options present, the header state is passed on through setShowColumnNumbers
                // and the options are notified. The stored column widths are dropped so the next
                // build sizes the columns afresh.
                checkTopRowIsHeader.addActionListener(e -> {
                    if (importOptions != null) {
                        importOptions.setShowColumnNumbers(isTopRowUsedAsColumnHeader());
                        importOptions.onOptionsChanged();
                        previewTable.userDefinedColumnWidths.clear();
                    }
                });

                add(checkTopRowIsHeader, constraints);
            }
        }

        private void updateEvaluatorStates(PreviewModel result) {
            updateEvaluatorVisuals(result);
            revalidate();
            repaint();
        }

        /**
         * For each evaluator row, removes the old labels but keeps the checkbox, lets the
         * evaluator add new count labels, then makes those labels toggle the checkbox when
         * pressed.
         */
        private void updateEvaluatorVisuals(PreviewModel result) {
            for (PreviewEntryEvaluator evaluator : evaluatorComponents.keySet()) {
                int count = result.getCount(evaluator);
                GPanel panel = evaluatorComponents.get(evaluator);

                panel.setOpaque(false);

                // Removes the 'Calculating...' placeholder or earlier count labels, leaving only
                // the checkbox.
                for (Component c : panel.getComponents()) {
                    if (!(c instanceof GCheckBox)) {
                        panel.remove(c);
                    }
                }

                updateLabelComponents(panel, panel::remove);

                // The evaluator adds its count text, and for some evaluators a spacer and warning
                // icon, after the checkbox.
                evaluator.formatFilterOption(previewMode, panel, count);

                // Pressing any new label clicks the evaluator's checkbox, which fires its action
                // listener and re-filters the table.
                updateLabelComponents(panel, c -> c.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        super.mouseReleased(e);
                        getCheckbox(evaluator)
                                .orElseThrow(() -> new IllegalStateException("No matching checkbox for evaluator " + evaluator.name()))
                                .doClick();
                    }
                }));

                panel.revalidate();
                panel.repaint();
            }
        }

        /**
         * Adds one row: a checkbox, selected so every flag shows at first, and a 'Calculating...'
         * label that the first updateEvaluatorVisuals replaces with count labels.
         */
        private void addEvaluator(@Nonnull PreviewEntryEvaluator evaluator, @Nullable MetadataImportOptions importOptions, GridBagConstraints c) {
            GPanel checkboxWrapper = new GPanel();
            checkboxWrapper.setOpaque(false);
            checkboxWrapper.setLayout(new BoxLayout(checkboxWrapper, BoxLayout.X_AXIS));

            add(checkboxWrapper, c);

            GCheckBox checkbox = new GCheckBox();
            checkbox.setOpaque(false);
            checkbox.setSelected(true);
            // Each toggle rebuilds the visible rows from the stored entries, using the column
            // mapping built from the import options.
            checkbox.addActionListener(l -> handleEvaluatorCheckboxEvent(importOptions.buildImportCriteria()));

            allEvaluators.put(checkbox, evaluator);
            checkboxWrapper.add(checkbox);

            GLabel fakeLabel = new GLabel();
            fakeLabel.setText("Calculating...");
            // Pressing the placeholder label clicks the checkbox, just as the count labels do
            // later.
            fakeLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    super.mouseClicked(e);
                    checkbox.doClick();
                }
            });

            evaluatorComponents.put(evaluator, checkboxWrapper);

            checkboxWrapper.add(fakeLabel);

            // Moves the shared constraints down so the next evaluator gets its own row.
            c.gridy += 1;
        }

        /**
         * Applies the action to every component in the panel except the checkbox.
         */
        private void updateLabelComponents(GPanel panel, Consumer<Component> action) {
            for (Component c : panel.getComponents()) {
                if (!(c instanceof JCheckBox)) {
                    action.accept(c);
                }
            }
        }

        /**
         * Reverse lookup in allEvaluators; empty only if no checkbox was registered for the
         * evaluator.
         */
        private Optional<GCheckBox> getCheckbox(PreviewEntryEvaluator evaluator) {
            return allEvaluators.entrySet().stream()
                    .filter(checkboxToEvaluator -> checkboxToEvaluator.getValue() == evaluator)
                    .map(Map.Entry::getKey)
                    .findFirst();
        }

        private void handleEvaluatorCheckboxEvent(ColumnMapping columnMapping) {
            previewTable.filterEntries(columnMapping, getAppliedEvaluators());
        }

        /**
         * The order follows the HashMap, not declaration order; isEntryVisible only ORs the
         * evaluators, so order does not matter.
         */
        private List<PreviewEntryEvaluator> getAppliedEvaluators() {
            return MetadataPreviewPanel.this.evaluatorAndOptionsPanel.allEvaluators.entrySet().stream()
                    .filter(checkboxAndEvaluator -> checkboxAndEvaluator.getKey().isSelected())
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
        }

        boolean isTopRowUsedAsColumnHeader() {
            return checkTopRowIsHeader.isSelected();
        }
    }

    // Reports PreviewCell for every column so JTable picks the CellRenderer registered for that
    // class.
    static final class PreviewTableModel extends DefaultTableModel {
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return PreviewCell.class;
        }
    }

    // One spreadsheet row: the raw values, its cells in display order, a field-to-cell index for
    // the evaluators, and each evaluator's flag.
    static final class PreviewEntry {
        private final List<String> rowData;
        private final MetadataField matchField;
        /**
         * A Vector because DefaultTableModel.addRow takes the row as a Vector; addPreviewEntry
         * passes it directly.
         */
        private final Vector<PreviewCell> cells;
        /**
         * Field to cell within this entry. A cell can sit under several fields, but each field
         * maps to only one cell.
         */
        private final Map<MetadataField, PreviewCell> cellsByField;
        private final Map<PreviewEntryEvaluator, Boolean> evaluations;

        private final List<String> matchingDocumentNames;

        private final String matchValue;
        private boolean evaluated = false;
        /**
         * Each entry makes its own internal fields for the document-name and match cells. They are
         * used only through the same entry, as in entry.getCell(entry.spreadsheetRefField).
         */
        private final MetadataField documentNameField = MetadataField.createField(
                new DocumentField("", "", "internalDocName", Integer.class, false, false));
        private final MetadataField spreadsheetRefField = MetadataField.createField(
                new DocumentField("", "", "internalSpreadsheetRef", Integer.class, false, false));

        public PreviewEntry(List<String> rowData, List<String> matchingDocumentNames, String matchValue, MetadataField matchField) {
            this.rowData = rowData;
            this.cells = new Vector<>();
            this.cellsByField = new HashMap<>();
            this.evaluations = new HashMap<>();
            this.matchValue = matchValue;
            this.matchField = matchField;
            this.matchingDocumentNames = matchingDocumentNames;
        }

        public void addCell(@Nullable PreviewCell cell, @Nonnull MetadataField field) {
            addCell(cell, Collections.singletonList(field));
        }

        /**
         * Appends the cell in column order, links it back to this entry, and indexes it under each
         * field. A field already used in this entry throws IllegalStateException; a null field
         * list adds the cell by position only.
         */
        public void addCell(@Nullable PreviewCell cell, @Nullable List<MetadataField> fields) {
            cells.add(cell);
            cell.setEntry(this);

            if (fields != null) {
                fields.forEach(field -> {
                    if (cellsByField.containsKey(field)) {
                        String errorMessage = "Cannot map same DocumentField '" + field.getCode() + "' twice to the same cell!";
                        throw new IllegalStateException(errorMessage);
                    }

                    cellsByField.put(field, cell);
                });
            }
        }

        /**
         * A later call for the same evaluator replaces the earlier value; invalidateEntry relies
         * on this to turn VALUE_ERROR's initial false into true.
         */
        public void setEvaluation(PreviewEntryEvaluator evaluator, boolean flagged) {
            this.evaluations.put(evaluator, flagged);
        }

        public Vector<PreviewCell> getCells() {
            return cells;
        }

        public String getMatchValue() {
            return matchValue;
        }

        public PreviewCell getCell(MetadataField field) {
            return cellsByField.get(field);
        }

        /**
         * An evaluator that never ran for this entry reads as not flagged.
         */
        public boolean isFlagged(PreviewEntryEvaluator evaluator) {
            return evaluations.getOrDefault(evaluator, false);
        }

        public MetadataField getMatchField() {
            return matchField;
        }

        public List<String> getMatchingDocumentNames() {
            return matchingDocumentNames;
        }

        public List<String> getRowData() {
            return rowData;
        }

        void markEvaluated() {
            evaluated = true;
        }

        public boolean isEvaluated() {
            return evaluated;
        }

        /**
         * This method starts with an evaluator and iterates over every cell in the PreviewEntry,
         * setting this evaluator as the 'primary' evaluator for this cell.
         * @param evaluator the evaluator which should be applied to this preview entry's cells
         */
        public void applyEvaluator(PreviewEntryEvaluator evaluator) {
            this.getCells().forEach(cell -> {
                cell.setEvaluator(evaluator);
            });
        }
    }

    // Display state for one table cell: the spreadsheet value plus styling data written by the
    // evaluators. The evaluator set last decides how CellRenderer draws the cell; null means
    // plain.
    final static class PreviewCell {
        private PreviewEntry entry;
        private final String value;
        /**
         * Value the matched document already holds. Only VALUE_OVERWRITTEN fills it, and it
         * appears in that evaluator's tooltip.
         */
        private String currentValue = "";
        private boolean highlighted = false;
        private Icons icon = null;
        /**
         * Error messages for the cell that caused a VALUE_ERROR. Other cells keep the empty list
         * and get the generic tooltip.
         */
        private List<String> reasons = Collections.emptyList();
        private PreviewEntryEvaluator evaluator;

        private PreviewCell(String value) {
            this.value = value;
        }

        private void setEntry(PreviewEntry entry) {
            this.entry = entry;
        }

        public String getValue() {
            return this.value;
        }

        public PreviewEntry getEntry() {
            return this.entry;
        }

        public List<String> getReasons() {
            return this.reasons;
        }

        public String getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(String currentValue) {
            this.currentValue = currentValue;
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

        public boolean isHighlighted() {
            return highlighted;
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        public Icons getIcon() {
            return icon;
        }

        public void setIcon(Icons icon) {
            this.icon = icon;
        }
    }

    // Each constant flags entries for one condition, styles the cells it owns, and writes its
    // filter label with a count. The constants run in declaration order for each entry, and later
    // ones may replace the cell evaluator an earlier one set.
    enum PreviewEntryEvaluator {
        DOCUMENT_MATCH {
            @Override
            public void evaluateAndUpdateEntryData(PreviewEntry entry, PreprocessResult preprocessResult) {
                // Flagged when at least one document has the match value, so a row matching
                // several documents is flagged here and also by VALUE_ERROR.
                entry.setEvaluation(this,
                        preprocessResult.getMatchingDocuments(entry.getMatchValue()).size() >= 1
                );
            }

            @Override
            GLabel formatCellComponent(GLabel label, PreviewCell labelCell) {
                // This evaluator never assigns itself to cells, so matched rows keep plain
                // rendering unless another evaluator styles them.
                return label;
            }

            @Override
            public void formatFilterOption(PreviewMode mode, GPanel componentPanel, int entriesCounted) {
                // Gives '1 Matched row' for a count of 1 and '5 Matched rows' for 5.
                componentPanel.add(new GLabel(
                        entriesCounted + " Matched " + maybePlural("row", entriesCounted != 1)
                ));
            }
        },
        DOCUMENT_UNMATCH {
            @Override
            public void evaluateAndUpdateEntryData(PreviewEntry entry, PreprocessResult preprocessResult) {
                // Flagged when the match value is among the unmatched keys or has no documents.
                // The whole row then gets this evaluator, so every cell is drawn in blue.
                String value = entry.getMatchValue();
                boolean documentHasNoMatchOrDuplicateMatches =
                        preprocessResult.getUnmatchedKeys().contains(value) || preprocessResult.getMatchingDocuments(value).size() == 0;

                if (documentHasNoMatchOrDuplicateMatches) {
                    entry.applyEvaluator(this);
                }

                entry.setEvaluation(this, documentHasNoMatchOrDuplicateMatches);
            }

            private final Color ENTRY_HAS_NO_MATCHING_DOCUMENT_TEXT_COLOR = new Color(0, 92, 179);
            private final Color ENTRY_HAS_NO_MATCHING_DOCUMENT_BACKGROUND_COLOR = new Color(204, 230, 255);

            @Override
            GLabel formatCellComponent(GLabel label, PreviewCell labelCell) {
                // Blue italic text on a pale blue background, with a tooltip naming the match
                // field and value that found no document.
                label.setForeground(ENTRY_HAS_NO_MATCHING_DOCUMENT_TEXT_COLOR);
                label.setBackground(ENTRY_HAS_NO_MATCHING_DOCUMENT_BACKGROUND_COLOR);
                label.setText(labelCell.getValue());

                label.setFont(label.getFont().deriveFont(Font.ITALIC));

                label.setToolTipText("<html>A document that has a '" +
                        labelCell.getEntry().getMatchField().getName() +
                        "' field value of '" +
                        labelCell.getEntry().getMatchValue() +
                        "' cannot be found.</html>"
                );

                return label;
            }

            @Override
            public void formatFilterOption(PreviewMode mode, GPanel componentPanel, int entriesCounted) {
                componentPanel.add(new GLabel(
                        entriesCounted + " Unmatched " + maybePlural("row", entriesCounted != 1)
                ));
            }
        },
        VALUE_ERROR {
            @Override
            public void evaluateAndUpdateEntryData(PreviewEntry entry, PreprocessResult preprocessResult) {
                if (entry.isFlagged(DOCUMENT_UNMATCH)) {
                    // this is to suppress errors in the case there is no Geneious document matching a row
                    return;
                }

                // Starts unflagged; any check below that calls invalidateEntry sets the flag to
                // true.
                entry.setEvaluation(this, false);

                // Each of the three checks may invalidate the row. A later check replaces the
                // reasons only if it targets the same cell.
                evaluateMultipleMatchingDocuments(entry);

                evaluateDuplicatedRowsInSpreadsheet(entry, preprocessResult);

                evaluateValueConstraintViolations(entry, preprocessResult);
            }

            // The error goes on the match cell found through spreadsheetRefField, which both modes
            // register.
            private void evaluateDuplicatedRowsInSpreadsheet(PreviewEntry entry, PreprocessResult preprocessResult) {
                if (preprocessResult.hasDuplicates(entry.getMatchValue())) {
                    String matchValue = entry.getMatchValue();
                    invalidateEntry(entry, entry.getCell(entry.spreadsheetRefField),
                            Collections.singletonList("There are multiple references of '" + matchValue + "' in the spreadsheet."));
                }
            }

            // Only more than one match is an error here, since zero matches belong to
            // DOCUMENT_UNMATCH. In RESULT mode the error sits on the document-name cell: three
            // documents with Name 'A' give '3 documents have a 'Name' value of 'A''. In
            // SPREADSHEET_DATA mode no cell has that key, so the row turns red with no icon.
            private void evaluateMultipleMatchingDocuments(PreviewEntry entry) {
                if (entry.getMatchingDocumentNames().size() != 1) {
                    String matchValue = entry.getMatchValue();
                    int matches = entry.getMatchingDocumentNames().size();
                    String fieldName = entry.getMatchField().getName();

                    if (matches > 1) {
                        String message = String.format("%d documents have a '%s' value of '%s'", matches, fieldName, matchValue);
                        invalidateEntry(entry, entry.getCell(entry.documentNameField), Collections.singletonList(message));
                    }
                }
            }

            // Parses each mapped cell with its field's parser, then validates the parsed value. A
            // parse failure's message, or the validation messages, become that cell's reasons.
            private void evaluateValueConstraintViolations(PreviewEntry entry, PreprocessResult preprocessResult) {
                if (entry.getMatchingDocumentNames().size() != 1) {
                    return; // only rows matching exactly one document are validated
                }

                ColumnMapping columnMapping = preprocessResult.getColumnMapping();
                for (MetadataField field : columnMapping.getFields()) {
                    PreviewCell cell = entry.getCell(field);
                    if (Objects.isNull(cell)) {
                        continue;
                    }

                    String cellValue = cell.getValue();

                    ImportOptions.ValueParser parser = columnMapping.getParser(field);
                    try {
                        Object parsedValue = parser.parse(cellValue);
                        List<String> validationErrors = field.validate(parsedValue);
                        if (validationErrors.size() > 0) {
                            invalidateEntry(entry, cell, validationErrors);
                        }
                    } catch (ImportParseException e) {
                        invalidateEntry(entry, cell, Collections.singletonList(e.getMessage()));
                    }
                }
            }

            // Every cell of the entry gets VALUE_ERROR so the whole row turns red. Only
            // primaryErrorCell gets the warning icon, bold text and reasons, and with a null
            // primary cell no cell gets them. The flag is set inside the loop, so an entry with no
            // cells stays unflagged.
            void invalidateEntry(PreviewEntry entry, @Nullable PreviewCell primaryErrorCell, List<String> reasons) {
                entry.getCells().forEach(cell -> {
                    if (cell.equals(primaryErrorCell)) {
                        cell.setIcon(StandardIcons.warning.getIcons());
                        cell.setHighlighted(true);

                        cell.setReasons(reasons);
                    }

                    cell.setEvaluator(this);

                    entry.setEvaluation(this, true);
                });
            }

            private final Color CELL_VALUE_FORMAT_INVALID_TEXT_COLOR = new Color(204, 0, 0);
            private final Color CELL_VALUE_FORMAT_INVALID_BACKGROUND_COLOR = new Color(255, 230, 230);

            @Override
            GLabel formatCellComponent(GLabel label, PreviewCell labelCell) {
                // Builds an HTML tooltip with each reason on its own line; reasons 'x' and 'y'
                // give ' - x<br /> - y<br />'. Cells without reasons point the user to the cells
                // that carry icons.
                StringBuilder message = new StringBuilder();
                String toolTip;

                if (labelCell.getReasons().size() > 0) {
                    labelCell.getReasons().forEach(s -> message.append(" - ").append(s).append("<br />"));
                    toolTip = "<html>This value is invalid for the following reasons:<br />" + message + "</html>";
                } else {
                    toolTip = "<html>Mouse over cells with warning icons for more information.</html>";
                }

                label.setForeground(CELL_VALUE_FORMAT_INVALID_TEXT_COLOR);
                label.setBackground(CELL_VALUE_FORMAT_INVALID_BACKGROUND_COLOR);
                label.setText(labelCell.getValue());
                label.setToolTipText(toolTip);

                return label;
            }

            @Override
            public void formatFilterOption(PreviewMode mode, GPanel componentPanel, int entriesCounted) {
                // A count of 1 in RESULT mode gives '1 Error will cause import failure'; 2 in
                // SPREADSHEET_DATA mode gives '2 Rows will cause import errors'.
                boolean isPlural = entriesCounted != 1;
                String value = entriesCounted + " ";

                String labelText;

                switch (mode) {
                    case RESULT:
                        labelText = value + maybePlural("Error", isPlural) + " will cause import failure";
                        break;

                    case SPREADSHEET_DATA:
                        labelText = value + maybePlural("Row", isPlural) + " will cause import " + maybePlural("error", isPlural);
                        break;

                    default:
                        throw new RuntimeException("Not Implemented");
                }

                GLabel errorMessageLabel = new GLabel();
                errorMessageLabel.setText(labelText);
                // Non-zero counts get red text and a trailing warning icon; zero stays in the
                // default colour.
                if (entriesCounted > 0) {
                    errorMessageLabel.setForeground(CELL_VALUE_FORMAT_INVALID_TEXT_COLOR);
                }

                componentPanel.add(errorMessageLabel);
                if (entriesCounted > 0) {
                    componentPanel.add(Box.createHorizontalStrut(5));
                    componentPanel.add(new GLabel(IconUtilities.getIcons("warning16.png").getIcon16()));
                }
            }

        },
        VALUE_OVERWRITTEN {
            @Override
            public void evaluateAndUpdateEntryData(PreviewEntry entry, PreprocessResult preprocessResult) {
                // Only a row matching exactly one document can overwrite anything; zero or several
                // matches leave it unflagged here.
                if (entry.getMatchingDocumentNames().size() != 1) {
                    // if there are no matches, or there is a problem with the row...
                    entry.setEvaluation(this, false);
                    return;
                }

                // That single document is fetched by match value, and its existing values decide
                // which fields would be overwritten.
                AnnotatedPluginDocument document = preprocessResult.getDocuments(entry.getMatchValue()).get(0);
                List<MetadataField> overwrittenFields = getListOfFieldsOverwritten(preprocessResult, entry, document);

                // Only cells of overwritten fields with a non-null current value are restyled, but
                // the flag counts every overwritten field.
                updateOverwrittenFieldCells(entry, overwrittenFields, document);

                entry.setEvaluation(this, overwrittenFields.size() > 0);
            }

            private final Color CELL_VALUE_OVERWRITTEN_TEXT_COLOR = new Color(204, 139, 0);
            private final Color CELL_VALUE_OVERWRITTEN_BACKGROUND_COLOR = new Color(255, 239, 206);

            @Override
            GLabel formatCellComponent(GLabel label, PreviewCell labelCell) {
                label.setForeground(CELL_VALUE_OVERWRITTEN_TEXT_COLOR);
                label.setBackground(CELL_VALUE_OVERWRITTEN_BACKGROUND_COLOR);
                // The asterisk after the new value marks the overwrite; the tooltip shows both the
                // current and the new value.
                label.setText(labelCell.getValue() + "*");

                label.setFont(label.getFont().deriveFont(Font.BOLD));

                label.setToolTipText("<html>This field currently has another value," +
                        "<br />" +
                        "It will be overwritten by the new value shown here." +
                        "<br /><br />" +
                        "Current Value: " + labelCell.getCurrentValue() + "<br />" +
                        "New Value: " + labelCell.getValue() + "</html>"
                );

                return label;
            }

            // Skips fields whose cell is marked VALUE_ERROR. Because invalidateEntry marks every
            // cell of an invalid entry, any error in the row leaves this list empty.
            private List<MetadataField> getListOfFieldsOverwritten(PreprocessResult preprocessResult, PreviewEntry entry, AnnotatedPluginDocument document) {
                ColumnMapping columnMapping = preprocessResult.getColumnMapping();
                Set<MetadataField> fields = columnMapping.getFields();

                List<MetadataField> overwrittenFields = new ArrayList<>();
                for (MetadataField field : fields) {
                    int index = columnMapping.getColumnIndex(field);
                    if (entry.getCell(field).getEvaluator() == PreviewEntryEvaluator.VALUE_ERROR) {
                        continue;
                        /*
                            ensure that overwrite evaluator is not applied if preceding VALUE_ERROR evaluator has
                            invalidated this cell for this entry. Calling field#wouldOverwrite enforces constraints, meaning if a
                            field is invalidated due to constraint violations, the field#wouldOverwrite call will throw.
                            In short, if a cell is flagged as invalid due to value-related issues, we should not attempt to evaluate
                            whether values will be overwritten since we should never reach that step - the cell and row flagged
                            for value-related errors should result in import failure.
                         */
                    }

                    // The raw value is read at the field's column index, parsed with the field's
                    // parser, and checked with wouldOverwrite against the matched document.
                    String cellValue = entry.getRowData().get(index);
                    try {
                        if (field.wouldOverwrite(document, columnMapping.getParser(field).parse(cellValue))) {
                            overwrittenFields.add(field);
                        }
                    } catch (ImportParseException e) {
                        throw new IllegalStateException("Invalid cell value detected during overwrite evaluation. Cell should have been invalidated prior to checking overwrites!");
                    }
                }
                return overwrittenFields;
            }

            private void updateOverwrittenFieldCells(PreviewEntry entry, List<MetadataField> overwrittenFields, AnnotatedPluginDocument document) {
                for (MetadataField field : overwrittenFields) {
                    PreviewCell cell = entry.getCell(field);
                    if (Objects.isNull(cell)) {
                        continue;
                    }
                    updateOverwrittenFieldCell(cell, field, document);
                }
            }

            private void updateOverwrittenFieldCell(PreviewCell cell, MetadataField overwrittenField, AnnotatedPluginDocument document) {
                // A null current value leaves the cell unchanged, with no current value and no
                // overwrite styling.
                Object currentValue = overwrittenField.getValue(document);

                if (Objects.isNull(currentValue)) {
                    return;
                }

                cell.setCurrentValue(currentValue.toString());
                cell.setEvaluator(this);
            }

            @Override
            public void formatFilterOption(PreviewMode mode, GPanel componentPanel, int entriesCounted) {
                // A count of 2 in RESULT mode gives '<html>2 Metadata values will be overwritten',
                // then a bold asterisk in the overwrite colour, then '</html>'. A count of 0 gets
                // no asterisk.
                String labelText = "<html>" + entriesCounted + " ";
                boolean plural = entriesCounted != 1;

                String text;
                switch (mode) {
                    case RESULT:
                        text = labelText + "Metadata " + maybePlural("value", plural) + " will be overwritten";
                        break;

                    case SPREADSHEET_DATA:
                        text = labelText + maybePlural("Row", plural) + " will overwrite metadata fields";
                        break;

                    default:
                        throw new RuntimeException("Not Implemented");
                }

                GLabel label = new GLabel();

                if (entriesCounted > 0) {
                    text += " <b><span style=\"color:" + GuiUtilities.getColorAsHtml(CELL_VALUE_OVERWRITTEN_TEXT_COLOR) + "\">*</span></b>";
                }

                label.setText(text + "</html>");
                componentPanel.add(label);
            }
        };

        /**
         * Sets this evaluator's flag on the entry and may restyle its cells; runs once per entry
         * in declaration order.
         */
        abstract void evaluateAndUpdateEntryData(PreviewEntry entry, PreprocessResult preprocessResult);

        /**
         * Styles a label for a cell whose evaluator is this constant; CellRenderer then adds the
         * highlight, icon and selection colours.
         */
        abstract GLabel formatCellComponent(GLabel label, PreviewCell labelCell);

        /**
         * Appends an 's' when isPlural, so ('row', true) gives 'rows'.
         */
        String maybePlural(String word, boolean isPlural) {
            return isPlural ? word + "s" : word;
        }

        /**
         * Adds this evaluator's count labels to its checkbox row; entriesCounted comes from
         * PreviewModel and leaves out any header row.
         */
        public abstract void formatFilterOption(PreviewMode mode, GPanel componentPanel, int entriesCounted);
    }
}
