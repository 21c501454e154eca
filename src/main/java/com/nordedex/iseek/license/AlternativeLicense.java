package com.nordedex.iseek.license;

/**
 * STAND-IN THAT REFUSES: the real parser of this licence format is not part of this source. It
 * recognises no licence and parses none, so the program behaves as for a user without a licence.
 */
final class AlternativeLicense {
    private AlternativeLicense() {
    }

    /**
     * @return false always: no licence text is recognised
     */
    static boolean matches(String rawLicense) {
        return false;
    }

    /**
     * @throws InvalidLicenseException always: this stand-in refuses every licence
     */
    static AbstractLicense parse(String rawLicense, String fallbackName, boolean withhold) throws InvalidLicenseException {
        throw new InvalidLicenseException("This licence cannot be checked (licence parser not available).");
    }
}
