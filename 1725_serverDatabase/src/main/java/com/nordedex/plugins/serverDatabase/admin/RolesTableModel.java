/*
 * Holds the table rows as an ordered map from each LabeledValue to its Role, shown in two
 * read-only String columns. Rows are changed in bulk through add, edit and remove, each of which
 * fires one full data-changed event.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Table model listing {@link LabeledValue}s sorted by name together with their {@link Role}s.
 *
 */
class RolesTableModel<T extends LabeledValue> extends AbstractTableModel {
    // The class used to get type information in the event that we have no rows
    private Class classType;

    /**
     * Insertion order is row order: the constructor inserts in name order, while add appends new
     * keys at the end and keeps the position of keys already present.
     */
    private LinkedHashMap<T, Role> entries = new LinkedHashMap<T, Role>();

    static final int DATABASE_ROW_COLUMN = 0;

    RolesTableModel(Map<T, Role> entries, Class type) {
        List<T> listEntries = new ArrayList<T>(entries.keySet());
        Collections.sort(listEntries, (Comparator)LabeledValue.nameComparator());
        for(T entry : listEntries) {
            this.entries.put(entry, entries.get(entry));
        }
        classType = type;
    }

    public Map<T, Role> getEntries() {
        return entries;
    }

    public int getRowCount() {
        return entries.size();
    }

    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int i) {
        // Column 0 is headed User when the type is DatabaseUser and Group for any other type;
        // column 1 is Role.
        return i == DATABASE_ROW_COLUMN ? (classType == DatabaseUser.class ? "User" : "Group") : "Role";
    }

    @Override
    public Class<?> getColumnClass(int i) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int i, int i1) {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Map.Entry<T, Role> row = getRow(rowIndex);
        return (columnIndex == DATABASE_ROW_COLUMN ? row.getKey() : row.getValue());
    }

    public T getEntity(int rowIndex) {
        return getRow(rowIndex).getKey();
    }

    private Map.Entry<T, Role> getRow(int rowIndex) {
        Iterator<Map.Entry<T, Role>> iterator = entries.entrySet().iterator();
        int current = 0;
        // Rows are found by walking the map: for rowIndex 2 the loop skips two entries and the
        // third is returned. An index at or past the row count makes the iterator throw
        // NoSuchElementException.
        while(current++ < rowIndex) {
            iterator.next();
        }
        return iterator.next();
    }

    public void add(Map<T, Role> roleMap) {
        for(Map.Entry<T, Role> entry : roleMap.entrySet()) {
            entries.put(entry.getKey(), entry.getValue());
        }
        // One event per call, however many entries changed.
        fireTableDataChanged();
    }

    public void edit(List<T> labeledValues, Role role) {
        for(T entry : labeledValues) {
            entries.put(entry, role);
        }
        fireTableDataChanged();
    }

    public void remove(List<T> selection) {
        for(T entry : selection) {
            entries.remove(entry);
        }
        fireTableDataChanged();
    }
}
