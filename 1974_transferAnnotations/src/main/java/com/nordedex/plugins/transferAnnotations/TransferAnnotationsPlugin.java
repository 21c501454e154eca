/*
 * Registers one sequence annotation generator with the plugin framework and reports fixed name,
 * description, help and version strings for it; the help text reuses the description.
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
        return "2025.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * The maximum is given as a bare major number, while the minimum above is a full version
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new generator instance rather than returning a shared one.
        return new SequenceAnnotationGenerator[]{new TransferAnnotationsGenerator()};
    }
}
