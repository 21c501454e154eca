/*
 * Supplies the plugin's descriptive details and API version bounds to the host, and offers exactly
 * one document operation, a ConcatenationOperation built once per plugin instance.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {
    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Example Plugin Works";
    }

    public String getName() {
        return "Sequence Concatenation";
    }

    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    /**
     * Each call builds a new one-element array, but it always holds the same operation object from
     * the field below.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{concatenationOperation};
    }

    /**
     * Created when the plugin object is constructed.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
