package com.nordedex.plugins.luma.session;

/**
 * Kind of credentials a Luma session uses.
 */
public enum LumaSessionType {
    /**
     * Which variant a session uses decides how its requests are authorized.
     */
    API_KEY,
    OAUTH2,
    SCIPLAT_CONTEXT
}
