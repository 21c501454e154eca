/*
 * Checked exception for search requests. It is not a ClientException, so it has no network flag or
 * retry rule.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class SearchRequestException extends Exception {

    public SearchRequestException(String message) {
        super(message);
    }

}
