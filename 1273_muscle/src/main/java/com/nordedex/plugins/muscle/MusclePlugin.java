/*
 * Declares a plugin for the host framework that supplies one alignment operation and reports its
 * display name, description, version and the API versions it supports.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;

public class MusclePlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Muscle alignment";
    }

    public String getDescription() {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    @Override
    public String getVersion() {
        return "5.5.4";
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    /**
     * The upper API bound is given as a single integer, while the lower bound is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a new operation instance in a fresh one-element array.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }
}
