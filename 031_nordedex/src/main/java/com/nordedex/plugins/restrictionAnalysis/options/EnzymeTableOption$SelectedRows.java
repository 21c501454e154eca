/*
 * Holds a table's selected row indices and converts them to and from a space-separated string,
 * e.g. {3, 5, 9} becomes "3 5 9" and back again.
 */
package com.nordedex.plugins.restrictionAnalysis.options;

import java.util.StringTokenizer;

public final class EnzymeTableOption$SelectedRows {

    // Marker value meaning that every row is selected.
    public static final EnzymeTableOption$SelectedRows ALL = new EnzymeTableOption$SelectedRows(new int[] { -1 });

    /**
     * getRows returns this array itself, not a copy.
     */
    private final int[] rows;

    public EnzymeTableOption$SelectedRows(int[] rows) {
        this.rows = rows;
    }

    public int[] getRows() {
        return rows;
    }

    /**
     * Tokens are split on whitespace; an empty string yields no rows, and a non-numeric token
     * throws NumberFormatException.
     */
    public EnzymeTableOption$SelectedRows(String s) {
        StringTokenizer tok = new StringTokenizer(s);
        rows = new int[tok.countTokens()];
        int row = 0;
        while(tok.hasMoreTokens()) {
            rows[row] = Integer.parseInt(tok.nextToken());
            row++;
        }
    }

    public String toString() {
        final StringBuilder buff = new StringBuilder();
        for (final int row : rows) {
            buff.append(row).append(" ");
        }
        return buff.toString().trim();
    }

}
