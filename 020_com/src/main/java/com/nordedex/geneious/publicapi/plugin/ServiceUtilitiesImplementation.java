/*
 * Installs one of two ServiceUtilities implementations. The frame-backed one reports the frame's
 * selected service and opens a destination dialog to get a folder. The other returns null from
 * both methods.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.NewDocumentSaver;

import java.awt.Component;

public class ServiceUtilitiesImplementation {
    public static void setImplementation(final ISeekFrame frame) {
        ServiceUtilities.setImplementation(new ServiceUtilities.Implementation() {
            public GeneiousService getSelectedService() {
                return frame.getSelectedGeneiousService();
            }

            public WritableDatabaseService getUserSelectedFolder(Component parent) {
                // Goes through ServiceUtilities rather than the frame directly. The dialog
                // preselects the selected service's id only when that service is writable;
                // otherwise it receives null. The folder returned is whatever the dialog returns.
                GeneiousService selectedService = ServiceUtilities.getSelectedService();
                String selectedServiceId = null;
                if(selectedService instanceof WritableDatabaseService) {
                    selectedServiceId = selectedService.getUniqueID();
                }
                return NewDocumentSaver.showDestinationDialog(null, null, selectedServiceId, parent, null, null);
            }
        });
    }

    public static void setImplementationThatReturnsNull() {
        ServiceUtilities.setImplementation(new ServiceUtilities.Implementation() {
            public GeneiousService getSelectedService() {
                return null;
            }

            public WritableDatabaseService getUserSelectedFolder(Component parent) {
                return null;
            }
        });
    }
}
