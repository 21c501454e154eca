/*
 * Registers the MUSCLE alignment plugin with the host, giving its name, description, version and
 * supported API range, and offers a single alignment operation.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;

/**
 * Code to do alignment using MUSCLE
 */
public class MusclePlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Muscle alignment";
    }

    public String getDescription() {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    public String getVersion() {
        return "5.4.4";
    }

    public String getMinimumApiVersion() {
        return "4.44";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public AlignmentOperation[] getAlignmentOperations() {
        // Each call returns a new operation instance.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }

}
