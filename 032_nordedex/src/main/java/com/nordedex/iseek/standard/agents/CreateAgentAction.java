/*
 * Opens the agent creation dialog when Create is pressed, choosing the dialog's starting service
 * from the service currently selected in the registry host. It first takes the local database out
 * of the root service's children. If no children remain, it shows an error instead. The dialog
 * gets a CreateAgentCallback tied to this action, and the panel's window as its parent.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.iseek.application.ServicesManager;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.List;

class CreateAgentAction extends NordedexAction {
    final AgentControlPanel panel;

    CreateAgentAction(AgentControlPanel createAgentPanel, GeneiousActionOptions options) {
        super(options);
        this.panel = createAgentPanel;
    }

    public void actionDone(ActionEvent e) {
        ServiceHandle selectedService = ServiceRegistry.getHost().getSelectedService();
        final CreateAgentCallback cb = new CreateAgentCallback(this);
        List children = ServicesManager.getRootService().getChildren();
        // The local database is not offered as a searchable service
        for (int i = 0; i < children.size(); i++) {
            ServiceHandle ags = (ServiceHandle) children.get(i);
            if (ags.getService().getClass().getName().contains("LocalDatabaseService")) {
                children.remove(i);
                break;
            }
        }
        if (children.size() > 0) {
            // A writable selection passes its handle. A read-only database service passes the
            // service itself with no handle. Anything else, or no selection, opens the dialog with
            // nothing preselected.
            if (selectedService != null && selectedService.getService() instanceof WritableDatabaseService) {
                new CreateAgentDialog((Dialog) panel.getRootPane().getParent(), selectedService, cb);
            } else if (selectedService != null && selectedService.getService() instanceof DatabaseService) {
                new CreateAgentDialog((Dialog) panel.getRootPane().getParent(), (DatabaseService) selectedService.getService(), null, cb);
            } else {
                new CreateAgentDialog((Dialog) panel.getRootPane().getParent(), null, cb);
            }
        } else {
            // Reached when the root service has no children left after the local database is
            // removed.
            Dialogs.showMessageDialog("There are no searchable services available.<br>You need to enable at least one database service or collaboration plugin in preferences before you can create an Agent.",
                    "No Services Available", null, Dialogs.DialogIcon.ERROR);
        }
    }

}
