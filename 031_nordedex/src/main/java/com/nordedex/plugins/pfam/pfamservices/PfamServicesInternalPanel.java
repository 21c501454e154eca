package com.nordedex.plugins.pfam.pfamservices;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * This is the superclass of the different policy panes for the Pfam services panel.
 */

public abstract class PfamServicesInternalPanel extends JPanel {
    public final PfamServicesPanel parent;

    public PfamServicesInternalPanel(PfamServicesPanel parent) {
        this.parent = parent;
        setBackground(Color.WHITE);
    }

    /**
     * Does nothing by default; the download panel overrides it to cancel its active download.
     */
    public void showManualInstructions() {
    }
}
