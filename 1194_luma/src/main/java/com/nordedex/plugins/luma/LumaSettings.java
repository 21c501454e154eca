/*
 * Reads the plugin's Luma configuration from user-editable preferences stored under "Luma." keys.
 * The API key, app id and data-source id are required, and getPreference throws
 * IllegalStateException naming the missing key. The callback port, app shortcode and datasource
 * fall back to 8001, "gen" and "prime".
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

public class LumaSettings {

    /**
     * Relative path that LumaApi.submitGraphQL posts every GraphQL request to.
     */
    public static final String GRAPHQL_PATH = "/api/datacore-api/v1/graphql";
    private static final String API_KEY_PREF = "Luma.ApiKey";
    private static final String URL_PREF = "Luma.Url";
    private static final String APP_ID_PREF = "Luma.AppId";
    private static final String DATA_SOURCE_ID_PREF = "Luma.DataSourceId";
    private static final String CALLBACK_PORT_PREF = "Luma.CallbackPort";
    private static final String APP_SHORTCODE_PREF = "Luma.AppShortcode";
    private static final String DATASOURCE_PREF = "Luma.Datasource";

    private LumaSettings() {
    }

    public static String getApiKey() throws IllegalStateException {
        return getPreference(API_KEY_PREF);
    }

    public static String getAppId() throws IllegalStateException {
        return getPreference(APP_ID_PREF);
    }

    public static String getDataSourceId() throws IllegalStateException {
        return getPreference(DATA_SOURCE_ID_PREF);
    }

    public static int getCallbackPort() {
        int port = UserEditablePreferences
                .getIntSettingIfNotPresent(CALLBACK_PORT_PREF, 8001);
        return port;
    }

    public static String getAppShortcode() {
        String shortcode = UserEditablePreferences
                .getStringSettingIfNotPresent(APP_SHORTCODE_PREF, "gen");
        return shortcode;
    }

    public static String getDatasource() {
        String datasource = UserEditablePreferences
                .getStringSettingIfNotPresent(DATASOURCE_PREF, "prime");
        return datasource;
    }

    private static String getPreference(String name) throws IllegalStateException {
        // A null default is passed so an absent key can be detected. An empty string is returned
        // as it is, not rejected.
        String result = UserEditablePreferences.getUserEditablePreferences().get(name, null);
        if (result == null) {
            throw new IllegalStateException("Please set " + name + " in Advanced Preferences");
        }
        return result;
    }
}
