/*
 * Checked exception for XML serialization failures, with the standard constructors for a message,
 * a cause, both or neither.
 */
package com.nordedex.geneious.publicapi.documents;

public class XMLSerializationException extends Exception {
    public XMLSerializationException() {
    }

    public XMLSerializationException(String message) {
        super(message);
    }

    public XMLSerializationException(Throwable cause) {
        super(cause);
    }

    public XMLSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
