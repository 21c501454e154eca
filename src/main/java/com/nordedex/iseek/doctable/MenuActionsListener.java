/*
 * Re-runs the table's checkMenuActions whenever the observed object reports a change, passing the
 * call through ThreadUtilities.invokeNowOrLater instead of making it directly.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.util.SimpleListener;

class MenuActionsListener implements SimpleListener {
    final DocumentTable table;

    MenuActionsListener(DocumentTable table) {
        this.table = table;
    }

    public void objectChanged() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                table.checkMenuActions();
            }
        });
    }
}
