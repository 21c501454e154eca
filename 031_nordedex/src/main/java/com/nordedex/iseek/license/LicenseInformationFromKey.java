/*
 * Base for licenses that come from a key string and a licensee name. The static fromKey routes a
 * key by its first character: a leading "G" goes to one parser, a leading
 * LicenseCertificate.PREFIX goes to LicenseCertificate, and anything else is rejected. Instances
 * keep the key, name, type and issue date, and equality and hashing use only key and name.
 * LicenseTypeFromKey maps the one-letter type code to a fixed name and level.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Geneious license info based on license key
 */
public abstract class LicenseInformationFromKey extends LicenseInformation {
    private final String licenseKey;
    private final String licenseeName;
    private final LicenseTypeFromKey licenseType;
    private final Date issueDate;

    public static LicenseInformation fromKey(String key, String licenseeName)
            throws InvalidLicenseException {
        // Only the first character is checked; an empty key falls through to the rejection.
        if(key.startsWith("G")) {
            return KagiLicenseInformation.fromKey(key, licenseeName);
        } else if(key.startsWith(""+LicenseCertificate.PREFIX)) {
            return LicenseCertificate.fromKey(key, licenseeName);
        } else {
            throw new InvalidLicenseException("Invalid license data.") {};
        }
    }

    public LicenseInformationFromKey(String licenseKey, String licenseeName, LicenseTypeFromKey licsnseType, Date issueDate) {
        this.licenseKey = licenseKey;
        this.licenseeName = licenseeName;
        this.licenseType = licsnseType;
        this.issueDate = issueDate;
    }

    /**
     * Gets the licensee for this licence.  This is the name for which the
     * license was issued, and is not necessarily the actual name of the person using the software.
     * @return name licensee for this license.
     */
    public String getLicenseeName() {
        return licenseeName;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Gets the type of this license
     * @return the type of this license
     */
    public LicenseType getLicenseType() {
        return licenseType;
    }

    // copy the data to ensure nobody can alter it
    public Date getIssueDate() {
        return new Date(issueDate.getTime());
    }

    /**
     * The time until which Geneious upgrades are free.
     * @return the time up until which Geneious upgrades are free.
     */
    public Date getUpgradeEligibleUntil() {
        // Uses getValidTo, which subclasses override. With no end date the result is one year
        // after the issue date, and GregorianCalendar moves a 29 February issue date to 28
        // February of the following year.
        Date vt = getValidTo();
        if(vt == null) {
            // 1-year upgrade policy
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(getIssueDate());
            gc.add(Calendar.YEAR, 1);
            vt = gc.getTime();
        }
        return vt;
    }

    public List getLicenseData() {
        // Key and name are the values that identify this license, matching what equals compares.
        return Arrays.asList(new String[] {licenseKey, licenseeName});
    }

    public abstract boolean isComputerLicense();

    public int hashCode() {
        // Combines the same two fields that equals compares, so equal licenses hash alike.
        return 31*licenseKey.hashCode() + licenseeName.hashCode();
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof LicenseInformationFromKey)) {
            return false;
        }
        LicenseInformationFromKey linfo1 = (LicenseInformationFromKey)obj;
        return (linfo1.licenseKey.equals(this.licenseKey))
                && (linfo1.licenseeName.equals(this.licenseeName));
    }

    public static class LicenseTypeFromKey implements LicenseType {
        final public char code;
        final private String name;
        final private Level level;

        /**
         * Six fixed types searched by fromCode; codes must stay unique because the first match
         * wins.
         */
        private static LicenseTypeFromKey[] types = {
                new LicenseTypeFromKey('A', "Academic", Level.Pro),
                new LicenseTypeFromKey('B', "Student", Level.Pro),
                new LicenseTypeFromKey('C', "Commercial", Level.Pro),
                new LicenseTypeFromKey('D', "Academic", Level.Premium),
                new LicenseTypeFromKey('E', "Commercial", Level.Premium),
                new LicenseTypeFromKey('F', "Commercial", Level.Standard)};

        private LicenseTypeFromKey(char code, String name, Level level) {
            this.code = code;
            this.name = name;
            this.level = level;
        }

        public Level getLevel() {
            return level;
        }

        public String getLevelName() {
            return level.toString();
        }

        public boolean isTrial() {
            return false;
        }

        public int getMaxUsers() {
            // Premium allows 50 users and every other level allows 20.
            return level.equals(Level.Premium) ? 50 : 20;
        }

        public boolean isCommercial() {
            // True for codes C, E and F, whose name is "Commercial".
            return name.equals("Commercial");
        }

        public String getName() {
            return name;
        }

        public static LicenseTypeFromKey fromCode(char code) throws InvalidLicenseException {
            // Linear search; an unknown code throws rather than returning null.
            for (LicenseTypeFromKey type : types) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new InvalidLicenseException("invalid license type");
        }

        public String toString() {
            // Gives name, then level, then the code in brackets.
            return name + " " + level.toString() + " (" + code + ")";
        }
    }
}
