/*
 * Installs a ServiceUtilities.Implementation tied to a given main frame. The selected service is
 * read from that frame, and the folder chooser hands off to ResultsManager.chooseDestination,
 * starting from the current selection when that selection is a writable database.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.ResultsManager;

import java.awt.Component;

/**
 * The client implementation for ServiceUtilities
 *
 */
@SuppressWarnings({"JavaDoc"})
public class ServiceUtilitiesImplementation {

    public static void setImplementation(final ISeekFrame iSeekFrame) {
        ServiceUtilities.setImplementation(new ServiceUtilities.Implementation() {
            public GeneiousService getSelectedService() {
                return iSeekFrame.getSelectedGeneiousService();
            }

            public WritableDatabaseService getUserSelectedFolder(Component parent) {
                GeneiousService selectedService = ServiceUtilities.getSelectedService();
                String currentFolderID = null;
                // Only a writable database service gives a starting folder; any other selection,
                // or none, passes a null current folder ID to the chooser.
                if (selectedService instanceof WritableDatabaseService) {
                    currentFolderID = selectedService.getUniqueID();
                }
                return ResultsManager.chooseDestination(null, null, currentFolderID, parent,  null);
            }
        });
    }
}
