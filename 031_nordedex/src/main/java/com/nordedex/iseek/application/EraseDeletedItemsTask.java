/*
 * Decorates the shared ActionMenuInterceptor.deletedItemsNode. run adds a trash overlay icon and a
 * popup-menu action that calls ActionMenuInterceptor.eraseAllDeletedItems when chosen.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;

/**
 * Adds the trash icon and the action erasing all deleted items to the Deleted Items node.
 *
 *
 */
class EraseDeletedItemsTask implements Runnable {

    final TrashActionOwner owner;

    EraseDeletedItemsTask(TrashActionOwner owner) {
        this.owner = owner;
    }

    public void run() {

        ActionMenuInterceptor.deletedItemsNode.addOverlayIcons(IconUtilities.getIcons("trash16.png"));

        // setInPopupMenu(true) is applied to the action before it is added, so the action appears
        // in the node's context menu.
        ActionMenuInterceptor.deletedItemsNode.addAdditionalAction((new GeneiousAction("Erase All Deleted Items...", "Erase all documents and folders in the Deleted Items") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ActionMenuInterceptor.eraseAllDeletedItems();
            }
        }).setInPopupMenu(true));

    }
}
