/*
 * Registers the annotation transfer feature with the host application. It supplies the name,
 * reuses one description string as both description and help, declares the supported API range,
 * and exposes a single TransferAnnotationsGenerator.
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

    public String getHelp() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "2026.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new generator is created on each call.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new TransferAnnotationsGenerator()};
    }
}
