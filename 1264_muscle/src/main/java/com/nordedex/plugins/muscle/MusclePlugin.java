/*
 * Registers MUSCLE alignment as a host plugin. It reports fixed name, description and version
 * strings and the supported API range, and supplies one MuscleAlignmentOperation as its only
 * alignment operation.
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
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[]{ new MuscleAlignmentOperation()};
    }
}
