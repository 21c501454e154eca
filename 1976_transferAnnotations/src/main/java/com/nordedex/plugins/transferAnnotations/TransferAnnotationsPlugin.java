/*
 * Registers the annotation-transfer plugin with the Geneious host by supplying its name,
 * description, help text, version bounds and the one annotation generator it exposes.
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
        return DESCRIPTION;
    }

    @Override
    public String getHelp() {
        // Help reuses the description text, so editing DESCRIPTION changes both.
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * The major number 4 matches the leading part of the minimum version string above.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new generator instance, and the array holds exactly one entry.
        return new SequenceAnnotationGenerator[] {
                new TransferAnnotationsGenerator(),
        };
    }
}
