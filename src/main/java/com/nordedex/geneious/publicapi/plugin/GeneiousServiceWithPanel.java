package com.nordedex.geneious.publicapi.plugin;

import javax.swing.JPanel;

/**
 * A service that shows its own panel, instead of a document table, when selected in the service tree.
 */
public abstract class GeneiousServiceWithPanel extends GeneiousService {

    /**
     * @return the panel to show, or null to show the default service panel
     */
    public abstract JPanel getPanel();

    /**
     * @return a printable form of the panel, or null (the default) if it can't be printed or exported
     */
    public ExtendedPrintable getExtendedPrintable() {
        return null;
    }
}
