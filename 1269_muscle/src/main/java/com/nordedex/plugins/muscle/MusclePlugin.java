/*
 * Describes a sequence-alignment plugin to its host framework, supplying display metadata and an
 * accepted API version range, and hands the host a single alignment operation.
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
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a new array holding a new operation instance, so separate calls get
        // separate instances.
        return new AlignmentOperation[]{ new MuscleAlignmentOperation() };
    }
}
