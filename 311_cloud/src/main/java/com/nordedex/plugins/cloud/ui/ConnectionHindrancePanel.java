/*
 * Lays out a bold heading, a container and a Restore Defaults button in one column, and the button
 * calls restoreDefaults on the given hindrances. The hindrances' panel sits in the container only
 * while this panel has a displayed ancestor.
 */
package com.nordedex.plugins.cloud.ui;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.plugins.cloud.client.ClientHindrances;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class ConnectionHindrancePanel extends GPanel {

    private final JPanel hindrancesContainer;

    public ConnectionHindrancePanel(ClientHindrances hindrances) {
        super(new MigLayout(new LC().wrapAfter(1)));

        GLabel heading = new GLabel("Developer Connection Options");
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        add(heading);

        this.hindrancesContainer = new JPanel(new BorderLayout());
        add(hindrancesContainer);

        GButton reset = new GButton("Restore Defaults");
        reset.addActionListener(e -> hindrances.restoreDefaults());
        add(reset);
        this.addAncestorListener(new AncestorListener() {
            // Fetched once, so the same panel instance is re-added each time instead of a new one
            // being requested.
            private final JPanel panel = hindrances.getPanel();
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Fires when this panel or an ancestor is added to the hierarchy or made visible;
                // ancestorRemoved undoes it on removal or hiding.
                hindrancesContainer.add(panel, BorderLayout.CENTER);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                hindrancesContainer.remove(panel);
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {

            }
        });
    }
}
