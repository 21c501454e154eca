/*
 * Drives the three buttons of an ActionPanel from the selected service, and updateForService is
 * called with each new selection to reset all three. The action button opens a popup of the
 * service's popup actions. For writable database services, the add and remove buttons take the
 * service's actions named for creating and deleting folders. Where no matching action exists, a
 * disabled placeholder is installed instead.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.SelectableService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.utilities.ComponentUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.virion.jam.panels.ActionPanel;

/**
 * Maintains an ActionPanel for the selected service
 *
 */
public class ServiceActionPanelController {

    private ActionPanel actionPanel = new ActionPanel();

    public ActionPanel getActionPanel() {
        return actionPanel;
    }

    public void updateForService(final SelectableService selectedService) {
        List<GeneiousAction> optionsActions = null;

        if(selectedService != null) {
            optionsActions = ISeekMenuManager.getPopupActions(selectedService.getService());
            if(optionsActions.size() > 0) {
                // The popup is rebuilt from the service's actions on every click, so it reflects
                // them at click time rather than at selection time; it opens 8 pixels right of and
                // below the clicked component's corner.
                actionPanel.setActionAction(new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        JPopupMenu popup = ComponentUtilities.createPopupMenu(GeneiousAction.getActionsInPopupMenuOrder(ISeekMenuManager.getPopupActions(selectedService.getService())), 4);
                        if(e.getSource() instanceof Component) {
                            popup.show((Component)e.getSource(), 8, 8);
                        }
                    }
                    });
            }
        }
        // Short-circuiting keeps optionsActions from being read when no service is selected, since
        // it is only assigned for a non-null service.
        if(selectedService == null || optionsActions.size() == 0) {
            actionPanel.setActionAction(disabledAction);
            disabledAction.setEnabled(false);

        }
        
        if(selectedService != null && selectedService.getService() instanceof WritableDatabaseService) {
            List<GeneiousAction> actions = ISeekMenuManager.getPopupActions(selectedService.getService());
            GeneiousAction create = null; GeneiousAction delete = null;
            // Matches by exact display name; if several actions share a name, the last one in the
            // list wins.
            for(GeneiousAction action : actions) {
                if(action.getName().equals("New Folder...")) {
                    create = action;
                }
                if(action.getName().equals("Delete Folder")) {
                    delete = action;
                }
            }
            
            if(create != null) {
                actionPanel.setAddAction(create);
                actionPanel.setAddToolTipText(create.getDescription());
            }else{
                addAction.setEnabled(false);
                actionPanel.setAddAction(addAction);
            }
            if(delete != null) {
                actionPanel.setRemoveAction(delete);
                actionPanel.setRemoveToolTipText(delete.getDescription());
            }else{
                removeAction.setEnabled(false);
                actionPanel.setRemoveAction(removeAction);
            }
        }else{
            addAction.setEnabled(false);
            actionPanel.setAddAction(addAction);
            removeAction.setEnabled(false);
            actionPanel.setRemoveAction(removeAction);
        }
    }

    /**
     * Placeholders with no behaviour; updateForService disables each one whenever it installs it,
     * and the same instances are reused across calls.
     */
    Action addAction = new AbstractAction("+") {public void actionPerformed(ActionEvent e) {}};
    Action removeAction = new AbstractAction("-") {public void actionPerformed(ActionEvent e) {}};
    Action disabledAction = new AbstractAction("*") {public void actionPerformed(ActionEvent e) {}};

     
}
