package com.nordedex.activation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the listing of trusted storage that the activation utility prints for "-view", splits it
 * into one {@link Entry} per fulfillment and keeps the entries that {@link #matches} accepts.
 * <p>
 * Fulfillments are separated by lines of dashes. Each holds "Name: value" lines (e.g.
 * "Fulfillment ID", "Entitlement ID", "Fulfillment Type", "Status") and the FlexNet feature line
 * (starting with INCREMENT or FEATURE) that it grants.
 */
public abstract class LicenseQuery implements OutputListener {
    private final List<Entry> matchingEntries = new ArrayList<Entry>();
    private final List<String> currentLines = new ArrayList<String>();
    private boolean finished = false;

    /**
     * One fulfillment in trusted storage.
     */
    public static class Entry {
        private final String text;
        private final Map<String, String> fields;
        private final String featureLine;

        protected Entry(String text, Map<String, String> fields, String featureLine) {
            this.text = text;
            this.fields = fields;
            this.featureLine = featureLine;
        }

        /**
         * @return the lines of this fulfillment as printed by the utility
         */
        public String getText() {
            return text;
        }

        protected String getField(String name) {
            return fields.get(name.toLowerCase());
        }

        public String getFulfillmentId() {
            return getField("Fulfillment ID");
        }

        public String getEntitlementId() {
            return getField("Entitlement ID");
        }

        /**
         * @return the first activation type of the fulfillment, e.g. "PUBLISHER ACTIVATION"
         */
        public String getActivationType() {
            List<String> types = getActivationTypeNames();
            return types.isEmpty() ? null : types.get(0);
        }

        /**
         * @return all activation types listed for the fulfillment
         */
        public List<String> getActivationTypeNames() {
            String types = getField("Fulfillment Type");
            if (types == null || types.trim().isEmpty()) {
                return Collections.emptyList();
            }
            List<String> names = new ArrayList<String>();
            for (String type : types.split(",")) {
                names.add(type.trim());
            }
            return names;
        }

        /**
         * @return the feature name from the feature line, or null if there is none
         */
        public String getFeatureName() {
            if (featureLine == null) {
                return null;
            }
            String[] tokens = featureLine.trim().split("\\s+");
            return tokens.length > 1 ? tokens[1] : null;
        }

        /**
         * @return the FlexNet feature line (INCREMENT or FEATURE ...), or null
         */
        public String getFeatureLine() {
            return featureLine;
        }

        /**
         * @return whether trusted storage reports this fulfillment as broken
         */
        public boolean isInvalid() {
            String status = getField("Status");
            return status != null && status.toUpperCase().contains("INVALID");
        }
    }

    /**
     * @return whether the entry is one this query looks for
     */
    protected abstract boolean matches(Entry entry);

    protected Entry createEntry(String text, Map<String, String> fields, String featureLine) {
        return new Entry(text, fields, featureLine);
    }

    public void stdoutWritten(String line) {
        if (line.trim().matches("-{3,}")) {
            endEntry();
        } else {
            currentLines.add(line);
        }
    }

    public void stderrWritten(String line) {
    }

    private void endEntry() {
        if (currentLines.isEmpty()) {
            return;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String featureLine = null;
        StringBuilder text = new StringBuilder();
        for (String line : currentLines) {
            text.append(line).append('\n');
            String trimmed = line.trim();
            if (featureLine == null && (trimmed.startsWith("INCREMENT ") || trimmed.startsWith("FEATURE "))) {
                featureLine = trimmed;
                continue;
            }
            int colon = trimmed.indexOf(':');
            if (colon > 0) {
                String name = trimmed.substring(0, colon).trim().toLowerCase();
                if (!fields.containsKey(name)) {
                    fields.put(name, trimmed.substring(colon + 1).trim());
                }
            }
        }
        currentLines.clear();
        if (fields.containsKey("fulfillment id")) {
            Entry entry = createEntry(text.toString(), fields, featureLine);
            if (matches(entry)) {
                matchingEntries.add(entry);
            }
        }
    }

    /**
     * @return the matching entries, in the order the utility listed them
     */
    public List<Entry> getMatchingEntries() {
        if (!finished) {
            endEntry();
            finished = true;
        }
        return matchingEntries;
    }
}
