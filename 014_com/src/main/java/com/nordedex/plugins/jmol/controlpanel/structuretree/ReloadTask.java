/*
 * Runnable that reloads the structure tree's DefaultTreeModel through
 * ThreadUtilities.invokeNowOrWait, marking the tree as reloading meanwhile.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.tree.DefaultTreeModel;

class ReloadTask implements Runnable {

    final StructureTree tree;

    ReloadTask(StructureTree tree) {
        this.tree = tree;
    }

    public void run() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                // DefaultTreeModel.reload notifies its listeners synchronously, so any listener
                // reading this flag sees true during the reload.
                tree.reloading = true;
                ((DefaultTreeModel)tree.getModel()).reload();
                tree.reloading = false;
            }
        });
    }
}
