/*
 * Registers a MUSCLE multiple-sequence alignment plugin with the host framework, giving its name,
 * description, version and API bounds, and exposing one alignment operation that does the work.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;

/**
 * This is the class for the Muscle alignment plugin.
 */
public class MusclePlugin extends NordedexGeneiousPlugin {
    public MusclePlugin() {
    }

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
        return "2026.1.4";
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * The upper bound is a bare major number, unlike the string lower bound.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a new one-element array holding a fresh operation, so callers never
        // share an instance.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }
}
