/*
 * Declares the plugin to its host application by returning fixed name, description, help and
 * version strings, and a single TransferAnnotationsGenerator, the only generator it offers.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Entry point for this plugin
 *
 */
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
        // Help reuses the description constant, so the two texts always match.
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, unlike the dotted string the minimum returns.
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a fresh generator in a one-element array.
        return new SequenceAnnotationGenerator[] {
                new TransferAnnotationsGenerator()
        };
    }
}
