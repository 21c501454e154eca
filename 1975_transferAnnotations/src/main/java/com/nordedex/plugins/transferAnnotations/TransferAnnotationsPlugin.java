/*
 * Supplies fixed plugin metadata and exposes exactly one sequence annotation generator, a
 * TransferAnnotationsGenerator.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class TransferAnnotationsPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getDescription and getHelp, so editing it changes both texts.
     */
    public static final String DESCRIPTION = "Transfers annotations covering similar regions to the reference sequence" +
            " in an alignment";

    @Override
    public String getName() {
        return "Transfer Annotations";
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * Returned as an int, unlike the string minimum version.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Builds a new one-element array and a new generator instance on every call, so callers
        // never share either object.
        return new SequenceAnnotationGenerator[]{new TransferAnnotationsGenerator()};
    }
}
