package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * PreferencesPane for a set of Preferences from a plugin.  This makes
 * sure that the preferences are properly added to the preferences pane
 * and that when they are saved, the changed preferences are saved to
 * the original source.
 */
public class PluginPreferencesPane implements PreferencePane {
    private final PluginPreferences preferences;
    private JPanel tabPanel;
    private Options options;

    public PluginPreferencesPane(PluginPreferences preferences) {
        this.preferences = preferences;
    }

    public String getTitle() {
        return preferences.getTabName();
    }

    /**
     * Fetches a fresh Options each time and swaps its panel into the tab, so save() always applies
     * the options object currently on screen.
     */
    private void updateOptionsPanel() {
        options = preferences.getDisplayableOptions();
        // Before getComponent() has run there is no tab panel; only the options are refreshed
        // then.
        if(tabPanel != null) {
            tabPanel.removeAll();
            tabPanel.add(options.getPanel());
        }
    }

    public Component getComponent() {
        if(tabPanel == null) {
            tabPanel = new GPanel(new BorderLayout());
        }
        updateOptionsPanel();
        return tabPanel;
    }

    public Icon getIcon() {
        return preferences.getTabIcon();
    }

    /**
     * Rebuilding the options and then saving them writes the plugin's current values straight back
     * into its preferences.
     */
    public void refresh() {
        updateOptionsPanel();
        save();
    }

    /**
     * Applies the displayed options to the plugin's preferences.
     * @return always true
     */
    public boolean save() {
        preferences.applyDisplayableOptions(options);
        return true;
    }
}
