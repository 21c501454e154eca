/*
 * Builds Swing panels: one pads a panel with a blank label on its left, and the other nests
 * components so that each sits at the left with the following ones to its right.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
* Utility methods for laying out components.
*/
public class LayoutUtils {

    public static JPanel withLeftSpacer(JPanel panel) {
        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(new JLabel("          "), BorderLayout.WEST);
        panel2.add(panel, BorderLayout.CENTER);
        return panel2;
    }

    /**
     * The loop works backward, so each new panel holds component i at WEST and the panel built so
     * far in the middle; [A, B, C] becomes A | (B | C). An empty list returns null.
     */
    public static JPanel stackPanels(List<JComponent> panels) {
        JPanel child = null;
        for(int i=panels.size()-1; i>=0; i--) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(panels.get(i), BorderLayout.WEST);
            if(child != null) {
                // Adding with no constraint places the child in BorderLayout's CENTER region.
                panel.add(child);
            }
            child = panel;
        }
        return child;
    }
}
