package com.nordedex.utilities;

import javax.swing.JTable;

/**
 * Common set-up for the program's plain tables.
 */
public class TableUtilities {

    private TableUtilities() {
    }

    /**
     * Makes the table fill the height of its scroll pane and keeps its columns in their given order.
     */
    public static void configureTable(JTable table) {
        table.setFillsViewportHeight(true);
        table.getTableHeader().setReorderingAllowed(false);
    }
}
