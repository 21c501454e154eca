/*
 * Declares a host plugin that contributes one annotation generator,
 * StripAlignmentColumnsOperation, along with the name, description, version and API version bounds
 * the host reads.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin{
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
        return "2021.0.3";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new operation instance rather than returning a shared one.
        return new SequenceAnnotationGenerator[]{new StripAlignmentColumnsOperation()};
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is an int while the minimum is a string, matching the overridden signatures.
        return 4;
    }
}
