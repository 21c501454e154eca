package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTable;

/**
 *  Scrolls the table to the first enzyme that starts with a pressed letter key
 */
public abstract class FirstLetterKeyListener implements KeyListener {
    private final JTable table;

    public FirstLetterKeyListener(JTable table) {
        this.table = table;
    }

    public void keyTyped(KeyEvent e) {

    }

    /**
     * Returns the enzyme shown in a row of the {@link #table}
     *
     * @param index the row index
     * @return the enzyme in that row
     */
    protected abstract RestrictionEnzyme getEnzymeAt(int index);

    /**
     * Jumps to the first row whose name begins with the upper-cased typed letter; non-letters and
     * letters with no match do nothing.
     */
    public void keyPressed(KeyEvent e) {
        if(Character.isLetter(e.getKeyChar())){ //only letter keys are handled
            for(int i = 0; i < table.getRowCount(); i++) {
                if(getEnzymeAt(i).f().startsWith((""+e.getKeyChar()).toUpperCase())) { //If the enzyme starts with the letter pressed
                    scrollToRow(i);
                    return;
                }
            }
        }
    }

    /**
     * Keeps the current horizontal scroll position and only scrolls vertically to the row.
     */
    private void scrollToRow(int row) {
        Rectangle r = table.getCellRect(row, table.getColumnCount() - 1, true);
        r.x = table.getVisibleRect().x;
        r.width = table.getVisibleRect().width;
        table.scrollRectToVisible(r);
    }

    public void keyReleased(KeyEvent e) {

    }
}
