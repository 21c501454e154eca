/*
 * Registers the annotation-transfer feature with the host plugin framework, supplying its display
 * name, description, help text, version strings and the single generator that does the work.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class TransferAnnotationsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Transfer Annotations";
    }

    public String getDescription() {
        return "Transfers annotations covering similar regions to the reference sequence in an alignment";
    }

    public String getHelp() {
        return "Transfers annotations covering similar regions to the reference sequence in an alignment";
    }

    public String getVersion() {
        return "5.5.4";
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new generator on each call; the array always holds exactly one element, the
     * transfer generator.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new TransferAnnotationsGenerator()
        };
    }
}
