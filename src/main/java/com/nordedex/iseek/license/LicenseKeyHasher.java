package com.nordedex.iseek.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes an identifier for a licence key that can be shared (e.g. with other running copies to
 * count concurrent users) without revealing the key: a SHA-256 hash of key and licensee.
 */
public class LicenseKeyHasher {
    private LicenseKeyHasher() {
    }

    /**
     * @return the hash as lower case hex
     */
    public static String hash(LicenseInformation license) {
        String text = license.getKey() + "\n" + license.getLicenseeName();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
