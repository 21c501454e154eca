/*
 * Lets a user jump through an enzyme table by typing a letter. Pressing a letter key scrolls the
 * table to the first checked row whose enzyme name starts with that letter. Subclasses supply the
 * enzyme for a row index through getEnzyme.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTable;

/**
 * implements key navigation for enzyme tables based on the input of letters.
 */
public abstract class EnzymeKeyNavigator implements KeyListener {
    private final JTable table;

    public EnzymeKeyNavigator(JTable table){
        this.table = table;
    }

    public void keyTyped(KeyEvent e) { } //do nothing

    protected abstract RestrictionEnzyme getEnzyme(int fromIndex);

    public void keyPressed(KeyEvent e) {
        if(Character.isLetter(e.getKeyChar())){
            // checks every second row
            for(int i = 0; i < table.getRowCount(); i += 2){
                // The typed character is upper-cased before comparing, so typing e or E finds a
                // name beginning with E, and the first match ends the search.
                if(getEnzyme(i).getName().startsWith(("" + e.getKeyChar()).toUpperCase())){
                    scrollToRow(i);
                    break;
                }
            }
        }
    }

    private void scrollToRow(int rowToScrollTo){
        // Only the row's vertical extent is used, because x and width are replaced by those of the
        // visible rectangle, so scrolling never moves the table sideways.
        Rectangle r = table.getCellRect(rowToScrollTo, table.getColumnCount() - 1, true);
        r.x = table.getVisibleRect().x;
        r.width = table.getVisibleRect().width;
        table.scrollRectToVisible(r);
    }

    public void keyReleased(KeyEvent e) { } //do nothing
}
