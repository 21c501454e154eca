/*
 * Describes a Geneious plugin through fixed name, description and version strings, and offers
 * MUSCLE multiple sequence alignment as its single alignment operation.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;

/**
 * Geneious plugin for Muscle alignment
 */
public class MusclePlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Muscle alignment";
    }

    public String getDescription() {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    public String getVersion() {
        return "2021.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a new array holding a new operation instance, so no instance is reused
        // between calls.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }
}
