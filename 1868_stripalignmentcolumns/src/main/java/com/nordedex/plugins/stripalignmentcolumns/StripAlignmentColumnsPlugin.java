/*
 * Registers a plugin whose only contribution is one sequence annotation generator, a
 * StripAlignmentColumnsOperation, along with the name, description, version and API bounds it
 * reports.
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
        return "2019.2.1";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new operation instance and returns it as the array's single element.
        return new SequenceAnnotationGenerator[] {new StripAlignmentColumnsOperation()};
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    /**
     * The upper API bound is returned as an int, while the lower bound above is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
