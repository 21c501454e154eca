/*
 * Reads the plugin's user-editable preferences, falling back to built-in defaults. Timeouts pass
 * through getIntSettingAtLeast, which replaces too-small values with the default. The search
 * blocking timeout is capped at 55 seconds and, unless disabled, by the overall search timeout.
 * The request timeout is raised to at least the blocking timeout unless the read timeout is
 * disabled.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

public class LumaSettings {
    private static final String CALLBACK_PORT_KEY = "Luma.CallbackPort";
    private static final String SHOW_DEVELOPER_LOGIN_OPTIONS_KEY = "Luma.ShowDeveloperLoginOptions";
    private static final String APP_SHORTCODE_KEY = "Luma.AppShortcode";
    private static final String DATASOURCE_KEY = "Luma.Datasource";
    private static final String SQL_CONNECTION_TIMEOUT_KEY = "Luma.SqlConnectionTimeoutSeconds";
    private static final String AUTH_CONNECTION_TIMEOUT_KEY = "Luma.AuthConnectionTimeoutSeconds";
    private static final String READ_TIMEOUT_KEY = "Luma.ReadTimeoutSeconds";
    private static final String SEARCH_BLOCKING_TIMEOUT_KEY = "Luma.SearchBlockingTimeoutSeconds";
    private static final String SEARCH_OVERALL_TIMEOUT_KEY = "Luma.SearchOverallTimeoutSeconds";

    private static final int DEFAULT_TIMEOUT_SECONDS = 10;
    private static final int DEFAULT_READ_TIMEOUT_SECONDS = 90;
    private static final int DEFAULT_SEARCH_BLOCKING_TIMEOUT_SECONDS = 55;
    // Upper bound for the search blocking timeout, whatever the setting says
    private static final int DEFAULT_SEARCH_MAX_BLOCKING_SECONDS = 55;
    private static final int DEFAULT_SEARCH_OVERALL_TIMEOUT_SECONDS = 300;
    // A timeout of 0 counts as disabled.
    private static final int DISABLED_TIMEOUT_SECONDS = 0;
    /**
     * The same path that LumaApi.submitGraphQL posts to as a literal.
     */
    public static final String GRAPHQL_PATH = "/api/datacore-api/v1/graphql";

    private LumaSettings() {
        // Utility class with static methods
    }

    public static int getCallbackPort() {
        return UserEditablePreferences.getIntSettingIfNotPresent(CALLBACK_PORT_KEY, 8001);
    }

    public static boolean shouldShowDeveloperLoginOptions() {
        return UserEditablePreferences.getUserEditablePreferences()
                .getBoolean(SHOW_DEVELOPER_LOGIN_OPTIONS_KEY, false);
    }

    /**
     * A stored -3 gives the default 10, while a stored 0 passes through and means disabled.
     */
    public static int getSqlConnectionTimeoutSeconds() {
        return getIntSettingAtLeast(SQL_CONNECTION_TIMEOUT_KEY, DEFAULT_TIMEOUT_SECONDS, DISABLED_TIMEOUT_SECONDS);
    }

    public static int getAuthConnectionTimeoutSeconds() {
        return getIntSettingAtLeast(AUTH_CONNECTION_TIMEOUT_KEY, DEFAULT_TIMEOUT_SECONDS, DISABLED_TIMEOUT_SECONDS);
    }

    /**
     * With read 90 and blocking 55 this gives 90, and with read 20 it gives 55. With read 0 it
     * gives 0: a disabled limit is not raised to the blocking time.
     */
    public static int getMaxRequestTimeoutSeconds() {
        int readTimeout = getReadTimeoutSeconds();
        if (isDisabled(readTimeout)) {
            return DISABLED_TIMEOUT_SECONDS;
        }
        // Never shorter than the search blocking timeout
        return Math.max(readTimeout, getSearchBlockingTimeoutSeconds());
    }

    /**
     * A minimum of 1 means a stored 0 falls back to 55 instead of disabling. With a setting of 120
     * and an overall timeout of 30, min(55, 120) = 55, then min(55, 30) = 30; with overall 0 the
     * result is 55.
     */
    public static int getSearchBlockingTimeoutSeconds() {
        // Clamped to the maximum blocking time and, unless disabled, to the overall search timeout
        int timeout = Math.min(
                DEFAULT_SEARCH_MAX_BLOCKING_SECONDS,
                getIntSettingAtLeast(SEARCH_BLOCKING_TIMEOUT_KEY, DEFAULT_SEARCH_BLOCKING_TIMEOUT_SECONDS, 1)
        );
        int overallTimeout = getSearchOverallTimeoutSeconds();
        if (isDisabled(overallTimeout)) {
            return timeout;
        }
        return Math.min(timeout, overallTimeout);
    }

    public static int getSearchOverallTimeoutSeconds() {
        // A minimum of 0 lets 0 through as disabled, while -1 falls back to 300.
        return getIntSettingAtLeast(SEARCH_OVERALL_TIMEOUT_KEY, DEFAULT_SEARCH_OVERALL_TIMEOUT_SECONDS, 0);
    }

    public static boolean isDisabled(int timeoutSeconds) {
        return timeoutSeconds == DISABLED_TIMEOUT_SECONDS;
    }

    /**
     * Values below the minimum are replaced by the default, not clamped to the minimum. With
     * minimum 1 and default 55, a stored 0 yields 55.
     */
    private static int getIntSettingAtLeast(String key, int defaultValue, int minValue) {
        int value = UserEditablePreferences.getIntSettingIfNotPresent(key, defaultValue);
        if (value < minValue) {
            return defaultValue;
        }
        return value;
    }

    private static int getReadTimeoutSeconds() {
        return getIntSettingAtLeast(READ_TIMEOUT_KEY, DEFAULT_READ_TIMEOUT_SECONDS, DISABLED_TIMEOUT_SECONDS);
    }

    public static String getAppShortcode() {
        return UserEditablePreferences.getStringSettingIfNotPresent(APP_SHORTCODE_KEY, "gen");
    }

    public static String getDatasource() {
        return UserEditablePreferences.getStringSettingIfNotPresent(DATASOURCE_KEY, "prime");
    }
}
