package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Adds an action to the main menu to transfer annotations covering regions that are similar to the reference sequence in an alignment
 */
public class TransferAnnotationsPlugin extends NordedexGeneiousPlugin {
    /**
     * Used as both the description and the help text.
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
        return "9.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public int getMaximumApiVersion() {
        // Major API version only; getMinimumApiVersion gives the lower bound with its minor part.
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new TransferAnnotationsGenerator()
        };
    }
}
