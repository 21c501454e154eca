package com.nordedex.plugins.annotationTableViewer.glazedLists.modifications;

import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.plugins.annotationTableViewer.AnnotationTablePreferences;

import java.util.List;

import javax.swing.JTable;

/**
 * Sorts the annotation table when a column header is clicked, and saves the sort column and
 * direction in the table's preferences.
 */
public class TableComparatorChooserDev<E> extends TableComparatorChooser<E> {
    private final JTable table;
    private AnnotationTablePreferences preferences;
    private int clickedColumn = -1;
    private int clickCount;

    private TableComparatorChooserDev(JTable table, SortedList<E> sortedList, Object strategy) {
        super(table, sortedList, strategy);
        this.table = table;
        addSortActionListener(event -> saveSort());
    }

    public static <E> TableComparatorChooserDev<E> install(JTable table, SortedList1_6OnThread<E> sortedList, Object strategy) {
        return new TableComparatorChooserDev<E>(table, sortedList.getSortedList(), strategy);
    }

    /** Sets where the sort column and direction are saved when the user sorts. */
    public void setAnnotationTablePreferences(AnnotationTablePreferences preferences) {
        this.preferences = preferences;
    }

    /** Records the column whose header counts as last clicked, e.g. when restoring a saved sort. */
    public void setClickedColumn(int column) {
        clickedColumn = column;
    }

    /** Records how often the last clicked header has been clicked: 1 for descending, 2 for ascending. */
    public void setClickCount(int count) {
        clickCount = count;
    }

    private void saveSort() {
        if (preferences == null) {
            return;
        }
        List<Integer> columns = getSortingColumns();
        if (columns.isEmpty()) {
            preferences.setSortColumn(null, false);
            return;
        }
        int column = columns.get(0);
        String name = table.getColumnModel().getColumn(table.convertColumnIndexToView(column)).getHeaderValue().toString();
        preferences.setSortColumn(name, isColumnReverse(column));
    }
}
