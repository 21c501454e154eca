/*
 * Wraps a service's own panel as a ServicePanel and logs the service class at fine level. Adding
 * the panel without a constraint puts it in the BorderLayout centre, so it fills the wrapper.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.plugins.GeneiousServiceWithPanel;

import java.awt.BorderLayout;
import java.util.logging.Logger;

import javax.swing.JPanel;

public class GeneiousServicePanelWrapper extends ServicePanel {
    private static final Logger log = Logger.getLogger(GeneiousServicePanelWrapper.class.getName());


    public GeneiousServicePanelWrapper(GeneiousServiceWithPanel geneiousServiceWithPanel) {
        log.fine(geneiousServiceWithPanel.getClass().getName());
        JPanel content = geneiousServiceWithPanel.getPanel();
        setLayout(new BorderLayout());
        this.add(content);
    }
}
