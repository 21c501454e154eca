/*
 * Registers the concatenation feature with the Geneious plugin framework by reporting its name,
 * version and supported API range, and by exposing one document operation that is created once per
 * plugin instance.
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
        return "2026.1.3";
    }

    /**
     * The upper API bound is a bare major number, while the lower bound is a finer-grained string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call returns a new array holding the same operation instance.
        return new DocumentOperation[] {
                concatenationOperation
        };
    }

    DocumentOperation concatenationOperation=new ConcatenationOperation();
}
