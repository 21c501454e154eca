/*
 * Adapts a service that supplies its own Swing panel to the ServicePanel type by placing that
 * panel inside a BorderLayout. It also logs the service's class name at fine level.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;

import java.awt.BorderLayout;
import java.util.logging.Logger;

import javax.swing.JPanel;

public class GeneiousServicePanelWrapper extends ServicePanel {

    private static final Logger log = Logger.getLogger(GeneiousServicePanelWrapper.class.getName());

    public GeneiousServicePanelWrapper(GeneiousServiceWithPanel service) {

        log.fine(service.getClass().getName());

        JPanel panel = service.getPanel();

        setLayout(new BorderLayout());

        // With BorderLayout and no constraint, the panel goes in the center and fills the wrapper.
        add(panel);
    }

}
