package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Shows the panel of a service that provides its own panel, and carries what is needed to print
 * or export it.
 */
class GeneiousServiceWithPanelWrapper extends JPanel {
    private final GeneiousServiceWithPanel service;
    private final ExtendedPrintable printable;

    /**
     * @param printable prints the panel's content; null if the service cannot be printed
     */
    GeneiousServiceWithPanelWrapper(GeneiousServiceWithPanel service, JPanel panel, ExtendedPrintable printable) {
        super(new BorderLayout());
        this.service = service;
        this.printable = printable;
        add(panel, BorderLayout.CENTER);
    }

    GeneiousServiceWithPanel getService() {
        return service;
    }

    /**
     * @return what prints the panel's content, or null if it cannot be printed
     */
    ExtendedPrintable getExtendedPrintable() {
        return printable;
    }
}
