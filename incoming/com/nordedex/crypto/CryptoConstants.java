package com.nordedex.crypto;

/**
 * Constants of the signed licence string format.
 */
public class CryptoConstants {

    /**
     * Separates the three base64 components of a signed string (message, encrypted key, signature).
     * It is not a base64 character, so it cannot occur inside a component.
     */
    public static final String COMPONENT_SEPARATOR = ":";

    private CryptoConstants() {
    }
}
