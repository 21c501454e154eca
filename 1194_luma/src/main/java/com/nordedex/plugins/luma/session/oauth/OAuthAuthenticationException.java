/*
 * Checked exception for login failures, carrying a message and an optional cause.
 */
package com.nordedex.plugins.luma.session.oauth;

public class OAuthAuthenticationException extends Exception{
    public OAuthAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
