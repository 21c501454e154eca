/*
 * Describes a plugin through fixed metadata strings and API version bounds, and offers one
 * document operation: a ConcatenationOperation that each plugin instance creates once and returns
 * from getDocumentOperations.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Sample Software Labs";
    }

    public String getName() {
        return "Sequence Concatenation";
    }

    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    public String getVersion() {
        return "9.1.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { concatenationOperation };
    }


    /**
     * Set up when the plugin object is built, so each call to getDocumentOperations returns this
     * same instance in a new one-element array.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();

}
