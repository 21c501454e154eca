/*
 * Gives Glazed Lists text filtering the row's values, looking up each value by its column's header
 * text.
 */
package unnamed;

import ca.odell.glazedlists.TextFilterator;

import com.nordedex.components.HideableColumnsTableColumnModel;

import java.util.Enumeration;
import java.util.List;

import javax.swing.table.TableColumn;

public class fE implements TextFilterator<fU> {

    private final HideableColumnsTableColumnModel columnModel;

    public fE(HideableColumnsTableColumnModel columnModel) {
        this.columnModel = columnModel;
    }

    /**
     * Adds the row's values in the visible columns, for text filtering.
     */
    public void getFilterStrings(List<String> list, fU row) {
        Enumeration<TableColumn> columns = columnModel.getColumns(true);
        while (columns.hasMoreElements()) {
            // The header text is the key into the row's values. The added value may be null, since
            // getValue can return null; dL guards the same call.
            list.add(row.getValue(columns.nextElement().getHeaderValue().toString()));
        }
    }
}
