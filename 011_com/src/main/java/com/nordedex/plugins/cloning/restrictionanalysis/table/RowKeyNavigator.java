/*
 * Scrolls a table to an enzyme row when a letter key is pressed. Subclasses supply the enzyme for
 * each row.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTable;

/**
 * KeyListener that scrolls the table to an enzyme whose name starts with the typed letter.
 */
@SuppressWarnings({"unchecked"})
public abstract class RowKeyNavigator implements KeyListener {
    private final JTable table;

    public RowKeyNavigator(JTable table) {
        this.table = table;
    }

    public void keyTyped(KeyEvent e) {
    }

    protected abstract RestrictionEnzyme getEnzymeAt(int row);

    @SuppressWarnings({"SuspiciousNameCombination"})
    @Override
    public void keyPressed(KeyEvent e) {
        if (!Character.isLetter(e.getKeyChar())) {
            return;
        }
        // Compares against the upper-cased key, so pressing 'e' matches names that start with "E";
        // the first match found wins.
        for (int row = 0; row < table.getRowCount(); row += 2) {
            RestrictionEnzyme enzyme = getEnzymeAt(row);
            if (enzyme.getName().startsWith(("" + e.getKeyChar()).toUpperCase())) {
                scrollToRow(row);
                return;
            }
        }
    }

    private void scrollToRow(int row) {
        // Keeps the row's vertical bounds but uses the current visible x and width, so only
        // vertical scrolling happens.
        final Rectangle cell = table.getCellRect(row, table.getColumnCount() - 1, true);
        cell.x = table.getVisibleRect().x;
        cell.width = table.getVisibleRect().width;
        table.scrollRectToVisible(cell);
    }

    public void keyReleased(KeyEvent e) {
    }
}
