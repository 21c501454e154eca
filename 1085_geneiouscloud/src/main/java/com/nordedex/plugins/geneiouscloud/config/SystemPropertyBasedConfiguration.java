/*
 * Reads each property from JVM system properties and can optionally fail fast when one is unset.
 */
package com.nordedex.plugins.geneiouscloud.config;

public class SystemPropertyBasedConfiguration implements Configuration {
    private boolean failOnMissingParameters;

    public SystemPropertyBasedConfiguration() {
        this(false);
    }

    public SystemPropertyBasedConfiguration(boolean failOnMissingParameters) {
        this.failOnMissingParameters = failOnMissingParameters;
    }

    @Override
    public ConfigurationValue getProperty(String key) {
        ConfigurationValue configurationValue = new ConfigurationValue(System.getProperty(key));

        // In strict mode a missing key throws before the caller can apply an Or default, and
        // isPipelineMode also throws when no username property is set.
        if (failOnMissingParameters && configurationValue.isNull()) {
            throw new IllegalStateException("Configuration parameter for " + key + " was missing");
        }

        return configurationValue;
    }
}
