/*
 * Reads Luma settings from user-editable preferences, each falling back to a built-in default when
 * unset: callback port 8001, app shortcode "gen" and datasource "prime". It also holds the fixed
 * GraphQL endpoint path.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

public class LumaPreferences {
    private LumaPreferences(){}

    private static final String CALLBACK_PORT_SETTING = "Luma.CallbackPort";
    private static final String APP_SHORTCODE_SETTING = "Luma.AppShortcode";
    private static final String DATASOURCE_SETTING = "Luma.Datasource";
    
    /**
     * Used by LumaApiClient.submitGraphQL as the target of every GraphQL submission.
     */
    public static final String GRAPHQL_PATH = "/api/datacore-api/v1/graphql";

    public static int getCallbackPort() {
        return UserEditablePreferences.getIntSettingIfNotPresent(CALLBACK_PORT_SETTING, 8001);
    }

    public static String getAppShortcode() {
        return UserEditablePreferences.getStringSettingIfNotPresent(APP_SHORTCODE_SETTING, "gen");
    }

    public static String getDatasource() {
        return UserEditablePreferences.getStringSettingIfNotPresent(DATASOURCE_SETTING, "prime");
    }
}
