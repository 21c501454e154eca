/*
 * Represents a license with no key, licensee or server, defined only by its type and issue date. A
 * FREE license never expires and a TRIAL one expires 14 days after issue; any other type makes
 * getExpiryDate throw. The two fields are what getSerializableFields writes out and what equals
 * and hashCode compare, so two instances with the same type and issue millisecond are equal.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Representation of a license issued without a key or licensee.
 */
final class FreeLicense extends LicenseInformation {
    private final Date issueDate;
    private final LicenseTypeIssuedByGeneious licenseType;

    /**
     * Stamps the license with LicenseState's current date and type FREE.
     */
    FreeLicense() {
        issueDate = LicenseState.currentDate();
        licenseType = LicenseTypeIssuedByGeneious.FREE;
    }

    FreeLicense(Date issueDate, LicenseTypeIssuedByGeneious licenseType) {
        this.issueDate = issueDate;
        this.licenseType = licenseType;
    }

    @Override
    List<String> getSerializableFields() {
        // Type name first, then the issue time as epoch milliseconds in decimal.
        return Arrays.asList(licenseType.toString(), issueDate.getTime() + "");
    }

    /**
     * Throws instead of giving a count; getDescription only asks for it when hasLicensee is true,
     * which it never is here.
     */
    @Override
    public int getNumberOfPermittedConcurrentUsers() {
        throw new UnsupportedOperationException("There's no reason to be checking the number of users a free license allows!");
    }

    @Override
    public Date getExpiryDate() {
        return calculateExpiryDate();
    }

    /**
     *
     * @return The issue date of the license
     */
    Date getIssueDate() {
        // Returns a new Date so callers can't alter the stored issue date.
        return new Date(issueDate.getTime());
    }

    @Override
    public String getLicenseeName() {
        throw new UnsupportedOperationException("There's no reason to be asking for the licensee name of a free license!");
    }

    @Override
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    public String getKey() {
        return null;
    }

    /**
     * Null, which ProStatusChecker.isUpgradeEligible treats as no eligibility limit.
     */
    @Override
    public Date getUpgradeEligiblityExpiryDate() {
        return null;
    }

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


    boolean hasLicensee() {
        return false;
    }

    boolean isUsingLicenseServer() {
        return false;
    }

    /**
     * Example: a TRIAL issued 20 March at noon expires 3 April at noon, since adding to
     * DAY_OF_MONTH rolls across month ends.
     */
    private Date calculateExpiryDate() {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime((Date) issueDate.clone());
        switch (licenseType) {
            case FREE:
                return null;
            case TRIAL:
                calendar.add(Calendar.DAY_OF_MONTH, 14);
                return calendar.getTime();
            default:
                throw new IllegalArgumentException("invalid license type");
        }
    }

    @Override
    public int hashCode() {
        // Built from the same two fields equals compares, keeping the two consistent.
        return licenseType.hashCode() + (31 * issueDate.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof FreeLicense)) {
            return false;
        }
        FreeLicense other = (FreeLicense) obj;
        return licenseType == other.licenseType && issueDate.equals(other.issueDate);
    }
}
