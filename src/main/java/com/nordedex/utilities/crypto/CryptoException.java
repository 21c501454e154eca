/*
 * Checked exception the RSA and Triple DES helpers throw, wrapping lower-level failures as cause
 * or message.
 */
package com.nordedex.utilities.crypto;

public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
