/*
 * Checked exception that carries only a message string.
 */
package com.nordedex.core.documents;

public class XMLConversionException extends Exception {
    public XMLConversionException(String message) {
        super(message);
    }
}
