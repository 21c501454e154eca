/*
 * Defines the operations table columns for Glazed Lists: five fixed columns (name, start date,
 * progress, run location, button) followed by one column per job info item reported by the
 * registered remote services. populateColumns gathers the dynamic codes and labels, then replaces
 * keys and labels on the Swing event thread and fires a structure change so the table rereads its
 * columns. Column lookups map an index past the fixed five onto keys for row values and actions,
 * and onto labels for headers.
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

public class OperationTableFormat implements AdvancedTableFormat<OperationRow>, WritableTableFormat<OperationRow> {

    private final static DateComparator dateComparator = new DateComparator();
    /**
     * keys and labels are parallel lists: index i holds the descriptor code and header label of
     * dynamic column FIXED_COLUMNS+i.
     */
    private final List<String> keys = new ArrayList<String>();
    private final List<String> labels = new ArrayList<String>();

    public OperationTableFormat() {}

    public void populateColumns(final EventTableModel<OperationRow> tableModel) {
        // Keyed by descriptor code in insertion order, so a code reported by several services
        // keeps its first position but takes the label put last.
        final Map<String, String> labelsByCode = new LinkedHashMap<String, String>();
        for (GeneiousRemoteService service : GeneiousRemoteService.getRemoteServices()) {
            for (GeneiousRemoteService.JobInfoItemDescriptor descriptor : service.getJobInfoItemDescriptors()) {
                labelsByCode.put(descriptor.getCode(), descriptor.getLabel());
            }
        }
        // The importable item is put after the service items, so it becomes the last dynamic
        // column unless a service already reported the same code.
        labelsByCode.put(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode(), GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getLabel());

        // The lists are rebuilt on the event thread, where the table reads them, and the structure
        // change is fired only after both lists are complete.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                keys.clear();
                labels.clear();
                for (Map.Entry<String, String> entry : labelsByCode.entrySet()) {
                    keys.add(entry.getKey());
                    labels.add(entry.getValue());
                }
                tableModel.fireTableStructureChanged();
            }
        });
    }

    private final static int FIXED_COLUMNS = 5;

    public int getColumnCount() {
        // For example, three job info codes give 8 columns, and column 6 reads keys.get(1).
        return FIXED_COLUMNS+keys.size();
    }

    public Class getColumnClass(int column) {
        switch (column) {
            case 0 :
                return String.class;
            case 1:
                return Date.class;
            case 2 :
                return OperationRow.class;
            case 3:
                return String.class;
            case 4:
                return JButton.class;
            default:
                return String.class;
        }
    }

    /**
     * Progress, button and dynamic columns are given no comparator.
     */
    public Comparator getColumnComparator(int column) {
        switch (column) {
            case 0:
                return String.CASE_INSENSITIVE_ORDER;
            case 1:
                return dateComparator;
            case 2:
                return null;
            case 3:
                return String.CASE_INSENSITIVE_ORDER;
            default:
                return null;
        }
    }

    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "Name";
            case 1:
                return "Started";
            case 2:
                return "Progress";
            case 3:
                return "Run Location";
            case 4:
                return "";
            default:
                return labels.get(column-FIXED_COLUMNS);
        }
    }

    public Object getColumnValue(OperationRow row, int column) {
        switch (column) {
            case 0:
                return row.getName();
            case 1:
                return row.getStartDate();
            case 2:
                return row;
            case 3:
                return row.getRunLocation();
            case 4:
                return row.getButton();
            default:
                return row.getValue(keys.get(column-FIXED_COLUMNS));
        }
    }

    /**
     * Only the button column reports itself editable; setColumnValue returns the row unchanged, so
     * an edit stores nothing.
     */
    public boolean isEditable(OperationRow row, int column) {
        return column == 4;
    }

    public OperationRow setColumnValue(OperationRow row, Object value, int column) {
        return row;
    }

    // Only the dynamic job info columns have actions; fixed columns return null
    public AbstractAction getAction(OperationRow row, int column) {
        // Column 5 maps to index 0, the first dynamic key, while column 4 gives -1 and falls
        // through to null.
        final int index = column-FIXED_COLUMNS;
        if (index >= 0 && index < keys.size()) {
            return row.getAction(keys.get(index));
        }
        return null;
    }

    /**
     * Uses the natural order of Date; a null start date on either side throws
     * NullPointerException.
     */
    private static final class DateComparator implements Comparator<Date> {
        public int compare(Date date1, Date date2) {
            return date1.compareTo(date2);
        }
    }
}
