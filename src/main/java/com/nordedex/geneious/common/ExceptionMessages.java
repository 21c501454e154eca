package com.nordedex.geneious.common;

/**
 * Messages for the user describing exceptions.
 */
public final class ExceptionMessages {
    private ExceptionMessages() {
    }

    /**
     * @return the exception's message for the user, saying so when the cause was running out of memory
     */
    public static String describe(Throwable e) {
        return ErrorUtilities.getUserMessageCheckForOutOfMemory(e);
    }
}
