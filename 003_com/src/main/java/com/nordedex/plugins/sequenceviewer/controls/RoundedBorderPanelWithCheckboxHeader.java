/*
 * Frames a content panel with a check box as its header. The header row indents the check box by
 * 10 pixels and pushes it left with glue. The content sits below it inside a rounded line border,
 * in the centre of a BorderLayout.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class RoundedBorderPanelWithCheckboxHeader extends JPanel {

    RoundedBorderPanelWithCheckboxHeader(final JCheckBox checkbox, JPanel content) {
        super(new BorderLayout(0, 0));
        JPanel checkboxHolder = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Drawn after the default painting so the border's top segment appears over the
                // header's background. The helper receives both the holder and the check box.
                OptionsPanel.RoundedLineBorder.drawBorderForTopComponent(this, checkbox, g);
            }
        };
        final JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(content, BorderLayout.CENTER);
        contentPane.setBorder(new OptionsPanel.RoundedLineBorder(null, true));

        checkboxHolder.setLayout(new BoxLayout(checkboxHolder, BoxLayout.X_AXIS));
        checkboxHolder.add(Box.createHorizontalStrut(10));
        checkboxHolder.add(checkbox);
        checkboxHolder.add(Box.createHorizontalGlue());
        add(checkboxHolder, BorderLayout.NORTH);
        add(contentPane, BorderLayout.CENTER);
    }

}
