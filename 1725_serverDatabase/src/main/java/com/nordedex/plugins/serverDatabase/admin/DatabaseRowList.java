/*
 * JList that shows a raw List of database rows through RowListCellRenderer. setRows replaces the
 * whole model rather than changing the old one. The model keeps the caller's list without copying
 * it, so later changes to that list are not announced to the view.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.components.RowListCellRenderer;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/**
 * a JList that displays a list of database rows
 */
class DatabaseRowList extends JList {
    public DatabaseRowList(List list) {
        super(new RowListModel(list));
        setCellRenderer(new RowListCellRenderer());
    }

    void setRows(List list) {
        setModel(new RowListModel(list));
    }
    
    private static class RowListModel extends AbstractListModel {
        private List rows;

        private RowListModel(List rows) {
            this.rows = rows;
        }

        @Override
        public int getSize() {
            return rows.size();
        }

        @Override
        public Object getElementAt(int index) {
            return rows.get(index);
        }
    }
}
