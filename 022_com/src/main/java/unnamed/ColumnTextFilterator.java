/*
 * Feeds text filtering with one string per column of the given column model, taken from the row by
 * each column's header text.
 */
package unnamed;

import ca.odell.glazedlists.TextFilterator;

import com.nordedex.components.HideableColumnsTableColumnModel;

import java.util.Enumeration;
import java.util.List;

import javax.swing.table.TableColumn;

/**
 * Supplies the row's values of all columns in the column model as filter strings.
 */
public class ColumnTextFilterator implements TextFilterator<AnnotationRow> {

    private final HideableColumnsTableColumnModel columnModel;

    public ColumnTextFilterator(HideableColumnsTableColumnModel columnModel) {
        this.columnModel = columnModel;
    }

    public void getFilterStrings(List<String> baseList, AnnotationRow row) {
        Enumeration enumeration = columnModel.getColumns(true);
        while (enumeration.hasMoreElements()) {
            TableColumn tableColumn = (TableColumn) enumeration.nextElement();
            // The header text serves as the key into the row's values, so it must match the names
            // AnnotationRow stores; a name the row lacks adds null.
            baseList.add(row.getValue(tableColumn.getHeaderValue().toString()));
        }
    }
}
