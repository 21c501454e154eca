/*
 * Stores a BBSketch result as a name, a tab-separated header line and a list of tab-separated row
 * strings kept as field values, and turns them into a sortable Swing table. createTableComponent
 * splits the header and each row on tabs. It moves the taxName column to the front, or to second
 * place after a Sequence column, in the header and in every row alike. It then wraps the rows in a
 * table model whose names, default sort and reverse-sort flags come from the helper methods at the
 * end. Column widths are fitted to the header text unless columnWidth asks for a minimum or a
 * filling width.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.components.GeneiousAbstractTableModel;
import com.nordedex.components.TableComponents;
import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class BBSketchResult extends AbstractPluginDocument {

    public BBSketchResult(String name, String header, List<String> rows) {
        setFieldValue("name", name);
        setFieldValue("header", header);
        setFieldValue("rows", rows);
    }

    /**
     * Leaves every field unset; createTableComponent needs header and rows to have been set.
     */
    public BBSketchResult() {

    }

    @Override
    public String getName() {
        return (String) getFieldValue("name");
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String toHTML() {
        return "";
    }

    public JComponent createTableComponent() {
        Splitter splitOnTab = Splitter.on('\t');
        // The split result is copied into an ArrayList because moveColumnToFront changes the list
        // in place.
        final List<String> columnNames = new ArrayList<String>(splitOnTab.splitToList((String)getFieldValue("header")));
        // The index is taken before the move and reused for every row, so row values stay aligned
        // with the reordered header; it is -1 when taxName is absent.
        final int tax_name_index = columnNames.indexOf("taxName");
        final boolean isClassifyEachSequenceSeparately = columnNames.contains("Sequence");
        // Example: header "Sequence, WKID, taxName" has taxName at index 2, which moves to
        // position 1, giving Sequence, taxName, WKID.
        moveColumnToFront(columnNames, tax_name_index, isClassifyEachSequenceSeparately ? 1 : 0);

        List<Row> rows = new ArrayList<Row>();
        for (String rowString : (List<String>)getFieldValue("rows")) {
            List<String> row_columns = new ArrayList<String>(splitOnTab.splitToList(rowString));
            // A single row with the wrong number of fields makes the whole method return null
            // instead of a table.
            if (row_columns.size() != columnNames.size()) {
                Log.error("Wrong number of columns in BBSketch " + row_columns.size() + "!=" + columnNames.size());
                return null;
            }
            moveColumnToFront(row_columns, tax_name_index, isClassifyEachSequenceSeparately ? 1 : 0);
            rows.add(new Row(row_columns));
        }
        GeneiousAbstractTableModel model = new GeneiousAbstractTableModel<Row>("BBTools Sketch", rows) {
            @Override
            public int getColumnCount() {
                return columnNames.size();
            }

            @Override
            protected Object getValueAt(Row row, int columnIndex) {
                return row.values.get(columnIndex);
            }

            @Override
            public int getDefaultSortingColumn() {
                // Sorts by the first column after the moved ones; in the example above that is
                // column 2, WKID.
                int sortColumn = tax_name_index >= 0 ? 1 : 0;
                if(isClassifyEachSequenceSeparately) {
                    ++sortColumn;
                }
                return sortColumn;
            }

            @Override
            public String getColumnName(int i) {
                return columnDisplayName(columnNames.get(i));
            }

            @Override
            public boolean[] getColumnsToSortReverseByDefault(){
                // The listed score and size columns are sorted in reverse by default, so the
                // largest values appear first.
                boolean[] returnValue = new boolean[getColumnCount()];
                for (int i = 0; i < returnValue.length; i++) {
                    returnValue[i] = sortsReverseByDefault(columnNames.get(i));
                }
                return returnValue;
            }
        };

        GTable table = new GTable(model);

        for (int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            int desiredWidth = columnWidth(columnNames.get(i));
            // Fixed width: the header's preferred width plus twice the cell spacing plus 10, plus
            // 15 for the sort arrow on the default column, at least 60, with minimum and maximum
            // set the same.
            if (desiredWidth == 0) {
                TableCellRenderer renderer = column.getHeaderRenderer();
                if (renderer == null) {
                    renderer = table.getDefaultRenderer(table.getColumnClass(i));
                }
                int width = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, i).getPreferredSize().width + table.getIntercellSpacing().width * 2 + 10;
                if (i == model.getDefaultSortingColumn()) width += 15; //for the sort symbol
                if (width < 60) {
                    width = 60;
                }
                column.setPreferredWidth(width);
                column.setWidth(width);
                column.setMinWidth(width);
                column.setMaxWidth(width);
            } else if (desiredWidth < 0) {
                column.setMinWidth(-desiredWidth);
                column.setPreferredWidth(2000);
            } else {
                column.setMinWidth(desiredWidth);
            }
        }
        TableComponents.installDefaults(table, null);

        return TableComponents.createScrollPane(table);
    }

    private void moveColumnToFront(List<String> columnNames, int columnToMove, int position) {
        // Only an index above 0 is moved; -1 (column absent) and 0 leave the list as it is.
        if (columnToMove > 0) {
            columnNames.add(position, columnNames.remove(columnToMove));
        }
    }

    private static class Row {
        List<String> values;

        public Row(List<String> values) {
            this.values = values;
        }
    }

    /**
     * @return 0 for a fixed width fitted to the header, a negative value for a minimum width on a column that fills
     * the remaining space, or a positive minimum width
     */
    private static int columnWidth(String columnName) {
        // Sequence gets a 150 minimum, taxName fills remaining space with a 250 minimum, and all
        // other columns are fitted to their headers.
        if (columnName.equals("Sequence")) return 150;
        if (columnName.equals("taxName")) return -250;
        return 0;
    }

    private String columnDisplayName(String columnName) {
        // Names not listed here are shown as they appear in the header.
        if (columnName.equals("WKID")) return "Weighted Kmer Identity";
        if (columnName.equals("KID")) return "Kmer Identity";
        if (columnName.equals("taxID")) return "NCBI Taxon Identifier";
        if (columnName.equals("taxName")) return "NCBI Taxon Name";
        if (columnName.equals("complt")) return "Genome Completeness";
        if (columnName.equals("ANI")) return "Average Nucleotide Identity";
        if (columnName.equals("contam")) return "Contamination";
        return columnName;
    }

    private boolean sortsReverseByDefault(String columnName){
        return Arrays.asList(new String[] { "WKID", "KID", "matches", "ANI", "length", "gKmers" }).contains(columnName);
    }
}
