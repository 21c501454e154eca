package com.nordedex.plugins.batchRename.parsing;

/**
 * Thrown when the input does not follow the expected syntax.
 */
public class SyntaxException extends ParsingFailedException {
    public SyntaxException(String message, int position) {
        super(message, position);
    }
}
