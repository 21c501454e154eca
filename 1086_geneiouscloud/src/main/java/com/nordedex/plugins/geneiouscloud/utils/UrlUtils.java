/*
 * Reads server addresses and login settings from the saved cloud login preferences, falling back
 * to built-in defaults when they cannot be read. Each public getter restores a fresh options
 * object through getRestoredCloudLoginOptions, so preferences are reread on every call rather than
 * cached. On IOException, the API and UI addresses fall back to the default server, production is
 * assumed, and remember-me counts as off.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.plugins.geneiouscloud.login.Constants;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudLoginOptions;

import java.io.IOException;

public class UrlUtils {

    private UrlUtils() {}

    /**
     * Returns a path only, with no server address in front.
     */
    public static String getPasswordResetPath() {
        return "/reset-password/request";
    }

    public static String getSavedApiServerAddress() {
        try {
            return getRestoredCloudLoginOptions().getApiServerAddress();
        } catch (IOException e) {
            return Constants.DEFAULT_SERVER.getApiUrl();
        }
    }

    public static boolean isProduction() {
        try {
            return getRestoredCloudLoginOptions().getSelectedServerRegion().isProduction();
        } catch (IOException e) {
            return true;
        }
    }

    public static String getSavedUiServerAddress() {
        try {
            return getRestoredCloudLoginOptions().getUiServerAddress();
        } catch (IOException e) {
            return Constants.DEFAULT_SERVER.getUiUrl();
        }
    }

    /**
     * Builds and restores a new options object on every call. An IOException from restoring is
     * passed up to the caller, which chooses its own fallback.
     */
    private static GeneiousCloudLoginOptions getRestoredCloudLoginOptions() throws IOException {
        GeneiousCloudLoginOptions geneiousCloudLoginOptions = new GeneiousCloudLoginOptions(null);
        geneiousCloudLoginOptions.restorePreferences(null, true);
        return geneiousCloudLoginOptions;
    }

    public static boolean userCheckRememberMe() {
        try {
            return getRestoredCloudLoginOptions().isRememberMe();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Appends the folder path to the saved UI address, so folderId "abc" gives "<ui
     * address>/folders/abc". If the preferences fail to load, the default UI address is used.
     */
    public static String getUiFolderUrl(String folderId) {
        return getSavedUiServerAddress() + "/folders/" + folderId;
    }
}
