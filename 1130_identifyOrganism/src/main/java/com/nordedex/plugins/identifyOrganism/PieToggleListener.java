/*
 * Brings the "pie" card of a CardLayout container to the front on each mouse click, with the
 * layout and container set at construction.
 */
package com.nordedex.plugins.identifyOrganism;

import java.awt.CardLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class PieToggleListener extends MouseAdapter {
    final CardLayout cardLayout;
    final JComponent component;
    final IdentifyOrganismViewer viewer;

    PieToggleListener(IdentifyOrganismViewer identifyOrganismViewer, CardLayout cardLayout, JComponent component) {
        viewer = identifyOrganismViewer;
        this.cardLayout = cardLayout;
        this.component = component;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Has an effect only if a card was added to the container under exactly this name;
        // otherwise the current card stays.
        cardLayout.show(component, "pie");
    }
}
