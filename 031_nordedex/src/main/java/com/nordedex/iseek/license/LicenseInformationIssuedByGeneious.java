package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Licenses of this kind have no key and no licensee.
 */
public final class LicenseInformationIssuedByGeneious extends LicenseInformation {
    private final Date startDate;
    private final LicenseTypeIssuedByGeneious licenseType;

    /**
     * Creates a free license starting at the default start date.
     */
    public LicenseInformationIssuedByGeneious() {
        // The default license is FREE, which never expires.
        this(GeneiousLicense.getDefaultStartDate(), LicenseTypeIssuedByGeneious.FREE);
    }

    /**
     * Instantiates a license of the given type starting at the given date.
     * @param startDate the date this license starts on.
     * @param type the type of this license.
     */

    public LicenseInformationIssuedByGeneious(Date startDate, LicenseTypeIssuedByGeneious type) {
        this.startDate = startDate;
        this.licenseType = type;
    }

    public List getLicenseData() {
        return Arrays.asList(new String[] {licenseType.toString(), ""+startDate.getTime()});
    }

    public int getNumberOfUsers() {
        throw new UnsupportedOperationException(
                "There's no reason to be checking the number of users a " +
                "free license allows!");
    }

    public String getLicenseeName() {
        throw new UnsupportedOperationException(
                "There's no reason to be asking for the licensee name of " +
                "a free license!");
    }

    public boolean isKeyLicense() {
        return false;
    }

    public Date getValidTo() {
        return computeValidTo();
    }

    // copy the data to ensure nobody can alter it
    public Date getIssueDate() {
        return new Date(startDate.getTime());
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    /**
     * These licenses have no license key.
     * @return <code>null</code>.
     */

    public String getLicenseKey() {
        return null;
    }

    /**
     * The time upt until Geneious upgrades are free.
     * @return the time up until which Geneious upgrades are free.
     */

    public Date getUpgradeEligibleUntil() {
        return null;
    }

    public boolean isComputerLicense() {
        return false;
    }

    private Date computeValidTo() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime((Date)startDate.clone());
        switch (licenseType) {
        case FREE:
            return null;
        case TRIAL_7_DAYS:
            // A seven-day trial plus seven days of grace, so a trial starting on the 1st ends on
            // the 15th.
            gc.add(Calendar.DAY_OF_MONTH, 7 + 7);
            return gc.getTime();
        default:
            // Any new LicenseTypeIssuedByGeneious value needs a case here, or getValidTo will
            // throw.
            throw new IllegalArgumentException("invalid license type");
        }
    }

    public int hashCode() {
        return licenseType.hashCode() + 31*startDate.hashCode();
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof LicenseInformationIssuedByGeneious)) {
            return false;
        }
        LicenseInformationIssuedByGeneious linfo1 = (LicenseInformationIssuedByGeneious)obj;
        return (linfo1.licenseType == this.licenseType)
                && (linfo1.startDate.equals(this.startDate))
                ;
    }

}
