/*
 * Swing action that asks for a folder name, creates it under the service selected in the combo
 * box, then refreshes the combo and selects the new folder.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.utilities.SettingsFlusher;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

public class ServiceTreeComboBoxNewFolderAction extends AbstractAction {
    final ServiceTreeComboBox combo;
    final JDialog dialog;

    public ServiceTreeComboBoxNewFolderAction(ServiceTreeComboBox combo, JDialog dialog) {
        super("New Folder");
        this.combo = combo;
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        // The selected service must be writable, otherwise the cast throws ClassCastException.
        final WritableDatabaseService selectedService = (WritableDatabaseService) combo.getSelectedService();
        final String newName = WritableDatabaseServiceActions.NewFolderAction.askUserForNewFolderName(selectedService, dialog);
        // A null name ends the action without creating anything.
        if (newName == null) return;
        try {
            final WritableDatabaseService newFolder = selectedService.createChildFolder(newName);
            // The refresh comes before the selection so that the new folder is present in the
            // combo when it is selected.
            SettingsFlusher.invokeInSwingThread(new Runnable() {
                public void run() {
                    combo.refresh();
                    combo.setSelectedService(newFolder);
                }
            });
        }
        catch (DatabaseServiceException ex) {
            ex.printStackTrace();
            Dialogs.showMessageDialog("can't create folder: " + ex.getMessage());
        }
    }
}
