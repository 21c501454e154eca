/*
 * Registers a plugin that describes itself with fixed strings and API version bounds and hands the
 * host one annotation generator, TransferAnnotationsGenerator, which does the actual work.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class TransferAnnotationsPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared constant so the description and the help text always match.
     */
    public static final String DESCRIPTION = "Transfers annotations covering similar regions to the reference" +
            " sequence in an alignment";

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
        return "2021.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Given as a bare int major number, unlike the string minimum.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new generator in a one-element array on every call.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new TransferAnnotationsGenerator()};
    }
}
