/*
 * Persists the logged-in server address, access token and refresh token as user preferences
 * through the Options framework. The constructor restores the stored values. Each setter writes
 * its option and then calls save, so every change reaches the preferences store at once.
 * NucleusClientBuilder creates a fresh instance whenever it reads, writes or clears stored login.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

class AuthOptions extends Options {
    /**
     * An empty default means no server is stored; fromStoredAuth treats a blank value as absent.
     */
    private final StringOption serverOption = addStringOption("The server currently logged in to", "server", "");
    private final PasswordOption accessTokenOption = addCustomOption(new PasswordOption("The current access token", "accessToken", false, true));
    private final PasswordOption refreshTokenOption = addCustomOption(new PasswordOption("The current refresh token", "refreshToken", false, true));

    public AuthOptions() {
        // Without this restore, a new instance would not see values written by an earlier
        // instance.
        restorePreferences();
    }

    public void setServer(String server) {
        serverOption.setValue(server);
        save();
    }

    public void setAccessToken(String accessToken) {
        accessTokenOption.setPassword(accessToken);
        save();
    }

    public void setRefreshToken(String refreshToken) {
        refreshTokenOption.setPassword(refreshToken);
        save();
    }

    void save() {
        savePreferences();
        try {
            assert this instanceof Options : "Save to disk assumes this class is an Options";
            // Preferences.flush forces pending changes to the backing store. A failure is only
            // logged, so the setters never throw because of it.
            Preferences.userNodeForPackage(Options.class).flush();
        } catch (BackingStoreException ignored) {
            Logs.warning("Failed to flush preferences to disk");
        }
    }

    String getRefreshToken() {
        return refreshTokenOption.getPassword();
    }

    String getAccessToken() {
        return accessTokenOption.getPassword();
    }

    String getServer() {
        return serverOption.getValue();
    }

    /**
     * Puts each option back to its default and persists that; clearStoredAuth uses this to forget
     * a login.
     */
    void resetToDefaults() {
        restoreDefaults();
        save();
    }
}
