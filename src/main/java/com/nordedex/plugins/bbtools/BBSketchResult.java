/*
 * Stores one sketch run's result as three fields: a name, a tab-separated header line and a list
 * of tab-separated rows. It rebuilds a sortable table from these on demand. createResultsTable
 * splits the header and each row on tabs, then moves the taxName column to the front, or just
 * after the Sequence column in per-sequence mode. It wraps the rows in a table model that shows
 * readable column names and sorts score-like columns in descending order, then sizes each column
 * by name. The no-argument constructor leaves all fields unset.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.components.GeneiousAbstractTableModel;
import com.nordedex.components.bN;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.google.common.base.Splitter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class BBSketchResult extends AbstractPluginDocument {

    /**
     * The values are kept as document fields and read back with getFieldValue by getName and
     * createResultsTable.
     */
    public BBSketchResult(String name, String header, List<String> rows) {
        setFieldValue("name", name);
        setFieldValue("header", header);
        setFieldValue("rows", rows);
    }

    public BBSketchResult() {

    }

    @Override
    public String getName() {
        return (String)getFieldValue("name");
    }

    public String getDescription() {
        return "";
    }

    @Override
    public String toHTML() {
        return "";
    }

    public JComponent createResultsTable() {
        Splitter splitter = Splitter.on('\t');
        // Copied into an ArrayList because Guava's splitToList returns an unmodifiable list, and
        // moveColumnToFront mutates it.
        final List<String> columns = new ArrayList<String>(splitter.splitToList((String)getFieldValue("header")));
        // This is -1 when there is no taxName column; moveColumnToFront then does nothing.
        final int taxaNameIndex = columns.indexOf("taxName");
        final boolean isClassifyEachSequenceSeparately = columns.contains("Sequence");
        // In per-sequence mode, Sequence stays at index 0 and taxName goes to index 1; otherwise
        // taxName goes to index 0.
        int taxNameInsertIndex = isClassifyEachSequenceSeparately ? 1 : 0;
        moveColumnToFront(columns, taxaNameIndex, taxNameInsertIndex);
        List<ResultRow> rows = new ArrayList<ResultRow>();
        for (String rowStr : (List<String>)getFieldValue("rows")) {
            List<String> resultValues = new ArrayList<String>(splitter.splitToList(rowStr));
            // A single row of the wrong width aborts the whole table and returns null.
            if(resultValues.size() != columns.size()) {
                Logs.warning("Wrong number of columns in BBSketch " + resultValues.size() + "!=" + columns.size());
                return null;
            }
            // Each row gets the same move so its values stay aligned with the reordered headers.
            moveColumnToFront(resultValues, taxaNameIndex, taxNameInsertIndex);
            ResultRow row = new ResultRow(resultValues);
            rows.add(row);
        }

        final GeneiousAbstractTableModel<ResultRow> model = new GeneiousAbstractTableModel<ResultRow>("BBTools Sketch", rows) {
            @Override
            public int getColumnCount() {
                return columns.size();
            }

            @Override
            protected Object getValueAt(ResultRow rowObject, int columnIndex) {
                return rowObject.values.get(columnIndex);
            }

            @Override
            public int getDefaultSortingColumn() {
                // The header line always starts with WKID, so after the move this points at WKID.
                // For example, with Sequence, taxName, WKID it returns 2, and with taxName, WKID
                // it returns 1.
                int col = taxaNameIndex >= 0 ? 1 : 0;
                if(isClassifyEachSequenceSeparately){
                    col++;
                }
                return col;
            }

            @Override
            public String getColumnName(int columnIndex) {
                String columnName = columns.get(columnIndex);
                return getColumnDisplayName(columnName);
            }

            public boolean[] getColumnsToSortReverseByDefault() {
                boolean[] toReturn = new boolean[getColumnCount()];
                for (int i = 0; i < toReturn.length; i++) {
                    // Flags WKID, KID, matches, ANI, length and gKmers to sort in descending order
                    // by default.
                    toReturn[i] = isSortDescending(columns.get(i));
                }
                return toReturn;
            }
        };

        final GTable resultsTable = new GTable(model);
        for(int i = 0; i < resultsTable.getColumnCount(); i++) {
            final TableColumn column = resultsTable.getColumnModel().getColumn(i);
            // A width of 0 means fit the column to its header, a negative width is a minimum for a
            // stretching column, and a positive width is a plain minimum.
            int width = getColumnWidth(columns.get(i));
            if(width == 0) {
                TableCellRenderer headerRenderer = column.getHeaderRenderer();
                if(headerRenderer == null) {
                    headerRenderer = resultsTable.getDefaultRenderer(resultsTable.getColumnClass(i));
                }

                Component headerComp = headerRenderer.getTableCellRendererComponent(resultsTable, column.getHeaderValue(), false, false, 0, i);

                // Header width plus twice the intercell spacing plus 10, plus 15 on the default
                // sort column, and never below 60. For example, a 40-pixel header with 1-pixel
                // spacing gives 52, which is raised to 60.
                int headerWidth = headerComp.getPreferredSize().width + resultsTable.getIntercellSpacing().width*2 + 10;
                if(i == model.getDefaultSortingColumn()) {
                    headerWidth += 15; // Sort icon
                }
                if(headerWidth < 60) {
                    headerWidth = 60;
                }

                column.setPreferredWidth(headerWidth);
                column.setWidth(headerWidth);
                column.setMinWidth(headerWidth);
                // Setting the minimum equal to the maximum fixes the column at exactly this width.
                column.setMaxWidth(headerWidth);
            } else if(width < 0) {
                column.setMinWidth(-width);
                // taxName keeps at least 250 pixels, and its large preferred width lets it take up
                // the spare space.
                column.setPreferredWidth(2000);
            } else {
                column.setMinWidth(width);
            }
        }
        bN.a(resultsTable, null);
        return bN.a(resultsTable);
    }

    /**
     * Removes the element and reinserts it at insertAt. An index of 0 or -1 leaves the list
     * untouched.
     */
    private void moveColumnToFront(List<String> columns, int indexToMove, int insertAt) {
        if(indexToMove > 0) {
            columns.add(insertAt, columns.remove(indexToMove));
        }
    }

    /**
     * Returns 150 for Sequence, -250 for taxName and 0 for all other columns, using the width
     * rules applied in createResultsTable.
     */
    private static int getColumnWidth(String column) {
        if(column.equals("Sequence")) {
            return 150;
        } else if(column.equals("taxName")) {
            return -250;
        }

        return 0;
    }

    /**
     * Column names not listed here are shown unchanged.
     */
    private String getColumnDisplayName(String columnName) {
        if(columnName.equals("WKID")) {
            return "Weighted Kmer Identity";
        } else if(columnName.equals("KID")) {
            return "Kmer Identity";
        } else if(columnName.equals("taxID")) {
            return "NCBI Taxon Identifier";
        } else if(columnName.equals("taxName")) {
            return "NCBI Taxon Name";
        } else if(columnName.equals("complt")) {
            return "Genome Completeness";
        } else if(columnName.equals("ANI")) {
            return "Average Nucleotide Identity";
        } else if(columnName.equals("contam")) {
            return "Contamination";
        }
        return columnName;
    }

    private boolean isSortDescending(String columnName) {
        return Arrays.asList("WKID", "KID", "matches", "ANI", "length", "gKmers").contains(columnName);
    }

    /**
     * Holds one row's values, already reordered, indexed by table column.
     */
    private static class ResultRow {
        List<String> values;
        public ResultRow(List<String> values) {
            this.values = values;
        }
    }
}
