package com.nordedex.iseek.license;

import com.nordedex.utilities.crypto.CryptoException;

import java.math.BigInteger;

/**
 * STAND-IN THAT REFUSES: the real licence-file cipher is not part of this source. This stand-in
 * decrypts nothing; {@link #decrypt} always fails, so a borrowed licence file is never accepted
 * and the program behaves as for a user without a licence.
 */
public final class LicenseCipher {
    private final BigInteger modulus;

    public LicenseCipher(BigInteger modulus) {
        this.modulus = modulus;
    }

    /**
     * @throws CryptoException always: this stand-in refuses
     */
    public String decrypt(String text) throws CryptoException {
        throw new CryptoException("Licence data cannot be read (licence cipher not available)");
    }
}
