/*
 * Authorization failure that can only be created through two factories. Each factory fixes the
 * message, and the cause decides the network flag.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class UnauthorizedException extends ClientException {

    /**
     * Private, so callers must choose invalidCredentials or sessionExpired.
     */
    private UnauthorizedException(String serverMessage, Throwable cause) {
        super(serverMessage, cause);
    }

    public static UnauthorizedException invalidCredentials(Throwable cause) {
        return new UnauthorizedException("Invalid credentials", cause);
    }

    public static UnauthorizedException sessionExpired(Throwable cause) {
        return new UnauthorizedException("Your session has expired", cause);
    }
}
