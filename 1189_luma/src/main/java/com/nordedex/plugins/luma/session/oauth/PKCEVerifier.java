/*
 * Creates a PKCE code verifier and its challenge, then checks verifiers sent back against that
 * challenge. The transform chosen at construction fixes the method. NONE leaves both values null,
 * PLAIN uses the verifier itself as the challenge, and S256 uses the base64url SHA-256 hash of the
 * verifier. verify and getMethod both throw for NONE.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public class PKCEVerifier {
    String codeVerifier;
    String codeChallenge;
    PKCETransform method;
    private static final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";

    public PKCEVerifier(SecureRandom random, PKCETransform transform) throws NoSuchAlgorithmException {
        // Pretty standard PKCE code generation here if we are doing PKCE
        if (transform == PKCETransform.NONE) {
            codeVerifier = null;
            codeChallenge = null;
            method = PKCETransform.NONE;
            return;
        }
        // 32 characters are drawn from the 66 unreserved characters and then base64url-encoded
        // without padding, which gives a 43-character verifier.
        byte[] availableChars = chars.getBytes(StandardCharsets.US_ASCII);
        byte[] array = new byte[32];
        for (int i = 0; i < array.length; i++) {
            array[i] = availableChars[random.nextInt(chars.length())];
        }
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(array);
        switch (transform) {
            case PLAIN -> {
                codeChallenge = codeVerifier;
                method = transform;
            }
            case S256 -> {
                // The 32-byte SHA-256 digest encodes to a 43-character challenge.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] bytes = codeVerifier.getBytes(StandardCharsets.US_ASCII);
                digest.update(bytes, 0, bytes.length);
                byte[] hash = digest.digest();
                codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
                method = transform;
            }
        }
    }

    /**
     * Checks the given code verifier against the stored code challenge, using the configured transform.
     */
    public boolean verify(String code) throws NoSuchAlgorithmException {
        switch (this.method) {
            case NONE -> {
                throw new UnsupportedOperationException("PKCE is not enabled");
            }
            case PLAIN -> {
                // For PLAIN the challenge equals the verifier, so this is a direct comparison.
                return code.equals(this.codeChallenge);

            }
            case S256 -> {
                if (code == null) {
                    return false;
                }
                // Recomputes the challenge from the given verifier in the same way the constructor
                // did, then compares it with the stored one.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(code.getBytes(StandardCharsets.US_ASCII));
                String newChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
                return newChallenge.equals(this.codeChallenge);
            }
        }
        return false;
    }

    public String getMethod() {
        // Returns the method name that PKCE expects in requests.
        switch (method) {
            case NONE: throw new UnsupportedOperationException("Attempting to retrieve method but method is NONE");
            case PLAIN: return "plain";
            case S256: return "S256";
        }
        return "";
    }

    public enum PKCETransform {
        NONE,
        PLAIN,
        S256,
    }
}
