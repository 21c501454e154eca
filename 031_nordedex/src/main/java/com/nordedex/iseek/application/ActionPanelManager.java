package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.local.LocalDatabaseService;
import com.nordedex.utilities.GuiUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.virion.jam.panels.ActionPanel;

/**
 * Keeps the add, remove and options slots of one ActionPanel in step with the selected service.
 */
public class ActionPanelManager {
    private ActionPanel panel = new ActionPanel();

    public ActionPanel getPanel() {
        return panel;
    }

    public void updateActions(final ServiceWrapper selectedService) {
        List<GeneiousAction> serviceActions = null;

        if(selectedService != null) {
            serviceActions = MenuHelper.getServiceActions(selectedService.getService());
            if(serviceActions.size() > 0) {
                panel.setActionAction(new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        // The service's actions are fetched again at click time, so the popup
                        // reflects the actions current when the button is pressed.
                        JPopupMenu popup = GuiUtils.makePopup(
                                GuiUtils.getActionsInMenuOrder(MenuHelper.getServiceActions(selectedService.getService())),
                                4);
                        if(e.getSource() instanceof Component) {
                            // The popup opens only when the event source is a Component; otherwise
                            // the click does nothing.
                            popup.show((Component)e.getSource(), 8, 8);
                        }
                    }
                });
            }
        }
        // Reached with no actions or no service; serviceActions is non-null here because the null
        // case short-circuits first.
        if(selectedService == null || serviceActions.size() == 0) {
            panel.setActionAction(optionsAction);
            optionsAction.setEnabled(false);
        }

        if(selectedService != null && selectedService.getService() instanceof LocalDatabaseService) {
            List<GeneiousAction> actions = MenuHelper.getServiceActions(selectedService.getService());

            GeneiousAction addAction = null;
            GeneiousAction removeAction = null;

            for(GeneiousAction action : actions) {
                // Matching is by exact display name, so a renamed action falls back to the
                // disabled placeholder.
                if(action.getName().equals("New Folder...")) {
                    addAction = action;
                }
                if(action.getName().equals("Delete Folder")) {
                    removeAction = action;
                }
            }

            if(addAction != null) {
                panel.setAddAction(addAction);
                panel.setAddToolTipText(addAction.getDescription());
            } else {
                this.addAction.setEnabled(false);
                panel.setAddAction(this.addAction);
            }
            if(removeAction != null) {
                panel.setRemoveAction(removeAction);
                panel.setRemoveToolTipText(removeAction.getDescription());
            } else {
                this.removeAction.setEnabled(false);
                panel.setRemoveAction(this.removeAction);
            }

        } else {
            // Every service other than a local database gets disabled "+" and "-" placeholders.
            this.addAction.setEnabled(false);
            panel.setAddAction(this.addAction);
            this.removeAction.setEnabled(false);
            panel.setRemoveAction(this.removeAction);
        }


    }

    /**
     * Placeholder actions with no behaviour, shown only while disabled.
     */
    public Action addAction = new AbstractAction("+") {
        public void actionPerformed(ActionEvent e) {}
    };

    public Action removeAction = new AbstractAction("-") {
        public void actionPerformed(ActionEvent e) {}
    };

    public Action optionsAction = new AbstractAction("*") {
        public void actionPerformed(ActionEvent e) {}
    };
}
