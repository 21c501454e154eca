/*
 * Registers the MUSCLE aligner with the host. It supplies the plugin's name, description, version
 * and API range. Its only operation is a MuscleAlignmentOperation, and a new one is created on
 * each call to getAlignmentOperations.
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
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[] { new MuscleAlignmentOperation() };
    }
}
