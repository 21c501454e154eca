package com.nordedex.iseek.standard.agents;

import java.awt.Color;

/**
 * Background colours of the agent table's rows, which alternate so rows are easy to follow.
 */
final class AlternatingRowColors {
    static final Color EVEN_ROW = new Color(237, 243, 254);
    static final Color ODD_ROW = Color.WHITE;

    private AlternatingRowColors() {
    }

    /**
     * @return the background of the row
     */
    static Color forRow(int row) {
        return row % 2 == 0 ? EVEN_ROW : ODD_ROW;
    }
}
