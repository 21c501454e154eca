package com.nordedex.activation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A query over trusted storage whose subclasses decide which fulfillments are relevant, seeing
 * each as an {@link ActivationEntry}.
 */
public abstract class ActivationQuery extends LicenseQuery {
    private final boolean includeInvalid;

    /**
     * A query that skips fulfillments trusted storage reports as broken.
     */
    protected ActivationQuery() {
        this(false);
    }

    /**
     * @param includeInvalid whether fulfillments that trusted storage reports as broken are looked at
     */
    protected ActivationQuery(boolean includeInvalid) {
        this.includeInvalid = includeInvalid;
    }

    /**
     * A fulfillment, with the ID it was activated with.
     */
    public static class ActivationEntry extends Entry {
        protected ActivationEntry(String text, Map<String, String> fields, String featureLine) {
            super(text, fields, featureLine);
        }

        /**
         * @return the ID the licence was activated with (its entitlement ID)
         */
        public String getActivationId() {
            return getEntitlementId();
        }

        /**
         * @return the key the licence was activated with; the same as {@link #getActivationId()}
         */
        public String getKey() {
            return getActivationId();
        }

        /**
         * @return the "Description" line of the fulfillment, or null if it has none
         */
        public String getDescription() {
            return getField("Description");
        }

        /**
         * @return the names of the features the fulfillment grants (empty if it has no feature line)
         */
        public List<String> getFeatures() {
            List<String> features = new ArrayList<String>();
            if (getFeatureName() != null) {
                features.add(getFeatureName());
            }
            return features;
        }
    }

    /**
     * @return whether the fulfillment is one the query looks for
     */
    protected abstract boolean inRelevantFulfillment(ActivationEntry currentEntry);

    @Override
    protected Entry createEntry(String text, Map<String, String> fields, String featureLine) {
        return new ActivationEntry(text, fields, featureLine);
    }

    @Override
    protected final boolean matches(Entry entry) {
        return (includeInvalid || !entry.isInvalid()) && inRelevantFulfillment((ActivationEntry) entry);
    }
}
