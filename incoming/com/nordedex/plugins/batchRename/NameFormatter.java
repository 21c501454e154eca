package com.nordedex.plugins.batchRename;

import com.nordedex.utilities.parsing.ParsingFailedException;

import java.util.Map;

/**
 * Builds a new name from a source string and the named values it may refer to.
 */
public interface NameFormatter {
    String format(String source, Map<String, String> values) throws ParsingFailedException;
}
