/*
 * Helpers that build Swing panel layouts: one adds a blank-label left margin, the other lines
 * components up from left to right.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PanelUtils {

    public static JPanel indent(JPanel panel) {
        JPanel panel1 = new JPanel(new BorderLayout());
        panel1.add(new JLabel("          "), BorderLayout.WEST);
        panel1.add(panel, BorderLayout.CENTER);
        return panel1;
    }

    /**
     * Builds from the last component backward, putting each earlier component WEST and the
     * previously built panel in CENTER, so the row packs to the left. An empty list returns null.
     */
    public static JPanel row(List<JComponent> options) {
        JPanel lastPanel = null;
        for (int i = options.size()-1; i >= 0; i--) {
            JPanel thisPanel = new JPanel(new BorderLayout());
            thisPanel.add(options.get(i), BorderLayout.WEST);
            if(lastPanel != null) {
                thisPanel.add(lastPanel);
            }
            lastPanel = thisPanel;
        }
        return lastPanel;
    }
}
