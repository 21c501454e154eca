package com.nordedex.iseek.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A place where the licence is stored, and the record format used there.
 * <p>
 * A licence is stored as its serializable fields (key and licensee) separated by tabs. The licence
 * record is the flags ("1" or "0" for valid), then "C:", then the features separated by tabs.
 */
abstract class LicenseSource {
    private static final String FIELD_SEPARATOR = "\t";
    private static final String FEATURES_MARKER = "C:";

    /**
     * Thrown when a stored licence exists but cannot be read.
     */
    static class LicenseLoadException extends InvalidLicenseException {
        LicenseLoadException() {
            super("There was a problem reading your stored license. Try re-entering your license data.");
        }
    }

    /**
     * Stores the licence itself.
     */
    abstract void storeLicense(LicenseState license);

    /**
     * Stores the licence record (flags and features).
     */
    abstract void writeLicenseRecord(LicenseState license);

    /**
     * @return the stored licence, or null if none is stored
     * @throws LicenseLoadException if a stored licence cannot be read
     */
    abstract LicenseState readLicense() throws LicenseLoadException;

    static String encodeLicense(LicenseInformation license) {
        return String.join(FIELD_SEPARATOR, license.getSerializableFields());
    }

    static LicenseInformation decodeLicense(String encoded) throws InvalidLicenseException {
        String[] fields = encoded.split(FIELD_SEPARATOR, -1);
        if (fields.length != 2) {
            throw new LicenseInformation.LicenseParseException();
        }
        return KeyedLicense.parse(fields[0], fields[1]);
    }

    static String encodeFlags(LicenseState license) {
        return license.isValid() ? "1" : "0";
    }

    static LicenseFlags decodeFlags(String encoded) throws InvalidLicenseException {
        if (!encoded.equals("1") && !encoded.equals("0")) {
            throw new LicenseInformation.LicenseParseException();
        }
        return new LicenseFlags(encoded.equals("1"), new LicenseFeatures(), false);
    }

    static String encodeFeatures(List<String> features) {
        return String.join(FIELD_SEPARATOR, features);
    }

    static List<String> decodeFeatures(String encoded) {
        return new ArrayList<String>(Arrays.asList(encoded.split(FIELD_SEPARATOR, -1)));
    }

    /**
     * @return the index where the flags of a licence record end
     * @throws InvalidLicenseException if the record has no features part
     */
    static int findFlagsEnd(String record) throws InvalidLicenseException {
        int index = record.indexOf(FEATURES_MARKER);
        if (index < 0) {
            throw new LicenseInformation.LicenseParseException();
        }
        return index;
    }

    /**
     * @return the index of the separator after which the features of a licence record start
     * @throws InvalidLicenseException if the record has no features part
     */
    static int findFeaturesSeparator(String record) throws InvalidLicenseException {
        return findFlagsEnd(record) + FEATURES_MARKER.length() - 1;
    }
}
