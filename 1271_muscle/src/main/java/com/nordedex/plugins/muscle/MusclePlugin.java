/*
 * Describes a MUSCLE alignment plugin to the host framework and supplies its single alignment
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
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    /**
     * The maximum is returned as the bare integer 4, while the minimum is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a fresh operation instance inside a one-element array.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }
}
