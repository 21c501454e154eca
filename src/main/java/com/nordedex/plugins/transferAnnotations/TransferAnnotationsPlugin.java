/*
 * Registers an annotation-transfer plugin with the host by giving its name, description and help
 * text, version, API version bounds and the one generator that does the work.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class TransferAnnotationsPlugin extends NordedexGeneiousPlugin {

    public static final String DESCRIPTION = "Transfers annotations covering similar regions to the reference sequence in an alignment";

    @Override
    public String getName() {
        return "Transfer Annotations";
    }

    @Override
    public String getDescription() {
        return "Transfers annotations covering similar regions to the reference sequence in an alignment";
    }

    @Override
    public String getHelp() {
        return "Transfers annotations covering similar regions to the reference sequence in an alignment";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * The upper API bound is a whole major number, while the lower bound is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new generator, and the array holds exactly one entry.
        return new SequenceAnnotationGenerator[]{
                new TransferAnnotationsGenerator(),
        };
    }
}
