/*
 * Describes a plugin to its host application through fixed name, text, version and API-bound
 * values, and contributes one sequence annotation generator that does the work.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class TransferAnnotationsPlugin extends NordedexGeneiousPlugin {
    /**
     * Both getDescription and getHelp return this one sentence, so changing it changes both.
     */
    public static final String DESCRIPTION = "Transfers annotations covering similar regions to the reference sequence in an alignment";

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
        return "9.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is returned as the int 4, while the minimum is the string "4.912".
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new generator, so callers share no generator state.
        return new SequenceAnnotationGenerator[] { new TransferAnnotationsGenerator() };
    }
}
