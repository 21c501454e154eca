/*
 * Brings the "fullResults" card of a CardLayout container to the front each time the listened-to
 * component is clicked, using the layout and container given at construction.
 */
package com.nordedex.plugins.identifyOrganism;

import java.awt.CardLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class FullResultsToggleListener extends MouseAdapter {
    final CardLayout cardLayout;
    final JComponent component;
    final IdentifyOrganismViewer viewer;

    FullResultsToggleListener(IdentifyOrganismViewer identifyOrganismViewer, CardLayout cardLayout, JComponent component) {
        viewer = identifyOrganismViewer;
        this.cardLayout = cardLayout;
        this.component = component;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The name must equal the constraint the card was added under; CardLayout.show leaves the
        // current card showing for a name it does not know.
        cardLayout.show(component, "fullResults");
    }
}
