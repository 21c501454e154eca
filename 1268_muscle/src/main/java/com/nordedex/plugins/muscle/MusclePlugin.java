/*
 * Plugin entry point for the host framework, supplying display name, description and version
 * strings, and exposing one alignment operation backed by MuscleAlignmentOperation.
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

    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }
    /**
     * The maximum is returned as a bare int major version, while the minimum is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a new one-element array holding a new operation instance.
        return new AlignmentOperation[] { new MuscleAlignmentOperation() };
    }
}
