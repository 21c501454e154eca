/*
 * Lays out a header component in a top row, with a rounded border drawn around it, above a body
 * that holds the contents inside a rounded line border. The header row and the body join so they
 * read as one bordered group.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class RoundedBorderPanelWithCheckboxHeader extends JPanel {
    RoundedBorderPanelWithCheckboxHeader(final JComponent header, JPanel contents) {
        super(new BorderLayout(0, 0));

        JPanel top = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The header's border piece is drawn after normal painting so it appears on top of
                // the background.
                OptionsPanel.RoundedLineBorder.drawBorderForTopComponent(this, header, g);
            }
        };

        JPanel body = new JPanel(new BorderLayout());
        body.add(contents, BorderLayout.CENTER);
        body.setBorder(new OptionsPanel.RoundedLineBorder(null, true));
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        // A 10-pixel indent before the header, with trailing glue so the header stays at the left.
        top.add(Box.createHorizontalStrut(10));
        top.add(header);
        top.add(Box.createHorizontalGlue());
        add(top, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
    }
}
