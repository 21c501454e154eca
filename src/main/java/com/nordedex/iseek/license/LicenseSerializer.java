package com.nordedex.iseek.license;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.utilities.FilePreferencesFactory;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

abstract class LicenseSerializer {
    protected static final String FREE_TAG = "A";
    protected static final String BLOCK_TAG = "B";
    protected static final String NULL_TAG = "C";

    static final String FIELD_SEPARATOR = ":";

    protected static final String LIST_SEPARATOR = ";";
    private static final String FORMAT_VERSION = "1";

    protected static final int RESERVED_FIELD_COUNT = 4;

    protected static class ParsedLicense {
        final boolean valid;
        final DateTamperingManager tamperingManager;
        final boolean active;

        ParsedLicense(boolean valid, DateTamperingManager tamperingManager, boolean active) {
            this.valid = valid;
            this.tamperingManager = tamperingManager;
            this.active = active;
        }
    }

    public abstract void flush() throws BackingStoreException;

    /**
     * Saves the license specified by the given {@link com.nordedex.iseek.license.ManagedLicense}.
     * @param licenseContainer the container to save.
     */
    abstract void save(ManagedLicense licenseContainer);

    abstract void apply(ManagedLicense originalLicense);

    /**
     * Loads the license.
     *
     * @param expectVerify     {@code true} if it's expected that the result will be verified.
     */
    abstract ManagedLicense load(boolean expectVerify) throws LicenseLoadException;

    /**
     * Throws an {@link InvalidLicenseException} with the given message if the condition does not hold.
     * @param condition the condition to check
     * @param message the exception message
     * @throws InvalidLicenseException if {@code condition} is false
     */
    protected static void require(boolean condition, String message) throws InvalidLicenseException {
        if (!condition) {
            throw new InvalidLicenseException(message);
        }
    }

    /**
     * Static utility to parse a 0/1 boolean
     * @param c valid input is '0' or '1'
     * @return the parsed value
     * @throws InvalidLicenseException if c is not '0' or '1'
     */
    static boolean parseFlag(char c) throws InvalidLicenseException {
        switch (c) {
            case '0':
                return false;
            case '1':
                return true;
            default:
                throw new InvalidLicenseException("invalid boolean: " + c);
        }
    }

    /**
     * Encodes a boolean as a flag character
     * @param value the boolean to encode
     * @return '0' if value is false, or '1'
     */
    static char formatFlag(boolean value) {
        return value ? '1' : '0';
    }

    /**
     * Convenience method for crafting first part of format:
     * format_version : flags : last known date : reversal count :
     *
     * @return serialized string
     */
    protected String serialize(ManagedLicense licenseContainer) {
        StringBuffer ret = new StringBuffer();
        ret.append(FORMAT_VERSION).append(FIELD_SEPARATOR);
        ret.append(formatFlag(licenseContainer.isFeaturesEnabled()));
        final DateTamperingManager dateTamperingManager = licenseContainer.getDateTamperingManager();
        ret.append(formatFlag(dateTamperingManager.isPermanentlyDisabled()));
        // The third flag is always written as '0', so a license saved here is read back by
        // parseLicense as inactive.
        ret.append(formatFlag(false)).append(FIELD_SEPARATOR);
        ret.append(dateTamperingManager.getLastKnownDate().getTime()).append(FIELD_SEPARATOR);
        ret.append(Integer.toString(dateTamperingManager.getReversalCount())).append(FIELD_SEPARATOR);
        return ret.toString();
    }

    /**
     * Serializes the license information
     * @param license the license information
     * @return a string representation of the license
     */
    protected String serializeInformation(LicenseInformation license) {
        StringBuffer ret = new StringBuffer();
        for (String field : license.getSerializableFields()) {
            // Separators inside a field are removed rather than escaped, so a value holding ':'
            // comes back without it, e.g. "a:b" becomes "ab".
            ret.append(field.replace(FIELD_SEPARATOR, "")).append(FIELD_SEPARATOR);
        }
        return ret.toString();
    }

    protected String joinList(List<String> strings) {
        StringBuffer sb = new StringBuffer();
        for (String s : strings) {
            if (sb.length() != 0) {
                sb.append(LIST_SEPARATOR);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    protected List<String> splitList(String string) throws InvalidLicenseException {
        // String.split drops trailing empty strings but an empty input still yields one empty
        // element, so the empty check only fires for inputs made entirely of separators, such as
        // ";;".
        List<String> ret = Arrays.asList(string.split(LIST_SEPARATOR));
        if (ret.isEmpty()) {
            throw new InvalidLicenseException("No reserved fields, expected at least one");
        } else {
            return ret;
        }
    }

    /**
     * Deserializes a serialized license.
     * @param string the serialized license
     * @return the deserialized license
     * @throws InvalidLicenseException if the generator id or creation date is invalid
     */
    protected LicenseInformation deserialize(String string) throws InvalidLicenseException {
        // The first field is the generator tag, FREE_TAG, BLOCK_TAG or NULL_TAG. An unknown
        // FreeLicenseType name makes valueOf throw IllegalArgumentException rather than
        // InvalidLicenseException.
        String[] fields = string.split(FIELD_SEPARATOR);

        if (fields[0].equals(FREE_TAG)) {
            FreeLicenseType type = FreeLicenseType.valueOf(fields[1]);
            String createdDateString = fields[2];
            long createdTimestamp;
            try {
                createdTimestamp = Long.parseLong(createdDateString);
            } catch (NumberFormatException e) {
                throw new InvalidLicenseException("invalid creation date");
            }
            // For FREE_TAG the result is built from the creation timestamp in milliseconds and the
            // type named in field 1.
            return new FreeLicense(new Date(createdTimestamp), type);
        } else if (fields[0].equals(BLOCK_TAG)) {
            // BLOCK generator
            return AbstractLicense.parseLicense(fields[1], fields[2]);
        } else if (fields[0].equals(NULL_TAG)){
            // NULL_TAG deliberately yields no license information, so callers must accept null
            // here.
            return null;
        } else
            throw new InvalidLicenseException("Invalid key generator id");
    }

    /**
     * Convenience method to parse format
     * format_version : flags : last known date : reversal count
     *
     * @param data the text to parse
     * @return the parsed result
     * @throws InvalidLicenseException if the data is corrupt
     */
    @SuppressWarnings({"UnnecessaryParentheses"})
    protected ParsedLicense parseLicense(String data) throws InvalidLicenseException {
        // Layout is version:flags:lastKnownDate:reversalCount:..., e.g. "1:110:1300000000000:2:".
        // Missing fields throw ArrayIndexOutOfBoundsException and bad numbers throw
        // NumberFormatException, not InvalidLicenseException.
        String[] fields = data.split(FIELD_SEPARATOR);
        require(fields[0].equals(FORMAT_VERSION), "wrong format version");

        String flags = fields[1];
        require(flags.length() == 3, "invalid flags length");
        boolean featuresEnabled = true;

        // Flag characters are read by position: index 1 is the permanent-disable flag and index 2
        // the active flag. Index 0, the features flag written by serialize, is not read and
        // featuresEnabled is always true.
        DateTamperingManager.EnabledStatus status = statusFromFlag(parseFlag(flags.charAt(1)));
        // A permanently disabled tampering status overrides the stored active flag, so such a
        // license never parses as active.
        boolean active = parseFlag(flags.charAt(2)) &&
                !status.equals(DateTamperingManager.EnabledStatus.DISABLED_PERMANENTLY);
        final Date lastDate = new Date(Long.parseLong(fields[2]));
        final int reversalCount = Integer.parseInt(fields[3]);

        return new ParsedLicense(featuresEnabled, new DateTamperingManager(status, lastDate,
                reversalCount), active);
    }

    private DateTamperingManager.EnabledStatus statusFromFlag(boolean disabledPermanently) {
        if(disabledPermanently) {
            return DateTamperingManager.EnabledStatus.DISABLED_PERMANENTLY;
        } else {
            return DateTamperingManager.EnabledStatus.ENABLED;
        }
    }

    /**
     * A class to load something from preferences.  Attempts to create a result from each of a set of possible
     * preference sources.
     *
     * @param <T> the type of result to return
     */
    protected abstract static class PreferenceLookup<T> {
        /**
         * Attempts to create a result from the given data.
         * @param verify whether the source of {@code data} is secure
         * @param data the data to create the result from
         * @return the result created from {@code data}
         * @throws InvalidLicenseException iff {@code data} should not be used to create {@code T}
         */
        protected abstract T create(boolean verify, String data) throws InvalidLicenseException;

        /**
         * Iterates over {@code prefs} attempting to load a result from each.
         * @param prefs the {@link EncodedPreference} sources to search
         * @return the result if successful in creating one, {@code null} if no value was found
         * @throws InvalidLicenseException if values were found and all were invalid
         */
        protected T lookup(EncodedPreference[] prefs) throws InvalidLicenseException {
            boolean foundOne = false;
            for (EncodedPreference pref : prefs) {
                // Sources are tried in array order. A source with no stored value is skipped,
                // while one whose create returns null counts as found but unusable.
                final String value = pref.load(null);
                if (value == null) continue;
                foundOne = true;
                T result;
                result = create(pref.isSecure(), value);
                if (result != null) {
                    return result;
                }
            }
            // Throws only when at least one value existed and none produced a result; null means
            // nothing was stored in any source.
            if (foundOne) {
                throw new LicenseInformation.LicenseParseException();
            } else {
                return null;
            }
        }
    }

    protected static class LicenseLoadException extends InvalidLicenseException {
        LicenseLoadException() {
            super("There was a problem verifying your license. Try re-entering your license data; "
                    + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " if this happens again. We " +
                    "apologise for any inconvenience.");
        }
    }

    /**
     * Returns the index of the fourth separator, the end of the reserved fields written by
     * serialize. For "1:110:5:0:rest" that is 9. If fewer separators exist, indexOf returns -1 and
     * the search restarts from index 0, so the result is unreliable.
     */
    protected int indexOfReservedEnd(String data) {
        int index = 0;
        for (int i = 0; i < RESERVED_FIELD_COUNT; i++) {
            index = data.indexOf(FIELD_SEPARATOR, index+1);
        }
        return index;
    }

    protected int lastColonIndex(String data) {
        return data.lastIndexOf(FIELD_SEPARATOR);
    }

    /**
     * @return the array of possible locations to set a preference
     */
    static EncodedPreference[] createPreferences(String key1, String key2, String key3) {
        // The same three key and number pairs are registered under two preference factories, so a
        // value stored by either backend can be found. lookup tries the original factory first.
        return new EncodedPreference[] {
            // original preferences factory
            new EncodedPreference(FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().node("system"),
                    true, key1, 23),

            new EncodedPreference(FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(DocumentTable.class),
                    true, key2, 42),

            new EncodedPreference(FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().node("games/strategy/framework"),
                    true, key3, 31337),

            // default preferences factory
            new EncodedPreference(Preferences.userRoot().node("system"),
                    true, key1, 23),
            new EncodedPreference(Preferences.userNodeForPackage(DocumentTable.class),
                    true, key2, 42),
            new EncodedPreference(Preferences.userRoot().node("games/strategy/framework"),
                    true, key3, 31337),
       };
    }
}
