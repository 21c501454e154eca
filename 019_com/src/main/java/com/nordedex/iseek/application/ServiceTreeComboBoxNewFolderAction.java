/*
 * A Swing action labelled "New Folder" that asks the user for a name and creates a child folder
 * under the database selected in the combo box. It then refreshes the combo and selects the new
 * folder; a creation failure is shown in a message dialog.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.utilities.Utils;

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
        // The cast requires the selected service to be writable; any other type throws
        // ClassCastException.
        WritableDatabaseService selectedService = (WritableDatabaseService)combo.getSelectedService();
        String name = WritableDatabaseServiceActions.NewFolderAction.askUserForNewFolderName(selectedService, dialog);
        // A null name means the user cancelled, so nothing is created.
        if(name == null) {
            return;
        }
        try {
            final WritableDatabaseService result = selectedService.createChildFolder(name);
            // The refresh and selection are deferred through Utils.invokeLaterReal, and the
            // refresh runs before the new folder is selected.
            Utils.invokeLaterReal(new Runnable() {
                public void run() {
                        combo.refresh();

                        combo.setSelectedService(result);
                }
            });
        } catch (DatabaseServiceException e1) {
            e1.printStackTrace();
            Dialogs.showMessageDialog("can't create folder: " + e1.getMessage());
        }

    }
}
