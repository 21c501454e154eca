package com.nordedex.iseek.license;

/**
 * STAND-IN THAT REFUSES: the real parser of this licence key format is not part of this source. It
 * recognises no key and parses none, so the program behaves as for a user without a licence.
 */
final class KeyFormatLicense {
    private KeyFormatLicense() {
    }

    /**
     * @return false always: no key is recognised
     */
    static boolean isValidKey(String key) {
        return false;
    }

    /**
     * @throws InvalidLicenseException always: this stand-in refuses every key
     */
    static KeyedLicense fromKey(String key, String licenseeName) throws InvalidLicenseException {
        throw new InvalidLicenseException("This licence key cannot be checked (key parser not available).");
    }
}
