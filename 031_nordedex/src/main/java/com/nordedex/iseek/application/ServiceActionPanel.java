/*
 * Binds an ActionPanel's action, add and remove controls to whatever the selected service node
 * offers. updateForService fetches the service's popup actions from ActionMenuManager. If there
 * are any, the action control opens them as a popup menu; otherwise it gets a disabled fallback.
 * For writable database services, the add and remove controls take the folder actions found by
 * name; in every other case they get disabled fallbacks. The panel keeps whatever was set last, so
 * this must be called again after each selection change.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceNode;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.utilities.ActionUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.virion.jam.panels.ActionPanel;

public class ServiceActionPanel {

    /**
     * getPanel always returns this one instance, so a caller that embeds it sees every later
     * updateForService change.
     */
    private ActionPanel panel = new ActionPanel();

    public ActionPanel getPanel(){
        return panel;
    }

    public void updateForService(final ServiceNode selectedService){
        List<GeneiousAction> popupActions = null;
        if(selectedService != null)
        {
            popupActions = ActionMenuManager.getPopupActions(selectedService.getService());
            if(popupActions.size() > 0){
                panel.setActionAction(new AbstractAction() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        // The actions are fetched again at click time instead of reusing
                        // popupActions, so the menu lists what the service offers when the control
                        // is pressed.
                        JPopupMenu menu = ActionUtilities.createPopupMenu(GeneiousAction.getActionsInPopupMenuOrder(ActionMenuManager.getPopupActions(selectedService.getService())), 4);
                        // The menu is shown only when the event comes from a Component, 8 pixels
                        // right and down from its top-left corner.
                        if(actionEvent.getSource() instanceof Component) {
                            menu.show(((Component)actionEvent.getSource()), 8, 8);
                        }
                    }
                });
            }
        }
        // With no selection the right operand is skipped, so popupActions, still null then, is not
        // read.
        if (selectedService == null || popupActions.size() == 0){
            panel.setActionAction(menuAction);
            menuAction.setEnabled(false);
        }

        if(selectedService != null && selectedService.getService() instanceof WritableDatabaseService){
            List<GeneiousAction> actions = ActionMenuManager.getPopupActions(selectedService.getService());
            GeneiousAction addFolderAction = null;
            GeneiousAction deleteFolderAction = null;
            for(GeneiousAction action : actions){
                // Names must match exactly; if several actions share a name, the last one in the
                // list is kept.
                if(action.getName().equals("New Folder...")){
                    addFolderAction = action;
                }
                if(action.getName().equals("Delete Folder")){
                    deleteFolderAction = action;
                }
            }

            if(addFolderAction != null) {
                panel.setAddAction(addFolderAction);
                panel.setAddToolTipText(addFolderAction.getDescription());
            }
            else {
                addAction.setEnabled(false);
                panel.setAddAction(addAction);
            }

            if(deleteFolderAction != null){
                panel.setRemoveAction(deleteFolderAction);
                panel.setRemoveToolTipText(deleteFolderAction.getDescription());
            }
            else {
                removeAction.setEnabled(false);
                panel.setRemoveAction(removeAction);
            }


        }
        else {
            addAction.setEnabled(false);
            panel.setAddAction(addAction);
            removeAction.setEnabled(false);
            panel.setRemoveAction(removeAction);
        }


    }

    /**
     * Fallback for the add control; every path that installs it disables it first.
     */
    Action addAction = new AbstractAction("+"){
        public void actionPerformed(ActionEvent actionEvent) {
        }
    };

    Action removeAction = new AbstractAction("-"){
        public void actionPerformed(ActionEvent actionEvent) {
        }
    };

    Action menuAction = new AbstractAction("*"){
        public void actionPerformed(ActionEvent actionEvent) {
        }
    };

}
