/*
 * Maps table rows to columns for a Glazed Lists table: seven base columns followed by one column
 * per job info key gathered from the remote services. Each column lookup first converts the
 * visible (flat) column index to a model index with toModelColumn, which skips the Duration column
 * when the preference hides it. refreshColumns rebuilds the info key and label lists on the Swing
 * event thread and then tells the model its structure changed. The value, name and action lookups
 * then index those lists by the model column minus BASE_COLUMN_COUNT.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.WritableTableFormat;
import ca.odell.glazedlists.swing.EventTableModel;

import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class OperationsTableFormat implements AdvancedTableFormat<TableRow>, WritableTableFormat<TableRow> {
    private static final DateComparator dateComparator = new DateComparator();
    private static final Comparator<Long> durationComparator = Comparator.nullsLast(Long::compare);

    /**
     * Model indices 0 to 6 are Name, Started, Duration, Progress, Run Location, the cancel button
     * and the pop-out button. Info columns start at model index 7.
     */
    static final int BASE_COLUMN_COUNT = 7;
    private static final int DURATION_COLUMN_INDEX = 2;

    /**
     * Read once when the format is built, so changing the preference only affects a format created
     * afterwards.
     */
    private final boolean showDurationColumn = UserEditablePreferences.getBooleanSettingIfNotPresent("OperationsTable.showDurationColumn (restart required)", false);
    private final List<String> infoKeys = new ArrayList<String>();
    private final List<String> infoLabels = new ArrayList<>();

    /**
     * With Duration hidden, flat indices from 2 upward shift by one. Flat 2 becomes model 3
     * (Progress), and flat 6 becomes model 7, the first info column.
     */
    private int toModelColumn(int i) {
        if (!showDurationColumn && i >= DURATION_COLUMN_INDEX){
            return i+1;
        }
        return i;
    }

    public void refreshColumns(final EventTableModel<TableRow> model) {
        // The LinkedHashMap keeps codes in first-seen order across services. A repeated code keeps
        // its first position but takes the last label put for it, and the importable descriptor is
        // added after all service descriptors.
        final LinkedHashMap<String, String> labels = new LinkedHashMap<String, String>();
        for (GeneiousRemoteService remoteService : GeneiousRemoteService.getRemoteServices()) {
            for (GeneiousRemoteService.JobInfoItemDescriptor descriptor : remoteService.getJobInfoItemDescriptors()) {
                labels.put(descriptor.getCode(), descriptor.getLabel());
            }
        }
        labels.put(GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getCode(), GeneiousRemoteService.IMPORTABLE_INFO_ITEM_DESCRIPTOR.getLabel());
        // The lists are changed only on the event thread, where the table also reads them. The
        // structure event makes the table rebuild its columns for the new count.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                infoKeys.clear();
                infoLabels.clear();
                for (Map.Entry<String, String> entry : labels.entrySet()) {
                    infoKeys.add(entry.getKey());
                    infoLabels.add(entry.getValue());
                }
                model.fireTableStructureChanged();
            }
        });
    }

    @Override
    public int getColumnCount() {
        // For example, Duration hidden with three info keys gives 7 - 1 + 3 = 9 columns.
        return BASE_COLUMN_COUNT - (showDurationColumn ? 0 : 1) + infoKeys.size();
    }


    @Override
    public Class getColumnClass(int flatColumnIndex) {
        int column = toModelColumn(flatColumnIndex);
        switch (column){
            case 1: return Date.class;
            case 2: return Long.class;
            case 3: return TableRow.class;
            case 5: return JButton.class;
            case 6: return JButton.class;
            default: return String.class;
        }
    }

    @Override
    public Comparator getColumnComparator(int flatColumnIndex) {
        int column = toModelColumn(flatColumnIndex);
        switch (column){
            case 0: return String.CASE_INSENSITIVE_ORDER;
            case 1: return dateComparator;
            case 2: return durationComparator;
            // Progress, the button columns and the info columns have no comparator.
            case 3: return null;
            case 4: return String.CASE_INSENSITIVE_ORDER;
        }
        return null;
    }

    @Override
    public String getColumnName(int flatColumnIndex) {
        int column = toModelColumn(flatColumnIndex);
        switch (column){
            case 0: return "Name";
            case 1: return "Started";
            case 2: return "Duration";
            case 3: return "Progress";
            case 4: return "Run Location";
            case 5: return "";
            case 6: return "";
            // Model index 7 and above maps to infoLabels from index 0, in the same order as
            // infoKeys.
            default: return infoLabels.get(column - BASE_COLUMN_COUNT);
        }
    }

    public Object getValueAt(TableRow row, int flatColumnIndex) {
        int column = toModelColumn(flatColumnIndex);
        switch (column){
            case 0: return row.getName();
            case 1: return row.getCreated();
            case 2: return durationMillis(row);
            // The Progress cell's value is the whole row, matching the TableRow class reported for
            // that column.
            case 3: return row;
            case 4: return row.getServiceName();
            case 5: return row.getCancelButton();
            case 6: return row.getPopOutButton();
        }
        // Any model index from 7 upward reads the row's label for the matching info key.
        return row.getJobInfoLabel(infoKeys.get(column - BASE_COLUMN_COUNT));
    }


    /**
     * Returns null when there is no start time, or when there is no finish time and the row is not
     * running. A running row is measured up to now. Because RemoteJobRow never reports a finish
     * time, a finished remote job has no duration. Example: started at 10:00:00 and still running
     * at 10:00:05 gives 5000. A finish time before the start clamps to 0.
     */
    private static Long durationMillis(TableRow row){
        Date started = row.getCreated();
        if (started == null){
            return null;
        }
        Date ended = row.getFinished();
        if (ended == null){
            if (!row.isRunning()){
                return null;
            }
            ended = new Date();
        }
        return Math.max(0, ended.getTime() - started.getTime());
    }

    public boolean isEditableAt(TableRow row, int flatColumnIndex) {
        int column = toModelColumn(flatColumnIndex);
        // Only the two button columns report as editable.
        return column == 5 || column == 6;
    }

    public TableRow setValueAt(TableRow row, Object o, int flatColumnIndex) {
        return row;
    }

    public AbstractAction getActionAt(TableRow row, int flatColumnIndex){
        int column = toModelColumn(flatColumnIndex);
        int customColumn = column - BASE_COLUMN_COUNT;
        // Base columns give no action. The range check also returns null for any index past the
        // current info keys.
        if(customColumn >= 0 && customColumn < infoKeys.size()) {
            return row.getJobInfoAction(infoKeys.get(customColumn));
        }
        return null;
    }

    /**
     * getColumnValue, setColumnValue and isEditable forward to the matching ...At methods with the
     * same arguments.
     */
    public Object getColumnValue(TableRow o, int flatColumnIndex){
        return getValueAt(o, flatColumnIndex);
    }

    public TableRow setColumnValue(TableRow o, Object o1, int flatColumnIndex){
        return setValueAt(o, o1, flatColumnIndex);
    }

    public boolean isEditable(TableRow o, int flatColumnIndex){
        return isEditableAt(o, flatColumnIndex);
    }

    /**
     * Casts both values to Date and orders them with Date.compareTo.
     */
    private static final class DateComparator implements Comparator {
        public int compareDates(Date d1, Date d2) {
            return d1.compareTo(d2);
        }

        public int compare(Object x, Object y){
            return compareDates((Date)x, (Date)y);
        }
    }
}
