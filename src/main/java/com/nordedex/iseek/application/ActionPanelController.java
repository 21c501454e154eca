/*
 * Keeps one ActionPanel's action, add and remove buttons in step with the selected service.
 * Callers show the panel from getActionPanel and call updatePopupActions whenever the selection
 * changes. Each call asks the MenuManager for that service's popup actions and rebinds all three
 * buttons. The action button opens a popup when there are any popup actions, and otherwise gets
 * the disabled "*" action. The add and remove buttons get the service's "Folder..." and "Delete
 * Folder" actions only for writable database services, and disabled "+" and "-" actions otherwise.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.utilities.GuiUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.virion.jam.panels.ActionPanel;

public class ActionPanelController {

    /**
     * The same instance is rebound on every update, so callers that already hold the panel see the
     * changes without fetching it again.
     */
    private ActionPanel actionPanel = new ActionPanel();
    private final MenuManager actionRegistry;

    public ActionPanelController(MenuManager menuManager) {
        this.actionRegistry = menuManager;
    }

    public ActionPanel getActionPanel() {
        return actionPanel;
    }

    public void updatePopupActions(final ServiceHandle selectedService) {
        List<GeneiousAction> actions = null;
        if(selectedService != null) {
            actions = (List<GeneiousAction>)actionRegistry.getPopupActions(selectedService);
            if(actions.size() > 0) {
                // The list is fetched again at click time rather than captured now, so the menu
                // shows the actions available when the button is pressed.
                actionPanel.setActionAction(new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        List<GeneiousAction> allActions = actionRegistry.getPopupActions(selectedService);
                        allActions = GeneiousAction.getActionsInPopupMenuOrder(allActions);
                        JPopupMenu menu = GuiUtils.createPopupMenu(allActions, 5);

                        Object source = e.getSource();
                        if(source instanceof Component) {
                            // The menu opens 8 pixels right and down from the button that fired
                            // the event; a source that is not a Component shows no menu.
                            menu.show((Component) source, 8, 8);
                        }
                    }
                });
            }
        }
        // actions is still null only when selectedService is null, and the first test
        // short-circuits before size() is called.
        if(selectedService == null || actions.size() == 0) {
            // Disable action menu
            actionPanel.setActionAction(starAction);
            starAction.setEnabled(false);
        }
        if (selectedService != null && selectedService.getService() instanceof WritableDatabaseService) {

            List<GeneiousAction> allActions = (List<GeneiousAction>)actionRegistry.getPopupActions(selectedService);

            GeneiousAction newFolderAction = null;
            GeneiousAction deleteFolderAction = null;
            // If several actions share a name, the last one in the list wins because the loop
            // keeps overwriting.
            for(GeneiousAction a : allActions) {
                if(a.getName().equals("Folder...")) {
                    newFolderAction = a;
                }
                if(a.getName().equals("Delete Folder")) {
                    deleteFolderAction = a;
                }
            }
            // Enable and disable create new folder and delete buttons
            if(newFolderAction != null) {
                actionPanel.setAddAction(newFolderAction);
                actionPanel.setAddToolTipText(newFolderAction.getDescription());
            } else {
                plusAction.setEnabled(false);
                actionPanel.setAddAction(plusAction);
            }
            if(deleteFolderAction != null) {
                actionPanel.setRemoveAction(deleteFolderAction);
                actionPanel.setRemoveToolTipText(deleteFolderAction.getDescription());
            } else {
                minusAction.setEnabled(false);
                actionPanel.setRemoveAction(minusAction);
            }
        } else {
            // Disable create new folder and delete buttons
            plusAction.setEnabled(false);
            actionPanel.setAddAction(plusAction);
            minusAction.setEnabled(false);
            actionPanel.setRemoveAction(minusAction);
        }
    }


    /**
     * The "+", "-" and "*" actions do nothing when invoked and are only bound while disabled, so
     * the buttons keep a label when no real action applies.
     */
    Action plusAction = new AbstractAction("+") {
        @Override
        public void actionPerformed(ActionEvent ae) {
        }
    };

    Action minusAction = new AbstractAction("-") {
        @Override
        public void actionPerformed(ActionEvent ae) {
        }
    };

    Action starAction = new AbstractAction("*") {
        @Override
        public void actionPerformed(ActionEvent ae) {
        }
    };
}
