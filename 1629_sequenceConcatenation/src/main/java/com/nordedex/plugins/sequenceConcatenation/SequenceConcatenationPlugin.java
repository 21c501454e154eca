/*
 * Supplies the plugin's name, description, authors and supported API range to the host, and
 * exposes one concatenation document operation.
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
        return "2025.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is an integer major version, while the minimum below is a dotted string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array, but all of them hold the same operation
        // instance created with the plugin.
        return new DocumentOperation[]{
                concatenationOperation
        };
    }

    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
