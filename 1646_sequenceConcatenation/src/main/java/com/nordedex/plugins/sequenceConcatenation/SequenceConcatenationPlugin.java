/*
 * Registers the sequence concatenation plugin with the Geneious plugin framework: it supplies
 * descriptive metadata, a supported API version range, and a single document operation that does
 * the concatenation.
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
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The upper bound above is a bare major number, while this lower bound is a string
        // carrying a finer-grained release.
        return "4.201921";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call returns a new array wrapping the same operation instance.
        return new DocumentOperation[] { concatenationOperation };
    }

    /**
     * Created once, when the plugin is constructed.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();

}
