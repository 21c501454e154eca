/*
 * Declares a plugin that gives the host its name, description and version, the API versions it
 * accepts, and one sequence annotation generator, StripAlignmentColumnsOperation.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Mask Alignment";
    }

    @Override
    public String getDescription() {
        return "masks or strips sites from an alignment";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new operation instance.
        return new SequenceAnnotationGenerator[]{
                new StripAlignmentColumnsOperation()
        };
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * Only the major version is given as the upper bound, while the minimum is a finer dotted
     * string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
