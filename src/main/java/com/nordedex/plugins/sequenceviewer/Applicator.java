/*
 * A single no-argument apply callback with no result.
 */
package com.nordedex.plugins.sequenceviewer;

public interface Applicator {
    public void apply();
}
