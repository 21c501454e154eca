/*
 * Registers a Geneious plugin that offers a single sequence annotation generator and reports the
 * name, description, version and API range the host uses to list and load it.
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
     * Help text reuses DESCRIPTION, so editing that constant changes both texts.
     */
    public String getHelp() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "2026.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new one-element array holding a new generator.
        return new SequenceAnnotationGenerator[]{new TransferAnnotationsGenerator()};
    }
}
