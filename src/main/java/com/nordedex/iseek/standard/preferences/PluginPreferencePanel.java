package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * The preferences page of a plugin: it shows the plugin's displayable options and, when applied,
 * gives the shown options back to the plugin.
 */
public class PluginPreferencePanel implements PreferencePage {
    private final PluginPreferences preferences;
    private final JPanel panel = new GPanel(new BorderLayout());
    private Options options;

    public PluginPreferencePanel(PluginPreferences preferences) {
        this.preferences = preferences;
    }

    public String getTitle() {
        return preferences.getTabName();
    }

    /**
     * Shows a fresh copy of the plugin's options.
     */
    public Component getComponent() {
        reload();
        return panel;
    }

    public Icon getIcon() {
        return preferences.getTabIcon();
    }

    public void reload() {
        options = preferences.getDisplayableOptions();
        panel.removeAll();
        if (options != null) {
            panel.add(options.getPanel(), BorderLayout.CENTER);
        }
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Gives the shown options to the plugin.
     *
     * @return false when the shown options are not valid, true once they are applied
     */
    public boolean applyValues() {
        if (options == null) {
            return true;
        }
        if (options.verifyOptionsAreValid() != null) {
            return false;
        }
        preferences.applyDisplayableOptions(options);
        return true;
    }
}
