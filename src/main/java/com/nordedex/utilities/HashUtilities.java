package com.nordedex.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Content hashes, for telling apart long texts without keeping them in memory.
 */
public class HashUtilities {

    private HashUtilities() {
    }

    /**
     * @return the SHA-256 digest of the text's UTF-8 bytes
     */
    public static byte[] hash(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
