/*
 * An API exception with a fixed message for a user who was logged out between login and getting a
 * license.
 */
package com.nordedex.plugins.geneiouscloud.activate;

import com.nordedex.nucleus.rest.client.error.ApiException;

public class LoggedOutException extends ApiException {

    public LoggedOutException() {
        super("The user became logged out between logging in and getting a license. This should be an extremely rare occurrence and there's not much we can do.");
    }
}
