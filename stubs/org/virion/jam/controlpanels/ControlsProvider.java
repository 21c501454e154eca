// Stand-in for org.virion.jam.controlpanels.ControlsProvider (JAM Swing toolkit; not served by any registry).
package org.virion.jam.controlpanels;

import java.util.List;

/**
 * Supplies sections of controls to a {@link ControlPalette} and keeps their settings.
 */
public interface ControlsProvider {

    void setControlPalette(ControlPalette controlPalette);

    /**
     * @param detachPrimaryCheckbox whether a section's on/off check box is shown apart from its panel
     * @return the sections of controls, in order
     */
    List<Controls> getControls(boolean detachPrimaryCheckbox);

    void setSettings(ControlsSettings controlsSettings);

    void getSettings(ControlsSettings controlsSettings);
}
