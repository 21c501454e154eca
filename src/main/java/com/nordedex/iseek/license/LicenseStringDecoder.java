package com.nordedex.iseek.license;

import com.nordedex.utilities.crypto.CryptoException;

/**
 * STAND-IN THAT REFUSES: the real licence string decoder is not part of this source. It decodes
 * nothing; {@link #decode} always fails, so the program behaves as for a user without a licence.
 */
final class LicenseStringDecoder {
    private LicenseStringDecoder() {
    }

    /**
     * @throws CryptoException always: this stand-in refuses
     */
    static String decode(String licenseString) throws CryptoException {
        throw new CryptoException("Licence data cannot be read (licence decoder not available)");
    }
}
