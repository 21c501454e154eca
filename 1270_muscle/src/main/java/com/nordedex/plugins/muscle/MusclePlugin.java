/*
 * Declares a plugin for the host framework that reports a display name, description, its own
 * version and its supported API bounds, and supplies a MUSCLE multiple sequence alignment
 * operation.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;

public class MusclePlugin extends NordedexGeneiousPlugin
{
    public String getName()
    {
        return "Muscle alignment";
    }

    public String getDescription()
    {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    public String getVersion()
    {
        return "11.0.5";
    }

    public String getMinimumApiVersion()
    {
        return "4.1105";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array holding a fresh MuscleAlignmentOperation instance.
     */
    public AlignmentOperation[] getAlignmentOperations()
    {
        return new AlignmentOperation[]{
            new MuscleAlignmentOperation()
        };
    }

}
