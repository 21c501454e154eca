/*
 * Supplies the Cloud preferences tab and a static cache limit in bytes. The limit is seeded at
 * class load from a new CloudUserEditablePrefs, which holds the restored value or 10 GB, and is
 * replaced whenever those prefs validate.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.publicapi.plugin.PluginPreferences;

public class UserEditablePluginPreferences extends PluginPreferences<CloudUserEditablePrefs> {

    public static long cacheSizeBytes = createDefaultPrefs().getMaxCacheSizeBytes();

    protected CloudUserEditablePrefs createPrefs() {
        return new CloudUserEditablePrefs();
    }

    @Override
    public String getTabName() {
        return "Cloud";
    }

    public static long getCacheSizeBytes() {
        return cacheSizeBytes;
    }

    private static CloudUserEditablePrefs createDefaultPrefs() {
        return new CloudUserEditablePrefs();
    }

    protected CloudUserEditablePrefs createOptions() {
        return this.createPrefs();
    }
}
