/*
 * Describes a MUSCLE alignment plugin to the host framework, supplying its name, description,
 * version, accepted API range and its single alignment operation.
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
        return "2021.0.3";
    }
    
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major version, so together with the minimum the plugin accepts
        // only API major 4.
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a new operation instance.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }
}
