/*
 * Turns raw key bytes into an AES key and decrypts cipher text with it in ECB mode with PKCS5
 * padding. Any library failure during decryption reaches the caller as a CryptoException that
 * wraps the cause.
 */
package com.nordedex.crypto;

import com.nordedex.utilities.crypto.CryptoException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES decryption with a key given as raw bytes.
 */
public class SymmetricCipher {

    public static final String ALGORITHM_NAME = "AES";
    public static final String CIPHER_MODE = "AES/ECB/PKCS5Padding";

    private SymmetricCipher() {
    }

    /**
     * @param keyBytes the raw key: 16, 24 or 32 bytes
     */
    public static SecretKey createKey(byte[] keyBytes) {
        // SecretKeySpec does not check the key length here; a key of a size AES rejects fails
        // later, at cipher.init in decrypt, and becomes a CryptoException.
        return new SecretKeySpec(keyBytes, ALGORITHM_NAME);
    }

    public static byte[] decrypt(byte[] cipherText, SecretKey key) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // doFinal also checks and removes the padding, so damaged text or the wrong key
            // normally fails at this call.
            return cipher.doFinal(cipherText);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }
}
