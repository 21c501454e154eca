/*
 * Holds the property names the plugin reads. The credentials and server address used in pipeline
 * mode have no defaults, while general properties are paired with default values.
 */
package com.nordedex.plugins.geneiouscloud.config;

import java.util.Arrays;
import java.util.List;

public class ConfigurationKeys {

    public static final String CLOUD_PLUGIN_USERNAME_KEY = "nucleus_account_username";
    public static final String CLOUD_PLUGIN_PASSWORD_KEY = "nucleus_account_password";
    public static final String CLOUD_PLUGIN_ASSUMED_USER_ID_KEY = "nucleus_assumed_user_id";
    public static final String CLOUD_PLUGIN_BASE_URL_KEY = "nucleus_api_base_url";

    public static final List<String> PIPELINE_MODE_INITIALIZATION_KEYS = Arrays.asList(
            CLOUD_PLUGIN_USERNAME_KEY,
            CLOUD_PLUGIN_PASSWORD_KEY,
            CLOUD_PLUGIN_ASSUMED_USER_ID_KEY,
            CLOUD_PLUGIN_BASE_URL_KEY
    );

    /**
     * Defaults to true, stored as text so it converts through ConfigurationValue like any other
     * property.
     */
    public static final KeyAndDefault SET_IMPORT_STATUS_TO_COMPLETE_KEY = new KeyAndDefault(
            "set_import_status",
            Boolean.toString(true)
    );

    public static class KeyAndDefault {
        private final String key;
        private final String defaultValue;

        public KeyAndDefault(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String getKey() {
            return key;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }
    /**
     * Only keys listed here get a default from DefaultConfiguration; a key declared above but
     * missing from this list resolves to null there.
     */
    public static final List<KeyAndDefault> GENERAL_PROPERTIES_AND_DEFAULTS = Arrays.asList(
            SET_IMPORT_STATUS_TO_COMPLETE_KEY
    );
}
