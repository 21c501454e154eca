package com.nordedex.utilities.parsing.parsers;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.StringParsable;

/**
 * Reads a value from the current position of its input and moves the position past what it read.
 *
 * @param <T> the type of value read
 */
public interface Parser<T> {

    /**
     * @param input the text to read, from its current position
     * @return the value read
     * @throws ParsingFailedException if the text at the current position is not a valid value
     */
    T parse(StringParsable input) throws ParsingFailedException;
}
