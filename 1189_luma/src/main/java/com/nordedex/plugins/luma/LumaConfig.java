/*
 * Reads the plugin's Luma settings from user-editable preferences, supplying defaults for the
 * callback port, app shortcode, data source and timeouts. A timeout below its per-setting lower
 * bound falls back to the default, and 0 means no timeout wherever isIgnoreTimeout is checked. The
 * search blocking timeout is capped at 55 seconds and by the overall search timeout. The maximum
 * read timeout is never below the blocking timeout unless the read timeout is 0.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

public class LumaConfig {

    private LumaConfig() {}

    private final static String CALLBACK_PORT = "Luma.CallbackPort";
    private final static String SHOW_DEV_LOGIN_OPTIONS = "Luma.ShowDeveloperLoginOptions";
    private final static String SHORTCODE = "Luma.AppShortcode";
    private final static String DATASOURCE = "Luma.Datasource";

    private final static String SQL_CONNECTION_TIMEOUT_SECONDS = "Luma.SqlConnectionTimeoutSeconds";
    private final static String AUTH_CONNECTION_TIMEOUT_SECONDS = "Luma.AuthConnectionTimeoutSeconds";
    private final static String READ_TIMEOUT_SECONDS = "Luma.ReadTimeoutSeconds";
    private static final String SEARCH_BLOCKING_TIMEOUT_SECONDS =
            "Luma.SearchBlockingTimeoutSeconds";
    private static final String SEARCH_OVERALL_TIMEOUT_SECONDS =
            "Luma.SearchOverallTimeoutSeconds";

    private static final int DEFAULT_CONNECTION_TIMEOUT_SECONDS = 10;
    private static final int DEFAULT_READ_TIMEOUT_SECONDS = 90;
    private static final int DEFAULT_SEARCH_BLOCKING_TIMEOUT_SECONDS = 55;
    private static final int SEARCH_BLOCKING_TIMEOUT_CAP = 55;
    private static final int DEFAULT_SEARCH_OVERALL_TIMEOUT_SECONDS = 300;
    /**
     * Sentinel for no timeout; settings with lower bound 0 accept it, while the blocking timeout's
     * lower bound of 1 turns it into the default.
     */
    private static final int INFINITE_TIMEOUT_SECONDS = 0;

    public static final String GRAPHQL_QUERY_PATH = "/api/datacore-api/v1/graphql";

    public static int getCallbackPort() {
        return UserEditablePreferences.getIntSettingIfNotPresent(CALLBACK_PORT, 8001);
    }

    public static boolean isShowingDeveloperLoginOptions() {
        return UserEditablePreferences.getUserEditablePreferences().getBoolean(SHOW_DEV_LOGIN_OPTIONS, false);
    }

    public static int getSqlConnectionTimeoutSeconds() {
        return validTimeoutOrDefault(SQL_CONNECTION_TIMEOUT_SECONDS, DEFAULT_CONNECTION_TIMEOUT_SECONDS, INFINITE_TIMEOUT_SECONDS);
    }

    public static int getAuthConnectionTimeoutSeconds() {
        return validTimeoutOrDefault(AUTH_CONNECTION_TIMEOUT_SECONDS, DEFAULT_CONNECTION_TIMEOUT_SECONDS, INFINITE_TIMEOUT_SECONDS);
    }

    public static int getMaximumReadTimeoutSeconds() {
        int read = getReadTimeoutSeconds();
        // Example: read 90 and blocking 55 give 90; read 20 gives 55; read 0 stays 0 instead of
        // becoming 55.
        return isIgnoreTimeout(read) ? INFINITE_TIMEOUT_SECONDS : Math.max(read, getSearchBlockingTimeoutSeconds());
    }

    public static int getSearchBlockingTimeoutSeconds() {
        // Example: a stored 120 is capped to 55, and a stored 0 is below the lower bound 1 so the
        // default 55 is used. An overall timeout of 30 then lowers the result to 30, while an
        // overall of 0 leaves 55.
        int blocking = Math.min(SEARCH_BLOCKING_TIMEOUT_CAP,
                validTimeoutOrDefault(SEARCH_BLOCKING_TIMEOUT_SECONDS, DEFAULT_SEARCH_BLOCKING_TIMEOUT_SECONDS, 1));
        int overall = getSearchOverallTimeoutSeconds();
        return isIgnoreTimeout(overall) ? blocking : Math.min(blocking, overall);
    }

    public static int getSearchOverallTimeoutSeconds() {
        return validTimeoutOrDefault(SEARCH_OVERALL_TIMEOUT_SECONDS, DEFAULT_SEARCH_OVERALL_TIMEOUT_SECONDS, INFINITE_TIMEOUT_SECONDS);
    }

    public static boolean isIgnoreTimeout(int seconds) {
        return seconds == INFINITE_TIMEOUT_SECONDS;
    }

    private static int validTimeoutOrDefault(String key, int defaultValue, int lowerBound) {
        int value = UserEditablePreferences.getIntSettingIfNotPresent(key, defaultValue);
        // Values below lowerBound, such as -5 with bound 0, are replaced by the default rather
        // than clamped to the bound.
        return value >= lowerBound ? value : defaultValue;
    }

    private static int getReadTimeoutSeconds() {
        return validTimeoutOrDefault(READ_TIMEOUT_SECONDS, DEFAULT_READ_TIMEOUT_SECONDS, INFINITE_TIMEOUT_SECONDS);
    }


    public static String getApplicationShortcode() {
        return UserEditablePreferences.getStringSettingIfNotPresent(SHORTCODE, "gen");
    }

    public static String getApplicationDatasource() {
        return UserEditablePreferences.getStringSettingIfNotPresent(DATASOURCE, "prime");
    }
}
