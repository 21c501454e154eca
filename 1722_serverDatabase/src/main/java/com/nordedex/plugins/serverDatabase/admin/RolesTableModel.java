/*
 * Read-only two-column Swing table model that lists users or groups with their roles. The
 * constructor copies the entries sorted by name. add, edit and remove then change that same
 * ordered map and fire a full data-changed event so the table redraws.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The table model is backed by a LinkedHashMap keyed on entity, so adding or
 * editing an entity that is already present replaces its role.
 */
class RolesTableModel<T extends AdminEntity> extends AbstractTableModel {

    /**
     * The keys are either users or groups.
     */
    private LinkedHashMap<T, Role> entries = new LinkedHashMap<T, Role>();
    private Class classType;
    static final int DATABASE_ROW_COLUMN = 0;

    /**
     * Only the name order of the input is kept. classType picks the first column header: "User"
     * when it is User.class and "Group" otherwise.
     */
    RolesTableModel(Map<T,Role> entries, Class classType) {
        ArrayList<T> entries1 = new ArrayList<T>(entries.keySet());
        Collections.sort(entries1, AdminEntity.nameComparator());
        for (T e : entries1) {
            this.entries.put(e, entries.get(e));
        }
        this.classType = classType;
    }

    /**
     * Returns the model's own map, so changes made through it fire no table events.
     */
    public Map<T,Role> getEntries() {
        return entries;
    }

    public int getRowCount() {
        return entries.size();
    }

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int columnIndex) {
        return columnIndex == DATABASE_ROW_COLUMN ? (classType == User.class ? "User" : "Group") : "Role";
    }

    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Map.Entry<T, Role> row = getRow(rowIndex);
        return columnIndex == DATABASE_ROW_COLUMN ? row.getKey() : row.getValue();
    }

    public T getEntity(int rowIndex) {
        return getRow(rowIndex).getKey();
    }

    /**
     * Walks the insertion order from the start, so each lookup is linear in rowIndex. An index at
     * or past the row count makes the iterator throw NoSuchElementException.
     */
    private Map.Entry<T, Role> getRow(int rowIndex) {
        Iterator<Map.Entry<T, Role>> it = entries.entrySet().iterator();
        for (int i = 0; i < rowIndex; ++i) {
            it.next();
        }

        return it.next();
    }

    /**
     * An entity already present keeps its row and takes the new role. A new entity is appended
     * after the existing rows, not sorted in by name.
     */
    public void add(Map<T,Role> entries) {
        for (Map.Entry<T, Role> e : entries.entrySet()) {
            this.entries.put(e.getKey(), e.getValue());
        }
        fireTableDataChanged();
    }

    public void edit(List<T> users, Role role) {
        for (T u : users) {
            entries.put(u, role);
        }
        fireTableDataChanged();
    }

    public void remove(List<T> users) {
        for (T u : users) {
            entries.remove(u);
        }
        fireTableDataChanged();
    }
}
