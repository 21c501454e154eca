package unnamed;

import ca.odell.glazedlists.gui.AdvancedTableFormat;

import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Describes the table's columns for Glazed Lists. The column names come from the set last passed
 * to a, each cell shows the row's value for its column name, and every column is text sorted
 * without regard to case.
 */
public class dL implements AdvancedTableFormat<fU> {

    private String[] columnNames = new String[0];

    /**
     * Sets the columns, in the set's order.
     */
    public void a(LinkedHashSet<String> names) {
        columnNames = names.toArray(new String[0]);
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    /**
     * @return the row's text in the column, "" if it has none
     */
    public Object getColumnValue(fU row, int column) {
        String value = row.getValue(columnNames[column]);
        // Null becomes "" so the case-insensitive comparator is never given null.
        return value == null ? "" : value;
    }

    public Class getColumnClass(int column) {
        return String.class;
    }

    public Comparator getColumnComparator(int column) {
        return String.CASE_INSENSITIVE_ORDER;
    }
}
