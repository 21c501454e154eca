package com.nordedex.iseek.license;

/**
 * STAND-IN THAT REFUSES: the real parser of licence keys is not part of this source. Every key is
 * rejected with {@link InvalidLicenseException}, so the program behaves as for a user without a
 * licence.
 */
final class GeneiousKeyLicense {
    private GeneiousKeyLicense() {
    }

    /**
     * @throws InvalidLicenseException always: this stand-in refuses every key
     */
    static KeyedLicense fromKey(String key, String licenseeName) throws InvalidLicenseException {
        throw new InvalidLicenseException("This licence key cannot be checked (key parser not available).");
    }

    /**
     * @throws InvalidLicenseException always: this stand-in refuses every key
     */
    static KeyedLicense parse(String licenseString, String signedString) throws InvalidLicenseException {
        throw new InvalidLicenseException("This licence key cannot be checked (key parser not available).");
    }
}
