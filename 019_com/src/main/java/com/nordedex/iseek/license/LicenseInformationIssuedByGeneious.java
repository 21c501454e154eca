/*
 * Describes licenses created locally without a key: the free license and the trial. Only the
 * creation date and the enum type are stored. Expiry is derived from them each time getExpiryDate
 * is called. equals, hashCode and getFields all use just this pair, so the serialized fields carry
 * the enum name and the creation time in milliseconds.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** Things stored by Geneious for free and trial licenses. */
final class LicenseInformationIssuedByGeneious extends LicenseInformation {
    private final Date creationDate;
    private final LicenseTypeIssuedByGeneious licenseType;

    LicenseInformationIssuedByGeneious() {
        // The no-argument form makes a FREE license stamped with the current date from
        // GeneiousLicense.
        this(GeneiousLicense.getCurrentDate(), LicenseTypeIssuedByGeneious.FREE);
    }

    LicenseInformationIssuedByGeneious(Date creationDate, LicenseTypeIssuedByGeneious licenseType) {
        this.creationDate = creationDate;
        this.licenseType = licenseType;
    }

    @Override
    List<String> getFields() {
        // For example, a trial created at 5000 ms gives ["TRIAL_7_DAYS", "5000"].
        return Arrays.asList(licenseType.toString(), creationDate.getTime() + "");
    }

    /**
     * getDescription in the base class never reaches this call for these licenses: getKey returns
     * null there, so the user-count branch is skipped.
     */
    public int getMaxUsers() {
        throw new UnsupportedOperationException("There's no reason to be checking " +
                "the number of users a free license allows!");
    }

    @Override
    String getLicenseeName() {
        throw new UnsupportedOperationException("There's no reason to be asking for the licensee name of a free license!");
    }

    @Override
    boolean hasLicensee() {
        return false;
    }

    @Override
    Date getExpiryDate() {
        return computeExpiryDate();
    }

    @Override
    Date getDate() {
        return new Date(creationDate.getTime());
    }

    @Override
    LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    String getKey() {
        return null;
    }

    @Override
    Date getEffectiveExpiryDate() {
        return null;
    }

    @Override
    public boolean isPerComputer() {
        return false;
    }

    private Date computeExpiryDate() {
        Calendar cal = new GregorianCalendar();
        // Clones the creation date so the calendar never works on the stored instance.
        cal.setTime((Date) creationDate.clone());

        // FREE has no expiry, so isOutOfDate checks only the lower bound. TRIAL_7_DAYS expires 14
        // days after creation: a trial created at day 0 expires at day 14.
        switch(licenseType) {
            case FREE:
                return null;
            case TRIAL_7_DAYS:
                cal.add(Calendar.DATE, 14);
                break;
            default:
                throw new IllegalArgumentException("invalid license type");
        }

        return cal.getTime();
    }

    @Override
    public int hashCode() {
        int h = licenseType.hashCode();
        h *= 31;
        h += creationDate.hashCode();
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof LicenseInformationIssuedByGeneious)) {
            return false;
        }
        LicenseInformationIssuedByGeneious i = (LicenseInformationIssuedByGeneious)o;
        return this.licenseType == i.licenseType && this.creationDate.equals(i.creationDate);
    }
}
