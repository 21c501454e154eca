/*
 * Registers the plugin with the host, supplying its descriptive strings and its supported API
 * range. It also offers a single ConcatenationOperation as its only document operation.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {
    public String getHelp() {
        return null;
    }

    @Override
    public String getAuthors() {
        return "Nordedex";
    }

    public String getName() {
        return "Sequence Concatenation";
    }

    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    public String getVersion() {
        return "2021.0.1";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call returns a new array, but the array always holds the same operation instance,
        // created when the plugin object is constructed.
        return new DocumentOperation[] {operation};
    }

    DocumentOperation operation = new ConcatenationOperation();
}
