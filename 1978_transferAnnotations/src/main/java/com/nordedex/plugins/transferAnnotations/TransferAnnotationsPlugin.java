/*
 * Describes a plugin by fixed name and text, and supplies its single sequence annotation
 * generator.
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
     * Help reuses DESCRIPTION, so editing that constant changes both the description and the help
     * text.
     */
    public String getHelp() {
        return DESCRIPTION;
    }

    public String getVersion() {
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a fresh one-element array with a new generator instance; nothing is cached
     * between calls.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new TransferAnnotationsGenerator()}; 
    }
}
