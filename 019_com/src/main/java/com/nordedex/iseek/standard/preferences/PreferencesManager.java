/*
 * Keeps the set of panes shown in the preferences dialog: four built-in panes in a fixed list,
 * plus panes registered at run time and keyed either by a pane id string or by a PluginPreferences
 * object. The built-in panes and the added panes are created inside runnables passed to
 * ThreadUtilities.invokeNowOrLater, while removal works on the maps directly. getPanes merges all
 * three sources into a fresh list on every call.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.shortcuts.KeyboardShortcutsPane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class for managing the collection of panes in the preferences dialog
 */
public class PreferencesManager {

    /**
     * Built-in panes, kept in the order they are added; getPanes puts these first.
     */
    private static final List<PreferencePane> panes = new ArrayList<PreferencePane>();
    private static Map<String, PreferencePane> namedPanes;
    private static Map<PluginPreferences, PreferencePane> pluginPanes;

    static {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                panes.add(new GeneralPreferencePane());
                panes.add(new PluginsAndFeaturesPreferencePane());
                panes.add(new ViewPreferencePane());
                panes.add(new KeyboardShortcutsPane());
            }
        });
        namedPanes = new HashMap<String, PreferencePane>();
        pluginPanes = new HashMap<PluginPreferences, PreferencePane>();
    }

    /**
     * Remove the preference pane with the given paneId
     */
    public static void removeGeneiousPane(String name, String paneId, GeneiousPreferences prefs, Icons icons) {
        // Only paneId is used; name, prefs and icons are ignored, and an unknown id leaves the map
        // unchanged.
        PreferencesManager.namedPanes.remove(paneId);
    }

    /**
     * Add a preference pane
     */
    public static void addGeneiousPane(final String name, final String paneId, final GeneiousPreferences prefs, final Icons icons) {
        // A pane id that is already registered keeps its first pane, so a second add with the same
        // id is ignored. A call with null prefs is also ignored.
        if(namedPanes.get(paneId) != null) {
            return;
        }
        if (prefs != null) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    GeneiousPreferencePane manager = new GeneiousPreferencePane(name, paneId, prefs, icons);
                    namedPanes.put(paneId, manager);
                }
            });
        }
    }

    public static List<PreferencePane> getPanes() {
        // The result is a new list, so callers can change it without touching the stored list or
        // maps, though the pane objects themselves are shared.
        List<PreferencePane> result = new ArrayList<PreferencePane>();
        for(PreferencePane pane : panes) {
            result.add(pane);
        }
        // Map values come out in HashMap order, so named and plugin panes have no set order among
        // themselves, though they always follow the built-in ones.
        result.addAll(namedPanes.values());
        result.addAll(pluginPanes.values());
        return result;
    }

    public static void addPluginPane(final PluginPreferences preferences) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                PluginPreferencesPane manager = new PluginPreferencesPane(preferences);
                pluginPanes.put(preferences, manager);
            }
        });
    }
    
    public static void removePluginPane(PluginPreferences preferences) {
        pluginPanes.remove(preferences);
    }

}
