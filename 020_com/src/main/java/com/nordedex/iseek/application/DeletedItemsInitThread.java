/*
 * Finds or creates the "Deleted Items" folder in local documents in the background, hands it to
 * DeletedItemsManager, and warns once the folder grows large. It first polls until the local
 * documents service is no longer UNAVAILABLE, and gives up if that service shuts down. If no such
 * child folder exists, it creates one. It then publishes the folder, schedules a
 * DeletedItemsInitRunnable through invokeNowOrLater and attaches a DeletedItemsListener. Next it
 * compares the folder's total size in megabytes with a stored threshold, and sets the initialized
 * flag last.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;

class DeletedItemsInitThread extends Thread {
    DeletedItemsInitThread(String name) {
        super(name);
    }

    public void run() {
        WritableDatabaseService localDocuments = PrivateServices.getLocalDocumentsService();
        if (localDocuments == null) {
            return;
        }

        // Polls every 50 ms; the shutdown check keeps the loop from waiting forever on a service
        // that will never become available.
        while (localDocuments.getStatus(false) == GeneiousService.ServiceStatus.UNAVAILABLE) {
            if (localDocuments.hasShutdownOrStartedShuttingDown()) {
                return;
            }
            ThreadUtilities.sleep(50);
        }
        // Reuses an existing child named "Deleted Items" in the local documents root; the cast
        // assumes that child is writable.
        WritableDatabaseService dTFolder = (WritableDatabaseService) localDocuments.getChildService("Deleted Items");
        if (dTFolder == null) {
            try {
                dTFolder = localDocuments.createChildFolder("Deleted Items");
                dTFolder.setColor(new Color(80, 80, 80));
            } catch (DatabaseServiceException e) {
                e.printStackTrace();
                // A creation failure during shutdown is only printed, not reported to the user;
                // either way the method returns, so deletedItemsFolder stays null and initialized
                // stays false.
                if (!localDocuments.hasShutdownOrStartedShuttingDown()) {
                    ErrorReporter.reportError("Failed to create Deleted Items folder. Try restarting " + Geneious.getName() + ".", e);
                }
                return;
            }
        }

        dTFolder.setAllowChangingFolderProperties(false);

        // From this point, manager methods that test deletedItemsFolder for null treat Deleted
        // Items as available, although initialized is still false.
        DeletedItemsManager.deletedItemsFolder = dTFolder;

        ThreadUtilities.invokeNowOrLater(new DeletedItemsInitRunnable(this));

        DeletedItemsManager.deletedItemsFolder.addDatabaseServiceListener(new DeletedItemsListener(this));
        try {
            // Two divisions by 1024 turn bytes into whole megabytes; for example, 629,145,600
            // bytes gives 600, which exceeds the default threshold of 500.
            int size = (int) (DeletedItemsManager.getTotalSize(DeletedItemsManager.deletedItemsFolder) / 1024 / 1024);
            if (size > DeletedItemsManager.preferences.getInt("nextTrashSizeWarning", 500)) {
                String eraseAllDeletedItems = "Erase All Deleted Items";
                String answer = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"Close", eraseAllDeletedItems}, "Large Deleted Items", null, Dialogs.DialogIcon.INFORMATION),
                        "Deleted Items now contains a large number of documents which are using up hard drive space. Erasing Deleted Items periodically is recommended to keep hard drive space free."
                            , "largeTrashWarning", "Don't show this again");
                if (eraseAllDeletedItems.equals(answer)) {
                    DeletedItemsManager.eraseAllDeletedItems();
                } else {
                    // Any answer other than erasing moves the threshold 500 MB past the current
                    // size, so 600 makes the next warning appear only above 1100. Choosing erase
                    // leaves the key alone here; eraseAllDeletedItems removes it after a completed
                    // erase.
                    DeletedItemsManager.preferences.putInt("nextTrashSizeWarning", size + 500);
                }
            }
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
        // Reached even when the size check threw, but never after an early return above.
        DeletedItemsManager.initialized = true;

    }
}
