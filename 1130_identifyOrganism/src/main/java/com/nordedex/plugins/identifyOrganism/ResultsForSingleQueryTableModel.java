/*
 * Supplies the rows and columns for a table of one query result's database matches, with text
 * coloured by each match's status. Three columns are always present. A taxonomy column is added
 * when the caller passes hasTaxonomy, and a loci column when any hit reports a query count above
 * 1. getColumnName and getValueAt use the same column numbering, so they must change together.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.geneious.publicapi.components.GTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table model listing the database matches for a single query.
 */
public class ResultsForSingleQueryTableModel extends GeneiousAbstractTableModel<IdentifyOrganismDocument.DatabaseMatch> {

    private final boolean hasTaxonomy;
    private final boolean hasMultipleQueries;

    public ResultsForSingleQueryTableModel(IdentifyOrganismDocument.QueryResult result, final boolean hasTaxonomy) {
        super("Full Results for " + result.getQueryName(), result.getHits());
        this.hasTaxonomy = hasTaxonomy;
        boolean hasMultipleQueries = false;
        // An empty hit list leaves the flag false, so there is no loci column.
        for (IdentifyOrganismDocument.DatabaseMatch match : result.getHits()) {
            if (match.getQueryCount() > 1) {
                hasMultipleQueries = true;
            }
        }
        this.hasMultipleQueries = hasMultipleQueries;
    }

    @Override
    public int getColumnCount() {
        // With both optional columns, taxonomy is column 3 and loci is column 4; with only one, it
        // takes column 3.
        int base = 3;
        if (hasTaxonomy) base++;
        if (hasMultipleQueries) base++;
        return base;
    }

    @Override
    public boolean[] getColumnsToSortReverseByDefault() {
        // Five entries cover the widest layout; columns 1 and 2 start out descending.
        return new boolean[] {false, true, true, false, false};
    }

    @Override
    public int getDefaultSortingColumn() {
        return 1;
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0) return "Database Sequence Name";
        if (column == 1) return "Overlap Identity";
        if (column == 2) return "Query Identity";
        if (column == 4 || (column == 3 && !hasTaxonomy)) return "Loci Matched";
        if (column == 3) return "Taxonomy";
        throw new IllegalArgumentException();
    }

    public static void setColumnWidths(GTable table) {
        // Width 1 fits a column to its header and 0 lets it stretch, so only the two percentage
        // columns are fitted.
        if (table.getColumnCount() == 5) {
            setColumnWidths(table, 0, 1, 1, 0, 0);
        }
        else if (table.getColumnCount() == 4) {
            setColumnWidths(table, 0, 1, 1, 0);
        }
        else {
            setColumnWidths(table, 0, 1, 1);
        }
    }

    @Override
    public Object getValueAt(IdentifyOrganismDocument.DatabaseMatch row, int col) {
        if (col == 0) {
            // The name and column 1 are coloured by status; the other columns are plain.
            return wrapWithColor(row.getDatabaseSequenceName(), row.getStatus(), false);
        }
        if (col == 1) {
            return wrapWithColor(formatPercentage(row.getIdentity()), row.getStatus(), true);
        }
        if (col == 2) {
            return formatPercentage(row.getOverlap());
        }
        if (col == 4 || (col == 3 && !hasTaxonomy)) {
            int queryCount = row.getQueryCount();
            int databaseCount = row.getDatabaseCount();
            String sharedStr = row.getSharedCount() + " of ";
            // Shared 2 with counts 3 and 4 gives "2 of 3/4 (…)"; equal counts 3 and 3 give "2 of 3
            // (…)", with getSplitNamesMatched in the brackets.
            sharedStr += (queryCount == databaseCount ? queryCount : queryCount + "/" + databaseCount);
            sharedStr += " (" + row.getSplitNamesMatched() + ")";
            return sharedStr;
        }
        if (col == 3) {
            return row.getTaxonomy();
        }
        throw new IllegalArgumentException();
    }

    private static Color DARK_GREEN = new Color(0, 128, 0);
    private static Color DARK_ORANGE = new Color(255, 165, 0);
  private static Color SELECTED_GREEN = new Color(0x88, 0xff, 0x88);
  private static Color SELECTED_RED = new Color(255, 168, 249);
  private static Color SELECTED_ORANGE = new Color(0xff, 0xdd, 0x88);
    /**
     * Other statuses return the text unchanged. makeBold only affects Orange, choosing the green
     * pair when true. The HTML carries the normal and selected RGB ints in a hackColor tag, plus a
     * hex font colour.
     */
    private static String wrapWithColor(String in, IdentifyOrganismDocument.ResultStatus status, boolean makeBold) {
        Color c = null;
        Color selectedColor = null;
        if (status == IdentifyOrganismDocument.ResultStatus.Red) {
            c = Color.RED;
           selectedColor = SELECTED_RED;
        }
        if (status == IdentifyOrganismDocument.ResultStatus.Orange) {
            c = makeBold ? DARK_GREEN : DARK_ORANGE;
           selectedColor = makeBold ? SELECTED_GREEN : SELECTED_ORANGE;
        }
        if (status == IdentifyOrganismDocument.ResultStatus.Green) {
            c = DARK_GREEN;
           selectedColor = SELECTED_GREEN;
        }
        return (c != null ? "<html><hackColor='" + c.getRGB() + "/" + selectedColor.getRGB() + "'><font color='#" + getHtmlColor(c) + "'>" + in + "</font></html>" : in);
    }

    private static String getHtmlColor(Color color) {
        // For example, (255, 165, 0) gives "FFA500".
        return hexString(color.getRed()) + hexString(color.getGreen()) + hexString(color.getBlue());
    }

    private static String hexString(int integer) {
        if (integer < 0 || integer > 255) {
            throw new IllegalArgumentException();
        }
        // Two upper-case hex digits, for example 165 → "A5".
        return (Integer.toHexString(integer / 16) + Integer.toHexString(integer % 16)).toUpperCase();
    }

    /**
     * 0.5 gives "50.00%". 0.999996 shows "100.00" at 2 digits and "100.000" at 3, so the loop
     * settles on "99.9996%".
     */
    public static String formatPercentage(double d) {
        double in = d * 100;
        int numDigits = 2;
        // Values this close to 100% show as 100%; otherwise add digits until the value no longer rounds to 100
        if (in >= 99.999999) return "100%";
        while (true) {
            String stringVal = String.format("%1." + numDigits + "f", in);
            if (!stringVal.startsWith("100.")) {
                return stringVal + "%";
            }
            numDigits++;
        }
    }

    /**
     * A width above 1 is fixed in pixels. A width of 1 is measured from the header plus twice the
     * intercell spacing plus 10 px. 0 gives a large preferred width, so the column takes the spare
     * space. widths must not outnumber the table's columns.
     */
    public static void setColumnWidths(GTable table, int... widths) {
        for (int col = 0; col < widths.length; col++) {
            int width = widths[col];
            TableColumn column = table.getColumnModel().getColumn(col);
            if (width > 0) {
                if (width == 1) {
                        TableCellRenderer renderer = column.getHeaderRenderer();
                        if (renderer == null) {
                            renderer = table.getDefaultRenderer(table.getColumnClass(col));
                        }

                        Component c = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, col);
                        width = c.getPreferredSize().width + table.getIntercellSpacing().width * 2 + 10;
                }
                // Equal min and max widths keep the column from being resized.
                column.setPreferredWidth(width);
                column.setWidth(width);
                column.setMinWidth(width);
                column.setMaxWidth(width);
            }
            else {
                column.setPreferredWidth(2000);
            }
        }
    }
}
