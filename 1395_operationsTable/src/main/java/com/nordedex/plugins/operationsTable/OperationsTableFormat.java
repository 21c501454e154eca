/*
 * Defines the Glazed Lists columns for a table of k rows: six fixed columns, then one column per
 * job-info code gathered from the remote services. setJobInfoColumns rebuilds the parallel code
 * and label lists on the Swing event thread and then fires a structure change. Every per-column
 * method maps an index at or past FIXED_COLUMN_COUNT onto those lists by subtracting six. Only the
 * two button columns report as editable, and setValueAt leaves the row unchanged.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.WritableTableFormat;
import ca.odell.glazedlists.swing.EventTableModel;

import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class OperationsTableFormat implements AdvancedTableFormat<k>, WritableTableFormat<k> {
    private static final Comparator<Date> DATE_COMPARATOR = new DateComparator();

    /**
     * Parallel lists: the code at index n belongs to the column whose label is at index n. Both
     * are cleared and refilled together, only inside the event-thread task in setJobInfoColumns.
     */
    private final List<String> columnCodes = new ArrayList<String>();
    private final List<String> columnLabels = new ArrayList<String>();


    public void setJobInfoColumns(final EventTableModel<k> tableModel) {
        // A LinkedHashMap keeps each code at the position of its first put, in service order. A
        // code offered by several services yields one column, labelled by the last put.
        final LinkedHashMap<String, String> codeToLabel = new LinkedHashMap<String, String>();
        for (GeneiousRemoteService service : GeneiousRemoteService.getRemoteServices()) {
            for (GeneiousRemoteService.JobInfoItemDescriptor descriptor : service.getJobInfoItemDescriptors()) {
                codeToLabel.put(descriptor.getCode(), descriptor.getLabel());
            }
        }
        // Put last, so the importable column follows all service columns, unless a service already
        // declared the same code; then it keeps that earlier position and only its label is
        // overwritten.
        codeToLabel.put(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode(),
                GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getLabel());
        // The map is built on the calling thread, but the lists are swapped and the structure
        // change fired on the event thread. The table therefore reads counts, names and codes that
        // agree with the event it receives.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                columnCodes.clear();
                columnLabels.clear();
                for (Map.Entry<String, String> entry : codeToLabel.entrySet()) {
                    columnCodes.add(entry.getKey());
                    columnLabels.add(entry.getValue());
                }
                tableModel.fireTableStructureChanged();
            }
        });
    }

    static final int FIXED_COLUMN_COUNT = 6;

    public int getColumnCount() {
        // For example, with two job-info codes the table has eight columns, indexes 0 to 7, and
        // columns 6 and 7 map to codes 0 and 1.
        return FIXED_COLUMN_COUNT + columnCodes.size();
    }

    public Class getColumnClass(int column) {
        switch (column) {
            case 0 : return String.class;
            case 1 : return Date.class;
            case 2 : return k.class;
            case 3 : return String.class;
            case 4 : return JButton.class;
            case 5 : return JButton.class;
            default : return String.class;
        }
    }

    /**
     * Columns 2 and 4 onward return null and so get no comparator; only the name, start date and
     * run location columns supply one.
     */
    public Comparator getColumnComparator(int column) {
        switch (column) {
            case 0 : return String.CASE_INSENSITIVE_ORDER;
            case 1 : return DATE_COMPARATOR;
            case 2 : return null;
            case 3 : return String.CASE_INSENSITIVE_ORDER;
            default : return null;
        }
    }

    public String getColumnName(int column) {
        switch (column) {
            case 0 : return "Name";
            case 1 : return "Started";
            case 2 : return "Progress";
            case 3 : return "Run Location";
            case 4 : return "";
            case 5 : return "";
            // With labels [A, B], column 7 gives index 7 - 6 = 1, so the header is B.
            default : return columnLabels.get(column - FIXED_COLUMN_COUNT);
        }
    }

    public Object getValueAt(k o, int column) {
        switch (column) {
            case 0 : return o.d();
            case 1 : return o.e();
            case 2 : return o;
            case 3 : return o.m();
            case 4 : return o.k();
            case 5 : return o.l();
            // Uses the same offset as getColumnName, so a job-info cell reads the value o.a
            // returns for that column's code.
            default : return o.a(columnCodes.get(column - FIXED_COLUMN_COUNT));
        }
    }

    public boolean isCellEditable(k o, int column) {
        // Only the two JButton columns are editable. setValueAt discards the edited value and
        // returns the same row, so an edit changes nothing.
        return column == 4 || column == 5;
    }

    public k setValueAt(k o, Object value, int column) {
        return o;
    }

    public AbstractAction getButtonAction(k o, int column) {
        // Only job-info columns can yield an action. Column 4 becomes -2 and gives null, as does
        // any index past the code list. With codes [A, B], column 7 becomes 1 and returns
        // o.b("B").
        column = column - FIXED_COLUMN_COUNT;
        if (column < 0 || column >= columnCodes.size()) {
            return null;
        }
        return o.b(columnCodes.get(column));
    }

    /**
     * These untyped entry points cast the base object to k and delegate to the typed methods, so
     * any other element type fails with ClassCastException.
     */
    public Object getColumnValue(Object baseObject, int column) {
        return getValueAt((k) baseObject, column);
    }

    public Object setColumnValue(Object baseObject, Object editedValue, int column) {
        return setValueAt((k) baseObject, editedValue, column);
    }

    public boolean isEditable(Object baseObject, int column) {
        return isCellEditable((k) baseObject, column);
    }

    private static final class DateComparator implements Comparator<Date> {
        /**
         * Chronological order via Date.compareTo; column 1 sorts by start date through this.
         */
        public int compare(Date o1, Date o2) {
            return o1.compareTo(o2);
        }
    }

}
