/*
 * Registers the Mask Alignment plugin, which supplies a single annotation generator, the
 * strip-or-mask operation, and declares the API versions it runs on.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

@SuppressWarnings("UnusedDeclaration")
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
        return "2027.0.2";
    }

    /**
     * Each call creates a new operation instance.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new StripAlignmentColumnsOperation()
        };
    }

    @Override
    public String getMinimumApiVersion() {
        // Together with the maximum of major version 4, this limits the plugin to 4.x releases
        // from 4.202702 onward.
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
