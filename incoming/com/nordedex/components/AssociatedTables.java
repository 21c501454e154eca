package com.nordedex.components;

import javax.swing.JTable;

/**
 * Support for tables shown side by side with an associated table (e.g. sticky left columns), which share rows.
 */
public class AssociatedTables {

    private AssociatedTables() {
    }

    /**
     * A table that has another table showing the same rows next to it.
     */
    public interface HasAssociatedTable {
        /**
         * @return the table showing the same rows, or null if there is none
         */
        JTable getAssociatedTable();
    }

    /**
     * Row backgrounds are painted by the renderer when the table is one of a pair: both tables then
     * use the same per-row colours so that a row reads as one line across them.
     *
     * @return true if the given table is part of an associated pair
     */
    public static boolean paintsRowBackgrounds(JTable table) {
        return table instanceof HasAssociatedTable && ((HasAssociatedTable) table).getAssociatedTable() != null;
    }
}
