/*
 * Registers a Geneious plugin that offers concatenation of sequences or sequence alignments. It
 * reports the plugin's name, authors, description and supported API range, and hands the framework
 * its single document operation.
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * Returns a new array on each call, but it always wraps the same operation instance held in
     * the field below.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {concatenationOperation};
    }

    /**
     * Created once per plugin instance, so every call to getDocumentOperations shares this one
     * ConcatenationOperation.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
