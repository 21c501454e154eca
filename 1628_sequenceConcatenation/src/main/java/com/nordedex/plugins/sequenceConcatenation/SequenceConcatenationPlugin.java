/*
 * Registers a Geneious plugin that supplies fixed descriptive text, a supported API version range
 * and one concatenation document operation.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getName() {
        return "Sequence Concatenation";
    }

    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    public String getVersion() {
        return "8.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a whole major number, while the minimum below is a string with a minor
        // part.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array, but it always wraps the same single operation.
        return new DocumentOperation[] {
                concatenationOperation
        };
    }

    /**
     * Created once with the plugin object, so every call to getDocumentOperations returns this
     * same instance.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
