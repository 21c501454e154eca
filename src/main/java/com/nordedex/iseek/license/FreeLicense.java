/*
 * Represents licenses that carry no key and no licensee, either the free kind or a trial,
 * described only by a type and an issue date. The type decides the expiry: the free type has none,
 * while the trial type expires a fixed number of days after issue. Equality, hashing and
 * serialization all rest on these same two fields.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppBuild;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * "Free" and "Trial" licenses.
 */
final class FreeLicense extends LicenseInformation {

    private final Date issueDate;
    private final FreeLicenseType licenseType;

    FreeLicense() {
        // The issue date comes from ManagedLicense's current time, so a license built this way is
        // stamped at creation and typed as free.
        issueDate = ManagedLicense.getCurrentTime();
        licenseType = FreeLicenseType.FREE;
    }

    FreeLicense(Date issueDate, FreeLicenseType licenseType) {
        this.issueDate = issueDate;
        this.licenseType = licenseType;
    }


    @Override
    List<String> getSerializableFields() {
        // Serialized as the type's string form followed by the issue date in epoch milliseconds,
        // for example FREE and "0" for a license issued at the epoch.
        return Arrays.asList(licenseType.toString(), issueDate.getTime() + "");
    }

    @Override
    public String getLicenseeName() {
        // hasLicensee is false for this type, so asking for a licensee name is rejected by
        // throwing.
        throw new UnsupportedOperationException("There's no reason to be asking for the licensee name of a free license!");
    }

    @Override
    boolean isPurchased() {
        return false;
    }

    @Override
    public Date getExpiryDate() {
        return computeExpiryDate();
    }

    @Override
    Date getIssueDate() {
        // Returns a new Date, so callers changing it do not alter the stored issue date.
        return new Date(issueDate.getTime());
    }

    @Override
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public int getUltraVersion() {
        return AppBuild.getMajorVersion();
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
    public Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return null;
    }

    private Date computeExpiryDate() {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime((Date) issueDate.clone());
        switch (licenseType) {
            case FREE:
                return null; //No expiry date
            case TRIAL_7_DAYS:
                // Calendar field 5 is Calendar.DAY_OF_MONTH, so the result is 14 days after issue:
                // issued on the 1st, it expires on the 15th.
                int dayOfMonthField = 5;
                calendar.add(dayOfMonthField, 14);
                return calendar.getTime();
            default:
                // Any type other than the two handled here is rejected.
                throw new IllegalArgumentException("invalid license type");
        }

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal licenses always hash alike.
        return licenseType.hashCode() + 31 * issueDate.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FreeLicense)) {
            return false;
        }
        FreeLicense fl = (FreeLicense) obj;
        return licenseType == fl.licenseType && issueDate.equals(fl.issueDate);
    }
}
