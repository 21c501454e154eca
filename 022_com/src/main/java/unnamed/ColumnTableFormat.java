/*
 * Presents AnnotationRow values as table columns, all typed as String, named and ordered by the
 * given set; each cell is looked up in the row by its column's name.
 */
package unnamed;

import ca.odell.glazedlists.gui.AdvancedTableFormat;

import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Table format exposing an {@link AnnotationRow}'s values by column name.
 */
public class ColumnTableFormat implements AdvancedTableFormat<AnnotationRow> {

    private final LinkedHashSet<String> columns;
    final private String[] columnNames;

    /**
     * The names are copied into an array in the set's iteration order, which fixes the column
     * indices.
     */
    public ColumnTableFormat(LinkedHashSet<String> columns) {
        this.columns = columns;
        this.columnNames = columns.toArray(new String[columns.size()]);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Object getColumnValue(AnnotationRow row, int column) {
        String value = row.getValue(columnNames[column]);
        // A name the row lacks shows as an empty cell rather than null.
        return value == null ? "" : value;
    }

    public Class getColumnClass(int column) {
        return String.class;
    }

    /**
     * Every column sorts naturally, so digit runs compare by value: "ORF 9" comes before "ORF 10".
     */
    public Comparator getColumnComparator(int column) {
        return NaturalComparator.getLocaleComparator();
    }
}
