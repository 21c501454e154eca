/*
 * A ClientException subtype with message, message-and-cause and cause-only constructors; the
 * message-only form also passes true to ClientException.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.client.exceptions.ClientException;

public class WebsocketUnavailableException extends ClientException {
    public WebsocketUnavailableException(String message) {
        super(message, true);
    }

    public WebsocketUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebsocketUnavailableException(Throwable cause) {
        super(cause);
    }
}
