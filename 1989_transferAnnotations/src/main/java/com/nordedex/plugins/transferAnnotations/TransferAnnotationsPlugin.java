/*
 * Describes the plugin to its host through a name, description, help text, version and supported
 * API range, and contributes one annotation generator, a TransferAnnotationsGenerator.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class TransferAnnotationsPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getDescription and getHelp, so both return identical text.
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
        return "11.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    /**
     * Unlike the minimum, the maximum is an int holding only a major version.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new generator instance rather than reusing one.
        return new SequenceAnnotationGenerator[] {
                new TransferAnnotationsGenerator()
        };
    }
}
