package com.nordedex.iseek.standard.preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The panes shown as tabs of the {@link PreferencesDialog}.
 */
public class PreferencePaneRegistry {
    private PreferencePaneRegistry() {
    }

    /**
     * @return new instances of the built-in panes, in tab order
     */
    public static List<PreferencePane> getPreferencePanes() {
        List<PreferencePane> panes = new ArrayList<PreferencePane>();
        panes.add(new GeneralPreferencePane());
        panes.add(new ViewPreferencePane());
        panes.add(new PluginsAndFeaturesPreferencePane());
        return panes;
    }
}
