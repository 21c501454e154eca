package com.nordedex.utilities;

import java.nio.charset.StandardCharsets;

/**
 * Stores passwords in a form that isn't readable at a glance (base64 of the UTF-8 text). This
 * only hides them from casual view; it is not encryption.
 */
public class PasswordHelper {

    private PasswordHelper() {
    }

    /**
     * @return the stored form of the password, or null for null
     */
    public static String encode(String password) {
        if (password == null) {
            return null;
        }
        return new String(Base64Coder.encode(password.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @return the password from its stored form, or null for null
     */
    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64Coder.decode(encoded.toCharArray()), StandardCharsets.UTF_8);
    }
}
