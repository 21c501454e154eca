/*
 * Stores one string preference under a fixed key in encrypted form, using PreferenceCipher with
 * the same seed in both directions so a value reads back as it was stored.
 */
package com.nordedex.iseek.license;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

final class EncodedPreference {
    private final Preferences preferences;
    private final boolean secure;
    private final String key;
    private final int cipherSeed;

    EncodedPreference(Preferences preferences, boolean secure, String key, int cipherSeed) {
        this.preferences = preferences;
        this.secure = secure;
        this.key = key;
        this.cipherSeed = cipherSeed;
    }

    void store(String value) {
        preferences.put(key, PreferenceCipher.encrypt(value, cipherSeed));
    }

    String load(String defaultValue) {
        // The default is encrypted and then decrypted like a stored value, so both paths go
        // through the same cipher round trip.
        String encrypted = preferences.get(key, PreferenceCipher.encrypt(defaultValue, cipherSeed));

        return PreferenceCipher.decrypt(encrypted, cipherSeed);
    }

    boolean isSecure() {
        return secure;
    }

    public void clearAndFlush() throws SecurityException, BackingStoreException {
        // Clears every key in the node, not only this one, then flushes the node to the backing
        // store.
        preferences.clear();
        preferences.flush();
    }

    @Override
    public String toString() {
        // The stored value is left out.
        return preferences + ": " + secure + ": " + key;
    }

}
