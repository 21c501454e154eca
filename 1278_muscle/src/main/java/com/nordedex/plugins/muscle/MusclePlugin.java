/*
 * Declares a plugin's name, description and supported API range, and supplies a MUSCLE alignment
 * operation.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;

public class MusclePlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Muscle alignment";
    }


    @Override
    public String getDescription() {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    /**
     * The upper bound is an int major version, while the lower bound is a finer-grained string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a new one-element array holding a new operation instance.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }
}
