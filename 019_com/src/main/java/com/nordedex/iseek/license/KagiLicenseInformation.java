package com.nordedex.iseek.license;

import java.util.Date;
import java.util.GregorianCalendar;

final class KagiLicenseInformation extends LicenseInformationFromKey {
    private final int expiryMonths;

    private KagiLicenseInformation(String key, final String user, LicenseTypeFromKey t, Date d, int expiryMonths)
            throws LicenseParseException
    {
        super(key, user, t, d);
        this.expiryMonths = expiryMonths;
    }

    @Override
    public boolean isPerComputer() {
        return false;
    }

    static LicenseInformationFromKey parse(String key, final String user) throws InvalidLicenseException {        
        // Keys shorter than 4 characters cannot hold the 4-character prefix read below.
        if (key.length() < 4) {
            throw new LicenseParseException();
        }
        String hashString = key.substring(0, 4);
        // Characters 1 to 3 of the prefix must equal the decoded serial.
        String expectedId = hashString.substring(1);
        // An unknown prefix has no seed and is rejected.
        String seed = lookupConfigString(hashString);
        if (seed == null) {
            throw new LicenseParseException();
        }
        DecodeRegCode decoder;
        try {
            decoder = new DecodeRegCode(false, seed);
            decoder.setKey(key);
            decoder.setUser(user);

            if(!decoder.getChecksum().equals(decoder.getExpectedChecksum())) {
                throw new LicenseParseException();
            }

            String serial = decoder.getSerial();
            Date expiry = decoder.getExpiryDate();

            if(!expectedId.equals(serial)) {
                throw new LicenseParseException();
            }

            // Serial character 1 selects the expiry period and character 0 the license type.
            int expPeriod = expiryMonthsFor(serial.charAt(1));
            LicenseTypeFromKey licenseType = LicenseTypeFromKey.forCode(serial.charAt(0));

            return new KagiLicenseInformation(key, user, licenseType, expiry, expPeriod);
        } catch (Exception ex) {
            throw new LicenseParseException();
        }
    }

    @Override
    Date getExpiryDate() {
        // 0 months means no expiry, so null is returned.
        if (expiryMonths == 0) {
            return null;
        }
        // Expiry is the license date moved forward by the months. A day past the end of the target
        // month is clamped, so day 31 plus 1 month into a 30-day month gives day 30.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(getDate());
        gc.add(GregorianCalendar.MONTH, expiryMonths);
        return gc.getTime();
    }

    @Override
    boolean isValid() {
        return true;
    }

    @Override
    public int getMaxUsers() {
        return 1;
    }


    /**
     * Looks up the configuration string for the given name.
     *
     * @param regName The name under which the configuration string is stored
     * @return The configuration string, null if none can be found
     */
    private static String lookupConfigString(String regName) {
        try {
            return ConfigStrings.lookup(regName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Method that takes in a character code corresponding to the expiration period and returns a corresponding
     * expiration period in months.
     *
     * @param code A character code.
     * @return The length of the registration period, in months.
     * @throws InvalidLicenseException if the code is unknown
     */
    static int expiryMonthsFor(char code) throws InvalidLicenseException {
        // Letters are not in month order; for example, 'I' is 3 months and 'H' is 4.
        switch (code) {
            case 'A':
                return 1;
            case 'B':
                return 2;
            case 'C':
                return 6;
            case 'I':
                return 3;
            case 'D':
                return 12;
            case 'H':
                return 4;
            case 'E':
                return 24;
            case 'F':
                return 36;
            case 'G': // No expiry
                return 0;
            default:
                throw new InvalidLicenseException("invalid expiry");
        }
    }
}
