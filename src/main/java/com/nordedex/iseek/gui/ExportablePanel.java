package com.nordedex.iseek.gui;

import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.framework.Exportable;

/**
 * A panel holding a component that is what gets printed or saved as an image in its place.
 */
public class ExportablePanel extends JPanel implements Exportable {
    private JComponent exportableComponent;

    public ExportablePanel(LayoutManager layout) {
        super(layout);
    }

    public void setExportableComponent(JComponent exportableComponent) {
        this.exportableComponent = exportableComponent;
    }

    /**
     * @return the component set to be exported, or this panel if none was set
     */
    public JComponent getExportableComponent() {
        return exportableComponent != null ? exportableComponent : this;
    }
}
