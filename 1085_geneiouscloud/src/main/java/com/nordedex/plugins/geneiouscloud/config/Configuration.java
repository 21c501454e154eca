/*
 * Defines a key-to-value lookup whose raw strings are wrapped in ConfigurationValue. The wrapper
 * converts them to booleans or integers, falling back to a default or an IllegalStateException
 * when the value is absent. Pipeline mode depends only on whether a username is configured.
 */
package com.nordedex.plugins.geneiouscloud.config;

import java.util.Optional;

import javax.annotation.Nullable;

public interface Configuration {
    ConfigurationValue getProperty(String key);

    default boolean isPipelineMode() {
        String username = getProperty(ConfigurationKeys.CLOUD_PLUGIN_USERNAME_KEY).asString();
        // Both a missing and an empty username leave pipeline mode off.
        return username != null && !"".equals(username);
    }

    class ConfigurationValue {

        @Nullable
        private String stringValue;

        public ConfigurationValue(@Nullable String stringValue) {
            this.stringValue = stringValue;
        }

        public boolean isNull() {
            return stringValue == null;
        }

        @Nullable
        public Boolean asBoolean() {
            // Boolean.valueOf is true only for "true" ignoring case, so other text such as "yes"
            // gives false, not null.
            return stringValue == null ? null : Boolean.valueOf(stringValue);
        }

        public boolean asBooleanOr(boolean defaultValue) {
            return Optional.ofNullable(asBoolean()).orElse(defaultValue);
        }

        public boolean asBooleanOrCrash() {
            return Optional.ofNullable(asBoolean()).orElseThrow(this::throwExceptionWhenMissingConfigValue);
        }

        @Nullable
        public Integer asInteger() {
            // Non-numeric text throws NumberFormatException here, and the Or and OrCrash variants
            // pass it on instead of applying their fallback.
            return stringValue == null ? null : Integer.valueOf(stringValue);
        }

        public int asIntegerOr(int defaultValue) {
            return Optional.ofNullable(asInteger()).orElse(defaultValue);
        }

        public int asIntegerOrCrash() {
            return Optional.ofNullable(asInteger()).orElseThrow(this::throwExceptionWhenMissingConfigValue);
        }

        @Nullable
        public String asString() {
            return stringValue;
        }

        /**
         * Builds the exception without throwing it; orElseThrow throws it.
         */
        private IllegalStateException throwExceptionWhenMissingConfigValue() {
            return new IllegalStateException("The given configuration key was null");
        }
    }
}
