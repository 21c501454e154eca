package com.nordedex.iseek.application;

import com.nordedex.core.services.Service;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.utilities.GuiUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.virion.jam.panels.ActionPanel;

/**
 * The ActionPanelManager manages the contents of the ISeek ActionPanel.
 *
 */
@SuppressWarnings({"ALL"})
public class ActionPanelManager {
    /**
     * The ActionPanel being managed.
     */
    private ActionPanel actionPanel;

    public ActionPanelManager() {
        actionPanel = new ActionPanel();
    }

    /**
     * Call this method to find out which ActionPanel this object manages.
     *
     * @return the ActionPanel instance managed by this object
     */
    public ActionPanel getActionPanel() {
        return actionPanel;
    }

    /**
     * This method updates the ActionPanel being managed by this manager object.
     *
     * @param selectedService the service selected by the user
     */
    public void updateActionPanel(final Service selectedService) {
        List actions = null;
        //if the user has selected an item in the service treeview will will display a dropdown arrow in the actions button
        if (selectedService != null) {
            // A single popup-actions lookup covers both cases; actions stays null only when no
            // service is selected, and the later size check relies on short-circuiting for that.
            actions = MenuHelper.getPopupActions(selectedService.getInternalService());
            if (actions.size() > 0) {
                actionPanel.setActionAction(new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        // Actions are fetched again when clicked, so the menu shows what is
                        // available at that moment, not when the panel was last updated.
                        final JPopupMenu menu = GuiUtils.makePopup(GeneiousAction.getActionsInPopupMenuOrder(MenuHelper.getPopupActions(selectedService.getInternalService())), 4);
                        if (e.getSource() instanceof Component) menu.show((Component) e.getSource(), 8, 8);
                    }
                });
            }
        }
        //if the user has not selected an item (null) or if no operations are valid for the folder then we will disable the actions button
        if (selectedService == null || actions.size() == 0) {
            // The placeholder replaces any earlier action so a stale popup for a previous service
            // cannot be used.
            actionPanel.setActionAction(actionAction);
            actionAction.setEnabled(false);
        }
        //if this is a local service then allow the user to add and remove folders
        if ( selectedService != null && selectedService.getInternalService() instanceof WritableDatabaseService) {
            List popupActions = MenuHelper.getPopupActions(selectedService.getInternalService());
            GeneiousAction newFolder = null;
            GeneiousAction deleteFolder = null;

            for (Iterator iterator = popupActions.iterator(); iterator.hasNext();) {
                GeneiousAction action = (GeneiousAction) iterator.next();
                // Matching is by exact display name; renaming these actions would leave the
                // buttons on their disabled placeholders.
                if (action.getName().equals("New Folder...")) newFolder = action;
                if (action.getName().equals("Delete Folder")) deleteFolder = action;
            }
            //add in 'new folder' action
            if (newFolder != null) {
                actionPanel.setAddAction(newFolder);
                actionPanel.setAddToolTipText(newFolder.getDescription());
            } else {
                // Placeholders are shared, so disabling them here affects every place they are
                // installed.
                addAction.setEnabled(false);
                actionPanel.setAddAction(addAction);
            }
            //if theres a delete folder option for a folder (this is a top level folder)
            if (deleteFolder != null) {
                actionPanel.setRemoveAction(deleteFolder);
                actionPanel.setRemoveToolTipText(deleteFolder.getDescription());
            } else {
                removeAction.setEnabled(false);
                actionPanel.setRemoveAction(removeAction);
            }
        } else {
            //disable the add/remove buttons........... there are no folder actions for the selected service
            addAction.setEnabled(false);
            actionPanel.setAddAction(addAction);
            removeAction.setEnabled(false);
            actionPanel.setRemoveAction(removeAction);
        }
    }

    // do-nothing placeholders, shown disabled when the selected service offers no matching action
    Action addAction = new AbstractAction("+") {
        public void actionPerformed(ActionEvent e) {
        }
    };
    Action removeAction = new AbstractAction("-") {
        public void actionPerformed(ActionEvent e) {
        }
    };
    Action actionAction = new AbstractAction("*") {
        public void actionPerformed(ActionEvent e) {
        }
    };

}
