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
    private static final String unreservedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + "0123456789" + "-._~";

    /**
     * @param rand      The random number generator to use for generating the PKCE verifier code
     * @param transform The transform to apply to challenge when it is sent in an authorization request.
     *                  If this is not NONE, the verifier code is retained internally by this class to
     *                  verify the access token exchange request.
     * @throws NoSuchAlgorithmException If S256 is requested and no SHA-256 implementation is available
     */
    public PKCEVerifier(SecureRandom rand, PKCETransform transform) throws NoSuchAlgorithmException {
        if (transform == PKCETransform.NONE) {
            verifier = null;
            challenge = null;
            this.transform = PKCETransform.NONE;
            return;
        }
        byte[] unreserved = unreservedChars.getBytes(StandardCharsets.US_ASCII);
        byte[] bytes = new byte[32];
        for (int i = 0; i < bytes.length; i++) {
            byte randomByte = unreserved[rand.nextInt(unreservedChars.length())];
            bytes[i] = randomByte;
        }
        this.verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        switch (transform) {
            case PLAIN:
                this.challenge = verifier;
                this.transform = transform;
                break;
            case S256:
                final MessageDigest digester = MessageDigest.getInstance("SHA-256");
                final byte[] verifierBytes = verifier.getBytes(StandardCharsets.US_ASCII);
                digester.update(verifierBytes, 0, verifierBytes.length);
                final byte[] digest = digester.digest();
                this.challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
                this.transform = transform;
                break;
        }
    }

    /**
     * @param challenge A challenge returned as part of a code verifier code flow
     * @return True if challenge matches the verifier code that generated this object if this object's transform is PLAIN.
     * Otherwise, return True if the challenge matches the hash of the verifier code while using the same transform that has been defined.
     * False otherwise.
     * @throws NoSuchAlgorithmException If S256 is used and no SHA-256 implementation is available
     */
    public boolean verify(String challenge) throws NoSuchAlgorithmException {
        switch (transform) {
            case NONE:
                throw new UnsupportedOperationException("PKCE is not enabled");
            case PLAIN:
                return challenge.equals(this.challenge);
            case S256:
                final MessageDigest digester = MessageDigest.getInstance("SHA-256");
                final byte[] verifierBytes = verifier.getBytes(StandardCharsets.US_ASCII);
                final byte[] digest = digester.digest(verifierBytes);
                return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(challenge);
            default:
                return false;
        }
    }

    public String getMethod() {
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

    public enum PKCETransform {
        NONE,
        PLAIN,
        S256
    }


}
