/*
 * Tests one character, and CharRunParser uses it to decide which characters continue a run.
 */
package com.nordedex.plugins.batchRename.parsing;

public interface CharPredicate {
    boolean matches(Character character);
}
