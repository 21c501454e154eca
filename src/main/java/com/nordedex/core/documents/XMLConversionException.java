/*
 * Checked exception that carries only a message.
 */
package com.nordedex.core.documents;

public class XMLConversionException extends Exception {
    public XMLConversionException(String message) {
        super(message);
    }
}
