package com.nordedex.iseek.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Stores a table's column layout (order, widths, sorting) in preferences, under keys that start
 * with the table's name.
 */
public class TablePreferences {
    private static final String SEPARATOR = "\t";

    private TablePreferences() {
    }

    private static List<String> split(String value) {
        List<String> list = new ArrayList<String>();
        if (value != null && !value.isEmpty()) {
            list.addAll(Arrays.asList(value.split(SEPARATOR)));
        }
        return list;
    }

    private static String join(List<String> values) {
        return String.join(SEPARATOR, values);
    }

    public static void writeSortColumn(Preferences prefs, String tableName, String columnName) {
        if (columnName == null) {
            prefs.remove(tableName + ".sortColumn");
        } else {
            prefs.put(tableName + ".sortColumn", columnName);
        }
    }

    public static void writeSortReversed(Preferences prefs, String tableName, boolean reversed) {
        prefs.putBoolean(tableName + ".sortReversed", reversed);
    }

    public static void writeSort(Preferences prefs, String tableName, String columnName, boolean reversed) {
        writeSortColumn(prefs, tableName, columnName);
        writeSortReversed(prefs, tableName, reversed);
    }

    /**
     * @return the name of the column sorted on, or null if none was stored
     */
    public static String readSortColumn(Preferences prefs, String tableName) {
        return prefs.get(tableName + ".sortColumn", null);
    }

    public static boolean readSortReversed(Preferences prefs, String tableName) {
        return prefs.getBoolean(tableName + ".sortReversed", false);
    }

    /**
     * Stores the order of the columns, by name.
     */
    public static void writeColumnOrder(Preferences prefs, String tableName, String[] columnNames) {
        prefs.put(tableName + ".order", join(Arrays.asList(columnNames)));
    }

    /**
     * Stores the defaults used until the user changes the columns: the order and the columns
     * hidden at first.
     */
    public static void initColumnDefaults(Preferences prefs, String tableName, String[] defaultOrder, String[] defaultHidden) {
        if (prefs.get(tableName + ".order", null) == null) {
            writeColumnOrder(prefs, tableName, defaultOrder);
        }
        if (prefs.get(tableName + ".hidden", null) == null) {
            prefs.put(tableName + ".hidden", join(Arrays.asList(defaultHidden)));
        }
    }

    /**
     * Moves columns in the stored order so that they directly follow another column, in the
     * order given. Does nothing if the other column is not in the stored order.
     */
    public static void moveColumnsAfter(Preferences prefs, String tableName, String afterColumn, String... columnsToMove) {
        List<String> order = split(prefs.get(tableName + ".order", null));
        if (!order.contains(afterColumn)) {
            return;
        }
        order.removeAll(Arrays.asList(columnsToMove));
        int index = order.indexOf(afterColumn) + 1;
        order.addAll(index, Arrays.asList(columnsToMove));
        prefs.put(tableName + ".order", join(order));
    }

    /**
     * Stores the order and widths of the table's columns.
     *
     * @param defaultWidths   unused here; may be null
     * @param resizingColumn  the column that takes up the remaining width, whose width is not stored
     */
    public static void writeColumns(Preferences prefs, String tableName, JTable table, Map<String, Integer> defaultWidths, String resizingColumn) {
        TableColumnModel columns = table.getColumnModel();
        List<String> order = split(prefs.get(tableName + ".order", null));
        List<String> visible = new ArrayList<String>();
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            String name = String.valueOf(column.getHeaderValue());
            visible.add(name);
            if (!name.equals(resizingColumn)) {
                prefs.putInt(tableName + ".width." + name, column.getWidth());
            }
        }
        // keep the stored position of columns that are not shown now
        List<String> newOrder = new ArrayList<String>(visible);
        for (String name : order) {
            if (!newOrder.contains(name)) {
                int previous = order.indexOf(name) - 1;
                int insertAt = newOrder.size();
                while (previous >= 0) {
                    int index = newOrder.indexOf(order.get(previous));
                    if (index >= 0) {
                        insertAt = index + 1;
                        break;
                    }
                    previous--;
                }
                if (previous < 0) {
                    insertAt = 0;
                }
                newOrder.add(insertAt, name);
            }
        }
        prefs.put(tableName + ".order", join(newOrder));
    }

    /**
     * Puts the table's columns in the stored order and gives them their stored widths.
     *
     * @param defaultWidths  widths to use for columns without a stored width; may be null
     * @param resizingColumn the column that takes up the remaining width, which keeps its width
     */
    public static void readColumns(Preferences prefs, String tableName, JTable table, Map<String, Integer> defaultWidths, String resizingColumn) {
        TableColumnModel columns = table.getColumnModel();
        List<String> order = split(prefs.get(tableName + ".order", null));
        int target = 0;
        for (String name : order) {
            int index = findColumn(columns, name);
            if (index < 0) {
                continue;
            }
            if (index != target) {
                columns.moveColumn(index, target);
            }
            target++;
        }
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            String name = String.valueOf(column.getHeaderValue());
            if (name.equals(resizingColumn)) {
                continue;
            }
            int width = prefs.getInt(tableName + ".width." + name, -1);
            if (width < 0 && defaultWidths != null && defaultWidths.containsKey(name)) {
                width = defaultWidths.get(name);
            }
            if (width >= 0) {
                column.setPreferredWidth(width);
            }
        }
    }

    private static int findColumn(TableColumnModel columns, String name) {
        for (int i = 0; i < columns.getColumnCount(); i++) {
            if (name.equals(String.valueOf(columns.getColumn(i).getHeaderValue()))) {
                return i;
            }
        }
        return -1;
    }
}
