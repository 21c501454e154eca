/*
 * Registers a ServiceUtilities implementation. One variant is bound to an ISeekFrame: it reports
 * the frame's selected service and opens destination choosers through ResultsManager. The other
 * variant returns null from every method.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.ResultsManager;

import java.awt.Component;

public class ServiceUtilitiesImplementation {
    public static void setImplementation(final ISeekFrame iSeekFrame) {
        ServiceUtilities.setImplementation(new ServiceUtilities.Implementation() {
            public GeneiousService getSelectedService() {
                // Reads the frame on each call, so the result follows the frame's current
                // selection.
                return iSeekFrame.getSelectedGeneiousService();
            }

            public WritableDatabaseService getUserSelectedFolder(Component anyComponentGivingMeaningToApp) {
                // The dialog opens at the current service only when that service is writable;
                // otherwise initialFolderURN stays null.
                GeneiousService currentService = ServiceUtilities.getSelectedService();
                String initialFolderURN = null;
                if(currentService instanceof WritableDatabaseService) {
                    initialFolderURN = currentService.getUniqueID();
                }
                return ResultsManager.chooseDestinationDialog(null, null, initialFolderURN, anyComponentGivingMeaningToApp, null, null, null, null);
            }

            public WritableDatabaseService getResultsDestination() {
                return ResultsManager.resolveDestination(false, null, null, null, null, null);
            }
        });
    }

    /**
     * Installs an implementation that returns null from all three methods, so callers see no
     * selected service, folder or destination.
     */
    public static void setImplementationThatReturnsNull() {
        ServiceUtilities.setImplementation(new ServiceUtilities.Implementation() {
            public GeneiousService getSelectedService() {
                return null;
            }

            public WritableDatabaseService getUserSelectedFolder(Component anyComponentGivingMeaningToApp) {
                return null;
            }

            public WritableDatabaseService getResultsDestination() {
                return null;
            }
        });
    }
}
