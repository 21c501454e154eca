/*
 * Holds the fixed pair of login and forgot-password addresses for production and staging. The
 * private constructor means these two constants are the only instances.
 */
package com.nordedex.plugins.cloud.login;

public final class LoginUrls {
    public final String loginUrl;
    public final String forgotPasswordUrl;

    public static final LoginUrls PRODUCTION = new LoginUrls(
            "https://manage.example/auth/login/",
            "https://manage.example/auth/forgot-password"
    );
    public static final LoginUrls STAGING = new LoginUrls(
            "https://manage-staging.example/auth/login/",
            "https://manage-staging.example/auth/forgot-password"
    );

    private LoginUrls(String loginUrl, String forgotPasswordUrl) {
        this.loginUrl = loginUrl;
        this.forgotPasswordUrl = forgotPasswordUrl;
    }
}
