package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.shortcuts.KeyboardShortcutsPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the built-in pages plus pages added by key and by plugin. getPanels() returns them in that
 * order.
 */
public class PreferencesRegistry {
    private static final List<PreferencePage> panels = new ArrayList<PreferencePage>();
    private static Map<String, PreferencePage> panelsByKey;
    private static Map<PluginPreferences, PreferencePage> pluginPanels;
    static {
        // The built-in pages are created through invokeNowOrLater, so they may be added after the
        // class has finished loading; none are created when headless.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if(!Geneious.isHeadless()) {
                    panels.add(new DefaultPreferencePage());
                    panels.add(new ProxyPreferencePage());
                    panels.add(new StandardPreferencePage());
                    panels.add(new KeyboardShortcutsPanel());
                }
            }
        });
        // The maps are set right after the call above, so a Runnable that runs at once here does
        // not use them.
        panelsByKey = new HashMap<String, PreferencePage>();
        pluginPanels = new HashMap<PluginPreferences, PreferencePage>();
    }

    /**
     * Removes the specified {@link PreferencePage}
     *
     * @param name The text for the panel selection button
     * @param key The key which the text in the preferences database prepends to prevent name clashes
     * @param preferences The object for the panel being removed.  The {@link #removePluginPanel} method should be used
     *                    for plugin {@link PreferencePage}s
     * @param icons The icon for the panel being removed
     */
    public static void removePanel(String name, final String key, final GeneiousPreferences preferences, final Icons icons) {
        // Only the key is used; the other arguments are ignored.
        panelsByKey.remove(key);
    }

    /**
     * Adds a {@link PreferencePage} which is automatically generated from the passed {@link GeneiousPreferences} object
     *
     * @param name The text for the panel selection button
     * @param key The key which the text in the preferences database prepends to prevent name clashes
     * @param preferences The object used to build the panel
     * @param icons The icon for the panel
     */
    public static void addPanel(final String name, final String key, final GeneiousPreferences preferences, final Icons icons) {
        // A key already present is a no-op. Because the put happens later, two quick calls with
        // the same key can both build a panel, and the second replaces the first.
        if(panelsByKey.get(key) != null) {
            return;
        }
        if(preferences != null) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    PreferencePanel panel = new PreferencePanel(name, key, preferences, icons);
                    // The map is filled inside the Runnable, so the panel may not be in
                    // getPanels() right after addPanel() returns.
                    panelsByKey.put(key, panel);
                }
            });
        }
    }

    /**
     * @return All registered preference panel objects
     */
    public static List<PreferencePage> getPanels() {
        // A new list is returned each time, so callers cannot change the registry through it.
        List<PreferencePage> allPanels = new ArrayList<PreferencePage>();
        for (PreferencePage panel : panels) {
            allPanels.add(panel);
        }
        allPanels.addAll(panelsByKey.values());
        allPanels.addAll(pluginPanels.values());
        return allPanels;
    }

    /**
     * Adds a {@link PreferencePage} which is automatically generated from the passed {@link PluginPreferences} object.
     * Plugin {@link PreferencePage}s should <strong>not</strong> be added if they are null.
     *
     * @param pluginPreferences The object used to build the panel
     */
    public static void addPluginPanel(final PluginPreferences pluginPreferences) {
        // No null check is made. A null argument becomes a map key once the Runnable runs.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                final PluginPreferencePanel panel = new PluginPreferencePanel(pluginPreferences);
                pluginPanels.put(pluginPreferences, panel);
            }
        });
    }

    /**
     * Removes the specified plugin {@link PreferencePage}
     *
     * @param preferences The object for the panel being removed.  The passed in {@link PluginPreferences} object must
     *                    be the same instance as that passed to the corresponding {@link #addPluginPanel} call.
     */
    public static void removePluginPanel(PluginPreferences preferences) {
        // Removal is immediate, but an add that has not run yet can put the panel back afterwards.
        pluginPanels.remove(preferences);
    }
}
