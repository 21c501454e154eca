/*
 * Registers a plugin that describes itself with fixed name, author, description and API range, and
 * exposes one concatenation operation to the host.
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
        return "2026.0.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * Each call builds a new one-element array, but it always wraps the same operation object held
     * in the field below.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{concatenationOperation};
    }

    /**
     * Created once when the plugin object is constructed, so every caller shares this single
     * ConcatenationOperation.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();

}
