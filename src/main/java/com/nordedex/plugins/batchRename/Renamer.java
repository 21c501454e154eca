/*
 * Turns one existing name, together with its property namespace, into the new name.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.utilities.parsing.ParsingFailedException;

import java.util.Map;

public interface Renamer {
    String rename(String old, Map<String, String> namespace) throws ParsingFailedException;
}
