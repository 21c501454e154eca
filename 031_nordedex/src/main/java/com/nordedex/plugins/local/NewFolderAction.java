/*
 * Swing action that asks the service selected in the combo box for a new folder name, creates the
 * folder, and then selects it. The new folder's service is found by a background thread that polls
 * the parent every 100 ms. Once getChildService returns the service, the combo is refreshed and
 * the service selected on the event thread.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

public class NewFolderAction extends AbstractAction {
    public final ServiceTreeComboBox combo;
    public final JDialog dialog;

    public NewFolderAction(ServiceTreeComboBox combo, JDialog dialog) {
        super("New Folder");
        this.combo = combo;
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        // Assumes the selected node belongs to a LocalDatabaseService; any other service type
        // fails this cast.
        final LocalDatabaseService service = (LocalDatabaseService)combo.getSelectedNode().getService();
        String newFolderName = service.promptNewFolderName(dialog);
        service.createFolder(newFolderName);

        final String folderName = newFolderName;
        // wait in the background until the new folder's service appears, then select it
        Runnable selectRunnable = new Runnable() {
            public void run() {
                WritableDatabaseService subService = null;
                // Polling has no limit, so the thread keeps running until a child with that name
                // appears.
                while (subService == null) {
                    subService = service.getChildService(folderName);
                    if (subService == null) {
                        Utils.sleep(100);
                    } else {
                        final WritableDatabaseService finalSubService = subService;
                        // Swing components should be changed only on the event dispatch thread, so
                        // the refresh and selection are queued there. The refresh runs first so
                        // the new node is in the combo before it is selected.
                        Utils.invokeLaterReal(new Runnable() {
                            public void run() {
                                combo.refresh();
                                combo.setSelectedService((GeneiousService)finalSubService);
                            }
                        });
                        return;
                    }
                }
            }
        };
        Thread t = new Thread(selectRunnable);
        t.start();
    }
}
