/*
 * Persists one login session in a Java Preferences node below the user node for this package. save
 * writes every field and then flushes once. isComplete decides whether the stored values are
 * enough to restore a session, and the getters read single values back, with "" or -1 when a value
 * is missing. The two tokens pass through PasswordHelperAccessor on the way in and out, and all
 * other values are stored as plain strings. A null value removes its key, so nothing from an
 * earlier session is left behind.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.plugin.PasswordHelperAccessor;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

class LoginRunner {

    private static final String PREFS_NODE_NAME = "savedLumaSessionCredentials";

    private static final String KEY_SERVER = "server";
    private static final String KEY_AUTH_SERVER = "authServer";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";
    private static final String KEY_EXPIRY = "expiry";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_DATASOURCE = "datasource";
    private static final String KEY_REGISTRATION_ID = "registrationId";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_NAME = "userName";

    /**
     * The node is looked up again on every call, so no handle is kept between clear and a later
     * save.
     */
    private static Preferences prefs() {
        return Preferences.userNodeForPackage(LoginRunner.class).node(PREFS_NODE_NAME);
    }

    /**
     * Expiry is always written. Any other null field removes its key, so a save fully replaces the
     * previous session and does not merge with it. A token that cannot be encrypted is removed
     * instead of being stored.
     */
    void save(SessionCredentials credData, String server, String authServer) {
        Preferences prefs = prefs();
        putOrRemove(prefs, KEY_SERVER, server);
        putOrRemove(prefs, KEY_AUTH_SERVER, authServer);
        putEncrypted(prefs, KEY_ACCESS_TOKEN, credData.accessToken);
        putEncrypted(prefs, KEY_REFRESH_TOKEN, credData.refreshToken);
        prefs.putLong(KEY_EXPIRY, credData.expiresAt);
        putOrRemove(prefs, KEY_APP_ID, credData.appId);
        putOrRemove(prefs, KEY_DATASOURCE, credData.datasource);
        putOrRemove(prefs, KEY_REGISTRATION_ID, credData.registrationId);
        putOrRemove(prefs, KEY_EMAIL, credData.email);
        putOrRemove(prefs, KEY_USER_ID, credData.userId);
        putOrRemove(prefs, KEY_USER_NAME, credData.userName);
        flush(prefs);
    }

    /**
     * When the clear fails, the method logs and returns without flushing, so the node keeps its
     * previous contents.
     */
    void clear() {
        Preferences prefs = prefs();
        try {
            prefs.clear();
        } catch (BackingStoreException e) {
            Logs.warning("Failed to clear the saved Luma session");
            return;
        }
        flush(prefs);
    }

    /**
     * Complete means both tokens decrypt to non-blank text, the expiry is positive and every other
     * string field is non-blank. A token that fails to decrypt counts as missing. For example, a
     * missing expiry reads as -1 and a stored 0 also fails, so either one makes the session
     * incomplete.
     */
    boolean isComplete() {
        Preferences prefs = prefs();
        return !decrypt(prefs.get(KEY_ACCESS_TOKEN, "")).isBlank()
                && !decrypt(prefs.get(KEY_REFRESH_TOKEN, "")).isBlank()
                && prefs.getLong(KEY_EXPIRY, -1) > 0
                && !prefs.get(KEY_SERVER, "").isBlank()
                && !prefs.get(KEY_AUTH_SERVER, "").isBlank()
                && !prefs.get(KEY_APP_ID, "").isBlank()
                && !prefs.get(KEY_REGISTRATION_ID, "").isBlank()
                && !prefs.get(KEY_DATASOURCE, "").isBlank()
                && !prefs.get(KEY_EMAIL, "").isBlank()
                && !prefs.get(KEY_USER_ID, "").isBlank()
                && !prefs.get(KEY_USER_NAME, "").isBlank();
    }

    String getServer() {
        return prefs().get(KEY_SERVER, "");
    }

    String getAuthServer() {
        return prefs().get(KEY_AUTH_SERVER, "");
    }

    /**
     * Returns -1 when no expiry is stored, which callers treat as invalid.
     */
    long getExpiry() {
        return prefs().getLong(KEY_EXPIRY, -1);
    }

    /**
     * Returns "" when the token is absent or cannot be decrypted, and never returns null.
     */
    String getAccessToken() {
        return decrypt(prefs().get(KEY_ACCESS_TOKEN, ""));
    }

    String getRefreshToken() {
        return decrypt(prefs().get(KEY_REFRESH_TOKEN, ""));
    }

    String getAppId() {
        return prefs().get(KEY_APP_ID, "");
    }

    String getDatasource() {
        return prefs().get(KEY_DATASOURCE, "");
    }

    String getRegistrationId() {
        return prefs().get(KEY_REGISTRATION_ID, "");
    }

    String getEmail() {
        return prefs().get(KEY_EMAIL, "");
    }

    String getUserId() {
        return prefs().get(KEY_USER_ID, "");
    }

    String getUserName() {
        return prefs().get(KEY_USER_NAME, "");
    }

    private static void putOrRemove(Preferences prefs, String key, String value) {
        if (value == null) {
            prefs.remove(key);
        } else {
            prefs.put(key, value);
        }
    }

    /**
     * A null input and an encryption that returns null both log the warning and then remove the
     * key.
     */
    private static void putEncrypted(Preferences prefs, String key, String value) {
        String encrypted = value == null ? null : PasswordHelperAccessor.encrypt(value);
        if (encrypted == null) {
            Logs.warning("Failed to encrypt the Luma " + key + ", so it has not been saved");
        }
        putOrRemove(prefs, key, encrypted);
    }

    /**
     * Empty stored text returns "" without calling the decryptor. A null decryption result also
     * becomes "", so callers can call isBlank without a null check.
     */
    private static String decrypt(String stored) {
        if (stored.isEmpty()) {
            return "";
        }
        String decrypted = PasswordHelperAccessor.decrypt(stored);
        return decrypted == null ? "" : decrypted;
    }

    /**
     * A failed flush is only logged, so a backing-store error never escapes save or clear.
     */
    private static void flush(Preferences prefs) {
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            Logs.warning("Failed to flush preferences to disk");
        }
    }
}
