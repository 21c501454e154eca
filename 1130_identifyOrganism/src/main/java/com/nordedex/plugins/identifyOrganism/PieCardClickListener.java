/*
 * Switches a CardLayout container to its "pie" card when the component carrying this listener is
 * clicked.
 */
package com.nordedex.plugins.identifyOrganism;

import java.awt.CardLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class PieCardClickListener extends MouseAdapter {
    final CardLayout layout;
    final JComponent component;
    final IdentifyOrganismViewer viewer;

    PieCardClickListener(IdentifyOrganismViewer viewer, CardLayout cardLayout, JComponent component) {
        this.viewer = viewer;
        this.layout = cardLayout;
        this.component = component;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Any button and click count triggers this; the name must match the constraint used when
        // the pie card was added.
        layout.show(component, "pie");
    }
}
