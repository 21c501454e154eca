package com.nordedex.geneious.common;

/**
 * Helpers for passing on exceptions.
 */
public class ExceptionHandling {

    private ExceptionHandling() {
    }

    /**
     * @return the exception that e was wrapped around (its cause), or e itself if it has no cause
     */
    public static Throwable unwrap(Throwable e) {
        return e.getCause() != null ? e.getCause() : e;
    }
}
