/*
 * Holds the PKCE values for one login: a random verifier and the challenge derived from it, either
 * plain or SHA-256. The challenge and method name go into the browser authorization request, and
 * the verifier goes into the token requests. With transform NONE both strings are null and callers
 * leave PKCE out. The fields are package-private so those classes can read them directly.
 */
package com.nordedex.plugins.luma.session.oauth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public class PKCEVerifier {
    String verifier;
    String challenge;
    PKCETransform transform;

    public enum PKCETransform {
        NONE,
        PLAIN,
        S256
    }

    /**
     * NONE returns early, leaving verifier and challenge null.
     */
    public PKCEVerifier(SecureRandom random, PKCETransform transform) throws NoSuchAlgorithmException {
        if(transform == PKCETransform.NONE) {
            verifier = null;
            challenge = null;
            this.transform = PKCETransform.NONE;
            return;
        }

        byte[] validChars = UNRESERVED_CHARS.getBytes(StandardCharsets.US_ASCII);
        // 32 random characters are drawn and then base64url-encoded without padding. 30 bytes give
        // 40 characters and the last 2 bytes give 3, so the verifier is always 43 characters long,
        // the minimum length PKCE allows.
        byte[] codePoints = new byte[32];

        for(int i = 0; i < codePoints.length; ++i) {
            // nextInt(66) yields an index from 0 to 65, one for each character of
            // UNRESERVED_CHARS.
            codePoints[i] = validChars[random.nextInt(UNRESERVED_CHARS.length())];
        }

        verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(codePoints);

        switch (transform) {
        case PLAIN:
            challenge = verifier;
            this.transform = transform;
            break;
        case S256:
            // The challenge is the unpadded base64url of the SHA-256 hash of the verifier's ASCII
            // bytes; the 32 hash bytes give 43 characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] temp = verifier.getBytes(StandardCharsets.US_ASCII);
            digest.update(temp, 0, temp.length);
            byte[] hash = digest.digest();
            challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
            this.transform = transform;
            break;
        }
    }

    /**
     * Checks a candidate verifier against the stored challenge. PLAIN compares the strings
     * directly, S256 hashes and encodes the candidate first and returns false for null, and NONE
     * throws.
     */
    public boolean verify(String candidate) throws NoSuchAlgorithmException {
        switch (transform) {
        case NONE:
            throw new UnsupportedOperationException("PKCE is not enabled");
        case PLAIN:
            return candidate.equals(challenge);
        case S256:
            if (candidate == null) {
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] temp = candidate.getBytes(StandardCharsets.US_ASCII);
            byte[] hashed = digest.digest(temp);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hashed).equals(challenge);
        }
        return false;
    }

    /**
     * Returns the code_challenge_method value; NONE throws, so callers check transform first, as
     * BrowserAuthorizationLauncher does.
     */
    public String getMethodName() {
        switch (transform) {
        case NONE:
            throw new UnsupportedOperationException("Attempting to retrieve method but method is NONE");
        case PLAIN:
            return "plain";
        case S256:
            return "S256";
        }
        return "";
    }

    /**
     * The 66 characters allowed unescaped in a URI: letters, digits and -._~.
     */
    private static final String UNRESERVED_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
}
