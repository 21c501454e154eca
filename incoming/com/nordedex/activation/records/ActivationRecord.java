package com.nordedex.activation.records;

import com.nordedex.activation.LicenseQuery;

import java.util.List;

/**
 * A licence activated on this computer, as recorded in trusted storage.
 */
public class ActivationRecord {
    private final LicenseQuery.Entry entry;

    public ActivationRecord(LicenseQuery.Entry entry) {
        this.entry = entry;
    }

    /**
     * @return the names of the activation types of the record, e.g. "PUBLISHER ACTIVATION"
     */
    public List<String> getActivationTypes() {
        return entry.getActivationTypeNames();
    }

    /**
     * @return the ID the licence was activated with (its entitlement ID)
     */
    public String getId() {
        return entry.getEntitlementId();
    }
}
