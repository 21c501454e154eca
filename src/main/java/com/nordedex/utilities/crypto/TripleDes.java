/*
 * Triple DES (DESede) helpers that generate secret keys, convert a key to and from raw bytes or a
 * Base64 string, and encrypt or decrypt under DESede/ECB/PKCS5Padding. encrypt and decrypt both
 * funnel into crypt, which builds a new Cipher per call. The only shared state is the logger and
 * the provider registered at class load. A key saved with keyToString is restored by
 * keyFromString.
 */
package com.nordedex.utilities.crypto;

import com.nordedex.geneious.publicapi.utilities.Base64Coder;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class TripleDes {

    private static final Logger logger = Logger.getLogger(TripleDes.class.getName());

    private TripleDes() {
    }

    static {
        Security.addProvider(Security.getProvider("SunJCE"));
    }

    public static final String ALGORITHM_NAME = "DESede";
    public static final String CIPHER_MODE = "DESede/ECB/PKCS5Padding";
    /**
     * 168 bits selects three independent DES keys; 112 selects two.
     */
    public static final int DEFAULT_KEY_SIZE = 168;

    /**
     * @param keysize 168 or 112
     * @return A SecretKey object suitable for use with this class.
     */
    public static SecretKey generateKey(int keysize) throws CryptoException {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM_NAME);
            keyGenerator.init(keysize);
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            // The stack trace is printed before wrapping, so this failure shows up twice if the
            // caller also logs it.
            e.printStackTrace();
            throw new CryptoException(e);
        }
    }

    public static byte[] keyToBytes(SecretKey key) throws CryptoException {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM_NAME);
            DESedeKeySpec DESedeKeySpec = (DESedeKeySpec) keyFactory.getKeySpec(key, DESedeKeySpec.class);
            // A DESede key spec always holds 24 bytes, three 8-byte DES keys, whichever size
            // generated the key.
            return DESedeKeySpec.getKey();
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static String keyToString(SecretKey key) throws CryptoException {
        byte[] keyBytes = keyToBytes(key);
        // 24 key bytes encode to 32 Base64 characters (24 / 3 × 4), with no padding.
        char[] keyBase64Chars = Base64Coder.encode(keyBytes);
        return new String(keyBase64Chars);
    }

    public static SecretKey keyFromBytes(byte[] keyBytes) throws CryptoException {
        try {
            // DESedeKeySpec reads the first 24 bytes and throws InvalidKeyException on fewer;
            // that, like any factory error, becomes CryptoException.
            DESedeKeySpec DESedeKeySpec = new DESedeKeySpec(keyBytes);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM_NAME);
            return keyFactory.generateSecret(DESedeKeySpec);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static SecretKey keyFromString(String keyString) throws CryptoException {
        // A null string fails here with an unwrapped NullPointerException, before any try block.
        byte[] keyBase64Bytes = Base64Coder.decode(keyString.toCharArray());
        return keyFromBytes(keyBase64Bytes);
    }

    private static byte[] crypt(byte[] bytes, int cryptMode, SecretKey secretKey) throws CryptoException {
        // Other modes are rejected before the try, so this IllegalArgumentException is not
        // wrapped.
        if ((cryptMode != Cipher.ENCRYPT_MODE) && (cryptMode != Cipher.DECRYPT_MODE)) {
            throw new IllegalArgumentException("Illegal mode: " + cryptMode);
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            cipher.init(cryptMode, secretKey);
            // PKCS5 padding always adds 1 to 8 bytes, so encryption rounds up to the next multiple
            // of 8: 20 bytes give 24, and 16 give 24; decrypting input whose length is not a
            // multiple of 8 fails and is wrapped.
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static byte[] encrypt(byte[] bytes, SecretKey secretKey) throws CryptoException {
        return crypt(bytes, Cipher.ENCRYPT_MODE, secretKey);
    }

    public static byte[] decrypt(byte[] bytes, SecretKey secretKey) throws CryptoException {
        return crypt(bytes, Cipher.DECRYPT_MODE, secretKey);
    }


    public static void main(String[] args) {
        try {
            SecretKey key = generateKey(168);
            System.out.println("Key: " + keyToString(key));
            String clearTextString = "Examplegen develops unique, easy to use and essential bioinformatics software that speeds up and simplifies research." +
                    "Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit " +
                    "Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit.";
            // getBytes and new String both use the platform default charset, so the round trip
            // returns the same text on one machine.
            byte[] cipherText = TripleDes.encrypt(clearTextString.getBytes(), key);
            String recoveredClearText = new String(TripleDes.decrypt(cipherText, key));

            logger.info("Decrypted: " + recoveredClearText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
