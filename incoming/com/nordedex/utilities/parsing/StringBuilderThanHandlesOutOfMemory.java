package com.nordedex.utilities.parsing;

/**
 * A string builder for possibly very large text (such as copied sequence residues) that reports running
 * out of memory as a checked {@link StringBuilderOutOfMemory} instead of an {@link OutOfMemoryError}.
 */
public class StringBuilderThanHandlesOutOfMemory {

    /**
     * Thrown when there is not enough memory to append to the builder.
     */
    public static class StringBuilderOutOfMemory extends Exception {
        public StringBuilderOutOfMemory(OutOfMemoryError cause) {
            super("Not enough memory to build the text", cause);
        }
    }

    private StringBuilder builder = new StringBuilder();

    public StringBuilderThanHandlesOutOfMemory append(String text) throws StringBuilderOutOfMemory {
        return appendChars(text);
    }

    public StringBuilderThanHandlesOutOfMemory append(CharSequence text) throws StringBuilderOutOfMemory {
        return appendChars(text);
    }

    public StringBuilderThanHandlesOutOfMemory appendString(String text) throws StringBuilderOutOfMemory {
        return appendChars(text);
    }

    public StringBuilderThanHandlesOutOfMemory appendChar(char c) throws StringBuilderOutOfMemory {
        try {
            builder.append(c);
        } catch (OutOfMemoryError e) {
            throw outOfMemory(e);
        }
        return this;
    }

    public StringBuilderThanHandlesOutOfMemory appendChars(CharSequence text) throws StringBuilderOutOfMemory {
        try {
            builder.append(text);
        } catch (OutOfMemoryError e) {
            throw outOfMemory(e);
        }
        return this;
    }

    /**
     * Frees the text built so far, so that the memory is available for reporting the problem.
     */
    private StringBuilderOutOfMemory outOfMemory(OutOfMemoryError e) {
        builder = new StringBuilder();
        return new StringBuilderOutOfMemory(e);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
