/*
 * Switches a CardLayout container to its "fullResults" card when the component carrying this
 * listener is clicked.
 */
package com.nordedex.plugins.identifyOrganism;

import java.awt.CardLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class FullResultsCardClickListener extends MouseAdapter {
    final CardLayout layout;
    final JComponent component;
    final IdentifyOrganismViewer viewer;

    FullResultsCardClickListener(IdentifyOrganismViewer viewer, CardLayout cardLayout, JComponent component) {
        this.viewer = viewer;
        this.layout = cardLayout;
        this.component = component;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The container must hold a card added under this exact name; otherwise CardLayout.show
        // does nothing.
        layout.show(component, "fullResults");
    }
}
