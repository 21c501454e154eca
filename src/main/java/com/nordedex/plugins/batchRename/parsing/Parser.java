/*
 * Single-method contract: consume input and return a value, or throw ParsingFailedException.
 */
package com.nordedex.plugins.batchRename.parsing;

public interface Parser<E> {
    E parse(ParseInput input) throws ParsingFailedException;
}
