/*
 * Registers a plugin with fixed name, description and version strings, and supplies one alignment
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
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a dotted string, while the maximum below is a bare major
        // number.
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a new array and a new operation instance.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }


}
