/*
 * Static Swing layout helpers for option panels: one indents a panel, the other stacks components
 * in nested BorderLayout panels.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OptionPanels {
    public static JPanel indentPanel(JPanel panel) {
        JPanel origPanel = new JPanel(new BorderLayout());
        origPanel.add(new JLabel("          "), BorderLayout.WEST);
        origPanel.add(panel, BorderLayout.CENTER);
        return origPanel;
    }

    public static JPanel createStackedPanel(List<JComponent> radioButtons) {
        JPanel parent = null;
        // Builds backward, so each new panel holds the previously built one in its center; for A,
        // B, C this gives A beside (B beside C). An empty list returns null.
        for (int i = radioButtons.size() - 1; i >= 0; i--) {
            JPanel p = new JPanel(new BorderLayout());
            p.add(radioButtons.get(i), BorderLayout.WEST);
            if (parent != null) {
                p.add(parent);
            }
            parent = p;
        }
        return parent;
    }
}
