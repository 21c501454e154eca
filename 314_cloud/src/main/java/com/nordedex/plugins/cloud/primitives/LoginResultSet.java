/*
 * Wraps the results of several login attempts and picks a primary one.
 */
package com.nordedex.plugins.cloud.primitives;

import javax.annotation.Nullable;

public class LoginResultSet {

    private final LoginResult[] results;
    private final LoginResult primary;

    public LoginResultSet(
            LoginResult[] results
    ) {
        this.results = results;
        LoginResult found = null;
        // The primary is the first successful result in array order. Later successes stay
        // reachable only through getResults, and an empty array or one with no success leaves the
        // primary null.
        for (LoginResult r: results) {
            if (r.success) {
                found = r;
                break;
            }
        }
        primary = found;
    }

    public boolean hasPrimary() {
        return primary != null;
    }

    @Nullable
    public LoginResult getPrimary() {
        return primary;
    }

    public LoginResult[] getResults() {
        return results;
    }
}
