/*
 * Describes a plugin through fixed metadata strings and exposes a single document operation, a
 * ConcatenationOperation instance that each plugin object creates once and returns in a
 * one-element array.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

@SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
public class SequenceConcatenationPlugin extends GeneiousPlugin {

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Example Software";
    }

    public String getName() {
        return "Sequence Concatenation";
    }

    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202521";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{concatenationOperation};
    }

    // Created with the plugin object, so each call to getDocumentOperations returns this same
    // instance inside a new array.
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
