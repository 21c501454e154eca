/*
 * ClientException with a message and a cause; the network flag is worked out from the cause.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class FolderAlreadyExistsException extends ClientException {

    public FolderAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

}
