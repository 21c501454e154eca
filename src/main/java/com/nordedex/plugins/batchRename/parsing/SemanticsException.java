/*
 * ParsingFailedException for parsed input whose values are unusable, such as non-numeric or
 * out-of-range indexes.
 */
package com.nordedex.plugins.batchRename.parsing;

public class SemanticsException extends ParsingFailedException {
    public SemanticsException(String message, int position) {
        super(message, position);
    }
}
