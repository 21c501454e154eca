/*
 * Registers a plugin that supplies one MUSCLE alignment operation to the host application, along
 * with its display name, description, version and supported API range.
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
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new operation instance on every call, so callers never share operation state.
     */
    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }
}
