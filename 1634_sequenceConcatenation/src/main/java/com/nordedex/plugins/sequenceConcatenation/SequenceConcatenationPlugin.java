/*
 * Registers a host-application plugin that describes itself with fixed strings, declares the API
 * versions it supports, and offers one ConcatenationOperation as its only document operation.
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
        return "Example Software";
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
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is given as a string, while the maximum above is the integer 4.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array, but it always holds the same operation instance from the
        // field below.
        return new DocumentOperation[] { concatenationOperation };
    }

    /**
     * Created once per plugin instance by this field initializer, so every call to
     * getDocumentOperations returns this one object.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
