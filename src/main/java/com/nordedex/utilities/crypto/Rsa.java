/*
 * Static RSA helpers built on the JCA. They generate key pairs, rebuild public and private keys
 * from modulus and exponent specs, print a pair's numbers, and do one-shot encryption and
 * decryption under RSA/ECB/PKCS1Padding. Each method gets a fresh Cipher, KeyFactory or
 * KeyPairGenerator, so nothing is shared beyond the logger and the provider registration done once
 * when the class loads. Checked failures come back as CryptoException.
 */
package com.nordedex.utilities.crypto;


import java.io.PrintStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public final class Rsa {

    private static final Logger logger = Logger.getLogger(Rsa.class.getName());

    private Rsa() {
    }

    static {
        // Runs once at class load; addProvider returns -1 and changes nothing if a provider of
        // that name is already installed.
        Security.addProvider(Security.getProvider("SunJCE"));
    }

    public static byte[] decrypt(byte[] ciphertext, Key decryptionKey) throws CryptoException {

        // The null checks sit outside the try, so these IllegalArgumentExceptions reach the caller
        // unwrapped rather than as CryptoException.
        if (ciphertext == null) {
            throw new IllegalArgumentException("Ciphertext cannot be null");
        }
        if (decryptionKey == null) {
            throw new IllegalArgumentException("Decryption key cannot be null");
        }

        try {
            // Any failure here, such as a wrong key or bad padding, is caught and rethrown as
            // CryptoException with the original as cause.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, decryptionKey);
            return cipher.doFinal(ciphertext);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static byte[] encrypt(byte[] cleartext, Key encryptionKey) throws CryptoException {

        if (cleartext == null) {
            throw new IllegalArgumentException("Cleartext cannot be null");
        }
        if (encryptionKey == null) {
            throw new IllegalArgumentException("Encryption key cannot be null");
        }

        try {
            // PKCS#1 v1.5 padding lets one block carry at most the modulus length minus 11 bytes,
            // e.g. 256 − 11 = 245 bytes for a 2048-bit key; longer input fails in doFinal and is
            // wrapped.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
            return cipher.doFinal(cleartext);
        }
        catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static void printKeys(KeyPair keyPair) throws CryptoException {
        PrintStream out = System.out;
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            // getKeySpec needs RSA keys; another key type, or a null pair, raises an exception
            // that the catch below wraps.
            RSAPrivateKeySpec privateKeySpec = factory.getKeySpec(keyPair.getPrivate(), RSAPrivateKeySpec.class);
            RSAPublicKeySpec publicKeySpec = factory.getKeySpec(keyPair.getPublic(), RSAPublicKeySpec.class);
            out.println("RSA Private key:");
            out.println("\tModulus: " + privateKeySpec.getModulus());
            out.println("\tExponent: " + privateKeySpec.getPrivateExponent());
            out.println("RSA Public key:");
            out.println("\tModulus: " + publicKeySpec.getModulus());
            out.println("\tExponent: " + publicKeySpec.getPublicExponent());
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    public static PublicKey publicKey(RSAPublicKeySpec keySpec) throws CryptoException {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            // Rebuilds a key from its modulus and exponent, the same numbers printKeys writes out.
            return factory.generatePublic(keySpec);
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    public static PrivateKey privateKey(RSAPrivateKeySpec keySpec) throws CryptoException {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePrivate(keySpec);

        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    public static KeyPair generateKeyPair(int keySize) throws CryptoException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            // Only NoSuchAlgorithmException is caught; a key size the generator rejects throws the
            // unchecked InvalidParameterException, which passes through.
            kpg.initialize(keySize);
            return kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException ex) {
            throw new CryptoException(ex);
        }
    }

    private static void generateAndPrintKeyPairs() throws CryptoException {
        // The heading goes to the logger while printKeys writes to standard output, so the two can
        // appear in different streams.
        for (int keySize : new int[]{512, 1024, 2048}) {
            KeyPair keyPair = Rsa.generateKeyPair(keySize);
            logger.info("RSA Key pair, " + keySize + " bits:");
            Rsa.printKeys(keyPair);
        }
    }

    public static void main(String[] args) {
        try {
            generateAndPrintKeyPairs();

            KeyPair keyPair = Rsa.generateKeyPair(2048);
            PrivateKey privateKey = keyPair.getPrivate();
            PublicKey publicKey = keyPair.getPublic();

            String clearTextString = "Examplegen develops unique, easy to use and essential bioinformatics software that speeds up and simplifies research";
            // The private key encrypts and the public key recovers, showing the round trip in that
            // direction; the text is well under the 245-byte limit.
            byte[] cipherText = Rsa.encrypt(clearTextString.getBytes(), privateKey);
            String recoveredClearText = new String(Rsa.decrypt(cipherText, publicKey));

            logger.info(recoveredClearText);
        } catch (CryptoException e) {

            e.printStackTrace();
        }
    }
}
