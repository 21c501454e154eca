// Stand-in for org.virion.jam.controlpanels.ControlPalette (JAM Swing toolkit; not served by any registry).
package org.virion.jam.controlpanels;

import javax.swing.JPanel;

/**
 * A panel of control sections, each supplied by a {@link ControlsProvider}.
 */
public interface ControlPalette {

    /**
     * @param provider       supplies sections of controls
     * @param addAtStart     whether its sections go before those already added
     */
    void addControlsProvider(ControlsProvider provider, boolean addAtStart);

    /**
     * Builds the palette from the providers' current controls.
     */
    void setupControls();

    /**
     * @return the component showing the controls
     */
    JPanel getPanel();
}
