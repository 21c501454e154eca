/*
 * Base Swing panel for a service view with default behaviour: the selection hooks do nothing,
 * refresh repaints, closing is always allowed and no component is offered for export.
 */
package com.nordedex.core.services;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.panels.StatusProvider;

import unnamed.ClosePermission;
import unnamed.Refreshable;

public abstract class ServicePanel extends JPanel implements ClosePermission, Refreshable {
    StatusProvider statusProvider = new StatusProvider.Helper();

    public void servicePanelSelected() {
    }

    public void servicePanelUnselected() {
    }

    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    /**
     * Returns null, so callers get no exportable component unless a subclass overrides this.
     */
    public JComponent getExportableComponent() {
        return null;
    }


    public void refresh() {
        repaint();
    }

    public boolean canClose() {
        return true;
    }
}
