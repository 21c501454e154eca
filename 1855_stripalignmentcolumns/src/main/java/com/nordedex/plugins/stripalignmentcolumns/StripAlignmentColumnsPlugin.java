/*
 * Registers a plugin with the host, giving its name, description and version, offering one
 * annotation generator that does the alignment masking and stripping, and stating the API versions
 * it accepts.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Plugin main class for stripping columns from alignments
 */
public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Mask Alignment";
    }

    public String getDescription() {
        return "masks or strips sites from an alignment";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Builds a new operation instance on every call.
        return new SequenceAnnotationGenerator[]{new StripAlignmentColumnsOperation()};
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        // Only the major API version, unlike the minimum's dotted string.
        return 4;
    }

}
