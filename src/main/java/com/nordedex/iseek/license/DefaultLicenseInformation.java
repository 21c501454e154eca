/*
 * Describes the free licence used when no other is present: no key, no licensee, no expiry, not
 * purchased, not tied to a computer or a licence server, and an ultra version of -1. Only the
 * issue date varies. It is the moment this object was created, and each call returns a copy so
 * callers cannot change it. No fields are serialized.
 */
package com.nordedex.iseek.license;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The licence used when no other licence is present: the free version, with no key, no licensee
 * and no expiry.
 */
class DefaultLicenseInformation extends LicenseInformation {
    private final Date issueDate = new Date();

    @Override
    List<String> getSerializableFields() {
        return Collections.emptyList();
    }

    @Override
    public Date getExpiryDate() {
        return null;
    }

    @Override
    Date getIssueDate() {
        return new Date(issueDate.getTime());
    }

    @Override
    public LicenseType getLicenseType() {
        return LicenseTypeIssuedByGeneious.FREE;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getLicenseeName() {
        return null;
    }

    @Override
    boolean isPurchased() {
        return false;
    }

    @Override
    public boolean isLicensedToAComputerNotAUser() {
        return false;
    }

    @Override
    public boolean hasKey() {
        return false;
    }

    @Override
    boolean hasLicensee() {
        return false;
    }

    @Override
    boolean isUsingLicenseServer() {
        return false;
    }

    @Override
    public int getUltraVersion() {
        return -1;
    }

    @Override
    public Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return null;
    }
}
