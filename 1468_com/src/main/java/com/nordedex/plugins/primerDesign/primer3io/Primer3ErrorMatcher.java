package com.nordedex.plugins.primerDesign.primer3io;

/**
 *
 * Used to determine which errors returned by primer3 get reported to the user as errors.
 *
 */
public interface Primer3ErrorMatcher {
    /**
     * Returns true when an error with this primer3 message should be passed back to the caller
     * instead of being reported.
     */
    boolean matches(String message);
}
