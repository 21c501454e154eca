/*
 * Registers a host plugin whose only annotation generator is a StripAlignmentColumnsOperation,
 * alongside fixed name, description, version and supported API range values.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Mask Alignment";
    }

    public String getDescription() {
        return "masks or strips sites from an alignment";
    }

    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array holding a new operation instance, so no array or operation
        // is shared between callers.
        return new SequenceAnnotationGenerator[] {new StripAlignmentColumnsOperation()};
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    /**
     * The maximum is given as a major version number only, while the minimum is a full version
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

}
