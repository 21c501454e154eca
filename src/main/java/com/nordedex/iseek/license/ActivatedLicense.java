package com.nordedex.iseek.license;

import com.nordedex.activation.ActivationDates;
import com.nordedex.activation.LicenseQuery;

import java.text.ParseException;
import java.util.Date;

/**
 * A licence activated on this computer, as listed in trusted storage.
 */
public class ActivatedLicense {
    private final String key;
    private final String featureName;
    private final Date expiryDate;

    /**
     * @throws InvalidLicenseException if the entry's feature line cannot be read
     */
    public ActivatedLicense(LicenseQuery.Entry entry) throws InvalidLicenseException {
        this.key = entry.getEntitlementId();
        this.featureName = entry.getFeatureName();
        try {
            this.expiryDate = new ActivationDates(entry.getText()).expiryDate;
        } catch (ParseException e) {
            throw new InvalidLicenseException(e);
        }
    }

    /**
     * @return the entitlement ID (licence key) it was activated with
     */
    public String getKey() {
        return key;
    }

    public String getFeatureName() {
        return featureName;
    }

    /**
     * @return when it expires, or null if it is permanent
     */
    public Date getExpiryDate() {
        return expiryDate == null ? null : new Date(expiryDate.getTime());
    }
}
