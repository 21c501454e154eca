package com.nordedex.geneious.publicapi.plugin;

/**
 * Carries a {@link DocumentOperationException} through code that can't throw checked exceptions;
 * the code that can rethrows {@link #getCause()}.
 */
public class RuntimeDocumentOperationException extends RuntimeException {
    public RuntimeDocumentOperationException(DocumentOperationException cause) {
        super(cause.getMessage(), cause);
    }

    @Override
    public synchronized DocumentOperationException getCause() {
        return (DocumentOperationException) super.getCause();
    }
}
