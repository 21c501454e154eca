/*
 * Names two session kinds, API key and OAuth2.
 */
package com.nordedex.plugins.luma.session;

public enum LumaSessionType {
    API_KEY,
    OAUTH2
}
