/*
 * Registers a plugin that reports its name, fixed description, version and API bounds, and hands
 * the host one annotation generator.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class TransferAnnotationsPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getDescription and getHelp, so editing it changes both texts.
     */
    public static final String DESCRIPTION = "Transfers annotations covering similar regions to the reference sequence in an alignment";

    public String getName() {
        return "Transfer Annotations";
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String getHelp() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "2026.1.4";
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new generator instance; the array always holds exactly one element.
        return new SequenceAnnotationGenerator[] {
                new TransferAnnotationsGenerator()
        };
    }
}
