package com.nordedex.components;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.virion.jam.controlpanels.ControlPalette;
import org.virion.jam.controlpanels.Controls;
import org.virion.jam.controlpanels.ControlsProvider;

/**
 * A control palette shown as a column of expandable sections, one per {@link Controls} of its providers.
 */
public class ExpandableOptionsControlPalette extends ExpandableOptions implements ControlPalette {
    private final List<ControlsProvider> providers = new ArrayList<ControlsProvider>();

    /**
     * @param owner the class whose package preferences keep the sections' expanded states
     */
    public ExpandableOptionsControlPalette(Class owner) {
        super(owner);
    }

    public void addControlsProvider(ControlsProvider provider, boolean addAtStart) {
        if (addAtStart) {
            providers.add(0, provider);
        } else {
            providers.add(provider);
        }
        provider.setControlPalette(this);
    }

    /**
     * Rebuilds the sections from the providers' current controls.
     */
    public void setupControls() {
        removeAll();
        for (ControlsProvider provider : providers) {
            for (Controls controls : provider.getControls(false)) {
                addOption(controls.getTitle(), controls.getTitle(), controls.getPanel(), null, controls.isVisible());
            }
        }
        revalidate();
        repaint();
    }

    public JPanel getPanel() {
        return this;
    }
}
