package com.nordedex.plugins.batchRename;

import com.nordedex.utilities.parsing.ParsingFailedException;

import java.util.Map;

/**
 * Implementations of this interface take as input a string source along with some extra data
 * and render out a template based on that.
 */
public interface NameTemplate {
    /**
     * Returns the new name for source; properties supply the values that placeholders look up.
     */
    public String apply(String source, Map<String, String> properties) throws ParsingFailedException;
}
