/*
 * Supplies descriptive metadata to the Geneious plugin framework and exposes a single document
 * operation for concatenating sequences or alignments, created once per plugin instance and handed
 * out through getDocumentOperations.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Labs";
    }

    @Override
    public String getName() {
        return "Sequence Concatenation";
    }

    @Override
    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array around the same operation instance, so any state that
        // operation holds is shared across calls.
        return new DocumentOperation[]{concatenationOperation};
    }

    /**
     * Initialised when the plugin is constructed, so it is already set before
     * getDocumentOperations can be called.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
