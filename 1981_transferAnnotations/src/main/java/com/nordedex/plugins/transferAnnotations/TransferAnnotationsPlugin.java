/*
 * Registers a plugin that exposes one sequence annotation generator, TransferAnnotationsGenerator,
 * and reports its name, description, help text, version and supported API range to the host
 * application.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Plugin providing the TransferAnnotationsGenerator sequence annotation generator.
 */
public class TransferAnnotationsPlugin extends NordedexGeneiousPlugin {

    /**
     * getDescription and getHelp both return this text, so changing it updates both.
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
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a fresh generator instance and returns it in a one-element array.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new TransferAnnotationsGenerator()};
    }

}
