/*
 * Converts licenses to and from the colon-separated strings kept in hidden preferences. A license
 * is written as a metadata block (format version, three flag digits, last logged date, tamper
 * count) plus information fields, and the parse methods read these back. Subclasses supply the
 * storage through writeLicense, saveLicense and readLicense. Malformed text surfaces as
 * InvalidLicenseException, and LicenseStuffInPreferencesGetter walks a list of preference slots
 * until one parses.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Saves and loads licenses to the user preferences.
 *
 */
abstract class LicenseSerializer {
    /**
     * Result of parseMetaData: the validity flag, a tampering manager rebuilt from the stored
     * status, date and count, and the flagged state.
     */
    protected static class LicenseMetaData {
        final boolean valid;
        final DateTamperingManager tamperingManager;
        final boolean flag;

        LicenseMetaData(boolean valid, DateTamperingManager tamperingManager, boolean flag) {
            this.valid = valid;
            this.tamperingManager = tamperingManager;
            this.flag = flag;
        }
    }

    /**
     * Writes the given object to the user preferences.
     *
     * @param d The object to write.
     */
    abstract void writeLicense(GeneiousLicense d);
    abstract void saveLicense(GeneiousLicense d);

    /**
     * Reads the object from the user preferences.
     *
     * @return The object read from the preferences.
     * @throws LicenseLoadException If there is an error parsing the preference string.
     */
    abstract GeneiousLicense readLicense() throws  LicenseLoadException;

    protected static class LicenseLoadException extends InvalidLicenseException {
        LicenseLoadException() {
            super("There was a problem verifying your license; please re-enter your license data or contact "
                    + Program.errorEmail() + " if this happens again. We apologise for any inconvenience.");
        }
    }

    protected static void checkCondition(boolean condition, String errorMessageIfFailed) throws InvalidLicenseException {
        if (!condition) {
            throw new InvalidLicenseException(errorMessageIfFailed);
        }
    }

    /**
     * Accepts only the two digits written by booleanToChar; any other character, such as 'T', is
     * rejected.
     */
    static boolean parseBoolean(char c) throws InvalidLicenseException {
        switch (c) {
            case '0': return false;
            case '1': return true;
            default:
                throw new InvalidLicenseException("invalid boolean: " + c);
        }
    }

    static char booleanToChar(boolean b) {
        return b ? '1' : '0';
    }

    /**
     * Serializes the license to a string.
     * 
     * @param license The license to serialize.
     * @return A string representing the license.
     */
    protected String serializeLicense(GeneiousLicense license) {
        // The output holds exactly four colons. For example, valid, not disabled, flagged, last
        // date 1000 ms and 2 tampers give "1:101:1000:2:", and indexOfFourthSeparator finds the
        // last of those colons.
        StringBuffer licenseStringBuffer = new StringBuffer();
        licenseStringBuffer.append("1").append(":");
        licenseStringBuffer.append(booleanToChar(license.isValid()));
        licenseStringBuffer.append(booleanToChar(license.getDateTamperingManager().isDisabledPermanently()));
        licenseStringBuffer.append(booleanToChar(license.isFlagged())).append(":");
        licenseStringBuffer.append(license.getDateTamperingManager().getLastLoggedDate().getTime()).append(":");
        licenseStringBuffer.append(Integer.toString(license.getDateTamperingManager().getDateTampers())).append(":");
        return licenseStringBuffer.toString();
    }

    protected String serializeInformation(LicenseInformation licenseInformation) {
        StringBuffer buffer = new StringBuffer();
        // Colons are stripped from each field so they cannot split it when read back; for example,
        // fields "AB:C" and "x" give "ABC:x:".
        for(String f : licenseInformation.getFields()) {
            buffer.append(f.replace(":", "")).append(":");
        }
        return buffer.toString();
    }

    protected String joinFields(List<String> fields) {
        StringBuffer buffer = new StringBuffer();
        // Separators go only between fields, so ["a","b"] gives "a;b" and an empty list gives "".
        for (String field : fields) {
            if(buffer.length() != 0) {
                buffer.append(";");
            }
            buffer.append(field);
        }
        return buffer.toString();
    }

    protected List<String> splitFields(String fieldsToSplit) throws InvalidLicenseException {
        // String.split drops trailing empty strings, so only input made solely of separators, such
        // as ";;", produces an empty list. An empty string "" yields one empty field instead.
        List<String> fields = Arrays.asList(fieldsToSplit.split(";"));

        if (fields.isEmpty()) {
            throw new InvalidLicenseException("No reserved fields, expected at least one");
        }
        return fields;
    }

    protected LicenseInformation parseInformation(String string) throws InvalidLicenseException {
        // The first item selects the kind: "A" is free or trial, "B" is key and licensee, "C" is
        // Zalravio and yields null.
        String[] items = string.split(":");

        // For example, "A:TRIAL_7_DAYS:5000" gives a trial created at 5000 ms. An unknown type
        // name makes valueOf throw IllegalArgumentException rather than InvalidLicenseException.
        if(items[0].equals("A")) {
            LicenseTypeIssuedByGeneious licenseType = LicenseTypeIssuedByGeneious.valueOf(items[1]);
            try {
                checkCondition(LicenseTypeIssuedByGeneious.valueOf(LicenseTypeIssuedByGeneious.FREE.toString()) != null, "invalid free/trial license type");
            } catch (Exception e) {
                Logs.severe("can't get FreeLicenseType.valueOf(" + LicenseTypeIssuedByGeneious.FREE.toString() + "): " + e.getMessage());
            }

            String creationDateString = items[2];
            long creationDateLong;
            try {
                creationDateLong = Long.parseLong(creationDateString);
            } catch (NumberFormatException ex) {
                throw new InvalidLicenseException("invalid creation date");
            }
            return new LicenseInformationIssuedByGeneious(new Date(creationDateLong), licenseType);
        }

        if(items[0].equals("B")) {
            // For kind "B", the second and third items are the key and the licensee, parsed the
            // same way as a license file.
            return LicenseInformationFromKey.parse(items[1], items[2]);
        }

        if(items[0].equals("C")) {
            // Used for Zalravio license.
            return null;
        }

        throw new InvalidLicenseException("Invalid key generator id");
    }

    protected LicenseMetaData parseMetaData(String metaDataToParse) throws InvalidLicenseException {
        String[] items = metaDataToParse.split(":");
        // Given "1:101:1000:2:", the items are "1", "101", "1000" and "2". Only flag positions 1
        // and 2 are read below.
        checkCondition(items[0].equals("1"), "wrong format version");

        String flagAndTamperingFlags = items[1];
        checkCondition(flagAndTamperingFlags.length() == 3, "invalid flags length");

        boolean valid = true;
        boolean dateTamperingManagerIsDisabledPermanently = parseBoolean(flagAndTamperingFlags.charAt(1));
        DateTamperingManager.EnabledStatus enabledStatus = toEnabledStatus(dateTamperingManagerIsDisabledPermanently);
        boolean flag = parseBoolean(flagAndTamperingFlags.charAt(2));
        // A permanently disabled tampering manager forces the flag to false; for example, flags
        // "111" give disabled and unflagged.
        flag = flag && !enabledStatus.equals(DateTamperingManager.EnabledStatus.DISABLED_PERMANENTLY);
        Date lastLoggedDate = new Date(Long.parseLong(items[2]));
        int lastLoggedDateTampers = Integer.parseInt(items[3]);

        return new LicenseMetaData(valid, new DateTamperingManager(enabledStatus, lastLoggedDate, lastLoggedDateTampers), flag);
    }

    /**
     * Converts a boolean to date tampering manager status.
     * @param disabledPermanently true if the date tampering manager is disabled permanently
     * @return DISABLED_PERMANENTLY if {@code disabledPermanently} is true, otherwise ENABLED
     */
    private DateTamperingManager.EnabledStatus toEnabledStatus(boolean disabledPermanently) {
        return disabledPermanently ? DateTamperingManager.EnabledStatus.DISABLED_PERMANENTLY : DateTamperingManager.EnabledStatus.ENABLED;
    }

    protected abstract static class LicenseStuffInPreferencesGetter<T> {
        protected abstract T parseValue(String stuff) throws InvalidLicenseException;

        /**
         * Slots are tried in order, and the first value that parses to non-null wins; a parse
         * exception ends the search at once. If some slot had a value but none parsed,
         * LicenseParseException is thrown. If every slot was empty, null is returned, meaning no
         * license is stored.
         */
        protected T readFromPreferences(HiddenPreference[] preferences) throws InvalidLicenseException {
            boolean foundSomething = false;

            for (HiddenPreference hiddenPreference : preferences) {
                String nextStuff = hiddenPreference.getValue(null);

                if (nextStuff != null) {
                    foundSomething = true;

                    T parsed = parseValue(nextStuff);
                    if(parsed != null) {
                        return parsed;
                    }
                }
            }

            if (foundSomething) {
                throw new LicenseInformation.LicenseParseException();
            } else {
                return null;
            }
        }
    }

    /**
     * Each search starts one past the previous hit, beginning at index 1. On "1:101:1000:2:rest"
     * the colons sit at 1, 5, 10 and 12, so 12 is returned, the end of the metadata block.
     */
    protected int indexOfFourthSeparator(String string) {
        int index = 0;
        for(int i=0; i<4; i++) {
            index = string.indexOf(":", index+1);
        }
        return index;
    }

    protected int lastSeparatorIndex(String string) {
        return string.lastIndexOf(":");
    }
}
