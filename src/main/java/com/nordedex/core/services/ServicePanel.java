package com.nordedex.core.services;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.panels.StatusProvider;

/**
 * The base component for a panel which contains a Service.
 */
public class ServicePanel extends JPanel {
    /**
     * Each panel starts with its own status helper, which getStatusProvider returns unchanged.
     */
    StatusProvider statusProvider = new StatusProvider.Helper();
    private JComponent exportableComponent;

    /**
     * Empty hooks; subclasses override to react when the panel gains or loses selection.
     */
    public void servicePanelSelected() {

    }

    public void servicePanelUnselected() {

    }

    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    public JComponent getExportableComponent() {
        return exportableComponent;
    }

    public void setExportableComponent(JComponent exportableComponent) {
        this.exportableComponent = exportableComponent;
    }

    /**
     * Called before a panel is closed.
     *
     * @return true if the panel is allowed to close
     */
    public boolean canClose() {
        // Closing is always allowed unless a subclass overrides this.
        return true;
    }
}
