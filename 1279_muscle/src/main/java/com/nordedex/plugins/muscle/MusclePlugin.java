/*
 * Describes a MUSCLE sequence-alignment plugin to the host framework, giving its display name,
 * description, version, supported API range and one alignment operation.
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
        return "9.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        // The lower bound is returned as a dotted version string, while the upper bound below is a
        // bare major number.
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a fresh operation instance inside a new one-element array.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }
}
