/*
 * Describes a plugin to its host: its display name, a description, its own version, the range of
 * host API versions it accepts, and a single alignment operation that runs MUSCLE.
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
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new operation object, so callers never share one instance between calls.
     */
    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[] {
                new MuscleAlignmentOperation()
        };
    }
}
