/*
 * Abstract base for license information backed by a key and a licensee name, with parse choosing
 * the concrete subclass from the key's form. Equality, hashing and serialization use only key and
 * name, so two licenses differing only in type or issue date compare equal.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class KeyedLicense extends LicenseInformation {

    private final String licenseKey;
    private final String licenseeName;
    private final LicenseTypeDescriptor licenseType;
    private final Date issueDate;

    /**
     * Keys beginning with "G" always go to GeneiousKeyLicense; any other key must pass
     * KeyFormatLicense.isValidKey or a LicenseParseException is thrown. A null key throws
     * NullPointerException.
     */
    static LicenseInformation parse(String keyStr, String licenseeName) throws InvalidLicenseException {
        KeyedLicense parsedLicense;
        if (keyStr.startsWith("G")) {
            parsedLicense = GeneiousKeyLicense.fromKey(keyStr, licenseeName);
        } else if (KeyFormatLicense.isValidKey(keyStr)) {
            parsedLicense = KeyFormatLicense.fromKey(keyStr, licenseeName);
        } else {
            throw new LicenseParseException();
        }
        return parsedLicense;
    }

    KeyedLicense(String licenseKey, String licenseeName, LicenseTypeDescriptor type, Date issueDate) {
        this.licenseKey = licenseKey;
        this.licenseeName = licenseeName;
        this.licenseType = type;
        this.issueDate = issueDate;
    }

    public String getLicenseeName() {
        return licenseeName;
    }

    public String getKey() {
        return licenseKey;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    Date getIssueDate() {
        // Returns a copy so callers cannot change the stored issue date.
        return new Date(issueDate.getTime());
    }

    /**
     * Without an expiry date, eligibility runs one calendar year from the issue date;
     * GregorianCalendar moves an issue on 29 February to 28 February of the next year.
     */
    Date getUpgradeEligiblityExpiryDate() {
        Date result = getExpiryDate();
        if (result == null) {
            Calendar c = new GregorianCalendar();
            c.setTime(getIssueDate());
            c.add(Calendar.YEAR, 1);
            result = c.getTime();
        }
        return result;
    }

    List<String> getSerializableFields() {
        return Arrays.asList(licenseKey, licenseeName);
    }

    public boolean hasKey() {
        return true;
    }

    boolean hasLicensee() {
        return true;
    }

    public int hashCode() {
        // Combines the same two fields equals compares, keeping hashCode consistent with equals.
        return 31 * licenseKey.hashCode() + licenseeName.hashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof KeyedLicense)) return false;
        KeyedLicense other = (KeyedLicense)obj;
        return other.licenseKey.equals(licenseKey) && other.licenseeName.equals(licenseeName);
    }
}
