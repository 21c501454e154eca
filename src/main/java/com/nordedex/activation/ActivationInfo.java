package com.nordedex.activation;

import java.util.List;

/**
 * Information about what is activated on this machine.
 */
public class ActivationInfo {
    private ActivationInfo() {
    }

    /**
     * One activated application feature, as found in trusted storage.
     */
    public static class ActivatedApplication {
        private final LicenseQuery.Entry entry;

        public ActivatedApplication(LicenseQuery.Entry entry) {
            this.entry = entry;
        }

        /**
         * @return the names of the activation types of the fulfillment
         */
        public List<String> getActivationTypes() {
            return entry.getActivationTypeNames();
        }

        public String getFeatureName() {
            return entry.getFeatureName();
        }
    }
}
