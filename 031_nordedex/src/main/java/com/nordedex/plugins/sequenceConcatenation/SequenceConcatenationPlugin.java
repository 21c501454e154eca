/*
 * Registers the sequence concatenation plugin with the host application. It supplies the plugin's
 * name, description, version and supported API range, and exposes a single ConcatenationOperation.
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
        return "Nordedex";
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
        return "4.6.5";
    }

    /**
     * The maximum is given as a major version number, while the minimum is a "major.minor" string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.6";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{operation};
    }

    /**
     * Created once per plugin instance, so every getDocumentOperations call returns an array
     * holding this same object.
     */
    DocumentOperation operation = new ConcatenationOperation();

}
