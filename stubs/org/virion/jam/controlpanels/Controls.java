// Stand-in for org.virion.jam.controlpanels.Controls (JAM Swing toolkit; not served by any registry).
package org.virion.jam.controlpanels;

import javax.swing.JPanel;

/**
 * One titled section of a {@link ControlPalette}.
 */
public class Controls {
    private final String title;
    private final JPanel panel;
    private final boolean isVisible;

    /**
     * @param title     the section title
     * @param panel     the controls
     * @param isVisible whether the section is shown expanded at first
     */
    public Controls(String title, JPanel panel, boolean isVisible) {
        this.title = title;
        this.panel = panel;
        this.isVisible = isVisible;
    }

    public String getTitle() {
        return title;
    }

    public JPanel getPanel() {
        return panel;
    }

    public boolean isVisible() {
        return isVisible;
    }
}
