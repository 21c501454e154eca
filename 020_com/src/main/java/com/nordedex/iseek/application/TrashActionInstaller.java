/*
 * Marks the deleted items folder with a trash overlay icon. It also attaches a popup-menu action
 * to that folder that erases everything in it through DeletedItemsManager.eraseAllDeletedItems.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;

class TrashActionInstaller implements Runnable {
     final DeletedItemsManager.DeletedItemsInitThread this_;
    TrashActionInstaller(DeletedItemsManager.DeletedItemsInitThread this_) {
      this.this_ = this_;
   }
    public void run() {
                DeletedItemsManager.deletedItemsFolder.addOverlayIcons(IconUtilities.getIcons("trash16.png"));
                GeneiousAction action = new GeneiousAction("Erase All Deleted Items...",
                        "Erase all documents and folders in the Deleted Items") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Each click calls the static erase method directly, on the thread that
                        // delivers the action event; this action asks for no confirmation itself.
                        DeletedItemsManager.eraseAllDeletedItems();
                    }
                };
                DeletedItemsManager.deletedItemsFolder.addAdditionalAction(action.setInPopupMenu(true));
            }
}
