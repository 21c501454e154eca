/*
 * Holds the data read from a license key: the key text, licensee name, type and expiry date. parse
 * picks a parser from the shape of the raw key text. Only the two string fields drive identity:
 * getFields, equals and hashCode all use key and licensee, so two instances with the same pair are
 * interchangeable in sets and in the serialized form. The nested type table maps the one-letter
 * type code found in a key to a subtype, a level and a date-tamper allowance.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** Things stored in a licence key. */
public abstract class LicenseInformationFromKey extends LicenseInformation {
    private final String key;
    private final String licensee;
    private final LicenseTypeFromKey licenseType;
    private final Date expiryDate;

    /**
     * Order matters: any key starting with "G" goes to the Kagi parser even if it would also pass
     * the certificate check. Anything that matches neither format fails with the generic "Invalid
     * license data." error.
     */
    static LicenseInformation parse(String key, String licensee) throws InvalidLicenseException {

        /* Check if it is Kagi style key. It is checked before checking if it is a license certificate one. */
        if(key.startsWith("G")){
            return KagiLicenseInformation.parse(key, licensee);
        }else if(LicenseCertificate.isValid(key)){ //Check if the key is in license certificate format
            return LicenseCertificate.parse(key,licensee);
        }else{
            throw new LicenseParseException();
        }

    }

    LicenseInformationFromKey(String key, String licensee, LicenseTypeFromKey licenseType,
                              Date expiryDate) {
        this.key = key;
        this.licensee = licensee;
        this.licenseType = licenseType;
        this.expiryDate = expiryDate;
    }

    @Override
    String getLicenseeName() {
        return licensee;
    }

    @Override
    String getKey() {
        return key;
    }

    @Override
    LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    Date getDate() {
        return new Date(expiryDate.getTime());
    }

    @Override
    Date getEffectiveExpiryDate() {
        // When the subclass reports no expiry date, the result is getDate() moved forward one
        // calendar year by GregorianCalendar. That keeps the day and month, and clamps a leap day
        // to the 28th.
        Date expiryDate = getExpiryDate();
        if(expiryDate == null){
            Calendar cal = new GregorianCalendar();
            cal.setTime(getDate());
            cal.add(Calendar.YEAR, 1);
            expiryDate = cal.getTime();
        }
        return expiryDate;
    }

    @Override
    List<String> getFields() {
        // These are the two values the serializer writes out, and the same pair that equals and
        // hashCode use.
        return Arrays.asList(key, licensee);
    }

    @Override
    public abstract boolean isPerComputer();

    @Override
    public int hashCode() {
        // Computes 31 times the key hash plus the licensee hash, in step with equals, which
        // compares exactly these two fields.
        int h = key.hashCode();
        h *= 31;
        h += licensee.hashCode();
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof LicenseInformationFromKey)) {
            return false;
        }
        LicenseInformationFromKey i = (LicenseInformationFromKey)o;
        return i.key.equals(this.key) && i.licensee.equals(this.licensee);
    }

    protected static class LicenseTypeFromKey implements LicenseType {
        public final char code;

        private final Level level;
        private LicenseTypeFromKey(char code, String subtype, Level level) {
            this.code = code;
            this.subtype = subtype;
            this.level = level;
        }

        public Level getLevel() {
            return level;
        }

        public String getLicenseLevelDescription() {
            return level.toString();
        }
        private final String subtype;

        /**
         * Codes A to F are unique, so forCode finds at most one match. The same subtype appears at
         * several levels; for example, "Commercial" is used by C, E and F.
         */
        private static LicenseTypeFromKey[] TYPES = new LicenseTypeFromKey[] {
                new LicenseTypeFromKey('A', "Academic", Level.Pro),
                new LicenseTypeFromKey('B', "Student", Level.Pro),
                new LicenseTypeFromKey('C', "Commercial", Level.Pro),

                new LicenseTypeFromKey('D', "Academic", Level.Premium),
                new LicenseTypeFromKey('E', "Commercial", Level.Premium),
                new LicenseTypeFromKey('F', "Commercial", Level.Standard),
        };

        public boolean isForCommercialUse() {
            return subtype.equals("Commercial");
        }

        public String getSubtype() {
            return subtype;
        }

        /**
         * Linear scan of the six entries. An unknown code such as 'Z' throws
         * InvalidLicenseException rather than returning null.
         */
        static LicenseTypeFromKey forCode(char licenseTypeCode) throws InvalidLicenseException {
            for(LicenseTypeFromKey type : TYPES) {
                if(type.code == licenseTypeCode) {
                    return type;
                }
            }
            throw new InvalidLicenseException("invalid license type");
        }

        public boolean isTrialLicense() {
            return false;
        }

        public int getMaxDateTampers() {
            // Premium keys (codes D and E) allow 50 date tampers; Pro and Standard keys allow 20.
            return (this.level.equals(Level.Premium)) ? 50 : 20;
        }

        @Override
        public String toString() {
            // For code 'E' this yields "Commercial ", then the level text, then " (E)".
            return subtype + " " + level.toString() + " (" + code + ")";
        }
    }
}
