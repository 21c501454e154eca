package com.nordedex.iseek.license;

/**
 * Reads something from the first of several licence record places that holds a usable value.
 *
 * @param <T> the type read
 */
abstract class LicenseParser<T> {
    /**
     * @return the value made from the record, or null if the record cannot be used
     * @throws InvalidLicenseException if the record is not valid
     */
    protected abstract T parse(String record) throws InvalidLicenseException;

    /**
     * Tries the places in order.
     *
     * @return the first value made, or null if no place holds a record
     * @throws InvalidLicenseException if records were found but none could be used
     */
    T readFrom(PreferenceNode[] nodes) throws InvalidLicenseException {
        boolean foundOne = false;
        for (PreferenceNode node : nodes) {
            String record = node.read();
            if (record == null) {
                continue;
            }
            foundOne = true;
            T result;
            try {
                result = parse(record);
            } catch (RuntimeException e) {
                result = null;
            }
            if (result != null) {
                return result;
            }
        }
        if (foundOne) {
            throw new LicenseInformation.LicenseParseException();
        }
        return null;
    }
}
