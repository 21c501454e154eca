/*
 * Describes a plugin to its host: a display name, a description, a version, the range of host API
 * versions it accepts, and one alignment operation built on MuscleAlignmentOperation.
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
        return "2026.0.1";
    }


    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a new array holding a new operation instance.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }
}
