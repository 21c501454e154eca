package com.nordedex.plugins.cloud.login;

/**
 * Represents a login endpoint with which a user might associate.
 */
public enum LoginEndpoint {
    /**
     * The value chosen here decides which login request an AuthPayload sends.
     */
    PRIME,
    BIOLOGICS,
    ISUL
}
