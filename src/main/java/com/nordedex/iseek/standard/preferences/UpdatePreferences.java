package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.VersionChecks;

/**
 * Preferences for checking for new versions. The choice to also check for beta versions is made
 * in the General preferences and stored with the connection settings ({@link AppSettings}).
 */
public class UpdatePreferences {
    private static final UpdatePreferences INSTANCE = new UpdatePreferences();

    private UpdatePreferences() {
    }

    public static UpdatePreferences getInstance() {
        return INSTANCE;
    }

    /**
     * @return whether beta versions are offered too; always for a beta build
     */
    public boolean isBetaUpdatesEnabled() {
        return VersionChecks.isBetaVersion() || AppSettings.getProxySettings().isHttpProxyEnabled();
    }
}
