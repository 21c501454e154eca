/*
 * Answers every lookup from the built-in defaults list alone. For example, "set_import_status"
 * yields "true", and any unlisted key yields a null-valued ConfigurationValue.
 */
package com.nordedex.plugins.geneiouscloud.config;

import java.util.Optional;

public class DefaultConfiguration implements Configuration {

    @Override
    public ConfigurationValue getProperty(String key) {
        Optional<ConfigurationKeys.KeyAndDefault> maybeValue = ConfigurationKeys.GENERAL_PROPERTIES_AND_DEFAULTS.stream().filter(x -> x.getKey().equals(key)).findFirst();

        String value = maybeValue.map(ConfigurationKeys.KeyAndDefault::getDefaultValue).orElse(null);

        return new ConfigurationValue(value);
    }
}
