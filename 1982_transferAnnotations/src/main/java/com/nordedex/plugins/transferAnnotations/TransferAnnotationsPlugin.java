/*
 * Registers one sequence annotation generator, which transfers annotations onto an alignment's
 * reference sequence, with the host plugin framework, and reports the plugin's name, description,
 * help, version and supported API range.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class TransferAnnotationsPlugin extends NordedexGeneiousPlugin {
    public static final String DESCRIPTION = "Transfers annotations covering similar regions to the reference sequence in an alignment";

    public String getName() {
        return "Transfer Annotations";
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Help text reuses the description.
     */
    public String getHelp() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "2026.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * Only a major version number caps the range, unlike the dotted minimum string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Builds a new generator instance on every call.
        return new SequenceAnnotationGenerator[] { new TransferAnnotationsGenerator() };
    }
}
