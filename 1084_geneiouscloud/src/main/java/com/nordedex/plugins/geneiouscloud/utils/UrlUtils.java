package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.plugins.geneiouscloud.login.Constants;
import com.nordedex.plugins.geneiouscloud.login.GeneiousCloudLoginOptions;

import java.io.IOException;

public class UrlUtils {
    private UrlUtils() {}

    public static String getPasswordResetPath() {
        return "/reset-password/request";
    }

    /**
     * Stored preferences are read again on every call, so a change to the login options takes
     * effect without a restart.
     */
    public static String getSavedApiServerAddress() {
        try {
            return getRestoredCloudLoginOptions().getApiServerAddress();
        } catch (IOException ignored) {
            /* We don't mind if we don't find the server, we'll use constants
             * in the row below. */
        }
        return Constants.DEFAULT_SERVER.getApiUrl();
    }

    public static boolean isProduction() {
        try {
            // If the preferences cannot be read, the code assumes production, matching the
            // default-server fallback used by the address getters.
            return getRestoredCloudLoginOptions().getSelectedServerRegion().isProduction();
        } catch (IOException e) {
            return true;
        }
    }

    public static String getSavedUiServerAddress() {
        try {
            return getRestoredCloudLoginOptions().getUiServerAddress();
        } catch (IOException ignored) {
            /* We don't mind if we don't find the server, we'll use constants
             * in the row below. */
        }
        return Constants.DEFAULT_SERVER.getUiUrl();
    }

    private static GeneiousCloudLoginOptions getRestoredCloudLoginOptions() throws IOException {
        GeneiousCloudLoginOptions geneiousCloudLoginOptions = new GeneiousCloudLoginOptions(null);
        // Restores the saved login options into a new options instance without showing any login
        // component.
        geneiousCloudLoginOptions.restorePreferences(null, true);
        return geneiousCloudLoginOptions;
    }

    public static String getUiFolderUrl(String folderId) {
        // folderId is appended as-is, with no URL encoding.
        return getSavedUiServerAddress() + "/folders/" + folderId;
    }
}
