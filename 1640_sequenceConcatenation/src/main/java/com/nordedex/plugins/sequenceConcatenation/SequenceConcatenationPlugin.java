/*
 * Declares a host-application plugin: it supplies descriptive metadata and a supported API version
 * range, and exposes a single concatenation document operation.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {
    @Override
    public String getHelp() {
        // No help text is supplied; null is returned, not an empty string.
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Plugin Works";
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
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum is a finer-grained string, while the maximum is a whole int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    /**
     * Each call builds a new array, but it always holds the same shared operation instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{concatenationOperation};
    }

    /**
     * Created once per plugin object at construction, then reused.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
