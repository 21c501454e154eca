/*
 * Static helpers for triple DES: generating keys, turning them into raw bytes or Base64 text and
 * back, and encrypting or decrypting whole byte arrays. Serialised keys go through a
 * SecretKeyFactory, and encrypt and decrypt both go through crypt, which builds a new Cipher on
 * each call. Checked library failures are wrapped in CryptoException. The SunJCE provider is
 * registered when the class loads.
 */
package com.nordedex.utilities.crypto;

import com.nordedex.utilities.Base64Coder;
import com.sun.crypto.provider.SunJCE;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Provides methods to handle 3DES encryption and decryption
 */
@SuppressWarnings("UnusedDeclaration")
public final class TripleDes {

    /**
     * This is the standard JCA name for triple DES, used here for key generation, the key factory
     * and the cipher lookup.
     */
    public static final String ALGORITHM_NAME = "DESede";
    /**
     * With ECB and PKCS5 padding, ciphertext length is the plaintext length rounded up to the next
     * 8-byte block, and a full block is added when it already fits: 20 bytes give 24, and 16 bytes
     * give 24.
     */
    public static final String CIPHER_MODE = ALGORITHM_NAME + "/ECB/PKCS5Padding";

    /**
     * 168 bits is three 56-bit DES keys, held as 24 bytes that include parity bits.
     */
    public static final int DEFAULT_KEY_SIZE = 168;

    static {
        // Security.addProvider does nothing and returns -1 if a provider with the same name is
        // already installed.
        Security.addProvider(new SunJCE());
    }

    /**
     * Can't instantiate this class.
     */
    private TripleDes() {
    }

    /**
     * For DESede the JCE accepts 112 or 168; other sizes make init throw
     * InvalidParameterException, which is not caught here and escapes unchecked.
     */
    public static SecretKey generateKey(int keySize) throws CryptoException {
        try {
            KeyGenerator keygen = KeyGenerator.getInstance(ALGORITHM_NAME);
            keygen.init(keySize);
            return keygen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new CryptoException(e);
        }
    }

    public static byte[] keyToBytes(SecretKey secretKey) throws CryptoException {
        try {
            // A key of another algorithm makes getKeySpec fail; the failure is wrapped.
            DESedeKeySpec keySpec = (DESedeKeySpec) SecretKeyFactory.getInstance("DESede").getKeySpec(secretKey, DESedeKeySpec.class);
            return keySpec.getKey();
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static String keyToString(SecretKey secretKey) throws CryptoException {
        byte[] data = keyToBytes(secretKey);
        // 24 key bytes encode to 32 Base64 characters (24 / 3 × 4).
        char[] encoded = Base64Coder.encode(data);
        return new String(encoded);
    }

    public static SecretKey keyFromBytes(byte[] data) throws CryptoException {
        try {
            // DESedeKeySpec reads the first 24 bytes and ignores any extra bytes; fewer than 24
            // throw InvalidKeyException, which is wrapped in CryptoException.
            DESedeKeySpec getKSpec = new DESedeKeySpec(data);
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DESede");
            return kf.generateSecret(getKSpec);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static SecretKey keyFromString(String encoded) throws CryptoException {
        // A null string throws NullPointerException here, before any wrapping.
        byte[] decoded = Base64Coder.decode(encoded.toCharArray());
        return keyFromBytes(decoded);
    }

    private static byte[] crypt(byte[] data, int mode, SecretKey key) throws CryptoException {
        // Other Cipher modes such as WRAP or UNWRAP are rejected with an unchecked exception
        // before any cipher is created.
        if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) {
            throw new IllegalArgumentException("Illegal mode: " + mode);
        }
        try {
            // Calls share no Cipher instance, since each call creates its own.
            Cipher c = Cipher.getInstance(CIPHER_MODE);
            c.init(mode, key);
            // On decrypt, a wrong key or damaged data usually shows up here as a padding error,
            // which is wrapped like any other failure.
            return c.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static byte[] encrypt(byte[] unencrypted, SecretKey key) throws CryptoException {
        return crypt(unencrypted, Cipher.ENCRYPT_MODE, key);
    }

    public static byte[] decrypt(byte[] encrypted, SecretKey key) throws CryptoException {
        return crypt(encrypted, Cipher.DECRYPT_MODE, key);
    }

    /**
     * Round trip: generate a key, print its Base64 form, then encrypt and decrypt a sample text
     * using the platform default charset both ways.
     */
    public static void main(String[] args) {
        try {
            SecretKey key = generateKey(168);
            String keyString = keyToString(key);
            System.out.println("Key: " + keyString);
            String text = "Samplesoft develops unique, easy to use and essential bioinformatics software that speeds up and simplifies research." +
                    "Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit " +
                    "Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit Lorem ipsum dolor sit " +
                    "Lorem ipsum dolor sit.";
            byte[] encrypted = encrypt(text.getBytes(), key);
            String decrypted = new String(decrypt(encrypted, key));
            logger.info("Decrypted: " + decrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static initialisation sets this field before main can run, even though it is declared last.
     */
    private static final Logger logger = Logger.getLogger(TripleDes.class.getName());
}
