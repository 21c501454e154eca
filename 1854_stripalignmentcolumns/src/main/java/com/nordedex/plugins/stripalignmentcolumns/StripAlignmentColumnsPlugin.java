/*
 * Registers a single annotation generator, a new StripAlignmentColumnsOperation, with the plugin
 * host, alongside the name, description, version and API bounds the host reads.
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
        return "2020.0.5";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a fresh operation instance.
        return new SequenceAnnotationGenerator[]{new StripAlignmentColumnsOperation()};
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major version, while the minimum is a string.
        return 4;
    }
}
