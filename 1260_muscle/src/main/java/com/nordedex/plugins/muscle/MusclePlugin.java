/*
 * Registers the MUSCLE alignment with the host application, supplying its name, description,
 * version, supported API range and its alignment operation.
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
        return "5.5.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call returns a fresh array holding a newly built MuscleAlignmentOperation, the only
        // operation this plugin offers.
        return new AlignmentOperation[] { new MuscleAlignmentOperation() };
    }
}
