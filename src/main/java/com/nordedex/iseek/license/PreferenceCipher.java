package com.nordedex.iseek.license;

/**
 * STAND-IN THAT REFUSES: the real cipher for licence values kept in preferences is not part of
 * this source. This stand-in stores nothing readable and reads nothing back: {@link #decrypt}
 * always answers "no stored value" (null), so no stored licence is ever found and the program
 * behaves as for a user without a licence.
 */
final class PreferenceCipher {
    private PreferenceCipher() {
    }

    /**
     * @return an empty string: nothing recoverable is stored
     */
    static String encrypt(String value, int seed) {
        return "";
    }

    /**
     * @return null always: no stored value can be read
     */
    static String decrypt(String encrypted, int seed) {
        return null;
    }

    /**
     * @return one fixed preference key name for every input (so a recorded trial version is shared,
     * which can only refuse more, never less)
     */
    static String encode(String value, int seed) {
        return "standin";
    }
}
